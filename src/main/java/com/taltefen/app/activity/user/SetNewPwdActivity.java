/*
 * Lets a user who arrives with a phone number and SMS code (intent extras "tel" and "sms_code")
 * set a new password, then signs them in and loads their keys. A submit click runs check(), which
 * validates both fields and posts a "findpwd" request. On success, login() posts "loginv2" with
 * the same MD5 password. Its reply fills token, userId and userName, which savaUserState() writes
 * to SPUtils before getMyAccessKeyList() fetches the key list. That list replaces the local
 * database rows, the saved current key is cleared if its MAC is gone, and then MainActivity opens
 * and this screen finishes.
 */
package com.taltefen.app.activity.user;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.taltefen.app.MainActivity;
import com.taltefen.app.R;
import com.taltefen.app.TaltefenConfigs;
import com.taltefen.app.db.MySQLiteUtils;
import com.taltefen.app.entity.BaseModel;
import com.taltefen.app.entity.KeyListModel;
import com.taltefen.app.entity.LoginModel;
import com.taltefen.app.network.ApiClient2;
import com.taltefen.app.network.RetrofitHelper;
import com.taltefen.app.utils.AppCommUtil;
import com.taltefen.app.utils.UrlHelper;
import com.taltefen.app.widgets.DialogLoginWait;
import com.taltefen.library.util.CommonUtils;
import com.taltefen.library.util.LogUtil;
import com.taltefen.library.util.SPUtils;
import com.taltefen.library.widgets.ClearableEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 找回密码--设置新密码页面
 */

public class SetNewPwdActivity extends BaseUserCenterActivity implements View.OnClickListener {
    private ClearableEditText editPwd;
    private ClearableEditText editAgainPwd;
    private TextView tvSubmit;
    /**
     * Phone number from the "tel" extra, or null if the extra is absent; it is sent as "mobile" in
     * both requests and saved under SP_MOBILE.
     */
    private String tel;
    /**
     * SMS verification code from the "sms_code" extra; only the findpwd request sends it.
     */
    private String code;

    /**
     * Start empty and are overwritten from the login reply before savaUserState and
     * getMyAccessKeyList read them.
     */
    private String userId = "";
    private String userName = "";
    /**
     * One wait dialog spans the whole request chain: check() shows it and later replies or errors
     * dismiss it.
     */
    private DialogLoginWait dialogWait;
    private String token;
    /**
     * Reused buffer that is cleared and refilled on each successful key-list reply.
     */
    private List<KeyListModel.DataBean> listKeys = new ArrayList<>();
    private MySQLiteUtils sqLiteUtils;
    /**
     * MAC of the currently selected key, read once in onCreate with "" as default; setDefaultMac
     * compares it with the fetched keys.
     */
    private String sp_mac;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The child title is recoloured because this screen reuses the shared user-center frame.
        title.setText("设置新密码");
        childTitle.setText("请设置您的新密码");
        childTitle.setTextColor(getResources().getColor(R.color.blue_title));
        tel = getIntent().getStringExtra("tel");
        code = getIntent().getStringExtra("sms_code");
        sqLiteUtils = new MySQLiteUtils(this);
        dialogWait = new DialogLoginWait(this);
        sp_mac = (String) SPUtils.get(TaltefenConfigs.SP_MAC, "");
    }

    @Override
    protected void addChildView() {
        super.addChildView();
        // Supplies this screen's content layout to the base user-center frame.
        setChildView(R.layout.activity_set_newpwd);
    }

    @Override
    protected void initChildView(View childView) {
        super.initChildView(childView);
        editPwd = (ClearableEditText) childView.findViewById(R.id.et_pwd);
        editAgainPwd = (ClearableEditText) childView.findViewById(R.id.et_again_pwd);
        tvSubmit = (TextView) childView.findViewById(R.id.tv_submit);
        // Only the submit button is routed to this activity's onClick.
        tvSubmit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The base handler runs first so views it handles keep working; this class adds only the
        // submit case.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_submit:
                check();
                break;
        }
    }

    /**
     * Rules run in order and the first failure shows one toast and stops. For example, "abc123"
     * and "abc124" each pass isPassword but fail the equality test, which shows rpwd_illegal. The
     * network check comes last, so field errors are reported even when offline.
     */
    private void check() {
        if (TextUtils.isEmpty(editPwd.getText().toString())) {
            showToast(getResources().getString(R.string.pwd_not_null), Toast.LENGTH_SHORT);
        } else if (!CommonUtils.isPassword(editPwd.getText().toString())) {//密码不合法
            showToast(getResources().getString(R.string.pwd_illegal), Toast.LENGTH_SHORT);
        } else if (TextUtils.isEmpty(editAgainPwd.getText().toString())) {
            showToast(getResources().getString(R.string.pwd_not_null), Toast.LENGTH_SHORT);
        } else if (!CommonUtils.isPassword(editAgainPwd.getText().toString())) {
            showToast(getResources().getString(R.string.pwd_illegal), Toast.LENGTH_SHORT);
        } else if (!editPwd.getText().toString().equals(editAgainPwd.getText().toString())) {
            showToast(getResources().getString(R.string.rpwd_illegal), Toast.LENGTH_SHORT);
        } else if (!isNetworkConnected(this)) {
            showNoNetworkToast();
        } else {///找回密码
            dialogWait.show();
            // The password is MD5-hashed before sending; login() and savaUserState() compute the
            // same hash from the same field.
            Map<String, String> map = new HashMap<>();
            map.put("method", "findpwd");
            map.put("mobile", tel);
            map.put("mac_no", getPhoneMac());
            map.put("sms_code", code);
            map.put("password", CommonUtils.md5(editPwd.getText().toString()));
            ApiClient2 apiClient = RetrofitHelper.create(UrlHelper.HTTP_URL, ApiClient2.class);
            // The request runs on the io scheduler and its callbacks arrive on the main thread, so
            // they can touch the dialog and toasts.
            apiClient.findPwd(getSign(map), getUserKey())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<String>() {

                        @Override
                        public void onCompleted() {
                            LogUtil.e("bm", "找回   onCompleted");
                        }

                        @Override
                        public void onError(Throwable e) {
                            LogUtil.e("bm", "找回   onError");
                            dialogWait.dismiss();
                            // Any transport or parse failure ends the flow with the generic
                            // service-error toast.
                            showToast(getResources().getString(R.string.service_error), Toast.LENGTH_SHORT);
                        }

                        @Override
                        public void onNext(String jsonStr) {
                            if (!TextUtils.isEmpty(jsonStr)) {
                                BaseModel baseModel = getGsonData(jsonStr, BaseModel.class);
                                // On success the dialog stays open because login() continues the
                                // chain. Any other status dismisses it and shows the server's info
                                // text; an empty body is ignored.
                                if (baseModel != null && baseModel.getStatus() == TaltefenConfigs.SUCCESS) { //成功
                                    login();
                                } else if (baseModel != null) {
                                    LogUtil.e("bm", "找回密码getInfo：    " + baseModel.getInfo());
                                    dialogWait.dismiss();
                                    showToast(baseModel.getInfo(), Toast.LENGTH_SHORT);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * 登录
     */
    private void login() {
        if (!isNetworkConnected(this)) {
            showNoNetworkToast();
        } else {
            // Logs in with the password just set, again as an MD5 of the field, so the user needs
            // no second entry.
            Map<String, String> map = new HashMap<>();
            map.put("method", "loginv2");
            map.put("mac_no", getPhoneMac());
            map.put("mobile", tel);
            map.put("password", CommonUtils.md5(editPwd.getText().toString()));

            ApiClient2 apiClient = RetrofitHelper.create(UrlHelper.HTTP_URL, ApiClient2.class);
            apiClient.loginv2(getSign(map), getUserKey())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<String>() {

                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            dialogWait.dismiss();
                            showToast(getResources().getString(R.string.service_error), Toast.LENGTH_SHORT);
                        }

                        @Override
                        public void onNext(String jsonStr) {
                            // Dismissed on every reply; if login succeeds, the key-list request
                            // that follows runs without the dialog.
                            dialogWait.dismiss();
                            if (!TextUtils.isEmpty(jsonStr)) {
                                final LoginModel loginModel = getGsonData(jsonStr, LoginModel.class);
                                if (loginModel != null && loginModel.getStatus() == TaltefenConfigs.SUCCESS) { //成功
                                    // The fields are filled before savaUserState() stores them and
                                    // before getMyAccessKeyList() sends userId. A TOKEN_FAIL
                                    // status takes no action here.
                                    token = loginModel.getData().getToken();
                                    userId = loginModel.getData().getUser_id();
                                    userName = loginModel.getData().getNickname();
                                    savaUserState();
                                    getMyAccessKeyList();
                                } else if (loginModel != null && loginModel.getStatus() == TaltefenConfigs.TOKEN_FAIL) {
                                } else if (loginModel != null && loginModel.getStatus() == TaltefenConfigs.FAIL) {
                                    showToast(loginModel.getInfo(), Toast.LENGTH_SHORT);
                                }
                            }
                        }
                    });
        }

    }

    /**
     * 存储用户信息状态
     */
    private void savaUserState() {
        SPUtils.put(TaltefenConfigs.SP_MOBILE, tel);
        SPUtils.put(TaltefenConfigs.SP_USERID, userId);
        SPUtils.put(TaltefenConfigs.SP_TOKEN, token);
        SPUtils.put(TaltefenConfigs.SP_USERNAME, userName);
        // Remember flag 2 is stored together with the hashed password.
        SPUtils.put(TaltefenConfigs.SP_ISREMEMBER, 2);
        SPUtils.put(TaltefenConfigs.SP_PWD, CommonUtils.md5(editPwd.getText().toString()));
    }

    /**
     * 获取我的所有钥匙列表
     */
    private void getMyAccessKeyList() {
        // Requests the user's keys with an empty "Rtype" and the token from getUserToken().
        Map<String, String> map = new HashMap<>();
        map.put("method", "getLockOpenv2");
        map.put("user_id", userId);
        map.put("mac_no", getPhoneMac());
        map.put("Rtype", "");
        map.put("token", getUserToken());
        ApiClient2 apiClient = RetrofitHelper.create(UrlHelper.HTTP_URL, ApiClient2.class);
        apiClient.getAccessKeyList(getSign(map), getUserKey())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e("bm", "添加钥匙联网请求onError" + e.getMessage());
                        // A failed key fetch still opens MainActivity, after calling setTimeFalse
                        // on the database helper.
                        if (sqLiteUtils != null)
                            sqLiteUtils.setTimeFalse();
                        skipToNext(MainActivity.class);
                        finish();
                    }

                    @Override
                    public void onNext(String jsonStr) {
                        if (!TextUtils.isEmpty(jsonStr)) {
                            KeyListModel keyModel = getGsonData(jsonStr, KeyListModel.class);
                            dialogWait.dismiss();
                            if (keyModel != null && keyModel.getStatus() == TaltefenConfigs.SUCCESS) { //成功
                                listKeys.clear();
                                listKeys.addAll(keyModel.getData());
                                // Only a non-empty list replaces the stored keys and checks the
                                // selected MAC. An empty success keeps the existing rows and the
                                // saved current key, and still goes to MainActivity.
                                if (listKeys != null && listKeys.size() > 0) {
                                    saveDB(listKeys);
                                    setDefaultMac(listKeys);
                                }
                                skipToNext(MainActivity.class);
                                finish();
                            } else if (keyModel != null && keyModel.getStatus() == TaltefenConfigs.TOKEN_FAIL) {
                            } else if (keyModel != null && keyModel.getStatus() == TaltefenConfigs.FAIL) {
                                showToast(keyModel.getInfo(), Toast.LENGTH_SHORT);
                            }
                        }
                    }
                });
    }

    /**
     * 当前选中钥匙的Mac不在列表中时清空选中钥匙信息
     */
    private void setDefaultMac(List<KeyListModel.DataBean> listKeys) {
        // Collects each key's MAC; if sp_mac is not among them, the saved current key info is
        // reset to five empty strings. For example, with keys A and B, an sp_mac of C is cleared
        // and an sp_mac of A is kept.
        List<String> macList = new ArrayList<>();
        for (int i = 0; i < listKeys.size(); i++) {
            macList.add(listKeys.get(i).getMac());
        }
        if (!macList.contains(sp_mac)) {
            AppCommUtil.saveCurBleInfo("", "", "", "", "");
        }
    }

    /**
     * 保存钥匙列表到数据库
     */
    private void saveDB(List<KeyListModel.DataBean> listKeys) {
        // Deletes all key rows, then inserts each fetched key in list order, so the table mirrors
        // the server list. Nothing happens if the helper is null.
        if (sqLiteUtils != null) {
            sqLiteUtils.deleteKeys();
            for (int i = 0; i < listKeys.size(); i++) {
                sqLiteUtils.addKeyRecordToDB(listKeys.get(i));
            }
        }
    }
}
