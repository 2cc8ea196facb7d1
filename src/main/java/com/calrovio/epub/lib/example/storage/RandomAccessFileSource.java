/*
 * Hands out the file at a fixed path as a read-only RandomAccessFile, and closes it on request.
 */
package com.calrovio.epub.lib.example.storage;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import com.calrovio.epub.lib.callbacks.FileSource;

public class RandomAccessFileSource implements FileSource {
	private String filePath = "";
	private RandomAccessFile file = null;
	
	public RandomAccessFileSource(String path) {
		filePath = path;
	}

	@Override
	public RandomAccessFile getFile() {
		try {
			// Each call opens a new handle into the field, and close releases only the latest one,
			// so close needs a prior successful open.
			file = new RandomAccessFile(filePath, "r");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return file;
	}

	@Override
	public void close() {
		try {
			file.close();
			file = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
