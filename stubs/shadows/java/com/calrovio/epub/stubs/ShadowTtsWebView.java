/*
 * Robolectric shadow whose chapter load uses only the file address and returns that file's bytes
 * through ShadowReflowWebView.
 */
package com.calrovio.epub.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library's page load of the reader's off-screen read-aloud view (the
 * library is not available here): the chapter page is the chapter file as the book folder holds
 * it. The natives that run the engine's scripts in the page (first-run functions, SVG text) are not
 * stood in for; the page's text answer through its bridge is played by the tests.
 */
@Implements(className = "com.calrovio.epub.reader.epub.EPubTtsWebView", isInAndroidSdk = false)
public class ShadowTtsWebView extends ShadowEngineWebView {

	/** The chapter file's bytes, as ShadowReflowWebView reads them. */
	@Implementation
	protected byte[] jniLoadDataReflow(String fileUrl, String bookDir, String fileName, int spineIndex,
			String epubFileName, String drmId, String drmVersion, int epubFormat, int width, int height,
			int pageConfig, int orientation, int pageIndex, String searchText, boolean japaneseLayout, String style) {
		return ShadowReflowWebView.chapterBytes(fileUrl);
	}
}
