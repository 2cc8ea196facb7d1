package com.calrovio.epub.reader.epub;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.media.AudioManager;
import android.os.Handler;
import android.util.FloatMath;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calrovio.epub.lib.settings.SavedState;
import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.lib.state.SyncRegistry;
import com.calrovio.epub.lib.types.PageSide;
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
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.curl.Reflow_CurlView;
import com.calrovio.epub.reader.custom.DelayedHandler;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.database.SpineDao;
import com.calrovio.epub.reader.media.MediaOverlayPlayer;
import com.calrovio.epub.reader.media.PlaybackState;
import com.calrovio.epub.reader.model.AnnotationRecord;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.NavPoint;
import com.calrovio.epub.reader.model.PendingLoad;
import com.calrovio.epub.reader.model.SpineItem;
import com.calrovio.epub.reader.util.AnnotationCodec;
import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.reader.util.ReaderUtil;
import com.calrovio.epub.reader.widget.TtsControlPanel;
import java.util.ArrayList;

/**
 * Reflow 방식의 도서 본문 및 뷰어 제어 화면.
 */
public class ReflowBookOnePage extends BaseReaderActivity implements View.OnClickListener, PlaybackListener,
		PageListener, EventHandler, MenuControl, NavigationControl, SeekListener, PagerListener, ProgressListener, CloseListener,
		ReaderSettingsAccess, BookLoadListener, BookHost, ReaderView {
	private FrameLayout menuLayout;
	/**
	 * Selects the loader in renderPages, from 1 to 8. selectPageMode sets 1, 3, 4, 5 and 7; the
	 * value 2 is rendered as is.
	 */
	int pageMode2;
	boolean delayedHideArmed;
	boolean autoPaginate = true;
	boolean keyEnabled = true;
	private int epubFormat = 1;
	private BookInfo pendingSettings = null;
	private String language = "";
	private PendingLoad navigator = null;
	int statusBarHeight = 0;
	private TextView displayPageNumber = null;
	TextView leftLabel = null;
	TextView nextPageText = null;
	ImageView optionIcon = null;
	ImageView searchIcon = null;
	private ImageView bookmarkButton = null;
	private LinearLayout bottomBar = null;
	private SeekBar pageNaviSeekbar = null;
	PageWebView pageWebView = null;
	ReflowWebView leftWebView = null;
	ReflowWebView centerWebView = null;
	ReflowWebView pageViewThree = null;
	private ReflowWebView frontView = null;
	private ReflowWebView backView = null;
	private ReaderMenuPopup menuPopup = null;
	private ArrayList tocEntries = new ArrayList<>();
	private int activeWebViewIndex = 2;
	private int lastSpineFlag = -1;
	private int savedLayoutB = -1;
	private String bookId = "";
	private String bookTitle = "";
	private String bookAuthor = "";
	private String chapterTitle = "";
	private String bookmarkDate = "";
	private String highlightText = "";
	SpineDao bookStore = null;
	private boolean isPendingLoad = false;
	private AnnotationRecord bookmarkOff = null;
	private AnnotationRecord bookmarkOn = null;
	ArrayList bookmarkList = new ArrayList<>();
	ArrayList historyForward = new ArrayList<>();
	AudioManager audioManager = null;
	private ArrayList cachedItems = new ArrayList<>();
	private OverlayPanel overlayPanel = null;
	boolean isAnimating = false;
	boolean isOverlayShown = false;
	boolean isBookmarkShown = false;
	boolean hasHighlights = false;
	boolean reflowPending = false;
	private boolean spineLoaded = false;
	private int savedPageIndex = 0;
	Reflow_CurlView curlView = null;
	boolean curlReady = false;
	boolean curlStarted = false;
	boolean pageLoaded = false;
	boolean spineReloaded = false;
	private int pagenationCaller = 0;
	int loadedSpineCount = 0;
	boolean resumeRequested = false;
	private FrameLayout overlayContainer = null;
	private FrameLayout overlayView = null;
	boolean paginationRunning = false;
	private ArrayList highlightItems = new ArrayList<>();
	private ArrayList searchResults = null;
	private LinearLayout topMenuLayout = null;
	private LinearLayout bottomMenuLayout = null;
	private LinearLayout leftMarginLayout = null;
	private LinearLayout rightMarginLayout = null;
	private LinearLayout extraMenuLayout = null;
	String syncBookId = "";
	private int selectedIndex = -1;
	private boolean isSeeking = false;
	private boolean isSearching = false;
	private int startPage = 0;
	private int endPage = 0;
	public final DelayedHandler uiHandler = new MessageHandler(this);
	BroadcastReceiver bookReceiver = new BookPageReceiver(this);
	Runnable hideMenuTask = null;
	private MediaOverlayPlayer mediaController = null;
	private boolean mediaActive = false;
	boolean mediaOverlayEnabled = false;
	private boolean highlightEnabled = false;
	private PlaybackState playbackState = PlaybackState.STOPPED;
	private boolean forceIndex = false;
	private int forcedIndex = -1;
	private String positionSpinePath = "";
	private int positionStart = -1;
	private int positionEnd = -1;
	private String positionText = "";
	ArrayList memoList = new ArrayList<>();
	SeekBar tabletSeekBar = null;
	TtsControlPanel ttsControlPanel = null;

	final void selectPageMode() {
		if (pageMode2 == 2) {
			renderPages();
		} else {
			if (navigator != null) {
				// Only kinds 1, 3 and 5 change the mode. Any other kind keeps the current
				// pageMode2, yet the navigator is still consumed below.
				switch (navigator.kind) {
				case 1:
					chapterTitle = navigator.title;
					bookInfo.spineIndex = navigator.spineIndex;
					bookInfo.spinePage = 1;
					pageMode2 = 3;
					break;
				case 3:
					bookInfo.spineIndex = navigator.spineIndex;
					bookmarkDate = navigator.date;
					pageMode2 = 4;
					break;
				case 5:
					bookInfo.spineIndex = navigator.spineIndex;
					highlightText = navigator.text;
					pageMode2 = 5;
					break;
				default:
					break;
				}
				// The pending navigation is used once; clearing it makes the next call restore
				// from bookInfo instead.
				pendingSettings = null;
				navigator = null;
			} else {
				// -99 in spinePage means restoring from the saved anchor together with its note
				// (mode 7) instead of by page.
				if (bookInfo.spinePage == -99) {
					pageMode2 = 7;
					bookmarkOn = new AnnotationRecord();
					bookmarkOn.spinePath = bookInfo.spinePath;
					bookmarkOn.startOffset = bookInfo.startOffset;
					bookmarkOn.endOffset = bookInfo.endOffset;
					bookmarkOn.textAnchor = bookInfo.textAnchor;
					bookmarkOn.note = bookInfo.noteText;
				} else {
					// A plain spine load (mode 1) is used only when the orientation matches the
					// one recorded on the previous call. Otherwise the position is re-anchored by
					// offsets, because page numbers differ between orientations. Both flags start
					// at -1, so the first call always takes mode 7.
					if (DeviceUtils.getOrientationBySize(context) == 1 && lastSpineFlag == 1 && savedLayoutB == 1) {
						pageMode2 = 1;
					} else if (DeviceUtils.getOrientationBySize(context) == 2 && lastSpineFlag == 2 && savedLayoutB == 1) {
						pageMode2 = 1;
					} else {
						pageMode2 = 7;
						bookmarkOn = new AnnotationRecord();
						bookmarkOn.spinePath = bookInfo.spinePath;
						bookmarkOn.startOffset = bookInfo.startOffset;
						bookmarkOn.endOffset = bookInfo.endOffset;
						bookmarkOn.textAnchor = bookInfo.textAnchor;
					}
				}
			}
			// Records the current orientation for the comparison on the next call.
			if (DeviceUtils.getOrientationBySize(context) == 1) {
				lastSpineFlag = 1;
				savedLayoutB = 1;
			} else {
				lastSpineFlag = 2;
				savedLayoutB = 1;
			}

			renderPages();
		}
	}

	final void renderPages() { // 지정된 위치의 페이지를 표시하기 위해서 CSS페이지 처리
		// While pagination is queued or a spine change is pending, nothing is loaded. Only the
		// first such call hooks uiHandler and resets the flags, since it sets isBookmarkShown.
		if (!pageWebView.pendingQueueActive && !getCurrentWebView().pendingSpineChange) {
			resetPages();
			clearPendingState();
			hideDictPanel(false);
			// All three views share one cssIndex per load. startPagination later uses
			// loadedSpineCount - 1, which is the index of the most recent load.
			leftWebView.cssIndex = loadedSpineCount;
			centerWebView.cssIndex = loadedSpineCount;
			pageViewThree.cssIndex = loadedSpineCount;
			loadedSpineCount++;

			if (pageMode2 == 1) {
				getCurrentWebView().loadSpine(bookInfo, 1);
			} else if (pageMode2 == 2) {
				getCurrentWebView().loadSpineWithCurrentAnnotation(bookInfo, 2);
			} else if (pageMode2 == 3) {
				getCurrentWebView().loadPositionWithName(bookInfo, chapterTitle, 3);
			} else if (pageMode2 == 4) {
				getCurrentWebView().loadSpineWithSearch(bookInfo, bookmarkDate, 4);
			} else if (pageMode2 == 5) {
				getCurrentWebView().loadSpineAtAnnotationText(bookInfo, highlightText, 5);
			} else if (pageMode2 == 6) {
				getCurrentWebView().loadPositionWithPage(bookInfo, bookmarkOff, 6);
			} else if (pageMode2 == 7) {
				getCurrentWebView().loadSpineWithAnnotation(bookInfo, bookmarkOn, 7);
			}
			else if (pageMode2 == 8) {
				getCurrentWebView().loadPositionWithCfi(bookInfo, positionSpinePath, positionStart, positionEnd, positionText, 8);
			}
		} else {
			if (!isBookmarkShown) {
				pageWebView.callbackHandler = uiHandler;
				if (getCurrentWebView().pendingSpineChange) {
					getCurrentWebView().sendHideMessage();
					getCurrentWebView().sendShowMessage();
				}
				isAnimating = false;
				isOverlayShown = false;
				isBookmarkShown = true;
				hasHighlights = false;
			}
		}
	}

	private void rotateViewRoles() {
		// activeWebViewIndex must be 0, 1 or 2. Any other value leaves frontView and backView as
		// they were, and both are null before the first call. The front view always gets pageCount
		// 1, the back view 3 and the remaining view 2.
		if (activeWebViewIndex == 0) { // pageViewThree 활성
			frontView = pageViewThree;
			backView = centerWebView;
			leftWebView.pageCount = 2;
		} else if (activeWebViewIndex == 1) { // leftWebView 활성
			frontView = leftWebView;
			backView = pageViewThree;
			centerWebView.pageCount = 2;
		} else if (activeWebViewIndex == 2) { // centerWebView 활성
			frontView = centerWebView;
			backView = leftWebView;
			pageViewThree.pageCount = 2;
		}
		frontView.pageCount = 1;
		backView.pageCount = 3;
	}

	// 현재 페이지네이션 정보를 보고하고 동기화도 한다.
	final void reportPageStatistics() {
		boolean isAccount = false;
		// Progress is reported only when sync is enabled and ReaderState.isNightMode is set.
		if (AppConfig2.syncEnabled && ReaderState.isNightMode) {
			if (SyncRegistry.chapterSyncer != null && getCurrentWebView() != null) {
				String partialData = AnnotationCodec.formatAnnotationRecord(AnnotationCodec.noteKind, getCurrentWebView().pageState2.spineIndex,
						getCurrentWebView().pageState2.spinePath, getCurrentWebView().pageState2.startOffset,
						getCurrentWebView().pageState2.endOffset, getCurrentWebView().pageState2.textAnchor,
						getCurrentWebView().layoutState.layoutKind);
				// Needs at least one TOC entry whenever chapterSyncer is set. In "Y" mode the
				// global page is the spine's pageOffset plus the page within the spine.
				if (((NavPoint) tocEntries.get(0)).kind.equals("Y")) {
					int globalPageIndex = ((SpineItem) getCurrentWebView().pageList.get(getCurrentWebView().pageState2.spineIndex)).pageOffset
							+ getCurrentWebView().pageState2.spinePage;
					int totalGlobalPages = getCurrentWebView().getBookTotalPage();
					// A start or end page equal to the current global page is sent as 0.
					int reportedStartPage = startPage == globalPageIndex ? 0 : startPage;
					int reportedEndPage = endPage == globalPageIndex ? 0 : endPage;
					SyncRegistry.chapterSyncer.reportProgress(syncBookId, globalPageIndex, totalGlobalPages,
							getCurrentWebView().getSpinePage(), getCurrentWebView().getSpineTotalPage(), partialData, reportedStartPage,
							reportedEndPage);
				} else {
					SyncRegistry.chapterSyncer.reportProgress("", 0, 0, getCurrentWebView().getSpinePage(), getCurrentWebView().getSpineTotalPage(),
							partialData, 0, 0);
				}
			}
			if (SyncRegistry.accountSyncer != null) {
				// The account page is flagged only when the current view holds at least one
				// annotation.
				if (getCurrentWebView().annotationItems.size() > 0) {
					isAccount = true;
				}
				SyncRegistry.accountSyncer.syncAccountPage(isAccount, PageSide.SINGLE);
			}
		}
	}

	final void showReflowView() { // 현재 webView를 화면 위로 가져오고 visibility를 조정한다.
		getCurrentWebView().setVisible(true);
		hideWebViews();

		// bringToFront sits between hide and show, so the views made visible again stay beneath
		// the current one.
		getCurrentWebView().bringToFront(); // 현재 WebView를 화면의 가장 위로 보낸다.
		getCurrentWebView().showPageMessage(1);

		showWebViews();
	}

	// 진행상황 표시바를 갱신한다.
	final void updateProgressBar() {
		// Progress scale, worked with 5 TOC entries, 10 spines and multiplier 100 (max 500), at
		// spine 3, page 2 of 4: seekValue = 3*100-100 = 200, tocRatio 0.5, multiplyRatio 100,
		// spinRatio 0.5, so progress = ceil(100) + ceil(50) = 150.
		if (tocEntries.size() != 0) {
			int progressValue;
			if (((NavPoint) tocEntries.get(0)).kind.equals("Y")) {
				progressValue = getCurrentWebView().getSpinePageNumber();
				int multiplier = ((NavPoint) tocEntries.get(0)).multiplier;
				if (multiplier > 0) {
					// With pageCount 8 and multiplier 100 (max 800): page 8 gives 800, page 3
					// gives 200, page 1 gives 0, so the bar reaches the end only on the last page.
					if (progressValue == ((NavPoint) tocEntries.get(0)).pageCount) {
						progressValue *= multiplier;
					} else if (progressValue > 1) {
						progressValue = progressValue * multiplier - multiplier;
					} else {
						progressValue = 0;
					}
				}
			} else {
				int seekValue = getCurrentWebView().getSpineIndex();
				int multiplier = ((NavPoint) tocEntries.get(0)).multiplier;
				// The last page of the last spine is pinned to the bar maximum, whatever the
				// ratios below would give.
				if (seekValue == getCurrentWebView().getSpineSize() - 1
						&& getCurrentWebView().getSpinePage() == getCurrentWebView().getSpineTotalPage()) {
					seekValue = pageNaviSeekbar.getMax();
				} else if (multiplier > 0) {
					if (seekValue > 0) {
						seekValue = seekValue * multiplier - multiplier;
					} else {
						seekValue = 0;
					}
				}

				int realTotalSpine = getCurrentWebView().getSpineSize();
				int realTocSize = tocEntries.size();
				float spinRatio = (float) getCurrentWebView().getSpinePage() / getCurrentWebView().getSpineTotalPage();
				float tocRatio = (float) realTocSize / realTotalSpine;
				float multiplyRatio = (float) pageNaviSeekbar.getMax() / realTocSize;

				if (seekValue == 0 && getCurrentWebView().getSpineIndex() == 0 && getCurrentWebView().getSpinePage() == 1) {
					progressValue = 0;
				} else if (realTotalSpine == 1) {
					progressValue = (int) FloatMath.ceil(pageNaviSeekbar.getMax() * spinRatio);
				} else {
					progressValue = (int) FloatMath.ceil(seekValue * tocRatio) + (int) FloatMath.ceil(multiplyRatio * spinRatio);
				}
			}
			// The bar is left alone while isPendingLoad is set, so a load in progress does not
			// move it.
			if (!isPendingLoad) {
				pageNaviSeekbar.setProgress(progressValue);
				if (AppConfig2.syncEnabled && ReaderState.isNightMode && tabletSeekBar != null) {
					tabletSeekBar.setProgress(progressValue);
				}
			}
		}
	}

	// 페이지네이션 스레드를 생성함
	final void startPaginationThread() {
		PaginationThread thread = new PaginationThread(this);
		// A daemon thread does not keep the VM alive when the reader shuts down.
		thread.setDaemon(true);
		thread.start();
	}

	// 페이지 나누기를 시작한다.
	final void startPagination() {
		// Pagination runs on the copy from cloneBookInfo, so later reassignment of the bookInfo
		// field does not change what is being paginated.
		BookInfo bookInfoCopy = ReaderUtil.cloneBookInfo(bookInfo);

		if (bookStore.getCurrentSpine(bookInfoCopy) > 0) {
			// With autoPaginate off, a spine that needs pagination is simply left unpaginated, and
			// the pages are not marked dirty.
			if (autoPaginate) {
				pageWebView.displayMode = loadedSpineCount - 1;
				pageWebView.startPagination(bookInfoCopy, uiHandler, getCurrentWebView().getSpineSize(), pagenationCaller);
			}
		} else {
			// The "pagenation_unnecessary" broadcast goes out only for caller 2. The pages are
			// marked dirty for every caller.
			if (pagenationCaller == 2) {
				Intent recentIntent = new Intent();
				recentIntent.setAction("pagenation_unnecessary");
				context.sendBroadcast(recentIntent);
			}
			markAllPagesDirty();
		}
	}

	private void resetReflowState() {
		leftLabel.setVisibility(View.INVISIBLE);
		nextPageText.setVisibility(View.INVISIBLE);
		bookmarkList.clear();
		historyForward.clear();
		leftWebView.stopMedia();
		centerWebView.stopMedia();
		pageViewThree.stopMedia();
		// Clears the media layer on all three views, so no overlay from the previous state
		// remains.
		leftWebView.setMediaLayerState((int[]) null, -1, true);
		centerWebView.setMediaLayerState((int[]) null, -1, true);
		pageViewThree.setMediaLayerState((int[]) null, -1, true);
		bookInfo.spinePage = -99;
		bookInfo = bookStore.parseBookKey(bookId);

		if (menuLayout.getVisibility() == View.VISIBLE) {
			hideMemoPanel();
		}
		if (ttsControlPanel != null && ttsControlPanel.isShowing()) {
			ttsControlPanel.dismiss();
			// Each popup dismissed here also clears highlightDragMode, so the current view does
			// not stay in drag-selection mode after the reset.
			getCurrentWebView().highlightDragMode = false;
		}
		if (menuPopup != null && menuPopup.isShowing()) {
			menuPopup.dismiss();
			getCurrentWebView().highlightDragMode = false;
		}
		if (highlightList.isActive()) {
			getCurrentWebView().highlightDragMode = false;
		}
		if (getCurrentWebView().highlightHandler2 != null && getCurrentWebView().highlightHandler2.isShowing()) {
			getCurrentWebView().sendPageMessage(1);
			getCurrentWebView().highlightDragMode = false;
		}
		if (getCurrentWebView().selectionListener != null && getCurrentWebView().selectionListener.isShowing()) {
			getCurrentWebView().dismissSelection();
			getCurrentWebView().highlightDragMode = false;
		}
		if (overlayPanel != null && overlayPanel.isShowing()) {
			overlayPanel.dismiss();
			getCurrentWebView().highlightDragMode = false;
		}
		refreshLayout();
	}

	// 배경 스타일에 따라 webView의 drawing layer type을 설정
	private void applyLayerType() {
		int backgroundStyle = PreferenceStore.getBookBackground(context);
		// Style 3 tints every pixel by multiplying it with the theme color (LightingColorFilter
		// with add 0). Other styles use a software layer with no paint.
		if (backgroundStyle == 3) {
			Paint webViewPaint = new Paint();
			webViewPaint.setColorFilter(new LightingColorFilter(DeviceUtils.getThemeColor(context, backgroundStyle), 0));
			leftWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, webViewPaint);
			centerWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, webViewPaint);
			pageViewThree.setLayerType(View.LAYER_TYPE_SOFTWARE, webViewPaint);
		} else {
			leftWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			centerWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			pageViewThree.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	// 팝업들을 닫는다
	final void dismissPopups() {
		if (ttsControlPanel != null && ttsControlPanel.isShowing()) {
			ttsControlPanel.dismiss();
		}
		if (menuPopup != null && menuPopup.isShowing()) {
			menuPopup.dismiss();
		}
		highlightList.isActive();
		if (overlayPanel != null && overlayPanel.isShowing()) {
			overlayPanel.dismiss();
		}
		if (leftWebView.highlightHandler2 != null && leftWebView.highlightHandler2.isShowing()) {
			leftWebView.highlightHandler2.dismiss();
		}
		if (centerWebView.highlightHandler2 != null && centerWebView.highlightHandler2.isShowing()) {
			centerWebView.highlightHandler2.dismiss();
		}
		if (pageViewThree.highlightHandler2 != null && pageViewThree.highlightHandler2.isShowing()) {
			pageViewThree.highlightHandler2.dismiss();
		}
		if (leftWebView.selectionListener != null && leftWebView.selectionListener.isShowing()) {
			leftWebView.selectionListener.dismiss();
		}
		if (centerWebView.selectionListener != null && centerWebView.selectionListener.isShowing()) {
			centerWebView.selectionListener.dismiss();
		}
		if (pageViewThree.selectionListener != null && pageViewThree.selectionListener.isShowing()) {
			pageViewThree.selectionListener.dismiss();
		}
	}

	// 페이지넘김 효과와 관련된 자원을 해제한다.
	final void finishLayout() {
		// Message 1001 is sent only when the curl effect is on and a curl view exists. Message
		// 1006 is always sent.
		if (AppConfig.pageCurlEnabled && curlView != null) {
			uiHandler.sendEmptyMessage(1001);
		}
		uiHandler.sendEmptyMessage(1006);
		hideOverlay2();
		releaseResources();
	}

	private void showOverlay() {
		int themeColor = DeviceUtils.getThemeColor(context, PreferenceStore.getBookBackground(context));
		overlayView.setBackgroundColor(themeColor);
		// The overlay view is added only once. Adding a view that already has a parent would
		// throw.
		if (!hasChildView(overlayContainer, overlayView)) {
			overlayContainer.addView(overlayView);
		}
	}

	private void hideOverlay2() {
		overlayContainer.removeView(overlayView);
	}

	//
	// --- Media Overlay (TTS) helpers ---
	//

	private void pauseMedia() {
		if (mediaOverlayEnabled && mediaController != null) {
			mediaController.playPrevious();
		}
	}

	// 미디어 재생을 시작한다.
	private void startMediaPlayback() {
		if (mediaOverlayEnabled) {
			// The player is created once, with the layout mode of the first call, and reused after
			// that.
			if (mediaController == null) {
				mediaController = new MediaOverlayPlayer(context, currentLayoutMode());
			}
			mediaActive = true;
			optionIcon.setImageResource(R.drawable.top_menu_option_icon_disable);
			searchIcon.setImageResource(R.drawable.top_menu_search_icon_disable);
			// Playback starts only when the view is ready, but message 99996 is still sent to the
			// view's handler either way.
			if (isReady()) {
				mediaController.setStartPosition(getCurrentWebView().pageState2.spineIndex, getCurrentWebView().pageState2.spinePage);
				mediaController.setItems(getCurrentWebView().pendingHighlights);
				mediaController.setSkipPageBreaks(highlightEnabled);
				playbackState = mediaController.play(
						getCurrentWebView().pageState2.spinePage, false, -1, 0);

				if (menuPopup != null && menuPopup.isShowing()) {
					menuPopup.updateForState(playbackState);
				}

				if (AppConfig2.syncEnabled && SyncRegistry.documentSyncer != null) {
					updatePlaybackState(playbackState);
				}
			}
			getCurrentWebView().uiHandler.sendEmptyMessage(99996);
		}
	}

	private void stopMediaPlayback() {
		// Does nothing before the first start has created the player.
		if (mediaOverlayEnabled && mediaController != null) {
			mediaActive = false;
			mediaController.stop(true);
			optionIcon.setImageResource(R.drawable.top_menu_option_icon);
			searchIcon.setImageResource(R.drawable.top_menu_search_icon);
			playbackState = PlaybackState.STOPPED;

			if (menuPopup != null && menuPopup.isShowing()) {
				menuPopup.updateForState(playbackState);
			}

			if (AppConfig2.syncEnabled && SyncRegistry.documentSyncer != null) {
				updatePlaybackState(playbackState);
			}
		}
	}

	private void resumeMedia() {
		if (mediaOverlayEnabled && mediaController != null) {
			mediaController.playNext();
		}
	}

	private void saveMediaState() {
		// The index is forced only when the skip succeeds.
		if (mediaOverlayEnabled && mediaController != null && mediaController.skipToNextGlossary()) {
			forceIndex = true;
			forcedIndex = mediaController.getCurrentIndex();
		}
	}

	// --- Menu scheduling ---

	// 일정시간이 지나면 메뉴를 지우도록 예약한다.
	private void scheduleHideMenu(View menuView) {
		// Any pending hide is cancelled first, so at most one hide is queued on the view. The task
		// object is created once and reused.
		cancelHideMenu(menuView);
		if (hideMenuTask == null) {
			hideMenuTask = new HideSearchBarTask(this);
		}
		delayedHideArmed = false;
		menuView.postDelayed(hideMenuTask, 1500L);
	}

	//
	// --- TOC / Navigation helpers ---
	//

	// TOC 정보에 의한 페이지 위치 설정
	private void showTocPosition(BookInfo defaultLocation) {
		if (tocEntries.size() > 0) {
			updateProgressBar();
		} else {
			applyTocPosition(defaultLocation);
		}
	}

	// 본문 안의 이미지를 팝업으로 보여준다.
	private void openImagePopup(String imageSrc, int legacy) {
		Intent intentImage = new Intent(context, ImagePopup.class);
		intentImage.putExtra("intent_book_id", bookInfo.bookId);
		intentImage.putExtra("intent_epub_file_name", bookInfo.epubFileName);
		intentImage.putExtra("intent_drm_id", bookInfo.drmId);
		intentImage.putExtra("intent_drm_version", bookInfo.drmVersion);
		intentImage.putExtra("intent_opf_dir", getCurrentWebView().getSpineOpfDir());
		intentImage.putExtra("intent_image_file_src", imageSrc);

		startActivity(intentImage);
		// Passing 0, 0 turns off the transition animation.
		overridePendingTransition(0, 0);
	}

	private void cancelHideMenu(View searchBar) {
		// The callback is removed only while delayedHideArmed is false.
		if (!delayedHideArmed && hideMenuTask != null) {
			searchBar.removeCallbacks(hideMenuTask);
		}
	}

	// TOC 에 의한 위치설정
	private void applyTocPosition(BookInfo defaultLocation) {
		loadTocEntries(defaultLocation);
		updateProgressBar();
	}

	// 새로운 TOC항목을 설정하고 진행상황 표시바도 갱신한다.
	private void loadTocEntries(BookInfo bookInfoCopy) {
		tocEntries.clear();
		bookStore.loadTocEntries(tocEntries, bookInfoCopy);
		if (tocEntries.size() != 0) {
			int tocTotal = ((NavPoint) tocEntries.get(0)).pageCount;

			// A pageCount of 0 falls back to the number of TOC entries.
			if (tocTotal == 0) {
				tocTotal = tocEntries.size();
			}

			// Short TOCs are scaled so the seek bar has enough steps: 7 entries give max 700
			// (multiplier 100), 42 give 420 (multiplier 10). At 100 or more, multiplier keeps
			// whatever value bookStore set, and updateProgressBar skips scaling when it is not
			// above 0.
			if (tocTotal < 10) {
				((NavPoint) tocEntries.get(0)).multiplier = 100;
				tocTotal *= 100;
			} else if (tocTotal < 100) {
				((NavPoint) tocEntries.get(0)).multiplier = 10;
				tocTotal *= 10;
			}

			pageNaviSeekbar.setMax(tocTotal);
			if (AppConfig2.syncEnabled && ReaderState.isNightMode && tabletSeekBar != null) {
				tabletSeekBar.setMax(tocTotal);
			}
		}
	}

	//
	// --- Settings helpers ---
	//

	// 설정창을 보여준다.
	private void openReflowSettings(boolean isQuitState) {
		// Resources are released before the next reader activity starts, and this reader closes
		// right after starting it.
		releaseResources();

		// For Japanese books with forced vertical layout the epubFormat field itself is
		// overwritten, so later calls pass the same format.
		if (AppConfig.jpForceVertical && bookInfo.language.equals("ja")) {
			epubFormat = AppConfig.jpEpubFormat;
		}

		Intent intent = new Intent(context, AppConfig2.readerActivityClass);
		intent.putExtra("intent_book_id", bookId);
		intent.putExtra("intent_epub_format", epubFormat);
		intent.putExtra("intent_status_bar_height", statusBarHeight);
		intent.putExtra("intent_reflow_settings_save", bookInfo);
		intent.putExtra("intent_reflow_settings_language", language);
		intent.putExtra("intent_reflow_using_toc", navigator);

		SavedState savedState = getSavedState();

		intent.putExtra("intent_extra_data_for_library_int1", savedState.position);
		intent.putExtra("intent_extra_data_for_library_int2", savedState.pageCount);
		intent.putExtra("intent_extra_data_for_library_String1", savedState.lastHref);
		intent.putExtra("intent_extra_data_for_library_Parcelable1", savedState.superState);
		intent.putExtra("intent_epub_source_type", AppConfig2.epubSourceType);
		startActivity(intent);
		overridePendingTransition(0, 0);

		closeReader(isQuitState, false, false);
	}

	// webView의 작업과 겹치지 않도록 검색 위치로의 이동을 잠시 지연시킨다.
	private void delayNavigation(String keyword) {
		// The search jump is skipped for an empty spine list and while overlay playback is active.
		// The 70 ms delay keeps it out of the way of the webView's current work.
		if (getCurrentWebView().getSpineSize() != 0 && (!mediaOverlayEnabled || !mediaActive)) {
			new Handler().postDelayed(new TextSearchLauncher(this, keyword), 70L);
		}
	}

	private void resetSearchView(boolean resetText) {
		displayPageNumber.setText("");
		bottomBar.setVisibility(View.INVISIBLE);
		hidePages();
		// The spine is shown 30 ms later, after the pages have been hidden.
		new Handler().postDelayed(new ShowSpineTask(this), 30L);
	}

	private native int jniCheckLibType();

	/**
	 * 선택한 텍스트를 클립보드에 복사하고, 공유할 앱을 고르는 system chooser를 연다.
	 */
	private void shareText(String sharedContent) {
		String appName = getString(R.string.app_short_name);
		// Example: "\"quote\"\nTitle, <Author>\n" followed by the localized "from app" line. The
		// same text is copied to the clipboard and shared.
		String shareMessage = "\"" + sharedContent + "\"\n" + bookTitle + ", <" + bookAuthor + ">\n"
				+ String.format(getString(R.string.share_format_content_from), appName) + "\n";
		getCurrentWebView().copyToClipboardByApi11(shareMessage);

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.share_format_content_title), appName) + " "
				+ bookTitle + ", <" + bookAuthor + ">");
		intent.putExtra(Intent.EXTRA_TEXT, shareMessage);

		Intent chooser = Intent.createChooser(intent, String.format(getString(R.string.share_format_chooser_title), appName));
		// NEW_TASK is added to the chooser intent, not to the inner ACTION_SEND intent.
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(chooser);
	}
}
