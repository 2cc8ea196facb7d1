/*
 * Stores and queries reading bookmarks in SQLite using two tables. BOOKMARK_LIST holds one row per
 * bookmark, keyed by company, login, book, spine index and bookmark date. BOOKMARK_PAGE_LIST
 * records the page that bookmark fell on under one layout (orientation, spread, font size, line
 * height, font type, alignment, format). buildPageUrl writes both rows in one transaction, and
 * getBookmarks, addBook and countIncompleteBookmarks join them on the layout columns so page
 * numbers match the current layout. refreshBooks and updatePage delete rows that have no
 * UPDATE_DATE and mark the rest DELETE_YN 'Y', SEND_YN 'N'; each method gets its database from
 * DbHelper.
 */
package com.calrovio.epub.reader.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.calrovio.epub.reader.model.AnnotationRecord;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.BookmarkItem;
import com.calrovio.epub.reader.opf.RecordList;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;
import java.util.Iterator;

public final class BookmarkDao extends BookStore2 {
    public BookmarkDao(Context context) {
        super(context);
    }

    /**
     * Counts live bookmarks in one spine item that have no BOOKMARK_PAGE_LIST row for the current
     * layout, or whose row has COMPLETE_YN 'N'. For example, a bookmark whose only page row was
     * saved at font size 3 counts as incomplete when bookInfo.fontSize is 4. Returns 0 when
     * nothing matches or the query throws.
     */
    public int countIncompleteBookmarks(BookInfo bookInfo, int spineIndex) {
        int totalcount = 0;
        Cursor cursor = null;
        SQLiteDatabase db = DbHelper.getInstance(context);

        // The layout tests sit in the ON clause, not in WHERE, so the LEFT JOIN keeps a bookmark
        // whose page row is missing or belongs to another layout. B is then NULL, and the
        // B.COMPLETE_YN IS NULL test counts it.
        String query =
                " SELECT  COUNT(*) AS CNT " +
                        " FROM BOOKMARK_LIST A " +
                        " LEFT OUTER JOIN BOOKMARK_PAGE_LIST B " +
                        " ON  A.COMPANY_ID = B.COMPANY_ID " +
                        " AND A.LOGIN_ID = B.LOGIN_ID " +
                        " AND A.BOOK_ID = B.BOOK_ID " +
                        " AND B.SCREEN_ORIENTATION = " + bookInfo.screenOrientation +
                        " AND B.PAGE_SPREAD = " + bookInfo.pageSpread +
                        " AND B.FONT_SIZE = " + bookInfo.fontSize +
                        " AND B.LINE_HEIGHT = " + bookInfo.lineHeight +
                        " AND B.FONT_TYPE = " + bookInfo.fontType +
                        " AND B.TEXT_ALIGN = " + bookInfo.textAlign +
                        " AND	B.EPUB_FORMAT = " + bookInfo.epubFormat +
                        " AND A.SPINE_INDEX = B.SPINE_INDEX " +
                        " AND A.BOOKMARK_DATE = B.BOOKMARK_DATE " +
                        " WHERE A.COMPANY_ID = ? " +
                        " AND   A.LOGIN_ID = ? " +
                        " AND   A.BOOK_ID = ? " +
                        " AND   A.DELETE_YN = 'N' " +
                        " AND   A.SPINE_INDEX = " + spineIndex +
                        " AND  (B.COMPLETE_YN IS NULL OR B.COMPLETE_YN = 'N') " +
                        " ORDER BY A.BOOKMARK_DATE ";

        try {
            cursor = db.rawQuery(query, new String[]{bookInfo.companyId, bookInfo.loginId, bookInfo.bookId});
            // COUNT(*) always yields exactly one row, and the loop breaks after reading it, so it
            // acts as a single if.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                totalcount = cursor.getInt(cursor.getColumnIndex("CNT"));
                break;
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return totalcount;
    }


    @Override
    public int findPageIndex(BookInfo bookInfo, int spineIndex1, int spineIndex2) {
        int totalcount = 0;
        Cursor cursor = null;
        SQLiteDatabase db = DbHelper.getInstance(context);

        String query =
                " SELECT  COUNT(*) AS CNT " +
                        " FROM BOOKMARK_LIST " +
                        " WHERE COMPANY_ID = ? " +
                        " AND   LOGIN_ID = ? " +
                        " AND   BOOK_ID = ? " +
                        " AND   SPINE_INDEX IN (" + spineIndex1 + ", " + spineIndex2 + ") " +
                        " AND   DELETE_YN = 'N' ";

        try {
            cursor = db.rawQuery(query, new String[]{bookInfo.companyId, bookInfo.loginId, bookInfo.bookId});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                totalcount = cursor.getInt(cursor.getColumnIndex("CNT"));
                break;
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return totalcount;
    }


    @Override
    public int countItems(BookmarkItem bookmarkItem) {
        int totalcount = 0;
        Cursor cursor = null;
        SQLiteDatabase db = DbHelper.getInstance(context);

        String query =
                " SELECT  COUNT(*) AS CNT " +
                        " FROM BOOKMARK_LIST " +
                        " WHERE COMPANY_ID = ? " +
                        " AND   LOGIN_ID = ? " +
                        " AND   BOOK_ID = ? " +
                        " AND   SPINE_INDEX = " + bookmarkItem.spineIndex +
                        " AND   BOOKMARK_DATE = ? " +
                        " AND   DELETE_YN = 'N' ";

        try {
            cursor = db.rawQuery(query, new String[]{bookmarkItem.companyId, bookmarkItem.loginId,
                    bookmarkItem.bookId, bookmarkItem.bookmarkDate});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                totalcount = cursor.getInt(cursor.getColumnIndex("CNT"));
                break;
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return totalcount;
    }


    @Override
    public AnnotationRecord loadBookNote(BookInfo bookInfo, String bookmarkDate) {
        Cursor cursor = null;
        SQLiteDatabase db = DbHelper.getInstance(context);
        AnnotationRecord annotationRecord = new AnnotationRecord();

        String query =
                " SELECT  " +
                        " COMPANY_ID, LOGIN_ID, BOOK_ID, SPINE_INDEX, BOOKMARK_DATE, " +
                        " TOC_TEXT, BOOKMARK_TEXT, ANCHORNODE_ID, ANCHOROFFSET_VALUE, " +
                        " FOCUSNODE_ID, FOCUSOFFSET_VALUE " +
                        " FROM BOOKMARK_LIST " +
                        " WHERE COMPANY_ID = ? " +
                        " AND LOGIN_ID = ? " +
                        " AND BOOK_ID = ? " +
                        " AND SPINE_INDEX = " + bookInfo.spineIndex +
                        " AND BOOKMARK_DATE = ? " +
                        " AND DELETE_YN = 'N' ";
        try {
            cursor = db.rawQuery(query, new String[]{bookInfo.companyId, bookInfo.loginId, bookInfo.bookId,
                    bookmarkDate});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                annotationRecord.companyId = cursor.getString(cursor.getColumnIndex("COMPANY_ID"));
                annotationRecord.loginId = cursor.getString(cursor.getColumnIndex("LOGIN_ID"));
                annotationRecord.bookId = cursor.getString(cursor.getColumnIndex("BOOK_ID"));
                annotationRecord.spineIndex = cursor.getInt(cursor.getColumnIndex("SPINE_INDEX"));
                annotationRecord.penDate = cursor.getString(cursor.getColumnIndex("BOOKMARK_DATE"));
                annotationRecord.tocText = cursor.getString(cursor.getColumnIndex("TOC_TEXT"));
                annotationRecord.bookmarkText = cursor.getString(cursor.getColumnIndex("BOOKMARK_TEXT"));
                annotationRecord.anchorNodeId = cursor.getString(cursor.getColumnIndex("ANCHORNODE_ID"));
                annotationRecord.anchorOffset = cursor.getInt(cursor.getColumnIndex("ANCHOROFFSET_VALUE"));
                annotationRecord.focusNodeId = cursor.getString(cursor.getColumnIndex("FOCUSNODE_ID"));
                annotationRecord.focusOffset = cursor.getInt(cursor.getColumnIndex("FOCUSOFFSET_VALUE"));
                break;
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return annotationRecord;
    }


    @Override
    public String buildPageUrl(
            BookInfo bookInfo,
            String bookmarkText,
            String queryString,
            String bookmarkDate,
            int distancePage,
            String completeYn,
            String col2) {
        String tocText = "";
        SQLiteDatabase db = DbHelper.getInstance(context);
        Cursor cursor = null;
        SQLiteStatement statement = null;

        // queryString must yield at least four rows: rows 0 and 2 are read as strings, rows 1 and
        // 3 as longs. They become ANCHORNODE_ID, ANCHOROFFSET_VALUE, FOCUSNODE_ID and
        // FOCUSOFFSET_VALUE. These lines sit outside the try, so any exception from parsing
        // reaches the caller.
        RecordList recordList = new RecordList(queryString);
        String anchorNodeId = recordList.getRow(0).getValue();
        long anchorOffset = recordList.getRow(1).getLong(0);
        String focusNodeId = recordList.getRow(2).getValue();
        long focusOffset = recordList.getRow(3).getLong(0);

        // Set only after beginTransaction, so a failure in the TOC lookups does not call
        // endTransaction on a transaction that was never begun.
        boolean txStarted = false;
        try {
            // Finds the nearest TOC entry at or before the current page within the same spine item
            // and layout; only COL_1 values '' or '1' qualify. ORDER BY PAGE DESC puts the largest
            // qualifying PAGE first. With entries on pages 2 and 7 and a current page of 5, the
            // entry on page 2 is used.
            String query =
                    " SELECT  TEXT " +
                            " FROM TOC_LIST " +
                            " WHERE COMPANY_ID = ? " +
                            " AND   LOGIN_ID = ? " +
                            " AND   BOOK_ID = ? " +
                            " AND   SCREEN_ORIENTATION = " + bookInfo.screenOrientation +
                            " AND   PAGE_SPREAD = " + bookInfo.pageSpread +
                            " AND   FONT_SIZE = " + bookInfo.fontSize +
                            " AND   LINE_HEIGHT = " + bookInfo.lineHeight +
                            " AND   FONT_TYPE = " + bookInfo.fontType +
                            " AND   TEXT_ALIGN = " + bookInfo.textAlign +
                            " AND	 EPUB_FORMAT = " + bookInfo.epubFormat +
                            " AND   SPINE_INDEX = " + bookInfo.spineIndex +
                            " AND   PAGE <= " + bookInfo.page +
                            " AND   (COL_1 = '' OR COL_1 = '1') " +
                            " ORDER BY PAGE DESC ";
            cursor = db.rawQuery(query, new String[]{bookInfo.companyId, bookInfo.loginId, bookInfo.bookId});
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                tocText = cursor.getString(cursor.getColumnIndex("TEXT"));
            } else {
                // No TOC entry up to this page: take the last one of an earlier spine item.
                query =
                        " SELECT  TEXT " +
                                " FROM TOC_LIST " +
                                " WHERE COMPANY_ID = ? " +
                                " AND   LOGIN_ID = ? " +
                                " AND   BOOK_ID = ? " +
                                " AND   SCREEN_ORIENTATION = " + bookInfo.screenOrientation +
                                " AND   PAGE_SPREAD = " + bookInfo.pageSpread +
                                " AND   FONT_SIZE = " + bookInfo.fontSize +
                                " AND   LINE_HEIGHT = " + bookInfo.lineHeight +
                                " AND   FONT_TYPE = " + bookInfo.fontType +
                                " AND   TEXT_ALIGN = " + bookInfo.textAlign +
                                " AND	 EPUB_FORMAT = " + bookInfo.epubFormat +
                                " AND   SPINE_INDEX < " + bookInfo.spineIndex +
                                " AND   (COL_1 = '' OR COL_1 = '1') " +
                                " ORDER BY SPINE_INDEX DESC, PAGE DESC ";
                cursor = db.rawQuery(query, new String[]{bookInfo.companyId, bookInfo.loginId, bookInfo.bookId});
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    tocText = cursor.getString(cursor.getColumnIndex("TEXT"));
                    break;
                }
            }

            // Both inserts share this transaction. If the second insert throws,
            // setTransactionSuccessful is skipped and endTransaction rolls back the first insert
            // too.
            db.beginTransaction();
            txStarted = true;
            query =
                    " INSERT INTO BOOKMARK_LIST( " +
                            "  COMPANY_ID " +
                            " ,LOGIN_ID " +
                            " ,BOOK_ID " +
                            " ,SPINE_INDEX " +
                            " ,BOOKMARK_DATE " +
                            " ,TOC_TEXT " +
                            " ,BOOKMARK_TEXT " +
                            " ,ANCHORNODE_ID " +
                            " ,ANCHOROFFSET_VALUE " +
                            " ,FOCUSNODE_ID " +
                            " ,FOCUSOFFSET_VALUE " +
                            " ,DELETE_YN " +
                            " ,SEND_YN " +
                            " ,COL_2 " +
                            " ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
            // bindString rejects null, so a null bookmarkText, col2 or TOC text makes this insert
            // throw and the transaction roll back.
            statement = db.compileStatement(query);
            statement.bindString(1, bookInfo.companyId);
            statement.bindString(2, bookInfo.loginId);
            statement.bindString(3, bookInfo.bookId);
            statement.bindLong(4, bookInfo.spineIndex);
            statement.bindString(5, bookmarkDate);
            statement.bindString(6, tocText);
            statement.bindString(7, bookmarkText);
            statement.bindString(8, anchorNodeId);
            statement.bindLong(9, anchorOffset);
            statement.bindString(10, focusNodeId);
            statement.bindLong(11, focusOffset);
            // A new bookmark starts live (DELETE_YN 'N') and not yet sent (SEND_YN 'N').
            statement.bindString(12, "N");
            statement.bindString(13, "N");
            statement.bindString(14, col2);
            statement.execute();

            query =
                    " INSERT INTO BOOKMARK_PAGE_LIST( " +
                            "  COMPANY_ID " +
                            " ,LOGIN_ID " +
                            " ,BOOK_ID " +
                            " ,SCREEN_ORIENTATION " +
                            " ,PAGE_SPREAD " +
                            " ,FONT_SIZE " +
                            " ,LINE_HEIGHT " +
                            " ,FONT_TYPE " +
                            " ,TEXT_ALIGN " +
                            " ,EPUB_FORMAT " +
                            " ,SPINE_INDEX " +
                            " ,BOOKMARK_DATE " +
                            " ,PAGE " +
                            " ,DISTANCE_PAGE " +
                            " ,COMPLETE_YN " +
                            " ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
            // The page row repeats the spine index and bookmark date. Those two columns plus the
            // layout columns are what link it back to the BOOKMARK_LIST row in the joins used by
            // the read methods.
            statement = db.compileStatement(query);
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
            statement.bindString(12, bookmarkDate);
            statement.bindLong(13, bookInfo.page);
            statement.bindLong(14, distancePage);
            statement.bindString(15, completeYn);
            statement.execute();

            // Reached only when both inserts succeed; this is what makes endTransaction commit
            // instead of roll back.
            db.setTransactionSuccessful();
        } catch (Exception e) {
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


    @Override
    public void saveBook(BookInfo bookInfo) {
        SQLiteDatabase db = DbHelper.getInstance(context);
        Cursor cursor = null;
        SQLiteStatement statement = null;

        // The timestamp becomes BOOKMARK_DATE, which is part of the key the other methods use to
        // find this row.
        String bookmarkDate = ReaderUtil.currentTimestampUtc();

        try {
            db.beginTransaction();
            String query =
                    " INSERT INTO BOOKMARK_LIST( " +
                            "  COMPANY_ID " +
                            " ,LOGIN_ID " +
                            " ,BOOK_ID " +
                            " ,SPINE_INDEX " +
                            " ,BOOKMARK_DATE " +
                            " ,TOC_TEXT " +
                            " ,BOOKMARK_TEXT " +
                            " ,ANCHORNODE_ID " +
                            " ,ANCHOROFFSET_VALUE " +
                            " ,FOCUSNODE_ID " +
                            " ,FOCUSOFFSET_VALUE " +
                            " ,DELETE_YN " +
                            " ,SEND_YN " +
                            " ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
            statement = db.compileStatement(query);
            statement.bindString(1, bookInfo.companyId);
            statement.bindString(2, bookInfo.loginId);
            statement.bindString(3, bookInfo.bookId);
            statement.bindLong(4, bookInfo.spineIndex);
            statement.bindString(5, bookmarkDate);
            statement.bindString(6, "");
            statement.bindString(7, "");
            statement.bindString(8, "0");
            statement.bindLong(9, 0);
            statement.bindString(10, "0");
            statement.bindLong(11, 0);
            statement.bindString(12, "N");
            statement.bindString(13, "N");
            statement.execute();

            db.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (statement != null) {
                statement.close();
            }
            if (db != null) {
                db.endTransaction();
            }
        }
    }


    @Override
    public void refreshBooks(ArrayList bookmarkList) {
        if (bookmarkList.size() == 0) return;

        SQLiteDatabase db = DbHelper.getInstance(context);

        try {
            db.beginTransaction();
            Iterator i = bookmarkList.iterator();
            while (i.hasNext()) {
                BookmarkItem item = (BookmarkItem) i.next();
                // The array fills the three key placeholders and then BOOKMARK_DATE, matching the
                // order of ? in every query below; the spine index is concatenated into the SQL
                // text instead.
                Object[] args = {item.companyId, item.loginId, item.bookId, item.bookmarkDate};
                // Rows without an UPDATE_DATE are removed; others are marked deleted and pending send.
                String updateDate = getUpdateDate(item);
                if (updateDate.equals("")) {
                    String query =
                            " DELETE FROM BOOKMARK_LIST " +
                                    " WHERE COMPANY_ID = ? " +
                                    " AND   LOGIN_ID = ? " +
                                    " AND   BOOK_ID = ? " +
                                    " AND   SPINE_INDEX = " + item.spineIndex +
                                    " AND   BOOKMARK_DATE = ? ";
                    db.execSQL(query, args);
                } else {
                    String query =
                            " UPDATE BOOKMARK_LIST SET " +
                                    "   DELETE_YN  = 'Y' " +
                                    "  ,SEND_YN  = 'N'" +
                                    " WHERE COMPANY_ID = ? " +
                                    " AND   LOGIN_ID = ? " +
                                    " AND   BOOK_ID = ? " +
                                    " AND   SPINE_INDEX = " + item.spineIndex +
                                    " AND   BOOKMARK_DATE = ? ";
                    db.execSQL(query, args);
                }

                // Page rows are deleted in both branches. A soft-deleted bookmark therefore keeps
                // its BOOKMARK_LIST row but no longer has pages under any layout.
                String query =
                        " DELETE FROM BOOKMARK_PAGE_LIST " +
                                " WHERE COMPANY_ID = ? " +
                                " AND   LOGIN_ID = ? " +
                                " AND   BOOK_ID = ? " +
                                " AND   SPINE_INDEX = " + item.spineIndex +
                                " AND   BOOKMARK_DATE = ? ";
                db.execSQL(query, args);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
    }


    @Override
    public void addBook(ArrayList bookmarkList, BookInfo bookInfo) {
        Cursor cursor = null;
        SQLiteDatabase db = DbHelper.getInstance(context);

        String query =
                " SELECT  " +
                        " A.COMPANY_ID, A.LOGIN_ID, A.BOOK_ID, A.SPINE_INDEX, A.BOOKMARK_DATE, " +
                        " A.TOC_TEXT, A.BOOKMARK_TEXT, B.PAGE, B.DISTANCE_PAGE, " +
                        " CASE WHEN B.COMPLETE_YN IS NULL THEN 'N' ELSE B.COMPLETE_YN END AS COMPLETE_YN " +
                        " FROM BOOKMARK_LIST A " +
                        " LEFT OUTER JOIN BOOKMARK_PAGE_LIST B " +
                        " ON  A.COMPANY_ID = B.COMPANY_ID " +
                        " AND A.LOGIN_ID = B.LOGIN_ID " +
                        " AND A.BOOK_ID = B.BOOK_ID " +
                        " AND B.SCREEN_ORIENTATION = " + bookInfo.screenOrientation +
                        " AND B.PAGE_SPREAD = " + bookInfo.pageSpread +
                        " AND B.FONT_SIZE = " + bookInfo.fontSize +
                        " AND B.LINE_HEIGHT = " + bookInfo.lineHeight +
                        " AND B.FONT_TYPE = " + bookInfo.fontType +
                        " AND B.TEXT_ALIGN = " + bookInfo.textAlign +
                        " AND B.EPUB_FORMAT = " + bookInfo.epubFormat +
                        " AND A.SPINE_INDEX = B.SPINE_INDEX " +
                        " AND A.BOOKMARK_DATE = B.BOOKMARK_DATE " +
                        " WHERE A.COMPANY_ID = ? " +
                        " AND   A.LOGIN_ID = ? " +
                        " AND   A.BOOK_ID = ? " +
                        " AND   A.DELETE_YN = 'N' " +
                        " ORDER BY A.BOOKMARK_DATE ";
        try {
            cursor = db.rawQuery(query, new String[]{bookInfo.companyId, bookInfo.loginId, bookInfo.bookId});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                BookmarkItem item = new BookmarkItem();

                item.companyId = cursor.getString(cursor.getColumnIndex("COMPANY_ID"));
                item.loginId = cursor.getString(cursor.getColumnIndex("LOGIN_ID"));
                item.bookId = cursor.getString(cursor.getColumnIndex("BOOK_ID"));
                item.spineIndex = cursor.getInt(cursor.getColumnIndex("SPINE_INDEX"));
                item.bookmarkDate = cursor.getString(cursor.getColumnIndex("BOOKMARK_DATE"));
                item.tocText = cursor.getString(cursor.getColumnIndex("TOC_TEXT"));
                // Only the bookmark text is passed through ReaderUtil.normalizeWhitespace;
                // getBookmarks returns the stored text as is.
                item.bookmarkText = ReaderUtil.normalizeWhitespace(cursor.getString(cursor.getColumnIndex("BOOKMARK_TEXT")));
                item.page = cursor.getInt(cursor.getColumnIndex("PAGE"));
                item.distancePage = cursor.getInt(cursor.getColumnIndex("DISTANCE_PAGE"));
                item.completeYn = cursor.getString(cursor.getColumnIndex("COMPLETE_YN"));
                bookmarkList.add(item);
                cursor.moveToNext();
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Returns UPDATE_DATE from the first row the query yields for this spine item, with any
     * bookmark date. Rows already marked DELETE_YN 'Y' are included. Returns "" when no row
     * matches or the query throws.
     */
    public String getUpdateDate(BookInfo bookInfo, int spineIndex) {
        String updateDate = "";

        Cursor cursor = null;
        SQLiteDatabase db = DbHelper.getInstance(context);

        String query =
                " SELECT  UPDATE_DATE " +
                        " FROM BOOKMARK_LIST " +
                        " WHERE COMPANY_ID = ? " +
                        " AND   LOGIN_ID = ? " +
                        " AND   BOOK_ID = ? " +
                        " AND   SPINE_INDEX = " + spineIndex + " ";

        try {
            cursor = db.rawQuery(query, new String[]{bookInfo.companyId, bookInfo.loginId, bookInfo.bookId});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                updateDate = cursor.getString(cursor.getColumnIndex("UPDATE_DATE"));
                break;
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return updateDate;
    }


    /**
     * Looks up one bookmark by its full key, including the bookmark date. There is no DELETE_YN
     * filter, so soft-deleted rows are found too. Returns "" when no row matches or the query
     * throws.
     */
    public String getUpdateDate(BookmarkItem bookmarkItem) {
        String updateDate = "";

        Cursor cursor = null;
        SQLiteDatabase db = DbHelper.getInstance(context);

        String query =
                " SELECT  UPDATE_DATE " +
                        " FROM BOOKMARK_LIST " +
                        " WHERE COMPANY_ID = ? " +
                        " AND   LOGIN_ID = ? " +
                        " AND   BOOK_ID = ? " +
                        " AND   SPINE_INDEX = " + bookmarkItem.spineIndex +
                        " AND   BOOKMARK_DATE = ? ";

        try {
            cursor = db.rawQuery(query, new String[]{bookmarkItem.companyId, bookmarkItem.loginId,
                    bookmarkItem.bookId, bookmarkItem.bookmarkDate});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                updateDate = cursor.getString(cursor.getColumnIndex("UPDATE_DATE"));
                break;
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return updateDate;
    }


    @Override
    public ArrayList getBookmarks(BookInfo bookInfo) {
        Cursor cursor = null;
        SQLiteDatabase db = DbHelper.getInstance(context);
        ArrayList bookmarkList = new ArrayList();

        String query = "";
        // A positive count means page positions for this layout are not reliable for every
        // bookmark, so page filtering is skipped.
        int cnt = countIncompleteBookmarks(bookInfo, bookInfo.spineIndex);
        if (cnt > 0) {
            query =
                    " SELECT  " +
                            "\t\tCOMPANY_ID, LOGIN_ID, BOOK_ID, SPINE_INDEX, BOOKMARK_DATE, " +
                            " \t\tTOC_TEXT, BOOKMARK_TEXT, ANCHORNODE_ID, ANCHOROFFSET_VALUE, " +
                            " \t\tFOCUSNODE_ID, FOCUSOFFSET_VALUE, COL_2 " +
                            " FROM BOOKMARK_LIST " +
                            " WHERE COMPANY_ID = ? " +
                            " AND   LOGIN_ID = ? " +
                            " AND   BOOK_ID = ? " +
                            " AND   SPINE_INDEX = " + bookInfo.spineIndex +
                            " AND   DELETE_YN = 'N' " +
                            " ORDER BY BOOKMARK_DATE ";
        } else {
            // This inner join keeps only bookmarks with a page row for this exact layout and page,
            // and drops soft-deleted ones through B.DELETE_YN.
            query =
                    " SELECT  " +
                            "\t\tB.COMPANY_ID, B.LOGIN_ID, B.BOOK_ID, B.SPINE_INDEX, B.BOOKMARK_DATE, " +
                            " \t\tB.TOC_TEXT, B.BOOKMARK_TEXT, B.ANCHORNODE_ID, B.ANCHOROFFSET_VALUE, " +
                            " \t\tB.FOCUSNODE_ID, B.FOCUSOFFSET_VALUE, B.COL_2 " +
                            " FROM BOOKMARK_PAGE_LIST A, BOOKMARK_LIST B " +
                            " WHERE A.COMPANY_ID = ? " +
                            " AND   A.LOGIN_ID = ? " +
                            " AND   A.BOOK_ID = ? " +
                            " AND A.SCREEN_ORIENTATION = " + bookInfo.screenOrientation +
                            " AND A.PAGE_SPREAD = " + bookInfo.pageSpread +
                            " AND A.FONT_SIZE = " + bookInfo.fontSize +
                            " AND A.LINE_HEIGHT = " + bookInfo.lineHeight +
                            " AND A.FONT_TYPE = " + bookInfo.fontType +
                            " AND A.TEXT_ALIGN = " + bookInfo.textAlign +
                            " AND A.EPUB_FORMAT = " + bookInfo.epubFormat +
                            " AND A.SPINE_INDEX = " + bookInfo.spineIndex +
                            " AND A.PAGE = " + bookInfo.page +
                            " AND A.COMPANY_ID = B.COMPANY_ID " +
                            " AND A.LOGIN_ID = B.LOGIN_ID " +
                            " AND A.BOOK_ID = B.BOOK_ID " +
                            " AND A.SPINE_INDEX = B.SPINE_INDEX " +
                            " AND A.BOOKMARK_DATE = B.BOOKMARK_DATE " +
                            " AND B.DELETE_YN = 'N' " +
                            " ORDER BY A.BOOKMARK_DATE ";
        }

        try {
            // Both query forms have exactly three placeholders, so one argument array serves
            // either.
            cursor = db.rawQuery(query, new String[]{bookInfo.companyId, bookInfo.loginId, bookInfo.bookId});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                BookmarkItem item = new BookmarkItem();

                item.companyId = cursor.getString(cursor.getColumnIndex("COMPANY_ID"));
                item.loginId = cursor.getString(cursor.getColumnIndex("LOGIN_ID"));
                item.bookId = cursor.getString(cursor.getColumnIndex("BOOK_ID"));
                item.spineIndex = cursor.getInt(cursor.getColumnIndex("SPINE_INDEX"));
                item.bookmarkDate = cursor.getString(cursor.getColumnIndex("BOOKMARK_DATE"));
                item.tocText = cursor.getString(cursor.getColumnIndex("TOC_TEXT"));
                item.bookmarkText = cursor.getString(cursor.getColumnIndex("BOOKMARK_TEXT"));
                item.anchorNodeId = cursor.getString(cursor.getColumnIndex("ANCHORNODE_ID"));
                item.anchorOffset = cursor.getInt(cursor.getColumnIndex("ANCHOROFFSET_VALUE"));
                item.focusNodeId = cursor.getString(cursor.getColumnIndex("FOCUSNODE_ID"));
                item.focusOffset = cursor.getInt(cursor.getColumnIndex("FOCUSOFFSET_VALUE"));
                item.col2 = cursor.getString(cursor.getColumnIndex("COL_2"));

                bookmarkList.add(item);
                cursor.moveToNext();
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return bookmarkList;
    }


    @Override
    public void updatePage(BookInfo bookInfo, int firstSpineIndex, int secondSpineIndex) {
        SQLiteDatabase db = DbHelper.getInstance(context);
        Object[] args = {bookInfo.companyId, bookInfo.loginId, bookInfo.bookId};

        try {
            db.beginTransaction();

            // Rows without an UPDATE_DATE are removed; others are marked deleted and pending send.
            String updateDate = getUpdateDate(bookInfo, firstSpineIndex);
            if (updateDate.equals("")) {
                String query =
                        " DELETE FROM BOOKMARK_LIST " +
                                " WHERE COMPANY_ID = ? " +
                                " AND   LOGIN_ID = ? " +
                                " AND   BOOK_ID = ? " +
                                " AND   SPINE_INDEX = " + firstSpineIndex + " ";
                db.execSQL(query, args);
            } else {
                String query =
                        " UPDATE BOOKMARK_LIST SET " +
                                "   DELETE_YN  = 'Y' " +
                                "  ,SEND_YN  = 'N'" +
                                " WHERE COMPANY_ID = ? " +
                                " AND   LOGIN_ID = ? " +
                                " AND   BOOK_ID = ? " +
                                " AND   SPINE_INDEX = " + firstSpineIndex + " ";
                db.execSQL(query, args);
            }

            // This second lookup runs inside the same transaction after the first spine item's
            // change, so it sees that change when both indexes are equal.
            updateDate = getUpdateDate(bookInfo, secondSpineIndex);
            if (updateDate.equals("")) {
                String query =
                        " DELETE FROM BOOKMARK_LIST " +
                                " WHERE COMPANY_ID = ? " +
                                " AND   LOGIN_ID = ? " +
                                " AND   BOOK_ID = ? " +
                                " AND   SPINE_INDEX = " + secondSpineIndex + " ";
                db.execSQL(query, args);
            } else {
                String query =
                        " UPDATE BOOKMARK_LIST SET " +
                                "   DELETE_YN  = 'Y' " +
                                "  ,SEND_YN  = 'N'" +
                                " WHERE COMPANY_ID = ? " +
                                " AND   LOGIN_ID = ? " +
                                " AND   BOOK_ID = ? " +
                                " AND   SPINE_INDEX = " + secondSpineIndex + " ";
                db.execSQL(query, args);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
    }
}
