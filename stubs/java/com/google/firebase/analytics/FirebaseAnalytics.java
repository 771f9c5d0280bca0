// STAND-IN for com.google.firebase.analytics.FirebaseAnalytics (Firebase Analytics SDK).
// This is a stand-in, not the real SDK: it sends nothing and only writes each event to the log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for Firebase Analytics: logEvent writes one line to logcat with the event name
 * and the bundle's keys and values. Works without a context.
 */
public class FirebaseAnalytics {

	private static final String TAG = "FirebaseAnalytics";
	private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

	/** Event parameter names used by the app. */
	public static class Param {
		public static final String TRANSACTION_ID = "transaction_id";
		public static final String PRICE = "price";
		public static final String AFFILIATION = "affiliation";
		public static final String TAX = "tax";
		public static final String SHIPPING = "shipping";
		public static final String ITEM_NAME = "item_name";
		public static final String QUANTITY = "quantity";
		public static final String ITEM_CATEGORY = "item_category";
		public static final String CURRENCY = "currency";
	}

	/** Event names used by the app. */
	public static class Event {
		public static final String PURCHASE = "purchase";
	}

	/** The context may be null. */
	public static FirebaseAnalytics getInstance(Context context) {
		return INSTANCE;
	}

	/** Writes "name Bundle[{key=value, ...}]" to the log. */
	public void logEvent(String name, Bundle params) {
		Log.i(TAG, name + " " + params);
	}
}
