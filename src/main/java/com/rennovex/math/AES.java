package com.rennovex.math;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for the pad's login: one 16-byte block under the pad's key.
 */
public class AES {
    // The pad's 16-byte key
    private static final String KEY = "YOUR_PAD_AES_KEY";

    /**
     * Encrypts one 16-byte block (AES/ECB, no padding). Returns null on failure.
     */
    public static byte[] encrypt(byte[] content) {
        try {
            SecretKeySpec key = new SecretKeySpec(KEY.getBytes("UTF-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 十六进制字符串转为字节数组, e.g. "aa0055" gives {0xaa, 0x00, 0x55}.
     */
    public static byte[] parseHexStr2Byte(String hexStr) {
        if (hexStr.length() < 1) {
            return null;
        }
        byte[] result = new byte[hexStr.length() / 2];
        for (int i = 0; i < hexStr.length() / 2; i++) {
            int high = Integer.parseInt(hexStr.substring(i * 2, i * 2 + 1), 16);
            int low = Integer.parseInt(hexStr.substring(i * 2 + 1, i * 2 + 2), 16);
            result[i] = (byte) (high * 16 + low);
        }
        return result;
    }
}
