/*
 * Tests that build small EPUB files and run them through the import pipeline, then read the
 * results back through the readers' DAOs and stores. The order matters and every test follows it.
 * First FileUtil.loadAndStyleBook unpacks the file into the book folder. Then
 * BookListDao.searchBooks inserts the BOOK_LIST row: it fills an "added" list and returns the
 * refused books. BookImporter.importBooks takes both lists to prepare the spine, TOC and SMIL
 * rows. Finally BookStore.parseBookKey opens the book by its encrypted file name. freshDatabase
 * clears DbHelper's cached instance so each test gets its own database. Other tests cover the
 * encrypted login preference and the upgrade from schema version 11.
 */
package com.calrovio.epub.reader.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.file.BookFormat;
import com.calrovio.epub.reader.file.FontFileInfo;
import com.calrovio.epub.reader.file.TextPair;
import com.calrovio.epub.reader.model.AnnotationRecord;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.BookmarkItem;
import com.calrovio.epub.reader.model.MediaFragment;
import com.calrovio.epub.reader.model.NavPoint;
import com.calrovio.epub.reader.notes.Chapter;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The data layer through the project's own classes: a book file goes through the import
 * pipeline (unpack, BOOK_LIST insert, spine/TOC/SMIL preparation) and the readers' DAOs read it
 * back; the stores, the preferences and the schema upgrade keep what they say.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private Context context;

    @Before
    public void freshDatabase() throws Exception {
        // DbHelper caches its helper in a static field; each test has a new application.
        Field instance = DbHelper.class.getDeclaredField("instance");
        // The field is private and static, so it needs setAccessible, and set() takes null as the
        // receiver. Without this reset, getInstance would return the helper made for the previous
        // test's application.
        instance.setAccessible(true);
        instance.set(null, null);
        context = RuntimeEnvironment.getApplication();
    }

    /** A two-chapter EPUB with an NCX and one media overlay; extraMetadata goes into the OPF. */
    private File writeEpub(String name, String extraMetadata) throws Exception {
        File file = new File(context.getCacheDir(), name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // The mimetype entry is written first, ahead of the container and package files.
            put(zip, "mimetype", "application/epub+zip");
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            // ch1 points at the SMIL item through media-overlay, and extraMetadata is placed
            // inside metadata. The DRM test uses that slot.
            put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"uid\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"uid\">urn:test:small-book</dc:identifier>"
                    + "<dc:title>A Small Test Book</dc:title><dc:creator>Test Writer</dc:creator><dc:language>en</dc:language>" + extraMetadata + "</metadata>"
                    + "<manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                    + "<item id=\"ch1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\" media-overlay=\"ch1-smil\"/>"
                    + "<item id=\"ch2\" href=\"ch2.xhtml\" media-type=\"application/xhtml+xml\"/>"
                    + "<item id=\"ch1-smil\" href=\"ch1.smil\" media-type=\"application/smil+xml\"/>"
                    + "<item id=\"audio\" href=\"ch1.mp3\" media-type=\"audio/mpeg\"/></manifest>"
                    + "<spine toc=\"ncx\"><itemref idref=\"ch1\"/><itemref idref=\"ch2\"/></spine></package>");
            put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"utf-8\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head/><docTitle><text>A Small Test Book</text></docTitle><navMap>"
                    + "<navPoint id=\"n1\" playOrder=\"1\"><navLabel><text>Chapter One</text></navLabel><content src=\"ch1.xhtml\"/></navPoint>"
                    + "<navPoint id=\"n2\" playOrder=\"2\"><navLabel><text>Chapter Two</text></navLabel><content src=\"ch2.xhtml\"/></navPoint></navMap></ncx>");
            put(zip, "OEBPS/ch1.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>One</title></head><body><p id=\"p1\">It was a bright cold day.</p></body></html>");
            put(zip, "OEBPS/ch2.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>Two</title></head><body><p id=\"p1\">The end.</p></body></html>");
            // One par links the paragraph with id p1 to 0 to 2.5 seconds of audio. The import
            // stores this as clipEnd 2500.
            put(zip, "OEBPS/ch1.smil", "<?xml version=\"1.0\"?><smil xmlns=\"http://www.w3.org/ns/SMIL\" version=\"3.0\"><body><seq id=\"s1\" textref=\"ch1.xhtml\">"
                    + "<par id=\"par1\"><text src=\"ch1.xhtml#p1\"/><audio src=\"ch1.mp3\" clipBegin=\"0:00:00.000\" clipEnd=\"0:00:02.500\"/></par></seq></body></smil>");
        }
        return file;
    }

    private static void put(ZipOutputStream zip, String name, String text) throws Exception {
        // Each entry is opened, written as UTF-8 and closed before the next one is added.
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    /** Unpacks the file into the book folder as the import does and offers it to the store. */
    private ArrayList<FontFileInfo> unpack(File epub) {
        String name = epub.getName();
        // The book folder is named after the file, for example "small.epub" inside the book
        // directory.
        String bookDir = FileUtil.buildPath(AppConfig2.getBookDirectory(context), name);
        // If unpacking fails, the test stops here rather than failing later in the DAOs.
        assertTrue(FileUtil.loadAndStyleBook(epub.getPath(), bookDir, name, context, 2));
        FontFileInfo file = new FontFileInfo();
        // name holds the unpacked folder, path holds the file name, and displayName holds the
        // encrypted name. The tests use displayName as BOOK_ID.
        file.name = bookDir;
        file.path = name;
        file.displayName = DrmUtil.encryptText(name);
        file.format = BookFormat.EPUB;
        ArrayList<FontFileInfo> files = new ArrayList<FontFileInfo>();
        files.add(file);
        return files;
    }

    private int count(String sql, String... args) {
        // Reads the first column of the first row, so it only suits single-value COUNT queries.
        // The cursor is closed, but the shared database is left open.
        Cursor cursor = DbHelper.getInstance(context).rawQuery(sql, args);
        try {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    @Test
    public void importedBookIsReadBackByTheReadersDaos() throws Exception {
        ArrayList<FontFileInfo> files = unpack(writeEpub("small.epub", ""));
        ArrayList<BookInfo> added = new ArrayList<BookInfo>();
        // searchBooks returns the refused books and adds a BookInfo for each newly listed book to
        // "added". importBooks then needs both lists.
        ArrayList refused = new BookListDao(context).searchBooks(files, "N", "N", "Y", context, added);
        assertEquals(0, refused.size());
        assertEquals(1, added.size());
        new BookImporter(context).importBooks(files, added);

        String bookId = files.get(0).displayName;
        SpineDao spineDao = new BookStore(context);
        BookInfo book = open(bookId);
        assertEquals("A Small Test Book", book.title);
        assertEquals("Test Writer", book.creator);
        // opfDir and opfName come from the full-path in container.xml: "OEBPS/content.opf" splits
        // into the folder and "content.opf".
        assertTrue(book.opfDir.endsWith("/OEBPS"));
        assertEquals("content.opf", book.opfName);

        assertEquals(2, spineDao.loadSpineItems(book).size());
        assertEquals(1, spineDao.getSpineIndex(book, "ch2.xhtml"));
        // getSpinePath reads the book's spineIndex, so it is set to 1 to get ch2's path.
        book.spineIndex = 1;
        assertEquals(book.opfDir + "/ch2.xhtml", spineDao.getSpinePath(book));

        ArrayList<NavPoint> toc = new ArrayList<NavPoint>();
        spineDao.loadTocEntries(toc, book);
        assertEquals(2, toc.size());
        assertEquals("Chapter One", toc.get(0).title);
        assertEquals("Chapter Two", toc.get(1).title);
        // Each TOC entry is mapped to its spine position: "Chapter Two" points at ch2.xhtml, which
        // is index 1.
        assertEquals(1, toc.get(1).spineIndex);
        ArrayList chapters = new TocDao(context).getChapterList(bookId);
        assertEquals("Chapter Two", ((Chapter) chapters.get(1)).title);

        SmilDao smilDao = new SmilDao(context);
        // Two rows: one for the seq element and one for its par element.
        assertEquals(2, smilDao.countSmilEntries(book.companyId, book.loginId, bookId));
        ArrayList<MediaFragment> clips = new ArrayList<MediaFragment>();
        smilDao.loadSpineItems(clips, bookId, -1, 0);
        // the chapter's sequence, then its one clip
        assertEquals(2, clips.size());
        // The clip's text and audio sources are stored as absolute paths under the unpacked OEBPS
        // folder.
        assertTrue(clips.get(1).fragmentId.endsWith("/OEBPS/ch1.xhtml#p1"));
        assertTrue(clips.get(1).mediaSrc.endsWith("/OEBPS/ch1.mp3"));
        assertEquals(2500, clips.get(1).clipEnd);
    }

    @Test
    public void smilClockValuesWithoutHoursAreReadAsMinutesAndSeconds() throws Exception {
        ArrayList<FontFileInfo> files = unpack(writeEpub("minutes.epub", ""));
        // ch1.smil is overwritten after unpacking and before the import, so the import reads clock
        // values that have no hours.
        Files.write(Paths.get(files.get(0).name, "OEBPS", "ch1.smil"), ("<?xml version=\"1.0\"?><smil xmlns=\"http://www.w3.org/ns/SMIL\" version=\"3.0\"><body><seq id=\"s1\" textref=\"ch1.xhtml\">"
                + "<par id=\"par1\"><text src=\"ch1.xhtml#p1\"/><audio src=\"ch1.mp3\" clipBegin=\"02:03.5\" clipEnd=\"02:06.000\"/></par></seq></body></smil>").getBytes(StandardCharsets.UTF_8));
        ArrayList<BookInfo> added = new ArrayList<BookInfo>();
        new BookListDao(context).searchBooks(files, "N", "N", "Y", context, added);
        new BookImporter(context).importBooks(files, added);

        ArrayList<MediaFragment> clips = new ArrayList<MediaFragment>();
        new SmilDao(context).loadSpineItems(clips, files.get(0).displayName, -1, 0);
        // "02:03.5" is read as 2 minutes and 3.5 seconds, that is 123.5 seconds or 123500 ms.
        // "02:06.000" gives 126000.
        assertEquals(123500, clips.get(1).clipBegin);
        assertEquals(126000, clips.get(1).clipEnd);
    }

    @Test
    public void duplicateAndDrmBooksAreRefused() throws Exception {
        BookListDao store = new BookListDao(context);
        ArrayList<FontFileInfo> files = unpack(writeEpub("twice.epub", ""));
        store.searchBooks(files, "N", "N", "Y", context, new ArrayList());
        ArrayList<BookInfo> again = new ArrayList<BookInfo>();
        // A second offer of the same file adds nothing and refuses nothing. The duplicate is
        // skipped silently and BOOK_LIST keeps one row.
        ArrayList refused = store.searchBooks(files, "N", "N", "Y", context, again);
        assertEquals(0, again.size());
        assertEquals(0, refused.size());
        assertEquals(1, count("SELECT COUNT(*) FROM BOOK_LIST WHERE BOOK_ID = ?", files.get(0).displayName));

        // a book whose package names a DRM version is not imported: it comes back as refused
        ArrayList<FontFileInfo> drm = unpack(writeEpub("locked.epub", "<drm_version>1</drm_version>"));
        ArrayList<BookInfo> addedDrm = new ArrayList<BookInfo>();
        refused = store.searchBooks(drm, "N", "N", "Y", context, addedDrm);
        assertEquals(0, addedDrm.size());
        assertEquals(1, refused.size());
        // A refused book is returned as a TextPair whose second value is the book's title.
        assertEquals("A Small Test Book", ((TextPair) refused.get(0)).second);
        assertEquals(0, count("SELECT COUNT(*) FROM BOOK_LIST WHERE BOOK_ID = ?", drm.get(0).displayName));
    }

    /** The book as a reader opens it: read from BOOK_LIST, in the layout it was saved with. */
    private BookInfo open(String bookId) {
        // parseBookKey builds the BookInfo from the BOOK_LIST row. spineIndex 0 and page 1 then
        // set the position to the start of the first chapter.
        BookInfo book = new BookStore(context).parseBookKey(bookId);
        book.spineIndex = 0;
        book.page = 1;
        return book;
    }

    private BookInfo importBook(String name) throws Exception {
        // The same pipeline as the first test, without its checks, for tests that only need a book
        // that has been imported.
        ArrayList<FontFileInfo> files = unpack(writeEpub(name, ""));
        ArrayList<BookInfo> added = new ArrayList<BookInfo>();
        new BookListDao(context).searchBooks(files, "N", "N", "Y", context, added);
        new BookImporter(context).importBooks(files, added);
        return open(files.get(0).displayName);
    }

    @Test
    public void v2StoresRoundTripABookmarkAndAPen() throws Exception {
        BookInfo book = importBook("notes.epub");

        BookStore2 bookmarks = new SqliteBookmarkStore(context);
        bookmarks.buildPageUrl(book, "ch1.xhtml", "/4/2;3;/4/2;9", "20261214100000", 0, "N", "20261214100000");
        ArrayList<BookmarkItem> marks = new ArrayList<BookmarkItem>();
        // addBook loads the book's bookmarks into marks. The entry's tocText is "Chapter One"
        // because the bookmark was placed in ch1.xhtml.
        bookmarks.addBook(marks, book);
        assertEquals(1, marks.size());
        assertEquals("20261214100000", marks.get(0).bookmarkDate);
        assertEquals("Chapter One", marks.get(0).tocText);

        NoteStore pens = new PenDao(context);
        pens.buildQuery(book, "bright cold day", 1, "a memo", "/4/2;10;/4/2;25", "20261214100500", 0, "N", 2, "");
        ArrayList list = pens.listBooks(book);
        assertEquals(1, list.size());
        AnnotationRecord pen = (AnnotationRecord) list.get(0);
        assertEquals("bright cold day", pen.selectionText);
        assertEquals("a memo", pen.memoText);
        assertEquals("20261214100500", pen.penDate);
        // The offsets come from the position string: "/4/2;10;/4/2;25" gives anchorOffset 10 and
        // focusOffset 25.
        assertEquals(10, pen.anchorOffset);
        assertEquals(25, pen.focusOffset);
        // The pen is checked in PEN_PAGE_LIST directly, as well as through listBooks.
        assertEquals(1, count("SELECT COUNT(*) FROM PEN_PAGE_LIST WHERE PEN_DATE = ?", "20261214100500"));
    }

    @Test
    public void loginIdIsStoredEncryptedAndGivenBack() {
        PreferenceStore.setLoginId(context, "reader@example.org");
        String stored = PreferenceStore.getLoginId(context);
        // The stored value is neither the plain login id nor contains part of it, and
        // DrmUtil.decryptText returns the original.
        assertNotEquals("reader@example.org", stored);
        assertFalse(stored.contains("reader"));
        assertEquals("reader@example.org", DrmUtil.decryptText(stored));
    }

    @Test
    public void upgradeFromAnOldVersionKeepsBooksAndRenamesTheOldUser() {
        SQLiteDatabase db = DbHelper.getInstance(context);
        // Builds a database that looks like the old schema: a book row with the old user's
        // encrypted login id, a cached tag, and the FILE_BOOK_LIST table.
        db.execSQL("INSERT INTO BOOK_LIST (COMPANY_ID, LOGIN_ID, BOOK_ID, TITLE) VALUES (?, ?, ?, ?)",
                new Object[] {"1", DrmUtil.encryptText("calrovio"), "old-book", "Old Book"});
        db.execSQL("INSERT INTO TAG_LIST (COMPANY_ID, LOGIN_ID, BOOK_ID, SPINE_INDEX, TAG_DATE, ANCHORNODE_ID, SCREEN_ORIENTATION, PAGE_SPREAD, FONT_SIZE, LINE_HEIGHT, FONT_TYPE, TEXT_ALIGN) VALUES ('1', 'x', 'old-book', 0, '20200101', 'a', 1, 1, 0, 0, 0, 0)");
        db.execSQL("CREATE TABLE FILE_BOOK_LIST (NAME TEXT)");
        // Setting version 11 and closing the database makes the next helper see an older file and
        // run its upgrade.
        db.setVersion(11);
        db.close();

        // A new DbHelper is used rather than getInstance, because this database was just closed
        // and the upgrade runs when the new helper opens the file.
        SQLiteDatabase upgraded = new DbHelper(context).getWritableDatabase();
        Cursor cursor = upgraded.rawQuery("SELECT LOGIN_ID, TITLE FROM BOOK_LIST WHERE BOOK_ID = 'old-book'", null);
        assertTrue(cursor.moveToFirst());
        // The book is kept, and its login id is replaced by the encrypted new user name.
        assertEquals(DrmUtil.encryptText("calrovio user"), cursor.getString(0));
        assertEquals("Old Book", cursor.getString(1));
        cursor.close();
        // a file older than version 12 loses its cached tags and the replaced file table
        assertEquals(0, DatabaseCount.of(upgraded, "SELECT COUNT(*) FROM TAG_LIST"));
        assertEquals(0, DatabaseCount.of(upgraded, "SELECT COUNT(*) FROM sqlite_master WHERE name = 'FILE_BOOK_LIST'"));
        assertEquals(1, DatabaseCount.of(upgraded, "SELECT COUNT(*) FROM sqlite_master WHERE name = 'EXTERNAL_BOOK_FILE_LIST'"));
        // The upgrade leaves the file at version 13.
        assertEquals(13, upgraded.getVersion());
        upgraded.close();
    }

    private static final class DatabaseCount {
        /**
         * Takes a database handle directly because the upgrade test uses its own handle rather
         * than DbHelper.getInstance.
         */
        static int of(SQLiteDatabase db, String sql) {
            Cursor cursor = db.rawQuery(sql, null);
            try {
                cursor.moveToFirst();
                return cursor.getInt(0);
            } finally {
                cursor.close();
            }
        }
    }
}
