/*
 * When a reflow media layer's video is ready, stores the player and sets the video seek bar's
 * range to the duration, starting at 0. It then resizes the video controller to the width the
 * video takes when fitted inside the video view.
 */
package com.calrovio.epub.reader.media;

import android.media.MediaPlayer;
import android.widget.FrameLayout;

import com.calrovio.epub.reader.util.ReaderUtil;

class VideoPreparedListener2 implements MediaPlayer.OnPreparedListener {
	final ReflowMediaLayer layer;

	VideoPreparedListener2(ReflowMediaLayer layer) {
		this.layer = layer;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		layer.videoPlayer = mp;
		layer.videoSeekBar.setMax(layer.videoView.getDuration());
		layer.videoSeekBar.setProgress(0);

		//videoSize
		int vcWidth  = layer.videoView.getWidth();
		int vcHeight = layer.videoView.getHeight();
		int vlWidth  = mp.getVideoWidth();
		int vlHeight = mp.getVideoHeight();
		// Resizing is skipped when any size is 0, which also avoids dividing by zero.
		if (vlWidth > 0 && vlHeight > 0 && vcWidth > 0 && vcHeight > 0) {
			// The smaller ratio fits the whole video inside the view. For example, 640x360 in a
			// 1280x1000 view gives min(2.0, 2.78) = 2.0, so the controller becomes 1280 wide.
			float resizeRate = Math.min(vcWidth / (float) vlWidth, vcHeight / (float) vlHeight);
			vlWidth = ReaderUtil.parseRoundedInt("" + (vlWidth * resizeRate));
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)layer.videoController.getLayoutParams();
			lp.width = vlWidth;
			layer.videoController.setLayoutParams(lp);
		}
	}
}
