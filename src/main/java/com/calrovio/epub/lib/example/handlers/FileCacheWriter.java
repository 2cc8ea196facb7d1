/*
 * Saves resource bytes as files in an example_cache folder at the root of external storage.
 * writeResource builds the file name from the content id and extension, and writeFile writes the
 * whole array there.
 */
package com.calrovio.epub.lib.example.handlers;

import android.content.Context;
import android.os.Environment;

import com.calrovio.epub.lib.callbacks.ResourceWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileCacheWriter implements ResourceWriter {

	private Context context = null;
	private String cacheDir = "";
	
	public FileCacheWriter(Context context) {
		this.context = context;
		// The path ends in a slash so that names can be appended directly; contentId "c1" with
		// extension "png" gives .../example_cache/c1_png.
		this.cacheDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/example_cache/";
	}
	
	private boolean ensureDirectory(String directory) {
		File dir = new File(directory);
		if (dir.exists()) {
			return true;
		} else {
			return dir.mkdirs();
		}
	}
	
	/**
	 * Returns false when data is null, when the file cannot be opened, or when write, flush or
	 * close throws. It returns true only after close succeeds.
	 */
	private boolean writeFile(String filePath, byte[] data) {
		boolean success = false;
		// ensure directory
		ensureDirectory(cacheDir);

		File fsFile = new File(filePath);
		if (fsFile != null) {
			if (data != null) {
				FileOutputStream outputStream;
				try {
					// FileOutputStream truncates an existing file, so writing the same id and
					// extension again overwrites the earlier bytes.
					outputStream = new FileOutputStream(fsFile);
					try {
						outputStream.write(data);
						outputStream.flush();
						outputStream.close();
						success = true;
					} catch (IOException e) {
						e.printStackTrace();
					}
				} catch (FileNotFoundException e) {
				}
			}
		}

		return success; 
	}
	
	@Override
	public boolean writeResource(String contentId, String extension, byte[] data) {
		return writeFile(cacheDir + contentId + "_" + extension, data);
	}
}
