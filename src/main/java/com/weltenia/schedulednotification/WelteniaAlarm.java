/*
 * Holds one alarm that WelteniaAlarmStore parses from a stored JSON entry; every field is set once
 * by the package-private constructor. Utils checks the interval against the last time a
 * notification was shown, and the store drops past-due "onetime" alarms.
 */
package com.weltenia.schedulednotification;

/**
 * One scheduled notification alarm as kept by {@link WelteniaAlarmStore}.
 */
public class WelteniaAlarm {

	/**
	 * The preference key the entry was stored under, not a JSON field; Utils reads the last-shown
	 * time under the same key.
	 */
	private final String mKey;
	private final String mType;
	private final long mTriggerAtMillis;
	private final long mIntervalMillis;
	private final String mDescription;
	private final int mRequestCode;
	private final int mAppVerCode;

	WelteniaAlarm(String key, String type, long triggerAtMillis, long intervalMillis,
			String description, int requestCode, int appVerCode) {
		mKey = key;
		mType = type;
		mTriggerAtMillis = triggerAtMillis;
		mIntervalMillis = intervalMillis;
		mDescription = description;
		mRequestCode = requestCode;
		mAppVerCode = appVerCode;
	}

	/** @return "repeating" or "onetime" */
	public String getType() {
		return mType;
	}

	public long getIntervalMillis() {
		return mIntervalMillis;
	}

	public String getNotificationDescription() {
		return mDescription;
	}

	public int getRequestCode() {
		return mRequestCode;
	}

	String getKey() {
		return mKey;
	}

	long getTriggerAtMillis() {
		return mTriggerAtMillis;
	}

	/**
	 * cancelAlarmFromPreviousVersion removes the stored entry only when this equals the version it
	 * is given.
	 */
	int getAppVerCode() {
		return mAppVerCode;
	}

	@Override
	public String toString() {
		return "WelteniaAlarm[key=" + mKey + ", type=" + mType + ", triggerAtMillis=" + mTriggerAtMillis
				+ ", intervalMillis=" + mIntervalMillis + ", requestCode=" + mRequestCode
				+ ", appVerCode=" + mAppVerCode + "]";
	}
}
