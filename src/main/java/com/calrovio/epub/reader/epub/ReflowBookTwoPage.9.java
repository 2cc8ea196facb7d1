package com.calrovio.epub.reader.epub;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calrovio.epub.lib.callback.data.CloseCallback;
import com.calrovio.epub.lib.callback.data.DataCallback;
import com.calrovio.epub.lib.callback.data.OpenCallback;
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
import com.calrovio.epub.lib.model.FontItem;
import com.calrovio.epub.lib.provider.CallbackDataProvider;
import com.calrovio.epub.lib.state.CallbackRegistry;
import com.calrovio.epub.lib.state.ReaderBridge;
import com.calrovio.epub.lib.state.ReaderGlobals;
import com.calrovio.epub.lib.state.ReaderSession;
import com.calrovio.epub.lib.state.ReaderState2;
import com.calrovio.epub.lib.types.DataSourceType;
import com.calrovio.epub.lib.types.PageMode;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.config.ReaderFlags;
import com.calrovio.epub.reader.curl.Reflow_CurlView;
import com.calrovio.epub.reader.custom.SafeHandler;
import com.calrovio.epub.reader.epub.setting.SettingKey;
import com.calrovio.epub.reader.epub.data.TtsText;
import com.calrovio.epub.reader.epub.view.EPubTtsHighlightView;
import com.calrovio.epub.reader.model.AnnotationRecord;
import com.calrovio.epub.reader.model.BookmarkItem;
import com.calrovio.epub.reader.model.EncryptionInfo;
import com.calrovio.epub.reader.model.Reference;
import com.calrovio.epub.reader.model.SearchResult;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.database.SpineDao;
import com.calrovio.epub.reader.util.Alerts;
import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.InternalEPubDataProvider;
import java.util.ArrayList;

public class ReflowBookTwoPage extends BaseReaderActivity implements View.OnClickListener,
		PlaybackListener, PageListener, EventHandler, MenuControl, NavigationControl, SeekListener, PagerListener, ProgressListener, 
		CloseListener, ReaderSettingsAccess, BookLoadListener, BookHost, ReaderView {
	
	boolean isLoaded = false;
	boolean hasPendingUpdate = false;
	int fontFamilyIndex = 0;
	
	LinearLayout bottomBar3 = null;
	ImageView memoIcon = null;
	private TextView firstText = null;
	TextView nextButton = null;
	ImageView iconV = null;
	private ImageView bookmarkButton = null;
	LinearLayout bottomBar4 = null;
	private LinearLayout bottomSeekbarMenu = null;
	CheckBox nightModeCheck = null;
	private SeekBar pageSeekBar = null;
	
	TextView titleLabel = null;
	TextView pageInfoView = null;
	SearchWebView searchView = null;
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
	
	private LinearLayout pageContainer = null;

	private int currentPage2 = 0;
	
	/**
	 * Not a size or spacing. defaultFontSize cycles through 10–12 and defaultLineSpacing through
	 * 20–22, and each value selects one of three views on its side. Both are passed as the view
	 * code to loadSpine.
	 */
	private int defaultFontSize = 12;
	private int defaultLineSpacing = 22;
	private String authorName="";
	private String authorEmail="";
	SpineDao bookAccess = null;
	private boolean isBookmarking = false;
	private int bookmarkCount = 0;
	private int colorTheme = 0;
	/**
	 * Set before a background page load starts. While it is true, page turns that need new views
	 * return without effect.
	 */
	boolean isDualPage = false;
	private boolean firstPageWarned = false;
	private boolean flagB = false;
	Reflow_CurlView curlView = null;
	boolean flagC = false;
	boolean flagD = false;
	boolean flagE = false;
	boolean backwardTurnPending = false;
	
	private int pageCursor = 0;
	int pageNumber=0;
	
	private ArrayList highlightList = new ArrayList();
	
	private LinearLayout immersiveBottomMargin = null;
	private LinearLayout immersiveRightMargin  = null;
	private LinearLayout immersiveRightMargin2 = null;
	private LinearLayout immersiveRightMargin3 = null;
	private LinearLayout immersiveRightMargin4 = null;
	private boolean isLeftSearch = false;
	private boolean isRightSearch = false;
	public final SafeHandler uiHandler = new TwoPageHandler(this);
	BroadcastReceiver receiver = new TwoPageReceiver(this);
	private ArrayList bookmarkItems = null;
	private CallbackDataProvider dataProvider = null;
	ArrayList pageList = new ArrayList<>();
	private ArrayList highlightItems = new ArrayList<>();
	private ArrayList memoItems = new ArrayList<>();
	private ArrayList bookmarkItems2 = new ArrayList<>();
	private ArrayList imageItems = new ArrayList<>();
	EPubTtsHighlightView ttsHighlightView = null;

	@Override
	public boolean supportsPageMode(PageMode pageMode) {
		 // Returns false in every branch, whether or not the mode was switched. Dual mode is
		 // stored only when orientationMode is 2, and scroll mode is refused for writingMode 3.
		 if (pageMode == PageMode.SINGLE) {
			PreferenceStore.setPageConfig(context, 2);
			applySetting(SettingKey.PAGE_VIEW_MODE, 2);
		} else if (pageMode == PageMode.DUAL) {
			if (readerConfig.orientationMode == 2) {
				PreferenceStore.setPageConfig(context, 3);
				applySetting(SettingKey.PAGE_VIEW_MODE, 3);
			} else {
				Alerts.showToast(context, R.string.msg_double_page_mode_not_applied_in_portrait_device_mode);
			}
		} else if (pageMode == PageMode.SCROLL) {
			if (readerConfig.writingMode == 3) {
				Alerts.showToast(context, R.string.msg_do_not_support_scroll_feature_for_vertial_RTL_books);
			} else {
				PreferenceStore.setPageConfig(context, 4);
				applySetting(SettingKey.PAGE_VIEW_MODE, 4);
			}
		}
		return false;
	}

	@Override
	public boolean registerDataCallbacks(DataCallback callback, OpenCallback openCallback, CloseCallback closeCallback) {
		boolean registered = false;
		// Callbacks are registered only for the EPUB_CALLBACK source. The open and close callbacks
		// are stored only if the provider is accepted, but dataProvider keeps the new provider
		// either way.
		if (AppConfig2.dataSourceType == DataSourceType.EPUB_CALLBACK) {
			dataProvider = new CallbackDataProvider(callback);
			if (InternalEPubDataProvider.getInstance().register(dataProvider)) {
				CallbackRegistry.openCallback = openCallback;
				CallbackRegistry.closeCallback = closeCallback;
				registered = true;
			}
		}
		return registered;
	}

	@Override
	boolean applySetting(SettingKey key, int value) {
		boolean applied = true;
		saveReadingPosition();
		// The reading position is saved for every key first. Only view modes 2 and 4 switch here;
		// any other mode value, including 3, changes nothing and returns false.
		if (key == SettingKey.PAGE_VIEW_MODE) {
			if (value == 2) {
				closeCurrentMode();
				switchToPageMode(true);
			} else if (value == 4) {
				if (readerConfig.writingMode != 3) {
					closeCurrentMode();
					switchToScrollMode(true);
				} else {
					Alerts.showToast(context, R.string.msg_do_not_support_scroll_feature_for_vertial_RTL_books);
					applied = false;
				}
			} else {
				applied = false;
			}
		} else {
			if (AppConfig.curlEnabled && curlView != null) {
				int color = DeviceUtils.getBackgroundColor(context, PreferenceStore.getThemeIndex(context));
				curlView.setBackgroundColor(color);
			}
			updateStatus(1);
			// Every one of the six views, on screen or not, has its page offsets and bitmap
			// cleared, so no view keeps pagination from the old setting before reloadPages.
			resetPageState();
			firstPageView.setPageOffsets((int[]) null, -1, true);
			leftSecondaryWebView.setPageOffsets((int[]) null, -1, true);
			leftTertiaryWebView.setPageOffsets((int[]) null, -1, true);
			fourthPageView.setPageOffsets((int[]) null, -1, true);
			fifthPageView.setPageOffsets((int[]) null, -1, true);
			reflowWebViewRight2.setPageOffsets((int[]) null, -1, true);
			firstPageView.getNewWebviewBitmap();
			leftSecondaryWebView.getNewWebviewBitmap();
			leftTertiaryWebView.getNewWebviewBitmap();
			fourthPageView.getNewWebviewBitmap();
			fifthPageView.getNewWebviewBitmap();
			reflowWebViewRight2.getNewWebviewBitmap();
			// Only a font size change also drops each view's cache and cachedPageData.
			if (key == SettingKey.FONT_SIZE) {
				firstPageView.clearCache(false);
				leftSecondaryWebView.clearCache(false);
				leftTertiaryWebView.clearCache(false);
				fourthPageView.clearCache(false);
				fifthPageView.clearCache(false);
				reflowWebViewRight2.clearCache(false);
				firstPageView.cachedPageData = null;
				leftSecondaryWebView.cachedPageData = null;
				leftTertiaryWebView.cachedPageData = null;
				fourthPageView.cachedPageData = null;
				fifthPageView.cachedPageData = null;
				reflowWebViewRight2.cachedPageData = null;
			}
			currentPage2 = 0;
			reloadPages(2, false);
		}
		return applied;
	}
	
	public void restartLeftPages() {
		getCurrentLeftView().highlightManager.reset();
		isBookmarking = false;
		colorTheme = 0;
		loadSpine(getCurrentLeftView().getSpineSettings(), defaultFontSize, 1);
	}

	public void restartRightPages() {
		getCurrentRightView().highlightManager.reset();
		isBookmarking = false;
		colorTheme = 0;
		loadSpine(getCurrentRightView().getSpineSettings(), defaultLineSpacing, 1);
	}
	
	public void toggleControlBars() {
		applyImmersiveMargins(getCurlPageCount(), immersiveBottomMargin, null, immersiveRightMargin, immersiveRightMargin2, immersiveRightMargin3, immersiveRightMargin4, null);
		// Immersive mode is turned on only when bottomBar3 is hidden.
		if (bottomBar3.getVisibility() == View.GONE) {
			DeviceUtils.setImmersiveMode(getWindow(), true);
		}
		refreshSystemUi();
	}

	@Override
	void updateBookmarkIndicator() {
	}

	@Override
	boolean usesSinglePage() {
		return false;
	}

	public Activity getActivity() {
		return this;
	}
	
	@Override
	ReflowWebView getLastVisibleView() {
		return getCurrentRightView();
	}
	
	@Override
	public void flushHighlights() {
		// Refused while either visible view has reflowFlag set. Both views are flushed before
		// message 10004 is posted.
		if (getCurrentLeftView().reflowFlag || getCurrentRightView().reflowFlag) {
			Alerts.showToast(context, R.string.msg_highlight_memo_bookmark_can_use_after_mathml_optimization);
			return;
		}
		getCurrentLeftView().flushPendingHighlights();
		getCurrentRightView().flushPendingHighlights();
		uiHandler.sendEmptyMessage(10004);
	}

	@Override
	public void applyPenColor(int color) {
		// Acts only when the selected view is one of the two on screen; any other view is ignored.
		if (ReaderState2.webView != null) {
			if (ReaderState2.webView == getCurrentLeftView()) {
				getCurrentLeftView().beginAnnotation();
				getCurrentLeftView().annotationTool.select(color);
				getCurrentLeftView().sendPageMessage(1);
			} else if (ReaderState2.webView == getCurrentRightView()) {
				getCurrentRightView().beginAnnotation();
				getCurrentRightView().annotationTool.select(color);
				getCurrentRightView().sendPageMessage(1);
			}
		}
	}

	@Override
	void syncPartnerView(WebView currentView2) {
		// Redraws the other page of the pair. A view outside the pair triggers nothing.
		if (getCurrentLeftView() == currentView2) {
			getCurrentRightView().redraw();
		} else if (getCurrentRightView() == currentView2) {
			getCurrentLeftView().redraw();
		}
	}
	
	@Override
	void onViewReady(ReflowWebView webView) {
	}
	
	@Override
	void onTtsText(TtsText ttsText) {
		ttsHighlightView.scheduleRedraw();
	}
	
	/** Passes the value to the two off-screen views on each side. */
	@Override
	void applyToSiblingViews(String url) {
		// 10 leaves out firstPageView, 11 leaves out leftSecondaryWebView and 12 leaves out
		// leftTertiaryWebView. The right side works the same way with 20, 21 and 22. Any other
		// value applies to no view on that side.
		if (defaultFontSize == 10) {
			leftSecondaryWebView.highlightManager.apply(url);
			leftTertiaryWebView.highlightManager.apply(url);
		} else if (defaultFontSize == 11) {
			leftTertiaryWebView.highlightManager.apply(url);
			firstPageView.highlightManager.apply(url);
		} else if (defaultFontSize == 12) {
			firstPageView.highlightManager.apply(url);
			leftSecondaryWebView.highlightManager.apply(url);
		}

		if (defaultLineSpacing == 20) {
			fifthPageView.highlightManager.apply(url);
			reflowWebViewRight2.highlightManager.apply(url);
		} else if (defaultLineSpacing == 21) {
			reflowWebViewRight2.highlightManager.apply(url);
			fourthPageView.highlightManager.apply(url);
		} else if (defaultLineSpacing == 22) {
			fourthPageView.highlightManager.apply(url);
			fifthPageView.highlightManager.apply(url);
		}
	}
	
	@Override
	public void onOrientationLockChanged(boolean lockOrientation) {
		setOrientationLock(lockOrientation);
	}
	
	@Override
	public void removeCurrentPen() {
		if (ReaderState2.webView != null) {
			// Reuses onActivityResult with request code 1010 and RESULT_OK (-1), passing memo
			// popup result 4, so no activity is launched.
			int webViewIndex = getViewCode(ReaderState2.webView);
			Intent intent = new Intent();
			intent.putExtra("intent_memo_popup_result", 4);
			intent.putExtra("intent_pen_pk", ReaderState2.opfDir);
			intent.putExtra("intent_my_webview_index", webViewIndex);
			onActivityResult(1010, -1, intent);
			if (ReaderState2.webView == getCurrentLeftView()) {
				getCurrentLeftView().sendPageMessage(1);
			} else if (ReaderState2.webView == getCurrentRightView()) {
				getCurrentRightView().sendPageMessage(1);
			}
		}
	}

	@Override
	public void onPenModeChanged(int penMode) {
		setPenMode(penMode);
	}
	
	@Override
	public void onPageRendered(ReflowWebView currentView2) {
		if (currentView2 == getCurrentLeftView()) {
			isLeftSearch = true;
			isRightSearch = false;
			
			// After the left view renders, both views get message 10003, the right one 500 ms
			// later. A render of the right view updates only that view.
			Message setStateMessage2 = uiHandler.obtainMessage(10003);
			setStateMessage2.arg1 = defaultFontSize;
			uiHandler.sendMessageDelayed(setStateMessage2, 10L);
			setStateMessage2 = uiHandler.obtainMessage(10003);
			setStateMessage2.arg1 = defaultLineSpacing;
			uiHandler.sendMessageDelayed(setStateMessage2, 500L);
		} else if (currentView2 == getCurrentRightView()) {
			isLeftSearch = false;
			isRightSearch = true;
			Message setStateMessage = uiHandler.obtainMessage(10003);
			setStateMessage.arg1 = defaultLineSpacing;
			uiHandler.sendMessageDelayed(setStateMessage, 10L);
		}
	}

	@Override
	boolean containsResource(String url) {
		boolean foundMatch = false;
		// Builds "opfDir/rest", with every occurrence of "opfDir/" removed from the resolved path
		// first. For opfDir "OEBPS", both "OEBPS/img/a.png" and "img/a.png" become
		// "OEBPS/img/a.png".
		String matchingUrl = getCurrentLeftView().getSpineOpfDir() + "/"
				+ FileUtil.resolveSdcardPath(context, url, getCurrentLeftView().getSpineOpfDir()).replace(getCurrentLeftView().getSpineOpfDir() + "/", "");
		for (int i = 0; i < highlightList.size(); i++) {
			if (matchingUrl.equals(((EncryptionInfo) highlightList.get(i)).path)) {
				foundMatch = true;
				break;
			}
		}
		return foundMatch;
	}

	@Override
	public void onPopupOpened() {
	}

	@Override
	public void onPenColorSelected(int position) {
		applyPenColor(position);
	}
	
	@Override
	void onViewRefreshRequested(ReflowWebView webView) {
		postRefreshMessage();
	}

	@Override
	String getReferenceValue(String pageNumberStr) {
		// Returns "" both when there are no items and when nothing matches. The first matching key
		// wins.
		String matchingLabel = "";
		if (bookmarkItems != null) {
			int size = bookmarkItems.size();
			for (int i = 0; i < size; i++) {
				if (((Reference) bookmarkItems.get(i)).key.equals(pageNumberStr)) {
					return ((Reference) bookmarkItems.get(i)).value;
				}
			}
			return "";
		}
		return matchingLabel;
	}

	@Override
	public void onPopupClosed() {
	}
	
	@Override
	public void goToSearchResult(int position) {
		// Positions outside pageList are ignored.
		if (position >= 0 && position < pageList.size()) {
			SearchResult field = (SearchResult) pageList.get(position);
			Intent intent = new Intent();
			intent.putExtra("intent_now_spine_index", field.spineIndex);
			intent.putExtra("intent_anchornode_id", field.anchorNodeId);
			intent.putExtra("intent_anchoroffset_value", field.anchorOffset);
			intent.putExtra("intent_focusnode_id", field.focusNodeId);
			intent.putExtra("intent_focusoffset_value", field.focusOffset);
			// The first page of any spine after the first maps to page 0 and is not offset by
			// basePage. With basePage 30, page 0 gives 0 and page 3 gives 33.
			if (field.spineIndex > 0 && field.page == 0) {
				intent.putExtra("intent_now_page", 0);
			} else {
				intent.putExtra("intent_now_page", field.basePage + field.page);
			}
			restoreFromIntent(intent);
		}
	}

	@Override
	boolean isLeftView(ReflowWebView webView) {
		return webView == getCurrentLeftView();
	}

	@Override
	boolean turnToPreviousPage(boolean exitReadMode) {
		boolean pageChanged = false;
		int spineIndex = getCurrentRightView().getSpineIndex();
		int curPage = getCurrentRightView().getSpinePage();
		int edgeCount = 0;
		// The reader is at the start when the right view shows page 1 of spine 0, or when either
		// view reports edgeState 3. The toast is shown only once until a turn succeeds again.
		if (spineIndex == 0 && curPage == 1) {
			edgeCount++;
		}
		if (getCurrentLeftView().edgeState == 3 || getCurrentRightView().edgeState == 3) {
			edgeCount++;
		}
		if (edgeCount > 0) {
			if (!firstPageWarned) {
				Alerts.showToast(context, R.string.msg_page_first);
				firstPageWarned = true;
				getCurrentLeftView().applyScrollMode(1, 0);
			}
			return pageChanged;
		}
		firstPageWarned = false;
		int pageShift = 0;
		// Going back two pages from page 1 or 2 of a spine would leave the current view, so the
		// on-screen left view is swapped instead. Later pages scroll back by two within the same
		// view.
		if (getCurrentLeftView().getSpinePage() <= 2) {
			// Swapping views needs both of these views ready. Otherwise a PageLoadThread in
			// direction 0 loads them, and isDualPage keeps a second load from starting while the
			// first runs.
			if (!leftWebView.isPageReady || !rightWebView.isPageReady) {
				if (isDualPage) {
					return pageChanged;
				}
				isDualPage = true;
				backwardTurnPending = true;
				if (ReaderFlags.loadMarkEnabled) {
					flagC = true;
				}

				flagD = exitReadMode;
				showLoading("");
				PageLoadThread t = new PageLoadThread(this, 0);
				// Daemon thread, so a pending load does not keep the process alive.
				t.setDaemon(true);
				t.start();
				return pageChanged;
			}
			// Rotate which of the three left-hand views is on screen
			if (defaultFontSize == 10) {
				defaultFontSize = 12;
			} else if (defaultFontSize == 11) {
				defaultFontSize = 10;
			} else if (defaultFontSize == 12) {
				defaultFontSize = 11;
			}
			getCurrentLeftView().reloadAnnotations();
			getCurrentLeftView().mediaManager.stop();
			getCurrentLeftView().mediaManager.reset();
			pageShift = 1;
		} else {
			int curPage2 = getCurrentLeftView().pageState2.currentPage;
			getCurrentLeftView().displayMode = 1;
			getCurrentLeftView().pageState2.currentPage = curPage2 - 2;
			int delta = getCurrentLeftView().computeScrollDelta(getCurrentLeftView().pageState2.currentPage, curPage2, "", true, 0);
			getCurrentLeftView().reloadAnnotations();
			getCurrentLeftView().scrollByDelta(delta);
			getCurrentLeftView().mediaManager.stop();
			getCurrentLeftView().mediaManager.reset();
			pageShift = 2;
		}
		if (getCurrentRightView().getSpinePage() <= 2) {
			// Rotate which of the three right-hand views is on screen
			if (defaultLineSpacing == 20) {
				defaultLineSpacing = 22;
			} else if (defaultLineSpacing == 21) {
				defaultLineSpacing = 20;
			} else if (defaultLineSpacing == 22) {
				defaultLineSpacing = 21;
			}
			getCurrentRightView().reloadAnnotations();
			getCurrentRightView().mediaManager.stop();
			getCurrentRightView().mediaManager.reset();
		} else {
			int curPage2 = getCurrentRightView().pageState2.currentPage;
			getCurrentRightView().displayMode = 1;
			getCurrentRightView().pageState2.currentPage = curPage2 - 2;
			int delta = getCurrentRightView().computeScrollDelta(getCurrentRightView().pageState2.currentPage, curPage2, "", true, 0);
			getCurrentRightView().reloadAnnotations();
			getCurrentRightView().scrollByDelta(delta);
			getCurrentRightView().mediaManager.stop();
			getCurrentRightView().mediaManager.reset();
		}
		// A view swap (1) rebuilds the layout synchronously. A two-page scroll (2) goes through
		// uiHandler as message 10001.
		if (pageShift == 1) {
			rebuildPrevLayout(pageShift);
		} else if (pageShift == 2) {
			Message prevPageMessage = uiHandler.obtainMessage(10001);
			prevPageMessage.arg1 = pageShift;
			uiHandler.sendMessage(prevPageMessage);
		}
		return true;
	}

	@Override
	public void onSearchClosed() {
	}

	@Override
	public void selectFontAt(int styleIndex) {
		if (styleIndex < ReaderSession.getPageSettings().settings.fonts.size()) {
			// -1 resets the font size instead of selecting a font.
			if (styleIndex == -1) {
				resetFontSize();
			} else {
				applyFont(styleIndex, ((FontItem) ReaderSession.getPageSettings().settings.fonts.get(styleIndex)).name, ((FontItem) ReaderSession.getPageSettings().settings.fonts.get(styleIndex)).family, ((FontItem) ReaderSession.getPageSettings().settings.fonts.get(styleIndex)).fileName,
						((FontItem) ReaderSession.getPageSettings().settings.fonts.get(styleIndex)).path, ((FontItem) ReaderSession.getPageSettings().settings.fonts.get(styleIndex)).url);
			}
		}
	}

	@Override
	boolean isRightView(ReflowWebView webView) {
		return webView == getCurrentRightView();
	}

	@Override
	boolean turnToNextPage(boolean exitReadMode) {
		boolean pageChanged = false;
		int spineSize = getCurrentLeftView().getSpineSize();
		int totalPage = getCurrentLeftView().getSpineTotalPage();
		int spineIndex = getCurrentLeftView().getSpineIndex();
		int curPage = getCurrentLeftView().getSpinePage();
		int edgeCount = 0;
		// The reader is at the end when either view sits on the last page of the last spine, or
		// when either reports edgeState 4. As at the start, the toast is shown once and is reset
		// by the next successful turn.
		if (spineIndex == spineSize - 1 && curPage == totalPage) {
			edgeCount++;
		}
		int spineSize2 = getCurrentRightView().getSpineSize();
		int totalPage2 = getCurrentRightView().getSpineTotalPage();
		int spineIndex2 = getCurrentRightView().getSpineIndex();
		// From here on curPage holds the right view's page, not the left one's; the right-hand
		// check further down depends on this reassignment.
		curPage = getCurrentRightView().getSpinePage();
		if (spineIndex2 == spineSize2 - 1 && curPage == totalPage2) {
			edgeCount++;
		}
		if (getCurrentLeftView().edgeState == 4 || getCurrentRightView().edgeState == 4) {
			edgeCount++;
		}
		if (edgeCount > 0) {
			if (!flagB) {
				Alerts.showToast(context, R.string.msg_page_last);
				flagB = true;
				getCurrentRightView().applyScrollMode(2, 0);
			}
			return pageChanged;
		}
		flagB = false;
		int totalPage3 = getCurrentLeftView().getSpineTotalPage();
		int curPage3 = getCurrentLeftView().getSpinePage();
		int pageShift = 0;
		// The left view cannot move two pages within its current spine when it is on the last or
		// second-to-last page, or when its page is -1, so the next view takes over. With
		// totalPage3 = 10, page 9 or 10 rotates and page 8 scrolls to 10.
		if (curPage3 == -1 || curPage3 == totalPage3 || curPage3 + 1 == totalPage3) {
			// A rotation needs both of these views ready. Otherwise a PageLoadThread in direction
			// 1 loads them and the turn ends here. isDualPage allows only one such load at a time,
			// so repeated taps while it runs do nothing.
			if (!centerWebView.isPageReady || !currentView.isPageReady) {
				if (isDualPage) {
					return pageChanged;
				}
				isDualPage = true;
				flagE = true;
				if (ReaderFlags.loadMarkEnabled) {
					flagC = true;
				}
				flagD = exitReadMode;
				showLoading("");
				PageLoadThread t2 = new PageLoadThread(this, 1);
				t2.setDaemon(true);
				t2.start();
				return pageChanged;
			}
			// Rotate which of the three left-hand views is on screen
			if (defaultFontSize == 10) {
				defaultFontSize = 11;
			} else if (defaultFontSize == 11) {
				defaultFontSize = 12;
			} else if (defaultFontSize == 12) {
				defaultFontSize = 10;
			}
			getCurrentLeftView().reloadAnnotations();
			getCurrentLeftView().mediaManager.stop();
			getCurrentLeftView().mediaManager.reset();
			pageShift = 1;
		} else {
			int curPage4 = getCurrentLeftView().pageState2.currentPage;
			getCurrentLeftView().displayMode = 1;
			getCurrentLeftView().pageState2.currentPage = curPage4 + 2;
			int scrollDelta = getCurrentLeftView().computeScrollDelta(getCurrentLeftView().pageState2.currentPage, curPage4, "", true, 0);
			getCurrentLeftView().reloadAnnotations();
			getCurrentLeftView().scrollByDelta(scrollDelta);
			getCurrentLeftView().mediaManager.stop();
			getCurrentLeftView().mediaManager.reset();
			pageShift = 2;
		}
		// This uses the right view's page from the reassignment above; the same
		// last-or-second-to-last rule decides between rotating and scrolling.
		if (curPage == totalPage2 || curPage + 1 == totalPage2) {
			// Rotate which of the three right-hand views is on screen
			if (defaultLineSpacing == 20) {
				defaultLineSpacing = 21;
			} else if (defaultLineSpacing == 21) {
				defaultLineSpacing = 22;
			} else if (defaultLineSpacing == 22) {
				defaultLineSpacing = 20;
			}
			getCurrentRightView().reloadAnnotations();
			getCurrentRightView().mediaManager.stop();
			getCurrentRightView().mediaManager.reset();
		} else {
			int curPage5 = getCurrentRightView().pageState2.currentPage;
			getCurrentRightView().displayMode = 1;
			getCurrentRightView().pageState2.currentPage = curPage5 + 2;
			int scrollDelta2 = getCurrentRightView().computeScrollDelta(getCurrentRightView().pageState2.currentPage, curPage5, "", true, 0);
			getCurrentRightView().reloadAnnotations();
			getCurrentRightView().scrollByDelta(scrollDelta2);
			getCurrentRightView().mediaManager.stop();
			getCurrentRightView().mediaManager.reset();
		}
		// A rotation (1) rebuilds the layout at once. A scroll inside the same view (2) is posted
		// to uiHandler as message 10002 so it runs after the scrolls above.
		if (pageShift == 1) {
			rebuildLayout(pageShift);
		} else if (pageShift == 2) {
			Message reloadPageMessage = uiHandler.obtainMessage(10002);
			reloadPageMessage.arg1 = pageShift;
			uiHandler.sendMessage(reloadPageMessage);
		}
		return true;
	}

	@Override
	public void onSettingsOpened() {
	}

	@Override
	public void setFontSizeIndex(int sizeIndex) {
		// Out-of-range or unchanged indices are ignored, so no reload runs for a no-op.
		if (sizeIndex >= 0 && sizeIndex < AppConfig2.fontSizes.length && readerConfig.fontSizeIndex != sizeIndex) {
			readerConfig.fontSizeIndex = sizeIndex;
			applySetting(SettingKey.FONT_SIZE, readerConfig.fontSizeIndex);
		}
	}

	@Override
	public void onSettingsClosed() {
	}

	@Override
	public void setLineHeight(int spacing) {
		// No range or no-change check here, so every call reloads all pages.
		ReaderGlobals.currentIndex = spacing;
		readerConfig.lineHeight = spacing;
		applySetting(SettingKey.LINE_HEIGHT, readerConfig.lineHeight);
	}

	@Override
	void updateViewsDelayed(boolean current) {
		// Views update 550 ms later, not at once.
		uiHandler.postDelayed(new UpdateViewsRunnable(this, current), 550L);
	}

	@Override
	public void onPenDeleteRequested() {
		removeCurrentPen();
	}

	@Override
	public void deletePenAt(int index) {
		if (index >= 0 && index < highlightItems.size()) {
			// The record is passed to ReaderBridge before it is removed from the list. Indices out
			// of range are ignored. deleteHighlightAt and deleteBookmarkAt follow the same
			// pattern.
			ReaderBridge.savePen(context, (AnnotationRecord) highlightItems.get(index));
			highlightItems.remove(index);
			refreshPageViews();
		}
	}

	@Override
	public void onUndo() {
		// Marked before navigating so the undo or redo result is handled as a pending update.
		hasPendingUpdate = true;
		isBookmarking = false;
		undoNavigation();
	}

	@Override
	public void deleteHighlightAt(int index) {
		if (index >= 0 && index < memoItems.size()) {
			ReaderBridge.saveHighlight(context, (AnnotationRecord) memoItems.get(index));
			memoItems.remove(index);
			refreshPageViews();
		}
	}

	@Override
	public void onRedo() {
		hasPendingUpdate = true;
		isBookmarking = false;
		redoNavigation();
	}

	@Override
	public void deleteBookmarkAt(int index) {
		if (index >= 0 && index < bookmarkItems2.size()) {
			ReaderBridge.deleteBookmark(context, (BookmarkItem) bookmarkItems2.get(index));
			bookmarkItems2.remove(index);
			refreshPageViews();
		}
	}

	@Override
	public Bitmap getSearchThumbnail(int position) {
		return null;
	}

	@Override
	public void onPaginationRequested() {
		startPagination(2);
	}

	@Override
	public Bitmap getImageThumbnail(int index) {
		// Returns null whenever thumbnails are disabled.
		return !AppConfig.thumbnailsEnabled ? null : ReaderBridge.renderPageBitmap(context, index, imageItems, readerConfig, 200);
	}

	@Override
	public void onBookmarkCheckRequested() {
		checkBookmarkOnLoad();
	}

	@Override
	public void cancelSearch() {
		// Stops the search only while one is running.
		if (!searchView.searchIdle) {
			searchView.stopSearch("calrovio_library_search_stopped");
		}
	}

	@Override
	void onSearchDialogChanged(int isSearchDialogDisplayed) {
	}
}
