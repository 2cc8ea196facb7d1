/*
 * Polls every 200 ms until all of the page's web views have loaded, then sends message 2000 to the
 * UI handler; any exception ends it silently.
 */
package com.calrovio.epub.reader.epub;

class UiReadyThread extends Thread {
    final ReflowBookTwoPage page;

    public UiReadyThread(ReflowBookTwoPage page) {
        this.page = page;
    }

    @Override
    public void run() {
        try {
            while (!page.allWebViewsLoaded()) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
            }
            page.uiHandler.sendEmptyMessage(2000);
        } catch (Exception e) {
        }
    }
}
