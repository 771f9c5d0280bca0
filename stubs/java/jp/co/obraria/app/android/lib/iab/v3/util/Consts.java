// STAND-IN for the in-app billing library's jp.co.obraria.app.android.lib.iab.v3.util.Consts.
// This is a stand-in, not the real library: the store's billing service cannot be had in this build.
package jp.co.obraria.app.android.lib.iab.v3.util;

/**
 * Settings of the billing stand-in: the debug switch and the SharedPreferences file that
 * records which orders were already sent to the server.
 */
public class Consts {

	/** Same file as the app's own Consts.SP_FILE_NAME; keys are order ids, values true once sent. */
	public static final String SP_FILE_NAME = "for_in_app";

	static boolean sDebugMode = false;

	/** When on, IabUtilities also logs each listener call. */
	public static void setDebugMode(boolean debugMode) {
		sDebugMode = debugMode;
	}
}
