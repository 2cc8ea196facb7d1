/*
 * Runs the download steps for a FontDownloadThread as a message chain on that thread's looper:
 * check (0), download (10), install (20), with each success queueing the next step. Once a chain
 * starts at 0, resultHandler gets exactly one closing event: FINISHED, ERR_OCCURED or CANCELED.
 */
package com.calrovio.epub.reader.font;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calrovio.epub.reader.task.TaskEvent;

import java.io.File;

class FontDownloadHandler extends Handler
{
	FontDownloadHandler (final FontDownloadThread _d, final Looper _l)
	{
		super (_l);
		downloader = _d;
	}

	final FontDownloadThread downloader;

	public void handleMessage (final Message msg)
	{
		super.handleMessage (msg);

		Boolean result = false;
		Boolean canceled = false;

		// 0: check, 10: download, 20: install
		switch (msg.what)
		{
			case 0:
				{
					result = downloader.canDownload ();
					if (result)
					{
						// If the looper no longer accepts messages, the chain stops and reports
						// CANCELED instead of an error.
						canceled = !(sendMessage (obtainMessage (10)));
					}
				}
				
				break;

			case 10:
				{
					result = downloader.downloadFont ();
					if (result && (!sendMessage (obtainMessage (20))))
					{
						// The downloaded file is removed when installation cannot be queued, so no
						// orphan file is left behind.
						final File file = new File (downloader.fontFamily.localPath);
						if (file.exists ())
						{
							file.delete ();
						}
						
						canceled = true;
					}
				}

				break;
				
			case 20:
				{
					result = downloader.installDownloadedFont ();
					if (result)
					{
						downloader.resultHandler.sendEmptyMessage (TaskEvent.FINISHED.ordinal ());
					}
				}

				break;

			// Unknown codes leave result false and report ERR_OCCURED.
			default:
				
				break;
		}

		if (!result)
		{
			downloader.resultHandler.sendEmptyMessage (TaskEvent.ERR_OCCURED.ordinal ());
		}
		else if (canceled)
		{
			downloader.resultHandler.sendEmptyMessage (TaskEvent.CANCELED.ordinal ());
		}
	}
}
