/*
 * Shows the first step of adding a key, a title over a two-colored explanation, and opens the
 * pairing step when the base button is pressed.
 */
package com.taltefen.app.activity.addkey;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.view.View;

import com.taltefen.app.R;
import com.taltefen.library.util.SpannableTxtColorUtil;

/**
 ******************************* <br/>
 Description：钥匙添加第一页 <br/>
 ****************************** <br/>
 */

public class AddKey1Activity extends BaseAddKeyActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void addChildView() {
        String[] addKey1 = new String[]{getResources().getString(R.string.add_key_one_content), getResources().getString(R.string.add_key_one_content2)};
        // Strings and colors are paired by index, so the first part is drawn gray and the second
        // red; keep both arrays in step when adding parts.
        int[] ints = new int[]{R.color.app_gray_txt2, R.color.tip_red};
        SpannableStringBuilder spanBuilder = SpannableTxtColorUtil.setTextDifferent(this, addKey1, ints);
        setChildCommonView(getResources().getString(R.string.add_key_one_title),spanBuilder);
    }

    @Override
    public void onClick(View view) {
        // The base class handles the click first; here only baseBtn gets extra handling.
        super.onClick(view);
        switch (view.getId()) {
            case R.id.baseBtn:
                skipToNext(AddKey2PairingActivity.class);
                break;
        }
    }
}
