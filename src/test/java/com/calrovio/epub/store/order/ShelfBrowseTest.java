/*
 * Starts the bookshelf activity on a fixed phone-sized screen and checks what a first launch
 * stores, which tab and layout it shows, how the three sort buttons order the rows and how the
 * search box filters them. Every test resets with ShelfTestSupport.freshProcess and gets a running
 * shelf from ShelfTestSupport.startShelf. After each tap it waits with ShelfTestSupport.settle so
 * the work the shelf posted has run before rows are read. Rows are read back through
 * ShelfTestSupport.shown, which gives the text under one view id for each row.
 */
package com.calrovio.epub.store.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig2;

import com.calrovio.epub.reader.database.DbHelper;
import com.calrovio.epub.reader.database.PreferenceStore;

import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.FileUtil;

import java.io.File;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Browsing the shelf: the first run, the two tabs, list or thumbnails, the three sorts and the
 * search box, each through the shelf's own views.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ShelfBrowseTest {

    /**
     * SAMPLE is the title of the book a first run unpacks. SECOND is the title the sort and search
     * tests give the book they import, so that two rows can be ordered or filtered.
     */
    private static final String SAMPLE = "Two Fables of Aesop";
    private static final String SECOND = "A Book of Verses";

    /**
     * Runs before every test so each one begins as a first launch, which
     * firstRunWritesDefaultsAndShowsTheSampleOnTheLocalTab needs in order to see isFirstExec
     * return true.
     */
    @Before
    public void freshProcess() {
        ShelfTestSupport.freshProcess();
    }

    @Test
    public void firstRunWritesDefaultsAndShowsTheSampleOnTheLocalTab() {
        BookShelfMain shelf = ShelfTestSupport.startShelf().get();

        // The later tests show what these defaults mean. Room kind 2 is the local tab and 1 the
        // purchased tab. List kind 1 is the list and 2 the thumbnails. Sort option 1 is Latest, 2
        // Title and 3 Author. An ascending flag of false means descending, which the button marks
        // with a down-pointing triangle.
        assertTrue(PreferenceStore.isFirstExec(shelf));
        // The login id is stored encrypted, so it is decrypted before it is compared with the
        // default account name.
        assertEquals("calrovio user", DrmUtil.decryptText(PreferenceStore.getLoginId(shelf)));
        assertEquals(1, PreferenceStore.getUserBooks(shelf));
        assertEquals(2, PreferenceStore.getBookRoomKind(shelf));
        assertEquals(1, PreferenceStore.getBookListKind(shelf));
        assertEquals(1, PreferenceStore.getBookShelfSortOpt(shelf));
        assertFalse(PreferenceStore.getBookShelfSortAsc(shelf));
        // the sample is copied out of the assets and unpacked into the book folder
        String srcDir = FileUtil.getExternalStoragePath() + AppConfig2.appDirectory + "/epub_src2";
        assertTrue(new File(srcDir, "aesop-two-fables.epub").isFile());
        // The book id is the encrypted file name, and both the unpacked folder and the BOOK_LIST
        // row are keyed by it.
        String bookId = DrmUtil.encryptText("aesop-two-fables.epub");
        assertTrue(new File(FileUtil.buildPath(AppConfig2.getBookDirectory(shelf), bookId)).isDirectory());
        // Exactly one row is expected, so unpacking the sample twice would also fail here.
        assertEquals(1, count(shelf, "SELECT COUNT(*) FROM BOOK_LIST WHERE BOOK_ID = ? AND TITLE = ?", bookId, SAMPLE));

        assertTrue(shelf.localListBtn.isSelected());
        assertFalse(shelf.buyListBtn.isSelected());
        assertEquals(View.VISIBLE, shelf.listView.getVisibility());
        // The synthetic Collections tile always comes first, above the books.
        assertEquals(Arrays.asList("Collections", SAMPLE), ShelfTestSupport.shown(shelf.listView, R.id.title));
    }

    @Test
    public void purchasedTabIsEmptyWhileLoggedOut() {
        BookShelfMain shelf = ShelfTestSupport.startShelf().get();
        // a purchase list stored for the logged-out marker is not shown: logged out owns nothing
        ContentValues row = new ContentValues();
        // The row carries the current company and login ids, so the only thing that keeps it off
        // the list is the logged-out state.
        row.put("COMPANY_ID", PreferenceStore.getCompanyId(shelf));
        row.put("LOGIN_ID", PreferenceStore.getLoginId(shelf));
        row.put("BOOK_ID", "bought-1");
        row.put("BOOK_INDEX", 1);
        row.put("TITLE", "Bought Book");
        DbHelper.getInstance(shelf).insertOrThrow("BOOK_BUY_LIST", null, row);

        // On the purchased tab the room kind becomes 1 and the edit button is hidden.
        shelf.findViewById(R.id.buy_list_btn).performClick();
        ShelfTestSupport.settle(300);
        assertTrue(shelf.buyListBtn.isSelected());
        assertEquals(1, PreferenceStore.getBookRoomKind(shelf));
        assertEquals(View.INVISIBLE, shelf.findViewById(R.id.action_edit_btn).getVisibility());
        List<String> rows = ShelfTestSupport.shown(shelf.listView, R.id.title);
        // There is only one row and it begins with Catalogs, so the inserted Bought Book row is
        // not listed.
        assertEquals(1, rows.size());
        assertTrue(rows.get(0).startsWith("Catalogs"));

        // Switching back restores room kind 2 and the same two rows as on launch.
        shelf.findViewById(R.id.local_list_btn).performClick();
        ShelfTestSupport.settle(300);
        assertTrue(shelf.localListBtn.isSelected());
        assertEquals(2, PreferenceStore.getBookRoomKind(shelf));
        assertEquals(Arrays.asList("Collections", SAMPLE), ShelfTestSupport.shown(shelf.listView, R.id.title));
    }

    @Test
    public void listThumbButtonSwitchesViewsAndIsRemembered() {
        BookShelfMain shelf = ShelfTestSupport.startShelf().get();

        // The first tap switches to thumbnails, stored as list kind 2. The list view becomes GONE
        // rather than INVISIBLE.
        shelf.findViewById(R.id.list_thumb_btn).performClick();
        ShelfTestSupport.settle(300);
        assertEquals(2, PreferenceStore.getBookListKind(shelf));
        assertEquals(View.GONE, shelf.listView.getVisibility());
        assertEquals(View.VISIBLE, shelf.thumbView.getVisibility());
        // The title is only checked for presence, because the order of the thumbnail tiles is not
        // asserted.
        assertTrue(ShelfTestSupport.shown(shelf.thumbView, R.id.thumb_title).contains(SAMPLE));

        // The button toggles, so a second tap restores list kind 1 and the list view.
        shelf.findViewById(R.id.list_thumb_btn).performClick();
        ShelfTestSupport.settle(300);
        assertEquals(1, PreferenceStore.getBookListKind(shelf));
        assertEquals(View.VISIBLE, shelf.listView.getVisibility());
        assertEquals(View.GONE, shelf.thumbView.getVisibility());
    }

    @Test
    public void sortButtonsOrderTheShelfAndASecondTapReverses() throws Exception {
        BookShelfMain shelf = ShelfTestSupport.startShelf().get();
        // Importing a second book by author Zeno gives two rows for the sorts to order.
        ShelfTestSupport.importBook(shelf, "verses.epub", SECOND, "Zeno", "", null, new String[] {"One", "<p>Verse.</p>"});

        // Latest is the default, newest first; the second book was imported last
        assertEquals(" Latest \u25BC ", shelf.sortRecentBtn.getText().toString());
        // Latest descending puts SECOND first because it was imported after the sample.
        assertEquals(Arrays.asList(SECOND, SAMPLE), books(shelf));
        // Tapping the active sort flips its direction. The arrow turns to the up-pointing triangle
        // and the order reverses.
        tap(shelf, R.id.sort_recent_btn);
        assertEquals(" Latest \u25B2 ", shelf.sortRecentBtn.getText().toString());
        assertEquals(Arrays.asList(SAMPLE, SECOND), books(shelf));

        // another sort keeps the direction; tapping it again flips it
        tap(shelf, R.id.sort_title_btn);
        // Title sort is option 2 and inherits the ascending direction from the last flip. A Book
        // of Verses sorts before Two Fables of Aesop because A comes before T. Latest loses its
        // arrow.
        assertEquals(2, PreferenceStore.getBookShelfSortOpt(shelf));
        assertEquals(" Title \u25B2 ", shelf.sortTitleBtn.getText().toString());
        assertEquals(" Latest ", shelf.sortRecentBtn.getText().toString());
        assertEquals(Arrays.asList(SECOND, SAMPLE), books(shelf));
        // A second tap flips Title to descending, which puts the T title first.
        tap(shelf, R.id.sort_title_btn);
        assertEquals(Arrays.asList(SAMPLE, SECOND), books(shelf));

        tap(shelf, R.id.sort_author_btn);
        // The direction carried over from Title's second tap is descending, so Zeno's book comes
        // first.
        assertEquals(3, PreferenceStore.getBookShelfSortOpt(shelf));
        assertFalse(PreferenceStore.getBookShelfSortAsc(shelf));
        assertEquals(Arrays.asList(SECOND, SAMPLE), books(shelf));
        // Tapping Author again flips it to ascending and reverses the order.
        tap(shelf, R.id.sort_author_btn);
        assertEquals(" Author \u25B2 ", shelf.sortAuthorBtn.getText().toString());
        assertEquals(Arrays.asList(SAMPLE, SECOND), books(shelf));
    }

    @Test
    public void searchFiltersByTitleAndAnEmptySearchShowsAll() throws Exception {
        BookShelfMain shelf = ShelfTestSupport.startShelf().get();
        ShelfTestSupport.importBook(shelf, "verses.epub", SECOND, "Zeno", "", null, new String[] {"One", "<p>Verse.</p>"});

        // The search button shows the search bar and moves focus into the box.
        shelf.findViewById(R.id.search_btn).performClick();
        assertEquals(View.VISIBLE, shelf.findViewById(R.id.book_search_layout).getVisibility());
        EditText box = shelf.findViewById(R.id.book_search_text);
        assertTrue(box.hasFocus());

        // The mixed-case text matches Fables in SAMPLE's title. Filtering follows the typed text,
        // with no search key pressed.
        box.setText("fAbLeS");
        ShelfTestSupport.settle(300);
        assertEquals(Arrays.asList(SAMPLE), books(shelf));
        // the keyboard's search key only closes the keyboard
        InputMethodManager keyboard = (InputMethodManager) shelf.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is shown first, so the next assertion proves that the search action hid it.
        keyboard.showSoftInput(box, 0);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        assertEquals(Arrays.asList(SAMPLE), books(shelf));
        // the filter also matches the author, in any case
        box.setText("zeno");
        ShelfTestSupport.settle(300);
        // Neither title contains zeno, so this match comes from SECOND's author.
        assertEquals(Arrays.asList(SECOND), books(shelf));
        // When nothing matches, only the Collections tile is left, because the tile is not
        // filtered.
        box.setText("no such book");
        ShelfTestSupport.settle(300);
        assertEquals(Arrays.asList("Collections"), ShelfTestSupport.shown(shelf.listView, R.id.title));

        // The clear button empties the box, and both books return in the default Latest descending
        // order.
        shelf.findViewById(R.id.book_search_clear_btn).performClick();
        ShelfTestSupport.settle(300);
        assertEquals("", box.getText().toString());
        assertEquals(Arrays.asList(SECOND, SAMPLE), books(shelf));
    }

    /**
     * Clicks the view, then waits 300 ms so the re-sorted list has been rebuilt before the test
     * reads it.
     */
    private static void tap(BookShelfMain shelf, int id) {
        shelf.findViewById(id).performClick();
        ShelfTestSupport.settle(300);
    }

    /** The book rows the list shows below the synthetic collections tile, which stays on top. */
    private static List<String> books(BookShelfMain shelf) {
        List<String> titles = ShelfTestSupport.shown(shelf.listView, R.id.title);
        // Removing index 0 both checks that the tile is on top and drops it, so callers compare
        // book titles only.
        assertEquals("Collections", titles.remove(0));
        return titles;
    }

    /**
     * Returns the first column of the first row. A COUNT(*) query always yields one row, so the
     * result of moveToFirst is not checked.
     */
    private static int count(BookShelfMain shelf, String sql, String... args) {
        Cursor cursor = DbHelper.getInstance(shelf).rawQuery(sql, args);
        try {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            // The finally block closes the cursor even when getInt throws.
            cursor.close();
        }
    }
}
