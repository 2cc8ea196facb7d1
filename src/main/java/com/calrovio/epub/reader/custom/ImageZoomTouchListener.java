/*
 * Turns raw touch events into drag and click behaviour for an ImageZoomView by writing directly
 * into its shared fields (lastPoint, startPoint, mode, matrix). Every event goes to the view's
 * scale detector first, so ZoomScaleListener can switch mode to 2 and stop drags. A finger down
 * starts drag mode 1, moves pan the matrix, and lifting ends the gesture. The matrix is pushed
 * back to the view after every event, whatever its action.
 */
package com.calrovio.epub.reader.custom;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

/**
 * OnTouchlistener implementation for the ImageZoomView
 * @see ImageZoomView
 */
class ImageZoomTouchListener implements View.OnTouchListener {
	final ImageZoomView zoomView;
	
	ImageZoomTouchListener(ImageZoomView zoomView){
		this.zoomView = zoomView;
	}
	/* (non-Javadoc)
	 * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Feeding the detector before the switch lets a pinch change mode before this event's move
		// is handled, so a two-finger gesture is not also treated as a drag.
		zoomView.scaleDetector.onTouchEvent(event);
        PointF curr = new PointF(event.getX(), event.getY());

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            	zoomView.lastPoint.set(curr);
            	zoomView.startPoint.set(zoomView.lastPoint);
            	// drag mode
            	zoomView.mode = 1;
                break;

            case MotionEvent.ACTION_MOVE:
                // Moves only pan in drag mode; each step's delta is measured from the previous
                // point, not from the touch start, and is passed through fixDragTranslation with
                // the view size and the scaled content size before it is applied.
                if (zoomView.mode == 1) {
                    float dx = curr.x - zoomView.lastPoint.x;
                    float dy = curr.y - zoomView.lastPoint.y;
                    float scaleWidth = zoomView.origWidth * zoomView.currentScale;
                    float scaleHeight = zoomView.origHeight * zoomView.currentScale;
                    float fixTransX = zoomView.fixDragTranslation(dx, zoomView.viewWidth, scaleWidth);
                    float fixTransY = zoomView.fixDragTranslation(dy, zoomView.viewHeight, scaleHeight);
                    zoomView.matrix.postTranslate(fixTransX, fixTransY);
                    zoomView.fixTranslation();
                    zoomView.lastPoint.set(curr.x, curr.y);
                }
                break;

            case MotionEvent.ACTION_UP:
            	zoomView.releaseHandler.onRelease();
            		
            	zoomView.fling(0,0);
            	// no touch mode
            	zoomView.mode = 0;
                // A lift within 3 pixels of the down point on both axes counts as a tap: moving
                // (2, 1) triggers performClick, but moving (3, 0) does not.
                int xDiff = (int)Math.abs(curr.x - zoomView.startPoint.x);
                int yDiff = (int)Math.abs(curr.y - zoomView.startPoint.y);
                if (xDiff < 3 && yDiff < 3)
                    zoomView.performClick();
                break;

            case MotionEvent.ACTION_POINTER_UP:
            	// Lifting one finger of a multi-touch gesture drops to mode 0, so the remaining
            	// finger does not start panning.
            	zoomView.mode = 0;
                break;
        }
        
        zoomView.setImageMatrix(zoomView.matrix);

        return true;
	}
}
