package com.alnora.bwg.utils;

import android.util.Log;

public class GenUtil {

	private static final String TAG = "GenUtil";

	/** Verbose map logging; off by default because MapControl logs once per tile while drawing. */
	private static final boolean LOG_ON = false;

	public static void logv(String tag, String msg) {
		if (LOG_ON) {
			Log.v(tag, msg);
		}
	}

	/** Logs a start-up checkpoint with the current time in milliseconds. */
	public static void printTime(String msg) {
		Log.i(TAG, msg + " at " + System.currentTimeMillis());
	}
}
