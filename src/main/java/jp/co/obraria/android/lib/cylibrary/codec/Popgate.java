package jp.co.obraria.android.lib.cylibrary.codec;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * The wire encoding of the game server's "q" parameter and of the ids in request headers: the
 * UTF-8 bytes in URL-safe Base64 without padding or line breaks.
 */
public class Popgate {

	public static String encode(String text) {
		if (text == null) {
			return "";
		}
		return Base64.encodeToString(text.getBytes(Charset.forName("UTF-8")),
				Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
	}
}
