/*
 * When the fullscreen video is prepared, sets the seek bar range to its duration in milliseconds
 * and resizes the controller to the width the video takes after fit-to-view scaling.
 */
package com.calrovio.epub.reader.media;

import android.media.MediaPlayer;
import android.widget.FrameLayout;

import com.calrovio.epub.reader.util.ReaderUtil;

class VideoPreparedListener implements MediaPlayer.OnPreparedListener
{
	final VideoFullscreen owner;
	
	VideoPreparedListener(VideoFullscreen owner)
	{
		this.owner = owner;
	}
	
	public void onPrepared(MediaPlayer mp)
	{
		owner.seekBar.setMax(owner.videoView.getDuration());
		owner.seekBar.setProgress(0);	
		
		int ih = owner.videoView.getWidth();
		int iv = owner.videoView.getHeight();
		int h = mp.getVideoWidth();
		int v = mp.getVideoHeight();
		
		if (   h > 0 
				&& v > 0
				&& ih > 0
				&& iv > 0)
		{
			// The fit scale keeps the aspect ratio: a 1080x600 view and 1920x1080 video give
			// min(0.5625, 0.556) = 0.556, so the width is about 1067; any zero size skips the
			// resize.
			float scaleWith = Math.min(
		      ih / (float)h,
		      iv / (float)v);
			  
			h = ReaderUtil.parseRoundedInt("" + scaleWith * h);
					
			FrameLayout.LayoutParams lp = 
				(FrameLayout.LayoutParams)owner.controller.getLayoutParams();
				
			lp.width = h;
					
			owner.controller.setLayoutParams(lp);
		}
	}
}
