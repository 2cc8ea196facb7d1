/*
 * Builds the media-overlay control panel for the reflowable reader, inflated hidden and centered
 * into the caller's FrameLayout. Every button is live, and each click maps to one MenuControl call
 * on the hosting Context; the skip toggle passes its checked state. The settings callbacks keep
 * the volume bar, page-number visibility, button enablement and the play label in step with the
 * host.
 */
package com.calrovio.epub.lib.example.popup;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.calrovio.epub.lib.example.epub.ReflowListener;
import com.calrovio.epub.lib.callbacks.SettingsListener;
import com.calrovio.epub.lib.listeners.MenuControl;
import com.calrovio.epub.reader.app.R;

public class ReflowMediaOverlayPopup
	implements OnClickListener, SettingsListener {
	
	private Context context = null;
	private LayoutInflater inflater = null;
	private FrameLayout container = null;
	private LinearLayout overlayView = null;
	
	private Button prevButton = null;
	private Button playButton = null;
	private Button stopButton = null;
	private Button nextButton = null;
	private Button escapeButton = null;
	private SeekBar volumeBar = null;
	private ToggleButton skipToggle = null;
	
	private ReflowListener reader = null;
	/**
	 * Package-private so ReflowVolumeListener can forward user volume drags through it.
	 */
	MenuControl mediaControl = null;
	
	public ReflowMediaOverlayPopup(Context context, FrameLayout container, ReflowListener reader) {
		this.context = context;
		this.container = container;
		this.reader = reader;
		// Throws ClassCastException here if the Context does not implement MenuControl.
		this.mediaControl = (MenuControl)context;
		
		init();
	}
	
	private void init() {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		overlayView = (LinearLayout) inflater
				.inflate(R.layout.example_reflow_popup_media_overlay, null);
		overlayView.setVisibility(View.GONE);
		container.addView(overlayView);
		
		prevButton = (Button)overlayView.findViewById(R.id.btn_mediaoverlay_prev);
		prevButton.setOnClickListener(this);
		playButton = (Button)overlayView.findViewById(R.id.btn_mediaoverlay_play);
		playButton.setOnClickListener(this);
		stopButton = (Button)overlayView.findViewById(R.id.btn_mediaoverlay_stop);
		stopButton.setOnClickListener(this);
		nextButton = (Button)overlayView.findViewById(R.id.btn_mediaoverlay_next);
		nextButton.setOnClickListener(this);
		escapeButton = (Button)overlayView.findViewById(R.id.btn_mediaoverlay_escape);
		escapeButton.setOnClickListener(this);
		skipToggle = (ToggleButton)overlayView.findViewById(R.id.btn_mediaoverlay_skip);
		skipToggle.setOnClickListener(this);
		
		volumeBar = (SeekBar)overlayView.findViewById(R.id.seekbar_mediaoverlay_volume);
		volumeBar.setOnSeekBarChangeListener(new ReflowVolumeListener(this));
		
		// This works only after addView, which gave the parentless inflated view FrameLayout
		// params; before that, getLayoutParams returns null.
		LayoutParams params = (LayoutParams) overlayView.getLayoutParams();
		params.width = LayoutParams.WRAP_CONTENT;
		params.height = LayoutParams.WRAP_CONTENT;
		params.gravity = Gravity.CENTER;
		overlayView.setLayoutParams(params);
	}

	public void show() {
		overlayView.setVisibility(View.VISIBLE);
	}
	
	public void hide() {
		overlayView.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Each button calls one MenuControl method: prev shows the menu, play hides, stop goes to
		// the next page, next goes to the previous page, and escape toggles the menu.
		if (id == R.id.btn_mediaoverlay_prev) {
			mediaControl.showMenu();
		} else if (id == R.id.btn_mediaoverlay_play) {
			mediaControl.hide();
		} else if (id == R.id.btn_mediaoverlay_stop) {
			mediaControl.nextPage();
		} else if (id == R.id.btn_mediaoverlay_next) {
			mediaControl.previousPage();
		} else if (id == R.id.btn_mediaoverlay_escape) {
			mediaControl.toggleMenu();
		} else if (id == R.id.btn_mediaoverlay_skip) {
			// ToggleButton flips its checked state before the click listener runs, so isChecked is
			// the value the user just chose.
			boolean toggle = skipToggle.isChecked();
			mediaControl.setAutoHide(toggle);
		}
	}

	@Override
	public void onSettingChanged(boolean hasPageNumber, int maxVolume,
			int currentVolume) {
		reader.setPageNumberVisible(hasPageNumber);
		// Max goes first because SeekBar clamps progress to its max: with an old max of 10 and a
		// current volume of 12, the reverse order would leave 10. These calls report fromUser
		// false, so no seek is sent back.
		volumeBar.setMax(maxVolume);
		volumeBar.setProgress(currentVolume);
	}

	@Override
	public void onAllSettingsChanged(boolean hasPrev, boolean hasPlay,
			boolean hasStop, boolean hasNext, boolean hasEscape,
			int currentVolume) {
		prevButton.setEnabled(hasPrev);
		// When hasPlay is true the button reads Play, and when it is false the button reads Pause;
		// the button stays enabled either way.
		if (hasPlay) {
			playButton.setText("Play");
		} else {
			playButton.setText("Pause");
		}
		stopButton.setEnabled(hasStop);
		nextButton.setEnabled(hasNext);
		escapeButton.setEnabled(hasEscape);
		volumeBar.setProgress(currentVolume);
	}

}
