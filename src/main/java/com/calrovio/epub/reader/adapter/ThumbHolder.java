/*
 * Holds the views of one thumbnail row: arrays of per-cell views sized BookThumbAdapter.MAX_CELLS,
 * plus a button, a cancel view and a progress view for each of six cells. button, cancel and
 * progress map a cell index to the matching view. They take cells 2 and 3 from the fields
 * inherited from selectionCallback, so callers can handle a cell by its index alone.
 */
package com.calrovio.epub.reader.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Caches a thumbnail row's child views so recycled rows skip findViewById. A row holds up to
 * BookThumbAdapter.MAX_CELLS cells; the download controls of cells 0, 1, 4 and 5 are named here
 * (read, share, download, delete), those of cells 2 and 3 in selectionCallback.
 */
class ThumbHolder extends selectionCallback {
	final BookThumbAdapter owner;
	
	ThumbHolder(BookThumbAdapter owner)
	{
		this.owner = owner;
	}
	
	public View readButton;
	public View readCancel;
	public View readProgress;
	
	public View shareButton;
	public View shareCancel;
	public View shareProgress;
	
	public View downloadButton;
	public View downloadCancel;
	public View downloadProgress;
	
	public View deleteButton;
	public View deleteCancel;
	public View deleteProgress;
	
	/** Per cell: the cell, its spacer, cover frame, cover, title and select button */
	public LinearLayout[] cells = new LinearLayout[BookThumbAdapter.MAX_CELLS];
	public LinearLayout[] spaces = new LinearLayout[BookThumbAdapter.MAX_CELLS];
	public ImageView[] frames = new ImageView[BookThumbAdapter.MAX_CELLS];
	public ImageView[] covers = new ImageView[BookThumbAdapter.MAX_CELLS];
	public TextView[] titles = new TextView[BookThumbAdapter.MAX_CELLS];
	public ImageView[] selectButtons = new ImageView[BookThumbAdapter.MAX_CELLS];
	
	public LinearLayout shelfContents;
	public LinearLayout shelfFooter;
	
	/** The download button of a cell. */
	View button(int cell) {
		// Indexes 0 to 4 pick their own views; any other index, whether 5, larger or negative,
		// falls through to the delete set. cancel and progress use the same mapping.
		switch (cell) {
			case 0: return readButton;
			case 1: return shareButton;
			case 2: return actionButton;
			case 3: return tagButton;
			case 4: return downloadButton;
			default: return deleteButton;
		}
	}
	
	/** The cancel button of a cell. */
	View cancel(int cell) {
		switch (cell) {
			case 0: return readCancel;
			case 1: return shareCancel;
			case 2: return cancelButton;
			case 3: return tagCancelButton;
			case 4: return downloadCancel;
			default: return deleteCancel;
		}
	}
	
	/** The download progress view of a cell. */
	View progress(int cell) {
		switch (cell) {
			case 0: return readProgress;
			case 1: return shareProgress;
			case 2: return progressView;
			case 3: return tagProgress;
			case 4: return downloadProgress;
			default: return deleteProgress;
		}
	}
}
