/*
 * One book of the note export: load fills its chapters from a TocDao and their notes from a
 * NoteStore, and toString produces the book's export section.
 */
package com.calrovio.epub.reader.notes;

import com.calrovio.epub.reader.database.NoteStore;
import com.calrovio.epub.reader.database.TocDao;

import java.util.ArrayList;

public class Book {

	public String bookId = "";
	public String author = "";
	public String title = "";
	public String publisher = "";
	public ArrayList chapters = null;
	
	public Book() {
		
	}
	
	/**
	 * bookId must be set first, because it selects the chapters; a null dao leaves chapters
	 * unchanged.
	 */
	public void load(TocDao dao, NoteStore noteStore) {
		if(dao == null) return;
		
		this.chapters = dao.getChapterList(bookId);
		ArrayList<Chapter> list = this.chapters;
		for(Chapter c : list) {
			c.loadNotes(noteStore); 
		}
	}
	
	@Override
	public String toString() {
		StringBuffer sb = null;

		// An empty string means no chapter has notes, and NoteExporter then skips the book;
		// otherwise the title line goes before the chapters.
		if (chapters != null && chapters.size() > 0) {
			sb = new StringBuffer();
			for (Chapter c : (ArrayList<Chapter>) chapters) {
				sb.append(c.toString());
			}
			if(sb.length() == 0) {
				return "";
			}
			String heading = "Book: {{" + title + "}} {{" + author + "}} {{" + publisher + "}}\n\n";
			sb.insert(0, heading);
		} else {
			return "";
		}
		return sb.toString();
	}
}
