/*
 * Signs a user in with a password for the mobile number saved in shared preferences, then
 * downloads that user's key list and picks the next screen. A tap on the next button runs check,
 * which validates the input and shows the wait dialog, then calls login or backlogin depending on
 * the type extra; backlogin also sends the SMS code passed in by the caller. A successful response
 * fills token, userId and userName, and savaUserState persists them before getMyAccessKeyList
 * runs. The key list is written to the local database and decides between the main screen and the
 * add-key welcome screen. Back presses go through a two-press exit.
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
import com.taltefen.app.activity.addkey.OldAddKeyWelActivity;
import com.taltefen.app.db.MySQLiteUtils;
import com.taltefen.app.entity.KeyListModel;
import com.taltefen.app.entity.LoginModel;
import com.taltefen.app.network.ApiClient2;
import com.taltefen.app.network.RetrofitHelper;
import com.taltefen.app.utils.AppCommUtil;
import com.taltefen.app.utils.UrlHelper;
import com.taltefen.app.widgets.DialogLoginWait;
import com.taltefen.library.util.CommonActivityManager;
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

public class LoginInputPwdActivity extends BaseUserCenterActivity implements View.OnClickListener {

    private ClearableEditText editPwd;
    private TextView tvNext, tvFrogetPwd;
    /**
     * Read from SP_MOBILE in onCreate, the entry LoginInputTelActivity writes after the server has
     * checked the typed number.
     */
    private String mobile;
    /**
     * token, userId and userName are filled from a successful login response and written to
     * preferences by savaUserState; userId and userName start empty.
     */
    private String token;
    private String userId = "";
    private MySQLiteUtils sqLiteUtils;
    DialogLoginWait dialogWait;
    /**
     * The "type" intent extra, 0 when absent; only NewRegisterActivity.TYPE_BACK_LOGIN changes
     * behaviour, choosing backlogin over login.
     */
    private int type;
    /**
     * Read from the intent only in the TYPE_BACK_LOGIN case and sent by backlogin; otherwise it
     * stays null.
     */
    private String sms_code;
    private String userName = "";
    /**
     * Value of SP_MAC at creation, compared by setDefaultMac against the MACs in the downloaded
     * key list.
     */
    private String sp_mac;
    /**
     * Holds the last downloaded key list; it is cleared before each fill so entries from an
     * earlier response never carry over.
     */
    private List<KeyListModel.DataBean> listKeys = new ArrayList<>();
    private int netWorkStatus;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title.setText("用户登录");
        childTitle.setText("请输入密码");
        sqLiteUtils = new MySQLiteUtils(this);
        dialogWait = new DialogLoginWait(this);
        mobile = (String) SPUtils.get(TaltefenConfigs.SP_MOBILE, "");
        sp_mac = (String) SPUtils.get(TaltefenConfigs.SP_MAC, "");
        type = getIntent().getIntExtra("type", 0);
        if (type == NewRegisterActivity.TYPE_BACK_LOGIN) {
            sms_code = getIntent().getStringExtra("sms_code");
        }
    }

    @Override
    protected void addChildView() {
        super.addChildView();
        setChildView(R.layout.activity_login_pwd);
    }

    @Override
    protected void initChildView(View childView) {
        super.initChildView(childView);
        editPwd = (ClearableEditText) childView.findViewById(R.id.editPwd);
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
                check();
                break;
        }
    }

    /**
     * Checks run in order: empty, format, then network, and each failure shows a toast and stops.
     * Only when all pass is the wait dialog shown; the response callbacks in login or backlogin
     * are what dismiss it.
     */
    private void check() {
        if (TextUtils.isEmpty(editPwd.getText().toString())) {
            showToast("密码不能为空", 0);
        } else if (!CommonUtils.isPassword(editPwd.getText().toString())) {
            showToast(getResources().getString(R.string.pwd_illegal), 0);
        } else if (!isNetworkConnected(this)) {
            showNoNetworkToast();
        } else {
            dialogWait.show();
            if (type == NewRegisterActivity.TYPE_BACK_LOGIN) {
                backlogin();
            } else {
                login();
            }
        }
    }

    private void login() {
        if (!CommonUtils.isPassword(editPwd.getText().toString())) {
            showToast(getString(R.string.phone_illegal), 0);
        } else if (!isNetworkConnected(this)) {
            showNoNetworkToast();
        } else {
            // Parameters go into a map that getSign turns into the signed request argument; the
            // password is sent as its MD5 hash, never as the typed text.
            Map<String, String> map = new HashMap<>();
            map.put("method", "loginv2");
            map.put("mac_no", getPhoneMac());
            map.put("mobile", mobile);
            map.put("password", CommonUtils.md5(editPwd.getText().toString()));
            RetrofitHelper.create(UrlHelper.HTTP_URL, ApiClient2.class).loginv2(getSign(map), getUserKey())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<String>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            dialogWait.dismiss();
                            showToast(getResources().getString(R.string.service_error), 0);
                        }

                        @Override
                        public void onNext(String jsonStr) {
                            // Dismissed before parsing, so the dialog closes on every delivered
                            // response, including an empty one.
                            dialogWait.dismiss();
                            if (!TextUtils.isEmpty(jsonStr)) {
                                LoginModel loginModel = getGsonData(jsonStr, LoginModel.class);
                                // Only SUCCESS moves on: the three fields are copied, persisted,
                                // and only then is the key list requested. A TOKEN_FAIL status
                                // does nothing here, any other status shows the server's info
                                // text, and a response that parses to null is ignored.
                                if (loginModel != null && loginModel.getStatus() == TaltefenConfigs.SUCCESS) {
                                    token = loginModel.getData().getToken();
                                    userId = loginModel.getData().getUser_id();
                                    userName = loginModel.getData().getNickname();
                                    savaUserState();
                                    getMyAccessKeyList();
                                } else if (loginModel != null && loginModel.getStatus() == TaltefenConfigs.TOKEN_FAIL) {
                                } else if (loginModel != null) {
                                    showToast(loginModel.getInfo(), 0);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Same flow as login but calls backupLoginv2 and adds the sms_code received in the intent; the
     * response is handled identically.
     */
    private void backlogin() {
        if (!CommonUtils.isPassword(editPwd.getText().toString())) {
            showToast(getString(R.string.phone_illegal), 0);
        } else if (!isNetworkConnected(this)) {
            showNoNetworkToast();
        } else {
            Map<String, String> map = new HashMap<>();
            map.put("method", "backupLoginv2");
            map.put("mac_no", getPhoneMac());
            map.put("mobile", mobile);
            map.put("sms_code", sms_code);
            map.put("password", CommonUtils.md5(editPwd.getText().toString()));
            RetrofitHelper.create(UrlHelper.HTTP_URL, ApiClient2.class).backupLoginv2(getSign(map), getUserKey())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<String>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            dialogWait.dismiss();
                            showToast(getResources().getString(R.string.service_error), 0);
                        }

                        @Override
                        public void onNext(String jsonStr) {
                            dialogWait.dismiss();
                            if (!TextUtils.isEmpty(jsonStr)) {
                                LoginModel loginModel = getGsonData(jsonStr, LoginModel.class);
                                if (loginModel != null && loginModel.getStatus() == TaltefenConfigs.SUCCESS) {
                                    token = loginModel.getData().getToken();
                                    userId = loginModel.getData().getUser_id();
                                    userName = loginModel.getData().getNickname();
                                    savaUserState();
                                    getMyAccessKeyList();
                                } else if (loginModel != null && loginModel.getStatus() == TaltefenConfigs.TOKEN_FAIL) {
                                } else if (loginModel != null) {
                                    showToast(loginModel.getInfo(), 0);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * 保存登录用户相关信息
     */
    private void savaUserState() {
        SPUtils.put(TaltefenConfigs.SP_MOBILE, mobile);
        SPUtils.put(TaltefenConfigs.SP_USERID, userId);
        SPUtils.put(TaltefenConfigs.SP_TOKEN, token);
        SPUtils.put(TaltefenConfigs.SP_USERNAME, userName);
        // SP_ISREMEMBER is set to 2 and the stored password is the same MD5 hash that was sent, so
        // the typed password is never kept as plain text.
        SPUtils.put(TaltefenConfigs.SP_ISREMEMBER, 2);
        SPUtils.put(TaltefenConfigs.SP_PWD, CommonUtils.md5(editPwd.getText().toString()));
    }

    /**
     * 获取钥匙列表
     */
    private void getMyAccessKeyList() {
        // Called only after savaUserState, so the session from the login response has been
        // persisted before this request is built.
        Map<String, String> map = new HashMap<>();
        map.put("method", "getLockOpenv2");
        map.put("user_id", userId);
        map.put("mac_no", getPhoneMac());
        map.put("Rtype", "");
        map.put("token", getUserToken());
        RetrofitHelper.create(UrlHelper.HTTP_URL, ApiClient2.class).getAccessKeyList(getSign(map), getUserKey())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed key download does not block login: setTimeFalse is called on
                        // the database helper and the user still goes to MainActivity, with this
                        // screen finished.
                        LogUtil.e("bm", "添加钥匙联网请求onError" + e.getMessage());
                        if(sqLiteUtils!=null){
                            sqLiteUtils.setTimeFalse();
                        }
                        skipToNext(MainActivity.class);
                        finish();
                    }

                    @Override
                    public void onNext(String jsonStr) {
                        if (!TextUtils.isEmpty(jsonStr)) {//联网成功，存数据库
                            KeyListModel keyModel = getGsonData(jsonStr, KeyListModel.class);
                            dialogWait.dismiss();
                            // On SUCCESS the list decides the route: at least one key means store
                            // the keys, check the remembered lock, then open MainActivity; an
                            // empty list opens OldAddKeyWelActivity. Both paths finish this
                            // screen, while a FAIL status only shows the info text and leaves the
                            // user here.
                            if (keyModel != null && keyModel.getStatus() == TaltefenConfigs.SUCCESS) {
                                listKeys.clear();
                                listKeys.addAll(keyModel.getData());
                                if (listKeys != null && listKeys.size() > 0) {
                                    saveDB(listKeys);
                                    setDefaultMac(listKeys);
                                    skipToNext(MainActivity.class);
                                } else {
                                    skipToNext(OldAddKeyWelActivity.class);
                                }
                                finish();
                            } else if (keyModel != null && keyModel.getStatus() == TaltefenConfigs.FAIL) {
                                showToast(keyModel.getInfo(), 0);
                            }
                        }
                    }
                });
    }

    /**
     * 当前锁不在钥匙列表中时清除当前锁信息
     */
    private void setDefaultMac(List<KeyListModel.DataBean> listKeys) {
        // Example: keys with MACs A and B and sp_mac C means C is not found, so saveCurBleInfo is
        // called with five empty strings; with sp_mac A nothing is changed.
        List<String> macList = new ArrayList<>();
        for (int i = 0; i < listKeys.size(); i++) {
            macList.add(listKeys.get(i).getMac());
        }
        if (!macList.contains(sp_mac)) {
            AppCommUtil.saveCurBleInfo("", "", "", "", "");
        }
    }

    /**
     * deleteKeys is called before any insert, then each entry is added in list order; with a null
     * helper nothing is written.
     */
    private void saveDB(List<KeyListModel.DataBean> listKeys) {
        if (sqLiteUtils != null) {
            sqLiteUtils.deleteKeys();
            for (int i = 0; i < listKeys.size(); i++) {
                sqLiteUtils.addKeyRecordToDB(listKeys.get(i));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back never returns to a previous screen here; every press goes through the two-press
        // exit instead.
        exit();
    }

    /**
     * Time of the last back press that showed the toast, 0 until the first press.
     */
    private long exitTime = 0;

    private void exit() {
        // Example: a press at 10000 ms with exitTime 0 is more than 2000 ms later, so it shows the
        // toast and sets exitTime to 10000; a press at 11500 is 1500 ms later and exits the whole
        // app; a press at 12500 would have shown the toast again.
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            Toast.makeText(getApplicationContext(), "再按一次退出程序",
                    Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            CommonActivityManager.getAppManager().AppExit(this);
        }
    }
}
