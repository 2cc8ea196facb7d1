/*
 * Drives the one-page reader through a whole-book pagination started from the TOC list, then
 * checks the list's page column and the reader's bottom bar. The book is opened, its first page
 * range is answered, and the TOC list is started from the menu. Each chapter is then paginated in
 * reading order, so a later chapter's start page is known only once every chapter before it is
 * done.
 */
package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.stubs.ShadowPageWebView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The one-page reader's whole-book pagination: opening the TOC list starts it in the reader's
 * off-screen PageWebView, which lays out the book chapter by chapter; the list's rows get their
 * pages as each chapter is done, and the reader's bottom bar shows the page of the book and the
 * chapter's title.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp", shadows = ShadowPageWebView.class)
public class ReaderPaginationTest {

    @Test
    public void tocListPaginatesTheBookChapterByChapter() throws Exception {
        ReflowBookOnePage reader = ListsTestSupport.openBook();
        ReaderTestSupport.answerPageRange(reader.getCurrentWebView());
        // Before any pagination, the reader's lastQuery holds the message saying the title will
        // appear after pagination.
        assertEquals(reader.getString(R.string.msg_title_will_appear_after_pagenation), reader.lastQuery);
        TocList toc = ListsTestSupport.startFromMenu(reader, R.id.top_menu_list, 100, TocList.class);
        ListView list = toc.findViewById(R.id.toc_listview);
        assertEquals(View.VISIBLE, toc.findViewById(R.id.pagination_progress).getVisibility());

        FontTestSupport.paginateChapter(reader, "ch1.xhtml", 3);
        // Only ch1 is done so far, so rows in ch1 already show p1 and rows in later chapters still
        // show the placeholder.
        assertEquals(List.of("", "p1", "...", "...", "", "p1", "", "p1", "...", "", "..."), ListsTestSupport.rows(list, R.id.page));
        FontTestSupport.paginateChapter(reader, "ch2.xhtml", 2);
        FontTestSupport.paginateChapter(reader, "ch3.xhtml", 2);
        // the list reloads in the background: wait for its last reload (up to 5 s)
        for (int i = 0; i < 50 && !ListsTestSupport.rows(list, R.id.page).contains("p6"); i++) {
            ReaderTestSupport.settle(100);
        }
        // TOC, landmark, page list, illustrations: each row's page in the book (ch2 from p4, ch3 from p6).
        assertEquals(List.of("", "p1", "p4", "p6", "", "p1", "", "p1", "p4", "", "p4"), ListsTestSupport.rows(list, R.id.page));
        // Once the last chapter is done, the progress view is hidden and a toast reports that
        // pagination is complete.
        assertEquals(View.GONE, toc.findViewById(R.id.pagination_progress).getVisibility());
        assertEquals(reader.getString(R.string.msg_pagination_completed), ShadowToast.getTextOfLatestToast());

        toc.findViewById(R.id.close_btn).performClick();
        ListsTestSupport.returnResult(reader, toc, 100);
        ReaderTestSupport.tapMiddle(reader.getCurrentWebView());
        ReaderTestSupport.settle(300);
        // The book has seven pages in all (3 + 2 + 2). The reader is on the first of them, which
        // is also the first of ch1's three pages, as the 1/3 below shows.
        assertEquals(List.of("1 / 7"), ReaderTestSupport.shown(reader, R.id.display_page_number));
        assertEquals(List.of("High Water"), ReaderTestSupport.shown(reader, R.id.toc_text));
        assertEquals(List.of("1/3"), ReaderTestSupport.shown(reader, R.id.page_in_spine));
    }
}
