/*
 * Shared pinch-zoom and pan logic for fixed-layout page views. Every scale change goes through
 * setScale. It asks the subclass to keep the value, scales all children about their centers,
 * re-clamps the pan through setOffset, and tells the subclass when the scale crosses 1. setOffset
 * moves all children by the same amount and limits the move so a scaled page never shows past its
 * own edge. zoomState is 1 during a pinch, a drag or an animation, and the subclasses'
 * dispatchTouchEvent uses it to claim the gesture.
 */
package com.calrovio.epub.reader.epub;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.calrovio.epub.reader.curl.FixedLayout_CurlView;

/**
 * What the zoom layers of the fixed-layout readers (FixedZoomView, FixedZoomViewOnePage) share:
 * the wrapped page views are scaled between 1 and MAX_SCALE by a pinch and panned by a drag while
 * zoomed, never past their own edges. The subclass keeps the scale in its own field and tells its
 * reader when zooming starts and ends.
 */
public abstract class FixedZoomLayout extends FrameLayout {

	/** Scale of one zoom step (keys, menu and double tap). */
	static final float ZOOM_STEP = 0.5f;
	/**
	 * Scales run from 1 to MAX_SCALE, so stepping in from 1 takes four ZOOM_STEPs to reach the
	 * top.
	 */
	static final float MAX_SCALE = 3.0f;

	/** 0 idle, 1 while a pinch or a drag is in progress. */
	static final class ZoomState {
		private int state = 0;

		int getState() {
			return state;
		}
	}

	final ZoomState zoomState = new ZoomState();
	FixedLayout_CurlView curlView = null;

	/**
	 * offsetX and offsetY are the children's current translation in pixels; lastX and lastY are
	 * the previous finger point of a drag or reported move.
	 */
	float offsetX = 0;
	float offsetY = 0;
	float lastX = 0;
	float lastY = 0;
	/**
	 * startSpan is the finger distance when the pinch began, or 0 when no pinch is running; drag
	 * checks it so it does not pan during a pinch.
	 */
	float startSpan = 0;
	float startScale = 1.0f;

	public FixedZoomLayout(Context context) {
		super(context);
	}

	public FixedZoomLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCurlView(FixedLayout_CurlView curlView) {
		this.curlView = curlView;
	}

	/** The scale shown now, as the subclass keeps it. */
	abstract float currentScale();

	/** Keeps newScale (and whatever follows from it) in the subclass's own fields. */
	abstract void keepScale(float newScale);

	/** The scale has gone above 1. */
	abstract void zoomStarted();

	/** The scale has come back to 1. */
	abstract void zoomEnded();

	/**
	 * True while the pages are zoomed and can still pan toward direction (3 back = left, 2
	 * forward = right); the pan then moves one step that way instead of turning the page.
	 */
	boolean panStep(int direction) {
		float scale = currentScale();
		if (scale <= 1.0f) {
			return false;
		}
		// Example: width 1000 at scale 2 gives a limit of 500 and a step of 250. Back pans go 0,
		// 250, 500, and the third call returns false so the page turns.
		float limit = getWidth() * (scale - 1) / 2;
		float step = getWidth() / 4f;
		if (direction == 3 && offsetX < limit) {
			setOffset(Math.min(limit, offsetX + step), offsetY);
			return true;
		}
		if (direction == 2 && offsetX > -limit) {
			setOffset(Math.max(-limit, offsetX - step), offsetY);
			return true;
		}
		return false;
	}

	/** One zoom step in. */
	void stepIn() {
		setScale(Math.min(MAX_SCALE, currentScale() + ZOOM_STEP));
	}

	/** One zoom step out. */
	void stepOut() {
		setScale(Math.max(1.0f, currentScale() - ZOOM_STEP));
	}

	/** The scale of a kept zoom level (2 or 3 steps); 1 for any other level. */
	void setZoomSteps(int level) {
		// Level 2 gives 1.5 and level 3 gives 2.0; level 1 or less gives 1.
		setScale(level > 1 ? 1.0f + (level - 1) * ZOOM_STEP : 1.0f);
	}

	/** Scales to target over 200 ms; zoomState is 1 meanwhile. */
	void animateScale(final float target) {
		// Each frame sets the interpolated scale and posts itself again until 200 ms have passed;
		// because t is capped at 1, the last frame lands exactly on target.
		zoomState.state = 1;
		final float from = currentScale();
		final long start = System.currentTimeMillis();
		post(new Runnable() {
			@Override
			public void run() {
				float t = Math.min(1f, (System.currentTimeMillis() - start) / 200f);
				setScale(from + (target - from) * t);
				if (t < 1f) {
					post(this);
				}
				else {
					zoomState.state = 0;
				}
			}
		});
	}

	/** A two-finger pinch: scales by the change of the finger distance. */
	void pinch(MotionEvent event) {
		// This reads pointer 1, so callers must pass events with at least two pointers.
		float span = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_POINTER_DOWN) {
			startSpan = span;
			startScale = currentScale();
			zoomState.state = 1;
		}
		else if (action == MotionEvent.ACTION_MOVE && startSpan > 0) {
			// Example: a pinch started at scale 1 with the fingers 200 px apart, now 300 px apart,
			// gives 1.5; the result is held between 1 and MAX_SCALE.
			setScale(Math.max(1.0f, Math.min(MAX_SCALE, startScale * span / startSpan)));
		}
		else if (action == MotionEvent.ACTION_POINTER_UP) {
			startSpan = 0;
			zoomState.state = 0;
		}
	}

	/** A one-finger drag: pans the zoomed pages unless locked. */
	void drag(MotionEvent event, boolean locked) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Panning needs a zoomed page, no pinch in progress and no lock. The last point is
			// updated in every case, so a later pan does not jump.
			if (currentScale() > 1.0f && startSpan == 0 && !locked) {
				zoomState.state = 1;
				setOffset(offsetX + event.getX() - lastX, offsetY + event.getY() - lastY);
			}
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			zoomState.state = 0;
			break;
		}
	}

	void setScale(float newScale) {
		// wasZoomed is read before keepScale changes the value, so the two callbacks fire only
		// when the scale actually crosses 1.
		boolean wasZoomed = currentScale() > 1.0f;
		keepScale(newScale);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.setScaleX(newScale);
			child.setScaleY(newScale);
		}
		// Re-clamping with the new scale pulls the pan back inside the smaller limits; at scale 1
		// both limits are 0 and the offset returns to 0.
		setOffset(offsetX, offsetY);
		if (!wasZoomed && newScale > 1.0f) {
			zoomStarted();
		}
		else if (wasZoomed && newScale <= 1.0f) {
			zoomEnded();
		}
	}

	void setOffset(float x, float y) {
		float scale = currentScale();
		// Children scale about their centers, so at scale s each side sticks out by size*(s-1)/2.
		// At width 1000 and scale 2 the pan may range from -500 to 500.
		float limitX = getWidth() * (scale - 1) / 2;
		float limitY = getHeight() * (scale - 1) / 2;
		offsetX = Math.max(-limitX, Math.min(limitX, x));
		offsetY = Math.max(-limitY, Math.min(limitY, y));
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.setTranslationX(offsetX);
			child.setTranslationY(offsetY);
		}
	}
}
