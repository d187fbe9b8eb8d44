/*
 * Lists Bluetooth devices found while scanning for a key to bind, one item_key row per device.
 */
package com.taltefen.app.adapters;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.widget.TextView;

import com.taltefen.app.R;
import com.taltefen.library.base.AbsBaseAdapter;

/**
 * 绑定钥匙界面--扫描到的钥匙
 */

public class SearchKeyListAdapter extends AbsBaseAdapter<BluetoothDevice> {
    public SearchKeyListAdapter(Context context) {
        super(context, R.layout.item_key);
    }
    @Override
    public void bindDatas(ViewHodler viewHodler, BluetoothDevice data, int position) {
        ///钥匙名字
        TextView tv_key_name = (TextView) viewHodler.getView(R.id.tv_name);
        // Shows the address, three spaces, then the name. A device without a name shows the text
        // "null", because Java string concatenation renders a null as "null".
        tv_key_name.setText(data.getAddress()+"   "+data.getName());
    }
}
