/*
 * Stores and reads single values in the private "userInfo" preferences file, using the context
 * that AppController returns. The typed setter or getter is chosen from the runtime type of the
 * value or default. clear empties that whole file; SystemUtil keeps its data in a separate file.
 */
package com.taltefen.library.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 工具类，保存的数据类型由传入的值决定
 */
public class SPUtils {

    /**
     * 保存在手机里面的文件名
     */
    private static final String FILE_NAME = "userInfo";

    private static SharedPreferences getSp() {
        return AppController.getAppContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void put(String key, Object object) {
        SharedPreferences.Editor editor = getSp().edit();
        if (object instanceof String) {
            editor.putString(key, (String) object);
        } else if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else {
            // Other types, and null, are stored as their String.valueOf text, so null becomes
            // "null".
            editor.putString(key, String.valueOf(object));
        }
        // apply writes to disk in the background, but get sees the new value at once.
        editor.apply();
    }

    /**
     * 根据默认值的类型取值
     */
    public static Object get(String key, Object defaultObject) {
        SharedPreferences sp = getSp();
        // The default must match the stored type. For example, SharedPreferences throws
        // ClassCastException when an int is read with a String default.
        if (defaultObject instanceof String) {
            return sp.getString(key, (String) defaultObject);
        } else if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (Float) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        }
        // A null default, or a default of any other type, returns null.
        return null;
    }

    public static void clear() {
        getSp().edit().clear().apply();
    }
}
