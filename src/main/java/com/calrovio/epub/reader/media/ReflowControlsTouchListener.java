/*
 * Handles touches on the layer's media controls. A down press in edit mode goes to viewTouched.
 * Any other event refreshes the web view, unless the page-config check returns early. A down press
 * outside edit mode also flips the video controller between VISIBLE and GONE and calls
 * scheduleHideMessage(0). Returning false leaves every event unconsumed.
 */
package com.calrovio.epub.reader.media;

import android.view.MotionEvent;
import android.view.View;

import com.calrovio.epub.reader.config.ReaderFlags;
import com.calrovio.epub.reader.database.PreferenceStore;

class ReflowControlsTouchListener implements View.OnTouchListener {
	final ReflowMediaLayer layer;

	ReflowControlsTouchListener(ReflowMediaLayer layer) {
		this.layer = layer;
	}

	@Override
	public boolean onTouch(View view, MotionEvent motion) {
		if ((motion.getAction() == MotionEvent.ACTION_DOWN)
				&& ReaderFlags.editMode)
			this.layer.viewTouched(view, motion.getX(),
					motion.getY());
		else {
			// page config 4 ignores touches unless the display mode is 3
			if (PreferenceStore.getPageConfig(this.layer.context) == 4
					&& this.layer.layoutType != 3) {
				return false;
			}
			if (motion.getAction() == MotionEvent.ACTION_DOWN) {
				if (this.layer.videoController.getVisibility() == View.VISIBLE)
					this.layer.videoController.setVisibility(View.GONE);
				else
					this.layer.videoController.setVisibility(View.VISIBLE);
				this.layer.scheduleHideMessage(0);
			}
			this.layer.refreshWebView();
		}
		return false;
	}
}
