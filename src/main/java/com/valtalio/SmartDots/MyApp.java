/*
 * Application class that keeps a static reference to itself, so the static version helpers can
 * reach the PackageManager without a Context. At startup it runs the signing check, which kills
 * the process on failure.
 */
package com.valtalio.SmartDots;

import android.app.Application;
import android.content.pm.PackageInfo;

public class MyApp extends Application {

	private static MyApp instance;

	public MyApp() {
		instance = this;
	}

	public static MyApp getInstance() {
		return instance;
	}

	public static String getVersionName() {
		// Stays "" if the lookup throws, including when no instance exists yet.
		String versionName = "";

		try {
			PackageInfo pInfo = getInstance().getPackageManager().getPackageInfo(getInstance().getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (Exception e) {
			DebugLog.log("Exception: " + e);
		}
		return versionName;
	}

	public static int getVersionCode() {
		// Stays 0 if the lookup throws.
		int versionCode = 0;
		try {
			PackageInfo pInfo = getInstance().getPackageManager().getPackageInfo(getInstance().getPackageName(), 0);
			versionCode = pInfo.versionCode;
		} catch (Exception e) {
			DebugLog.log("Exception: " + e);
		}
		return versionCode;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		SignatureChecker.enforceSignature(this);
	}
}
