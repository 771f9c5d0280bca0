/*
 * Controls URL loading in the WebView of a MainActivity. shouldOverrideUrlLoading first hands
 * custom schemes to the app. It then updates toolbar buttons, clears the cache on logout, reloads
 * unparsable URLs in encoded form and attaches extra headers from Consts. The page callbacks keep
 * an error flag across a load so onPageFinished can show the reload layout. Each finished page is
 * reported to TrackerWrapper, either whole or reduced by the configured URL patterns.
 */
package jp.co.obraria.android.lib.social;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.obraria.android.lib.cylibrary.log.ApplicationLogManager;
import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.lib.cylibrary.misc.PackageUtil;
import jp.co.obraria.android.lib.cylibrary.tracker.TrackerWrapper;

import org.apache.http.client.utils.URLEncodedUtils;

public class CyWebViewClient extends WebViewClient {
	private static String mFailedUrl;
	private boolean mHasError;
	private MainActivity mActivity;

	/**
	 * The activity must be a MainActivity or the cast throws ClassCastException.
	 */
	public CyWebViewClient(Activity activity) {
		mActivity = (MainActivity) activity;
		TrackerWrapper.init(mActivity);
	}

	/**
	 * Returning true means the URL was handled here; false lets the WebView load it normally. The
	 * scheme checks run in order, and the first match wins.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		DLog.d(Consts.TAG, "URL::"+url);
        if (url.equals("track://")) {
			DLog.d(Consts.TAG, "++++++++TUTORIAL FINISHED++++++++");
			Consts.mMessageSender.notifyHandlers(mActivity, MessageSender.URL_TRACK, null);

			return true;

        } else if (url.startsWith("application://")) {
        	ApplicationLogManager.addLog(mActivity, Consts.TAG_IAB, url);
        	
        	HookUtils.hookApplication(mActivity, url);
        	return true;

		}else if (url.startsWith("mailto:")) {
			Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            mActivity.startActivity(i);
            return true;

		} else if (url.startsWith("market://")) {
			PackageUtil.launchActivity(mActivity, url);
			return true;

		}

		// checkButtonStatus returns true to disable, so toolbar=off, /tutorial or /try/ turn the
		// buttons off unless toolbar=on also appears.
		if (Consts.isControlToolBarDisplay()) {
			if (checkButtonStatus(url)) {
				setEnabled(false);
			} else {
				setEnabled(true);
			}
		}

		// logout=1 の場合はキャッシュをクリアする
		if (url.indexOf("logout=1") > -1) view.clearCache(true);
		// URL that cannot be parsed is reloaded with its url= parameter encoded
		try {
			// URI.create throws IllegalArgumentException on syntax it rejects, such as an
			// unescaped space. Such URLs are loaded again with their url= tail encoded and
			// reported as handled.
			URI uri = URI.create(url);
			URLEncodedUtils.parse(uri, "UTF-8");
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			Consts.saveException(e);
			view.loadUrl(encodeUrl(url));
			return true;
		}


		Map<String, String> extraHeaders = Consts.getExtraHeaders();
		if (extraHeaders != null && extraHeaders.size() > 0) {
			DLog.d(Consts.TAG, "CyWebViewClient : add custom headers = " + extraHeaders);
			// The headers are applied by loading here and returning true, in place of the
			// WebView's own load.
			view.loadUrl(url, extraHeaders);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Only the text after the first "url=" is encoded, and only when it contains '='. For example,
	 * "p?url=a?b=c" becomes "p?url=a%3Fb%3Dc". Null, empty, or tails without '=' come back
	 * unchanged.
	 */
	public String encodeUrl(String url) {
		if (url == null || url.length() == 0) {
			return url;
		}

		String encodedStr = null;
		int pos = url.indexOf("url=");
		if (pos != -1) {
			pos = pos + "url=".length();
			String checkTarget = url.substring(pos);
			if (checkTarget.indexOf("=") != -1) {
				try {
					encodedStr = URLEncoder.encode(checkTarget, "utf-8");
					url = url.substring(0, pos) + encodedStr;
				} catch(UnsupportedEncodingException e) {
					Consts.saveException(e);
				}
			}
		}
		return url;
	}

	private boolean checkButtonStatus (String url) {
		if(url.indexOf("toolbar=on")>-1) return false;
		if(url.indexOf("toolbar=off")>-1 || url.indexOf("/tutorial")>-1 || url.indexOf("/try/")>-1) return true;
		return false;
	}

	private void setEnabled (boolean enabled) {
		mActivity.findViewById(R.id.lib_social_01).setEnabled(enabled);
		mActivity.findViewById(R.id.lib_social_02).setEnabled(enabled);
		mActivity.findViewById(R.id.lib_social_03).setEnabled(enabled);
		if (Consts.canHelpButtonBeOff) {
			mActivity.findViewById(R.id.lib_social_04).setEnabled(enabled);
		}
	}


	@Override
	public void onPageStarted(WebView webView, String url, Bitmap favicon) {
		// A start of the URL that last failed clears the remembered failure but keeps the error
		// flag; any other start clears the flag.
		if (url.equals(mFailedUrl)) {
			mFailedUrl = null;
		} else {
			mHasError = false;
		}
	}

	@Override
	public void onPageFinished(WebView webView, String url) {
		trackURLIfNeeded(url);
		mActivity.setReloadLayoutVisibility(mHasError);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		mFailedUrl = failingUrl;
		mHasError = true;
	};

	/**
	 * Cuts everything through the first ".jp/", so a URL ending in "host.jp/top?x=1" becomes
	 * "top?x=1"; other URLs are returned whole.
	 */
	private String removeHost(String url) {
		int pos = url.indexOf(".jp/");
		if (pos > -1) {
			pos += 4;
			url = url.substring(pos);
		}
		return url;
	}

	/**
	 * Gives the parameter names sorted and deduplicated: "b=2&a=1&b=3" yields {a, b}.
	 */
	public TreeSet<String> getQuerySet(String qr) {
		String[] params = qr.split("&");
		TreeSet<String> keySet = new TreeSet<String>();
		for (String param : params) {
			String[] name = param.split("=");
			if(name.length > 0 ) {
				keySet.add(name[0]);
			}
		}
		return keySet;
	}

	/**
	 * Rebuilds the URL as its encoded path plus the sorted names, each with its first decoded
	 * value: "top?b=2&a=1" becomes "top?a=1&b=2".
	 */
	private String sortParameters(String url) {
		Uri uri = Uri.parse(url);
		String qr = uri.getQuery();
		if (qr == null || qr.length() == 0) {
			return url;
		}
		Set<String> set = getQuerySet(qr);
		if (set.size() == 0) {
			return url;
		} else {
			int pos = 0;
			String path = uri.getEncodedPath() + "?";
			for (String key : set) {
				if (pos != 0) {
					path += "&";
				}
				path += key + "=" + uri.getQueryParameter(key);
				pos++;
			}
			return path;
		}
	}

	private void trackURLIfNeeded(String url) {
        url = removeHost(url);
		// With no patterns, the host-stripped URL is sent as an event. Otherwise the first pattern
		// in list order with a usable match sends a view.
		if (Consts.urlPatternToSendList.size() == 0) {
			TrackerWrapper.sendEvent(Consts.GA_NORMAL_URL_CATEGORY, Consts.GA_NORMAL_URL_ACTION, url, 1);
        } else {
        	for (Pattern pattern : Consts.urlPatternToSendList) {
        		Matcher matcher = pattern.matcher(url);

    			String matchedUrl = "";
            	int cpt = 0;
            	// The first match becomes the path and later matches become parameters, so "top",
            	// "a=1" and "b=2" build "top?a=1&b=2". A first match containing '=' leaves cpt at
            	// 0, and the next pattern is tried.
            	while (matcher.find()) {
                    String matched = matcher.group();
                    if (cpt == 0) {
                    	if (matched.contains("=")) {
                    		break;
                    	} else {
                            matchedUrl += matched;
                    	}
                    } else if (cpt == 1) {
                        matchedUrl += "?" + matched;
                    } else {
                        matchedUrl += "&" + matched;
                    }
                    cpt++;
                }
            	if (cpt > 0) {
            		String sorted = sortParameters(matchedUrl);
            		if(sorted != null){
            			// Trims a single trailing separator so the view name does not end in '?'
            			// or '&'.
            			if(sorted.endsWith("?") || sorted.endsWith("&")){
                			sorted = sorted.substring(0, sorted.length()-1);
                		}
            			DLog.d(Consts.TAG, "ga will track url: " + sorted);
                		TrackerWrapper.sendView(sorted);
            		}
            		break;
            	}
            }
		}
	}

}
