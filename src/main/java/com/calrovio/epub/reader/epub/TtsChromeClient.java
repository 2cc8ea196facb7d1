/*
 * Chrome client for the TTS web view that discards console messages and refuses every geolocation
 * request.
 */
package com.calrovio.epub.reader.epub;

import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;

final class TtsChromeClient extends WebChromeClient {

	final EPubTtsWebView webView;

	TtsChromeClient(EPubTtsWebView webView) {
		this.webView = webView;
	}

	@Override
	public void onConsoleMessage(String message, int lineNumber,
			String sourceID) {
	}

	@Override
	public void onGeolocationPermissionsShowPrompt(String origin,
			GeolocationPermissions.Callback callback) {
		// Denies the origin without retaining the decision, so the next request asks again.
		callback.invoke(origin, false, false);
	}

}
