/*
 * Couples the shared zoom logic to FixedLayoutBook for two-page spreads. dispatchTouchEvent first
 * hands every event to ZoomTouchListener, which forwards pinches and drags to the base class and
 * detects turning swipes. The event then still reaches the children. The scale lives in the scale
 * field, and crossing 1 calls startZoom or endZoom on the reader. The other public methods are the
 * reader's entry points for keys, menus and double taps; pendingDirection and zoomTarget are read
 * by resetZoom and applyZoom.
 */
package com.calrovio.epub.reader.epub;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The pinch, pan and swipe layer of the two-page fixed-layout reader (layout id screen_zoom). It
 * wraps the page views: every touch is watched by touchListener and still reaches the pages.
 * A pinch scales the spread and starts the reader's zoom mode, a drag pans a zoomed spread, and a
 * horizontal swipe at scale 1 turns the spread (direction 2 forward, 1 back, as goToPageIndex
 * takes them). turnForward/turnBackward play the turn as a synthetic swipe on a worker thread.
 */
public class FixedZoomView extends FixedZoomLayout {

	public FixedLayoutBook listener = null;
	Context context;
	/**
	 * dispatchTouchEvent does not use the listener's return value; the listener only acts on the
	 * event.
	 */
	View.OnTouchListener touchListener = new ZoomTouchListener();

	boolean swiping = false;
	public boolean ready = false;
	public boolean pageTurnPending = false;
	public boolean zoomEnabled = true;
	public boolean zoomPending = false;
	public boolean zooming = false;
	public boolean pendingReset = false;
	/**
	 * zoomActive mirrors scale > 1, and keepScale keeps the two in step.
	 */
	public boolean zoomActive = false;
	/**
	 * While touchLocked is true the listener ignores every touch, though the pages still receive
	 * them.
	 */
	public boolean touchLocked = false;
	/** 2 forward, 3 back. */
	public int pendingDirection = 0;
	public int zoomLevel = 1;
	public int zoomStep = 1;
	public int zoomTarget = 0;
	public float scale = 1.0f;

	private float downX = 0;
	private float downY = 0;

	public FixedZoomView(Context context) {
		super(context);
		this.context = context;
	}

	public FixedZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		touchListener.onTouch(this, event);
		// Returning true while zoomState is 1 keeps the gesture here even when no child consumes
		// the event.
		return super.dispatchTouchEvent(event) || zoomState.getState() == 1;
	}

	/** Plays a forward turn (a right-to-left swipe). */
	public void turnForward() {
		new Thread(new FixedZoomViewSwipeLeftRunnable(this)).start();
	}

	/** Plays a backward turn (a left-to-right swipe). */
	public void turnBackward() {
		new Thread(new FixedZoomViewSwipeRightRunnable(this)).start();
	}

	/**
	 * True while the spread is zoomed and can still pan toward direction (3 back = left, 2
	 * forward = right); the pan then moves one step that way instead of turning the page.
	 */
	public boolean isZoomed(int direction) {
		return panStep(direction);
	}

	/** Back to scale 1 at once. */
	public void fitPage() {
		setScale(1.0f);
	}

	/**
	 * Applies the pending zoom: to zoomTarget's level when zoomPending is set, or animated back to
	 * scale 1 when animate is true.
	 */
	public void applyZoom(boolean animate) {
		// zoomTarget is used as the scale itself: 3 gives MAX_SCALE, while 0, 1 or 2 fall back to
		// 1. zoomPending is cleared either way.
		float target = zoomPending && zoomTarget > 2 ? zoomTarget : 1.0f;
		zoomPending = false;
		if (animate) {
			animateScale(target);
		}
		else {
			setScale(target);
		}
	}

	/** Restores the zoom level kept in zoomLevel. */
	public void restoreZoom() {
		setZoomSteps(zoomLevel);
	}

	/**
	 * Back to scale 1 and, when a turn was queued, takes the next spread in pendingDirection.
	 */
	public void resetZoom() {
		setScale(1.0f);
		// pendingDirection 2 maps to goToPageIndex(2), forward, and 3 maps to goToPageIndex(1),
		// back; any other value only resets the scale.
		if (listener != null && pendingDirection == 2) {
			listener.goToPageIndex(2);
		}
		else if (listener != null && pendingDirection == 3) {
			listener.goToPageIndex(1);
		}
	}

	/**
	 * The reader's page-up key when the spread is not panning: turns back a spread, as the
	 * one-page reader's moveLeft does.
	 */
	public void zoomIn() {
		if (listener != null) {
			listener.goToPageIndex(1);
		}
	}

	/** The reader's page-down key when the spread is not panning: turns forward a spread. */
	public void zoomOut() {
		if (listener != null) {
			listener.goToPageIndex(2);
		}
	}

	/** 1 zooms in one step, 2 zooms out one step. */
	public void zoomPage(int mode) {
		if (mode == 1 && zoomEnabled) {
			stepIn();
		}
		else if (mode == 2) {
			stepOut();
		}
	}

	/** A double tap: zoomed spreads go back to 1, others zoom level steps around (x, y). */
	public void zoomTo(int x, int y, int level) {
		if (!zoomEnabled) {
			return;
		}
		if (scale > 1.0f) {
			setScale(1.0f);
			return;
		}
		// Level 1 gives 1.5 and level 2 gives 2.0, while level 4 or more is capped at 3; a level
		// below 1 counts as 1.
		float newScale = Math.min(MAX_SCALE, 1.0f + Math.max(1, level) * ZOOM_STEP);
		setScale(newScale);
		// The offset keeps the tapped point under the finger. On a 1000-wide view at scale 2, a
		// tap at x 200 gives offsetX 300, and 500 + (200 - 500) * 2 + 300 = 200. setScale runs
		// first so the clamp uses the new limits.
		setOffset((getWidth() / 2f - x) * (newScale - 1), (getHeight() / 2f - y) * (newScale - 1));
	}

	/**
	 * A pan reported by a page: leftOrRight 0 is the left page, pageWidthX the horizontal move and
	 * horizontal the vertical one, in page pixels.
	 */
	public void scrollTo(int leftOrRight, int pageWidthX, int horizontal) {
		if (scale > 1.0f) {
			// Page pixels are multiplied by the scale to become screen pixels and then subtracted:
			// a reported 10 px at scale 2 shifts the spread by 20 px.
			setOffset(offsetX - pageWidthX * scale, offsetY - horizontal * scale);
		}
	}

	public void setZoomOffset(int x, int y) {
		setOffset(x, y);
	}

	/** A two-finger pinch: scales by the change of the finger distance. */
	public void handleScale(MotionEvent event) {
		// pinch reads a second pointer, so single-finger events stop here.
		if (!zoomEnabled || event.getPointerCount() < 2) {
			return;
		}
		pinch(event);
	}

	/** A one-finger drag: pans a zoomed spread. */
	public void handleDrag(MotionEvent event) {
		// Only single-finger events pan, which keeps a pinch's moves out of drag.
		if (event.getPointerCount() != 1) {
			return;
		}
		drag(event, false);
	}

	@Override
	float currentScale() {
		return scale;
	}

	@Override
	void keepScale(float newScale) {
		scale = newScale;
		zoomActive = scale > 1.0f;
	}

	@Override
	void zoomStarted() {
		if (listener != null) {
			listener.startZoom();
		}
	}

	@Override
	void zoomEnded() {
		if (listener != null) {
			listener.endZoom();
		}
	}

	/**
	 * Watches the touches: pinch and drag go to handleScale/handleDrag; a swipe over a fifth of
	 * the width at scale 1 turns the spread. While swiping (a played turn) it only moves the curl
	 * view.
	 */
	private final class ZoomTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// While swiping is set, a lifted finger only redraws the curl view, and nothing else
			// in this listener runs.
			if (swiping) {
				if (curlView != null && event.getAction() == MotionEvent.ACTION_UP) {
					curlView.postInvalidate();
				}
				return true;
			}
			if (touchLocked) {
				return false;
			}
			handleScale(event);
			handleDrag(event);
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				break;
			case MotionEvent.ACTION_UP:
				float dx = event.getX() - downX;
				float dy = event.getY() - downY;
				// Example: on a 1000-wide view, a lift more than 200 px left or right of the
				// press, with more horizontal than vertical travel, turns the spread. dx < 0, a
				// swipe from right to left, asks for direction 2.
				if (scale <= 1.0f && listener != null && Math.abs(dx) > getWidth() / 5f && Math.abs(dx) > Math.abs(dy)) {
					listener.stopMediaAndSeek(dx < 0 ? 2 : 1);
					return true;
				}
				break;
			}
			return false;
		}
	}
}
