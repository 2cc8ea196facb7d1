/*
 * Robolectric tests for the example's secondary screens: two-page and scroll reflow, and one-page
 * and two-page fixed. Each test builds a screen, clicks its top bar, and checks the bookmarks
 * stored for the book and the sync events recorded by SdkTestSupport. The reflow screens share
 * bookmarkOnOffAndTocJump, which gets its page view through PageOf so each screen names where its
 * shown page is. The fixed screens share toggleFixedBookmark. restore resets SdkTestSupport's
 * state after every test.
 */
package com.calrovio.epub.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.ToggleButton;

import android.content.Intent;

import com.calrovio.epub.lib.example.adapter.TocListAdapter;
import com.calrovio.epub.lib.example.epub.FixedLayoutOnePageEx;
import com.calrovio.epub.lib.example.epub.FixedLayoutTwoPageEx;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The example's other screens: their top bar's bookmark toggle and TOC popup reach the reader through the lib's listeners. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp", shadows = {ShadowInternalEPubDataProvider.class})
public class SdkExampleScreensTest {

    // Runs after every test, failing ones included, so a book, a file or recorded events never
    // carry over to the next test.
    @After
    public void restore() {
        SdkTestSupport.restore();
    }

    /** The two-page screen (landscape): the bookmark toggle marks the spread and takes the mark away; a TOC row opens its chapter on the left page. */
    @Test
    @Config(qualifiers = "w891dp-h411dp-land")
    public void twoPageScreenBookmarksAndJumpsFromTheToc() throws Exception {
        ReflowTwoPageEx reader = SdkTestSupport.openTwoPageExample();
        // The two-page screen hands over its left page, so the bookmark answer and the TOC check
        // both go to the left half of the spread.
        bookmarkOnOffAndTocJump(reader, () -> SdkTestSupport.currentLeft(reader));

        // home closes the book: the sync listener hears the closing position and the screen finishes
        reader.findViewById(R.id.btn_reflow_menu_home).performClick();
        // The 300 ms settle lets the close run before the sync events and the activity's finishing
        // state are read.
        ReaderTestSupport.settle(300);
        assertTrue(SdkTestSupport.syncEvents().contains("onSyncBookClose"));
        assertTrue(reader.isFinishing());
    }

    /** The scroll screen: the bookmark toggle marks the screen and takes the mark away; a TOC row opens its chapter. */
    @Test
    public void scrollScreenBookmarksAndJumpsFromTheToc() throws Exception {
        ReflowScrollPageEx reader = SdkTestSupport.openScrollExample();
        // The scroll screen hands over its active view, which is looked up again at each call of
        // the lambda.
        bookmarkOnOffAndTocJump(reader, () -> SdkTestSupport.activeView(reader));
    }

    /** The fixed one-page screen: the bookmark toggle stores the page's bookmark, tells the sync listener, and takes it away. */
    @Test
    public void fixedOnePageScreenBookmarksThePage() throws Exception {
        // The "none" book opens in the one-page fixed screen; the two-page test below writes an
        // "auto" book, one with spreads.
        Intent next = SdkTestSupport.startExample(SdkTestSupport.writeFixedBook(SdkTestSupport.booksDir(), "tides.epub", "none"));
        FixedLayoutOnePageEx reader = Robolectric.buildActivity(FixedLayoutOnePageEx.class, next).setup().get();
        ReaderTestSupport.settle(2000);
        toggleFixedBookmark(reader, "tides.epub");
    }

    /** The fixed two-page screen (landscape): the same for the spread. */
    @Test
    @Config(qualifiers = "w891dp-h411dp-land")
    public void fixedTwoPageScreenBookmarksTheSpread() throws Exception {
        Intent next = SdkTestSupport.startExample(SdkTestSupport.writeFixedBook(SdkTestSupport.booksDir(), "tides-auto.epub", "auto"));
        FixedLayoutTwoPageEx reader = Robolectric.buildActivity(FixedLayoutTwoPageEx.class, next).setup().get();
        ReaderTestSupport.settle(2000);
        toggleFixedBookmark(reader, "tides-auto.epub");
    }

    // Clicks the toggle twice with a 500 ms settle after each click, expecting one stored bookmark
    // and a checked toggle, then none and an unchecked toggle. The events list is compared whole,
    // so any sync event from earlier in the test would fail the last assert.
    private static void toggleFixedBookmark(android.app.Activity reader, String bookId) throws Exception {
        ToggleButton toggle = reader.findViewById(R.id.btn_fixedlayout_menu_bookmark);
        toggle.performClick();
        ReaderTestSupport.settle(500);
        assertEquals(1, ReaderTestSupport.bookmarks(reader, bookId).size());
        assertTrue(toggle.isChecked());
        toggle.performClick();
        ReaderTestSupport.settle(500);
        assertTrue(ReaderTestSupport.bookmarks(reader, bookId).isEmpty());
        assertFalse(toggle.isChecked());
        assertEquals(Arrays.asList("onBookmarkCreate", "onBookmarkDelete"), SdkTestSupport.syncEvents());
    }

    /** A page view of a reader, found again at each look. */
    private interface PageOf {
        /**
         * Declared to throw Exception so a lookup by reflection can be used as a lambda without
         * wrapping.
         */
        ReflowWebView get() throws Exception;
    }

    /** The bookmark toggle marks the shown page (the page script answers its start) and takes the mark away; a TOC row opens its chapter in the shown page. */
    private static void bookmarkOnOffAndTocJump(android.app.Activity reader, PageOf page) throws Exception {
        // The click asks the page script for the shown range. After a short settle, answer plays
        // the script's ret_make_book_mark_range reply with the text, the range
        // "/4/4/1;0;/4/4/1;24", the single layout and the id mark-1.
        reader.findViewById(R.id.btn_reflow_menu_bookmark).performClick();
        ReaderTestSupport.settle(100);
        SdkTestSupport.answer(page.get(), "ret_make_book_mark_range", "Every evening the keeper", "/4/4/1;0;/4/4/1;24", ReflowWebView.LAYOUT_SINGLE, "mark-1");
        // The stored row keeps a leading 0, the chapter title The Harbour, the answered text, the
        // path /4/4/1, the offset 24 and the id mark-1.
        assertEquals(Arrays.asList("0|The Harbour|Every evening the keeper|/4/4/1|24|mark-1"), ReaderTestSupport.bookmarks(reader, "lantern.epub"));
        assertTrue(((ToggleButton) reader.findViewById(R.id.btn_reflow_menu_bookmark)).isChecked());
        reader.findViewById(R.id.btn_reflow_menu_bookmark).performClick();
        ReaderTestSupport.settle(300);
        assertTrue(ReaderTestSupport.bookmarks(reader, "lantern.epub").isEmpty());

        // In the TOC, row 1 is the second chapter, The Storm, whose text holds "In the ninth
        // winter".
        reader.findViewById(R.id.btn_reflow_menu_toc).performClick();
        ReaderTestSupport.settle(300);
        shadowOf(SdkTestSupport.shownList(reader.getWindow().getDecorView(), TocListAdapter.class)).performItemClick(1);
        ReaderTestSupport.settle(500);
        // page.get() is called again after the jump, because the view that shows the chapter is
        // looked up anew rather than kept from before.
        assertTrue(shadowOf(page.get()).getLastLoadDataWithBaseURL().data.contains("In the ninth winter"));
    }
}
