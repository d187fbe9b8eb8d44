/*
 * Item type for the friend/permission list: the outer class holds nothing, and the nested DataBean
 * carries every value as a read-only String. Its start and end times are strings, so callers must
 * parse them before comparing times.
 */
package com.taltefen.app.entity;

/**
 * 好友（授权）列表项，start_at / end_at 为秒级时间戳
 */
public class FriendListModel {

    public static class DataBean {

        private String member_name;
        private String type;
        private String start_at;
        private String end_at;

        public String getMember_name() {
            return member_name;
        }

        public String getType() {
            return type;
        }

        public String getStart_at() {
            return start_at;
        }

        public String getEnd_at() {
            return end_at;
        }
    }
}
