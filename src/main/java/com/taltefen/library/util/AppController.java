/*
 * Application subclass that stores itself in a static field on creation and attaches
 * CommonActivityManager, so Activity tracking starts before any Activity exists.
 */
package com.taltefen.library.util;

import android.app.Application;
import android.content.Context;

/**
 * 应用的 Application 基类，为库中的静态工具类提供 Context
 */
public class AppController extends Application {

    private static AppController instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        CommonActivityManager.getAppManager().attach(this);
    }

    /**
     * Package-private, and valid only after onCreate has set instance; before that, instance is
     * null.
     */
    static Context getAppContext() {
        return instance.getApplicationContext();
    }
}
