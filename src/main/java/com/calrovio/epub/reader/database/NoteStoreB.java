/*
 * Keeps pen annotations of an EPUB reader in SQLite. PEN_LIST holds one row per annotation,
 * identified by company, login, book, spine index and PEN_DATE. PEN_PAGE_LIST holds where that
 * annotation falls under one layout, meaning one combination of orientation, page spread, font
 * size, line height, font type, text alignment and EPUB format. buildQuery writes a new annotation
 * to both tables in one transaction; save, updateMemo, delete and deleteBook change or remove it;
 * the list methods fill ArrayLists the caller supplies. A non-empty MEMO_DATE separates memos from
 * plain highlights, and the stored UPDATE_DATE decides whether a delete drops the PEN_LIST row or
 * only sets DELETE_YN to 'Y'.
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
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;

/**
 * Pen annotations (highlights and memos) kept in PEN_LIST, with their page layout positions in PEN_PAGE_LIST.
 */
public final class NoteStoreB extends NoteStore {

    /**
     * Hands the context to NoteStore; each method then opens the database from the inherited
     * context field through DbHelper.getInstance.
     */
    public NoteStoreB(Context applicationContext) {
        super(applicationContext);
    }

    /**
     * Counts live annotations of spine item fileIndex whose position for the layout in param is
     * missing or not complete. An annotation with no PEN_PAGE_LIST row for this layout joins to
     * NULLs and passes the COMPLETE_YN IS NULL test. Example: three live annotations in spine item
     * 4 give 2 when one has a layout row marked 'Y', one has a row marked 'N' and one has no row.
     * Returns 0 when nothing matches or the query fails, and listBooks picks its query from this
     * result.
     */
    public int countUnfinished(BookInfo param, int fileIndex) {
        Cursor mCursorCheckUnfinished = null;

        SQLiteDatabase db = DbHelper.getInstance(context);
        int totalCount = 0;

        // The layout filters sit in the ON clause, not the WHERE clause, so they only decide which
        // PEN_PAGE_LIST row joins. Annotations without a matching row still appear, with their B
        // columns NULL.
        String sqlCheckUnfinished = ""
                + " SELECT "
                + " COUNT(*) AS CNT "
                + " FROM PEN_LIST A "
                + " LEFT OUTER JOIN PEN_PAGE_LIST B "
                + " ON "
                + " A.COMPANY_ID = B.COMPANY_ID AND A.LOGIN_ID = B.LOGIN_ID AND A.BOOK_ID = B.BOOK_ID AND B.SCREEN_ORIENTATION = " + param.screenOrientation + " "
                + " AND B.PAGE_SPREAD = " + param.pageSpread + " "
                + " AND B.FONT_SIZE = " + param.fontSize + " "
                + " AND B.LINE_HEIGHT = " + param.lineHeight + " "
                + " AND B.FONT_TYPE = " + param.fontType + " "
                + " AND B.TEXT_ALIGN = " + param.textAlign + " "
                + " AND\tB.EPUB_FORMAT = " + param.epubFormat + " "
                + " AND A.SPINE_INDEX = B.SPINE_INDEX "
                + " AND A.PEN_DATE = B.PEN_DATE "
                + " WHERE A.COMPANY_ID = ? "
                + " AND   A.LOGIN_ID = ? "
                + " AND   A.BOOK_ID = ? "
                + " AND   A.SPINE_INDEX = " + fileIndex + " "
                + " AND   A.DELETE_YN = 'N' "
                + " AND  (B.COMPLETE_YN IS NULL OR B.COMPLETE_YN = 'N') "
                + " ORDER BY A.PEN_DATE ";

        try {
            mCursorCheckUnfinished = db.rawQuery(sqlCheckUnfinished,
                    new String[] {param.companyId, param.loginId, param.bookId});
            mCursorCheckUnfinished.moveToFirst();
            if (!mCursorCheckUnfinished.isAfterLast()) {
                totalCount = mCursorCheckUnfinished.getInt(mCursorCheckUnfinished.getColumnIndex("CNT"));
            }
        } catch (Exception e) {
        } finally {
            // Closing in finally releases the cursor whether the read succeeded or threw.
            if (mCursorCheckUnfinished != null) mCursorCheckUnfinished.close();
        }

        return totalCount;
    }

    /**
     * Reads one live annotation by param's company, login, book and spineIndex, with noteKey as
     * PEN_DATE. MEMO_DATE and COL_2 are not selected, so hasMemo, memoDate and highlightStyle stay
     * unfilled here; listBooks is the reader that sets them.
     */
    @Override
    public AnnotationRecord find(BookInfo param, String noteKey) {
        Cursor mCursorNote = null;

        SQLiteDatabase db = DbHelper.getInstance(context);
        // Created up front and returned even when no row matches, so a miss gives a record with
        // its default fields rather than null.
        AnnotationRecord myData = new AnnotationRecord();

        String sqlSelectNote = ""
                + " SELECT "
                + " COMPANY_ID, LOGIN_ID, BOOK_ID, SPINE_INDEX, PEN_DATE, "
                + "         TOC_TEXT, SELECTION_TEXT, MEMO_TEXT, ANCHORNODE_ID, ANCHOROFFSET_VALUE, "
                + "         FOCUSNODE_ID, FOCUSOFFSET_VALUE, COL_3 "
                + " FROM PEN_LIST "
                + " WHERE COMPANY_ID = ? "
                + " AND LOGIN_ID = ? "
                + " AND BOOK_ID = ? "
                + " AND SPINE_INDEX = " + param.spineIndex + " "
                + " AND PEN_DATE = ? "
                + " AND DELETE_YN = 'N' ";

        try {
            mCursorNote = db.rawQuery(sqlSelectNote,
                    new String[] {param.companyId, param.loginId, param.bookId, noteKey});
            mCursorNote.moveToFirst();
            if (!mCursorNote.isAfterLast()) {
                myData.companyId = mCursorNote.getString(mCursorNote.getColumnIndex("COMPANY_ID"));
                myData.loginId = mCursorNote.getString(mCursorNote.getColumnIndex("LOGIN_ID"));
                myData.bookId = mCursorNote.getString(mCursorNote.getColumnIndex("BOOK_ID"));
                myData.spineIndex = mCursorNote.getInt(mCursorNote.getColumnIndex("SPINE_INDEX"));
                myData.penDate = mCursorNote.getString(mCursorNote.getColumnIndex("PEN_DATE"));
                myData.tocText = mCursorNote.getString(mCursorNote.getColumnIndex("TOC_TEXT"));
                myData.selectionText = mCursorNote.getString(mCursorNote.getColumnIndex("SELECTION_TEXT"));
                myData.memoText = mCursorNote.getString(mCursorNote.getColumnIndex("MEMO_TEXT"));
                myData.anchorNodeId = mCursorNote.getString(mCursorNote.getColumnIndex("ANCHORNODE_ID"));
                myData.anchorOffset = mCursorNote.getInt(mCursorNote.getColumnIndex("ANCHOROFFSET_VALUE"));
                myData.focusNodeId = mCursorNote.getString(mCursorNote.getColumnIndex("FOCUSNODE_ID"));
                myData.focusOffset = mCursorNote.getInt(mCursorNote.getColumnIndex("FOCUSOFFSET_VALUE"));
                myData.extraData = mCursorNote.getString(mCursorNote.getColumnIndex("COL_3"));
            }
        } catch (Exception e) {
        } finally {
            if (mCursorNote != null) mCursorNote.close();
        }

        return myData;
    }

    /**
     * Creates an annotation. It splits rangeData into anchor and focus positions, settles the memo
     * fields, and looks up the nearest table-of-contents text for param's page. It then inserts a
     * PEN_LIST row and a PEN_PAGE_LIST row for the current layout in one transaction. The returned
     * string is the TOC text chosen, or an empty string when none was found.
     */
    @Override
    public String buildQuery(BookInfo param, String selectionText, int hasMemo, String memoText,
                             String rangeData, String noteKey, int pageCount, String completeYN,
                             int highlightStyle, String colThreeData) {
        SQLiteDatabase db = DbHelper.getInstance(context);
        Cursor mCursorPenList = null;
        SQLiteStatement stmtInsert = null;

        // rangeData carries four rows: row 0 is the anchor node id, row 1 the anchor offset in its
        // first part, row 2 the focus node id and row 3 the focus offset. This parsing runs before
        // the try block, so anything RecordList throws here reaches the caller.
        RecordList rangeRecords = new RecordList(rangeData);
        String anchorNodeId = rangeRecords.getRow(0).getValue();
        long anchorOffsetValue = rangeRecords.getRow(1).getLong(0);
        String focusNodeId = rangeRecords.getRow(2).getValue();
        long focusOffsetValue = rangeRecords.getRow(3).getLong(0);

        // A non-empty MEMO_DATE is what marks an annotation as a memo. listBooks sets hasMemo from
        // it, replaceBooks takes only rows with MEMO_DATE = '' and removeBooks only rows with
        // MEMO_DATE != ''. A new memo starts with its own PEN_DATE key as MEMO_DATE.
        String memoDate = "";
        if (hasMemo == 1) {
            memoDate = noteKey;
        } else {
            // A plain highlight stores an empty MEMO_TEXT, whatever text the caller passed.
            memoText = "";
        }

        // The encoded style goes into both PEN_LIST.COL_2 and PEN_PAGE_LIST.COL_1. The list
        // methods decode COL_2 with parseHighlightStyle, and save rewrites both columns together.
        String col2 = AnnotationCodec.formatHighlightStyle(highlightStyle);

        String nearestTocText = "";
        // The TOC lookups run before beginTransaction. If a lookup throws, no transaction is open,
        // and this flag stops finally from calling endTransaction.
        boolean txStarted = false;
        try {
            // Picks the last TOC entry at or before the annotation's page, in the same spine item
            // and layout. Example: with entries on pages 3 and 9 of spine item 5 and an annotation
            // on page 7, only the page 3 entry passes the filter, so it is the first row.
            String sqlSelectNearestTocText = ""
                    + " SELECT "
                    + " TEXT "
                    + " FROM TOC_LIST "
                    + " WHERE COMPANY_ID = ? "
                    + " AND   LOGIN_ID = ? "
                    + " AND   BOOK_ID = ? "
                    + " AND   SCREEN_ORIENTATION = " + param.screenOrientation + " "
                    + " AND   PAGE_SPREAD = " + param.pageSpread + " "
                    + " AND   FONT_SIZE = " + param.fontSize + " "
                    + " AND   LINE_HEIGHT = " + param.lineHeight + " "
                    + " AND   FONT_TYPE = " + param.fontType + " "
                    + " AND   TEXT_ALIGN = " + param.textAlign + " "
                    + " AND\t EPUB_FORMAT = " + param.epubFormat + " "
                    + " AND   SPINE_INDEX = " + param.spineIndex + " "
                    + " AND   PAGE <= " + param.page + " "
                    + " AND   (COL_1 = '' OR COL_1 = '1') "
                    + " ORDER BY PAGE DESC ";

            mCursorPenList = db.rawQuery(sqlSelectNearestTocText,
                    new String[] {param.companyId, param.loginId, param.bookId});
            mCursorPenList.moveToFirst();
            if (!mCursorPenList.isAfterLast()) {
                nearestTocText = mCursorPenList.getString(mCursorPenList.getColumnIndex("TEXT"));
            } else {
                // No TOC entry up to this page: fall back to the last entry of an earlier spine item
                String sqlSelectNearestTocText2 = ""
                        + " SELECT "
                        + " TEXT "
                        + " FROM TOC_LIST "
                        + " WHERE COMPANY_ID = ? "
                        + " AND   LOGIN_ID = ? "
                        + " AND   BOOK_ID = ? "
                        + " AND   SCREEN_ORIENTATION = " + param.screenOrientation + " "
                        + " AND   PAGE_SPREAD = " + param.pageSpread + " "
                        + " AND   FONT_SIZE = " + param.fontSize + " "
                        + " AND   LINE_HEIGHT = " + param.lineHeight + " "
                        + " AND   FONT_TYPE = " + param.fontType + " "
                        + " AND   TEXT_ALIGN = " + param.textAlign + " "
                        + " AND\t EPUB_FORMAT = " + param.epubFormat + " "
                        + " AND   SPINE_INDEX < " + param.spineIndex + " "
                        + " AND   (COL_1 = '' OR COL_1 = '1') "
                        + " ORDER BY SPINE_INDEX DESC, PAGE DESC ";

                // The first cursor is closed before the variable is reused, because finally only
                // closes whichever cursor the variable holds last. Example: for an annotation on
                // page 1 of spine item 5 whose first entry is on page 2, this query takes the
                // highest page of the nearest earlier spine item.
                mCursorPenList.close();
                mCursorPenList = db.rawQuery(sqlSelectNearestTocText2,
                        new String[] {param.companyId, param.loginId, param.bookId});
                mCursorPenList.moveToFirst();
                if (!mCursorPenList.isAfterLast()) {
                    nearestTocText = mCursorPenList.getString(mCursorPenList.getColumnIndex("TEXT"));
                } else {
                    nearestTocText = "";
                }
            }

            // Both inserts share this transaction. If the second fails, setTransactionSuccessful
            // is skipped and endTransaction rolls back the first, so this call leaves either both
            // rows or neither.
            db.beginTransaction();
            txStarted = true;

            // REG PEN_LIST
            String sqlInsertPenList = ""
                    + " INSERT INTO PEN_LIST("
                    + "   COMPANY_ID "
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
                    + " ,COL_2 "
                    + " ,COL_3 "
                    + " ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

            // DELETE_YN and SEND_YN start as 'N'. UPDATE_DATE is not in the column list, and save,
            // delete and deleteBook branch on whether that column is empty.
            stmtInsert = db.compileStatement(sqlInsertPenList);
            stmtInsert.bindString(1, param.companyId);
            stmtInsert.bindString(2, param.loginId);
            stmtInsert.bindString(3, param.bookId);
            stmtInsert.bindLong(4, param.spineIndex);
            stmtInsert.bindString(5, noteKey);
            stmtInsert.bindString(6, nearestTocText);
            stmtInsert.bindString(7, selectionText);
            stmtInsert.bindString(8, memoText);
            stmtInsert.bindString(9, memoDate);
            stmtInsert.bindString(10, anchorNodeId);
            stmtInsert.bindLong(11, anchorOffsetValue);
            stmtInsert.bindString(12, focusNodeId);
            stmtInsert.bindLong(13, focusOffsetValue);
            stmtInsert.bindString(14, "N");
            stmtInsert.bindString(15, "N");
            stmtInsert.bindString(16, col2);
            stmtInsert.bindString(17, colThreeData);

            stmtInsert.execute();

            // REG PEN_PAGE_LIST
            String sqlInsertPenPageList = ""
                    + " INSERT INTO PEN_PAGE_LIST("
                    + "   COMPANY_ID "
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
                    + " ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

            stmtInsert = db.compileStatement(sqlInsertPenPageList);
            stmtInsert.bindString(1, param.companyId);
            stmtInsert.bindString(2, param.loginId);
            stmtInsert.bindString(3, param.bookId);
            stmtInsert.bindLong(4, param.screenOrientation);
            stmtInsert.bindLong(5, param.pageSpread);
            stmtInsert.bindLong(6, param.fontSize);
            stmtInsert.bindLong(7, param.lineHeight);
            stmtInsert.bindLong(8, param.fontType);
            stmtInsert.bindLong(9, param.textAlign);
            stmtInsert.bindLong(10, param.epubFormat);
            stmtInsert.bindLong(11, param.spineIndex);
            stmtInsert.bindString(12, noteKey);
            stmtInsert.bindLong(13, param.page);
            // END_PAGE starts equal to PAGE, so listBooks's BETWEEN test matches this row on
            // exactly that page.
            stmtInsert.bindLong(14, param.page);
            // pageCount is stored as DISTANCE_PAGE, which replaceBooks, removeBooks and
            // insertBooks hand back as distancePage.
            stmtInsert.bindLong(15, pageCount);
            // countUnfinished counts a stored 'N' as unfinished, and while such rows remain
            // listBooks reads the whole spine item.
            stmtInsert.bindString(16, completeYN);
            stmtInsert.bindString(17, col2);

            stmtInsert.execute();

            db.setTransactionSuccessful();

        } catch (Exception e) {
        } finally {
            if (mCursorPenList != null) mCursorPenList.close();
            if (stmtInsert != null) stmtInsert.close();
            // endTransaction commits only if setTransactionSuccessful was reached; otherwise it
            // rolls back.
            if (db != null && txStarted) db.endTransaction();
        }

        // Errors above are caught, so the TOC text is returned even when neither row was written.
        return nearestTocText;
    }

    /**
     * Returns MEMO_TEXT of the live annotation named by noteKey, or an empty string when none
     * matches. Row 0 of the parsed key holds company, login and book in parts 0 to 2, the spine
     * index as an int in part 3 and PEN_DATE in part 4. updateMemo, deleteBook and
     * findUpdateDateByKey read the key the same way.
     */
    @Override
    public String resolve(String noteKey) {
        Cursor mCursorNote = null;

        SQLiteDatabase db = DbHelper.getInstance(context);
        String memoText = "";

        RecordList noteKeyRecords = new RecordList(noteKey);
        String sqlSelectNoteText = ""
                + " SELECT "
                + " MEMO_TEXT "
                + " FROM PEN_LIST "
                + " WHERE COMPANY_ID = ? "
                + " AND LOGIN_ID = ? "
                + " AND BOOK_ID = ? "
                + " AND SPINE_INDEX = " + noteKeyRecords.getRow(0).getInt(3) + " "
                + " AND PEN_DATE = ? "
                + " AND DELETE_YN = 'N' ";

        try {
            mCursorNote = db.rawQuery(sqlSelectNoteText, new String[] {
                    noteKeyRecords.getRow(0).getPart(0),
                    noteKeyRecords.getRow(0).getPart(1),
                    noteKeyRecords.getRow(0).getPart(2),
                    noteKeyRecords.getRow(0).getPart(4)});
            mCursorNote.moveToFirst();
            if (!mCursorNote.isAfterLast()) {
                memoText = mCursorNote.getString(mCursorNote.getColumnIndex("MEMO_TEXT"));
            }
        } catch (Exception e) {
        } finally {
            if (mCursorNote != null) mCursorNote.close();
        }

        return memoText;
    }

    /**
     * Returns the live annotations of param.spineIndex, choosing between two queries from the
     * countUnfinished result. The list is new on every call and is empty when nothing matches or
     * the query fails.
     */
    @Override
    public ArrayList listBooks(BookInfo param) {
        SQLiteDatabase db = DbHelper.getInstance(context);
        Cursor mCursorNote = null;
        ArrayList<AnnotationRecord> myList = new ArrayList<AnnotationRecord>();
        String sql = null;
        // An inner join with PEN_PAGE_LIST would drop annotations that have no row for this
        // layout. So while any position is missing or incomplete, the query reads PEN_LIST alone
        // and returns the whole spine item.
        int unfinishedCount = countUnfinished(param, param.spineIndex);
        if (unfinishedCount > 0) {
            sql = ""
                    + " SELECT "
                    + " \t\tCOMPANY_ID, LOGIN_ID, BOOK_ID, SPINE_INDEX, PEN_DATE, "
                    + " \t\tTOC_TEXT, SELECTION_TEXT, MEMO_TEXT, MEMO_DATE, ANCHORNODE_ID, ANCHOROFFSET_VALUE, "
                    + " \t\tFOCUSNODE_ID, FOCUSOFFSET_VALUE, COL_2, COL_3 "
                    + " FROM PEN_LIST "
                    + " WHERE COMPANY_ID = ? "
                    + " AND   LOGIN_ID = ? "
                    + " AND   BOOK_ID = ? "
                    + " AND   SPINE_INDEX = " + param.spineIndex + " "
                    + " AND   DELETE_YN = 'N' "
                    + " ORDER BY PEN_DATE ";
        } else {
            // Reached when countUnfinished found none, or its query failed and returned 0. The
            // inner join keeps only annotations that have a row for the current layout.
            sql = ""
                    + " SELECT "
                    + " \t\tB.COMPANY_ID, B.LOGIN_ID, B.BOOK_ID, B.SPINE_INDEX, B.PEN_DATE, "
                    + " \t\tB.TOC_TEXT, B.SELECTION_TEXT, B.MEMO_TEXT, B.MEMO_DATE, B.ANCHORNODE_ID, B.ANCHOROFFSET_VALUE, "
                    + " \t\tB.FOCUSNODE_ID, B.FOCUSOFFSET_VALUE, B.COL_2, B.COL_3 "
                    + " FROM PEN_PAGE_LIST A, PEN_LIST B "
                    + " WHERE A.COMPANY_ID = ? "
                    + " AND A.LOGIN_ID = ? "
                    + " AND A.BOOK_ID = ? "
                    + " AND A.SCREEN_ORIENTATION = " + param.screenOrientation + " "
                    + " AND A.PAGE_SPREAD = " + param.pageSpread + " "
                    + " AND A.FONT_SIZE = " + param.fontSize + " "
                    + " AND A.LINE_HEIGHT = " + param.lineHeight + " "
                    + " AND A.FONT_TYPE = " + param.fontType + " "
                    + " AND A.TEXT_ALIGN = " + param.textAlign + " "
                    + " AND A.EPUB_FORMAT = " + param.epubFormat + " "
                    + " AND A.SPINE_INDEX = " + param.spineIndex + " "
                    + " AND A.COMPANY_ID = B.COMPANY_ID "
                    + " AND A.LOGIN_ID = B.LOGIN_ID "
                    + " AND A.BOOK_ID = B.BOOK_ID "
                    + " AND A.SPINE_INDEX = B.SPINE_INDEX "
                    + " AND A.PEN_DATE = B.PEN_DATE "
                    + " AND B.DELETE_YN = 'N' ";
            // With page config 4 and an epubFormat other than 3, the page test is left out and
            // every annotation of the spine item under this layout is returned. In every other
            // case only annotations whose range covers the current page are kept. Example:
            // param.page 12 keeps a row with PAGE 10 and END_PAGE 13 and drops one with PAGE 14.
            if (PreferenceStore.getPageConfig(context) == 4 && param.epubFormat != 3) {
                sql += " ORDER BY A.PEN_DATE ";
            } else {
                sql += " AND " + param.page + " BETWEEN A.PAGE AND A.END_PAGE "
                        + " ORDER BY A.PEN_DATE ";
            }
        }

        try {
            // Both query variants bind the same three ids; the numeric filters are already written
            // into the SQL text.
            mCursorNote = db.rawQuery(sql, new String[] {param.companyId, param.loginId, param.bookId});
            mCursorNote.moveToFirst();
            while (!mCursorNote.isAfterLast()) {
                AnnotationRecord myData = new AnnotationRecord();
                myData.companyId = mCursorNote.getString(mCursorNote.getColumnIndex("COMPANY_ID"));
                myData.loginId = mCursorNote.getString(mCursorNote.getColumnIndex("LOGIN_ID"));
                myData.bookId = mCursorNote.getString(mCursorNote.getColumnIndex("BOOK_ID"));
                myData.spineIndex = mCursorNote.getInt(mCursorNote.getColumnIndex("SPINE_INDEX"));
                myData.penDate = mCursorNote.getString(mCursorNote.getColumnIndex("PEN_DATE"));
                myData.tocText = mCursorNote.getString(mCursorNote.getColumnIndex("TOC_TEXT"));
                myData.selectionText = mCursorNote.getString(mCursorNote.getColumnIndex("SELECTION_TEXT"));
                myData.memoText = mCursorNote.getString(mCursorNote.getColumnIndex("MEMO_TEXT"));
                myData.memoDate = mCursorNote.getString(mCursorNote.getColumnIndex("MEMO_DATE"));
                myData.anchorNodeId = mCursorNote.getString(mCursorNote.getColumnIndex("ANCHORNODE_ID"));
                myData.anchorOffset = mCursorNote.getInt(mCursorNote.getColumnIndex("ANCHOROFFSET_VALUE"));
                myData.focusNodeId = mCursorNote.getString(mCursorNote.getColumnIndex("FOCUSNODE_ID"));
                myData.focusOffset = mCursorNote.getInt(mCursorNote.getColumnIndex("FOCUSOFFSET_VALUE"));
                myData.highlightStyle = AnnotationCodec.parseHighlightStyle(mCursorNote.getString(mCursorNote.getColumnIndex("COL_2")));
                myData.extraData = mCursorNote.getString(mCursorNote.getColumnIndex("COL_3"));

                // MEMO_DATE is the memo marker: buildQuery writes an empty string for highlights
                // and the key for memos. Records without a memo keep hasMemo at its default.
                if (myData.memoDate.length() > 0) {
                    myData.hasMemo = 1;
                }

                myList.add(myData);
                mCursorNote.moveToNext();
            }
        } catch (Exception e) {
        } finally {
            if (mCursorNote != null) mCursorNote.close();
        }

        return myList;
    }

    /**
     * Writes a changed highlight style back to both tables and marks the PEN_LIST row unsent with
     * SEND_YN 'N'. Example: with a stored UPDATE_DATE and a non-empty param.memoDate, MEMO_DATE
     * and UPDATE_DATE both become the current UTC time. With no stored UPDATE_DATE, UPDATE_DATE is
     * written as an empty string and MEMO_DATE is left as it is.
     */
    @Override
    public void save(AnnotationRecord param) {
        SQLiteDatabase db = DbHelper.getInstance(context);

        try {
            // The transaction opens before findUpdateDate, so the date read and both updates form
            // one unit; a failure in either update rolls back both.
            db.beginTransaction();

            // A record without UPDATE_DATE keeps empty dates; otherwise the dates are refreshed
            String updateDate = findUpdateDate(param);
            String currentDateString = updateDate;
            if (!updateDate.isEmpty()) {
                currentDateString = ReaderUtil.currentTimestampUtc();
            }

            String col2 = AnnotationCodec.formatHighlightStyle(param.highlightStyle);

            // MEMO_DATE is rewritten only when the record already carries one and a new date was
            // taken, so saving a plain highlight never turns it into a memo.
            String sqlUpdate = ""
                    + " UPDATE PEN_LIST SET "
                    + (param.memoDate.isEmpty() || currentDateString.isEmpty() ? "" : "\tMEMO_DATE = '" + currentDateString + "', ")
                    + "\tUPDATE_DATE = '" + currentDateString + "',"
                    + "   SEND_YN  = 'N',"
                    + "   COL_2  = '" + col2 + "' "
                    + " WHERE COMPANY_ID = ? "
                    + " AND   LOGIN_ID = ? "
                    + " AND   BOOK_ID = ? "
                    + " AND   SPINE_INDEX = " + param.spineIndex + " "
                    + " AND   PEN_DATE = ? ";

            // The four bind arguments follow the placeholder order: company, login, book,
            // PEN_DATE.
            db.execSQL(sqlUpdate, new Object[] {param.companyId, param.loginId, param.bookId, param.penDate});

            // This UPDATE has no layout filter, so the style is copied to the position rows of
            // every layout stored for the annotation.
            String sqlUpdatePen = ""
                    + " UPDATE PEN_PAGE_LIST SET "
                    + " COL_1  = '" + col2 + "' "
                    + " WHERE COMPANY_ID = ? "
                    + " AND   LOGIN_ID = ? "
                    + " AND   BOOK_ID = ? "
                    + " AND   SPINE_INDEX = " + param.spineIndex + " "
                    + " AND   PEN_DATE = ? ";

            db.execSQL(sqlUpdatePen, new Object[] {param.companyId, param.loginId, param.bookId, param.penDate});

            db.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            if (db != null) db.endTransaction();
        }
    }

    /**
     * Sets the memo text of the live annotation named by noteKey and marks it unsent. A key that
     * matches no live row updates nothing and raises no error.
     */
    @Override
    public void updateMemo(String noteKey, String memoText) {
        SQLiteDatabase db = DbHelper.getInstance(context);

        SQLiteStatement stmtUpdate = null;

        // Key parts are read as in resolve: 0 to 2 are the ids, 3 is the spine index and 4 is
        // PEN_DATE.
        RecordList noteKeyRecords = new RecordList(noteKey);
        // An empty memo writes an empty MEMO_DATE, which makes the annotation a plain highlight
        // again for replaceBooks and listBooks. Any other text stamps the current UTC time, so the
        // memo list, which is ordered by MEMO_DATE, follows the latest edit.
        String currentDate = memoText.isEmpty() ? "" : ReaderUtil.currentTimestampUtc();

        try {
            db.beginTransaction();

            String sqlUpdateMemo = ""
                    + " UPDATE PEN_LIST SET "
                    + "   MEMO_TEXT  = ? "
                    + "  ,MEMO_DATE  = ? "
                    + "  ,SEND_YN  = 'N' "
                    + " WHERE COMPANY_ID = ? "
                    + " AND LOGIN_ID = ? "
                    + " AND BOOK_ID = ? "
                    + " AND SPINE_INDEX = ? "
                    + " AND PEN_DATE = ? "
                    + " AND DELETE_YN = 'N' ";

            // Every value here is bound, the spine index included. The order is MEMO_TEXT,
            // MEMO_DATE, company, login, book, spine index, PEN_DATE.
            stmtUpdate = db.compileStatement(sqlUpdateMemo);
            stmtUpdate.bindString(1, memoText);
            stmtUpdate.bindString(2, currentDate);
            stmtUpdate.bindString(3, noteKeyRecords.getRow(0).getPart(0));
            stmtUpdate.bindString(4, noteKeyRecords.getRow(0).getPart(1));
            stmtUpdate.bindString(5, noteKeyRecords.getRow(0).getPart(2));
            stmtUpdate.bindLong(6, noteKeyRecords.getRow(0).getInt(3));
            stmtUpdate.bindString(7, noteKeyRecords.getRow(0).getPart(4));
            stmtUpdate.execute();

            db.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            if (stmtUpdate != null) stmtUpdate.close();
            if (db != null) db.endTransaction();
        }
    }

    /**
     * Appends to myList every live plain highlight of the whole book, not just one spine item,
     * ordered by PEN_DATE and with page data from the current layout. The list is not cleared
     * first, so entries already in it stay ahead of the new ones.
     */
    @Override
    public void replaceBooks(ArrayList myList, BookInfo param) {
        Cursor mCursorNote = null;

        SQLiteDatabase db = DbHelper.getInstance(context);

        String sqlSelectNoteList = ""
                + " SELECT "
                + " A.COMPANY_ID, A.LOGIN_ID, A.BOOK_ID, A.SPINE_INDEX, A.PEN_DATE, "
                + "         A.TOC_TEXT, A.SELECTION_TEXT, B.PAGE, B.DISTANCE_PAGE, "
                + "         CASE WHEN B.COMPLETE_YN IS NULL THEN 'N' ELSE B.COMPLETE_YN END AS COMPLETE_YN, A.COL_2 "
                + " FROM PEN_LIST A "
                + " LEFT OUTER JOIN PEN_PAGE_LIST B "
                + " ON "
                + " A.COMPANY_ID = B.COMPANY_ID AND A.LOGIN_ID = B.LOGIN_ID AND A.BOOK_ID = B.BOOK_ID AND B.SCREEN_ORIENTATION = " + param.screenOrientation + " "
                + " AND B.PAGE_SPREAD = " + param.pageSpread + " "
                + " AND B.FONT_SIZE = " + param.fontSize + " "
                + " AND B.LINE_HEIGHT = " + param.lineHeight + " "
                + " AND B.FONT_TYPE = " + param.fontType + " "
                + " AND B.TEXT_ALIGN = " + param.textAlign + " "
                + " AND B.EPUB_FORMAT = " + param.epubFormat + " "
                + " AND A.SPINE_INDEX = B.SPINE_INDEX "
                + " AND A.PEN_DATE = B.PEN_DATE "
                + " WHERE A.COMPANY_ID = ? "
                + " AND A.LOGIN_ID = ? "
                + " AND A.BOOK_ID = ? "
                + " AND A.DELETE_YN = 'N' "
                + " AND A.MEMO_DATE = '' "
                + " ORDER BY A.PEN_DATE ";

        try {
            // Only the three ids are bound. The layout values are part of the SQL text, so one
            // call reads the page data of exactly one layout.
            mCursorNote = db.rawQuery(sqlSelectNoteList,
                    new String[] {param.companyId, param.loginId, param.bookId});
            mCursorNote.moveToFirst();
            while (!mCursorNote.isAfterLast()) {
                AnnotationRecord myData = new AnnotationRecord();
                myData.companyId = mCursorNote.getString(mCursorNote.getColumnIndex("COMPANY_ID"));
                myData.loginId = mCursorNote.getString(mCursorNote.getColumnIndex("LOGIN_ID"));
                myData.bookId = mCursorNote.getString(mCursorNote.getColumnIndex("BOOK_ID"));
                myData.spineIndex = mCursorNote.getInt(mCursorNote.getColumnIndex("SPINE_INDEX"));
                myData.penDate = mCursorNote.getString(mCursorNote.getColumnIndex("PEN_DATE"));
                myData.tocText = mCursorNote.getString(mCursorNote.getColumnIndex("TOC_TEXT"));
                // The list methods trim the selection text; find and listBooks return it as
                // stored.
                myData.selectionText = mCursorNote.getString(mCursorNote.getColumnIndex("SELECTION_TEXT")).trim();
                myData.page = mCursorNote.getInt(mCursorNote.getColumnIndex("PAGE"));
                myData.distancePage = mCursorNote.getInt(mCursorNote.getColumnIndex("DISTANCE_PAGE"));
                myData.completeYn = mCursorNote.getString(mCursorNote.getColumnIndex("COMPLETE_YN"));
                myData.highlightStyle = AnnotationCodec.parseHighlightStyle(mCursorNote.getString(mCursorNote.getColumnIndex("COL_2")));

                myList.add(myData);
                mCursorNote.moveToNext();
            }
        } catch (Exception e) {
        } finally {
            if (mCursorNote != null) mCursorNote.close();
        }
    }

    /**
     * Removes one annotation in a single transaction. The PEN_LIST row is deleted or flagged
     * depending on its UPDATE_DATE, and its position rows are deleted either way. Example: a row
     * whose UPDATE_DATE is empty disappears. A row with a date stays, with DELETE_YN 'Y' and
     * SEND_YN 'N', and every read that filters on DELETE_YN = 'N' stops returning it.
     */
    @Override
    public void delete(AnnotationRecord param) {

        SQLiteDatabase db = DbHelper.getInstance(context);

        try {
            db.beginTransaction();

            // Rows without UPDATE_DATE are removed; others are only flagged as deleted
            String updateDate = findUpdateDate(param);
            String sqlUpdate = "";
            // The empty default findUpdateDate returns when no row exists also takes this path;
            // the DELETE then removes nothing.
            if (updateDate.equals("")) {
                sqlUpdate += " DELETE FROM PEN_LIST ";
                sqlUpdate += " WHERE COMPANY_ID = ? ";
                sqlUpdate += " AND   LOGIN_ID = ? ";
                sqlUpdate += " AND   BOOK_ID = ? ";
                sqlUpdate += " AND   SPINE_INDEX = " + param.spineIndex + " ";
                sqlUpdate += " AND   PEN_DATE = ? ";

                db.execSQL(sqlUpdate, new Object[] {param.companyId, param.loginId, param.bookId, param.penDate});
            } else {
                sqlUpdate += " UPDATE PEN_LIST SET ";
                sqlUpdate += "   DELETE_YN  = 'Y' ";
                sqlUpdate += "  ,SEND_YN  = 'N' ";
                sqlUpdate += " WHERE COMPANY_ID = ? ";
                sqlUpdate += " AND   LOGIN_ID = ? ";
                sqlUpdate += " AND   BOOK_ID = ? ";
                sqlUpdate += " AND   SPINE_INDEX = " + param.spineIndex + " ";
                sqlUpdate += " AND   PEN_DATE = ? ";

                db.execSQL(sqlUpdate, new Object[] {param.companyId, param.loginId, param.bookId, param.penDate});
            }


            // No layout columns are filtered, so position rows for every layout are removed,
            // whichever branch ran above.
            String sqlDelete = "";
            sqlDelete += " DELETE FROM PEN_PAGE_LIST ";
            sqlDelete += " WHERE COMPANY_ID = ? ";
            sqlDelete += " AND   LOGIN_ID = ? ";
            sqlDelete += " AND   BOOK_ID = ? ";
            sqlDelete += " AND   SPINE_INDEX = " + param.spineIndex + " ";
            sqlDelete += " AND   PEN_DATE = ? ";

            db.execSQL(sqlDelete, new Object[] {param.companyId, param.loginId, param.bookId, param.penDate});

            db.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            if (db != null) db.endTransaction();
        }
    }

    /**
     * Performs the same removal as delete, with the identity taken from noteKey instead of a
     * record. findUpdateDateByKey reads UPDATE_DATE while this transaction is open.
     */
    @Override
    public void deleteBook(String noteKey) {
        SQLiteDatabase db = DbHelper.getInstance(context);

        RecordList noteKeyRecords = new RecordList(noteKey);

        try {
            db.beginTransaction();

            // One argument array serves both statements, in the placeholder order company, login,
            // book, PEN_DATE. The spine index from part 3 is written into the SQL text instead.
            String[] keyArgs = new String[] {
                    noteKeyRecords.getRow(0).getPart(0),
                    noteKeyRecords.getRow(0).getPart(1),
                    noteKeyRecords.getRow(0).getPart(2),
                    noteKeyRecords.getRow(0).getPart(4)};

            // Rows without UPDATE_DATE are removed; others are only flagged as deleted
            String updateDate = findUpdateDateByKey(noteKey);
            String sqlUpdate = "";
            if (updateDate.equals("")) {
                sqlUpdate += " DELETE FROM PEN_LIST ";
                sqlUpdate += " WHERE COMPANY_ID = ? ";
                sqlUpdate += " AND   LOGIN_ID = ? ";
                sqlUpdate += " AND   BOOK_ID = ? ";
                sqlUpdate += " AND   SPINE_INDEX = " + noteKeyRecords.getRow(0).getInt(3) + " ";
                sqlUpdate += " AND   PEN_DATE = ? ";

                db.execSQL(sqlUpdate, keyArgs);
            } else {
                sqlUpdate += " UPDATE PEN_LIST SET ";
                sqlUpdate += "   DELETE_YN  = 'Y' ";
                sqlUpdate += "  ,SEND_YN  = 'N' ";
                sqlUpdate += " WHERE COMPANY_ID = ? ";
                sqlUpdate += " AND   LOGIN_ID = ? ";
                sqlUpdate += " AND   BOOK_ID = ? ";
                sqlUpdate += " AND   SPINE_INDEX = " + noteKeyRecords.getRow(0).getInt(3) + " ";
                sqlUpdate += " AND   PEN_DATE = ? ";

                db.execSQL(sqlUpdate, keyArgs);
            }


            String sqlDelete = "";
            sqlDelete += " DELETE FROM PEN_PAGE_LIST ";
            sqlDelete += " WHERE COMPANY_ID = ? ";
            sqlDelete += " AND   LOGIN_ID = ? ";
            sqlDelete += " AND   BOOK_ID = ? ";
            sqlDelete += " AND   SPINE_INDEX = " + noteKeyRecords.getRow(0).getInt(3) + " ";
            sqlDelete += " AND   PEN_DATE = ? ";

            db.execSQL(sqlDelete, keyArgs);

            db.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            if (db != null) db.endTransaction();
        }
    }

    /**
     * Appends to myList every live memo of the whole book, meaning every row with a non-empty
     * MEMO_DATE, with page data from the current layout. Rows are ordered by MEMO_DATE as text;
     * buildQuery fills that column with the key and updateMemo with the edit time.
     */
    @Override
    public void removeBooks(ArrayList myList, BookInfo param) {
        Cursor mCursorNote = null;

        SQLiteDatabase db = DbHelper.getInstance(context);

        String sqlSelectNoteList = ""
                + " SELECT "
                + " A.COMPANY_ID, A.LOGIN_ID, A.BOOK_ID, A.SPINE_INDEX, A.PEN_DATE, "
                + "         A.TOC_TEXT, A.SELECTION_TEXT, A.MEMO_TEXT, A.MEMO_DATE, B.PAGE, B.DISTANCE_PAGE, "
                + "         CASE WHEN B.COMPLETE_YN IS NULL THEN 'N' ELSE B.COMPLETE_YN END AS COMPLETE_YN, A.COL_2 "
                + " FROM PEN_LIST A "
                + " LEFT OUTER JOIN PEN_PAGE_LIST B "
                + " ON "
                + " A.COMPANY_ID = B.COMPANY_ID AND A.LOGIN_ID = B.LOGIN_ID AND A.BOOK_ID = B.BOOK_ID AND B.SCREEN_ORIENTATION = " + param.screenOrientation + " "
                + " AND B.PAGE_SPREAD = " + param.pageSpread + " "
                + " AND B.FONT_SIZE = " + param.fontSize + " "
                + " AND B.LINE_HEIGHT = " + param.lineHeight + " "
                + " AND B.FONT_TYPE = " + param.fontType + " "
                + " AND B.TEXT_ALIGN = " + param.textAlign + " "
                + " AND B.EPUB_FORMAT = " + param.epubFormat + " "
                + " AND A.SPINE_INDEX = B.SPINE_INDEX "
                + " AND A.PEN_DATE = B.PEN_DATE "
                + " WHERE A.COMPANY_ID = ? "
                + " AND   A.LOGIN_ID = ? "
                + " AND   A.BOOK_ID = ? "
                + " AND   A.MEMO_DATE != '' "
                + " AND   A.DELETE_YN = 'N' "
                + " ORDER BY A.MEMO_DATE ";

        try {
            mCursorNote = db.rawQuery(sqlSelectNoteList,
                    new String[] {param.companyId, param.loginId, param.bookId});
            mCursorNote.moveToFirst();
            while (!mCursorNote.isAfterLast()) {
                AnnotationRecord myData = new AnnotationRecord();
                myData.companyId = mCursorNote.getString(mCursorNote.getColumnIndex("COMPANY_ID"));
                myData.loginId = mCursorNote.getString(mCursorNote.getColumnIndex("LOGIN_ID"));
                myData.bookId = mCursorNote.getString(mCursorNote.getColumnIndex("BOOK_ID"));
                myData.spineIndex = mCursorNote.getInt(mCursorNote.getColumnIndex("SPINE_INDEX"));
                myData.penDate = mCursorNote.getString(mCursorNote.getColumnIndex("PEN_DATE"));
                myData.tocText = mCursorNote.getString(mCursorNote.getColumnIndex("TOC_TEXT"));
                myData.selectionText = mCursorNote.getString(mCursorNote.getColumnIndex("SELECTION_TEXT")).trim();
                myData.memoText = mCursorNote.getString(mCursorNote.getColumnIndex("MEMO_TEXT"));
                myData.memoDate = mCursorNote.getString(mCursorNote.getColumnIndex("MEMO_DATE"));
                myData.page = mCursorNote.getInt(mCursorNote.getColumnIndex("PAGE"));
                myData.distancePage = mCursorNote.getInt(mCursorNote.getColumnIndex("DISTANCE_PAGE"));
                myData.completeYn = mCursorNote.getString(mCursorNote.getColumnIndex("COMPLETE_YN"));
                myData.highlightStyle = AnnotationCodec.parseHighlightStyle(mCursorNote.getString(mCursorNote.getColumnIndex("COL_2")));

                myList.add(myData);
                mCursorNote.moveToNext();
            }
        } catch (Exception e) {
        } finally {
            if (mCursorNote != null) mCursorNote.close();
        }
    }

    /**
     * Counts live PEN_LIST rows matching the record's company, login, book, spine index and
     * PEN_DATE; rows flagged as deleted are not counted. Returns 0 when nothing matches or the
     * query fails.
     */
    @Override
    public int count(AnnotationRecord param) {
        Cursor mCursorCount = null;

        SQLiteDatabase db = DbHelper.getInstance(context);
        int totalCount = 0;

        String sqlCountPenList = ""
                + " SELECT "
                + " COUNT(*) AS CNT "
                + " FROM PEN_LIST "
                + " WHERE COMPANY_ID = ? "
                + " AND LOGIN_ID = ? "
                + " AND BOOK_ID = ? "
                + " AND SPINE_INDEX = " + param.spineIndex + " "
                + " AND PEN_DATE = ? "
                + " AND DELETE_YN = 'N' ";

        try {
            mCursorCount = db.rawQuery(sqlCountPenList,
                    new String[] {param.companyId, param.loginId, param.bookId, param.penDate});
            mCursorCount.moveToFirst();
            if (!mCursorCount.isAfterLast()) {
                totalCount = mCursorCount.getInt(mCursorCount.getColumnIndex("CNT"));
            }
        } catch (Exception e) {
        } finally {
            if (mCursorCount != null) mCursorCount.close();
        }

        return totalCount;
    }

    /**
     * Returns UPDATE_DATE for the annotation named by noteKey, or an empty string when no row
     * matches or the query fails. There is no DELETE_YN filter, so a row already flagged as
     * deleted still answers. deleteBook uses this result to choose between DELETE and the flagging
     * UPDATE.
     */
    public String findUpdateDateByKey(String noteKey) {
        Cursor mCursor = null;

        SQLiteDatabase db = DbHelper.getInstance(context);
        String updateDate = "";

        RecordList noteKeyRecords = new RecordList(noteKey);
        String sqlSelect = ""
                + " SELECT "
                + " UPDATE_DATE "
                + " FROM PEN_LIST "
                + " WHERE COMPANY_ID = ? "
                + " AND   LOGIN_ID = ? "
                + " AND   BOOK_ID = ? "
                + " AND   SPINE_INDEX = " + noteKeyRecords.getRow(0).getInt(3) + " "
                + " AND   PEN_DATE = ? ";

        try {
            mCursor = db.rawQuery(sqlSelect, new String[] {
                    noteKeyRecords.getRow(0).getPart(0),
                    noteKeyRecords.getRow(0).getPart(1),
                    noteKeyRecords.getRow(0).getPart(2),
                    noteKeyRecords.getRow(0).getPart(4)});
            mCursor.moveToFirst();
            if (!mCursor.isAfterLast()) {
                updateDate = mCursor.getString(mCursor.getColumnIndex("UPDATE_DATE"));
            }
        } catch (Exception e) {
        } finally {
            if (mCursor != null) mCursor.close();
        }

        return updateDate;
    }

    /**
     * Appends to myList every live annotation of the whole book, memos and highlights alike,
     * ordered by PEN_DATE. It joins exactly like removeBooks but without the MEMO_DATE filter, so
     * missing layout rows give COMPLETE_YN 'N'.
     */
    @Override
    public void insertBooks(ArrayList myList, BookInfo param) {
        Cursor mCursorNote = null;

        SQLiteDatabase db = DbHelper.getInstance(context);

        String sqlSelectNoteList = ""
                + " SELECT "
                + " A.COMPANY_ID, A.LOGIN_ID, A.BOOK_ID, A.SPINE_INDEX, A.PEN_DATE, "
                + "         A.TOC_TEXT, A.SELECTION_TEXT, A.MEMO_TEXT, A.MEMO_DATE, B.PAGE, B.DISTANCE_PAGE, "
                + "         CASE WHEN B.COMPLETE_YN IS NULL THEN 'N' ELSE B.COMPLETE_YN END AS COMPLETE_YN, A.COL_2 "
                + " FROM PEN_LIST A "
                + " LEFT OUTER JOIN PEN_PAGE_LIST B "
                + " ON "
                + " A.COMPANY_ID = B.COMPANY_ID AND A.LOGIN_ID = B.LOGIN_ID AND A.BOOK_ID = B.BOOK_ID AND B.SCREEN_ORIENTATION = " + param.screenOrientation + " "
                + " AND B.PAGE_SPREAD = " + param.pageSpread + " "
                + " AND B.FONT_SIZE = " + param.fontSize + " "
                + " AND B.LINE_HEIGHT = " + param.lineHeight + " "
                + " AND B.FONT_TYPE = " + param.fontType + " "
                + " AND B.TEXT_ALIGN = " + param.textAlign + " "
                + " AND B.EPUB_FORMAT = " + param.epubFormat + " "
                + " AND A.SPINE_INDEX = B.SPINE_INDEX "
                + " AND A.PEN_DATE = B.PEN_DATE "
                + " WHERE A.COMPANY_ID = ? "
                + " AND   A.LOGIN_ID = ? "
                + " AND   A.BOOK_ID = ? "
                + " AND   A.DELETE_YN = 'N' "
                + " ORDER BY A.PEN_DATE ";

        try {
            mCursorNote = db.rawQuery(sqlSelectNoteList,
                    new String[] {param.companyId, param.loginId, param.bookId});
            mCursorNote.moveToFirst();
            while (!mCursorNote.isAfterLast()) {
                AnnotationRecord myData = new AnnotationRecord();
                myData.companyId = mCursorNote.getString(mCursorNote.getColumnIndex("COMPANY_ID"));
                myData.loginId = mCursorNote.getString(mCursorNote.getColumnIndex("LOGIN_ID"));
                myData.bookId = mCursorNote.getString(mCursorNote.getColumnIndex("BOOK_ID"));
                myData.spineIndex = mCursorNote.getInt(mCursorNote.getColumnIndex("SPINE_INDEX"));
                myData.penDate = mCursorNote.getString(mCursorNote.getColumnIndex("PEN_DATE"));
                myData.tocText = mCursorNote.getString(mCursorNote.getColumnIndex("TOC_TEXT"));
                myData.selectionText = mCursorNote.getString(mCursorNote.getColumnIndex("SELECTION_TEXT")).trim();
                myData.memoText = mCursorNote.getString(mCursorNote.getColumnIndex("MEMO_TEXT"));
                myData.memoDate = mCursorNote.getString(mCursorNote.getColumnIndex("MEMO_DATE"));
                myData.page = mCursorNote.getInt(mCursorNote.getColumnIndex("PAGE"));
                myData.distancePage = mCursorNote.getInt(mCursorNote.getColumnIndex("DISTANCE_PAGE"));
                myData.completeYn = mCursorNote.getString(mCursorNote.getColumnIndex("COMPLETE_YN"));
                myData.highlightStyle = AnnotationCodec.parseHighlightStyle(mCursorNote.getString(mCursorNote.getColumnIndex("COL_2")));

                myList.add(myData);
                mCursorNote.moveToNext();
            }
        } catch (Exception e) {
        } finally {
            if (mCursorNote != null) mCursorNote.close();
        }
    }

    /**
     * Record-based twin of findUpdateDateByKey, used by save and delete. It returns UPDATE_DATE of
     * the matching row, deleted or not, or an empty string when none matches or the query fails.
     */
    public String findUpdateDate(AnnotationRecord param) {
        Cursor mCursor = null;

        SQLiteDatabase db = DbHelper.getInstance(context);
        String updateDate = "";

        String sqlSelect = ""
                + " SELECT "
                + " UPDATE_DATE "
                + " FROM PEN_LIST "
                + " WHERE COMPANY_ID = ? "
                + " AND   LOGIN_ID = ? "
                + " AND   BOOK_ID = ? "
                + " AND   SPINE_INDEX = " + param.spineIndex + " "
                + " AND   PEN_DATE = ? ";

        try {
            mCursor = db.rawQuery(sqlSelect,
                    new String[] {param.companyId, param.loginId, param.bookId, param.penDate});
            mCursor.moveToFirst();
            if (!mCursor.isAfterLast()) {
                updateDate = mCursor.getString(mCursor.getColumnIndex("UPDATE_DATE"));
            }
        } catch (Exception e) {
        } finally {
            if (mCursor != null) mCursor.close();
        }

        return updateDate;
    }
}
