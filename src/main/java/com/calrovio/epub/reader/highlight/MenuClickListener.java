/*
 * Click listener fixed to one row and column; each click passes them, with the layer's
 * highlightText, to memoIconListener.
 */
package com.calrovio.epub.reader.highlight;

import android.view.View;

class MenuClickListener implements View.OnClickListener {

	final PenLayer layer;
	final int row, column;

	MenuClickListener(final PenLayer penLayer, final int row, final int column) {
		this.layer = penLayer;
		this.row = row;
		this.column = column;
	}

	public void onClick(final View view) {
		this.layer.memoIconListener.onAction(row, column, layer.highlightText);
	}

}
