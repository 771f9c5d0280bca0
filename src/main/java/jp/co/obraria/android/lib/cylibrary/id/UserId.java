package jp.co.obraria.android.lib.cylibrary.id;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import jp.co.obraria.android.lib.cylibrary.codec.Popgate;

/**
 * The ids of this install sent to the servers, each a random UUID made on first use and kept in
 * SharedPreferences across starts: the current app id and, for the old header, a second one.
 */
public class UserId {

	private static final String PREF_NAME = "cylibrary_user_id";
	private static final String KEY_APP_ID = "app_id";
	// The older id form is a second random UUID kept the same way as the app id.
	private static final String KEY_UUID = "uuid";

	public static String getAppId(Context context) {
		return getOrCreate(context, KEY_APP_ID);
	}

	public static String getAppIdWithPopGate(Context context) {
		return Popgate.encode(getAppId(context));
	}

	public static String getUuidWithPopGate(Context context) {
		return Popgate.encode(getOrCreate(context, KEY_UUID));
	}

	private static synchronized String getOrCreate(Context context, String key) {
		SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		String id = preferences.getString(key, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			preferences.edit().putString(key, id).commit();
		}
		return id;
	}
}
