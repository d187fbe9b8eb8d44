/*
 * Runs the Bluetooth pairing step of adding a key: it scans nearby BLE devices, connects to the
 * first one whose name contains the expected marker, asks the server for a permanent key and
 * writes that key with part of the device MAC to the device. The bound BleService must be
 * connected (mBleService set) before connBle can do anything. Services must be discovered before
 * the key is requested. The device reply sets isSetKey, and success is acted on only when the link
 * later drops. Callbacks arriving from BleService are moved onto the UI thread through mHandler or
 * runOnUiThread before they touch the dialogs.
 */
package com.taltefen.app.activity.addkey;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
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
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.taltefen.app.R;
import com.taltefen.app.TaltefenConfigs;
import com.taltefen.app.entity.LockKeyModel;
import com.taltefen.app.network.ApiClient2;
import com.taltefen.app.network.RetrofitHelper;
import com.taltefen.app.utils.UrlHelper;
import com.taltefen.app.widgets.DialogPairing;
import com.taltefen.app.widgets.DialogPairingFail;
import com.taltefen.library.blelib.BleListener;
import com.taltefen.library.blelib.BleService;
import com.taltefen.library.util.CommonActivityManager;
import com.taltefen.library.util.EventBusUtil;
import com.taltefen.library.util.HexStringUtil;
import com.taltefen.library.util.LogUtil;
import com.taltefen.library.util.SPUtils;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * 添加钥匙第二步：蓝牙配对
 * <p>
 * 1. 扫描周边ble
 * 2. 获取永久key 发送给Ble
 * 3. Ble返回设置结果
 */
public class AddKey2PairingActivity extends BaseAddKeyActivity{
    /**
     * Scan timeout in milliseconds: 4 * 1000 = 4000 ms after startScan, the scan is stopped if it
     * is still running.
     */
    private static final long SCAN_DURATION = 4 * 1000;

    /**
     * Matching devices found in the current scan; cleared at each startScan, and its emptiness
     * decides whether stopScan shows the failure dialog.
     */
    private List<BluetoothDevice> list_device = new ArrayList<BluetoothDevice>();
    private BleService mBleService;
    private Intent serviceIntent;
    /**
     * Address of the device being paired; set from the first matching scan result and reused to
     * build the command bytes and as the extra passed to the verify step.
     */
    private String cur_mac;

    private DialogPairing dialogPairing;
    private DialogPairingFail dialogPairingFail;

    /**
     * Command pieces built in getBleDeviceMac: the last four MAC octets and the key string
     * converted to bytes.
     */
    private byte[] key_bytes;
    byte[] mac_bytes;

    private String user_id = "";
    /**
     * Permanent key returned by the server; passed on to AddKey3VerifyActivity as "forever_key".
     */
    private String forever_key;

    /**
     * True between scanner.startScan and stopScan, so the timeout runnable and the match path stop
     * the scanner at most once each.
     */
    private boolean mIsScanning = false;
    /**
     * Set only when the device replies 0x2A 0x01; on disconnect it chooses between the success
     * path and the failure dialog.
     */
    private boolean isSetKey = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStepImage(R.drawable.ic_blue_progress2);
        user_id = (String) SPUtils.get(TaltefenConfigs.SP_USERID, "");
        // Dialogs are created first because the service and receiver callbacks that follow may
        // show them.
        initDialog();
        registerBleOpen();
        // doBindService assigns serviceIntent, so it must run before startService, which reuses
        // that intent; the service is both bound and started, and onDestroy undoes both.
        doBindService();
        startService(serviceIntent);
    }

    @Override
    protected void addChildView() {
        setChildCommonView(R.layout.item_add_pair_key,getResources().getString(R.string.add_key_two_title),
                 getResources().getString(R.string.add_key_two_content));
    }


    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()){
            case R.id.baseBtn:
                // The step button starts the permission check, which leads to the scan.
                verifyPermissions();
                break;
            default:
                break;
        }
    }

    private void initDialog(){
        dialogPairingFail = new DialogPairingFail(this);
        // The retry button in the failure dialog restarts the whole flow from the permission
        // check.
        dialogPairingFail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.tv_repair:
                        verifyPermissions();
                        break;
                }
            }
        });

        dialogPairing = new DialogPairing(this);
    }

    private void doBindService() {
        serviceIntent = new Intent(this, BleService.class);
        bindService(serviceIntent, serviceConnection, Service.BIND_AUTO_CREATE);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBleService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is the service's LocalBinder, so the service object is used directly in
            // this process.
            mBleService = ((BleService.LocalBinder) service).getService();
            // Set before initialize so the value is in place before any connection is made.
            mBleService.HD_ERROR_PERIOD = 7000l;
            // If the adapter cannot be initialised, only a toast is shown and mBleService stays
            // set, so connBle will still try to connect.
            if (mBleService.initialize()) {
                if (!mBleService.isEnableBluetooth()) {
                    mBleService.enableBluetooth(true);
                }
            } else {
                showToast(getResources().getString(R.string.unsupport_ble),Toast.LENGTH_SHORT);
            }
        }
    };

    private void registerBleOpen() {
        IntentFilter statusFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered in onCreate and unregistered in onDestroy, so the two must stay paired.
        registerReceiver(mBleStatusReceive, statusFilter);
    }

    private BroadcastReceiver mBleStatusReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // Defaults to 0 when the extra is missing, which matches neither case below.
                    int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (blueState) {
                        case BluetoothAdapter.STATE_ON:
                            break;
                        // Turning Bluetooth on needs no action; turning it off only prompts the
                        // user to enable it again.
                        case BluetoothAdapter.STATE_OFF:
                            showToast(getResources().getString(R.string.open_ble),Toast.LENGTH_SHORT);
                            break;
                    }
                    break;
            }
        }
    };


    private BleListener.OnConnectionStateChangeListener connectionStateChangeListener = new BleListener.OnConnectionStateChangeListener() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            // The new connection state is carried in message.what so handleMessage can switch on
            // BluetoothProfile constants on the main thread.
            Message message = new Message();
            message.what = newState;
            mHandler.sendMessage(message);
        }
    };

    /**
     * Handler bound to the main looper; it handles connection states and also runs the delayed
     * scan-timeout and navigation runnables.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            //如果页面不在当前，直接返回
            if (!CommonActivityManager.isActivityTop(AddKey2PairingActivity.class, AddKey2PairingActivity.this)) {
                return;
            }
            // STATE_CONNECTED is only logged; pairing continues when services are discovered.
            switch (msg.what) {
                case BluetoothProfile.STATE_CONNECTED:
                    LogUtil.e("bm", "蓝牙连接成功！");
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    LogUtil.e("bm", "Ble连接已断开");

                    // A disconnect before the key was confirmed counts as a failed pairing; after
                    // confirmation it is treated as the normal end of the exchange.
                    if(!isSetKey){
                        if (dialogPairing != null) dialogPairing.dismiss();
                        if (dialogPairingFail != null) dialogPairingFail.show();
                    }else{
                        if (dialogPairing != null){
                            dialogPairing.setContentText("配对成功");
                            dialogPairing.show();
                        }
                        // Only reached after the key was set, so forever_key and cur_mac are both
                        // filled for the next step.
                        skipToVerify();
                    }
                    break;
            }

        }
    };


    /**
     * With a 1000 ms report delay, results arrive in batches, so only onBatchScanResults does any
     * work.
     */
    private ScanCallback scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    for (int i = 0; i < results.size(); i++) {
                        String name = results.get(i).getDevice().getName();
                        // Devices that advertise no name are skipped before the marker test.
                        if(TextUtils.isEmpty(name)) continue;
                        if (name.indexOf("TALTEFEN_+-+-") != -1) {//判断BLE名字筛选
                            // Each device is added once; the first one added becomes cur_mac and
                            // is connected.
                            if (!list_device.contains(results.get(i).getDevice())) {
                                    list_device.add(results.get(i).getDevice());
                                    if (list_device.size() == 1) {
                                        cur_mac = results.get(i).getDevice().getAddress();
                                        connBle();
                                    }
                                    // Scanning stops at the first new matching device, and the
                                    // loop breaks so later results in the batch are ignored; with
                                    // the list non-empty, stopScan shows no failure dialog.
                                    stopScan();
                                    break;
                            }

                        }

                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                }
            };

    /**
     * Hides any failure dialog, then after 500 ms hides the pairing dialog and opens
     * AddKey3VerifyActivity with the MAC and the permanent key.
     */
    private void skipToVerify(){

        if(dialogPairingFail != null) dialogPairingFail.dismiss();

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(dialogPairing!=null) dialogPairing.dismiss();
                Intent intent = new Intent(AddKey2PairingActivity.this,AddKey3VerifyActivity.class);
                intent.putExtra("mac",cur_mac);
                intent.putExtra("forever_key",forever_key);
                startActivity(intent);
            }
        },500);
    }

    /**
     * 1.运行时权限 6.0以下跳过
     * 2.调用蓝牙扫描
     */
    public void verifyPermissions() {
        // From API 23, scanning BLE needs the coarse location runtime permission; older versions
        // go straight to the scan.
        if (Build.VERSION.SDK_INT >= 23) {
            RxPermissions rxPermissions = new RxPermissions(this);
            rxPermissions.request(Manifest.permission.ACCESS_COARSE_LOCATION).subscribe(new Action1<Boolean>() {
                @Override
                public void call(Boolean aBoolean) {
                    if (aBoolean) {
                        startScan();
                    }
                    else {
                        // On denial no scan runs; the pairing dialog is closed and the user is
                        // told the permission is needed.
                        if (null != dialogPairing) dialogPairing.dismiss();
                        showToast(getResources().getString(R.string.rxPermissions),Toast.LENGTH_SHORT);
                    }
                }
            });

        } else {
            startScan();
        }
    }

    /**
     * 调用蓝牙扫描
     */
    private void startScan() {
        // Starting from an empty list is what lets the first match trigger connBle again on a
        // retry.
        list_device.clear();
        // The dialogs are null after onDestroy, so both are checked before use.
        if (dialogPairing != null && dialogPairingFail != null) {
            dialogPairingFail.dismiss();
            dialogPairing.show();
            dialogPairing.setContentText("正在配对");
        }

        BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        // Low-latency mode with batched reports every 1000 ms; hardware batching and filtering are
        // turned off, so filtering happens in the callback.
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(1000)
                .setUseHardwareBatchingIfSupported(false)
                .setUseHardwareFilteringIfSupported(false)
                .build();
        // A null filter list reports every nearby device; the name check happens in
        // onBatchScanResults.
        scanner.startScan(null, settings, scanCallback);
        mIsScanning = true;

        // Timeout: if no match has stopped the scan within SCAN_DURATION, stopScan ends it and
        // shows the failure dialog when nothing was found.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mIsScanning) stopScan();
            }
        }, SCAN_DURATION);
    }

    /**
     * 停止蓝牙扫描
     */
    private void stopScan() {
        // Guarded so the timeout and the match path do not both stop the scanner.
        if (mIsScanning) {

            BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
            scanner.stopScan(scanCallback);
            mIsScanning = false;
        }

        if (list_device == null || list_device.size() <= 0) {//没有搜索到配置的信息   取消扫描 显示错误提示
            if(dialogPairingFail != null) dialogPairingFail.show();
        }
    }


    //连接选中的蓝牙设备并注册回调
    private void connBle() {
        // Needs both a target address and a bound service; otherwise nothing is connected and no
        // listeners are registered.
        if (TextUtils.isEmpty(cur_mac) || mBleService == null) return;
        LogUtil.e("bm", "钥匙配对---开始连接蓝牙~~~" + cur_mac);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });

        // The listeners below are stored on the shared service and replace whatever was set
        // before.
        mBleService.setExitConned(true);
        mBleService.connect(cur_mac);
        mBleService.setOnConnectListener(connectionStateChangeListener);
        mBleService.setOnServicesDiscoveredListener(discoveredListener);
        mBleService.setOnDataAvailableListener(dataAvailableListener);
        // When the service reports a command timeout, the pairing dialog is swapped for the
        // failure dialog on the UI thread.
        mBleService.setOnHDListener(new BleService.OnHDListener() {
            @Override
            public void onChangeHD(boolean boo) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dialogPairing != null && dialogPairingFail != null) {
                            dialogPairing.dismiss();
                            dialogPairingFail.show();
                        }
                        showToast(getResources().getString(R.string.order_out_time),Toast.LENGTH_SHORT);
                    }
                });

            }
        });
    }

    private BleListener.OnServicesDiscoveredListener discoveredListener = new BleListener.OnServicesDiscoveredListener() {
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            LogUtil.e("bm", "onServicesDiscovered 回调成功----- " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Notifications are enabled on characteristic aaac of service aaaa so device
                // replies arrive in onCharacteristicChanged.
                mBleService.enableNotification(gatt, UUID.fromString("0000aaaa-6666-5555-4444-333322221111"), UUID.fromString("0000aaac-6666-5555-4444-333322221111"));
                // The key request starts only after discovery succeeds, because its reply is
                // written to characteristic aaab straight away.
                getBleDeviceMac(cur_mac);
            } else {
                // Discovery runs on a Bluetooth callback thread, so the dialog is shown through
                // runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dialogPairingFail != null) dialogPairingFail.show();
                    }
                });
                LogUtil.e("bm", "周边服务查找异常：status=" + status+"   gatt="+gatt);
            }
        }
    };

    private BleListener.OnDataAvailableListener dataAvailableListener = new BleListener.OnDataAvailableListener() {
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // A null gatt or characteristic is treated like a timeout and shows the failure
            // dialog.
            if(gatt ==null || characteristic == null){
                if (dialogPairing != null && dialogPairingFail != null) {
                    dialogPairing.dismiss();
                    dialogPairingFail.show();
                }

                showToast(getResources().getString(R.string.order_out_time),Toast.LENGTH_SHORT);
                return;
            }


            // Replies are read at indexes 4 and 5, so a reply must hold at least six bytes;
            // replies are ignored while another screen is on top.
            byte[] result = characteristic.getValue();
            if (CommonActivityManager.isActivityTop(AddKey2PairingActivity.class, AddKey2PairingActivity.this)) {

                // 0xFE 0xFF and 0x2A 0x00 both end in the failure dialog.
                if (result[4] == (byte) 0xFE && result[5] == (byte) 0xFF ) {//指令错误
                    refreshUI(2);
                }

                if (result[4] == 0x2A && result[5] == 0x00) {
                    refreshUI(2);
                }

                // 0x2A 0x01 confirms the key; the success screen follows when the device
                // disconnects.
                if (result[4] == 0x2A && result[5] == 0x01) {//指令正确
                    LogUtil.e("bm", "设置永久key成功！");
                    isSetKey = true;
                    refreshUI(1);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor, int status) {
        }
    };


    /**
     * Type 2 swaps the pairing dialog for the failure dialog; type 1 leaves both dialogs as they
     * are.
     */
    private void refreshUI(final int type) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (type) {
                    case 1:
                        break;
                    case 2:
                        if (dialogPairing != null && dialogPairingFail != null) {
                            dialogPairing.setContentText("配对失败");
                            dialogPairing.dismiss();
                            dialogPairingFail.show();
                        }
                        break;
                }
            }
        });
    }

    //请求永久key，并连同mac写入设备
    public void getBleDeviceMac(final String mac) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });

        // Takes the last four octets of a colon-separated MAC: for a 17-character string the
        // substrings are at indexes 6–8, 9–11, 12–14 and 15–17, each parsed as hex into one byte.
        mac_bytes = new byte[]{
                (byte) Integer.parseInt(mac.substring(mac.length() - 11, mac.length() - 9), 16),
                (byte) Integer.parseInt(mac.substring(mac.length() - 8, mac.length() - 6), 16),
                (byte) Integer.parseInt(mac.substring(mac.length() - 5, mac.length() - 3), 16),
                (byte) Integer.parseInt(mac.substring(mac.length() - 2, mac.length()), 16)
        };

        // Request parameters; getSign signs the sorted map and getUserKey supplies the user key
        // for the call.
        Map<String, String> map = new HashMap<>();
        map.put("method", "createKeyv2");
        map.put("user_id", user_id);
        map.put("mac", mac);
        // The call runs on the IO scheduler and the result is delivered on the main thread, so the
        // callbacks can touch the dialogs directly.
        RetrofitHelper.create(UrlHelper.HTTP_URL, ApiClient2.class)
                .makeBleKey(getSign(map),getUserKey())//获取排序后的签名接口  以及userKey
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A network or parsing error swaps the pairing dialog for the failure
                        // dialog.
                        LogUtil.e("bm", "获取钥匙永久key请求onError------" + e.getMessage());
                        if (dialogPairing != null && dialogPairingFail != null) {
                            dialogPairing.dismiss();
                            dialogPairingFail.show();
                        }
                    }


                    @Override
                    public void onNext(String jsonStr) {
                        // An empty body or a status other than SUCCESS or FAIL changes nothing,
                        // and the pairing dialog stays open.
                        if (!TextUtils.isEmpty(jsonStr)) {
                            LockKeyModel keyModel = getGsonData(jsonStr,LockKeyModel.class);//参数1:json  参数2：model类  返回值：该model类对象
                            if (keyModel != null && keyModel.getStatus() == TaltefenConfigs.SUCCESS) {
                                if (!TextUtils.isEmpty(keyModel.getLock_key())) {
                                    forever_key = keyModel.getLock_key();

                                    // The key string goes through str2HexStr and then toBytes to
                                    // produce the bytes sent to the device.
                                    key_bytes = HexStringUtil.toBytes(HexStringUtil.str2HexStr(forever_key));//字符串转16进制
                                    // Command layout: 4 MAC bytes, then 0x2A, then the key bytes,
                                    // so its length is 5 plus the key byte count.
                                    byte[] order_bytes = HexStringUtil.byteMergerAll(mac_bytes,new byte[]{0x2A}, key_bytes);
                                    LogUtil.e("bm", "发送的指令长度===" + order_bytes.length);

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                        }
                                    });
                                    // Written to characteristic aaab of service aaaa; the device
                                    // answers through the aaac notification enabled earlier.
                                    mBleService.writeCharacteristic("0000aaaa-6666-5555-4444-333322221111", "0000aaab-6666-5555-4444-333322221111", order_bytes);
                                }
                            } else if (keyModel != null && keyModel.getStatus() == TaltefenConfigs.FAIL) {

                                // On FAIL both dialogs are closed rather than showing the failure
                                // dialog, and the server's info text is shown instead.
                                if(dialogPairingFail!=null && dialogPairing!=null) {
                                    dialogPairing.dismiss();
                                    dialogPairingFail.dismiss();
                                }
                                showToast(keyModel.getInfo(), Toast.LENGTH_SHORT);
                            }
                        }
                    }
                });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusUtil.unregister(this);
        // Matches the registration in onCreate.
        unregisterReceiver(mBleStatusReceive);
        // Nulling the dialogs makes late callbacks skip them through their null checks.
        dialogPairing = null;
        dialogPairingFail = null;
        // The service was both bound and started, so it is unbound and then stopped.
        doUnBindService();
        stopService(serviceIntent);
    }

    private void doUnBindService() {
        if(serviceConnection != null) unbindService(serviceConnection);
    }

}
