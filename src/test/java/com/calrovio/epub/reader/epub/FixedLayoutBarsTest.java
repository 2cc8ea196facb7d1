package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.view.View;

import com.calrovio.epub.reader.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The bars command hides and shows the top bar and the page strip; the menu key shows the top bar. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class FixedLayoutBarsTest {

    @Test
    public void theBarCommandHidesAndShowsTheBarsAndTheMenuKeyShowsThem() throws Exception {
        FixedLayoutBookOnePage reader = FixedTestSupport.startOnePage(FixedTestSupport.tapFixedBook("none")).get();
        assertEquals(View.VISIBLE, reader.findViewById(R.id.top_pannel_menu).getVisibility());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.page_move_menu).getVisibility());

        FixedTestSupport.authoring(reader, 110, "");
        assertEquals(View.GONE, reader.findViewById(R.id.top_pannel_menu).getVisibility());
        assertEquals(View.GONE, reader.findViewById(R.id.page_move_menu).getVisibility());

        reader.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        ReaderTestSupport.settle(800);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.top_pannel_menu).getVisibility());
        assertEquals(View.GONE, reader.findViewById(R.id.page_move_menu).getVisibility());

        FixedTestSupport.authoring(reader, 110, "");
        FixedTestSupport.authoring(reader, 110, "");
        assertEquals(View.VISIBLE, reader.findViewById(R.id.top_pannel_menu).getVisibility());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.page_move_menu).getVisibility());
        assertEquals("p1.xhtml", FixedTestSupport.file(reader.leftWebView));
    }

    @Test
    @Config(qualifiers = "w891dp-h411dp-land")
    public void theTwoPageReaderTakesTheBarCommand() throws Exception {
        FixedLayoutBook reader = FixedTestSupport.startTwoPage(FixedTestSupport.tapFixedBook("auto")).get();
        assertEquals(View.VISIBLE, reader.findViewById(R.id.top_pannel_menu).getVisibility());
        FixedTestSupport.authoring(reader, 110, "");
        assertEquals(View.GONE, reader.findViewById(R.id.top_pannel_menu).getVisibility());
        assertEquals(View.GONE, reader.findViewById(R.id.page_move_menu).getVisibility());
        FixedTestSupport.authoring(reader, 110, "");
        assertEquals(View.VISIBLE, reader.findViewById(R.id.top_pannel_menu).getVisibility());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.page_move_menu).getVisibility());
    }
}
