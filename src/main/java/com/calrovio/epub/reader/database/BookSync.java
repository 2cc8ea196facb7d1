package com.calrovio.epub.reader.database;

/**
 * Source of the reading data that StoreApi.requestNewContent uploads to the store.
 */
public interface BookSync {

	/**
	 * Returns the sync request body for everything not yet sent, or "" when there is nothing to
	 * upload.
	 */
	String getSyncData();
}
