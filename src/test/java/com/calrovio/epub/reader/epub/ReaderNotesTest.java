/*
 * Creates a memo and a green highlight in the one-page reader, then reads them back in two places:
 * the memo tab of TocList, and the notes export from the shelf drawer. The highlight's selection
 * bounds are handed to the bridge by hand, in place of the page's script. TocList is started with
 * request 100, and its result is returned before the reader goes home, so that the shelf is
 * started in the order a user would see.
 */
package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.store.order.BookShelfMain;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The memos and pens made in the reader, in TocList's memo tab and in the shelf drawer's notes export. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ReaderNotesTest {

    @Test
    public void memoAndHighlightAreListedInTheMemoTabAndExported() throws Exception {
        ReflowBookOnePage reader = PopupTestSupport.openBook(3);
        ReflowWebView page = reader.getCurrentWebView();
        PopupTestSupport.select(page, "twice a day", R.id.pen_menu_memo);
        HighlightTestSupport.memo(reader, "Check the almanac", R.id.memo_save);
        HighlightTestSupport.answerHighlight(page, "twice a day", 1);
        PopupTestSupport.select(page, "The tide goes out", R.id.pen_menu_highlight_insert);
        // Range /4/4/1 from 0 to 17 covers "The tide goes out", whose length is 17.
        ReaderTestSupport.bridge(page).ret_selectionPenBounds(0, "The tide goes out", "{{1,20,200},{100,130}};", "", 0,
                "/4/4/1;0;/4/4/1;17", "", "", 0, "", "");
        ReaderTestSupport.settle(300);
        HighlightTestSupport.tapInLatestPopup(R.id.pen_menu_highlight_color_green);

        TocList toc = ListsTestSupport.startFromMenu(reader, R.id.top_menu_list, 100, TocList.class);
        toc.findViewById(R.id.memo_btn).performClick();
        ReaderTestSupport.settle(300);
        ListView list = toc.findViewById(R.id.memo_listview);
        // Both entries fall under the chapter "Low Water"; the highlight has no memo, so its row
        // shows an empty memo text.
        assertEquals(List.of("Low Water", "Low Water"), ListsTestSupport.rows(list, R.id.toc_text));
        assertEquals(List.of("Check the almanac", ""), ListsTestSupport.rows(list, R.id.memo_text));
        toc.findViewById(R.id.close_btn).performClick();
        ListsTestSupport.returnResult(reader, toc, 100);

        reader.findViewById(R.id.top_menu_home).performClick();
        ReaderTestSupport.settle(300);
        BookShelfMain shelf = ReaderTestSupport.startShelf();
        String text = FontTestSupport.exportNotes(shelf);
        // The memo keeps its default colour, yellow; the export lists entries under their chapter
        // in the order they were made.
        assertEquals("Book: {{" + PopupTestSupport.TITLE + "}} {{Bo Marsh}} {{}}\n\nLow Water\n\n"
                + "Memo:yellow {{twice a day}} {{Check the almanac}}\n\nHighlight:green {{The tide goes out}}\n\n", text);
    }
}
