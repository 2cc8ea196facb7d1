/*
 * Base activity that owns a TtsManager and forwards read-aloud controls to it. speak() creates the
 * manager lazily, or reuses a ready one, and passes it a SpeakOnInitListener that starts speech
 * once the engine reports back. TtsHostAdapter routes the manager's callbacks into the abstract
 * hooks that subclasses implement. The screen orientation can be pinned while speaking, depending
 * on a stored preference, and the manager is shut down in onDestroy. If init fails, a voice-data
 * check runs and onActivityResult offers installation when the check doesn't pass.
 */
package com.calrovio.epub.reader.epub;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.epub.data.TtsText;
import com.calrovio.epub.reader.main.BaseActivity;
import com.calrovio.epub.reader.model.SpineItem;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.util.DeviceUtils;

public abstract class BaseTtsActivity extends BaseActivity {

	/**
	 * Request code for the voice-data check: SpeakOnInitListener starts the check with it and
	 * onActivityResult matches against it; nothing here changes it from 0.
	 */
	int ttsRequestCode = 0;
	/**
	 * Null until the first speak(); every wrapper below checks for null, so calls made before then
	 * do nothing.
	 */
	TtsManager ttsHelper = null;
	/**
	 * Records whether lockOrientation actually pinned the screen, so unlockOrientation only
	 * releases a lock it set.
	 */
	private boolean orientationLocked = false;

	private void initTts(TextToSpeech.OnInitListener onInitListener) {
		// A new manager is built when none exists or the current one isn't ready; otherwise the
		// listener is called directly with SUCCESS, so speech starts without a second engine init.
		if (this.ttsHelper == null || !this.ttsHelper.isReady()) {
			this.ttsHelper = new TtsManager(this.context,
					onInitListener, new TtsHostAdapter(this,
					this));
		} else {
			onInitListener.onInit(TextToSpeech.SUCCESS);
		}
	}

	final boolean isTtsReady() {
		// Returns the manager's isSpeaking(), or false when no manager exists yet.
		return (this.ttsHelper == null) ? false : this.ttsHelper.isSpeaking();
	}

	final TtsSettings getTtsHelper() {
		return (this.ttsHelper == null) ? null : ttsHelper
				.getSettings();
	}

	final void pauseTts() {
		if (this.ttsHelper != null) {
			this.ttsHelper.pause();
		}
	}

	final void resumeTts() {
		if (this.ttsHelper != null) {
			this.ttsHelper.resume();
		}
	}

	final void stopTts() {
		if (this.ttsHelper != null) {
			this.ttsHelper.stop();
		}
	}

	final void shutdownTts() {
		if (this.ttsHelper != null) {
			// Only resets the speech rate; the engine itself is released in releaseTts.
			this.ttsHelper.resetRate();
		}
	}

	abstract TtsSettings createTtsHelper();

	void lockOrientation() {
		// Locks only when the stored orientation-lock preference equals -1; the screen is then
		// pinned to the rotation DeviceUtils reports.
		this.orientationLocked = PreferenceStore
				.getScreenOrientationLock(this) == -1;
		if (this.orientationLocked) {
			int orient = DeviceUtils.getTargetRotation(this);
			this.setRequestedOrientation(orient);
		}
	}

	void unlockOrientation() {
		if (this.orientationLocked) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	abstract void onTtsReady();

	final void speak(int action, int id, Rect rect, String html) {
		// The four arguments are kept in the listener and reach speakFrom only after init
		// succeeds.
		initTts(new SpeakOnInitListener(this, action, id,
				rect, html));
	}

	abstract void addTtsCallback(TtsText ttsTextReference);

	abstract void setTtsHelper(TtsSettings ttsDelegate);

	abstract void setVoiceText(SpineItem spineItemReference, String language);

	abstract void removeTtsCallback(TtsText ttsTextReference);

	final void setPaused(boolean pause) {
		if (this.ttsHelper != null) {
			// Forwards the flag unchanged to adjustPitch.
			this.ttsHelper.adjustPitch(pause);
		}
	}

	final void setSpeechEnabled(boolean flag) {
		if (this.ttsHelper != null) {
			this.ttsHelper.adjustSpeed(flag);
		}
	}

	abstract void setSpeechRate(int percentage);

	abstract void setSpeechPitch(int index);

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == this.ttsRequestCode) {
			// For our request code, any result other than CHECK_VOICE_DATA_PASS opens the system
			// screen for installing TTS data.
			if (resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				// need to download voice data
				Intent installIntent = new Intent();
				installIntent
						.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				startActivity(installIntent);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// The engine is shut down before the superclass tears down the activity.
		releaseTts();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	void onPageChanged(int index) {
		// On a page change the onTtsReady hook runs only when read-aloud is enabled in AppConfig.
		if (AppConfig.readAloudEnabled) {
			onTtsReady();
		}
	}

	void releaseTts() {
		if (this.ttsHelper != null) {
			this.ttsHelper.shutdown();
		}
	}

}
