/*
 * Builds a signed token. The HMAC-SHA1 key is the SHA-1 hex of the lowercased account plus
 * password, and the MAC covers name, the Base64 of value and timestamp, fed in that order.
 */
package com.melnoro.taojie.utils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacUtil {

	public static String sha1(String value) throws Exception {

		MessageDigest md = MessageDigest.getInstance("sha1");

		md.update(value.getBytes("utf-8"));

		// Signum 1 keeps the digest positive, and toString(16) drops leading zeros, so the hex can
		// be shorter than 40 characters.
		return new BigInteger(1, md.digest()).toString(16);

	}

	public static String base64(String value) throws Exception {
		// Uses the platform default charset, while the other encodings here use UTF-8.
		return Base64.encode(value.getBytes());
	}

	public static String create_token(String account, String password, String name, String value, String timestamp) {
		String token = null;
		try {
			String keyText = sha1(account.toLowerCase() + password);
			String base64Value = base64(value);
			Key mSecretKeySpec = new SecretKeySpec(keyText.getBytes("utf-8"), "HmacSHA1");
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(mSecretKeySpec);
			mac.update(name.getBytes("utf-8"));
			mac.update(base64Value.getBytes("utf-8"));
			byte[] hasValue = mac.doFinal(timestamp.getBytes("utf-8"));
			BigInteger bi = new BigInteger(1, hasValue);
			// The token layout is base64Value|timestamp|hexMac. Any caught exception leaves token
			// null, and that null is returned.
			token = base64Value + "|" + timestamp + "|" + bi.toString(16);
			return token;
		} catch (UnsupportedEncodingException e) {
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return token;
	}
}
