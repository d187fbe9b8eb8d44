/*
 * Produces a phone identifier in MAC address form. It is derived from ANDROID_ID when there is
 * one; otherwise a random value is saved in this class's own preferences file, so later calls
 * return the same string.
 */
package com.taltefen.library.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * 系统信息
 */
public class SystemUtil {

    /**
     * 单独的文件，退出登录清空 SPUtils 时不受影响
     */
    private static final String FILE_NAME = "device_info";
    private static final String KEY_DEVICE_MAC = "device_mac";

    /**
     * 手机标识（服务器用来绑定账号），格式同 MAC：XX:XX:XX:XX:XX:XX（大写）。
     * 由 ANDROID_ID 的 MD5 前 6 个字节得到；没有 ANDROID_ID 时生成一个随机值并保存。
     */
    public static String getDeviceMac() {
        Context context = AppController.getAppContext();
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null && androidId.length() > 0) {
            try {
                // MD5 gives 16 bytes and toMac uses the first 6, so the same ANDROID_ID always
                // gives the same identifier.
                byte[] digest = MessageDigest.getInstance("MD5").digest(androidId.getBytes("UTF-8"));
                return toMac(digest);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        String mac = sp.getString(KEY_DEVICE_MAC, "");
        if (mac.length() == 0) {
            byte[] random = new byte[6];
            new SecureRandom().nextBytes(random);
            mac = toMac(random);
            // commit writes synchronously, so the value is stored before it is returned.
            sp.edit().putString(KEY_DEVICE_MAC, mac).commit();
        }
        return mac;
    }

    private static String toMac(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            if (i > 0) {
                sb.append(':');
            }
            // The mask turns a byte into 0–255, so 0x0A prints as "0A"; the array must hold at
            // least 6 bytes.
            sb.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return sb.toString();
    }
}
