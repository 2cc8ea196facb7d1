package com.calrovio.epub.stubs;

import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library's page load of the readers' off-screen pagination view
 * (PageWebView; the library is not available here): the chapter page is the HTML the caller read
 * from another source when it gave one, else the chapter file as the book folder holds it. The
 * natives that run the engine's scripts in the page (element positions, image and table lists,
 * MathML) are not stood in for: the page's script answers them through the bridge.
 */
@Implements(className = "com.calrovio.epub.reader.epub.PageWebView", isInAndroidSdk = false)
public class ShadowPageWebView extends ShadowEngineWebView {

	/** The chapter's bytes, as ShadowReflowWebView reads them. */
	@Implementation
	protected byte[] jniLoadDataReflow(String fileUrl, String bookDir, String fileName, int spineIndex,
			String epubFileName, String drmId, String drmVersion, int epubFormat, int width, int height,
			int pageConfig, int orientation, int displayMode, String searchText, boolean japaneseLayout, String html) {
		if (html != null && html.length() > 0) {
			return html.getBytes(StandardCharsets.UTF_8);
		}
		return ShadowReflowWebView.chapterBytes(fileUrl);
	}
}
