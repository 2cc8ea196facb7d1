/*
 * Robolectric tests of the example's fixed screens, where page images are rendered through
 * ShadowFixedPageWebView and turned into thumbnails. startFixedWithImages builds the screen from
 * the example's intent and runs the page images. exampleCache then lists the files written under
 * example_cache on external storage, and thumbnailBar returns the bar's view group. Each test
 * checks the file names, the count of thumbnails and their 150 px width, then clicks a thumbnail
 * and reads which page files the screen's page views show. The one-page screen keeps its view in
 * FixedLayoutBookOnePage.leftWebView, the two-page screen in FixedLayoutBook.webViewLeft and
 * webViewRight.
 */
package com.calrovio.epub.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.calrovio.epub.lib.example.epub.FixedLayoutOnePageEx;
import com.calrovio.epub.lib.example.epub.FixedLayoutTwoPageEx;
import com.calrovio.epub.reader.epub.FixedLayoutBook;
import com.calrovio.epub.reader.epub.FixedLayoutBookOnePage;
import com.calrovio.epub.reader.epub.FixedTestSupport;
import com.calrovio.epub.reader.epub.ReaderTestSupport;
import com.calrovio.epub.stubs.ShadowFixedPageWebView;
import com.calrovio.epub.stubs.ShadowInternalEPubDataProvider;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The example's fixed screens: the page-image run's thumbnails reach FileCacheWriter's folder and the thumbnail bar, whose thumbnails open their pages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp", shadows = {ShadowInternalEPubDataProvider.class, ShadowFixedPageWebView.class})
public class SdkExampleThumbnailTest {

    // Runs after each test so the written book, the cache files and other shared state never reach
    // the next test.
    @After
    public void restore() {
        SdkTestSupport.restore();
    }

    /**
     * The one-page screen: each page's thumbnail, 150 px wide as the example asks, is written as
     * example_cache/<book id>_<page file>.png; the bar shows the four in page order; the third opens p3.
     */
    @Test
    public void onePageScreenWritesThumbnailsAndItsBarOpensAPage() throws Exception {
        FixedLayoutOnePageEx reader = SdkTestSupport.startFixedWithImages(FixedLayoutOnePageEx.class,
                SdkTestSupport.startExample(SdkTestSupport.writeFixedBook(SdkTestSupport.booksDir(), "tides.epub", "none")));

        // Each name joins the book id, an underscore, the page file and .png: tides.epub + _ +
        // p1.xhtml + .png gives tides.epub_p1.xhtml.png. The list is in page order, p1 to p4.
        assertEquals(Arrays.asList("tides.epub_p1.xhtml.png", "tides.epub_p2.xhtml.png", "tides.epub_p3.xhtml.png", "tides.epub_p4.xhtml.png"),
                SdkTestSupport.exampleCache());
        // The file is decoded from disk, so the 150 px width is checked on what was written and
        // not only on the bar's bitmap.
        Bitmap written = BitmapFactory.decodeFile(new File(Environment.getExternalStorageDirectory(), "example_cache/tides.epub_p1.xhtml.png").getPath());
        assertEquals(150, written.getWidth());
        ViewGroup bar = SdkTestSupport.thumbnailBar(reader);
        assertTrue(bar.isShown());
        // One ImageView per page in FixedTestSupport.PAGES, each holding a bitmap 150 px wide.
        assertEquals(FixedTestSupport.PAGES.length, bar.getChildCount());
        for (int i = 0; i < bar.getChildCount(); i++) {
            assertEquals(150, ((BitmapDrawable) ((ImageView) bar.getChildAt(i)).getDrawable()).getBitmap().getWidth());
        }

        // Children are counted from zero, so child 2 is the third thumbnail and must open p3.
        bar.getChildAt(2).performClick();
        ReaderTestSupport.settle(1500);
        assertEquals("p3.xhtml", FixedTestSupport.file((WebView) SdkTestSupport.field(reader, FixedLayoutBookOnePage.class, "leftWebView")));
    }

    /** The two-page screen (landscape), its own thumbnail path: the same four thumbnails in the folder and the bar; the third opens its spread. */
    @Test
    @Config(qualifiers = "w891dp-h411dp-land")
    public void twoPageScreenWritesThumbnailsAndItsBarOpensASpread() throws Exception {
        FixedLayoutTwoPageEx reader = SdkTestSupport.startFixedWithImages(FixedLayoutTwoPageEx.class,
                SdkTestSupport.startExample(SdkTestSupport.writeFixedBook(SdkTestSupport.booksDir(), "tides-auto.epub", "auto")));

        assertEquals(Arrays.asList("tides-auto.epub_p1.xhtml.png", "tides-auto.epub_p2.xhtml.png", "tides-auto.epub_p3.xhtml.png", "tides-auto.epub_p4.xhtml.png"),
                SdkTestSupport.exampleCache());
        ViewGroup bar = SdkTestSupport.thumbnailBar(reader);
        assertTrue(bar.isShown());
        assertEquals(FixedTestSupport.PAGES.length, bar.getChildCount());
        // Index 3 is the last thumbnail, p4.
        assertEquals(150, ((BitmapDrawable) ((ImageView) bar.getChildAt(3)).getDrawable()).getBitmap().getWidth());

        // In this "auto" book the third thumbnail opens the spread that holds p3, with p2 on the
        // left and p3 on the right, as the two asserts read them.
        bar.getChildAt(2).performClick();
        ReaderTestSupport.settle(1500);
        assertEquals("p2.xhtml", FixedTestSupport.file((WebView) SdkTestSupport.field(reader, FixedLayoutBook.class, "webViewLeft")));
        assertEquals("p3.xhtml", FixedTestSupport.file((WebView) SdkTestSupport.field(reader, FixedLayoutBook.class, "webViewRight")));
    }
}
