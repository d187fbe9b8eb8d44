/*
 * Handles the step of adding a smart lock in which the user picks a left or right unlock direction
 * and the lock is then registered. Tapping a radio stores the matching order constant in
 * cur_direction. Once a radio is checked, the confirm button signs and posts an add-lock request.
 * A successful reply writes a local key record, saves the current BLE info, posts a key event and
 * opens the completion screen. A separate Bluetooth path, entered through verifyPermissions,
 * connects through a bound BleService, enables notifications after service discovery, asks the
 * lock for a temporary key and then sends the chosen direction; the tag field links each write to
 * how the next notification is parsed, and showResult applies each verdict on the UI thread.
 */
package com.taltefen.app.activity.addkey;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;

import com.taltefen.app.R;
import com.taltefen.app.TaltefenConfigs;
import com.taltefen.app.db.MySQLiteUtils;
import com.taltefen.app.entity.AddKeyModel;
import com.taltefen.app.entity.KeyEvent;
import com.taltefen.app.entity.KeyListModel;
import com.taltefen.app.network.ApiClient2;
import com.taltefen.app.network.RetrofitHelper;
import com.taltefen.app.utils.AppCommUtil;
import com.taltefen.app.utils.UrlHelper;
import com.taltefen.app.widgets.DialogConnDeviceWait;
import com.taltefen.app.widgets.DialogPairing;
import com.taltefen.app.widgets.DialogUnLine;
import com.taltefen.library.blelib.BleListener;
import com.taltefen.library.blelib.BleService;
import com.taltefen.library.util.CommonActivityManager;
import com.taltefen.library.util.DateUtil;
import com.taltefen.library.util.Des4;
import com.taltefen.library.util.EventBusUtil;
import com.taltefen.library.util.HexStringUtil;
import com.taltefen.library.util.LogUtil;
import com.taltefen.library.util.SPUtils;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * 添加智能锁，设置方向页面
 */

public class AddKey5SetDirectionActivity extends BaseAddKeyActivity {

    private RadioButton rb_left;
    private RadioButton rb_right;
    /**
     * Long-lived lock key taken from the launching intent. It is the DES key for the temporary-key
     * reply and is sent to the server as lock_key.
     */
    private String forever_key;
    private String mac;
    /**
     * Filled by decrypting the tag 1 reply; until then setKeyDirection does nothing because it
     * requires this to be non-empty.
     */
    private String temporary_key;
    private BleService mBleService;
    /**
     * Becomes true only after service discovery succeeds, not on the raw connected state. The
     * handler clears it on disconnecting, connecting or disconnected states, and disconn clears it
     * too.
     */
    private boolean isConnect = false;
    private DialogPairing dialogPairing;
    /**
     * Says which request the next notification answers: 1 for the temporary key, 2 for the
     * direction. At its initial 0, every notification fails both checks and is ignored.
     */
    private int tag;
    private DialogUnLine dialogUnLine;
    private DialogConnDeviceWait dialogConnDeviceWait;
    /**
     * Empty until a radio is tapped. It then holds ORDER_OPEN_LOCK_LEFT or ORDER_OPEN_LOCK_RIGHT
     * and is used both in the BLE direction order and as the server's direction field.
     */
    private String cur_direction = "";
    private String key_id;
    /**
     * Default lock name, sent to the server and stored in the local record.
     */
    private String key_name = "小睿智能钥匙";
    private String user_id;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStepImage(R.drawable.ic_blue_progress5);
        forever_key = getIntent().getStringExtra("forever_key");
        mac = getIntent().getStringExtra("mac");
        // Falls back to an empty string when no user id is stored in shared preferences.
        user_id = (String) SPUtils.get(TaltefenConfigs.SP_USERID, "");
    }

    @Override
    protected void addChildView() {
        setChildCommonView(R.layout.item_add_key4, getResources().getString(R.string.add_key_five_title), getResources().getString(R.string.add_key_five_content));
    }

    @Override
    protected void initChildView(View childView) {
        super.initChildView(childView);
        rb_left = (RadioButton) childView.findViewById(R.id.rb_left);
        rb_right = (RadioButton) childView.findViewById(R.id.rb_right);
        // Only a click updates cur_direction, so when resetUI unchecks the radios the last chosen
        // direction stays in the field.
        rb_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cur_direction = TaltefenConfigs.Orders.ORDER_OPEN_LOCK_LEFT;
            }
        });
        rb_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cur_direction = TaltefenConfigs.Orders.ORDER_OPEN_LOCK_RIGHT;
            }
        });
    }

    /**
     * When already connected, sends the temporary-key request straight away. Otherwise it goes
     * through the permission check, which connects and sends the same request after service
     * discovery.
     */
    private void setDirection() {
        if (isConnect) {
            getTemporaryKey();
        } else {
            verifyPermissions();
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.baseBtn:
                // Tests the radio state rather than cur_direction, so after resetUI has unchecked
                // both radios the user must pick again before the request goes out.
                if (rb_left.isChecked() || rb_right.isChecked()) {
                    addKey();
                } else {
                    showToast("请先选择开锁方向！", 0);
                }
                break;
        }
    }


    /**
     * Creates the three dialogs that the BLE callbacks and showResult show and dismiss. The
     * offline dialog's submit button restarts the permission check and connection.
     */
    private void initDialog() {
        dialogUnLine = new DialogUnLine(this);
        dialogUnLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btnSubmit:
                        verifyPermissions();
                        break;
                }
            }
        });
        dialogPairing = new DialogPairing(this);
        dialogPairing.setContentText("设置中…");
        dialogConnDeviceWait = new DialogConnDeviceWait(this);
    }

    /**
     * mBleService is only assigned later, in onServiceConnected, so calls made before then find it
     * null and are skipped by the null checks.
     */
    private void doBindService() {
        Intent service = new Intent(this, BleService.class);
        bindService(service, serviceConnection, BIND_AUTO_CREATE);
    }

    private void registerBleOpen() {
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mBleStatusReceive, filter);
    }

    //ble服务接口
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Gets the service from its local binder and switches Bluetooth on if the adapter is
            // off.
            mBleService = ((BleService.LocalBinder) service).getService();
            mBleService.HD_ERROR_PERIOD = 5000;
            if (!mBleService.isEnableBluetooth()) {
                mBleService.enableBluetooth(true);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Cleared so that connBle, getTemporaryKey and setKeyDirection skip their work while
            // unbound.
            mBleService = null;
        }
    };


    private BroadcastReceiver mBleStatusReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case BluetoothAdapter.ACTION_STATE_CHANGED: //监听蓝牙开启关闭状态
                    // A missing extra reads as 0. Only STATE_OFF produces the toast asking the
                    // user to turn Bluetooth on.
                    final int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    if (blueState == BluetoothAdapter.STATE_OFF) { //蓝牙关闭
                        showToast(getResources().getString(R.string.open_ble), 0);
                    }
                    break;
            }
        }
    };


    //蓝牙连接状态监听
    private BleListener.OnConnectionStateChangeListener connectionStateChangeListener = new BleListener.OnConnectionStateChangeListener() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Forwards the new state as the message's what, so the handler deals with it on the
            // main looper instead of the callback's thread.
            Message message = new Message();
            message.what = newState;
            mHandler.sendMessage(message);
        }
    };

    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // States that arrive while another screen is on top are dropped. Only a disconnect
            // shows the offline dialog; STATE_CONNECTED is just logged, because isConnect waits
            // for service discovery.
            if (CommonActivityManager.isActivityTop(AddKey5SetDirectionActivity.class, AddKey5SetDirectionActivity.this)) {
                switch (msg.what) {
                    case BluetoothGatt.STATE_DISCONNECTED://蓝牙连接断开
                        LogUtil.e("bm", "Ble连接已断开");
                        dialogConnDeviceWait.dismiss();
                        dialogUnLine.show();
                        isConnect = false;
                        break;
                    case BluetoothGatt.STATE_DISCONNECTING://蓝牙连接断开中

                        isConnect = false;
                        break;
                    case BluetoothGatt.STATE_CONNECTING:// 蓝牙连接中
                        isConnect = false;
                        break;
                    case BluetoothGatt.STATE_CONNECTED:
                        LogUtil.e("bm", "Ble已连接");
                        break;
                }
            }
        }
    };

    /**
     * Does nothing without a MAC or a bound service. Otherwise it shows the wait dialog, connects,
     * and registers the connection, discovery, data and HD listeners. The HD callback resets the
     * UI and shows the timeout toast whatever isNomal is.
     */
    private void connBle() {
        if (!TextUtils.isEmpty(mac) && mBleService != null) {
            dialogConnDeviceWait.show();
            mBleService.setExitConned(true);
            LogUtil.e("bm", "设置开锁方向---开始连接蓝牙~~~" + mac);
            mBleService.connect(mac);
            mBleService.setOnConnectListener(connectionStateChangeListener);
            mBleService.setOnServicesDiscoveredListener(discoveredListener);
            mBleService.setOnDataAvailableListener(dataAvailableListener);
            mBleService.setOnHDListener(new BleService.OnHDListener() {
                @Override
                public void onChangeHD(boolean isNomal) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            resetUI();
                            showToast(getResources().getString(R.string.order_out_time), 0);
                        }
                    });
                }
            });
        }
    }

    /**
     * Dismisses the progress dialog and unchecks both radios, so the confirm button refuses until
     * a direction is chosen again.
     */
    private void resetUI() {
        dialogPairing.dismiss();
        rb_left.setChecked(false);
        rb_right.setChecked(false);
    }

    private BleListener.OnServicesDiscoveredListener discoveredListener = new BleListener.OnServicesDiscoveredListener() {

        /**      * Callback invoked when the list of remote services, characteristics and
         * descriptors for the remote device have been completely discovered.      *
         * * @param status GATT_SUCCESS if the remote device has been explored
         * successfully.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On success, enables notifications on the service's notify characteristic, marks the
            // link usable and immediately requests the temporary key. Any other status shows the
            // offline dialog.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mBleService.enableNotification(gatt, UUID.fromString("0000aaaa-6666-5555-4444-333322221111"), UUID.fromString("0000aaac-6666-5555-4444-333322221111"));
                AddKey5SetDirectionActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isConnect = true;
                        dialogUnLine.dismiss();
                        dialogConnDeviceWait.dismiss();
                        getTemporaryKey();
                    }
                });

            } else {
                AddKey5SetDirectionActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialogUnLine.show();
                        dialogPairing.dismiss();
                    }
                });

                LogUtil.e("bm", "周边服务查找异常：status=" + status + "   gatt=" + gatt);
            }
        }
    };


    /**
     * 处理硬件返回的数据
     */
    private BleListener.OnDataAvailableListener dataAvailableListener = new BleListener.OnDataAvailableListener() {
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {


        }

        /**
         * 从外围设备发来的数据，自动返回收到的回调
         *
         * @param gatt
         * @param characteristic
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] requestResult;
            // A null gatt or characteristic is handled like a timeout.
            if (gatt != null && characteristic != null) {
                requestResult = characteristic.getValue();

                try {
                    // Notifications for which AppCommUtil.isEleNum returns true for this MAC are
                    // skipped. Every other notification is read as an ASCII ciphertext string.
                    if (!(AppCommUtil.isEleNum(requestResult, mac))) {
                        String result = new String(requestResult, "US-ASCII");
                        Des4 des = new Des4();
                        if (tag == 1) {//获取临时KEY硬件返回ASCII格式信息
                            LogUtil.e("bm", "获取临时key硬件返回的信息US-ASCII： " + result);
                            // The temporary-key reply is decrypted with the long-lived key.
                            // DecryptAsDevice gives the string kept as temporary_key, and the
                            // bytes from DecryptAsDevice2 are passed through hex and back to
                            // measure their length.
                            des.secretKey = forever_key;
                            try {
                                temporary_key = des.DecryptAsDevice(result);
                                LogUtil.e("bm", "获取临时key硬件返回的信息temporary_key");
                                String resultStr = HexStringUtil.byte2HexStr(des.DecryptAsDevice2(result));
                                LogUtil.e("bm", "获取临时key硬件返回的信息resultStr： " + resultStr);
                                byte[] resultBytes = HexStringUtil.toBytes(resultStr);
                                LogUtil.e("bm", "获取临时key硬件返回的信息resultBytes： " + resultBytes.length);
                                // Fewer than six decrypted bytes is invalid. Bytes 4 and 5 of the
                                // raw, undecrypted notification matching the pair below mean
                                // refusal. Otherwise exactly eight decrypted bytes moves on to the
                                // direction step, and any other length is invalid. A raw
                                // notification shorter than six bytes throws here and ends in the
                                // catch as invalid.
                                if (resultBytes.length >= 6) {
                                    if (requestResult[4] == 44 && requestResult[5] == 0) {//ret[4] == 0x2c && ret[5] == 0x00
                                        showResult(1);
                                    } else {
                                        if (resultBytes.length == 8) {//硬件返回的数据有8位，说明需要匹配方向
                                            showResult(2);
                                        } else {
                                            showResult(0);
                                        }
                                    }
                                } else {
                                    showResult(0);
                                }
                            } catch (Exception e) {
                                // Any exception from decryption or parsing ends as an invalid
                                // order.
                                e.printStackTrace();
                                showResult(0);
                            }

                        } else if (tag == 2) {//设置开锁方向硬件返回ASCII信息
                            LogUtil.e("bm", "设置开锁方向硬件返回的信息US-ASCII： " + result);
                            // The direction reply is decrypted with the temporary key obtained in
                            // the previous step.
                            des.secretKey = temporary_key;
                            try {
                                String resultStr = HexStringUtil.byte2HexStr(des.DecryptAsDevice2(result));
                                LogUtil.e("bm", "设置开锁方向硬件返回的信息resultStr： " + resultStr);
                                // The first eight hex characters are dropped and the next two
                                // bytes hold the status. A hex string shorter than eight
                                // characters throws and is caught as invalid.
                                byte[] resultBytes = HexStringUtil.toBytes(resultStr.substring(8, resultStr.length()));
                                LogUtil.e("bm", "设置开锁方向硬件返回的信息resultBytes： " + resultBytes.length);
                                if (resultBytes.length >= 2) {
                                    // A first byte of 0x0b with 0x00 or 0x01 counts as success,
                                    // 0x0b with 0x02 as a refused direction, and anything else as
                                    // invalid.
                                    if (resultBytes[0] == 0x0b && resultBytes[1] == 0x00) {
                                        showResult(4);
                                    } else if (resultBytes[0] == 0x0b && resultBytes[1] == 0x01) {
                                        showResult(4);
                                    } else if (resultBytes[0] == 0x0b && resultBytes[1] == 0x02) {
                                        showResult(3);
                                    } else {
                                        showResult(0);
                                    }
                                } else {
                                    showResult(0);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                showResult(0);
                            }
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    // Only the charset decoding can raise this; it is logged and no result is
                    // shown.
                    e.printStackTrace();
                }
            } else {
                resetUI();
                showToast(getResources().getString(R.string.order_out_time), 0);
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

        }
    };

    private void getTemporaryKey() {//获取临时KEY
        // Needs the long-lived key, a bound service and a discovered link, otherwise it shows the
        // connection-failed toast. tag is set to 1 before the write so the reply is parsed as a
        // temporary-key answer. The order goes to the write characteristic of the same service
        // whose notify characteristic was enabled.
        if (!TextUtils.isEmpty(forever_key) && mBleService != null && isConnect) {
            dialogPairing.show();
            byte[] order = AppCommUtil.getTemporaryKey(forever_key, mac);
            tag = 1;
            mBleService.writeCharacteristic("0000aaaa-6666-5555-4444-333322221111", "0000aaab-6666-5555-4444-333322221111", order);
        } else {
            showToast("蓝牙连接失败", 0);
        }
    }

    private void setKeyDirection() {//设置开锁方向
        // Runs only once the tag 1 reply has produced a temporary key. showResult sets tag to 2
        // before calling this, so the answer is judged as a direction reply. The pairing dialog
        // stays open and only changes its text.
        if (!TextUtils.isEmpty(temporary_key) && mBleService != null) {
            dialogPairing.setContentText("设置开锁方向中……");
            byte[] order = AppCommUtil.setDirection(temporary_key, cur_direction, mac);
            mBleService.writeCharacteristic("0000aaaa-6666-5555-4444-333322221111", "0000aaab-6666-5555-4444-333322221111", order);
        }
    }

    private void showResult(int type) {
        // Ignored unless this screen is on top, and runs on the UI thread. Codes: 0 invalid, 1
        // temporary key refused, 2 send the direction, 3 direction refused, 4 success. For
        // example, an eight-byte temporary-key reply gives 2, which sets tag to 2 and writes the
        // direction; a following reply with status 0x0b 0x01 then gives 4.
        if (CommonActivityManager.isActivityTop(AddKey5SetDirectionActivity.class, this)) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (type) {
                        case 0:
                            showToast(getResources().getString(R.string.order_invalid), 0);
                            resetUI();
                            break;
                        case 1:
                            showToast(getResources().getString(R.string.order_fail), 0);
                            resetUI();
                            break;
                        case 2:
                            tag = 2;
                            setKeyDirection();
                            break;
                        case 3:
                            showToast("设置开锁方向失败！", 0);
                            resetUI();
                            break;
                        case 4:
                            // Re-checks the radio for the direction the lock accepted, since
                            // resetUI may have cleared it. With an empty cur_direction, neither
                            // radio changes.
                            if (cur_direction.equals(TaltefenConfigs.Orders.ORDER_OPEN_LOCK_RIGHT)) {
                                rb_right.setChecked(true);
                                rb_left.setChecked(false);
                            } else if (cur_direction.equals(TaltefenConfigs.Orders.ORDER_OPEN_LOCK_LEFT)) {
                                rb_left.setChecked(true);
                                rb_right.setChecked(false);
                            }
                            dialogPairing.dismiss();
                            break;
                    }
                }
            });
        }
    }


    /*添加钥匙联网请求*/
    public void addKey() {

        // Every field, including the phone MAC and the token, goes through getSign, and the
        // request is sent with the user key.
        Map<String, String> map = new HashMap<>();
        map.put("method", "addMainLockv2");
        map.put("user_id", user_id);
        map.put("lockName", key_name);
        map.put("direction", cur_direction);
        map.put("lock_key", forever_key);
        map.put("mac", mac);
        map.put("mac_no", getPhoneMac());
        map.put("token", getUserToken());

        // The request runs on the IO scheduler and its callbacks on the main thread, so toasts and
        // navigation happen there.
        RetrofitHelper.create(UrlHelper.HTTP_URL, ApiClient2.class).addKey(getSign(map), getUserKey())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                        LogUtil.e("bm", "添加钥匙联网请求onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e("bm", "添加钥匙联网请求onError" + e.getMessage());
                        showToast(getResources().getString(R.string.service_error), 0);
                    }

                    @Override
                    public void onNext(String jsonStr) {
                        // An empty body, an unparsable body, or a status other than SUCCESS or
                        // FAIL is ignored silently. Only SUCCESS takes the lock id and continues.
                        if (!TextUtils.isEmpty(jsonStr)) {
                            AddKeyModel model = getGsonData(jsonStr, AddKeyModel.class);
                            if (model != null && model.getStatus() == TaltefenConfigs.SUCCESS) {
                                key_id = model.getData().getLock_id();
                                returnBack();
                            } else if (model != null && model.getStatus() == TaltefenConfigs.FAIL) {
                                showToast(model.getInfo(), 0);
                            }
                        }
                    }
                });
    }


    /**
     * Mirrors the server record locally. It stores the lock id from the response, PER_MAIN as the
     * rights type, the long-lived key, the DateUtil short and long keep-time constants, and the
     * current time in milliseconds as a string for the last request time.
     */
    private void returnBack() {
        //0.0 写入本地数据库
        MySQLiteUtils sqLiteUtils = new MySQLiteUtils(this);
        KeyListModel.DataBean keyData = new KeyListModel.DataBean();
        keyData.setUser_id(user_id);
        keyData.setMac(mac);
        keyData.setDirection(cur_direction);
        keyData.setLockName(key_name);
        keyData.setLock_id(key_id);
        keyData.setLockColor("1");
        keyData.setRtype(TaltefenConfigs.PER_MAIN);
        keyData.setLock_Key(forever_key);
        keyData.setTempKeepTime(DateUtil.PER_SHORT_TIME);
        keyData.setForeverKeepTime(DateUtil.PER_LONG_TIME);
        keyData.setLastRequestTime(System.currentTimeMillis() + "");
        sqLiteUtils.addKeyRecordToDB(keyData);
        //0.1 保存当前设备信息
        AppCommUtil.saveCurBleInfo(mac, cur_direction, key_name, key_id, TaltefenConfigs.PER_MAIN);
        //0.2发送更新UI通知
        KeyEvent event = new KeyEvent();
        // The ADD_KEY event is posted through EventBusUtil for any registered subscribers before
        // this screen moves on.
        event.setChangeType(UrlHelper.KeyEventChangeType.ADD_KEY);
        EventBusUtil.sendEvent(event);
        //0.3 跳页面
        skipToNext(AddKeyCompleteActivity.class);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters this activity from the event bus after the base teardown.
        EventBusUtil.unregister(this);
    }

    private void disconn() {
        // Stops any running scan. It disconnects only when the link was marked usable, so a link
        // still connecting is left as it is.
        if (mBleService != null) {
            if (mBleService.isScanning()) {
                mBleService.scanLeDevice(false);
            }
            if (isConnect) {
                mBleService.disconnect();
                isConnect = false;
            }
        }
    }

    private void doUnBindService() {
        // Releases the binding made by doBindService.
        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }
    }

    public void verifyPermissions() {

        // From Android 6.0, connecting waits for the coarse location grant; a denial dismisses the
        // pairing dialog and shows a toast. Older versions connect at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//适配6.0的定位权限问题
            RxPermissions rxPermissions = new RxPermissions(this);

            rxPermissions
                    .request(Manifest.permission.ACCESS_COARSE_LOCATION)
                    .subscribe(new Action1<Boolean>() {
                        @Override
                        public void call(Boolean aBoolean) {
                            if (aBoolean) {//请求定位权限成功
                                connBle();
                            } else {
                                dialogPairing.dismiss();
                                showToast(getResources().getString(R.string.rxPermissions), 0);
                            }
                        }
                    });
        } else {
            connBle();
        }

    }
}
