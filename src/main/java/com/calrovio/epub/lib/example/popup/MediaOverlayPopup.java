/*
 * Builds a media-overlay control panel for the fixed-layout reader. init inflates the panel once
 * into the caller's FrameLayout, hidden and centered, and wires its buttons and volume bar. show
 * and hide only toggle visibility. Clicks go to the MenuControl that the hosting Context must
 * implement, and the settings callbacks push the volume range, page-number visibility and
 * play/stop enablement into the views. Only play and stop react to clicks; prev, next, escape and
 * skip start disabled, and nothing in this class enables them again.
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

import com.calrovio.epub.lib.example.epub.FixedLayoutListener;
import com.calrovio.epub.lib.callbacks.SettingsListener;
import com.calrovio.epub.lib.listeners.MenuControl;
import com.calrovio.epub.reader.app.R;

public class MediaOverlayPopup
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
	
	private FixedLayoutListener reader = null;
	/**
	 * Package-private so MediaVolumeListener can forward user volume changes through it.
	 */
	MenuControl mediaControl = null;
	
	public MediaOverlayPopup(Context context, FrameLayout container, FixedLayoutListener reader) {
		this.context = context;
		this.container = container;
		this.reader = reader;
		// The Context must implement MenuControl, or this cast throws ClassCastException during
		// construction.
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
		volumeBar.setOnSeekBarChangeListener(new MediaVolumeListener(this));
		
		prevButton.setEnabled(false);
		nextButton.setEnabled(false);
		escapeButton.setEnabled(false);
		skipToggle.setEnabled(false);
		
		// Reading the params only works after addView: the view was inflated without a parent, so
		// it has no params until the container supplies FrameLayout params while adding it, and
		// before that this would be null.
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
		if (id == R.id.btn_mediaoverlay_play) {
			mediaControl.hide();
		} else if (id == R.id.btn_mediaoverlay_stop) {
			mediaControl.nextPage();
		}
	}

	@Override
	public void onSettingChanged(boolean hasPageNumber, int maxVolume,
			int currentVolume) {
		reader.setSeekBarVisible(hasPageNumber);
		// Max is set before progress because SeekBar clamps progress to its current max. With an
		// old max of 10 and a current volume of 12, setting progress first would leave it at 10.
		// Progress set from code reaches the listener with fromUser false, so it is not sent back
		// as a seek.
		volumeBar.setMax(maxVolume);
		volumeBar.setProgress(currentVolume);
	}

	@Override
	public void onAllSettingsChanged(boolean hasPrev, boolean hasPlay,
			boolean hasStop, boolean hasNext, boolean hasEscape,
			int currentVolume) {
		// Only play and stop follow the flags; hasPrev, hasNext and hasEscape are not used here.
		playButton.setEnabled(hasPlay);
		stopButton.setEnabled(hasStop);
		volumeBar.setProgress(currentVolume);
	}

}
