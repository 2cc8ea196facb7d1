/*
 * Robolectric tests of books handed in from outside the shelf's own storage. A file the shelf's
 * picker returns is imported and opened in the reader, and the SDK's entry points refuse when the
 * library is not ready or the book's file is absent. Each test starts the shelf through
 * ReaderTestSupport and writes test EPUBs into the shelf's cache folder. It plays the picker's
 * answer into onActivityResult, waits with ReaderTestSupport.settle, and then reads the stored
 * book record, the stored preferences and the next started activity. The AppConfig2 settings these
 * paths change are put back by restore after every test, so test order does not matter.
 */
package com.calrovio.epub.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.calrovio.epub.lib.callbacks.FileSource;
import com.calrovio.epub.lib.example.storage.RandomAccessFileSource;
import com.calrovio.epub.lib.settings.PageStyle;
import com.calrovio.epub.lib.settings.SavedState;
import com.calrovio.epub.lib.state.ReaderApi;
import com.calrovio.epub.lib.stream.BookStreamer;
import com.calrovio.epub.lib.types.ResourceLoader;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.database.BookStore;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.epub.OptionsTestSupport;
import com.calrovio.epub.reader.epub.ReaderTestSupport;
import com.calrovio.epub.reader.epub.ReflowBookTwoPage;
import com.calrovio.epub.reader.epub.ReflowWebView;
import com.calrovio.epub.reader.epub.TwoPageTestSupport;
import com.calrovio.epub.store.order.BookShelfMain;
import com.calrovio.epub.store.order.ShelfTestSupport;
import com.calrovio.epub.stubs.ShadowInternalEPubDataProvider;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The default qualifiers give a portrait phone screen, and the two picker tests override them with
 * the same size in landscape. Every test runs with ShadowInternalEPubDataProvider in place.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp", shadows = {ShadowInternalEPubDataProvider.class})
public class SdkShelfTest {

    /** The source type and the ready flag are program-wide: the next test starts as the program does. */
    @After
    public void restore() {
        // libraryNotReadyRefuses leaves libraryReady false, and an SDK open changes the resource
        // loader. Without this reset, every later test in the same run would see those values.
        SdkTestSupport.restore();
    }

    /**
     * A book file the picker hands back (request 1) is read through the SDK's file source and opened
     * in the two-page reader (landscape: the shelf's style asks for dual pages, sepia), which shows
     * the book's first chapter read from that file.
     */
    @Test
    @Config(qualifiers = "w891dp-h411dp-land")
    public void pickedBookFileOpensThroughTheSdk() throws Exception {
        BookShelfMain shelf = ReaderTestSupport.startShelf();
        // The book is written into the shelf's cache folder, so the file URI handed to the shelf
        // points at a real file it can read.
        String path = SdkTestSupport.writeBook(shelf.getCacheDir(), "picked.epub");

        // Request code 1 with RESULT_OK and a file: URI plays the picker's answer, and the shelf's
        // own handling of it does the import and the reader launch.
        shelf.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(path))));
        // The wait gives the shelf's posted work time to finish before the assertions read its
        // results.
        ReaderTestSupport.settle(300);

        // The book key is the picked file's name and the title comes from the EPUB's metadata, so
        // a match shows that the file was parsed and stored.
        assertEquals(ReaderTestSupport.TITLE, new BookStore(shelf).parseBookKey("picked.epub").title);
        // Both stored settings must read 3 after the pick. The reader checked below has to honour
        // them: it opens as the two-page screen and its page style is sepia.
        assertEquals(3, PreferenceStore.getPageConfig(shelf));
        assertEquals(3, PreferenceStore.getBookBackground(shelf));
        // Robolectric records started activities instead of launching them, so the intent is taken
        // here and started by hand below.
        Intent next = shadowOf(shelf).getNextStartedActivity();
        assertNotNull("the picked book started no reader", next);
        assertEquals(ReflowBookTwoPage.class.getName(), next.getComponent().getClassName());
        assertEquals("picked.epub", next.getStringExtra("intent_book_id"));
        // String1 carries the absolute path writeBook returned, which tells the reader which file
        // to read.
        assertEquals(ResourceLoader.EPUB_CALLBACK, next.getSerializableExtra("intent_epub_source_type"));
        assertEquals(path, next.getStringExtra("intent_extra_data_for_library_String1"));

        // startReader builds the two-page activity from the recorded intent, and open plays its
        // spread's loading so the left page has content to check.
        ReflowBookTwoPage reader = TwoPageTestSupport.open(TwoPageTestSupport.startReader(next).get());
        // the first spread: the blank page before the book's first page on the left, page 1 beside it
        ReflowWebView left = SdkTestSupport.currentLeft(reader);
        assertEquals("ch1.xhtml", TwoPageTestSupport.file(left));
        // The chapter arrays pair a title with its markup, so chapters()[0][1] is the first
        // chapter's HTML body.
        assertTrue(shadowOf(left).getLastLoadDataWithBaseURL().data.contains(ReaderTestSupport.chapters()[0][1]));
        assertEquals(View.VISIBLE, left.getVisibility());
        assertTrue("not sepia", OptionsTestSupport.pageCss(left).contains("#f4ecd8"));
        // Page 0 of ch1, the chapter's first page.
        assertEquals(0, left.pageState2.page);
    }

    /** A second, different book file picked after the first opens as itself: each takes its file's name as its id. */
    @Test
    @Config(qualifiers = "w891dp-h411dp-land")
    public void secondPickedBookOpensItself() throws Exception {
        BookShelfMain shelf = ReaderTestSupport.startShelf();
        String first = SdkTestSupport.writeBook(shelf.getCacheDir(), "first.epub");
        // The second book gets its own title and chapter text, so a mix-up with the first book
        // would show in both the title and the page text.
        String second = new File(shelf.getCacheDir(), "second.epub").getPath();
        ShelfTestSupport.writeBook(second, "second.epub", "The Second Book", "Ada Quill", "", null,
                new String[] {"Tides", "<h1>Tides</h1><p>The tide came in twice a day.</p>"});

        shelf.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(first))));
        ReaderTestSupport.settle(300);
        // Taking the first pick's intent here empties the queue, so the next
        // getNextStartedActivity returns the second pick's intent and not the first one.
        assertEquals("first.epub", shadowOf(shelf).getNextStartedActivity().getStringExtra("intent_book_id"));
        shelf.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(second))));
        ReaderTestSupport.settle(300);

        assertEquals("The Second Book", new BookStore(shelf).parseBookKey("second.epub").title);
        Intent next = shadowOf(shelf).getNextStartedActivity();
        assertEquals("second.epub", next.getStringExtra("intent_book_id"));
        ReflowWebView left = SdkTestSupport.currentLeft(TwoPageTestSupport.open(TwoPageTestSupport.startReader(next).get()));
        assertTrue(shadowOf(left).getLastLoadDataWithBaseURL().data.contains("The tide came in twice a day."));
    }

    /** Before the library is ready, the SDK opens nothing: result 2. */
    @Test
    public void libraryNotReadyRefuses() throws Exception {
        BookShelfMain shelf = ReaderTestSupport.startShelf();
        String path = SdkTestSupport.writeBook(shelf.getCacheDir(), "early.epub");
        // The flag is cleared only after the shelf has started, so only the SDK calls below see
        // the library as not ready.
        AppConfig2.libraryReady = false;
        FileSource source = new RandomAccessFileSource(path);
        // open's outcome is not checked; the refusal under test is the one readPage gives.
        BookStreamer.open(shelf, "bookID_early", source, new PageStyle());
        SavedState state = new SavedState();
        state.lastHref = path;

        // readPage gets an empty id and a state whose lastHref is the book's path. With
        // libraryReady false it answers 2 and starts no screen.
        assertEquals(2, BookStreamer.readPage(shelf, "", state));
        assertNull(shadowOf(shelf).getNextStartedActivity());
    }

    /** A book whose file is gone is refused with result 3 and the shelf's not-found message. */
    @Test
    public void missingBookFileRefuses() throws Exception {
        BookShelfMain shelf = ReaderTestSupport.startShelf();

        // No file was ever written for bookID_gone, so openBook answers 3, starts nothing and
        // leaves the not-found dialog as the latest one shown.
        assertEquals(3, ReaderApi.openBook(shelf, "bookID_gone", "", 0, 0, null, null));
        assertNull(shadowOf(shelf).getNextStartedActivity());
        assertEquals(shelf.getString(R.string.book_list_not_found_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** A picked book file that is gone: its length reads as 0 (the stream opened nothing), so nothing is imported. */
    @Test
    public void pickedFileThatIsGoneImportsNothing() throws Exception {
        BookShelfMain shelf = ReaderTestSupport.startShelf();

        shelf.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(shelf.getCacheDir(), "gone.epub"))));
        ReaderTestSupport.settle(300);

        // An empty title on the record for gone.epub shows that no import took place for it.
        assertEquals("", new BookStore(shelf).parseBookKey("gone.epub").title);
    }
}
