/*
 * Drives the SDK example's fixed-layout readers under Robolectric: the one-page screen in portrait
 * and the two-page screen in landscape, each on a book that SdkTestSupport writes and starts
 * through the example's start intent. Both tests call the same helpers in the same order. They
 * open a page from the TOC popup's ToC list, show the hidden bars with the menu key, open a page
 * from the Thumbnail list, toggle a bookmark across a page turn, and close with home. Page loads
 * are not real, so each test replays the engine's load callbacks after every jump. The helpers use
 * only the Activity and view ids, so one set serves both screens.
 */
package com.calrovio.epub.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.calrovio.epub.lib.example.adapter.TocListAdapter;
import com.calrovio.epub.lib.example.epub.FixedLayoutOnePageEx;
import com.calrovio.epub.lib.example.epub.FixedLayoutTwoPageEx;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.epub.FixedLayoutBook;
import com.calrovio.epub.reader.epub.FixedLayoutBookOnePage;
import com.calrovio.epub.reader.epub.FixedTestSupport;
import com.calrovio.epub.reader.epub.FixedWebView;
import com.calrovio.epub.reader.epub.ReaderTestSupport;
import com.calrovio.epub.stubs.ShadowFixedPageWebView;
import com.calrovio.epub.stubs.ShadowInternalEPubDataProvider;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The example's fixed screens: the TOC popup's ToC and Thumbnail lists open their page (spread),
 * the reader's menu shows and hides the example's top and thumbnail bars, a page turn reaches the
 * bar's bookmark toggle, home closes the reader and tells the sync listener.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp", shadows = {ShadowInternalEPubDataProvider.class, ShadowFixedPageWebView.class})
public class SdkFixedControlsTest {

    @After
    public void restore() {
        // Runs after every test, failed ones included, and hands back what SdkTestSupport set up,
        // so each test starts from the same state.
        SdkTestSupport.restore();
    }

    /** The one-page screen: TOC row "Page 3" opens p3, Thumbnail row 1 opens p2; bars; a turn; home. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void onePageScreensTocBarsPageTurnAndHome() throws Exception {
        // The book is written with spread "none" as tides.epub and opened with images, so the
        // thumbnail rows have pictures to check.
        FixedLayoutOnePageEx reader = SdkTestSupport.startFixedWithImages(FixedLayoutOnePageEx.class,
                SdkTestSupport.startExample(SdkTestSupport.writeFixedBook(SdkTestSupport.booksDir(), "tides.epub", "none")));
        // The single page view is read from FixedLayoutBookOnePage's private field, because each
        // jump is checked by the file this view loaded.
        FixedWebView page = SdkTestSupport.field(reader, FixedLayoutBookOnePage.class, "leftWebView");
        // the engine's page loads are played: a loaded page reports itself to the example (layout, page, bookmark state)
        FixedTestSupport.pageLoaded(page);

        // List 0 is the ToC, and row 2 is "Page 3", so p3.xhtml must be loaded; the rows argument
        // is not checked for this list, hence 0.
        openFromToc(reader, 0, 0, 2);
        assertEquals("p3.xhtml", FixedTestSupport.file(page));
        // Each jump starts a new load, so the load is replayed before the next step reads the
        // page's state.
        FixedTestSupport.pageLoaded(page);
        // The TOC jump left the bars hidden, and openFromToc needs the TOC toggle on screen, so
        // the bars are shown again before the second jump.
        barsShowAgain(reader);
        // List 1 is the Thumbnail list: four rows, one per page, and row 1 opens the second page,
        // p2.xhtml.
        openFromToc(reader, 1, 4, 1);
        assertEquals("p2.xhtml", FixedTestSupport.file(page));
        FixedTestSupport.pageLoaded(page);

        // The replay is passed in so the shared helper can report each turned page the way this
        // screen loads it.
        turnPastABookmark(reader, () -> FixedTestSupport.pageLoaded(page));
        // Runs last, because its check of the sync events expects the bookmark made during the
        // turn.
        closeWithHome(reader);
    }

    /** The two-page screen (landscape): TOC row "Page 4" opens the last spread, Thumbnail row 1 the spread p2|p3; bars; a turn; home. */
    @Test
    @Config(qualifiers = "w891dp-h411dp-land")
    public void twoPageScreensTocBarsPageTurnAndHome() throws Exception {
        // The landscape qualifiers on this test override the class's portrait ones, and the book
        // is written with spread "auto".
        FixedLayoutTwoPageEx reader = SdkTestSupport.startFixedWithImages(FixedLayoutTwoPageEx.class,
                SdkTestSupport.startExample(SdkTestSupport.writeFixedBook(SdkTestSupport.booksDir(), "tides-auto.epub", "auto")));
        // Both side views are private fields of FixedLayoutBook, read so each jump can be checked
        // on the left and the right.
        FixedWebView left = SdkTestSupport.field(reader, FixedLayoutBook.class, "webViewLeft");
        FixedWebView right = SdkTestSupport.field(reader, FixedLayoutBook.class, "webViewRight");
        // the engine's loads of both sides (a blank side too) are played: the spread reports itself to the example
        Runnable spreadLoaded = () -> {
            for (FixedWebView view : new FixedWebView[] {left, right}) {
                // Every side reports a finished load, a blank side too, and the spread settles
                // only after both have reported.
                shadowOf(view).getWebViewClient().onPageFinished(view, "about:blank");
            }
            ReaderTestSupport.settle(500);
        };
        spreadLoaded.run();

        // ToC row 3 is "Page 4", and the spread it opens has p4.xhtml on its left side.
        openFromToc(reader, 0, 0, 3);
        assertEquals("p4.xhtml", FixedTestSupport.file(left));
        spreadLoaded.run();
        barsShowAgain(reader);
        // In two pages the Thumbnail list has one row per spread, three here, and row 1 is the
        // spread p2|p3 checked below.
        openFromToc(reader, 1, 3, 1);
        assertEquals(Arrays.asList("p2.xhtml", "p3.xhtml"), Arrays.asList(FixedTestSupport.file(left), FixedTestSupport.file(right)));
        spreadLoaded.run();

        turnPastABookmark(reader, spreadLoaded);
        closeWithHome(reader);
    }

    /**
     * The top bar's TOC toggle shows the popup; its list (0 ToC, 1 Thumbnail: the pages' images,
     * in two pages by spread) is chosen, it has that many rows, the row is tapped and the popup closes.
     */
    private static void openFromToc(Activity reader, int list, int rows, int row) throws Exception {
        // The toggle must be on screen, which is why barsShowAgain runs before the second call.
        ToggleButton toggle = reader.findViewById(R.id.btn_fixedlayout_menu_toc);
        assertTrue(toggle.isShown());
        toggle.performClick();
        ReaderTestSupport.settle(300);
        ((Spinner) reader.findViewById(R.id.spinner_toc_type)).setSelection(list);
        ReaderTestSupport.settle(300);
        ListView toc = SdkTestSupport.shownList(reader.getWindow().getDecorView(), TocListAdapter.class);
        if (list == 0) {
            assertEquals(Arrays.asList("Page 1", "Page 2", "Page 3", "Page 4"), SdkTestSupport.rows(toc, R.id.textview_toc_text));
        } else {
            assertEquals(rows, toc.getAdapter().getCount());
            // Building row's view checks that its left thumbnail got an image, not only that the
            // row exists.
            ImageView image = toc.getAdapter().getView(row, null, toc).findViewById(R.id.thumbnail_left);
            assertNotNull(image.getDrawable());
        }
        shadowOf(toc).performItemClick(row);
        // The long settle lets the jump finish before the popup is checked closed.
        ReaderTestSupport.settle(1500);
        assertFalse(toc.isShown());
    }

    /** The page turned from the TOC hid the reader's menu: the example's bars are hidden; the menu key shows the top and thumbnail bars. */
    private static void barsShowAgain(Activity reader) throws Exception {
        // The home button stands for the top bar, so its shown state is the bar's.
        View top = reader.findViewById(R.id.btn_fixedlayout_menu_home);
        assertFalse(top.isShown());
        assertFalse(SdkTestSupport.thumbnailBar(reader).isShown());
        // The menu key goes straight to the activity's onKeyDown, as the down event a device would
        // send.
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        ReaderTestSupport.settle(800);
        assertTrue(top.isShown());
        assertTrue(SdkTestSupport.thumbnailBar(reader).isShown());
        // Also checks that the top bar's buttons fit inside their parent at this screen size.
        ReaderTestSupport.assertButtonsFit(reader, (ViewGroup) top.getParent());
    }

    /** The bar's bookmark toggle marks the page; the page turned on clears it (onHighlight, then the new page's state), the way back shows it again. */
    private static void turnPastABookmark(Activity reader, Runnable loaded) throws Exception {
        ToggleButton bookmark = reader.findViewById(R.id.btn_fixedlayout_menu_bookmark);
        bookmark.performClick();
        ReaderTestSupport.settle(500);
        assertTrue(bookmark.isChecked());
        // Volume down turns forward a page; once the load is replayed, the new page reports no
        // bookmark and the toggle clears.
        reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        ReaderTestSupport.settle(1500);
        loaded.run();
        assertFalse(bookmark.isChecked());
        // Volume up returns to the marked page, whose reported state checks the toggle again.
        reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        ReaderTestSupport.settle(1500);
        loaded.run();
        assertTrue(bookmark.isChecked());
    }

    /** The bar's home closes the reader; the sync listener hears the closing position. */
    private static void closeWithHome(Activity reader) throws Exception {
        reader.findViewById(R.id.btn_fixedlayout_menu_home).performClick();
        ReaderTestSupport.settle(300);
        // The sync events hold everything since the reader started, so the bookmark created in
        // turnPastABookmark comes before the closing event.
        assertEquals(Arrays.asList("onBookmarkCreate", "onSyncBookClose"), SdkTestSupport.syncEvents());
        assertTrue(reader.isFinishing());
    }
}
