// STAND-IN for the in-app billing library's jp.co.obraria.app.android.lib.iab.v3.util.Purchase.
// This is a stand-in, not the real library: purchases exist only when a test sets one.
package jp.co.obraria.app.android.lib.iab.v3.util;

/**
 * One store purchase as the billing library hands it to the app.
 */
public class Purchase {

	private final String mSku;
	private final String mOrderId;
	private final String mToken;
	private final String mDeveloperPayload;
	private final String mOriginalJson;
	private final String mSignature;

	public Purchase(String sku, String orderId, String token, String developerPayload,
			String originalJson, String signature) {
		mSku = sku;
		mOrderId = orderId;
		mToken = token;
		mDeveloperPayload = developerPayload;
		mOriginalJson = originalJson;
		mSignature = signature;
	}

	public String getSku() {
		return mSku;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getToken() {
		return mToken;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	@Override
	public String toString() {
		return "Purchase(sku=" + mSku + ", orderId=" + mOrderId + ", payload=" + mDeveloperPayload + ")";
	}
}
