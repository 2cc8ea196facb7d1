/*
 * Robolectric shadow for the search view's chapter load. A non-empty last string argument is
 * returned as UTF-8 bytes; otherwise the file's bytes are returned through ShadowReflowWebView.
 */
package com.calrovio.epub.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library's page load of the reader's search view (the library is not
 * available here): the chapter page is the chapter file as the book folder holds it. The search
 * native that runs the engine's script in the page is not stood in for.
 */
@Implements(className = "com.calrovio.epub.reader.epub.SearchWebView", isInAndroidSdk = false)
public class ShadowSearchWebView extends ShadowEngineWebView {

	/**
	 * The chapter file's bytes, as ShadowReflowWebView reads them, or the chapter's HTML the caller
	 * read from the book's other source (a book an embedding app hands in).
	 */
	@Implementation
	protected byte[] jniLoadDataReflow(String fileUrl, String bookDir, String fileName, int spineIndex,
			String epubFileName, String drmId, String drmVersion, int epubFormat, int width, int height,
			int pageConfig, int orientation, int offset, String searchText, boolean japaneseLayout, String style) {
		if (style != null && style.length() > 0) {
			return style.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		}
		return ShadowReflowWebView.chapterBytes(fileUrl);
	}
}
