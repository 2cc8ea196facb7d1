/*
 * Passes the position of each ACTION_DOWN to the layer's viewTouched, but only while edit mode is
 * on. It returns false in every case, so the view still gets the event.
 */
package com.calrovio.epub.reader.media;

import android.view.MotionEvent;
import android.view.View;

import com.calrovio.epub.reader.config.ReaderFlags;

class FirstTouchListener implements View.OnTouchListener {
	final ReflowMediaLayer layer;

	FirstTouchListener(ReflowMediaLayer layer) {
		this.layer = layer;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (ReaderFlags.editMode) {
				layer.viewTouched(v, event.getX(),  event.getY());
			}
		}
		return false;
	}
}
