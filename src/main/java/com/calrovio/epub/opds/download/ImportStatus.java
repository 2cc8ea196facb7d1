/*
 * Stages and outcomes of a book import, sent as ordinal() in Message.what, so reordering the
 * constants changes every code.
 */
package com.calrovio.epub.opds.download;

public enum ImportStatus {
	UNKNOWN,
	TASK_STARTED,
	INVALID_FILE_EXT,
	ALREADY_IMPORTED,
	SAVE_ATTACHED_FILE_FIRST,
	DOWNLOAD_BOOK_STARTED,
	DOWNLOAD_BOOK_FAILED,
	DOWNLOADING_BOOK,
	DOWNLOAD_BOOK_FINISHED,
	IMPORT_BOOK_STARTED,
	NO_SDCARD_PERMISSION,
	MAKE_EPUB_PKG_FOLDER_FAILED,
	UNZIP_FAILED,
	DRM_NOT_ALLOWED,
	TASK_FINISHED;
}
