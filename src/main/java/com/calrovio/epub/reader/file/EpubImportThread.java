/*
 * Imports the book named by an Intent on a daemon thread and reports each stage to the caller's
 * Handler as ImportStatus ordinals. run derives a file name and format from the URI and stops
 * early if the format is unknown or the book is already stored. Otherwise it downloads the book
 * (http, https or a content stream) or uses a local file path. A download blocks in a private
 * looper until DownloadHandler quits it, and then importEpub unpacks the book and checks it
 * against the store. cancel sets flags that are checked between steps, and most paths end in
 * finishOpen.
 */
package com.calrovio.epub.reader.file;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.OpenableColumns;

import com.calrovio.epub.net.UrlScheme;
import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.database.BaseBookStore;
import com.calrovio.epub.reader.database.BookListDao;
import com.calrovio.epub.reader.database.SqliteBookStore;
import com.calrovio.epub.reader.util.DownloadTask;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

public class EpubImportThread extends Thread
{
	private Context context = null;
	private Handler handler = null;
	private DownloadHandler downloadHandler = null;
	private DownloadTask downloader = null;
	private BaseBookStore bookStore = null;

	/**
	 * Set by cancel from another thread and polled between steps, so a cancel takes effect only at
	 * the next check.
	 */
	private boolean cancelled = false;
	private String uriString = "";
	private Uri uri = null;
	private UrlScheme scheme;
	private String fileName = "";
	private BookFormat format = BookFormat.INVALID;
	/**
	 * The book id sent with OPEN_IN_FINISHED. It is set when the book is already stored or has
	 * been imported and accepted, and is empty otherwise.
	 */
	private String outputPath = "";
	// 1 for downloaded or attached sources, 2 for local files
	private int sourceMode = 2;

	/**
	 * Set true at the start of run and cleared only in finishOpen.
	 */
	private boolean running = false;

	public EpubImportThread(Context context, Handler handler, Intent intent)
	{
		this.context = context;
		this.handler = handler;
		uri = intent.getData();
		uriString = intent.getDataString();
		// Decoded once here. Both the file name and the local folder path are cut from this
		// decoded string.
		uriString = ReaderUtil.urlDecode(uriString);
		scheme = UrlScheme.fromString(intent.getScheme());

		// The store type is fixed, so the list-based store is always used
		switch (2)
		{
		case 1:
			bookStore = new SqliteBookStore(context);
			break;

		case 2:
			bookStore = new BookListDao(context);
			break;

		default:
			break;
		}

		// As a daemon, this thread does not keep the process alive on its own.
		setDaemon(true);
	}

	/**
	 * Reads the DISPLAY_NAME column from the first row of the query for a content URI. Returns
	 * null when the column index is not found.
	 */
	public static String queryDisplayName(ContentResolver resolver, Uri uri)
	{
		Cursor cursor = resolver.query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null);
		cursor.moveToFirst();
		String result = null;
		String columnName = cursor.getColumnNames()[0];
		int columnIndex = cursor.getColumnIndex(columnName);

		if (columnIndex >= 0)
		{
			result = cursor.getString(columnIndex);
		}

		return result;
	}

	/**
	 * Builds the book record for fileName under targetPath, ensures the package folder exists and
	 * clears any earlier unpacked copy. Non-PDF books are then unpacked into a folder named by the
	 * book id, and finally the store decides whether the book is refused. The id is the
	 * encryptText result of the NFC-normalised name, so one name always maps to the same id and
	 * folder.
	 */
	private void importEpub(String targetPath)
	{
		BookFile entryData = null;

		if (cancelled)
		{
			finishOpen();
		}
		else
		{
			entryData = new BookFile();
			// For example, "/sdcard/Books" and "a.epub" give "/sdcard/Books/a.epub".
			entryData.filePath = targetPath + "/" + fileName;
			entryData.fileName = fileName;
			entryData.bookId = DrmUtil.encryptText(ReaderUtil.normalizeNFC(fileName));
			handler.sendEmptyMessage(ImportStatus.IMPORT_EPUB_STARTED.ordinal());
			// -1 means storage permission is missing and -2 means the folder could not be made.
			// Any other value continues the import.
			int permissionStatus = FileUtil.createStorageDirectory(AppConfig.getEpubPackagePath(context));

			if (permissionStatus == -1)
			{
				handler.sendEmptyMessage(ImportStatus.NO_SDCARD_PERMISSION.ordinal());
				finishOpen();
			}
			else if (permissionStatus == -2)
			{
				handler.sendEmptyMessage(ImportStatus.MAKE_EPUB_PKG_FOLDER_FAILED.ordinal());
				finishOpen();
			}
			else if (cancelled)
			{
				finishOpen();
			}
			else
			{
				String homePath = AppConfig.getEpubPackagePath(context);
				String epubName = "";
				String epubPath = FileUtil.buildPath(homePath, epubName);
				String zipPath = entryData.filePath;
				homePath = AppConfig.getEpubPackagePath(context);
				String encryptedName = entryData.bookId;
				// Unpacked content lives at packagePath/bookId. PDFs are not unpacked and are read
				// from filePath.
				String decryptedPath = FileUtil.buildPath(homePath, encryptedName);

				if (cancelled)
				{
					finishOpen();
				}
				else
				{
					if (format != BookFormat.PDF)
					{
						// Removes any folder left by an earlier import of the same name, so the
						// unpack starts empty.
						FileUtil.deletePath(decryptedPath, true);
					}

					bookStore.setBookFlag(entryData.bookId, false);
					// Stays true for PDFs, so a PDF always reaches the store check.
					boolean loadSuccess = true;

					if (format != BookFormat.PDF)
					{
						encryptedName = DrmUtil.encryptText(ReaderUtil.normalizeNFC(entryData.fileName));
						loadSuccess = FileUtil.loadAndStyleBook(zipPath, decryptedPath, encryptedName, context, sourceMode);
					}

					if (!loadSuccess)
					{
						// No finishOpen is called here. For file and download sources, run calls
						// it after importEpub returns.
						handler.sendEmptyMessage(ImportStatus.UNZIP_FAILED.ordinal());
					}
					else if (cancelled)
					{
						finishOpen();
					}
					else
					{
						// Set before the store check so that a refused book can clear it again.
						outputPath = entryData.bookId;
						ArrayList requestList = new ArrayList();
						FontFileInfo requestItem = new FontFileInfo();
						// A PDF record points at the original file; other formats point at the
						// unpacked folder.
						requestItem.name = (format == BookFormat.PDF) ? entryData.filePath : decryptedPath;
						requestItem.path = entryData.fileName;
						requestItem.displayName = entryData.bookId;
						requestItem.format = format;
						requestList.add(requestItem);
						ArrayList responseList = new ArrayList();
						responseList = bookStore.searchBooks(requestList, "N", "N", "Y", context, responseList);

						// Any returned entry marks the book as not allowed. outputPath is cleared
						// so no book id is reported.
						if (responseList.size() > 0)
						{
							outputPath = "";
							handler.sendEmptyMessage(ImportStatus.DRM_NOT_ALLOWED.ordinal());
							finishOpen();
						}
					}
				}
			}
		}
	}

	/**
	 * Announces the download, then makes this thread a looper thread so that DownloadTask's
	 * messages reach DownloadHandler. Looper.loop blocks until the handler quits on finish or
	 * failure. Looper.prepare may run only once per thread, so this is called at most once per
	 * run.
	 */
	private void downloadEpub(String weburl, InputStream content)
	{
		handler.sendEmptyMessage(ImportStatus.DOWNLOAD_EPUB_STARTED.ordinal());
		Looper.prepare();
		downloadHandler = new DownloadHandler(handler);
		downloader = new DownloadTask(context, fileName, weburl, downloadHandler, scheme.value, content);
		downloader.start();
		Looper.loop();

		if (downloadHandler.getStatus() == ImportStatus.DOWNLOAD_EPUB_FINISHED)
		{
			// DownloadTask2 saves into the shared storage's "Download" folder.
			importEpub(FileUtil.getExternalStoragePath() + "/Download");
		}
		else
		{
			finishOpen();
		}
	}

	/**
	 * Posts OPEN_IN_FINISHED with outputPath as obj after a 500 ms delay. The running flag drops
	 * at once, while the message arrives later.
	 */
	private void finishOpen()
	{
		Message message = handler.obtainMessage(ImportStatus.OPEN_IN_FINISHED.ordinal());
		message.obj = outputPath;
		handler.sendMessageDelayed(message, 500);
		running = false;
	}

	public boolean isRunning()
	{
		return running;
	}

	/**
	 * The empty body means Thread.interrupt has no effect here; cancel is how the work is stopped.
	 */
	@Override
	public void interrupt()
	{
	}

	/**
	 * Flags both the download task and this thread. A step already in progress finishes before the
	 * next cancelled check sees the flag.
	 */
	public void cancel()
	{
		if (downloader != null)
		{
			downloader.cancelled = true;
		}

		cancelled = true;
	}

	@Override
	public void run()
	{
		InputStream input = null;
		running = true;
		// Resets per-run state so that an earlier cancel or book id does not carry over.
		cancelled = false;
		outputPath = "";

		if (scheme == UrlScheme.CONTENT)
		{
			fileName = queryDisplayName(context.getContentResolver(), uri);

			if (fileName != null)
			{
				// Keeps only the part after the last slash, in case the display name contains a
				// path.
				fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
			}

			format = BookFormat.fromName(fileName);
		}
		else
		{
			int position = uriString.lastIndexOf("/");
			fileName = uriString.substring(position + 1, uriString.length());
			format = BookFormat.fromName(fileName);

			if (format != BookFormat.INVALID)
			{
				if (((scheme == UrlScheme.HTTP) || (scheme == UrlScheme.HTTPS)))
				{
					// Cuts a query string that follows the extension directly. In "My.epub?x=1"
					// the extension starts at 2 and ends at 7, and charAt(7) is '?', so the name
					// becomes "My.epub".
					position = fileName.toLowerCase(Locale.getDefault()).indexOf(format.extension);
					position = position + format.extension.length();

					if ((position < fileName.length()) && fileName.charAt(position) == '?')
					{
						fileName = fileName.substring(0, position);
					}
				}
			}
		}

		// Rejects unknown formats and names starting with '.', such as ".hidden.epub". A null or
		// empty name already gives INVALID, so charAt is never reached for it.
		if ((format == BookFormat.INVALID) || (fileName.charAt(0) == '.'))
		{
			handler.sendEmptyMessage(ImportStatus.INVALID_FILE_EXT.ordinal());
		}
		else if (cancelled)
		{
			finishOpen();
		}
		else
		{
			// Uses the same id derivation as importEpub, so a book already stored under this name
			// is opened rather than imported again.
			String hash = DrmUtil.encryptText(ReaderUtil.normalizeNFC(fileName));
			int exists = bookStore.getBookCount(hash);

			if (exists > 0)
			{
				outputPath = hash;
				finishOpen();
			}
			else if (cancelled)
			{
				finishOpen();
			}
			else
			{
				if ((scheme == UrlScheme.HTTP) || (scheme == UrlScheme.HTTPS))
				{
					sourceMode = 1;
					downloadEpub(uriString, null);
				}
				else if (scheme == UrlScheme.FILE)
				{
					sourceMode = 2;
					String path = uriString.replace("file:", "");
					path = path.replace("/" + fileName, "");
					path = path.replace("//", "/");
					path = path.replace("//", "/");
					importEpub(path);
				}
				else if (scheme == UrlScheme.CONTENT)
				{
					sourceMode = 1;

					try
					{
						// A missing file leaves input null, which is reported as
						// SAVE_ATTACHED_FILE_FIRST.
						input = context.getContentResolver().openInputStream(uri);
					}
					catch (FileNotFoundException ex)
					{
					}

					if (input == null)
					{
						handler.sendEmptyMessage(ImportStatus.SAVE_ATTACHED_FILE_FIRST.ordinal());
						// Returns without finishOpen, so no OPEN_IN_FINISHED follows this message.
						return;
					}
					else
					{
						downloadEpub(uriString, input);
					}
				}

				// Reached after every download or import branch, so finishOpen can run here even
				// when importEpub already called it.
				finishOpen();
			}
		}
	}
}
