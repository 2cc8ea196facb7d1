/*
 * Drives the two-page reader from shelf to reopen under Robolectric in a landscape configuration.
 * The shelf imports the test book, sets page config 3 and opens it, and the test turns two
 * spreads. It then plays the left page's range answer so the position is stored, and leaves by the
 * home button. The reader's result is handed back to the shelf and the book is tapped again. The
 * stored position string and the reopened reader's left and right pages show that chapter and
 * spread come back together.
 */
package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.store.order.BookShelfMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Home saves the spread's position on the book's row; the book opened again resumes at that chapter and spread. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w891dp-h411dp-land")
public class ReflowTwoPageResumeTest {

    @Test
    public void reopeningResumesAtTheSavedChapterAndSpread() throws Exception {
        BookShelfMain shelf = ReaderTestSupport.startShelf();
        String bookId = ReaderTestSupport.importTestBook(shelf);
        // Page config 3 makes the tap below open the two-page reader, which is why the built
        // activity is ReflowBookTwoPage.
        PreferenceStore.setPageConfig(shelf, 3);
        Intent open = ReaderTestSupport.tapBook(shelf, ReaderTestSupport.TITLE);
        // open plays the first loads with the test book's page counts {3, 2, 2}, so the reader
        // starts at chapter 1's first spread.
        ReflowBookTwoPage reader = TwoPageTestSupport.open(TwoPageTestSupport.startReader(open).get());

        // ch1 2|3, then ch2 1|2.
        ReflowTwoPageReadingTest.press(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        ReflowTwoPageReadingTest.press(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        // spineIndex counts chapters from zero, so 1 is ch2 after the two key presses.
        assertEquals(1, reader.getCurrentLeftView().pageState2.spineIndex);
        // The spread shown, the left page asks for its range: the script's answer stores the position.
        ReaderTestSupport.bridge(reader.getCurrentLeftView()).ret_make_book_mark_range(ReaderTestSupport.FIRST_LINES, "",
                ReflowWebView.LAYOUT_SPREAD, "In the ninth winter");
        // The settle lets the work the range answer posted run before the home button is pressed.
        ReaderTestSupport.settle(300);
        reader.findViewById(R.id.top_menu_home).performClick();
        ReaderTestSupport.settle(300);
        assertTrue(reader.isFinishing());
        // The book's row now holds "1|1"; its first field is the chapter index asserted above.
        assertEquals("1|1", ReaderTestSupport.position(shelf, bookId));

        // Robolectric does not deliver activity results by itself; this feeds the finished
        // reader's result code and intent to the shelf as the platform would, so the shelf handles
        // the close before the book is tapped again.
        shadowOf(shelf).receiveResult(open, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
        ReaderTestSupport.settle(1000);
        // The reader is built only, with no page loads played yet, so the next assert shows the
        // chapter was chosen from the stored position before any script answer.
        ReflowBookTwoPage again = TwoPageTestSupport.startReader(ReaderTestSupport.tapBook(shelf, ReaderTestSupport.TITLE)).get();
        assertEquals("ch2.xhtml", TwoPageTestSupport.file(again.getCurrentLeftView()));
        // open now plays the loads, including the saved-position lookup that places the spread.
        TwoPageTestSupport.open(again);
        assertEquals(1, again.getCurrentLeftView().pageState2.page);
        assertEquals("ch2.xhtml", TwoPageTestSupport.file(again.getCurrentRightView()));
        // Left page 1 and right page 2 of ch2 are the spread 1|2 that was showing when home was
        // pressed.
        assertEquals(2, again.getCurrentRightView().pageState2.page);
    }
}
