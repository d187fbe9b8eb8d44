/*
 * Verifies a phone number by SMS before a password reset, inside the shared user-centre frame. The
 * send button checks the number, requests a code from the server and starts a 60-second countdown
 * driven by a self-reposting Runnable and a Handler. A successful reply stores the code the server
 * returns. The next button compares the typed code with that stored code and, on a match, opens
 * SetNewPwdActivity with the phone number and code. A failed request resets the send button early.
 */
package com.taltefen.app.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.taltefen.app.R;
import com.taltefen.app.TaltefenConfigs;
import com.taltefen.app.entity.CodeModel;
import com.taltefen.app.network.ApiClient2;
import com.taltefen.app.network.RetrofitHelper;
import com.taltefen.app.utils.UrlHelper;
import com.taltefen.library.util.CommonUtils;
import com.taltefen.library.util.LogUtil;
import com.taltefen.library.widgets.ClearableEditText;

import java.util.HashMap;
import java.util.Map;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 重置登录密码  => 手机验证
 */
public class FindPwdActivity extends BaseUserCenterActivity implements View.OnClickListener{


    private ClearableEditText editTel;
    private ClearableEditText editCode;
    private TextView tvSendCode;
    private TextView tvNext;
    private int flag_pwd;
    private String token;
    private String code;

    /**
     * Message id for countdown ticks; only the Handler below reads it.
     */
    private final int HANDLER_COUNT_DOWN_SMSCODE = 3333;
    private Runnable runnable;
    /**
     * Seconds left before a new code may be requested; setSendCode puts it back to 60.
     */
    private int count = 60;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // super.onCreate binds the shared frame and inflates the child layout first, so title and
        // childTitle are ready here.
        super.onCreate(savedInstanceState);
        title.setText("找回密码");
        childTitle.setText("身份验证");
        childTitle.setTextColor(getResources().getColor(R.color.blue_title));
    }


    @Override
    protected void addChildView() {
        super.addChildView();
        setChildView(R.layout.activity_new_find_pwd);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown Runnable so it does not keep reposting itself to the Handler after
        // the screen is destroyed.
        mHandler.removeCallbacks(runnable);
    }

    @Override
    protected void initChildView(View view) {
        super.initChildView(view);
        editTel = (ClearableEditText) view.findViewById(R.id.et_login_username);
        editCode = (ClearableEditText) view.findViewById(R.id.et_login_code);
        tvNext = (TextView) view.findViewById(R.id.tv_next);
        tvSendCode = (TextView) view.findViewById(R.id.tv_code);
        tvNext.setOnClickListener(this);
        tvSendCode.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The base class's onClick is bound by ButterKnife to the back arrow. This override
        // replaces that method, so without the super call the arrow would do nothing.
        super.onClick(view);
        switch (view.getId()) {
            case R.id.tv_next: // 下一步
                checkCode();
                break;
            case R.id.tv_code: // 获取验证码
                checkTel();
                break;
        }
    }

    /**
     * 校验验证码
     */
    private void checkCode() {
        if (TextUtils.isEmpty(editCode.getText().toString())) {
            showToast("验证码不能为空", Toast.LENGTH_SHORT);
        } else {

            // The check is made locally against the code from the last successful send. If none
            // has arrived, code is null and every entry fails.
            if (!editCode.getText().toString().equals(code)) {
                showToast("验证码不正确", Toast.LENGTH_SHORT);
            } else {
                Intent intent = new Intent(this, SetNewPwdActivity.class);
                intent.putExtra("tel", editTel.getText().toString());
                intent.putExtra("sms_code", editCode.getText().toString());
                startActivity(intent);
            }

        }
    }

    /**
     * 校验手机号
     */
    private void checkTel() {
        if (TextUtils.isEmpty(editTel.getText().toString())) {
            showToast("手机号码不能为空", Toast.LENGTH_SHORT);
        } else if (!CommonUtils.isPhoneNumber(editTel.getText().toString())) {
            showToast(getResources().getString(R.string.phone_illegal),Toast.LENGTH_SHORT);
        } else { //  获取验证码
            if (!isNetworkConnected(this)) {
                showNoNetworkToast();
            } else {
                // The countdown starts at once without waiting for the reply; a failed reply calls
                // setSendCode to end it early.
                getMsgCode();
                smsTimeDown();
            }
        }
    }

    /**
     * 验证码重发倒计时
     */
    public void smsTimeDown() {
        // Disabling the button stops a second click from starting a second reposting Runnable
        // while one is running.
        tvSendCode.setClickable(false);
        tvSendCode.setText(String.valueOf(count) + "s可重发");
        runnable = new Runnable() {
            @Override
            public void run() {
                Message message = mHandler.obtainMessage();
                // Each tick lowers the shared count and sends it as arg1; for example, the first
                // tick, one second in, carries 59. The Runnable then reposts itself for the next
                // second.
                count--;
                message.what = HANDLER_COUNT_DOWN_SMSCODE;
                message.arg1 = count;
                mHandler.sendMessage(message);
                mHandler.postDelayed(this, 1000);
            }
        };

        mHandler.postDelayed(runnable, 1000);
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HANDLER_COUNT_DOWN_SMSCODE:

                    // When arg1 reaches 0, setSendCode removes the pending Runnable and re-enables
                    // the button. Values from 1 to 59 only refresh the label; for example, arg1 42
                    // shows "42s可重发".
                    if (msg.arg1 <= 0) {
                        setSendCode();
                    } else if (msg.arg1 < 60) {
                        tvSendCode.setText(String.valueOf(msg.arg1) + "s可重发");
                    }

                    break;
            }
        }
    };

    private void setSendCode() {
        // Removing the callback here also stops a countdown cut short by a failed send. count
        // returns to 60 so the next countdown starts from the full 60 seconds.
        mHandler.removeCallbacks(runnable);
        tvSendCode.setText("");
        tvSendCode.setText("发送验证码");
        tvSendCode.setClickable(true);
        count = 60;
    }

    /**
     * 获取短信验证码
     */
    private void getMsgCode() {
        Map<String, String> map = new HashMap<>();
        map.put("method", "send_codev2");
        map.put("mobile", editTel.getText().toString());
        // The tag marks the SMS as a password-reset code, using the constant in
        // TaltefenConfigs.SMSTag.
        map.put("tag", TaltefenConfigs.SMSTag.SMS_RESET_PWD);
        map.put("mac_no", getPhoneMac());
        ApiClient2 apiService2 = RetrofitHelper.create(UrlHelper.HTTP_URL, ApiClient2.class);
        apiService2.send_codev2(getSign(map), getUserKey()).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                        LogUtil.e("bm","获取验证码   onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e("bm","获取验证码   onError");
                        showToast(getResources().getString(R.string.service_error), Toast.LENGTH_SHORT);
                        setSendCode();
                    }

                    @Override
                    public void onNext(String jsonStr) {
                        if (!TextUtils.isEmpty(jsonStr)) {
                            CodeModel model = getGsonData(jsonStr, CodeModel.class);
                            if (model != null && model.getStatus() == TaltefenConfigs.SUCCESS) {
                               showToast("验证码发送成功", Toast.LENGTH_SHORT);
                                LogUtil.e("bm","注册获取验证码getInfo：    " + model.getInfo());
                                // The reply carries the code itself, and checkCode compares the
                                // typed entry against this stored value.
                                code = model.getData().getCode();
                            } else {
                                // A null model shows no toast but still resets the button. An
                                // empty reply body skips this whole branch, so the countdown runs
                                // to the end.
                                if (model != null) {
                                    showToast(model.getInfo(), Toast.LENGTH_SHORT);
                                    LogUtil.e("bm","注册获取验证码getInfo2：    " + model.getInfo());
                                }
                                setSendCode();
                            }
                        }
                    }
                });
    }
}
