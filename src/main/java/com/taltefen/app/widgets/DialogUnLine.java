/*
 * Shows the dialog_unline layout through BaseDialog and exposes one hook: setOnClickListener puts
 * the caller's listener on the btnSubmit view, which the constructor looks up once.
 */
package com.taltefen.app.widgets;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.taltefen.app.R;

/**
 * 钥匙未连接对话框，btnSubmit 为重新连接
 */
public class DialogUnLine extends BaseDialog {

    private TextView btnSubmit;

    public DialogUnLine(Context context) {
        super(context, R.layout.dialog_unline, true);
        btnSubmit = (TextView) dialog.findViewById(R.id.btnSubmit);
    }

    public void setOnClickListener(View.OnClickListener listener) {
        btnSubmit.setOnClickListener(listener);
    }
}
