/*
 * Parsed reply to the app version check, with path, isCompel, note and version at the top level
 * rather than under data.
 */
package com.taltefen.app.entity;

/**
 * App 版本检测（GetVersionByTypev2，VersionType 1）的返回，字段都在最外层。
 * path 为空表示没有新版本；version 是新版本号（int，下载服务用 getIntExtra 读取）
 */
public class UpdateModel extends BaseModel {
    private String path;
    /**
     * isCompel is a String, so a caller must compare it as text, not as a boolean or int.
     */
    private String isCompel;
    private String note;
    private int version;

    public String getPath() {
        return path;
    }

    public String getIsCompel() {
        return isCompel;
    }

    public String getNote() {
        return note;
    }

    public int getVersion() {
        return version;
    }
}
