/*
 * Robolectric shadow for the popup view. Its page load returns the caller's HTML as UTF-8 when
 * that is non-empty, else the linked file's bytes. Its table page wraps the head and table markup
 * and does not use the page size.
 */
package com.calrovio.epub.stubs;

import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library's popup page functions (the library is not available here):
 * the popup's page is the linked file as the book folder holds it, and a table page is the table's
 * markup under the head markup the page script handed over. The natives that only hand the
 * engine's own scripts to the page are not stood in for.
 */
@Implements(className = "com.calrovio.epub.reader.epub.PopupWebView", isInAndroidSdk = false)
public class ShadowPopupWebView extends ShadowEngineWebView {

	/**
	 * The linked file's bytes: the HTML the caller read from another source when it gave one, else
	 * the file the file:// address names; null when there is no such file.
	 */
	@Implementation
	protected byte[] jniLoadDataReflow(String fileUrl, String baseDir, String fileName, int pageHint,
			String epubFileName, String drmId, String drmVersion, int epubFormat, int isBold, int isItalic,
			int pageConfig, int orientation, int serverPort, String text, boolean vertical, String html) {
		if (html != null && html.length() > 0) {
			return html.getBytes(StandardCharsets.UTF_8);
		}
		return ShadowReflowWebView.chapterBytes(fileUrl);
	}

	/** A page of one table: its head markup, then the table's markup as the page's body. */
	@Implementation
	protected String jniGetTableHtml(String head, String table, int pageWidth, int pageHeight) {
		return "<html><head>" + head + "</head><body>" + table + "</body></html>";
	}
}
