/*
 * Builds 8-byte command frames from the last four octets of a colon-separated device MAC plus an
 * opcode and argument bytes. Each frame is encrypted with Des4 under a caller-supplied key and
 * returned as the encrypted string's US-ASCII bytes, or null when parsing or encryption throws.
 * Every public builder takes the same path: choose opcode and arguments, call getHexBytes or
 * getHexBytes2, encrypt, then encode. getTemporaryKey is keyed with forever_key and all other
 * builders with temporary_key. isEleNum checks a received byte array against the same MAC octets,
 * and saveCurBleInfo stores the current device's fields through SPUtils.
 */
package com.taltefen.app.utils;

import com.taltefen.app.TaltefenConfigs;
import com.taltefen.library.util.Des4;
import com.taltefen.library.util.HexStringUtil;
import com.taltefen.library.util.LogUtil;
import com.taltefen.library.util.SPUtils;

/**
 * app公共类
 * 通用的方法请写在这里
 * <p>
 * Function :app公共帮助类
 */

public class AppCommUtil {

    /**
     * Makes one SPUtils put per value under its own key, with no checks, so null or empty strings
     * are passed on as given.
     */
    public static void saveCurBleInfo(String cur_mac, String cur_direction, String key_name, String key_id, String key_type) {
        SPUtils.put(TaltefenConfigs.SP_MACNAME, key_name);
        SPUtils.put(TaltefenConfigs.SP_DIRECTION, cur_direction);
        SPUtils.put(TaltefenConfigs.SP_MAC, cur_mac);
        SPUtils.put(TaltefenConfigs.SP_KEYID, key_id);
        SPUtils.put(TaltefenConfigs.SP_TYPE, key_type);
    }

    /**
     * Returns true when the first four bytes of result, as hex, match the last four octets of mac
     * and result[4] is 1. For "AA:BB:CC:DD:EE:FF" the colons are stripped to "AABBCCDDEEFF" and
     * "CCDDEEFF" is compared. equals is case-sensitive, so mac must use the same letter case as
     * byte2HexStr.
     */
    public static boolean isEleNum(byte[] result, String mac) {
        String newMac = mac.replace(":", "");
        String mac4 = newMac.substring(newMac.length() - 8, newMac.length());
        if (mac4.equals(HexStringUtil.byte2HexStr(result).substring(0, 8))
                && result[4] == (byte) 01) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 将16进制的mac后4字节，操作码，操作内容，30，30，放到一个字节数组中
     *
     * @param mac
     * @param orderKey
     * @param orderValue
     * @return
     */
    private static byte[] getHexBytes(String mac, byte orderKey,
                                      byte orderValue) {
        // The offsets assume a colon-separated MAC with two-character octets. For
        // "AA:BB:CC:DD:EE:FF" (length 17) the substrings at 6–8, 9–11, 12–14 and 15–17 give CC,
        // DD, EE and FF. A MAC without colons still parses, but picks the wrong characters.
        byte[] bytes = new byte[8];
        bytes[0] = (byte) Integer.parseInt(
                mac.substring(mac.length() - 11, mac.length() - 9), 16);
        bytes[1] = (byte) Integer.parseInt(
                mac.substring(mac.length() - 8, mac.length() - 6), 16);
        bytes[2] = (byte) Integer.parseInt(
                mac.substring(mac.length() - 5, mac.length() - 3), 16);
        bytes[3] = (byte) Integer.parseInt(
                mac.substring(mac.length() - 2, mac.length()), 16);
        // Bytes 4 and 5 carry the opcode and its argument, and bytes 6 and 7 are fixed at 0x30, so
        // every frame is exactly eight bytes.
        bytes[4] = orderKey;
        bytes[5] = orderValue;
        bytes[6] = (byte) Integer.parseInt("30", 16);
        bytes[7] = (byte) Integer.parseInt("30", 16);
        return bytes;
    }

    /**
     * Encrypts an opcode 0x2C frame with argument 0x00 under forever_key. On any exception it logs
     * the message and returns null, so callers must check for null before writing.
     */
    public static byte[] getTemporaryKey(String forever_key, String mac) {
        LogUtil.e("bm", "getTemporaryKey");
        LogUtil.e("bm", "mac= " + mac);
        byte[] bjiami;
        Des4 des4 = new Des4();
        des4.secretKey = forever_key;
        try {
            String jiami = des4.EncryptAsDevice(getHexBytes(mac, (byte) 0x2C,
                    (byte) 0x00));
            bjiami = jiami.getBytes("US-ASCII");
            LogUtil.e("bm", jiami + jiami);
        } catch (Exception e) {
            bjiami = null;
            e.printStackTrace();
            LogUtil.e("bm", "Error----getTemporaryKey= " + e.getMessage());
        }
        return bjiami;
    }

    /**
     * Same path as getTemporaryKey, but keyed with temporary_key and using opcode 0x1C.
     */
    public static byte[] verifyKey(String temporary_key, String mac) {
        byte[] bjiami;
        Des4 des4 = new Des4();
        des4.secretKey = temporary_key;
        try {
            String jiami = des4.EncryptAsDevice(getHexBytes(mac, (byte) 0x1C,
                    (byte) 0x00));
            bjiami = jiami.getBytes("US-ASCII");
        } catch (Exception e) {
            e.printStackTrace();
            bjiami = null;
        }
        return bjiami;
    }

    /**
     * Opcode 0x0B takes argument 0x00 for ORDER_OPEN_LOCK_LEFT and 0x01 for ORDER_OPEN_LOCK_RIGHT.
     * Any other direction leaves jiami empty, so the result is a zero-length array rather than
     * null. A null direction throws inside the try and returns null.
     */
    public static byte[] setDirection(String temporary_key, String cur_direction, String mac) {
        byte[] bjiami = null;
        LogUtil.e("bm", "设置开锁方向：cur_direction=" + cur_direction);
        Des4 des4 = new Des4();
        des4.secretKey = temporary_key;
        try {
            String jiami = "";
            if (cur_direction.equals(TaltefenConfigs.Orders.ORDER_OPEN_LOCK_LEFT)) {
                jiami = des4.EncryptAsDevice(getHexBytes(mac, (byte) 0x0B, (byte) 0x00));
            } else if (cur_direction.equals(TaltefenConfigs.Orders.ORDER_OPEN_LOCK_RIGHT)) {
                jiami = des4.EncryptAsDevice(getHexBytes(mac, (byte) 0x0B, (byte) 0x01));
            }
            LogUtil.e("bm", "设置开锁方向：加密后字符串= " + jiami);
            bjiami = jiami.getBytes("US-ASCII");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bjiami;
    }

    /**
     * 开锁/上锁
     *
     * @param temporary_key
     * @param order_type
     * @return
     */
    public static byte[] openOrCloseLock(String temporary_key, String order_type, String mac, String cur_direction) {
        byte[] bjiami = null;
        LogUtil.e("bm", "======开锁/上锁成功: " + order_type);
        LogUtil.e("bm", "======cur_direction: " + cur_direction);
        Des4 des4 = new Des4();
        des4.secretKey = temporary_key;
        try {
            String jiami = "";
            // Opcode 0x0C with third byte 0x01. The second byte is 0x01 for open with left, 0x00
            // for open otherwise, 0x00 for close with left and 0x01 for close otherwise, so close
            // uses the opposite value of open for the same direction. An unknown order_type yields
            // an empty array.
            if (order_type.equals(TaltefenConfigs.Orders.ORDER_OPEN_LOCK)) {
                if (cur_direction.equals(TaltefenConfigs.Orders.ORDER_OPEN_LOCK_LEFT)) {
                    jiami = des4.EncryptAsDevice(getHexBytes2(mac, (byte) 0x0C, (byte) 0x01, (byte) 0x01));
                } else {
                    jiami = des4.EncryptAsDevice(getHexBytes2(mac, (byte) 0x0C, (byte) 0x00, (byte) 0x01));
                }
            } else if (order_type.equals(TaltefenConfigs.Orders.ORDER_CLOSE_LOCK)) {
                if (cur_direction.equals(TaltefenConfigs.Orders.ORDER_OPEN_LOCK_LEFT)) {
                    jiami = des4.EncryptAsDevice(getHexBytes2(mac, (byte) 0x0C, (byte) 0x00, (byte) 0x01));
                } else {
                    jiami = des4.EncryptAsDevice(getHexBytes2(mac, (byte) 0x0C, (byte) 0x01, (byte) 0x01));
                }
            }
            bjiami = jiami.getBytes("US-ASCII");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bjiami;
    }

    /**
     * 将16进制的mac后4字节，操作码，操作内容，附加内容，30，放到一个字节数组中
     *
     * @param mac
     * @param orderKey
     * @param orderValue
     * @param orderValue2
     * @return
     */
    private static byte[] getHexBytes2(String mac, byte orderKey, byte orderValue, byte orderValue2) {
        // Slices the MAC the same way as getHexBytes. Byte 6 carries orderValue2 instead of 0x30,
        // leaving only byte 7 fixed.
        byte[] bytes = new byte[8];
        bytes[0] = (byte) Integer.parseInt(mac.substring(mac.length() - 11, mac.length() - 9), 16);
        bytes[1] = (byte) Integer.parseInt(mac.substring(mac.length() - 8, mac.length() - 6), 16);
        bytes[2] = (byte) Integer.parseInt(mac.substring(mac.length() - 5, mac.length() - 3), 16);
        bytes[3] = (byte) Integer.parseInt(mac.substring(mac.length() - 2, mac.length()), 16);
        bytes[4] = orderKey;
        bytes[5] = orderValue;
        bytes[6] = orderValue2;
        bytes[7] = (byte) Integer.parseInt("30", 16);
        return bytes;
    }

    /**
     * 查询设备信息
     *
     * @param temporary_key
     * @return
     */
    public static byte[] qureyDeviceVersion(String temporary_key, String mac) {
        byte[] bjiami;
        Des4 des4 = new Des4();
        des4.secretKey = temporary_key;
        try {
            // The software and hardware queries below differ from this one only in opcode: 0x1A
            // and 0x0A instead of 0x1B.
            String jiami = des4.EncryptAsDevice(getHexBytes(mac, (byte) 0x1B,
                    (byte) 0x00));
            bjiami = jiami.getBytes("US-ASCII");
        } catch (Exception e) {
            e.printStackTrace();
            bjiami = null;
        }
        return bjiami;
    }

    /**
     * 查询设备软件版本号
     *
     * @param temporary_key
     * @return
     */
    public static byte[] qureyDeviceSoftVersion(String temporary_key, String mac) {
        byte[] bjiami;
        Des4 des4 = new Des4();
        des4.secretKey = temporary_key;
        try {
            String jiami = des4.EncryptAsDevice(getHexBytes(mac, (byte) 0x1A,
                    (byte) 0x00));
            bjiami = jiami.getBytes("US-ASCII");
        } catch (Exception e) {
            e.printStackTrace();
            bjiami = null;
        }
        return bjiami;
    }

    /**
     * 查询设备硬件版本号
     *
     * @param temporary_key
     * @return
     */
    public static byte[] qureyDeviceHardwareVersion(String temporary_key, String mac) {
        byte[] bjiami;
        Des4 des4 = new Des4();
        des4.secretKey = temporary_key;
        try {
            String jiami = des4.EncryptAsDevice(getHexBytes(mac, (byte) 0x0A,
                    (byte) 0x00));
            bjiami = jiami.getBytes("US-ASCII");
        } catch (Exception e) {
            e.printStackTrace();
            bjiami = null;
        }
        return bjiami;
    }

}
