/*
 * Stores and reads layout-dependent page data for a book reader in a local SQLite database. It
 * finds the spine entries that still need page counts, finds the bookmarks and pen annotations
 * that still need page numbers, and records those numbers once they are computed. Every query
 * matches the book identity together with the layout settings (orientation, spread, font size,
 * line height, font type, text alignment, EPUB format), so each layout combination keeps its own
 * rows. The load methods append rows to lists the caller supplies and give an annotation with no
 * page row yet a completeYn of 'I'. The measure methods then take such a list with a matching
 * array of position strings, insert a page row for each 'I' entry or update the existing row, and
 * set COMPLETE_YN to 'Y'. Every method catches its exceptions and returns without signalling, so a
 * failure can leave a list partly filled or a batch of writes rolled back.
 */
package com.calrovio.epub.reader.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calrovio.epub.reader.model.AnnotationRecord;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.SpineItem;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;

/**
 * SQLite-backed implementation of the page progress queries.
 */
public final class SqliteReadingStore extends PageProgressDao {
    /**
     * Hands the context to PageProgressDao; each query method later passes the inherited context
     * field to DbHelper.getInstance to get its database.
     */
    public SqliteReadingStore(Context context) {
        super(context);
    }

    // Builds a SQL string literal with single quotes escaped
    private static String quote(String value) {
        // Wraps the value in single quotes and doubles any embedded quote, so O'Neil becomes
        // 'O''Neil'. A null value becomes the text 'null' through String.valueOf rather than SQL
        // NULL.
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * Appends to items, without clearing it first, the SPINE_LIST rows for this book and layout
     * whose spine index still has pending work, ordered by SPINE_INDEX.
     */
    @Override
    public void loadSpineRecords(ArrayList<SpineItem> items, BookInfo bookInfo) {
        Cursor cursor = null;
        SQLiteDatabase db = DbHelper.getInstance(context);

        // Collects the spine indexes with outstanding work from four sources. These are spine rows
        // and TOC rows still marked 'N', plus non-deleted bookmarks and pens whose page row for
        // this layout is either missing (the LEFT JOIN gives NULL) or still 'N'. UNION ALL keeps
        // duplicates and the outer DISTINCT removes them. For example, index 4 present in
        // SPINE_LIST and also holding a bookmark comes out of the union twice and out of the
        // DISTINCT once.
        String spineIndexQuery = " SELECT DISTINCT SPINE_INDEX "
                + " FROM (   "
                + "   SELECT  SPINE_INDEX "
                + "   FROM SPINE_LIST "
                + "   WHERE COMPANY_ID = " + quote(bookInfo.companyId) + " "
                + "   AND   LOGIN_ID = " + quote(bookInfo.loginId) + " "
                + "   AND   BOOK_ID = " + quote(bookInfo.bookId) + " "
                + "   AND   SCREEN_ORIENTATION = " + bookInfo.screenOrientation + " "
                + "   AND   PAGE_SPREAD = " + bookInfo.pageSpread + " "
                + "   AND   FONT_SIZE = " + bookInfo.fontSize + " "
                + "   AND   LINE_HEIGHT = " + bookInfo.lineHeight + " "
                + "   AND   FONT_TYPE = " + bookInfo.fontType + " "
                + "   AND   TEXT_ALIGN = " + bookInfo.textAlign + " "
                + "   AND\tEPUB_FORMAT = " + bookInfo.epubFormat + " "
                + "   AND   COMPLETE_YN = 'N' "
                + "   UNION ALL "
                + "   SELECT  SPINE_INDEX "
                + "   FROM TOC_LIST "
                + "   WHERE COMPANY_ID = " + quote(bookInfo.companyId) + " "
                + "   AND   LOGIN_ID = " + quote(bookInfo.loginId) + " "
                + "   AND   BOOK_ID = " + quote(bookInfo.bookId) + " "
                + "   AND   SCREEN_ORIENTATION = " + bookInfo.screenOrientation + " "
                + "   AND   PAGE_SPREAD = " + bookInfo.pageSpread + " "
                + "   AND   FONT_SIZE = " + bookInfo.fontSize + " "
                + "   AND   LINE_HEIGHT = " + bookInfo.lineHeight + " "
                + "   AND   FONT_TYPE = " + bookInfo.fontType + " "
                + "   AND   TEXT_ALIGN = " + bookInfo.textAlign + " "
                + "   AND\tEPUB_FORMAT = " + bookInfo.epubFormat + " "
                + "   AND   COMPLETE_YN = 'N' "
                + "   UNION ALL "
                + "   SELECT  A.SPINE_INDEX "
                + "   FROM BOOKMARK_LIST A "
                + "   LEFT OUTER JOIN BOOKMARK_PAGE_LIST B "
                + "   ON  A.COMPANY_ID = B.COMPANY_ID "
                + "   AND A.LOGIN_ID = B.LOGIN_ID "
                + "   AND A.BOOK_ID = B.BOOK_ID "
                + "   AND B.SCREEN_ORIENTATION = " + bookInfo.screenOrientation + " "
                + "   AND B.PAGE_SPREAD = " + bookInfo.pageSpread + " "
                + "   AND B.FONT_SIZE = " + bookInfo.fontSize + " "
                + "   AND B.LINE_HEIGHT = " + bookInfo.lineHeight + " "
                + "   AND B.FONT_TYPE = " + bookInfo.fontType + " "
                + "   AND B.TEXT_ALIGN = " + bookInfo.textAlign + " "
                + "   AND B.EPUB_FORMAT = " + bookInfo.epubFormat + " "
                + "   AND A.SPINE_INDEX = B.SPINE_INDEX "
                + "   AND A.BOOKMARK_DATE = B.BOOKMARK_DATE "
                + "   WHERE A.COMPANY_ID = " + quote(bookInfo.companyId) + " "
                + "   AND   A.BOOK_ID = " + quote(bookInfo.bookId) + " "
                + "   AND   A.DELETE_YN = 'N' "
                + "   AND  (B.COMPLETE_YN IS NULL OR B.COMPLETE_YN = 'N') "
                + "   UNION ALL "
                + "   SELECT  A.SPINE_INDEX "
                + "   FROM PEN_LIST A "
                + "   LEFT OUTER JOIN PEN_PAGE_LIST B "
                + "   ON  A.COMPANY_ID = B.COMPANY_ID "
                + "   AND A.LOGIN_ID = B.LOGIN_ID "
                + "   AND A.BOOK_ID = B.BOOK_ID "
                + "   AND B.SCREEN_ORIENTATION = " + bookInfo.screenOrientation + " "
                + "   AND B.PAGE_SPREAD = " + bookInfo.pageSpread + " "
                + "   AND B.FONT_SIZE = " + bookInfo.fontSize + " "
                + "   AND B.LINE_HEIGHT = " + bookInfo.lineHeight + " "
                + "   AND B.FONT_TYPE = " + bookInfo.fontType + " "
                + "   AND B.TEXT_ALIGN = " + bookInfo.textAlign + " "
                + "   AND B.EPUB_FORMAT = " + bookInfo.epubFormat + " "
                + "   AND A.SPINE_INDEX = B.SPINE_INDEX "
                + "   AND A.PEN_DATE = B.PEN_DATE "
                + "   WHERE A.COMPANY_ID = " + quote(bookInfo.companyId) + " "
                + "   AND   A.BOOK_ID = " + quote(bookInfo.bookId) + " "
                + "   AND   A.DELETE_YN = 'N' "
                + "   AND  (B.COMPLETE_YN IS NULL OR B.COMPLETE_YN = 'N') "
                + " ) ";

        // Returns the full SPINE_LIST row for the same book and layout for each index in the
        // subquery. Because of ORDER BY, items receives the rows in ascending spine order.
        String sql = " SELECT  COMPANY_ID, LOGIN_ID, BOOK_ID, SCREEN_ORIENTATION, PAGE_SPREAD, FONT_SIZE, LINE_HEIGHT, FONT_TYPE, TEXT_ALIGN, SPINE_INDEX, "
                + "        OPF_DIR, HREF, TOTAL_PAGE, DISTANCE_PAGE, COMPLETE_YN "
                + " FROM SPINE_LIST "
                + " WHERE COMPANY_ID = " + quote(bookInfo.companyId) + " "
                + " AND   LOGIN_ID = " + quote(bookInfo.loginId) + " "
                + " AND   BOOK_ID = " + quote(bookInfo.bookId) + " "
                + " AND   SCREEN_ORIENTATION = " + bookInfo.screenOrientation + " "
                + " AND   PAGE_SPREAD = " + bookInfo.pageSpread + " "
                + " AND   FONT_SIZE = " + bookInfo.fontSize + " "
                + " AND   LINE_HEIGHT = " + bookInfo.lineHeight + " "
                + " AND   FONT_TYPE = " + bookInfo.fontType + " "
                + " AND   TEXT_ALIGN = " + bookInfo.textAlign + " "
                + " AND\t EPUB_FORMAT = " + bookInfo.epubFormat + " "
                + " AND   SPINE_INDEX IN (" + spineIndexQuery + ") "
                + " ORDER BY SPINE_INDEX ";

        try {
            // Passes no bind arguments, since every value has already been written into the SQL
            // text.
            cursor = db.rawQuery(sql, null);
            // On an empty result moveToFirst leaves the cursor past the end, so the loop body
            // never runs and items stays unchanged.
            cursor.moveToFirst();

            while(!cursor.isAfterLast()) {
                SpineItem item = new SpineItem();

                // Columns are looked up by name, so reordering the SELECT list does not change
                // which field is filled.
                item.companyId = cursor.getString(cursor.getColumnIndex("COMPANY_ID"));
                item.loginId = cursor.getString(cursor.getColumnIndex("LOGIN_ID"));
                item.bookId = cursor.getString(cursor.getColumnIndex("BOOK_ID"));
                item.screenOrientation = cursor.getInt(cursor.getColumnIndex("SCREEN_ORIENTATION"));
                item.pageSpread = cursor.getInt(cursor.getColumnIndex("PAGE_SPREAD"));
                item.fontSize = cursor.getInt(cursor.getColumnIndex("FONT_SIZE"));
                item.lineHeight = cursor.getInt(cursor.getColumnIndex("LINE_HEIGHT"));
                item.fontType = cursor.getInt(cursor.getColumnIndex("FONT_TYPE"));
                item.textAlign = cursor.getInt(cursor.getColumnIndex("TEXT_ALIGN"));
                item.spineIndex = cursor.getInt(cursor.getColumnIndex("SPINE_INDEX"));
                item.opfDir = cursor.getString(cursor.getColumnIndex("OPF_DIR"));
                item.href = cursor.getString(cursor.getColumnIndex("HREF"));
                item.totalPage = cursor.getInt(cursor.getColumnIndex("TOTAL_PAGE"));
                item.distancePage = cursor.getInt(cursor.getColumnIndex("DISTANCE_PAGE"));
                // Copies COMPLETE_YN as the stored text; this query applies no CASE mapping.
                item.completeYn = cursor.getString(cursor.getColumnIndex("COMPLETE_YN"));
                items.add(item);

                cursor.moveToNext();
            }
        } catch (Exception e) {
            // Any exception ends the method with items still holding the rows added before the
            // failure, and the caller gets no sign of it.
            return;
        } finally {
            // Runs on every path, including the early return in the catch block, so the cursor is
            // always released.
            if(cursor != null) cursor.close();
        }
    }

    /**
     * Appends, in BOOKMARK_DATE order, the non-deleted bookmarks of one spine index that have no
     * completed page row for the current layout.
     */
    @Override
    public void loadSpineRecordsFrom(ArrayList<AnnotationRecord> records, BookInfo info, int spineIndex) {
        Cursor cursor = null;
        SQLiteDatabase db = DbHelper.getInstance(context);

        // The CASE turns a missing BOOKMARK_PAGE_LIST row into 'I', while an existing incomplete
        // row keeps 'N'. measureTocPages uses this value to decide between INSERT and UPDATE. Rows
        // already at 'Y' are filtered out by the WHERE.
        String sql = " SELECT  A.COMPANY_ID, A.LOGIN_ID, A.BOOK_ID, A.SPINE_INDEX, A.BOOKMARK_DATE, "
                + "         A.ANCHORNODE_ID, A.ANCHOROFFSET_VALUE, "
                + "         A.FOCUSNODE_ID, A.FOCUSOFFSET_VALUE, "
                + "         CASE WHEN B.COMPLETE_YN IS NULL THEN 'I' ELSE B.COMPLETE_YN END AS COMPLETE_YN "
                + " FROM BOOKMARK_LIST A "
                + " LEFT OUTER JOIN BOOKMARK_PAGE_LIST B "
                + " ON  A.COMPANY_ID = B.COMPANY_ID "
                + " AND A.LOGIN_ID = B.LOGIN_ID "
                + " AND A.BOOK_ID = B.BOOK_ID "
                + " AND B.SCREEN_ORIENTATION = " + info.screenOrientation + " "
                + " AND B.PAGE_SPREAD = " + info.pageSpread + " "
                + " AND B.FONT_SIZE = " + info.fontSize + " "
                + " AND B.LINE_HEIGHT = " + info.lineHeight + " "
                + " AND B.FONT_TYPE = " + info.fontType + " "
                + " AND B.TEXT_ALIGN = " + info.textAlign + " "
                + " AND\tB.EPUB_FORMAT = " + info.epubFormat + " "
                + " AND A.SPINE_INDEX = B.SPINE_INDEX "
                + " AND A.BOOKMARK_DATE = B.BOOKMARK_DATE "
                + " WHERE A.COMPANY_ID = " + quote(info.companyId) + " "
                + " AND   A.BOOK_ID = " + quote(info.bookId) + " "
                + " AND   A.SPINE_INDEX = " + spineIndex + " "
                + " AND   A.DELETE_YN = 'N' "
                + " AND  (B.COMPLETE_YN IS NULL OR B.COMPLETE_YN = 'N') "
                + " ORDER BY A.BOOKMARK_DATE ";

        try {
            cursor = db.rawQuery(sql, null);
            cursor.moveToFirst(); 

            while(!cursor.isAfterLast()) {
                AnnotationRecord record = new AnnotationRecord();

                record.companyId = cursor.getString(cursor.getColumnIndex("COMPANY_ID"));
                record.loginId = cursor.getString(cursor.getColumnIndex("LOGIN_ID"));
                record.bookId = cursor.getString(cursor.getColumnIndex("BOOK_ID"));
                record.spineIndex = cursor.getInt(cursor.getColumnIndex("SPINE_INDEX"));
                // The bookmark date goes into penDate, and measureTocPages writes that field back
                // as the BOOKMARK_DATE key.
                record.penDate = cursor.getString(cursor.getColumnIndex("BOOKMARK_DATE"));
                record.anchorNodeId = cursor.getString(cursor.getColumnIndex("ANCHORNODE_ID"));
                record.anchorOffset = cursor.getInt(cursor.getColumnIndex("ANCHOROFFSET_VALUE"));
                record.focusNodeId = cursor.getString(cursor.getColumnIndex("FOCUSNODE_ID"));
                record.focusOffset = cursor.getInt(cursor.getColumnIndex("FOCUSOFFSET_VALUE"));
                // Layout values come from info rather than the cursor, because the SELECT returns
                // none of B's columns and B is NULL when no page row exists. The EPUB format is
                // not copied; the measure methods take it as a separate parameter.
                record.screenOrientation = info.screenOrientation;
                record.pageSpread = info.pageSpread;
                record.fontSize = info.fontSize;
                record.lineHeight = info.lineHeight;
                record.fontType = info.fontType;
                record.textAlign = info.textAlign;
                record.completeYn = cursor.getString(cursor.getColumnIndex("COMPLETE_YN"));

                records.add(record);

                cursor.moveToNext();
            }
        } catch (Exception e) {
            // On failure, records keeps whatever was added before the exception.
            return;
        } finally {
            if(cursor != null) cursor.close();
        }
    }

    /**
     * Computes a page number for each bookmark in records and writes it to BOOKMARK_PAGE_LIST
     * inside one transaction, marking each row complete.
     */
    @Override
    public void measureTocPages(ArrayList<AnnotationRecord> records,
                                int spineIndex,
                                int spineBaseOffset,
            String[] mTextInfos,
            int offsetText,
            int offsetImage,
            int epubFormat) {

        Cursor cursor = null;
        SQLiteDatabase db = DbHelper.getInstance(context);
        // Pairs records[j] with mTextInfos[spineIndex + j]. With spineIndex 3 and two records, i
        // takes the values 3 and 4 and j takes 0 and 1. mTextInfos must have at least totalInfos
        // entries, otherwise the array access throws and the batch rolls back.
        int totalInfos = spineIndex + records.size();
        // Tracks whether beginTransaction ran, so that finally calls endTransaction only for a
        // transaction that was actually opened.
        boolean txStarted = false;
        // Stays 0 when no matching spine row exists, and is then used as the upper bound for
        // clamping.
        int totalPage = 0;

        try {
            // Reads the spine's TOTAL_PAGE using the first record's keys, which treats every
            // record as belonging to the same book, layout and spine. An empty list makes get(0)
            // throw, and the method returns before any transaction starts.
            String sql = " SELECT  TOTAL_PAGE "
                + " FROM SPINE_LIST "
                + " WHERE COMPANY_ID = " + quote(records.get(0).companyId) + " "
                + " AND   LOGIN_ID = " + quote(records.get(0).loginId) + " "
                + " AND   BOOK_ID = " + quote(records.get(0).bookId) + " "
                + " AND   SCREEN_ORIENTATION = " + records.get(0).screenOrientation + " "
                + " AND   PAGE_SPREAD = " + records.get(0).pageSpread + " "
                + " AND   FONT_SIZE = " + records.get(0).fontSize + " "
                + " AND   LINE_HEIGHT = " + records.get(0).lineHeight + " "
                + " AND   FONT_TYPE = " + records.get(0).fontType + " "
                + " AND   TEXT_ALIGN = " + records.get(0).textAlign + " "
                + " AND   SPINE_INDEX = " + records.get(0).spineIndex + " "
                + " AND\t  EPUB_FORMAT = " + epubFormat + " ";

            cursor = db.rawQuery(sql, null);
            cursor.moveToFirst();

            if(!cursor.isAfterLast()) {
                totalPage = cursor.getInt(cursor.getColumnIndex("TOTAL_PAGE"));
            }

            // Groups all inserts and updates. If an exception skips setTransactionSuccessful,
            // endTransaction in finally rolls every write back.
            db.beginTransaction();
            txStarted = true;
            for(int i = spineIndex; i < totalInfos; i++) {
                int j = i - spineIndex;
                // Uses only the text before the first colon, so "12:15" yields "12". A string with
                // no colon is used whole.
                String pageOffset = mTextInfos[i].split(":")[0];
                int insertPage;
                // An anchorOffset of -1 sends the position string to parsePageCount. Any other
                // value is parsed with parseRoundedInt and passed to clampPageNumber with bounds 1
                // and totalPage. In each branch, epubFormat equal to 3 decides which of offsetText
                // and offsetImage is passed.
                if(records.get(j).anchorOffset == -1) {
                    if(epubFormat == 3) {
                        insertPage = ReaderUtil.parsePageCount(pageOffset, offsetText);
                    } else {
                        insertPage = ReaderUtil.parsePageCount(pageOffset, offsetImage);
                    }
                } else {
                    if(epubFormat == 3) {
                        insertPage = ReaderUtil.clampPageNumber(
                                ReaderUtil.parseRoundedInt(pageOffset), 1, totalPage, offsetImage);
                    } else {
                        insertPage = ReaderUtil.clampPageNumber(
                                ReaderUtil.parseRoundedInt(pageOffset), 1, totalPage, offsetText);
                    }
                }

                String insertSql = null;
                // 'I' means no page row exists, so one is inserted. Any other value, which is 'N'
                // coming from loadSpineRecordsFrom, updates the existing row. A null completeYn
                // throws here and rolls the batch back.
                if(records.get(j).completeYn.equals("I")) {
                    // Stores spineBaseOffset as DISTANCE_PAGE and sets COMPLETE_YN to 'Y', so
                    // later loads no longer return this bookmark for this layout.
                    insertSql = " INSERT INTO BOOKMARK_PAGE_LIST("
                        + "   COMPANY_ID  "
                        + "  ,LOGIN_ID  "
                        + "  ,BOOK_ID  "
                        + "  ,SCREEN_ORIENTATION  "
                        + "  ,PAGE_SPREAD  "
                        + "  ,FONT_SIZE  "
                        + "  ,LINE_HEIGHT  "
                        + "  ,FONT_TYPE  "
                        + "  ,TEXT_ALIGN  "
                        + "  ,EPUB_FORMAT  "
                        + "  ,SPINE_INDEX  "
                        + "  ,BOOKMARK_DATE  "
                        + "  ,PAGE  "
                        + "  ,DISTANCE_PAGE  "
                        + "  ,COMPLETE_YN  "
                        + " ) VALUES ( "
                        + "   "+quote(records.get(j).companyId)+"  "
                        + "  ,"+quote(records.get(j).loginId)+"  "
                        + "  ,"+quote(records.get(j).bookId)+"  "
                        + "  , "+records.get(j).screenOrientation+"  "
                        + "  , "+records.get(j).pageSpread+"  "
                        + "  , "+records.get(j).fontSize+"  "
                        + "  , "+records.get(j).lineHeight+"  "
                        + "  , "+records.get(j).fontType+"  "
                        + "  , "+records.get(j).textAlign+"  "
                        + "  , "+epubFormat+"  "
                        + "  , "+records.get(j).spineIndex+"  "
                        + "  ,"+quote(records.get(j).penDate)+"  "
                        + "  , "+insertPage+"  "
                        + "  , "+spineBaseOffset+"  "
                        + "  , 'Y'  "
                        + " ) ";
                } else {
                    // Finds the row by company, book, layout, spine index, bookmark date and EPUB
                    // format, and writes the new page with COMPLETE_YN 'Y'.
                    insertSql = " UPDATE BOOKMARK_PAGE_LIST SET "
                        + "    PAGE = "+insertPage+"  "
                        + "   ,DISTANCE_PAGE = "+spineBaseOffset+"  "
                        + "   ,COMPLETE_YN = 'Y' "
                        + " WHERE COMPANY_ID = "+quote(records.get(j).companyId)+" "
                        + " AND BOOK_ID = "+quote(records.get(j).bookId)+" "
                        + " AND SCREEN_ORIENTATION = "+records.get(j).screenOrientation+" "
                        + " AND PAGE_SPREAD = "+records.get(j).pageSpread+" "
                        + " AND FONT_SIZE = "+records.get(j).fontSize+" "
                        + " AND LINE_HEIGHT = "+records.get(j).lineHeight+" "
                        + " AND FONT_TYPE = "+records.get(j).fontType+" "
                        + " AND TEXT_ALIGN = "+records.get(j).textAlign+" "
                        + " AND SPINE_INDEX = "+records.get(j).spineIndex+" "
                        + " AND BOOKMARK_DATE = "+quote(records.get(j).penDate)+" "
                        + " AND\tEPUB_FORMAT = "+epubFormat+" ";
                }
                // Runs the chosen statement inside the open transaction; a SQL error jumps to the
                // catch and the whole batch rolls back.
                db.execSQL(insertSql);
            }

            // Only reached after every record has been written; it marks the transaction so that
            // endTransaction commits instead of rolling back.
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            // Returns with nothing committed, since setTransactionSuccessful was skipped; the
            // finally block still closes the cursor and ends the transaction.
            return;
        } finally {
            if(cursor != null) cursor.close();
            // The cursor is closed first, then the transaction is ended; without the successful
            // mark, ending it discards the writes.
            if(db != null && txStarted) db.endTransaction();
        }
    }

    /**
     * Works like loadSpineRecordsFrom but reads pens from PEN_LIST and PEN_PAGE_LIST, matched and
     * ordered by PEN_DATE, and appends them to records.
     */
    @Override
    public void loadSpinesAbstract(ArrayList<AnnotationRecord> records, BookInfo info, int spineIndex) {
        Cursor cursor = null;
        SQLiteDatabase db = DbHelper.getInstance(context);

        // As with bookmarks, a pen without a page row for this layout gets COMPLETE_YN 'I' and an
        // incomplete row keeps 'N', which measureTocPagesSpecial uses to choose between INSERT and
        // UPDATE.
        String sql = " SELECT  A.COMPANY_ID, A.LOGIN_ID, A.BOOK_ID, A.SPINE_INDEX, A.PEN_DATE, "
                + "         A.ANCHORNODE_ID, A.ANCHOROFFSET_VALUE, "
                + "         A.FOCUSNODE_ID, A.FOCUSOFFSET_VALUE, "
                + "         CASE WHEN B.COMPLETE_YN IS NULL THEN 'I' ELSE B.COMPLETE_YN END AS COMPLETE_YN "
                + " FROM PEN_LIST A "
                + " LEFT OUTER JOIN PEN_PAGE_LIST B "
                + " ON  A.COMPANY_ID = B.COMPANY_ID "
                + " AND A.LOGIN_ID = B.LOGIN_ID "
                + " AND A.BOOK_ID = B.BOOK_ID "
                + " AND B.SCREEN_ORIENTATION = " + info.screenOrientation + " "
                + " AND B.PAGE_SPREAD = " + info.pageSpread + " "
                + " AND B.FONT_SIZE = " + info.fontSize + " "
                + " AND B.LINE_HEIGHT = " + info.lineHeight + " "
                + " AND B.FONT_TYPE = " + info.fontType + " "
                + " AND B.TEXT_ALIGN = " + info.textAlign + " "
                + " AND\tB.EPUB_FORMAT = " + info.epubFormat + " "
                + " AND A.SPINE_INDEX = B.SPINE_INDEX "
                + " AND A.PEN_DATE = B.PEN_DATE "
                + " WHERE A.COMPANY_ID = " + quote(info.companyId) + " "
                + " AND   A.BOOK_ID = " + quote(info.bookId) + " "
                + " AND   A.SPINE_INDEX = " + spineIndex + " "
                + " AND   A.DELETE_YN = 'N' "
                + " AND  (B.COMPLETE_YN IS NULL OR B.COMPLETE_YN = 'N') "
                + " ORDER BY A.PEN_DATE ";

        try {
            cursor = db.rawQuery(sql, null);
            cursor.moveToFirst(); 

            while(!cursor.isAfterLast()) {
                AnnotationRecord record = new AnnotationRecord();

                record.companyId = cursor.getString(cursor.getColumnIndex("COMPANY_ID"));
                record.loginId = cursor.getString(cursor.getColumnIndex("LOGIN_ID"));
                record.bookId = cursor.getString(cursor.getColumnIndex("BOOK_ID"));
                record.spineIndex = cursor.getInt(cursor.getColumnIndex("SPINE_INDEX"));
                // PEN_DATE goes into penDate, the field bookmarks also use.
                // measureTocPagesSpecial writes it back as the PEN_DATE key.
                record.penDate = cursor.getString(cursor.getColumnIndex("PEN_DATE"));
                record.anchorNodeId = cursor.getString(cursor.getColumnIndex("ANCHORNODE_ID"));
                record.anchorOffset = cursor.getInt(cursor.getColumnIndex("ANCHOROFFSET_VALUE"));
                record.focusNodeId = cursor.getString(cursor.getColumnIndex("FOCUSNODE_ID"));
                record.focusOffset = cursor.getInt(cursor.getColumnIndex("FOCUSOFFSET_VALUE"));
                // Layout fields are taken from info because the joined page row may be absent; the
                // EPUB format is again left to the caller.
                record.screenOrientation = info.screenOrientation;
                record.pageSpread = info.pageSpread;
                record.fontSize = info.fontSize;
                record.lineHeight = info.lineHeight;
                record.fontType = info.fontType;
                record.textAlign = info.textAlign;
                record.completeYn = cursor.getString(cursor.getColumnIndex("COMPLETE_YN"));

                records.add(record);

                cursor.moveToNext();
            }
        } catch (Exception e) {
            // A failure leaves records partly filled, with no error reported.
            return;
        } finally {
            // The cursor is released on both the normal path and the exception path.
            if(cursor != null) cursor.close();
        }
    }

    /**
     * Computes a start and an end page for each pen record and writes both to PEN_PAGE_LIST in one
     * transaction, marking each row complete.
     */
    @Override
    public void measureTocPagesSpecial(ArrayList<AnnotationRecord> records,
                                       int spineIndex,
                                       int spineBaseOffset,
            String[] mTextInfos,
            int offsetText,
            int offsetImage,
            int epubFormat) {

        Cursor cursor = null;
        SQLiteDatabase db = DbHelper.getInstance(context);
        // Same pairing as in measureTocPages: records[j] matches mTextInfos[spineIndex + j], and
        // the array must reach index totalInfos - 1.
        int totalInfos = spineIndex + records.size();
        // Guards endTransaction so it runs only after beginTransaction has succeeded.
        boolean txStarted = false;
        int totalPage = 0;

        try {
            // Looks up TOTAL_PAGE with the keys of the first record; an empty list throws before
            // the transaction and the method returns.
            String sql = " SELECT  TOTAL_PAGE "
                + " FROM SPINE_LIST "
                + " WHERE COMPANY_ID = " + quote(records.get(0).companyId) + " "
                + " AND   LOGIN_ID = " + quote(records.get(0).loginId) + " "
                + " AND   BOOK_ID = " + quote(records.get(0).bookId) + " "
                + " AND   SCREEN_ORIENTATION = " + records.get(0).screenOrientation + " "
                + " AND   PAGE_SPREAD = " + records.get(0).pageSpread + " "
                + " AND   FONT_SIZE = " + records.get(0).fontSize + " "
                + " AND   LINE_HEIGHT = " + records.get(0).lineHeight + " "
                + " AND   FONT_TYPE = " + records.get(0).fontType + " "
                + " AND   TEXT_ALIGN = " + records.get(0).textAlign + " "
                + " AND   SPINE_INDEX = " + records.get(0).spineIndex + " "
                + " AND\t  EPUB_FORMAT = " + epubFormat + " ";

            cursor = db.rawQuery(sql, null);
            cursor.moveToFirst();

            // Without a spine row totalPage stays 0, and that value is used as the clamp upper
            // bound.
            if(!cursor.isAfterLast()) {
                totalPage = cursor.getInt(cursor.getColumnIndex("TOTAL_PAGE"));
            }

            // All pen rows are written as one unit; any failure in the loop rolls back every row
            // written before it.
            db.beginTransaction();
            txStarted = true;
            for(int i = spineIndex; i < totalInfos; i++) {
                // Each entry must contain a colon: "12:15" gives a start of "12" and an end of
                // "15". Without a colon, index 1 does not exist, the exception is caught and the
                // whole batch is rolled back.
                String pageOffset = mTextInfos[i].split(":")[0];
                String pageOffsetEnd = mTextInfos[i].split(":")[1];

                int insertPage;
                int insertPageEnd;

                // There is no anchorOffset -1 branch here. Both positions always go through
                // parseRoundedInt and clampPageNumber with bounds 1 and totalPage, and the same
                // offset, chosen by whether epubFormat equals 3, is used for both.
                if(epubFormat == 3) {
                    insertPage = ReaderUtil.clampPageNumber(
                            ReaderUtil.parseRoundedInt(pageOffset), 1, totalPage, offsetImage);
                    insertPageEnd = ReaderUtil.clampPageNumber(
                            ReaderUtil.parseRoundedInt(pageOffsetEnd), 1, totalPage, offsetImage);
                } else {
                    insertPage = ReaderUtil.clampPageNumber(
                            ReaderUtil.parseRoundedInt(pageOffset), 1, totalPage, offsetText);
                    insertPageEnd = ReaderUtil.clampPageNumber(
                            ReaderUtil.parseRoundedInt(pageOffsetEnd), 1, totalPage, offsetText);
                }

                // j is computed after parsing, but gives the same index offset as in
                // measureTocPages.
                int j = i - spineIndex;
                String insertSql = null;
                // 'I' inserts a new row, and any other non-null value updates the existing one.
                if(records.get(j).completeYn.equals("I")) {
                    // Besides PAGE, also stores END_PAGE, and sets COMPLETE_YN to 'Y' so that
                    // loadSpinesAbstract skips this pen for the same layout afterwards.
                    insertSql = " INSERT INTO PEN_PAGE_LIST("
                        + "   COMPANY_ID  "
                        + "  ,LOGIN_ID  "
                        + "  ,BOOK_ID  "
                        + "  ,SCREEN_ORIENTATION  "
                        + "  ,PAGE_SPREAD  "
                        + "  ,FONT_SIZE  "
                        + "  ,LINE_HEIGHT  "
                        + "  ,FONT_TYPE  "
                        + "  ,TEXT_ALIGN  "
                        + "  ,EPUB_FORMAT  "
                        + "  ,SPINE_INDEX  "
                        + "  ,PEN_DATE  "
                        + "  ,PAGE  "
                        + "  ,END_PAGE  "
                        + "  ,DISTANCE_PAGE  "
                        + "  ,COMPLETE_YN  "
                        + " ) VALUES ( "
                        + "   "+quote(records.get(j).companyId)+"  "
                        + "  ,"+quote(records.get(j).loginId)+"  "
                        + "  ,"+quote(records.get(j).bookId)+"  "
                        + "  , "+records.get(j).screenOrientation+"  "
                        + "  , "+records.get(j).pageSpread+"  "
                        + "  , "+records.get(j).fontSize+"  "
                        + "  , "+records.get(j).lineHeight+"  "
                        + "  , "+records.get(j).fontType+"  "
                        + "  , "+records.get(j).textAlign+"  "
                        + "  , "+epubFormat+"  "
                        + "  , "+records.get(j).spineIndex+"  "
                        + "  ,"+quote(records.get(j).penDate)+"  "
                        + "  , "+insertPage+"  "
                        + "  , "+insertPageEnd+"  "
                        + "  , "+spineBaseOffset+"  "
                        + "  , 'Y'  "
                        + " ) ";
                } else {
                    // Updates start page, end page and distance on the row matched by company,
                    // book, layout, spine index, PEN_DATE and EPUB format.
                    insertSql = " UPDATE PEN_PAGE_LIST SET "
                        + "    PAGE = "+insertPage+"  "
                        + "   ,END_PAGE = "+insertPageEnd+"  "
                        + "   ,DISTANCE_PAGE = "+spineBaseOffset+"  "
                        + "   ,COMPLETE_YN = 'Y' "
                        + " WHERE COMPANY_ID = "+quote(records.get(j).companyId)+" "
                        + " AND BOOK_ID = "+quote(records.get(j).bookId)+" "
                        + " AND SCREEN_ORIENTATION = "+records.get(j).screenOrientation+" "
                        + " AND PAGE_SPREAD = "+records.get(j).pageSpread+" "
                        + " AND FONT_SIZE = "+records.get(j).fontSize+" "
                        + " AND LINE_HEIGHT = "+records.get(j).lineHeight+" "
                        + " AND FONT_TYPE = "+records.get(j).fontType+" "
                        + " AND TEXT_ALIGN = "+records.get(j).textAlign+" "
                        + " AND SPINE_INDEX = "+records.get(j).spineIndex+" "
                        + " AND PEN_DATE = "+quote(records.get(j).penDate)+" "
                        + " AND\tEPUB_FORMAT = "+epubFormat+" ";
                }

                // A failing statement leaves the loop through the catch, and the batch is rolled
                // back.
                db.execSQL(insertSql);
            }

            // Marks the transaction for commit once every pen row has been written.
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            // Returns without committing; any rows written so far are discarded when finally ends
            // the transaction.
            return;
        } finally {
            if(cursor != null) cursor.close();
            // Ends the transaction, committing only if setTransactionSuccessful ran.
            if(db != null && txStarted) db.endTransaction();
        }
    }
}
