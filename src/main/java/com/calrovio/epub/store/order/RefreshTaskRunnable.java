package com.calrovio.epub.store.order;

class RefreshTaskRunnable implements Runnable {

	final DelayedRefreshRunnable task;

	RefreshTaskRunnable(DelayedRefreshRunnable d) {
		task = d;
	}

	@Override
public void run() {
	// Second stage of DelayedRefreshRunnable; passes 200 to scheduleRefresh.
	task.shelf.scheduleRefresh(200);
}
}
