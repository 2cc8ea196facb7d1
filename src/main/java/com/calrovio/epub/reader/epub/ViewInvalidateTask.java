/*
 * Runnable that passes the view's WebView to captureView, so the capture can be scheduled as a
 * task.
 */
package com.calrovio.epub.reader.epub;

class ViewInvalidateTask implements Runnable {
	final ReflowWebView view;
	
	ViewInvalidateTask(ReflowWebView view) {
		this.view = view;
	}
	
	@Override
	public void run() {
		view.captureView(view.webView);
	}
}
