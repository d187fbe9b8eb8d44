/*
 * Parsed reply listing who one of my locks was granted to; each DataBean names the lock, the
 * grantee's mobile number and the grant window.
 */
package com.taltefen.app.entity;

import java.util.List;

/**
 * getLockByMainLockv2 的返回：我把一把锁授权给了谁（长期授权的起止时间为空）
 */
public class KeyPermissionModle extends BaseModel {
    /**
     * There is no setter, so this stays null unless a reflection-based parser fills it; callers
     * must check before iterating.
     */
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private String access_id;
        private String lock_id;
        private String lockName;
        private String lockColor;
        private String mobile;
        private String start_at;
        private String end_at;

        public String getAccess_id() {
            return access_id;
        }

        public String getLock_id() {
            return lock_id;
        }

        public String getLockName() {
            return lockName;
        }

        public String getLockColor() {
            return lockColor;
        }

        public String getMobile() {
            return mobile;
        }

        public String getStart_at() {
            return start_at;
        }

        /**
         * The start and end times are the only fields with setters, so they are the only values
         * that code can rewrite after parsing.
         */
        public void setStart_at(String start_at) {
            this.start_at = start_at;
        }

        public String getEnd_at() {
            return end_at;
        }

        public void setEnd_at(String end_at) {
            this.end_at = end_at;
        }
    }
}
