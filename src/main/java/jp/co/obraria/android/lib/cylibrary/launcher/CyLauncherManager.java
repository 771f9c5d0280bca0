package jp.co.obraria.android.lib.cylibrary.launcher;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebSettings;
import android.widget.Toast;

import jp.co.obraria.android.lib.cylibrary.log.DLog;

/**
 * Holds the WebView's default user agent. The maker's game launcher (a promotion service) is not
 * available in this build: showLauncher is a stand-in that only shows a Toast.
 */
public class CyLauncherManager {

	private static final String TAG = "CyLauncherManager";

	private static final CyLauncherManager sInstance = new CyLauncherManager();

	private Context mContext;
	private String mUserAgent;

	public static CyLauncherManager getInstance() {
		return sInstance;
	}

	/** Keeps the application context of activity. */
	public void initialize(Activity activity) {
		mContext = activity.getApplicationContext();
	}

	public void onResume() {
		DLog.d(TAG, "onResume");
	}

	public void onPause() {
		DLog.d(TAG, "onPause");
	}

	/**
	 * The WebView's default user agent, worked out once; "" before initialize.
	 */
	public String getUserAgent() {
		if (mContext == null) {
			return "";
		}
		if (mUserAgent == null) {
			mUserAgent = WebSettings.getDefaultUserAgent(mContext);
		}
		return mUserAgent;
	}

	/** Stand-in for the game launcher: shows a short Toast. */
	public void showLauncher() {
		if (mContext != null) {
			Toast.makeText(mContext, "The game launcher is not available.", Toast.LENGTH_SHORT).show();
		}
	}
}
