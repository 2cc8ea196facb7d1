/*
 * Checks the off-screen page-image run and the thumbnail strip. startOnePageWithImages and
 * startTwoPageWithImages return only after the run, so each of the four pages has a non-empty
 * image file, named by a zero-based index under opfDir. The strip has one child per page in the
 * one-page reader and one per spread in the two-page reader. Tapping a thumbnail turns the reader
 * there and updates the "n / 4" label and curlView's index.
 */
package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.stubs.ShadowFixedPageWebView;

import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The off-screen page-image run writes each page's image; the thumbnail strip and page number show them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp", shadows = ShadowFixedPageWebView.class)
public class FixedLayoutPageImageTest {

    @Test
    public void theRunWritesEachPageImageAndTheStripShowsThem() throws Exception {
        FixedLayoutBookOnePage reader = FixedTestSupport.startOnePageWithImages(FixedTestSupport.tapFixedBook("none")).get();
        for (int i = 0; i < FixedTestSupport.PAGES.length; i++) {
            // The file name ends with the zero-based page index, 0 to 3.
            File image = new File(reader.bookInfo.opfDir + "/k01320cgiceestd71ebf2nd/in6b0fiedfald26" + i);
            assertTrue(image.getPath(), image.length() > 0);
        }
        ViewGroup strip = reader.findViewById(R.id.page_navi_image_list);
        assertEquals(FixedTestSupport.PAGES.length, strip.getChildCount());
        assertEquals("1 / 4", ((TextView) reader.findViewById(R.id.page_navi_page_number)).getText().toString());
        assertEquals(1, reader.curlView.getCurrentIndex());

        // Child 2 is the third page; tapping it gives spine index 2, p3.xhtml and the label "3 /
        // 4".
        strip.getChildAt(2).findViewById(R.id.thumbnail_group).performClick();
        ReaderTestSupport.settle(1500);
        assertEquals(2, reader.bookInfo.spineIndex);
        assertEquals("p3.xhtml", FixedTestSupport.file(reader.leftWebView));
        assertEquals("3 / 4", ((TextView) reader.findViewById(R.id.page_navi_page_number)).getText().toString());
        assertEquals(2, reader.curlView.getCurrentIndex());
    }

    @Test
    @Config(qualifiers = "w891dp-h411dp-land")
    public void theTwoPageStripShowsTheSpreadsAndJumpsToOne() throws Exception {
        FixedLayoutBook reader = FixedTestSupport.startTwoPageWithImages(FixedTestSupport.tapFixedBook("auto")).get();
        for (int i = 0; i < FixedTestSupport.PAGES.length; i++) {
            assertTrue(new File(reader.bookInfo.opfDir + "/k01320cgiceestd71ebf2nd/in6b0fiedfald26" + i).length() > 0);
        }
        ViewGroup strip = reader.findViewById(R.id.page_navi_image_list);
        // Four pages make three spreads (p1 alone, p2/p3, p4), so the strip has three children.
        assertEquals(3, strip.getChildCount());
        assertEquals("1 / 4", ((TextView) reader.findViewById(R.id.page_navi_page_number)).getText().toString());
        assertEquals(1, reader.curlView.getCurrentIndex());

        // Child 1 is the spread p2/p3; the label then shows the right page's number, "3 / 4".
        strip.getChildAt(1).findViewById(R.id.thumbnail_group).performClick();
        ReaderTestSupport.settle(1500);
        assertEquals("p2.xhtml", FixedTestSupport.file(reader.webViewLeft));
        assertEquals("p3.xhtml", FixedTestSupport.file(reader.webViewRight));
        assertEquals("3 / 4", ((TextView) reader.findViewById(R.id.page_navi_page_number)).getText().toString());
        assertEquals(2, reader.curlView.getCurrentIndex());
    }
}
