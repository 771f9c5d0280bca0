package jp.co.obraria.android.lib.cylibrary.misc;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.lib.cylibrary.tracker.TrackerWrapper;

/**
 * Package helpers: first run of this install, installed apps, store links and cross-promotion
 * referrer tracking.
 */
public class PackageUtil {

	private static final String TAG = "PackageUtil";

	/** Preference file and key that remember the first run. */
	public static final String PREF_NAME = "cylibrary_package_util";
	public static final String KEY_FIRST_RUN_DONE = "first_run_done";

	/** Query parameter carrying the cross-promotion referrer, in store links and launch Uris. */
	public static final String PARAM_REFERRER = "referrer";

	/**
	 * True only on the very first call for this install; every later call returns false.
	 */
	public static boolean isFirstRun(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs.getBoolean(KEY_FIRST_RUN_DONE, false)) {
			return false;
		}
		prefs.edit().putBoolean(KEY_FIRST_RUN_DONE, true).commit();
		return true;
	}

	public static boolean isInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Opens url (a market:// link) with ACTION_VIEW; nothing happens when no app can open it.
	 */
	public static void launchActivity(Activity activity, String url) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			DLog.e(TAG, "no activity for " + url);
		}
	}

	/**
	 * Opens the store page url in a new task. A non-empty ref is appended URL-encoded as the
	 * referrer parameter ("&referrer=", or "?referrer=" when url has no query).
	 */
	public static void goMarket(Context context, String url, String ref) {
		if (ref != null && ref.length() > 0) {
			url += (url.contains("?") ? "&" : "?") + PARAM_REFERRER + "=" + Uri.encode(ref);
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			DLog.e(TAG, "no activity for " + url);
		}
	}

	/**
	 * When the launching intent's data Uri carries a referrer parameter, sends the event
	 * ("referrer", "launch", referrer value, 1); otherwise does nothing.
	 */
	public static void trackIfFromCYReferer(Intent intent) {
		Uri data = intent == null ? null : intent.getData();
		if (data == null || !data.isHierarchical()) {
			return;
		}
		String referrer = data.getQueryParameter(PARAM_REFERRER);
		if (referrer != null && referrer.length() > 0) {
			TrackerWrapper.sendEvent("referrer", "launch", referrer, 1L);
		}
	}
}
