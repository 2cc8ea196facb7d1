package com.calrovio.epub.reader.epub;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Rect;
import android.media.AudioManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calrovio.epub.lib.callbacks.DrawListener;
import com.calrovio.epub.lib.callbacks.HighlightListener;
import com.calrovio.epub.lib.callbacks.ImageWriter;
import com.calrovio.epub.lib.callbacks.ItemSelectListener;
import com.calrovio.epub.lib.callbacks.LayoutListener;
import com.calrovio.epub.lib.callbacks.NoteCallback;
import com.calrovio.epub.lib.callbacks.ObserverRegistry;
import com.calrovio.epub.lib.callbacks.PageChangeListener;
import com.calrovio.epub.lib.callbacks.PageFilter;
import com.calrovio.epub.lib.callbacks.ReaderController;
import com.calrovio.epub.lib.callbacks.ReaderTheme;
import com.calrovio.epub.lib.callbacks.SeekBarListener;
import com.calrovio.epub.lib.callbacks.SelectionListener;
import com.calrovio.epub.lib.callbacks.SettingsListener;
import com.calrovio.epub.lib.callbacks.TouchListener;
import com.calrovio.epub.lib.callbacks.VisibilityListener;
import com.calrovio.epub.lib.callbacks.ZoomListener;
import com.calrovio.epub.lib.listeners.BookHost;
import com.calrovio.epub.lib.listeners.BookLoadListener;
import com.calrovio.epub.lib.listeners.CloseListener;
import com.calrovio.epub.lib.listeners.EventHandler;
import com.calrovio.epub.lib.listeners.MenuControl;
import com.calrovio.epub.lib.listeners.NavigationControl;
import com.calrovio.epub.lib.listeners.PagerListener;
import com.calrovio.epub.lib.listeners.PageListener;
import com.calrovio.epub.lib.listeners.PlaybackListener;
import com.calrovio.epub.lib.listeners.ProgressListener;
import com.calrovio.epub.lib.listeners.ReaderSettingsAccess;
import com.calrovio.epub.lib.listeners.ReaderView;
import com.calrovio.epub.lib.listeners.SeekListener;
import com.calrovio.epub.lib.settings.DisplaySettings;
import com.calrovio.epub.lib.settings.PageViewClasses;
import com.calrovio.epub.lib.settings.ReaderConfig;
import com.calrovio.epub.lib.settings.RenderSettings;
import com.calrovio.epub.lib.state.ReaderBridge;
import com.calrovio.epub.lib.state.ReaderSession;
import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.lib.state.ReaderApi;
import com.calrovio.epub.lib.state.SyncRegistry;
import com.calrovio.epub.lib.types.NavItemType;
import com.calrovio.epub.lib.types.PageSide;
import com.calrovio.epub.lib.types.TextAlign;
import com.calrovio.epub.lib.types.ThemeColor;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.config.ReaderFlags;
import com.calrovio.epub.reader.custom.BrightnessControl;
import com.calrovio.epub.reader.custom.DelayedHandler;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.database.SpineDao;
import com.calrovio.epub.reader.epub.data.PageInfo;
import com.calrovio.epub.reader.epub.setting.SettingKey;
import com.calrovio.epub.reader.epub.view.EPubTtsHighlightView;
import com.calrovio.epub.reader.bridge.ConfigHolder;
import com.calrovio.epub.reader.bridge.ContentListenerHolder;
import com.calrovio.epub.reader.bridge.MessageHolder;
import com.calrovio.epub.reader.model.AnnotationRecord;
import com.calrovio.epub.reader.model.BookmarkItem;
import com.calrovio.epub.reader.model.ImageTableEntry;
import com.calrovio.epub.reader.model.NavPoint;
import com.calrovio.epub.reader.model.TocEntry;
import com.calrovio.epub.reader.util.Alerts;
import com.calrovio.epub.reader.util.RectUtil;
import java.util.ArrayList;

/**
 * Reader screen for reflowed books. It keeps three ReflowWebViews (left, center, right) and turns
 * pages inside the active one. It also forwards navigation lists, reader settings and listener
 * registration to shared holders.
 */
public class ReflowBookScrollPage extends BaseReaderActivity implements
		View.OnClickListener, PlaybackListener, PageListener, EventHandler,
		MenuControl, NavigationControl, SeekListener, PagerListener,
		ProgressListener, CloseListener, ReaderSettingsAccess,
		BookLoadListener, BookHost, ReaderView {

	boolean canNavigate = true;
	boolean scrollEnabled = true;
	boolean finishing = false;

	int loadStage;

	private int loadStep = 0;
	boolean pageReady;

	LinearLayout bottomBar = null;
	LinearLayout settingsPanel = null;
	private ImageView backIcon = null;
	ImageView listButton = null;
	private TextView pageLabel = null;
	TextView leftLabel = null;
	TextView nextPageButton = null;

	ImageView mediaOverlayButton = null;

	ImageView fontIcon = null;
	ImageView extraIcon = null;

	ImageView bookmarkIcon = null;
	ImageView memoIcon = null;
	ImageView searchIcon = null;
	private ImageView closeIcon = null;

	private LinearLayout bookMarkOnMenu = null;
	private LinearLayout bookMarkOnButton = null;

	// BrightnessControl
	LinearLayout brightnessContainer = null;
	private BrightnessControl brightnessControl = null;

	PageWebView pageWebView = null;
	ReflowWebView leftWebView = null;
	ReflowWebView centerWebView = null;
	ReflowWebView rightWebView = null;
	private ReflowWebView prevWebView = null;
	private ReflowWebView nextWebView = null;

	private ArrayList navigationEntries = new ArrayList();
	/**
	 * Index of the web view treated as active. It starts at 2 and is passed to showActiveWebView
	 * and applySpineSettings on every page turn.
	 */
	private int activeWebViewIndex = 2;

	private String anchorText = "";

	SpineDao bookLoader = null;

	private boolean highlightMode = false;
	private AnnotationRecord currentBookmark = null;
	private AnnotationRecord currentMemo = null;
	private int scrollOffset = 0;
	AudioManager audioManager = null;
	private ArrayList ttsQueue = new ArrayList();

	boolean overlayShown = false;
	boolean overlayDismissed = false;
	boolean pendingRefresh = false;
	String searchText = "";

	public final DelayedHandler eventHandler = new ScrollPageHandler(this);

	BroadcastReceiver screenReceiver = new PageBroadcastReceiver(this);

	// 미디어 모드 및 자동넘김
	private boolean mediaActive = false;
	boolean autoTurnEnabled = false;
	private boolean jumpRequested = false;

	ArrayList pageItems = new ArrayList();
	SeekBar pageSeekBar = null;

	private ArrayList tocItems = new ArrayList();
	private ArrayList landmarkItems = new ArrayList();
	private ArrayList pageListItems = new ArrayList();
	private ArrayList loiItems = new ArrayList();
	private ArrayList highlightItems = new ArrayList();
	private ArrayList memoItems = new ArrayList();
	private ArrayList bookmarkItems = new ArrayList();
	private ArrayList imageItems = new ArrayList();
	private ArrayList tableItems = new ArrayList();

	EPubTtsHighlightView ttsHighlightView = null;

	/**
	 * Gives the TTS highlight view the active page's index, count, bounds and scroll offsets. The
	 * bounds are converted into the highlight view's coordinates, so marks line up with the text
	 * even when the two views sit at different positions.
	 */
	@Override
	void onTtsReady() {
		ReflowWebView wv = getActiveWebView();
		PageInfo info = new PageInfo();
		info.pageSide = PageSide.SINGLE;
		info.pageIndex = wv.pageState2.pageIndex;
		info.pageCount = wv.pageState2.pageCount;
		info.bounds = RectUtil.toRelativeRect(
				new Rect(0, 0, wv.getWidth(), wv.getHeight()), wv,
				ttsHighlightView);
		info.offsetX = wv.getScrollX();
		info.offsetY = wv.getScrollY();
		ttsHighlightView.setPageInfoWithHandler(info);
	}

	@Override
	void restoreLayout() {
		setMenuVisible(true);
	}

	@Override
	void goPrevPage() {
		getActiveWebView().getSpineSize();
		getActiveWebView().getSpineTotalPage();
		int spineIdx = getActiveWebView().getSpineIndex();
		int curPage = getActiveWebView().getSpinePage();
		// The first page of the first spine item is the start of the book, so nothing is turned.
		if (spineIdx == 0 && curPage == 1) {
			Alerts.showToast(context, R.string.msg_page_first);
			return;
		}
		// Turns only inside the current spine item. On page 1 of a later item the page number is
		// left as is, and only the view refresh below runs.
		if (curPage != 1) {
			getActiveWebView().pageState2.pageNumber--;
			getActiveWebView().reloadHighlights2();
			getActiveWebView().setCurrentPage(
					getActiveWebView().pageState2.pageNumber);
		}
		// These steps run even when no page was turned, so the old selection highlight and scroll
		// offset are always cleared. Direction 1 marks a backward turn for applySpineSettings.
		showActiveWebView(activeWebViewIndex);
		getActiveWebView().highlightManager.clearHighlights();
		highlightMode = false;
		scrollOffset = 0;
		applySpineSettings(getActiveWebView().getSpineSettings(),
				activeWebViewIndex, 1);
		getActiveWebView().applyScrollMode(0, 2);
		// The media direction is set only when the turn stayed inside the spine item.
		if (autoTurnEnabled && mediaActive && curPage != 1)
			setMediaDirection(1);
		if (ReaderFlags.callbacksRegistered && ReaderState.active
				&& SyncRegistry.chapterSyncer != null) {

		}
	}

	@Override
	void goNextPage() {
		int spineTotal = getActiveWebView().getSpineSize();
		int totalPage = getActiveWebView().getSpineTotalPage();
		int spineIdx = getActiveWebView().getSpineIndex();
		int curPage = getActiveWebView().getSpinePage();
		// Example: with 5 spine items, index 4 at its last page is the end of the book.
		if (spineIdx == spineTotal - 1 && curPage == totalPage) {
			Alerts.showToast(context, R.string.msg_page_last);
			return;
		}
		// pageNumber is advanced before reloadHighlights2 and setCurrentPage, so both use the new
		// page.
		if (curPage != totalPage) {
			getActiveWebView().pageState2.pageNumber++;
			getActiveWebView().reloadHighlights2();
			getActiveWebView().setCurrentPage(
					getActiveWebView().pageState2.pageNumber);
		}
		showActiveWebView(activeWebViewIndex);
		getActiveWebView().highlightManager.clearHighlights();
		highlightMode = false;
		scrollOffset = 0;
		// Direction 2 marks a forward turn.
		applySpineSettings(getActiveWebView().getSpineSettings(),
				activeWebViewIndex, 2);
		getActiveWebView().applyScrollMode(0, 2);
		// A turn that stays in the spine item sets direction 1. At the last page of the
		// second-to-last item (index 3 of 5), direction 0 is set instead.
		if (autoTurnEnabled && mediaActive) {
			if (curPage != totalPage)
				setMediaDirection(1);
			else if (spineIdx + 2 == spineTotal)
				setMediaDirection(0);
		}
		if (ReaderFlags.callbacksRegistered && ReaderState.active
				&& SyncRegistry.chapterSyncer != null) {

		}
	}

	/** 1: 책의 첫 페이지, 2: 책의 마지막 페이지, 0: 그 외 */
	@Override
	int getPagePosition() {
		int spineTotal = getActiveWebView().getSpineSize();
		int totalPage = getActiveWebView().getSpineTotalPage();
		int spineIdx = getActiveWebView().getSpineIndex();
		int curPage = getActiveWebView().getSpinePage();
		// A book with one spine item and one page returns 1, because this check comes first.
		if (spineIdx == 0 && curPage == 1)
			return 1;
		if (spineIdx == spineTotal - 1 && curPage == totalPage)
			return 2;
		return 0;
	}

	@Override
	boolean isPrevReady() {
		return prevWebView.isPageReady;
	}

	@Override
	boolean isNextReady() {
		return nextWebView.isPageReady;
	}

	@Override
	void resetPageWebView() {
		pageWebView.active = false;
		// Spine index 0 keeps the page label. Any later spine clears it through action 1 with an
		// empty string.
		if (bookLoader.getCurrentSpine(bookInfo) > 0)
			handleMenuAction(1, "", false);
	}

	@Override
	void onResumeHook() {
	}

	@Override
	void onDetachedHook() {
	}

	@Override
	boolean isRotated() {
		// Orientations 2 and 3 count as rotated, while 1 and any other value do not. bindSeekBar
		// flips the seek bar for the same two values, so keep them in step.
		if (bookInfo.orientation == 3 || bookInfo.orientation == 2) {
			return true;
		}
		if (bookInfo.orientation == 1) {
			return false;
		}
		return false;
	}

	@Override
	void onSettingsChanged() {
	}

	@Override
	int getBookmarkViewType() {
		return 4;
	}

	/** 대기 중인 갱신 요청 여부를 돌려주고 초기화한다 */
	@Override
	boolean consumePendingRefresh() {
		boolean val = pendingRefresh;
		pendingRefresh = false;
		return val;
	}

	@Override
	void requestRedraw() {
		// Message 1004 is handled by ScrollPageHandler.
		eventHandler.sendEmptyMessage(1004);
	}

	@Override
	void onLayoutChanged() {
	}

	@Override
	void refreshPages() {
		pauseMediaPlayer();
	}

	@Override
	public ArrayList getNavItems(NavItemType index) {
		if (index == NavItemType.TOC || index == NavItemType.LANDMARK
				|| index == NavItemType.PAGELIST || index == NavItemType.LOI) {
			// A book that has not been paginated yet (total below 1) reports page 0 to the list
			// loaders.
			int curPage = getActiveWebView().getSpinePageNumber();
			if (getActiveWebView().getBookTotalPage() < 1)
				curPage = 0;
			ArrayList result = null;
			if (index == NavItemType.TOC) {
				// The codes "1" to "4" are passed for TOC, landmark, page list and LOI, in the
				// same order as these branches.
				result = ReaderBridge.loadSearchResults(context, "1", tocItems,
						bookInfo, curPage);
				// Needs at least one navigation entry, because get(0) throws on an empty list.
				// When that entry's pageMarked is "Y", the selected page is not marked.
				if (!((NavPoint) navigationEntries.get(0)).pageMarked.equals("Y"))
					ReaderBridge.markSelectedPage(
							getActiveWebView().bookFileName, tocItems, result);
				return result;
			} else if (index == NavItemType.LANDMARK) {
				result = ReaderBridge.loadSearchResults(context, "2",
						landmarkItems, bookInfo, curPage);
				if (!((NavPoint) navigationEntries.get(0)).pageMarked.equals("Y"))
					ReaderBridge.markSelectedPage(
							getActiveWebView().bookFileName, landmarkItems,
							result);
				return result;
			} else if (index == NavItemType.PAGELIST) {
				result = ReaderBridge.loadSearchResults(context, "3",
						pageListItems, bookInfo, curPage);
				if (!((NavPoint) navigationEntries.get(0)).pageMarked.equals("Y"))
					ReaderBridge.markSelectedPage(
							getActiveWebView().bookFileName, pageListItems,
							result);
				return result;
			} else if (index == NavItemType.LOI) {
				result = ReaderBridge.loadSearchResults(context, "4", loiItems,
						bookInfo, curPage);
				if (!((NavPoint) navigationEntries.get(0)).pageMarked.equals("Y"))
					ReaderBridge.markSelectedPage(
							getActiveWebView().bookFileName, loiItems, result);
				return result;
			} else
				return null;
		} else if (index == NavItemType.HIGHLIGHT)
			return ReaderBridge.loadPenList(context, highlightItems, bookInfo);
		else if (index == NavItemType.MEMO)
			return ReaderBridge
					.loadPenItems(context, memoItems, bookInfo);
		else if (index == NavItemType.BOOKMARK)
			return ReaderBridge.loadBookmarks(context, bookmarkItems, bookInfo);
		else if (index == NavItemType.IMAGE) {
			// The image and table lists return null while figure lists are disabled in AppConfig.
			if (!AppConfig.figureListsEnabled)
				return null;
			return ReaderBridge.loadTocItems(context, imageItems, bookInfo);
		} else if (index == NavItemType.TABLE) {
			if (!AppConfig.figureListsEnabled)
				return null;
			return ReaderBridge.loadNoteItems(context, tableItems, bookInfo);
		} else
			return null;
	}

	@Override
	public void onPlay() {
		// Acts only outside auto-turn media playback. While a memo is active, a toast is shown
		// instead of starting a bookmark range.
		if (!autoTurnEnabled || !mediaActive) {
			if (getActiveWebView().memoActive)
				Alerts.showToast(
						context,
						R.string.msg_highlight_memo_bookmark_can_use_after_mathml_optimization);
			else
				getActiveWebView().makeBookmarkRange(1,
						ReflowWebView.LAYOUT_SINGLE);
		}
	}

	@Override
	public void applyHighlightColor(int highlightColor) {
		// All three web views get the color, so whichever view becomes active uses it too.
		leftWebView.highlightColor = highlightColor;
		centerWebView.highlightColor = highlightColor;
		rightWebView.highlightColor = highlightColor;
		getActiveWebView().selectionCallback.setSelectionState(1);
		getActiveWebView().sendPageMessage(1);
	}

	/**
	 * Jumps to a spine item, optionally at an anchor. Within the current spine the active view
	 * flips in place. Otherwise loadStage picks a load without an anchor (1) or with one (3).
	 */
	public void openHighlight(int spineIndex, int highlightIndex, String anchor) {
		jumpRequested = true;
		int curSpine = getActiveWebView().getSpineIndex();
		int curPage = getActiveWebView().getSpinePage();
		anchorText = anchor;
		// startPage is always reset to 1, also when staying in the same spine item.
		bookInfo.spineIndex = spineIndex;
		bookInfo.startPage = 1;
		if (curSpine == bookInfo.spineIndex) {
			if (anchorText.equals(""))
				getActiveWebView().flipToPage(1, curPage, "", true, 0);
			else
				getActiveWebView().flipToPage(1, curPage, anchorText, false, 0);
		} else {
			if (anchorText.equals(""))
				loadStage = 1;
			else
				loadStage = 3;
			loadPageByState();
		}
	}

	@Override
	public void navigateTo(int highlightColor, String memoText) {
		leftWebView.highlightColor = highlightColor;
		centerWebView.highlightColor = highlightColor;
		rightWebView.highlightColor = highlightColor;
		// An empty memo only applies the highlight. Otherwise the memo popup result is fed through
		// onActivityResult with request 1010 and -1, the value of Activity.RESULT_OK, as if the
		// popup had returned.
		if (memoText.length() == 0)
			getActiveWebView().selectionCallback.setSelectionState(1);
		else {
			Intent intent = new Intent();
			intent.putExtra("intent_memo_popup_result", 2);
			intent.putExtra("intent_new_memo_text", memoText);
			onActivityResult(1010, -1, intent);
		}
		getActiveWebView().sendPageMessage(1);
	}

	@Override
	void handleMenuAction(int action, String value, boolean flag) {
		// Action codes not listed here (2, 3, above 16) are ignored.
		if (action == 0)
			exitReader(true, false, true);
		else if (action == 1)
			pageLabel.setText(value);
		else if (action == 4)
			exitFullScreenMode();
		else if (action == 5)
			onBackPressedAction();
		else if (action == 6)
			onBookmarkButtonClicked();
		else if (action == 7)
			hideNavigationPanel();
		else if (action == 8)
			showMenuIfAllowed(Integer.parseInt(value));
		else if (action == 9)
			setSearchVisible(flag);
		else if (action == 10) {
			// Scrolling is locked before the lookup is scheduled.
			setScrollLocked(true);
			delayedLookup(value);
		} else if (action == 11)
			setLayoutLocked(true);
		else if (action == 12)
			showOverlayView();
		else if (action == 13)
			shareText(value);
		else if (action == 14)
			showDictionaryDialog(value);
		else if (action == 15)
			removeOverlayView();
		else if (action == 16)
			eventHandler.sendEmptyMessageDelayed(6, 20L);
	}

	@Override
	public void openBook(Activity activity, int requestCode, int position) {
		// Opening is skipped while figure lists are disabled.
		if (AppConfig.figureListsEnabled)
			activity.startActivityForResult(
					ReaderBridge.createViewerIntent(context, position, tableItems,
							bookInfo), requestCode);
	}

	@Override
	void onPageStarted(WebView view) {
	}

	@Override
	void onPageFinished(WebView view, String url) {
	}

	@Override
	void onPageError(WebView view, String description, int errorCode) {
	}

	@Override
	void onPageUrl(WebView view, String url, String readInt) {
	}

	@Override
	public void bindSeekBar(SeekBar seekBar) {
		pageSeekBar = seekBar;
		// Rotated by 180 degrees for orientations 2 and 3, matching isRotated.
		if (bookInfo.orientation == 2 || bookInfo.orientation == 3)
			pageSeekBar.setRotation(180.0F);
		pageSeekBar.setOnSeekBarChangeListener(new PageSeekBarChangeListener(this));
	}

	@Override
	public void setTextAlign(TextAlign fontType) {
		int newValue = bookInfo.paragraphAlign;
		// Mapping: ORIGINAL is 1, JUSTIFY is 2 and LEFT is 3. Any other value keeps the current
		// setting, which is still stored again.
		if (fontType == TextAlign.ORIGINAL)
			newValue = 1;
		else if (fontType == TextAlign.LEFT)
			newValue = 3;
		else if (fontType == TextAlign.JUSTIFY)
			newValue = 2;
		bookInfo.paragraphAlign = newValue;
		storeSetting(SettingKey.PARAGRAPH_ALIGN, newValue);
	}

	@Override
	public void setTheme(ThemeColor index) {
		int newValue = PreferenceStore.getBookBackground(context);
		// Mapping: WHITE is 1, BLACK is 2 and SEPIA is 3. Any other value re-stores the saved
		// background.
		if (index == ThemeColor.WHITE)
			newValue = 1;
		else if (index == ThemeColor.SEPIA)
			newValue = 3;
		else if (index == ThemeColor.BLACK)
			newValue = 2;
		PreferenceStore.setBookBackground(context, newValue);
		storeSetting(SettingKey.THEME, newValue);
	}

	@Override
	public void setNavItems(NavItemType type, int viewId) {
		// Negative or out-of-range ids are ignored. Each chosen item becomes an intent passed to
		// onActivityResult with request 100 and RESULT_OK, the same path a list screen's result
		// would take.
		if (viewId >= 0) {
			ArrayList list = null;
			if (type != NavItemType.TOC && type != NavItemType.LANDMARK
					&& type != NavItemType.PAGELIST && type != NavItemType.LOI) {
				if (type == NavItemType.HIGHLIGHT) {
					if (viewId < highlightItems.size()) {
						Intent intent = ReaderBridge.createPenIntent(context,
								(AnnotationRecord) highlightItems.get(viewId));
						if (intent != null)
							onActivityResult(100, -1, intent);
					}
				} else if (type == NavItemType.MEMO) {
					if (viewId < memoItems.size()) {
						Intent intent = ReaderBridge
								.createPenPageIntent(context,
										(AnnotationRecord) memoItems
												.get(viewId));
						if (intent != null)
							onActivityResult(100, -1, intent);
					}
				} else if (type == NavItemType.BOOKMARK) {
					if (viewId < bookmarkItems.size()) {
						Intent intent = ReaderBridge
								.createBookmarkIntent(context,
										(BookmarkItem) bookmarkItems
												.get(viewId));
						if (intent != null)
							onActivityResult(100, -1, intent);
					}
				} else if (type == NavItemType.IMAGE) {
					if (AppConfig.figureListsEnabled && viewId < imageItems.size()) {
						Intent intent = ReaderBridge.createTocIntent(context,
								(ImageTableEntry) imageItems.get(viewId));
						if (intent != null) {
							// Records 6 for the image list here and 7 for the table list below as
							// the last TOC button.
							PreferenceStore.setTocLastButtonClick(context, 6);
							onActivityResult(100, -1, intent);
						}
					}
				} else if (type == NavItemType.TABLE) {
					if (AppConfig.figureListsEnabled && viewId < tableItems.size()) {
						Intent intent = ReaderBridge.createTocIntent(context,
								(ImageTableEntry) tableItems.get(viewId));
						if (intent != null) {
							PreferenceStore.setTocLastButtonClick(context, 7);
							onActivityResult(100, -1, intent);
						}
					}
				}

			} else {
				// Only the four TOC-style types reach this branch, so list is never null.
				if (type == NavItemType.TOC)
					list = tocItems;
				else if (type == NavItemType.LANDMARK)
					list = landmarkItems;
				else if (type == NavItemType.PAGELIST)
					list = pageListItems;
				else if (type == NavItemType.LOI)
					list = loiItems;
				if (viewId < list.size()) {
					Intent intent = ReaderBridge.createPageIntent(context,
							(TocEntry) list.get(viewId));
					if (intent != null)
						onActivityResult(100, -1, intent);
				}
			}
		}
	}

	@Override
	public void setupViews(RenderSettings renderSettings,
			ReaderConfig readerConfig, DisplaySettings displaySettings,
			ReaderTheme readerTheme, NoteCallback noteCallback,
			PageViewClasses pageViewClasses) {
		// Setting this flag enables the chapter-sync checks in goPrevPage and goNextPage.
		ReaderFlags.callbacksRegistered = true;
		ReaderSession.setReaderInfo(renderSettings);
		ReaderSession.setPageSettings(readerConfig);
		ConfigHolder.setConfig(readerTheme);
		ContentListenerHolder.setListener(noteCallback);
		ReaderApi.applyThemeSettings(pageViewClasses);
		ReaderSession.setReaderConfig(displaySettings);
	}

	@Override
	public void setItemSelectListener(ItemSelectListener listener) {
		// The listener setters write to static SyncRegistry fields, so a later registration
		// replaces the earlier one for every reader.
		SyncRegistry.accountSyncer = listener;
	}

	@Override
	public void setHighlightListener(HighlightListener listener) {
	}

	@Override
	public void setPageChangeListener(PageChangeListener listener) {
	}

	@Override
	public void setTouchListener(TouchListener listener) {
		SyncRegistry.highlightSyncer = listener;
	}

	@Override
	public void setSettingsListener(SettingsListener listener) {
		SyncRegistry.documentSyncer = listener;
	}

	@Override
	public void setSelectionListener(SelectionListener listener) {
		SyncRegistry.tocSyncerAlt = listener;
	}

	@Override
	public void setVisibilityListener(VisibilityListener listener) {
		SyncRegistry.noteSyncer = listener;
	}

	@Override
	public void setPageFilter(PageFilter listener) {
		MessageHolder.setListener(listener);
	}

	@Override
	public void setZoomListener(ZoomListener listener) {
		SyncRegistry.connectionSyncer = listener;
	}

	@Override
	public void setImageWriter(ImageWriter listener) {
		SyncRegistry.readingSyncer = listener;
	}

	@Override
	public void setSeekBarListener(SeekBarListener listener) {
		SyncRegistry.chapterSyncer = listener;
	}

	@Override
	public void setReaderController(ReaderController controller) {
		SyncRegistry.statusSyncer = controller;
	}

	@Override
	public void setDrawListener(DrawListener listener) {
		SyncRegistry.tocSyncer = listener;
	}

	@Override
	public void setObserverRegistry(ObserverRegistry callback) {
		SyncRegistry.syncTarget = callback;
	}

	@Override
	public void setLayoutListener(LayoutListener callback) {
		SyncRegistry.settingSyncer = callback;
	}
}
