package jp.co.obraria.android.lib.cylibrary.file;

import android.content.Context;

import java.io.File;

/**
 * Paths of the app's own folders on external storage.
 */
public class FileUtil {

	/**
	 * Returns the path of the app's package data folder on external storage
	 * (Context#getExternalFilesDir(null)), without a trailing separator. When create is true the
	 * folder is made if it is missing. Null while external storage is not available.
	 */
	public static String getExternalStoragePackageDataDir(Context context, boolean create) {
		File dir = context.getExternalFilesDir(null);
		if (dir == null) {
			return null;
		}
		if (create && !dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}
}
