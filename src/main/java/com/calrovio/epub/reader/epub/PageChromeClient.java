/*
 * Chrome client for the page web view that discards console messages and refuses geolocation.
 */
package com.calrovio.epub.reader.epub;

import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;

final class PageChromeClient extends WebChromeClient {
	final PageWebView view;

	PageChromeClient(PageWebView view) {
		this.view = view;
	}

	@Override
	public void onConsoleMessage(String message, int lineNumber,
			String sourceID) {
	}

	@Override
	public void onGeolocationPermissionsShowPrompt(String origin,
			GeolocationPermissions.Callback callback) {
		// Denies the origin without retaining the answer, so no prompt is shown.
		callback.invoke(origin, false, false);
	}
}
