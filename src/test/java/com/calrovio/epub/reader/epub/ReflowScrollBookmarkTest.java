/*
 * Opens the test book in the scroll reader from a shelf set to scroll mode. It then switches a
 * bookmark on and off from the top menu, checking the ribbon, the off button and the rows that
 * ReaderTestSupport.bookmarks reads back. The mark helper carries out both halves of marking: the
 * button click, then the script's answer through the page's bridge. A final reopen checks that the
 * ribbon stays hidden until the stored bookmark is answered for the screen.
 */
package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.store.order.BookShelfMain;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The scroll reader's bookmark: the off button marks the screen (the page script answers with the
 * range and text at its top), the ribbon shows and the BOOKMARK_LIST row is stored; the ribbon takes
 * it away again; a stored bookmark shows again when the book reopens on its screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ReflowScrollBookmarkTest {

    @Test
    public void bookmarkOnIsStoredOffRemovesItAndAReopenShowsItAgain() throws Exception {
        BookShelfMain shelf = ScrollTestSupport.shelfInScrollMode();
        String bookId = ScrollTestSupport.bookId();
        Intent open = ReaderTestSupport.tapBook(shelf, ReaderTestSupport.TITLE);
        ReflowBookScrollPage reader = ScrollTestSupport.startReader(open).get();
        ReflowWebView page = ScrollTestSupport.loadCurrentPage(reader, 3);
        ReaderTestSupport.answerPageRange(page);
        View off = reader.findViewById(R.id.top_menu_book_mark_off);
        View ribbon = reader.findViewById(R.id.top_book_mark_on_menu);
        // The bookmark buttons belong to the top menu, so a middle tap shows it before their
        // visibility is read.
        ReaderTestSupport.tapMiddle(page);
        assertEquals(View.VISIBLE, off.getVisibility());
        assertEquals(View.GONE, ribbon.getVisibility());

        mark(reader, page);
        assertEquals(View.VISIBLE, ribbon.getVisibility());
        assertEquals(View.INVISIBLE, off.getVisibility());
        // The stored row joins its fields with bars. It holds the chapter title, which the
        // script's answer did not carry, the marked text, the path and the offset 24 from the
        // range string, and the mark id.
        assertEquals(List.of("0|The Harbour|Every evening the keeper|/4/4/1|24|mark-1"), ReaderTestSupport.bookmarks(reader, bookId));

        // Clicking the ribbon deletes the row and puts the off button back in the ribbon's place.
        reader.findViewById(R.id.top_menu_book_mark_on).performClick();
        ReaderTestSupport.settle(300);
        assertEquals(View.GONE, ribbon.getVisibility());
        assertEquals(View.VISIBLE, off.getVisibility());
        assertTrue(ReaderTestSupport.bookmarks(reader, bookId).isEmpty());

        // The mark is set again before home, so a stored row is there when the book reopens.
        mark(reader, page);
        reader.findViewById(R.id.top_menu_home).performClick();
        ReaderTestSupport.settle(300);
        assertTrue(reader.isFinishing());
        shadowOf(shelf).receiveResult(open, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
        ReaderTestSupport.settle(1000);

        ReflowBookScrollPage again = ScrollTestSupport.startReader(ReaderTestSupport.tapBook(shelf, ReaderTestSupport.TITLE)).get();
        ReflowWebView view = ScrollTestSupport.loadCurrentPage(again, 3);
        ReaderTestSupport.answerPageRange(view);
        View ribbonAgain = again.findViewById(R.id.top_book_mark_on_menu);
        // On reopening the ribbon starts hidden even though the row exists, and only the answer to
        // the stored-bookmark lookup shows it.
        assertEquals(View.GONE, ribbonAgain.getVisibility());
        // The script's answer to the lookup of the stored bookmarks: the record found at the top.
        ReaderTestSupport.answerStoredBookmark(view, again, bookId);
        assertEquals(View.VISIBLE, ribbonAgain.getVisibility());
        // Exactly one row remains, so the reopen neither added a copy nor dropped the row.
        assertEquals(1, ReaderTestSupport.bookmarks(again, bookId).size());
    }

    /** The off button and the page script's answer: the range and text at the screen's top. */
    private static void mark(ReflowBookScrollPage reader, ReflowWebView page) {
        reader.findViewById(R.id.top_menu_book_mark_off).performClick();
        ReaderTestSupport.settle(100);
        // The script's answer carries the text, a range string of paths and offsets, the single
        // layout, and the mark id.
        ReaderTestSupport.bridge(page).ret_make_book_mark_range("Every evening the keeper", "/4/4/1;0;/4/4/1;24", ReflowWebView.LAYOUT_SINGLE, "mark-1");
        ReaderTestSupport.settle(300);
    }
}
