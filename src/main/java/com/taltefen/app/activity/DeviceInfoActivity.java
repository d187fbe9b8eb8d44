/*
 * Shows the hardware, firmware and software version strings passed in the launching intent under
 * hexHWCode, hexFWCode and hexSWCode. The screen reads nothing from the key itself, and the back
 * icon closes it.
 */
package com.taltefen.app.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.taltefen.app.R;

/**
 * 设备信息：显示钥匙的硬件、固件和软件版本号
 */
public class DeviceInfoActivity extends BaseActivity {

    @BindView(R.id.ivback)
    ImageView ivback;
    @BindView(R.id.tv_hw_code)
    TextView tvHwCode;
    @BindView(R.id.tv_fw_code)
    TextView tvFwCode;
    @BindView(R.id.tv_sw_code)
    TextView tvSwCode;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_info);
        ButterKnife.bind(this);

        // A missing extra yields null, and TextView.setText(null) shows empty text rather than
        // failing.
        tvHwCode.setText(getIntent().getStringExtra("hexHWCode"));
        tvFwCode.setText(getIntent().getStringExtra("hexFWCode"));
        tvSwCode.setText(getIntent().getStringExtra("hexSWCode"));
    }

    @OnClick({R.id.ivback})
    public void click(View view) {
        switch (view.getId()) {
            case R.id.ivback:
                finish();
                break;
        }
    }
}
