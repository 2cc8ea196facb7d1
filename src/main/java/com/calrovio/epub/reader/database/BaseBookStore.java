/*
 * Abstract base for stores that list books from the shared database. Subclasses supply counting,
 * listing, flag and search operations. getAllBooks reads every BOOK_LIST row for the company and
 * login IDs held in preferences and turns each row into a Book.
 */
package com.calrovio.epub.reader.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calrovio.epub.reader.notes.Book;

import java.util.ArrayList;

public abstract class BaseBookStore {
	
	protected Context context;
	
	public BaseBookStore(Context context) {
		this.context = context;
	}
	
	public abstract int getBookCount(String collectionID);
	public abstract void updateBooks(String orderBy, boolean isDesc, ArrayList result, String groupName);
	public abstract void clearCollection(String collectionID);
	public abstract void setBookFlag(String bookID, boolean add);
	public abstract ArrayList searchBooks(ArrayList result, String keyword, String order, String groupName, Context ctx, ArrayList resourceList);
	
	/**
	 * Returns an empty list when no row matches, but null on any failure. Rows already read are
	 * then discarded, so callers must tell null apart from empty.
	 */
	public ArrayList getAllBooks() {
		
		SQLiteDatabase db = DbHelper.getInstance(context);
		String cpID = PreferenceStore.getCompanyId(context);
		String lgID = PreferenceStore.getLoginId(context);
		ArrayList result = new ArrayList();
		
		String query = " SELECT BOOK_ID, TITLE, CREATOR, PUBLISHER ";
		query +=		" FROM BOOK_LIST ";
		query +=		" WHERE COMPANY_ID = ? ";
		query +=		" AND LOGIN_ID = ? ";
		// An empty TITLE or CREATOR sorts as '힣', so blank values fall after titles in Latin or
		// Hangul script instead of first. Ties between equal title and author go to the most
		// recently read book.
		query +=		" ORDER BY CASE WHEN TITLE = '' THEN '힣' ELSE UPPER(TITLE) END, ";
		query +=		" CASE WHEN CREATOR = '' THEN '힣' ELSE UPPER(CREATOR) END, ";
		query +=		" READ_DATE DESC; ";
		Cursor cs = null;
		
		try {			
			cs = db.rawQuery(query, new String[] { cpID, lgID });
			// On an empty result moveToFirst leaves the cursor after the last row, so the loop
			// body never runs.
			cs.moveToFirst();
			
			while(!cs.isAfterLast()) {
				Book book = new Book();
				book.bookId = cs.getString(cs.getColumnIndex("BOOK_ID"));
				book.title = cs.getString(cs.getColumnIndex("TITLE"));
				book.author = cs.getString(cs.getColumnIndex("CREATOR"));
				book.publisher = cs.getString(cs.getColumnIndex("PUBLISHER"));
				
				result.add(book);
				cs.moveToNext();
			}
		} catch (Exception e) {
			result = null;
		} finally {
			if (cs != null) {
				cs.close();
				cs = null;
			}
		}
		
		return result;
	}
}
