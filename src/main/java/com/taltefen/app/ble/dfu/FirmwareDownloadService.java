/*
 * Downloads a firmware zip, whose name is built from the "nrf51822_" prefix and a version taken
 * from the starting Intent, into the app's download directory. It reports through EventBus
 * DownloadModel posts: a progress percentage while reading, type 1 when the file is already
 * present or the download reports done, and type 2 once the user confirms a failure dialog.
 * onHandleIntent passes the url and version extras to download. download either stops early on an
 * existing file or builds a DownloadAPI whose listener feeds progress and whose Subscriber routes
 * completion to downloadCompleted and errors to downloadFailed.
 */
package com.taltefen.app.ble.dfu;

import android.app.IntentService;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;

import com.taltefen.app.entity.DownloadModel;
import com.taltefen.app.upgrade.ActivityStack;
import com.taltefen.app.upgrade.DownloadAPI;
import com.taltefen.app.upgrade.DownloadProgressListener;
import com.taltefen.app.upgrade.FSUtil;
import com.taltefen.app.upgrade.StrUtil;
import com.taltefen.library.util.LogUtil;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

import rx.Subscriber;

public class FirmwareDownloadService extends IntentService {
    /**
     * Set by download and read later by downloadCompleted to rebuild the same file name.
     */
    private String version;

    public FirmwareDownloadService() {
        super("DownloadService");
    }

    public FirmwareDownloadService(String name) {
        super(name);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.e("bm", "DownloadService--onBind");
        // Returning null means the service cannot be bound; it is driven only by started Intents,
        // each handled in onHandleIntent.
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LogUtil.e("bm", "DownloadService--onHandleIntent");
        // Both extras may be absent, giving null; a null version still yields a file name ending
        // in "null.zip".
        String url = intent.getStringExtra("url");
        String version = intent.getStringExtra("version");
        LogUtil.e("bm", "apkUrl=" + url);
        LogUtil.e("bm", "version=" + version);
        download(url, version);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        LogUtil.e("bm", "DownloadService--onTaskRemoved");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.e("bm", "DownloadService--onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.e("bm", "DownloadService--onDestroy");
    }

    private void download(String apkUrl, String version) {
        this.version = version;
        // 固件的存储路径
        final File outputFile = new File(FSUtil.getDownloadFileDir(getApplicationContext()), "nrf51822_" + version + ".zip");
        // A file already on disk counts as a finished download: type 1 is posted at once and
        // nothing is fetched, so a leftover partial file would be reported as complete.
        if (outputFile.exists()) {
            LogUtil.e("bm", "downloading exists");
            DownloadModel downloadModel = new DownloadModel();
            downloadModel.setType(1);
            EventBus.getDefault().post(downloadModel);
        } else {
            final File localFile = new File(FSUtil.getDownloadFileDir(getApplicationContext()), "nrf51822_" + version + ".zip");
            LogUtil.e("bm", "downloading update");
            DownloadProgressListener listener = new DownloadProgressListener() {
                @Override
                public void update(long bytesRead, long contentLength, boolean done) {
                    // Scales to a whole percent before dividing, e.g. 512 of 2048 bytes gives
                    // 51200 / 2048 = 25.
                    int progress = (int) ((bytesRead * 100) / contentLength);
                    DownloadModel downloadModel = new DownloadModel();
                    downloadModel.setProgress(progress);
                    if (done) {
                        downloadModel.setType(1);
                    }
                    EventBus.getDefault().post(downloadModel);
                }
            };
            // DownloadAPI is built on the host of the URL, while the full URL is passed to
            // downloadAPK.
            String baseUrl = StrUtil.getHostName(apkUrl);
            DownloadAPI apiService = new DownloadAPI(baseUrl, listener);
            apiService.downloadAPK(apkUrl, localFile, new Subscriber() {
                @Override
                public void onCompleted() {
                    LogUtil.e("bm", "onCompleted");
                    downloadCompleted(localFile);
                }

                @Override
                public void onError(Throwable e) {
                    LogUtil.e("bm", "onError" + e.getMessage());
                    downloadFailed(localFile);
                }

                @Override
                public void onNext(Object o) {
                    LogUtil.e("bm", "onNext");
                }
            });
        }
    }

    private void downloadCompleted(File outputFile) {
        if (outputFile.exists()) {
            File localFile = new File(FSUtil.getDownloadFileDir(getApplicationContext()), "nrf51822_" + version + ".zip");
            LogUtil.e("bm", "文件下载成功==" + localFile);
        }
    }

    private void downloadFailed(File outputFile) {
        if (outputFile.exists()) {
            // Removes the partial file so the next download call does not take the exists branch
            // and report it as complete.
            outputFile.delete();
        }
        // The dialog is built on the top Activity from ActivityStack, since the service itself
        // offers no window to show it on.
        Context ctx = ActivityStack.getInstance().getTopActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage("下载失败，请重新进行下载");
        builder.setCancelable(false);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DownloadModel downloadModel = new DownloadModel();
                // Type 2 is posted only when the user presses the button, not when the error
                // itself arrives.
                downloadModel.setType(2);
                EventBus.getDefault().post(downloadModel);
                dialog.dismiss();
            }
        });
        builder.show();
    }

}
