/*
 * Imports a right-to-left book and opens it in the two-page reader to check that the layout
 * mirrors. It covers the next-page label and the slider direction, the order of the two page views
 * on screen, and which outer edge turns forward.
 */
package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RelativeLayout;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.store.order.BookShelfMain;
import com.calrovio.epub.store.order.ShelfTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A right-to-left book opened from the shelf in landscape with two pages set. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w891dp-h411dp-land")
public class ReflowTwoPageLayoutTest {

    @Test
    public void rightToLeftBookPutsTheEarlierPageOnTheRightAndTurnsOnByTheLeftEdge() throws Exception {
        BookShelfMain shelf = ReaderTestSupport.startShelf();
        ShelfTestSupport.importBook(shelf, "lantern_rtl.epub", "The Lantern Road", "Ada Quill",
                "page-progression-direction=\"rtl\"", "p { margin: 0; }", ReaderTestSupport.chapters());
        PreferenceStore.setPageConfig(shelf, 3);
        ReflowBookTwoPage reader = TwoPageTestSupport.open(
                TwoPageTestSupport.startReader(ReaderTestSupport.tapBook(shelf, "The Lantern Road")).get());
        // This right-to-left book is recorded with format 2, while the vertical one in
        // ReflowScrollLaunchTest gets 3.
        assertEquals(2, reader.bookInfo.epubFormat);
        // The _rtl layout: the next-page label at the left, the page slider running right to left.
        RelativeLayout.LayoutParams next = (RelativeLayout.LayoutParams) reader.findViewById(R.id.return_next_page).getLayoutParams();
        // RelativeLayout.TRUE is the value getRule returns for a boolean rule that is set, such as
        // ALIGN_PARENT_LEFT.
        assertEquals(RelativeLayout.TRUE, next.getRule(RelativeLayout.ALIGN_PARENT_LEFT));
        assertEquals(View.LAYOUT_DIRECTION_RTL, reader.findViewById(R.id.bottom_pannel_seekbar_menu).getRawLayoutDirection());

        // The spread runs right to left: the earlier page (the left views: the blank page before
        // the book) on the screen's right, page 1 (the right views) on its left.
        ReflowWebView left = reader.getCurrentLeftView();
        ReflowWebView right = reader.getCurrentRightView();
        assertEquals(0, left.pageState2.page);
        assertEquals(1, right.pageState2.page);
        int[] leftAt = new int[2];
        int[] rightAt = new int[2];
        left.getLocationOnScreen(leftAt);
        right.getLocationOnScreen(rightAt);
        // The right view's right edge lies at or left of the left view's left edge, so the spread
        // is shown mirrored.
        assertTrue(rightAt[0] + right.getWidth() <= leftAt[0]);

        // The outer left edge (the later page's) turns on; the outer right edge goes back, to the
        // blank page before the book.
        ReaderTestSupport.tap(right, right.getWidth() * 0.05f);
        assertEquals(2, left.pageState2.page);
        assertEquals(3, right.pageState2.page);
        // 95% of the left view's width is the outer right edge, which goes back. The left view is
        // fetched again because going back to the blank page can put a different view there.
        ReaderTestSupport.tap(left, left.getWidth() * 0.95f);
        assertEquals(3, reader.getCurrentLeftView().pageState);
        assertEquals(1, reader.getCurrentRightView().pageState2.page);
    }
}
