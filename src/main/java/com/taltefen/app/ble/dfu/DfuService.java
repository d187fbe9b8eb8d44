/*
 * Runs the Nordic DFU library's background firmware-update service for the app; its only change
 * names DeviceUpdateActivity as the screen opened from the service's notification.
 */
package com.taltefen.app.ble.dfu;

import android.app.Activity;

import com.taltefen.app.activity.DeviceUpdateActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * 固件升级服务（Nordic DFU），通知点击后回到固件升级界面
 */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return DeviceUpdateActivity.class;
    }
}
