/*
 * Runs on its own thread to fetch a book from an HTTP or HTTPS URL and register it, reporting each
 * stage to the caller's Handler as an ImportStatus ordinal. run derives the file name and book id
 * from the URL and stops if importer.getBookCount already knows that id. downloadBook then blocks
 * in a Looper until DownloadTaskHandler quits it, and importDownloaded prepares and registers the
 * file. cancel only sets flags, which the steps check between stages. Each path through run that
 * returns normally sends one TASK_FINISHED, whose obj is the book id on success and an empty
 * string otherwise.
 */
package com.calrovio.epub.opds.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calrovio.epub.net.UrlScheme;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.database.BaseBookStore;
import com.calrovio.epub.reader.database.BookListDao;
import com.calrovio.epub.reader.database.SqliteBookStore;
import com.calrovio.epub.reader.file.BookFile;
import com.calrovio.epub.reader.file.BookFormat;
import com.calrovio.epub.reader.file.FontFileInfo;
import com.calrovio.epub.reader.util.DownloadTask;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * @brief task that downloads a book and imports it.
 * 
 */
public class BookImportTask extends Thread {
	private Context context = null;
	private Handler handler = null;
	private DownloadTaskHandler downloadHandler = null;
	private DownloadTask downloader = null;
	private BaseBookStore importer = null;
	private boolean running = false;
	private boolean cancelled = false;
	private String fileName = "";
	private String title = null;
	private String author = null;
	private String url = null;
	private BookFormat fileType = BookFormat.INVALID;
	private String resultPath = "";
	private UrlScheme protocol;
	private int unzipMode = 1;

	public BookImportTask(Context context, Handler handler, String summary,
			String family, String path, boolean isPdf) {
		this.context = context;
		this.handler = handler;
		this.title = summary;
		this.author = family;
		this.url = path;
		this.fileType = isPdf ? BookFormat.PDF : BookFormat.EPUB;
			// The switch is on the constant 2, so importer is always a BookListDao.
			switch (2) {
			case 1:
				importer = new SqliteBookStore(context);
				break;
			case 2:
				importer = new BookListDao(context);
				break;
			default:
				break;
			}
			// Must be set before start(); a daemon thread does not keep the VM alive.
			this.setDaemon(true);
	}

	private void importDownloaded(String filepath) {
		if (cancelled) {
			return;
		}

		BookFile newFile = new BookFile();
		newFile.filePath = filepath + "/" + fileName;
		newFile.fileName = fileName;
		// Same expression run uses for its duplicate check, so the stored id matches the one
		// checked.
		newFile.bookId = DrmUtil.encryptText(ReaderUtil.hashString(url));
		handler.sendEmptyMessage(ImportStatus.IMPORT_BOOK_STARTED.ordinal());

		int result = FileUtil.createStorageDirectory(AppConfig2.getStoragePath(context));
		if (result == -1) {
			handler.sendEmptyMessage(ImportStatus.NO_SDCARD_PERMISSION.ordinal());
			finishTask();
			return;
		} else if (result == -2) {
			handler.sendEmptyMessage(ImportStatus.MAKE_EPUB_PKG_FOLDER_FAILED.ordinal());
			finishTask();
			return;
		}
		if (cancelled) {
			finishTask();
			return;
		}
		FileUtil.buildPath(AppConfig2.getStoragePath(context), "");

		filepath = newFile.filePath;
		String bookdir = FileUtil.buildPath(AppConfig2.getStoragePath(context),
				newFile.bookId);
		if (cancelled) {
			finishTask();
			return;
		}

    	if (fileType != BookFormat.PDF) {
    		// Removes any existing folder for this id first, so files from an earlier import don't
    		// remain.
    		FileUtil.deletePath(bookdir, true);
    	}

		importer.setBookFlag(newFile.bookId, false);

		if (fileType != BookFormat.PDF) {
			String drmFileName = DrmUtil.encryptText(newFile.fileName);
			boolean decompOk = FileUtil.loadAndStyleBook(filepath, bookdir, drmFileName, context, unzipMode);
			if (!decompOk) {
				handler.sendEmptyMessage(ImportStatus.UNZIP_FAILED.ordinal());
				// Returns without finishTask; run's final running check then sends TASK_FINISHED,
				// with resultPath still empty.
				return;
			}
		}
		if (cancelled) {
			finishTask();
			return;
		}

		this.resultPath = newFile.bookId;
		ArrayList<FontFileInfo> bookList = new ArrayList<FontFileInfo>();
		FontFileInfo bi = new FontFileInfo();
		bi.name = (fileType == BookFormat.PDF ? newFile.filePath : bookdir);
		bi.path = newFile.fileName;
		bi.displayName = newFile.bookId;
		bi.summary = (this.title != null) ? this.title : "";
		bi.family = (this.author != null) ? this.author : "";
		bi.format = fileType;
		bookList.add(bi);

		ArrayList<FontFileInfo> dbList = new ArrayList<FontFileInfo>();
		// A non-empty result from searchBooks is reported as DRM_NOT_ALLOWED. resultPath is
		// cleared and finishTask sets running false, so run doesn't finish a second time.
		int booksFound = importer.searchBooks(bookList, "N", "N", "Y", context, dbList).size();
		if (booksFound > 0) {
			resultPath = "";
			handler.sendEmptyMessage(ImportStatus.DRM_NOT_ALLOWED.ordinal());
			finishTask();
		}
	}

	private void downloadBook(String url, InputStream stream) {
		handler.sendEmptyMessage(ImportStatus.DOWNLOAD_BOOK_STARTED.ordinal());
		// Gives this thread a Looper so the DownloadTaskHandler created next is bound to it;
		// Looper.loop blocks until that handler quits it on finish or failure.
		Looper.prepare();
		downloadHandler = new DownloadTaskHandler(handler);
		downloader = new DownloadTask(context, fileName, url, downloadHandler,
				protocol.value, stream);
		downloader.start();
		Looper.loop();
		if (downloadHandler.getStatus() == ImportStatus.DOWNLOAD_BOOK_FINISHED) {
			// importDownloaded appends fileName to this folder (the one DownloadTask saves into) to
			// locate the downloaded file.
			String filepath = FileUtil.getExternalStoragePath() + "/Download";
			importDownloaded(filepath);
		} else {
			finishTask();
		}
	}

	/**
	 * Posts TASK_FINISHED after 500 ms, carrying resultPath; clearing running tells run not to
	 * send it again.
	 */
	private void finishTask() {
		Message msgFinished = handler.obtainMessage(ImportStatus.TASK_FINISHED
				.ordinal());
		msgFinished.obj = resultPath;
		handler.sendMessageDelayed(msgFinished, 500);
		running = false;
	}

	public boolean getRunning() {
		return running;
	}

	/**
	 * Empty override, so Thread.interrupt has no effect on this task; stopping goes through
	 * cancel.
	 */
	@Override
	public void interrupt() {
	}

	public void cancel() {
		if (downloader != null) {
			// Sets the DownloadTask's own cancelled field as well as this task's flag.
			downloader.cancelled = true;
		}
		cancelled = true;
	}

	@Override
	public void run() {
		running = true;
		cancelled = false;
		resultPath = "";
		fileName = url.substring(url.lastIndexOf("/") + 1, url.length());
		fileName = ReaderUtil.normalizeNFC(fileName);
		int idx = fileName.indexOf("?");
		if (idx > 0)
			fileName = fileName.substring(0, idx);
		if (cancelled) {
			finishTask();
			return;
		}

		String filehash = DrmUtil.encryptText(ReaderUtil.hashString(url));
		if (importer.getBookCount(filehash) > 0) {
			handler.sendEmptyMessage(ImportStatus.ALREADY_IMPORTED.ordinal());
			finishTask();
			return;
		}
		if (cancelled) {
			finishTask();
			return;
		}

		// Any URL not starting with the HTTPS scheme value is downloaded as HTTP.
		if (url.startsWith(UrlScheme.HTTPS.value)) {
			protocol = UrlScheme.HTTPS;
		} else {
			protocol = UrlScheme.HTTP;
		}

		downloadBook(url, null);
		// Still true when a path returned without finishTask, such as success or UNZIP_FAILED.
		if (running) {
			finishTask();
		}
	}
}
