/*
 * Shows a list of strings in a popup window and highlights the row whose position equals
 * currentItem.
 */
package com.taltefen.app.adapters;

import android.content.Context;
import android.widget.TextView;

import com.taltefen.app.R;
import com.taltefen.library.base.AbsBaseAdapter;

/**
 * popwindow 中ListView的适配器
 * item_pop_list
 */

public class ListPopAdapter extends AbsBaseAdapter<String> {

    /**
     * Starts at 0, so the first row is highlighted until setCurrentItem is called.
     */
    private int currentItem = 0;
    private Context context;//上下文
    public ListPopAdapter(Context context) {
        super(context, R.layout.item_pop_list);
        this.context = context;
    }

    @Override
    public void bindDatas(ViewHodler viewHodler, String data, int position) {
        TextView textView = (TextView) viewHodler.getView(R.id.pop_tv);
        textView.setText(data);
        // Both branches set colour and size, so a reused row never keeps the highlight: the
        // selected row is black at 16sp and the others are gray at 14sp.
        if (currentItem == position){ //是否当前选中项
            textView.setTextColor(context.getResources().getColor(R.color.app_black));
            textView.setTextSize(16);
        }else{
            textView.setSelected(false);
            textView.setTextColor(context.getResources().getColor(R.color.login_gray));
            textView.setTextSize(14);
        }
    }

    /**
     * 设置当前选中项
     * @param currentItem
     */
    public void setCurrentItem(int currentItem) {
        // Only stores the position; rows change their look the next time they are bound.
        this.currentItem = currentItem;
    }
}
