package jp.co.obraria.android.lib.social;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import gameserver.GameServer;

/** Starts the app's screens as Android does, and waits for the work they hand to other threads. */
final class AppTestSupport {

	private AppTestSupport() {
	}

	/** The game's stand-in server, at the address the app's url_fqdn setting names, with its
	 * certificate trusted; it serves the files of the returned folder. */
	static File startServer() throws Exception {
		if (serverFiles == null) {
			serverFiles = java.nio.file.Files.createTempDirectory("server-files").toFile();
			GameServer.start(18080, serverFiles);
			System.setProperty("javax.net.ssl.trustStore", GameServer.keyStore.getPath());
			System.setProperty("javax.net.ssl.trustStorePassword", GameServer.PASSWORD);
		}
		GameServer.received.clear();
		return serverFiles;
	}

	private static File serverFiles;

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The activity that answers the launcher intent, with the storage permission held or not. */
	static ActivityController<SplashActivity> launch(boolean storageAllowed) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		if (storageAllowed) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app().getPackageName());
		intent.setClassName(app(), app().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		return Robolectric.buildActivity(SplashActivity.class, intent).setup();
	}

	static ActivityController<MainActivity> main(Intent intent) {
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	/** Runs the main looper for the given time of the app's clock. */
	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Lets background threads work and runs what they post, until the condition holds. */
	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}

	static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** A handler of the app's messages that keeps their codes in order. */
	static class Recorder implements MessageHandler {
		final List<Integer> codes = new ArrayList<Integer>();
		final List<Map<String, String>> maps = new ArrayList<Map<String, String>>();

		@Override
		public void handleMessage(Context activity, int message, Map<String, String> map) {
			codes.add(message);
			maps.add(map);
		}

		static Recorder register() {
			Recorder recorder = new Recorder();
			Consts.getMessageSender().registerHandler(recorder);
			return recorder;
		}
	}
}
