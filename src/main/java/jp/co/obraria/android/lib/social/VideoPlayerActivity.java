/*
 * Full-screen landscape activity that plays a video from the app's assets, letterboxed to
 * VIDEO_ASPECT_RATIO, and reports failures to the calling activity through a result extra under
 * KEY_RESULT. onCreate sizes a SurfaceView and registers this activity as its holder callback;
 * surfaceCreated then builds the MediaPlayer and attaches prepared, error and completion listeners
 * that start playback, record PLAYER_STATUS or finish the activity. Player, surface and holder are
 * static fields, and ON_PAUSED, PLAYER_STATUS and Consts.IS_PLAYING_VIDEO carry state across these
 * callbacks. surfaceDestroyed and onDestroy both stop and release the player, each checking for
 * null first, so whichever runs second skips it.
 */
package jp.co.obraria.android.lib.social;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import jp.co.obraria.android.lib.cylibrary.log.DLog;

public class VideoPlayerActivity extends Activity implements
		SurfaceHolder.Callback {
	/**
	 * Intent extra key through which the caller passes the asset-relative path of the video.
	 */
	public static final String KEY_VIDEO_FILEPATH = "videofilepath";
	/**
	 * Key of the extra that setResult(int, String, String) puts in the result Intent.
	 */
	public static final String KEY_RESULT = "result";
	public static final String VALUE_COMPLETE = "complete";
	public static final String VALUE_FAILED_PATH_IS_NULL = "path is null";
	public static final String VALUE_FAILED_PUSH_BACKBUTTON = "push backbutton";
	public static final String VALUE_FAILED_VIDEO_UNSUPPORTED = "video unsupported";

	// 16:9 が標準だが、場合によって変更
	public static float VIDEO_ASPECT_RATIO = 1.775F;
	/**
	 * Set true in onPause and false in onResume; the completion listener sets success and finishes
	 * only while it is false.
	 */
	public static boolean ON_PAUSED = false;

	/**
	 * Written by the listeners: "success" on completion, or an error description.
	 */
	public static String PLAYER_STATUS = "";

	public static SurfaceView mSurfaceView;
	public static SurfaceHolder mHolder;
	public static MediaPlayer mMediaPlayer;
	public Activity mActivity;
	private String mVideoPath;
	/**
	 * Whether the surface callback is registered for the current resume; onPause clears it so that
	 * onResume registers it again.
	 */
	public boolean mediaPlayerPrepared = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		DLog.d(Consts.TAG, "VideoActivity#onCreate called!!");
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		mActivity = this;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		WindowManager manager = ((WindowManager) getSystemService(WINDOW_SERVICE));
		Display display = manager.getDefaultDisplay();
		Point outSize = new Point();
		// getSize exists from API 13; older platforms use the width and height getters of Display.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			display.getSize(outSize);
		} else {
			outSize.x = display.getWidth();
			outSize.y = display.getHeight();
		}
		// 縦横比を維持する
		float displayAspectRatio = ((float) outSize.x / outSize.y);
		int verticalMargin = 0;
		int horizontalMargin = 0;
		// A display narrower than the video gets top and bottom margins, and a wider one gets left
		// and right margins. Example: on 1280x800 the ratio is 1.6, below 1.775, so verticalMargin
		// = (800 - 1280/1.775)/2 = (800 - 721.1)/2, which truncates to 39. On 2560x1080,
		// horizontalMargin = (2560 - 1080*1.775)/2, which truncates to 321.
		if (displayAspectRatio < VIDEO_ASPECT_RATIO) {
			verticalMargin = (int) ((outSize.y - outSize.x
					/ VIDEO_ASPECT_RATIO) / 2);
		} else {
			horizontalMargin = (int) ((outSize.x - outSize.y
					* VIDEO_ASPECT_RATIO) / 2);
		}

		RelativeLayout r = new RelativeLayout(this);
		mSurfaceView = new SurfaceView(this);
		// The view gets the full display size, with the margins computed above applied on each
		// side.
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
				outSize.x, outSize.y);
		rl.setMargins(horizontalMargin, verticalMargin, horizontalMargin,
				verticalMargin);
		r.addView(mSurfaceView, rl);
		setContentView(r);

		mVideoPath = getIntent().getStringExtra(KEY_VIDEO_FILEPATH);
		// A missing or empty path reports VALUE_FAILED_PATH_IS_NULL.
		if (null == mVideoPath || mVideoPath.equals("")) {
			setResult(RESULT_CANCELED, KEY_RESULT,
					VALUE_FAILED_PATH_IS_NULL);
			finish();
		}
		// Only registers the surface callback; the player is created later, in surfaceCreated.
		prepareMediaPlayer();
		mediaPlayerPrepared = true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		DLog.d(Consts.TAG, "VideoActivity#onResume called!!");
		ON_PAUSED = false;
		super.onResume();
		// After a pause the flag is false, so the callback is registered on the holder again.
		if (!mediaPlayerPrepared) {
			prepareMediaPlayer();
			mediaPlayerPrepared = true;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		DLog.d(Consts.TAG, "VideoActivity#onPause called!!");
		ON_PAUSED = true;
		super.onPause();
		mediaPlayerPrepared = false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		DLog.d(Consts.TAG, "VideoActivity#onDestroy called!!");
		super.onDestroy();
		if (null != mSurfaceView) {
			mSurfaceView = null;
		}
		// Releases the player here in case surfaceDestroyed has not already done so.
		if (null != mMediaPlayer) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		mediaPlayerPrepared = false;
		System.gc();
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		DLog.d(Consts.TAG, "VideoActivity#dispatchKeyEvent called!!");
		int keyCode = event.getKeyCode();
		// Only the release of Back is consumed. It finishes with VALUE_FAILED_PUSH_BACKBUTTON when
		// Consts.isMovieSkip() allows it, and otherwise it is swallowed so playback continues. The
		// key-down event still goes to the default dispatch.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				if (Consts.isMovieSkip()) {
					// back button pushed.
					setResult(RESULT_CANCELED, KEY_RESULT,
							VALUE_FAILED_PUSH_BACKBUTTON);
					finish();
				}
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.view.SurfaceHolder.Callback#surfaceCreated(android.view.SurfaceHolder
	 * )
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		DLog.d(Consts.TAG, "VideoActivity#surfaceCreated called!!");
		mHolder = holder;
		mMediaPlayer = new MediaPlayer();

		try {
			// mVideoPath is opened as a path inside the assets, and openFd throws for a missing
			// asset, which leads to the catch below.
			AssetFileDescriptor descriptor = getAssets().openFd(mVideoPath);
			mMediaPlayer.setDataSource(descriptor.getFileDescriptor(),
					descriptor.getStartOffset(), descriptor.getLength());
			// The descriptor is closed right after setDataSource has taken its offset and length.
			descriptor.close();
			mMediaPlayer.setDisplay(mHolder);
			// prepare() is synchronous and throws on media it cannot play, which gives the
			// VALUE_FAILED_VIDEO_UNSUPPORTED result.
			mMediaPlayer.prepare();
			mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					DLog.d(Consts.TAG, "VideoActivity#onPrepared called!!");
					// Once this is true, the error listener no longer finishes the activity.
					Consts.IS_PLAYING_VIDEO = true;
					if (null != mMediaPlayer) {
						mMediaPlayer.start();
					} else {
						PLAYER_STATUS = "error:mMediaPlayer is Null";
						finish();
					}
				}
			});

			mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					DLog.d(Consts.TAG, "VideoActivity#onError called!!");
					// An error finishes the activity only before onPrepared has set
					// Consts.IS_PLAYING_VIDEO. Returning false lets MediaPlayer go on to call the
					// completion listener.
					if (!Consts.IS_PLAYING_VIDEO) {
						PLAYER_STATUS = "error:what:" + String.valueOf(what)
								+ "extra:" + String.valueOf(extra);
						finish();
					}
					return false;
				}
			});

			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					DLog.d(Consts.TAG, "VideoActivity#onCompletion called!!");
					// A completion that arrives while ON_PAUSED is true neither records success
					// nor finishes.
					if (ON_PAUSED == false) {
						PLAYER_STATUS = "success";
						finish();
					}
				}
			});

		} catch (Exception e) {
			// Any setup failure is logged, and the activity finishes with a failure result.
			e.printStackTrace();
			Consts.saveException(e);
			setResult(RESULT_CANCELED, KEY_RESULT, VALUE_FAILED_VIDEO_UNSUPPORTED);
			finish();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.view.SurfaceHolder.Callback#surfaceChanged(android.view.SurfaceHolder
	 * , int, int, int)
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		DLog.d(Consts.TAG, "VideoActivity#surfaceChanged called!!");

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.view.SurfaceHolder.Callback#surfaceDestroyed(android.view.SurfaceHolder
	 * )
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		DLog.d(Consts.TAG, "VideoActivity#surfaceDestroyed called!!");
		// Releases the player whenever the surface goes away; if a surface is created again,
		// surfaceCreated builds a new player that starts from the beginning of the asset.
		if (null != mMediaPlayer) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	/**
	 * Prepare MediaPlayer.
	 */
	public void prepareMediaPlayer() {
		DLog.d(Consts.TAG, "VideoActivity#prepareMediaPlayer called!!");
		mHolder = mSurfaceView.getHolder();
		// Push buffers is the surface type MediaPlayer needs on older platforms; newer platforms
		// ignore setType.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mHolder.addCallback(this);
	}

	/**
	 * Set results to return to invoking Activity.
	 * 
	 * @param resultCode
	 *            Result code returning to invoking Activity.
	 * @param key
	 *            Key string of the Intent extra.
	 * @param value
	 *            Value string of the Intent extra.
	 */
	private void setResult(int resultCode, String key, String value) {
		// Puts value under key in a new Intent and sets it as the result with resultCode; every
		// caller in this class passes RESULT_CANCELED.
		DLog.d(Consts.TAG, "VideoActivity#setResult resultCode:" + resultCode + " key:" + key + " value:" + value);
		Intent intent = new Intent();
		intent.putExtra(key, value);
		setResult(resultCode, intent);
	}
}
