/*
 * Startup screen that picks the next screen from saved preferences, the network status and a
 * key-list request. onCreate reads the saved user id, selected mac and remember flag. requestLogic
 * then opens login, opens the main screen directly, or calls getMyAccessKeyList. A successful,
 * non-empty key list replaces the local key table through saveDB and refreshes the saved current
 * lock through setDefaultMac before the main screen opens.
 */
package com.taltefen.app.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.taltefen.app.MainActivity;
import com.taltefen.app.R;
import com.taltefen.app.TaltefenConfigs;
import com.taltefen.app.activity.addkey.OldAddKeyWelActivity;
import com.taltefen.app.activity.user.LoginInputTelActivity;
import com.taltefen.app.db.MySQLiteUtils;
import com.taltefen.app.entity.KeyListModel;
import com.taltefen.app.network.ApiClient2;
import com.taltefen.app.network.RetrofitHelper;
import com.taltefen.app.utils.AppCommUtil;
import com.taltefen.app.utils.UrlHelper;
import com.taltefen.library.util.LogUtil;
import com.taltefen.library.util.NetworkTypeUtil;
import com.taltefen.library.util.SPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * ***************************** <br/>
 * Description：开机界面 <br/>
 * ****************************** <br/>
 */

public class WelcomeActivity extends BaseActivity{
    private MySQLiteUtils sqLiteUtils;
    /**
     * Only 2 lets startup go on with the saved user; every other value leads to the login screen.
     */
    private int isRememberUserInfo = 1;
    private String user_id;
    /**
     * Holds the latest key list from the server and is cleared and refilled on each successful
     * response.
     */
    private List<KeyListModel.DataBean> listKeys = new ArrayList<>();
    private String sp_mac;
    private int netWorkStatus;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        sqLiteUtils = new MySQLiteUtils(this);

        user_id = (String) SPUtils.get(TaltefenConfigs.SP_USERID, "");
        sp_mac = (String) SPUtils.get(TaltefenConfigs.SP_MAC, "");
        // The stored value is turned to text and then parsed, so a number or its string form both
        // read the same; the default is 1.
        isRememberUserInfo = Integer.valueOf(SPUtils.get(TaltefenConfigs.SP_ISREMEMBER, 1).toString());
        // Any value other than 2 becomes 1, so requestLogic only has to tell these two apart.
        if (isRememberUserInfo == 2) {
            isRememberUserInfo = 2;
        } else {
            isRememberUserInfo = 1;
        }
        requestLogic();
    }

    @Override
    protected void initStatusBar() {
        setStatusBar(false);
    }

    private void requestLogic() {
        if (isRememberUserInfo == 2) {
            netWorkStatus = NetworkTypeUtil.getNetWorkStatus(this);
            // For network status 0, 2 or 3 the key request is skipped: setTimeFalse is called on
            // the database helper and the main screen opens at once.
            if (netWorkStatus == 0 || netWorkStatus == 2 || netWorkStatus == 3) {
                if (sqLiteUtils != null) {
                    sqLiteUtils.setTimeFalse();
                }
                skipToNext(MainActivity.class);
                // finish drops this screen so Back does not return to it.
                finish();
            } else {
                //执行联网请求,请求我的钥匙列表，存到本地数据库，并跳转到主界面
                getMyAccessKeyList();
            }
        } else {
            skipToNext(LoginInputTelActivity.class);
            finish();
        }
    }

    /**
     * description: 请求钥匙
     */
    private void getMyAccessKeyList() {
        Map<String, String> map = new HashMap<>();
        map.put("method", "getLockOpenv2");
        map.put("user_id", user_id);
        map.put("mac_no", getPhoneMac());
        map.put("Rtype", "");
        map.put("token", getUserToken());
        // The parameters are signed together by getSign and sent with the user key. The request
        // runs on the IO scheduler and its results arrive on the main thread, where screen changes
        // and toasts are allowed.
        RetrofitHelper.create(UrlHelper.HTTP_URL, ApiClient2.class, 3).getAccessKeyList(getSign(map), getUserKey())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed request still opens the main screen, after the same
                        // setTimeFalse call used on the offline path, so startup does not stop
                        // here.
                        LogUtil.e("bm", "添加钥匙联网请求onError" + e.getMessage());
                        if (sqLiteUtils != null) {
                            sqLiteUtils.setTimeFalse();
                        }
                        skipToNext(MainActivity.class);
                        finish();
                    }

                    @Override
                    public void onNext(String s) {
                        // An empty body, or a status other than SUCCESS, takes the failed-request path;
                        // FAIL also shows the server message. TOKEN_FAIL has already opened the phone login.
                        if (!TextUtils.isEmpty(s)) {
                            KeyListModel keyModel = getGsonData(s, KeyListModel.class);
                            if (keyModel != null && keyModel.getStatus() == TaltefenConfigs.SUCCESS) {
                                listKeys.clear();
                                listKeys.addAll(keyModel.getData());
                                // A list with entries is stored and the main screen opens; an
                                // empty list opens the add-key welcome screen instead.
                                if (listKeys != null && listKeys.size() > 0) {
                                    saveDB(listKeys);
                                    setDefaultMac(listKeys);
                                    skipToNext(MainActivity.class);
                                } else {
                                    skipToNext(OldAddKeyWelActivity.class);
                                }
                                finish();
                            } else if (keyModel != null && keyModel.getStatus() == TaltefenConfigs.TOKEN_FAIL) {
                                finish();
                            } else if (keyModel != null && keyModel.getStatus() == TaltefenConfigs.FAIL) {
                                showToast(keyModel.getInfo(), 0);
                            }
                        }
                        // Success and TOKEN_FAIL call finish, so isFinishing is true and this
                        // fallback is skipped. An empty body, a null parse, FAIL or any other
                        // status reach onError and open the main screen.
                        if (!isFinishing()) {
                            onError(new Exception("no key list"));
                        }
                    }
                });
    }

    /**
     * Keeps the saved current lock in step with the new list. Example: saved mac A with list macs
     * A, B saves A's direction, name, lock id and type again; a list of only B clears all five
     * saved values to empty strings. If several entries share the saved mac, the last one written
     * stays.
     */
    private void setDefaultMac(List<KeyListModel.DataBean> listKeys) {
        List<String> macList = new ArrayList<>();
        for (int i = 0; i < listKeys.size(); i++) {
            macList.add(listKeys.get(i).getMac());
            if (listKeys.get(i).getMac().equals(sp_mac)) {
                //记录到SP中
                AppCommUtil.saveCurBleInfo(listKeys.get(i).getMac(), listKeys.get(i).getDirection(), listKeys.get(i).getLockName(), listKeys.get(i).getLock_id(), listKeys.get(i).getRtype());
            }
        }

        if (!macList.contains(sp_mac)) {
            AppCommUtil.saveCurBleInfo("", "", "", "", "");
        }
    }

    /**
     * Replaces the whole local key table: old rows are deleted first, then each entry is added in
     * list order. Nothing is written if the helper is null.
     */
    private void saveDB(List<KeyListModel.DataBean> listKeys) {
        if (sqLiteUtils != null) {
            sqLiteUtils.deleteKeys();
            for (int i = 0; i < listKeys.size(); i++) {
                sqLiteUtils.addKeyRecordToDB(listKeys.get(i));
            }
        }
    }
}
