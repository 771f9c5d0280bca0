/*
 * Robolectric tests of the opening-video flow: the splash start button, after its dialog is
 * confirmed, starts VideoPlayerActivity with opening.mp4, and a returned result marks the video as
 * played and opens MainActivity. MainActivity starts the same video until the played flag in
 * SharedPreferences is set, and never when opened with isRecoveryButton. The player keeps Back
 * unless movie skipping is on, and it finishes cancelled with a reason string for an empty path or
 * a file it cannot play. Static Consts switches are set before each test and reset after it.
 */
package jp.co.obraria.android.lib.social;

import static jp.co.obraria.android.lib.social.AppTestSupport.app;
import static jp.co.obraria.android.lib.social.AppTestSupport.idle;
import static jp.co.obraria.android.lib.social.AppTestSupport.launch;
import static jp.co.obraria.android.lib.social.AppTestSupport.nextStarted;
import static jp.co.obraria.android.lib.social.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.SurfaceHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

	@Before
	public void playVideo() {
		Consts.IS_PLAYING_VIDEO = true;
	}

	@After
	public void reset() {
		// Both switches are static, so resetting them here keeps a skip turned on inside one test
		// from reaching the next.
		Consts.IS_PLAYING_VIDEO = false;
		Consts.setMovieSkip(false);
	}

	@Test
	public void splashStartPlaysOpeningVideoThenOpensMain() throws Exception {
		SplashActivity splash = launch(true).get();
		// Polls until the start button is clickable, so the click does not land on a button that
		// is still inactive.
		waitUntil(() -> splash.findViewById(R.id.lib_social_btn_start).isClickable());
		splash.findViewById(R.id.lib_social_btn_start).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets queued work run so that the activity start following the dialog reaches the
		// shadow's started-intent queue.
		idle(100);
		Intent video = nextStarted(splash);
		assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
		assertEquals("opening.mp4", video.getStringExtra("videofilepath"));
		assertFalse(splash.isFinishing());

		// the player, left with Back while skipping is allowed, answers the splash
		Consts.setMovieSkip(true);
		// Built from the very intent the splash sent, so the result below can be matched to that
		// request.
		VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, video).setup().get();
		pressBack(player);
		// Robolectric does not route results between activities, so the player's result code and
		// intent are handed to the splash by hand.
		shadowOf(splash).receiveResult(video, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
		assertTrue(played());
		assertEquals(MainActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void mainPlaysVideoUntilMarkedPlayed() {
		assertNull(videoStartedBy(AppTestSupport.main(new Intent(app(), MainActivity.class)
				.putExtra("isRecoveryButton", true)).get()));

		MainActivity main = AppTestSupport.main(new Intent(app(), MainActivity.class)).get();
		Intent video = videoStartedBy(main);
		assertEquals("opening.mp4", video.getStringExtra("videofilepath"));
		// Even RESULT_CANCELED with an empty intent is enough to mark the video as played.
		shadowOf(main).receiveResult(video, Activity.RESULT_CANCELED, new Intent());
		assertTrue(played());

		assertNull(videoStartedBy(AppTestSupport.main(new Intent(app(), MainActivity.class)).get()));
	}

	@Test
	public void backIsHeldUnlessSkippingAndEmptyPathOrMissingVideoFails() {
		Intent intent = new Intent(app(), VideoPlayerActivity.class).putExtra("videofilepath", "opening.mp4");
		VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
		// pressBack asserts that Back is handled, yet the player stays open because skipping is
		// off.
		pressBack(player);
		assertFalse(player.isFinishing());

		Consts.setMovieSkip(true);
		pressBack(player);
		assertTrue(player.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(player).getResultCode());
		assertEquals("push backbutton", shadowOf(player).getResultIntent().getStringExtra("result"));

		VideoPlayerActivity empty = Robolectric.buildActivity(VideoPlayerActivity.class,
				new Intent(app(), VideoPlayerActivity.class).putExtra("videofilepath", "")).setup().get();
		assertTrue(empty.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());
		assertEquals("path is null", shadowOf(empty).getResultIntent().getStringExtra("result"));

		VideoPlayerActivity missing = Robolectric.buildActivity(VideoPlayerActivity.class,
				new Intent(app(), VideoPlayerActivity.class).putExtra("videofilepath", "missing.mp4")).setup().get();
		// No surface is really created under Robolectric, so each registered callback is fired by
		// hand to make the player try to open missing.mp4.
		for (SurfaceHolder.Callback callback : shadowOf(VideoPlayerActivity.mSurfaceView).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(VideoPlayerActivity.mHolder);
		}
		assertTrue(missing.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(missing).getResultCode());
		assertEquals("video unsupported", shadowOf(missing).getResultIntent().getStringExtra("result"));
	}

	private static void pressBack(Activity activity) {
		// The key-down and key-up events must both report as handled.
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
	}

	private static Intent videoStartedBy(Activity activity) {
		// Consumes started intents in order, skipping those for other activities, and returns null
		// once the queue is empty.
		for (Intent started; (started = nextStarted(activity)) != null;) {
			if (VideoPlayerActivity.class.getName().equals(started.getComponent().getClassName())) {
				return started;
			}
		}
		return null;
	}

	private static boolean played() {
		// Mode 0 is MODE_PRIVATE, and a missing key reads as not yet played.
		return app().getSharedPreferences(Consts.SP_FILE_NAME, 0).getBoolean("played_movie_key", false);
	}
}
