/*
 * Tests the footnote popup that a noteref tap opens on the PopupTestSupport book.
 * FontTestSupport.tapNoteref plays the tap and returns the FootnotePopup. The note's WebView is
 * then read through its last loadDataWithBaseURL. Through ShadowFootnoteWebView the test gives the
 * note a content height and reports the load as finished, as the WebView would. The page's
 * dragMode is expected to be on while the popup is open and off after it closes.
 */
package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.main.WebviewFootnoteMain;
import com.calrovio.epub.stubs.ShadowFootnoteWebView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/** A footnote link (epub:type noteref) in the one-page reader opens the note in FootnotePopup. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp", shadows = ShadowFootnoteWebView.class)
public class ReaderFootnoteTest {

    @Test
    public void aNoterefLinkOpensTheNoteInThePopupAndItsButtonClosesIt() throws Exception {
        ReflowBookOnePage reader = PopupTestSupport.openBook(3);
        ReflowWebView page = reader.getCurrentWebView();
        // The href is an absolute file URL to the notes file with fragment n1, the form the page
        // script reports for the chapter's noteref.
        String href = "file://" + PopupTestSupport.oebps(reader) + "/notes.xhtml#n1";

        FootnotePopup popup = FontTestSupport.tapNoteref(page, href);
        WebviewFootnoteMain note = popup.popupView.findViewById(R.id.footnote_webview);
        String shown = shadowOf(note).getLastLoadDataWithBaseURL().data;
        assertTrue(shown, shown.contains("Tides follow the moon."));
        // The popup's content holds only the note, with none of the chapter's text.
        assertFalse(shown, shown.contains("twice a day"));
        ((ShadowFootnoteWebView) Shadow.extract(note)).setContentHeight(60);
        shadowOf(note).getWebViewClient().onPageFinished(note, shadowOf(note).getLastLoadDataWithBaseURL().baseUrl);
        ReaderTestSupport.settle(600);

        assertTrue(popup.isShowing());
        // The popup's title is the noteref link's own text, "1".
        assertEquals("1", ((TextView) popup.popupView.findViewById(R.id.footnote_title)).getText().toString());
        assertTrue(page.dragMode);
        popup.popupView.findViewById(R.id.footnote_close).performClick();
        ReaderTestSupport.settle(300);
        assertFalse(popup.isShowing());
        assertFalse(page.dragMode);
    }

    @Test
    public void aNoterefToTheSecondOfThreeNotesShowsThatNoteOnly() throws Exception {
        ReflowBookOnePage reader = PopupTestSupport.openBook(3);
        String notes = PopupTestSupport.oebps(reader) + "/notes.xhtml";
        // The notes file is overwritten with three asides that have no epub:type, so the aside is
        // picked by the fragment's id alone.
        Files.write(Paths.get(notes), ("<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>Notes</title></head><body><aside id=\"fn1\">"
                + "<p>Spring tides.</p></aside><aside id=\"fn2\"><p>Neap tides.</p></aside><aside id=\"fn3\"><p>King tides.</p></aside></body></html>")
                .getBytes(StandardCharsets.UTF_8));

        FootnotePopup popup = FontTestSupport.tapNoteref(reader.getCurrentWebView(), "file://" + notes + "#fn2");
        WebviewFootnoteMain note = popup.popupView.findViewById(R.id.footnote_webview);
        String shown = shadowOf(note).getLastLoadDataWithBaseURL().data;
        // Only the aside with id fn2 is kept inside the body.
        assertTrue(shown, shown.contains("<body><aside id=\"fn2\"><p>Neap tides.</p></aside></body>"));
    }
}
