package com.calrovio.epub.reader.epub;

import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.config.ReaderFlags;
import com.calrovio.epub.reader.curl.Reflow_CurlView;
import com.calrovio.epub.reader.custom.PulseIndicatorView;
import com.calrovio.epub.reader.database.BookStore2;
import com.calrovio.epub.reader.database.NoteStore;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.highlight.DragListener;
import com.calrovio.epub.reader.highlight.HighlightActionListener;
import com.calrovio.epub.reader.highlight.HighlightColorListener;
import com.calrovio.epub.reader.highlight.HighlightDismissListener;
import com.calrovio.epub.reader.highlight.HighlightManager;
import com.calrovio.epub.reader.highlight.HighlightMenu;
import com.calrovio.epub.reader.highlight.PenMenu;
import com.calrovio.epub.reader.highlight.PenMenuDismissListener;
import com.calrovio.epub.reader.highlight.SelectionPenController;
import com.calrovio.epub.reader.media.MediaLayerManager;
import com.calrovio.epub.reader.media.ReflowMediaLayer;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.bridge.ConfigHolder;
import com.calrovio.epub.reader.util.Alerts;
import com.calrovio.epub.reader.util.DeviceUtils;
import java.util.ArrayList;

public final class ReflowWebView extends ReflowWebViewBase implements
		View.OnLongClickListener, View.OnTouchListener, DragListener,
		HighlightActionListener, HighlightDismissListener,
		PenMenuDismissListener {

	public static int LAYOUT_SINGLE = 0;
	public static int LAYOUT_DOUBLE = 1;
	public static int LAYOUT_SPREAD = 2;

	public boolean needsRedraw;
	public int displayMode;
	public BookInfo pageState2 = new BookInfo();
	public int currentSpineIndex = -1;

	public boolean inputDisabled = false;
	public boolean isPageReady = true;

	/***** Annotation *****/
	private BookStore2 annotationEditor = null;
	NoteStore bookmarkStore = null;
	public HighlightManager highlightManager = null;
	public SelectionPenController highlightRenderer = null;
	private ArrayList highlightList = new ArrayList();
	public ArrayList bookmarkList = new ArrayList();

	public Reflow_CurlView curlView;
	public boolean interactive = true;
	public HighlightColorListener annotationHandler;
	public HighlightMenu selectionCallback;
	public PenMenu highlightHandler2;
	public boolean isHighlightEnabled;
	public boolean dragMode = false;
	public int lastSpineIndex = 0;
	public MediaLayerManager mediaManager;
	public boolean isBusy;
	public int pageCount;
	public boolean containsSearchText;
	public ArrayList pendingHighlights;
	public String currentAnchor;
	boolean hasMediaOverlay;
	public boolean isScrolling;
	private float highlightPadding;
	Runnable longPressRunnable;
	Runnable pageSettleRunnable;
	private Rect highlightStartRect;
	private Rect highlightEndRect;
	private float rawDownX;
	private float rawDownY;
	float touchUpX;
	float touchUpY;
	Rect sourceStartRect;
	Rect endHandleRect;
	public float pixelScale;
	boolean isFirstLayoutDone;
	public boolean firstLoadPending;
	private FrameLayout contentFrame;
	boolean isLocked;
	public LinearLayout touchLayout;
	public boolean selectionPending;
	public boolean isDoublePageTurn;
	public boolean isSwipeDisabled;
	public int touchSide;
	private int pageTurnDirection;
	private int currentPageState;
	private boolean firstPageWarned;
	private boolean lastPageWarned;
	boolean isQueryPending;
	public int cssIndex;
	private boolean blackLayerMode;
	public boolean dragHandlePending;
	private Point mediaAnchorPoint;
	FrameLayout mediaContainer;
	private PulseIndicatorView mediaController;
	private String mediaTypeFilter;
	private int mediaIndex;
	private int mediaStartSeconds;
	public final Handler uiHandler;
	private ArrayList highlightRects;
	private ArrayList highlightLayers;
	/**
	 * Method order puts the least obvious lines first.
	 */
	int savedPosition;
	String cfiSuffix;

	/**
	 * Finishes a curl turn on finger release. It returns true only when a curl was running
	 * (isSwipeDisabled), and clears that flag and pageTurnDirection. The page move was already
	 * issued when the curl began. A release short of a sixth of the web view width issues the
	 * opposite move to undo it.
	 */
	private boolean handleTouchUpPageTurn(MotionEvent motionEvent) {
		if ((AppConfig.curlEnabled) && savedPosition != 4 && !this.isBusy
				&& !ReaderFlags.highlightViewActive && this.isSwipeDisabled) {
			this.isSwipeDisabled = false;
			this.touchUpX = motionEvent.getX();
			this.touchUpY = motionEvent.getY();
			Message message = this.uiHandler.obtainMessage(2005);
			Point point = DeviceUtils.getScreenSize(this.context);
			int width = this.getWebViewWidth();
			point.x = width;
			// One sixth of the web view width. For example, a width of 1200 gives 200 px.
			float factorWidth = ((float) point.x) * 1.0f / 6.0f;

			if (this.pageTurnDirection == 2) {
				// Direction 2 began at the left edge. Ending less than factorWidth right of the
				// down point undoes the move made at curl start.
				if ((this.rawDownX + factorWidth) > motionEvent.getX()) {
					message.arg1 = 1;
					this.uiHandler.sendMessage(message);
					if (this.readerController.isRightToLeft()) {
						this.readerController.movePrevious(true);
					} else {
						this.readerController.moveNext(true);
					}
				} else {
					message.arg1 = 2;
					this.uiHandler.sendMessage(message);
				}
			} else if (this.pageTurnDirection == 1) {
				// Mirror of the case above for a curl begun at the right edge.
				if ((this.rawDownX - factorWidth) < motionEvent.getX()) {
					message.arg1 = 2;
					this.uiHandler.sendMessage(message);
					if (this.readerController.isRightToLeft()) {
						this.readerController.moveNext(true);
					} else {
						this.readerController.movePrevious(true);
					}
				} else {
					message.arg1 = 1;
					this.uiHandler.sendMessage(message);
				}
			}
			this.pageTurnDirection = 0;
			return true;
		}
		return false;
	}

	/**
	 * Starts or continues a curl page turn. While a curl runs, single-pointer moves are forwarded.
	 * A second pointer ends the curl through a synthetic ACTION_UP. Otherwise a swipe starting in
	 * an edge zone moves the page and, if a page exists that way, starts the curl animation.
	 */
	private boolean handlePageCurlTouch(View view,
			MotionEvent motionEvent) {

		if ((AppConfig.curlEnabled) && savedPosition != 4 && !this.isBusy
				&& !ReaderFlags.highlightViewActive) {
			if (isSwipeDisabled) {
				if (motionEvent.getPointerCount() == 1) {
					this.uiHandler.sendMessage(this.uiHandler.obtainMessage(2001,
							(int) motionEvent.getX(), (int) motionEvent.getY()));
				} else {
					MotionEvent cancelEvent = MotionEvent
							.obtain(motionEvent);
					cancelEvent.setAction(MotionEvent.ACTION_UP);
					this.handleTouchUpPageTurn(cancelEvent);
				}
				return true;
			} else {
				Point point = DeviceUtils.getScreenSize(this.context);
				int[] location = new int[2];
				this.webView.getLocationOnScreen(location);
				int startX = location[0];
				int viewWidth = this.getWebViewWidth();
				// 1 when the web view's left edge sits in the left half of the screen, else 2.
				this.touchSide = startX < point.x / 2 ? 1 : 2;
				float moveTolerance = 0.0f;
				// Only ACTION_MOVE needs the finger to travel a twentieth of the width, for
				// example 50 px at width 1000. Other actions trigger at zero distance.
				if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
					moveTolerance = ((float) viewWidth) * 1.0f / 20.0f;
				}

				float leftThreshold;
				float rightThreshold;
				// Edge zones are thirds in view mode 3 and quarters otherwise. At width 1200 that
				// gives 400/800 or 300/900.
				if (this.readerController.getViewMode() == 3) {
					leftThreshold = viewWidth / 3.0f;
					rightThreshold = ((float) viewWidth) * 2.0f / 3.0f;
				} else {
					leftThreshold = viewWidth / 4.0f;
					rightThreshold = ((float) viewWidth) * 3.0f / 4.0f;
				}

				if (rawDownX < leftThreshold
						&& motionEvent.getX() >= (rawDownX + moveTolerance)) {
					// In view mode 3 a left-edge swipe starts nothing on the right-side view, and
					// a right-edge swipe starts nothing on the left-side view. A page boundary
					// also blocks it, and the touch is still consumed.
					if ((this.readerController.getViewMode() != 3 || this.touchSide != 2)
							&& !this.checkAtLastPage()) {
						boolean hasPrev = false;
						if (readerController.isRightToLeft()) {
							hasPrev = this.readerController.hasNextPage();
						} else {
							hasPrev = this.readerController.hasPreviousPage();
						}

						if (hasPrev) {
							this.isSwipeDisabled = true;
							this.touchLayout.setVisibility(View.INVISIBLE);
							this.pageTurnDirection = 2;
						}

						// The move is issued even when no page exists that way. In that case it
						// returns early without a curl.
						if (this.readerController.isRightToLeft()) {
							this.readerController.moveNext(true);
						} else {
							this.readerController.movePrevious(true);
						}

						if (!hasPrev) {
							return true;
						}
					} else {
						return true;
					}
				} else if (rawDownX > rightThreshold
						&& motionEvent.getX() <= (rawDownX - moveTolerance)) {
					if ((this.readerController.getViewMode() != 3 || this.touchSide != 1)
							&& !this.checkAtFirstPage()) {
						boolean hasNext = false;
						if (readerController.isRightToLeft()) {
							hasNext = this.readerController.hasPreviousPage();
						} else {
							hasNext = this.readerController.hasNextPage();
						}

						if (hasNext) {
							this.isSwipeDisabled = true;
							this.touchLayout.setVisibility(View.INVISIBLE);
							this.pageTurnDirection = 1;
						}

						if (this.readerController.isRightToLeft()) {
							this.readerController.movePrevious(true);
						} else {
							this.readerController.moveNext(true);
						}

						if (!hasNext) {
							return true;
						}
					} else {
						return true;
					}
				}

				if (this.isSwipeDisabled) {
					this.mediaManager.startVideos();
					if (this.curlView.getVisibility() != View.VISIBLE) {
						this.curlView.setVisibility(View.VISIBLE);
					}

					// Pending long-press and settle callbacks are cancelled so they cannot fire
					// during the curl.
					if (this.longPressRunnable != null) {
						view.removeCallbacks(this.longPressRunnable);
					}

					if (this.pageSettleRunnable != null) {
						view.removeCallbacks(this.pageSettleRunnable);
					}

					this.sendStateEventFour();
					this.refreshHighlightsIfNeeded();
					if (this.readerController.getViewMode() == 3) {
						this.curlView.animationDuration = 500L;
					} else {
						this.curlView.animationDuration = 300L;
					}

					// The curl gets the down point, then the midpoint, then the current point. The
					// handler sees a path rather than a jump. For example, down 100 and current
					// 300 put the midpoint at 200.
					this.uiHandler.sendMessage(this.uiHandler.obtainMessage(2000,
							(int) rawDownX, (int) rawDownY));
					this.uiHandler.sendMessage(this.uiHandler.obtainMessage(2001,
							(int) rawDownX, (int) rawDownY));
					this.uiHandler.sendMessage(this.uiHandler.obtainMessage(2001,
							(int) (rawDownX + motionEvent.getX()) / 2,
							(int) (rawDownY + motionEvent.getY()) / 2));
					this.uiHandler
							.sendMessage(this.uiHandler.obtainMessage(2001,
									(int) motionEvent.getX(),
									(int) motionEvent.getY()));
					return true;
				}

				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Nulling the list makes a second call do nothing.
	 */
	private void clearHighlightLayers() {
		if (this.highlightLayers != null) {
			for (int i = 0; i < this.highlightLayers.size(); ++i) {
				FrameLayout highlightLayer = (FrameLayout) this.highlightLayers
						.get(i);
				this.contentFrame.removeView(highlightLayer);
			}

			this.highlightLayers.clear();
			this.highlightLayers = null;
		}

	}

	/**
	 * Returns true only when the highlight view was active. Both flags reset before the bitmap is
	 * taken.
	 */
	private boolean consumeHighlightReset() {
		boolean isHighlightReset = false;
		if (ReaderFlags.highlightViewActive) {
			ReaderFlags.highlightViewActive = false;
			ReaderFlags.highlightIndex = -1;
			this.get_webview_bitmap_AND_disable_highlight_view();
			if (this.readerController.getViewMode() == 3) {
				this.readerController.redrawPage(this.webView);
			}

			if (AppConfig.curlEnabled) {
				this.uiHandler.sendEmptyMessageDelayed(2006, 500L);
			}
			isHighlightReset = true;
		}

		return isHighlightReset;
	}

	/**
	 * At the first spine nothing opens and annotations are cleared. Otherwise pageInSpine gets a
	 * fixed negative value instead of a 1-based page, unlike goNextSpine.
	 */
	final void goPreviousSpine() {
		if (this.pageState2.spineIndex == 0) {
			isPageReady = true;
			clearAnnotations();
		} else {
			displayMode = 1;
			pageState2.spineIndex--;
			pageState2.pageInSpine = -121028;
			openSpineItem(this.pageState2.spineIndex);
		}
	}

	final void goNextSpine() {
		if (pageState2.spineIndex == this.getSpineSize() - 1) {
			isPageReady = true;
			clearAnnotationsAndRedraw();
		} else {
			displayMode = 1;
			pageState2.spineIndex++;
			pageState2.pageInSpine = 1;
			openSpineItem(pageState2.spineIndex);
		}

	}

	/**
	 * The lists are cleared first. They refill from the stores only when reflowFlag is false, and
	 * stay empty otherwise.
	 */
	final void reloadHighlights() {
		this.mediaManager.stopAll();
		this.mediaManager.stopAudio();
		this.highlightList.clear();
		this.highlightManager.clearLayers();
		this.bookmarkList.clear();
		if (!reflowFlag) {
			this.highlightList = this.annotationEditor.getBookmarks(this.pageState2);
			this.bookmarkList = this.bookmarkStore.listBooks(this.pageState2);
		}

	}

	private void sendStateEventFour() {
		this.readerController.sendEvent(4, "", false);
	}

	final void sendStateEventFive() {
		this.readerController.sendEvent(5, "", false);
	}

	private void sendChapterEvent() {
		// Spine indexes from 10 up send event 3 carrying the index. Lower indexes send event 6.
		if (currentSpineIndex >= 10) {
			readerController.sendEvent(3, currentSpineIndex, -1, null);
		} else {
			readerController.sendEvent(6, "", false);
		}

	}

	private void sendPositionEvent() {
		this.readerController.sendEvent(8, "" + currentSpineIndex, false);
	}

	final void sendLayoutMessage() {
		this.uiHandler.sendEmptyMessage(150);
	}

	final void showDoublePageModeHint() {
		// Acts only with a media overlay in reflow. Landscape view mode 3 gets a toast, and every
		// other case posts 310.
		if (this.hasMediaOverlay && reflowFlag) {
			if (DeviceUtils.getOrientationBySize(this.context) == Configuration.ORIENTATION_LANDSCAPE
					&& this.readerController.getViewMode() == 3) {
				Alerts.showLongToast(
						this.context,
						R.string.msg_double_page_mode_can_use_after_mathml_conversion);
			} else {
				this.uiHandler.sendEmptyMessage(310);
			}
		}

	}

	/**
	 * Scales the selection rects by pixelScale, clamps negative edges to 0 and builds the two
	 * handle rects. sourceStartRect, endHandleRect, highlightStartRect and highlightEndRect must
	 * all be non-null.
	 */
	final void updateHighlightRects() {
		// The cast applies before the multiplication. For example, highlightPadding 3.7 gives 3 *
		// 4 = 12, and offset is then 24.
		int padding = (int) this.highlightPadding * 2 * 2;
		int offset = padding * 2;
		Rect startRect = new Rect(
				(int) (this.sourceStartRect.left * this.pixelScale),
				(int) (this.sourceStartRect.top * this.pixelScale),
				(int) (this.sourceStartRect.right * this.pixelScale),
				(int) (this.sourceStartRect.bottom * this.pixelScale));
		Rect endRect = new Rect(
				(int) (this.endHandleRect.left * this.pixelScale),
				(int) (this.endHandleRect.top * this.pixelScale),
				(int) (this.endHandleRect.right * this.pixelScale),
				(int) (this.endHandleRect.bottom * this.pixelScale));
		if (startRect.left < 0) {
			startRect.left = 0;
		}

		if (startRect.right < 0) {
			startRect.right = 0;
		}

		if (endRect.left < 0) {
			endRect.left = 0;
		}

		if (endRect.right < 0) {
			endRect.right = 0;
		}

		int webViewWidth = this.getWebViewWidth();
		// Clamping to the width and paging offsets apply unless page config is 4. Direction 3 also
		// uses this branch regardless of config. The other branch uses the web view's live scroll.
		if (PreferenceStore.getPageConfig(this.context) != 4
				|| pageState2.pageDirection == 3) {
			if (startRect.left > webViewWidth) {
				startRect.left = webViewWidth;
			}

			if (startRect.right > webViewWidth) {
				startRect.right = webViewWidth;
			}

			if (endRect.left > webViewWidth) {
				endRect.left = webViewWidth;
			}

			if (endRect.right > webViewWidth) {
				endRect.right = webViewWidth;
			}

			if (pageState2.pageDirection == 3) {
				// Adds the offset of the current page within the spine. For example, pageInSpine
				// 3, unit 400 and pixelScale 1.5 give 1200.
				int scrollOffset = (int) ((pageState2.pageInSpine - 1)
						* htmlUnitHeight * this.pixelScale);
				this.highlightStartRect.set(startRect.left, startRect.top
						- padding + scrollOffset, startRect.right + offset,
						startRect.top + padding + scrollOffset);
				this.highlightEndRect.set(endRect.left - offset, endRect.bottom
						- padding + scrollOffset, endRect.right, endRect.bottom
						+ padding + scrollOffset);
			} else if (pageState2.pageDirection == 2) {
				int horizontalOffset = (int) ((pageState2.pageInSpine - 1)
						* htmlUnitWidth * this.pixelScale);
				// In direction 2 the start handle centres on the right edge and the end handle on
				// the left edge. The other paged direction mirrors this.
				this.highlightStartRect.set(startRect.right - padding
						+ horizontalOffset, startRect.top - offset, startRect.right
						+ padding + horizontalOffset, startRect.bottom);
				this.highlightEndRect.set(endRect.left - padding
						+ horizontalOffset, endRect.top, endRect.left + padding
						+ horizontalOffset, endRect.bottom + offset);
			} else {
				int horizontalOffset = (int) ((pageState2.pageInSpine - 1)
						* htmlUnitWidth * this.pixelScale);
				this.highlightStartRect.set(startRect.left - padding
						+ horizontalOffset, startRect.top - offset,
						startRect.left + padding + horizontalOffset,
						startRect.bottom);
				this.highlightEndRect.set(endRect.right - padding
						+ horizontalOffset, endRect.top, endRect.right + padding
						+ horizontalOffset, endRect.bottom + offset);
			}
		} else {
			int scrollX = this.webView.getScrollX();
			int scrollY = this.webView.getScrollY();
			// With page config 4 and direction 3 both handle rects keep their previous values.
			if (pageState2.pageDirection != 3) {
				if (pageState2.pageDirection == 2) {
					this.highlightStartRect.set(startRect.right - padding
							+ scrollX, startRect.top - offset + scrollY,
							startRect.right + padding + scrollX,
							startRect.bottom + scrollY);
					this.highlightEndRect.set(endRect.left - padding + scrollX,
							endRect.top + scrollY, endRect.left + padding
									+ scrollX, endRect.bottom + offset
									+ scrollY);
				} else {
					this.highlightStartRect.set(startRect.left - padding
							+ scrollX, startRect.top - offset + scrollY,
							startRect.left + padding + scrollX,
							startRect.bottom + scrollY);
					this.highlightEndRect.set(endRect.right - padding + scrollX,
							endRect.top + scrollY, endRect.right + padding
									+ scrollX, endRect.bottom + offset
									+ scrollY);
				}
			}
		}

	}

	final boolean refreshHighlightsIfNeeded() {
		boolean refreshed = this.hasHighlights();
		if (refreshed) {
			this.hideHighlightViews();
			this.highlightRenderer.reset();
			this.invalidate();
		}

		return refreshed;
	}

	final boolean checkAtFirstPage() {
		// The boundary that counts flips with reading direction. The toast shows once while the
		// page stays at the boundary. Leaving any boundary re-arms both warnings.
		this.currentPageState = this.readerController.getPageBoundary();
		if (readerController.isRightToLeft()) {
			if (this.currentPageState == 1) {
				if (!this.firstPageWarned) {
					Alerts.showToast(this.context, R.string.msg_page_first);
					this.firstPageWarned = true;
				}

				return true;
			}
		} else if (this.currentPageState == 2) {
			if (!this.lastPageWarned) {
				Alerts.showToast(this.context, R.string.msg_page_last);
				this.lastPageWarned = true;
			}

			return true;
		}

		this.firstPageWarned = false;
		this.lastPageWarned = false;
		return false;
	}

	final boolean checkAtLastPage() {
		this.currentPageState = this.readerController.getPageBoundary();
		if (readerController.isRightToLeft()) {
			if (this.currentPageState == 2) {
				if (!this.lastPageWarned) {
					Alerts.showToast(this.context, R.string.msg_page_last);
					this.lastPageWarned = true;
				}

				return true;
			}
		} else if (this.currentPageState == 1) {
			if (!this.firstPageWarned) {
				Alerts.showToast(this.context, R.string.msg_page_first);
				this.firstPageWarned = true;
			}

			return true;
		}

		this.firstPageWarned = false;
		this.lastPageWarned = false;
		return false;
	}

	final void sendRefreshMessage() {
		this.uiHandler.sendEmptyMessage(1009);
	}

	/**
	 * isFirstLayoutDone is cleared in every mode. Only modes 2 and 4 post work. Mode 2 with
	 * direction 3 waits one second.
	 */
	private void scheduleReflowByMode() {
		this.isFirstLayoutDone = false;
		int mode = this.readerController.getViewMode();
		if (mode == 2) {
			if (this.pageState2.pageDirection == 3) {
				this.uiHandler.sendEmptyMessageDelayed(1006, 1000L);
			} else {
				this.uiHandler.sendEmptyMessage(1006);
			}
		} else if (mode == 4) {
			this.uiHandler.sendEmptyMessage(1007);
		}

	}

	final void findHighlightPosition() {
		if (this.readerController.getViewMode() == 2 && this.hasMediaOverlay) {
			if (this.inputDisabled) {
				return;
			}

			this.isQueryPending = true;
			// currentAnchor must be non-null here and hold exactly four ';'-separated fields.
			// Fields 1 and 3 must be integers, or parseInt throws. Any other field count skips the
			// query, but message 1007 is still sent.
			String[] split = this.currentAnchor.split(";");
			if (split.length == 4) {
				this.jniCalrovioFindHighlightRealPosition(this.webView, 0,
						this.htmlUnitWidth, this.htmlUnitHeight,
						this.pageState2.pageDirection, split[0], Integer.parseInt(split[1]),
						split[2], Integer.parseInt(split[3]), 0, "");
			}
		}

		this.uiHandler.sendEmptyMessage(1007);
	}

	/**
	 * pageCount 1 jumps to the spine end and 3 to its start. Other values keep the position. The
	 * overlay restarts only after the redraw.
	 */
	final void restoreViewState() {
		if (this.pageCount == 1) {
			this.scrollToSpineEnd();
		} else if (this.pageCount == 3) {
			this.scrollToSpineStart();
		}

		this.getWebviewBitmap();
		this.redrawAnnotations();
		this.invalidate();
		if (this.hasMediaOverlay) {
			this.readerController.startMediaOverlay(this);
		}

	}

	final void resetViewState() {
		this.isDoublePageTurn = false;
		if (this.pageCount == 1) {
			this.scrollToSpineEnd();
		} else if (this.pageCount == 3) {
			this.scrollToSpineStart();
		}

		if (this.hasMediaOverlay) {
			this.showPageMessage(1);
		}

		this.getWebviewBitmap();
		this.redrawAnnotations();
		this.invalidate();
	}

	private void scrollToSpineStart() {
		pageState2.pageInSpine = 1;
		this.webView.scrollTo(0, 0);
	}

	/**
	 * In view mode 4 with direction 3 nothing scrolls and pageInSpine is unchanged.
	 */
	private void scrollToSpineEnd() {
		int totalPage = this.getSpineTotalPage();
		if (this.readerController.getViewMode() == 4) {
			if (this.pageState2.pageDirection != 3) {
				int height = (int) ((this.getContentHeight() - this.htmlUnitHeight) * this.getScale());
				this.webView.scrollTo(0, height);
				this.pageState2.pageInSpine = totalPage;
			}
		} else if (this.pageState2.pageDirection == 3) {
			int scrollY = (int) (this.htmlUnitHeight * (totalPage - 1) * this.pixelScale);
			this.webView.scrollTo(0, scrollY);
			this.pageState2.pageInSpine = totalPage;
		} else {
			// The last page starts at (totalPage - 1) units. For example, 5 pages, unit 400 and
			// pixelScale 2 give scrollX 3200.
			int scrollX = (int) (this.htmlUnitWidth * (totalPage - 1) * this.pixelScale);
			this.webView.scrollTo(scrollX, 0);
			this.pageState2.pageInSpine = totalPage;
		}

	}


	/**
	 * Not shown for video in view mode 4. mediaTypeFilter must be non-null. The old overlay is
	 * removed first, so only one exists.
	 */
	final void showMediaOverlay() {
		if (this.readerController.getViewMode() != 4
				|| !this.mediaTypeFilter.toLowerCase().equals("video")) {
			this.removeMediaOverlay();
			this.mediaController = new PulseIndicatorView(this.context);
			this.mediaContainer = new FrameLayout(this.context);
			this.mediaContainer.setVisibility(View.INVISIBLE);
			// addView assigns FrameLayout.LayoutParams, so the cast below relies on this order.
			this.contentFrame.addView(this.mediaContainer);
			this.mediaContainer.addView(this.mediaController);
			int[] webViewLocation = new int[2];
			this.webView.getLocationOnScreen(webViewLocation);
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.mediaContainer
					.getLayoutParams();
			// Puts the anchor point at anchorRatioX of the indicator width, shifted to screen
			// coordinates. For example, 300 - 80 * 0.5 + 20 = 280.
			layoutParams.leftMargin = this.mediaAnchorPoint.x
					- (int) (this.mediaController.indicatorWidth * this.mediaController.anchorRatioX)
					+ webViewLocation[0];
			int adjustedY = this.mediaAnchorPoint.y
					- (int) (this.mediaController.indicatorHeight * this.mediaController.anchorRatioY);
			layoutParams.topMargin = webViewLocation[1] + adjustedY;
			layoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
			layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
			this.mediaContainer.setLayoutParams(layoutParams);
			MessageRepeatThread thread = new MessageRepeatThread(this, 1, 5);
			thread.setDaemon(true);
			thread.start();
		}

	}

	/**
	 * Acts only when both views exist. Nulling them lets showMediaOverlay build fresh ones.
	 */
	private void removeMediaOverlay() {
		if (this.mediaController != null && this.mediaContainer != null) {
			this.mediaContainer.setVisibility(View.INVISIBLE);
			this.contentFrame.removeView(this.mediaContainer);
			this.mediaContainer.removeView(this.mediaController);
			this.mediaContainer = null;
			this.mediaController = null;
		}

	}

	/**
	 * mediaIndex counts only layers whose lower-cased type equals mediaTypeFilter. For example,
	 * with audio, video, video, filter "video" and index 1, the third layer plays. With no match
	 * nothing plays.
	 */
	final void playMediaAtIndex() {
		int layerCount = this.mediaManager.layers.size();
		int typeIndex = 0;

		for (int idx = 0; idx < layerCount; ++idx) {
			if (((ReflowMediaLayer) this.mediaManager.layers.get(idx)).mediaInfo.type
					.toLowerCase().equals(this.mediaTypeFilter)) {
				if (typeIndex == this.mediaIndex) {
					if (this.mediaTypeFilter.toLowerCase().equals("video")) {
						// Only a locked view passes cfiSuffix to the video.
						if (this.isLocked) {
							((ReflowMediaLayer) this.mediaManager.layers
									.get(idx)).playVideo(
									this.mediaStartSeconds * 1000, // revert to ms from sec
									this.readerController.getViewMode(),
									this.cfiSuffix);
						} else {
							((ReflowMediaLayer) this.mediaManager.layers
									.get(idx)).playVideo(
									this.mediaStartSeconds * 1000,
									this.readerController.getViewMode(), "");
						}
					} else if (this.mediaTypeFilter.toLowerCase().equals(
							"audio")) {
						((ReflowMediaLayer) this.mediaManager.layers.get(idx))
								.playAudio(this.mediaStartSeconds * 1000);
					}
					break;
				}

				++typeIndex;
			}
		}

	}

	/**
	 * Rebuilds one invisible layer per rect in highlightRects, which must be non-null. The repeat
	 * thread starts only when at least one layer exists.
	 */
	final void showHighlightLayers() {
		this.clearHighlightLayers();
		this.highlightLayers = new ArrayList();
		int[] webViewLocation = new int[2];
		this.webView.getLocationOnScreen(webViewLocation);

		int layoutLayerRectIdx;
		for (layoutLayerRectIdx = 0; layoutLayerRectIdx < this.highlightRects
				.size(); ++layoutLayerRectIdx) {
			FrameLayout highlightLayer = new FrameLayout(this.context);
			if (this.blackLayerMode) {
				highlightLayer.setBackgroundColor(this.context.getResources()
						.getColor(R.color.black));
			} else {
				highlightLayer.setBackgroundColor(ConfigHolder.getConfig()
						.getAccentColor());
			}

			highlightLayer.setVisibility(View.INVISIBLE);
			this.contentFrame.addView(highlightLayer);
			this.highlightLayers.add(highlightLayer);
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) highlightLayer
					.getLayoutParams();
			layoutParams.leftMargin = ((Rect) this.highlightRects
					.get(layoutLayerRectIdx)).left + webViewLocation[0];
			layoutParams.topMargin = ((Rect) this.highlightRects
					.get(layoutLayerRectIdx)).top + webViewLocation[1];
			// Width and height come from the rect's edges, so an inverted rect gives a negative
			// size.
			layoutParams.width = ((Rect) this.highlightRects
					.get(layoutLayerRectIdx)).right
					- ((Rect) this.highlightRects.get(layoutLayerRectIdx)).left;
			layoutParams.height = ((Rect) this.highlightRects
					.get(layoutLayerRectIdx)).bottom
					- ((Rect) this.highlightRects.get(layoutLayerRectIdx)).top;
			highlightLayer.setLayoutParams(layoutParams);
		}

		if (this.highlightLayers.size() > 0) {
			MessageRepeatThread repeatThread = new MessageRepeatThread(this, 0, 5);
			repeatThread.setDaemon(true);
			repeatThread.start();
		}

	}

	final void toggleHighlightLayers() {
		if (this.highlightLayers != null) {
			for (int idx = 0; idx < this.highlightLayers.size(); ++idx) {
				FrameLayout highlightLayer = (FrameLayout) this.highlightLayers
						.get(idx);
				// GONE layers are left unchanged.
				if (highlightLayer.getVisibility() == View.VISIBLE) {
					highlightLayer.setVisibility(View.INVISIBLE);
				} else if (highlightLayer.getVisibility() == View.INVISIBLE) {
					highlightLayer.setVisibility(View.VISIBLE);
				}
			}
		}

	}

}
