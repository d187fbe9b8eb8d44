/*
 * Parsed reply to adding a main lock: besides status and info from BaseModel, it carries only the
 * new lock_id inside data.
 */
package com.taltefen.app.entity;

/**
 * addMainLockv2 的返回：新锁的 lock_id
 */
public class AddKeyModel extends BaseModel {
    private DataBean data;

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
