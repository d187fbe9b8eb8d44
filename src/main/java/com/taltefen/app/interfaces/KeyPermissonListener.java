/*
 * Callback that receives the access id whose permission is deleted.
 */
package com.taltefen.app.interfaces;

public interface KeyPermissonListener {
    void deletePermission(int accessId);
}
