/*
 * Edits the name and colour of an existing key. onCreate reads the user id and token from SPUtils
 * and the key id, name and colour from intent extras, fills the name field and marks the stored
 * colour. Tapping one of five colour images changes the selected index. Tapping next checks the
 * name and sends it with the colour through Retrofit and RxJava. On success it posts a KeyEvent
 * through EventBusUtil and closes, and onDestroy unsubscribes any pending request.
 */
package com.taltefen.app.activity.addkey;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.taltefen.app.R;
import com.taltefen.app.TaltefenConfigs;
import com.taltefen.app.activity.BaseActivity;
import com.taltefen.app.entity.BaseModel;
import com.taltefen.app.entity.KeyEvent;
import com.taltefen.app.network.ApiClient2;
import com.taltefen.app.network.RetrofitHelper;
import com.taltefen.app.utils.UrlHelper;
import com.taltefen.library.util.CommonUtils;
import com.taltefen.library.util.EventBusUtil;
import com.taltefen.library.util.LogUtil;
import com.taltefen.library.util.SPUtils;
import com.taltefen.library.widgets.ClearableEditText;

import java.util.HashMap;
import java.util.Map;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ChangeKeyInfoActivity extends BaseActivity {
    @BindView(R.id.iv_back)
    ImageView ivBack;
    @BindView(R.id.tv_next)
    TextView tvNext;
    @BindView(R.id.et_name)
    ClearableEditText etName;
    @BindView(R.id.iv1)
    ImageView iv1;
    @BindView(R.id.iv2)
    ImageView iv2;
    @BindView(R.id.iv3)
    ImageView iv3;
    @BindView(R.id.iv4)
    ImageView iv4;
    @BindView(R.id.iv5)
    ImageView iv5;
    @BindView(R.id.iv_tag1)
    ImageView ivTag1;
    @BindView(R.id.iv_tag2)
    ImageView ivTag2;
    @BindView(R.id.iv_tag3)
    ImageView ivTag3;
    @BindView(R.id.iv_tag4)
    ImageView ivTag4;
    @BindView(R.id.iv_tag5)
    ImageView ivTag5;
    private String user_id;
    private String token;
    private String keyId;
    private String keyName;
    private String keyColor;

    /**
     * Replaced in onCreate by the bound tag images. Entry i marks colour i + 1.
     */
    private ImageView[] ivs = new ImageView[5];
    /**
     * Zero-based colour index. The server and the event get tag + 1, so the default 0 is sent as
     * colour "1".
     */
    private int tag = 0;
    private Subscription subscription;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_key4);
        ButterKnife.bind(this);
        setImageStatusBar((LinearLayout) findViewById(R.id.toptop));

        // Must run after ButterKnife.bind, otherwise every entry would be null.
        ivs = new ImageView[]{ivTag1, ivTag2, ivTag3, ivTag4, ivTag5};

        user_id = (String) SPUtils.get(TaltefenConfigs.SP_USERID, "");
        token = (String) SPUtils.get(TaltefenConfigs.SP_TOKEN, "");

        keyId = getIntent().getStringExtra("keyId");
        keyName = getIntent().getStringExtra("keyName");
        keyColor = getIntent().getStringExtra("keyColor");

        LogUtil.e("bm", "ChangeKeyInfoActivity        " + keyName + "       " + keyId);

        etName.setText("" + keyName);
        CommonUtils.moveEditTextSelection(etName);
        etName.setFocusable(true);
        etName.setFocusableInTouchMode(true);
        etName.requestFocus();

        // keyColor is 1-based, so "3" selects index 2. It must parse as an integer. A value
        // outside 1 to 5 marks no image and keeps tag at 0.
        if (!TextUtils.isEmpty(keyColor)) {
            selectTag(Integer.parseInt(keyColor) - 1);
        }

    }

    @Override
    protected void initStatusBar() {
        setStatusBar(false);
    }

    @OnClick({R.id.iv_back, R.id.tv_next,
            R.id.iv1, R.id.iv2, R.id.iv3, R.id.iv4, R.id.iv5})
    public void click(View view) {
        switch (view.getId()) {
            case R.id.iv1:
                selectTag(0);
                break;
            case R.id.iv2:
                selectTag(1);
                break;
            case R.id.iv3:
                selectTag(2);
                break;
            case R.id.iv4:
                selectTag(3);
                break;
            case R.id.iv5:
                selectTag(4);
                break;
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_next:
                // The name is read again at tap time, so edits made after onCreate are what get
                // sent.
                keyName = etName.getText().toString();
                if (!CommonUtils.isEmpty(keyName)) {
                    changeKeyInfo();
                } else {
                    showToast("请输入钥匙名称！", 0);
                }
                break;
        }
    }

    private void changeKeyInfo() {
        // Names longer than six characters are rejected before any request. Length counts UTF-16
        // chars, so seven letters fail while six Chinese characters pass.
        if (keyName.length() > 6) {
            showToast("请输入1-6字符钥匙名称", 0);
            return;
        }
        // Checked before the request is built, so no call is made offline.
        if (!isNetworkConnected(this)) {
            showNoNetworkToast();
            return;
        }
        // The parameters are signed through getSign, and the result is sent together with
        // getUserKey(). The map itself is not posted directly.
        Map<String, String> map = new HashMap<>();
        map.put("method", "updateLockNameColorv2");
        map.put("user_id", user_id);
        map.put("mac_no", getPhoneMac());
        map.put("lock_id", keyId);
        map.put("lockName", keyName);
        // Converts the zero-based index back to the 1-based colour, e.g. tag 2 is sent as "3".
        map.put("lockColor", "" + (tag + 1));
        map.put("token", getUserToken());

        // Work runs on the io scheduler and results come back on the main thread, so the callbacks
        // can show toasts and finish the activity.
        subscription = RetrofitHelper.create(UrlHelper.HTTP_URL, ApiClient2.class)
                .updateLockNameColorv2(getSign(map), getUserKey())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors show the server error; the screen stays open with the edits kept.
                        LogUtil.e("bm", "添加钥匙联网请求onError" + e.getMessage());
                        showToast(getResources().getString(R.string.service_error), 0);
                    }

                    @Override
                    public void onNext(String json) {
                        // An empty response body is ignored and produces no message.
                        if (!TextUtils.isEmpty(json)) {
                            BaseModel model = getGsonData(json, BaseModel.class);
                            // Only SUCCESS closes the screen. A null model or an unlisted status
                            // leaves it open without feedback.
                            if (model != null && model.getStatus() == TaltefenConfigs.SUCCESS) {
                                showToast("修改成功", 0);
                                KeyEvent changeKeyEvent = new KeyEvent();
                                changeKeyEvent.setChangeType(UrlHelper.KeyEventChangeType.CHANGE_NAME);
                                changeKeyEvent.setKeyId(keyId);
                                changeKeyEvent.setKeyName(keyName);
                                // Uses the same tag + 1 value that was sent, so listeners see the
                                // colour the server stored.
                                changeKeyEvent.setKeyColor(tag + 1 + "");
                                EventBusUtil.sendEvent(changeKeyEvent);
                                // Finishes only after the event is posted, so listeners receive
                                // the new name and colour first.
                                finish();
                            } else if (model != null && model.getStatus() == TaltefenConfigs.TOKEN_FAIL) {
                                // token failure is not handled here
                            } else if (model != null && model.getStatus() == TaltefenConfigs.FAIL) {
                                // A FAIL status shows the server's info text, and the screen stays
                                // open for another try.
                                showToast(model.getInfo(), 0);
                            }
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // subscription stays null when no request was made, for example after a validation
        // failure.
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }

    /**
     * The parameter shadows the field. The field changes only when the index matches 0 to 4, so
     * selectTag(7) hides all five marks and keeps the previous tag.
     */
    private void selectTag(int tag) {
        LogUtil.e("bm", "selectTag==" + tag);
        for (int i = 0; i < ivs.length; i++) {
            if (tag == i) {
                this.tag = tag;
                ivs[i].setVisibility(View.VISIBLE);
            } else {
                ivs[i].setVisibility(View.INVISIBLE);
            }
        }
    }
}
