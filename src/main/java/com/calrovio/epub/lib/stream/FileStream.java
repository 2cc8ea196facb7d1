/*
 * Wraps a FileSource as a ProgressCallback: start fetches the file from the source, stop closes
 * the source, and getElapsed reports that file's length.
 */
package com.calrovio.epub.lib.stream;

import com.calrovio.epub.lib.callbacks.FileSource;
import com.calrovio.epub.lib.callbacks.ProgressCallback;

import java.io.IOException;
import java.io.RandomAccessFile;

public class FileStream implements ProgressCallback {
	private FileSource source = null;
	private RandomAccessFile file = null;
	
	@Override
	public void start() {
		file = source.getFile();
	}
	
	public FileStream(FileSource source) {
		this.source = source;
	}
	
	@Override
	public void stop() {
		source.close();
	}
	
	// Length of the opened file, or 0 when it cannot be read
	@Override
	public long getElapsed() {
		long fLength = 0;
		try {
			fLength = file.length();
		} catch (IOException | NullPointerException e) {
			e.printStackTrace();
		}
		return fLength;
	}
}
