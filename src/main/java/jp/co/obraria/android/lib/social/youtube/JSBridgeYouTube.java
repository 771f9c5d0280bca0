package jp.co.obraria.android.lib.social.youtube;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.MessageSender;

/**
 * JS bridge "android_youtube": the page asks the app's handlers to play a YouTube movie.
 */
public class JSBridgeYouTube {

	private Context mContext;

	public JSBridgeYouTube(Context context, WebView webview) {
		mContext = context;
	}

	/**
	 * Sends YOUTUBE_MOVIE_START with the movie id under "movieId" to the registered handlers.
	 */
	@JavascriptInterface
	public void startMovie(final String movieId) {
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("movieId", movieId);
				Consts.getMessageSender().notifyHandlers(mContext, MessageSender.YOUTUBE_MOVIE_START, params);
			}
		});
	}
}
