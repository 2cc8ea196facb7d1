/*
 * Checks every 200 ms until the page's webViewReady flag is set, then sends message 2000 on
 * page.handler to trigger sync reporting.
 */
package com.calrovio.epub.reader.epub;

class ReadyWaitThread extends Thread {
    final FixedLayoutBookOnePage page;

    public ReadyWaitThread(FixedLayoutBookOnePage page) {
        this.page = page;
    }

    @Override
    public void run() {
        try {
            while (!page.webViewReady) {
                try {
                    sleep(200);
                } catch (InterruptedException ie) {
                }
            }
            page.handler.sendEmptyMessage(2000);
        } catch (Exception e) {
        }
    }
}
