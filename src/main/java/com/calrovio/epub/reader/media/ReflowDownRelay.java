/*
 * Forwards a down press to the layer's viewTouched only while ReaderFlags.editMode is set, and
 * always returns false so the touch keeps reaching the view's normal handling.
 */
package com.calrovio.epub.reader.media;

import android.view.MotionEvent;
import android.view.View;

import com.calrovio.epub.reader.config.ReaderFlags;

class ReflowDownRelay implements View.OnTouchListener {
	final ReflowMediaLayer layer;

	ReflowDownRelay(ReflowMediaLayer layer) {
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
