package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;

import com.calrovio.epub.lib.types.PageMode;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.store.order.BookShelfMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
        assertEquals(Configuration.ORIENTATION_PORTRAIT, DeviceUtils.getOrientationBySize(shelf));
        Intent open = TwoPageTestSupport.tapTestBook(shelf);
        assertEquals(ReflowBookOnePage.class.getName(), open.getComponent().getClassName());
        ReflowBookOnePage reader = ReaderTestSupport.startReader(open).get();
        ReaderTestSupport.loadCurrentPage(reader, 3);
        assertEquals("ch1.xhtml", TwoPageTestSupport.file(reader.getCurrentWebView()));
    }

    /**
     * Single pages asked of the two-page reader: it stores page config 2, starts the one-page
     * reader with its position and closes; the one-page reader opens on that chapter.
     */
    @Test
    public void singlePageModeRestartsInTheOnePageReaderAtTheSamePosition() throws Exception {
        ReflowBookTwoPage reader = TwoPageTestSupport.openTestBook();

        reader.supportsPageMode(PageMode.SINGLE);
        ReaderTestSupport.settle(300);
        assertEquals(2, PreferenceStore.getPageConfig(reader));
        assertTrue(reader.isFinishing());
        Intent next = shadowOf(reader).getNextStartedActivity();
        assertEquals(ReflowBookOnePage.class.getName(), next.getComponent().getClassName());
        assertEquals(reader.bookId, next.getStringExtra("intent_book_id"));
        assertEquals(0, ((BookInfo) next.getParcelableExtra("intent_reflow_settings_save")).spineIndex);

        ReflowBookOnePage single = ReaderTestSupport.startReader(next).get();
        ReflowWebView page = ReaderTestSupport.loadCurrentPage(single, 3);
        assertEquals("ch1.xhtml", TwoPageTestSupport.file(page));
        assertEquals(1, page.pageState2.page);
    }
}
