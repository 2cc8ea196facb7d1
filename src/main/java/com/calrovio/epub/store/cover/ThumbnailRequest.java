/*
 * Holds the loader, thumbnail path and bookId for one queued download, passed unchanged to
 * ThumbnailTask.
 */
package com.calrovio.epub.store.cover;

class ThumbnailRequest {
	final ThumbnailLoader loader;
	public String thumbUrl;
	public String bookId;

	public ThumbnailRequest(ThumbnailLoader loader, final String thumbUrl, final String bookId) {
		this.loader = loader;
		this.thumbUrl = thumbUrl;
		this.bookId = bookId;
	}	
}
