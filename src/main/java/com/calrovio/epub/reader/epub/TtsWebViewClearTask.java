package com.calrovio.epub.reader.epub;

/**
 * Runs {@link EPubTtsWebView#resetAndLoad} with no argument value
 *
 */
class TtsWebViewClearTask implements Runnable {
	final EPubTtsWebView owner;
	
	
	TtsWebViewClearTask(EPubTtsWebView owner) {
		this.owner = owner;
	}
	
	
	/**
	 * Lets resetAndLoad(null) be posted anywhere a Runnable is accepted.
	 */
	@Override
	public void run() {
		owner.resetAndLoad(null);
	}
}
