package jp.co.obraria.android.ls.round;

/**
 * このクラスは、seed登録に必要なコンテンツ情報を保持します。<br>
 * 
 * 
 */
public class Content {

	// ------------------------------
	// # enums
	// ------------------------------
	/** locale 列挙隊 */
	private static enum Locales {
		jp,
		us,
		cn,
		tw,
		kr;
		/** 存在するlocaleか調べる */
		private static boolean isExistLocale(String locale) {
			boolean is = false;

			for (Locales value : Locales.values()) {
				if (locale.equals(value.toString())) {
					is = true;
					break;
				}
			}

			return is;
		}
	}

	/** platform 列挙隊 */
	private static enum Platforms {
		gl,
		amz;
		/** 存在するplatformか調べる */
		private static boolean isExistPlatform(String platform) {
			boolean is = false;

			for (Platforms value : Platforms.values()) {
				if (platform.equals(value.toString())) {
					is = true;
					break;
				}
			}

			return is;
		}
	}

	/** コンテンツ code 列挙隊 */
	private static enum Codes {
		rjs,
		bks,
		sgk,
		als,
		oqs,
		q2s,
		sbs,
		o2s,
		mag,
		vas,
		liv;

		/** 存在するcontentsCodeか調べる */
		private static boolean isExistContentsCode(String contentsCode) {
			boolean is = false;

			for (Codes value : Codes.values()) {
				if (contentsCode.equals(value.toString())) {
					is = true;
					break;
				}
			}

			return is;
		}
	}

	// ------------------------------
	// local field (NOT static)
	// ------------------------------
	/** [必須] Squad Seedの国名コード */
	private String mLocale;
	/** [必須] プラットフォーム [gl, amz] */
	private String mPlatform;
	/** [必須] 電王無双コンテンツコード [rjs, bks, sgk, als, oqs, q2s, sbs, o2s, mag, vas, liv] */
	private String mContentsCode;

	// --------------------------------------------------
	// ## Constructor
	// --------------------------------------------------
	public Content(String locale, String platform, String contentsCode) {
		// locale
		if (Locales.isExistLocale(locale)) {
			mLocale = locale;	
		} else {
			throw new IllegalArgumentException("入力したlocaleは存在しません: "+locale);
		}
		
		// platform
		if (Platforms.isExistPlatform(platform)) {
			mPlatform = platform;
		} else {
			throw new IllegalArgumentException("入力したプラットフォームは存在しません: "+platform);
		}
		
		// contentsCode
		if (Codes.isExistContentsCode(contentsCode)) {
			mContentsCode = contentsCode;
		} else {
			throw new IllegalArgumentException("入力したコンテンツコードは使えないか、小文字かつ3文字の条件を満たしていません: "+contentsCode);
		}
	}

	// ---------------------------------------------
	// ## Getter
	// ---------------------------------------------
	/**
	 * [get method]<br>
	 * 
	 * @return mLocale seed署の国名コード(jp, us, cn, tw, kr)
	 */
	public String getLocale() {
		return mLocale;
	}
	/**
	 * [get method]<br>
	 * 
	 * @return mPlatform プラットフォーム(gl, amz)
	 */
	public String getPlatform() {
		return mPlatform;
	}

	/**
	 * [get method]<br>
	 * 
	 * @return mContentsCode
	 */
	public String getContentsCode() {
		return mContentsCode;
	}
}
