package com.calrovio.epub.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.ToggleButton;

import com.calrovio.epub.lib.example.adapter.TocListAdapter;
import com.calrovio.epub.lib.example.epub.ReflowScrollPageEx;
import com.calrovio.epub.lib.example.epub.ReflowTwoPageEx;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.epub.ReaderTestSupport;
import com.calrovio.epub.reader.epub.ReflowWebView;
import com.calrovio.epub.stubs.ShadowInternalEPubDataProvider;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The example's other screens: their top bar's bookmark toggle and TOC popup reach the reader through the lib's listeners. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp", shadows = {ShadowInternalEPubDataProvider.class})
public class SdkExampleScreensTest {

    @After
    public void restore() {
        SdkTestSupport.restore();
    }

    /** The two-page screen (landscape): the bookmark toggle marks the spread and takes the mark away; a TOC row opens its chapter on the left page. */
    @Test
    @Config(qualifiers = "w891dp-h411dp-land")
    public void twoPageScreenBookmarksAndJumpsFromTheToc() throws Exception {
        ReflowTwoPageEx reader = SdkTestSupport.openTwoPageExample();

        reader.findViewById(R.id.btn_reflow_menu_bookmark).performClick();
        ReaderTestSupport.settle(100);
        SdkTestSupport.answer(SdkTestSupport.currentLeft(reader), "ret_make_book_mark_range", "Every evening the keeper", "/4/4/1;0;/4/4/1;24", ReflowWebView.LAYOUT_SINGLE, "mark-1");
        assertEquals(Arrays.asList("0|The Harbour|Every evening the keeper|/4/4/1|24|mark-1"), ReaderTestSupport.bookmarks(reader, "lantern.epub"));
        assertTrue(((ToggleButton) reader.findViewById(R.id.btn_reflow_menu_bookmark)).isChecked());
        reader.findViewById(R.id.btn_reflow_menu_bookmark).performClick();
        ReaderTestSupport.settle(300);
        assertTrue(ReaderTestSupport.bookmarks(reader, "lantern.epub").isEmpty());

        reader.findViewById(R.id.btn_reflow_menu_toc).performClick();
        ReaderTestSupport.settle(300);
        ListView toc = SdkTestSupport.shownList(reader.getWindow().getDecorView(), TocListAdapter.class);
        shadowOf(toc).performItemClick(1);
        ReaderTestSupport.settle(500);
        assertTrue(shadowOf(SdkTestSupport.currentLeft(reader)).getLastLoadDataWithBaseURL().data.contains("In the ninth winter"));
    }

    /** The scroll screen: the bookmark toggle marks the screen and takes the mark away; a TOC row opens its chapter. */
    @Test
    public void scrollScreenBookmarksAndJumpsFromTheToc() throws Exception {
        ReflowScrollPageEx reader = SdkTestSupport.openScrollExample();

        reader.findViewById(R.id.btn_reflow_menu_bookmark).performClick();
        ReaderTestSupport.settle(100);
        SdkTestSupport.answer(SdkTestSupport.activeView(reader), "ret_make_book_mark_range", "Every evening the keeper", "/4/4/1;0;/4/4/1;24", ReflowWebView.LAYOUT_SINGLE, "mark-1");
        assertEquals(Arrays.asList("0|The Harbour|Every evening the keeper|/4/4/1|24|mark-1"), ReaderTestSupport.bookmarks(reader, "lantern.epub"));
        assertTrue(((ToggleButton) reader.findViewById(R.id.btn_reflow_menu_bookmark)).isChecked());
        reader.findViewById(R.id.btn_reflow_menu_bookmark).performClick();
        ReaderTestSupport.settle(300);
        assertTrue(ReaderTestSupport.bookmarks(reader, "lantern.epub").isEmpty());

        reader.findViewById(R.id.btn_reflow_menu_toc).performClick();
        ReaderTestSupport.settle(300);
        shadowOf(SdkTestSupport.shownList(reader.getWindow().getDecorView(), TocListAdapter.class)).performItemClick(1);
        ReaderTestSupport.settle(500);
        assertTrue(shadowOf(SdkTestSupport.activeView(reader)).getLastLoadDataWithBaseURL().data.contains("In the ninth winter"));
    }
}
