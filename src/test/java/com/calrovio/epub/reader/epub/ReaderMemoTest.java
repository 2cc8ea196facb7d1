/*
 * Writes a memo on the selected words "twice a day" and follows it through the book's stored pens,
 * the memo screen's extras, the page's bookmark list and highlight layers, and finally the shelf's
 * notes export. writeMemo selects the text, saves the memo, then replies for the page's script
 * with a mark of kind 1. The stored row holds the selected text, the memo, the start and end paths
 * with their offsets, and a last field that the tests compare as a whole. Edits reopen the memo
 * from its icon; a recolour after reopening the book must keep the memo in the export.
 */
package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.highlight.PenLayer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Memos in the one-page reader opened from the shelf: written on the memo screen, stored with the selection, shown, edited, deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ReaderMemoTest {

    /** A memo written on the selection: the memo screen (request 1010), then the page's mark of kind 1. */
    private static ReflowWebView writeMemo(ReflowBookOnePage reader, String text) {
        ReflowWebView page = reader.getCurrentWebView();
        PopupTestSupport.select(page, "twice a day", R.id.pen_menu_memo);
        Intent opened = HighlightTestSupport.memo(reader, text, R.id.memo_save);
        // A new memo is opened with intent_new_memo true, and intent_memo_text holds the selected
        // words, not the memo text.
        assertEquals(true, opened.getBooleanExtra("intent_new_memo", false));
        assertEquals("twice a day", opened.getStringExtra("intent_memo_text"));
        HighlightTestSupport.answerHighlight(page, "twice a day", 1);
        return page;
    }

    @Test
    public void memoIsStoredWithTheSelectionShownAgainEditedAndDeleted() throws Exception {
        ReflowBookOnePage reader = PopupTestSupport.openBook(3);
        ReflowWebView page = writeMemo(reader, "Check the almanac");
        String bookId = page.pageState2.bookId;
        // Offsets 15 to 26 span 11 characters, the length of "twice a day", within one node
        // /4/4/1.
        assertEquals(Arrays.asList("twice a day|Check the almanac|/4/4/1|15|/4/4/1|26|0;0"), HighlightTestSupport.pens(reader, bookId));

        HighlightTestSupport.tapMemoIcon(page);
        Intent opened = HighlightTestSupport.memo(reader, "Check the almanac for spring tides", R.id.memo_save);
        // When editing, the memo screen receives the stored memo text, and intent_pen_pk holds the
        // bookmark's uuid, so saving rewrites that row instead of adding one.
        assertEquals("Check the almanac", opened.getStringExtra("intent_memo_text"));
        assertEquals(page.bookmarkList.get(0).uuid, opened.getStringExtra("intent_pen_pk"));
        assertEquals(Arrays.asList("twice a day|Check the almanac for spring tides|/4/4/1|15|/4/4/1|26|0;0"),
                HighlightTestSupport.pens(reader, bookId));

        HighlightTestSupport.tapMemoIcon(page);
        HighlightTestSupport.memo(reader, null, R.id.memo_delete);
        // Delete removes the stored row and the page's highlight layer.
        assertEquals(Arrays.asList(), HighlightTestSupport.pens(reader, bookId));
        assertEquals(0, page.highlightManager.layers.size());
    }

    @Test
    public void memoSavedEmptyLeavesAPlainHighlight() throws Exception {
        ReflowBookOnePage reader = PopupTestSupport.openBook(3);
        ReflowWebView page = writeMemo(reader, "Check the almanac");

        HighlightTestSupport.tapMemoIcon(page);
        HighlightTestSupport.memo(reader, "", R.id.memo_save);
        // Saving an empty memo keeps the row with an empty memo field, so the words stay
        // highlighted.
        assertEquals(Arrays.asList("twice a day||/4/4/1|15|/4/4/1|26|0;0"), HighlightTestSupport.pens(reader, page.pageState2.bookId));
        // Both the bookmark's kind and the layer's drawMode go back to 0.
        assertEquals(0, page.bookmarkList.get(0).kind);
        assertEquals(0, ((PenLayer) page.highlightManager.layers.get(0)).drawMode);
    }

    @Test
    public void memoRecolouredAfterTheBookReopensIsStillExportedAsAMemo() throws Exception {
        ReflowBookOnePage reader = PopupTestSupport.openBook(3);
        // The uuid is read before the reader finishes, because after reopening it is the only key
        // that ties the page's redraw to the stored pen.
        String key = writeMemo(reader, "Check the almanac").bookmarkList.get(0).uuid;
        reader.finish();
        ReaderTestSupport.settle(500);

        ReflowBookOnePage again = ReaderTestSupport.startReader(ReaderTestSupport.tapBook(ReaderTestSupport.startShelf(), PopupTestSupport.TITLE)).get();
        ReflowWebView page = PopupTestSupport.arrive(again, 3, ReaderTestSupport.FIRST_LINES);
        // Replies as the page's script would, redrawing the stored pen with kind 1 so that it can
        // be tapped.
        HighlightTestSupport.answerRedraw(page, key, 1);
        HighlightTestSupport.tapPen(page).getContentView().findViewById(R.id.pen_menu_highlight_insert).performClick();
        ReaderTestSupport.settle(300);
        HighlightTestSupport.tapInLatestPopup(R.id.pen_menu_highlight_color_blue);
        // Only the first number of the last field changes, from 0 to 2; the memo text stays.
        assertEquals(Arrays.asList("twice a day|Check the almanac|/4/4/1|15|/4/4/1|26|2;0"), HighlightTestSupport.pens(again, page.pageState2.bookId));

        again.findViewById(R.id.top_menu_home).performClick();
        ReaderTestSupport.settle(300);
        String text = FontTestSupport.exportNotes(ReaderTestSupport.startShelf());
        // The export still labels the pen as a memo and shows its new colour, blue.
        assertEquals("Book: {{" + PopupTestSupport.TITLE + "}} {{Bo Marsh}} {{}}\n\nLow Water\n\n"
                + "Memo:blue {{twice a day}} {{Check the almanac}}\n\n", text);
    }
}
