/*
 * Mutable holder that the download code uses to report progress and state to its listeners.
 * progress is a plain int with no range check, and type is not validated against the three states
 * listed in the class comment.
 */
package com.taltefen.app.entity;

/**
 * 下载进度事件：type 0 下载中，1 完成，2 失败
 */
public class DownloadModel {

    private int progress;
    private int type;

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
