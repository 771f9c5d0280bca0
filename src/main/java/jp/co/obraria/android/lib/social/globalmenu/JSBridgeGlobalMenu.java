/*
 * Exposes methods that page JavaScript can call to control the native global menu bar of a
 * MainActivity. Each call comes in off the UI thread, so its work is posted to the UI thread with
 * runOnUiThread. The menu buttons come from the shared Consts.mGLOBALMenuModelArray, looked up by
 * resource id. changeEachButtonsStatus reports back to the page by loading javascript:Success() or
 * javascript:Error(...) URLs through wrapLoadUrl.
 */
package jp.co.obraria.android.lib.social.globalmenu;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.MainActivity;
import jp.co.obraria.android.lib.social.R;

public class JSBridgeGlobalMenu {

	private MainActivity mActivity;
	private Context mContext;
	private WebView mWebview;

	/**
	 * The context must be a MainActivity, otherwise the cast throws ClassCastException.
	 */
	public JSBridgeGlobalMenu(Context context, WebView webview) {
		mContext = context;
		mActivity = (MainActivity) context;
		mWebview = webview;
	}

	@JavascriptInterface
	public void changeAllButtonsStatus(final String isEnabledString) {
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Every value except exactly "false" enables the buttons, including null, "False"
				// and the empty string.
				boolean isEnabled = (isEnabledString == null || !isEnabledString.equals("false"));
				GlobalMenuModel[] menuArray = Consts.mGLOBALMenuModelArray;
				for (GlobalMenuModel model : menuArray) {
					mActivity.findViewById(model.getResourceId()).setEnabled(isEnabled);
				}
			}
		});
	}

	/**
	 * Make buttons enabled/disabled
	 * 
	 * ex) changeEachButtonsStatus("0,3,5")  then buttons => #0: ON
	 *                                                       #1: OFF
	 *                                                       #2: OFF
	 *                                                       #3: ON
	 *                                                       #4: OFF
	 *                                                       #5: ON
	 *                                                       #6: OFF
	 * 
	 * @param enabledIndexes String
	 * comma-separated indexes of the buttons to enable
	 */
	@JavascriptInterface
	public void changeEachButtonsStatus(final String enabledIndexes) {
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (enabledIndexes != null) {
					// Accepts only digits separated by single commas, e.g. "0,3,5"; spaces, empty
					// items or a trailing comma are rejected with error code 1.
					Pattern filter = Pattern.compile("^[0-9]+(,[0-9]+)*$");
					Matcher matcher = filter.matcher(enabledIndexes);
					if (matcher.find()) {
						String[] strArray = enabledIndexes.split(",", 0);
						ArrayList<String> strList = new ArrayList<String>(Arrays.asList(strArray));
						for (int i = 0; i < Consts.mGLOBALMenuModelArray.length; i++) {
							// Indexes are compared as strings, so "03" does not enable button 3.
							// Indexes past the end of the array are ignored.
							boolean isEnabled = strList.indexOf(String.valueOf(i)) != -1;
							mActivity.findViewById(Consts.mGLOBALMenuModelArray[i].getResourceId()).setEnabled(isEnabled);
						}
						// wrapLoadUrl posts again to the UI thread, so the callback runs after
						// this runnable has finished.
						wrapLoadUrl("javascript:Success()");
					} else {
						wrapLoadUrl("javascript:Error('{code:1,message:InvalidParameter}')");
					}
				} else {
					wrapLoadUrl("javascript:Error('{code:0,message:NullParameter}')");
				}
			}
		});
	}

	/**
	 * Loads the url in the webview on the UI thread
	 * 
	 * @param url String
	 */
	private void wrapLoadUrl(final String url) {
		if (mContext != null) {
			((Activity) mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (url != null && mWebview != null) {
						mWebview.loadUrl(url);
					}
				}
			});
		}
	}

	/**
	 * Hides the globalmenu
	 */
	@JavascriptInterface
	public void hideGlobalMenu() {
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Animation anim = AnimationUtils.loadAnimation(mActivity,
						R.anim.hide_animation);
				LinearLayout globalmenu = (LinearLayout) mActivity
						.findViewById(R.id.globalmenu);
				// The visibility checks make repeated hide or show calls do nothing, so an
				// animation does not start again on a menu already in that state.
				if (globalmenu.getVisibility() == View.VISIBLE) {
					globalmenu.startAnimation(anim);
					globalmenu.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Shows the globalmenu
	 */
	@JavascriptInterface
	public void appearGlobalMenu() {
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Animation anim = AnimationUtils.loadAnimation(mActivity,
						R.anim.appear_animation);
				LinearLayout globalmenu = (LinearLayout) mActivity
						.findViewById(R.id.globalmenu);
				if (globalmenu.getVisibility() == View.GONE) {
					globalmenu.startAnimation(anim);
					globalmenu.setVisibility(View.VISIBLE);
				}
			}
		});
	}
}
