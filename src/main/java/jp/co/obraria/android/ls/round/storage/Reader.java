package jp.co.obraria.android.ls.round.storage;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import jp.co.obraria.android.ls.round.id.Encoder;
import jp.co.obraria.android.ls.round.id.Generator;

/**
 * Reads the LS Round identify kept by {@link jp.co.obraria.android.ls.round.id.Generator} (the file
 * named by the {@code content_key} note in the SharedPreferences {@code jp.co.obraria.android.ls.round})
 * and gives the advertising-id info.
 */
public class Reader {

	private Reader() {
	}

	/**
	 * @return the kept identify record (as {@link #getLsIdentifyV2}) encrypted with the encoder, or
	 *         "" when none is kept
	 */
	public static String getLsIdentify(Context context, Encoder encoder) {
		String identify = getLsIdentifyV2(context);
		if (identify.length() == 0) {
			return "";
		}
		return encoder.encrypt(identify);
	}

	/**
	 * @return the kept identify record, the JSON text of its file, or "" when none is kept
	 */
	public static String getLsIdentifyV2(Context context) {
		String contentKey = context.getSharedPreferences(Generator.PREFS_NAME, Context.MODE_PRIVATE)
				.getString(Generator.PREFS_KEY_CONTENT, null);
		if (contentKey == null) {
			return "";
		}
		File file = new File(new File(Environment.getExternalStorageDirectory(), Generator.DIR_NAME), contentKey);
		try {
			FileInputStream in = new FileInputStream(file);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * Stand-in for the advertising-id info: no advertising-id service (Google Play services) can be
	 * had here, so this always tells an empty id with ad tracking limited.
	 * 
	 * @return {@code {"adid":"","lat":true}}
	 */
	public static String getAdIdInfo(Context context) {
		return "{\"adid\":\"\",\"lat\":true}";
	}
}
