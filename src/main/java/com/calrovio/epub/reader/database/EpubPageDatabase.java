/*
 * Works out which spine items of a book still need page measuring and stores the page numbers
 * measured for bookmarks and pen annotations. All rows are keyed by company, login and book ids
 * plus the reading layout columns (SCREEN_ORIENTATION, PAGE_SPREAD, FONT_SIZE, LINE_HEIGHT,
 * FONT_TYPE, TEXT_ALIGN, EPUB_FORMAT). The load methods add pending spine rows or annotation
 * records to caller-supplied lists, marking each annotation 'I' when it has no page row for the
 * layout and 'N' when its row is incomplete. The two write methods then take such a list plus an
 * array of measured positions, and use that marker to choose INSERT or UPDATE, setting COMPLETE_YN
 * to 'Y'. Every method swallows exceptions, so callers see either a partly filled list or writes
 * that were rolled back.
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
 * Declares no fields of its own: each method fetches the database from DbHelper.getInstance using
 * the context inherited from PageProgressDao, so calls share no state here beyond that database.
 */
public final class EpubPageDatabase extends PageProgressDao {
    /**
     * Only hands the context to PageProgressDao; every query method reads it back through the
     * inherited context field.
     */
    public EpubPageDatabase(final Context context) {
        super(context);
    }

    /**
     * Appends to spineList, in ascending SPINE_INDEX order, the SPINE_LIST rows of the current
     * layout whose spine index still has pending work: the spine or TOC row itself is incomplete,
     * or a live bookmark or pen annotation in that spine has no complete page row for this layout.
     */
    @Override
    public void loadSpineRecords(final ArrayList<SpineItem> spineList, final BookInfo bookInfo) {
        final SQLiteDatabase db = DbHelper.getInstance(context);
        Cursor cursor = null;

        // rawQuery binds only strings, so the three ids are converted once here and reused for all
        // fifteen placeholders.
        final String companyId = String.valueOf(bookInfo.companyId);
        final String loginId = String.valueOf(bookInfo.loginId);
        final String bookId = String.valueOf(bookInfo.bookId);

        // Spine indexes that still have incomplete spine, TOC, bookmark or pen page data
        final String tocDataSql = " SELECT DISTINCT SPINE_INDEX " +
                " FROM ( " +
                "   SELECT  SPINE_INDEX " +
                "   FROM SPINE_LIST " +
                "   WHERE COMPANY_ID = ? " +
                "   AND   LOGIN_ID = ? " +
                "   AND   BOOK_ID = ? " +
                "   AND   SCREEN_ORIENTATION = " + bookInfo.screenOrientation + " " +
                "   AND   PAGE_SPREAD = " + bookInfo.pageSpread + " " +
                "   AND   FONT_SIZE = " + bookInfo.fontSize + " " +
                "   AND   LINE_HEIGHT = " + bookInfo.lineHeight + " " +
                "   AND   FONT_TYPE = " + bookInfo.fontType + " " +
                "   AND   TEXT_ALIGN = " + bookInfo.textAlign + " " +
                "   AND\tEPUB_FORMAT = " + bookInfo.epubFormat + " " +
                "   AND   COMPLETE_YN = 'N' " +
                "   UNION ALL " +
                "   SELECT  SPINE_INDEX " +
                "   FROM TOC_LIST " +
                "   WHERE COMPANY_ID = ? " +
                "   AND   LOGIN_ID = ? " +
                "   AND   BOOK_ID = ? " +
                "   AND   SCREEN_ORIENTATION = " + bookInfo.screenOrientation + " " +
                "   AND   PAGE_SPREAD = " + bookInfo.pageSpread + " " +
                "   AND   FONT_SIZE = " + bookInfo.fontSize + " " +
                "   AND   LINE_HEIGHT = " + bookInfo.lineHeight + " " +
                "   AND   FONT_TYPE = " + bookInfo.fontType + " " +
                "   AND   TEXT_ALIGN = " + bookInfo.textAlign + " " +
                "   AND\tEPUB_FORMAT = " + bookInfo.epubFormat + " " +
                "   AND   COMPLETE_YN = 'N' " +
                "   UNION ALL " +
                "   SELECT  A.SPINE_INDEX " +
                "   FROM BOOKMARK_LIST A " +
                "   LEFT OUTER JOIN BOOKMARK_PAGE_LIST B " +
                "   ON  A.COMPANY_ID = B.COMPANY_ID " +
                "   AND A.LOGIN_ID = B.LOGIN_ID " +
                "   AND A.BOOK_ID = B.BOOK_ID " +
                "   AND B.SCREEN_ORIENTATION = " + bookInfo.screenOrientation + " " +
                "   AND B.PAGE_SPREAD = " + bookInfo.pageSpread + " " +
                "   AND B.FONT_SIZE = " + bookInfo.fontSize + " " +
                "   AND B.LINE_HEIGHT = " + bookInfo.lineHeight + " " +
                "   AND B.FONT_TYPE = " + bookInfo.fontType + " " +
                "   AND B.TEXT_ALIGN = " + bookInfo.textAlign + " " +
                "   AND B.EPUB_FORMAT = " + bookInfo.epubFormat + " " +
                "   AND A.SPINE_INDEX = B.SPINE_INDEX " +
                "   AND A.BOOKMARK_DATE = B.BOOKMARK_DATE " +
                "   WHERE A.COMPANY_ID = ? " +
                "   AND   A.LOGIN_ID = ? " +
                "   AND   A.BOOK_ID = ? " +
                "   AND   A.DELETE_YN = 'N' " +
                "   AND  (B.COMPLETE_YN IS NULL OR B.COMPLETE_YN = 'N') " +
                "   UNION ALL " +
                "   SELECT  A.SPINE_INDEX " +
                "   FROM PEN_LIST A " +
                "   LEFT OUTER JOIN PEN_PAGE_LIST B " +
                "   ON  A.COMPANY_ID = B.COMPANY_ID " +
                "   AND A.LOGIN_ID = B.LOGIN_ID " +
                "   AND A.BOOK_ID = B.BOOK_ID " +
                "   AND B.SCREEN_ORIENTATION = " + bookInfo.screenOrientation + " " +
                "   AND B.PAGE_SPREAD = " + bookInfo.pageSpread + " " +
                "   AND B.FONT_SIZE = " + bookInfo.fontSize + " " +
                "   AND B.LINE_HEIGHT = " + bookInfo.lineHeight + " " +
                "   AND B.FONT_TYPE = " + bookInfo.fontType + " " +
                "   AND B.TEXT_ALIGN = " + bookInfo.textAlign + " " +
                "   AND B.EPUB_FORMAT = " + bookInfo.epubFormat + " " +
                "   AND A.SPINE_INDEX = B.SPINE_INDEX " +
                "   AND A.PEN_DATE = B.PEN_DATE " +
                "   WHERE A.COMPANY_ID = ? " +
                "   AND   A.LOGIN_ID = ? " +
                "   AND   A.BOOK_ID = ? " +
                "   AND   A.DELETE_YN = 'N' " +
                "   AND  (B.COMPLETE_YN IS NULL OR B.COMPLETE_YN = 'N') " +
                " ) ";

        // The outer query repeats the layout filter because the IN subquery yields bare spine
        // indexes. For example, if only a bookmark in spine 4 lacks a page row, the subquery
        // yields 4 and this query returns the single SPINE_LIST row for spine 4 in this exact
        // layout. If that layout has no spine rows yet, it returns nothing.
        final String sql = " SELECT  COMPANY_ID, LOGIN_ID, BOOK_ID, SCREEN_ORIENTATION, PAGE_SPREAD, FONT_SIZE, LINE_HEIGHT, FONT_TYPE, TEXT_ALIGN, SPINE_INDEX, " +
                "         OPF_DIR, HREF, TOTAL_PAGE, DISTANCE_PAGE, COMPLETE_YN " +
                " FROM SPINE_LIST " +
                " WHERE COMPANY_ID = ? " +
                " AND   LOGIN_ID = ? " +
                " AND   BOOK_ID = ? " +
                " AND   SCREEN_ORIENTATION = " + bookInfo.screenOrientation + " " +
                " AND   PAGE_SPREAD = " + bookInfo.pageSpread + " " +
                " AND   FONT_SIZE = " + bookInfo.fontSize + " " +
                " AND   LINE_HEIGHT = " + bookInfo.lineHeight + " " +
                " AND   FONT_TYPE = " + bookInfo.fontType + " " +
                " AND   TEXT_ALIGN = " + bookInfo.textAlign + " " +
                " AND\t EPUB_FORMAT = " + bookInfo.epubFormat + " " +
                " AND   SPINE_INDEX IN (" + tocDataSql + ") " +
                " ORDER BY SPINE_INDEX ";

        try {
            // The placeholders appear in this order: the outer WHERE first, then the SPINE_LIST,
            // TOC_LIST, BOOKMARK_LIST and PEN_LIST branches, which makes five id triples. All
            // triples are identical, so their order is interchangeable, but the count must stay
            // equal to the number of question marks in the SQL.
            cursor = db.rawQuery(sql, new String[]{
                    companyId, loginId, bookId,
                    companyId, loginId, bookId,
                    companyId, loginId, bookId,
                    companyId, loginId, bookId,
                    companyId, loginId, bookId});
            // On an empty result moveToFirst fails and isAfterLast is already true, so the loop
            // body never runs and spineList is left unchanged.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                final SpineItem spineItem = new SpineItem();

                // Columns map one to one onto SpineItem fields. EPUB_FORMAT is only filtered on
                // and not selected, so it is not set here.
                spineItem.companyId = cursor.getString(cursor.getColumnIndex("COMPANY_ID"));
                spineItem.loginId = cursor.getString(cursor.getColumnIndex("LOGIN_ID"));
                spineItem.bookId = cursor.getString(cursor.getColumnIndex("BOOK_ID"));
                spineItem.screenOrientation = cursor.getInt(cursor.getColumnIndex("SCREEN_ORIENTATION"));
                spineItem.pageSpread = cursor.getInt(cursor.getColumnIndex("PAGE_SPREAD"));
                spineItem.fontSize = cursor.getInt(cursor.getColumnIndex("FONT_SIZE"));
                spineItem.lineHeight = cursor.getInt(cursor.getColumnIndex("LINE_HEIGHT"));
                spineItem.fontType = cursor.getInt(cursor.getColumnIndex("FONT_TYPE"));
                spineItem.textAlign = cursor.getInt(cursor.getColumnIndex("TEXT_ALIGN"));
                spineItem.spineIndex = cursor.getInt(cursor.getColumnIndex("SPINE_INDEX"));
                spineItem.opfDir = cursor.getString(cursor.getColumnIndex("OPF_DIR"));
                spineItem.href = cursor.getString(cursor.getColumnIndex("HREF"));
                spineItem.totalPage = cursor.getInt(cursor.getColumnIndex("TOTAL_PAGE"));
                spineItem.distancePage = cursor.getInt(cursor.getColumnIndex("DISTANCE_PAGE"));
                spineItem.completeYn = cursor.getString(cursor.getColumnIndex("COMPLETE_YN"));

                // The list is never cleared. Rows are appended after whatever the caller already
                // holds, and if an exception is thrown mid-loop the rows read so far stay in the
                // list.
                spineList.add(spineItem);

                cursor.moveToNext();
            }
        } catch (Exception e) {

        } finally {
            // Closed in finally so the cursor is released even when the query or a column read
            // throws.
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Appends to annotationFormArray, in BOOKMARK_DATE order, the live bookmarks of spine index i
     * that have no complete BOOKMARK_PAGE_LIST row for the layout in bookInfo. The result is the
     * input measureTocPages expects.
     */
    @Override
    public void loadSpineRecordsFrom(ArrayList<AnnotationRecord> annotationFormArray, BookInfo bookInfo, int i) {
        final SQLiteDatabase db = DbHelper.getInstance(context);
        Cursor cursor = null;

        // The layout conditions sit in the ON clause rather than WHERE, so a bookmark with no page
        // row for this layout still survives the left join with B columns NULL. The CASE then
        // labels it 'I', and a bookmark whose row exists with COMPLETE_YN 'N' keeps 'N'. Rows
        // already at 'Y' are dropped by the final condition.
        final String sql = " SELECT  A.COMPANY_ID, A.LOGIN_ID, A.BOOK_ID, A.SPINE_INDEX, A.BOOKMARK_DATE, " +
                "         A.ANCHORNODE_ID, A.ANCHOROFFSET_VALUE, " +
                "         A.FOCUSNODE_ID, A.FOCUSOFFSET_VALUE, " +
                "         CASE WHEN B.COMPLETE_YN IS NULL THEN 'I' ELSE B.COMPLETE_YN END AS COMPLETE_YN " +
                " FROM BOOKMARK_LIST A " +
                " LEFT OUTER JOIN BOOKMARK_PAGE_LIST B " +
                " ON  A.COMPANY_ID = B.COMPANY_ID " +
                " AND A.LOGIN_ID = B.LOGIN_ID " +
                " AND A.BOOK_ID = B.BOOK_ID " +
                " AND B.SCREEN_ORIENTATION = " + bookInfo.screenOrientation + " " +
                " AND B.PAGE_SPREAD = " + bookInfo.pageSpread + " " +
                " AND B.FONT_SIZE = " + bookInfo.fontSize + " " +
                " AND B.LINE_HEIGHT = " + bookInfo.lineHeight + " " +
                " AND B.FONT_TYPE = " + bookInfo.fontType + " " +
                " AND B.TEXT_ALIGN = " + bookInfo.textAlign + " " +
                " AND\tB.EPUB_FORMAT = " + bookInfo.epubFormat + " " +
                " AND A.SPINE_INDEX = B.SPINE_INDEX " +
                " AND A.BOOKMARK_DATE = B.BOOKMARK_DATE " +
                " WHERE A.COMPANY_ID = ? " +
                " AND   A.LOGIN_ID = ? " +
                " AND   A.BOOK_ID = ? " +
                " AND   A.SPINE_INDEX = " + i + " " +
                " AND   A.DELETE_YN = 'N' " +
                " AND  (B.COMPLETE_YN IS NULL OR B.COMPLETE_YN = 'N') " +
                " ORDER BY A.BOOKMARK_DATE ";

        try {
            // Only the three ids are bound. The spine index i and the layout values are
            // concatenated into the SQL text.
            cursor = db.rawQuery(sql, new String[]{
                    String.valueOf(bookInfo.companyId),
                    String.valueOf(bookInfo.loginId),
                    String.valueOf(bookInfo.bookId)});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                final AnnotationRecord annotationRecord = new AnnotationRecord();

                annotationRecord.companyId = cursor.getString(cursor.getColumnIndex("COMPANY_ID"));
                annotationRecord.loginId = cursor.getString(cursor.getColumnIndex("LOGIN_ID"));
                annotationRecord.bookId = cursor.getString(cursor.getColumnIndex("BOOK_ID"));
                annotationRecord.spineIndex = cursor.getInt(cursor.getColumnIndex("SPINE_INDEX"));
                // The bookmark timestamp is stored in the penDate field. measureTocPages binds
                // that same field as BOOKMARK_DATE, both when inserting and as the UPDATE key.
                annotationRecord.penDate = cursor.getString(cursor.getColumnIndex("BOOKMARK_DATE"));
                annotationRecord.anchorNodeId = cursor.getString(cursor.getColumnIndex("ANCHORNODE_ID"));
                annotationRecord.anchorOffset = cursor.getInt(cursor.getColumnIndex("ANCHOROFFSET_VALUE"));
                annotationRecord.focusNodeId = cursor.getString(cursor.getColumnIndex("FOCUSNODE_ID"));
                annotationRecord.focusOffset = cursor.getInt(cursor.getColumnIndex("FOCUSOFFSET_VALUE"));
                // Layout values come from bookInfo rather than from the database. This is the
                // layout the join filtered on, and measureTocPages reuses these fields as its row
                // key. epubFormat is not copied, so the write methods take it as a separate
                // argument.
                annotationRecord.screenOrientation = bookInfo.screenOrientation;
                annotationRecord.pageSpread = bookInfo.pageSpread;
                annotationRecord.fontSize = bookInfo.fontSize;
                annotationRecord.lineHeight = bookInfo.lineHeight;
                annotationRecord.fontType = bookInfo.fontType;
                annotationRecord.textAlign = bookInfo.textAlign;
                // Carries the 'I' or 'N' label from the CASE, which measureTocPages uses to choose
                // between INSERT and UPDATE.
                annotationRecord.completeYn = cursor.getString(cursor.getColumnIndex("COMPLETE_YN"));

                annotationFormArray.add(annotationRecord);

                cursor.moveToNext();
            }
        } catch (Exception e) {

        } finally {
            // The cursor is released here whether or not a read failed. Records already appended
            // remain in the caller's list.
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Records page numbers for the bookmarks in bookmarkForm. Record r pairs with pageList[i + r],
     * j is written as DISTANCE_PAGE on every row, and epubFormat both selects how pages are
     * computed and fills the EPUB_FORMAT key. All writes of one call run in a single transaction.
     */
    @Override
    public void measureTocPages(final ArrayList<AnnotationRecord> bookmarkForm, final int i, final int j, final String[] pageList, final int pageLength, final int pageCountB, final int epubFormat) {
        final SQLiteDatabase db = DbHelper.getInstance(context);
        Cursor cursor = null;
        // k is the exclusive end of the pageList window. For example, i = 5 with three records
        // gives k = 8, so pageList entries 5, 6 and 7 are read and pageList must hold at least
        // eight entries.
        final int k = i + bookmarkForm.size();
        int totalPage;
        // endTransaction may only follow a beginTransaction. This flag keeps the finally block
        // from calling it when the TOTAL_PAGE query fails before the transaction starts.
        boolean txStarted = false;

        // TOTAL_PAGE is read once, using the first record's layout and spine index, so the method
        // assumes every record belongs to that spine, as loadSpineRecordsFrom produces. On an
        // empty list get(0) throws here, the exception is caught, and nothing is written.
        try {
            // 전체 페이지
            cursor = db.rawQuery(" SELECT  TOTAL_PAGE " +
                    " FROM SPINE_LIST " +
                    " WHERE COMPANY_ID = ? " +
                    " AND   LOGIN_ID = ? " +
                    " AND   BOOK_ID = ? " +
                    " AND   SCREEN_ORIENTATION = " + bookmarkForm.get(0).screenOrientation + " " +
                    " AND   PAGE_SPREAD = " + bookmarkForm.get(0).pageSpread + " " +
                    " AND   FONT_SIZE = " + bookmarkForm.get(0).fontSize + " " +
                    " AND   LINE_HEIGHT = " + bookmarkForm.get(0).lineHeight + " " +
                    " AND   FONT_TYPE = " + bookmarkForm.get(0).fontType + " " +
                    " AND   TEXT_ALIGN = " + bookmarkForm.get(0).textAlign + " " +
                    " AND   SPINE_INDEX = " + bookmarkForm.get(0).spineIndex + " " +
                    " AND\t  EPUB_FORMAT = " + epubFormat + " ", new String[]{
                    String.valueOf(bookmarkForm.get(0).companyId),
                    String.valueOf(bookmarkForm.get(0).loginId),
                    String.valueOf(bookmarkForm.get(0).bookId)});
            cursor.moveToFirst();
            // If no SPINE_LIST row matches, totalPage becomes 0, and that 0 is passed as the upper
            // bound to clampPageNumber below.
            if (!cursor.isAfterLast()) {
                totalPage = cursor.getInt(cursor.getColumnIndex("TOTAL_PAGE"));
            } else {
                totalPage = 0;
            }

            // If anything in the loop throws, setTransactionSuccessful is skipped and
            // endTransaction in finally rolls back every insert and update made by this call.
            db.beginTransaction();
            txStarted = true;
            // pageIndex walks the pageList window while recordIndex walks bookmarkForm from 0.
            // With i = 5, the pairs are (5,0), (6,1) and (7,2).
            for (int pageIndex = i, recordIndex = pageIndex - i; pageIndex < k; pageIndex++, recordIndex++) {
                int page;

                // An anchorOffset of -1 takes the parsePageCount path, and any other value takes
                // the parseRoundedInt and clampPageNumber path with bounds 1 and totalPage. With
                // EPUB format 3, the first path passes pageLength and the second passes
                // pageCountB. Other formats pass them the other way round.
                if (bookmarkForm.get(recordIndex).anchorOffset == -1) {
                    if (epubFormat == 3) {
                        // Only the text before the first colon is used for a bookmark. An entry
                        // such as "7:9" contributes "7".
                        page = ReaderUtil.parsePageCount(pageList[pageIndex].split(":")[0], pageLength);
                    } else {
                        page = ReaderUtil.parsePageCount(pageList[pageIndex].split(":")[0], pageCountB);
                    }
                } else {
                    if (epubFormat == 3) {
                        page = ReaderUtil.clampPageNumber(ReaderUtil.parseRoundedInt(pageList[pageIndex].split(":")[0]), 1, totalPage, pageCountB);
                    } else {
                        page = ReaderUtil.clampPageNumber(ReaderUtil.parseRoundedInt(pageList[pageIndex].split(":")[0]), 1, totalPage, pageLength);
                    }
                }

                // 'I' means loadSpineRecordsFrom found no page row for this layout, so one is
                // inserted. A null completeYn would throw here and roll back the whole batch.
                if (bookmarkForm.get(recordIndex).completeYn.equals("I")) {
                    // The four bound values must follow the order of the question marks: company,
                    // login and book ids, then penDate as BOOKMARK_DATE. All other values,
                    // including the computed page and j, are concatenated into the SQL text.
                    db.execSQL(" INSERT INTO BOOKMARK_PAGE_LIST( " +
                            "   COMPANY_ID " +
                            "  ,LOGIN_ID " +
                            "  ,BOOK_ID " +
                            "  ,SCREEN_ORIENTATION " +
                            "  ,PAGE_SPREAD " +
                            "  ,FONT_SIZE " +
                            "  ,LINE_HEIGHT " +
                            "  ,FONT_TYPE " +
                            "  ,TEXT_ALIGN " +
                            "  ,EPUB_FORMAT " +
                            "  ,SPINE_INDEX " +
                            "  ,BOOKMARK_DATE " +
                            "  ,PAGE " +
                            "  ,DISTANCE_PAGE " +
                            "  ,COMPLETE_YN " +
                            "  ) VALUES ( " +
                            "   ? " +
                            "  ,? " +
                            "  ,? " +
                            "  , " + bookmarkForm.get(recordIndex).screenOrientation + " " +
                            "  , " + bookmarkForm.get(recordIndex).pageSpread + " " +
                            "  , " + bookmarkForm.get(recordIndex).fontSize + " " +
                            "  , " + bookmarkForm.get(recordIndex).lineHeight + " " +
                            "  , " + bookmarkForm.get(recordIndex).fontType + " " +
                            "  , " + bookmarkForm.get(recordIndex).textAlign + " " +
                            "  , " + epubFormat + " " +
                            "  , " + bookmarkForm.get(recordIndex).spineIndex + " " +
                            "  ,? " +
                            "  , " + page + " " +
                            "  , " + j + " " +
                            "  , 'Y' " +
                            " ) ", new Object[]{
                            String.valueOf(bookmarkForm.get(recordIndex).companyId),
                            String.valueOf(bookmarkForm.get(recordIndex).loginId),
                            String.valueOf(bookmarkForm.get(recordIndex).bookId),
                            String.valueOf(bookmarkForm.get(recordIndex).penDate)});
                } else {
                    // Reached for 'N' records. The WHERE clause repeats every key column (ids,
                    // layout, spine index, BOOKMARK_DATE and EPUB_FORMAT), so only the existing
                    // row for this bookmark in this layout is overwritten.
                    db.execSQL(" UPDATE BOOKMARK_PAGE_LIST SET " +
                            "    PAGE = " + page + " " +
                            "   ,DISTANCE_PAGE = " + j + " " +
                            "   ,COMPLETE_YN = 'Y' " +
                            " WHERE COMPANY_ID = ? " +
                            " AND LOGIN_ID = ? " +
                            " AND BOOK_ID = ? " +
                            " AND SCREEN_ORIENTATION = " + bookmarkForm.get(recordIndex).screenOrientation + " " +
                            " AND PAGE_SPREAD = " + bookmarkForm.get(recordIndex).pageSpread + " " +
                            " AND FONT_SIZE = " + bookmarkForm.get(recordIndex).fontSize + " " +
                            " AND LINE_HEIGHT = " + bookmarkForm.get(recordIndex).lineHeight + " " +
                            " AND FONT_TYPE = " + bookmarkForm.get(recordIndex).fontType + " " +
                            " AND TEXT_ALIGN = " + bookmarkForm.get(recordIndex).textAlign + " " +
                            " AND SPINE_INDEX = " + bookmarkForm.get(recordIndex).spineIndex + " " +
                            " AND BOOKMARK_DATE = ? " +
                            " AND\tEPUB_FORMAT = " + epubFormat + " ", new Object[]{
                            String.valueOf(bookmarkForm.get(recordIndex).companyId),
                            String.valueOf(bookmarkForm.get(recordIndex).loginId),
                            String.valueOf(bookmarkForm.get(recordIndex).bookId),
                            String.valueOf(bookmarkForm.get(recordIndex).penDate)});
                }

            }
            // Reached only if every record was written. It commits the batch when endTransaction
            // runs in finally.
            db.setTransactionSuccessful();
        } catch (Exception e) {

        } finally {
            // This cursor was used only for the TOTAL_PAGE lookup and could be closed earlier.
            // Closing it here covers both the success and failure paths.
            if (cursor != null) {
                cursor.close();
            }
            // Ends the transaction only when one was begun. Without the success mark, this call
            // discards all writes of the batch.
            if (db != null && txStarted) {
                db.endTransaction();
            }
        }

    }

    /**
     * Pen counterpart of loadSpineRecordsFrom. It reads PEN_LIST and PEN_PAGE_LIST, maps PEN_DATE
     * to penDate, and orders by PEN_DATE. completeYn is always 'I' or 'N', for the same
     * reason as for bookmarks.
     */
    @Override
    public void loadSpinesAbstract(ArrayList<AnnotationRecord> pForm, BookInfo bookInfo, int i) {
        // Same database instance as the other methods, so this read also sees rows that were just
        // committed by measureTocPagesSpecial.
        final SQLiteDatabase db = DbHelper.getInstance(context);
        Cursor cursor = null;

        // Same left join shape as the bookmark query: the layout filter in ON lets pens with no
        // PEN_PAGE_LIST row for this layout come back with B columns NULL.
        final String sql = " SELECT  A.COMPANY_ID, A.LOGIN_ID, A.BOOK_ID, A.SPINE_INDEX, A.PEN_DATE, " +
                "         A.ANCHORNODE_ID, A.ANCHOROFFSET_VALUE, " +
                "         A.FOCUSNODE_ID, A.FOCUSOFFSET_VALUE, " +
                "         CASE WHEN B.COMPLETE_YN IS NULL THEN 'I' ELSE B.COMPLETE_YN END AS COMPLETE_YN " +
                " FROM PEN_LIST A " +
                " LEFT OUTER JOIN PEN_PAGE_LIST B " +
                " ON  A.COMPANY_ID = B.COMPANY_ID " +
                " AND A.LOGIN_ID = B.LOGIN_ID " +
                " AND A.BOOK_ID = B.BOOK_ID " +
                " AND B.SCREEN_ORIENTATION = " + bookInfo.screenOrientation + " " +
                " AND B.PAGE_SPREAD = " + bookInfo.pageSpread + " " +
                " AND B.FONT_SIZE = " + bookInfo.fontSize + " " +
                " AND B.LINE_HEIGHT = " + bookInfo.lineHeight + " " +
                " AND B.FONT_TYPE = " + bookInfo.fontType + " " +
                " AND B.TEXT_ALIGN = " + bookInfo.textAlign + " " +
                " AND\tB.EPUB_FORMAT = " + bookInfo.epubFormat + " " +
                " AND A.SPINE_INDEX = B.SPINE_INDEX " +
                " AND A.PEN_DATE = B.PEN_DATE " +
                " WHERE A.COMPANY_ID = ? " +
                " AND   A.LOGIN_ID = ? " +
                " AND   A.BOOK_ID = ? " +
                " AND   A.SPINE_INDEX = " + i + " " +
                " AND   A.DELETE_YN = 'N' " +
                " AND  (B.COMPLETE_YN IS NULL OR B.COMPLETE_YN = 'N') " +
                " ORDER BY A.PEN_DATE ";

        try {
            // As with bookmarks, only the ids are bound. The spine index i and the layout values
            // are part of the SQL text.
            cursor = db.rawQuery(sql, new String[]{
                    String.valueOf(bookInfo.companyId),
                    String.valueOf(bookInfo.loginId),
                    String.valueOf(bookInfo.bookId)});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                final AnnotationRecord penAnnotation = new AnnotationRecord();

                penAnnotation.companyId = cursor.getString(cursor.getColumnIndex("COMPANY_ID"));
                penAnnotation.loginId = cursor.getString(cursor.getColumnIndex("LOGIN_ID"));
                penAnnotation.bookId = cursor.getString(cursor.getColumnIndex("BOOK_ID"));
                penAnnotation.spineIndex = cursor.getInt(cursor.getColumnIndex("SPINE_INDEX"));
                // PEN_DATE fills penDate, which measureTocPagesSpecial binds as PEN_DATE both when
                // inserting and as the UPDATE key.
                penAnnotation.penDate = cursor.getString(cursor.getColumnIndex("PEN_DATE"));
                penAnnotation.anchorNodeId = cursor.getString(cursor.getColumnIndex("ANCHORNODE_ID"));
                penAnnotation.anchorOffset = cursor.getInt(cursor.getColumnIndex("ANCHOROFFSET_VALUE"));
                penAnnotation.focusNodeId = cursor.getString(cursor.getColumnIndex("FOCUSNODE_ID"));
                penAnnotation.focusOffset = cursor.getInt(cursor.getColumnIndex("FOCUSOFFSET_VALUE"));
                // The copied layout becomes the row key for the pen page writes, so it must match
                // the layout whose pages are being measured.
                penAnnotation.screenOrientation = bookInfo.screenOrientation;
                penAnnotation.pageSpread = bookInfo.pageSpread;
                penAnnotation.fontSize = bookInfo.fontSize;
                penAnnotation.lineHeight = bookInfo.lineHeight;
                penAnnotation.fontType = bookInfo.fontType;
                penAnnotation.textAlign = bookInfo.textAlign;
                penAnnotation.completeYn = cursor.getString(cursor.getColumnIndex("COMPLETE_YN"));

                // Appended after any existing entries in pForm. A failure mid-loop leaves the
                // records already read in the list.
                pForm.add(penAnnotation);

                cursor.moveToNext();
            }
        } catch (Exception e) {

        } finally {
            // Always releases the cursor, whether or not a row read threw.
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Records a start and end page for each pen annotation in penForm. Record r pairs with
     * pageList[i + r] and j is written as DISTANCE_PAGE. pageCountA is used as the EPUB_FORMAT
     * value in every key and also selects the page bounds, just as epubFormat does in
     * measureTocPages.
     */
    @Override
    public void measureTocPagesSpecial(ArrayList<AnnotationRecord> penForm, int i, int j, String[] pageList, int pageLength, int pageCountB, int pageCountA) {
        final SQLiteDatabase db = DbHelper.getInstance(context);
        Cursor cursor = null;

        int totalPage;
        boolean txStarted = false;

        // Exclusive end of the pageList window. For example, i = 2 with four pens reads entries 2
        // through 5.
        final int k = i + penForm.size();

        // The TOTAL_PAGE lookup uses the first pen's layout and spine index under format
        // pageCountA. An empty penForm throws on get(0), is caught, and nothing is written.
        try {
            // 전체 페이지
            cursor = db.rawQuery(" SELECT  TOTAL_PAGE " +
                    " FROM SPINE_LIST " +
                    " WHERE COMPANY_ID = ? " +
                    " AND   LOGIN_ID = ? " +
                    " AND   BOOK_ID = ? " +
                    " AND   SCREEN_ORIENTATION = " + penForm.get(0).screenOrientation + " " +
                    " AND   PAGE_SPREAD = " + penForm.get(0).pageSpread + " " +
                    " AND   FONT_SIZE = " + penForm.get(0).fontSize + " " +
                    " AND   LINE_HEIGHT = " + penForm.get(0).lineHeight + " " +
                    " AND   FONT_TYPE = " + penForm.get(0).fontType + " " +
                    " AND   TEXT_ALIGN = " + penForm.get(0).textAlign + " " +
                    " AND   SPINE_INDEX = " + penForm.get(0).spineIndex + " " +
                    " AND\t  EPUB_FORMAT = " + pageCountA + " ", new String[]{
                    String.valueOf(penForm.get(0).companyId),
                    String.valueOf(penForm.get(0).loginId),
                    String.valueOf(penForm.get(0).bookId)});
            cursor.moveToFirst();
            // A missing SPINE_LIST row leaves totalPage at 0, which then becomes the upper bound
            // handed to clampPageNumber.
            if (!cursor.isAfterLast()) {
                totalPage = cursor.getInt(cursor.getColumnIndex("TOTAL_PAGE"));
            } else {
                totalPage = 0;
            }

            // Begun only after the lookup succeeded. txStarted tells the finally block that
            // endTransaction is now required.
            db.beginTransaction();
            txStarted = true;
            // Same pairing as the bookmark loop: pageIndex runs from i to k - 1 and recordIndex
            // from 0.
            for (int pageIndex = i, recordIndex = pageIndex - i; pageIndex < k; pageIndex++, recordIndex++) {
                int startPage;
                int endPage;

                // Unlike bookmarks, there is no anchorOffset branch: every pen uses
                // clampPageNumber with bounds 1 and totalPage. Format 3 passes pageCountB, and
                // other formats pass pageLength.
                if (pageCountA == 3) {
                    startPage = ReaderUtil.clampPageNumber(ReaderUtil.parseRoundedInt(pageList[pageIndex].split(":")[0]), 1, totalPage, pageCountB);
                    // The end page comes from the text after the first colon, so "3:5" gives "3"
                    // and "5". An entry without a colon throws ArrayIndexOutOfBoundsException,
                    // which rolls back the whole batch.
                    endPage = ReaderUtil.clampPageNumber(ReaderUtil.parseRoundedInt(pageList[pageIndex].split(":")[1]), 1, totalPage, pageCountB);
                } else {
                    startPage = ReaderUtil.clampPageNumber(ReaderUtil.parseRoundedInt(pageList[pageIndex].split(":")[0]), 1, totalPage, pageLength);
                    endPage = ReaderUtil.clampPageNumber(ReaderUtil.parseRoundedInt(pageList[pageIndex].split(":")[1]), 1, totalPage, pageLength);
                }

                // 'I' pens get a new PEN_PAGE_LIST row and 'N' pens get their existing row
                // updated. A null completeYn throws and rolls back everything written so far.
                if (penForm.get(recordIndex).completeYn.equals("I")) {
                    // The bound values are company, login and book ids, then penDate as PEN_DATE,
                    // matching the question marks in order. The start page goes to PAGE and the
                    // end page to END_PAGE.
                    db.execSQL(" INSERT INTO PEN_PAGE_LIST( " +
                            "   COMPANY_ID " +
                            "  ,LOGIN_ID " +
                            "  ,BOOK_ID " +
                            "  ,SCREEN_ORIENTATION " +
                            "  ,PAGE_SPREAD " +
                            "  ,FONT_SIZE " +
                            "  ,LINE_HEIGHT " +
                            "  ,FONT_TYPE " +
                            "  ,TEXT_ALIGN " +
                            "  ,EPUB_FORMAT " +
                            "  ,SPINE_INDEX " +
                            "  ,PEN_DATE " +
                            "  ,PAGE " +
                            "  ,END_PAGE " +
                            "  ,DISTANCE_PAGE " +
                            "  ,COMPLETE_YN " +
                            "  ) VALUES ( " +
                            "   ? " +
                            "  ,? " +
                            "  ,? " +
                            "  , " + penForm.get(recordIndex).screenOrientation + " " +
                            "  , " + penForm.get(recordIndex).pageSpread + " " +
                            "  , " + penForm.get(recordIndex).fontSize + " " +
                            "  , " + penForm.get(recordIndex).lineHeight + " " +
                            "  , " + penForm.get(recordIndex).fontType + " " +
                            "  , " + penForm.get(recordIndex).textAlign + " " +
                            "  , " + pageCountA + " " +
                            "  , " + penForm.get(recordIndex).spineIndex + " " +
                            "  ,? " +
                            "  , " + startPage + " " +
                            "  , " + endPage + " " +
                            "  , " + j + " " +
                            "  , 'Y' " +
                            " ) ", new Object[]{
                            String.valueOf(penForm.get(recordIndex).companyId),
                            String.valueOf(penForm.get(recordIndex).loginId),
                            String.valueOf(penForm.get(recordIndex).bookId),
                            String.valueOf(penForm.get(recordIndex).penDate)});
                } else {
                    // Sets both PAGE and END_PAGE on the single row identified by the ids, layout,
                    // spine index, PEN_DATE and EPUB_FORMAT.
                    db.execSQL(" UPDATE PEN_PAGE_LIST SET " +
                            "    PAGE = " + startPage + " " +
                            "   ,END_PAGE = " + endPage + " " +
                            "   ,DISTANCE_PAGE = " + j + " " +
                            "   ,COMPLETE_YN = 'Y' " +
                            " WHERE COMPANY_ID = ? " +
                            " AND LOGIN_ID = ? " +
                            " AND BOOK_ID = ? " +
                            " AND SCREEN_ORIENTATION = " + penForm.get(recordIndex).screenOrientation + " " +
                            " AND PAGE_SPREAD = " + penForm.get(recordIndex).pageSpread + " " +
                            " AND FONT_SIZE = " + penForm.get(recordIndex).fontSize + " " +
                            " AND LINE_HEIGHT = " + penForm.get(recordIndex).lineHeight + " " +
                            " AND FONT_TYPE = " + penForm.get(recordIndex).fontType + " " +
                            " AND TEXT_ALIGN = " + penForm.get(recordIndex).textAlign + " " +
                            " AND SPINE_INDEX = " + penForm.get(recordIndex).spineIndex + " " +
                            " AND PEN_DATE = ? " +
                            " AND\tEPUB_FORMAT = " + pageCountA + " ", new Object[]{
                            String.valueOf(penForm.get(recordIndex).companyId),
                            String.valueOf(penForm.get(recordIndex).loginId),
                            String.valueOf(penForm.get(recordIndex).bookId),
                            String.valueOf(penForm.get(recordIndex).penDate)});
                }

            }

            // Marks the batch for commit. Any exception before this point makes endTransaction
            // roll it back.
            db.setTransactionSuccessful();
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }

            // Ends the transaction only if it was begun. The call never reports failure to its
            // caller, so a rolled-back batch simply leaves the pens at 'I' or 'N' for the next
            // load.
            if (db != null && txStarted) {
                db.endTransaction();
            }
        }

    }

}
