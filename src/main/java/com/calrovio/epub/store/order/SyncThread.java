/*
 * Runs the first-run setup off the UI thread. copySampleBooks copies the assets and returns how
 * many it copied. importSampleBooks then unpacks and registers each usable file. Last, the shelf's
 * syncing flag is cleared and the local list is shown on the UI thread. The import loop checks
 * syncing before each book, so clearing it stops the work between books without losing those
 * already gathered.
 */
package com.calrovio.epub.store.order;

import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.database.BookImporter;
import com.calrovio.epub.reader.database.BookListDao;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.file.BookFormat;
import com.calrovio.epub.reader.file.FontFileInfo;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;

/**
 * First run of the shelf: copies the sample books shipped in assets/books into the sample folder
 * and imports them into the library (unpacked into the book folder, BOOK_LIST rows, then spine,
 * TOC and media overlays), records how many were installed and shows the local list.
 */
class SyncThread extends Thread {

	final BookShelfMain shelf;

	SyncThread(BookShelfMain ss) {
		shelf = ss;
	}

	@Override
	public void run() {
		// When nothing was copied, the import is skipped and the stored book count is left as it
		// was.
		int count = shelf.copySampleBooks();
		if (count > 0) {
			importSampleBooks();
			// The recorded count is the number copied, even when the import stopped early or
			// skipped files it could not unpack.
			PreferenceStore.setUserBooks(shelf.context, count);
		}
		// syncing is cleared before the UI switch is posted, so the local list is shown with the
		// sync already marked done.
		shelf.syncing = false;
		// switchToLocalList works with views, so it is posted to the UI thread rather than called
		// from this worker thread.
		shelf.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				shelf.switchToLocalList();
			}
		});
	}

	private void importSampleBooks() {
		String[] names;
		try {
			// If the assets cannot be listed, the import ends quietly and the copied files stay
			// where they are.
			names = shelf.getAssets().list("books");
		} catch (Exception e) {
			return;
		}
		if (FileUtil.createStorageDirectory(AppConfig2.getBookDirectory(shelf.context)) < 0) {
			return;
		}
		// Each asset is looked up here under its own name, so this must be the folder
		// copySampleBooks copied into.
		String sourceDir = FileUtil.getExternalStoragePath() + AppConfig2.appDirectory + "/epub_src2";
		BookListDao bookStore = new BookListDao(shelf.context);
		ArrayList<FontFileInfo> files = new ArrayList<FontFileInfo>();
		// syncing is cleared by a double back press, which stops the import between books.
		for (int i = 0; i < names.length && shelf.syncing; i++) {
			BookFormat format = BookFormat.fromName(names[i]);
			// Files whose name BookFormat cannot place are skipped without touching the library.
			if (format == BookFormat.INVALID) {
				continue;
			}
			String srcPath = sourceDir + "/" + names[i];
			// The book id is derived from the file name alone. It is NFC-normalised first, so the
			// same name in composed or decomposed form gives one id.
			String bookId = DrmUtil.encryptText(ReaderUtil.normalizeNFC(names[i]));
			String bookDir = FileUtil.buildPath(AppConfig2.getBookDirectory(shelf.context), bookId);
			// An earlier copy of the book is replaced: its rows, and for an EPUB its folder.
			bookStore.setBookFlag(bookId, false);
			boolean unpacked = true;
			if (format != BookFormat.PDF) {
				FileUtil.deletePath(bookDir, true);
				// Unlike the store download, a failed unpack drops only this book; the loop goes
				// on to the next.
				unpacked = FileUtil.loadAndStyleBook(srcPath, bookDir, bookId, shelf.context, 2);
			}
			if (unpacked) {
				FontFileInfo file = new FontFileInfo();
				file.name = (format == BookFormat.PDF) ? srcPath : bookDir;
				file.path = names[i];
				file.displayName = bookId;
				file.format = format;
				files.add(file);
			}
		}
		ArrayList<BookInfo> added = new ArrayList<BookInfo>();
		// Books gathered before a stop are still inserted and imported, so an interrupted first
		// run leaves a partial library.
		bookStore.searchBooks(files, "N", "N", "Y", shelf.context, added);
		new BookImporter(shelf.context).importBooks(files, added);
	}
}
