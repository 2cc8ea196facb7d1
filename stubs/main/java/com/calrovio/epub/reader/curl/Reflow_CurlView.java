// Stand-in for the page-curl renderer (a plain view showing the current page's bitmap): the reflowable readers' curl view.
package com.calrovio.epub.reader.curl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * The reflowable readers' curl view (layout id curlView). Its pages are captures of the reader's
 * live layout: the provider is asked for the page at the current index only, and the index is
 * endless (the readers start it at 1073741823). The one-page reader hands the captured page with
 * setCurrentPageTexture and shows it as one page; the two-page reader hands its spread halves with
 * setSpreadBitmaps / setPageBitmaps (left halves come mirrored, as backs of pages).
 * The web views forward the finger to it (dispatchTouch, handleTouch, touchDown... / touchUp...):
 * a finished drag towards the left moves the index forward, towards the right back, and the page
 * at the new index is asked for. Nothing is animated.
 */
public class Reflow_CurlView extends CurlViewBase {

	/** The one-page reader that shows this view. */
	public Object callback;
	/** The two-page reader that shows this view. */
	public Object curlListener;
	/** Length of a turn the reader asks for (ms); this view turns at once. */
	public long animationDuration;
	/** Length of a swipe turn the reader asks for (ms); this view turns at once. */
	public long duration;
	/** Side of the last press: 1 on the right half (the right page turns forward), 2 on the left half. */
	public int curlState;
	/** Half of the view the last press fell on: 1 the left (primary) half, 2 the right (secondary) half. */
	public int mode;

	int twoPagesAsOnePageMode;
	final int[] lightPosition = new int[4];
	Bitmap spreadLeft;
	Bitmap spreadRight;

	private boolean pressed;
	private float downX;

	public Reflow_CurlView(Context context) {
		super(context);
	}

	public Reflow_CurlView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Reflow_CurlView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Non-zero: the two pages are shown as one page over the whole view (1 or 2: the reading direction). */
	public void setTwoPagesAsOnePageMode(int mode) {
		twoPagesAsOnePageMode = mode;
		requestPages();
	}

	/** Records where the light comes from (x, y of two points); this flat view draws no shading. */
	public void setLightPosition(int x1, int y1, int x2, int y2) {
		lightPosition[0] = x1;
		lightPosition[1] = y1;
		lightPosition[2] = x2;
		lightPosition[3] = y2;
	}

	/** The captured page: shown as the current page. */
	public void setCurrentPageTexture(Bitmap bitmap) {
		currentPage.setTexture(bitmap, CurlPage.SIDE_BOTH);
		postInvalidate();
	}

	/** The pages under the turning one: the right page and the (mirrored) left page. */
	public void setPageBitmaps(Bitmap right, Bitmap left) {
		spreadRight = right;
		spreadLeft = left;
		postInvalidate();
	}

	/** The captured spread: the (mirrored) left half and the right half. They replace the page's textures. */
	public void setSpreadBitmaps(Bitmap left, Bitmap right) {
		spreadLeft = left;
		spreadRight = right;
		currentPage.reset();
		postInvalidate();
	}

	/** The live layout is the only page there is: just the page at the current index is asked for. */
	@Override
	void updatePages() {
		currentPage.reset();
		RectF area = pageArea();
		int width = (int) area.width();
		int height = (int) area.height();
		if (pageProvider != null && width > 0 && height > 0
				&& currentIndex >= 0 && currentIndex < pageProvider.getPageCount()) {
			pageProvider.updatePage(currentPage, width, height, currentIndex);
		}
		invalidate();
	}

	@Override
	RectF pageArea() {
		if (twoPagesAsOnePageMode != 0) {
			return contentArea();
		}
		return super.pageArea();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (viewMode != SHOW_TWO_PAGES || twoPagesAsOnePageMode != 0) {
			RectF area = contentArea();
			drawFitted(canvas, currentPage.frontBitmap, currentPage.frontColor, area, false);
			return;
		}
		RectF area = contentArea();
		RectF left = new RectF(area.left, area.top, area.centerX(), area.bottom);
		RectF right = new RectF(area.centerX(), area.top, area.right, area.bottom);
		if (currentPage.backBitmap != null) {
			drawFitted(canvas, currentPage.backBitmap, currentPage.backColor, left, true);
		} else {
			drawFitted(canvas, spreadLeft, 0, left, true);
		}
		if (currentPage.frontBitmap != null) {
			drawFitted(canvas, currentPage.frontBitmap, currentPage.frontColor, right, false);
		} else {
			drawFitted(canvas, spreadRight, 0, right, false);
		}
	}

	/** A finger event forwarded by a web view (screen coordinates). */
	public boolean dispatchTouch(View source, MotionEvent event) {
		return handleTouch(source, event);
	}

	/** A finger event, real or synthetic (screen coordinates): down presses, up finishes the turn. */
	public boolean handleTouch(View source, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			press(event.getX());
			return true;
		case MotionEvent.ACTION_UP:
			finishTurn(event.getX());
			return true;
		case MotionEvent.ACTION_CANCEL:
			cancelTurn();
			return true;
		default:
			return pressed;
		}
	}

	/** The turn of the primary (left) side is given up at (x, y): the page falls back. */
	public void touchDownPrimary(float x, float y) {
		cancelTurn();
	}

	/** The turn of the primary (left) side is finished at (x, y). */
	public void touchUpPrimary(float x, float y) {
		finishTurn(x);
	}

	/** The turn of the secondary (right) side is given up at (x, y): the page falls back. */
	public void touchDownSecondary(float x, float y) {
		cancelTurn();
	}

	/** The turn of the secondary (right) side is finished at (x, y). */
	public void touchUpSecondary(float x, float y) {
		finishTurn(x);
	}

	/** In the double-page layout, the turn of the primary side is given up at (x, y). */
	public void touchDownLayoutPrimary(float x, float y) {
		cancelTurn();
	}

	/** In the double-page layout, the turn of the primary side is finished at (x, y). */
	public void touchUpLayoutPrimary(float x, float y) {
		finishTurn(x);
	}

	/** In the double-page layout, the turn of the secondary side is given up at (x, y). */
	public void touchDownLayoutSecondary(float x, float y) {
		cancelTurn();
	}

	/** In the double-page layout, the turn of the secondary side is finished at (x, y). */
	public void touchUpLayoutSecondary(float x, float y) {
		finishTurn(x);
	}

	private float toViewX(float screenX) {
		int[] location = new int[2];
		getLocationOnScreen(location);
		return screenX - location[0];
	}

	private void press(float screenX) {
		pressed = true;
		downX = toViewX(screenX);
		boolean leftHalf = downX < getWidth() / 2.0f;
		curlState = leftHalf ? 2 : 1;
		mode = leftHalf ? 1 : 2;
	}

	/** The drag ends at screenX: towards the left turns forward, towards the right turns back. */
	private void finishTurn(float screenX) {
		if (!pressed) {
			return;
		}
		pressed = false;
		float dx = toViewX(screenX) - downX;
		if (Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
			if (dx < 0) {
				if (canTurnForward()) {
					currentIndex++;
				}
			} else if (currentIndex > 0) {
				currentIndex--;
			}
		}
		requestPages();
	}

	private void cancelTurn() {
		pressed = false;
		requestPages();
	}
}
