/*
 * WebChromeClient for a SearchWebView whose onConsoleMessage does nothing, so console output from
 * search pages is dropped.
 */
package com.calrovio.epub.reader.epub;

import android.webkit.WebChromeClient;

/**
 * WebChromeClient that ignores console messages.
 */
final class SearchChromeClient extends WebChromeClient {

	final SearchWebView searchView;

	SearchChromeClient(SearchWebView searchView) {
		this.searchView = searchView;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onConsoleMessage(String message, int lineNumber, String sourceID) {

	}
}
