/*
 * Wraps one makeBookmarkRange call as a Runnable, so it can be passed on and run later.
 */
package com.calrovio.epub.reader.epub;

/**
 * Runs view.makeBookmarkRange with 2 and LAYOUT_SINGLE.
 */
class PageActionTaskTwo implements Runnable {
	final ReflowWebView view;
	
	PageActionTaskTwo(ReflowWebView view) {
		this.view = view;
	}
	
	@Override
	public void run() {
		view.makeBookmarkRange(2, ReflowWebView.LAYOUT_SINGLE );	
	}
}
