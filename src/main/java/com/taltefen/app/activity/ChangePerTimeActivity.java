/*
 * Edits the start and end times of one authorization, or revokes it, through signed server
 * requests. initView reads the key name, key id, access_id and both time strings from the intent
 * and parses the strings into Dates. Each picker updates a Date and its string together: the Dates
 * feed isTimeAccess, and the strings are what updateLockDateTime sends. The revoke path goes
 * through a confirm dialog before calling deleteLockByAccessid. Either request, on success, posts
 * a KeyEvent that carries access_id and then closes the screen.
 */
package com.taltefen.app.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bigkoo.pickerview.TimePickerView;
import com.bigkoo.pickerview.listener.CustomListener;
import com.taltefen.app.R;
import com.taltefen.app.TaltefenConfigs;
import com.taltefen.app.entity.BaseModel;
import com.taltefen.app.entity.KeyEvent;
import com.taltefen.app.network.ApiClient2;
import com.taltefen.app.network.RetrofitHelper;
import com.taltefen.app.utils.UrlHelper;
import com.taltefen.app.widgets.DialogDeleteKey;
import com.taltefen.library.util.CommonUtils;
import com.taltefen.library.util.DateUtil;
import com.taltefen.library.util.EventBusUtil;
import com.taltefen.library.util.LogUtil;
import com.taltefen.library.util.SPUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 修改时效界面
 * Edits the start and end time of one authorization, identified by access_id, or revokes it.
 */
public class ChangePerTimeActivity extends BaseActivity {

    @BindView(R.id.ivback)
    ImageView ivback;
    @BindView(R.id.title)
    TextView title;
    @BindView(R.id.tv_start_time)
    TextView tvStartTime;
    @BindView(R.id.tv_end_time)
    TextView tvEndTime;
    @BindView(R.id.tv_save)
    TextView tvSave;
    @BindView(R.id.tv_delete_per)
    TextView tvDeletePer;
    @BindView(R.id.layout_time)
    LinearLayout layoutTime;
    @BindView(R.id.layout_logout_key)
    RelativeLayout layoutLogoutKey;

    private String keyName;
    private String keyId;
    private String user_id;
    private String access_id;
    /**
     * Sent as start_at; it holds either the intent value or the picker's formatted choice, and it
     * changes together with startDateForChange.
     */
    private String start_time;
    private String end_time;
    /**
     * Used only for validation in isTimeAccess; stays null when there is no intent time to parse
     * until the user picks a time.
     */
    private Date startDateForChange;
    private Date endDateForChange;
    /**
     * Kept as a field because the custom layout's button listeners must reach the picker instance;
     * a new one is built on each tap.
     */
    private TimePickerView timePickerStartForChange;
    private TimePickerView timePickerEndForChange;
    private DialogDeleteKey dialogDeleteKey;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_per_time);
        ButterKnife.bind(this);
        initView();
        // The dialog listeners read access_id when they are clicked, not when they are created.
        initDeleteDialog();
    }

    private void initDeleteDialog() {
        dialogDeleteKey = new DialogDeleteKey(this);
        dialogDeleteKey.setTitle("确定取消授权？");
        dialogDeleteKey.setContent("取消授权后，该钥匙无法再使用！");
        dialogDeleteKey.setNegativeListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialogDeleteKey.dismiss();
            }
        });
        dialogDeleteKey.setPositiveListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With no access_id, confirming does nothing and the dialog stays open.
                if (!CommonUtils.isEmpty(access_id)) {
                    deleteOnePermission();
                }
            }
        });

    }

    private void initView() {
        user_id = (String) SPUtils.get(TaltefenConfigs.SP_USERID, "");
        keyName = getIntent().getStringExtra("keyName");
        keyId = getIntent().getStringExtra("keyId");
        // access_id names the authorization that both the update and the delete requests act on.
        access_id = getIntent().getStringExtra("access_id");
        LogUtil.e("bm", "access_id----------" + access_id);
        start_time = getIntent().getStringExtra("start_time");
        end_time = getIntent().getStringExtra("end_time");
        // Intent times must match this pattern. Both parses share one try, so if start_time fails
        // or is missing, end is not parsed either and stays null. isTimeAccess then blocks saving
        // until a time is picked.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            startDateForChange = format.parse(start_time);
            endDateForChange = format.parse(end_time);
        } catch (ParseException | NullPointerException e) {
            e.printStackTrace();
        }
        title.setText(keyName);
        // A missing extra shows as the text null, while the color check below tests the raw
        // string, so it turns gray.
        tvStartTime.setText("" + start_time);
        tvEndTime.setText("" + end_time);
        if (TextUtils.isEmpty(start_time)) {
            tvStartTime.setTextColor(getResources().getColor(R.color.app_gray_txt));
        } else {
            tvStartTime.setTextColor(getResources().getColor(R.color.app_black_txt));
        }
        if (TextUtils.isEmpty(end_time)) {
            tvEndTime.setTextColor(getResources().getColor(R.color.app_gray_txt));
        } else {
            tvEndTime.setTextColor(getResources().getColor(R.color.app_black_txt));
        }
        // An authorization without both times hides the time rows and the save button, which
        // leaves only revoking.
        if (CommonUtils.isEmpty(start_time) || CommonUtils.isEmpty(end_time)) {
            layoutTime.setVisibility(View.GONE);
            tvSave.setVisibility(View.GONE);
        } else {
            layoutTime.setVisibility(View.VISIBLE);
            tvSave.setVisibility(View.VISIBLE);
        }
    }

    @OnClick({R.id.ivback, R.id.tv_start_time, R.id.tv_end_time, R.id.tv_save, R.id.layout_logout_key})
    public void click(View view) {
        switch (view.getId()) {
            case R.id.ivback:
                finish();
                break;
            case R.id.tv_start_time:
                showStartTimePickerForChange();
                break;
            case R.id.tv_end_time:
                showEndTimePickerForChange();
                break;
            case R.id.tv_save:
                // Validation reads the Date fields, but the request sends the string fields; the
                // pickers keep the two in step.
                if (isTimeAccess(startDateForChange, endDateForChange)) {
                    changeOnePermission();
                }
                break;
            case R.id.layout_logout_key:
                LogUtil.e("bm", "删除钥匙");
                dialogDeleteKey.show();
                break;
        }
    }

    /**
     * 修改授权时效
     */
    private void changeOnePermission() {
        Map<String, String> map = new HashMap<>();
        map.put("method", "updateLockDateTime");
        map.put("user_id", user_id);
        map.put("lock_id", keyId);
        map.put("access_id", access_id);
        // The times are sent as strings exactly as held, whether taken from the intent or
        // formatted by CommonUtils.getCurrentLongTime2.
        map.put("start_at", start_time);
        map.put("end_at", end_time);
        map.put("mac_no", getPhoneMac());
        map.put("token", getUserToken());
        RetrofitHelper.create(UrlHelper.HTTP_URL, ApiClient2.class).updateKeyPermission(getSign(map), getUserKey())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e("bm", "联网请求onError" + e.getMessage());
                        // A network failure shows a generic service error and keeps the screen
                        // open.
                        showToast(getResources().getString(R.string.service_error), Toast.LENGTH_SHORT);
                    }

                    @Override
                    public void onNext(String jsonStr) {
                        if (!TextUtils.isEmpty(jsonStr)) {
                            BaseModel keyModel = getGsonData(jsonStr, BaseModel.class);
                            if (keyModel != null && keyModel.getStatus() == TaltefenConfigs.SUCCESS) {
                                // The event carries access_id and the new start and end strings so
                                // that subscribers can update that authorization's shown validity.
                                KeyEvent keyEvent = new KeyEvent();
                                keyEvent.setChangeType(UrlHelper.KeyEventChangeType.CHANGE_PER_TIME);
                                keyEvent.setAccess_id(access_id);
                                keyEvent.setStart_at(start_time);
                                keyEvent.setEnd_at(end_time);
                                EventBusUtil.sendEvent(keyEvent);
                                finish();
                            } else if (keyModel != null) {
                                // A non-success reply shows the server's info text and leaves the
                                // screen open for another try.
                                showToast(keyModel.getInfo(), Toast.LENGTH_SHORT);
                            }
                        }
                    }
                });


    }

    /**
     * 时间合理性判断
     *
     * @param startDateForChange 授权起始时间
     * @param endDateForChange   授权截止时间
     */
    private boolean isTimeAccess(Date startDateForChange, Date endDateForChange) {
        // Every failing check shows its own toast, and a missing start and a missing end can both
        // show. The end must be later than DateUtil.getCurDate(), and that is checked before the
        // ordering of start and end. For example, start 10:00 and end 09:00 tomorrow gives
        // validity_time_ills, and any end that has passed gives access_time_end even if start is
        // after it. Equal start and end are rejected because compareTo returns 0. A start in the
        // past is accepted.
        boolean isTimeEffective = false;
        if (startDateForChange == null) {
            showToast(getResources().getString(R.string.access_start), Toast.LENGTH_SHORT);
        }
        if (endDateForChange == null) {
            showToast(getResources().getString(R.string.access_end), Toast.LENGTH_SHORT);
        }
        if (startDateForChange != null && endDateForChange != null) {
            if (DateUtil.getCurDate().compareTo(endDateForChange) < 0) {
                if (startDateForChange.compareTo(endDateForChange) < 0) {
                    isTimeEffective = true;
                } else {
                    showToast(getResources().getString(R.string.validity_time_ills), Toast.LENGTH_SHORT);
                }
            } else {
                showToast(getResources().getString(R.string.access_time_end), Toast.LENGTH_SHORT);
            }
        }
        return isTimeEffective;
    }

    /**
     * 选择授权起始时间
     */

    private void showStartTimePickerForChange() {
        // The wheels open at the current time, not at the stored start, and a tap outside does not
        // close them.
        timePickerStartForChange = new TimePickerView.Builder(this, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                // The Date and the formatted string are set together so that validation and the
                // request use the same chosen time.
                startDateForChange = date;
                start_time = CommonUtils.getCurrentLongTime2(date);
                tvStartTime.setText("" + start_time);
            }
        })
                .setContentSize(14)
                .setDividerColor(getResources().getColor(R.color.white))
                .setLineSpacingMultiplier(2.0f)
                .setTextColorCenter(getResources().getColor(R.color.app_black))
                .setBgColor(getResources().getColor(R.color.white))
                .setType(new boolean[]{true, true, true, true, true, true})
                .setLabel("", "", "", "", "", "")
                .isCenterLabel(false)
                .setDate(Calendar.getInstance())
                .setOutSideCancelable(false)
                .isCyclic(true)
                .setRangDate(DateUtil.getStartDate(), DateUtil.getEndDate())
                .setLayoutRes(R.layout.dialog_setting, new CustomListener() {
                    public void customLayout(View v) {
                        TextView btnSubmit = (TextView) v.findViewById(R.id.btnSubmit);
                        btnSubmit.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // returnData fires onTimeSelect before dismiss closes the picker.
                                timePickerStartForChange.returnData();
                                timePickerStartForChange.dismiss();
                            }
                        });
                        TextView btnCancel = (TextView) v.findViewById(R.id.btnCancel);
                        btnCancel.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // Cancel keeps the previous start values unchanged.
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
     * 选择授权截止时间
     */
    private void showEndTimePickerForChange() {
        // Built the same way as the start picker, except that it writes endDateForChange, end_time
        // and tvEndTime.
        timePickerEndForChange = new TimePickerView.Builder(this, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                //选中事件回调
                endDateForChange = date;
                // Both values change together, as in the start picker, so that the saved end_at
                // matches the end that was validated.
                end_time = CommonUtils.getCurrentLongTime2(date);
                tvEndTime.setText("" + end_time);
            }
        })
                .setContentSize(14)
                .setDividerColor(getResources().getColor(R.color.white))
                .setLineSpacingMultiplier(2.0f)
                .setTextColorCenter(getResources().getColor(R.color.app_black))
                .setBgColor(getResources().getColor(R.color.white))
                .setType(new boolean[]{true, true, true, true, true, true})
                .setLabel("", "", "", "", "", "")
                .isCenterLabel(false)
                .setDate(Calendar.getInstance())
                .setOutSideCancelable(false)
                .isCyclic(true)
                .setRangDate(DateUtil.getStartDate(), DateUtil.getEndDate())
                .setLayoutRes(R.layout.dialog_setting, new CustomListener() {

                    public void customLayout(View v) {
                        TextView btnSubmit = (TextView) v.findViewById(R.id.btnSubmit);
                        btnSubmit.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // Delivers the chosen end to onTimeSelect, then closes the picker.
                                timePickerEndForChange.returnData();
                                timePickerEndForChange.dismiss();
                            }
                        });
                        TextView btnCancel = (TextView) v.findViewById(R.id.btnCancel);
                        btnCancel.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // Cancel keeps the previous end values unchanged.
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
     * 删除此次授权
     */
    private void deleteOnePermission() {
        //删除
        Map<String, String> map = new HashMap<>();
        // Revoking needs only access_id; unlike the update, no user id or lock id is sent.
        map.put("method", "deleteLockByAccessid");
        map.put("access_id", access_id);
        map.put("mac_no", getPhoneMac());
        map.put("token", getUserToken());

        RetrofitHelper.create(UrlHelper.HTTP_URL, ApiClient2.class).delKeyPermission(getSign(map), getUserKey())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // The confirm dialog stays open behind the toast.
                        LogUtil.e("bm", "联网请求onError" + e.getMessage());
                        showToast(getResources().getString(R.string.service_error), Toast.LENGTH_SHORT);
                    }

                    @Override
                    public void onNext(String jsonStr) {
                        if (!TextUtils.isEmpty(jsonStr)) {
                            BaseModel keyModel = getGsonData(jsonStr, BaseModel.class);
                            if (keyModel != null && keyModel.getStatus() == TaltefenConfigs.SUCCESS) {
                                showToast(getResources().getString(R.string.delete_success), Toast.LENGTH_SHORT);
                                // The confirm dialog is dismissed only after the server reports
                                // success.
                                dialogDeleteKey.dismiss();
                                KeyEvent keyEvent = new KeyEvent();
                                // DEL_PER_SHORT marks an authorization that had both times and
                                // DEL_PER_LONG marks one that did not, judged from the current
                                // strings, which a picker may have changed.
                                if (!CommonUtils.isEmpty(start_time) && !CommonUtils.isEmpty(end_time)) {
                                    keyEvent.setChangeType(UrlHelper.KeyEventChangeType.DEL_PER_SHORT);
                                } else {
                                    keyEvent.setChangeType(UrlHelper.KeyEventChangeType.DEL_PER_LONG);
                                }

                                // Only access_id and the change type are set, which is enough for
                                // subscribers to find and remove the authorization.
                                keyEvent.setAccess_id(access_id);
                                EventBusUtil.sendEvent(keyEvent);
                                finish();
                            } else if (keyModel != null) {
                                // The server's info text is shown, and the confirm dialog stays
                                // open for another try.
                                showToast(keyModel.getInfo(), Toast.LENGTH_SHORT);
                            }
                        }
                    }
                });


    }
}
