/*
 * Fills each item_friends row for a person the user shares access with. The row shows the member
 * name, a family or friend tag, and either "forever" or a start-to-end date range, chosen by the
 * permission type.
 */
package com.taltefen.app.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import com.taltefen.app.R;
import com.taltefen.app.TaltefenConfigs;
import com.taltefen.app.entity.FriendListModel;
import com.taltefen.library.base.AbsBaseAdapter;
import com.taltefen.library.util.DateUtil;

/**
 * 家人与朋友列表适配器
 */

public class FriendsAdapter extends AbsBaseAdapter<FriendListModel.DataBean> {

    public FriendsAdapter(Context context) {
        super(context, R.layout.item_friends);
    }

    @Override
    public void bindDatas(ViewHodler viewHodler, FriendListModel.DataBean data, int position) {
        TextView tvName = (TextView) viewHodler.getView(R.id.friendsItem_tv_name);
        TextView tvType = (TextView) viewHodler.getView(R.id.friendsItem_tv_type);
        // Looks up the same view id as tvType, so both names refer to one TextView: its text is
        // set through one name and its background through the other.
        TextView friendsItem_tv_type = (TextView) viewHodler.getView(R.id.friendsItem_tv_type);
        TextView tvTime = (TextView) viewHodler.getView(R.id.friendsItem_tv_time);
        // The "" prefix turns a null member name into the text "null" rather than passing null to
        // setText.
        tvName.setText("" + data.getMember_name());
        // Only PER_LONG counts as family; any other type is shown as a friend with a time range.
        if (data.getType().equals(TaltefenConfigs.PER_LONG)) {//家人权限
            friendsItem_tv_type.setText(context.getResources().getString(R.string.family));
            tvType.setBackground(ContextCompat.getDrawable(context, R.drawable.corner_blue_light));
            tvTime.setText(context.getResources().getString(R.string.forever));
        } else {//朋友权限
            friendsItem_tv_type.setText(context.getResources().getString(R.string.friend));
            tvType.setBackground(ContextCompat.getDrawable(context, R.drawable.corner_orange));
            // start_at and end_at hold seconds as strings and are multiplied by 1000 to get
            // milliseconds, so "1500" becomes 1500000. Long.valueOf throws NumberFormatException
            // on empty or non-numeric text.
            tvTime.setText(DateUtil.getDateToString(Long.valueOf(data.getStart_at()) * 1000)
                    + " ~ " + DateUtil.getDateToString(Long.valueOf(data.getEnd_at()) * 1000) + " ");
        }
    }
}
