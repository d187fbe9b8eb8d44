/*
 * Verification-code field: a RelativeLayout that builds a single EditText in code and makes it
 * fill the layout. The EditText is numeric, single-line, centered, 22sp and carries the
 * phone_code_hint hint, and getPhoneCode reads back whatever was typed.
 */
package com.taltefen.app.widgets;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.taltefen.app.R;

/**
 * 短信验证码输入框
 */
public class PhoneCode extends RelativeLayout {

    private EditText etCode;

    /**
     * This is the only constructor, the one LayoutInflater calls when the view is declared in XML.
     */
    public PhoneCode(Context context, AttributeSet attrs) {
        super(context, attrs);
        etCode = new EditText(context);
        etCode.setInputType(InputType.TYPE_CLASS_NUMBER);
        etCode.setSingleLine(true);
        etCode.setGravity(Gravity.CENTER);
        etCode.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        etCode.setHint(R.string.phone_code_hint);
        addView(etCode, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * 输入的验证码
     */
    public String getPhoneCode() {
        // Text is returned as typed, untrimmed. With no input it is an empty string, never null.
        return etCode.getText().toString();
    }
}
