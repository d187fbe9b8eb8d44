/*
 * Parsed reply to login: a nested data object with the token, user_id and nickname, all read-only.
 */
package com.taltefen.app.entity;

/**
 * loginv2 / backupLoginv2 的返回
 */
public class LoginModel extends BaseModel {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String token;
        private String user_id;
        private String nickname;

        public String getToken() {
            return token;
        }

        public String getUser_id() {
            return user_id;
        }

        public String getNickname() {
            return nickname;
        }
    }
}
