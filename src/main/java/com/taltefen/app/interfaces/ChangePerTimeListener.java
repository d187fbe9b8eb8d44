/*
 * Callback that receives the access id whose permission is changed.
 */
package com.taltefen.app.interfaces;

public interface ChangePerTimeListener {
    void changePermission(int accessId);
}
