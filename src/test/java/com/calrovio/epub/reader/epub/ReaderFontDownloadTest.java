/*
 * Tests font family downloads from the reader's option panel against a FontServer started for each
 * test. The server's base URL goes into the static AppConfig2.fontServerUrl before each test and
 * is reset afterwards, so the reader fetches fonts from it. FontTestSupport opens the family list,
 * downloads and chooses families. The server's request log shows one GET per download, and the
 * outcome is read from the rows' button visibility, the panel's label, the page's style sheet and
 * files on shared storage.
 */
package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.font.FontLangType;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.stubs.FontServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Font download from the reader's option panel, from the font server (the local stand-in). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ReaderFontDownloadTest {

    /**
     * Each test starts a new server here, and stopServer closes it.
     */
    private FontServer server;

    @Before
    public void startServer() throws Exception {
        server = FontServer.start();
        // The URL is a static field shared by the whole test process, which is why stopServer
        // empties it again.
        AppConfig2.fontServerUrl = server.baseUrl();
    }

    @After
    public void stopServer() {
        server.close();
        // Emptying the URL keeps later tests from reaching a server that is already closed.
        AppConfig2.fontServerUrl = "";
    }

    /**
     * A family offered for download is fetched from the font server, installed into the language's
     * font folder, and can then be chosen: the page's style sheet names its face and file.
     */
    @Test
    public void aFamilyIsDownloadedInstalledAndChosen() throws Exception {
        ReflowBookOnePage reader = ReaderTestSupport.openTestBook(3);
        ReflowWebView view = reader.getCurrentWebView();
        // The family is registered under language "en" before the panel opens. The request path
        // later asserted is the row's display name with its space turned into an underscore.
        server.add("en", "Charis_SIL.zip", FontTestSupport.familyZip(reader, "CharisSIL"));
        PopupWindow panel = FontTestSupport.openFamilies(reader);
        View row = FontTestSupport.row(panel, "Charis SIL");
        // A visible download button means the family isn't installed yet.
        assertEquals(View.VISIBLE, row.findViewById(R.id.btn_font_family_download).getVisibility());

        FontTestSupport.download(panel, "Charis SIL");

        // Exactly one request, a GET under the language folder, is made for the download.
        assertEquals("[GET /en/Charis_SIL.zip]", server.requests().toString());
        row = FontTestSupport.row(panel, "Charis SIL");
        // Once installed, both the download button and the progress bar are INVISIBLE.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.btn_font_family_download).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.progress_font_family_download).getVisibility());
        FontTestSupport.choose(panel, "Charis SIL");
        assertEquals("Charis SIL", ((TextView) panel.getContentView().findViewById(R.id.btn_font_family)).getText().toString());
        String sheet = OptionsTestSupport.pageCss(view);
        // The sheet names the face by its folder name, without the space and with sans-serif as
        // the fallback, and points at Regular.ttf under .fonts/en/<folder>.
        assertTrue(sheet, sheet.contains("font-family: 'CharisSIL',sans-serif;"));
        assertTrue(sheet, sheet.contains("/.fonts/en/CharisSIL/Regular.ttf')"));
    }

    /**
     * A family the server does not have: the download ends in the code's error handling (the row
     * offers the download again, no file is left in the Download folder, the family can't be
     * chosen). Once installed, a family whose font file is gone is offered for download again.
     */
    @Test
    public void aMissingFileEndsInTheErrorHandling() throws Exception {
        ReflowBookOnePage reader = ReaderTestSupport.openTestBook(3);
        PopupWindow panel = FontTestSupport.openFamilies(reader);

        // Nothing is registered for this family yet, so the server can't supply it and the
        // download fails.
        FontTestSupport.download(panel, "Cabin Regular");

        assertEquals("[GET /en/Cabin_Regular.zip]", server.requests().toString());
        View row = FontTestSupport.row(panel, "Cabin Regular");
        assertEquals(View.VISIBLE, row.findViewById(R.id.btn_font_family_download).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.progress_font_family_download).getVisibility());
        // A failed download leaves no partial file in the Download folder.
        assertEquals(0, new File(FileUtil.getExternalSubDirectory("Download")).list().length);
        FontTestSupport.choose(panel, "Cabin Regular");
        // Choosing a family that isn't installed leaves the panel showing the language's default
        // font name.
        assertEquals(FontLangType.EN.fontName, ((TextView) panel.getContentView().findViewById(R.id.btn_font_family)).getText().toString());

        // Registering the file afterwards lets the same row download successfully. The face's path
        // is the storage root plus the language's font folder plus the family's folder.
        server.add("en", "Cabin_Regular.zip", FontTestSupport.familyZip(reader, "Cabin"));
        FontTestSupport.download(panel, "Cabin Regular");
        File face = new File(FileUtil.getExternalStoragePath() + FontLangType.getFontDirPath(FontLangType.EN), "Cabin/Regular.ttf");
        assertTrue(face.isFile());
        assertEquals(View.INVISIBLE, FontTestSupport.row(panel, "Cabin Regular").findViewById(R.id.btn_font_family_download).getVisibility());
        // The panel is dismissed and the reader settles, so the next open builds its rows again.
        panel.dismiss();
        ReaderTestSupport.settle(800);

        // Removing the installed face is enough for the reopened list to offer the download again.
        assertTrue(face.delete());
        panel = FontTestSupport.openFamilies(reader);
        assertEquals(View.VISIBLE, FontTestSupport.row(panel, "Cabin Regular").findViewById(R.id.btn_font_family_download).getVisibility());
    }
}
