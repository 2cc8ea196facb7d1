/*
 * Sets the shelf's backPending flag back to false when run.
 */
package com.calrovio.epub.store.order;

class ResetFlagRunnable implements Runnable {

	final BookShelfMain shelf;
	ResetFlagRunnable(BookShelfMain ss) {
		shelf = ss;
	}

	@Override
	public void run() {
		shelf.backPending = false;
	}
}
