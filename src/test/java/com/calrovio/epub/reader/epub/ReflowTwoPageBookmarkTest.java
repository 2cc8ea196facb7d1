/*
 * Uses the two-page reader in landscape with page config 3 to mark a bookmark, restore it and
 * remove it. The page-script answers are called by hand through the bridge, so between steps the
 * test can check both the ribbon's visibility and the stored rows.
 */
package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.store.order.BookShelfMain;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The two-page reader's bookmark: the off button marks the spread (the page script answers with
 * the range at the page's start), the row is stored and the ribbon shows; after home and a reopen
 * the page's answer to the lookup brings the ribbon back, and the on button takes the mark away.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w891dp-h411dp-land")
public class ReflowTwoPageBookmarkTest {

    @Test
    public void bookmarkIsStoredShownAgainOnReopenAndTurnedOff() throws Exception {
        BookShelfMain shelf = ReaderTestSupport.startShelf();
        String bookId = ReaderTestSupport.importTestBook(shelf);
        PreferenceStore.setPageConfig(shelf, 3);
        Intent open = ReaderTestSupport.tapBook(shelf, ReaderTestSupport.TITLE);
        ReflowBookTwoPage reader = TwoPageTestSupport.open(TwoPageTestSupport.startReader(open).get());
        View ribbon = reader.findViewById(R.id.top_book_mark_on_menu);
        // The middle tap shows the top menu with the bookmark buttons.
        ReaderTestSupport.tapMiddle(reader.getCurrentRightView());

        reader.findViewById(R.id.top_menu_book_mark_off).performClick();
        ReaderTestSupport.settle(100);
        // Answers on the left view with the text and its range, which covers /4/4/1 from offset 0
        // to 24, the length of the 24-character text.
        ReaderTestSupport.bridge(reader.getCurrentLeftView()).ret_make_book_mark_range("Every evening the keeper",
                "/4/4/1;0;/4/4/1;24", ReflowWebView.LAYOUT_SINGLE, "mark-1");
        ReaderTestSupport.settle(300);
        assertEquals(View.VISIBLE, ribbon.getVisibility());
        // The row reads spine index, chapter title, text, path, offset and key: 0, The Harbour,
        // the text, /4/4/1, 24 and mark-1.
        assertEquals(List.of("0|The Harbour|Every evening the keeper|/4/4/1|24|mark-1"), ReaderTestSupport.bookmarks(reader, bookId));

        reader.findViewById(R.id.top_menu_home).performClick();
        ReaderTestSupport.settle(300);
        // Passes the reader's result to the shelf as onActivityResult would, before the book is
        // tapped again.
        shadowOf(shelf).receiveResult(open, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
        ReaderTestSupport.settle(1000);
        ReflowBookTwoPage again = TwoPageTestSupport.open(TwoPageTestSupport.startReader(
                ReaderTestSupport.tapBook(shelf, ReaderTestSupport.TITLE)).get());
        ribbon = again.findViewById(R.id.top_book_mark_on_menu);
        // A reopened reader keeps the ribbon hidden until the lookup has been answered.
        assertEquals(View.GONE, ribbon.getVisibility());

        // The script's answer to the lookup (type 11, range "-1"), with the stored row's key record.
        ReaderTestSupport.answerStoredBookmark(again.getCurrentRightView(), again, bookId);
        assertEquals(View.VISIBLE, ribbon.getVisibility());

        // The on button removes the mark, and both the ribbon and the stored row go.
        again.findViewById(R.id.top_menu_book_mark_on).performClick();
        ReaderTestSupport.settle(300);
        assertEquals(View.GONE, ribbon.getVisibility());
        assertTrue(ReaderTestSupport.bookmarks(again, bookId).isEmpty());
    }
}
