/*
 * Checks how the page config and the screen's shape choose between the one-page and two-page
 * readers, and how each reader hands its book on when the mode changes. The first two tests run in
 * portrait: one opens the book, and the other turns the screen to landscape under a running
 * one-page reader. The third uses the two-page reader's option panel to go back to single pages.
 * Each reader is followed to the intent it starts, whose extras carry the book id and a BookInfo
 * position.
 */
package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.widget.PopupWindow;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.store.order.BookShelfMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Which reader the two-page setting brings, and the two-page reader's own change of mode. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w891dp-h411dp-land")
public class ReflowTwoPageModeTest {

    /** In portrait the launcher has no two-page case: page config 3 opens the one-page reader. */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void inPortraitTwoPagesSetOpensTheOnePageReader() throws Exception {
        BookShelfMain shelf = ReaderTestSupport.startShelf();
        // Checks that the reader's orientation helper agrees with the portrait qualifiers before
        // the book is tapped.
        assertEquals(Configuration.ORIENTATION_PORTRAIT, DeviceUtils.getOrientationBySize(shelf));
        Intent open = TwoPageTestSupport.tapTestBook(shelf);
        assertEquals(ReflowBookOnePage.class.getName(), open.getComponent().getClassName());
        ReflowBookOnePage reader = ReaderTestSupport.startReader(open).get();
        // Measures ch1 as three pages before reading which file is shown.
        ReaderTestSupport.loadCurrentPage(reader, 3);
        assertEquals("ch1.xhtml", TwoPageTestSupport.file(reader.getCurrentWebView()));
    }

    /** Turned to landscape with page config 3, the one-page reader hands its book on to two pages. */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void turnedToLandscapeTheOnePageReaderHandsItsBookToTheTwoPageReader() throws Exception {
        Intent open = TwoPageTestSupport.tapTestBook(ReaderTestSupport.startShelf());
        ActivityController<ReflowBookOnePage> reader = ReaderTestSupport.startReader(open);
        // Changing the qualifiers and then recreating the activity plays out a turn to landscape
        // under the running reader.
        RuntimeEnvironment.setQualifiers("w891dp-h411dp-land");
        reader.recreate();
        ReaderTestSupport.settle(500);
        // The recreated one-page reader finishes instead of carrying on, and it starts the
        // two-page reader.
        assertTrue(reader.get().isFinishing());
        Intent next = shadowOf(reader.get()).getNextStartedActivity();
        assertEquals(ReflowBookTwoPage.class.getName(), next.getComponent().getClassName());
        // The BookInfo travels under intent_reflow_settings_save, and its book id must match the
        // one the shelf sent.
        BookInfo book = (BookInfo) next.getParcelableExtra("intent_reflow_settings_save");
        assertEquals(open.getStringExtra("intent_book_id"), book.bookId);
    }

    /**
     * Single pages chosen in ch2: the option button refreshes the reader's position from the shown
     * spread (repaginate) and opens the options panel; its single-page choice stores page config
     * 2, starts the one-page reader with that position and closes; the one-page reader opens on ch2.
     */
    @Test
    public void singlePageModeRestartsInTheOnePageReaderAtTheSamePosition() throws Exception {
        ReflowBookTwoPage reader = TwoPageTestSupport.openTestBook();
        // The first press turns from the opening spread to ch1's pages 2 and 3, and the second to
        // ch2's pages 1 and 2, so spine index 1 is current.
        ReflowTwoPageReadingTest.press(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        ReflowTwoPageReadingTest.press(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        reader.findViewById(R.id.top_menu_option).performClick();
        ReaderTestSupport.settle(300);
        // The options panel is a PopupWindow, found as the application's latest one.
        PopupWindow panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        panel.getContentView().findViewById(R.id.btn_page_view_mode_single).performClick();
        ReaderTestSupport.settle(300);
        assertEquals(2, PreferenceStore.getPageConfig(reader));
        assertTrue(reader.isFinishing());
        Intent next = shadowOf(reader).getNextStartedActivity();
        assertEquals(ReflowBookOnePage.class.getName(), next.getComponent().getClassName());
        assertEquals(reader.bookId, next.getStringExtra("intent_book_id"));
        // The spine index 1 in the BookInfo that is handed over is what sends the one-page reader
        // to ch2.
        assertEquals(1, ((BookInfo) next.getParcelableExtra("intent_reflow_settings_save")).spineIndex);

        ReflowBookOnePage single = ReaderTestSupport.startReader(next).get();
        // ch2 is measured as two pages, and the reader starts on its first.
        ReflowWebView page = ReaderTestSupport.loadCurrentPage(single, 2);
        assertEquals("ch2.xhtml", TwoPageTestSupport.file(page));
        assertEquals(1, page.pageState2.page);
    }
}
