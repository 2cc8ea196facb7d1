/*
 * Sends the two-page reader the broadcasts it listens for and checks what each changes. It covers
 * the page number under the spread once pagination is marked finished, and the search query after
 * a search broadcast.
 */
package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.database.DbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The broadcasts the two-page reader registers reach it and change what it shows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w891dp-h411dp-land")
public class ReflowTwoPageBroadcastTest {

    @Test
    public void paginationAndSearchBroadcastsReachTheReader() throws Exception {
        ReflowBookTwoPage reader = TwoPageTestSupport.openTestBook();
        TextView center = reader.findViewById(R.id.display_page_number_center);
        assertEquals("", center.getText().toString());

        // The book's pagination has finished: the spine rows hold their page totals (3, 2, 2).
        DbHelper.getInstance(reader).execSQL("UPDATE SPINE_LIST SET COMPLETE_YN = 'Y', TOTAL_PAGE = CASE SPINE_INDEX WHEN 0 THEN 3 ELSE 2 END,"
                + " DISTANCE_PAGE = CASE SPINE_INDEX WHEN 0 THEN 0 WHEN 1 THEN 3 ELSE 5 END");
        // All four broadcasts are sent before one settle, so the reader handles them together
        // before the label is read.
        reader.sendBroadcast(new Intent("spine_pagenation_completed"));
        reader.sendBroadcast(new Intent("pagenation_completed"));
        reader.sendBroadcast(new Intent("pagenation_mathml_changed").putExtra("total", 7).putExtra("current", 1));
        reader.sendBroadcast(new Intent("page"));
        ReaderTestSupport.settle(500);
        // The pages are counted again: the spread's page of the book's seven shows below it.
        assertEquals("1 / 7", center.getText().toString());

        // The search text travels under br_search_text, and the long settle gives the search time
        // to start before the query is read.
        reader.sendBroadcast(new Intent("start_text_search").putExtra("br_search_text", "keeper"));
        ReaderTestSupport.settle(2500);
        assertEquals("keeper", reader.searchView.query);
    }
}
