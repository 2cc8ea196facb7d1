/*
 * Starts page loading: it starts the shared media server quietly when enabled, marks the page as
 * searching, sizes the bottom bar, then calls startLoading with the page's loadMode.
 */
package com.calrovio.epub.reader.epub;

import android.widget.LinearLayout;

import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.media.MediaServer;

class PageLoadRunnable implements Runnable {
    final ReflowBookTwoPage page;

    PageLoadRunnable(ReflowBookTwoPage page) {
        this.page = page;
    }

    @Override
    public void run() {
        if (AppConfig.mediaServerEnabled) {
            MediaServer.getInstance().start();
            MediaServer.getInstance().setVerbose(false);
        }
        page.isSearching = true;
        if (!AppConfig2.syncEnabled) {
            int[] location = new int[2];
            page.bottomBar.getLocationOnScreen(location);
            // The height is statusBarHeight minus the bar's top on screen, floored at 0: 60 and 20
            // give 40, while 60 and 80 give 0. The value stays in fontFamilyIndex, where the
            // search and toolbar code read it later.
            page.fontFamilyIndex = page.statusBarHeight - location[1];
            if (page.fontFamilyIndex < 0) {
                page.fontFamilyIndex = 0;
            }
            LinearLayout.LayoutParams toolbarLp = (LinearLayout.LayoutParams) page.bottomBar.getLayoutParams();
            toolbarLp.height = page.fontFamilyIndex;
            page.bottomBar.setLayoutParams(toolbarLp);
        }
        page.startLoading(page.loadMode, true);
    }
}
