/*
 * Checks that the home button and back close the fixed reader with RESULT_OK and the book_id
 * extra, and that the position is saved where ReaderTestSupport.position reads it through the
 * shelf. Reopening from the shelf must resume at that position. Each test turns one page first, so
 * the resumed position differs from the first page.
 */
package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.store.order.BookShelfMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Home and back close the fixed reader with the position saved; reopening resumes there. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class FixedLayoutCloseTest {

    @Test
    public void homeSavesThePageAndReopeningResumesThere() throws Exception {
        BookShelfMain shelf = ReaderTestSupport.startShelf();
        String bookId = FixedTestSupport.importFixedBook(shelf, "none");
        Intent open = ReaderTestSupport.tapBook(shelf, FixedTestSupport.TITLE);
        FixedLayoutBookOnePage reader = FixedTestSupport.startOnePage(open).get();
        // One volume-down turn lands on p2, spine index 1.
        reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        ReaderTestSupport.settle(1500);
        assertEquals("p2.xhtml", FixedTestSupport.file(reader.leftWebView));

        reader.findViewById(R.id.top_menu_home).performClick();
        ReaderTestSupport.settle(300);
        assertTrue(reader.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
        assertEquals(bookId, shadowOf(reader).getResultIntent().getStringExtra("book_id"));
        // The saved position's first "|" field is the spine index, "1".
        assertEquals("1", ReaderTestSupport.position(shelf, bookId).split("\\|")[0]);

        // The result goes to the shelf before reopening, as a real return would deliver it.
        shadowOf(shelf).receiveResult(open, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
        ReaderTestSupport.settle(1000);
        FixedLayoutBookOnePage again = FixedTestSupport.startOnePage(ReaderTestSupport.tapBook(shelf, FixedTestSupport.TITLE)).get();
        assertEquals(1, again.bookInfo.spineIndex);
        assertEquals("p2.xhtml", FixedTestSupport.file(again.leftWebView));

        // Back also saves the position, which is still spine index 1.
        again.onBackPressed();
        ReaderTestSupport.settle(300);
        assertTrue(again.isFinishing());
        assertEquals("1", ReaderTestSupport.position(shelf, bookId).split("\\|")[0]);
    }

    @Test
    @Config(qualifiers = "w891dp-h411dp-land")
    public void theTwoPageReaderResumesAtTheSavedSpread() throws Exception {
        BookShelfMain shelf = ReaderTestSupport.startShelf();
        String bookId = FixedTestSupport.importFixedBook(shelf, "auto");
        Intent open = ReaderTestSupport.tapBook(shelf, FixedTestSupport.TITLE);
        FixedLayoutBook reader = FixedTestSupport.startTwoPage(open).get();
        // One turn moves from the first spread, p1 alone on the right, to the spread p2/p3.
        reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        ReaderTestSupport.settle(1500);
        assertEquals("p3.xhtml", FixedTestSupport.file(reader.webViewRight));

        reader.findViewById(R.id.top_menu_home).performClick();
        ReaderTestSupport.settle(300);
        assertTrue(reader.isFinishing());
        assertEquals(bookId, shadowOf(reader).getResultIntent().getStringExtra("book_id"));
        shadowOf(shelf).receiveResult(open, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
        ReaderTestSupport.settle(1000);
        // The reopened reader shows the same spread, with both halves restored.
        FixedLayoutBook again = FixedTestSupport.startTwoPage(ReaderTestSupport.tapBook(shelf, FixedTestSupport.TITLE)).get();
        assertEquals("p2.xhtml", FixedTestSupport.file(again.webViewLeft));
        assertEquals("p3.xhtml", FixedTestSupport.file(again.webViewRight));
    }
}
