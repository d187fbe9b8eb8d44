package com.taltefen.app.entity;

/**
 * createKeyv2 的返回：lock_key 在最外层
 */
public class LockKeyModel {

    private int status;
    private String info;
    private String lock_key;

    public int getStatus() {
        return status;
    }

    public String getInfo() {
        return info;
    }

    public String getLock_key() {
        return lock_key;
    }
}
