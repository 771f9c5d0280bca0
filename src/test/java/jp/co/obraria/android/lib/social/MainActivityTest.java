/*
 * Tests MainActivity under Robolectric by reading back what its WebView was told to do. Checked
 * are the URL and extra headers of each load, the WebViewClient's URL routing, the "android_gm"
 * JavaScript bridge, the reload layout, the back key, and calls to registered message handlers.
 * Each test builds the activity from an intent made by start() through AppTestSupport.main, then
 * inspects it through the helpers at the bottom. Those helpers read the shadow's last-recorded
 * load, so every assertion sees only the most recent call. decrypt reverses the encoding of the
 * encrypted identity headers.
 */
package jp.co.obraria.android.lib.social;

import static jp.co.obraria.android.lib.social.AppTestSupport.app;
import static jp.co.obraria.android.lib.social.AppTestSupport.idle;
import static jp.co.obraria.android.lib.social.AppTestSupport.launch;
import static jp.co.obraria.android.lib.social.AppTestSupport.main;
import static jp.co.obraria.android.lib.social.AppTestSupport.nextStarted;
import static jp.co.obraria.android.lib.social.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import jp.co.obraria.android.lib.cylibrary.id.UserId;
import jp.co.obraria.android.lib.cylibrary.notification.NotificationUtilities;
import jp.co.obraria.android.lib.social.globalmenu.JSBridgeGlobalMenu;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The page URLs asserted below are built on this base, so it has to match the site the app
	 * loads.
	 */
	private static final String SP = "https://localhost:18080/sp/";

	@Test
	public void loadsStartLinkWithIdentityHeadersAndRecoveryAndFacebookLinks() throws Exception {
		// The identify file under .lsround is read further down. The test relies on it having been
		// written once the splash's start button is clickable.
		SplashActivity splash = launch(true).get();
		waitUntil(() -> splash.findViewById(R.id.lib_social_btn_start).isClickable());
		MainActivity main = main(start()).get();
		WebView web = web(main);
		assertEquals(SP + "index.php", url(web));
		Map<String, String> headers = headers(web);
		// The header holds the app id as URL-safe Base64, so it is decoded and compared as text.
		assertEquals(UserId.getAppId(app()), new String(Base64.decode(headers.get("X-CY-IDENTIFY"), Base64.URL_SAFE), "UTF-8"));
		assertEquals(UserId.getUuidWithPopGate(app()), headers.get("X-CY-OLD-IDENTIFY"));
		String identify = new String(Files.readAllBytes(
				new File(Environment.getExternalStorageDirectory(), ".lsround/jp_gl_liv").toPath()), "UTF-8");
		assertFalse(new JSONObject(identify).getString("identify").isEmpty());
		// The V2 header carries the stored JSON as it is. The older header carries the same JSON
		// encrypted, and both must equal the file's content.
		assertEquals(identify, headers.get("X-LS-ROUND-IDENTIFY-V2"));
		assertEquals(identify, decrypt(headers.get("X-LS-ROUND-IDENTIFY")));
		// With no advertising id the payload is an empty adid and lat true. This header is
		// URL-encoded on top of the Base64, so it is URL-decoded before decrypting.
		assertEquals("{\"adid\":\"\",\"lat\":true}", decrypt(URLDecoder.decode(headers.get("X-ADVERTISING-IDENTIFY"), "UTF-8")));
		assertTrue(web.getSettings().getUserAgentString().endsWith(" -cyapp-1.0"));

		// The recovery click starts MainActivity with an intent that nextStarted captures. That
		// intent is then replayed into a new controller.
		splash.findViewById(R.id.lib_social_btn_recovery).performClick();
		WebView recovery = web(main(nextStarted(splash)).get());
		assertEquals("https://localhost:18080", url(recovery)); // Consts.RECOVERY_LINK
		assertEquals(headers.get("X-CY-IDENTIFY"), headers(recovery).get("X-CY-IDENTIFY"));
		// This boolean extra switches the first load to Consts' other fixed link.
		WebView facebook = web(main(start().putExtra("isFacebookButton", true)).get());
		assertEquals(Consts.FACEBOOK_LINK, url(facebook));
	}

	@Test
	public void menuBarSizeButtonsToolbarUrlsAndBridge() throws Exception {
		MainActivity main = main(start()).get();
		WebView web = web(main);
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// inJustDecodeBounds fills only outWidth and outHeight, without decoding pixels. Each icon
		// is measured cheaply this way.
		bounds.inJustDecodeBounds = true;
		float iconHeight = 0, iconWidths = 0;
		for (int i = 0; i < 5; i++) {
			BitmapFactory.decodeResource(app().getResources(), Consts.RESOURCE_IMAGE_ARRAY[i], bounds);
			// Only the last icon's height is kept, so the expectation assumes all five icons share
			// one height.
			iconHeight = bounds.outHeight;
			iconWidths += bounds.outWidth;
		}
		Point screen = new Point();
		main.getWindowManager().getDefaultDisplay().getSize(screen);
		int height = main.findViewById(R.id.globalmenu).getLayoutParams().height;
		assertTrue(height > 0);
		// The icons are scaled so their widths together fill the screen. For example, five 100×60
		// icons on a 480-wide screen give 60 × (480 / 500) = 57.6, which is cast to 57.
		assertEquals((int) (iconHeight * (screen.x / iconWidths)), height);

		main.findViewById(R.id.lib_social_01).performClick();
		assertEquals(SP + "mypage/mypageTop.php", url(web));
		assertEquals(Consts.getExtraHeaders(), headers(web));

		WebViewClient client = client(web);
		// Returning true means the client loads the URL itself, with the extra headers, instead of
		// leaving it to the WebView.
		assertTrue(client.shouldOverrideUrlLoading(web, SP + "tutorial/step1.php"));
		assertEquals(SP + "tutorial/step1.php", url(web));
		assertEquals(Consts.getExtraHeaders(), headers(web));
		// Tutorial pages leave only the first and last buttons enabled. toolbar=on enables all
		// five, and toolbar=off returns to the tutorial pattern even on a non-tutorial page.
		assertEnabled(main, "10001");
		client.shouldOverrideUrlLoading(web, SP + "tutorial/step2.php?toolbar=on");
		assertEnabled(main, "11111");
		client.shouldOverrideUrlLoading(web, SP + "quest.php?toolbar=off");
		assertEnabled(main, "10001");

		JSBridgeGlobalMenu gm = (JSBridgeGlobalMenu) shadowOf(web).getJavascriptInterface("android_gm");
		// Only the exact lowercase "false" disables the buttons; the capitalised form below
		// enables all.
		gm.changeAllButtonsStatus("false");
		assertEnabled(main, "00000");
		gm.changeAllButtonsStatus("False");
		assertEnabled(main, "11111");
		// A comma-separated list of indexes enables those buttons and disables the rest, and
		// success is answered by loading a javascript: URL.
		gm.changeEachButtonsStatus("0,3");
		assertEnabled(main, "10010");
		assertEquals("javascript:Success()", url(web));
		// A space after the comma is rejected as an invalid parameter, and the button states stay
		// as they were.
		gm.changeEachButtonsStatus("0, 3");
		assertEquals("javascript:Error('{code:1,message:InvalidParameter}')", url(web));
		assertEnabled(main, "10010");
		gm.changeEachButtonsStatus(null);
		assertEquals("javascript:Error('{code:0,message:NullParameter}')", url(web));

		View menu = main.findViewById(R.id.globalmenu);
		gm.hideGlobalMenu();
		// GONE rather than INVISIBLE, so the menu also gives up its layout space.
		assertEquals(View.GONE, menu.getVisibility());
		gm.appearGlobalMenu();
		assertEquals(View.VISIBLE, menu.getVisibility());
	}

	@Test
	public void pageErrorShowsReloadButtonThatReloadsWithHeaders() {
		MainActivity main = main(start()).get();
		WebView web = web(main);
		WebViewClient client = client(web);
		String url = SP + "index.php";
		// This replays a failed load: the error, then start and finish of the same URL. Finishing
		// after an error shows the reload layout in place of the web view.
		client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", url);
		client.onPageStarted(web, url, null);
		client.onPageFinished(web, url);
		View reloadLayout = main.findViewById(R.id.lib_social_reload_layout);
		View reloadButton = main.findViewById(R.id.lib_social_reload_button);
		View progress = main.findViewById(R.id.lib_social_progress_bar);
		assertEquals(View.VISIBLE, reloadLayout.getVisibility());
		assertEquals(View.VISIBLE, reloadButton.getVisibility());
		assertEquals(View.GONE, web.getVisibility());

		// From here on the shadow runs the client's page callbacks for each load, so the reload
		// below finishes like a real page.
		shadowOf(web).performSuccessfulPageLoadClientCallbacks();
		reloadButton.performClick();
		assertEquals(url, url(web));
		assertEquals(Consts.getExtraHeaders(), headers(web));
		assertEquals(View.GONE, reloadButton.getVisibility());
		assertEquals(View.VISIBLE, progress.getVisibility());
		// The web view reappears only after the main looper has run the work posted when the page
		// finished.
		idle(100);
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(View.GONE, reloadLayout.getVisibility());
	}

	@Test
	public void backGoesBackInHistoryElseFinishes() {
		MainActivity main = main(start()).get();
		WebView web = web(main);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// With history the key is consumed and goes back once. With none, the same key finishes
		// the activity, and the goBack count stays at 1.
		shadowOf(web).setCanGoBack(true);
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(main.isFinishing());
		shadowOf(web).setCanGoBack(false);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertTrue(main.isFinishing());
	}

	@Test
	public void pageLinksReachHooksHandlersAndOtherApps() {
		MainActivity main = main(start()).get();
		WebView web = web(main);
		WebViewClient client = client(web);
		// The recorder is registered first, so it captures the handler codes caused by the URLs
		// below.
		AppTestSupport.Recorder recorder = AppTestSupport.Recorder.register();

		assertTrue(client.shouldOverrideUrlLoading(web, "application://?func=mail&to=help@example.com&subject=Hi&body=See%20you"));
		Intent mail = nextStarted(main);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(Arrays.asList("help@example.com"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("See you", mail.getStringExtra(Intent.EXTRA_TEXT));

		// The target URL is percent-encoded in the link and decoded before it goes into the VIEW
		// intent.
		client.shouldOverrideUrlLoading(web, "application://?func=browser&url=http%3A%2F%2Fexample.com%2Fnews");
		assertView("http://example.com/news", nextStarted(main));

		client.shouldOverrideUrlLoading(web, "application://?func=copy&text=ABC-123");
		assertEquals("ABC-123", main.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(main.getString(R.string.lib_social_copied_to_clipboard, "ABC-123"), ShadowToast.getTextOfLatestToast());

		client.shouldOverrideUrlLoading(web, "application://?func=push");
		Intent push = nextStarted(main);
		assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, push.getAction());
		assertEquals(main.getPackageName(), push.getStringExtra(Settings.EXTRA_APP_PACKAGE));

		// No such package is installed in the shadow package manager, so the hook answers with a
		// toast and starts nothing.
		client.shouldOverrideUrlLoading(web, "application://?func=line&text=Hi");
		assertEquals(main.getString(R.string.lib_social_line_not_installed_message), ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted(main));

		// Neither this func nor the track scheme starts anything here. Both reach the handlers in
		// call order, and the first one's map carries the id parameter.
		client.shouldOverrideUrlLoading(web, "application://?func=tapjoy&id=7");
		assertTrue(client.shouldOverrideUrlLoading(web, "track://"));
		assertEquals(Arrays.asList(MessageSender.TAPJOY, MessageSender.URL_TRACK), recorder.codes);
		assertEquals("7", recorder.maps.get(0).get("id"));

		// Other schemes are handed to other apps as VIEW intents and reported as handled.
		assertTrue(client.shouldOverrideUrlLoading(web, "mailto:help@example.com"));
		assertView("mailto:help@example.com", nextStarted(main));
		assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=jp.example"));
		assertView("market://details?id=jp.example", nextStarted(main));
	}

	@Test
	public void lineHookWithLineInstalledOpensMessageOnlyWhenLineCanTakeIt() {
		MainActivity main = main(start()).get();
		WebView web = web(main);
		ShadowPackageManager packages = shadowOf(app().getPackageManager());
		PackageInfo line = new PackageInfo();
		line.packageName = "jp.naver.line.android";
		// The package being installed is not enough: with no activity that takes the scheme, the
		// hook shows the "unusable" toast.
		packages.installPackage(line);
		client(web).shouldOverrideUrlLoading(web, "application://?func=line&text=Hi%20there");
		assertEquals(main.getString(R.string.lib_social_line_Unusable_message), ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted(main));

		ComponentName lineScreen = new ComponentName("jp.naver.line.android", "jp.naver.line.android.Share");
		packages.addActivityIfNotPresent(lineScreen);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataScheme("line");
		packages.addIntentFilterForActivity(lineScreen, filter);
		client(web).shouldOverrideUrlLoading(web, "application://?func=line&text=Hi%20there");
		// Once an activity takes VIEW for the scheme, the text is form-encoded into the path, so
		// the space becomes "+". Without a text parameter the path ends empty.
		assertView("line://msg/text/Hi+there", nextStarted(main));
		client(web).shouldOverrideUrlLoading(web, "application://?func=line");
		assertView("line://msg/text/", nextStarted(main));
	}

	@Test
	public void tappedNotificationOpensItsLink() {
		// The parameter is a path relative to the site root, so "sp/event.php?id=3" ends up as SP
		// followed by "event.php?id=3".
		Intent tapped = start().putExtra(NotificationUtilities.EXTRA_PARAMETERS, "sp/event.php?id=3");
		WebView web = web(main(tapped).get());
		assertEquals(SP + "event.php?id=3", url(web));
		assertEquals(Consts.getExtraHeaders(), headers(web));
	}

	@Test
	public void resumeAndPauseReachHandlersInRegistrationOrder() {
		List<String> seen = new ArrayList<String>();
		Consts.getMessageSender().registerHandler((activity, code, map) -> seen.add("a" + code));
		Consts.getMessageSender().registerHandler((activity, code, map) -> seen.add("b" + code));
		// main(start()) resumes the activity and pause() pauses it. Each event reaches handler a
		// before handler b, in registration order.
		ActivityController<MainActivity> controller = main(start());
		controller.pause();
		assertEquals(Arrays.asList("a12", "b12", "a13", "b13"), seen);
	}

	private static Intent start() {
		return new Intent(app(), MainActivity.class);
	}

	/**
	 * The shadow keeps only the last loadUrl, so a later load, even a javascript: answer, replaces
	 * what an earlier action loaded.
	 */
	private static String url(WebView web) {
		return shadowOf(web).getLastLoadedUrl();
	}

	private static Map<String, String> headers(WebView web) {
		return shadowOf(web).getLastAdditionalHttpHeaders();
	}

	private static WebViewClient client(WebView web) {
		return shadowOf(web).getWebViewClient();
	}

	private static WebView web(MainActivity main) {
		return (WebView) main.findViewById(R.id.lib_social_webview);
	}

	private static void assertView(String data, Intent intent) {
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(data, intent.getDataString());
	}

	/**
	 * The result is one character per id of RESOURCE_ID_ARRAY, in order, up to expected's length.
	 * "10001" means the first and fifth buttons are enabled.
	 */
	private static void assertEnabled(MainActivity main, String expected) {
		String actual = "";
		for (int i = 0; i < expected.length(); i++) {
			actual += main.findViewById(Consts.RESOURCE_ID_ARRAY[i]).isEnabled() ? "1" : "0";
		}
		assertEquals(expected, actual);
	}

	/** What the server reads from the LS Round encoder: AES/CBC, IV first, Base64. */
	private static String decrypt(String base64) throws Exception {
		byte[] all = Base64.decode(base64, Base64.NO_WRAP);
		// The AES-128 key is the first 16 bytes of the SHA-256 of the secret. The first 16 decoded
		// bytes are the IV, and the rest is the padded ciphertext.
		byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(Consts.getSecretKeyForLsRound().getBytes("UTF-8")), 16);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(all, 0, 16));
		return new String(cipher.doFinal(all, 16, all.length - 16), "UTF-8");
	}
}
