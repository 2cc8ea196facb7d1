/*
 * Opens the test book in the two-page reader, closes it with the home button and taps it again on
 * the shelf. The result is handed back by hand, and the second intent must still name the two-page
 * reader, which opens on ch1.
 */
package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.store.order.BookShelfMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Home closes the two-page reader back to the shelf; the book opens again in the two-page reader. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w891dp-h411dp-land")
public class ReflowTwoPageCloseTest {

    @Test
    public void homeClosesTheReaderAndTheBookOpensAgainInTwoPages() throws Exception {
        BookShelfMain shelf = ReaderTestSupport.startShelf();
        Intent open = TwoPageTestSupport.tapTestBook(shelf);
        ReflowBookTwoPage reader = TwoPageTestSupport.open(TwoPageTestSupport.startReader(open).get());

        reader.findViewById(R.id.top_menu_home).performClick();
        ReaderTestSupport.settle(300);
        assertTrue(reader.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());

        // Passes the reader's result code and data to the shelf as onActivityResult, because
        // Robolectric does not route them by itself.
        shadowOf(shelf).receiveResult(open, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
        ReaderTestSupport.settle(1000);
        Intent again = ReaderTestSupport.tapBook(shelf, ReaderTestSupport.TITLE);
        // The second open must pick the same reader class as the first.
        assertEquals(ReflowBookTwoPage.class.getName(), again.getComponent().getClassName());
        ReflowBookTwoPage reopened = TwoPageTestSupport.startReader(again).get();
        assertEquals("ch1.xhtml", TwoPageTestSupport.file(reopened.getCurrentLeftView()));
    }
}
