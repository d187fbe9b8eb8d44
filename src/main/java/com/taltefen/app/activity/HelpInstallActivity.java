/*
 * Fills the shared user-center screen from BaseUserCenterActivity with the install-help titles and
 * the activity_help_install body. title and childTitle are used only after super.onCreate returns.
 * addChildView calls super first and then supplies this screen's body layout.
 */
package com.taltefen.app.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.taltefen.app.R;
import com.taltefen.app.activity.user.BaseUserCenterActivity;

/**
 * 安装帮助
 */
public class HelpInstallActivity extends BaseUserCenterActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title.setText(getResources().getString(R.string.help_install_title));
        childTitle.setText(getResources().getString(R.string.help_install_child_title));
    }

    @Override
    protected void addChildView() {
        super.addChildView();
        setChildView(R.layout.activity_help_install);
    }
}
