/*
 * Drives the reader's list screen end to end under Robolectric. Each test opens the test book,
 * starts TocList from the top menu under request 100 and switches tabs by clicking their buttons.
 * It then taps a row, hands the list's result back to the reader with returnResult, and checks
 * which chapter file the reader shows. Bookmarks and memos are created first, through the page
 * bridge or storePen, so that their tabs have rows. Image and table rows go one level deeper: the
 * list starts a popup with its own request code. That popup's result must reach the list before
 * the list's result goes to the reader, and the two private helpers carry that chain.
 */
package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.calrovio.epub.reader.app.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The reader's list button opens TocList (request 100) on its contents tab; a tapped row comes
 * back as the result the reader reads, and the reader goes there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ReaderTocListTest {

    @Test
    public void contentsRowTappedOpensItsChapter() throws Exception {
        ReflowBookOnePage reader = ListsTestSupport.openBook();
        TocList toc = ListsTestSupport.startFromMenu(reader, R.id.top_menu_list, 100, TocList.class);
        ListView list = toc.findViewById(R.id.toc_listview);
        List<String> rows = ListsTestSupport.rows(list, R.id.toc_text);
        // Each navigation section appears as a bracketed header row followed by its entries, so
        // row positions count the headers too.
        assertEquals(List.of("[ TOC ]", "High Water", "The Chart", "Low Water", "[ Landmark ]", "Start",
                "[ Page List ]", "1", "2", "[ List Of Illustrations ]", "The bay"), rows);

        // Row 3 is "Low Water": index 0 is the "[ TOC ]" header, 1 "High Water", 2 "The Chart".
        // That makes it the third chapter, which is why ch3.xhtml is expected.
        ListsTestSupport.tapRow(list, 3);
        // The tap alone does not move the reader; the chapter only changes once the list's result
        // is delivered under request 100.
        ListsTestSupport.returnResult(reader, toc, 100);
        assertEquals("ch3.xhtml", ListsTestSupport.shownFile(reader));
    }

    /** A bookmark made on the first page; from the third chapter its row leads back there. */
    @Test
    public void bookmarkRowTappedGoesBackToItsPage() throws Exception {
        ReflowBookOnePage reader = ListsTestSupport.openBook();
        // The middle tap brings up the top menu, which is what makes the bookmark off button
        // clickable.
        ReaderTestSupport.tapMiddle(reader.getCurrentWebView());
        reader.findViewById(R.id.top_menu_book_mark_off).performClick();
        ReaderTestSupport.settle(100);
        // Feeds the page script's answer to the bookmark request: the text that later becomes the
        // row, the range, the single-page layout and the mark id.
        ReaderTestSupport.bridge(reader.getCurrentWebView()).ret_make_book_mark_range("The tide rose over the quay",
                "/4/4/1;0;/4/4/1;27", ReflowWebView.LAYOUT_SINGLE, "mark-1");
        ReaderTestSupport.settle(300);
        TocList toc = ListsTestSupport.startFromMenu(reader, R.id.top_menu_list, 100, TocList.class);
        // Row 3 moves the reader to the third chapter, so the bookmark row then has to lead back
        // across chapters.
        ListsTestSupport.tapRow((ListView) toc.findViewById(R.id.toc_listview), 3);
        ListsTestSupport.returnResult(reader, toc, 100);
        ReaderTestSupport.loadCurrentPage(reader, 3);

        toc = ListsTestSupport.startFromMenu(reader, R.id.top_menu_list, 100, TocList.class);
        // The bookmark tab button swaps the list shown; its own list view must become visible
        // before its rows can be read.
        toc.findViewById(R.id.book_mark_btn).performClick();
        ReaderTestSupport.settle(300);
        ListView list = toc.findViewById(R.id.book_mark_listview);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(List.of("The tide rose over the quay"), ListsTestSupport.rows(list, R.id.selection_text));
        ListsTestSupport.tapRow(list, 0);
        ListsTestSupport.returnResult(reader, toc, 100);
        // The bookmark was made on the first page, so its row must bring the reader back to
        // ch1.xhtml even though the reader was showing ch3.xhtml.
        assertEquals("ch1.xhtml", ListsTestSupport.shownFile(reader));
    }

    /** Stored memos are listed with their chapter; a tapped memo opens its chapter. */
    @Test
    public void memoRowTappedOpensItsChapter() throws Exception {
        ReflowBookOnePage reader = ListsTestSupport.openBook();
        // Two memos with different chapters; the one stored with 1 and "The Chart" is the row that
        // later opens ch2.xhtml.
        ListsTestSupport.storePen(reader, 1, "20261201101010", "The Chart", "A chart of the bay", "old chart");
        ListsTestSupport.storePen(reader, 2, "20261202101010", "Low Water", "the boats on the sand", "");
        TocList toc = ListsTestSupport.startFromMenu(reader, R.id.top_menu_list, 100, TocList.class);
        toc.findViewById(R.id.memo_btn).performClick();
        ReaderTestSupport.settle(300);
        ListView list = toc.findViewById(R.id.memo_listview);
        assertEquals(List.of("The Chart", "Low Water"), ListsTestSupport.rows(list, R.id.toc_text));
        // A memo stored with empty memo text still gets its row, with an empty memo line.
        assertEquals(List.of("old chart", ""), ListsTestSupport.rows(list, R.id.memo_text));

        ListsTestSupport.tapRow(list, 0);
        ListsTestSupport.returnResult(reader, toc, 100);
        assertEquals("ch2.xhtml", ListsTestSupport.shownFile(reader));
    }

    /**
     * The contents tab has no delete mode; in the memo tab the delete button marks the rows, and
     * pressed again deletes the ticked ones. Closed, the list reports the deletions to the reader.
     */
    @Test
    public void deleteModeRemovesTheTickedRows() throws Exception {
        ReflowBookOnePage reader = ListsTestSupport.openBook();
        ListsTestSupport.storePen(reader, 1, "20261201101010", "The Chart", "A chart of the bay", "old chart");
        ListsTestSupport.storePen(reader, 2, "20261202101010", "Low Water", "the boats on the sand", "");
        TocList toc = ListsTestSupport.startFromMenu(reader, R.id.top_menu_list, 100, TocList.class);
        View delete = toc.findViewById(R.id.delete_btn);
        // On the contents tab the delete button is hidden, so no delete mode can start there.
        assertEquals(View.GONE, delete.getVisibility());

        toc.findViewById(R.id.memo_btn).performClick();
        ReaderTestSupport.settle(300);
        assertEquals(View.VISIBLE, delete.getVisibility());
        // The first press only enters delete mode and deletes nothing; rows are ticked afterwards.
        delete.performClick();
        ReaderTestSupport.settle(300);
        ListView list = toc.findViewById(R.id.memo_listview);
        ListsTestSupport.check(list, 0);
        // The second press deletes the ticked rows, here row 0, "The Chart", leaving only "Low
        // Water".
        delete.performClick();
        ReaderTestSupport.settle(300);
        assertEquals(List.of("Low Water"), ListsTestSupport.rows(list, R.id.toc_text));

        toc.findViewById(R.id.close_btn).performClick();
        ReaderTestSupport.settle(300);
        assertTrue(toc.isFinishing());
        // One memo was deleted, so the count extra is 1; the 0 default would show if the extra
        // were absent.
        assertEquals(1, shadowOf(toc).getResultIntent().getIntExtra("intent_deleted_pen_all_count", 0));
        // The default of true makes this fail if the extra is missing, so the list must put false
        // explicitly when closed without a row tap.
        assertFalse(shadowOf(toc).getResultIntent().getBooleanExtra("intent_toc_list_click", true));
        ListsTestSupport.returnResult(reader, toc, 100);
        // With no row tapped, the returned result leaves the reader on ch1.xhtml.
        assertEquals("ch1.xhtml", ListsTestSupport.shownFile(reader));
    }

    /**
     * Pagination lists the image of chapter 2 and the table of chapter 3 as the page script reports
     * them. The image tab's row opens the image popup (request 1) on that image, whose "exit and
     * move" takes the reader to the image's chapter; the table tab does the same through the table
     * popup (request 2).
     */
    @Test
    public void imageAndTableRowsLeadThroughTheirPopupsToTheirChapters() throws Exception {
        ReflowBookOnePage reader = ListsTestSupport.openBook();
        ReaderTestSupport.answerPageRange(reader.getCurrentWebView());
        TocList toc = ListsTestSupport.startFromMenu(reader, R.id.top_menu_list, 100, TocList.class);
        // The image record's path is built under the book's OPF directory, so the popup can find
        // bay.png inside the book.
        String oebps = "file://" + reader.getCurrentWebView().getSpineOpfDir();
        FontTestSupport.paginateChapter(reader, "ch1.xhtml", 3);
        // Chapter 2 reports one image and no table, and chapter 3 the reverse, so each tab ends up
        // with exactly one row.
        FontTestSupport.paginateChapter(reader, "ch2.xhtml", 2, "i1:g:s:" + oebps + "/bay.png:g:s:The bay", "");
        FontTestSupport.paginateChapter(reader, "ch3.xhtml", 2, "", "t1:g:s:Times:g:s:<table><tr><td>6:10</td></tr></table>:g:s:<title>Low Water</title>");

        ImagePopup image = tapFirstRow(toc, R.id.img_btn, R.id.img_listview, R.id.alt_text, "The bay", 1, ImagePopup.class);
        // A drawable in the zoom view shows the popup loaded the file named in the image record.
        assertNotNull(((ImageView) image.findViewById(R.id.image_zoom)).getDrawable());
        assertEquals("ch2.xhtml", exitAndMove(reader, toc, image, 1));

        toc = ListsTestSupport.startFromMenu(reader, R.id.top_menu_list, 100, TocList.class);
        EPubViewerPopup table = tapFirstRow(toc, R.id.table_btn, R.id.table_listview, R.id.selection_text, "Times", 2, EPubViewerPopup.class);
        ReaderTestSupport.settle(300);
        // The table popup renders the table markup from the record into its web view, so the cell
        // text shows up in the loaded data.
        assertTrue(shadowOf(table.webView).getLastLoadDataWithBaseURL().data.contains("<td>6:10</td>"));
        assertEquals("ch3.xhtml", exitAndMove(reader, toc, table, 2));
    }

    /** Opens the tab, checks that its list shows the one row (text view textId) and taps it; returns the popup it started. */
    private static <T extends Activity> T tapFirstRow(TocList toc, int tab, int list, int textId, String text, int request, Class<T> popup) {
        // Clicking the tab button fills its list; the settle lets that list be laid out before its
        // rows are read.
        toc.findViewById(tab).performClick();
        ReaderTestSupport.settle(300);
        AbsListView rows = toc.findViewById(list);
        assertEquals(List.of(text), ListsTestSupport.rows(rows, textId));
        ListsTestSupport.tapRow(rows, 0);
        // The tapped row must have started the given popup class under the given request code; the
        // started activity is returned so the caller can drive it.
        return ListsTestSupport.started(toc, request, popup);
    }

    /** The popup's "exit and move" through the list back to the reader; returns the file the reader shows. */
    private static String exitAndMove(ReflowBookOnePage reader, TocList toc, Activity popup, int request) {
        popup.findViewById(R.id.exit_and_move).performClick();
        // The popup's result must reach the list first, so that the list has a move to pass on to
        // the reader under request 100.
        ListsTestSupport.returnResult(toc, popup, request);
        ListsTestSupport.returnResult(reader, toc, 100);
        return ListsTestSupport.shownFile(reader);
    }
}
