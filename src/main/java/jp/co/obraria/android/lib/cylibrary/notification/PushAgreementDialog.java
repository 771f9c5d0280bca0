package jp.co.obraria.android.lib.cylibrary.notification;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.WebView;

/**
 * Terms dialog: a WebView showing url with an "Agree" button. Once agreed, the version is kept
 * in preferences and the dialog is not shown again for that version.
 */
public class PushAgreementDialog {

	/** Preference file and key holding the last agreed version. */
	public static final String PREF_NAME = "cylibrary_push_agreement";
	public static final String KEY_AGREED_VERSION = "agreed_version";

	/** Told when the user has agreed. */
	public interface DismissHooker {
		void handleDismiss();
	}

	private final Activity mActivity;
	private final int mVersion;
	private final String mUrl;
	private final DismissHooker mHooker;
	private AlertDialog mDialog;

	public PushAgreementDialog(Activity activity, int version, String url, DismissHooker hooker) {
		mActivity = activity;
		mVersion = version;
		mUrl = url;
		mHooker = hooker;
	}

	/**
	 * Shows the dialog and returns true when this version has not been agreed yet; returns false
	 * otherwise, and the caller goes on itself.
	 */
	public boolean showAgreement() {
		if (mActivity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
				.getInt(KEY_AGREED_VERSION, 0) == mVersion) {
			return false;
		}
		WebView webView = new WebView(mActivity);
		webView.loadUrl(mUrl);
		mDialog = new AlertDialog.Builder(mActivity)
				.setView(webView)
				.setCancelable(false)
				.setPositiveButton("Agree", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						mActivity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
								.putInt(KEY_AGREED_VERSION, mVersion).commit();
						mHooker.handleDismiss();
					}
				}).show();
		return true;
	}

	/** Dismisses the dialog if it is showing; the next showAgreement shows it again. */
	public void onPause() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}
}
