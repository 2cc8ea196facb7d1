/*
 * Robolectric shadow for the reflow view. The page load returns the caller's HTML, else the
 * chapter read from a file: URI path or a plain path, with null on any read failure. The style
 * sheet is one body rule built from the alignment, size, line height (2, 3 and 4 give 130%, 160%
 * and 190%), theme, margins, font and format arguments. The media overlay call only records the id
 * and returns 0.
 */
package com.calrovio.epub.stubs;

import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library's reflow page functions (the library is not available here):
 * the chapter page is the chapter file as the book folder holds it, and the reflow style sheet is
 * built from the reader's margins, font size and line height. The natives that only hand the
 * engine's own scripts to the page are not stood in for.
 */
@Implements(className = "com.calrovio.epub.reader.epub.ReflowWebView", isInAndroidSdk = false)
public class ShadowReflowWebView extends ShadowEngineWebView {

	/** The media overlay's fragment the page marks as playing (the SMIL par's text id), "" for none. */
	public String markedFragment = "";

	/**
	 * The chapter's bytes: the HTML the caller read from another source when it gave one, else the
	 * file the chapter's file:// address names; null when there is no such file.
	 */
	@Implementation
	protected byte[] jniLoadDataReflow(String fileUrl, String bookDir, String fileName, int pageHint,
			String epubFileName, String drmId, String drmVersion, int epubFormat, int width, int height,
			int pageConfig, int orientation, int cssIndex, String searchText, boolean japaneseLayout, String html) {
		if (html != null && html.length() > 0) {
			return html.getBytes(StandardCharsets.UTF_8);
		}
		return chapterBytes(fileUrl);
	}

	/** The bytes of the file the chapter's file:// address names; null when there is no such file. */
	static byte[] chapterBytes(String fileUrl) {
		String path = fileUrl.startsWith("file:") ? Uri.parse(fileUrl).getPath() : fileUrl;
		try {
			return Files.readAllBytes(new File(path).toPath());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The reflow style sheet, from the arguments in the order the readers pass them: text alignment
	 * (2 justify, 3 left, 1 not set), writing format, font size in px (-1: not set), line height
	 * (2 narrow, 3 moderate, 4 wide, 1 not set), the theme (1 white, 2 black, 3 sepia), the page's
	 * margins and the font family (its name and its regular file).
	 */
	@Implementation
	protected String jniLoadCssReflow(int textAlign, int epubFormat, int fontSize, int lineHeight,
			int unused, int pageConfig, int orientation, double screenInches, int theme, int width, int height,
			int leftMargin, int rightMargin, boolean systemFont, String fontName, String fallbackFont,
			String regularPath, String boldPath, String italicPath, String boldItalicPath) {
		StringBuilder css = new StringBuilder();
		if (fontName != null && fontName.length() > 0 && regularPath != null && regularPath.length() > 0) {
			css.append("@font-face { font-family: '").append(fontName).append("'; src: url('")
					.append(regularPath).append("'); } ");
		}
		css.append("body {");
		if (textAlign == 2 || textAlign == 3) {
			css.append(" text-align: ").append(textAlign == 2 ? "justify" : "left").append(";");
		}
		if (fontSize > 0) {
			css.append(" font-size: ").append(fontSize).append("px;");
		}
		if (lineHeight >= 2 && lineHeight <= 4) {
			css.append(" line-height: ").append(String.format(Locale.ROOT, "%d%%", 100 + 30 * (lineHeight - 1))).append(";");
		}
		if (theme >= 1 && theme <= 3) {
			String[][] colours = {{"#ffffff", "#000000"}, {"#000000", "#d0d0d0"}, {"#f4ecd8", "#5b4636"}};
			css.append(" background-color: ").append(colours[theme - 1][0]).append("; color: ")
					.append(colours[theme - 1][1]).append(";");
		}
		css.append(" margin-left: ").append(leftMargin).append("px; margin-right: ").append(rightMargin).append("px;");
		if (fontName != null && fontName.length() > 0) {
			css.append(" font-family: '").append(fontName).append("'");
			if (fallbackFont != null && fallbackFont.length() > 0) {
				css.append(fallbackFont.startsWith(",") ? "" : ", ").append(fallbackFont);
			}
			css.append(";");
		}
		if (epubFormat == 3) {
			css.append(" writing-mode: vertical-rl;");
		} else if (epubFormat == 2) {
			css.append(" direction: rtl;");
		}
		return css.append(" }").toString();
	}

	/**
	 * Media overlays: the page marks the element with this id as the playing one (an empty id
	 * clears the mark); mapping 0 means the page styles it with the book's own active class.
	 */
	@Implementation
	protected int jniSmilParMappingForReflow(Object webView, String smilParName, int mapping) {
		markedFragment = smilParName;
		return 0;
	}
}
