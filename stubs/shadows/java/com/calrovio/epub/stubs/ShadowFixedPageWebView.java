package com.calrovio.epub.stubs;

import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library's page loader of the fixed readers' off-screen page-image run
 * (the library is not available here): a page is its file as the book folder holds it, or the HTML
 * the caller read from another source. The natives that only hand
 * the engine's own scripts to the page are not stood in for.
 */
@Implements(className = "com.calrovio.epub.reader.epub.FixedPageWebView", isInAndroidSdk = false)
public class ShadowFixedPageWebView extends ShadowEngineWebView {

	/** The page's bytes: the caller's HTML when it gave one, else the file the page's address names; null when none. */
	@Implementation
	protected byte[] jniLoadDataFixedLayout(String url, String baseDir, String fileName, int refresh, String fontFamily,
			String fontSize, String lineHeight, int textAlign, int wid, int hei, int stretch, int viewType, String secKey,
			String svgText) {
		if (svgText != null && svgText.length() > 0) {
			return svgText.getBytes(StandardCharsets.UTF_8);
		}
		return ShadowReflowWebView.chapterBytes(url);
	}
}
