/*
 * Fills each item_my_key row for one of the user's keys: the lock name, a permission label icon
 * chosen by Rtype, and a rounded background chosen by the lock colour code.
 */
package com.taltefen.app.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltefen.app.R;
import com.taltefen.app.TaltefenConfigs;
import com.taltefen.app.entity.KeyListModel;
import com.taltefen.library.base.AbsBaseAdapter;

/**
 * 我的钥匙列表适配器
 */

public class AttachKeyAdapter extends AbsBaseAdapter<KeyListModel.DataBean> {

    public AttachKeyAdapter(Context context) {
        super(context, R.layout.item_my_key);
    }

    @Override
    public void bindDatas(ViewHodler viewHodler, KeyListModel.DataBean data, int position) {
        ///背景布局
        RelativeLayout mainLayout = (RelativeLayout) viewHodler.getView(R.id.mainLayout);
        ///钥匙名字
        TextView tv_key_name = (TextView) viewHodler.getView(R.id.tv_key_name);
        tv_key_name.setText(data.getLockName());
        ImageView iv_type = (ImageView) viewHodler.getView(R.id.iv_type);
        // PER_MAIN hides the label; PER_LONG shows the blue label and PER_SHORT the orange one.
        // Rtype is compared with equals, so it must not be null.
        if(data.getRtype().equals(TaltefenConfigs.PER_MAIN)){
            iv_type.setVisibility(View.GONE);
        }else if(data.getRtype().equals(TaltefenConfigs.PER_LONG)){
            iv_type.setVisibility(View.VISIBLE);
            iv_type.setImageResource(R.mipmap.label_blue);
        }else if(data.getRtype().equals(TaltefenConfigs.PER_SHORT)){
            iv_type.setVisibility(View.VISIBLE);
            iv_type.setImageResource(R.mipmap.label_orange);
        }
        // Only the five listed codes change the background; an empty or unlisted colour leaves it
        // unchanged. Green uses corner_green while the other colours use corner5_ drawables.
        if (!TextUtils.isEmpty(data.getLockColor())) {
            // lockColor must be a numeric string, because Integer.parseInt throws
            // NumberFormatException otherwise.
            switch (Integer.parseInt(data.getLockColor())) {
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
