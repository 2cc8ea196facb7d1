package com.calrovio.epub.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the native library's page sizing of the fixed two-page reader (the library is not
 * available here): the book's page size (its first page's viewport) fitted into half the screen
 * sizes both page views; it gives the preload images' size and the cover thumbnail's (the same);
 * and its media overlay mark, kept as ShadowFixedLayoutBookOnePage keeps it.
 */
@Implements(className = "com.calrovio.epub.reader.epub.FixedLayoutBook", isInAndroidSdk = false)
public class ShadowFixedLayoutBook extends ShadowActivity {

	@Implementation
	protected int[] jniSetWebviewSize(Object webviewLeft, Object webviewRight, Object zoomview, Object fixedPageWebView,
			Object webviewEx, String appPath, String opfDir, String filePath, int useSdcard, String cssName, String cssDir,
			String cssPath, int viewMode, int currPageNum, int pageSizeX, int pageSizeY, float density, String fontPath) {
		int[] page = FixedPageSize.fit(appPath, pageSizeX / 2, pageSizeY);
		FixedPageSize.size(webviewLeft, page[0], page[1]);
		FixedPageSize.size(webviewRight, page[0], page[1]);
		FixedPageSize.size(fixedPageWebView, page[0], page[1]);
		return new int[] {page[0], page[1], page[0], page[1]};
	}

	@Implementation
	protected int jniCalrovioSmilParMapping(Object webView, String fragment) {
		((ShadowFixedWebView) org.robolectric.shadow.api.Shadow.extract(webView)).markedFragment = fragment;
		return 0;
	}
}
