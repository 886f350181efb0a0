package com.zalmevik.hitvgame.sdk.util;

import java.security.MessageDigest;

public class MD5Signature {

	/**
	 * Lower-case hex MD5 of the UTF-8 bytes, null if the digest fails.
	 */
	public static String md5(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
