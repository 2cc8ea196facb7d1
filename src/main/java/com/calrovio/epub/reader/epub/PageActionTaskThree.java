/*
 * Wraps one makeBookmarkRange call as a Runnable, so it can be handed to code that runs tasks
 * later.
 */
package com.calrovio.epub.reader.epub;

/**
 * Runs view.makeBookmarkRange with 3 and LAYOUT_SINGLE.
 */
class PageActionTaskThree implements Runnable {
	final ReflowWebView view;
	
	PageActionTaskThree(ReflowWebView view) {
		this.view = view;
	}
	
	@Override
	public void run() {
		view.makeBookmarkRange(3, ReflowWebView.LAYOUT_SINGLE );	
	}
}
