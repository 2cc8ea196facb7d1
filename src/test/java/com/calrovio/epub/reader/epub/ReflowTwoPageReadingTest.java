/*
 * Walks the two-page reader through its spreads in landscape with page config 3. It covers the
 * opening spread, volume keys, edge taps, swipes and the seek bar, including the blank pages
 * before and after the book. A spread is a left and a right ReflowWebView. Within a chapter, page
 * n is shown by scrolling its view to (n − 1) × the view width, and a spread that reaches a new
 * chapter swaps in that chapter's preloaded views. Each key press also calls loadWaiting with the
 * chapters' page counts, so a chapter the turn started loading is measured before the next step.
 */
package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.store.order.BookShelfMain;
import com.calrovio.epub.store.order.ShelfTestSupport;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The two-page reader opened from the shelf in landscape with two pages set: the spread and its turns. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w891dp-h411dp-land")
public class ReflowTwoPageReadingTest {

    @Test
    public void opensOnTheFirstChapterWithTwoPagesSideBySide() throws Exception {
        BookShelfMain shelf = ReaderTestSupport.startShelf();
        // The landscape qualifiers make the orientation helper report landscape, the case in which
        // the launcher can choose two pages.
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, DeviceUtils.getOrientationBySize(shelf));
        Intent open = TwoPageTestSupport.tapTestBook(shelf);
        assertEquals(ReflowBookTwoPage.class.getName(), open.getComponent().getClassName());
        ReflowBookTwoPage reader = TwoPageTestSupport.open(TwoPageTestSupport.startReader(open).get());

        ReflowWebView left = reader.getCurrentLeftView();
        ReflowWebView right = reader.getCurrentRightView();
        assertEquals("ch1.xhtml", TwoPageTestSupport.file(left));
        assertEquals("ch1.xhtml", TwoPageTestSupport.file(right));
        assertEquals(View.VISIBLE, left.getVisibility());
        assertEquals(View.VISIBLE, right.getVisibility());
        // The two views sit in the left and right page containers.
        assertEquals(R.id.webview_parent_left, ((View) left.getParent()).getId());
        assertEquals(R.id.webview_parent_right, ((View) right.getParent()).getId());
        // The book's first spread: the blank page before page 1 on the left (scrolled one page
        // before the chapter), page 1 on the right.
        assertEquals(0, left.pageState2.spineIndex);
        assertEquals(0, left.pageState2.page);
        // Page 0 is one page before page 1, whose scroll is 0, so the left view sits at minus one
        // width.
        assertEquals(-left.getWidth(), left.getScrollX());
        assertEquals(0, right.pageState2.spineIndex);
        assertEquals(1, right.pageState2.page);
    }

    @Test
    public void volumeKeysTurnSpreadsIntoTheNextChapterAndBack() throws Exception {
        ReflowBookTwoPage reader = TwoPageTestSupport.openTestBook();
        ReflowWebView left = reader.getCurrentLeftView();
        ReflowWebView right = reader.getCurrentRightView();

        press(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        // Two consecutive pages: 2 on the left, 3 on the right.
        assertEquals(left, reader.getCurrentLeftView());
        assertEquals(2, left.pageState2.page);
        // Page 2 is at 1 × width and page 3 at 2 × width, with both views scrolled within ch1.
        assertEquals(left.getWidth(), left.getScrollX());
        assertEquals(3, right.pageState2.page);
        assertEquals(2 * right.getWidth(), right.getScrollX());

        // The last spread of the first chapter: the next one is the second chapter's, preloaded.
        press(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        // ch1's three pages are used up, so both sides move to new view objects that hold ch2.
        assertNotSame(left, reader.getCurrentLeftView());
        assertNotSame(right, reader.getCurrentRightView());
        assertEquals(1, reader.getCurrentLeftView().pageState2.spineIndex);
        assertEquals(1, reader.getCurrentLeftView().pageState2.page);
        assertEquals(1, reader.getCurrentRightView().pageState2.spineIndex);
        assertEquals(2, reader.getCurrentRightView().pageState2.page);
        assertEquals("ch2.xhtml", TwoPageTestSupport.file(reader.getCurrentLeftView()));

        // Going back returns the original ch1 views, still at pages 2 and 3.
        press(reader, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(left, reader.getCurrentLeftView());
        assertEquals(0, reader.getCurrentLeftView().pageState2.spineIndex);
        assertEquals(2, left.pageState2.page);
        assertEquals(3, reader.getCurrentRightView().pageState2.page);
    }

    @Test
    public void theBooksLastSpreadAndBackToItsFirstShowBlankPagesBeyondTheBook() throws Exception {
        ReflowBookTwoPage reader = TwoPageTestSupport.openTestBook();
        // The three presses show ch1 pages 2 and 3, then ch2 pages 1 and 2, then ch3 pages 1 and
        // 2.
        for (int i = 0; i < 3; i++) {
            press(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        }
        // The last spread (ch3 pages 1 and 2): the spare right view is the blank page after the book.
        assertEquals("ch3.xhtml", TwoPageTestSupport.file(reader.getCurrentLeftView()));
        // A press on the last spread shows the last-page toast and leaves the spread where it is.
        press(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(reader.getString(R.string.msg_page_last), ShadowToast.getTextOfLatestToast());
        assertEquals(2, reader.getCurrentRightView().pageState2.page);

        // Three presses back give ch2, then ch1 pages 2 and 3, then the opening spread.
        for (int i = 0; i < 3; i++) {
            press(reader, KeyEvent.KEYCODE_VOLUME_UP);
        }
        // The spare left view that held a chapter is now the blank page before the book (state 3,
        // no chapter position); page 1 of ch1 on the right.
        ReflowWebView left = reader.getCurrentLeftView();
        assertEquals(3, left.pageState);
        assertEquals(-1, left.getSpineIndex());
        // The blank page names no file.
        assertEquals("", TwoPageTestSupport.file(left));
        assertEquals(View.VISIBLE, left.getVisibility());
        assertEquals("ch1.xhtml", TwoPageTestSupport.file(reader.getCurrentRightView()));
        assertEquals(0, reader.getCurrentRightView().pageState2.spineIndex);
        assertEquals(1, reader.getCurrentRightView().pageState2.page);

        // Forward from the blank page lands on ch1 pages 2 and 3, the same as from the first
        // opening.
        press(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals("ch1.xhtml", TwoPageTestSupport.file(reader.getCurrentLeftView()));
        assertEquals(2, reader.getCurrentLeftView().pageState2.page);
        assertEquals(3, reader.getCurrentRightView().pageState2.page);
    }

    @Test
    public void volumeUpOnTheEndSpreadGoesBackToTheSpreadBefore() throws Exception {
        BookShelfMain shelf = ReaderTestSupport.startShelf();
        // Copies the three shared chapters into a four-slot array and fills the last slot with a
        // fourth chapter.
        String[][] chapters = Arrays.copyOf(ReaderTestSupport.chapters(), 4);
        chapters[3] = new String[] {"The Return", "<h1>The Return</h1><p>By noon every boat was home.</p>"};
        // Imported with an empty direction string and no stylesheet, unlike the right-to-left and
        // vertical books in the other tests.
        ShelfTestSupport.importBook(shelf, "lamps.epub", "The Four Lamps", "Ada Quill", "", null, chapters);
        PreferenceStore.setPageConfig(shelf, 3);
        // Page counts by chapter are 3, 1, 4 and 2, ten pages in all.
        int[] pages = {3, 1, 4, 2};
        ReflowBookTwoPage reader = TwoPageTestSupport.open(
                TwoPageTestSupport.startReader(ReaderTestSupport.tapBook(shelf, "The Four Lamps")).get(), pages);
        // With a blank page first, the spreads are (blank, c1p1), (c1p2, c1p3), (c2p1, c3p1),
        // (c3p2, c3p3), (c3p4, c4p1) and (c4p2, blank). Five presses reach the last one, and a
        // spread straddles two chapters whenever a chapter ends on a left page.
        for (int i = 0; i < 5; i++) {
            press(reader, KeyEvent.KEYCODE_VOLUME_DOWN, pages);
        }
        // The end spread: chapter 4's page 2 on the left, the blank page after the book (state 4).
        assertEquals("ch4.xhtml", TwoPageTestSupport.file(reader.getCurrentLeftView()));
        assertEquals(2, reader.getCurrentLeftView().pageState2.page);
        assertEquals(4, reader.getCurrentRightView().pageState);

        // Back from the end spread gives (c3p4, c4p1): ch3's last page on the left and ch4's first
        // on the right.
        press(reader, KeyEvent.KEYCODE_VOLUME_UP, pages);
        assertEquals("ch3.xhtml", TwoPageTestSupport.file(reader.getCurrentLeftView()));
        assertEquals(4, reader.getCurrentLeftView().pageState2.page);
        assertEquals("ch4.xhtml", TwoPageTestSupport.file(reader.getCurrentRightView()));
        assertEquals(1, reader.getCurrentRightView().pageState2.page);
    }

    @Test
    public void volumeUpOnTheFirstSpreadShowsTheFirstPageMessage() throws Exception {
        ReflowBookTwoPage reader = TwoPageTestSupport.openTestBook();
        // On the opening spread, going back shows the first-page toast and leaves pages 0 and 1 in
        // place.
        press(reader, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(reader.getString(R.string.msg_page_first), ShadowToast.getTextOfLatestToast());
        assertEquals(0, reader.getCurrentLeftView().pageState2.page);
        assertEquals(1, reader.getCurrentRightView().pageState2.page);
    }

    @Test
    public void tapsAtTheOuterEdgesTurnTheSpread() throws Exception {
        ReflowBookTwoPage reader = TwoPageTestSupport.openTestBook();
        ReflowWebView left = reader.getCurrentLeftView();
        ReflowWebView right = reader.getCurrentRightView();

        // In this left-to-right book, 95% of the right view's width is the screen's outer right
        // edge, and a tap there turns forward.
        ReaderTestSupport.tap(right, right.getWidth() * 0.95f);
        assertEquals(2, left.pageState2.page);
        assertEquals(3, right.pageState2.page);

        // Back to the first spread: the left side turns to the preload view of the page before
        // the book (blank, state 3); page 1 on the right.
        ReaderTestSupport.tap(left, left.getWidth() * 0.05f);
        assertNotSame(left, reader.getCurrentLeftView());
        assertEquals(3, reader.getCurrentLeftView().pageState);
        assertEquals(1, right.pageState2.page);
    }

    @Test
    public void swipesTurnTheSpread() throws Exception {
        ReflowBookTwoPage reader = TwoPageTestSupport.openTestBook();
        ReflowWebView left = reader.getCurrentLeftView();

        // A leftward drag from 70% to 20% of the width turns forward.
        ReaderTestSupport.swipe(left, left.getWidth() * 0.7f, left.getWidth() * 0.2f);
        assertEquals(2, left.pageState2.page);

        // The reverse drag goes back to the opening spread, whose left side is the blank page.
        ReaderTestSupport.swipe(left, left.getWidth() * 0.2f, left.getWidth() * 0.7f);
        assertEquals(1, reader.getCurrentRightView().pageState2.page);
        assertEquals(3, reader.getCurrentLeftView().pageState);
    }

    @Test
    public void droppingTheSeekBarOnAChapterOpensItsFirstSpread() throws Exception {
        ReflowBookTwoPage reader = TwoPageTestSupport.openTestBook();
        SeekBar bar = reader.findViewById(R.id.page_navi_seekbar);
        // The middle tap shows the menus that hold the page seek bar.
        ReaderTestSupport.tapMiddle(reader.getCurrentRightView());

        // Three chapters, no page totals yet: the middle of the bar is the second chapter.
        float y = bar.getHeight() / 2f;
        // All three events share one down time because they form a single gesture.
        long down = SystemClock.uptimeMillis();
        // The finger goes down near the left end, moves to the middle and lifts there; the drop
        // point, not the start, chooses the chapter.
        ShelfTestSupport.touch(bar, down, MotionEvent.ACTION_DOWN, bar.getWidth() / 10f, y);
        ShelfTestSupport.touch(bar, down, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f, y);
        ShelfTestSupport.touch(bar, down, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y);
        // Opening another chapter takes longer than a turn, hence the 2000 ms settle, after which
        // open loads the new views.
        ReaderTestSupport.settle(2000);
        TwoPageTestSupport.open(reader);

        assertEquals("ch2.xhtml", TwoPageTestSupport.file(reader.getCurrentLeftView()));
        assertEquals(1, reader.getCurrentLeftView().pageState2.page);
        assertEquals("ch2.xhtml", TwoPageTestSupport.file(reader.getCurrentRightView()));
        assertEquals(2, reader.getCurrentRightView().pageState2.page);
        assertEquals(View.VISIBLE, reader.getCurrentLeftView().getVisibility());
        assertEquals(View.VISIBLE, reader.getCurrentRightView().getVisibility());
    }

    static void press(ReflowBookTwoPage reader, int keyCode) {
        press(reader, keyCode, TwoPageTestSupport.TEST_BOOK_PAGES);
    }

    /** press for a book whose chapter N has chapterPages[N - 1] pages. */
    static void press(ReflowBookTwoPage reader, int keyCode, int[] chapterPages) {
        // Calls onKeyDown directly with a down event, and no up event follows.
        reader.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // The settle lets the turn run, and loadWaiting then measures any views that began loading
        // a chapter during it, using the given page counts.
        ReaderTestSupport.settle(700);
        TwoPageTestSupport.loadWaiting(reader, chapterPages);
    }
}
