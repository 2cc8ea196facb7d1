/*
 * Drives the shelf, the Settings screen and the launcher through Robolectric to check which reader
 * a book opens in once the page view mode is scroll. The first test picks scroll on the Settings
 * spinner, which it reaches through the drawer, and then checks that the mode is stored and that
 * the tapped book opens in the scroll reader on ch1. The second test stores scroll directly and
 * imports a right-to-left, vertical-rl book. The launcher turns that book away from scroll with a
 * toast and sends it to the one-page reader.
 */
package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.model.ListItem;
import com.calrovio.epub.store.order.BookShelfMain;
import com.calrovio.epub.store.order.ShelfTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Scroll mode chosen on the Settings screen, and the books the launcher opens in the scroll reader. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ReflowScrollLaunchTest {

    @Test
    public void scrollChosenOnTheSettingsScreenOpensTheBookInTheScrollReader() throws Exception {
        BookShelfMain shelf = ReaderTestSupport.startShelf();
        ReaderTestSupport.importTestBook(shelf);

        // Settings is built from the intent the drawer tap recorded, because Robolectric records
        // started activities instead of running them.
        Settings settings = Robolectric.buildActivity(Settings.class, openSettingsFromTheDrawer(shelf)).setup().get();
        ((Spinner) settings.findViewById(R.id.app_settings_spinner_page_view_mode)).setSelection(2);
        // Runs the main-looper work queued by the selection change, so it has happened before back
        // is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        settings.onBackPressed();
        // Spinner position 2 is stored as page config 4, the value that brings the scroll reader
        // here and in the other scroll tests.
        assertEquals(4, PreferenceStore.getPageConfig(shelf));

        // The intent is what the shelf started, so checking its class name shows the launcher's
        // choice without running that activity.
        Intent open = ReaderTestSupport.tapBook(shelf, ReaderTestSupport.TITLE);
        assertEquals(ReflowBookScrollPage.class.getName(), open.getComponent().getClassName());
        ReflowBookScrollPage reader = ScrollTestSupport.startReader(open).get();
        assertTrue(shadowOf(reader.getActiveWebView()).getLastLoadDataWithBaseURL().baseUrl.endsWith("/OEBPS/ch1.xhtml"));
    }

    @Test
    public void verticalBookIsRefusedScrollWithTheMessageAndOpensInTheOnePageReader() throws Exception {
        BookShelfMain shelf = ReaderTestSupport.startShelf();
        ShelfTestSupport.importBook(shelf, "column.epub", "The Ferry Column", "Mira Holt", "page-progression-direction=\"rtl\"",
                "html { writing-mode: vertical-rl; -epub-writing-mode: vertical-rl; }", ReaderTestSupport.chapters());
        // Scroll is stored directly, so only the book's vertical right-to-left layout can turn the
        // launcher away from the scroll reader.
        PreferenceStore.setPageConfig(shelf, 4);

        Intent open = ReaderTestSupport.tapBook(shelf, "The Ferry Column");
        // The toast is raised at the tap, before any reader has started.
        assertEquals(shelf.getString(R.string.msg_do_not_support_scroll_feature_for_vertial_RTL_books__switch_to_page_view_mode),
                ShadowToast.getTextOfLatestToast());
        assertEquals(ReflowBookOnePage.class.getName(), open.getComponent().getClassName());
        ReflowBookOnePage reader = ReaderTestSupport.startReader(open).get();
        // This vertical book is recorded with format 3, while the plain right-to-left book in
        // ReflowTwoPageLayoutTest gets 2.
        assertEquals(3, reader.bookInfo.epubFormat);
        assertTrue(shadowOf(reader.getCurrentWebView()).getLastLoadDataWithBaseURL().baseUrl.endsWith("/OEBPS/ch1.xhtml"));
    }

    /** The drawer opened from the shelf's home button, its Settings entry tapped: the intent it started. */
    private static Intent openSettingsFromTheDrawer(BookShelfMain shelf) {
        shadowOf(shelf).clickMenuItem(android.R.id.home);
        DrawerLayout drawer = shelf.findViewById(R.id.book_shelf_main);
        // Each pass calls computeScroll so the DrawerLayout steps its open slide; sixteen passes
        // with settle(25) between them let it finish before the menu list is used.
        for (int i = 0; i < 16; i++) {
            ReaderTestSupport.settle(25);
            drawer.computeScroll();
        }
        ListView menu = shelf.findViewById(R.id.home_menu_listview);
        int position = -1;
        // Finds the Settings row by its title resource rather than by a fixed index. If several
        // rows match, the last one wins; if none match, position stays -1.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((ListItem) menu.getAdapter().getItem(i)).titleResId == R.string.label_settings) {
                position = i;
            }
        }
        shadowOf(menu).performItemClick(position);
        ReaderTestSupport.settle(300);
        // Robolectric only records the Settings start, and the caller builds the activity from
        // this intent.
        return shadowOf(shelf).getNextStartedActivity();
    }
}
