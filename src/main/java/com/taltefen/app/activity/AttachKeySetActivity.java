/*
 * Settings screen for one shared key. It shows the key name in the title, opens
 * ChangeKeyInfoActivity for renaming and deletes the key through a confirmation dialog and a
 * signed server request. Launch extras supply the key's mac, id, name, colour and access_id, and
 * the user id and the currently saved device mac come from SPUtils. A rename comes back as a
 * CHANGE_NAME KeyEvent, which refreshes the title and the cached name and colour. A successful
 * delete clears the saved device info when it belongs to this key, broadcasts DEL_ATTACHKEY with
 * the mac and closes the screen.
 */
package com.taltefen.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.taltefen.app.R;
import com.taltefen.app.TaltefenConfigs;
import com.taltefen.app.activity.addkey.ChangeKeyInfoActivity;
import com.taltefen.app.entity.BaseModel;
import com.taltefen.app.entity.KeyEvent;
import com.taltefen.app.network.ApiClient2;
import com.taltefen.app.network.RetrofitHelper;
import com.taltefen.app.utils.AppCommUtil;
import com.taltefen.app.utils.UrlHelper;
import com.taltefen.app.widgets.DialogDeleteKey;
import com.taltefen.library.util.CommonUtils;
import com.taltefen.library.util.EventBusUtil;
import com.taltefen.library.util.LogUtil;
import com.taltefen.library.util.SPUtils;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AttachKeySetActivity extends BaseActivity {

    @BindView(R.id.ivback)
    ImageView ivback;
    @BindView(R.id.title)
    TextView title;
    @BindView(R.id.layout_change_keyname)
    RelativeLayout layoutChangeKeyname;
    @BindView(R.id.layout_logout_key)
    RelativeLayout layoutLogoutKey;

    /**
     * sp_mac is the mac saved as the current Bluetooth device; after a delete it is compared with
     * this key's mac.
     */
    private String user_id,keyName,keyColor,mac,keyId,sp_mac,access_id,forever_key;
    /**
     * Built once in onCreate and reused each time the delete row is tapped.
     */
    private DialogDeleteKey dialogDeleteKey;


    //EventBus
    @Override
    public void onStart() {
        super.onStart();
        EventBusUtil.register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusUtil.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMain(KeyEvent msg) {
        if (msg != null) {
            if (msg.getChangeType() == UrlHelper.KeyEventChangeType.CHANGE_NAME) {
                LogUtil.e("bm", "修改钥匙=" + msg.getKeyName());
                title.setText("(" + msg.getKeyName() + ") " + AttachKeySetActivity.this.getResources().getString(R.string.setting));
                keyName = msg.getKeyName();
                keyColor = msg.getKeyColor();
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attachkey_set);

        ButterKnife.bind(this);

        user_id = (String) SPUtils.get(TaltefenConfigs.SP_USERID, "");
        sp_mac = (String) SPUtils.get(TaltefenConfigs.SP_MAC, "");

        mac = getIntent().getStringExtra("mac");
        keyId = getIntent().getStringExtra("keyId");
        keyName = getIntent().getStringExtra("keyName");
        keyColor = getIntent().getStringExtra("keyColor");
        access_id = getIntent().getStringExtra("access_id");
        forever_key = getIntent().getStringExtra("forever_key");

        // A missing keyName extra makes the title read "(null) " followed by the setting text.
        title.setText("(" + keyName + ") " + AttachKeySetActivity.this.getResources().getString(R.string.setting));

        dialogDeleteKey = new DialogDeleteKey(this);
        dialogDeleteKey.setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogDeleteKey.dismiss();
            }
        });
        dialogDeleteKey.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an empty access_id the confirm button does nothing and the dialog stays
                // open.
                if (!CommonUtils.isEmpty(access_id)) {
                    delKey();
                }
            }
        });
    }

    @OnClick({R.id.ivback,  R.id.layout_change_keyname,R.id.layout_logout_key})
    public void click(View view) {
        switch (view.getId()) {
            case R.id.ivback:
                finish();
                break;
            case R.id.layout_change_keyname:
                // Sends the current keyName and keyColor, which may already reflect earlier rename
                // events.
                Intent intent2 = new Intent(this, ChangeKeyInfoActivity.class);
                intent2.putExtra("keyId", keyId);
                intent2.putExtra("keyName", keyName);
                intent2.putExtra("keyColor", keyColor);
                startActivity(intent2);
                break;
            case R.id.layout_logout_key:
                dialogDeleteKey.show();
                break;
        }
    }


    /*
    * 删除所分享的钥匙
    * */
    private void delKey(){
        // getSign sorts these four entries by key into "access_id=…&mac_no=…&method=…&token=…" and
        // DES-encrypts that string. The key it uses, from getUserKey, is also sent as the second
        // argument.
        Map<String,String> params = new HashMap<>();
        params.put("method","deleteLockByAccessid");
        params.put("access_id",""+access_id);
        params.put("mac_no",getPhoneMac());
        params.put("token",getUserToken());
        // The request runs on the io scheduler and results come back on the main thread, where the
        // dialog and toasts are updated.
        RetrofitHelper.create(UrlHelper.HTTP_URL, ApiClient2.class).delKeyPermission(getSign(params),getUserKey())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // A network or stream error closes the dialog and shows the generic
                        // service error.
                        LogUtil.e("bm","联网请求onError"+e.getMessage());
                        dialogDeleteKey.dismiss();
                        showToast(AttachKeySetActivity.this.getResources().getString(R.string.service_error), 0);
                    }

                    @Override
                    public void onNext(String s) {
//                        status		状态	是	int	1成功，0失败
//                        info		返回信息	是	string
                        if (!TextUtils.isEmpty(s)) {
                            BaseModel keyModel= getGsonData(s,BaseModel.class);
                            if (keyModel!=null && keyModel.getStatus()==TaltefenConfigs.SUCCESS){
                                showToast(AttachKeySetActivity.this.getResources().getString(R.string.key_logout_success), 0);
                                dialogDeleteKey.dismiss();
                                // If the deleted key is the one saved as the current device, all
                                // five saved device fields are blanked.
                                if (mac.equals(sp_mac)){
                                    AppCommUtil.saveCurBleInfo("","","","","");
                                }
                                // Lets subscribed screens drop the key with this mac.
                                KeyEvent changeKeyEvent = new KeyEvent();
                                changeKeyEvent.setChangeType(UrlHelper.KeyEventChangeType.DEL_ATTACHKEY);
                                changeKeyEvent.setMac(mac);
                                EventBusUtil.sendEvent(changeKeyEvent);
                                AttachKeySetActivity.this.finish();
                            }else if (keyModel!=null) {
                                showToast(keyModel.getInfo(), 0);
                            }
                        }
                    }
                });

    }


}
