/*
 * Compares the hash code of the app's first signing certificate with fixed accepted values,
 * returning "Y" on a match and "B" otherwise. enforceSignature kills the process on a mismatch or
 * on any exception.
 */
package com.valtalio.SmartDots;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

public class SignatureChecker {

	public static void killApp() {
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public static String checkSignature(Context context) {
		String sigChk = "B";
		int i;
		Signature[] signature = new Signature[0];

		try {
			signature = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
		} catch (PackageManager.NameNotFoundException nnfe) {
			;
		}
		// If the package lookup failed, the array is still empty and this index throws.
		// enforceSignature then treats that like a mismatch.
		i = signature[0].hashCode();
		if ((i == 1626512247) || (i == 1127808326) || (i == 1280047346)) { // accepted signing key hash codes
			sigChk = "Y";
		}
		return sigChk;
	}

	public static void enforceSignature(Context context) {
		try {
			if (!checkSignature(context).equalsIgnoreCase("Y")) {
				killApp();
			}
		} catch (Exception e) {
			killApp();
		}
	}
}
