/*
 * TextToSpeech init listener created for each speak request. On success it passes the stored
 * values, bounds and text to the activity's TTS manager. On an error it starts the system
 * voice-data check, so that BaseTtsActivity.onActivityResult can offer installation.
 */
package com.calrovio.epub.reader.epub;

import android.content.Intent;
import android.graphics.Rect;
import android.speech.tts.TextToSpeech;

class SpeakOnInitListener implements TextToSpeech.OnInitListener {

	/**
	 * BaseTtsActivity.speak fills this field and startY with its action and id arguments.
	 */
	final int startX;
	final int startY;
	final Rect bounds;
	final String text;
	final BaseTtsActivity activity;

	SpeakOnInitListener(BaseTtsActivity activity, int startX, int startY,
			Rect bounds, String text) {
		this.activity = activity;
		this.startX = startX;
		this.startY = startY;
		this.bounds = bounds;
		this.text = text;
	}

	// Implements TextToSpeech.OnInitListener.
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {

			activity.ttsHelper.speakFrom(this.startX, this.startY,
					this.bounds, this.text);

		} else if (status == TextToSpeech.ERROR) {
			// check the voice data installed
			Intent checkIntent = new Intent();
			checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
			// The result comes back to onActivityResult under ttsRequestCode.
			activity.startActivityForResult(checkIntent,
					activity.ttsRequestCode);
		}
	}

}
