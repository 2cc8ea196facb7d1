/*
 * Relays DownloadTask messages to the caller's Handler as ImportStatus ordinals, on the import
 * thread's Looper, and keeps the last terminal status for BookImportTask to read. Messages with
 * what 1 (finished) and 2 (failed) quit the Looper, which ends BookImportTask's Looper.loop; what
 * 3 forwards progress without quitting.
 */
package com.calrovio.epub.opds.download;

import android.os.Handler;
import android.os.Message;

import com.calrovio.epub.reader.model.ChapterRef;

final class DownloadTaskHandler extends Handler {
	private Handler forwardHandler;
	private ImportStatus status;

	public DownloadTaskHandler(Handler handler) {
		forwardHandler = handler;
		status = ImportStatus.UNKNOWN;
	}


	public ImportStatus getStatus() {
		return status;
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case 1: {
			forwardHandler.sendEmptyMessage(ImportStatus.DOWNLOAD_BOOK_FINISHED.ordinal());
			status = ImportStatus.DOWNLOAD_BOOK_FINISHED;
			getLooper().quit();
		}
			break;
		case 2: {
			// Failure messages must carry a ChapterRef; its message field becomes the forwarded
			// obj.
			ChapterRef chapterRef = (ChapterRef) message.obj;

			Message localMessage1 = forwardHandler.obtainMessage(ImportStatus.DOWNLOAD_BOOK_FAILED.ordinal());
			localMessage1.obj = chapterRef.message;
			forwardHandler.sendMessage(localMessage1);
			status = ImportStatus.DOWNLOAD_BOOK_FAILED;
			getLooper().quit();
		}
			break;
		case 3: {
			Message localMessage1 = forwardHandler.obtainMessage(ImportStatus.DOWNLOADING_BOOK.ordinal());
			localMessage1.obj = message.obj;
			forwardHandler.sendMessage(localMessage1);
		}
			break;
		default:
			break;
		}
	}
}
