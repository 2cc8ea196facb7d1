/*
 * Opens the overlay book in the two-page reader, in landscape with a page setting stored
 * beforehand, and taps the top menu's media overlay button. The reader must answer with the toast
 * saying overlays are not supported two pages at a time, and no audio may start.
 */
package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.store.order.BookShelfMain;
import com.calrovio.epub.store.order.ShelfTestSupport;

import com.calrovio.epub.stubs.ShadowSeekingMediaPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Media overlays are not played two pages at a time: the two-page reader says so. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w891dp-h411dp-land", shadows = ShadowSeekingMediaPlayer.class)
public class ReaderMediaTwoPageTest {

    @Before
    public void setUp() {
        ShelfTestSupport.freshProcess();
    }

    @Test
    public void theMediaOverlayButtonSaysItIsNotForTwoPages() throws Exception {
        BookShelfMain shelf = ReaderTestSupport.startShelf();
        MediaTestSupport.importOverlayBook(shelf);
        // The page setting is stored before the book opens, so the reader reads it when it starts.
        PreferenceStore.setPageConfig(shelf, 3);
        ReflowBookTwoPage reader = TwoPageTestSupport.open(
                TwoPageTestSupport.startReader(ReaderTestSupport.tapBook(shelf, MediaTestSupport.TITLE)).get());

        reader.findViewById(R.id.top_menu_media_overlay).performClick();
        ReaderTestSupport.settle(300);

        assertEquals(reader.getString(R.string.msg_media_overlay_not_support_double_page_mode), ShadowToast.getTextOfLatestToast());
        // Besides the toast, nothing may be playing.
        assertNull(MediaTestSupport.playing());
    }
}
