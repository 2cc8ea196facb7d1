package com.calrovio.epub.reader.epub;

class ReadyPollThread extends Thread {
    final FixedPageWebView view;

    public ReadyPollThread(FixedPageWebView view) {
        this.view = view;
    }

    public void run() {
        // Checks every 500 ms. An inactive view returns without sending 110; otherwise 110 follows
        // the end of fetching (the web view's load progress reaching 100).
        while (view.loadProgress < 100) {
            try {
                if (!view.active) return;
                sleep(500);
            } catch (InterruptedException ie) {
            }
        }
        view.pageHandler.sendEmptyMessage(110);
    }
}
