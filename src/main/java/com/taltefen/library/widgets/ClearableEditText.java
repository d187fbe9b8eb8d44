/*
 * An EditText that shows a clear icon as its right compound drawable while it has focus and text,
 * and empties the text when a touch ends on that icon. Focus and text changes both call
 * updateClearIcon, and emptying the text hides the icon again through onTextChanged.
 */
package com.taltefen.library.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * 带清除按钮的输入框：获得焦点且有内容时在右侧显示清除图标，点击图标清空内容
 */
public class ClearableEditText extends EditText {

    private Drawable clearDrawable;

    public ClearableEditText(Context context) {
        this(context, null);
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        clearDrawable = context.getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        int size = getLineHeight();
        // setCompoundDrawables draws with the drawable's own bounds, so they are set here to a
        // square one line high.
        clearDrawable.setBounds(0, 0, size, size);
        updateClearIcon();
    }

    private void updateClearIcon() {
        // The EditText constructor can report text changes before clearDrawable is assigned, so a
        // null drawable is skipped.
        if (clearDrawable == null) {
            return;
        }
        boolean visible = isFocused() && length() > 0;
        Drawable[] drawables = getCompoundDrawables();
        // Index 2 is the right drawable. It is replaced only when visibility changes, and the
        // other three are kept.
        if ((drawables[2] == clearDrawable) != visible) {
            setCompoundDrawables(drawables[0], drawables[1], visible ? clearDrawable : null, drawables[3]);
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        updateClearIcon();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        updateClearIcon();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] == clearDrawable) {
            float x = event.getX();
            // The icon lies between the inner right padding and the total right padding, which
            // includes the drawable's width.
            if (x >= getWidth() - getTotalPaddingRight() && x <= getWidth() - getPaddingRight()) {
                setText("");
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
