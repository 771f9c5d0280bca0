package com.weltenia.commons.tracker;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

/**
 * The maker's analytics tracker. No analytics server can be had, so every hit is written as one
 * line to the log (tag {@code WelteniaTracker}), and nothing is written while the user has opted
 * out. The opt-out is kept in the SharedPreferences {@code com.weltenia.commons.tracker}, key
 * {@code app_opt_out}, and read by {@link #init}; before init it is only kept in memory.
 */
public class WelteniaTrackerWrapper {

	private static final String TAG = "WelteniaTracker";
	private static final String PREFS_NAME = "com.weltenia.commons.tracker";
	private static final String PREFS_KEY_OPT_OUT = "app_opt_out";

	private static Context sContext;
	private static boolean sOptOut = false;
	private static String sView;

	private WelteniaTrackerWrapper() {
	}

	public static void init(Context context) {
		sContext = context.getApplicationContext();
		sOptOut = sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
				.getBoolean(PREFS_KEY_OPT_OUT, false);
	}

	public static void sendEvent(String category, String action, String label, long value) {
		hit("event category=" + category + " action=" + action + " label=" + label + " value=" + value);
	}

	/** Sets the view that {@link #sendView()} sends. */
	public static void setView(String viewName) {
		sView = viewName;
	}

	public static void sendView() {
		hit("view name=" + sView);
	}

	/** Sets the view and sends it. */
	public static void sendView(String viewName) {
		sView = viewName;
		sendView();
	}

	public static void autoActivityStart(Activity activity) {
		hit("activityStart activity=" + activity.getClass().getName());
	}

	public static void autoActivityStop(Activity activity) {
		hit("activityStop activity=" + activity.getClass().getName());
	}

	public static void setCampaign(Uri campUri) {
		hit("campaign uri=" + campUri);
	}

	public static void sendTransaction(String uniqueTransactionId,
			double actualRevenue, String itemAffiliation, double itemTax, double itemShipping,
			String itemName, String itemSKU, long itemQuantity,
			String itemCategory, String itemCurrency) {
		hit("transaction id=" + uniqueTransactionId + " revenue=" + actualRevenue
				+ " affiliation=" + itemAffiliation + " tax=" + itemTax + " shipping=" + itemShipping
				+ " item=" + itemName + " sku=" + itemSKU + " quantity=" + itemQuantity
				+ " category=" + itemCategory + " currency=" + itemCurrency);
	}

	public static boolean isAppOptOut() {
		return sOptOut;
	}

	public static void setAppOptOut(boolean optOut) {
		sOptOut = optOut;
		if (sContext != null) {
			sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
					.putBoolean(PREFS_KEY_OPT_OUT, optOut).commit();
		}
	}

	private static void hit(String line) {
		if (!sOptOut) {
			Log.i(TAG, line);
		}
	}
}
