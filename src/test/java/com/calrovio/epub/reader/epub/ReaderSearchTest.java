/*
 * Checks the text search list that the reader starts from its menu. It covers a query typed into
 * the box, the search script's per-chapter answers played on the reader, the progress and
 * no-result views, the rows in reading order, and what a tapped hit stores and returns. Opened a
 * second time, the list shows the last search's hits and query again without a new query.
 */
package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.model.SearchResult;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The reader's search button opens TextSearchList (request 200); a query goes to the reader,
 * whose search view loads the chapters one by one (the page script's hits are played here), and
 * the list shows the hits per chapter in reading order. A tapped hit takes the reader there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ReaderSearchTest {

    /**
     * These are canned script answers. Each record ends in '=', and HIT_CH3 holds two of them,
     * matching the two ch3 rows below. The hit text is percent-encoded, and the list shows it
     * decoded.
     */
    static final String HIT_CH1 = "0;0;0;/4/4/1;4;/4/4/1;8;The%20tide%20rose%20over%20the%20quay;4=";
    /**
     * The long hit comes first in these records, yet the list shows Low Water first, so the list
     * orders a chapter's hits itself.
     */
    static final String HIT_CH3 = "0;40;0;/4/6/1;15;/4/6/1;19;At%20low%20water%20the%20tide%20left;17="
            + "0;0;0;/4/2/1;4;/4/2/1;8;Low%20Water;4=";

    @Test
    public void hitsInTwoChaptersAreListedAndATappedHitOpensItsChapter() throws Exception {
        ReflowBookOnePage reader = ListsTestSupport.openBook();
        TextSearchList search = ListsTestSupport.startFromMenu(reader, R.id.top_menu_search, 200, TextSearchList.class);
        ListsTestSupport.search(search, "tide");
        View progress = search.findViewById(R.id.text_search_progress);
        // The progress view is showing from the query onward, before any chapter has answered.
        assertEquals(View.VISIBLE, progress.getVisibility());
        ListsTestSupport.answerSearch(reader, "ch1.xhtml", HIT_CH1);
        // An empty answer stands for a chapter without hits.
        ListsTestSupport.answerSearch(reader, "ch2.xhtml", "");
        ListsTestSupport.answerSearch(reader, "ch3.xhtml", HIT_CH3);
        ReaderTestSupport.settle(300);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.result_message).getVisibility());
        ListView list = search.findViewById(R.id.text_search_listview);
        assertEquals(List.of("The tide rose over the quay", "Low Water", "At low water the tide left"),
                ListsTestSupport.rows(list, R.id.selection_text));

        // Row 2 is the ch3 hit shown last. Tapping it finishes the list and stores 2 as the chosen
        // position.
        ListsTestSupport.tapRow(list, 2);
        assertTrue(search.isFinishing());
        assertEquals(2, PreferenceStore.getSearchTextPos(search));
        ListsTestSupport.returnResult(reader, search, 200);
        // Returning the result to the reader makes it open the hit's chapter.
        assertEquals("ch3.xhtml", ListsTestSupport.shownFile(reader));

        // Opened again (the reader sends no query), the list shows the last search's hits with
        // the tapped one marked, and its query in the box.
        ReaderTestSupport.loadCurrentPage(reader, 3);
        // The ch3 page was first played as loaded, three pages long, so the reader is on a loaded
        // page when its menu opens the list again.
        search = ListsTestSupport.startFromMenu(reader, R.id.top_menu_search, 200, TextSearchList.class);
        list = search.findViewById(R.id.text_search_listview);
        assertEquals("tide", ((EditText) search.findViewById(R.id.text_search)).getText().toString());
        assertEquals(3, list.getCount());
        // Only the row whose index was stored is marked as selected.
        assertTrue(((SearchResult) list.getItemAtPosition(2)).selected);
        assertFalse(((SearchResult) list.getItemAtPosition(0)).selected);
    }

    @Test
    public void aQueryWithoutHitsShowsTheNoResultMessage() throws Exception {
        ReflowBookOnePage reader = ListsTestSupport.openBook();
        TextSearchList search = ListsTestSupport.startFromMenu(reader, R.id.top_menu_search, 200, TextSearchList.class);
        ListsTestSupport.search(search, "whale");
        // All three chapters answer empty, so the list ends with no rows and shows the no-result
        // text.
        ListsTestSupport.answerSearch(reader, "ch1.xhtml", "");
        ListsTestSupport.answerSearch(reader, "ch2.xhtml", "");
        ListsTestSupport.answerSearch(reader, "ch3.xhtml", "");
        ReaderTestSupport.settle(300);
        assertEquals(View.GONE, search.findViewById(R.id.text_search_progress).getVisibility());
        assertEquals(View.VISIBLE, search.findViewById(R.id.result_message).getVisibility());
        assertEquals(search.getString(R.string.reader_search_no_result), ((TextView) search.findViewById(R.id.result_message)).getText().toString());
        assertEquals(0, ((ListView) search.findViewById(R.id.text_search_listview)).getCount());
    }

    /** With no earlier search the box waits for a query; a blank one starts no search. */
    @Test
    public void aBlankQueryStartsNoSearch() throws Exception {
        ReflowBookOnePage reader = ListsTestSupport.openBook();
        TextSearchList search = ListsTestSupport.startFromMenu(reader, R.id.top_menu_search, 200, TextSearchList.class);
        EditText box = search.findViewById(R.id.text_search);
        assertEquals("", box.getText().toString());
        // An empty box gets the focus when the list first opens.
        assertTrue(box.hasFocus());

        // A query of spaces only counts as blank.
        ListsTestSupport.search(search, "   ");
        assertEquals(View.GONE, search.findViewById(R.id.text_search_progress).getVisibility());
        // The reader's search view never received any page to load.
        assertNull(shadowOf(reader.searchWebView).getLastLoadDataWithBaseURL());
    }
}
