/*
 * Shows a short toast for a message, using the given activity as context.
 */
package com.taltefen.app.upgrade;

import android.app.Activity;
import android.widget.Toast;

public class ToastUtil {

    public static void showCustomShort(Activity activity, String msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }
}
