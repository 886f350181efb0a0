/*
 * Checks RSA signatures on response text with a Base64 public key given to the constructor. The
 * one-argument verifySigner pulls the signature out of a JSON field by regex, strips that field,
 * and checks the remaining text. The two-argument form checks the whole text against a separately
 * supplied signature. verifyType selects either MD5withRSA verification through doCheck, or RSA
 * decryption of the signature compared with the MD5 digest of the text, both rendered by
 * getString. On success the checked text is returned; otherwise a SignatureException is thrown.
 */
package com.ju.lib.datacommunication.network.http.core.signature;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * 验签
 */
public final class JsonSignature implements ISignature {
    /**
     * Base64 text of an X.509-encoded public key, used by three of the four factory methods.
     */
    private static final String COMMON_KEY = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAK26F0+yIWMxpW4WW7vsrwLl8kp8isCarBGv54xOK468ZD6FbOMZAOSj8JBr0IpUzv5w+hURR6W4oINsI4o5CEMCAwEAAQ==";
    private static final String EDUCATION_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC84rAAUNyDJsGC4fP81oDLNnl0\n" +
            "AgKEGCc0YNj5b/F4yh/yFKDGpJggSiwRJaU04FvN99lb+J3LljqnjsCE+V3/s9af\n" +
            "6kqvDFm3rhNSxvtrzPkmtU6Vulvbw8VFkAyyZ7IFUTtNyePU4KMRWqR82nMuhr5b\n" +
            "isU0Hgx0yWqBd6/0kQIDAQAB";

    /**
     * 签名算法
     */
    public static final String SIGN_ALGORITHMS = "MD5withRSA";

    /**
     * 公钥
     */
    private final byte[] key;

    /**
     *从Json中截取指定的Key
     */
    private final String mJsonKey;
    /**
     * keyPos selects where the regex expects a comma: 0 expects one before the signature field, 1
     * expects one after it.
     */
    private int keyPos;
    private int verifyType; // 1 MD5withRSA签名验签 0 解密签名后与md5摘要比对

    public static final JsonSignature createJsonSignature() {
        return new JsonSignature(COMMON_KEY, "signatureServer", 0, 0);
    }

    public static final JsonSignature crerateEducationSignature() {
        return new JsonSignature(EDUCATION_KEY, "signature", 0, 0);
    }


    /**
     * The factories differ only in key, field name, pos and verifyType. Only this one uses
     * MD5withRSA verification (type 1), and only createGoSignature matches a trailing comma.
     */
    public static final JsonSignature createAppStoreSignature() {
        return new JsonSignature(COMMON_KEY, "signature", 1, 0);
    }

    public static final JsonSignature createGoSignature() {
        return new JsonSignature(COMMON_KEY, "signatureServer", 0, 1);
    }

    public JsonSignature(String secretKey, String jsonKey, int pos, int verifyType) {
        if (TextUtils.isEmpty(secretKey)) {
            throw new IllegalArgumentException("SecretKey is empty! ");
        }

        if (TextUtils.isEmpty(jsonKey)) {
            throw new IllegalArgumentException("JsonKey is empty! ");
        }
        // Line breaks inside EDUCATION_KEY are skipped by the decoder. The bytes are decoded once
        // here, while the PublicKey is rebuilt on every verify call.
        this.key = Base64.decode(secretKey, Base64.DEFAULT);
        this.mJsonKey = jsonKey;
        this.keyPos = pos;
        this.verifyType = verifyType;
    }

    @Override
    public final String verifySigner(String src) throws SignatureException {
        try {
            KeyFactory factory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = factory.generatePublic(new X509EncodedKeySpec(key));
            if (publicKey == null) {
                throw new SignatureException("PublicKey is null! ");
            }

            String signature = null;
            // With the field name signatureServer and pos 0, the text {"d":1,
            // "signatureServer":"abc"} matches , "signatureServer":"abc" and captures abc. With
            // pos 1 the match is "signatureServer":"abc", instead.
            String regex = ",\\s*\"" + mJsonKey + "\":\\s*\"(.*?)\"";
            if (keyPos == 1) regex = "\\s*\"" + mJsonKey + "\":\\s*\"(.*?)\",";


            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(src);
            // If the field occurs more than once, the loop keeps the last capture.
            while(matcher.find()){
                signature = matcher.group(1);
            }
            if (TextUtils.isEmpty(signature)) {
                throw new SignatureException(
                        "Signature verify error ! " + mJsonKey + " is null");
            }


            // replaceAll resets the matcher and removes every match, so the example above leaves
            // {"d":1} as the signed data.
            String signedData = matcher.replaceAll("");
            // Any verifyType other than 1 takes the decrypt-and-compare path.
            if (verifyType == 1) {
                if (doCheck(signedData, signature, publicKey, "utf-8")) {
                    return signedData;
                }
            } else {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.reset();
                // getString writes each signed digest byte in decimal with nothing between them,
                // so the bytes 0x0A, 0xFF give "10-1". The decrypted signature is rendered the
                // same way, so the two strings can be compared.
                String md5 = getString(md.digest(signedData.getBytes()));
                if (decypt(signature, publicKey).equals(md5)) {
                    return signedData;
                }
            }

            throw new SignatureException("Signature verify error! ");
        } catch (Exception e) {
            // This also catches the SignatureExceptions thrown above, so every failure reaches the
            // caller wrapped again, with the earlier exception as its cause.
            throw new SignatureException("Signature verify error! ", e);
        }
    }

    @Override
    public String verifySigner(String src, final String sign) throws SignatureException{
        try {
            KeyFactory factory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = factory.generatePublic(new X509EncodedKeySpec(key));
            if (publicKey == null) {
                throw new SignatureException("PublicKey is null! ");
            }

            // Unlike the one-argument form, nothing is removed from src; the whole text is the
            // signed data.
            if (TextUtils.isEmpty(sign)) {
                throw new SignatureException(
                        "Signature verify error ! sign is null");
            }


            if (verifyType == 1) {
                if (doCheck(src, sign, publicKey, "utf-8")) {
                    return src;
                }
            } else {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.reset();
                String md5 = getString(md.digest(src.getBytes()));
                if (decypt(sign, publicKey).equals(md5)) {
                    return src;
                }
            }

            throw new SignatureException("Signature verify error! ");
        } catch (Exception e) {
            throw new SignatureException("Signature verify error! ", e);
        }
    }



    private String getString(byte[] bt) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bt.length; i++) {
            sb.append(bt[i]);
        }
        return sb.toString();
    }

    private String decypt(String sign, Key K) throws NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException {
        // A signature that does not decrypt under PKCS#1 padding throws, and verifySigner turns
        // that into a SignatureException.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, K);
        byte[] dectyptBt = cipher.doFinal(Base64.decode(sign, Base64.DEFAULT));
        return getString(dectyptBt);
    }


    /**
     * Returns false instead of throwing on any error, such as bad Base64 or an unknown charset, so
     * verifySigner falls through to its generic failure.
     */
    public static boolean doCheck(String content, String sign, PublicKey pubKey, String input_charset) {
        boolean result = false;
        try {
            Signature signature = Signature.getInstance(SIGN_ALGORITHMS);
            signature.initVerify(pubKey);
            signature.update(content.getBytes(input_charset));
            result = signature.verify(Base64.decode(sign, Base64.DEFAULT));
            Log.d("doCheck", "doCheck" + "=" + result);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
