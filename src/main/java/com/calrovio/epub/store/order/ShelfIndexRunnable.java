/*
 * When run, calls onMenuEntry on the shelf with the index captured at construction.
 */
package com.calrovio.epub.store.order;

class ShelfIndexRunnable implements Runnable {

	final BookShelfMain shelf;
	final int index;

	ShelfIndexRunnable(BookShelfMain ss, int which) {
		shelf = ss;
		index = which;
	}

	@Override
	public void run() {
		shelf.onMenuEntry(index);
	}
}
