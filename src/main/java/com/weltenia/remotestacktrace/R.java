package com.weltenia.remotestacktrace;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
	private R() {
		// non-constructable
	}

	public static final class style {
		private style() {
			// non-constructable
		}

		public static final int weltenia_AppBaseTheme = 0x7f0f01fd;
		public static final int weltenia_AppTheme = 0x7f0f01fe;
		public static final int weltenia_Translucent = 0x7f0f01ff;
	}

	public static final class drawable {
		private drawable() {
			// non-constructable
		}

		public static final int bg_color = 0x7f08005d;
	}

	public static final class bool {
		private bool() {
			// non-constructable
		}

		public static final int LIB_GCM_IS_UNITY = 0x7f050001;
	}
}
