/*
 * Toggles video from the play button: a selected button is treated as playing, so a click pauses,
 * otherwise it starts; clicks are ignored while disabled or in edit mode.
 */
package com.calrovio.epub.reader.media;

import android.view.View;

import com.calrovio.epub.reader.config.ReaderFlags;

class ReflowPlayClickListener implements View.OnClickListener {
	final ReflowMediaLayer layer;

	ReflowPlayClickListener(ReflowMediaLayer layer) {
		this.layer = layer;
	}

	@Override
	public void onClick(View view) {
		if ((this.layer.disabled) || (ReaderFlags.editMode))
			return;
		if (view.isSelected()) {
			this.layer.pauseVideo();
		} else {
			this.layer.startVideo();
		}
	}
}
