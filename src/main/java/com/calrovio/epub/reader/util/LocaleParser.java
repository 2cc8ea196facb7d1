/*
 * Turns a hyphenated language tag, possibly wrapped in double quotes, into a Locale. It returns
 * null for null, empty or "auto".
 */
package com.calrovio.epub.reader.util;

import java.util.Locale;

public final class LocaleParser {
	public static final Locale parseLocale(String str) {
		if (str == null || str.isEmpty()) {
			return null;
		}
		
		final String tag = str.replace("\"", "");
		
		if (tag.equals("auto")) {
			return null;
		}
		
		final String pattern = "-";
		Locale result = null;
		String inputTag = null;
		String inputCountry = null;
		String inputVariant = null;

		String[] codes = tag.split(pattern);

		inputVariant = codes.length >= 3 ? codes[2] : "";
		inputCountry = codes.length >= 2 ? codes[1] : "";
		inputTag = codes.length >= 1 ? codes[0] : null;
		
		// en, ko and ja override any given country, so "en-GB" yields en_US and "\"ko\"" yields
		// ko_KR. he becomes iw and keeps its country.
		if (codes.length >= 1) {
			if (inputTag.equalsIgnoreCase("en")) {
				inputCountry = "US";
			} else if (inputTag.equalsIgnoreCase("ko")) {
				inputCountry = "KR";
			} else if (inputTag.equalsIgnoreCase("ja")) {
				inputCountry = "JP";
			} else if (inputTag.equalsIgnoreCase("he")) {
				inputTag = "iw";
			}
		}
		
		result =  new Locale(inputTag, inputCountry, inputVariant);
		return result;
	}
}
