/*
 * Runnable that places a LinearLayout just above a given top coordinate within a PenLayer, shifts
 * it by page or offset, then makes it visible. It reads the layout's current width and height, so
 * its offsets are meaningful only after the layout has been measured.
 */
package com.calrovio.epub.reader.highlight;

import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import com.calrovio.epub.reader.database.PreferenceStore;

class LayoutPositionTask implements Runnable {

	final LinearLayout layout;

	final int top;

	final PenLayer layer;

	LayoutPositionTask(final PenLayer penLayer, final LinearLayout layout, final int top) {
		super();
		this.layer = penLayer;
		this.layout = layout;
		this.top = top;
	}

	public void run() {
		// The layout's params must be PositionedLayoutParams, or this cast throws.
		final PositionedLayoutParams params = (PositionedLayoutParams) layout.getLayoutParams();
		final int height = (int) (layout.getHeight() * 0.9230769f);
		int newTop = top - height;
		if(PreferenceStore.getPageConfig(layer.context) != 4&&newTop <= 0){
			newTop = 0;
		}
		if (PreferenceStore.getPageConfig(layer.context) == 4 && layer.writingMode != 3) {
			if (layer.writingMode == 3) {
				params.offsetX = layer.viewWidth - layout.getWidth() + layer.offsetX;
				params.offsetY = newTop;
			} else {
				params.offsetX = layer.viewWidth - layout.getWidth();
				params.offsetY = newTop + layer.offsetY;
			}
		} else if (layer.writingMode == 3) {
			params.offsetX = layer.viewWidth - layout.getWidth();
			params.offsetY = newTop + layer.viewHeight * (layer.pageNumber - 1);
		} else {
			// Each page before the current one shifts x by a full viewWidth: viewWidth 1000,
			// layout width 200 and pageNumber 3 give 800 + 2000 = 2800.
			params.offsetX = layer.viewWidth - layout.getWidth() + layer.viewWidth * (layer.pageNumber - 1);
			params.offsetY = newTop;
		}
		params.width = LayoutParams.WRAP_CONTENT;
		params.height = LayoutParams.WRAP_CONTENT;

		layout.setLayoutParams(params);
		layout.setVisibility(View.VISIBLE);
	}
}
