/*
 * Checks that switching the scroll reader to single pages stores the new mode, finishes the scroll
 * reader and starts the one-page reader on the chapter that was showing. Two volume-down presses
 * first move the reader into ch2, so a position other than the book's start has to be carried
 * over.
 */
package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.database.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

/** The scroll reader's page view mode change: it restarts itself as the reader of the chosen mode. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ReflowScrollModeTest {

    @Test
    public void choosingSinglePagesInTheOptionPanelReopensTheBookInTheOnePageReaderAtTheSameChapter() throws Exception {
        ReflowBookScrollPage reader = ScrollTestSupport.openTestBook(3);
        // Loads ch2 into the preloaded view and measures it as two screens.
        ScrollTestSupport.loadPreloadedPage(reader, "ch2.xhtml", 2);
        // The first press reaches ch1's last screen and the second crosses into ch2, so spine
        // index 1 is current when the mode changes.
        ScrollTestSupport.pressVolumeDown(reader);
        ScrollTestSupport.pressVolumeDown(reader);
        ReflowWebView second = reader.getActiveWebView();
        assertEquals(1, second.pageState2.spineIndex);

        // The middle tap shows the top menu, which holds the option button.
        ReaderTestSupport.tapMiddle(second);
        reader.findViewById(R.id.top_menu_option).performClick();
        ReaderTestSupport.settle(300);
        PopupWindow panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(panel.isShowing());
        panel.getContentView().findViewById(R.id.btn_page_view_mode_single).performClick();
        ReaderTestSupport.settle(500);

        // Page config 2 is single pages, the counterpart of 4 for scroll and 3 for two pages.
        assertEquals(2, PreferenceStore.getPageConfig(reader));
        assertTrue(reader.isFinishing());
        Intent next = shadowOf(reader).getNextStartedActivity();
        assertEquals(ReflowBookOnePage.class.getName(), next.getComponent().getClassName());
        ReflowBookOnePage onePage = ReaderTestSupport.startReader(next).get();
        ReflowWebView view = onePage.getCurrentWebView();
        assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().baseUrl.endsWith("/OEBPS/ch2.xhtml"));
        // Once ch2 is measured as two pages, the one-page reader sits on its page 1, so the
        // position handed over was the chapter's start.
        ReaderTestSupport.loadCurrentPage(onePage, 2);
        assertEquals(1, view.pageState2.spineIndex);
        assertEquals(1, view.pageState2.page);
    }
}
