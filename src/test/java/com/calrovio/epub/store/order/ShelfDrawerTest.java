/*
 * Checks each entry of the shelf's side drawer by opening the drawer with the action bar's home
 * item, tapping the entry by its title resource and inspecting what follows: the activity started
 * and its request code, a toast, a dialog or a written file. choose runs the open, tap and close
 * cycle and finds the entry with positionOf, so the tests do not depend on the drawer's order.
 * slide steps the drawer's animation by hand. Each started screen is then built from the intent
 * the shelf produced and its action bar title checked, which shows the intent carries what that
 * screen needs to start.
 */
package com.calrovio.epub.store.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.calrovio.epub.opds.view.OpdsCatalogList;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.database.BookListDao;
import com.calrovio.epub.reader.database.BookStore;
import com.calrovio.epub.reader.database.PenDao;
import com.calrovio.epub.reader.epub.AboutPopup;
import com.calrovio.epub.reader.epub.BookCollectionList;
import com.calrovio.epub.reader.epub.PopupWebView;
import com.calrovio.epub.reader.epub.Settings;
import com.calrovio.epub.reader.file.ExternalBookFileListActivity;
import com.calrovio.epub.reader.file.ExternalFontFileListActivity;
import com.calrovio.epub.reader.font.FontFamily;
import com.calrovio.epub.reader.font.FontFamilyDao;
import com.calrovio.epub.reader.font.FontLangType;
import com.calrovio.epub.reader.font.LoadType;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.ListItem;
import com.calrovio.epub.reader.notes.Book;
import com.calrovio.epub.reader.util.FileUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The shelf's side menu (drawer): each entry opens its screen or does its action. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ShelfDrawerTest {

    @Test
    public void importBooksOpensTheBookFileList() {
        BookShelfMain shelf = ShelfTestSupport.startShelf().get();
        ShadowActivity.IntentForResult started = choose(shelf, R.string.label_import_books);
        assertEquals(ExternalBookFileListActivity.class.getName(), started.intent.getComponent().getClassName());
        // The book file list is started for a result with request code 300.
        assertEquals(300, started.requestCode);
        // Building the screen from the shelf's own intent shows the intent is enough for it to
        // start.
        Activity screen = Robolectric.buildActivity(ExternalBookFileListActivity.class, started.intent).setup().get();
        assertEquals(shelf.getString(R.string.label_import), screen.getActionBar().getTitle());
    }

    @Test
    public void importFontsShowsTheImportedFontCountAndOpensTheFontFileList() {
        BookShelfMain shelf = ShelfTestSupport.startShelf().get();
        // the fonts the program ships with are not counted
        shadowOf(shelf).clickMenuItem(android.R.id.home);
        slide(shelf);
        assertEquals(shelf.getString(R.string.label_import_fonts), titleOf(shelf, R.string.label_import_fonts));
        // The drawer is closed again so that choose later opens it fresh, after the font exists.
        shadowOf(shelf).clickMenuItem(android.R.id.home);
        slide(shelf);

        // a font as the font import stores it
        FontFamily font = new FontFamily();
        FontFamilyDao fonts = new FontFamilyDao(shelf);
        // The font takes the next free English font id from the dao, and LoadType.IMPORT is what
        // makes the entry count it.
        font.langId = fonts.getNextFontId(FontLangType.EN);
        font.displayName = "Imported Serif";
        font.source = LoadType.IMPORT;
        fonts.insertFontFamily(font);

        ShadowActivity.IntentForResult started = choose(shelf, R.string.label_import_fonts);
        // With one imported font the title reads as the label followed by " (1)".
        assertEquals(shelf.getString(R.string.label_import_fonts) + " (1)", titleOf(shelf, R.string.label_import_fonts));
        assertEquals(ExternalFontFileListActivity.class.getName(), started.intent.getComponent().getClassName());
        // The font file list uses request code 350.
        assertEquals(350, started.requestCode);
        Activity screen = Robolectric.buildActivity(ExternalFontFileListActivity.class, started.intent).setup().get();
        assertEquals(shelf.getString(R.string.label_import), screen.getActionBar().getTitle());
    }

    @Test
    public void opdsCataloguesOpensTheCatalogueList() {
        BookShelfMain shelf = ShelfTestSupport.startShelf().get();
        ShadowActivity.IntentForResult started = choose(shelf, R.string.label_opds_catalogs);
        assertEquals(OpdsCatalogList.class.getName(), started.intent.getComponent().getClassName());
        // The catalogue list uses request code 500, and its title joins the buy-list and catalogs
        // labels with " : ".
        assertEquals(500, started.requestCode);
        Activity screen = Robolectric.buildActivity(OpdsCatalogList.class, started.intent).setup().get();
        assertEquals(shelf.getString(R.string.label_buy_list) + " : " + shelf.getString(R.string.label_catalogs),
                screen.getActionBar().getTitle());
    }

    @Test
    public void bookCollectionsOpensTheCollectionList() {
        BookShelfMain shelf = ShelfTestSupport.startShelf().get();
        ShadowActivity.IntentForResult started = choose(shelf, R.string.label_book_collections);
        assertEquals(BookCollectionList.class.getName(), started.intent.getComponent().getClassName());
        // The collection list uses request code 400, and its title is prefixed with the local-list
        // label.
        assertEquals(400, started.requestCode);
        Activity screen = Robolectric.buildActivity(BookCollectionList.class, started.intent).setup().get();
        assertEquals(shelf.getString(R.string.label_local_list) + " : " + shelf.getString(R.string.label_book_collections),
                screen.getActionBar().getTitle());
    }

    @Test
    public void settingsOpensTheSettingsScreen() {
        BookShelfMain shelf = ShelfTestSupport.startShelf().get();
        choose(shelf, R.string.label_settings);
        // Settings is started without a result, so it is taken from the plain started-activity
        // queue rather than from choose's return value.
        Intent started = shadowOf(shelf).getNextStartedActivity();
        assertEquals(Settings.class.getName(), started.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(Settings.class, started).setup().get();
        assertEquals(shelf.getString(R.string.label_settings), screen.getActionBar().getTitle());
    }

    @Test
    public void helpShowsTheAboutPage() {
        BookShelfMain shelf = ShelfTestSupport.startShelf().get();
        choose(shelf, R.string.label_help);
        Intent started = shadowOf(shelf).getNextStartedActivity();
        assertEquals(AboutPopup.class.getName(), started.getComponent().getClassName());
        AboutPopup help = Robolectric.buildActivity(AboutPopup.class, started).setup().get();
        PopupWebView page = help.findViewById(R.id.webview_popup);
        // The about page's HTML is loaded as data with the asset html folder as base URL, so
        // relative links in it resolve to bundled assets.
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<h3>The bookshelf</h3>"));
        assertEquals("file:///android_asset/html/", shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void exportNotesWritesTheNotesToATextFile() throws Exception {
        BookShelfMain shelf = ShelfTestSupport.startShelf().get();
        choose(shelf, R.string.label_export_notes);
        // With no notes yet, the export shows a toast and writes nothing.
        assertEquals(shelf.getString(R.string.msg_no_exportable_notes), ShadowToast.getTextOfLatestToast());

        // a memo on the sample book's first chapter, as the reader stores it
        Book sample = (Book) new BookListDao(shelf).getAllBooks().get(0);
        // parseBookKey turns the stored book id into a BookInfo. The spine index and page are then
        // set to the first chapter's first page.
        BookInfo book = new BookStore(shelf).parseBookKey(sample.bookId);
        book.spineIndex = 0;
        book.page = 1;
        new PenDao(shelf).buildQuery(book, "sour grapes", 1, "the moral", "/4/2;3;/4/2;9", "20260101100000", 0, "N", 2, "");
        File downloads = new File(FileUtil.getExternalStoragePath(), "Download");
        downloads.mkdirs(); // a phone's shared storage has it

        choose(shelf, R.string.label_export_notes);
        // Waits 1500 ms so the export has finished and shown its result dialog.
        ShelfTestSupport.settle(1500);

        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = shadowOf(done).getMessage().toString();
        // The message is the success label, "!", a newline, then the file's path, so the text
        // after the prefix is the exported file.
        String prefix = shelf.getString(R.string.label_success) + "!\n";
        assertTrue(message, message.startsWith(prefix));
        File exported = new File(message.substring(prefix.length()));
        assertEquals(downloads, exported.getParentFile());
        // the default account's file carries no login id: CalrovioReader_<time>.txt
        assertTrue(exported.getName(), exported.getName().matches("CalrovioReader_\\d+\\.txt"));
        // The file is read as UTF-8 and compared whole, so any extra or missing line fails the
        // test.
        String text = new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8);
        // the book, then each chapter with notes under its contents title, then its notes (style 2: blue)
        assertEquals("Book: {{" + sample.title + "}} {{" + sample.author + "}} {{}}\n\n"
                + "The Fox and the Grapes\n\nMemo:blue {{sour grapes}} {{the moral}}\n\n", text);
    }

    @Test
    public void inquiryMailIsAddressedToTheDeveloper() {
        BookShelfMain shelf = ShelfTestSupport.startShelf().get();
        // The mail is opened with ACTION_VIEW and mailto data whose subject query is the short app
        // name. The extras repeat the subject and put the version name in the body.
        choose(shelf, R.string.label_send_inquiry_mail);
        Intent mail = shadowOf(shelf).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:" + shelf.getString(R.string.app_dev_email) + "?subject=" + shelf.getString(R.string.app_short_name),
                mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains(shelf.getString(R.string.app_short_name)));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(shelf.getString(R.string.app_version_name)));
    }

    @Test
    public void unsupportedEntriesSayLoggingInIsNotAvailable() {
        BookShelfMain shelf = ShelfTestSupport.startShelf().get();
        // Each of these server entries only shows the not-supported toast and starts no screen.
        int[] entries = {R.string.label_login, R.string.label_refresh, R.string.label_unregister_from_server,
                R.string.label_connect_to_gitdenair};
        for (int entry : entries) {
            // The toast is reset so a toast from the previous entry cannot satisfy the assertion.
            ShadowToast.reset();
            choose(shelf, entry);
            assertEquals(shelf.getString(R.string.msg_login_not_support), ShadowToast.getTextOfLatestToast());
            assertEquals(null, shadowOf(shelf).getNextStartedActivity());
        }
    }

    /**
     * Opens the drawer with the action bar's home button, taps the entry titled titleResId and
     * waits for the shelf to act on it; gives the screen it started for a result, if any.
     */
    private static ShadowActivity.IntentForResult choose(BookShelfMain shelf, int titleResId) {
        shadowOf(shelf).clickMenuItem(android.R.id.home);
        slide(shelf);
        // The drawer must be fully open before the tap, or the item click would not reach the
        // list.
        assertTrue(shelf.drawerLayout.isDrawerOpen(shelf.homeMenuList));
        shadowOf(shelf.homeMenuList).performItemClick(positionOf(shelf, titleResId));
        slide(shelf);
        assertFalse(shelf.drawerLayout.isDrawerVisible(shelf.homeMenuList));
        // peek leaves the started intent queued, so callers such as the settings and help tests
        // can still take it with getNextStartedActivity.
        return shadowOf(shelf).peekNextStartedActivityForResult();
    }

    /** Lets the drawer slide: the host draws no frames, so its per-frame scroll step is run here. */
    private static void slide(BookShelfMain shelf) {
        // Sixteen rounds of 25 ms give 400 ms of looper time, and each round is followed by one
        // computeScroll to move the drawer a step.
        for (int i = 0; i < 16; i++) {
            ShelfTestSupport.settle(25);
            shelf.drawerLayout.computeScroll();
        }
    }

    private static int positionOf(BookShelfMain shelf, int titleResId) {
        for (int i = 0; i < shelf.homeMenuAdapter.getCount(); i++) {
            // Looks entries up by their title resource. A missing entry fails with an
            // AssertionError that names its label instead of tapping a wrong row.
            if (((ListItem) shelf.homeMenuAdapter.getItem(i)).titleResId == titleResId) {
                return i;
            }
        }
        throw new AssertionError("no drawer entry " + shelf.getString(titleResId));
    }

    private static String titleOf(BookShelfMain shelf, int titleResId) {
        // findItemContainingText matches a part of the text, so an entry whose title has a count
        // appended, such as " (1)", is still found by its bare label.
        TextView row = (TextView) shadowOf(shelf.homeMenuList).findItemContainingText(shelf.getString(titleResId))
                .findViewById(R.id.home_menu_title);
        assertNotNull(row);
        return row.getText().toString();
    }
}
