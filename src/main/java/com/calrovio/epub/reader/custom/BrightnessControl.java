/*
 * A brightness slider. The constructor places it at the stored percentage. Each move by the user
 * turns the bar position into a percentage, applies it to the window through DeviceUtils, saves it
 * in PreferenceStore and passes it to the TouchStateListener. The start and end of a touch are
 * only forwarded to the listener.
 */
package com.calrovio.epub.reader.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.util.DeviceUtils;

/**
 * Screen brightness slider of the reader (1 to 100 percent). A move applies the brightness to the
 * window and stores it; the listener hears the start, each move and the end of a touch.
 */
public class BrightnessControl extends LinearLayout implements SeekBar.OnSeekBarChangeListener {

	private final SeekBar seekBar;
	private TouchStateListener listener = null;

	public BrightnessControl(Context context) {
		this(context, null);
	}

	public BrightnessControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		seekBar = new SeekBar(context);
		seekBar.setThumb(getResources().getDrawable(R.drawable.seekbar_bright_thumb));
		// The bar runs 0..99 for 1..100 percent.
		seekBar.setMax(99);
		// The stored percentage is shifted down by one: a stored 50 shows at bar position 49.
		seekBar.setProgress(PreferenceStore.getScreenBright(context) - 1);
		seekBar.setOnSeekBarChangeListener(this);
		addView(seekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	public void setOnBrightnessChangeListener(TouchStateListener listener) {
		this.listener = listener;
	}

	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
		// Progress changes made by code report fromUser false and are ignored, so only the user's
		// moves change the brightness or the stored value.
		if (!fromUser) {
			return;
		}
		// Bar 0 gives 1 percent and bar 99 gives 100, so the lowest setting is 1 percent.
		int percent = progress + 1;
		DeviceUtils.setBrightness(getContext(), Integer.valueOf(percent));
		PreferenceStore.setScreenBright(getContext(), percent);
		if (listener != null) {
			// The listener receives the percentage, not the bar position.
			listener.onTouchMove(this, percent);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar bar) {
		if (listener != null) {
			listener.onTouchStart(this);
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar bar) {
		if (listener != null) {
			listener.onTouchEnd(this);
		}
	}
}
