package com.taltefen.app.entity;

/**
 * loginv2 / backupLoginv2 的返回
 */
public class LoginModel {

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
