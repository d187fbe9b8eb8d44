/*
 * Shared frame for the add-key step screens. onCreate sets a fixed layout with a title bar, a
 * step-progress image, a content container and a bottom button, then calls the addChildView hook
 * so a subclass can put in its content. Content goes in through setChildView with a subclass
 * layout, or through setChildCommonView, which inflates a two-line title item and fills both
 * texts. Either way the new view is appended to the container and then handed to initChildView.
 * Setters let subclasses change the title, the bottom button's text and visibility, and the step
 * image.
 */
package com.taltefen.app.activity.addkey;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.text.SpannableStringBuilder;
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

public class BaseAddKeyActivity extends BaseActivity {

    @BindView(R.id.ivback)
    ImageView ivback;
    @BindView(R.id.title)
    TextView title;
    @BindView(R.id.iv_progress)
    AppCompatImageView ivProgress;
    @BindView(R.id.childLayout)
    LinearLayout childLayout;
    @BindView(R.id.baseBtn)
    TextView baseBtn;
    /**
     * Holds the view added most recently; each add replaces the reference, but earlier views stay
     * in the container.
     */
    protected View childView;
    private TextView childTvTitle;
    private TextView childTvTitle2;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.base_add_key);
        ButterKnife.bind(this);

        title.setText("小睿智能钥匙安装指南");

        // The hook runs after bind, so subclasses can already add into childLayout here.
        addChildView();

    }

    protected void initChildView(View childView) {

    }

    protected void addChildView() {

    }

    public void setChildView(int childLayoutResID) {
        // A resource id of 0 adds nothing and skips initChildView.
        if (childLayoutResID != 0) {
            childView = LayoutInflater.from(this).inflate(childLayoutResID, null);
            // Passing getChildCount() as the index appends the view after any existing children.
            childLayout.addView(childView, childLayout.getChildCount());
            initChildView(childView);
        }
    }

    public void setChildCommonView(String tv, String tv2) {
        // 0 selects the default item_add_key1 layout in addChildCommonView.
        addChildCommonView(0);
        childTvTitle.setText(tv);
        childTvTitle2.setText(tv2);
    }

    public void setChildCommonView(int resId, String tv, String tv2) {
        addChildCommonView(resId);
        childTvTitle.setText(tv);
        childTvTitle2.setText(tv2);
    }

    public void setChildCommonView(String tv, SpannableStringBuilder tv2) {
        addChildCommonView(0);
        childTvTitle.setText(tv);
        childTvTitle2.setText(tv2);
    }

    public void setChildCommonView(int resId, String tv, SpannableStringBuilder tv2) {
        addChildCommonView(resId);
        childTvTitle.setText(tv);
        childTvTitle2.setText(tv2);
    }

    private void addChildCommonView(int resId) {
        if (resId == 0) {
            childView = LayoutInflater.from(this).inflate(R.layout.item_add_key1, null);
        } else {
            childView = LayoutInflater.from(this).inflate(resId, null);
        }
        // A custom resId layout must contain tvChildTitle and tvChildTitle2, or these lookups
        // return null and the setText calls in setChildCommonView throw.
        childTvTitle = (TextView) childView.findViewById(R.id.tvChildTitle);
        childTvTitle2 = (TextView) childView.findViewById(R.id.tvChildTitle2);
        childLayout.addView(childView, childLayout.getChildCount());
        initChildView(childView);
    }

    public void setTopTitle(String tp) {
        title.setText(tp);
    }

    public void setBottomBtnTitle(String tp) {
        baseBtn.setText(tp);
    }

    public void setBottomBtnVisibility(int b) {
        baseBtn.setVisibility(b);
    }

    public void setStepImage(int resId) {
        ivProgress.setImageResource(resId);
    }

    /**
     * baseBtn taps reach this method but match no case here, so nothing happens for them.
     */
    @OnClick({R.id.ivback, R.id.baseBtn})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivback:
                finish();
                break;
        }
    }
}
