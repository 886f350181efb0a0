/*
 * Checks XML response text whose signature sits in a signatureServer element, using a fixed RSA
 * public key. verifySigner(src) finds the element, removes it, MD5-hashes the rest, and compares
 * that digest with the RSA-decrypted signature, both rendered as decimal byte strings. On success
 * it returns the text without the element. verifySigner(src, sign) applies the same check to the
 * whole text with a separate signature.
 */
package com.ju.lib.datacommunication.network.http.core.signature;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public final class XmlSignature implements ISignature {
    /**
     * Holds the same Base64 text as JsonSignature's COMMON_KEY. It is decoded once at class load,
     * while getPublicKey rebuilds the PublicKey on every verification.
     */
    private static final byte[] KEY = Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAK26F0+yIWMxpW4WW7vsrwLl8kp8isCarBGv54xOK468ZD6FbOMZAOSj8JBr0IpUzv5w+hURR6W4oINsI4o5CEMCAwEAAQ==", Base64.DEFAULT);

    @Override
    public String verifySigner(String src) throws SignatureException {

        String signature = null;
        String regex = "<signatureServer>(.*?)</signatureServer>";

        String erroeMessageSignature = null;
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(src);
        // group() keeps the whole element with its tags for later removal, and group(1) keeps only
        // its content. For <a>1</a><signatureServer>xyz</signatureServer> the signature is xyz. If
        // there are several elements, the last one wins.
        while(matcher.find()){
            erroeMessageSignature = matcher.group();
            signature = matcher.group(1);
        }


        // Only a missing element is rejected here; empty content goes on to the RSA check.
        if(signature==null){
            throw new SignatureException("Signature is empty! ");
        }

        try {
            if (!verifySignature(getPublicKey(), src, erroeMessageSignature, signature)) {
                throw new SignatureException("Signature verify error! ");
            }
            // replace removes every occurrence of the element text, the same removal
            // verifySignature applied before hashing.
            return src.replace(erroeMessageSignature, "");
        } catch (Exception e) {
            throw new SignatureException("Signature verify error! ", e);
        }
    }

    @Override
    public String verifySigner(String src, String sign) throws SignatureException{
        // These null checks run outside the try, so their exceptions reach the caller unwrapped.
        if(src==null){
            throw new SignatureException("src is empty! ");
        }

        if(sign==null ) {
            throw new SignatureException("Signature is empty! ");
        }

        try {
            if (!verifySignature(getPublicKey(), src, sign)) {
                throw new SignatureException("Signature verify error! ");
            }
            return src;
        } catch (Exception e) {
            throw new SignatureException("Signature verify error! ", e);
        }
    }

    private PublicKey getPublicKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePublic(new X509EncodedKeySpec(KEY));
    }

    /**
     * This form removes the element text before hashing, while the three-argument form hashes
     * xmlString unchanged.
     */
    private boolean verifySignature(PublicKey mPublicKey, String xmlString, String signatureKey, String signature) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
        String xmlStringWithoutSignatureKey = xmlString.replace(signatureKey, "");
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.reset();
        String md5 = getString(md.digest(xmlStringWithoutSignatureKey.getBytes()));
        return decypt(signature, mPublicKey).equals(md5);
    }


    private boolean verifySignature(PublicKey mPublicKey, String xmlString, String signature) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.reset();
        String md5 = getString(md.digest(xmlString.getBytes()));
        return decypt(signature, mPublicKey).equals(md5);
    }

    /**
     * Both the digest and the decrypted signature are rendered here as signed decimal bytes with
     * no separator, so only equality of the two renderings matters.
     */
    private String getString(byte[] bt) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bt.length; i++) {
            sb.append(bt[i]);
        }
        return sb.toString();
    }

    /**
     * Decryption throws if the PKCS#1 padding does not check out, and verifySigner wraps that in a
     * SignatureException.
     */
    private String decypt(String sign, Key K) throws NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, K);
        byte[] dectyptBt = cipher.doFinal(Base64.decode(sign, Base64.DEFAULT));
        return getString(dectyptBt);
    }

}
