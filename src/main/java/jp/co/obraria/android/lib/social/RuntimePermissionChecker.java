package jp.co.obraria.android.lib.social;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Runtime permissions: before Android 6.0 every permission of the manifest is granted at install.
 */
public class RuntimePermissionChecker {

	public static boolean hasSelfPermission(Activity activity, String permission) {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * The answer comes back in the activity's onRequestPermissionsResult with the request code.
	 */
	public static void requestPermission(Activity activity, int requestCode, String... permissions) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			activity.requestPermissions(permissions, requestCode);
		}
	}
}
