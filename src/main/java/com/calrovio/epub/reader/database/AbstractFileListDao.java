/*
 * Replaces the cached external book file list in SQLite with the entries held in memory, and
 * subclasses supply loadFileList to read it back. replaceFileList deletes every row and inserts
 * one per BookFile inside a single transaction, so the table holds either the old list or the
 * complete new one.
 */
package com.calrovio.epub.reader.database;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.calrovio.epub.reader.file.BookFile;

import java.util.ArrayList;

public abstract class AbstractFileListDao {
	
	protected Context context;

	public AbstractFileListDao(final Context context) {
		this.context = context;
	}

	public abstract void loadFileList(final ArrayList itemList);

	public void replaceFileList(final ArrayList itemList) {
		
		SQLiteDatabase db = DbHelper.getInstance(context);
		// The helper resolves column positions once, before the loop, and reuses one prepared
		// insert for every row.
		DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, "EXTERNAL_BOOK_FILE_LIST");
		int result = 1;
		
		try {		
			db.beginTransaction();
	    	db.execSQL(
	    			" DELETE FROM EXTERNAL_BOOK_FILE_LIST ");
	    	
	    	// 파일목록을 입력한다.
			int colITEM_SEL_CHK = ih.getColumnIndex("ITEM_SEL_CHK");
			int colDEPTH = ih.getColumnIndex("DEPTH");
			int colROOT_DIR = ih.getColumnIndex("ROOT_DIR");
			int colIS_DIRECTORY = ih.getColumnIndex("IS_DIRECTORY");
			int colFILE_PATH = ih.getColumnIndex("FILE_PATH");
			int colFILE_NAME = ih.getColumnIndex("FILE_NAME");
			int colBOOK_ID = ih.getColumnIndex("BOOK_ID");
			int colFILE_SIZE = ih.getColumnIndex("FILE_SIZE");
			int colFILE_DATE = ih.getColumnIndex("FILE_DATE");
			int colFILE_TYPE = ih.getColumnIndex("FILE_TYPE");
			int colFILE_ENCODING = ih.getColumnIndex("FILE_ENCODING");
			int colALREADY_IMPORTED = ih.getColumnIndex("ALREADY_IMPORTED");
			int colCAN_READ = ih.getColumnIndex("CAN_READ");
			
    		for (int idx = 0 ; idx < itemList.size() ; idx++) {
    			BookFile bookFile = (BookFile)itemList.get(idx);
    			
    			ih.prepareForInsert();

    			ih.bind(colITEM_SEL_CHK, bookFile.selectState);
    			ih.bind(colDEPTH, bookFile.depth);
    			ih.bind(colROOT_DIR, bookFile.rootDir);
    			ih.bind(colIS_DIRECTORY, bookFile.isDirectory);
    			ih.bind(colFILE_PATH, bookFile.filePath);
    			ih.bind(colFILE_NAME, bookFile.fileName);
    			ih.bind(colBOOK_ID, bookFile.bookId);
    			ih.bind(colFILE_SIZE, bookFile.fileSize);
    			ih.bind(colFILE_DATE, bookFile.fileDate);
    			// Format and encoding are stored as enum ordinals, which the loaders turn back
    			// with values()[...], so reordering either enum changes what stored rows mean.
    			ih.bind(colFILE_TYPE, bookFile.fileType.ordinal());
    			ih.bind(colFILE_ENCODING, bookFile.fileEncoding.ordinal());
    			ih.bind(colALREADY_IMPORTED, bookFile.alreadyImported);
    			ih.bind(colCAN_READ, bookFile.canRead);

    			// execute returns the new row id, or -1 on failure; one failed insert stops the
    			// loop and leaves the transaction unmarked.
    			if (ih.execute() < 1) { result = -1; break; }
    		}
    		
    		if (result > 0) {
    			db.setTransactionSuccessful();
    		}
		} catch (Exception e) {
			; // do nothing
		} finally {
			if (ih != null) { ih.close(); }
			// Ending without setTransactionSuccessful, after a failed insert or an exception,
			// rolls back the delete as well and keeps the previous list.
			if (db != null) { db.endTransaction(); }
		}
	}
}
