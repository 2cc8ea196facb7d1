/*
 * Enumerates the four playback states: none, playing, paused and stopped.
 */
package com.calrovio.epub.reader.media;

/**
 * 播放状态
 * 
 * 
 */
public enum PlaybackState {
	NONE, PLAYING, PAUSED, STOPPED,
}
