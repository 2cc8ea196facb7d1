/*
 * Drives the shelf and the one-page reader together under Robolectric to check how the reader
 * closes and what the shelf does with the book afterwards. Each test starts a fresh shelf and
 * imports the test book through ReaderTestSupport. It then either opens the reader from the intent
 * the shelf built or, when the book's folder is gone, clicks the book's row directly. The
 * home-button test replays the reader's result into the shelf before tapping again, which puts the
 * shelf where it would be after coming back from the reader.
 */
package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.store.order.BookShelfMain;
import com.calrovio.epub.store.order.ShelfTestSupport;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Closing the one-page reader and coming back to the book; a book whose files are gone. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ReflowOnePageCloseTest {

    @Test
    public void homeClosesTheReaderBackToTheShelfAndTheBookOpensAgain() throws Exception {
        BookShelfMain shelf = ReaderTestSupport.startShelf();
        ReaderTestSupport.importTestBook(shelf);
        Intent open = ReaderTestSupport.tapBook(shelf, ReaderTestSupport.TITLE);
        ReflowBookOnePage reader = ReaderTestSupport.startReader(open).get();

        // The home button finishes the reader; settle lets queued main-looper work run before the
        // finishing state and the result code are read.
        reader.findViewById(R.id.top_menu_home).performClick();
        ReaderTestSupport.settle(300);
        assertTrue(reader.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());

        // The shelf learns of the close only through this replayed result. The second tap must
        // then build an intent for the same reader class with the same intent_book_id extra.
        shadowOf(shelf).receiveResult(open, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
        ReaderTestSupport.settle(1000);
        Intent again = ReaderTestSupport.tapBook(shelf, ReaderTestSupport.TITLE);
        assertEquals(ReflowBookOnePage.class.getName(), again.getComponent().getClassName());
        assertEquals(open.getStringExtra("intent_book_id"), again.getStringExtra("intent_book_id"));
    }

    @Test
    public void backClosesTheReaderWithResultOk() throws Exception {
        BookShelfMain shelf = ReaderTestSupport.startShelf();
        ReaderTestSupport.importTestBook(shelf);
        ReflowBookOnePage reader = ReaderTestSupport.startReader(ReaderTestSupport.tapBook(shelf, ReaderTestSupport.TITLE)).get();

        reader.onBackPressed();
        ReaderTestSupport.settle(300);
        assertTrue(reader.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
    }

    @Test
    public void bookWhoseFolderIsGoneIsRefusedAndStaysOnTheShelf() throws Exception {
        BookShelfMain shelf = ReaderTestSupport.startShelf();
        String bookId = ReaderTestSupport.importTestBook(shelf);
        // Only the book's folder under the configured book directory is removed, so the shelf
        // entry is still there when the row is tapped.
        deleteTree(new File(FileUtil.buildPath(AppConfig2.getBookDirectory(shelf), bookId)));

        ListView list = shelf.findViewById(R.id.book_shelf_listview);
        // getChildAt counts only attached rows, so the adapter position is the first visible
        // position plus the child index. The row stays -1 when no shown row holds the title, and
        // the next assertion then fails.
        int row = -1;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (ShelfTestSupport.shown(list.getChildAt(i), R.id.title).contains(ReaderTestSupport.TITLE)) {
                row = list.getFirstVisiblePosition() + i;
            }
        }
        assertTrue(row >= 0);
        shadowOf(list).performItemClick(row);
        ReaderTestSupport.settle(300);

        assertNull(shadowOf(shelf).getNextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(shelf.getString(R.string.book_list_not_found_msg), shadowOf(dialog).getMessage().toString());
        assertTrue(ShelfTestSupport.shown(list, R.id.title).contains(ReaderTestSupport.TITLE));
    }

    /**
     * Deletes children before their directory, because File.delete fails on a non-empty directory.
     * listFiles returns null for a plain file, which ends the recursion, and any failed delete
     * fails the test.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        assertTrue(file.delete());
    }
}
