/*
 * Stores the user's OPDS catalog list in the OPDS_CATALOG_LIST table of the database returned by
 * DbHelper.getInstance, handling each catalog as an id, name, URL, default flag and user sequence.
 * URLs go through addHttpScheme and DrmUtil.encryptText on the way in and through
 * DrmUtil.decryptText on the way out. Each write runs in a transaction that is committed only
 * after all of its statements succeed. Errors are caught and reported as ResultCode.FAIL, a null
 * item or a count of zero rather than thrown. Adding and renaming first run a COUNT query so that
 * catalog names stay unique.
 */
package com.calrovio.epub.reader.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.calrovio.epub.reader.model.CatalogItem;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A utility class that provides various OPDS catalog management methods.
 * 
 */
public class CatalogDao {
    
    /**
     * Used only to fetch the database from DbHelper on each call; no database handle is kept
     * between calls.
     */
    private Context context;
    
    /**
     * Creates a new instance.
     * 
     * @param context
     *            a context
     */
    public CatalogDao(Context context) {
        super();
        this.context = context;
    }
    
    /**
     * Adds HTTP scheme if it does not exist in a URL string.
     * 
     * @param url
     *            a URL string
     * @return {@code String} a URL string added HTTP scheme
     */
    private String addHttpScheme(String url) {
        final String lowerCaseUrl = url.toLowerCase(Locale.ENGLISH);
        if (lowerCaseUrl.startsWith("http://") || lowerCaseUrl.startsWith("https://")) {
            return url;
        } else {
            return "http://" + url;
        }
    }
    
    /**
     * Gets and returns the number of cataogs.
     * 
     * @return {@code int} the number of cataogs
     */
    public int getCatalogCount() {
        Cursor cursor = null;
        int count = 0;
        SQLiteDatabase readingDb = DbHelper.getInstance(context);
        try {
            // COUNT(*) yields exactly one row even for an empty table, so the result of
            // moveToFirst is not checked; any failure, such as a missing table, goes to the catch
            // and reports 0.
            cursor = readingDb.rawQuery(
                    "SELECT COUNT(*) AS CATALOG_COUNT FROM OPDS_CATALOG_LIST", null);
            cursor.moveToFirst();
            count = cursor.getInt(cursor.getColumnIndex("CATALOG_COUNT"));
        } catch (Exception e) {
            count = 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }
    
    /**
     * Gets and returns a catalog.
     * 
     * @param catalogId
     *            a catalog identifier
     * @return {@code CatalogItem} a catalog item, or {@code null} if none is found
     */
    public CatalogItem getCatalog(String catalogId) {
        Cursor cursor = null;
        CatalogItem item = null;
        SQLiteDatabase readingDb = DbHelper.getInstance(context);
        String sql = "SELECT CATALOG_ID, CATALOG_NAME, CATALOG_URL, DEFAULT_YN, USER_SEQ "
                + " FROM OPDS_CATALOG_LIST " + " WHERE CATALOG_ID = ? ";
        try {
            cursor = readingDb.rawQuery(sql, new String[] { catalogId });
            cursor.moveToFirst();
            // No matching row leaves item null, which is what callers get for an unknown id.
            if (cursor.getCount() > 0) {
                item = new CatalogItem();
                item.catalogId = cursor.getString(cursor.getColumnIndex("CATALOG_ID"));
                item.name = cursor.getString(cursor.getColumnIndex("CATALOG_NAME"));
                // The stored URL is passed through DrmUtil.decryptText, the counterpart of the
                // encryptText call in addCatalog and updateCatalog.
                item.url = DrmUtil.decryptText(cursor.getString(cursor.getColumnIndex("CATALOG_URL")));
                item.defaultYn = cursor.getString(cursor.getColumnIndex("DEFAULT_YN"));
                item.userSeq = cursor.getInt(cursor.getColumnIndex("USER_SEQ"));
            }
        } catch (Exception e) {
            // return whatever was read so far
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return item;
    }
    
    /**
     * Adds a new catalog into the local storage.
     * 
     * @param name
     *            a catalog name
     * @param url
     *            a catalog URL
     * @return {@code ResultCode} the result code
     */
    public ResultCode addCatalog(String name, String url) {
        Cursor cursor = null;
        int count = 0;
        ResultCode resultCode = ResultCode.SUCCESS;
        // Checked before the database is touched, so an empty name never reaches the duplicate
        // query.
        if (name == null || name.isEmpty()) {
            return ResultCode.ERR_INVALID_NAME;
        }
        SQLiteDatabase writingDb = DbHelper.getInstance(context);
        // The name is inlined as a literal escaped by DatabaseUtils.sqlEscapeString rather than
        // bound as a parameter.
        String sql = "SELECT COUNT(*) AS CNT FROM OPDS_CATALOG_LIST WHERE CATALOG_NAME = "
                + DatabaseUtils.sqlEscapeString(name) + " ";
        try {
            cursor = writingDb.rawQuery(sql, null);
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                count = cursor.getInt(cursor.getColumnIndex("CNT"));
            }
        } catch (Exception e) {
            resultCode = ResultCode.FAIL;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // A failed duplicate check stops here with FAIL, so nothing is inserted when the count is
        // unknown.
        if (resultCode != ResultCode.FAIL) {
            if (count != 0) {
                resultCode = ResultCode.ERR_DUPLICATED_NAME;
            } else {
                DatabaseUtils.InsertHelper insertHelper = null;
                insertHelper = new DatabaseUtils.InsertHelper(writingDb, "OPDS_CATALOG_LIST");
                // One timestamp feeds both the generated CATALOG_ID and ADDED_DATE, so the two
                // columns of a new row match.
                String timestamp = ReaderUtil.currentTimestampUtc();
                String catalogId = DrmUtil.encryptText("SAMPLE_CATALOG_" + timestamp);
                String encryptedUrl = DrmUtil.encryptText(addHttpScheme(url));
                try {
                    // Column indexes are looked up inside the try, so an unknown column also ends
                    // as FAIL with the transaction rolled back.
                    writingDb.beginTransaction();
                    int catalogIdColumnIndex = insertHelper.getColumnIndex("CATALOG_ID");
                    int catalogNameColumnIndex = insertHelper.getColumnIndex("CATALOG_NAME");
                    int catalogUrlColumnIndex = insertHelper.getColumnIndex("CATALOG_URL");
                    int addedDateColumnIndex = insertHelper.getColumnIndex("ADDED_DATE");
                    insertHelper.prepareForInsert();
                    insertHelper.bind(catalogIdColumnIndex, catalogId);
                    insertHelper.bind(catalogNameColumnIndex, name);
                    insertHelper.bind(catalogUrlColumnIndex, encryptedUrl);
                    insertHelper.bind(addedDateColumnIndex, timestamp);
                    // execute returns the new row id, or -1 on failure; any value below 1 skips
                    // setTransactionSuccessful, so endTransaction rolls the insert back.
                    if((int) insertHelper.execute() < 1) {
                        resultCode = ResultCode.FAIL;
                    } else {
                        writingDb.setTransactionSuccessful();
                    }
                } catch (Exception e) {
                    resultCode = ResultCode.FAIL;
                } finally {
                    if (insertHelper != null) {
                        insertHelper.close();
                    }
                    // endTransaction commits only if setTransactionSuccessful was reached;
                    // otherwise it rolls back, on both the error path and the path where no row
                    // was inserted.
                    if (writingDb != null) {
                        writingDb.endTransaction();
                    }
                }
            }
        }
        return resultCode;
    }
    
    /**
     * Updates a catalog to the local storage.
     * 
     * @param catalogId
     *            a catalog identifier
     * @param name
     *            a catalog name
     * @param url
     *            a catalog URL
     * @return {@code ResultCode} the result code
     */
    public ResultCode updateCatalog(String catalogId, String name, String url) {
        Cursor cursor = null;
        long count = 0;
        ResultCode resultCode = ResultCode.SUCCESS;
        if (name == null || name.isEmpty()) {
            return ResultCode.ERR_INVALID_NAME;
        }
        // Excluding the catalog's own row lets a catalog keep its current name; only a different
        // catalog with the same name gives ERR_DUPLICATED_NAME.
        String sql = "SELECT COUNT(*) AS CNT FROM OPDS_CATALOG_LIST " + " WHERE CATALOG_NAME = "
                + DatabaseUtils.sqlEscapeString(name) + " " + " AND CATALOG_ID <> ? ";
        SQLiteDatabase writingDb = DbHelper.getInstance(context);
        try {
            cursor = writingDb.rawQuery(sql, new String[] { catalogId });
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                count = cursor.getInt(cursor.getColumnIndex("CNT"));
            }
        } catch (Exception e) {
            resultCode = ResultCode.FAIL;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (resultCode != ResultCode.FAIL) {
            if (count != 0) {
                resultCode = ResultCode.ERR_DUPLICATED_NAME;
            } else {
                try {
                    writingDb.beginTransaction();
                    sql = "UPDATE OPDS_CATALOG_LIST " 
                        + " SET CATALOG_NAME = ?, "
                        + " CATALOG_URL = ? "
                        + " WHERE CATALOG_ID = ? ";
                    // The URL is normalised and encrypted the same way as in addCatalog; an id
                    // that matches no row changes nothing and still returns SUCCESS, because
                    // execSQL reports no row count.
                    writingDb.execSQL(sql, new Object[] { name,
                            DrmUtil.encryptText(addHttpScheme(url)), catalogId });
                    writingDb.setTransactionSuccessful();
                } catch (Exception e) {
                    resultCode = ResultCode.FAIL;
                } finally {
                    if (writingDb != null) {
                        writingDb.endTransaction();
                    }
                }
            }
        }
        return resultCode;
    }
    
    /**
     * Loads all catalogs from the local storage.
     * 
     * @param catalogs
     *            an {@code ArrayList} container for catalogs
     * @return {@code ResultCode} the result code
     */
    public ResultCode loadCatalogs(ArrayList catalogs) {
        Cursor cursor = null;
        ResultCode resultCode = ResultCode.SUCCESS;
        SQLiteDatabase readingDb = DbHelper.getInstance(context);
        try {
            // Rows with a higher PRIORITY_LEVEL come first, and ties are ordered by ascending
            // USER_SEQ as written by saveCatalogOrder.
            cursor = readingDb.rawQuery("SELECT CATALOG_ID, CATALOG_NAME,"
                + " CATALOG_URL, DEFAULT_YN, USER_SEQ " 
                + " FROM OPDS_CATALOG_LIST "
                + " ORDER BY PRIORITY_LEVEL DESC, USER_SEQ ", 
                null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                CatalogItem item = new CatalogItem();
                item.catalogId = cursor.getString(cursor.getColumnIndex("CATALOG_ID"));
                item.name = cursor.getString(cursor.getColumnIndex("CATALOG_NAME"));
                item.url = DrmUtil.decryptText(cursor.getString(cursor.getColumnIndex("CATALOG_URL")));
                item.defaultYn = cursor.getString(cursor.getColumnIndex("DEFAULT_YN"));
                item.userSeq = cursor.getInt(cursor.getColumnIndex("USER_SEQ"));
                // Items are appended to the caller's list, which is not cleared first; if a later
                // row fails, the items already added stay in the list and FAIL is returned.
                catalogs.add(item);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            resultCode = ResultCode.FAIL;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return resultCode;
    }
    
    /**
     * Removes a catalog from the local storage.
     * 
     * @param catalogId
     *            a catalog identifier
     * @return {@code ResultCode} the result code
     */
    public ResultCode removeCatalog(String catalogId) {
        ResultCode resultCode = ResultCode.SUCCESS;
        SQLiteDatabase writingDb = DbHelper.getInstance(context);
        
        String sql = "DELETE FROM OPDS_CATALOG_LIST WHERE CATALOG_ID = ? ";
        try {
            writingDb.beginTransaction();
            // Deleting an id that matches no row is not an error and returns SUCCESS.
            writingDb.execSQL(sql, new Object[] { catalogId });
            writingDb.setTransactionSuccessful();
        } catch (Exception e) {
            resultCode = ResultCode.FAIL;
        } finally {
            if (writingDb != null) {
                writingDb.endTransaction();
            }
        }
        return resultCode;
    }
    
    /**
     * Saves catalog order.
     * 
     * @param catalogs
     *            an oredered list of catalogs
     * @return {@code ResultCode} the result code
     */
    public ResultCode saveCatalogOrder(ArrayList catalogs) {
        ResultCode resultCode = ResultCode.SUCCESS;
        SQLiteDatabase writingDb = DbHelper.getInstance(context);
        try {
            writingDb.beginTransaction();
            // Each catalog's USER_SEQ becomes its 1-based position in the list: for [B, A], B gets
            // 1 and A gets 2. An empty list changes nothing and returns SUCCESS.
            for (int i = 0; i < catalogs.size(); i++) {
                String sql = " UPDATE OPDS_CATALOG_LIST " 
                    + " SET USER_SEQ = " + (i + 1)
                    + " WHERE CATALOG_ID = ?";
                // Each element must be a CatalogItem; a cast failure or SQL error ends as FAIL,
                // and the whole transaction, including rows already updated, is rolled back.
                writingDb.execSQL(sql, new Object[] { ((CatalogItem) catalogs.get(i)).catalogId });
            }
            writingDb.setTransactionSuccessful();
        } catch (Exception e) {
            resultCode = ResultCode.FAIL;
        } finally {
            if (writingDb != null) {
                writingDb.endTransaction();
            }
        }
        return resultCode;
    }
}
