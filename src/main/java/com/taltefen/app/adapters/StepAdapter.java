/*
 * Pages through views built in advance. When a page is instantiated, the step text at the same
 * index is written into that view's tv_step. viewList and stepList are paired by index; getCount
 * follows viewList, so stepList needs at least as many entries. Each view is added to the
 * container on instantiate and removed on destroy. The view itself is the key object, so
 * isViewFromObject compares by identity.
 */
package com.taltefen.app.adapters;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltefen.app.R;

import java.util.List;

/**
 * 添加钥匙第四步的安装步骤页面适配器：每页显示一条步骤说明
 */
public class StepAdapter extends PagerAdapter {

    private List<View> viewList;
    private List<String> stepList;

    public StepAdapter(List<View> viewList, List<String> stepList) {
        this.viewList = viewList;
        this.stepList = stepList;
    }

    @Override
    public int getCount() {
        return viewList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = viewList.get(position);
        TextView tvStep = (TextView) view.findViewById(R.id.tv_step);
        // The text is written again each time the page is re-instantiated, so a change to stepList
        // shows up the next time that page is created.
        tvStep.setText(stepList.get(position));
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
