/*
 * Plain mutable holder for one menu button's settings, filled through its setters and read back
 * through its getters, with no checks and no copying. Until a setter runs, the id and both strings
 * are null, the two ints are 0 and the sound flag is false.
 */
package jp.co.obraria.android.lib.social.globalmenu;

import jp.co.obraria.android.lib.social.Consts.GLOBALMENU_NUMBER;

/**
 * One button of the menu bar: its view and image, its link and whether it plays the menu sound.
 */
public class GlobalMenuModel {

	/**
	 * Identifies the button. GameApplication uses its ordinal() to pick this button's link from a
	 * six-entry array, so a button without an id would fail there.
	 */
	private GLOBALMENU_NUMBER mManagementId;
	private int mResourceId;
	private int mImageId;
	private String mGlobalMenuLink;
	private String mGlobalMenuLinkLabel;
	private boolean mPlaySoundMode;

	public GLOBALMENU_NUMBER getManagementId() {
		return mManagementId;
	}

	public void setManagementId(GLOBALMENU_NUMBER managementId) {
		mManagementId = managementId;
	}

	public int getResourceId() {
		return mResourceId;
	}

	public void setResourceId(int resourceId) {
		mResourceId = resourceId;
	}

	public int getImageId() {
		return mImageId;
	}

	public void setImageId(int imageId) {
		mImageId = imageId;
	}

	public String getGlobalMenuLink() {
		return mGlobalMenuLink;
	}

	public void setGlobalMenuLink(String link) {
		mGlobalMenuLink = link;
	}

	public String getGlobalMenuLinkLabel() {
		return mGlobalMenuLinkLabel;
	}

	public void setGlobalMenuLinkLabel(String label) {
		mGlobalMenuLinkLabel = label;
	}

	public boolean getPlaySoundMode() {
		return mPlaySoundMode;
	}

	public void setPlaySoundMode(boolean isSound) {
		mPlaySoundMode = isSound;
	}
}
