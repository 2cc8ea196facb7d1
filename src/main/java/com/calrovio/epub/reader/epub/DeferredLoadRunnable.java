/*
 * Runnable that calls restartCurlViewIfPending(false) on the page when run, so the call can be
 * scheduled for later.
 */
package com.calrovio.epub.reader.epub;

class DeferredLoadRunnable implements Runnable {
    final ReflowBookTwoPage page;

    DeferredLoadRunnable(ReflowBookTwoPage page) {
        this.page = page;
    }

    @Override
    public void run() {
        page.restartCurlViewIfPending(false);
    }
}
