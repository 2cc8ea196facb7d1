package com.calrovio.epub.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the native library's page sizing of the fixed one-page reader (the library is not
 * available here): the book's page size (its first page's viewport) fitted into the screen sizes
 * the page views and gives the preload image's size; and its media overlay mark: the fragment the
 * page marks as playing is kept on the page view's shadow ("" clears the mark).
 */
@Implements(className = "com.calrovio.epub.reader.epub.FixedLayoutBookOnePage", isInAndroidSdk = false)
public class ShadowFixedLayoutBookOnePage extends ShadowActivity {

	@Implementation
	protected int[] jniSetWebviewSize(Object leftWebView, Object zoomView, Object fixedPageWebView, Object curlView,
			String fileCoded, String opfDir, String fileName, int bookReferences, String epubFileName, String drmId,
			String drmVersion, int epubFormat, int width, int screenX, int screenY, float scale, String script) {
		int[] page = FixedPageSize.fit(fileCoded, screenX, screenY);
		FixedPageSize.size(leftWebView, page[0], page[1]);
		FixedPageSize.size(fixedPageWebView, page[0], page[1]);
		return page;
	}

	@Implementation
	protected int jniCalrovioSmilParMapping(Object webView, String fragment) {
		((ShadowFixedWebView) org.robolectric.shadow.api.Shadow.extract(webView)).markedFragment = fragment;
		return 0;
	}
}
