/*
 * Takes the index of the spine just finished. It uses the current left view for the spine count
 * and the spine list, and hands the next spine to ttsWebView together with a clone of the book
 * info.
 */
package com.calrovio.epub.reader.epub;

import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.SpineItem;
import com.calrovio.epub.reader.util.ReaderUtil;

/**
 * Read-aloud reached the end of a spine: it stops after the last spine, otherwise the next spine
 * is loaded into the read-aloud view.
 */
class NextSpineRunnable implements Runnable {
    final ReflowBookTwoPage page;
    final int spineIndex;

    NextSpineRunnable(ReflowBookTwoPage page, int spineIndex) {
        this.page = page;
        this.spineIndex = spineIndex;
    }

    @Override
    public void run() {
        // Both visible views must exist; otherwise the step is dropped without clearing the
        // highlight.
        if (page.getCurrentLeftView() == null) {
            return;
        }
        if (page.getCurrentRightView() == null) {
            return;
        }
        page.ttsHighlightView.clearShapes();
        ReflowWebView afterPlayWebView = page.getCurrentLeftView();
        int countSpine = afterPlayWebView.getSpineSize();
        // Example: with 5 spines, index 4 is the last one, so requestUpdateTtsState runs; index 3
        // instead loads spine 4.
        if (spineIndex == countSpine - 1) {
            page.requestUpdateTtsState();
        } else {
            BookInfo clonedBook = ReaderUtil.cloneBookInfo(page.bookInfo);
            page.ttsWebView.setContent(clonedBook,
                    (SpineItem) afterPlayWebView.pageList.get(spineIndex + 1), page.pageNumber - 1);
        }
    }
}
