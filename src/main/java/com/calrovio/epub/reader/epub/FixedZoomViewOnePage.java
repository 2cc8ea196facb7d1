package com.calrovio.epub.reader.epub;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.calrovio.epub.reader.curl.FixedLayout_CurlView;

/**
 * The pinch, pan and swipe layer of the one-page fixed-layout reader (layout id screen_zoom). It
 * wraps the page views: a pinch scales the page and starts the reader's page mode, a drag pans a
 * zoomed page, and a horizontal swipe at scale 1 turns the page (turnPage direction 2 forward, 1
 * back). Touches reported by the page script arrive through handleTouchMove/handleTouchUp.
 */
public class FixedZoomViewOnePage extends FrameLayout {

	private static final float ZOOM_STEP = 0.5f;
	private static final float MAX_SCALE = 3.0f;

	/** 0 idle, 1 while a pinch or a drag is in progress. */
	static final class ZoomState {
		private int state = 0;

		int getState() {
			return state;
		}
	}

	public FixedLayoutBookOnePage listener = null;
	final ZoomState zoomState = new ZoomState();
	private FixedLayout_CurlView curlView = null;
	private ViewPager viewPager = null;

	public boolean pageMoving = false;
	public boolean pendingTurn = false;
	public boolean resetPending = false;
	public boolean pageModeActive = false;
	public boolean scrollLocked = false;
	public boolean zooming = false;
	public boolean flagS = false;
	/** 2 forward, 3 back. */
	public int pendingMode = 0;
	public int lastZoomState = 0;
	public int webviewMode = 1;
	public int zoomMode = 0;
	public int viewState = 0;
	public float zoomLevel = 1.0f;

	private float offsetX = 0;
	private float offsetY = 0;
	private float downX = 0;
	private float downY = 0;
	private float lastX = 0;
	private float lastY = 0;
	private float startSpan = 0;
	private float startScale = 1.0f;
	private int touchDownX = -1;

	public FixedZoomViewOnePage(Context context) {
		super(context);
	}

	public FixedZoomViewOnePage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCurlView(FixedLayout_CurlView curlView) {
		this.curlView = curlView;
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
		if (zoomLevel <= 1.0f) {
			return false;
		}
		float limit = getWidth() * (zoomLevel - 1) / 2;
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
			setScale(Math.min(MAX_SCALE, zoomLevel + ZOOM_STEP));
		}
		else if (mode == 2) {
			setScale(Math.max(1.0f, zoomLevel - ZOOM_STEP));
		}
	}

	/** Back to scale 1, animated over 200 ms when animate is true. */
	public void animateZoom(boolean animate) {
		resetPending = false;
		if (!animate) {
			setScale(1.0f);
			return;
		}
		zoomState.state = 1;
		final float from = zoomLevel;
		final long start = System.currentTimeMillis();
		post(new Runnable() {
			@Override
			public void run() {
				float t = Math.min(1f, (System.currentTimeMillis() - start) / 200f);
				setScale(from + (1.0f - from) * t);
				if (t < 1f) {
					post(this);
				}
				else {
					zoomState.state = 0;
				}
			}
		});
	}

	/** Back to scale 1 at once. */
	public void resetZoom() {
		setScale(1.0f);
	}

	/** Restores the zoom kept in zoomMode (2 or 3 steps) after page mode ends. */
	public void resetView() {
		setScale(zoomMode > 1 ? 1.0f + (zoomMode - 1) * ZOOM_STEP : 1.0f);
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

	/** A move reported by the page: pans a zoomed page unless scrolling is locked. */
	public void handleTouchMove(int x, int y, int pointer) {
		if (touchDownX < 0) {
			touchDownX = x;
		}
		pageMoving = true;
		if (zoomLevel > 1.0f && !scrollLocked) {
			setOffset(offsetX + (x - lastX) * zoomLevel, offsetY + (y - lastY) * zoomLevel);
		}
		lastX = x;
		lastY = y;
	}

	/** The end of a touch reported by the page: a long horizontal move at scale 1 turns the page. */
	public void handleTouchUp(int x, int y, int pointer) {
		pageMoving = false;
		if (touchDownX >= 0 && zoomLevel <= 1.0f && listener != null) {
			int dx = x - touchDownX;
			if (Math.abs(dx) > getWidth() / 5) {
				listener.turnPage(dx < 0 ? 2 : 1);
			}
		}
		touchDownX = -1;
	}

	private void handleTouch(MotionEvent event) {
		int action = event.getActionMasked();
		if (event.getPointerCount() >= 2) {
			float span = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
			if (action == MotionEvent.ACTION_POINTER_DOWN) {
				startSpan = span;
				startScale = zoomLevel;
				zoomState.state = 1;
			}
			else if (action == MotionEvent.ACTION_MOVE && startSpan > 0) {
				setScale(Math.max(1.0f, Math.min(MAX_SCALE, startScale * span / startSpan)));
			}
			else if (action == MotionEvent.ACTION_POINTER_UP) {
				startSpan = 0;
				zoomState.state = 0;
			}
			return;
		}
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			lastX = downX;
			lastY = downY;
			break;
		case MotionEvent.ACTION_MOVE:
			if (zoomLevel > 1.0f && startSpan == 0 && !scrollLocked) {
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

	private void setScale(float newScale) {
		boolean wasZoomed = zoomLevel > 1.0f;
		zoomLevel = newScale;
		zooming = zoomLevel > 1.0f;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.setScaleX(zoomLevel);
			child.setScaleY(zoomLevel);
		}
		setOffset(offsetX, offsetY);
		if (listener != null && !wasZoomed && zooming) {
			listener.startPageMode();
		}
		else if (listener != null && wasZoomed && !zooming) {
			listener.stopPageMode();
		}
	}

	private void setOffset(float x, float y) {
		float limitX = getWidth() * (zoomLevel - 1) / 2;
		float limitY = getHeight() * (zoomLevel - 1) / 2;
		offsetX = Math.max(-limitX, Math.min(limitX, x));
		offsetY = Math.max(-limitY, Math.min(limitY, y));
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.setTranslationX(offsetX);
			child.setTranslationY(offsetY);
		}
	}
}
