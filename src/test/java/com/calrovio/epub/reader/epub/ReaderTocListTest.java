package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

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
        assertEquals(List.of("[ TOC ]", "High Water", "The Chart", "Low Water", "[ Landmark ]", "Start",
                "[ Page List ]", "1", "2", "[ List Of Illustrations ]", "The bay"), rows);

        ListsTestSupport.tapRow(list, 3);
        ListsTestSupport.returnResult(reader, toc, 100);
        assertEquals("ch3.xhtml", ListsTestSupport.shownFile(reader));
    }

    /** A bookmark made on the first page; from the third chapter its row leads back there. */
    @Test
    public void bookmarkRowTappedGoesBackToItsPage() throws Exception {
        ReflowBookOnePage reader = ListsTestSupport.openBook();
        ReaderTestSupport.tapMiddle(reader.getCurrentWebView());
        reader.findViewById(R.id.top_menu_book_mark_off).performClick();
        ReaderTestSupport.settle(100);
        ReaderTestSupport.bridge(reader.getCurrentWebView()).ret_make_book_mark_range("The tide rose over the quay",
                "/4/4/1;0;/4/4/1;27", ReflowWebView.LAYOUT_SINGLE, "mark-1");
        ReaderTestSupport.settle(300);
        TocList toc = ListsTestSupport.startFromMenu(reader, R.id.top_menu_list, 100, TocList.class);
        ListsTestSupport.tapRow((ListView) toc.findViewById(R.id.toc_listview), 3);
        ListsTestSupport.returnResult(reader, toc, 100);
        ReaderTestSupport.loadCurrentPage(reader, 3);

        toc = ListsTestSupport.startFromMenu(reader, R.id.top_menu_list, 100, TocList.class);
        toc.findViewById(R.id.book_mark_btn).performClick();
        ReaderTestSupport.settle(300);
        ListView list = toc.findViewById(R.id.book_mark_listview);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(List.of("The tide rose over the quay"), ListsTestSupport.rows(list, R.id.selection_text));
        ListsTestSupport.tapRow(list, 0);
        ListsTestSupport.returnResult(reader, toc, 100);
        assertEquals("ch1.xhtml", ListsTestSupport.shownFile(reader));
    }

    /** Stored memos are listed with their chapter; a tapped memo opens its chapter. */
    @Test
    public void memoRowTappedOpensItsChapter() throws Exception {
        ReflowBookOnePage reader = ListsTestSupport.openBook();
        ListsTestSupport.storePen(reader, 1, "20261201101010", "The Chart", "A chart of the bay", "old chart");
        ListsTestSupport.storePen(reader, 2, "20261202101010", "Low Water", "the boats on the sand", "");
        TocList toc = ListsTestSupport.startFromMenu(reader, R.id.top_menu_list, 100, TocList.class);
        toc.findViewById(R.id.memo_btn).performClick();
        ReaderTestSupport.settle(300);
        ListView list = toc.findViewById(R.id.memo_listview);
        assertEquals(List.of("The Chart", "Low Water"), ListsTestSupport.rows(list, R.id.toc_text));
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
        assertEquals(View.GONE, delete.getVisibility());

        toc.findViewById(R.id.memo_btn).performClick();
        ReaderTestSupport.settle(300);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        ReaderTestSupport.settle(300);
        ListView list = toc.findViewById(R.id.memo_listview);
        ListsTestSupport.check(list, 0);
        delete.performClick();
        ReaderTestSupport.settle(300);
        assertEquals(List.of("Low Water"), ListsTestSupport.rows(list, R.id.toc_text));

        toc.findViewById(R.id.close_btn).performClick();
        ReaderTestSupport.settle(300);
        assertTrue(toc.isFinishing());
        assertEquals(1, shadowOf(toc).getResultIntent().getIntExtra("intent_deleted_pen_all_count", 0));
        assertFalse(shadowOf(toc).getResultIntent().getBooleanExtra("intent_toc_list_click", true));
        ListsTestSupport.returnResult(reader, toc, 100);
        assertEquals("ch1.xhtml", ListsTestSupport.shownFile(reader));
    }

    /**
     * With the image and table feature on, the image tab lists the stored image; its row opens
     * the image popup (request 1), whose "exit and move" answer takes the reader to the image's
     * chapter. The table tab does the same through the table popup (request 2).
     */
    @Test
    public void imageAndTableRowsLeadThroughTheirPopupsToTheirChapters() throws Exception {
        AppConfig.imageTableEnabled = true;
        try {
            ReflowBookOnePage reader = ListsTestSupport.openBook();
            ListsTestSupport.storeImageAndTable(reader);
            TocList toc = ListsTestSupport.startFromMenu(reader, R.id.top_menu_list, 100, TocList.class);
            toc.findViewById(R.id.img_btn).performClick();
            ReaderTestSupport.settle(300);
            GridView images = toc.findViewById(R.id.img_listview);
            assertEquals(List.of("The Chart"), ListsTestSupport.rows(images, R.id.toc_text));
            ListsTestSupport.tapRow(images, 0);
            ShadowActivity.IntentForResult popup = shadowOf(toc).getNextStartedActivityForResult();
            assertEquals(ImagePopup.class.getName(), popup.intent.getComponent().getClassName());
            assertEquals(1, popup.requestCode);
            assertEquals(List.of("/OEBPS/bay.png"), popup.intent.getStringArrayListExtra("intent_image_list"));
            shadowOf(toc).receiveResult(popup.intent, Activity.RESULT_OK, new Intent().putExtra("intent_index", 0));
            ReaderTestSupport.settle(300);
            ListsTestSupport.returnResult(reader, toc, 100);
            assertEquals("ch2.xhtml", ListsTestSupport.shownFile(reader));

            toc = ListsTestSupport.startFromMenu(reader, R.id.top_menu_list, 100, TocList.class);
            toc.findViewById(R.id.table_btn).performClick();
            ReaderTestSupport.settle(300);
            ListView tables = toc.findViewById(R.id.table_listview);
            assertEquals(List.of("Times"), ListsTestSupport.rows(tables, R.id.selection_text));
            ListsTestSupport.tapRow(tables, 0);
            popup = shadowOf(toc).getNextStartedActivityForResult();
            assertEquals(EPubViewerPopup.class.getName(), popup.intent.getComponent().getClassName());
            assertEquals(2, popup.requestCode);
            shadowOf(toc).receiveResult(popup.intent, Activity.RESULT_OK, new Intent().putExtra("intent_index", 0));
            ReaderTestSupport.settle(300);
            ListsTestSupport.returnResult(reader, toc, 100);
            assertEquals("ch3.xhtml", ListsTestSupport.shownFile(reader));
        } finally {
            AppConfig.imageTableEnabled = false;
        }
    }
}
