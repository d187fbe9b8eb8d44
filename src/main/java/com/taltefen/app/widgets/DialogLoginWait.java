/*
 * Waiting dialog for network requests; a touch outside does not close it, so code must call
 * dismiss.
 */
package com.taltefen.app.widgets;

import android.content.Context;

import com.taltefen.app.R;

/**
 * 网络请求等待对话框
 */
public class DialogLoginWait extends BaseDialog {

    public DialogLoginWait(Context context) {
        super(context, R.layout.dialog_login_wait, false);
    }
}
