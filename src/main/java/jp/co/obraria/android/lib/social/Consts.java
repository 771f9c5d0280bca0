/*
 * Holds the social library's process-wide settings as static fields and, as the Android
 * Application, turns them into absolute URLs and the global menu models when the process starts.
 * Host code fills in the server host, path suffixes, debug mode, menu size and sound modes through
 * static setters, which only store values. onCreate then joins the https prefix, the host and each
 * suffix into the link fields and builds one GlobalMenuModel per menu button. Suffix setters
 * therefore take effect only if called before onCreate. After onCreate,
 * setGlobalMenuLinkAndPlaySound and setGlobalMenuLImageSize adjust the built models, and other
 * classes read the shared static state.
 */
package jp.co.obraria.android.lib.social;

import android.app.Application;
import android.content.Context;
import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.lib.cylibrary.notification.NotificationUtilities;
import jp.co.obraria.android.lib.social.globalmenu.GlobalMenuModel;

/**
 * Because onCreate checks this.getClass(), the package of the runtime class, which may be a host
 * subclass, decides the URL prefix.
 */
public class Consts extends Application {
    /***********************************************/
    // LOG
    public static String TAG = "SocialLib";
    
    public static String TAG_IAB = "iab";

    /***********************************************/
    // Server & URL
    private static String URL_PREFIX = "https://" + (Consts.isDebugable() ? "t." : "");

    /**
     * Host part placed between URL_PREFIX and every path suffix; it must be assigned before
     * onCreate, which logs an error when it is still null.
     */
    public static String URL_FQDN = null;

    /***********************************************/
    // 課金プラットフォーム
    public static final String HTTP_HEADER_KEY_BILLING_PLATFORM = "BillingPlatform";
    public static final String BILLING_PLATFORM_MYCARD = "MyCard";
    
    // GL課金を行わない場合
    public static boolean WITHOUT_USING_GL_PURCHASE = false;
    /***********************************************/
    // Link

    private static String SUFFIX_INIT_LINK ="/sp/index.php";

    /**
     * Suffixes for menu buttons 00 to 05, in the same order as GLOBALMENU_NUMBER; onCreate adds
     * prefix and host to each, except that 01, 02, 04 and 05 are kept as given when they start
     * with javascript:.
     */
    private static String SUFFIX_GLOBALMENU_00_LINK = "/sp/index.php";
    private static String SUFFIX_GLOBALMENU_01_LINK = "/sp/mypage/mypageTop.php";
    private static String SUFFIX_GLOBALMENU_02_LINK = "/sp/shop/avatarShop.php";
    private static String SUFFIX_GLOBALMENU_03_LINK = "/sp/shop/itemShop.php";
    private static String SUFFIX_GLOBALMENU_04_LINK = "/sp/other/helpFaq.php";
    /**
     * Empty by default, so button 05's built link is just prefix plus host.
     */
    private static String SUFFIX_GLOBALMENU_05_LINK = "";

    /**
     * Endpoint suffixes from which onCreate builds BILLING_API, CANCEL_API and LOG_API.
     */
    private static String SUFFIX_BILLING_API = "/sp/shop/pointBuyEndApi.php";
    private static String SUFFIX_CANCEL_API = "/sp/shop/pointBuyCancelApi.php";

    private static String SUFFIX_LOG_API = "/sp/applog_output.php";

    /**
     * Computed at class load, before any setter can change a suffix or DEBUG; onCreate recomputes
     * every one of these link fields, so read them only after onCreate has run.
     */
    static String INIT_LINK = URL_PREFIX + URL_FQDN + getInitLink();

    static String GLOBALMENU_00_LINK = URL_PREFIX + URL_FQDN + getGlobalMenu00Link();
    static String GLOBALMENU_01_LINK = URL_PREFIX + URL_FQDN + getGlobalMenu01Link();
    static String GLOBALMENU_02_LINK = URL_PREFIX + URL_FQDN + getGlobalMenu02Link();
    static String GLOBALMENU_03_LINK = URL_PREFIX + URL_FQDN + getGlobalMenu03Link();
    static String GLOBALMENU_04_LINK = URL_PREFIX + URL_FQDN + getGlobalMenu04Link();
    static String GLOBALMENU_05_LINK = URL_PREFIX + URL_FQDN + getGlobalMenu05Link();

    static String BILLING_API = URL_PREFIX + URL_FQDN + getBillingApi();
    static String LOG_API = URL_PREFIX + URL_FQDN + getLogApi();
    static String CANCEL_API = URL_PREFIX + URL_FQDN + getCancelApi();
    
    /**
     * Empty until onCreate sets it to prefix, host and a trailing slash.
     */
    static String PUSH_LINK = "";
    /**
     * Empty by default, so RECOVERY_LINK and FACEBOOK_LINK resolve to the bare server address
     * unless the setters run before onCreate.
     */
    private static String SUFFIX_RECOVERY_LINK = "";
    private static String SUFFIX_FACEBOOK_LINK = "";

    static String RECOVERY_LINK = URL_PREFIX + URL_FQDN + getRecoveryLink();
    static String FACEBOOK_LINK = URL_PREFIX + URL_FQDN + getFacebookLink();
    
    /***********************************************/
    // OS
    static String UA_SUFFIX = Consts.isDebugable() ? " -cydebug-" : " -cyapp-";
    final static String CY_IDENTIFY = "X-CY-IDENTIFY";
    final static String CY_OLD_IDENTIFY = "X-CY-OLD-IDENTIFY";
    
    /***********************************************/
    // for in-App Billing
    public static HashMap<String, Integer> itemIdPrice =null;
    /**
     * null until host code assigns it; nothing in this class sets it.
     */
    public static String base64EncodedPublicKey = null;
    
    /**
     * Template with five %s slots filled by position, in the order bid, receipt, result,
     * purchaseData, signature; e.g. formatting it with "b1", "r1", RESULT_CODE_SUCCESS, d and s
     * gives bid=b1&receipt=r1&result=0&purchaseData=d&signature=s.
     */
    final static String RESULT_PARAMS = "bid=%s&receipt=%s&result=%s&purchaseData=%s&signature=%s";
    /**
     * Result codes are kept as strings, so compare them with equals rather than as numbers.
     */
    final static String RESULT_CODE_SUCCESS = "0";
    final static String RESULT_CODE_CANCELL = "500";
    final static String RESULT_CODE_PURCHASE_FAILED = "501";
    final static String RESULT_CODE_RESTORE_FAILED = "502";
    final static String BILLING_REQUEST_ITEM = "inapp";
    final static String BILLING_REQUEST_USERID = "oid";
    final static String BILLING_REQUEST_RECEIPT = "receipt";
    final static String BILLING_REQUEST_PRICE = "price";
    final static String BILLING_REQUEST_BIDID = "bid";
    final static String BILLING_REQUEST_RESULT = "result";
    final static String BILLING_REQUEST_FUNC = "point";
    final static String BILLING_REQUEST_RESULT_URL = "url";
    
    /***********************************************/
    //Google Analytics
    public static final String GA_WEBVIEW_LINK = "Web内リンク";
    public static String GA_BUTTON_ACTION = "ボタンを押す";
    static String GA_MAIN_ACTIVITY_BUTTON_CATEGORY = "メニューバー";
    /**
     * Menu labels 00 to 05 are copied into the matching GlobalMenuModel by onCreate, so changing
     * one before onCreate changes that button's label.
     */
    static String GA_GLOBALMENU_00_LINK_LABEL = "TOPリンク";
    static String GA_GLOBALMENU_01_LINK_LABEL = "マイページリンク";
    static String GA_GLOBALMENU_02_LINK_LABEL = "アバターリンク";
    static String GA_GLOBALMENU_03_LINK_LABEL = "アイテムリンク";
    static String GA_GLOBALMENU_04_LINK_LABEL = "ヘルプリンク";
    static String GA_GLOBALMENU_05_LINK_LABEL = "サイト更新";
    static String GA_SPLASH_ACTIVITY_BUTTON_CATEGORY = "起動画面";
    static String GA_START_BUTTON_LABEL = "スタートボタン";
    static String GA_START_LAUNCHER_LABEL = "ランチャーを起動";
    static String GA_WEBVIEW_BUTTON_CATEGORY = "ウェブビューのリンク";
    static String GA_POINT_LABEL = "ポイントリンク";
    static String GA_MAIL_LABEL = "メールリンク";
    static String GA_BROWSER_LABEL = "ブラウザリンク";
    static String GA_COPY_LABEL = "コピーリンク";
    static String GA_PUSH_LABEL = "プッシュリンク";
    static String GA_NORMAL_URL_CATEGORY = "ゲーム画面";
    static String GA_NORMAL_URL_ACTION = "ゲームを続ける";
    static String GA_NORMAL_URL_LABEL = "";
    static String GA_TRANSACTION_AFFILIATION = "In-App Store";
    static String GA_TRANSACTION_PRODUCT_NAME = "";
    static String GA_TRANSACTION_CATEGORY = "課金";
    static String GA_TRANSACTION_ACTION = "課金完了";
    /**
     * Method names used as action strings for billing events.
     */
    static String GA_TRANSACTION_ACTION_ONPURCHASEFINISHED = "onIabPurchaseFinished()";
    static String GA_TRANSACTION_ACTION_ONCONSUMEFINISHED = "onConsumeFinished()";
    static String GA_TRANSACTION_ACTION_SENDBILLINGAPI = "sendBillingLog()";
    static String GA_DEBUG_CATEGORY = "debug130612";
    static String GA_DEBUG_ACTION = "unexpected situation";
    
    /***********************************************/
    //ステップセーブ
    static String SP_FILE_NAME = "for_in_app";
    static String INAPP_STEP_INDEX ="inapp_step_index";
    static String INAPP_START_TIMESTAMP=    "inapp_current_timestamp";
    static String INAPP_PURCHASE_LAUNCHED_TIMESTAMP    = "inapp_puchase_launched_timestamp";
    /**
     * Step values are the strings "1" to "8" and compare with equals; INAPP_SET_STEP_BY_SHPRE uses
     * "-1", outside that range.
     */
    static String INAPP_STEP1= "1";
    static String INAPP_STEP2= "2";
    static String INAPP_STEP3= "3";
    static String INAPP_STEP4= "4";
    static String INAPP_STEP5= "5";
    static String INAPP_STEP6= "6";
    static String INAPP_STEP7= "7";
    static String INAPP_STEP8= "8";
    static String INAPP_SET_STEP_BY_SHPRE= "-1";
    /**
     * Boxed Long: comparing two Long objects with == tests identity, so compare through longValue
     * or equals.
     */
    static Long INAPP_MIN_CLICK_INTERVAL = 3000L;
    /**
     * Kept verbatim; any change in wording, spacing or punctuation makes a string comparison
     * against this text fail.
     */
    static String INAPP_MULTI_PURCHASE_FLOW ="Can't start async operation (launchPurchaseFlow) because another async operation(launchPurchaseFlow) is in progress.";

    //アプリ連携関連
    static String LINE_PACKAGE_NAME = "jp.naver.line.android";

    /***********************************************/
    // for Webview
    public static List<Pattern> urlPatternToSendList = new ArrayList<Pattern>();
    /**
     * Only setWebViewCacheOn changes it, and only to true; nothing here switches it back off.
     */
    static boolean DOSE_USE_WEBVIEW_CACHE = false;

    // Global menu
    public static enum GLOBALMENU_NUMBER{GLOBALMENU_00,GLOBALMENU_01,GLOBALMENU_02,GLOBALMENU_03,GLOBALMENU_04,GLOBALMENU_05};
    /**
     * Created in onCreate and returned by getMessageSender; null before onCreate.
     */
    protected static MessageSender mMessageSender;
    
    /**
     * Sized by getGlobalmenuButtonNum in onCreate and null until then; entry i holds the model for
     * GLOBALMENU_NUMBER constant i.
     */
    public static GlobalMenuModel[] mGLOBALMenuModelArray;
    private static boolean WEBVIEW_OVERLAP_GLOBALMENU = false;
    /**
     * Starts false, and URL_PREFIX, UA_SUFFIX and the links read it at class load, so debug mode
     * affects URLs only through the recomputation in onCreate.
     */
    private static boolean DEBUG = false;
    public static boolean canHelpButtonBeOff = false;
    private static boolean CONTROL_TOOLBAR_DISPLAY = true;
    
    /**
     * With the default of five, GLOBALMENU_05 gets no model and no button.
     */
    public static int GLOBALMENU_FIVE_BUTTON = 5;
    public static int GLOBALMENU_SIX_BUTTON = 6;
    /**
     * Must be at most six, the length of GLOBALMENU_NUMBER, RESOURCE_ID_ARRAY and
     * RESOURCE_IMAGE_ARRAY, or the loop in onCreate indexes past them.
     */
    private static int GLOBALMENU_BUTTON_NUM = GLOBALMENU_FIVE_BUTTON;
    
	public static final String KEY_SOUND_SETTING = "sound_setting_kay";
	public static final String SOUNDSETTING_FILE_NAME = "sound_setting";
	public static final String KEY_PLAYED_MOVIE = "played_movie_key";
    
	//サウンドのモード
    private static boolean PLAY_SOUND = false;								//通常サウンド
    /**
     * The two sound setters keep this and PLAY_SOUND from both being true.
     */
    private static boolean PLAY_SOUND_CRYPT = false;							//暗号化サウンド
    
    private static boolean PLAYED_MENU_SOUND =false;
    private static String GAME_START_SOUND_FILENAME = "";
    private static String MENU_SOUND_FILENAME = "";
    private static boolean WEBVIEW_PERMEATION = false;
    
    //アニメーション
    private static boolean GLOBALMENU_ANIMATION = false;
    /**
     * Written by setGlobalMenuLImageSize; zero until it runs.
     */
    private static float GLOBALMENU_ICON_HEIGHT= 0;
    private static float GLOBALMENU_ICON_WIDTH = 0;
    /**
     * When passed as the link to setGlobalMenuLinkAndPlaySound, this token is stored unchanged
     * instead of getting the server prefix.
     */
    public static String GLOBALMENU_RELOAD_WEBVIEW = "Reload_Webview";

    private static String TEST_PURCHASE_SIGNATURE = "";

    /**
     * Indexed by menu position; onCreate reads entry i for button i, so order must match
     * GLOBALMENU_NUMBER.
     */
    public static int [] RESOURCE_ID_ARRAY = {R.id.lib_social_00,R.id.lib_social_01,R.id.lib_social_02,
        R.id.lib_social_03,R.id.lib_social_04,R.id.lib_social_05};

    /**
     * setGlobalMenuLImageSize decodes these only for their dimensions.
     */
    public static int [] RESOURCE_IMAGE_ARRAY= {R.drawable.lib_social_btn_00_on,R.drawable.lib_social_btn_01_on,R.drawable.lib_social_btn_02_on,
    	R.drawable.lib_social_btn_03_on,R.drawable.lib_social_btn_04_on,R.drawable.lib_social_btn_05_on};
    
    /**
     * null until set; getExtraHeaders returns the same map reference that was passed to
     * setExtraHeaders.
     */
    private static Map<String, String> EXTRA_HEADERS = null;
    private static String APP_VERSION_INFO="";
    private static Context context = null;
    
	public static boolean IS_PLAYING_VIDEO = false;
	private static boolean IS_MOVIE_SKIP = false;
    private static boolean IS_BKS_ENGLISH = false;
	private static String SECRET_KEY = "";
	public static String DECRYPT_FILE = "bks_key.cyh";
	
    /**
     * Expects host configuration to be set first; builds the links, then the menu models, and
     * calls super.onCreate last.
     */
    @Override
    public void onCreate() {
        // Only logs; the links below are still built with whatever URL_FQDN holds.
        if (URL_FQDN==null) {
            DLog.e("SocialLibraryError","Consts.URL_FQDN is null");
        }
        
        // パッケージ名が指定のアプリの場合はURLのプレフィックスを出し分け
        if (this.getClass().getPackage().getName().equals("jp.co.obraria.appli.android.ooku") ||
                this.getClass().getPackage().getName().equals("jp.co.obraria.appli.android.trs")) {
            // Two app packages get a different debug prefix; in release mode both branches give
            // plain https.
            URL_PREFIX = "https://" + (isDebugable() ? "t.n." : "");
        } else {
            URL_PREFIX = "https://" + (isDebugable() ? "t." : "");
        }
        // Recomputed because the class-load value read DEBUG before setDebugMode could run.
        UA_SUFFIX = isDebugable() ? " -cydebug-" : " -cyapp-";
        
        INIT_LINK = URL_PREFIX + URL_FQDN + getInitLink();
        GLOBALMENU_00_LINK = URL_PREFIX + URL_FQDN + getGlobalMenu00Link();
        // A javascript: link is kept verbatim, since the server prefix would turn it into a path;
        // buttons 00 and 03 have no such check and are always prefixed.
        if (getGlobalMenu01Link().startsWith("javascript:")) {
            GLOBALMENU_01_LINK = getGlobalMenu01Link();
        } else {
            GLOBALMENU_01_LINK = URL_PREFIX + URL_FQDN + getGlobalMenu01Link();
        }
        if (getGlobalMenu02Link().startsWith("javascript:")) {
            GLOBALMENU_02_LINK = getGlobalMenu02Link();
        } else {
            GLOBALMENU_02_LINK = URL_PREFIX + URL_FQDN + getGlobalMenu02Link();
        }
        GLOBALMENU_03_LINK = URL_PREFIX + URL_FQDN + getGlobalMenu03Link();

        // GLOBALMENU_04のURLがjavascriptの場合は相対パスにしない
        if (getGlobalMenu04Link().startsWith("javascript:")) {
        	GLOBALMENU_04_LINK = getGlobalMenu04Link();
        } else {
        	GLOBALMENU_04_LINK = URL_PREFIX + URL_FQDN + getGlobalMenu04Link();
        }
        
        // GLOBALMENU_05のURLがjavascriptの場合は相対パスにしない
        if (getGlobalMenu05Link().startsWith("javascript:")) {
        	GLOBALMENU_05_LINK = getGlobalMenu05Link();
        } else {
        	GLOBALMENU_05_LINK = URL_PREFIX + URL_FQDN + getGlobalMenu05Link();
        }

        // These always get prefix and host, even when a suffix is empty.
        BILLING_API = URL_PREFIX + URL_FQDN + getBillingApi();
        LOG_API = URL_PREFIX + URL_FQDN + getLogApi();
        CANCEL_API = URL_PREFIX + URL_FQDN + getCancelApi();
        PUSH_LINK = URL_PREFIX + URL_FQDN + "/";
        RECOVERY_LINK = URL_PREFIX + URL_FQDN + getRecoveryLink();
        FACEBOOK_LINK = URL_PREFIX + URL_FQDN + getFacebookLink();

        // Each onCreate replaces any earlier MessageSender with a new one.
        mMessageSender = new MessageSender();
        
        // values() lists constants in declaration order, so managementIds[i] is the constant for
        // button i.
        GLOBALMENU_NUMBER[] managementIds = GLOBALMENU_NUMBER.values();
        mGLOBALMenuModelArray = new GlobalMenuModel[getGlobalmenuButtonNum()];
        
        String buttonLabel = null;
        // With the default count of 5 this builds models for 00 to 04 only.
        for (int i = 0; i< getGlobalmenuButtonNum();i++){
        	mGLOBALMenuModelArray[i]= new GlobalMenuModel();
        	// buttonLabel is set on each listed case; the default branch would keep the previous
        	// label.
        	switch (managementIds[i]) {
			case GLOBALMENU_00:
				buttonLabel = GA_GLOBALMENU_00_LINK_LABEL ;
				break;
			case GLOBALMENU_01:
				buttonLabel = GA_GLOBALMENU_01_LINK_LABEL ;
				break;
			case GLOBALMENU_02:
				buttonLabel = GA_GLOBALMENU_02_LINK_LABEL ;
				break;
			case GLOBALMENU_03:
				buttonLabel = GA_GLOBALMENU_03_LINK_LABEL ;
				break;
			case GLOBALMENU_04:
				buttonLabel = GA_GLOBALMENU_04_LINK_LABEL ;
				break;
			case GLOBALMENU_05:
				buttonLabel = GA_GLOBALMENU_05_LINK_LABEL ;
				break;
			default:
				break;
			}
        	mGLOBALMenuModelArray[i].setManagementId(managementIds[i]);
        	mGLOBALMenuModelArray[i].setResourceId(RESOURCE_ID_ARRAY[i]);
        	mGLOBALMenuModelArray[i].setImageId(RESOURCE_IMAGE_ARRAY[i]);
        	mGLOBALMenuModelArray[i].setGlobalMenuLinkLabel(buttonLabel);
        }		
        // Receives this Application as its context, before super.onCreate runs.
        NotificationUtilities.takeOverSettingsFromGcmToFcm(this);
        super.onCreate();
    }

    public static boolean isDebugable() {
        return DEBUG;
    }

    /**
     * Updates the log switch and DEBUG together; URL values pick up the change only when onCreate
     * computes them afterwards.
     */
    public static void setDebugMode(boolean isDebugable) {
        DLog.setDebuggable(isDebugable);
        DEBUG =isDebugable;
    }
    
    public static void setWebViewCacheOn() {
        DOSE_USE_WEBVIEW_CACHE = true;
    }
    public static boolean isWebViewOverlapGlobalMenu() {
        return WEBVIEW_OVERLAP_GLOBALMENU;
    }

    public static void setWebViewOverlapGlobalMenu(boolean isOverlap) {
        WEBVIEW_OVERLAP_GLOBALMENU = isOverlap;
    }
    /**
     * These getters return the raw suffix, not the full link; full links are the package-private
     * fields built in onCreate.
     */
    public static String getInitLink() {
        return SUFFIX_INIT_LINK;
    }

    /**
     * Changing a suffix after onCreate leaves the already built link unchanged.
     */
    public static void setInitLink(String link) {
        SUFFIX_INIT_LINK = link;
    }

    public static String getGlobalMenu00Link() {
        return SUFFIX_GLOBALMENU_00_LINK;
    }

    public static void setGlobalMenu00Link(String link) {
        SUFFIX_GLOBALMENU_00_LINK = link;
    }
    public static String getGlobalMenu01Link() {
        return SUFFIX_GLOBALMENU_01_LINK;
    }

    public static void setGlobalMenu01Link(String link) {
        SUFFIX_GLOBALMENU_01_LINK = link;
    }

    public static String getGlobalMenu02Link() {
        return SUFFIX_GLOBALMENU_02_LINK;
    }

    public static void setGlobalMenu02Link(String link) {
        SUFFIX_GLOBALMENU_02_LINK = link;
    }

    public static String getGlobalMenu03Link() {
        return SUFFIX_GLOBALMENU_03_LINK;
    }

    public static void setGlobalMenu03Link(String link) {
        SUFFIX_GLOBALMENU_03_LINK = link;
    }

    public static String getGlobalMenu04Link() {
        return SUFFIX_GLOBALMENU_04_LINK;
    }

    public static void setGlobalMenu04Link(String link) {
        SUFFIX_GLOBALMENU_04_LINK = link;
    }

    public static String getGlobalMenu05Link() {
        return SUFFIX_GLOBALMENU_05_LINK;
    }

    public static void setGlobalMenu05Link(String link) {
        SUFFIX_GLOBALMENU_05_LINK = link;
    }

    /**
     * Sizes mGLOBALMenuModelArray in onCreate: 0 gives an empty menu, a negative value makes array
     * creation throw, and above 6 overruns the per-button arrays.
     */
    public static void setGlobalmenuButtonNum(int num) {
        GLOBALMENU_BUTTON_NUM = num;
    }

    public static int getGlobalmenuButtonNum() {
        return GLOBALMENU_BUTTON_NUM;
    }
    
    public static String getBillingApi() {
        return SUFFIX_BILLING_API;
    }

    public static String getCancelApi() {
        return SUFFIX_CANCEL_API;
    }

    public static void setBillingApi(String link) {
        SUFFIX_BILLING_API = link;
    }

    public static void setCancelApi(String link) {
        SUFFIX_CANCEL_API = link;
    }
    public static String getLogApi() {
        return SUFFIX_LOG_API;
    }

    public static void setLogApi(String link) {
        SUFFIX_LOG_API = link;
    }

    public static void setRecoveryLink(String link) {
    	SUFFIX_RECOVERY_LINK = link;
    }
    
    public static String getRecoveryLink() {
    	return SUFFIX_RECOVERY_LINK;
    }
    
    public static void setFacebookLink(String link) {
    	SUFFIX_FACEBOOK_LINK = link;
    }
    
    public static String getFacebookLink() {
    	return SUFFIX_FACEBOOK_LINK;
    }
    
    public static void setPlayedMenuSoundMode(boolean mode) {
        PLAYED_MENU_SOUND = mode;
    }
    public static boolean isPlayedMenuSound(){
        return PLAYED_MENU_SOUND;
    }
    
    public static void setGameStartSoundFileName(String filename) {
        GAME_START_SOUND_FILENAME =filename;
    }
    public static String getGameStartSoundFileName(){
        return GAME_START_SOUND_FILENAME;
    }

    public static void setMenuSoundFileName(String filename) {
        MENU_SOUND_FILENAME =filename;
    }
    public static String getMenuSoundFileName(){
        return MENU_SOUND_FILENAME;
    }
    
    public static void setWebViewPermeation(boolean isPermeation) {
        WEBVIEW_PERMEATION =isPermeation;
    }
    public static boolean getWebViewPermeation(){
        return WEBVIEW_PERMEATION;
    }

    public static void setControlToolBarDisplayMode(boolean mode) {
        CONTROL_TOOLBAR_DISPLAY = mode;
    }
    public static boolean isControlToolBarDisplay(){
        return CONTROL_TOOLBAR_DISPLAY;
    }
    
    /**
     * サウンドモードの設定
     * @param isSound true:サウンドモードON  false:サウンドモードOFF
     */
    public static void setPlaySoundMode(boolean isSound) {
    	PLAY_SOUND = isSound;
        // Turning plain sound on forces crypt mode off; the nested call passes false, so it does
        // not call back into this method.
        if (PLAY_SOUND == true) {
        	setPlaySoundCryptMode(false);
        }
    }

    /**
     * サウンドモードのステータス取得
     * @return true:サウンドモードON  false:サウンドモードOFF
     */
    public static boolean isPlaySound() {
        return PLAY_SOUND;
    }

    /**
     * サウンドモード(暗号化)の設定
     * @param isSound true:サウンドモードON  false:サウンドモードOFF
     */
    public static void setPlaySoundCryptMode(boolean isSound) {
    	PLAY_SOUND_CRYPT = isSound;
        if (PLAY_SOUND_CRYPT == true) {
            // The nested setPlaySoundMode(false) skips its own branch, so the two setters cannot
            // recurse without end; e.g. setPlaySoundMode(true) then setPlaySoundCryptMode(true)
            // leaves PLAY_SOUND false, PLAY_SOUND_CRYPT true and menu sound off.
            setPlaySoundMode(false);
            setPlayedMenuSoundMode(false);
        }
    }
    
    /**
     * サウンドモード(暗号化)のステータス取得
     * @return true:サウンドモードON  false:サウンドモードOFF
     */
    public static boolean isPlaySoundCrypt() {
        return PLAY_SOUND_CRYPT;
    }
    
    /**
     * グローバルメニュー時のアニメーションを有効化するかの設定
     * @param use true:OK false:NG
     */
    public static void useGlobalMenuAnimation(boolean use) {
    	// Stored only; other classes read it through isUsedGlobalMenuAnimation.
    	GLOBALMENU_ANIMATION = use;
    }
    public static boolean isUsedGlobalMenuAnimation() {
    	return GLOBALMENU_ANIMATION;
    }
    public static void setGlobalMenuIconHeight(float height) {
    	GLOBALMENU_ICON_HEIGHT =height;
    }
    public static float getGlobalMenuIconHeight() {
    	return GLOBALMENU_ICON_HEIGHT;
    }
    public static void setGlobalMenuIconWidth(float width) {
    	GLOBALMENU_ICON_WIDTH =width;
    }
    public static float getGlobalMenuIconWidth() {
    	return GLOBALMENU_ICON_WIDTH;
    }
    /**
     * グローバルメニューのリンク先とサウンド使用の有無をセット
     * @param number
     * @param link
     * @param isSound
     */
    public void setGlobalMenuLinkAndPlaySound(GLOBALMENU_NUMBER number,String link,boolean isSound) {
    	// Works on the array built in onCreate, so call it after onCreate; an empty array returns
    	// with no change.
    	GlobalMenuModel [] activeGlobalMenu= Consts.mGLOBALMenuModelArray;
        if (activeGlobalMenu.length <1){
            return;
        }
    	
        // Every model whose id equals number is updated; onCreate gives each id once, so at most
        // one model changes, and none when number lies beyond the button count, e.g. GLOBALMENU_05
        // with five buttons.
        for (GlobalMenuModel globalMenuModel : activeGlobalMenu) {
        	if (globalMenuModel.getManagementId() == number){
        		String reformatLink ="";
        		// link must be non-null; relative links get prefix and host, e.g. "/sp/x.php"
        		// becomes URL_PREFIX + URL_FQDN + "/sp/x.php", while javascript: links and the
        		// reload token are stored as given.
        		if (!(link.startsWith("javascript:")) && !(link.equals(GLOBALMENU_RELOAD_WEBVIEW)) ) {
        			reformatLink = URL_PREFIX + URL_FQDN + link;
        		} else {
        			reformatLink = link;
        		}
        		globalMenuModel.setGlobalMenuLink(reformatLink);
        		globalMenuModel.setPlaySoundMode(isSound);
        	}
        }
    }
    
    @SuppressWarnings("deprecation")
	public void setGlobalMenuLImageSize(){
        // inJustDecodeBounds makes decodeResource fill only outWidth and outHeight without
        // building a bitmap.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        float iconWidth =0;
        float iconHeight =0;
        // Widths are summed but the height is overwritten, so the stored height is the last
        // icon's; e.g. icons 100, 120 and 100 wide, each 80 high, give width 320 and height 80.
        // Needs the models from onCreate.
        for (int i =0; i< mGLOBALMenuModelArray.length ; i++) {
            BitmapFactory.decodeResource(getResources(), mGLOBALMenuModelArray[i].getImageId(), options);
            iconHeight = options.outHeight;
            iconWidth +=options.outWidth;
        }
        setGlobalMenuIconHeight(iconHeight);
        setGlobalMenuIconWidth(iconWidth);
    }
    
	public static void setExtraHeaders(Map<String, String> extraHeaders) {
		Consts.EXTRA_HEADERS = extraHeaders;
	}

	public static Map<String, String> getExtraHeaders() {
		return Consts.EXTRA_HEADERS;
	}
	
	public static void setAppVersionInfo(String version) {
		Consts.APP_VERSION_INFO = version;
	}
	
	public static String getAppVersionInfo() {
		return Consts.APP_VERSION_INFO;
	}
	
    /**
     * Logs the exception's string form under TAG and returns; it does not rethrow.
     */
    public static void saveException(Exception e) {
        DLog.e(Consts.TAG , "##### exception : " + e);
    }
    public static void setMovieSkip(boolean flag) {
        IS_MOVIE_SKIP = flag;
    }

    public static boolean isMovieSkip() {
        return IS_MOVIE_SKIP;
    }
    
    public static void setIsBKSEnglish(boolean isBKSEnglish){
        IS_BKS_ENGLISH = isBKSEnglish;
    }
    
    public static boolean getIsBKSEnglish(){
        return IS_BKS_ENGLISH;
    }

    public static void setTestPurchaseSignature(String signature) {
    	Consts.TEST_PURCHASE_SIGNATURE = signature;
    }
    
    /**
     * Returns the value stored by setTestPurchaseSignature, empty until then.
     */
    public static String getTestPurchaseString() {
    	return Consts.TEST_PURCHASE_SIGNATURE;
    }
    
    public static MessageSender getMessageSender() {
        return mMessageSender;
    }
    
    /**
     * Empty string until setSecretKeyForLsRound is called.
     */
    public static String getSecretKeyForLsRound() {
        return Consts.SECRET_KEY;
    }
    
    public static void setSecretKeyForLsRound(String key) {
        Consts.SECRET_KEY = key;
    }
}
