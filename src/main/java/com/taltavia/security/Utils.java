package com.taltavia.security;

import java.util.Base64;

/**
 * Text forms of byte arrays for logs and toString; both take null and give "null".
 */
public class Utils {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static String toHexString(byte[] bytes) {
		if (bytes == null)
			return "null";
		// Two hex digits per byte; an empty array gives an empty string.
		char[] text = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// The mask drops sign-extended bits, so byte 0xf3 gives 'f' then '3'.
			text[2 * i] = HEX[(bytes[i] >> 4) & 0x0f];
			text[2 * i + 1] = HEX[bytes[i] & 0x0f];
		}
		return new String(text);
	}

	public static String encodeBase64(byte[] bytes) {
		return bytes == null ? "null" : Base64.getEncoder().encodeToString(bytes);
	}
}
