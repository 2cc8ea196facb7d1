package com.calrovio.epub.reader.epub;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calrovio.epub.lib.callbacks.HighlightListener;
import com.calrovio.epub.lib.callbacks.ImageWriter;
import com.calrovio.epub.lib.callbacks.ItemSelectListener;
import com.calrovio.epub.lib.callbacks.NoteCallback;
import com.calrovio.epub.lib.api.callbacks.PageChangeListener;
import com.calrovio.epub.lib.callbacks.PageFilter;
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
import com.calrovio.epub.lib.listeners.PageListener;
import com.calrovio.epub.lib.listeners.PagerListener;
import com.calrovio.epub.lib.listeners.PlaybackListener;
import com.calrovio.epub.lib.api.listeners.ProgressControl;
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
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.curl.Reflow_CurlView;
import com.calrovio.epub.reader.custom.DelayedHandler;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.database.SpineDao;
import com.calrovio.epub.reader.epub.setting.SettingKey;
import com.calrovio.epub.reader.epub.data.PageInfo;
import com.calrovio.epub.reader.epub.view.EPubTtsHighlightView;
import com.calrovio.epub.reader.bridge.ConfigHolder;
import com.calrovio.epub.reader.bridge.ContentListenerHolder;
import com.calrovio.epub.reader.bridge.MessageHolder;
import com.calrovio.epub.reader.model.AnnotationRecord;
import com.calrovio.epub.reader.model.BookmarkItem;
import com.calrovio.epub.reader.model.ImageTableEntry;
import com.calrovio.epub.reader.model.NavListItem;
import com.calrovio.epub.reader.model.NavPoint;
import com.calrovio.epub.reader.util.Alerts;
import com.calrovio.epub.reader.util.LocaleParser;
import com.calrovio.epub.reader.util.RectUtil;
import java.util.ArrayList;
import java.util.Locale;

public class ReflowBookOnePage extends BaseReaderActivity implements View.OnClickListener, PlaybackListener, PageListener, EventHandler, MenuControl, NavigationControl, SeekListener, PagerListener, ProgressControl, CloseListener, ReaderSettingsAccess, BookLoadListener, BookHost, ReaderView  {
	
	// 1: jump without an anchor, 3: jump to an anchor (set in jumpToSpine)
	int pendingJumpMode;
	boolean stateFlag;
	boolean keyEnabled = true;
	private String language = "";
	private int pageIndex = 0;

	LinearLayout contentsLayout = null;
	private FrameLayout contentsLayoutForWebview = null;
	private FrameLayout contentsFrameLayout = null;

	LinearLayout bodyLayout = null;
	private ImageView topMenuHome = null;
	ImageView topMenuList = null;
	private TextView displayPageNumber = null;
	TextView leftLabel = null;

	TextView nextPageText = null;

	ImageView topMenuMediaOverlay = null;
	ImageView bookmarkImage = null;
	ImageView topMenuIcon = null;
	ImageView topMenuTtsPanel = null;
	ImageView optionIcon = null;
	ImageView searchIcon = null;
	private ImageView bookmarkButton = null;
	
	private LinearLayout bottomBar = null;
	private LinearLayout topMenuBookMarkOn = null;
	private LinearLayout bottomPanelMenu = null;
	LinearLayout brightnessControlContainer = null;
	
	TextView pageNaviText = null;
	TextView pageNaviPageNumber = null;
	TextView bookTitleView = null;
	
	PageWebView pageWebView = null;

	ReflowWebView leftWebView = null;
	ReflowWebView centerWebView = null;
	ReflowWebView pageViewThree = null;

	private ReflowWebView frontView = null;
	private ReflowWebView backView = null;

	private ArrayList tocEntries = new ArrayList();
	/**
	 * Must stay in 0..2 so that releaseMediaManagers picks a view to keep.
	 */
	private int activeWebViewIndex = 2;
	
	private String bookTitle = "";
	private String chapterTitle = "";

	SpineDao bookStore = null;

	private int currentIndex = 0;

	private AnnotationRecord bookmarkOff = null;
	private AnnotationRecord bookmarkOn = null;
	
	private ArrayList listenerList = new ArrayList();
	private int pageMode = 1;
	
	boolean imageLoaded = false;

	boolean isOverlayShown = false;
	
	Reflow_CurlView curlView = null;
		
	boolean firstPageAsync = false;	
	
	boolean isDocumentReady = false;

	private LinearLayout extraBar = null;
	
	String lastQuery = "";
	
	private boolean brightnessLocked = false;
	
	public final DelayedHandler uiHandler = new ReflowBookMessageHandler(this);

	BroadcastReceiver pageReceiver = new ReflowBookBroadcastReceiver(this);

	private boolean mediaActive = false;
	
	boolean hasHighlights = false;
	private boolean skipForward = false;
	
	ArrayList bookmarks = new ArrayList();
	
	SeekBar tabletSeekBar = null;
	
	private ArrayList tocItems = new ArrayList();
	private ArrayList landmarkItems = new ArrayList();
	private ArrayList pageListItems = new ArrayList();
	private ArrayList loiItems = new ArrayList();

	private ArrayList memoItems = new ArrayList();
	private ArrayList highlightItems = new ArrayList();
	
	private ArrayList noteItems = new ArrayList();
	private ArrayList thumbnailCache = new ArrayList();
	private ArrayList tableItems = new ArrayList();
	
	private Object handlerToken = (Object) new Object();

	EPubTtsHighlightView ttsHighlightView = null;

	private void showPageAt2(int page) {
		if (tocEntries.size() != 0) {
			// page is 1-based, so page 1 shows tocEntries entry 0. Nothing changes when tocEntries
			// is empty.
			this.currentIndex = page - 1;
			pageNaviText.setText(((NavPoint) tocEntries.get(currentIndex)).title);
			pageNaviPageNumber.setText("ready");
			
			updateTitleColors();

			lastQuery = context.getString(R.string.msg_title_will_appear_after_pagenation);
		}
	}

	/**
	 * Creates the TTS settings from the book's language and the current TTS
	 * preferences.
	 *
	 * @return configured TtsSettings instance
	 */
	@Override
	TtsSettings createTtsHelper() {
		Locale ttsLocale = LocaleParser.parseLocale(bookInfo.languageCode);
		boolean readInParen = PreferenceStore.getTtsReadTextInParen(context);
		float pitch = PreferenceStore.getTtsPitch(context);
		float speechRate = PreferenceStore.getTtsRate(context);
		TtsSettings helper = new TtsSettings(ttsLocale, readInParen, pitch, speechRate);
		return helper;
	}

	@Override
	void lockOrientation() {
		super.lockOrientation();
		// The media task runs 30 ms after the base class has locked orientation, tagged with
		// handlerToken.
		uiHandler.postDelayedWithToken(new DisableMediaTask(this), handlerToken, 30l);
	}

	@Override
	void unlockOrientation() {
		super.unlockOrientation();
		// The media task runs 30 ms after the base class has unlocked orientation, tagged with
		// handlerToken.
		uiHandler.postDelayedWithToken(new EnableMediaTask(this), handlerToken, 30l);
	}

	@Override
	void onTtsReady() {
		// Passes the current page's position and visible bounds to the TTS highlight view
		ReflowWebView leftWebView = getCurrentWebView();
		PageInfo pageInfo = new PageInfo();
		pageInfo.pageSide = PageSide.SINGLE;
		pageInfo.pageIndex = leftWebView.pageState2.spineIndex;
		pageInfo.pageCount = leftWebView.pageState2.pageCount;
		// The bounds map the web view's full area into ttsHighlightView coordinates. The scroll
		// offsets let the highlight line up with the scrolled content.
		pageInfo.bounds = RectUtil.toRelativeRect(new Rect(0, 0, leftWebView.getWidth(), leftWebView.getHeight()), leftWebView, ttsHighlightView);
		pageInfo.offsetX = leftWebView.getScrollX();
		pageInfo.offsetY = leftWebView.getScrollY();
		ttsHighlightView.setPageInfoWithHandler(pageInfo);
	}
	
	@Override
	void onTocRequested() {
		openToc(true);
	}
	
	@Override
	void onPageSwitched() {
	}
	
	@Override
	void onRenderComplete() {
	}
	
	@Override
	int getPagePosition() {
		
		// Returns 1 on the first page of the first spine, 2 on the last page of the last spine,
		// and 0 elsewhere. spineIndex is 0-based and the page is 1-based, so with 5 spines the end
		// is spine 4 at page == total. A one-page, one-spine book returns 1 because the first test
		// wins.
		int totalSpine = getCurrentWebView().getSpineSize();
		int totalSpinePage = getCurrentWebView().getSpineTotalPage();
		int spineIndex = getCurrentWebView().getSpineIndex();
		int spinePageNumber = getCurrentWebView().getSpinePage();
		
		if (spineIndex == 0 && spinePageNumber == 1) { // (1) 첫페이지 표시
			return 1;
		 } else if (spineIndex == (totalSpine - 1) && spinePageNumber == totalSpinePage) { // (2) 마지막페이지 표시
			return 2;
		}
		return 0;
	}
	
	@Override
	boolean hasPrevPage() {
		// Inside a spine a previous page always exists. On page 1 it depends on frontView having
		// the neighbouring spine ready.
		return (getCurrentWebView().getSpinePage() == 1 ? frontView.isPageReady: true);
	}
	
	@Override
	boolean hasNextPage() {
		int totalSpinePage = getCurrentWebView().getSpineTotalPage();
		// On the last page of the spine, moving forward depends on backView having the next spine
		// ready.
		return (getCurrentWebView().getSpinePage() == totalSpinePage ? backView.isPageReady : true);
	}

	@Override
	void resetPagination() {
		pageWebView.active = false;

		if (bookStore.getCurrentSpine(bookInfo) > 0) {
			// Action 1 with an empty message blanks the page number display. This only happens
			// after the first spine.
			handleAction(1, "", false);
		}
	}
	
	@Override
	void releaseMediaManagers() {
		// pause and release the media of the two web views that are not active
		if (activeWebViewIndex == 0) {
			centerWebView.mediaManager.pause();
			centerWebView.mediaManager.release();
			pageViewThree.mediaManager.pause();
			pageViewThree.mediaManager.release();
		} else if (activeWebViewIndex == 1) {
			leftWebView.mediaManager.pause();
			leftWebView.mediaManager.release();
			pageViewThree.mediaManager.pause();
			pageViewThree.mediaManager.release();
		} else if (activeWebViewIndex == 2) {
			leftWebView.mediaManager.pause();
			leftWebView.mediaManager.release();
			centerWebView.mediaManager.pause();
			centerWebView.mediaManager.release();
		}
	}
	
	@Override
	void refreshCurlPage() {
		if (AppConfig.curlEnabled == true) {
			if (curlView != null) {
				// Message 1001 goes to uiHandler only when curl is enabled and a curl view exists.
				uiHandler.sendEmptyMessage(1001);
			}
		}
	}
	
	@Override
	boolean isPageTurnBlocked() {	
		// Page directions 2 and 3 block page turns, and any other value allows them. bindSeekBar
		// mirrors the seek bar for the same two values.
		if (bookInfo.pageDirection == 3 || bookInfo.pageDirection == 2) {
			return true;
		} else if (bookInfo.pageDirection == 1) {
			return false;

		}else {
			return false;
		}
	}
	
	@Override
	void captureCurlTexture() {
		// The page bitmap is captured only when curl is enabled, and never in library mode while
		// night mode is on. Every overlay is hidden before drawing so the bitmap holds only page
		// content. Their earlier visibilities are restored afterwards.
		if (AppConfig.curlEnabled && (AppConfig2.libraryMode == false || ReaderState.isNightMode == false)) {
			int bottomBarVisibility = bottomBar.getVisibility();
			int bottomPanelMenuVisibility = bottomPanelMenu.getVisibility();
			int brightnessLinearLayoutVisibility = brightnessControlContainer.getVisibility();
			int leftLabelVisibility = leftLabel.getVisibility();
			int nextPageTextVisibility = nextPageText.getVisibility();

			bodyLayout.setVisibility(View.INVISIBLE);
			bottomBar.setVisibility(View.INVISIBLE);
			bottomPanelMenu.setVisibility(View.INVISIBLE);
			brightnessControlContainer.setVisibility(View.INVISIBLE);
			leftLabel.setVisibility(View.INVISIBLE);
			nextPageText.setVisibility(View.INVISIBLE);

			// The bitmap is sized to contentsLayout, so the layout must already be measured,
			// because Bitmap.createBitmap rejects a zero width or height. ARGB_8888 uses 4 bytes
			// per pixel, so a 1080x1920 layout costs about 8.3 MB per capture.
			Bitmap bitmap = Bitmap.createBitmap(contentsLayout.getWidth(), contentsLayout.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bitmap);
			contentsLayout.draw(c); // 화면 캡쳐부

			// bodyLayout's earlier visibility is not saved. It is set from brightnessLocked
			// instead, so it ends up VISIBLE or GONE whatever it was before the capture.
			if (brightnessLocked == true) {
				bodyLayout.setVisibility(View.VISIBLE);
			} else {
				bodyLayout.setVisibility(View.GONE);
			}

			bottomBar.setVisibility(bottomBarVisibility );
			bottomPanelMenu.setVisibility(bottomPanelMenuVisibility );
			brightnessControlContainer.setVisibility(brightnessLinearLayoutVisibility	);
			leftLabel.setVisibility(leftLabelVisibility);
			nextPageText.setVisibility(nextPageTextVisibility);

			curlView.setCurrentPageTexture(bitmap);
		}
	}
	
	@Override
	int getPageCountHint() {
		return 2;
	}
	
	@Override
	boolean consumePendingFlag() {
		// This is a read-and-clear, so a single set of isDocumentReady yields true only once.
		boolean flag = isDocumentReady;
		isDocumentReady = false;
		return flag;
	}
	
	@Override
	void requestPageRefresh() {
		uiHandler.sendEmptyMessage(1004);
	}
	
	@Override
	void onPageFlip() {
		
	}
	
	@Override
	void dismissPanel() {
		pauseMedia();
	}

	@Override
	public ArrayList handle(NavItemType navType) {
		if (navType == NavItemType.TOC || navType == NavItemType.LANDMARK
				|| navType == NavItemType.PAGELIST
				|| navType == NavItemType.LOI) {
			// When pagination has not finished, the book total is below 1. The page number is then
			// passed as 0 instead of a partial value.
			int spinePageNumber = getCurrentWebView().getSpinePageNumber();
			if (getCurrentWebView().getBookTotalPage() < 1) {
				spinePageNumber = 0;
			}

			if (navType == NavItemType.TOC) {					
				// Each navigation type is passed to the loader as its own code: TOC "1", LANDMARK
				// "2", PAGELIST "3", LOI "4".
				ArrayList list = ReaderBridge.loadSearchResults(context, "1", tocItems, bookInfo, spinePageNumber);
				// tocEntries must be non-empty here, or get(0) throws IndexOutOfBoundsException.
				// The selected page is marked only when the first entry's statusFlag is not "Y".
				if (!((NavPoint)tocEntries.get(0)).statusFlag.equals("Y")) {
					ReaderBridge.markSelectedPage(this.getCurrentWebView().bookFileName, tocItems, list);
				}
				return list;
			} else if (navType == NavItemType.LANDMARK) {
				ArrayList list = ReaderBridge.loadSearchResults(context, "2", landmarkItems, bookInfo, spinePageNumber);
				if (!((NavPoint)tocEntries.get(0)).statusFlag.equals("Y")) {
					ReaderBridge.markSelectedPage(this.getCurrentWebView().bookFileName, landmarkItems, list);
				}
				return list;
			} else if (navType == NavItemType.PAGELIST) {
				ArrayList list = ReaderBridge.loadSearchResults(context, "3", pageListItems, bookInfo, spinePageNumber);
				if (!((NavPoint)tocEntries.get(0)).statusFlag.equals("Y")) {
					ReaderBridge.markSelectedPage(this.getCurrentWebView().bookFileName, pageListItems, list);
				}
				return list;
			} else if (navType == NavItemType.LOI) {
				ArrayList list = ReaderBridge.loadSearchResults(context, "4", loiItems, bookInfo, spinePageNumber);
				if (!((NavPoint)tocEntries.get(0)).statusFlag.equals("Y")) {
					ReaderBridge.markSelectedPage(this.getCurrentWebView().bookFileName, loiItems, list);
				}
				return list;
			}			
			
		} else if (navType == NavItemType.HIGHLIGHT) {
			// HIGHLIGHT loads into memoItems and MEMO into highlightItems. setNavItems indexes the
			// same lists for the same types, so this pairing must stay identical in both methods
			// or positions will point at the wrong records.
			return ReaderBridge.loadPenList(context, memoItems, bookInfo);
		} else if (navType == NavItemType.MEMO) {
			return ReaderBridge.loadPenItems(context, highlightItems, bookInfo);
		} else if (navType == NavItemType.BOOKMARK) {
			return ReaderBridge.loadBookmarks(context, noteItems, bookInfo);
		} else if (navType == NavItemType.IMAGE) {
			
			// IMAGE and TABLE return null when the image/table feature is off, the same as unknown
			// types.
			if (AppConfig.imageTableEnabled == true) {
				return ReaderBridge.loadTocItems(context, thumbnailCache, bookInfo);
			} else {
				return null;
			}
		} else if (navType == NavItemType.TABLE) {
			
			if (AppConfig.imageTableEnabled == true) {
				return ReaderBridge.loadNoteItems(context, tableItems,  bookInfo);
			} else {
				return null;
			}
		}
		return null;
	}

	@Override
	public void onPlay() {
		// When both hasHighlights and mediaActive are set, this does nothing. Reflowed content
		// shows a notice instead of creating a bookmark range.
		if (hasHighlights == true && mediaActive == true) {
		} else {
			if(getCurrentWebView().reflowFlag == true) {
				Alerts.showToast(context, R.string.msg_highlight_memo_bookmark_can_use_after_mathml_optimization);
			} else {
				getCurrentWebView().makeBookmarkRange(1, ReflowWebView.LAYOUT_SINGLE);
			}
		}
	}
	
	@Override
	public void onPageChanged2(int i) {
		leftWebView.highlightColor = i;
		centerWebView.highlightColor = i;
		pageViewThree.highlightColor = i;
		getCurrentWebView().selectionCallback.clearSelection(1);
		getCurrentWebView().sendPageMessage(1);
	}
	
	public void jumpToSpine(int navSpine, int navPage, String navHref) {
 		// Set before any navigation starts.
 		skipForward = true;
		int spineIndex = getCurrentWebView().getSpineIndex();
		int spinePageNumber = getCurrentWebView().getSpinePage();

		chapterTitle = navHref;
		
		bookInfo.spineIndex = navSpine;
		// The target page always restarts at 1. When the spine is unchanged, the flip runs in the
		// current web view from its current page, with or without the anchor.
		bookInfo.spinePage = 1;

		if ( spineIndex == bookInfo.spineIndex) {
			// target is in the current spine
			if ( chapterTitle.equals("")) {
				getCurrentWebView().flipToPage(1, spinePageNumber, "", true, 0); 
			} else {
				getCurrentWebView().flipToPage(1, spinePageNumber, chapterTitle, false, 0);
			}
		} else {
			if (chapterTitle.equals("")) {
				// The mode is assigned before renderPages() so it is in place when the new spine
				// renders.
				pendingJumpMode = 1;
			} else {
				pendingJumpMode = 3;
			}
			renderPages();
		}
	}
	
	@Override
	public void navigateTo(int location, String query) {
		leftWebView.highlightColor = location;
		centerWebView.highlightColor = location;	
		pageViewThree.highlightColor = location;	

		// query must be non-null. An empty query only clears the selection. Otherwise the text is
		// sent through onActivityResult as request 1010 with popup result 2, the same path a memo
		// popup result takes.
		if(query.length() == 0) {
			getCurrentWebView().selectionCallback.clearSelection(1);
		} else {
			Intent resultIntent = new Intent();
			resultIntent.putExtra("intent_memo_popup_result", 2);
			resultIntent.putExtra("intent_new_memo_text", query);
			onActivityResult(1010, Activity.RESULT_OK, resultIntent);
		}
		getCurrentWebView().sendPageMessage(1);
	}

	@Override
	void handleAction(int action, String message, boolean optional) {
		if (action == 0) {
			closeReader(true, false, true);
		} else if (action == 1) {
			displayPageNumber.setText(message);
		} else if (action == 4) {
			refreshLayout();

		} else if (action == 5) {
			toggleMenu2();
		} else if (action == 6) {
			onBookmarkClick();
						
		} else if (action == 7) {
			onMemoClick();
		} else if (action == 8) {
			// message must hold a decimal integer here, or Integer.parseInt throws
			// NumberFormatException.
			clearNativeSelection(Integer.parseInt(message));
		} else if (action == 9) {
			hideDictPanel(optional);
		} else if (action == 10) {
			showToolbars(true);

			delayNavigation(message);

		} else if (action == 11) {
			updatePageNavigation(true);

		} else if (action == 12) {
			showMemoPanel();
		} else if (action == 13) {
			shareText(message);
		} else if (action == 14) {
			showDictionary(message);
		} else if (action == 15) {
			removeMemoPanel();
		} else if(action == 16) {
			// Message 6 is sent to uiHandler 20 ms later instead of running inline.
			uiHandler.sendEmptyMessageDelayed(6, 20);
		}
	}

	@Override
	public void openBook(Activity activity, int requestCode, int position) {
		// position indexes tableItems and is used only when the image/table feature is enabled.
		if (AppConfig.imageTableEnabled) {
			Intent intent = ReaderBridge.createViewerIntent(context, position, tableItems, bookInfo);
			activity.startActivityForResult(intent, requestCode);
		}
	}

	@Override
	void onPageLoadStarted(WebView webView) {
		
	}
	@Override
	void onPageStarted(WebView webView, String uri) {

	}
	@Override
	void onReceivedError(WebView webView, String uri, int pageIndex) {

	}
	@Override
	void onUrlLoaded(WebView webView, String uri, String epub) {

	}
	
	@Override
	public void bindSeekBar(SeekBar seekBar) {
		tabletSeekBar = seekBar;
		
		if (bookInfo.pageDirection == 2 || bookInfo.pageDirection == 3) {
			// Mirrors the bar for the same directions that isPageTurnBlocked treats as blocked, so
			// dragging follows the reading direction.
			tabletSeekBar.setRotation(180.0f);
		}
	
		tabletSeekBar.setOnSeekBarChangeListener(new ProgressSeekListener(this));
	}
	@Override
	public void setTextAlign(TextAlign type) {
		// ORIGINAL maps to 1, JUSTIFY to 2, LEFT to 3. Any other type keeps the book's current
		// paragraph alignment.
		int style = bookInfo.paragraphAlign;
		
		if (type == TextAlign.ORIGINAL) {
			style = 1;
		} else if (type == TextAlign.LEFT) {
			style = 3;
		} else if (type == TextAlign.JUSTIFY) {
			style = 2;
		}
		
		bookInfo.paragraphAlign = style;
		applySetting(SettingKey.PARAGRAPH_ALIGN, style);
	}
	@Override
	public void handle(ThemeColor type) {
		// WHITE maps to 1, BLACK to 2, SEPIA to 3. Any other colour keeps the stored background,
		// which is saved before being applied.
		int bookTheme = PreferenceStore.getBookBackground(context);
		
		if (type == ThemeColor.WHITE) {
			bookTheme = 1;
		} else if (type == ThemeColor.SEPIA) {
			bookTheme = 3;
		} else if (type == ThemeColor.BLACK) {
			bookTheme = 2;
		}
		
		PreferenceStore.setBookBackground(context, bookTheme);
		applySetting(SettingKey.THEME, bookTheme);
	}
	@Override
	public void setNavItems(NavItemType type, int index) {
		// A negative index is ignored. An index past the chosen list's end, or a null intent, is
		// ignored as well.
		if (index < 0) {
			return;
		}
		
		if (type == NavItemType.TOC || type == NavItemType.LANDMARK
				|| type == NavItemType.PAGELIST
				|| type == NavItemType.LOI) {
			ArrayList list = null;
			
			if (type == NavItemType.TOC) {
				list = tocItems;
			} else if (type == NavItemType.LANDMARK) {
				list = landmarkItems;
			} else if (type == NavItemType.PAGELIST) {
				list = pageListItems;
			} else if (type == NavItemType.LOI) {
				list = loiItems;
			}
			
			if (index < list.size()) {
				Intent intent = ReaderBridge.createPageIntent(context, (NavListItem)list.get(index));
				
				if (intent != null) {
					// Request code 100 feeds the entry through the same result handling as a
					// selection from the navigation list.
					this.onActivityResult(100, Activity.RESULT_OK, intent);
				}
				
			}
		} else if (type == NavItemType.HIGHLIGHT) {
			if (index < memoItems.size()) {
				Intent intent = ReaderBridge.createPenIntent(context, (AnnotationRecord) memoItems.get(index));				
				if (intent != null) {
					this.onActivityResult(100, Activity.RESULT_OK, intent);
				}
			}
		} else if (type == NavItemType.MEMO) {
			if (index < highlightItems.size()) {
				Intent intent = ReaderBridge.createPenPageIntent(context, (AnnotationRecord) highlightItems.get(index));				
				if (intent != null) {	
					this.onActivityResult(100, Activity.RESULT_OK, intent);
				}
			}
		} else if (type == NavItemType.BOOKMARK) {
			if (index < noteItems.size()) {
				Intent intent = ReaderBridge.createBookmarkIntent(context, (BookmarkItem) noteItems.get(index));
				
				if (intent != null) {
					this.onActivityResult(100, Activity.RESULT_OK, intent);
				}
			}
		} else if (type == NavItemType.IMAGE) {
			if (AppConfig.imageTableEnabled == true) {
				if (index < thumbnailCache.size()) {
					Intent intent = ReaderBridge.createTocIntent(context, (ImageTableEntry) thumbnailCache.get(index));
					
					if (intent != null) {
						// Records which list the jump came from (6 for images, 7 for tables)
						// before dispatching it.
						PreferenceStore.setTocLastButtonClick(context, 6);
						this.onActivityResult(100, Activity.RESULT_OK, intent);
					}
				}
			} else {
				return;
			}				
		} else if (type == NavItemType.TABLE) {
			if (AppConfig.imageTableEnabled == true) {
				if (index < tableItems.size()) {
					Intent intent = ReaderBridge.createTocIntent(context, (ImageTableEntry) tableItems.get(index));
					
					if (intent != null) {
						PreferenceStore.setTocLastButtonClick(context, 7);
						this.onActivityResult(100, Activity.RESULT_OK, intent);
					}
				}
			} else {
				return;
			}
		}
	}
	
	//--------------------------------------------------------
	// Content Viewer Lib
	//--------------------------------------------------------

	@Override
	public void setupViews(RenderSettings renderSettings, ReaderConfig readerConfig, DisplaySettings displaySettings, ReaderTheme readerTheme, NoteCallback noteCallback, PageViewClasses pageViewClasses) {
		// Library mode also changes captureCurlTexture, which then skips capture while night mode
		// is on.
		AppConfig2.libraryMode = true;
		
		ReaderSession.setReaderInfo(renderSettings);
		ReaderSession.setPageSettings(readerConfig);
		ConfigHolder.setConfig(readerTheme);
		
		ContentListenerHolder.setListener(noteCallback);

		ReaderApi.applyThemeSettings(pageViewClasses);
		
		ReaderSession.setReaderConfig(displaySettings);				
	}

	@Override
	public void setItemSelectListener(ItemSelectListener itemSelectListener) {
		SyncRegistry.accountSyncer = itemSelectListener;
		
	}
	@Override
	public void setHighlightListener(HighlightListener highlightListener) {
	}
	@Override
	public void setPageChangeListener(PageChangeListener pageChangeListener) {
	}
	@Override
	public void setTouchListener(TouchListener touchListener) {
		SyncRegistry.highlightSyncer = touchListener;
		
	}
	@Override
	public void setSettingsListener(SettingsListener settingsListener) {
		SyncRegistry.documentSyncer = settingsListener;		
	}
	@Override
	public void setSelectionListener(SelectionListener selectionListener) {
		SyncRegistry.tocSyncerAlt = selectionListener;	
	}
	@Override
	public void setVisibilityListener(VisibilityListener visibilityListener) {
		SyncRegistry.noteSyncer = visibilityListener;
	}
	
	@Override
	public void setPageFilter(PageFilter pageFilter) {
		MessageHolder.setListener(pageFilter);
		
	}

	@Override
	public void setZoomListener(ZoomListener zoomListener) {
		SyncRegistry.connectionSyncer = zoomListener;	
	}
	
	@Override
	public void setImageWriter(ImageWriter imageWriter) {
		SyncRegistry.readingSyncer = imageWriter;	
	}
	
	@Override
	public void setSeekBarListener(SeekBarListener seekBarListener) {
		SyncRegistry.chapterSyncer = seekBarListener;
	}
}
