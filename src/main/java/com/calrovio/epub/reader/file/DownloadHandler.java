/*
 * Receives the messages that a download posts to the import thread's looper and relays finished,
 * failed and progress events to the caller's handler. It records the last terminal status and
 * quits the looper when the download ends, so the blocked import thread can resume.
 */
package com.calrovio.epub.reader.file;

import android.os.Handler;
import android.os.Message;

import com.calrovio.epub.reader.model.ChapterRef;

final class DownloadHandler extends Handler
{
	private ImportStatus status;
	private Handler mHandler = null;

	public DownloadHandler(Handler handler)
	{
		mHandler = handler;
		status = ImportStatus.UNKNOWN;
	}

	public ImportStatus getStatus()
	{
		return status;
	}

	@Override
	public void handleMessage(Message msg)
	{
		ChapterRef entryData;
		Message message;

		switch (msg.what)
		{
		// download finished
		case 1:
			mHandler.sendEmptyMessage(ImportStatus.DOWNLOAD_EPUB_FINISHED.ordinal());
			status = ImportStatus.DOWNLOAD_EPUB_FINISHED;
			// Quitting ends Looper.loop() in the import thread, which then reads getStatus to
			// decide whether to import.
			getLooper().quit();
			break;

		// download failed
		case 2:
			entryData = (ChapterRef)msg.obj;
			message = mHandler.obtainMessage(ImportStatus.DOWNLOAD_EPUB_FAILED.ordinal());
			// Only the ChapterRef's message text is forwarded, not the ChapterRef itself.
			message.obj = entryData.message;
			mHandler.sendMessage(message);
			status = ImportStatus.DOWNLOAD_EPUB_FAILED;
			getLooper().quit();
			break;

		// download progress
		case 3:
			message = mHandler.obtainMessage(ImportStatus.DOWNLOADING_EPUB.ordinal());
			// The progress payload is passed on unchanged, and the looper keeps running.
			message.obj = msg.obj;
			mHandler.sendMessage(message);
			break;

		default:
			break;
		}
	}
}
