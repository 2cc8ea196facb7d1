/*
 * Reuses SeekBar's horizontal drawing on a rotated canvas with swapped measurements, and replaces
 * its touch handling. onTouchEvent follows the finger's y, trackTouch maps it onto 0..getMax, and
 * the stored listener gets start, change and stop calls. The listener is kept here because
 * SeekBar's own touch code, which would notify it, is bypassed. After each progress change
 * onSizeChanged is called so the thumb is placed again.
 */
package com.calrovio.epub.reader.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar turned upright: the minimum at the top, the maximum at the bottom. Used as the page
 * position bar of the scrolling reader.
 */
public class VerticalSeekBar extends SeekBar {

	private OnSeekBarChangeListener changeListener = null;

	public VerticalSeekBar(Context context) {
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
		changeListener = listener;
		// The listener is also handed to SeekBar itself.
		super.setOnSeekBarChangeListener(listener);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The bar is laid out with its width and height swapped.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measures with the specs swapped, then swaps the result back, so a tall slot gives a long
		// bar.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		// Turned a quarter clockwise: the start of the horizontal bar is at the top.
		canvas.rotate(90);
		// After rotating, the bar would lie left of the view; moving it by the width brings it
		// back. A point at bar position x ends up at screen height x.
		canvas.translate(0, -getWidth());
		super.onDraw(canvas);
	}

	/**
	 * Sets the progress and redraws the thumb at its new place at once.
	 */
	public synchronized void setProgressAndThumb(int progress) {
		setProgress(progress);
		// onSizeChanged with the current size is swapped by the override above back into SeekBar's
		// orientation, which places the thumb again.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled bar ignores every touch and reports nothing.
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (changeListener != null) {
				changeListener.onStartTrackingTouch(this);
			}
			setPressed(true);
			trackTouch(event);
			break;
		case MotionEvent.ACTION_MOVE:
			trackTouch(event);
			break;
		case MotionEvent.ACTION_UP:
			trackTouch(event);
			setPressed(false);
			if (changeListener != null) {
				changeListener.onStopTrackingTouch(this);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			setPressed(false);
			if (changeListener != null) {
				changeListener.onStopTrackingTouch(this);
			}
			break;
		default:
			break;
		}
		// Every event is consumed, including ones this switch does not handle.
		return true;
	}

	/** Maps the touch height onto the progress range and reports it as a user change. */
	private void trackTouch(MotionEvent event) {
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		if (height <= 0) {
			return;
		}
		// A touch above or below the track is clamped to its ends; a y of -10 counts as 0.
		float y = Math.max(0f, Math.min(height, event.getY() - getPaddingTop()));
		// With max 100, a track 400 px tall and y 150: 100 * 150 / 400 = 37.5, which rounds to 38.
		int progress = Math.round(getMax() * y / height);
		setProgress(progress);
		onSizeChanged(getWidth(), getHeight(), 0, 0);
		if (changeListener != null) {
			// The change is reported as fromUser true, so listeners that ignore changes made by
			// code still react to the finger.
			changeListener.onProgressChanged(this, progress, true);
		}
	}
}
