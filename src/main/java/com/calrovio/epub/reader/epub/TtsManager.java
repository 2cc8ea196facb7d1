/*
 * Speaks a page as a sequence of text segments using Android's TextToSpeech engine. The
 * constructor starts the engine, and the control methods do nothing until onInit succeeds and
 * applies the callback's settings. speakFrom parses page data into TtsText segments, chooses a
 * start segment from the highlight and queues it under an utterance id carrying its index.
 * TtsProgressListener then advances currentIndex one segment at a time. pause, resume, stop and
 * the adjusters change settings.state and report through TtsCallback.
 */
package com.calrovio.epub.reader.epub;

import android.content.Context;
import android.graphics.Rect;
import android.speech.tts.TextToSpeech;

import com.calrovio.epub.reader.epub.data.TtsText;
import com.calrovio.epub.reader.media.PlaybackState;
import com.calrovio.epub.reader.util.LocaleParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * TTS manager class
 * 
 * @see TtsText
 * @see TtsSettings
 * @see TtsCallback
 * 
 */
public final class TtsManager implements TextToSpeech.OnInitListener {
	private TextToSpeech.OnInitListener initListener = null;
	/**
	 * Read by TtsProgressListener; every use checks it for null.
	 */
	TtsCallback callback = null;
	private TextToSpeech tts = null;
	/**
	 * Set only by onInit; speakFrom, pause, resume, stop and the adjusters do nothing while it is
	 * false.
	 */
	private boolean ready = false;

	/**
	 * Set when stop() cuts off an utterance; TtsProgressListener then drops callbacks, and
	 * speakFrom returns early unless the state is STOPPED.
	 */
	boolean interrupted = false;

	/********************************************************************************
	 * Playback settings and state
	 ********************************************************************************/

	TtsSettings settings = null;

	int currentPage = 0;

	/**
	 * The value 3 makes line grouping compare horizontal extents and the start search compare top
	 * edges; other values use vertical extents and left edges.
	 */
	private int direction = 0;

	// position on the page from which speaking starts
	private Rect highlightRect = null;

	/********************************************************************************
	 * Text preparation
	 ********************************************************************************/

	int currentIndex = 0;
	/**
	 * TtsText list rebuilt by parseSegments; each element's index matches its utterance id suffix.
	 */
	ArrayList segments = new ArrayList();

	private float density;

	private static final String[] QUOTE_MARKS = {"“", "”", "‘", "’", "\"", "'", "》", "」", "』", ">" };
	private static final String[] PUNCTUATION = { ".", ":", "!", "?", ",", ";", ";" };
	

	public TtsManager(Context context, TextToSpeech.OnInitListener initListener, TtsCallback callback) {
		this.initListener = initListener;
		this.callback = callback;

		tts = new TextToSpeech(context, this);
		ready = false;

		density = context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Null or empty input yields an empty Rect; Rect.union skips empty rects and adopts the first
	 * non-empty one.
	 */
	@SuppressWarnings("unchecked")
	private Rect unionRects(ArrayList bounds) {
		Rect union = new Rect();

		if (bounds != null) {
			for (Rect r : (ArrayList<Rect>) bounds) {
				union.union(r);
			}
		}

		return union;
	}

	/**
	 * Parses Rect.flattenToString strings, skipping null or empty strings and rects that come out
	 * empty.
	 */
	private ArrayList parseRects(String[] strRects) {
		Rect rect = null;
		ArrayList rects = new ArrayList();

		if (strRects != null) {
			for (String strRect : strRects) {
				if (strRect != null && !strRect.isEmpty()) {
					rect = Rect.unflattenFromString(strRect);

					if (!rect.isEmpty()) {
						rects.add(rect);
					}
				}
			}
		}

		return rects;
	}

	/**
	 * Mutates newSettings in place: the locale falls back to the default locale, or English if
	 * that is unavailable, and pitch and rate are clamped to 0.1..2.0, so a rate of 3.5 becomes
	 * 2.0.
	 */
	private void applySettings(TtsSettings newSettings) {
		if (ready) {
			settings = newSettings;

			Locale defaultLocale = Locale.getDefault();

			if (!isLocaleAvailable(defaultLocale)) {
				defaultLocale = Locale.ENGLISH;
			}

			if (settings.locale == null || !isLocaleAvailable(settings.locale)) {
				settings.locale = defaultLocale;
			}

			if (settings.pitch < 0.1f) {
				settings.pitch = 0.1f;
			}
			else if (settings.pitch > 2.0f) {
				settings.pitch = 2.0f;
			}

			tts.setPitch(settings.pitch);

			if (settings.rate < 0.1f) {
				settings.rate = 0.1f;
			}
			else if (settings.rate > 2.0f) {
				settings.rate = 2.0f;
			}

			tts.setSpeechRate(settings.rate);
			settings.state = PlaybackState.STOPPED;
			interrupted = false;
		}
	}

	/**
	 * Records are split on the literal text \0E and lines on \0A. The first line holds
	 * colon-separated fields (0 is the type, 2 the locale, 4 the semicolon-separated rects); the
	 * second line is the text. NORMAL accumulates, CLOSER adds its text and then emits a segment,
	 * and BREAKER only emits what has accumulated.
	 */
	private void parseSegments(String segmentData) {
		if (segmentData != null && !segmentData.isEmpty()) {
			String[] segments = null;
			String[] params = null;
			String[] lines = null;
			SegmentType type = null;
			Locale locale = null;
			String text = null;
			ArrayList bounds = new ArrayList();

			this.segments.clear();

			segments = segmentData.split("\\\\0E");

			StringBuffer sb = new StringBuffer();
			// true while no text has been collected for the next segment
			boolean startNew = true;

			for (int i = 0; i < segments.length; i++) {
				lines = segments[i].split("\\\\0A");

				if (lines.length > 0) {
					params = lines[0].split(":");

					type = SegmentType.fromString(params[0]);

					if (type == SegmentType.BREAKER) {
						if (!startNew) {
							addSegment(locale, bounds, sb.toString());
							sb = new StringBuffer();
							bounds.clear();
							startNew = true;
						}

						continue;
					}

					if (lines.length == 1) {
						text = "";
					}
					else {
						text = new String(lines[1]);
					}

					// Blank records are skipped whole: their rects are dropped, and a blank CLOSER
					// does not close the segment.
					if (text.replaceAll("\\s+", "").isEmpty()) {
						continue;
					}

					sb = sb.append(text);

					// The segment's locale comes from its first record, otherwise from
					// settings.locale.
					if (startNew) {
						locale = LocaleParser.parseLocale(new String(params[2]));

						if (locale == null || !isLocaleAvailable(locale)) {
							locale = settings.locale;
						}

						startNew = false;
					}

					String[] temp = params[4].split(";");
					bounds.addAll(parseRects(temp));

					if (type == SegmentType.CLOSER) {
						if (!startNew) {
							addSegment(locale, bounds, sb.toString());
							sb = new StringBuffer();
							bounds.clear();
							startNew = true;
						}
					}
					else {
						continue;
					}
				}
			}
		}
	}
	
	
	private void addSegment(Locale locale, ArrayList bounds, String text) {
		ArrayList groupedBounds = groupRects(bounds);
		Rect union = unionRects(groupedBounds);
		String cleanStr = cleanText(text);

		TtsText ttsText = new TtsText(currentPage, direction, locale, groupedBounds, union, cleanStr);
		segments.add(ttsText);
	}


	/**
	 * With vertical extents, 0..20 (center 10) and 8..28 (center 18) share a line, since 20 >= 18
	 * and 0 <= 18; 0..20 and 15..35 (center 25) do not, because neither 20 >= 25 nor 10 >= 15
	 * holds.
	 */
	private boolean isOnSameLine(Rect rect, Rect rect2) {
		boolean overlap = false;
		int start;
		int center;
		int end;
		int start2;
		int center2;
		int end2;
		
		// direction 3 compares horizontal extents, others vertical extents
		if (direction == 3) {
			start = rect.left;
			center = rect.centerX();
			end = rect.right;
			start2 = rect2.left;
			center2 = rect2.centerX();
			end2 = rect2.right;
		}
		else {
			start = rect.top;
			center = rect.centerY();
			end = rect.bottom;
			start2 = rect2.top;
			center2 = rect2.centerY();
			end2 = rect2.bottom;
		}

		// the extents must overlap around their centers
		if (start <= end2 && end >= start2
				&& (end >= center2 || center >= start2)
				&& (start <= center2 || center <= end2)) {
			overlap = true;
		}

		return overlap;
	}

	/**
	 * Any other status, including a language-only match, counts as available.
	 */
	private boolean isLocaleAvailable(Locale locale) {
		int status = tts.isLanguageAvailable(locale);

		return status != TextToSpeech.LANG_MISSING_DATA
				&& status != TextToSpeech.LANG_NOT_SUPPORTED;
	}


	public boolean isReady() {
		return ready;
	}


	/**
	 * With readBrackets false, "Hi (aside)." becomes "Hi ": the brackets go first, which leaves
	 * the period last for stripQuoteMarks to remove.
	 */
	private String cleanText(String str) {
		str = stripBrackets(str);
		str = stripQuoteMarks(str);
		return replaceMiddleDots(str);
	}

	/**
	 * Merges consecutive rects on the same line and scales the results by the screen density
	 * @param rects
	 * @return
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private ArrayList groupRects(ArrayList rects) {
		// A null or empty list yields an empty result. Each
		// rect is compared with the previous rect, not with the group's union. Scaling truncates:
		// density 1.5 turns a left of 11 into 16.
		ArrayList groupedRects = new ArrayList();
		
		if (rects != null && !rects.isEmpty()) {
			Rect prevRect = null;
			Rect union = new Rect();
			ArrayList sameLineRects = new ArrayList();

			prevRect = (Rect) rects.get(0);
			sameLineRects.add(prevRect);

			for (int i = 1; i < rects.size(); i++) {
				Rect rect = (Rect) rects.get(i);

				if (isOnSameLine(prevRect, rect)) {
					sameLineRects.add(rect);
					prevRect = rect;

					continue;
				}
				
				// A rect on a new line closes the group: its union is scaled and stored. A fresh
				// Rect is then needed because groupedRects still references the stored one.
				for (Rect r : (ArrayList<Rect>) sameLineRects) {
					union.union(r);
				}

				union.left *= density;
				union.top *= density;
				union.right *= density;
				union.bottom *= density;

				groupedRects.add(union);
				union = new Rect();
				sameLineRects = new ArrayList();
				prevRect = rect;
				sameLineRects.add(rect);
			}
			
			// The final group is flushed here, so a single rect gives a one-element list.
			for (Rect r : (ArrayList<Rect>) sameLineRects) {
				union.union(r);
			}

			union.left *= density;
			union.top *= density;
			union.right *= density;
			union.bottom *= density;

			groupedRects.add(union);
		}

		return groupedRects;
	}


	/**
	 * Removes only the first (...) and only when no second '(' comes before the first ')': "a (b)
	 * c" becomes "a  c", while "a (b (c) d)" is unchanged.
	 */
	private String stripBrackets(String str) {
		if (!settings.readBrackets) {
			int pos = 0;
			int open = str.indexOf('(');
			int close = str.indexOf(')');

			if (open >= 0 && close >= 0 && close >= open) {
				pos = str.indexOf('(', open + 1);

				if (pos < 0 || pos >= close) {
					StringBuffer sb = new StringBuffer(str);

					sb = sb.replace(open, close + 1, "");
					str = sb.toString();
				}
			}
		}

		return str;
	}


	/**
	 * Quote marks with non-space characters on both sides are deleted, so "don't" becomes "dont"
	 * while "'hi'" keeps both.
	 */
	private String stripQuoteMarks(String str) {
		StringBuffer sb = new StringBuffer(str);
		int strLen = str.length();

		for (String quote : QUOTE_MARKS) {
			for (int i = strLen; i >= 0; i--) {
				i = sb.lastIndexOf(quote, i);

				if (i < 0) {
					break;
				}

				int j = i - 1;
				int k = i + 1;

				// remove quote marks that sit inside a word
				if (j >= 0 && sb.charAt(j) != ' ' 
						&& k < strLen && sb.charAt(k) != ' ') {
					sb = sb.deleteCharAt(i);
					strLen = sb.length();
				}
			}
		}

		// Each mark is tried once, in array order: "Hi?." loses "." and then "?", but "Hi.?" keeps
		// its ".".
		for (String punctuationMark : PUNCTUATION) {
			strLen = sb.length();
			int i = sb.lastIndexOf(punctuationMark);

			// strip punctuation marks from
			// the end of strings only
			if (i >= 0 && i == strLen - 1) {
				sb = sb.deleteCharAt(i);
				strLen = sb.length();
			}
		}

		return sb.toString();
	}


	// Replaces middle dots (·) between words with spaces
	private String replaceMiddleDots(String str) {
		StringBuffer sb = new StringBuffer(str);
		int strLen = str.length();

		for (int i = strLen; i >= 0; i--) {
			i = sb.lastIndexOf("·", i);

			if (i < 0) {
				break;
			}

			int j = i - 1;
			int k = i + 1;

			// "a·b" becomes "a b"; a dot at either end of the string or beside a space stays.
			if (j >= 0 && sb.charAt(j) != ' ' 
					&& k < strLen && sb.charAt(k) != ' ') {
				sb = sb.replace(i, k, " ");
				strLen = sb.length();
			}
		}

		return sb.toString();
	}


	/**
	 * currentIndex must be a valid index; the id "GD_TTS_" plus that index lets
	 * TtsProgressListener find this segment and queue the next.
	 */
	final void speakCurrent() {
		TtsText ttsText = (TtsText) segments.get(currentIndex);
		tts.setLanguage(ttsText.locale);
		
		HashMap<String, String> ttsParams = new HashMap<String, String>();
		ttsParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "GD_TTS_" + currentIndex);

		tts.speak(ttsText.text, TextToSpeech.QUEUE_ADD, ttsParams);
		tts.playSilence(0, TextToSpeech.QUEUE_ADD, null);
	}


	/**
	 * With no highlight the start is segment 0. Otherwise it is the first segment whose bounds
	 * start at or after the highlight's left edge (top edge when direction is 3). Returns false
	 * only when no segment qualifies.
	 */
	private boolean findStartSegment() {
		currentIndex = 0;
		
		if (highlightRect != null) {
			boolean found = false;
			int size = segments.size();

			for (int i = 0; i < size; i++) {
				TtsText ttsText = (TtsText) segments.get(i);

				if (direction != 3) {
					found = (highlightRect.left <= ttsText.bounds.left);
				}
				else {
					found = (highlightRect.top <= ttsText.bounds.top);
				}

				if (found) {
					currentIndex = i;
					break;
				}
			}

			if (!found) {
				return false;
			}
		}
		
		return true;
	}


	/**
	 * From STOPPED it clears interrupted and calls onStopRequested. When PAUSED it prepares the
	 * segments and start index without speaking, so resume() starts there. The move to PLAYING
	 * happens only when a callback is set.
	 */
	public void speakFrom(int page, int dir, Rect highlight, String text) {
		if (ready) {
			boolean stopped = (settings.state == PlaybackState.STOPPED);

			if (stopped) {
				interrupted = false;

				if (callback != null) {
					callback.onStopRequested();
				}
			}
			else if (interrupted) {
				return;
			}

			currentPage = page;
			direction = dir;
			highlightRect = highlight;

			parseSegments(text);

			if (findStartSegment()) {
				if (settings.state != PlaybackState.PAUSED) {
					speakCurrent();

					if (callback != null) {
						callback.onPageStart(currentPage);
	
						if (stopped) {
							settings.state = PlaybackState.PLAYING;
							callback.onSettingsChanged(settings);
						}
					}
				}
			}
			else if (callback != null) {
				callback.onPageEnd(currentPage);
			}
		}
	}

	/**
	 * Steps by 0.1 and does nothing at a bound. While speaking, the state is PAUSED across stop()
	 * and the re-speak, so TtsProgressListener.onDone ignores completions during that window; the
	 * segment then restarts at the new pitch.
	 */
	public void adjustPitch(boolean up) {
		if (ready) {
			if (up) {
				if (settings.pitch >= 2.0f) {
					return;
				}

				settings.pitch += 0.1f;
			}
			else {
				if (settings.pitch <= 0.1f) {
					return;
				}

				settings.pitch -= 0.1f;
			}

			tts.setPitch(settings.pitch);

			if (tts.isSpeaking()) {
				settings.state = PlaybackState.PAUSED;
				tts.stop();
				speakCurrent();
				settings.state = PlaybackState.PLAYING;
			}
			
			if (callback != null) {
				callback.onSettingsChanged(settings);
			}
		}
	}


	/**
	 * Same stepping and restart as adjustPitch, applied to the rate.
	 */
	public void adjustSpeed(boolean speedUp) {
		if (ready) {
			if (speedUp) {
				if (settings.rate >= 2.0f) {
					return;
				}

				settings.rate += 0.1f;
			}
			else {
				if (settings.rate <= 0.1f) {
					return;
				}

				settings.rate -= 0.1f;
			}

			tts.setSpeechRate(settings.rate);

			if (tts.isSpeaking()) {
				settings.state = PlaybackState.PAUSED;
				tts.stop();
				speakCurrent();
				settings.state = PlaybackState.PLAYING;
			}

			if (callback != null) {
				callback.onSettingsChanged(settings);
			}
		}
	}


	/**
	 * True unless STOPPED, so PAUSED counts as speaking.
	 */
	public boolean isSpeaking() {
		return ready && settings.state != PlaybackState.STOPPED;
	}


	public TtsSettings getSettings() {
		return settings;
	}


	/**
	 * currentIndex is kept, so resume() repeats the interrupted segment from its start.
	 */
	public void pause() {
		if (ready && settings.state == PlaybackState.PLAYING) {
			settings.state = PlaybackState.PAUSED;

			if (tts.isSpeaking()) {
				tts.stop();
			}

			if (callback != null) {
				callback.onSettingsChanged(settings);
			}
		}
	}


	public void resume() {
		if (ready && settings.state == PlaybackState.PAUSED) {
			speakCurrent();
			settings.state = PlaybackState.PLAYING;

			if (callback != null) {
				callback.onSettingsChanged(settings);
			}
		}
	}


	/**
	 * interrupted is set only if an utterance was cut off; the state becomes STOPPED only when a
	 * callback is set.
	 */
	public void stop() {
		if (ready) {
			if (tts.isSpeaking()) {
				tts.stop();
				interrupted = true;
			}

			boolean speaking = (settings.state != PlaybackState.STOPPED);

			if (callback != null) {
				callback.onPlaybackHalted();

				if (speaking) {
					settings.state = PlaybackState.STOPPED;
					
					callback.onSettingsChanged(settings);
				}
			}
		}
	}


	public void shutdown() {
		if (ready) {
			stop();
			tts.shutdown();
		}
	}


	/**
	 * Restores pitch and rate to 1.0, restarting the current segment as adjustPitch does.
	 */
	public void resetRate() {
		if (ready) {
			settings.pitch = 1.0f;
			tts.setPitch(1.0f);

			settings.rate = 1.0f;
			tts.setSpeechRate(1.0f);

			if (tts.isSpeaking()) {
				settings.state = PlaybackState.PAUSED;
				tts.stop();
				speakCurrent();
				settings.state = PlaybackState.PLAYING;
			}
			
			if (callback != null) {
				callback.onSettingsChanged(settings);
			}
		}
	}
	

	/**
	 * On success, installs the progress listener and applies the callback's settings, or defaults
	 * with pitch and rate 1.0; initListener receives the status only once.
	 */
	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			ready = true;
			tts.setOnUtteranceProgressListener(new TtsProgressListener(this));

			if (callback != null) {
				applySettings(callback.getSettings());
			}
			else {
				applySettings(new TtsSettings(null, false, 1.0f, 1.0f));
			}
		} 
		else if (status == TextToSpeech.ERROR) {
			ready = false;
		}

		if (initListener != null) {
			initListener.onInit(status);
			initListener = null;
		}
	}
}
