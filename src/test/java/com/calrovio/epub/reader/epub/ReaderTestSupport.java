/*
 * Gives the reader tests the steps a user takes to open a book, and the answers the web engine and
 * page script would send. startShelf, importTestBook, tapBook and startReader run in that order,
 * and openTestBook chains them. After that, loadCurrentPage, answerPageRange and pageShown play
 * the callbacks the reader waits for before it counts a page as shown. Each played answer goes
 * through the bridge the web view registered, followed by settle so the reader acts on it before
 * the next step.
 */
package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.database.DbHelper;
import com.calrovio.epub.store.order.BookShelfMain;
import com.calrovio.epub.store.order.ShelfTestSupport;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Shared steps of the reader tests: the shelf as the user starts it, a test book imported onto
 * it, the tap on the book, the reader built from the intent the shelf started, and the web
 * engine's and the page script's answers that make the reader's current page count as loaded.
 *
 * <p>The reader's web views need the engine's frame and zoom scale (Robolectric's WebView keeps
 * them at 0): robolectric.properties lists the stand-in {@code ShadowEngineWebView} for that.
 */
public final class ReaderTestSupport {

    /** Title of the test book that {@link #importTestBook} puts on the shelf. */
    public static final String TITLE = "The Lantern Keeper";

    /**
     * The class holds only static helpers and is never instantiated.
     */
    private ReaderTestSupport() {
    }

    /** Runs the main looper and gives the reader's threads real time, for about millis. */
    public static void settle(long millis) {
        ShelfTestSupport.settle(millis);
    }

    /** The shelf as the launcher opens it, with its first-run notice closed. */
    public static BookShelfMain startShelf() {
        BookShelfMain shelf = ShelfTestSupport.startShelf().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The notice is clicked away only when it is showing and has the OK button; any other
        // latest dialog is left as it is.
        if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.dialog_button_ok) != null) {
            dialog.findViewById(R.id.dialog_button_ok).performClick();
            settle(100);
        }
        return shelf;
    }

    /** The test book's chapters: {navigation label, body}, three short chapters of plain text. */
    public static String[][] chapters() {
        // The order here is the book's reading order, and each label is also the chapter's
        // heading.
        return new String[][] {
            {"The Harbour", "<h1>The Harbour</h1><p>Every evening the keeper climbed the hundred steps of the tower and lit the lamp.</p>"},
            {"The Storm", "<h1>The Storm</h1><p>In the ninth winter a storm came in from the west and the boats ran for the harbour.</p>"},
            {"The Morning", "<h1>The Morning</h1><p>When the wind dropped the town came down to the quay to count the boats.</p>"},
        };
    }

    /** Imports the test book (its chapters from {@link #chapters()}) onto the shelf. */
    public static String importTestBook(BookShelfMain shelf) throws Exception {
        return ShelfTestSupport.importBook(shelf, "lantern.epub", TITLE, "Ada Quill", "", null, chapters());
    }

    /** Taps the book with this title on the shelf's list and returns the intent it started. */
    public static Intent tapBook(BookShelfMain shelf, String title) {
        ListView list = shelf.findViewById(R.id.book_shelf_listview);
        int position = -1;
        // Looks only at rows the list has laid out, so a book scrolled out of view is not found.
        // The loop stops at the first match.
        for (int i = 0; i < list.getChildCount() && position < 0; i++) {
            List<String> texts = ShelfTestSupport.shown(list.getChildAt(i), R.id.title);
            if (texts.contains(title)) {
                // Children are counted from the first visible row, so the adapter position adds
                // that offset: child 2 with first visible row 5 is position 7.
                position = list.getFirstVisiblePosition() + i;
            }
        }
        assertTrue("no shelf row shows " + title, position >= 0);
        shadowOf(list).performItemClick(position);
        settle(300);
        // Reads the next intent the shelf started, which the tap must have produced.
        Intent next = shadowOf(shelf).getNextStartedActivity();
        assertNotNull("the tap started no activity", next);
        return next;
    }

    /** Builds the one-page reader from the intent the shelf started and lets it lay out its pages. */
    public static ActivityController<ReflowBookOnePage> startReader(Intent intent) {
        // setup takes the activity through to resumed and visible, and the long settle gives the
        // reader's threads time to prepare its pages.
        ActivityController<ReflowBookOnePage> reader = Robolectric.buildActivity(ReflowBookOnePage.class, intent).setup();
        settle(3000);
        return reader;
    }

    /**
     * Plays what the web engine and the page's script do once the reader's current web view has
     * loaded its chapter: the engine's page-finished callbacks, the script's answer to the
     * total-height request (a content extent of pages page widths), then its answer to the
     * saved-position lookup (the position at the chapter's start, offset 0).
     */
    public static ReflowWebView loadCurrentPage(ReflowBookOnePage reader, int pages) {
        ReflowWebView view = reader.getCurrentWebView();
        // Each answer follows a settle, so the reader has handled the previous step before the
        // next one arrives.
        shadowOf(view).performSuccessfulPageLoadClientCallbacks();
        settle(300);
        // The extent is pages times the view's page width: three pages at a width W give 3W.
        bridge(view).ret_getTotalHeight(String.valueOf(view.htmlUnitWidth * pages));
        settle(300);
        bridge(view).ret_find_highlight_real_position(0, 0, 0);
        settle(500);
        return view;
    }

    /** The whole user path: shelf, test book, tap, reader, first page loaded with pages pages. */
    public static ReflowBookOnePage openTestBook(int pages) throws Exception {
        BookShelfMain shelf = startShelf();
        importTestBook(shelf);
        ReflowBookOnePage reader = startReader(tapBook(shelf, TITLE)).get();
        loadCurrentPage(reader, pages);
        return reader;
    }

    /**
     * A finger's tap in the middle of the page, and the page script's answers to it: no media
     * where the finger came down, then the click on the paragraph there (the menus show or hide).
     */
    public static void tapMiddle(ReflowWebView page) {
        tap(page, page.getWidth() / 2f);
    }

    /** A tap at x, half way down the page, and the script's answers it waits for. */
    public static void tap(ReflowWebView page, float x) {
        float y = page.getHeight() / 2f;
        // Down and up share one down time and one point, so together they make a tap, not a drag.
        long down = SystemClock.uptimeMillis();
        ShelfTestSupport.touch(page, down, MotionEvent.ACTION_DOWN, x, y);
        ShelfTestSupport.touch(page, down, MotionEvent.ACTION_UP, x, y);
        settle(100);
        // The media check is answered first, empty. The click answer then carries the touch point
        // the view recorded, as x:y in whole pixels, and the element's tag.
        bridge(page).ret_check_element("");
        settle(100);
        bridge(page).ret_actionOnClick((int) page.lastTouchX + ":" + (int) page.lastTouchY, "p");
        // The longer wait lets the menus finish showing or hiding.
        settle(700);
    }

    /** A finger drawn across the page from x to toX, half way down, and the script's answer. */
    public static void swipe(ReflowWebView page, float x, float toX) {
        float y = page.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        ShelfTestSupport.touch(page, down, MotionEvent.ACTION_DOWN, x, y);
        // Moves in five equal steps: from 300 to 100 they land at 260, 220, 180, 140 and 100.
        for (int step = 1; step <= 5; step++) {
            ShelfTestSupport.touch(page, down, MotionEvent.ACTION_MOVE, x + (toX - x) * step / 5f, y);
        }
        ShelfTestSupport.touch(page, down, MotionEvent.ACTION_UP, toX, y);
        settle(100);
        // Only the media check is answered here; no click answer follows, unlike in tap.
        bridge(page).ret_check_element("");
        settle(700);
    }

    /** A page's position range as the page script reports it: the test chapters' first lines. */
    public static final String FIRST_LINES = "/4/2/1;0;/4/4/1;24";

    /**
     * Lets a web view whose chapter has just loaded settle (message 303 comes up to 1 s after a
     * first load and asks the page for its position range), then plays the script's answer
     * (ret_make_book_mark_range_for_return). The reader then counts the page as shown: its
     * labels, its neighbours' preloads.
     */
    public static void answerPageRange(ReflowWebView view) {
        // Waiting 1.2 s goes past the delay of up to 1 s before message 303, so the reader's
        // request is out before the answer arrives.
        settle(1200);
        // pageShown sends FIRST_LINES again, so every page played through these helpers reports
        // one and the same range.
        bridge(view).ret_make_book_mark_range_for_return(FIRST_LINES);
        settle(500);
    }

    /**
     * Plays a whole chapter load, with pages pages, on the reader's other web view that the reader
     * preloaded with file (e.g. "ch2.xhtml"), and returns that view.
     */
    public static ReflowWebView loadPreloadedPage(ReflowBookOnePage reader, String file, int pages) {
        // Scans the reader's three views, skipping the current one, for the view whose last load's
        // base URL ends in this chapter file under OEBPS.
        for (ReflowWebView view : new ReflowWebView[] {reader.leftWebView, reader.centerWebView, reader.pageViewThree}) {
            if (view != reader.getCurrentWebView() && shadowOf(view).getLastLoadDataWithBaseURL() != null
                    && shadowOf(view).getLastLoadDataWithBaseURL().baseUrl.endsWith("/OEBPS/" + file)) {
                shadowOf(view).performSuccessfulPageLoadClientCallbacks();
                settle(300);
                bridge(view).ret_getTotalHeight(String.valueOf(view.htmlUnitWidth * pages));
                settle(300);
                bridge(view).ret_find_highlight_real_position(0, 0, 0);
                // Unlike loadCurrentPage, this also answers the position range, so the preloaded
                // page counts as shown too.
                answerPageRange(view);
                return view;
            }
        }
        // Fails the test when no other view holds this chapter.
        throw new AssertionError("no other reader view has loaded " + file);
    }

    /** The page script's bridge object of a reader web view. */
    public static ReflowWebView.ReflowJavaScriptInterface bridge(ReflowWebView view) {
        // The lookup uses the interface name under which the web view registered the bridge, so
        // every played answer depends on that name.
        return (ReflowWebView.ReflowJavaScriptInterface) shadowOf(view).getJavascriptInterface("CALROVIO_Android");
    }

    /** Texts of the visible text views with this id in the reader's window. */
    public static List<String> shown(ReflowBookOnePage reader, int id) {
        // Searches the whole decor view, so views anywhere in the window count.
        return ShelfTestSupport.shown(reader.getWindow().getDecorView(), id);
    }

    /** The stored bookmark as the page hands back the key it was given: company,login,book,spine,date; */
    public static String storedRecord(Context reader, String bookId) {
        // Reads only the book's live rows (DELETE_YN = 'N') and uses only the first one; the
        // assertTrue fails when there is none.
        Cursor cursor = DbHelper.getInstance(reader).rawQuery("SELECT COMPANY_ID, LOGIN_ID, BOOK_ID,"
                + " SPINE_INDEX, BOOKMARK_DATE FROM BOOKMARK_LIST WHERE BOOK_ID = ? AND DELETE_YN = 'N'", new String[] {bookId});
        assertTrue(cursor.moveToFirst());
        // The key is the five columns joined by commas with a closing semicolon: spine 0 gives
        // company,login,book,0,date;.
        String record = cursor.getString(0) + "," + cursor.getString(1) + "," + cursor.getString(2) + "," + cursor.getInt(3) + "," + cursor.getString(4) + ";";
        cursor.close();
        return record;
    }

    /**
     * The page script's answer to the reader's lookup of the stored bookmarks on a shown page: the
     * bookmark found by position (type 11, range "-1") at the page's start, with the row key the
     * page was handed.
     */
    public static void answerStoredBookmark(ReflowWebView view, Context context, String bookId) {
        // storedRecord reads the key from the database, so a bookmark must already be stored for
        // this book or its assertion fails.
        bridge(view).ret_selectionPenBounds(11, "Every evening the keeper", "0", "", 0, "-1", "", "", 0,
                "mark-1", storedRecord(context, bookId));
        settle(300);
    }

    /** The book's live BOOKMARK_LIST rows: spine, TOC text, text, anchor node, focus offset, key. */
    public static List<String> bookmarks(Context reader, String bookId) {
        List<String> rows = new ArrayList<String>();
        Cursor cursor = DbHelper.getInstance(reader).rawQuery("SELECT SPINE_INDEX, TOC_TEXT, BOOKMARK_TEXT, ANCHORNODE_ID,"
                + " FOCUSOFFSET_VALUE, COL_2 FROM BOOKMARK_LIST WHERE BOOK_ID = ? AND DELETE_YN = 'N'", new String[] {bookId});
        // Adds one entry per live row, with its fields joined by '|', in the order the query
        // returns them.
        while (cursor.moveToNext()) {
            rows.add(cursor.getInt(0) + "|" + cursor.getString(1) + "|" + cursor.getString(2) + "|" + cursor.getString(3)
                    + "|" + cursor.getInt(4) + "|" + cursor.getString(5));
        }
        cursor.close();
        return rows;
    }

    /**
     * The page script's answers once a page is shown: its position range (the reader then counts
     * the page as shown), then the range and text of the page's start, which the reader stores as
     * the reading position.
     */
    public static void pageShown(ReflowWebView view) {
        // The range answer comes first, so the page counts as shown before the reader stores its
        // start as the position.
        answerPageRange(view);
        bridge(view).ret_make_book_mark_range(FIRST_LINES, "", ReflowWebView.LAYOUT_SPREAD, "Every evening");
        settle(300);
    }

    /** The book row's saved position: chapter (spine index) | page (screen) in the chapter. */
    public static String position(Context shelf, String bookId) {
        Cursor cursor = DbHelper.getInstance(shelf).rawQuery("SELECT NOW_SPINE_INDEX, NOW_SPINE_PAGE FROM BOOK_LIST WHERE BOOK_ID = ?",
                new String[] {bookId});
        assertTrue(cursor.moveToFirst());
        // The two values are joined as spine|page: spine 2 and page 1 give 2|1.
        String position = cursor.getInt(0) + "|" + cursor.getInt(1);
        cursor.close();
        return position;
    }

    /**
     * Each shown button of the bar lies whole inside the window's width, with its word on one line
     * (a text button) or its image at its own size (an image button).
     */
    public static void assertButtonsFit(Activity screen, ViewGroup bar) {
        // The decor view's width stands for the window's width.
        int windowWidth = screen.getWindow().getDecorView().getWidth();
        int[] at = new int[2];
        for (int i = 0; i < bar.getChildCount(); i++) {
            View button = bar.getChildAt(i);
            if (!button.isShown() || !button.isClickable()) {
                continue;
            }
            String name = button.getResources().getResourceEntryName(button.getId());
            // getLocationInWindow writes the left edge to at[0], which must lie between 0 and the
            // window width minus the button's width.
            button.getLocationInWindow(at);
            assertTrue(name + " starts left of the window", at[0] >= 0);
            assertTrue(name + " ends past the window's right edge", at[0] + button.getWidth() <= windowWidth);
            // Buttons are TextView subclasses, so a text button passes only if its label fits on
            // one line.
            if (button instanceof TextView) {
                assertEquals(name + " breaks its word", 1, ((TextView) button).getLineCount());
            }
            // ImageButton extends ImageView, so its width must be at least its drawable's natural
            // width: a 48 px icon needs 48 px or more.
            if (button instanceof ImageView) {
                assertTrue(name + " squeezes its image", button.getWidth() >= ((ImageView) button).getDrawable().getIntrinsicWidth());
            }
        }
    }
}
