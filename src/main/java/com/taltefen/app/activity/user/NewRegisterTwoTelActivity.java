/*
 * Final registration step: the user enters a backup phone number twice, then check sends the
 * registration request with the stored mobile, the MD5 of the password and the sms_code carried
 * from earlier screens. A successful registration chains straight into login, which stores the
 * returned token, user id and nickname in shared preferences. Login then chains into
 * getMyAccessKeyList, which rebuilds the local key table and clears the saved current-device
 * selection when its MAC is no longer listed. The wait dialog is shown before the first request
 * and stays up until a registration failure or the login reply. The flow ends by opening
 * MainActivity and finishing.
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

public class NewRegisterTwoTelActivity extends BaseUserCenterActivity implements View.OnClickListener {

    private ClearableEditText editTel;
    private ClearableEditText editAgainTel;
    private TextView tvSubmit;
    /**
     * Filled in onCreate: mobile from preferences, password and code from the pwd and sms_code
     * extras. The password stays plain here and is hashed with CommonUtils.md5 at each use.
     */
    private String mobile;
    private String password;
    private String code;
    /**
     * Filled from the login reply and sent as user_id in the key-list request; empty until login
     * succeeds.
     */
    private String userId = "";
    private String token;
    private String userName = "";
    private DialogLoginWait dialogWait;
    private MySQLiteUtils sqLiteUtils;

    /**
     * Holds the key list from the latest successful reply; cleared before each refill so it
     * reflects one reply only.
     */
    private List<KeyListModel.DataBean> listKeys = new ArrayList<>();
    /**
     * MAC of the currently selected device as saved before this screen opened; setDefaultMac
     * compares the downloaded keys against it.
     */
    private String sp_mac;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mobile = (String) SPUtils.get(TaltefenConfigs.SP_MOBILE, "");
        password = getIntent().getStringExtra("pwd");
        code = getIntent().getStringExtra("sms_code");
        title.setText("用户注册");
        childTitle.setText("请设置备用号码");
        sqLiteUtils = new MySQLiteUtils(this);
        dialogWait = new DialogLoginWait(this);
        sp_mac = (String) SPUtils.get(TaltefenConfigs.SP_MAC, "");

    }

    @Override
    protected void addChildView() {
        super.addChildView();
        setChildView(R.layout.activity_new_register_twotel);
    }


    @Override
    protected void initChildView(View childView) {
        super.initChildView(childView);
        editTel = (ClearableEditText) childView.findViewById(R.id.editTel);
        editAgainTel = (ClearableEditText) childView.findViewById(R.id.editAgainTel);
        tvSubmit = (TextView) childView.findViewById(R.id.tv_submit);

        tvSubmit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_submit:
                check();
                break;
        }
    }

    /**
     * 注册发起
     */
    private void check() {
        // Both numbers must pass CommonUtils.isPhoneNumber and be identical before any request is
        // sent. Only editTel's value is submitted; the second field only confirms it.
        if (!CommonUtils.isPhoneNumber(editTel.getText().toString())) {
            showToast(getString(R.string.phone_illegal), Toast.LENGTH_SHORT);
        } else if (!CommonUtils.isPhoneNumber(editAgainTel.getText().toString())) {
            showToast(getString(R.string.phone_illegal), Toast.LENGTH_SHORT);
        } else if (!editTel.getText().toString().equals(editAgainTel.getText().toString())) {
            showToast(getString(R.string.rtel_illegal), Toast.LENGTH_SHORT);
        } else {
            if (!isNetworkConnected(this)) {
                showNoNetworkToast();
            } else {
                // Shown once here and kept up through the chained login call.
                dialogWait.show();
                Map<String, String> map = new HashMap<>();
                map.put("method", "registerv2");
                map.put("mac_no", getPhoneMac());
                map.put("mobile", mobile);
                map.put("password", CommonUtils.md5(password));
                map.put("sms_code", code);
                map.put("BackupMobile", editTel.getText().toString());

                RetrofitHelper.create(UrlHelper.HTTP_URL, ApiClient2.class).registerv2(getSign(map), getUserKey())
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
                                if (!TextUtils.isEmpty(jsonStr)) {
                                    BaseModel baseModel = getGsonData(jsonStr, BaseModel.class);
                                    if (baseModel != null && baseModel.getStatus() == TaltefenConfigs.SUCCESS) {
                                        // Registration success does not dismiss the dialog;
                                        // login() continues with the same credentials and
                                        // dismisses it when its reply arrives.
                                        login();
                                    } else {
                                        dialogWait.dismiss();
                                        if (baseModel != null) {
                                            showToast(baseModel.getInfo(), Toast.LENGTH_SHORT);
                                        }
                                    }
                                }
                            }
                        });

            }
        }
    }

    private void login() {

        // Reached from a successful registration, so it reuses mobile and password instead of
        // asking the user again.
        if (!isNetworkConnected(this)) {
            showNoNetworkToast();
        } else {

            Map<String, String> map = new HashMap<>();
            map.put("method", "loginv2");
            map.put("mac_no", getPhoneMac());
            map.put("mobile", mobile);
            map.put("password", CommonUtils.md5(password));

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
                            showToast(getResources().getString(R.string.service_error), Toast.LENGTH_SHORT);
                        }

                        @Override
                        public void onNext(String jsonStr) {
                            // Dismissed on every reply, success or failure, before any key-list
                            // request starts.
                            dialogWait.dismiss();
                            if (!TextUtils.isEmpty(jsonStr)) {
                                LoginModel loginModel = getGsonData(jsonStr, LoginModel.class);
                                if (loginModel != null && loginModel.getStatus() == TaltefenConfigs.SUCCESS) {
                                    token = loginModel.getData().getToken();
                                    userId = loginModel.getData().getUser_id();
                                    userName = loginModel.getData().getNickname();
                                    // The session is saved before the key-list call, which sends
                                    // userId and the value from getUserToken.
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
     * Persists the new session. SP_ISREMEMBER is set to 2, and the password is stored as its MD5
     * hash, the same form sent to the server, not as plain text.
     */
    private void savaUserState() {
        SPUtils.put(TaltefenConfigs.SP_MOBILE, mobile);
        SPUtils.put(TaltefenConfigs.SP_USERID, userId);
        SPUtils.put(TaltefenConfigs.SP_TOKEN, token);
        SPUtils.put(TaltefenConfigs.SP_USERNAME, userName);
        SPUtils.put(TaltefenConfigs.SP_ISREMEMBER, 2);
        SPUtils.put(TaltefenConfigs.SP_PWD, CommonUtils.md5(password));
    }

    /**
     * Fetches the user's keys with the getLockOpenv2 method and an empty Rtype. On success it
     * updates the local key database and the selected device before opening MainActivity.
     */
    private void getMyAccessKeyList() {
        Map<String, String> map = new HashMap<String, String>();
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
                        LogUtil.e("bm", "添加钥匙联网请求onError" + e.getMessage());
                        // A failed key-list request does not hold the user here: after
                        // sqLiteUtils.setTimeFalse() the app still moves to MainActivity and this
                        // screen finishes.
                        if (sqLiteUtils != null) {
                            sqLiteUtils.setTimeFalse();
                        }
                        skipToNext(MainActivity.class);
                        finish();
                    }

                    @Override
                    public void onNext(String jsonStr) {
                        if (!TextUtils.isEmpty(jsonStr)) {
                            KeyListModel keyModel = getGsonData(jsonStr, KeyListModel.class);
                            // Repeats the dismissal done in login's onNext; reached only for a
                            // non-empty reply.
                            dialogWait.dismiss();
                            if (keyModel != null && keyModel.getStatus() == TaltefenConfigs.SUCCESS) {
                                listKeys.clear();
                                listKeys.addAll(keyModel.getData());
                                // An empty list skips both the database rewrite and the selection
                                // check, so the stored keys and the saved device are left as they
                                // were.
                                if (listKeys != null && listKeys.size() > 0) {
                                    saveDB(listKeys);
                                    setDefaultMac(listKeys);
                                }
                                // Both the empty and the non-empty success cases go to
                                // MainActivity, while a FAIL status only shows the server message
                                // and leaves the user on this screen.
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
     * 判断 当前选中的钥匙是否已被删除
     */
    private void setDefaultMac(List<KeyListModel.DataBean> listKeys) {
        // Builds the list of MACs from the reply. If sp_mac is not among them, empty strings are
        // saved for all five current-device fields. Example: a saved MAC A with downloaded keys B
        // and C clears the selection; with keys A and B it stays.
        List<String> macList = new ArrayList<>();
        for (int i = 0; i < listKeys.size(); i++) {
            macList.add(listKeys.get(i).getMac());
        }
        if (!macList.contains(sp_mac)) {
            AppCommUtil.saveCurBleInfo("", "", "", "", "");
        }
    }

    private void saveDB(List<KeyListModel.DataBean> listKeys) {
        if (sqLiteUtils != null) {
            // Every stored key is deleted before each downloaded one is inserted, so the table is
            // rebuilt from this reply rather than merged with older rows; nothing is written when
            // sqLiteUtils is null.
            sqLiteUtils.deleteKeys();
            for (int i = 0; i < listKeys.size(); i++) {
                sqLiteUtils.addKeyRecordToDB(listKeys.get(i));
            }
        }
    }


}
