/*
 * Base class for annotation storage. Subclasses supply the per-book queries and updates declared
 * abstract here. loadNotes is shared: it reads one chapter's live notes from PEN_LIST for the
 * current company and login id, and Chapter.loadNotes calls it for export.
 */
package com.calrovio.epub.reader.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calrovio.epub.reader.model.AnnotationRecord;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.notes.Annotation;

import java.util.ArrayList;

public abstract class NoteStore {
	protected Context context;
	
	public NoteStore(Context context) {
		this.context = context;
	}
	
	public abstract String resolve(String bookId);
	public abstract String buildQuery(BookInfo book, String key, int type, String selection, String memo,
			String date, int lp, String lowerPath, int up, String upperPath);
	public abstract AnnotationRecord find(BookInfo book, String cfi);
	public abstract int count(AnnotationRecord annotation);
	public abstract void save(AnnotationRecord annotation);
	public abstract void updateMemo(String cfi, String memo);
	public abstract void delete(AnnotationRecord annotation);
	public abstract void deleteBook(String bookId);
	
	public abstract void insertBooks(ArrayList books, BookInfo dbInfo);
	public abstract void removeBooks(ArrayList removal, BookInfo dbInfo);
	public abstract void replaceBooks(ArrayList insertion, BookInfo dbInfo);
	
	public abstract ArrayList listBooks(BookInfo dbInfo);
	
	/**
	 * Returns the book's notes at this spine index that are not marked deleted, earliest PEN_DATE
	 * first. Returns null instead of a list if the query fails or any row fails to decode, for
	 * example a COL_2 that is not a number.
	 */
	public ArrayList loadNotes(String bookId, int chapterNum) {
    	SQLiteDatabase db = DbHelper.getInstance(context);

    	String companyId = PreferenceStore.getCompanyId(context);
    	String loginId = PreferenceStore.getLoginId(context);

        ArrayList list = new ArrayList();
    	String sql = "";
    	
        // NOTE_TYPE is 0 when MEMO_DATE is null or empty and 1 otherwise; setKind uses it as a
        // MarkType ordinal. chapterNum is an int, so it can go into the SQL text directly.
        sql = " SELECT SELECTION_TEXT, MEMO_TEXT, " +
        	         " CASE WHEN (MEMO_DATE IS NULL OR MEMO_DATE = '') THEN 0 ELSE 1 END AS NOTE_TYPE, COL_2 " +
        	" FROM PEN_LIST " +
        	" WHERE COMPANY_ID = ? " +
        	" AND LOGIN_ID = ? " +
        	" AND BOOK_ID = ? " +
        	" AND SPINE_INDEX = "+chapterNum+" "+
        	" AND DELETE_YN = 'N' " +
            " ORDER BY PEN_DATE; ";
                
        Cursor c = null;

        try {
            c = db.rawQuery(sql, new String[] { companyId, loginId, bookId });
            c.moveToFirst();

            while(!c.isAfterLast()) {
                Annotation a = new Annotation();
                a.setKind(c.getInt(c.getColumnIndex("NOTE_TYPE")));
                a.decode(c.getString(c.getColumnIndex("COL_2")));
                a.selectedText = c.getString(c.getColumnIndex("SELECTION_TEXT"));
                a.memo = c.getString(c.getColumnIndex("MEMO_TEXT"));
                list.add(a);
                c.moveToNext();
            }
        } catch (Exception ex) {
        	return null;
        } finally {
            if (c != null) c.close();
        }
        
        return list;
	}
}
