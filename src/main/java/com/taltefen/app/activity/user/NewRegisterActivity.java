/*
 * Runs the SMS verification step for registration, login and backup-phone login. On setup it reads
 * the stored mobile and the requested type, asks the server to send a code, and keeps the code the
 * server returns in the code field. The type decides whether sendRegisterCode or sendBackCode
 * makes the request. A successful reply starts smsTimeDown, whose runnable and mHandler share the
 * count field to drive a 60-second resend lockout on tvSendCode. checkCode compares the entered
 * digits with the stored code; on a match it forwards the code to the register-password or
 * login-password screen and closes this one.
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
import com.taltefen.app.widgets.PhoneCode;
import com.taltefen.library.util.LogUtil;
import com.taltefen.library.util.SPUtils;

import java.util.HashMap;
import java.util.Map;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class NewRegisterActivity extends BaseUserCenterActivity implements View.OnClickListener {

    /**
     * Intent extra key read in addChildView; callers put one of the three TYPE_ values under it,
     * and a missing extra falls back to TYPE_REGISTER.
     */
    public static String TYPE = "type";
    public static int TYPE_REGISTER = 0;//注册
    public static int TYPE_LOGIN = 1;//登录
    public static int TYPE_BACK_LOGIN = 2;//备用手机号登录

    /**
     * Chosen flow. Any value other than TYPE_REGISTER gets the login title and is forwarded to
     * LoginInputPwdActivity, and only TYPE_BACK_LOGIN uses the backup-number endpoint.
     */
    private int type;
    private TextView tvNext;
    private PhoneCode inputCode;
    private TextView tvTel;
    private TextView tvSendCode;
    /**
     * Phone number read from shared preferences and sent as the mobile parameter of both send
     * requests.
     */
    private String mobile;
    private String token;

    /**
     * Set only by a successful send reply. While it is still null, equals in checkCode fails for
     * any input, so no entry is accepted before a code has arrived.
     */
    private String code;    //验证码


    /**
     * 倒计时
     */
    private final int HANDLER_COUNT_DOWN_SMSCODE = 3333;
    /**
     * Seconds left in the resend lockout. The runnable decrements it before each message, and the
     * handler resets it to 60 once it reaches zero, ready for the next send.
     */
    private int count = 60;
    /**
     * Self-reposting tick created by smsTimeDown; kept in a field so the handler and onDestroy can
     * remove its pending post.
     */
    private Runnable runnable;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        childTitle.setText("请输入验证码");
    }

    @Override
    protected void addChildView() {
        super.addChildView();
        setChildView(R.layout.activity_new_register);

        mobile = (String) SPUtils.get(TaltefenConfigs.SP_MOBILE, "");
        type = getIntent().getIntExtra(TYPE, TYPE_REGISTER);
        if (type == TYPE_REGISTER) {
            title.setText("用户注册");
        } else {
            title.setText("用户登录");
        }
        // The first code request goes out as soon as the layout is set, so the user does not have
        // to tap send; it uses the type and mobile read just above.
        getMsgCode();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending tick so the countdown stops posting to mHandler once the screen is
        // destroyed.
        mHandler.removeCallbacks(runnable);
    }

    @Override
    protected void initChildView(View childView) {
        super.initChildView(childView);

        tvTel = (TextView) childView.findViewById(R.id.tvTel);
        tvSendCode = (TextView) childView.findViewById(R.id.tvSendCode);


        tvNext = (TextView) childView.findViewById(R.id.tv_next);
        inputCode = (PhoneCode) childView.findViewById(R.id.inputCode);

        tvNext.setOnClickListener(this);
        tvSendCode.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tvSendCode:
                getMsgCode();
                break;
            case R.id.tv_next:
                checkCode();
                break;
        }
    }

    /**
     * 验证验证码
     */
    private void checkCode() {
        // Checks run in order: empty input, then a mismatch with the server-provided code; only a
        // match reaches navigation.
        if (TextUtils.isEmpty(inputCode.getPhoneCode())) {
            showToast("验证码不能为空", Toast.LENGTH_SHORT);
        } else if (!inputCode.getPhoneCode().equals(code)) {
            showToast("验证码不正确", Toast.LENGTH_SHORT);
        } else {
            // Both branches pass the entered code on as sms_code and finish this screen, so back
            // from the next screen does not return to code entry. The login branch also passes
            // type so the next screen receives the login variant.
            if (type == TYPE_REGISTER) {
                Intent intent = new Intent(this, NewRegisterPwdActivity.class);
                intent.putExtra("sms_code", inputCode.getPhoneCode());
                startActivity(intent);
                finish();
            } else {
                Intent intent = new Intent(this, LoginInputPwdActivity.class);
                intent.putExtra("type", type);
                intent.putExtra("sms_code", inputCode.getPhoneCode());
                startActivity(intent);
                finish();
            }
        }
    }

    private void getMsgCode() {
        // Without a network no request is made; the user only sees the no-network toast and can
        // tap send again.
        if (!isNetworkConnected(this)) {
            showNoNetworkToast();
        } else {
            // Parameters are collected in a map and passed through getSign, whose result is the
            // first argument of either endpoint call; mac_no comes from getPhoneMac.
            Map<String, String> map = new HashMap<>();
            map.put("mobile", mobile);
            map.put("mac_no", getPhoneMac());

            if (type == TYPE_BACK_LOGIN) {//备用手机号获取验证码
                map.put("method", "backupSend_codev2");
                sendBackCode(map);
            } else {
                map.put("method", "send_codev2");
                // TYPE_LOGIN, and any other type that is neither register nor backup, sends the
                // SMS_OLD_TEl tag; registration sends SMS_REGIST.
                if (type == TYPE_REGISTER) {
                    map.put("tag", TaltefenConfigs.SMSTag.SMS_REGIST);
                } else {
                    map.put("tag", TaltefenConfigs.SMSTag.SMS_OLD_TEl);
                }
                sendRegisterCode(map);
            }
        }
    }

    private void sendRegisterCode(Map<String, String> map) {
        // The request runs on the io scheduler and its callbacks on the main thread, which is why
        // they can change tvTel and start the countdown directly.
        RetrofitHelper.create(UrlHelper.HTTP_URL, ApiClient2.class).send_codev2(getSign(map), getUserKey())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                        LogUtil.e("bm", "获取验证码   onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e("bm", "获取验证码   onError");
                        showToast(getResources().getString(R.string.service_error), Toast.LENGTH_SHORT);
                        tvTel.setText("验证码发送失败，请重新发送");
                    }

                    @Override
                    public void onNext(String jsonStr) {
                        // An empty reply is ignored: no toast, no text change and no countdown, so
                        // the send button stays usable.
                        if (!TextUtils.isEmpty(jsonStr)) {
                            CodeModel codeModel = getGsonData(jsonStr, CodeModel.class);
                            if (codeModel != null && codeModel.getStatus() == TaltefenConfigs.SUCCESS) {
                                LogUtil.e("bm", "注册获取验证码getInfo：    " + codeModel.getInfo());
                                // Shows the number the code went to, re-read from preferences
                                // rather than taken from the reply. The countdown starts only on
                                // success, so a failed send leaves the button clickable for an
                                // immediate retry.
                                tvTel.setText(getString(R.string.send_code_tel, SPUtils.get(TaltefenConfigs.SP_MOBILE, "")));
                                code = codeModel.getData().getCode();
                                smsTimeDown();
                            } else {
                                if (codeModel != null) {
                                    showToast(codeModel.getInfo(), Toast.LENGTH_SHORT);
                                    LogUtil.e("bm", "注册获取验证码getInfo2：    " + codeModel.getInfo());
                                }
                                tvTel.setText("验证码发送失败，请重新发送");
                            }
                        }
                    }
                });
    }

    private void sendBackCode(Map<String, String> map) {
        RetrofitHelper.create(UrlHelper.HTTP_URL, ApiClient2.class).backupSend_codev2(getSign(map), getUserKey())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                        LogUtil.e("bm", "获取验证码   onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e("bm", "获取验证码   onError");
                        showToast(getResources().getString(R.string.service_error), Toast.LENGTH_SHORT);
                        tvTel.setText("验证码发送失败，请重新发送");
                    }

                    @Override
                    public void onNext(String jsonStr) {
                        if (!TextUtils.isEmpty(jsonStr)) {
                            CodeModel codeModel = getGsonData(jsonStr, CodeModel.class);
                            if (codeModel != null && codeModel.getStatus() == TaltefenConfigs.SUCCESS) {
                                LogUtil.e("bm", "备用手机号获取验证码getInfo：    " + codeModel.getInfo());
                                // Unlike the register path, the displayed number is the backup
                                // mobile from the reply's data rather than the stored mobile.
                                tvTel.setText(getString(R.string.send_code_tel, codeModel.getData().getBackupMobile()));
                                code = codeModel.getData().getCode();
                                smsTimeDown();
                            } else {
                                if (codeModel != null) {
                                    showToast(codeModel.getInfo(), Toast.LENGTH_SHORT);
                                    LogUtil.e("bm", "备用手机号获取验证码getInfo2：    " + codeModel.getInfo());
                                }
                                tvTel.setText("验证码发送失败，请重新发送");
                            }
                        }
                    }
                });
    }

    /**
     * Disables the send button and shows the full count at once, then schedules the first tick one
     * second later. Each tick decrements count, sends it as arg1 and reposts itself for another
     * second. Example: with count 60 the label starts at 60s, the first tick sends 59, and the
     * 60th tick sends 0, which ends the lockout.
     */
    public void smsTimeDown() {
        tvSendCode.setClickable(false);
        tvSendCode.setText(String.valueOf(count) + "s可重发");
        runnable = new Runnable() {
            @Override
            public void run() {
                Message message = mHandler.obtainMessage();
                count--;
                message.what = HANDLER_COUNT_DOWN_SMSCODE;
                message.arg1 = count;
                mHandler.sendMessage(message);
                // The repost is queued before the handler processes the message, so the handler
                // has to remove this callback when the count reaches zero, or ticks would keep
                // going into negative counts.
                mHandler.postDelayed(this, 1000);
            }
        };
        mHandler.postDelayed(runnable, 1000);
    }

    /**
     * Created while the activity is constructed on the main thread, so messages from the runnable
     * are handled there, where the label may be updated.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HANDLER_COUNT_DOWN_SMSCODE:
                    // Zero ends the lockout: the pending repost is removed, the resend label is
                    // shown, the button becomes clickable again, and count goes back to 60 for the
                    // next send.
                    if (msg.arg1 <= 0) {
                        mHandler.removeCallbacks(runnable);
                        tvSendCode.setText("");
                        tvSendCode.setText("重新发送");
                        tvSendCode.setClickable(true);
                        count = 60;
                    } else {
                        // The guard skips any value of 60 or more; a normal run only sends 59 down
                        // to 1 to this branch.
                        if (msg.arg1 < 60) {
                            tvSendCode.setText(String.valueOf(msg.arg1) + "s可重发");
                        }
                    }
                    break;
                default:
                    break;
            }

        }
    };

}
