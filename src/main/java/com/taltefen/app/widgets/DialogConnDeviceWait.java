/*
 * Waiting dialog for connecting to a key; a touch outside does not close it, so code must call
 * dismiss.
 */
package com.taltefen.app.widgets;

import android.content.Context;

import com.taltefen.app.R;

/**
 * 连接钥匙等待对话框
 */
public class DialogConnDeviceWait extends BaseDialog {

    public DialogConnDeviceWait(Context context) {
        super(context, R.layout.dialog_conn_device_wait, false);
    }
}
