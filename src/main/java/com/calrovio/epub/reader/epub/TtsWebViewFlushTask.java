/*
 * A Runnable whose run() calls reset() on the EPubTtsWebView passed to its constructor.
 */
package com.calrovio.epub.reader.epub;

/**
 * Runs {@link EPubTtsWebView#reset()}
 *
 */
class TtsWebViewFlushTask implements Runnable {
	final EPubTtsWebView owner;
	
	
	TtsWebViewFlushTask(EPubTtsWebView owner) {
		this.owner = owner;
	}
	
	
	@Override
	public void run() {
		owner.reset();
	}
}
