/*
 * Describes the key list both as parsed from the server and as read back from the local database;
 * the outer class only wraps a list of DataBean rows. DataBean holds every column as a String with
 * a getter and setter, so the database helper can fill a row field by field. The main-key chooser
 * filters rows on Rtype and passes on lock_id, lockName, mac and Lock_Key. The current-key chooser
 * saves mac, direction, lockName, lock_id and Rtype.
 */
package com.taltefen.app.entity;

import java.util.List;

/**
 * getLockOpenv2 的返回：我可以使用的钥匙列表。
 * DataBean 也是本地数据库 keyList 表的一行（lastRequestTime、isRefreshTime 只在本地使用）
 */
public class KeyListModel extends BaseModel {
    /**
     * There is no setter, so this stays null unless a reflection-based parser fills it.
     */
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private String lock_id;
        private String access_id;
        private String user_id;
        private String lockName;
        private String lockColor;
        /**
         * Only rows whose Rtype equals TaltefenConfigs.PER_MAIN appear in the main-key chooser;
         * null never matches.
         */
        private String Rtype;
        private String start_at;
        private String end_at;
        /**
         * Passed on as the "mac" extra, saved as part of the current key, and returned to the
         * caller as "cur_mac".
         */
        private String mac;
        private String direction;
        /**
         * Passed to the verification screen under the extra name "forever_key".
         */
        private String Lock_Key;
        private String MD5Mac;
        private String tempKeepTime;
        private String foreverKeepTime;
        /**
         * Kept as a String like every other column, so any time arithmetic needs parsing first.
         */
        private String lastRequestTime;
        private String isRefreshTime;

        public String getLock_id() {
            return lock_id;
        }

        public void setLock_id(String lock_id) {
            this.lock_id = lock_id;
        }

        public String getAccess_id() {
            return access_id;
        }

        public void setAccess_id(String access_id) {
            this.access_id = access_id;
        }

        public String getUser_id() {
            return user_id;
        }

        public void setUser_id(String user_id) {
            this.user_id = user_id;
        }

        public String getLockName() {
            return lockName;
        }

        public void setLockName(String lockName) {
            this.lockName = lockName;
        }

        public String getLockColor() {
            return lockColor;
        }

        public void setLockColor(String lockColor) {
            this.lockColor = lockColor;
        }

        public String getRtype() {
            return Rtype;
        }

        public void setRtype(String rtype) {
            // The parameter is lowercase rtype, so the assignment reaches the field without
            // "this."; naming the parameter Rtype would make it assign to itself.
            Rtype = rtype;
        }

        public String getStart_at() {
            return start_at;
        }

        public void setStart_at(String start_at) {
            this.start_at = start_at;
        }

        public String getEnd_at() {
            return end_at;
        }

        public void setEnd_at(String end_at) {
            this.end_at = end_at;
        }

        public String getMac() {
            return mac;
        }

        public void setMac(String mac) {
            this.mac = mac;
        }

        public String getDirection() {
            return direction;
        }

        public void setDirection(String direction) {
            this.direction = direction;
        }

        public String getLock_Key() {
            return Lock_Key;
        }

        public void setLock_Key(String lock_Key) {
            // Same pattern as setRtype: the lowercase parameter name is what lets this assignment
            // reach the capitalised field.
            Lock_Key = lock_Key;
        }

        public String getMD5Mac() {
            return MD5Mac;
        }

        public void setMD5Mac(String MD5Mac) {
            this.MD5Mac = MD5Mac;
        }

        public String getTempKeepTime() {
            return tempKeepTime;
        }

        public void setTempKeepTime(String tempKeepTime) {
            this.tempKeepTime = tempKeepTime;
        }

        public String getForeverKeepTime() {
            return foreverKeepTime;
        }

        public void setForeverKeepTime(String foreverKeepTime) {
            this.foreverKeepTime = foreverKeepTime;
        }

        public String getLastRequestTime() {
            return lastRequestTime;
        }

        public void setLastRequestTime(String lastRequestTime) {
            this.lastRequestTime = lastRequestTime;
        }

        public String getIsRefreshTime() {
            return isRefreshTime;
        }

        public void setIsRefreshTime(String isRefreshTime) {
            this.isRefreshTime = isRefreshTime;
        }
    }
}
