/*
 * Tests the path by which another app hands the program a book through an ACTION_VIEW intent: the
 * launcher shows its open-in screen, copies a file link or downloads an HTTP link, imports the
 * book, and then either starts itself again or shows an error dialog and closes. Each test first
 * starts the shelf so the database holds the sample book, then calls openWith, which builds the
 * launcher and lets its work run for a fixed time. On success, restart checks the stored
 * continue-book id, follows the plain relaunch to the shelf and returns it. Download tests run a
 * local BookDownloadServer, which can hold answers until released.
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
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.calrovio.epub.reader.app.AppMainLauncher;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.stubs.BookDownloadServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * "Open in": another app (a file manager, a browser) opens a book link with the program. The
 * launcher starts in open-in mode, copies or downloads the book, imports it and starts again,
 * which opens the shelf with the new book.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class OpenInTest {

    /**
     * Title of the book already on the shelf from the first start; success tests check the new
     * book is listed beside it, not instead of it.
     */
    private static final String SAMPLE = "Two Fables of Aesop";

    @Test
    public void aFileLinkIsImportedAndTheShelfShowsTheBook() throws Exception {
        // the program has been used before: the shelf holds the sample
        BookShelfMain first = ShelfTestSupport.startShelf().get();
        // The last writeEpub argument is extra markup for the package; it is empty for an ordinary
        // book, and the DRM test passes a drm_version element there.
        File folder = ImportBooksTest.sharedFolder("Books");
        File book = new File(folder, "moon.epub");
        ImportBooksTest.writeEpub(book, "The Moon Book", "Ann Writer", "");

        AppMainLauncher launcher = openWith(Uri.fromFile(book));
        // The book id is the file name run through DrmUtil.encryptText, so the test can look up
        // the expected row without asking the launcher.
        String bookId = DrmUtil.encryptText("moon.epub");
        // The count goes through the first shelf activity's database, which is the one the
        // launcher wrote to during openWith.
        assertEquals(1, ImportBooksTest.count(first, "SELECT COUNT(*) FROM BOOK_LIST WHERE BOOK_ID = ? AND TITLE = ?", bookId, "The Moon Book"));
        // content.opf inside the book's own folder shows the EPUB was unpacked there, not just
        // copied.
        assertTrue(new File(FileUtil.buildPath(AppConfig2.getBookDirectory(launcher), bookId), "OEBPS/content.opf").isFile());
        // the source file is left where it was
        assertTrue(book.isFile());

        BookShelfMain shelf = restart(launcher, bookId);
        List<String> titles = ShelfTestSupport.shown(shelf.listView, R.id.title);
        assertTrue(titles.toString(), titles.containsAll(Arrays.asList("The Moon Book", SAMPLE)));
    }

    @Test
    public void anHttpLinkIsDownloadedImportedAndShownOnTheShelf() throws Exception {
        BookShelfMain first = ShelfTestSupport.startShelf().get();
        // The book is built in the cache folder only to get its bytes for the server; the launcher
        // never sees this file.
        File made = new File(first.getCacheDir(), "sea.epub");
        ImportBooksTest.writeEpub(made, "Songs of the Sea", "Ben Writer", "");
        // The Download folder is made beforehand; the download passes through it, and the test
        // later checks the file is gone from it.
        ImportBooksTest.sharedFolder("Download");

        try (BookDownloadServer server = BookDownloadServer.start()) {
            server.put("/books/sea.epub", Files.readAllBytes(made.toPath()));
            // The query string is not part of the logged request or of the book id, both of which
            // use only the path's last name, sea.epub.
            AppMainLauncher launcher = openWith(Uri.parse(server.url("/books/sea.epub") + "?from=mail"));

            assertEquals(Arrays.asList("GET /books/sea.epub"), server.requests());
            // the book is named as in the link; the download is unpacked into the book folder and
            // then removed from the shared storage's Download folder
            String bookId = DrmUtil.encryptText("sea.epub");
            File bookDir = new File(FileUtil.buildPath(AppConfig2.getBookDirectory(launcher), bookId));
            // Comparing a whole chapter proves the bytes came through intact and were unpacked
            // into the book folder.
            assertEquals("<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>One</title></head><body><p>Songs of the Sea.</p></body></html>",
                    new String(Files.readAllBytes(new File(bookDir, "OEBPS/ch1.xhtml").toPath()), "UTF-8"));
            assertFalse(new File(FileUtil.getExternalStoragePath(), "Download/sea.epub").exists());
            assertEquals(1, ImportBooksTest.count(first, "SELECT COUNT(*) FROM BOOK_LIST WHERE BOOK_ID = ? AND TITLE = ? AND CREATOR = ?",
                    bookId, "Songs of the Sea", "Ben Writer"));

            BookShelfMain shelf = restart(launcher, bookId);
            List<String> titles = ShelfTestSupport.shown(shelf.listView, R.id.title);
            assertTrue(titles.toString(), titles.containsAll(Arrays.asList("Songs of the Sea", SAMPLE)));
        }
    }

    @Test
    public void aMissingDownloadSaysSoAndTheProgramCloses() throws Exception {
        BookShelfMain first = ShelfTestSupport.startShelf().get();
        ImportBooksTest.sharedFolder("Download");
        try (BookDownloadServer server = BookDownloadServer.start()) {
            // Nothing is put on the server for this path, so the download fails.
            AppMainLauncher launcher = openWith(Uri.parse(server.url("/books/gone.epub")));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertNotNull(dialog);
            assertEquals(launcher.getString(R.string.open_in_download_error), shadowOf(dialog).getMessage().toString());
            // Before the user answers the dialog, no other activity is started.
            assertNull(shadowOf(launcher).getNextStartedActivity());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The short settle lets the click's handling run before isFinishing is read.
            ShelfTestSupport.settle(200);
            assertTrue(launcher.isFinishing());
            // Only the sample remains, so a failed download adds no row.
            assertEquals(1, ImportBooksTest.count(first, "SELECT COUNT(*) FROM BOOK_LIST"));
        }
    }

    @Test
    public void backCancelsARunningDownload() throws Exception {
        BookShelfMain first = ShelfTestSupport.startShelf().get();
        ImportBooksTest.sharedFolder("Download");
        try (BookDownloadServer server = BookDownloadServer.start()) {
            holdSlowBook(first, server);
            // A short work time, so the server is still holding the answer and the progress dialog
            // is up when the checks run.
            AppMainLauncher launcher = openWith(Uri.parse(server.url("/slow.epub")), 1000);
            assertEquals(Arrays.asList("GET /slow.epub"), server.requests());
            ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            // The expected message is the downloading text followed by two spaces, exactly as the
            // launcher sets it.
            assertEquals(launcher.getString(R.string.open_in_downloading) + "  ", shadowOf(progress).getMessage().toString());

            // Back while the book is coming in stops the download instead of leaving
            launcher.onBackPressed();
            // Back cancels the download but the launcher stays open until the error dialog is
            // answered.
            assertFalse(launcher.isFinishing());
            // The answer is released only after Back, so a cancelled download must not be imported
            // even though the bytes then arrive.
            server.release();
            ShelfTestSupport.settle(3000);

            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(launcher.getString(R.string.open_in_download_error), shadowOf(dialog).getMessage().toString());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShelfTestSupport.settle(200);
            assertTrue(launcher.isFinishing());
            assertNull(shadowOf(launcher).getNextStartedActivity());
            assertFalse(new File(FileUtil.getExternalStoragePath(), "Download/slow.epub").exists());
            // No row for the slow book proves the released bytes were dropped.
            assertEquals(0, ImportBooksTest.count(first, "SELECT COUNT(*) FROM BOOK_LIST WHERE BOOK_ID = ?", DrmUtil.encryptText("slow.epub")));
        }
    }

    @Test
    public void pausingAndResumingDuringADownloadFetchesAndImportsTheBookOnce() throws Exception {
        BookShelfMain first = ShelfTestSupport.startShelf().get();
        ImportBooksTest.sharedFolder("Download");
        try (BookDownloadServer server = BookDownloadServer.start()) {
            holdSlowBook(first, server);
            ActivityController<AppMainLauncher> controller =
                    Robolectric.buildActivity(AppMainLauncher.class, new Intent(Intent.ACTION_VIEW, Uri.parse(server.url("/slow.epub")))).setup();
            ShelfTestSupport.settle(1000);
            // another screen covers the launcher for a moment while the book is coming in
            controller.pause().resume();
            server.release();
            ShelfTestSupport.settle(3000);

            assertEquals(Arrays.asList("GET /slow.epub"), server.requests());
            String bookId = DrmUtil.encryptText("slow.epub");
            assertEquals(1, ImportBooksTest.count(first, "SELECT COUNT(*) FROM BOOK_LIST WHERE BOOK_ID = ?", bookId));
            // restart also confirms the launcher still completes its relaunch after the pause.
            restart(controller.get(), bookId);
        }
    }

    @Test
    public void aDrmBookIsRefusedWithTheProgramsMessage() throws Exception {
        BookShelfMain first = ShelfTestSupport.startShelf().get();
        File book = new File(ImportBooksTest.sharedFolder("Books"), "locked.epub");
        ImportBooksTest.writeEpub(book, "A Locked Book", "Cy Writer", "<drm_version>1</drm_version>");

        AppMainLauncher launcher = openWith(Uri.fromFile(book));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(launcher.getString(R.string.book_list_msg_not_support_drm), shadowOf(dialog).getMessage().toString());
        // The refused book leaves no row, so the DRM check happens before the database is written.
        assertEquals(0, ImportBooksTest.count(first, "SELECT COUNT(*) FROM BOOK_LIST WHERE BOOK_ID = ?", DrmUtil.encryptText("locked.epub")));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShelfTestSupport.settle(200);
        assertTrue(launcher.isFinishing());
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void aBookAlreadyOnTheShelfIsShownWithoutImportingItAgain() throws Exception {
        BookShelfMain first = ShelfTestSupport.startShelf().get();
        File book = new File(ImportBooksTest.sharedFolder("Books"), "moon.epub");
        ImportBooksTest.writeEpub(book, "The Moon Book", "Ann Writer", "");
        String bookId = DrmUtil.encryptText("moon.epub");
        // The first open imports the book and restart follows it to the shelf.
        restart(openWith(Uri.fromFile(book)), bookId);
        // Clearing the continue-book id means the later restart check only passes if the second
        // open sets it again.
        PreferenceStore.setContinueBookId(first, "");

        AppMainLauncher again = openWith(Uri.fromFile(book));
        // Still one row: opening the same file again does not add a duplicate.
        assertEquals(1, ImportBooksTest.count(first, "SELECT COUNT(*) FROM BOOK_LIST WHERE BOOK_ID = ?", bookId));
        restart(again, bookId);
    }

    @Test
    public void aFileThatIsNotABookIsRefused() throws Exception {
        BookShelfMain first = ShelfTestSupport.startShelf().get();
        File doc = new File(ImportBooksTest.sharedFolder("Books"), "letter.doc");
        // Three arbitrary bytes under a .doc name; the refusal comes from the extension, before
        // any import.
        Files.write(doc.toPath(), new byte[] {1, 2, 3});
        AppMainLauncher launcher = openWith(Uri.fromFile(doc));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(launcher.getString(R.string.open_in_no_support_file_ext), shadowOf(dialog).getMessage().toString());
        // The count stays at the sample alone.
        assertEquals(1, ImportBooksTest.count(first, "SELECT COUNT(*) FROM BOOK_LIST"));
    }

    // ---------------------------------------------------------------------------------------------

    /** A book the server answers for only once the test releases it. */
    private static void holdSlowBook(BookShelfMain first, BookDownloadServer server) throws Exception {
        File made = new File(first.getCacheDir(), "slow.epub");
        ImportBooksTest.writeEpub(made, "A Slow Book", "Di Writer", "");
        server.put("/slow.epub", Files.readAllBytes(made.toPath()));
        // Holding comes after put, so the bytes are ready to send the moment the test calls
        // release.
        server.hold();
    }

    /** Another app opens link with the program: the launcher starts in open-in mode and works. */
    private static AppMainLauncher openWith(Uri link) {
        // The default work time is long enough for copying or downloading, importing and the
        // launcher's finish.
        return openWith(link, 4000);
    }

    private static AppMainLauncher openWith(Uri link, long workMillis) {
        Intent view = new Intent(Intent.ACTION_VIEW, link);
        // setup drives the launcher through create, start and resume, so its open-in work begins
        // here.
        AppMainLauncher launcher = Robolectric.buildActivity(AppMainLauncher.class, view).setup().get();
        // the open-in screen, not the splash
        View content = launcher.findViewById(android.R.id.content);
        // Checked right after setup and before settle, so the open-in message is what shows while
        // the work is underway.
        assertTrue(ShelfTestSupport.shown(content, View.NO_ID).contains(launcher.getString(R.string.open_in_splash_message)));
        // settle lets background work and the main thread run for the given time before the caller
        // checks results.
        ShelfTestSupport.settle(workMillis);
        return launcher;
    }

    /**
     * After a successful import the launcher starts itself again with a plain intent and the
     * book as the book to continue with; that launcher opens the shelf at once.
     */
    private static BookShelfMain restart(AppMainLauncher launcher, String bookId) {
        assertTrue(launcher.isFinishing());
        assertEquals(bookId, PreferenceStore.getContinueBookId(launcher));
        // A successful open-in leaves the book room kind stored as 2, which the relaunched program
        // reads together with the continue-book id.
        assertEquals(2, PreferenceStore.getBookRoomKind(launcher));
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(AppMainLauncher.class.getName(), next.getComponent().getClassName());
        // The relaunch intent carries no data, so the second launcher does not enter open-in mode
        // again.
        assertNull(next.getData());
        Activity plain = Robolectric.buildActivity(AppMainLauncher.class, next).setup().get();
        // The plain launcher starts the shelf at once from setup, with no settle needed in
        // between.
        Intent shelfIntent = shadowOf(plain).getNextStartedActivity();
        assertEquals(BookShelfMain.class.getName(), shelfIntent.getComponent().getClassName());
        BookShelfMain shelf = Robolectric.buildActivity(BookShelfMain.class, shelfIntent).setup().get();
        ShelfTestSupport.settle(2000);
        // The shelf opens on the local list, where the imported book is shown.
        assertTrue(shelf.localListBtn.isSelected());
        return shelf;
    }
}
