/*
 * Reads versionName from the app's own package info. If the package manager cannot find the
 * package, it prints the stack trace and returns an empty string.
 */
package com.taltefen.library.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 应用包信息
 */
public class PackageUtils {

    /**
     * 当前应用的版本名称（清单中的 versionName）
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}
