/*
 * Groups the callback interfaces that BleService reports through. The service holds at most one
 * listener of each type, set through its setters, and posts every call to the main thread.
 * OnLeScanListener gets each result with isScaning true, plus one end marker.
 * OnDataAvailableListener gets read and notified values as copies placed back on the
 * characteristic.
 */
package com.taltefen.library.blelib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * BleService 的回调接口
 * 所有回调都在主线程上执行
 */
public class BleListener {

    /**
     * 扫描结果；扫描结束（超时或 scanLeDevice(false)）时回调一次 onLeScan(null, 0, null, false)
     */
    public interface OnLeScanListener {
        void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord, boolean isScaning);
    }

    /**
     * 连接状态变化，newState 为 BluetoothProfile.STATE_*
     */
    public interface OnConnectionStateChangeListener {
        void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);
    }

    /**
     * 服务发现完成（连接成功后由 BleService 自动发起）
     */
    public interface OnServicesDiscoveredListener {
        void onServicesDiscovered(BluetoothGatt gatt, int status);
    }

    /**
     * 特征值读、写、通知及描述符读
     */
    public interface OnDataAvailableListener {
        void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

        void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

        /**
         * BleService also treats any call here as the device's reply and cancels its command
         * timeout first.
         */
        void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);
    }
}
