/*
 * Selects words on the reader's page through the page script and picks an item of the selection
 * menu, then checks the outcome: the clipboard, the share chooser with its send intent, and the
 * dictionary list's items. The dictionary tests click an item of the list dialog the reader shows.
 * The app item asks for an install until the package manager resolves the app's search action. The
 * web items open a view intent through a chooser, which the webSearch helper reads.
 */
package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.calrovio.epub.reader.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The selection menu of the one-page reader opened from the shelf: dictionary, copy, share. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ReaderSelectionTest {

    @Test
    public void copyPutsTheSelectedWordsOnTheClipboard() throws Exception {
        ReflowBookOnePage reader = PopupTestSupport.openBook(3);
        PopupTestSupport.select(reader.getCurrentWebView(), "twice a day", R.id.pen_menu_copy);

        ClipboardManager clipboard = (ClipboardManager) reader.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the plain words on the clipboard, with no quotes or book details, and confirms
        // with a toast.
        assertEquals("twice a day", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(reader.getString(R.string.reflowbook_onepage_copy_to_clipboard_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOffersTheQuotedWordsWithTheBookToTheChooser() throws Exception {
        ReflowBookOnePage reader = PopupTestSupport.openBook(3);
        PopupTestSupport.select(reader.getCurrentWebView(), "twice a day", R.id.pen_menu_sns);

        Intent chooser = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text begins with the words in quotes on their own line, followed by the
        // book's title and a bracketed name. startsWith leaves the rest of the text free.
        assertTrue(text, text.startsWith("\"twice a day\"\n" + PopupTestSupport.TITLE + ", <Bo Marsh>\n"));
        ClipboardManager clipboard = (ClipboardManager) reader.getSystemService(Context.CLIPBOARD_SERVICE);
        // Share also puts the same full text on the clipboard.
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void dictionaryAsksToInstallColorDictThenUsesItOnceInstalled() throws Exception {
        ReflowBookOnePage reader = PopupTestSupport.openBook(3);
        PopupTestSupport.select(reader.getCurrentWebView(), "tide", R.id.pen_menu_dictionary);
        // Item 0 is the dictionary app. Since nothing is yet resolved for its search action, the
        // reader asks for an install.
        chooseDictionary(0);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(reader.getString(R.string.msg_need_to_install_colordict), shadowOf(prompt).getMessage().toString());
        PopupTestSupport.press(DialogInterface.BUTTON_POSITIVE);
        // Accepting the prompt starts a store link to the app's package.
        assertEquals("market://details?id=com.socialnmobile.colordict", shadowOf(reader).getNextStartedActivity().getDataString());

        // Registers an activity for the app's search action, so the package manager now resolves
        // it and the reader starts it directly.
        ResolveInfo colorDict = new ResolveInfo();
        colorDict.activityInfo = new ActivityInfo();
        colorDict.activityInfo.packageName = "com.socialnmobile.colordict";
        colorDict.activityInfo.name = "com.socialnmobile.colordict.activity.Main";
        shadowOf(reader.getPackageManager()).addResolveInfoForIntent(new Intent("colordict.intent.action.SEARCH"), colorDict);
        PopupTestSupport.select(reader.getCurrentWebView(), "tide", R.id.pen_menu_dictionary);
        chooseDictionary(0);
        Intent search = shadowOf(reader).getNextStartedActivity();
        assertEquals("colordict.intent.action.SEARCH", search.getAction());
        // The selected word goes in the EXTRA_QUERY extra.
        assertEquals("tide", search.getStringExtra("EXTRA_QUERY"));
    }

    /** The web dictionaries open in the chooser, two selected words encoded (the space as %20). */
    @Test
    public void dictionaryWebSearchesOpenInTheChooserWithTheWordsEncoded() throws Exception {
        ReflowBookOnePage reader = PopupTestSupport.openBook(3);
        // Items 1 and 2 are the two web searches; in both, the space between the words becomes
        // %20.
        assertEquals("http://www.wikipedia.org/search-redirect.php?language=en&search=pale%20honey", webSearch(reader, reader.getCurrentWebView(), "pale honey", 1));
        assertEquals("http://www.google.com/search?q=pale%20honey", webSearch(reader, reader.getCurrentWebView(), "pale honey", 2));
    }

    /** The two-page and the scroll readers' web dictionaries encode the selected words too. */
    @Test
    @Config(qualifiers = "w891dp-h411dp-land")
    public void theOtherReadersWebDictionariesEncodeTheWords() throws Exception {
        // Runs in a landscape window. The two-page reader selects on its left view and the scroll
        // reader on its active one.
        ReflowBookTwoPage spread = TwoPageTestSupport.openTestBook();
        assertEquals("http://www.google.com/search?q=pale%20honey", webSearch(spread, spread.getCurrentLeftView(), "pale honey", 2));
        ReflowBookScrollPage scroll = ScrollTestSupport.openTestBook(3);
        assertEquals("http://www.google.com/search?q=pale%20honey", webSearch(scroll, scroll.getActiveWebView(), "pale honey", 2));
    }

    /** Selects words, picks this web dictionary item and returns the address the chooser's view intent opens. */
    private static String webSearch(Activity reader, ReflowWebView page, String words, int item) {
        PopupTestSupport.select(page, words, R.id.pen_menu_dictionary);
        chooseDictionary(item);
        // The web dictionary goes through the chooser, whose wrapped intent is a view of the
        // search address.
        Intent chooser = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getDataString();
    }

    /** Picks an item of the dictionary list the reader shows. */
    private static void chooseDictionary(int item) {
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // Clicks the item on the latest dialog, so the dictionary list must be the last dialog
        // shown.
        shadowOf(list).clickOnItem(item);
        // Gives the reader time to act on the click before the caller reads the started intent.
        ReaderTestSupport.settle(300);
    }
}
