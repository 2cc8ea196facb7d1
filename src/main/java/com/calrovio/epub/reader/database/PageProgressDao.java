/*
 * Reads and updates SQLite page-count records for an EPUB reader: SPINE_LIST holds one row per
 * spine item and TOC_LIST one row per table-of-contents entry, each keyed by company, login and
 * book ids plus the layout settings (orientation, page spread, font size, line height, font type,
 * text alignment and, in most statements, EPUB format). The load methods copy matching rows into
 * caller-supplied lists of SpineItem or TocEntry, and the update methods write TOTAL_PAGE or PAGE,
 * DISTANCE_PAGE and COMPLETE_YN back under the same key. A spine's start page is the TOTAL_PAGE
 * plus DISTANCE_PAGE of the spine before it, so that value is only meaningful once the preceding
 * spine has been written. Every try block discards its exceptions: loads keep whatever rows were
 * already added, and updates roll back because setTransactionSuccessful is never reached.
 */
package com.calrovio.epub.reader.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calrovio.epub.reader.model.AnnotationRecord;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.SpineItem;
import com.calrovio.epub.reader.model.TocEntry;
import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;

/**
 * Abstract base class for page progress DAO implementations.
 */
public abstract class PageProgressDao {

    /**
     * Used only to get the database from DbHelper and, in the page-counting updates, to read the
     * page configuration and the orientation derived from the screen size.
     */
    protected Context context;

    /**
     * Only stores the context; the database is fetched again inside each method rather than here.
     */
    public PageProgressDao(Context context) {
        this.context = context;
    }

    // abstract methods - each DAO must implement
    public abstract void measureTocPagesSpecial(ArrayList<AnnotationRecord> itemList, int startIndex, int spineDistance, String[] spineText, int screenWidth, int screenHeight, int epubFormat);

    /**
     * Subclasses supply these five measuring and loading steps; none of the concrete methods in
     * this class calls them.
     */
    public abstract void loadSpinesAbstract(ArrayList<AnnotationRecord> itemList, BookInfo curBook, int loadIndex);

    public abstract void measureTocPages(ArrayList<AnnotationRecord> updateList, int startIndex, int spineDistance, String[] spineText, int screenWidth, int screenHeight, int epubFormat);

    public abstract void loadSpineRecords(ArrayList<SpineItem> list, BookInfo curBook);

    public abstract void loadSpineRecordsFrom(ArrayList<AnnotationRecord> list, BookInfo curBook, int spineIndex);

    // get spines from spine index
    public void loadSpinesFromIndex(ArrayList itemList, BookInfo curBook) {
        // Starts as null so the finally block closes a cursor only when rawQuery actually returned
        // one.
        Cursor cursor = null;
        // Each method fetches the database through DbHelper.getInstance and none of them closes
        // it; only cursors and transactions are ended here.
        SQLiteDatabase db = DbHelper.getInstance(context);
        String profile = " ";

        // Only the three ids are bind parameters; the layout values and the starting spine index
        // are concatenated into the SQL text. Rows at or after curBook.spineIndex come back in
        // ascending order, so spineIndex 3 in a ten-spine layout yields spines 3 through 9.
        String query = " SELECT "
              + " COMPANY_ID, LOGIN_ID, BOOK_ID, "
              + " SCREEN_ORIENTATION, PAGE_SPREAD, "
              + " FONT_SIZE, LINE_HEIGHT, FONT_TYPE, TEXT_ALIGN, "
              + " SPINE_INDEX, "
              + " OPF_DIR, HREF, "
              + " TOTAL_PAGE, DISTANCE_PAGE, COMPLETE_YN "
              + " FROM SPINE_LIST "
              + " WHERE COMPANY_ID = ? "
              + " AND   LOGIN_ID = ? "
              + " AND   BOOK_ID = ? "
              + " AND   SCREEN_ORIENTATION = " + curBook.screenOrientation + " "
              + " AND   PAGE_SPREAD = " + curBook.pageSpread + " "
              + " AND   FONT_SIZE = " + curBook.fontSize + " "
              + " AND   LINE_HEIGHT = " + curBook.lineHeight + " "
              + " AND   FONT_TYPE = " + curBook.fontType + " "
              + " AND   TEXT_ALIGN = " + curBook.textAlign + " "
              + " AND	" + profile + "EPUB_FORMAT = " + curBook.epubFormat + " "
              + " AND   SPINE_INDEX >= " + curBook.spineIndex + " "
              + " ORDER BY SPINE_INDEX ";
        // Order matches the three placeholders in the SQL: company, login, book.
        String[] args = {String.valueOf(curBook.companyId), String.valueOf(curBook.loginId),
                String.valueOf(curBook.bookId)};

        try {
            // On an empty result moveToFirst leaves the cursor after the last row, so the loop
            // adds nothing and itemList is left as the caller passed it.
            cursor = db.rawQuery(query, args);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Each row becomes a new SpineItem holding all fifteen selected columns, which is
                // the key the update methods later rebuild from the item; EPUB_FORMAT is not
                // copied, so those updates take the format as a separate argument.
                SpineItem spineItem = new SpineItem();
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
                // itemList is a raw ArrayList, so items go in unchecked and readers must cast them
                // back, as the TOC update methods do with TocEntry.
                itemList.add(spineItem);
                cursor.moveToNext();
            }

        } catch (Exception e) {
        } finally {
            // Runs after success and after a discarded exception alike; an exception partway
            // through the loop leaves the rows added so far in itemList.
            if (cursor != null) cursor.close();
        }
    }

    // get incomplete spines
    public void loadIncompleteSpines(ArrayList itemList, BookInfo curBook) {
        Cursor cursor = null;
        SQLiteDatabase db = DbHelper.getInstance(context);

        // Collects each SPINE_INDEX with unfinished work: a SPINE_LIST row with COMPLETE_YN 'N',
        // or a TOC_LIST row with COMPLETE_YN 'N' whose COL_1 is '' or '1'. UNION ALL can repeat an
        // index and DISTINCT collapses it, so spine 4 pending in both tables is listed once.
        // Neither half filters on EPUB_FORMAT.
        String subquery = " SELECT DISTINCT SPINE_INDEX "
              + " FROM ( "
              + "    SELECT "
              + "    SPINE_INDEX "
              + "    FROM SPINE_LIST "
              + "    WHERE COMPANY_ID = ? "
              + "    AND   LOGIN_ID = ? "
              + "    AND   BOOK_ID = ? "
              + "    AND   SCREEN_ORIENTATION = " + curBook.screenOrientation + " "
              + "    AND   PAGE_SPREAD = " + curBook.pageSpread + " "
              + "    AND   FONT_SIZE = " + curBook.fontSize + " "
              + "    AND   LINE_HEIGHT = " + curBook.lineHeight + " "
              + "    AND   FONT_TYPE = " + curBook.fontType + " "
              + "    AND   TEXT_ALIGN = " + curBook.textAlign + " "
              + "    AND   COMPLETE_YN = 'N' "
              + "    UNION ALL "
              + "    SELECT "
              + "    SPINE_INDEX "
              + "    FROM TOC_LIST "
              + "    WHERE COMPANY_ID = ? "
              + "    AND   LOGIN_ID = ? "
              + "    AND   BOOK_ID = ? "
              + "    AND   SCREEN_ORIENTATION = " + curBook.screenOrientation + " "
              + "    AND   PAGE_SPREAD = " + curBook.pageSpread + " "
              + "    AND   FONT_SIZE = " + curBook.fontSize + " "
              + "    AND   LINE_HEIGHT = " + curBook.lineHeight + " "
              + "    AND   FONT_TYPE = " + curBook.fontType + " "
              + "    AND   TEXT_ALIGN = " + curBook.textAlign + " "
              + "    AND   (COL_1 = '' OR COL_1 = '1') "
              + "    AND   COMPLETE_YN = 'N' "
              + "  ) ";

        // Returns the full SPINE_LIST row for every index the subquery finds, so a spine whose own
        // row is already complete still comes back, with its current COMPLETE_YN, when one of its
        // TOC entries is pending.
        String query = " SELECT "
              + " COMPANY_ID, LOGIN_ID, BOOK_ID, "
              + " SCREEN_ORIENTATION, PAGE_SPREAD, "
              + " FONT_SIZE, LINE_HEIGHT, FONT_TYPE, TEXT_ALIGN, "
              + " SPINE_INDEX, "
              + " OPF_DIR, HREF, "
              + " TOTAL_PAGE, DISTANCE_PAGE, COMPLETE_YN "
              + " FROM SPINE_LIST "
              + " WHERE COMPANY_ID = ? "
              + " AND   LOGIN_ID = ? "
              + " AND   BOOK_ID = ? "
              + " AND   SCREEN_ORIENTATION = " + curBook.screenOrientation + " "
              + " AND   PAGE_SPREAD = " + curBook.pageSpread + " "
              + " AND   FONT_SIZE = " + curBook.fontSize + " "
              + " AND   LINE_HEIGHT = " + curBook.lineHeight + " "
              + " AND   FONT_TYPE = " + curBook.fontType + " "
              + " AND   TEXT_ALIGN = " + curBook.textAlign + " "
              + " AND   SPINE_INDEX IN (" + subquery + ") "
              + " ORDER BY SPINE_INDEX ";
        // Converted once and reused for all nine placeholders; the subquery text is spliced in
        // after the outer WHERE, so its six placeholders come after the outer three in the final
        // SQL.
        String companyId = String.valueOf(curBook.companyId);
        String loginId = String.valueOf(curBook.loginId);
        String bookId = String.valueOf(curBook.bookId);
        // outer query, then both halves of the subquery
        String[] args = {companyId, loginId, bookId, companyId, loginId, bookId, companyId, loginId, bookId};

        try {
            cursor = db.rawQuery(query, args);
            cursor.moveToFirst();
            // Same row mapping as loadSpinesFromIndex, one SpineItem per matching spine in
            // ascending index order.
            while (!cursor.isAfterLast()) {
                SpineItem spineItem = new SpineItem();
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
                itemList.add(spineItem);
                cursor.moveToNext();
            }

        } catch (Exception e) {
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Loads the spine rows of the current layout and format whose COMPLETE_YN is 'M', the value
     * setSpineCompleteFlag writes, ordered by index; rows marked 'Y' or 'N' are left out.
     */
    public void loadMarkedSpines(ArrayList itemList, BookInfo curBook) {
        Cursor cursor = null;
        SQLiteDatabase db = DbHelper.getInstance(context);
        String profile = " ";

        String query = " SELECT "
              + " COMPANY_ID, LOGIN_ID, BOOK_ID, "
              + " SCREEN_ORIENTATION, PAGE_SPREAD, "
              + " FONT_SIZE, LINE_HEIGHT, FONT_TYPE, TEXT_ALIGN, "
              + " SPINE_INDEX, "
              + " OPF_DIR, HREF, "
              + " TOTAL_PAGE, DISTANCE_PAGE, COMPLETE_YN "
              + " FROM SPINE_LIST "
              + " WHERE COMPANY_ID = ? "
              + " AND   LOGIN_ID = ? "
              + " AND   BOOK_ID = ? "
              + " AND   SCREEN_ORIENTATION = " + curBook.screenOrientation + " "
              + " AND   PAGE_SPREAD = " + curBook.pageSpread + " "
              + " AND   FONT_SIZE = " + curBook.fontSize + " "
              + " AND   LINE_HEIGHT = " + curBook.lineHeight + " "
              + " AND   FONT_TYPE = " + curBook.fontType + " "
              + " AND   TEXT_ALIGN = " + curBook.textAlign + " "
              + " AND	" + profile + "EPUB_FORMAT = " + curBook.epubFormat + " "
              + " AND   COMPLETE_YN = 'M' "
              + " ORDER BY SPINE_INDEX ";
        String[] args = {String.valueOf(curBook.companyId), String.valueOf(curBook.loginId),
                String.valueOf(curBook.bookId)};

        try {
            cursor = db.rawQuery(query, args);
            cursor.moveToFirst();
            // An empty result adds nothing; each match is mapped exactly as in
            // loadSpinesFromIndex.
            while (!cursor.isAfterLast()) {
                SpineItem spineItem = new SpineItem();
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
                itemList.add(spineItem);
                cursor.moveToNext();
            }

        } catch (Exception e) {
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    // get toc page list by href
    public void loadTocByHref(ArrayList itemList, BookInfo curBook, int curSpineIndex, String linkId) {
        Cursor cursor = null;
        SQLiteDatabase db = DbHelper.getInstance(context);

        // Selects the TOC entries of the current layout and format that belong to the file with
        // this HREF and have COL_1 '' or '1', in TOC_INDEX order; COMPLETE_YN is not filtered, and
        // PAGE is read as well.
        String query = " SELECT "
              + " TOC_INDEX, "
              + " FRAGMENT_ID, PAGE "
              + " FROM TOC_LIST "
              + " WHERE COMPANY_ID = ? "
              + " AND   LOGIN_ID = ? "
              + " AND   BOOK_ID = ? "
              + " AND   SCREEN_ORIENTATION = " + curBook.screenOrientation + " "
              + " AND   PAGE_SPREAD = " + curBook.pageSpread + " "
              + " AND   FONT_SIZE = " + curBook.fontSize + " "
              + " AND   LINE_HEIGHT = " + curBook.lineHeight + " "
              + " AND   FONT_TYPE = " + curBook.fontType + " "
              + " AND   TEXT_ALIGN = " + curBook.textAlign + " "
              + " AND	" + "EPUB_FORMAT = " + curBook.epubFormat + " "
              + " AND   HREF = ? "
              + " AND   (COL_1 = '' OR COL_1 = '1') "
              + " ORDER BY TOC_INDEX ";
        // linkId is the fourth parameter, for HREF; String.valueOf turns a null linkId into the
        // text "null" rather than SQL NULL.
        String[] args = {String.valueOf(curBook.companyId), String.valueOf(curBook.loginId),
                String.valueOf(curBook.bookId), String.valueOf(linkId)};

        try {
            cursor = db.rawQuery(query, args);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Layout fields come from curBook, not from the row, and spineIndex from the
                // curSpineIndex argument, so every entry carries the key that the TOC update
                // methods rebuild.
                TocEntry tocEntry = new TocEntry();
                tocEntry.companyId = curBook.companyId;
                tocEntry.loginId = curBook.loginId;
                tocEntry.bookId = curBook.bookId;
                tocEntry.screenOrientation = curBook.screenOrientation;
                tocEntry.pageSpread = curBook.pageSpread;
                tocEntry.fontSize = curBook.fontSize;
                tocEntry.lineHeight = curBook.lineHeight;
                tocEntry.fontType = curBook.fontType;
                tocEntry.textAlign = curBook.textAlign;
                tocEntry.tocIndex = cursor.getInt(cursor.getColumnIndex("TOC_INDEX"));
                tocEntry.spineIndex = curSpineIndex;
                tocEntry.fragmentId = cursor.getString(cursor.getColumnIndex("FRAGMENT_ID"));
                // PAGE is read as text and parsed; a NULL or non-numeric value makes parseInt
                // throw, the empty catch absorbs it, and only the entries before that row remain
                // in itemList.
                tocEntry.page = Integer.parseInt(cursor.getString(cursor.getColumnIndex("PAGE")));
                itemList.add(tocEntry);
                cursor.moveToNext();
            }

        }catch(Exception e){
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Returns the page offset at which spine curSpineIndex begins: TOTAL_PAGE plus DISTANCE_PAGE
     * of the previous spine. If spine 1 has TOTAL_PAGE 12 and DISTANCE_PAGE 30, spine 2 gets 42.
     * Index 0, a missing previous row or a thrown query all give 0.
     */
    public int querySpineDistance(BookInfo curBook, int curSpineIndex) {
        Cursor cursor = null;
        int nReturn = 0;
        SQLiteDatabase db = DbHelper.getInstance(context);

        // Spine 0 has no predecessor, so it returns 0 without querying.
        if (curSpineIndex != 0) {
            String query = " SELECT "
                  + " (TOTAL_PAGE + DISTANCE_PAGE) AS SPINE_DISTANCE_PAGE "
                  + " FROM SPINE_LIST "
                  + " WHERE COMPANY_ID = ? "
                  + " AND   LOGIN_ID = ? "
                  + " AND   BOOK_ID = ? "
                  + " AND   SCREEN_ORIENTATION = " + curBook.screenOrientation + " "
                  + " AND   PAGE_SPREAD = " + curBook.pageSpread + " "
                  + " AND   FONT_SIZE = " + curBook.fontSize + " "
                  + " AND   LINE_HEIGHT = " + curBook.lineHeight + " "
                  + " AND   FONT_TYPE = " + curBook.fontType + " "
                  + " AND   TEXT_ALIGN = " + curBook.textAlign + " "
                  + " AND	" + "EPUB_FORMAT = " + curBook.epubFormat + " "
                  + " AND   SPINE_INDEX = " + (curSpineIndex - 1) + " ";
            String[] args = {String.valueOf(curBook.companyId), String.valueOf(curBook.loginId),
                    String.valueOf(curBook.bookId)};

            try {
                cursor = db.rawQuery(query, args);
                cursor.moveToFirst();
                // Only the first matching row is read; a result with no rows leaves nReturn at 0.
                if (!cursor.isAfterLast()) {
                    nReturn = cursor.getInt(cursor.getColumnIndex("SPINE_DISTANCE_PAGE"));
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        return nReturn;
    }

    /**
     * Returns the page the spine with this href starts after in the current layout: the pages of
     * the spines before it (querySpineDistance of its index), or 0 when the layout has no row for
     * it yet or the query throws.
     */
    public int getStartPage(BookInfo curBook, String href) {
        Cursor cursor = null;
        int nReturn = 0;
        SQLiteDatabase db = DbHelper.getInstance(context);
        String query = " SELECT SPINE_INDEX "
              + " FROM SPINE_LIST "
              + " WHERE COMPANY_ID = ? "
              + " AND   LOGIN_ID = ? "
              + " AND   BOOK_ID = ? "
              + " AND   SCREEN_ORIENTATION = ? "
              + " AND   PAGE_SPREAD = ? "
              + " AND   FONT_SIZE = ? "
              + " AND   LINE_HEIGHT = ? "
              + " AND   FONT_TYPE = ? "
              + " AND   TEXT_ALIGN = ? "
              + " AND   EPUB_FORMAT = ? "
              + " AND   HREF = ? ";
        // Here every filter value is bound, eleven in the same order as the placeholders, with
        // HREF last; the ids go in as they are, without String.valueOf.
        String[] args = {curBook.companyId, curBook.loginId, curBook.bookId,
                String.valueOf(curBook.screenOrientation), String.valueOf(curBook.pageSpread),
                String.valueOf(curBook.fontSize), String.valueOf(curBook.lineHeight),
                String.valueOf(curBook.fontType), String.valueOf(curBook.textAlign),
                String.valueOf(curBook.epubFormat), href};
        try {
            cursor = db.rawQuery(query, args);
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                // Feeds the found index straight into querySpineDistance, which opens a second
                // cursor while this one is still open; when several rows share the HREF only the
                // first is used.
                nReturn = querySpineDistance(curBook, cursor.getInt(cursor.getColumnIndex("SPINE_INDEX")));
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) cursor.close();
        }
        return nReturn;
    }

    // compute spine pages from the spine text and store them
    public int computeSpinePages(SpineItem item, int nSpineDistance, final String[] spineText,
                                              int nScreenWidth, int nScreenHeight, int epubFormat) {
        // Measuring happens before the try, so an exception from calcPageCountFor reaches the
        // caller instead of being discarded.
        SQLiteDatabase db = DbHelper.getInstance(this.context);
        // Only spineText[0] is measured, so the array needs at least one element; the count also
        // depends on the stored page configuration and the orientation computed from the context.
        int pages = ReaderUtil.calcPageCountFor(spineText[0], nScreenWidth, nScreenHeight, epubFormat,
                PreferenceStore.getPageConfig(this.context), DeviceUtils.getOrientationBySize(this.context));

        try {
            db.beginTransaction();

            // Stores the measured count and the supplied running distance and marks the row 'Y';
            // the key comes from the item, with the format taken from the epubFormat argument.
            db.execSQL(
                  " UPDATE SPINE_LIST SET "
                  + "    TOTAL_PAGE = " + pages + " "
                  + "   ,DISTANCE_PAGE = " + nSpineDistance + " "
                  + "   ,COMPLETE_YN = 'Y' "
                  + " WHERE COMPANY_ID = ? "
                  + " AND   LOGIN_ID = ? "
                  + " AND   BOOK_ID = ? "
                  + " AND   SCREEN_ORIENTATION = " + item.screenOrientation + " "
                  + " AND   PAGE_SPREAD = " + item.pageSpread + " "
                  + " AND   FONT_SIZE = " + item.fontSize + " "
                  + " AND   LINE_HEIGHT = " + item.lineHeight + " "
                  + " AND   FONT_TYPE = " + item.fontType + " "
                  + " AND   TEXT_ALIGN = " + item.textAlign + " "
                  + " AND   SPINE_INDEX = " + item.spineIndex + " "
                  + " AND	" + "EPUB_FORMAT = " + epubFormat + " ",
                  new Object[]{String.valueOf(item.companyId), String.valueOf(item.loginId),
                          String.valueOf(item.bookId)});

            // Reached only when execSQL did not throw; otherwise endTransaction in the finally
            // block rolls the update back.
            db.setTransactionSuccessful();

        } catch (Exception e) {
        } finally {
            if (db != null) db.endTransaction();
        }
        // Returned whether or not a row changed: an UPDATE that matches no row is not an error,
        // and a rolled-back update returns the count too.
        return pages;
    }

    // update spine records
    public int updateSpinePages(SpineItem item, int nSpineDistance, int nPage,
                                int nScreenWidth, int nScreenHeight, int epubFormat) {
        // Same write as computeSpinePages, but with nPage given by the caller instead of measured,
        // and nPage is returned as passed.
        SQLiteDatabase db = DbHelper.getInstance(this.context);
        try {
            db.beginTransaction();

            db.execSQL(
                  " UPDATE SPINE_LIST SET "
                  + "    TOTAL_PAGE = " + nPage + " "
                  + "   ,DISTANCE_PAGE = " + nSpineDistance + " "
                  + "   ,COMPLETE_YN = 'Y' "
                  + " WHERE COMPANY_ID = ? "
                  + " AND   LOGIN_ID = ? "
                  + " AND   BOOK_ID = ? "
                  + " AND   SCREEN_ORIENTATION = " + item.screenOrientation + " "
                  + " AND   PAGE_SPREAD = " + item.pageSpread + " "
                  + " AND   FONT_SIZE = " + item.fontSize + " "
                  + " AND   LINE_HEIGHT = " + item.lineHeight + " "
                  + " AND   FONT_TYPE = " + item.fontType + " "
                  + " AND   TEXT_ALIGN = " + item.textAlign + " "
                  + " AND   SPINE_INDEX = " + item.spineIndex + "  AND\t " + "EPUB_FORMAT = " + epubFormat + " ",
                  new Object[]{String.valueOf(item.companyId), String.valueOf(item.loginId),
                          String.valueOf(item.bookId)});

            // Without this line endTransaction discards the update, which is what happens whenever
            // execSQL throws.
            db.setTransactionSuccessful();

        } catch (Exception e) {
        } finally {
            if (db != null) db.endTransaction();
        }
        return nPage;
    }

    // mark an unfinished spine complete with a single page
    public void markSpineComplete(SpineItem item, int nSpineDistance) {
        // The context supplies only the database here, since nothing is measured.
        SQLiteDatabase db = DbHelper.getInstance(this.context);
        // completeYn must be non-null, since equals is called on it before the try; a row already
        // 'Y' keeps its real page count instead of being reset to 1.
        if (item.completeYn.equals("Y")) return;

        try {
            db.beginTransaction();

            // Forces TOTAL_PAGE to 1 so the spine still counts as one page in the running
            // distance: with nSpineDistance 40 the next spine's querySpineDistance returns 41. The
            // WHERE has no EPUB_FORMAT term, so the matching row in every format of this layout is
            // updated.
            db.execSQL(
                  " UPDATE SPINE_LIST SET "
                  + "    TOTAL_PAGE = 1 "
                  + "   ,DISTANCE_PAGE = " + nSpineDistance + " "
                  + "   ,COMPLETE_YN = 'Y' "
                  + " WHERE COMPANY_ID = ? "
                  + " AND   LOGIN_ID = ? "
                  + " AND   BOOK_ID = ? "
                  + " AND   SCREEN_ORIENTATION = " + item.screenOrientation + " "
                  + " AND   PAGE_SPREAD = " + item.pageSpread + " "
                  + " AND   FONT_SIZE = " + item.fontSize + " "
                  + " AND   LINE_HEIGHT = " + item.lineHeight + " "
                  + " AND   FONT_TYPE = " + item.fontType + " "
                  + " AND   TEXT_ALIGN = " + item.textAlign + " "
                  + " AND   SPINE_INDEX = " + item.spineIndex + " ",
                  new Object[]{String.valueOf(item.companyId), String.valueOf(item.loginId),
                          String.valueOf(item.bookId)});

            db.setTransactionSuccessful();

        } catch (Exception e) {
        } finally {
            if (db != null) db.endTransaction();
        }
    }

    /**
     * Measures and stores the page count like computeSpinePages, but skips items already marked
     * 'Y' and returns nothing, so the count is only available from SPINE_LIST afterwards.
     */
    public void updateSpinePagesFromText(SpineItem item, int nSpineDistance, final String[] spineText,
                                         int nScreenWidth, int nScreenHeight, int epubFormat) {
        SQLiteDatabase db = DbHelper.getInstance(this.context);
        // Checked before measuring, so a completed spine costs no layout work; a null completeYn
        // throws here, outside the try.
        if (item.completeYn.equals("Y")) return;

        int pages = ReaderUtil.calcPageCountFor(spineText[0], nScreenWidth, nScreenHeight, epubFormat,
                PreferenceStore.getPageConfig(this.context), DeviceUtils.getOrientationBySize(this.context));

        try {
            db.beginTransaction();

            db.execSQL(
                  " UPDATE SPINE_LIST SET "
                  + "    TOTAL_PAGE = " + pages + " "
                  + "   ,DISTANCE_PAGE = " + nSpineDistance + " "
                  + "   ,COMPLETE_YN = 'Y' "
                  + " WHERE COMPANY_ID = ? "
                  + " AND   LOGIN_ID = ? "
                  + " AND   BOOK_ID = ? "
                  + " AND   SCREEN_ORIENTATION = " + item.screenOrientation + " "
                  + " AND   PAGE_SPREAD = " + item.pageSpread + " "
                  + " AND   FONT_SIZE = " + item.fontSize + " "
                  + " AND   LINE_HEIGHT = " + item.lineHeight + " "
                  + " AND   FONT_TYPE = " + item.fontType + " "
                  + " AND   TEXT_ALIGN = " + item.textAlign + " "
                  + " AND   SPINE_INDEX = " + item.spineIndex + "  AND\t " + "EPUB_FORMAT = " + epubFormat + " ",
                  new Object[]{String.valueOf(item.companyId), String.valueOf(item.loginId),
                          String.valueOf(item.bookId)});

            db.setTransactionSuccessful();

        } catch (Exception e) {
        } finally {
            if (db != null) db.endTransaction();
        }
    }

    // update tocList
    public void markTocComplete(final ArrayList tocList, int distancePage) {
        SQLiteDatabase db = DbHelper.getInstance(this.context);

        // The whole list is written in one transaction, so one failing statement, including a
        // ClassCastException from an element that is not a TocEntry, rolls back every row.
        int nSize = tocList.size();

        try {
            db.beginTransaction();

            // Each entry gets PAGE 1 and the same distancePage; the key comes from the entry, with
            // COL_1 limited to '' or '1' and no EPUB_FORMAT term, so every format's row for that
            // TOC_INDEX changes.
            for (int i = 0; i < nSize; i++) {
                db.execSQL(
                      " UPDATE TOC_LIST SET "
                      + "    PAGE = 1 "
                      + "   ,DISTANCE_PAGE = " + distancePage + " "
                      + "   ,COMPLETE_YN = 'Y' "
                      + " WHERE COMPANY_ID = ? "
                      + " AND LOGIN_ID = ? "
                      + " AND BOOK_ID = ? "
                      + " AND SCREEN_ORIENTATION = " + ((TocEntry) tocList.get(i)).screenOrientation + " "
                      + " AND PAGE_SPREAD = " + ((TocEntry) tocList.get(i)).pageSpread + " "
                      + " AND FONT_SIZE = " + ((TocEntry) tocList.get(i)).fontSize + " "
                      + " AND LINE_HEIGHT = " + ((TocEntry) tocList.get(i)).lineHeight + " "
                      + " AND FONT_TYPE = " + ((TocEntry) tocList.get(i)).fontType + " "
                      + " AND TEXT_ALIGN = " + ((TocEntry) tocList.get(i)).textAlign + " "
                      + " AND (COL_1 = '' OR COL_1 = '1') "
                      + " AND TOC_INDEX = " + ((TocEntry) tocList.get(i)).tocIndex + " ",
                      new Object[]{String.valueOf(((TocEntry) tocList.get(i)).companyId),
                              String.valueOf(((TocEntry) tocList.get(i)).loginId),
                              String.valueOf(((TocEntry) tocList.get(i)).bookId)});
            }

            db.setTransactionSuccessful();

        } catch (Exception e) {
        } finally {
            if (db != null) db.endTransaction();
        }
    }

    // update tocList
    public void updateTocPages(ArrayList tocList, int nOffset, int nSpineDistance,
                                             int nScreenWidth, int nScreenHeight, int cols, int epubFormat) {
        SQLiteDatabase db = DbHelper.getInstance(context);

        int nPage;
        int nSize = tocList.size();

        try {
            // i runs from nOffset to nOffset + size - 1 but is only used through j = i - nOffset,
            // so the list is always read from index 0; nOffset 5 with three entries visits entries
            // 0, 1 and 2.
            int nLen = nOffset + nSize;

            db.beginTransaction();
            for (int i = nOffset; i < nLen; i++) {
                // Writes each entry's own page field, so callers set page before calling; every
                // entry gets the same nSpineDistance.
                nPage = ((TocEntry) tocList.get(i - nOffset)).page;
                int j = i - nOffset;
                String sqlText = " UPDATE TOC_LIST SET "
                      + "    PAGE = " + nPage + " "
                      + "   ,DISTANCE_PAGE = " + nSpineDistance + " "
                      + "   ,COMPLETE_YN = 'Y' "
                      + " WHERE COMPANY_ID = ? "
                      + " AND LOGIN_ID = ? "
                      + " AND BOOK_ID = ? "
                      + " AND SCREEN_ORIENTATION = " + ((TocEntry) tocList.get(j)).screenOrientation + " "
                      + " AND PAGE_SPREAD = " + ((TocEntry) tocList.get(j)).pageSpread + " "
                      + " AND FONT_SIZE = " + ((TocEntry) tocList.get(j)).fontSize + " "
                      + " AND LINE_HEIGHT = " + ((TocEntry) tocList.get(j)).lineHeight + " "
                      + " AND FONT_TYPE = " + ((TocEntry) tocList.get(j)).fontType + " "
                      + " AND TEXT_ALIGN = " + ((TocEntry) tocList.get(j)).textAlign + "  AND\t " + "EPUB_FORMAT = " + epubFormat + " "
                      + " AND (COL_1 = '' OR COL_1 = '1') "
                      + " AND TOC_INDEX = " + ((TocEntry) tocList.get(j)).tocIndex + " ";

                db.execSQL(sqlText, new Object[]{String.valueOf(((TocEntry) tocList.get(j)).companyId),
                        String.valueOf(((TocEntry) tocList.get(j)).loginId),
                        String.valueOf(((TocEntry) tocList.get(j)).bookId)});
            }

            // One commit covers the whole list, so a failure on any entry leaves none of them
            // updated.
            db.setTransactionSuccessful();

        } catch (Exception e) {
        } finally {
            if (db != null) db.endTransaction();
        }
    }

    // update tocList
    public void updateTocPagesFromText(final ArrayList tocList, int offset, int spineDistance, final String[] spineText,
                                       int screenWidth, int screenHeight, int epubFormat) {
        SQLiteDatabase db = DbHelper.getInstance(context);

        int textLines;
        int pages;
        int nSize = tocList.size();

        try {
            // spineText is indexed by i while entries are indexed by j = i - offset, so spineText
            // needs at least offset + size elements; offset 2 with three entries pairs
            // spineText[2], [3] and [4] with entries 0, 1 and 2.
            int nLen = offset + nSize;

            db.beginTransaction();
            for (int i = offset; i < nLen; i++) {
                // Format 3 measures against screenWidth and any other format against screenHeight;
                // parsePageCount's result is stored directly as PAGE.
                if (epubFormat == 3) {
                    textLines = ReaderUtil.parsePageCount(spineText[i], screenWidth);
                } else {
                    textLines = ReaderUtil.parsePageCount(spineText[i], screenHeight);
                }
                pages = textLines;

                int j = i - offset;
                int distance = spineDistance;
                // An entry whose src equals the empty string gets PAGE and DISTANCE_PAGE -1
                // instead; a null src throws, which rolls back every row in the batch.
                if (((TocEntry) tocList.get(j)).src.equals("")) {
                    pages = -1;
                    distance = -1;
                }
                // Matches COL_1 against the entry's own type rather than the '' or '1' pair used
                // elsewhere; loadIncompleteTocByHref is the method here that fills both src and
                // type.
                db.execSQL(
                      " UPDATE TOC_LIST SET "
                      + "    PAGE = " + pages + " "
                      + "   ,DISTANCE_PAGE = " + distance + " "
                      + "   ,COMPLETE_YN = 'Y' "
                      + " WHERE COMPANY_ID = ? "
                      + " AND LOGIN_ID = ? "
                      + " AND BOOK_ID = ? "
                      + " AND SCREEN_ORIENTATION = " + ((TocEntry) tocList.get(j)).screenOrientation + " "
                      + " AND PAGE_SPREAD = " + ((TocEntry) tocList.get(j)).pageSpread + " "
                      + " AND FONT_SIZE = " + ((TocEntry) tocList.get(j)).fontSize + " "
                      + " AND LINE_HEIGHT = " + ((TocEntry) tocList.get(j)).lineHeight + " "
                      + " AND FONT_TYPE = " + ((TocEntry) tocList.get(j)).fontType + " "
                      + " AND TEXT_ALIGN = " + ((TocEntry) tocList.get(j)).textAlign + " "
                      + " AND (COL_1 = ?) "
                      + " AND TOC_INDEX = " + ((TocEntry) tocList.get(j)).tocIndex + "  AND\t " + "EPUB_FORMAT = " + epubFormat + " ",
                      new Object[]{String.valueOf(((TocEntry) tocList.get(j)).companyId),
                              String.valueOf(((TocEntry) tocList.get(j)).loginId),
                              String.valueOf(((TocEntry) tocList.get(j)).bookId),
                              String.valueOf(((TocEntry) tocList.get(j)).type)});
            }

            // Committed only after every entry is written, so the batch is applied completely or
            // not at all.
            db.setTransactionSuccessful();

        } catch (Exception e) {
        } finally {
            if (db != null) db.endTransaction();
        }
    }

    /**
     * Like loadTocByHref but limited to entries still marked 'N', without the EPUB_FORMAT filter,
     * and without reading PAGE, so page is never assigned on the returned entries.
     */
    public void loadPendingTocByHref(ArrayList itemList, BookInfo curBook, int curSpineIndex, String linkId) {
        Cursor cursor = null;
        SQLiteDatabase db = DbHelper.getInstance(context);

        String query = " SELECT "
              + " TOC_INDEX, "
              + " FRAGMENT_ID "
              + " FROM TOC_LIST "
              + " WHERE COMPANY_ID = ? "
              + " AND   LOGIN_ID = ? "
              + " AND   BOOK_ID = ? "
              + " AND   SCREEN_ORIENTATION = " + curBook.screenOrientation + " "
              + " AND   PAGE_SPREAD = " + curBook.pageSpread + " "
              + " AND   FONT_SIZE = " + curBook.fontSize + " "
              + " AND   LINE_HEIGHT = " + curBook.lineHeight + " "
              + " AND   FONT_TYPE = " + curBook.fontType + " "
              + " AND   TEXT_ALIGN = " + curBook.textAlign + " "
              + " AND   HREF = ? "
              + " AND   (COL_1 = '' OR COL_1 = '1') "
              + " AND   COMPLETE_YN = 'N' "
              + " ORDER BY TOC_INDEX ";
        String[] args = {String.valueOf(curBook.companyId), String.valueOf(curBook.loginId),
                String.valueOf(curBook.bookId), String.valueOf(linkId)};

        try {
            // An empty result leaves itemList untouched; a thrown exception keeps the entries
            // already added.
            cursor = db.rawQuery(query, args);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                TocEntry tocEntry = new TocEntry();
                tocEntry.companyId = curBook.companyId;
                tocEntry.loginId = curBook.loginId;
                tocEntry.bookId = curBook.bookId;
                tocEntry.screenOrientation = curBook.screenOrientation;
                tocEntry.pageSpread = curBook.pageSpread;
                tocEntry.fontSize = curBook.fontSize;
                tocEntry.lineHeight = curBook.lineHeight;
                tocEntry.fontType = curBook.fontType;
                tocEntry.textAlign = curBook.textAlign;
                tocEntry.tocIndex = cursor.getInt(cursor.getColumnIndex("TOC_INDEX"));
                tocEntry.spineIndex = curSpineIndex;
                tocEntry.fragmentId = cursor.getString(cursor.getColumnIndex("FRAGMENT_ID"));
                itemList.add(tocEntry);
                cursor.moveToNext();
            }

        }catch(Exception e){
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Returns the unfinished TOC entries for one HREF in the current layout and format, with any
     * COL_1 value, and copies SRC and COL_1 into src and type, the fields updateTocPagesFromText
     * reads, so the list can be passed straight to it.
     */
    public void loadIncompleteTocByHref(ArrayList deList, BookInfo curBook, int curSpineIndex, String linkId) {
        Cursor cursor = null;
        SQLiteDatabase db = DbHelper.getInstance(context);
        String profile = " ";

        String query = " SELECT "
              + " TOC_INDEX, "
              + " FRAGMENT_ID, SRC, COL_1 "
              + " FROM TOC_LIST "
              + " WHERE COMPANY_ID = ? "
              + " AND   LOGIN_ID = ? "
              + " AND   BOOK_ID = ? "
              + " AND   SCREEN_ORIENTATION = " + curBook.screenOrientation + " "
              + " AND   PAGE_SPREAD = " + curBook.pageSpread + " "
              + " AND   FONT_SIZE = " + curBook.fontSize + " "
              + " AND   LINE_HEIGHT = " + curBook.lineHeight + " "
              + " AND   FONT_TYPE = " + curBook.fontType + " "
              + " AND   TEXT_ALIGN = " + curBook.textAlign + " "
              + " AND	" + profile + "EPUB_FORMAT = " + curBook.epubFormat + " "
              + " AND   HREF = ? "
              + " AND   COMPLETE_YN = 'N' "
              + " ORDER BY TOC_INDEX ";
        String[] args = {String.valueOf(curBook.companyId), String.valueOf(curBook.loginId),
                String.valueOf(curBook.bookId), String.valueOf(linkId)};

        try {
            cursor = db.rawQuery(query, args);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                TocEntry tocEntry = new TocEntry();
                tocEntry.companyId = curBook.companyId;
                tocEntry.loginId = curBook.loginId;
                tocEntry.bookId = curBook.bookId;
                tocEntry.screenOrientation = curBook.screenOrientation;
                tocEntry.pageSpread = curBook.pageSpread;
                tocEntry.fontSize = curBook.fontSize;
                tocEntry.lineHeight = curBook.lineHeight;
                tocEntry.fontType = curBook.fontType;
                tocEntry.textAlign = curBook.textAlign;
                tocEntry.tocIndex = cursor.getInt(cursor.getColumnIndex("TOC_INDEX"));
                tocEntry.spineIndex = curSpineIndex;
                tocEntry.fragmentId = cursor.getString(cursor.getColumnIndex("FRAGMENT_ID"));
                // getString returns null for a NULL column, and updateTocPagesFromText later calls
                // equals on src.
                tocEntry.src = cursor.getString(cursor.getColumnIndex("SRC"));
                tocEntry.type = cursor.getString(cursor.getColumnIndex("COL_1"));
                deList.add(tocEntry);
                cursor.moveToNext();
            }

        } catch (Exception e) {

        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Moves a spine row between the 'Y' and 'M' states; the two flags choose the direction, and
     * the row's current value must match for anything to change.
     */
    public void setSpineCompleteFlag(SpineItem item, int epubFormat, boolean isCurSpineMarked, boolean isParamMarked) {
        String stat = "";
        // Only two transitions exist: marked now but not in the parameter writes 'M' over a 'Y'
        // row; not marked now but marked in the parameter writes 'Y' over an 'M' row. When the
        // flags agree the method returns before any transaction starts.
        if (isCurSpineMarked == true && isParamMarked == false) {
            stat = "M";
        } else if (isCurSpineMarked == false && isParamMarked == true) {
            stat = "Y";
        } else {
            return;
        }

        SQLiteDatabase db = DbHelper.getInstance(this.context);

        try {
            db.beginTransaction();

            // The COMPLETE_YN guard means a spine still 'N' is never flagged, and repeating a call
            // changes nothing the second time because the row no longer holds the expected old
            // value.
            db.execSQL(
                  " UPDATE SPINE_LIST SET "
                  + "   COMPLETE_YN = '" + stat + "' "
                  + " WHERE COMPANY_ID = ? "
                  + " AND   LOGIN_ID = ? "
                  + " AND   BOOK_ID = ? "
                  + " AND   SCREEN_ORIENTATION = " + item.screenOrientation + " "
                  + " AND   PAGE_SPREAD = " + item.pageSpread + " "
                  + " AND   FONT_SIZE = " + item.fontSize + " "
                  + " AND   LINE_HEIGHT = " + item.lineHeight + " "
                  + " AND   FONT_TYPE = " + item.fontType + " "
                  + " AND   TEXT_ALIGN = " + item.textAlign + " "
                  + " AND	" + "EPUB_FORMAT = " + epubFormat + " "
                  + " AND   SPINE_INDEX = " + item.spineIndex + " "
                  + " AND   COMPLETE_YN = '" + ((stat.equals("M")) ? "Y" : "M") + "' ",
                  new Object[]{String.valueOf(item.companyId), String.valueOf(item.loginId),
                          String.valueOf(item.bookId)});

            // As in the other updates, an exception skips this line and endTransaction rolls the
            // flag change back.
            db.setTransactionSuccessful();

        } catch (Exception e) {
        } finally {
            if (db != null) db.endTransaction();
        }
    }
}
