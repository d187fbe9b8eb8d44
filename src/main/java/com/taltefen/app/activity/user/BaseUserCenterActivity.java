/*
 * Base screen for user-centre pages: it shows a shared frame with a top bar, a title, a child
 * title and an empty container that subclasses fill. onCreate binds the views, then calls the
 * addChildView hook, where a subclass calls setChildView with its layout id. setChildView inflates
 * that layout, appends it to the container and passes it to the initChildView hook for wiring.
 */
package com.taltefen.app.activity.user;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.taltefen.app.R;
import com.taltefen.app.activity.BaseActivity;

/**
 * 个人中心的 顶层Activity类
 * 主要完成的功能是 顶部导航栏的显示与 支持添加子页面的空白界面.
 */
public class BaseUserCenterActivity extends BaseActivity {

    @BindView(R.id.iv_back)
    ImageView ivBack;

    @BindView(R.id.title)
    protected TextView title;

    @BindView(R.id.childTitle)
    protected TextView childTitle;

    @BindView(R.id.childLayout)
    LinearLayout childLayout;

    protected View childView;

    @BindView(R.id.toptop)
    LinearLayout toptop;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_usercenter);
        ButterKnife.bind(this);
        setImageStatusBar(toptop);
        // Called after bind, so childLayout exists when a subclass's addChildView calls
        // setChildView.
        addChildView();

    }

    @OnClick({R.id.iv_back})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            default:
                break;
        }
    }


    @Override
    protected void initStatusBar() {
        setStatusBar(false);
    }

    protected void initChildView(View view) {

    }

    protected void addChildView() {

    }

    public View getChildView() {
        return childView;
    }

    public void setChildView(int layoutId) {
        // A layout id of 0 is ignored: nothing is inflated and childView keeps its previous value.
        if (layoutId != 0) {
            childView = LayoutInflater.from(this).inflate(layoutId, null);
            // Adding at getChildCount places each new view after earlier ones, so repeated calls
            // stack children rather than replace them.
            childLayout.addView(childView, childLayout.getChildCount());
            initChildView(childView);
        }
    }

}
