/*
 * Loads raw resource bytes for the reader from one of two sources: the app's bundled assets, or
 * the file system. It also answers lookups in a fixed cache folder on external storage.
 * readResource picks the source by the asset URL prefix. readResourceInDir and hasResource build
 * the same flat name, cacheDir + path + "_" + name, so "book1" and "cover.jpg" map to
 * example_cache/book1_cover.jpg.
 */
package com.calrovio.epub.lib.example.storage;

import android.content.Context;
import android.os.Environment;

import com.calrovio.epub.lib.callbacks.ResourceProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CacheResourceStore implements ResourceProvider {
	private Context context = null;
	private String cacheDir = "";
	
	public CacheResourceStore(Context context) {
		this.context = context;
		// Fixed at construction and ending with a slash, so names can be appended directly.
		cacheDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/example_cache/";
	}
	
	private byte[] readAsset(String path) {
		byte[] data = null;
		try {
			// the asset manager expects a path relative to the assets folder
			InputStream is = context.getAssets().open(path.substring("file:///android_asset/".length()));
			data = new byte[is.available()];
			is.read(data);
			is.close();
		} catch (IOException exception) {
		}
		// Null when the asset can't be opened or read.
		return data;
	}
	
	private byte[] readFile(String path) {
		byte[] data = null;
		try {
			FileInputStream is = new FileInputStream(path);
			data = new byte[is.available()];
			if (data.length > 0) {
				while(is.read(data) != -1);
			}
			is.close();
		} catch (Exception exception) {
			// Any failure, including a missing file, gives null; an empty file gives a zero-length
			// array instead.
			data = null;
		}
		return data;
	}
	
	@Override
	public byte[] readResource(String path) {
		if (path.startsWith("file:///android_asset/"))
			return readAsset(path);
		return readFile(path);
	}

	@Override
	public byte[] readResourceInDir(String path, String name) {
		return readFile(cacheDir + path + "_" + name);
	}

	@Override
	public boolean hasResource(String path, String name) {
		String newPath = cacheDir + path + "_" + name;
		File file = new File(newPath);
		return file.exists();
	}

}
