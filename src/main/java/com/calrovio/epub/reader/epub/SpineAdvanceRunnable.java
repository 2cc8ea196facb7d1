/*
 * Runnable that moves text-to-speech past a finished spine item. After clearing the highlight, it
 * stops TTS when the given index is the last spine item; otherwise it loads the next spine item
 * into the TTS web view using a copy of the book info. It returns at once if any of the three web
 * views is null.
 */
package com.calrovio.epub.reader.epub;

import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.SpineItem;
import com.calrovio.epub.reader.util.ReaderUtil;

class SpineAdvanceRunnable implements Runnable {
    private final ReflowBookScrollPage page;
    private final int spineIndex;

    SpineAdvanceRunnable(ReflowBookScrollPage page, int spineIndex) {
        this.page = page;
        this.spineIndex = spineIndex;
    }
    
    @Override
    public void run() {
        if (page.leftWebView == null || page.centerWebView == null || page.rightWebView == null) {
            return;
        }

        page.ttsHighlightView.clearShapes();

        ReflowWebView activeWebView = page.getActiveWebView();
        int spineSize = activeWebView.getSpineSize();

        // E.g. with 5 spine items, index 4 stops TTS, while index 2 loads item 3 with countC minus
        // one.
        if (this.spineIndex == spineSize - 1) {
            page.stopTts();
        } else {
            BookInfo bookInfo = ReaderUtil.cloneBookInfo(page.bookInfo);
            SpineItem spine = (SpineItem) activeWebView.pageList.get(this.spineIndex + 1);
            page.ttsWebView.setContent(bookInfo, spine, page.countC - 1);
        }
    }
}
