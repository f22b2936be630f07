/*
 * Forwards error and warning messages to the Android log only while AnyMoteManager.verbose is set;
 * otherwise they are dropped.
 */
package com.welvivio.anymotesdk.util;

import android.util.Log;

import com.welvivio.anymotesdk.AnyMoteManager;

public class AppLog {
	public final static StringBuffer buffer = new StringBuffer();
	
	public static void logError(String tag, String text) {
		if (AnyMoteManager.verbose) {
			Log.e(tag, text);
		}
	}
	
	public static void logWarning(String tag, String text) {
		if (AnyMoteManager.verbose) {
			Log.w(tag, text);
		}
	}
}
