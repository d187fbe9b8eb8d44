/*
 * Checks a server for a newer app version, shows an upgrade dialog, downloads the package in a
 * background service and opens the system installer. checkUpdate posts Des4-encrypted, key-sorted
 * parameters and decrypts the reply into an UpdateModel; processModel then either reports
 * onNoUpdate or registers this object on EventBus and shows the dialog. The update button goes
 * through checkPermission to downloadApk, which starts DownloadService. The service posts
 * DownloadModel events that onEvent turns into progress, retry or install states. checkUpdate must
 * run first, since it sets the activity, listener, rxPermissions and updateModel that the later
 * steps read.
 */
package com.taltefen.app.upgrade;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.taltefen.app.R;
import com.taltefen.app.TaltefenConfigs;
import com.taltefen.app.entity.DownloadModel;
import com.taltefen.app.entity.UpdateModel;
import com.taltefen.app.network.RetrofitHelper;
import com.taltefen.app.utils.UrlHelper;
import com.taltefen.library.util.CommonUtils;
import com.taltefen.library.util.Des4;
import com.taltefen.library.util.LogUtil;
import com.taltefen.library.util.SPUtils;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class AppUpgradeUtil {
    /**
     * Activity passed to checkUpdate; used for toasts, starting the service, locating the download
     * directory and launching the installer.
     */
    private Activity activity;
    /**
     * Callbacks supplied to checkUpdate; called from the network callbacks, processModel and the
     * dialog's dismiss listener.
     */
    private updateListener listener;
    private RxPermissions rxPermissions;
    private Dialog dialog;
    /**
     * Stored only after a reply with status NETWORK_OK; checkPermission and downloadApk read its
     * path and version.
     */
    private UpdateModel updateModel;
    /**
     * Path of the finished APK, computed when a type-1 event arrives so the update button can
     * install it later.
     */
    private File outputFile;
    /**
     * Stops repeated taps from starting parallel downloads; cleared when storage permission is
     * refused or when an event with a type other than 0 arrives.
     */
    private boolean isDownloading=false;
    /**
     * True only when isCompel is exactly "1"; it hides the cancel button and blocks back-key
     * dismissal.
     */
    private boolean isForceUpdate=false;

    /**
     * onCancel comes from the dialog's dismiss listener, so it fires on every dismissal, not only
     * on the cancel button.
     */
    public interface updateListener {
        void onCancel();//取消升级

        void onNoUpdate();//无版本更新

        void onCheckUpdateFailed(UpdateModel updateModel);//调接口失败
    }


    /**
     * 检测是否更新
     * @param activity
     * @param listener
     */
    public void checkUpdate(Activity activity, String nowVersion, String user_id, final updateListener listener){
        LogUtil.e("bm","版本更新checkUpdate");
        this.listener = listener;
        this.activity = activity;
        rxPermissions=new RxPermissions(activity);
        // Insertion order does not matter, because getSign sorts by key before joining.
        Map<String, String> map = new HashMap<>();
        map.put("VersionType", TaltefenConfigs.VersionType.SOFTVERSION);
        map.put("method", "GetVersionByTypev2");
        // The empty value is still signed, producing "HardwareCode=" in the joined string.
        map.put("HardwareCode", "");//..............需要传入的
        map.put("nowVersion", nowVersion);//..............需要传入的
        map.put("user_id", user_id);//..............需要传入的
        DownloadStore downloadStore = RetrofitHelper.create(UrlHelper.HTTP_URL,DownloadStore.class);
        // The encrypted parameters go in the "data" form field and getUserKey in "key". The
        // request runs on the io scheduler and the callbacks on the main thread, so listener
        // methods and dialog code run on the UI thread.
        downloadStore.getAppVersion(getSign(map),getUserKey()).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                        LogUtil.e("bm","版本更新联网请求onCompleted");
                    }
                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e("bm","版本更新联网请求onError"+e.getMessage());
                        // Transport failures report a null model, the same value an undecodable
                        // reply produces.
                        listener.onCheckUpdateFailed(null);
                    }
                    @Override
                    public void onNext(String s) {
                        LogUtil.e("bm","版本更新联网请求onNext");
                        if (TextUtils.isEmpty(s)){
                            listener.onCheckUpdateFailed(null);
                            return;
                        }
                        // Returns null when decryption, the status read or Gson parsing throws,
                        // which falls to the else branch below.
                        UpdateModel updateModel = getGsonData(s, UpdateModel.class);
                        if (updateModel != null) {
                            // Only NETWORK_OK goes on to the dialog; other statuses hand the
                            // parsed model to the caller.
                            if (updateModel.getStatus() == UrlHelper.NETWORK_OK) {
                                AppUpgradeUtil.this.updateModel = updateModel;
                                processModel(updateModel);
                            }else{
                                listener.onCheckUpdateFailed(updateModel);
                            }
                        } else {
                            listener.onCheckUpdateFailed(updateModel);
                        }

                    }
                });
    }

    private void processModel(UpdateModel model) {
        try {
            LogUtil.e("bm","版本更新下载连接======"+model.getPath());
            // Null or any value other than "1" makes the update optional.
            if ("1".equals(model.getIsCompel())){
                isForceUpdate=true;
            }else{
                isForceUpdate=false;
            }
            // An empty path means the server offers no newer package.
            if(!TextUtils.isEmpty(model.getPath())){
                // With no top activity, nothing is shown and no listener method is called.
                if (ActivityStack.getInstance().getTopActivity()!=null){
                    // Registration must come before the dialog so that onEvent receives download
                    // events; the dismiss listener unregisters.
                    EventBus.getDefault().register(this);
                    LogUtil.e("bm","有更新提示框 ");
                    String content = "";
                    if (!CommonUtils.isEmpty(model.getNote())) {
                        // The pattern matches a literal backslash followed by n, so a note sent as
                        // "fix A\nfix B" shows on two lines.
                        content = model.getNote().replaceAll("\\\\n", "\n");
                    }
                    showUpdateDialog(ActivityStack.getInstance().getTopActivity(), content);
                }

            }else{
                listener.onNoUpdate();
            }
        }catch (Exception e){
            listener.onCheckUpdateFailed(model);
        }

    }
    /**
     * The dialog is kept in the field so that updateProgress can later find its views by id.
     */
    private void showUpdateDialog(final Context context, String content) {
        dialog = new Dialog(context, R.style.Translucent_NoTitle);
        View layout = LayoutInflater.from(context).inflate(R.layout.dialog_upgrade_app, null);
        TextView tvContent= (TextView) layout.findViewById(R.id.iflytek_update_content);
        tvContent.setText(content);
        final TextView tvUpdate= (TextView) layout.findViewById(R.id.ifltek_sure);
        TextView btnCancel= (TextView) layout.findViewById(R.id.btnCancel);
        if (isForceUpdate){
            // INVISIBLE, not GONE, keeps the button's space so the layout stays the same.
            btnCancel.setVisibility(View.INVISIBLE);
        }else{
            btnCancel.setVisibility(View.VISIBLE);
        }
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        tvUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This listener only handles the first tap; updateProgress replaces it after a
                // download finishes or fails.
                if (!isDownloading){
                    isDownloading=true;
                    checkPermission();
                }

            }
        });
        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(true);
        // Forced updates can't be closed with the back key.
        dialog.setCancelable(!isForceUpdate);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs after any dismissal, so later download events no longer reach this object.
                listener.onCancel();
                EventBus.getDefault().unregister(AppUpgradeUtil.this);
            }
        });
        // Overrides the earlier true, so a touch outside never closes the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }


    /**
     * Starts the download once the needed permissions are present. It is called from the update
     * button and after a rejected signature.
     */
    public void checkPermission() {
        // From Android 8.0 the app needs permission to install unknown sources before the APK can
        // be installed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //先获取是否有安装未知来源应用的权限
            boolean haveInstallPermission = ActivityStack.getInstance().getTopActivity().getPackageManager().canRequestPackageInstalls();
            if (!haveInstallPermission) {
                ToastUtil.showCustomShort(activity,"请允许安装！");
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                // Opens the settings screen and returns without downloading; the result goes to
                // the top activity under INSTALL_UNKNOWN_APP_SOURCES and is not handled here.
                ActivityStack.getInstance().getTopActivity().startActivityForResult(intent, TaltefenConfigs.INSTALL_UNKNOWN_APP_SOURCES);
            }else{
                rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean granted) {
                        // Granted permission downloads from the stored path; refusal clears
                        // isDownloading so the button works again.
                        if (granted) {
                            String apkUrl=updateModel.getPath();
                            downloadApk(apkUrl);
                        } else {
                            isDownloading=false;
                            ToastUtil.showCustomShort(activity,"写入文件权限被拒绝");
                        }
                    }
                });
            }
        }else{
            // Below 8.0, only the storage permission is requested.
            rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(new Action1<Boolean>() {
                @Override
                public void call(Boolean granted) {
                    if (granted) {
                        String apkUrl=updateModel.getPath();
                        downloadApk(apkUrl);
                    } else {
                        isDownloading=false;
                        ToastUtil.showCustomShort(activity,"写入文件权限被拒绝");
                    }
                }
            });
        }

    }

    public void downloadApk(String downloadUrl) {
        isDownloading=true;
        Intent intent = new Intent(activity, DownloadService.class);
        LogUtil.e("bm","downloadUrl="+downloadUrl);
        intent.putExtra("url",downloadUrl);
        // The service reads version with getIntExtra, defaulting to 1, and builds the APK file
        // name from it.
        intent.putExtra("version", updateModel.getVersion());
        activity.startService(intent);
    }

    /**
     * MAIN mode delivers events posted from the service's worker thread onto the UI thread, where
     * the views can be changed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DownloadModel downloadModel) {
        updateProgress(downloadModel.getProgress(), downloadModel.getType());
        // Finished (1) and failed (2) both end the download and re-enable the first-tap guard.
        if (downloadModel.getType() != 0) {
            isDownloading=false;
        }
    }

    private void updateProgress(int progress, int downloadType){
        // Events that arrive while there is no dialog are ignored.
        if (dialog != null) {
            LinearLayout layout_btn = (LinearLayout) dialog.findViewById(R.id.layout_btn);
            LinearLayout download_layout = (LinearLayout) dialog.findViewById(R.id.download_layout);
            TextView tvUpdate= (TextView) dialog.findViewById(R.id.ifltek_sure);
            // Finished: restore the buttons and point the update button at the same file name the
            // service writes. It installs the file if present or downloads again if the file has
            // vanished.
            if (downloadType == 1) {
                layout_btn.setVisibility(View.VISIBLE);
                download_layout.setVisibility(View.GONE);
                outputFile = new File(FSUtil.getDownloadFileDir(activity), "taltefen_" + updateModel.getVersion() + ".apk");
                tvUpdate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (outputFile.exists()){
                            installApk(outputFile);
                        } else {
                            checkPermission();
                        }
                    }
                });
            } else if (downloadType == 0) {
                // Downloading: hide the buttons and show progress, e.g. progress 42 fills the bar
                // to 42 and shows "42%".
                layout_btn.setVisibility(View.GONE);
                download_layout.setVisibility(View.VISIBLE);
                ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.progressbar);
                progressBar.setProgress(progress);
                TextView tvProgress = (TextView) dialog.findViewById(R.id.tv_progress);
                tvProgress.setText(progress + "%");
            } else if (downloadType == 2) {
                layout_btn.setVisibility(View.VISIBLE);
                download_layout.setVisibility(View.GONE);
                tvUpdate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkPermission();
                    }
                });
            }
        }
    }

    /**
     * True only if the archive parses, both signature arrays are non-empty, the archive's package
     * name equals this app's, and the two signature sets are equal; any exception gives false.
     */
    private static boolean hasAppSignature(Context context, File apk) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            if (!context.getPackageName().equals(archive.packageName)) {
                return false;
            }
            // Comparing as sets ignores order and repeats, so the same signers listed differently
            // still match.
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A file that fails the signature check is deleted and downloaded again instead of installed.
     */
    private void installApk(File file) {
        if (!hasAppSignature(activity, file)) {
            file.delete();
            checkPermission();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//判读版本是否在7.0以上
            //Android 安装未知来源应用 ->  activity跳转
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri apkUri = FileProvider.getUriForFile(activity, "com.taltefen.app.fileprovider", file);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        activity.startActivity(intent);
    }


    /**
     * Joins the sorted parameters as key=value pairs separated by "&", then encrypts with Des4
     * under getUserKey; if encryption throws, it returns "".
     */
    public String getSign(Map<String, String> signMap) {
        StringBuilder data = new StringBuilder();
        // Keys sort by String.compareTo, so uppercase comes first: HardwareCode, VersionType,
        // method, nowVersion, user_id.
        Map<String, String> map = AppUpgradeUtil.this.sortMapByKey(signMap);
        for (Map.Entry<String, String> entry : map.entrySet()) {
            data.append(entry.getKey() + "=" + entry.getValue() + "&");
        }
        // Drops the trailing "&", e.g. "a=1&b=2&" becomes "a=1&b=2".
        String data_result = data.toString().substring(0, data.toString().length() - 1);
        LogUtil.e("bm", "请求参数拼接:  " + data_result);
        Des4 des4 = new Des4();
        des4.secretKey =getUserKey();
        String data_encrypt = "";
        try {
            LogUtil.e("bm", "加密后的参数:  " + des4.EncryptAsNet(data_result));
            data_encrypt = des4.EncryptAsNet(data_result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data_encrypt;
    }


    /**
     * Decrypts with the same key used for the request, reads a numeric "status", then maps the
     * JSON onto clazz with Gson; any exception returns null.
     */
    public <T> T getGsonData(String s, Class clazz) {
        String jsonStr = "";
        Des4 des4 = new Des4();
        des4.secretKey = getUserKey();
        try {
            LogUtil.e("bm", "后台返回的数据解密后jsonStr:   " + des4.DecryptAsNet(s));
            jsonStr = des4.DecryptAsNet(s);
            LogUtil.e("bm", "解码后jsonStr:   " + jsonStr);
            JSONObject jsonObjectall = new JSONObject(jsonStr);
            if (null != jsonObjectall) {
                // getInt throws when "status" is missing or not numeric, which sends the method to
                // the null return.
                int statusCode = jsonObjectall.getInt("status");
                LogUtil.e("bm", "后台返回的数据==" + statusCode);
                if (statusCode == TaltefenConfigs.TOKEN_FAIL) {
                }
            }
            Gson gson = new Gson();
            return (T) gson.fromJson(jsonStr, clazz);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uses the first 8 characters of the stored token when it is longer than 8, otherwise a fixed
     * fallback. Token "abcdefghij" gives "abcdefgh", while an exactly 8-character token uses the
     * fallback. Request signing and reply decryption both call this, so if the token changes in
     * between, the reply is decrypted under a different key.
     */
    public String getUserKey() {
        String user_key="";
        if (!TextUtils.isEmpty(getUserToken()) && getUserToken().length() > 8) {
            user_key = getUserToken().substring(0, 8);
        } else {
            user_key = "YOUR_KEY";
        }
        return user_key;
    }
    /**
     * 获取 token
     *
     * @return
     */
    public String getUserToken() {
        String token = (String) SPUtils.get(TaltefenConfigs.SP_TOKEN, "");
        return token;
    }
    /**
     * Returns null for null or empty input; otherwise a TreeMap copy ordered by MapKeyComparator.
     */
    public Map<String, String> sortMapByKey(Map<String, String> oriMap) {
        if (oriMap == null || oriMap.isEmpty()) {
            return null;
        }
        Map<String, String> sortedMap = new TreeMap<String, String>(new MapKeyComparator());
        sortedMap.putAll(oriMap);
        return sortedMap;
    }
    /**
     * Natural String order, case-sensitive by UTF-16 code unit, so "Z" sorts before "a".
     */
    public class MapKeyComparator implements Comparator<String> {
        @Override
        public int compare(String str1, String str2) {
            return str1.compareTo(str2);
        }
    }

    /**
     * 后台更新APK
     */
    public static class DownloadService extends IntentService {

        /**
         * Kept so that downloadCompleted can rebuild the final file name once the download ends.
         */
        private int version;

        /**
         * The system creates services through the no-argument constructor; the name labels the
         * worker thread.
         */
        public DownloadService() {
            super("DownloadService");
        }

        public DownloadService(String name) {
            super(name);
        }

        /**
         * Returning null means the service can only be started, not bound.
         */
        @Override
        public @Nullable IBinder onBind(Intent intent) {
            LogUtil.e("bm","DownloadService--onBind");
            return null;
        }

        /**
         * IntentService runs this on its worker thread, one intent at a time.
         */
        @Override
        protected void onHandleIntent(Intent intent) {
            LogUtil.e("bm","DownloadService--onHandleIntent");
            String apkUrl = intent.getStringExtra("url");
            int version = intent.getIntExtra("version", 1);
            LogUtil.e("bm","apkUrl="+apkUrl);
            LogUtil.e("bm","version="+version);
            download(apkUrl, version);
        }

        @Override
        public void onTaskRemoved(Intent rootIntent) {
            super.onTaskRemoved(rootIntent);
            LogUtil.e("bm","DownloadService--onTaskRemoved");

        }


        @Override
        public void onCreate() {
            super.onCreate();
            LogUtil.e("bm","DownloadService--onCreate");

        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            LogUtil.e("bm","DownloadService--onDestroy");
        }

        /**
         * An existing file whose signature doesn't match is deleted; a valid one is installed at
         * once and a type-1 event is sent. Otherwise the download goes to a ".apk.temp" file, so a
         * partial file never carries the final name.
         */
        private void download(String apkUrl, int version) {
            this.version = version;
            File outputFile = new File(FSUtil.getDownloadFileDir(getApplicationContext()), "taltefen_" + version + ".apk");
            if (outputFile.exists() && !hasAppSignature(getApplicationContext(), outputFile)) {
                outputFile.delete();
            }
            if (outputFile.exists()) {  //判断是否存在该文件
                LogUtil.e("bm","downloading exists");
                installApk(outputFile);
                DownloadModel model=new DownloadModel();
                model.setType(1);
                EventBus.getDefault().post(model);
                return;
            } else {
                final File finalOutputFile = new File(FSUtil.getDownloadFileDir(getApplicationContext()), "taltefen_" + version + ".apk.temp");
                LogUtil.e("bm","downloading update");
                DownloadProgressListener l = new DownloadProgressListener() {
                    @Override
                    public void update(long bytesRead, long contentLength, boolean done) {
                        // Percent of bytes read, e.g. 512000 of 2048000 gives 25; only the call
                        // with done set marks the event as type 1.
                        int progress = (int) (((bytesRead * 100) / contentLength));
                        DownloadModel model=new DownloadModel();
                        model.setProgress(progress);
                        if (done){
                            model.setType(1);
                        }
                        EventBus.getDefault().post(model);
                    }
                };
                String baseUrl = StrUtil.getHostName(apkUrl);
                DownloadAPI api = new DownloadAPI(baseUrl, l);
                // Completion moves to downloadCompleted; any error goes to downloadFailed, which
                // deletes the partial temp file.
                api.downloadAPK(apkUrl, finalOutputFile, new Subscriber() {
                    @Override
                    public void onCompleted() {
                        LogUtil.e("bm","onCompleted");
                        downloadCompleted(finalOutputFile);
                    }

                    @Override
                    public void onError(Throwable ex) {
                        LogUtil.e("bm","onError"+ex.getMessage());
                        downloadFailed(finalOutputFile);
                    }

                    @Override
                    public void onNext(Object o) {
                        LogUtil.e("bm","onNext");

                    }
                });
            }
        }

        /**
         * Renames the temp file to the final name, then installs only if the signature matches;
         * otherwise it deletes the file and reports failure. If the temp file is missing, nothing
         * is installed and no event is posted.
         */
        private void downloadCompleted(File outputFile) {
            if (outputFile.exists()) {
                File newFile = new File(FSUtil.getDownloadFileDir(getApplicationContext()), "taltefen_" + version + ".apk");
                outputFile.renameTo(newFile);
                if (hasAppSignature(getApplicationContext(), newFile)) {
                    installApk(newFile);
                } else {
                    newFile.delete();
                    // After the rename the temp file no longer exists, so this call only shows the
                    // failure dialog.
                    downloadFailed(outputFile);
                }
            }
        }

        /**
         * Deletes any leftover temp file and shows a non-cancelable alert on the top activity; its
         * button posts a type-2 event so the upgrade dialog offers a retry.
         */
        private void downloadFailed(File outputFile) {
            if (outputFile.exists()) {
                outputFile.delete();
            }
            Context ctx = ActivityStack.getInstance().getTopActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setMessage("下载失败，请重新进行下载");
            builder.setCancelable(false);
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DownloadModel model=new DownloadModel();
                    model.setType(2);
                    EventBus.getDefault().post(model);
                    dialog.dismiss();
                }
            });
            builder.show();
        }


        /**
         * Has no signature check of its own; both callers, download and downloadCompleted, verify
         * first. NEW_TASK is required when starting an activity from a service context.
         */
        private void installApk(File file) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri apkUri = FileProvider.getUriForFile(this, "com.taltefen.app.fileprovider",file);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            } else {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            }
            startActivity(intent);
        }

    }

}
