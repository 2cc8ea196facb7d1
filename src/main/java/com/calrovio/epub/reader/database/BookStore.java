/*
 * Keeps each book's reading state in BOOK_LIST and builds the SPINE_LIST, TOC_LIST and SMIL_LIST
 * rows derived from the book's files. parseBookKey loads one stored BOOK_LIST row into a BookInfo.
 * setPosition and applyStatus write the current layout settings and reading position back to that
 * row; applyStatus also stores a selection anchor and focus taken from a NavPoint2. prepareBook
 * reads the book's file locations, runs OpfParser, TocParser and one of the two SMIL parsers, then
 * inserts their output inside one transaction. getCurrentSpine reports whether spine, bookmark or
 * pen rows still lack complete pagination for the layout held in a BookInfo.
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
import com.calrovio.epub.reader.util.ReaderUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * Book metadata + spine preparation.
 */
public final class BookStore extends SpineDao
{
    /**
     * Every method opens the database through DbHelper and reads preferences with the
     * context given here.
     */
    public BookStore(Context context)
    {
        super(context);
    }

    /**
     * Reads the stored BOOK_LIST row of the given book for the current company.
     */
    @Override
    public BookInfo parseBookKey(String bookId)
    {
        // The company comes from PreferenceStore rather than from a BookInfo, so the row read
        // belongs to whichever company id is currently stored in preferences.
        SQLiteDatabase db = DbHelper.getInstance(this.context);
        // This blank BookInfo is returned unchanged when no row matches or when the query throws
        // before any field is copied. If an exception happens partway through, the fields copied
        // so far stay set and the rest keep their defaults.
        BookInfo book = new BookInfo();
        String companyId = PreferenceStore.getCompanyId(this.context);

        Cursor cursor = null;
        // TITLE falls back to EPUB_IMPORT_FILE_NAME only when the stored title is the empty
        // string. A NULL title fails the comparison and comes back as NULL. Columns are read back
        // by name below, so each alias here must match its getColumnIndex string.
        String sql = " SELECT  COMPANY_ID, LOGIN_ID, BOOK_ID, EPUB_DIR, EPUB_FILE_NAME"
                   + " , OPF_DIR, OPF_NAME, TOC_NAME, CREATOR"
                   + " ,CASE WHEN TITLE = '' THEN EPUB_IMPORT_FILE_NAME ELSE TITLE END AS TITLE"
                   + " ,LANGUAGE ,DRM_ID, DRM_VERSION, COVER_CONTENT, COVER_IMG"
                   + " ,NOW_EPUB_FORMAT, NOW_SCREEN_ORIENTATION, NOW_PAGE_SPREAD"
                   + " ,NOW_SPINE_INDEX, NOW_SPINE_PAGE, NOW_FONT_SIZE"
                   + " ,NOW_LINE_HEIGHT, NOW_FONT_TYPE, NOW_TEXT_ALIGN"
                   + " ,ANCHORNODE_ID, ANCHOROFFSET_VALUE"
                   + " ,FOCUSNODE_ID, FOCUSOFFSET_VALUE"
                   + " ,COL_2, COL_3"
                   + " FROM BOOK_LIST"
                   + " WHERE COMPANY_ID = ?"
                   + " AND BOOK_ID = ? ";
        try
        {
            // String.valueOf turns a null id into the text "null", so the query then looks for
            // that literal value instead of failing.
            cursor = db.rawQuery(sql, new String[] { String.valueOf(companyId), String.valueOf(bookId) });

            // An empty result is detected by moving to the first row and then testing isAfterLast.
            // On an empty cursor the position lands past the end, and the method returns the blank
            // BookInfo.
            cursor.moveToFirst();

            if (cursor.isAfterLast())
            {
                return book;
            }
            // Only the first matching row is copied. Any further rows with the same company and
            // book id are ignored.
            book.companyId             = cursor.getString(cursor.getColumnIndex("COMPANY_ID"));
            book.loginId               = cursor.getString(cursor.getColumnIndex("LOGIN_ID"));
            book.bookId                = cursor.getString(cursor.getColumnIndex("BOOK_ID"));
            book.filePath              = cursor.getString(cursor.getColumnIndex("EPUB_DIR"));
            book.epubFileName          = cursor.getString(cursor.getColumnIndex("EPUB_FILE_NAME"));
            book.opfDir                = cursor.getString(cursor.getColumnIndex("OPF_DIR"));
            book.opfName               = cursor.getString(cursor.getColumnIndex("OPF_NAME"));
            book.tocName               = cursor.getString(cursor.getColumnIndex("TOC_NAME"));
            book.creator               = cursor.getString(cursor.getColumnIndex("CREATOR"));
            book.title                 = cursor.getString(cursor.getColumnIndex("TITLE"));
            book.language              = cursor.getString(cursor.getColumnIndex("LANGUAGE"));
            book.drmId                 = cursor.getString(cursor.getColumnIndex("DRM_ID"));
            book.drmVersion            = cursor.getString(cursor.getColumnIndex("DRM_VERSION"));
            book.coverId               = cursor.getString(cursor.getColumnIndex("COVER_CONTENT"));
            book.coverImg              = cursor.getString(cursor.getColumnIndex("COVER_IMG"));
            // These are the layout settings that setPosition and applyStatus write back, and that
            // prepareBook and getCurrentSpine use to tag and match SPINE_LIST and TOC_LIST rows.
            book.epubFormat         = cursor.getInt   (cursor.getColumnIndex("NOW_EPUB_FORMAT"));
            book.screenOrientation  = cursor.getInt   (cursor.getColumnIndex("NOW_SCREEN_ORIENTATION"));
            book.pageSpread         = cursor.getInt   (cursor.getColumnIndex("NOW_PAGE_SPREAD"));
            book.spineIndex         = cursor.getInt   (cursor.getColumnIndex("NOW_SPINE_INDEX"));
            // A stored negative spine index is read as 0, so spineIndex is never negative when
            // a row is found.
            if (book.spineIndex < 0)
            {
                book.spineIndex = 0;
            }
            // Unlike the spine index, the stored page is not clamped, so a negative NOW_SPINE_PAGE
            // is returned unchanged.
            book.page          = cursor.getInt   (cursor.getColumnIndex("NOW_SPINE_PAGE"));
            book.fontSize           = cursor.getInt   (cursor.getColumnIndex("NOW_FONT_SIZE"));
            book.lineHeight         = cursor.getInt   (cursor.getColumnIndex("NOW_LINE_HEIGHT"));
            book.fontType           = cursor.getInt   (cursor.getColumnIndex("NOW_FONT_TYPE"));
            book.textAlign          = cursor.getInt   (cursor.getColumnIndex("NOW_TEXT_ALIGN"));
            // The anchor and focus columns hold either what applyStatus stored from a NavPoint2 or
            // the '0' and 0 values that setPosition writes to clear them.
            book.anchorNodeId          = cursor.getString(cursor.getColumnIndex("ANCHORNODE_ID"));
            book.anchorOffsetValue     = cursor.getInt   (cursor.getColumnIndex("ANCHOROFFSET_VALUE"));
            book.focusNodeId           = cursor.getString(cursor.getColumnIndex("FOCUSNODE_ID"));
            book.focusOffsetValue      = cursor.getInt   (cursor.getColumnIndex("FOCUSOFFSET_VALUE"));
            book.col2                  = cursor.getString(cursor.getColumnIndex("COL_2"));
            book.col3                  = cursor.getString(cursor.getColumnIndex("COL_3"));
        }
        catch (Exception ignored)
        {
        }
        finally
        {
            // Closing in finally releases the cursor on every path, including the early return for
            // a missing row.
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return book;
    }

    /**
     * Saves the reading position and resets the stored selection anchor.
     */
    @Override
    public void setPosition(BookInfo book, int page, int totalPage)
    {
        // The login id from preferences is written to COL_1. The row itself is chosen by the
        // BookInfo's own companyId and bookId.
        SQLiteDatabase db = DbHelper.getInstance(this.context);
        String loginId = PreferenceStore.getLoginId(this.context);

        try
        {
            // The single UPDATE is committed only if execSQL returns normally. On an exception
            // setTransactionSuccessful is skipped, and endTransaction in finally rolls the change
            // back.
            db.beginTransaction();

            int nowPage = page;
            // With no total page count the page is stored as 0. For example, page 12 with
            // totalPage 0 saves NOW_PAGE 0 and NOW_TOTAL_PAGE 0, while page 12 of 40 saves 12 and
            // 40.
            if (totalPage == 0)
            {
                nowPage = 0;
            }

            // The timestamp and all numeric settings are concatenated into the statement text.
            // Only COL_1 and the two WHERE values are passed as arguments.
            String readDate = ReaderUtil.currentTimestampUtc();

            // Each save here sets SEND_YN to 'N' and resets the anchor and focus columns to '0'
            // and 0, so it discards any selection stored earlier by applyStatus.
            String sql = " UPDATE BOOK_LIST SET "
                       + "    READ_DATE = '" + readDate + "'"
                       + "   ,NOW_PAGE = " + nowPage
                       + "   ,NOW_TOTAL_PAGE = " + totalPage
                       + "   ,SEND_YN = 'N'"
                       + "   ,NOW_EPUB_FORMAT = " + book.epubFormat
                       + "   ,NOW_SCREEN_ORIENTATION = " + book.screenOrientation
                       + "   ,NOW_PAGE_SPREAD = " + book.pageSpread
                       + "   ,NOW_SPINE_INDEX = " + book.spineIndex
                       + "   ,NOW_SPINE_PAGE = " + book.page
                       + "   ,NOW_FONT_SIZE = " + book.fontSize
                       + "   ,NOW_LINE_HEIGHT = " + book.lineHeight
                       + "   ,NOW_FONT_TYPE = " + book.fontType
                       + "   ,NOW_TEXT_ALIGN = " + book.textAlign
                       + "   ,ANCHORNODE_ID = '0'"
                       + "   ,ANCHOROFFSET_VALUE = 0"
                       + "   ,FOCUSNODE_ID = '0'"
                       + "   ,FOCUSOFFSET_VALUE = 0"
                       + "   ,COL_1 = ?"
                       + " WHERE COMPANY_ID = ?"
                       + " AND BOOK_ID = ? ";
            // The argument order follows the placeholders: login id for COL_1, then company and
            // book id for the WHERE clause. If no row matches, the UPDATE changes nothing and the
            // transaction still commits.
            db.execSQL(sql, new Object[] { String.valueOf(loginId), String.valueOf(book.companyId),
                    String.valueOf(book.bookId) });

            db.setTransactionSuccessful();
        }
        catch (Exception ignored)
        {
        }
        finally
        {
            if (db != null)
            {
                db.endTransaction();
            }
        }
    }

    /**
     * Parses the OPF and the table of contents and stores the spine, toc and
     * media overlay entries in the SPINE_LIST / TOC_LIST / SMIL_LIST tables.
     * Media overlays are only parsed when none are stored for the book yet.
     */
    @Override
    public void prepareBook(BookInfo book, Context context)
    {
        // The method first reads file locations from BOOK_LIST and parses the book outside any
        // transaction. It then opens a transaction and inserts the spine, the four TocParser lists
        // and any media fragments, committing only if every attempted insert succeeded.
        SQLiteDatabase db = DbHelper.getInstance(this.context);
        // Each InsertHelper prepares inserts for one table. All three are closed in finally
        // whether or not their inserts ran.
        DatabaseUtils.InsertHelper spineInserter = new DatabaseUtils.InsertHelper(db, "SPINE_LIST");
        DatabaseUtils.InsertHelper tocInserter   = new DatabaseUtils.InsertHelper(db, "TOC_LIST");
        DatabaseUtils.InsertHelper smilInserter  = new DatabaseUtils.InsertHelper(db, "SMIL_LIST");

        // These empty defaults remain when BOOK_LIST has no row for the book. In that case the
        // parsers are called with empty paths and names.
        String epubFileName = "", opfDir = "", opfName = "", tocName = "";
        String drmId = "", drmVersion = "";

        Cursor cursor = null;
        // Records whether beginTransaction ran, so finally ends only a transaction this method
        // actually opened. A failure during the read or parsing steps therefore never reaches
        // endTransaction.
        boolean transactionStarted = false;
        try
        {
            String sql = " SELECT  EPUB_FILE_NAME, OPF_DIR, OPF_NAME, TOC_NAME, DRM_ID, DRM_VERSION"
                       + " FROM BOOK_LIST"
                       + " WHERE COMPANY_ID = ?"
                       + " AND BOOK_ID = ? ";
            // This lookup uses book.companyId, unlike parseBookKey, which takes the company from
            // preferences.
            cursor = db.rawQuery(sql, new String[] { String.valueOf(book.companyId), String.valueOf(book.bookId) });

            cursor.moveToFirst();
            if (!cursor.isAfterLast())
            {
                epubFileName = cursor.getString(cursor.getColumnIndex("EPUB_FILE_NAME"));
                opfDir       = cursor.getString(cursor.getColumnIndex("OPF_DIR"));
                opfName      = cursor.getString(cursor.getColumnIndex("OPF_NAME"));
                tocName      = cursor.getString(cursor.getColumnIndex("TOC_NAME"));
                drmId        = cursor.getString(cursor.getColumnIndex("DRM_ID"));
                drmVersion   = cursor.getString(cursor.getColumnIndex("DRM_VERSION"));
            }

            // The result of loadSpine gates every insert below. When it is false, no spine, TOC or
            // media rows are written and nothing is committed. The parsed spine list is also used
            // for TOC matching and SMIL parsing.
            OpfParser opfParser = new OpfParser();
            boolean isSuccess = opfParser.loadSpine(opfDir, opfName,
                    book.epubFormat, epubFileName, drmId, drmVersion, context);

            TocParser tocParser = new TocParser();
            // Whatever loadToc fills in, only the non-empty lists among toc, landmarks, pageList
            // and loi are inserted further down.
            tocParser.loadToc(opfDir, tocName, epubFileName, drmId, drmVersion, context);

            ArrayList<MediaFragment> mediaList = new ArrayList<MediaFragment>();
            // isAudioSuccess stays false unless a SMIL parser runs in this call and reports
            // success. That alone decides whether SMIL_LIST rows are written.
            boolean isAudioSuccess = false;

            SmilDao smilDao = new SmilDao(this.context);
            // Media overlays are parsed only when countSmilEntries reports zero stored entries for
            // this company, login and book. A repeated preparation therefore keeps the existing
            // SMIL_LIST rows and adds no new ones.
            int audioCount = smilDao.countSmilEntries(book.companyId, book.loginId, book.bookId);

            if (audioCount == 0)
            {
                // epubFormat selects the parser: a value of 4 or higher uses SmilParser, and 3 or
                // lower uses SmilTimingParser. Both receive the same spine, file and DRM arguments
                // and fill the same mediaList.
                if (book.epubFormat > 3)
                {
                    SmilParser smilParser = new SmilParser();
                    isAudioSuccess = smilParser.parseAll(opfDir, opfParser.spine,
                            epubFileName, drmId, drmVersion, context, mediaList);
                }
                else
                {
                    SmilTimingParser smilTimingParser = new SmilTimingParser();
                    isAudioSuccess = smilTimingParser.parseAll(opfDir, opfParser.spine,
                            epubFileName, drmId, drmVersion, context, mediaList);
                }
            }

            // isInsertSuccess holds the outcome of the most recent insert: 0 if none was
            // attempted, 1 if the last succeeded, -1 if it failed. Because a failure also stops
            // all later blocks, the final commit check rolls back earlier blocks whenever any
            // insert fails.
            int isInsertSuccess = 0;
            db.beginTransaction();
            transactionStarted = true;

            if (isSuccess)
            {
                // Column positions are looked up once per block before the loop and reused for
                // every row.
                int colCompanyId        = spineInserter.getColumnIndex("COMPANY_ID");
                int colLoginId          = spineInserter.getColumnIndex("LOGIN_ID");
                int colBookId           = spineInserter.getColumnIndex("BOOK_ID");
                int colScreenOrient     = spineInserter.getColumnIndex("SCREEN_ORIENTATION");
                int colPageSpread       = spineInserter.getColumnIndex("PAGE_SPREAD");
                int colFontSize         = spineInserter.getColumnIndex("FONT_SIZE");
                int colLineHeight       = spineInserter.getColumnIndex("LINE_HEIGHT");
                int colFontType         = spineInserter.getColumnIndex("FONT_TYPE");
                int colTextAlign        = spineInserter.getColumnIndex("TEXT_ALIGN");
                int colEpubFormat       = spineInserter.getColumnIndex("EPUB_FORMAT");
                int colSpineIndex       = spineInserter.getColumnIndex("SPINE_INDEX");
                int colOpfDir           = spineInserter.getColumnIndex("OPF_DIR");
                int colHref             = spineInserter.getColumnIndex("HREF");
                int colTotalPage        = spineInserter.getColumnIndex("TOTAL_PAGE");
                int colDistancePage     = spineInserter.getColumnIndex("DISTANCE_PAGE");

                // Each spine entry becomes one row tagged with company, login, book and the
                // current layout settings. getCurrentSpine later matches rows on exactly these
                // layout values.
                for (SpineItem spine : opfParser.spine)
                {
                    spineInserter.prepareForInsert();
                    spineInserter.bind(colCompanyId,    book.companyId);
                    spineInserter.bind(colLoginId,      book.loginId);
                    spineInserter.bind(colBookId,       book.bookId);
                    spineInserter.bind(colScreenOrient, book.screenOrientation);
                    spineInserter.bind(colPageSpread,   book.pageSpread);
                    spineInserter.bind(colFontSize,     book.fontSize);
                    spineInserter.bind(colLineHeight,   book.lineHeight);
                    spineInserter.bind(colFontType,     book.fontType);
                    spineInserter.bind(colTextAlign,    book.textAlign);
                    spineInserter.bind(colEpubFormat,   book.epubFormat);
                    spineInserter.bind(colSpineIndex,   spine.spineIndex);
                    spineInserter.bind(colOpfDir,       opfDir);
                    // Only the %20 escape is decoded. For example, "my%20file.xhtml" becomes "my
                    // file.xhtml", while any other percent escape stays as written.
                    spineInserter.bind(colHref,         spine.href.replace("%20", " "));
                    // Page totals start at 0 for every new spine row.
                    spineInserter.bind(colTotalPage,    0);
                    spineInserter.bind(colDistancePage, 0);

                    // InsertHelper.execute returns the new row id, or -1 on failure. Any value
                    // below 1 counts as a failure: it stops the loop, clears isSuccess so later
                    // blocks are skipped, and prevents the commit.
                    long ret = spineInserter.execute();
                    if (ret < 1)
                    {
                        isInsertSuccess = -1;
                        isSuccess = false;
                        break;
                    }
                    else
                    {
                        isInsertSuccess = 1;
                    }
                }
            }

            // This block and the three after it differ only in the source list and in the COL_1
            // tag: "1" for toc, "2" for landmarks, "3" for pageList and "4" for loi. That tag is
            // what separates these rows inside TOC_LIST.
            if (isSuccess && tocParser.toc.size() > 0)
            {
                int colCompanyId        = tocInserter.getColumnIndex("COMPANY_ID");
                int colLoginId          = tocInserter.getColumnIndex("LOGIN_ID");
                int colBookId           = tocInserter.getColumnIndex("BOOK_ID");
                int colScreenOrient     = tocInserter.getColumnIndex("SCREEN_ORIENTATION");
                int colPageSpread       = tocInserter.getColumnIndex("PAGE_SPREAD");
                int colFontSize         = tocInserter.getColumnIndex("FONT_SIZE");
                int colLineHeight       = tocInserter.getColumnIndex("LINE_HEIGHT");
                int colFontType         = tocInserter.getColumnIndex("FONT_TYPE");
                int colTextAlign        = tocInserter.getColumnIndex("TEXT_ALIGN");
                int colEpubFormat       = tocInserter.getColumnIndex("EPUB_FORMAT");
                int colTocIndex         = tocInserter.getColumnIndex("TOC_INDEX");
                int colSpineIndex       = tocInserter.getColumnIndex("SPINE_INDEX");
                int colText             = tocInserter.getColumnIndex("TEXT");
                int colSrc              = tocInserter.getColumnIndex("SRC");
                int colHref             = tocInserter.getColumnIndex("HREF");
                int colFragmentId       = tocInserter.getColumnIndex("FRAGMENT_ID");
                int colPlayOrder        = tocInserter.getColumnIndex("PLAY_ORDER");
                int colDepth            = tocInserter.getColumnIndex("DEPTH");
                int colCol1             = tocInserter.getColumnIndex("COL_1");

                for (TocEntry toc : tocParser.toc)
                {
                    tocInserter.prepareForInsert();
                    tocInserter.bind(colCompanyId,    book.companyId);
                    tocInserter.bind(colLoginId,      book.loginId);
                    tocInserter.bind(colBookId,       book.bookId);
                    tocInserter.bind(colScreenOrient, book.screenOrientation);
                    tocInserter.bind(colPageSpread,   book.pageSpread);
                    tocInserter.bind(colFontSize,     book.fontSize);
                    tocInserter.bind(colLineHeight,   book.lineHeight);
                    tocInserter.bind(colFontType,     book.fontType);
                    tocInserter.bind(colTextAlign,    book.textAlign);
                    tocInserter.bind(colEpubFormat,   book.epubFormat);

                    // Matching compares only File.getName, the last path segment. For example, a
                    // spine href of "Text/ch01.xhtml" and a stripped source of
                    // "../Text/ch01.xhtml" both end in "ch01.xhtml" and match. When two spine
                    // files share a name in different folders, the first one wins.
                    String srcHref = ReaderUtil.stripFragment(toc.src);
                    String spineHref = srcHref;
                    int resultSpineIndex = -1;

                    for (int i = 0; i < opfParser.spine.size(); i++)
                    {
                        File file1 = new File(opfParser.spine.get(i).href);
                        File file2 = new File(srcHref);

                        if (file1.getName().equals(file2.getName()))
                        {
                            resultSpineIndex = i;
                            spineHref = opfParser.spine.get(i).href;
                            break;
                        }
                    }

                    // With no file-name match, SPINE_INDEX is -1 and HREF falls back to the
                    // stripped source path. On a match, HREF takes the spine's own href, so
                    // matched TOC rows use the same path form as SPINE_LIST.
                    tocInserter.bind(colSpineIndex,  resultSpineIndex);
                    tocInserter.bind(colTocIndex,    toc.tocIndex);
                    tocInserter.bind(colText,        toc.text);
                    tocInserter.bind(colSrc,         toc.src);
                    tocInserter.bind(colHref,        spineHref.replace("%20", " "));
                    // SRC keeps the full source string, while FRAGMENT_ID stores what
                    // ReaderUtil.extractFragment derives from it.
                    tocInserter.bind(colFragmentId,  ReaderUtil.extractFragment(toc.src));
                    tocInserter.bind(colPlayOrder,   toc.playOrder);
                    tocInserter.bind(colDepth,       toc.depth);
                    // "1" marks rows that came from tocParser.toc.
                    tocInserter.bind(colCol1,        "1");

                    long ret = tocInserter.execute();
                    if (ret < 1)
                    {
                        isInsertSuccess = -1;
                        isSuccess = false;
                        break;
                    }
                    else
                    {
                        isInsertSuccess = 1;
                    }
                }
            }

            // Landmark rows go into the same TOC_LIST table with the same columns and spine
            // matching. They are skipped if a spine or toc insert already failed.
            if (isSuccess && tocParser.landmarks.size() > 0)
            {
                int colCompanyId        = tocInserter.getColumnIndex("COMPANY_ID");
                int colLoginId          = tocInserter.getColumnIndex("LOGIN_ID");
                int colBookId           = tocInserter.getColumnIndex("BOOK_ID");
                int colScreenOrient     = tocInserter.getColumnIndex("SCREEN_ORIENTATION");
                int colPageSpread       = tocInserter.getColumnIndex("PAGE_SPREAD");
                int colFontSize         = tocInserter.getColumnIndex("FONT_SIZE");
                int colLineHeight       = tocInserter.getColumnIndex("LINE_HEIGHT");
                int colFontType         = tocInserter.getColumnIndex("FONT_TYPE");
                int colTextAlign        = tocInserter.getColumnIndex("TEXT_ALIGN");
                int colEpubFormat       = tocInserter.getColumnIndex("EPUB_FORMAT");
                int colTocIndex         = tocInserter.getColumnIndex("TOC_INDEX");
                int colSpineIndex       = tocInserter.getColumnIndex("SPINE_INDEX");
                int colText             = tocInserter.getColumnIndex("TEXT");
                int colSrc              = tocInserter.getColumnIndex("SRC");
                int colHref             = tocInserter.getColumnIndex("HREF");
                int colFragmentId       = tocInserter.getColumnIndex("FRAGMENT_ID");
                int colPlayOrder        = tocInserter.getColumnIndex("PLAY_ORDER");
                int colDepth            = tocInserter.getColumnIndex("DEPTH");
                int colCol1             = tocInserter.getColumnIndex("COL_1");

                for (TocEntry toc : tocParser.landmarks)
                {
                    tocInserter.prepareForInsert();
                    tocInserter.bind(colCompanyId,    book.companyId);
                    tocInserter.bind(colLoginId,      book.loginId);
                    tocInserter.bind(colBookId,       book.bookId);
                    tocInserter.bind(colScreenOrient, book.screenOrientation);
                    tocInserter.bind(colPageSpread,   book.pageSpread);
                    tocInserter.bind(colFontSize,     book.fontSize);
                    tocInserter.bind(colLineHeight,   book.lineHeight);
                    tocInserter.bind(colFontType,     book.fontType);
                    tocInserter.bind(colTextAlign,    book.textAlign);
                    tocInserter.bind(colEpubFormat,   book.epubFormat);

                    String srcHref = ReaderUtil.stripFragment(toc.src);
                    String spineHref = srcHref;
                    int resultSpineIndex = -1;

                    // Uses the same first-match-by-file-name search as the toc block. A landmark
                    // whose file is not in the spine is stored with SPINE_INDEX -1.
                    for (int i = 0; i < opfParser.spine.size(); i++)
                    {
                        File file1 = new File(opfParser.spine.get(i).href);
                        File file2 = new File(srcHref);

                        if (file1.getName().equals(file2.getName()))
                        {
                            resultSpineIndex = i;
                            spineHref = opfParser.spine.get(i).href;
                            break;
                        }
                    }

                    tocInserter.bind(colSpineIndex,  resultSpineIndex);
                    tocInserter.bind(colTocIndex,    toc.tocIndex);
                    tocInserter.bind(colText,        toc.text);
                    tocInserter.bind(colSrc,         toc.src);
                    tocInserter.bind(colHref,        spineHref.replace("%20", " "));
                    tocInserter.bind(colFragmentId,  ReaderUtil.extractFragment(toc.src));
                    tocInserter.bind(colPlayOrder,   toc.playOrder);
                    tocInserter.bind(colDepth,       toc.depth);
                    // "2" marks rows that came from tocParser.landmarks.
                    tocInserter.bind(colCol1,        "2");

                    long ret = tocInserter.execute();
                    if (ret < 1)
                    {
                        isInsertSuccess = -1;
                        isSuccess = false;
                        break;
                    }
                    else
                    {
                        isInsertSuccess = 1;
                    }
                }
            }

            // pageList rows share TOC_LIST with the toc and landmark rows and run only if every
            // earlier insert succeeded.
            if (isSuccess && tocParser.pageList.size() > 0)
            {
                int colCompanyId        = tocInserter.getColumnIndex("COMPANY_ID");
                int colLoginId          = tocInserter.getColumnIndex("LOGIN_ID");
                int colBookId           = tocInserter.getColumnIndex("BOOK_ID");
                int colScreenOrient     = tocInserter.getColumnIndex("SCREEN_ORIENTATION");
                int colPageSpread       = tocInserter.getColumnIndex("PAGE_SPREAD");
                int colFontSize         = tocInserter.getColumnIndex("FONT_SIZE");
                int colLineHeight       = tocInserter.getColumnIndex("LINE_HEIGHT");
                int colFontType         = tocInserter.getColumnIndex("FONT_TYPE");
                int colTextAlign        = tocInserter.getColumnIndex("TEXT_ALIGN");
                int colEpubFormat       = tocInserter.getColumnIndex("EPUB_FORMAT");
                int colTocIndex         = tocInserter.getColumnIndex("TOC_INDEX");
                int colSpineIndex       = tocInserter.getColumnIndex("SPINE_INDEX");
                int colText             = tocInserter.getColumnIndex("TEXT");
                int colSrc              = tocInserter.getColumnIndex("SRC");
                int colHref             = tocInserter.getColumnIndex("HREF");
                int colFragmentId       = tocInserter.getColumnIndex("FRAGMENT_ID");
                int colPlayOrder        = tocInserter.getColumnIndex("PLAY_ORDER");
                int colDepth            = tocInserter.getColumnIndex("DEPTH");
                int colCol1             = tocInserter.getColumnIndex("COL_1");

                for (TocEntry toc : tocParser.pageList)
                {
                    tocInserter.prepareForInsert();
                    tocInserter.bind(colCompanyId,    book.companyId);
                    tocInserter.bind(colLoginId,      book.loginId);
                    tocInserter.bind(colBookId,       book.bookId);
                    tocInserter.bind(colScreenOrient, book.screenOrientation);
                    tocInserter.bind(colPageSpread,   book.pageSpread);
                    tocInserter.bind(colFontSize,     book.fontSize);
                    tocInserter.bind(colLineHeight,   book.lineHeight);
                    tocInserter.bind(colFontType,     book.fontType);
                    tocInserter.bind(colTextAlign,    book.textAlign);
                    tocInserter.bind(colEpubFormat,   book.epubFormat);

                    String srcHref = ReaderUtil.stripFragment(toc.src);
                    String spineHref = srcHref;
                    int resultSpineIndex = -1;

                    for (int i = 0; i < opfParser.spine.size(); i++)
                    {
                        File file1 = new File(opfParser.spine.get(i).href);
                        File file2 = new File(srcHref);

                        if (file1.getName().equals(file2.getName()))
                        {
                            resultSpineIndex = i;
                            spineHref = opfParser.spine.get(i).href;
                            break;
                        }
                    }

                    tocInserter.bind(colSpineIndex,  resultSpineIndex);
                    tocInserter.bind(colTocIndex,    toc.tocIndex);
                    tocInserter.bind(colText,        toc.text);
                    tocInserter.bind(colSrc,         toc.src);
                    tocInserter.bind(colHref,        spineHref.replace("%20", " "));
                    tocInserter.bind(colFragmentId,  ReaderUtil.extractFragment(toc.src));
                    tocInserter.bind(colPlayOrder,   toc.playOrder);
                    tocInserter.bind(colDepth,       toc.depth);
                    // "3" marks rows that came from tocParser.pageList.
                    tocInserter.bind(colCol1,        "3");

                    long ret = tocInserter.execute();
                    if (ret < 1)
                    {
                        isInsertSuccess = -1;
                        isSuccess = false;
                        break;
                    }
                    else
                    {
                        isInsertSuccess = 1;
                    }
                }
            }

            // loi rows are the last TOC_LIST block and follow the same matching and failure rules.
            if (isSuccess && tocParser.loi.size() > 0)
            {
                int colCompanyId        = tocInserter.getColumnIndex("COMPANY_ID");
                int colLoginId          = tocInserter.getColumnIndex("LOGIN_ID");
                int colBookId           = tocInserter.getColumnIndex("BOOK_ID");
                int colScreenOrient     = tocInserter.getColumnIndex("SCREEN_ORIENTATION");
                int colPageSpread       = tocInserter.getColumnIndex("PAGE_SPREAD");
                int colFontSize         = tocInserter.getColumnIndex("FONT_SIZE");
                int colLineHeight       = tocInserter.getColumnIndex("LINE_HEIGHT");
                int colFontType         = tocInserter.getColumnIndex("FONT_TYPE");
                int colTextAlign        = tocInserter.getColumnIndex("TEXT_ALIGN");
                int colEpubFormat       = tocInserter.getColumnIndex("EPUB_FORMAT");
                int colTocIndex         = tocInserter.getColumnIndex("TOC_INDEX");
                int colSpineIndex       = tocInserter.getColumnIndex("SPINE_INDEX");
                int colText             = tocInserter.getColumnIndex("TEXT");
                int colSrc              = tocInserter.getColumnIndex("SRC");
                int colHref             = tocInserter.getColumnIndex("HREF");
                int colFragmentId       = tocInserter.getColumnIndex("FRAGMENT_ID");
                int colPlayOrder        = tocInserter.getColumnIndex("PLAY_ORDER");
                int colDepth            = tocInserter.getColumnIndex("DEPTH");
                int colCol1             = tocInserter.getColumnIndex("COL_1");

                for (TocEntry toc : tocParser.loi)
                {
                    tocInserter.prepareForInsert();
                    tocInserter.bind(colCompanyId,    book.companyId);
                    tocInserter.bind(colLoginId,      book.loginId);
                    tocInserter.bind(colBookId,       book.bookId);
                    tocInserter.bind(colScreenOrient, book.screenOrientation);
                    tocInserter.bind(colPageSpread,   book.pageSpread);
                    tocInserter.bind(colFontSize,     book.fontSize);
                    tocInserter.bind(colLineHeight,   book.lineHeight);
                    tocInserter.bind(colFontType,     book.fontType);
                    tocInserter.bind(colTextAlign,    book.textAlign);
                    tocInserter.bind(colEpubFormat,   book.epubFormat);

                    String srcHref = ReaderUtil.stripFragment(toc.src);
                    String spineHref = srcHref;
                    int resultSpineIndex = -1;

                    for (int i = 0; i < opfParser.spine.size(); i++)
                    {
                        File file1 = new File(opfParser.spine.get(i).href);
                        File file2 = new File(srcHref);

                        if (file1.getName().equals(file2.getName()))
                        {
                            resultSpineIndex = i;
                            spineHref = opfParser.spine.get(i).href;
                            break;
                        }
                    }

                    tocInserter.bind(colSpineIndex,  resultSpineIndex);
                    tocInserter.bind(colTocIndex,    toc.tocIndex);
                    tocInserter.bind(colText,        toc.text);
                    tocInserter.bind(colSrc,         toc.src);
                    tocInserter.bind(colHref,        spineHref.replace("%20", " "));
                    tocInserter.bind(colFragmentId,  ReaderUtil.extractFragment(toc.src));
                    tocInserter.bind(colPlayOrder,   toc.playOrder);
                    tocInserter.bind(colDepth,       toc.depth);
                    // "4" marks rows that came from tocParser.loi.
                    tocInserter.bind(colCol1,        "4");

                    long ret = tocInserter.execute();
                    if (ret < 1)
                    {
                        isInsertSuccess = -1;
                        isSuccess = false;
                        break;
                    }
                    else
                    {
                        isInsertSuccess = 1;
                    }
                }
            }

            // Media rows require both the SMIL parse in this call and the absence of any earlier
            // insert failure. They do not depend on any TOC rows having been written.
            if (isSuccess && isAudioSuccess)
            {
                int colCompanyId  = smilInserter.getColumnIndex("COMPANY_ID");
                int colLoginId    = smilInserter.getColumnIndex("LOGIN_ID");
                int colBookId     = smilInserter.getColumnIndex("BOOK_ID");
                int colSmilIndex  = smilInserter.getColumnIndex("SMIL_INDEX");
                int colSpineIndex = smilInserter.getColumnIndex("SPINE_INDEX");
                int colFragmentId = smilInserter.getColumnIndex("FRAGMENT_ID");
                int colClipBegin  = smilInserter.getColumnIndex("CLIP_BEGIN");
                int colClipEnd    = smilInserter.getColumnIndex("CLIP_END");
                int colMediaSrc   = smilInserter.getColumnIndex("MEDIA_SRC");
                int colTagName    = smilInserter.getColumnIndex("TAG_NAME");
                int colEpubType   = smilInserter.getColumnIndex("EPUB_TYPE");
                int colDepth      = smilInserter.getColumnIndex("DEPTH");

                // Each MediaFragment is copied field for field. Unlike the spine and TOC rows,
                // these rows carry no layout settings.
                for (MediaFragment mediaFragment : mediaList)
                {
                    smilInserter.prepareForInsert();
                    smilInserter.bind(colCompanyId,     book.companyId);
                    smilInserter.bind(colLoginId,       book.loginId);
                    smilInserter.bind(colBookId,        book.bookId);
                    smilInserter.bind(colSmilIndex,     mediaFragment.smilIndex);
                    smilInserter.bind(colSpineIndex,    mediaFragment.spineIndex);
                    smilInserter.bind(colFragmentId,    mediaFragment.fragmentId);
                    smilInserter.bind(colClipBegin,     mediaFragment.clipBegin);
                    smilInserter.bind(colClipEnd,       mediaFragment.clipEnd);
                    smilInserter.bind(colMediaSrc,      mediaFragment.mediaSrc);
                    smilInserter.bind(colTagName,       mediaFragment.tagName);
                    smilInserter.bind(colEpubType,      mediaFragment.epubType);
                    smilInserter.bind(colDepth,         mediaFragment.depth);

                    long ret = smilInserter.execute();
                    if (ret < 1)
                    {
                        // A failed media insert sets -1 without clearing isSuccess, since no block
                        // follows it. The -1 alone is enough to skip the commit.
                        isInsertSuccess = -1;
                        break;
                    }
                    else
                    {
                        isInsertSuccess = 1;
                    }
                }
            }

            // isInsertSuccess is positive only when at least one insert ran and none failed. A
            // book with nothing to insert therefore commits nothing, and any failure rolls back
            // the whole preparation.
            if (isInsertSuccess > 0)
            {
                db.setTransactionSuccessful();
            }
        }
        catch (Exception ignored)
        {
        }
        finally
        {
            // The cursor and all three helpers are closed before the transaction ends, on both the
            // success and the exception path.
            if (cursor != null)
            {
                cursor.close();
            }

            if (spineInserter != null)
            {
                spineInserter.close();
            }

            if (tocInserter != null)
            {
                tocInserter.close();
            }

            if (smilInserter != null)
            {
                smilInserter.close();
            }

            if (db != null && transactionStarted)
            {
                db.endTransaction();
            }
        }
    }

    /**
     * Saves the reading position together with the selection anchor and focus.
     */
    @Override
    public void applyStatus(BookInfo book, NavPoint2 navPoint, int page, int totalPage)
    {
        // Works like setPosition, but the anchor and focus columns are filled from navPoint
        // instead of being cleared, and COL_3 also receives navPoint.text.
        SQLiteDatabase db = DbHelper.getInstance(this.context);
        String loginId = PreferenceStore.getLoginId(this.context);

        try
        {
            db.beginTransaction();

            int nowPage = page;
            if (totalPage == 0)
            {
                nowPage = 0;
            }

            String sql;
            // With totalPage 0, the statement leaves out NOW_PAGE and NOW_TOTAL_PAGE, so the
            // stored page and total are kept. Otherwise both are written; for example, page 5 of
            // 120 saves 5 and 120. All other columns are the same in both branches.
            if (totalPage == 0)
            {
                sql = " UPDATE BOOK_LIST SET "
                    + "    READ_DATE = '" + ReaderUtil.currentTimestampUtc() + "'"
                    + "   ,SEND_YN = 'N'"
                    + "   ,NOW_EPUB_FORMAT = " + book.epubFormat
                    + "   ,NOW_SCREEN_ORIENTATION = " + book.screenOrientation
                    + "   ,NOW_PAGE_SPREAD = " + book.pageSpread
                    + "   ,NOW_SPINE_INDEX = " + book.spineIndex
                    + "   ,NOW_SPINE_PAGE = " + book.page
                    + "   ,NOW_FONT_SIZE = " + book.fontSize
                    + "   ,NOW_LINE_HEIGHT = " + book.lineHeight
                    + "   ,NOW_FONT_TYPE = " + book.fontType
                    + "   ,NOW_TEXT_ALIGN = " + book.textAlign
                    + "   ,ANCHORNODE_ID = ?"
                    + "   ,ANCHOROFFSET_VALUE = " + navPoint.level
                    + "   ,FOCUSNODE_ID = ?"
                    + "   ,FOCUSOFFSET_VALUE = " + navPoint.index
                    + "   ,COL_1 = ?"
                    + "   ,COL_3 = ?"
                    + " WHERE COMPANY_ID = ?"
                    + " AND BOOK_ID = ? ";
            }
            else
            {
                sql = " UPDATE BOOK_LIST SET "
                    + "    READ_DATE = '" + ReaderUtil.currentTimestampUtc() + "'"
                    + "   ,NOW_PAGE = " + nowPage
                    + "   ,NOW_TOTAL_PAGE = " + totalPage
                    + "   ,SEND_YN = 'N'"
                    + "   ,NOW_EPUB_FORMAT = " + book.epubFormat
                    + "   ,NOW_SCREEN_ORIENTATION = " + book.screenOrientation
                    + "   ,NOW_PAGE_SPREAD = " + book.pageSpread
                    + "   ,NOW_SPINE_INDEX = " + book.spineIndex
                    + "   ,NOW_SPINE_PAGE = " + book.page
                    + "   ,NOW_FONT_SIZE = " + book.fontSize
                    + "   ,NOW_LINE_HEIGHT = " + book.lineHeight
                    + "   ,NOW_FONT_TYPE = " + book.fontType
                    + "   ,NOW_TEXT_ALIGN = " + book.textAlign
                    + "   ,ANCHORNODE_ID = ?"
                    + "   ,ANCHOROFFSET_VALUE = " + navPoint.level
                    + "   ,FOCUSNODE_ID = ?"
                    + "   ,FOCUSOFFSET_VALUE = " + navPoint.index
                    + "   ,COL_1 = ?"
                    + "   ,COL_3 = ?"
                    + " WHERE COMPANY_ID = ?"
                    + " AND BOOK_ID = ? ";
            }

            // The six arguments fill the placeholders in order: title into ANCHORNODE_ID, href
            // into FOCUSNODE_ID, the preference login id into COL_1, text into COL_3, then company
            // and book id for the WHERE clause. navPoint.level and navPoint.index go into the
            // statement text as the offset values.
            db.execSQL(sql, new Object[] { String.valueOf(navPoint.title), String.valueOf(navPoint.href),
                    String.valueOf(loginId), String.valueOf(navPoint.text),
                    String.valueOf(book.companyId), String.valueOf(book.bookId) });

            // Reached only if the UPDATE did not throw. On an exception, endTransaction in finally
            // rolls the change back.
            db.setTransactionSuccessful();
        }
        catch (Exception ignored)
        {
        }
        finally
        {
            if (db != null)
            {
                db.endTransaction();
            }
        }
    }

    /**
     * Returns 1 if spine pages, bookmarks or pen marks still need to be
     * paginated for the current format / orientation / font settings,
     * 0 otherwise.
     */
    @Override
    public int getCurrentSpine(BookInfo book)
    {
        // Answers whether pagination work is left for the layout in book. Callers can use the
        // result to decide whether pages must be counted again.
        SQLiteDatabase db = DbHelper.getInstance(this.context);
        // Stays 0 unless the query returns a row. An exception also leaves 0, which reads as
        // nothing left to paginate.
        int isSuccess = 0;

        Cursor cursor = null;
        // Three SELECTs are joined by UNION ALL, and LIMIT 1 applies to the whole compound, so one
        // row from any part is enough. Part one finds this book's SPINE_LIST rows for the exact
        // layout with COMPLETE_YN 'N' or 'M'; a layout with no SPINE_LIST rows at all contributes
        // nothing. Parts two and three find bookmarks and pens with DELETE_YN 'N' whose page row
        // for this layout is missing or has COMPLETE_YN 'N'. In those two parts the login id is
        // checked only inside the join.
        String sql = " SELECT  BOOK_ID"
                   + " FROM SPINE_LIST"
                   + " WHERE COMPANY_ID = ?"
                   + " AND   LOGIN_ID = ?"
                   + " AND   BOOK_ID = ?"
                   + " AND   SCREEN_ORIENTATION = " + book.screenOrientation
                   + " AND   PAGE_SPREAD = " + book.pageSpread
                   + " AND   FONT_SIZE = " + book.fontSize
                   + " AND   LINE_HEIGHT = " + book.lineHeight
                   + " AND   FONT_TYPE = " + book.fontType
                   + " AND	  EPUB_FORMAT = " + book.epubFormat
                   + " AND   TEXT_ALIGN = " + book.textAlign
                   + " AND   (COMPLETE_YN = 'N' OR COMPLETE_YN = 'M')"
                   + " UNION ALL"
                   + " SELECT  A.BOOK_ID"
                   + " FROM BOOKMARK_LIST A"
                   + " LEFT OUTER JOIN BOOKMARK_PAGE_LIST B"
                   + " ON  A.COMPANY_ID = B.COMPANY_ID"
                   + " AND A.LOGIN_ID = B.LOGIN_ID"
                   + " AND A.BOOK_ID = B.BOOK_ID"
                   + " AND B.SCREEN_ORIENTATION = " + book.screenOrientation
                   + " AND B.PAGE_SPREAD = " + book.pageSpread
                   + " AND B.FONT_SIZE = " + book.fontSize
                   + " AND B.LINE_HEIGHT = " + book.lineHeight
                   + " AND B.FONT_TYPE = " + book.fontType
                   + " AND B.TEXT_ALIGN = " + book.textAlign
                   + " AND	B.EPUB_FORMAT = " + book.epubFormat
                   + " AND A.SPINE_INDEX = B.SPINE_INDEX"
                   + " AND A.BOOKMARK_DATE = B.BOOKMARK_DATE"
                   + " WHERE A.COMPANY_ID = ?"
                   + " AND   A.BOOK_ID = ?"
                   + " AND   A.DELETE_YN = 'N'"
                   + " AND  (B.COMPLETE_YN IS NULL OR B.COMPLETE_YN = 'N')"
                   + " UNION ALL"
                   + " SELECT  A.BOOK_ID"
                   + " FROM PEN_LIST A"
                   + " LEFT OUTER JOIN PEN_PAGE_LIST B"
                   + " ON  A.COMPANY_ID = B.COMPANY_ID"
                   + " AND A.LOGIN_ID = B.LOGIN_ID"
                   + " AND A.BOOK_ID = B.BOOK_ID"
                   + " AND B.SCREEN_ORIENTATION = " + book.screenOrientation
                   + " AND B.PAGE_SPREAD = " + book.pageSpread
                   + " AND B.FONT_SIZE = " + book.fontSize
                   + " AND B.LINE_HEIGHT = " + book.lineHeight
                   + " AND B.FONT_TYPE = " + book.fontType
                   + " AND B.TEXT_ALIGN = " + book.textAlign
                   + " AND	B.EPUB_FORMAT = " + book.epubFormat
                   + " AND A.SPINE_INDEX = B.SPINE_INDEX"
                   + " AND A.PEN_DATE = B.PEN_DATE"
                   + " WHERE A.COMPANY_ID = ?"
                   + " AND   A.BOOK_ID = ?"
                   + " AND   A.DELETE_YN = 'N'"
                   + " AND  (B.COMPLETE_YN IS NULL OR B.COMPLETE_YN = 'N')"
                   + " LIMIT 1 OFFSET 0 ";

        try
        {
            String companyId = String.valueOf(book.companyId);
            String bookId = String.valueOf(book.bookId);
            // The seven arguments follow the SQL order: company, login and book for the spine
            // part, then company and book for the bookmark part and again for the pen part.
            cursor = db.rawQuery(sql, new String[] { companyId, String.valueOf(book.loginId), bookId,
                    companyId, bookId, companyId, bookId });
            cursor.moveToFirst();
            // For example, a live bookmark with no BOOKMARK_PAGE_LIST row for the current font
            // size gets NULL B columns from the LEFT JOIN. It passes B.COMPLETE_YN IS NULL, so the
            // method returns 1 even if every spine row is complete.
            if (!cursor.isAfterLast())
            {
                isSuccess = 1;
            }
        }
        catch (Exception ignored)
        {
        }
        finally
        {
            // The cursor is closed on every path, including when rawQuery or moveToFirst throws
            // after the cursor was created.
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return isSuccess;
    }
}
