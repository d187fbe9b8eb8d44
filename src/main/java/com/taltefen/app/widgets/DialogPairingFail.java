/*
 * Shows the dialog_pairing_fail layout through BaseDialog and exposes one hook: setOnClickListener
 * puts the caller's listener on the tv_repair view, which the constructor looks up once.
 */
package com.taltefen.app.widgets;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.taltefen.app.R;

/**
 * 配对失败对话框，tv_repair 为重新配对
 */
public class DialogPairingFail extends BaseDialog {

    private TextView tvRepair;

    public DialogPairingFail(Context context) {
        super(context, R.layout.dialog_pairing_fail, true);
        tvRepair = (TextView) dialog.findViewById(R.id.tv_repair);
    }

    public void setOnClickListener(View.OnClickListener listener) {
        tvRepair.setOnClickListener(listener);
    }
}
