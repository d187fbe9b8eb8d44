/*
 * Shared constants for the app: server status codes, keys for values kept through SPUtils,
 * permission-type and lock-command codes, Bluetooth UUIDs and key colour codes. Other classes read
 * these fields directly. For example, BaseActivity compares the server "status" against SUCCESS
 * and TOKEN_FAIL, and builds its DES key from the value stored under SP_TOKEN.
 */
package com.taltefen.app;

public class TaltefenConfigs {

    /*
    * 请求是否成功 status 状态为 1 代表成功  其他 代表失败
    * */
    public static int FAIL=0;
    public static int SUCCESS=1;
    public static int TOKEN_FAIL=2;

    public static class ExceptionLogin {
        public static int YES = 0;
        public static int NO = 1;
    }

    /*
    * 硬件版本和软件版本
    * */
    public static class VersionType {
        public static String SOFTVERSION = "1";
        public static String HardwareCode = "3";
    }

    /*
    * 短信验证码 1注册账号2找回密码
    * */
    public static class SMSTag {
        public static String SMS_REGIST = "1";
        public static String SMS_RESET_PWD = "2";
        public static String SMS_OLD_TEl = "3";
    }

    public static final int MAC_KEY_LENGTH=4;

    //USER INFO SP KEY
    public static String SP_USERINFO="userInfo";
    public static String SP_MAC="mac";
    public static String SP_MACNAME="mac_name";
    public static String SP_DIRECTION="direction";
    public static String SP_KEYID="key_id";
    public static String SP_TYPE="key_type";
    public static String SP_ELENUMBER="eleNumber";
    public static String SP_ISREMEMBER="isRememberUserInfo";

    public static String SP_MOBILE="mobile";
    public static String SP_PWD="password";
    public static String SP_USERID="userId";
    public static String SP_USERNAME="userName";
    public static String SP_TOKEN="token";

    /*
    * 权限类型
    * */
    public static String PER_MAIN="00";
    public static String PER_LONG="10";
    public static String PER_SHORT="20";
    public static String PER_LONG_SHORT="30";

    /*
    * 检验状态
    * */
    public static final int CHECK_STATE_UNCHECKED = 1;
    public static final int CHECK_STATE_CHECKED = 2;


    /*
    * 刷新钥匙列表
    * */

    public static class REGRESH{
        public static final int REFRESH_KEY_LIST=1;
    }


    /*
    * Intent
    * */
    public static int INSTALL_UNKNOWN_APP_SOURCES = 9999;//未知安装权限


    /*
    * 命令
    * */
    public static class Orders{
        /**
         * The left and right open codes reuse the values "10" and "20" of open and close, so a
         * received value alone does not tell the two pairs apart.
         */
        public static String ORDER_OPEN_LOCK="10";
        public static String ORDER_CLOSE_LOCK="20";
        public static String ORDER_OPEN_LOCK_LEFT="10";
        public static String ORDER_OPEN_LOCK_RIGHT="20";
        public static String ORDER_DEVICE_VERSION="30";
        public static String ORDER_DEVICE_SOFT_VERSION="40";
        public static String ORDER_HARDWARE_VERSION="50";
    }

    /*
    * 蓝牙
     */
    public static String SERVICE1_UUID = "0000aaaa-6666-5555-4444-333322221111";
    public static String CHARACTERISTIC_WRITE_UUID = "0000aaab-6666-5555-4444-333322221111";
    public static String CHARACTERISTIC_NOTIFY_UUID = "0000aaac-6666-5555-4444-333322221111";
    public static String CHARACTERISTIC3_UUID = "0000aaad-6666-5555-4444-333322221111";

    /*
    * KEY--Color
    * */
    public static class KEY_COLOR{
        /**
         * Key colours are coded 1 to 5, in the order listed here.
         */
        public static final int GREEN=1;
        public static final int LAKEBLUE=2;
        public static final int YELLOW=3;
        public static final int BLUE=4;
        public static final int VIOLET=5;

    }



}
