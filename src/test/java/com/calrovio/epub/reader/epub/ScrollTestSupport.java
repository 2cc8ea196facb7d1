/*
 * Helpers for scroll-reader tests, layered on ReaderTestSupport: they put the shelf in scroll
 * mode, build ReflowBookScrollPage from the shelf's intent, and play what the web engine and page
 * script send after a chapter loads. The order is fixed: page-load callbacks, then the total
 * height, then the position lookup, each followed by a settle so the reader's posted work runs
 * before the next answer. openTestBook chains all of this for the active view, and
 * loadPreloadedPage does the same for a neighbouring view that preloaded another chapter. bookId
 * is static state written by shelfInScrollMode and read by bookId().
 */
package com.calrovio.epub.reader.epub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.store.order.BookShelfMain;
import com.calrovio.epub.stubs.ShadowEngineWebView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/** Steps of the scroll reader's tests that ReaderTestSupport lacks: scroll mode, the scroll reader built. */
public final class ScrollTestSupport {

    private ScrollTestSupport() {
    }

    /**
     * Static, so it outlives a test and keeps the previous test's id until shelfInScrollMode runs
     * again.
     */
    private static String bookId;

    /** The shelf with the test book on it and page config 4 (scroll) set. */
    public static BookShelfMain shelfInScrollMode() throws Exception {
        BookShelfMain shelf = ReaderTestSupport.startShelf();
        bookId = ReaderTestSupport.importTestBook(shelf);
        // Page config 4 is the scroll mode, so the tap that follows opens the scroll reader.
        PreferenceStore.setPageConfig(shelf, 4);
        return shelf;
    }

    /** The id of the test book that last {@link #shelfInScrollMode} imported. */
    public static String bookId() {
        return bookId;
    }

    /** Builds the scroll reader from the intent the shelf started and lets it lay out its views. */
    public static ActivityController<ReflowBookScrollPage> startReader(Intent intent) {
        ActivityController<ReflowBookScrollPage> reader = Robolectric.buildActivity(ReflowBookScrollPage.class, intent).setup();
        // The long settle lets the reader's posted layout and load steps run, so the three web
        // views exist and the active one has been given its chapter.
        ReaderTestSupport.settle(3000);
        return reader;
    }

    /**
     * Plays what the engine and the page script do once the reader's active web view has loaded
     * its chapter: page finished, the total height (pages screen heights), the position lookup.
     */
    public static ReflowWebView loadCurrentPage(ReflowBookScrollPage reader, int pages) {
        ReflowWebView view = reader.getActiveWebView();
        // Runs the web view client's page-load callbacks as the engine would once the chapter's
        // data has loaded.
        shadowOf(view).performSuccessfulPageLoadClientCallbacks();
        ReaderTestSupport.settle(300);
        reportHeight(view, pages);
        ReaderTestSupport.settle(300);
        // Answers the position lookup the reader issues after a load, with zero for each argument.
        ReaderTestSupport.bridge(view).ret_find_highlight_real_position(0, 0, 0);
        ReaderTestSupport.settle(500);
        return view;
    }

    /** The script's total height of a chapter of pages screens, and the engine's content height to match. */
    static void reportHeight(ReflowWebView view, int pages) {
        ((ShadowEngineWebView) Shadow.extract(view)).setContentHeight(view.htmlUnitHeight * pages);
        // The engine's content height and the script's total height come from the same product, so
        // the two agree; e.g. htmlUnitHeight 800 and 3 pages give 2400 for both.
        ReaderTestSupport.bridge(view).ret_getTotalHeight(String.valueOf(view.htmlUnitHeight * pages));
    }

    /** The whole path: shelf in scroll mode, test book, tap, scroll reader, first chapter loaded with pages screens. */
    public static ReflowBookScrollPage openTestBook(int pages) throws Exception {
        BookShelfMain shelf = shelfInScrollMode();
        ReflowBookScrollPage reader = startReader(ReaderTestSupport.tapBook(shelf, ReaderTestSupport.TITLE)).get();
        // answerPageRange completes the first chapter's load after the height and position
        // answers.
        ReaderTestSupport.answerPageRange(loadCurrentPage(reader, pages));
        return reader;
    }

    /** Plays a whole chapter load, with pages screens, on the other web view that preloaded file (e.g. "ch2.xhtml"). */
    public static ReflowWebView loadPreloadedPage(ReflowBookScrollPage reader, String file, int pages) {
        // The active view is skipped, and a view counts only if its last load's base URL ends with
        // "/OEBPS/" plus the file, so a view that has loaded nothing is passed over.
        for (ReflowWebView view : new ReflowWebView[] {reader.leftWebView, reader.centerWebView, reader.rightWebView}) {
            if (view != reader.getActiveWebView() && shadowOf(view).getLastLoadDataWithBaseURL() != null
                    && shadowOf(view).getLastLoadDataWithBaseURL().baseUrl.endsWith("/OEBPS/" + file)) {
                shadowOf(view).performSuccessfulPageLoadClientCallbacks();
                ReaderTestSupport.settle(300);
                reportHeight(view, pages);
                ReaderTestSupport.settle(300);
                ReaderTestSupport.bridge(view).ret_find_highlight_real_position(0, 0, 0);
                // Unlike openTestBook's path, the page range is answered here too, so the view
                // ends fully loaded in one call.
                ReaderTestSupport.answerPageRange(view);
                return view;
            }
        }
        // Reached when no neighbouring view has loaded that file, which fails the test.
        throw new AssertionError("no other reader view has loaded " + file);
    }

    /** The volume-down key: to the chapter's last screen, or at its end into the next chapter. */
    public static void pressVolumeDown(ReflowBookScrollPage reader) {
        // Calls onKeyDown directly rather than dispatching the event, and the settle gives the
        // scroll or chapter change time to run.
        reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        ReaderTestSupport.settle(700);
    }
}
