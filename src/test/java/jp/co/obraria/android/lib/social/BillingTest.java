package jp.co.obraria.android.lib.social;

import static jp.co.obraria.android.lib.social.AppTestSupport.app;
import static jp.co.obraria.android.lib.social.AppTestSupport.idle;
import static jp.co.obraria.android.lib.social.AppTestSupport.main;
import static jp.co.obraria.android.lib.social.AppTestSupport.startServer;
import static jp.co.obraria.android.lib.social.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowToast;

import gameserver.GameServer;
import jp.co.obraria.android.lib.cylibrary.codec.Popgate;
import jp.co.obraria.android.lib.social.AppTestSupport.Recorder;
import jp.co.obraria.app.android.lib.iab.v3.util.IabUtilities;
import jp.co.obraria.app.android.lib.iab.v3.util.Purchase;

/**
 * Installs the recording shadow for every WebView in these tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BillingTest.PostRecordingWebView.class)
public class BillingTest {

	/** Robolectric's WebView drops postUrl: this one keeps what the app posts. */
	@Implements(WebView.class)
	public static class PostRecordingWebView extends ShadowWebView {
		/**
		 * Static so tests can read them without holding the view; tearDown clears postedUrl
		 * between tests.
		 */
		static String postedUrl;
		static String postedData;

		@Implementation
		protected void postUrl(String url, byte[] postData) {
			postedUrl = url;
			postedData = new String(postData);
		}
	}

	private static final String RESULT_URL = "https://localhost:18080/sp/shop/pointBuyResult.php";
	/**
	 * Each GameServer.received entry is the path, a space, then the body, hence the trailing
	 * space.
	 */
	private static final String BILLING_API = "/sp/shop/pointBuyEndApi.php ";

	@After
	public void tearDown() {
		// With no test purchase set, billing counts as unavailable in the next test.
		IabUtilities.setPurchaseForTest(null, null);
		PostRecordingWebView.postedUrl = null;
	}

	@Test
	public void unpaidPointPurchaseReachesBillingAndPostsNothing() throws Exception {
		startServer();
		Recorder recorder = Recorder.register();
		WebView webView = start();
		// A true result means the app handles the link and the WebView does not load it.
		assertTrue(click(webView, "application://?func=point&inapp=gem100&bid=B1&url=" + RESULT_URL));
		idle(100);
		assertEquals(1, logs("IabUtilities", "buyItem: billing is not available, nothing bought (sku=gem100)"));
		assertEquals(null, PostRecordingWebView.postedUrl);
		// The page stays at the index the activity loaded.
		assertEquals("https://localhost:18080/sp/index.php", shadowOf(webView).getLastLoadedUrl());
		assertFalse(recorder.codes.contains(MessageSender.SEND_TRANSACTION));
		assertTrue(GameServer.received.isEmpty());
	}

	@Test
	public void finishedPurchasePostsResultPageAndNotifiesTransaction() throws Exception {
		Recorder recorder = Recorder.register();
		WebView webView = start();
		// The fourth argument "x" does not show up below: bid and payload both come from the
		// link's B1.
		IabUtilities.setPurchaseForTest(new Purchase("gem100", "GPA.tbill-1", "tok1", "x", "{}", "sig"), details());
		click(webView, "application://?func=point&inapp=gem100&bid=B1&url=" + RESULT_URL);
		idle(100);
		assertEquals(RESULT_URL, PostRecordingWebView.postedUrl);
		// The posted body is "q=" followed by Popgate.encode of bid, receipt (the order id),
		// result=0, purchaseData and signature.
		assertEquals("q=" + Popgate.encode("bid=B1&receipt=GPA.tbill-1&result=0&purchaseData={}&signature=sig"),
				PostRecordingWebView.postedData);
		// A transaction map is the price details plus sku, token and payload.
		assertEquals(Collections.singletonList(transaction("tok1", "B1")), transactions(recorder));
	}

	@Test
	public void ownedPurchaseAtStartIsSentToBillingApiOnce() throws Exception {
		startServer();
		Recorder recorder = Recorder.register();
		// A purchase already owned when the activity starts; its payload B2 becomes the bid.
		IabUtilities.setPurchaseForTest(new Purchase("gem100", "GPA.tbill-2", "tok2", "B2", "{\"a\":1}", "sig"), details());
		start();
		// Polls the for_in_app mark under the order id, since the billing API call runs off the
		// main thread.
		waitUntil(() -> sent("GPA.tbill-2"));
		assertEquals(Collections.singletonList(BILLING_API
				+ "bid=B2&receipt=GPA.tbill-2&result=0&purchaseData={\"a\":1}&signature=sig"), GameServer.received);
		assertEquals(Collections.singletonList(transaction("tok2", "B2")), transactions(recorder));

		// Starting again with the same purchase finds the mark and sends nothing; settle() gives a
		// stray request time to arrive.
		start();
		settle();
		assertEquals(1, GameServer.received.size());
	}

	@Test
	public void noticeOnlyMarksNgMarksNothingAndOrderlessPurchaseIsMarkedByToken() throws Exception {
		startServer();
		Recorder recorder = Recorder.register();
		// With a null order id, the receipt and the mark use "__" followed by the token.
		IabUtilities.setPurchaseForTest(new Purchase("gem100", null, "tbill-tok", "B3", "{}", "sig"), details());
		start();
		waitUntil(() -> sent("__tbill-tok"));
		assertTrue(GameServer.received.get(0).startsWith(BILLING_API + "bid=B3&receipt=__tbill-tok&result=0&"));
		// the store hands it again, the app sees its mark
		start();
		settle();
		assertEquals(1, GameServer.received.size());

		// app data cleared: the server answers NOTICE for the receipt it has
		prefs().edit().clear().commit();
		start();
		waitUntil(() -> sent("__tbill-tok"));
		// The purchase is sent and marked again, but no second SEND_TRANSACTION follows.
		assertEquals(2, GameServer.received.size());
		assertEquals(1, transactions(recorder).size());

		// Null payload. The server answers NG, which is logged; nothing is marked and no
		// transaction is sent.
		IabUtilities.setPurchaseForTest(new Purchase("gem100", "GPA.tbill-ng", "tok4", null, "{}", "sig"), details());
		start();
		waitUntil(() -> logs("WelteniaTracker", "unexpected result from billing API content = {\"status\":\"NG\"}") == 1);
		assertFalse(sent("GPA.tbill-ng"));
		assertEquals(1, transactions(recorder).size());
	}

	@Test
	public void pointWithoutBidOrResultUrlPostsNothing() throws Exception {
		Recorder recorder = Recorder.register();
		WebView webView = start();
		IabUtilities.setPurchaseForTest(new Purchase("gem100", "GPA.tbill-5", "tok5", "x", "{}", "sig"), details());
		click(webView, "application://?func=point&inapp=gem100&bid=&url=" + RESULT_URL);
		idle(100);
		// The empty bid and the missing url both post nothing; only the second logs the "result
		// url not set" message.
		click(webView, "application://?func=point&inapp=gem100&bid=B5");
		idle(100);
		assertEquals(1, logs("IabUtilities", "result url not set. developer payload = B5"));
		assertEquals(null, PostRecordingWebView.postedUrl);
		assertTrue(transactions(recorder).isEmpty());
	}

	@Test
	public void getlogsPostsAppLogAndShowsToast() throws Exception {
		startServer();
		String hook = "application://?func=getlogs";
		click(start(), hook);
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app().getString(R.string.lib_social_sent_applog), ShadowToast.getTextOfLatestToast());
		String request = GameServer.received.get(0);
		assertTrue(request.startsWith("/sp/applog_output.php "));
		// The body is a JSON array of log lines. Its last entry is the clicked hook under tag
		// "iab", so the click itself is logged before the upload.
		JSONArray lines = new JSONArray(request.substring(request.indexOf(' ') + 1));
		assertEquals("iab", lines.getJSONObject(lines.length() - 1).getString("tag"));
		assertEquals(hook, lines.getJSONObject(lines.length() - 1).getString("text"));
	}

	private static WebView start() {
		// Each call builds and sets up a new MainActivity.
		MainActivity main = main(new Intent(app(), MainActivity.class)).get();
		return main.findViewById(R.id.lib_social_webview);
	}

	private static boolean click(WebView webView, String url) {
		return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
	}

	/** Gives a request that should not come the time to arrive. */
	private static void settle() throws InterruptedException {
		// Real time for background threads, then a run of the main looper for what they posted.
		Thread.sleep(300);
		idle(100);
	}

	private static Map<String, String> details() {
		Map<String, String> details = new HashMap<String, String>();
		details.put("price", "\u00a5120");
		// 120 yen in micros: 120 × 1,000,000 = 120000000.
		details.put("price_amount_micros", "120000000");
		details.put("currency_code", "JPY");
		return details;
	}

	private static Map<String, String> transaction(String token, String payload) {
		Map<String, String> map = details();
		map.put("sku", "gem100");
		map.put("token", token);
		map.put("payload", payload);
		return map;
	}

	private static List<Map<String, String>> transactions(Recorder recorder) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (int i = 0; i < recorder.codes.size(); i++) {
			if (recorder.codes.get(i) == MessageSender.SEND_TRANSACTION) {
				list.add(recorder.maps.get(i));
			}
		}
		return list;
	}

	private static SharedPreferences prefs() {
		return app().getSharedPreferences("for_in_app", Context.MODE_PRIVATE);
	}

	private static boolean sent(String orderId) {
		// true once the purchase with this order id, or "__" plus token, has been marked.
		return prefs().getBoolean(orderId, false);
	}

	/**
	 * Counts the log entries of the tag whose message contains the given text.
	 */
	private static int logs(String tag, String part) {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			n += item.msg.contains(part) ? 1 : 0;
		}
		return n;
	}
}
