package com.zennobex.android.jgxcore;

import java.security.MessageDigest;

public class SHACode {
	/**
	 * The first 8 bytes of the SHA-1 digest of the name's UTF-8 bytes, read big-endian.
	 */
	public static long getCode(String name) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(name.getBytes("UTF-8"));
			long code = 0;
			for (int i = 0; i < 8; i++) {
				code = (code << 8) | (digest[i] & 0xFF);
			}
			return code;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}
}
