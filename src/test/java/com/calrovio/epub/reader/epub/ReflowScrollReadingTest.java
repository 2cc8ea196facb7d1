/*
 * Exercises the scroll reader opened from a shelf set to scroll mode. It covers the first
 * chapter's load, the screen count as the view scrolls, volume keys moving screen by screen and
 * then across chapters, and the vertical seek bar jumping to a chapter. Each chapter is measured
 * through ScrollTestSupport with a number of screens, and screen n starts at a scroll of (n − 1) ×
 * the view height.
 */
package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.custom.VerticalSeekBar;
import com.calrovio.epub.store.order.BookShelfMain;
import com.calrovio.epub.store.order.ShelfTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The scroll reader opened from the shelf in scroll mode: the chapter, moving through the book. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ReflowScrollReadingTest {

    @Test
    public void opensOnTheFirstChapterInTheScrollView() throws Exception {
        BookShelfMain shelf = ScrollTestSupport.shelfInScrollMode();
        Intent open = ReaderTestSupport.tapBook(shelf, ReaderTestSupport.TITLE);
        assertEquals(ReflowBookScrollPage.class.getName(), open.getComponent().getClassName());
        ReflowBookScrollPage reader = ScrollTestSupport.startReader(open).get();
        // Measures ch1 as three screens, which getSpineTotalPage reports back below as 3.
        ReflowWebView current = ScrollTestSupport.loadCurrentPage(reader, 3);
        ReaderTestSupport.answerPageRange(current);

        assertTrue(shadowOf(current).getLastLoadDataWithBaseURL().baseUrl.endsWith("/OEBPS/ch1.xhtml"));
        assertTrue(shadowOf(current).getLastLoadDataWithBaseURL().data.contains("Every evening the keeper"));
        assertEquals(View.VISIBLE, current.getVisibility());
        assertEquals(3, current.getSpineTotalPage());
        assertEquals(1, current.pageState2.page);
    }

    @Test
    public void scrollingDownTheChapterCountsItsScreensAndMovesTheSeekBar() throws Exception {
        ReflowBookScrollPage reader = ScrollTestSupport.openTestBook(3);
        ReflowWebView page = reader.getActiveWebView();
        VerticalSeekBar bar = reader.findViewById(R.id.move_seekbar);
        // With ch1 measured as three screens, the bar's range is 300 and it starts at 0.
        assertEquals(300, bar.getMax());
        assertEquals(0, bar.getProgress());

        // Scrolling by one view height brings screen 2 to the top. After the settle, the reader
        // counts screen 2 and the bar shows 67 of 300.
        page.scrollTo(0, page.getHeight());
        ReaderTestSupport.settle(300);
        assertEquals(2, page.pageState2.page);
        assertEquals(67, bar.getProgress());
    }

    @Test
    public void volumeKeysGoToTheChapterEndThenIntoTheNextChapter() throws Exception {
        ReflowBookScrollPage reader = ScrollTestSupport.openTestBook(3);
        ReflowWebView first = reader.getActiveWebView();
        // ch2 is loaded into the preloaded view and measured as two screens, so the second press
        // has a chapter to move into.
        ReflowWebView second = ScrollTestSupport.loadPreloadedPage(reader, "ch2.xhtml", 2);

        // From screen 1 of three, one press goes to the last screen, which starts at 2 × height.
        ScrollTestSupport.pressVolumeDown(reader);
        assertEquals(first, reader.getActiveWebView());
        assertEquals(3, first.pageState2.page);
        assertEquals(2 * first.getHeight(), first.getScrollY());

        // At the chapter's end the press makes the preloaded view active instead of scrolling
        // further.
        ScrollTestSupport.pressVolumeDown(reader);
        assertEquals(second, reader.getActiveWebView());
        assertEquals(1, second.pageState2.spineIndex);
        assertEquals(1, second.pageState2.page);
        assertEquals(View.VISIBLE, second.getVisibility());
    }

    @Test
    public void droppingTheVerticalSeekBarOnAChapterScrollsToItsStart() throws Exception {
        ReflowBookScrollPage reader = ScrollTestSupport.openTestBook(3);
        ReflowWebView first = reader.getActiveWebView();
        // Starts on screen 2, so the drop at the top has a scroll to undo.
        first.scrollTo(0, first.getHeight());
        ReaderTestSupport.settle(300);
        // The middle tap shows the menus, with the seek bar among them.
        ReaderTestSupport.tapMiddle(first);
        VerticalSeekBar bar = reader.findViewById(R.id.move_seekbar);

        // Dropped at the top: the first chapter, which is open, scrolls back to its start.
        assertEquals("The Harbour", drag(bar, bar.getHeight() / 10f, 0));
        assertEquals(first, reader.getActiveWebView());
        assertEquals(1, first.pageState2.page);
        assertEquals(0, first.getScrollY());

        // Dropped half way: the second chapter opens.
        assertEquals("The Storm", drag(bar, 0, bar.getHeight() / 2f));
        // The second chapter is opened rather than scrolled to, so the wait before measuring it as
        // two screens is longer.
        ReaderTestSupport.settle(2000);
        ReflowWebView current = ScrollTestSupport.loadCurrentPage(reader, 2);
        assertTrue(shadowOf(current).getLastLoadDataWithBaseURL().baseUrl.endsWith("/OEBPS/ch2.xhtml"));
        assertEquals(1, current.pageState2.spineIndex);
        assertEquals(1, current.pageState2.page);
    }

    /** A finger down on the bar at height y, drawn to toY and lifted there; the chapter shown before the lift. */
    private static String drag(VerticalSeekBar bar, float y, float toY) {
        // All three events share this down time, as the MotionEvents of one gesture carry the time
        // of its first touch.
        long down = SystemClock.uptimeMillis();
        ShelfTestSupport.touch(bar, down, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y);
        ShelfTestSupport.touch(bar, down, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f, toY);
        // The label is read before ACTION_UP, so the value returned is the chapter the move
        // pointed at, whatever the lift then does to the label.
        String shown = ((TextView) bar.getRootView().findViewById(R.id.page_navi_text)).getText().toString();
        // The lift is at toY, the same place as the move, so the drop lands where the label was
        // read.
        ShelfTestSupport.touch(bar, down, MotionEvent.ACTION_UP, bar.getWidth() / 2f, toY);
        ReaderTestSupport.settle(300);
        return shown;
    }
}
