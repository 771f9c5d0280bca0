package com.weltenia.schedulednotification;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened by a tap on a scheduled notification: starts the app's launch activity and finishes.
 */
public class WelteniaNotificationIntermediateActivity extends Activity {

	/** Extra holding the tapped alarm's notification description. */
	public static final String EXTRA_ALARM_DESC = "com.weltenia.schedulednotification.EXTRA_ALARM_DESC";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (launch != null) {
			launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(launch);
		}
		finish();
	}
}
