/*
 * Checks when the top bar (top_pannel_menu) and the page strip (page_move_menu) are shown or
 * hidden, in both fixed readers. Authoring command 110 toggles both together, while the menu key
 * brings back only the top bar. Taps are sent as a down and an up event through
 * ShelfTestSupport.touch, then ReaderTestSupport.settle lets the reader's delayed toggle run
 * before the visibility is read.
 */
package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.store.order.ShelfTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The bars command and a tap on the page hide and show the top bar and the page strip; the menu key shows the top bar; its buttons fit a portrait phone. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class FixedLayoutBarsTest {

    @Test
    public void theBarCommandHidesAndShowsTheBarsAndTheMenuKeyShowsThem() throws Exception {
        FixedLayoutBookOnePage reader = FixedTestSupport.startOnePage(FixedTestSupport.tapFixedBook("none")).get();
        // Both bars are visible as soon as the reader opens.
        assertEquals(View.VISIBLE, reader.findViewById(R.id.top_pannel_menu).getVisibility());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.page_move_menu).getVisibility());
        // The top bar's buttons must fit the 411dp portrait width.
        ReaderTestSupport.assertButtonsFit(reader, (ViewGroup) reader.findViewById(R.id.top_pannel_menu));

        FixedTestSupport.authoring(reader, 110, "");
        assertEquals(View.GONE, reader.findViewById(R.id.top_pannel_menu).getVisibility());
        assertEquals(View.GONE, reader.findViewById(R.id.page_move_menu).getVisibility());

        // The menu key, with both bars hidden, shows only the top bar; the strip stays GONE, and
        // 800 ms lets the change run.
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        ReaderTestSupport.settle(800);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.top_pannel_menu).getVisibility());
        assertEquals(View.GONE, reader.findViewById(R.id.page_move_menu).getVisibility());

        // Two toggles from this mixed state end with both bars shown; the page stays p1, so
        // command 110 never turns a page.
        FixedTestSupport.authoring(reader, 110, "");
        FixedTestSupport.authoring(reader, 110, "");
        assertEquals(View.VISIBLE, reader.findViewById(R.id.top_pannel_menu).getVisibility());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.page_move_menu).getVisibility());
        assertEquals("p1.xhtml", FixedTestSupport.file(reader.leftWebView));
    }

    @Test
    @Config(qualifiers = "w891dp-h411dp-land")
    public void theTwoPageReaderTakesTheBarCommand() throws Exception {
        // Spread "auto" in landscape opens the two-page reader, and the same command 110 toggles
        // both of its bars.
        FixedLayoutBook reader = FixedTestSupport.startTwoPage(FixedTestSupport.tapFixedBook("auto")).get();
        assertEquals(View.VISIBLE, reader.findViewById(R.id.top_pannel_menu).getVisibility());
        FixedTestSupport.authoring(reader, 110, "");
        assertEquals(View.GONE, reader.findViewById(R.id.top_pannel_menu).getVisibility());
        assertEquals(View.GONE, reader.findViewById(R.id.page_move_menu).getVisibility());
        FixedTestSupport.authoring(reader, 110, "");
        assertEquals(View.VISIBLE, reader.findViewById(R.id.top_pannel_menu).getVisibility());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.page_move_menu).getVisibility());
    }

    /** A tap on the page hides the bars and the next tap shows them (a double tap leaves them), in each fixed reader. */
    @Test
    public void aTapOnThePageHidesAndShowsTheBars() throws Exception {
        FixedLayoutBookOnePage reader = FixedTestSupport.startOnePage(FixedTestSupport.tapFixedBook("none")).get();
        FixedTestSupport.pageLoaded(reader.leftWebView);
        tapHidesThenShowsTheBars(reader, reader.leftWebView);
    }

    @Test
    @Config(qualifiers = "w891dp-h411dp-land")
    public void aTapOnTheTwoPageReadersPageHidesAndShowsTheBars() throws Exception {
        FixedLayoutBook reader = FixedTestSupport.startTwoPage(FixedTestSupport.tapFixedBook("auto")).get();
        // The right page is tapped because the first spread shows p1 on the right.
        FixedTestSupport.pageLoaded(reader.webViewRight);
        tapHidesThenShowsTheBars(reader, reader.webViewRight);
    }

    /**
     * Each tap settles 800 ms, well past the 250 ms delay of a single tap's toggle, so the toggle
     * has run before the bars are checked.
     */
    private static void tapHidesThenShowsTheBars(Activity reader, View page) {
        tap(page, 800);
        assertEquals(View.GONE, reader.findViewById(R.id.top_pannel_menu).getVisibility());
        assertEquals(View.GONE, reader.findViewById(R.id.page_move_menu).getVisibility());
        tap(page, 800);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.top_pannel_menu).getVisibility());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.page_move_menu).getVisibility());
        // a double tap leaves the bars: the first tap's toggle, due 250 ms after it, is dropped
        tap(page, 100);
        // The second tap comes 100 ms after the first, within the 250 ms window, so neither toggle
        // runs and the bars stay shown.
        tap(page, 200);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.top_pannel_menu).getVisibility());
    }

    /** A finger's tap in the middle of the page, then settle ms. */
    private static void tap(View page, long settle) {
        // The down and up events share one down time at the page's centre, so together they read
        // as a single quick tap.
        long down = SystemClock.uptimeMillis();
        ShelfTestSupport.touch(page, down, MotionEvent.ACTION_DOWN, page.getWidth() / 2f, page.getHeight() / 2f);
        ShelfTestSupport.touch(page, down, MotionEvent.ACTION_UP, page.getWidth() / 2f, page.getHeight() / 2f);
        ReaderTestSupport.settle(settle);
    }
}
