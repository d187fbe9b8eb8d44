/*
 * Checks a server for newer firmware for the connected device, downloads it and flashes it over
 * Bluetooth with the Nordic DFU library. onCreate reads the device's MAC and its hardware,
 * firmware and software codes from the intent, then queries the server. The reply decides, through
 * refreshLayout, whether the confirmation screen or the no-update screen is shown. Confirming asks
 * for storage permission and starts FirmwareDownloadService, whose DownloadModel events arrive
 * over EventBus and drive the progress bar. Once the download reports completion, the zip goes to
 * DfuService, and mDfuProgressListener reuses the same bar and closes the screen on success or
 * failure.
 */
package com.taltefen.app.activity;

import android.Manifest.permission;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.taltefen.app.R;
import com.taltefen.app.TaltefenConfigs;
import com.taltefen.app.ble.dfu.DfuService;
import com.taltefen.app.ble.dfu.FirmwareDownloadService;
import com.taltefen.app.entity.DownloadModel;
import com.taltefen.app.entity.UpdateDeviceModel;
import com.taltefen.app.network.RetrofitHelper;
import com.taltefen.app.upgrade.DownloadStore;
import com.taltefen.app.upgrade.FSUtil;
import com.taltefen.app.utils.UrlHelper;
import com.taltefen.library.util.CommonUtils;
import com.taltefen.library.util.EventBusUtil;
import com.taltefen.library.util.LogUtil;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class DeviceUpdateActivity extends BaseActivity {
    /**
     * Download URL of the newest firmware. Only a successful version query sets it, and
     * startDownload does not download while it is empty.
     */
    private String path;
    @BindView(R.id.btnSure)
    TextView btnSure;
    @BindView(R.id.btnCancel)
    TextView btnCancel;
    @BindView(R.id.layout_btn)
    LinearLayout layoutBtn;
    @BindView(R.id.tv_noupdate_sure)
    TextView tvNoupdateSure;
    @BindView(R.id.layout_no_update)
    RelativeLayout layoutNoUpdate;
    @BindView(R.id.tv_progress)
    TextView tvProgress;
    @BindView(R.id.progressbar)
    ProgressBar progressbar;
    @BindView(R.id.tv_update_name)
    TextView tvUpdateName;
    @BindView(R.id.download_layout)
    LinearLayout downloadLayout;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.tv_content)
    TextView tvContent;
    @BindView(R.id.layout_center)
    RelativeLayout layoutCenter;
    @BindView(R.id.layout_update)
    RelativeLayout layoutUpdate;
    @BindView(R.id.layout_searching)
    LinearLayout layoutSearching;
    /**
     * Bluetooth address of the device, used later as the DFU target.
     */
    private String cur_mac;
    /**
     * Codes the device reported, passed in by the caller and compared against the codes parsed
     * from the server's version name.
     */
    private String hexHWCode;
    private String hexFWCode;
    /**
     * Created anew each time downZip runs.
     */
    private RxPermissions rxPermissions;
    /**
     * True from the moment permission is granted until the download reports completion, so
     * startDownload does not start the service a second time.
     */
    private boolean isDownloading = false;
    /**
     * Holds newHexFWCode + "_" + newHexSWCode. It is passed to the download service and also
     * builds the zip file name used for DFU, so both steps rely on the same string.
     */
    private String version;
    private String hexSWCode;
    /**
     * Parsed from the server's version name; stays null when the name has no firmware part.
     */
    private String newHexFWCode;
    private String newHexSWCode;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_upgrade_firmware);
        ButterKnife.bind(DeviceUpdateActivity.this);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        cur_mac = getIntent().getStringExtra("mac");
        hexHWCode = getIntent().getStringExtra("hexHWCode");
        hexFWCode = getIntent().getStringExtra("hexFWCode");
        hexSWCode = getIntent().getStringExtra("hexSWCode");
        // Step 0 shows the searching view until the server answers. If hexHWCode is empty, no
        // query is made and this view stays.
        refreshLayout(0);
        queryVersionFromService();
    }

    /**
     * 刷新布局显示  根据当前步骤cur_step步骤动态显示布局
     */

    private void refreshLayout(int cur_step) {
        // The steps are: 0 waits for the server, 1 asks the user to confirm the upgrade, 2 shows
        // progress with no buttons, and 3 shows the no-update message. Any other value leaves the
        // views unchanged.
        if (cur_step == 0) {
            downloadLayout.setVisibility(View.GONE);
            layoutCenter.setVisibility(View.GONE);
            layoutNoUpdate.setVisibility(View.GONE);
            layoutBtn.setVisibility(View.VISIBLE);
            layoutSearching.setVisibility(View.VISIBLE);
        } else if (cur_step == 1) {
            downloadLayout.setVisibility(View.GONE);
            layoutSearching.setVisibility(View.GONE);
            layoutNoUpdate.setVisibility(View.GONE);
            layoutCenter.setVisibility(View.VISIBLE);
            layoutBtn.setVisibility(View.VISIBLE);
            tvTitle.setText("确定升级固件？");
            tvContent.setText("固件升级大概需要2分钟左右，中途不可中断");
            tvContent.setTextColor(getResources().getColor(R.color.app_black));
        } else if (cur_step == 2) {
            layoutSearching.setVisibility(View.GONE);
            layoutNoUpdate.setVisibility(View.GONE);
            layoutBtn.setVisibility(View.GONE);
            downloadLayout.setVisibility(View.VISIBLE);
            layoutCenter.setVisibility(View.VISIBLE);
            tvTitle.setText("固件正在升级");
            tvContent.setText("升级期间请勿退出app！");
            tvContent.setTextColor(getResources().getColor(R.color.progressbar_red));
        } else if (cur_step == 3) {
            layoutSearching.setVisibility(View.GONE);
            layoutBtn.setVisibility(View.GONE);
            downloadLayout.setVisibility(View.GONE);
            layoutCenter.setVisibility(View.GONE);
            layoutNoUpdate.setVisibility(View.VISIBLE);
        }
    }


    @OnClick({R.id.btnCancel, R.id.btnSure, R.id.tv_noupdate_sure})
    public void click(View view) {
        switch (view.getId()) {
            // Cancel and the no-update confirm both just close the screen; only btnSure starts the
            // download.
            case R.id.btnCancel:
                finish();
                break;
            case R.id.btnSure:
                startDownload();
                break;
            case R.id.tv_noupdate_sure:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * 检测网络版本更新信息
     */
    private void queryVersionFromService() {
        // The query is keyed by hardware code, so without one nothing is requested.
        if (!TextUtils.isEmpty(hexHWCode)) {
            checkUpgradeFirmware(hexHWCode);
        }
    }

    private void checkUpgradeFirmware(final String hexHWCode) {
        // The parameters are signed by getSign and sent with the user key; the method value
        // selects the v2 lookup by hardware code.
        Map map = new HashMap<String, String>();
        map.put("VersionType", TaltefenConfigs.VersionType.HardwareCode);
        map.put("method", "GetVersionByTypev2");
        map.put("HardwareCode", hexHWCode);
        // The request runs on the IO scheduler and results are observed on the main thread,
        // because onNext and onError change views.
        RetrofitHelper.create(UrlHelper.HTTP_URL, DownloadStore.class)
                .getAppVersion(getSign(map), getUserKey())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e("bm", "固件版本更新联网请求onError" + e.getMessage());
                        // A network failure falls back to the no-update screen rather than a
                        // separate error view.
                        refreshLayout(3);
                    }

                    @Override
                    public void onNext(String jsonStr) {
                        // An empty body is ignored, which leaves the searching view on screen.
                        if (!TextUtils.isEmpty(jsonStr)) {
                            UpdateDeviceModel model = getGsonData(jsonStr, UpdateDeviceModel.class);
                            if (model != null && model.getStatus() == UrlHelper.NETWORK_OK) {
                                // Only the first entry of the returned list is used.
                                String versionName = model.getData().get(0).getVersionName();
                                // A 10-character name yields characters 6 to 9 as the software
                                // code. A 14-character name yields 6 to 9 as the firmware code and
                                // 12 to 13 as the software code, skipping 10 and 11. Lengths 11 to
                                // 13 set neither code.
                                if (versionName.length() == 10) {
                                    newHexSWCode = versionName.substring(6, versionName.length());
                                } else if (versionName.length() >= 14) {
                                    newHexFWCode = versionName.substring(6, 10);
                                    newHexSWCode = versionName.substring(12, versionName.length());
                                }
                                path = model.getData().get(0).getPath();
                                version = newHexFWCode + "_" + newHexSWCode;
                                LogUtil.e("bm", "版本更新下载连接======" + model.getData().get(0).getPath());
                                LogUtil.e("bm", "版本更新判断大小------------hexFWCode=" + hexFWCode + "    hexSWCode=" + hexSWCode + "   服务器上版本：newHexFWCode=" + newHexFWCode + "     newHexSWCode=" + newHexSWCode);
                                // An update is offered when either code differs from what the
                                // device reported; a name without a firmware code compares the
                                // software code only.
                                if (hexSWCode.equals(newHexSWCode) && (newHexFWCode == null || hexFWCode.equals(newHexFWCode))) {
                                    refreshLayout(3);
                                } else {
                                    refreshLayout(1);
                                }
                            } else {
                                refreshLayout(3);
                            }
                        }
                    }
                });

    }

    private void startDownload() {
        // The progress view appears before the permission request has resolved.
        refreshLayout(2);
        if (!CommonUtils.isEmpty(path)) {
            // This guard stops a second tap from starting the download service again while a
            // download is already running.
            if (!isDownloading) {
                downZip();
            }
        }

    }

    /**
     * Android6.0中，有些权限需要手动进行授权
     * 首先进入应用时需要检查是否把这些权限已经授权，没有授权，则需要调用系统方法进行授权
     */
    private void downZip() {
        rxPermissions = new RxPermissions(this);
        checkPermission();
    }

    private void checkPermission() {
        // The emitted Boolean reports whether write access to external storage was granted.
        rxPermissions
                .request(permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean granted) {
                        if (granted) {
                            isDownloading = true;
                            // The service receives the URL and the version string, and its
                            // progress comes back to onEventMain as DownloadModel events.
                            Intent downloadService = new Intent(DeviceUpdateActivity.this, FirmwareDownloadService.class);
                            LogUtil.e("bm", "downloadUrl=" + path);
                            downloadService.putExtra("url", path);
                            downloadService.putExtra("version", version);
                            startService(downloadService);
                        } else {
                            // Denial clears the flag so a later confirm can ask again, and it
                            // shows a toast while the progress view stays visible.
                            isDownloading = false;
                            showToast(getResources().getString(R.string.refuse_write), Toast.LENGTH_SHORT);
                        }
                    }
                });
    }


    /**
     * Download progress is handled on the main thread. Events arrive while the activity is
     * registered, from onStart until onDestroy.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMain(DownloadModel event) {
        if (event != null) {
            LogUtil.e("bm", "下载进度：" + event.getProgress());
            LogUtil.e("bm", "下载结果：" + event.getType());
            // Progress is applied before the type check, so the final event's percentage shows
            // until the reset below.
            progressbar.setProgress(event.getProgress());
            tvProgress.setText(event.getProgress() + "%");
            // Type 1 is handled as download finished: the bar is reset to 0% so it can show DFU
            // progress next, and flashing begins.
            if (event.getType() == 1) {
                tvUpdateName.setText(getResources().getString(R.string.update_complete));
                progressbar.setProgress(0);
                tvProgress.setText("0%");
                tvUpdateName.setTextColor(getResources().getColor(R.color.key_color3));
                tvProgress.setTextColor(getResources().getColor(R.color.key_color3));
                isDownloading = false;
                // This expects the downloaded file in the download directory, named from the
                // version string. For version "A_B" the path ends in nrf51822_A_B.zip.
                File fileZip = new File(FSUtil.getDownloadFileDir(getApplicationContext()), "nrf51822_" + version + ".zip");
                LogUtil.e("bm", "fileZip--getPath    " + fileZip.getPath());
                // DFU targets the MAC from the intent, keeps the existing bond and enables the
                // buttonless switch into the bootloader under Secure DFU. Its progress reaches
                // mDfuProgressListener.
                new DfuServiceInitiator(cur_mac)
                        .setDeviceName("taltefen")
                        .setDisableNotification(true)
                        .setZip(fileZip.getPath())
                        .setKeepBond(true)
                        .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true)
                        .start(getBaseContext(), DfuService.class);
            }
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Registration happens in onStart and removal only in onDestroy, so download events keep
        // arriving while the activity is stopped.
        EventBusUtil.register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusUtil.unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The DFU listener is attached only while the activity is resumed, so progress reported
        // while paused is not shown.
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * Handles callbacks from the DFU service. Most only log, while progress, completion, abort and
     * error update the screen or close it.
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListener() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            LogUtil.e("bm", "onDeviceConnecting()");
        }

        @Override
        public void onDeviceConnected(final String deviceAddress) {
            LogUtil.e("bm", "onDeviceConnected()");
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            LogUtil.e("bm", "onDfuProcessStarting()");
        }

        @Override
        public void onDfuProcessStarted(final String deviceAddress) {
            LogUtil.e("bm", "onDfuProcessStarted()");

        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
            LogUtil.e("bm", "onEnablingDfuMode()");
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            LogUtil.e("bm", "onProgressChanged()----percent==" + percent);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressbar.setProgress(percent);
                    tvProgress.setText(percent + "%");
                    // Reaching 100% counts as success and closes the screen with a toast, before
                    // onDfuCompleted may do the same.
                    if (percent == 100) {
                        showToast(getResources().getString(R.string.mine_update_device_success), Toast.LENGTH_SHORT);
                        finish();
                    }
                }
            });

        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
            LogUtil.e("bm", "onFirmwareValidating()");
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            LogUtil.e("bm", "onDeviceDisconnecting()");
        }

        @Override
        public void onDeviceDisconnected(final String deviceAddress) {
            LogUtil.e("bm", "onDeviceDisconnected()");
        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            LogUtil.e("bm", "onDfuCompleted()---deviceAddress==" + deviceAddress);
            // Completion, abort and error all finish the activity, so the outcome is shown only as
            // a toast.
            showToast(getResources().getString(R.string.mine_update_device_success), Toast.LENGTH_SHORT);
            finish();

        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            LogUtil.e("bm", "由于意外原因，升级流产，升级失败onDfuAborted");
            showToast(getResources().getString(R.string.mine_update_device_fail), Toast.LENGTH_SHORT);
            finish();
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            LogUtil.e("bm", "onError() error=" + error + "    errorType=" + "" + "  message=" + message);
            showToast(getResources().getString(R.string.mine_update_device_fail), Toast.LENGTH_SHORT);
            finish();
        }
    };
}
