package com.welritro;

import android.util.Log;

/**
 * Debug output to the Android log.
 */
public class Debug {

	public static void Log(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}
}
