package com.calrovio.epub.reader.epub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.calrovio.epub.lib.settings.RemoteNote;
import com.calrovio.epub.lib.state.ReaderSession;
import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.lib.state.SyncRegistry;
import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.config.ReaderFlags;
import com.calrovio.epub.reader.curl.Reflow_CurlView;
import com.calrovio.epub.reader.database.BookStore2;
import com.calrovio.epub.reader.database.NoteStore;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.database.SpineDao;
import com.calrovio.epub.reader.highlight.ActionCallback;
import com.calrovio.epub.reader.highlight.DismissCallback;
import com.calrovio.epub.reader.highlight.DragListener;
import com.calrovio.epub.reader.highlight.HighlightManager;
import com.calrovio.epub.reader.highlight.HighlightPenMenu;
import com.calrovio.epub.reader.highlight.MenuDismissListener;
import com.calrovio.epub.reader.highlight.PenMenu;
import com.calrovio.epub.reader.media.MediaLayerManager;
import com.calrovio.epub.reader.model.AnchorNode;
import com.calrovio.epub.reader.model.AnnotationRecord;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.BookmarkItem;
import com.calrovio.epub.reader.model.NavPoint2;
import com.calrovio.epub.reader.model.SpineItem;
import com.calrovio.epub.reader.model.SwipeDetector;
import com.calrovio.epub.reader.opf.RecordList;
import com.calrovio.epub.reader.util.AnnotationCodec;
import com.calrovio.epub.reader.util.DeviceUtils;
import java.util.ArrayList;

/**
 * WebView for reflowable pages. It handles touch, long-press selection with two drag handles,
 * scroll-driven page turns in page config 4, highlight and bookmark layers, and the media overlay.
 */
public final class ReflowWebView extends ReflowWebViewBase implements View.OnLongClickListener,
		View.OnTouchListener, DragListener, ActionCallback, DismissCallback, MenuDismissListener {
	/**
	 * Not final, so applyDefaultMode reads whatever value is current when it is called.
	 */
	public static int LAYOUT_DOUBLE = 1;

	private static final String CALROVIO_JS_ID = "javascript:if(CalrovioMedia){CalrovioMedia.getMediaInfos(true);}";

	public Reflow_CurlView curlView;
	public boolean isLocked;
	private ReflowWebChromeClient chromeClient = null;
	boolean hasMediaOverlay;

	public float pixelScale;
	private float touchStartScale;

	public final Handler uiHandler;

	public boolean inputDisabled = false;
	public boolean isBusy;
	public HighlightPenMenu selectionListener;
	public PenMenu highlightHandler2;

	/*--------------------------------  EPUB ENGINE FIELDS  -----------------------------------*/
	public BookInfo pageState2 = new BookInfo();
	public int currentSpineIndex = -1;

	public boolean hasScrolled;
	public boolean pendingSpineChange;
	public boolean isPageReady = true;
	public ArrayList pageList = new ArrayList();
	private SpineDao contentLoader = null;
	private BookStore2 annotationEditor = null;
	NoteStore bookmarkStore = null;
	public HighlightManager highlightManager = null;
	public ArrayList annotationItems = new ArrayList();
	public ArrayList bookmarkList = new ArrayList();
	public AnnotationRecord copiedAnnotation = new AnnotationRecord();
	public NavPoint2 layoutState = new NavPoint2();
	private Rect highlightStartRect;
	private Rect highlightEndRect;

	public Bitmap snapshotBitmap;

	float lastTouchX;
	float lastTouchY;
	private float downTouchX;
	float downTouchY;
	private float rawDownX;
	private float rawDownY;
	boolean longPressTriggered;
	boolean secondLongPressTriggered;
	Runnable pageSettleRunnable;
	Runnable longPressRunnable;
	private boolean leftHandleDragging;
	private boolean rightHandleDragging;
	private int motionAction;
	boolean firstMove;
	boolean handleSwapped;
	private float dragOffsetX;
	private float dragOffsetY;
	private FrameLayout contentFrame;
	SwipeDetector gestureState;
	public MediaLayerManager mediaManager;
	boolean isMemoPending;
	boolean endHandleActive;
	public boolean interactive = true;
	boolean touchInProgress = false;
	public boolean dragMode = false;
	public int lastSpineIndex = 0;
	protected String lastUrl = "";
	int lastPageX;
	private int savedScrollX;
	private int savedScrollY;
	boolean skipNextScroll;
	private boolean highlightLayersActive;
	boolean dragHandlePending;
	boolean pendingLayerUpdate;
	boolean selectionLayersActive;

	public boolean isReflowMode = false;
	Rect endHandleRect;
	Rect sourceStartRect;

	/**
	 * pageState2.language must be non-null whenever AppConfig.japaneseModeOverride is set. For
	 * "ja" books, applyStatus sees the configured writing mode, and afterwards the mode is forced
	 * to 3.
	 */
	public void refreshPage() {
		if (!AppConfig.japaneseModeOverride || !pageState2.language.equals("ja")) {
		} else {
			pageState2.writingMode = AppConfig.japaneseWritingMode;
		}
		interactive = true;
		int min = getSpinePageNumber();
		int total = getBookTotalPage();
		// With an odd page count, the page before the last one counts as the last page.
		if (currentSpineIndex >= 10 && total != 0 && total % 2 == 1
				&& min == total - 1) {
			min = total;
		}
		// Example: total 7 and page 6 are reported as 7 of 7. This only applies from spine index
		// 10 on, and never when total is 0.
		contentLoader.applyStatus(pageState2, layoutState, min, total);
		if (AppConfig.japaneseModeOverride && pageState2.language.equals("ja")) {
			pageState2.writingMode = 3;
		}
	}

	public void clearSelection() {
		layoutState = new NavPoint2();
		// new Handler() binds to the calling thread's Looper, so this must run on a thread that
		// has one.
		new Handler().postDelayed(new PageActionTaskThree(this), 50L);
	}

	public void clearCurrentRange() {
		interactive = false;
		copiedAnnotation = new AnnotationRecord();
	}

	/**
	 * While interactive is false, further calls post nothing. refreshPage sets it back to true.
	 */
	public void scheduleRefresh() {
		if (!interactive) {
			return;
		} else {
			interactive = false;
			copiedAnnotation = new AnnotationRecord();
			new Handler().postDelayed(new PageActionTaskTwo(this), 50L);
			return;
		}
	}

	/**
	 * Notes go to the sync target only when sync is enabled, night mode is on and a target exists.
	 * The list is always handed to refreshBooks and then cleared, so items are never flushed
	 * twice.
	 */
	public void flushPendingHighlights() {
		if (AppConfig2.syncEnabled && ReaderState.isNightMode && SyncRegistry.syncTarget != null) {
			int count = annotationItems.size();
			for (int i = 0; i < count; ++i) {
				String key = AnnotationCodec.formatAnnotationRecord(AnnotationCodec.strikeKind,
						pageState2.bookKey,
						((BookmarkItem) annotationItems.get(i)).startPath,
						((BookmarkItem) annotationItems.get(i)).startOffset,
						((BookmarkItem) annotationItems.get(i)).endPath,
						((BookmarkItem) annotationItems.get(i)).endOffset,
						((BookmarkItem) annotationItems.get(i)).annotationType);
				RemoteNote p = new RemoteNote(key,
						((BookmarkItem) annotationItems.get(i)).remoteId,
						((BookmarkItem) annotationItems.get(i)).remoteText,
						((BookmarkItem) annotationItems.get(i)).remoteTime);
				SyncRegistry.syncTarget.addNote(p);
			}
		}
		annotationEditor.refreshBooks(annotationItems);
		annotationItems.clear();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!hasMediaOverlay) {
			return;
		}
		drawHighlights(canvas);
		drawOverlay(canvas);
		drawPenMarkers(canvas);
		// Reduces to: sync off, or night mode off, or the session says the overlay is visible.
		// Page mode 4 never gets the second overlay.
		if (!AppConfig2.syncEnabled || AppConfig2.syncEnabled && !ReaderState.isNightMode
				|| AppConfig2.syncEnabled && ReaderState.isNightMode
						&& ReaderSession.getInstance() != null
						&& ReaderSession.getInstance().options.overlayVisible) {
			if (webViewDelegate.getPageMode() != 4) {
				drawOverlay2(canvas);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onLongClick(View arg0) {
		return true;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (!hasMediaOverlay) {
			return;
		}
		// Swallows exactly one scroll event, then normal handling resumes.
		if (skipNextScroll) {
			skipNextScroll = false;
		} else if (PreferenceStore.getPageConfig(context) == 4 && pageState2.writingMode != 3) {
			// The first scroll after hasScrolled is reset only arms it and never turns a page.
			if (!hasScrolled) {
				hasScrolled = true;
			} else {
				int page;
				if (pageState2.writingMode == 3 && lastPageX == -1) {
					return;
				}
				if (pageState2.writingMode == 3) {
					page = (lastPageX - l + (getWidth() + 1)) / getWidth() + 1;
				} else {
					// Any partial scroll past a boundary counts as the next page. With height
					// 1000: t=0 gives 1, and t=1 or t=1000 gives 2.
					page = (getHeight() - 1 + t) / getHeight() + 1;
				}
				// Moves at most one page per scroll event, whatever the computed distance.
				if (page < pageState2.currentPage) {
					webViewDelegate.movePrevious();
				} else if (page > pageState2.currentPage) {
					webViewDelegate.moveNext();
				}
			}
		}
	}

	@Override
	public boolean onTouch(View container, MotionEvent event) {
		// Unless isLocked is true, every event is consumed here and nothing else runs.
		if (!isLocked) {
			return true;
		}
		float x = DeviceUtils
				.pxToDp(event.getX(), context)
				/ DeviceUtils.pxToDp(getScale(), context);
		float y = DeviceUtils
				.pxToDp(event.getY(), context)
				/ DeviceUtils.pxToDp(getScale(), context);
		motionAction = event.getAction();
		// ACTION_DOWN. Layer flags from the previous gesture are cleared before anything else.
		if (motionAction == 0) {
			if (dragHandlePending) {
				removeMediaOverlay();
			}
			if (selectionLayersActive || highlightLayersActive) {
				clearHighlightLayers();
			}
			highlightLayersActive = false;
			dragHandlePending = false;
			pendingLayerUpdate = false;
			selectionLayersActive = false;
			// A touch inside the current selection is consumed so that the selection survives.
			if (!hidden && isInsideSelection(x, y)) {
				return true;
			}
			if (!AppConfig.pageCurlEnabled) {
				webViewDelegate.onTouchDown(webView);
			}
			if (!hidden && !AppConfig.pageCurlEnabled) {
				// Handles are showing. The end rect is tested first, so it wins where the two
				// rects overlap. A touch outside both ends the selection.
				if (isBusy) {
					int ex = (int) event.getX();
					int ey = (int) event.getY();
					Point touchPoint = adjustPointForPage(new Point(ex, ey));
					if (highlightEndRect.contains(touchPoint.x, touchPoint.y)) {
						leftHandleDragging = false;
						rightHandleDragging = true;
					} else if (highlightStartRect.contains(touchPoint.x, touchPoint.y)) {
						leftHandleDragging = true;
						rightHandleDragging = false;
					} else {
						leftHandleDragging = false;
						rightHandleDragging = false;
						isBusy = false;
						isMemoPending = false;
						endHandleActive = false;
						refreshHighlightsIfNeeded();
					}
					// The offset keeps the handle from jumping under the finger. Example: a touch
					// at 300 px with pixelScale 2 is 150; with the anchor at 140 the offset is 10.
					dragOffsetX = 0.0F;
					dragOffsetY = 0.0F;
					if (isBusy) {
						int anchorX = 0;
						int anchorY = 0;
						// Mode 3 anchors on the horizontal centre and top/bottom edge, mode 2 on
						// the right/left edge, and other modes on the left/right edge. Mode 2 and
						// other modes use the vertical middle.
						if (pageState2.writingMode == 3) {
							if (leftHandleDragging) {
								anchorX = (sourceStartRect.left + sourceStartRect.right) / 2;
								anchorY = sourceStartRect.top;
							} else if (rightHandleDragging) {
								anchorX = (endHandleRect.left + endHandleRect.right) / 2;
								anchorY = endHandleRect.bottom;
							}
						} else if (pageState2.writingMode == 2) {
							if (leftHandleDragging) {
								anchorX = sourceStartRect.right;
								anchorY = (sourceStartRect.top + sourceStartRect.bottom) / 2;
							} else if (rightHandleDragging) {
								anchorX = endHandleRect.left;
								anchorY = (endHandleRect.bottom + endHandleRect.top) / 2;
							}
						} else if (leftHandleDragging) {
							anchorX = sourceStartRect.left;
							anchorY = (sourceStartRect.top + sourceStartRect.bottom) / 2;
						} else if (rightHandleDragging) {
							anchorX = endHandleRect.right;
							anchorY = (endHandleRect.bottom + endHandleRect.top) / 2;
						}
						dragOffsetX = ex / pixelScale - anchorX;
						dragOffsetY = ey / pixelScale - anchorY;
					}
				} else {
					refreshHighlightsIfNeeded();
				}
			}
			if (!hidden && !AppConfig.pageCurlEnabled) {
				if (longPressRunnable == null) {
					longPressRunnable = new ViewInvalidateTask(this);
				}
				longPressTriggered = false;
				// The long-press timer starts on every down and is cancelled on up or on movement
				// beyond the slop.
				container.postDelayed(longPressRunnable, 300L);
			}
			if (AppConfig.holdActionEnabled
					&& AppConfig.holdActionAllowed
					&& !hidden
					&& !leftHandleDragging
					&& !rightHandleDragging
					&& PreferenceStore.getPageConfig(context) != 4) {
				// The 1.5 s hold is not armed while a handle is grabbed or in page config 4.
				if (pageSettleRunnable == null) {
					pageSettleRunnable = new ViewRefreshTask2(this);
				}
				secondLongPressTriggered = false;
				container.postDelayed(pageSettleRunnable, 1500L);
			}
			lastTouchX = x;
			lastTouchY = y;
			downTouchX = x;
			downTouchY = y;
			rawDownX = event.getX();
			rawDownY = event.getY();
			gestureState.reset(x, y, 0);
			touchInProgress = true;
			touchStartScale = -1.0F;
			// Touch state is still recorded, but the native side is not told about the down.
			if (inputDisabled) {
				return false;
			}
			jniCalrovioActionDownTouch(webView, x, y);
			savedScrollX = getScrollX();
			savedScrollY = getScrollY();
			// The down is not consumed in either branch, so the WebView still receives it.
			if (AppConfig.pageCurlEnabled) {
				handlePageCurlTouch(container, event);
				return false;
			}
			return false;
		} else if (motionAction == 1 || motionAction == 3) {
			// These early returns happen before the handle flags are cleared below.
			if (consumeHighlightReset()) {
				return true;
			}
			if (ReaderFlags.touchBlocked) {
				return true;
			}
			if (!hidden && !AppConfig.pageCurlEnabled) {
				if (handleTouchUpPageTurn(event)) {
					return true;
				}
			}
			leftHandleDragging = false;
			rightHandleDragging = false;
			if (isBusy) {
				hideHighlightViews();
			}
			// Only a long press that has not fired yet is cancelled.
			if (!hidden && !AppConfig.pageCurlEnabled && !longPressTriggered) {
				if (longPressRunnable != null) {
					container.removeCallbacks(longPressRunnable);
				}
			}
			if (!hidden && !secondLongPressTriggered) {
				if (pageSettleRunnable != null) {
					container.removeCallbacks(pageSettleRunnable);
				}
			}
			// Message 1 is sent only when onClick returns 0 and no selection is active.
			if (onClick(container, x, y) == 0 && !isBusy) {
				sendPageMessage(1);
			}
			return false;
		} else if (motionAction == 2) {
			if (ReaderFlags.touchBlocked) {
				return true;
			}
			// Movement is measured against the last recorded point, which is updated on each move
			// below, not against the down point.
			int scaledTouchSlop = ViewConfiguration.get(container.getContext()).getScaledTouchSlop();
			if (!hidden) {
				if (x < lastTouchX - scaledTouchSlop || x > lastTouchX + scaledTouchSlop
						|| y < lastTouchY - scaledTouchSlop || y > lastTouchY + scaledTouchSlop) {
					if (longPressRunnable != null) {
						container.removeCallbacks(longPressRunnable);
					}
				}
			}
			if (!hidden) {
				if (x < lastTouchX - scaledTouchSlop || x > lastTouchX + scaledTouchSlop
						|| y < lastTouchY - scaledTouchSlop || y > lastTouchY + scaledTouchSlop) {
					if (pageSettleRunnable != null) {
						container.removeCallbacks(pageSettleRunnable);
					}
				}
			}
			if (!hidden && !AppConfig.pageCurlEnabled) {
				if (handlePageCurlTouch(container, event)) {
					return true;
				}
			}
			lastTouchX = x;
			lastTouchY = y;
			if (!hidden && !AppConfig.pageCurlEnabled) {
				if (isBusy) {
					int offsetY = 0;
					// Only the first move of a drag gets the extra 15-unit tolerance in the
					// crossing tests.
					if (firstMove) {
						offsetY = 15;
						firstMove = false;
					}
					float handleX = event.getX() / pixelScale;
					float handleY = event.getY() / pixelScale;
					handleX -= dragOffsetX;
					handleY -= dragOffsetY;
					float anchorX = 0.0F;
					float anchorY = 0.0F;
					if (pageState2.writingMode == 3) {
						if (leftHandleDragging) {
							if (handleSwapped) {
								anchorX = (endHandleRect.left + endHandleRect.right) / 2;
								anchorY = endHandleRect.bottom;
							} else {
								anchorX = (sourceStartRect.left + sourceStartRect.right) / 2;
								anchorY = sourceStartRect.top;
							}
							// If the dragged handle passes the opposite end, the roles swap.
							// Dragging continues as the other handle and handleSwapped is cleared.
							if (endHandleRect.left - offsetY > handleX || endHandleRect.left < handleX
									&& handleX < endHandleRect.right
									&& endHandleRect.bottom < handleY) {
								handleSwapped = false;
								leftHandleDragging = false;
								rightHandleDragging = true;
							}
						} else if (rightHandleDragging) {
							if (handleSwapped) {
								anchorX = (sourceStartRect.left + sourceStartRect.right) / 2;
								anchorY = sourceStartRect.top;
							} else {
								anchorX = (endHandleRect.left + endHandleRect.right) / 2;
								anchorY = endHandleRect.bottom;
							}
							if (offsetY + sourceStartRect.right < handleX || sourceStartRect.left < handleX
									&& handleX < sourceStartRect.right
									&& sourceStartRect.top > handleY) {
								handleSwapped = false;
								leftHandleDragging = true;
								rightHandleDragging = false;
							}
						}
					} else if (pageState2.writingMode == 2) {
						if (leftHandleDragging) {
							if (handleSwapped) {
								anchorX = endHandleRect.left;
								anchorY = (endHandleRect.bottom + endHandleRect.top) / 2;
							} else {
								anchorX = sourceStartRect.right;
								anchorY = (sourceStartRect.top + sourceStartRect.bottom) / 2;
							}
							if (offsetY + endHandleRect.bottom < handleY || endHandleRect.top < handleY
									&& handleY < endHandleRect.bottom
									&& endHandleRect.left > handleX) {
								handleSwapped = false;
								leftHandleDragging = false;
								rightHandleDragging = true;
							}
						} else if (rightHandleDragging) {
							if (handleSwapped) {
								anchorX = sourceStartRect.right;
								anchorY = (sourceStartRect.top + sourceStartRect.bottom) / 2;
							} else {
								anchorX = endHandleRect.left;
								anchorY = (endHandleRect.bottom + endHandleRect.top) / 2;
							}
							if (sourceStartRect.top - offsetY > handleY || sourceStartRect.top < handleY
									&& handleY < sourceStartRect.bottom
									&& sourceStartRect.right < handleX) {
								handleSwapped = false;
								leftHandleDragging = true;
								rightHandleDragging = false;
							}
						}
					} else if (leftHandleDragging) {
						if (handleSwapped) {
							anchorX = endHandleRect.right;
							anchorY = (endHandleRect.bottom + endHandleRect.top) / 2;
						} else {
							anchorX = sourceStartRect.left;
							anchorY = (sourceStartRect.top + sourceStartRect.bottom) / 2;
						}
						if (offsetY + endHandleRect.bottom < handleY || endHandleRect.top < handleY
								&& handleY < endHandleRect.bottom
								&& endHandleRect.right < handleX) {
							handleSwapped = false;
							leftHandleDragging = false;
							rightHandleDragging = true;
						}
					} else if (rightHandleDragging) {
						if (handleSwapped) {
							anchorX = sourceStartRect.left;
							anchorY = (sourceStartRect.top + sourceStartRect.bottom) / 2;
						} else {
							anchorX = endHandleRect.right;
							anchorY = (endHandleRect.bottom + endHandleRect.top) / 2;
						}
						if (sourceStartRect.top - offsetY > handleY
								|| sourceStartRect.top < handleY
								&& handleY < sourceStartRect.bottom
								&& handleX < sourceStartRect.left) {
							handleSwapped = false;
							leftHandleDragging = true;
							rightHandleDragging = false;
						}
					}
					// Anchors are clamped to the page's html unit bounds before they go to native
					// code.
					if (anchorX < 0.0F) {
						anchorX = 0.0F;
					}
					if (anchorX > htmlUnitWidth) {
						anchorX = htmlUnitWidth;
					}
					if (anchorY < 0.0F) {
						anchorY = 0.0F;
					}
					if (anchorY > htmlUnitHeight) {
						anchorY = htmlUnitHeight;
					}
					if (inputDisabled) {
						return false;
					}
					// The dragged point is the first coordinate pair for the left handle and the
					// second pair for the right handle.
					if (leftHandleDragging) {
						jniCalrovioLongPressMove(webView, handleX, handleY, anchorX, anchorY, 0, 0, 0, 0, 0, htmlUnitWidth, 0);
					} else if (rightHandleDragging) {
						jniCalrovioLongPressMove(webView, anchorX, anchorY, handleX, handleY, 0, 0, 0, 1, 0, htmlUnitWidth, 0);
					}
				} else {
					// Without a selection the move feeds the swipe detector. In page config 4 with
					// a horizontal mode it returns false so the WebView scrolls natively.
					gestureState.onTouchMove(x, y);
					if (PreferenceStore.getPageConfig(context) == 4
							&& pageState2.writingMode != 3) {
						return false;
					}
				}
			}
			return true;
		} else {
			return false;
		}
	}

	public void removeDeletedHighlights() {
		if (bookmarkList.size() == 0) {
			return;
		} else {
			// Walks backwards so remove(i) does not shift entries that have not been visited yet.
			// A record is dropped, along with its layer, when the store counts zero copies of it.
			for (int i = bookmarkList.size() - 1; i >= 0; --i) {
				if (bookmarkStore
						.count((AnnotationRecord) bookmarkList.get(i)) == 0) {
					highlightManager
							.removeLayerById(((AnnotationRecord) bookmarkList
									.get(i)).getId());
					bookmarkList.remove(i);
				}
			}
			return;
		}
	}

	public void loadMediaInfos() {
		if (inputDisabled) {
			return;
		} else {
			// The script does nothing on pages that define no CalrovioMedia object.
			webView.loadUrl(CALROVIO_JS_ID);
			return;
		}
	}

	public void stopMedia() {
		mediaManager.resumeAll();
	}

	public void copyHighlightStates() {
		ArrayList arraylist = contentLoader.loadSpineItems(pageState2);
		// pageList is indexed by the positions in the loaded list, so it must be at least as long
		// as that list.
		for (int i = 0; i < arraylist.size(); i++) {
			((SpineItem) pageList.get(i)).highlightData = ((SpineItem) arraylist.get(i)).highlightData;
			((SpineItem) pageList.get(i)).highlightColor = ((SpineItem) arraylist.get(i)).highlightColor;
			((SpineItem) pageList.get(i)).highlightCount = ((SpineItem) arraylist.get(i)).highlightCount;
			((SpineItem) pageList.get(i)).highlightLoaded = "Y";
		}
	}

	public void setAnchorNodeSelected(AnchorNode anchorNode) {

		// rangeData rows 0 to 3 hold the start path, start offset, end path and end offset, in
		// that order.
		RecordList recordList = new RecordList(anchorNode.rangeData);
		String topPathPath = recordList.getRow(0).getText();
		int topPathOffset = recordList.getRow(1).getInt(0);

		String endPathPath = recordList.getRow(2).getText();
		int endPathOffset = recordList.getRow(3).getInt(0);

		if (!inputDisabled)
			jniCalrovioAnchorSelected(webView, topPathPath, topPathOffset,
					endPathPath, endPathOffset);
	}

	public void setDisableMedia(boolean flag) {
		mediaManager.setAllDisabled(flag);
	}

	public void setShowingWebview(boolean flag) {
		if (hasMediaOverlay != flag) {
		}
		// Hiding sends 311 and then 314, each only if its flags allow. Showing displays the
		// double-page hint first.
		if (hasMediaOverlay && !flag) {
			sendHideMessage();
			sendShowMessage();
		} else if (!hasMediaOverlay && flag) {
			hasMediaOverlay = flag;
			showDoublePageModeHint();
		}
		hasMediaOverlay = flag;
		// A snapshot is taken on show if none exists. It is dropped on hide, and the delegate is
		// told.
		if (hasMediaOverlay) {
			if (snapshotBitmap == null) {
				getWebviewBitmap();
			}
		} else {
			if (snapshotBitmap != null) {
				if (PreferenceStore.getPageConfig(context) == 4) {
				}
				snapshotBitmap = null;
			}
			webViewDelegate.onHidden();
		}
	}

	public void setSpineClear(int i) {
		pageList.clear();
		pageState2.resetSpine(i);
	}

	public void set_contents_framelayout(FrameLayout framelayout) {
		contentFrame = framelayout;
		mediaManager.setContainer(framelayout);
	}

	/**
	 * Layers are cleared before the turn so old highlights are not drawn on the new page.
	 */
	public void clearAndPreviousPage() {
		highlightManager.clearLayers();
		previousPage();
	}

	public void clearAndNextPage() {
		highlightManager.clearLayers();
		nextPage();
	}

	public void hideCustomView() {
		chromeClient.onHideCustomView();
	}

	/**
	 * Message 2010 arrives 300 ms later. Repeated calls queue repeated messages.
	 */
	public void sendDelayedUpdate() {
		uiHandler.sendEmptyMessageDelayed(2010, 300L);
	}

	public void sendHideMessage() {
		if (reflowFlag) {
			uiHandler.sendEmptyMessage(311);
		}
	}

	public void sendShowMessage() {
		// Message 314 needs both reflowFlag and a pending spine change.
		if (reflowFlag && pendingSpineChange) {
			uiHandler.sendEmptyMessage(314);
		}
	}

	public void applyDefaultMode() {
		makeBookmarkRange(1, LAYOUT_DOUBLE);
	}
}
