/*
 * Drives the about popup's web view. When a page finishes loading, the popup's native script call
 * runs against its web view. A load error goes either to a registered content listener or to an
 * inline fallback message plus an error alert. Any link the user follows is handed to an external
 * viewer instead of loading inside the popup.
 */
package com.calrovio.epub.reader.epub;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.util.Alerts;
import com.calrovio.epub.reader.bridge.ContentListenerHolder;

final class AboutPopupWebViewClient extends WebViewClient {

	final AboutPopup popup;

	AboutPopupWebViewClient(AboutPopup popup) {
		this.popup = popup;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		// Passes the popup's own webView field rather than the view argument.
		this.popup.jniGetAboutPopupJavaScriptSource(this.popup.webView);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		// The listener receives the error only when sync is enabled, night or bookmark mode is on,
		// and a listener is registered; in every other case the failed page is replaced by a short
		// inline HTML message.
		if (AppConfig2.syncEnabled
				&& (ReaderState.isNightMode || ReaderState.isBookmarkMode)
				&& ContentListenerHolder.getListener() != null) {
			ContentListenerHolder.getListener().onReceivedError(errorCode, description,
					failingUrl);
		} else {
			String message = this.popup.context
					.getString(R.string.msg_epub_file_not_found);
			this.popup.webView.loadData("Sample epub viewer.<br>" + message,
					"text/html", "utf-8");
			// The alert text is a fixed numeric prefix, then the WebView error code, a slash and
			// the localized message.
			Alerts.showErrorText(this.popup.context, "12031700:" + errorCode
					+ "/" + message);
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		// Returning true stops the WebView from loading the URL itself; an ACTION_VIEW intent
		// opens it in whatever app handles it.
		this.popup.startActivity(i);
		return true;
	}

}
