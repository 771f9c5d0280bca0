package jp.co.obraria.android.lib.cylibrary.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app log sent to the server with the log API: lines of (time, tag, text) kept as a JSON
 * array in SharedPreferences across starts. Only the newest MAX_LOGS lines are kept.
 */
public class ApplicationLogManager {

	private static final String TAG = "ApplicationLogManager";
	private static final String PREF_NAME = "cylibrary_application_log";
	private static final String KEY_LOGS = "logs";
	private static final int MAX_LOGS = 300;

	public static synchronized void addLog(Context context, String tag, String text) {
		JSONArray logs = load(context);
		JSONArray kept = new JSONArray();
		// Oldest lines are dropped so that the new one makes MAX_LOGS at most.
		for (int i = Math.max(0, logs.length() - (MAX_LOGS - 1)); i < logs.length(); i++) {
			kept.put(logs.opt(i));
		}
		try {
			JSONObject log = new JSONObject();
			log.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
			log.put("tag", String.valueOf(tag));
			log.put("text", String.valueOf(text));
			kept.put(log);
		} catch (JSONException e) {
			DLog.e(TAG, e.getMessage());
		}
		// commit, not apply: the uncaught exception handler writes here just before the process dies.
		getPreferences(context).edit().putString(KEY_LOGS, kept.toString()).commit();
	}

	public static synchronized String getAllLogsJsonStringBase64Encoded(Context context) {
		byte[] json = load(context).toString().getBytes(Charset.forName("UTF-8"));
		return Base64.encodeToString(json, Base64.NO_WRAP);
	}

	private static JSONArray load(Context context) {
		String stored = getPreferences(context).getString(KEY_LOGS, null);
		if (stored != null) {
			try {
				return new JSONArray(stored);
			} catch (JSONException e) {
				DLog.e(TAG, e.getMessage());
			}
		}
		return new JSONArray();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}
}
