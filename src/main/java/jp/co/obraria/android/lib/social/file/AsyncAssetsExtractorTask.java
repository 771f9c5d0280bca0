/*
 * Background task that copies each file of one assets directory to the app's external data
 * directory and unzips it, and skips all work when the stored version number matches. The version
 * is saved in the default SharedPreferences under "lib_social_" plus the directory name, but only
 * in onPostExecute after doInBackground returns true, so a failed run is tried again next time. A
 * file is copied only if it is missing or its SHA-1 differs from the asset's, and it is unzipped
 * only when the copy's SHA-1 matches.
 */
package jp.co.obraria.android.lib.social.file;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

import jp.co.obraria.android.lib.cylibrary.file.FileUtil;

public class AsyncAssetsExtractorTask extends AsyncTask<String, Integer, Boolean> {
	/**
	 * Assigned in doInBackground and read in onPostExecute. When an empty directory makes it
	 * return early, the field stays null, but that path returns false, so onPostExecute does not
	 * touch it.
	 */
	SharedPreferences sharedPreferences;
	private Context mContext;
	private String mDefaultFileDirectory;
	private String mPreferenceKey;
	private int mVersion = 0;

	public AsyncAssetsExtractorTask(Context context, String defaultFileDirectory, int version) {
		mContext = context;
		mDefaultFileDirectory = defaultFileDirectory;
		// Example: directory "data" gives the key "lib_social_data".
		mPreferenceKey = "lib_social_" + defaultFileDirectory;
		mVersion = version;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		boolean retval = true;

		if (null == mDefaultFileDirectory ||
				mDefaultFileDirectory.length() == 0) {
			return false;
		}

		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(mContext);

		// The stored value defaults to -1 when absent; a stored version equal to mVersion means an
		// earlier run fully succeeded.
		if (sharedPreferences.getInt(mPreferenceKey, -1) == mVersion) {
			return true;
		}

		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return false;
		}

		String[] list = Utils.getAssetsFiles(mContext,
				mDefaultFileDirectory);

		if (list == null || list.length < 1) {
			return false;
		}

		// The trailing separator lets asset file names be appended directly.
		String externalAppPath = FileUtil.getExternalStoragePackageDataDir(mContext, true) + File.separator;
		AssetManager assetManager = mContext.getResources().getAssets();

		// Set again for each file: true when the target is missing, when either hash cannot be
		// computed, or when the hashes differ, ignoring case.
		boolean isUpdate = false;
		for (int i = 0; i < list.length; i++) {
			String filePath = externalAppPath + list[i];
			String assetPath = mDefaultFileDirectory + File.separator + list[i];
			File file = new File(filePath);
			if (file.exists()) {
				// 存在しない場合か、ハッシュ値が異なる場合に展開する。
				String targetHashValue = Utils.getSha1Hash(filePath);
				String srcHashValue = Utils.getSha1HashFromAssets(assetManager, assetPath);
				if (targetHashValue == null ||
						srcHashValue == null ||
						!targetHashValue.equalsIgnoreCase(srcHashValue)) {
					isUpdate = true;
				} else {
					isUpdate = false; // 更新する必要はない。
				}
			} else {
				isUpdate = true;
			}
			// The copy is hashed again before unzipping. A failed copy, hash mismatch or unzip
			// marks the whole run as failed, but the loop still goes on to the other files.
			if (isUpdate) {
				// zipファイルは保持し展開を行う。
				if (Utils.copyAssetsFile(mContext, assetManager, mDefaultFileDirectory, list[i], externalAppPath)) {
					String targetHashValue = Utils.getSha1Hash(filePath);
					String srcHashValue = Utils.getSha1HashFromAssets(assetManager, assetPath);
					if (targetHashValue != null &&
							srcHashValue != null &&
							targetHashValue.equalsIgnoreCase(srcHashValue)) {
						if (!Utils.unZip(list[i], externalAppPath)) {
							retval = false;
						}
					} else {
						retval = false;
					}
				} else {
					retval = false;
				}
			}
		}

		// True only if every file was either already current or was copied, verified and unzipped.
		return retval;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if (result) {
			// Saving the version makes later runs return early until a different version is passed
			// in.
			sharedPreferences.edit().putInt(mPreferenceKey, mVersion).commit();
		}
	}
}
