/*
 * Parsed reply to a verification-code request: a nested data object holding the code and the
 * backup phone number it was sent to.
 */
package com.taltefen.app.entity;

/**
 * send_codev2 / backupSend_codev2 的返回：验证码和接收验证码的备用手机号
 */
public class CodeModel extends BaseModel {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String code;
        /**
         * This field is filled only when the code request goes through the backup-phone route.
         */
        private String backupMobile;

        public String getCode() {
            return code;
        }

        public String getBackupMobile() {
            return backupMobile;
        }
    }
}
