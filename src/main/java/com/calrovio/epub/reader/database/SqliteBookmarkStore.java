/*
 * Reads and writes bookmark rows in the local SQLite database, together with per-layout page
 * records that say on which page a bookmark falls for one combination of orientation, spread, font
 * size, line height, font type, text alignment and EPUB format. Reads join BOOKMARK_LIST to
 * BOOKMARK_PAGE_LIST on company, login, book, spine index and bookmark date, with the layout
 * values of the given BookInfo placed into the SQL text. buildPageUrl inserts one bookmark row and
 * its page row in a single transaction. refreshBooks and updatePage remove bookmarks either by
 * deleting rows or by flagging DELETE_YN = 'Y', depending on whether UPDATE_DATE is empty. Each
 * method takes the connection from DbHelper.getInstance; any exception is caught, and the method
 * returns whatever default it started with.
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
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;

/**
 * SQLite store for bookmarks (BOOKMARK_LIST) and their per-layout page records
 * (BOOKMARK_PAGE_LIST).
 */
public final class SqliteBookmarkStore extends BookStore2 {

    /**
     * Only passes the context to BookStore2; every query reads the inherited context field to
     * reach DbHelper and PreferenceStore.
     */
    public SqliteBookmarkStore(Context context) {
        super(context);
    }

    /**
     * 배포 화면의 미반영된 최근 북마크 건수 파악
     */
    public int countBookmarks(BookInfo bookInfo, int SpineIndex) {
        // Counts the non-deleted bookmarks in one spine whose page position is not yet settled for
        // the current layout. A page row that differs in any layout value does not join, so
        // B.COMPLETE_YN is NULL and the bookmark counts. For example, with three bookmarks in
        // spine 4, two of them with COMPLETE_YN 'Y' page rows for this exact layout, the result is
        // 1. getBookmarks uses this count to choose its query.
        Cursor cursor = null;

        SQLiteDatabase db = DbHelper.getInstance(context);
        int count = 0;

        // Only company and book are bound as parameters; the layout integers and the spine index
        // are concatenated into the SQL text. LOGIN_ID is matched in the join only, not in the
        // WHERE clause.
        String sql = " SELECT  COUNT(*) AS CNT "
                + " FROM BOOKMARK_LIST A "
                + " LEFT OUTER JOIN BOOKMARK_PAGE_LIST B "
                + " ON  A.COMPANY_ID = B.COMPANY_ID "
                + " AND A.LOGIN_ID = B.LOGIN_ID "
                + " AND A.BOOK_ID = B.BOOK_ID "
                + " AND B.SCREEN_ORIENTATION = " + bookInfo.screenOrientation
                + " AND B.PAGE_SPREAD = " + bookInfo.pageSpread
                + " AND B.FONT_SIZE = " + bookInfo.fontSize
                + " AND B.LINE_HEIGHT = " + bookInfo.lineHeight
                + " AND B.FONT_TYPE = " + bookInfo.fontType
                + " AND B.TEXT_ALIGN = " + bookInfo.textAlign
                + " AND\tB.EPUB_FORMAT = " + bookInfo.epubFormat
                + " AND A.SPINE_INDEX = B.SPINE_INDEX "
                + " AND A.BOOKMARK_DATE = B.BOOKMARK_DATE "
                + " WHERE A.COMPANY_ID = ? "
                + " AND   A.BOOK_ID = ? "
                + " AND   A.DELETE_YN = 'N' "
                + " AND   A.SPINE_INDEX = " + SpineIndex + " "
                + " AND  (B.COMPLETE_YN IS NULL OR B.COMPLETE_YN = 'N') "
                + " ORDER BY A.BOOKMARK_DATE ";

        // If the query throws, the catch leaves count at 0, which makes getBookmarks take its
        // page-matched query.
        try {
            cursor = db.rawQuery(sql, new String[] { bookInfo.companyId, bookInfo.bookId });

            cursor.moveToFirst();

            // COUNT(*) always returns one row, so this check only guards against an empty cursor.
            if (cursor.isAfterLast() == false) {
                count = cursor.getInt(cursor.getColumnIndex("CNT"));
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * 스파인별 북마크 건수 조회
     */
    @Override
    public int findPageIndex(BookInfo bookInfo, int SpineIndex,
                             int SpinePreIndex) {

        // Counts the non-deleted bookmarks of this book that lie in SpineIndex, or in both
        // SpineIndex and SpinePreIndex. A SpinePreIndex of -1 means there is no second spine. For
        // example, 4 and 3 produce SPINE_INDEX IN (4, 3), while 4 and -1 produce IN (4). No layout
        // or page filter applies.
        Cursor cursor = null;

        SQLiteDatabase db = DbHelper.getInstance(context);
        int count = 0;

        String sql = "";

        // -1 is the sentinel for no previous spine; the same test appears in updatePage.
        if (SpinePreIndex != -1) {
            sql = " SELECT  COUNT(*) AS CNT  "
                    + " FROM BOOKMARK_LIST "
                    + " WHERE COMPANY_ID = ? "
                    + " AND   BOOK_ID = ? "
                    + " AND   SPINE_INDEX IN (" + SpineIndex + ", "
                    + SpinePreIndex + ") "
                    + " AND   DELETE_YN = 'N' ";
        } else {
            sql = " SELECT  COUNT(*) AS CNT  "
                    + " FROM BOOKMARK_LIST "
                    + " WHERE COMPANY_ID = ? "
                    + " AND   BOOK_ID = ? "
                    + " AND   SPINE_INDEX IN (" + SpineIndex + ") "
                    + " AND   DELETE_YN = 'N' ";
        }

        // On any exception the count stays 0.
        try {
            cursor = db.rawQuery(sql, new String[] { bookInfo.companyId, bookInfo.bookId });
            cursor.moveToFirst();

            if (cursor.isAfterLast() == false) {
                count = cursor.getInt(cursor.getColumnIndex("CNT"));
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * 북마크 존재 건수 조회
     */
    @Override
    public int countItems(BookmarkItem noteItem) {
        // Returns how many live rows share the item's company, book, spine index and bookmark
        // date. The date serves as the identifying key within a spine, so a result above 0 means
        // the bookmark already exists. The login is not part of the match.
        Cursor cursor = null;

        SQLiteDatabase db = DbHelper.getInstance(context);
        int count = 0;

        String sql = " SELECT  COUNT(*) AS CNT  "
                + " FROM BOOKMARK_LIST "
                + " WHERE COMPANY_ID = ? "
                + " AND   BOOK_ID = ? "
                + " AND   SPINE_INDEX = " + noteItem.spineIndex + " "
                + " AND   BOOKMARK_DATE = ? "
                + " AND   DELETE_YN = 'N' ";

        try {
            cursor = db.rawQuery(sql, new String[] { noteItem.companyId, noteItem.bookId,
                    noteItem.bookmarkDate });
            cursor.moveToFirst();

            if (cursor.isAfterLast() == false) {
                count = cursor.getInt(cursor.getColumnIndex("CNT"));
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Loads one live bookmark row, identified by spine index and date, into an AnnotationRecord;
     * BOOKMARK_DATE is stored in penDate. When there is no match, or the query fails, the caller
     * gets a fresh AnnotationRecord with unset fields, not null, so it must check the fields to
     * detect absence.
     */
    @Override
    public AnnotationRecord loadBookNote(BookInfo bookInfo, String curDate) {
        Cursor cursor = null;

        SQLiteDatabase db = DbHelper.getInstance(context);
        AnnotationRecord item = new AnnotationRecord();

        String sql = " SELECT  COMPANY_ID, LOGIN_ID, BOOK_ID, SPINE_INDEX, BOOKMARK_DATE, "
                + "         TOC_TEXT, BOOKMARK_TEXT, ANCHORNODE_ID, ANCHOROFFSET_VALUE, "
                + "         FOCUSNODE_ID, FOCUSOFFSET_VALUE "
                + " FROM BOOKMARK_LIST "
                + " WHERE COMPANY_ID = ? "
                + " AND BOOK_ID = ? "
                + " AND SPINE_INDEX = " + bookInfo.spineIndex + " "
                + " AND BOOKMARK_DATE = ? "
                + " AND DELETE_YN = 'N' ";

        try {
            cursor = db.rawQuery(sql, new String[] { bookInfo.companyId, bookInfo.bookId, curDate });
            cursor.moveToFirst();

            // Only the first matching row is read; a second row with the same key would be
            // ignored.
            if (!cursor.isAfterLast()) {
                item.companyId = cursor.getString((cursor
                        .getColumnIndex("COMPANY_ID")));
                item.loginId = cursor.getString((cursor.getColumnIndex("LOGIN_ID")));
                item.bookId = cursor.getString((cursor.getColumnIndex("BOOK_ID")));
                item.spineIndex = cursor.getInt((cursor.getColumnIndex("SPINE_INDEX")));
                item.penDate = cursor.getString((cursor
                        .getColumnIndex("BOOKMARK_DATE")));
                item.tocText = cursor.getString((cursor.getColumnIndex("TOC_TEXT")));
                item.bookmarkText = cursor
                        .getString((cursor.getColumnIndex("BOOKMARK_TEXT")));
                item.anchorNodeId = cursor.getString((cursor
                        .getColumnIndex("ANCHORNODE_ID")));
                item.anchorOffset = cursor.getInt((cursor
                        .getColumnIndex("ANCHOROFFSET_VALUE")));
                item.focusNodeId = cursor.getString((cursor
                        .getColumnIndex("FOCUSNODE_ID")));
                item.focusOffset = cursor.getInt((cursor
                        .getColumnIndex("FOCUSOFFSET_VALUE")));
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return item;
    }

    /**
     * 북마크와 북마크 페이지 정보를 추가하고, 해당 위치의 목차 텍스트를 반환한다.
     */
    @Override
    public String buildPageUrl(BookInfo bookInfo, String url, String lastRanges,
                               String updateDate, int gapPage, String completeYN, String bookmarkDate2) {

        // Saves a bookmark for the current position and returns the table-of-contents text that it
        // was stored with. Steps run in a fixed order: parse the selection range, look up the TOC
        // heading, then insert the BOOKMARK_LIST row and the BOOKMARK_PAGE_LIST row in one
        // transaction, so either both rows are committed or neither is. updateDate becomes the
        // BOOKMARK_DATE key of both rows, url is stored as BOOKMARK_TEXT, and bookmarkDate2 is
        // stored in COL_2.
        SQLiteDatabase db = DbHelper.getInstance(context);

        Cursor cursor = null;
        SQLiteStatement statement = null;

        /************************************************************************************************************************
         * Range 처리
         ************************************************************************************************************************/

        RecordList extractor = new RecordList(lastRanges);

        // lastRanges is expected to give four rows in this order: anchor node id, anchor offset,
        // focus node id, focus offset. This parsing runs before the try block, so a malformed
        // string throws to the caller instead of returning "".
        String anchorNode = extractor.getRow(0).getValue();
        long anchorOffset = extractor.getRow(1).getLong(0);
        String focusNode = extractor.getRow(2).getValue();
        long focusOffset = extractor.getRow(3).getLong(0);

        String tocText = "";

        // COL_1 of the new row receives this stored login id, while LOGIN_ID receives
        // bookInfo.loginId; the two values come from different sources.
        String logingId = PreferenceStore.getLoginId(context);

        // Records whether beginTransaction ran, so the finally block ends a transaction only when
        // one was opened; a failed TOC query skips the inserts entirely.
        boolean txStarted = false;
        try {
            // First lookup: the nearest TOC entry at or before the current page in the same spine
            // and layout. For example, with TOC rows at pages 2 and 7 of spine 3 and bookInfo.page
            // 5, PAGE <= 5 ordered by PAGE DESC yields the text from page 2. COL_1 must be '' or
            // '1' for a row to qualify.
            String sql = " SELECT  TEXT  "
                    + " FROM TOC_LIST "
                    + " WHERE COMPANY_ID = ? "
                    + " AND   LOGIN_ID = ? "
                    + " AND   BOOK_ID = ? "
                    + " AND   SCREEN_ORIENTATION = " + bookInfo.screenOrientation + " "
                    + " AND   PAGE_SPREAD = " + bookInfo.pageSpread + " "
                    + " AND   FONT_SIZE = " + bookInfo.fontSize + " "
                    + " AND   LINE_HEIGHT = " + bookInfo.lineHeight + " "
                    + " AND   FONT_TYPE = " + bookInfo.fontType + " "
                    + " AND   TEXT_ALIGN = " + bookInfo.textAlign + " "
                    + " AND\t EPUB_FORMAT = " + bookInfo.epubFormat + " "
                    + " AND   SPINE_INDEX = " + bookInfo.spineIndex + " "
                    + " AND   PAGE <= " + bookInfo.page + " "
                    + " AND   (COL_1 = '' OR COL_1 = '1') "
                    + " ORDER BY PAGE DESC ";

            cursor = db.rawQuery(sql, new String[] { bookInfo.companyId, bookInfo.loginId,
                    bookInfo.bookId });

            cursor.moveToFirst();

            // If the current spine has no heading up to this page, the else branch falls back to
            // earlier spines.
            if (cursor.isAfterLast() == false) {
                tocText = cursor
                        .getString((cursor.getColumnIndex("TEXT")));
            } else {
                // Fallback: the last TOC entry of any earlier spine. Sorting by SPINE_INDEX DESC,
                // then PAGE DESC, makes the first row the highest page of the nearest preceding
                // spine. For example, from spine 3 it takes spine 2's final entry before any entry
                // of spine 1. If nothing is found, tocText stays "".
                sql = " SELECT  TEXT  "
                        + " FROM TOC_LIST "
                        + " WHERE COMPANY_ID = ? "
                        + " AND   LOGIN_ID = ? "
                        + " AND   BOOK_ID = ? "
                        + " AND   SCREEN_ORIENTATION = " + bookInfo.screenOrientation + " "
                        + " AND   PAGE_SPREAD = " + bookInfo.pageSpread + " "
                        + " AND   FONT_SIZE = " + bookInfo.fontSize + " "
                        + " AND   LINE_HEIGHT = " + bookInfo.lineHeight + " "
                        + " AND   FONT_TYPE = " + bookInfo.fontType + " "
                        + " AND   TEXT_ALIGN = " + bookInfo.textAlign + " "
                        + " AND\t EPUB_FORMAT = " + bookInfo.epubFormat + " "
                        + " AND   SPINE_INDEX < " + bookInfo.spineIndex + " "
                        + " AND   (COL_1 = '' OR COL_1 = '1') "
                        + " ORDER BY SPINE_INDEX DESC, PAGE DESC ";

                cursor = db.rawQuery(sql, new String[] { bookInfo.companyId, bookInfo.loginId,
                        bookInfo.bookId });

                cursor.moveToFirst();

                if (cursor.isAfterLast() == false) {
                    tocText = cursor.getString((cursor
                            .getColumnIndex("TEXT")));
                }
            }

            // 데이터베이스에 자료를 추가한다.
            db.beginTransaction();
            txStarted = true;

            // Fifteen columns and fifteen placeholders. DELETE_YN and SEND_YN both start as 'N',
            // so the row is live and not yet sent. The anchor and focus values locate the
            // selection inside the spine document.
            statement = db
                    .compileStatement(" INSERT INTO BOOKMARK_LIST("
                            + "   COMPANY_ID  "
                            + ",LOGIN_ID  "
                            + ",BOOK_ID  "
                            + ",SPINE_INDEX  "
                            + ",BOOKMARK_DATE  "
                            + ",TOC_TEXT  "
                            + ",BOOKMARK_TEXT  "
                            + ",ANCHORNODE_ID  "
                            + ",ANCHOROFFSET_VALUE  "
                            + ",FOCUSNODE_ID  "
                            + ",FOCUSOFFSET_VALUE  "
                            + ",DELETE_YN  "
                            + ",SEND_YN  "
                            + ",COL_1  "
                            + ",COL_2  "
                            + ") "
                            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");

            // bindString rejects null, so any null argument such as url, updateDate or
            // bookmarkDate2 throws here; the catch then skips setTransactionSuccessful and no row
            // is committed.
            statement.bindString(1, bookInfo.companyId);
            statement.bindString(2, bookInfo.loginId);
            statement.bindString(3, bookInfo.bookId);
            statement.bindLong(4, bookInfo.spineIndex);
            statement.bindString(5, updateDate);
            statement.bindString(6, tocText);
            statement.bindString(7, url);
            statement.bindString(8, anchorNode);
            statement.bindLong(9, anchorOffset);
            statement.bindString(10, focusNode);
            statement.bindLong(11, focusOffset);
            statement.bindString(12, "N");
            statement.bindString(13, "N");
            statement.bindString(14, logingId);
            statement.bindString(15, bookmarkDate2);

            statement.execute();

            // The page row stores where the bookmark falls for this exact layout. PAGE is the
            // current page, DISTANCE_PAGE is gapPage, and COMPLETE_YN is the caller's flag that
            // countBookmarks and addBook read back.
            statement = db
                    .compileStatement(" INSERT INTO BOOKMARK_PAGE_LIST("
                            + "   COMPANY_ID  "
                            + ",LOGIN_ID  "
                            + ",BOOK_ID  "
                            + ",SCREEN_ORIENTATION  "
                            + ",PAGE_SPREAD  "
                            + ",FONT_SIZE  "
                            + ",LINE_HEIGHT  "
                            + ",FONT_TYPE  "
                            + ",TEXT_ALIGN  "
                            + ",EPUB_FORMAT  "
                            + ",SPINE_INDEX  "
                            + ",BOOKMARK_DATE  "
                            + ",PAGE  "
                            + ",DISTANCE_PAGE  "
                            + ",COMPLETE_YN  "
                            + ") "
                            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");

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
            statement.bindString(12, updateDate);
            statement.bindLong(13, bookInfo.page);
            statement.bindLong(14, gapPage);
            statement.bindString(15, completeYN);

            statement.execute();

            // Reached only if both inserts succeed; without it, endTransaction rolls back both
            // rows.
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

        // tocText is returned even when the inserts failed, so a non-empty result does not by
        // itself prove that a bookmark was saved.
        return tocText;
    }

    /**
     * 현재 스파인에 빈 북마크를 추가한다.
     */
    @Override
    public void saveBook(BookInfo info) {

        // Inserts a placeholder bookmark for info.spineIndex. It is stamped with the current UTC
        // time as BOOKMARK_DATE, has empty TOC and bookmark text, and has "0"/0 anchor and focus
        // values. No BOOKMARK_PAGE_LIST row is written, so the bookmark counts as unsettled for
        // every layout in countBookmarks.
        SQLiteDatabase db = DbHelper.getInstance(context);
        // The cursor is never assigned in this method, so the close in the finally block is a
        // no-op.
        Cursor cursor = null;
        SQLiteStatement statement = null;
        // Two calls within the same timestamp resolution would produce the same date, and
        // therefore the same identifying key.
        String nowDate = ReaderUtil.currentTimestampUtc();
        String newLoginId = PreferenceStore.getLoginId(context);

        try {
            // 데이터베이스에 자료를 추가한다.
            db.beginTransaction();

            statement = db
                    .compileStatement(" INSERT INTO BOOKMARK_LIST("
                            + "   COMPANY_ID  "
                            + ",LOGIN_ID  "
                            + ",BOOK_ID  "
                            + ",SPINE_INDEX  "
                            + ",BOOKMARK_DATE  "
                            + ",TOC_TEXT  "
                            + ",BOOKMARK_TEXT  "
                            + ",ANCHORNODE_ID  "
                            + ",ANCHOROFFSET_VALUE  "
                            + ",FOCUSNODE_ID  "
                            + ",FOCUSOFFSET_VALUE  "
                            + ",DELETE_YN  "
                            + ",SEND_YN  "
                            + ",COL_1  "
                            + ") "
                            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");

            statement.bindString(1, info.companyId);
            statement.bindString(2, info.loginId);
            statement.bindString(3, info.bookId);
            statement.bindLong(4, info.spineIndex);
            statement.bindString(5, nowDate);
            statement.bindString(6, "");
            statement.bindString(7, "");
            statement.bindString(8, "0");
            statement.bindLong(9, 0);
            statement.bindString(10, "0");
            statement.bindLong(11, 0);
            statement.bindString(12, "N");
            statement.bindString(13, "N");
            statement.bindString(14, newLoginId);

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

    /**
     * ArrayList<BookmarkItem>에 있는 bookmark들을 삭제(또는 삭제 표시)한다.
     */
    @Override
    public void refreshBooks(ArrayList bookmarks) {
        // Removes each given bookmark in one transaction. Per item, the row is hard-deleted when
        // its UPDATE_DATE is empty; otherwise it is kept but flagged DELETE_YN = 'Y' and SEND_YN =
        // 'N', with COL_1 set to the current login. Every item also loses all its
        // BOOKMARK_PAGE_LIST rows. Because of the transaction, one failing statement rolls back
        // the whole batch.
        String newUpdateDate;

        // An empty list returns before the database is opened or a transaction begins.
        if (bookmarks.size() == 0) {
            return;
        }

        SQLiteDatabase db = DbHelper.getInstance(context);
        String newLoginId = PreferenceStore.getLoginId(context);
        try {
            db.beginTransaction();

            // The raw list is cast, so every element must be a BookmarkItem; any other type throws
            // a ClassCastException that the catch turns into a rollback.
            for (BookmarkItem item : (ArrayList<BookmarkItem>) bookmarks) {
                // getUpdateDate runs its own query on the same connection, so it sees the state
                // inside this transaction.
                newUpdateDate = getUpdateDate(item);

                // 개발자의 경우 북마크 데이터 삭제 (한사용자에 대해 데이터 계속 쌓이는 것 방지)
                if (DrmUtil
                        .decryptText(PreferenceStore.getLoginId(context))
                        .equals("sample user")) {
                    newUpdateDate = "";
                }

                // An empty UPDATE_DATE, including the case where no row matched, leads to physical
                // deletion; any other value leads to the soft delete below.
                if (newUpdateDate.equals("")) {
                    // 북마크 삭제
                    db.execSQL(" DELETE FROM BOOKMARK_LIST "
                            + " WHERE COMPANY_ID = ? "
                            + " AND   BOOK_ID = ? "
                            + " AND   SPINE_INDEX = " + item.spineIndex + " "
                            + " AND   BOOKMARK_DATE = ? ",
                            new Object[] { item.companyId, item.bookId, item.bookmarkDate });
                } else {
                    // This soft delete keeps the row so the flags can be read later; DELETE_YN =
                    // 'Y' hides it from every read in this class.
                    db.execSQL(" UPDATE BOOKMARK_LIST"
                            + " SET"
                            + "    DELETE_YN  = 'Y'  "
                            + "   ,SEND_YN  = 'N'  "
                            + "   ,COL_1  = ? "
                            + " WHERE COMPANY_ID = ? "
                            + " AND   BOOK_ID = ? "
                            + " AND   SPINE_INDEX = " + item.spineIndex + " "
                            + " AND   BOOKMARK_DATE = ? ",
                            new Object[] { newLoginId, item.companyId, item.bookId, item.bookmarkDate });
                }

                // 북마크 Release 시 북마크 페이지 불러오기 이력 관련 데이터 삭제
                db.execSQL(" DELETE FROM BOOKMARK_PAGE_LIST "
                        + " WHERE COMPANY_ID = ? "
                        + " AND   BOOK_ID = ? "
                        + " AND   SPINE_INDEX = " + item.spineIndex + " "
                        + " AND   BOOKMARK_DATE = ? ",
                        new Object[] { item.companyId, item.bookId, item.bookmarkDate });
            }

            // Without this call, endTransaction rolls back every deletion and update made in the
            // loop.
            db.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
    }

    /**
     * 현재 화면 설정의 페이지 정보와 함께 북마크 목록을 조회하여 리스트에 추가한다.
     */
    @Override
    public void addBook(ArrayList bookmarks, BookInfo bookInfo) {
        // Appends every live bookmark of the book to the caller's list, in ascending BOOKMARK_DATE
        // order, along with its page data for the layout in bookInfo. Existing list contents are
        // kept. The LEFT OUTER JOIN keeps bookmarks that have no page row for this layout; for
        // those bookmarks, the CASE expression reports COMPLETE_YN as 'N'.
        Cursor cursor = null;
        SQLiteDatabase db = DbHelper.getInstance(context);

        String sql = " SELECT  A.COMPANY_ID, A.LOGIN_ID, A.BOOK_ID, A.SPINE_INDEX, A.BOOKMARK_DATE, "
                + "         A.TOC_TEXT, A.BOOKMARK_TEXT, A.COL_2, B.PAGE, B.DISTANCE_PAGE, "
                + "         CASE WHEN B.COMPLETE_YN IS NULL THEN 'N' ELSE B.COMPLETE_YN END AS COMPLETE_YN "
                + " FROM BOOKMARK_LIST A "
                + " LEFT OUTER JOIN BOOKMARK_PAGE_LIST B "
                + " ON  A.COMPANY_ID = B.COMPANY_ID "
                + " AND A.LOGIN_ID = B.LOGIN_ID "
                + " AND A.BOOK_ID = B.BOOK_ID "
                + " AND B.SCREEN_ORIENTATION = " + bookInfo.screenOrientation
                + " AND B.PAGE_SPREAD = " + bookInfo.pageSpread
                + " AND B.FONT_SIZE = " + bookInfo.fontSize
                + " AND B.LINE_HEIGHT = " + bookInfo.lineHeight
                + " AND B.FONT_TYPE = " + bookInfo.fontType
                + " AND B.TEXT_ALIGN = " + bookInfo.textAlign
                + " AND B.EPUB_FORMAT = " + bookInfo.epubFormat
                + " AND A.SPINE_INDEX = B.SPINE_INDEX "
                + " AND A.BOOKMARK_DATE = B.BOOKMARK_DATE "
                + " WHERE A.COMPANY_ID = ? "
                + " AND   A.BOOK_ID = ? "
                + " AND   A.DELETE_YN = 'N' "
                + " ORDER BY A.BOOKMARK_DATE ";

        // If the query fails midway, items added before the failure stay in the list.
        try {
            cursor = db.rawQuery(sql, new String[] { bookInfo.companyId, bookInfo.bookId });

            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                BookmarkItem item = new BookmarkItem();

                item.companyId = cursor.getString((cursor.getColumnIndex("COMPANY_ID")));
                item.loginId = cursor.getString((cursor.getColumnIndex("LOGIN_ID")));
                item.bookId = cursor.getString((cursor.getColumnIndex("BOOK_ID")));
                item.spineIndex = cursor.getInt((cursor.getColumnIndex("SPINE_INDEX")));
                item.bookmarkDate = cursor.getString((cursor.getColumnIndex("BOOKMARK_DATE")));
                item.tocText = cursor.getString((cursor.getColumnIndex("TOC_TEXT")));
                // Only BOOKMARK_TEXT is passed through ReaderUtil.normalizeWhitespace;
                // getBookmarks returns the same column unchanged.
                item.bookmarkText = ReaderUtil.normalizeWhitespace(cursor.getString((cursor.getColumnIndex("BOOKMARK_TEXT"))));
                item.page = cursor.getInt((cursor.getColumnIndex("PAGE")));
                item.distancePage = cursor.getInt((cursor.getColumnIndex("DISTANCE_PAGE")));
                item.completeYn = cursor.getString((cursor.getColumnIndex("COMPLETE_YN")));
                item.col2 = cursor.getString((cursor.getColumnIndex("COL_2")));

                bookmarks.add(item);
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
     * Returns UPDATE_DATE of the first BOOKMARK_LIST row for the spine, deleted rows included, or
     * "" when there is no row or the query fails. updatePage uses an empty result to choose hard
     * deletion.
     */
    public String getUpdateDate(BookInfo bookInfo, int spineIndex) {
        Cursor cursor = null;

        SQLiteDatabase db = DbHelper.getInstance(context);
        String updateDate = "";

        String sql = " SELECT  UPDATE_DATE  "
                + " FROM BOOKMARK_LIST "
                + " WHERE COMPANY_ID = ? "
                + " AND   BOOK_ID = ? "
                + " AND   SPINE_INDEX = " + spineIndex + " ";

        try {
            cursor = db.rawQuery(sql, new String[] { bookInfo.companyId, bookInfo.bookId });
            cursor.moveToFirst();

            if (cursor.isAfterLast() == false) {
                updateDate = cursor.getString((cursor
                        .getColumnIndex("UPDATE_DATE")));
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
     * Returns UPDATE_DATE of the single bookmark identified by company, book, spine index and
     * bookmark date, or "" when there is no match or the query fails. refreshBooks calls it once
     * per item.
     */
    public String getUpdateDate(BookmarkItem bookmarkItem) {
        Cursor cursor = null;

        SQLiteDatabase db = DbHelper.getInstance(context);
        String update_date = "";

        String sql = " SELECT  UPDATE_DATE  "
                + " FROM BOOKMARK_LIST "
                + " WHERE COMPANY_ID = ? "
                + " AND   BOOK_ID = ? "
                + " AND   SPINE_INDEX = " + bookmarkItem.spineIndex + " "
                + " AND   BOOKMARK_DATE = ? ";

        try {
            cursor = db.rawQuery(sql, new String[] { bookmarkItem.companyId, bookmarkItem.bookId,
                    bookmarkItem.bookmarkDate });
            cursor.moveToFirst();

            if (cursor.isAfterLast() == false) {
                update_date = cursor.getString((cursor
                        .getColumnIndex("UPDATE_DATE")));
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return update_date;
    }

    @Override
    public ArrayList getBookmarks(BookInfo bookInfo) {

        // Returns the bookmarks to show for the current spine, or for the current page only.
        Cursor cursor = null;
        SQLiteDatabase db = DbHelper.getInstance(context);
        int iRealBookmarkCount = 0;
        ArrayList bookmarks = new ArrayList();

        // The unsettled count selects the query. If any live bookmark in this spine lacks a
        // completed page row for the current layout, pages cannot be trusted, so every live
        // bookmark of the spine is returned. Otherwise only bookmarks whose page row matches
        // bookInfo.page are returned. For example, with all page rows complete and bookInfo.page
        // 12, only bookmarks recorded on page 12 come back.
        iRealBookmarkCount = countBookmarks(bookInfo, bookInfo.spineIndex);

        String sql = "";

        if (iRealBookmarkCount > 0) {
            sql = " SELECT  \t\tCOMPANY_ID, LOGIN_ID, BOOK_ID, SPINE_INDEX, BOOKMARK_DATE, "
                    + " \t\tTOC_TEXT, BOOKMARK_TEXT, ANCHORNODE_ID, ANCHOROFFSET_VALUE, "
                    + " \t\tFOCUSNODE_ID, FOCUSOFFSET_VALUE, COL_2 "
                    + " FROM BOOKMARK_LIST "
                    + " WHERE COMPANY_ID = ? "
                    + " AND   BOOK_ID = ? "
                    + " AND   SPINE_INDEX = " + bookInfo.spineIndex + " "
                    + " AND   DELETE_YN = 'N' "
                    + " ORDER BY BOOKMARK_DATE ";
        } else {
            // This inner join drops bookmarks that have no page row for this layout; in this
            // branch the count is 0, so every live bookmark in the spine has a completed page row.
            sql = " SELECT  \t\tB.COMPANY_ID, B.LOGIN_ID, B.BOOK_ID, B.SPINE_INDEX, B.BOOKMARK_DATE, "
                    + " \t\tB.TOC_TEXT, B.BOOKMARK_TEXT, B.ANCHORNODE_ID, B.ANCHOROFFSET_VALUE, "
                    + " \t\tB.FOCUSNODE_ID, B.FOCUSOFFSET_VALUE , B.COL_2"
                    + " FROM BOOKMARK_PAGE_LIST A, BOOKMARK_LIST B "
                    + " WHERE A.COMPANY_ID = ? "
                    + " AND   A.BOOK_ID = ? "
                    + " AND A.SCREEN_ORIENTATION = " + bookInfo.screenOrientation + " "
                    + " AND A.PAGE_SPREAD = " + bookInfo.pageSpread + " "
                    + " AND A.FONT_SIZE = " + bookInfo.fontSize + " "
                    + " AND A.LINE_HEIGHT = " + bookInfo.lineHeight + " "
                    + " AND A.FONT_TYPE = " + bookInfo.fontType + " "
                    + " AND A.TEXT_ALIGN = " + bookInfo.textAlign + " "
                    + " AND A.EPUB_FORMAT = " + bookInfo.epubFormat + " "
                    + " AND A.SPINE_INDEX = " + bookInfo.spineIndex + " "
                    + " AND A.PAGE = " + bookInfo.page + " "
                    + " AND A.COMPANY_ID = B.COMPANY_ID "
                    + " AND A.LOGIN_ID = B.LOGIN_ID "
                    + " AND A.BOOK_ID = B.BOOK_ID "
                    + " AND A.SPINE_INDEX = B.SPINE_INDEX "
                    + " AND A.BOOKMARK_DATE = B.BOOKMARK_DATE "
                    + " AND B.DELETE_YN = 'N' "
                    + " ORDER BY A.BOOKMARK_DATE ";
        }

        // Both queries bind the same two parameters, company and book, in that order.
        try {
            cursor = db.rawQuery(sql, new String[] { bookInfo.companyId, bookInfo.bookId });
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                BookmarkItem item = new BookmarkItem();

                item.companyId = cursor.getString((cursor.getColumnIndex("COMPANY_ID")));
                item.loginId = cursor.getString((cursor.getColumnIndex("LOGIN_ID")));
                item.bookId = cursor.getString((cursor.getColumnIndex("BOOK_ID")));
                item.spineIndex = cursor.getInt((cursor.getColumnIndex("SPINE_INDEX")));
                item.bookmarkDate = cursor.getString((cursor.getColumnIndex("BOOKMARK_DATE")));
                item.tocText = cursor.getString((cursor.getColumnIndex("TOC_TEXT")));
                item.bookmarkText = cursor.getString((cursor.getColumnIndex("BOOKMARK_TEXT")));
                item.anchorNodeId = cursor.getString((cursor.getColumnIndex("ANCHORNODE_ID")));
                item.anchorOffset = cursor.getInt((cursor.getColumnIndex("ANCHOROFFSET_VALUE")));
                item.focusNodeId = cursor.getString((cursor.getColumnIndex("FOCUSNODE_ID")));
                item.focusOffset = cursor.getInt((cursor.getColumnIndex("FOCUSOFFSET_VALUE")));
                item.col2 = cursor.getString((cursor.getColumnIndex("COL_2")));

                bookmarks.add(item);
                cursor.moveToNext();
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return bookmarks;
    }

    /**
     * Removes all bookmarks of spineIndex, and also those of SpinePreIndex unless it is -1. Both
     * spines are handled in one transaction. The choice between hard delete and soft delete is
     * made per spine from the first row's UPDATE_DATE, and applies to every row of that spine.
     * Unlike refreshBooks, BOOKMARK_PAGE_LIST rows are not touched.
     */
    @Override
    public void updatePage(BookInfo bookInfo, int spineIndex, int SpinePreIndex) {

        SQLiteDatabase db = DbHelper.getInstance(context);

        String newUpdate_date;
        String newLoginId = PreferenceStore.getLoginId(context);

        try {
            db.beginTransaction();

            // UPDATE_DATE is read inside the transaction, before any change to this spine.
            String update_date = getUpdateDate(bookInfo, spineIndex);
            // The stored login id is decoded once, and the result is reused for both spines.
            String decryptedLoginId = DrmUtil.decryptText(PreferenceStore.getLoginId(context));
            newUpdate_date = update_date;
            // 개발자의 경우 북마크 데이터 삭제 (한사용자에 대해 데이터 계속 쌓이는 것 방지)
            if (decryptedLoginId.equals("sample user"))
                newUpdate_date = "";

            // For example, if the first row of spine 5 has an empty UPDATE_DATE, every row of
            // spine 5 is deleted, even rows whose own UPDATE_DATE is set.
            if (newUpdate_date.equals("")) {
                // 북마크 삭제
                db.execSQL(" DELETE FROM BOOKMARK_LIST "
                        + " WHERE COMPANY_ID = ? "
                        + " AND   BOOK_ID = ? "
                        + " AND   SPINE_INDEX = " + spineIndex + " ",
                        new Object[] { bookInfo.companyId, bookInfo.bookId });
            } else {
                db.execSQL(" UPDATE BOOKMARK_LIST"
                        + " SET"
                        + "    DELETE_YN  = 'Y'  "
                        + "   ,SEND_YN  = 'N'  "
                        + "   ,COL_1  = ? "
                        + " WHERE COMPANY_ID = ? "
                        + " AND   BOOK_ID = ? "
                        + " AND   SPINE_INDEX = " + spineIndex + " ",
                        new Object[] { newLoginId, bookInfo.companyId, bookInfo.bookId });
            }

            // Runs the same empty-or-not test for the previous spine; -1 skips this step, as in
            // findPageIndex.
            if (SpinePreIndex != -1) {
                String preUpdate_date = getUpdateDate(bookInfo, SpinePreIndex);
                newUpdate_date = preUpdate_date;
                // 개발자의 경우 북마크 데이터 삭제 (한사용자에 대해 데이터 계속 쌓이는 것 방지)
                if (decryptedLoginId.equals("sample user"))
                    newUpdate_date = "";

                if (newUpdate_date.equals("")) {
                    // 북마크 삭제
                    db.execSQL(" DELETE FROM BOOKMARK_LIST "
                            + " WHERE COMPANY_ID = ? "
                            + " AND   BOOK_ID = ? "
                            + " AND   SPINE_INDEX = " + SpinePreIndex + " ",
                            new Object[] { bookInfo.companyId, bookInfo.bookId });
                } else {
                    db.execSQL(" UPDATE BOOKMARK_LIST"
                            + " SET"
                            + "    DELETE_YN  = 'Y'  "
                            + "   ,SEND_YN  = 'N'  "
                            + "   ,COL_1  = ? "
                            + " WHERE COMPANY_ID = ? "
                            + " AND   BOOK_ID = ? "
                            + " AND   SPINE_INDEX = " + SpinePreIndex + " ",
                            new Object[] { newLoginId, bookInfo.companyId, bookInfo.bookId });
                }
            }

            // Both spines' changes are committed together here; an exception in either one rolls
            // back both.
            db.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
    }

}
