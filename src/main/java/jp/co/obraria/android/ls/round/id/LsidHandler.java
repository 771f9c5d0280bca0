package jp.co.obraria.android.ls.round.id;

import android.content.Context;

/**
 * Callback of {@link Generator}: told when a new identify starts being generated and when
 * generation ends.
 */
public interface LsidHandler {

	/**
	 * Called on the main thread before a new identify is generated (not called when one is
	 * already kept).
	 */
	public void onStartGenerateIdentify(Context context);

	/**
	 * Called on the main thread when generation ends.
	 * 
	 * @param bonus 1 when a new identify was made, 0 when one was already kept or it could not
	 *            be written
	 */
	public void onEndGenerateIdentify(int bonus);
}
