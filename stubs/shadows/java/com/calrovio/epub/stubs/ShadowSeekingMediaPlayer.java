/*
 * Robolectric's MediaPlayer shadow, whose seekTo also sets the current position right after
 * delegating.
 */
package com.calrovio.epub.stubs;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Stands in for a device's MediaPlayer where Robolectric's differs: after seekTo a device reports
 * the new position at once (the media code's playback threads read it right after seeking), while
 * Robolectric's player keeps the old one until the seek completes on the main looper. Everything
 * else is Robolectric's player.
 */
@Implements(MediaPlayer.class)
public class ShadowSeekingMediaPlayer extends ShadowMediaPlayer {

	@Implementation
	@Override
	protected void seekTo(long msec, int mode) {
		super.seekTo(msec, mode);
		setCurrentPosition((int) msec);
	}
}
