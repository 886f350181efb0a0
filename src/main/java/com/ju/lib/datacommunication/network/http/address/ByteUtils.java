/*
 * Converts between hexadecimal text and byte arrays: each byte becomes two characters, high nibble
 * first. Parsing accepts either letter case, but output is always upper case.
 */
package com.ju.lib.datacommunication.network.http.address;

/**
 * 十六进制字符串与字节数组互转
 */
public class ByteUtils {
	/**
	 * Hex digits indexed by nibble value 0 to 15.
	 */
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * "0AFF" gives {0x0A, (byte) 0xFF}; an odd length or a non-hex char is an
	 * IllegalArgumentException.
	 */
	public static byte[] string2ByteArray(String hex) {
		if (hex == null || hex.length() % 2 != 0) {
			throw new IllegalArgumentException("bad hex string: " + hex);
		}
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			int high = Character.digit(hex.charAt(i * 2), 16);
			int low = Character.digit(hex.charAt(i * 2 + 1), 16);
			if (high < 0 || low < 0) {
				throw new IllegalArgumentException("bad hex string: " + hex);
			}
			// For the pair "0A", high = 0 and low = 10, so (0 << 4) | 10 gives 0x0A; for "FF", (15
			// << 4) | 15 gives 255, which the cast stores as (byte) 0xFF.
			result[i] = (byte) ((high << 4) | low);
		}
		return result;
	}

	public static String byteArray2String(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Masking is needed because >> keeps the sign: for (byte) 0xFF, b >> 4 is -1, and &
			// 0x0F turns it into 15, which is 'F'.
			sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
		}
		return sb.toString();
	}
}
