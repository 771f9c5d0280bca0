/*
 * Robolectric tests of scheduled notifications. Each test writes alarm records as JSON strings
 * into the alarms preferences under a key. It then sends the "alarm_notification" broadcast that
 * Android would deliver and inspects the notifications posted. The tests check the notification's
 * content and where a tap leads, how the appVerCode of a record and of an intent are matched, how
 * a daily repeat is skipped within a day, and how an expired one-time record is removed. The last
 * test checks how ExtendedDateFormat writes ZZ.
 */
package com.weltenia.schedulednotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.weltenia.commons.file.json.util.ExtendedDateFormat;

import jp.co.obraria.android.lib.social.R;
import jp.co.obraria.android.lib.social.SplashActivity;

@RunWith(RobolectricTestRunner.class)
public class ScheduledNotificationTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	/**
	 * The file the alarm records are read from; each value is a JSON object built by store().
	 */
	private final SharedPreferences alarms = app.getSharedPreferences("com.weltenia.schedulednotification.alarms", 0);
	/**
	 * Records and intents carrying this code count as current; the tests use version - 1 as an
	 * older one.
	 */
	private final int version = Utils.getCurrentAppVersionCode(app);

	@Before
	public void forgetStoreOfEarlierTest() throws Exception {
		// the store keeps the first Application it saw; each test has a new one
		java.lang.reflect.Field instance = WelteniaAlarmStore.class.getDeclaredField("sInstance");
		// The field is private and static, so reflection is the only way to clear it; it is reset
		// before each test runs.
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@Test
	public void storedAlarmPostsNotificationThatOpensTheApp() throws Exception {
		// Due one minute ahead. fire() always sends requestCode 1, not the stored 7, so the text
		// checked below can only come from the record found by its key.
		store("event", "onetime", System.currentTimeMillis() + 60000, 0, "The event starts", 7, version);
		List<Notification> posted = fire("event", version);
		assertEquals(1, posted.size());
		Notification notification = posted.get(0);
		assertEquals("Round", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("The event starts", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals(R.drawable.ic_notification_android, notification.getSmallIcon().getResId());

		// getSavedIntent reads the intent inside the PendingIntent without sending it. That intent
		// is then used to start the intermediate activity, which must start SplashActivity and
		// finish itself.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(WelteniaNotificationIntermediateActivity.class.getName(), tap.getComponent().getClassName());
		WelteniaNotificationIntermediateActivity opened = Robolectric
				.buildActivity(WelteniaNotificationIntermediateActivity.class, tap).setup().get();
		assertEquals(SplashActivity.class.getName(),
				shadowOf(opened).getNextStartedActivity().getComponent().getClassName());
		assertTrue(opened.isFinishing());
	}

	@Test
	public void intentOfOlderVersionCancelsItsAlarmAndUnknownKeyPostsNothing() throws Exception {
		int old = version - 1;
		store("old", "onetime", System.currentTimeMillis() + 60000, 0, "Old", 1, old);
		store("renewed", "onetime", System.currentTimeMillis() + 60000, 0, "Renewed", 2, version);
		AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// A real alarm under request code 1 with action alarm_notification, the same request code
		// fire() sends. This lets the next checks see that an intent from an older version cancels
		// it.
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000, PendingIntent.getBroadcast(app, 1,
				new Intent(app, WelteniaAlarmReceiver.class).setAction("alarm_notification"), 0));

		assertTrue(fire("old", old).isEmpty());
		assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
		// The record stored by the older version gives no notification, even when the intent
		// carries the current version.
		assertTrue(fire("old", version).isEmpty());
		// an old intent does not remove the alarm the current version stored under its key
		assertTrue(fire("renewed", old).isEmpty());
		assertEquals(1, fire("renewed", version).size());

		// A key with no stored record posts nothing.
		assertTrue(fire("unknown", version).isEmpty());
	}

	@Test
	public void dailyAlarmShownWithinADayIsSkippedAndExpiredOneTimeIsRemoved() throws Exception {
		// Two repeating records with a one-day interval, due now.
		store("daily", "repeating", System.currentTimeMillis(), AlarmManager.INTERVAL_DAY, "Daily bonus", 3, version);
		store("login", "repeating", System.currentTimeMillis(), AlarmManager.INTERVAL_DAY, "Login bonus", 4, version);
		assertEquals(1, fire("daily", version).size());
		// A second firing within a day of the last one shown is skipped.
		assertTrue(fire("daily", version).isEmpty());
		// The skip is kept per key: "login" is still shown after "daily" was skipped.
		assertEquals(1, fire("login", version).size());
		// the receiver's record of the last time, as if shown a day ago
		app.getSharedPreferences("com.weltenia.schedulednotification", 0).edit()
				.putLong("daily", System.currentTimeMillis() - AlarmManager.INTERVAL_DAY - 1).commit();
		// The last-shown time is now one millisecond more than a day ago, so "daily" is shown
		// again.
		assertEquals(1, fire("daily", version).size());

		store("expired", "onetime", System.currentTimeMillis() - 1000, 0, "Expired", 5, version);
		store("later", "onetime", System.currentTimeMillis() + 60000, 0, "Later", 6, version);
		// A one-time record due one second ago is still shown once. After that it is removed,
		// while the later record stays. Firing it again finds nothing.
		assertEquals(1, fire("expired", version).size());
		assertFalse(alarms.contains("expired"));
		assertTrue(alarms.contains("later"));
		assertTrue(fire("expired", version).isEmpty());
	}

	@Test
	public void extendedDateFormatWritesZZAsColonOffset() {
		Date date = new Date(1600000000000L);
		// In Tokyo the same instant is 9 hours ahead of UTC, and in GMT-03:30 it is 3 hours 30
		// minutes behind. ZZ writes these offsets as +09:00 and -03:30, where a single Z writes
		// +0900.
		assertEquals("2020-09-13T21:26:40+09:00", format(new ExtendedDateFormat("yyyy-MM-dd'T'HH:mm:ssZZ", Locale.US), "Asia/Tokyo", date));
		assertEquals("08:56-03:30", format(new ExtendedDateFormat("HH:mmZZ", Locale.US), "GMT-03:30", date));
		// Patterns with a single Z, a quoted 'ZZ', or two Z split by a quoted apostrophe must
		// format exactly as SimpleDateFormat does. The pattern is the assertion message.
		for (String pattern : new String[] {"yyyy-MM-dd HH:mm Z", "'ZZ' yyyy", "Z''Z"}) {
			assertEquals(pattern, format(new SimpleDateFormat(pattern, Locale.US), "Asia/Tokyo", date),
					format(new ExtendedDateFormat(pattern, Locale.US), "Asia/Tokyo", date));
		}
	}

	private static String format(SimpleDateFormat format, String zone, Date date) {
		// This changes the format passed in; each caller passes a new one.
		format.setTimeZone(TimeZone.getTimeZone(zone));
		return format.format(date);
	}

	private void store(String key, String type, long triggerAt, long interval, String description, int requestCode,
			int appVerCode) throws Exception {
		// commit() writes synchronously, so the record is in place before the broadcast is sent.
		alarms.edit().putString(key, new JSONObject().put("type", type).put("triggerAtMillis", triggerAt)
				.put("intervalMillis", interval).put("description", description).put("requestCode", requestCode)
				.put("appVerCode", appVerCode).toString()).commit();
	}

	/** The notifications posted for one alarm broadcast, as Android delivers it. */
	private List<Notification> fire(String key, int appVerCode) {
		// Clears earlier notifications, so the list returned holds only those this broadcast
		// posts.
		notifications.cancelAll();
		// The broadcast is limited to the app's package and carries the key, the version and
		// request code 1. Delivery is queued, so the main looper must be idled before the receiver
		// runs.
		app.sendBroadcast(new Intent("alarm_notification").setPackage(app.getPackageName()).putExtra("key", key)
				.putExtra("appVerCode", appVerCode).putExtra("requestCode", 1));
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(notifications).getAllNotifications();
	}
}
