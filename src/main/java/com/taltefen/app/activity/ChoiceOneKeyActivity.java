/*
 * Shows every stored key in a grid. A tap saves that key as the current key through
 * AppCommUtil.saveCurBleInfo and returns its MAC as "cur_mac" with result code
 * UrlHelper.RESULT_CODE_CHOICEKEY. The back icon finishes without calling setResult, so the caller
 * gets Android's default cancelled result.
 */
package com.taltefen.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.taltefen.app.R;
import com.taltefen.app.adapters.KeyAdapter;
import com.taltefen.app.db.MySQLiteUtils;
import com.taltefen.app.entity.KeyListModel;
import com.taltefen.app.utils.AppCommUtil;
import com.taltefen.app.utils.UrlHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择当前钥匙：列出本地数据库中的钥匙，选中的钥匙存为当前钥匙，
 * 以 RESULT_CODE_CHOICEKEY 和 cur_mac 返回主界面
 */
public class ChoiceOneKeyActivity extends BaseActivity {

    @BindView(R.id.ivback)
    ImageView ivback;
    @BindView(R.id.gv_keys)
    GridView gvKeys;

    private KeyAdapter adapter;
    private List<KeyListModel.DataBean> list = new ArrayList<KeyListModel.DataBean>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choice_one_key);
        ButterKnife.bind(this);

        // Unlike the main-key chooser, no Rtype filter is applied here: every stored key is
        // offered.
        list.addAll(new MySQLiteUtils(this).queryKeyList());
        adapter = new KeyAdapter(this);
        gvKeys.setAdapter(adapter);
        adapter.setDatas(list);

        gvKeys.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                KeyListModel.DataBean key = list.get(i);
                // The current-key details are saved here rather than by the caller; the result
                // intent carries only the MAC.
                AppCommUtil.saveCurBleInfo(key.getMac(), key.getDirection(), key.getLockName(), key.getLock_id(), key.getRtype());
                Intent intent = new Intent();
                intent.putExtra("cur_mac", key.getMac());
                setResult(UrlHelper.RESULT_CODE_CHOICEKEY, intent);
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
