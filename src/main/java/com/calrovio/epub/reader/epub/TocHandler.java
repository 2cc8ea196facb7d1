/*
 * Handler that maps message codes to TocList loads: 1 table of contents, 2 bookmarks, 4 memos, 5
 * images, 6 tables. Code 3 and any other code are ignored.
 */
package com.calrovio.epub.reader.epub;

import android.annotation.SuppressLint;
import android.os.Message;

import com.calrovio.epub.reader.custom.DelayedHandler;

/**
 * Toc handler, used to load the list contents.
 * <p>
 * 목차 핸들러.
 * 
 * 
 */
@SuppressLint("HandlerLeak")
class TocHandler extends DelayedHandler {

	final TocList toc;

	TocHandler(TocList tocList) {
		this.toc = tocList;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			toc.loadToc();
			break;
		case 2:
			toc.loadBookMarks();
			break;
		case 4:
			toc.loadMemos();
			break;
		case 5:
			toc.loadImages();
			break;
		case 6:
			toc.loadTables();
			break;
		default:
			break;
		}
	}
}
