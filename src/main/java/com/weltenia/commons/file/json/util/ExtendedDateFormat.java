package com.weltenia.commons.file.json.util;

import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Extended Date Formatter
 * 
 * An unquoted "ZZ" in the pattern formats the time zone offset with a colon (e.g. +09:00).
 */
public class ExtendedDateFormat extends SimpleDateFormat {

	private static final long serialVersionUID = 1479111858272394806L;
	boolean escape = false;

	public ExtendedDateFormat(String pattern) {
		super(escape(pattern));
		escape = !pattern.equals(toPattern());
	}

	public ExtendedDateFormat(String pattern, Locale locale) {
		super(escape(pattern), locale);
		escape = !pattern.equals(toPattern());
	}

	/**
	 * Replaces each unquoted "ZZ" with "Z\0" so that the offset can be rewritten after formatting.
	 * 
	 * @param pattern
	 * @return the pattern to pass to SimpleDateFormat
	 */
	static String escape(String pattern) {
		StringBuilder replacement = null;
		int zStart = 0;
		boolean inSingleQuotes = false;
		int zLength = 0;
		for (int i = 0; i < pattern.length(); ++i) {
			char ch = pattern.charAt(i);
			if (ch == '\'') {
				inSingleQuotes = !inSingleQuotes;
				zLength = 0;
			} else if (ch == 'Z' && !inSingleQuotes) {
				if (++zLength == 2) {
					if (replacement == null) {
						replacement = new StringBuilder(pattern.length() + 4);
					}
					replacement.append(pattern, zStart, i - 1);
					replacement.append("Z\u0000");
					zStart = i + 1;
				}
			} else {
				zLength = 0;
			}
		}
		if (replacement != null) {
			if (zStart < pattern.length()) {
				replacement.append(pattern, zStart, pattern.length());
			}
			return replacement.toString();
		}
		return pattern;
    }

    @Override
    public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
    	super.format(date, toAppendTo, fieldPosition);
    	if (escape) {
	        for (int i = 5; i < toAppendTo.length(); ++i) { // start after '-'HHmm
	            if (toAppendTo.charAt(i) == '\u0000') {
	                toAppendTo.setCharAt(i, toAppendTo.charAt(i - 1));
	                toAppendTo.setCharAt(i - 1, toAppendTo.charAt(i - 2));
	                toAppendTo.setCharAt(i - 2, ':');
	            }
	        }
    	}
    	return toAppendTo;
    }
}
