package jp.valdefen.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Crypto {

	/**
	 * @return MD5 of salt followed by value, as 32 lowercase hex characters.
	 */
	public static String getMD5withSalt(String value, String salt) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("MD5").digest((salt + value).getBytes(StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
