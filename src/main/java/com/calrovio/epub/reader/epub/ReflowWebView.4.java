package com.calrovio.epub.reader.epub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import com.calrovio.epub.reader.highlight.ActionCallback;
import com.calrovio.epub.reader.highlight.DismissCallback;
import com.calrovio.epub.reader.highlight.DragListener;
import com.calrovio.epub.reader.highlight.HighlightColorListener;
import com.calrovio.epub.reader.highlight.HighlightManager;
import com.calrovio.epub.reader.highlight.HighlightPenMenu;
import com.calrovio.epub.reader.highlight.HighlightPenView;
import com.calrovio.epub.reader.highlight.MenuDismissListener;
import com.calrovio.epub.reader.highlight.PenMenu;
import com.calrovio.epub.reader.highlight.SelectionHandleOverlay;
import com.calrovio.epub.reader.highlight.SelectionPenController;
import com.calrovio.epub.reader.bridge.ConfigHolder;
import com.calrovio.epub.reader.model.AnnotationRecord;
import com.calrovio.epub.reader.model.AnnotationSegment;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.SwipeDetector;
import com.calrovio.epub.reader.database.NoteStore;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.util.AnnotationCodec;
import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.reader.util.ReaderUtil;
import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.config.ReaderFlags;
import com.calrovio.epub.lib.types.ImageLoadMode;
import com.calrovio.epub.lib.settings.SelectionStyle;
import com.calrovio.epub.lib.settings.SyncBookmark;
import com.calrovio.epub.lib.settings.SyncHighlight;
import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.lib.state.SyncRegistry;
import java.util.ArrayList;

/**
 * Reflowable page view that draws the text-selection overlay, routes taps and link requests,
 * deletes annotations and drives the magnifier shown while a selection handle is dragged.
 */
public final class ReflowWebView extends ReflowWebViewBase implements
		View.OnLongClickListener, View.OnTouchListener, DragListener,
		ActionCallback, DismissCallback, MenuDismissListener {

	public static int LAYOUT_DOUBLE = 1;

	public BookInfo pageState2 = new BookInfo();

	public boolean isBusy;
	public int currentSpineIndex = -1;

	private ImageView leftPageImage;
	public boolean isPageReady = true;
	boolean isMemoPending;
	boolean endHandleActive;
	NoteStore bookmarkStore = null;
	public HighlightManager highlightManager = null;
	public SelectionPenController highlightRenderer = null;
	public ArrayList bookmarkList = new ArrayList();
	private boolean leftHandleDragging;
	private boolean rightHandleDragging;

	float lastTouchX;
	float lastTouchY;

	public boolean interactive = true;
	public boolean isPinchActive = false;

	Paint highlightPaint;
	Paint penPaint;

	public int highlightColor;

	private FrameLayout memoLayer;
	private HighlightPenView memoView;
	public boolean hasScrolled;
	int baseWidth;
	int baseHeight;

	private int lastWidth;
	private int lastHeight;

	private int motionAction;
	Rect sourceStartRect;
	Rect endHandleRect;
	private FrameLayout contentFrame;
	private float highlightPadding;
	boolean useViewCapture;

	public float pixelScale;

	public HighlightColorListener annotationHandler;
	public HighlightPenMenu selectionListener;

	public boolean isSwipeDisabled;

	SwipeDetector gestureState;

	public PenMenu highlightHandler2;

	boolean isInvalidated;

	Rect highlightBounds;
	private float density;

	public final Handler uiHandler;

	/**
	 * Draws the selection only while isBusy is set and a pen layer exists. It fills each segment
	 * rectangle, then draws the two handles, as bitmaps or as lines with circles.
	 */
	private void drawOverlay(Canvas canvas) {
		if (isBusy && highlightRenderer.penLayer != null) {
			// Starts inverted so the first segment replaces every side. With no segments the
			// bounds stay inverted (left greater than right).
			highlightBounds.set(2147483647, 2147483647, 0, 0);

			int n = highlightRenderer.penLayer.segments.size();

			for (int k = 0; k < n; ++k) {
				canvas.drawRect(
						((AnnotationSegment) highlightRenderer.penLayer.segments
								.get(k)).left,
						((AnnotationSegment) highlightRenderer.penLayer.segments
								.get(k)).top,
						((AnnotationSegment) highlightRenderer.penLayer.segments
								.get(k)).right,
						((AnnotationSegment) highlightRenderer.penLayer.segments
								.get(k)).bottom, this.highlightPaint);

				if (this.highlightBounds.left > ((AnnotationSegment) highlightRenderer.penLayer.segments
						.get(k)).left) {
					this.highlightBounds.left = ((AnnotationSegment) highlightRenderer.penLayer.segments
							.get(k)).left;
				}

				if (this.highlightBounds.top > ((AnnotationSegment) highlightRenderer.penLayer.segments
						.get(k)).top) {
					this.highlightBounds.top = ((AnnotationSegment) highlightRenderer.penLayer.segments
							.get(k)).top;
				}

				if (this.highlightBounds.right < ((AnnotationSegment) highlightRenderer.penLayer.segments
						.get(k)).right) {
					this.highlightBounds.right = ((AnnotationSegment) highlightRenderer.penLayer.segments
							.get(k)).right;
				}

				if (this.highlightBounds.bottom < ((AnnotationSegment) highlightRenderer.penLayer.segments
						.get(k)).bottom) {
					this.highlightBounds.bottom = ((AnnotationSegment) highlightRenderer.penLayer.segments
							.get(k)).bottom;
				}
			}

			// Handles are drawn as bitmaps instead of circles in this mode
			boolean imageLoad = false;
			// Bitmap handles need all of: featureEnabled, night mode, a loaded config and the
			// BITMAP load mode. Otherwise circles are drawn.
			if (AppConfig2.featureEnabled && ReaderState.isNightMode
					&& ConfigHolder.getConfig() != null) {
				if (ConfigHolder.getConfig().getImageLoadMode() == ImageLoadMode.BITMAP) {
					imageLoad = true;
				}
			}

			// Handle rects are scaled to pixels by pixelScale, e.g. left 100 at scale 1.5 becomes
			// 150. The scaled copies shadow the fields so the fields keep their unscaled values.
			Rect sourceStartRect = new Rect(
					(int) (this.sourceStartRect.left * this.pixelScale),
					(int) (this.sourceStartRect.top * this.pixelScale),
					(int) (this.sourceStartRect.right * this.pixelScale),
					(int) (this.sourceStartRect.bottom * this.pixelScale));

			Rect endHandleRect = new Rect(
					(int) (this.endHandleRect.left * this.pixelScale),
					(int) (this.endHandleRect.top * this.pixelScale),
					(int) (this.endHandleRect.right * this.pixelScale),
					(int) (this.endHandleRect.bottom * this.pixelScale));

			// Negative edges are clamped to 0. The right-edge clamp to the view width happens only
			// in the non-scroll branch below.
			if (sourceStartRect.left < 0) {
				sourceStartRect.left = 0;
			}

			if (sourceStartRect.right < 0) {
				sourceStartRect.right = 0;
			}

			if (endHandleRect.left < 0) {
				endHandleRect.left = 0;
			}

			if (endHandleRect.right < 0) {
				endHandleRect.right = 0;
			}

			int maxRight = getWebViewWidth();

			float offsetX2 = 0;
			float offsetY2 = 0;
			float startX = 0;
			float startY = 0;
			float endX = 0;
			float endY = 0;
			float endLineX = 0;
			float endLineY = 0;
			float startCircleX = 0;
			float startCircleY = 0;
			float endCircleX = 0;
			float endCircleY = 0;

			// With page config 4 the points are shifted by the web view's live scroll offset.
			// Otherwise they are shifted by a page offset computed from pageIndex.
			if (PreferenceStore.getPageConfig(this.context) == 4
					&& this.pageState2.layoutMode != 3) {
				if (this.pageState2.layoutMode == 3) {
					int n2 = (int) ((this.pageState2.pageIndex - 1) * this.htmlUnitWidth * this.pixelScale);
				} else if (this.pageState2.layoutMode == 2) {
					int scrollX = this.webView.getScrollX();
					int scrollY = this.webView.getScrollY();
					startX = (float) (sourceStartRect.right + scrollX);
					startY = (float) (sourceStartRect.top + scrollY);
					endX = (float) (sourceStartRect.right + scrollX);
					endY = (float) (sourceStartRect.bottom + scrollY);
					offsetX2 = (float) (endHandleRect.left + scrollX);
					offsetY2 = (float) (endHandleRect.top + scrollY);
					endLineX = (float) (endHandleRect.left + scrollX);
					endLineY = (float) (endHandleRect.bottom + scrollY);
					startCircleX = (float) sourceStartRect.right;
					startCircleY = (float) sourceStartRect.top;
					endCircleX = (float) endHandleRect.left;
					endCircleY = (float) endHandleRect.bottom;
					if (!imageLoad) {
						startCircleX += (float) scrollX;
						// Circles sit highlightPadding beyond the line ends, the start above and
						// the end below. Bitmap handles get no padding because their anchor
						// positions them instead.
						startCircleY += scrollY - this.highlightPadding;
						endCircleX += (float) scrollX;
						endCircleY += scrollY + this.highlightPadding;
					}

					// The bounds move opposite to the handle points: the points gain the scroll
					// offset, the bounds lose it.
					this.highlightBounds.left -= scrollX;
					this.highlightBounds.top -= scrollY;
					this.highlightBounds.right -= scrollX;
					this.highlightBounds.bottom -= scrollY;
				} else {
					int scrollX = this.webView.getScrollX();
					int scrollY = this.webView.getScrollY();
					startX = (float) (sourceStartRect.left + scrollX);
					startY = (float) (sourceStartRect.top + scrollY);
					endX = (float) (sourceStartRect.left + scrollX);
					endY = (float) (sourceStartRect.bottom + scrollY);
					offsetX2 = (float) (endHandleRect.right + scrollX);
					offsetY2 = (float) (endHandleRect.top + scrollY);
					endLineX = (float) (endHandleRect.right + scrollX);
					endLineY = (float) (endHandleRect.bottom + scrollY);
					startCircleX = (float) sourceStartRect.left;
					startCircleY = (float) sourceStartRect.top;
					endCircleX = (float) endHandleRect.right;
					endCircleY = (float) endHandleRect.bottom;
					if (!imageLoad) {
						startCircleX += (float) scrollX;
						startCircleY += scrollY - this.highlightPadding;
						endCircleX += (float) scrollX;
						endCircleY += scrollY + this.highlightPadding;
					}

					this.highlightBounds.left -= scrollX;
					this.highlightBounds.top -= scrollY;
					this.highlightBounds.right -= scrollX;
					this.highlightBounds.bottom -= scrollY;
				}
			} else {
				if (sourceStartRect.left > maxRight) {
					sourceStartRect.left = maxRight;
				}

				if (sourceStartRect.right > maxRight) {
					sourceStartRect.right = maxRight;
				}

				if (endHandleRect.left > maxRight) {
					endHandleRect.left = maxRight;
				}

				if (endHandleRect.right > maxRight) {
					endHandleRect.right = maxRight;
				}

				if (this.pageState2.layoutMode == 3) {
					// Vertical layout (mode 3) pages run down, so the offset is on y, e.g. page 3,
					// unit height 800, scale 1.5 gives 2 * 800 * 1.5 = 2400.
					int pageOffset = (int) ((this.pageState2.pageIndex - 1)
							* this.htmlUnitHeight * this.pixelScale);
					startX = (float) sourceStartRect.left;
					startY = (float) (sourceStartRect.top + pageOffset);
					endX = (float) sourceStartRect.right;
					endY = (float) (sourceStartRect.top + pageOffset);
					offsetX2 = (float) endHandleRect.left;
					offsetY2 = (float) (endHandleRect.bottom + pageOffset);
					endLineX = (float) endHandleRect.right;
					endLineY = (float) (endHandleRect.bottom + pageOffset);
					startCircleX = (float) sourceStartRect.right;
					startCircleY = (float) sourceStartRect.top;
					endCircleX = (float) endHandleRect.left;
					endCircleY = (float) endHandleRect.bottom;
					if (!imageLoad) {
						// In mode 3 the circle padding is horizontal: the start moves right and
						// the end moves left.
						startCircleX += this.highlightPadding;
						startCircleY += (float) pageOffset;
						endCircleX += -this.highlightPadding;
						endCircleY += (float) pageOffset;
					}

					this.highlightBounds.left += 0;
					this.highlightBounds.top -= pageOffset;
					this.highlightBounds.right += 0;
					this.highlightBounds.bottom -= pageOffset;
				} else if (this.pageState2.layoutMode == 2) {
					// Other layouts offset on x using htmlUnitWidth. Mode 2 anchors the start line
					// on the rect's right edge and the end line on its left edge; the default does
					// the reverse.
					int pageOffset = (int) ((this.pageState2.pageIndex - 1)
							* this.htmlUnitWidth * this.pixelScale);
					startX = (float) (sourceStartRect.right + pageOffset);
					startY = (float) sourceStartRect.top;
					endX = (float) (sourceStartRect.right + pageOffset);
					endY = (float) sourceStartRect.bottom;
					offsetX2 = (float) (endHandleRect.left + pageOffset);
					offsetY2 = (float) endHandleRect.top;
					endLineX = (float) (endHandleRect.left + pageOffset);
					endLineY = (float) endHandleRect.bottom;
					startCircleX = (float) sourceStartRect.right;
					startCircleY = (float) sourceStartRect.top;
					endCircleX = (float) endHandleRect.left;
					endCircleY = (float) endHandleRect.bottom;
					if (!imageLoad) {
						startCircleX += (float) pageOffset;
						startCircleY += -this.highlightPadding;
						endCircleX += (float) pageOffset;
						endCircleY += this.highlightPadding;
					}

					this.highlightBounds.left -= pageOffset;
					this.highlightBounds.top += 0;
					this.highlightBounds.right -= pageOffset;
					this.highlightBounds.bottom += 0;
				} else {
					int pageOffset = (int) ((this.pageState2.pageIndex - 1)
							* this.htmlUnitWidth * this.pixelScale);
					startX = (float) (sourceStartRect.left + pageOffset);
					startY = (float) sourceStartRect.top;
					endX = (float) (sourceStartRect.left + pageOffset);
					endY = (float) sourceStartRect.bottom;
					offsetX2 = (float) (endHandleRect.right + pageOffset);
					offsetY2 = (float) endHandleRect.top;
					endLineX = (float) (endHandleRect.right + pageOffset);
					endLineY = (float) endHandleRect.bottom;
					startCircleX = (float) sourceStartRect.left;
					startCircleY = (float) sourceStartRect.top;
					endCircleX = (float) endHandleRect.right;
					endCircleY = (float) endHandleRect.bottom;
					if (!imageLoad) {
						startCircleX += (float) pageOffset;
						startCircleY += -this.highlightPadding;
						endCircleX += (float) pageOffset;
						endCircleY += this.highlightPadding;
					}

					this.highlightBounds.left -= pageOffset;
					this.highlightBounds.top += 0;
					this.highlightBounds.right -= pageOffset;
					this.highlightBounds.bottom += 0;
				}
			}

			// Set for both handle styles, before drawing.
			this.isInvalidated = true;

			if (imageLoad) {
				SelectionStyle selectionHandleImages = SelectionHandleOverlay.instance
						.getHandleImages();
				this.penPaint.setColor(selectionHandleImages.color);
				canvas.drawLine(startX, startY, endX, endY, this.penPaint);
				canvas.drawLine(offsetX2, offsetY2, endLineX, endLineY,
						this.penPaint);
				// Bitmap top-left equals the anchor point minus size times anchor, e.g. a 40 px
				// wide image with anchor.x 0.5 sits 20 px left of the point.
				float startHandleX = startCircleX - selectionHandleImages.normalFrame.image
						.getWidth()
						* selectionHandleImages.normalFrame.anchor.x;
				float startHandleY = startCircleY - selectionHandleImages.normalFrame.image
						.getHeight()
						* selectionHandleImages.normalFrame.anchor.y;
				float endHandleX = endCircleX - selectionHandleImages.selectedFrame.image
						.getWidth()
						* selectionHandleImages.selectedFrame.anchor.x;
				float endHandleY = endCircleY - selectionHandleImages.selectedFrame.image
						.getHeight()
						* selectionHandleImages.selectedFrame.anchor.y;
				// The overlay places handles in screen coordinates, so the web view's screen
				// origin is passed along with the local point.
				int[] offset = new int[2];
				this.webView.getLocationOnScreen(offset);
				SelectionHandleOverlay.instance.showStartHandle(offset[0],
						offset[1], (int) startHandleX, (int) startHandleY);
				SelectionHandleOverlay.instance.showEndHandle(offset[0],
						offset[1], (int) endHandleX, (int) endHandleY);
			} else {
				canvas.drawLine(startX, startY, endX, endY, this.penPaint);
				canvas.drawLine(offsetX2, offsetY2, endLineX, endLineY,
						this.penPaint);
				canvas.drawCircle(startCircleX, startCircleY,
						this.highlightPadding, this.penPaint);
				canvas.drawCircle(endCircleX, endCircleY,
						this.highlightPadding, this.penPaint);
			}

		}
	}

	/**
	 * Taps are ignored while swipes are disabled. When refreshHighlightsIfNeeded returns true, all
	 * drag and selection flags are cleared before the tap is routed. The views are hidden only if
	 * a selection was active.
	 */
	private void onViewClicked(View v) {
		if (this.isSwipeDisabled) {
			// Nothing to do.
		} else {
			ReaderFlags.viewClicked = true;
			if (refreshHighlightsIfNeeded()) {
				this.leftHandleDragging = false;
				this.rightHandleDragging = false;
				if (this.isBusy) {
					hideHighlightViews();
				}

				this.isBusy = false;
				this.isMemoPending = false;
				this.endHandleActive = false;
			}
			// The tap position is passed as "x:y" in whole pixels, e.g. "120:340".
			handleTapZone((int) lastTouchX + ":" + (int) lastTouchY, 0, false);
		}

	}

	/**
	 * Removes the annotation from its pen layer (if one has its id), the list, the store and the
	 * controller, in that order. When syncing is on, it then submits a record. Kind 0 is encoded
	 * as highlightKind and sent as a SyncBookmark. Kind 1 is encoded as underlineKind and sent as
	 * a SyncHighlight with its color. Other kinds are not synced.
	 */
	private void showAnnotation(AnnotationRecord annotation) {
		int layerIdx = indexOfPenLayer(annotation.getId());
		if (layerIdx != -1) {
			highlightManager.removeLayer(layerIdx);
		}

		bookmarkList.remove(annotation);
		bookmarkStore.delete(annotation);
		readerController.deleteAnnotation(annotation.getId());
		if (AppConfig2.featureEnabled && ReaderState.isNightMode
				&& SyncRegistry.syncTarget != null && annotation != null) {
			if (annotation.kind == 0) {
				String encoded = AnnotationCodec.formatAnnotationRecord(
						AnnotationCodec.highlightKind, this.pageState2.bookId,
						annotation.startPath, annotation.startOffset,
						annotation.endPath, annotation.endOffset,
						annotation.note);
				SyncBookmark syncBookmark = new SyncBookmark(encoded,
						annotation.page, annotation.spine, annotation.startPos,
						annotation.endPos);
				SyncRegistry.syncTarget.submit(syncBookmark);
			} else if (annotation.kind == 1) {
				String encoded = AnnotationCodec.formatAnnotationRecord(
						AnnotationCodec.underlineKind,
						this.pageState2.bookId, annotation.startPath,
						annotation.startOffset, annotation.endPath,
						annotation.endOffset, annotation.note);
				SyncHighlight syncTag = new SyncHighlight(encoded,
						annotation.page, annotation.spine, annotation.startPos,
						annotation.endPos, annotation.color);
				SyncRegistry.syncTarget.submit(syncTag);
			}
		}

	}

	private void presentSelectionPopup(AnnotationRecord annotationRecord,
			Rect rect, String selectionText, String source,
			boolean triggeredByLongPress) {
		// No popup during a pinch, for a zero-width or inverted rect, or for empty text.
		if (this.isPinchActive || rect.right <= rect.left
				|| selectionText.equals("")) {
			return;
		}

		this.selectionListener = new HighlightPenMenu(context);
		this.selectionListener.setDismissListener(this);
		createSelectionCallback();
		this.selectionListener.setColorListener(this.annotationHandler);
		// The popup is shown only when the night-mode sync path is off. Showing it sets
		// isPinchActive, so later calls return early while that flag stays true.
		if (!AppConfig2.featureEnabled || !ReaderState.isNightMode
				|| SyncRegistry.tocSyncerAlt == null) {
			this.isPinchActive = true;
			int height = this.leftPageImage.getDrawable()
					.getIntrinsicHeight();
			this.selectionListener.show(this, rect,
					DeviceUtils.getScreenSize(context), height,
					annotationRecord.offset, this.highlightColor);
		}
	}

	/**
	 * Image targets load through PageLoadTask after 250 ms. new Handler() binds to the calling
	 * thread's Looper, so this must run on a Looper thread.
	 */
	private void appendText(String paramString1, String paramString2) {
		if (!paramString2.equals("img") && !paramString2.equals("image")) {
			this.gestureState.scheduleTapReset(20);
			// When hidden or without native sync, only a view refresh is posted. Otherwise message
			// 301 carries the first string with arg1 0 and arg2 1.
			if (this.hidden || !AppConfig.useNativeSync) {
				this.uiHandler.post(new ViewRefreshTask(this));
				return;
			}
			Message msg = this.uiHandler.obtainMessage(301);
			msg.obj = paramString1;
			msg.arg1 = 0;
			msg.arg2 = 1;
			this.uiHandler.sendMessage(msg);
			return;
		}
		new Handler().postDelayed(new PageLoadTask(this, paramString1), 250L);
	}

	/**
	 * "table" goes to addNote. With native sync and page config other than 4, non-image requests
	 * only record a media-request flag and its time. Otherwise a non-empty target is resolved
	 * against the first part returned by splitPathAndName for baseDirPath. An empty target does
	 * nothing.
	 */
	private void requestBookMessage(String path1, String path2, String baseDirPath) {
		if (path1.equals("table")) {
			this.addNote(path2, baseDirPath);
		} else if (PreferenceStore.getPageConfig(context) != 4
				&& AppConfig.useNativeSync && !path1.equals("img")
				&& !path1.equals("image")) {
			ReaderFlags.mediaRequested = true;
			ReaderFlags.mediaRequestTime = System
					.currentTimeMillis();
		} else if (!path2.equals("")) {
			if (!baseDirPath.equals("")) {
				String[] parts = ReaderUtil.splitPathAndName(baseDirPath);
				path2 = parts[0] + "/" + path2;
			}
			if (path1.equals("img") || path1.equals("image")) {
				// Images hold off tap handling for 500 ms instead of the usual 20 ms.
				this.gestureState.scheduleTapReset(500);
				readerController.openResource(path1, path2, currentSpineIndex);
				return;
			}

			this.gestureState.scheduleTapReset(20);
		}

	}


	private void showLoadingState(String spineIdx, boolean force) {
		// Spine indexes of 10 and above are sent as action 2 with the index; lower ones as action
		// 13 with the force flag.
		if (this.currentSpineIndex >= 10) {
			readerController.sendAction(2, this.currentSpineIndex, -1, spineIdx);
		} else {
			readerController.sendAction(13, spineIdx, force);
		}
	}

	/**
	 * Renders the view through a temporary drawing cache with a transparent background. The view's
	 * own cache settings are restored afterwards. Returns null when no cache could be built.
	 */
	private Bitmap captureView(View view) {
		view.clearFocus();
		view.setPressed(false);
		boolean hadCache = view.willNotCacheDrawing();
		view.setWillNotCacheDrawing(false);
		int prevColor = view.getDrawingCacheBackgroundColor();
		view.setDrawingCacheBackgroundColor(0);
		// A cache built with a different background color would be reused as is, so it is dropped
		// first.
		if (prevColor != 0) {
			view.destroyDrawingCache();
		}
		view.buildDrawingCache();
		Bitmap cache = view.getDrawingCache();
		Bitmap snapshot = null;
		if (cache != null) {
			// A copy is required because destroyDrawingCache below releases the cache bitmap.
			snapshot = Bitmap.createBitmap(cache);
		}
		view.destroyDrawingCache();
		view.setWillNotCacheDrawing(hadCache);
		view.setDrawingCacheBackgroundColor(prevColor);
		return snapshot;
	}

	/**
	 * Shows a magnified crop of the page around (x, y) while the pen is enabled. motionAction 1
	 * hides the views instead. A repeated point returns early with no redraw.
	 */
	private void setScrollPosition(int x, int y) {
		if (AppConfig.penEnabled) {
			Bitmap bmp = null;
			if (this.useViewCapture) {
				bmp = this.captureView(this.webView);
			} else {
				bmp = this.webView.getDrawingCache();
			}
			if (bmp != null) {
				if (this.motionAction == 1) {
					this.hideHighlightViews();
				} else {
					if (this.lastWidth == x && this.lastHeight == y) {
						return;
					}
					this.lastWidth = x;
					this.lastHeight = y;
					int origMemoW = (int) ((float) x * this.pixelScale);
					int origMemoH = (int) ((float) y * this.pixelScale);
					float memoScale;
					int rawMemoViewW;
					int rawMemoViewH;
					if (this.pageState2.layoutMode == 3) {
						// The view is 40 by 150 density units in vertical layout and 150 by 40
						// otherwise. memoScale fits the short side to one base unit. E.g. density
						// 2, baseHeight 20 and pixelScale 2 give 80 / 40 = 2, so a 150 by 40 px
						// crop is enlarged to 300 by 80.
						rawMemoViewW = (int) (40.0F * this.density);
						rawMemoViewH = (int) (150.0F * this.density);
						memoScale = rawMemoViewW
								/ (this.baseWidth * this.pixelScale);
					} else {
						rawMemoViewW = (int) (150.0F * this.density);
						rawMemoViewH = (int) (40.0F * this.density);
						memoScale = rawMemoViewH
								/ (this.baseHeight * this.pixelScale);
					}

					int scaledMemoW = (int) (rawMemoViewW / memoScale);
					int scaledMemoH = (int) (rawMemoViewH / memoScale);

					if (scaledMemoW > bmp.getWidth()) {
						scaledMemoW = bmp.getWidth();
					}

					if (scaledMemoH > bmp.getHeight()) {
						scaledMemoH = bmp.getHeight();
					}

					// The crop is centered on the point and later clamped inside the bitmap. Its
					// size was already capped to the bitmap size, so the clamp cannot make sx or
					// sy negative.
					int sx = origMemoW - scaledMemoW / 2;
					int sy = origMemoH - scaledMemoH / 2;

					int dx;
					int dy;
					if (this.pageState2.layoutMode == 3) {
						// Vertical layout places the view two widths left of the point. Near the
						// left edge it moves above the point, or below if there is no room above.
						// A point below the view height hides it.
						dx = origMemoW - rawMemoViewW * 2;
						dy = origMemoH - rawMemoViewH / 2;
						if (dy < 0) {
							dy = 0;
						} else if (dy > this.getWebViewHeight()) {
							this.hideHighlightViews();
							return;
						}

						if (dx < 0) {
							dx = 0;
							dy = origMemoH - rawMemoViewH - rawMemoViewH / 2;
							if (dy < 0) {
								dy = rawMemoViewH / 2 + origMemoH;
							}
						}
					} else {
						// Other layouts place the view two heights above the point. Near the top
						// it moves left of the point, or right if there is no room. A point past
						// the view width hides it.
						dx = origMemoW - rawMemoViewW / 2;
						dy = origMemoH - rawMemoViewH * 2;
						if (dx < 0) {
							dx = 0;
						} else if (dx > this.getWebViewWidth()) {
							this.hideHighlightViews();
							return;
						}

						if (dy < 0) {
							dy = 0;
							dx = origMemoW - rawMemoViewW - rawMemoViewW / 2;
							if (dx < 0) {
								dx = rawMemoViewW / 2 + origMemoW;
							}
						}
					}

					// Keeps a 10 px margin from the right and bottom edges.
					if (dx + rawMemoViewW > this.getWebViewWidth() - 10) {
						dx = this.getWebViewWidth() - rawMemoViewW - 10;
					}

					if (dy + rawMemoViewH > this.getWebViewHeight() - 10) {
						dy = this.getWebViewHeight() - rawMemoViewH - 10;
					}

					if (sx < 0) {
						sx = 0;
					}

					if (sy < 0) {
						sy = 0;
					}

					if (sx + scaledMemoW > bmp.getWidth()) {
						sx = bmp.getWidth() - scaledMemoW;
					}

					if (sy + scaledMemoH > bmp.getHeight()) {
						sy = bmp.getHeight() - scaledMemoH;
					}

					// Created once. Size and orientation are fixed at that time, so a later layout
					// change keeps the first ones.
					if (this.memoView == null && this.contentFrame != null) {
						boolean vertical = this.pageState2.layoutMode == 3;
						this.memoView = new HighlightPenView(this.context,
								rawMemoViewW, rawMemoViewH, vertical);
						this.memoLayer = new FrameLayout(this.context);
						this.contentFrame.addView(this.memoLayer);
						this.memoLayer.addView(this.memoView);
					}

					if (this.memoView != null && this.memoLayer != null) {
						// 0 is View.VISIBLE.
						if (this.memoLayer.getVisibility() != 0) {
							this.memoLayer.setVisibility(0);
						}

						if (this.memoView.getVisibility() != 0) {
							this.memoView.setVisibility(0);
						}

						Matrix matrix = new Matrix();
						matrix.postScale(memoScale, memoScale);
						Bitmap memoBmp = Bitmap.createBitmap(bmp, sx, sy, scaledMemoW, scaledMemoH, matrix, false);
						Point offset = this.memoView.renderBitmap(memoBmp, 0, 0);
						// Recycled right after rendering, so renderBitmap must not keep a
						// reference to it.
						memoBmp.recycle();
						int[] location = new int[2];
						this.webView.getLocationOnScreen(location);
						FrameLayout.LayoutParams memoLayoutParams = (FrameLayout.LayoutParams) this.memoLayer.getLayoutParams();
						memoLayoutParams.leftMargin = location[0] + dx;
						memoLayoutParams.topMargin = location[1] + dy;
						memoLayoutParams.width = offset.x;
						memoLayoutParams.height = offset.y;
						this.memoLayer.setLayoutParams(memoLayoutParams);
					}

					// Only the captureView copy is owned here and recycled; the drawing-cache
					// bitmap belongs to the view. The flag is cleared, so later calls read the
					// drawing cache.
					if (this.useViewCapture) {
						this.useViewCapture = false;
						bmp.recycle();
					}

					this.invalidate();
				}

			}
		}
	}
}
