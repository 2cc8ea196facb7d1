/*
 * Tests the top menu's bookmark against the stored BOOKMARK_LIST rows. A middle tap shows the
 * menu, the off button asks the page for a bookmark, and the bridge answer stands as the script's
 * reply that stores the row and shows the ribbon. Rows are read back through
 * ReaderTestSupport.bookmarks. The second test closes the book with home and returns the reader's
 * result to the shelf before opening the book again. It then checks that the ribbon comes back
 * only after the script answers the stored-bookmark lookup.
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
 * The top menu's bookmark: the off button marks the page (the page script answers with the
 * range and text at the page's start), the ribbon shows and the BOOKMARK_LIST row is stored;
 * the ribbon's on button takes the mark away again and the row goes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ReflowOnePageBookmarkTest {

    @Test
    public void bookmarkOnIsStoredAndOffRemovesIt() throws Exception {
        BookShelfMain shelf = ReaderTestSupport.startShelf();
        String bookId = ReaderTestSupport.importTestBook(shelf);
        ReflowBookOnePage reader = ReaderTestSupport.startReader(ReaderTestSupport.tapBook(shelf, ReaderTestSupport.TITLE)).get();
        ReflowWebView page = reader.getCurrentWebView();
        View off = reader.findViewById(R.id.top_menu_book_mark_off);
        View ribbon = reader.findViewById(R.id.top_book_mark_on_menu);

        ReaderTestSupport.tapMiddle(page);
        // Before any mark, the menu offers the off button and the ribbon is hidden.
        assertEquals(View.VISIBLE, off.getVisibility());
        assertEquals(View.GONE, ribbon.getVisibility());

        off.performClick();
        ReaderTestSupport.settle(100);
        // Without this answer no row is stored and the ribbon stays hidden; the click alone only
        // asks the page.
        ReaderTestSupport.bridge(page).ret_make_book_mark_range("Every evening the keeper", "/4/4/1;0;/4/4/1;24", ReflowWebView.LAYOUT_SINGLE, "mark-1");
        ReaderTestSupport.settle(300);
        assertEquals(View.VISIBLE, ribbon.getVisibility());
        assertEquals(View.INVISIBLE, off.getVisibility());
        // The row keeps the chapter index and title, the answered text, pieces of the range and
        // the mark id, joined by "|".
        assertEquals(List.of("0|The Harbour|Every evening the keeper|/4/4/1|24|mark-1"), ReaderTestSupport.bookmarks(reader, bookId));

        // The ribbon's on button removes the mark: the ribbon hides, off returns and the row is
        // deleted.
        reader.findViewById(R.id.top_menu_book_mark_on).performClick();
        ReaderTestSupport.settle(300);
        assertEquals(View.GONE, ribbon.getVisibility());
        assertEquals(View.VISIBLE, off.getVisibility());
        assertTrue(ReaderTestSupport.bookmarks(reader, bookId).isEmpty());
    }

    /**
     * A bookmark made, the book closed with home and opened again from the shelf: once the page has
     * loaded, the reader asks the page to locate its stored bookmarks, and the page script's answer
     * (the record found at the page's start) brings the ribbon back.
     */
    @Test
    public void bookmarkIsShownAgainWhenTheBookReopensOnItsPage() throws Exception {
        BookShelfMain shelf = ReaderTestSupport.startShelf();
        String bookId = ReaderTestSupport.importTestBook(shelf);
        Intent open = ReaderTestSupport.tapBook(shelf, ReaderTestSupport.TITLE);
        ReflowBookOnePage reader = ReaderTestSupport.startReader(open).get();
        ReflowWebView page = ReaderTestSupport.loadCurrentPage(reader, 3);
        ReaderTestSupport.tapMiddle(page);
        reader.findViewById(R.id.top_menu_book_mark_off).performClick();
        ReaderTestSupport.settle(100);
        ReaderTestSupport.bridge(page).ret_make_book_mark_range("Every evening the keeper", "/4/4/1;0;/4/4/1;24", ReflowWebView.LAYOUT_SINGLE, "mark-1");
        ReaderTestSupport.settle(300);
        reader.findViewById(R.id.top_menu_home).performClick();
        ReaderTestSupport.settle(300);
        // Home must finish the reader so that its result can be handed to the shelf.
        assertTrue(reader.isFinishing());

        // The reader's result goes back to the shelf under the intent that opened it, before the
        // book is tapped again.
        shadowOf(shelf).receiveResult(open, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
        ReaderTestSupport.settle(1000);
        ReflowBookOnePage again = ReaderTestSupport.startReader(ReaderTestSupport.tapBook(shelf, ReaderTestSupport.TITLE)).get();
        ReflowWebView view = ReaderTestSupport.loadCurrentPage(again, 3);
        ReaderTestSupport.answerPageRange(view);
        View ribbon = again.findViewById(R.id.top_book_mark_on_menu);
        // Loading the page and its range is not enough; the ribbon stays hidden until the lookup
        // is answered.
        assertEquals(View.GONE, ribbon.getVisibility());

        // The script's answer to the lookup (type 11, range "-1": by position, offset 0 on the
        // first page), with the record of the stored row.
        ReaderTestSupport.answerStoredBookmark(view, again, bookId);
        assertEquals(View.VISIBLE, ribbon.getVisibility());
        assertEquals(View.INVISIBLE, again.findViewById(R.id.top_menu_book_mark_off).getVisibility());

        // Turned off again after the reopen, the located bookmark's row goes.
        again.findViewById(R.id.top_menu_book_mark_on).performClick();
        ReaderTestSupport.settle(300);
        assertEquals(View.GONE, ribbon.getVisibility());
        // Removal works on the bookmark found by the lookup too, and deletes its stored row.
        assertTrue(ReaderTestSupport.bookmarks(again, bookId).isEmpty());
    }
}
