/*
 * Runs on its own thread so the UI thread is not blocked while a deletion winds down. It talks to
 * the shelf only through shared fields and refreshHandler messages.
 */
package com.calrovio.epub.store.order;

/**
 * Stops a running deletion: asks DeleteBooksThread to stop (deleteCount 1), shows "stopping"
 * every 500 ms until it has, then ends the deletion as a finished one would (message 500).
 */
class BookShelfStopThread extends Thread {

	final BookShelfMain shelf;

	BookShelfStopThread(BookShelfMain ss) {
		shelf = ss;
		// Set before the thread starts, so a second back press starts no second thread.
		shelf.closing = true;
	}

	@Override
	public void run() {
		shelf.deleteCount = 1;
		// This thread never clears exiting; it only polls it, so if the flag never clears,
		// "stopping" keeps being posted.
		while (shelf.exiting) {
			shelf.refreshHandler.sendEmptyMessage(1225);
			try {
				sleep(500);
			} catch (InterruptedException e) {
			}
		}
		// A stopped DeleteBooksThread sends no 500 itself; the books deleted so far are gone, so
		// the shelf is reloaded.
		shelf.refreshHandler.sendEmptyMessage(500);
		// closing is cleared only after 500 is posted, so another stop cannot begin before the
		// shelf has been told to finish.
		shelf.closing = false;
	}
}
