package com.calrovio.epub.store.order;

class RefreshTaskRunnable implements Runnable {

	final DelayedRefreshRunnable task;

	RefreshTaskRunnable(DelayedRefreshRunnable d) {
		task = d;
	}

	@Override
public void run() {
	// Second stage of DelayedRefreshRunnable; passes status 200 on to the reopened reader.
	task.shelf.sendAuthoringCommand(200);
}
}
