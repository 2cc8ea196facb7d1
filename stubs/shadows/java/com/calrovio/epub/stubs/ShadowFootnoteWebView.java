package com.calrovio.epub.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library's page function of the footnote popup's view
 * (reader/main WebviewFootnoteMain; the library is not available here): the page is the note's
 * file as the book folder holds it (the view then cuts the note's fragment out of it).
 */
@Implements(className = "com.calrovio.epub.reader.main.WebviewFootnoteMain", isInAndroidSdk = false)
public class ShadowFootnoteWebView extends ShadowEngineWebView {

	/** The bytes of the file the file:// address names; null when there is no such file. */
	@Implementation
	protected byte[] jniLoadDataReflow(String url, String bookPath, String bookDir, int pageIndex, String cssPath,
			String fontPath, String fontName, int zoom, int viewWidth, int viewHeight, int pageConfig, int orientation,
			int reflowOption, String refPath, boolean readerBackgroundOptimized, String internalText) {
		return ShadowReflowWebView.chapterBytes(url);
	}
}
