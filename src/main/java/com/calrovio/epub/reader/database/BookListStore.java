/*
 * Keeps the bookshelf for the current company and login id in SQLite. importBooks replaces this
 * account's rows in BOOK_BUY_LIST with the <book> elements of an XML document. queryBooks reads
 * those rows back, joined with BOOK_LIST for reading progress, as BookItem objects. Both read the
 * ids from PreferenceStore and leave the database alone when the login id equals the encrypted
 * default account id; queryBooks then only empties the list. importBooks stores each element's
 * position as BOOK_INDEX; queryBooks reads it back but sorts by title, author or read date.
 */
package com.calrovio.epub.reader.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.calrovio.epub.net.RequestParams;
import com.calrovio.epub.reader.model.BookItem;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.ReaderUtil;
import com.calrovio.epub.store.cipher.CalrovioReaderCipher;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BookListStore {
    private Context context;

    public BookListStore(Context context) {
        this.context = context;
    }

    /**
     * Refills bookList in place, so callers holding the same list see the result. searchKey must
     * not be null, and an empty string lists every book. Each entry is a BookItem with itemType 1,
     * selected 0 and downloading "N".
     */
    public void queryBooks(ArrayList bookList, String searchKey) {
        SQLiteDatabase database = DbHelper.getInstance(context);

        String companyId = PreferenceStore.getCompanyId(context);
        String loginId = PreferenceStore.getLoginId(context);
        // The default account has no shelf of its own: the list is emptied and the database is not
        // read.
        if (loginId.equals(DrmUtil.encryptText("calrovio user"))) {
            bookList.clear();
            return;
        }

        ArrayList newBookList = new ArrayList();
        String sql = "";
        String where = "";
        if (!searchKey.equals("")) {
            // Upper-casing both the key and the columns makes the match case-insensitive.
            // sqlEscapeString wraps the key in quotes and doubles any quote inside it; the
            // substring drops the outer pair so the key can sit inside the LIKE pattern. For
            // example o'neil becomes O'NEIL, then 'O''NEIL', then O''NEIL.
            searchKey = DatabaseUtils.sqlEscapeString(searchKey.toUpperCase());
            searchKey = searchKey.substring(1, searchKey.length()-1);
            where = " WHERE (UPPER(C.TITLE) LIKE '%"+searchKey+"%' " +
                          "  OR UPPER(C.AUTHOR) LIKE '%"+searchKey+"%' " +
                          "  OR UPPER(C.PUBLISHER) LIKE '%"+searchKey+"%') ";
        }

        int sortOpt = PreferenceStore.getBookShelfSortOpt(context);
        boolean sortAsc = PreferenceStore.getBookShelfSortAsc(context);

        // The inner select lists every purchased book of the account. When the left join finds an
        // imported copy in BOOK_LIST, that copy's title, creator and publisher replace the
        // purchase data. Books not imported get BOOK_IMPORTED_YN 'N', zero pages and READ_DATE
        // '0000' instead of NULLs.
        sql = " SELECT C.* " +
                " FROM ( " +
                "  SELECT  A.COMPANY_ID, A.LOGIN_ID, A.BOOK_ID, A.BOOK_INDEX, A.GUBN, " +
                "         CASE WHEN B.COMPANY_ID IS NULL THEN A.TITLE ELSE B.TITLE END AS TITLE, " +
                "         CASE WHEN B.COMPANY_ID IS NULL THEN A.AUTHOR ELSE B.CREATOR END AS AUTHOR, " +
                "         CASE WHEN B.COMPANY_ID IS NULL THEN A.PUBLISHER ELSE B.PUBLISHER END AS PUBLISHER, " +
                "         A.BOOKPATH, A.BOOKTHUMBPATH, " +
                "         CASE WHEN B.COMPANY_ID IS NULL THEN 'N' ELSE 'Y' END AS BOOK_IMPORTED_YN, " +
                "         B.EPUB_DIR, " +
                "         CASE WHEN B.COMPANY_ID IS NULL THEN 0 ELSE B.NOW_PAGE END AS NOW_PAGE, " +
                "         CASE WHEN B.COMPANY_ID IS NULL THEN 0 ELSE B.NOW_TOTAL_PAGE END AS NOW_TOTAL_PAGE, " +
                "         CASE WHEN B.COMPANY_ID IS NULL THEN '0000' ELSE B.READ_DATE END AS READ_DATE " +
                " FROM BOOK_BUY_LIST A " +
                " LEFT OUTER JOIN BOOK_LIST B " +
                " ON  A.COMPANY_ID = B.COMPANY_ID " +
                " AND A.LOGIN_ID = B.LOGIN_ID " +
                " AND A.BOOK_ID = B.BOOK_ID " +
                " WHERE A.COMPANY_ID = ? " +

                " AND  	A.LOGIN_ID = ? " +
                " ) C " +
                where;
                // Option 2 sorts by title, 3 by author, and any other value by read date; only
                // that first key follows sortAsc. Empty titles and authors sort as '힣' rather than
                // as '', which would put them first in ascending order. Because its UTF-8 bytes
                // are above any ASCII byte, they come after ASCII titles.
                if (sortOpt == 2) {
                    sql += " ORDER BY CASE WHEN C.TITLE = '' THEN '힣' ELSE UPPER(C.TITLE) END "+(sortAsc ? "ASC" : "DESC")+", "+
                            " CASE WHEN C.AUTHOR = '' THEN '힣' ELSE UPPER(C.AUTHOR) END, " +
                            " C.READ_DATE DESC ";
                } else if (sortOpt == 3) {
                    sql += " ORDER BY CASE WHEN C.AUTHOR = '' THEN '힣' ELSE UPPER(C.AUTHOR) END "+(sortAsc ? "ASC" : "DESC")+", "+
                            " CASE WHEN C.TITLE = '' THEN '힣' ELSE UPPER(C.TITLE) END, " +
                            " C.READ_DATE DESC ";
                } else {
                    sql += " ORDER BY C.READ_DATE "+(sortAsc ? "ASC" : "DESC")+", "+
                            " CASE WHEN C.TITLE = '' THEN '힣' ELSE UPPER(C.TITLE) END, " +
                            " CASE WHEN C.AUTHOR = '' THEN '힣' ELSE UPPER(C.AUTHOR) END ";
                }

        Cursor c = null;
        try {
            c = database.rawQuery(sql, new String[] { companyId, loginId });
            // On an empty result, moveToFirst leaves the cursor after the last row, so the loop
            // does not run.
            c.moveToFirst();

            while(!c.isAfterLast()) {
                BookItem item = new BookItem();
                item.itemType = 1;
                item.companyId = c.getString(c.getColumnIndex("COMPANY_ID"));
                item.loginId = c.getString(c.getColumnIndex("LOGIN_ID"));
                item.bookId = c.getString(c.getColumnIndex("BOOK_ID"));
                item.bookIndex = c.getInt(c.getColumnIndex("BOOK_INDEX"));
                item.gubn = c.getString(c.getColumnIndex("GUBN"));
                item.title = c.getString(c.getColumnIndex("TITLE"));
                item.author = c.getString(c.getColumnIndex("AUTHOR"));
                item.publisher = c.getString(c.getColumnIndex("PUBLISHER"));
                item.bookPath = c.getString(c.getColumnIndex("BOOKPATH"));
                item.bookThumbPath = c.getString(c.getColumnIndex("BOOKTHUMBPATH"));
                item.downloaded = c.getString(c.getColumnIndex("BOOK_IMPORTED_YN"));
                item.selected = 0;
                item.downloading = "N";
                // EPUB_DIR comes straight from the joined BOOK_LIST row, so it is null for books
                // that are not imported.
                item.epubDir = c.getString(c.getColumnIndex("EPUB_DIR"));
                item.nowPage = c.getInt(c.getColumnIndex("NOW_PAGE"));
                item.nowTotalPage = c.getInt(c.getColumnIndex("NOW_TOTAL_PAGE"));

                // keep the data of the previous entry for the same book
                for (int i = 0; i < bookList.size(); i++) {
                    if (item.bookId.equals(((BookItem)bookList.get(i)).bookId)) {
                        item.fileInfo = ((BookItem)bookList.get(i)).fileInfo;
                        // Removing the matched old entry means each old entry passes its fileInfo
                        // to at most one new row.
                        bookList.remove(i);
                        break;
                    }
                }

                newBookList.add(item);
                c.moveToNext();
            }

        } catch (Exception ex) {

        } finally {
            if (c != null) c.close();
        }

        // If the query fails partway, the rows read so far still replace the list, and old entries
        // that were never matched are dropped.
        bookList.clear();
        bookList.addAll(newBookList);
        newBookList.clear();
    }

    /**
     * Replaces all BOOK_BUY_LIST rows of this company and login id with one row per <book>
     * element, inside one transaction. The delete and the inserts are committed only if every
     * insert returns a row id of at least 1; otherwise the old rows remain. A document with no
     * <book> elements commits the delete alone and empties the list.
     */
    public void importBooks(Document doc) {
        SQLiteDatabase database = DbHelper.getInstance(context);
        DatabaseUtils.InsertHelper ih = null;

        ih = new DatabaseUtils.InsertHelper(database, "BOOK_BUY_LIST");

        String companyId = PreferenceStore.getCompanyId(context);
        String loginId = PreferenceStore.getLoginId(context);

        if(loginId.equals(DrmUtil.encryptText("calrovio user"))) return;

        // count stays -1 until the delete has run and returns to -1 after a failed insert; only a
        // positive value commits.
        int count = -1;
        try {
            database.beginTransaction();
            String sql = " DELETE FROM BOOK_BUY_LIST WHERE COMPANY_ID = ? AND LOGIN_ID = ? ";
            database.execSQL(sql, new Object[] { companyId, loginId });

            // Column positions are looked up once and reused for every row.
            int columnIndex = ih.getColumnIndex("COMPANY_ID");
            int columnIndex2 = ih.getColumnIndex("LOGIN_ID");
            int columnIndex3 = ih.getColumnIndex("BOOK_ID");
            int columnIndex4 = ih.getColumnIndex("BOOK_INDEX");
            int columnIndex5 = ih.getColumnIndex("GUBN");
            int columnIndex6 = ih.getColumnIndex("TITLE");
            int columnIndex7 = ih.getColumnIndex("AUTHOR");
            int columnIndex8 = ih.getColumnIndex("PUBLISHER");
            int columnIndex9 = ih.getColumnIndex("BOOKPATH");
            int columnIndex10 = ih.getColumnIndex("BOOKTHUMBPATH");
            int columnIndex11 = ih.getColumnIndex("BOOKSIZE");
            int columnIndex16 = ih.getColumnIndex("INSERT_DATE");

            count = 1;
            NodeList nodes = doc.getElementsByTagName("book");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element element = (Element) nodes.item(i);

                BookItem item = new BookItem();

                // Ids and paths arrive through CalrovioReaderCipher and are stored trimmed and
                // re-encrypted with DrmUtil.
                item.bookId = CalrovioReaderCipher.decrypt(RequestParams.getTagText(element, "bookid"));
                item.gubn = RequestParams.getTagText(element, "gubn");
                item.title = RequestParams.getTagText(element, "title");
                item.author = RequestParams.getTagText(element, "author");
                item.publisher = RequestParams.getTagText(element, "publisher");
                item.bookPath = CalrovioReaderCipher.decrypt(RequestParams.getTagText(element, "bookpath"));
                item.bookThumbPath = CalrovioReaderCipher.decrypt(RequestParams.getTagText(element, "bookthumbpath"));
                item.bookSize = RequestParams.getTagText(element, "booksize");
                // The element's position in the document becomes BOOK_INDEX; for example, the
                // third <book> gets 2.
                item.bookIndex = i;

                ih.prepareForInsert();
                ih.bind(columnIndex, companyId);
                ih.bind(columnIndex2, loginId);
                // If a decrypted id or path is null, trim throws, and the whole import is rolled
                // back.
                ih.bind(columnIndex3, DrmUtil.encryptText(item.bookId.trim()));
                ih.bind(columnIndex4, item.bookIndex);
                ih.bind(columnIndex5, item.gubn);
                ih.bind(columnIndex6, item.title);
                ih.bind(columnIndex7, item.author);
                ih.bind(columnIndex8, item.publisher);
                ih.bind(columnIndex9, DrmUtil.encryptText(item.bookPath.trim()));
                ih.bind(columnIndex10, DrmUtil.encryptText(item.bookThumbPath.trim()));
                ih.bind(columnIndex11, ReaderUtil.parseLongOrZero(item.bookSize));
                ih.bind(columnIndex16, ReaderUtil.currentTimestampUtc());
                long rowId = ih.execute();
                if (rowId < 1) {
                    count = -1;
                    break;
                }
            }

            if (count > 0) {
                database.setTransactionSuccessful();
            }

        } catch (Exception ex) {

        } finally {
            if (ih != null) ih.close();
            // endTransaction rolls back unless setTransactionSuccessful ran above.
            if (database != null) database.endTransaction();
        }
    }
}
