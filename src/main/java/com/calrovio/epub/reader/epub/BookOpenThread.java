/*
 * Opens a book off the UI thread: when the book has no spine items yet, it shows a dialog and
 * prepares the book, then schedules loading, loads search results, dismisses dialogs and posts
 * message 1 with arg1 1 to the UI handler.
 */
package com.calrovio.epub.reader.epub;

import android.os.Message;

class BookOpenThread extends Thread {
    private boolean restart = false;
    final ReflowBookTwoPage page;

    public BookOpenThread(ReflowBookTwoPage page, boolean isRestart) {
        this.page = page;
        // A fresh open clears the view's loadPending flag; a restart keeps it.
        if (!isRestart) {
            page.pageView.loadPending = false;
        }
        this.restart = isRestart;
    }

    @Override
    public void run() {
        if (page.bookAccess.countSpineItems(page.bookInfo) == 0) {
            page.showDefaultDialog("");
            page.bookAccess.prepareBook(page.bookInfo, page.context);
        }
        page.scheduleLoad();
        page.loadSearchResults();
        page.dismissDialogs();
        Message msg = page.uiHandler.obtainMessage(1);
        msg.arg1 = 1;
        page.uiHandler.sendMessage(msg);
        if (this.restart) {
        }
    }
}
