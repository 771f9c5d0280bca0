/*
 * Runs the app under Robolectric the way a launcher would and prints the view tree of the screen
 * it settles on. The launcher activity is found through the package manager, then built and set
 * up. If it asks for storage, the request is answered as granted. The main looper is then pumped
 * so that posted work finishes, and the window's decor view goes to print, which walks the tree
 * depth first.
 */
package jp.co.obraria.android.lib.social;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as the launcher does: the manifest's Application, then the activity that answers
 * the launcher intent. The person at the screen allows the storage permission when asked; the run
 * then prints the screen it reached. Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		// resolveActivity matches the MAIN/LAUNCHER intent, limited to this package, against the
		// manifest. If no activity answers it returns null, and the next line then throws.
		ResolveInfo launcher = app.getPackageManager().resolveActivity(intent, 0);
		// Making the intent explicit lets buildActivity hand the activity the same intent a
		// launcher start would carry.
		intent.setClassName(app, launcher.activityInfo.name);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
		// setup() drives the activity through create, start, resume and visible, so any permission
		// request made during start-up is recorded by now.
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();

		// getLastRequestedPermission is null when the activity asked for nothing, so it is
		// guarded. Only the first permission of the request is looked at.
		String asked = shadowOf(activity).getLastRequestedPermission() == null ? null
				: shadowOf(activity).getLastRequestedPermission().requestedPermissions[0];
		if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(asked)) {
			System.out.println("The app asks for " + asked + ": allowed.");
			shadowOf(app).grantPermissions(asked);
			// Granting alone does not tell the activity. Its result callback is delivered by hand,
			// with the request's own code, as the system would after the dialog.
			activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
					new String[] {asked}, new int[] {PackageManager.PERMISSION_GRANTED});
		}
		// Fifty rounds of 100 ms of looper time and a 20 ms real sleep: about 5 s of simulated
		// time and 1 s of wall time, so background threads can post their results back.
		for (int i = 0; i < 50; i++) {
			ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
		System.out.println("Screen: " + activity.getClass().getName());
		print(activity.getWindow().getDecorView(), "  ");
	}

	/**
	 * Views that are not VISIBLE are skipped together with their whole subtree. Each level of
	 * depth adds two spaces of indent.
	 */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
		// getResourceEntryName throws for an id that has no entry name, and the line is then
		// printed without an id.
		if (view.getId() != View.NO_ID && view.getId() > 0) {
			try {
				line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
			} catch (RuntimeException e) {
				// a framework view without a named id
			}
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			line.append(" \"").append(((TextView) view).getText()).append('"');
		}
		if (view.getContentDescription() != null) {
			line.append(" [").append(view.getContentDescription()).append(']');
		}
		// Only clickable views get a marker; it tells whether the view is enabled.
		if (view.isClickable()) {
			line.append(view.isEnabled() ? " (clickable)" : " (disabled)");
		}
		System.out.println(line);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
