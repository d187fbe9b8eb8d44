/*
 * Welcome screen that begins adding a key. Back finishes it, and the start button opens
 * AddKey1Activity, which is the first step.
 */
package com.taltefen.app.activity.addkey;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.taltefen.app.R;
import com.taltefen.app.activity.BaseActivity;

public class AddKeyWelActivity extends BaseActivity {

    @BindView(R.id.iv_back)
    ImageView ivBack;
    @BindView(R.id.tvStart)
    TextView tvStart;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_key_wel1);
        // ButterKnife.bind runs after setContentView because the bound views exist only once the
        // layout is set.
        ButterKnife.bind(this);

    }

    @OnClick({R.id.iv_back,R.id.tvStart})
    public void click(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tvStart:
                skipToNext(AddKey1Activity.class);
                break;
        }
    }
    
}
