/*
 * Parsed reply to the phone-number check: two int flags added to the BaseModel status and info,
 * with no setters.
 */
package com.taltefen.app.entity;

/**
 * checkMobilev2 的返回：isregister 0 未注册 / 1 已注册，isMac 1 为本机是绑定的手机
 */
public class CheckTelModel extends BaseModel {
    private int isregister;
    private int isMac;

    public int getIsregister() {
        return isregister;
    }

    public int getIsMac() {
        return isMac;
    }
}
