/*
 * Helpers that drive the SDK's example app and its reader screens under Robolectric. Books are
 * written as EPUB zips into a temporary folder outside the shelf. startExample builds ExampleStart
 * on such a file, agrees to a first-run notice, and returns the reader intent; openExample and
 * openInMode, with their two-page and scroll variants, turn that intent into settled screens.
 * Robolectric's WebView runs no page scripts, so answer plays the scripts' replies by calling the
 * page's CALROVIO_Android bridge through reflection; select, answerSearch and the scenario helpers
 * are built on it. field, currentLeft and activeView reach private members by reflection too, and
 * restore must run after any test that opens through the SDK.
 */
package com.calrovio.epub.lib;

import com.calrovio.epub.lib.example.adapter.SearchResultAdapter;
import android.view.inputmethod.EditorInfo;
import com.calrovio.epub.reader.epub.OptionsTestSupport;
import com.calrovio.epub.lib.listeners.ReaderSettingsAccess;
import com.calrovio.epub.lib.types.ThemeColor;
import java.util.Arrays;
import com.calrovio.epub.reader.epub.HighlightTestSupport;
import org.robolectric.shadows.ShadowToast;
import android.widget.EditText;
import android.content.Context;
import android.content.ClipboardManager;
import com.calrovio.epub.lib.settings.PageViewClasses;
import com.calrovio.epub.lib.state.ReaderApi;
import com.calrovio.epub.lib.types.ResourceLoader;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.epub.FixedTestSupport;
import com.calrovio.epub.reader.epub.FontTestSupport;
import com.calrovio.epub.reader.epub.PageWebView;
import com.calrovio.epub.reader.epub.ReaderTestSupport;
import com.calrovio.epub.reader.epub.ReflowBookOnePage;
import com.calrovio.epub.reader.epub.ReflowBookScrollPage;
import com.calrovio.epub.reader.epub.ReflowBookTwoPage;
import com.calrovio.epub.reader.epub.ReflowWebView;
import com.calrovio.epub.reader.epub.ScrollTestSupport;
import com.calrovio.epub.reader.epub.TwoPageTestSupport;
import com.calrovio.epub.store.order.ShelfTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;

import com.calrovio.epub.lib.example.adapter.TocListAdapter;
import com.calrovio.epub.lib.example.common.Constants;
import com.calrovio.epub.lib.example.epub.ExampleStart;
import com.calrovio.epub.lib.example.epub.ReflowOnePageEx;
import com.calrovio.epub.lib.example.epub.ReflowScrollPageEx;
import com.calrovio.epub.lib.example.epub.ReflowTwoPageEx;
import com.calrovio.epub.reader.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowEnvironment;

/** Steps shared by the SDK's tests: a book file an embedding app hands in. */
public final class SdkTestSupport {

    /**
     * Holds static helpers only and is never instantiated.
     */
    private SdkTestSupport() {
    }

    /** Puts the program-wide settings an SDK open changes back as the program starts them. */
    public static void restore() {
        // Each value goes back to what the program starts with, so a test's result does not depend
        // on which tests ran before it.
        AppConfig2.resourceLoader = ResourceLoader.DEFAULT;
        AppConfig2.libraryReady = true;
        AppConfig2.syncEnabled = false;
        AppConfig2.mediaServerEnabled = false;
        // the program's own screens again, the SDK's screen flags off
        ReaderApi.applyThemeSettings(new PageViewClasses());
    }

    /**
     * The example app's start on a book file of the readers' test book: the start applies the
     * example's screens and opens the book through the SDK; the intent of the screen it started.
     */
    public static Intent startExample() throws Exception {
        return startExample(lantern());
    }

    /** The readers' test book as a book file outside the shelf (lantern.epub); its path. */
    static String lantern() throws Exception {
        // The same file name is used every time, so the book id the example derives from it stays
        // lantern.epub. copyHighlightAndMemo depends on that id.
        return writeBook(booksDir(), "lantern.epub");
    }

    /** The folder outside the shelf where the tests put the book files an embedding app hands in. */
    public static File booksDir() {
        // Mounted state is set whenever the folder is asked for, so every helper that writes a
        // book leaves external storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A fixed folder under java.io.tmpdir, shared across tests and runs. mkdirs does nothing
        // when the folder already exists.
        File dir = new File(System.getProperty("java.io.tmpdir"), "sdk-books");
        dir.mkdirs();
        return dir;
    }

    /** The example app's start on this book file; the intent of the screen it started. */
    public static Intent startExample(String path) throws Exception {
        Intent intent = new Intent().setData(Uri.fromFile(new File(path)));
        Activity start = Robolectric.buildActivity(ExampleStart.class, intent).setup().get();
        ReaderTestSupport.settle(300);
        Dialog notice = ShadowDialog.getLatestDialog();
        // Checking for the OK button keeps other dialogs from being clicked; only a dialog
        // carrying dialog_button_ok is agreed to.
        if (notice != null && notice.isShowing() && notice.findViewById(R.id.dialog_button_ok) != null) {
            // the first run's notice: the user agrees and starts the example again
            notice.findViewById(R.id.dialog_button_ok).performClick();
            // After agreeing, the example is built again on the same intent, and the intent read
            // below is the one this second start records.
            start = Robolectric.buildActivity(ExampleStart.class, intent).setup().get();
            ReaderTestSupport.settle(300);
        }
        Intent next = shadowOf(start).getNextStartedActivity();
        // Failing here names the step that went wrong, rather than leaving a null intent for the
        // caller to trip over.
        assertNotNull("the example's start opened no reader", next);
        return next;
    }

    /** The example's start, then the reflow screen it opened, settled. */
    public static ReflowOnePageEx openExample() throws Exception {
        return openExample(lantern());
    }

    /** The example's start on this book file, then the reflow screen it opened, settled. */
    public static ReflowOnePageEx openExample(String path) throws Exception {
        Intent next = startExample(path);
        // Guards the build below: the example's plain start must have gone to the one-page reflow
        // screen.
        assertEquals(ReflowOnePageEx.class.getName(), next.getComponent().getClassName());
        ReflowOnePageEx reader = Robolectric.buildActivity(ReflowOnePageEx.class, next).setup().get();
        // The long wait lets the reader finish opening the book before the caller reads its page.
        ReaderTestSupport.settle(3000);
        return reader;
    }

    /** The example's start, its page shown, the view settings' mode of that radio button, then the screen it opened, settled. */
    public static <T extends Activity> T openInMode(int radio, Class<T> screen) throws Exception {
        return openInMode(lantern(), radio, screen);
    }

    /** As above, on this book file. */
    public static <T extends Activity> T openInMode(String path, int radio, Class<T> screen) throws Exception {
        ReflowOnePageEx reader = openExample(path);
        // The view settings menu is used only after the current page has been loaded and marked
        // shown.
        ReaderTestSupport.pageShown(ReaderTestSupport.loadCurrentPage(reader, 3));
        reader.findViewById(R.id.btn_reflow_menu_aA).performClick();
        // Picking a view mode starts a new screen rather than changing this one. The intent that
        // choice started is built below as the requested class.
        reader.findViewById(radio).performClick();
        ReaderTestSupport.settle(500);
        T opened = Robolectric.buildActivity(screen, shadowOf(reader).getNextStartedActivity()).setup().get();
        ReaderTestSupport.settle(3000);
        return opened;
    }

    /** The example's start, the view settings' dual mode, then the two-page screen it opened, its spread loaded. */
    public static ReflowTwoPageEx openTwoPageExample() throws Exception {
        return openTwoPageExample(lantern());
    }

    /** As above, on this book file. */
    public static ReflowTwoPageEx openTwoPageExample(String path) throws Exception {
        ReflowTwoPageEx spread = openInMode(path, R.id.radio_viewsetting_viewmode_dual, ReflowTwoPageEx.class);
        // The two-page screen's spread is played through TwoPageTestSupport.open so its pages have
        // content when returned.
        TwoPageTestSupport.open(spread);
        return spread;
    }

    /** The example's start, the view settings' scroll mode, then the scroll screen it opened, its first chapter loaded. */
    public static ReflowScrollPageEx openScrollExample() throws Exception {
        return openScrollExample(lantern());
    }

    /** As above, on this book file. */
    public static ReflowScrollPageEx openScrollExample(String path) throws Exception {
        ReflowScrollPageEx scroll = openInMode(path, R.id.radio_viewsetting_viewmode_scroll, ReflowScrollPageEx.class);
        // The current chapter is loaded and the page script's range reply is played on it, so the
        // returned screen has its first chapter loaded.
        ReaderTestSupport.answerPageRange(ScrollTestSupport.loadCurrentPage(scroll, 3));
        return scroll;
    }

    /**
     * On ListsTestSupport's book: the TOC popup's Start pagination runs the reader's pagination
     * (its view, played as FontTestSupport.paginateChapter), whose page script lists the image of
     * chapter 2; the popup's Image type lists it and its row is tapped.
     */
    public static void paginateAndTapTheImage(Activity reader, PageWebView pagination) throws Exception {
        reader.findViewById(R.id.btn_reflow_menu_toc).performClick();
        ReaderTestSupport.settle(300);
        reader.findViewById(R.id.btn_start_pagination).performClick();
        // The wait lets the pagination start and load its first chapter before the replies below
        // are played.
        ReaderTestSupport.settle(1500);
        // The chapters are answered in order, ch1, ch2, ch3, as the pagination moves through them;
        // only ch2 reports an image.
        FontTestSupport.paginateChapter(pagination, "ch1.xhtml", 3, "", "");
        // The image address is derived from ch2's base URL, so it points at bay.png in the folder
        // the chapter was loaded from. For example, ".../OEBPS/ch2.xhtml" becomes
        // ".../OEBPS/bay.png".
        String image = shadowOf(pagination).getLastLoadDataWithBaseURL().baseUrl.replace("ch2.xhtml", "bay.png");
        FontTestSupport.paginateChapter(pagination, "ch2.xhtml", 2, "i1:g:s:" + image + ":g:s:The bay", "");
        FontTestSupport.paginateChapter(pagination, "ch3.xhtml", 2, "", "");
        ((Spinner) reader.findViewById(R.id.spinner_toc_type)).setSelection(7);
        ReaderTestSupport.settle(300);
        // The popup's list is found by its adapter's type among the views that are shown.
        ListView images = shownList(reader.getWindow().getDecorView(), TocListAdapter.class);
        assertEquals(Arrays.asList("The bay"), rows(images, R.id.textview_toc_text));
        // Tapping the only row moves the reader to the image; callers check where it landed.
        shadowOf(images).performItemClick(0);
        ReaderTestSupport.settle(500);
    }

    /**
     * Plays the page script's answer: calls the reader page's CALROVIO_Android bridge method of
     * that name with these values (the bridge class is the reader package's own), then settles.
     */
    public static void answer(WebView page, String method, Object... args) throws Exception {
        // The bridge is looked up by the name the page script calls it by, so no compile-time
        // dependency on its class is needed here.
        Object bridge = shadowOf(page).getJavascriptInterface("CALROVIO_Android");
        // Methods are matched on name and argument count only. The first match wins, so argument
        // values must fit that method's parameter types or invoke throws.
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                // The bridge class belongs to another package, so each method is made accessible
                // before invoke.
                m.setAccessible(true);
                m.invoke(bridge, args);
                // The wait runs before returning, so the reader's reaction to the reply has
                // happened when the caller goes on.
                ReaderTestSupport.settle(300);
                return;
            }
        }
        // A wrong name or argument count fails the test rather than letting the reply go unplayed.
        throw new NoSuchMethodException(method);
    }

    /**
     * A long press that selects words on the page's first line, as the page script reports it, and
     * the finger lifted (as PopupTestSupport.select); returns the menu that shows.
     */
    public static PopupWindow select(WebView page, String words) throws Exception {
        // Using one down time for both events makes the down and the up a single gesture.
        long down = SystemClock.uptimeMillis();
        ShelfTestSupport.touch(page, down, MotionEvent.ACTION_DOWN, 60, 110);
        ReaderTestSupport.settle(400);
        // The reply is played while the finger is down, between the down and the up, which is when
        // the page script reports a long-press selection.
        answer(page, "ret_long_tab_start", "{{20,100},{200,130}};", words);
        ShelfTestSupport.touch(page, down, MotionEvent.ACTION_UP, 60, 110);
        ReaderTestSupport.settle(300);
        // The menu is read from the application's latest popup window, because a popup is not part
        // of the page's view tree.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue("no selection menu", menu != null && menu.isShowing());
        return menu;
    }

    /** The sync events the example's LogEventListener logged, by name (onHighlightCreate ...). */
    public static List<String> syncEvents() {
        List<String> events = new ArrayList<String>();
        // Every log line under the example's tag is scanned, and only lines that start with "on"
        // and contain " : [" count as events.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Constants.tag)) {
            if (item.msg.startsWith("on") && item.msg.contains(" : [")) {
                // The name is the text before " : [". For example, "onMemoCreate : [..." gives
                // "onMemoCreate".
                events.add(item.msg.substring(0, item.msg.indexOf(" : [")));
            }
        }
        return events;
    }

    /** A reader's field of that name, declared in that class (one the tests here cannot reach). */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object reader, Class<?> owner, String name) throws Exception {
        // getDeclaredField searches owner alone and skips its superclasses, which is why the
        // caller names the declaring class.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        // The cast is unchecked: a wrong T fails at the caller's assignment, not here.
        return (T) field.get(reader);
    }

    /** The two-page reader's shown left page (its getCurrentLeftView). */
    public static ReflowWebView currentLeft(ReflowBookTwoPage reader) throws Exception {
        // The method is looked up on ReflowBookTwoPage itself, so any subclass instance can be
        // passed in.
        Method m = ReflowBookTwoPage.class.getDeclaredMethod("getCurrentLeftView");
        m.setAccessible(true);
        return (ReflowWebView) m.invoke(reader);
    }

    /** The scroll reader's active page (its getActiveWebView). */
    public static ReflowWebView activeView(ReflowBookScrollPage reader) throws Exception {
        // Looked up on ReflowBookScrollPage itself for the same reason, so subclass screens work
        // too.
        Method m = ReflowBookScrollPage.class.getDeclaredMethod("getActiveWebView");
        m.setAccessible(true);
        return (ReflowWebView) m.invoke(reader);
    }

    /** The pages the web views below view were last handed (their HTML). */
    public static List<String> loadedPages(View view) {
        List<String> pages = new ArrayList<String>();
        // A web view that was never handed data adds nothing. Pages come depth-first, with a
        // parent before its children.
        if (view instanceof WebView && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null) {
            pages.add(shadowOf((WebView) view).getLastLoadDataWithBaseURL().data);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                pages.addAll(loadedPages(((ViewGroup) view).getChildAt(i)));
            }
        }
        return pages;
    }

    /** The shown list in the reader whose adapter is of the given type (a popup's list), or null. */
    public static ListView shownList(View view, Class<?> adapterType) {
        // isShown needs the view and every ancestor to be visible, so lists in hidden popups are
        // skipped; the first match in depth-first order is returned.
        if (view instanceof ListView && view.isShown() && adapterType.isInstance(((ListView) view).getAdapter())) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = shownList(((ViewGroup) view).getChildAt(i), adapterType);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts with this id of a list's rows, as its adapter makes them. */
    public static List<String> rows(ListView list, int id) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built anew through getView with no view to reuse, so the texts are the
            // adapter's own, even for rows never shown on screen.
            texts.addAll(ShelfTestSupport.shown(list.getAdapter().getView(i, null, list), id));
        }
        return texts;
    }

    /**
     * Writes the fixed readers' test book (FixedTestSupport's pre-paginated pages, with this
     * rendition:spread: "none" one page, "auto" spreads) as an EPUB file outside the shelf; its path.
     */
    public static String writeFixedBook(File dir, String name, String spread) throws Exception {
        File file = new File(dir, name);
        StringBuilder manifest = new StringBuilder();
        StringBuilder spine = new StringBuilder();
        StringBuilder nav = new StringBuilder();
        // Items are numbered from 1. The first page becomes p1 in the manifest and the spine, and
        // "Page 1" in the nav.
        for (int i = 0; i < FixedTestSupport.PAGES.length; i++) {
            manifest.append("<item id=\"p").append(i + 1).append("\" href=\"").append(FixedTestSupport.PAGES[i]).append("\" media-type=\"application/xhtml+xml\"/>");
            spine.append("<itemref idref=\"p").append(i + 1).append("\"/>");
            nav.append("<li><a href=\"").append(FixedTestSupport.PAGES[i]).append("\">Page ").append(i + 1).append("</a></li>");
        }
        // try-with-resources closes the zip, which writes its central directory; without that the
        // file would not open as a book.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // packageHead writes the zip's first two entries and returns the OPF's opening, which
            // this OPF entry completes by closing metadata after the rendition properties.
            String head = packageHead(zip, name, "3.0", FixedTestSupport.TITLE, "Ona Reef");
            ShelfTestSupport.put(zip, "OEBPS/content.opf", head
                    + "<meta property=\"rendition:layout\">pre-paginated</meta><meta property=\"rendition:spread\">" + spread + "</meta></metadata>"
                    + "<manifest><item id=\"nav\" href=\"nav.xhtml\" properties=\"nav\" media-type=\"application/xhtml+xml\"/>" + manifest + "</manifest>"
                    + "<spine>" + spine + "</spine></package>");
            ShelfTestSupport.put(zip, "OEBPS/nav.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\"><head><title>Contents</title></head>"
                    + "<body><nav epub:type=\"toc\"><ol>" + nav + "</ol></nav></body></html>");
            for (int i = 0; i < FixedTestSupport.PAGES.length; i++) {
                // Each page declares a 600x800 viewport, which a pre-paginated EPUB uses as its
                // page size. Its text carries the zero-based index, so the first page reads "Tide
                // table 0".
                ShelfTestSupport.put(zip, "OEBPS/" + FixedTestSupport.PAGES[i], "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>Page " + (i + 1) + "</title>"
                        + "<meta name=\"viewport\" content=\"width=600, height=800\"/></head><body><p>Tide table " + i + "</p></body></html>");
            }
        }
        return file.getAbsolutePath();
    }

    /** Writes the readers' test book (ReaderTestSupport's chapters) as an EPUB file outside the shelf; its path. */
    public static String writeBook(File dir, String name) throws Exception {
        File file = new File(dir, name);
        // The title, author and chapters are the readers' test book's, so expectations from the
        // reader tests hold for this file too.
        ShelfTestSupport.writeBook(file.getPath(), name, ReaderTestSupport.TITLE, "Ada Quill", "", null, ReaderTestSupport.chapters());
        return file.getAbsolutePath();
    }

    /**
     * Builds a fixed Ex screen from the intent the example's start gave, with the web engine played
     * for its off-screen page-image run (each page it loads finishes loading, as
     * FixedTestSupport.startOnePageWithImages), and lets the run capture every page.
     */
    public static <T extends Activity> T startFixedWithImages(Class<T> screen, Intent intent) {
        // Only create runs at first, so the fixed web view's load can be finished before start and
        // resume run.
        org.robolectric.android.controller.ActivityController<T> reader = Robolectric.buildActivity(screen, intent).create();
        shadowOf((WebView) reader.get().findViewById(R.id.fixed_page_webview)).performSuccessfulPageLoadClientCallbacks();
        reader.start().postCreate(null).resume().visible();
        // The wait grows with the page count: 2000 ms plus 2000 ms per page, so three pages would
        // give 8000 ms.
        ReaderTestSupport.settle(2000 + 2000 * FixedTestSupport.PAGES.length);
        return reader.get();
    }

    /** The files in FileCacheWriter's folder (external storage's example_cache), sorted. */
    public static List<String> exampleCache() {
        String[] names = new File(Environment.getExternalStorageDirectory(), "example_cache").list();
        // File.list returns null when the folder does not exist, and that case gives an empty
        // list.
        List<String> files = new ArrayList<String>(names == null ? new ArrayList<String>() : java.util.Arrays.asList(names));
        // The names are sorted because File.list promises no order.
        java.util.Collections.sort(files);
        return files;
    }

    /** The fixed Ex screen's thumbnail bar (its FixedLayoutController's FixedLayoutThumbnailBar strip). */
    public static ViewGroup thumbnailBar(Activity reader) throws Exception {
        // Each hop reads a private field declared on the object's runtime class itself, so a field
        // inherited from a superclass is not found and throws NoSuchFieldException.
        Object controller = field(reader, reader.getClass(), "controller");
        Object bar = field(controller, controller.getClass(), "pageImageView");
        return field(bar, bar.getClass(), "bar");
    }

    /** Starts a book file's zip (mimetype, container); the package's opening with this metadata, which the OPF goes on from. */
    static String packageHead(ZipOutputStream zip, String name, String version, String title, String creator) throws Exception {
        // mimetype is written first because EPUB requires it to be the zip's first entry.
        ShelfTestSupport.put(zip, "mimetype", "application/epub+zip");
        ShelfTestSupport.put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
        // The returned text leaves metadata open so the caller can add its own entries and then
        // close it. The identifier is "urn:test:" plus the file name, so each file name gives its
        // own id.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"" + version + "\" unique-identifier=\"uid\">"
                + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"uid\">urn:test:" + name + "</dc:identifier>"
                + "<dc:title>" + title + "</dc:title><dc:creator>" + creator + "</dc:creator><dc:language>en</dc:language>";
    }

    /**
     * Plays a reader's search view (the field of that name declared in owner) on its loaded chapter
     * (file, e.g. "ch1.xhtml"): the engine's page-finished callbacks, then the search script's hits
     * ("" for none), as ListsTestSupport.
     */
    public static void answerSearch(Activity reader, Class<?> owner, String name, String file, String hits) throws Exception {
        WebView view = field(reader, owner, name);
        // This checks that the search view has the named chapter loaded, so a reply is never
        // played against the wrong chapter.
        assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().baseUrl.endsWith("/" + file));
        // The page-finished callbacks are played before the search reply, in the order the engine
        // would report them.
        shadowOf(view).performSuccessfulPageLoadClientCallbacks();
        ReaderTestSupport.settle(200);
        answer(view, "ret_search_text", hits);
    }

    /**
     * The example's memo menu on a selection of this page: Copy puts the text on the clipboard,
     * Highlight and a saved memo are marked (the page script answers with the range) and stored,
     * and their create events reach the example's LogEventListener.
     */
    public static void copyHighlightAndMemo(Activity reader, ReflowWebView page) throws Exception {
        // A fresh selection is made for each menu button.
        select(page, "the keeper").getContentView().findViewById(R.id.btn_memo_popup_copy).performClick();
        ReaderTestSupport.settle(300);
        assertEquals("Copied to clipboard.", ShadowToast.getTextOfLatestToast());
        // The clipboard must hold exactly the selected words.
        assertEquals("the keeper", ((ClipboardManager) reader.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());

        select(page, "the keeper").getContentView().findViewById(R.id.btn_memo_popup_highlight).performClick();
        ReaderTestSupport.settle(300);
        // The range reply is played after Highlight, with its arguments passed to
        // ret_selectionPenBounds in the order that method takes them.
        answer(page, "ret_selectionPenBounds", 0, "the keeper", "{{1,20,200},{100,130}};", "", 0, "/4/4/1;15;/4/4/1;25", "", "", 0, "", "");

        select(page, "the tower").getContentView().findViewById(R.id.btn_memo_popup_memo).performClick();
        ReaderTestSupport.settle(300);
        ((EditText) reader.findViewById(R.id.edit_memo_text)).setText("a note");
        reader.findViewById(R.id.btn_memo_content_save).performClick();
        ReaderTestSupport.settle(300);
        // The memo's reply differs from the highlight's in the fifth argument, 1 against 0, and in
        // its positions.
        answer(page, "ret_selectionPenBounds", 0, "the tower", "{{1,20,200},{100,130}};", "", 1, "/4/4/1;40;/4/4/1;49", "", "", 0, "", "");

        // Pens are read for lantern.epub, so the book must have been opened from lantern(). Each
        // reply's positions come back with bars: "/4/4/1;15;/4/4/1;25" is stored as
        // "/4/4/1|15|/4/4/1|25". The highlight's memo field is empty and the memo's holds "a
        // note".
        assertEquals(Arrays.asList("the keeper||/4/4/1|15|/4/4/1|25|0;0", "the tower|a note|/4/4/1|40|/4/4/1|49|0;0"),
                HighlightTestSupport.pens(reader, "lantern.epub"));
        // Copy logs no sync event. Exactly these two creates must be logged, in this order.
        assertEquals(Arrays.asList("onHighlightCreate", "onMemoCreate"), syncEvents());
    }

    /** The view settings' black theme reaches the reader and this page's style sheet; the single mode restarts the book in the one-page screen. */
    public static void blackThemeThenSingleMode(Activity reader, ReflowWebView page) throws Exception {
        reader.findViewById(R.id.radio_viewsetting_backgroundcolor_black).performClick();
        ReaderTestSupport.settle(300);
        // The cast requires the reader to implement ReaderSettingsAccess.
        assertEquals(ThemeColor.BLACK, ((ReaderSettingsAccess) reader).getThemeColor());
        // The page's own style sheet must change as well, not only the reader's setting.
        assertTrue(OptionsTestSupport.pageCss(page).contains("background-color: #000000"));
        reader.findViewById(R.id.radio_viewsetting_viewmode_single).performClick();
        ReaderTestSupport.settle(500);
        // Choosing single mode starts the one-page Ex screen as a new activity.
        assertEquals(ReflowOnePageEx.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The search popup: "storm" runs the reader's search chapter by chapter (its search view, the
     * field of that name declared in owner, played on each chapter), the hit and its chapter come
     * back to the popup's list, the end is told, and the hit is tapped.
     */
    public static void searchStormAndOpenTheHit(Activity reader, Class<?> owner, String field) throws Exception {
        reader.findViewById(R.id.btn_reflow_menu_search).performClick();
        EditText query = reader.findViewById(R.id.edit_search_text);
        assertTrue(query.isShown());
        query.setText("storm");
        // The search action sent to the field starts the search the same way the keyboard's search
        // key does.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ReaderTestSupport.settle(1500); // the two-page and scroll readers' search threads look at the search view after a second
        // The chapters are answered in order; an empty reply means no hit in that chapter, and
        // only ch2 has one.
        answerSearch(reader, owner, field, "ch1.xhtml", "");
        answerSearch(reader, owner, field, "ch2.xhtml", "0;0;0;/4/4/1;20;/4/4/1;25;a%20storm%20came%20in%20from%20the%20west;2=");
        answerSearch(reader, owner, field, "ch3.xhtml", "");
        ListView hits = shownList(reader.getWindow().getDecorView(), SearchResultAdapter.class);
        // The row shows the reply's snippet decoded: "a%20storm%20came%20in%20from%20the%20west"
        // is shown as "a storm came in from the west".
        assertEquals(Arrays.asList("a storm came in from the west"), rows(hits, R.id.searched_text));
        assertEquals(Arrays.asList("The Storm"), rows(hits, R.id.toc_text));
        // The toast shows that the search went through all three chapters and ended.
        assertEquals("Search finished.", ShadowToast.getTextOfLatestToast());
        shadowOf(hits).performItemClick(0);
        ReaderTestSupport.settle(500);
    }

    /**
     * A finger's tap on the marker the page draws for its memo (its layer in draw mode 1; the page
     * drawn first, as the screen does, which places the marker), then settled; the memo's key.
     */
    public static String tapMemoMarker(ReflowWebView page) {
        // Drawing the page into an offscreen bitmap places the pen layers' page rectangles;
        // without it the marker's rectangle stays empty.
        page.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(page.getWidth(), page.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        android.graphics.Rect marker = new android.graphics.Rect();
        String key = null;
        for (com.calrovio.epub.reader.highlight.PenLayer layer : page.highlightManager.layers) {
            // When several layers have draw mode 1, the last one wins.
            if (layer.drawMode == 1) {
                marker = layer.pageRect;
                key = layer.highlightText;
            }
        }
        // key can stay null only when no marker was found, and then this assertion has already
        // failed.
        assertTrue("no memo marker drawn", marker.width() > 0);
        long down = SystemClock.uptimeMillis();
        // The marker's centre is divided by pixelScale, so the tap is given in the same units as
        // the page's other touches.
        ShelfTestSupport.touch(page, down, MotionEvent.ACTION_DOWN, marker.centerX() / page.pixelScale, marker.centerY() / page.pixelScale);
        ShelfTestSupport.touch(page, down, MotionEvent.ACTION_UP, marker.centerX() / page.pixelScale, marker.centerY() / page.pixelScale);
        ReaderTestSupport.settle(500);
        return key;
    }
}
