package com.calrovio.epub.reader.custom;

/** 
 * A callback interface for notifying the receiver that an asynchronous
 * task is ready.
 */
public interface ReadyListener {
	/**
	 * Called when the async task has notified that the result is ready.
	 */
	public void onReady();
}
