/*
 * Logging helper that prefixes each message with a stack frame. isLoggingEnabled always returns
 * false, so log never writes anything.
 */
package com.valtalio.SmartDots;

import android.util.Log;

public class DebugLog {

	private static String TAG = "Diaro";

	public static boolean isLoggingEnabled() {
		return false;
	}

	public static String formatTrace(StackTraceElement traceElement) {
		return  "\""+traceElement.toString() + " > ";
	}

	public static void log(String msg) {
		
		if (isLoggingEnabled()) {
			StackTraceElement traceElement = Thread.currentThread().getStackTrace()[3];
			Log.e(TAG, formatTrace(traceElement) + msg);
		}
	}
}
