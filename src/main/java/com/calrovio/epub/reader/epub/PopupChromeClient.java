/*
 * Chrome client for the viewer popup that discards console messages and refuses every geolocation
 * request.
 */
package com.calrovio.epub.reader.epub;

import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;

final class PopupChromeClient extends WebChromeClient {

	final EPubViewerPopup popup;

	PopupChromeClient(EPubViewerPopup popup) {
		this.popup = popup;
	}

	@Override
	public void onConsoleMessage(String message, int lineNumber,
			String sourceID) {
	}

	@Override
	public void onGeolocationPermissionsShowPrompt(String origin,
			GeolocationPermissions.Callback callback) {
		// Denies the origin and passes false for retain, so the decision isn't remembered and the
		// next request asks again.
		callback.invoke(origin, false, false);
	}

}
