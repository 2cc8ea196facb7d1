/*
 * Keeps the reader's BOOK_LIST table, and the per-book tables tied to it, in an SQLite database
 * reached through DbHelper. Statements are scoped by the company ID from PreferenceStore and by a
 * login ID that is either the stored login or an encrypted default. searchBooks parses each
 * supplied file, settles its title, creator and font key, and inserts one BOOK_LIST row per new
 * book inside a single transaction, returning the files it refuses. setBookFlag deletes one book,
 * or all of a login's rows, from BOOK_LIST and its related tables together; updateBooks rebuilds a
 * caller's list from BOOK_LIST and merges in file data; clearCollection and getBookCount update or
 * count single rows. All five database methods catch and discard exceptions, so failures show only
 * as rolled-back transactions, partial lists or zero counts.
 */
package com.calrovio.epub.reader.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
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
import java.util.Iterator;

public final class SqliteBookStore extends BaseBookStore {
    // Stores imported book metadata and initial reader state from parsed files.
    public SqliteBookStore(Context context) {
        super(context);
    }

    /**
     * Imports fileInfos (FontFileInfo elements) into BOOK_LIST in one transaction and returns a
     * TextPair (book ID, title) for each file it refuses. A book already present for the same
     * company, login and ID is skipped without being reported. The BookInfo of each inserted book
     * is appended to bookInfos.
     */
    @Override
    public ArrayList searchBooks(ArrayList fileInfos, String storeYn, String cloudYn, String col2,
                                 Context context, ArrayList bookInfos) {
        // Refused files are collected here and returned even when the transaction is rolled back.
        ArrayList failedBooks = new ArrayList();
        // Uses the context argument rather than the inherited field to reach the database.
        SQLiteDatabase db = DbHelper.getInstance(context);
        // All inserts go through this one helper on BOOK_LIST and share the transaction begun
        // below; the helper is closed in the finally block.
        DatabaseUtils.InsertHelper insertHelper = new DatabaseUtils.InsertHelper(db, "BOOK_LIST");
        Cursor cursor = null;
        // Commit flag: set true after each successful insert and false when an insert fails. The
        // transaction is committed only if the flag is true after the loop, so a call in which
        // every file is skipped commits nothing.
        boolean success = false;
        String companyId = PreferenceStore.getCompanyId(context);
        // Non-store imports are recorded under this encrypted default login, while store books
        // (storeYn "Y") use the login saved in PreferenceStore. This choice also scopes the
        // duplicate check.
        String loginId = DrmUtil.encryptText("calrovio user");
        if (storeYn.equals("Y")) {
            loginId = PreferenceStore.getLoginId(context);
        }
        try {
            db.beginTransaction();
            // The BOOK_LIST column indexes are looked up once before the loop, so each row then
            // needs only prepareForInsert, the bind calls and execute.
            int temp = insertHelper.getColumnIndex("COMPANY_ID");
            int dbCompanyIdx = temp;
            temp = insertHelper.getColumnIndex("LOGIN_ID");
            int dbLoginIdx = temp;
            temp = insertHelper.getColumnIndex("BOOK_ID");
            int dbBookIdx = temp;
            temp = insertHelper.getColumnIndex("STORE_YN");
            int dbStoreIdx = temp;
            temp = insertHelper.getColumnIndex("AUTHORING_YN");
            int dbCloudIdx = temp;
            temp = insertHelper.getColumnIndex("EPUB_DIR");
            int dbEpubIdx = temp;
            temp = insertHelper.getColumnIndex("EPUB_FILE_NAME");
            int dbFNameIdx = temp;
            temp = insertHelper.getColumnIndex("EPUB_IMPORT_FILE_NAME");
            int dbImportFileNameIdx = temp;
            temp = insertHelper.getColumnIndex("OPF_DIR");
            int dbOpfIdx = temp;
            temp = insertHelper.getColumnIndex("OPF_NAME");
            int dbOpfNameIdx = temp;
            temp = insertHelper.getColumnIndex("TOC_NAME");
            int dbTocNameIdx = temp;
            temp = insertHelper.getColumnIndex("TITLE");
            int dbTtlIdx = temp;
            temp = insertHelper.getColumnIndex("IDENTIFIER_ISBN");
            int dbIsbnIdx = temp;
            temp = insertHelper.getColumnIndex("SUBJECT");
            int dbSubjectIdx = temp;
            temp = insertHelper.getColumnIndex("CREATOR");
            int dbCreatorIdx = temp;
            temp = insertHelper.getColumnIndex("CONTRIBUTOR");
            int dbContributorIdx = temp;
            temp = insertHelper.getColumnIndex("PUBLISHER");
            int dbPublisherIdx = temp;
            temp = insertHelper.getColumnIndex("LANGUAGE");
            int dbLangIdx = temp;
            temp = insertHelper.getColumnIndex("DRM_ID");
            int dbDrmIdIdx = temp;
            temp = insertHelper.getColumnIndex("DRM_VERSION");
            int dbDrmVerIdx = temp;
            temp = insertHelper.getColumnIndex("COVER_CONTENT");
            int dbCoverIdIdx = temp;
            temp = insertHelper.getColumnIndex("COVER_IMG");
            int dbCoverFileIdx = temp;
            temp = insertHelper.getColumnIndex("READ_DATE");
            int dbReadDateIdx = temp;
            temp = insertHelper.getColumnIndex("NOW_EPUB_FORMAT");
            int dbNowEpubFormatIdx = temp;
            temp = insertHelper.getColumnIndex("NOW_SCREEN_ORIENTATION");
            int dbNowSrnOriIdx = temp;
            temp = insertHelper.getColumnIndex("NOW_PAGE_SPREAD");
            int dbNowSpreadIdx = temp;
            temp = insertHelper.getColumnIndex("NOW_SPINE_INDEX");
            int dbNowSpineIndexIdx = temp;
            temp = insertHelper.getColumnIndex("NOW_SPINE_PAGE");
            int dbNowSpinePageIdx = temp;
            temp = insertHelper.getColumnIndex("NOW_FONT_SIZE");
            int dbNowFontSizeIdx = temp;
            temp = insertHelper.getColumnIndex("NOW_LINE_HEIGHT");
            int dbNowLineHeightIdx = temp;
            temp = insertHelper.getColumnIndex("NOW_FONT_TYPE");
            int dbNowFontIdx = temp;
            temp = insertHelper.getColumnIndex("NOW_TEXT_ALIGN");
            int dbNowTxtAlignIdx = temp;
            temp = insertHelper.getColumnIndex("ANCHORNODE_ID");
            int dbAnchorNodeIdx = temp;
            temp = insertHelper.getColumnIndex("ANCHOROFFSET_VALUE");
            int dbAnchorOffsetIdx = temp;
            temp = insertHelper.getColumnIndex("FOCUSNODE_ID");
            int dbFocusNodeIdx = temp;
            temp = insertHelper.getColumnIndex("FOCUSOFFSET_VALUE");
            int dbFocusOffsetIdx = temp;
            temp = insertHelper.getColumnIndex("COL_2");
            int dbCol2Idx = temp;
            Iterator fileInfoIterator = fileInfos.iterator();
            // Files are processed in list order. A file skipped by continue leaves success as it
            // stood after the previous file.
            while (true) {
                if (!fileInfoIterator.hasNext()) {
                    break;
                }
                FontFileInfo fileInfo = (FontFileInfo) fileInfoIterator.next();
                // displayName serves as BOOK_ID and is the key used by the duplicate check below.
                String bookId = fileInfo.displayName;
                boolean isReadyProtected;

                // An existing BOOK_LIST row with the same company, login and book ID skips the
                // file without adding it to failedBooks. If the cursor has no row, the count stays
                // 0 and the file is imported.
                int cnt = 0;
                String sql = "SELECT COUNT(*) AS CNT FROM BOOK_LIST ";
                sql = (new StringBuilder()).append(sql).append(" WHERE COMPANY_ID = ?").toString();
                sql = (new StringBuilder()).append(sql).append(" AND LOGIN_ID = ?").toString();
                sql = (new StringBuilder()).append(sql).append(" AND BOOK_ID = ?").toString();
                cursor = db.rawQuery(sql, new String[]{String.valueOf(companyId), String.valueOf(loginId),
                        String.valueOf(bookId)});
                cursor.moveToFirst();
                if (!cursor.isAfterLast())
                    cnt = cursor.getInt(cursor.getColumnIndex("CNT"));
                if (cnt != 0) continue;
                // The encrypted path is stored as EPUB_FILE_NAME and is also passed to the parser
                // together with fileInfo.name.
                String encFileName = DrmUtil.encryptText(fileInfo.path);
                String importFileName = fileInfo.path;
                // Store books record an empty EPUB_IMPORT_FILE_NAME; imported files record their
                // plain path.
                if (storeYn.equals("Y")) {
                    importFileName = "";
                }

                new BookInfo();
                // Parsed metadata fills most BOOK_LIST columns; the title and creator may still be
                // replaced from fileInfo below.
                BookInfo bookInfo = new BookParser(context).parseBook(fileInfo.name, encFileName);
                String ttl = bookInfo.title;
                // Title fallback order: parsed title, then fileInfo.summary, then the file name
                // without its last ".epub" or ".pdf". For example, "novel.epub" gives "novel" and
                // "a.pdf.epub" gives "a.pdf". The match is case-sensitive, so "BOOK.EPUB" is kept
                // whole.
                if (ttl.equals("")) {
                    if (fileInfo.summary.isEmpty()) {
                        int extPos;
                        extPos = fileInfo.path.lastIndexOf(".epub");
                        if (extPos >= 0) {
                            ttl = fileInfo.path.substring(0, extPos);
                        } else {
                            extPos = fileInfo.path.lastIndexOf(".pdf");
                            if (extPos >= 0) {
                                ttl = fileInfo.path.substring(0, extPos);
                            } else {
                                ttl = fileInfo.path;
                            }
                        }
                    } else {
                        ttl = fileInfo.summary;
                    }
                }
                String creator = bookInfo.creator;
                // An empty parsed creator is replaced by fileInfo.family when that is non-empty;
                // otherwise it stays empty.
                if (creator.isEmpty()) {
                    if (!fileInfo.family.isEmpty()) {
                        creator = fileInfo.family;
                    }
                }

                // Non-store files whose path contains calrovio_DRM are refused and reported before
                // any DRM version check.
                if (!storeYn.equals("Y")) {
                    if (importFileName.indexOf("calrovio_DRM") != -1) {
                        TextPair filePair = new TextPair();
                        filePair.first = bookId;
                        filePair.second = ttl;
                        failedBooks.add(filePair);
                        continue;
                    }
                }

                // isReadyProtected is simply the inverse of AppConfig2.drmDisabled. When DRM is
                // disabled, the version check below is skipped for every file.
                if (AppConfig2.drmDisabled) {
                    isReadyProtected = false;
                } else {
                    isReadyProtected = true;
                }

                if (isReadyProtected) {
                    if (fileInfo.format == BookFormat.EPUB) {
                        // The refusal test is >= 0, so a drmVersion that parses to 0 is refused as
                        // well. Store EPUBs and PDFs never reach this refusal.
                        int isLegacyDrm = ReaderUtil.parseIntOrZero(bookInfo.drmVersion);
                        if (!storeYn.equals("Y")) {
                            // imported (non-store) books that carry a DRM version are rejected
                            if (isLegacyDrm >= 0) {
                                TextPair filePair = new TextPair();
                                filePair.first = bookId;
                                filePair.second = ttl;
                                failedBooks.add(filePair);
                                continue;
                            }
                        }
                    }
                }

                // PDF rows are marked by storing 1000 in NOW_EPUB_FORMAT in place of the parsed
                // format.
                if (fileInfo.format == BookFormat.PDF) {
                    bookInfo.epubFormat = 1000;
                }
                // prepareForInsert clears the bindings left by the previous row, so every column
                // is bound again for each book.
                insertHelper.prepareForInsert();
                insertHelper.bind(dbCompanyIdx, companyId);
                insertHelper.bind(dbLoginIdx, loginId);
                insertHelper.bind(dbBookIdx, bookId);
                insertHelper.bind(dbStoreIdx, storeYn);
                // cloudYn is written to the AUTHORING_YN column.
                insertHelper.bind(dbCloudIdx, cloudYn);
                insertHelper.bind(dbEpubIdx, fileInfo.name);
                insertHelper.bind(dbFNameIdx, encFileName);
                insertHelper.bind(dbImportFileNameIdx, importFileName);
                insertHelper.bind(dbOpfIdx, bookInfo.opfDir);
                insertHelper.bind(dbOpfNameIdx, bookInfo.opfName);
                insertHelper.bind(dbTocNameIdx, bookInfo.tocName);
                insertHelper.bind(dbTtlIdx, ttl);
                insertHelper.bind(dbIsbnIdx, bookInfo.identifierIsbn);
                insertHelper.bind(dbSubjectIdx, bookInfo.subject);
                insertHelper.bind(dbCreatorIdx, creator);
                insertHelper.bind(dbContributorIdx, bookInfo.contributor);
                insertHelper.bind(dbPublisherIdx, bookInfo.publisher);
                // CREATOR was already bound above, so reusing the creator variable for the
                // lowercased language changes only the LANGUAGE value.
                creator = bookInfo.language;
                creator = creator.toLowerCase();
                // Font key: with sync enabled and night mode on, it is ReaderFlags.fontIndex +
                // 900001 (a fontIndex of 2 gives 900003). Otherwise it is the minId of the
                // FontLangType for the language code, with UNKNOWN falling back to EN.
                int fontTypeKey = FontLangType.EN.minId;
                if (AppConfig2.syncEnabled && ReaderState.isNightMode) {
                    fontTypeKey = ReaderFlags.fontIndex + 900001;
                } else {
                    FontLangType fontLangType = FontLangType.fromCode(creator);
                    if (fontLangType == FontLangType.UNKNOWN) {
                        fontLangType = FontLangType.EN;
                    }
                    fontTypeKey = fontLangType.minId;
                }
                insertHelper.bind(dbLangIdx, creator);
                insertHelper.bind(dbDrmIdIdx, bookInfo.drmId);
                insertHelper.bind(dbDrmVerIdx, bookInfo.drmVersion);
                insertHelper.bind(dbCoverIdIdx, bookInfo.coverId);
                insertHelper.bind(dbCoverFileIdx, bookInfo.coverImg);
                // READ_DATE starts as the import time from ReaderUtil.currentTimestampUtc(), which
                // the READ_DATE orderings in updateBooks then use.
                insertHelper.bind(dbReadDateIdx, ReaderUtil.currentTimestampUtc());
                insertHelper.bind(dbNowEpubFormatIdx, bookInfo.epubFormat);
                insertHelper.bind(dbNowSrnOriIdx, bookInfo.screenOrientation);
                insertHelper.bind(dbNowSpreadIdx, bookInfo.pageSpread);
                // A new book's reading position starts at spine index 0, page 1, with empty anchor
                // and focus nodes and offsets of -1. Font size, line height and text alignment
                // come from the current AppConfig values.
                insertHelper.bind(dbNowSpineIndexIdx, 0);
                insertHelper.bind(dbNowSpinePageIdx, 1);
                insertHelper.bind(dbNowFontSizeIdx, AppConfig.fontSizeIndex);
                insertHelper.bind(dbNowLineHeightIdx, AppConfig.lineHeight);
                insertHelper.bind(dbNowFontIdx, fontTypeKey);
                insertHelper.bind(dbNowTxtAlignIdx, AppConfig.textAlign);
                insertHelper.bind(dbAnchorNodeIdx, "");
                insertHelper.bind(dbAnchorOffsetIdx, -1);
                insertHelper.bind(dbFocusNodeIdx, "");
                insertHelper.bind(dbFocusOffsetIdx, -1);
                // COL_2 receives the col2 argument; clearCollection later overwrites it with 'F'
                // for rows under the default login.
                insertHelper.bind(dbCol2Idx, col2);
                // InsertHelper.execute returns the new row ID, or -1 on error. Any value below 1
                // stops the loop with success false, so endTransaction rolls back every row
                // inserted earlier in this call.
                long x = insertHelper.execute();
                if (x < 1L) {
                    success = false;
                    break;
                }
                // Only successfully inserted books are appended to bookInfos, each carrying the
                // company, login and book ID it was stored under.
                bookInfo.companyId = companyId;
                bookInfo.loginId = loginId;
                bookInfo.bookId = bookId;
                bookInfos.add(bookInfo);
                success = true;
            }

            if (success) {
                db.setTransactionSuccessful();
            }
        } catch (Exception ex) {
        } finally {
            // Closes the last query cursor and the insert helper, then ends the transaction, which
            // rolls back unless setTransactionSuccessful ran. An exception caught above therefore
            // discards every insert of this call.
            if (cursor != null) {
                cursor.close();
            }
            if (insertHelper != null) {
                insertHelper.close();
            }
            if (db != null) {
                db.endTransaction();
            }
        }
        return failedBooks;
    }

    /**
     * Sets COL_2 to 'F' on one BOOK_LIST row in its own transaction. The match uses only the
     * encrypted default login, so rows stored under the PreferenceStore login are never changed. A
     * book ID with no row changes nothing and still commits.
     */
    @Override
    public void clearCollection(String bookId) {
        SQLiteDatabase db = DbHelper.getInstance(context);
        String companyId = PreferenceStore.getCompanyId(context);
        String loginId = DrmUtil.encryptText("calrovio user");
        try {
            db.beginTransaction();
            String sql = "";
            sql = (new StringBuilder()).append(sql).append(" UPDATE BOOK_LIST ").toString();
            sql = (new StringBuilder()).append(sql).append("    SET ").toString();
            sql = (new StringBuilder()).append(sql).append("    COL_2 = 'F' ").toString();
            sql = (new StringBuilder()).append(sql).append(" WHERE COMPANY_ID = ?").toString();
            sql = (new StringBuilder()).append(sql).append(" AND LOGIN_ID = ?").toString();
            sql = (new StringBuilder()).append(sql).append(" AND BOOK_ID = ? ").toString();
            db.execSQL(sql, new Object[]{companyId, loginId, bookId});
            db.setTransactionSuccessful();
        } catch (Exception ex) {
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
    }

    /**
     * Deletes rows in one transaction across ten per-book tables plus BOOK_COLLECTION_REF_LIST.
     * With isBook true, it removes every row of the company under the stored login, keeps the
     * default login's rows, and empties the collection reference table entirely. With isBook
     * false, it removes only bookId's rows under either the stored or the default login, plus that
     * book's collection references regardless of company.
     */
    @Override
    public void setBookFlag(String bookId, boolean isBook) {
        SQLiteDatabase db = DbHelper.getInstance(context);
        String companyId = PreferenceStore.getCompanyId(context);
        String loginId = PreferenceStore.getLoginId(context);
        try {
            db.beginTransaction();
            String drmLoginId = DrmUtil.encryptText("calrovio user");
            // bindArgs is built once and reused by every table's DELETE: two values (company and
            // login) when isBook is true, and four (company, both logins and book ID) otherwise.
            // Any new table must follow the same clause pattern, or the placeholder count will not
            // match.
            Object[] bindArgs = isBook
                    ? new Object[]{companyId, loginId}
                    : new Object[]{companyId, loginId, drmLoginId, bookId};
            String sql = "";
            // Each DELETE gets its WHERE clause from an identical branch, so every table is
            // matched on the same company, login and book scope.
            sql = (new StringBuilder()).append(sql).append(" DELETE FROM ").append("BOOK_LIST").append(" ").toString();
            sql = (new StringBuilder()).append(sql).append("WHERE COMPANY_ID = ? ").toString();
            if (isBook) {
                sql = (new StringBuilder()).append(sql).append(" AND LOGIN_ID = ? ").toString();
            } else {
                sql = (new StringBuilder()).append(sql).append(" AND (LOGIN_ID = ? OR LOGIN_ID = ?) ").append(" AND BOOK_ID = ?").toString();
            }
            db.execSQL(sql, bindArgs);
            sql = "";
            sql = (new StringBuilder()).append(sql).append(" DELETE FROM ").append("SPINE_LIST").append(" ").toString();
            sql = (new StringBuilder()).append(sql).append("WHERE COMPANY_ID = ? ").toString();
            if (isBook) {
                sql = (new StringBuilder()).append(sql).append(" AND LOGIN_ID = ? ").toString();
            } else {
                sql = (new StringBuilder()).append(sql).append(" AND (LOGIN_ID = ? OR LOGIN_ID = ?) ").append(" AND BOOK_ID = ?").toString();
            }
            db.execSQL(sql, bindArgs);
            sql = "";
            sql = (new StringBuilder()).append(sql).append(" DELETE FROM ").append("SMIL_LIST").append(" ").toString();
            sql = (new StringBuilder()).append(sql).append("WHERE COMPANY_ID = ? ").toString();
            if (isBook) {
                sql = (new StringBuilder()).append(sql).append(" AND LOGIN_ID = ? ").toString();
            } else {
                sql = (new StringBuilder()).append(sql).append(" AND (LOGIN_ID = ? OR LOGIN_ID = ?) ").append(" AND BOOK_ID = ?").toString();
            }
            db.execSQL(sql, bindArgs);
            sql = "";
            sql = (new StringBuilder()).append(sql).append(" DELETE FROM ").append("TOC_LIST").append(" ").toString();
            sql = (new StringBuilder()).append(sql).append("WHERE COMPANY_ID = ? ").toString();
            if (isBook) {
                sql = (new StringBuilder()).append(sql).append(" AND LOGIN_ID = ? ").toString();
            } else {
                sql = (new StringBuilder()).append(sql).append(" AND (LOGIN_ID = ? OR LOGIN_ID = ?) ").append(" AND BOOK_ID = ?").toString();
            }
            db.execSQL(sql, bindArgs);
            sql = "";
            sql = (new StringBuilder()).append(sql).append(" DELETE FROM ").append("BOOKMARK_LIST").append(" ").toString();
            sql = (new StringBuilder()).append(sql).append("WHERE COMPANY_ID = ? ").toString();
            if (isBook) {
                sql = (new StringBuilder()).append(sql).append(" AND LOGIN_ID = ? ").toString();
            } else {
                sql = (new StringBuilder()).append(sql).append(" AND (LOGIN_ID = ? OR LOGIN_ID = ?) ").append(" AND BOOK_ID = ?").toString();
            }
            db.execSQL(sql, bindArgs);
            sql = "";
            sql = (new StringBuilder()).append(sql).append(" DELETE FROM ").append("BOOKMARK_PAGE_LIST").append(" ").toString();
            sql = (new StringBuilder()).append(sql).append("WHERE COMPANY_ID = ? ").toString();
            if (isBook) {
                sql = (new StringBuilder()).append(sql).append(" AND LOGIN_ID = ? ").toString();
            } else {
                sql = (new StringBuilder()).append(sql).append(" AND (LOGIN_ID = ? OR LOGIN_ID = ?) ").append(" AND BOOK_ID = ?").toString();
            }
            db.execSQL(sql, bindArgs);
            sql = "";
            sql = (new StringBuilder()).append(sql).append(" DELETE FROM ").append("PEN_LIST").append(" ").toString();
            sql = (new StringBuilder()).append(sql).append("WHERE COMPANY_ID = ? ").toString();
            if (isBook) {
                sql = (new StringBuilder()).append(sql).append(" AND LOGIN_ID = ? ").toString();
            } else {
                sql = (new StringBuilder()).append(sql).append(" AND (LOGIN_ID = ? OR LOGIN_ID = ?) ").append(" AND BOOK_ID = ?").toString();
            }
            db.execSQL(sql, bindArgs);
            sql = "";
            sql = (new StringBuilder()).append(sql).append(" DELETE FROM ").append("PEN_PAGE_LIST").append(" ").toString();
            sql = (new StringBuilder()).append(sql).append("WHERE COMPANY_ID = ? ").toString();
            if (isBook) {
                sql = (new StringBuilder()).append(sql).append(" AND LOGIN_ID = ? ").toString();
            } else {
                sql = (new StringBuilder()).append(sql).append(" AND (LOGIN_ID = ? OR LOGIN_ID = ?) ").append(" AND BOOK_ID = ?").toString();
            }
            db.execSQL(sql, bindArgs);
            sql = "";
            sql = (new StringBuilder()).append(sql).append(" DELETE FROM ").append("TAG_LIST").append(" ").toString();
            sql = (new StringBuilder()).append(sql).append("WHERE COMPANY_ID = ? ").toString();
            if (isBook) {
                sql = (new StringBuilder()).append(sql).append(" AND LOGIN_ID = ? ").toString();
            } else {
                sql = (new StringBuilder()).append(sql).append(" AND (LOGIN_ID = ? OR LOGIN_ID = ?) ").append(" AND BOOK_ID = ?").toString();
            }
            db.execSQL(sql, bindArgs);
            sql = "";
            sql = (new StringBuilder()).append(sql).append(" DELETE FROM ").append("ENCRYPTION_LIST").append(" ").toString();
            sql = (new StringBuilder()).append(sql).append("WHERE COMPANY_ID = ? ").toString();
            if (isBook) {
                sql = (new StringBuilder()).append(sql).append(" AND LOGIN_ID = ? ").toString();
            } else {
                sql = (new StringBuilder()).append(sql).append(" AND (LOGIN_ID = ? OR LOGIN_ID = ?) ").append(" AND BOOK_ID = ?").toString();
            }
            db.execSQL(sql, bindArgs);
            if (!isBook) {
                sql = "";
                sql = (new StringBuilder()).append(sql).append(" DELETE FROM ").append("BOOK_COLLECTION_REF_LIST").append(" ").toString();
                sql = (new StringBuilder()).append(sql).append("WHERE BOOK_ID = ?").toString();
                db.execSQL(sql, new Object[]{bookId});
            } else {
                String sql2 = "";
                sql2 = (new StringBuilder()).append(sql2).append(" DELETE FROM ").append("BOOK_COLLECTION_REF_LIST").toString();
                db.execSQL(sql2);
            }
            // Committing here makes all eleven deletions take effect together. An exception from
            // any of them skips this line, so endTransaction rolls back the earlier deletions too.
            db.setTransactionSuccessful();
        } catch (Exception ex) {
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
    }

    /**
     * Replaces the contents of booksInFile with the shelf rows for this company, optionally
     * filtered by collection membership and a title, creator or publisher search. Rows from every
     * login are listed; selectable marks those belonging to the stored or default login.
     */
    @Override
    public void updateBooks(String collectionId, boolean excludeCollectionBooks, ArrayList booksInFile, String filterText) {
        SQLiteDatabase db = DbHelper.getInstance(context);
        String companyId = PreferenceStore.getCompanyId(context);
        String loginId = PreferenceStore.getLoginId(context);
        String drmLoginId = DrmUtil.encryptText("calrovio user");
        ArrayList dbBooks = new ArrayList();
        String searchQuery = "";
        // sqlEscapeString wraps the upper-cased text in single quotes and doubles any quotes
        // inside it; stripping the outer pair lets the text sit inside the '%...%' literals. For
        // example, o'brien becomes 'O''BRIEN' and then O''BRIEN, which matches a title, creator or
        // publisher containing O'BRIEN in any ASCII case.
        if (!filterText.equals("")) {
            String newFilterText = "";
            newFilterText = (new StringBuilder()).append(newFilterText).append(DatabaseUtils.sqlEscapeString(filterText.toUpperCase())).toString();
            newFilterText = newFilterText.substring(1, newFilterText.length() - 1);
            searchQuery = "";
            searchQuery = (new StringBuilder()).append(searchQuery).append(" AND (UPPER(TITLE) LIKE '%").append(newFilterText).append("%' ").toString();
            searchQuery = (new StringBuilder()).append(searchQuery).append("   OR UPPER(CREATOR) LIKE '%").append(newFilterText).append("%' ").toString();
            searchQuery = (new StringBuilder()).append(searchQuery).append("   OR UPPER(PUBLISHER) LIKE '%").append(newFilterText).append("%' ").append(") ").toString();
        }
        String collectionQuery = "";
        // A non-empty collectionId adds an IN subquery over BOOK_COLLECTION_REF_LIST, or a NOT IN
        // subquery when excludeCollectionBooks is set. The subquery's one placeholder comes after
        // COMPANY_ID's, and the search clause adds none.
        if (collectionId != null && !collectionId.isEmpty()) {
            collectionQuery = (new StringBuilder()).append(" AND BOOK_ID ").append(excludeCollectionBooks ? "NOT IN ( " : "IN ( ").toString();
            collectionQuery = (new StringBuilder()).append(collectionQuery).append("\t\tSELECT BOOK_ID FROM BOOK_COLLECTION_REF_LIST ").toString();
            collectionQuery = (new StringBuilder()).append(collectionQuery).append("\t\tWHERE COLLECTION_ID = ? ").toString();
            collectionQuery = (new StringBuilder()).append(collectionQuery).append("\t) ").toString();
        }
        int bookShelfSortOpt = PreferenceStore.getBookShelfSortOpt(context);
        boolean bookShelfSortAsc = PreferenceStore.getBookShelfSortAsc(context);
        String query = "";
        query = (new StringBuilder()).append(query).append(" SELECT  COMPANY_ID, LOGIN_ID, BOOK_ID, EPUB_DIR, TITLE, CREATOR, PUBLISHER, ").toString();
        query = (new StringBuilder()).append(query).append("         OPF_DIR, COVER_IMG, EPUB_FILE_NAME, DRM_ID, DRM_VERSION, NOW_PAGE, NOW_TOTAL_PAGE ").toString();
        query = (new StringBuilder()).append(query).append(" FROM BOOK_LIST ").toString();
        query = (new StringBuilder()).append(query).append(" WHERE COMPANY_ID = ? ").append(collectionQuery).append(searchQuery).toString();
        // Option 2 sorts by title, then creator, then READ_DATE descending; option 3 sorts by
        // creator, then title, then READ_DATE descending; any other value sorts by read date, then
        // title, then creator. Only the first key follows bookShelfSortAsc. Empty titles or
        // creators are replaced by '힣', the last precomposed Hangul syllable, so in ascending
        // order they sort after Latin and Hangul text.
        if (bookShelfSortOpt == 2) {
            query = (new StringBuilder()).append(query).append(" ORDER BY CASE WHEN TITLE = '' THEN '힣' ELSE UPPER(TITLE) END ").append(bookShelfSortAsc ? "ASC" : "DESC").toString();
            query = (new StringBuilder()).append(query).append(", ").append(" CASE WHEN CREATOR = '' THEN '힣' ELSE UPPER(CREATOR) END, ").toString();
            query = (new StringBuilder()).append(query).append(" READ_DATE DESC ").toString();
        } else if (bookShelfSortOpt == 3) {
            query = (new StringBuilder()).append(query).append(" ORDER BY CASE WHEN CREATOR = '' THEN '힣' ELSE UPPER(CREATOR) END ").append(bookShelfSortAsc ? "ASC" : "DESC").toString();
            query = (new StringBuilder()).append(query).append(", ").append(" CASE WHEN TITLE = '' THEN '힣' ELSE UPPER(TITLE) END, ").toString();
            query = (new StringBuilder()).append(query).append(" READ_DATE DESC ").toString();
        } else {
            query = (new StringBuilder()).append(query).append(" ORDER BY READ_DATE ").append(bookShelfSortAsc ? "ASC" : "DESC").toString();
            query = (new StringBuilder()).append(query).append(", ").append(" CASE WHEN TITLE = '' THEN '힣' ELSE UPPER(TITLE) END, ").toString();
            query = (new StringBuilder()).append(query).append(" CASE WHEN CREATOR = '' THEN '힣' ELSE UPPER(CREATOR) END ").toString();
        }
        // Arguments follow placeholder order: the company ID first, then collectionId only when
        // the collection subquery was added.
        String[] queryArgs = collectionQuery.isEmpty()
                ? new String[]{String.valueOf(companyId)}
                : new String[]{String.valueOf(companyId), collectionId};
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, queryArgs);
            cursor.moveToFirst();
            // Walks the cursor until it passes the last row; an empty result leaves dbBooks empty,
            // so the caller's list ends up cleared.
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

                // Takes fileInfo from the first caller entry with the same book ID and removes
                // that entry, so each entry is used at most once. A row with no match leaves
                // fileInfo unset here.
                int j = 0;
                while (true) {
                    if (j >= booksInFile.size()) {
                        break;
                    }
                    if (bookItem.bookId.equals(((BookItem) booksInFile.get(j)).bookId)) {
                        bookItem.fileInfo = ((BookItem) booksInFile.get(j)).fileInfo;
                        booksInFile.remove(j);
                        break;
                    }
                    ++j;
                }

                boolean isProtected = false;
                if (bookItem.loginId.equals(loginId) || bookItem.loginId.equals(drmLoginId)) {
                    isProtected = true;
                }
                if (isProtected) {
                    bookItem.selectable = 1;
                } else {
                    bookItem.selectable = 0;
                }
                dbBooks.add(bookItem);
                cursor.moveToNext();
            }
        } catch (Exception ex) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Runs even after a caught query exception, in which case the caller's list holds only the
        // rows read before it. Entries never matched to a row are dropped in every case.
        booksInFile.clear();
        booksInFile.addAll(dbBooks);
        dbBooks.clear();
    }

    /**
     * Counts BOOK_LIST rows for bookId in the current company under either the stored login or the
     * encrypted default login, so a book imported under both logins gives 2. Returns 0 when the
     * cursor has no row or any exception is caught.
     */
    @Override
    public int getBookCount(String bookId) {
        Cursor cursor = null;
        SQLiteDatabase db = DbHelper.getInstance(context);
        int returnVal = 0;
        String companyId = PreferenceStore.getCompanyId(context);
        String loginId = PreferenceStore.getLoginId(context);
        String drmLoginId = DrmUtil.encryptText("calrovio user");
        String query = "";
        query = (new StringBuilder()).append(query).append(" SELECT  COUNT(*) AS CNT ").toString();
        query = (new StringBuilder()).append(query).append(" FROM BOOK_LIST ").toString();
        query = (new StringBuilder()).append(query).append(" WHERE COMPANY_ID = ? ").toString();
        query = (new StringBuilder()).append(query).append(" AND (LOGIN_ID = ? OR LOGIN_ID = ?) ").toString();
        query = (new StringBuilder()).append(query).append(" AND BOOK_ID = ? ").toString();
        try {
            cursor = db.rawQuery(query, new String[]{String.valueOf(companyId), String.valueOf(loginId),
                    String.valueOf(drmLoginId), String.valueOf(bookId)});
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                returnVal = cursor.getInt(cursor.getColumnIndex("CNT"));
            }
        } catch (Exception ex) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return returnVal;
    }
}
