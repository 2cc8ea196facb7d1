/*
 * Runnable that turns off drag mode on the active view while finishing is set. With reload, it
 * exits full-screen mode unless finishing is set, and then resets the page counters.
 */
package com.calrovio.epub.reader.epub;

class ReaderRefreshRunnable implements Runnable {
    private final ReflowBookScrollPage page;
    private final boolean reload;

    ReaderRefreshRunnable(ReflowBookScrollPage page, boolean reload) {
        this.page = page;
        this.reload = reload;
    }
    
    @Override
    public void run() {
        if (page.finishing) {
            page.getActiveWebView().dragMode = false;
        }

        if (!page.finishing && reload) {
            page.exitFullScreenMode();
        }

        if (reload) {
            page.resetPageCounters();
        }
    }
}
