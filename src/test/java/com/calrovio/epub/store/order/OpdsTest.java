/*
 * Tests the OPDS screens against an OpdsServer started in @Before with two categories and four
 * books, and stopped in @After. Each test walks from the shelf through the catalogue list, the
 * catalogue viewer and an entry's detail screen. Every step builds the next activity from the
 * intent the current one started for a result and checks its request code. That intent is kept in
 * a field, so returnTo can later hand the child's result back to its parent. Waits are fixed
 * ShelfTestSupport.settle spans, long enough for feeds, covers and downloads from the server.
 */
package com.calrovio.epub.store.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calrovio.epub.opds.view.EntryListFragment;
import com.calrovio.epub.opds.view.OpdsCatalogDetailedEntryView;
import com.calrovio.epub.opds.view.OpdsCatalogList;
import com.calrovio.epub.opds.view.OpdsCatalogViewer;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.custom.DragNDropListView;
import com.calrovio.epub.reader.database.DbHelper;
import com.calrovio.epub.reader.epub.ReflowBookOnePage;
import com.calrovio.epub.reader.model.BookItem;
import com.calrovio.epub.reader.model.CatalogItem;
import com.calrovio.epub.reader.model.ContentItem;
import com.calrovio.epub.reader.model.ListItem;
import com.calrovio.epub.stubs.OpdsServer;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * OPDS catalogues from the program's start, against the local catalogue server: the list
 * (add, edit, delete, reorder), browsing a catalogue (sub-catalogue, pages, back, start), an
 * entry's details, and downloading its EPUB and PDF.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class OpdsTest {

    /**
     * A fresh server per test, since JUnit makes a new instance for each test method.
     */
    private OpdsServer server;
    /** The screens on show and the intents that started them, as the program joins them. */
    private OpdsCatalogList shownList;
    private OpdsCatalogViewer shownViewer;
    /**
     * Set by startList, openCatalogue and openEntry; returnTo must receive the same intent object
     * the parent started.
     */
    private Intent listIntent;
    private Intent viewerIntent;
    private Intent detailIntent;

    @Before
    public void startServer() throws Exception {
        server = new OpdsServer("Local library", 2);
        // The root feed lists the categories in the order added here, which the browsing test
        // expects as Fables then Poems.
        server.addCategory("fables", "Fables", "Short tales with a moral.");
        server.addCategory("poems", "Poems", "Verse.");
        // The last argument is a colour; the detail test expects it, fully opaque, at the centre
        // of this book's cover.
        server.addBook("fables", "fox", "The Fox and the Grapes", "Aesop",
                "A fox cannot reach the grapes.", "<p>A hungry <b>fox</b> decides the grapes are sour.</p>", 0xCC3311);
        server.addBook("fables", "crow", "The Crow and the Pitcher", "Aesop",
                "A thirsty crow raises the water.", "<p>Little by little does the trick.</p>", 0x112233);
        server.addBook("fables", "ant", "The Ant and the Grasshopper", "Jean de La Fontaine",
                "Work now, rest later.", "<p>The ant stores food for winter.</p>", 0x22AA44);
        server.addBook("poems", "tyger", "The Tyger", "William Blake",
                "Tyger Tyger, burning bright.", "<p>In the forests of the night.</p>", 0xEEAA00);
        server.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // ------------------------------------------------------------------ the list

    @Test
    public void drawerItemListsTheCataloguesAndAddsOne() {
        BookShelfMain shelf = ShelfTestSupport.startShelf().get();
        // Counted in the database before the screen opens, to compare with what the list shows.
        int before = count(shelf, "SELECT COUNT(*) FROM OPDS_CATALOG_LIST");
        OpdsCatalogList list = openFromDrawer(shelf);
        assertEquals(before, catalogs(list).size());
        // The list already holds a catalogue of this name before any is added, and the
        // duplicate-name test reuses it.
        assertTrue(names(list).contains("Feedbooks"));

        // A dialog that has closed means the entry was accepted.
        assertFalse(addCatalog(list, "Local library", server.rootUrl()).isShowing());
        assertEquals(before + 1, catalogs(list).size());
        assertTrue(names(list).contains("Local library"));
        // A full address is stored exactly as typed.
        assertEquals(server.rootUrl(), catalog(list, "Local library").url);
        // the row shows the name and the address
        View row = rowOf(list, "Local library");
        assertEquals(server.rootUrl(), ((TextView) row.findViewById(R.id.catalog_url_text)).getText().toString());

        // back to the shelf: the drawer counts the new catalogue
        list.onBackPressed();
        assertTrue(list.isFinishing());
        // The shelf gets the list's result as it would on a real device, and then the database
        // holds one row more.
        returnTo(shelf, list, listIntent);
        assertEquals(before + 1, count(shelf, "SELECT COUNT(*) FROM OPDS_CATALOG_LIST"));
    }

    @Test
    public void anEmptyOrTakenNameGetsItsMessageAndTheDialogStays() {
        BookShelfMain shelf = ShelfTestSupport.startShelf().get();
        OpdsCatalogList list = openFromDrawer(shelf);
        int before = catalogs(list).size();

        // An empty name is refused with a toast, and the dialog stays open for a correction.
        AlertDialog dialog = addCatalog(list, "", server.rootUrl());
        assertEquals(list.getString(R.string.msg_invalid_name), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // Cancel closes the dialog without saving.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShelfTestSupport.settle(200);
        assertFalse(dialog.isShowing());

        // A name already in the list is refused the same way.
        dialog = addCatalog(list, "Feedbooks", server.rootUrl());
        assertEquals(list.getString(R.string.msg_duplicated_name), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShelfTestSupport.settle(200);
        // Neither refused entry was saved.
        assertEquals(before, catalogs(list).size());
    }

    @Test
    public void editModeEditsAndDeletesACatalogue() {
        BookShelfMain shelf = ShelfTestSupport.startShelf().get();
        OpdsCatalogList list = openFromDrawer(shelf);
        // An address meant to be replaced through the edit dialog.
        addCatalog(list, "Local library", server.url("/wrong"));
        int before = catalogs(list).size();

        // edit: the edit button selects the first row, a tap selects another, whose pen opens the dialog
        list.findViewById(R.id.action_edit_btn).performClick();
        // In edit mode the done button appears in place of the edit button.
        assertEquals(View.VISIBLE, list.findViewById(R.id.action_done_btn).getVisibility());
        shadowOf(listView(list)).performItemClick(indexOf(list, "Local library"));
        ShelfTestSupport.settle(100);
        View row = rowOf(list, "Local library");
        // Only the selected row shows its pen and bin.
        assertEquals(View.VISIBLE, row.findViewById(R.id.catalog_edit_btn).getVisibility());
        row.findViewById(R.id.catalog_edit_btn).performClick();
        ShelfTestSupport.settle(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(list.getString(R.string.opds_catalog_edit_title), shadowOf(dialog).getTitle().toString());
        EditText name = dialog.findViewById(R.id.catalog_name);
        EditText url = dialog.findViewById(R.id.catalog_url);
        assertEquals("Local library", name.getText().toString());
        assertEquals(server.url("/wrong"), url.getText().toString());
        name.setText("Home shelf");
        // The scheme is stripped so that the save must add it back.
        url.setText(server.rootUrl().substring("http://".length()));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShelfTestSupport.settle(300);
        // the address gets its scheme back
        assertEquals(server.rootUrl(), catalog(list, "Home shelf").url);
        // The edit renamed the row in place rather than adding one.
        assertFalse(names(list).contains("Local library"));

        // delete: the selected row's bin
        shadowOf(listView(list)).performItemClick(indexOf(list, "Home shelf"));
        ShelfTestSupport.settle(100);
        rowOf(list, "Home shelf").findViewById(R.id.catalog_delete_btn).performClick();
        ShelfTestSupport.settle(300);
        assertEquals(before - 1, catalogs(list).size());
        assertFalse(names(list).contains("Home shelf"));
        assertEquals(before - 1, count(list, "SELECT COUNT(*) FROM OPDS_CATALOG_LIST"));
    }

    @Test
    public void dragReordersAndTheNewOrderIsKeptWhenConfirmed() {
        BookShelfMain shelf = ShelfTestSupport.startShelf().get();
        OpdsCatalogList list = openFromDrawer(shelf);
        addCatalog(list, "Alpha", server.rootUrl());
        addCatalog(list, "Beta", server.url("/opds/c/fables"));
        List<String> before = names(list);
        int alpha = indexOf(list, "Alpha");
        // Added one after the other, so Beta sits right below Alpha.
        assertEquals(alpha + 1, indexOf(list, "Beta"));

        // in edit mode, hold Beta and drag it onto Alpha
        listView(list).setSelection(alpha);
        ShelfTestSupport.settle(100);
        list.findViewById(R.id.action_edit_btn).performClick();
        shadowOf(listView(list)).performItemClick(alpha + 1);
        ShelfTestSupport.settle(100);
        ShelfTestSupport.drag(listView(list), alpha + 1, alpha);
        List<String> moved = new ArrayList<String>(before);
        // Expected order, e.g. [..., Alpha, Beta] becomes [..., Beta, Alpha]: Beta is taken from
        // alpha + 1 and put at alpha.
        moved.add(alpha, moved.remove(alpha + 1));
        assertEquals(moved, names(list));

        // done: asked whether to keep the order; yes saves it
        list.findViewById(R.id.action_done_btn).performClick();
        ShelfTestSupport.settle(100);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(list.getString(R.string.opds_catalog_reorder_title), shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShelfTestSupport.settle(300);
        // Yes keeps the dragged order in the list.
        assertEquals(moved, names(list));

        // a new start of the screen reads the saved order
        list.onBackPressed();
        OpdsCatalogList again = openFromDrawer(shelf);
        // A new list reads the order from the database, so it shows the order was saved.
        assertEquals(moved, names(again));
    }

    @Test
    public void aDragThatIsNotConfirmedIsForgotten() {
        BookShelfMain shelf = ShelfTestSupport.startShelf().get();
        OpdsCatalogList list = openFromDrawer(shelf);
        addCatalog(list, "Alpha", server.rootUrl());
        addCatalog(list, "Beta", server.url("/opds/c/fables"));
        List<String> before = names(list);
        int alpha = indexOf(list, "Alpha");
        listView(list).setSelection(alpha);
        ShelfTestSupport.settle(100);
        list.findViewById(R.id.action_edit_btn).performClick();
        shadowOf(listView(list)).performItemClick(alpha + 1);
        ShelfTestSupport.settle(100);
        ShelfTestSupport.drag(listView(list), alpha + 1, alpha);
        // Right after the drag Beta is shown above Alpha.
        assertEquals(indexOf(list, "Beta") + 1, indexOf(list, "Alpha"));

        list.findViewById(R.id.action_done_btn).performClick();
        ShelfTestSupport.settle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShelfTestSupport.settle(300);
        // The list goes back to the order from before the drag.
        assertEquals(before, names(list));
    }

    // ------------------------------------------------------------------ browsing

    @Test
    public void catalogueTileOpensTheCatalogueAndBrowsesItsFeeds() {
        BookShelfMain shelf = ShelfTestSupport.startShelf().get();
        // The purchased tab's tile is a second way into the same list screen.
        OpdsCatalogList list = openFromTile(shelf);
        addCatalog(list, "Local library", server.rootUrl());
        OpdsCatalogViewer viewer = openCatalogue(list, "Local library");

        // the root navigation feed: its sub-catalogues
        assertEquals(label(viewer) + "Local library", viewer.getActionBar().getTitle());
        assertEquals(titles("Fables", "Poems"), shownTitles(viewer));
        // The start button is on show from the root level on.
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.action_go_start_btn).getVisibility());

        // a sub-catalogue
        choose(viewer, "Fables");
        assertEquals(label(viewer) + "Fables", viewer.getActionBar().getTitle());
        assertEquals(titles("By title", "By author"), shownTitles(viewer));

        // its acquisition feed: page 1 ends with the link to page 2, which loads when it comes into view
        choose(viewer, "By title");
        assertEquals(label(viewer) + "Fables, by title", viewer.getActionBar().getTitle());
        // Extra time for the second page, loaded when its link comes into view.
        ShelfTestSupport.settle(1500);
        assertEquals(titles("The Ant and the Grasshopper", "The Crow and the Pitcher", "The Fox and the Grapes"),
                shownTitles(viewer));
        // The request log proves page 2 was fetched; the third title comes from it.
        assertTrue(server.requests().contains("/opds/c/fables/books?sort=title&page=2"));
        // the rows show authors, summaries and the covers' thumbnails
        ContentItem ant = (ContentItem) shownList(viewer).getAdapter().getItem(0);
        assertEquals("Jean de La Fontaine", ant.authors);
        assertEquals("Work now, rest later.", ant.summary);
        assertNotNull(ant.thumbnail);
        View row = shownList(viewer).getChildAt(0);
        assertEquals("The Ant and the Grasshopper", ((TextView) row.findViewById(R.id.entry_title)).getText().toString());
        assertEquals("Jean de La Fontaine", ((TextView) row.findViewById(R.id.entry_authors)).getText().toString());
        // The thumbnail frame is shown once the cover has loaded.
        assertEquals(View.VISIBLE, row.findViewById(R.id.thumbnail_frame).getVisibility());

        // back twice: the sub-catalogue, then the root
        viewer.onBackPressed();
        ShelfTestSupport.settle(300);
        assertEquals(label(viewer) + "Fables", viewer.getActionBar().getTitle());
        assertEquals(titles("By title", "By author"), shownTitles(viewer));
        // Go down again, to show that the start button below jumps more than one level.
        choose(viewer, "By author");
        assertEquals(label(viewer) + "Fables, by author", viewer.getActionBar().getTitle());

        // the start link: straight back to the root, with nothing left to go back to
        viewer.findViewById(R.id.action_go_start_btn).performClick();
        ShelfTestSupport.settle(1500);
        assertEquals(label(viewer) + "Local library", viewer.getActionBar().getTitle());
        assertEquals(titles("Fables", "Poems"), shownTitles(viewer));
        choose(viewer, "Poems");
        assertEquals(label(viewer) + "Poems", viewer.getActionBar().getTitle());
        // Back from Poems lands on the root, so the start button left no Fables levels in the
        // history.
        viewer.onBackPressed();
        ShelfTestSupport.settle(300);
        assertEquals(label(viewer) + "Local library", viewer.getActionBar().getTitle());
        assertEquals(titles("Fables", "Poems"), shownTitles(viewer));
        viewer.onBackPressed();
        ShelfTestSupport.settle(300);
        // Back at the root leaves the viewer with RESULT_OK.
        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
    }

    @Test
    public void aPageWithAPreviousLinkLoadsTheEarlierPageInFront() {
        BookShelfMain shelf = ShelfTestSupport.startShelf().get();
        OpdsCatalogList list = openFromDrawer(shelf);
        // The catalogue's own address is the second page of the acquisition feed.
        addCatalog(list, "Fables page 2", server.url("/opds/c/fables/books?sort=title&page=2"));
        OpdsCatalogViewer viewer = openCatalogue(list, "Fables page 2");
        ShelfTestSupport.settle(1500);
        // The viewer followed the page's previous link and fetched page 1 too.
        assertTrue(server.requests().contains("/opds/c/fables/books?sort=title&page=1"));
        // Page 1's entries are put in front, so the order is the same as browsing from the start.
        assertEquals(titles("The Ant and the Grasshopper", "The Crow and the Pitcher", "The Fox and the Grapes"),
                shownTitles(viewer));
    }

    @Test
    public void aCatalogueThatIsNoFeedShowsTheErrorAndClosesTheViewer() {
        BookShelfMain shelf = ShelfTestSupport.startShelf().get();
        OpdsCatalogList list = openFromDrawer(shelf);
        // The server's root path answers with something that is not an OPDS feed.
        addCatalog(list, "Not a feed", server.url("/"));
        OpdsCatalogViewer viewer = openCatalogue(list, "Not a feed");
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(error);
        // The error message names the address that failed.
        assertTrue(shadowOf(error).getMessage().toString(), shadowOf(error).getMessage().toString().contains(server.url("/")));
        // Confirming the error closes the viewer instead of leaving an empty screen.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShelfTestSupport.settle(300);
        assertTrue(viewer.isFinishing());
    }

    // ------------------------------------------------------------------ an entry

    @Test
    public void anEntryShowsItsCoverAuthorsAndDescription() {
        BookShelfMain shelf = ShelfTestSupport.startShelf().get();
        OpdsCatalogDetailedEntryView detail = openEntry(shelf, "The Fox and the Grapes").get();
        // The detail screen's title follows the same label pattern as the viewer's levels.
        assertEquals(label(detail) + "The Fox and the Grapes", detail.getActionBar().getTitle());
        assertEquals("The Fox and the Grapes", ((TextView) detail.findViewById(R.id.entry_title)).getText().toString());
        assertEquals("Aesop", ((TextView) detail.findViewById(R.id.entry_authors)).getText().toString());
        // The description is loaded into a WebView as HTML, so its markup must come through
        // unchanged.
        ShadowWebView.LoadDataWithBaseURL page = shadowOf((android.webkit.WebView) detail.findViewById(R.id.entry_description))
                .getLastLoadDataWithBaseURL();
        assertTrue(page.data, page.data.contains("<p>A hungry <b>fox</b> decides the grapes are sour.</p>"));
        assertEquals("text/html", page.mimeType);
        // both formats are offered for download
        assertEquals(View.VISIBLE, detail.findViewById(R.id.entry_download_epub_text).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.entry_download_pdf_text).getVisibility());
        // the cover, fetched from the catalogue
        ShelfTestSupport.settle(1500);
        assertTrue(server.requests().contains("/opds/covers/fox.png"));
        ImageView cover = detail.findViewById(R.id.detailed_cover_image);
        assertTrue(cover.getDrawable() instanceof BitmapDrawable);
        Bitmap bitmap = ((BitmapDrawable) cover.getDrawable()).getBitmap();
        // The centre pixel is the colour given to addBook for this book, with full alpha.
        assertEquals(0xFFCC3311, bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
    }

    @Test
    public void theEpubDownloadsAndIsImportedAndASecondTimeItOpens() {
        ActivityController<BookShelfMain> shelfController = ShelfTestSupport.startShelf();
        BookShelfMain shelf = shelfController.get();
        // Must follow startShelf directly, while the notice is still the latest dialog.
        agreeToNotice();
        // Free space must be registered before the download.
        phoneStorage();
        int books = count(shelf, "SELECT COUNT(*) FROM BOOK_LIST");
        ActivityController<OpdsCatalogDetailedEntryView> controller = openEntry(shelf, "The Crow and the Pitcher");
        OpdsCatalogDetailedEntryView detail = controller.get();

        // download and import; when done, the screen opens the book in the one-page reader
        detail.findViewById(R.id.entry_download_epub).performClick();
        // Download, unpack and import all happen within this wait.
        ShelfTestSupport.settle(4000);
        // When the import is done the screen starts the one-page reader on its own.
        assertEquals(ReflowBookOnePage.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        ShelfTestSupport.settle(500);
        assertTrue(server.requests().contains("/opds/books/crow.epub"));
        assertEquals(books + 1, count(shelf, "SELECT COUNT(*) FROM BOOK_LIST"));
        assertEquals(1, count(shelf, "SELECT COUNT(*) FROM BOOK_LIST WHERE TITLE = ? AND CREATOR = ?",
                "The Crow and the Pitcher", "Aesop"));

        // back from the book: the button now opens it
        controller.pause().resume();
        ShelfTestSupport.settle(300);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.entry_open_epub_text).getVisibility());
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.entry_download_epub_text).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.entry_download_pdf_text).getVisibility());
        // The request count is recorded, so the next click can be shown to send nothing.
        int requests = server.requests().size();
        detail.findViewById(R.id.entry_download_epub).performClick();
        assertEquals(ReflowBookOnePage.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        ShelfTestSupport.settle(500);
        // The count is unchanged: the second click opened the book from the shelf without
        // downloading it again.
        assertEquals(requests, server.requests().size());

        // a new detail screen for the same book knows it is on the shelf
        assertEquals(View.VISIBLE, Robolectric.buildActivity(OpdsCatalogDetailedEntryView.class, detail.getIntent()).setup().get()
                .findViewById(R.id.entry_open_epub_text).getVisibility());

        // back to the shelf, through the viewer and the list: the book is there
        detail.onBackPressed();
        assertTrue(detail.isFinishing());
        // The viewer gets the detail screen's result as it would on a device.
        returnTo(shownViewer, detail, detailIntent);
        // the action bar's up button leaves every level at once
        shadowOf(shownViewer).clickMenuItem(android.R.id.home);
        ShelfTestSupport.settle(300);
        assertTrue(shownViewer.isFinishing());
        returnTo(shownList, shownViewer, viewerIntent);
        shownList.onBackPressed();
        assertTrue(shownList.isFinishing());
        returnTo(shelf, shownList, listIntent);
        // The shelf, given the chain of results, now lists the downloaded book.
        assertTrue(shelfTitles(shelf).toString(), shelfTitles(shelf).contains("The Crow and the Pitcher"));
    }

    @Test
    public void thePdfDownloadsAndIsKeptAsAPdfBook() {
        BookShelfMain shelf = ShelfTestSupport.startShelf().get();
        agreeToNotice();
        phoneStorage();
        OpdsCatalogDetailedEntryView detail = openEntry(shelf, "The Fox and the Grapes").get();
        detail.findViewById(R.id.entry_download_pdf).performClick();
        ShelfTestSupport.settle(4000);
        assertTrue(server.requests().contains("/opds/books/fox.pdf"));
        // kept as downloaded (a PDF is not unpacked), and listed as a PDF book
        assertTrue(new java.io.File(Environment.getExternalStorageDirectory(), "Download/fox.pdf").isFile());
        assertEquals(1, count(shelf, "SELECT COUNT(*) FROM BOOK_LIST WHERE TITLE = ?", "The Fox and the Grapes"));
        // opening it looks for a PDF viewer app; there is none, so the user is asked to install one
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(shelf.getString(R.string.msg_need_to_install_pdf_reader), shadowOf(ask).getMessage().toString());
    }

    // ------------------------------------------------------------------ helpers

    /** Free space on the shared storage, as a phone has (a fresh Robolectric StatFs has none). */
    private static void phoneStorage() {
        // 1 << 19 free and available blocks out of 1 << 20, twice what
        // ImportBooksTest.sharedFolder registers.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
    }

    private static String label(Activity activity) {
        // The prefix of every catalogue screen's action bar title; e.g. label(viewer) + "Fables".
        return activity.getString(R.string.label_buy_list) + " : ";
    }

    private static List<String> titles(String... titles) {
        // A List, so assertEquals compares it element by element with the shown titles.
        List<String> list = new ArrayList<String>();
        for (String t : titles) {
            list.add(t);
        }
        return list;
    }

    /** Shelf → drawer → "OPDS catalogues" → the list screen. */
    private OpdsCatalogList openFromDrawer(BookShelfMain shelf) {
        shadowOf(shelf).clickMenuItem(android.R.id.home);
        slide(shelf);
        // The position of the last item with the catalogues label is kept.
        int position = -1;
        for (int i = 0; i < shelf.homeMenuAdapter.getCount(); i++) {
            if (((ListItem) shelf.homeMenuAdapter.getItem(i)).titleResId == R.string.label_opds_catalogs) {
                position = i;
            }
        }
        shadowOf(shelf.homeMenuList).performItemClick(position);
        slide(shelf);
        // The drawer has closed, so the list's start can be read.
        return startList(shelf);
    }

    /** Shelf → purchased tab → its first tile, "Catalogs (n)" → the list screen. */
    private OpdsCatalogList openFromTile(BookShelfMain shelf) {
        shelf.findViewById(R.id.buy_list_btn).performClick();
        // Lets the purchased tab fill before its first row, the catalogue tile, is tapped.
        ShelfTestSupport.settle(500);
        ListView books = shelf.findViewById(R.id.book_shelf_listview);
        shadowOf(books).performItemClick(0);
        return startList(shelf);
    }

    private OpdsCatalogList startList(BookShelfMain shelf) {
        ShadowActivity.IntentForResult started = shadowOf(shelf).getNextStartedActivityForResult();
        listIntent = started.intent;
        assertEquals(OpdsCatalogList.class.getName(), started.intent.getComponent().getClassName());
        // The shelf starts the list with request code 500, and the test pins that value.
        assertEquals(500, started.requestCode);
        // Kept in a field so later steps and returnTo can reach the list.
        shownList = Robolectric.buildActivity(OpdsCatalogList.class, started.intent).setup().get();
        ShelfTestSupport.settle(300);
        return shownList;
    }

    /** The result of child, which parent started with intent, handed back to parent. */
    private static void returnTo(Activity parent, Activity child, Intent intent) {
        ShadowActivity shadow = shadowOf(child);
        // Whatever result code and intent the child set, unset ones included, go to the parent.
        shadowOf(parent).receiveResult(intent, shadow.getResultCode(), shadow.getResultIntent());
        // Gives the parent time to reload after the result.
        ShelfTestSupport.settle(800);
    }

    /** The books the shelf lists (its first row, the catalogue or collection tile, left out). */
    private static List<String> shelfTitles(BookShelfMain shelf) {
        ListView books = shelf.findViewById(R.id.book_shelf_listview);
        List<String> titles = new ArrayList<String>();
        for (int i = 1; i < books.getAdapter().getCount(); i++) {
            titles.add(((BookItem) books.getAdapter().getItem(i)).title);
        }
        return titles;
    }

    /** The first run's permission notice, agreed to as the user does. */
    private static void agreeToNotice() {
        // Fails if the latest dialog is not the notice, so this must run before any other dialog
        // opens.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).performClick();
        ShelfTestSupport.settle(100);
    }

    private static void slide(BookShelfMain shelf) {
        // The same 16 × 25 ms drawer slide as in ImportBooksTest.
        for (int i = 0; i < 16; i++) {
            ShelfTestSupport.settle(25);
            shelf.drawerLayout.computeScroll();
        }
    }

    private static AlertDialog addCatalog(OpdsCatalogList list, String name, String url) {
        list.findViewById(R.id.action_add_btn).performClick();
        ShelfTestSupport.settle(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirms that the add button opened the add dialog and not the edit one.
        assertEquals(list.getString(R.string.opds_catalog_add_title), shadowOf(dialog).getTitle().toString());
        ((EditText) dialog.findViewById(R.id.catalog_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.catalog_url)).setText(url);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShelfTestSupport.settle(300);
        // Returned so that callers can check whether a refused entry kept it open.
        return dialog;
    }

    private static DragNDropListView listView(OpdsCatalogList list) {
        return list.findViewById(R.id.opds_catalog_listview);
    }

    private static List<CatalogItem> catalogs(OpdsCatalogList list) {
        // Adapter order, which is the order shown and the order a drag changes.
        ListAdapter adapter = listView(list).getAdapter();
        List<CatalogItem> items = new ArrayList<CatalogItem>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add((CatalogItem) adapter.getItem(i));
        }
        return items;
    }

    private static List<String> names(OpdsCatalogList list) {
        List<String> names = new ArrayList<String>();
        for (CatalogItem item : catalogs(list)) {
            names.add(item.name);
        }
        return names;
    }

    private static int indexOf(OpdsCatalogList list, String name) {
        int index = names(list).indexOf(name);
        // A missing name fails here with the name as the message, instead of giving -1 to callers.
        assertTrue(name, index >= 0);
        return index;
    }

    private static CatalogItem catalog(OpdsCatalogList list, String name) {
        return catalogs(list).get(indexOf(list, name));
    }

    /** The row as the list shows it (scrolled into view). */
    private static View rowOf(OpdsCatalogList list, String name) {
        DragNDropListView view = listView(list);
        int index = indexOf(list, name);
        // Scrolls to the row first, so it has a view among the children.
        view.setSelection(index);
        ShelfTestSupport.settle(100);
        // Children are numbered from the first visible row, so the adapter index is shifted by it.
        View row = view.getChildAt(index - view.getFirstVisiblePosition());
        assertNotNull(row);
        // Checks the view found is really the named row.
        assertEquals(name, ((TextView) row.findViewById(R.id.catalog_name_text)).getText().toString());
        return row;
    }

    /** Taps the named catalogue in the list; the viewer it starts, with the catalogue's feed loaded. */
    private OpdsCatalogViewer openCatalogue(OpdsCatalogList list, String name) {
        shadowOf(listView(list)).performItemClick(indexOf(list, name));
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        viewerIntent = started.intent;
        assertEquals(OpdsCatalogViewer.class.getName(), started.intent.getComponent().getClassName());
        // The list starts the viewer with request code 100.
        assertEquals(100, started.requestCode);
        shownViewer = Robolectric.buildActivity(OpdsCatalogViewer.class, started.intent).setup().get();
        // Waits for the catalogue's first feed to load before returning.
        ShelfTestSupport.settle(1500);
        return shownViewer;
    }

    /** The list of the catalogue level on show. */
    private static ListView shownList(OpdsCatalogViewer viewer) {
        EntryListFragment shown = null;
        // Earlier levels stay in the fragment manager but hidden; the last visible
        // EntryListFragment is the level on show.
        for (android.app.Fragment fragment : viewer.getFragmentManager().getFragments()) {
            if (fragment instanceof EntryListFragment && fragment.isVisible()) {
                shown = (EntryListFragment) fragment;
            }
        }
        assertNotNull("no catalogue level on show", shown);
        return shown.getListView();
    }

    /** The titles of the entries on show (the page links, which show a progress row, left out). */
    private static List<String> shownTitles(OpdsCatalogViewer viewer) {
        ListAdapter adapter = shownList(viewer).getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            ContentItem item = (ContentItem) adapter.getItem(i);
            // Page-link rows, which show progress, are left out, so a loading next page doesn't
            // change the titles compared.
            if (!item.isNavigationItem) {
                titles.add(item.title);
            }
        }
        return titles;
    }

    /** Taps the entry with this title and waits for what it links to. */
    private static void choose(OpdsCatalogViewer viewer, String title) {
        ListView list = shownList(viewer);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Only the first entry with this title is tapped.
            if (title.equals(((ContentItem) list.getAdapter().getItem(i)).title)) {
                shadowOf(list).performItemClick(i);
                ShelfTestSupport.settle(1500);
                return;
            }
        }
        // Lists the titles on show, so a failing test shows what the feed held.
        throw new AssertionError("no entry " + title + " in " + shownTitles(viewer));
    }

    /** Shelf → catalogue → Fables → By title → the entry: its detail screen. */
    private ActivityController<OpdsCatalogDetailedEntryView> openEntry(BookShelfMain shelf, String title) {
        OpdsCatalogList list = openFromDrawer(shelf);
        // Each call adds the local catalogue, since every test starts with only the catalogues the
        // program already holds.
        addCatalog(list, "Local library", server.rootUrl());
        OpdsCatalogViewer viewer = openCatalogue(list, "Local library");
        choose(viewer, "Fables");
        choose(viewer, "By title");
        // Extra wait so entries from the second page are in the adapter before the title is looked
        // for.
        ShelfTestSupport.settle(1500);
        choose(viewer, title);
        ShadowActivity.IntentForResult started = shadowOf(viewer).getNextStartedActivityForResult();
        assertEquals(OpdsCatalogDetailedEntryView.class.getName(), started.intent.getComponent().getClassName());
        // The viewer starts the detail screen with request code 1111, and the test pins that
        // value.
        assertEquals(1111, started.requestCode);
        detailIntent = started.intent;
        ActivityController<OpdsCatalogDetailedEntryView> detail =
                Robolectric.buildActivity(OpdsCatalogDetailedEntryView.class, started.intent).setup();
        // The controller is returned, so a caller can pause and resume the screen.
        ShelfTestSupport.settle(300);
        return detail;
    }

    private static int count(Activity activity, String sql, String... args) {
        // The cursor is closed by try-with-resources even when the read fails; COUNT(*) always
        // gives one row.
        try (Cursor cursor = DbHelper.getInstance(activity).rawQuery(sql, args)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }
}
