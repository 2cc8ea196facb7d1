/*
 * Runs one download on the loader's pool thread. It sends empty message 0 to the loader's handler
 * only when downloadBitmap returns a bitmap, and sends nothing on failure.
 */
package com.calrovio.epub.store.cover;

import android.graphics.Bitmap;

class ThumbnailTask implements Runnable {
	final ThumbnailLoader loader;
	
	ThumbnailRequest request;

	ThumbnailTask(ThumbnailLoader loader, ThumbnailRequest request) {
		this.loader = loader;
		this.request = request;
	}
	
	@Override
	public void run() {
		Bitmap bitmap = null;
		bitmap = loader.downloadBitmap(request.thumbUrl, request.bookId);

		if (bitmap != null) {
			loader.handler.sendEmptyMessage(0);
		}
	}
}
