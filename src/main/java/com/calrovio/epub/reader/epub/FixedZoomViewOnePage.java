/*
 * Couples the shared zoom logic to FixedLayoutBookOnePage for single pages. Native touches go
 * through handleTouch, which sends events with two or more fingers to pinch and the rest to drag.
 * Moves reported by the page script arrive separately and share lastX and lastY with drag. The
 * scale lives in zoomLevel, and crossing 1 starts or stops the reader's page mode. zoomMode and
 * pendingMode choose the turn taken after a reset. When set and visible, the ViewPager is moved to
 * the reader's current spine after a turn.
 */
package com.calrovio.epub.reader.epub;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The pinch, pan and swipe layer of the one-page fixed-layout reader (layout id screen_zoom). It
 * wraps the page views: a pinch scales the page and starts the reader's page mode, a drag pans a
 * zoomed page, and a horizontal swipe at scale 1 turns the page (turnPage direction 2 forward, 1
 * back). Touches reported by the page script arrive through handleTouchMove/handleTouchUp.
 */
public class FixedZoomViewOnePage extends FixedZoomLayout {

	public FixedLayoutBookOnePage listener = null;
	/**
	 * Null until setViewPager is called; until then showCurrent only redraws the curl view.
	 */
	private ViewPager viewPager = null;

	public boolean pageMoving = false;
	public boolean pendingTurn = false;
	public boolean resetPending = false;
	public boolean pageModeActive = false;
	/**
	 * scrollLocked blocks panning from both native drags and reported moves.
	 */
	public boolean scrollLocked = false;
	public boolean zooming = false;
	public boolean flagS = false;
	/** 2 forward, 3 back. */
	public int pendingMode = 0;
	public int lastZoomState = 0;
	public int webviewMode = 1;
	public int zoomMode = 0;
	public int viewState = 0;
	/**
	 * The scale as this subclass keeps it; zooming mirrors zoomLevel > 1.
	 */
	public float zoomLevel = 1.0f;

	private float downX = 0;
	private float downY = 0;
	/**
	 * Where the current reported move started, or -1 when none is in progress; handleTouchUp
	 * resets it.
	 */
	private int touchDownX = -1;

	public FixedZoomViewOnePage(Context context) {
		super(context);
	}

	public FixedZoomViewOnePage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setViewPager(ViewPager viewPager) {
		this.viewPager = viewPager;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		handleTouch(event);
		return super.dispatchTouchEvent(event) || zoomState.getState() == 1;
	}

	/** Shows the page after a forward turn: the pager follows the current spine. */
	public void advanceView() {
		showCurrent();
	}

	/** Shows the page after a backward turn. */
	public void rewindView() {
		showCurrent();
	}

	private void showCurrent() {
		if (viewPager != null && listener != null && viewPager.getVisibility() == View.VISIBLE) {
			// setCurrentItem scrolls smoothly to the spine index; the call is skipped while the
			// pager is hidden.
			viewPager.setCurrentItem(listener.getCurrentSpine(), true);
		}
		if (curlView != null) {
			curlView.postInvalidate();
		}
	}

	/**
	 * True while the page is zoomed and can still pan toward direction (3 back = left, 2 forward =
	 * right); the pan then moves one step that way instead of turning the page.
	 */
	public boolean hasMode(int direction) {
		return panStep(direction);
	}

	/** Turns back a page. */
	public void moveLeft() {
		if (listener != null) {
			listener.turnPage(1);
		}
	}

	/** Turns forward a page. */
	public void moveRight() {
		if (listener != null) {
			listener.turnPage(2);
		}
	}

	/** 1 zooms in one step, 2 zooms out one step. */
	public void showSide(int mode) {
		if (mode == 1) {
			stepIn();
		}
		else if (mode == 2) {
			stepOut();
		}
	}

	/**
	 * Back to scale 1, animated over 200 ms when animate is true; a reset the reader asked for
	 * (resetPending) then moves on as resetZoom does.
	 */
	public void animateZoom(boolean animate) {
		// The flag is read and cleared before the scale changes, so the follow-up move runs only
		// once. With animation, the turn starts at once rather than after the 200 ms.
		boolean reset = resetPending;
		resetPending = false;
		if (!animate) {
			setScale(1.0f);
		}
		else {
			animateScale(1.0f);
		}
		if (reset) {
			moveByZoomMode();
		}
	}

	/**
	 * Back to scale 1 at once, then on in zoomMode: 2 the next page, 3 the previous one (media
	 * overlay play-on sets 2 at a page's end).
	 */
	public void resetZoom() {
		setScale(1.0f);
		moveByZoomMode();
	}

	private void moveByZoomMode() {
		if (zoomMode == 2) {
			moveRight();
		}
		else if (zoomMode == 3) {
			moveLeft();
		}
	}

	/** Restores the zoom kept in zoomMode (2 or 3 steps) after page mode ends. */
	public void resetView() {
		// zoomMode 2 restores 1.5 and 3 restores 2.0; other values leave the page at 1.
		setZoomSteps(zoomMode);
	}

	/** Back to scale 1 and, when a turn was queued, takes the next page in pendingMode. */
	public void applyZoom() {
		setScale(1.0f);
		if (listener != null && pendingMode == 2) {
			listener.turnPage(2);
		}
		else if (listener != null && pendingMode == 3) {
			listener.turnPage(1);
		}
	}

	/**
	 * A move reported by the page: pans a zoomed page unless scrolling is locked. The page's bridge
	 * hands its event key first and the point (x, y) after it.
	 */
	public void handleTouchMove(int pointer, int x, int y) {
		if (touchDownX < 0) {
			// The first reported move of a gesture marks its start for the swipe test in
			// handleTouchUp.
			touchDownX = x;
		}
		pageMoving = true;
		if (zoomLevel > 1.0f && !scrollLocked) {
			// Reported points are in page pixels and are scaled to the screen: a 10 px move at
			// zoom 2 pans 20 px.
			setOffset(offsetX + (x - lastX) * zoomLevel, offsetY + (y - lastY) * zoomLevel);
		}
		lastX = x;
		lastY = y;
	}

	/** The end of a touch reported by the page: a long horizontal move at scale 1 turns the page. */
	public void handleTouchUp(int pointer, int x, int y) {
		pageMoving = false;
		if (touchDownX >= 0 && zoomLevel <= 1.0f && listener != null) {
			int dx = x - touchDownX;
			// The division is on integers, so on a 1080-wide view the threshold is 216 px. A move
			// of more than 216 px to the left asks for turnPage(2), and one to the right asks for
			// turnPage(1).
			if (Math.abs(dx) > getWidth() / 5) {
				listener.turnPage(dx < 0 ? 2 : 1);
			}
		}
		// Cleared even when no turn was taken, so the next gesture measures from its own first
		// move.
		touchDownX = -1;
	}

	private void handleTouch(MotionEvent event) {
		// Events with two or more fingers only pinch, and the drag path never sees them.
		if (event.getPointerCount() >= 2) {
			pinch(event);
			return;
		}
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		}
		drag(event, scrollLocked);
	}

	@Override
	float currentScale() {
		return zoomLevel;
	}

	@Override
	void keepScale(float newScale) {
		zoomLevel = newScale;
		zooming = zoomLevel > 1.0f;
	}

	@Override
	void zoomStarted() {
		if (listener != null) {
			listener.startPageMode();
		}
	}

	@Override
	void zoomEnded() {
		if (listener != null) {
			listener.stopPageMode();
		}
	}
}
