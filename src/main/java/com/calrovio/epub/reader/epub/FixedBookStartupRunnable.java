/*
 * Startup steps for a FixedLayoutBook. When enabled in AppConfig, it starts the shared MediaServer
 * with verbose output off. It then sets the top panel height, and with media enabled in bookmark
 * mode it starts an InitWaitThread.
 */
package com.calrovio.epub.reader.epub;

import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.media.MediaServer;

class FixedBookStartupRunnable implements Runnable {
	final FixedLayoutBook book;

	FixedBookStartupRunnable(FixedLayoutBook book) {
		this.book = book;
	}

	public void run() {
		if (AppConfig.mediaServerEnabled) {
			MediaServer.getInstance().start();
			MediaServer.getInstance().setVerbose(false);
		}
		this.book.updateTopPanelHeight();
		if (AppConfig2.mediaEnabled && ReaderState.isBookmarkMode) {
			InitWaitThread initWaiter = new InitWaitThread(this.book);
			// As a daemon, the waiter does not keep the process alive if the web views never
			// become ready.
			initWaiter.setDaemon(true);
			initWaiter.start();
		}
	}
}
