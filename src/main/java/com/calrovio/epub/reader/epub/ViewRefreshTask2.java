package com.calrovio.epub.reader.epub;

/**
 * Runnable that passes the view's WebView to handleLongPress, so that call can be run as a posted
 * task.
 */
class ViewRefreshTask2 implements Runnable {
	final ReflowWebView view;
	
	ViewRefreshTask2(ReflowWebView view) {
		this.view = view;
	}
	
	@Override
	public void run() {	
		view.handleLongPress(view.webView);
	}
}
