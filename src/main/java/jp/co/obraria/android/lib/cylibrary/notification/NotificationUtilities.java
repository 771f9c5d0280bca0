package jp.co.obraria.android.lib.cylibrary.notification;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import jp.co.obraria.android.lib.cylibrary.log.DLog;

/**
 * Notification helpers. initAndRunNotification, sendPushInfo and takeOverSettingsFromGcmToFcm
 * need a push service (GCM/FCM), which this build does not have: they are stand-ins that only
 * log. The rest keep the WebView's user agent, read the link parameters of a tapped
 * notification and open the app's notification settings.
 */
public class NotificationUtilities {

	private static final String TAG = "NotificationUtilities";

	/** String extra of a notification's intent holding the link parameters to open. */
	public static final String EXTRA_PARAMETERS = "parameters";

	static String sUserAgent;

	/** Stand-in: would register for push notifications. */
	public static void initAndRunNotification(Activity activity) {
		DLog.d(TAG, "initAndRunNotification: no push service");
	}

	/** Stand-in: would send the push registration to the server. */
	public static void sendPushInfo(Activity activity) {
		DLog.d(TAG, "sendPushInfo: no push service");
	}

	/** Stand-in: would move GCM push settings over to FCM. */
	public static void takeOverSettingsFromGcmToFcm(Context context) {
		DLog.d(TAG, "takeOverSettingsFromGcmToFcm: no push service");
	}

	public static void setUserAgent(String userAgent) {
		sUserAgent = userAgent;
	}

	/**
	 * The EXTRA_PARAMETERS string of intent, or "" when intent is null or has none.
	 */
	public static String parseParametersString(Intent intent) {
		String parameters = intent == null ? null : intent.getStringExtra(EXTRA_PARAMETERS);
		return parameters == null ? "" : parameters;
	}

	/**
	 * Opens the notification settings of this app. The "app_package"/"app_uid" extras are what
	 * Android 5.0 to 7.1 read; nothing happens where the screen does not exist.
	 */
	public static void launchPerfActivity(Activity activity) {
		Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
		intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
		intent.putExtra("app_package", activity.getPackageName());
		intent.putExtra("app_uid", activity.getApplicationInfo().uid);
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			DLog.e(TAG, "no notification settings screen");
		}
	}
}
