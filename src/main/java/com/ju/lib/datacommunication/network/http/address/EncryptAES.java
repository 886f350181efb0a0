/*
 * Wraps AES in CBC mode with PKCS5 padding around one key and IV. init must run before encrypt or
 * decrypt, and both of those go through doFinal.
 */
package com.ju.lib.datacommunication.network.http.address;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding，地址列表中的地址以此加密
 */
public class EncryptAES {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private SecretKeySpec mKey;
	private IvParameterSpec mIv;

	/**
	 * @param key 16, 24 or 32 bytes
	 * @param iv 16 bytes
	 */
	public void init(byte[] key, byte[] iv) {
		if (key == null || iv == null) {
			throw new IllegalArgumentException("key or iv is null");
		}
		mKey = new SecretKeySpec(key, "AES");
		mIv = new IvParameterSpec(iv);
	}

	public byte[] encrypt(byte[] data) throws Exception {
		return doFinal(Cipher.ENCRYPT_MODE, data);
	}

	public byte[] decrypt(byte[] data) throws Exception {
		return doFinal(Cipher.DECRYPT_MODE, data);
	}

	private byte[] doFinal(int mode, byte[] data) throws Exception {
		// Only the key is tested, because init sets the key and the IV together or throws before
		// setting either.
		if (mKey == null) {
			throw new IllegalStateException("init not called");
		}
		// A new Cipher on every call means no cipher state carries over from one encrypt or
		// decrypt to the next.
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, mKey, mIv);
		return cipher.doFinal(data);
	}
}
