/*
 * Dialog offering two ways to verify. It reports 0 for the account-phone option and 1 for the
 * backup-phone option to the listener, and a touch outside closes it. Tapping an option does not
 * close the dialog, so the listener must call dismiss itself.
 */
package com.taltefen.app.widgets;

import android.content.Context;
import android.view.View;

import com.taltefen.app.R;

/**
 * 新手机登录验证对话框：0 账号手机号验证，1 备用手机号验证
 */
public class DialogExceptionLogin extends BaseDialog {

    public interface OnTabListener {
        void onTab(int tab);
    }

    public DialogExceptionLogin(Context context, final OnTabListener listener) {
        super(context, R.layout.dialog_exception_login, true);
        // Both ids must exist in the layout; if either is missing, findViewById returns null and
        // the constructor throws.
        dialog.findViewById(R.id.tv_account_phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onTab(0);
            }
        });
        dialog.findViewById(R.id.tv_backup_phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onTab(1);
            }
        });
    }
}
