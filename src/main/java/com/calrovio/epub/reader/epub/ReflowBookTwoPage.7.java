package com.calrovio.epub.reader.epub;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrovio.epub.lib.listeners.BookHost;
import com.calrovio.epub.lib.listeners.BookLoadListener;
import com.calrovio.epub.lib.listeners.CloseListener;
import com.calrovio.epub.lib.listeners.EventHandler;
import com.calrovio.epub.lib.listeners.MenuControl;
import com.calrovio.epub.lib.listeners.NavigationControl;
import com.calrovio.epub.lib.listeners.PageListener;
import com.calrovio.epub.lib.listeners.PagerListener;
import com.calrovio.epub.lib.listeners.PlaybackListener;
import com.calrovio.epub.lib.listeners.ProgressListener;
import com.calrovio.epub.lib.listeners.ReaderSettingsAccess;
import com.calrovio.epub.lib.listeners.ReaderView;
import com.calrovio.epub.lib.listeners.SeekListener;
import com.calrovio.epub.lib.types.NavItemType;
import com.calrovio.epub.lib.types.PageSide;
import com.calrovio.epub.lib.state.ReaderBridge;
import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.lib.state.ReaderState2;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.custom.DelayedHandler;
import com.calrovio.epub.reader.curl.Reflow_CurlView;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.database.SpineDao;
import com.calrovio.epub.reader.epub.data.PageInfo;
import com.calrovio.epub.reader.epub.view.EPubTtsHighlightView;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.NavPoint;
import com.calrovio.epub.reader.util.Alerts;
import com.calrovio.epub.reader.util.LocaleParser;
import com.calrovio.epub.reader.util.RectUtil;
import java.util.ArrayList;
import java.util.Locale;

public class ReflowBookTwoPage extends BaseReaderActivity
		implements View.OnClickListener, PlaybackListener, PageListener, EventHandler, MenuControl, NavigationControl,
		SeekListener, PagerListener, ProgressListener, CloseListener, ReaderSettingsAccess, BookLoadListener, BookHost, ReaderView {

	boolean isLoaded;
	private boolean enabled = true;
	boolean allowPageTurn = true;
	private int epubFormat = 1;

	private BookInfo settings = null;
	private String language = "";
	private int currentSpineCount = 0;

	LinearLayout bottomBar2 = null;

	private FrameLayout leftFrame = null;
	private FrameLayout rightFrame = null;

	LinearLayout bottomBar3 = null;

	private ImageView coverImage = null;

	ImageView memoIcon = null;

	private TextView firstText = null;

	private TextView pageNumberRight = null;

	private TextView pageNumberCenter = null;

	TextView leftLabel = null;
	TextView nextButton = null;

	ImageView iconR = null;
	ImageView bookmarkIcon = null;

	ImageView iconT = null;
	ImageView iconU = null;
	ImageView iconV = null;
	ImageView iconW = null;

	private ImageView bookmarkButton = null;

	private LinearLayout memoMenu = null;

	private LinearLayout bottomPanelMenu = null;

	LinearLayout brightnessControlContainer = null;

	TextView titleLabel = null;
	TextView pageInfoView = null;

	PageWebView pageView = null;

	ReflowWebView firstPageView = null;
	ReflowWebView leftSecondaryWebView = null;
	ReflowWebView leftTertiaryWebView = null;
	ReflowWebView fourthPageView = null;
	ReflowWebView fifthPageView = null;
	ReflowWebView reflowWebViewRight2 = null;

	private ReflowWebView leftWebView = null;
	private ReflowWebView centerWebView = null;
	private ReflowWebView rightWebView = null;
	private ReflowWebView currentView = null;

	//---------------------------
	private LinearLayout pageContainer = null;

	private int currentPage2 = 0;

	private ArrayList markerList = new ArrayList();

	private int defaultFontSize = 12;
	private int defaultLineSpacing = 22;

	private int lastIndex = -1;

	SpineDao bookAccess = null;

	private int currentIndex = 0;
	private int currentPage = 0;

	private boolean isBookmarking = false;

	ArrayList forwardStack = new ArrayList();

	Reflow_CurlView curlView = null;
	
	Bitmap leftBitmap = null;
	Bitmap rightBitmap = null;

	private boolean hasSelection = false;

	//-----------------------------------------------

	String currentChapter = "";

	private boolean bottomBarVisible = false;

	public final DelayedHandler uiHandler = new BookMessageHandler(this);

	BroadcastReceiver receiver = new BookBroadcastReceiver(this);
	
	ArrayList pageList = new ArrayList();

	private ArrayList tocItems = new ArrayList();
	private ArrayList landmarkItems = new ArrayList();
	private ArrayList pageListItems = new ArrayList();
	private ArrayList loiItems = new ArrayList();
	private ArrayList highlightItems = new ArrayList();
	private ArrayList memoItems = new ArrayList();
	private ArrayList bookmarkItems2 = new ArrayList();
	private ArrayList imageItems = new ArrayList();
	private ArrayList tableItems = new ArrayList();

	private Object handlerLock = new Object();

	EPubTtsHighlightView ttsHighlightView = null;
	
	//--------------------------------------------
	private void setOverlayButtonVisible(boolean visible) {
		if (visible) {
			bookmarkButton.setClickable(true);
			bookmarkButton.setVisibility(View.VISIBLE);
		} else {
			bookmarkButton.setClickable(false);
			bookmarkButton.setVisibility(View.INVISIBLE);
		}
	}

	//--------------------------------------------
	private void showPageAt(int page) {
		// Finds the chapter entry for a page: the highest index whose startPage + pageSpan is at
		// or below the page. If no entry qualifies, index 0 is used. The search assumes entries
		// are in ascending startPage order. Example: with entries starting at 1 (span 10) and 11
		// (span 5), page 16 selects index 1 and page 12 selects index 0. An empty list leaves
		// every field unchanged.
		final int size = markerList.size();
		final int half = size / 2;
		final int last = size - 1;

		int resultIndex = 0;

		if (size != 0) {
			// Short lists are scanned from the end. Longer lists first compare against the entry
			// at half - 1 and scan only one side of it. Example: with 20 entries the pivot is
			// index 9.
			if (size <= 15) {
				for (int i = last; i >= 0; i--) {
					int range = ((NavPoint) markerList.get(i)).pageSpan;
					int start = ((NavPoint) markerList.get(i)).startPage;

					if (page >= start + range) {
						resultIndex = i;
						break;
					}
				}
			} else {
				boolean found = false;

				int range = ((NavPoint) markerList.get(half - 1)).pageSpan;
				int start = ((NavPoint) markerList.get(half - 1)).startPage;

				// Below the pivot's end, the scan goes down from half - 2. If nothing matches, it
				// falls back to 0.
				if (page < start + range) {
					int i = half - 2;
					while (i >= 0) {
						range = ((NavPoint) markerList.get(i)).pageSpan;
						start = ((NavPoint) markerList.get(i)).startPage;

						if (page >= start + range) {
							found = true;
							resultIndex = i;
							break;
						}

						--i;
					}

					if (found == false) {
						resultIndex = 0;
					}
				} else if (page > start + range) {
					for (int i = last; i >= half - 1; i--) {
						range = ((NavPoint) markerList.get(i)).pageSpan;
						start = ((NavPoint) markerList.get(i)).startPage;

						if (page >= start + range) {
							resultIndex = i;
							break;
						}
					}
				} else {
					// The page is exactly at the pivot's end.
					resultIndex = half - 1;
				}
			}

			currentIndex = resultIndex;
			currentPage = page;

			titleLabel.setText(((NavPoint) markerList.get(resultIndex)).title);

			pageInfoView.setText(
					currentPage + " / " + ((NavPoint) markerList.get(resultIndex)).pageTotal
			);
			currentChapter = ((NavPoint) markerList.get(resultIndex)).title;
		}
	}

	//--------------------------------------------
	private void hidePopup(boolean animate) {
		if (memoMenu.getVisibility() == View.VISIBLE) {
			setOverlayButtonVisible(true);

			if (animate) {
				Animation animation = AnimationUtils.loadAnimation(context,
						R.anim.shrink_from_bottomleft_to_topright
				);
				memoMenu.startAnimation(animation);
			}

			memoMenu.setVisibility(View.GONE);
		}
	}

	//--------------------------------------------
	private void showPaginationPending(int spine) {
		// spine is 1-based here and must lie in 1..markerList.size(). A value of 0 would index -1
		// and throw.
		if (markerList.size() != 0) {
			currentIndex = spine - 1;
			titleLabel.setText(((NavPoint) markerList.get(currentIndex)).title);

			pageInfoView.setText("ready");
			currentChapter = context.getString(R.string.msg_title_will_appear_after_pagenation);
		}
	}

	//--------------------------------------------
	private ReflowWebView webViewFor(int code) {
		// View codes: 10..12 are the left-side views and 20..22 the right-side views. Any other
		// code returns null, and callers dereference the result without a check.
		if (code < 20) {
			if (code == 10) {
				return firstPageView;
			} else if (code == 11) {
				return leftSecondaryWebView;
			} else if (code == 12) {
				return leftTertiaryWebView;
			}
		} else if (code == 20) {
			return fourthPageView;
		} else if (code == 21) {
			return fifthPageView;
		} else if (code == 22) {
			return reflowWebViewRight2;
		}

		return null;
	}

	private void performHighlightAction(int webViewType) {
		// On e-ink devices an open memo menu does not block the action.
		if (!AppConfig2.einkMode) {
			if (memoMenu.getVisibility() == View.VISIBLE) {
				return;
			}
		}

		// Marking is refused while either visible page still has reflowFlag set.
		if ((getCurrentLeftView().reflowFlag == true) || (getCurrentRightView().reflowFlag == true)) {
			Alerts.showToast(context,
					R.string.msg_highlight_memo_bookmark_can_use_after_mathml_optimization
			);
		} else {
			bookmarkButton.setClickable(false);

			// A left page in viewState 3 hands the bookmark range to the right page. A right page
			// in viewState 4 hands it to the left page. Otherwise the view selected by code is
			// used.
			if (getCurrentLeftView().viewState == 3) {
				getCurrentRightView().makeBookmarkRange(1, ReflowWebView.LAYOUT_SINGLE);
			} else if (getCurrentRightView().viewState == 4) {
				getCurrentLeftView().makeBookmarkRange(1, ReflowWebView.LAYOUT_SINGLE);
			} else {
				webViewFor(webViewType).makeBookmarkRange(1, ReflowWebView.LAYOUT_SINGLE);
			}
		}
	}

	@Override
	TtsSettings createTtsHelper() {
		Locale locale = LocaleParser.parseLocale(bookInfo.language);
		boolean inBraces = PreferenceStore.getTtsReadTextInParen(context);
		float pitch = PreferenceStore.getTtsPitch(context);
		float speed = PreferenceStore.getTtsRate(context);

		return new TtsSettings(locale, inBraces, pitch, speed);
	}

	@Override
	void lockOrientation() {
		super.lockOrientation();

		// The lock and unlock runnables are posted 30 ms later under the same token, handlerLock,
		// rather than run inline.
		uiHandler.postDelayedWithToken(new DisableMediaRunnable(this), handlerLock, 30L);
	}

	@Override
	void unlockOrientation() {
		super.unlockOrientation();

		uiHandler.postDelayedWithToken(new EnableMediaRunnable(this), handlerLock, 30L);
	}

	@Override
	void onTtsReady() {
		ReflowWebView left = getCurrentLeftView();
		ReflowWebView right = getCurrentRightView();

		PageInfo leftPage = new PageInfo();
		leftPage.pageSide = PageSide.LEFT;
		leftPage.pageIndex = left.pageState2.currentPage;
		leftPage.pageCount = left.pageState2.totalPages;
		// Bounds are converted into ttsHighlightView coordinates. The scroll offsets are passed
		// separately.
		leftPage.bounds = RectUtil.toRelativeRect(
				new Rect(0, 0, left.getWidth(), left.getHeight()), left, ttsHighlightView
		);
		leftPage.offsetX = left.getScrollX();
		leftPage.offsetY = left.getScrollY();
		ttsHighlightView.setPageInfoWithHandler(leftPage);

		PageInfo rightPage = new PageInfo();
		rightPage.pageSide = PageSide.RIGHT;
		rightPage.pageIndex = right.pageState2.currentPage;
		rightPage.pageCount = right.pageState2.totalPages;
		rightPage.bounds = RectUtil.toRelativeRect(
				new Rect(0, 0, right.getWidth(), right.getHeight()), right, ttsHighlightView
		);
		rightPage.offsetX = right.getScrollX();
		rightPage.offsetY = right.getScrollY();
		ttsHighlightView.setPageInfoWithHandler(rightPage);
	}

	@Override
	void showPanelOnLoad() {
		openTocList(true);
	}

	@Override
	void onPaginationStart() {    // do nothing
	}

	@Override
	void onPaginationEnd() {    // do nothing
	}

	///////////////////////////////////////////
	@Override
	int getSpreadStatus() {
		// The start check comes first, so a book whose first spread is also its last reports 1,
		// not 2. The right view on spine 0, page 1 means the spread opens the book.
		int leftIndex = getCurrentRightView().getSpineIndex();
		int leftPage = getCurrentRightView().getSpinePage();

		if (leftIndex == 0 && leftPage == 1) {
			return 1;
		}

		final int ITEM = 3;

		// A viewState of 3 on either page also reports 1.
		if (getCurrentLeftView().viewState == ITEM) {
			return 1;
		}

		if (getCurrentRightView().viewState == ITEM) {
			return 1;
		}

		int LIMIT = getCurrentLeftView().getSpineSize();
		int MAX = getCurrentLeftView().getSpineTotalPage();

		int LEFT_INDEX = getCurrentLeftView().getSpineIndex();
		int RIGHT_PAGE = getCurrentLeftView().getSpinePage();

		// Either page sitting on the last page of the last spine reports 2. Example: with 5 spines
		// and 12 pages in the last one, spine index 4 at page 12 matches.
		if (LEFT_INDEX == LIMIT - 1 && RIGHT_PAGE == MAX) {
			return 2;
		}

		LIMIT = getCurrentRightView().getSpineSize();
		MAX = getCurrentRightView().getSpineTotalPage();

		LEFT_INDEX = getCurrentRightView().getSpineIndex();
		RIGHT_PAGE = getCurrentRightView().getSpinePage();

		if (LEFT_INDEX == LIMIT - 1 && RIGHT_PAGE == MAX) {
			return 2;
		}

		return 0;
	}

	//-----------------------------------
	@Override
	boolean hasPreviousPage() {
		// A left page above 2 means the same spine still holds an earlier spread. Example: left
		// page 3 goes back to pages 1-2.
		if (getCurrentLeftView().getSpinePage() > 2) {
			return true;
		}

		if (leftWebView.isPageReady && rightWebView.isPageReady) {
			return true;
		}

		return false;
	}

	@Override
	boolean hasNextPage() {
		int max = getCurrentLeftView().getSpineTotalPage();
		int LEFT_PAGE = getCurrentLeftView().getSpinePage();

		// -1 means the left page is not known yet, so only the preloaded neighbours decide.
		// Example with max 10: left page 9 shows the final spread, so no next spread exists within
		// the spine.
		if (LEFT_PAGE != -1) {
			if ((LEFT_PAGE != max) && (LEFT_PAGE + 1 != max)) {
				return true;
			}
		}

		// Crossing into the next spine depends on both neighbouring views having finished loading.
		if (centerWebView.isPageReady && currentView.isPageReady) {
			return true;
		}

		return false;
	}

	@Override
	void checkBookmarkOnLoad() {
		pageView.active = false;

		// pageView is deactivated in every case. The labels are cleared only when a stored spine
		// above 0 exists.
		if (bookAccess.getCurrentSpine(bookInfo) > 0) {
			onPopupAction(1, "", false);
		}
	}

	@Override
	void releaseSpreadViews() {
		// defaultFontSize holds the code (10..12) of the left view in use, and defaultLineSpacing
		// the code (20..22) of the right one. On each side the other two views get their media
		// stopped and released. Example: 12 and 22 keep leftTertiaryWebView and
		// reflowWebViewRight2. Any other value releases nothing on that side.
		if (defaultFontSize == 10) {
			leftSecondaryWebView.mediaManager.stop();
			leftSecondaryWebView.mediaManager.release();

			leftTertiaryWebView.mediaManager.stop();
			leftTertiaryWebView.mediaManager.release();
		} else if (defaultFontSize == 11) {
			firstPageView.mediaManager.stop();
			firstPageView.mediaManager.release();

			leftTertiaryWebView.mediaManager.stop();
			leftTertiaryWebView.mediaManager.release();
		} else if (defaultFontSize == 12) {
			firstPageView.mediaManager.stop();
			firstPageView.mediaManager.release();

			leftSecondaryWebView.mediaManager.stop();
			leftSecondaryWebView.mediaManager.release();
		}

		if (defaultLineSpacing == 20) {
			fifthPageView.mediaManager.stop();
			fifthPageView.mediaManager.release();

			reflowWebViewRight2.mediaManager.stop();
			reflowWebViewRight2.mediaManager.release();
		} else if (defaultLineSpacing == 21) {
			fourthPageView.mediaManager.stop();
			fourthPageView.mediaManager.release();

			reflowWebViewRight2.mediaManager.stop();
			reflowWebViewRight2.mediaManager.release();
		} else if (defaultLineSpacing == 22) {
			fourthPageView.mediaManager.stop();
			fourthPageView.mediaManager.release();

			fifthPageView.mediaManager.stop();
			fifthPageView.mediaManager.release();
		}
	}

	//------------------------------------------------
	@Override
	void postCurlRedraw() {
		// Redraw message 1001 is sent only when curl is enabled and the curl view exists.
		if ((AppConfig.curlEnabled == true) && (curlView != null)) {
			uiHandler.sendEmptyMessage(1001);
		}
	}

	@Override
	boolean isTwoPageMode() {
		// Only view modes 2 and 3 are two-page. Every other value, including 1, is single.
		if ((bookInfo.viewMode == 3) || (bookInfo.viewMode == 2)) {
			return true;
		}

		if (bookInfo.viewMode == 1) {
			return false;
		}

		return false;
	}

	@Override
	void captureSpreadBitmaps() {
		if (AppConfig.curlEnabled == true) {
			// Equivalent to "not e-ink in night mode". Outside curl mode nothing is captured.
			if ((!AppConfig2.einkMode) || (AppConfig2.einkMode && !ReaderState.isNightMode)) {
				bottomBar3.getVisibility();

				int memoMenuVisibility = memoMenu.getVisibility();
				int bottomPanelVisibility = bottomPanelMenu.getVisibility();
				int brightnessVisibility = brightnessControlContainer.getVisibility();
				int leftLabelVisibility = leftLabel.getVisibility();
				int nextButtonVisibility = nextButton.getVisibility();

				// hide temporary
				bottomBar3.setVisibility(View.INVISIBLE);
				memoMenu.setVisibility(View.INVISIBLE);
				bottomPanelMenu.setVisibility(View.INVISIBLE);
				brightnessControlContainer.setVisibility(View.INVISIBLE);
				leftLabel.setVisibility(View.INVISIBLE);
				nextButton.setVisibility(View.INVISIBLE);

				Bitmap bitmap = Bitmap.createBitmap(bottomBar2.getWidth(),
						bottomBar2.getHeight(), Bitmap.Config.ARGB_8888
				);
				Canvas canvas = new Canvas(bitmap);
				bottomBar2.draw(canvas);

				// restore back again.
				if (bottomBarVisible == true) {
					bottomBar3.setVisibility(View.VISIBLE);
				} else {
					bottomBar3.setVisibility(View.GONE);
				}

				memoMenu.setVisibility(memoMenuVisibility);
				bottomPanelMenu.setVisibility(bottomPanelVisibility);
				brightnessControlContainer.setVisibility(brightnessVisibility);
				leftLabel.setVisibility(leftLabelVisibility);
				nextButton.setVisibility(nextButtonVisibility);

				//------------------------------------
				int W = bottomBar2.getWidth() / 2;
				int H = bottomBar2.getHeight();

				leftBitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
				rightBitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);

				Canvas leftCanvas = new Canvas(leftBitmap);
				Canvas rightCanvas = new Canvas(rightBitmap);

				leftCanvas.drawBitmap(bitmap, new Rect(0, 0, W, H), new Rect(0, 0, W, H), null);
				rightCanvas.drawBitmap(
						bitmap, new Rect(W, 0, bottomBar2.getWidth(), H), new Rect(0, 0, W, H), null
				);

				// The full capture is recycled once it is split. The halves stay referenced in
				// leftBitmap and rightBitmap.
				bitmap.recycle();

				leftBitmap = flipBitmap(leftBitmap);

				//------------------------------------
				curlView.setSpreadBitmaps(
						Bitmap.createBitmap(leftBitmap), Bitmap.createBitmap(rightBitmap)
				);
			}
		}
	}

	@Override
	int getCurlPageCount() {
		return 3;
	}

	@Override
	boolean consumePendingTurn() {
		// Returns the flag and clears it, so a single set yields true only once.
		final boolean turn = hasSelection;
		hasSelection = false;
		return turn;
	}

	@Override
	void postRefreshMessage() {
		uiHandler.sendEmptyMessage(1004);
	}

	@Override
	public ArrayList handle(NavItemType type) {
		if (type == NavItemType.TOC || type == NavItemType.LANDMARK || type == NavItemType.PAGELIST || type == NavItemType.LOI) {
			int BOOK_CURRENT_PAGE = getCurrentLeftView().getSpinePageNumber();

			// Before pagination yields a total, 0 is passed as the current page.
			if (getCurrentLeftView().getBookTotalPage() < 1) {
				BOOK_CURRENT_PAGE = 0;
			}

			if (type == NavItemType.TOC) {
				ArrayList result = ReaderBridge.loadSearchResults(
						context, "1", tocItems, bookInfo, BOOK_CURRENT_PAGE
				);

				// markerList must be non-empty here. Marking uses both pages' file names, so
				// entries for either half of the spread are selected. Entries flagged "Y" skip
				// marking.
				if (((NavPoint) markerList.get(0)).excluded.equals("Y") == false) {
					ReaderBridge.markSelectedPage(
							getCurrentLeftView().bookFileName, tocItems, result
					);
					ReaderBridge.markSelectedPage(
							getCurrentRightView().bookFileName, tocItems, result
					);
				}

				return result;
			}

			if (type == NavItemType.LANDMARK) {
				ArrayList result = ReaderBridge.loadSearchResults(
						context, "2", landmarkItems, bookInfo, BOOK_CURRENT_PAGE
				);

				if (((NavPoint) markerList.get(0)).excluded.equals("Y") == false) {
					ReaderBridge.markSelectedPage(
							getCurrentLeftView().bookFileName, landmarkItems, result
					);
					ReaderBridge.markSelectedPage(
							getCurrentRightView().bookFileName, landmarkItems, result
					);
				}

				return result;
			}

			if (type == NavItemType.PAGELIST) {
				ArrayList result = ReaderBridge.loadSearchResults(
						context, "3", pageListItems, bookInfo, BOOK_CURRENT_PAGE
				);

				if (((NavPoint) markerList.get(0)).excluded.equals("Y") == false) {
					ReaderBridge.markSelectedPage(
							getCurrentLeftView().bookFileName, pageListItems, result
					);
					ReaderBridge.markSelectedPage(
							getCurrentRightView().bookFileName, pageListItems, result
					);
				}

				return result;
			}

			if (type == NavItemType.LOI) {
				ArrayList result = ReaderBridge.loadSearchResults(
						context, "4", loiItems, bookInfo, BOOK_CURRENT_PAGE
				);

				if (((NavPoint) markerList.get(0)).excluded.equals("Y") == false) {
					ReaderBridge.markSelectedPage(
							getCurrentLeftView().bookFileName, loiItems, result
					);
					ReaderBridge.markSelectedPage(
							getCurrentRightView().bookFileName, loiItems, result
					);
				}

				return result;
			}
		} else if (type == NavItemType.HIGHLIGHT) {
			return ReaderBridge.loadPenList(context, highlightItems, bookInfo);
		} else if (type == NavItemType.MEMO) {
			return ReaderBridge.loadPenItems(context, memoItems, bookInfo);
		} else if (type == NavItemType.BOOKMARK) {
			return ReaderBridge.loadBookmarks(context, bookmarkItems2, bookInfo);
		} else if (type == NavItemType.IMAGE) {
			// Image and table lists exist only when extendedNav is on. Otherwise null is returned,
			// as for any unlisted type.
			if (AppConfig.extendedNav) {
				return ReaderBridge.loadTocItems(context, imageItems, bookInfo);
			} else {
				return null;
			}
		} else if (type == NavItemType.TABLE) {
			if (AppConfig.extendedNav) {
				return ReaderBridge.loadNoteItems(context, tableItems, bookInfo);
			} else {
				return null;
			}
		}

		return null;
	}

	//------------------------------------------------------------
	@Override
	public void onPlay() {
		if ((getCurrentLeftView().reflowFlag == true) || (getCurrentRightView().reflowFlag == true)) {
			Alerts.showToast(context,
					R.string.msg_highlight_memo_bookmark_can_use_after_mathml_optimization
			);
		} else {
			if (getCurrentLeftView().viewState == 3) {
				getCurrentRightView().makeBookmarkRange(1, ReflowWebView.LAYOUT_SINGLE);
			} else if (getCurrentRightView().viewState == 4) {
				getCurrentLeftView().makeBookmarkRange(1, ReflowWebView.LAYOUT_SINGLE);
			} else {
				// The left view's currentSpineIndex is passed to webViewFor. It must therefore be
				// one of the six view codes, or the call dereferences null.
				webViewFor(getCurrentLeftView().currentSpineIndex).makeBookmarkRange(1, ReflowWebView.LAYOUT_SINGLE);
			}
		}
	}

	//------------------------------------------------------------
	@Override
	public void onPageChanged2(int color) {
		if (ReaderState2.webView == null) {
			return;
		}

		// The colour goes to all six views, so whichever view becomes current later uses it too.
		firstPageView.highlightColor = color;
		leftSecondaryWebView.highlightColor = color;
		leftTertiaryWebView.highlightColor = color;
		fourthPageView.highlightColor = color;
		fifthPageView.highlightColor = color;
		reflowWebViewRight2.highlightColor = color;

		if (ReaderState2.webView == getCurrentLeftView()) {
			getCurrentLeftView().beginLongPress(false);
			getCurrentLeftView().sendPageMessage(1);
		} else if (ReaderState2.webView == getCurrentRightView()) {
			getCurrentRightView().beginLongPress(false);
			getCurrentRightView().sendPageMessage(1);
		}
	}

	//------------------------------------------------------------
	@Override
	public void navigateTo(int color, String memo) {
		if (ReaderState2.webView == null) {
			return;
		}

		firstPageView.highlightColor = color;
		leftSecondaryWebView.highlightColor = color;
		leftTertiaryWebView.highlightColor = color;
		fourthPageView.highlightColor = color;
		fifthPageView.highlightColor = color;
		reflowWebViewRight2.highlightColor = color;

		// An empty memo only ends the long-press selection. A non-empty memo is routed through
		// onActivityResult with request 1010, result 2 and the view code, the same path as a
		// returned memo popup.
		if (memo.length() == 0) {
			if (ReaderState2.webView == getCurrentLeftView()) {
				getCurrentLeftView().beginLongPress(false);
			} else if (ReaderState2.webView == getCurrentRightView()) {
				getCurrentRightView().beginLongPress(false);
			}
		} else {
			int webViewType = getViewCode(ReaderState2.webView);

			Intent data = new Intent();
			data.putExtra("intent_memo_popup_result", 2);
			data.putExtra("intent_new_memo_text", memo);
			data.putExtra("intent_my_webview_index", webViewType);
			onActivityResult(1010, Activity.RESULT_OK, data);
		}

		// The page message is sent only when the selection view is one of the two current pages.
		if (ReaderState2.webView == getCurrentLeftView()) {
			getCurrentLeftView().sendPageMessage(1);
		} else if (ReaderState2.webView == getCurrentRightView()) {
			getCurrentRightView().sendPageMessage(1);
		}
	}

	//------------------------------------------------------------
	@Override
	void onPopupAction(int action, String extra, boolean shouldShow) {
		// Codes 2 and 3 put text in the left and right labels and clear the centre. Code 1 does
		// the reverse. Codes 6, 12 and 13 do nothing, and unknown codes are ignored.
		if (action == 0) {
			finishReading(true, false, true);
		} else if (action == 2) {
			pageNumberCenter.setText("");
			firstText.setText(extra);
		} else if (action == 3) {
			pageNumberCenter.setText("");
			pageNumberRight.setText(extra);
		} else if (action == 1) {
			firstText.setText("");
			pageNumberRight.setText("");
			pageNumberCenter.setText(extra);
		} else if (action == 4) {
			restoreReadingMode();
		} else if (action == 5) {
			toggleMenuVisibility();
		} else if (action == 6) {
			// no action
		} else if (action == 7) {
			toggleMemoMenu();
		} else if (action == 8) {
			// extra must be a decimal integer here, or parseInt throws NumberFormatException.
			showMenu(Integer.parseInt(extra));
		} else if (action == 9) {
			hidePopup(shouldShow);
		} else if (action == 10) {
			showControls(true);
			scheduleTextSearch(extra);
		} else if (action == 11) {
			updateReturnButtons(true);
		} else if (action == 12 || action == 13) {
			// no action
		} else if (action == 14) {
			showDictionaryDialog(extra);
		} else if (action == 15) {
			hidePopupQuietly();
		} else if (action == 16) {
			// Message 6 is deferred by 20 ms rather than handled inline.
			uiHandler.sendEmptyMessageDelayed(6, 20L);
		}
	}

	@Override
	public void openBook(Activity host, int request, int index) {
		if (AppConfig.extendedNav) {
			Intent intent = ReaderBridge.createViewerIntent(context, index, tableItems, bookInfo);
			host.startActivityForResult(intent, request);
		}
	}

	@Override
	void disableHighlightOnOther(WebView updatedWebView) {
		// The change is mirrored on the other page of the spread. If the updated view is neither
		// current page, nothing happens.
		if (getCurrentLeftView() == updatedWebView) {
			getCurrentRightView().get_webview_bitmap_AND_disable_highlight_view();
		} else if (getCurrentRightView() == updatedWebView) {
			getCurrentLeftView().get_webview_bitmap_AND_disable_highlight_view();
		}
	}

	@Override
	void loadOnOtherView(WebView updatedWebView, String annotationId) {
		if (getCurrentLeftView() == updatedWebView) {
			getCurrentRightView().removeAnnotation(annotationId, false);
		} else if (getCurrentRightView() == updatedWebView) {
			getCurrentLeftView().removeAnnotation(annotationId, false);
		}
	}

	@Override
	void loadOnOtherViewAt(WebView updatedWebView, String highlightId, int newColor) {
		if (getCurrentLeftView() == updatedWebView) {
			getCurrentRightView().setHighlightColor(highlightId, newColor);
		} else if (getCurrentRightView() == updatedWebView) {
			getCurrentLeftView().setHighlightColor(highlightId, newColor);
		}
	}

	@Override
	void loadPairOnOtherView(WebView updatedWebView, String highlightId, String annotationId) {
		if (getCurrentLeftView() == updatedWebView) {
			getCurrentRightView().setHighlightNote(highlightId, annotationId, false);
		} else if (getCurrentRightView() == updatedWebView) {
			getCurrentLeftView().setHighlightNote(highlightId, annotationId, false);
		}
	}
}
