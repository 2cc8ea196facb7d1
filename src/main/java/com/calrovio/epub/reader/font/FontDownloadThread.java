/*
 * Runs one font family download on a background HandlerThread. Once the looper is ready,
 * onLooperPrepared creates a FontDownloadHandler on it, reports STARTED to resultHandler and
 * queues the first step. The handler then calls canDownload, downloadFont and
 * installDownloadedFont in turn, with each step queueing the next. fontFamily is shared with the
 * handler: downloadFont records the downloaded file in its localPath, which installation reads and
 * the handler deletes when installation cannot be queued.
 */
package com.calrovio.epub.reader.font;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;

import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.database.ResultCode;
import com.calrovio.epub.reader.file.DrmFileEntry;
import com.calrovio.epub.reader.task.TaskEvent;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.NetworkUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

final class FontDownloadThread extends HandlerThread
{
	FontDownloadThread (
		final Context _c,
		final Handler _rh,
		final FontFamily _f,
		final FontFamilyDao _l
	)
	{
		// The thread name plus background priority keep the transfer at a lower priority than the
		// UI thread.
		super ("CalrovioFontFamilyDownloader", android.os.Process.THREAD_PRIORITY_BACKGROUND);
		
		context = _c;
		resultHandler = _rh;
		fontFamily = _f;
		listener = _l;
	}
	
	// data
	private Context context = null;
	/**
	 * Receives TaskEvent ordinals as message codes; it is package-visible so FontDownloadHandler
	 * can report the outcome.
	 */
	Handler resultHandler = null;
	private Handler workerHandler = null;

	FontFamily fontFamily = null;
	private FontFamilyDao listener = null;

	private boolean started = false;
	
	// method
	final boolean canDownload ()
	{
		// Returns false for a missing family, a non-download source, a family that already has a
		// style path, or unmounted external storage.
		return (((fontFamily != null) && (fontFamily.source == LoadType.DOWNLOAD) && fontFamily.needsDownload ())
			&& (Environment.getExternalStorageState ().equals (Environment.MEDIA_MOUNTED)));
	}
	
	final boolean downloadFont ()
	{
		boolean success = false;
	
		// Any one of the three network checks passing is enough to attempt the transfer.
		if (NetworkUtil.isWifiAvailable (context) || NetworkUtil.isMobileAvailable (context) || NetworkUtil.isNetworkAvailable (context))
		{
			String downloadDir = "";
	
			try
			{
				// A failure here leaves downloadDir empty, which skips the download below and
				// returns false.
				downloadDir = FileUtil.getExternalSubDirectory ("Download");
			}
			catch (Exception e)
			{
				// do nothing
			}
	
			final String downloadUrl = fontFamily.getDownloadUrl ();
			final String fileName = fontFamily.fileName;
			
			if ((!downloadDir.isEmpty ()) && (!downloadUrl.isEmpty ()) && (!fileName.isEmpty ()))
			{
				final File file = new File (downloadDir, fileName);
				// Recorded before connecting, so the install step and the handler can find the
				// file by this path.
				fontFamily.localPath = file.getAbsolutePath ();
	
				HttpURLConnection conn = null;
				BufferedInputStream is = null;
				byte [] buf = null;
				BufferedOutputStream os = null;
				int totalReadBytes = 0;
				
				try
				{
					conn = (HttpURLConnection)(new URL (downloadUrl)).openConnection ();
					conn.setRequestProperty ("User-Agent", AppConfig2.appName + "/1.0");
					// Sets a ten-second connect limit and a fifteen-second read limit; a timeout
					// raises an exception handled below.
					conn.setConnectTimeout (10 * 1000);
					conn.setReadTimeout (15 * 1000);
	
					conn.connect ();
	
					// Any earlier copy is replaced rather than appended to.
					if (file.exists ())
					{
						file.delete ();
					}
					file.createNewFile ();
	
					is = new BufferedInputStream (conn.getInputStream ());
					os = new BufferedOutputStream (new FileOutputStream (file, false));

					// Copies in 10 KiB chunks until read returns -1 at end of stream.
					buf = new byte [10 * 1024];
					int nread = 0;
					while ((nread = is.read (buf)) != -1)
					{
						os.write (buf, 0, nread);
						totalReadBytes += nread;
					}

					os.flush ();
	
					// Reached only when every chunk was written and flushed without an exception.
					success = true;
				}
				catch (Exception e)
				{
					try
					{
						os.close ();
					}
					catch (Exception e2)
					{
						// do nothing
					}
	
					try
					{
						is.close ();
					}
					catch (Exception e2)
					{
						// do nothing
					}
					
					if (conn != null)
					{
						conn.disconnect ();
					}
	
					// remove the partially written file
					if (file.exists ())
					{
						file.delete ();
					}
				}
				finally
				{
					try
					{
						os.close ();
					}
					catch (Exception e)
					{
						// do nothing
					}
	
					try
					{
						is.close ();
					}
					catch (Exception e)
					{
						// do nothing
					}
					
					if (conn != null)
					{
						conn.disconnect ();
					}
				}
			}
		}

		return success;
	}
	
	final boolean installDownloadedFont ()
	{
		boolean success = false;

		// Set by downloadFont; an empty value means no download happened and the install fails.
		final String src = fontFamily.localPath;
		if ((src != null) && (!src.isEmpty ()))
		{
			final String dest = FontLangType.getFontDirPath (FontLangType.fromId (fontFamily.langId));
			// A negative result from createStorageDirectory counts as failure.
			if (FileUtil.createStorageDirectory (dest) >= 0)
			{
				// Passes the downloaded file and the absolute destination directory (external
				// storage path plus font dir); each returned entry's path is then offered to the
				// family, which keeps only files that load as fonts.
				final ArrayList <DrmFileEntry> entries =
					FileUtil.listEpubEntries (src, FileUtil.getExternalStoragePath () + dest, 1);

				if (entries != null)
				{
					for (DrmFileEntry e: entries)
					{
						fontFamily.addFontFileDetectingStyle (e.path, e.crc);
					}

					// no usable font file was installed
					boolean redundant = false;
					if (fontFamily.needsDownload ())
					{
						redundant = true;
					}
				
					if (!redundant)
					{
				    	// Persisting needs a listener; without one, rc stays FAIL and the install
				    	// reports false.
				    	ResultCode rc = ResultCode.FAIL;
				    	
				    	if (listener != null)
				    	{
							rc = listener.updateFontFamily (fontFamily.langId, fontFamily);
				    	}
				    	
						success = (rc == ResultCode.SUCCESS);
					}
				}
			}
		}

		return success;
	}

	@Override
	protected void onLooperPrepared ()
	{
		// The guard makes the setup below run only once, even if this callback fires again.
		if (started == false)
		{
			started = true;
			
			super.onLooperPrepared ();
			
			workerHandler = new FontDownloadHandler (this, getLooper ());

			// STARTED is sent before the first step is queued, so the receiver sees it ahead of
			// any result event from the handler.
			resultHandler.sendEmptyMessage (TaskEvent.STARTED.ordinal ());
			workerHandler.sendEmptyMessage (0);
		}
	}
}
