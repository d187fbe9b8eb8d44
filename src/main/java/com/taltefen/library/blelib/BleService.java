/*
 * Drives Bluetooth LE for one device at a time: a timed scan, a single GATT connection, and a
 * serial queue of descriptor and characteristic writes. Every GATT callback is re-posted to a
 * main-looper Handler and dropped unless its gatt is still mBluetoothGatt, so events from a
 * replaced or closed connection never reach listeners. The usual order is connect, then a
 * CONNECTED state that starts discoverServices, then enableNotification and writeCharacteristic.
 * Each write arms a timeout that any notification cancels; if none arrives, OnHDListener gets
 * false. connect and close both empty the queue and cancel the timeout.
 */
package com.taltefen.library.blelib;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Ble 服务：扫描、连接、发现服务、打开通知、写指令
 * <p>
 * 1. 既可绑定也可启动；不调用 initialize() 也能使用（onCreate 中已获取 BluetoothAdapter）
 * 2. 连接成功后自动 discoverServices()
 * 3. GATT 操作排队执行，一次只有一个操作在进行
 * 4. 所有回调都转到主线程，在调用者设置好监听之后才送达
 * 5. writeCharacteristic 后 HD_ERROR_PERIOD 毫秒内设备没有通知回复，回调 OnHDListener
 */
public class BleService extends Service {
    private static final String TAG = "BleService";

    /**
     * 扫描时长
     */
    private static final long SCAN_PERIOD = 10 * 1000;

    /**
     * Client Characteristic Configuration 描述符
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * 设备指令超时时间（毫秒）
     */
    public long HD_ERROR_PERIOD = 5 * 1000;

    /**
     * 设备指令超时回调
     */
    public interface OnHDListener {
        /**
         * Only mHDRunnable calls this, always with false and on the main thread.
         */
        void onChangeHD(boolean b);
    }

    /**
     * onBind returns this, so a client in the same process can get the service instance and call
     * it directly.
     */
    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    /**
     * The scan timeout, the command timeout and every posted callback run on this handler, so they
     * execute in posting order on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;

    private boolean mScanning = false;
    private boolean isExitConned = false;

    private BleListener.OnLeScanListener mOnLeScanListener;
    private BleListener.OnConnectionStateChangeListener mOnConnectListener;
    private BleListener.OnServicesDiscoveredListener mOnServicesDiscoveredListener;
    private BleListener.OnDataAvailableListener mOnDataAvailableListener;
    private OnHDListener mOnHDListener;

    /**
     * 等待执行的 GATT 操作
     */
    private final LinkedList<GattOperation> mGattOperations = new LinkedList<GattOperation>();
    /**
     * mGattOperations holds writes waiting to run. mGattBusy is true from the moment an
     * operation's execute() is accepted until its write callback calls gattOperationDone; while it
     * is true, nextGattOperation leaves the queue alone.
     */
    private boolean mGattBusy = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // The adapter is fetched up front, so callers need not call initialize(). A false result
        // is ignored here, and getAdapter retries later.
        initialize();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        close();
        super.onDestroy();
    }

    /**
     * 获取 BluetoothAdapter
     *
     * @return false 表示不支持蓝牙
     */
    public boolean initialize() {
        // Fields already set are reused, so calling this again is harmless. False means the system
        // offers no Bluetooth manager or adapter.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
        }
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    private BluetoothAdapter getAdapter() {
        // Initialization is retried lazily, but the result can still be null, so every caller
        // null-checks it.
        if (mBluetoothAdapter == null) {
            initialize();
        }
        return mBluetoothAdapter;
    }

    public boolean isEnableBluetooth() {
        BluetoothAdapter adapter = getAdapter();
        // False both when there is no adapter and when Bluetooth is off.
        return adapter != null && adapter.isEnabled();
    }

    /**
     * 打开/关闭蓝牙，结果通过系统广播 BluetoothAdapter.ACTION_STATE_CHANGED 通知
     */
    public boolean enableBluetooth(boolean enable) {
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null) {
            return false;
        }
        if (enable) {
            // The return value only says whether the request was started; the new state arrives
            // later by broadcast.
            return adapter.enable();
        } else {
            return adapter.disable();
        }
    }

    public boolean isExitConned() {
        return isExitConned;
    }

    public void setExitConned(boolean exitConned) {
        isExitConned = exitConned;
    }

    /* ------------------------------------------ 扫描 ------------------------------------------ */

    /**
     * 开始/停止扫描；扫描结束（超时或停止）时回调一次 onLeScan(null, 0, null, false)
     */
    public boolean scanLeDevice(boolean enable) {
        if (enable) {
            BluetoothAdapter adapter = getAdapter();
            // getBluetoothLeScanner returns null while Bluetooth is off, which is the case the
            // branch below handles.
            BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
            if (scanner == null) {
                // 蓝牙未打开，扫描直接结束
                mHandler.removeCallbacks(mStopScanRunnable);
                mScanning = false;
                // The end event is posted rather than delivered inline. A listener set right after
                // this call returns therefore still receives it.
                postScanEnd();
                return false;
            }
            if (mScanning) {
                // 重新开始扫描
                mHandler.removeCallbacks(mStopScanRunnable);
                // The old scan on mScanCallback is stopped first so the same callback can be
                // registered again below.
                scanner.stopScan(mScanCallback);
            }
            mScanning = true;
            // The timeout is reposted on each start, so a scan restarted 8 s in ends at 18 s with
            // the 10 s SCAN_PERIOD.
            mHandler.postDelayed(mStopScanRunnable, SCAN_PERIOD);
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            // Null filters report every advertising device, and low-latency mode favours speed
            // over power.
            scanner.startScan(null, settings, mScanCallback);
            return true;
        } else {
            if (!mScanning) {
                // Stopping when no scan runs posts no end event and returns false.
                return false;
            }
            stopScan();
            postScanEnd();
            return true;
        }
    }

    public boolean isScanning() {
        return mScanning;
    }

    private void stopScan() {
        mHandler.removeCallbacks(mStopScanRunnable);
        // mScanning is cleared first, so results already queued on the handler see false in
        // postScanResult and are dropped. No end event is posted here; callers that need one call
        // postScanEnd.
        mScanning = false;
        BluetoothAdapter adapter = getAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(mScanCallback);
        }
    }

    private void postScanEnd() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the Runnable runs, not when it was posted.
                if (mOnLeScanListener != null) {
                    mOnLeScanListener.onLeScan(null, 0, null, false);
                }
            }
        });
    }

    private final Runnable mStopScanRunnable = new Runnable() {
        @Override
        public void run() {
            // This guard keeps the end event to one, even if the scan was already stopped another
            // way.
            if (mScanning) {
                stopScan();
                postScanEnd();
            }
        }
    };

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            postScanResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batched results are forwarded one by one, in list order.
            for (ScanResult result : results) {
                postScanResult(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG, "onScanFailed: " + errorCode);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Only a failure during an active scan ends it. The timeout is removed and the
                    // listener gets the same end marker as a normal stop.
                    if (mScanning) {
                        mHandler.removeCallbacks(mStopScanRunnable);
                        mScanning = false;
                        if (mOnLeScanListener != null) {
                            mOnLeScanListener.onLeScan(null, 0, null, false);
                        }
                    }
                }
            });
        }
    };

    private void postScanResult(final ScanResult result) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // 停止扫描后到达的结果丢弃
                if (!mScanning || mOnLeScanListener == null) {
                    return;
                }
                // These are the raw advertisement bytes, or null when the result carries no scan
                // record.
                byte[] scanRecord = result.getScanRecord() != null ? result.getScanRecord().getBytes() : null;
                mOnLeScanListener.onLeScan(result.getDevice(), result.getRssi(), scanRecord, true);
            }
        });
    }

    /* ------------------------------------------ 连接 ------------------------------------------ */

    /**
     * 连接设备；连接成功后自动发现服务
     *
     * @param address 设备 MAC，如 AA:BB:CC:DD:EE:FF
     */
    public boolean connect(String address) {
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null || address == null) {
            Log.e(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // 新的连接：清除上一个连接的指令、超时和超时监听（调用者在 connect 之后重新设置监听）
        clearGattOperations();
        cancelHDTimer();
        mOnHDListener = null;
        if (mBluetoothGatt != null) {
            // After this, callbacks for the old connection fail the gatt != mBluetoothGatt checks
            // and are dropped.
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // autoConnect false makes one direct attempt. The object exists before the link is up, and
        // the outcome arrives in onConnectionStateChange.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        // True only means the attempt was started.
        return mBluetoothGatt != null;
    }

    /**
     * 断开连接，结果通过 OnConnectionStateChangeListener 回调
     */
    public void disconnect() {
        if (mBluetoothGatt == null) {
            return;
        }
        // mBluetoothGatt is kept, so the DISCONNECTED callback still passes the identity check.
        // Calling close() right after this would drop that callback.
        mBluetoothGatt.disconnect();
    }

    /**
     * 释放连接，停止扫描和指令超时计时
     */
    public void close() {
        // Unlike scanLeDevice(false), stopping the scan here posts no end event. Listeners stay
        // set.
        if (mScanning) {
            stopScan();
        }
        cancelHDTimer();
        clearGattOperations();
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }

    /**
     * 打开特征的通知（写 CCC 描述符）
     */
    public boolean enableNotification(BluetoothGatt gatt, UUID serviceUUID, UUID characteristicUUID) {
        // The caller passes the gatt, usually the one from onServicesDiscovered. If it is no
        // longer mBluetoothGatt when its turn comes, nextGattOperation discards the write.
        if (gatt == null) {
            return false;
        }
        BluetoothGattService service = gatt.getService(serviceUUID);
        if (service == null) {
            Log.e(TAG, "enableNotification: service not found " + serviceUUID);
            return false;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
        if (characteristic == null) {
            Log.e(TAG, "enableNotification: characteristic not found " + characteristicUUID);
            return false;
        }
        // This turns on local delivery to onCharacteristicChanged; the descriptor write queued
        // below asks the peripheral to send.
        if (!gatt.setCharacteristicNotification(characteristic, true)) {
            return false;
        }
        // 0x2902 is the standard Client Characteristic Configuration descriptor.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            return false;
        }
        addGattOperation(new GattOperation(gatt, null, descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE));
        // True once the write is queued. Its result only reaches onDescriptorWrite, which logs a
        // failure and reports nothing to listeners.
        return true;
    }

    /**
     * 向设备写指令；设备在 HD_ERROR_PERIOD 内没有通知回复时回调 OnHDListener
     */
    public boolean writeCharacteristic(String serviceUUID, String characteristicUUID, byte[] value) {
        // A null or empty command is rejected without arming the timeout.
        if (mBluetoothGatt == null || value == null || value.length == 0) {
            return false;
        }
        // UUID.fromString throws IllegalArgumentException for a malformed string, and nothing here
        // catches it.
        BluetoothGattService service = mBluetoothGatt.getService(UUID.fromString(serviceUUID));
        if (service == null) {
            Log.e(TAG, "writeCharacteristic: service not found " + serviceUUID);
            return false;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(characteristicUUID));
        if (characteristic == null) {
            Log.e(TAG, "writeCharacteristic: characteristic not found " + characteristicUUID);
            return false;
        }
        // The timer starts when the command is queued, not when it is sent, so time spent waiting
        // behind earlier writes counts. Each call restarts it: with the default 5 s, writes at 0 s
        // and 3 s with no reply fire the listener once, at 8 s.
        startHDTimer();
        addGattOperation(new GattOperation(mBluetoothGatt, characteristic, null, value));
        return true;
    }

    /* ---------------------------------------- 监听设置 ---------------------------------------- */

    public void setOnLeScanListener(BleListener.OnLeScanListener l) {
        // Each posted callback reads its listener field when it runs, so a new listener also gets
        // events already queued on the handler.
        mOnLeScanListener = l;
    }

    public void setOnConnectListener(BleListener.OnConnectionStateChangeListener l) {
        mOnConnectListener = l;
    }

    public void setOnServicesDiscoveredListener(BleListener.OnServicesDiscoveredListener l) {
        mOnServicesDiscoveredListener = l;
    }

    public void setOnDataAvailableListener(BleListener.OnDataAvailableListener l) {
        mOnDataAvailableListener = l;
    }

    public void setOnHDListener(OnHDListener l) {
        // connect() resets this to null, so it must be set again after every connect.
        mOnHDListener = l;
    }

    /* --------------------------------------- 指令超时 --------------------------------------- */

    private final Runnable mHDRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs HD_ERROR_PERIOD after the latest write, unless a notification from the current
            // gatt cancelled it first.
            if (mOnHDListener != null) {
                mOnHDListener.onChangeHD(false);
            }
        }
    };

    private void startHDTimer() {
        // Removing first keeps at most one timeout pending.
        mHandler.removeCallbacks(mHDRunnable);
        // HD_ERROR_PERIOD is public and read on each call, so a change applies from the next write
        // on.
        mHandler.postDelayed(mHDRunnable, HD_ERROR_PERIOD);
    }

    private void cancelHDTimer() {
        mHandler.removeCallbacks(mHDRunnable);
    }

    /* --------------------------------------- GATT 队列 --------------------------------------- */

    private static class GattOperation {
        /**
         * This is the gatt the operation was created for. nextGattOperation compares it with
         * mBluetoothGatt, so operations queued before a reconnect are discarded.
         */
        final BluetoothGatt gatt;
        final BluetoothGattCharacteristic characteristic;
        final BluetoothGattDescriptor descriptor;
        final byte[] value;

        GattOperation(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                      BluetoothGattDescriptor descriptor, byte[] value) {
            this.gatt = gatt;
            this.characteristic = characteristic;
            this.descriptor = descriptor;
            this.value = value;
        }

        /**
         * Returns whether the stack accepted the write; the outcome arrives later in
         * onCharacteristicWrite or onDescriptorWrite.
         */
        boolean execute() {
            if (descriptor != null) {
                // The value is set on the shared object only at execute time, so queued operations
                // cannot overwrite the value of one still in flight.
                descriptor.setValue(value);
                return gatt.writeDescriptor(descriptor);
            }
            characteristic.setValue(value);
            return gatt.writeCharacteristic(characteristic);
        }
    }

    private synchronized void addGattOperation(GattOperation operation) {
        // Every queue method synchronizes on the service, so adding, completing and clearing never
        // interleave.
        mGattOperations.add(operation);
        nextGattOperation();
    }

    private synchronized void nextGattOperation() {
        // Trace: with the queue [stale, A, B] and busy false, stale is skipped, A runs and is
        // accepted, busy turns true and B waits. If A is refused, A is dropped and B is tried at
        // once.
        while (!mGattBusy && !mGattOperations.isEmpty()) {
            GattOperation operation = mGattOperations.poll();
            if (operation.gatt != mBluetoothGatt) {
                continue;
            }
            mGattBusy = operation.execute();
            if (!mGattBusy) {
                Log.e(TAG, "GATT operation not started");
            }
        }
    }

    private synchronized void gattOperationDone() {
        // The write callbacks call this whatever their status, so a failed write still lets the
        // next one run.
        mGattBusy = false;
        nextGattOperation();
    }

    private synchronized void clearGattOperations() {
        mGattOperations.clear();
        // Resetting busy keeps a write still in flight on a closed gatt from blocking the new
        // queue; its completion is dropped by the identity check.
        mGattBusy = false;
    }

    /* --------------------------------------- GATT 回调 --------------------------------------- */

    /**
     * 回调在 Binder 线程到达，全部转到主线程；已关闭的连接的回调丢弃
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Events from a gatt already replaced by connect() or released by close() stop
                    // here.
                    if (gatt != mBluetoothGatt) {
                        return;
                    }
                    if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // Pending writes are discarded on disconnect, so none is sent to a later
                        // connection.
                        clearGattOperations();
                    }
                    // The listener sees CONNECTED before discovery starts; the discovery result
                    // comes through onServicesDiscovered.
                    if (mOnConnectListener != null) {
                        mOnConnectListener.onConnectionStateChange(gatt, status, newState);
                    }
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        gatt.discoverServices();
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt != mBluetoothGatt) {
                        return;
                    }
                    if (mOnServicesDiscoveredListener != null) {
                        mOnServicesDiscoveredListener.onServicesDiscovered(gatt, status);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
                                         final int status) {
            // The value is copied on the callback thread, because the characteristic object is
            // shared and a later event can change it before the Runnable runs.
            final byte[] value = copy(characteristic.getValue());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt != mBluetoothGatt) {
                        return;
                    }
                    if (mOnDataAvailableListener != null) {
                        // The copy is restored just before the listener runs, so it sees the value
                        // from this event.
                        characteristic.setValue(value);
                        mOnDataAvailableListener.onCharacteristicRead(gatt, characteristic, status);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
                                          final int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt != mBluetoothGatt) {
                        return;
                    }
                    // The queue advances before the listener runs, whatever the status and even
                    // with no listener, so the next write may already be sent.
                    gattOperationDone();
                    if (mOnDataAvailableListener != null) {
                        mOnDataAvailableListener.onCharacteristicWrite(gatt, characteristic, status);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // 通知的值先复制，避免下一条通知在转到主线程前覆盖
            final byte[] value = copy(characteristic.getValue());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt != mBluetoothGatt) {
                        return;
                    }
                    // Any notification counts as the reply and cancels the timeout, whichever
                    // characteristic it came from and even without a listener.
                    cancelHDTimer();
                    if (mOnDataAvailableListener != null) {
                        characteristic.setValue(value);
                        mOnDataAvailableListener.onCharacteristicChanged(gatt, characteristic);
                    }
                }
            });
        }

        @Override
        public void onDescriptorRead(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor,
                                     final int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt != mBluetoothGatt) {
                        return;
                    }
                    if (mOnDataAvailableListener != null) {
                        // The descriptor is passed as is, with no copied value. Reads are never
                        // queued here, so the queue does not advance.
                        mOnDataAvailableListener.onDescriptorRead(gatt, descriptor, status);
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt != mBluetoothGatt) {
                        return;
                    }
                    // Descriptor writes reach no listener; a failure is only logged, and the queue
                    // advances either way.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        Log.e(TAG, "onDescriptorWrite status=" + status);
                    }
                    gattOperationDone();
                }
            });
        }
    };

    /**
     * Null stays null; otherwise the result is a new array with the same bytes.
     */
    private static byte[] copy(byte[] value) {
        if (value == null) {
            return null;
        }
        byte[] copy = new byte[value.length];
        System.arraycopy(value, 0, copy, 0, value.length);
        return copy;
    }
}
