/*
 * Exercises the shelf's edit mode, its back key and taps on a book, all against the one sample
 * book that a first run unpacks. Each test resets with ShelfTestSupport.freshProcess, starts the
 * shelf and dismisses the first-run notice with agreeToNotice before touching anything, so later
 * ShadowDialog.getLatestDialog calls see only the dialogs the test opens. Database state is read
 * straight from DbHelper through bookColumn and rows. List text comes from listText, which builds
 * every adapter row and gathers its TextViews. Effects are checked directly: removed folders and
 * rows, the exit intent with its finish flag, and the reader started for a result.
 */
package com.calrovio.epub.store.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calrovio.epub.reader.app.AppMainLauncher;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.database.DbHelper;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.epub.ReflowBookOnePage;
import com.calrovio.epub.reader.util.DrmUtil;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/**
 * The shelf's edit mode (select all, unselect all, delete), its back key (drawer, edit mode,
 * double back to exit) and a tap on a book (the owner check before the reader is launched).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ShelfEditTest {

    /**
     * The title of the sample book, the only book on the shelf in these tests.
     */
    private static final String TITLE = "Two Fables of Aesop";

    @Before
    public void freshProcess() {
        ShelfTestSupport.freshProcess();
    }

    @Test
    public void editModeDeletesTheSelectedBookWithItsFolderAndRows() {
        BookShelfMain shelf = ShelfTestSupport.startShelf().get();
        agreeToNotice();
        // bookColumn asserts there is exactly one BOOK_LIST row, so it holds only while the sample
        // is the sole book.
        String bookId = bookColumn(shelf, "BOOK_ID");
        File folder = new File(bookColumn(shelf, "EPUB_DIR"));
        assertTrue(folder.isDirectory());
        // Checking that spine and contents rows exist first means the zeros asserted after
        // deleting prove they were removed.
        assertTrue(rows(shelf, "SPINE_LIST", bookId) > 0);
        assertTrue(rows(shelf, "TOC_LIST", bookId) > 0);
        assertTrue(listText(shelf).contains(TITLE));

        shelf.findViewById(R.id.action_edit_btn).performClick();
        View editBar = shelf.findViewById(R.id.book_shelf_action_bar_edit_layout);
        TextView badge = shelf.findViewById(R.id.action_delete_btn_badge);
        assertEquals(View.VISIBLE, editBar.getVisibility());

        // the "Collections" tile is not selectable: select all counts the one book
        shelf.findViewById(R.id.action_select_all_btn).performClick();
        // The badge shows how many books are selected, here 1.
        assertEquals("1", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals(View.VISIBLE, shelf.findViewById(R.id.action_unselect_all_btn).getVisibility());
        // Select all and unselect all take each other's place, and unselecting hides the badge.
        shelf.findViewById(R.id.action_unselect_all_btn).performClick();
        assertEquals(View.INVISIBLE, badge.getVisibility());
        assertEquals(View.VISIBLE, shelf.findViewById(R.id.action_select_all_btn).getVisibility());

        shelf.findViewById(R.id.action_select_all_btn).performClick();
        // Delete first asks for confirmation, and nothing is removed until the positive button is
        // pressed.
        shelf.findViewById(R.id.action_delete_btn).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(shelf.getString(R.string.book_list_delete_book_msg), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits 1500 ms so the folder and rows are gone before they are checked.
        ShelfTestSupport.settle(1500);

        assertFalse(folder.exists());
        assertEquals(0, rows(shelf, "BOOK_LIST", bookId));
        assertEquals(0, rows(shelf, "SPINE_LIST", bookId));
        assertEquals(0, rows(shelf, "TOC_LIST", bookId));
        // A finished delete also ends edit mode and hides the edit bar.
        assertEquals(View.INVISIBLE, editBar.getVisibility());
        assertFalse(listText(shelf).contains(TITLE));
    }

    @Test
    public void backClosesTheDrawerThenLeavesEditMode() {
        BookShelfMain shelf = ShelfTestSupport.startShelf().get();
        agreeToNotice();

        shadowOf(shelf).clickMenuItem(android.R.id.home);
        slide(shelf);
        assertTrue(shelf.drawerLayout.isDrawerOpen(shelf.homeMenuList));
        // While the drawer is open, back closes it rather than acting on the shelf.
        shelf.onBackPressed();
        slide(shelf);
        assertFalse(shelf.drawerLayout.isDrawerVisible(shelf.homeMenuList));

        shelf.findViewById(R.id.action_edit_btn).performClick();
        // With the drawer closed, back leaves edit mode and neither shows the exit toast nor
        // finishes the shelf. The order is drawer, then edit mode, then exit.
        shelf.onBackPressed();
        assertEquals(View.INVISIBLE, shelf.findViewById(R.id.book_shelf_action_bar_edit_layout).getVisibility());
        assertNull(ShadowToast.getLatestToast());
        assertFalse(shelf.isFinishing());
    }

    @Test
    public void doubleBackWithinTwoSecondsExitsTheProgram() throws Exception {
        // as ShelfTestSupport.startShelf, keeping the launcher that the exit goes back to
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<AppMainLauncher> launcher = Robolectric.buildActivity(AppMainLauncher.class).setup();
        // Five seconds on the main looper let the launcher start the shelf, which is then built
        // from that intent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent next = shadowOf(launcher.get()).getNextStartedActivity();
        BookShelfMain shelf = Robolectric.buildActivity(BookShelfMain.class, next).setup().get();
        ShelfTestSupport.settle(3000);
        agreeToNotice();

        // The first press only shows the double-tap toast.
        shelf.onBackPressed();
        assertEquals(shelf.getString(R.string.msg_double_tap_to_exit), ShadowToast.getTextOfLatestToast());
        // more than two seconds later the first press is forgotten: a toast again, no exit
        ShelfTestSupport.settle(2100);
        ShadowToast.reset();
        shelf.onBackPressed();
        assertEquals(shelf.getString(R.string.msg_double_tap_to_exit), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(shelf).getNextStartedActivity());

        // This press follows the previous one with no time advanced, so it is within two seconds.
        // It starts the launcher with APP_FINISH_ALL set to true.
        shelf.onBackPressed();
        Intent exit = shadowOf(shelf).getNextStartedActivity();
        assertEquals(AppMainLauncher.class.getName(), exit.getComponent().getClassName());
        assertTrue(exit.getBooleanExtra("APP_FINISH_ALL", false));
        // The exit intent is delivered to the kept launcher as a new intent, which makes it
        // finish.
        launcher.newIntent(exit);
        assertTrue(launcher.get().isFinishing());
        // the system destroys a finished activity (Robolectric leaves that to the test); the
        // "Process Killer" thread waits for that, then kills the process
        launcher.pause().stop().destroy();
        ShelfTestSupport.settle(500);
        // ShadowProcess records the kill of this process's own pid.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void tappingOwnBookPassesTheCheckToTheLauncher() {
        BookShelfMain shelf = ShelfTestSupport.startShelf().get();
        agreeToNotice();
        // The continue-book id is set so that its clearing later shows the launch went through
        // BookLauncher.
        PreferenceStore.setContinueBookId(shelf, bookColumn(shelf, "BOOK_ID"));

        // the launcher opens the one-page reader (portrait, single page)
        tapBook(shelf);
        ShadowActivity.IntentForResult started = shadowOf(shelf).getNextStartedActivityForResult();
        assertEquals(ReflowBookOnePage.class.getName(), started.intent.getComponent().getClassName());
        // The reader is started for a result with request code 100.
        assertEquals(100, started.requestCode);
        // The continue-book id is now empty, and no alert dialog refused the book.
        assertEquals("", PreferenceStore.getContinueBookId(shelf));
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void tappingAnotherOwnersBookShowsNoAuthority() {
        BookShelfMain shelf = ShelfTestSupport.startShelf().get();
        agreeToNotice();
        String bookId = bookColumn(shelf, "BOOK_ID");
        // Storing another reader's encrypted login id on the book makes the owner check fail for
        // the current account.
        DbHelper.getInstance(shelf).execSQL("UPDATE BOOK_LIST SET LOGIN_ID = ? WHERE BOOK_ID = ?",
                new Object[] {DrmUtil.encryptText("another reader"), bookId});
        PreferenceStore.setContinueBookId(shelf, bookId);

        tapBook(shelf);
        AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(refusal);
        assertEquals(shelf.getString(R.string.login_for_book_open_dont_have_authority),
                shadowOf(refusal).getMessage().toString());
        // refused before BookLauncher: the continue-book id it clears first is still there
        assertEquals(bookId, PreferenceStore.getContinueBookId(shelf));
    }

    /** The first run's permission notice, agreed to as the user does. */
    private static void agreeToNotice() {
        // Nothing else has opened a dialog yet, so the latest one is the notice, and pressing its
        // OK button dismisses it.
        Dialog notice = ShadowDialog.getLatestDialog();
        notice.findViewById(R.id.dialog_button_ok).performClick();
    }

    /** Lets the drawer slide: the host draws no frames, so its per-frame scroll step is run here. */
    private static void slide(BookShelfMain shelf) {
        // Same stepping as in the drawer tests: sixteen rounds of 25 ms, each followed by one
        // computeScroll.
        for (int i = 0; i < 16; i++) {
            ShelfTestSupport.settle(25);
            shelf.drawerLayout.computeScroll();
        }
    }

    private static void tapBook(BookShelfMain shelf) {
        ListView list = shelf.findViewById(R.id.book_shelf_listview);
        // Position 1 is the book, because position 0 is the Collections tile.
        shadowOf(list).performItemClick(1);
    }

    private static String bookColumn(Activity activity, String column) {
        // The column name is put into the SQL, so only literal names are passed.
        // try-with-resources closes the cursor, and exactly one row is required.
        try (Cursor c = DbHelper.getInstance(activity).rawQuery("SELECT " + column + " FROM BOOK_LIST", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getString(0);
        }
    }

    private static int rows(Activity activity, String table, String bookId) {
        SQLiteDatabase db = DbHelper.getInstance(activity);
        // The table name is put into the SQL while the book id is bound as an argument. COUNT(*)
        // always returns one row.
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table + " WHERE BOOK_ID = ?", new String[] {bookId})) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    private static String listText(BookShelfMain shelf) {
        ListView list = shelf.findViewById(R.id.book_shelf_listview);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing a null convertView builds each row fresh, so the text covers every adapter
            // row, including rows off screen.
            View row = list.getAdapter().getView(i, null, list);
            collect(row, text);
        }
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // Adds each TextView's text and a newline, recursing into view groups. Other views add
        // nothing, and EditText and Button are counted too because they are TextViews.
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text);
            }
        }
    }
}
