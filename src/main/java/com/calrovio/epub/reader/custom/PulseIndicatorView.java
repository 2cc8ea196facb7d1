/*
 * Draws a pulse that animates by redrawing every frame. Each draw works out the ring's radius and
 * alpha from the uptime clock, so no animation state is kept and all instances pulse together. The
 * size is fixed in the constructor from radius and density, and changing radius later does not
 * resize the view.
 */
package com.calrovio.epub.reader.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

/**
 * Marks a point on the screen with a pulsing circle: a solid dot in the middle and a ring that
 * grows from the dot to the outer radius and fades out, once a second. The view is a square of
 * twice the scaled radius, so its centre is radius * scale from its left and top edges.
 */
public class PulseIndicatorView extends View {
	/** Outer radius of the pulse in dp. */
	public float radius = 24f;
	/** Display density: pixels per dp. */
	public float scale = 1f;
	/** Size of the view in pixels. */
	public int indicatorWidth = 0;
	public int indicatorHeight = 0;
	/** Where the marked point lies inside the view, as a share of its width and height. */
	public float anchorRatioX = 0.5f;
	public float anchorRatioY = 0.5f;

	private static final long PULSE_MS = 1000L;

	private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PulseIndicatorView(Context context) {
		super(context);
		scale = context.getResources().getDisplayMetrics().density;
		// At density 3 the view is 2 * 24 * 3 = 144 px square.
		indicatorWidth = (int) (2 * radius * scale);
		indicatorHeight = indicatorWidth;

		dotPaint.setStyle(Paint.Style.FILL);
		dotPaint.setColor(Color.argb(220, 255, 64, 64));
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(3 * scale);
		ringPaint.setColor(Color.rgb(255, 64, 64));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The parent's measure specs are ignored; the view is always this size.
		setMeasuredDimension(indicatorWidth, indicatorHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = indicatorWidth * anchorRatioX;
		float cy = indicatorHeight * anchorRatioY;
		float outer = radius * scale;
		float dot = outer / 4;

		// phase runs from 0 to 1 once per pulse
		float phase = (SystemClock.uptimeMillis() % PULSE_MS) / (float) PULSE_MS;
		// The ring grows from the dot's radius to the outer radius less half the stroke, so the
		// stroke stays inside the view. At density 2: outer 48, dot 12, stroke 6, ring from 12 to
		// 45.
		float ring = dot + (outer - dot - ringPaint.getStrokeWidth() / 2) * phase;
		// Alpha falls from 255 to 0 as the ring grows.
		ringPaint.setAlpha((int) (255 * (1 - phase)));

		canvas.drawCircle(cx, cy, ring, ringPaint);
		// The dot is drawn last, so it stays on top of the ring.
		canvas.drawCircle(cx, cy, dot, dotPaint);

		// keep animating while the pulse is on screen
		if (getVisibility() == View.VISIBLE) {
			// Once the view is not visible, no further frames are requested.
			postInvalidateOnAnimation();
		}
	}
}
