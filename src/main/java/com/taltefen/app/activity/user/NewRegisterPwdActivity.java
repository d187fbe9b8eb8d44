/*
 * Second registration step: collects a login password twice. Once both entries pass the checks in
 * check, it starts NewRegisterTwoTelActivity with the plain password as pwd and passes on,
 * unchanged, the sms_code extra it received from the code screen. This screen is not finished
 * after forwarding, so the user can come back and edit the password.
 */
package com.taltefen.app.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.taltefen.app.R;
import com.taltefen.library.util.CommonUtils;
import com.taltefen.library.widgets.ClearableEditText;

public class NewRegisterPwdActivity extends BaseUserCenterActivity implements View.OnClickListener {

    private ClearableEditText editPwd;
    private ClearableEditText editAgainPwd;
    private TextView tvNext;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title.setText("用户注册");
        childTitle.setText("请设置登录密码");
    }

    @Override
    protected void addChildView() {
        super.addChildView();
        setChildView(R.layout.activity_new_register_pwd);
    }

    @Override
    protected void initChildView(View childView) {
        super.initChildView(childView);
        editPwd = (ClearableEditText) childView.findViewById(R.id.editPwd);
        editAgainPwd = (ClearableEditText) childView.findViewById(R.id.editAgainPwd);
        tvNext = (TextView) childView.findViewById(R.id.tv_next);

        tvNext.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.tv_next:
                check();
                break;
        }
    }

    /**
     * Each field is validated in order, first for emptiness and then with CommonUtils.isPassword,
     * before the two are compared. The mismatch message therefore appears only when both entries
     * are individually valid, and the first failing check shows its toast and stops.
     */
    private void check() {
        if (TextUtils.isEmpty(editPwd.getText().toString())) {
            showToast(getResources().getString(R.string.pwd_not_null), Toast.LENGTH_SHORT);
        } else if (!CommonUtils.isPassword(editPwd.getText().toString())) {
            showToast(getResources().getString(R.string.pwd_illegal), Toast.LENGTH_SHORT);
        } else if (TextUtils.isEmpty(editAgainPwd.getText().toString())) {
            showToast(getResources().getString(R.string.pwd_not_null), Toast.LENGTH_SHORT);
        } else if (!CommonUtils.isPassword(editAgainPwd.getText().toString())) {
            showToast(getResources().getString(R.string.pwd_illegal), Toast.LENGTH_SHORT);
        } else if (!editPwd.getText().toString().equals(editAgainPwd.getText().toString())) {
            showToast(getResources().getString(R.string.rpwd_illegal), Toast.LENGTH_SHORT);
        } else {
            Intent intent = new Intent(this, NewRegisterTwoTelActivity.class);
            intent.putExtra("pwd", editPwd.getText().toString());
            // The code is not checked again here; whatever sms_code this screen received, null if
            // the extra is absent, is forwarded for the registration request.
            intent.putExtra("sms_code", getIntent().getStringExtra("sms_code"));
            startActivity(intent);
        }
    }
}
