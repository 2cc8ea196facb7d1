package com.calrovio.epub.reader.epub;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.calrovio.epub.reader.curl.FixedLayout_CurlView;

/**
 * The pinch, pan and swipe layer of the two-page fixed-layout reader (layout id screen_zoom). It
 * wraps the page views: every touch is watched by touchListener and still reaches the pages.
 * A pinch scales the spread and starts the reader's zoom mode, a drag pans a zoomed spread, and a
 * horizontal swipe at scale 1 turns the spread (direction 2 forward, 1 back, as goToPageIndex
 * takes them). turnForward/turnBackward play the turn as a synthetic swipe on a worker thread.
 */
public class FixedZoomView extends FrameLayout {

	/** Scale of one zoom step (keys, menu and double tap). */
	private static final float ZOOM_STEP = 0.5f;
	private static final float MAX_SCALE = 3.0f;

	/** 0 idle, 1 while a pinch or a drag is in progress. */
	static final class ZoomState {
		private int state = 0;

		int getState() {
			return state;
		}
	}

	public FixedLayoutBook listener = null;
	Context context;
	View.OnTouchListener touchListener = new ZoomTouchListener();
	final ZoomState zoomState = new ZoomState();
	private FixedLayout_CurlView curlView = null;

	boolean swiping = false;
	public boolean ready = false;
	public boolean pageTurnPending = false;
	public boolean zoomEnabled = true;
	public boolean zoomPending = false;
	public boolean zooming = false;
	public boolean pendingReset = false;
	public boolean zoomActive = false;
	public boolean touchLocked = false;
	/** 2 forward, 3 back. */
	public int pendingDirection = 0;
	public int zoomLevel = 1;
	public int zoomStep = 1;
	public int zoomTarget = 0;
	public float scale = 1.0f;

	private float offsetX = 0;
	private float offsetY = 0;
	private float downX = 0;
	private float downY = 0;
	private float lastX = 0;
	private float lastY = 0;
	private float startSpan = 0;
	private float startScale = 1.0f;

	public FixedZoomView(Context context) {
		super(context);
		this.context = context;
	}

	public FixedZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public void setCurlView(FixedLayout_CurlView curlView) {
		this.curlView = curlView;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		touchListener.onTouch(this, event);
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
		if (scale <= 1.0f) {
			return false;
		}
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

	/** Back to scale 1 at once. */
	public void fitPage() {
		setScale(1.0f);
	}

	/**
	 * Applies the pending zoom: to zoomTarget's level when zoomPending is set, or animated back to
	 * scale 1 when animate is true.
	 */
	public void applyZoom(boolean animate) {
		float target = zoomPending && zoomTarget > 2 ? zoomTarget : 1.0f;
		zoomPending = false;
		if (animate) {
			zoomState.state = 1;
			final float from = scale;
			final float to = target;
			final long start = System.currentTimeMillis();
			post(new Runnable() {
				@Override
				public void run() {
					float t = Math.min(1f, (System.currentTimeMillis() - start) / 200f);
					setScale(from + (to - from) * t);
					if (t < 1f) {
						post(this);
					}
					else {
						zoomState.state = 0;
					}
				}
			});
		}
		else {
			setScale(target);
		}
	}

	/** Restores the zoom level kept in zoomLevel. */
	public void restoreZoom() {
		setScale(zoomLevel > 1 ? 1.0f + (zoomLevel - 1) * ZOOM_STEP : 1.0f);
	}

	/**
	 * Back to scale 1 and, when a turn was queued, takes the next spread in pendingDirection.
	 */
	public void resetZoom() {
		setScale(1.0f);
		if (listener != null && pendingDirection == 2) {
			listener.goToPageIndex(2);
		}
		else if (listener != null && pendingDirection == 3) {
			listener.goToPageIndex(1);
		}
	}

	public void zoomIn() {
		if (zoomEnabled) {
			setScale(Math.min(MAX_SCALE, scale + ZOOM_STEP));
		}
	}

	public void zoomOut() {
		setScale(Math.max(1.0f, scale - ZOOM_STEP));
	}

	/** 1 zooms in one step, 2 zooms out one step. */
	public void zoomPage(int mode) {
		if (mode == 1) {
			zoomIn();
		}
		else if (mode == 2) {
			zoomOut();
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
		float newScale = Math.min(MAX_SCALE, 1.0f + Math.max(1, level) * ZOOM_STEP);
		setScale(newScale);
		setOffset((getWidth() / 2f - x) * (newScale - 1), (getHeight() / 2f - y) * (newScale - 1));
	}

	/**
	 * A pan reported by a page: leftOrRight 0 is the left page, pageWidthX the horizontal move and
	 * horizontal the vertical one, in page pixels.
	 */
	public void scrollTo(int leftOrRight, int pageWidthX, int horizontal) {
		if (scale > 1.0f) {
			setOffset(offsetX - pageWidthX * scale, offsetY - horizontal * scale);
		}
	}

	public void setZoomOffset(int x, int y) {
		setOffset(x, y);
	}

	/** A two-finger pinch: scales by the change of the finger distance. */
	public void handleScale(MotionEvent event) {
		if (!zoomEnabled || event.getPointerCount() < 2) {
			return;
		}
		float span = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_POINTER_DOWN) {
			startSpan = span;
			startScale = scale;
			zoomState.state = 1;
		}
		else if (action == MotionEvent.ACTION_MOVE && startSpan > 0) {
			setScale(Math.max(1.0f, Math.min(MAX_SCALE, startScale * span / startSpan)));
		}
		else if (action == MotionEvent.ACTION_POINTER_UP) {
			startSpan = 0;
			zoomState.state = 0;
		}
	}

	/** A one-finger drag: pans a zoomed spread. */
	public void handleDrag(MotionEvent event) {
		if (event.getPointerCount() != 1) {
			return;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (scale > 1.0f && startSpan == 0) {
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
		boolean wasZoomed = scale > 1.0f;
		scale = newScale;
		zoomActive = scale > 1.0f;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.setScaleX(scale);
			child.setScaleY(scale);
		}
		setOffset(offsetX, offsetY);
		if (listener != null && !wasZoomed && zoomActive) {
			listener.startZoom();
		}
		else if (listener != null && wasZoomed && !zoomActive) {
			listener.endZoom();
		}
	}

	private void setOffset(float x, float y) {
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

	/**
	 * Watches the touches: pinch and drag go to handleScale/handleDrag; a swipe over a fifth of
	 * the width at scale 1 turns the spread. While swiping (a played turn) it only moves the curl
	 * view.
	 */
	private final class ZoomTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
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
