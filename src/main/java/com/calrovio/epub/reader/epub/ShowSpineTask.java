/*
 * Calls relayoutPages on the page, with the same effect as ShowPageTask.
 */
package com.calrovio.epub.reader.epub;

class ShowSpineTask implements Runnable {
    final ReflowBookOnePage page;

    ShowSpineTask(ReflowBookOnePage page) {
        this.page = page;
    }

    @Override
    public void run() {
        page.relayoutPages();
    }
}
