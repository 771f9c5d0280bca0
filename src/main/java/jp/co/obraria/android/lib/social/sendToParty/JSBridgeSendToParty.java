package jp.co.obraria.android.lib.social.sendToParty;

import android.content.Context;
import android.webkit.JavascriptInterface;

import jp.co.obraria.android.lib.social.MainActivity;

/**
 * JS Bridge class for sending billing information to the party
 *
 */
public class JSBridgeSendToParty {
	/** context */
	private Context mContext;
	/** main activity */
	private MainActivity mActivity;

	/**
	 * constructor
	 * @param context (Context)
	 */
	public JSBridgeSendToParty(Context context) {
		mContext = context;
		mActivity = (MainActivity)context;
	}

    /**
     * called by JavaScript(via JSBridge)
     * @param productId (String): productId in SKU for GooglePlay
     * @param amount (String): price with Int Format
     * @param currencyCode (String): currencyCode like "USD", "JPY"
     */
    @JavascriptInterface
    public void notifyBillingInformation(final String productId, final String amount, final String currencyCode) {
    	//call android
        mActivity.runOnUiThread(new Runnable() {
            @Override
			public void run() {
            	mActivity.notifyBillingResult(productId, amount, currencyCode);
            }
        });
    }
}
