package com.ju.lib.datacommunication.network.http.core.signature;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * 请求签名：用服务端公钥加密（RSA/ECB/PKCS1Padding，按密钥长度分段，Base64输出），或MD5摘要
 */
public final class HiCloudKey {
    /**
     * The same public key JsonSignature and XmlSignature verify replies with.
     */
    private static final String PUBLIC_KEY = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAK26F0+yIWMxpW4WW7vsrwLl8kp8isCarBGv54xOK468ZD6FbOMZAOSj8JBr0IpUzv5w+hURR6W4oINsI4o5CEMCAwEAAQ==";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private HiCloudKey() {
    }

    /**
     * @return the server's public key, Base64 of its X.509 form
     */
    public static String getPublicKey() {
        return PUBLIC_KEY;
    }

    /**
     * RSA-encrypts the UTF-8 bytes of data with the Base64 public key.
     *
     * @throws Exception on a bad key or a null data
     */
    public static String encypt(String data, String publicKey) throws Exception {
        if (data == null) {
            throw new IllegalArgumentException("data is null");
        }
        KeyFactory factory = KeyFactory.getInstance("RSA");
        RSAPublicKey key = (RSAPublicKey) factory.generatePublic(
                new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // PKCS#1 v1.5 takes at most (key bytes - 11) per block.
        int block = (key.getModulus().bitLength() + 7) / 8 - 11;
        byte[] plain = data.getBytes(UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < plain.length; offset += block) {
            out.write(cipher.doFinal(plain, offset, Math.min(block, plain.length - offset)));
        }
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Like {@link #encypt(String, String)}, but a failure gives null.
     */
    public static String encyptRSA(String data, String publicKey) {
        try {
            return encypt(data, publicKey);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * MD5 (lower-case hex) of the map as "a=1&amp;b=2", keys sorted, empty values left out.
     */
    public static String encyptMapMD5(Map<String, String> params) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(getSortedString(params).getBytes(UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * {@link #encyptRSA(String, String)} of the map as "a=1&amp;b=2", keys sorted, empty values
     * left out.
     */
    public static String encyptMapRSA(Map<String, String> params, String publicKey) {
        return encyptRSA(getSortedString(params), publicKey);
    }

    static String getSortedString(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        if (params == null) {
            return "";
        }
        List<String> keys = new ArrayList<>(params.keySet());
        Collections.sort(keys);
        for (String key : keys) {
            String value = params.get(key);
            if (value == null || value.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(key).append('=').append(value);
        }
        return sb.toString();
    }
}
