/*
 * Parsed reply to the firmware version check: a list of entries, each with a version name and a
 * download path.
 */
package com.taltefen.app.entity;

import java.util.List;

/**
 * 固件版本检测（GetVersionByTypev2，VersionType 3）的返回
 */
public class UpdateDeviceModel extends BaseModel {
    /**
     * There is no setter, so this stays null unless a reflection-based parser fills it, and it may
     * be empty; callers must check both before reading an entry.
     */
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private String versionName;
        private String path;

        public String getVersionName() {
            return versionName;
        }

        public String getPath() {
            return path;
        }
    }
}
