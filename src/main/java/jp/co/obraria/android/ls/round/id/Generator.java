package jp.co.obraria.android.ls.round.id;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import jp.co.obraria.android.ls.round.Content;

/**
 * Makes this install's LS Round identify for a content once and keeps it in external storage, so
 * that it survives reinstalls.
 * <p>
 * Layout (read back by {@link jp.co.obraria.android.ls.round.storage.Reader}): one file per
 * content, {@code <external storage>/.lsround/<locale>_<platform>_<contentsCode>}, holding the JSON
 * {@code {"identify":<random UUID>,"locale":..,"platform":..,"contentsCode":..,"createdAt":<millis>}};
 * the file name this app uses is noted in the SharedPreferences {@code jp.co.obraria.android.ls.round},
 * key {@code content_key}.
 */
public class Generator {

	// storage.Reader finds the identify through these names.
	public static final String DIR_NAME = ".lsround";
	public static final String PREFS_NAME = "jp.co.obraria.android.ls.round";
	public static final String PREFS_KEY_CONTENT = "content_key";

	private Generator() {
	}

	/**
	 * Ends at once with {@code onEndGenerateIdentify(0)} when the identify of the content is already
	 * kept; otherwise calls {@code onStartGenerateIdentify}, writes a new identify on a background
	 * thread and ends on the main thread with {@code onEndGenerateIdentify(1)} (0 if writing failed).
	 * 
	 * @param encoder not used here: the identify is kept plain and encrypted when read
	 */
	public static void generate(Context context, Encoder encoder, final Content content, final LsidHandler handler) {
		final Context appContext = context.getApplicationContext();
		final String contentKey = content.getLocale() + "_" + content.getPlatform() + "_" + content.getContentsCode();
		final File dir = new File(Environment.getExternalStorageDirectory(), DIR_NAME);
		final File file = new File(dir, contentKey);

		if (file.exists()) {
			saveContentKey(appContext, contentKey);
			handler.onEndGenerateIdentify(0);
			return;
		}

		handler.onStartGenerateIdentify(context);
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				int bonus = 0;
				try {
					JSONObject json = new JSONObject();
					json.put("identify", UUID.randomUUID().toString());
					json.put("locale", content.getLocale());
					json.put("platform", content.getPlatform());
					json.put("contentsCode", content.getContentsCode());
					json.put("createdAt", System.currentTimeMillis());

					dir.mkdirs();
					FileOutputStream out = new FileOutputStream(file);
					try {
						out.write(json.toString().getBytes("UTF-8"));
					} finally {
						out.close();
					}
					saveContentKey(appContext, contentKey);
					bonus = 1;
				} catch (IOException | JSONException e) {
					file.delete();
				}

				final int result = bonus;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						handler.onEndGenerateIdentify(result);
					}
				});
			}
		}).start();
	}

	private static void saveContentKey(Context context, String contentKey) {
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString(PREFS_KEY_CONTENT, contentKey).commit();
	}
}
