/*
 * Connects a WebView page to Android audio. The page calls the @JavascriptInterface methods to
 * play one background track through a MediaPlayer wrapper, short effects through a SoundPool, and
 * tracks decrypted in advance into MediaPlayers. Results go back to the page as javascript: calls
 * such as initError, initSEError, initSuccess and initSESuccess. Background-track calls store the
 * wanted file, Uri and loop flag in fields, then either act directly or post a status code to a
 * fade-out Handler. That handler stops the current player and, by the code, rebuilds, switches or
 * releases it, while a second Handler fades a track in once its player reports playing. An ON/OFF
 * switch kept in SharedPreferences and an isPaused flag gate playback, and effects and encrypted
 * tracks each need their init call first.
 */
package jp.co.obraria.android.lib.social.sound;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.obraria.android.lib.cylibrary.file.FileUtil;
import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.lib.cylibrary.misc.PackageUtil;
import jp.co.obraria.android.lib.cylibrary.tracker.TrackerWrapper;
import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.MainActivity;
import jp.co.obraria.android.lib.social.R;
import jp.co.obraria.android.lib.social.file.DialogManager;
import jp.co.obraria.android.lib.social.file.Utils;
import jp.co.obraria.app.android.lib.crypt.CYDecrypt;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Methods without the annotation, such as pauseSoundFile, resumeSoundFile, pauseAllSEFile and
 * mediaPlayerRelease, are not exposed to the page and are meant for host Java code.
 */
public class JSBridge {

    static final String TAG = "JSBridge";

    /**
     * msg.what codes for mFadeOutHandler; 0, 1 and 3 pick their own branches, and any other value,
     * 2 included, stops and releases the player and forgets the remembered track.
     */
    static final int BGM_STOP_ONLY = 0;
    static final int BGM_STOP_AND_NEXT_PLAY = 1;
    static final int BGM_STOP_AND_INIT = 2;
    static final int BGM_STOP_AND_NEXT_PLAY_ENCRYPT = 3;

    /**
     * Loop bounds, not times: the fade-out counts to 10,000,000 and sets the volume every
     * 1,000,000 counts, the fade-in counts to 20,000,000 and sets it every 2,000,000, with
     * FADE_SOUND_VOLUME_SET_TIMES as the divisor; each loop stops after nine settings.
     */
    static final int FADE_OUT_TIME_MAX = 10000000;
    static final int FADE_TIME_MAX = FADE_OUT_TIME_MAX * 2;
    static final int FADE_SOUND_VOLUME_SET_TIMES = 10;

    /**
     * VOLUME_DEF is the step per setting: nine steps of 0.1 take the fade-out from 1.0 down to
     * about 0.1 and the fade-in from 0 up to about 0.9, both clamped to the 0..1 range.
     */
    static final float VOLUME_MAX = 1.0f;
    static final float VOLUME_MIN = 0.0f;
    static final float VOLUME_DEF = 0.1f;

    /**
     * soundSetting compares its argument with SOUND_ON exactly, so any other non-empty string,
     * SOUND_OFF included, turns sound off.
     */
    public final static String SOUND_ON = "ON";
    public final static String SOUND_OFF = "OFF";

    private Context mContext;
    private MainActivity mActivity;
    
    /**
     * Set by pauseSoundFile, cleared by resumeSoundFile and by stopSoundFile when a player exists;
     * while set, both play methods answer code 2 and the fade-in is skipped.
     */
    public boolean isPaused;

    private WebView mWebview;
    /**
     * The most recently requested background track. mFadeOutHandler and resumeSoundFile read these
     * fields later, so they must be set before a fade-out code is posted; they are nulled whenever
     * the player is released for good.
     */
    private Uri mPlaySoundFileUri;
    private String mPlaySoundFilename;
    private boolean mPlaySoundIsLoop;
    /**
     * The single background-track wrapper; null when none exists or after a release that also
     * forgets the track.
     */
    private MediaPlayerInner mMediaPlayerInner;

    /**
     * Effect file name to its SoundPool sound ID and played stream IDs; this map and mSoundPool
     * stay null until initSESoundFiles runs with a non-null array.
     */
    private Map<String, SoundData> mSoundSEList;
    private SoundPool mSoundPool;
    
    private SharedPreferences sPrefs;
    /**
     * Cached copy of the saved switch, loaded in the constructor and changed by soundSetting; true
     * when nothing has been saved yet.
     */
    private boolean isSoundPlay;
    
    /**
     * Encrypted track name to its decrypted MediaPlayer; null until decryptEncryptedBGMSoundFiles
     * first runs.
     */
    private Map<String, MediaPlayer> soundMap = null;
    
    /**
     * Device details appended to the analytics event sent when decryption fails; static, so every
     * new JSBridge rewrites it.
     */
    public static String mDebugInfo;

    /**
     * The context must be a MainActivity, as it is cast to one. The saved switch is loaded here,
     * so play calls that come before any soundSetting call already honour it.
     */
    public JSBridge(Context context, WebView webview) {
        mContext = context;
        mActivity = (MainActivity) context;
        mWebview = webview;
        this.isPaused = false;
        this.mPlaySoundFileUri = null;
        this.mPlaySoundFilename = null;
        this.mPlaySoundIsLoop = false;
        
        sPrefs = mContext.getSharedPreferences("sound_setting", Context.MODE_PRIVATE);
        getSoundSetting();
        
        JSBridge.mDebugInfo = "Debug-infos:";
        JSBridge.mDebugInfo += " OS Version: " + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")";
        JSBridge.mDebugInfo += " OS API Level: " + android.os.Build.VERSION.SDK_INT;
        JSBridge.mDebugInfo += " Device: " + android.os.Build.DEVICE;
        JSBridge.mDebugInfo += " Model (and Product): " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")";
    }

    /**
     * Returns 0 for a null name or a file that is missing or resolves outside the package data
     * directory, 1 when its SHA-1 equals hashStr ignoring case, and -1 otherwise, including a null
     * hashStr or a null hash from Utils. For example "../x.mp3" resolves above the directory and
     * gives 0 even if that file exists.
     */
    @JavascriptInterface
    public int existsSoundFile(String filename, String hashStr) {
        if (filename == null) {
            return 0;
        }

        String path = FileUtil.getExternalStoragePackageDataDir(mContext, true) + File.separator + filename;
        File file = new File(path);
        // ファイルが存在しない場合は終了
        if (!file.exists() || !isInsideDataDir(path)) {
            return 0;
        }

        // ダウンロード済みファイルの SHA1 ハッシュ値を取得します
        String fileHash = Utils.getSha1Hash(path);

        // ハッシュ値が一致しなかったらダウンロードされていない扱いにします
        if (fileHash != null && hashStr != null && fileHash.equalsIgnoreCase(hashStr)) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * Reads url, hash, redirect, error and message from the JSON; url, redirect and error are
     * URL-decoded as UTF-8, while hash and message are passed on as given. A missing key throws
     * JSONException, which ends the call with only a saved exception and a log line.
     */
    @JavascriptInterface
    public void downloadSoundFile(final String json) {
        if (json != null) {
            final String url, redirect, error, hash, message;
            try {
                JSONObject jsonobj = new JSONObject(json);

                url = URLDecoder.decode(jsonobj.getString("url"), "utf-8");

                // ダウンロードしたファイルの SHA1 ハッシュ値
                hash = jsonobj.getString("hash");

                // URLデコード
                redirect = URLDecoder.decode(jsonobj.getString("redirect"), "utf-8");
                error = URLDecoder.decode(jsonobj.getString("error"), "utf-8");
                message = jsonobj.getString("message");

                // When url and redirect are both "0", the call ends without a dialog.
                if (url.equals("0") && redirect.equals("0")) {
                    return;
                }
                if (!url.matches("^(https?|ftp)(:\\/\\/[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)$")) {
                    Toast.makeText(mContext, "ZIPURLが不正のようです。", Toast.LENGTH_LONG).show();
                }

                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        (new DialogManager(mContext, mWebview, message, url, redirect, error, hash))
                                .startDownloadDialog();
                    }

                });
            } catch (JSONException e) {
                Consts.saveException(e);
                DLog.e(TAG, e.toString());
            } catch (UnsupportedEncodingException e) {
                // 発生しない想定
                e.printStackTrace();
                Consts.saveException(e);
            }
        }
    }
    
    /**
     * Null or empty status is ignored. commit writes the switch synchronously under the key
     * getSoundSetting reads. A track already playing is not stopped here; the new value takes
     * effect at the next play, stop or resume call.
     */
    @JavascriptInterface
    public void soundSetting(String status) {
        DLog.v(TAG, "soundSetting()");
        if (status == null || status.equals("")) {
            return;
        }
        isSoundPlay = (status.equals(SOUND_ON) ? true : false);
        if (isSoundPlay) {
            sPrefs.edit().putBoolean("sound_setting_kay", true).commit();
        } else {
            sPrefs.edit().putBoolean("sound_setting_kay", false).commit();
        }
    }

    /**
     * isPaused is set even without a player, so playSoundFile answers code 2 until resumeSoundFile
     * runs. MediaPlayerInner.pause marks the wrapper PAUSED in every case, which is the state
     * resumeSoundFile looks for.
     */
    public void pauseSoundFile() {
        DLog.v(TAG, "pauseSoundFile()");
        if (mMediaPlayerInner != null) {
            mMediaPlayerInner.pause();
        }
        this.isPaused = true;
	}

    /**
     * filename is only checked for null; its value is not compared with the current track. The
     * stop happens later on mFadeOutHandler: with sound ON the wrapper is kept in STOPED state so
     * playSoundFile can prepare it again, with sound OFF it is released and the remembered track
     * cleared.
     */
    @JavascriptInterface
    public void stopSoundFile(String filename) {
        DLog.v(TAG, "stopSoundFile()");

        // フェードアウトで停止します。サウンドOFFの場合はリソースも解放します
        if (mMediaPlayerInner != null && filename != null) {
        	if(isSoundPlay){
        		stopSoundFadeOut(JSBridge.BGM_STOP_ONLY);
        	}else{
        		stopSoundFadeOut(JSBridge.BGM_STOP_AND_INIT);
        	}
            // A stop also ends a pause, so the next playSoundFile is not refused with code 2.
            if (this.isPaused) {
                this.isPaused = false;
            }
        }
    }
    
	/**
	 * Does nothing unless isPaused is set. Example: with "a" paused, playSoundFile("b") answers
	 * code 2 but already stores "b"; resumeSoundFile then finds the PAUSED wrapper holding "a",
	 * releases it and prepares "b". Had "a" still been stored, the paused player would simply
	 * restart.
	 */
	public void resumeSoundFile() {
		DLog.v(TAG, "resumeSoundFile");
		if (isPaused) {
			DLog.v(TAG, "resumeSoundFile isPaused = " + isPaused);
			this.isPaused = false;
			if(isSoundPlay){
				if (mMediaPlayerInner != null && mMediaPlayerInner.status == MediaPlayerInner.PAUSED) { //pause
					if (mPlaySoundFileUri != null && mPlaySoundFilename != null) {
						if (mMediaPlayerInner.getFilename() != null && mMediaPlayerInner.getFilename().equals(mPlaySoundFilename)) {
							mMediaPlayerInner.start();
							// After a successful start the status is PLAYING, and this message
							// makes mMediaPlayerHandler run the fade-in; if start did nothing the
							// status stays PAUSED and the handler ignores the message.
							mMediaPlayerHandler.sendEmptyMessage(mMediaPlayerInner.status);
						} else {
							mMediaPlayerInner.release();
							mMediaPlayerInner = new MediaPlayerInner(mContext, mPlaySoundFileUri, mPlaySoundFilename, mPlaySoundIsLoop );
							mMediaPlayerInner.prepareAsync(); // セットが完了したはずなので再生再開
						}
					}
				} else {
					// Reached when there is no wrapper or it is not PAUSED; a new one is built
					// from the remembered track and starts by itself in onPrepared.
					if (mPlaySoundFilename != null) {
						DLog.v(TAG, "mMediaPlayerInner = null");
						// 前回停止時に既にMediaPlayerがnullとなっているため、MediaPlayerを生成します
						mMediaPlayerInner = new MediaPlayerInner(mContext, mPlaySoundFileUri, mPlaySoundFilename,
								mPlaySoundIsLoop);
						mMediaPlayerInner.prepareAsync(); // セットが完了したはずなので再生再開
						isPaused = false;
					}
				}
			} else {
				// Sound was switched OFF during the pause, so the player is dropped and the track
				// forgotten instead of resumed.
				if (mMediaPlayerInner != null) {
					mMediaPlayerInner.release();
					mMediaPlayerInner = null;
					mPlaySoundFilename = null;
					mPlaySoundFileUri = null;
					mPlaySoundIsLoop = false;
				}
			}
		}
	}

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that builds
     * this JSBridge; posted codes are handled one at a time in posting order, after the posting
     * method has returned, and the track fields are read at handling time.
     */
    public Handler mFadeOutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
			if(mMediaPlayerInner == null){
				return;
			}
            // The ramp runs only while the player reports playing, and isPlaying also resets the
            // status to PLAYING. The count does not sleep: at i = 1,000,000 next becomes 2 and the
            // volume 0.9, and at i = 9,000,000 next reaches 10 with the volume about 0.1 and the
            // loop breaks.
            if (mMediaPlayerInner != null && mMediaPlayerInner.isPlaying()) {
                int next = 1;
                float volumeVal = JSBridge.VOLUME_MAX;
                for (int i = 0; i < JSBridge.FADE_OUT_TIME_MAX; i++) {
                    if (i == JSBridge.FADE_OUT_TIME_MAX / FADE_SOUND_VOLUME_SET_TIMES * next) {
                        next++;
                        volumeVal -= JSBridge.VOLUME_DEF;
                        if (volumeVal < JSBridge.VOLUME_MIN) {
                            volumeVal = JSBridge.VOLUME_MIN;
                        }
                        mMediaPlayerInner.setVolume(volumeVal, volumeVal);
                        if (next == FADE_SOUND_VOLUME_SET_TIMES) {
                            break;
                        }
                    }
                }
            }

            // Each branch stops first; stop acts only from PLAYING or PAUSED and otherwise leaves
            // the status unchanged.
            if (msg.what == JSBridge.BGM_STOP_ONLY) {
            	DLog.d(TAG, "mFadeOutHandler status = BGM_STOP_ONLY");
                mMediaPlayerInner.stop();
            } else if (msg.what == JSBridge.BGM_STOP_AND_NEXT_PLAY) {
            	DLog.d(TAG, "mFadeOutHandler status = BGM_STOP_AND_NEXT_PLAY");
                mMediaPlayerInner.stop();
                mMediaPlayerInner.createMediaPlayer(mPlaySoundFileUri, mPlaySoundFilename, mPlaySoundIsLoop);
                mMediaPlayerInner.initialize();
                mMediaPlayerInner.prepareAsync();
            } else if (msg.what == JSBridge.BGM_STOP_AND_NEXT_PLAY_ENCRYPT) {
            	DLog.d(TAG, "mFadeOutHandler status = BGM_STOP_AND_NEXT_PLAY_ENCRYPT");
                mMediaPlayerInner.stop();
                mMediaPlayerInner.initializeForEncrypt(mPlaySoundFileUri, mPlaySoundFilename, mPlaySoundIsLoop, soundMap.get(mPlaySoundFilename));
                mMediaPlayerInner.start();
            } else {
            	DLog.d(TAG, "mFadeOutHandler status = BGM_STOP_AND_INIT");
                mMediaPlayerInner.stop();
                // 再生停止後にリソースを解放します
                mMediaPlayerInner.release();
                mMediaPlayerInner = null;
                mPlaySoundFilename = null;
                mPlaySoundFileUri = null;
                mPlaySoundIsLoop = false;
            }
        };
    };

    /**
     * "" returns silently, while null goes on to report code 1. initError codes are 1 for a file
     * that is missing, outside the data directory or unreadable, 2 for paused, and 3 for sound OFF;
     * code 3 is sent only when a player had to be released. Only the exact status "loop" loops.
     */
    @JavascriptInterface
    public void playSoundFile(String filename, String status) {
        DLog.v(TAG, "playSoundFile filename = " + filename + ", status = " + status);

        // A null name goes on and is refused later with code 1, once the pause and OFF checks have
        // passed.
        if (filename != null) {
            if (filename.length() < 1) {
                return;
            }
        }
        
        // The OFF check comes before the pause check, so sound OFF takes precedence over code 2.
        if(!isSoundPlay) {
        	if (mMediaPlayerInner != null) {
        		// 再生停止後にリソースを解放します
	          	mMediaPlayerInner.release();
	          	mMediaPlayerInner = null;
	          	mPlaySoundFilename = null;
	            mPlaySoundFileUri = null;
	            mPlaySoundIsLoop = false;
	            DLog.d(TAG, "javascript:initError({'code':'3'})");
            	wrapLoadUrl("javascript:initError({'code':'" + 3 + "','message':'Sound is set to OFF'})");
          	}
        	return;
        }

        mPlaySoundIsLoop = false;
        if (status != null) {
            if (status.equals("loop")) {
                mPlaySoundIsLoop = true;
            }
        }

        // 後で使うのでurlを保持します
        mPlaySoundFilename = filename;
        if (mPlaySoundFilename != null) {
            // This Uri is what initialize later hands to setDataSource, either for a new wrapper
            // or through the fade-out handler.
            mPlaySoundFileUri = Uri.parse(getFilePath(mPlaySoundFilename));
        }

        // While paused, the name and loop flag above are still stored, which lets resumeSoundFile
        // switch to this track.
        if (!this.isPaused) {
            if (mPlaySoundFilename == null) {
                if (mMediaPlayerInner != null) {
                    stopSoundFadeOut(JSBridge.BGM_STOP_ONLY);
                }
                DLog.d(TAG, "javascript:initError({'code':'1'})");
                wrapLoadUrl("javascript:initError({'code':'" + 1 + "','message':'FileIsNotFound','filename':'" + escapeJsString(filename) + "'})");
                return;
            }
            // 対象ファイルが存在しない場合終了
            String targetUrl = getFilePath(mPlaySoundFilename);
            File targetFile = new File(targetUrl);
            // A path outside the data directory counts as missing: "../../x.mp3" is refused with
            // code 1 while any current track is faded out and kept.
            if (!targetFile.exists() || !isInsideDataDir(targetUrl)) {
            	if(mMediaPlayerInner != null){
            		stopSoundFadeOut(JSBridge.BGM_STOP_ONLY);
            	}
            	DLog.d(TAG, "javascript:initError({'code':'1'})");
            	wrapLoadUrl("javascript:initError({'code':'" + 1 + "','message':'FileIsNotFound','filename':'" + escapeJsString(filename) + "'})");
                return;
            }
            DLog.d(TAG, "playSoundFile targetFile.exists() = ture");

            // A new wrapper, or one whose name was cleared by release, such as after
            // releaseSoundFiles, is built for the requested track, so the comparison below finds
            // the names equal and takes the prepare branch.
            if (mMediaPlayerInner == null || mMediaPlayerInner.getFilename() == null) {
                mMediaPlayerInner = new MediaPlayerInner(mContext, mPlaySoundFileUri, mPlaySoundFilename, mPlaySoundIsLoop);
            }

            // MediaPlayerにセットしてあるファイル名と再生ファイル名が異なる場合は、フェードアウトで停止してから作り直します
            // Stop the sound gradually
            if (mPlaySoundFilename != null
                    && mMediaPlayerInner.getFilename() != null
                    && !mMediaPlayerInner.getFilename().equals(mPlaySoundFilename)) {
                // 再生ファイル名が異なるので、音声を止めます
                stopSoundFadeOut(JSBridge.BGM_STOP_AND_NEXT_PLAY);

            } else if (!mMediaPlayerInner.isPlaying() && mMediaPlayerInner.getFilename() != null
                    && mMediaPlayerInner.getFilename().equals(mPlaySoundFilename)) {
                // 前回正常に停止したと見込まれるため
                try {
                    // prepareAsync acts only from INITIALIZED or STOPED; a newly built wrapper is
                    // INITIALIZED and one stopped by fade-out is STOPED, and either way onPrepared
                    // later starts playback with a fade-in.
                    mMediaPlayerInner.prepareAsync();
                } catch (IllegalStateException e) {
                	Consts.saveException(e);
                    // 最初からの再生
                    mMediaPlayerInner.stop();
                    // stop moves a PLAYING or PAUSED wrapper to STOPED, one of the states
                    // prepareAsync accepts.
                    mMediaPlayerInner.prepareAsync();
                }
            } else if (mMediaPlayerInner.isPlaying() && mMediaPlayerInner.getFilename() != null) {
                // 再生中のファイルと指定ファイルが一緒の場合は何もしない
            }
        } else {
            DLog.d(TAG, "javascript:initError({'code':'" + 2 + "'})");
            wrapLoadUrl("javascript:initError({'code':'" + 2 + "','message':'Now Pauseing'})");
            return;
        }
    }

    /**
     * Stop the sound gradually and call
     *
     * @param status see, BGM_STOP_ONLY | BGM_STOP_AND_NEXT_PLAY
     */
    private void stopSoundFadeOut(int status) {
        // Only the what field carries the code; fields the caller set before posting, such as the
        // next track, are read when the handler runs.
        Message msg = new Message();
        msg.what = status;
        mFadeOutHandler.sendMessage(msg);
    }

    // 再生開始時のメッセージを受けたり、エラー発生時のメッセージを受け取ります
    public Handler mMediaPlayerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The message content is not read; the wrapper's status at handling time decides.
            // PLAYING ramps the volume up, and ERROR drops the wrapper so the next playSoundFile
            // builds a new one.
            if (mMediaPlayerInner != null) {
                if (mMediaPlayerInner.status == MediaPlayerInner.PLAYING) {
                	 // Start the sound gradually
                    playSoundFadeIn(mMediaPlayerInner.isLoop());
                } else if (mMediaPlayerInner.status == MediaPlayerInner.ERROR) {
                    mMediaPlayerInner.release();
                    mMediaPlayerInner = null;
                }
            }
        };
    };
    
 
    /**
     * Skipped while paused; otherwise nine settings from 0.1 to about 0.9 are made at i =
     * 2,000,000, 4,000,000 and so on up to 18,000,000, where next reaches 10 and the loop breaks.
     * Each takes effect only in PLAYING or PREPARED state.
     */
    private void playSoundFadeIn(boolean isLoop) {
        if (isPaused == false) {
            float volumeVal = JSBridge.VOLUME_MIN;
            int next = 1;
            for (int i = 0; i < JSBridge.FADE_TIME_MAX; i++) {
                if (i == JSBridge.FADE_TIME_MAX / FADE_SOUND_VOLUME_SET_TIMES * next) {
                    next++;
                    volumeVal += JSBridge.VOLUME_DEF;
                    if (volumeVal > JSBridge.VOLUME_MAX) {
                        volumeVal = JSBridge.VOLUME_MAX;
                    }
                    mMediaPlayerInner.setVolume(volumeVal, volumeVal);
                    if (next == FADE_SOUND_VOLUME_SET_TIMES) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Wraps one MediaPlayer with its own status value; start, pause, stop, prepareAsync and
     * setVolume check it before touching the player. A plain track gets a player built and
     * prepared here, an encrypted one borrows a player from soundMap. As an inner class it also
     * reads and changes JSBridge fields such as mMediaPlayerInner and soundMap.
     */
    private class MediaPlayerInner {
		public static final int INITIALIZED = 0; // 初期化済み
		public static final int PREPARE = 1; // 再生準備中
		public static final int PREPARED = 2; // 再生準備完了
		public static final int PLAYING = 3; // 再生中
		public static final int PAUSED = 4; // ポーズ中
		public static final int STOPED = 5; // 停止中
		public static final int RELEASED = 6; // 解放済み
		public static final int ERROR = -100; // エラー発生
		private MediaPlayer mediaPlayer;
		private Uri uri;
		private String fileName;
		private boolean isLoop;
		private boolean isEncrypt;
		/**
		 * Starts at 0, which equals INITIALIZED; changed by the methods and listeners below, and
		 * moved to PLAYING by isPlaying when the player is found playing.
		 */
		public int status;

		/**
		 * On a data source that cannot be set, the status stays ERROR and the page gets code 1.
		 */
		public MediaPlayerInner(Context context, final Uri uri, final String fileName, final boolean isLoop) {
			createMediaPlayer(uri, fileName, isLoop);
			initialize();
		}

        /**
         * Adopts an already decrypted player; no prepare step follows.
         */
        public MediaPlayerInner(Context context, final Uri uri, final String fileName, final boolean isLoop, final MediaPlayer mediaPlayer) {
        	initializeForEncrypt(uri, fileName, isLoop, mediaPlayer);
        }
       
        /**
         * Installs a new MediaPlayer and its listeners but sets no data source and leaves the
         * status as it was; initialize must follow, then prepareAsync.
         */
        public void createMediaPlayer(final Uri uri, final String fileName, final boolean isLoop) {
        	// The previous track's player is released before it is replaced; a decrypted one
        	// belongs to soundMap and stays there.
        	if (mediaPlayer != null && !isEncrypt) {
        		mediaPlayer.release();
        	}
        	this.uri = uri;
        	this.fileName = fileName;
        	this.isLoop = isLoop;
        	this.isEncrypt = false;
        	
        	mediaPlayer = new MediaPlayer();
        	mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            // Starting at volume 0 and posting PLAYING lets mMediaPlayerHandler ramp the volume up
            // from silence.
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            	public void onPrepared(MediaPlayer mediaPlayer) {
            		DLog.v(TAG, "onPrepared()");
                    status = PREPARED;

                    // 再生準備完了時に再生
                    mediaPlayer.setVolume(JSBridge.VOLUME_MIN, JSBridge.VOLUME_MIN);
                    mediaPlayer.start();
                    status = PLAYING;
                    mMediaPlayerHandler.sendEmptyMessage(status);
            	}
            });
            
            // The ERROR notice makes mMediaPlayerHandler release and drop this wrapper.
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    status = ERROR;
                    mMediaPlayerHandler.sendEmptyMessage(status);
                    return false;
                }
            });
		}
        
		/**
		 * Skipped for a RELEASED wrapper. Looping is set before the data source; any of the four
		 * caught exceptions leaves the status at ERROR.
		 */
		public void initialize() {
            if (this.status != RELEASED) {
                mediaPlayer.setLooping(this.isLoop);
                status = ERROR; // until the data source is set
                try {
                	mediaPlayer.setDataSource(mContext, this.uri);
                    status = INITIALIZED;
				} catch (IllegalArgumentException e) {
					Consts.saveException(e);
					DLog.e(TAG, e.toString());
				} catch (SecurityException e) {
					Consts.saveException(e);
					DLog.e(TAG, e.toString());
				} catch (IllegalStateException e) {
					Consts.saveException(e);
					DLog.e(TAG, e.toString());
				} catch (IOException e) {
					Consts.saveException(e);
					DLog.e(TAG, e.toString());
				}
                if (status == ERROR) {
                    // Dropped like a player that reports an error; the page hears of the file.
                    mMediaPlayerHandler.sendEmptyMessage(status);
                    wrapLoadUrl("javascript:initError({'code':'" + 1 + "','message':'FileIsNotFound','filename':'" + escapeJsString(fileName) + "'})");
                }
            }
        }
        
        /**
         * Points the wrapper at a player owned by soundMap. The status becomes PREPARED unless the
         * wrapper is RELEASED, so start can run the player directly; a RELEASED wrapper stays so,
         * and start then does nothing.
         */
        public void initializeForEncrypt(final Uri uri, final String fileName, final boolean isLoop, final MediaPlayer mediaPlayer) {
        	if (this.mediaPlayer != null && !this.isEncrypt) {
        		this.mediaPlayer.release(); // a plain track's player, replaced like in createMediaPlayer
        	}
        	this.uri = uri;
        	this.fileName = fileName;
        	this.isLoop = isLoop;
            this.mediaPlayer = mediaPlayer;
            this.isEncrypt = true;
            
            // Without looping, a finished encrypted player is released, removed from soundMap and
            // decrypted again from disk, and the new copy is attached without being started, so
            // the track can be played again.
            this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    if (mMediaPlayerInner.isLoop == false) {
                        mp.release();
                        soundMap.remove(MediaPlayerInner.this.fileName);
                        loadEncryptedBGMSoundFile(MediaPlayerInner.this.fileName);
                        mMediaPlayerInner.initializeForEncrypt(mPlaySoundFileUri, mPlaySoundFilename, mPlaySoundIsLoop, soundMap.get(MediaPlayerInner.this.fileName));
                    }
                }
            });
            
        	if (this.status != RELEASED) {
        		this.mediaPlayer.setLooping(this.isLoop);
                status = PREPARED;
        	} 
        }
        
        /**
         * Returns true when a prepare was requested; the status becomes PREPARE even when
         * MediaPlayer threw IllegalStateException. PAUSED and every state other than INITIALIZED
         * or STOPED return false with the status unchanged.
         */
        public boolean prepareAsync() {
            boolean ret = false;
            if (status == PAUSED) return ret;
            if (status == INITIALIZED || status == STOPED) {
                try {
                	mediaPlayer.prepareAsync();
                } catch (IllegalStateException e) {
                    Consts.saveException(e);
                	DLog.e(TAG, e.toString());
                }
                status = PREPARE;

                ret = true;
            }
            return ret;
        }

        /**
         * Acts only from PREPARED or PAUSED and returns whether it started.
         */
        public boolean start() {
            boolean ret = false;

            DLog.d(TAG, "#start() MediaPlayerInner status = "
					+ status);
            if (status == PREPARED || status == PAUSED) {
            	mediaPlayer.start();
                status = PLAYING;
                ret = true;
            }
            return ret;
        }

        /**
         * The status becomes PAUSED in every case, while true is returned only when a playing
         * player was paused.
         */
        public boolean pause() {
            boolean ret = false;

            DLog.d(TAG, "#pause() MediaPlayerInner status = "
					+ status);
            if (status == PLAYING) {
            	if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            		mediaPlayer.pause();
                    ret = true;
                }
            }
            status = PAUSED;
            return ret;
        }

        /**
         * Acts only from PLAYING or PAUSED. An encrypted player is not stopped in place:
         * stopEncryptedBGMSound releases it and attaches a newly decrypted copy, which sets this
         * status to PREPARED, and the line after it sets STOPED.
         */
        public boolean stop() {
            boolean ret = false;

            DLog.d(TAG, "#stop() MediaPlayerInner status = "
					+ status);
            if ((status == PLAYING || status == PAUSED)) {
                if (mediaPlayer != null) {
                	if(isEncrypt){
                		stopEncryptedBGMSound(fileName);
                	}else{
                		mediaPlayer.stop();
                	}
                    status = STOPED;
                    ret = true;
                }
            }

            return ret;
        }

        /**
         * Clearing the name and Uri is how playSoundFile knows to build a new wrapper. For an
         * encrypted track every player in soundMap is released and the map emptied, so the files
         * must be decrypted again.
         */
        public void release() {
            DLog.d(TAG, "#release() MediaPlayerInner status = "
                    + status);
            if (mediaPlayer != null) {
            	mediaPlayer.reset();
            	mediaPlayer.release();
            	mediaPlayer = null;
                status = RELEASED;
            }
            if(this.isEncrypt){
            	releaseEncryptedBGMSoundFiles();
            }
            this.fileName = null;
            this.uri = null;
        }

        /**
         * Ignored outside PLAYING and PREPARED, so fades do nothing to a paused or stopped player.
         */
        public void setVolume(float volume1, float volume2) {
        	if ((status == PLAYING || status == PREPARED)) {
        		if(mediaPlayer != null){
        			mediaPlayer.setVolume(volume1, volume2);
        		}
            }
        }

        /**
         * Besides answering, this moves the status to PLAYING when the player is playing, which
         * keeps the status in step with the player.
         */
        public boolean isPlaying() {
            boolean result = false;
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                result = true;
                status = PLAYING;
            }
            return result;
        }

        public String getFilename() {
            return fileName;
        }

        public boolean isLoop() {
            return isLoop;
        }
    }

    /**
     * Reloads the switch from SharedPreferences into isSoundPlay and returns it; true when never
     * saved.
     */
    public boolean getSoundSetting() {
    	isSoundPlay = sPrefs.getBoolean("sound_setting_kay", true);
    	return isSoundPlay;
    }
    
    /**
     * Joins the package data directory and filename with no checks, null for a null filename;
     * callers check isInsideDataDir themselves. For example "bgm/a.mp3" becomes the directory path
     * followed by "/bgm/a.mp3".
     */
    @JavascriptInterface
    public String getFilePath(String filename) {
        String path = null;
        if (filename != null && mContext != null) {
            path = FileUtil.getExternalStoragePackageDataDir(mContext, true) + File.separator + filename;
        }
        return path;
    }

    /**
     * Compares canonical paths, so ".." parts and symbolic links are resolved first. The base gets
     * a trailing separator, so with base /d a target /d2/f is refused, and so is the directory
     * itself; an IOException counts as outside.
     */
    private boolean isInsideDataDir(String path) {
        try {
            String base = new File(String.valueOf(FileUtil.getExternalStoragePackageDataDir(mContext, true))).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private static String escapeJsString(String value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '.' || c == '_' || c == '-' || c == '/') {
                sb.append(c);
            } else {
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * Loop -1 makes SoundPool repeat until stopped and 0 plays once. Without initSESoundFiles the
     * page gets initSEError code 3 asking for it; a name not in the list is ignored. Each play's
     * stream ID is appended, so the list keeps play order.
     */
    @JavascriptInterface
    public void playSESoundFile(String filename, String status) {
        DLog.v(TAG, "playSESoundFile filename = " + filename + ", status = " + status);

        boolean isLoop = false;
        if (status != null) {
            if (status.equals("loop")) {
                isLoop = true;
            }
        }
        int loop = -1;
        if (!isLoop) {
            loop = 0;
        }

        int streamID;
        if (mSoundSEList == null || filename == null || mSoundPool == null) {
            // 存在しない場合、JavascriptでinitSESoundFilesを呼んでもらうための通知
            wrapLoadUrl("javascript:initSEError({'code':'"
                    + 3
                    + "','message':'SESound','status':'SESoundNeedInit'})");
            return;
        }

        // SEリスト内に存在する場合
        if (mSoundSEList.containsKey(filename)) {
            // playを行ってストリームIDを取得して、ストリームIDリストの一番後ろに保持します
            streamID = mSoundPool.play(mSoundSEList.get(filename).getSoundID(), 1, 1, 1, loop, 1f);
            mSoundSEList.get(filename).addStreamID(streamID);
        }
    }

    /**
     * Pauses every recorded stream of that file, including finished ones, since IDs leave the list
     * only through stopSESoundFile.
     */
    @JavascriptInterface
    public void pauseSESoundFile(String filename) {
        if (filename == null || mSoundPool == null) return;
        if (mSoundSEList == null || !mSoundSEList.containsKey(filename)) return;

        ArrayList<Integer> streamIDs = mSoundSEList.get(filename).getStreamIDs();
        if (streamIDs != null) {
            for (Integer streamID : streamIDs) {
                mSoundPool.pause(streamID);
            }
        }
    }

    /**
     * autoPause pauses every active stream in the pool at once, the counterpart of
     * resumeAllSESoundFile.
     */
    public void pauseAllSEFile() {
        if (mSoundPool != null) {
            mSoundPool.autoPause();
        }
    }

    /**
     * Resumes every recorded stream of that file, like pauseSESoundFile in reverse.
     */
    @JavascriptInterface
    public void resumeSESoundFile(String filename) {
        if (filename == null || mSoundPool == null || mSoundSEList == null) return;
        if (!mSoundSEList.containsKey(filename)) {
            return;
        }

        ArrayList<Integer> streamIDs = mSoundSEList.get(filename).getStreamIDs();
        for (Integer streamID : streamIDs) {
            mSoundPool.resume(streamID);
        }
    }

    @JavascriptInterface
    public void resumeAllSESoundFile() {
        DLog.v(TAG, "resumeAllSESoundFile");
        if (mSoundPool != null) {
            mSoundPool.autoResume();
        }
    }

    /**
     * For a known name only the oldest recorded stream is stopped and dropped: after two plays of
     * "a", the first call stops the first stream and a second call the other. An unknown non-null
     * name stops every stream of every file, as null does, and neither of those removes IDs.
     */
    @JavascriptInterface
    public void stopSESoundFile(String filename) {
        DLog.v(TAG, "stopSESoundFile filename = " + filename);

        if (filename != null) {
            if (mSoundSEList == null || mSoundPool == null) {
                return;
            }

            // filenameをキーに再生中のストリームIDを取得し、停止します
            if (mSoundSEList.containsKey(filename)) {
                ArrayList<Integer> streamIDs = mSoundSEList.get(filename).getStreamIDs();
                if (streamIDs != null && streamIDs.size() > 0) {
                    mSoundPool.stop(streamIDs.get(0));
                    mSoundSEList.get(filename).getStreamIDs().remove(0);
                }
            } else {
                for (Map.Entry<String, JSBridge.SoundData> entry : mSoundSEList.entrySet()) {
                    ArrayList<Integer> streamIDs = entry.getValue().getStreamIDs();
                    if (streamIDs != null) {
                        for (Integer streamID : streamIDs) {
                            mSoundPool.stop(streamID);
                        }
                    }
                }
            }
        } else {
            // ファイル名がnullの場合、全てのSESoundを停止
            if (mSoundSEList == null || mSoundPool == null) {
                return;
            }

            // Listにセットされてる全てのストリームIDを取得
            for (Map.Entry<String, JSBridge.SoundData> entry : mSoundSEList.entrySet()) {
                if (entry != null) {
                    ArrayList<Integer> streamIDs = entry.getValue().getStreamIDs();
                    if (streamIDs != null) {
                        // Listにセットされているストリームを一つ一つ停止します
                        for (Integer streamID : streamIDs) {
                            mSoundPool.stop(streamID);
                        }
                    }
                }
            }
        }
    }

    /**
     * The first block only builds a log line. Any previous pool and list are released before
     * loading, so stream IDs from earlier plays are lost.
     */
    @JavascriptInterface
    public void initSESoundFiles(final String[] fileArray) {
        if (fileArray != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("[");
            for (final String file : fileArray) {
                sb.append("'");
                sb.append(file);
                sb.append("', ");
            }
            sb.append("]");
            DLog.v(TAG, "initSESoundFiles fileArray=" + sb.toString());
        } else {
            DLog.v(TAG, "initSESoundFiles fileArray = null");
        }

        // 一度破棄しリセットします
        if (mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
        }
        if (mSoundSEList != null) {
            mSoundSEList.clear();
            mSoundSEList = null;
        }

        if (fileArray != null) {
            // maxStreams is the number of files, so at most that many effects sound at once.
            mSoundPool = new SoundPool(fileArray.length, AudioManager.STREAM_MUSIC, 0);
            mSoundSEList = new HashMap<String, JSBridge.SoundData>();

            boolean flg = false;
            for (final String file : fileArray) {
                String path = getFilePath(file);
                // Names resolving outside the data directory are skipped; existence is not
                // checked, so load is called on every other path.
                if (path == null || !isInsideDataDir(path)) {
                    continue;
                }
                int id = mSoundPool.load(path, 1);
                JSBridge.SoundData soundData = new SoundData(id);
                mSoundSEList.put(file, soundData);
                flg = true;
            }

            // Success needs only one loaded name; code 1 means none passed the check, and code 2
            // answers a null array.
            if (flg) {
                wrapLoadUrl("javascript:initSESuccess()");
            } else {
                wrapLoadUrl("javascript:initSEError({'code':'" + 1 + "','message':'SESound','status':'filesNoFound'})");
            }

        } else {
            wrapLoadUrl("javascript:initSEError({'code':'" + 2 + "','message':'SESound','status':'initfilepathNoFound'})");
        }

    }

    /**
     * Applies the loop setting to every recorded stream of a known file; a null or unknown name,
     * or no pool, does nothing.
     */
    @JavascriptInterface
    public void setSESoundLoop(String filename, String status) {
        boolean isLoop = false;
        if (status != null) {
            if (status.equals("loop")) {
                isLoop = true;
            }
        }

        int loop = -1;
        if (!isLoop) {
            loop = 0;
        }

        if (mSoundSEList != null && mSoundPool != null) {
            if (filename != null) {
                if (mSoundSEList.containsKey(filename)) {
                    ArrayList<Integer> streamIDs = mSoundSEList.get(filename).getStreamIDs();
                    if (streamIDs != null) {
                        for (Integer streamID : streamIDs) {
                            mSoundPool.setLoop(streamID, loop);
                        }
                    }
                }
            }
        }
    }

    /**
     * The emptied map is kept but the pool is nulled, so playSESoundFile answers code 3 until
     * initSESoundFiles runs again.
     */
    @JavascriptInterface
    public void releaseSESoundFiles() {
        if (mSoundSEList != null) {
            mSoundSEList.clear();
        }
        if (mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
        }
        System.gc();
    }

    /**
     * Releases the background player but keeps the wrapper object; with its name cleared, the next
     * playSoundFile builds a new one. For an encrypted track this also empties soundMap.
     */
    @JavascriptInterface
    public void releaseSoundFiles() {
        DLog.v(TAG, "releaseSoundFiles");
        if (mMediaPlayerInner != null) {
            mMediaPlayerInner.release();
        }
    }
    
    /**
     * The same release as releaseSoundFiles, without the log line.
     */
    public void mediaPlayerRelease(){
    	if (mMediaPlayerInner != null) {
            mMediaPlayerInner.release();
        }
    }
    
    /**
     * Per effect file: the sound ID from SoundPool.load and the stream IDs of its plays in order.
     * getStreamIDs returns the list itself, so stopSESoundFile changes it directly.
     */
    private class SoundData {

        private int soundId;
        private ArrayList<Integer> streamIds;

        public SoundData(int soundID) {
            this.soundId = soundID;
            streamIds = new ArrayList<Integer>();
        }

        public int getSoundID() {
            return soundId;
        }

        public ArrayList<Integer> getStreamIDs() {
            return streamIds;
        }

        public void addStreamID(int streamID) {
            this.streamIds.add(streamID);
        }
    }

    /**
     * Posts the javascript: URL to the UI thread, since WebView must be used from that thread and
     * bridge methods run on another one; a null URL or WebView is skipped.
     */
    private void wrapLoadUrl(final String urlStr) {
        if (mContext != null) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                public void run() {
                    if (urlStr != null && mWebview != null) {
                        mWebview.loadUrl(urlStr);
                    }
                }
            });
        }
    }

    /**
     * Hands the context and both strings to PackageUtil unchanged.
     */
    @JavascriptInterface
    public void goMarket(String url, String ref) {
        PackageUtil.goMarket(mContext, url, ref);
    }
    
    /**
     * 暗号化されたBGMファイルを復号して読み込む
     */
	@JavascriptInterface
	public void decryptEncryptedBGMSoundFiles(String[] filenames) {
		// If a previous map exists, the current BGM and the map's players are released first. Files
		// are decrypted in order, and the first failure ends the call with code 1 (missing or outside the data
		// directory), 2 (decryption failed) or 99 (any other exception). Entries decrypted before
		// that stay in soundMap. initSuccess is sent only when every file loaded; null gives code
		// 10.
		if(filenames == null){
			wrapLoadUrl("javascript:initError({'code':'" + 10 + "','message':'PrameterIsEmpty'})");
			return ;
		}
		// releaseSoundFiles releases the current player, which for an encrypted track already
		// empties soundMap; releaseEncryptedBGMSoundFiles then releases whatever remains.
		if(soundMap != null){
			releaseSoundFiles();
			releaseEncryptedBGMSoundFiles();
		}
		soundMap = new HashMap<String, MediaPlayer>();
		for (int i=0; i<filenames.length; i++) {
			try {
				// ファイルが存在しない場合は終了
                StringBuilder sb = new StringBuilder();
                sb.append(FileUtil.getExternalStoragePackageDataDir(mContext, true));
                sb.append(File.separator);
                sb.append(filenames[i]);
                File file = new File(sb.toString());
                // 復号
                CYDecrypt dec = new CYDecrypt();
                // The key text is read from assets again for every file.
                String key = getAssetsFile(mActivity, Consts.DECRYPT_FILE);
				if (file.exists() && isInsideDataDir(sb.toString())) {
					try {
						MediaPlayer mp = dec.CYLoadMediaPlayFromEncryptedWithKey(sb.toString(), key);
						soundMap.put(filenames[i], mp);
					} catch (Exception e) {
						Consts.saveException(e);
                        TrackerWrapper.sendEvent("音声処理", "prepare_sound", e.getMessage() + JSBridge.mDebugInfo, 1L);
						wrapLoadUrl("javascript:initError({'code':'" + 2 + "','message':'DecodeIsFailed','fileName':'" + escapeJsString(filenames[i]) + "'})");
						return;
					}
				} else {
					wrapLoadUrl("javascript:initError({'code':'" + 1 + "','message':'FileIsNotFound','fileName':'" + escapeJsString(filenames[i]) + "'})");
					return;
				}
			} catch (Exception e) {
				// Catches anything thrown outside the decryption call, such as while building the
				// path or reading the key, and ends with code 99.
				Consts.saveException(e);
				wrapLoadUrl("javascript:initError({'code':'" + 99 + "','message':'AnotherException','fileName':'" + escapeJsString(filenames[i]) + "'})");
				return;
			}
		}
		wrapLoadUrl("javascript:initSuccess()");
	}
	
	/**
	 * 暗号化された音声ファイルをスタートする
	 * @param filename
	 */
	@JavascriptInterface
	public void startEncryptedBGMSound(String filename, String status) {
		// Codes: 10 for a null name, 11 when the name maps to a null player, 12 when it is not in
		// soundMap. soundMap must already exist, so decryptEncryptedBGMSoundFiles has to run
		// first.
		if(filename == null){
			wrapLoadUrl("javascript:initError({'code':'" + 10 + "','message':'PrameterIsEmpty'})");
			return ;
		}
		if(soundMap.containsKey(filename)){
			if(soundMap.get(filename) == null){
				wrapLoadUrl("javascript:initError({'code':'" + 11 + "','message':'MediaPlayerIsNull'})");
				return ;
			}
			playEncryptSoundFile(soundMap.get(filename), filename, status);
		}else{
			wrapLoadUrl("javascript:initError({'code':'" + 12 + "','message':'InvalidPrameter'})");
		}
	}
	
	/**
	 * assetsからファイルを読み込み、文字列として返す
	 * @param context
	 * @param encryptFile
	 */
	public static String getAssetsFile(Context context, String encryptFile) {
		// Each line read gets "\n" appended, so a file holding ab with no final newline returns
		// "ab\n". On any read failure the lines read so far are returned, possibly none; the
		// stream and the reader are both closed.
		String file = "";
		InputStream is = null;
		BufferedReader br = null;
		try {
			is = context.getAssets().open(encryptFile);
			br = new BufferedReader(new InputStreamReader(is));
		    String s;
		    while((s = br.readLine()) != null) {
		    	file += s + "\n";
		    }
		} catch (Exception e) {
			// 読み込めた分までを返します
		} finally {
			try {
				if (is != null) is.close();
				if (br != null) br.close();
			} catch (Exception e) {
				// クローズ失敗時も読み込めた分を返します
			}
		}
		return file;
	}
	
	/**
	 * Same gates and codes as playSoundFile: empty name, sound OFF code 3, missing or outside file
	 * code 1, paused code 2. A new wrapper adopts mp; a different current track goes through the
	 * fade-out handler's encrypted branch; the same track not playing is reattached with its
	 * player fetched from soundMap again, since a stop may have replaced it.
	 */
	private void playEncryptSoundFile(MediaPlayer mp , String filename, String status) {
		DLog.v(TAG, "playSoundFile filename = " + filename + ", status = " + status);
		if(mp == null){
			return ;
		}

		if (filename != null) {
			if (filename.length() < 1) {
				return;
			}
		}
		
		if(!isSoundPlay) {
			if (mMediaPlayerInner != null) {
				mMediaPlayerInner.release();
				mMediaPlayerInner = null;
				mPlaySoundFilename = null;
				mPlaySoundFileUri = null;
				mPlaySoundIsLoop = false;
				
	            DLog.d(TAG, "javascript:initError({'code':'3'})");
	            wrapLoadUrl("javascript:initError({'code':'" + 3 + "','message':'Sound is set to OFF'})");
			}
			return;
		}

		mPlaySoundIsLoop = false;
		if (status != null) {
			if (status.equals("loop")) {
				mPlaySoundIsLoop = true;
			}
		}

		// 後で使うのでurlを保持します
		mPlaySoundFilename = filename;
		if (mPlaySoundFilename != null) {
			mPlaySoundFileUri = Uri.parse(getFilePath(mPlaySoundFilename));
		}

		if (!isPaused) {
			if (mPlaySoundFilename == null) {
				if (mMediaPlayerInner != null) {
					stopSoundFadeOut(JSBridge.BGM_STOP_ONLY);
				}
				DLog.d(TAG, "javascript:initError({'code':'" + 1 + "'})");
				wrapLoadUrl("javascript:initError({'code':'" + 1
						+ "','message':'FileIsNotFound','filename':'" + escapeJsString(filename)
						+ "'})");
				return;
			}
			// 対象ファイルが存在しない場合終了
			String targetUrl = getFilePath(mPlaySoundFilename);
			File targetFile = new File(targetUrl);
			if (!targetFile.exists() || !isInsideDataDir(targetUrl)) {
				if (mMediaPlayerInner != null) {
					stopSoundFadeOut(JSBridge.BGM_STOP_ONLY);
				}
				DLog.d(TAG, "javascript:initError({'code':'" + 1 + "'})");
				wrapLoadUrl("javascript:initError({'code':'" + 1
						+ "','message':'FileIsNotFound','filename':'" + escapeJsString(filename)
						+ "'})");
				return;
			}
			DLog.d(TAG, "playSoundFile targetFile.exists() = ture");

			if (mMediaPlayerInner == null
					|| mMediaPlayerInner.getFilename() == null) {
				mMediaPlayerInner = new MediaPlayerInner(mContext,
						mPlaySoundFileUri, mPlaySoundFilename, mPlaySoundIsLoop, mp);
			}

			// MediaPlayerにセットしてあるファイル名と再生ファイル名が異なる場合は、フェードアウトで停止してから作り直します
			// Stop the sound gradually
			if (mPlaySoundFilename != null
					&& mMediaPlayerInner.getFilename() != null
					&& !mMediaPlayerInner.getFilename().equals(
							mPlaySoundFilename)) {
				// 再生ファイル名が異なるので、音声を止めます
				stopSoundFadeOut(JSBridge.BGM_STOP_AND_NEXT_PLAY_ENCRYPT);

			} else if (!mMediaPlayerInner.isPlaying()
					&& mMediaPlayerInner.getFilename() != null
					&& mMediaPlayerInner.getFilename().equals(
							mPlaySoundFilename)) {
				// 前回正常に停止したと見込まれるため
				mMediaPlayerInner.initializeForEncrypt(mPlaySoundFileUri, mPlaySoundFilename, mPlaySoundIsLoop, soundMap.get(filename));
				// Started directly, so mMediaPlayerHandler is not notified and no fade-in runs.
				mMediaPlayerInner.start();
			} else if (mMediaPlayerInner.isPlaying()
					&& mMediaPlayerInner.getFilename() != null) {
				// 再生中のファイルと指定ファイルが一緒の場合は何もしない
			}
		} else {
			DLog.d(TAG, "javascript:initError({'code':'" + 2 + "'})");
			wrapLoadUrl("javascript:initError({'code':'" + 2
					+ "','message':'Now Pauseing'})");
			return;
		}
	}
	
	/**
	 * Reached from MediaPlayerInner.stop for encrypted tracks. The stopped player is released and
	 * replaced in soundMap by a newly decrypted copy, which is attached to the current wrapper
	 * under the remembered track name; the caller then sets STOPED.
	 */
	private void stopEncryptedBGMSound(String filename) {
		if(filename == null){
			wrapLoadUrl("javascript:initError({'code':'" + 10 + "','message':'PrameterIsEmpty'})");
			return ;
		}
		if(soundMap.containsKey(filename)){
			soundMap.get(filename).stop();
			soundMap.get(filename).release();
			soundMap.remove(filename);
			loadEncryptedBGMSoundFile(filename);
			mMediaPlayerInner.initializeForEncrypt(mPlaySoundFileUri, mPlaySoundFilename, mPlaySoundIsLoop, soundMap.get(filename));
		}
	}
	
	/**
	 * Releases and empties soundMap, so startEncryptedBGMSound answers code 12 until the files are
	 * decrypted again.
	 */
	private void releaseEncryptedBGMSoundFiles() {
		for (MediaPlayer mp : soundMap.values()) {
			if (mp != null) mp.release();
		}
		soundMap.clear();
		System.gc();
	}
	
	/**
	 * Decrypts one file back into soundMap. A missing file or a decryption failure leaves no entry
	 * and tells the page nothing, so a later soundMap.get gives null.
	 */
	private void loadEncryptedBGMSoundFile(String filename) {
		if(filename == null){
			wrapLoadUrl("javascript:initError({'code':'" + 10 + "','message':'PrameterIsEmpty'})");
			return ;
		}
        StringBuilder sb = new StringBuilder();
        sb.append(FileUtil.getExternalStoragePackageDataDir(mContext, true));
        sb.append(File.separator);
        sb.append(filename);
        File file = new File(sb.toString());
        // 復号
        CYDecrypt dec = new CYDecrypt();
        String key = getAssetsFile(mActivity, Consts.DECRYPT_FILE);
		if (file.exists() && isInsideDataDir(sb.toString())) {
			try {
				MediaPlayer mp = dec.CYLoadMediaPlayFromEncryptedWithKey(sb.toString(), key);
				soundMap.put(filename, mp);
			} catch (Exception e) {
				Consts.saveException(e);
				DLog.e(TAG, "failed to re-initiate sound: " + filename);
			}
		}
	}

    /**
     * Only the exact string "false" disables; any other value enables all five views, which are
     * changed on the UI thread.
     */
    @JavascriptInterface
    public void changeAllButtonsStatus(final String _isEnabled) {
        mActivity.runOnUiThread(new Runnable(){
            public void run() {
                boolean isEnabled = true;
                if(_isEnabled.equals("false")) isEnabled = false;
                mActivity.findViewById(R.id.lib_social_00).setEnabled(isEnabled);
                mActivity.findViewById(R.id.lib_social_01).setEnabled(isEnabled);
                mActivity.findViewById(R.id.lib_social_02).setEnabled(isEnabled);
                mActivity.findViewById(R.id.lib_social_03).setEnabled(isEnabled);
                mActivity.findViewById(R.id.lib_social_04).setEnabled(isEnabled);
            }
        });
    }
    
    /**
     * Leaves only lib_social_00 enabled, changed on the UI thread.
     */
    @JavascriptInterface
    public void changeButtonsStatusInPrologue() {
        mActivity.runOnUiThread(new Runnable(){
            public void run() {
            	mActivity.findViewById(R.id.lib_social_00).setEnabled(true);
                mActivity.findViewById(R.id.lib_social_01).setEnabled(false);
                mActivity.findViewById(R.id.lib_social_02).setEnabled(false);
                mActivity.findViewById(R.id.lib_social_03).setEnabled(false);
                mActivity.findViewById(R.id.lib_social_04).setEnabled(false);
            }
        });
    }

    /**
     * Leaves only lib_social_01 enabled, changed on the UI thread.
     */
    @JavascriptInterface
    public void changeButtonsStatusOnlyMypageIsEnabled() {
        mActivity.runOnUiThread(new Runnable(){
            public void run() {
                mActivity.findViewById(R.id.lib_social_00).setEnabled(false);
                mActivity.findViewById(R.id.lib_social_01).setEnabled(true);
                mActivity.findViewById(R.id.lib_social_02).setEnabled(false);
                mActivity.findViewById(R.id.lib_social_03).setEnabled(false);
                mActivity.findViewById(R.id.lib_social_04).setEnabled(false);
            }
        });
    }
}
