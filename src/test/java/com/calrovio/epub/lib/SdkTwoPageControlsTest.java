/*
 * Robolectric tests that drive the example's two-page reader screen in a landscape configuration,
 * with the book data provider replaced by ShadowInternalEPubDataProvider. Each test opens the
 * example through SdkTestSupport, clicks its views, and reads what the left page's WebView last
 * loaded through Robolectric's shadow. Most of the steps are shared with the one-page tests: this
 * class passes in the two-page reader class and its field names. SdkTestSupport.restore runs after
 * every test.
 */
package com.calrovio.epub.lib;

import static org.junit.Assert.assertEquals;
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
import com.calrovio.epub.lib.example.epub.ReflowTwoPageEx;
import com.calrovio.epub.lib.types.ThemeColor;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.epub.HighlightTestSupport;
import com.calrovio.epub.reader.epub.ListsTestSupport;
import com.calrovio.epub.reader.epub.OptionsTestSupport;
import com.calrovio.epub.reader.epub.ReaderTestSupport;
import com.calrovio.epub.reader.epub.ReflowBookTwoPage;
import com.calrovio.epub.reader.epub.ReflowWebView;
import com.calrovio.epub.stubs.ShadowInternalEPubDataProvider;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The example's two-page screen (landscape): its search, view settings and memo popup reach the two-page reader. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w891dp-h411dp-land", shadows = {ShadowInternalEPubDataProvider.class})
public class SdkTwoPageControlsTest {

    // JUnit runs @After even when the test fails, so cleanup does not depend on the assertions
    // passing.
    @After
    public void restore() {
        SdkTestSupport.restore();
    }

    /**
     * The search popup runs the reader's search chapter by chapter and lists the hits, a hit opens
     * its chapter on the left page; the view settings' larger font size reaches the reader and its
     * reloaded pages, the black theme reaches the pages, and the single mode restarts the book in
     * the one-page screen.
     */
    @Test
    public void searchAndViewSettingsReachTheTwoPageReader() throws Exception {
        ReflowTwoPageEx reader = SdkTestSupport.openTwoPageExample();

        // The helper gets the two-page reader class and the field name "searchView", so the same
        // search steps work on this screen.
        SdkTestSupport.searchStormAndOpenTheHit(reader, ReflowBookTwoPage.class, "searchView");
        // The hit's chapter is now the last HTML loaded into the left page.
        assertTrue(shadowOf(SdkTestSupport.currentLeft(reader)).getLastLoadDataWithBaseURL().data.contains("In the ninth winter"));

        // The aA button opens the view settings popup, and the visible black-theme radio button
        // shows that it opened.
        reader.findViewById(R.id.btn_reflow_menu_aA).performClick();
        assertTrue(reader.findViewById(R.id.radio_viewsetting_backgroundcolor_black).isShown());
        TextView size = reader.findViewById(R.id.text_reflow_viewsetting_fontsize_current_value);
        assertEquals("font size : 15", size.getText().toString());
        // One click on increase moves the label from 15 to 20, and settle(500) gives the reader
        // time to reload its pages before the checks.
        reader.findViewById(R.id.btn_reflow_viewsetting_fontsize_increase).performClick();
        ReaderTestSupport.settle(500);
        assertEquals("font size : 20", size.getText().toString());
        assertEquals(2, reader.getPageMargin());
        // the reader reloads the hit's chapter at the new size (size and position survive its re-read of the book row)
        assertEquals(2, SdkTestSupport.currentLeft(reader).pageState2.fontSize);
        // After the reload the page still shows the search hit's chapter, so the reading position
        // survived.
        assertTrue(shadowOf(SdkTestSupport.currentLeft(reader)).getLastLoadDataWithBaseURL().data.contains("In the ninth winter"));
        // Runs last because single mode leaves this screen and restarts the book in the one-page
        // screen.
        SdkTestSupport.blackThemeThenSingleMode(reader, SdkTestSupport.currentLeft(reader));
    }

    /**
     * A selection on the left page opens the example's memo menu: Copy puts the text on the
     * clipboard, Highlight and a saved memo are marked and stored, and their sync events reach the
     * example's LogEventListener.
     */
    @Test
    public void memoPopupCopiesHighlightsAndSavesAMemo() throws Exception {
        ReflowTwoPageEx reader = SdkTestSupport.openTwoPageExample();
        ReflowWebView page = SdkTestSupport.currentLeft(reader);

        // The left page is passed in because the selection and its highlight are made on that
        // WebView.
        SdkTestSupport.copyHighlightAndMemo(reader, page);
    }

    /** The TOC popup's Image type lists the image the two-page reader's pagination found in chapter 2; its row opens chapter 2 on the left page. */
    @Test
    public void tocPopupListsAnImageAndOpensItsChapter() throws Exception {
        // This book, written by ListsTestSupport, contains an image in chapter 2.
        ReflowTwoPageEx reader = SdkTestSupport.openTwoPageExample(ListsTestSupport.writeBook(SdkTestSupport.booksDir() + "/charts.epub"));

        // The reader's private "pageView" field is fetched so the helper can paginate it and tap
        // the image row.
        SdkTestSupport.paginateAndTapTheImage(reader, SdkTestSupport.field(reader, ReflowBookTwoPage.class, "pageView"));
        // The left page now holds chapter 2, which contains this caption text.
        assertTrue(shadowOf(SdkTestSupport.currentLeft(reader)).getLastLoadDataWithBaseURL().data.contains("A chart of the bay"));
    }
}
