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
import com.taltefen.library.util.CommonUtils;
import com.taltefen.library.util.Des4;
import com.taltefen.library.util.LogUtil;
import com.taltefen.library.util.SPUtils;
import com.taltefen.library.util.SystemUtil;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public abstract class BaseFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(getContentView(), container, false);
        return view;
    }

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
        Map<String, String> result = sortMapByKey(map);    //按Key进行排序
        for (Map.Entry<String, String> entry : result.entrySet()) {
            sb.append(entry.getKey() + "=" + entry.getValue() + "&");
        }
        String s = sb.toString();
        String substring = s.substring(0, s.length() - 1);
        // 加密
        Des4 des4 = new Des4();
        des4.secretKey = getUserKey();
        String sign = "";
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
        Des4 d = new Des4();
        d.secretKey = getUserKey();
        String resultStr = null;
        try {
            // 对字符串进行解密
            resultStr = d.DecryptAsNet(dataDes);
            // 对解密后的json字符串进行对象实例化
            JSONObject jsonObject = new JSONObject(resultStr);
            if (jsonObject != null) {
                int mStatus = jsonObject.getInt("status");
                LogUtil.e("bm", "后台返回的数据==" + mStatus);
                if (mStatus == TaltefenConfigs.TOKEN_FAIL) {

                }
            }
            Gson gson = new Gson();
            return (T) gson.fromJson(resultStr, cls);
        } catch (Exception e) {
            e.printStackTrace();
            if (isAdded()) {
                showToast(getActivity(), getString(R.string.service_error), 0);
            }
        }
        return null;
    }

    // 取得user_key
    public String getUserKey() {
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
        if (map == null || map.isEmpty()) {
            return null;
        }
        Map<String, String> sortMap = new TreeMap<String, String>(new MapKeyComparator());
        sortMap.putAll(map);
        return sortMap;
    }

    public class MapKeyComparator implements Comparator<String> {
        @Override
        public int compare(String str1, String str2) {
            return str1.compareTo(str2);
        }
    }

}
