/*
 * Lets WebView JavaScript ask MainActivity to handle an offer wall request, moving the call from
 * the bridge thread onto the UI thread.
 */
package jp.co.obraria.android.lib.social.sendToAppDriver;

import android.content.Context;
import android.webkit.JavascriptInterface;

import jp.co.obraria.android.lib.social.MainActivity;

public class JSBridgeSendToAppDriver {
	/** context*/
	private Context mContext;
	/** main activity */
	private MainActivity mActivity;
	
	public JSBridgeSendToAppDriver(Context context) {
		mContext = context;
		// The cast requires the given context to be a MainActivity.
		mActivity = (MainActivity)context;
	}
	
    /**
     * called by JavaScript(via JSBridge)
     */
    @JavascriptInterface
    public void showOfferWall() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
			public void run() {
            	mActivity.notifyAppDriverHandler();
            }
        });
    }
}
