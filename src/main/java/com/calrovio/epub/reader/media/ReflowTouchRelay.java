/*
 * In edit mode a down press is handed to the layer's viewTouched with its coordinates; false is
 * returned either way, so the touch is not consumed.
 */
package com.calrovio.epub.reader.media;

import android.view.MotionEvent;
import android.view.View;

import com.calrovio.epub.reader.config.ReaderFlags;

class ReflowTouchRelay implements View.OnTouchListener {
	final ReflowMediaLayer layer;

	ReflowTouchRelay(ReflowMediaLayer layer) {
		this.layer = layer;
	}

	@Override
	public boolean onTouch(View view, MotionEvent motion) {
		if ((motion.getAction() == MotionEvent.ACTION_DOWN)
				&& (ReaderFlags.editMode))
			this.layer.viewTouched(view, motion.getX(),
					motion.getY());
		return false;
	}
}
