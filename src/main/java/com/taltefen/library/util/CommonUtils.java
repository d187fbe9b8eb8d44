/*
 * Static helpers: regex input checks, an MD5 hex digest, date formatting, a per-View click
 * throttle and dp-to-pixel conversion. Only the click throttle keeps state, in a weak map keyed by
 * View.
 */
package com.taltefen.library.util;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 通用工具类
 */
public class CommonUtils {

    private static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * 每个控件（按 id）上一次有效点击的时间
     */
    private static final Map<View, Long> lastClickTimes = new WeakHashMap<>();

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * 手机号码：1 开头的 11 位数字
     */
    public static boolean isPhoneNumber(String phone) {
        // matches() checks the whole string: "12345678901" passes, while "+8612345678901" or a
        // 10-digit value fails.
        return phone != null && phone.matches("1[0-9]{10}");
    }

    /**
     * 密码：6-16 位字母或数字
     */
    public static boolean isPassword(String pwd) {
        // ASCII letters and digits only: "abc12" fails at 5 characters, and any symbol or space
        // fails too.
        return pwd != null && pwd.matches("[A-Za-z0-9]{6,16}");
    }

    /**
     * MD5，32 位小写十六进制
     */
    public static String md5(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Each byte is masked to 0..255 and printed as two lowercase hex digits, so byte
                // -1 becomes "ff" and 16 bytes give 32 characters.
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including the NullPointerException from a null str, yields an empty
            // string.
            return "";
        }
    }

    /**
     * 当前时间 yyyy-MM-dd HH:mm:ss
     */
    public static String getCurTime() {
        // A new formatter per call means none is shared between threads. It uses the default
        // locale and time zone.
        return new SimpleDateFormat(TIME_PATTERN).format(new Date());
    }

    /**
     * 时间格式化为 yyyy-MM-dd HH:mm:ss
     */
    public static String getCurrentLongTime2(Date date) {
        return new SimpleDateFormat(TIME_PATTERN).format(date);
    }

    /**
     * 防止重复点击：同一控件距上一次有效点击超过 time 毫秒才返回 true
     */
    public static boolean isFastClick(View view, int time) {
        long now = SystemClock.elapsedRealtime();
        // The map is keyed by the View object and holds it weakly, so an entry disappears once its
        // View is collected. It is not synchronized.
        Long last = lastClickTimes.get(view);
        // A rejected click does not update the time. With time 500: accepted at 1000, rejected at
        // 1300, accepted at 1600. elapsedRealtime ignores wall-clock changes.
        if (last != null && now - last < time) {
            return false;
        }
        lastClickTimes.put(view, now);
        return true;
    }

    public static int dip2px(int dpValue, Context context) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds half up for positive values: 10dp at density 2.75 is 27.5 + 0.5 =
        // 28px.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 光标移到文字末尾
     */
    public static void moveEditTextSelection(EditText editText) {
        // The cursor is placed at text length, so an empty field puts it at 0.
        editText.setSelection(editText.getText().length());
    }
}
