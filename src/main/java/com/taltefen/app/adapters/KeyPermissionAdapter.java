/*
 * Fills each item_key_permission row for a key the user granted, showing the lock name and the
 * grantee's mobile number. When both start and end times are present it also shows the validity
 * period; otherwise the row is treated as a family grant. The background comes from the lock
 * colour code.
 */
package com.taltefen.app.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltefen.app.R;
import com.taltefen.app.TaltefenConfigs;
import com.taltefen.app.entity.KeyPermissionModle;
import com.taltefen.library.base.AbsBaseAdapter;
import com.taltefen.library.util.CommonUtils;

/**
 * 我授权给别人的钥匙权限列表适配器
 */

public class KeyPermissionAdapter extends AbsBaseAdapter<KeyPermissionModle.DataBean> {
    public KeyPermissionAdapter(Context context) {
        super(context, R.layout.item_key_permission);
    }

    @Override
    public void bindDatas(ViewHodler viewHodler, KeyPermissionModle.DataBean data, int position) {
        ///背景布局
        LinearLayout mainLayout = (LinearLayout) viewHodler.getView(R.id.mainLayout);
        ///钥匙名字
        TextView tv_key_name = (TextView) viewHodler.getView(R.id.tv_key_name);
        tv_key_name.setText(data.getLockName());
        ///根据类型判断显示内容
        TextView tv_key_per_people = (TextView) viewHodler.getView(R.id.tv_key_per_people);
        TextView tv_key_per_time = (TextView) viewHodler.getView(R.id.tv_key_per_time);
        // If either time is empty, the row takes the family layout: the people line is hidden and
        // "授权用户:" plus the mobile number goes into the time line. Otherwise the mobile number goes
        // on the people line and the time line shows the raw strings joined by "~", so a start of
        // "s" and an end of "e" gives "s~e" with no date conversion.
        if (CommonUtils.isEmpty(data.getStart_at()) || CommonUtils.isEmpty(data.getEnd_at())) { //家人
            tv_key_per_people.setVisibility(View.GONE);
            tv_key_per_time.setText("授权用户:" + data.getMobile());
        } else { //朋友
            // Set back to visible because a row bound earlier as a family grant may have hidden
            // it.
            tv_key_per_people.setVisibility(View.VISIBLE);
            tv_key_per_people.setText("授权用户:" + data.getMobile());
            tv_key_per_time.setText(data.getStart_at()+"~"+data.getEnd_at());
        }

        // Only the five listed codes change the background; an empty or unlisted colour leaves it
        // unchanged. Integer.parseInt requires a numeric string.
        if (!TextUtils.isEmpty(data.getLockColor())) {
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
