/*
 * Calls relayoutPages on the page; ShowSpineTask does exactly the same.
 */
package com.calrovio.epub.reader.epub;

class ShowPageTask implements Runnable {
    final ReflowBookOnePage page;

    ShowPageTask(ReflowBookOnePage page) {
        this.page = page;
    }

    @Override
    public void run() {
        page.relayoutPages();
    }
}
