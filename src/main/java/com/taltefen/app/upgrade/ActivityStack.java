/*
 * Process-wide singleton that keeps activities in push order, so the upgrade code can find one to
 * show UI on. pushActivity moves an activity to the top. getTopActivity drops finishing or
 * destroyed entries, but only as they reach the top; dead entries lower down stay until then. Both
 * methods lock the instance.
 */
package com.taltefen.app.upgrade;

import android.app.Activity;

import java.util.Stack;

/**
 * 记录界面栈，供升级对话框和下载失败提示找到当前最上层的界面
 */
public class ActivityStack {

    private static ActivityStack instance;
    private final Stack<Activity> activities = new Stack<>();

    private ActivityStack() {
    }

    public static synchronized ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }
        return instance;
    }

    public synchronized void pushActivity(Activity activity) {
        // Removing the activity first means pushing one that is already in the stack moves it to
        // the top instead of adding a duplicate.
        activities.remove(activity);
        activities.push(activity);
    }

    /**
     * 最后压入且仍未关闭的界面，已关闭的界面出栈；没有时返回 null
     */
    public synchronized Activity getTopActivity() {
        while (!activities.isEmpty()) {
            Activity top = activities.peek();
            if (!top.isFinishing() && !top.isDestroyed()) {
                return top;
            }
            // A dead top entry is dropped for good, and the loop then checks the one below it.
            activities.pop();
        }
        return null;
    }
}
