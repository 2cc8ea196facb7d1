/*
 * Builds a three-chapter EPUB 3 book in the shelf's source folder, imports it and opens it in the
 * one-page reader, then drives the list screens the reader starts. startFromMenu and started check
 * the request code and screen class of the reader's next start and build that screen with the same
 * intent; returnResult hands the finished screen's result back to its starter. rows, tapRow, check
 * and search act on the list screens, answerSearch stands in for the search view's page script,
 * and storePen writes a PEN_LIST row directly so the memo tab has data. CHAPTERS and TITLE feed
 * both the written book and the checks tests make.
 */
package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.database.DbHelper;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.store.order.BookShelfMain;
import com.calrovio.epub.store.order.ShelfTestSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * Steps of the list tests (TocList, TextSearchList): an EPUB 3 book whose nav document has a
 * TOC, landmarks, a page list and a list of illustrations, opened from the shelf in the one-page
 * reader; a list screen started by the reader's control and its result handed back.
 */
public final class ListsTestSupport {

    public static final String TITLE = "The Tide Tables";

    private ListsTestSupport() {
    }

    /** The book's chapters: {title, body}. */
    public static final String[][] CHAPTERS = {
        {"High Water", "<h1 id=\"c1\">High Water</h1><p>The tide rose over the quay at noon.</p>"},
        {"The Chart", "<h1 id=\"c2\">The Chart</h1><p id=\"p2\">A chart of the bay hung by the door.</p>"
                + "<img id=\"i1\" src=\"bay.png\" alt=\"The bay\"/>"},
        {"Low Water", "<h1 id=\"c3\">Low Water</h1><table id=\"t1\"><caption>Times</caption><tr><td>6:10</td></tr></table>"
                + "<p>At low water the tide left the boats on the sand.</p>"},
    };

    /** Imports the book onto the shelf as the first run imports its sample; returns its id. */
    public static String importBook(BookShelfMain shelf) throws Exception {
        // The file is written under the shelf's source path and then imported by that name, so the
        // two names must agree.
        writeBook(ShelfTestSupport.sourcePath("tides.epub"));
        return ShelfTestSupport.importWritten(shelf, "tides.epub");
    }

    /** Writes the book's file at this path; the path. */
    public static String writeBook(String srcPath) throws Exception {
        // The file name becomes part of the identifier, urn:test: plus the name, so books written
        // under different names get different identifiers.
        String name = new File(srcPath).getName();
        StringBuilder manifest = new StringBuilder();
        StringBuilder spine = new StringBuilder();
        StringBuilder toc = new StringBuilder();
        // One pass builds manifest items, spine refs and TOC entries with the same ch1..chN names,
        // which keeps all three in step with CHAPTERS. i starts at 1 to match the file names, so
        // CHAPTERS is read at i - 1.
        for (int i = 1; i <= CHAPTERS.length; i++) {
            manifest.append("<item id=\"ch").append(i).append("\" href=\"ch").append(i).append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
            spine.append("<itemref idref=\"ch").append(i).append("\"/>");
            toc.append("<li><a href=\"ch").append(i).append(".xhtml\">").append(CHAPTERS[i - 1][0]).append("</a></li>");
        }
        // The nav document carries four lists: the TOC built from CHAPTERS, one landmark, a
        // two-entry page list and a list of illustrations pointing at i1.
        String nav = "<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\"><head><title>Nav</title></head><body>"
                + "<nav epub:type=\"toc\"><ol>" + toc + "</ol></nav>"
                + "<nav epub:type=\"landmarks\"><ol><li><a href=\"ch1.xhtml\">Start</a></li></ol></nav>"
                + "<nav epub:type=\"page-list\"><ol><li><a href=\"ch1.xhtml#c1\">1</a></li><li><a href=\"ch2.xhtml#p2\">2</a></li></ol></nav>"
                + "<nav epub:type=\"loi\"><ol><li><a href=\"ch2.xhtml#i1\">The bay</a></li></ol></nav>"
                + "</body></html>";
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(srcPath))) {
            // mimetype is written first, as the EPUB container format expects of the archive's
            // first entry.
            ShelfTestSupport.put(zip, "mimetype", "application/epub+zip");
            ShelfTestSupport.put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            ShelfTestSupport.put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"uid\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"uid\">urn:test:" + name + "</dc:identifier>"
                    + "<dc:title>" + TITLE + "</dc:title><dc:creator>Ned Rowe</dc:creator><dc:language>en</dc:language></metadata>"
                    + "<manifest><item id=\"nav\" href=\"nav.xhtml\" properties=\"nav\" media-type=\"application/xhtml+xml\"/>" + manifest
                    + "<item id=\"bay\" href=\"bay.png\" media-type=\"image/png\"/></manifest>"
                    + "<spine>" + spine + "</spine></package>");
            ShelfTestSupport.put(zip, "OEBPS/nav.xhtml", nav);
            // The image entry holds only the text png, not real image data.
            ShelfTestSupport.put(zip, "OEBPS/bay.png", "png");
            for (int i = 1; i <= CHAPTERS.length; i++) {
                ShelfTestSupport.put(zip, "OEBPS/ch" + i + ".xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + CHAPTERS[i - 1][0]
                        + "</title></head><body>" + CHAPTERS[i - 1][1] + "</body></html>");
            }
        }
        return srcPath;
    }


    /** Shelf, this book, tap, the one-page reader with its first chapter loaded (3 pages). */
    public static ReflowBookOnePage openBook() throws Exception {
        BookShelfMain shelf = ReaderTestSupport.startShelf();
        importBook(shelf);
        // The book on the shelf is found for the tap by TITLE.
        ReflowBookOnePage reader = ReaderTestSupport.startReader(ReaderTestSupport.tapBook(shelf, TITLE)).get();
        ReaderTestSupport.loadCurrentPage(reader, 3);
        return reader;
    }

    /** Shows the menus, presses the control and returns the screen it started for this request. */
    public static <T extends Activity> T startFromMenu(ReflowBookOnePage reader, int control, int request, Class<T> screen) {
        // The middle tap shows the reader's menus so that the control can be pressed.
        ReaderTestSupport.tapMiddle(reader.getCurrentWebView());
        reader.findViewById(control).performClick();
        ReaderTestSupport.settle(300);
        return started(reader, request, screen);
    }

    /** The screen this one started last, for this request, built as the system builds it. */
    public static <T extends Activity> T started(Activity from, int request, Class<T> screen) {
        // A null here means the control started no screen for result. The request code and class
        // are checked before building, so a wrong screen fails at this point.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("the control started nothing", started);
        assertEquals(request, started.requestCode);
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        // The screen is built with the reader's own intent so its extras arrive, and setup runs it
        // to resumed.
        T list = Robolectric.buildActivity(screen, started.intent).setup().get();
        ReaderTestSupport.settle(500);
        return list;
    }

    /** Hands the finished list's (or popup's) result back to the reader (or list), as the system does. */
    public static void returnResult(Activity reader, Activity list, int request) {
        // A fresh intent naming the list's class stands in for the one the reader started.
        // Robolectric matches it against the starter's started intents to find the request code,
        // so this works only when the starter started that class with an intent this one matches.
        Intent started = new Intent(reader, list.getClass());
        shadowOf(reader).receiveResult(started, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        ReaderTestSupport.settle(500);
    }

    /** Texts of a list's visible rows, read from the text view with this id in each row. */
    public static List<String> rows(AbsListView list, int id) {
        // Only rows the list has laid out as children are read, so rows scrolled out of view are
        // missing.
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.addAll(ShelfTestSupport.shown(list.getChildAt(i), id));
        }
        return texts;
    }

    /** Taps the row at this position of a list. */
    public static void tapRow(AbsListView list, int position) {
        // Goes through the list's item click listener as a finger's tap on the row would.
        shadowOf(list).performItemClick(position);
        ReaderTestSupport.settle(300);
    }

    /** The file the reader's current web view shows, e.g. "ch2.xhtml". */
    public static String shownFile(ReflowBookOnePage reader) {
        String base = shadowOf(reader.getCurrentWebView()).getLastLoadDataWithBaseURL().baseUrl;
        return base.substring(base.lastIndexOf('/') + 1);
    }

    /** A stored pen (a highlight with a memo) as the memo tab reads it; making one is another issue. */
    public static void storePen(ReflowBookOnePage reader, int spine, String date, String toc, String selection, String memo) {
        // The row takes company, login and book id from the open book so the reader counts it as
        // this book's. The one date fills both PEN_DATE and MEMO_DATE, and columns not named keep
        // the table's defaults.
        BookInfo book = reader.bookInfo;
        DbHelper.getInstance(reader).execSQL("INSERT INTO PEN_LIST (COMPANY_ID, LOGIN_ID, BOOK_ID, SPINE_INDEX, PEN_DATE, TOC_TEXT,"
                + " SELECTION_TEXT, MEMO_TEXT, MEMO_DATE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[] {book.companyId, book.loginId, book.bookId, spine, date, toc, selection, memo, date});
    }

    /** Types the query into the search list's box and presses the keyboard's search key. */
    public static void search(TextSearchList list, String query) {
        EditText box = list.findViewById(R.id.text_search);
        box.setText(query);
        // onEditorAction with the search action runs the box's editor action listener as the
        // keyboard's search key would.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ReaderTestSupport.settle(500);
    }

    /**
     * Plays the reader's search view on the chapter it has loaded (file, e.g. "ch1.xhtml"): the
     * engine's page-finished callbacks, then the page script's answer with its hits, each
     * "0;top;left;startNode;startOffset;endNode;endOffset;text around the hit;hit's start in it="
     * ("" when the chapter has none).
     */
    public static void answerSearch(ReflowBookOnePage reader, String file, String hits) {
        SearchWebView view = reader.searchWebView;
        // The file check comes first so that hits meant for one chapter are never delivered while
        // the search view holds another.
        String base = shadowOf(view).getLastLoadDataWithBaseURL().baseUrl;
        assertTrue(base + " is not " + file, base.endsWith("/" + file));
        // The engine's page-finished callbacks must run before the script's hits are handed to the
        // interface registered as CALROVIO_Android, matching the order a real load gives.
        shadowOf(view).performSuccessfulPageLoadClientCallbacks();
        ReaderTestSupport.settle(200);
        ((SearchTextJavaScriptInterface) shadowOf(view).getJavascriptInterface("CALROVIO_Android")).ret_search_text(hits);
        ReaderTestSupport.settle(300);
    }

    /** Ticks the check box of the row at this position (shown in delete mode). */
    public static void check(AbsListView list, int position) {
        // getChildAt counts from the first visible row, so the position is turned into a child
        // index: with row 4 at the top, position 6 is child 2. The row must be on screen.
        list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.memo_sel_chk).performClick();
        ReaderTestSupport.settle(100);
    }
}
