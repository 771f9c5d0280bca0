package jp.co.obraria.appli.android.liv;

import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.R;
import jp.co.obraria.android.lib.social.Utils;
import jp.co.obraria.android.lib.social.globalmenu.GlobalMenuModel;

/**
 * The app's Application: points the game at its server, and sets the version text, the menu
 * bar and the sounds that Consts leaves to the app.
 */
public class GameApplication extends Consts {

    @Override
    public void onCreate() {
        URL_FQDN = getString(R.string.url_fqdn);
        super.onCreate();
        setAppVersionInfo("Ver." + Utils.getVersionName(this));
        setPlaySoundMode(true);
        setPlayedMenuSoundMode(true);
        setMenuSoundFileName("menu_se.wav");
        setGlobalMenuLImageSize();
        String[] links = {getGlobalMenu00Link(), getGlobalMenu01Link(), getGlobalMenu02Link(),
                getGlobalMenu03Link(), getGlobalMenu04Link(), getGlobalMenu05Link()};
        for (GlobalMenuModel model : mGLOBALMenuModelArray) {
            setGlobalMenuLinkAndPlaySound(model.getManagementId(), links[model.getManagementId().ordinal()], true);
        }
    }
}
