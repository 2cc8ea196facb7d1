/*
 * Builds the book shared by the popup, link and selection tests and plays the user's and the page
 * script's part in them. importBook writes the chapters through ShelfTestSupport, then adds
 * notes.xhtml and lamp.png to the unpacked OEBPS folder. openBook runs the whole path from the
 * shelf to a loaded first page. The other helpers send touch events and then call the JavaScript
 * bridge the way the page script would (link taps, long-press selections, arriving at a chapter
 * after a jump). Each step is followed by settle, so that posted handlers run before the next
 * step. The fixed coordinates and position ranges must match the ones the tests assert against.
 */
package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.store.order.BookShelfMain;
import com.calrovio.epub.store.order.ShelfTestSupport;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The popup, link and selection tests' book: three chapters in the spine, a notes file and a
 * picture outside it. The first chapter links to a place in the third, to a footnote, to the notes
 * file, shows the picture and holds a table.
 */
public final class PopupTestSupport {

    /**
     * The same title is used to import the book and to find its cover on the shelf, so both
     * lookups depend on this one value.
     */
    public static final String TITLE = "The Tide Tables";

    /** A 1 x 1 PNG picture. */
    public static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";

    /**
     * Each row is a chapter title and its body, in spine order. The first chapter's links target
     * ch3.xhtml#quay, notes.xhtml#n1 and notes.xhtml, and its img points at lamp.png, which
     * importBook writes next to the chapters. The quay id in the third row is the anchor that the
     * link tests jump to.
     */
    static final String[][] CHAPTERS = {
        {"Low Water", "<h1>Low Water</h1><p>The tide goes out twice a day; see <a href=\"ch3.xhtml#quay\">the quay</a>"
                + " and the note<a epub:type=\"noteref\" href=\"notes.xhtml#n1\">1</a> or <a href=\"notes.xhtml\">all notes</a>.</p>"
                + "<p><img src=\"lamp.png\" alt=\"lamp\"/></p>"
                + "<table id=\"t1\"><tr><th>Hour</th><th>Height</th></tr><tr><td>06:00</td><td>1.2 m</td></tr></table>"},
        {"High Water", "<h1>High Water</h1><p>At high water the boats float off the mud.</p>"},
        {"The Quay", "<h1>The Quay</h1><p id=\"quay\">The quay is built of granite blocks.</p>"},
    };

    /**
     * The epub namespace is declared so that the aside's epub:type is a namespaced footnote. Its
     * id n1 matches the fragment of the first chapter's noteref.
     */
    static final String NOTES = "<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\"><head><title>Notes</title></head>"
            + "<body><aside id=\"n1\" epub:type=\"footnote\"><p>Tides follow the moon.</p></aside></body></html>";

    /**
     * The private constructor keeps this class static-only.
     */
    private PopupTestSupport() {
    }

    /** The whole user path: shelf, this book, tap, reader, first page loaded with pages pages. */
    public static ReflowBookOnePage openBook(int pages) throws Exception {
        // The order matters: the shelf must be up before the import, and the reader starts from
        // the tapped cover's intent. The page load and then the range answer are played in the
        // order the view asks for them.
        BookShelfMain shelf = ReaderTestSupport.startShelf();
        importBook(shelf);
        ReflowBookOnePage reader = ReaderTestSupport.startReader(ReaderTestSupport.tapBook(shelf, TITLE)).get();
        ReaderTestSupport.loadCurrentPage(reader, pages);
        ReaderTestSupport.answerPageRange(reader.getCurrentWebView());
        return reader;
    }

    /** The book folder's OEBPS folder of the reader's book. */
    public static String oebps(ReflowBookOnePage reader) {
        // The returned folder has no trailing slash, so tests append "/notes.xhtml" and similar
        // names to it.
        return reader.getCurrentWebView().getSpineOpfDir();
    }

    /**
     * Plays the page's part once the reader's current view has loaded a chapter it jumped to: the
     * engine's callbacks, the content extent of pages pages, the target's position on the first
     * page, then (after the view asks for it) the shown page's position range.
     */
    public static ReflowWebView arrive(ReflowBookOnePage reader, int pages, String range) {
        ReflowWebView view = reader.getCurrentWebView();
        shadowOf(view).performSuccessfulPageLoadClientCallbacks();
        ReaderTestSupport.settle(300);
        // The total height is reported as htmlUnitWidth times pages, so a unit width of 1080 and 3
        // pages give "3240", an extent of three page widths.
        ReaderTestSupport.bridge(view).ret_getTotalHeight(String.valueOf(view.htmlUnitWidth * pages));
        ReaderTestSupport.settle(300);
        // The target is reported at position 0, 0 on page 1, so the jump lands on the first page
        // of the chapter.
        ReaderTestSupport.bridge(view).ret_find_highlight_real_position(0, 0, 1);
        // This longer wait lets the view's follow-up work run, including its request for the shown
        // page's range, before that range is answered.
        ReaderTestSupport.settle(1200);
        ReaderTestSupport.bridge(view).ret_make_book_mark_range_for_return(range);
        ReaderTestSupport.settle(500);
        return view;
    }

    /** The page script's report of a tapped link with this href, after the finger's tap on it. */
    public static void tapLink(ReflowWebView page, String href) {
        // The down and up share one down time at (100, 100) and make a plain tap. The href then
        // comes from the bridge report with every other field empty, as the script reports a
        // tapped link.
        long down = SystemClock.uptimeMillis();
        ShelfTestSupport.touch(page, down, MotionEvent.ACTION_DOWN, 100, 100);
        ShelfTestSupport.touch(page, down, MotionEvent.ACTION_UP, 100, 100);
        ReaderTestSupport.settle(100);
        ReaderTestSupport.bridge(page).ret_anchorOnClick("", href, "", "", "", "");
        ReaderTestSupport.settle(800);
    }

    /**
     * Two fingers on view, from spread apart to to apart (pixels, around the view's centre), then
     * both lifted; spread 0 is a one-finger tap in the middle.
     */
    public static void pinch(View view, float spread, float to) {
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // A spread of 0 skips the two-finger sequence, so the same helper can send a single centre
        // tap.
        if (spread == 0) {
            ShelfTestSupport.touch(view, down, MotionEvent.ACTION_DOWN, x, y);
            ShelfTestSupport.touch(view, down, MotionEvent.ACTION_UP, x, y);
            ReaderTestSupport.settle(50);
            return;
        }
        // The first finger goes down alone. The second follows as POINTER_DOWN with pointer index
        // 1 in the action's index bits, which gives the usual two-pointer event order.
        fingers(view, down, MotionEvent.ACTION_DOWN, 1, x, y, spread);
        fingers(view, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y, spread);
        // Ten MOVE events step the spread linearly: from 100 to 300, they go 120, 140 and so on up
        // to 300 at step 10.
        for (int step = 1; step <= 10; step++) {
            fingers(view, down, MotionEvent.ACTION_MOVE, 2, x, y, spread + (to - spread) * step / 10f);
        }
        // Pointer 1 is lifted while both pointers are still in the event. The final UP carries
        // only pointer 0, at the end spread.
        fingers(view, down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y, to);
        fingers(view, down, MotionEvent.ACTION_UP, 1, x, y, to);
        ReaderTestSupport.settle(50);
    }

    /**
     * Pointer 0 sits spread/2 left of the centre and pointer 1 sits spread/2 right of it, so they
     * are exactly spread apart. With x 540 and a spread of 200, they are at 440 and 640. A count
     * of 1 places the single finger half a spread left of the centre.
     */
    private static void fingers(View view, long down, int action, int count, float x, float y, float spread) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x + (i == 0 ? -spread : spread) / 2f;
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The event keeps the gesture's down time and the current event time. Meta state, button
        // state, device, edge flags, source and flags are all 0, and the x and y precision are 1.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        // The event is recycled after dispatch because MotionEvent.obtain took it from the shared
        // pool.
        event.recycle();
    }

    /**
     * A long press that selects words on the first line, as the page script reports it, the
     * finger lifted (the selection menu shows) and a tap on the menu's button with this id.
     */
    public static void select(ReflowWebView page, String words, int button) {
        long down = SystemClock.uptimeMillis();
        // The finger stays down for 400 ms before the long-tap report arrives. The reported bounds
        // {{20,100},{200,130}} enclose the touch point (60, 110).
        ShelfTestSupport.touch(page, down, MotionEvent.ACTION_DOWN, 60, 110);
        ReaderTestSupport.settle(400);
        ReaderTestSupport.bridge(page).ret_long_tab_start("{{20,100},{200,130}};", words);
        ReaderTestSupport.settle(300);
        // The selection menu is expected only once the finger lifts, so the menu lookup comes
        // after the UP.
        ShelfTestSupport.touch(page, down, MotionEvent.ACTION_UP, 60, 110);
        ReaderTestSupport.settle(300);
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue("no selection menu", menu != null && menu.isShowing());
        menu.getContentView().findViewById(button).performClick();
        ReaderTestSupport.settle(300);
    }

    /** Presses the latest dialog's button (DialogInterface.BUTTON_POSITIVE ...). */
    public static void press(int button) {
        // Only the most recent AlertDialog is pressed, and it must be showing. The button
        // constants come from DialogInterface.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog != null && dialog.isShowing());
        dialog.getButton(button).performClick();
        ReaderTestSupport.settle(300);
    }

    /** Imports the book onto the shelf: its chapters, then the notes file and the picture beside them. */
    public static String importBook(BookShelfMain shelf) throws Exception {
        // ShelfTestSupport.importBook packs CHAPTERS into the EPUB and returns the book's id. The
        // OEBPS path built from that id ends in a slash.
        String bookId = ShelfTestSupport.importBook(shelf, "tides.epub", TITLE, "Bo Marsh", "", null, CHAPTERS);
        String oebps = FileUtil.buildPath(AppConfig2.getBookDirectory(shelf), bookId) + "/OEBPS/";
        // The notes file and the picture are written into the unpacked folder after the import, so
        // they sit outside the spine and are reached only by relative links. The PNG text is
        // Base64-decoded to bytes.
        Files.write(Paths.get(oebps + "notes.xhtml"), NOTES.getBytes(StandardCharsets.UTF_8));
        Files.write(Paths.get(oebps + "lamp.png"), Base64.decode(PNG, Base64.DEFAULT));
        return bookId;
    }
}
