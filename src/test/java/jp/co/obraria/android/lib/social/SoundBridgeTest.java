/*
 * Tests the JavaScript bridges MainActivity puts on its WebView, above all the "android" sound
 * bridge. Covered are the file checks in the package data directory, zipped sound downloads from
 * the local test server, background music on MediaPlayer shadows, sound effects, the kept sound
 * setting, store links, button states and the other named bridges. Each test starts a
 * MainActivity, takes the bridge objects out of the shadow WebView by their JavaScript names, and
 * calls them as page script would. The answer is read from the last javascript: URL the activity
 * loaded. data() prepares files beforehand, and bgmPlayers() registers media info and collects
 * every MediaPlayer created.
 */
package jp.co.obraria.android.lib.social;

import static jp.co.obraria.android.lib.social.AppTestSupport.app;
import static jp.co.obraria.android.lib.social.AppTestSupport.idle;
import static jp.co.obraria.android.lib.social.AppTestSupport.nextStarted;
import static jp.co.obraria.android.lib.social.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import jp.co.obraria.android.lib.cylibrary.file.FileUtil;
import jp.co.obraria.android.lib.social.sound.JSBridge;
import jp.co.obraria.android.lib.social.sendToAppDriver.JSBridgeSendToAppDriver;
import jp.co.obraria.android.lib.social.sendToGA.JSBridgeSendToGA;
import jp.co.obraria.android.lib.social.sendToParty.JSBridgeSendToParty;
import jp.co.obraria.android.lib.social.sound.JSBridgeCrypt;
import jp.co.obraria.android.lib.social.youtube.JSBridgeYouTube;

import gameserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class SoundBridgeTest {

	@Test
	public void appTurnsOnSoundBridgeAndMenuSoundThatSplashExtracts() throws Exception {
		SplashActivity splash = AppTestSupport.launch(true).get();
		File sound = new File(FileUtil.getExternalStoragePackageDataDir(app(), true), "menu_se.wav");
		// Both the extracted file and the clickable start button are awaited, so the click sound
		// exists when it is played.
		waitUntil(() -> sound.exists() && splash.findViewById(R.id.lib_social_btn_start).isClickable());
		splash.findViewById(R.id.lib_social_btn_start).performClick();
		assertTrue(played(splash, sound));

		MainActivity main = start().get();
		// A bare file name resolves into the package data directory, the same place the splash
		// extracted to.
		assertEquals(sound.getPath(), android(main).getFilePath("menu_se.wav"));
		main.findViewById(R.id.lib_social_01).performClick();
		assertTrue(played(main, sound));
	}

	/**
	 * The private mSoundPool field is read by reflection; getDeclaredField finds it only if the
	 * activity's own class declares it. The pool's shadow then tells whether that path was played.
	 */
	private static boolean played(Object activity, File sound) throws Exception {
		Field pool = activity.getClass().getDeclaredField("mSoundPool");
		pool.setAccessible(true);
		return shadowOf((SoundPool) pool.get(activity)).wasPathPlayed(sound.getPath());
	}

	private static ActivityController<MainActivity> start() {
		return AppTestSupport.main(new Intent(app(), MainActivity.class));
	}

	private static WebView web(MainActivity a) {
		return (WebView) a.findViewById(R.id.lib_social_webview);
	}

	/**
	 * Returns the object added under that JavaScript name, as recorded by the shadow.
	 */
	private static Object js(MainActivity a, String name) {
		return shadowOf(web(a)).getJavascriptInterface(name);
	}

	private static JSBridge android(MainActivity a) {
		return (JSBridge) js(a, "android");
	}

	private static String page(MainActivity a) {
		return shadowOf(web(a)).getLastLoadedUrl();
	}

	/**
	 * The old file is always deleted first, so null content leaves the file absent; otherwise
	 * exactly these bytes are written.
	 */
	private static File data(String name, byte[] content) throws Exception {
		File f = new File(FileUtil.getExternalStoragePackageDataDir(app(), true), name);
		f.delete();
		if (content != null) {
			Files.write(f.toPath(), content);
		}
		return f;
	}

	/**
	 * Lowercase hex with two digits per byte, 40 characters for SHA-1.
	 */
	private static String sha1(byte[] b) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte x : MessageDigest.getInstance("SHA-1").digest(b)) {
			sb.append(String.format("%02x", x));
		}
		return sb.toString();
	}

	@Test
	public void existsSoundFileTellsMissingMatchingAndChangedFiles() throws Exception {
		JSBridge android = android(start().get());
		data("ex.ogg", null);
		// 0 means the file is missing and 1 means the hash matches; an uppercase hash still
		// matches. -1 means the file exists with other content.
		assertEquals(0, android.existsSoundFile("ex.ogg", "x"));
		data("ex.ogg", "sound".getBytes());
		assertEquals(1, android.existsSoundFile("ex.ogg", sha1("sound".getBytes()).toUpperCase()));
		assertEquals(-1, android.existsSoundFile("ex.ogg", sha1("other".getBytes())));
	}

	/**
	 * The JSON uses single quotes. url and redirect are percent-encoded while error is not, and
	 * the test relies on the bridge taking both forms.
	 */
	private static String download(String hash) {
		return "{'url':'https%3A%2F%2Flocalhost%3A18080%2Ffiles%2Fsnd.zip','hash':'" + hash
				+ "','redirect':'https%3A%2F%2Flocalhost%3A18080%2Fsp%2Fok.php','error':'https://localhost:18080/sp/ng.php',"
				+ "'message':'Downloading sounds'}";
	}

	@Test
	public void downloadSoundFileUnzipsIntoDataDirOrSendsPageToError() throws Exception {
		// Storage is marked mounted for the download and unzip to write into external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity a = start().get();
		JSBridge android = android(a);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// One entry sits in a subfolder and one at the root. The asserts below find both directly
		// in the data directory.
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("snd/bgm1.ogg"));
			zip.write("bgm-one".getBytes());
			zip.putNextEntry(new ZipEntry("se1.ogg"));
			zip.write("se-one".getBytes());
		}
		// startServer returns the directory the test server serves files from.
		Files.write(new File(AppTestSupport.startServer(), "snd.zip").toPath(), bytes.toByteArray());
		File bgm = data("bgm1.ogg", null);
		File se = data("se1.ogg", null);

		// The hash is taken over the exact zip bytes, so the check passes. The progress dialog
		// shows the given message until the redirect page loads.
		android.downloadSoundFile(download(sha1(bytes.toByteArray())));
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals("Downloading sounds", shadowOf(progress).getMessage().toString());
		waitUntil(() -> "https://localhost:18080/sp/ok.php".equals(page(a)));
		assertFalse(progress.isShowing());
		assertEquals("bgm-one", new String(Files.readAllBytes(bgm.toPath())));
		assertEquals("se-one", new String(Files.readAllBytes(se.toPath())));
		// GameServer.received records the request paths the server saw.
		assertTrue(GameServer.received.contains("/files/snd.zip"));

		// With a wrong hash the error page is loaded, an alert is shown and the downloaded zip is
		// not left beside the sounds.
		android.downloadSoundFile(download(sha1("other".getBytes())));
		waitUntil(() -> "https://localhost:18080/sp/ng.php".equals(page(a)));
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("The download failed. Please try again.", shadowOf(error).getMessage().toString());
		assertFalse(new File(bgm.getParent(), "snd.zip").exists());
	}

	private static List<MediaPlayer> bgmPlayers() throws Exception {
		File bgm = data("bgm.ogg", "bgm".getBytes());
		// Registering a 60 s duration for this path lets the shadow prepare it. A file without
		// such info, as bad.ogg below, is answered as not found.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.parse(bgm.getPath())),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Every player created from now on is collected, the newest last.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		return players;
	}

	/**
	 * The filename part is added only when a name is given; the pause and OFF answers carry none.
	 */
	private static String initError(int code, String message, String name) {
		return "javascript:initError({'code':'" + code + "','message':'" + message + "'"
				+ (name == null ? "" : ",'filename':'" + name + "'") + "})";
	}

	@Test
	public void bgmPlaysAndFollowsActivityPauseAndAnswersMissingFileAndPause() throws Exception {
		List<MediaPlayer> players = bgmPlayers();
		ActivityController<MainActivity> c = start();
		MainActivity a = c.get();
		JSBridge android = android(a);
		data("gone.ogg", null);
		android.playSoundFile("gone.ogg", "loop");
		assertEquals(initError(1, "FileIsNotFound", "gone.ogg"), page(a));

		android.playSoundFile("bgm.ogg", "loop");
		// Start of playback is posted, so the looper must run before the player's state is
		// checked.
		idle(100);
		MediaPlayer player = players.get(players.size() - 1);
		assertEquals(State.STARTED, shadowOf(player).getState());
		assertTrue(player.isLooping());

		// Pausing the activity pauses the player. A play call while paused is answered with code
		// 2, and resume restarts the same player.
		c.pause();
		assertEquals(State.PAUSED, shadowOf(player).getState());
		android.playSoundFile("bgm.ogg", "loop");
		assertEquals(initError(2, "Now Pauseing", null), page(a));
		c.resume();
		assertEquals(State.STARTED, shadowOf(player).getState());
	}

	@Test
	public void bgmChangeReleasesOldPlayerAndUnreadableFileIsAnsweredAndCanBeRetried() throws Exception {
		List<MediaPlayer> players = bgmPlayers();
		MainActivity a = start().get();
		JSBridge android = android(a);
		// A null mode plays without looping.
		android.playSoundFile("bgm.ogg", null);
		idle(100);
		MediaPlayer first = players.get(players.size() - 1);

		File bad = data("bad.ogg", "not a sound".getBytes());
		android.playSoundFile("bad.ogg", null);
		idle(100);
		// Switching files releases the old player even when the new file then fails.
		assertEquals(State.END, shadowOf(first).getState());
		assertEquals(initError(1, "FileIsNotFound", "bad.ogg"), page(a));

		// Once media info for that path is registered, the same call plays, so a failure does not
		// block a retry.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.parse(bad.getPath())),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		android.playSoundFile("bad.ogg", null);
		idle(100);
		assertEquals(State.STARTED, shadowOf(players.get(players.size() - 1)).getState());
	}

	@Test
	public void soundSettingIsKeptForLaterStarts() throws Exception {
		List<MediaPlayer> players = bgmPlayers();
		data("gone.ogg", null);
		// The OFF set in one activity is read by the next one started.
		android(start().get()).soundSetting("OFF");

		MainActivity second = start().get();
		String before = page(second);
		android(second).playSoundFile("gone.ogg", null);
		// With sound off, even a missing file gets no answer, so nothing is loaded.
		assertEquals(before, page(second));
		android(second).soundSetting("ON");

		MainActivity third = start().get();
		JSBridge android = android(third);
		android.playSoundFile("bgm.ogg", null);
		MediaPlayer player = players.get(players.size() - 1);
		android.soundSetting("OFF");
		android.playSoundFile("bgm.ogg", null);
		assertEquals(initError(3, "Sound is set to OFF", null), page(third));
		// Turning sound off during playback releases the player; a later play is answered with
		// code 3.
		assertEquals(State.END, shadowOf(player).getState());
	}

	@Test
	public void soundEffectsNeedInitAndNamesInsideDataDir() {
		MainActivity a = start().get();
		JSBridge android = android(a);
		// Effects must be initialised before play. A null list gives code 2, and a list whose
		// names all climb out of the data directory with ../ gives code 1.
		android.playSESoundFile("se.ogg", null);
		assertEquals("javascript:initSEError({'code':'3','message':'SESound','status':'SESoundNeedInit'})", page(a));
		android.initSESoundFiles(null);
		assertEquals("javascript:initSEError({'code':'2','message':'SESound','status':'initfilepathNoFound'})", page(a));
		android.initSESoundFiles(new String[] {"../x.ogg", "../../y.ogg"});
		assertEquals("javascript:initSEError({'code':'1','message':'SESound','status':'filesNoFound'})", page(a));
		// One name inside the data directory is enough for init to succeed, and play then no
		// longer asks for init.
		android.initSESoundFiles(new String[] {"../x.ogg", "se.ogg"});
		assertEquals("javascript:initSESuccess()", page(a));
		android.playSESoundFile("se.ogg", null);
		assertEquals("javascript:initSESuccess()", page(a));
	}

	/**
	 * Reads the five menu buttons 00 to 04 in order, '1' for enabled.
	 */
	private static String enabled(MainActivity a) {
		StringBuilder sb = new StringBuilder();
		for (int id : new int[] {R.id.lib_social_00, R.id.lib_social_01, R.id.lib_social_02, R.id.lib_social_03, R.id.lib_social_04}) {
			sb.append(a.findViewById(id).isEnabled() ? '1' : '0');
		}
		return sb.toString();
	}

	@Test
	public void goMarketOpensStoreAndButtonCallsSetMenuButtons() {
		MainActivity a = start().get();
		JSBridge android = android(a);
		android.goMarket("market://details?id=jp.example", "page");
		Intent market = nextStarted(a);
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// This store URL already has a query, so the referrer is joined with '&'.
		assertEquals("market://details?id=jp.example&referrer=page", market.getDataString());

		android.changeAllButtonsStatus("false");
		assertEquals("00000", enabled(a));
		android.changeAllButtonsStatus("true");
		assertEquals("11111", enabled(a));
		// The prologue leaves only the first button enabled; the next call enables only the
		// second.
		android.changeButtonsStatusInPrologue();
		assertEquals("10000", enabled(a));
		android.changeButtonsStatusOnlyMypageIsEnabled();
		assertEquals("01000", enabled(a));
	}

	@Test
	public void encryptedSoundsAnswerDecodeFailureAndMissingFileInBothModes() throws Exception {
		// enc.ogg holds bytes that do not decode, which gives code 2.
		data("enc.ogg", "encrypted".getBytes());
		data("gone.ogg", null);
		MainActivity plain = start().get();
		JSBridge android = android(plain);
		android.decryptEncryptedBGMSoundFiles(null);
		// These answers spell the key fileName, unlike initError's filename, so they are written
		// out in full.
		assertEquals("javascript:initError({'code':'10','message':'PrameterIsEmpty'})", page(plain));
		android.decryptEncryptedBGMSoundFiles(new String[] {"enc.ogg"});
		assertEquals("javascript:initError({'code':'2','message':'DecodeIsFailed','fileName':'enc.ogg'})", page(plain));
		android.decryptEncryptedBGMSoundFiles(new String[] {"gone.ogg"});
		assertEquals("javascript:initError({'code':'1','message':'FileIsNotFound','fileName':'gone.ogg'})", page(plain));

		// The bridge class is picked when an activity is created, so a new one is started after
		// the switch. Its "android" name then holds a JSBridgeCrypt.
		Consts.setPlaySoundCryptMode(true);
		MainActivity crypt = start().get();
		JSBridgeCrypt cryptBridge = (JSBridgeCrypt) js(crypt, "android");
		cryptBridge.initSoundFiles(new String[] {"enc.ogg"});
		assertEquals("javascript:initError({'code':'2','message':'DecodeIsFailed','fileName':'enc.ogg'})", page(crypt));
		cryptBridge.initSoundFiles(new String[] {"gone.ogg"});
		assertEquals("javascript:initError({'code':'1','message':'FileIsNotFound','fileName':'gone.ogg'})", page(crypt));
	}

	@Test
	public void otherBridgesReachTheAppsHandlersAndTracker() {
		AppTestSupport.Recorder recorder = AppTestSupport.Recorder.register();
		MainActivity a = start().get();
		// Codes recorded while the activity was created are skipped by starting from this index.
		int from = recorder.codes.size();
		((JSBridgeSendToAppDriver) js(a, "android_appdrive")).showOfferWall();
		((JSBridgeSendToParty) js(a, "android_party")).notifyBillingInformation("sku1", "120", "JPY");
		((JSBridgeYouTube) js(a, "android_youtube")).startMovie("abc");
		((JSBridgeSendToGA) js(a, "android_sendtoga")).sendEvent("cat", "act", "lbl", 5L);

		// Three of the four calls reach the handlers; the analytics event only reaches the
		// tracker's log tag.
		assertEquals(Arrays.asList(MessageSender.APPDRIVER, MessageSender.SEND_TRANSACTION, MessageSender.YOUTUBE_MOVIE_START),
				recorder.codes.subList(from, recorder.codes.size()));
		Map<String, String> billing = new HashMap<String, String>();
		billing.put("sku", "sku1");
		billing.put("price", "120");
		billing.put("currency_code", "JPY");
		// Maps line up with codes, so from + 1 is the billing call and from + 2 the movie call.
		assertEquals(billing, recorder.maps.get(from + 1));
		assertEquals(Collections.singletonMap("movieId", "abc"), recorder.maps.get(from + 2));
		assertTrue(ShadowLog.getLogsForTag("WelteniaTracker").stream()
				.anyMatch(l -> l.msg.equals("event category=cat action=act label=lbl value=5")));
	}
}
