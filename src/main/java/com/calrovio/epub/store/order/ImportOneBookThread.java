/*
 * Runs off the UI thread and reports back only through shelf.downloadHandler, with the ChapterRef
 * as msg.obj in every message. Each downloaded file is either unpacked into its book folder (EPUB)
 * or kept at its downloaded path (PDF), then described as a FontFileInfo. The whole list is added
 * to the library in one insert followed by one BookImporter pass. loadState is checked before each
 * book, before the insert and before any error is sent, so a cancelled download produces no
 * message.
 */
package com.calrovio.epub.store.order;

import android.os.Message;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.database.BookImporter;
import com.calrovio.epub.reader.file.BookFile;
import com.calrovio.epub.reader.file.BookFormat;
import com.calrovio.epub.reader.file.FontFileInfo;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.ChapterRef;
import com.calrovio.epub.reader.util.FileUtil;

import java.util.ArrayList;

/**
 * Imports the store book just downloaded (shelf.selectedFiles, the full path FileUtil.buildPath
 * gives) into the library under its store book id, then sends 4 to the download handler, or 225
 * with arg1 -1 (no storage) / -2 (book folder not made) / 0 (unpacking failed). Nothing is sent
 * once cancelDownloads has set loadState to 1.
 */
class ImportOneBookThread extends Thread {

	final BookShelfMain shelf;
	final ChapterRef chapter;

	ImportOneBookThread(BookShelfMain ss, ChapterRef cr) {
		shelf = ss;
		chapter = cr;
	}

	@Override
	public void run() {
		// A negative status is forwarded unchanged as arg1, so -1 and -2 reach the handler exactly
		// as createStorageDirectory returned them.
		int status = FileUtil.createStorageDirectory(AppConfig2.getBookDirectory(shelf.context));
		if (status < 0) {
			sendError(status);
			return;
		}
		ArrayList<FontFileInfo> files = new ArrayList<FontFileInfo>();
		for (BookFile bookFile : shelf.selectedFiles) {
			// Cancellation is checked once per book, so a book already being unpacked finishes
			// first. Books handled so far have had updateBook called and may be unpacked, but they
			// are never inserted.
			if (shelf.loadState == 1) {
				return;
			}
			String srcPath = bookFile.filePath;
			String bookDir = FileUtil.buildPath(AppConfig2.getBookDirectory(shelf.context), bookFile.bookId);
			BookFormat format = BookFormat.fromName(bookFile.fileName);
			// An earlier copy of the book is replaced: its rows, and for an EPUB its folder.
			shelf.bookRepository.updateBook(bookFile.bookId, false);
			if (format != BookFormat.PDF) {
				// The old folder is removed first, so no file of an earlier copy survives beside
				// the new one.
				FileUtil.deletePath(bookDir, true);
				// Mode 1 deletes the downloaded archive once it is unpacked.
				if (!FileUtil.loadAndStyleBook(srcPath, bookDir, bookFile.bookId, shelf.context, 1)) {
					// The error text is put on the chapter before the message goes out. No book in
					// this batch is inserted, neither those already unpacked nor those still to
					// come.
					chapter.message = shelf.getString(R.string.open_in_importing_error);
					sendError(0);
					return;
				}
			}
			FontFileInfo file = new FontFileInfo();
			// A PDF is recorded by its downloaded path and an EPUB by its unpacked folder. path
			// holds the file name and displayName the store book id.
			file.name = (format == BookFormat.PDF) ? srcPath : bookDir;
			file.path = bookFile.fileName;
			file.displayName = bookFile.bookId;
			file.format = format;
			files.add(file);
		}
		// Catches a cancel that arrived during the last unpack, before any row is inserted.
		if (shelf.loadState == 1) {
			return;
		}
		// A store book ("Y") is stored without its import file name and is not refused for DRM.
		ArrayList<BookInfo> added = new ArrayList<BookInfo>();
		shelf.bookRepository.insertBooks(files, "Y", "N", "N", shelf.context, added);
		// The same added list goes to insertBooks and then to BookImporter, so the insert has to
		// run first.
		new BookImporter(shelf.context).importBooks(files, added);

		Message msg = shelf.downloadHandler.obtainMessage(4);
		msg.obj = chapter;
		shelf.downloadHandler.sendMessage(msg);
	}

	private void sendError(int status) {
		// Errors also respect cancellation, so a cancelled download never receives a 225.
		if (shelf.loadState == 1) {
			return;
		}
		Message msg = shelf.downloadHandler.obtainMessage(225);
		msg.arg1 = status;
		msg.obj = chapter;
		shelf.downloadHandler.sendMessage(msg);
	}
}
