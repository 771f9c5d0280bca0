package jp.co.obraria.android.lib.cylibrary.log;

import android.util.Log;

/**
 * Debug log: d and v print only while the app is debuggable, e always prints.
 */
public class DLog {

	private static boolean sDebuggable = false;

	public static void setDebuggable(boolean debuggable) {
		sDebuggable = debuggable;
	}

	public static void d(String tag, String msg) {
		if (sDebuggable) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void v(String tag, String msg) {
		if (sDebuggable) {
			Log.v(tag, String.valueOf(msg));
		}
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
