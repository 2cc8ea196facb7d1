/*
 * Bridges page scripts to the view: when the script reports SVG text done, message 100 goes to
 * jsHandler.
 */
package com.calrovio.epub.reader.custom;

/**
 * WebView java script interface
 */
public class PageJavaScriptInterface implements JavascriptInterfaceCallback {
	final FixedPageWebView view;
	
	public PageJavaScriptInterface(FixedPageWebView view) {
		this.view = view;
	}
	
	@ Override
	public void ret_svg_text_completed() {
		view.jsHandler.sendEmptyMessage(100);
	}
}
