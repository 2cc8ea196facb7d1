package com.calrovio.epub.reader.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.config.ReaderFlags;
import com.calrovio.epub.reader.file.BookFormat;
import com.calrovio.epub.reader.file.FontFileInfo;
import com.calrovio.epub.reader.file.TextPair;
import com.calrovio.epub.reader.font.FontLangType;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.BookItem;
import com.calrovio.epub.reader.opf.BookParser;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;

/**
 * Version 2 of the BOOK_LIST store. It works like SqliteBookStore, but books are keyed by company
 * and book id only: no query filters on LOGIN_ID, and new rows are filed under the stored login.
 */
public final class BookListDao extends BaseBookStore {

    /** Tables holding per-book rows, emptied by setBookFlag. */
    private static final String[] BOOK_TABLES = { "BOOK_LIST", "SPINE_LIST", "SMIL_LIST", "TOC_LIST",
            "BOOKMARK_LIST", "BOOKMARK_PAGE_LIST", "PEN_LIST", "PEN_PAGE_LIST", "TAG_LIST", "ENCRYPTION_LIST" };

    public BookListDao(Context context) {
        super(context);
    }

    /**
     * Imports each file in fileInfos as one BOOK_LIST row, all inside a single transaction. It
     * returns the files it refused as TextPair(bookId, title) and appends each inserted BookInfo
     * to bookInfos. Files whose book id is already stored for this company are skipped without
     * being reported.
     */
    @Override
    public ArrayList searchBooks(ArrayList fileInfos, String storeYn, String cloudYn, String col2,
                                 Context context, ArrayList bookInfos) {
        ArrayList failedBooks = new ArrayList();
        SQLiteDatabase db = DbHelper.getInstance(context);
        String companyId = PreferenceStore.getCompanyId(context);
        String loginId = PreferenceStore.getLoginId(context);
        boolean success = false;
        try {
            db.beginTransaction();
            for (Object item : fileInfos) {
                FontFileInfo fileInfo = (FontFileInfo) item;
                String bookId = fileInfo.displayName;
                if (getBookCount(bookId) != 0) {
                    continue;
                }
                String encFileName = DrmUtil.encryptText(fileInfo.path);
                String importFileName = storeYn.equals("Y") ? "" : fileInfo.path;

                BookInfo bookInfo = new BookParser(context).parseBook(fileInfo.name, encFileName);
                String title = bookInfo.title;
                if (title.equals("")) {
                    title = fileInfo.summary.isEmpty() ? stripExtension(fileInfo.path) : fileInfo.summary;
                }
                String creator = bookInfo.creator;
                if (creator.isEmpty() && !fileInfo.family.isEmpty()) {
                    creator = fileInfo.family;
                }

                if (!storeYn.equals("Y")) {
                    // Non-store files named with the DRM marker, and (unless DRM is disabled)
                    // non-store EPUBs carrying a DRM version, are refused.
                    boolean refused = importFileName.indexOf("calrovio_DRM") != -1;
                    if (!refused && !AppConfig2.drmDisabled && fileInfo.format == BookFormat.EPUB) {
                        refused = ReaderUtil.parseIntOrZero(bookInfo.drmVersion) >= 0;
                    }
                    if (refused) {
                        TextPair filePair = new TextPair();
                        filePair.first = bookId;
                        filePair.second = title;
                        failedBooks.add(filePair);
                        continue;
                    }
                }

                if (fileInfo.format == BookFormat.PDF) {
                    bookInfo.epubFormat = 1000;
                }
                String language = bookInfo.language.toLowerCase();
                int fontTypeKey;
                if (AppConfig2.syncEnabled && ReaderState.isNightMode) {
                    fontTypeKey = ReaderFlags.fontIndex + 900001;
                } else {
                    FontLangType fontLangType = FontLangType.fromCode(language);
                    if (fontLangType == FontLangType.UNKNOWN) {
                        fontLangType = FontLangType.EN;
                    }
                    fontTypeKey = fontLangType.minId;
                }

                ContentValues values = new ContentValues();
                values.put("COMPANY_ID", companyId);
                values.put("LOGIN_ID", loginId);
                values.put("BOOK_ID", bookId);
                values.put("STORE_YN", storeYn);
                values.put("AUTHORING_YN", cloudYn);
                values.put("EPUB_DIR", fileInfo.name);
                values.put("EPUB_FILE_NAME", encFileName);
                values.put("EPUB_IMPORT_FILE_NAME", importFileName);
                values.put("OPF_DIR", bookInfo.opfDir);
                values.put("OPF_NAME", bookInfo.opfName);
                values.put("TOC_NAME", bookInfo.tocName);
                values.put("TITLE", title);
                values.put("IDENTIFIER_ISBN", bookInfo.identifierIsbn);
                values.put("SUBJECT", bookInfo.subject);
                values.put("CREATOR", creator);
                values.put("CONTRIBUTOR", bookInfo.contributor);
                values.put("PUBLISHER", bookInfo.publisher);
                values.put("LANGUAGE", language);
                values.put("DRM_ID", bookInfo.drmId);
                values.put("DRM_VERSION", bookInfo.drmVersion);
                values.put("COVER_CONTENT", bookInfo.coverId);
                values.put("COVER_IMG", bookInfo.coverImg);
                values.put("READ_DATE", ReaderUtil.currentTimestampUtc());
                values.put("NOW_EPUB_FORMAT", bookInfo.epubFormat);
                values.put("NOW_SCREEN_ORIENTATION", bookInfo.screenOrientation);
                values.put("NOW_PAGE_SPREAD", bookInfo.pageSpread);
                values.put("NOW_SPINE_INDEX", 0);
                values.put("NOW_SPINE_PAGE", 1);
                values.put("NOW_FONT_SIZE", AppConfig.fontSizeIndex);
                values.put("NOW_LINE_HEIGHT", AppConfig.lineHeight);
                values.put("NOW_FONT_TYPE", fontTypeKey);
                values.put("NOW_TEXT_ALIGN", AppConfig.textAlign);
                values.put("ANCHORNODE_ID", "");
                values.put("ANCHOROFFSET_VALUE", -1);
                values.put("FOCUSNODE_ID", "");
                values.put("FOCUSOFFSET_VALUE", -1);
                values.put("COL_2", col2);
                if (db.insert("BOOK_LIST", null, values) < 1L) {
                    success = false;
                    break;
                }
                bookInfo.companyId = companyId;
                bookInfo.loginId = loginId;
                bookInfo.bookId = bookId;
                bookInfos.add(bookInfo);
                success = true;
            }
            // As in SqliteBookStore, the inserts are kept only when the last one succeeded.
            if (success) {
                db.setTransactionSuccessful();
            }
        } catch (Exception ex) {
        } finally {
            db.endTransaction();
        }
        return failedBooks;
    }

    /** The file name without its last ".epub" or ".pdf" (case-sensitive). */
    private static String stripExtension(String fileName) {
        int extPos = fileName.lastIndexOf(".epub");
        if (extPos < 0) {
            extPos = fileName.lastIndexOf(".pdf");
        }
        return extPos >= 0 ? fileName.substring(0, extPos) : fileName;
    }

    /**
     * Sets COL_2 to 'F' for one book of the current company.
     */
    @Override
    public void clearCollection(String bookId) {
        SQLiteDatabase db = DbHelper.getInstance(context);
        String companyId = PreferenceStore.getCompanyId(context);
        try {
            db.beginTransaction();
            db.execSQL(" UPDATE BOOK_LIST SET COL_2 = 'F' WHERE COMPANY_ID = ? AND BOOK_ID = ? ",
                    new Object[]{companyId, bookId});
            db.setTransactionSuccessful();
        } catch (Exception ex) {
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes book data from every per-book table in one transaction. When isBook is true, it
     * removes all rows of the current company and empties BOOK_COLLECTION_REF_LIST; otherwise it
     * removes the one book and its collection links.
     */
    @Override
    public void setBookFlag(String bookId, boolean isBook) {
        SQLiteDatabase db = DbHelper.getInstance(context);
        String companyId = PreferenceStore.getCompanyId(context);
        Object[] bindArgs = isBook ? new Object[]{companyId} : new Object[]{companyId, bookId};
        String where = isBook ? " WHERE COMPANY_ID = ? " : " WHERE COMPANY_ID = ? AND BOOK_ID = ? ";
        try {
            db.beginTransaction();
            for (String table : BOOK_TABLES) {
                db.execSQL(" DELETE FROM " + table + where, bindArgs);
            }
            if (isBook) {
                db.execSQL(" DELETE FROM BOOK_COLLECTION_REF_LIST ");
            } else {
                db.execSQL(" DELETE FROM BOOK_COLLECTION_REF_LIST WHERE BOOK_ID = ? ", new Object[]{bookId});
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Replaces the contents of booksInFile with the shelf rows of this company, optionally
     * filtered by collection membership and a title, creator or publisher search. Every row
     * belongs to the local user, so selectable is always 1.
     */
    @Override
    public void updateBooks(String collectionId, boolean excludeCollectionBooks, ArrayList booksInFile, String filterText) {
        SQLiteDatabase db = DbHelper.getInstance(context);
        ArrayList<String> args = new ArrayList<String>();
        args.add(PreferenceStore.getCompanyId(context));

        String query = " SELECT  COMPANY_ID, LOGIN_ID, BOOK_ID, EPUB_DIR, TITLE, CREATOR, PUBLISHER, "
                + "         OPF_DIR, COVER_IMG, EPUB_FILE_NAME, DRM_ID, DRM_VERSION, NOW_PAGE, NOW_TOTAL_PAGE "
                + " FROM BOOK_LIST "
                + " WHERE COMPANY_ID = ? ";
        if (collectionId != null && !collectionId.isEmpty()) {
            query += " AND BOOK_ID " + (excludeCollectionBooks ? "NOT IN ( " : "IN ( ")
                    + " SELECT BOOK_ID FROM BOOK_COLLECTION_REF_LIST WHERE COLLECTION_ID = ? ) ";
            args.add(collectionId);
        }
        if (!filterText.equals("")) {
            String pattern = "%" + filterText.toUpperCase() + "%";
            query += " AND (UPPER(TITLE) LIKE ? OR UPPER(CREATOR) LIKE ? OR UPPER(PUBLISHER) LIKE ?) ";
            args.add(pattern);
            args.add(pattern);
            args.add(pattern);
        }
        // Same orders as SqliteBookStore: 2 by title, 3 by creator, otherwise by read date.
        String order = PreferenceStore.getBookShelfSortAsc(context) ? "ASC" : "DESC";
        String titleKey = " CASE WHEN TITLE = '' THEN '힣' ELSE UPPER(TITLE) END ";
        String creatorKey = " CASE WHEN CREATOR = '' THEN '힣' ELSE UPPER(CREATOR) END ";
        int sortOpt = PreferenceStore.getBookShelfSortOpt(context);
        if (sortOpt == 2) {
            query += " ORDER BY " + titleKey + order + ", " + creatorKey + ", READ_DATE DESC ";
        } else if (sortOpt == 3) {
            query += " ORDER BY " + creatorKey + order + ", " + titleKey + ", READ_DATE DESC ";
        } else {
            query += " ORDER BY READ_DATE " + order + ", " + titleKey + ", " + creatorKey;
        }

        ArrayList dbBooks = new ArrayList();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, args.toArray(new String[args.size()]));
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                BookItem bookItem = new BookItem();
                bookItem.itemType = 2;
                bookItem.companyId = cursor.getString(cursor.getColumnIndex("COMPANY_ID"));
                bookItem.loginId = cursor.getString(cursor.getColumnIndex("LOGIN_ID"));
                bookItem.bookId = cursor.getString(cursor.getColumnIndex("BOOK_ID"));
                bookItem.title = cursor.getString(cursor.getColumnIndex("TITLE"));
                bookItem.author = cursor.getString(cursor.getColumnIndex("CREATOR"));
                bookItem.publisher = cursor.getString(cursor.getColumnIndex("PUBLISHER"));
                bookItem.opfDir = cursor.getString(cursor.getColumnIndex("OPF_DIR"));
                bookItem.coverImg = cursor.getString(cursor.getColumnIndex("COVER_IMG"));
                bookItem.epubFileName = cursor.getString(cursor.getColumnIndex("EPUB_FILE_NAME"));
                bookItem.drmId = cursor.getString(cursor.getColumnIndex("DRM_ID"));
                bookItem.drmVersion = cursor.getString(cursor.getColumnIndex("DRM_VERSION"));
                bookItem.downloaded = "Y";
                bookItem.selected = 0;
                bookItem.editYn = "N";
                bookItem.epubDir = cursor.getString(cursor.getColumnIndex("EPUB_DIR"));
                bookItem.nowPage = cursor.getInt(cursor.getColumnIndex("NOW_PAGE"));
                bookItem.nowTotalPage = cursor.getInt(cursor.getColumnIndex("NOW_TOTAL_PAGE"));
                // A file entry with the same book id lends its fileInfo to this row once.
                for (int j = 0; j < booksInFile.size(); j++) {
                    if (bookItem.bookId.equals(((BookItem) booksInFile.get(j)).bookId)) {
                        bookItem.fileInfo = ((BookItem) booksInFile.get(j)).fileInfo;
                        booksInFile.remove(j);
                        break;
                    }
                }
                bookItem.selectable = 1;
                dbBooks.add(bookItem);
                cursor.moveToNext();
            }
        } catch (Exception ex) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        booksInFile.clear();
        booksInFile.addAll(dbBooks);
    }

    /**
     * Counts the BOOK_LIST rows of this book for the current company, whatever their login.
     * Returns 0 when nothing matches or the query fails.
     */
    @Override
    public int getBookCount(String bookId) {
        SQLiteDatabase db = DbHelper.getInstance(context);
        int count = 0;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(" SELECT COUNT(*) AS CNT FROM BOOK_LIST WHERE COMPANY_ID = ? AND BOOK_ID = ? ",
                    new String[]{PreferenceStore.getCompanyId(context), String.valueOf(bookId)});
            if (cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndex("CNT"));
            }
        } catch (Exception ex) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }
}
