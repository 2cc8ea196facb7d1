/*
 * Receives utterance progress from the TextToSpeech engine and drives TtsManager's
 * segment-by-segment playback. Ids of the form GD_TTS_<n> map back to indexes into the owner's
 * segments. onStart reports a segment's start; onDone reports its end and then speaks the next
 * segment or, after the last one, reports the page end. Callbacks are ignored while the owner is
 * interrupted, and onDone also ignores them while paused.
 */
package com.calrovio.epub.reader.epub;

import android.speech.tts.UtteranceProgressListener;

import com.calrovio.epub.reader.epub.data.TtsText;
import com.calrovio.epub.reader.media.PlaybackState;

/**
 * Text-to-speech utterance callbacks
 * 
 * @see UtteranceProgressListener
 *
 */
class TtsProgressListener extends UtteranceProgressListener {
	final TtsManager owner;
	
	TtsProgressListener(TtsManager owner) {
		super();
		this.owner = owner;
	}
	

	/**
	 * Returns -1 for foreign ids or out-of-range indexes, so GD_TTS_5 with three segments gives
	 * -1.
	 */
	private int parseSegmentIndex(String utteranceId) {
		int index = -1;
		
		if (utteranceId.startsWith("GD_TTS_")) {
			index = Integer.parseInt(utteranceId.replace("GD_TTS_", ""));
			
			if (index < 0 || index >= owner.segments.size()) {
				index = -1;
			}
		}
		
		return index;
	}
	
	
	@Override
	public void onDone(String utteranceId) {
		int index = parseSegmentIndex(utteranceId);
		
		if (index == -1 || owner.callback == null 
				|| owner.interrupted || owner.settings.state == PlaybackState.PAUSED) {
			return;
		}
		
		TtsText currentSegment = (TtsText) owner.segments.get(index);
		owner.callback.onSegmentEnd(currentSegment);
		
		int next = index + 1;
		
		if (next < owner.segments.size()) {
			owner.currentIndex = next;
			owner.speakCurrent();
		}
		else {
			owner.callback.onPageEnd(owner.currentPage);
		}
	}


	@Override
	public void onError(String utteranceId) {
	}


	@Override
	public void onStart(String utteranceId) {
		int index = parseSegmentIndex(utteranceId);
		
		if (index == -1 || owner.callback == null || owner.interrupted) {
			return;
		}
		
		TtsText currentSegment = (TtsText) owner.segments.get(index);
		owner.callback.onSegmentStart(currentSegment);
	}
}
