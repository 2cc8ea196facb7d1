/*
 * Exposes ret_search_text to page JavaScript and passes the string it receives straight to
 * SearchWebView.reportSearchResult.
 */
package com.calrovio.epub.reader.epub;

import android.webkit.JavascriptInterface;

public class SearchTextJavaScriptInterface implements
		JavascriptInterfaceCallback {
	final SearchWebView webView;

	public SearchTextJavaScriptInterface(SearchWebView object) {
		webView = object;
	}

	@JavascriptInterface
	public void ret_search_text(String data) {
		webView.reportSearchResult(data);
	}
}
