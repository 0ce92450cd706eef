package jp.valdefen.util;

import android.util.Log;

import jp.valdefen.casino.BuildConfig;

/**
 * Log output; debug lines are written only in debug builds.
 */
public class Logger {

	public static void dLog(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.d(tag, msg);
		}
	}

	public static void eLog(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void wLog(String tag, String msg, Throwable tr) {
		Log.w(tag, msg, tr);
	}
}
