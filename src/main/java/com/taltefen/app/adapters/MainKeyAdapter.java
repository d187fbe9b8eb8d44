/*
 * Fills each item_my_key row on the main screen with the lock name and a rounded background chosen
 * by the lock colour code.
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
 * 主界面--钥匙列表适配器
 */

public class MainKeyAdapter extends AbsBaseAdapter<KeyListModel.DataBean> {
    public MainKeyAdapter(Context context) {
        super(context, R.layout.item_my_key);
    }

    @Override
    public void bindDatas(ViewHodler viewHodler, KeyListModel.DataBean data, int position) {
        ///背景布局
        RelativeLayout mainLayout =(RelativeLayout)viewHodler.getView(R.id.mainLayout);
        ///钥匙名字
        TextView tv_key_name = (TextView) viewHodler.getView(R.id.tv_key_name);
        tv_key_name.setText(data.getLockName());

        // There is no default background: an empty or unlisted colour leaves it unchanged. Green
        // maps to corner_green and the other colours to the corner5_ drawables.
        if (!TextUtils.isEmpty(data.getLockColor())){
            // lockColor must be a numeric string, because Integer.parseInt throws
            // NumberFormatException otherwise.
            switch (Integer.parseInt(data.getLockColor())){
                case TaltefenConfigs.KEY_COLOR.GREEN:
                    mainLayout.setBackgroundResource(R.drawable.corner_green);
                    break;
                case TaltefenConfigs.KEY_COLOR.LAKEBLUE:
                    mainLayout.setBackgroundResource(R.drawable.corner5_lakeblue);
                    break;
                case TaltefenConfigs.KEY_COLOR.YELLOW:
                    mainLayout.setBackgroundResource(R.drawable.corner5_yellow);
                    break;
                case TaltefenConfigs.KEY_COLOR.BLUE:
                    mainLayout.setBackgroundResource(R.drawable.corner5_blue);
                    break;
                case TaltefenConfigs.KEY_COLOR.VIOLET:
                    mainLayout.setBackgroundResource(R.drawable.corner5_violet);
                    break;
            }
        }
    }
}
