/*
 * Fills each item_used_key row for a key the user granted to someone else. The lock name goes into
 * the text view, and the lock colour code picks one of five rounded "corner38" background
 * drawables.
 */
package com.taltefen.app.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltefen.app.R;
import com.taltefen.app.TaltefenConfigs;
import com.taltefen.app.entity.KeyListModel;
import com.taltefen.library.base.AbsBaseAdapter;

/**
 * 我授权别人的钥匙适配器
 */

public class AccessKeysAdapter extends AbsBaseAdapter<KeyListModel.DataBean> {

    public AccessKeysAdapter(Context context) {
        super(context, R.layout.item_used_key);
    }

    @Override
    public void bindDatas(ViewHodler viewHodler, KeyListModel.DataBean data, int position) {
        ///背景布局
        RelativeLayout mainLayout = (RelativeLayout) viewHodler.getView(R.id.mainLayout);
        ///钥匙名字
        TextView tv_key_name = (TextView) viewHodler.getView(R.id.tv_key_name);
        tv_key_name.setText(data.getLockName());
        // Green is set first as the default, so an empty colour or a code outside the five cases
        // still gets the green background.
        mainLayout.setBackgroundResource(R.drawable.corner38_green);
        if (!TextUtils.isEmpty(data.getLockColor())) {
            // lockColor is a numeric string parsed with Integer.parseInt, which throws
            // NumberFormatException on non-numeric text.
            switch (Integer.parseInt(data.getLockColor())) {
                case TaltefenConfigs.KEY_COLOR.GREEN:
                    mainLayout.setBackgroundResource(R.drawable.corner38_green);
                    break;
                case TaltefenConfigs.KEY_COLOR.LAKEBLUE:
                    mainLayout.setBackgroundResource(R.drawable.corner38_lakeblue);
                    break;
                case TaltefenConfigs.KEY_COLOR.YELLOW:
                    mainLayout.setBackgroundResource(R.drawable.corner38_yellow);
                    break;
                case TaltefenConfigs.KEY_COLOR.BLUE:
                    mainLayout.setBackgroundResource(R.drawable.corner38_blue);
                    break;
                case TaltefenConfigs.KEY_COLOR.VIOLET:
                    mainLayout.setBackgroundResource(R.drawable.corner38_violet);
                    break;
            }
        }
    }
}
