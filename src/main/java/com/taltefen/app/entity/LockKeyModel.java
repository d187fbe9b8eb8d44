/*
 * Parsed reply to key creation: a single lock_key string at the top level, next to status and
 * info.
 */
package com.taltefen.app.entity;

/**
 * createKeyv2 的返回：lock_key 在最外层
 */
public class LockKeyModel extends BaseModel {
    private String lock_key;

    public String getLock_key() {
        return lock_key;
    }
}
