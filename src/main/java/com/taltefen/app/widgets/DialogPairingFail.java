package com.taltefen.app.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.taltefen.app.R;

/**
 * 配对失败对话框，tv_repair 为重新配对
 */
public class DialogPairingFail {

    private Dialog dialog;

    private TextView btnCancel, tvRepair;

    public DialogPairingFail(Context context) {
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_pairing_fail);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
        dialog.setCanceledOnTouchOutside(true);
        btnCancel = (TextView) dialog.findViewById(R.id.btnCancel);
        tvRepair = (TextView) dialog.findViewById(R.id.tv_repair);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setOnClickListener(View.OnClickListener listener) {
        tvRepair.setOnClickListener(listener);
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
