/*
 * Moves text-to-speech on after a spine item finishes. When spineIndex is the last item, it stops
 * TTS. Otherwise it loads the next spine item into the TTS web view using a clone of the book
 * info. Nothing happens unless all three page views exist.
 */
package com.calrovio.epub.reader.epub;

import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.SpineItem;
import com.calrovio.epub.reader.util.ReaderUtil;

class SpineAdvanceTask implements Runnable {
    final ReflowBookOnePage page;
    final int spineIndex;

    SpineAdvanceTask(ReflowBookOnePage page, int spineIndex) {
        this.page = page;
        this.spineIndex = spineIndex;
    }

    @Override
    public void run() {
        if (page.leftWebView == null) {
            return;
        }

        if (page.centerWebView == null) {
            return;
        }

        if (page.pageViewThree == null) {
            return;
        }

        // The shapes are cleared before either branch, so no stale highlight remains.
        page.ttsHighlightView.clearShapes();

        ReflowWebView afterPlayWebView = page.getCurrentWebView();
        int countSpine = afterPlayWebView.getSpineSize();
        // For example, with 10 spine items, index 9 stops TTS and index 4 loads item 5.
        if (spineIndex == countSpine - 1) {
            page.requestTtsStop();
        } else {
            BookInfo cloniedBook = ReaderUtil.cloneBookInfo(page.bookInfo);
            page.ttsWebView.setContent(cloniedBook,
                    (SpineItem) afterPlayWebView.pageList.get(spineIndex + 1), page.loadedSpineCount - 1);
        }
    }
}
