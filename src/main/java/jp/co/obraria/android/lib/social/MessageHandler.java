package jp.co.obraria.android.lib.social;

import android.content.Context;

import java.util.Map;

/**
 * Receives the codes of MessageSender from the screens that send them.
 */
public interface MessageHandler {
	public void handleMessage(Context activity, int message, Map<String, String> map);
}
