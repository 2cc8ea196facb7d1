/*
 * Checks the fixed reader's bookmark in both layouts: it is set and cleared from the top bar,
 * stored per book, and shown again when the book is reopened. Each test imports a book into a
 * shelf and opens it from there, turns one page with volume down, then marks it. It then presses
 * home and hands the reader's result back to the shelf before reopening.
 * ReaderTestSupport.bookmarks reads the stored rows as strings with fields separated by "|".
 */
package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.store.order.BookShelfMain;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The fixed reader's bookmark: on and off from the top bar, stored, and shown again on reopening. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class FixedLayoutBookmarkTest {

    @Test
    public void aBookmarkIsStoredShownAgainAfterAReopenAndTurnedOff() throws Exception {
        BookShelfMain shelf = ReaderTestSupport.startShelf();
        String bookId = FixedTestSupport.importFixedBook(shelf, "none");
        Intent open = ReaderTestSupport.tapBook(shelf, FixedTestSupport.TITLE);
        FixedLayoutBookOnePage reader = FixedTestSupport.startOnePage(open).get();
        // Volume down turns to p2, spine index 1; that page has no bookmark yet, so the on icon is
        // not visible.
        reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        ReaderTestSupport.settle(1500);
        assertNotEquals(View.VISIBLE, reader.findViewById(R.id.top_book_mark_on_menu).getVisibility());

        // Tapping the off button stores a bookmark and swaps in the on icon.
        reader.findViewById(R.id.top_menu_book_mark_off).performClick();
        ReaderTestSupport.settle(500);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.top_book_mark_on_menu).getVisibility());
        List<String> rows = ReaderTestSupport.bookmarks(reader, bookId);
        assertEquals(1, rows.size());
        // The stored row's first "|" field is the spine index of the marked page, "1".
        assertEquals("1", rows.get(0).split("\\|")[0]);

        reader.findViewById(R.id.top_menu_home).performClick();
        ReaderTestSupport.settle(300);
        // The shelf gets the reader's result as if it had returned, before the book is tapped
        // again.
        shadowOf(shelf).receiveResult(open, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
        ReaderTestSupport.settle(1000);
        FixedLayoutBookOnePage again = FixedTestSupport.startOnePage(ReaderTestSupport.tapBook(shelf, FixedTestSupport.TITLE)).get();
        // The reopened reader resumes at p2, and that page's on icon is visible again.
        assertEquals("p2.xhtml", FixedTestSupport.file(again.leftWebView));
        assertEquals(View.VISIBLE, again.findViewById(R.id.top_book_mark_on_menu).getVisibility());

        again.findViewById(R.id.top_menu_book_mark_on).performClick();
        ReaderTestSupport.settle(500);
        assertEquals(0, ReaderTestSupport.bookmarks(again, bookId).size());
        // After the bookmark is removed, going back to p1 and forward to p2 reloads p2's bookmark
        // state, which must stay off.
        again.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        ReaderTestSupport.settle(1500);
        again.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        ReaderTestSupport.settle(1500);
        assertNotEquals(View.VISIBLE, again.findViewById(R.id.top_book_mark_on_menu).getVisibility());
    }

    @Test
    @Config(qualifiers = "w891dp-h411dp-land")
    public void theTwoPageReaderMarksTheSpreadAndShowsItAgain() throws Exception {
        BookShelfMain shelf = ReaderTestSupport.startShelf();
        String bookId = FixedTestSupport.importFixedBook(shelf, "auto");
        Intent open = ReaderTestSupport.tapBook(shelf, FixedTestSupport.TITLE);
        FixedLayoutBook reader = FixedTestSupport.startTwoPage(open).get();
        // One turn moves from p1 alone to the spread p2/p3; the bookmark is set on that spread.
        reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        ReaderTestSupport.settle(1500);
        reader.findViewById(R.id.top_menu_book_mark_off).performClick();
        ReaderTestSupport.settle(500);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.top_book_mark_on_menu).getVisibility());
        assertEquals(1, ReaderTestSupport.bookmarks(reader, bookId).size());

        reader.findViewById(R.id.top_menu_home).performClick();
        ReaderTestSupport.settle(300);
        shadowOf(shelf).receiveResult(open, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
        ReaderTestSupport.settle(1000);
        FixedLayoutBook again = FixedTestSupport.startTwoPage(ReaderTestSupport.tapBook(shelf, FixedTestSupport.TITLE)).get();
        // The reopened reader shows the marked spread again, with p3 on the right.
        assertEquals("p3.xhtml", FixedTestSupport.file(again.webViewRight));
        assertEquals(View.VISIBLE, again.findViewById(R.id.top_book_mark_on_menu).getVisibility());
        again.findViewById(R.id.top_menu_book_mark_on).performClick();
        ReaderTestSupport.settle(500);
        assertEquals(0, ReaderTestSupport.bookmarks(again, bookId).size());
        assertNotEquals(View.VISIBLE, again.findViewById(R.id.top_book_mark_on_menu).getVisibility());
    }
}
