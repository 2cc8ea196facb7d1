/*
 * Loads, saves and builds the stored data for one book in the reader's SQLite database.
 * parseBookKey reads a BOOK_LIST row into a BookInfo, and setPosition and applyStatus write the
 * reading position and layout settings back to that row. prepareBook parses the book's package,
 * navigation and media-overlay files and fills SPINE_LIST, TOC_LIST and SMIL_LIST inside a single
 * transaction. getCurrentSpine checks whether any spine, bookmark or pen rows for the current
 * layout are still incomplete. All methods take the shared database from DbHelper.getInstance and
 * match rows on the company, login and book id carried by the BookInfo.
 */
package com.calrovio.epub.reader.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.MediaFragment;
import com.calrovio.epub.reader.model.NavPoint2;
import com.calrovio.epub.reader.model.SpineItem;
import com.calrovio.epub.reader.model.TocEntry;
import com.calrovio.epub.reader.opf.OpfParser;
import com.calrovio.epub.reader.opf.SmilParser;
import com.calrovio.epub.reader.opf.SmilTimingParser;
import com.calrovio.epub.reader.opf.TocParser;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Final subclass of SpineDao that overrides its book-level operations; the inherited context field
 * is what every method passes to DbHelper and PreferenceStore.
 */
public final class BookDao extends SpineDao {
    public BookDao(Context context) {
        super(context);
    }

    /**
     * Builds a BookInfo from the one BOOK_LIST row for bookId under the current company, and
     * returns it even when no row matches or the read fails. In those cases the object keeps
     * whatever the BookInfo constructor set, plus any fields copied before an exception stopped
     * the read.
     */
    @Override
    public BookInfo parseBookKey(String bookId) {
        Cursor cursor = null;
        SQLiteDatabase db = DbHelper.getInstance(context);
        BookInfo info = new BookInfo();
        // The CASE swaps in EPUB_IMPORT_FILE_NAME only when TITLE is exactly ''; a NULL TITLE
        // compares as unknown, so NULL is returned unchanged. LOGIN_ID may match either the stored
        // login or a second, fixed value produced by DrmUtil.encryptText, so rows saved under
        // either id are found.
        String query = " SELECT  COMPANY_ID, LOGIN_ID, BOOK_ID, EPUB_DIR, EPUB_FILE_NAME, OPF_DIR, OPF_NAME, TOC_NAME, CREATOR " + "        ,CASE WHEN TITLE = '' THEN EPUB_IMPORT_FILE_NAME ELSE TITLE END AS TITLE " + "        ,LANGUAGE ,DRM_ID, DRM_VERSION, COVER_CONTENT, COVER_IMG " + "        ,NOW_EPUB_FORMAT, NOW_SCREEN_ORIENTATION, NOW_PAGE_SPREAD " + "        ,NOW_SPINE_INDEX, NOW_SPINE_PAGE, NOW_FONT_SIZE " + "        ,NOW_LINE_HEIGHT, NOW_FONT_TYPE, NOW_TEXT_ALIGN " + "        ,ANCHORNODE_ID, ANCHOROFFSET_VALUE " + "        ,FOCUSNODE_ID, FOCUSOFFSET_VALUE " + "        ,COL_2 ,COL_3 " + " FROM BOOK_LIST " + " WHERE COMPANY_ID = ? " + " AND (LOGIN_ID = ? OR LOGIN_ID = ?) " + " AND BOOK_ID = ? ";
        try {
            // The arguments bind in the order the placeholders appear: company id, the two login
            // candidates, then the book id. String.valueOf turns a null bookId into the text
            // "null", which then simply matches no row.
            cursor = db.rawQuery(query, new String[]{
                    String.valueOf(PreferenceStore.getCompanyId(context)),
                    String.valueOf(PreferenceStore.getLoginId(context)),
                    String.valueOf(DrmUtil.encryptText("calrovio user")),
                    String.valueOf(bookId)});
            // Only the first row is read. Without an ORDER BY, SQLite does not define which row
            // comes first when rows exist under both login ids.
            cursor.moveToFirst();
            // An empty result puts the cursor after the last row at once, so this test skips every
            // copy below and leaves info unfilled.
            if (!cursor.isAfterLast()) {
                info.companyId = cursor.getString(cursor.getColumnIndex("COMPANY_ID"));
                // The stored LOGIN_ID is copied, not the preference value. Later writes that match
                // LOGIN_ID exactly, such as setPosition, therefore hit the row that was actually
                // found here.
                info.loginId = cursor.getString(cursor.getColumnIndex("LOGIN_ID"));
                info.bookId = cursor.getString(cursor.getColumnIndex("BOOK_ID"));
                info.filePath = cursor.getString(cursor.getColumnIndex("EPUB_DIR"));
                info.epubFileName = cursor.getString(cursor.getColumnIndex("EPUB_FILE_NAME"));
                info.opfDir = cursor.getString(cursor.getColumnIndex("OPF_DIR"));
                info.opfName = cursor.getString(cursor.getColumnIndex("OPF_NAME"));
                info.tocName = cursor.getString(cursor.getColumnIndex("TOC_NAME"));
                info.creator = cursor.getString(cursor.getColumnIndex("CREATOR"));
                info.title = cursor.getString(cursor.getColumnIndex("TITLE"));
                info.language = cursor.getString(cursor.getColumnIndex("LANGUAGE"));
                info.drmId = cursor.getString(cursor.getColumnIndex("DRM_ID"));
                info.drmVersion = cursor.getString(cursor.getColumnIndex("DRM_VERSION"));
                info.coverId = cursor.getString(cursor.getColumnIndex("COVER_CONTENT"));
                info.coverImg = cursor.getString(cursor.getColumnIndex("COVER_IMG"));
                info.epubFormat = cursor.getInt(cursor.getColumnIndex("NOW_EPUB_FORMAT"));
                info.screenOrientation = cursor.getInt(cursor.getColumnIndex("NOW_SCREEN_ORIENTATION"));
                info.pageSpread = cursor.getInt(cursor.getColumnIndex("NOW_PAGE_SPREAD"));
                int spineIndex = cursor.getInt(cursor.getColumnIndex("NOW_SPINE_INDEX"));
                // A negative stored spine index is clamped to 0 so callers always get a usable
                // index into the spine; for example, -1 becomes 0, while 5 stays 5.
                info.spineIndex = spineIndex < 0 ? 0 : spineIndex;
                info.page = cursor.getInt(cursor.getColumnIndex("NOW_SPINE_PAGE"));
                info.fontSize = cursor.getInt(cursor.getColumnIndex("NOW_FONT_SIZE"));
                info.lineHeight = cursor.getInt(cursor.getColumnIndex("NOW_LINE_HEIGHT"));
                info.fontType = cursor.getInt(cursor.getColumnIndex("NOW_FONT_TYPE"));
                info.textAlign = cursor.getInt(cursor.getColumnIndex("NOW_TEXT_ALIGN"));
                info.anchorNodeId = cursor.getString(cursor.getColumnIndex("ANCHORNODE_ID"));
                info.anchorOffsetValue = cursor.getInt(cursor.getColumnIndex("ANCHOROFFSET_VALUE"));
                info.focusNodeId = cursor.getString(cursor.getColumnIndex("FOCUSNODE_ID"));
                info.focusOffsetValue = cursor.getInt(cursor.getColumnIndex("FOCUSOFFSET_VALUE"));
                info.col2 = cursor.getString(cursor.getColumnIndex("COL_2"));
                info.col3 = cursor.getString(cursor.getColumnIndex("COL_3"));
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                // Closed in finally so the cursor is released on the normal path, the empty path
                // and the exception path alike.
                cursor.close();
            }
        }
        return info;
    }

    /**
     * Saves the reader's place and layout settings to the book's BOOK_LIST row, marks the row
     * unsent with SEND_YN 'N', and stamps READ_DATE with ReaderUtil.currentTimestampUtc.
     */
    @Override
    public void setPosition(BookInfo bookInfo, int page, int totalPage) {
        SQLiteDatabase db = DbHelper.getInstance(context);
        try {
            db.beginTransaction();
            // With no total page count, the page is stored as 0, so NOW_PAGE never holds a page
            // beyond a zero total; for example, page 7 with totalPage 0 is written as NOW_PAGE 0.
            if (totalPage == 0) {
                page = 0;
            }

            // The anchor and focus node ids are reset to '0', and both offsets to 0, each time
            // this runs. Only the WHERE values are bound parameters; the numbers and the timestamp
            // are placed into the SQL text directly.
            db.execSQL(" UPDATE BOOK_LIST SET" + "    READ_DATE = '" + ReaderUtil.currentTimestampUtc() + "'" + "   ,NOW_PAGE = " + page + "   ,NOW_TOTAL_PAGE = " + totalPage + "   ,SEND_YN = 'N'" + "   ,NOW_EPUB_FORMAT = " + bookInfo.epubFormat + "   ,NOW_SCREEN_ORIENTATION = " + bookInfo.screenOrientation + "   ,NOW_PAGE_SPREAD = " + bookInfo.pageSpread + "   ,NOW_SPINE_INDEX = " + bookInfo.spineIndex + "   ,NOW_SPINE_PAGE = " + bookInfo.page + "   ,NOW_FONT_SIZE = " + bookInfo.fontSize + "   ,NOW_LINE_HEIGHT = " + bookInfo.lineHeight + "   ,NOW_FONT_TYPE = " + bookInfo.fontType + "   ,NOW_TEXT_ALIGN = " + bookInfo.textAlign + "   ,ANCHORNODE_ID = '0'" + "   ,ANCHOROFFSET_VALUE = 0" + "   ,FOCUSNODE_ID = '0'" + "   ,FOCUSOFFSET_VALUE = 0" + " WHERE COMPANY_ID = ?" + " AND LOGIN_ID = ?" + " AND BOOK_ID = ? ",
                    new Object[]{String.valueOf(bookInfo.companyId), String.valueOf(bookInfo.loginId), String.valueOf(bookInfo.bookId)});
            // Without this call, endTransaction in finally rolls the update back. An exception
            // thrown by execSQL skips it, and the catch block discards that exception.
            db.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
    }

    /**
     * Parses the book's OPF, TOC and SMIL data and stores them in SPINE_LIST, TOC_LIST and SMIL_LIST.
     */
    @Override
    public void prepareBook(BookInfo bookInfo, Context ctx) {
        // result tracks the outcome of the inserts: 0 means nothing was inserted, 1 means the last
        // insert succeeded, and -1 means an insert failed. Only a positive value commits the
        // transaction.
        int result = 0;
        SQLiteDatabase database = DbHelper.getInstance(context);
        // All three InsertHelpers work on the same database handle, so their inserts all fall
        // inside the one transaction opened further down. They are closed in finally.
        DatabaseUtils.InsertHelper spineHelper = new DatabaseUtils.InsertHelper(database, "SPINE_LIST");
        DatabaseUtils.InsertHelper tocHelper = new DatabaseUtils.InsertHelper(database, "TOC_LIST");
        DatabaseUtils.InsertHelper smilHelper = new DatabaseUtils.InsertHelper(database, "SMIL_LIST");
        // This flag makes finally call endTransaction only when beginTransaction was actually
        // reached. An exception during the BOOK_LIST read or during parsing leaves no transaction
        // to end.
        boolean transactionStarted = false;
        Cursor cursor = null;
        // Empty strings are the defaults handed to the parsers when the BOOK_LIST row is missing.
        String epubFileName = "";
        String opfDir = "";
        String opfName = "";
        String tocName = "";
        String drmId = "";
        String drmVersion = "";
        try {
            // File names and DRM values are read fresh from BOOK_LIST rather than taken from
            // bookInfo; only the three ids in bookInfo select the row.
            cursor = database.rawQuery(" SELECT  EPUB_FILE_NAME, OPF_DIR, OPF_NAME, TOC_NAME, DRM_ID, DRM_VERSION " + " FROM BOOK_LIST " + " WHERE COMPANY_ID = ? " + " AND LOGIN_ID = ? " + " AND BOOK_ID = ? ",
                    new String[]{String.valueOf(bookInfo.companyId), String.valueOf(bookInfo.loginId), String.valueOf(bookInfo.bookId)});
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                epubFileName = cursor.getString(cursor.getColumnIndex("EPUB_FILE_NAME"));
                opfDir = cursor.getString(cursor.getColumnIndex("OPF_DIR"));
                opfName = cursor.getString(cursor.getColumnIndex("OPF_NAME"));
                tocName = cursor.getString(cursor.getColumnIndex("TOC_NAME"));
                drmId = cursor.getString(cursor.getColumnIndex("DRM_ID"));
                drmVersion = cursor.getString(cursor.getColumnIndex("DRM_VERSION"));
            }
            OpfParser opfParser = new OpfParser();
            // The parser keeps the parsed spine in opfParser.spine, which the SMIL parsers and
            // every TOC spine lookup below all use. The boolean result decides whether anything is
            // inserted at all.
            boolean spineLoaded = opfParser.loadSpine(opfDir, opfName,
                    bookInfo.epubFormat,
                    epubFileName, drmId, drmVersion, ctx);
            TocParser tocParser = new TocParser();
            // The result of loadToc is not checked; the sections below only look at whether each
            // of its lists is empty.
            tocParser.loadToc(opfDir, tocName, epubFileName, drmId,
                    drmVersion, ctx);
            // Raw list that the SMIL parsers fill with MediaFragment objects and that the SMIL
            // insert loop casts back.
            ArrayList smilList = new ArrayList();
            boolean smilParsed = false;
            // SMIL data is only parsed when none is stored for the book yet
            if (new SmilDao(context).countSmilEntries(bookInfo.companyId, bookInfo.loginId, bookInfo.bookId) == 0) {
                // Which parser runs depends only on epubFormat: values above 3 use SmilParser, and
                // any other value uses SmilTimingParser. Both receive the same arguments and fill
                // the same list.
                if (bookInfo.epubFormat > 3) {
                    smilParsed = new SmilParser().parseAll(opfDir, opfParser.spine, epubFileName, drmId, drmVersion, ctx, smilList);
                } else {
                    smilParsed = new SmilTimingParser().parseAll(opfDir, opfParser.spine, epubFileName, drmId, drmVersion, ctx, smilList);
                }
            }
            // Parsing is finished before the transaction opens, so the transaction covers only the
            // inserts into SPINE_LIST, TOC_LIST and SMIL_LIST.
            database.beginTransaction();
            transactionStarted = true;
            if (spineLoaded) {
                // Column positions are looked up once per table and reused for every row in the
                // loop.
                int columnIndex = spineHelper.getColumnIndex("COMPANY_ID");
                int columnIndex1 = spineHelper.getColumnIndex("LOGIN_ID");
                int columnIndex2 = spineHelper.getColumnIndex("BOOK_ID");
                int columnIndex3 = spineHelper.getColumnIndex("SCREEN_ORIENTATION");
                int columnIndex4 = spineHelper.getColumnIndex("PAGE_SPREAD");
                int columnIndex5 = spineHelper.getColumnIndex("FONT_SIZE");
                int columnIndex6 = spineHelper.getColumnIndex("LINE_HEIGHT");
                int columnIndex7 = spineHelper.getColumnIndex("FONT_TYPE");
                int columnIndex8 = spineHelper.getColumnIndex("TEXT_ALIGN");
                int columnIndex9 = spineHelper.getColumnIndex("EPUB_FORMAT");
                int columnIndex10 = spineHelper.getColumnIndex("SPINE_INDEX");
                int columnIndex11 = spineHelper.getColumnIndex("OPF_DIR");
                int columnIndex12 = spineHelper.getColumnIndex("HREF");
                int columnIndex13 = spineHelper.getColumnIndex("TOTAL_PAGE");
                int columnIndex14 = spineHelper.getColumnIndex("DISTANCE_PAGE");
                // One SPINE_LIST row per spine item, each tagged with the book ids and the current
                // layout settings. getCurrentSpine later filters these rows on those same layout
                // columns.
                Iterator iterator = opfParser.spine.iterator();
                while (iterator.hasNext()) {
                    SpineItem spineItem = (SpineItem) iterator.next();
                    spineHelper.prepareForInsert();
                    spineHelper.bind(columnIndex, bookInfo.companyId);
                    spineHelper.bind(columnIndex1, bookInfo.loginId);
                    spineHelper.bind(columnIndex2, bookInfo.bookId);
                    spineHelper.bind(columnIndex3, bookInfo.screenOrientation);
                    spineHelper.bind(columnIndex4, bookInfo.pageSpread);
                    spineHelper.bind(columnIndex5, bookInfo.fontSize);
                    spineHelper.bind(columnIndex6, bookInfo.lineHeight);
                    spineHelper.bind(columnIndex7, bookInfo.fontType);
                    spineHelper.bind(columnIndex8, bookInfo.textAlign);
                    spineHelper.bind(columnIndex9, bookInfo.epubFormat);
                    spineHelper.bind(columnIndex10, spineItem.spineIndex);
                    spineHelper.bind(columnIndex11, opfDir);
                    // Only the "%20" escape is turned back into a space; any other percent-escape
                    // is stored as it appears.
                    spineHelper.bind(columnIndex12, spineItem.href.replace("%20", " "));
                    // TOTAL_PAGE and DISTANCE_PAGE both start at 0 for every new spine row.
                    spineHelper.bind(columnIndex13, 0);
                    spineHelper.bind(columnIndex14, 0);
                    // execute returns the new row id, or a value below 1 on failure. On failure
                    // the loop stops, and clearing spineLoaded skips every later section, so the
                    // whole transaction rolls back, including spine rows already inserted.
                    if (spineHelper.execute() < 1L) {
                        result = -1;
                        spineLoaded = false;
                        break;
                    } else {
                        result = 1;
                    }
                }
            }

            // The navigation TOC, landmarks, page list and list of illustrations are written to
            // TOC_LIST in four blocks that share the same columns. Only the COL_1 tag sets them
            // apart: 1, 2, 3 or 4. Each block runs only if no earlier insert failed.
            if (spineLoaded && tocParser.toc.size() > 0) {
                int columnIndex = tocHelper.getColumnIndex("COMPANY_ID");
                int columnIndex1 = tocHelper.getColumnIndex("LOGIN_ID");
                int columnIndex2 = tocHelper.getColumnIndex("BOOK_ID");
                int columnIndex3 = tocHelper.getColumnIndex("SCREEN_ORIENTATION");
                int columnIndex4 = tocHelper.getColumnIndex("PAGE_SPREAD");
                int columnIndex5 = tocHelper.getColumnIndex("FONT_SIZE");
                int columnIndex6 = tocHelper.getColumnIndex("LINE_HEIGHT");
                int columnIndex7 = tocHelper.getColumnIndex("FONT_TYPE");
                int columnIndex8 = tocHelper.getColumnIndex("TEXT_ALIGN");
                int columnIndex9 = tocHelper.getColumnIndex("EPUB_FORMAT");
                int columnIndex10 = tocHelper.getColumnIndex("TOC_INDEX");
                int columnIndex11 = tocHelper.getColumnIndex("SPINE_INDEX");
                int columnIndex12 = tocHelper.getColumnIndex("TEXT");
                int columnIndex13 = tocHelper.getColumnIndex("SRC");
                int columnIndex14 = tocHelper.getColumnIndex("HREF");
                int columnIndex15 = tocHelper.getColumnIndex("FRAGMENT_ID");
                int columnIndex16 = tocHelper.getColumnIndex("PLAY_ORDER");
                int columnIndex17 = tocHelper.getColumnIndex("DEPTH");
                int columnIndex18 = tocHelper.getColumnIndex("COL_1");
                Iterator tocIterator = tocParser.toc.iterator();
                while (tocIterator.hasNext()) {
                    TocEntry tocEntry = (TocEntry) tocIterator.next();
                    tocHelper.prepareForInsert();
                    tocHelper.bind(columnIndex, bookInfo.companyId);
                    tocHelper.bind(columnIndex1, bookInfo.loginId);
                    tocHelper.bind(columnIndex2, bookInfo.bookId);
                    tocHelper.bind(columnIndex3, bookInfo.screenOrientation);
                    tocHelper.bind(columnIndex4, bookInfo.pageSpread);
                    tocHelper.bind(columnIndex5, bookInfo.fontSize);
                    tocHelper.bind(columnIndex6, bookInfo.lineHeight);
                    tocHelper.bind(columnIndex7, bookInfo.fontType);
                    tocHelper.bind(columnIndex8, bookInfo.textAlign);
                    tocHelper.bind(columnIndex9, bookInfo.epubFormat);
                    // The spine lookup works on the value ReaderUtil.stripFragment returns for
                    // src. FRAGMENT_ID stores ReaderUtil.extractFragment of the same src.
                    String href = ReaderUtil.stripFragment(tocEntry.src);
                    int spineIndex = 0;

                    // find the spine item whose file name matches the entry's target
                    while (true) {
                        // No spine item matched, so the entry is stored with SPINE_INDEX -1, and
                        // HREF keeps the value taken from src.
                        if (spineIndex >= opfParser.spine.size()) {
                            spineIndex = -1;
                            break;
                        }

                        // Matching compares bare file names and ignores folders. For example,
                        // spine href "OEBPS/Text/ch01.xhtml" and target "../Text/ch01.xhtml" both
                        // give "ch01.xhtml" and match. The first spine item with that name wins,
                        // so two files with the same name in different folders both resolve to the
                        // earlier one.
                        File spineFile = new File(((SpineItem) opfParser.spine.get(spineIndex)).href);
                        File targetFile = new File(href);
                        if (spineFile.getName().equals(targetFile.getName())) {
                            // On a match, HREF takes the spine item's own path instead of the
                            // TOC's relative path, so TOC rows and SPINE_LIST rows carry the same
                            // href text.
                            href = ((SpineItem) opfParser.spine.get(spineIndex)).href;
                            break;
                        }

                        ++spineIndex;
                    }

                    // SPINE_INDEX stores the position in opfParser.spine where the match was
                    // found, not spineItem.spineIndex. The two agree only if the parser numbers
                    // items by their list position.
                    tocHelper.bind(columnIndex11, spineIndex);
                    tocHelper.bind(columnIndex10, tocEntry.tocIndex);
                    tocHelper.bind(columnIndex12, tocEntry.text);
                    tocHelper.bind(columnIndex13, tocEntry.src);
                    tocHelper.bind(columnIndex14, href.replace("%20", " "));
                    tocHelper.bind(columnIndex15, ReaderUtil.extractFragment(tocEntry.src));
                    tocHelper.bind(columnIndex16, tocEntry.playOrder);
                    tocHelper.bind(columnIndex17, tocEntry.depth);
                    // Tag 1 marks these rows as entries from the main TOC list.
                    tocHelper.bind(columnIndex18, "1");
                    // A failed TOC insert clears spineLoaded as well, which stops the landmark,
                    // page-list, illustration and SMIL blocks and leaves result at -1, so nothing
                    // is committed.
                    if (tocHelper.execute() < 1L) {
                        result = -1;
                        spineLoaded = false;
                        break;
                    }
                    result = 1;
                }
            }

            // Landmark entries go through the same spine lookup and columns as the TOC block
            // above.
            if (spineLoaded && tocParser.landmarks.size() > 0) {
                int columnIndex = tocHelper.getColumnIndex("COMPANY_ID");
                int columnIndex1 = tocHelper.getColumnIndex("LOGIN_ID");
                int columnIndex2 = tocHelper.getColumnIndex("BOOK_ID");
                int columnIndex3 = tocHelper.getColumnIndex("SCREEN_ORIENTATION");
                int columnIndex4 = tocHelper.getColumnIndex("PAGE_SPREAD");
                int columnIndex5 = tocHelper.getColumnIndex("FONT_SIZE");
                int columnIndex6 = tocHelper.getColumnIndex("LINE_HEIGHT");
                int columnIndex7 = tocHelper.getColumnIndex("FONT_TYPE");
                int columnIndex8 = tocHelper.getColumnIndex("TEXT_ALIGN");
                int columnIndex9 = tocHelper.getColumnIndex("EPUB_FORMAT");
                int columnIndex10 = tocHelper.getColumnIndex("TOC_INDEX");
                int columnIndex11 = tocHelper.getColumnIndex("SPINE_INDEX");
                int columnIndex12 = tocHelper.getColumnIndex("TEXT");
                int columnIndex13 = tocHelper.getColumnIndex("SRC");
                int columnIndex14 = tocHelper.getColumnIndex("HREF");
                int columnIndex15 = tocHelper.getColumnIndex("FRAGMENT_ID");
                int columnIndex16 = tocHelper.getColumnIndex("PLAY_ORDER");
                int columnIndex17 = tocHelper.getColumnIndex("DEPTH");
                int columnIndex18 = tocHelper.getColumnIndex("COL_1");
                Iterator tocIterator = tocParser.landmarks.iterator();
                while (tocIterator.hasNext()) {
                    TocEntry tocEntry = (TocEntry) tocIterator.next();
                    tocHelper.prepareForInsert();
                    tocHelper.bind(columnIndex, bookInfo.companyId);
                    tocHelper.bind(columnIndex1, bookInfo.loginId);
                    tocHelper.bind(columnIndex2, bookInfo.bookId);
                    tocHelper.bind(columnIndex3, bookInfo.screenOrientation);
                    tocHelper.bind(columnIndex4, bookInfo.pageSpread);
                    tocHelper.bind(columnIndex5, bookInfo.fontSize);
                    tocHelper.bind(columnIndex6, bookInfo.lineHeight);
                    tocHelper.bind(columnIndex7, bookInfo.fontType);
                    tocHelper.bind(columnIndex8, bookInfo.textAlign);
                    tocHelper.bind(columnIndex9, bookInfo.epubFormat);
                    String href = ReaderUtil.stripFragment(tocEntry.src);
                    int spineIndex = 0;

                    // Same file-name search as in the TOC block: the first match wins, and no
                    // match gives -1.
                    while (true) {
                        if (spineIndex >= opfParser.spine.size()) {
                            spineIndex = -1;
                            break;
                        }

                        File spineFile = new File(((SpineItem) opfParser.spine.get(spineIndex)).href);
                        File targetFile = new File(href);
                        if (spineFile.getName().equals(targetFile.getName())) {
                            href = ((SpineItem) opfParser.spine.get(spineIndex)).href;
                            break;
                        }

                        ++spineIndex;
                    }

                    tocHelper.bind(columnIndex11, spineIndex);
                    tocHelper.bind(columnIndex10, tocEntry.tocIndex);
                    tocHelper.bind(columnIndex12, tocEntry.text);
                    tocHelper.bind(columnIndex13, tocEntry.src);
                    tocHelper.bind(columnIndex14, href.replace("%20", " "));
                    tocHelper.bind(columnIndex15, ReaderUtil.extractFragment(tocEntry.src));
                    tocHelper.bind(columnIndex16, tocEntry.playOrder);
                    tocHelper.bind(columnIndex17, tocEntry.depth);
                    // Tag 2 marks landmark rows within TOC_LIST.
                    tocHelper.bind(columnIndex18, "2");
                    if (tocHelper.execute() < 1L) {
                        result = -1;
                        spineLoaded = false;
                        break;
                    }
                    result = 1;
                }
            }

            // Page-list entries use the same lookup and columns, tagged 3.
            if (spineLoaded && tocParser.pageList.size() > 0) {
                int columnIndex = tocHelper.getColumnIndex("COMPANY_ID");
                int columnIndex1 = tocHelper.getColumnIndex("LOGIN_ID");
                int columnIndex2 = tocHelper.getColumnIndex("BOOK_ID");
                int columnIndex3 = tocHelper.getColumnIndex("SCREEN_ORIENTATION");
                int columnIndex4 = tocHelper.getColumnIndex("PAGE_SPREAD");
                int columnIndex5 = tocHelper.getColumnIndex("FONT_SIZE");
                int columnIndex6 = tocHelper.getColumnIndex("LINE_HEIGHT");
                int columnIndex7 = tocHelper.getColumnIndex("FONT_TYPE");
                int columnIndex8 = tocHelper.getColumnIndex("TEXT_ALIGN");
                int columnIndex9 = tocHelper.getColumnIndex("EPUB_FORMAT");
                int columnIndex10 = tocHelper.getColumnIndex("TOC_INDEX");
                int columnIndex11 = tocHelper.getColumnIndex("SPINE_INDEX");
                int columnIndex12 = tocHelper.getColumnIndex("TEXT");
                int columnIndex13 = tocHelper.getColumnIndex("SRC");
                int columnIndex14 = tocHelper.getColumnIndex("HREF");
                int columnIndex15 = tocHelper.getColumnIndex("FRAGMENT_ID");
                int columnIndex16 = tocHelper.getColumnIndex("PLAY_ORDER");
                int columnIndex17 = tocHelper.getColumnIndex("DEPTH");
                int columnIndex18 = tocHelper.getColumnIndex("COL_1");
                Iterator tocIterator = tocParser.pageList.iterator();
                while (tocIterator.hasNext()) {
                    TocEntry tocEntry = (TocEntry) tocIterator.next();
                    tocHelper.prepareForInsert();
                    tocHelper.bind(columnIndex, bookInfo.companyId);
                    tocHelper.bind(columnIndex1, bookInfo.loginId);
                    tocHelper.bind(columnIndex2, bookInfo.bookId);
                    tocHelper.bind(columnIndex3, bookInfo.screenOrientation);
                    tocHelper.bind(columnIndex4, bookInfo.pageSpread);
                    tocHelper.bind(columnIndex5, bookInfo.fontSize);
                    tocHelper.bind(columnIndex6, bookInfo.lineHeight);
                    tocHelper.bind(columnIndex7, bookInfo.fontType);
                    tocHelper.bind(columnIndex8, bookInfo.textAlign);
                    tocHelper.bind(columnIndex9, bookInfo.epubFormat);
                    String href = ReaderUtil.stripFragment(tocEntry.src);
                    int spineIndex = 0;

                    // Same first-match file-name search against opfParser.spine.
                    while (true) {
                        if (spineIndex >= opfParser.spine.size()) {
                            spineIndex = -1;
                            break;
                        }

                        File spineFile = new File(((SpineItem) opfParser.spine.get(spineIndex)).href);
                        File targetFile = new File(href);
                        if (spineFile.getName().equals(targetFile.getName())) {
                            href = ((SpineItem) opfParser.spine.get(spineIndex)).href;
                            break;
                        }

                        ++spineIndex;
                    }

                    tocHelper.bind(columnIndex11, spineIndex);
                    tocHelper.bind(columnIndex10, tocEntry.tocIndex);
                    tocHelper.bind(columnIndex12, tocEntry.text);
                    tocHelper.bind(columnIndex13, tocEntry.src);
                    tocHelper.bind(columnIndex14, href.replace("%20", " "));
                    tocHelper.bind(columnIndex15, ReaderUtil.extractFragment(tocEntry.src));
                    tocHelper.bind(columnIndex16, tocEntry.playOrder);
                    tocHelper.bind(columnIndex17, tocEntry.depth);
                    // Tag 3 marks page-list rows within TOC_LIST.
                    tocHelper.bind(columnIndex18, "3");
                    if (tocHelper.execute() < 1L) {
                        result = -1;
                        spineLoaded = false;
                        break;
                    }
                    result = 1;
                }
            }

            // Entries from tocParser.loi use the same lookup and columns, tagged 4.
            if (spineLoaded && tocParser.loi.size() > 0) {
                int columnIndex = tocHelper.getColumnIndex("COMPANY_ID");
                int columnIndex1 = tocHelper.getColumnIndex("LOGIN_ID");
                int columnIndex2 = tocHelper.getColumnIndex("BOOK_ID");
                int columnIndex3 = tocHelper.getColumnIndex("SCREEN_ORIENTATION");
                int columnIndex4 = tocHelper.getColumnIndex("PAGE_SPREAD");
                int columnIndex5 = tocHelper.getColumnIndex("FONT_SIZE");
                int columnIndex6 = tocHelper.getColumnIndex("LINE_HEIGHT");
                int columnIndex7 = tocHelper.getColumnIndex("FONT_TYPE");
                int columnIndex8 = tocHelper.getColumnIndex("TEXT_ALIGN");
                int columnIndex9 = tocHelper.getColumnIndex("EPUB_FORMAT");
                int columnIndex10 = tocHelper.getColumnIndex("TOC_INDEX");
                int columnIndex11 = tocHelper.getColumnIndex("SPINE_INDEX");
                int columnIndex12 = tocHelper.getColumnIndex("TEXT");
                int columnIndex13 = tocHelper.getColumnIndex("SRC");
                int columnIndex14 = tocHelper.getColumnIndex("HREF");
                int columnIndex15 = tocHelper.getColumnIndex("FRAGMENT_ID");
                int columnIndex16 = tocHelper.getColumnIndex("PLAY_ORDER");
                int columnIndex17 = tocHelper.getColumnIndex("DEPTH");
                int columnIndex18 = tocHelper.getColumnIndex("COL_1");
                Iterator tocIterator = tocParser.loi.iterator();
                while (tocIterator.hasNext()) {
                    TocEntry tocEntry = (TocEntry) tocIterator.next();
                    tocHelper.prepareForInsert();
                    tocHelper.bind(columnIndex, bookInfo.companyId);
                    tocHelper.bind(columnIndex1, bookInfo.loginId);
                    tocHelper.bind(columnIndex2, bookInfo.bookId);
                    tocHelper.bind(columnIndex3, bookInfo.screenOrientation);
                    tocHelper.bind(columnIndex4, bookInfo.pageSpread);
                    tocHelper.bind(columnIndex5, bookInfo.fontSize);
                    tocHelper.bind(columnIndex6, bookInfo.lineHeight);
                    tocHelper.bind(columnIndex7, bookInfo.fontType);
                    tocHelper.bind(columnIndex8, bookInfo.textAlign);
                    tocHelper.bind(columnIndex9, bookInfo.epubFormat);
                    String href = ReaderUtil.stripFragment(tocEntry.src);
                    int spineIndex = 0;

                    // Same first-match file-name search against opfParser.spine.
                    while (true) {
                        if (spineIndex >= opfParser.spine.size()) {
                            spineIndex = -1;
                            break;
                        }

                        File spineFile = new File(((SpineItem) opfParser.spine.get(spineIndex)).href);
                        File targetFile = new File(href);
                        if (spineFile.getName().equals(targetFile.getName())) {
                            href = ((SpineItem) opfParser.spine.get(spineIndex)).href;
                            break;
                        }

                        ++spineIndex;
                    }

                    tocHelper.bind(columnIndex11, spineIndex);
                    tocHelper.bind(columnIndex10, tocEntry.tocIndex);
                    tocHelper.bind(columnIndex12, tocEntry.text);
                    tocHelper.bind(columnIndex13, tocEntry.src);
                    tocHelper.bind(columnIndex14, href.replace("%20", " "));
                    tocHelper.bind(columnIndex15, ReaderUtil.extractFragment(tocEntry.src));
                    tocHelper.bind(columnIndex16, tocEntry.playOrder);
                    tocHelper.bind(columnIndex17, tocEntry.depth);
                    // Tag 4 marks these rows within TOC_LIST.
                    tocHelper.bind(columnIndex18, "4");
                    if (tocHelper.execute() < 1L) {
                        result = -1;
                        spineLoaded = false;
                        break;
                    }
                    result = 1;
                }
            }

            // smilParsed stays false when SMIL rows already exist for the book, because the parse
            // was skipped. In that case this block is skipped and the stored rows are left as they
            // are.
            if (spineLoaded && smilParsed) {
                int columnIndex = smilHelper.getColumnIndex("COMPANY_ID");
                int columnIndex1 = smilHelper.getColumnIndex("LOGIN_ID");
                int columnIndex2 = smilHelper.getColumnIndex("BOOK_ID");
                int columnIndex3 = smilHelper.getColumnIndex("SMIL_INDEX");
                int columnIndex4 = smilHelper.getColumnIndex("SPINE_INDEX");
                int columnIndex5 = smilHelper.getColumnIndex("FRAGMENT_ID");
                int columnIndex6 = smilHelper.getColumnIndex("CLIP_BEGIN");
                int columnIndex7 = smilHelper.getColumnIndex("CLIP_END");
                int columnIndex8 = smilHelper.getColumnIndex("MEDIA_SRC");
                int columnIndex9 = smilHelper.getColumnIndex("TAG_NAME");
                int columnIndex10 = smilHelper.getColumnIndex("EPUB_TYPE");
                int columnIndex11 = smilHelper.getColumnIndex("DEPTH");
                Iterator smilIterator = smilList.iterator();
                while (smilIterator.hasNext()) {
                    // The parser supplies every SMIL column, including SPINE_INDEX; no spine
                    // lookup is done here, unlike the TOC blocks.
                    MediaFragment mediaFragment = (MediaFragment) smilIterator.next();
                    smilHelper.prepareForInsert();
                    smilHelper.bind(columnIndex, bookInfo.companyId);
                    smilHelper.bind(columnIndex1, bookInfo.loginId);
                    smilHelper.bind(columnIndex2, bookInfo.bookId);
                    smilHelper.bind(columnIndex3, mediaFragment.smilIndex);
                    smilHelper.bind(columnIndex4, mediaFragment.spineIndex);
                    smilHelper.bind(columnIndex5, mediaFragment.fragmentId);
                    smilHelper.bind(columnIndex6, mediaFragment.clipBegin);
                    smilHelper.bind(columnIndex7, mediaFragment.clipEnd);
                    smilHelper.bind(columnIndex8, mediaFragment.mediaSrc);
                    smilHelper.bind(columnIndex9, mediaFragment.tagName);
                    smilHelper.bind(columnIndex10, mediaFragment.epubType);
                    smilHelper.bind(columnIndex11, mediaFragment.depth);
                    // A failed SMIL insert sets result to -1, so the spine and TOC rows from this
                    // call are rolled back as well.
                    if (smilHelper.execute() < 1L) {
                        result = -1;
                        break;
                    }
                    result = 1;
                }
            }

            // A book whose spine and TOC lists are empty and that has no new SMIL data leaves
            // result at 0, so nothing is marked successful.
            if (result > 0) {
                database.setTransactionSuccessful();
            }
        } catch (Exception e) {
        } finally {
            // Cursor and helpers are released on every path, before the transaction is ended.
            if (cursor != null) {
                cursor.close();
            }

            if (spineHelper != null) {
                spineHelper.close();
            }

            if (tocHelper != null) {
                tocHelper.close();
            }

            if (smilHelper != null) {
                smilHelper.close();
            }

            // endTransaction runs on every path once beginTransaction was reached, and rolls back
            // unless setTransactionSuccessful was reached.
            if (database != null && transactionStarted) {
                database.endTransaction();
            }
        }
    }

    /**
     * Saves the position and layout like setPosition, but stores the nav point's details in the
     * anchor, focus and COL_3 columns instead of resetting them. NOW_PAGE and NOW_TOTAL_PAGE are
     * written only when totalPage is not 0.
     */
    @Override
    public void applyStatus(BookInfo bookInfo, NavPoint2 navPoint, int page, int totalPage) {
        SQLiteDatabase db = DbHelper.getInstance(context);
        try {
            db.beginTransaction();

            if (totalPage == 0) {
                page = 0;
            }

            // These values bind by position to the six placeholders: title to ANCHORNODE_ID, href
            // to FOCUSNODE_ID, text to COL_3, then the three WHERE ids. Any null among them is
            // stored as the text "null".
            Object[] args = new Object[]{
                    String.valueOf(navPoint.title),
                    String.valueOf(navPoint.href),
                    String.valueOf(navPoint.text),
                    String.valueOf(bookInfo.companyId),
                    String.valueOf(bookInfo.loginId),
                    String.valueOf(bookInfo.bookId)};

            // With a zero total, the statement leaves NOW_PAGE and NOW_TOTAL_PAGE untouched, so
            // the last saved page counts survive. The other columns match the branch below.
            if (totalPage == 0) {
                // navPoint.level goes to ANCHOROFFSET_VALUE and navPoint.index to
                // FOCUSOFFSET_VALUE. Both are placed into the SQL text, not bound.
                db.execSQL(" UPDATE BOOK_LIST SET" + "    READ_DATE = '" + ReaderUtil.currentTimestampUtc() + "'" + "   ,SEND_YN = 'N'" + "   ,NOW_EPUB_FORMAT = " + bookInfo.epubFormat + "   ,NOW_SCREEN_ORIENTATION = " + bookInfo.screenOrientation + "   ,NOW_PAGE_SPREAD = " + bookInfo.pageSpread + "   ,NOW_SPINE_INDEX = " + bookInfo.spineIndex + "   ,NOW_SPINE_PAGE = " + bookInfo.page + "   ,NOW_FONT_SIZE = " + bookInfo.fontSize + "   ,NOW_LINE_HEIGHT = " + bookInfo.lineHeight + "   ,NOW_FONT_TYPE = " + bookInfo.fontType + "   ,NOW_TEXT_ALIGN = " + bookInfo.textAlign + "   ,ANCHORNODE_ID = ?" + "   ,ANCHOROFFSET_VALUE = " + navPoint.level + "   ,FOCUSNODE_ID = ?" + "   ,FOCUSOFFSET_VALUE = " + navPoint.index + "   ,COL_3 = ?" + " WHERE COMPANY_ID = ?" + " AND LOGIN_ID = ?" + " AND BOOK_ID = ? ", args);
            } else {
                // Same update as above, plus the page and total page columns.
                db.execSQL(" UPDATE BOOK_LIST SET" + "    READ_DATE = '" + ReaderUtil.currentTimestampUtc() + "'" + "   ,NOW_PAGE = " + page + "   ,NOW_TOTAL_PAGE = " + totalPage + "   ,SEND_YN = 'N'" + "   ,NOW_EPUB_FORMAT = " + bookInfo.epubFormat + "   ,NOW_SCREEN_ORIENTATION = " + bookInfo.screenOrientation + "   ,NOW_PAGE_SPREAD = " + bookInfo.pageSpread + "   ,NOW_SPINE_INDEX = " + bookInfo.spineIndex + "   ,NOW_SPINE_PAGE = " + bookInfo.page + "   ,NOW_FONT_SIZE = " + bookInfo.fontSize + "   ,NOW_LINE_HEIGHT = " + bookInfo.lineHeight + "   ,NOW_FONT_TYPE = " + bookInfo.fontType + "   ,NOW_TEXT_ALIGN = " + bookInfo.textAlign + "   ,ANCHORNODE_ID = ?" + "   ,ANCHOROFFSET_VALUE = " + navPoint.level + "   ,FOCUSNODE_ID = ?" + "   ,FOCUSOFFSET_VALUE = " + navPoint.index + "   ,COL_3 = ?" + " WHERE COMPANY_ID = ?" + " AND LOGIN_ID = ?" + " AND BOOK_ID = ? ", args);
            }

            // Commits the update. An exception from execSQL skips this line, is discarded by the
            // catch, and the update rolls back in endTransaction.
            db.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
    }

    /**
     * Returns 1 if any spine, bookmark or pen page for the book's current layout is not yet complete, otherwise 0.
     */
    @Override
    public int getCurrentSpine(BookInfo bookInfo)
    {
        Cursor cursor = null;
        SQLiteDatabase db = DbHelper.getInstance(context);
        int cnt = 0;

        // Three SELECTs joined by UNION ALL: spine rows for this layout whose COMPLETE_YN is 'N'
        // or 'M', and undeleted bookmarks and pens that have no page row for this layout or an
        // incomplete one. The LEFT OUTER JOIN leaves the B columns NULL when no page row exists,
        // which the IS NULL test catches. LIMIT 1 applies to the whole union, so at most one row
        // comes back.
        String query = " SELECT"
                + " BOOK_ID"
                + " FROM SPINE_LIST"
                + " WHERE COMPANY_ID = ?"
                + " AND   LOGIN_ID = ?"
                + " AND   BOOK_ID = ?"
                + " AND   SCREEN_ORIENTATION = " + bookInfo.screenOrientation
                + " AND   PAGE_SPREAD = " + bookInfo.pageSpread
                + " AND   FONT_SIZE = " + bookInfo.fontSize
                + " AND   LINE_HEIGHT = " + bookInfo.lineHeight
                + " AND   FONT_TYPE = " + bookInfo.fontType
                + " AND\t  EPUB_FORMAT = " + bookInfo.epubFormat
                + " AND   TEXT_ALIGN = " + bookInfo.textAlign
                + " AND   (COMPLETE_YN = 'N' OR COMPLETE_YN = 'M')"
                + " UNION ALL"
                + " SELECT"
                + " A.BOOK_ID"
                + " FROM BOOKMARK_LIST A"
                + " LEFT OUTER JOIN BOOKMARK_PAGE_LIST B"
                + " ON  A.COMPANY_ID = B.COMPANY_ID"
                + " AND A.LOGIN_ID = B.LOGIN_ID"
                + " AND A.BOOK_ID = B.BOOK_ID"
                + " AND B.SCREEN_ORIENTATION = " + bookInfo.screenOrientation
                + " AND B.PAGE_SPREAD = " + bookInfo.pageSpread
                + " AND B.FONT_SIZE = " + bookInfo.fontSize
                + " AND B.LINE_HEIGHT = " + bookInfo.lineHeight
                + " AND B.FONT_TYPE = " + bookInfo.fontType
                + " AND B.TEXT_ALIGN = " + bookInfo.textAlign
                + " AND\tB.EPUB_FORMAT = " + bookInfo.epubFormat
                + " AND A.SPINE_INDEX = B.SPINE_INDEX"
                + " AND A.BOOKMARK_DATE = B.BOOKMARK_DATE"
                + " WHERE A.COMPANY_ID = ?"
                + " AND   A.LOGIN_ID = ?"
                + " AND   A.BOOK_ID = ?"
                + " AND   A.DELETE_YN = 'N'"
                + " AND  (B.COMPLETE_YN IS NULL OR B.COMPLETE_YN = 'N')"
                + " UNION ALL"
                + " SELECT"
                + " A.BOOK_ID"
                + " FROM PEN_LIST A"
                + " LEFT OUTER JOIN PEN_PAGE_LIST B"
                + " ON  A.COMPANY_ID = B.COMPANY_ID"
                + " AND A.LOGIN_ID = B.LOGIN_ID"
                + " AND A.BOOK_ID = B.BOOK_ID"
                + " AND B.SCREEN_ORIENTATION = " + bookInfo.screenOrientation
                + " AND B.PAGE_SPREAD = " + bookInfo.pageSpread
                + " AND B.FONT_SIZE = " + bookInfo.fontSize
                + " AND B.LINE_HEIGHT = " + bookInfo.lineHeight
                + " AND B.FONT_TYPE = " + bookInfo.fontType
                + " AND B.TEXT_ALIGN = " + bookInfo.textAlign
                + " AND\tB.EPUB_FORMAT = " + bookInfo.epubFormat
                + " AND A.SPINE_INDEX = B.SPINE_INDEX"
                + " AND A.PEN_DATE = B.PEN_DATE"
                + " WHERE A.COMPANY_ID = ?"
                + " AND   A.LOGIN_ID = ?"
                + " AND   A.BOOK_ID = ?"
                + " AND   A.DELETE_YN = 'N'"
                + " AND  (B.COMPLETE_YN IS NULL OR B.COMPLETE_YN = 'N')"
                + " LIMIT 1 OFFSET 0";

        String companyId = String.valueOf(bookInfo.companyId);
        String loginId = String.valueOf(bookInfo.loginId);
        String bookId = String.valueOf(bookInfo.bookId);

        try
        {
            // Each SELECT has its own three placeholders, so the ids are bound three times in the
            // same order.
            cursor = db.rawQuery(query, new String[]{
                    companyId, loginId, bookId,
                    companyId, loginId, bookId,
                    companyId, loginId, bookId});
            cursor.moveToFirst();

            // Any single row from any of the three SELECTs is enough to answer 1; which part
            // produced it does not matter.
            if(!cursor.isAfterLast())
            {
                cnt = 1;
                return cnt;
            }
        }
        catch (Exception e)
        {
            // A query error is reported as 0, the same answer as "all complete".
            return cnt;
        }
        finally
        {
            if(cursor != null)
            {
                cursor.close();
                // Closed in finally, so the early returns above still release the cursor.
                cursor = null;
            }
        }

        // Reached only when the query returned no rows, giving 0.
        return cnt;
    }
}
