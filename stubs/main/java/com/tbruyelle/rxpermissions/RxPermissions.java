/*
 * Stand-in for com.tbruyelle.rxpermissions.RxPermissions (the RxJava 1 runtime-permission helper), which is
 * not served here. Written from the app's callers only: new RxPermissions(Activity) and
 * request(String...) -> rx.Observable<Boolean>, subscribed with an Action1<Boolean>.
 * The answer is the real permission state of the activity (checkSelfPermission): true when every asked
 * permission is granted. Permissions still missing are put to Android with requestPermissions, so that the
 * user (the host) can grant them; this class grants nothing itself, and the granted state counts from the
 * next request on.
 */
package com.tbruyelle.rxpermissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.functions.Func0;

public class RxPermissions {

    private static final int REQUEST_CODE = 42;

    private final Activity activity;

    public RxPermissions(Activity activity) {
        this.activity = activity;
    }

    public Observable<Boolean> request(final String... permissions) {
        return Observable.defer(new Func0<Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call() {
                List<String> missing = new ArrayList<String>();
                for (String permission : permissions) {
                    if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                        missing.add(permission);
                    }
                }
                if (!missing.isEmpty() && Build.VERSION.SDK_INT >= 23) {
                    activity.requestPermissions(missing.toArray(new String[missing.size()]), REQUEST_CODE);
                }
                return Observable.just(missing.isEmpty());
            }
        });
    }
}
