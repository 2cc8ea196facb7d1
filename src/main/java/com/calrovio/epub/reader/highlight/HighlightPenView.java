/*
 * Renders a framed, shaded preview of a bitmap as this view's image. The constructor uses the
 * requested size and the screen density to build an outer shadow rectangle, an inner content
 * rectangle with a rounded clip path, a vertical shade gradient and a two-headed arrow path.
 * renderBitmap then composes a fresh bitmap around the given one from that fixed state and returns
 * its size.
 */
package com.calrovio.epub.reader.highlight;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.widget.ImageView;

public class HighlightPenView extends ImageView {

	private Paint fillPaint;
	private Paint strokePaint;
	private Path clipPath;
	private Path arrowPath;
	private Paint shadowPaint;

	private float density;

	private Rect outerRect;
	private Rect innerRect;

	private boolean pointsUp;
	private int width;
	private int height;

	public HighlightPenView(Context context, int width, int height, boolean pointsUp) {
		super(context);

		this.pointsUp = pointsUp;

		float density = getResources().getDisplayMetrics().density;
		this.density = density;
		/* Initialize stroke/fill objects and dimensions */
		this.width = width;
		this.height = height;
		// The shade runs from translucent gray at the top to fully transparent at three quarters
		// of the height, and CLAMP keeps it transparent below that.
		int argb = Color.argb(50, 50, 50, 50);
		int argb0 = 0;
		int argb02 = 0;
		int[] colors = new int[]{argb, argb0, argb02};

		float[] positions = new float[]{0f, 0.75f, 1f};
		LinearGradient gradient = new LinearGradient(this.width / 2, 0, this.width / 2, this.height, colors, positions, Shader.TileMode.CLAMP);

		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setShader(gradient);

		strokePaint = new Paint();
		strokePaint.setColor(Color.argb(255, 71, 114, 225));
		strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		strokePaint.setAntiAlias(true);
		strokePaint.setStrokeWidth(1 * density);

		int offset = Math.round(2 * density);

		// The outer frame starts 2dp from the left and is 1dp larger than the content on every
		// side: with density 2, width 100 and height 40 it is (4, 0, 108, 44).
		outerRect = new Rect(offset, 0,
				this.width + Math.round(1 * density) * 2 + offset,
				this.height + Math.round(1 * density) * 2
		);

		// The content sits 1dp inside the outer frame; in the same example it is (6, 2, 106, 42).
		int left = Math.round(2 * density) + Math.round(1 * density);
		int top = Math.round(1 * density);

		innerRect = new Rect(
				left, top,
				left + this.width,
				top + this.height
		);

		clipPath = new Path();
		clipPath.addRoundRect(new RectF(innerRect), 4 * density, 4 * density, Path.Direction.CW);

		// Double-headed arrow across the inner rectangle
		if (this.pointsUp) {

			// With pointsUp set, the shape runs horizontally at mid-height: a triangle at each end
			// of innerRect reaches 5dp inward, and a line joins them.
			int matrixColumnWidth = Math.round(5 * density);
			int matrixRowHeight = Math.round(4 * density);

			int x = innerRect.left;
			int y1 = innerRect.top + (innerRect.bottom - innerRect.top) / 2;
			int y2 = y1 - matrixRowHeight;
			int y3 = y1 + matrixRowHeight;

			int x1 = innerRect.left + this.width;
			int x2 = innerRect.left + matrixColumnWidth;
			int x3 = innerRect.left + this.width - matrixColumnWidth;

			arrowPath = new Path();
			arrowPath.moveTo(x, y2);
			arrowPath.lineTo(x, y3);
			arrowPath.lineTo(x2, y1);
			arrowPath.close();

			Path line2 = new Path();
			line2.moveTo(x2, y1);
			line2.lineTo(x3, y1);
			line2.close();
			arrowPath.addPath(line2);

			line2.reset();
			line2.moveTo(x3, y1);
			line2.lineTo(x1, y3);
			line2.lineTo(x1, y2);
			line2.close();
			arrowPath.addPath(line2);
		} else {

			// Otherwise the same shape runs vertically through the horizontal centre, with
			// triangles at the top and bottom edges.
			int matrixColumnWidth = Math.round(4 * density);
			int matrixRowHeight = Math.round(5 * density);

			int x1 = innerRect.left + (innerRect.right - innerRect.left) / 2 - matrixColumnWidth;
			int x2 = innerRect.left + (innerRect.right - innerRect.left) / 2 + matrixColumnWidth;
			int x = (x1 + x2) / 2;

			int y1 = innerRect.top;

			int y2 = innerRect.top + this.height;

			int y3 = innerRect.top + matrixRowHeight;
			int y = y2 - matrixRowHeight;

			arrowPath = new Path();
			arrowPath.moveTo(x1, y1);
			arrowPath.lineTo(x2, y1);
			arrowPath.lineTo(x, y3);
			arrowPath.close();

			Path line2 = new Path();
			line2.moveTo(x, y3);
			line2.lineTo(x, y);
			line2.close();
			arrowPath.addPath(line2);

			line2.reset();
			line2.moveTo(x, y);
			line2.lineTo(x2, y2);
			line2.lineTo(x1, y2);
			line2.close();
			arrowPath.addPath(line2);
		}
		shadowPaint = new Paint();
		shadowPaint.setColor(Color.GRAY);
		shadowPaint.setStrokeWidth(0);
		shadowPaint.setStyle(Paint.Style.FILL);
		shadowPaint.setAntiAlias(true);
		shadowPaint.setShadowLayer(2 * density, 0, Math.round(1 * density), Color.argb(50, 0, 0, 0));
		// CENTER shows the composed bitmap at its own size, without scaling.
		setScaleType(ScaleType.CENTER);
	}

	public Point renderBitmap(Bitmap handle, int x, int y) {

		// Adds 2dp on each side and 3dp below to hold the shadow blur and its downward offset;
		// density 2, width 100 and height 40 give 112 by 50.
		Bitmap canvasBitmap = Bitmap.createBitmap(
				outerRect.width() + Math.round(density * 2) * 2,
				outerRect.height()
						+ Math.round(1 * density)
						+ Math.round(density * 2),

				Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(canvasBitmap);

		// The shadow is drawn before clipping, because once clipPath is applied, anything outside
		// the rounded content area is discarded.
		c.drawRoundRect(new RectF(outerRect), 4 * density, 4 * density, shadowPaint);

		c.clipPath(clipPath);
		// The handle is drawn unscaled from the content's top-left corner and cropped to the
		// rounded corners, and the gradient then shades it.
		c.drawBitmap(handle,
				innerRect.left, innerRect.top,
				null);
		c.drawRect(innerRect, fillPaint);

		// Each call creates a new bitmap that replaces the previous image; the returned point
		// holds its width and height in pixels.
		setImageBitmap(canvasBitmap);
		return new Point(canvasBitmap.getWidth(), canvasBitmap.getHeight());
	}

}
