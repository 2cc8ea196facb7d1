/*
 * Holds the locale, bracket-reading flag, pitch, rate and playback state that TtsManager reads,
 * clamps and mutates in place; the state starts as NONE.
 */
package com.calrovio.epub.reader.epub;

import com.calrovio.epub.reader.media.PlaybackState;

import java.util.Locale;

/**
 * TTS settings
 *
 */
public final class TtsSettings {
	Locale locale;
	boolean readBrackets;
	float pitch;
	float rate;
	
	PlaybackState state;


	public TtsSettings(Locale locale, boolean readBrackets, float pitch, float rate) {
		this.locale = locale;
		this.readBrackets = readBrackets;
		this.pitch = pitch;
		this.rate = rate;
		this.state = PlaybackState.NONE;
	}
	
	
	public float getPitch() {
		return pitch;
	}

	
	public float getRate() {
		return rate;
	}

	
	public PlaybackState getState() {
		return state;
	}
}
