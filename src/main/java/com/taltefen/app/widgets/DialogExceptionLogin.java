package com.taltefen.app.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.taltefen.app.R;

/**
 * 新手机登录验证对话框：0 账号手机号验证，1 备用手机号验证
 */
public class DialogExceptionLogin {

    public interface OnTabListener {
        void onTab(int tab);
    }

    private Dialog dialog;

    private TextView btnCancel, tvAccountPhone, tvBackupPhone;

    public DialogExceptionLogin(Context context, final OnTabListener listener) {
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_exception_login);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
        dialog.setCanceledOnTouchOutside(true);
        btnCancel = (TextView) dialog.findViewById(R.id.btnCancel);
        tvAccountPhone = (TextView) dialog.findViewById(R.id.tv_account_phone);
        tvBackupPhone = (TextView) dialog.findViewById(R.id.tv_backup_phone);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        tvAccountPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onTab(0);
            }
        });
        tvBackupPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onTab(1);
            }
        });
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
