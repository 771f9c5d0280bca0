// STAND-IN for the in-app billing library's jp.co.obraria.app.android.lib.iab.v3.util.IabUtilities.
// This is a stand-in, not the real library: the store's billing service cannot be had in this build,
// so it answers "unpaid": nothing is bought and nothing is owned unless a test sets a purchase.
package jp.co.obraria.app.android.lib.iab.v3.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Billing entry point (singleton). Without a test purchase, buyItem buys nothing, initiation
 * finds nothing owned and getSkuPrice knows no sku. Results go to the listener synchronously,
 * on the caller's thread.
 */
public class IabUtilities {

	private static final String TAG = "IabUtilities";

	/** purchaseState of a purchase that buyItem has just completed. */
	public static final String PURCHASE_FINISHED = "PURCHASE_FINISHED";
	/** purchaseState of an owned purchase found by initiation. */
	public static final String PURCHASED_NOT_CONSUMED = "PURCHASED_NOT_CONSUMED";

	public static final String GA_CATOGORY = "CYIabLibrary";
	public static final String GA_VERIFICATION_SITUATION = "BillingAPI verification";
	public static final String GA_UNEXPECTED_SITUATION = "unexpected situation";

	/** Receives purchases found or made by the library. */
	public interface OnResultReturnedListener {
		void OnSubscriptionReturned(ArrayList<String> history,
				ArrayList<String> allSubscribedItem,
				ArrayList<String> activeSubscribedItem,
				ArrayList<String> expiredSubscribedItem);

		void OnNonConsumableItemsReturned(Purchase purchase, String purchaseState);

		void OnItemsReturned(Purchase purchase, String purchaseState);
	}

	private static IabUtilities sUtilities;
	private static Purchase sTestPurchase;
	private static Map<String, String> sTestSkuDetails;

	private OnResultReturnedListener mListener;
	private Context mContext;

	public static synchronized IabUtilities getUtilitiesObj() {
		if (sUtilities == null) {
			sUtilities = new IabUtilities();
		}
		return sUtilities;
	}

	/**
	 * Test hook: makes purchase owned and buyable, with skuDetails ("price",
	 * "price_amount_micros", "currency_code") as its price. null clears it.
	 */
	public static void setPurchaseForTest(Purchase purchase, Map<String, String> skuDetails) {
		sTestPurchase = purchase;
		sTestSkuDetails = skuDetails;
	}

	public static void error(String message) {
		Log.e(TAG, message);
	}

	public void setResultReturnedListener(OnResultReturnedListener listener) {
		mListener = listener;
	}

	/**
	 * Looks up owned items: delivers the test purchase as PURCHASED_NOT_CONSUMED unless its
	 * order is already marked sent in SP_FILE_NAME.
	 */
	public void initiation(Activity activity) {
		mContext = activity.getApplicationContext();
		if (sTestPurchase == null || mListener == null) {
			Log.i(TAG, "initiation: no owned items");
			return;
		}
		if (getPrefs().getBoolean(String.valueOf(sTestPurchase.getOrderId()), false)) {
			Log.i(TAG, "initiation: " + sTestPurchase + " already sent");
			return;
		}
		deliver(sTestPurchase, PURCHASED_NOT_CONSUMED);
	}

	/** Buys nothing unless sku is the test purchase's sku; that one comes back as PURCHASE_FINISHED. */
	public void buyItem(Activity activity, String sku, String developerPayload) {
		mContext = activity.getApplicationContext();
		if (sTestPurchase == null || !sTestPurchase.getSku().equals(sku) || mListener == null) {
			Log.i(TAG, "buyItem: billing is not available, nothing bought (sku=" + sku + ")");
			return;
		}
		Purchase p = sTestPurchase;
		deliver(new Purchase(p.getSku(), p.getOrderId(), p.getToken(), developerPayload,
				p.getOriginalJson(), p.getSignature()), PURCHASE_FINISHED);
	}

	/** Nothing to do: no purchase flow is ever started. */
	public void handleInAppResult(int requestCode, int responseCode, Intent data) {
		Log.i(TAG, "handleInAppResult: requestCode=" + requestCode + ", responseCode=" + responseCode);
	}

	/** Returns a new copy of the sku's details each call. */
	public Map<String, String> getSkuPrice(String sku) throws RemoteException, JSONException {
		if (sTestPurchase == null || sTestSkuDetails == null || !sTestPurchase.getSku().equals(sku)) {
			throw new JSONException("unknown sku: " + sku);
		}
		return new HashMap<String, String>(sTestSkuDetails);
	}

	/** Marks orderId as sent to the server. */
	public void updateSharedPref(String orderId) {
		getPrefs().edit().putBoolean(orderId, true).commit();
	}

	/** Nothing is bound, so there is nothing to release. */
	public void destory() {
		Log.i(TAG, "destory");
	}

	private void deliver(Purchase purchase, String purchaseState) {
		if (Consts.sDebugMode) {
			Log.d(TAG, "OnItemsReturned " + purchase + " " + purchaseState);
		}
		mListener.OnItemsReturned(purchase, purchaseState);
	}

	private SharedPreferences getPrefs() {
		return mContext.getSharedPreferences(Consts.SP_FILE_NAME, Context.MODE_PRIVATE);
	}
}
