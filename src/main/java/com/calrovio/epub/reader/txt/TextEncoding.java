/*
 * Maps each supported encoding to its Charset, built once when the enum loads, and to a language
 * tag for the converted book.
 */
package com.calrovio.epub.reader.txt;

import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Character encoding of a text file to import. UNKNOWN means not chosen yet. The ordinal is stored
 * in EXTERNAL_BOOK_FILE_LIST.FILE_ENCODING, so the order of the constants must not change.
 */
public enum TextEncoding
{
	UNKNOWN(null),
	UTF_8("UTF-8"),
	UTF_16LE("UTF-16LE"),
	UTF_16BE("UTF-16BE"),
	EUC_KR("EUC-KR"),
	SHIFT_JIS("Shift_JIS"),
	GBK("GBK"),
	BIG5("Big5"),
	ISO_8859_1("ISO-8859-1");

	/** The charset the file is read with; null for UNKNOWN. */
	public final Charset charset;

	/**
	 * Language tag written into the converted EPUB (xml:lang, dc:language). Encodings that imply no
	 * language (Unicode, Latin-1) use the device language.
	 */
	public final String language = languageOf(name());

	private TextEncoding(String charsetName)
	{
		charset = (charsetName != null) ? Charset.forName(charsetName) : null;
	}

	/**
	 * Keyed on the constant's name, so "EUC_KR" gives "ko". The default locale is read once per
	 * constant when the enum initializes, so a later change of device language does not show here.
	 */
	private static String languageOf(String encodingName)
	{
		switch (encodingName)
		{
			case "EUC_KR": return "ko";
			case "SHIFT_JIS": return "ja";
			case "GBK": return "zh-CN";
			case "BIG5": return "zh-TW";
			default: return Locale.getDefault().getLanguage();
		}
	}
}
