/*
 * Background thread that prepares the book when the loader reports no cached spine items, then
 * loads bookmarks and annotations and dismisses dialogs. Last, it posts message 1 with arg1 set to
 * 1 to the page's event handler.
 */
package com.calrovio.epub.reader.epub;

import android.os.Message;

class SpineLoaderThread extends Thread {
    private final ReflowBookScrollPage page;
    private boolean force = false;

    public SpineLoaderThread(ReflowBookScrollPage page, boolean force) {
        this.page = page;

        // Without force, the constructor clears loadPending on the page web view right away, on
        // the creating thread and before the thread starts.
        if (!force) {
            page.pageWebView.loadPending = false;
        }

        this.force = force;
    }

    @Override
    public void run() {
        int cacheState = page.bookLoader.countSpineItems(page.bookInfo);

        if (cacheState == 0) {
            page.showDefaultDialog("");
            page.bookLoader.prepareBook(page.bookInfo, page.context);
        }

        page.loadBookmarks();
        page.loadAnnotations();

        page.dismissDialogs();

        Message message = page.eventHandler.obtainMessage(1);
        message.arg1 = 1;
        page.eventHandler.sendMessage(message);

        if (force) {
        }
    }
}
