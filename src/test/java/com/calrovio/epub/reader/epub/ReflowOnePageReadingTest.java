/*
 * Opens the test book in the one-page reader and turns pages with volume keys, taps, swipes and
 * the page seek bar. Each result is read from the current web view's pageState2 and its horizontal
 * scroll. Most tests first call answerPageRange so that the page knows its chapter's page count
 * before any turn. Chapter changes use loadPreloadedPage or loadCurrentPage to complete the next
 * chapter's load in place of the web engine. Page n sits at a scrollX of (n-1) view widths, so
 * page 3 is two widths across.
 */
package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.store.order.ShelfTestSupport;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The one-page reader opened from the shelf: the first chapter, its pages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ReflowOnePageReadingTest {

    @Test
    public void opensOnTheFirstPageOfTheFirstChapter() throws Exception {
        ReflowBookOnePage reader = ReaderTestSupport.openTestBook(3);
        ReflowWebView current = reader.getCurrentWebView();

        // Before any range answer, the reader has already loaded ch1 with its text into the
        // current view, made the view visible, and set it at page 1 of 3 with scroll 0.
        assertTrue(shadowOf(current).getLastLoadDataWithBaseURL().baseUrl.endsWith("/OEBPS/ch1.xhtml"));
        assertTrue(shadowOf(current).getLastLoadDataWithBaseURL().data.contains("Every evening the keeper"));
        assertEquals(View.VISIBLE, current.getVisibility());
        assertEquals(1, current.pageState2.page);
        assertEquals(3, current.getSpineTotalPage());
        assertEquals(0, current.getScrollX());
    }

    @Test
    public void showsThePageWithinItsChapterOnceThePageReportsItsRange() throws Exception {
        ReflowBookOnePage reader = ReaderTestSupport.openTestBook(3);
        ReaderTestSupport.answerPageRange(reader.getCurrentWebView());

        // Once the range is known, the page label reads the page within the chapter over the
        // chapter's total. The title label still holds the msg_title_will_appear_after_pagenation
        // text.
        assertEquals("1/3", text(reader, R.id.page_in_spine));
        assertEquals(reader.getString(R.string.msg_title_will_appear_after_pagenation), text(reader, R.id.toc_text));
    }

    @Test
    public void volumeKeysTurnPagesIntoTheNextChapterAndBackToTheFirstPage() throws Exception {
        ReflowBookOnePage reader = ReaderTestSupport.openTestBook(3);
        ReaderTestSupport.answerPageRange(reader.getCurrentWebView());
        // ch2 is loaded into the preloaded view with two pages, so the turn past page 3 has a view
        // to switch to.
        ReflowWebView second = ReaderTestSupport.loadPreloadedPage(reader, "ch2.xhtml", 2);

        press(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        press(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(3, reader.getCurrentWebView().pageState2.page);
        // Two turns from page 1 reach page 3, which is scrolled two view widths across.
        assertEquals(2 * reader.getCurrentWebView().getWidth(), reader.getCurrentWebView().getScrollX());

        press(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        // The third turn leaves ch1 and makes the preloaded view current, at spine index 1 and its
        // page 1.
        assertEquals(second, reader.getCurrentWebView());
        assertEquals(1, second.pageState2.spineIndex);
        assertEquals(1, second.pageState2.page);

        // Three turns back go from ch2 page 1 to ch1 pages 3, 2 and 1 with no toast. Only the
        // fourth press, past the book's first page, shows the first-page message.
        for (int i = 0; i < 3; i++) {
            press(reader, KeyEvent.KEYCODE_VOLUME_UP);
        }
        assertEquals(0, reader.getCurrentWebView().pageState2.spineIndex);
        assertEquals(1, reader.getCurrentWebView().pageState2.page);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        press(reader, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(reader.getString(R.string.msg_page_first), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void droppingThePageSeekBarOnAChapterOpensIt() throws Exception {
        ReflowBookOnePage reader = ReaderTestSupport.openTestBook(3);
        ReaderTestSupport.answerPageRange(reader.getCurrentWebView());
        SeekBar bar = reader.findViewById(R.id.page_navi_seekbar);

        // The drag starts at a tenth of the bar and drops at its middle, which selects spine index
        // 1. The long settle lets the reader begin that chapter before loadCurrentPage completes
        // it with two pages.
        drag(bar, bar.getWidth() / 2f);
        ReaderTestSupport.settle(2000);
        ReflowWebView current = ReaderTestSupport.loadCurrentPage(reader, 2);

        assertTrue(shadowOf(current).getLastLoadDataWithBaseURL().baseUrl.endsWith("/OEBPS/ch2.xhtml"));
        assertEquals(1, current.pageState2.spineIndex);
        assertEquals(1, current.pageState2.page);
    }

    @Test
    public void tapsNearTheRightAndLeftEdgesTurnToTheNextAndPreviousPage() throws Exception {
        ReflowBookOnePage reader = ReaderTestSupport.openTestBook(3);
        ReflowWebView page = reader.getCurrentWebView();
        ReaderTestSupport.answerPageRange(page);

        // A tap at 90 percent of the width counts as the right edge and one at 10 percent as the
        // left. On a 400 px page the first tap lands at x 360 and scrolls to 400.
        ReaderTestSupport.tap(page, page.getWidth() * 0.9f);
        assertEquals(2, page.pageState2.page);
        assertEquals(page.getWidth(), page.getScrollX());

        ReaderTestSupport.tap(page, page.getWidth() * 0.1f);
        assertEquals(1, page.pageState2.page);
        assertEquals(0, page.getScrollX());
    }

    @Test
    public void swipesLeftAndRightTurnToTheNextAndPreviousPage() throws Exception {
        ReflowBookOnePage reader = ReaderTestSupport.openTestBook(3);
        ReflowWebView page = reader.getCurrentWebView();
        ReaderTestSupport.answerPageRange(page);

        // A swipe from 70 to 30 percent of the width moves leftward and turns forward; the reverse
        // swipe turns back.
        ReaderTestSupport.swipe(page, page.getWidth() * 0.7f, page.getWidth() * 0.3f);
        assertEquals(2, page.pageState2.page);
        assertEquals(page.getWidth(), page.getScrollX());

        ReaderTestSupport.swipe(page, page.getWidth() * 0.3f, page.getWidth() * 0.7f);
        assertEquals(1, page.pageState2.page);
        assertEquals(0, page.getScrollX());
    }

    @Test
    public void turningPastTheLastPageOfTheBookShowsTheLastPageMessage() throws Exception {
        // Here the first chapter counts one page, so every volume-down leaves its chapter. Each
        // next chapter is preloaded before the press that reaches it.
        ReflowBookOnePage reader = ReaderTestSupport.openTestBook(1);
        ReaderTestSupport.answerPageRange(reader.getCurrentWebView());
        ReaderTestSupport.loadPreloadedPage(reader, "ch2.xhtml", 1);
        press(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        ReflowWebView last = ReaderTestSupport.loadPreloadedPage(reader, "ch3.xhtml", 1);
        press(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(last, reader.getCurrentWebView());
        assertEquals(2, last.pageState2.spineIndex);
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        // On the last chapter's last page, a further press keeps the same view and shows the
        // last-page message.
        press(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(last, reader.getCurrentWebView());
        assertEquals(reader.getString(R.string.msg_page_last), ShadowToast.getTextOfLatestToast());
    }

    private static String text(ReflowBookOnePage reader, int id) {
        return ((TextView) reader.findViewById(id)).getText().toString();
    }

    private static void press(ReflowBookOnePage reader, int keyCode) {
        // Calls onKeyDown directly, with no key-up, then settles 700 ms so the turn's queued work
        // runs before the next press.
        reader.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        ReaderTestSupport.settle(700);
    }

    private static void drag(SeekBar bar, float x) {
        float y = bar.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Down at a tenth of the width, one move to x, and up at x. All share one down time, so
        // the bar sees a single drag.
        ShelfTestSupport.touch(bar, down, MotionEvent.ACTION_DOWN, bar.getWidth() / 10f, y);
        ShelfTestSupport.touch(bar, down, MotionEvent.ACTION_MOVE, x, y);
        ShelfTestSupport.touch(bar, down, MotionEvent.ACTION_UP, x, y);
        ReaderTestSupport.settle(300);
    }
}
