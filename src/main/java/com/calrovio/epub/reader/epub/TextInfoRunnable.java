/*
 * Runnable posted by TtsJavascriptCallback that passes the text-info JSON from the page to the TTS
 * web view's resetAndLoad, on the handler's thread.
 */
package com.calrovio.epub.reader.epub;

class TextInfoRunnable implements Runnable {

	final TtsJavascriptCallback callback;
	final String text;

	TextInfoRunnable(TtsJavascriptCallback callback, String text) {
		this.callback = callback;
		this.text = text;
	}

	@Override
	public void run() {
		this.callback.webView.resetAndLoad(text);
	}

}
