/*
 * Result dialog for opening or locking, whose message is set through setContentText; a touch
 * outside does not close it.
 */
package com.taltefen.app.widgets;

import android.content.Context;
import android.widget.TextView;

import com.taltefen.app.R;

/**
 * 开锁/上锁结果对话框
 */
public class DialogOpenOrLock extends BaseDialog {

    private TextView tvContent;

    public DialogOpenOrLock(Context context) {
        super(context, R.layout.dialog_open_or_lock, false);
        // The lookup happens once here, so the layout must contain tv_content, or setContentText
        // throws.
        tvContent = (TextView) dialog.findViewById(R.id.tv_content);
    }

    public void setContentText(String content) {
        tvContent.setText(content);
    }
}
