/*
 * Tracks Activities in two lists. activityStack holds only what addActivity was given and is
 * emptied by finishAllActivity. taskActivities is kept up to date by lifecycle callbacks
 * registered in attach: creation or resume moves an Activity to the end, and destruction removes
 * it. AppExit finishes both sets, and isActivityTop reads the last entry of taskActivities that is
 * not finishing. attach has to run first, as AppController.onCreate does, or taskActivities stays
 * empty.
 */
package com.taltefen.library.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Activity 管理：addActivity 加入的 Activity 可一并关闭；
 * 另外按生命周期记录本应用的 Activity 栈（与任务栈顺序一致），用于判断某个 Activity 是否在栈顶。
 */
public class CommonActivityManager {

    private static CommonActivityManager instance;

    /**
     * Unlike taskActivities, this list is accessed without a lock.
     */
    private final Stack<Activity> activityStack = new Stack<>();

    /**
     * 本应用当前存在的 Activity，按进入前台的顺序，最后一个在栈顶
     */
    private final List<Activity> taskActivities = new ArrayList<>();

    private CommonActivityManager() {
    }

    /**
     * Lazy singleton; synchronized so concurrent first calls still create one instance.
     */
    public static synchronized CommonActivityManager getAppManager() {
        if (instance == null) {
            instance = new CommonActivityManager();
        }
        return instance;
    }

    /**
     * 由 AppController 在应用启动时调用：新进程中没有任何 Activity
     */
    void attach(Application application) {
        // A new process holds no Activities, so any leftover entries are dropped before callbacks
        // are registered.
        activityStack.clear();
        taskActivities.clear();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                moveToTop(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // A resume also moves the Activity to the end, so returning to an older screen
                // makes it the top again.
                moveToTop(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                synchronized (taskActivities) {
                    // The Activity is removed from both lists so neither keeps it after
                    // destruction.
                    taskActivities.remove(activity);
                }
                activityStack.remove(activity);
            }
        });
    }

    private void moveToTop(Activity activity) {
        synchronized (taskActivities) {
            // Remove-then-add keeps each Activity once, at the end. Example: A and B are created,
            // giving [A, B]; going back resumes A, giving [B, A]; B's destruction leaves [A].
            taskActivities.remove(activity);
            taskActivities.add(activity);
        }
    }

    /**
     * 添加 Activity 到堆栈
     */
    public void addActivity(Activity activity) {
        // No duplicate check is made here; the destroy callback removes only the first occurrence.
        activityStack.add(activity);
    }

    /**
     * 结束所有已添加的 Activity
     */
    public void finishAllActivity() {
        // The loop runs over a copy, so changes to the stack during finish() cannot break it;
        // Activities already finishing are skipped.
        for (Activity activity : new ArrayList<>(activityStack)) {
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
        // The list is cleared at once even though the Activities are only finishing; their later
        // destroy callbacks find nothing left to remove.
        activityStack.clear();
    }

    /**
     * 退出应用程序：结束本应用所有的 Activity
     */
    public void AppExit(Context context) {
        finishAllActivity();
        List<Activity> activities;
        synchronized (taskActivities) {
            // The copy is taken under the lock and finish() is called outside it, so lifecycle
            // callbacks touching the list are not blocked.
            activities = new ArrayList<>(taskActivities);
        }
        for (Activity activity : activities) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /**
     * cls 是否为本应用栈顶（未在结束中的最上面一个）的 Activity
     */
    public static boolean isActivityTop(Class<?> cls, Context context) {
        List<Activity> activities = getAppManager().taskActivities;
        synchronized (activities) {
            // The walk starts from the end. Example: for [A, B] with B finishing, A decides the
            // answer.
            for (int i = activities.size() - 1; i >= 0; i--) {
                Activity activity = activities.get(i);
                if (!activity.isFinishing()) {
                    // Exact class-name comparison, so a subclass of cls does not match.
                    return activity.getClass().getName().equals(cls.getName());
                }
            }
        }
        // An empty list, or one where every Activity is finishing, gives false.
        return false;
    }
}
