package jp.co.obraria.android.lib.social.sendToGA;

import android.webkit.JavascriptInterface;

import jp.co.obraria.android.lib.cylibrary.tracker.TrackerWrapper;

/**
 * JS bridge "android_sendtoga": the page sends a tracking event.
 */
public class JSBridgeSendToGA {

	@JavascriptInterface
	public void sendEvent(String category, String action, String label, long value) {
		TrackerWrapper.sendEvent(category, action, label, value);
	}
}
