/*
 * Tests SplashActivity under Robolectric: refusing the storage permission, setting up the identify
 * file with a progress dialog, the splash image giving way to the version text, the one-time
 * agreement before MainActivity, the recovery and other buttons, and extraction of default files
 * once per version. Activities come from AppTestSupport.launch, and with false the storage request
 * is left for the test to answer. Most tests wait until a button becomes clickable, which marks
 * the end of start-up work.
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

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.obraria.android.lib.cylibrary.file.FileUtil;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Test
	public void declinedStoragePermissionShowsDialogAndOkFinishes() {
		SplashActivity splash = launch(false).get();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);

		// The denial is delivered by hand, as the system would after its dialog.
		splash.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_DENIED});
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(splash.getString(R.string.run_time_permission_decline_dialog_title),
				shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Finishing happens in posted work after the OK click, so the looper must run first.
		idle(100);
		assertTrue(splash.isFinishing());
	}

	@Test
	public void identifyEnablesButtonsAndSplashFadesToVersionText() throws Exception {
		// a first start: no identify kept in external storage yet
		File[] kept = new File(Environment.getExternalStorageDirectory(), ".lsround").listFiles();
		// listFiles returns null when the directory does not exist yet, which ends the loop at
		// once.
		for (int i = 0; kept != null && i < kept.length; i++) {
			kept[i].delete();
		}
		SplashActivity splash = launch(true).get();
		View start = splash.findViewById(R.id.lib_social_btn_start);
		waitUntil(() -> start.isClickable());
		assertTrue(splash.findViewById(R.id.lib_social_btn_recovery).isClickable());
		// The dialog was shown during identify setup and is already closed when the buttons turn
		// clickable.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
		assertEquals(splash.getString(R.string.lib_social_ls_round_dialog_title), shadowOf(progress).getTitle().toString());
		assertFalse(progress.isShowing());

		View splashImage = splash.findViewById(R.id.lib_social_splashscreen);
		// The image is still visible at 2900 ms and gone by 3100 ms, so it hides somewhere between
		// the two.
		idle(2900);
		assertEquals(View.VISIBLE, splashImage.getVisibility());
		idle(200);
		assertEquals(View.GONE, splashImage.getVisibility());
		assertEquals("Ver.1.0", ((TextView) splash.findViewById(R.id.lib_social_version)).getText().toString());

		// a second start finds the kept identify: no progress dialog
		ShadowDialog.reset();
		SplashActivity again = launch(true).get();
		waitUntil(() -> again.findViewById(R.id.lib_social_btn_start).isClickable());
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}

	@Test
	public void startShowsAgreementOnceThenOpensMain() throws Exception {
		AppTestSupport.Recorder recorder = AppTestSupport.Recorder.register();
		SplashActivity splash = launch(true).get();
		waitUntil(() -> splash.findViewById(R.id.lib_social_btn_start).isClickable());
		splash.findViewById(R.id.lib_social_btn_start).performClick();
		AlertDialog agreement = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(agreement.isShowing());
		// Nothing starts until the agreement is accepted.
		assertNull(nextStarted(splash));

		agreement.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		assertEquals(MainActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// The second launch goes straight to MainActivity, because the acceptance is kept.
		SplashActivity again = launch(true).get();
		waitUntil(() -> again.findViewById(R.id.lib_social_btn_start).isClickable());
		again.findViewById(R.id.lib_social_btn_start).performClick();
		assertEquals(MainActivity.class.getName(), nextStarted(again).getComponent().getClassName());

		// the app's handler: the first start only is FIRST_BOOT; START_BUTTON before each main screen
		assertEquals(Arrays.asList(MessageSender.FIRST_BOOT, MessageSender.ON_CREATE, MessageSender.AD_ON_CREATE,
				MessageSender.ON_RESUME, MessageSender.START_BUTTON, MessageSender.ON_CREATE,
				MessageSender.AD_ON_CREATE, MessageSender.ON_RESUME, MessageSender.START_BUTTON), recorder.codes);
	}

	@Test
	public void recoveryFacebookAndLauncherButtons() throws Exception {
		ActivityController<SplashActivity> controller = launch(true);
		SplashActivity splash = controller.get();
		waitUntil(() -> splash.findViewById(R.id.lib_social_btn_recovery).isClickable());
		splash.findViewById(R.id.lib_social_btn_recovery).performClick();
		Intent recovery = nextStarted(splash);
		assertTrue(recovery.getBooleanExtra("isRecoveryButton", false));

		ActivityController<SplashActivity> otherController = launch(true);
		SplashActivity other = otherController.get();
		// Registered after launch, so only the code from newIntent is recorded.
		AppTestSupport.Recorder recorder = AppTestSupport.Recorder.register();
		otherController.newIntent(new Intent());
		assertEquals(Arrays.asList(MessageSender.ON_NEW_INTENT), recorder.codes);
		clickText(other, R.string.lib_social_facebook);
		assertTrue(nextStarted(other).getBooleanExtra("isFacebookButton", false));
		clickText(other, R.string.lib_social_launcher);
		assertEquals("The game launcher is not available.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void defaultFilesAreExtractedOncePerVersion() throws Exception {
		launch(true);
		File sound = new File(FileUtil.getExternalStoragePackageDataDir(app(), true), "menu_se.wav");
		// The preference holds the version whose files were extracted.
		waitUntil(() -> PreferenceManager.getDefaultSharedPreferences(app()).getInt("lib_social_defaultFile", -1) == 20150423);
		assertTrue(sound.exists());

		assertTrue(sound.delete());
		// The same version is stored, so this start must not extract again. The idle calls and the
		// sleep give any background work time to run before checking that the deleted file stays
		// gone.
		launch(true);
		idle(3500);
		Thread.sleep(300);
		idle(100);
		assertFalse(sound.exists());
	}

	/**
	 * Clicks the first touchable TextView whose text equals the given string. The test fails if
	 * none matches.
	 */
	private static void clickText(SplashActivity splash, int text) {
		for (View view : splash.getWindow().getDecorView().getTouchables()) {
			if (view instanceof TextView && ((TextView) view).getText().toString().equals(splash.getString(text))) {
				view.performClick();
				return;
			}
		}
		throw new AssertionError("no button " + splash.getString(text));
	}
}
