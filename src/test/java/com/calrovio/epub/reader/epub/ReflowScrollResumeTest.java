/*
 * Follows one book from a shelf in scroll mode through reading, closing and reopening, and checks
 * the stored position after each step. Positions read back as "chapter|screen", with the chapter
 * counted from 0 and the screen from 1, so "0|2" is the second screen of ch1. The reopened reader
 * gets the same load callbacks and measurement as the first one, and it must scroll to the saved
 * screen by itself.
 */
package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.store.order.BookShelfMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The scroll position: the screen the reader shows is stored on the book's row (chapter and screen
 * in it), home closes the reader, and the book opened again starts scrolled to that screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ReflowScrollResumeTest {

    @Test
    public void homeClosesWithTheScrollPositionSavedAndReopeningScrollsBackToIt() throws Exception {
        BookShelfMain shelf = ScrollTestSupport.shelfInScrollMode();
        String bookId = ScrollTestSupport.bookId();
        Intent open = ReaderTestSupport.tapBook(shelf, ReaderTestSupport.TITLE);
        ReflowBookScrollPage reader = ScrollTestSupport.startReader(open).get();
        ReflowWebView page = ScrollTestSupport.loadCurrentPage(reader, 3);
        ReaderTestSupport.pageShown(page);
        assertEquals("0|1", ReaderTestSupport.position(shelf, bookId));

        // One view height down brings screen 2 to the top, so the stored row moves from "0|1" to
        // "0|2".
        page.scrollTo(0, page.getHeight());
        ReaderTestSupport.settle(300);
        ReaderTestSupport.pageShown(page);
        assertEquals(2, page.pageState2.page);
        assertEquals("0|2", ReaderTestSupport.position(shelf, bookId));

        reader.findViewById(R.id.top_menu_home).performClick();
        ReaderTestSupport.settle(300);
        assertTrue(reader.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
        // Closing keeps the row at screen 2 instead of resetting it to the chapter start.
        assertEquals("0|2", ReaderTestSupport.position(shelf, bookId));

        // Robolectric does not deliver activity results by itself, so this passes the reader's
        // result code and data to the shelf as onActivityResult before the book is tapped again.
        shadowOf(shelf).receiveResult(open, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
        ReaderTestSupport.settle(1000);
        Intent again = ReaderTestSupport.tapBook(shelf, ReaderTestSupport.TITLE);
        assertEquals(ReflowBookScrollPage.class.getName(), again.getComponent().getClassName());
        ReflowBookScrollPage reopened = ScrollTestSupport.startReader(again).get();
        ReflowWebView view = reopened.getActiveWebView();
        assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().baseUrl.endsWith("/OEBPS/ch1.xhtml"));

        // The engine finishes the chapter and the script measures three screens: the reader
        // scrolls to the saved second screen by itself.
        shadowOf(view).performSuccessfulPageLoadClientCallbacks();
        ReaderTestSupport.settle(300);
        // Three screens are reported again, so the saved screen 2 is in range. Screen 2 starts at
        // one view height, which is the scroll asserted below.
        ScrollTestSupport.reportHeight(view, 3);
        ReaderTestSupport.settle(300);
        assertEquals(0, view.pageState2.spineIndex);
        assertEquals(2, view.pageState2.page);
        assertEquals(view.getHeight(), view.getScrollY());
    }
}
