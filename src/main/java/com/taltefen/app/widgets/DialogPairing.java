package com.taltefen.app.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import com.taltefen.app.R;

/**
 * 配对/校验/设置进行中的对话框
 */
public class DialogPairing {

    private Dialog dialog;

    private TextView tvContent;

    public DialogPairing(Context context) {
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_pairing);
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
