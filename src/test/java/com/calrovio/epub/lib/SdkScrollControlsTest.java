/*
 * Runs the SDK example's scroll screen under Robolectric and checks that its popups drive
 * ReflowBookScrollPage: search, view settings, the memo menu and the TOC's image list. Each test
 * opens the screen through SdkTestSupport, on its default book or on one it writes. It then hands
 * the reader and a page view to shared steps that replay the page script's answers. Sync events
 * gather across a test, so their expected order follows the order of the actions.
 */
package com.calrovio.epub.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calrovio.epub.lib.example.adapter.SearchResultAdapter;
import com.calrovio.epub.lib.example.epub.ReflowOnePageEx;
import com.calrovio.epub.lib.example.epub.ReflowScrollPageEx;
import com.calrovio.epub.lib.types.ThemeColor;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.epub.ReflowBookScrollPage;
import com.calrovio.epub.reader.epub.HighlightTestSupport;
import com.calrovio.epub.reader.epub.ListsTestSupport;
import com.calrovio.epub.reader.epub.OptionsTestSupport;
import com.calrovio.epub.reader.epub.ReaderTestSupport;
import com.calrovio.epub.reader.epub.ReflowWebView;
import com.calrovio.epub.reader.epub.ScrollTestSupport;
import com.calrovio.epub.stubs.ShadowInternalEPubDataProvider;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The example's scroll screen: its search, view settings and memo popup reach the scroll reader through the lib's listeners. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp", shadows = {ShadowInternalEPubDataProvider.class})
public class SdkScrollControlsTest {

    @After
    public void restore() {
        // Hands back SdkTestSupport's shared setup after every test.
        SdkTestSupport.restore();
    }

    /** The search popup: a query runs the scroll reader's search chapter by chapter, the hits reach the popup's list, and a hit opens its chapter. */
    @Test
    public void textSearchListsHitsAndOpensOne() throws Exception {
        ReflowScrollPageEx reader = SdkTestSupport.openScrollExample();

        // The search runs in the reader's own searchWebView field, named here so the shared step
        // can answer its script.
        SdkTestSupport.searchStormAndOpenTheHit(reader, ReflowBookScrollPage.class, "searchWebView");
        // The hit's chapter is the last page data loaded into the active view, found by a line of
        // its text.
        assertTrue(shadowOf(SdkTestSupport.activeView(reader)).getLastLoadDataWithBaseURL().data.contains("In the ninth winter"));
    }

    /**
     * The aA button's view settings: a larger font size and the black theme reach the scroll
     * reader and its page's style sheet, and the single mode restarts the book in the example's
     * one-page screen.
     */
    @Test
    public void viewSettingsChangeTheReader() throws Exception {
        ReflowScrollPageEx reader = SdkTestSupport.openScrollExample();

        // the next chapter preloaded too: the reader reports its settings, the popup shows the book's size (the example's start size)
        ScrollTestSupport.loadPreloadedPage(reader, "ch2.xhtml", 3);
        ReaderTestSupport.settle(1000);
        reader.findViewById(R.id.btn_reflow_menu_aA).performClick();
        // The size starts at 15, and one press of increase moves it to 20.
        assertEquals("font size : 15", ((TextView) reader.findViewById(R.id.text_reflow_viewsetting_fontsize_current_value)).getText().toString());
        reader.findViewById(R.id.btn_reflow_viewsetting_fontsize_increase).performClick();
        ReaderTestSupport.settle(300);
        assertEquals("font size : 20", ((TextView) reader.findViewById(R.id.text_reflow_viewsetting_fontsize_current_value)).getText().toString());
        // The reader's page margin is read after the change and must be 2.
        assertEquals(2, reader.getPageMargin());

        // The shared step checks the black theme on the active view's page, then the restart in
        // single mode.
        SdkTestSupport.blackThemeThenSingleMode(reader, SdkTestSupport.activeView(reader));
    }

    /**
     * A text selection in the scroll reader opens the example's memo menu: Copy puts the text on
     * the clipboard, Highlight and a saved memo are marked by the reader (the page script answers
     * with the marked range) and stored, and their sync events reach the example's LogEventListener.
     */
    @Test
    public void memoPopupCopiesHighlightsAndSavesAMemo() throws Exception {
        ReflowScrollPageEx reader = SdkTestSupport.openScrollExample();
        ReflowWebView page = SdkTestSupport.activeView(reader);

        // The shared copy, highlight and memo steps take the active page view so they can answer
        // its page script.
        SdkTestSupport.copyHighlightAndMemo(reader, page);
    }

    /**
     * A tap on a highlight, then on a saved memo, opens the example's memo menu for it; Remove
     * deletes each through the reader, and the delete events reach the example's LogEventListener.
     */
    @Test
    public void memoPopupRemovesATappedHighlightAndMemo() throws Exception {
        ReflowScrollPageEx reader = SdkTestSupport.openScrollExample();
        ReflowWebView page = SdkTestSupport.activeView(reader);
        // Selecting "the stair" opens the memo menu, and its Highlight asks the reader to mark the
        // range.
        SdkTestSupport.select(page, "the stair").getContentView().findViewById(R.id.btn_memo_popup_highlight).performClick();
        ReaderTestSupport.settle(300);
        // The script's answer gives the marked range as /4/4/1;70;/4/4/1;79, which the pen record
        // below holds as /4/4/1|70|/4/4/1|79.
        SdkTestSupport.answer(page, "ret_selectionPenBounds", 0, "the stair", "{{1,20,200},{100,130}};", "", 0, "/4/4/1;70;/4/4/1;79", "", "", 0, "", "");
        // A highlight's record has an empty memo between its text and its range, hence the double
        // bar.
        String highlight = "the stair||/4/4/1|70|/4/4/1|79|0;0";
        assertTrue(HighlightTestSupport.pens(reader, "lantern.epub").contains(highlight));
        // A tap on the stored pen opens the memo menu for it, and Remove deletes it from the
        // book's pens.
        HighlightTestSupport.tapPen(page).getContentView().findViewById(R.id.btn_memo_popup_remove).performClick();
        ReaderTestSupport.settle(300);
        assertFalse(HighlightTestSupport.pens(reader, "lantern.epub").contains(highlight));

        // The memo follows the same path, but its text is typed into the edit field and saved
        // before the answer is played.
        SdkTestSupport.select(page, "the lamp").getContentView().findViewById(R.id.btn_memo_popup_memo).performClick();
        ReaderTestSupport.settle(300);
        ((EditText) reader.findViewById(R.id.edit_memo_text)).setText("to remove");
        reader.findViewById(R.id.btn_memo_content_save).performClick();
        ReaderTestSupport.settle(300);
        SdkTestSupport.answer(page, "ret_selectionPenBounds", 0, "the lamp", "{{1,20,200},{100,130}};", "", 1, "/4/4/1;60;/4/4/1;68", "", "", 0, "", "");
        // Its record carries "to remove" where the highlight's memo was empty, with the range 60
        // to 68.
        String memo = "the lamp|to remove|/4/4/1|60|/4/4/1|68|0;0";
        assertTrue(HighlightTestSupport.pens(reader, "lantern.epub").contains(memo));
        HighlightTestSupport.tapPen(page).getContentView().findViewById(R.id.btn_memo_popup_remove).performClick();
        ReaderTestSupport.settle(300);
        assertFalse(HighlightTestSupport.pens(reader, "lantern.epub").contains(memo));
        // Create and delete events arrive in the order the actions were taken.
        assertEquals(Arrays.asList("onHighlightCreate", "onHighlightDelete", "onMemoCreate", "onMemoDelete"), SdkTestSupport.syncEvents());
    }

    /** The TOC popup's Image type lists the image the scroll reader's pagination found in chapter 2; its row opens chapter 2. */
    @Test
    public void tocPopupListsAnImageAndOpensItsChapter() throws Exception {
        // This test writes its own book, charts.epub, into the books folder and opens the scroll
        // screen on it.
        ReflowScrollPageEx reader = SdkTestSupport.openScrollExample(ListsTestSupport.writeBook(SdkTestSupport.booksDir() + "/charts.epub"));

        // Pagination runs on the reader's pageWebView field, whose answers report the image that
        // the TOC then lists.
        SdkTestSupport.paginateAndTapTheImage(reader, SdkTestSupport.field(reader, ReflowBookScrollPage.class, "pageWebView"));
        // Tapping the image row loads chapter 2, checked by a line of its text.
        assertTrue(shadowOf(SdkTestSupport.activeView(reader)).getLastLoadDataWithBaseURL().data.contains("A chart of the bay"));
    }
}
