/*
 * Stores and reads a reader's pen marks (highlights and memos) in two SQLite tables. PEN_LIST
 * holds one row per mark, found by company id, book id, spine index and pen date. PEN_PAGE_LIST
 * holds where that mark sits under one layout, given by screen orientation, page spread, font
 * size, line height, font type, text alignment and epub format. buildQuery writes a mark to both
 * tables and returns the table-of-contents heading it falls under; save, updateMemo, delete and
 * deleteBook change it, and the list, count and find methods read it back. Several methods take a
 * comma-separated key parsed by RecordList in place of a record, and each write runs inside one
 * transaction so a failure leaves neither table half changed.
 */
package com.calrovio.epub.reader.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.calrovio.epub.reader.model.AnnotationRecord;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.opf.RecordList;
import com.calrovio.epub.reader.util.AnnotationCodec;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;

/**
 * The class declares no fields of its own; each method gets the database from DbHelper and the
 * login id from PreferenceStore through the inherited context, so no rows are cached between calls
 * and the order of calls does not matter except where one method reads what another wrote.
 */
public final class PenDao extends NoteStore {
    public PenDao(Context context) {
        super(context);
    }

    /**
     * Rewrites the highlight style of an existing mark in both tables and refreshes its dates,
     * reading only the key fields, highlightStyle and memoDate from the record. Both UPDATEs share
     * one transaction, so either both land or neither does. Rows are matched by company, book,
     * spine index and pen date; LOGIN_ID is not part of the match, so a mark with that key is
     * changed whatever login wrote it.
     */
    @Override
    public void save(AnnotationRecord annotationRecord) {
        SQLiteDatabase db = DbHelper.getInstance(this.context);
        String loginIdz = PreferenceStore.getLoginId(this.context);
        try {
            db.beginTransaction();
            // getUpdateDate runs its own SELECT on PEN_LIST and returns "" when no row matches; in
            // that case no timestamp is taken, memoDateKept is true, and both UPDATEs below simply
            // match nothing.
            String modifyDate = getUpdateDate(annotationRecord);
            // only records that already carry an update date get a fresh timestamp
            if (!modifyDate.isEmpty()) {
                modifyDate = ReaderUtil.currentTimestampUtc();
            }
            // formatHighlightStyle turns the int style into the text kept in PEN_LIST.COL_2 and
            // PEN_PAGE_LIST.COL_1; the read methods turn that text back into an int with
            // parseHighlightStyle.
            String style = AnnotationCodec.formatHighlightStyle(annotationRecord.highlightStyle);
            // The argument array must line up with the placeholders. With a memo date, modifyDate
            // is bound twice (MEMO_DATE and UPDATE_DATE), giving seven values instead of six.
            // SEND_YN goes back to 'N' on every change, as in add, updateMemo and delete. MEMO_DATE
            // is kept when no fresh timestamp was taken, so a memo stays a memo.
            boolean memoDateKept = annotationRecord.memoDate.isEmpty() || modifyDate.isEmpty();
            // String keys are bound as arguments, but the int spine index is pasted into the SQL
            // as a literal. COL_1 receives the current login id from preferences, the same column
            // every other write in this class stamps. Worked case: memoDate "x" and an existing
            // UPDATE_DATE give memoDateKept false, so the seven values bind MEMO_DATE and
            // UPDATE_DATE to the same new timestamp.
            db.execSQL(" UPDATE PEN_LIST SET "
                    + (memoDateKept ? "" : "	MEMO_DATE = ?, ")
                    + "	UPDATE_DATE = ?, "
                    + " 	SEND_YN  = 'N', 	COL_1  = ?,"
                    + " 	COL_2  = ?"
                    + " WHERE COMPANY_ID = ?"
                    + " AND   BOOK_ID = ?"
                    + " AND   SPINE_INDEX = " + annotationRecord.spineIndex
                    + " AND   PEN_DATE = ?"
                    + " ", memoDateKept
                    ? new Object[] {modifyDate, loginIdz, style,
                            annotationRecord.companyId, annotationRecord.bookId, annotationRecord.penDate}
                    : new Object[] {modifyDate, modifyDate, loginIdz, style,
                            annotationRecord.companyId, annotationRecord.bookId, annotationRecord.penDate});
            // Page rows keep their own copy of the style in COL_1, and this UPDATE has no layout
            // conditions, so the page rows of every layout for the mark get the new style and stay
            // in step with PEN_LIST.COL_2.
            db.execSQL(" UPDATE PEN_PAGE_LIST SET "
                    + "  COL_1  = ?"
                    + " WHERE COMPANY_ID = ?"
                    + " AND   BOOK_ID = ?"
                    + " AND   SPINE_INDEX = " + annotationRecord.spineIndex
                    + " AND   PEN_DATE = ?"
                    + " ", new Object[] {style,
                            annotationRecord.companyId, annotationRecord.bookId, annotationRecord.penDate});
            // Reached only after both statements ran; endTransaction in finally commits only when
            // this flag has been set.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // Returning here skips setTransactionSuccessful, so the endTransaction in finally
            // rolls back whichever UPDATE already ran and the caller sees no error.
            return;
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
    }

    /**
     * Appends to the caller's list every live mark of the book, plain highlights and memos alike,
     * in pen-date order, each with its page data under the current layout. The WHERE clause
     * filters only on company and book, so marks saved under any LOGIN_ID come back; the join
     * pairs each mark only with a page row carrying the same login id.
     */
    @Override
    public void insertBooks(ArrayList list, BookInfo bookInfo) {
        Cursor cursor = null;
        SQLiteDatabase db = DbHelper.getInstance(this.context);
        // The seven layout values are pasted in as numbers, so a page row joins only when it
        // matches every one of them. A mark whose page row was laid out under, say, another font
        // size still comes back through the LEFT OUTER JOIN, with null PAGE and DISTANCE_PAGE and,
        // through the CASE, COMPLETE_YN 'N'.
        String sql = " SELECT "
                + " 	A.COMPANY_ID, A.LOGIN_ID, A.BOOK_ID, A.SPINE_INDEX, A.PEN_DATE, "
                + " 	A.TOC_TEXT, A.SELECTION_TEXT, A.MEMO_TEXT, A.MEMO_DATE, B.PAGE, B.DISTANCE_PAGE, "
                + " 	CASE WHEN B.COMPLETE_YN IS NULL THEN 'N' ELSE B.COMPLETE_YN END "
                + " AS COMPLETE_YN, A.COL_2"
                + " FROM PEN_LIST A"
                + " LEFT OUTER JOIN PEN_PAGE_LIST B"
                + " ON"
                + " 	A.COMPANY_ID = B.COMPANY_ID AND A.LOGIN_ID = B.LOGIN_ID AND A.BOOK_ID = B.BOOK_ID"
                + " AND B.SCREEN_ORIENTATION = " + bookInfo.screenOrientation
                + " 	AND B.PAGE_SPREAD = " + bookInfo.pageSpread
                + " 	AND B.FONT_SIZE = " + bookInfo.fontSize
                + " 	AND B.LINE_HEIGHT = " + bookInfo.lineHeight
                + " 	AND B.FONT_TYPE = " + bookInfo.fontType
                + " 	AND B.TEXT_ALIGN = " + bookInfo.textAlign
                + " 	AND B.EPUB_FORMAT = " + bookInfo.epubFormat
                + " 	AND A.SPINE_INDEX = B.SPINE_INDEX "
                + " 	AND A.PEN_DATE = B.PEN_DATE "
                + " WHERE A.COMPANY_ID = ?"
                + " 	AND   A.BOOK_ID = ?"
                + " 	AND   A.DELETE_YN = 'N'"
                + " ORDER BY A.PEN_DATE ";
        try {
            cursor = db.rawQuery(sql, new String[] {bookInfo.companyId, bookInfo.bookId});
            // On an empty result the cursor is already after the last row after moveToFirst, so
            // the loop body never runs and the list is left as passed in.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                AnnotationRecord annotationRecord = new AnnotationRecord();
                annotationRecord.companyId = cursor.getString(cursor.getColumnIndex("COMPANY_ID"));
                annotationRecord.loginId = cursor.getString(cursor.getColumnIndex("LOGIN_ID"));
                annotationRecord.bookId = cursor.getString(cursor.getColumnIndex("BOOK_ID"));
                annotationRecord.spineIndex = cursor.getInt(cursor.getColumnIndex("SPINE_INDEX"));
                annotationRecord.penDate = cursor.getString(cursor.getColumnIndex("PEN_DATE"));
                annotationRecord.tocText = cursor.getString(cursor.getColumnIndex("TOC_TEXT"));
                // SELECTION_TEXT is trimmed here, as in replaceBooks and removeBooks; find and
                // listBooks keep it as stored.
                annotationRecord.selectionText = cursor.getString(cursor.getColumnIndex("SELECTION_TEXT")).trim();
                annotationRecord.memoText = cursor.getString(cursor.getColumnIndex("MEMO_TEXT"));
                annotationRecord.memoDate = cursor.getString(cursor.getColumnIndex("MEMO_DATE"));
                annotationRecord.page = cursor.getInt(cursor.getColumnIndex("PAGE"));
                annotationRecord.distancePage = cursor.getInt(cursor.getColumnIndex("DISTANCE_PAGE"));
                annotationRecord.completeYn = cursor.getString(cursor.getColumnIndex("COMPLETE_YN"));
                // COL_2 holds the text written by formatHighlightStyle; parsing it back gives the
                // int style that save and buildQuery accept.
                annotationRecord.highlightStyle = AnnotationCodec.parseHighlightStyle(
                        cursor.getString(cursor.getColumnIndex("COL_2")));
                // Records go into the caller's list as they are read, so if a later row throws,
                // the rows already appended stay in the list.
                list.add(annotationRecord);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            // The catch returns early; finally still closes the cursor, and the caller gets
            // whatever was appended before the failure.
            return;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same join as insertBooks, narrowed to marks whose MEMO_DATE is empty, that is, highlights
     * without a memo; COL_3 is read into extraData and the memo fields are left at
     * AnnotationRecord's defaults. Worked case: a mark made by buildQuery with memoMode 0 has
     * MEMO_DATE '' and appears here; once updateMemo gives it text, it moves to removeBooks.
     */
    @Override
    public void replaceBooks(ArrayList list, BookInfo bookInfo) {
        Cursor cursor = null;
        SQLiteDatabase db = DbHelper.getInstance(this.context);
        String sql = " SELECT "
                + " 	A.COMPANY_ID, A.LOGIN_ID, A.BOOK_ID, A.SPINE_INDEX, A.PEN_DATE, "
                + " 	A.TOC_TEXT, A.SELECTION_TEXT, A.COL_3, B.PAGE, B.DISTANCE_PAGE, "
                + " 	CASE WHEN B.COMPLETE_YN IS NULL THEN 'N' ELSE B.COMPLETE_YN END "
                + " AS COMPLETE_YN, A.COL_2"
                + " FROM PEN_LIST A"
                + " LEFT OUTER JOIN PEN_PAGE_LIST B"
                + " ON"
                + " 	A.COMPANY_ID = B.COMPANY_ID AND A.LOGIN_ID = B.LOGIN_ID AND A.BOOK_ID = B.BOOK_ID"
                + " AND B.SCREEN_ORIENTATION = " + bookInfo.screenOrientation
                + " 	AND B.PAGE_SPREAD = " + bookInfo.pageSpread
                + " 	AND B.FONT_SIZE = " + bookInfo.fontSize
                + " 	AND B.LINE_HEIGHT = " + bookInfo.lineHeight
                + " 	AND B.FONT_TYPE = " + bookInfo.fontType
                + " 	AND B.TEXT_ALIGN = " + bookInfo.textAlign
                + " 	AND B.EPUB_FORMAT = " + bookInfo.epubFormat
                + " 	AND A.SPINE_INDEX = B.SPINE_INDEX "
                + " 	AND A.PEN_DATE = B.PEN_DATE "
                + " WHERE A.COMPANY_ID = ?"
                + " 	AND A.BOOK_ID = ?"
                + " 	AND A.DELETE_YN = 'N'"
                + " 	AND A.MEMO_DATE = ''"
                + " ORDER BY A.PEN_DATE ";
        try {
            cursor = db.rawQuery(sql, new String[] {bookInfo.companyId, bookInfo.bookId});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                AnnotationRecord annotationRecord = new AnnotationRecord();
                annotationRecord.companyId = cursor.getString(cursor.getColumnIndex("COMPANY_ID"));
                annotationRecord.loginId = cursor.getString(cursor.getColumnIndex("LOGIN_ID"));
                annotationRecord.bookId = cursor.getString(cursor.getColumnIndex("BOOK_ID"));
                annotationRecord.spineIndex = cursor.getInt(cursor.getColumnIndex("SPINE_INDEX"));
                annotationRecord.penDate = cursor.getString(cursor.getColumnIndex("PEN_DATE"));
                annotationRecord.tocText = cursor.getString(cursor.getColumnIndex("TOC_TEXT"));
                annotationRecord.selectionText = cursor.getString(cursor.getColumnIndex("SELECTION_TEXT")).trim();
                annotationRecord.page = cursor.getInt(cursor.getColumnIndex("PAGE"));
                annotationRecord.distancePage = cursor.getInt(cursor.getColumnIndex("DISTANCE_PAGE"));
                annotationRecord.completeYn = cursor.getString(cursor.getColumnIndex("COMPLETE_YN"));
                annotationRecord.highlightStyle = AnnotationCodec.parseHighlightStyle(
                        cursor.getString(cursor.getColumnIndex("COL_2")));
                annotationRecord.extraData = cursor.getString(cursor.getColumnIndex("COL_3"));
                list.add(annotationRecord);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            return;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Mirror of replaceBooks for marks that carry a memo (MEMO_DATE not empty); it reads
     * MEMO_TEXT, MEMO_DATE and COL_3 together with the joined page data.
     */
    @Override
    public void removeBooks(ArrayList list, BookInfo bookInfo) {
        Cursor cursor = null;
        SQLiteDatabase db = DbHelper.getInstance(this.context);
        // Rows come back in MEMO_DATE text order, not pen-date order; save and updateMemo rewrite
        // that column, so editing a memo can change where it lands in this list.
        String sql = " SELECT "
                + " 	A.COMPANY_ID, A.LOGIN_ID, A.BOOK_ID, A.SPINE_INDEX, A.PEN_DATE, "
                + " 	A.TOC_TEXT, A.SELECTION_TEXT, A.MEMO_TEXT, A.MEMO_DATE, A.COL_3, B.PAGE, B.DISTANCE_PAGE, "
                + " 	CASE WHEN B.COMPLETE_YN IS NULL THEN 'N' ELSE B.COMPLETE_YN END "
                + " AS COMPLETE_YN, A.COL_2"
                + " FROM PEN_LIST A"
                + " LEFT OUTER JOIN PEN_PAGE_LIST B"
                + " ON"
                + " 	A.COMPANY_ID = B.COMPANY_ID AND A.LOGIN_ID = B.LOGIN_ID AND A.BOOK_ID = B.BOOK_ID"
                + " AND B.SCREEN_ORIENTATION = " + bookInfo.screenOrientation
                + " 	AND B.PAGE_SPREAD = " + bookInfo.pageSpread
                + " 	AND B.FONT_SIZE = " + bookInfo.fontSize
                + " 	AND B.LINE_HEIGHT = " + bookInfo.lineHeight
                + " 	AND B.FONT_TYPE = " + bookInfo.fontType
                + " 	AND B.TEXT_ALIGN = " + bookInfo.textAlign
                + " 	AND B.EPUB_FORMAT = " + bookInfo.epubFormat
                + " 	AND A.SPINE_INDEX = B.SPINE_INDEX "
                + " 	AND A.PEN_DATE = B.PEN_DATE "
                + " WHERE A.COMPANY_ID = ?"
                + " 	AND   A.BOOK_ID = ?"
                + " 	AND   A.MEMO_DATE != ''"
                + " 	AND   A.DELETE_YN = 'N'"
                + " ORDER BY A.MEMO_DATE ";
        try {
            cursor = db.rawQuery(sql, new String[] {bookInfo.companyId, bookInfo.bookId});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                AnnotationRecord annotationRecord = new AnnotationRecord();
                annotationRecord.companyId = cursor.getString(cursor.getColumnIndex("COMPANY_ID"));
                annotationRecord.loginId = cursor.getString(cursor.getColumnIndex("LOGIN_ID"));
                annotationRecord.bookId = cursor.getString(cursor.getColumnIndex("BOOK_ID"));
                annotationRecord.spineIndex = cursor.getInt(cursor.getColumnIndex("SPINE_INDEX"));
                annotationRecord.penDate = cursor.getString(cursor.getColumnIndex("PEN_DATE"));
                annotationRecord.tocText = cursor.getString(cursor.getColumnIndex("TOC_TEXT"));
                annotationRecord.selectionText = cursor.getString(cursor.getColumnIndex("SELECTION_TEXT")).trim();
                annotationRecord.memoText = cursor.getString(cursor.getColumnIndex("MEMO_TEXT"));
                annotationRecord.memoDate = cursor.getString(cursor.getColumnIndex("MEMO_DATE"));
                annotationRecord.page = cursor.getInt(cursor.getColumnIndex("PAGE"));
                annotationRecord.distancePage = cursor.getInt(cursor.getColumnIndex("DISTANCE_PAGE"));
                annotationRecord.completeYn = cursor.getString(cursor.getColumnIndex("COMPLETE_YN"));
                annotationRecord.highlightStyle = AnnotationCodec.parseHighlightStyle(
                        cursor.getString(cursor.getColumnIndex("COL_2")));
                annotationRecord.extraData = cursor.getString(cursor.getColumnIndex("COL_3"));
                list.add(annotationRecord);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            return;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Counts live marks on the given spine index that have no page row under the current layout or
     * whose page row has COMPLETE_YN 'N'. The spineIndex argument, not bookInfo.spineIndex, picks
     * the spine item. Returns 0 on an empty result or when the query throws; listBooks uses a
     * positive count to choose its query.
     */
    public int countPenList(BookInfo bookInfo, int spineIndex) {
        Cursor cursor = null;
        SQLiteDatabase db = DbHelper.getInstance(this.context);
        int count = 0;
        String sql = " SELECT "
                + " 	COUNT(*) AS CNT "
                + " FROM PEN_LIST A"
                + " LEFT OUTER JOIN PEN_PAGE_LIST B"
                + " ON"
                + " 	A.COMPANY_ID = B.COMPANY_ID AND A.LOGIN_ID = B.LOGIN_ID AND A.BOOK_ID = B.BOOK_ID"
                + " AND B.SCREEN_ORIENTATION = " + bookInfo.screenOrientation
                + " 	AND B.PAGE_SPREAD = " + bookInfo.pageSpread
                + " 	AND B.FONT_SIZE = " + bookInfo.fontSize
                + " 	AND B.LINE_HEIGHT = " + bookInfo.lineHeight
                + " 	AND B.FONT_TYPE = " + bookInfo.fontType
                + " 	AND B.TEXT_ALIGN = " + bookInfo.textAlign
                + " 	AND	B.EPUB_FORMAT = " + bookInfo.epubFormat
                + " 	AND A.SPINE_INDEX = B.SPINE_INDEX "
                + " 	AND A.PEN_DATE = B.PEN_DATE "
                + " WHERE A.COMPANY_ID = ?"
                + " AND   A.BOOK_ID = ?"
                + " AND   A.SPINE_INDEX = " + spineIndex
                + " AND   A.DELETE_YN = 'N'"
                + " AND  (B.COMPLETE_YN IS NULL OR B.COMPLETE_YN = 'N') "
                + " ORDER BY A.PEN_DATE ";
        try {
            cursor = db.rawQuery(sql, new String[] {bookInfo.companyId, bookInfo.bookId});
            cursor.moveToFirst();
            // COUNT(*) with no GROUP BY yields exactly one row, so this check only guards against
            // a cursor that holds none.
            if (!cursor.isAfterLast()) {
                count = cursor.getInt(cursor.getColumnIndex("CNT"));
            }
        } catch (Exception e) {
            return count;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Creates a mark. It parses the selection range, finds the table-of-contents heading for the
     * current page, then inserts one PEN_LIST row and one PEN_PAGE_LIST row in a single
     * transaction. It returns the heading text; a failed insert still returns whatever heading was
     * found, so the return value does not show whether the rows were written.
     */
    @Override
    public String buildQuery(BookInfo bookInfo, String selectionText, int memoMode, String memoText, String rangeKey,
            String penDate, int distancePage, String completeYn, int highlightStyle, String extraData) {
        SQLiteDatabase db = DbHelper.getInstance(this.context);
        Cursor cursor = null;
        SQLiteStatement statement = null;
        // RecordList rows 0 to 3 supply anchor node id, anchor offset (first long of row 1), focus
        // node id and focus offset. This parsing runs before the try block, so an exception from
        // it reaches the caller instead of being swallowed.
        RecordList recordList = new RecordList(rangeKey);
        String anchorNodeId = recordList.getRow(0).getValue();
        long anchorOffset = recordList.getRow(1).getLong(0);
        String focusNodeId = recordList.getRow(2).getValue();
        long focusOffset = recordList.getRow(3).getLong(0);
        String memoDate = "";
        // mode 1 keeps the memo and dates it with the pen date; otherwise the memo text is dropped
        if (memoMode == 1) {
            memoDate = penDate;
        } else {
            memoText = "";
        }
        // The preferences login id is written to COL_1, while the LOGIN_ID column takes
        // bookInfo.loginId; the two may differ.
        String loginId = PreferenceStore.getLoginId(this.context);
        String style = AnnotationCodec.formatHighlightStyle(highlightStyle);
        String tocText = "";
        boolean txStarted = false;
        try {
            // Takes the TOC entry with the highest PAGE at or below the current page on the same
            // spine item and layout, counting only entries whose COL_1 is '' or '1'. Worked case:
            // entries on pages 3 and 7 with the reader on page 5 give the page-3 heading; on page
            // 7 they give the page-7 heading.
            cursor = db.rawQuery(" SELECT "
                    + " 	TEXT "
                    + " FROM TOC_LIST "
                    + " WHERE COMPANY_ID = ?"
                    + " AND   LOGIN_ID = ?"
                    + " AND   BOOK_ID = ?"
                    + " AND   SCREEN_ORIENTATION = " + bookInfo.screenOrientation
                    + " AND   PAGE_SPREAD = " + bookInfo.pageSpread
                    + " AND   FONT_SIZE = " + bookInfo.fontSize
                    + " AND   LINE_HEIGHT = " + bookInfo.lineHeight
                    + " AND   FONT_TYPE = " + bookInfo.fontType
                    + " AND   TEXT_ALIGN = " + bookInfo.textAlign
                    + " AND	 EPUB_FORMAT = " + bookInfo.epubFormat
                    + " AND   SPINE_INDEX = " + bookInfo.spineIndex
                    + " AND   PAGE <= " + bookInfo.page
                    + " AND   (COL_1 = '' OR COL_1 = '1')"
                    + " ORDER BY PAGE DESC ",
                    new String[] {bookInfo.companyId, bookInfo.loginId, bookInfo.bookId});
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                tocText = cursor.getString(cursor.getColumnIndex("TEXT"));
            } else {
                // no entry on this spine item up to the page: fall back to the nearest preceding one
                cursor = db.rawQuery(" SELECT "
                        + " 	TEXT "
                        + " FROM TOC_LIST "
                        + " WHERE COMPANY_ID = ?"
                        + " AND   LOGIN_ID = ?"
                        + " AND   BOOK_ID = ?"
                        + " AND   SCREEN_ORIENTATION = " + bookInfo.screenOrientation
                        + " AND   PAGE_SPREAD = " + bookInfo.pageSpread
                        + " AND   FONT_SIZE = " + bookInfo.fontSize
                        + " AND   LINE_HEIGHT = " + bookInfo.lineHeight
                        + " AND   FONT_TYPE = " + bookInfo.fontType
                        + " AND   TEXT_ALIGN = " + bookInfo.textAlign
                        + " AND	 EPUB_FORMAT = " + bookInfo.epubFormat
                        + " AND   SPINE_INDEX < " + bookInfo.spineIndex
                        + " AND   (COL_1 = '' OR COL_1 = '1')"
                        + " ORDER BY SPINE_INDEX DESC, PAGE DESC ",
                        new String[] {bookInfo.companyId, bookInfo.loginId, bookInfo.bookId});
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    tocText = cursor.getString(cursor.getColumnIndex("TEXT"));
                } else {
                    // With no earlier entry anywhere in the book the heading is "", and the insert
                    // still goes ahead with that empty TOC_TEXT.
                    tocText = "";
                }
            }
            // The transaction starts only after the two reads, and txStarted records that it did;
            // if a read throws first, finally skips endTransaction, which would otherwise throw
            // for lack of a matching begin.
            db.beginTransaction();
            txStarted = true;
            // Eighteen placeholders bound in column order. DELETE_YN and SEND_YN start at 'N',
            // COL_1 gets the preferences login id, COL_2 the formatted style and COL_3 extraData.
            // bindString throws on a null argument, so a null selectionText or extraData ends in
            // the catch and the transaction rolls back.
            statement = db.compileStatement(" INSERT INTO PEN_LIST( "
                    + "  COMPANY_ID "
                    + " ,LOGIN_ID "
                    + " ,BOOK_ID "
                    + " ,SPINE_INDEX "
                    + " ,PEN_DATE "
                    + " ,TOC_TEXT "
                    + " ,SELECTION_TEXT "
                    + " ,MEMO_TEXT "
                    + " ,MEMO_DATE "
                    + " ,ANCHORNODE_ID "
                    + " ,ANCHOROFFSET_VALUE "
                    + " ,FOCUSNODE_ID "
                    + " ,FOCUSOFFSET_VALUE "
                    + " ,DELETE_YN "
                    + " ,SEND_YN "
                    + " ,COL_1 "
                    + " ,COL_2 "
                    + " ,COL_3 "
                    + " ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
            statement.bindString(1, bookInfo.companyId);
            statement.bindString(2, bookInfo.loginId);
            statement.bindString(3, bookInfo.bookId);
            statement.bindLong(4, bookInfo.spineIndex);
            statement.bindString(5, penDate);
            statement.bindString(6, tocText);
            statement.bindString(7, selectionText);
            statement.bindString(8, memoText);
            // memoDate is penDate only in memo mode 1, otherwise "", which decides whether
            // replaceBooks or removeBooks later lists this mark.
            statement.bindString(9, memoDate);
            statement.bindString(10, anchorNodeId);
            statement.bindLong(11, anchorOffset);
            statement.bindString(12, focusNodeId);
            statement.bindLong(13, focusOffset);
            statement.bindString(14, "N");
            statement.bindString(15, "N");
            statement.bindString(16, loginId);
            statement.bindString(17, style);
            statement.bindString(18, extraData);
            statement.execute();
            // The page row ties the mark to the current layout. PAGE and END_PAGE both get
            // bookInfo.page, so the row covers a single page, and listBooks' BETWEEN test matches
            // it only on that page. COL_1 here holds the style, the column save updates.
            statement = db.compileStatement(" INSERT INTO PEN_PAGE_LIST( "
                    + "  COMPANY_ID "
                    + " ,LOGIN_ID "
                    + " ,BOOK_ID "
                    + " ,SCREEN_ORIENTATION "
                    + " ,PAGE_SPREAD "
                    + " ,FONT_SIZE "
                    + " ,LINE_HEIGHT "
                    + " ,FONT_TYPE "
                    + " ,TEXT_ALIGN "
                    + " ,EPUB_FORMAT "
                    + " ,SPINE_INDEX "
                    + " ,PEN_DATE "
                    + " ,PAGE "
                    + " ,END_PAGE "
                    + " ,DISTANCE_PAGE "
                    + " ,COMPLETE_YN "
                    + " ,COL_1 "
                    + " ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
            statement.bindString(1, bookInfo.companyId);
            statement.bindString(2, bookInfo.loginId);
            statement.bindString(3, bookInfo.bookId);
            statement.bindLong(4, bookInfo.screenOrientation);
            statement.bindLong(5, bookInfo.pageSpread);
            statement.bindLong(6, bookInfo.fontSize);
            statement.bindLong(7, bookInfo.lineHeight);
            statement.bindLong(8, bookInfo.fontType);
            statement.bindLong(9, bookInfo.textAlign);
            statement.bindLong(10, bookInfo.epubFormat);
            statement.bindLong(11, bookInfo.spineIndex);
            statement.bindString(12, penDate);
            statement.bindLong(13, bookInfo.page);
            statement.bindLong(14, bookInfo.page);
            statement.bindLong(15, distancePage);
            statement.bindString(16, completeYn);
            statement.bindString(17, style);
            statement.execute();
            // Commits both inserts together; if the page-row insert throws, the PEN_LIST insert is
            // rolled back with it.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // Only the last compiled statement is still held in statement; finally closes it and
            // ends the transaction only when txStarted is set.
            return tocText;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (statement != null) {
                statement.close();
            }
            if (db != null && txStarted) {
                db.endTransaction();
            }
        }
        return tocText;
    }

    /**
     * Returns the memo text of one live mark named by a key. Part indices 0, 2, 3 and 4 of row 0
     * are the positions of company id, book id, spine index and pen date in the uuid that
     * listBooks builds, so such a uuid fits here. The SQL string, including the parsed spine
     * index, is built before the try, so a malformed key throws to the caller. Returns "" when no
     * live row matches or the query fails.
     */
    @Override
    public String resolve(String groupKey) {
        Cursor cursor = null;
        SQLiteDatabase db = DbHelper.getInstance(this.context);
        String memoText = "";
        RecordList recordList = new RecordList(groupKey);
        String sql = " SELECT "
                + " 	MEMO_TEXT"
                + " FROM PEN_LIST "
                + " WHERE COMPANY_ID = ?"
                + " AND   BOOK_ID = ?"
                + " AND   SPINE_INDEX = " + recordList.getRow(0).getInt(3)
                + " AND   PEN_DATE = ?"
                + " AND   DELETE_YN = 'N' ";
        try {
            cursor = db.rawQuery(sql, new String[] {recordList.getRow(0).getPart(0),
                    recordList.getRow(0).getPart(2), recordList.getRow(0).getPart(4)});
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                memoText = cursor.getString(cursor.getColumnIndex("MEMO_TEXT"));
            }
        } catch (Exception e) {
            return memoText;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return memoText;
    }

    /**
     * Counts live PEN_LIST rows with the record's company, book, spine index and pen date; a
     * result above zero means the mark exists and is not flagged as deleted. Returns 0 when the
     * query throws.
     */
    @Override
    public int count(AnnotationRecord annotationRecord) {
        Cursor cursor = null;
        SQLiteDatabase db = DbHelper.getInstance(this.context);
        int count = 0;
        String sql = " SELECT "
                + " 	COUNT(*) AS CNT"
                + " FROM PEN_LIST"
                + " WHERE COMPANY_ID = ?"
                + " AND BOOK_ID = ?"
                + " AND SPINE_INDEX = " + annotationRecord.spineIndex
                + " AND PEN_DATE = ?"
                + " AND DELETE_YN = 'N' ";
        try {
            cursor = db.rawQuery(sql, new String[] {annotationRecord.companyId,
                    annotationRecord.bookId, annotationRecord.penDate});
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                count = cursor.getInt(cursor.getColumnIndex("CNT"));
            }
        } catch (Exception e) {
            return count;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Looks up one live mark by pen date on bookInfo.spineIndex. It never returns null: when
     * nothing matches or the query throws, the caller gets the AnnotationRecord made before the
     * query, with its default field values. MEMO_DATE is not selected, so memoDate keeps its
     * default. COL_2 is read with getInt here, not with parseHighlightStyle.
     */
    @Override
    public AnnotationRecord find(BookInfo bookInfo, String penDate) {
        Cursor cursor = null;
        SQLiteDatabase db = DbHelper.getInstance(this.context);
        AnnotationRecord annotationRecord = new AnnotationRecord();
        String sql = " SELECT "
                + " 	COMPANY_ID, LOGIN_ID, BOOK_ID, SPINE_INDEX, PEN_DATE, "
                + " 	TOC_TEXT, SELECTION_TEXT, MEMO_TEXT, ANCHORNODE_ID, ANCHOROFFSET_VALUE, "
                + " 	FOCUSNODE_ID, FOCUSOFFSET_VALUE, COL_2, COL_3 "
                + " FROM PEN_LIST "
                + " WHERE COMPANY_ID = ?"
                + " AND BOOK_ID = ?"
                + " AND SPINE_INDEX = " + bookInfo.spineIndex
                + " AND PEN_DATE = ?"
                + " AND DELETE_YN = 'N' ";
        try {
            cursor = db.rawQuery(sql, new String[] {bookInfo.companyId, bookInfo.bookId, penDate});
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                annotationRecord.companyId = cursor.getString(cursor.getColumnIndex("COMPANY_ID"));
                annotationRecord.loginId = cursor.getString(cursor.getColumnIndex("LOGIN_ID"));
                annotationRecord.bookId = cursor.getString(cursor.getColumnIndex("BOOK_ID"));
                annotationRecord.spineIndex = cursor.getInt(cursor.getColumnIndex("SPINE_INDEX"));
                annotationRecord.penDate = cursor.getString(cursor.getColumnIndex("PEN_DATE"));
                annotationRecord.tocText = cursor.getString(cursor.getColumnIndex("TOC_TEXT"));
                annotationRecord.selectionText = cursor.getString(cursor.getColumnIndex("SELECTION_TEXT"));
                annotationRecord.memoText = cursor.getString(cursor.getColumnIndex("MEMO_TEXT"));
                annotationRecord.anchorNodeId = cursor.getString(cursor.getColumnIndex("ANCHORNODE_ID"));
                annotationRecord.anchorOffset = cursor.getInt(cursor.getColumnIndex("ANCHOROFFSET_VALUE"));
                annotationRecord.focusNodeId = cursor.getString(cursor.getColumnIndex("FOCUSNODE_ID"));
                annotationRecord.focusOffset = cursor.getInt(cursor.getColumnIndex("FOCUSOFFSET_VALUE"));
                annotationRecord.highlightStyle = cursor.getInt(cursor.getColumnIndex("COL_2"));
                annotationRecord.extraData = cursor.getString(cursor.getColumnIndex("COL_3"));
            }
        } catch (Exception e) {
            return annotationRecord;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return annotationRecord;
    }

    /**
     * Returns the marks to show on the current page; the list is never null and is empty on
     * failure. Which query runs depends on countPenList for the current spine item, so the result
     * can switch between the two shapes as page rows are written or completed.
     */
    @Override
    public ArrayList listBooks(BookInfo bookInfo) {
        Cursor cursor = null;
        SQLiteDatabase db = DbHelper.getInstance(this.context);
        ArrayList arrayList = new ArrayList();
        String sql;
        // while this spine item still has pens without completed page data, read them straight from PEN_LIST
        if (countPenList(bookInfo, bookInfo.spineIndex) > 0) {
            // This path has no layout or page filter: every live mark of the spine item is
            // returned, whatever page it sits on.
            sql = " SELECT "
                    + " 		COMPANY_ID, LOGIN_ID, BOOK_ID, SPINE_INDEX, PEN_DATE, "
                    + " 		TOC_TEXT, SELECTION_TEXT, MEMO_TEXT, MEMO_DATE, ANCHORNODE_ID, ANCHOROFFSET_VALUE, "
                    + " 		FOCUSNODE_ID, FOCUSOFFSET_VALUE, COL_2, COL_3 "
                    + " FROM PEN_LIST "
                    + " WHERE COMPANY_ID = ?"
                    + " AND   BOOK_ID = ?"
                    + " AND   SPINE_INDEX = " + bookInfo.spineIndex
                    + " AND   DELETE_YN = 'N' "
                    + " ORDER BY PEN_DATE ";
        } else {
            // This path inner-joins page rows under the current layout, so marks without such a
            // page row are left out.
            sql = " SELECT "
                    + " 		B.COMPANY_ID, B.LOGIN_ID, B.BOOK_ID, B.SPINE_INDEX, B.PEN_DATE, "
                    + " 		B.TOC_TEXT, B.SELECTION_TEXT, B.MEMO_TEXT, B.MEMO_DATE, B.ANCHORNODE_ID, B.ANCHOROFFSET_VALUE, "
                    + " 		B.FOCUSNODE_ID, B.FOCUSOFFSET_VALUE, B.COL_2, B.COL_3 "
                    + " FROM PEN_PAGE_LIST A, PEN_LIST B"
                    + " WHERE A.COMPANY_ID = ?"
                    + " AND A.BOOK_ID = ?"
                    + " AND A.SCREEN_ORIENTATION = " + bookInfo.screenOrientation
                    + " AND A.PAGE_SPREAD = " + bookInfo.pageSpread
                    + " AND A.FONT_SIZE = " + bookInfo.fontSize
                    + " AND A.LINE_HEIGHT = " + bookInfo.lineHeight
                    + " AND A.FONT_TYPE = " + bookInfo.fontType
                    + " AND A.TEXT_ALIGN = " + bookInfo.textAlign
                    + " AND A.SPINE_INDEX = " + bookInfo.spineIndex
                    + " AND A.EPUB_FORMAT = " + bookInfo.epubFormat
                    + " AND A.COMPANY_ID = B.COMPANY_ID"
                    + " AND A.LOGIN_ID = B.LOGIN_ID"
                    + " AND A.BOOK_ID = B.BOOK_ID"
                    + " AND A.SPINE_INDEX = B.SPINE_INDEX"
                    + " AND A.PEN_DATE = B.PEN_DATE "
                    + " AND B.DELETE_YN = 'N' ";
            // With page config 4 and an epub format other than 3, every mark with a page row on
            // this spine item and layout is returned. Otherwise only marks whose page range holds
            // the current page are kept. Worked case: page 12 keeps a row with PAGE 10 and
            // END_PAGE 14, and drops one with PAGE and END_PAGE both 11.
            if (PreferenceStore.getPageConfig(this.context) == 4 && bookInfo.epubFormat != 3) {
                sql = sql + " ORDER BY A.PEN_DATE ";
            } else {
                sql = sql + " AND " + bookInfo.page + " BETWEEN A.PAGE AND A.END_PAGE " + " ORDER BY A.PEN_DATE ";
            }
        }
        try {
            cursor = db.rawQuery(sql, new String[] {bookInfo.companyId, bookInfo.bookId});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                AnnotationRecord annotationRecord = new AnnotationRecord();
                annotationRecord.companyId = cursor.getString(cursor.getColumnIndex("COMPANY_ID"));
                annotationRecord.loginId = cursor.getString(cursor.getColumnIndex("LOGIN_ID"));
                annotationRecord.bookId = cursor.getString(cursor.getColumnIndex("BOOK_ID"));
                annotationRecord.spineIndex = cursor.getInt(cursor.getColumnIndex("SPINE_INDEX"));
                annotationRecord.penDate = cursor.getString(cursor.getColumnIndex("PEN_DATE"));
                annotationRecord.tocText = cursor.getString(cursor.getColumnIndex("TOC_TEXT"));
                annotationRecord.selectionText = cursor.getString(cursor.getColumnIndex("SELECTION_TEXT"));
                annotationRecord.memoText = cursor.getString(cursor.getColumnIndex("MEMO_TEXT"));
                annotationRecord.memoDate = cursor.getString(cursor.getColumnIndex("MEMO_DATE"));
                annotationRecord.anchorNodeId = cursor.getString(cursor.getColumnIndex("ANCHORNODE_ID"));
                annotationRecord.anchorOffset = cursor.getInt(cursor.getColumnIndex("ANCHOROFFSET_VALUE"));
                annotationRecord.focusNodeId = cursor.getString(cursor.getColumnIndex("FOCUSNODE_ID"));
                annotationRecord.focusOffset = cursor.getInt(cursor.getColumnIndex("FOCUSOFFSET_VALUE"));
                annotationRecord.highlightStyle = AnnotationCodec.parseHighlightStyle(
                        cursor.getString(cursor.getColumnIndex("COL_2")));
                annotationRecord.extraData = cursor.getString(cursor.getColumnIndex("COL_3"));
                // The uuid joins company, login, book, spine index and pen date with commas and
                // ends with ';'. Worked case: "C,U,B,4,P;" puts company at part 0, book at part 2,
                // spine index at part 3 and pen date at part 4, which are the parts resolve,
                // updateMemo and deleteBook read from their key.
                annotationRecord.uuid = annotationRecord.companyId + "," + annotationRecord.loginId + "," + annotationRecord.bookId
                        + "," + annotationRecord.spineIndex + "," + annotationRecord.penDate + ";";
                // memoFlag is set to 1 only for rows with a non-empty MEMO_DATE; other rows keep
                // AnnotationRecord's default.
                if (annotationRecord.memoDate.length() > 0) {
                    annotationRecord.memoFlag = 1;
                }
                arrayList.add(annotationRecord);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            return arrayList;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return arrayList;
    }

    /**
     * Sets or clears the memo of one live mark named by a key, with the same part positions as
     * resolve. The spine index is bound as a long here, not pasted into the SQL. Rows flagged as
     * deleted are not touched.
     */
    @Override
    public void updateMemo(String groupKey, String memoText) {
        SQLiteDatabase db = DbHelper.getInstance(this.context);
        SQLiteStatement statement = null;
        RecordList recordList = new RecordList(groupKey);
        // Worked case: memoText "note" stores the current UTC timestamp as MEMO_DATE, so the mark
        // is listed by removeBooks; memoText "" stores MEMO_DATE '', turning the mark back into a
        // plain highlight that replaceBooks lists.
        String modifyDate = memoText.isEmpty() ? "" : ReaderUtil.currentTimestampUtc();
        String loginId = PreferenceStore.getLoginId(this.context);
        try {
            db.beginTransaction();
            statement = db.compileStatement(" UPDATE PEN_LIST SET "
                    + "    MEMO_TEXT  = ?   "
                    + "   ,MEMO_DATE  = ?   "
                    + "   ,SEND_YN  = 'N'   "
                    + "   ,COL_1  = ?"
                    + " WHERE COMPANY_ID = ?"
                    + " AND BOOK_ID = ?"
                    + " AND SPINE_INDEX = ?"
                    + " AND PEN_DATE = ?"
                    + " AND DELETE_YN = 'N' ");
            statement.bindString(1, memoText);
            statement.bindString(2, modifyDate);
            statement.bindString(3, loginId);
            statement.bindString(4, recordList.getRow(0).getPart(0));
            statement.bindString(5, recordList.getRow(0).getPart(2));
            statement.bindLong(6, recordList.getRow(0).getInt(3));
            statement.bindString(7, recordList.getRow(0).getPart(4));
            statement.execute();
            // Without this call the endTransaction in finally discards the update; an exception
            // skips it and the caller sees no error.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            return;
        } finally {
            if (statement != null) {
                statement.close();
            }
            if (db != null) {
                db.endTransaction();
            }
        }
    }

    /**
     * Removes one mark. The PEN_LIST row is deleted outright or only flagged, as chosen below, and
     * the mark's page rows are deleted in both cases, all in one transaction.
     */
    @Override
    public void delete(AnnotationRecord annotationRecord) {
        SQLiteDatabase db =
                DbHelper.getInstance(this.context);
        String loginId = PreferenceStore
                .getLoginId(this.context);
        try {
            db.beginTransaction();
            String deleteDate = getUpdateDate(annotationRecord);
            // When the login id from preferences decrypts to "demo user", deleteDate is cleared,
            // so that login always takes the outright DELETE branch.
            if (DrmUtil.decryptText(PreferenceStore.getLoginId(this.context))
                    .equals("demo user")) {
                deleteDate = "";
            }
            // rows without an update date are removed outright; others are only flagged as deleted
            if (deleteDate.equals("")) {
                db.execSQL(" DELETE FROM PEN_LIST "
                        + " WHERE COMPANY_ID = ?"
                        + " AND   BOOK_ID = ?"
                        + " AND   SPINE_INDEX = " + annotationRecord.spineIndex
                        + " AND   PEN_DATE = ?"
                        + " ", new Object[] {annotationRecord.companyId,
                                annotationRecord.bookId, annotationRecord.penDate});
            } else {
                // The flagged row stays with DELETE_YN 'Y' and SEND_YN 'N'. Every read here
                // filters on DELETE_YN = 'N' except getUpdateDate and getUpdateDateByKey, so the
                // mark drops out of all lists while its UPDATE_DATE can still be read.
                db.execSQL(" UPDATE PEN_LIST SET "
                        + "    DELETE_YN  = 'Y' "
                        + "   ,SEND_YN  = 'N' "
                        + "   ,COL_1  = ?"
                        + " WHERE COMPANY_ID = ?"
                        + " AND   BOOK_ID = ?"
                        + " AND   SPINE_INDEX = " + annotationRecord.spineIndex
                        + " AND   PEN_DATE = ?"
                        + " ", new Object[] {loginId, annotationRecord.companyId,
                                annotationRecord.bookId, annotationRecord.penDate});
            }
            // This DELETE has no layout conditions, so the page rows of every layout for the mark
            // go in both branches.
            db.execSQL(" DELETE FROM PEN_PAGE_LIST "
                    + " WHERE COMPANY_ID = ?"
                    + " AND   BOOK_ID = ?"
                    + " AND   SPINE_INDEX = " + annotationRecord.spineIndex
                    + " AND   PEN_DATE = ?"
                    + " ", new Object[] {annotationRecord.companyId,
                            annotationRecord.bookId, annotationRecord.penDate});
            // Commits the PEN_LIST change and the page-row delete together; a failure in either
            // rolls both back.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            return;
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
    }

    /**
     * Same rule as delete, but the mark is named by a key with the part positions used by resolve,
     * and the update date is read by key. The key is parsed before the try, so a malformed key
     * throws to the caller.
     */
    @Override
    public void deleteBook(String groupKey) {
        SQLiteDatabase db = DbHelper.getInstance(this.context);
        RecordList recordList = new RecordList(groupKey);
        String loginId = PreferenceStore.getLoginId(this.context);
        try {
            db.beginTransaction();
            // getUpdateDateByKey parses the same key again and runs its own query before either
            // change is made.
            String deleteDate = getUpdateDateByKey(groupKey);
            if (DrmUtil.decryptText(
                    PreferenceStore.getLoginId(this.context)).equals("demo user")) {
                deleteDate = "";
            }
            if (deleteDate.equals("")) {
                db.execSQL(" DELETE FROM PEN_LIST "
                        + " WHERE COMPANY_ID = ?"
                        + " AND   BOOK_ID = ?"
                        + " AND   SPINE_INDEX = " + recordList.getRow(0).getInt(3)
                        + " AND   PEN_DATE = ?"
                        + " ", new Object[] {recordList.getRow(0).getPart(0),
                                recordList.getRow(0).getPart(2), recordList.getRow(0).getPart(4)});
            } else {
                db.execSQL(" UPDATE PEN_LIST SET "
                        + "    DELETE_YN  = 'Y' "
                        + "   ,SEND_YN  = 'N' "
                        + "   ,COL_1  = ?"
                        + " WHERE COMPANY_ID = ?"
                        + " AND   BOOK_ID = ?"
                        + " AND   SPINE_INDEX = " + recordList.getRow(0).getInt(3)
                        + " AND   PEN_DATE = ?"
                        + " ", new Object[] {loginId, recordList.getRow(0).getPart(0),
                                recordList.getRow(0).getPart(2), recordList.getRow(0).getPart(4)});
            }
            db.execSQL(" DELETE FROM PEN_PAGE_LIST "
                    + " WHERE COMPANY_ID = ?"
                    + " AND   BOOK_ID = ?"
                    + " AND   SPINE_INDEX = " + recordList.getRow(0).getInt(3)
                    + " AND   PEN_DATE = ?"
                    + " ", new Object[] {recordList.getRow(0).getPart(0),
                            recordList.getRow(0).getPart(2), recordList.getRow(0).getPart(4)});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            return;
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
    }

    /**
     * Returns UPDATE_DATE for a record's key without filtering on DELETE_YN, so a flagged row
     * still reports its date. Returns "" when no row matches or the query throws. save uses it to
     * decide whether to stamp a new time, and delete uses it to choose between DELETE and
     * flagging.
     */
    public String getUpdateDate(AnnotationRecord annotationRecord) {
        Cursor cursor = null;
        SQLiteDatabase db = DbHelper.getInstance(this.context);
        String updateDate = "";
        String sql = " SELECT "
            + " 	UPDATE_DATE "
            + " FROM PEN_LIST "
            + " WHERE COMPANY_ID = ?"
            + " AND   BOOK_ID = ?"
            + " AND   SPINE_INDEX = " + annotationRecord.spineIndex
            + " AND   PEN_DATE = ?"
            + " ";
        try {
            cursor = db.rawQuery(sql, new String[] {annotationRecord.companyId,
                    annotationRecord.bookId, annotationRecord.penDate});
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                updateDate = cursor.getString(cursor.getColumnIndex("UPDATE_DATE"));
            }
        } catch (Exception e) {
            return updateDate;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return updateDate;
    }

    /**
     * Key-based twin of getUpdateDate, reading company, book, spine index and pen date from parts
     * 0, 2, 3 and 4 of the key's first row; deleteBook uses it. The SQL string holding the parsed
     * spine index is built before the try, so a malformed key throws to the caller.
     */
    public String getUpdateDateByKey(String groupKey) {
        Cursor cursor = null;
        SQLiteDatabase db = DbHelper.getInstance(this.context);
        String updateDate = "";
        RecordList recordList = new RecordList(groupKey);
        String sql = " SELECT "
                + " 	UPDATE_DATE "
                + " FROM PEN_LIST "
                + " WHERE COMPANY_ID = ?"
                + " AND   BOOK_ID = ?"
                + " AND   SPINE_INDEX = " + recordList.getRow(0).getInt(3)
                + " AND   PEN_DATE = ?"
                + " ";
        try {
            cursor = db.rawQuery(sql, new String[] {recordList.getRow(0).getPart(0),
                    recordList.getRow(0).getPart(2), recordList.getRow(0).getPart(4)});
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                updateDate = cursor.getString(cursor.getColumnIndex("UPDATE_DATE"));
            }
        } catch (Exception e) {
            return updateDate;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return updateDate;
    }
}
