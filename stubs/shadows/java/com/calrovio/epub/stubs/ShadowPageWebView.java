package com.calrovio.epub.stubs;

import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library's page load of the readers' off-screen pagination view
 * (PageWebView; the library is not available here): the chapter page is the HTML the caller read
 * from another source when it gave one, else the chapter file as the book folder holds it. The
 * natives that run the engine's scripts in the page (element positions, image and table lists,
 * MathML) are not stood in for: the page's script answers them through the bridge. The ask for
 * the image and table lists is kept, so a test plays their answer only when the view asked.
 */
@Implements(className = "com.calrovio.epub.reader.epub.PageWebView", isInAndroidSdk = false)
public class ShadowPageWebView extends ShadowEngineWebView {

	/** Whether the view asked the page for its image and table lists since it loaded its chapter. */
	public boolean imageTablesAsked;

	/** The chapter's bytes, as ShadowReflowWebView reads them. */
	@Implementation
	protected byte[] jniLoadDataReflow(String fileUrl, String bookDir, String fileName, int spineIndex,
			String epubFileName, String drmId, String drmVersion, int epubFormat, int width, int height,
			int pageConfig, int orientation, int displayMode, String searchText, boolean japaneseLayout, String html) {
		imageTablesAsked = false;
		if (html != null && html.length() > 0) {
			return html.getBytes(StandardCharsets.UTF_8);
		}
		return ShadowReflowWebView.chapterBytes(fileUrl);
	}

	/** The ask for the page's image and table lists; the page's script answers through the bridge. */
	@Implementation
	protected int jniGetImgTableInfo(Object webview) {
		imageTablesAsked = true;
		return 0;
	}
}
