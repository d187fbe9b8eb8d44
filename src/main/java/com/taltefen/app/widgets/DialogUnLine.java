package com.taltefen.app.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.taltefen.app.R;

/**
 * 钥匙未连接对话框，btnSubmit 为重新连接
 */
public class DialogUnLine {

    private Dialog dialog;

    private TextView btnCancel, btnSubmit;

    public DialogUnLine(Context context) {
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_unline);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
        dialog.setCanceledOnTouchOutside(true);
        btnCancel = (TextView) dialog.findViewById(R.id.btnCancel);
        btnSubmit = (TextView) dialog.findViewById(R.id.btnSubmit);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setOnClickListener(View.OnClickListener listener) {
        btnSubmit.setOnClickListener(listener);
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
