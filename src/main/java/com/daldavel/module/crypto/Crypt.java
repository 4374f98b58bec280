package com.daldavel.module.crypto;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for values kept on the device; the key may be any bytes (the ANDROID_ID on a device) and is
 * hashed to an AES key. Encrypt puts a random IV in front of the cipher text. A failure, such as a
 * wrong key, gives null.
 */
public class Crypt {
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	public static byte[] str2byt(String str) {
		return str == null ? null : str.getBytes(UTF8);
	}

	public static String byt2str(byte[] data) {
		return data == null ? null : new String(data, UTF8);
	}

	public static byte[] Encrypt(byte[] data, byte[] key) {
		try {
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, aesKey(key), new IvParameterSpec(iv));
			byte[] body = cipher.doFinal(data);
			byte[] result = Arrays.copyOf(iv, iv.length + body.length);
			System.arraycopy(body, 0, result, iv.length, body.length);
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static byte[] Decrypt(byte[] data, byte[] key) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, aesKey(key), new IvParameterSpec(data, 0, 16));
			return cipher.doFinal(data, 16, data.length - 16);
		} catch (Exception e) {
			return null;
		}
	}

	public static String byteArrayToHex(byte[] data) {
		if (data == null)	return null;
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	public static byte[] hexToByteArray(String hex) {
		if (hex == null || hex.length() % 2 != 0)	return null;
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		return data;
	}

	private static SecretKeySpec aesKey(byte[] key) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key);
		return new SecretKeySpec(digest, 0, 16, "AES");
	}
}
