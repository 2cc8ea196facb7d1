/*
 * While edit mode is on, passes each ACTION_DOWN position to the layer's viewTouched. It returns
 * false so the touch still reaches the view.
 */
package com.calrovio.epub.reader.media;

import android.view.MotionEvent;
import android.view.View;

import com.calrovio.epub.reader.config.ReaderFlags;

class SecondTouchListener implements View.OnTouchListener {
	final ReflowMediaLayer layer;

	SecondTouchListener(ReflowMediaLayer layer) {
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
