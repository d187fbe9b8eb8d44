package com.taltefen.app;

import com.taltefen.app.application.MyAplication;
import com.tencent.bugly.crashreport.CrashReport;

/**
 * The app's Application as the host runs it (robolectric.properties): the same class, with the crash reporter
 * switched off first, since the host has no network beyond this machine.
 */
public class HostApplication extends MyAplication {

    @Override
    public void onCreate() {
        CrashReport.enableBugly(false);
        super.onCreate();
    }
}
