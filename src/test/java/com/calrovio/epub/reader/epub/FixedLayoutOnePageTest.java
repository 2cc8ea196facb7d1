/*
 * Checks that the portrait one-page reader opens at p1 and turns pages with the volume keys and
 * with swipes. Each turn is checked by both the spine index and the file loaded in leftWebView.
 */
package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Portrait: the fixed one-page reader shows the current page and turns pages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class FixedLayoutOnePageTest {

    @Test
    public void showsTheFirstPageAndTurnsPagesByKeys() throws Exception {
        FixedLayoutBookOnePage reader = FixedTestSupport.startOnePage(FixedTestSupport.tapFixedBook("none")).get();
        assertEquals("p1.xhtml", FixedTestSupport.file(reader.leftWebView));

        // Volume down turns forward and volume up turns back; 1500 ms lets each turn load.
        reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        ReaderTestSupport.settle(1500);
        assertEquals(1, reader.bookInfo.spineIndex);
        assertEquals("p2.xhtml", FixedTestSupport.file(reader.leftWebView));

        reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        ReaderTestSupport.settle(1500);
        assertEquals(0, reader.bookInfo.spineIndex);
        assertEquals("p1.xhtml", FixedTestSupport.file(reader.leftWebView));
    }

    @Test
    public void aSwipeOnThePageTurnsForwardAndBack() throws Exception {
        FixedLayoutBookOnePage reader = FixedTestSupport.startOnePage(FixedTestSupport.tapFixedBook("none")).get();
        // The swipe with arguments 300 then 50 turns forward to p2, and the reverse, 50 then 300,
        // turns back to p1.
        FixedTestSupport.swipe(reader.leftWebView, 300, 50);
        assertEquals(1, reader.bookInfo.spineIndex);
        assertEquals("p2.xhtml", FixedTestSupport.file(reader.leftWebView));

        FixedTestSupport.swipe(reader.leftWebView, 50, 300);
        assertEquals(0, reader.bookInfo.spineIndex);
        assertEquals("p1.xhtml", FixedTestSupport.file(reader.leftWebView));
    }
}
