package com.valtalio.SmartDots.libraries;

import android.util.Base64;

/**
 * Base64 text of the bytes sent to the server (Basic authorization, passwords); the flags are
 * android.util.Base64's (0 DEFAULT, 2 NO_WRAP).
 */
public class Base64Encoder
{
	public static String encodeToString(byte[] input, int flags)
	{
		return Base64.encodeToString(input, flags);
	}
}
