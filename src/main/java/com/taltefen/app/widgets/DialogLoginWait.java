package com.taltefen.app.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;

import com.taltefen.app.R;

/**
 * 网络请求等待对话框
 */
public class DialogLoginWait {

    private Dialog dialog;

    public DialogLoginWait(Context context) {
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_login_wait);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
        dialog.setCanceledOnTouchOutside(false);
    }

    public void show() {
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
