/*
 * Enumerates the supported font languages; each has a code, display strings and an inclusive id
 * range from minId to maxId. fromId and fromCode map ids and language codes back to a constant by
 * scanning values() in declaration order, falling back to UNKNOWN. The directory helpers turn a
 * constant into its font folder path under the app directory, or into a file URL for that folder.
 */
package com.calrovio.epub.reader.font;

import android.os.Environment;

import com.calrovio.epub.reader.config.AppConfig2;

public enum FontLangType
{
	/**
	 * UNKNOWN's range of 0 to 99999 catches every id below the first language range.
	 */
	UNKNOWN ("",      "",                  "",        "",                                                                 0,      99999),
	EN      ("en",    "English",           "Original", "If you want something done right, you have to do it yourself.", 100100, 100199),
	KO      ("ko",    "\ud55c\uad6d\uc5b4", "\uc6d0\ubcf8 \uae00\uaf34",
		"\ub300\ud55c\ubbfc\uad6d\uc740 \ubbfc\uc8fc\uacf5\ud654\uad6d\uc774\ub2e4. \ub300\ud55c\ubbfc\uad6d\uc758 \ubaa8\ub4e0 \uad8c\ub825\uc740 \uad6d\ubbfc\uc73c\ub85c\ubd80\ud130 \ub098\uc628\ub2e4.",
		200100, 200199),
	JA      ("ja",    "\u65e5\u672c\u8a9e", "\u30c7\u30d5\u30a9\u30eb\u30c8",
		"\u864e\u7a74\u306b\u5165\u3089\u305a\u3093\u3070\u864e\u5b50\u3092\u5f97\u305a\u3002",
		300100, 300199),
	/**
	 * ZH's range of 400000 to 400299 spans the ranges of ZH_CN and ZH_TW; getFontDirPath relies on
	 * this to group them.
	 */
	ZH      ("zh",    "",                  "Original", "",                                                                 400000, 400299),
	ZH_CN   ("zh-cn", "\u4e2d\u6587 (\u7b80\u4f53)", "Original",
		"\u4eba\u4eba\u751f\u6765\u81ea\u7531\uff0c\u5728\u5c0a\u4e25\u548c\u6743\u5229\u4e0a\u4e00\u5f8b\u5e73\u7b49\u3002\u4ed6\u4eec\u6709\u7406\u6027\u548c\u826f\u5fc3\uff0c\u8bf7\u4ee5\u624b\u8db3\u5173\u7cfb\u7684\u7cbe\u795e\u76f8\u5bf9\u5f85\u3002",
		400100, 400199),
	ZH_TW   ("zh-tw", "\u4e2d\u6587 (\u7e41\u9ad4)", "Original",
		"\u4eba\u4eba\u751f\u4f86\u81ea\u7531\uff0c\u5728\u5c0a\u56b4\u548c\u6b0a\u5229\u4e0a\u4e00\u5f8b\u5e73\u7b49\u3002\u4ed6\u5011\u6709\u7406\u6027\u548c\u826f\u5fc3\uff0c\u8acb\u4ee5\u624b\u8db3\u95dc\u4fc2\u7684\u7cbe\u795e\u76f8\u5c0d\u5f85\u3002",
		400200, 400299),
	AR      ("ar",    "\u0627\u0644\u0639\u0631\u0628\u064a\u0629", "Original",
		"\u0623\u0631\u0649 \u0643\u0644 \u0625\u0646\u0633\u0627\u0646 \u064a\u0631\u0649 \u0639\u064a\u0628 \u063a\u064a\u0631\u0647 \u0648\u064a\u0639\u0645\u0649 \u0639\u0646 \u0627\u0644\u0639\u064a\u0628 \u0627\u0644\u0630\u064a \u0647\u0648 \u0641\u064a\u0647",
		500100, 500199),
	HE      ("he",    "\u05e2\u05d1\u05e8\u05d9\u05ea", "Original",
		"\u05d0\u05dc \u05ea\u05e1\u05ea\u05db\u05dc \u05d1\u05e7\u05e0\u05e7\u05df, \u05d0\u05dc\u05d0 \u05d1\u05de\u05d4 \u05e9\u05d1\u05ea\u05d5\u05db\u05d5",
		600100, 600199);

	private FontLangType (final String c, final String nn, final String fn, final String s, final int min, final int max)
	{
		code = c;
		nativeName = nn;
		fontName = fn;
		sampleText = s;
		minId = min;
		maxId = max;
	}
	
	/**
	 * Lowercase code, used in download URLs, in font folder names and by fromCode.
	 */
	public final String code;
	public final String nativeName;
	public final String fontName;
	public final String sampleText;
	/**
	 * minId is also a family's language id when set by FontFamily.forLanguage, and hasId accepts
	 * only these minimums.
	 */
	public final int minId;
	public final int maxId;
		
	public static final FontLangType fromId (final int id)
	{
		// The first match wins, and ZH is declared before ZH_CN and ZH_TW, so any id in
		// 400000..400299 maps to ZH; negative ids and ids past every range return UNKNOWN.
		for (FontLangType lang : values ())
		{
			if ((id >= lang.minId) && (id <= lang.maxId))
			{
				return lang;
			}
		}
	
		return UNKNOWN;
	}

	public static final FontLangType fromCode (final String c)
	{
		if ((c == null) || (c.length () <= 0))
		{
			return UNKNOWN;
		}
	
		// Matches the first constant whose code starts with the lowercased input: "ZH-TW" gives
		// ZH_TW, "zh" or "z" gives ZH, and "e" gives EN.
		final String lc = c.toLowerCase ();
		for (FontLangType lang : values ())
		{
			if (lang.code.startsWith (lc))
			{
				return lang;
			}
		}
		
		return UNKNOWN;
	}
	
	public static final String getFontDirPath (final FontLangType lang)
	{
		if (lang == FontLangType.UNKNOWN)
		{
			// Unknown languages get a shared temporary folder, appDir + "/.fonts/temp".
			return AppConfig2.appDir + "/.fonts/temp";
		}
		else
		{
			// all Chinese variants share one font directory
			String codeStr = lang.code;
			// Example: ZH_TW has minId 400200, which lies inside ZH's range, so its path ends in
			// "/.fonts/zh".
			if ((lang.minId >= ZH.minId) && (lang.minId <= ZH.maxId))
			{
				codeStr = ZH.code;
			}
	
			return AppConfig2.appDir + "/.fonts/" + codeStr;
		}
	}
	
	public static final String getFontDirUrl (final FontLangType lang)
	{
		// Prefixes the file scheme and the external storage root; no separator is inserted between
		// the root and the path.
		return "file://" + Environment.getExternalStorageDirectory ().getAbsolutePath ()
			+ getFontDirPath (lang);
	}

	public static final boolean hasId (final int id)
	{
		// Matches minId exactly: 100100 is found, 100101 is not, and 0 matches UNKNOWN.
		boolean ret = false;
		for (FontLangType lang : values ())
		{
			if (lang.minId == id)
			{
				ret = true;
				break;
			}
		}
	
		return ret;
	}
	
	public static final String getFullFontDirUrl (final int idx)
	{
		// idx is an ordinal; a value outside 0..values().length-1 throws
		// ArrayIndexOutOfBoundsException.
		final FontLangType lang = values() [idx];
		return FontLangType.getFontDirUrl (lang);
	}
	
	public static final int getOrdinalFromLanguage (final String lang)
	{
		// Null, empty or unmatched codes give UNKNOWN's ordinal, which is 0.
		return fromCode (lang).ordinal ();
	}
}
