package com.calrovio.epub.reader.epub;

import android.os.Message;

/**
 * Waits in one-second steps while scrollEnabled holds, then posts message 5 with the query once
 * inputDisabled is seen.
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
        // searchDone is cleared before waiting begins.
        page.searchWebView.searchDone = false;

        // If scrollEnabled turns false first, the loop ends with no message.
        while (page.scrollEnabled) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }

            if (page.searchWebView.inputDisabled) {
                Message message = page.eventHandler.obtainMessage(5);
                message.obj = query;

                page.eventHandler.sendMessage(message);
                break;
            }
        }
    }
}
