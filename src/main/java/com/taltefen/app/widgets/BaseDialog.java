/*
 * Package-private base that builds a Dialog from a layout and gives subclasses guarded show and
 * dismiss. Subclasses call super first, then find their own views through the protected dialog
 * field.
 */
package com.taltefen.app.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.taltefen.app.R;

/**
 * 各对话框共用：透明背景的 Dialog，显示与关闭；有 btnCancel 的布局点它即关闭
 */
class BaseDialog {

    protected Dialog dialog;

    BaseDialog(Context context, int layout, boolean cancelOnTouchOutside) {
        dialog = new Dialog(context);
        dialog.setContentView(layout);
        if (dialog.getWindow() != null) {
            // Colour 0 is fully transparent, so only the layout's own drawing is visible around
            // the content.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        // findViewById returns null when the layout has no btnCancel, which is why the listener is
        // attached only when one is found.
        View btnCancel = dialog.findViewById(R.id.btnCancel);
        if (btnCancel != null) {
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    public void show() {
        // With these guards, show and dismiss can be called repeatedly without showing twice or
        // dismissing a dialog that is not showing.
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
