/*
 * Runs the program from its start against a StoreServer that each test starts, with
 * AppConfig2.storeServerUrl pointed at it and restored afterwards. Every test goes through
 * start(), then drives the shelf by its list rows, dialogs and drawer, and checks the results in
 * the preferences, the BOOK_LIST and BOOKMARK_LIST tables and the server's log of request paths.
 * The usual order is start, askToLogIn to reach the login dialog, then logIn to fill and send it.
 * Each helper that taps something settles afterwards, so the store's answers, which come back on
 * background threads, have reached the shelf before the next assertion.
 */
package com.calrovio.epub.store.order;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.epub.ReflowBookOnePage;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.database.DbHelper;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.model.ListItem;
import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.stubs.StoreServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * The store jobs from the program's start against the stand-in store server: the login dialog
 * before opening a book while logged out, signing in (right and wrong password), the store tab's
 * buy list and a bought book's download, the store sync, and logging out.
 *
 * The launcher stores "don't ask again" (LoginForBookOpen "Y") at every start, so the shelf never
 * asks on its own; the tests that need the login dialog clear that choice after the start, as a
 * user who has not made it yet.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class StoreTest {

    /**
     * Title of the book the first run imports; the logout test expects it under the Collections
     * row.
     */
    private static final String SAMPLE = "Two Fables of Aesop";
    private static final String ACCOUNT = "reader@example.org";
    private static final String PASSWORD = "open sesame";
    /**
     * Typed into the device-name field whenever the login dialog shows it.
     */
    private static final String DEVICE = "My phone";
    /**
     * The store's own id for the book; locally it appears as DrmUtil.encryptText of this value.
     */
    private static final String STORE_BOOK = "store-book-7";
    private static final String STORE_TITLE = "The Store Tale";

    /**
     * A new server per test, so accounts, purchases and the request log start empty.
     */
    private StoreServer server;
    /**
     * storeServerUrl is a static shared by every test, so its value is kept here and put back in
     * stopServer.
     */
    private String savedUrl;

    @Before
    public void startServer() throws Exception {
        // The server must be running and the URL set before start(), because logging in and the
        // store tab read storeServerUrl.
        server = StoreServer.start();
        server.addAccount(ACCOUNT, PASSWORD);
        savedUrl = AppConfig2.storeServerUrl;
        AppConfig2.storeServerUrl = server.baseUrl();
    }

    @After
    public void stopServer() {
        AppConfig2.storeServerUrl = savedUrl;
        server.close();
    }

    @Test
    public void openingAnotherOwnersBookWhileLoggedOutAsksToLogInFirst() {
        BookShelfMain shelf = start();
        // sampleId also asserts the sample is the only book.
        String bookId = sampleId(shelf);
        // Giving the row an encrypted login id other than the stored one makes the sample another
        // owner's book.
        DbHelper.getInstance(shelf).execSQL("UPDATE BOOK_LIST SET LOGIN_ID = ? WHERE BOOK_ID = ?",
                new Object[] {DrmUtil.encryptText("another reader"), bookId});

        AlertDialog login = askToLogIn(shelf);
        // the message names the store's site; the device name is asked for while none is stored
        assertEquals(String.format(shelf.getString(R.string.login_for_book_open_msg_format), shelf.getString(R.string.app_site_url)),
                ((TextView) login.findViewById(R.id.login_msg)).getText().toString());
        // The device-name field shows because no device alias has been stored yet.
        assertEquals(View.VISIBLE, login.findViewById(R.id.device_name).getVisibility());

        // a blank field: the code's toast, and the dialog again with the typed values
        ((TextView) login.findViewById(R.id.login_pwd)).setText("typed");
        // The login id is still blank, so the code answers with its toast instead of a request.
        click(login, AlertDialog.BUTTON_POSITIVE);
        assertEquals(shelf.getString(R.string.login_input_id_msg), ShadowToast.getTextOfLatestToast());
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        // A new dialog object is shown, not the first one kept open.
        assertTrue(again != login && again.isShowing());
        assertEquals("typed", ((TextView) again.findViewById(R.id.login_pwd)).getText().toString());
        // Focus goes to the field that was found blank.
        assertTrue(again.findViewById(R.id.login_id).hasFocus());
        ((TextView) again.findViewById(R.id.login_id)).setText(ACCOUNT);
        ((TextView) again.findViewById(R.id.login_pwd)).setText(" ");
        click(again, AlertDialog.BUTTON_POSITIVE);
        assertEquals(shelf.getString(R.string.login_input_pwd_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.login_pwd).hasFocus());
        // Neither refused attempt sent anything to the server.
        assertTrue(server.requests().isEmpty());

        // skip: after the dialog the code refuses only a priced book of another owner; this one has
        // no price, so the book launcher opens it in the reader
        click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEUTRAL);
        // Lets the tap's follow-up run so the reader's start is recorded.
        ShelfTestSupport.settle(200);
        // The reader activity was started for the book.
        assertEquals(ReflowBookOnePage.class.getName(), shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());
        // Skip did not store a choice, so tapping again brings the dialog back without clearing
        // anything.
        askToLogInAgain(shelf);

        // don't ask again: stored, and the book goes on the same way
        click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);
        ShelfTestSupport.settle(200);
        assertEquals(ReflowBookOnePage.class.getName(), shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());
        // The choice is stored as "Y", the value the launcher also stores.
        assertEquals("Y", PreferenceStore.getLoginForBookOpen(shelf));
        // later taps are decided by openBook's own rule, without the dialog: another owner's book
        dismissAll();
        // With the choice stored this tap goes straight to openBook's own check.
        tapRow(shelf, 1);
        ShelfTestSupport.settle(200);
        // The newest dialog has no login_id field, so it is not the login dialog.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.login_id));
        assertEquals(shelf.getString(R.string.login_for_book_open_dont_have_authority), latestMessage());
        // nothing went to the store
        assertTrue(server.requests().isEmpty());
        // The stored login id, decrypted, is still the default "calrovio user".
        assertEquals("calrovio user", DrmUtil.decryptText(PreferenceStore.getLoginId(shelf)));
    }

    @Test
    public void loggingInStoresTheLoginEncryptedAndTheDrawerOffersLogout() {
        BookShelfMain shelf = start();
        // While logged out the drawer starts with Login.
        assertEquals(R.string.label_login, firstDrawerEntry(shelf));

        logIn(shelf, askToLogIn(shelf), ACCOUNT, PASSWORD);

        String stored = PreferenceStore.getLoginId(shelf);
        // The stored value does not contain the account text, but decrypting it gives the account
        // back.
        assertFalse(stored.contains(ACCOUNT));
        assertEquals(ACCOUNT, DrmUtil.decryptText(stored));
        // The device name typed in the dialog is stored as the device alias.
        assertEquals(DEVICE, PreferenceStore.getDeviceAliasName(shelf));
        // the server registered this device; the login was followed by the store sync and the buy list
        assertEquals(1, server.devicesOf(ACCOUNT).size());
        // The registered device is this install's UUID.
        assertTrue(server.devicesOf(ACCOUNT).contains(DeviceUtils.getDeviceUuid(shelf)));
        // Only the first three requests are checked, in this order; later requests are not.
        assertEquals(Arrays.asList("/bookstore/web/store/userlogin.php", "/bookstore/web/store/syncbookread.php",
                "/bookstore/web/store/buylist.php"), server.requests().subList(0, 3));
        // the book asked for stays on the local tab
        assertTrue(shelf.localListBtn.isSelected());
        assertEquals(R.string.label_logout, firstDrawerEntry(shelf));
        // with a stored device name the dialog no longer asks for one
        PreferenceStore.setLoginForBookOpen(shelf, "");
        PreferenceStore.setLoginId(shelf, "calrovio user");
        AlertDialog next = askToLogIn(shelf);
        // A stored device alias hides the device-name field.
        assertEquals(View.GONE, next.findViewById(R.id.device_name).getVisibility());
    }

    @Test
    public void aWrongPasswordIsRefusedWithTheServersMessage() {
        BookShelfMain shelf = start();

        // The server refuses this password.
        logIn(shelf, askToLogIn(shelf), ACCOUNT, "not the password");

        // The refusal shows the server's own message text.
        assertEquals(StoreServer.MSG_WRONG_LOGIN, latestMessage());
        // Nothing of the refused login was stored: the login id stays the default, and no device
        // alias or device registration exists.
        assertEquals("calrovio user", DrmUtil.decryptText(PreferenceStore.getLoginId(shelf)));
        assertEquals("", PreferenceStore.getDeviceAliasName(shelf));
        assertTrue(server.devicesOf(ACCOUNT).isEmpty());
        // Only the login request was sent: no store sync and no buy list follow a refusal.
        assertEquals(Arrays.asList("/bookstore/web/store/userlogin.php"), server.requests());
        assertEquals(R.string.label_login, firstDrawerEntry(shelf));
        // another account is refused the same way
        dismissAll();
        // An account the server does not know is refused with the same message.
        logIn(shelf, askToLogIn(shelf), "someone@example.org", PASSWORD);
        assertEquals(StoreServer.MSG_WRONG_LOGIN, latestMessage());
        assertEquals("calrovio user", DrmUtil.decryptText(PreferenceStore.getLoginId(shelf)));
    }

    @Test
    public void theStoreTabIsEmptyWhileNothingIsBought() throws Exception {
        BookShelfMain shelf = start();
        // The store lists the book, but the account has not bought it.
        server.addBook(STORE_BOOK, STORE_TITLE, "A. Writer", "Example Press", "store-tale.epub", epub(STORE_TITLE), png());
        logIn(shelf, askToLogIn(shelf), ACCOUNT, PASSWORD);

        shelf.findViewById(R.id.buy_list_btn).performClick();
        // Lets the buy list request finish and the list rebuild.
        ShelfTestSupport.settle(300);
        assertTrue(shelf.buyListBtn.isSelected());
        List<String> rows = shown(shelf.listView, R.id.title);
        // The only row is the one whose title starts with "Catalogs", so no book rows are listed.
        assertEquals(1, rows.size());
        assertTrue(rows.get(0).startsWith("Catalogs"));
    }

    @Test
    public void aBoughtBookIsListedOnTheStoreTabAndDownloadsIntoTheShelf() throws Exception {
        BookShelfMain shelf = start();
        // Kept to compare byte for byte with the cached cover.
        byte[] thumb = png();
        server.addBook(STORE_BOOK, STORE_TITLE, "A. Writer", "Example Press", "store-tale.epub", epub(STORE_TITLE), thumb);
        // The purchase makes the book part of the account's buy list.
        server.addPurchase(ACCOUNT, STORE_BOOK);
        logIn(shelf, askToLogIn(shelf), ACCOUNT, PASSWORD);

        shelf.findViewById(R.id.buy_list_btn).performClick();
        // A longer wait covers the buy list request and the thumbnail fetch that follows.
        ShelfTestSupport.settle(1500);
        // Row 0 is the Catalogs row, so the book is title number 1.
        assertEquals(STORE_TITLE, shown(shelf.listView, R.id.title).get(1));
        // Index 0 here because only book rows show the author and publisher field.
        assertEquals("A. Writer  Example Press", shown(shelf.listView, R.id.author_publisher).get(0));
        // The book's local id is the encrypted store id, the same name the cover cache file uses.
        String storeId = DrmUtil.encryptText(STORE_BOOK);
        assertEquals(storeId, shelf.books.get(1).bookId);
        // "N" before the download, as the buy list reports the book not yet on the phone.
        assertEquals("N", shelf.books.get(1).downloaded);
        // the thumbnail came from the store into the cover cache
        File cached = new File(FileUtil.getConfigDirectory(shelf), storeId);
        // Polls for up to 3000 ms in 100 ms steps and stops as soon as the file exists.
        for (int waited = 0; waited < 3000 && !cached.isFile(); waited += 100) {
            ShelfTestSupport.settle(100);
        }
        assertTrue(cached.isFile());
        assertArrayEquals(thumb, Files.readAllBytes(cached.toPath()));

        // Request count before the download, so since() returns only the download's own requests.
        int before = server.requests().size();
        // The adapter builds a fresh view for row 1; its download button carries the click handler
        // the adapter sets.
        View row = rowView(shelf.listView, 1);
        row.findViewById(R.id.download_button).performClick();
        // Polls for up to 10 seconds in 250 ms steps until the success toast appears.
        for (int waited = 0; waited < 10000 && !shelf.getString(R.string.open_in_download_success).equals(ShadowToast.getTextOfLatestToast()); waited += 250) {
            ShelfTestSupport.settle(250);
        }
        assertEquals(shelf.getString(R.string.open_in_download_success), ShadowToast.getTextOfLatestToast());
        // Extra time for the reading-data request sent as the downloaded book opens.
        ShelfTestSupport.settle(1000);

        // the purchase check and the book's reading data (sent together), the download, then
        // the reading data again as the downloaded book opens
        List<String> sent = since(before);
        // The list is printed as the failure message, to show what was actually sent.
        assertEquals(sent.toString(), 4, sent.size());
        // The first two are checked as a set because the order of requests sent together is not
        // fixed.
        assertTrue(sent.toString(), sent.subList(0, 2).containsAll(Arrays.asList("/bookstore/web/store/buylist.php",
                "/bookstore/web/store/onebooksync.php")));
        assertEquals(Arrays.asList("/store/web/store/downloadlist.php", "/bookstore/web/store/onebooksync.php"), sent.subList(2, 4));
        // imported under the store's book id, owned by the reader
        try (Cursor c = DbHelper.getInstance(shelf).rawQuery("SELECT TITLE, LOGIN_ID FROM BOOK_LIST WHERE BOOK_ID = ?",
                new String[] {storeId})) {
            assertTrue(c.moveToFirst());
            assertEquals(STORE_TITLE, c.getString(0));
            assertEquals(DrmUtil.encryptText(ACCOUNT), c.getString(1));
        }
        // The book was unpacked into a directory named after its local id.
        assertTrue(new File(FileUtil.buildPath(AppConfig2.getBookDirectory(shelf), storeId)).isDirectory());
        // Message 100 reloads the list, so books shows the downloaded state "Y".
        shelf.refreshHandler.sendEmptyMessage(100);
        ShelfTestSupport.settle(300);
        assertEquals("Y", shelf.books.get(1).downloaded);
        // Back on the local tab, the downloaded book is among the listed titles.
        shelf.findViewById(R.id.local_list_btn).performClick();
        ShelfTestSupport.settle(300);
        assertTrue(shown(shelf.listView, R.id.title).contains(STORE_TITLE));
    }

    @Test
    public void aBookNoLongerBoughtIsNotDownloaded() throws Exception {
        BookShelfMain shelf = start();
        server.addBook(STORE_BOOK, STORE_TITLE, "A. Writer", "Example Press", "store-tale.epub", epub(STORE_TITLE), png());
        server.addPurchase(ACCOUNT, STORE_BOOK);
        logIn(shelf, askToLogIn(shelf), ACCOUNT, PASSWORD);
        shelf.findViewById(R.id.buy_list_btn).performClick();
        ShelfTestSupport.settle(1000);
        assertEquals(STORE_TITLE, shown(shelf.listView, R.id.title).get(1));

        // The purchase is removed after the list was loaded, so the row still offers the download
        // while the server now refuses it.
        server.removePurchase(ACCOUNT, STORE_BOOK);
        int before = server.requests().size();
        rowView(shelf.listView, 1).findViewById(R.id.download_button).performClick();
        ShelfTestSupport.settle(2000);

        // The server's refusal text is shown as a message.
        assertEquals(StoreServer.MSG_NOT_BOUGHT, latestMessage());
        // The download request itself was never sent.
        assertFalse(since(before).contains("/store/web/store/downloadlist.php"));
        assertEquals(shelf.getString(R.string.open_in_download_canceled), ShadowToast.getTextOfLatestToast());
        // No BOOK_LIST row exists for the book.
        try (Cursor c = DbHelper.getInstance(shelf).rawQuery("SELECT COUNT(*) FROM BOOK_LIST WHERE BOOK_ID = ?",
                new String[] {DrmUtil.encryptText(STORE_BOOK)})) {
            c.moveToFirst();
            assertEquals(0, c.getInt(0));
        }
    }

    @Test
    public void refreshReadsTheStoreAndClosingABookSendsTheRowsMarkedToSend() {
        BookShelfMain shelf = start();
        logIn(shelf, askToLogIn(shelf), ACCOUNT, PASSWORD);
        dismissAll();
        // The bookmarks carry the stored (encrypted) login and company ids, so they count as the
        // logged-in reader's rows.
        String login = PreferenceStore.getLoginId(shelf);
        String company = PreferenceStore.getCompanyId(shelf);
        // two bookmarks of the reader's: one changed since the last sync, one already sent
        bookmark(shelf, company, login, "20260102100000", "To send", "N");
        bookmark(shelf, company, login, "20260101100000", "Sent before", "Y");

        // Refresh: the store tab, the store's reading data read, then the buy list
        int before = server.requests().size();
        // The Refresh entry in the drawer.
        choose(shelf, R.string.label_refresh);
        ShelfTestSupport.settle(1500);
        // Refresh also switches to the store tab.
        assertTrue(shelf.buyListBtn.isSelected());
        assertEquals(Arrays.asList("/bookstore/web/store/syncbookread.php", "/bookstore/web/store/buylist.php"),
                since(before));
        // Refresh only reads; no reading data was written to the server.
        assertTrue(server.syncsOf(ACCOUNT).isEmpty());

        // the reader closes (its result reaches the shelf): the local changes are written
        shelf.onActivityResult(100, Activity.RESULT_OK, new Intent());
        ShelfTestSupport.settle(1500);
        // Closing the reader triggers the write request.
        assertTrue(server.requests().contains("/bookstore/web/store/syncbookwrite.php"));
        List<StoreServer.Sync> kept = server.syncsOf(ACCOUNT);
        // Only the bookmark with SEND_YN "N" was sent; the one marked "Y" stayed local.
        assertEquals(1, kept.size());
        // The server recorded the row's book id, kind "2", gubn "N" and the bookmark's date as
        // they were sent.
        assertEquals("book-1", kept.get(0).bookId);
        assertEquals("2", kept.get(0).kind);
        assertEquals("N", kept.get(0).gubn);
        assertEquals("20260102100000", kept.get(0).createDt);
        // Field 2 of the sent data holds the bookmark text.
        assertEquals("To send", kept.get(0).data.get(2));
    }

    @Test
    public void logoutClearsTheLoginAndReturnsToTheLocalTab() {
        BookShelfMain shelf = start();
        logIn(shelf, askToLogIn(shelf), ACCOUNT, PASSWORD);
        dismissAll();
        shelf.findViewById(R.id.buy_list_btn).performClick();
        ShelfTestSupport.settle(300);
        assertTrue(shelf.buyListBtn.isSelected());

        // Logout is reached from the drawer while on the store tab.
        choose(shelf, R.string.label_logout);
        // The confirmation shows the logout message with the account as title.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(shelf.getString(R.string.logout_msg), shadowOf(confirm).getMessage().toString());
        assertEquals(ACCOUNT, shadowOf(confirm).getTitle().toString());
        click(confirm, AlertDialog.BUTTON_POSITIVE);
        ShelfTestSupport.settle(300);

        // After logout the stored login id is the default again.
        assertEquals("calrovio user", DrmUtil.decryptText(PreferenceStore.getLoginId(shelf)));
        // The shelf returns to the local tab, and the stored room kind is 2.
        assertTrue(shelf.localListBtn.isSelected());
        assertEquals(2, PreferenceStore.getBookRoomKind(shelf));
        // The local list shows the Collections row and the sample book.
        assertEquals(Arrays.asList("Collections", SAMPLE), shown(shelf.listView, R.id.title));
        // The drawer offers Login again.
        assertEquals(R.string.label_login, firstDrawerEntry(shelf));
    }

    // ---------------------------------------------------------------------------------------

    /** The requests the server received after the first before. */
    private List<String> since(int before) {
        // before is a count taken earlier: with before 3 and five requests logged, the last two
        // are returned.
        List<String> all = server.requests();
        return all.subList(before, all.size());
    }

    /** The program from its start, the first run's notice agreed to; the phone has free space. */
    private static BookShelfMain start() {
        // Each test starts from a freshly installed program.
        BookShelfMain shelf = ShelfTestSupport.startShelf().get();
        // Total, free and available blocks for the storage directory, so free-space checks see
        // room for downloads.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        // The latest dialog at this point is the first run's notice; its OK button accepts it.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).performClick();
        return shelf;
    }

    /** Clears the "don't ask again" choice and taps the sample book: the login dialog. */
    private static AlertDialog askToLogIn(BookShelfMain shelf) {
        // Without clearing the stored "Y" the tap would open the book instead of asking.
        PreferenceStore.setLoginForBookOpen(shelf, "");
        return askToLogInAgain(shelf);
    }

    private static AlertDialog askToLogInAgain(BookShelfMain shelf) {
        // Earlier dialogs are dismissed so the latest dialog afterwards is the one this tap
        // opened.
        dismissAll();
        // Position 1 is the sample; position 0 is the Collections row.
        tapRow(shelf, 1);
        ShelfTestSupport.settle(100);
        AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checked by its login_id field, so any other dialog fails here.
        assertNotNull(login.findViewById(R.id.login_id));
        assertTrue(login.isShowing());
        return login;
    }

    /** Types the account into the login dialog and presses Login; waits for the store's answers. */
    private static void logIn(BookShelfMain shelf, AlertDialog login, String id, String password) {
        ((TextView) login.findViewById(R.id.login_id)).setText(id);
        ((TextView) login.findViewById(R.id.login_pwd)).setText(password);
        // The device-name field is filled only while it is shown, that is, while no device alias
        // is stored.
        TextView device = login.findViewById(R.id.device_name);
        if (device.getVisibility() == View.VISIBLE) {
            device.setText(DEVICE);
        }
        click(login, AlertDialog.BUTTON_POSITIVE);
        // Two seconds for the login and the sync and buy list requests that follow a successful
        // login.
        ShelfTestSupport.settle(2000);
    }

    private static void click(AlertDialog dialog, int button) {
        // A short settle after the click runs the handlers it posted.
        dialog.getButton(button).performClick();
        ShelfTestSupport.settle(50);
    }

    private static void tapRow(BookShelfMain shelf, int position) {
        ListView list = shelf.findViewById(R.id.book_shelf_listview);
        // Clicks by adapter position through the list's item-click listener.
        shadowOf(list).performItemClick(position);
    }

    private static void dismissAll() {
        // Iterates over a copy, because dismissing changes the shadow's list of shown dialogs.
        for (Dialog d : new ArrayList<>(ShadowDialog.getShownDialogs())) {
            if (d.isShowing()) {
                d.dismiss();
            }
        }
        ShelfTestSupport.settle(50);
    }

    /** The message of the newest information dialog still showing. */
    private static String latestMessage() {
        // Searches newest first and takes only showing AlertDialogs that have a message; returns
        // null if none does.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d instanceof AlertDialog && d.isShowing() && shadowOf((AlertDialog) d).getMessage() != null) {
                return shadowOf((AlertDialog) d).getMessage().toString();
            }
        }
        return null;
    }

    private static String sampleId(BookShelfMain shelf) {
        // Exactly one book is expected: the sample from the first run.
        try (Cursor c = DbHelper.getInstance(shelf).rawQuery("SELECT BOOK_ID FROM BOOK_LIST", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /** A bookmark row as the reader keeps it (BOOKMARK_LIST), sent or not. */
    private static void bookmark(BookShelfMain shelf, String company, String login, String date, String text, String sent) {
        // Every bookmark goes on the fixed book "book-1", spine 0, with its update date equal to
        // its bookmark date; SEND_YN decides whether it still has to be sent.
        ContentValues row = new ContentValues();
        row.put("COMPANY_ID", company);
        row.put("LOGIN_ID", login);
        row.put("BOOK_ID", "book-1");
        row.put("SPINE_INDEX", 0);
        row.put("BOOKMARK_DATE", date);
        row.put("TOC_TEXT", "One");
        row.put("BOOKMARK_TEXT", text);
        row.put("UPDATE_DATE", date);
        row.put("DELETE_YN", "N");
        row.put("SEND_YN", sent);
        DbHelper.getInstance(shelf).insertOrThrow("BOOKMARK_LIST", null, row);
    }

    /** The drawer's first entry (Login or Logout), as the opened drawer shows it. */
    private static int firstDrawerEntry(BookShelfMain shelf) {
        // The home button opens the drawer, and the second press below closes it again so later
        // taps reach the shelf.
        shadowOf(shelf).clickMenuItem(android.R.id.home);
        slide(shelf);
        assertTrue(shelf.drawerLayout.isDrawerOpen(shelf.homeMenuList));
        // The title resource of entry 0 tells Login from Logout.
        int entry = ((ListItem) shelf.homeMenuAdapter.getItem(0)).titleResId;
        shadowOf(shelf).clickMenuItem(android.R.id.home);
        slide(shelf);
        return entry;
    }

    /** Opens the drawer with the home button and taps the entry titled titleResId. */
    private static void choose(BookShelfMain shelf, int titleResId) {
        shadowOf(shelf).clickMenuItem(android.R.id.home);
        slide(shelf);
        assertTrue(shelf.drawerLayout.isDrawerOpen(shelf.homeMenuList));
        // Stays -1 when no entry matches, which the assert below reports; with duplicates the last
        // match wins.
        int position = -1;
        for (int i = 0; i < shelf.homeMenuAdapter.getCount(); i++) {
            if (((ListItem) shelf.homeMenuAdapter.getItem(i)).titleResId == titleResId) {
                position = i;
            }
        }
        assertTrue("no drawer entry " + shelf.getString(titleResId), position >= 0);
        shadowOf(shelf.homeMenuList).performItemClick(position);
        // Lets the drawer finish closing after the tap.
        slide(shelf);
    }

    private static void slide(BookShelfMain shelf) {
        // Sixteen 25 ms steps, about 400 ms, each followed by computeScroll so the drawer's slide
        // advances.
        for (int i = 0; i < 16; i++) {
            ShelfTestSupport.settle(25);
            shelf.drawerLayout.computeScroll();
        }
    }

    private static View rowView(ListView list, int position) {
        // A null convertView makes the adapter build a new row, including rows that are off
        // screen.
        return list.getAdapter().getView(position, null, list);
    }

    private static List<String> shown(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        // Walks every adapter row, not only those on screen, so scrolling does not change the
        // result.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            collect(rowView(list, i), id, texts);
        }
        return texts;
    }

    /**
     * The same walk as ShelfTestSupport.collect: hidden subtrees are skipped and matching texts
     * come in child order.
     */
    private static void collect(View view, int id, List<String> texts) {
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

    private static byte[] png() {
        // A 4 by 6 bitmap in one solid color, compressed to PNG; PNG is lossless, so the bytes are
        // the same on every call.
        Bitmap bitmap = Bitmap.createBitmap(4, 6, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF2E7D32);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A small EPUB (one chapter) titled title. */
    private static byte[] epub(String title) throws Exception {
        // A one-chapter EPUB built in memory with the same structure as writeBook, but with a
        // fixed identifier and no style sheet.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            put(zip, "mimetype", "application/epub+zip");
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"uid\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"uid\">urn:test:store</dc:identifier>"
                    + "<dc:title>" + title + "</dc:title><dc:creator>A. Writer</dc:creator><dc:language>en</dc:language></metadata>"
                    + "<manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                    + "<item id=\"ch1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
                    + "<spine toc=\"ncx\"><itemref idref=\"ch1\"/></spine></package>");
            put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"utf-8\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head/><docTitle><text>" + title + "</text></docTitle><navMap>"
                    + "<navPoint id=\"n1\" playOrder=\"1\"><navLabel><text>One</text></navLabel><content src=\"ch1.xhtml\"/></navPoint></navMap></ncx>");
            put(zip, "OEBPS/ch1.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>One</title></head><body><p>Bought.</p></body></html>");
        }
        return bytes.toByteArray();
    }

    /**
     * The same one-entry UTF-8 write as ShelfTestSupport.put.
     */
    private static void put(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }
}
