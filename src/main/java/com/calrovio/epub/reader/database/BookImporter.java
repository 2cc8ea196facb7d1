/*
 * Runs the parse step of an import for each book that searchBooks inserted, skipping books whose
 * source file is a PDF. Each book is read back from the database and handed to prepareBook
 * together with the Context. The two encryption methods read a book's encryption list through
 * EncryptionParser. loadReferencesInto reuses loadPageList and converts each entry, so both
 * methods return the same files in the same order.
 */
package com.calrovio.epub.reader.database;

import android.content.Context;

import com.calrovio.epub.reader.file.BookFormat;
import com.calrovio.epub.reader.file.FontFileInfo;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.EncryptionInfo;
import com.calrovio.epub.reader.model.Reference;
import com.calrovio.epub.reader.opf.EncryptionParser;

import java.util.ArrayList;

/**
 * Second step of a book import: after BaseBookStore.searchBooks has written the BOOK_LIST rows,
 * this parses each new book's OPF, TOC and media overlays into SPINE_LIST, TOC_LIST and SMIL_LIST.
 */
public class BookImporter {

	protected Context context;

	public BookImporter(Context context) {
		this.context = context;
	}

	/**
	 * files and bookInfos are the two lists given to searchBooks: the files offered for import,
	 * and the books it inserted. Each inserted book is read back from BOOK_LIST, so the spine rows
	 * are stored under the layout saved with the book. PDF files have no OPF and are skipped.
	 */
	public void importBooks(ArrayList<FontFileInfo> files, ArrayList<BookInfo> bookInfos) {
		// One BookStore, used through its SpineDao side, serves every book in the loop.
		SpineDao spineDao = new BookStore(context);
		for (BookInfo imported : bookInfos) {
			// A book counts as a PDF only when a file with the same display name is found; a book
			// with no matching file is still prepared.
			if (isPdf(files, imported.bookId)) {
				continue;
			}
			BookInfo stored = spineDao.parseBookKey(imported.bookId);
			spineDao.prepareBook(stored, context);
		}
	}

	/** Whether the file the book was imported from (matched on its book id) is a PDF. */
	private static boolean isPdf(ArrayList<FontFileInfo> files, String bookId) {
		for (FontFileInfo file : files) {
			// The first file whose display name equals the id decides; later files with the same
			// name are not looked at.
			if (file.displayName.equals(bookId)) {
				return file.format == BookFormat.PDF;
			}
		}
		return false;
	}

	/**
	 * Fills list with the book's encrypted resources as EncryptionInfo entries (algorithm and the
	 * full path under the unpacked book), read from its META-INF/encryption.xml. A book without
	 * that file adds nothing. The page-image web view decrypts a requested file on this list.
	 */
	public void loadPageList(ArrayList list, BookInfo bookInfo) {
		// parseEncryption may return null, and the check below then leaves list unchanged; entries
		// are appended, so items already in list stay.
		ArrayList entries = new EncryptionParser(context).parseEncryption(bookInfo.filePath);
		if (entries != null) {
			list.addAll(entries);
		}
	}

	/**
	 * The same list as Reference entries for the page web view: href is the encrypted file's full
	 * path and fallback its algorithm.
	 */
	public void loadReferencesInto(ArrayList list, BookInfo bookInfo) {
		ArrayList entries = new ArrayList();
		// Filling a separate list first keeps EncryptionInfo objects out of list, so every item
		// added to it is a Reference.
		loadPageList(entries, bookInfo);
		for (int i = 0; i < entries.size(); i++) {
			EncryptionInfo info = (EncryptionInfo) entries.get(i);
			Reference reference = new Reference();
			reference.href = info.path;
			reference.fallback = info.algorithm;
			list.add(reference);
		}
	}
}
