/*
 * Hosts a full-screen WebView for the app's web pages, with a native bottom menu sized to the
 * screen width, JavaScript bridges for sound, menu, video, analytics and partner calls, and Google
 * Play in-app billing. onCreate picks the layout, sizes the menu and starts billing. onResume
 * builds the reload controls and the WebView once, then loads any push link, resumes sound and may
 * launch the opening video. A purchase starts when a Message carrying a parameter map reaches
 * handler. The billing listener then either posts the encoded result into the page's result URL or
 * sends it to the billing API, and both paths report the transaction and notify the registered
 * handlers. The request map and developer payload are kept in fields so the later asynchronous
 * purchase callback can read them.
 */
package jp.co.obraria.android.lib.social;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.StringWriter;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.co.obraria.android.lib.cylibrary.codec.Popgate;
import jp.co.obraria.android.lib.cylibrary.http.AsyncHttpClient;
import jp.co.obraria.android.lib.cylibrary.http.AsyncHttpResponseHandler;
import jp.co.obraria.android.lib.cylibrary.http.RequestParams;
import jp.co.obraria.android.lib.cylibrary.id.UserId;
import jp.co.obraria.android.lib.cylibrary.launcher.CyLauncherManager;
import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.lib.cylibrary.notification.NotificationUtilities;
import jp.co.obraria.android.lib.cylibrary.tracker.TrackerWrapper;
import jp.co.obraria.android.lib.social.globalmenu.GlobalMenuModel;
import jp.co.obraria.android.lib.social.globalmenu.JSBridgeGlobalMenu;
import jp.co.obraria.android.lib.social.sendToAppDriver.JSBridgeSendToAppDriver;
import jp.co.obraria.android.lib.social.sendToGA.JSBridgeSendToGA;
import jp.co.obraria.android.lib.social.sendToParty.JSBridgeSendToParty;
import jp.co.obraria.android.lib.social.sound.JSBridge;
import jp.co.obraria.android.lib.social.sound.JSBridgeCrypt;
import jp.co.obraria.android.lib.social.youtube.JSBridgeYouTube;
import jp.co.obraria.android.ls.round.id.Encoder;
import jp.co.obraria.android.ls.round.storage.Reader;
import jp.co.obraria.app.android.lib.iab.v3.util.IabUtilities;
import jp.co.obraria.app.android.lib.iab.v3.util.Purchase;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

	// for sound files
	private SoundPool mSoundPool;
	/**
	 * Id returned by SoundPool.load in initSESound and played by onButtonClick; it is only
	 * meaningful while the pool that loaded it is alive, and onStop releases that pool.
	 */
	private int mSoundId;
	/**
	 * Set in setUpWebView only when Consts.isPlaySound() is true, so it stays null otherwise; the
	 * lifecycle methods check it before use.
	 */
	private JSBridge mJSBridge = null;
	/**
	 * Registered under the same JavaScript name "android" as mJSBridge, only when plain sound is
	 * off and encrypted sound is on, so at most one of the two exists.
	 */
	private JSBridgeCrypt mJSBridgeCrypt = null;

	// for reload button
	private RelativeLayout mReloadLayout;
	/**
	 * The reload views are looked up by setUpReloadButton; setReloadLayoutVisibility and
	 * onClickReloadButton assume that has already run in onResume.
	 */
	private Button mReloadButton;
	private ProgressBar mProgressBar;

	// for GLOBALMENU
	private JSBridgeGlobalMenu mJSBridgeGlobalMenu = null;

	// for JSBridgeYouTube
	private JSBridgeYouTube mJSBridgeYouTube = null;

	// for JSBridgeSendToGA
	private JSBridgeSendToGA mJSBridgeSendToGA = null;

	// for mJSBridgeSendToAppDriver
	private JSBridgeSendToAppDriver mJSBridgeSendToAppDriver = null;

	// for mJSBridgeSendToParty
	private JSBridgeSendToParty mJSBridgeSendToParty = null;

	// for webview
	private WebView mWebView;
	/**
	 * Extra request headers sent with every loadUrl; they stay null until setUpWebView fills them,
	 * and that null check is also what triggers the one-time WebView setup.
	 */
	private HashMap<String, String>  mHeaders;

	// for google play billing
	HashMap<String, String> mBillingRequestParams = null;
	/**
	 * The "bid" value of the latest accepted request, handed to Play as the developer payload so
	 * it comes back in the Purchase.
	 */
	private String mDeveloperPayload;

	// for video playing
	private SharedPreferences sPrefs;

	// 課金リクエストを受け取り、アイテム購入を開始する
	public Handler handler = new Handler() {
		// msg.obj must be a HashMap<String,String>. A request needs a non-empty "inapp" item id
		// and a "bid" key, otherwise it returns without buying. The map is stored before these
		// checks, so even a rejected request replaces what the purchase listener reads later.
		// Example: {"inapp":"coin100","bid":"B1","url":...} buys coin100 with payload B1, and its
		// "url" later receives the result.
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if (msg == null) {
				return;
			}
			mBillingRequestParams = (HashMap<String, String>) msg.obj;
			if (mBillingRequestParams.containsKey("inapp")) {
				String itemId = mBillingRequestParams.get("inapp");
				if (TextUtils.isEmpty(itemId)) {
					return;
				}
				if (!mBillingRequestParams.containsKey("bid")) {
					return;
				}
				mDeveloperPayload = mBillingRequestParams.get("bid");
				DLog.d(Consts.TAG, "itemID: ".concat(itemId));
				DLog.d(Consts.TAG, "mDeveloperPlay = " + mDeveloperPayload);
				// Starts the Play purchase flow; its result comes back through onActivityResult,
				// then handleInAppResult, then the listener registered in initIab.
				IabUtilities.getUtilitiesObj().buyItem(MainActivity.this, itemId, mDeveloperPayload);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The six-button layout is used only when the configured button count equals
		// GLOBALMENU_SIX_BUTTON; any other count gets the default layout.
		int layoutId = R.layout.lib_social_activity_main;
		if (Consts.getGlobalmenuButtonNum() == Consts.GLOBALMENU_SIX_BUTTON) {
			layoutId = R.layout.lib_social_activity_six_button_main;
		}
		setContentView(layoutId);

		// set global menu size by screen size
		LinearLayout globalMenu = (LinearLayout) findViewById(R.id.globalmenu);

		Display display = getWindowManager().getDefaultDisplay();
		float screenWidth = 0;
		// Display.getSize is only available from HONEYCOMB_MR2, so older devices use the older
		// getWidth.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			screenWidth = display.getWidth();
		} else {
			Point size = new Point();
			display.getSize(size);
			screenWidth = size.x;
		}

		float globalMenuWidth = screenWidth;
		// The height scales the icon's height by the same factor as its width, which keeps the
		// icon's aspect ratio. Example: a 640x100 icon on a 1080-pixel screen gives 100 × 1080/640
		// = 168.75, cut to 168 by the int cast below.
		float globalMenuHeight = Consts.getGlobalMenuIconHeight() * (screenWidth / Consts.getGlobalMenuIconWidth());
		RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams ((int)globalMenuWidth, (int)globalMenuHeight);
		relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		globalMenu.setLayoutParams(relativeParams);

		// When the menu must not cover the page, the WebView is laid out above the menu instead of
		// filling the parent.
		if (!Consts.isWebViewOverlapGlobalMenu()) {
			RelativeLayout.LayoutParams webviewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			webviewParams.addRule(RelativeLayout.ABOVE, R.id.globalmenu);

			WebView webView = (WebView) findViewById(R.id.lib_social_webview);
			webView.setLayoutParams(webviewParams);
		}

		DLog.setDebuggable(Consts.isDebugable());
		NotificationUtilities.initAndRunNotification(this);

		Intent intent = getIntent();
		Uri data = intent.getData();

		// The tracker is initialized before the campaign is set; the campaign comes from the
		// launch intent's data URI, which is null on a normal launch.
		TrackerWrapper.init(getApplicationContext());
		TrackerWrapper.setCampaign(data);

		// These preferences hold the played-movie flag and are also read with orderId keys in the
		// purchase listener.
		sPrefs = getSharedPreferences(Consts.SP_FILE_NAME, MODE_PRIVATE);

		if (Consts.isPlaySound()) {
			// Makes the hardware volume keys adjust the music stream that the page sounds use.
			this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		}

		// initialize in-app-billing library
		if (!Consts.WITHOUT_USING_GL_PURCHASE) {
			// Billing is only set up when WITHOUT_USING_GL_PURCHASE is false; handler still
			// accepts requests either way.
			initIab();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {

		// The views must be set up first, because the push-link load below uses mWebView and
		// mHeaders.
		setUpReloadButton();
		setUpWebView();
		NotificationUtilities.sendPushInfo(this);

		String parameters = NotificationUtilities.parseParametersString(getIntent());
		// parseParametersString gives an empty string when the intent has no push parameters.
		// Otherwise PUSH_LINK plus those parameters is loaded, and on the first resume this comes
		// after the start page load issued inside setUpWebView.
		if ( ! "".equals(parameters)) {
			String link = Consts.PUSH_LINK + parameters;
			DLog.e(Consts.TAG, "the new url is " + link);
			DLog.e(Consts.TAG, "the top url is " + Consts.GLOBALMENU_00_LINK);
			mWebView.loadUrl(link, mHeaders);
		}

		// Sound is only resumed when the bridge reports that it was paused, so a first resume does
		// not start playback.
		if (Consts.isPlaySound() && mJSBridge != null && mJSBridge.isPaused) {
			mJSBridge.resumeAllSESoundFile();
			mJSBridge.resumeSoundFile();
		}

		if (Consts.isPlayedMenuSound()) {
			if (!Consts.getMenuSoundFileName().equals("")) {
				// The menu sound pool is rebuilt on every resume, because onStop releases it.
				initSESound(Consts.getMenuSoundFileName());
			}
		}

		super.onResume();

		// アプリ起動時のみ即時実行.
		boolean isPlayedMovie = sPrefs.getBoolean("played_movie_key", false);
		DLog.e(Consts.TAG, "isPlayedMovie is " + isPlayedMovie);
		// The opening video plays at most until it is recorded as played (see onActivityResult),
		// and never when the activity was started from the recovery button. When it launches,
		// ADJUST_ON_RESUME is not sent for this resume.
		if (Consts.IS_PLAYING_VIDEO && !isPlayedMovie && !getIntent().getBooleanExtra("isRecoveryButton", false)) {
			// 動画未再生の場合には即時にVideoPlayerActivity起動。
			Intent videoIntent = new Intent(this, VideoPlayerActivity.class);
			videoIntent.putExtra("videofilepath", "opening.mp4");
			videoIntent.setAction(Intent.ACTION_VIEW);
			// Request code 0; the result is routed in onActivityResult by responseCode only.
			startActivityForResult(videoIntent, 0);
		} else {
			/* 動画を再生しない場合はハンドラに通知する。 */
			Consts.mMessageSender.notifyHandlers(this, MessageSender.ADJUST_ON_RESUME, null);
		}
	}

	@Override
	protected void onPause() {
		// Sound is paused before super.onPause, and the handlers are told about the pause
		// afterwards.
		if (Consts.isPlaySound() && mJSBridge != null) {
			mJSBridge.pauseAllSEFile();
			mJSBridge.pauseSoundFile();
		}
		super.onPause();
		Consts.mMessageSender.notifyHandlers(this, MessageSender.ADJUST_ON_PAUSE, null);
	}

	@Override
	protected void onStop() {
		if (Consts.isPlaySound()) {
			if (mJSBridge != null) {
				mJSBridge.pauseAllSEFile();
				mJSBridge.pauseSoundFile();
			}
			// The pool is released and set to null here so that initSESound builds a new one on
			// the next resume.
			if (mSoundPool != null) {
				mSoundPool.release();
				mSoundPool = null;
			}
		}

		super.onStop();
	}

	@Override
	public void onDestroy() {
		DLog.d(Consts.TAG, "Destroying helper.");
		// Releases the billing helper that initIab started.
		IabUtilities.getUtilitiesObj().destory();
		super.onDestroy();
	}

	@Override
	public void onUserLeaveHint() {
		// Home ボタンを押された場合の処理
		// 現状何もなし
	}

	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent data) {
		// Any RESULT_CANCELED result, whatever its requestCode, is taken as the end of the video:
		// the flag is stored and the result is not passed to the billing helper. Every other
		// result goes to billing.
		if (responseCode == RESULT_CANCELED) {
			// 動画再生の完了処理
			sPrefs.edit().putBoolean("played_movie_key", true).commit();
		} else {
			if (data != null) {
				// Timestamp in the form yyyyMMdd HH:mm:ss, used only in the tracker event text.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
				// The raw purchase extras are logged to the tracker when either one is present.
				if (purchaseData != null || dataSignature != null) {
					TrackerWrapper.sendEvent("CYIabLibrary", "all data from Google Play", sdf.format(new Date()) + " purchaseData is " + purchaseData + " dataSignature is " + dataSignature, 1L);
				}
			}
			// The billing helper turns this result into a call on the OnItemsReturned listener.
			IabUtilities.getUtilitiesObj().handleInAppResult(requestCode, responseCode, data);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back moves back through the WebView history. With no history left it releases the bridge
		// sounds and finishes, then falls through to default and super.onKeyDown. Other keys go
		// straight to super.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (mWebView != null) {

					if (mWebView.canGoBack()) {
						mWebView.goBack();
						DLog.d(Consts.TAG, "" + mWebView.getUrl());
						// goBack()の直後にpostUrl()を呼ぶとWebViewがクラッシュする現象に対応
						try {
							Thread.sleep(100);
						} catch (InterruptedException e1) {
							Consts.saveException(e1);
						}
						return true;
					} else {
						// なければ halt
						if (mJSBridge != null) {
							// 音楽停止
							mJSBridge.releaseSoundFiles();
							mJSBridge.releaseSESoundFiles();
						}
						finish();
					}
				}

			default:
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setUpWebView() {
		// Full setup runs only while the WebView or the headers are missing, so later resumes do
		// not add the bridges again or reload the start page.
		if ((mWebView == null) || (mHeaders == null)) {

			mWebView = (WebView) findViewById(R.id.lib_social_webview);
	        mWebView.setVerticalScrollbarOverlay(true);
			if (Consts.getWebViewPermeation()) {
				// A transparent background lets the layout behind the WebView show through
				// transparent page areas.
				mWebView.setBackgroundColor(Color.TRANSPARENT);
			}

	        WebSettings ws = mWebView.getSettings();

	        // CSS meta タグにより、表示領域を端末のwebview幅に収める
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	        	ws.setUseWideViewPort(true);
	        	ws.setLoadWithOverviewMode(true);

	        	// webview上にズームコントローラを表示しない
	        	ws.setBuiltInZoomControls(false);
	        	ws.setDisplayZoomControls(false);
	        }

	        // No cache by default; the DOSE_USE_WEBVIEW_CACHE branch below can switch this back to
	        // LOAD_DEFAULT.
	        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
	        ws.setSaveFormData(true);
	        ws.setDomStorageEnabled(true);
	        ws.setDatabasePath(this.getFilesDir().getAbsolutePath());
	        ws.setAppCacheEnabled(true);
	        ws.setJavaScriptEnabled(true);
        	// The suffix and version are added only when the user agent does not already contain
        	// them, so setting it up again would not append them twice.
        	if (!ws.getUserAgentString().contains(Consts.UA_SUFFIX + Utils.getVersionName(this))) {
        		ws.setUserAgentString(ws.getUserAgentString() + Consts.UA_SUFFIX + Utils.getVersionName(this));
        	}
	        // set user agent to NotificationUtilities
	        NotificationUtilities.setUserAgent(ws.getUserAgentString());

	        DLog.d(Consts.TAG, ws.getUserAgentString());

	        CyWebViewClient client = new CyWebViewClient(this);
	        mWebView.setWebViewClient(client);

    		// サウンド再生用JSBridge
			if (Consts.isPlaySound()) {
		        mJSBridge = new JSBridge(this, mWebView);
		        mWebView.addJavascriptInterface(mJSBridge, "android");
			} else if (Consts.isPlaySoundCrypt()) {
		        mJSBridgeCrypt = new JSBridgeCrypt(this,mWebView);
		        mWebView.addJavascriptInterface(mJSBridgeCrypt, "android");
			}

			// for GlobalMenu
			mJSBridgeGlobalMenu = new JSBridgeGlobalMenu(this,mWebView);
		    mWebView.addJavascriptInterface(mJSBridgeGlobalMenu, "android_gm");

		    // for JSBridgeYouTube
		    mJSBridgeYouTube = new JSBridgeYouTube(this,mWebView);
		    mWebView.addJavascriptInterface(mJSBridgeYouTube, "android_youtube");

		    // for mJSBridgeSendToGA
		    mJSBridgeSendToGA = new JSBridgeSendToGA();
		    mWebView.addJavascriptInterface(mJSBridgeSendToGA, "android_sendtoga");

		    // for   mJSBridgeSendToAppDriver
		    mJSBridgeSendToAppDriver = new JSBridgeSendToAppDriver(this);
		    mWebView.addJavascriptInterface(mJSBridgeSendToAppDriver, "android_appdrive");

		    // for   mJSBridgeSendToParty
		    mJSBridgeSendToParty = new JSBridgeSendToParty(this);
		    mWebView.addJavascriptInterface(mJSBridgeSendToParty, "android_party");

	        // Identity headers sent with every page load; each value comes from the UserId or
	        // Reader helpers.
	        mHeaders = new HashMap<String, String>();

	        // SweepID1 + SweepUUID の受け渡し
	        mHeaders.put("X-CY-IDENTIFY", UserId.getAppIdWithPopGate(MainActivity.this));
	        // 旧ID
	        mHeaders.put("X-CY-OLD-IDENTIFY", UserId.getUuidWithPopGate(MainActivity.this));
	        // The first LS round header is built with an Encoder keyed by getSecretKeyForLsRound;
	        // the V2 header needs no key here.
	        mHeaders.put("X-LS-ROUND-IDENTIFY", Reader.getLsIdentify(MainActivity.this, new Encoder(Consts.getSecretKeyForLsRound())).toString());
	        mHeaders.put("X-LS-ROUND-IDENTIFY-V2", Reader.getLsIdentifyV2(MainActivity.this).toString());

	        // Google Advertising Identify をヘッダに付加して送信
	        String encodedAdIdInfo = "";
			// The ad id info is encrypted with the same key and then URL-encoded as UTF-8. Any
			// exception is saved and the header is sent with an empty string.
			try {
				String adIdInfo = Reader.getAdIdInfo(MainActivity.this).toString();
				encodedAdIdInfo = URLEncoder.encode(new Encoder(Consts.getSecretKeyForLsRound()).encrypt(adIdInfo), "UTF-8");
			} catch (Exception e) {
				Consts.saveException(e);
			}
	        mHeaders.put("X-ADVERTISING-IDENTIFY", encodedAdIdInfo);

			// 追加ヘッダを共有する
	        Consts.setExtraHeaders(mHeaders);

	        // Start URL: the recovery link wins over the Facebook link, and INIT_LINK is used when
	        // neither extra is set.
	        String linkUrl = Consts.INIT_LINK;
	        // if the activity started from RecoveryButton
			if (getIntent().getBooleanExtra("isRecoveryButton", false)) {
				linkUrl = Consts.RECOVERY_LINK;
				// if the activity started from FacebookButton
			} else if (getIntent().getBooleanExtra("isFacebookButton", false)) {
				linkUrl = Consts.FACEBOOK_LINK;
			}
			mWebView.loadUrl(linkUrl, mHeaders);

			// Runs after loadUrl and overrides the earlier cache settings: an app cache in the
			// cache directory capped at 1024 × 1024 × 8 = 8,388,608 bytes, file access allowed,
			// and LOAD_DEFAULT in place of LOAD_NO_CACHE.
			if (Consts.DOSE_USE_WEBVIEW_CACHE) {
		        // キャッシュを使う
		        mWebView.getSettings().setDomStorageEnabled(true);
		        mWebView.getSettings().setAppCacheMaxSize(1024*1024*8);
		        String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
		        mWebView.getSettings().setAppCachePath(appCachePath);
		        mWebView.getSettings().setAllowFileAccess(true);
		        mWebView.getSettings().setAppCacheEnabled(true);
		        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
			}
		}
	}

	private void initIab() {
		// The billing library's own debug mode follows this app's debug flag.
		if (Consts.isDebugable()) {
			jp.co.obraria.app.android.lib.iab.v3.util.Consts.setDebugMode(true);
		}

		IabUtilities iabUtilities = IabUtilities.getUtilitiesObj();
		// The listener is registered before initiation so that no result reported during setup is
		// missed. Only OnItemsReturned has a body.
		iabUtilities.setResultReturnedListener(new jp.co.obraria.app.android.lib.iab.v3.util.IabUtilities.OnResultReturnedListener() {

			@Override
			public void OnSubscriptionReturned(ArrayList<String> history,
					ArrayList<String> allSubscribedItem,
					ArrayList<String> activeSubscribedItem,
					ArrayList<String> expiredSubscribedItem) {
			}

			@Override
			public void OnNonConsumableItemsReturned(Purchase purchase,
					String purchaseState) {
			}

			@Override
			public void OnItemsReturned(Purchase purchase, String purchaseState) {
				DLog.d(Consts.TAG, "#OnItemsReturned purchase: " + purchase);
				DLog.d(Consts.TAG, "#OnItemsReturned purchase.getOrderId(): " + purchase.getOrderId());
				// The orderId becomes the receipt value and also the preference key that records a
				// sent purchase.
				String orderId = purchase.getOrderId();
				// テスト用アイテムの購入では、orderIdがnullが返ってくる
				if (TextUtils.isEmpty(orderId)) {
					// Replacement id built from the test prefix and the purchase token, so each
					// token gets its own key.
					orderId = Consts.getTestPurchaseString() + "__" + purchase.getToken();
				}

				// Values are joined without URL-encoding and result is always "0". Example:
				// bid=B1&receipt=GPA.1&result=0&purchaseData={...}&signature=S; the whole string
				// is Popgate-encoded before it is sent.
				String parameters = String.format("bid=%s&receipt=%s&result=%s&purchaseData=%s&signature=%s",
						purchase.getDeveloperPayload(),
						orderId,
						"0",
						purchase.getOriginalJson(),
						purchase.getSignature());

				DLog.d(Consts.TAG, "#OnItemsReturned params: " + parameters);
				DLog.d(Consts.TAG, "#OnItemsReturned encoded: " + Popgate.encode(parameters));

				// A PURCHASE_FINISHED state goes to the page's result URL. Any other state goes to
				// the billing API, unless sPrefs already holds true for this orderId.
				if (purchaseState.equals(IabUtilities.PURCHASE_FINISHED)) {
					// mBillingRequestParams が null になる端末がある。
					if (mBillingRequestParams == null) {
						IabUtilities.error(purchase + " did not call postUrl() because mBillingRequestParams is null.");
						return;
					}

					// Without a "url" in the original request no result page is shown and only an
					// error is logged.
					if (mBillingRequestParams.containsKey("url")) {
						setResultPage(purchase, orderId, parameters);
					} else {
						IabUtilities.error("result url not set. developer payload = " + mBillingRequestParams.get("bid"));
					}

				} else {
					// サーバーへの送信済みである場合は送信処理を行わない
					if (sPrefs.getBoolean(orderId, false)) {
						DLog.d(Consts.TAG, "#sendBillingLog() handled orderId = " + orderId + "no need to send to server");
						return;
					}
					// 購入情報をチェック用のサーバー（BillingAPI）にpopgate形式で送信する
					sendBillingApi(purchase, orderId, parameters, purchaseState);
				}
			}
		});
		iabUtilities.initiation(MainActivity.this);
	}

	/**
	 * Google Play の購入結果画面表示
	 * @param purchase
	 * @param orderId
	 * @param parameters
	 */
	private void setResultPage(Purchase purchase, String orderId, String parameters) {
		// popgate形式で結果を結果画面のURLへPOSTする。
		String resultURL = mBillingRequestParams.get("url");
		// Posts the Popgate-encoded parameters into the WebView as the form body q=<encoded>, so
		// the result page renders from the purchase data.
		DLog.d(Consts.TAG, "#setResultPage resultURL:" + resultURL);
		String encodeParams = Popgate.encode(parameters);
		DLog.d(Consts.TAG, "#setResultPage postUrl() encodeParams = " + encodeParams);
		String postData = "q=".concat(encodeParams);
		TrackerWrapper.sendEvent(IabUtilities.GA_CATOGORY, "IabResultPage", "sent when PURCHASE_FINISHED " + parameters, 1L);
		DLog.d(Consts.TAG, "#setResultPage postUrl() postData = " + postData);
		mWebView.postUrl(resultURL, postData.getBytes());
		DLog.d(Consts.TAG, "#setResultPage postUrl() resultUrl = " + resultURL + ", q = " + parameters);

		String sku = purchase.getSku();
		double itemPrice = 0;
		String productName = "0";
		String currency_code;
		try {
			// Price details come from the SKU map: "price" is the formatted price string and
			// price_amount_micros divided by 1,000,000 gives the amount, e.g. 120000000 gives
			// 120.0. An empty currency becomes JPY. Any exception leaves itemPrice at 0 and
			// productName at "0", with JPY as the currency.
			Map<String, String> skuDetails = IabUtilities.getUtilitiesObj().getSkuPrice(sku);
			productName = skuDetails.get("price");
			itemPrice = Double.valueOf(skuDetails.get("price_amount_micros")) / 1000000;
			if(!skuDetails.get("currency_code").equals("")) {
				currency_code = skuDetails.get("currency_code");
			} else {
				currency_code = "JPY";
			}
		} catch (Exception e) {
			Consts.saveException(e);
			if (Consts.isDebugable()) {
				Context mContext = getApplicationContext();
				int mStrTagId = mContext.getResources().getIdentifier("iab_TAG", "string", mContext.getPackageName());
				String DEBUG_TAG = mContext.getString(mStrTagId);
				DLog.e(DEBUG_TAG, "unable to get itemPrice e = " + new StringWriter().toString());
			}
			currency_code = "JPY";
		}

		DLog.d(Consts.TAG, "itemPrice = " + itemPrice + ", productName = " + productName + ", currency_code = " + currency_code);
		// The transaction uses purchase.getOrderId() as reported by Play, not the test-substituted
		// orderId.
		TrackerWrapper.sendTransaction(purchase.getOrderId(), itemPrice, Consts.GA_TRANSACTION_AFFILIATION, 0, 0, sku, productName, 1L, "\u30a2\u30d7\u30ea\u5185\u8ab2\u91d1", currency_code);

		// IabUtilties/JSBridge from JSを通してのコール
		Map<String, String> params;
		try {
			// The SKU map is fetched again and extended with sku, token and payload before
			// SEND_TRANSACTION hands it to the JavaScript handlers. Only RemoteException and
			// JSONException are caught here.
			params = IabUtilities.getUtilitiesObj().getSkuPrice(sku);

			params.put("sku", sku);
			params.put("token", purchase.getToken());
			params.put("payload", purchase.getDeveloperPayload());
			// Javascript関数に通知する
			Consts.mMessageSender.notifyHandlers(this, MessageSender.SEND_TRANSACTION, params);
		} catch (RemoteException e) {
			Consts.saveException(e);
			DLog.e(Consts.TAG, e.getMessage());
		} catch (JSONException e) {
			Consts.saveException(e);
			DLog.e(Consts.TAG, e.getMessage());
		}
	}

	/**
	 * BillingAPIコール要求
	 * @param purchase
	 * @param orderId
	 * @param parameters
	 * @param purchaseState
	 */
	private void sendBillingApi(final Purchase purchase, final String orderId, final String parameters, final String purchaseState) {
		// The single form field q carries the Popgate-encoded parameters; the request adds this
		// app's launcher user agent plus the suffix and version, and the X-CY-IDENTIFY header.
		RequestParams params = new RequestParams();
		params.put("q", Popgate.encode(parameters));

		AsyncHttpClient httpClient = new AsyncHttpClient();
		httpClient.setUserAgent(CyLauncherManager.getInstance().getUserAgent() + Consts.UA_SUFFIX + Utils.getVersionName(this));
		httpClient.addHeader("X-CY-IDENTIFY", UserId.getAppIdWithPopGate(this));
		DLog.d(Consts.TAG, "Consts.BILLING_API: " + Consts.BILLING_API);
		DLog.d(Consts.TAG, "send params: " + parameters);

		String situationOfVerificationInBillingAPI = "sent when billing api " + parameters;

		// Two tracker events record every attempt before the request is sent, the second one
		// including the purchase state.
		TrackerWrapper.sendEvent(IabUtilities.GA_CATOGORY, IabUtilities.GA_VERIFICATION_SITUATION, situationOfVerificationInBillingAPI, 1L);
		TrackerWrapper.sendEvent(IabUtilities.GA_CATOGORY, "\u5168\u3066BillingAPI request", situationOfVerificationInBillingAPI + " extra = " + purchaseState, 1L);

		httpClient.post(Consts.BILLING_API,
						params,
						new AsyncHttpResponseHandler() {
							@Override
							public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
								// The body must be JSON with a "status" field. OK marks the
								// orderId as sent, reports the transaction and notifies the
								// handlers. NOTICE only marks it as sent. Any other status is
								// reported as unexpected. A parse error or a missing field goes to
								// the outer catch.
								DLog.d(Consts.TAG, "#sendBillingLog() httpClient.onSuccess() status = "+ statusCode + ", content = " + new String(responseBody));
								double itemPrice = 0;
								String productName = "0";
								String currency_code;
								try {
									JSONObject jsonObj = new JSONObject(new String(responseBody));
									String status = jsonObj.getString("status");
									if (status.equalsIgnoreCase("OK")) {
										// サーバーへの送信済みの印をつける
										IabUtilities.getUtilitiesObj().updateSharedPref(orderId);
										String situationOfVerificationInBillingAPI = "[response OK] " + parameters;
										TrackerWrapper.sendEvent(IabUtilities.GA_CATOGORY, "\u6709\u52b9\u306aBillingAPI request", situationOfVerificationInBillingAPI + " extra = " + purchaseState, 1L);

										String sku = purchase.getSku();
										try {
											// Same price derivation and JPY fallback as in
											// setResultPage.
											Map<String, String> skuDetails = IabUtilities.getUtilitiesObj().getSkuPrice(sku);
											productName = skuDetails.get("price");
											itemPrice = Double.valueOf(skuDetails.get("price_amount_micros")) / 1000000;
											if(!skuDetails.get("currency_code").equals("")) {
												currency_code = skuDetails.get("currency_code");
											} else {
												currency_code = "JPY";
											}
										} catch (Exception e) {
											Consts.saveException(e);
											if (Consts.isDebugable()) {
												Context mContext = MainActivity.this.getApplicationContext();
												int mStrTagId = mContext.getResources().getIdentifier("iab_TAG", "string", mContext.getPackageName());
												String DEBUG_TAG = mContext.getString(mStrTagId);
												DLog.e(DEBUG_TAG, "unable to get itemPrice e = " + new StringWriter().toString());
											}
											currency_code = "JPY";
										}

										DLog.d(Consts.TAG, "itemPrice = " + itemPrice + ", productName = " + productName + ", currency_code = " + currency_code);
										TrackerWrapper.sendTransaction(purchase.getOrderId(), itemPrice, Consts.GA_TRANSACTION_AFFILIATION, 0, 0, sku, productName, 1L, "\u30a2\u30d7\u30ea\u5185\u8ab2\u91d1", currency_code);
										// IabUtilties/JSBridge from JSを通してのコール
										Map<String, String> params;
										try {
											params = IabUtilities.getUtilitiesObj().getSkuPrice(sku);
											params.put("sku", sku);
											params.put("token", purchase.getToken());
											params.put("payload", purchase.getDeveloperPayload());
											Consts.mMessageSender.notifyHandlers(MainActivity.this, MessageSender.SEND_TRANSACTION, params);
										} catch (RemoteException e) {
											Consts.saveException(e);
											DLog.e(Consts.TAG, e.getMessage());
										} catch (JSONException e) {
											Consts.saveException(e);
											DLog.e(Consts.TAG, e.getMessage());
										}
									} else if (status.equalsIgnoreCase("NOTICE")) {
										// サーバーへの送信済みの印をつける
										IabUtilities.getUtilitiesObj().updateSharedPref(orderId);
									} else {
										// 予期しない状態をチェックするための何か
										TrackerWrapper.sendEvent(IabUtilities.GA_CATOGORY, IabUtilities.GA_UNEXPECTED_SITUATION, "unexpected result from billing API " + "content = " + new String(responseBody), 1L);
									}
								} catch (Exception e) {
									Consts.saveException(e);
								}
							}

							@Override
							public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
							}
						});
	}

	public void onButtonClick(View v) {

		boolean isSE = false;
		// 独自に定義したGLOBALMENUのボタン処理と、各タグ側で注入ボタンの処理
		for (GlobalMenuModel globalmenuModel : Consts.mGLOBALMenuModelArray) {
			if (v.getId() == globalmenuModel.getResourceId()) {
				String newPageURL = globalmenuModel.getGlobalMenuLink();
				if (newPageURL.equals(Consts.GLOBALMENU_RELOAD_WEBVIEW)) {
					mWebView.reload(); // リロードの実行
				} else {
					mWebView.loadUrl(newPageURL, mHeaders);
				}
				TrackerWrapper.sendEvent(Consts.GA_MAIN_ACTIVITY_BUTTON_CATEGORY, Consts.GA_BUTTON_ACTION, globalmenuModel.getGlobalMenuLinkLabel(), 1L);

				isSE = globalmenuModel.getPlaySoundMode();
			}
		}

		if (Consts.isPlayedMenuSound()) {
			// The menu sound plays only when menu sound is enabled, a file is configured, the
			// bridge's sound setting is on and the clicked model asks for sound.
			if (!Consts.getMenuSoundFileName().equals("") && mJSBridge.getSoundSetting() && isSE) {
				playSESoundFile(mSoundId);
			}
		}
	}

	private void setUpReloadButton() {
		// The views are looked up again only if one of them is still missing.
		if (mReloadLayout == null || mReloadButton == null || mProgressBar == null) {
			mReloadLayout = (RelativeLayout) findViewById(R.id.lib_social_reload_layout);
			mReloadButton = (Button) findViewById(R.id.lib_social_reload_button);
			mProgressBar = (ProgressBar) findViewById(R.id.lib_social_progress_bar);
		}
	}

	public void setReloadLayoutVisibility(boolean visibility) {
		// true shows the reload button in place of the WebView, with the progress bar hidden;
		// false hides the reload layout and shows the WebView again.
		if (visibility) {
			mReloadButton.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.GONE);
			mReloadLayout.setVisibility(View.VISIBLE);
			mWebView.setVisibility(View.GONE);
		} else {
			mReloadLayout.setVisibility(View.GONE);
			mWebView.setVisibility(View.VISIBLE);
		}

	}

	public void onClickReloadButton(View v) {
		if (v.getId() == R.id.lib_social_reload_button) {
			if (mWebView != null) {
				String url = mWebView.getUrl();
				// Reloads the current URL, or INIT_LINK when the WebView has none yet, always with
				// the identity headers; the button is then swapped for the progress bar.
				if (TextUtils.isEmpty(url)) {
					mWebView.loadUrl(Consts.INIT_LINK, mHeaders);
				} else {
					mWebView.loadUrl(url, mHeaders);
				}
			}
			mReloadButton.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.VISIBLE);
		}
	}

	private void initSESound(String soundFileName) {

		// The file path comes from the sound bridge, so nothing is loaded when mJSBridge is null.
		// Any old pool is released first, and the new pool plays at most one stream at a time.
		if (mJSBridge != null) {
			String soundFilePath = mJSBridge.getFilePath(soundFileName);
			if (mSoundPool != null) {
				mSoundPool.release();
				mSoundPool = null;
			}
			mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
			mSoundId = mSoundPool.load(soundFilePath, 1);
		}
	}

	private void playSESoundFile(int soundId) {
		// Plays at full volume on both channels, at priority 1, with no loop and at normal rate.
		mSoundPool.play(soundId, 1.0f, 1.0f, 1, 0, 1.0f);
	}

	public void notifyAppDriverHandler() {
		// Tells the registered handlers about an APPDRIVER event; no parameters are passed.
		Consts.mMessageSender.notifyHandlers(this, MessageSender.APPDRIVER, null);
	}


	/**
	 * QuickpayのBillingLog用にハンドラを通して送信
	 * @param orderId
	 * @param productName
	 * @param currency_code
	 */
	public void notifyBillingResult(final String orderId, final String productName, final String currency_code) {
		// productName holds a formatted price. The class [0-9|.] keeps digits, '.' and '|', so
		// "NT$150.00" becomes "150.00" and then 150.0. A price with no digits leaves an empty
		// string, which makes Double.valueOf throw.
		String gaPrice = productName.replaceAll("[^0-9|.]", "");

		DLog.d(Consts.TAG, "#notifyPartyHandler gaPrice = "+ gaPrice + ", productName = " + productName + ", currency_code = " + currency_code);

		// トランザクションID. アプリID と現在日時から作成
		String id =  "MyCard" + "_" + UserId.getAppId(this) + "_" + getNowDateAndTime();

		TrackerWrapper.sendTransaction(id, Double.valueOf(gaPrice), Consts.GA_TRANSACTION_AFFILIATION, 0, 0, orderId, productName, 1L, "\u30a2\u30d7\u30ea\u5185\u8ab2\u91d1", currency_code);

		Map<String, String> params = new HashMap<String, String>();
		// In this map, sku carries the orderId and price carries the formatted price string.
		params.put("sku", orderId);
		params.put("price", productName);
		params.put("currency_code", currency_code);
		// Javascript関数に通知する
		Consts.mMessageSender.notifyHandlers(this, MessageSender.SEND_TRANSACTION, params);
	}

	public static String getNowDateAndTime() {
        // Current time in the default time zone as yyyyMMddHHmmss, with a new formatter built on
        // each call.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        return sdf.format(new Date(System.currentTimeMillis()));
	}
}
