/*
 * Loads the cached external file list for the import screen, turning each row into a BookFile and
 * appending it to the caller's list in the order chosen in preferences. ALREADY_IMPORTED counts
 * the BOOK_LIST rows of the stored company that share the file's book ID, across every login, so
 * it is nonzero when any login of that company already holds the book. Failures are swallowed,
 * leaving the rows read so far.
 */
package com.calrovio.epub.reader.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calrovio.epub.reader.constant.SortField;
import com.calrovio.epub.reader.file.BookFile;
import com.calrovio.epub.reader.file.BookFormat;
import com.calrovio.epub.reader.txt.TextEncoding;

import java.util.ArrayList;

public final class LocalFileListDao extends AbstractFileListDao {
	
	public LocalFileListDao(final Context context) {
		super(context);
	}

	@Override
	public void loadFileList(final ArrayList itemList) {
		
		SQLiteDatabase db = DbHelper.getInstance(context);
	    Cursor cursor = null;
		String sql = "";
		
		String companyId = PreferenceStore.getCompanyId(context);
		// The stored sort option is a SortField ordinal; DATE and SIZE pick those columns, and
		// every other value sorts by name.
		SortField sort = SortField.values()[PreferenceStore.getImportFileSortOpt(context)];
	    
	    sql += " SELECT  A.ITEM_SEL_CHK, A.DEPTH, A.ROOT_DIR, A.IS_DIRECTORY, " + 
	    					 "         A.FILE_PATH, A.FILE_NAME, A.BOOK_ID, A.FILE_SIZE, A.FILE_DATE, A.FILE_TYPE, A.FILE_ENCODING, " +
	    					 "         (SELECT COUNT(*) FROM BOOK_LIST B WHERE B.COMPANY_ID = ? " +
	    								"\t\t\tAND B.BOOK_ID = A.BOOK_ID) AS ALREADY_IMPORTED, " +
	    					  "CAN_READ " +
	    					 " FROM EXTERNAL_BOOK_FILE_LIST A ";
	    // Rows with the larger ROOT_DIR value come first, then those with the larger IS_DIRECTORY
	    // value, whatever sort is chosen; the ASC or DESC added below applies only to the last
	    // key, so "UPPER(A.FILE_NAME) DESC" keeps that grouping and only reverses the names.
	    if (sort.equals(SortField.DATE)) {
	    	sql += " ORDER BY A.ROOT_DIR DESC, " + 
	   						        "A.IS_DIRECTORY DESC, " + 
	   						        "A.FILE_DATE ";
		} else if (sort.equals(SortField.SIZE)) {
	    	sql += " ORDER BY A.ROOT_DIR DESC, " + 
	   						        "A.IS_DIRECTORY DESC, " + 
	   						        "A.FILE_SIZE ";
	    } else {
	    	// UPPER makes the name order ignore letter case.
	    	sql += " ORDER BY A.ROOT_DIR DESC, " + 
	   						        "A.IS_DIRECTORY DESC, " + 
			    					"UPPER(A.FILE_NAME) ";
	    }
    	
    	if (PreferenceStore.getImportFileSortAsc(context)) { sql += "ASC "; }
    	else { sql += "DESC "; }

	    try {
	        // String.valueOf binds a null company ID as the text "null".
	        cursor = db.rawQuery(sql, new String[] { String.valueOf(companyId) });
    	    cursor.moveToFirst();
    	    while (cursor.isAfterLast() == false) {
    	    	
    	    	BookFile bookFile = new BookFile();
    	    	bookFile.selectState = cursor.getInt(cursor.getColumnIndex("ITEM_SEL_CHK"));
    	    	bookFile.depth = cursor.getInt(cursor.getColumnIndex("DEPTH"));
    	    	bookFile.rootDir = cursor.getInt(cursor.getColumnIndex("ROOT_DIR"));
    	    	bookFile.isDirectory = cursor.getInt(cursor.getColumnIndex("IS_DIRECTORY"));
    	    	bookFile.filePath = cursor.getString(cursor.getColumnIndex("FILE_PATH"));
    	    	bookFile.fileName = cursor.getString(cursor.getColumnIndex("FILE_NAME"));
    	    	bookFile.bookId = cursor.getString(cursor.getColumnIndex("BOOK_ID"));
    	    	bookFile.fileSize = cursor.getString(cursor.getColumnIndex("FILE_SIZE"));
    	    	bookFile.fileDate = cursor.getString(cursor.getColumnIndex("FILE_DATE"));
    	    	// A stored ordinal outside either enum throws here; the catch ends reading and the
    	    	// list keeps the rows added before it.
    	    	bookFile.fileType = BookFormat.values()[cursor.getInt(cursor.getColumnIndex("FILE_TYPE"))];
    	    	bookFile.fileEncoding = TextEncoding.values()[cursor.getInt(cursor.getColumnIndex("FILE_ENCODING"))];
    	    	bookFile.alreadyImported = cursor.getInt(cursor.getColumnIndex("ALREADY_IMPORTED"));
    	    	bookFile.canRead = cursor.getInt(cursor.getColumnIndex("CAN_READ"));
    	    	
    	    	itemList.add(bookFile);
    	    	
    	    	cursor.moveToNext();
    	    }
	    } catch (Exception e) {
		    ; // do nothing
		} finally {
		    if (cursor != null) {
		        cursor.close();
		    }
		}
	}
}
