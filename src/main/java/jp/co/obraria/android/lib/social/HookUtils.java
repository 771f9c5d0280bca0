package jp.co.obraria.android.lib.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Message;
import android.text.ClipboardManager;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import jp.co.obraria.android.lib.cylibrary.log.ApplicationLogManager;
import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.lib.cylibrary.misc.PackageUtil;
import jp.co.obraria.android.lib.cylibrary.notification.NotificationUtilities;
import jp.co.obraria.android.lib.cylibrary.tracker.TrackerWrapper;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class HookUtils {

	static void hookApplication(Activity activity, String url) {
		DLog.d(Consts.TAG, ""+url);
		HashMap<String, String> params = getParams(url);
		// getParams drops empty values, so "func=" counts as missing.
		if (params.containsKey("func") == false) return;
		String func = params.get("func");

		// Sets the tracker's context so the sendEvent calls below can log even when no earlier
		// init ran.
		TrackerWrapper.init(activity);
		
		if (func.equalsIgnoreCase("point")) {
			TrackerWrapper.sendEvent(Consts.GA_WEBVIEW_BUTTON_CATEGORY, Consts.GA_BUTTON_ACTION, params.get("inapp"), 1L);

			ApplicationLogManager.addLog(activity, Consts.TAG_IAB, url);
			// The whole parameter map travels as msg.obj, and the cast requires a MainActivity.
			Message msg = new Message();
			msg.obj = params;
			((MainActivity)activity).handler.sendMessage(msg);
		}
		else if	(func.equalsIgnoreCase("mail")) {
			TrackerWrapper.sendEvent(Consts.GA_WEBVIEW_BUTTON_CATEGORY, Consts.GA_BUTTON_ACTION, Consts.GA_MAIL_LABEL, 1L);
			
			// Each of to, cc and bcc carries one address string, wrapped in a one-element array as
			// those extras expect.
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (params.containsKey("to")) {
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] { params.get("to") });
			}
			if (params.containsKey("cc")) {
				intent.putExtra(Intent.EXTRA_CC, new String[] { params.get("cc") });
			}
			if (params.containsKey("bcc")) {
				intent.putExtra(Intent.EXTRA_BCC, new String[] { params.get("bcc") });
			}
			if (params.containsKey("subject")) {
				intent.putExtra(Intent.EXTRA_SUBJECT, params.get("subject"));
			}
			if (params.containsKey("body")) {
				intent.putExtra(Intent.EXTRA_TEXT, params.get("body"));
			}
			activity.startActivity(intent);
		} 
		else if	(func.equalsIgnoreCase("browser")) {
			TrackerWrapper.sendEvent(Consts.GA_WEBVIEW_BUTTON_CATEGORY, Consts.GA_BUTTON_ACTION, Consts.GA_BROWSER_LABEL, 1L);

			if (params.containsKey("url")) {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(params.get("url"))));
			}
		}
		else if	(func.equalsIgnoreCase("copy")) {
			TrackerWrapper.sendEvent(Consts.GA_WEBVIEW_BUTTON_CATEGORY, Consts.GA_BUTTON_ACTION, Consts.GA_COPY_LABEL, 1L);
			
			if (params.containsKey("text")) {
				// This is the older text-only clipboard API; the toast formats the copied text
				// into a resource string.
				ClipboardManager cmb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
				cmb.setText(params.get("text"));
				Toast.makeText(activity, activity.getString(R.string.lib_social_copied_to_clipboard, params.get("text")), Toast.LENGTH_SHORT).show();
			}
		}
		else if	(func.equalsIgnoreCase("push")) {
			TrackerWrapper.sendEvent(Consts.GA_WEBVIEW_BUTTON_CATEGORY, Consts.GA_BUTTON_ACTION, Consts.GA_PUSH_LABEL, 1L);
			
			NotificationUtilities.launchPerfActivity(activity);
		}
		else if	(func.equalsIgnoreCase("getlogs")) {
			Utils.sendAppLog(activity);
		}
		else if	(func.equalsIgnoreCase("asyncInapp")) {
			Message msg = new Message();
			msg.obj     = "asyncInapp";
		}
		else if	(func.equalsIgnoreCase("line")) {
			if (PackageUtil.isInstalled(activity, Consts.LINE_PACKAGE_NAME)) {
				Intent i = new Intent();
				i.setAction(Intent.ACTION_VIEW);
				try {
					// URLEncoder turns spaces into '+', and a missing text parameter gives an
					// empty message.
					i.setData(Uri.parse("line://msg/text/" + URLEncoder.encode(params.containsKey("text") ? params.get("text") : "", "utf8")));
				} catch (UnsupportedEncodingException e) {
					Consts.saveException(e);
				}

				// Checking first avoids the ActivityNotFoundException that startActivity throws
				// when no app accepts the intent.
				if(checkImplicitIntent(activity, i) == true){
					activity.startActivity(i);
				} else {
					 Toast.makeText(activity, activity.getString(R.string.lib_social_line_Unusable_message), Toast.LENGTH_SHORT).show();
				}
			} else {
				 Toast.makeText(activity, activity.getString(R.string.lib_social_line_not_installed_message), Toast.LENGTH_SHORT).show();
			}
		}
		else if	(func.equalsIgnoreCase("tapjoy")) {
			Consts.mMessageSender.notifyHandlers(activity, MessageSender.TAPJOY, params);
		}
		
	}

	/**
	 * Splits each decoded "name=value" pair at its first '=' only, so values may contain '='.
	 * Empty values are skipped, and a repeated name keeps its last value:
	 * "func=mail&to=a&to=b&subject=" gives {func=mail, to=b}.
	 */
	private static HashMap<String, String> getParams(String url) {
		URI uri = URI.create(url);
		List<NameValuePair> params = URLEncodedUtils.parse(uri, "UTF-8");
	    HashMap<String, String> map = new HashMap<String, String>();
		for(int i=0; i<params.size(); i++) {
			String param[] = params.get(i).toString().split("=", 2);
			DLog.d(Consts.TAG, ""+params.get(i).toString());
			if(param.length != 2 || param[1].length() <= 0) continue;
			map.put(param[0], param[1]);
			DLog.d(Consts.TAG, ""+params.get(i).toString());
		}
		return map;
	}

	public static boolean checkImplicitIntent(Context context, Intent intent)
	{
		final PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
		// True when at least one activity resolves the intent.
		return list.size() > 0;
	}
}
