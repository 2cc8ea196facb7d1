/*
 * When edit mode is on, each ACTION_DOWN position goes to the layer's viewTouched. Returning false
 * lets the view handle the touch as usual.
 */
package com.calrovio.epub.reader.media;

import android.view.MotionEvent;
import android.view.View;

import com.calrovio.epub.reader.config.ReaderFlags;

class ThirdTouchListener implements View.OnTouchListener {
	final ReflowMediaLayer layer;

	ThirdTouchListener(ReflowMediaLayer layer) {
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
