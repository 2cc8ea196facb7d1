package com.calrovio.epub.stubs;

import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library's fixed-layout page loader (the library is not available here):
 * a fixed page is its file as the book folder holds it, or the HTML the caller read from another
 * source. The natives that only hand the engine's own scripts to the page are not stood in for.
 */
@Implements(className = "com.calrovio.epub.reader.epub.FixedWebView", isInAndroidSdk = false)
public class ShadowFixedWebView extends ShadowEngineWebView {

	/** The media overlay's fragment the page marks as playing (the SMIL par's text id), "" for none. */
	public String markedFragment = "";

	/** The page's bytes: the caller's HTML when it gave one, else the file the page's address names; null when none. */
	@Implementation
	protected byte[] jniLoadDataFixedLayout(String currentLink, String contentsLink, String fileName, int showNote,
			String opfPath, String uri, String xml, int zLevel, int screenWidth, int screenHeight, int pageConfig,
			int currentOrientation, String lang, String buffer) {
		if (buffer != null && buffer.length() > 0) {
			return buffer.getBytes(StandardCharsets.UTF_8);
		}
		return ShadowReflowWebView.chapterBytes(currentLink);
	}
}
