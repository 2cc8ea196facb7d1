/*
 * Opens the reader's option panel in tests and reads back what its choices changed: the style
 * sheet the page would fetch, the book row's stored reading settings and the rows of the font
 * family list. importFamily stores a family through the same FontManager steps the import uses, so
 * that a panel opened later can list it. The helpers keep no state of their own. Each waits with
 * ReaderTestSupport.settle after a click, so that posted work has run before the caller looks at
 * views or database rows.
 */
package com.calrovio.epub.reader.epub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebResourceResponse;
import android.widget.PopupWindow;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.database.DbHelper;
import com.calrovio.epub.reader.file.BookInfo;
import com.calrovio.epub.reader.font.FontDownloadRequest;
import com.calrovio.epub.reader.font.FontLangType;
import com.calrovio.epub.reader.font.FontManager;
import com.calrovio.epub.reader.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.robolectric.RuntimeEnvironment;

/** Steps of the option panel tests: the panel opened from the reader's menu, the page's style sheet. */
public final class OptionsTestSupport {

    /**
     * The private constructor keeps this a holder of static helpers that is never instantiated.
     */
    private OptionsTestSupport() {
    }

    /** Shows the menus with a tap, taps the option button and returns the panel that opened. */
    public static PopupWindow openPanel(ReflowBookOnePage reader) {
        // The middle tap is made only while the option button isn't shown, so menus that are
        // already up are left as they are before the click.
        if (!reader.findViewById(R.id.top_menu_option).isShown()) {
            ReaderTestSupport.tapMiddle(reader.getCurrentWebView());
        }
        reader.findViewById(R.id.top_menu_option).performClick();
        ReaderTestSupport.settle(300);
        // The panel is taken as the application's latest popup window, so a popup opened by
        // anything else after the click would be returned in its place.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Taps the panel's view with this id and lets the reader apply the choice. */
    public static void tap(PopupWindow panel, int id) {
        panel.getContentView().findViewById(id).performClick();
        ReaderTestSupport.settle(300);
    }

    /**
     * The style sheet the page asks for when the reader hands it a new one (the page's script links
     * the reader's default style sheet under the view's current css index; the test plays that
     * request through the view's client).
     */
    public static String pageCss(ReflowWebView view) throws Exception {
        // The URL carries the view's current cssIndex between the double underscores, so index 2
        // asks for the sheet named with __2__. Read before the reader bumps the index, it would
        // return the previous sheet.
        String url = "file:///android_asset/calrovioDefault__" + view.cssIndex + "__calrovioDefault.css";
        // The request is put straight to the view's WebViewClient, as the page's own link would
        // be. If the client doesn't intercept this URL, the response is null and getData fails.
        WebResourceResponse response = shadowOf(view).getWebViewClient().shouldInterceptRequest(view, url);
        InputStream in = response.getData();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies the stream in 4096-byte chunks until read returns -1 at the end, then decodes the
        // whole as UTF-8.
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The book row's reading settings: font size index | line height | text align. */
    public static String bookSettings(Context context, String bookId) {
        // The result of moveToFirst isn't checked, so a bookId with no row fails in getInt rather
        // than returning an empty string.
        Cursor cursor = DbHelper.getInstance(context).rawQuery("SELECT NOW_FONT_SIZE, NOW_LINE_HEIGHT, NOW_TEXT_ALIGN"
                + " FROM BOOK_LIST WHERE BOOK_ID = ?", new String[] {bookId});
        cursor.moveToFirst();
        // For example, a font size index of 3, a line height of 2 and an align of 0 give "3|2|0".
        String settings = cursor.getInt(0) + "|" + cursor.getInt(1) + "|" + cursor.getInt(2);
        cursor.close();
        return settings;
    }

    /**
     * Stores a font family as the font import does (FontManager unpacks the ZIP, sorts its faces
     * and stores the family): a ZIP in shared storage holding the program's serif font as regular.
     */
    public static void importFamily(Context context, FontLangType lang, String name) throws Exception {
        // Spaces are removed from the name for both the ZIP's file name and its one folder, so "My
        // Serif" gives MySerif.zip holding MySerif/Regular.ttf.
        File zip = new File(FileUtil.getExternalStoragePath(), name.replace(" ", "") + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
                InputStream font = context.getAssets().open("fonts/KoPubBatangMedium.ttf")) {
            out.putNextEntry(new ZipEntry(name.replace(" ", "") + "/Regular.ttf"));
            font.transferTo(out);
            out.closeEntry();
        }
        // name gets the absolute path and path only the file name, which is how the request's file
        // entry is filled here.
        BookInfo file = new BookInfo();
        file.name = zip.getAbsolutePath();
        file.path = zip.getName();
        file.size = zip.length();
        FontDownloadRequest request = new FontDownloadRequest();
        request.fileEntry = file;
        FontManager fonts = new FontManager(context);
        // fillSelection reads the ZIP's faces into the request. A false result stops the test
        // here, before anything is stored.
        if (!fonts.fillSelection(request)) {
            throw new AssertionError("the import took no face from " + zip);
        }
        // The language and the family's display name are set only after the faces are filled in,
        // and saveSelection then stores the family under them.
        request.lang = lang;
        request.path = name;
        if (!fonts.saveSelection(request)) {
            throw new AssertionError("the import stored no family");
        }
        // The font cache is cleared after storing, so later font lookups in the test don't run on
        // what was cached before this family was stored.
        fonts.clearFontCache();
    }

    /** The font family rows the panel's list shows (laid out at a phone's size). */
    public static List<String> fontRows(PopupWindow panel) {
        ListView list = panel.getContentView().findViewById(R.id.listview_font_family);
        // A ListView in the popup has no row children until it is measured and laid out, so it is
        // given an exact 1080 x 1920 pixel size. Only the rows that fit in that height are
        // returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String text = ((TextView) row.findViewById(R.id.textview_font_family_list_item_name)).getText().toString();
            boolean chosen = row.findViewById(R.id.img_font_family_list_item_selected).getVisibility() == View.VISIBLE;
            // The chosen row is marked with a leading "*", so a list might read ["Default", "*My
            // Serif"].
            rows.add(chosen ? "*" + text : text);
        }
        return rows;
    }
}
