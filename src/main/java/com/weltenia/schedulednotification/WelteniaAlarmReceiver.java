/*
 * Turns alarm broadcasts into status-bar notifications for alarms kept in WelteniaAlarmStore.
 * onReceive reads the alarm key, the app version code the alarm was created under, and its request
 * code from the intent extras. Alarms from any other version code are cancelled in the store and
 * dropped. For the current version it loads the alarm and skips a daily repeating alarm that Utils
 * reports as already shown. For the "alarm_notification" action it posts the notification, records
 * the post time and prunes expired one-time alarms.
 */
package com.weltenia.schedulednotification;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Date;

public class WelteniaAlarmReceiver extends BroadcastReceiver {

	private final String TAG = "AlarmReceiver";
	private NotificationManager mNotificationManager;
	private PendingIntent mPendingIntent;
	private Intent mIntent;
	private Notification mNotification;

	/**
	 * Zero means unset: the small icon falls back to a drawable looked up by name, and the large
	 * icon and color are left off.
	 */
	private int mSmallIconId = 0;
	private int mLargeIconId = 0;
	private int mIconBgColor = 0;

	@Override
	@SuppressLint("ParserError")
	public void onReceive(Context context, Intent intent) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String now = format.format(new Date(System.currentTimeMillis()));
		String action = intent.getAction();
		Bundle bundle = intent.getExtras();
		String alarmKey = "";
		int createdAppVersionCode = 0;
		int requestCode = 0;
		if (bundle != null) {
			alarmKey = bundle.getString("key");
			createdAppVersionCode = bundle.getInt("appVerCode");
			requestCode = bundle.getInt("requestCode");
		} else {
			Utils.e(TAG, "unable to get intent extras");
		}
		int currentVersionCode = Utils.getCurrentAppVersionCode(context);
		// Missing extras leave the version code at 0, so such an intent is cancelled as stale
		// unless the current version code is itself 0.
		if (createdAppVersionCode != currentVersionCode) {
			Utils.d("intent is created by old versionCode: " + createdAppVersionCode +
					", " + "key = " + alarmKey + "request code = " + requestCode +
					" will be cancelled.");
			WelteniaAlarmStore store = WelteniaAlarmStore.getInstance(context);
			store.cancelAlarmFromPreviousVersion(alarmKey, createdAppVersionCode, requestCode);
			return;
		} else {
			Utils.d("intent is from current version");
		}

		WelteniaAlarmStore store = WelteniaAlarmStore.getInstance(context);

		WelteniaAlarm alarm = store.getAlarm(alarmKey);
		if (alarm == null) {
			Utils.e(TAG, "no Alarm found with key = " + alarmKey + ", createdAppVersionCode = " + createdAppVersionCode);
			return;
		}
		
		// Only repeating alarms whose interval equals AlarmManager.INTERVAL_DAY get the
		// already-shown check; other alarms go straight on to the action check.
		if (alarm.getType().equals("repeating") == true) {
			if (alarm.getIntervalMillis() == AlarmManager.INTERVAL_DAY) {
				Utils.d("found 一日一回のアラーム" + alarm);
				if (Utils.wasLastNotificationShown(context, alarm) == true) {
					Utils.d("前回の通知が表示されたことがあるので、スキップします");
					return;
				}
			}
		}
		
		Utils.d(TAG + ".onReceive() " + now + ", desc = " + alarm.getNotificationDescription() + ", intent = " + intent);

		// Any other action posts nothing, though the version check and alarm lookup above still
		// run.
		if ("alarm_notification".equals(action) == true) {
			mIntent = new Intent(context, WelteniaNotificationIntermediateActivity.class);
			mIntent.putExtra(WelteniaNotificationIntermediateActivity.EXTRA_ALARM_DESC, alarm.getNotificationDescription());

			mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			// The alarm's request code keys the PendingIntent, and FLAG_UPDATE_CURRENT replaces
			// the extras of an existing one with the same code, so a tap delivers the latest
			// description.
			mPendingIntent = PendingIntent.getActivity(context, alarm.getRequestCode(), mIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);

			// getIdentifier returns 0 when the app package has no drawable of that name.
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentIntent(mPendingIntent)
					//デフォルトアイコン
                .setSmallIcon(
                	mSmallIconId != 0 ? mSmallIconId :
                    context.getResources().getIdentifier("ic_notification_android", "drawable", context.getPackageName())
				);
			if(mLargeIconId != 0) {
				builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), mLargeIconId));
			}
			if(mIconBgColor != 0) {
				builder.setColor(mIconBgColor);
			}			
			builder.setContentTitle(Utils.getApplicationName())
				.setContentText(alarm.getNotificationDescription());

			mNotification = builder.build();

			// Plain assignment leaves auto-cancel as the only flag, so tapping the notification
			// dismisses it.
			mNotification.flags = Notification.FLAG_AUTO_CANCEL;

			// The request code is also the notification id, so a later post with the same code
			// replaces the earlier one instead of stacking.
			mNotificationManager.notify(alarm.getRequestCode(), mNotification);
			// Stores the current time in millis under the alarm key; commit() writes synchronously
			// before the receiver returns.
			context.getSharedPreferences("com.weltenia.schedulednotification", Context.MODE_PRIVATE).edit().putLong(alarmKey, System.currentTimeMillis()).commit();
			WelteniaAlarmStore.getInstance(context).removeExpiredOneTimeAlarms();
			return;
		}
		return;
	}

	protected void setSmallIcon(int resId) {
		mSmallIconId = resId;
	}

	protected void setLargeIcon(int resId) {
		mLargeIconId = resId;
	}

	protected void setIconBgColor(int color) {
		mIconBgColor = color;
	}

}
