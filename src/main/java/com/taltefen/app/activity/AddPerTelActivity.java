/*
 * Screen that asks for a phone number and passes it on to SetPerTimeActivity to add a permission.
 * The keyName, mac and keyId extras from its own launch intent go along unchanged. While
 * registered on EventBus, it closes itself when a KeyEvent of type ADD_PER_LONG or ADD_PER_SHORT
 * arrives, so this step leaves the back stack once the later screen posts that event.
 */
package com.taltefen.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.taltefen.app.R;
import com.taltefen.app.entity.KeyEvent;
import com.taltefen.app.utils.UrlHelper;
import com.taltefen.library.util.CommonUtils;
import com.taltefen.library.util.EventBusUtil;
import com.taltefen.library.widgets.ClearableEditText;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AddPerTelActivity extends BaseActivity {

    @BindView(R.id.et_tel)
    ClearableEditText etTel;
    @BindView(R.id.tv_next)
    TextView tvNext;
    @BindView(R.id.iv_back)
    ImageView ivBack;
    private String keyName, mac, tel;
    private String keyId;
    /*
    * EventBus  主线程接收
    * */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMain(KeyEvent msg) {
        if (msg != null) {
            if (msg.getChangeType() == UrlHelper.KeyEventChangeType.ADD_PER_LONG || msg.getChangeType() == UrlHelper.KeyEventChangeType.ADD_PER_SHORT) {
                AddPerTelActivity.this.finish();
            }
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        EventBusUtil.register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusUtil.unregister(this);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_per_tel);

        ButterKnife.bind(this);

        // Missing extras come back as null and are forwarded as null.
        keyName = getIntent().getStringExtra("keyName");
        mac = getIntent().getStringExtra("mac");
        keyId=getIntent().getStringExtra("keyId");
    }

    @OnClick({R.id.iv_back, R.id.tv_next})
    public void click(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_next:
                // Leading and trailing spaces are removed before the empty check, so input of only
                // spaces counts as empty. Non-empty input must also pass
                // CommonUtils.isPhoneNumber.
                tel = etTel.getText().toString().trim();
                if (TextUtils.isEmpty(tel)) {
                    showToast("请填写手机号码", 0);
                } else {
                    if (CommonUtils.isPhoneNumber(tel)) {
                        // This screen is not finished here: going back returns to it, and only the
                        // event handler closes it.
                        Intent intent = new Intent(this, SetPerTimeActivity.class);
                        intent.putExtra("tel", tel);
                        intent.putExtra("keyName", keyName);
                        intent.putExtra("mac", mac);
                        intent.putExtra("keyId",keyId);
                        startActivity(intent);
                    } else {
                        showToast("请输入11位数字的手机号码！", 0);
                    }
                }
                break;
        }
    }

}
