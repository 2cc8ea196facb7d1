/*
 * Drives the reader's highlight and memo flow in Robolectric tests, standing in for the page
 * script and for native pen drawing. A test selects text, answerHighlight feeds back the script's
 * bounds and RANGE, the colour menu is tapped, and the stored rows are read back with pens. tapPen
 * and tapMemoIcon reach a pen's menu and its memo screen, and memo plays that screen and hands its
 * result back. ShadowPenWebView appends to the static DRAWN list whenever the reader redraws a
 * stored pen, and answerRedraw supplies the script's reply to such a redraw. Each step settles
 * before returning so the next step sees the reader's follow-up work.
 */
package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.database.DbHelper;
import com.calrovio.epub.reader.highlight.HighLightMemo;
import com.calrovio.epub.reader.highlight.PenLayer;
import com.calrovio.epub.store.order.ShelfTestSupport;
import com.calrovio.epub.stubs.ShadowReflowWebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Highlight, underline and memo steps: the page script's answer to the reader's highlight request,
 * the stored PEN_LIST rows, and what the reader hands the page when it draws stored pens again.
 */
public final class HighlightTestSupport {

    /** The range of "twice a day" in the first chapter's paragraph, as the page script reports it. */
    public static final String RANGE = "/4/4/1;15;/4/4/1;26";

    /** Calls the reader made to draw a stored pen in the page: key|colour|start|offset|end|offset. */
    public static final List<String> DRAWN = new ArrayList<String>();

    private HighlightTestSupport() {
    }

    /**
     * Records the reader's requests to draw stored pens (the page's native); the rest is the
     * shared reflow stand-in.
     */
    @Implements(className = "com.calrovio.epub.reader.epub.ReflowWebView", isInAndroidSdk = false)
    public static class ShadowPenWebView extends ShadowReflowWebView {
        /**
         * Replaces the native draw call: nothing is drawn, one DRAWN entry is added per call and 0
         * is returned. DRAWN is static and nothing here clears it, so a test that counts draws
         * clears it first.
         */
        @Implementation
        protected int jniCalrovioSetTextHighlight2(Object view, int type, int mode, String key1, String key, int color,
                String startNode, int startOffset, String endNode, int endOffset, int format, int style, int zero, String option) {
            DRAWN.add(key + "|" + color + "|" + startNode + "|" + startOffset + "|" + endNode + "|" + endOffset);
            return 0;
        }
    }

    /**
     * The page script's answer once it has marked the selection (kind 0 highlight, 1 memo): the
     * selected text, its rectangle, its range.
     */
    public static void answerHighlight(ReflowWebView page, String text, int kind) {
        // This is the fresh-selection answer: an empty key and a 0 where answerRedraw passes 1.
        // answerRedraw sends the same rectangle and RANGE, so a redrawn pen sits where the first
        // one did.
        ReaderTestSupport.bridge(page).ret_selectionPenBounds(0, text, "{{1,20,200},{100,130}};", "", kind, RANGE, "", "", 0, "", "");
        ReaderTestSupport.settle(300);
    }

    /** "twice a day" selected, highlighted from the selection menu and given the colour with this button id. */
    public static void highlight(ReflowWebView page, int colour) {
        // Order matters: the select step presses the highlight item, the script's answer then
        // makes the reader open the colour menu, and only after that can the colour button be
        // found in the latest popup.
        PopupTestSupport.select(page, "twice a day", R.id.pen_menu_highlight_insert);
        answerHighlight(page, "twice a day", 0);
        tapInLatestPopup(colour);
    }

    /**
     * Closes the latest popup (the colour menu) if any, then a finger's tap on the pen drawn at the
     * rectangle {@link #answerHighlight} gave; returns the menu that opens.
     */
    public static PopupWindow tapPen(ReflowWebView page) {
        // Dismissing first means that if the tap opens nothing, the latest popup is this closed
        // one and the assertion below fails, rather than passing on the old menu.
        PopupWindow open = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (open != null) {
            open.dismiss();
        }
        ReaderTestSupport.settle(300);
        // Down and up share one down time and one point, so the reader sees a tap with no movement
        // and no hold.
        long down = SystemClock.uptimeMillis();
        ShelfTestSupport.touch(page, down, MotionEvent.ACTION_DOWN, 60, 110);
        ShelfTestSupport.touch(page, down, MotionEvent.ACTION_UP, 60, 110);
        ReaderTestSupport.settle(500);
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue("no pen menu", menu != null && menu.isShowing());
        return menu;
    }

    /** Taps the memo icon the reader draws beside the first pen of its page. */
    public static void tapMemoIcon(ReflowWebView page) {
        // Only the first pen layer is searched, and the first child with a click listener is taken
        // as the memo icon, so pen views without a listener are passed over.
        ViewGroup pens = ((PenLayer) page.highlightManager.layers.get(0)).penContainer;
        for (int i = 0; i < pens.getChildCount(); i++) {
            if (pens.getChildAt(i).hasOnClickListeners()) {
                pens.getChildAt(i).performClick();
                ReaderTestSupport.settle(300);
                return;
            }
        }
        throw new AssertionError("no memo icon");
    }

    /**
     * The memo screen the reader started (request 1010) with text typed and the button with this
     * id pressed, and its result handed back to the reader.
     */
    public static Intent memo(ReflowBookOnePage reader, String text, int button) {
        // getNextStartedActivityForResult consumes the start, so a second memo call looks at the
        // next screen the reader started.
        ShadowActivity.IntentForResult started = shadowOf(reader).getNextStartedActivityForResult();
        assertEquals(HighLightMemo.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1010, started.requestCode);
        // Building from the started intent hands the reader's extras to the memo screen, and setup
        // runs it through creation to resumed.
        HighLightMemo memo = Robolectric.buildActivity(HighLightMemo.class, started.intent).setup().get();
        ReaderTestSupport.settle(300);
        // A null text leaves whatever the screen already put in the box.
        if (text != null) {
            ((EditText) memo.findViewById(R.id.memo_text)).setText(text);
        }
        memo.findViewById(button).performClick();
        ReaderTestSupport.settle(300);
        // The memo's own result code and data are handed back under the started intent, which
        // Robolectric maps to request 1010, as if the memo screen had finished.
        shadowOf(reader).receiveResult(started.intent, shadowOf(memo).getResultCode(), shadowOf(memo).getResultIntent());
        ReaderTestSupport.settle(300);
        // The started intent is returned so a test can check what the reader passed to the memo
        // screen.
        return started.intent;
    }

    /**
     * The page script's answer to the reader's request to draw a stored pen (kind 0 highlight, 1
     * memo) with this key: its rectangle, not stored again (mode 1).
     */
    public static void answerRedraw(ReflowWebView page, String key, int kind) {
        // Unlike answerHighlight, the key names the stored pen being drawn again.
        ReaderTestSupport.bridge(page).ret_selectionPenBounds(21, "twice a day", "{{1,20,200},{100,130}};", key, kind, RANGE, "", "", 1, "", "");
        ReaderTestSupport.settle(300);
    }

    /** Taps the button with this id in the latest popup window (the colour menu). */
    public static void tapInLatestPopup(int id) {
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue("no popup", menu != null && menu.isShowing());
        menu.getContentView().findViewById(id).performClick();
        ReaderTestSupport.settle(300);
    }

    /** The book's live pens: selection text | memo | anchor | offset | focus | offset | style (COL_2). */
    public static List<String> pens(Context context, String bookId) {
        List<String> rows = new ArrayList<String>();
        // Rows whose DELETE_YN is not 'N' are left out, and with no ORDER BY the rows come in the
        // table's own order; a null text column appears as the word null in the joined line.
        Cursor cursor = DbHelper.getInstance(context).rawQuery("SELECT SELECTION_TEXT, MEMO_TEXT, ANCHORNODE_ID, ANCHOROFFSET_VALUE,"
                + " FOCUSNODE_ID, FOCUSOFFSET_VALUE, COL_2 FROM PEN_LIST WHERE BOOK_ID = ? AND DELETE_YN = 'N'", new String[] {bookId});
        while (cursor.moveToNext()) {
            rows.add(cursor.getString(0) + "|" + cursor.getString(1) + "|" + cursor.getString(2) + "|" + cursor.getInt(3)
                    + "|" + cursor.getString(4) + "|" + cursor.getInt(5) + "|" + cursor.getString(6));
        }
        cursor.close();
        return rows;
    }
}
