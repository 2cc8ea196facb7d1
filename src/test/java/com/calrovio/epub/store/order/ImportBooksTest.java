/*
 * Tests the whole file import under Robolectric. Each test starts the shelf and writes EPUB, text
 * or PDF files into a folder of the emulated shared storage. It opens the file list through the
 * drawer, either at the storage top or at a remembered folder, selects rows, presses import, and
 * checks the book folder, the BOOK_LIST rows and the list's own state. Every activity is built by
 * hand from the intent its parent recorded, and results go back through receiveResult with that
 * same intent. Background work is awaited with fixed ShelfTestSupport.settle spans, so scan,
 * conversion, copy and drawer slides must finish within them.
 */
package com.calrovio.epub.store.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.database.DbHelper;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.file.BookFile;
import com.calrovio.epub.reader.file.ExternalBookFileListActivity;
import com.calrovio.epub.reader.model.ListItem;
import com.calrovio.epub.reader.txt.TextEncoding;
import com.calrovio.epub.reader.txt.TextFileEncodingSelectorActivity;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.TextFileKeys;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * Importing books from files: the shelf's drawer opens the file list, the user walks into a
 * folder of the shared storage, chooses files and imports them; EPUBs are unpacked, TXT files
 * are converted to EPUB first (asking for the encoding where it can't be told), and the shelf
 * shows the new books on its local tab.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ImportBooksTest {

    /**
     * A title the shelf lists besides the imported books, checked among its rows after the first
     * test's import.
     */
    private static final String SAMPLE = "Two Fables of Aesop";

    @Test
    public void twoEpubsAndATextFileChosenInTheListAreImportedAndShownOnTheShelf() throws Exception {
        BookShelfMain shelf = ShelfTestSupport.startShelf().get();
        File folder = sharedFolder("Books");
        writeEpub(new File(folder, "moon.epub"), "The Moon Book", "Ann Writer", "");
        writeEpub(new File(folder, "sea.epub"), "Songs of the Sea", "Ben Writer", "");
        // Valid UTF-8 with an accented word, so the encoding can be told and no selector is asked
        // for, unlike the EUC-KR and ISO-8859-1 tests.
        Files.write(new File(folder, "notes.txt").toPath(),
                "First line of the notes.\nSecond line, \u00e9t\u00e9.\n".getBytes(StandardCharsets.UTF_8));
        // Neither EPUB, TXT nor PDF, so the list must leave it out.
        Files.write(new File(folder, "readme.md").toPath(), "not a book".getBytes(StandardCharsets.UTF_8));
        // An empty folder, which still gets a row between the way up and the books.
        new File(folder, "Old").mkdir();

        // The shelf only records the intent; the list is built from it here, and the same intent
        // later carries the list's result back to the shelf.
        ShadowActivity.IntentForResult started = chooseImport(shelf);
        ExternalBookFileListActivity list = Robolectric.buildActivity(ExternalBookFileListActivity.class, started.intent).setup().get();
        ShelfTestSupport.settle(200);
        // it opens on the shared storage's top folder; the folder holding the books is a row
        assertEquals(FileUtil.getExternalStoragePath(), text(list, R.id.dir_path));
        openRow(list, "Books");
        assertEquals(folder.getPath(), text(list, R.id.dir_path));
        // the way up, the folders, then the books by name; other files are not listed
        assertEquals(Arrays.asList(list.getString(R.string.import_file_list_up_folder), "Old", "moon.epub", "notes.txt", "sea.epub"),
                ShelfTestSupport.shown(list.findViewById(R.id.import_file_listview), R.id.file_name));

        // select all, none, then the three books one by one
        list.findViewById(R.id.action_select_all_btn).performClick();
        // Select all takes only the three book rows, not the way up or Old, and the badge shows
        // that count as text.
        assertEquals("3", text(list, R.id.action_import_btn_badge));
        assertEquals(View.VISIBLE, list.findViewById(R.id.action_unselect_all_btn).getVisibility());
        list.findViewById(R.id.action_unselect_all_btn).performClick();
        assertEquals(View.INVISIBLE, list.findViewById(R.id.action_import_btn_badge).getVisibility());
        // Each tap toggles one file row; three taps on unselected books bring the badge back to 3.
        tapRow(list, "moon.epub");
        tapRow(list, "notes.txt");
        tapRow(list, "sea.epub");
        assertEquals("3", text(list, R.id.action_import_btn_badge));

        list.findViewById(R.id.action_import_btn).performClick();
        waitForImport(list);

        // each book is unpacked into the book folder and has its BOOK_LIST row
        String moonId = DrmUtil.encryptText("moon.epub");
        String seaId = DrmUtil.encryptText("sea.epub");
        String notesId = TextFileKeys.textFileKey(new File(folder, "notes.txt").getPath());
        // The unpacked EPUB keeps its package at the path its container.xml names,
        // OEBPS/content.opf.
        assertTrue(new File(FileUtil.buildPath(AppConfig2.getBookDirectory(list), moonId), "OEBPS/content.opf").isFile());
        assertTrue(new File(FileUtil.buildPath(AppConfig2.getBookDirectory(list), seaId)).isDirectory());
        assertEquals(1, count(list, "SELECT COUNT(*) FROM BOOK_LIST WHERE BOOK_ID = ? AND TITLE = ? AND CREATOR = ?", moonId, "The Moon Book", "Ann Writer"));
        assertEquals(1, count(list, "SELECT COUNT(*) FROM BOOK_LIST WHERE BOOK_ID = ? AND TITLE = ?", seaId, "Songs of the Sea"));
        // the text file became an EPUB3 book titled after the file, its text split into XHTML
        assertEquals(1, count(list, "SELECT COUNT(*) FROM BOOK_LIST WHERE BOOK_ID = ? AND TITLE = ?", notesId, "notes"));
        File notesDir = new File(FileUtil.buildPath(AppConfig2.getBookDirectory(list), notesId));
        String part = new String(Files.readAllBytes(new File(notesDir, "OEBPS/notes.xhtml").toPath()), StandardCharsets.UTF_8);
        // Each source line ends in <br/>, and the accented word survives the UTF-8 round trip.
        assertTrue(part, part.contains("First line of the notes.<br/>Second line, \u00e9t\u00e9.<br/>"));
        // the conversion's working files are gone; the source files stay
        assertFalse(new File(FileUtil.getExternalStoragePath() + AppConfig2.getDataFolderName() + "/workspace").exists());
        assertTrue(new File(folder, "notes.txt").isFile());

        // the rows are now imported: not selectable, and counted on the screen
        assertEquals("(3)", text(list, R.id.file_imported_count));
        for (BookFile row : rows(list)) {
            // Folder rows are skipped; every file row that was imported must now carry
            // alreadyImported 1.
            if (row.isDirectory == 0) {
                assertEquals(row.fileName, 1, row.alreadyImported);
            }
        }
        // With every book already imported, select all finds nothing to take, so the badge stays
        // hidden.
        list.findViewById(R.id.action_select_all_btn).performClick();
        assertEquals(View.INVISIBLE, list.findViewById(R.id.action_import_btn_badge).getVisibility());

        // Up closes the screen with the count; the shelf shows the local tab with the new books
        shadowOf(list).clickMenuItem(android.R.id.home);
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        Intent result = shadowOf(list).getResultIntent();
        // The count covers all three files, including the converted text file.
        assertEquals(3, result.getIntExtra("intent_imported_book_count", 0));
        // the folder is remembered for the next import
        assertEquals(folder.getPath(), PreferenceStore.getLastImportFilePath(shelf));

        // The shelf is first moved off its local tab, so that switching back to it on the result
        // can be seen.
        PreferenceStore.setBookRoomKind(shelf, 1);
        shelf.findViewById(R.id.buy_list_btn).performClick();
        ShelfTestSupport.settle(300);
        // Robolectric does not deliver results between hand-built activities, so the list's result
        // is passed to the shelf with the intent it started.
        shadowOf(shelf).receiveResult(started.intent, Activity.RESULT_OK, result);
        ShelfTestSupport.settle(1000);
        assertTrue(shelf.localListBtn.isSelected());
        List<String> titles = ShelfTestSupport.shown(shelf.listView, R.id.title);
        // Five rows: the three imported titles, SAMPLE and one row not checked by name.
        assertEquals(titles.toString(), 5, titles.size());
        assertTrue(titles.containsAll(Arrays.asList("The Moon Book", "Songs of the Sea", "notes", SAMPLE)));
    }

    @Test
    public void aBookAlreadyOnTheShelfCannotBeChosenAgainAndADrmBookIsRefused() throws Exception {
        BookShelfMain shelf = ShelfTestSupport.startShelf().get();
        File folder = sharedFolder("Books");
        writeEpub(new File(folder, "moon.epub"), "The Moon Book", "Ann Writer", "");
        // With the last import path set, openList lands straight in this folder instead of the
        // storage top.
        PreferenceStore.setLastImportFilePath(shelf, folder.getPath());

        ExternalBookFileListActivity list = openList(shelf);
        tapRow(list, "moon.epub");
        list.findViewById(R.id.action_import_btn).performClick();
        waitForImport(list);
        // This first import puts moon on the shelf, so the copy in the second folder counts as
        // already imported.
        assertEquals(1, count(list, "SELECT COUNT(*) FROM BOOK_LIST WHERE BOOK_ID = ?", DrmUtil.encryptText("moon.epub")));
        shadowOf(list).clickMenuItem(android.R.id.home);

        // the same file, copied to another folder, is the same book: the list offers it greyed out
        File other = sharedFolder("Other");
        // Same file name in another folder: the name-only id matches the book already on the
        // shelf.
        Files.copy(new File(folder, "moon.epub").toPath(), new File(other, "moon.epub").toPath());
        // The extra metadata element is what marks this EPUB as DRM for the import.
        writeEpub(new File(other, "locked.epub"), "A Locked Book", "Cy Writer", "<drm_version>1</drm_version>");
        PreferenceStore.setLastImportFilePath(shelf, other.getPath());
        list = openList(shelf);
        BookFile moon = row(list, "moon.epub");
        assertEquals(1, moon.alreadyImported);
        View moonRow = rowView(list, "moon.epub");
        // Both the select button and the name of an imported row are disabled.
        assertFalse(moonRow.findViewById(R.id.select_button).isEnabled());
        assertFalse(moonRow.findViewById(R.id.file_name).isEnabled());
        // Tapping a disabled row leaves its selectState at 0.
        tapRow(list, "moon.epub");
        assertEquals(0, row(list, "moon.epub").selectState);
        // select all takes only the book not yet imported
        list.findViewById(R.id.action_select_all_btn).performClick();
        assertEquals("1", text(list, R.id.action_import_btn_badge));
        assertEquals(0, row(list, "moon.epub").selectState);
        assertEquals(1, row(list, "locked.epub").selectState);

        // a DRM book is unpacked but not put on the shelf, with the program's message
        ShadowToast.reset();
        list.findViewById(R.id.action_import_btn).performClick();
        waitForImport(list);
        assertEquals(list.getString(R.string.book_list_msg_not_support_drm), ShadowToast.getTextOfLatestToast());
        assertEquals(0, count(list, "SELECT COUNT(*) FROM BOOK_LIST WHERE BOOK_ID = ?", DrmUtil.encryptText("locked.epub")));
        assertEquals(1, count(list, "SELECT COUNT(*) FROM BOOK_LIST WHERE BOOK_ID = ?", DrmUtil.encryptText("moon.epub")));
        // Two rows: the one the fresh shelf already holds plus moon; the DRM book added none.
        assertEquals(2, count(list, "SELECT COUNT(*) FROM BOOK_LIST"));
    }

    @Test
    public void aTextFileWhoseEncodingCannotBeToldAsksForItBeforeTheImport() throws Exception {
        BookShelfMain shelf = ShelfTestSupport.startShelf().get();
        File folder = sharedFolder("Texts");
        // Korean text in EUC-KR: not valid UTF-8 and without a byte order mark
        Charset eucKr = Charset.forName("EUC-KR");
        String korean = "\uc548\ub155\ud558\uc138\uc694";
        Files.write(new File(folder, "hello.txt").toPath(), (korean + "\nend\n").getBytes(eucKr));
        PreferenceStore.setLastImportFilePath(shelf, folder.getPath());

        ExternalBookFileListActivity list = openList(shelf);
        tapRow(list, "hello.txt");
        list.findViewById(R.id.action_import_btn).performClick();
        // A plain wait instead of waitForImport: the import stops to ask for the encoding, and
        // only the selector's start is expected by now.
        ShelfTestSupport.settle(1000);

        // the scan could not tell the encoding: the selector opens for the result 1111
        ShadowActivity.IntentForResult asked = shadowOf(list).getNextStartedActivityForResult();
        assertNotNull(asked);
        assertEquals(TextFileEncodingSelectorActivity.class.getName(), asked.intent.getComponent().getClassName());
        // The list starts the selector for a result with request code 1111, and the test pins that
        // value.
        assertEquals(1111, asked.requestCode);
        ActivityController<TextFileEncodingSelectorActivity> selectorController =
                Robolectric.buildActivity(TextFileEncodingSelectorActivity.class, asked.intent).setup();
        TextFileEncodingSelectorActivity selector = selectorController.get();
        ListView files = selector.findViewById(R.id.encoding_file_listview);
        ShelfTestSupport.settle(100);
        // One row per text file that needs an encoding: its name, a newline, then the chosen
        // encoding or the not-chosen label.
        assertEquals(Arrays.asList("hello.txt\n" + selector.getString(R.string.text_encoding_not_chosen)),
                ShelfTestSupport.shown(files, android.R.id.text1));

        // confirming without a choice is refused
        ShadowToast.reset();
        selector.findViewById(R.id.encoding_confirm_btn).performClick();
        assertEquals(selector.getString(R.string.msg_choose_text_encoding_for_all), ShadowToast.getTextOfLatestToast());
        assertFalse(selector.isFinishing());

        // the user picks EUC-KR from the encodings offered
        shadowOf(files).performItemClick(0);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        List<String> offered = new ArrayList<String>();
        for (CharSequence item : dialog.getItems()) {
            offered.add(item.toString());
        }
        // The dialog offers every TextEncoding value but one.
        assertEquals(TextEncoding.values().length - 1, offered.size());
        dialog.clickOnItem(offered.indexOf("EUC-KR"));
        ShelfTestSupport.settle(100);
        assertEquals(Arrays.asList("hello.txt\nEUC-KR"), ShelfTestSupport.shown(files, android.R.id.text1));
        selector.findViewById(R.id.encoding_confirm_btn).performClick();
        assertTrue(selector.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());

        // back in the list, the chosen encoding converts the text and the book is imported
        shadowOf(list).receiveResult(asked.intent, Activity.RESULT_OK, null);
        waitForImport(list);
        String bookId = TextFileKeys.textFileKey(new File(folder, "hello.txt").getPath());
        assertEquals(1, count(list, "SELECT COUNT(*) FROM BOOK_LIST WHERE BOOK_ID = ? AND TITLE = ?", bookId, "hello"));
        File bookDir = new File(FileUtil.buildPath(AppConfig2.getBookDirectory(list), bookId));
        String part = new String(Files.readAllBytes(new File(bookDir, "OEBPS/hello.xhtml").toPath()), StandardCharsets.UTF_8);
        // The bytes were decoded as EUC-KR back into the Korean text, and each line ends in <br/>.
        assertTrue(part, part.contains(korean + "<br/>end<br/>"));
        // The conversion also marks the page and the package with the Korean language code.
        assertTrue(part, part.contains("xml:lang='ko'"));
        String opf = new String(Files.readAllBytes(new File(bookDir, "OEBPS/content.opf").toPath()), StandardCharsets.UTF_8);
        assertTrue(opf, opf.contains("<dc:language>ko</dc:language>"));
        assertEquals("(1)", text(list, R.id.file_imported_count));
    }

    @Test
    public void cancellingTheEncodingChoiceImportsNothing() throws Exception {
        BookShelfMain shelf = ShelfTestSupport.startShelf().get();
        File folder = sharedFolder("Texts");
        // In ISO-8859-1 the accented letter is a lone byte above 0x7F followed by a newline, which
        // is not valid UTF-8, so the selector is asked for again.
        Files.write(new File(folder, "latin.txt").toPath(), "caf\u00e9\n".getBytes(StandardCharsets.ISO_8859_1));
        PreferenceStore.setLastImportFilePath(shelf, folder.getPath());

        ExternalBookFileListActivity list = openList(shelf);
        tapRow(list, "latin.txt");
        list.findViewById(R.id.action_import_btn).performClick();
        ShelfTestSupport.settle(1000);
        ShadowActivity.IntentForResult asked = shadowOf(list).getNextStartedActivityForResult();
        TextFileEncodingSelectorActivity selector = Robolectric.buildActivity(TextFileEncodingSelectorActivity.class, asked.intent).setup().get();
        // Back closes the selector without a choice, which sets RESULT_CANCELED.
        selector.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(selector).getResultCode());

        shadowOf(list).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        // A long wait, so any conversion started by mistake would have finished before the checks.
        ShelfTestSupport.settle(2000);
        // Only the row the fresh shelf already holds, and latin.txt stays importable.
        assertEquals(1, count(list, "SELECT COUNT(*) FROM BOOK_LIST"));
        assertEquals(0, row(list, "latin.txt").alreadyImported);
    }

    @Test
    public void theListSortsByNameDateAndSizeAndASecondTapReverses() throws Exception {
        BookShelfMain shelf = ShelfTestSupport.startShelf().get();
        File folder = sharedFolder("Sorted");
        // sizes with as many digits each: the list keeps sizes as text
        writeText(new File(folder, "b.txt"), 500, 3000L);
        writeText(new File(folder, "a.txt"), 700, 2000L);
        writeText(new File(folder, "C.txt"), 300, 1000L);
        new File(folder, "z").mkdir();
        PreferenceStore.setLastImportFilePath(shelf, folder.getPath());
        ExternalBookFileListActivity list = openList(shelf);
        String up = list.getString(R.string.import_file_list_up_folder);

        // by name (case-insensitive), rising, at first; the way up and the folders stay on top
        assertEquals(Arrays.asList(up, "z", "a.txt", "b.txt", "C.txt"), names(list));
        assertTrue(list.findViewById(R.id.sort_by_name_btn).isSelected());
        list.findViewById(R.id.sort_by_name_btn).performClick();
        // A second tap on the active sort flips it to falling, and the direction is saved at once.
        assertEquals(Arrays.asList(up, "z", "C.txt", "b.txt", "a.txt"), names(list));
        assertFalse(PreferenceStore.getImportFileSortAsc(list));

        // another sort keeps the direction; its second tap reverses it
        list.findViewById(R.id.sort_by_date_btn).performClick();
        assertTrue(list.findViewById(R.id.sort_by_date_btn).isSelected());
        assertFalse(list.findViewById(R.id.sort_by_name_btn).isSelected());
        // Falling direction kept by date: b (3000), a (2000), C (1000).
        assertEquals(Arrays.asList(up, "z", "b.txt", "a.txt", "C.txt"), names(list));
        list.findViewById(R.id.sort_by_date_btn).performClick();
        // Second date tap: rising, so C (1000), a (2000), b (3000).
        assertEquals(Arrays.asList(up, "z", "C.txt", "a.txt", "b.txt"), names(list));

        list.findViewById(R.id.sort_by_size_btn).performClick();
        // Size keeps the rising direction: C (300), b (500), a (700).
        assertEquals(Arrays.asList(up, "z", "C.txt", "b.txt", "a.txt"), names(list));
        list.findViewById(R.id.sort_by_size_btn).performClick();
        // Second size tap: falling, so a (700), b (500), C (300).
        assertEquals(Arrays.asList(up, "z", "a.txt", "b.txt", "C.txt"), names(list));

        // the choice is kept for the next time the screen opens
        shadowOf(list).clickMenuItem(android.R.id.home);
        list = openList(shelf);
        // The reopened list comes back sorted by size, still falling.
        assertTrue(list.findViewById(R.id.sort_by_size_btn).isSelected());
        assertEquals(Arrays.asList(up, "z", "a.txt", "b.txt", "C.txt"), names(list));

        // the way up goes to the parent folder, from its row or from the folder's path above the list
        openRow(list, up);
        assertEquals(FileUtil.getExternalStoragePath(), text(list, R.id.dir_path));
        assertTrue(names(list).contains("Sorted"));
        openRow(list, "Sorted");
        // The path header above the list is another way up to the parent folder.
        list.findViewById(R.id.summary_info_layout).performClick();
        ShelfTestSupport.settle(200);
        assertEquals(FileUtil.getExternalStoragePath(), text(list, R.id.dir_path));
    }

    @Test
    public void aPdfFileIsListedAndPutOnTheShelfWhereItIs() throws Exception {
        BookShelfMain shelf = ShelfTestSupport.startShelf().get();
        File folder = sharedFolder("Papers");
        File pdf = new File(folder, "guide.pdf");
        // Only the PDF header and end marker, enough for the file to be listed and imported.
        Files.write(pdf.toPath(), "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII));
        PreferenceStore.setLastImportFilePath(shelf, folder.getPath());

        ExternalBookFileListActivity list = openList(shelf);
        tapRow(list, "guide.pdf");
        list.findViewById(R.id.action_import_btn).performClick();
        waitForImport(list);

        // a PDF is not copied: its row points at the file, titled after it, in the PDF format
        String bookId = DrmUtil.encryptText("guide.pdf");
        assertEquals(1, count(list, "SELECT COUNT(*) FROM BOOK_LIST WHERE BOOK_ID = ? AND EPUB_DIR = ? AND TITLE = ? AND NOW_EPUB_FORMAT = 1000",
                bookId, pdf.getPath(), "guide"));
        // No folder is made under the book directory for a PDF.
        assertFalse(new File(FileUtil.buildPath(AppConfig2.getBookDirectory(list), bookId)).exists());
        assertEquals("(1)", text(list, R.id.file_imported_count));
    }

    // ---------------------------------------------------------------------------------------------

    private static void writeText(File file, int size, long modified) throws Exception {
        // A file of exactly size bytes, all the letter a, so its length is its sort key.
        byte[] text = new byte[size];
        Arrays.fill(text, (byte) 'a');
        Files.write(file.toPath(), text);
        // The test fails here if the emulated file system refuses the timestamp, before any sort
        // is checked.
        assertTrue(file.setLastModified(modified));
    }

    /**
     * File names in adapter order, the way-up row included.
     */
    private static List<String> names(ExternalBookFileListActivity list) {
        List<String> names = new ArrayList<String>();
        for (BookFile row : rows(list)) {
            names.add(row.fileName);
        }
        return names;
    }

    /** A folder of the shared storage, as a file manager or a download makes it. */
    static File sharedFolder(String name) {
        // the shared storage has room, as on a phone (about 1 GB free)
        ShadowStatFs.registerStats(FileUtil.getExternalStoragePath(), 1 << 20, 1 << 18, 1 << 18);
        // mkdirs is harmless when the folder already exists, as when two tests use the same name.
        File folder = new File(FileUtil.getExternalStoragePath(), name);
        folder.mkdirs();
        return folder;
    }

    /** A one-chapter EPUB; extraMetadata goes into the package's metadata. */
    static void writeEpub(File file, String title, String author, String extraMetadata) throws Exception {
        // Title, author and extraMetadata go into the XML unescaped, so they must be well-formed
        // XML text.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // The mimetype entry comes first, as EPUB readers expect.
            put(zip, "mimetype", "application/epub+zip");
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            // The identifier is built from the file name, so each written EPUB gets its own.
            put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"uid\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"uid\">urn:test:" + file.getName() + "</dc:identifier>"
                    + "<dc:title>" + title + "</dc:title><dc:creator>" + author + "</dc:creator><dc:language>en</dc:language>" + extraMetadata + "</metadata>"
                    + "<manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                    + "<item id=\"ch1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
                    + "<spine toc=\"ncx\"><itemref idref=\"ch1\"/></spine></package>");
            put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"utf-8\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head/><docTitle><text>" + title + "</text></docTitle><navMap>"
                    + "<navPoint id=\"n1\" playOrder=\"1\"><navLabel><text>One</text></navLabel><content src=\"ch1.xhtml\"/></navPoint></navMap></ncx>");
            put(zip, "OEBPS/ch1.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>One</title></head><body><p>" + title + ".</p></body></html>");
        }
    }

    private static void put(ZipOutputStream zip, String name, String text) throws Exception {
        // Each entry is opened, written as UTF-8 and closed before the next one starts.
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    /** Opens the drawer and taps "import books"; gives the file list's intent. */
    private static ShadowActivity.IntentForResult chooseImport(BookShelfMain shelf) {
        // The action bar's home item opens the drawer.
        shadowOf(shelf).clickMenuItem(android.R.id.home);
        slide(shelf);
        // Every item whose title is the import label is clicked; the started intent is read once,
        // afterwards.
        for (int i = 0; i < shelf.homeMenuAdapter.getCount(); i++) {
            if (((ListItem) shelf.homeMenuAdapter.getItem(i)).titleResId == R.string.label_import_books) {
                shadowOf(shelf.homeMenuList).performItemClick(i);
            }
        }
        // Lets the drawer finish moving before the started activity is read.
        slide(shelf);
        ShadowActivity.IntentForResult started = shadowOf(shelf).getNextStartedActivityForResult();
        // Fails here if the tap started something other than the file list.
        assertEquals(ExternalBookFileListActivity.class.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    private static void slide(BookShelfMain shelf) {
        // Sixteen 25 ms steps, 400 ms in all, calling computeScroll each time so the drawer's
        // scroll advances.
        for (int i = 0; i < 16; i++) {
            ShelfTestSupport.settle(25);
            shelf.drawerLayout.computeScroll();
        }
    }

    private static ExternalBookFileListActivity openList(BookShelfMain shelf) {
        ShadowActivity.IntentForResult started = chooseImport(shelf);
        ExternalBookFileListActivity list = Robolectric.buildActivity(ExternalBookFileListActivity.class, started.intent).setup().get();
        // Gives the folder listing time to fill before the caller reads rows.
        ShelfTestSupport.settle(200);
        return list;
    }

    /** Scan, conversion and copy run one after the other on their own threads. */
    private static void waitForImport(ExternalBookFileListActivity list) {
        // A single fixed wait long enough for the three stages, since the test cannot join those
        // threads.
        ShelfTestSupport.settle(4000);
    }

    @SuppressWarnings("unchecked")
    private static List<BookFile> rows(ExternalBookFileListActivity list) {
        // Reads the adapter, not the views, so rows scrolled out of view are included; the way-up
        // row is a BookFile too.
        ListView view = list.findViewById(R.id.import_file_listview);
        List<BookFile> rows = new ArrayList<BookFile>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            rows.add((BookFile) view.getAdapter().getItem(i));
        }
        return rows;
    }

    private static BookFile row(ExternalBookFileListActivity list, String name) {
        for (BookFile row : rows(list)) {
            if (row.fileName.equals(name)) {
                return row;
            }
        }
        // A missing row fails the test with its name rather than returning null.
        throw new AssertionError("no row " + name);
    }

    private static int position(ExternalBookFileListActivity list, String name) {
        return rows(list).indexOf(row(list, name));
    }

    private static View rowView(ExternalBookFileListActivity list, String name) {
        ListView view = list.findViewById(R.id.import_file_listview);
        // Children exist only for visible rows, so the index is shifted by the first visible
        // position; a row out of view gives null.
        return view.getChildAt(position(list, name) - view.getFirstVisiblePosition());
    }

    private static void tapRow(ExternalBookFileListActivity list, String name) {
        ListView view = list.findViewById(R.id.import_file_listview);
        // Taps by adapter position, then waits briefly for the selection or folder change.
        shadowOf(view).performItemClick(position(list, name));
        ShelfTestSupport.settle(50);
    }

    private static void openRow(ExternalBookFileListActivity list, String name) {
        tapRow(list, name);
        // The extra wait lets a newly opened folder list its contents.
        ShelfTestSupport.settle(200);
    }

    private static String text(Activity activity, int id) {
        // The id must name a TextView, or the cast fails.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }


    static int count(Activity activity, String sql, String... args) {
        // Reads through the program's shared DbHelper, so it sees the rows the import wrote.
        Cursor cursor = DbHelper.getInstance(activity).rawQuery(sql, args);
        try {
            // A COUNT(*) query always returns exactly one row, so the first column of the first
            // row is the count.
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            // Closed even when getInt throws, so a failing assertion leaves no open cursor.
            cursor.close();
        }
    }
}
