/*
 * Final screen of the key-add flow. It binds its views, sets the header text and handles three
 * taps: back finishes only this screen, the complete button asks CommonActivityManager to finish
 * all activities and then opens MainActivity, and the tip link opens the install help screen on
 * top.
 */
package com.taltefen.app.activity.addkey;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.taltefen.app.MainActivity;
import com.taltefen.app.R;
import com.taltefen.app.activity.BaseActivity;
import com.taltefen.app.activity.HelpInstallActivity;
import com.taltefen.library.util.CommonActivityManager;

/*************************************************************************************************
 * @功能: key添加完成页
 **************************************************************************************************/

public class AddKeyCompleteActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_key_complete);
        // Binding must follow setContentView so that the title field used by initView is already
        // filled.
        ButterKnife.bind(this);
        initView();
    }

    private void initView() {
        title.setText("小睿智能钥匙安装指南");
    }

    @OnClick({R.id.tvComplete,R.id.ivback,R.id.tip})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivback:
                finish();
                break;
            case R.id.tvComplete:
                // Activities are finished first, so that MainActivity is started afterwards with
                // no earlier add-key screens under it, as far as CommonActivityManager tracks
                // them.
                CommonActivityManager.getAppManager().finishAllActivity();
                skipToNext(MainActivity.class);
                break;
            case R.id.tip:
                skipToNext(HelpInstallActivity.class);
                break;
        }
    }

    @BindView(R.id.title)
    TextView title;
    @BindView(R.id.ivback)
    ImageView ivback;
    @BindView(R.id.tvComplete)
    TextView tvComplete;
    @BindView(R.id.tip)
    TextView tip;
}
