/*
 * Builds font ZIPs in shared storage from the program's bundled font assets. It then drives the
 * drawer's import entry, the font file list and the family importer under Robolectric, and checks
 * what FontManager and the storage folders hold afterwards. Robolectric only records started
 * activities, so each screen is built from the recorded intent. Each result is handed back by hand
 * with receiveResult: the importer's to the file list, and the file list's to the shelf.
 * ActivityHolder carries the screens and the file list's intent of one run from importFamily to
 * the assertions that follow it, and face checksums from crc link an archive to the families
 * already imported.
 */
package com.calrovio.epub.store.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.constant.FileState;
import com.calrovio.epub.reader.file.BookInfo;
import com.calrovio.epub.reader.file.ExternalFontFileListActivity;
import com.calrovio.epub.reader.file.FontFamilyImporterActivity;
import com.calrovio.epub.reader.font.FontFamily;
import com.calrovio.epub.reader.font.FontLangType;
import com.calrovio.epub.reader.font.FontManager;
import com.calrovio.epub.reader.font.LoadType;
import com.calrovio.epub.reader.model.ListItem;
import com.calrovio.epub.reader.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Importing fonts from a font ZIP, from the shelf's drawer entry "import fonts" through the font
 * file list and the family importer to the font list and the drawer's count.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class FontImportTest {

    /** A regular, a bold and a third font file in one ZIP in shared storage. */
    private static File fontZip(Context context, String name) throws IOException {
        // The two real faces come from the program's own assets, so the test needs no font files
        // of its own.
        byte[] regular = asset(context, "fonts/KoPubBatangMedium.ttf");
        byte[] bold = asset(context, "fonts/KoPubBatangBold.ttf");
        // a third face: the regular font's tables with padding after them, so another checksum
        byte[] extra = Arrays.copyOf(regular, regular.length + 4);
        // Entries pair with data by index; the text entry is not a font, which the importer's
        // count of three valid files relies on.
        return zip(name, new String[] {"MySerif/MySerif-Regular.ttf", "MySerif/MySerif-Bold.ttf",
                "MySerif/MySerif-Extra.ttf", "MySerif/readme.txt"},
                new byte[][] {regular, bold, extra, "a font family".getBytes(StandardCharsets.UTF_8)});
    }

    private static File zip(String name, String[] entries, byte[][] data) throws IOException {
        // Written at the storage root, which is the folder the file list opens first.
        File file = new File(FileUtil.getExternalStoragePath(), name);
        // Closing the stream writes the ZIP's central directory, so the archive is only readable
        // once the try block ends.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i++) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(data[i]);
                out.closeEntry();
            }
        }
        return file;
    }

    private static byte[] asset(Context context, String path) throws IOException {
        try (InputStream in = context.getAssets().open(path)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toByteArray();
        }
    }

    /**
     * CRC32 gives an unsigned 32-bit value as a long, and this is the value compared with
     * FontFamily's size fields.
     */
    private static long crc(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return crc.getValue();
    }

    @Test
    public void aRegularAndABoldFileAreImportedAsOneFamily() throws Exception {
        ActivityHolder run = new ActivityHolder();
        BookShelfMain shelf = ShelfTestSupport.startShelf().get();
        // The ZIP must exist before the drawer entry is chosen, since the file list reads the
        // folder when it is set up.
        File zip = fontZip(shelf, "MySerif.zip");

        importFamily(shelf, run, zip.getName(), FontLangType.KO, "My Serif");

        // the importer reports one family, the file list passes the count to the shelf
        assertEquals(Activity.RESULT_OK, shadowOf(run.importer).getResultCode());
        // Three valid faces still count as one imported family.
        assertEquals(1, shadowOf(run.importer).getResultIntent().getIntExtra("intent_extra_imported_font_file_count", 0));
        assertEquals("(1)", ((TextView) run.fileList.findViewById(R.id.file_imported_count)).getText().toString());
        // The file list finishes itself once the importer's result arrives.
        assertTrue(run.fileList.isFinishing());
        Intent toShelf = shadowOf(run.fileList).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(run.fileList).getResultCode());
        assertEquals(1, toShelf.getIntExtra("intent_imported_font_count", 0));
        // The shelf is given the file list's result under the intent it started, which Robolectric
        // uses to find the request.
        shadowOf(shelf).receiveResult(run.fileListIntent, Activity.RESULT_OK, toShelf);
        ShelfTestSupport.settle(600);

        // the row: the Korean range's first free id, both faces moved into the Korean font folder
        FontManager fonts = new FontManager(shelf);
        ArrayList<?> list = fonts.getFontList(FontLangType.KO);
        FontFamily builtIn = (FontFamily) list.get(0);
        // The list opens with the built-in family, which holds the range's minimum id.
        assertEquals(FontLangType.KO.minId, builtIn.langId);
        // the shipped Korean serif family names font files the program carries in its assets
        FontFamily shipped = (FontFamily) list.get(2);
        assertEquals(LoadType.ASSET, shipped.source);
        String assets = "file:///android_asset/";
        assertTrue(shipped.defaultPath.startsWith(assets) && shipped.boldPath.startsWith(assets));
        assertTrue(asset(shelf, shipped.defaultPath.substring(assets.length())).length > 0);
        assertTrue(asset(shelf, shipped.boldPath.substring(assets.length())).length > 0);
        // The imported family comes last, after the built-in and shipped ones.
        FontFamily family = (FontFamily) list.get(list.size() - 1);
        assertEquals(LoadType.IMPORT, family.source);
        assertEquals("My Serif", family.originalName);
        // The name typed in the importer is kept as originalName, while displayName keeps the
        // family name read from the first face.
        assertEquals("DejaVu Serif", family.displayName);
        assertEquals(zip.getName(), family.fileName);
        // getEntry looks the family up by its id and must return an entry with the same id.
        assertEquals(family.langId, fonts.getEntry(family.langId).langId);
        // The id is strictly above minId, which the built-in family holds, and no higher than
        // maxId.
        assertTrue(family.langId > FontLangType.KO.minId && family.langId <= FontLangType.KO.maxId);

        File koDir = new File(FileUtil.getExternalStoragePath() + FontLangType.getFontDirPath(FontLangType.KO));
        // Faces keep their path inside the archive, now placed under the language's font folder in
        // shared storage.
        assertEquals(new File(koDir, "MySerif/MySerif-Regular.ttf").getAbsolutePath(), family.defaultPath);
        assertEquals(new File(koDir, "MySerif/MySerif-Bold.ttf").getAbsolutePath(), family.boldPath);
        assertEquals("", family.italicPath);
        assertEquals("", family.boldItalicPath);
        assertTrue(Arrays.equals(asset(shelf, "fonts/KoPubBatangMedium.ttf"),
                java.nio.file.Files.readAllBytes(new File(family.defaultPath).toPath())));
        assertTrue(Arrays.equals(asset(shelf, "fonts/KoPubBatangBold.ttf"),
                java.nio.file.Files.readAllBytes(new File(family.boldPath).toPath())));
        // the checksums of the imported faces are kept, so the same faces are not imported twice
        assertEquals(crc(asset(shelf, "fonts/KoPubBatangMedium.ttf")), family.defaultSize);
        assertEquals(crc(asset(shelf, "fonts/KoPubBatangBold.ttf")), family.boldSize);
        // the unpacked archive is cleared away
        File temp = new File(FileUtil.getExternalStoragePath() + AppConfig2.appDir + "/.fonts/temp");
        // The temp folder itself stays in place but is empty, so list returns an array of length
        // zero.
        assertEquals(0, temp.list().length);
        // other languages' lists do not show it
        for (Object other : fonts.getFontList(FontLangType.EN)) {
            // An imported family appears only in the list of its chosen language.
            assertFalse(((FontFamily) other).source == LoadType.IMPORT);
        }

        // the drawer counts the imported family
        assertEquals(1, fonts.getCount());
        // The drawer entry's title gains the count in parentheses after the label.
        assertEquals(shelf.getString(R.string.label_import_fonts) + " (1)", drawerTitle(shelf, R.string.label_import_fonts));
    }

    @Test
    public void aFileWhoseSlotIsSkipIsNotImported() throws Exception {
        ActivityHolder run = new ActivityHolder();
        BookShelfMain shelf = ShelfTestSupport.startShelf().get();
        File zip = fontZip(shelf, "MySerif.zip");

        // The same archive, imported this time for English under another name.
        importFamily(shelf, run, zip.getName(), FontLangType.EN, "Serif Two");

        FontManager fonts = new FontManager(shelf);
        ArrayList<?> list = fonts.getFontList(FontLangType.EN);
        FontFamily family = (FontFamily) list.get(list.size() - 1);
        assertEquals(LoadType.IMPORT, family.source);
        assertEquals("Serif Two", family.originalName);
        // the third face was put in the italic slot, then skipped: no slot holds it, no file moved
        assertEquals("", family.italicPath);
        assertEquals("", family.boldItalicPath);
        File enDir = new File(FileUtil.getExternalStoragePath() + FontLangType.getFontDirPath(FontLangType.EN));
        // Only the faces given a style slot are moved into the English folder.
        assertTrue(new File(enDir, "MySerif/MySerif-Regular.ttf").isFile());
        assertTrue(new File(enDir, "MySerif/MySerif-Bold.ttf").isFile());
        assertFalse(new File(enDir, "MySerif/MySerif-Extra.ttf").exists());
        assertFalse(new File(enDir, "MySerif/readme.txt").exists());
        // the skipped face is still free: the archive stays selectable in the file list
        assertEquals(FileState.ABLE, fonts.checkFontZip(zip.getAbsolutePath()));
    }

    @Test
    public void aZipThatIsNotAFontArchiveIsRefused() throws Exception {
        BookShelfMain shelf = ShelfTestSupport.startShelf().get();
        // A real ZIP that holds no font entries.
        File notes = zip("Notes.zip", new String[] {"notes/readme.txt", "notes/cover.png"},
                new byte[][] {"not a font".getBytes(StandardCharsets.UTF_8), new byte[] {1, 2, 3}});
        File plain = new File(FileUtil.getExternalStoragePath(), "plain.zip");
        // Plain text under a .zip name, so not an archive at all.
        java.nio.file.Files.write(plain.toPath(), "no archive at all".getBytes(StandardCharsets.UTF_8));
        File good = fontZip(shelf, "MySerif.zip");

        FontManager fonts = new FontManager(shelf);
        assertEquals(FileState.UNABLE, fonts.checkFontZip(notes.getAbsolutePath()));
        assertEquals(FileState.UNABLE, fonts.checkFontZip(plain.getAbsolutePath()));
        // The three archives cover both ways of being refused and the one accepted case.
        assertEquals(FileState.ABLE, fonts.checkFontZip(good.getAbsolutePath()));

        // the file list leaves refused archives out and offers the font archive
        ShadowActivity.IntentForResult started = choose(shelf, R.string.label_import_fonts);
        ExternalFontFileListActivity screen = Robolectric
                .buildActivity(ExternalFontFileListActivity.class, started.intent).setup().get();
        ShelfTestSupport.settle(600);
        ListView files = screen.findViewById(R.id.import_file_listview);
        // row returns null for a file the list does not offer, whereas position fails the test
        // instead.
        assertNull(row(files, "Notes.zip"));
        assertNull(row(files, "plain.zip"));
        BookInfo offered = row(files, "MySerif.zip");
        assertNotNull(offered);
        // An offered archive that has not been chosen yet is in state ABLE.
        assertEquals(FileState.ABLE, offered.state);

        // an archive whose fonts are all imported is shown but cannot be chosen again
        FontFamily taken = new FontFamily();
        // A family with a fixed id is inserted straight through FontFamilyDao, holding the
        // checksums of all three faces in the archive.
        taken.langId = 100199;
        taken.source = LoadType.IMPORT;
        taken.defaultSize = crc(asset(shelf, "fonts/KoPubBatangMedium.ttf"));
        taken.boldSize = crc(asset(shelf, "fonts/KoPubBatangBold.ttf"));
        taken.italicSize = crc(Arrays.copyOf(asset(shelf, "fonts/KoPubBatangMedium.ttf"),
                asset(shelf, "fonts/KoPubBatangMedium.ttf").length + 4));
        new com.calrovio.epub.reader.font.FontFamilyDao(shelf).insertFontFamily(taken);
        // With every face's checksum held by a family, checkFontZip reports DONE.
        assertEquals(FileState.DONE, fonts.checkFontZip(good.getAbsolutePath()));
        // A new screen built from the same intent reads the folder again, now after the insert.
        screen = Robolectric.buildActivity(ExternalFontFileListActivity.class, started.intent).setup().get();
        ShelfTestSupport.settle(600);
        files = screen.findViewById(R.id.import_file_listview);
        offered = row(files, "MySerif.zip");
        // In the list, an archive reported DONE shows as UNABLE; on a row, DONE instead marks it
        // as chosen, as importFamily checks.
        assertEquals(FileState.UNABLE, offered.state);
        shadowOf(files).performItemClick(position(files, "MySerif.zip"));
        // Tapping an UNABLE row leaves its state alone, so nothing is chosen.
        assertEquals(FileState.UNABLE, offered.state);
        // Drains the started activities recorded so far, so the null check below sees only what
        // the import button starts.
        while (shadowOf(screen).getNextStartedActivity() != null) {
            // the screens started before
        }
        screen.findViewById(R.id.action_import_btn).performClick();
        // With nothing chosen, the import button starts no screen.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void aLoadingDialogClosedWithBackShowsAgainForTheNextFolder() throws Exception {
        BookShelfMain shelf = ShelfTestSupport.startShelf().get();
        // Gives the list a folder to offer as a row.
        new File(FileUtil.getExternalStoragePath(), "MyFonts").mkdirs();
        ShadowActivity.IntentForResult started = choose(shelf, R.string.label_import_fonts);
        ExternalFontFileListActivity screen = Robolectric
                .buildActivity(ExternalFontFileListActivity.class, started.intent).setup().get();

        // the folder's listing shows a loading dialog; Back closes it
        Dialog loading = ShadowDialog.getLatestDialog();
        // setup began listing the first folder, and that listing's loading dialog is the latest
        // dialog shown.
        assertTrue(loading.isShowing());
        // Back dismisses the dialog before the listing has been settled.
        loading.onBackPressed();
        assertFalse(loading.isShowing());
        ShelfTestSupport.settle(600);

        // opening another folder shows the loading dialog again
        ListView files = screen.findViewById(R.id.import_file_listview);
        // Rows are matched by path against the bare folder name, the same way position matches
        // ZIPs.
        shadowOf(files).performItemClick(position(files, "MyFonts"));
        // The same screen must show a loading dialog again after one was closed with Back.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShelfTestSupport.settle(600);
        // After the settle, the path label holds the full path of the opened folder.
        assertEquals(new File(FileUtil.getExternalStoragePath(), "MyFonts").getAbsolutePath(),
                ((TextView) screen.findViewById(R.id.dir_path)).getText().toString());
    }

    /** The screens of one import run. */
    private static final class ActivityHolder {
        /**
         * Kept so that the file list's result can be delivered to the shelf under the intent that
         * started it.
         */
        Intent fileListIntent;
        ExternalFontFileListActivity fileList;
        FontFamilyImporterActivity importer;
    }

    /**
     * From the shelf's drawer: chooses the ZIP in the font file list, imports it with the given
     * language and display name; the first file is regular, the second bold, the third is put
     * in the italic slot and then skipped.
     */
    private static void importFamily(BookShelfMain shelf, ActivityHolder run, String zipName, FontLangType lang,
            String displayName) {
        ShadowActivity.IntentForResult started = choose(shelf, R.string.label_import_fonts);
        assertEquals(ExternalFontFileListActivity.class.getName(), started.intent.getComponent().getClassName());
        // The request code the shelf starts the file list with; the importer's request code is
        // checked further down.
        assertEquals(350, started.requestCode);
        run.fileListIntent = started.intent;
        run.fileList = Robolectric.buildActivity(ExternalFontFileListActivity.class, started.intent).setup().get();
        ShelfTestSupport.settle(600);

        ListView files = run.fileList.findViewById(R.id.import_file_listview);
        // The file list opens at the storage root, where zip placed the archive.
        assertEquals(FileUtil.getExternalStoragePath(),
                ((TextView) run.fileList.findViewById(R.id.dir_path)).getText().toString());
        shadowOf(files).performItemClick(position(files, zipName));
        // Tapping an ABLE archive marks it DONE, meaning chosen, and the import badge counts one
        // choice.
        assertEquals(FileState.DONE, row(files, zipName).state);
        assertEquals("1", ((TextView) run.fileList.findViewById(R.id.action_import_btn_badge)).getText().toString());
        run.fileList.findViewById(R.id.action_import_btn).performClick();

        ShadowActivity.IntentForResult toImporter = shadowOf(run.fileList).getNextStartedActivityForResult();
        assertEquals(FontFamilyImporterActivity.class.getName(), toImporter.intent.getComponent().getClassName());
        assertEquals(1111, toImporter.requestCode);
        // Built from the recorded intent, since Robolectric does not start the importer itself.
        run.importer = Robolectric.buildActivity(FontFamilyImporterActivity.class, toImporter.intent).setup().get();
        FontFamilyImporterActivity importer = run.importer;
        ShelfTestSupport.settle(100);
        assertFalse(importer.isFinishing());
        assertEquals(zipName, ((TextView) importer.findViewById(R.id.font_file_name)).getText().toString());
        EditText name = importer.findViewById(R.id.edittext_font_display_name);
        // the family name read from the first face
        assertEquals("DejaVu Serif", name.getText().toString());
        // Three valid faces, because the readme entry is not counted.
        assertEquals(importer.getString(R.string.label_valid_font_files) + ": 3",
                ((TextView) importer.findViewById(R.id.label_valid_font_files)).getText().toString());

        // step 1: the language
        ListView languages = importer.findViewById(R.id.listview_font_language);
        int langPos = -1;
        for (int i = 0; i < languages.getAdapter().getCount(); i++) {
            // Items are FontLangType values compared by identity; langPos stays -1 if the language
            // is not in the list.
            if (languages.getAdapter().getItem(i) == lang) {
                langPos = i;
            }
        }
        shadowOf(languages).performItemClick(langPos);
        // Next leaves step 1: the file selector shows, Next is hidden and Confirm appears.
        importer.findViewById(R.id.action_next_btn).performClick();
        assertEquals(View.VISIBLE, importer.findViewById(R.id.layout_font_file_selector).getVisibility());
        assertEquals(View.INVISIBLE, importer.findViewById(R.id.action_next_btn).getVisibility());
        assertEquals(View.VISIBLE, importer.findViewById(R.id.action_confirm_btn).getVisibility());

        // step 2: a style slot per file
        ListView faces = importer.findViewById(R.id.listview_font_file);
        // One row per valid face, with row 0 holding the first file.
        assertEquals(3, faces.getAdapter().getCount());
        // Row 0 is regular from the start, so no tap is needed.
        assertTrue(styleButton(faces, 0, R.id.btn_font_style_regular).isSelected());
        styleButton(faces, 1, R.id.btn_font_style_bold).performClick();
        assertTrue(styleButton(faces, 1, R.id.btn_font_style_bold).isSelected());
        styleButton(faces, 2, R.id.btn_font_style_italic).performClick();
        assertTrue(styleButton(faces, 2, R.id.btn_font_style_italic).isSelected());
        // Styles in a row exclude each other: picking skip clears italic, which is how the third
        // face ends up skipped.
        styleButton(faces, 2, R.id.btn_font_style_skip).performClick();
        assertTrue(styleButton(faces, 2, R.id.btn_font_style_skip).isSelected());
        assertFalse(styleButton(faces, 2, R.id.btn_font_style_italic).isSelected());
        // Changes on row 2 leave row 0's slot alone.
        assertTrue(styleButton(faces, 0, R.id.btn_font_style_regular).isSelected());

        name.setText(displayName);
        // Confirm imports the family and finishes the importer with its result.
        importer.findViewById(R.id.action_confirm_btn).performClick();
        assertTrue(importer.isFinishing());

        // The importer's result goes back to the file list by hand, under the intent the file list
        // started it with.
        shadowOf(run.fileList).receiveResult(toImporter.intent, shadowOf(importer).getResultCode(),
                shadowOf(importer).getResultIntent());
        ShelfTestSupport.settle(100);
    }

    /** The style button of row position, from the row the list shows. */
    private static View styleButton(ListView list, int position, int buttonId) {
        // Measuring and laying out at a fixed 1080 by 1920 makes the list create its row views and
        // rebind them after a tap changes a style.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Children cover only the visible rows, so the position is offset by the first visible
        // one.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("row " + position, row);
        return row.findViewById(buttonId);
    }

    private static int position(ListView list, String fileName) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((BookInfo) list.getAdapter().getItem(i)).path.equals(fileName)) {
                return i;
            }
        }
        throw new AssertionError("no row " + fileName);
    }

    private static BookInfo row(ListView list, String fileName) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            BookInfo entry = (BookInfo) list.getAdapter().getItem(i);
            if (entry.path.equals(fileName)) {
                return entry;
            }
        }
        return null;
    }

    /** Opens the drawer, taps the entry titled titleResId; the screen it started for a result. */
    private static ShadowActivity.IntentForResult choose(BookShelfMain shelf, int titleResId) {
        openDrawer(shelf);
        // The entry is tapped at the position matched by its title resource.
        shadowOf(shelf.homeMenuList).performItemClick(positionOf(shelf, titleResId));
        slide(shelf);
        // The screen the drawer entry started, recorded by the shelf as started for a result.
        return shadowOf(shelf).getNextStartedActivityForResult();
    }

    private static String drawerTitle(BookShelfMain shelf, int titleResId) {
        openDrawer(shelf);
        // The title is only read once the drawer reports itself open.
        assertTrue(shelf.drawerLayout.isDrawerOpen(shelf.homeMenuList));
        return ((ListItem) shelf.homeMenuAdapter.getItem(positionOf(shelf, titleResId))).title;
    }

    private static void openDrawer(BookShelfMain shelf) {
        // The home button opens the drawer.
        shadowOf(shelf).clickMenuItem(android.R.id.home);
        slide(shelf);
    }

    /** Lets the drawer slide: the host draws no frames, so its per-frame scroll step is run here. */
    private static void slide(BookShelfMain shelf) {
        // Sixteen steps of 25 ms, 400 ms in all, each followed by one scroll step of the drawer.
        for (int i = 0; i < 16; i++) {
            ShelfTestSupport.settle(25);
            shelf.drawerLayout.computeScroll();
        }
    }

    private static int positionOf(BookShelfMain shelf, int titleResId) {
        for (int i = 0; i < shelf.homeMenuAdapter.getCount(); i++) {
            // Matched by resource id rather than by text, since the title can carry a count such
            // as " (1)".
            if (((ListItem) shelf.homeMenuAdapter.getItem(i)).titleResId == titleResId) {
                return i;
            }
        }
        throw new AssertionError("no drawer entry " + shelf.getString(titleResId));
    }
}
