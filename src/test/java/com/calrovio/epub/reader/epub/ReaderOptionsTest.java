/*
 * Applies choices from the reader's option panel and checks that each one reaches the page's style
 * sheet, the panel's selected buttons, the stored book settings, a reopened book and the Settings
 * screen. The panel is dismissed and then reopened after an 800 ms wait, to show the choices were
 * kept. A reopen goes through the shelf: the reader's result is handed back with receiveResult
 * before the book is tapped again, so the shelf has handled the close first. The second test adds
 * an imported font family and follows it from the panel's list into the style sheet.
 */
package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.font.FontLangType;
import com.calrovio.epub.store.order.BookShelfMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The reader's option panel: each choice is applied to the page, stored and shown again. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ReaderOptionsTest {

    /**
     * Font size up, wide lines, left alignment and the black theme: the page gets a new style sheet
     * with them, the panel shows them when it reopens, the book's row keeps them when the reader
     * closes, the book opens again with them, and the Settings screen shows the theme.
     */
    @Test
    public void fontSizeLineHeightAlignAndThemeAreAppliedStoredAndShownAgain() throws Exception {
        BookShelfMain shelf = ReaderTestSupport.startShelf();
        String bookId = ReaderTestSupport.importTestBook(shelf);
        Intent open = ReaderTestSupport.tapBook(shelf, ReaderTestSupport.TITLE);
        ReflowBookOnePage reader = ReaderTestSupport.startReader(open).get();
        ReflowWebView view = ReaderTestSupport.loadCurrentPage(reader, 3);
        int size = reader.bookInfo.fontSize;
        int css = view.cssIndex;
        // The book starts with background 3, the sepia button selected, and no line-height in the
        // sheet.
        assertEquals(3, PreferenceStore.getBookBackground(reader));
        assertFalse(OptionsTestSupport.pageCss(view).contains("line-height"));

        PopupWindow panel = OptionsTestSupport.openPanel(reader);
        assertTrue(panel.isShowing());
        assertTrue(panel.getContentView().findViewById(R.id.btn_theme_sepia).isSelected());
        OptionsTestSupport.tap(panel, R.id.btn_font_size_plus);
        OptionsTestSupport.tap(panel, R.id.btn_line_height_wide);
        OptionsTestSupport.tap(panel, R.id.btn_paragraph_align_left);
        OptionsTestSupport.tap(panel, R.id.btn_theme_black);

        // fontSize rises by 1, lineHeight becomes 4, textAlign becomes 3, and the stored
        // background becomes 2.
        assertEquals(size + 1, reader.bookInfo.fontSize);
        assertEquals(4, reader.bookInfo.lineHeight);
        assertEquals(3, reader.bookInfo.textAlign);
        assertEquals(2, PreferenceStore.getBookBackground(reader));
        assertEquals(size + 1, view.pageState2.fontSize);
        // A higher cssIndex shows that the page was given a new sheet and did not keep the old
        // one.
        assertTrue("the page is handed a new style sheet", view.cssIndex > css);
        String sheet = OptionsTestSupport.pageCss(view);
        // The stored size is one above its index in AppConfig2.fontSizes, so after raising it to
        // size+1 the sheet carries fontSizes[size].
        assertTrue(sheet, sheet.contains("font-size: " + AppConfig2.fontSizes[size] + "px;"));
        assertTrue(sheet, sheet.contains("line-height: 190%;"));
        assertTrue(sheet, sheet.contains("text-align: left;"));
        assertTrue(sheet, sheet.contains("background-color: #000000;"));

        panel.dismiss();
        ReaderTestSupport.settle(800);
        panel = OptionsTestSupport.openPanel(reader);
        assertSelected(panel, R.id.btn_line_height_wide, R.id.btn_paragraph_align_left, R.id.btn_theme_black);
        panel.dismiss();
        ReaderTestSupport.settle(800);

        reader.findViewById(R.id.top_menu_home).performClick();
        ReaderTestSupport.settle(300);
        assertTrue(reader.isFinishing());
        // The book's row stores font size, line height and alignment as "size|4|3".
        assertEquals((size + 1) + "|4|3", OptionsTestSupport.bookSettings(shelf, bookId));

        // Hands the finished reader's result to the shelf as the answer to the open intent, just
        // as the system delivers it.
        shadowOf(shelf).receiveResult(open, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
        ReaderTestSupport.settle(1000);
        ReflowBookOnePage again = ReaderTestSupport.startReader(ReaderTestSupport.tapBook(shelf, ReaderTestSupport.TITLE)).get();
        ReflowWebView page = ReaderTestSupport.loadCurrentPage(again, 3);
        sheet = OptionsTestSupport.pageCss(page);
        assertTrue(sheet, sheet.contains("font-size: " + AppConfig2.fontSizes[size] + "px;"));
        assertTrue(sheet, sheet.contains("line-height: 190%;"));
        assertTrue(sheet, sheet.contains("text-align: left;"));
        assertTrue(sheet, sheet.contains("background-color: #000000;"));
        panel = OptionsTestSupport.openPanel(again);
        assertSelected(panel, R.id.btn_line_height_wide, R.id.btn_paragraph_align_left, R.id.btn_theme_black);

        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        // Background 2 is shown as position 1 in the Settings theme spinner.
        assertEquals(1, ((Spinner) settings.findViewById(R.id.app_settings_spinner_background_theme)).getSelectedItemPosition());
    }

    /**
     * The family list offers the built-in font and the family the font import stored; the chosen
     * family goes into the page's style sheet, is shown as chosen and stays with the book.
     */
    @Test
    public void anImportedFontFamilyIsChosenAppliedAndKept() throws Exception {
        BookShelfMain shelf = ReaderTestSupport.startShelf();
        ReaderTestSupport.importTestBook(shelf);
        // The family is imported before the book opens, so it appears in the panel's list.
        OptionsTestSupport.importFamily(shelf, FontLangType.EN, "My Serif");
        Intent open = ReaderTestSupport.tapBook(shelf, ReaderTestSupport.TITLE);
        ReflowBookOnePage reader = ReaderTestSupport.startReader(open).get();
        ReflowWebView view = ReaderTestSupport.loadCurrentPage(reader, 3);

        PopupWindow panel = OptionsTestSupport.openPanel(reader);
        TextView family = panel.getContentView().findViewById(R.id.btn_font_family);
        assertEquals(FontLangType.EN.fontName, family.getText().toString());
        family.performClick();
        ListView list = panel.getContentView().findViewById(R.id.listview_font_family);
        assertEquals(View.VISIBLE, list.getVisibility());
        java.util.List<String> rows = OptionsTestSupport.fontRows(panel);
        // The first row is the built-in font, marked with a leading * as the current choice.
        assertEquals("*" + FontLangType.EN.fontName, rows.get(0));
        int mine = rows.indexOf("My Serif");
        // The imported family must come after the built-in row, so its index is above 0.
        assertTrue(rows.toString(), mine > 0);
        shadowOf(list).performItemClick(mine);
        ReaderTestSupport.settle(800);

        // Choosing a row hides the list and shows the family's name on the button.
        assertEquals(View.GONE, list.getVisibility());
        assertEquals("My Serif", family.getText().toString());
        int langId = reader.bookInfo.fontType;
        // The chosen family's id lies above EN.minId and no higher than EN.maxId, and the page
        // state carries the same id.
        assertTrue(langId > FontLangType.EN.minId && langId <= FontLangType.EN.maxId);
        assertEquals(langId, view.pageState2.fontType);
        String sheet = OptionsTestSupport.pageCss(view);
        // The sheet names the face as 'DejaVu Serif' and loads it from the imported
        // /MySerif/Regular.ttf.
        assertTrue(sheet, sheet.contains("font-family: 'DejaVu Serif'"));
        assertTrue(sheet, sheet.contains("/MySerif/Regular.ttf')"));

        panel.dismiss();
        ReaderTestSupport.settle(800);
        reader.findViewById(R.id.top_menu_home).performClick();
        ReaderTestSupport.settle(300);
        shadowOf(shelf).receiveResult(open, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
        ReaderTestSupport.settle(1000);
        ReflowBookOnePage again = ReaderTestSupport.startReader(ReaderTestSupport.tapBook(shelf, ReaderTestSupport.TITLE)).get();
        ReflowWebView page = ReaderTestSupport.loadCurrentPage(again, 3);
        assertTrue(OptionsTestSupport.pageCss(page).contains("font-family: 'DejaVu Serif'"));
        panel = OptionsTestSupport.openPanel(again);
        assertEquals("My Serif", ((TextView) panel.getContentView().findViewById(R.id.btn_font_family)).getText().toString());
        // After reopening, the * marks My Serif as the current choice.
        assertTrue(OptionsTestSupport.fontRows(panel).contains("*My Serif"));
    }

    /**
     * Fails on the first of the given buttons that is not selected, and uses its resource entry
     * name in the message so the failure names the button.
     */
    private static void assertSelected(PopupWindow panel, int... ids) {
        for (int id : ids) {
            View button = panel.getContentView().findViewById(id);
            assertTrue(button.getResources().getResourceEntryName(id) + " shown as chosen", button.isSelected());
        }
    }
}
