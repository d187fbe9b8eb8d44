/*
 * Base activity for the app. In onCreate it colours the status bar and registers each instance
 * with CommonActivityManager, and it supplies helpers for subclasses. Requests are signed by
 * getSign, which sorts the parameters by key, joins them as key=value pairs with "&" and
 * DES-encrypts the result with getUserKey. Responses pass through getGsonData, which decrypts with
 * the same key, reacts to TOKEN_FAIL by clearing preferences and opening login, then maps the JSON
 * with Gson. Both key and token come from the stored token, so signing and decrypting agree only
 * while that value stays the same.
 */
package com.taltefen.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.taltefen.app.R;
import com.taltefen.app.TaltefenConfigs;
import com.taltefen.app.activity.user.LoginInputTelActivity;
import com.taltefen.library.util.CommonActivityManager;
import com.taltefen.library.util.CommonUtils;
import com.taltefen.library.util.Des4;
import com.taltefen.library.util.LogUtil;
import com.taltefen.library.util.SPUtils;
import com.taltefen.library.util.StatusBarUtil;
import com.taltefen.library.util.SystemUtil;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class BaseActivity extends Activity {

    /**
     * Natural String order, which is case-sensitive: for example "Z" sorts before "a".
     */
    public class MapKeyComparator implements Comparator<String> {
        @Override
        public int compare(String o1, String o2) {
            return o1.compareTo(o2);
        }
    }

    private boolean isDefalutStatusBar = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initStatusBar();
        CommonActivityManager.getAppManager().addActivity(this);
    }

    /*
    * 初始化状态栏
    * */
    protected void initStatusBar() {
        setStatusBar(true);
    }

    //设置主界面状态栏颜色
    public void setStatusBar(boolean isDefalutStatusBar) {
        if (isDefalutStatusBar) {
            StatusBarUtil.setStatusBarColor(this, getResources().getColor(R.color.colorPrimaryDark));
        }
    }

    /**
     * On API levels above 18, gives topLayout the full screen width and the system status bar
     * height. The height is 0 if that resource is not found. The params are RelativeLayout params,
     * matching a RelativeLayout parent.
     */
    public void setImageStatusBar(LinearLayout topLayout) {
        int versionNumber = Build.VERSION.SDK_INT;
        if (versionNumber > 18) {
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            int statusBarHeight = 0;
            if (resourceId > 0) {
                statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            }

            //设置布局
            RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(getWindowManager().getDefaultDisplay().getWidth(), statusBarHeight);
            topLayout.setLayoutParams(para);
        }
    }

    /*
    * 获取手机mac地址
    * */
    public String getPhoneMac(){
        return SystemUtil.getDeviceMac();
    }

    /*
    * 获取当前时间
    * */
    public String getCurrentTime() {
        return CommonUtils.getCurTime();
    }

    /*
    * 检测网络是否连接
    * */
    public boolean isNetworkConnected(Context context) {
        // Returns false for a null context or when there is no active network; otherwise returns
        // what isAvailable reports.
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

    /*
    * 展示消息
    * */
    public void showToast(String msg,int length){
        // Only 1 selects a long toast; any other value, including Toast.LENGTH_SHORT (0), gives a
        // short one.
        if (length==1){
            Toast.makeText(this,msg,Toast.LENGTH_LONG).show();
        }else{
            Toast.makeText(this,msg,Toast.LENGTH_SHORT).show();
        }
    }

    /*
    * 展示联网失败网络消息，重新设置网络
    * */
    public void showNoNetworkToast(){
        showToast(getResources().getString(R.string.error_network), 0);
    }

    /*
    * 跳转Activity
    * */
    public void skipToNext(Class<?> cls){
        Intent intent=new Intent(this,cls);
        startActivity(intent);
    }

    /*
    * 验证蓝牙的mac地址
    * */
    public boolean isMac(String mac){
        // Accepts exactly six hex pairs separated by colons, in either case. Hyphen separators are
        // rejected, and a null mac throws NullPointerException.
        final String trueMacAddress = "([A-Fa-f0-9]{2}:){5}[A-Fa-f0-9]{2}";
        return mac.matches(trueMacAddress);
    }

    /*
    * Map按key排序后拼接，再加密返回sign值
    * */
    public String getSign(Map<String,String> params) {
        StringBuilder signBuilder = new StringBuilder();
        // Precondition: params must have at least one entry, because sortMapByKey returns null for
        // an empty or null map.
        Map<String,String> mapData = sortMapByKey(params);
        for(Map.Entry<String,String> entry :mapData.entrySet()) {
            signBuilder.append(entry.getKey()+"="+entry.getValue()+"&");
        }
        // Drops the trailing "&". For example, {token=t, method=m} becomes "method=m&token=t".
        String paramSignStr = signBuilder.toString().substring(0,signBuilder.toString().length()-1);
        LogUtil.e("bm","请求参数拼接:  "+paramSignStr);
        Des4 des4=new Des4();
        des4.secretKey=getUserKey();
        String sign="";
        try {
            // If encryption throws, the exception is printed and an empty sign is returned.
            sign=des4.EncryptAsNet(paramSignStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sign;
    }

    /*
    * 服务器回调string解密后解析成Gson
    * */
    public <T> T getGsonData(String jsonData, Class cls){
        T t = null;
        Des4 des4 = new Des4();
        des4.secretKey=getUserKey();
        try {
            LogUtil.e("bm","后台返回的数据解密后jsonStr:   "+des4.DecryptAsNet(jsonData));
            String jsonStr = des4.DecryptAsNet(jsonData);
            JSONObject jsonObject=new JSONObject(jsonStr);
            if (jsonObject != null) {
                // A missing or non-integer status throws; the catch below then shows the service
                // error and returns null.
                int status = jsonObject.getInt("status");
                // On token failure the server message is shown as a long toast. The mobile number
                // is saved, all preferences are cleared, the mobile is written back and login
                // opens. Parsing still continues, so the caller also gets the object with status
                // 2.
                if (status == TaltefenConfigs.TOKEN_FAIL) {
                    String msg = jsonObject.getString("info");
                    showToast(""+msg,1);
                    String moblie = (String) SPUtils.get(TaltefenConfigs.SP_MOBILE, "");
                    SPUtils.clear();
                    SPUtils.put(TaltefenConfigs.SP_MOBILE, moblie);
                    skipToNext(LoginInputTelActivity.class);
                }
            }
            Gson gson = new Gson();
            t = (T) gson.fromJson(jsonStr, cls);
        }catch (Exception e){
            e.printStackTrace();
            showToast(getResources().getString(R.string.service_error), Toast.LENGTH_SHORT);
        }
        return t;
    }

    /*
    * des4加密的key
    * */
    public String getUserKey(){
        String key;
        String token=getUserToken();
        // Uses the first 8 characters of the token when it is longer than 8 characters, so
        // "abcdefghij" gives "abcdefgh". A token of 8 characters or fewer, or no token, uses the
        // fixed fallback.
        if (!TextUtils.isEmpty(token) && token.length()>8){
            key= getUserToken().substring(0, 8);
        }else {
            key="changeme";
        }
        return key;
    }

    /*
    * 返回User_Token  网络访问
    * */
    public String getUserToken(){
        String userToken= (String) SPUtils.get(TaltefenConfigs.SP_TOKEN,"");
        return userToken;
    }

    /*
    * 存于Sp里的 USERID
    * */
    public String getUserId_2(){
        String userId= (String) SPUtils.get(TaltefenConfigs.SP_USERID,"");
        return userId;
    }

    /*
    * 对网络访问的集合集对Map内的key进行排序
    * */
    public Map<String, String> sortMapByKey(Map<String,String> oriMap) {
        // A null or empty input gives null rather than an empty map.
        if (oriMap == null || oriMap.isEmpty()) {
            return null;
        }
        // Copies the entries into a TreeMap, so iteration follows MapKeyComparator order.
        Map<String, String> sortedMap = new TreeMap<String, String>(new MapKeyComparator());
        sortedMap.putAll(oriMap);
        return sortedMap;
    }



}
