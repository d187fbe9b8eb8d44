/*
 * First login step: sends a typed mobile number to the server and routes to registration, the
 * password screen, or an exception-login choice. checkTel validates the number, sends the request
 * and saves the number to SP_MOBILE for the password screen. When the server reports a registered
 * number whose getIsMac value is not ExceptionLogin.NO, DialogExceptionLogin is shown, and its
 * onTab callback opens NewRegisterActivity in login or backup-login mode.
 */
package com.taltefen.app.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.taltefen.app.R;
import com.taltefen.app.TaltefenConfigs;
import com.taltefen.app.entity.CheckTelModel;
import com.taltefen.app.network.ApiClient2;
import com.taltefen.app.network.RetrofitHelper;
import com.taltefen.app.utils.UrlHelper;
import com.taltefen.app.widgets.DialogExceptionLogin;
import com.taltefen.library.util.CommonUtils;
import com.taltefen.library.util.SPUtils;
import com.taltefen.library.widgets.ClearableEditText;

import java.util.HashMap;
import java.util.Map;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class LoginInputTelActivity extends BaseUserCenterActivity implements View.OnClickListener, DialogExceptionLogin.OnTabListener {

    private ClearableEditText editTel;
    private TextView tvNext, tvFrogetPwd;
    private DialogExceptionLogin dialogExceptionLogin;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title.setText("用户登录");
        childTitle.setText("请输入手机号");
        // This activity is passed as the dialog's OnTabListener, so a choice made in the dialog
        // arrives at onTab.
        dialogExceptionLogin = new DialogExceptionLogin(this, this);
    }

    @Override
    protected void addChildView() {
        super.addChildView();
        setChildView(R.layout.activity_login_tel);
    }

    @Override
    protected void initChildView(View childView) {
        super.initChildView(childView);
        editTel = (ClearableEditText) childView.findViewById(R.id.editTel);
        tvNext = (TextView) childView.findViewById(R.id.tvNext);
        tvFrogetPwd = (TextView) childView.findViewById(R.id.tvFrogetPwd);
        tvNext.setOnClickListener(this);
        tvFrogetPwd.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tvFrogetPwd:
                skipToNext(FindPwdActivity.class);
                break;
            case R.id.tvNext:
                checkTel();
                break;
        }
    }

    /**
     * 检测用户手机号码
     */
    private void checkTel() {
        if (!CommonUtils.isPhoneNumber(editTel.getText().toString())) {
            showToast(getString(R.string.phone_illegal), 0);
        } else if (!isNetworkConnected(this)) {
            showNoNetworkToast();
        } else {
            // tvNext stays disabled while the request is in flight so repeated taps cannot send
            // duplicate checks; both onError and onNext re-enable it.
            tvNext.setEnabled(false);
            Map<String, String> map = new HashMap<>();
            map.put("method", "checkMobilev2");
            map.put("mac_no", getPhoneMac());
            map.put("mobile", editTel.getText().toString());
            RetrofitHelper.create(UrlHelper.HTTP_URL, ApiClient2.class).checkMobilev2(getSign(map), getUserKey())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<String>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            showToast(getResources().getString(R.string.service_error), 0);
                            tvNext.setEnabled(true);
                        }

                        @Override
                        public void onNext(String jsonStr) {
                            tvNext.setEnabled(true);
                            if (!TextUtils.isEmpty(jsonStr)) {
                                CheckTelModel checkTelModel = getGsonData(jsonStr, CheckTelModel.class);
                                // Saved for any non-empty response, before the status is checked,
                                // because LoginInputPwdActivity reads the number from SP_MOBILE
                                // rather than from an intent extra.
                                SPUtils.put(TaltefenConfigs.SP_MOBILE, editTel.getText().toString());
                                if (checkTelModel != null && checkTelModel.getStatus() == TaltefenConfigs.SUCCESS) {
                                    // Routing: isregister 0 opens registration; a registered
                                    // number with getIsMac equal to ExceptionLogin.NO goes to the
                                    // password screen; any other getIsMac value shows the
                                    // exception dialog instead.
                                    if (checkTelModel.getIsregister() == 0) {//是否注册 0（未注册）
                                        Intent intent = new Intent(LoginInputTelActivity.this, NewRegisterActivity.class);
                                        intent.putExtra(NewRegisterActivity.TYPE, NewRegisterActivity.TYPE_REGISTER);
                                        startActivity(intent);
                                    } else {
                                        if (checkTelModel.getIsMac() == TaltefenConfigs.ExceptionLogin.NO) {//Mac是否正常
                                            skipToNext(LoginInputPwdActivity.class);
                                        } else {
                                            dialogExceptionLogin.show();
                                        }
                                    }
                                } else if (checkTelModel != null) {
                                    showToast(checkTelModel.getInfo(), 0);
                                }
                            }
                        }
                    });
        }
    }

    @Override
    public void onTab(int tab) {
        Intent intent = new Intent(LoginInputTelActivity.this, NewRegisterActivity.class);
        // Tab 0 starts NewRegisterActivity as TYPE_LOGIN and tab 1 as TYPE_BACK_LOGIN, the value
        // LoginInputPwdActivity checks to switch to backlogin; any other tab still starts the
        // activity, but without a type extra.
        if (tab == 0) {
            intent.putExtra(NewRegisterActivity.TYPE, NewRegisterActivity.TYPE_LOGIN);
        } else if (tab == 1) {
            intent.putExtra(NewRegisterActivity.TYPE, NewRegisterActivity.TYPE_BACK_LOGIN);
        }
        startActivity(intent);
        // Dismissed after the new activity is started, so the dialog is not left showing when the
        // user comes back to this screen.
        dialogExceptionLogin.dismiss();
    }
}
