/*
 * Wraps an Android Dialog built from the dialog_delete_key layout, which has a title, a hint text
 * and two clickable text views. The constructor must run first because it looks up the four views
 * that the setters write to. The click listeners run only the caller's code, so nothing here
 * closes the dialog on a button press and callers call dismiss themselves.
 */
package com.taltefen.app.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.taltefen.app.R;

/**
 * 删除钥匙对话框
 */
public class DialogDeleteKey {


    private Dialog dialog;

    private TextView btnCancel, tv_title, tv_hint, btnSubmit;

    public DialogDeleteKey(Context context) {
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_delete_key);
        if (dialog.getWindow() != null) {
            // A ColorDrawable of 0 is fully transparent, so only the layout's own background
            // shows.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
        dialog.setCanceledOnTouchOutside(true);
        btnCancel = (TextView) dialog.findViewById(R.id.btnCancel);
        tv_title = (TextView) dialog.findViewById(R.id.tv_title);
        tv_hint = (TextView) dialog.findViewById(R.id.tv_hint);
        btnSubmit = (TextView) dialog.findViewById(R.id.btnSubmit);
    }

    public void setTitle(String title) {
        tv_title.setText(title);
    }

    public void setContent(String content) {
        tv_hint.setText(content);
    }


    public void setNegativeListener(View.OnClickListener cancelListener) {
        btnCancel.setOnClickListener(cancelListener);
    }

    public void setPositiveListener(View.OnClickListener okListener) {
        btnSubmit.setOnClickListener(okListener);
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
