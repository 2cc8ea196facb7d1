/*
 * Turns pages of the test book in the one-page reader and checks, after each page is reported
 * shown, the position ReaderTestSupport.position reads back as spine index and page joined by a
 * bar. The reader is then closed with home, its result is replayed into the shelf, and the book is
 * opened again. The new reader loads the saved chapter. Once the page has loaded and the script
 * reports the chapter's width, the reader moves itself to the saved page.
 */
package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.store.order.BookShelfMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The reading position: each page the reader shows is stored on the book's row (chapter and page
 * in it), and the book opened again from the shelf starts at that chapter and page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ReflowOnePageResumeTest {

    @Test
    public void reopeningTheBookResumesAtTheSavedChapterAndPage() throws Exception {
        BookShelfMain shelf = ReaderTestSupport.startShelf();
        String bookId = ReaderTestSupport.importTestBook(shelf);
        Intent open = ReaderTestSupport.tapBook(shelf, ReaderTestSupport.TITLE);
        ReflowBookOnePage reader = ReaderTestSupport.startReader(open).get();
        // The first chapter is completed with three pages and reported shown, which stores spine
        // 0, page 1.
        ReaderTestSupport.pageShown(ReaderTestSupport.loadCurrentPage(reader, 3));
        assertEquals("0|1", ReaderTestSupport.position(shelf, bookId));
        ReaderTestSupport.loadPreloadedPage(reader, "ch2.xhtml", 2);

        // Three pages of the first chapter, then the second chapter's first and second page.
        for (int turn = 0; turn < 4; turn++) {
            volumeDown(reader);
            ReaderTestSupport.pageShown(reader.getCurrentWebView());
        }
        assertEquals(1, reader.getCurrentWebView().pageState2.spineIndex);
        assertEquals(2, reader.getCurrentWebView().pageState2.page);
        // Four turns from 0|1 pass through 0|2, 0|3 and 1|1 to reach 1|2. The stored value follows
        // each shown page.
        assertEquals("1|2", ReaderTestSupport.position(shelf, bookId));

        reader.findViewById(R.id.top_menu_home).performClick();
        ReaderTestSupport.settle(300);
        assertTrue(reader.isFinishing());
        // Closing with home leaves the stored position as it was.
        assertEquals("1|2", ReaderTestSupport.position(shelf, bookId));

        shadowOf(shelf).receiveResult(open, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
        ReaderTestSupport.settle(1000);
        ReflowBookOnePage again = ReaderTestSupport.startReader(ReaderTestSupport.tapBook(shelf, ReaderTestSupport.TITLE)).get();
        ReflowWebView view = again.getCurrentWebView();
        assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().baseUrl.endsWith("/OEBPS/ch2.xhtml"));
        assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("In the ninth winter"));

        // The engine finishes the chapter and the script counts two pages: the reader turns to the
        // saved second page by itself (no position lookup is asked of the page).
        shadowOf(view).performSuccessfulPageLoadClientCallbacks();
        ReaderTestSupport.settle(300);
        // The width reported is two page units, so the chapter counts two pages. The reader then
        // scrolls one view width to reach page 2.
        ReaderTestSupport.bridge(view).ret_getTotalHeight(String.valueOf(view.htmlUnitWidth * 2));
        ReaderTestSupport.settle(300);
        assertEquals(1, view.pageState2.spineIndex);
        assertEquals(2, view.pageState2.page);
        assertEquals(view.getWidth(), view.getScrollX());
    }


    /** The volume-down key, pressed and let go: the next page. */
    private static void volumeDown(ReflowBookOnePage reader) {
        // Sends both down and up through dispatchKeyEvent, so the press goes through the reader's
        // own key dispatch instead of a direct onKeyDown call.
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        ReaderTestSupport.settle(300);
    }
}
