/*
 * Helpers that open the test book in the two-page reader and play the loads of its six reflow
 * views. open loads the current left view first, with the saved-position lookup. loadWaiting then
 * plays every other view that holds a chapter but has not counted its pages or is not ready. Each
 * view's page count comes from an array indexed by the chapter number in its file name, {3, 2, 2}
 * by default. The pages(...), loadWaiting(...) and open(...) overloads that take chapterPages let
 * a test lay out a book of its own.
 */
package com.calrovio.epub.reader.epub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.store.order.BookShelfMain;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Steps of the two-page reader tests that ReaderTestSupport (one-page reader) lacks. */
public final class TwoPageTestSupport {

    private TwoPageTestSupport() {
    }

    /** Builds the two-page reader from the intent the shelf started and lets it lay out its pages. */
    public static ActivityController<ReflowBookTwoPage> startReader(Intent intent) {
        ActivityController<ReflowBookTwoPage> reader = Robolectric.buildActivity(ReflowBookTwoPage.class, intent).setup();
        // The long settle lets the reader's posted layout and first chapter hand-outs run before
        // the views are inspected.
        ReaderTestSupport.settle(3000);
        return reader;
    }

    /** The test book imported, page config 3 (two pages) set, and the tap on the book. */
    public static Intent tapTestBook(BookShelfMain shelf) throws Exception {
        ReaderTestSupport.importTestBook(shelf);
        // Page config 3 is the two-page layout, so the tap opens ReflowBookTwoPage.
        PreferenceStore.setPageConfig(shelf, 3);
        return ReaderTestSupport.tapBook(shelf, ReaderTestSupport.TITLE);
    }

    /**
     * Plays the engine's and the script's answers once view has loaded its chapter: the page
     * load, the chapter's extent of pages pages, the saved-position lookup when locate (the
     * reader's first load asks for it), and the page's position range.
     */
    public static void load(ReflowWebView view, int pages, boolean locate) {
        shadowOf(view).performSuccessfulPageLoadClientCallbacks();
        ReaderTestSupport.settle(300);
        // The extent reported is htmlUnitWidth times pages, a horizontal length unlike the scroll
        // reader's height; e.g. 3 pages of width 400 give "1200".
        ReaderTestSupport.bridge(view).ret_getTotalHeight(String.valueOf(view.htmlUnitWidth * pages));
        ReaderTestSupport.settle(300);
        // Only the reader's first load asks for the saved position, so later loads skip this
        // answer.
        if (locate) {
            ReaderTestSupport.bridge(view).ret_find_highlight_real_position(0, 0, 0);
        }
        ReaderTestSupport.answerPageRange(view);
    }

    /** The chapter file (e.g. "ch1.xhtml") view last loaded, or null. */
    public static String file(ReflowWebView view) {
        if (shadowOf(view).getLastLoadDataWithBaseURL() == null) {
            return null;
        }
        String url = shadowOf(view).getLastLoadDataWithBaseURL().baseUrl;
        // Keeps what follows the last slash, e.g. ".../OEBPS/ch2.xhtml" gives "ch2.xhtml".
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /** Chapter pages of the test book as the tests lay it out: three, two and two. */
    public static final int[] TEST_BOOK_PAGES = {3, 2, 2};

    /** Pages of file (chN.xhtml) in the test book. */
    public static int pages(String file) {
        return pages(file, TEST_BOOK_PAGES);
    }

    /** Pages of file (chN.xhtml) in a book whose chapter N has chapterPages[N - 1] pages. */
    public static int pages(String file, int[] chapterPages) {
        // Every non-digit is stripped, so "ch2.xhtml" gives 2 and index 1, which is 2 pages in {3,
        // 2, 2}. A name with no digits throws NumberFormatException, and a chapter past the
        // array's end throws an index error.
        return chapterPages[Integer.parseInt(file.replaceAll("\\D", "")) - 1];
    }

    /** The six reflow views: left 10, 11, 12 and right 20, 21, 22. */
    public static ReflowWebView[] views(ReflowBookTwoPage reader) {
        // The fixed order puts the three left views first and the three right views after them.
        return new ReflowWebView[] {reader.firstPageView, reader.leftSecondaryWebView, reader.leftTertiaryWebView,
            reader.fourthPageView, reader.fifthPageView, reader.reflowWebViewRight2};
    }

    /** Plays the loads of every view that has been handed a chapter and not yet counted its pages or shown it. */
    public static void loadWaiting(ReflowBookTwoPage reader) {
        loadWaiting(reader, TEST_BOOK_PAGES);
    }

    /** loadWaiting for a book whose chapter N has chapterPages[N - 1] pages. */
    public static void loadWaiting(ReflowBookTwoPage reader, int[] chapterPages) {
        for (ReflowWebView view : views(reader)) {
            // A view is played only if it holds a chapter with pages queued and has either no
            // counted total yet or is not ready. Views already counted and ready are left alone,
            // so a repeated call does no harm.
            if (file(view) != null && view.pageList.size() > 0 && (view.getSpineTotalPage() == 0 || !view.isPageReady)) {
                load(view, pages(file(view), chapterPages), false);
            }
        }
    }

    /** The whole user path: shelf, test book, two pages set, tap, reader, its spread and preloads loaded. */
    public static ReflowBookTwoPage openTestBook() throws Exception {
        BookShelfMain shelf = ReaderTestSupport.startShelf();
        // tapTestBook imports the book and sets two pages before the tap, so the intent opens the
        // two-page reader.
        return open(startReader(tapTestBook(shelf)).get());
    }

    /** Plays the reader's first loads: the left view (with the position lookup), then the others. */
    public static ReflowBookTwoPage open(ReflowBookTwoPage reader) {
        return open(reader, TEST_BOOK_PAGES);
    }

    /** open for a book whose chapter N has chapterPages[N - 1] pages. */
    public static ReflowBookTwoPage open(ReflowBookTwoPage reader, int[] chapterPages) {
        // The left view goes first because its load carries the saved-position lookup that places
        // the spread.
        load(reader.getCurrentLeftView(), pages(file(reader.getCurrentLeftView()), chapterPages), true);
        loadWaiting(reader, chapterPages);
        // A second pass picks up views that the first pass's loads newly handed a chapter or left
        // not ready.
        loadWaiting(reader, chapterPages);
        return reader;
    }

}
