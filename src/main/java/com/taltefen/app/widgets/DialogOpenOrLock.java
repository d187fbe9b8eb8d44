package com.taltefen.app.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import com.taltefen.app.R;

/**
 * 开锁/上锁结果对话框
 */
public class DialogOpenOrLock {

    private Dialog dialog;

    private TextView tvContent;

    public DialogOpenOrLock(Context context) {
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_open_or_lock);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
        dialog.setCanceledOnTouchOutside(false);
        tvContent = (TextView) dialog.findViewById(R.id.tv_content);
    }

    public void setContentText(String content) {
        tvContent.setText(content);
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
