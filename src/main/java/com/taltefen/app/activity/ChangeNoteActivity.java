/*
 * Lets the user rename one key and sends the new name to the server as a signed request. onCreate
 * reads the user id and token from SPUtils and the key id and current name from the intent, then
 * fills and focuses the edit field. The submit click stores the edited text in keyName and calls
 * changeKeyName. On success it posts a CHANGE_NAME KeyEvent and closes. On a TOKEN_FAIL status it
 * calls getToken, which saves a fresh token and then calls changeKeyName again with the same
 * keyName.
 */
package com.taltefen.app.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.taltefen.app.R;
import com.taltefen.app.TaltefenConfigs;
import com.taltefen.app.entity.BaseModel;
import com.taltefen.app.entity.GetTokenModel;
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
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 修改备注
 */
public class ChangeNoteActivity extends BaseActivity {

    @BindView(R.id.et_key_name)
    ClearableEditText etKeyName;
    @BindView(R.id.btnSubmit)
    TextView btnSubmit;
    @BindView(R.id.ivback)
    ImageView ivClose;
    private String user_id;
    private String keyName;
    private String keyId;
    private String token;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_key_name);
        ButterKnife.bind(this);
        // Forces the window to fill the screen in both width and height.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        user_id = (String) SPUtils.get(TaltefenConfigs.SP_USERID, "");
        token = (String) SPUtils.get(TaltefenConfigs.SP_TOKEN, "");
        keyId = getIntent().getStringExtra("keyId");
        keyName = getIntent().getStringExtra("keyName");
        LogUtil.e("bm", "ChangeNoteActivity        " + keyName + "       " + keyId);
        // If the keyName extra is absent, the concatenation puts the literal text null into the
        // field.
        etKeyName.setText("" + keyName);
        CommonUtils.moveEditTextSelection(etKeyName);
        // Focus is requested after the text is set, so the user can edit the name at once.
        etKeyName.setFocusable(true);
        etKeyName.setFocusableInTouchMode(true);
        etKeyName.requestFocus();
    }


    @OnClick({R.id.btnSubmit, R.id.ivback})
    public void click(View view) {
        switch (view.getId()) {
            case R.id.ivback:
                finish();
                break;
            case R.id.btnSubmit:
                // The edited text goes into the field, not a local, because changeKeyName and the
                // success event both read keyName, and a retry after a token refresh resends this
                // same value.
                keyName = etKeyName.getText().toString();
                if (CommonUtils.isEmpty(keyName)) {
                    showToast(getResources().getString(R.string.edit_null), 0);
                } else {
                    changeKeyName();
                }
                break;
        }
    }

    /**
     * 修改钥匙名称
     */
    private void changeKeyName() {
        // Every parameter must be in the map before getSign runs, since only the signature and the
        // user key are passed to the API call.
        Map<String, String> map = new HashMap<>();
        map.put("method", "updateLockName");
        map.put("user_id", user_id);
        map.put("lock_id", keyId);
        map.put("lockName", keyName);
        map.put("mac_no", getPhoneMac());
        map.put("token", getUserToken());

        RetrofitHelper.create(UrlHelper.HTTP_URL, ApiClient2.class).changeKeyName(getSign(map), getUserKey())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                        LogUtil.e("bm", "changeKeyName   onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e("bm", "changeKeyName   onError");
                    }

                    @Override
                    public void onNext(String jsonStr) {
                        // An empty response, or a status other than the three handled below,
                        // changes nothing on screen.
                        if (!TextUtils.isEmpty(jsonStr)) {
                            BaseModel baseModel = getGsonData(jsonStr, BaseModel.class);
                            if (baseModel != null && baseModel.getStatus() == TaltefenConfigs.SUCCESS) {
                                LogUtil.e("bm", "changeKeyName：    " + baseModel.getInfo());
                                // The event carries the key id and new name so that subscribers
                                // can update the key they show; finish then closes this screen.
                                KeyEvent changeKeyEvent = new KeyEvent();
                                changeKeyEvent.setChangeType(UrlHelper.KeyEventChangeType.CHANGE_NAME);
                                changeKeyEvent.setKeyId(keyId);
                                changeKeyEvent.setKeyName(keyName);
                                EventBusUtil.sendEvent(changeKeyEvent);
                                finish();
                            } else if (baseModel != null && baseModel.getStatus() == TaltefenConfigs.TOKEN_FAIL) {
                                // A rejected token is refreshed first; getToken calls
                                // changeKeyName again on success.
                                getToken();
                            } else if (baseModel != null && baseModel.getStatus() == TaltefenConfigs.FAIL) {
                                showToast(baseModel.getInfo(), Toast.LENGTH_SHORT);
                            }
                        }
                    }
                });
    }

    //    得到token
    public void getToken() {

        // The token request carries only the device MAC and the method name, with no user id or
        // old token.
        Map<String, String> map = new HashMap<>();
        map.put("mac_no", getPhoneMac());
        map.put("method", "getToken");
        RetrofitHelper.create(UrlHelper.HTTP_URL, ApiClient2.class).getToken(getSign(map), getUserKey())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                        LogUtil.e("bm", "联网请求onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Failure is only logged; the rename is not retried and the user sees no
                        // message.
                        LogUtil.e("bm", "联网请求onError" + e.getMessage());
                    }

                    @Override
                    public void onNext(String jsonStr) {
                        GetTokenModel tokenModel = getGsonData(jsonStr, GetTokenModel.class);
                        if (tokenModel != null && tokenModel.getStatus() == TaltefenConfigs.SUCCESS) {
                            if (tokenModel.getData() != null) {
                                // The new token is kept in the field and written to SPUtils before
                                // the rename is retried.
                                token = tokenModel.getData().getToken();
                                SPUtils.put(TaltefenConfigs.SP_TOKEN, token);
                                changeKeyName();
                            }
                        } else if (tokenModel != null) {
                            // A non-success token reply shows the server's info text and ends the
                            // flow without retrying.
                            showToast(tokenModel.getInfo(), Toast.LENGTH_SHORT);
                        }
                    }
                });
    }

}
