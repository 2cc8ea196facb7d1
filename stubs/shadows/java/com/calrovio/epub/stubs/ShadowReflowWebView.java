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

	/** The reflow style sheet: text alignment, font size, line height and the page's margins. */
	@Implementation
	protected String jniLoadCssReflow(int textAlign, int epubFormat, int fontSize, int lineHeight,
			int right, int left, int lineheight, double zoom, int fontSizeValue, int zoomValue, int columnHeight,
			int leftMargin, int rightMargin, boolean isReflow, String leftMarginReflow, String rightMarginReflow,
			String textIndent, String bodyWidth, String fontFamily, String rtl) {
		String align = textAlign == 2 ? "left" : textAlign == 3 ? "right" : "justify";
		StringBuilder css = new StringBuilder("body {");
		css.append(" text-align: ").append(align).append(";");
		if (fontSize > 0) {
			css.append(" font-size: ").append(fontSize).append("px;");
		}
		if (lineHeight > 0) {
			css.append(" line-height: ").append(String.format(Locale.ROOT, "%d%%", lineHeight)).append(";");
		}
		css.append(" margin-left: ").append(leftMargin).append("px; margin-right: ").append(rightMargin).append("px;");
		if (fontFamily != null && fontFamily.length() > 0) {
			css.append(" font-family: '").append(fontFamily).append("';");
		}
		if (epubFormat == 3) {
			css.append(" writing-mode: vertical-rl;");
		} else if (epubFormat == 2) {
			css.append(" direction: rtl;");
		}
		return css.append(" }").toString();
	}
}
