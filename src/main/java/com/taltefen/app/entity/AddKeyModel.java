package com.taltefen.app.entity;

/**
 * addMainLockv2 的返回：新锁的 lock_id
 */
public class AddKeyModel {

    private int status;
    private String info;
    private DataBean data;

    public int getStatus() {
        return status;
    }

    public String getInfo() {
        return info;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private String lock_id;

        public String getLock_id() {
            return lock_id;
        }
    }
}
