/*
 * Opens FixedTocList from the list button of the fixed one-page and two-page readers and checks
 * its shelf and contents tabs, the saved last tab, and that a chosen row or shelf page sends the
 * reader to that page. Each test takes the intent the reader started, builds the list activity
 * from it with openList and acts on it. It then hands the list's result code and result intent
 * back to the reader with receiveResult, waits, and checks which file the reader's web view
 * loaded. The readers are started through the page-image run, so every page has been captured
 * before the list opens.
 */
package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.stubs.ShadowFixedPageWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** FixedTocList from the reader's list button: the page-shelf and contents tabs, the last tab kept, a row's jump. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp", shadows = ShadowFixedPageWebView.class)
public class FixedLayoutTocListTest {

    @Test
    public void theTabsShowTheShelfAndTheContentsAndARowJumpsToItsPage() throws Exception {
        // Spread "none" sends the tap to the one-page fixed reader.
        FixedLayoutBookOnePage reader = FixedTestSupport.startOnePageWithImages(FixedTestSupport.tapFixedBook("none")).get();
        reader.findViewById(R.id.top_menu_list).performClick();
        Intent open = shadowOf(reader).getNextStartedActivity();
        FixedTocList list = openList(open);

        ListView shelf = list.findViewById(R.id.fixed_toc_shelf_listview);
        ListView contents = list.findViewById(R.id.fixed_toc_listview);
        assertEquals(View.VISIBLE, shelf.getVisibility());
        // The shelf tab shows first with a single row; the later tests find the page buttons
        // shelf_page_n inside that row, child 0.
        assertEquals(1, shelf.getAdapter().getCount());

        // Tapping the contents tab must hide the shelf, show one contents entry per PAGES item
        // from the nav document, and store 1 as the last tab clicked.
        list.findViewById(R.id.toc_btn).performClick();
        ReaderTestSupport.settle(300);
        assertEquals(View.VISIBLE, contents.getVisibility());
        assertEquals(View.GONE, shelf.getVisibility());
        assertEquals(1, PreferenceStore.getTocLastButtonClick(list));
        assertEquals(FixedTestSupport.PAGES.length, contents.getAdapter().getCount());

        // After a configuration change, the contents tab must still be the one shown and its
        // button must still be selected.
        list.onConfigurationChanged(list.getResources().getConfiguration());
        ReaderTestSupport.settle(300);
        assertEquals(View.VISIBLE, contents.getVisibility());
        assertTrue(list.findViewById(R.id.toc_btn).isSelected());

        // Row 2 is the third nav entry, p3.xhtml. The list must finish on the click, and its
        // result must move the reader to spine index 2.
        shadowOf(contents).performItemClick(2);
        ReaderTestSupport.settle(300);
        assertTrue(list.isFinishing());
        // Robolectric does not hand a finished activity's result to its caller, so the code, the
        // result intent and the request intent are passed on by hand.
        shadowOf(reader).receiveResult(open, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        // The long wait lets the reader load the page it jumped to before its web view is read.
        ReaderTestSupport.settle(1500);
        assertEquals(2, reader.bookInfo.spineIndex);
        assertEquals("p3.xhtml", FixedTestSupport.file(reader.leftWebView));
    }

    @Test
    public void aPageOnTheShelfTabJumpsToIt() throws Exception {
        FixedLayoutBookOnePage reader = FixedTestSupport.startOnePageWithImages(FixedTestSupport.tapFixedBook("none")).get();
        reader.findViewById(R.id.top_menu_list).performClick();
        Intent open = shadowOf(reader).getNextStartedActivity();
        FixedTocList list = openList(open);
        ListView shelf = list.findViewById(R.id.fixed_toc_shelf_listview);
        // The fourth page button maps to spine index 3, p4.xhtml, counting the cover page as index
        // 0.
        shelf.getChildAt(0).findViewById(R.id.shelf_page_4).performClick();
        ReaderTestSupport.settle(300);
        assertTrue(list.isFinishing());
        shadowOf(reader).receiveResult(open, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        ReaderTestSupport.settle(1500);
        assertEquals(3, reader.bookInfo.spineIndex);
        assertEquals("p4.xhtml", FixedTestSupport.file(reader.leftWebView));
    }

    @Test
    @Config(qualifiers = "w891dp-h411dp-land")
    public void theTwoPageReadersShelfShowsSpreadsAndAPageJumpsToItsSpread() throws Exception {
        FixedLayoutBook reader = FixedTestSupport.startTwoPageWithImages(FixedTestSupport.tapFixedBook("auto")).get();
        reader.findViewById(R.id.top_menu_list).performClick();
        Intent open = shadowOf(reader).getNextStartedActivity();
        // The two-page reader marks its request with page mode 2 in the intent_page_mode extra.
        assertEquals(2, open.getIntExtra("intent_page_mode", 0));
        FixedTocList list = openList(open);
        ListView shelf = list.findViewById(R.id.fixed_toc_shelf_listview);
        assertEquals(View.VISIBLE, shelf.getVisibility());
        // Page 3 is the right half of the spread p2|p3, because the cover p1 stands alone on the
        // right of the first spread. Jumping to p3 therefore shows p2 on the left and p3 on the
        // right.
        shelf.getChildAt(0).findViewById(R.id.shelf_page_3).performClick();
        ReaderTestSupport.settle(300);
        assertTrue(list.isFinishing());
        shadowOf(reader).receiveResult(open, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        ReaderTestSupport.settle(1500);
        assertEquals("p2.xhtml", FixedTestSupport.file(reader.webViewLeft));
        assertEquals("p3.xhtml", FixedTestSupport.file(reader.webViewRight));
    }

    /** The contents list the reader started, built and laid out. */
    private static FixedTocList openList(Intent open) {
        // The intent is checked to target FixedTocList before the activity is built from it.
        // setup() and visible() lay the views out so that getChildAt works on the lists, and the
        // wait lets the tabs finish showing.
        assertEquals(FixedTocList.class.getName(), open.getComponent().getClassName());
        FixedTocList list = Robolectric.buildActivity(FixedTocList.class, open).setup().visible().get();
        ReaderTestSupport.settle(500);
        return list;
    }
}
