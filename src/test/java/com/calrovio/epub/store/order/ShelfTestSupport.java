/*
 * Starts the program from a clean state the way the user does and gives the shelf's tests the
 * helpers to drive it under Robolectric. startShelf clears the static caches with freshProcess,
 * marks storage mounted, runs the launcher and hands its started intent to a new BookShelfMain.
 * settle is the common wait: it advances the main looper and sleeps real time in turn, so work on
 * background threads can post back and be handled. writeBook builds an EPUB zip at sourcePath, and
 * importWritten unpacks and records it and then asks the shelf to reload. shown, collect, drag and
 * touch read and poke the views.
 */
package com.calrovio.epub.store.order;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calrovio.epub.reader.app.AppMainLauncher;
import com.calrovio.epub.reader.database.DbHelper;
import com.calrovio.epub.reader.database.PreferenceStore;

import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.database.BookImporter;
import com.calrovio.epub.reader.database.BookListDao;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.file.FontFileInfo;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.file.BookFormat;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import java.util.Map;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the program as the user does (launcher, splash, shelf) for the shelf's tests, and lets
 * the main thread and the shelf's background threads run.
 */
public final class ShelfTestSupport {

    /**
     * Only static helpers; the class is never instantiated.
     */
    private ShelfTestSupport() {
    }

    /** Runs the main looper and gives background threads real time, for about millis. */
    public static void settle(long millis) {
        // Works in 50 ms slices that round up: settle(3000) makes 60 slices, settle(20) still
        // makes one, and zero or a negative value skips the loop and only idles once.
        for (long waited = 0; waited < millis; waited += 50) {
            // Moves the shadow clock 50 ms, so main-thread messages posted with delays that fall
            // inside the slice run now.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // Background threads run on real time, so without this sleep they would not
                // progress between looper slices.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag for the caller and stops early, which also skips the
                // final idle.
                Thread.currentThread().interrupt();
                return;
            }
        }
        // Handles whatever the background threads posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The database helper and the preference files are cached in static fields, which outlive a
     * test's application: each test starts as a freshly installed program.
     */
    public static void freshProcess() {
        try {
            // Nulling the singleton makes the next getInstance build a helper for this test's
            // application instead of reusing the previous test's database.
            Field helper = DbHelper.class.getDeclaredField("instance");
            helper.setAccessible(true);
            helper.set(null, null);
            // The preference map is emptied in place, so every preference is read again from the
            // new application's files.
            Field cache = PreferenceStore.class.getDeclaredField("preferencesCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // If a field is renamed or gone, every test fails here at its start instead of running
            // against stale state.
            throw new IllegalStateException(e);
        }
    }

    /** The shelf as the launcher opens it, after the first run's sample import has finished. */
    public static ActivityController<BookShelfMain> startShelf() {
        // Must come before the launcher runs, because the launcher already reads the database and
        // the preferences.
        freshProcess();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity launcher = Robolectric.buildActivity(AppMainLauncher.class).setup().get();
        // Five seconds of shadow time let the launcher's delayed steps run until it starts the
        // next activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Takes the intent the launcher started, so the shelf is built with the same extras; if
        // the launcher started nothing this is null.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        ActivityController<BookShelfMain> shelf = Robolectric.buildActivity(BookShelfMain.class, next).setup();
        // Three seconds for the first run's sample import on background threads to finish and
        // reach the shelf.
        settle(3000);
        return shelf;
    }

    /** Texts of the visible text views with this id below view, in screen order. */
    public static List<String> shown(View view, int id) {
        List<String> texts = new ArrayList<String>();
        collect(view, id, texts);
        return texts;
    }

    /**
     * Pre-order, depth-first walk, so texts come in child order; a view that is not VISIBLE hides
     * its whole subtree, including matching children.
     */
    static void collect(View view, int id, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() == id && view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), id, texts);
            }
        }
    }

    /** Drags row from onto row to with the finger, as the user does in edit mode. */
    public static void drag(ListView view, int from, int to) {
        // from and to are adapter positions, while getChildAt counts only rows on screen, hence
        // the offset; a row that is off screen yields null here.
        View source = view.getChildAt(from - view.getFirstVisiblePosition());
        View target = view.getChildAt(to - view.getFirstVisiblePosition());
        // Coordinates are in the list's own frame: the middle of the source row horizontally and
        // vertically.
        float x = source.getWidth() / 2f;
        float y = source.getTop() + source.getHeight() / 2f;
        float targetY = target.getTop() + target.getHeight() / 2f;
        // Every event carries this one down time, so together they form a single gesture.
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, x, y);
        // Ten moves, each a tenth of the way: from y 50 to target 150 the finger goes 60, 70, …
        // 150, with a short settle after each so the list can react.
        for (int step = 1; step <= 10; step++) {
            touch(view, down, MotionEvent.ACTION_MOVE, x, y + (targetY - y) * step / 10f);
            ShelfTestSupport.settle(20);
        }
        touch(view, down, MotionEvent.ACTION_UP, x, targetY);
        ShelfTestSupport.settle(100);
    }

    public static void touch(View view, long down, int action, float x, float y) {
        // The event time is taken fresh for each event; meta state is 0.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event goes back to the pool after dispatch and must not be used again.
        event.recycle();
    }

    /**
     * Puts an EPUB into the sample folder, imports it the way the first run imports the sample
     * (unpack, BOOK_LIST row, spine and TOC) and reloads the shelf; returns the book id. Each
     * chapter is {navigation label, body}; spineAttributes go on the spine element and css, when
     * given, is every chapter's style sheet.
     */
    public static String importBook(BookShelfMain shelf, String name, String title, String author,
            String spineAttributes, String css, String[]... chapters) throws Exception {
        writeBook(sourcePath(name), name, title, author, spineAttributes, css, chapters);
        return importWritten(shelf, name);
    }

    /** Writes the EPUB file importBook imports (same arguments) at this path. */
    public static void writeBook(String srcPath, String name, String title, String author,
            String spineAttributes, String css, String[]... chapters) throws Exception {
        // All three lists are built in one pass, so chapter i becomes manifest item chI, spine
        // itemref chI and navPoint nI with playOrder i.
        StringBuilder manifest = new StringBuilder();
        StringBuilder spine = new StringBuilder();
        StringBuilder nav = new StringBuilder();
        // Numbering is 1-based while the array is 0-based; an empty chapters array gives an empty
        // manifest list, spine and navMap.
        for (int i = 1; i <= chapters.length; i++) {
            manifest.append("<item id=\"ch").append(i).append("\" href=\"ch").append(i).append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
            spine.append("<itemref idref=\"ch").append(i).append("\"/>");
            nav.append("<navPoint id=\"n").append(i).append("\" playOrder=\"").append(i).append("\"><navLabel><text>")
                    .append(chapters[i - 1][0]).append("</text></navLabel><content src=\"ch").append(i).append(".xhtml\"/></navPoint>");
        }
        // A null css leaves out the chapters' link, the manifest's css item and the style.css
        // entry alike, so the three always agree.
        String link = css == null ? "" : "<link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\"/>";
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(srcPath))) {
            // The mimetype entry goes first, as the EPUB container format requires.
            put(zip, "mimetype", "application/epub+zip");
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            // The identifier ends in the file name, so books written under different names get
            // different identifiers; spineAttributes is pasted verbatim after the toc attribute.
            put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"uid\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"uid\">urn:test:" + name + "</dc:identifier>"
                    + "<dc:title>" + title + "</dc:title><dc:creator>" + author + "</dc:creator><dc:language>en</dc:language></metadata>"
                    + "<manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>" + manifest
                    + (css == null ? "" : "<item id=\"css\" href=\"style.css\" media-type=\"text/css\"/>") + "</manifest>"
                    + "<spine toc=\"ncx\" " + spineAttributes + ">" + spine + "</spine></package>");
            put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"utf-8\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head/><docTitle><text>" + title + "</text></docTitle><navMap>"
                    + nav + "</navMap></ncx>");
            if (css != null) {
                put(zip, "OEBPS/style.css", css);
            }
            for (int i = 1; i <= chapters.length; i++) {
                // Labels and bodies are inserted as given, so a body may carry its own markup; the
                // head title repeats the chapter's label.
                put(zip, "OEBPS/ch" + i + ".xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + chapters[i - 1][0] + "</title>" + link
                        + "</head><body>" + chapters[i - 1][1] + "</body></html>");
            }
        }
    }

    /** The sample folder's path of the book file name, where importBook and importWritten find it. */
    public static String sourcePath(String name) {
        // importBook, writeBook callers and importWritten all build the path here, so the written
        // file and the imported one are the same.
        return FileUtil.getExternalStoragePath() + AppConfig2.appDirectory + "/epub_src2/" + name;
    }

    /** Imports the EPUB written at sourcePath(name) as importBook does and reloads the shelf; returns the book id. */
    public static String importWritten(BookShelfMain shelf, String name) throws Exception {
        String srcPath = sourcePath(name);
        // The book id is DrmUtil.encryptText of the file name, and the unpacked book's directory
        // is named after that id.
        String bookId = DrmUtil.encryptText(name);
        String bookDir = FileUtil.buildPath(AppConfig2.getBookDirectory(shelf), bookId);
        // The test fails here if unpacking and styling the book returns false; nothing is recorded
        // in that case.
        assertTrue(FileUtil.loadAndStyleBook(srcPath, bookDir, bookId, shelf, 2));
        // Describes the unpacked book for the DAO: name holds its directory, path the file name,
        // displayName the book id.
        FontFileInfo file = new FontFileInfo();
        file.name = bookDir;
        file.path = name;
        file.displayName = bookId;
        file.format = BookFormat.EPUB;
        ArrayList<FontFileInfo> files = new ArrayList<FontFileInfo>();
        files.add(file);
        ArrayList<BookInfo> added = new ArrayList<BookInfo>();
        // searchBooks fills added from files, and importBooks then writes those entries, so the
        // two calls must run in this order.
        new BookListDao(shelf).searchBooks(files, "N", "N", "Y", shelf, added);
        new BookImporter(shelf).importBooks(files, added);
        // Message 100 makes the shelf reload its list; the settle lets that reload run before the
        // id is returned.
        shelf.refreshHandler.sendEmptyMessage(100);
        settle(300);
        return bookId;
    }

    /** Writes one text entry into the EPUB being built. */
    public static void put(ZipOutputStream zip, String name, String text) throws Exception {
        // Each entry is opened, written as UTF-8 and closed before the next, since the zip stream
        // holds one open entry at a time.
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }
}
