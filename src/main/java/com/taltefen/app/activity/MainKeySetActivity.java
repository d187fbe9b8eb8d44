/*
 * Runs the settings screen for one paired lock key: renaming, choosing the opening direction,
 * viewing device versions, opening the firmware update screen, and deleting the key. It binds
 * BleService and, for device work, either scans for the key's MAC or connects straight away when
 * that MAC matches the saved current device. After services are discovered it enables
 * notifications and talks over one service, writing commands and reading encrypted replies. The
 * field tag says how the next reply is parsed, and tagTem holds the operation being pursued.
 * Version reads go hardware, then firmware, then software, each preceded by a fresh temporary-key
 * request. Direction changes and deletion are sent to the server through Retrofit and announced to
 * other screens with a KeyEvent on EventBus.
 */
package com.taltefen.app.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.taltefen.app.R;
import com.taltefen.app.TaltefenConfigs;
import com.taltefen.app.TaltefenConfigs.Orders;
import com.taltefen.app.activity.addkey.ChangeKeyInfoActivity;
import com.taltefen.app.entity.BaseModel;
import com.taltefen.app.entity.KeyEvent;
import com.taltefen.app.network.ApiClient2;
import com.taltefen.app.network.RetrofitHelper;
import com.taltefen.app.utils.AppCommUtil;
import com.taltefen.app.utils.UrlHelper;
import com.taltefen.app.widgets.DialogConnDeviceWait;
import com.taltefen.app.widgets.DialogDeleteKey;
import com.taltefen.app.widgets.DialogPairing;
import com.taltefen.app.widgets.DialogUnLine;
import com.taltefen.app.widgets.ListPopupWindow;
import com.taltefen.library.blelib.BleListener;
import com.taltefen.library.blelib.BleService;
import com.taltefen.library.util.CommonActivityManager;
import com.taltefen.library.util.CommonUtils;
import com.taltefen.library.util.Des4;
import com.taltefen.library.util.EventBusUtil;
import com.taltefen.library.util.HexStringUtil;
import com.taltefen.library.util.LogUtil;
import com.taltefen.library.util.SPUtils;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class MainKeySetActivity extends BaseActivity {

    @BindView(R.id.ivback)
    ImageView ivback;
    @BindView(R.id.title)
    TextView title;
    @BindView(R.id.layout_change_keyname)
    RelativeLayout layoutChangeKeyname;
    @BindView(R.id.layout_set_direction)
    RelativeLayout layoutSetDirection;
    @BindView(R.id.layout_devide_info)
    RelativeLayout layoutDevideInfo;
    @BindView(R.id.layout_updata_device)
    RelativeLayout layout_updata_device;
    @BindView(R.id.layout_logout_key)
    RelativeLayout layoutLogoutKey;
    @BindView(R.id.tvChooseType)
    TextView tvChooseType;
    @BindView(R.id.mainLayout)
    LinearLayout mainLayout;

    /**
     * Session token read from SPUtils in onCreate and sent by changeKeyDirection; delKey fetches
     * its token through getUserToken instead.
     */
    private String token;
    private String user_id;
    private DialogDeleteKey dialogDeleteKey;
    /**
     * BLE address of the key being configured, taken from the launching intent; scan results are
     * matched against it and it is compared with sp_mac.
     */
    private String mac;
    private String keyId;
    private String keyName;
    private String direction;
    /**
     * Set true only after service discovery succeeds; getTemporaryKey refuses to send while it is
     * false, and the handler resets it when the connection state drops to 0, 1 or 3.
     */
    private boolean isConnect = false;
    private ListPopupWindow listPopupWindow;
    /**
     * Long-lived key from the launching intent, used to build the temporary-key request and as the
     * Des4 secret for the tag 1 reply.
     */
    private String forever_key;
    /**
     * Decrypted from the tag 1 reply, then used as the Des4 secret for every later command and
     * reply in the same chain.
     */
    private String temporary_key;
    /**
     * Says which reply the next notification is parsed as: 1 temporary key, 2 direction, 3
     * firmware version, 4 software version, 5 hardware version. Each sender sets it just before
     * writing.
     */
    private int tag;
    /**
     * Target operation, held as an Orders constant. After discovery it decides whether the popup
     * reopens or a temporary key is requested, and after a temporary key it decides which command
     * is sent.
     */
    private String tagTem;
    private String keyColor;
    private DialogPairing dialogPairing;
    private DialogUnLine dialogUnLine;
    private DialogConnDeviceWait dialogWait;
    private BleService mBleService;
    /**
     * Gains one entry per scan callback that carries a device and is never emptied here, so the
     * same address can appear many times; only its addresses are checked against mac.
     */
    private List<BluetoothDevice> list_device = new ArrayList<BluetoothDevice>();
    /**
     * Each of the three version codes is four hex characters cut from a decrypted reply and passed
     * to the info or update screen.
     */
    private String hexHWCode;
    private String hexFWCode;
    private String hexSWCode;
    /**
     * Chooses the final screen once all three versions are read: true opens DeviceUpdateActivity,
     * false opens DeviceInfoActivity.
     */
    private boolean isUpdate;
    /**
     * MAC of the device saved as current in preferences. When it equals mac, startScan skips
     * scanning, finishNow saves the direction, and delKey clears the saved BLE info.
     */
    private String sp_mac;


    /**
     * Runs on the main thread for every KeyEvent posted while registered, between onStart and
     * onDestroy. Only CHANGE_NAME is handled: the title, keyName and keyColor are refreshed, so a
     * later rename launch passes the new values.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMain(KeyEvent event) {
        if (event != null) {
            if (event.getChangeType() == UrlHelper.KeyEventChangeType.CHANGE_NAME) {
                title.setText("(" + event.getKeyName() + ") " + getResources().getString(R.string.setting));
                keyName = event.getKeyName();
                keyColor = event.getKeyColor();
            }
        }
    }


    /**
     * Reads the key's extras and the stored user data, builds the dialogs and the popup, then
     * registers the Bluetooth state receiver and binds BleService. Both are undone in onDestroy.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainkey_set);
        ButterKnife.bind(this);
        mac = getIntent().getStringExtra("mac");
        keyId = getIntent().getStringExtra("keyId");
        keyName = getIntent().getStringExtra("keyName");
        direction = getIntent().getStringExtra("direction");
        keyColor = getIntent().getStringExtra("keyColor");
        forever_key = getIntent().getStringExtra("forever_key");
        user_id = (String) SPUtils.get(TaltefenConfigs.SP_USERID, "");
        token = (String) SPUtils.get(TaltefenConfigs.SP_TOKEN, "");
        sp_mac = (String) SPUtils.get(TaltefenConfigs.SP_MAC, "");
        title.setText("(" + keyName + ") " + getResources().getString(R.string.setting));
        // initDialog and initPop must run before setDirection(true), because that call fills
        // listPopupWindow with its items.
        initDialog();
        initPop();
        setDirection(true);

        registerBleOpen();
        doBindService();
    }

    /**
     * Builds the direction popup. Choosing an item sets direction and tagTem and sends the change
     * to the server directly.
     */
    private void initPop() {
        listPopupWindow = new ListPopupWindow(this);
        listPopupWindow.setOnPopupListener(new ListPopupWindow.OnPopPupListener() {
            @Override
            public void onChange(String value) {
                if (!TextUtils.isEmpty(value)) {
                    // Only the left label text is compared. Any other non-empty choice is taken as
                    // right.
                    if (value.equals(getResources().getString(R.string.open_lock_direction_left))) {
                        direction = Orders.ORDER_OPEN_LOCK_LEFT;
                        tagTem = Orders.ORDER_OPEN_LOCK_LEFT;
                    } else {
                        direction = Orders.ORDER_OPEN_LOCK_RIGHT;
                        tagTem = Orders.ORDER_OPEN_LOCK_RIGHT;
                    }
                    changeKeyDirection();
                }
            }
        });
    }

    /**
     * Creates the four dialogs. Deletion is confirmed in dialogDeleteKey, and dialogUnLine's
     * submit button retries the connection.
     */
    private void initDialog() {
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
                // An empty keyId makes the confirm button do nothing, and the dialog stays open.
                if (!CommonUtils.isEmpty(keyId)) {
                    delKey();
                }
            }
        });

        dialogUnLine = new DialogUnLine(this);
        dialogUnLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btnSubmit:

                        // Retrying goes through verifyPermissions, so the permission check runs
                        // again before startScan.
                        dialogPairing.dismiss();
                        verifyPermissions();
                        break;
                }
            }
        });

        dialogWait = new DialogConnDeviceWait(this);
        dialogPairing = new DialogPairing(this);
        // Default busy text; getTemporaryKey replaces it according to tagTem before showing the
        // dialog.
        dialogPairing.setContentText("修改方向中…");
    }

    /**
     * With isInit true, fills the popup with right then left and preselects the entry matching
     * direction; with false, only the label changes. Example: direction equal to
     * ORDER_OPEN_LOCK_LEFT shows the left text. An empty direction preselects right and leaves the
     * label as laid out.
     */
    private void setDirection(boolean isInit) {
        if (!TextUtils.isEmpty(direction)) {
            if (Orders.ORDER_OPEN_LOCK_LEFT.equals(direction)) {
                if (isInit) {
                    listPopupWindow.setItemData(
                            new String[]{getResources().getString(R.string.open_lock_direction_right), getResources().getString(R.string.open_lock_direction_left)},
                            getResources().getString(R.string.open_lock_direction_left));
                }
                tvChooseType.setText(getResources().getString(R.string.open_lock_direction_left));
            } else {
                if (isInit) {
                    listPopupWindow.setItemData(
                            new String[]{getResources().getString(R.string.open_lock_direction_right), getResources().getString(R.string.open_lock_direction_left)},
                            getResources().getString(R.string.open_lock_direction_right));
                }

                tvChooseType.setText(getResources().getString(R.string.open_lock_direction_right));
            }
        } else {
            if (isInit) {
                listPopupWindow.setItemData(
                        new String[]{getResources().getString(R.string.open_lock_direction_right), getResources().getString(R.string.open_lock_direction_left)},
                        getResources().getString(R.string.open_lock_direction_right));
            }
        }

    }


    /**
     * Handles every tappable row. Both device rows start the hardware-version chain and differ
     * only in isUpdate.
     */
    @OnClick({R.id.ivback, R.id.layout_change_keyname, R.id.layout_set_direction, R.id.layout_devide_info, R.id.layout_updata_device, R.id.layout_logout_key})
    public void click(View view) {
        switch (view.getId()) {
            case R.id.ivback:
                finish();
                break;
            case R.id.layout_change_keyname:
                Intent intent = new Intent(this, ChangeKeyInfoActivity.class);
                intent.putExtra("keyId", keyId);
                intent.putExtra("keyName", keyName);
                intent.putExtra("keyColor", keyColor);
                startActivity(intent);
                break;
            case R.id.layout_set_direction:
                // Storing direction in tagTem means that if a connection is made later, discovery
                // reopens this popup instead of starting a version query.
                tagTem = direction;
                listPopupWindow.show(mainLayout, tvChooseType.getText().toString());
                break;
            case R.id.layout_logout_key:
                if (dialogDeleteKey != null) {
                    dialogDeleteKey.show();
                }
                break;
            case R.id.layout_updata_device:
                // Each device row is wrapped in CommonUtils.isFastClick with a 2500 window on its
                // own view.
                if (CommonUtils.isFastClick(layout_updata_device, 2500)) {
                    isUpdate = true;
                    tagTem = Orders.ORDER_HARDWARE_VERSION;
                    // When connected, the chain starts at once with a temporary-key request.
                    // Otherwise it goes permission, then scan, then connect, and
                    // discoveredListener resumes it through tagTem.
                    if (isConnect) {
                        getTemporaryKey();
                    } else {
                        verifyPermissions();
                    }
                }
                break;
            case R.id.layout_devide_info:
                if (CommonUtils.isFastClick(layoutDevideInfo, 2500)) {
                    isUpdate = false;
                    tagTem = Orders.ORDER_HARDWARE_VERSION;
                    if (isConnect) {
                        getTemporaryKey();
                    } else {
                        verifyPermissions();
                    }
                }
                break;
        }
    }

    /**
     * Needs both a MAC and network access. Passes the MAC and the three version codes to the
     * update screen; without network only a toast is shown.
     */
    private void skipToDeviceUpdate() {
        if (!CommonUtils.isEmpty(mac)) {
            if (isNetworkConnected(this)) {
                if (dialogPairing != null) {
                    dialogPairing.dismiss();
                }
                Intent intent = new Intent(this, DeviceUpdateActivity.class);
                intent.putExtra("mac", mac);
                intent.putExtra("hexHWCode", hexHWCode);
                intent.putExtra("hexFWCode", hexFWCode);
                intent.putExtra("hexSWCode", hexSWCode);
                startActivity(intent);
            } else {
                showNoNetworkToast();
            }
        } else {
            showToast(getResources().getString(R.string.mac_null), Toast.LENGTH_SHORT);
        }
    }

    /**
     * BIND_AUTO_CREATE starts the service if needed. mBleService is set later in
     * onServiceConnected, and until then startScan does nothing.
     */
    private void doBindService() {
        LogUtil.e("bm", "绑定service");
        Intent serviceIntent = new Intent(this, BleService.class);
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to BleService.LocalBinder, so the service must run in this
            // process.
            mBleService = ((BleService.LocalBinder) service).getService();
            // Each bind sets the service's HD_ERROR_PERIOD to 7000L, then turns Bluetooth on if
            // the adapter is off.
            mBleService.HD_ERROR_PERIOD = 7000L;
            if (!mBleService.isEnableBluetooth()) {
                mBleService.enableBluetooth(true);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes startScan and the command senders skip their work until
            // the service is bound again.
            mBleService = null;
        }
    };

    private void registerBleOpen() {
        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mBleStatusReceive, intentFilter);
    }

    /**
     * Listens for adapter state changes. Only STATE_OFF reacts, with a toast asking the user to
     * enable Bluetooth; the default extra of 0 matches no case.
     */
    private BroadcastReceiver mBleStatusReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (blueState) {
                        case BluetoothAdapter.STATE_OFF:
                            showToast(getResources().getString(R.string.open_ble), Toast.LENGTH_SHORT);
                            break;
                        default:
                            break;
                    }
                    break;
            }


        }
    };


    /**
     * On API 23 and above, coarse location is requested at runtime before scanning, since BLE
     * scans need it there. On refusal the wait dialog closes and a toast is shown; older versions
     * scan directly.
     */
    public void verifyPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            RxPermissions rxPermissions = new RxPermissions(this);
            rxPermissions
                    .request(Manifest.permission.ACCESS_COARSE_LOCATION)
                    .subscribe(new Action1<Boolean>() {
                        @Override
                        public void call(Boolean aBoolean) {
                            if (aBoolean) {
                                startScan();
                            } else {
                                // 未获取权限
                                if (dialogWait != null) {
                                    dialogWait.dismiss();
                                }
                                showToast(getResources().getString(R.string.rxPermissions), Toast.LENGTH_SHORT);
                            }
                        }
                    });
        } else {
            startScan();
        }
    }


    /**
     * Does nothing until the service is bound. A key other than the saved current device is found
     * by scanning; the saved one is connected directly.
     */
    private void startScan() {
        if (mBleService != null) {
            if (!mac.equals(sp_mac)) {
                if (dialogWait != null) {
                    dialogWait.show();
                }
                // Clearing the flag lets the first matching scan result call connBle. connBle sets
                // the flag again, so later results for the same MAC do not reconnect.
                mBleService.setExitConned(false);
                mBleService.scanLeDevice(true);
                mBleService.setOnLeScanListener(new BleListener.OnLeScanListener() {
                    @Override
                    public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord, final boolean isScaning) {
                        // Scan callbacks are moved to the UI thread because list_device, the
                        // dialogs and the activity-on-top check are used here.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (device != null) {
                                    LogUtil.e("bm", "Address=" + device.getAddress() + "  Name=" + device.getName() + "  Type=" + device.getType());
                                    list_device.add(device);
                                }
                                List<String> list_mac = new ArrayList<String>();
                                for (int i = 0; i < list_device.size(); i++) {
                                    list_mac.add(list_device.get(i).getAddress());
                                }

                                // Connects only when the MAC has been seen, no connect is already
                                // under way, and this screen is in front.
                                if (list_mac != null && list_mac.size() > 0 && list_mac.contains(mac)
                                        && !mBleService.isExitConned()
                                        && CommonActivityManager.isActivityTop(MainKeySetActivity.class, MainKeySetActivity.this)) {
                                    connBle();
                                }
                                // A callback with isScaning false means the scan ended. If the MAC
                                // was never seen, message 0 shows the offline dialog, the same
                                // path as a disconnect.
                                if (!isScaning && !list_mac.contains(mac)) {
                                    LogUtil.e("bm", "蓝牙搜索失败=" + mac);
                                    Message message = new Message();
                                    message.what = 0;
                                    mHandler.sendMessage(message);
                                }
                            }
                        });
                    }
                });
            } else {
                if (dialogWait != null) {
                    dialogWait.show();
                }
                connBle();
            }
        }
    }


    /**
     * Sets the exit-connected flag before connecting so the scan listener stops triggering, then
     * registers the state, discovery, data and timeout listeners on the service.
     */
    private void connBle() {
        LogUtil.e("bm", "设置---开始连接蓝牙~~~" + mac);
        mBleService.setExitConned(true);
        mBleService.connect(mac);
        mBleService.setOnConnectListener(connectionStateChangeListener);
        mBleService.setOnServicesDiscoveredListener(discoveredListener);
        mBleService.setOnDataAvailableListener(dataAvailableListener);
        // The service calls onChangeHD when a command goes unanswered. It closes the busy dialog
        // and shows the timeout toast on the UI thread.
        mBleService.setOnHDListener(new BleService.OnHDListener() {
            @Override
            public void onChangeHD(boolean boo) {
                MainKeySetActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dialogPairing != null) {
                            dialogPairing.dismiss();
                        }
                        showToast(getResources().getString(R.string.order_out_time), Toast.LENGTH_SHORT);
                    }
                });
            }
        });
    }


    /**
     * Passes each GATT state change to mHandler as Message.what. The values follow
     * BluetoothProfile: 0 disconnected, 1 connecting, 2 connected, 3 disconnecting.
     */
    private BleListener.OnConnectionStateChangeListener connectionStateChangeListener = new BleListener.OnConnectionStateChangeListener() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Message message = new Message();
            message.what = newState;
            mHandler.sendMessage(message);
        }
    };

    /**
     * Created during activity construction, so it posts to the main looper. Every message is
     * ignored unless this screen is on top, and that includes the isConnect reset.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (CommonActivityManager.isActivityTop(MainKeySetActivity.class, MainKeySetActivity.this)) {
                switch (msg.what) {
                    // Case 0 serves both a real disconnect and the scan-failure message from
                    // startScan. Both show the offline dialog and close the popup and the wait
                    // dialog.
                    case 0:
                        // 断开连接或扫描失败
                        if (dialogPairing != null && dialogUnLine != null) {
                            dialogPairing.dismiss();
                            dialogUnLine.show();
                        }
                        if (listPopupWindow != null) {
                            if (listPopupWindow.isShowing()) {
                                listPopupWindow.dismiss();
                            }
                        }

                        isConnect = false;
                        if (dialogWait != null) {
                            dialogWait.dismiss();
                        }
                        break;
                    case 1:
                        isConnect = false;
                        break;
                    // Connected alone does not set isConnect; that waits for service discovery,
                    // because commands need the notification enabled first.
                    case 2:
                        // 蓝牙连接成功
                        LogUtil.e("bm", "蓝牙连接成功---");
                        break;
                    case 3:
                        isConnect = false;
                        break;
                }
            }

        }
    };


    /**
     * On success, notifications are enabled on the service's notify characteristic so replies
     * arrive in onCharacteristicChanged. The pending operation then resumes on the UI thread
     * according to tagTem.
     */
    private BleListener.OnServicesDiscoveredListener discoveredListener = new BleListener.OnServicesDiscoveredListener() {
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mBleService.enableNotification(gatt, UUID.fromString("0000aaaa-6666-5555-4444-333322221111"),
                        UUID.fromString("0000aaac-6666-5555-4444-333322221111"));

                MainKeySetActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isConnect = true;
                        LogUtil.e("bm", "周边服务已找到---");
                        if (dialogWait != null && dialogUnLine != null) {
                            dialogWait.dismiss();
                            dialogUnLine.dismiss();
                        }
                        // A direction target only reopens the popup. Either version target sends a
                        // temporary-key request.
                        if (tagTem.equals(Orders.ORDER_OPEN_LOCK_LEFT) || tagTem.equals(Orders.ORDER_OPEN_LOCK_RIGHT)) {
                            listPopupWindow.show(mainLayout, tvChooseType.getText().toString());
                        } else if (tagTem.equals(Orders.ORDER_DEVICE_VERSION)) {
                            getTemporaryKey();
                        } else if (tagTem.equals(Orders.ORDER_HARDWARE_VERSION)) {
                            getTemporaryKey();
                        }

                    }
                });
            } else {
                // Discovery failure shows the offline dialog and closes the popup but leaves
                // isConnect as it was.
                MainKeySetActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dialogUnLine != null) {
                            dialogUnLine.show();
                        }
                        if (listPopupWindow != null) {
                            if (listPopupWindow.isShowing()) {
                                listPopupWindow.dismiss();
                            }
                        }
                    }
                });
                LogUtil.e("bm", "周边服务查找异常：status=" + status + "   gatt=" + gatt);
            }
        }
    };


    /**
     * Only onCharacteristicChanged does any work. The read, write and descriptor callbacks are
     * empty.
     */
    private BleListener.OnDataAvailableListener dataAvailableListener = new BleListener.OnDataAvailableListener() {
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // A notification with a null characteristic or gatt is treated like a timeout: the
            // busy dialog closes and the timeout toast shows.
            if (characteristic != null && gatt != null) {
                byte[] result = characteristic.getValue();
                try {
                    // A reply for which AppCommUtil.isEleNum(result, mac) returns true is not
                    // parsed here.
                    if (!AppCommUtil.isEleNum(result, mac)) {
                        // The raw bytes become an ASCII string for Des4. The secret is forever_key
                        // for tag 1 and temporary_key for every other tag.
                        String str = new String(result, "US-ASCII");
                        Des4 des4 = new Des4();
                        // The temporary key comes from DecryptAsDevice. DecryptAsDevice2 gives the
                        // decrypted bytes, which are turned into hex and back to count them.
                        if (tag == 1) {


                            LogUtil.e("bm", "获取临时key硬件返回的信息US-ASCII： " + str);
                            des4.secretKey = forever_key;
                            try {
                                temporary_key = des4.DecryptAsDevice(str);
                                LogUtil.e("bm", "获取临时key硬件返回的信息temporary_key： ***");
                                String resultStr = HexStringUtil.byte2HexStr(des4.DecryptAsDevice2(str));
                                LogUtil.e("bm", "获取临时key硬件返回的信息resultStr： " + resultStr);
                                byte[] resultBytes = HexStringUtil.toBytes(resultStr);
                                LogUtil.e("bm", "获取临时key硬件返回的信息resultBytes： " + resultBytes.length);
                                // With at least 6 decrypted bytes, raw reply bytes 4 and 5 equal
                                // to 44 and 0 give result 1, a failed match. Otherwise exactly 8
                                // decrypted bytes give result 2, which sends the next command;
                                // anything else gives 0.
                                if (resultBytes.length >= 6) {
                                    if (result[4] == 44 && result[5] == 0) {
                                        showResult(1);
                                    } else if (resultBytes.length == 8) {
                                        // 成功获取临时key
                                        showResult(2);
                                    } else {
                                        showResult(0);
                                    }
                                } else {
                                    showResult(0);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (tag == 2) {

                            LogUtil.e("bm", "设置开锁方向硬件返回的信息US-ASCII： " + str);
                            des4.secretKey = temporary_key;
                            try {
                                String resultStr = HexStringUtil.byte2HexStr(des4.DecryptAsDevice2(str));
                                LogUtil.e("bm", "设置开锁方向硬件返回的信息resultStr： " + resultStr);
                                byte[] resultBytes = HexStringUtil.toBytes(resultStr.substring(8, resultStr.length()));
                                if (resultBytes.length >= 2) {
                                    if (resultBytes[0] == 11 && resultBytes[1] == 0) {
                                        showResult(4);
                                    } else if (resultBytes[0] == 11 && resultBytes[1] == 1) {
                                        showResult(4);
                                    } else if (resultBytes[0] == 11 && resultBytes[1] == 2) {
                                        showResult(3);
                                    } else {
                                        showResult(0);
                                    }
                                } else {
                                    showResult(0);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (tag == 3) {

                            LogUtil.e("bm", "获取固件版本硬件返回的信息US-ASCII： " + str);
                            des4.secretKey = temporary_key;
                            try {
                                String resultStr = HexStringUtil.byte2HexStr(des4.DecryptAsDevice2(str));
                                LogUtil.e("bm", "获取固件版本resultStr： " + resultStr);
                                byte[] resultBytes = HexStringUtil.toBytes(resultStr.substring(8, resultStr.length()));
                                if (resultBytes.length >= 3) {
                                    if (resultBytes[0] == 27) {
                                        hexFWCode = resultStr.substring(10, 14);
                                        LogUtil.e("bm", "硬件里面读取出来的hexFWCode==" + hexFWCode);
                                        showResult(5);
                                    } else {
                                        showResult(0);
                                    }
                                } else {
                                    showResult(0);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (tag == 4) {

                            LogUtil.e("bm", "获取固件的软件本版本硬件返回的信息US-ASCII： " + str);
                            des4.secretKey = temporary_key;
                            try {
                                String resultStr = HexStringUtil.byte2HexStr(des4.DecryptAsDevice2(str));
                                LogUtil.e("bm", "获取固件的软件本版本resultStr： " + resultStr);
                                byte[] resultBytes = HexStringUtil.toBytes(resultStr.substring(8, resultStr.length()));
                                if (resultBytes.length >= 3) {
                                    if (resultBytes[0] == 26) {
                                        hexSWCode = resultStr.substring(10, 14);
                                        LogUtil.e("bm", "硬件里面读取出来的hexSWCode==" + hexSWCode);
                                        showResult(6);
                                    } else {
                                        showResult(0);
                                    }
                                } else {
                                    showResult(0);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (tag == 5) {

                            LogUtil.e("bm", "获取获取硬件版本硬件返回的信息US-ASCII： " + str);
                            des4.secretKey = temporary_key;
                            try {
                                String resultStr = HexStringUtil.byte2HexStr(des4.DecryptAsDevice2(str));
                                LogUtil.e("bm", "获取获取硬件版本resultStr： " + resultStr);
                                byte[] resultBytes = HexStringUtil.toBytes(resultStr.substring(8, resultStr.length()));
                                if (resultBytes.length >= 3) {
                                    if (resultBytes[0] == 10) {
                                        hexHWCode = resultStr.substring(10, 14);
                                        LogUtil.e("bm", "硬件里面读取出来的hexHWCode==" + hexHWCode);
                                        showResult(7);
                                    } else {
                                        showResult(0);
                                    }
                                } else {
                                    showResult(0);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            } else {
                if (dialogPairing != null) {
                    dialogPairing.dismiss();
                }
                showToast(getResources().getString(R.string.order_out_time), Toast.LENGTH_SHORT);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

        }
    };


    /**
     * Does nothing unless this screen is on top; otherwise the switch runs on the UI thread. Codes
     * 0, 1 and 3 are failure toasts, 4 sends the direction to the server, and 2, 5, 6 and 7 move
     * the version chain or the pending command forward.
     */
    private void showResult(final int type) {
        if (CommonActivityManager.isActivityTop(MainKeySetActivity.class, MainKeySetActivity.this)) {
            MainKeySetActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (type) {
                        case 0:
                            showToast("无效指令，请重试！", Toast.LENGTH_SHORT);
                            break;
                        case 1:
                            showToast("匹配失败，请重新匹配！", Toast.LENGTH_SHORT);
                            break;
                        case 2:
                            // A temporary key is ready, and tagTem picks the command that uses it.
                            // Each command sets its own tag before writing.
                            if (tagTem.equals(Orders.ORDER_OPEN_LOCK_LEFT) || tagTem.equals(Orders.ORDER_OPEN_LOCK_RIGHT)) {
                                setKeyDirection();
                            } else if (tagTem.equals(Orders.ORDER_DEVICE_VERSION)) {
                                getDeviceVersion();
                            } else if (tagTem.equals(Orders.ORDER_DEVICE_SOFT_VERSION)) {
                                getDeviceSoftVersion();
                            } else if (tagTem.equals(Orders.ORDER_HARDWARE_VERSION)) {
                                getHardwareVersion();
                            }
                            break;
                        case 3:
                            showToast("修改开锁方向失败！", Toast.LENGTH_SHORT);
                            break;
                        case 4:
                            changeKeyDirection();
                            break;
                        case 5:
                            // After the firmware reply, the target becomes the software version
                            // and a new temporary key is requested, because every query starts
                            // with a key exchange.
                            tagTem = Orders.ORDER_DEVICE_SOFT_VERSION;
                            getTemporaryKey();
                            break;
                        case 6:
                            LogUtil.e("bm", "硬件里面读取出来的hexFWCode=" + hexFWCode + "    hexSWCode==" + hexSWCode);
                            // The final screen opens only when all three codes are non-empty. The
                            // full chain is hardware (tag 5, result 7), then firmware (tag 3,
                            // result 5), then software (tag 4, result 6).
                            if (!TextUtils.isEmpty(hexHWCode) && !TextUtils.isEmpty(hexFWCode) && !TextUtils.isEmpty(hexSWCode)) {
                                if (isUpdate) {
                                    skipToDeviceUpdate();
                                } else {
                                    skipToDeviceInfo();
                                }
                            }
                            break;
                        case 7:
                            LogUtil.e("bm", "hexHWCode=" + hexHWCode);
                            if (!TextUtils.isEmpty(hexHWCode)) {
                                // After the hardware reply, the target becomes the firmware
                                // version and the chain goes on with another temporary-key
                                // request.
                                tagTem = Orders.ORDER_DEVICE_VERSION;
                                getTemporaryKey();
                            }
                            break;
                    }

                }
            });
        }
    }

    /**
     * Unlike the update path, no network check is made and the MAC is not passed on; only the
     * three version codes are sent.
     */
    private void skipToDeviceInfo() {
        if (!CommonUtils.isEmpty(mac)) {
            if (dialogPairing != null) {
                dialogPairing.dismiss();
            }
            Intent intent = new Intent(this, DeviceInfoActivity.class);
            intent.putExtra("hexHWCode", hexHWCode);
            intent.putExtra("hexFWCode", hexFWCode);
            intent.putExtra("hexSWCode", hexSWCode);
            startActivity(intent);
        } else {
            showToast(getResources().getString(R.string.mac_null), Toast.LENGTH_SHORT);
        }
    }


    /**
     * Needs a non-empty mac and a discovered connection; otherwise it shows the offline dialog and
     * closes the popup. It also needs forever_key and a bound service.
     */
    private void getTemporaryKey() {
        if (CommonUtils.isEmpty(mac) || !isConnect) {
            if (dialogUnLine != null) {
                dialogUnLine.show();
            }
            if (listPopupWindow != null) {
                if (listPopupWindow.isShowing()) {
                    listPopupWindow.dismiss();
                }
            }
            return;
        }

        if (dialogWait != null) {
            dialogWait.dismiss();
        }

        if (!TextUtils.isEmpty(forever_key) && mBleService != null) {

            byte[] temporaryKey = AppCommUtil.getTemporaryKey(forever_key, mac);
            // tag is set to 1 before writing, so the next notification is decrypted with
            // forever_key as a temporary-key reply.
            tag = 1;
            if (dialogUnLine != null) {
                dialogUnLine.dismiss();
            }
            LogUtil.e("bm", "获取临时key发送指令中……");
            if (tagTem.equals(Orders.ORDER_OPEN_LOCK_LEFT) || tagTem.equals(Orders.ORDER_OPEN_LOCK_RIGHT)) {
                if (dialogPairing != null) {
                    dialogPairing.setContentText("设置中…");
                }
            } else if (tagTem.equals(Orders.ORDER_DEVICE_VERSION)) {
                if (dialogPairing != null) {
                    dialogPairing.setContentText("查询中…");
                }
            } else if (tagTem.equals(Orders.ORDER_HARDWARE_VERSION)) {
                if (dialogPairing != null) {
                    dialogPairing.setContentText("查询中…");
                }
            }
            if (dialogPairing != null) {
                dialogPairing.show();
            }
            // The command goes to a different characteristic of the same service than the one
            // whose notifications were enabled at discovery, and the reply comes back through that
            // notification.
            mBleService.writeCharacteristic("0000aaaa-6666-5555-4444-333322221111",
                    "0000aaab-6666-5555-4444-333322221111", temporaryKey);
        } else {
            if (dialogUnLine != null) {
                dialogUnLine.show();
            }
            if (listPopupWindow != null) {
                if (listPopupWindow.isShowing()) {
                    listPopupWindow.dismiss();
                }
            }
            showToast("无效指令！", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Relies on temporary_key from an earlier tag 1 reply. It sets tag 2 and sends the direction
     * command built from temporary_key, direction and mac.
     */
    private void setKeyDirection() {
        if (!TextUtils.isEmpty(temporary_key) && mBleService != null) {
            LogUtil.e("bm", "设置开锁方向中……");
            tag = 2;
            mBleService.writeCharacteristic("0000aaaa-6666-5555-4444-333322221111",
                    "0000aaab-6666-5555-4444-333322221111", AppCommUtil.setDirection(temporary_key, direction, mac));
        } else {
            if (dialogUnLine != null) {
                dialogUnLine.show();
            }
            if (listPopupWindow != null) {
                if (listPopupWindow.isShowing()) {
                    listPopupWindow.dismiss();
                }
            }
            showToast("无效指令！", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Sends the firmware-version query as tag 3. It needs temporary_key and a bound service,
     * otherwise it shows a failure toast.
     */
    private void getDeviceVersion() {
        if (!TextUtils.isEmpty(temporary_key) && mBleService != null) {
            LogUtil.e("bm", "查询固件版本start-------------------");
            tag = 3;
            mBleService.writeCharacteristic("0000aaaa-6666-5555-4444-333322221111",
                    "0000aaab-6666-5555-4444-333322221111", AppCommUtil.qureyDeviceVersion(temporary_key, mac));
        } else {
            showToast("固件版本查询失败，请重试！", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Sends the software-version query as tag 4 under the same preconditions as the firmware
     * query.
     */
    private void getDeviceSoftVersion() {
        if (!TextUtils.isEmpty(temporary_key) && mBleService != null) {
            tag = 4;
            LogUtil.e("bm", "查询固件的软件本版本start-------------------");
            mBleService.writeCharacteristic("0000aaaa-6666-5555-4444-333322221111",
                    "0000aaab-6666-5555-4444-333322221111", AppCommUtil.qureyDeviceSoftVersion(temporary_key, mac));
        } else {
            showToast("固件版本查询失败，请重试！", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Sends the hardware-version query as tag 5, the first query in the version chain.
     */
    private void getHardwareVersion() {
        if (!TextUtils.isEmpty(temporary_key) && mBleService != null) {
            tag = 5;
            LogUtil.e("bm", "查询硬件版本start-------------------");
            mBleService.writeCharacteristic("0000aaaa-6666-5555-4444-333322221111",
                    "0000aaab-6666-5555-4444-333322221111", AppCommUtil.qureyDeviceHardwareVersion(temporary_key, mac));
        } else {
            showToast("固件版本查询失败，请重试！", Toast.LENGTH_SHORT);
        }
    }


    /**
     * EventBus registration starts here, and onDestroy removes it.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBusUtil.register(this);
    }

    /**
     * Stops any running scan and disconnects only when isConnect is true, then unbinds the service
     * and removes the receiver registered in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusUtil.unregister(this);
        // Nulling these dialogs makes the null checks in late BLE callbacks skip them after the
        // screen is gone.
        dialogWait = null;
        dialogUnLine = null;
        if (mBleService != null) {
            if (mBleService.isScanning()) {
                // 关闭扫描
                mBleService.scanLeDevice(false);
            }
            if (isConnect) {
                // 断开连接
                mBleService.disconnect();
            }
        }
        doUnBindService();
        unregisterReceiver(mBleStatusReceive);
    }

    /**
     * serviceConnection is a field set at construction, so the unbind is attempted on every call.
     */
    private void doUnBindService() {
        if (serviceConnection != null) {
            LogUtil.e("bm", "MainKeySetActivity=======doUnBindService");
            unbindService(serviceConnection);
        }
    }


    /**
     * Sends the new direction, key id, phone MAC and token to the server, signed with getSign. The
     * request runs on the IO scheduler and results arrive on the main thread.
     */
    private void changeKeyDirection() {
        Map<String, String> map = new HashMap<>();
        map.put("method", "LockUpdateDirection");
        map.put("lock_id", keyId);
        map.put("direction", direction);
        map.put("mac_no", getPhoneMac());
        map.put("token", token);

        RetrofitHelper.create(UrlHelper.HTTP_URL, ApiClient2.class)
                .changeKeyDirection(getSign(map), getUserKey())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                        LogUtil.e("bm", "设置钥匙开门方向联网请求onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e("bm", "设置钥匙开门方向联网请求onError" + e.getMessage());
                        if (dialogPairing != null) {
                            dialogPairing.dismiss();
                        }
                        showToast("修改开锁方向失败！", Toast.LENGTH_SHORT);
                    }

                    @Override
                    public void onNext(String jsonStr) {
                        // An empty response is ignored. SUCCESS closes the dialog and applies the
                        // change through finishNow, TOKEN_FAIL does nothing here, and FAIL shows
                        // the server's message.
                        if (!TextUtils.isEmpty(jsonStr)) {
                            BaseModel model = getGsonData(jsonStr, BaseModel.class);
                            if (model != null && model.getStatus() == TaltefenConfigs.SUCCESS) {
                                if (dialogPairing != null) {
                                    dialogPairing.dismiss();
                                }
                                showToast("修改开锁方向成功！", Toast.LENGTH_SHORT);
                                finishNow();
                            } else if (model != null && model.getStatus() == TaltefenConfigs.TOKEN_FAIL) {

                            } else if (model != null && model.getStatus() == TaltefenConfigs.FAIL) {
                                showToast(model.getInfo(), Toast.LENGTH_SHORT);
                            }
                        }

                    }
                });

    }

    /**
     * Posts a CHANGE_DIRECTION KeyEvent, saves the direction to preferences only when this key is
     * the saved current device, and updates the label. The screen stays open.
     */
    private void finishNow() {
        KeyEvent keyEvent = new KeyEvent();
        keyEvent.setMac(mac);
        keyEvent.setDirection(direction);
        keyEvent.setChangeType(UrlHelper.KeyEventChangeType.CHANGE_DIRECTION);
        EventBusUtil.sendEvent(keyEvent);
        if (mac.equals(sp_mac)) {
            SPUtils.put(TaltefenConfigs.SP_DIRECTION, direction);
        }
        setDirection(false);
    }

    /**
     * Deletes the key on the server with the user id, key id, phone MAC and the token from
     * getUserToken. The request runs on the IO scheduler and results arrive on the main thread.
     */
    private void delKey() {
        Map<String, String> map = new HashMap<>();
        map.put("method", "deleteLock");
        map.put("user_id", user_id);
        map.put("lock_id", keyId + "");
        map.put("mac_no", getPhoneMac());
        map.put("token", getUserToken());

        RetrofitHelper.create(UrlHelper.HTTP_URL, ApiClient2.class)
                .delKey(getSign(map), getUserKey())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                        LogUtil.e("bm", "删除钥匙联网请求onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e("bm", "删除钥匙联网请求onError" + e.getMessage());
                        dialogDeleteKey.dismiss();
                        showToast(getResources().getString(R.string.service_error), Toast.LENGTH_SHORT);
                    }

                    @Override
                    public void onNext(String jsonStr) {
                        if (!TextUtils.isEmpty(jsonStr)) {
                            BaseModel model = getGsonData(jsonStr, BaseModel.class);
                            // On success, the saved current-device info is cleared when it
                            // belonged to this key, a DEL_MAINKEY event is posted so other screens
                            // drop the key, and the screen closes.
                            if (model != null && model.getStatus() == TaltefenConfigs.SUCCESS) {
                                showToast(getResources().getString(R.string.key_logout_success), Toast.LENGTH_SHORT);
                                if (dialogPairing != null) {
                                    dialogDeleteKey.dismiss();
                                }
                                if (mac.equals(sp_mac)) {
                                    AppCommUtil.saveCurBleInfo("", "", "", "", "");
                                }

                                KeyEvent changeKeyEvent = new KeyEvent();
                                changeKeyEvent.setChangeType(UrlHelper.KeyEventChangeType.DEL_MAINKEY);
                                changeKeyEvent.setMac(mac);
                                EventBusUtil.sendEvent(changeKeyEvent);
                                finish();
                            } else if (model != null && model.getStatus() == TaltefenConfigs.TOKEN_FAIL) {

                            } else if (model != null && model.getStatus() == TaltefenConfigs.FAIL) {
                                showToast(model.getInfo(), Toast.LENGTH_SHORT);
                            }
                        }

                    }
                });

    }


}
