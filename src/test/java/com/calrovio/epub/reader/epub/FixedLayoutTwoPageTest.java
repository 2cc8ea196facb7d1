/*
 * Checks that a fixed book with rendition:spread "auto", tapped on the shelf in landscape, opens
 * FixedLayoutBook with the cover page p1 alone in the right web view. A volume-down key must then
 * turn to the next spread, with p2 on the left and p3 on the right.
 */
package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.KeyEvent;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Landscape: a fixed book with spreads opens in the two-page reader, which shows and turns spreads. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w891dp-h411dp-land")
public class FixedLayoutTwoPageTest {

    @Test
    public void showsTheSpreadAndTurnsSpreadsByKeys() throws Exception {
        Intent open = FixedTestSupport.tapFixedBook("auto");
        assertEquals(FixedLayoutBook.class.getName(), open.getComponent().getClassName());
        FixedLayoutBook reader = Robolectric.buildActivity(FixedLayoutBook.class, open).setup().get();
        ReaderTestSupport.settle(2000);
        assertEquals("p1.xhtml", FixedTestSupport.file(reader.webViewRight));

        // onKeyDown is called directly rather than dispatched through the window, and the 1500 ms
        // wait lets both pages of the new spread load.
        reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        ReaderTestSupport.settle(1500);
        assertEquals("p2.xhtml", FixedTestSupport.file(reader.webViewLeft));
        assertEquals("p3.xhtml", FixedTestSupport.file(reader.webViewRight));
    }
}
