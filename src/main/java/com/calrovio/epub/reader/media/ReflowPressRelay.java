/*
 * Passes a down press on to the layer's viewTouched only in edit mode; returning false in every
 * case leaves the event for other handlers.
 */
package com.calrovio.epub.reader.media;

import android.view.MotionEvent;
import android.view.View;

import com.calrovio.epub.reader.config.ReaderFlags;

class ReflowPressRelay implements View.OnTouchListener {
	final ReflowMediaLayer layer;

	ReflowPressRelay(ReflowMediaLayer layer) {
		this.layer = layer;
	}

	@Override
	public boolean onTouch(View view, MotionEvent motion) {
		if ((motion.getAction() == MotionEvent.ACTION_DOWN)
				&& ReaderFlags.editMode)
			this.layer.viewTouched(view, motion.getX(),
					motion.getY());
		return false;
	}
}
