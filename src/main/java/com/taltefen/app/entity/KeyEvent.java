/*
 * Mutable event that describes a change to one key. The sender fills the fields that its change
 * type needs and posts the event, and receivers read them back. Every field is a plain
 * getter/setter pair with no checks, so fields left unset are null, or 0 for changeType.
 */
package com.taltefen.app.entity;

/**
 * 钥匙变化的 EventBus 事件，changeType 取 UrlHelper.KeyEventChangeType 中的值
 */
public class KeyEvent {

    /**
     * Stays 0 unless set, so a receiver matching on UrlHelper.KeyEventChangeType values sees 0
     * when the sender forgot to set it.
     */
    private int changeType;
    private String mac;
    private String keyId;
    private String keyName;
    private String keyColor;
    private String direction;
    private String access_id;
    /**
     * start_at and end_at are kept as strings, like in the list models, so receivers must parse
     * them before comparing times.
     */
    private String start_at;
    private String end_at;

    public int getChangeType() {
        return changeType;
    }

    public void setChangeType(int changeType) {
        this.changeType = changeType;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getKeyId() {
        return keyId;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public String getKeyName() {
        return keyName;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public String getKeyColor() {
        return keyColor;
    }

    public void setKeyColor(String keyColor) {
        this.keyColor = keyColor;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getAccess_id() {
        return access_id;
    }

    public void setAccess_id(String access_id) {
        this.access_id = access_id;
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
}
