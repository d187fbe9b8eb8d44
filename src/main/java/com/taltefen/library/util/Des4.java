/*
 * DES encryption with one key taken from secretKey. The Net methods use CBC with PKCS5 padding,
 * with the key bytes doubling as the IV, and carry ciphertext as Base64. The Device methods use
 * ECB without padding on whole 8-byte blocks and carry ciphertext as uppercase hex through
 * HexStringUtil. secretKey must be set before any call, because every method derives its key from
 * it.
 */
package com.taltefen.library.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * DES 加解密
 * 网络（Net）：DES/CBC/PKCS5Padding，key = IV = secretKey 的前 8 个字节，明文 UTF-8，密文 Base64（NO_WRAP）
 * 设备（Device）：DES/ECB/NoPadding，同样的 key，密文为大写十六进制字符串
 */
public class Des4 {

    public String secretKey;

    public Des4() {
    }

    /**
     * Takes the first 8 ASCII bytes of secretKey. A shorter key is padded with zero bytes, so
     * "abc" gives a, b, c and five zeros, and anything past 8 characters is ignored.
     */
    private byte[] keyBytes() throws Exception {
        byte[] src = secretKey.getBytes("US-ASCII");
        byte[] key = new byte[8];
        System.arraycopy(src, 0, key, 0, Math.min(src.length, 8));
        return key;
    }

    private SecretKey desKey(byte[] key) throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
        return factory.generateSecret(new DESKeySpec(key));
    }

    public String EncryptAsNet(String plain) throws Exception {
        byte[] key = keyBytes();
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, desKey(key), new IvParameterSpec(key));
        byte[] encrypted = cipher.doFinal(plain.getBytes("UTF-8"));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    public String DecryptAsNet(String cipherText) throws Exception {
        byte[] key = keyBytes();
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, desKey(key), new IvParameterSpec(key));
        byte[] decrypted = cipher.doFinal(Base64.decode(cipherText, Base64.NO_WRAP));
        return new String(decrypted, "UTF-8");
    }

    /**
     * NoPadding needs the block length to be a multiple of 8, or doFinal throws; 8 bytes give 16
     * hex characters.
     */
    public String EncryptAsDevice(byte[] block) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, desKey(keyBytes()));
        return HexStringUtil.byte2HexStr(cipher.doFinal(block));
    }

    public String DecryptAsDevice(String s) throws Exception {
        return new String(DecryptAsDevice2(s), "ISO-8859-1");
    }

    /**
     * 设备回复解密；回复不是十六进制串时（如设备的明文失败帧），把原始字节补零或截取成 8 字节再解密
     */
    public byte[] DecryptAsDevice2(String s) throws Exception {
        byte[] data;
        // Hex input must have even length, and with NoPadding its decoded length must also be a
        // multiple of 8.
        if (s.length() % 2 == 0 && s.matches("[0-9A-Fa-f]*")) {
            data = HexStringUtil.toBytes(s);
        } else {
            byte[] raw = s.getBytes("ISO-8859-1");
            data = new byte[8];
            System.arraycopy(raw, 0, data, 0, Math.min(raw.length, 8));
        }
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, desKey(keyBytes()));
        return cipher.doFinal(data);
    }
}
