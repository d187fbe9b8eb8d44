/*
 * Shows the about page: a title, the installed app version, and rows that go back, open the user
 * agreement screen, check for an upgrade or dial customer service. All clicks reach one
 * ButterKnife handler that switches on the view id. When created, the activity registers itself
 * with ActivityStack.getInstance().
 */
package com.taltefen.app.activity.user;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.taltefen.app.R;
import com.taltefen.app.activity.BaseActivity;
import com.taltefen.app.entity.UpdateModel;
import com.taltefen.app.upgrade.ActivityStack;
import com.taltefen.app.upgrade.AppUpgradeUtil;
import com.taltefen.library.util.LogUtil;
import com.taltefen.library.util.PackageUtils;

public class AboutUsActivity extends BaseActivity  {


    @BindView(R.id.ivback)
    ImageView ivback;
    @BindView(R.id.title)
    TextView title;
    @BindView(R.id.tv_tel_phone)
    TextView tvTelPhone;
    @BindView(R.id.layout_update)
    RelativeLayout layoutUpdate;
    @BindView(R.id.layout_web)
    RelativeLayout layoutWeb;
    @BindView(R.id.tv_version_name)
    TextView tvVersionName;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aboutus);
        ActivityStack.getInstance().pushActivity(this);
        // Binding must follow setContentView because the annotated fields are looked up in that
        // layout; title and tvVersionName below would be null otherwise.
        ButterKnife.bind(this);
        title.setText(getResources().getString(R.string.mine_about_us));
        // The label is a fixed app name, two spaces, "V" and the installed versionName; for
        // example, versionName 1.2.0 ends the label with "V1.2.0".
        tvVersionName.setText("小睿智能钥匙"+"  V" + PackageUtils.getVersionName(this));
    }


    /**
     * Ids not listed here never reach click, so a new clickable row needs its id added both here
     * and as a case below.
     */
    @OnClick({R.id.ivback,R.id.layout_web,R.id.layout_update,R.id.tv_tel_phone})
    public void click(View view) {
        switch (view.getId()) {
            case R.id.ivback: // 返回
                finish();
                break;
            case R.id.layout_update: // 检查更新
                checkAppVersion();
                break;
            case R.id.tv_tel_phone: // 客服电话
                callPhone();
                break;
            case R.id.layout_web: // 用户协议
                skipToNext(UserServiceActivity.class);
                break;
        }
    }

    /**
     * 拨打客服电话
     */
    public void callPhone(){
        // ACTION_CALL places the call directly instead of opening the dialer, which is why
        // CALL_PHONE is checked below.
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        Uri data = Uri.parse("tel:" + "55501234");
        callIntent.setData(data);
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From API 23 the permission is granted at runtime. When it is not granted, the call is
        // not started and nothing is shown or requested. Below 23 the intent is started without a
        // check.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                startActivity(callIntent);
            }
        } else {
            startActivity(callIntent);
        }
    }

    private void checkAppVersion() {
        // Without a network the update check is skipped and only a toast is shown.
        if (!isNetworkConnected(this)) {
            showNoNetworkToast();
            return;
        }
        AppUpgradeUtil appUpgradeUtil = new AppUpgradeUtil();
        // The current versionName and user id are passed to AppUpgradeUtil. The three listener
        // callbacks here only write a log line and change no screen state.
        appUpgradeUtil.checkUpdate(this, PackageUtils.getVersionName(this), getUserId_2(),
                new AppUpgradeUtil.updateListener() {
                    @Override
                    public void onCancel() {
                        LogUtil.e("bm", "取消更新");
                    }

                    @Override
                    public void onNoUpdate() {
                        LogUtil.e("bm", "已经是最新版本");
                    }

                    @Override
                    public void onCheckUpdateFailed(UpdateModel updateModel) {
                        LogUtil.e("bm", "更新失败");
                    }
                });
    }
}
