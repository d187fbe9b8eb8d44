/*
 * Runs a two-step key check against a Bluetooth LE device. It binds BleService and connects to the
 * MAC address passed in the intent. Once services are discovered, it enables notifications and
 * unlocks the check button. Pressing the button writes a request built from the permanent key, and
 * the device's notified reply is decrypted with that key to get a temporary key. A suitable reply
 * triggers a second write built from the temporary key, and its reply gives the final result. The
 * field tag records which request is outstanding so the shared notification callback knows how to
 * decode the reply, and callbacks reach the UI only through mHandler or runOnUiThread.
 */
package com.taltefen.app.activity.addkey;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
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
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.taltefen.app.R;
import com.taltefen.app.activity.BaseActivity;
import com.taltefen.app.utils.AppCommUtil;
import com.taltefen.app.widgets.DialogConnDeviceWait;
import com.taltefen.app.widgets.DialogPairing;
import com.taltefen.app.widgets.DialogUnLine;
import com.taltefen.library.blelib.BleListener;
import com.taltefen.library.blelib.BleService;
import com.taltefen.library.util.CommonActivityManager;
import com.taltefen.library.util.CommonUtils;
import com.taltefen.library.util.Des4;
import com.taltefen.library.util.EventBusUtil;
import com.taltefen.library.util.HexStringUtil;
import com.taltefen.library.util.LogUtil;
import com.taltefen.library.util.SpannableTxtColorUtil;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

import rx.functions.Action1;

/**
 * Expects the extras "forever_key" and "mac". Without a MAC, connBle does nothing. Without a
 * permanent key, both write steps show the offline dialog instead of sending.
 */
public class VerifyKeyActivity extends BaseActivity {
    @BindView(R.id.ivback)
    ImageView ivback;
    @BindView(R.id.title)
    TextView title;
    @BindView(R.id.iv_ble)
    ImageView ivBle;
    @BindView(R.id.tv_ble_status)
    TextView tvBleStatus;
    @BindView(R.id.tvChildTitle2)
    TextView tvChildTitle2;
    @BindView(R.id.baseBtn)
    TextView baseBtn;
    /**
     * Set true only after service discovery succeeds, not on the bare connected state. It gates
     * the button and both write steps, and refreshUI reads it to pick the connected or
     * disconnected look.
     */
    private boolean isConnect = false;//蓝牙是否已连接
    private BleService mBleService;//蓝牙服务
    private String mac, forever_key, temporary_key;//设备的mac地址，永久key，临时key
    private DialogUnLine dialogUnLine;
    private DialogConnDeviceWait dialogWait;
    private DialogPairing dialogPairing;
    /**
     * 1 while the temporary-key reply is awaited, 2 while the check reply is awaited. At its
     * initial 0, non-battery notifications are decoded by neither branch.
     */
    private int tag; //发送校正指令时不同的标记

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verfity_key);
        ButterKnife.bind(this);
        // Either extra may be null; every use goes through TextUtils.isEmpty first.
        forever_key = getIntent().getStringExtra("forever_key");
        mac = getIntent().getStringExtra("mac");
        title.setText("键匙校正");
        SpannableStringBuilder style = SpannableTxtColorUtil.setTextDifferent(this, new String[]{
                getResources().getString(R.string.add_key_three_content), getResources().getString(R.string.add_key_three_content2)
        }, new int[]{R.color.app_gray_txt2, R.color.tip_red});//设置局部字体颜色
        tvChildTitle2.setText(style);//设置第二行的红色提示
        initDialog();//初始化Dialog
        registerBleOpen();//注册监听蓝牙开关的广播
        // Binding is asynchronous, so the first connection attempt happens in onServiceConnected,
        // not here.
        doBindService();//绑定服务
    }

    @OnClick({R.id.ivback, R.id.iv_ble, R.id.tv_ble_status, R.id.baseBtn})
    public void click(View view) {
        switch (view.getId()) {
            case R.id.ivback:
                finish();
                break;
            case R.id.iv_ble:
            case R.id.tv_ble_status://进行蓝牙连接
                // Taps on the icon or status text only reconnect while disconnected; once
                // connected they do nothing.
                if (!isConnect) {
                    verifyPermissions();
                }
                break;
            case R.id.baseBtn:
                if (CommonUtils.isFastClick(baseBtn, 3500)) {
                    if (isConnect) { //蓝牙是否已连接
                        // Starts step one. Step two is only reached from showResult(2) once the
                        // device's reply has been decoded.
                        getTemporaryKey();//获取临时key
                    } else {
                        showToast("请先连接设备，再进行校正！", 0);
                    }
                }
                break;
        }
    }

    //初始化Dialog
    private void initDialog() {
        dialogUnLine = new DialogUnLine(this);
        // The retry button of the offline dialog closes the other two dialogs and reconnects.
        // connBle shows the wait dialog again if the permission check passes.
        dialogUnLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btnSubmit:
                        dialogWait.dismiss();//关闭提示框
                        dialogPairing.dismiss();
                        verifyPermissions();//连接蓝牙
                        break;
                }
            }
        });
        dialogWait = new DialogConnDeviceWait(this);
        dialogPairing = new DialogPairing(this);
        dialogPairing.setContentText("正在校验…");
    }

    //绑定蓝牙服务
    private void doBindService() {
        Intent gattServiceIntent = new Intent(this, BleService.class);
        bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void registerBleOpen() {
        IntentFilter statusFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mBleStatusReceive, statusFilter);
    }

    //蓝牙服务连接
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBleService = ((BleService.LocalBinder) service).getService();
            // 5 * 1000 gives a 5000 ms timeout. When it expires, the OnHDListener set in connBle
            // closes the pairing dialog and shows a timeout toast.
            mBleService.HD_ERROR_PERIOD = 5 * 1000;//设置设备指令超时时间
            // If Bluetooth is off, the service is only asked to turn it on and no connection is
            // attempted here. The receiver below reacts only to STATE_OFF, so after the radio
            // comes on the user starts the connection by tapping the icon or status text.
            if (!mBleService.isEnableBluetooth()) {
                mBleService.enableBluetooth(true);
            } else {
                verifyPermissions();//连接蓝牙
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBleService = null;
        }
    };
    //监听手机蓝牙的开关状态
    private BroadcastReceiver mBleStatusReceive = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // The fallback 0 is not STATE_OFF, so a missing extra is ignored like any
                    // other state.
                    int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (blueState) {
                        case BluetoothAdapter.STATE_OFF://蓝牙关闭
                            showToast(getResources().getString(R.string.open_ble), 0);
                            break;
                    }
                    break;
            }
        }
    };
    /**
     * 连接状态回调接口
     */
    private BleListener.OnConnectionStateChangeListener connectionStateChangeListener = new BleListener.OnConnectionStateChangeListener() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Passes the raw profile state as message.what so the handling below runs on the main
            // thread, which owns mHandler.
            Message message = new Message();
            message.what = newState;
            mHandler.sendMessage(message);
        }
    };

    /**
     * Created while the activity is constructed, so it uses the main thread's looper and may touch
     * dialogs and views directly.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // State changes are dropped while another activity is on top, so this screen does not
            // pop dialogs behind it.
            if (CommonActivityManager.isActivityTop(VerifyKeyActivity.class, VerifyKeyActivity.this)) {
                switch (msg.what) {
                    // After showing the offline dialog, control falls into the next cases, which
                    // clear isConnect and grey out the UI.
                    case BluetoothProfile.STATE_DISCONNECTED: //蓝牙断开连接，连接失败
                        LogUtil.e("bm", "Ble连接已断开");
                        if (dialogPairing != null && dialogWait != null && dialogUnLine != null) {
                            dialogPairing.dismiss();
                            dialogWait.dismiss();
                            dialogUnLine.show();
                        }
                        // fall through
                    case BluetoothProfile.STATE_CONNECTING: //蓝牙连接中
                    case BluetoothProfile.STATE_DISCONNECTING: //蓝牙断开中
                        isConnect = false;
                        refreshUI();
                        break;
                    // Only logged. isConnect stays false until discovery succeeds, so the button
                    // stays disabled until notifications are enabled.
                    case BluetoothProfile.STATE_CONNECTED://蓝牙已连接
                        LogUtil.e("bm", "Ble已连接");
                        break;
                    default:
                        break;
                }
            }
        }
    };
    /**
     * 周边服务查找回调接口
     */
    private BleListener.OnServicesDiscoveredListener discoveredListener = new BleListener.OnServicesDiscoveredListener() {
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                /**
                 * 开启特定服务的notification，只有开启notification之后，才能正常接收数据
                 */
                mBleService.enableNotification(gatt, UUID.fromString("0000aaaa-6666-5555-4444-333322221111"),
                        UUID.fromString("0000aaac-6666-5555-4444-333322221111"));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //连接成功
                        if (dialogWait != null && dialogUnLine != null) {
                            dialogWait.dismiss();
                            dialogUnLine.dismiss();
                        }
                        isConnect = true;//蓝牙已连接
                        LogUtil.e("bm", "Ble已连接,周边服务已找到");
                        refreshUI();
                    }
                });
            } else {
                //连接失败
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isConnect = false;
                        if (dialogUnLine != null) dialogUnLine.show();
                    }
                });
                LogUtil.e("bm", "周边服务查找异常：" + "status=" + status + "   " + "gatt=" + gatt);
            }
        }
    };

    /**
     * 返回数据回调接口
     */
    private BleListener.OnDataAvailableListener dataAvailableListener = new BleListener.OnDataAvailableListener() {
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        /**
         * 接收数据成功后的回调
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.i("bm", "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!"
                    + "onCharacteristicChanged:characteristic--->" + characteristic);
            Log.i("bm", "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!"
                    + "onCharacteristicChanged" + "====>gatt:" + gatt);
            // A null characteristic or gatt only closes the pairing dialog and sends no result.
            if (characteristic != null && gatt != null) {
                byte[] result = characteristic.getValue();//获取设备返回的数据
                try {
                    // Notifications that AppCommUtil.isEleNum classes as battery data for this MAC
                    // skip both decoding branches.
                    if (!AppCommUtil.isEleNum(result, mac)) {//判断是否为电量信息
                        // The raw bytes are read as ASCII text for the Des4 decrypt calls. An
                        // unsupported-encoding failure is caught by the outer catch and produces
                        // no result toast.
                        String str = new String(result, "US-ASCII");
                        Des4 des4 = new Des4();
                        if (tag == 1) {
                            LogUtil.e("bm", "获取临时key硬件返回的信息US-ASCII： " + str);
                            // Step one decrypts with the permanent key. The decrypted text is kept
                            // in temporary_key as the key for step two.
                            des4.secretKey = forever_key;
                            /**解密*/
                            try {
                                temporary_key = des4.DecryptAsDevice(str);//获取到的临时key
                                String resultStr = HexStringUtil.byte2HexStr(des4.DecryptAsDevice2(str));
                                LogUtil.e("bm", "获取临时key硬件返回的信息resultStr： " + resultStr);
                                byte[] resultBytes = HexStringUtil.toBytes(resultStr);
                                LogUtil.e("bm", "获取临时key硬件返回的信息resultBytes： " + resultBytes.length);
                                // Decision chain: fewer than 6 decrypted bytes gives 0. Raw reply
                                // bytes 4 and 5 equal to 44 and 0 give 1. Otherwise exactly 8
                                // decrypted bytes give 2, which starts step two, and any other
                                // length gives 0. For example, an 8-byte decrypted reply whose raw
                                // byte 4 is not 44 moves on to verifyKey.
                                if (resultBytes.length >= 6) {
                                    if (result[4] == 44 && result[5] == 0) {
                                        showResult(1);
                                    } else if (resultBytes.length == 8) {
                                        showResult(2);
                                    } else {
                                        showResult(0);
                                    }
                                } else {
                                    showResult(0);
                                }
                            } catch (Exception e) {
                                // Any decryption or parsing error ends step one with the
                                // invalid-command toast through showResult(0).
                                e.printStackTrace();
                                showResult(0);
                            }
                        } else if (tag == 2) {
                            LogUtil.e("bm", "校正钥匙A位硬件返回的信息US-ASCII： " + str);
                            // Step two decrypts with the temporary key obtained in step one, so
                            // its reply only decodes if step one ran first.
                            des4.secretKey = temporary_key;
                            try {
                                String resultStr = HexStringUtil.byte2HexStr(des4.DecryptAsDevice2(str));//str解密之后16进制转换后的字符串
                                LogUtil.e("bm", "校正钥匙A位硬件返回的信息resultStr： " + resultStr);
                                // Drops the first eight characters of the hex text and checks the
                                // bytes that follow. If the text is shorter than eight characters,
                                // substring throws and the catch below shows 0.
                                byte[] resultBytes = HexStringUtil.toBytes(resultStr.substring(8, resultStr.length())); //效验指令
                                if (resultBytes.length >= 2) {
                                    // Bytes 28 then 0 give showResult(3), the check-failed toast.
                                    // Bytes 28 then 1 give showResult(4), success. Any other pair,
                                    // or fewer than two bytes, gives 0.
                                    if (resultBytes[0] == 28 && resultBytes[1] == 0) { //校验失败
                                        showResult(3);
                                    } else if (resultBytes[0] == 28 && resultBytes[1] == 1) {
                                        showResult(4);//校验成功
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
                    e.printStackTrace();
                }
            } else {
                if (dialogPairing != null) dialogPairing.dismiss();
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        }
    };

    /**
     * 显示结果提示
     */
    private void showResult(final int type) {
        // Called from the Bluetooth callback thread, so the work is posted to the UI thread. The
        // whole result is dropped if this activity is not on top.
        if (CommonActivityManager.isActivityTop(VerifyKeyActivity.class, this))
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (type) {
                        case 0: //指令无效
                            if (dialogWait != null && dialogPairing != null) {
                                dialogWait.dismiss();
                                dialogPairing.dismiss();
                            }
                            showToast(getResources().getString(R.string.order_invalid), 0);
                            break;
                        case 1:
                            if (dialogWait != null && dialogPairing != null) {
                                dialogWait.dismiss();
                                dialogPairing.dismiss();
                            }
                            showToast(getResources().getString(R.string.order_fail), 0);
                            break;
                        // Chains directly into step two and leaves the pairing dialog open, so it
                        // stays up until step two's result or the timeout closes it.
                        case 2://开始校正key
                            verifyKey();
                            break;
                        case 3://校验失败
                            if (dialogWait != null && dialogPairing != null) {
                                dialogWait.dismiss();
                                dialogPairing.dismiss();
                            }
                            showToast(getResources().getString(R.string.verify_fail), 0);
                            break;
                        case 4://校验成功
                            if (dialogWait != null && dialogPairing != null) {
                                dialogWait.dismiss();
                                dialogPairing.dismiss();
                            }
                            showToast(getResources().getString(R.string.verify_success), 0);
                            break;
                    }
                }
            });
    }

    /**
     * 获取临时key
     */
    private void getTemporaryKey() {
        if (!TextUtils.isEmpty(forever_key) && mBleService != null && isConnect) {
            if (dialogPairing != null) dialogPairing.show();//提示校验中
            // tag is set before the write so the notification that answers it is decoded as step
            // one.
            tag = 1; //使用标识1
            // The service UUID ending aaaa and the characteristic ending aaab match the service
            // whose notification was enabled after discovery.
            mBleService.writeCharacteristic("0000aaaa-6666-5555-4444-333322221111",
                    "0000aaab-6666-5555-4444-333322221111", AppCommUtil.getTemporaryKey(forever_key, mac));
        } else {
            // Also shown when the permanent key is missing, not only when the link is down.
            if (dialogUnLine != null) dialogUnLine.show();//提示设备未连接
        }
    }

    /**
     * 开始校正key
     */
    private void verifyKey() {
        if (!TextUtils.isEmpty(forever_key) && mBleService != null && isConnect) {
            // Switches decoding to step two before the write. The pairing dialog is still showing
            // from step one.
            tag = 2; //使用标识2
            mBleService.writeCharacteristic("0000aaaa-6666-5555-4444-333322221111",
                    "0000aaab-6666-5555-4444-333322221111", AppCommUtil.verifyKey(temporary_key, mac));
        } else {
            if (dialogUnLine != null) dialogUnLine.show();//提示设备未连接
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusUtil.unregister(this);
        // Runs before doUnBindService because it needs mBleService to stop scanning and
        // disconnect.
        disconn();//判断是否连接成功，并断开连接
        // Pairs with registerBleOpen in onCreate.
        unregisterReceiver(mBleStatusReceive);//解绑关闭蓝牙的广播
        doUnBindService();//解绑定服务
        if (dialogUnLine != null && dialogWait != null) {
            dialogUnLine.dismiss();
            dialogWait.dismiss();
            dialogPairing.dismiss();
        }
        dialogUnLine = null;
        dialogWait = null;
    }

    /***
     * 判断是否连接成功，并断开连接
     */
    private void disconn() {
        if (mBleService != null) {
            // An ongoing scan is stopped even if no connection was made.
            if (mBleService.isScanning()) {//停止扫描
                mBleService.scanLeDevice(false);
            }
            // Disconnects only when discovery had succeeded. A link that connected without
            // discovering services is left to the service.
            if (isConnect) {//断开连接
                mBleService.disconnect();
                isConnect = false;
                refreshUI();
            }
        }
    }

    //解绑定服务
    private void doUnBindService() {
        if (serviceConnection != null)
            unbindService(serviceConnection);
    }

    /***
     * 刷新ui
     */
    private void refreshUI() {
        // Called from mHandler, from the discovery callback and from disconn, so the view changes
        // are always posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isConnect) {
                    if (dialogWait != null) dialogWait.dismiss();
                    ivBle.setImageResource(R.mipmap.ic_ble_success);
                    tvBleStatus.setTextColor(getResources().getColor(R.color.green_light2));
                    tvBleStatus.setBackgroundColor(getResources().getColor(R.color.white));
                    tvBleStatus.setText("已连接");
                    // baseBtn is only enabled here, so the check can start only after a successful
                    // discovery.
                    baseBtn.setEnabled(true);
                } else {
                    ivBle.setImageResource(R.mipmap.ic_ble_fail);
                    tvBleStatus.setTextColor(getResources().getColor(R.color.app_gray_txt));
                    tvBleStatus.setBackground(getResources().getDrawable(R.drawable.circle_corner_gray));
                    baseBtn.setEnabled(false);
                    tvBleStatus.setText("未连接");
                }
            }
        });
    }

    /***
     * 6.0版本后注意权限的动态申请
     */
    public void verifyPermissions() {
        // From API 23, BLE scanning needs a runtime location grant, so connBle only runs after
        // ACCESS_COARSE_LOCATION is granted.
        if (Build.VERSION.SDK_INT >= 23) {//6.0后，动态申请权限
            RxPermissions rxPermissions = new RxPermissions(this);
            rxPermissions.request(Manifest.permission.ACCESS_COARSE_LOCATION)
                    .subscribe(new Action1<Boolean>() {
                        @Override
                        public void call(Boolean aBoolean) {
                            if (aBoolean) {
                                connBle();
                            } else {
                                // On refusal, the wait dialog opened by the retry path is closed
                                // and a toast explains why nothing connects.
                                if (dialogWait != null) dialogWait.dismiss();
                                showToast(getResources().getString(R.string.rxPermissions), 0);
                            }
                        }
                    });
        } else {
            connBle();
        }
    }

    //开始连接蓝牙
    private void connBle() {
        // With no MAC or no bound service, nothing is shown and no connection is tried.
        if (!TextUtils.isEmpty(mac) && mBleService != null) {
            if (dialogWait != null) dialogWait.show();
            mBleService.setExitConned(true);
            LogUtil.e("bm", "钥匙校验---开始连接蓝牙~~~" + mac);
            mBleService.connect(mac);
            // The listeners are attached on every connection attempt, so a reconnect through the
            // retry dialog reuses the same callbacks above.
            mBleService.setOnConnectListener(connectionStateChangeListener);
            mBleService.setOnServicesDiscoveredListener(discoveredListener);
            mBleService.setOnDataAvailableListener(dataAvailableListener);
            // Timeout hook for the 5000 ms period set in onServiceConnected. The boolean argument
            // is not read; any call closes the pairing dialog and shows the timeout toast.
            mBleService.setOnHDListener(new BleService.OnHDListener() {

                @Override
                public void onChangeHD(boolean boo) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (dialogPairing != null) dialogPairing.dismiss();
                            showToast(getResources().getString(R.string.order_out_time), 0);
                        }
                    });
                }

            });
        }
    }
}
