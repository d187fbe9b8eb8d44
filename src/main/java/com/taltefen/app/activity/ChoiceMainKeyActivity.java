/*
 * Shows, in a grid, the stored keys whose Rtype equals TaltefenConfigs.PER_MAIN. A tap opens
 * either the permission screen or the verification screen for that key, and this screen then
 * closes. The "type" extra read in onCreate sets both the title and where a tap leads. Any value
 * other than "KeyPerssions", null included, means verification. The list field is filled once in
 * onCreate and given to the adapter, and the click handler reads positions from that same list.
 */
package com.taltefen.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.taltefen.app.R;
import com.taltefen.app.TaltefenConfigs;
import com.taltefen.app.activity.addkey.VerifyKeyActivity;
import com.taltefen.app.adapters.MainKeyAdapter;
import com.taltefen.app.db.MySQLiteUtils;
import com.taltefen.app.entity.KeyListModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择主钥匙：type 为 KeyVerify 时进入钥匙校正，为 KeyPerssions 时进入钥匙授权
 */
public class ChoiceMainKeyActivity extends BaseActivity {

    @BindView(R.id.ivback)
    ImageView ivback;
    @BindView(R.id.title)
    TextView title;
    @BindView(R.id.gv_keys)
    GridView gvKeys;
    @BindView(R.id.tv_empty)
    TextView tvEmpty;

    private String type;
    private MainKeyAdapter adapter;
    private List<KeyListModel.DataBean> list = new ArrayList<KeyListModel.DataBean>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choice_main_key);
        ButterKnife.bind(this);

        type = getIntent().getStringExtra("type");
        // The literal is on the left of equals, so a missing extra (null) does not throw; it falls
        // through to the verification title.
        if ("KeyPerssions".equals(type)) {
            title.setText(getResources().getString(R.string.key_permission));
        } else {
            title.setText(getResources().getString(R.string.choice_key_verify));
        }

        // 只列出自己的主钥匙
        for (KeyListModel.DataBean key : new MySQLiteUtils(this).queryKeyList()) {
            // Rows with a null Rtype never match, so they are left out of the chooser.
            if (TaltefenConfigs.PER_MAIN.equals(key.getRtype())) {
                list.add(key);
            }
        }
        adapter = new MainKeyAdapter(this);
        gvKeys.setAdapter(adapter);
        // The empty view is shown instead of the grid when no main key is stored.
        gvKeys.setEmptyView(tvEmpty);
        adapter.setDatas(list);

        gvKeys.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes the same list that was given to the adapter, so grid order
                // and list order must match.
                KeyListModel.DataBean key = list.get(i);
                Intent intent;
                if ("KeyPerssions".equals(type)) {
                    intent = new Intent(ChoiceMainKeyActivity.this, KeyPerssionsActivity.class);
                    intent.putExtra("keyId", key.getLock_id());
                    intent.putExtra("keyName", key.getLockName());
                    intent.putExtra("mac", key.getMac());
                } else {
                    intent = new Intent(ChoiceMainKeyActivity.this, VerifyKeyActivity.class);
                    // Verification needs only the MAC and the Lock_Key, which is passed under the
                    // name "forever_key".
                    intent.putExtra("mac", key.getMac());
                    intent.putExtra("forever_key", key.getLock_Key());
                }
                startActivity(intent);
                // finish() takes the chooser off the back stack, so pressing back on the next
                // screen does not return here.
                finish();
            }
        });
    }

    @OnClick({R.id.ivback})
    public void click(View view) {
        switch (view.getId()) {
            case R.id.ivback:
                finish();
                break;
        }
    }
}
