/*
 * Writes every book's notes into one text file in the Download folder of external storage.
 * loadBooks must run first: it lists books from BookListDao, loads their chapters and notes
 * through TocDao and PenDao, and records whether any book has notes. exportToFile then writes the
 * non-empty book sections and returns the file path. It returns null when there is nothing to
 * write or writing fails.
 */
package com.calrovio.epub.reader.notes;

import android.content.Context;

import com.calrovio.epub.reader.database.BaseBookStore;
import com.calrovio.epub.reader.database.BookListDao;
import com.calrovio.epub.reader.database.NoteStore;
import com.calrovio.epub.reader.database.NoteStoreB;
import com.calrovio.epub.reader.database.PenDao;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.database.SqliteBookStore;
import com.calrovio.epub.reader.database.TocDao;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class NoteExporter {

	private Context context = null;
	private ArrayList books = null;
	/**
	 * Set by loadBooks when any book has notes, and never reset to false afterwards.
	 */
	private boolean hasContent = false;
	
	public NoteExporter(Context context) {
		this.context = context;
	}
	
	public void loadBooks() {
		NoteStore noteStore = null;
		TocDao dao = new TocDao(context);
		BaseBookStore bookStore = null;
		// selects the storage layout; only layout 2 is in use
		int version = 2;
		if(version == 1) {
			noteStore = new NoteStoreB(context);
			bookStore = new SqliteBookStore(context);
		} else if(version == 2) {
			bookStore = new BookListDao(context);
			noteStore = new PenDao(context);
		}
		
		books = bookStore.getAllBooks();
		for(Object obj : books) {
			Book book = (Book)obj;
			book.load(dao, noteStore);
			if(!book.toString().isEmpty()) hasContent = true;
		}
	}
	
	public boolean hasContent() {
		return hasContent;
	}
	
	
	public String exportToFile() {
		// Also covers exportToFile being called before loadBooks, while books is still null.
		if(!hasContent) return null;
		String defId = "calrovio user";
		String loginId = PreferenceStore.getLoginId(context);
		String cryptId = DrmUtil.encryptText(defId);
		// The default account's id gets no prefix. Any other id gets one, e.g. "abc" gives
		// CalrovioReader_abc_<timestamp>.txt under Download.
		if(loginId.equals(cryptId)) {
			loginId = "";
		} else {
			loginId = loginId+"_";
		}

		String tstamp = ReaderUtil.currentTimestampUtc(); 
		File f = null;
		
		String exportPath = FileUtil.getExternalStoragePath()+"/Download";
		String filePath = String.format("%s/CalrovioReader_%s.txt", exportPath, loginId+tstamp);

		FileWriter w = null;
		boolean errflag = true;
		f = new File(filePath);
		try {
			w = new FileWriter(f);
			
			boolean first = true;
			String txt = null;
			for(Object obj:books) {
				txt = ((Book)obj).toString();
				if(txt.isEmpty()) continue;
				// The "=====" separator goes only between books that have notes, never before the
				// first.
				if(first) {
					first = false;	
				} else {
					w.write("=====\n");	
				}
				w.write(txt);
			}
			errflag = false;
		} catch (IOException e) {
			// the incomplete file is removed below
		} finally {
			if (w != null) {
				try {
					w.close();
				} catch (IOException e) {

				}
			}
		}
		// Returning null tells the caller that no file was produced.
		if(errflag) {
			f.delete();
			filePath = null;
		}
		return filePath;
	}
}
