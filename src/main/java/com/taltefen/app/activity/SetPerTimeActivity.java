/*
 * Collects a permission type and, for a short-term permission, a start and an end time, then sends
 * an add-key-permission request for the key passed in the intent. onCreate reads the stored token
 * and user id and the phone, key name, MAC and key id extras. The type popup listener and the two
 * time pickers write the shared fields type, start_time, end_time and the two Date fields, which
 * the save click validates and addPermission sends. A successful request posts a KeyEvent and
 * closes the screen. On a token failure, getToken stores a fresh token and calls addPermission
 * again.
 */
package com.taltefen.app.activity;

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

import com.bigkoo.pickerview.TimePickerView;
import com.bigkoo.pickerview.listener.CustomListener;
import com.taltefen.app.R;
import com.taltefen.app.TaltefenConfigs;
import com.taltefen.app.entity.BaseModel;
import com.taltefen.app.entity.GetTokenModel;
import com.taltefen.app.entity.KeyEvent;
import com.taltefen.app.network.ApiClient2;
import com.taltefen.app.network.RetrofitHelper;
import com.taltefen.app.utils.UrlHelper;
import com.taltefen.app.widgets.ListPopupWindow;
import com.taltefen.library.util.CommonUtils;
import com.taltefen.library.util.DateUtil;
import com.taltefen.library.util.EventBusUtil;
import com.taltefen.library.util.LogUtil;
import com.taltefen.library.util.SPUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * add a key permission with its type and validity time
 */

public class SetPerTimeActivity extends BaseActivity {
    @BindView(R.id.title)
    TextView title;
    @BindView(R.id.ivback)
    ImageView ivback;
    @BindView(R.id.tv_choose_type)
    TextView tvChooseType;
    @BindView(R.id.tv_save)
    TextView tvSave;
    @BindView(R.id.mainLayout)
    LinearLayout mainLayout;
    @BindView(R.id.layout_time)
    LinearLayout layoutTime;
    @BindView(R.id.tv_start_time)
    TextView tvStartTime;
    @BindView(R.id.tv_end_time)
    TextView tvEndTime;
    private String keyId;
    private String keyName;
    /**
     * Holds PER_SHORT until the popup reports a choice. addPermission sends it as Rtype, and the
     * save click compares it with PER_LONG to decide whether the times must be checked.
     */
    private String type = TaltefenConfigs.PER_SHORT;
    private String mac;
    private ListPopupWindow listPopupWindow;
    /**
     * These Dates are what isTimeAccess validates. start_time and end_time are the formatted
     * strings sent to the server, or "0" for long-term.
     */
    private Date startDateForChange;
    private Date endDateForChange;
    private String start_time;
    private String end_time;
    /**
     * The pickers are kept in fields so that the custom Submit and Cancel buttons built in
     * customLayout can call returnData and dismiss on the same instance that was shown.
     */
    private TimePickerView timePickerStartForChange;
    private TimePickerView timePickerEndForChange;
    private String user_id;
    private String tel;
    private String token;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_per_time);
        ButterKnife.bind(this);
        // Defaults to an empty string when nothing is stored. getToken replaces this value and
        // writes the new one back to SPUtils.
        token = (String) SPUtils.get(TaltefenConfigs.SP_TOKEN, "");
        tel = getIntent().getStringExtra("tel");
        keyName = getIntent().getStringExtra("keyName");
        mac = getIntent().getStringExtra("mac");
        keyId = getIntent().getStringExtra("keyId");
        user_id = (String) SPUtils.get(TaltefenConfigs.SP_USERID, "");
        title.setText(keyName + "");
        listPopupWindow = new ListPopupWindow(this);
        // An empty value is ignored. The first typeList entry switches to long-term: the time rows
        // are hidden and both times become "0". Any other value switches to short-term, keeps the
        // dates already picked and fills a missing one with DateUtil.getInitTime(0) or
        // getInitTime(30). The time text views are left unchanged.
        listPopupWindow.setOnPopupListener(new ListPopupWindow.OnPopPupListener() {
            @Override
            public void onChange(String value) {
                if (!TextUtils.isEmpty(value)) {
                    tvChooseType.setText(value);
                    tvChooseType.setTextColor(getResources().getColor(R.color.app_black_txt));
                    if (value.equals("长期")) {
                        type = TaltefenConfigs.PER_LONG;
                        layoutTime.setVisibility(View.GONE);
                        start_time = "0";
                        end_time = "0";
                    } else {
                        type = TaltefenConfigs.PER_SHORT;
                        layoutTime.setVisibility(View.VISIBLE);
                        startDateForChange = startDateForChange == null ? DateUtil.getInitTime(0) : startDateForChange;
                        endDateForChange = endDateForChange == null ? DateUtil.getInitTime(30) : endDateForChange;
                        start_time = CommonUtils.getCurrentLongTime2(startDateForChange);
                        end_time = CommonUtils.getCurrentLongTime2(endDateForChange);
                    }
                }
            }
        });
        // The labels are passed to the popup in this order. onChange compares the chosen label
        // with the first entry's literal, so the two strings must stay identical.
        String[] typeList = new String[]{"长期","临时"};
        listPopupWindow.setItemData(typeList, "长期");
    }

    @OnClick({R.id.tv_choose_type, R.id.tv_save, R.id.ivback, R.id.tv_start_time, R.id.tv_end_time})
    public void click(View view) {
        switch (view.getId()) {
            case R.id.ivback:
                finish();
                break;
            case R.id.tv_choose_type:
                // The save button is made visible only here, so a save needs the type popup to
                // have been opened at least once.
                tvSave.setVisibility(View.VISIBLE);
                initPop(tvChooseType.getText().toString());
                break;
            case R.id.tv_start_time:
                showStartTimePickerForChange();
                break;
            case R.id.tv_end_time:
                showEndTimePickerForChange();
                break;
            case R.id.tv_save:
                // Long-term saves at once with both times "0". Short-term needs both time labels
                // changed from their placeholder text, which only the pickers change, and then
                // isTimeAccess must pass. Choosing short-term in the popup fills the Date fields
                // but leaves the labels on the placeholder.
                if (type == TaltefenConfigs.PER_LONG) {
                    addPermission();
                } else {
                    if (tvStartTime.getText().toString().equals("选择时间")) {
                        showToast("请选择开始时间", 0);
                    } else if (tvEndTime.getText().toString().equals("选择时间")) {
                        showToast("请选择结束时间", 0);
                    } else {
                        if (isTimeAccess(startDateForChange, endDateForChange)) {
                            addPermission();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * time picker for the start time
     */
    private void showStartTimePickerForChange() {
        // A new picker is built on every tap. It starts at the current time, is limited to
        // DateUtil.getStartDate() through getEndDate(), shows all six date and time columns with
        // empty labels and cyclic wheels, and is not closed by taps outside it.
        timePickerStartForChange = new TimePickerView.Builder(SetPerTimeActivity.this, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                // The picked date is kept for isTimeAccess. The same formatted string is shown in
                // the label and later sent as start_at, and the colour change marks the row as
                // chosen.
                startDateForChange = date;
                start_time = CommonUtils.getCurrentLongTime2(date);
                tvStartTime.setText(start_time + "");
                tvStartTime.setTextColor(getResources().getColor(R.color.app_black_txt));

            }
        }).setContentSize(14).setDividerColor(getResources().getColor(R.color.white)).setLineSpacingMultiplier(2.0f)
                .setTextColorCenter(getResources().getColor(R.color.app_black))
                .setBgColor(getResources().getColor(R.color.white))
                .setType(new boolean[]{true, true, true, true, true, true})
                .setLabel("", "", "", "", "", "").isCenterLabel(false)
                .setDate(Calendar.getInstance())
                .setOutSideCancelable(false)
                .isCyclic(true)
                .setRangDate(DateUtil.getStartDate(), DateUtil.getEndDate())
                .setLayoutRes(R.layout.dialog_setting, new CustomListener() {
                    @Override
                    public void customLayout(View v) {
                        TextView btnSubmit = (TextView) v.findViewById(R.id.btnSubmit);
                        btnSubmit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // returnData pushes the wheel's current value into onTimeSelect
                                // before the picker closes. Cancel only dismisses, leaving the
                                // earlier start values in place.
                                timePickerStartForChange.returnData();
                                timePickerStartForChange.dismiss();
                            }
                        });
                        TextView btnCancel = (TextView) v.findViewById(R.id.btnCancel);
                        btnCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                timePickerStartForChange.dismiss();
                            }
                        });
                    }
                })
                .isDialog(false)
                .build();
        timePickerStartForChange.show();
    }

    /**
     * time picker for the end time
     */
    private void showEndTimePickerForChange() {
        // Mirrors the start picker, but the selection writes endDateForChange, end_time and the
        // end label instead.
        timePickerEndForChange = new TimePickerView.Builder(SetPerTimeActivity.this, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                // Kept for isTimeAccess; end_time is what gets sent as end_at.
                endDateForChange = date;
                end_time = CommonUtils.getCurrentLongTime2(date);
                tvEndTime.setText(end_time + "");
                tvEndTime.setTextColor(getResources().getColor(R.color.app_black_txt));

            }
        }).setContentSize(14).setDividerColor(getResources().getColor(R.color.white)).setLineSpacingMultiplier(2.0f)
                .setTextColorCenter(getResources().getColor(R.color.app_black))
                .setBgColor(getResources().getColor(R.color.white))
                .setType(new boolean[]{true, true, true, true, true, true})
                .setLabel("", "", "", "", "", "").isCenterLabel(false)
                .setDate(Calendar.getInstance())
                .setOutSideCancelable(false)
                .isCyclic(true)
                .setRangDate(DateUtil.getStartDate(), DateUtil.getEndDate())
                .setLayoutRes(R.layout.dialog_setting, new CustomListener() {
                    @Override
                    public void customLayout(View v) {
                        TextView btnSubmit = (TextView) v.findViewById(R.id.btnSubmit);
                        btnSubmit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Submit delivers the selection to onTimeSelect before closing;
                                // Cancel keeps the previous end values.
                                timePickerEndForChange.returnData();
                                timePickerEndForChange.dismiss();
                            }
                        });
                        TextView btnCancel = (TextView) v.findViewById(R.id.btnCancel);
                        btnCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                timePickerEndForChange.dismiss();
                            }
                        });
                    }
                })
                .isDialog(false)
                .build();
        timePickerEndForChange.show();
    }

    /**
     * show the permission type popup
     *
     * @param txt currently selected type
     */
    private void initPop(String txt) {
        // The popup is anchored to mainLayout and gets the current label text, which is either a
        // type chosen earlier or the row's initial text.
        listPopupWindow.show(mainLayout, txt);
    }

    /**
     * add permission
     */
    private void addPermission() {
        // The "method" entry names the server action. The whole map goes through getSign, together
        // with getUserKey(), to addKeyPermission, so every request value has to be placed in this
        // map.
        Map<String, String> map = new HashMap<>();
        map.put("method", "addViceLockv2");
        map.put("user_id", user_id);
        map.put("vicMobile", tel);
        map.put("mac_no", getPhoneMac());
        map.put("mac", mac);
        map.put("lockName", keyName);
        map.put("lock_id", keyId);
        // Rtype comes from type. start_at and end_at carry "0" for long-term, or the formatted
        // picker or default times for short-term.
        map.put("Rtype", type);
        map.put("start_at", start_time);
        map.put("end_at", end_time);
        // The token is read through getUserToken() at call time rather than from the token field.
        map.put("token", getUserToken());
        RetrofitHelper.create(UrlHelper.HTTP_URL, ApiClient2.class)
                .addKeyPermission(getSign(map), getUserKey())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                        LogUtil.e("bm", "添加授权联网请求onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e("bm", "添加授权联网请求onError" + e.getMessage());
                        showToast(getResources().getString(R.string.service_error), 0);
                    }

                    @Override
                    public void onNext(String jsonStr) {
                        // An empty response is ignored. SUCCESS shows a toast, posts a KeyEvent
                        // and closes the screen. TOKEN_FAIL fetches a new token, and getToken then
                        // calls addPermission again. FAIL shows the server's info. Any other
                        // status does nothing, and a network error shows service_error.
                        if (!TextUtils.isEmpty(jsonStr)) {
                            // A response that getGsonData cannot turn into a model gives null and
                            // falls through every branch without effect.
                            BaseModel model = getGsonData(jsonStr, BaseModel.class);
                            if (model != null && model.getStatus() == TaltefenConfigs.SUCCESS) {
                                showToast(getResources().getString(R.string.add_key_permission_success), 0);
                                KeyEvent changeKeyEvent = new KeyEvent();
                                // The event kind is derived from the times rather than from type:
                                // both "0", as set by the long-term choice, gives ADD_PER_LONG,
                                // and anything else gives ADD_PER_SHORT.
                                if(start_time.equals("0")&&end_time.equals("0")) {
                                    changeKeyEvent.setChangeType(UrlHelper.KeyEventChangeType.ADD_PER_LONG);
                                }else {
                                    changeKeyEvent.setChangeType(UrlHelper.KeyEventChangeType.ADD_PER_SHORT);
                                }
                                EventBusUtil.sendEvent(changeKeyEvent);
                                finish();
                            } else if (model != null && model.getStatus() == TaltefenConfigs.TOKEN_FAIL) {
                                getToken();
                            } else if(model != null && model.getStatus() == TaltefenConfigs.FAIL){
                                showToast(model.getInfo(),0);
                            }
                        }

                    }
                });
    }

    /**
     * Requests a new token with only mac_no and method in the signed map. A SUCCESS status with
     * data stores the token in the field and in SPUtils, then retries addPermission. SUCCESS
     * without data does nothing, any other parsed status shows the server's info, and a network
     * error is only logged.
     */
    public void getToken() {
        Map<String, String> map = new HashMap<>();
        map.put("mac_no", getPhoneMac());
        map.put("method", "getToken");
        RetrofitHelper.create(UrlHelper.HTTP_URL, ApiClient2.class)
                .getToken(getSign(map), getUserKey())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                        LogUtil.e("bm", "联网请求onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e("bm", "联网请求onError" + e.getMessage());

                    }

                    @Override
                    public void onNext(String jsonStr) {
                        GetTokenModel tokenModel = getGsonData(jsonStr, GetTokenModel.class);
                        if (tokenModel != null && tokenModel.getStatus() == TaltefenConfigs.SUCCESS) {
                            if (tokenModel.getData() != null) {
                                token = tokenModel.getData().getToken();
                                SPUtils.put(TaltefenConfigs.SP_TOKEN, token);
                                // The retry builds a fresh request, so it sends the current type
                                // and times again.
                                addPermission();
                            }

                        }else if (tokenModel != null) {
                            showToast(tokenModel.getInfo(),0);
                        }

                    }
                });
    }
    /**
     * Returns true only when both dates are set, the current time is before end, and start is
     * before end. Each missing date shows its own toast, so both show when both are null. Example:
     * start 10:00, end 09:00, now 08:00 passes the end check but fails start<end and shows
     * validity_time_ills. Equal start and end also fail because compareTo returns 0. A start
     * already in the past is accepted.
     */
    private boolean isTimeAccess(Date start,Date end){
        boolean result = false;
        if(start == null){
            showToast(getResources().getString(R.string.access_start),0);
        }
        if(end == null){
            showToast(getResources().getString(R.string.access_end),0);
        }
        if(start != null&&end != null){
            Date curDate = DateUtil.getCurDate();
            // Any end at or before now fails here with access_time_end, whatever the start is.
            if(curDate.compareTo(end)<0){
                if(start.compareTo(end)<0){
                    result = true;
                }else {
                    showToast(getResources().getString(R.string.validity_time_ills),0);
                }
            }else {
                showToast(getResources().getString(R.string.access_time_end),0);
            }

        }
        return result;
    }

}
