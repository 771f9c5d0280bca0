package jp.co.obraria.android.ls.round.id;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts strings for the LS Round server with a shared key: AES/CBC/PKCS5Padding, the AES key
 * being the first 16 bytes of SHA-256 of the key's UTF-8 bytes, a random 16-byte IV put before
 * the cipher text, and the whole encoded as Base64 without line breaks.
 */
public class Encoder {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final SecureRandom RANDOM = new SecureRandom();

	private final SecretKeySpec mKey;

	public Encoder(String key) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(UTF8));
			mKey = new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @param plain the text to encrypt
	 * @return Base64 (NO_WRAP) of IV + cipher text
	 */
	public String encrypt(String plain) {
		try {
			byte[] iv = new byte[16];
			RANDOM.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(plain.getBytes(UTF8));
			byte[] out = new byte[iv.length + encrypted.length];
			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
