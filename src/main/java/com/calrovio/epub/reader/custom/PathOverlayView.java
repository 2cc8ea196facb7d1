package com.calrovio.epub.reader.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * View that draws a list of path shapes.
 */
public abstract class PathOverlayView extends View {
	/** Paint used to draw the shapes */
	protected Paint paint;
	
	/** Array of shapes to draw */
	protected ArrayList shapes;
	
	/** Scale factor */
	protected float density;
	
	public PathOverlayView(Context context){
		this(context, null);
	}
	
	public PathOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        shapes = new ArrayList();
        density = context.getResources().getDisplayMetrics().density;
    }
	
	/**
	 * Removes all shapes and redraws
	 */
    public void clearShapes() {
		shapes.clear();
		invalidate();
	}

	/**
	 * Adds a path shape to the list
	 * @see PathShape
	 * @param shape Shape representation that will be rendered as a path
	 */
	public void addShape(PathShape shape) {
		shapes.add(shape);
	    invalidateShape(shape);
	}
	
	/**
	 * Redraws only the area the shape covers, after scaling the path by density. For example,
	 * 10x10 bounds at density 2.0 give a 20x20 dirty rect.
	 */
	protected void invalidateShape(PathShape shape){
		RectF bounds = new RectF();
		Path region = new Path();
		Matrix scaleT = new Matrix();
		scaleT.setScale(density, density);
		shape.getPath().transform(scaleT, region);
		region.computeBounds(bounds, true);
		Rect r = new Rect();
		// Rounds to whole pixels, since invalidate takes an integer Rect.
		bounds.round(r);
	    invalidate(r);
	}
	
	/* (non-Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// All shapes share one Paint. Each shape must set every property it relies on in
		// applyPaint, or it inherits the previous shape's style.
		for(PathShape s : (ArrayList<PathShape>)shapes){
			s.applyPaint(paint);
			canvas.drawPath(s.getPath(), paint);
		}
	}
}
