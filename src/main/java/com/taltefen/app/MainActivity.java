/*
 * Main screen for a Bluetooth LE lock. It binds and starts a BLE service, scans for the stored
 * current device address, connects, and enables notifications. It then lets the user slide a
 * centre icon left to lock or right to open. A slide runs write(), then getLockkey(), then either
 * a server refresh of the key list (getMyAccessKeyList) or getTemporaryKey() directly. That
 * request is encrypted with the device's long-term key and sets tag to 1. A valid reply switches
 * tag to 2, and openOrCloseLock() writes the command using the decrypted temporary key. Shared
 * fields (cur_mac, keyList, isConnect, tag, forever_key, temporary_key, count) carry the state
 * between the BLE callbacks, the main-thread handler and the touch listener.
 */
package com.taltefen.app;

import android.Manifest;
import android.app.Dialog;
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
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.taltefen.app.activity.BaseActivity;
import com.taltefen.app.activity.ChoiceMainKeyActivity;
import com.taltefen.app.activity.ChoiceOneKeyActivity;
import com.taltefen.app.activity.GuideAddKeyActivity;
import com.taltefen.app.activity.HelpInstallActivity;
import com.taltefen.app.activity.MyKeysActivity;
import com.taltefen.app.activity.addkey.AddKeyWelActivity;
import com.taltefen.app.activity.user.AboutUsActivity;
import com.taltefen.app.activity.user.FeedBackActivity;
import com.taltefen.app.activity.user.LoginInputTelActivity;
import com.taltefen.app.db.MySQLiteUtils;
import com.taltefen.app.entity.KeyEvent;
import com.taltefen.app.entity.KeyListModel;
import com.taltefen.app.entity.UpdateModel;
import com.taltefen.app.network.ApiClient2;
import com.taltefen.app.network.RetrofitHelper;
import com.taltefen.app.upgrade.ActivityStack;
import com.taltefen.app.upgrade.AppUpgradeUtil;
import com.taltefen.app.utils.AppCommUtil;
import com.taltefen.app.utils.UrlHelper;
import com.taltefen.app.widgets.DialogOpenOrLock;
import com.taltefen.app.widgets.DialogUnLine;
import com.taltefen.library.blelib.BleListener;
import com.taltefen.library.blelib.BleService;
import com.taltefen.library.util.CommonActivityManager;
import com.taltefen.library.util.CommonUtils;
import com.taltefen.library.util.DateUtil;
import com.taltefen.library.util.Des4;
import com.taltefen.library.util.EventBusUtil;
import com.taltefen.library.util.HexStringUtil;
import com.taltefen.library.util.LogUtil;
import com.taltefen.library.util.PackageUtils;
import com.taltefen.library.util.SPUtils;
import com.taltefen.library.widgets.ColorArcProgressBar;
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

/**
 * The BLE link is tied to visibility: onStop disconnects and stops scanning as a user-initiated
 * drop, and onRestart reloads the selection and reconnects or rescans.
 */
public class MainActivity extends BaseActivity {


    /**
     * Loaded from preferences in init and sent as the user_id parameter of both server requests.
     */
    private String user_id = "";//用户ID

    @BindView(R.id.layout_help)
    RelativeLayout layoutHelp;

    @BindView(R.id.tv_tel)
    TextView tvTel;
    @BindView(R.id.tv_about)
    TextView tvAbout;
    @BindView(R.id.tv_feedback)
    TextView tvFeedback;
    @BindView(R.id.tv_logout)
    TextView tvLogout;
    @BindView(R.id.tv_lock_name)
    TextView tvLockName;
    @BindView(R.id.tv_electric_number)
    TextView tvElectricNumber;
    @BindView(R.id.tv_ble_conn_status)
    TextView tvBleConnStatus;
    @BindView(R.id.iv_left)
    ImageView ivLeft;
    @BindView(R.id.iv_right)
    ImageView ivRight;
    @BindView(R.id.iv_animation_left)
    ImageView ivAnimationLeft;
    @BindView(R.id.iv_animation_right)
    ImageView ivAnimationRight;
    @BindView(R.id.iv_circle)
    ImageView ivCircle;
    @BindView(R.id.iv_left_view)
    ImageView ivLeftView;
    @BindView(R.id.iv_right_view)
    ImageView ivRightView;
    @BindView(R.id.iv_blecon_status)
    ImageView ivBleconStatus;
    @BindView(R.id.iv_blecon_conn)
    ImageView ivBleconConn;
    @BindView(R.id.progressBar)
    ColorArcProgressBar progressBar;
    @BindView(R.id.iv_more)
    ImageView ivMore;
    @BindView(R.id.iv_center)
    ImageView ivCenter;
    @BindView(R.id.iv_add)
    ImageView ivAdd;
    @BindView(R.id.layout_lock_name)
    RelativeLayout layoutLockName;
    @BindView(R.id.view)
    View view;
    @BindView(R.id.layout_mine_keys)
    RelativeLayout layoutMineKeys;
    @BindView(R.id.tv_jiaozheng)
    TextView tvJiaozheng;
    @BindView(R.id.layout_key_permission)
    RelativeLayout layoutKeyPermission;

    //侧滑菜单
    @BindView(R.id.drawer_layout)
    DrawerLayout drawerLayout;
    @BindView(R.id.drawer_content)
    RelativeLayout drawerContent;
    @BindView(R.id.iv_back)
    ImageView ivBack;

    /**
     * Set to the touched view on every accepted touch of the slider; RestUI does nothing until
     * this is non-null, so before the first slide the reset is a no-op.
     */
    private View viewCenter;//移动的View
    /**
     * Refreshed from the display metrics on each accepted touch; used to clamp the drag and to
     * compute the centred position.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Battery percentage read once from preferences in init; refreshKeyData shows this value
     * whenever a current device is set.
     */
    private int eleNumber = 0;//电量
    /**
     * Address of the device being operated on, reloaded from preferences by refreshKeyData; empty
     * means no device is selected, which blocks scanning, connecting and sending commands.
     */
    private String cur_mac = "";//当前操作的盒子

    private String mac_name = "";//当前盒子的名称
    /**
     * True only after services are discovered and notifications are enabled (bleConned); cleared
     * by the handler's connecting/disconnecting states, by bleDisconned and when no device is
     * selected. It gates lock commands and reconnect attempts.
     */
    private boolean isConnect = false;//蓝牙是否连接
    private MySQLiteUtils sqLiteUtils;


    /**
     * Grows by one entry per scan callback that carries a device, so the same device can appear
     * many times; list_mac is rebuilt from it on every callback.
     */
    private List<BluetoothDevice> list_device = new ArrayList<>();
    private List<String> list_mac = new ArrayList<>();//扫描到的设备mac地址
    /**
     * Local copy of the keys from SQLite, replaced wholesale by a successful server response in
     * getMyAccessKeyList.
     */
    private List<KeyListModel.DataBean> keyList = new ArrayList<>();

    private AnimationDrawable animationLeft, animationRight;//左右两边的动画
    private Animation circle_anim;//蓝牙连接状态的动画

    /**
     * Kept equal to keyList.size() by hand in refreshKeyData and in the server success path; zero
     * means the user has no keys.
     */
    private int list_key_number;//keyList.size()的值
    private BleService mBleService;//蓝牙服务
    /**
     * Selects how a notification is decoded: 1 while waiting for the temporary-key reply, 2 while
     * waiting for the lock/unlock reply. showResult(2) moves it from 1 to 2, and it stays 2 until
     * the next temporary-key request.
     */
    private int tag;//标签
    /**
     * Long-term key of the current device taken from keyList; used as the DES secret both to build
     * the temporary-key request and to decrypt its reply.
     */
    private String forever_key;//长期key
    /**
     * Decrypted from the device's reply in the tag 1 path; it is the secret for the lock/unlock
     * command and for decrypting that command's reply.
     */
    private String temporary_key;//短期key
    private String token;

    /**
     * Filled with each arrow's on-screen position when the finger lifts; index 0 (x) sets the
     * slide thresholds.
     */
    private int[] locations_left = new int[2];
    private int[] locations_right = new int[2];

    /**
     * Lockout counter: count equals TIME_ACTION_WAIT only when the slider is usable. A command
     * decrements it and starts actionTimeDown, and the handler restores it when a tick reports
     * zero or less.
     */
    private int TIME_ACTION_WAIT = 6;
    private int count = TIME_ACTION_WAIT; // 时间
    private final int HANDLER_COUNT_DOWN_ACTION = 3333;
    /**
     * Set by the slide direction just before write(); passed to the command builder, used to pick
     * the success text and sent as Log_type in addLockOpenLog.
     */
    private String order_type = TaltefenConfigs.Orders.ORDER_OPEN_LOCK;//默认是开锁命令

    /**
     * Set in onStop before disconnecting and cleared in onRestart and bleConned. While true,
     * bleDisconned does not pop the reconnect dialog.
     */
    private boolean disconnectBleByUser = false;//当前Ble是否主动断开

    /**
     * Read from preferences, defaulting to the left-open constant, and passed through to the lock
     * command builder.
     */
    private String  cur_direction = "";//当前盒子的左右开

    private DialogUnLine dialogUnLine;//连接蓝牙的对话框
    private DialogOpenOrLock dialogOpenOrLock;

    private Intent serviceIntent;

    /**
     * After a key-deleted event, reloads keys, which also opens the add-key guide if none remain.
     * If the stored current device was cleared but keys remain, it opens the single-key chooser so
     * the user picks a new one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMain(KeyEvent event) {
        if (event != null) {
            if (event.getChangeType() == UrlHelper.KeyEventChangeType.DEL_KEY) {
                refreshKeyData();
                if (CommonUtils.isEmpty(cur_mac) && list_key_number > 0) {
                    skipToNext(ChoiceOneKeyActivity.class);
                }
            }
        }
    }



    @Override
    protected void initStatusBar() {
        setStatusBar(false);
    }

    /**
     * Order matters: ButterKnife must bind before Glide and init touch the views, and
     * doBindService creates serviceIntent, so startService must come after it. The final check
     * sends a user with keys but no chosen device to the chooser.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ActivityStack.getInstance().pushActivity(this);
        ButterKnife.bind(this);

        //让给控件一些和statusbar颜色叠加后一样的颜色
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.toptop);
        setImageStatusBar(linearLayout);

        // The right-hand GIF is the open-lock image and the left-hand one the close-lock image;
        // both are shown only after a slide past an arrow and hidden again by RestUI.
        Glide.with(this)
                .load(R.mipmap.open_lock)
                .asGif()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(ivRightView);
        Glide.with(this)
                .load(R.mipmap.close_lock)
                .asGif()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(ivLeftView);

        // Must exist before init, because refreshKeyData queries it immediately.
        sqLiteUtils = new MySQLiteUtils(this);

        initAnim();
        init();

        // Registered here and unregistered in onDestroy; it resumes the permission check and scan
        // once Bluetooth turns on.
        registerBleOpen();//监听蓝牙是否开关的广播
        doBindService(); //绑定Ble服务
        startService(serviceIntent);

        if (cur_mac.equals("") && list_key_number > 0) {
            skipToChoice();
        }
    }

    /**
     * Reads the session values from preferences and loads keys. It checks for an app update only
     * when keys exist, attaches the slider's touch handler and wires the reconnect dialog's submit
     * button to reConnBle.
     */
    private void init() {
        token = (String) SPUtils.get(TaltefenConfigs.SP_TOKEN, "");
        user_id = (String) SPUtils.get(TaltefenConfigs.SP_USERID, "");
        eleNumber = (int) SPUtils.get(TaltefenConfigs.SP_ELENUMBER, 0);
        tvTel.setText(SPUtils.get(TaltefenConfigs.SP_MOBILE, "") + "");

        refreshKeyData();
        if (list_key_number > 0) {
            checkAppVersion();
        }
        ivCenter.setOnTouchListener(centerSlideTouch);
        dialogUnLine = new DialogUnLine(this);
        dialogUnLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btnSubmit:
                        reConnBle();
                        dialogUnLine.dismiss();
                        break;
                }
            }
        });
        dialogOpenOrLock=new DialogOpenOrLock(MainActivity.this);
    }


    /**
     * Rebuilds keyList from the database and reloads the current device, its direction and its
     * name from preferences. With zero keys it opens the add-key guide but still continues to
     * update the label, battery and ring.
     */
    private void refreshKeyData() {
        keyList.clear();
        keyList.addAll(sqLiteUtils.queryKeyList());

        cur_mac = (String) SPUtils.get(TaltefenConfigs.SP_MAC, "");
        cur_direction=(String) SPUtils.get(TaltefenConfigs.SP_DIRECTION, TaltefenConfigs.Orders.ORDER_OPEN_LOCK_LEFT);
        mac_name = (String) SPUtils.get(TaltefenConfigs.SP_MACNAME, "");
        if (keyList != null && keyList.size() > 0) {
            list_key_number = keyList.size();
        } else {
            list_key_number = 0;
        }
        // The guide is started without returning, so the remaining UI updates still run for the
        // empty case.
        if (list_key_number == 0) {
            skipToNext(GuideAddKeyActivity.class);
        }
        // No device: shows the not-connected label and a 0% battery; otherwise it shows the stored
        // battery value and the device name.
        if (TextUtils.isEmpty(cur_mac)) {
            tvLockName.setText("未连接钥匙");
            setEleNumber(0);
        } else {
            setEleNumber(eleNumber);
            tvLockName.setText(mac_name);
        }

        // With no device the ring goes grey, the status text is hidden and isConnect is forced
        // false, so a stale connection flag cannot allow a command.
        if (cur_mac.equals("")) {
            isConnect = false;
            ivCircle.setImageResource(R.drawable.circle_gray);
            tvBleConnStatus.setVisibility(View.GONE);
        } else {
            tvBleConnStatus.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus registration here pairs with the unregister in onDestroy, so key-deleted events
        // keep arriving while the activity is stopped.
        EventBusUtil.register(this);
    }

    /**
     * Handles two returns. From the key chooser, it reloads and rescans only if the chosen address
     * differs from the current one. From the install-unknown-sources screen, it repeats the
     * version check.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == UrlHelper.REQUEST_CODE_CHOICEKEY && resultCode == UrlHelper.RESULT_CODE_CHOICEKEY) {
            if (data != null) {
                if (!data.getStringExtra("cur_mac").equals(cur_mac)) {
                    refreshKeyData();
                    //有未连接到的钥匙执行扫描
                    startScan();
                }
            }
        }else if(requestCode==TaltefenConfigs.INSTALL_UNKNOWN_APP_SOURCES){
            checkAppVersion();
        }
    }


    /**
     * 执行顺序：onRestart
     * onStart
     * onResume
     */
    @Override
    protected void onRestart() {
        // onStop disconnected the link, so this reloads the selection. If the service's connecting
        // flag is set it connects straight away, otherwise it scans. The user-disconnect flag is
        // then cleared so later drops show the reconnect dialog again.
        super.onRestart();
        Log.e("bm", "------->onRestart");
        refreshKeyData();
        if (!CommonUtils.isEmpty(cur_mac)) {
            ivBleconStatus.clearAnimation();
            ivBleconStatus.setVisibility(View.GONE);
            tvLockName.setText(mac_name);
            if (mBleService != null) {
                // isExitConned is the flag connBle sets to true and startScan sets to false.
                if (mBleService.isExitConned()) {
                    connBle();
                } else {
                    startScan();
                }
            }
        } else {
            tvLockName.setText("未连接钥匙");
            ivBleconStatus.clearAnimation();
            ivBleconStatus.setVisibility(View.GONE);
        }
        disconnectBleByUser = false;
    }

    /**
     * 执行顺序：
     * 按下Home键     onPause
     *   onStop
     * 按下电源键    onPause
     *   onStop
     */
    @Override
    protected void onStop() {
        // The dialog is dismissed and the drop marked user-initiated before disconnecting, so the
        // resulting disconnect callback does not reopen the dialog; any running scan is stopped
        // too.
        super.onStop();
        LogUtil.e("bm", "----------->onStop");

        if (dialogUnLine != null) {
            dialogUnLine.dismiss();
        }
        disconnectBleByUser = true;//主动断开
        if (mBleService != null) {
            if (isConnect) {
                mBleService.disconnect();
            }
            if (mBleService.isScanning()) {
                mBleService.scanLeDevice(false);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The service's close() is posted 400 ms later on a new main-thread Handler instead of
        // running immediately; mBleService is read when the Runnable runs.
        super.onDestroy();

        dialogUnLine = null;

        if (mBleService != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBleService.close();
                }
            }, 400);
        }

        if (mBleStatusReceive != null) {
            this.unregisterReceiver(mBleStatusReceive);
        }
        // The service was both bound and started, so under Android's service rules it keeps
        // running until it is unbound and stopped.
        doUnBindService(); //取消绑定Ble服务
        stopService(serviceIntent);
        EventBusUtil.unregister(this);
    }

    /**
     * Held so the handler can remove the pending tick when the countdown ends.
     */
    private Runnable runnable;

    /**
     * Each tick sends the current count, reposts itself and then decrements. Example: a slide sets
     * count to 5. Ticks at 1 s through 6 s send 5, 4, 3, 2, 1, 0. The 0 message makes the handler
     * remove the already reposted tick and restore count to 6, so the slider is locked for about
     * six seconds.
     */
    public void actionTimeDown() {
        runnable = new Runnable() {
            @Override
            public void run() {
                Message message = mHandler.obtainMessage();
                message.what = HANDLER_COUNT_DOWN_ACTION;
                message.arg1 = count;
                mHandler.sendMessage(message);
                mHandler.postDelayed(this, 1000);
                count--;
            }
        };
        mHandler.postDelayed(runnable, 1000);
    }

    /**
     * -------------------------------Ble Start------------------------------------
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mBleService = ((BleService.LocalBinder) iBinder).getService();
            if (!mBleService.initialize()) {
                showToast(getResources().getString(R.string.unsupport_ble), Toast.LENGTH_SHORT);
            } else {
                if (!mBleService.isEnableBluetooth()) {
                    mBleService.enableBluetooth(true);
                } else {
                    verifyPermissions();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Cleared so the null checks elsewhere skip service calls after the service goes away.
            mBleService = null;
            //连接中断，设置为空
        }
    };

    /**
     * 绑定蓝牙服务
     */
    private void doBindService() {
        // The same Intent is reused by startService in onCreate and stopService in onDestroy.
        serviceIntent = new Intent(this, BleService.class);
        //绑定
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * 解绑蓝牙服务
     */
    private void doUnBindService() {
        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }
    }

    /**
     * Only adapter state changes are handled. STATE_ON restarts the permission check and scan,
     * STATE_OFF marks the status not connected and asks the user to turn Bluetooth on, and the
     * transitional states are ignored.
     */
    private BroadcastReceiver mBleStatusReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (blueState) {
                        case BluetoothAdapter.STATE_ON:
                            verifyPermissions();
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            tvBleConnStatus.setText("未连接");
                            tvBleConnStatus.setTextColor(getResources().getColor(R.color.white));
                            showToast(getResources().getString(R.string.open_ble), Toast.LENGTH_SHORT);
                            break;
                    }
                    break;
            }
        }
    };

    private void registerBleOpen() {
        IntentFilter statusFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mBleStatusReceive, statusFilter);
    }

    /**
     * On Android 6 and later, BLE scan results need location permission, so the scan starts only
     * once RxPermissions reports that both location permissions are granted. Older versions scan
     * directly.
     */
    public void verifyPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            RxPermissions rxPermissions = new RxPermissions(this);
            rxPermissions.request(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
                    .subscribe(new Action1<Boolean>() {
                        @Override
                        public void call(Boolean aBoolean) {
                            if (aBoolean) {
                                startScan();
                            } else {
                                showToast(getResources().getString(R.string.rxPermissions), Toast.LENGTH_SHORT);
                            }
                        }
                    });
        } else {
            startScan();
        }
    }

    /**
     * Does nothing unless the service is bound, a device is selected and the adapter is on. It
     * clears the service's connecting flag, shows the spinner, starts the scan and registers a
     * listener whose work runs on the UI thread.
     */
    private void startScan() {
        //tilte判断正在连接中
        if (mBleService != null && !cur_mac.equals("") && mBleService.isEnableBluetooth()) {
            mBleService.setExitConned(false);//未连接
            startAnim();
            LogUtil.e("bm","我开始搜索了~~~~~~~~~~~~~");
            mBleService.scanLeDevice(true);
            mBleService.setOnLeScanListener(new BleListener.OnLeScanListener() { //发现设备
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord, final boolean isScaning) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (device != null) {
                                list_device.add(device);
                                LogUtil.e("bm", "Address=" + device.getAddress() + "  Name=" + device.getName() + "  Type=" + device.getType() + "   isScanning=" + isScaning);
                            }

                            list_mac.clear();
                            for (int i = 0; i < list_device.size(); i++) {
                                list_mac.add(list_device.get(i).getAddress());
                            }

                            LogUtil.e("bm","蓝牙OnLeScanListener="+cur_mac);

                            //当前页面在前台时再连接
                            if (list_mac != null && list_mac.size() > 0
                                    && list_mac.contains(cur_mac) && !mBleService.isExitConned()
                                    && CommonActivityManager.isActivityTop(MainActivity.class, MainActivity.this)) {
                                connBle();
                            }


                            // When the scan stops without the target having been seen, message 0
                            // reaches the handler and shows the disconnected state with the
                            // reconnect dialog.
                            if (!isScaning) {
                                if (!list_mac.contains(cur_mac)) {
                                    LogUtil.e("bm", "蓝牙搜索失败=" +cur_mac);
                                    Message message = new Message();
                                    message.what = 0;
                                    mHandler.sendMessage(message);
                                }
                            }
                        }
                    });
                }
            });
        }
    }


    /**
     * Marks a connect as in progress first, then connects and registers the connection-state,
     * service-discovery and data listeners for this link.
     */
    private void connBle() {
        LogUtil.e("bm", "开始连接蓝牙~~~" + cur_mac);
        mBleService.setExitConned(true);//设置为正在连接中
        mBleService.connect(cur_mac);
        mBleService.setOnConnectListener(connectionStateChangeListener);//连接结果监听
        mBleService.setOnServicesDiscoveredListener(discoveredListener);
        mBleService.setOnDataAvailableListener(dataAvailableListener);
    }

    /**
     * The what values 0 to 3 are the Android connection states forwarded by
     * connectionStateChangeListener (0 disconnected, 1 connecting, 2 connected, 3 disconnecting);
     * the scan-end path also sends 0. HANDLER_COUNT_DOWN_ACTION carries lockout ticks.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Countdown ticks are always processed, while connection messages are ignored unless
            // this activity is in front. Every processed message, including each tick, first stops
            // the spinner's animation.
            if (msg.what == HANDLER_COUNT_DOWN_ACTION || CommonActivityManager.isActivityTop(MainActivity.class,MainActivity.this)) {
                if (ivBleconStatus != null) {
                    ivBleconStatus.clearAnimation();//停止动画
                }
                switch (msg.what) {
                    case 0:
                        bleDisconned();
                        LogUtil.e("bm", "Ble连接已断开isManualDisconnectBle==" + disconnectBleByUser);
                        break;
                    case 1:
                        //正在连接中
                        if (ivBleconStatus != null && tvBleConnStatus != null) {
                            ivBleconStatus.setVisibility(View.VISIBLE);
                            tvBleConnStatus.setText("连接中");
                            tvBleConnStatus.setTextColor(getResources().getColor(R.color.white));
                            tvBleConnStatus.setEnabled(false);
                            ivBleconConn.setEnabled(false);
                        }
                        isConnect = false;
                        ivCircle.setImageResource(R.drawable.circle_gray);
                        break;
                    case 2:
                        //已连接
                        LogUtil.e("bm", "Ble已连接==" + disconnectBleByUser);
                        break;
                    case 3:
                        //连接已断开
                        if (ivBleconStatus != null) {
                            ivBleconStatus.setVisibility(View.GONE);
                        }
                        isConnect = false;
                        ivCircle.setImageResource(R.drawable.circle_gray);
                        break;
                    case HANDLER_COUNT_DOWN_ACTION:
                        // The last tick removes the pending reposted tick, restores count so the
                        // slider accepts touches again and sets flagManyAction.
                        if (msg.arg1 <= 0) {
                            mHandler.removeCallbacks(runnable);
                            count = TIME_ACTION_WAIT;
                            flagManyAction = true;
                        }
                        break;
                }
            }
        }
    };


    /**
     * Logs the status and passes only newState on as the message's what; the handler was created
     * on the main thread, so handling happens there.
     */
    private BleListener.OnConnectionStateChangeListener connectionStateChangeListener = new BleListener.OnConnectionStateChangeListener() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            LogUtil.e("bm", "Ble连接status==" + status);
            Message message = new Message();
            message.what = newState;
            mHandler.sendMessage(message);
        }
    };

    private BleListener.OnServicesDiscoveredListener discoveredListener = new BleListener.OnServicesDiscoveredListener() {
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On success it enables notifications on the given service and characteristic UUIDs
            // before marking the link connected, because every device reply arrives as a
            // notification. A failed discovery is shown as a disconnect.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                //打开指定服务端的Notify
                mBleService.enableNotification(gatt, UUID.fromString("0000aaaa-6666-5555-4444-333322221111"), UUID.fromString("0000aaac-6666-5555-4444-333322221111"));
                bleConned();
            } else {
                bleDisconned();
                LogUtil.e("bm", "周边服务查找异常：status=" + status + "   gatt=" + gatt);
            }
        }
    };


    private BleListener.OnDataAvailableListener dataAvailableListener = new BleListener.OnDataAvailableListener() {

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        // Every completed write schedules the slider reset one second later.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            RestUI();
        }

        // Every notification is checked for a battery report first; otherwise tag decides whether
        // it is a temporary-key reply (1) or a command reply (2). Any other tag value drops it.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {


            if (characteristic != null && gatt != null) {
                byte[] result = characteristic.getValue();
                try {
                    //判断是否电量
                    if (AppCommUtil.isEleNum(result, cur_mac)) {
                        // 电量返回
                        int num = result[5];// 电量返回
                        SPUtils.put(TaltefenConfigs.SP_ELENUMBER, num);
                        setEleNumber(num);
                        return;
                    }
                    // Decoded as US-ASCII because Des4 decrypts from a string; US-ASCII is a
                    // standard charset, so the outer catch is only formal.
                    String str = new String(result, "US-ASCII");
                    Des4 des4 = new Des4();
                    //获取短期Key
                    if (tag == 1) {
                        LogUtil.e("bm", "onCharacteristicChanged--result==" + HexStringUtil.byte2HexStr(result));
                        LogUtil.e("bm", "获取临时key硬件返回的信息US-ASCII： " + str);

                        try {
                            des4.secretKey = forever_key;//设置密钥
                            temporary_key = des4.DecryptAsDevice(str);
                            String resultStr = HexStringUtil.byte2HexStr(des4.DecryptAsDevice2(str));

                            LogUtil.e("bm", "获取临时key硬件返回的信息已解密");

                            byte[] resultBytes = HexStringUtil.toBytes(resultStr);
                            // The failure test reads bytes 4 and 5 of the raw notification, not
                            // the decrypted bytes. Otherwise exactly 8 decrypted bytes counts as
                            // success (showResult(2) sends the command), and 6, 7, 9 or more,
                            // fewer than 6, or any exception gives the invalid-response toast.
                            if (resultBytes.length >= 6) {
                                if (result[4] == 0x2c && result[5] == 0x00) {//失败
                                    showResult(1);
                                } else if (resultBytes.length == 8) {
                                    showResult(2);//短期key获取成功
                                } else {
                                    showResult(0);//返回无效
                                }
                            } else {
                                showResult(0);//返回无效
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showResult(0);//返回无效
                        }

                    }
                    //开锁、上锁
                    else if (tag == 2) {
                        LogUtil.e("bm", "开锁/上锁硬件返回的信息US-ASCII： " + str);

                        try {
                            // Decrypts with the temporary key from the previous step and drops the
                            // first 8 hex characters (4 bytes). The next two bytes are the status:
                            // 0x0C 0x00 and 0x0C 0x01 show success, 0x0C 0x02 shows failure, and
                            // 0x0C 0x03 or 0x04 shows nothing. Example: hex "AABBCCDD0C01" leaves
                            // 0C01 and shows success. A string under 8 characters throws and is
                            // shown as invalid.
                            des4.secretKey = temporary_key;//设置密钥
                            String resultStr = HexStringUtil.byte2HexStr(des4.DecryptAsDevice2(str));

                            LogUtil.e("bm", "开锁/上锁硬件返回的信息resultStr： " + resultStr);

                            byte[] resultBytes = HexStringUtil.toBytes(resultStr.substring(8, resultStr.length()));
                            if (resultBytes.length >= 2) {
                                if (resultBytes[0] == 0x0c && resultBytes[1] == 0x00) {//开锁成功
                                    showResult(4);
                                } else if (resultBytes[0] == 0x0c && resultBytes[1] == 0x01) {//上锁成功
                                    showResult(4);

                                } else if (resultBytes[0] == 0x0c && resultBytes[1] == 0x02) {//失败
                                    showResult(3);
                                } else if (resultBytes[0] == 0x0c && resultBytes[1] == 0x03 || resultBytes[0] == 0x0c && resultBytes[1] == 0x04) {
                                    //不作提示
                                } else {
                                    showResult(0);//返回无效
                                }
                            } else {
                                showResult(0);//返回无效
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showResult(0);//返回无效
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        }
    };

    //蓝牙连接成功
    private void bleConned() {
        if (CommonActivityManager.isActivityTop(MainActivity.class, this)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    disconnectBleByUser = false;
                    //已连接
                    if (ivBleconStatus != null && tvBleConnStatus != null) {
                        ivBleconStatus.setVisibility(View.GONE);
                        tvBleConnStatus.setText("已连接");
                        tvBleConnStatus.setTextColor(getResources().getColor(R.color.white));
                        tvBleConnStatus.setEnabled(false);
                        ivBleconConn.setEnabled(false);
                    }

                    if (dialogUnLine != null) {
                        dialogUnLine.dismiss();
                    }

                    isConnect = true;
                    ivCircle.setImageResource(R.drawable.corner_green);
                }
            });
        }
    }

    //    蓝牙连接失败
    private void bleDisconned() {
        if (CommonActivityManager.isActivityTop(MainActivity.class, this)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ivBleconStatus != null && tvBleConnStatus != null) {
                        ivBleconStatus.setVisibility(View.GONE);//隐藏，手动点击连接才显示
                        tvBleConnStatus.setText("未连接");
                        tvBleConnStatus.setTextColor(getResources().getColor(R.color.white));
                        tvBleConnStatus.setEnabled(true);
                        ivBleconConn.setEnabled(true);
                    }

                    // 如果是用户主动断开的不弹出连接对话框
                    if (!disconnectBleByUser && list_key_number > 0) {
                        if (dialogUnLine != null) {
                            dialogUnLine.show();
                        }
                    }
                    isConnect = false;
                    ivCircle.setImageResource(R.drawable.circle_gray);

                    RestUI();
                }
            });
        }
    }


    /**
     * @param type 0  返回无效
     *             1 获取短期Key失败
     *             2 获取短期Key成功，开锁
     *             3 开锁/上锁 失败
     *             4 开锁/上锁 成功
     */
    private void showResult(final int type) {
        if (CommonActivityManager.isActivityTop(MainActivity.class, this)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (type) {
                        case 0:
                            showToast(getResources().getString(R.string.order_invalid), Toast.LENGTH_SHORT);
                            break;
                        case 1:
                            showToast(getResources().getString(R.string.order_fail), Toast.LENGTH_SHORT);
                            break;
                        case 2:
                            tag = 2;
                            openOrCloseLock();
                            break;
                        case 3:
                            showToast(getResources().getString(R.string.order_fail), Toast.LENGTH_SHORT);
                            break;
                        case 4:
                            LogUtil.e("bm", "开锁/上锁成功: " + order_type);
                            if(dialogOpenOrLock!=null){
                                if(order_type.equals(TaltefenConfigs.Orders.ORDER_OPEN_LOCK)){
                                    dialogOpenOrLock.setContentText("已开锁");
                                }else if(order_type.equals(TaltefenConfigs.Orders.ORDER_CLOSE_LOCK)){
                                    dialogOpenOrLock.setContentText("已上锁");
                                }
                                dialogOpenOrLock.show();
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialogOpenOrLock.dismiss();
                                    }
                                },1000);
                            }
                            break;
                    }
                }
            });
        }
    }

    /**
     * 开锁/上锁
     */
    private void openOrCloseLock() {
        // Writes to the same service and characteristic UUIDs as the temporary-key request; the
        // payload is built from the temporary key, the order, the address and the direction.
        mBleService.writeCharacteristic("0000aaaa-6666-5555-4444-333322221111", "0000aaab-6666-5555-4444-333322221111", AppCommUtil.openOrCloseLock(temporary_key, order_type, cur_mac,cur_direction));
    }

    /**
     * 设置电量
     *
     * @param number 电量百分比
     */
    private void setEleNumber(final int number) {
        // Posted to the UI thread because BLE notifications call it. Colours: 30 or more is white,
        // 1 to 29 the warning colour and 0 the background colour. A negative value leaves the
        // colours unchanged but is still set and shown. Example: 45 gives a white bar and "电量45%".
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressBar != null && tvElectricNumber != null) {
                    if (number >= 30) {
                        progressBar.setColors(new int[]{getResources().getColor(R.color.white), getResources().getColor(R.color.white)});
                    } else if (number < 30 && number > 0) {
                        progressBar.setColors(new int[]{getResources().getColor(R.color.progress_color3), getResources().getColor(R.color.progress_color3)});
                    } else if (number == 0) {
                        progressBar.setColors(new int[]{getResources().getColor(R.color.progress_bg2), getResources().getColor(R.color.progress_bg2)});
                    }
                    progressBar.setCurrentValues(number);
                    tvElectricNumber.setText("电量" + number + "%");
                }
            }
        });
    }

    @OnClick({R.id.iv_back, R.id.iv_more, R.id.iv_add, R.id.layout_lock_name, R.id.layout_mine_keys, R.id.tv_jiaozheng, R.id.layout_key_permission
            , R.id.layout_help, R.id.tv_about, R.id.tv_feedback, R.id.tv_logout, R.id.tv_ble_conn_status, R.id.iv_blecon_conn})
    public void click(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                drawerLayout.closeDrawer(drawerContent);
                break;
            case R.id.iv_more:
                RestUI();
                drawerLayout.openDrawer(drawerContent);
                break;
            case R.id.iv_add:
                RestUI();
                skipToNext(AddKeyWelActivity.class);
                break;
            case R.id.layout_lock_name:
                skipToChoice();
                break;
            case R.id.layout_mine_keys:
                startActivity(new Intent(this, MyKeysActivity.class));
                break;
            case R.id.tv_jiaozheng:
                Intent intent = new Intent(this, ChoiceMainKeyActivity.class);
                intent.putExtra("type", "KeyVerify");
                startActivity(intent);
                break;
            case R.id.layout_key_permission:
                Intent intent2 = new Intent(this, ChoiceMainKeyActivity.class);
                intent2.putExtra("type", "KeyPerssions");
                startActivity(intent2);
                break;
            case R.id.layout_help:
                skipToNext(HelpInstallActivity.class);
                break;
            case R.id.tv_about:
                skipToNext(AboutUsActivity.class);
                break;
            case R.id.tv_feedback:
                skipToNext(FeedBackActivity.class);
                break;
            case R.id.tv_logout:
                showLogoutDialog();
                break;
            case R.id.tv_ble_conn_status:
                reConnBle();
                break;
            case R.id.iv_blecon_conn:
                reConnBle();
                break;
        }
    }

    /**
     * Does nothing while connected or before the service is bound. It reloads the selection, then
     * scans if Bluetooth is on, or requests it if off, in which case the state receiver continues
     * after it turns on. With no device selected it asks the user to choose one.
     */
    private void reConnBle() {
        if (!isConnect && mBleService != null) {
            refreshKeyData();
            if (!CommonUtils.isEmpty(cur_mac)) {
                tvLockName.setText(mac_name);
                if (mBleService.isEnableBluetooth()) {
                    startAnim();
                    startScan();
                } else {
                    mBleService.enableBluetooth(true);
                }
            } else {
                showToast(getResources().getString(R.string.p_choose), Toast.LENGTH_SHORT);
            }
        }
    }


    /**
     * The request code pairs with the chooser branch in onActivityResult.
     */
    private void skipToChoice() {
        Intent intent1 = new Intent(this, ChoiceOneKeyActivity.class);
        startActivityForResult(intent1, UrlHelper.REQUEST_CODE_CHOICEKEY);
    }

    /**
     * One second later, and only after a first slide has set viewCenter, it hides both GIFs, shows
     * the icon again, centres it horizontally at its current top and bottom, and restores both
     * arrows. Example: a 1080 px screen and a 200 px icon give left 440 and right 640.
     */
    private void RestUI() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (viewCenter != null) {
                    // 中间图标调整
                    ivLeftView.setVisibility(View.GONE);
                    ivRightView.setVisibility(View.GONE);
                    viewCenter.setVisibility(View.VISIBLE);
                    viewCenter.layout((screenWidth - viewCenter.getWidth()) / 2,
                            viewCenter.getTop(),
                            (screenWidth + viewCenter.getWidth()) / 2,
                            viewCenter.getBottom());

                    ivLeft.setVisibility(View.VISIBLE);
                    ivRight.setVisibility(View.VISIBLE);
                }

            }
        }, 1000);
    }

    /**
     * Sends nothing unless a device is selected and the link is fully connected; otherwise it
     * tells the user to reconnect.
     */
    public void write() {
        LogUtil.e("bm", "发送指令开锁/上锁: " + order_type);
        if (!CommonUtils.isEmpty(cur_mac) && isConnect) {
            getLockkey(cur_mac);
        } else {
            showToast(getResources().getString(R.string.ble_reconn), Toast.LENGTH_SHORT);
        }
    }

    //后台拿Key
    public void getLockkey(String mac) {
        if (list_key_number > 0) {
            Log.e("bm", "getLastRequestTime-------" + keyList.get(0).getLastRequestTime());
            if (DateUtil.moreThanMinutes(keyList.get(0).getLastRequestTime(), DateUtil.PER_SHORT_TIME)) {
                getMyAccessKeyList(mac);
            } else {
                getTemporaryKey(mac);
            }
        } else {
            // With no keys left it drops the link, blanks the stored device via saveCurBleInfo and
            // reloads, which opens the add-key guide, then tells the user there is no key.
            if (mBleService != null && isConnect) {
                mBleService.disconnect();//主动断开
            }
            AppCommUtil.saveCurBleInfo("", "", "", "", "");
            refreshKeyData();
            showToast(getResources().getString(R.string.no_key), Toast.LENGTH_SHORT);
        }
    }

    //获取短期key
    private void getTemporaryKey(String mac) {
        List<String> list = new ArrayList<>();
        if (keyList != null && keyList.size() > 0) {
            for (int i = 0; i < keyList.size(); i++) {
                list.add(keyList.get(i).getMac());
            }
        }
        if (list != null && list.contains(mac)) {
            for (int i = 0; i < keyList.size(); i++) {
                if (keyList.get(i).getMac().equals(mac)) {
                    forever_key = keyList.get(i).getLock_Key();
                    LogUtil.e("bm", "向硬件发送指令，请求临时key");
                    if (!TextUtils.isEmpty(forever_key)) {
                        tag = 1;//获取短期key
                        mBleService.writeCharacteristic("0000aaaa-6666-5555-4444-333322221111", "0000aaab-6666-5555-4444-333322221111", AppCommUtil.getTemporaryKey(forever_key, mac));
                        RestUI();
                    } else {
                        showToast(getResources().getString(R.string.no_key), Toast.LENGTH_SHORT);
                    }
                }
            }
        } else {
            showToast(getResources().getString(R.string.no_key), Toast.LENGTH_SHORT);
        }
    }

    /**
     * The arrow image views' drawables must be AnimationDrawable, or the casts throw; both frame
     * animations start here and are never stopped. The rotate animation is used later by
     * startAnim.
     */
    private void initAnim() {
        animationLeft = (AnimationDrawable) ivAnimationLeft.getDrawable();
        animationRight = (AnimationDrawable) ivAnimationRight.getDrawable();
        animationLeft.start();
        animationRight.start();
        circle_anim = AnimationUtils.loadAnimation(this, R.anim.anim_round_rotate);
        circle_anim.setInterpolator(new LinearInterpolator());//使用LinearInterpolator 保持匀速增加变化
    }

    /**
     * Shows the connecting text and spinning icon, and disables the status text and the connect
     * icon so taps on them are ignored while a connection is attempted.
     */
    private void startAnim() {
        if (circle_anim != null) {
            tvBleConnStatus.setVisibility(View.VISIBLE);
            tvBleConnStatus.setText("连接中");
            tvBleConnStatus.setTextColor(getResources().getColor(R.color.white));
            tvBleConnStatus.setEnabled(false);
            ivBleconConn.setEnabled(false);
            ivBleconStatus.setVisibility(View.VISIBLE);
            ivBleconStatus.startAnimation(circle_anim);
        }
    }

    /**
     * Runs only with a network connection, and all three callbacks only log; without a network it
     * shows the no-network toast.
     */
    private void checkAppVersion() {
        if (isNetworkConnected(this)) {
            new AppUpgradeUtil().checkUpdate(MainActivity.this, PackageUtils.getVersionName(MainActivity.this), getUserId_2(), new AppUpgradeUtil.updateListener() {
                @Override
                public void onCancel() {
                    LogUtil.e("bm", "取消更新");
                }

                @Override
                public void onNoUpdate() { //已经是最新
                    LogUtil.e("bm", "已经是最新版本");
                }

                @Override
                public void onCheckUpdateFailed(UpdateModel model) {
                    LogUtil.e("bm", "更新失败");
                }
            });
        } else {
            showNoNetworkToast();
        }
    }


    //获取管理员可以操作的钥匙列表
    private void getMyAccessKeyList(final String mac) {

        // Parameters are signed as a whole by getSign; mac_no is the phone's address from
        // getPhoneMac, not the lock's.
        Map<String, String> map = new HashMap<>();
        map.put("method", "getLockOpenv2");
        map.put("user_id", user_id);
        map.put("mac_no", getPhoneMac());
        map.put("Rtype", "");
        map.put("token", getUserToken());
        RetrofitHelper.create(UrlHelper.HTTP_URL, ApiClient2.class)
                .getAccessKeyList(getSign(map), getUserKey())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e("bm", "联网获取我可操作的钥匙列表onError" + e.getMessage());
                        if (sqLiteUtils != null) {
                            sqLiteUtils.setTimeFalse();
                        }
                        List<String> list = new ArrayList<>();
                        if (keyList != null && keyList.size() > 0) {
                            for (int i = 0; i < keyList.size(); i++) {
                                list.add(keyList.get(i).getMac());
                                LogUtil.e("bm", "联网获取我可操作的钥匙列表： " + keyList.get(i).getMac());
                            }
                        }
                        if (list != null && list.contains(mac)) {
                            for (int i = 0; i < keyList.size(); i++) {
                                if (keyList.get(i).getMac().equals(mac)) {
                                    if (keyList.get(i).getRtype().equals(TaltefenConfigs.PER_LONG)) {
                                        if (!DateUtil.moreThanHours(keyList.get(i).getLastRequestTime(), keyList.get(i).getForeverKeepTime())) {
                                            getTemporaryKey(mac);
                                        } else {
                                            showToast(getResources().getString(R.string.error_network), Toast.LENGTH_SHORT);
                                        }
                                    } else if (keyList.get(i).getRtype().equals(TaltefenConfigs.PER_SHORT)) {
                                        if (!DateUtil.moreThanMinutes(keyList.get(i).getLastRequestTime(), keyList.get(i).getTempKeepTime())) {
                                            getTemporaryKey(mac);
                                        } else {
                                            showToast(getResources().getString(R.string.error_network), Toast.LENGTH_SHORT);
                                        }
                                    } else if (keyList.get(i).getRtype().equals(TaltefenConfigs.PER_MAIN)) {
                                        getTemporaryKey(mac);
                                    }
                                }
                            }
                        } else {
                            showToast(getResources().getString(R.string.no_key), Toast.LENGTH_SHORT);
                        }
                    }

                    @Override
                    public void onNext(String jsonStr) {
                        if (!TextUtils.isEmpty(jsonStr)) {
                            KeyListModel keyModel = getGsonData(jsonStr, KeyListModel.class);
                            if (keyModel != null) {
                                if (keyModel.getStatus() == TaltefenConfigs.SUCCESS) {
                                    keyList.clear();
                                    keyList.addAll(keyModel.getData());
                                    if (keyList != null && keyList.size() > 0) {
                                        saveDB(keyList);
                                        setDefaultMac(keyList);
                                        list_key_number = keyList.size();
                                    }
                                    getTemporaryKey(mac);
                                } else if (keyModel.getStatus() == TaltefenConfigs.FAIL) {
                                    showToast(keyModel.getInfo(), Toast.LENGTH_SHORT);
                                }
                            }
                        }
                    }
                });
    }

    //如果删除的是默认的锁，将默认的锁清空，以后选择
    private void setDefaultMac(List<KeyListModel.DataBean> listKeys) {
        // Clears only the stored selection in preferences when the current address is missing from
        // the new list; the cur_mac field keeps its value until the next refreshKeyData.
        List<String> macList = new ArrayList<>();
        for (int i = 0; i < listKeys.size(); i++) {
            macList.add(listKeys.get(i).getMac());
        }
        if (!macList.contains(cur_mac)) {
            AppCommUtil.saveCurBleInfo("", "", "", "", "");
        }
    }

    /**
     * Replaces the whole table: all rows are deleted, then each key is inserted in list order. It
     * does nothing if the database helper is null.
     */
    private void saveDB(List<KeyListModel.DataBean> listKeys) {
        if (sqLiteUtils != null) {
            sqLiteUtils.deleteKeys();//删除数据库操作(所有钥匙)
            for (int i = 0; i < listKeys.size(); i++) {
                sqLiteUtils.addKeyRecordToDB(listKeys.get(i));//数据库操作
            }
        }
    }


    //弹出框
    private Dialog logoutdialog;

    /**
     * Builds a new dialog on each call. Confirming clears all preferences and the key table, opens
     * login and finishes this screen.
     */
    private void showLogoutDialog() {

        logoutdialog = new Dialog(this, R.style.Translucent_NoTitle);
        View layout = LayoutInflater.from(MainActivity.this).inflate(
                R.layout.dialog_logout, null);
        TextView btnCancel = (TextView) layout.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                logoutdialog.dismiss();
            }
        });
        TextView ifltek_sure = (TextView) layout.findViewById(R.id.ifltek_sure);
        ifltek_sure.setOnClickListener(new View.OnClickListener() {  //点击确定
            @Override
            public void onClick(View view) {
                logoutdialog.dismiss();
                SPUtils.clear();
                sqLiteUtils.deleteKeys();
                skipToNext(LoginInputTelActivity.class);
                finish();
            }
        });

        logoutdialog.setContentView(layout);
        logoutdialog.setCanceledOnTouchOutside(true);
        logoutdialog.setCancelable(true);
        // The later call wins, so outside taps do not close the dialog, while the back button
        // still does because it stays cancelable.
        logoutdialog.setCanceledOnTouchOutside(false);
        logoutdialog.show();
    }

    //两次退出程序
    private long exitTime = 0;

    @Override
    public void onBackPressed() {
        exit();
    }

    private void exit() {
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            Toast.makeText(getApplicationContext(), "再按一次退出程序",
                    Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            CommonActivityManager.getAppManager().AppExit(this);
        }
    }

    /**
     * 以下是控制Ble频繁操作，倒计时结束后才可再次操作
     */

    private View.OnTouchListener centerSlideTouch = new View.OnTouchListener() {

        // Raw screen coordinates of the previous event; the drag moves the view by the difference.
        int lastX, lastY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (count == TIME_ACTION_WAIT) {
                isShowToast = false;
                viewCenter = v;
                int ea = event.getAction();

                DisplayMetrics dm = getResources().getDisplayMetrics();
                screenWidth = dm.widthPixels;
                screenHeight = dm.heightPixels;
                switch (ea) {
                    case MotionEvent.ACTION_DOWN:
                        lastX = (int) event.getRawX();// 获取触摸事件触摸位置的原始X坐标
                        lastY = (int) event.getRawY();
                        // 继续执行下面的移动处理，按当前位置重新布局
                    case MotionEvent.ACTION_MOVE:
                        int dx = (int) event.getRawX() - lastX;
                        int dy = (int) event.getRawY() - lastY;
                        int l = v.getLeft() + dx;
                        int b = v.getBottom() + dy;
                        int r = v.getRight() + dx;
                        int t = v.getTop() + dy;
                        // 下面判断移动是否超出屏幕
                        if (l < 0) {
                            l = 0;
                            r = l + v.getWidth();
                        }
                        if (t < 0) {
                            t = 0;
                            b = t + v.getHeight();
                        }
                        if (r > screenWidth) {
                            r = screenWidth;
                            l = r - v.getWidth();
                        }
                        if (b > screenHeight) {
                            b = screenHeight;
                            t = b - v.getHeight();
                        }
                        // Only the horizontal bounds are applied; top and bottom keep their old
                        // values, so the icon moves sideways only and the clamped t and b are not
                        // used.
                        v.layout(l, v.getTop(), r, v.getBottom());

                        lastX = (int) event.getRawX();
                        lastY = (int) event.getRawY();
                        v.postInvalidate();
                        break;
                    case MotionEvent.ACTION_UP:

                        ivLeft.getLocationOnScreen(locations_left);
                        //locations_left判断左滑，locations_right判断右滑
                        ivRight.getLocationOnScreen(locations_right);
                        // Example: left arrow at x 100, right arrow at x 900 and 12 dp equal to 36
                        // px give thresholds of 64 and 864. A left edge of 500 lies between them,
                        // so the icon recentres and no command is sent.
                        if (v.getLeft() > locations_left[0] - CommonUtils.dip2px(12, MainActivity.this) && v.getLeft() < locations_right[0] - CommonUtils.dip2px(12, MainActivity.this)) {
                            v.layout((screenWidth - v.getWidth()) / 2,
                                    v.getTop(),
                                    (screenWidth + v.getWidth()) / 2,
                                    v.getBottom());
                        } else if (isConnect) {
                            // 发送上、下锁指令
                            count--;
                            actionTimeDown();
                            LogUtil.e("bm","v.getLeft() : "+v.getLeft());
                            LogUtil.e("bm","v.getRight : "+v.getRight());
                            LogUtil.e("bm","locations_left[0] - : "+(locations_left[0] - CommonUtils.dip2px(12, MainActivity.this)));
                            LogUtil.e("bm","locations_right[0] : "+(locations_right[0] - CommonUtils.dip2px(12, MainActivity.this)));

                            // Past the left threshold it shows the close GIF, hides the icon and
                            // sends the close order; past the right threshold it sends the open
                            // order.
                            if (v.getLeft() < locations_left[0] - CommonUtils.dip2px(12, MainActivity.this)) {
                                ivLeft.setVisibility(View.GONE);
                                ivLeftView.setVisibility(View.VISIBLE);
                                v.setVisibility(View.GONE);
                                order_type = TaltefenConfigs.Orders.ORDER_CLOSE_LOCK;
                                LogUtil.e("bm", "左滑上锁: " + order_type);
                                write();
                            }

                            if (v.getLeft() > locations_right[0] - CommonUtils.dip2px(12, MainActivity.this)) {
                                ivRight.setVisibility(View.GONE);
                                ivRightView.setVisibility(View.VISIBLE);
                                v.setVisibility(View.GONE);
                                order_type = TaltefenConfigs.Orders.ORDER_OPEN_LOCK;
                                LogUtil.e("bm", "右滑开锁: " + order_type);
                                write();
                            }

                            RestUI();
                        } else {
                            if (v.getLeft() <= locations_left[0] - CommonUtils.dip2px(12, MainActivity.this)) {
                                ivLeft.setVisibility(View.GONE);
                            }
                            if (v.getLeft() >= locations_right[0] - CommonUtils.dip2px(12, MainActivity.this)) {
                                ivRight.setVisibility(View.GONE);
                            }
                            RestUI();

                            showToast(getResources().getString(R.string.ble_reconn), Toast.LENGTH_SHORT);
                        }

                        break;
                    default:
                        break;
                }
            } else {
                // During a lockout only the first blocked touch shows the toast; isShowToast stays
                // true until the next accepted touch resets it.
                flagManyAction = !isShowToast;
                if (flagManyAction) {
                    LogUtil.e("bm", "请勿频繁操作！");
                    showToast("请勿频繁操作！", Toast.LENGTH_SHORT);
                    flagManyAction = false;
                    isShowToast = true;
                }
            }
            return true;
        }
    };


    boolean isShowToast = false;
    boolean flagManyAction = false;



    /**
     * Reports the current order_type for the given lock id to the server, using the session token
     * and the phone address; every response path only logs.
     */
    public void addLockOpenLog(String lock_id) {
        Map<String, String> map = new HashMap<>();
        map.put("method", "addLockOpenLog");
        map.put("token", token);
        map.put("user_id", user_id);
        map.put("mac_no", getPhoneMac());
        map.put("lock_id", lock_id);
        map.put("Log_type", order_type);

        RetrofitHelper.create(UrlHelper.HTTP_URL, ApiClient2.class)
                .addLockOpenLog(getSign(map), getUserKey())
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
                        LogUtil.e("bm", "添加开锁日志");
                    }
                });
    }


}
