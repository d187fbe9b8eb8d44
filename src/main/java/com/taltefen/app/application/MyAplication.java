package com.taltefen.app.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.taltefen.library.util.AppController;
import com.tencent.bugly.crashreport.CrashReport;

/**
 * Parent setup runs first; mInstance is set only after Bugly is initialised, so getInstance()
 * returns null until then.
 */
public class MyAplication extends AppController {
    private static MyAplication mInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", true);
        mInstance = this;
        initGlobeActivity();
    }

    private Activity app_activity = null;

    /**
     * 监听Activity生命周期，记录最近一次回调的Activity
     */
    private void initGlobeActivity() {
        // Created, started, resumed and paused overwrite app_activity; a stopped Activity leaves it to the
        // one in front, and a destroyed one clears it if it still holds it.
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            /**
             * Bundle当一个activity被系统销毁的时候保存数据在Bundle中,当activity重现被显示的时候以onCreate(Bundle)和
             * onRestoreInstanceState(Bundle)方法传递为非空的Bundle.
             */
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                app_activity = activity;
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (app_activity == activity) {
                    app_activity = null;
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                app_activity = activity;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                app_activity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                app_activity = activity;
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            /*当activity尝试被系统下次重启之前保存任何状态的时候被调用*/
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

        });
    }

    /**
     * 获取Application实例
     */
    public static MyAplication getInstance() {
        return mInstance;
    }

    /**
     * 获取当前运行的Activity
     */
    public Activity getCurrentActivity() {
        // Null until the first Activity callback, and after the Activity it held is destroyed.
        return app_activity;
    }
}
