/*
 * Tests the links in a one-page reader page, using the PopupTestSupport book. Taps are played with
 * PopupTestSupport.tapLink, which sends a touch and then reports the href through the bridge as
 * the page script would. The tests check internal jumps and the back and forward labels, a CFI
 * link, outside links leaving through an ACTION_VIEW intent after a confirm dialog, and the retry
 * toasts for malformed link values.
 */
package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.calrovio.epub.reader.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Links in a page of the one-page reader opened from the shelf. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ReaderLinkTest {

    @Test
    public void anInternalLinkJumpsToItsChapterAndTheHistoryWalksBackAndForward() throws Exception {
        ReflowBookOnePage reader = PopupTestSupport.openBook(3);
        PopupTestSupport.tapLink(reader.getCurrentWebView(), "file://" + PopupTestSupport.oebps(reader) + "/ch3.xhtml#quay");

        ReflowWebView page = reader.getCurrentWebView();
        // The jump loads ch3.xhtml as spine index 2 and keeps the fragment "quay" as the anchor to
        // show.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().baseUrl.endsWith("/OEBPS/ch3.xhtml"));
        assertEquals(2, page.pageState2.spineIndex);
        assertEquals("quay", page.currentPageInfo.anchorNodeId);
        // The page's part is played for 2 pages with the quay's range before the back label is
        // checked.
        PopupTestSupport.arrive(reader, 2, QUAY);
        TextView back = reader.findViewById(R.id.return_prev_page);
        assertEquals(View.VISIBLE, back.getVisibility());
        // The back label is formatted with a count of 1, one step back in the history.
        assertEquals(reader.getString(R.string.reflowbook_onepage_return_prev_page, 1), back.getText().toString());

        back.performClick();
        ReaderTestSupport.settle(300);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().baseUrl.endsWith("/OEBPS/ch1.xhtml"));
        assertEquals(0, page.pageState2.spineIndex);
        // Going back reloads ch1.xhtml at spine index 0, and the first lines are answered as the
        // shown range.
        PopupTestSupport.arrive(reader, 3, ReaderTestSupport.FIRST_LINES);

        // The way forward to the quay is kept; its label stays hidden while the back label offers
        // the same place.
        reader.findViewById(R.id.return_next_page).performClick();
        ReaderTestSupport.settle(300);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().baseUrl.endsWith("/OEBPS/ch3.xhtml"));
        assertEquals(2, page.pageState2.spineIndex);
    }

    /** The page script's position range of the quay paragraph, the third chapter's first line. */
    private static final String QUAY = "/4/2/1;0;/6/2/1;0";

    @Test
    public void aCfiLinkWhoseAssertionHoldsAColonKeepsTheReaderOpen() throws Exception {
        ReflowBookOnePage reader = PopupTestSupport.openBook(3);
        // The CFI's bracketed assertion holds a colon. The test checks only that the reader is
        // still open afterwards.
        PopupTestSupport.tapLink(reader.getCurrentWebView(), "file://" + PopupTestSupport.oebps(reader) + "/content.opf#epubcfi(/6/2!/4/6[tides:t1])");

        assertFalse(reader.isFinishing());
    }

    @Test
    public void outsideLinksLeaveThroughTheViewerAfterTheConfirmDialog() throws Exception {
        ReflowBookOnePage reader = PopupTestSupport.openBook(3);
        ReflowWebView page = reader.getCurrentWebView();
        // Each pair is the tapped href and the intent data expected. Every scheme passes through
        // unchanged except the books scheme, which becomes http with the same host and path.
        String[][] links = {
            {"http://tides.example.org/today", "http://tides.example.org/today"},
            {"https://tides.example.org/", "https://tides.example.org/"},
            {"mailto:keeper@tides.example.org", "mailto:keeper@tides.example.org"},
            {"tel:+441234567", "tel:+441234567"},
            {"itms-books://tides.example.org/book", "http://tides.example.org/book"},
        };
        for (String[] link : links) {
            PopupTestSupport.tapLink(page, link[0]);
            assertEquals(reader.getString(R.string.msg_external_link_open_outside_of_reader),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            // The positive button leads to an ACTION_VIEW intent. getNextStartedActivity consumes
            // it, so every pass of the loop sees only its own intent.
            PopupTestSupport.press(DialogInterface.BUTTON_POSITIVE);
            Intent view = shadowOf(reader).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(link[1], view.getDataString());
        }

        // Cancel leaves nothing started.
        PopupTestSupport.tapLink(page, links[0][0]);
        // The cancel button starts nothing, and the queue is empty because the loop already
        // consumed every intent.
        PopupTestSupport.press(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(reader).getNextStartedActivity());
    }

    @Test
    public void malformedLinkValuesGetTheirRetryMessages() throws Exception {
        ReflowBookOnePage reader = PopupTestSupport.openBook(3);
        ReflowWebView.ReflowJavaScriptInterface bridge = ReaderTestSupport.bridge(reader.getCurrentWebView());
        // Types 0, 1 and 2 map to the tel, URL and email messages in that order. Each toast is the
        // message, a newline and the value in parentheses, such as "(tel:12ab)".
        int[] messages = {R.string.msg_invalid_tel_retry, R.string.msg_invalid_url_retry, R.string.msg_invalid_email_retry};
        String[] values = {"tel:12ab", "http//tides", "keeper(at)tides"};
        for (int type = 0; type < 3; type++) {
            bridge.ret_invalid_input_tag_value(type, values[type]);
            ReaderTestSupport.settle(100);
            assertEquals(reader.getString(messages[type]) + "\n(" + values[type] + ")", ShadowToast.getTextOfLatestToast());
        }
    }
}
