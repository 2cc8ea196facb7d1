/*
 * Handles pinch gestures for an ImageZoomView, sharing its currentScale, mode and matrix fields
 * with ImageZoomTouchListener. Scaling begins by setting mode 2, and each step multiplies
 * currentScale, clamps it to minScale and maxScale, and post-scales the matrix. When the pinch
 * ends below 1/baseScale, a ZoomResetTask is posted to restore scale 1.
 */
package com.calrovio.epub.reader.custom;

import android.os.Handler;
import android.view.ScaleGestureDetector;

/**
 * OnScaleGestureDetector implementation for the ImageZoomView
 * @see ImageZoomView
 */
class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
	final ImageZoomView zoomView;
	
	ZoomScaleListener(ImageZoomView zoomView){
		this.zoomView = zoomView;
	}
	
	/* (non-Javadoc)
	 * @see android.view.ScaleGestureDetector.SimpleOnScaleGestureListener#onScale(android.view.ScaleGestureDetector)
	 */
	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		float mScaleFactor = detector.getScaleFactor();
		// The applied factor is recomputed after clamping so the matrix changes exactly as much as
		// currentScale does: scale 2 times factor 1.5 gives 3, and with maxScale 2.5 the scale
		// becomes 2.5 and the factor 1.25.
		float origScale = zoomView.currentScale;
		zoomView.currentScale *= mScaleFactor;
		if (zoomView.currentScale > zoomView.maxScale) {
			zoomView.currentScale = zoomView.maxScale;
			mScaleFactor = zoomView.maxScale / origScale;
		} else if (zoomView.currentScale < zoomView.minScale) {
			zoomView.currentScale = zoomView.minScale;
			mScaleFactor = zoomView.minScale / origScale;
		}

		// If the scaled content fits the view in either dimension, it zooms about the view centre;
		// otherwise it zooms about the pinch focus point.
		if (zoomView.origWidth * zoomView.currentScale <= zoomView.viewWidth || zoomView.origHeight * zoomView.currentScale <= zoomView.viewHeight)
		    zoomView.matrix.postScale(mScaleFactor, mScaleFactor, zoomView.viewWidth / 2, zoomView.viewHeight / 2);
		else
			zoomView.matrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());

		zoomView.fixTranslation();
		return true;
	}
	
	/* (non-Javadoc)
	 * @see android.view.ScaleGestureDetector.SimpleOnScaleGestureListener#onScaleBegin(android.view.ScaleGestureDetector)
	 */
	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		// zoom mode
		zoomView.mode = 2;
		return true;
	}
	
	/* (non-Javadoc)
	 * @see android.view.ScaleGestureDetector.SimpleOnScaleGestureListener#onScaleEnd(android.view.ScaleGestureDetector)
	 */
	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		// The reset is posted 100 ms later on a Handler bound to the calling thread's looper;
		// ZoomResetTask sets currentScale to 1 and calls setZoom.
		if(zoomView.currentScale < 1f/zoomView.baseScale){
			Handler hand = new Handler();
			hand.postDelayed(new ZoomResetTask(this), 100);
		}
	}
}
