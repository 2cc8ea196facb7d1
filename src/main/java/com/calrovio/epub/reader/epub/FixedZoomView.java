package com.calrovio.epub.reader.epub;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The zoom layer of the fixed-layout pages: a container whose content is scaled by a pinch
 * (handleScale) and moved by a one-finger drag while zoomed (handleDrag). The content stays
 * between 1x and 4x and is never moved past its own edges. ProgressDialog2 forwards the touches
 * it receives while its loading dialog covers the pages.
 */
public class FixedZoomView extends FrameLayout {

	private static final float MIN_SCALE = 1.0f;
	private static final float MAX_SCALE = 4.0f;
	private static final int INVALID_POINTER = -1;

	/** While true the owner does not pass touches to handleScale and handleDrag. */
	public boolean touchLocked = false;

	private final ScaleGestureDetector scaleDetector;
	private float zoomScale = MIN_SCALE;
	private float offsetX = 0;
	private float offsetY = 0;
	private float lastX = 0;
	private float lastY = 0;
	private int activePointerId = INVALID_POINTER;

	public FixedZoomView(Context context) {
		this(context, null);
	}

	public FixedZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(context, new PinchListener());
	}

	/**
	 * Feeds a touch event to the pinch detector, which scales the content about the fingers'
	 * focus point.
	 */
	public void handleScale(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
	}

	/**
	 * Moves the zoomed content with one finger. Nothing moves at 1x or while a pinch is in
	 * progress.
	 */
	public void handleDrag(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			activePointerId = event.getPointerId(0);
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE: {
			int index = event.findPointerIndex(activePointerId);
			if (index < 0) {
				break;
			}
			float x = event.getX(index);
			float y = event.getY(index);
			if (!scaleDetector.isInProgress() && zoomScale > MIN_SCALE) {
				offsetX += x - lastX;
				offsetY += y - lastY;
				applyTransform();
			}
			lastX = x;
			lastY = y;
			break;
		}
		case MotionEvent.ACTION_POINTER_UP: {
			int index = event.getActionIndex();
			if (event.getPointerId(index) == activePointerId) {
				// The finger that was dragging is lifted: another finger takes over.
				int newIndex = (index == 0) ? 1 : 0;
				activePointerId = event.getPointerId(newIndex);
				lastX = event.getX(newIndex);
				lastY = event.getY(newIndex);
			}
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			activePointerId = INVALID_POINTER;
			break;
		default:
			break;
		}
	}

	/** Keeps the scaled content covering the view, then scales and moves every child. */
	private void applyTransform() {
		float maxX = getWidth() * (zoomScale - 1) / 2;
		float maxY = getHeight() * (zoomScale - 1) / 2;
		offsetX = Math.max(-maxX, Math.min(maxX, offsetX));
		offsetY = Math.max(-maxY, Math.min(maxY, offsetY));
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.setPivotX(getWidth() / 2f - child.getLeft());
			child.setPivotY(getHeight() / 2f - child.getTop());
			child.setScaleX(zoomScale);
			child.setScaleY(zoomScale);
			child.setTranslationX(offsetX);
			child.setTranslationY(offsetY);
		}
	}

	private class PinchListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float newScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, zoomScale * detector.getScaleFactor()));
			// The content point under the focus stays under it: the offset grows with the scale.
			float focusX = detector.getFocusX() - getWidth() / 2f;
			float focusY = detector.getFocusY() - getHeight() / 2f;
			offsetX = focusX - (focusX - offsetX) * newScale / zoomScale;
			offsetY = focusY - (focusY - offsetY) * newScale / zoomScale;
			zoomScale = newScale;
			applyTransform();
			return true;
		}
	}
}
