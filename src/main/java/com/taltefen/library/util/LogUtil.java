/*
 * Forwards error messages with their tag to the Android log.
 */
package com.taltefen.library.util;

import android.util.Log;

/**
 * 日志工具类
 */
public class LogUtil {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
