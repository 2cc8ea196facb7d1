/*
 * Supports the font download and notes tests. familyZip builds a font family archive like the one
 * the font server holds; openFamilies, row, download and choose act on the family list in the
 * reader's option panel; exportNotes runs the shelf drawer's export and reads the written file.
 * tapNoteref plays a footnote tap, and paginateChapter stands in for the pagination web view's
 * engine and script. Row lookups go through OptionsTestSupport.fontRows, whose names may carry a
 * leading '*', so both forms are tried. Waits use ReaderTestSupport.settle, so the reader's
 * handlers have run before the caller reads state.
 */
package com.calrovio.epub.reader.epub;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.model.ListItem;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.store.order.BookShelfMain;
import com.calrovio.epub.store.order.ShelfTestSupport;
import com.calrovio.epub.stubs.ShadowPageWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Steps of the font download and notes tests: a font family's ZIP, the panel's family list and its
 * rows; the shelf drawer's notes export.
 */
public final class FontTestSupport {

    private FontTestSupport() {
    }

    /** A font family's ZIP as the font server holds it: the program's serif font as its regular face. */
    public static byte[] familyZip(Context context, String folder) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes);
                InputStream font = context.getAssets().open("fonts/KoPubBatangMedium.ttf")) {
            // The single entry is folder/Regular.ttf, copied byte for byte from the app's asset
            // fonts/KoPubBatangMedium.ttf.
            out.putNextEntry(new ZipEntry(folder + "/Regular.ttf"));
            font.transferTo(out);
            out.closeEntry();
        }
        return bytes.toByteArray();
    }

    /** Opens the reader's option panel and its family list; returns the panel. */
    public static PopupWindow openFamilies(ReflowBookOnePage reader) {
        PopupWindow panel = OptionsTestSupport.openPanel(reader);
        panel.getContentView().findViewById(R.id.btn_font_family).performClick();
        return panel;
    }

    /** The laid-out row of the family list that shows this name. */
    public static View row(PopupWindow panel, String name) {
        List<String> rows = OptionsTestSupport.fontRows(panel);
        // The exact name is tried first, then the name with a leading '*'; a missing row fails
        // with every name listed.
        int index = rows.indexOf(name);
        if (index < 0) {
            index = rows.indexOf("*" + name);
        }
        if (index < 0) {
            throw new AssertionError("no row " + name + " in " + rows);
        }
        ListView list = panel.getContentView().findViewById(R.id.listview_font_family);
        // The list index is used as a child index, so this holds only while the list's first child
        // is row 0.
        return list.getChildAt(index);
    }

    /** Taps the row's download button and waits, running the reader's looper, until the download ends. */
    public static void download(PopupWindow panel, String name) {
        row(panel, name).findViewById(R.id.btn_font_family_download).performClick();
        // Polls up to 40 × 250 ms = 10 s while the row's progress bar shows, looking the row up
        // again on each pass. The last 300 ms let the finished state settle.
        for (int i = 0; i < 40 && row(panel, name).findViewById(R.id.progress_font_family_download).getVisibility() == View.VISIBLE; i++) {
            ReaderTestSupport.settle(250);
        }
        ReaderTestSupport.settle(300);
    }

    /** Chooses the family of this row, as a tap on the row does. */
    public static void choose(PopupWindow panel, String name) {
        List<String> rows = OptionsTestSupport.fontRows(panel);
        // Math.max picks whichever form is present, because the absent one gives -1; if neither is
        // present the index is -1.
        int index = Math.max(rows.indexOf(name), rows.indexOf("*" + name));
        shadowOf((ListView) panel.getContentView().findViewById(R.id.listview_font_family)).performItemClick(index);
        ReaderTestSupport.settle(800);
    }

    /**
     * Opens the shelf's drawer with the action bar's home button, taps "Export notes" and lets the
     * export run; returns the text of the file its success message names.
     */
    public static String exportNotes(BookShelfMain shelf) throws Exception {
        new File(FileUtil.getExternalStoragePath(), "Download").mkdirs(); // a phone's shared storage has it
        // The action bar's home item is what opens the drawer.
        shadowOf(shelf).clickMenuItem(android.R.id.home);
        ReaderTestSupport.settle(400);
        ListView drawer = shelf.findViewById(R.id.home_menu_listview);
        int position = -1;
        // Finds the drawer row whose titleResId is label_export_notes; the last match wins, and
        // the position stays -1 if there is none.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (((ListItem) drawer.getAdapter().getItem(i)).titleResId == R.string.label_export_notes) {
                position = i;
            }
        }
        shadowOf(drawer).performItemClick(position);
        ReaderTestSupport.settle(1500);
        // A successful export shows label_success, then "!\n", then the file path. Any other
        // message fails with that message shown.
        String message = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        String prefix = shelf.getString(R.string.label_success) + "!\n";
        if (!message.startsWith(prefix)) {
            throw new AssertionError(message);
        }
        // The path after the prefix is read as UTF-8 text.
        return new String(Files.readAllBytes(Paths.get(message.substring(prefix.length()))), StandardCharsets.UTF_8);
    }

    /**
     * A finger's tap on the footnote link and the page script's report of it: the link's rectangle,
     * its href, its range's begin and end, its text "1" and its epub:type; returns the reader's
     * footnote popup.
     */
    public static FootnotePopup tapNoteref(ReflowWebView page, String href) {
        long down = SystemClock.uptimeMillis();
        // The down and up at (100, 100) go through the page's real touch handling before the
        // script's report arrives.
        ShelfTestSupport.touch(page, down, MotionEvent.ACTION_DOWN, 100, 100);
        ShelfTestSupport.touch(page, down, MotionEvent.ACTION_UP, 100, 100);
        ReaderTestSupport.settle(100);
        // The arguments are the link rectangle "{{90,100,40,60}};", the href, the range begin and
        // end, the text "1" and the epub:type noteref.
        ReaderTestSupport.bridge(page).ret_anchorOnClick("{{90,100,40,60}};", href, "/4/2/3;0;", "/4/2/3;1;", "1", "noteref");
        ReaderTestSupport.settle(800);
        // Reads the popup from the private field overlayPanel on the page's context, the reader
        // activity.
        return ReflectionHelpers.getField(page.getContext(), "overlayPanel");
    }

    /**
     * Plays the pagination view (PageWebView) on the chapter it has loaded (file, e.g. "ch1.xhtml"):
     * the engine's page-finished callbacks, then the page script's answer with the element
     * positions it was asked for: the chapter's laid-out length in CSS pixels (pages times the page
     * width), then each asked element's offset (here 0: each element starts the chapter).
     */
    public static void paginateChapter(ReflowBookOnePage reader, String file, int pages) {
        paginateChapter(reader, file, pages, "", "");
    }

    /**
     * As above, the page script first answering the view's ask for the chapter's images
     * ("id:g:s:src:g:s:alt" each) and tables ("id:g:s:caption:g:s:table:g:s:head" each), "" for
     * none, when it asked; their positions are asked for too.
     */
    public static void paginateChapter(ReflowBookOnePage reader, String file, int pages, String images, String tables) {
        paginateChapter(reader.pageWebView, file, pages, images, tables);
    }

    /** As above, on a reader's pagination view (the two-page and scroll readers' too). */
    public static void paginateChapter(PageWebView view, String file, int pages, String images, String tables) {
        // Fails with the actual base URL unless the view has loaded this chapter, so the script's
        // answer always matches the loaded file.
        String base = shadowOf(view).getLastLoadDataWithBaseURL().baseUrl;
        if (!base.endsWith("/" + file)) {
            throw new AssertionError(base + " is not " + file);
        }
        // The page-finished callbacks lead the view to ask the script for the chapter's images and
        // tables and for element positions.
        shadowOf(view).performSuccessfulPageLoadClientCallbacks();
        ReaderTestSupport.settle(300);
        PageWebView.PageJavaScriptInterface bridge = (PageWebView.PageJavaScriptInterface) shadowOf(view).getJavascriptInterface("CALROVIO_Android");
        // Image and table info is answered only when the ShadowPageWebView stub recorded that the
        // view asked for it.
        if (((ShadowPageWebView) Shadow.extract(view)).imageTablesAsked) {
            bridge.ret_img_table_info(base, images, tables);
            ReaderTestSupport.settle(300);
        }
        // The first value is the chapter length, pages × htmlUnitWidth; for example, 3 pages at
        // width 400 give "1200;". One "0;" follows for each element asked, counted from the three
        // pass counts and the image and table item lists.
        StringBuilder positions = new StringBuilder().append(pages * view.htmlUnitWidth).append(';');
        int asked = view.firstPassCount + view.secondPassCount + view.thirdPassCount + view.imageTableItems.size() + view.tableItems.size();
        for (int i = 0; i < asked; i++) {
            positions.append("0;");
        }
        bridge.ret_getElementPosArray(positions.toString());
        ReaderTestSupport.settle(300);
    }
}
