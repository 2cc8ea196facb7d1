/*
 * Reads and updates per-book pagination stored in the SQLite tables SPINE_LIST, TOC_LIST and
 * related tables. A row is identified by company, login and book id plus the layout settings
 * (orientation, page spread, font size, line height, font type, text align and, in most queries,
 * EPUB format), so each layout keeps its own page counts. Each row stores TOTAL_PAGE, the pages in
 * that spine, and DISTANCE_PAGE, its starting offset within the book. The book's page count is the
 * last spine's DISTANCE_PAGE plus TOTAL_PAGE. Every method opens the shared database through
 * DbHelper, swallows any exception and returns its default or partial result. Subclasses supply
 * key parsing, current-position storage and status handling.
 */
package com.calrovio.epub.reader.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.NavPoint;
import com.calrovio.epub.reader.model.NavPoint2;
import com.calrovio.epub.reader.model.PageOffset;
import com.calrovio.epub.reader.model.SpineItem;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;

public abstract class SpineDao {

    /**
     * Used only to obtain the shared database through DbHelper and, in deleteBook, the stored
     * company and login ids.
     */
    protected Context context;

    public SpineDao(Context context) {
        this.context = context;
    }

    /**
     * Builds the three bound arguments in the order the queries declare their placeholders:
     * COMPANY_ID, then LOGIN_ID, then BOOK_ID.
     */
    private static String[] keyArgs(BookInfo bookInfo) {
        return new String[] { bookInfo.companyId, bookInfo.loginId, bookInfo.bookId };
    }

    public abstract int getCurrentSpine(BookInfo bookInfo);

    /**
     * Returns the spine index whose stored HREF matches the given href under the current layout,
     * or -1 if no row matches or the query fails.
     */
    public int getSpineIndex(BookInfo bookInfo, String href) {
        SQLiteDatabase db = DbHelper.getInstance( context );
        int spineIndex = -1;
        String afterDecodeHref = ReaderUtil.urlDecode( href );
        // The raw, URL-decoded and space-restored forms are all tried, so a link such as
        // "chapter%201.xhtml" still finds a row stored as "chapter 1.xhtml"; href must not be
        // null, because this replace runs before the try.
        String afterReplaceHref = href.replace( "%20", " " );
        Cursor cursor = null;
        String sql = " SELECT  SPINE_INDEX " +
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
                " AND\t  EPUB_FORMAT = " + bookInfo.epubFormat + " " +
                " AND   (HREF = ? " +
                "        OR HREF = ? " +
                "        OR HREF = ? )";
        try {
            // The six arguments fill the key placeholders and then the three HREF alternatives, in
            // that order.
            cursor = db.rawQuery( sql, new String[] { bookInfo.companyId, bookInfo.loginId, bookInfo.bookId, href, afterDecodeHref, afterReplaceHref } );
            cursor.moveToFirst();
            // If several rows match, only the first one the cursor returns is used.
            if( !cursor.isAfterLast() ) {
                spineIndex = cursor.getInt( cursor.getColumnIndex( "SPINE_INDEX" ) );
            }
        } catch( Exception e ) {

        } finally {
            if( cursor !=null ) {
                cursor.close();
            }
        }
        return spineIndex;
    }

    public abstract BookInfo parseBookKey(String bookKey);

    /**
     * Returns one SpineItem per spine for the current layout, in spine order, carrying only the
     * page fields. The list is empty if there are no rows or the query fails.
     */
    public ArrayList loadSpineItems(BookInfo bookInfo) {
        SpineItem item;
        SQLiteDatabase db = DbHelper.getInstance( context );
        Cursor cursor = null;
        int bookPageCount = 0;
        ArrayList list = new ArrayList();
        String sql = " SELECT  TOTAL_PAGE, DISTANCE_PAGE " +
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
                " ORDER BY SPINE_INDEX ";

        try {
            cursor = db.rawQuery( sql, keyArgs( bookInfo ) );
            cursor.moveToFirst();
            while( !cursor.isAfterLast() ) {
                item = new SpineItem();
                item.totalPage = cursor.getInt(cursor.getColumnIndex("TOTAL_PAGE"));
                item.distancePage = cursor.getInt(cursor.getColumnIndex("DISTANCE_PAGE"));
                list.add(item);
                cursor.moveToNext();
            }

            // Because rows are ordered by SPINE_INDEX, the last item is the final spine, and its
            // offset plus its own pages gives the book length. For example, a last spine with
            // DISTANCE_PAGE 10 and TOTAL_PAGE 8 makes 18 pages.
            if(list.size() > 0) {
                int nTotalPage = ( ( SpineItem )list.get( list.size()- 1 ) ).totalPage;
                int nDistancePage = ( ( SpineItem )list.get( list.size() - 1 ) ).distancePage;
                bookPageCount = nTotalPage + nDistancePage;
            }

            // Every item receives the same book total so callers can read it from any entry; with
            // no rows this loop does nothing.
            for( int i=0 ; i<list.size() ; i++ ) {
                ( ( SpineItem )list.get( i ) ).bookPageCount = bookPageCount;
            }
        } catch( Exception e ) {

        } finally {
            if( cursor != null ) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Fills the caller's list with full SpineItem rows rather than returning a new list. Items are
     * appended after any existing entries. When rows are found, the book total is then written to
     * every entry in the list, including those that were already present.
     */
    public void loadSpineItemsInto(ArrayList spineList, BookInfo bookInfo) {
        SpineItem item;
        SQLiteDatabase db = DbHelper.getInstance(context);
        Cursor cursor = null;
        int bookPageCount = 0;
        String sql = " SELECT  COMPANY_ID, LOGIN_ID, BOOK_ID, SCREEN_ORIENTATION, PAGE_SPREAD, FONT_SIZE, LINE_HEIGHT, FONT_TYPE, TEXT_ALIGN, SPINE_INDEX," +
                "          OPF_DIR, HREF, TOTAL_PAGE, DISTANCE_PAGE, COMPLETE_YN " +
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
                " ORDER BY SPINE_INDEX ";
        try {
            cursor = db.rawQuery(sql, keyArgs(bookInfo));
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                item = new SpineItem();
                item.companyId = cursor.getString( cursor.getColumnIndex( "COMPANY_ID" ) );
                item.loginId = cursor.getString( cursor.getColumnIndex( "LOGIN_ID" ) );
                item.bookId = cursor.getString( cursor.getColumnIndex( "BOOK_ID" ) );
                item.screenOrientation = cursor.getInt( cursor.getColumnIndex( "SCREEN_ORIENTATION" ) );
                item.pageSpread = cursor.getInt( cursor.getColumnIndex( "PAGE_SPREAD" ) );
                item.fontSize = cursor.getInt( cursor.getColumnIndex( "FONT_SIZE" ) );
                item.lineHeight = cursor.getInt( cursor.getColumnIndex( "LINE_HEIGHT" ) );
                item.fontType = cursor.getInt( cursor.getColumnIndex( "FONT_TYPE" ) );
                item.textAlign = cursor.getInt( cursor.getColumnIndex( "TEXT_ALIGN" ) );
                item.spineIndex = cursor.getInt( cursor.getColumnIndex( "SPINE_INDEX" ) );
                item.opfDir = cursor.getString( cursor.getColumnIndex( "OPF_DIR" ) );
                item.href = cursor.getString( cursor.getColumnIndex( "HREF" ) );
                item.totalPage = cursor.getInt( cursor.getColumnIndex( "TOTAL_PAGE" ) );
                item.distancePage = cursor.getInt( cursor.getColumnIndex( "DISTANCE_PAGE" ) );
                item.completeYn = cursor.getString( cursor.getColumnIndex( "COMPLETE_YN" ) );
                spineList.add( item );
                cursor.moveToNext();
            }

            // If the query returns nothing, the last element is whatever the caller's list already
            // held, and its pages set the total.
            if( spineList.size() > 0 ) {
                int total = (( SpineItem )spineList.get( spineList.size() - 1 )).totalPage;
                int distance = (( SpineItem )spineList.get( spineList.size() - 1 )).distancePage;
                bookPageCount = total + distance;
            }

            for( int i=0 ; i<spineList.size() ; i++ ) {
                (( SpineItem )spineList.get( i )).bookPageCount = bookPageCount;
            }
        } catch( Exception e ) {

        } finally {
            if( cursor != null ) {
                cursor.close();
            }
        }
    }

    public abstract void prepareBook(BookInfo bookInfo, Context context);

    /**
     * Counts the spine rows for the current layout. The count is 0 when none exist or the query
     * fails, which lets callers tell whether this layout has been paginated yet.
     */
    public int countSpineItems(BookInfo bookInfo) {
        SQLiteDatabase db = DbHelper.getInstance(context);
        int count = 0;
        Cursor cursor = null;
        String sql = " SELECT  COUNT(*) AS CNT " +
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
                " AND\t EPUB_FORMAT = " + bookInfo.epubFormat + " ";

        try {
            cursor = db.rawQuery( sql, keyArgs( bookInfo ) );
            cursor.moveToFirst();
            if ( !cursor.isAfterLast() ) {
                count = cursor.getInt(cursor.getColumnIndex("CNT"));
            }
        } catch( Exception e ) {

        } finally {
            if ( cursor != null ) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Maps a book-wide page number to a spine and a page within that spine. offsetX receives the
     * spine index and offsetY the page inside it. If no spine covers the page, the PageOffset is
     * returned as constructed.
     */
    public PageOffset findPageLocation(BookInfo bookInfo, String pageNumber) {
        SQLiteDatabase db = DbHelper.getInstance( context );
        Cursor cursor = null;
        PageOffset offset = new PageOffset();
        // A spine covers page p when DISTANCE_PAGE < p <= DISTANCE_PAGE + TOTAL_PAGE. The string
        // argument is cast to NUMERIC so the comparison is numeric rather than textual.
        String sql = " SELECT  SPINE_INDEX, DISTANCE_PAGE " +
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
                " AND\t  EPUB_FORMAT = " + bookInfo.epubFormat + " " +
                " AND   DISTANCE_PAGE < CAST(? AS NUMERIC) " +
                " AND   TOTAL_PAGE + DISTANCE_PAGE >= CAST(? AS NUMERIC) ";
        try {
            // pageNumber is bound twice because it fills both range bounds.
            cursor = db.rawQuery( sql, new String[] { bookInfo.companyId, bookInfo.loginId, bookInfo.bookId, pageNumber, pageNumber } );
            cursor.moveToFirst();
            if( !cursor.isAfterLast() ) {
                offset.offsetX = cursor.getInt( cursor.getColumnIndex( "SPINE_INDEX" ) );
                // Example: with spine 0 at offset 0 holding 10 pages and spine 1 at offset 10
                // holding 8, page "12" matches spine 1 and gives offsetY = 12 - 10 = 2.
                offset.offsetY = ReaderUtil.parseIntOrZero(pageNumber) - cursor.getInt(cursor.getColumnIndex("DISTANCE_PAGE"));
            }
        } catch( Exception e ) {

        } finally {
            if( cursor !=null ) {
                cursor.close();
            }
        }
        return offset;
    }

    public abstract void setPosition(BookInfo bookInfo, int spineIndex, int pageIndex);

    public abstract void applyStatus(BookInfo bookInfo2, NavPoint2 point2, int spineIndex, int pageIndex);

    /**
     * Removes every stored row for the book under the logged-in company and user. Here bookKey is
     * bound directly as BOOK_ID.
     */
    public void deleteBook(String bookKey) {
        SQLiteDatabase db = DbHelper.getInstance( context );
        String companyId = PreferenceStore.getCompanyId( context );
        String loginId = PreferenceStore.getLoginId( context );
        String sql = "";
        // The same three arguments serve every keyed DELETE below, so their order must match the
        // WHERE clauses.
        Object[] args = new Object[] { companyId, loginId, bookKey };

        try {
            // All deletes share one transaction. If any statement throws, setTransactionSuccessful
            // is skipped and endTransaction rolls all of them back.
            db.beginTransaction();

            sql = " DELETE FROM SPINE_LIST" +
                    " WHERE COMPANY_ID = ? " +
                    " AND LOGIN_ID = ? " +
                    " AND BOOK_ID = ?";
            db.execSQL(sql, args);

            sql = " DELETE FROM SMIL_LIST" +
                    " WHERE COMPANY_ID = ? " +
                    " AND LOGIN_ID = ? " +
                    " AND BOOK_ID = ?";
            db.execSQL(sql, args);

            sql = " DELETE FROM TOC_LIST" +
                    " WHERE COMPANY_ID = ? " +
                    " AND LOGIN_ID = ? " +
                    " AND BOOK_ID = ?";
            db.execSQL(sql, args);

            sql = " DELETE FROM BOOKMARK_PAGE_LIST" +
                    " WHERE COMPANY_ID = ? " +
                    " AND LOGIN_ID = ? " +
                    " AND BOOK_ID = ?";
            db.execSQL(sql, args);

            sql = " DELETE FROM PEN_PAGE_LIST" +
                    " WHERE COMPANY_ID = ? " +
                    " AND LOGIN_ID = ? " +
                    " AND BOOK_ID = ?";
            db.execSQL(sql, args);

            // This statement has no WHERE clause, so it clears the whole search-text table for all
            // books, not just this one.
            sql = " DELETE FROM SEARCH_TEXT_LIST ";
            db.execSQL(sql);

            db.setTransactionSuccessful();
        } catch(Exception e) {

        } finally {
            if(db != null) {
                db.endTransaction();
            }
        }
    }

    /**
     * Appends one NavPoint per joined row of spine and table-of-contents entry for the current
     * layout. A spine with several TOC entries yields several points, and a spine with none yields
     * one point with empty text.
     */
    public void loadTocEntries(ArrayList tocList, BookInfo bookInfo) {
        // Title carried forward to spines without their own TOC text. It starts as the book's
        // default title.
        String cachedTitle = bookInfo.defaultTitle;

        SQLiteDatabase db = DbHelper.getInstance( context );
        Cursor cursor = null;
        // The LEFT OUTER JOIN keeps every spine row. The CASE expressions turn missing TOC columns
        // into '' for text and fragment and 1 for page, so the reads below never see null. Only
        // TOC rows whose COL_1 is '' or '1' are joined.
        String sql = " SELECT  A.SPINE_INDEX, A.TOTAL_PAGE, A.DISTANCE_PAGE, A.COMPLETE_YN," +
                "          CASE WHEN B.TEXT IS NULL THEN '' ELSE B.TEXT END AS TEXT," +
                "          CASE WHEN B.FRAGMENT_ID IS NULL THEN '' ELSE B.FRAGMENT_ID END AS FRAGMENT_ID," +
                "          CASE WHEN B.PAGE IS NULL THEN 1 ELSE B.PAGE END AS TOC_PAGE " +
                " FROM SPINE_LIST A " +
                " LEFT OUTER JOIN (SELECT * FROM TOC_LIST WHERE COL_1 = '' OR COL_1 = '1') B " +
                " ON    A.COMPANY_ID = B.COMPANY_ID " +
                " AND   A.LOGIN_ID = B.LOGIN_ID " +
                " AND   A.BOOK_ID = B.BOOK_ID " +
                " AND   A.SCREEN_ORIENTATION = B.SCREEN_ORIENTATION " +
                " AND   A.PAGE_SPREAD = B.PAGE_SPREAD " +
                " AND   A.FONT_SIZE = B.FONT_SIZE " +
                " AND   A.LINE_HEIGHT = B.LINE_HEIGHT " +
                " AND   A.FONT_TYPE = B.FONT_TYPE " +
                " AND   A.TEXT_ALIGN = B.TEXT_ALIGN " +
                " AND   A.SPINE_INDEX = B.SPINE_INDEX " +
                " WHERE A.COMPANY_ID = ? " +
                " AND   A.LOGIN_ID = ? " +
                " AND   A.BOOK_ID = ? " +
                " AND   A.SCREEN_ORIENTATION = " + bookInfo.screenOrientation + " " +
                " AND   A.PAGE_SPREAD = " + bookInfo.pageSpread + " " +
                " AND   A.FONT_SIZE = " + bookInfo.fontSize + " " +
                " AND   A.LINE_HEIGHT = " + bookInfo.lineHeight + " " +
                " AND   A.FONT_TYPE = " + bookInfo.fontType + " " +
                " AND   A.TEXT_ALIGN = " + bookInfo.textAlign + " " +
                " AND\t A.EPUB_FORMAT = " + bookInfo.epubFormat + " " +
                " ORDER BY A.SPINE_INDEX, B.TOC_INDEX ";
        try {
            cursor = db.rawQuery( sql, keyArgs( bookInfo ) );
            cursor.moveToFirst();
            while( !cursor.isAfterLast() ) {
                NavPoint nav = new NavPoint();
                nav.spineIndex = cursor.getInt( cursor.getColumnIndex( "SPINE_INDEX" ) );
                nav.totalPage = cursor.getInt( cursor.getColumnIndex( "TOTAL_PAGE" ) );
                nav.distancePage = cursor.getInt( cursor.getColumnIndex( "DISTANCE_PAGE" ) );
                nav.completeYn = cursor.getString( cursor.getColumnIndex( "COMPLETE_YN" ) );
                String title = cursor.getString( cursor.getColumnIndex( "TEXT" ) );
                // An empty title reuses the most recent non-empty one. For example, spine 0 titled
                // "Intro" followed by spine 1 with no entry gives both the title "Intro". Before
                // any TOC text appears, the title is bookInfo.defaultTitle.
                if( title.equals( "" ) ) {
                    nav.title = cachedTitle;
                } else {
                    cachedTitle = title;
                    nav.title = title;
                }
                nav.fragmentId = cursor.getString( cursor.getColumnIndex( "FRAGMENT_ID" ) );
                nav.tocPage = cursor.getInt( cursor.getColumnIndex( "TOC_PAGE" ) );
                tocList.add( nav );
                cursor.moveToNext();
            }

            // With no rows, get(-1) throws and the catch ends the method, leaving the list without
            // totals. Otherwise the last row, the final spine, supplies the book length and
            // completion flag.
            int totalPage = ( ( NavPoint )tocList.get( tocList.size() - 1 )).totalPage;
            int distancePage = ( ( NavPoint )tocList.get( tocList.size() - 1 )).distancePage;
            int totalPageCount = totalPage + distancePage;
            String completeYn = ( ( NavPoint )tocList.get( tocList.size()-1 )).completeYn;

            // Every point, including any the caller had already put in the list, receives the same
            // book page count and the same COMPLETE_YN taken from the last row.
            for( int i=0 ; i<tocList.size() ; i++ ) {
                ( ( NavPoint )tocList.get( i ) ).bookPageCount = totalPageCount;
                ( ( NavPoint )tocList.get( i ) ).completeYn = completeYn;
            }

        } catch( Exception e ) {

        } finally {
            if( cursor != null ) {
                cursor.close();
            }
        }
    }

    /**
     * Returns 1 if at least one spine row for this layout has COMPLETE_YN = 'N', otherwise 0,
     * including when the query fails. This query does not filter on EPUB_FORMAT, so rows of any
     * format count.
     */
    public int hasIncompleteSpine(BookInfo bookInfo) {
        SQLiteDatabase db = DbHelper.getInstance( context );
        int incomplete = 0;
        Cursor cursor = null;
        // LIMIT 1 stops at the first incomplete row, because only its existence matters.
        String sql = " SELECT  BOOK_ID " +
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
                " AND   COMPLETE_YN = 'N' " +
                " LIMIT 1 OFFSET 0 ";
        try {
            cursor = db.rawQuery( sql, keyArgs( bookInfo ) );
            cursor.moveToFirst();
            if( !cursor.isAfterLast() ) {
                incomplete = 1;
            }
        } catch( Exception e ) {

        } finally {
            if( cursor !=null ) {
                cursor.close();
            }
        }
        return incomplete;
    }

    /**
     * Checks, for each spine row of this layout, whether its generated file still exists under
     * OPF_DIR. Rows whose file is missing are flagged COMPLETE_YN = 'N', and the method returns
     * how many were flagged. Like hasIncompleteSpine, it does not filter on EPUB_FORMAT.
     */
    public int markMissingSpines(BookInfo bookInfo) {
        int missCount = 0;
        SQLiteDatabase db = DbHelper.getInstance( context );
        Cursor cursor = null;
        String sql = "" +
                "   SELECT  SPINE_INDEX, OPF_DIR  " +
                "  FROM SPINE_LIST  " +
                "  WHERE COMPANY_ID = ?  " +
                "  AND   LOGIN_ID = ?  " +
                "  AND   BOOK_ID = ?  " +
                "  AND   SCREEN_ORIENTATION = " + bookInfo.screenOrientation + "  " +
                "  AND   PAGE_SPREAD = " + bookInfo.pageSpread + "  " +
                "  AND   FONT_SIZE = " + bookInfo.fontSize + "  " +
                "  AND   LINE_HEIGHT = " + bookInfo.lineHeight + "  " +
                "  AND   FONT_TYPE = " + bookInfo.fontType + "  " +
                "  AND   TEXT_ALIGN = " + bookInfo.textAlign + " ";
        try {
            // The transaction groups all the updates so they commit together once the scan
            // finishes. A failure part-way rolls them all back, although missCount may already
            // have been incremented.
            db.beginTransaction();
            cursor = db.rawQuery( sql, keyArgs( bookInfo ) );
            cursor.moveToFirst();
            String sql2;
            while( !cursor.isAfterLast() ) {
                int spineIndex = cursor.getInt(cursor.getColumnIndex("SPINE_INDEX"));
                // The expected file path is built from OPF_DIR, a fixed subdirectory and a fixed
                // prefix followed by the spine index.
                String subDir = cursor.getString(cursor.getColumnIndex("OPF_DIR")) + "/k01320cgiceestd71ebf2nd";
                // rows whose file is gone are marked incomplete
                if( !FileUtil.fileExists( subDir + "/in6b0fiedfald26" + spineIndex ) ) {
                    // The spine index is inlined, so only the three key placeholders need binding.
                    sql2 = " UPDATE SPINE_LIST SET" +
                            "    COMPLETE_YN = 'N' " +
                            " WHERE COMPANY_ID = ? " +
                            " AND   LOGIN_ID = ? " +
                            " AND   BOOK_ID = ? " +
                            " AND   SCREEN_ORIENTATION = " + bookInfo.screenOrientation + " " +
                            " AND   PAGE_SPREAD = " + bookInfo.pageSpread + " " +
                            " AND   FONT_SIZE = " + bookInfo.fontSize + " " +
                            " AND   LINE_HEIGHT = " + bookInfo.lineHeight + " " +
                            " AND   FONT_TYPE = " + bookInfo.fontType + " " +
                            " AND   TEXT_ALIGN = " + bookInfo.textAlign + " " +
                            " AND   SPINE_INDEX = " + spineIndex + " ";
                    // execSQL binds keyArgs to the three key placeholders of this UPDATE.
                    db.execSQL(sql2, keyArgs(bookInfo));
                    missCount++;
                }
                cursor.moveToNext();
            }
            // Reached only after every row has been checked without an exception; this is what
            // lets endTransaction commit.
            db.setTransactionSuccessful();
        } catch( Exception e ) {

        } finally {
            if( cursor != null ) {
                cursor.close();
            }
            if( db != null ) {
                db.endTransaction();
            }
        }
        return missCount;
    }

    /**
     * Returns OPF_DIR + "/" + HREF for the spine at bookInfo.spineIndex under the current layout,
     * or "" if no such row exists or the query fails.
     */
    public String getSpinePath(BookInfo bookInfo) {
        SQLiteDatabase db = DbHelper.getInstance( context );
        String path = "";
        Cursor cursor = null;
        String sql = " SELECT  OPF_DIR, HREF " +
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
                " AND\t  EPUB_FORMAT = " + bookInfo.epubFormat + " " +
                " AND   SPINE_INDEX = " + bookInfo.spineIndex + " ";
        try {
            cursor = db.rawQuery( sql, keyArgs( bookInfo ) );
            cursor.moveToFirst();
            if( !cursor.isAfterLast() ) {
                // Only the first matching row is read, and the two columns are joined with a
                // single "/".
                path = cursor.getString( cursor.getColumnIndex( "OPF_DIR" ) ) + "/" + cursor.getString( cursor.getColumnIndex( "HREF" ) );
            }
        } catch( Exception e ) {

        } finally {
            if( cursor !=null ) {
                cursor.close();
            }
        }
        return path;
    }
}
