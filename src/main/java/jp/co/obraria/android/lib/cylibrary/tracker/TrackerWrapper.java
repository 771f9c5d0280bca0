/*
 * Static facade that forwards each tracking call to WelteniaTrackerWrapper. sendEvent and
 * sendTransaction also log the same data to Firebase Analytics. Those two Firebase calls use the
 * Context stored by init, so init must run before either of them.
 */
package jp.co.obraria.android.lib.cylibrary.tracker;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.weltenia.commons.tracker.WelteniaTrackerWrapper;
import com.google.firebase.analytics.FirebaseAnalytics;

public class TrackerWrapper {
    /**
     * Shared by all callers and replaced on each init; it is null until the first init.
     */
    static Context mContext;

	public static void init(Context context) {
        WelteniaTrackerWrapper.init(context);
        mContext = context;
	}

	/**
	 * Firebase receives category as the event name and one parameter whose key is action and whose
	 * value is label, while value goes only to WelteniaTrackerWrapper. For example,
	 * sendEvent("btn", "tap", "buy", 1) logs event "btn" with {tap: "buy"}.
	 */
	public static void sendEvent(String category, String action, String label, long value) {
        WelteniaTrackerWrapper.sendEvent(category, action, label, value);

        Bundle param = new Bundle();
        param.putString(action, label);
        FirebaseAnalytics.getInstance(mContext).logEvent(category, param);
    }

	public static void setView(String viewName) {
        WelteniaTrackerWrapper.setView(viewName);
	}

	public static void sendView() {
        WelteniaTrackerWrapper.sendView();
	}

	public static void sendView(String viewName) {
        WelteniaTrackerWrapper.sendView(viewName);
	}

	public static void autoActivityStart(Activity activity) {
        WelteniaTrackerWrapper.autoActivityStart(activity);
	}

	public static void autoActivityStop(Activity activity) {
        WelteniaTrackerWrapper.autoActivityStop(activity);
	}

	public static void setCampaign(Uri campUri) {
        WelteniaTrackerWrapper.setCampaign(campUri);
    }

	public static void sendTransaction(String uniqueTransactionId,
			double actualRevenue, String itemAffiliation, double itemTax, double itemShipping,
			String itemName, String itemSKU, long itemQuantity, 
			String itemCategory, String itemCurrency) {
        WelteniaTrackerWrapper.sendTransaction(uniqueTransactionId, actualRevenue, itemAffiliation, itemTax, itemShipping,
                itemName, itemSKU, itemQuantity,
                itemCategory, itemCurrency);

        // actualRevenue is logged as the PRICE parameter, and itemSKU is not put in the Firebase
        // bundle.
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.TRANSACTION_ID, uniqueTransactionId);
        params.putDouble(FirebaseAnalytics.Param.PRICE, actualRevenue);
        params.putString(FirebaseAnalytics.Param.AFFILIATION, itemAffiliation);
        params.putDouble(FirebaseAnalytics.Param.TAX, itemTax);
        params.putDouble(FirebaseAnalytics.Param.SHIPPING, itemShipping);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);

        params.putLong(FirebaseAnalytics.Param.QUANTITY, itemQuantity);
        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, itemCategory);
        params.putString(FirebaseAnalytics.Param.CURRENCY, itemCurrency);
        // Each call logs one standard purchase event.
        FirebaseAnalytics.getInstance(mContext).logEvent(FirebaseAnalytics.Event.PURCHASE, params);
	}

	public static boolean isAppOptOut() {
        return WelteniaTrackerWrapper.isAppOptOut();
	}

	public static void setAppOptOut(boolean optOut) {
        WelteniaTrackerWrapper.setAppOptOut(optOut);
	}
	
}
