package com.calrovio.epub.reader.media;

import android.view.MotionEvent;
import android.view.View;

import com.calrovio.epub.reader.common.ReaderFlags;
import com.calrovio.epub.reader.database.PreferenceStore;

class ReflowControlsTouchListener implements View.OnTouchListener {
	final ReflowMediaLayer layer;

	ReflowControlsTouchListener(ReflowMediaLayer layer) {
		this.layer = layer;
	}

	@Override
	public boolean onTouch(View view, MotionEvent motion) {
		// In selection mode a down event goes to the layer's touch handling instead of toggling
		// the controls.
		if ((motion.getAction() == MotionEvent.ACTION_DOWN)
				&& ReaderFlags.selectionMode)
			ReflowMediaLayer.onTouchDown(this.layer, view, motion.getX(),
					motion.getY());
		else {
			// page config 4 ignores touches unless the display mode is 3
			if (PreferenceStore.getPageConfig(this.layer.context) == 4
					&& this.layer.displayMode != 3) {
				return false;
			}
			// Each down event flips the controls' visibility and restarts the hide timer.
			if (motion.getAction() == MotionEvent.ACTION_DOWN) {
				if (this.layer.controlsLayout.getVisibility() == View.VISIBLE)
					this.layer.controlsLayout.setVisibility(View.GONE);
				else
					this.layer.controlsLayout.setVisibility(View.VISIBLE);
				this.layer.scheduleControlsHide(0);
			}
			this.layer.resetControlsTimer();
		}
		// Never consumes the event, so the view's own touch handling still runs.
		return false;
	}
}
