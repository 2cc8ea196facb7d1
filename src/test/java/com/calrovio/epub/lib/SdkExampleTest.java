/*
 * End-to-end Robolectric tests of the example app running on the SDK. Most tests open lantern.epub
 * in the example's one-page reflow screen through SdkTestSupport. The others write a fixed book
 * and build the screen from the intent the example's start returns. Before touching the bars, a
 * test loads the current page and marks it shown. It then clicks the example's views, waits with
 * ReaderTestSupport.settle, and checks the HTML the page view last loaded, the stored bookmarks
 * and highlights, the sync events, and the next activity started. restore resets the shared state
 * after each test.
 */
package com.calrovio.epub.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.calrovio.epub.lib.example.adapter.SearchResultAdapter;
import com.calrovio.epub.lib.example.adapter.TocListAdapter;
import com.calrovio.epub.lib.example.epub.FixedLayoutOnePageEx;
import com.calrovio.epub.lib.example.epub.FixedLayoutTwoPageEx;
import com.calrovio.epub.lib.example.epub.ReflowOnePageEx;
import com.calrovio.epub.lib.example.epub.ReflowScrollPageEx;
import com.calrovio.epub.lib.example.epub.ReflowTwoPageEx;
import com.calrovio.epub.lib.types.ThemeColor;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.epub.ReflowBookOnePage;
import com.calrovio.epub.reader.epub.FixedLayoutBookOnePage;
import com.calrovio.epub.reader.epub.FixedTestSupport;
import com.calrovio.epub.reader.epub.HighlightTestSupport;
import com.calrovio.epub.reader.epub.OptionsTestSupport;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp", shadows = {ShadowInternalEPubDataProvider.class})
public class SdkExampleTest {

    // Runs after every test, failing ones included, so written books and recorded sync events
    // don't leak between tests.
    @After
    public void restore() {
        SdkTestSupport.restore();
    }

    /**
     * The example's start opens the book through the SDK in ReflowOnePageEx: the chapter comes from
     * the app's file source, the example's bars are in the reader, and the page the reader shows
     * reaches the bottom bar through the reader's callbacks.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void exampleOpensTheBookInItsReflowScreen() throws Exception {
        ReflowOnePageEx reader = SdkTestSupport.openExample();

        // The first chapter's text must be in the data the page view last loaded, which proves the
        // chapter came through the app's file source into the reader.
        ReflowWebView page = ReaderTestSupport.loadCurrentPage(reader, 3);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Every evening the keeper climbed"));
        // The bottom bar's "1/3" is filled by the reader's callback, so it is read only after the
        // page is marked shown.
        ReaderTestSupport.pageShown(page);
        assertEquals("1/3", ((TextView) reader.findViewById(R.id.page_number_in_spine)).getText().toString());
        assertTrue(reader.findViewById(R.id.btn_reflow_menu_toc).isShown());
        assertTrue(reader.findViewById(R.id.seekbar_page_navi).isShown());
        // no action bar covers the top bar, whose buttons fit the phone's portrait width
        assertNull(reader.getActionBar());
        // The check runs on the parent of the TOC button, which is the row holding the top bar's
        // buttons.
        ReaderTestSupport.assertButtonsFit(reader, (ViewGroup) reader.findViewById(R.id.btn_reflow_menu_toc).getParent());
    }

    /** The top bar's contents button opens the example's TOC popup with the book's chapters; a row opens its chapter in the reader. */
    @Test
    public void tocPopupJumpsToAChapter() throws Exception {
        ReflowOnePageEx reader = SdkTestSupport.openExample();
        ReflowWebView page = ReaderTestSupport.loadCurrentPage(reader, 3);
        ReaderTestSupport.pageShown(page);

        reader.findViewById(R.id.btn_reflow_menu_toc).performClick();
        ReaderTestSupport.settle(300);
        // Finds the ListView whose adapter is a TocListAdapter among the views shown under the
        // decor view. rows then reads each row's textview_toc_text.
        ListView toc = SdkTestSupport.shownList(reader.getWindow().getDecorView(), TocListAdapter.class);
        assertEquals(Arrays.asList("The Harbour", "The Storm", "The Morning"), SdkTestSupport.rows(toc, R.id.textview_toc_text));
        // Row index 1 is The Storm, the second chapter.
        shadowOf(toc).performItemClick(1);
        ReaderTestSupport.settle(500);
        // The page view is loaded again because the jump loads a new chapter into the reader.
        page = ReaderTestSupport.loadCurrentPage(reader, 3);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("In the ninth winter"));
    }

    /** The top bar's bookmark toggle marks the page through the reader (the page script answers with the page's start) and takes the mark away again. */
    @Test
    public void bookmarkToggleAddsAndRemovesTheBookmark() throws Exception {
        ReflowOnePageEx reader = SdkTestSupport.openExample();
        ReflowWebView page = ReaderTestSupport.loadCurrentPage(reader, 3);
        ReaderTestSupport.pageShown(page);

        reader.findViewById(R.id.btn_reflow_menu_bookmark).performClick();
        ReaderTestSupport.settle(100);
        // The settle after the click lets the request reach the page; the reply answered here is
        // what the stored row below is built from.
        SdkTestSupport.answer(page, "ret_make_book_mark_range", "Every evening the keeper", "/4/4/1;0;/4/4/1;24", ReflowWebView.LAYOUT_SINGLE, "mark-1");
        assertEquals(Arrays.asList("0|The Harbour|Every evening the keeper|/4/4/1|24|mark-1"), ReaderTestSupport.bookmarks(reader, "lantern.epub"));
        assertTrue(((ToggleButton) reader.findViewById(R.id.btn_reflow_menu_bookmark)).isChecked());

        reader.findViewById(R.id.btn_reflow_menu_bookmark).performClick();
        ReaderTestSupport.settle(300);
        assertTrue(ReaderTestSupport.bookmarks(reader, "lantern.epub").isEmpty());
    }

    /** The top bar's search button opens the example's search popup: a query runs the reader's search chapter by chapter, the hits come back to the popup's list, and a hit opens its chapter. */
    @Test
    public void textSearchListsHitsAndOpensOne() throws Exception {
        ReflowOnePageEx reader = SdkTestSupport.openExample();
        ReflowWebView page = ReaderTestSupport.loadCurrentPage(reader, 3);
        ReaderTestSupport.pageShown(page);

        // The ReflowBookOnePage class and the field name "searchWebView" let the helper reach the
        // reader's search view, whose per-chapter results drive the popup.
        SdkTestSupport.searchStormAndOpenTheHit(reader, ReflowBookOnePage.class, "searchWebView");
        page = ReaderTestSupport.loadCurrentPage(reader, 3);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("In the ninth winter"));
    }

    /**
     * The top bar's aA button opens the example's view settings: a larger font size is handed to
     * the reader, the black theme reaches the page's style sheet, and the scroll mode restarts the
     * book in the example's scroll screen.
     */
    @Test
    public void viewSettingsChangeTheReader() throws Exception {
        ReflowOnePageEx reader = SdkTestSupport.openExample();
        ReflowWebView page = ReaderTestSupport.loadCurrentPage(reader, 3);
        ReaderTestSupport.pageShown(page);

        reader.findViewById(R.id.btn_reflow_menu_aA).performClick();
        assertTrue(reader.findViewById(R.id.btn_reflow_viewsetting_fontsize_increase).isShown());
        reader.findViewById(R.id.btn_reflow_viewsetting_fontsize_increase).performClick();
        ReaderTestSupport.settle(300);
        // One click on increase must show the new value, 20, in the popup's current-value text.
        // The page margin is checked as 2 after the change.
        assertEquals("font size : 20", ((TextView) reader.findViewById(R.id.text_reflow_viewsetting_fontsize_current_value)).getText().toString());
        assertEquals(2, reader.getPageMargin());

        reader.findViewById(R.id.radio_viewsetting_backgroundcolor_black).performClick();
        ReaderTestSupport.settle(300);
        assertEquals(ThemeColor.BLACK, reader.getThemeColor());
        // The page is loaded again so the style sheet is read from the page as it was rebuilt for
        // the black theme.
        assertTrue(OptionsTestSupport.pageCss(ReaderTestSupport.loadCurrentPage(reader, 3)).contains("background-color: #000000"));

        reader.findViewById(R.id.radio_viewsetting_viewmode_scroll).performClick();
        ReaderTestSupport.settle(500);
        // The scroll mode isn't switched in place: the reader starts ReflowScrollPageEx, which is
        // read from the shadow's next started activity.
        assertEquals(ReflowScrollPageEx.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A text selection in the reader opens the example's memo menu: Copy puts the text on the
     * clipboard, Highlight and a saved memo are marked by the reader (the page script answers with
     * the marked range) and stored, and their sync events reach the example's LogEventListener. A tap
     * on the memo's marker opens the example's memo editor on it, and its Remove deletes that memo
     * (the highlight stays) with the delete event logged; a tap on the highlight opens the example's
     * menu on it, whose Remove deletes it.
     */
    @Test
    public void memoPopupCopiesHighlightsAndSavesAMemo() throws Exception {
        ReflowOnePageEx reader = SdkTestSupport.openExample();
        ReflowWebView page = ReaderTestSupport.loadCurrentPage(reader, 3);
        ReaderTestSupport.pageShown(page);

        // Leaves one highlight on "the keeper" and a memo "a note", and records onHighlightCreate
        // then onMemoCreate.
        SdkTestSupport.copyHighlightAndMemo(reader, page);

        // the memo's marker tapped: the example's editor opens on the memo; its Remove deletes the memo alone
        String memo = SdkTestSupport.tapMemoMarker(page);
        assertEquals("a note", ((EditText) reader.findViewById(R.id.edit_memo_text)).getText().toString());
        reader.findViewById(R.id.btn_memo_content_remove).performClick();
        ReaderTestSupport.settle(300);
        // The highlight survives the memo's removal. Its range runs from offset 15 to 25 on
        // /4/4/1, which is 10 characters, the length of "the keeper".
        assertEquals(Arrays.asList("the keeper||/4/4/1|15|/4/4/1|25|0;0"), HighlightTestSupport.pens(reader, "lantern.epub"));
        // No highlight layer may still carry the memo's text, so the memo's marker is gone from
        // the page.
        assertTrue(page.highlightManager.layers.stream().noneMatch(layer -> layer.highlightText.equals(memo)));
        assertEquals(Arrays.asList("onHighlightCreate", "onMemoCreate", "onMemoDelete"), SdkTestSupport.syncEvents());

        // the highlight's text tapped: the example's menu on it, whose Remove deletes the highlight
        HighlightTestSupport.tapPen(page).getContentView().findViewById(R.id.btn_memo_popup_remove).performClick();
        ReaderTestSupport.settle(300);
        assertEquals(Arrays.asList(), HighlightTestSupport.pens(reader, "lantern.epub"));
        // The list is compared whole and in order, so each action must add exactly one event.
        assertEquals(Arrays.asList("onHighlightCreate", "onMemoCreate", "onMemoDelete", "onHighlightDelete"), SdkTestSupport.syncEvents());
    }

    /** The reader's messages reach the example's ToastMessageHandler: a turn back on the book's first page shows its "First Page." text. */
    @Test
    public void readerMessagesReachTheExampleHandler() throws Exception {
        ReflowOnePageEx reader = SdkTestSupport.openExample();
        ReflowWebView page = ReaderTestSupport.loadCurrentPage(reader, 3);
        ReaderTestSupport.pageShown(page);

        // The key goes straight to the activity's onKeyDown. On the first page, a volume-up turn
        // back makes the reader send its first-page message.
        reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        ReaderTestSupport.settle(500);
        assertEquals("First Page.", ShadowToast.getTextOfLatestToast());
    }

    /** The scroll mode chosen in the view settings opens the example's scroll screen on the book, read from the app's file source, with the example's bars. */
    @Test
    public void scrollScreenOpensTheBook() throws Exception {
        // openInMode takes the view-mode radio's id and the screen class the started activity must
        // have.
        ReflowScrollPageEx scroll = SdkTestSupport.openInMode(R.id.radio_viewsetting_viewmode_scroll, ReflowScrollPageEx.class);
        assertNotNull(scroll.findViewById(R.id.btn_reflow_menu_toc));
        // The first HTML loaded into a page view under the decor view must be the first chapter's
        // text.
        assertTrue(SdkTestSupport.loadedPages(scroll.getWindow().getDecorView()).get(0).contains("Every evening the keeper climbed"));
    }

    /** On a landscape phone, the dual mode chosen in the view settings opens the example's two-page screen on the book, read from the app's file source. */
    @Test
    @Config(qualifiers = "w891dp-h411dp-land")
    public void twoPageScreenOpensTheBook() throws Exception {
        ReflowTwoPageEx spread = SdkTestSupport.openInMode(R.id.radio_viewsetting_viewmode_dual, ReflowTwoPageEx.class);
        assertNotNull(spread.findViewById(R.id.btn_reflow_menu_toc));
        assertTrue(SdkTestSupport.loadedPages(spread.getWindow().getDecorView()).get(0).contains("Every evening the keeper climbed"));
    }

    /** A fixed-layout book file: the example's start opens its one-page fixed screen, which shows the first page read from the file. */
    @Test
    public void fixedBookOpensInTheFixedOnePageScreen() throws Exception {
        Intent next = SdkTestSupport.startExample(SdkTestSupport.writeFixedBook(SdkTestSupport.booksDir(), "tides.epub", "none"));
        // The intent's component tells which screen the example chose for the book.
        assertEquals(FixedLayoutOnePageEx.class.getName(), next.getComponent().getClassName());
        FixedLayoutOnePageEx reader = Robolectric.buildActivity(FixedLayoutOnePageEx.class, next).setup().get();
        ReaderTestSupport.settle(2000);
        // leftWebView is declared on FixedLayoutBookOnePage, so the field is read from that class.
        WebView page = SdkTestSupport.field(reader, FixedLayoutBookOnePage.class, "leftWebView");
        assertEquals("p1.xhtml", FixedTestSupport.file(page));
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Tide table 0"));
    }

    /** On a landscape phone a fixed-layout book with spreads opens in the example's two-page fixed screen, its first page read from the file. */
    @Test
    @Config(qualifiers = "w891dp-h411dp-land")
    public void fixedBookWithSpreadsOpensInTheFixedTwoPageScreen() throws Exception {
        Intent next = SdkTestSupport.startExample(SdkTestSupport.writeFixedBook(SdkTestSupport.booksDir(), "tides-auto.epub", "auto"));
        assertEquals(FixedLayoutTwoPageEx.class.getName(), next.getComponent().getClassName());
        FixedLayoutTwoPageEx reader = Robolectric.buildActivity(FixedLayoutTwoPageEx.class, next).setup().get();
        ReaderTestSupport.settle(2000);

        // The whole list is matched as one string, so the test passes whichever page view of the
        // spread loaded the first page.
        assertTrue(SdkTestSupport.loadedPages(reader.getWindow().getDecorView()).toString().contains("Tide table 0"));
    }
}
