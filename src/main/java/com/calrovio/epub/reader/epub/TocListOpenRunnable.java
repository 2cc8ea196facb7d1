/*
 * Holds the fixed-layout one-page reader so that opening its table of contents can be run later as
 * a Runnable.
 */
package com.calrovio.epub.reader.epub;

class TocListOpenRunnable implements Runnable {
    final FixedLayoutBookOnePage page;

    TocListOpenRunnable(FixedLayoutBookOnePage page) {
        this.page = page;
    }

    @Override
    public void run() {
        // Wraps openTocList(false, 0) so the call can be posted or delayed.
        page.openTocList(false, 0);
    }
}
