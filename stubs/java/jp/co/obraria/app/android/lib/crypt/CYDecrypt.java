// STAND-IN for jp.co.obraria.app.android.lib.crypt.CYDecrypt (decrypts the app's encrypted sound files).
// This is a stand-in, not the real library: it holds no decoder and refuses every file.
package jp.co.obraria.app.android.lib.crypt;

import android.media.MediaPlayer;

/**
 * Would decrypt an encrypted sound file into a ready MediaPlayer; in this build decryption
 * is not available, so both methods always throw.
 */
public class CYDecrypt {

	public CYDecrypt() {
	}

	public MediaPlayer CYLoadMediaPlayFromEncrypted(String path) throws Exception {
		throw new Exception("CYDecrypt: decryption is not available in this build (" + path + ")");
	}

	public MediaPlayer CYLoadMediaPlayFromEncryptedWithKey(String path, String key) throws Exception {
		throw new Exception("CYDecrypt: decryption is not available in this build (" + path + ")");
	}
}
