/*
 * Stand-in for com.bigkoo.pickerview.listener.CustomListener (Android-PickerView 3.x), which is not served
 * here. Written from the app's callers only: the picker hands its inflated custom layout to customLayout(View).
 */
package com.bigkoo.pickerview.listener;

import android.view.View;

public interface CustomListener {
    void customLayout(View v);
}
