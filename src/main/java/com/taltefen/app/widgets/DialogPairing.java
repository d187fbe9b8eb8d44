/*
 * Progress dialog for pairing, verification or settings, whose message is set through
 * setContentText; a touch outside does not close it.
 */
package com.taltefen.app.widgets;

import android.content.Context;
import android.widget.TextView;

import com.taltefen.app.R;

/**
 * 配对/校验/设置进行中的对话框
 */
public class DialogPairing extends BaseDialog {

    private TextView tvContent;

    public DialogPairing(Context context) {
        super(context, R.layout.dialog_pairing, false);
        // The lookup happens once here, so the layout must contain tv_content, or setContentText
        // throws.
        tvContent = (TextView) dialog.findViewById(R.id.tv_content);
    }

    public void setContentText(String content) {
        tvContent.setText(content);
    }
}
