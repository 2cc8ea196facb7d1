package com.calrovio.epub.reader.epub;

class TtsJavascriptCallback implements JavascriptInterfaceCallback {

	final EPubTtsWebView webView;

	TtsJavascriptCallback(EPubTtsWebView webView) {
		this.webView = webView;
	}

	public void ret_svg_text_completed() {
		this.webView.handler.sendEmptyMessage(150);
	}

	public void ret_CalrovioTtsTextInfo(String jsonInfo) {
		this.webView.handler.postDelayed(new TextInfoRunnable(this, jsonInfo), 30);
	}

	public void ret_OptionCssStyle() {
		this.webView.notifyLoaded();
	}

}
