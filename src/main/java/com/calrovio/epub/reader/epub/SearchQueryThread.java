/*
 * Disables search on the search view, then checks once a second while allowMenu holds; once
 * searchIdle is true it posts message 5 carrying the query and ends. If allowMenu turns false
 * first, nothing is sent.
 */
package com.calrovio.epub.reader.epub;

import android.os.Message;

class SearchQueryThread extends Thread {
    private String query = "";
    final ReflowBookTwoPage page;

    public SearchQueryThread(ReflowBookTwoPage page, String query) {
        this.page = page;
        this.query = query;
    }

    @Override
    public void run() {
        page.searchView.searchEnabled = false;
        while (page.allowMenu) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            if (page.searchView.searchIdle) {
                Message msg = page.uiHandler.obtainMessage(5);
                msg.obj = query;
                page.uiHandler.sendMessage(msg);
                return;
            }
        }
    }
}
