/*
 * Methods the TTS page's JavaScript calls back into. Completion of SVG text posts 150 to the web
 * view's handler, text info reaches resetAndLoad through a TextInfoRunnable, and the option-style
 * signal calls notifyLoaded.
 */
package com.calrovio.epub.reader.epub;

import android.webkit.JavascriptInterface;

class TtsJavascriptCallback implements JavascriptInterfaceCallback {

	final EPubTtsWebView webView;

	TtsJavascriptCallback(EPubTtsWebView webView) {
		this.webView = webView;
	}

	@JavascriptInterface
	public void ret_svg_text_completed() {
		this.webView.handler.sendEmptyMessage(150);
	}

	@JavascriptInterface
	public void ret_CalrovioTtsTextInfo(String jsonInfo) {
		// JavaScript interface methods run on a WebView background thread; posting moves the load
		// onto the handler's thread after a 30 ms delay.
		this.webView.handler.postDelayed(new TextInfoRunnable(this, jsonInfo), 30);
	}

	@JavascriptInterface
	public void ret_OptionCssStyle() {
		this.webView.notifyLoaded();
	}

}
