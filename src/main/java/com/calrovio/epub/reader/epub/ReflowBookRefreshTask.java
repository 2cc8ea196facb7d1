/*
 * Calls setCachedWebView on page, a field that must be assigned before run.
 */
package com.calrovio.epub.reader.epub;

class ReflowBookRefreshTask implements Runnable {
	ReflowBookOnePage page;

	@Override
	public void run() {
		page.setCachedWebView();
	}
}
