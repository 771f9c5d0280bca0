package com.weltenia.schedulednotification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Reads the scheduled notification alarms. Whatever schedules an alarm keeps it in the
 * SharedPreferences {@code com.weltenia.schedulednotification.alarms}, one String entry per alarm
 * key, whose value is the JSON object
 * {@code {"type":"repeating"|"onetime","triggerAtMillis":long,"intervalMillis":long,"description":String,"requestCode":int,"appVerCode":int}}.
 * This store only reads and removes those entries.
 */
public class WelteniaAlarmStore {

	private static final String TAG = "WelteniaAlarmStore";
	private static final String PREFS_NAME = "com.weltenia.schedulednotification.alarms";

	private static WelteniaAlarmStore sInstance;

	private final Context mContext;

	private WelteniaAlarmStore(Context context) {
		mContext = context;
	}

	public static synchronized WelteniaAlarmStore getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new WelteniaAlarmStore(context.getApplicationContext());
		}
		return sInstance;
	}

	/**
	 * @return the alarm kept for the key, or null when none is kept (or its entry cannot be read)
	 */
	public WelteniaAlarm getAlarm(String key) {
		return parse(key, getPrefs().getString(key, null));
	}

	/**
	 * Cancels the alarm that an old app version scheduled with this request code, and removes the
	 * stored alarm for the key if it was stored by that version.
	 */
	public void cancelAlarmFromPreviousVersion(String key, int appVersionCode, int requestCode) {
		Intent intent = new Intent(mContext, WelteniaAlarmReceiver.class).setAction("alarm_notification");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, requestCode, intent,
				PendingIntent.FLAG_NO_CREATE);
		if (pendingIntent != null) {
			AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
			pendingIntent.cancel();
		}

		WelteniaAlarm alarm = getAlarm(key);
		if (alarm != null && alarm.getAppVerCode() == appVersionCode) {
			getPrefs().edit().remove(key).commit();
		}
	}

	/** Removes the stored "onetime" alarms whose trigger time has passed. */
	public void removeExpiredOneTimeAlarms() {
		long now = System.currentTimeMillis();
		SharedPreferences.Editor editor = getPrefs().edit();
		for (Map.Entry<String, ?> entry : getPrefs().getAll().entrySet()) {
			Object value = entry.getValue();
			WelteniaAlarm alarm = parse(entry.getKey(), value instanceof String ? (String) value : null);
			if (alarm != null && "onetime".equals(alarm.getType()) && alarm.getTriggerAtMillis() <= now) {
				editor.remove(entry.getKey());
			}
		}
		editor.commit();
	}

	private SharedPreferences getPrefs() {
		return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private static WelteniaAlarm parse(String key, String value) {
		if (value == null) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(value);
			return new WelteniaAlarm(key, json.getString("type"), json.getLong("triggerAtMillis"),
					json.getLong("intervalMillis"), json.getString("description"),
					json.getInt("requestCode"), json.getInt("appVerCode"));
		} catch (JSONException e) {
			Utils.e(TAG, "unable to read alarm " + key + ": " + e.getMessage());
			return null;
		}
	}
}
