/*
 * Listens for the AD_ON_CREATE message and, once per instance, starts ID generation through
 * Generator, passing an Encoder built from a key in Consts and a Content made of three short codes
 * cut from the app's package name. It is also the generation callback: the start callback shows a
 * modal spinner dialog, and the end callback dismisses it and tells the LsGenerateListener that
 * generation finished. Other messages are ignored.
 */
package jp.co.obraria.android.lib.social;

import android.app.ProgressDialog;
import android.content.Context;

import java.util.Map;

import jp.co.obraria.android.ls.round.Content;
import jp.co.obraria.android.ls.round.id.Encoder;
import jp.co.obraria.android.ls.round.id.Generator;
import jp.co.obraria.android.ls.round.id.LsidHandler;

public class LsRoundHandler implements MessageHandler, LsidHandler {

    private LsGenerateListener mListener;
    private ProgressDialog mProgressDialog;
    /**
     * Set on the first AD_ON_CREATE and never cleared, so a given instance starts generation at
     * most once even if the message arrives again.
     */
    private boolean duplicateGuard = false;

    public static interface LsGenerateListener {
        public void onFinishGenerate();
    }

    public LsRoundHandler(LsGenerateListener listener) {
        mListener = listener;
    }

    @Override
    public void handleMessage(Context activity, int message, Map<String, String> map) {
        switch (message) {
            case MessageSender.AD_ON_CREATE:
                if (duplicateGuard)
                    return;
                duplicateGuard = true;

                Generator.generate(activity, 
                        new Encoder(Consts.getSecretKeyForLsRound()), 
                        new Content(getLocaleCode(activity), getPlatformCode(activity), getContentCode(activity)),
                        this);
                break;
        }
    }

    @Override
    public void onStartGenerateIdentify(Context activity) {
      // Kept in a field so onEndGenerateIdentify can dismiss it; it is not cancelable, so the user
      // waits until generation ends.
      mProgressDialog = new ProgressDialog(activity);
      mProgressDialog.setTitle(activity.getString(R.string.lib_social_ls_round_dialog_title));
      mProgressDialog.setMessage(activity.getString(R.string.lib_social_ls_round_dialog_messsage));
      mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      mProgressDialog.setCancelable(false);
      mProgressDialog.show();
    }

    @Override
    public void onEndGenerateIdentify(int bonus) {
        // The null check covers an end callback that arrives without a start callback before it.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        if (mListener != null) {
            mListener.onFinishGenerate();
        }
    }
    
    /**
     * Splits the package name on the regex ".test" and keeps the text before the first match, then
     * returns its last three characters, or the three before them when those are ".en"; for
     * example "a.b.xyz.en" gives "xyz". The result "ooq" is turned into "oqs".
     */
    private String getContentCode(Context con) {
    	String pkg = con.getPackageName().split(".test")[0];
    	String str = pkg.substring(pkg.length() - 3, pkg.length());
        if (str.equals(".en"))
        	str = pkg.substring(pkg.length() - 6, pkg.length() - 3);
        if (str.equals("ooq"))
        	str = "oqs";
        return str;
    }
    
    /**
     * Returns "us" when the cut package name ends in ".en", otherwise "jp".
     */
    private String getLocaleCode(Context con) {
    	String pkg = con.getPackageName().split(".test")[0];
    	String str = pkg.substring(pkg.length() - 3, pkg.length());
        if (str.equals(".en"))
        	str = "us";
        else
        	str = "jp";
        return str;
    }
    
    /**
     * Returns "amz" when the cut package name ends in "amazon", otherwise "gl"; a name shorter
     * than six characters makes substring throw.
     */
    private String getPlatformCode(Context con) {
    	String pkg = con.getPackageName().split(".test")[0];
    	String str = pkg.substring(pkg.length() - 6, pkg.length());
        if (str.equals("amazon"))
        	str = "amz";
        else
        	str = "gl";
        return str;
    }

}
