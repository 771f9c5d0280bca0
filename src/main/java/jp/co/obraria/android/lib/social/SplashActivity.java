/*
 * Shows the splash and title screen, then sends the user on to the main activity, possibly by way
 * of an agreement dialog and an opening video. onCreate wires views, sounds, tracking and an
 * LsRoundHandler, then asks for the external storage write permission; once it is held,
 * PerformPostProcessingAfterPermission broadcasts ON_CREATE and AD_ON_CREATE, hides the splash
 * image after three seconds and starts asset extraction. AD_ON_CREATE makes the LsRoundHandler run
 * ID generation, and only its report through onFinishGenerate gives the start and recovery buttons
 * their click listeners. Start plays a sound, then either shows the agreement, whose dismissal
 * leads through handleDismiss to the video or the main activity, or launches the main activity
 * directly. In the BKSEnglish variant the title views are built in code and fitted to the title
 * image after the splash fades.
 */
package jp.co.obraria.android.lib.social;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import jp.co.obraria.android.lib.cylibrary.file.FileUtil;
import jp.co.obraria.android.lib.cylibrary.launcher.CyLauncherManager;
import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.lib.cylibrary.misc.PackageUtil;
import jp.co.obraria.android.lib.cylibrary.notification.PushAgreementDialog;
import jp.co.obraria.android.lib.cylibrary.stacktrace.ExceptionHandler;
import jp.co.obraria.android.lib.cylibrary.tracker.TrackerWrapper;
import jp.co.obraria.android.lib.social.file.AsyncAssetsExtractorTask;

public class SplashActivity extends Activity implements PushAgreementDialog.DismissHooker, LsRoundHandler.LsGenerateListener {

    /**
     * Created by initSESounds only when menu sounds are configured, and released in onDestroy.
     */
    private SoundPool mSoundPool;
    /**
     * Sound IDs returned by SoundPool.load, indexed by SOUNDS_NUMBER ordinal: index 0 is the menu
     * sound and index 1 the game start sound.
     */
    private int[] mSoundsId;
    private PushAgreementDialog agreementDialog;
    private SharedPreferences sPrefs;
	/**
	 * Read once in onCreate from the sound setting preference, defaulting to true; every button
	 * sound checks it.
	 */
	private boolean isPlaySound = false;
    /**
     * Holds played_movie_key, which records that the opening video has been shown.
     */
    private SharedPreferences movieSprefs;
    private ImageView mSplashScreen;
    private Animation mFadeOutAnimation;
    private ImageButton mStartButton;
    private ImageButton mRecoveryButton;
    private TextView mVersionTextView;
    /**
     * Matched in onRequestPermissionsResult to recognise the storage permission answer.
     */
    private static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 1;

    /**
     * The ordinals follow the order of the file names passed to initSESounds in onCreate.
     */
    private enum SOUNDS_NUMBER {
        GLOBALMENU_SE, GAME_START_SE
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each created activity registers a new LsRoundHandler that calls back onFinishGenerate on
        // this activity when generation ends.
        Consts.getMessageSender().registerHandler(new LsRoundHandler(this));
        agreementDialog = new PushAgreementDialog(this, 2012121801, "file:///android_asset/eula.html", this);
        setContentView(R.layout.lib_social_activity_splash);
        
        // The BKSEnglish variant adds its own title views to the inflated layout; see
        // AdjustScreenLayout.
        if (Consts.getIsBKSEnglish()) {
        	//BKSEnglish
        	AdjustScreenLayout();
        }
        
        mSplashScreen = (ImageView)findViewById(R.id.lib_social_splashscreen);
        mSplashScreen.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
                DLog.d(Consts.TAG, "SplashActivity#onClick() Splash image touched.");
			}});
        
        // Start and recovery stay unclickable until onFinishGenerate, so neither works before ID
        // generation completes.
        mStartButton = (ImageButton)findViewById(R.id.lib_social_btn_start);
        mStartButton.setClickable(false);
        mRecoveryButton = (ImageButton)findViewById(R.id.lib_social_btn_recovery);
        mRecoveryButton.setClickable(false);
        mVersionTextView = (TextView)findViewById(R.id.lib_social_version);
        mFadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fadeout);
        // The listener only acts in the BKSEnglish variant: once the splash has faded it reveals
        // the title image and both buttons and positions them with fixTitleLayout, which needs the
        // views' measured sizes.
        mFadeOutAnimation.setAnimationListener(new Animation.AnimationListener(){
            
            @Override
            public void onAnimationEnd(Animation animation) {
            	if (Consts.getIsBKSEnglish()) {
            		//BKSEnglish
                    ImageView imageView = (ImageView)findViewById(R.id.lib_social_imageview);
                    imageView.setVisibility(View.VISIBLE);
                    ImageButton SButton = (ImageButton)findViewById(R.id.lib_social_btn_start);
                    SButton.setVisibility(View.VISIBLE);
                    ImageButton RButton = (ImageButton)findViewById(R.id.lib_social_btn_recovery);
                    RButton.setVisibility(View.VISIBLE);
                    
                    fixTitleLayout();
            	}
            }

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationStart(Animation animation) {}});

        CyLauncherManager.getInstance().initialize(this);
        
        ExceptionHandler.register(this);

        if (Consts.isPlaySound())
            setVolumeControlStream(AudioManager.STREAM_MUSIC);

        TrackerWrapper.init(getApplicationContext());

        // campaignパラメータを登録
        TrackerWrapper.setCampaign(getIntent().getData());

        // The sound pool is built only when menu sounds are on and a menu sound file is named; the
        // button handlers repeat this test before indexing mSoundsId, so they never read it while
        // it is null.
        if (Consts.isPlayedMenuSound() && !Consts.getMenuSoundFileName().equals("")) {
            String[] soundFiles = new String[] {
                    Consts.getMenuSoundFileName(), Consts.getGameStartSoundFileName()
            };
            initSESounds(soundFiles);
        }

        // FIRST_BOOT is broadcast only on a first run as PackageUtil reports it.
        if (PackageUtil.isFirstRun(this)) {
            Consts.mMessageSender.notifyHandlers(this, MessageSender.FIRST_BOOT, null);
        }

        /* 設定値読み込み */
        sPrefs = getSharedPreferences("sound_setting", MODE_PRIVATE);
        isPlaySound = sPrefs.getBoolean("sound_setting_kay", true);
        // Only the boolean is needed, so the preferences reference is dropped at once.
        sPrefs = null;
        
        movieSprefs = getSharedPreferences(Consts.SP_FILE_NAME, MODE_PRIVATE);
        
        // The rest of startup, including the ON_CREATE and AD_ON_CREATE broadcasts, waits for the
        // permission; if it is missing, onRequestPermissionsResult resumes the flow.
        if (!RuntimePermissionChecker.hasSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            RuntimePermissionChecker.requestPermission(this,
                    WRITE_EXTERNAL_STORAGE_REQUEST_CODE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            PerformPostProcessingAfterPermission();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Tracking start here is paired with the stop call in onStop.
        TrackerWrapper.autoActivityStart(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // ON_RESUME is broadcast each time the activity returns to the foreground, not only on
        // first show.
        Consts.mMessageSender.notifyHandlers(this, MessageSender.ON_RESUME, null);

        CyLauncherManager.getInstance().onResume();

        // SplashActivityからアプリ起動時にアトリビューションを取得しに行く
        PackageUtil.trackIfFromCYReferer(getIntent());

    }

    @Override
    public void onPause() {
        super.onPause();
        agreementDialog.onPause();
        CyLauncherManager.getInstance().onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        TrackerWrapper.autoActivityStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The pool exists only if initSESounds ran, hence the null check.
        if (mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Handlers are notified before the superclass call; setIntent is not called, so getIntent
        // elsewhere still returns the launching intent.
        Consts.mMessageSender.notifyHandlers(this, MessageSender.ON_NEW_INTENT, null);
        super.onNewIntent(intent);
    }

    /**
     * Runs when the agreement dialog is dismissed. The opening video plays only if video playback
     * is enabled, it has not been marked played, and this activity was not started with the
     * isRecoveryButton extra; otherwise the main activity starts at once.
     */
    @Override
    public void handleDismiss() {
    	boolean isPlayedMovie = movieSprefs.getBoolean("played_movie_key", false);
        DLog.e(Consts.TAG , "isPlayedMovie is " + isPlayedMovie);
        
        if (Consts.IS_PLAYING_VIDEO && (!isPlayedMovie) && (!getIntent().getBooleanExtra("isRecoveryButton", false))) {
            final String videofileName = "opening.mp4";
            Intent videoIntent = new Intent(this, VideoPlayerActivity.class);
            videoIntent.putExtra("videofilepath", videofileName);
            videoIntent.setAction(Intent.ACTION_VIEW);
            // The result arrives in onActivityResult, which does not look at the request code.
            startActivityForResult(videoIntent,0);
        } else {
            launchMainActivity();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only RESULT_CANCELED marks the video as played, but every
    	// result goes on to the main activity.
    	if (resultCode == RESULT_CANCELED) {
    		movieSprefs.edit().putBoolean("played_movie_key", true).commit();
    	}
        launchMainActivity();
    }

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// The permission is checked again instead of reading grantResults, so the current grant
		// state decides.
		switch (requestCode) {
			case WRITE_EXTERNAL_STORAGE_REQUEST_CODE:
				if (RuntimePermissionChecker.hasSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					PerformPostProcessingAfterPermission();
				} else {
					// Without the permission the splash does not continue; pressing OK closes the
					// activity.
					new AlertDialog.Builder(SplashActivity.this)
							.setTitle(
									getString(R.string.run_time_permission_decline_dialog_title))
							.setMessage(
									getString(R.string.run_time_permission_decline_dialog_message))
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											finish();
										}
									}).show();
				}
				break;
		}
	}

	/**
	 * Callback from LsRoundHandler after its progress dialog is dismissed; it is what makes the
	 * start and recovery buttons usable.
	 */
	@Override
	public void onFinishGenerate() {
		mStartButton.setClickable(true);
        mStartButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
                DLog.d(Consts.TAG, "SplashActivity#onClick() Start button touched.");
                startButton(v);
			}});
        mRecoveryButton.setClickable(true);
        mRecoveryButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
                DLog.d(Consts.TAG, "SplashActivity#onClick() Recovery button touched.");
                recoveryButton(v);
			}});
	}

	/**
	 * Plays a start sound, then shows the agreement; when showAgreement returns false the main
	 * activity starts directly, otherwise the flow goes on through handleDismiss once the dialog
	 * is dismissed.
	 */
	public void startButton(View v) {
        if (Consts.isPlayedMenuSound() && !Consts.getMenuSoundFileName().equals("") && isPlaySound) {
            // With a game start file named the index is 1 (GAME_START_SE); with an empty name it
            // falls back to 0 (GLOBALMENU_SE).
            final int soundIndex = (Consts.getGameStartSoundFileName().equals(""))
                    ? SOUNDS_NUMBER.GLOBALMENU_SE.ordinal() : SOUNDS_NUMBER.GAME_START_SE
                    .ordinal();
            playSESoundFile(mSoundsId[soundIndex]);
        }
        if (!agreementDialog.showAgreement()) {
            launchMainActivity();
        }
	}
	
	/**
	 * Goes straight to the main activity with isRecoveryButton set, skipping the agreement, the
	 * video, and the START_BUTTON broadcast and tracking event that launchMainActivity sends.
	 */
	public void recoveryButton(View v) {
		// メニューSE再生
    	if ( Consts.isPlayedMenuSound() && !Consts.getMenuSoundFileName().equals("") && isPlaySound ) {
    		playSESoundFile( mSoundsId[SOUNDS_NUMBER.GLOBALMENU_SE.ordinal()] );
    	}
		Intent intent = new Intent (this, Utils.getMainActivityClass(this));
		intent.putExtra("isRecoveryButton", true);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Works like recoveryButton but passes the isFacebookButton extra instead.
	 */
	public void facebookButton(View v) {
		// メニューSE再生
        if (Consts.isPlayedMenuSound() && !Consts.getMenuSoundFileName().equals("") && isPlaySound) {
            playSESoundFile(mSoundsId[SOUNDS_NUMBER.GLOBALMENU_SE.ordinal()]);
        }

                Intent intent = new Intent (this, Utils.getMainActivityClass(this));
                intent.putExtra("isFacebookButton", true);
                startActivity(intent);
                finish();
    }

    /**
     * Only shows the launcher; this activity stays open.
     */
    public void openLauncher(View v) {
        // メニューSE再生
        if (Consts.isPlayedMenuSound() && !Consts.getMenuSoundFileName().equals("") && isPlaySound) {
            playSESoundFile(mSoundsId[SOUNDS_NUMBER.GLOBALMENU_SE.ordinal()]);
        }

        CyLauncherManager.getInstance().showLauncher();

    }

    /**
     * Shared end point of the start path: broadcasts START_BUTTON, records one start button event,
     * starts the main activity and finishes so the splash is not left on the back stack.
     */
    private void launchMainActivity() {
        Consts.mMessageSender.notifyHandlers(this, MessageSender.START_BUTTON, null);

        TrackerWrapper.sendEvent(
                Consts.GA_SPLASH_ACTIVITY_BUTTON_CATEGORY,
                Consts.GA_BUTTON_ACTION,
                Consts.GA_START_BUTTON_LABEL, 1L);

        Intent intent = new Intent(SplashActivity.this,
                Utils.getMainActivityClass(this));
        startActivity(intent);
        finish();
    }
    
    private void PerformPostProcessingAfterPermission() {
    	// Sent here rather than in onCreate, so handlers get ON_CREATE and AD_ON_CREATE only once
    	// the storage permission is held.
    	Consts.mMessageSender.notifyHandlers(this, MessageSender.ON_CREATE, null);
    	Consts.mMessageSender.notifyHandlers(this, MessageSender.AD_ON_CREATE, null);
    	
        // 3秒後にスプラッシュを隠す
        Handler handler = new Handler();
        // The Handler is created on the main thread, so the runnable runs there 3000 ms later; the
        // fade animation's end listener then handles the BKSEnglish layout.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                mSplashScreen.startAnimation(mFadeOutAnimation);
                mSplashScreen.setVisibility(View.GONE);
    
                if (mVersionTextView != null) {
                    mVersionTextView.setText(Consts.getAppVersionInfo());
                }
            }
        }, 3000);
        
        // Asset extraction runs as an async task, started only after the storage permission is
        // held.
        AsyncAssetsExtractorTask task = new AsyncAssetsExtractorTask(this, "defaultFile", 20150423);
        task.execute();
    }

    /**
     * SEサウンドプールを作成
     */
    private void initSESounds(final String[] soundFiles) {

        // A null list leaves any existing pool untouched.
        if (soundFiles == null)
            return;

        // Any earlier pool is released before a new one replaces it.
        if (mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
        }

        if (mSoundsId != null) {
            mSoundsId = null;
        }

        /* SoundPoolの利用 */
        mSoundPool = new SoundPool(soundFiles.length, AudioManager.STREAM_MUSIC, 0);
        mSoundsId = new int[soundFiles.length];

        for (int i = 0; i < soundFiles.length; i++) {
            // IDs are stored in the same order as soundFiles, so SOUNDS_NUMBER ordinals index
            // them; SoundPool loads asynchronously, so a sound played before its load completes
            // may not be heard.
            mSoundsId[i] = mSoundPool.load(getFilePath(soundFiles[i]), 1);
        } // for
    }

    /**
     * SEサウンドファイルの再生
     * 
     * @param soundId
     */
    private void playSESoundFile(final int soundId) {
        // Plays once at full volume on both channels, priority 1, no loop and normal rate; callers
        // check the same settings that decide whether mSoundPool was created.
        mSoundPool.play(soundId, 1.0f, 1.0f, 1, 0, 1.0f);
    }

    /**
     * ゲームで扱うファイルへ保存されている際の、ファイルへのフルパスを返す
     * 
     * @param fileName ファイル名
     * @return ファイルへのフルパス（ファイル名が無ければnull）
     */
    public String getFilePath(final String fileName) {

        if (fileName == null)
            return null;

        // Sound files are looked up in this package's data directory on external storage.
        return FileUtil.getExternalStoragePackageDataDir(this, true) + File.separator + fileName;

    }
    
    /**
     * Used only in the BKSEnglish variant: adds the title image, start and recovery buttons,
     * splash image and version text to the background RelativeLayout in that order, so later views
     * draw on top and the splash image covers the buttons until it is hidden. The title image and
     * both buttons start invisible and unclickable and are revealed by the fade animation's end
     * listener.
     */
    private void AdjustScreenLayout() {
    	
        
    	RelativeLayout backGround = (RelativeLayout) findViewById(R.id.lib_social_backGround);  	
        
    	// ImageView top
    	ImageView imageView = new ImageView(this);
        imageView.setId(R.id.lib_social_imageview);
    	imageView.setImageResource(R.drawable.lib_social_top);
    	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    	imageView.setLayoutParams(layoutParams);
    	imageView.setContentDescription("@string/lib_social_splash_image");
    	imageView.setVisibility(View.INVISIBLE);
    	backGround.addView(imageView);
    	
    	// ImageButton btn_start
    	ImageButton sButton = new ImageButton(this);
    	backGround.addView(sButton);    	    	    	
        sButton.setId(R.id.lib_social_btn_start);
        sButton.setImageResource(R.drawable.lib_social_btn_start);
        sButton.setBackgroundColor(Color.TRANSPARENT);
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
    	sButton.setLayoutParams(layoutParams);
    	sButton.setContentDescription("@string/lib_social_start");
    	sButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
    	sButton.setClickable(false);
    	sButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
                startButton(v);
			}});
    	sButton.setVisibility(View.INVISIBLE);
        
    	// ImageButton btn_recovery
    	ImageButton rButton = new ImageButton(this);
    	backGround.addView(rButton);
        rButton.setId(R.id.lib_social_btn_recovery);
        rButton.setImageResource(R.drawable.lib_social_btn_recovery);
        rButton.setBackgroundColor(Color.TRANSPARENT);
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
    	rButton.setLayoutParams(layoutParams);
    	rButton.setContentDescription("@string/lib_social_recovery");
    	rButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
    	rButton.setClickable(false);
    	rButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
                recoveryButton(v);
			}});
    	rButton.setVisibility(View.INVISIBLE);
    	
    	// ImageView splashScreen
    	ImageView splashView = new ImageView(this);
        splashView.setId(R.id.lib_social_splashscreen);
    	splashView.setImageResource(R.drawable.lib_social_splash_image);
    	splashView.setContentDescription("@string/lib_social_splash_image");
    	layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
    	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
    	splashView.setLayoutParams(layoutParams);
    	splashView.setVisibility(View.VISIBLE);
    	splashView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
                DLog.d(Consts.TAG, "SplashActivity#onClick() Splash image touched.");
			}});
    	backGround.addView(splashView);
    	
    	TextView versionText = new TextView(this);
        versionText.setId(R.id.lib_social_version);
    	versionText.setTextSize(10);
    	versionText.setTextColor(Color.WHITE);
    	versionText.setVisibility(View.VISIBLE);
        // Fills the parent and is moved by fixTitleLayout through its left and top margins.
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
    	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
    	versionText.setLayoutParams(layoutParams);
    	backGround.addView(versionText);
    	setContentView(backGround);
    }
    
    /**
     * Runs after the splash fade ends, when the views have been laid out and have non-zero sizes.
     * Ratios are height over width. A relatively taller view fits the image to its width and
     * centres it vertically; e.g. a 1080x1920 view (1.78) with a 720x1080 image (1.5) scales by
     * 1.5 to 1080x1620 with imageStartY = 150. A relatively wider view fits the height and centres
     * horizontally.
     */
    private void fixTitleLayout()
    {
    	float screenWidth, screenHeight, screenRatio;
    	ImageView imageView = (ImageView)findViewById(R.id.lib_social_imageview);
    	screenWidth = imageView.getWidth();
    	screenHeight = imageView.getHeight();
    	screenRatio = (float)imageView.getHeight() / (float)imageView.getWidth();

    	float imageWidth, imageHeight, imageRetio;
    	imageWidth = getImageWidth(R.drawable.lib_social_top);
    	imageHeight = getImageHeight(R.drawable.lib_social_top);
    	imageRetio = getImageAspectRetio(R.drawable.lib_social_top);

    	float imageStartX = 0.0f;
    	float imageStartY = 0.0f;

    	// Fit the title image into the view and compute its displayed size and offset
    	if (imageRetio < screenRatio) {
    		float displayRetio = screenWidth / imageWidth;
    		imageHeight = imageHeight * displayRetio;
    		imageWidth = screenWidth;
    		imageStartY = (screenHeight - imageHeight)/2.0f;
    	}
    	else if (imageRetio > screenRatio) {
    		float displayRetio = screenHeight / imageHeight;
    		imageWidth = imageWidth * displayRetio;
    		imageHeight = screenHeight;
    		imageStartX = (screenWidth - imageWidth)/2.0f;
    	}
    	else {
    		imageWidth = screenWidth;
    		imageHeight = screenHeight;
    	}

        ImageButton sBtn = (ImageButton)findViewById(R.id.lib_social_btn_start);
        // Scales the start button to 80% of the displayed image width.
        float buttonScale = 0.8f * imageWidth / sBtn.getWidth();
    	// In the example above, a 400 px wide button gets scale 0.8 × 1080 / 400 = 2.16 and top
    	// margin 0.78 × 1620 + 150 = 1413; the scale changes drawing only, around the view's
    	// pivot, not its layout position.
    	sBtn.setScaleX(buttonScale);
    	sBtn.setScaleY(buttonScale);
    	// Places the top at 78% of the image height below the image's top edge.
    	setMarginTop(sBtn, (int)(0.78f*imageHeight + imageStartY));
    	
    	ImageButton rBtn = (ImageButton)findViewById(R.id.lib_social_btn_recovery);
        // The recovery button is scaled to 40% of the image width and placed at 90% of its height.
        buttonScale = 0.4f * imageWidth / rBtn.getWidth();
    	rBtn.setScaleX(buttonScale);
    	rBtn.setScaleY(buttonScale);
    	// In the same example the recovery button's top margin is 150 + 0.9 × 1620 = 1608.
    	setMarginTop(rBtn, (int)(imageStartY + 0.9f*imageHeight));

        TextView text = (TextView)findViewById(R.id.lib_social_version);
        // Puts the text 1.5 text sizes above the view's bottom and guesses its width as half the
        // text size per character, so it ends at the displayed image's right edge; e.g. a 30 px
        // size and 10 characters start it 150 px left of that edge.
        float posY = screenHeight - 1.5f * text.getTextSize();
    	float posX = imageStartX + imageWidth - (text.getTextSize() * text.length() / 2.0f);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)text.getLayoutParams();
        params.setMargins((int)posX, (int)posY, params.rightMargin, params.bottomMargin);
        text.setLayoutParams(params);  	
    }
    
    /**
     * Replaces only the top margin and keeps the other three.
     */
    private void setMarginTop(ImageButton button, int top)
    {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)button.getLayoutParams();
        params.setMargins(params.leftMargin, top, params.rightMargin, params.bottomMargin);
    	button.setLayoutParams(params);
    }

    /**
     * Decodes only the resource's bounds (inJustDecodeBounds), so no bitmap is allocated, and
     * returns height divided by width.
     */
    private float getImageAspectRetio(int res)
    {
    	BitmapFactory.Options options = new BitmapFactory.Options();
    	options.inJustDecodeBounds = true;
    	BitmapFactory.decodeResource(getApplicationContext().getResources(), res, options);

    	return (float)options.outHeight/(float)options.outWidth;
    }

    /**
     * Same bounds-only decode, returning the width.
     */
    private float getImageWidth(int res)
    {
    	BitmapFactory.Options options = new BitmapFactory.Options();
    	options.inJustDecodeBounds = true;
    	BitmapFactory.decodeResource(getApplicationContext().getResources(), res, options);
    	return options.outWidth;
    }
    
    /**
     * Same bounds-only decode, returning the height.
     */
    private float getImageHeight(int res)
    {
    	BitmapFactory.Options options = new BitmapFactory.Options();
    	options.inJustDecodeBounds = true;
    	BitmapFactory.decodeResource(getApplicationContext().getResources(), res, options);
    	return options.outHeight;
    }
}
