package com.taltefen.app.entity;

/**
 * 服务器通用返回：status（1 成功，0 失败，2 token 失效）和 info
 */
public class BaseModel {

    private int status;
    private String info;

    public int getStatus() {
        return status;
    }

    public String getInfo() {
        return info;
    }
}
