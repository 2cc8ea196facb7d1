/*
 * One chapter of an exported book: loadNotes fetches the notes stored for its book id and spine
 * index, and toString gives the title followed by each note, or an empty string when there are
 * none.
 */
package com.calrovio.epub.reader.notes;

import com.calrovio.epub.reader.database.NoteStore;

import java.util.ArrayList;

public class Chapter {

	public String bookId = "";
	public int spineIndex = 0;
	public String title = "";
	public ArrayList notes = null;
	
	public Chapter() {
		
	}
	
	public void loadNotes(NoteStore noteStore) {
		if(noteStore == null) return;
		// notes becomes null when NoteStore.loadNotes fails, which toString treats as no notes.
		this.notes = noteStore.loadNotes(bookId, spineIndex);
	}
	
	@Override
	public String toString() {
		StringBuffer sb = null;

		if (notes != null && notes.size() > 0) {
			sb = new StringBuffer();
			sb.append(title+"\n\n");
			for (Annotation a : (ArrayList<Annotation>) notes) {
				sb.append(a.toString());
			}
		} else {
			return "";
		}
		return sb.toString();
	}
	
}
