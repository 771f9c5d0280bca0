package com.weltenia.schedulednotification;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Helpers of the scheduled notifications: logging, the app's version code and label, and whether
 * an alarm's notification was already shown within its interval.
 */
public class Utils {

	private static final String TAG = "WelteniaScheduledNotification";

	/** Kept by {@link #getCurrentAppVersionCode} for {@link #getApplicationName()}. */
	private static Context sAppContext;

	private Utils() {
	}

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	/**
	 * Also keeps the application context for {@link #getApplicationName()}.
	 * 
	 * @return the app's versionCode, 0 when it cannot be read
	 */
	public static int getCurrentAppVersionCode(Context context) {
		sAppContext = context.getApplicationContext();
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/**
	 * @return true when the time WelteniaAlarmReceiver saved for this alarm's key (SharedPreferences
	 *         {@code com.weltenia.schedulednotification}) is less than the alarm's interval before now
	 */
	public static boolean wasLastNotificationShown(Context context, WelteniaAlarm alarm) {
		long last = context.getSharedPreferences("com.weltenia.schedulednotification", Context.MODE_PRIVATE)
				.getLong(alarm.getKey(), 0);
		return System.currentTimeMillis() - last < alarm.getIntervalMillis();
	}

	/**
	 * @return the app's label, read from the context kept by {@link #getCurrentAppVersionCode}
	 */
	public static String getApplicationName() {
		return sAppContext.getApplicationInfo().loadLabel(sAppContext.getPackageManager()).toString();
	}
}
