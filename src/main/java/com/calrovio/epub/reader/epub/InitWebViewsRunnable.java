package com.calrovio.epub.reader.epub;

import android.widget.LinearLayout;

import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.media.MediaServer;

/**
 * Runs once layout is ready: starts the media server, sizes the top bar and draws the current image
 * stage.
 */
class InitWebViewsRunnable implements Runnable {
    private final ReflowBookScrollPage page;

    InitWebViewsRunnable(ReflowBookScrollPage page) {
        this.page = page;
    }
    
    @Override
    public void run() {
        // The server is started only when enabled in config.
        if (AppConfig.mediaServerEnabled) {
            MediaServer.getInstance().start();
            MediaServer.getInstance().setVerbose(false);
        }

        page.layoutReady = true;

        if (!AppConfig2.syncEnabled) {
            int[] location = new int[2];
            page.topBar.getLocationOnScreen(location);
    
            // Top bar height is the anchor offset minus the bar's on-screen y; e.g. anchor 120 and
            // y 80 give 40; negative results become 0.
            page.pageIndex = page.anchorOffset - location[1];
    
            if (page.pageIndex < 0) {
                page.pageIndex = 0;
            }
    
            LinearLayout.LayoutParams iparam = (LinearLayout.LayoutParams) page.topBar.getLayoutParams();
            iparam.height = page.pageIndex;
            page.topBar.setLayoutParams(iparam);
        }

        // Runs in both configurations, after layoutReady is set.
        page.loadSpineAsync(page.loadStage, true);
    }
}
