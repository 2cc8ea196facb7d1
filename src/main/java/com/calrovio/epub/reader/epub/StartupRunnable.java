/*
 * Startup work for the page. It starts the media server quietly when enabled and adjusts the top
 * panel height. In sync-plus-bookmark mode it also starts a daemon ReadyWaitThread, which sends
 * message 2000 once the web view is ready.
 */
package com.calrovio.epub.reader.epub;

import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.media.MediaServer;

class StartupRunnable implements Runnable {
    final FixedLayoutBookOnePage page;

    StartupRunnable(FixedLayoutBookOnePage page) {
        this.page = page;
    }

    @Override
    public void run() {
        if (AppConfig.mediaServerEnabled) {
            MediaServer.getInstance().start();
            MediaServer.getInstance().setVerbose(false);
        }

        page.adjustTopPanelHeight();

        if (AppConfig2.syncEnabled && ReaderState.isBookmarkMode) {
            ReadyWaitThread rwt = new ReadyWaitThread(page);
            rwt.setDaemon(true);
            rwt.start();
        }
    }
}
