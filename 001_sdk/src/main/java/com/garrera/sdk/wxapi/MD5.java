package com.garrera.sdk.wxapi;

import java.security.MessageDigest;

public class MD5 {

	/** 32-character lower-case hex MD5 of the bytes, or null when no MD5 is at hand. */
	public static String getMessageDigest(byte[] buffer) {
		try {
			byte[] md = MessageDigest.getInstance("MD5").digest(buffer);
			StringBuilder sb = new StringBuilder(md.length * 2);
			for (byte b : md) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
