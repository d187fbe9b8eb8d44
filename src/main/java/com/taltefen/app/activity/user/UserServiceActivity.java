/*
 * Fills the shared user-center screen from BaseUserCenterActivity with the user-agreement titles
 * and the activity_user_service body. The title views are set only after super.onCreate returns,
 * and addChildView chains to super before it sets its own layout.
 */
package com.taltefen.app.activity.user;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.taltefen.app.R;

/**
 * 用户协议
 */
public class UserServiceActivity extends BaseUserCenterActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title.setText(getResources().getString(R.string.user_service_title));
        childTitle.setText(getResources().getString(R.string.user_service_child_title));
    }

    @Override
    protected void addChildView() {
        super.addChildView();
        setChildView(R.layout.activity_user_service);
    }
}
