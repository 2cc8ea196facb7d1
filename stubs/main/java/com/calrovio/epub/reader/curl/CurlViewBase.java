// Stand-in for the page-curl renderer (a plain view showing the current page's bitmap): what both curl views share.
package com.calrovio.epub.reader.curl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A plain view in place of the page-curl renderer: no GL and no animation. It asks its
 * PageProvider for the page at the current index and draws that page's bitmap fitted into the
 * view. In SHOW_TWO_PAGES mode the back of the previous page stands on the left half and the
 * front of the current page on the right half, as the open pages of a book. The pages are asked
 * for after layout (never while drawing, since the providers draw other views into their bitmaps).
 */
public abstract class CurlViewBase extends View {

	public static final int SHOW_ONE_PAGE = 1;
	public static final int SHOW_TWO_PAGES = 2;

	PageProvider pageProvider;
	SizeChangeListener sizeChangedObserver;
	int currentIndex;
	int viewMode = SHOW_ONE_PAGE;
	boolean allowLastPageCurl = true;
	/** Margins as fractions of the view's width and height: left, top, right, bottom. */
	final float[] margins = new float[4];

	/** The page at currentIndex and the one before it (its back shows on the left in two-page mode). */
	final CurlPage currentPage = new CurlPage();
	final CurlPage previousPage = new CurlPage();

	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private boolean updatePending;

	private final Runnable updatePagesTask = new Runnable() {
		@Override
		public void run() {
			updatePending = false;
			updatePages();
		}
	};

	public CurlViewBase(Context context) {
		super(context);
	}

	public CurlViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CurlViewBase(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setPageProvider(PageProvider pageProvider) {
		this.pageProvider = pageProvider;
		requestPages();
	}

	public void setSizeChangedObserver(SizeChangeListener observer) {
		this.sizeChangedObserver = observer;
	}

	public void setViewMode(int viewMode) {
		this.viewMode = viewMode;
		requestPages();
	}

	public void setAllowLastPageCurl(boolean allowLastPageCurl) {
		this.allowLastPageCurl = allowLastPageCurl;
	}

	public void setMargins(float left, float top, float right, float bottom) {
		margins[0] = left;
		margins[1] = top;
		margins[2] = right;
		margins[3] = bottom;
		invalidate();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
		requestPages();
	}

	/** Asks the provider for the pages once the current layout pass is over. */
	void requestPages() {
		if (!updatePending) {
			updatePending = true;
			post(updatePagesTask);
		}
	}

	/** Asks the provider for the current page (and the one before it in two-page mode) and redraws. */
	void updatePages() {
		currentPage.reset();
		previousPage.reset();
		RectF area = pageArea();
		int width = (int) area.width();
		int height = (int) area.height();
		// a hidden view has no surface to render to, so the renderer asks for no pages
		if (pageProvider != null && width > 0 && height > 0 && getVisibility() == VISIBLE) {
			int count = pageProvider.getPageCount();
			if (currentIndex >= 0 && currentIndex < count) {
				pageProvider.updatePage(currentPage, width, height, currentIndex);
			}
			if (viewMode == SHOW_TWO_PAGES && currentIndex - 1 >= 0 && currentIndex - 1 < count) {
				pageProvider.updatePage(previousPage, width, height, currentIndex - 1);
			}
		}
		invalidate();
	}

	/** Whether a turn forward from the current index is allowed. */
	boolean canTurnForward() {
		if (pageProvider == null) {
			return false;
		}
		int count = pageProvider.getPageCount();
		return currentIndex < count - 1 || (allowLastPageCurl && currentIndex < count);
	}

	/** The area one page takes: the whole view inside the margins, or its right half in two-page mode. */
	RectF pageArea() {
		RectF area = contentArea();
		if (viewMode == SHOW_TWO_PAGES) {
			area.left = area.centerX();
		}
		return area;
	}

	RectF contentArea() {
		int w = getWidth();
		int h = getHeight();
		return new RectF(w * margins[0], h * margins[1], w - w * margins[2], h - h * margins[3]);
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		requestPages();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (sizeChangedObserver != null) {
			sizeChangedObserver.onSizeChanged(w, h);
		}
		requestPages();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		RectF area = contentArea();
		if (viewMode == SHOW_TWO_PAGES) {
			RectF left = new RectF(area.left, area.top, area.centerX(), area.bottom);
			RectF right = new RectF(area.centerX(), area.top, area.right, area.bottom);
			// The back side was handed over mirrored (it is seen from behind): mirror it back.
			drawFitted(canvas, previousPage.backBitmap, previousPage.backColor, left, true);
			drawFitted(canvas, currentPage.frontBitmap, currentPage.frontColor, right, false);
		} else {
			drawFitted(canvas, currentPage.frontBitmap, currentPage.frontColor, area, false);
		}
	}

	/** Draws bitmap scaled to fit box (aspect kept, centred), then its tint colour over it. */
	void drawFitted(Canvas canvas, Bitmap bitmap, int tint, RectF box, boolean mirrored) {
		if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() == 0 || bitmap.getHeight() == 0
				|| box.width() <= 0 || box.height() <= 0) {
			return;
		}
		float scale = Math.min(box.width() / bitmap.getWidth(), box.height() / bitmap.getHeight());
		float w = bitmap.getWidth() * scale;
		float h = bitmap.getHeight() * scale;
		float left = box.left + (box.width() - w) / 2.0f;
		float top = box.top + (box.height() - h) / 2.0f;
		Matrix matrix = new Matrix();
		if (mirrored) {
			matrix.postScale(-scale, scale);
			matrix.postTranslate(left + w, top);
		} else {
			matrix.postScale(scale, scale);
			matrix.postTranslate(left, top);
		}
		canvas.drawBitmap(bitmap, matrix, paint);
		if ((tint >>> 24) != 0) {
			Paint tintPaint = new Paint();
			tintPaint.setColor(tint);
			canvas.drawRect(left, top, left + w, top + h, tintPaint);
		}
	}
}
