/*
 * Gives WebView JavaScript a sound bridge: it checks and downloads sound files in the package's
 * external data directory and plays them as decrypted MediaPlayer objects. Every file name from
 * the page is resolved under that directory and must pass isInDataDir before it is read. Loaded
 * players live in soundMap, keyed by file name, and initSoundFiles must run first because the
 * play, stop and release calls use the map directly. Load outcomes go back to the page as
 * JavaScript run through wrapLoadUrl on the UI thread.
 */
package jp.co.obraria.android.lib.social.sound;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.co.obraria.android.lib.cylibrary.file.FileUtil;
import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.lib.cylibrary.tracker.TrackerWrapper;
import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.file.DialogManager;
import jp.co.obraria.android.lib.social.file.Utils;
import jp.co.obraria.app.android.lib.crypt.CYDecrypt;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JS Bridge
 *
 */
public class JSBridgeCrypt {

	/** TAG */
    static final String TAG = "JSBridge";
    /** my own context*/
    private Context context;
    /** view */
    private WebView webview;
    /** soundMap for SE */
    private Map<String, MediaPlayer> soundMap;
	/**
	 * Shared by every instance and rebuilt by each constructor; it is appended to the tracker
	 * event when decryption fails in initSoundFiles.
	 */
	public static String mDebugInfo;

    public JSBridgeCrypt(Context context, WebView view) {
        this.context = context;
        this.webview = view;

		// show the info
		JSBridgeCrypt.mDebugInfo = "Debug-infos:";
		// Each line adds one device fact, such as the API level, so a failure report carries the
		// OS build, device and model.
		JSBridgeCrypt.mDebugInfo += " OS Version: "
				+ System.getProperty("os.version") + "("
				+ android.os.Build.VERSION.INCREMENTAL + ")";
		JSBridgeCrypt.mDebugInfo += " OS API Level: "
				+ android.os.Build.VERSION.SDK_INT;
		JSBridgeCrypt.mDebugInfo += " Device: " + android.os.Build.DEVICE;
		JSBridgeCrypt.mDebugInfo += " Model (and Product): "
				+ android.os.Build.MODEL + " ("
				+ android.os.Build.PRODUCT + ")";

    }


    /**
     * called by JavaScript(via JSBridge)
     * @return 0: not exists, 1: hash equal, -1: hash not equal
     */
    @JavascriptInterface
	public int existsSoundFile(String fileName, String sha1Hash) {

		// target file
		String localFilePath = FileUtil.getExternalStoragePackageDataDir(
				context, true)
				+ File.separator + fileName;
		File file = new File(localFilePath);

		// not exists => equal no hash
		int result = 0;
		// A missing file, or one whose path leaves the data directory, keeps the result 0;
		// otherwise hashes are compared ignoring case, and a null local or given hash counts as a
		// mismatch, giving -1.
		if (file.exists() == true && isInDataDir(file)) {
			// get local hash for the exist file
			String localFileHash = Utils.getSha1Hash(localFilePath);

			// compare hash
			if (localFileHash != null && sha1Hash != null
					&& localFileHash.equalsIgnoreCase(sha1Hash)) {
				result = 1;
			} else {
				result = -1;
			}
		}
		return result;
	}

    /**
     * called by JavaScript(via JSBridge)
     */
    @JavascriptInterface
	public void downloadSoundFile(String param) {
		try {
			JSONObject jsonobj = new JSONObject(param);
			// getString throws JSONException when any of the five keys is absent, so a partial
			// request only logs the error and shows nothing.
			final String url = URLDecoder.decode(jsonobj.getString("url"), "utf-8");
			final String hash = jsonobj.getString("hash");
			final String redirect = URLDecoder.decode(jsonobj.getString("redirect"), "utf-8");
			final String error = URLDecoder.decode(jsonobj.getString("error"), "utf-8");
			final String message = jsonobj.getString("message");
			
			// The string "0" stands for no value; the request is dropped only when both url and
			// redirect are "0".
			if (url.equals("0") && redirect.equals("0")) {
				// URLもリダイレクト先もない場合はなにもしない
				return;
			}
			
			// A URL that fails the pattern only raises a toast; the download dialog below is still
			// started with it.
			if(!url.matches("^(https?|ftp)(:\\/\\/[-_.!~*\\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)$")) {
				//ZIPのURLが不正です。
				CharSequence text = "ZIPURLが不正のようです。";
				int duration = Toast.LENGTH_LONG;
				
				Toast toast = Toast.makeText(context, text, duration);
				toast.show();
			}

			((Activity) context).runOnUiThread(new Runnable() {
				public void run() {
					// DialogManager is built on the UI thread, since bridge methods are called on
					// a thread the WebView owns.
					new DialogManager(JSBridgeCrypt.this.context, webview, message, url, redirect, error, hash).startDownloadDialog();
				}
			});
		} catch (JSONException e) {
			Consts.saveException(e);
			DLog.e("JSBridge", e.toString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Consts.saveException(e);
		}
	}

    /**
     * called by JavaScript(via JSBridge)
     * @param fileNames (String[])
     */
    @JavascriptInterface
	public void initSoundFiles(String[] fileNames) {
		// SEを初期化
		if (soundMap != null)
			releaseSoundFiles();
		// SEをメモリに乗せる(配列で渡される)
		soundMap = new HashMap<String, MediaPlayer>();
		// Files load in order and the first failure ends the call, reporting code 1 for a missing
		// file, 2 for failed decryption and 99 for any other error; players loaded before it stay
		// in soundMap. An empty array reports success at once.
		for (int i = 0; i < fileNames.length; i++) {
			try {
				String soundFileName = FileUtil
						.getExternalStoragePackageDataDir(context, true)
						+ File.separator + fileNames[i];
				File file = new File(soundFileName);
				// 複合化
				CYDecrypt dec = new CYDecrypt();

				if (file.exists() && isInDataDir(file)) {
					try {

						// 暗号化SEファイルを復号(decrypt soundfile)
						MediaPlayer mp = dec
								.CYLoadMediaPlayFromEncrypted(soundFileName);
						// SEマップを作成
						soundMap.put(fileNames[i], mp);
					} catch (Exception e) {
						Consts.saveException(e);
						TrackerWrapper.sendEvent("音声処理", "prepare_sound", e.getMessage() + JSBridgeCrypt.mDebugInfo , 1L);
						wrapLoadUrl("javascript:initError({'code':'2','message':'DecodeIsFailed','fileName':'"
								+ fileNames[i] + "'})");
						return;
					}
				} else {
					wrapLoadUrl("javascript:initError({'code':'1','message':'FileIsNotFound','fileName':'"
							+ fileNames[i] + "'})");
					return;
				}
			} catch (Exception e) {
				Consts.saveException(e);
				wrapLoadUrl("javascript:initError({'code':'99','message':'AnotherException','fileName':'"
						+ fileNames[i] + "'})");
				return;
			}
		}
		wrapLoadUrl("javascript:initSuccess()");
	}
    
	/**
	 * （開放した音声リソースを）再度初期化する
	 * 
	 * @param fileName
	 *            再生する音声ファイルのファイル名
	 */
	private void loadSoundFile(String fileName) {
		String soundFileName = FileUtil.getExternalStoragePackageDataDir(
				context, true) + File.separator + fileName;
		File file = new File(soundFileName);
		// 複合化
		CYDecrypt dec = new CYDecrypt();

		// Refills soundMap after a player has been released; a missing file or failed decryption
		// only logs and leaves no entry for fileName.
		if (file.exists() && isInDataDir(file)) {
			try {
				// 複合済みソースの再取得・配列へのセット
				MediaPlayer mp = dec
						.CYLoadMediaPlayFromEncrypted(soundFileName);
				soundMap.put(fileName, mp);
			} catch (Exception e) {
				Consts.saveException(e);
				DLog.e("JSBridge", "failed to re-initiate sound: " + fileName);
			}
		}
	}

    /**
     * called by JavaScript(via JSBridge)
     * @param fileName (String)
     */
    @JavascriptInterface
	public void playSoundFile(final String fileName) {
		// A loaded player starts at once; its completion listener releases it and loads a fresh
		// one, so the next call for the same name finds a player ready to start.
		if (soundMap.containsKey(fileName)) {
			soundMap.get(fileName).start();
			// リソースを解放
			soundMap.get(fileName).setOnCompletionListener(
					new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer player) {
							player.release();
							soundMap.remove(fileName);
							loadSoundFile(fileName);
						}
					});
		} else {
			// ロードされてなければ、既存音声を破棄してからロードし再生
			Iterator<Map.Entry<String, MediaPlayer>> itr = soundMap.entrySet()
					.iterator();

			// Releases and removes at most one loaded player, the first the iterator yields,
			// before loading the requested file.
			while (itr.hasNext()) {
				Map.Entry<String, MediaPlayer> entry = itr
						.next();
				soundMap.get(entry.getKey()).release();
				soundMap.remove(entry.getKey());
				break;
			}
			loadSoundFile(fileName);
			// A missing file or a failed decryption loads nothing.
			if (soundMap.containsKey(fileName))
				soundMap.get(fileName).start();
		}
	}

    /**
     * called by JavaScript(via JSBridge)
     * @param fileName (String)
     */
    @JavascriptInterface
	public void stopSoundFile(String fileName) {
		if (soundMap.containsKey(fileName)) {
			soundMap.get(fileName).stop();
			// A stopped player cannot start again, so a fresh one is loaded in its place.
			soundMap.get(fileName).release();
			soundMap.remove(fileName);
			loadSoundFile(fileName);
		}
	}

    /**
     * called by JavaScript(via JSBridge)
     */
    @JavascriptInterface
	public void releaseSoundFiles() {
		// Null players are skipped; the map is cleared but kept, so later calls still find a
		// non-null soundMap.
		for (MediaPlayer mp : soundMap.values()) {
			if (mp != null) mp.release();
		}
		soundMap.clear();
		System.gc();
	}

    /**
     * checks that the file lies inside the package data directory
     * @param file (File)
     * @return true if the file is inside the data directory
     */
    private boolean isInDataDir(File file) {
		try {
			String base = new File(String.valueOf(FileUtil
					.getExternalStoragePackageDataDir(context, true)))
					.getCanonicalPath();
			// The trailing separator keeps out a sibling that shares the prefix: with base
			// /data/pkg/, a file at /data/pkgx/a.mp3 fails, and canonical paths resolve any ..
			// segments in the name before the comparison. If either path cannot be resolved the
			// file counts as outside.
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

    /**
     * loadUrl
     * @param url (String)
     */
    private void wrapLoadUrl(final String url) {
		// The context must be an Activity, since the load is posted to its UI thread; a null url
		// or webview drops the script without any report.
		if (this.context != null) {
			((Activity) context).runOnUiThread(new Runnable() {
				public void run() {
					if (url != null) {
						if (JSBridgeCrypt.this.webview != null) {
							JSBridgeCrypt.this.webview.loadUrl(url);
						}
					}
				}
			});
		}
	}
}
