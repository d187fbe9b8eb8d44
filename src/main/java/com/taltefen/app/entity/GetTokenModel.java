/*
 * Parsed reply to a token request: a nested data object with one token string and no setters.
 */
package com.taltefen.app.entity;

/**
 * getToken 的返回
 */
public class GetTokenModel extends BaseModel {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String token;

        public String getToken() {
            return token;
        }
    }
}
