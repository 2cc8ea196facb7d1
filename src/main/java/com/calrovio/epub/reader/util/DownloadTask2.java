/*
 * Downloads one file into the app's external "Download" subdirectory in a background AsyncTask and
 * reports to the owner's handler. Before execute, callers set the file name, display name and
 * index, plus the scheme and an input stream for "content"; the task then copies that stream or
 * fetches params[0] over HTTP. Progress goes out as message code 3 with megabyte text, failure as
 * code 2 carrying a ChapterRef with an error string, and success as code 1 delayed 900 ms. Both
 * copy loops check owner.cancelled between chunks, and a cancelled run ends as a failure.
 */
package com.calrovio.epub.reader.util;

import android.os.AsyncTask;
import android.os.Message;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.model.ChapterRef;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class DownloadTask2 extends AsyncTask<String, Integer, String> {
	final DownloadTask owner;
	/**
	 * These defaults hold until the setters run. The scheme stays "http" unless setScheme is
	 * called, and any value other than "content" takes the HTTP branch.
	 */
	private int index = -1;
	private String scheme = "http";
	private String fileName = "";
	private String displayName = "";
	private InputStream stream = null;
	private long totalLength = 0;
	private long downloadedBytes = 0;
	private String sizeText = "";

	DownloadTask2(DownloadTask owner) {
		this.owner = owner;
	}

	/**
	 * Resolves fileName under the Download subdirectory and compares canonical paths against that
	 * directory with a trailing separator. A name such as "../a.epub", which resolves outside it,
	 * raises IOException.
	 */
	private File targetFile() throws IOException {
		String rootPath = FileUtil.getExternalSubDirectory("Download");
		File file = new File(rootPath, fileName);
		String basePath = new File(rootPath, ".").getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		if (!file.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Invalid file name: " + fileName);
		}
		return file;
	}

	/**
	 * Deletes any partial target file, ignoring a failure to resolve it, then posts message code 2
	 * with the chapter fields and the download error text.
	 */
	private void sendFailure() {
		try {
			File file = targetFile();
			if (file.exists()) {
				file.delete();
			}
		} catch (IOException e) {
		}
		ChapterRef chapterRef = new ChapterRef();
		chapterRef.fileName = fileName;
		chapterRef.displayName = displayName;
		chapterRef.index = index;
		chapterRef.message = owner.context.getString(R.string.open_in_download_error);
		final Message message = owner.handler.obtainMessage(2);
		message.obj = chapterRef;
		owner.handler.sendMessage(message);
	}
	
	protected String downloadFile(String... params) {
		if (scheme.equals("content")) {
			BufferedInputStream input = null;
			OutputStream output = null;
			BufferedOutputStream bo = null;
			try {
				File file = targetFile();
				// On the content path an existing file is kept and reported as success without
				// copying.
				if (file.exists()) {
					return Integer.toString(1);
				}
				file.createNewFile();
				byte[] buffer = new byte[10 * 1024];
				int length = 0;
				
				input = new BufferedInputStream(stream);
				output = new FileOutputStream(file, false);
				bo = new BufferedOutputStream(output);
				
				while ((length = input.read(buffer)) != -1) {
					if (owner.cancelled) {
						break;
					}
					bo.write(buffer, 0, length);
					downloadedBytes += length;
					// Progress is published only when totalLength is positive, and totalLength is
					// assigned only in the HTTP branch.
					if (totalLength > 0) {
						publishProgress(new Integer[] { (int) downloadedBytes });
					}
				}
				bo.flush();
				output.flush();
			} catch (Exception e) {
				sendFailure();
			    return "fail";
			}
			try {
				bo.close();
			} catch (Exception ex) {
			}
			try {
				output.close();
			} catch (Exception ex) {
			}
			try {
				input.close();
			} catch (Exception ex) {
			}
			try {
				stream.close();
			} catch (Exception ex) {
			}
			// After the streams are closed, a cancellation seen in the loop turns the run into a
			// failure, which deletes the partial file.
			try {
				if (owner.cancelled) {
					sendFailure();
					return "fail";
				}
			} catch (Exception e) {
				sendFailure();
			    return "fail";
			} 
			return Integer.toString(1);
		} else {
			HttpURLConnection urlConnection = null;
			
			if (owner.cancelled) {
				sendFailure();
			    return "fail";
			}
			try {
				String urlString = params[0]; 
				// Spaces are encoded only in the tail that starts at the last occurrence of
				// fileName: ".../books/my book.epub" with fileName "my book.epub" becomes
				// ".../books/my%20book.epub". If fileName is absent, lastIndexOf gives -1,
				// substring throws, and the outer catch reports failure.
				String temp = urlString.substring(urlString.lastIndexOf(fileName));
				urlString = urlString.replace(temp, "") + temp.replace(" ", "%20");
				URL url = new URL(urlString);
				urlConnection = (HttpURLConnection) url.openConnection();
				
				if (AppConfig2.syncEnabled) {
					urlConnection.setRequestProperty("User-Agent", AppConfig2.appName + "/1.0");
				}
				
				urlConnection.setConnectTimeout(10 * 1000);
				urlConnection.setReadTimeout(15 * 1000);
				urlConnection.connect();
				
				// getContentLength returns -1 when the length is unknown, which leaves sizeText
				// empty, so progress shows only the downloaded amount.
				totalLength = urlConnection.getContentLength();
				if(totalLength > 0) {
					sizeText = ReaderUtil.formatMegabytes(totalLength);
				} else {
					sizeText = "";
				}
				
				File file = targetFile();
				// An existing file is deleted here, and the FileOutputStream creates it again when
				// opened.
				if (file.exists()) {
					file.delete();
				} else {
					file.createNewFile();
				}
				
				byte[] buffer = new byte[10 * 1024];
				int length = 0;
				InputStream in = urlConnection.getInputStream();
				BufferedInputStream input = new BufferedInputStream(in);
				OutputStream output = new FileOutputStream(file, false);
				BufferedOutputStream bo = new BufferedOutputStream(output);
				
				while ((length = input.read(buffer)) != -1) {
					if (owner.cancelled) {
						break;
					}
					bo.write(buffer, 0, length);
					downloadedBytes += length;
					publishProgress(new Integer[] { (int) downloadedBytes });
				}
				bo.flush();
				output.flush();
				try {
					bo.close();
				} catch (Exception ex) {
				}
				try {
					output.close();
				} catch (Exception ex) {
				}
				try {
					input.close();
				} catch (Exception ex) {
				}
				try {
					in.close();
				} catch (Exception ex) {
				}
				try {
					
					if (owner.cancelled) {
						sendFailure();
						return "fail";
					}
					
				} catch (Exception e) {
					sendFailure();
				    return "fail";
				}
			} catch (Exception e) {
				sendFailure();
			    return "fail";
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
			return Integer.toString(1);
		}
	}
	
	public void setIndex(int index) {
		this.index = index;
	}
	
	public void setStream(InputStream stream) {
		this.stream = stream;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	/**
	 * Builds "x MB" when the total size is unknown, or "x / y MB" using the size text taken from
	 * the HTTP response.
	 */
	public void showProgress(Integer... progress) {
		Message message = owner.handler.obtainMessage(3);
		if (sizeText.isEmpty()) {
			message.obj = ReaderUtil.formatMegabytes(progress[0]) + " MB";	
		} else {
			String progressText = ReaderUtil.formatMegabytes(progress[0]) + " / " + sizeText + " MB";	
			message.obj = progressText;
		}
		owner.handler.sendMessage(message);
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setScheme(String scheme) {
		this.scheme = scheme;
	}

	protected void handleResult(String result) {
		// Only the success string "1" posts a message. "fail" posts nothing here because
		// sendFailure has already sent code 2.
		if (result.compareTo(Integer.toString(1)) == 0) {
			ChapterRef chapterRef = new ChapterRef();
			chapterRef.fileName = fileName;
			chapterRef.displayName = displayName;
			chapterRef.index = index;
			final Message message = owner.handler.obtainMessage(1);
			message.obj = chapterRef;
			owner.handler.sendMessageDelayed(message, 900);
		}
	}
	
	@Override
	protected String doInBackground(String... params) {
		// params[0] is used only on the non-content path.
		return downloadFile(params);
	}
	
	/**
	 * After cancel, AsyncTask calls this instead of onPostExecute, so the owner still gets a code
	 * 2 failure message.
	 */
	@Override
	protected void onCancelled() {
		super.onCancelled();
		ChapterRef chapterRef = new ChapterRef();
		chapterRef.fileName = fileName;
		chapterRef.displayName = displayName;
		chapterRef.index = index;
		chapterRef.message = owner.context.getString(R.string.open_in_download_error);
		final Message message = owner.handler.obtainMessage(2);
		message.obj = chapterRef;
		owner.handler.sendMessage(message);
	}
	@Override
	protected void onPostExecute(String result) {
		handleResult(result);
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	@Override
	public void onProgressUpdate(Integer... progress) {
		showProgress(progress);
	}
}
