/*
 * Shows one image through a matrix. resetZoom fits and centres the image at currentScale 1
 * whenever the bitmap or the view size changes. setZoom scales relative to that fit, and fling and
 * fixTranslation move the image while keeping its edges at the view edges, or centring it when it
 * is smaller than the view. Touch and pinch input go to ImageZoomTouchListener and
 * ZoomScaleListener, which are given this view; the fields are package-private so that code in
 * this package can read and change them. origWidth and origHeight only hold values once resetZoom
 * has run with a drawable and a non-zero view size.
 */
package com.calrovio.epub.reader.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view with pinch zoom and drag. currentScale is relative to the fitted image (1 = the
 * whole image fits the view). A pinch that ends below 1/baseScale springs back to 1; a release
 * while the image is pinched down to minScale tells the action listener (the popup closes).
 */
public class ImageZoomView extends ImageView {

	Matrix matrix = new Matrix();
	ScaleGestureDetector scaleDetector;

	/** 0 none, 1 drag, 2 zoom. */
	int mode = 0;

	PointF lastPoint = new PointF();
	PointF startPoint = new PointF();

	float minScale = 0.5f;
	float maxScale = 3f;
	float baseScale = 1f;
	float currentScale = 1f;

	/** Size of the fitted image at currentScale 1. */
	float origWidth;
	float origHeight;
	int viewWidth;
	int viewHeight;

	/**
	 * Scratch array reused by every getValues call.
	 */
	private float[] values = new float[9];
	private ReadyListener actionListener = null;

	final ReleaseHandler releaseHandler = new ReleaseHandler();

	/**
	 * Runs when the finger leaves the image.
	 */
	final class ReleaseHandler {
		void onRelease() {
			// Uses <=, so an image at exactly minScale counts.
			if (currentScale <= minScale && actionListener != null) {
				actionListener.onReady();
			}
		}
	}

	public ImageZoomView(Context context) {
		super(context);
		init(context);
	}

	public ImageZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// A clickable view receives the whole touch stream.
		super.setClickable(true);
		scaleDetector = new ScaleGestureDetector(context, new ZoomScaleListener(this));
		setImageMatrix(matrix);
		// With MATRIX scale type the ImageView draws through the image matrix; other scale types
		// would ignore it.
		setScaleType(ScaleType.MATRIX);
		setOnTouchListener(new ImageZoomTouchListener(this));
	}

	public void setOnActionListener(ReadyListener listener) {
		this.actionListener = listener;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		resetZoom();
	}

	/**
	 * Fits the whole image into the view, centred, at currentScale 1.
	 */
	public void resetZoom() {
		// currentScale is reset even when the method returns early below.
		currentScale = 1f;
		Drawable drawable = getDrawable();
		// Before the first layout the size is 0; onSizeChanged calls this method again once the
		// size is known.
		if (drawable == null || viewWidth == 0 || viewHeight == 0) {
			return;
		}
		int bmWidth = drawable.getIntrinsicWidth();
		int bmHeight = drawable.getIntrinsicHeight();
		if (bmWidth <= 0 || bmHeight <= 0) {
			return;
		}
		// A 2000x1000 bitmap in a 1080x1920 view gives fit = min(0.54, 1.92) = 0.54. The image
		// becomes 1080x540, and its top offset is (1920 - 540) / 2 = 690.
		float fit = Math.min((float) viewWidth / bmWidth, (float) viewHeight / bmHeight);
		matrix.setScale(fit, fit);
		origWidth = bmWidth * fit;
		origHeight = bmHeight * fit;
		matrix.postTranslate((viewWidth - origWidth) / 2f, (viewHeight - origHeight) / 2f);
		setImageMatrix(matrix);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;
		viewHeight = h;
		resetZoom();
	}

	/**
	 * Zooms to the given scale. Without keepPosition the image is centred again; with it the
	 * image scales around the view centre from where it is.
	 */
	void setZoom(float scale, boolean keepPosition) {
		currentScale = scale;
		if (!keepPosition) {
			// resetZoom puts currentScale back to 1, so the requested scale is saved across the
			// call.
			float current = currentScale;
			resetZoom();
			currentScale = current;
		}
		matrix.getValues(values);
		Drawable drawable = getDrawable();
		if (drawable == null || drawable.getIntrinsicWidth() <= 0) {
			return;
		}
		// target is the matrix scale that shows origWidth times currentScale on screen. With the
		// example above and currentScale 2, target is 1080 * 2 / 2000 = 1.08.
		float target = origWidth * currentScale / drawable.getIntrinsicWidth();
		// The factor is relative to the scale already in the matrix: 1.08 / 0.54 gives 2. It is
		// applied around the view centre.
		float factor = target / values[Matrix.MSCALE_X];
		matrix.postScale(factor, factor, viewWidth / 2f, viewHeight / 2f);
		fixTranslation();
		setImageMatrix(matrix);
	}

	/**
	 * Moves on after a release by the given speed (pixels), then keeps the image in bounds.
	 */
	void fling(int velocityX, int velocityY) {
		// The speeds are used directly as pixel offsets, and only along an axis where the scaled
		// image is larger than the view.
		float dx = fixDragTranslation(velocityX, viewWidth, origWidth * currentScale);
		float dy = fixDragTranslation(velocityY, viewHeight, origHeight * currentScale);
		matrix.postTranslate(dx, dy);
		fixTranslation();
	}

	/**
	 * Keeps the image edges at the view edges, or centres an image smaller than the view.
	 */
	void fixTranslation() {
		matrix.getValues(values);
		float transX = values[Matrix.MTRANS_X];
		float transY = values[Matrix.MTRANS_Y];
		// Bounds use the size at currentScale, so currentScale must match the matrix.
		float fixX = getFixTranslation(transX, viewWidth, origWidth * currentScale);
		float fixY = getFixTranslation(transY, viewHeight, origHeight * currentScale);
		if (fixX != 0 || fixY != 0) {
			matrix.postTranslate(fixX, fixY);
		}
	}

	private float getFixTranslation(float trans, float viewSize, float contentSize) {
		float minTrans;
		float maxTrans;
		if (contentSize <= viewSize) {
			// smaller than the view: centred
			return (viewSize - contentSize) / 2f - trans;
		}
		// For content 2160 in a view of 1080, trans must stay between -1080 and 0. A trans of 100
		// gets a correction of -100.
		minTrans = viewSize - contentSize;
		maxTrans = 0;
		if (trans < minTrans) {
			return minTrans - trans;
		}
		if (trans > maxTrans) {
			return maxTrans - trans;
		}
		return 0;
	}

	/**
	 * A drag moves the image only along an axis where it is larger than the view.
	 */
	float fixDragTranslation(float delta, float viewSize, float contentSize) {
		if (contentSize <= viewSize) {
			return 0;
		}
		return delta;
	}
}
