package com.calrovio.epub.opds.view;

class ProgressPollThread extends Thread {
	final OpdsCatalogDetailedEntryView detailView;

	public ProgressPollThread(OpdsCatalogDetailedEntryView detailView) {
		super();
		this.detailView = detailView;
		// The flag is set in the constructor, so it is already true before the thread starts.
		this.detailView.downloading = true;
	}

	@Override
	public void run() {
		while ((this.detailView.downloadTask != null)
				&& (this.detailView.downloadTask.getRunning())) {
			// Ask the running download to stop; it checks the flag between its steps
			this.detailView.downloadTask.cancel();
			// Polls every 500 ms. An interrupt only cuts the sleep short and does not end the
			// loop.
			try {
				Thread.sleep(500L);
			} catch (InterruptedException e) {
			};
		}
		this.detailView.downloading = false;
	}
}
