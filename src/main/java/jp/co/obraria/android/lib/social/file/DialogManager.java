package jp.co.obraria.android.lib.social.file;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.WebView;

/**
 * Shows the message while AsyncDownloadTask fetches the zip at url and checks it against hash;
 * the page then goes to redirect when the files are in place, to error otherwise.
 */
public class DialogManager {

	private Context mContext;
	private WebView mWebView;
	private String mMessage;
	private String mUrl;
	private String mRedirect;
	private String mError;
	private String mHash;
	private ProgressDialog mProgressDialog;

	public DialogManager(Context context, WebView webView, String message, String url,
			String redirect, String error, String hash) {
		mContext = context;
		mWebView = webView;
		mMessage = message;
		mUrl = url;
		mRedirect = redirect;
		mError = error;
		mHash = hash;
	}

	public void startDownloadDialog() {
		final AsyncDownloadTask task = new AsyncDownloadTask(mContext, this);
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage(mMessage);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Back cancels the download; the task then ends it through onCancelled.
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				task.cancel(true);
			}
		});
		mProgressDialog.show();
		task.execute(mUrl, mHash);
	}

	public void setResult(boolean result) {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		mWebView.loadUrl(result ? mRedirect : mError);
	}

	public void showErrorDialog() {
		setResult(false);
		new AlertDialog.Builder(mContext)
				.setMessage("The download failed. Please try again.")
				.setPositiveButton("OK", null)
				.show();
	}
}
