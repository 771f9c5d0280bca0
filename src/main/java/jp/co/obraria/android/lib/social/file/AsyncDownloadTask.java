/*
 * Background task that downloads a zip from a URL into the app's external data directory, checks
 * its SHA-1 against an expected hash, unzips it, and then reports to a DialogManager.
 * doInBackground takes the URL and the hash as its first two parameters and runs a DownloadThread,
 * polling it every 100 ms so that cancellation can interrupt it. onPostExecute passes success to
 * the dialog manager, or deletes the file and shows an error dialog; onCancelled cancels the
 * download, deletes the file and reports false.
 */
package jp.co.obraria.android.lib.social.file;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;

import jp.co.obraria.android.lib.cylibrary.file.DownloadThread;
import jp.co.obraria.android.lib.cylibrary.file.FileUtil;
import jp.co.obraria.android.lib.social.Consts;

public class AsyncDownloadTask extends AsyncTask<String, Integer, Boolean> {

	private Context mContext;
	/**
	 * Base directory with a trailing separator, so the file name is appended directly.
	 */
	private final String mExternalAppPath;
	private DialogManager mDialogManager;
	private File mTargetFile;

	private DownloadThread mDownloader;

	public AsyncDownloadTask(Context context, DialogManager dialogManager) {
		mContext = context;
		mDialogManager = dialogManager;
		mExternalAppPath = FileUtil.getExternalStoragePackageDataDir(mContext, true) + File.separator;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return false;
		}

		// params must hold at least two entries: the URL, then the expected SHA-1 as a hex string.
		String downloadUrl = params[0];
		String zipHash = params[1];

		if (downloadUrl == null || zipHash == null ||
				downloadUrl.length() == 0 || zipHash.length() == 0) {
			return false;
		}

		// The local name is the last path segment of the URL; for example, ".../files/pack.zip" is
		// saved as "pack.zip".
		String[] urlSegments = downloadUrl.split("/");

		String fileName = urlSegments[urlSegments.length - 1];

		StringBuilder filePath = new StringBuilder();
		filePath.append(mExternalAppPath);
		filePath.append(fileName);

		mTargetFile = new File(filePath.toString());

		// 既存のファイルがあるか確認する
		if (mTargetFile.exists()) {
			// 既存のファイルは削除する。
			mTargetFile.delete();
		}

		if (mTargetFile.exists()) {
			// 削除できなかった場合
			// ハッシュ値をチェックし、同じファイルがあった場合はダウンロードをせずに
			// 解凍を行う。
			String targetHash = Utils.getSha1Hash(filePath.toString());
			// 保存されたファイルのハッシュ値をチェック
			if (targetHash != null &&
					targetHash.equalsIgnoreCase(zipHash)) {
				return Utils.unZip(fileName, mExternalAppPath);
			} else {
				mTargetFile.delete(); // ファイルの中身に問題あり
			}
		}

		// Stops before starting the download if the task was cancelled during the cleanup above.
		if (isCancelled()) {
			return false;
		}

		// 指定したキャッシュファイルが存在しない又は改竄されていた場合。
		// ダウンロードを行う。
		// ダウンロードスレッドの実行
		mDownloader = new DownloadThread(mContext,
				downloadUrl,
				filePath.toString());

		mDownloader.start();

		// ダウンロードスレッドの実行中はwhileでループし、遷移しない
		int sleepTimeout = 100;
		try {
			// Polls until the thread ends; cancelling interrupts the thread, but the loop still
			// waits for it to exit.
			while (mDownloader.isAlive()) {
				//レスポンス待ち
				if (isCancelled()) {
					mDownloader.interrupt();
				}
				Thread.sleep(sleepTimeout);
			}
		} catch (InterruptedException e) {
			Consts.saveException(e);
			return false;
		}

		if (isCancelled()) {
			return false;
		}

		// The file exists only if the download thread wrote it; its hash is compared ignoring
		// case, so upper- and lower-case hex both match.
		if (mTargetFile.exists()) {
			// ファイルが存在
			// ハッシュ値をチェックし、一致した場合は解凍を行う。
			if (isCancelled()) {
				return false;
			}
			String targetHash = Utils.getSha1Hash(filePath.toString());
			// 保存されたファイルのハッシュ値をチェック
			if (targetHash != null && targetHash.equalsIgnoreCase(zipHash)) {
				if (isCancelled()) {
					return false;
				}
				return Utils.unZip(fileName, mExternalAppPath);
			} else {
				return false;
			}
		} else {
			// ダウンロード失敗
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if (result) {
			mDialogManager.setResult(result);
		} else {
			// mTargetFile is still null when doInBackground returned before it was set, such as
			// when storage was not mounted or the parameters were empty.
			if (mTargetFile != null) {
				if (mTargetFile.exists()) {
					mTargetFile.delete();
				}
			}
			mDialogManager.showErrorDialog();
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		if (mDownloader != null) {
			if (mDownloader.isAlive()) {
				mDownloader.cancel();
			}
		}
		if (mTargetFile != null) {
			if (mTargetFile.exists()) {
				mTargetFile.delete();
			}
		}
		// Cancellation reports false without showing the error dialog.
		mDialogManager.setResult(false);
	}
}
