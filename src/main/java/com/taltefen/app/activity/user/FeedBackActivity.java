/*
 * Lets a signed-in user send a feedback text of at most 300 characters. A text watcher keeps a
 * live character counter. The submit click checks the network, emptiness and length, then submit
 * sends the text with the user id, device MAC and token through the Retrofit client. The server's
 * status decides whether the screen closes, sends the user to the login screen or shows the
 * server's message.
 */
package com.taltefen.app.activity.user;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.taltefen.app.R;
import com.taltefen.app.TaltefenConfigs;
import com.taltefen.app.activity.BaseActivity;
import com.taltefen.app.entity.BaseModel;
import com.taltefen.app.network.ApiClient2;
import com.taltefen.app.network.RetrofitHelper;
import com.taltefen.app.utils.UrlHelper;
import com.taltefen.library.util.SPUtils;

import java.util.HashMap;
import java.util.Map;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class FeedBackActivity extends BaseActivity {


    @BindView(R.id.ivback)
    ImageView ivback;
    @BindView(R.id.title)
    TextView title;
    @BindView(R.id.et_your_subject_feedback)
    EditText etYourSubjectFeedback;
    @BindView(R.id.tv_submit)
    TextView tvSubmit;
    @BindView(R.id.tv_number)
    TextView tvNumber;

    private String token;
    private String user_id;
    private String content = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        ButterKnife.bind(this);
        title.setText(getResources().getString(R.string.feed_back));

        // Read once at creation from shared preferences. When no user id has been saved it is an
        // empty string, and that is sent as is.
        user_id = (String) SPUtils.get(TaltefenConfigs.SP_USERID, "");
        token = (String) SPUtils.get(TaltefenConfigs.SP_TOKEN, "");

        etYourSubjectFeedback.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The counter counts the raw text, spaces included; for example, 120 characters
                // show "120/300". Past 300 the number is replaced by an ellipsis, but typing
                // itself is not blocked here.
                if (s.length() <= 300){
                    tvNumber.setText(s.length() + "/300");
                }else {
                    tvNumber.setText("……" + "/300");
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }


    @OnClick({R.id.ivback,R.id.tv_submit})
    public void click(View view) {
        switch (view.getId()) {
            case R.id.ivback: // 返回
                finish();
                break;
            case R.id.tv_submit: // 提交
                if (!isNetworkConnected(this)) {
                    showNoNetworkToast();
                }else {
                    // The text is trimmed before the checks, so text made only of spaces counts as
                    // empty. Leading and trailing spaces also don't count toward the 300 limit.
                    content = etYourSubjectFeedback.getText().toString().trim();
                    if (!content.equals("")){
                        if (content.length() <= 300){
                            submit();
                        }else {
                            showToast("最多只能输入300字哦~", Toast.LENGTH_SHORT);
                        }
                    }else {
                        showToast(getResources().getString(R.string.feed_back_null),Toast.LENGTH_SHORT);
                    }
                }


                break;
        }
    }

    private void submit() {

        Map<String, String> map = new HashMap<>();
        // The method entry selects the server operation. The map is not sent field by field: the
        // request's two arguments are getSign(map) and getUserKey().
        map.put("method", "AddRsUserOpinion");
        map.put("user_id", user_id);
        map.put("opinion", ""+content);
        map.put("mac_no", getPhoneMac());
        map.put("token", getUserToken());

        ApiClient2 apiService2 = RetrofitHelper.create(UrlHelper.HTTP_URL, ApiClient2.class);
        // The request runs on the IO scheduler and the reply is handled on the main thread, which
        // the toasts and finish calls below need.
        apiService2.addRsUserOpinion(getSign(map),getUserKey()).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Any failure of the request ends here with a generic service-error toast;
                        // the screen stays open with the text intact so the user can retry.
                        showToast(getResources().getString(R.string.service_error), Toast.LENGTH_SHORT);
                    }

                    @Override
                    public void onNext(String jsonStr) {
                        // An empty body, a null model or a status other than the three checked
                        // ones leaves the screen unchanged with no message.
                        if (!TextUtils.isEmpty(jsonStr)) {
                            BaseModel baseModel = getGsonData(jsonStr, BaseModel.class);
                            if (baseModel != null&&baseModel.getStatus()==TaltefenConfigs.SUCCESS) {
                                showToast(getResources().getString(R.string.submit_success), Toast.LENGTH_SHORT);
                                finish();
                            }else if (baseModel != null&&baseModel.getStatus()==TaltefenConfigs.TOKEN_FAIL) {
                                // A token-failure status opens the login screen and closes this
                                // one, dropping the typed feedback.
                                skipToNext(LoginInputTelActivity.class);
                                finish();
                            }else if (baseModel != null&&baseModel.getStatus()==TaltefenConfigs.FAIL) {
                                showToast(baseModel.getInfo(), Toast.LENGTH_SHORT);
                            }
                        }
                    }
                });
    }
}
