/*
 * Checks that numeric authoring commands, sent through FixedTestSupport.authoring with a string
 * argument, steer an open fixed reader. The commands can turn pages, change the zoom, send back a
 * screenshot, open the table of contents, close the reader, or delete the page images and rebuild
 * them. Each test starts a reader from tapFixedBook and then sends commands. It checks the file
 * loaded in a page web view, the scale of the zoom view's first child, broadcasts and started
 * activities, or SPINE_LIST rows. The one-page reader runs in portrait and the two-page reader in
 * landscape.
 */
package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.database.DbHelper;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.stubs.ShadowFixedPageWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The authoring tool's commands drive the open fixed reader (broadcast refresh_authoring_book). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp", shadows = ShadowFixedPageWebView.class)
public class FixedLayoutAuthoringTest {

    @Test
    public void pageCommandsGoToTheirPage() throws Exception {
        // The book opens at p1.xhtml, spine index 0; its last page is p4.xhtml.
        FixedLayoutBookOnePage reader = FixedTestSupport.startOnePage(FixedTestSupport.tapFixedBook("none")).get();
        // Command 13 takes a one-based page number: "3" shows p3.xhtml, which is spine index 2.
        FixedTestSupport.authoring(reader, 13, "3");
        assertEquals("p3.xhtml", FixedTestSupport.file(reader.leftWebView));
        // Command 120 goes to the first page and 121 to the last; both ignore the empty argument.
        FixedTestSupport.authoring(reader, 120, "");
        assertEquals("p1.xhtml", FixedTestSupport.file(reader.leftWebView));
        FixedTestSupport.authoring(reader, 121, "");
        assertEquals("p4.xhtml", FixedTestSupport.file(reader.leftWebView));
        // Command 12 takes a path; here the leading ../ and the #top fragment still land on the
        // spine entry p2.xhtml.
        FixedTestSupport.authoring(reader, 12, "../p2.xhtml#top");
        assertEquals("p2.xhtml", FixedTestSupport.file(reader.leftWebView));
        // A page number past the end does not fail: 9 lands on the last page, spine index 3.
        FixedTestSupport.authoring(reader, 13, "9");
        assertEquals("p4.xhtml", FixedTestSupport.file(reader.leftWebView));
        assertEquals(3, reader.bookInfo.spineIndex);
    }

    @Test
    public void zoomScreenshotListAndCloseCommands() throws Exception {
        FixedLayoutBookOnePage reader = FixedTestSupport.startOnePage(FixedTestSupport.tapFixedBook("none")).get();
        FixedZoomViewOnePage zoom = reader.findViewById(R.id.screen_zoom);
        // Each 122 raises the scale by 0.5 from 1.0, so two give 2.0; 123 steps back 0.5 to 1.5.
        FixedTestSupport.authoring(reader, 122, "");
        FixedTestSupport.authoring(reader, 122, "");
        assertEquals(2.0f, zoom.getChildAt(0).getScaleX(), 0.01f);
        FixedTestSupport.authoring(reader, 123, "");
        assertEquals(1.5f, zoom.getChildAt(0).getScaleX(), 0.01f);

        // The receiver is registered before command 14 so that the reader's reply on
        // "authoring_tool" is caught.
        List<Intent> answers = new ArrayList<Intent>();
        reader.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, new IntentFilter("authoring_tool"));
        // Command 14 takes a screen id, writes a screenshot file and answers with one broadcast
        // that echoes the command, the id and the file path; the file must be non-empty.
        FixedTestSupport.authoring(reader, 14, "screen-7");
        assertEquals(1, answers.size());
        assertEquals(14, answers.get(0).getIntExtra("br_authoring_command", 0));
        assertEquals("screen-7", answers.get(0).getStringExtra("br_screen_id"));
        assertTrue(new File(answers.get(0).getStringExtra("br_screen_path")).length() > 0);

        // Command 135 starts FixedTocList with the command code as an extra and stores 1 as the
        // table of contents' last button click.
        FixedTestSupport.authoring(reader, 135, "");
        Intent list = shadowOf(reader).getNextStartedActivity();
        assertEquals(FixedTocList.class.getName(), list.getComponent().getClassName());
        assertEquals(135, list.getIntExtra("intent_authoring_gubun", 0));
        assertEquals(1, PreferenceStore.getTocLastButtonClick(reader));

        // Command 10 finishes the reader.
        FixedTestSupport.authoring(reader, 10, "");
        assertTrue(reader.isFinishing());
    }

    @Test
    public void theDeleteCommandDropsThePageImagesAndTheSpineDataAndStartsThemAgain() throws Exception {
        // startOnePageWithImages lets the page-image run finish first, so before the delete every
        // page has an image file and a complete spine row.
        FixedLayoutBookOnePage reader = FixedTestSupport.startOnePageWithImages(FixedTestSupport.tapFixedBook("none")).get();
        File images = new File(reader.bookInfo.opfDir + "/k01320cgiceestd71ebf2nd");
        assertEquals(FixedTestSupport.PAGES.length, images.list().length);
        assertEquals(FixedTestSupport.PAGES.length, completeRows(reader));

        // The engine is left loading the first page again, so the new run stops there.
        FixedPageWebView run = reader.findViewById(R.id.fixed_page_webview);
        shadowOf(run).performNoPageLoadClientCallbacks();
        // Command 200 must empty the image folder, clear every COMPLETE_YN flag and start the run
        // over; both the run's web view and the visible page end on p1.
        FixedTestSupport.authoring(reader, 200, "");
        // The folder passes if it is either gone or empty.
        assertFalse(images.exists() && images.list().length > 0);
        assertEquals(0, completeRows(reader));
        assertEquals("p1.xhtml", FixedTestSupport.file(run));
        assertEquals("p1.xhtml", FixedTestSupport.file(reader.leftWebView));
    }

    @Test
    @Config(qualifiers = "w891dp-h411dp-land")
    public void theTwoPageReaderTakesThePageAndZoomCommands() throws Exception {
        // With spread "auto" in landscape, the book opens in the two-page reader.
        FixedLayoutBook reader = FixedTestSupport.startTwoPage(FixedTestSupport.tapFixedBook("auto")).get();
        // Page 3 shows as the right half of the spread p2/p3, so spreads are p1 alone on the
        // right, then p2/p3, then p4 alone on the left.
        FixedTestSupport.authoring(reader, 13, "3");
        assertEquals("p2.xhtml", FixedTestSupport.file(reader.webViewLeft));
        assertEquals("p3.xhtml", FixedTestSupport.file(reader.webViewRight));
        FixedTestSupport.authoring(reader, 121, "");
        assertEquals("p4.xhtml", FixedTestSupport.file(reader.webViewLeft));
        FixedTestSupport.authoring(reader, 120, "");
        assertEquals("p1.xhtml", FixedTestSupport.file(reader.webViewRight));
        // The first spread, with p1 on the right, has spine index 0.
        assertEquals(0, reader.bookInfo.spineIndex);

        FixedZoomView zoom = reader.findViewById(R.id.screen_zoom);
        // Here one 122 from 1.0 gives 1.5, and 123 returns to 1.0.
        FixedTestSupport.authoring(reader, 122, "");
        assertEquals(1.5f, zoom.getChildAt(0).getScaleX(), 0.01f);
        FixedTestSupport.authoring(reader, 123, "");
        assertEquals(1.0f, zoom.getChildAt(0).getScaleX(), 0.01f);
    }

    /** The book's spine rows whose page image the run has written. */
    private static int completeRows(FixedLayoutBookOnePage reader) {
        // COUNT(*) always yields one row, so moveToFirst needs no check; the cursor is closed
        // before the count is returned.
        Cursor cursor = DbHelper.getInstance(reader).rawQuery("SELECT COUNT(*) FROM SPINE_LIST WHERE BOOK_ID = ? AND COMPLETE_YN = 'Y'",
                new String[] {reader.bookInfo.bookId});
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }
}
