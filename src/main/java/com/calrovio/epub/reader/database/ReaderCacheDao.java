/*
 * Reads and writes the reader's SQLite cache of per-book layout data: spine page counts,
 * table-of-contents headings and search hits. Each select is keyed by company, login and book ids
 * bound as arguments, plus the BookInfo layout settings (orientation, spread, font size, line
 * height, font type, alignment and, except in the search query, EPUB format), so rows cached under
 * one layout are not mixed with another. insertSearchTexts turns a PairSplitter result into rows,
 * using getSpineDistancePage for the chapter offset and getTocText for each hit's heading.
 * loadSearchTexts reads them back in display order and marks the saved selection, and
 * clearSearchTexts empties the table and resets that selection. Exceptions inside the query
 * methods are caught and ignored, so callers get defaults such as 0, an empty string or an
 * unchanged list.
 */
package com.calrovio.epub.reader.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.SearchResult;
import com.calrovio.epub.reader.model.SpineItem;
import com.calrovio.epub.reader.opf.PairSplitter;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;

/**
 * Holds only a Context; each method gets the database from DbHelper.getInstance, and no cursor or
 * transaction is kept between calls.
 */
public class ReaderCacheDao {
    private Context context;

    public ReaderCacheDao(Context context) {
        this.context = context;
    }

    // Bind values for the COMPANY_ID, LOGIN_ID and BOOK_ID placeholders.
    private String[] getBookKeyArgs(BookInfo bookInfo) {
        // The order must match the COMPANY_ID, LOGIN_ID, BOOK_ID placeholders, which appear in
        // that order in every WHERE clause below.
        return new String[] {
                String.valueOf(bookInfo.companyId),
                String.valueOf(bookInfo.loginId),
                String.valueOf(bookInfo.bookId)
        };
    }

    /**
     * Returns the number of pages before spine spineIndex: the preceding spine's TOTAL_PAGE plus
     * its DISTANCE_PAGE. For example, spineIndex 3 reads the SPINE_INDEX 2 row, and TOTAL_PAGE 30
     * with DISTANCE_PAGE 45 gives 75.
     */
    public int getSpineDistancePage(BookInfo bookInfo, int spineIndex) {

        SQLiteDatabase db = DbHelper.getInstance(context);
        Cursor cursor = null;
        int spineDistancePage = 0;

        // Spine 0 has no predecessor, so it gets 0 without a query; a missing row or failed query
        // for a later spine also yields 0.
        if (spineIndex == 0)
            return spineDistancePage;

        String query = null;

        // Only the three ids go through placeholders; the layout fields and the previous spine
        // index are written into the SQL text.
        query = " SELECT  (TOTAL_PAGE + DISTANCE_PAGE) AS SPINE_DISTANCE_PAGE "
                + " FROM SPINE_LIST "
                + " WHERE COMPANY_ID = ?"
                + "  AND   LOGIN_ID = ?"
                + "  AND   BOOK_ID = ?"
                + "  AND   SCREEN_ORIENTATION = " + bookInfo.screenOrientation
                + "  AND   PAGE_SPREAD = " + bookInfo.pageSpread
                + "  AND   FONT_SIZE = " + bookInfo.fontSize
                + "  AND   LINE_HEIGHT = " + bookInfo.lineHeight
                + "  AND   FONT_TYPE = " + bookInfo.fontType
                + "  AND   TEXT_ALIGN = " + bookInfo.textAlign
                + "  AND\t  EPUB_FORMAT = " + (bookInfo.epubFormat)
                + "  AND   SPINE_INDEX = " + (spineIndex - 1) + " "
        ;

        try {
            cursor = db.rawQuery(query, getBookKeyArgs(bookInfo));
            cursor.moveToFirst();

            // The loop body breaks after one read, so when several rows match, only the first row
            // of the cursor is used.
            while (!cursor.isAfterLast()) {

                spineDistancePage = cursor.getInt(cursor.getColumnIndex(
                        "SPINE_DISTANCE_PAGE"));
                break;
            }
        } catch (Exception e) {
            // Ignore
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return spineDistancePage;
    }

    /**
     * Inserts one SEARCH_TEXT_LIST row for each entry parsed from paramArrayInfo, in a single
     * transaction that is committed only if every insert succeeds. It returns pair.getLastIndex(),
     * the number of rows the loop tries, whether or not the transaction was committed.
     */
    public int insertSearchTexts(String paramArrayInfo, String searchText, BookInfo bookInfo,
                                 int spineIndex, int pageCountPaper, int pageCountReader) {

        SQLiteDatabase db = DbHelper.getInstance(context);
        // The helper is created for SEARCH_TEXT_LIST; its column indexes are looked up once before
        // the loop and reused for every row.
        DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db,
                "SEARCH_TEXT_LIST");

        int job = bookInfo.epubFormat;
        PairSplitter pair = new PairSplitter(paramArrayInfo);
        int result = 0;

        // Computed once before the transaction starts, because every row in this call shares the
        // same spine and therefore the same distance.
        int spineDistancePage = getSpineDistancePage(bookInfo, spineIndex);
        int pcnt = 0;
        String tocText = "";

        try {

            // Grouping the inserts in one transaction lets a single failed row discard the whole
            // batch instead of leaving a partial set of hits.
            db.beginTransaction();

            int columnIndexOfCompanyId = ih.getColumnIndex("COMPANY_ID");
            int columnIndexOfLoginId = ih.getColumnIndex("LOGIN_ID");
            int columnIndexOfBookId = ih.getColumnIndex("BOOK_ID");
            int columnIndexOfScreenOrientation = ih.getColumnIndex("SCREEN_ORIENTATION");
            int columnIndexOfPageSpread = ih.getColumnIndex("PAGE_SPREAD");
            int columnIndexOfFontSize = ih.getColumnIndex("FONT_SIZE");
            int columnIndexOfLineHeight = ih.getColumnIndex("LINE_HEIGHT");
            int columnIndexOfFontType = ih.getColumnIndex("FONT_TYPE");
            int columnIndexOfTextAlign = ih.getColumnIndex("TEXT_ALIGN");
            int columnIndexOfSearchText = ih.getColumnIndex("SEARCH_TEXT");
            int columnIndexOfTocText = ih.getColumnIndex("TOC_TEXT");
            int columnIndexOfSpineIndex = ih.getColumnIndex("SPINE_INDEX");
            int columnIndexOfDistancePage = ih.getColumnIndex("DISTANCE_PAGE");
            int columnIndexOfPage = ih.getColumnIndex("PAGE");
            int columnIndexOfTopValue = ih.getColumnIndex("TOP_VALUE");
            int columnIndexOfLeftValue = ih.getColumnIndex("LEFT_VALUE");
            int columnIndexOfStartNodeId = ih.getColumnIndex("START_NODE_ID");
            int columnIndexOfStartOffset = ih.getColumnIndex("START_OFFSET");
            int columnIndexOfEndNodeId = ih.getColumnIndex("END_NODE_ID");
            int columnIndexOfEndOffset = ih.getColumnIndex("END_OFFSET");
            int columnIndexOfFullTexInRange = ih.getColumnIndex("FULL_TEXT_IN_RANGE");
            int columnIndexOfSpanStart = ih.getColumnIndex("SPAN_START");

            // Fields read from each row: 1 and 2 as top and left values (and as page sources), 3
            // to 6 as start and end node ids and offsets, 7 as the range text, and 8 as span
            // start.
            for (int i = 0; i < pair.getLastIndex(); i++) {
                // When epubFormat is 3, the page comes from field 1 with pageCountReader;
                // otherwise it comes from field 2 with pageCountPaper. Both go through
                // ReaderUtil.parsePageCount.
                if (job == 3) {
                    pcnt = ReaderUtil.parsePageCount(pair.getRow(i).getString(1),
                            pageCountReader);
                } else {
                    pcnt = ReaderUtil.parsePageCount(pair.getRow(i).getString(2),
                            pageCountPaper);
                }

                // Runs a separate TOC lookup for each row's page, on the same database while the
                // transaction is open.
                tocText = getTocText(bookInfo, spineIndex, pcnt);

                // prepareForInsert clears the previous row's bindings, so every column must be
                // bound again below.
                ih.prepareForInsert();
                ih.bind(columnIndexOfCompanyId, bookInfo.companyId);
                ih.bind(columnIndexOfLoginId, bookInfo.loginId);
                ih.bind(columnIndexOfBookId, bookInfo.bookId);
                ih.bind(columnIndexOfScreenOrientation, bookInfo.screenOrientation);
                ih.bind(columnIndexOfPageSpread, bookInfo.pageSpread);
                ih.bind(columnIndexOfFontSize, bookInfo.fontSize);
                ih.bind(columnIndexOfLineHeight, bookInfo.lineHeight);
                ih.bind(columnIndexOfFontType, bookInfo.fontType);
                ih.bind(columnIndexOfTextAlign, bookInfo.textAlign);
                ih.bind(columnIndexOfSearchText, searchText);
                ih.bind(columnIndexOfTocText, tocText);
                ih.bind(columnIndexOfSpineIndex, spineIndex);
                ih.bind(columnIndexOfDistancePage, spineDistancePage);
                ih.bind(columnIndexOfPage, pcnt);
                ih.bind(columnIndexOfTopValue, pair.getRow(i).getInt(1));
                ih.bind(columnIndexOfLeftValue, pair.getRow(i).getInt(2));
                ih.bind(columnIndexOfStartNodeId, pair.getRow(i).getString(3));
                ih.bind(columnIndexOfStartOffset, pair.getRow(i).getInt(4));
                ih.bind(columnIndexOfEndNodeId, pair.getRow(i).getString(5));
                ih.bind(columnIndexOfEndOffset, pair.getRow(i).getInt(6));
                // The text is stored after ReaderUtil.urlDecodePercent; loadSearchTexts returns
                // the stored value unchanged.
                ih.bind(columnIndexOfFullTexInRange, ReaderUtil.urlDecodePercent(pair
                        .getRow(i).getString(7)));
                ih.bind(columnIndexOfSpanStart, pair.getRow(i).getInt(8));

                // InsertHelper.execute returns the new row id, or -1 on failure, so any id of 1 or
                // more counts as success.
                if (ih.execute() >= 1)
                    result = 1;
                else
                    result = -1;

                // Stopping at the first failure leaves result at -1, so setTransactionSuccessful
                // is skipped and endTransaction rolls back the rows already inserted.
                if (result < 1)
                    break;
            }

            // With no parsed rows, result stays 0 and the empty transaction is ended without being
            // marked successful.
            if (result > 0)
                db.setTransactionSuccessful();

        } catch (Exception e) {
            // Ignore
        } finally {
            if (ih != null)
                ih.close();

            // Runs in finally so the transaction opened above is ended after an exception as well
            // as on normal exit.
            if (db != null)
                db.endTransaction();
        }
        return pair.getLastIndex();
    }

    /**
     * Returns the heading for a page: the TOC_LIST text with the highest PAGE not above page in
     * this spine, limited to rows whose COL_1 is empty or '1'. For example, entries at pages 1, 5
     * and 12 with page 8 give the page-5 entry. Returns an empty string when nothing matches or a
     * query throws.
     */
    public String getTocText(BookInfo bookInfo, int spineIndex, int page) {
        SQLiteDatabase db = DbHelper.getInstance(context);
        Cursor cursor = null;
        String tocText = "";

        try {

            cursor = db.rawQuery(
                    " SELECT  TEXT "
                    + " FROM TOC_LIST "
                    + " WHERE COMPANY_ID = ?"
                    + "  AND   LOGIN_ID = ?"
                    + "  AND   BOOK_ID = ?"
                    + "  AND   SCREEN_ORIENTATION = " + (bookInfo.screenOrientation)
                    + "  AND   PAGE_SPREAD = " + (bookInfo.pageSpread)
                    + "  AND   FONT_SIZE = " + (bookInfo.fontSize)
                    + "  AND   LINE_HEIGHT = " + (bookInfo.lineHeight)
                    + "  AND   FONT_TYPE = " + (bookInfo.fontType)
                    + "  AND   TEXT_ALIGN = " + (bookInfo.textAlign)
                    + "  AND\t EPUB_FORMAT = " + (bookInfo.epubFormat)
                    + "  AND   SPINE_INDEX = " + (spineIndex)
                    + "  AND   PAGE <= " + (page)
                    + "  AND   (COL_1 = '' OR COL_1 = '1') "
                    + " ORDER BY PAGE DESC "

                    , getBookKeyArgs(bookInfo));
            cursor.moveToFirst();

            // 만일 해당 스파인의 정보가 없다면...
            // 이전 스파인들에서 목차를 읽어 온다.
            if (!cursor.isAfterLast()) {
                tocText = cursor.getString(cursor.getColumnIndex("TEXT"));
            } else {
                // The first cursor is closed before the variable is reused, because the finally
                // block closes only the cursor held at the end.
                cursor.close();
                // Sorting by spine and then page, both descending, picks the last heading of the
                // nearest earlier spine; spine 0 has no earlier spines and keeps the empty string.
                cursor = db.rawQuery(
                        " SELECT  TEXT "
                        + " FROM TOC_LIST "
                        + " WHERE COMPANY_ID = ?"
                        + "  AND   LOGIN_ID = ?"
                        + "  AND   BOOK_ID = ?"
                        + "  AND   SCREEN_ORIENTATION = " + (bookInfo.screenOrientation)
                        + "  AND   PAGE_SPREAD = " + (bookInfo.pageSpread)
                        + "  AND   FONT_SIZE = " + (bookInfo.fontSize)
                        + "  AND   LINE_HEIGHT = " + (bookInfo.lineHeight)
                        + "  AND   FONT_TYPE = " + (bookInfo.fontType)
                        + "  AND   TEXT_ALIGN = " + (bookInfo.textAlign)
                        + "  AND\t EPUB_FORMAT = " + (bookInfo.epubFormat)
                        + "  AND   SPINE_INDEX < " + (spineIndex)
                        + "  AND   (COL_1 = '' OR COL_1 = '1') "
                        + " ORDER BY SPINE_INDEX DESC, PAGE DESC "

                        , getBookKeyArgs(bookInfo));
                cursor.moveToFirst();

                if (!cursor.isAfterLast()) {
                    tocText = cursor.getString(cursor.getColumnIndex("TEXT"));
                }
            }

        } catch (Exception e) {
            // Ignore
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return tocText;
    }

    /**
     * Deletes every cached search hit for all books and layouts, not only the current one, and
     * resets the saved selection.
     */
    public void clearSearchTexts() {
        SQLiteDatabase db = DbHelper.getInstance(context);

        try {

            db.beginTransaction();

            db.execSQL(" DELETE FROM SEARCH_TEXT_LIST ");

            db.setTransactionSuccessful();

            // The value -1 can never equal a list position in loadSearchTexts, so no row is
            // selected on the next load. If the delete throws, this line is skipped and the old
            // position stays.
            PreferenceStore.setSearchTextPos(context, -1);

        } catch (Exception e) {
            // Ignore
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
    }

    /**
     * Appends cached hits to searchResults in display order; a spineIndex of 0 or more limits them
     * to that spine, and a negative one loads all spines. This query does not filter on
     * EPUB_FORMAT.
     */
    public void loadSearchTexts(BookInfo bookInfo, ArrayList<SearchResult> searchResults,int spineIndex) {
        SQLiteDatabase db = DbHelper.getInstance(context);
        Cursor cursor = null;

        String query = null;
        int job = bookInfo.epubFormat;
        // List position of the current row; the row at the saved position gets selected.
        int counter = searchResults.size() - 1;

        // Positions count across the whole list, including items that were already in it. With 3
        // existing items, the first loaded row is position 3, so a saved position of 4 selects the
        // second loaded row.
        int searchResultPos = PreferenceStore.getSearchTextPos(context);
        boolean isSet = false;

        query = " SELECT SEARCH_TEXT, TOC_TEXT, SPINE_INDEX, DISTANCE_PAGE, "
                + "        PAGE, TOP_VALUE, LEFT_VALUE, START_NODE_ID, START_OFFSET, END_NODE_ID, END_OFFSET, "
                + "        FULL_TEXT_IN_RANGE, SPAN_START "
                + " FROM SEARCH_TEXT_LIST "
                + " WHERE COMPANY_ID = ?"
                + "  AND   LOGIN_ID = ?"
                + "  AND   BOOK_ID = ?"
                + "  AND   SCREEN_ORIENTATION = " + (bookInfo.screenOrientation)
                + "  AND   PAGE_SPREAD = " + (bookInfo.pageSpread)
                + "  AND   FONT_SIZE = " + (bookInfo.fontSize)
                + "  AND   LINE_HEIGHT = " + (bookInfo.lineHeight)
                + "  AND   FONT_TYPE = " + (bookInfo.fontType)
                + "  AND   TEXT_ALIGN = " + (bookInfo.textAlign) + " ";

        if (spineIndex >= 0) {
            query += " AND SPINE_INDEX = " + spineIndex + " ";
        }

        // Format 3 orders hits on a page by LEFT_VALUE descending and then TOP_VALUE; other
        // formats order by TOP_VALUE and then LEFT_VALUE, both ascending. Positions depend on this
        // order, so changing it moves the saved selection.
        if (job == 3) {
            query += " ORDER BY SPINE_INDEX, PAGE, LEFT_VALUE DESC, TOP_VALUE ASC ";
        } else {
            query += " ORDER BY SPINE_INDEX, PAGE, TOP_VALUE ASC, LEFT_VALUE ASC ";
        }

        try {

            cursor = db.rawQuery(query, getBookKeyArgs(bookInfo));
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                counter++;

                SearchResult result = new SearchResult();

                result.searchText = cursor.getString(cursor
                        .getColumnIndex("SEARCH_TEXT"));
                result.tocText = cursor.getString(cursor
                        .getColumnIndex("TOC_TEXT"));
                result.spineIndex = cursor.getInt(cursor
                        .getColumnIndex("SPINE_INDEX"));
                result.distancePage = cursor.getInt(cursor
                        .getColumnIndex("DISTANCE_PAGE"));
                result.page = cursor.getInt(cursor
                        .getColumnIndex("PAGE"));
                result.topValue = cursor.getInt(cursor
                        .getColumnIndex("TOP_VALUE"));
                result.leftValue = cursor.getInt(cursor
                        .getColumnIndex("LEFT_VALUE"));
                result.startNodeId = cursor.getString(cursor
                        .getColumnIndex("START_NODE_ID"));
                result.startOffset = cursor.getInt(cursor
                        .getColumnIndex("START_OFFSET"));
                result.endNodeId = cursor.getString(cursor
                        .getColumnIndex("END_NODE_ID"));
                result.endOffset = cursor.getInt(cursor
                        .getColumnIndex("END_OFFSET"));
                result.fullTextInRange = cursor.getString(cursor
                        .getColumnIndex("FULL_TEXT_IN_RANGE"));
                result.spanStart = cursor.getInt(cursor
                        .getColumnIndex("SPAN_START"));

                // Because counter rises by one for each row, at most one row can equal the saved
                // position; isSet stops further comparisons once it is found.
                if (!isSet) {
                    if (searchResultPos == counter) {
                        result.selected = true;
                        isSet = true;
                    } else {
                        result.selected = false;
                    }
                } else {
                    result.selected = false;
                }

                searchResults.add(result);
                cursor.moveToNext();
            }

        } catch (Exception e) {
            // Ignore
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Appends this book's SPINE_LIST rows for the current layout and format to spineItems in spine
     * order, then stamps each item with the book's total page count.
     */
    public void loadSpineList(ArrayList<SpineItem> spineItems, BookInfo bookInfo) {

        SQLiteDatabase db = DbHelper.getInstance(context);
        Cursor cursor = null;
        String query = null;

        query = " SELECT  COMPANY_ID, LOGIN_ID, BOOK_ID, SCREEN_ORIENTATION,"
                + " PAGE_SPREAD, FONT_SIZE, LINE_HEIGHT, FONT_TYPE, TEXT_ALIGN, SPINE_INDEX, "
                + "         OPF_DIR, HREF, TOTAL_PAGE, DISTANCE_PAGE, COMPLETE_YN "
                + " FROM SPINE_LIST "
                + " WHERE COMPANY_ID = ?"
                + "  AND   LOGIN_ID = ?"
                + "  AND   BOOK_ID = ?"
                + "  AND   SCREEN_ORIENTATION = " + (bookInfo.screenOrientation)
                + "  AND   PAGE_SPREAD = " + (bookInfo.pageSpread)
                + "  AND   FONT_SIZE = " + (bookInfo.fontSize)
                + "  AND   LINE_HEIGHT = " + (bookInfo.lineHeight)
                + "  AND   FONT_TYPE = " + (bookInfo.fontType)
                + "  AND   TEXT_ALIGN = " + (bookInfo.textAlign)
                + "  AND\t EPUB_FORMAT = " + (bookInfo.epubFormat)
                + "  ORDER BY SPINE_INDEX ";

        try {
            cursor = db.rawQuery(query, getBookKeyArgs(bookInfo));
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                SpineItem spineItem = new SpineItem();
                spineItem.companyId  = cursor.getString(cursor.getColumnIndex("COMPANY_ID"));
                spineItem.loginId  = cursor.getString(cursor.getColumnIndex("LOGIN_ID"));
                spineItem.bookId  = cursor.getString(cursor.getColumnIndex("BOOK_ID"));
                spineItem.screenOrientation  = cursor.getInt(cursor.getColumnIndex("SCREEN_ORIENTATION"));
                spineItem.pageSpread  = cursor.getInt(cursor.getColumnIndex("PAGE_SPREAD"));
                spineItem.fontSize  = cursor.getInt(cursor.getColumnIndex("FONT_SIZE"));
                spineItem.lineHeight  = cursor.getInt(cursor.getColumnIndex("LINE_HEIGHT"));
                spineItem.fontType  = cursor.getInt(cursor.getColumnIndex("FONT_TYPE"));
                spineItem.textAlign  = cursor.getInt(cursor.getColumnIndex("TEXT_ALIGN"));
                spineItem.spineIndex  = cursor.getInt(cursor.getColumnIndex("SPINE_INDEX"));
                spineItem.opfDir  = cursor.getString(cursor.getColumnIndex("OPF_DIR"));
                spineItem.href  = cursor.getString(cursor.getColumnIndex("HREF"));
                spineItem.totalPage  = cursor.getInt(cursor.getColumnIndex("TOTAL_PAGE"));
                spineItem.distancePage  = cursor.getInt(cursor.getColumnIndex("DISTANCE_PAGE"));
                spineItem.completeYn  = cursor.getString(cursor.getColumnIndex("COMPLETE_YN"));
                spineItems.add(spineItem);
                cursor.moveToNext();
            }

            // Page count of the whole book: the last spine's pages plus its distance.
            int distancePage = 0;
            // An empty result leaves the total at 0, and the loop below does nothing.
            if (spineItems.size() > 0) {
                // For example, a last spine with TOTAL_PAGE 20 and DISTANCE_PAGE 180 gives a book
                // page count of 200.
                distancePage = spineItems.get(spineItems.size() - 1).totalPage;
                distancePage += spineItems.get(spineItems.size() - 1).distancePage;
            }

            // Every item in the list gets the total, including items that were already in
            // spineItems before this call.
            for(int i = 0; i < spineItems.size(); i++) {
                spineItems.get(i).bookPageCount = distancePage;
            }

        } catch (Exception e) {
            // Ignore
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
