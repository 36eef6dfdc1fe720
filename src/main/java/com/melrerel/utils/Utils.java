/*
 * Writes to Android's log under one shared tag: Debug and DebugException only while
 * MelrerelManager.DEBUG is set, and Log always, at info level.
 */
package com.melrerel.utils;

import com.melrerel.MelrerelManager;

/**
 * Logging for the SDK. Debug output is written only while MelrerelManager.DEBUG is true.
 */
public class Utils {

	private static String tag = "Melrerel";

	/**
	 * Tags everything written from here on with the host app's package.
	 */
	public static void setupLogger() {
		// Needs MelrerelManager's context to be set; until this runs, everything is tagged plain
		// Melrerel.
		tag = "Melrerel/" + MelrerelManager.getContext().getPackageName();
	}

	public static void Debug(String message) {
		if (MelrerelManager.DEBUG)
			android.util.Log.d(tag, message);
	}

	public static void DebugException(Exception e) {
		if (MelrerelManager.DEBUG)
			android.util.Log.d(tag, e.toString(), e);
	}

	public static void Log(String message) {
		android.util.Log.i(tag, message);
	}
}
