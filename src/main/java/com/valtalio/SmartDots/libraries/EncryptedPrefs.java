/*
 * Stores ints, booleans and strings in a SharedPreferences store as encrypted strings, and reads
 * them back by decrypting and parsing. Every setter and getter first calls updateUserFlag, which
 * records whether the key equals the user preference key. encrypt and decrypt then read that flag:
 * they use a fixed key for that one entry and the key last given to setSecretKey for all others,
 * and they pass the flag on to Crypto.
 */
package com.valtalio.SmartDots.libraries;

import android.content.SharedPreferences;

public class EncryptedPrefs
{
	private String				secretKey;
	private SharedPreferences	prefs;
	/**
	 * Holds the result for the key of the current call only; encrypt and decrypt depend on
	 * updateUserFlag having run earlier in the same method.
	 */
	private boolean				isUserPref;
	private String				userPrefKey;

	public EncryptedPrefs(SharedPreferences pref, String userPrefKey)
	{
		prefs = pref;
		this.userPrefKey = userPrefKey;
	}

	public void setSecretKey(String newkey)
	{
		secretKey = newkey;
	}

	private void updateUserFlag(String prefkey)
	{
		if (prefkey.equals(userPrefKey))
		{
			isUserPref = true;
		}
		else
		{
			isUserPref = false;
		}
	}

	public void setInt(String prefkey, int value)
	{
		updateUserFlag(prefkey);

		String decrypted_string = String.valueOf(value);
		String encrypted_string = encrypt(decrypted_string);

		// All three types are stored as strings, so a key written by one setter can be read with
		// another getter whenever its decrypted text parses.
		prefs.edit().putString(prefkey, encrypted_string).apply();
	}

	public int getInt(String prefkey, int defValue)
	{
		updateUserFlag(prefkey);

		String encrypted_string = prefs.getString(prefkey, null);

		if (encrypted_string != null)
		{
			String decrypted_string = decrypt(encrypted_string);

			try
			{
				// A failed decryption leaves decrypted_string null, so parseInt throws and the
				// default is returned; the same happens for text that isn't a number.
				defValue = Integer.parseInt(decrypted_string);
			}
			catch (Exception e)
			{
			}
		}

		return defValue;
	}

	public void setBoolean(String prefkey, boolean value)
	{
		updateUserFlag(prefkey);

		String decrypted_string = String.valueOf(value);
		String encrypted_string = encrypt(decrypted_string);

		prefs.edit().putString(prefkey, encrypted_string).apply();
	}

	public boolean getBoolean(String prefkey, boolean defValue)
	{
		updateUserFlag(prefkey);

		String encrypted_string = prefs.getString(prefkey, null);

		if (encrypted_string != null)
		{
			String decrypted_string = decrypt(encrypted_string);

			try
			{
				defValue = Boolean.parseBoolean(decrypted_string);
			}
			catch (Exception e)
			{
			}
		}

		return defValue;
	}

	public void setString(String prefkey, String value)
	{
		updateUserFlag(prefkey);

		String decrypted_string = value;
		String encrypted_string = encrypt(decrypted_string);

		prefs.edit().putString(prefkey, encrypted_string).apply();
	}

	public String getString(String prefkey, String defValue)
	{
		updateUserFlag(prefkey);

		String encrypted_string = prefs.getString(prefkey, null);

		if (encrypted_string != null)
		{
			String decrypted_string = decrypt(encrypted_string);

			// decrypt returns null when Crypto throws, so the default is kept.
			if (decrypted_string != null)
			{
				defValue = decrypted_string;
			}
		}

		return defValue;
	}

	private String encrypt(String clear_text)
	{
		String secretkey = secretKey;

		if (isUserPref)
		{
			secretkey = "SECRET_KEY_PLACEHOLDER";
		}

		String encrypted = null;

		try
		{
			encrypted = Crypto.encrypt(clear_text, secretkey, isUserPref);
		}
		catch (Exception e)
		{
			// Exceptions from Crypto are printed, and null is returned to the caller.
			e.printStackTrace();
		}

		return encrypted;
	}

	private String decrypt(String encrypted)
	{
		String secretkey = secretKey;
		
		if (isUserPref)
		{
			secretkey = "SECRET_KEY_PLACEHOLDER";
		}
		
		String decrypted = null;

		try
		{
			decrypted = Crypto.decrypt(encrypted, secretkey, isUserPref);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return decrypted;
	}
}
