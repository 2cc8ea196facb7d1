/*
 * Checks highlights in the one-page reader. Each test opens book 3 through PopupTestSupport and
 * makes a highlight with HighlightTestSupport. It then checks three things: the stored pen strings
 * read back through HighlightTestSupport.pens, the PenLayer objects in the page's
 * highlightManager, and the static DRAWN list that the shadow web view fills. Every expected pen
 * string has pipe-separated fields: the selected text, the memo, the start path and offset, the
 * end path and offset, and last a style;number pair whose first number matches the layer's
 * highlightStyle in the asserts.
 */
package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.highlight.PenLayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Highlights in the one-page reader opened from the shelf: made from the selection menu, stored with their colour, sent to the page again. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp", shadows = HighlightTestSupport.ShadowPenWebView.class)
public class ReaderHighlightTest {

    /**
     * DRAWN is a static list that outlives each test, so it is emptied first; otherwise the
     * exact-list assertion in the reopen test would also see entries from earlier tests.
     */
    @Before
    public void clear() {
        HighlightTestSupport.DRAWN.clear();
    }

    @Test
    public void highlightFromTheSelectionMenuIsStoredWithTheColourPickedThenRecoloured() throws Exception {
        ReflowBookOnePage reader = PopupTestSupport.openBook(3);
        ReflowWebView page = reader.getCurrentWebView();
        String bookId = page.pageState2.bookId;
        HighlightTestSupport.highlight(page, R.id.pen_menu_highlight_color_blue);
        // After a blue highlight there is one pen with an empty memo field, and its style field
        // matches the layer's highlightStyle of 2 asserted on the next line.
        assertEquals(Arrays.asList("twice a day||/4/4/1|15|/4/4/1|26|2;0"), HighlightTestSupport.pens(reader, bookId));
        assertEquals(2, ((PenLayer) page.highlightManager.layers.get(0)).highlightStyle);

        // Recolouring happens in place: the list still holds one entry with the same text and
        // range, and only the final style;number pair changes.
        HighlightTestSupport.tapInLatestPopup(R.id.pen_menu_highlight_color_underline);
        assertEquals(Arrays.asList("twice a day||/4/4/1|15|/4/4/1|26|100;1"), HighlightTestSupport.pens(reader, bookId));
        HighlightTestSupport.tapInLatestPopup(R.id.pen_menu_highlight_color_strikethrough);
        assertEquals(Arrays.asList("twice a day||/4/4/1|15|/4/4/1|26|200;2"), HighlightTestSupport.pens(reader, bookId));
        assertEquals(200, ((PenLayer) page.highlightManager.layers.get(0)).highlightStyle);
    }

    @Test
    public void highlightIsPaintedOverThePageInItsColour() throws Exception {
        ReflowBookOnePage reader = PopupTestSupport.openBook(3);
        ReflowWebView page = reader.getCurrentWebView();
        HighlightTestSupport.highlight(page, R.id.pen_menu_highlight_color_blue);
        ViewGroup pens = ((PenLayer) page.highlightManager.layers.get(0)).penContainer;
        // A non-zero width shows the pen view was laid out; a zero-size child would draw nothing
        // and make the paint check below meaningless.
        assertNotEquals(0, pens.getChildAt(0).getWidth());

        final List<Integer> painted = new ArrayList<Integer>();
        // This anonymous Canvas records every drawColor call, so the test can tell that the pen
        // container filled once with a real colour without needing a bitmap.
        pens.draw(new Canvas() {
            @Override
            public void drawColor(int colour) {
                painted.add(colour);
            }
        });
        // The container must fill exactly once, and with a colour other than transparent.
        assertEquals(1, painted.size());
        assertNotEquals(Color.TRANSPARENT, (int) painted.get(0));
    }

    @Test
    public void storedHighlightIsSentToThePageWithItsColourWhenTheBookReopens() throws Exception {
        ReflowBookOnePage reader = PopupTestSupport.openBook(3);
        ReflowWebView page = reader.getCurrentWebView();
        HighlightTestSupport.highlight(page, R.id.pen_menu_highlight_color_pink);
        String key = page.bookmarkList.get(0).uuid;
        // The first reader is finished and given time to settle, so the stored highlight has to
        // come back from storage and not from the live page.
        reader.finish();
        ReaderTestSupport.settle(500);

        // Cleared again so that only the draws made while the book reopens are counted.
        HighlightTestSupport.DRAWN.clear();
        ReflowBookOnePage again = ReaderTestSupport.startReader(ReaderTestSupport.tapBook(ReaderTestSupport.startShelf(), PopupTestSupport.TITLE)).get();
        PopupTestSupport.arrive(again, 3, ReaderTestSupport.FIRST_LINES);
        // DRAWN entries are formed as the pen uuid, then page 3, then the range; RANGE keeps its
        // fields apart with semicolons, so they are swapped for pipes to match that form.
        assertEquals(Arrays.asList(key + "|3|" + HighlightTestSupport.RANGE.replace(';', '|')), HighlightTestSupport.DRAWN);
    }

    @Test
    public void tappedHighlightIsRecolouredThenDeletedFromItsMenu() throws Exception {
        ReflowBookOnePage reader = PopupTestSupport.openBook(3);
        ReflowWebView page = reader.getCurrentWebView();
        String bookId = page.pageState2.bookId;
        HighlightTestSupport.highlight(page, R.id.pen_menu_highlight_color_yellow);

        // Tapping an existing pen opens a menu that, unlike the one for a new selection, is
        // expected to show the delete item.
        PopupWindow menu = HighlightTestSupport.tapPen(page);
        assertEquals(View.VISIBLE, menu.getContentView().findViewById(R.id.pen_menu_highlight_delete).getVisibility());
        menu.getContentView().findViewById(R.id.pen_menu_highlight_insert).performClick();
        ReaderTestSupport.settle(300);
        HighlightTestSupport.tapInLatestPopup(R.id.pen_menu_highlight_color_green);
        // Green gives style 1 with 0 after the semicolon, and the range stays the same.
        assertEquals(Arrays.asList("twice a day||/4/4/1|15|/4/4/1|26|1;0"), HighlightTestSupport.pens(reader, bookId));

        HighlightTestSupport.tapPen(page).getContentView().findViewById(R.id.pen_menu_highlight_delete).performClick();
        ReaderTestSupport.settle(300);
        // Deleting must clear the pen from storage, its PenLayer and its bookmark entry alike;
        // checking only one of these would miss a pen that is still half there.
        assertEquals(Arrays.asList(), HighlightTestSupport.pens(reader, bookId));
        assertEquals(0, page.highlightManager.layers.size());
        assertEquals(0, page.bookmarkList.size());
    }

    @Test
    public void tappedHighlightIsRecolouredNotTheMemoMadeAfterIt() throws Exception {
        ReflowBookOnePage reader = PopupTestSupport.openBook(3);
        ReflowWebView page = reader.getCurrentWebView();
        HighlightTestSupport.highlight(page, R.id.pen_menu_highlight_color_yellow);
        // The colour popup left open by the first highlight is closed, so the memo flow opens its
        // own popup and later latest-popup lookups do not find the stale one.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        PopupTestSupport.select(page, "the quay", R.id.pen_menu_memo);
        HighlightTestSupport.memo(reader, "Granite", R.id.memo_save);
        // Returns bounds through the bridge for the memo's selection, at "/4/4/2" offsets 5 to 13,
        // so the second pen gets its own layer after the first.
        ReaderTestSupport.bridge(page).ret_selectionPenBounds(0, "the quay", "{{1,20,200},{300,330}};", "", 1, "/4/4/2;5;/4/4/2;13", "", "", 0, "", "");
        ReaderTestSupport.settle(300);

        HighlightTestSupport.tapPen(page).getContentView().findViewById(R.id.pen_menu_highlight_insert).performClick();
        ReaderTestSupport.settle(300);
        HighlightTestSupport.tapInLatestPopup(R.id.pen_menu_highlight_color_blue);
        // Only the tapped highlight takes blue's style 2; the memo pen made after it keeps 0;0,
        // which shows the tap is resolved to the right pen and not to the newest one.
        assertEquals(Arrays.asList("twice a day||/4/4/1|15|/4/4/1|26|2;0", "the quay|Granite|/4/4/2|5|/4/4/2|13|0;0"),
                HighlightTestSupport.pens(reader, page.pageState2.bookId));
        assertEquals(2, ((PenLayer) page.highlightManager.layers.get(0)).highlightStyle);
        assertEquals(0, ((PenLayer) page.highlightManager.layers.get(1)).highlightStyle);
    }
}
