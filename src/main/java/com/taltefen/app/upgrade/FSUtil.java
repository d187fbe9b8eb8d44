/*
 * Chooses app-specific directories, using external storage when it is mounted and internal storage
 * otherwise.
 */
package com.taltefen.app.upgrade;

import android.content.Context;
import android.os.Environment;

import com.taltefen.library.util.CommonUtils;

import java.io.File;

public class FSUtil {

    public static String getDiskCacheDir(Context context, String dirName) throws NullPointerException {
        String dir;
        // getExternalCacheDir can return null, which makes getPath throw the declared
        // NullPointerException.
        if (isExternalStorageMounted()) dir = context.getExternalCacheDir().getPath();
        else dir = context.getCacheDir().getPath();
        // A non-empty dirName is appended as a subfolder path; the folder itself is not created.
        if (!CommonUtils.isEmpty(dirName)) dir += File.separator + dirName;
        return dir;
    }

    public static String getDiskCacheDir(Context context) throws NullPointerException {
        String dir;
        if (isExternalStorageMounted()) dir = context.getExternalCacheDir().getPath();
        else dir = context.getCacheDir().getPath();
        return dir;
    }

    public static String getDownloadFileDir(Context context) {
        String dir;
        // External storage uses an "update_download" subfolder, while the internal fallback is the
        // files root, so the APK location depends on mount state.
        if (isExternalStorageMounted()) dir = context.getExternalFilesDir("update_download").getAbsolutePath();
        else dir = context.getFilesDir().getAbsolutePath();
        return dir;
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static File getExternalStorageDir() {
        return Environment.getExternalStorageDirectory();
    }
}
