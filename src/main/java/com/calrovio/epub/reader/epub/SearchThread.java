package com.calrovio.epub.reader.epub;

import android.os.Message;

/**
 * Waits in one-second steps while scrollEnabled holds, then posts message 5 with the query once
 * searchIdle is seen.
 */
class SearchThread extends Thread {
    private final ReflowBookScrollPage page;
    private String query = "";

    public SearchThread(ReflowBookScrollPage page, String query) {
        this.page = page;
        this.query = query;
    }

    @Override
    public void run() {
        // searchEnabled is cleared before waiting begins, so a running search goes idle.
        page.searchWebView.searchEnabled = false;

        // If scrollEnabled turns false first, the loop ends with no message.
        while (page.scrollEnabled) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }

            if (page.searchWebView.searchIdle) {
                Message message = page.eventHandler.obtainMessage(5);
                message.obj = query;

                page.eventHandler.sendMessage(message);
                break;
            }
        }
    }
}
