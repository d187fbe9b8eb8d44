/*
 * Plays the Android system's part for the app under Robolectric. The constructor starts the
 * FakeServer and points the app's base URL at it, signs the installed package, grants permissions,
 * reports a Wi-Fi connection, switches Bluetooth on, puts the FakeLock in range and binds
 * BleService. The driving methods (launch, click, drag, the waits) then run step repeatedly. Each
 * step idles the main looper, sleeps briefly, starts the services and activities the app asked
 * for, and tears down finishing activities. Activity results travel through the requests map and a
 * caller index stored in the launched intent.
 */
package com.taltefen.app;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltefen.app.activity.WelcomeActivity;
import com.taltefen.app.activity.user.LoginInputPwdActivity;
import com.taltefen.app.activity.user.LoginInputTelActivity;
import com.taltefen.app.utils.UrlHelper;
import com.taltefen.library.blelib.BleService;
import com.taltefen.stubs.lock.FakeLock;
import com.taltefen.stubs.server.FakeServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the Android host's part for the app under Robolectric, and no more: starts the stand-in server and
 * puts the stand-in lock in range, points the server setting at this machine, creates the activities that
 * the app starts (handing back their results), creates, binds and runs the services that it binds or
 * starts, and runs the main looper in step with the clock. The start (StartApp) and the tests share it.
 */
public class AppHost {

    /**
     * MAC address handed to FakeLock for the lock that is put in range.
     */
    public static final String LOCK_MAC = "C4:BE:84:12:34:56";

    public final Application app = RuntimeEnvironment.getApplication();
    public final FakeServer server;
    public final FakeLock lock;
    /** Intents the app hands to other apps (the installer, the dialer, the settings). */
    public final List<Intent> outside = new ArrayList<>();

    /**
     * Activity controllers from bottom to top; the last one is the activity on screen.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * For each activity started for a result, the request that started it, used when that activity
     * finishes.
     */
    private final Map<Activity, ShadowActivity.IntentForResult> requests = new HashMap<>();
    /**
     * One controller per service class name, so a service is created once and later starts reuse
     * it.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Start ids handed to onStartCommand, counting up from 1.
     */
    private int startId;

    public AppHost() throws Exception {
        // The signed APK is looked up under the basedir system property, or under the working
        // directory if that property is unset.
        File apk = new File(System.getProperty("basedir", "."), "target/app-signed.apk");
        server = new FakeServer(apk).start();
        // Set before any activity starts, so requests built from HTTP_URL go to the FakeServer.
        UrlHelper.HTTP_URL = server.baseUrl();
        signInstalledPackage(apk);
        // Runtime permission checks for location and storage then pass without prompts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // as on Android, unbinding from a service that keeps running does not call onServiceDisconnected
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network, which NetworkTypeUtil reports as 1.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        lock = new FakeLock(LOCK_MAC);
        lock.putInRange(app);
        // BleService is created through service() and its binder registered, so bindService gets
        // this instance's binder and a later startService of BleService reaches the same instance.
        ServiceController<BleService> ble = service(BleService.class, new Intent(app, BleService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class),
                ble.get().onBind(new Intent(app, BleService.class)));
    }

    /** Starts the app as the launcher does, and runs it until it settles. */
    public Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, WelcomeActivity.class);
        // setup runs create, start, post-create and resume, then makes the activity visible.
        stack.add(Robolectric.buildActivity(WelcomeActivity.class, intent).setup());
        run(500);
        return top();
    }

    public Activity top() {
        // Null before launch and once every activity has finished.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top(Class<T> type) {
        // Throws AssertionError if the type is not on top within 10 seconds.
        waitFor(type, 10000);
        return (T) top();
    }

    /** Runs the app for about this many milliseconds of real and looper time. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        // A do-while, so even run(0) takes one step.
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the app until the top activity is of this type. */
    public void waitFor(Class<? extends Activity> type, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (top() == null || !type.isInstance(top())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("expected " + type.getSimpleName() + " on top, found " + top());
            }
            step();
        }
        // Then runs 200 ms more, so work that the new activity posted while starting is processed.
        run(200);
    }

    /** Runs the app until the condition holds. */
    public void waitUntil(java.util.function.BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + millis + " ms on " + top());
            }
            step();
        }
    }

    public void click(int id) {
        View view = top().findViewById(id);
        if (view == null) {
            throw new AssertionError("no view " + id + " on " + top());
        }
        // performClick calls the click listener directly, with no touch events.
        view.performClick();
        run(300);
    }

    /** Drags the view to the right (1) or left (-1) edge of the screen, as a finger does. */
    public void drag(int id, int direction) {
        View view = top().findViewById(id);
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        // Moves one screen width from the view's centre, so the finger ends past the screen edge.
        float to = x + direction * view.getResources().getDisplayMetrics().widthPixels;
        long t = SystemClock.uptimeMillis();
        // Down, move and up share one down time and are 100 ms apart, using the screen coordinates
        // of the view's centre.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, to, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, to, y, 0));
        run(300);
    }

    /**
     * Sets the text without running the looper; the next click or run processes whatever the
     * change posts.
     */
    public void type(int id, String text) {
        ((TextView) top().findViewById(id)).setText(text);
    }

    /** Signs in from the app's start as a user does: the phone number, then the password. */
    public void signIn(String mobile, String password) {
        launch();
        waitFor(LoginInputTelActivity.class, 5000);
        type(R.id.editTel, mobile);
        click(R.id.tvNext);
        waitFor(LoginInputPwdActivity.class, 5000);
        type(R.id.editPwd, password);
        click(R.id.tvNext);
        // Waits until the password screen is left by any route, then runs 500 ms more.
        waitUntil(() -> !(top() instanceof LoginInputPwdActivity), 10000);
        run(500);
    }

    public void pressBack() {
        // Calls onBackPressed directly. With the default behaviour the activity finishes, and the
        // next step removes it.
        top().onBackPressed();
        run(300);
    }

    /** One turn of the host: the looper, then the activities and services that the app asked for. */
    private void step() {
        // idleFor advances the looper clock by 20 ms and runs the tasks that fall due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        try {
            // The real sleep gives threads off the main looper time to progress.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Intent service;
        // Started services are handled before activities, and each queue is drained fully.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            startService(service);
        }
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(app).getNextStartedActivityForResult()) != null) {
            startActivity(started);
        }
        // Walks from the top down, so removing index i does not shift entries still to be visited.
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                finishActivity(i);
            }
        }
    }

    private void startActivity(ShadowActivity.IntentForResult started) {
        Intent intent = started.intent;
        ComponentName component = intent.getComponent();
        // Implicit intents and intents for other packages are only recorded in outside.
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            outside.add(intent);
            return;
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError("no activity " + component.getClassName());
        }
        Activity caller = top();
        // Pause happens before the new activity is built and stop happens after, the order Android
        // uses when one activity covers another.
        if (caller != null && !caller.isFinishing()) {
            stack.get(stack.size() - 1).pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        // A negative request code means no result is wanted. Otherwise the caller's stack index
        // travels in the new intent as host.caller.
        if (started.requestCode >= 0 && caller != null) {
            requests.put(controller.get(), started);
            controller.get().getIntent().putExtra("host.caller", stack.size() - 1);
        }
        if (caller != null && !caller.isFinishing()) {
            stack.get(stack.size() - 1).stop();
        }
        stack.add(controller);
    }

    private void finishActivity(int index) {
        ActivityController<? extends Activity> controller = stack.remove(index);
        Activity activity = controller.get();
        // Read after the removal: the index equals the new size only when the activity was on top.
        boolean wasTop = index == stack.size();
        controller.pause().stop().destroy();
        ShadowActivity.IntentForResult request = requests.remove(activity);
        if (request != null) {
            // The result goes to the activity at the recorded index if it is still in the stack;
            // otherwise it is dropped.
            int callerIndex = activity.getIntent().getIntExtra("host.caller", -1);
            if (callerIndex >= 0 && callerIndex < stack.size()) {
                shadowOf(stack.get(callerIndex).get()).callOnActivityResult(request.requestCode,
                        shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            }
        }
        // The uncovered activity is restarted and resumed unless it is finishing too.
        if (wasTop && !stack.isEmpty()) {
            ActivityController<? extends Activity> next = stack.get(stack.size() - 1);
            if (!next.get().isFinishing()) {
                next.restart().resume();
            }
        }
    }

    private void startService(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            return;
        }
        try {
            Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
            // ++startId gives 1 for the first start. Because the controller comes from service(),
            // onCreate runs once and onStartCommand runs on each start.
            service(type, intent).withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError("no service " + component.getClassName());
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends Service> ServiceController<T> service(Class<T> type, Intent intent) {
        ServiceController<T> controller = (ServiceController<T>) services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type, intent).create();
            services.put(type.getName(), controller);
        }
        return controller;
    }

    /** The installed app carries the certificate that the build signed its APK with, as on a phone. */
    private void signInstalledPackage(File apk) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                HostPackageManager.signatures(apk.getPath());
    }

    /** The top activity's name and the texts that are shown on it and on its open dialog. */
    public String screenText() {
        // Starts with the activity's simple class name, then adds one line per text in depth-first
        // view order.
        StringBuilder text = new StringBuilder(top().getClass().getSimpleName());
        collectTexts(top().getWindow().getDecorView(), text);
        // Only the most recently created dialog is read, and only while it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            text.append("\n[dialog]");
            collectTexts(dialog.getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    private static void collectTexts(View view, StringBuilder text) {
        // isShown is false if this view or any ancestor is hidden, so hidden subtrees add nothing.
        if (!view.isShown()) {
            return;
        }
        // Empty text falls back to the hint, marked " (hint)"; a view with empty text and no hint
        // adds no line. Buttons are TextViews, so their labels appear.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append('\n').append(((TextView) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getHint() != null) {
            text.append('\n').append(((TextView) view).getHint()).append(" (hint)");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), text);
            }
        }
    }

    /** Draws the top activity into a PNG file. */
    public File screenshot(File file) throws Exception {
        View root = top().getWindow().getDecorView();
        // The bitmap takes the decor view's current laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    public void stop() {
        // Finishes the activities from the top down, removing each in turn, then stops the
        // FakeServer.
        for (int i = stack.size() - 1; i >= 0; i--) {
            stack.get(i).get().finish();
            finishActivity(i);
        }
        server.stop();
    }
}
