/*
 * Static helpers that read the app's version name with a fallback, post the collected application
 * log to a log endpoint, and choose the main activity class from manifest metadata. sendAppLog
 * calls getVersionName to build its user agent, so a failed version lookup still yields a request
 * that carries the fallback version. getVersionName and getMainActivityClass record their caught
 * exceptions through Consts.saveException and return a default instead of throwing.
 */
package jp.co.obraria.android.lib.social;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import jp.co.obraria.android.lib.cylibrary.http.AsyncHttpClient;
import jp.co.obraria.android.lib.cylibrary.http.AsyncHttpResponseHandler;
import jp.co.obraria.android.lib.cylibrary.http.RequestParams;
import jp.co.obraria.android.lib.cylibrary.id.UserId;
import jp.co.obraria.android.lib.cylibrary.launcher.CyLauncherManager;
import jp.co.obraria.android.lib.cylibrary.log.ApplicationLogManager;
import jp.co.obraria.android.lib.cylibrary.log.DLog;

import org.apache.http.Header;

@SuppressLint({ "WorldReadableFiles", "WorldWriteableFiles" })
public class Utils {

	// Returns the installed package's versionName; any exception during the lookup is recorded and
	// logged, and the fixed value "1.0" is returned instead.
	public static String getVersionName(Context context) {
		String v;
		try {
			v = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
		} catch (Exception e) {
			Consts.saveException(e);
			v = "1.0";
			ApplicationLogManager.addLog(context, Consts.TAG_IAB, "Utils#getVersionName() Exception: " + e.getMessage());
		}
		return v;
	}

	// Sends all stored log entries, as the Base64-encoded JSON string from ApplicationLogManager,
	// in form parameter q of a POST to Consts.LOG_API. The call returns at once; the handler shows
	// a short toast on success and does nothing on failure.
	public static void sendAppLog(final Context context) {
		String encodedString = ApplicationLogManager.getAllLogsJsonStringBase64Encoded(context);
		RequestParams params = new RequestParams();
		params.put("q", encodedString);
		AsyncHttpClient client = new AsyncHttpClient();
		// The user agent is the launcher's agent, then Consts.UA_SUFFIX, then this app's version
		// name, so a failed lookup appends "1.0".
		client.setUserAgent(CyLauncherManager.getInstance().getUserAgent() + Consts.UA_SUFFIX + Utils.getVersionName(context));
		client.addHeader("X-CY-IDENTIFY", UserId.getAppIdWithPopGate(context));
		DLog.d(Consts.TAG, "ua:"  + CyLauncherManager.getInstance().getUserAgent());
		DLog.d(Consts.TAG, "Consts.LOG_API: " + Consts.LOG_API);
		DLog.d(Consts.TAG, "encodedString: " + encodedString);
		client.post(Consts.LOG_API, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				DLog.d("SENDLOG_RESULT", "statusCode: " + statusCode);
				DLog.d("SENDLOG_RESULT", "content: " + new String(responseBody));
				// The toast uses the captured context, which is why the parameter is final.
				Toast.makeText(context, R.string.lib_social_sent_applog, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			}
		});
	}

	/**
	 * <pre>
	 * AndroidManifest.xmlのapplicationタグのmetadata内に
	 * 以下の属性があるとき、自動的にそのクラスへと変更する。
	 * タグがない場合は、MainActivity.java
	 * 
	 * 例)
	 * <meta-data android:name="customMainActivity"
	 * android:value="com.mygame.subpackage.AnotherMainActivity" />
	 * </pre>
	 * 
	 * @param context
	 */
	public static Class<?> getMainActivityClass(Context context) {
		try {
			ApplicationInfo metaDataInfo = context.getPackageManager().
					getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			Bundle bundle = metaDataInfo.metaData;
			if (bundle != null) {
				// Keys are compared ignoring case, so "customMainActivity" and
				// "CUSTOMMAINACTIVITY" both match; the first match wins, and its string value must
				// be a fully qualified class name.
				for (String key : bundle.keySet()) {
					if (key.equalsIgnoreCase("custommainactivity")) {
						return Class.forName(bundle.getString(key));
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			Consts.saveException(e);
			DLog.e(Consts.TAG, e.getMessage());
		} catch (ClassNotFoundException e) {
			Consts.saveException(e);
			DLog.e(Consts.TAG, e.getMessage());
		}
		// Reached when there is no metadata, no matching key, or a caught lookup or class-loading
		// failure.
		return MainActivity.class;
	}
}
