/*
 * Encrypts a value to Base64 text holding the IV followed by the cipher text, and decrypts that
 * text back. decrypt accepts only what encrypt produced with the same key text.
 */
package com.valtalio.SmartDots.libraries;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of the values that EncryptedPrefs keeps. The key text is hashed to an AES key;
 * every value gets its own random IV, stored in front of the cipher text, and the whole is kept
 * as Base64 text. The user preference is encrypted under the fixed key that EncryptedPrefs
 * chooses for it; the flag needs nothing else here.
 */
public class Crypto
{
	private static final String	TRANSFORMATION	= "AES/CBC/PKCS5Padding";
	private static final int	IV_LENGTH		= 16;

	private static SecretKeySpec makeKey(String key) throws Exception
	{
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
		// Takes the first 16 of the 32 SHA-256 bytes, giving a 128-bit AES key.
		return new SecretKeySpec(hash, 0, 16, "AES");
	}

	public static String encrypt(String clearText, String key, boolean isUserPref) throws Exception
	{
		byte[] iv = new byte[IV_LENGTH];
		// A fresh IV each time, so the same value under the same key encrypts to different text on
		// every call.
		new SecureRandom().nextBytes(iv);

		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, makeKey(key), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(clearText.getBytes("UTF-8"));

		byte[] result = new byte[IV_LENGTH + encrypted.length];
		System.arraycopy(iv, 0, result, 0, IV_LENGTH);
		System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
		return Base64.encodeToString(result, Base64.NO_WRAP);
	}

	public static String decrypt(String encrypted, String key, boolean isUserPref) throws Exception
	{
		byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);

		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		// The first 16 decoded bytes are the IV and the rest is the cipher text. A wrong key
		// usually fails the padding check and throws.
		cipher.init(Cipher.DECRYPT_MODE, makeKey(key), new IvParameterSpec(data, 0, IV_LENGTH));
		return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), "UTF-8");
	}
}
