/*
 * Opens a book from a callback file source and later reads it, keeping the stream and path in
 * static fields that both calls share. open must run first: it builds the FileStream, records the
 * path, switches AppConfig2 to callback resource loading with sync on, and passes the stream to
 * ReaderApi. readPage then hands that stream to the data provider and opens the book at the saved
 * position.
 */
package com.calrovio.epub.lib.stream;

import android.content.Context;

import com.calrovio.epub.lib.LibraryInfo;
import com.calrovio.epub.lib.callbacks.FileSource;
import com.calrovio.epub.lib.settings.PageStyle;
import com.calrovio.epub.lib.settings.SavedState;
import com.calrovio.epub.lib.state.ReaderApi;
import com.calrovio.epub.lib.types.ResourceLoader;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.util.InternalEPubDataProvider;

public class BookStreamer {
	
	private static FileStream loader = null;
	private static String bookPath = "";
	
	public static int readPage(Context context, String mimeInfo, SavedState state) {
		if(bookPath != null && bookPath.length() > 0) {
			InternalEPubDataProvider.getInstance().openEpub(loader);
			return ReaderApi.openBook(context, bookPath, mimeInfo, state.position, state.pageCount, state.lastHref, state.superState);
		} 
		// With no path recorded by open, nothing is opened and the library version number is
		// returned instead.
		return LibraryInfo.getVersion();
	}

	public static void open(Context context, String bookName, FileSource fileSource, PageStyle style) {
		loader = new FileStream(fileSource);
		bookPath = bookName;
		AppConfig2.resourceLoader = ResourceLoader.EPUB_CALLBACK;
		AppConfig2.syncEnabled = true;
		ReaderApi.openCallbackBook(context, bookName, loader, style);
	}
}
