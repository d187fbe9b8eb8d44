/*
 * Holds shared constants: three Bluetooth UUID strings, network-state flags, an HTTP base address,
 * key-change event codes and an activity request/result code pair. Only the string fields are
 * final, and every int field is a mutable static.
 */
package com.taltefen.app.utils;

/**
 * 接口连接处理类
 * <p>
 */
public class UrlHelper {

    /**
     * The three UUIDs differ only in the end of the first group: aaaa, aaab and aaac.
     */
    public static final String UUID_SERVICE = "0000aaaa-6666-5555-4444-333322221111";
    public static final String UUID_WRITE = "0000aaab-6666-5555-4444-333322221111";
    public static final String UUID_NOTIFY = "0000aaac-6666-5555-4444-333322221111";

    public static int NETWORK_OK = 1;
    public static int NETWORK_NULL = 0;
    public static final String SLWY_TLS = "";
    public static String HTTP_URL = "http://api.example";

    /**
     * The codes run from 0 to 12 with no repeats, so each event type can be told apart by value.
     */
    public static class KeyEventChangeType {
        public static int CHOICE_OHTHER = 0;//点击其他
        public static int ADD_KEY = 1;//添加蓝牙
        public static int DEL_MAINKEY = 2;//删除主钥匙
        public static int DEL_ATTACHKEY = 3;//删除附属钥匙
        public static int DEL_KEY = 4;//删除钥匙
        public static int CHANGE_DIRECTION = 5;//改变方向
        public static int CHANGE_NAME = 6;//修改钥匙名称
        public static int ADD_PER_LONG = 7;//选择附属钥匙时长效钥匙
        public static int ADD_PER_SHORT = 8;//添加附属钥匙短效钥匙
        public static int CHANGE_KEY_NAME = 9;//修改附属钥匙名称
        public static int DEL_PER_LONG = 10;//删除附属钥匙长效钥匙
        public static int DEL_PER_SHORT = 11;//删除附属钥匙短效钥匙
        public static int CHANGE_PER_TIME = 12;//修改附属钥匙时长
    }

    public static int REQUEST_CODE_CHOICEKEY = 11;
    public static int RESULT_CODE_CHOICEKEY = 22;

}
