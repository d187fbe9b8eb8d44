/*
 * Gives subclasses a fixed setup sequence and the shared plumbing for the app's encrypted API
 * calls. onCreateView inflates the layout id from getContentView, then onViewCreated calls init
 * and loadDatas in that order. Outgoing parameters pass through getSign, which sorts them by key,
 * joins them as key=value pairs and encrypts the result with Des4 under a key cut from the saved
 * token; replies pass through getGsonData, which decrypts with the same key and maps the JSON onto
 * a model class. getToken(Runnable) refreshes the saved token and then runs the caller's retry,
 * alongside helpers for toasts, connectivity and device MAC and time.
 */
package com.taltefen.app.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.gson.Gson;
import com.taltefen.app.R;
import com.taltefen.app.TaltefenConfigs;
import com.taltefen.app.entity.GetTokenModel;
import com.taltefen.app.network.ApiClient2;
import com.taltefen.app.network.RetrofitHelper;
import com.taltefen.app.utils.UrlHelper;
import com.taltefen.library.util.CommonUtils;
import com.taltefen.library.util.Des4;
import com.taltefen.library.util.LogUtil;
import com.taltefen.library.util.SPUtils;
import com.taltefen.library.util.SystemUtil;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public abstract class BaseFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(getContentView(), container, false);
        return view;
    }

    /**
     * Runs after onCreateView returns, so views bound there are usable in init, and loadDatas
     * follows init so requests can rely on objects init creates.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        init(view);
        loadDatas();
    }

    /**
     * 获取布局ID，抽象方法，子类必须实现
     */
    protected abstract int getContentView();

    protected void init(View view) {

    }

    protected void loadDatas() {

    }

    public String getPhoneMac() {
        return SystemUtil.getDeviceMac();
    }

    public String getCurrentTime() {
        return CommonUtils.getCurTime();
    }

    /**
     * An isLong of 1 gives a long toast; any other value, including the 0 callers pass, gives a
     * short one.
     */
    public void showToast(Context mContext, String text, int isLong) {
        if (isLong == 1) {
            Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 显示无网络提示
     */
    public void showNoNetworkToast(Context mContext) {
        showToast(mContext, "网络连接异常，请检查网络", 0);
    }

    /**
     * 判断网络连接 (需要获取权限 android.permission.ACCESS_NETWORK_STATE)
     */
    public boolean isNetworkConnected(Context context) {
        // A null context or no active network both give false; otherwise the result is the active
        // network's isAvailable flag.
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    public void skipToNext(Class<?> cls) {
        Intent intent = new Intent(getActivity(), cls);
        startActivity(intent);
    }

    // 按Key排序拼接参数并加密生成签名
    public String getSign(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        // sortMapByKey returns null for a null or empty map and the entrySet call below would then
        // throw, so callers must pass at least one parameter. A null value is appended as the text
        // null.
        Map<String, String> result = sortMapByKey(map);    //按Key进行排序
        for (Map.Entry<String, String> entry : result.entrySet()) {
            sb.append(entry.getKey() + "=" + entry.getValue() + "&");
        }
        String s = sb.toString();
        // Drops the trailing ampersand; for example mac_no=m&method=getToken& becomes
        // mac_no=m&method=getToken.
        String substring = s.substring(0, s.length() - 1);
        // 加密
        Des4 des4 = new Des4();
        // The key comes from getUserKey, so it changes whenever the saved token changes.
        des4.secretKey = getUserKey();
        String sign = "";
        // Encryption runs twice, once for the log and once for the result; if it throws, an empty
        // sign is returned.
        try {
            LogUtil.e("bm", "加密后的参数:  " + des4.EncryptAsNet(substring));
            sign = des4.EncryptAsNet(substring);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sign;
    }

    // 解密获取数据
    public <T> T getGsonData(String dataDes, Class cls) {
        // Uses the same token-derived key as getSign.
        Des4 d = new Des4();
        d.secretKey = getUserKey();
        String resultStr = null;
        try {
            // 对字符串进行解密
            resultStr = d.DecryptAsNet(dataDes);
            // 对解密后的json字符串进行对象实例化
            JSONObject jsonObject = new JSONObject(resultStr);
            if (jsonObject != null) {
                // The decrypted JSON needs a numeric status field; getInt throws when it is
                // absent, which lands in the catch below.
                int mStatus = jsonObject.getInt("status");
                LogUtil.e("bm", "后台返回的数据==" + mStatus);
                if (mStatus == TaltefenConfigs.TOKEN_FAIL) {

                }
            }
            Gson gson = new Gson();
            // The cast is unchecked, so the caller's expected type must match cls.
            return (T) gson.fromJson(resultStr, cls);
        } catch (Exception e) {
            e.printStackTrace();
            // Any decrypt, JSON or Gson failure returns null; the service error toast only shows
            // while the fragment is attached, since getString needs a context.
            if (isAdded()) {
                showToast(getActivity(), getString(R.string.service_error), 0);
            }
        }
        return null;
    }

    /**
     * Fetches a fresh token for this phone's MAC, saves it and then runs retry.
     */
    public Subscription getToken(final Runnable retry) {
        Map<String, String> map = new HashMap<>();
        map.put("mac_no", getPhoneMac());
        map.put("method", "getToken");
        // Returns the subscription so the caller can store and cancel it. retry runs only for a
        // SUCCESS reply that has data, after the token is saved, so it can reread the token
        // through getUserToken; errors and other statuses never call it.
        return RetrofitHelper.create(UrlHelper.HTTP_URL, ApiClient2.class).getToken(getSign(map), getUserKey())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                        LogUtil.e("bm", "联网请求onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e("bm", "联网请求onError" + e.getMessage());
                    }

                    @Override
                    public void onNext(String jsonStr) {
                        if (!TextUtils.isEmpty(jsonStr)) {
                            GetTokenModel model = getGsonData(jsonStr, GetTokenModel.class);
                            if (model != null && model.getStatus() == TaltefenConfigs.SUCCESS) {
                                if (model.getData() != null) {
                                    SPUtils.put(TaltefenConfigs.SP_TOKEN, model.getData().getToken());
                                    retry.run();
                                }
                            } else if (model != null) {
                                showToast(getActivity(), model.getInfo(), 0);
                            }
                        }
                    }
                });
    }

    // 取得user_key
    public String getUserKey() {
        // Takes the first eight characters of a saved token longer than eight, so abcdefghij gives
        // abcdefgh; a missing token, or one of eight characters or fewer, falls back to the fixed
        // literal below.
        String user_key;
        String token = getUserToken();
        if (!TextUtils.isEmpty(token) && token.length() > 8) {
            user_key = getUserToken().substring(0, 8);
        } else {
            user_key = "CHANGEME";
        }
        return user_key;
    }

    // 取得user_token
    public String getUserToken() {
        String token = (String) SPUtils.get(TaltefenConfigs.SP_TOKEN, "");
        return token;
    }

    //按Key进行排序
    public Map<String, String> sortMapByKey(Map<String, String> map) {
        // Null or empty input gives null; otherwise a TreeMap copy in ascending key order, so the
        // signed string does not depend on insertion order.
        if (map == null || map.isEmpty()) {
            return null;
        }
        Map<String, String> sortMap = new TreeMap<String, String>(new MapKeyComparator());
        sortMap.putAll(map);
        return sortMap;
    }

    /**
     * Plain case-sensitive String ordering, so an uppercase key such as Rtype sorts before
     * lowercase ones such as mac_no.
     */
    public class MapKeyComparator implements Comparator<String> {
        @Override
        public int compare(String str1, String str2) {
            return str1.compareTo(str2);
        }
    }

}
