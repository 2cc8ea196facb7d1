/*
 * Holds the two-page reader and, when run, calls startLoading with 2 and true; it keeps no state
 * of its own.
 */
package com.calrovio.epub.reader.epub;

/**
 * Posted 30 ms after the two-page reader hid its pages: loads the current spread again (load
 * mode 2, as a restart), so the pages come back laid out for the new settings or screen.
 */
class PageRefreshRunnable implements Runnable {
    final ReflowBookTwoPage page;

    PageRefreshRunnable(ReflowBookTwoPage page) {
        this.page = page;
    }

    @Override
    public void run() {
        page.startLoading(2, true);
    }
}
