/*
 * Sends the broadcast actions the scroll reader listens for, and checks what each one changes. It
 * checks the seek bar's range after page counts are reread, the search web view working through
 * every chapter, and the calls that reach the host listener held in SyncRegistry. Page counts are
 * written straight into SPINE_LIST rows before their broadcast. The search callbacks and the
 * script answers are given by hand. Static flags and the listener set for the sync step are reset
 * in finally, so later tests do not inherit them.
 */
package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;

import com.calrovio.epub.lib.callbacks.ZoomListener;
import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.lib.state.SyncRegistry;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.custom.VerticalSeekBar;
import com.calrovio.epub.reader.database.DbHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The pagination and search broadcasts the scroll reader registers for, sent as the pagination and
 * the search list send them: the reader rereads the counted pages into its seek bar, runs the search
 * and reports its end, and hands the pagination progress to the embedding host's listener.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ReflowScrollBroadcastTest {

    @Test
    public void paginationAndSearchBroadcastsReachTheReader() throws Exception {
        ReflowBookScrollPage reader = ScrollTestSupport.openTestBook(3);
        VerticalSeekBar bar = reader.findViewById(R.id.move_seekbar);
        // The bar's max is 300 before any counts are read. After six screens are reread it is 600,
        // which is 100 steps per screen.
        assertEquals(300, bar.getMax());

        // The pagination has counted the book's screens (3, 2 and 1) and stored them: "page" makes
        // the reader read them back, and the seek bar then runs over the book's six screens.
        int[][] counted = {{3, 0}, {2, 3}, {1, 5}};
        for (int spine = 0; spine < counted.length; spine++) {
            ContentValues values = new ContentValues();
            values.put("TOTAL_PAGE", counted[spine][0]);
            values.put("DISTANCE_PAGE", counted[spine][1]);
            values.put("COMPLETE_YN", "Y");
            // Rows are matched by the book id and the spine index as text, one update per chapter.
            DbHelper.getInstance(reader).update("SPINE_LIST", values, "BOOK_ID = ? AND SPINE_INDEX = ?",
                    new String[] {ScrollTestSupport.bookId(), String.valueOf(spine)});
        }
        reader.sendBroadcast(new Intent("page"));
        ReaderTestSupport.settle(500);
        assertEquals(600, bar.getMax());
        assertEquals(6, reader.getActiveWebView().getBookTotalPage());

        // The search list's request: the reader's search view goes through the chapters (the
        // script finds nothing in them), then the reader broadcasts the search's end.
        reader.sendBroadcast(new Intent("start_text_search").putExtra("br_search_text", "storm"));
        ReaderTestSupport.settle(1500);
        SearchWebView search = reader.searchWebView;
        // Chapters are answered in order: the load callback first, then an empty search result.
        // The next iteration's assertion shows the search view has moved on to the next file.
        for (String file : new String[] {"ch1.xhtml", "ch2.xhtml", "ch3.xhtml"}) {
            assertTrue(shadowOf(search).getLastLoadDataWithBaseURL().baseUrl.endsWith("/OEBPS/" + file));
            shadowOf(search).performSuccessfulPageLoadClientCallbacks();
            ReaderTestSupport.settle(100);
            ((SearchTextJavaScriptInterface) shadowOf(search).getJavascriptInterface("CALROVIO_Android")).ret_search_text("");
            ReaderTestSupport.settle(100);
        }
        assertEquals("storm", search.query);
        List<String> sent = new ArrayList<String>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            sent.add(intent.getAction());
        }
        assertTrue(sent.toString(), sent.contains("end_text_search"));

        // The pagination's progress goes to the host's listener while the host has sync on.
        List<String> heard = new ArrayList<String>();
        // The listener records each call as text, so both the order and the values can be compared
        // at the end.
        SyncRegistry.connectionSyncer = new ZoomListener() {
            public void onZoomRegion(String title, int page, int total, int spinePage, int spineTotal) {
                heard.add("page " + page + "/" + total);
            }
            public void onZoomChanged(float percent) {
                heard.add("progress " + percent);
            }
            public void onZoomReset() {
                heard.add("spine done");
            }
        };
        AppConfig2.syncEnabled = true;
        ReaderState.isNightMode = true;
        // The finally block clears sync, night mode and the listener even when a broadcast throws.
        try {
            // current 3 of total 12 reaches the listener as onZoomChanged with 25.0.
            reader.sendBroadcast(new Intent("pagenation_mathml_changed").putExtra("total", 12).putExtra("current", 3));
            reader.sendBroadcast(new Intent("spine_pagenation_completed"));
            reader.sendBroadcast(new Intent("pagenation_completed"));
            ReaderTestSupport.settle(300);
        } finally {
            AppConfig2.syncEnabled = false;
            ReaderState.isNightMode = false;
            SyncRegistry.connectionSyncer = null;
        }
        // Only the progress and the spine completion arrive; pagenation_completed adds no call to
        // this listener.
        assertEquals(List.of("progress 25.0", "spine done"), heard);
    }
}
