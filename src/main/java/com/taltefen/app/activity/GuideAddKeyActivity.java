/*
 * Shows a full-screen hint that leads the user into adding a key. Tapping the add area opens
 * OldAddKeyWelActivity and closes this screen; tapping elsewhere just closes it. The back key must
 * be pressed twice within two seconds, and the second press exits the whole app through
 * CommonActivityManager.
 */
package com.taltefen.app.activity;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.taltefen.app.R;
import com.taltefen.app.activity.addkey.OldAddKeyWelActivity;
import com.taltefen.library.util.CommonActivityManager;

public class GuideAddKeyActivity extends BaseActivity {
    @BindView(R.id.layout_add)
    RelativeLayout layoutAdd;
    @BindView(R.id.layout_parent)
    RelativeLayout layoutParent;
    @BindView(R.id.tv)
    TextView tv;
    private long exitTime = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hint_layout_add);
        ButterKnife.bind(GuideAddKeyActivity.this);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The first child of the content frame is the inflated layout. Fitting it to system
        // windows keeps its content clear of the status bar, and API level 14 is the first level
        // with setFitsSystemWindows.
        ViewGroup contentFrameLayout = (ViewGroup) findViewById(android.R.id.content);
        View parentView = contentFrameLayout.getChildAt(0);
        if (parentView != null && Build.VERSION.SDK_INT >= 14) {
            parentView.setFitsSystemWindows(true);
        }
        //获取字体文件字体
        Typeface typeface = Typeface.createFromAsset(getAssets(), "ziti.ttf");
        tv.setTypeface(typeface);

    }

    @OnClick({R.id.layout_add, R.id.layout_parent})
    public void click(View view) {
        switch (view.getId()) {
            case R.id.layout_add:
                skipToNext(OldAddKeyWelActivity.class);
                // Finishing after skipToNext keeps this hint off the back stack.
                finish();
                break;
            case R.id.layout_parent:
                finish();
                break;
            default:
                break;
        }
    }


    @Override
    public void onBackPressed() {
        exit();
    }

    private void exit() {
        // exitTime starts at 0, so the first press always shows the toast and records the time. A
        // second press within 2000 ms exits; a later one restarts the wait.
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            CommonActivityManager.getAppManager().AppExit(GuideAddKeyActivity.this);
        }
    }
}
