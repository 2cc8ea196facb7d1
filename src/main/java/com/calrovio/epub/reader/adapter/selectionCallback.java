/*
 * Plain fields that ThumbHolder inherits; its button, cancel and progress methods return them for
 * cells 2 and 3.
 */
package com.calrovio.epub.reader.adapter;

import android.view.View;

/**
 * Download controls of the third and fourth cell of a thumbnail row (cells 2 and 3): the button
 * that starts the download, the cancel button and the progress view.
 */
class selectionCallback {
	
	public View actionButton;
	public View cancelButton;
	public View progressView;
	
	public View tagButton;
	public View tagCancelButton;
	public View tagProgress;
}
