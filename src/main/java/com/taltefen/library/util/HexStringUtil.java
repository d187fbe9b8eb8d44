/*
 * Converts between byte arrays and uppercase hex text, and joins byte arrays; Des4 uses it to
 * carry device ciphertext.
 */
package com.taltefen.library.util;

import java.io.UnsupportedEncodingException;

/**
 * 十六进制字符串与字节数组的转换
 */
public class HexStringUtil {

    private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    /**
     * 字节数组转十六进制字符串（大写，无分隔符）
     */
    public static String byte2HexStr(byte[] b) {
        if (b == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte value : b) {
            // The shift sign-extends negative bytes, so the mask keeps only the high nibble:
            // (byte) 0xA5 gives "A5".
            sb.append(HEX_CHARS[(value >> 4) & 0x0F]);
            sb.append(HEX_CHARS[value & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * 十六进制字符串转字节数组（大小写均可）
     */
    public static byte[] toBytes(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        // Two characters make one byte, so "0a1F" gives {0x0A, 0x1F}. An odd last character is
        // dropped, and a non-hex pair throws NumberFormatException.
        int len = hex.length() / 2;
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * 字符串转十六进制字符串（UTF-8 字节）
     */
    public static String str2HexStr(String str) {
        if (str == null) {
            return "";
        }
        try {
            // UTF-8 bytes, so "AB" gives "4142".
            return byte2HexStr(str.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return byte2HexStr(str.getBytes());
        }
    }

    /**
     * 合并多个字节数组
     */
    public static byte[] byteMergerAll(byte[]... values) {
        // Arrays are copied in argument order into one array of their total length.
        int total = 0;
        for (byte[] value : values) {
            total += value.length;
        }
        byte[] all = new byte[total];
        int index = 0;
        for (byte[] value : values) {
            System.arraycopy(value, 0, all, index, value.length);
            index += value.length;
        }
        return all;
    }
}
