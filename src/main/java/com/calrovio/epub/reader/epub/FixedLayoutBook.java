/*
 * Displays a fixed-layout book as two-page spreads. A left and a right web view are driven through
 * native calls, with a zoom view, a page-curl view, preview images, a thumbnail strip and SMIL
 * media-overlay playback. onCreate reads the launch extras, fills the cached cover and background
 * bitmaps, builds the views, then opens the data stores and picks the screen orientation. Every
 * navigation path writes the new page into bookInfo.spineIndex, normalised to the left page of a
 * spread, and then posts a message to mHandler, which reloads the spread. The web views then call
 * setPageNumber back, and it resets the SMIL state and reports the page. When a host app registers
 * listeners and calls setupViews, much of the work goes through static holders such as
 * SyncRegistry instead of the activity's own menus.
 */
package com.calrovio.epub.reader.epub;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrovio.epub.lib.listeners.BookHost;
import com.calrovio.epub.lib.listeners.BookLoadListener;
import com.calrovio.epub.lib.listeners.EventHandler;
import com.calrovio.epub.lib.listeners.MenuControl;
import com.calrovio.epub.lib.listeners.PlaybackListener;
import com.calrovio.epub.lib.listeners.ReaderView;
import com.calrovio.epub.lib.callbacks.DrawListener;
import com.calrovio.epub.lib.callbacks.NoteCallback;
import com.calrovio.epub.lib.callbacks.ReaderTheme;
import com.calrovio.epub.lib.callbacks.FileSource;
import com.calrovio.epub.lib.callbacks.HighlightListener;
import com.calrovio.epub.lib.callbacks.ImageWriter;
import com.calrovio.epub.lib.callbacks.ItemSelectListener;
import com.calrovio.epub.lib.callbacks.LayoutListener;
import com.calrovio.epub.lib.callbacks.ObserverRegistry;
import com.calrovio.epub.lib.callbacks.PageChangeListener;
import com.calrovio.epub.lib.callbacks.PageFilter;
import com.calrovio.epub.lib.settings.ReaderConfig;
import com.calrovio.epub.lib.callbacks.ReaderController;
import com.calrovio.epub.lib.callbacks.ResourceProvider;
import com.calrovio.epub.lib.callbacks.ResourceWriter;
import com.calrovio.epub.lib.callbacks.SeekBarListener;
import com.calrovio.epub.lib.callbacks.SelectionListener;
import com.calrovio.epub.lib.callbacks.SettingsListener;
import com.calrovio.epub.lib.callbacks.TouchListener;
import com.calrovio.epub.lib.callbacks.VisibilityListener;
import com.calrovio.epub.lib.callbacks.ZoomListener;
import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.lib.state.ReaderSession;
import com.calrovio.epub.lib.state.SyncRegistry;
import com.calrovio.epub.lib.state.ReaderBridge;
import com.calrovio.epub.lib.state.ReaderApi;
import com.calrovio.epub.lib.state.ReaderGlobals;
import com.calrovio.epub.lib.settings.DisplaySettings;
import com.calrovio.epub.lib.settings.PageViewClasses;
import com.calrovio.epub.lib.settings.RemoteNote;
import com.calrovio.epub.lib.settings.RenderSettings;
import com.calrovio.epub.lib.settings.SavedState;
import com.calrovio.epub.lib.settings.BookmarkRecord;
import com.calrovio.epub.lib.stream.FileStream;
import com.calrovio.epub.lib.types.NavItemType;
import com.calrovio.epub.lib.types.PageSide;
import com.calrovio.epub.lib.types.RenderMode;
import com.calrovio.epub.lib.types.ResourceLoader;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.bridge.ConfigHolder;
import com.calrovio.epub.reader.bridge.ContentListenerHolder;
import com.calrovio.epub.reader.bridge.MessageHolder;
import com.calrovio.epub.reader.cache.BitmapCache;
import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.curl.CurlSizeObserver;
import com.calrovio.epub.reader.curl.FixedLayout_CurlView;
import com.calrovio.epub.reader.database.AbstractBookIndexDao;
import com.calrovio.epub.reader.database.BookDao;
import com.calrovio.epub.reader.database.BookStore;
import com.calrovio.epub.reader.database.BookStore2;
import com.calrovio.epub.reader.database.BookmarkDao;
import com.calrovio.epub.reader.database.LoginSpinePageReader;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.database.SmilDao;
import com.calrovio.epub.reader.database.SpineDao;
import com.calrovio.epub.reader.database.SpinePageReader;
import com.calrovio.epub.reader.database.SqliteBookmarkStore;
import com.calrovio.epub.reader.main.BaseActivity;
import com.calrovio.epub.reader.media.MediaServer;
import com.calrovio.epub.reader.media.PlaybackState;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.BookmarkItem;
import com.calrovio.epub.reader.model.MediaFragment;
import com.calrovio.epub.reader.model.Reference;
import com.calrovio.epub.reader.model.PageItem;
import com.calrovio.epub.reader.model.SpineItem;
import com.calrovio.epub.reader.model.SwipeDetector;
import com.calrovio.epub.reader.model.TocEntry;
import com.calrovio.epub.reader.opf.FallbackParser;
import com.calrovio.epub.reader.util.AnnotationCodec;
import com.calrovio.epub.reader.util.DevBuildNotice;
import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.InternalEPubDataProvider;
import com.calrovio.epub.reader.util.ReaderUtil;
import com.calrovio.epub.reader.util.Alerts;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class FixedLayoutBook extends BaseActivity implements View.OnClickListener, View.OnTouchListener,
		PlaybackListener, EventHandler, MenuControl, BookLoadListener, BookHost, ReaderView, FixedWebViewCallback,
		ReaderControl {

	/**
	 * Selects which family of data-access classes initBookState and loadImageList build; 1 gives
	 * BookDao, BookmarkDao and LoginSpinePageReader, 2 gives BookStore, SqliteBookmarkStore and
	 * SpinePageReader.
	 */
	private static final int BOOK_STORE_TYPE = 2;
	/**
	 * Request code for the TOC list activity; onActivityResult matches it, and handleMenuAction
	 * and setNavItems call onActivityResult with it directly to reuse the same jump logic.
	 */
	private static final int REQUEST_CODE_TOC = 100;
	/**
	 * Delay in milliseconds before scheduleSmilCheck runs FixedBookPageRunnable.
	 */
	private static final int SMIL_AUDIO_DELAY_TIME = 1200;

	/**
	 * Extra keys passed to FixedTocList; the last two, the click flag and the spine index, are
	 * read back in onActivityResult.
	 */
	private static final String INTENT_NOW_SETTINGS = "intent_now_settings";
	private static final String INTENT_BOOK_ID = "intent_book_id";
	private static final String INTENT_NOW_PAGE_NUMBER = "intent_now_page_number";
	private static final String INTENT_STATUS_BAR_HEIGHT = "intent_status_bar_height";
	private static final String INTENT_TOC_LIST_CLICK = "intent_toc_list_click";
	private static final String INTENT_NOW_SPINE_INDEX = "intent_now_spine_index";

	/**
	 * Action codes dispatched by handleMenuAction; 134 and 135 are also passed on to openTocList
	 * as the authoring value.
	 */
	private static final int MENU_ACTION_CLOSE = 10;
	private static final int MENU_ACTION_BOOKMARK_ON = 11;
	private static final int MENU_ACTION_SPINE = 12;
	private static final int MENU_ACTION_MOVE_PAGE = 13;
	private static final int MENU_ACTION_AUTHORING_CLICK = 14;
	private static final int MENU_ACTION_SHOW_HIDE_BAR = 110;
	private static final int MENU_ACTION_CURRENT_PAGE = 120;
	private static final int MENU_ACTION_LAST_PAGE = 121;
	private static final int MENU_ACTION_ZOOM_IN = 122;
	private static final int MENU_ACTION_ZOOM_OUT = 123;
	private static final int MENU_ACTION_PLAY_BOOK_SYNC = 134;
	private static final int MENU_ACTION_PAUSE_BOOK_SYNC = 135;
	private static final int MENU_ACTION_PLAY_MEDIA = 190;
	private static final int MENU_ACTION_STOP_MEDIA = 191;
	private static final int MENU_ACTION_DELETE = 200;

	/**
	 * Page-curl view whose current index is derived from the spine index as (spineIndex + 1) / 2 +
	 * 1, so spine index 0 gives 1 and spine index 3 gives 3.
	 */
	FixedLayout_CurlView curlView;
	/**
	 * Makes onResume post the startup runnable only once for the life of the activity.
	 */
	private boolean resumeHandled = false;
	private String bookId = "";
	private int statusBarHeight = 0;
	int topPanelHeight = 0;
	private LinearLayout adjustTopPanelMenu = null;
	LinearLayout adjustBookMarkOn = null;
	LinearLayout contentsLayout = null;
	private LinearLayout topPanelMenu = null;
	private LinearLayout topMenuHome = null;
	private LinearLayout topMenuList = null;
	Button smilPlayButton = null;
	Button smilPlayNextButton = null;
	private Button topMenuSmil = null;
	private LinearLayout topMenuBookMarkOff = null;
	private LinearLayout topBookMarkOnMenu = null;
	private LinearLayout topMenuBookMarkOn = null;
	private LinearLayout pageMoveMenu = null;
	private HorizontalScrollView pageNaviScroll = null;
	private LinearLayout pageNaviImageList = null;
	private TextView pageNaviPageNumber = null;
	private LayoutInflater inflater = null;
	private FixedPageWebView fixedPageWebView = null;
	public FixedZoomView zoomView = null;
	private LinearLayout thumbnailImageView = null;
	public FixedWebView webViewLeft = null;
	public FixedWebView webViewRight = null;
	ImageView preloadImageLeft = null;
	ImageView preloadImageRight = null;
	SpineDao spineDao = null;
	private SmilDao smilDao = null;
	BookStore2 bookStore = null;
	private AbstractBookIndexDao spinePageReader = null;
	/**
	 * Replaced in initBookState by the record parsed from bookId; its spineIndex is the current
	 * page and is shared by every navigation and bookmark method.
	 */
	BookInfo bookInfo = new BookInfo();
	/**
	 * One detector instance is shared by both web views, so a swipe on either page is seen by
	 * handleTap and onClick.
	 */
	SwipeDetector swipeDetector = new SwipeDetector();
	/**
	 * MediaFragment entries for the current spread; positions in this list are the indexes used by
	 * playSmilFragment, highlightSmilFragment and setTitle2.
	 */
	ArrayList smilFragments = new ArrayList();
	/**
	 * One PageItem per spread for the thumbnail strip, filled only on the DEFAULT resource loader
	 * path.
	 */
	ArrayList pageItems = new ArrayList();
	/**
	 * Spine indexes of the left and right pages used when loading SMIL fragments and when matching
	 * a fragment to a web view; -1 until set.
	 */
	int leftSmilIndex = -1;
	int rightSmilIndex = -1;
	/**
	 * Page the zoom view was last turned to; updatePageTurn compares it with spineIndex to pick a
	 * direction, and -1 means no page yet.
	 */
	private int lastPageIndex = -1;
	/**
	 * Spine index that SMIL playback last turned to; setPageNumber resets it to -1 for each newly
	 * loaded spread.
	 */
	private int activeSmilIndex = -1;
	/**
	 * Replaced by a new player for each audio fragment in playSmilFragment; the old one is
	 * released first.
	 */
	MediaPlayer smilPlayer = new MediaPlayer();
	boolean smilPlaying = false;
	/**
	 * When 1, the bookmark-off button is hidden and showMenus also opens the bookmark menu.
	 */
	int toolbarMode = 0;
	boolean smilRestarting = false;
	private String fixed_opf_dir = "";
	AudioManager audioManager = null;
	private int[] back_cover_padding_dp = new int[] { 0, 0 };
	public FrameLayout rootFrame = null;
	/**
	 * Reference counted, so each acquire made when SMIL playback starts needs a matching release.
	 */
	protected PowerManager.WakeLock wakeLock = null;
	/**
	 * Delay for the 1283 message that stopMediaAndSeek and playSmilFragment post; read from the
	 * system screen timeout in initBookState, keeping 60000 ms when the setting is absent.
	 */
	private int screenOffTimeout = 60000;
	/**
	 * Set to 1 once SMIL playback has been started by a toggle; stopMediaAndSeek in mode 1 posts
	 * message 1283 only after that.
	 */
	private int smilStarted = 0;
	/**
	 * Short and long screen side, filled lazily by buildThumbnailNavi on its first run.
	 */
	int thumbnail_width = 0;
	int thumbnail_height = 0;
	/**
	 * True when initBookState had to force an orientation the device was not in; onResume then
	 * does not post the startup runnable.
	 */
	private boolean orientationLocked = false;
	private int calledFromBookshelf = 0;
	private boolean menuShown = false;
	/**
	 * Null until prepareMedia or loadCachedThumbnails loads it; loadPageBitmap and getThumbnail
	 * return null while it is null or empty.
	 */
	ArrayList spineItems = null;
	/**
	 * Becomes true only when every spine page has a PNG in the host resource provider; preloadPage
	 * keeps rendering pages until then.
	 */
	private boolean thumbnailsReady = false;
	public boolean zoomMode = false;
	boolean webViewsReady = false;
	boolean layoutPending = false;
	/**
	 * Set by setMediaSource("true") and cleared by setSelection, setHighlight, clearSelection and
	 * any other setMediaSource value; while set, the zoom, scroll and SMIL tap callbacks are
	 * ignored.
	 */
	boolean ignoreEvents = false;
	/**
	 * Handler on the main thread that receives the message codes posted throughout this class (1,
	 * 2, 3, 6, 7, 8, 10, 11, 13 and 1283).
	 */
	public final Handler mHandler = new FixedBookHandler(this);
	/**
	 * Registered in initBookState for two actions and unregistered in onDestroy.
	 */
	BroadcastReceiver fixedPageReceiver = new FixedBookBroadcastReceiver(this);
	int spareCounter = 0;
	/** Curl page count: the blank front and back around the spreads (CurlPageProvider). */
	int pageCount = 0;
	private MediaOverlayMenu mediaControl = null;
	/**
	 * Passed to each new MediaOverlayMenu and updated by startMediaOverlay and stopMediaOverlay.
	 */
	private PlaybackState playState = PlaybackState.STOPPED;
	/**
	 * Fallback references from loadMetadata, searched by href in getScriptValue; null until
	 * loaded.
	 */
	private ArrayList metadataList = null;
	private FileStream epubSource = null;
	/**
	 * Filled by getNavItems and indexed by position in setNavItems, so a host must ask for the
	 * list before selecting from it.
	 */
	ArrayList tocList = new ArrayList();
	ArrayList bookmarkList = new ArrayList();

	static {
		// Loads the native library when the class is first used, before any of the jni methods
		// below can be called.
		System.loadLibrary("gitdenepub");
	}

	/**
	 * Its result is passed to DevBuildNotice in onCreate and initViews.
	 */
	private native int jniCheckLibType();

	/**
	 * Native layout setup; setupWebViewSize reads elements 0 and 1 of the returned array as the
	 * preview image size and elements 2 and 3 as the thumbnail view size.
	 */
	private native int[] jniSetWebviewSize(Object webviewLeft,
			Object webviewRight, Object zoomview,
			Object fixedPageWebView, Object webviewEx,
			String appPath, String opf_dir, String file_path,
			int use_sdcard, String cssName, String cssDir,
			String cssPath, int viewMode, int currPageNum,
			int pagesize_x, int pagesize_y, float density,
			String font_path);

	/**
	 * Called once per loaded spread in setPageNumber for each web view.
	 */
	private native int jniCalrovioRegistEventListener(Object webView);

	/**
	 * setPageNumber tags the left view with id 0 and the right view with id 1.
	 */
	private native int jniCalrovioSetWebviewId(Object webView, int id);

	/**
	 * Marks the SMIL fragment id on a page; an empty string clears the mark.
	 */
	private native int jniCalrovioSmilParMapping(Object webView, String str);

	/* left page of a spread: page 0 stands alone, then (1,2), (3,4), ... */
	final int toOddPageIndex(int pageIndex) {
		// Examples: 0 or -3 gives 0, 4 gives 3, 5 gives 5, so every page of the spread (3,4) maps
		// to 3.
		if (pageIndex <= 0) {
			return 0;
		}
		else {
			if (pageIndex % 2 == 0) {
				return pageIndex - 1;
			}
			else {
				return pageIndex;
			}
		}
	}

	/* same as toOddPageIndex, but -1 when there is no left page */
	private int getLeftPageIndex(int pageIndex) {
		// Page 0 is shown alone on the right side, so it has no left page: 0 gives -1, 2 gives 1,
		// 3 gives 3.
		if (pageIndex <= 0) {
			return -1;
		}
		else {
			if (pageIndex % 2 == 0) {
				return pageIndex - 1;
			}
			else {
				return pageIndex;
			}
		}
	}

	/* right page of a spread, -1 when it lies past the last page */
	private int getRightPageIndex(int pageIndex) {
		// Odd indexes move up to their partner and even ones stay, so 3 gives 4, 4 gives 4 and 0
		// gives 0; with spine size 6, index 5 gives 6, which is past index 5, so -1 is returned.
		int retValue;
		if (pageIndex < 0) {
			retValue = -1;
		}
		else {
			if (pageIndex % 2 != 0) {
				retValue = pageIndex + 1;
			}
			else {
				retValue = pageIndex;
			}
		}
		if (retValue > webViewLeft.getSpineSize() - 1) {
			return -1;
		}
		return retValue;
	}

	/**
	 * Returns the right page of the spread holding pageIndex, clamped to the last page: 3 gives 4,
	 * 4 gives 4, anything at or below 0 gives 0; with spine size 6, index 5 gives 6, clamped to 5;
	 * with spine size 0 the result is -1.
	 */
	final int toEvenPageIndex(int pageIndex) {
		int retValue;
		if (pageIndex <= 0) {
			retValue = 0;
		}
		else {
			if (pageIndex % 2 != 0) {
				retValue = pageIndex + 1;
			}
			else {
				retValue = pageIndex;
			}
		}
		int lastEvenPageIndex = webViewLeft.getSpineSize() - 1;
		if (retValue > lastEvenPageIndex) {
			retValue = lastEvenPageIndex;
		}
		return retValue;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// readIntentExtras must come first, because it sets the static resource loader that the
		// view and page loading read.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.epub_fixed_layout_book);
		readIntentExtras();
		// The cover bitmap is cached statically and is only fetched when absent; onDestroy
		// recycles it and clears the cache.
		if (BitmapCache.cover == null) {
			BitmapCache.cover = ConfigHolder.getConfig().getCoverBitmap();
		}
		// Night mode always replaces the background with a 10 by 10 black bitmap; otherwise a
		// cached background is kept and only a missing one is built, from the theme bitmap or the
		// accent colour.
		if (ReaderState.isNightMode) {
			BitmapCache.background = Bitmap.createBitmap(10, 10, Bitmap.Config.RGB_565);
			BitmapCache.background.eraseColor(Color.rgb(0, 0, 0));
		}
		else if (BitmapCache.background == null) {
			RenderMode theme = ConfigHolder.getConfig().getThemeInfo();
			if (theme == RenderMode.BITMAP) {
				BitmapCache.background = ConfigHolder.getConfig().getBackgroundBitmap();
			}
			else if (theme == RenderMode.COLOR) {
				BitmapCache.background = Bitmap.createBitmap(10, 10, Bitmap.Config.RGB_565);
				BitmapCache.background.eraseColor(ConfigHolder.getConfig().getAccentColor());
			}
		}
		// initViews must run before initBookState, which sets page indexes on the web views found
		// there.
		initViews();
		initBookState();
		DevBuildNotice.showDevBuildDialog(jniCheckLibType(), getApplicationContext());
	}

	private void initViews() {
		// Lets the layout extend under the system bars; updateTopPanelHeight later pads the top
		// panel by the status bar height.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		// The hardware volume keys then adjust media volume, which SMIL audio uses.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (!AppConfig2.syncEnabled) {
			adjustTopPanelMenu = (LinearLayout) findViewById(R.id.adjust_top_pannel_menu);
			adjustBookMarkOn = (LinearLayout) findViewById(R.id.adjust_book_mark_on);
			topPanelMenu = (LinearLayout) findViewById(R.id.top_pannel_menu);
			topMenuHome = (LinearLayout) findViewById(R.id.top_menu_home);
			topMenuList = (LinearLayout) findViewById(R.id.top_menu_list);
			smilPlayButton = (Button) findViewById(R.id.top_menu_smil_play);
			smilPlayNextButton = (Button) findViewById(R.id.top_menu_smil_play_next);
			topMenuSmil = (Button) findViewById(R.id.top_menu_smil);
			topMenuBookMarkOff = (LinearLayout) findViewById(R.id.top_menu_book_mark_off);
			topBookMarkOnMenu = (LinearLayout) findViewById(R.id.top_book_mark_on_menu);
			topMenuBookMarkOn = (LinearLayout) findViewById(R.id.top_menu_book_mark_on);
			pageMoveMenu = (LinearLayout) findViewById(R.id.page_move_menu);
			pageNaviScroll = (HorizontalScrollView) findViewById(R.id.page_navi_scroll);
			pageNaviImageList = (LinearLayout) findViewById(R.id.page_navi_image_list);
			pageNaviPageNumber = (TextView) findViewById(R.id.page_navi_page_number);
		}
		else {
			/* not use, but to prevent from exception */
			adjustTopPanelMenu = new LinearLayout(context);
			adjustBookMarkOn = new LinearLayout(context);
			topPanelMenu = new LinearLayout(context);
			topMenuHome = new LinearLayout(context);
			topMenuList = new LinearLayout(context);
			smilPlayButton = new Button(context);
			smilPlayNextButton = new Button(context);
			topMenuSmil = new Button(context);
			topMenuBookMarkOff = new LinearLayout(context);
			topBookMarkOnMenu = new LinearLayout(context);
			topMenuBookMarkOn = new LinearLayout(context);
			pageMoveMenu = new LinearLayout(context);
			pageNaviScroll = new HorizontalScrollView(context);
			pageNaviImageList = new LinearLayout(context);
			pageNaviPageNumber = new TextView(context);
		}
		// The contents layout is the touch target handled by onTouch.
		contentsLayout = (LinearLayout) findViewById(R.id.contents_layout);
		contentsLayout.setOnTouchListener(this);
		// For one device brand, low-profile system UI and the visibility listener are skipped,
		// matching the early return in setImmersiveMode.
		if (!Build.BRAND.equals("Jide")) {
			contentsLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			contentsLayout.setOnSystemUiVisibilityChangeListener(new FixedBookSystemUiListener(this));
		}
		setImmersiveMode(true);
		topMenuHome.setOnClickListener(this);
		topMenuList.setOnClickListener(this);
		smilPlayButton.setOnClickListener(this);
		smilPlayNextButton.setOnClickListener(this);
		topMenuSmil.setOnClickListener(this);
		topMenuBookMarkOff.setOnClickListener(this);
		topMenuBookMarkOn.setOnClickListener(this);
		pageNaviPageNumber.setText("ready");
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		fixedPageWebView = (FixedPageWebView)findViewById(R.id.fixed_page_webview);
		fixedPageWebView.setVisibility(View.INVISIBLE);
		webViewLeft = (FixedWebView)findViewById(R.id.fixed_webview_left);
		webViewLeft.setVisibility(View.INVISIBLE);
		webViewRight = (FixedWebView)findViewById(R.id.fixed_webview_right);
		webViewRight.setVisibility(View.INVISIBLE);
		// The same detector is given to both pages, so a gesture that starts on either page
		// updates one shared state.
		webViewLeft.gestureTracker = webViewRight.gestureTracker = swipeDetector;
		preloadImageLeft = (ImageView) findViewById(R.id.preload_image_left);
		preloadImageRight = (ImageView) findViewById(R.id.preload_image_right);
		zoomView = (FixedZoomView) findViewById(R.id.screen_zoom);
		zoomView.listener = this;
		thumbnailImageView = (LinearLayout) findViewById(R.id.fixed_thumbnail_image_view);
		thumbnailImageView.setVisibility(View.INVISIBLE);
		rootFrame = (FrameLayout) findViewById(R.id.myFrameLayout);
		// Uses the cached cover when present; otherwise fetches it from the config and caches it
		// for later use.
		if (BitmapCache.cover == null) {
			Bitmap cover = ConfigHolder.getConfig().getCoverBitmap();
			thumbnailImageView.setBackgroundDrawable(new BitmapDrawable(context.getResources(), cover));
			BitmapCache.cover = cover;
		}
		else {
			thumbnailImageView.setBackgroundDrawable(new BitmapDrawable(context.getResources(), BitmapCache.cover));
		}
		/* set curlView */
		curlView = (FixedLayout_CurlView) findViewById(R.id.curlView);
		curlView.setVisibility(View.INVISIBLE);
		CurlSizeObserver sizeObserver = new CurlSizeObserver();
		// The page provider supplies the curl view's page bitmaps from this activity, and the size
		// observer is linked back to the curl view.
		curlView.setPageProvider(new CurlPageProvider(this));
		curlView.setSizeChangedObserver(sizeObserver);
		sizeObserver.curlView = curlView;
		curlView.owner = this;
		curlView.setBackgroundColor(0xFF000000);
		curlView.setViewMode(2);
		curlView.setAllowLastPageCurl(false);
		zoomView.setCurlView(curlView);
		// At this point bookInfo is still the default record, because initBookState runs
		// afterwards; the curl index is recomputed whenever goToPage changes the page.
		curlView.setCurrentIndex((bookInfo.spineIndex + 1)/2 + 1);
		DevBuildNotice.addDevWatermark(jniCheckLibType(), this, webViewLeft);
	}

	private void initBookState() {
		// The receiver listens for the fixed-page action that sendFixedPageBroadcast sends and for
		// the authoring refresh action.
		IntentFilter filter = new IntentFilter();
		filter.addAction("fixed_page");
		filter.addAction("refresh_authoring_book");
		registerReceiver(fixedPageReceiver, filter);
		switch (BOOK_STORE_TYPE) {
		case 1:
			spineDao = new BookDao(context);
			bookStore = new BookmarkDao(context);
			spinePageReader = new LoginSpinePageReader(context);
			break;
		case 2:
			spineDao = new BookStore(context);
			bookStore = new SqliteBookmarkStore(context);
			spinePageReader = new SpinePageReader(context);
			break;
		default:
			break;
		}
		smilDao = new SmilDao(context);
		// Loads the book's saved record, including its spine index and orientation, from the key
		// given in the launch intent.
		bookInfo = spineDao.parseBookKey(bookId);
		// In host bookmark mode a spine index handed over through ReaderGlobals overrides the
		// stored one, and the shared data is reset so it is used only once.
		if (AppConfig2.syncEnabled && ReaderState.isBookmarkMode && ReaderGlobals.sharedReaderData.spineIndex != -1) {
			bookInfo.spineIndex = ReaderGlobals.sharedReaderData.spineIndex;
			ReaderGlobals.sharedReaderData.reset();
		}
		// Records 2 as the last TOC button, the same value MENU_ACTION_PLAY_BOOK_SYNC writes;
		// MENU_ACTION_PAUSE_BOOK_SYNC writes 1.
		PreferenceStore.setTocLastButtonClick(context, 2);
		// Before the first spread loads, the left view starts on page 0 and the right view on page
		// 1.
		webViewLeft.pageIndex = 0;
		webViewRight.pageIndex = 1;
		wakeLock = DeviceUtils.createWakeLock(this);
		wakeLock.setReferenceCounted(true);
		try {
			screenOffTimeout = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		int userRotation = getDisplayRotation();
		// Orientation 1 keeps portrait and 2 keeps landscape; if the device is already on one of
		// the two matching rotations that side is kept, otherwise the default side is forced and
		// orientationLocked is set.
		if (bookInfo.screenOrientation == 1) {
			if (userRotation == Surface.ROTATION_0) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			else if (userRotation == Surface.ROTATION_180) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			}
			else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				orientationLocked = true;
			}
		}
		else if (bookInfo.screenOrientation == 2) {
			if (userRotation == Surface.ROTATION_90) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			else if (userRotation == Surface.ROTATION_270) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			}
			else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				orientationLocked = true;
			}
		}
	}

	/**
	 * Maps the display rotation to one of the four Surface constants, and any other value falls
	 * back to ROTATION_0.
	 */
	private int getDisplayRotation() {
		int rotation;
		switch (((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90:
			rotation = Surface.ROTATION_90;
			break;
		case Surface.ROTATION_180:
			rotation = Surface.ROTATION_180;
			break;
		case Surface.ROTATION_270:
			rotation = Surface.ROTATION_270;
			break;
		default:
			rotation = Surface.ROTATION_0;
			break;
		}
		return rotation;
	}

	/**
	 * The spacer height is the status bar height minus the spacer's top on screen, floored at 0: a
	 * status bar of 48 with the spacer at y 0 gives 48, and with the spacer at y 60 it gives 0.
	 */
	final void updateTopPanelHeight() {
		if (!AppConfig2.syncEnabled) {
			final int[] location = new int[2];
			adjustTopPanelMenu.getLocationOnScreen(location);
			topPanelHeight = statusBarHeight - location[1];
			if (topPanelHeight < 0) {
				topPanelHeight = 0;
			}
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) adjustTopPanelMenu.getLayoutParams();
			lp.height = topPanelHeight;
			adjustTopPanelMenu.setLayoutParams(lp);
		}
		// After the spacer is sized, the init thread is started and the menus are shown with the
		// page strip.
		startMediaLoop();
		showMenus(true);
	}

	/**
	 * Closes without keeping the reading position, with reload mode 0, and sends the authoring
	 * event when synced.
	 */
	private void closeBook() {
		finishWithResult(false, 0, true);
	}

	private void toggleSmilPlay() {
		// Three cases: play on stops playback; play-next on switches to plain play without
		// restarting; neither on starts playback through a delayed SMIL check from fragment 0,
		// takes the wake lock and marks playback as started.
		if (smilPlayButton.isSelected()) {
			smilPlayButton.setSelected(false);
			stopMediaAndSeek(1, -1);
		}
		else if (smilPlayNextButton.isSelected()) {
			smilPlayNextButton.setSelected(false);
			smilPlayButton.setSelected(true);
		}
		else {
			smilPlayButton.setSelected(true);
			scheduleSmilCheck(0, -1);
			DeviceUtils.acquireWakeLock(wakeLock);
			smilStarted = 1;
		}
	}

	private void toggleSmilPlayNext() {
		// Mirror of toggleSmilPlay for the play-next button, which keeps turning pages;
		// startMediaOverlay, stopMediaOverlay and the media menu actions all go through here.
		if (smilPlayNextButton.isSelected()) {
			smilPlayNextButton.setSelected(false);
			stopMediaAndSeek(1, -1);
		}
		else if (smilPlayButton.isSelected()) {
			smilPlayButton.setSelected(false);
			smilPlayNextButton.setSelected(true);
		}
		else {
			smilPlayNextButton.setSelected(true);
			scheduleSmilCheck(0, -1);
			DeviceUtils.acquireWakeLock(wakeLock);
			smilStarted = 1;
		}
	}

	private void showVolumeControl() {
		// A new overlay menu is built on each call, using the current media volume and playState,
		// and anchored to the top panel.
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int nowVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		mediaControl = new MediaOverlayMenu(2, context, maxVolume, nowVolume, false, playState);
		mediaControl.setController(this);
		mediaControl.showAt(topPanelMenu, bookInfo, 0);
	}

	private void onBookMarkOff() {
		// Acts only while the bookmark menu is hidden; the button is made unclickable before
		// saving so a second tap cannot save twice.
		if (topBookMarkOnMenu.getVisibility() != View.VISIBLE) {
			topMenuBookMarkOff.setClickable(false);
			bookStore.saveBook(bookInfo);
			showBookMarkMenu();
		}
	}

	private void onBookMarkOn() {
		// Stores the spread's page pair while the bookmark menu is open: spine index 3 stores
		// pages 3 and 4. The menu is then closed with its shrink animation.
		if (topBookMarkOnMenu.getVisibility() == View.VISIBLE) {
			bookStore.updatePage(bookInfo, toOddPageIndex(bookInfo.spineIndex), toEvenPageIndex(bookInfo.spineIndex));
			setBookMarkVisible(true);
		}
	}

	private void loadSmilFragments() {
		// Reloads the SMIL fragments for the two spine indexes of the current spread, replacing
		// any from the previous spread.
		smilFragments.clear();
		smilDao.loadSpineItems(smilFragments, bookId, leftSmilIndex, rightSmilIndex);
	}

	private void resetSmilState() {
		// In play-next mode playback is restarted on the new spread; otherwise the zoom view is
		// only turned to the new page.
		smilRestarting = true;
		smilPlaying = false;
		if (smilPlayNextButton.isSelected()) {
			stopMediaAndSeek(0, -1);
			scheduleSmilCheck(0, -1);
		}
		else {
			if (lastPageIndex < 0) {
				lastPageIndex = bookInfo.spineIndex;
			}
			updatePageTurn();
		}
		// With no fragments the turn is also applied; updatePageTurn does nothing when
		// lastPageIndex already equals spineIndex.
		if (smilFragments.size() == 0) {
			if (lastPageIndex < 0) {
				lastPageIndex = bookInfo.spineIndex;
			}
			updatePageTurn();
		}
	}

	private void hideMenus() {
		// Host-synced readers hide only the host's note panel; otherwise the own bar, page strip
		// and bookmark menu are hidden, and the bookmark-off button follows toolbarMode.
		if (AppConfig2.syncEnabled && SyncRegistry.noteSyncer != null && menuShown) {
			setImmersiveMode(false);
			SyncRegistry.noteSyncer.setVisible(false);
			menuShown = false;
		}
		else if (menuShown) {
			setImmersiveMode(false);
			animateAdjustBar(false);
			hidePageMoveMenu();
			if (toolbarMode == 1) {
				setBookMarkButtonVisible(false);
			}
			else {
				setBookMarkButtonVisible(true);
			}
			topPanelMenu.setVisibility(View.GONE);
			topBookMarkOnMenu.setVisibility(View.GONE);
			menuShown = false;
		}
	}

	final void showBookMarkMenu() {
		// Shown only when not in host-synced bookmark mode with an account listener, and only
		// while the top panel is visible and the bookmark menu is gone.
		if (!AppConfig2.syncEnabled || !ReaderState.isBookmarkMode || SyncRegistry.accountSyncer == null) {
			if (topPanelMenu.getVisibility() == View.VISIBLE) {
				if (topBookMarkOnMenu.getVisibility() == View.GONE) {
					setBookMarkButtonVisible(false);
					Animation animation = AnimationUtils.loadAnimation(context, R.anim.grow_from_topright_to_bottomleft);
					topBookMarkOnMenu.startAnimation(animation);
					topBookMarkOnMenu.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	private void toggleMenus() {
		// Swaps between showMenus with the page strip and hideMenus, based on menuShown.
		if (!menuShown) {
			showMenus(true);
		}
		else {
			hideMenus();
		}
	}

	private void showPageMoveMenu() {
		// Animates the strip in only when it is currently gone, so repeated calls do not restart
		// the animation.
		if (pageMoveMenu.getVisibility() == View.GONE) {
			Animation animation = AnimationUtils.loadAnimation(context, R.anim.pump_top);
			pageMoveMenu.startAnimation(animation);
			pageMoveMenu.setVisibility(View.VISIBLE);
		}
	}

	private void hidePageMoveMenu() {
		if (pageMoveMenu.getVisibility() == View.VISIBLE) {
			pageMoveMenu.setVisibility(View.GONE);
		}
	}

	final void onWebViewsReady()
	{
		// Both views get the book settings before their spine sizes are checked; an empty spine on
		// either side is reported as an unsupported DRM book.
		webViewLeft.setBookSettings(bookInfo);
		webViewRight.setBookSettings(bookInfo);
		if (webViewLeft.getSpineSize() == 0 || webViewRight.getSpineSize() == 0) {
			showDrmError();
		}
		else {
			setupWebViewSize();
			// Message 3 is posted at 50 ms and message 2 at 100 ms, so the handler receives 3
			// first.
			loadSpineThumbnails();
			mHandler.sendEmptyMessageDelayed(3, 50);
			mHandler.sendEmptyMessageDelayed(2, 100);
		}
	}

	private void showDrmError() {
		// The dialog cannot be cancelled, so its single OK button and ConfirmDialogClickListener
		// are the only way out of it.
		String text = getString(R.string.book_list_msg_not_support_drm);
		AlertDialog.Builder builder =new AlertDialog.Builder(context);
		builder.setTitle(R.string.label_inform)
		.setMessage(text)
		.setCancelable(false)
		.setPositiveButton(R.string.label_ok, new ConfirmDialogClickListener(this))
		.show();
	}

	private void setupWebViewSize() {
		// The OPF directory and file of the first spine item are used to build the file URL passed
		// to the native sizing call and are kept in fixed_opf_dir for openLink and the delete
		// action.
		fixed_opf_dir = ((SpineItem) webViewLeft.spineItems.get(0)).opfDir;
		String fileName = ((SpineItem) webViewLeft.spineItems.get(0)).href;
		String file_path = ReaderUtil.buildFileUrl(fixed_opf_dir, fileName);
		float density = DeviceUtils.getDensity(context);
		Point screenSize = DeviceUtils.getScreenSize(context);
		String fontPath = "";
		// Outside the DEFAULT loader, text read from the first page's path is passed to the native
		// call as the font path; otherwise it stays empty.
		if (AppConfig2.resourceLoader != ResourceLoader.DEFAULT) {
			fontPath = FileUtil.readInternalText(file_path);
		}
		int[] padding = jniSetWebviewSize(webViewLeft, webViewRight, zoomView, fixedPageWebView, curlView, file_path, fixed_opf_dir, fileName, 0, bookInfo.epubFileName, bookInfo.drmId, bookInfo.drmVersion, bookInfo.epubFormat, webViewLeft.getWidth(), screenSize.x, screenSize.y, density, fontPath);
		// Elements 0 and 1 size both preview images, and elements 2 and 3 size the thumbnail view,
		// which stays invisible until refreshPages shows it.
		int w = padding[0];
		int h = padding[1];
		preloadImageLeft.setLayoutParams(new LinearLayout.LayoutParams(w, h));
		preloadImageRight.setLayoutParams(new LinearLayout.LayoutParams(w, h));
		thumbnailImageView.setVisibility(View.INVISIBLE);
		thumbnailImageView.setLayoutParams(new LinearLayout.LayoutParams(padding[2], padding[3]));
	}

	final void refreshPages() {
		// Does nothing until both views have pages; otherwise the zoom dialog is shown, stale SMIL
		// fragments are dropped, the preview images for the new spread are set and the reload is
		// posted after 70 ms.
		if (webViewLeft.getSpineSize() == 0 || webViewRight.getSpineSize() == 0) {
			return;
		}
		showZoomDialog("", zoomView);
		smilFragments.clear();
		showPageImages(bookInfo.spineIndex);
		int visibility = thumbnailImageView.getVisibility();
		if (visibility != View.VISIBLE) {
			thumbnailImageView.setVisibility(View.VISIBLE);
		}
		new Handler().postDelayed(new FixedBookReloadRunnable(this), 70);
	}

	final void updateThumbnailPage() {
		// Saves a 1-based right-page position: spine index 3 maps to page 4 and is saved as 5 out
		// of the spine size.
		int totalPageNum = webViewLeft.getSpineSize();
		int pageNum = toEvenPageIndex(bookInfo.spineIndex) + 1;
		spineDao.setPosition(bookInfo, pageNum, totalPageNum);
	}

	private void updatePageTurn() {
		// The direction comes from comparing old and new index: from 1 to 3 turns forward, from 3
		// to 1 turns backward, and an unchanged index does nothing.
		int pageIndex = bookInfo.spineIndex;
		if (lastPageIndex != pageIndex) {
			if (lastPageIndex < pageIndex) {
				zoomView.turnForward();
			}
			else {
				zoomView.turnBackward();
			}
			lastPageIndex = pageIndex;
		}
	}

	final void loadSpineThumbnails() {
		// The DEFAULT loader builds the thumbnail strip from page files; other loaders check the
		// host resource provider for cached page images instead.
		if (AppConfig2.resourceLoader == ResourceLoader.DEFAULT) {
			loadPageThumbnailData();
			buildThumbnailNavi();
		}
		else {
			loadCachedThumbnails();
		}
	}

	/**
	 * Reads the spine list for the page images and thumbnails once, on the init thread, before the
	 * first spread is shown.
	 */
	final void prepareMedia() {
		if (spineItems == null) {
			spineItems = new ArrayList();
			loadImageList();
		}
	}

	private void loadImageList() {
		// Builds a fresh data-access object of the configured store type and refills spineItems in
		// place.
		SpineDao dao = null;
		switch (BOOK_STORE_TYPE) {
		case 1:
			dao = new BookDao(context);
			break;
		case 2:
			dao = new BookStore(context);
			break;
		default:
			break;
		}
		spineItems.clear();
		dao.loadSpineItemsInto(spineItems, bookInfo);
	}

	final void loadPageThumbnailData() {
		// Refills pageItems from the page reader for the current book, replacing earlier entries.
		pageItems.clear();
		spinePageReader.loadSpineList(pageItems, bookInfo);
	}

	final void loadCachedThumbnails() {
		// Each spine page must have a PNG in the host provider under the book id folder, named
		// from its href with slashes turned into underscores plus .png; for example
		// "pages/p1.xhtml" becomes "pages_p1.xhtml.png".
		if (spineItems == null) {
			spineItems = new ArrayList();
			loadImageList();
		}
		if (!thumbnailsReady) {
			thumbnailsReady = true;
			for (int i = 0; i < spineItems.size(); i++) {
				String folder = bookInfo.bookId;
				String filename = ((SpineItem) spineItems.get(i)).href.replace('/', '_');
				filename += ".png";
				if (!SyncRegistry.bookSyncer.hasResource(folder, filename)) {
					// One missing image leaves the flag false, so the whole check runs again on
					// the next call.
					thumbnailsReady = false;
					break;
				}
			}
			// Once all images exist, the curl view is redrawn and the host is told the total spine
			// count.
			if (thumbnailsReady) {
				curlView.redraw();
				int totalCount = spineDao.countSpineItems(bookInfo);
				SyncRegistry.spineSyncer.onPageChanged(totalCount);
			}
		}
	}

	private void buildThumbnailNavi() {
		// An empty list builds nothing; while some spine pages are still incomplete the list is
		// emptied so it is not shown half built.
		if (pageItems.size() == 0) {
			return;
		}
		int incompleteSpineCount = spineDao.hasIncompleteSpine(bookInfo);
		if (incompleteSpineCount > 0) {
			pageItems.clear();
			return;
		}
		pageNaviImageList.removeAllViews();
		ImageView image1, image2;
		int imageWidth = 0;
		int imageHeight = 0;
		final int adjustValue = 12;
		// Thumbnails are sized from the short and long screen sides: on a 1080 by 1920 screen the
		// first call divides by 25, giving 43 by 76, and later calls use the stored sides divided
		// by 13, giving 83 by 147.
		if (thumbnail_width != 0 && thumbnail_height != 0) {
			imageWidth = thumbnail_width / (adjustValue + 1);
			imageHeight = thumbnail_height / (adjustValue + 1);
		}
		else {
			int width = DeviceUtils.getScreenSize(context).x;
			int height = DeviceUtils.getScreenSize(context).y;
			thumbnail_width = width < height ? width : height;
			thumbnail_height = width > height ? width : height;
			imageWidth = thumbnail_width / (2 * adjustValue + 1);
			imageHeight = thumbnail_height / (2 * adjustValue + 1);
		}
		for (int i = 0; i < pageItems.size(); i++) {
			LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.epub_fixed_page_navi_image, null);
			LinearLayout layoutGroup = (LinearLayout) layout.findViewById(R.id.thumbnail_group);
			image1 = (ImageView) layout.findViewById(R.id.thumbnail_1);
			image2 = (ImageView) layout.findViewById(R.id.thumbnail_2);
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) image1.getLayoutParams();
			layoutParams.width = imageWidth;
			layoutParams.height = imageHeight;
			image1.setLayoutParams(layoutParams);
			image2.setLayoutParams(layoutParams);
			// Each item covers one spread; when one side has no path its image is borrowed from
			// the other side but stays invisible.
			final PageItem item = (PageItem) pageItems.get(i);
			if (!item.path1.equals("")) {
				image1.setImageBitmap(ReaderUtil.loadThumbnail(item.path1));
				if (item.exists1) {
					image1.setVisibility(View.VISIBLE);
				}
				else {
					image1.setVisibility(View.INVISIBLE);
				}
			}
			else {
				image1.setVisibility(View.INVISIBLE);
				image1.setImageBitmap(null);
			}
			if (!item.path2.equals("")) {
				image2.setImageBitmap(ReaderUtil.loadThumbnail(item.path2));
				if (item.exists2) {
					image2.setVisibility(View.VISIBLE);
				}
				else {
					image2.setVisibility(View.INVISIBLE);
				}
			}
			else {
				image2.setVisibility(View.INVISIBLE);
				image2.setImageBitmap(null);
			}
			if (item.path1.equals("")) {
				image1.setImageBitmap(ReaderUtil.loadThumbnail(item.path2));
			}
			if (item.path2.equals("")) {
				image2.setImageBitmap(ReaderUtil.loadThumbnail(item.path1));
			}
			// The tag stores the item position, and the click opens the first page if it exists,
			// otherwise the second.
			if (item.exists1) {
				layoutGroup.setTag(i);
				layoutGroup.setOnClickListener(new TagModeOneClickListener(this));
			}
			else if (item.exists2) {
				layoutGroup.setTag(i);
				layoutGroup.setOnClickListener(new TagModeTwoClickListener(this));
			}
			pageNaviImageList.addView(layout);
		}
	}

	private void scrollThumbnailIntoView() {
		// Leaves the strip alone when there are no items or no child views yet.
		if (pageItems.size() == 0) {
			return;
		}
		int pageIndex = bookInfo.spineIndex;
		int childCount = pageNaviImageList.getChildCount();
		if (childCount == 0) {
			return;
		}
		/* one thumbnail per spread */
		pageIndex = (pageIndex + 1) / 2;
		for (int i = 0; i < childCount; i++) {
			if (i == pageIndex) {
				pageNaviImageList.getChildAt(i).setSelected(true);
				pageNaviImageList.getChildAt(i).requestFocus();
			}
			else {
				pageNaviImageList.getChildAt(i).setSelected(false);
			}
		}
		// All thumbnails are taken to be equally wide: a strip 1000 wide with 10 children gives
		// 100 each; for thumbnail 7, left is 700 and right 800, so with scrollX 0 and a view 500
		// wide it scrolls to 700.
		int componentWidth = pageNaviImageList.getWidth() / childCount;
		int padding = 0;
		int scrollX = pageNaviScroll.getScrollX();
		int viewLeft = (pageIndex * componentWidth) + padding;
		int viewWidth = pageNaviScroll.getMeasuredWidth();
		int viewRight = viewLeft + componentWidth;
		boolean scroll = false;
		if (viewLeft < scrollX) {
			scroll = true;
		}
		else if (viewRight > scrollX + viewWidth) {
			scroll = true;
		}
		if (scroll) {
			pageNaviScroll.scrollTo((pageIndex * componentWidth), 0);
		}
	}

	final void updatePageNumberText() {
		// Shows "ready" until the book has pages; otherwise the 1-based right page and total, so
		// spine index 3 of 10 pages shows "5 / 10". The thumbnail strip is scrolled to match.
		String pageNum = "ready";
		int maxPageNum = webViewLeft.getSpineSize();
		if (maxPageNum == 0) {
			pageNum = "ready";
		}
		else {
			int pageIndex = toEvenPageIndex(bookInfo.spineIndex);
			pageNum = pageIndex + 1 + " / " + maxPageNum;
			scrollThumbnailIntoView();
		}
		pageNaviPageNumber.setText(pageNum);
	}

	private void startMediaLoop() {
		// The init thread is a daemon, so it does not keep the process alive after the activity
		// goes.
		FixedBookInitThread thread = new FixedBookInitThread(this);
		thread.setDaemon(true);
		thread.start();
	}

	final void preloadPage() {
		BookInfo bookInfo2 = null;
		// The off-screen page view receives a BookInfo made by cloneBookInfo rather than the live
		// record.
		bookInfo2 = ReaderUtil.cloneBookInfo(bookInfo);
		// For DEFAULT books, pages are rendered only while spines are incomplete or missing ones
		// were marked; for other loaders, only until thumbnailsReady is set.
		if (AppConfig2.resourceLoader == ResourceLoader.DEFAULT) {
			int incompleteSpineCount = spineDao.hasIncompleteSpine(bookInfo2);
			if (incompleteSpineCount > 0) {
				fixedPageWebView.openBookPages(bookInfo2, mHandler);
			}
			else if (spineDao.markMissingSpines(bookInfo2) > 0) {
				fixedPageWebView.openBookPages(bookInfo2, mHandler);
			}
		}
		else if (!thumbnailsReady) {
			fixedPageWebView.openBookPages(bookInfo2, mHandler);
		}
	}

	final void loadMetadata() {
		// Fallback references from the OPF, used later by getScriptValue.
		metadataList = new FallbackParser().parseFallbacks(bookInfo.opfDir, bookInfo.opfName, bookInfo.epubFileName, bookInfo.drmId, bookInfo.drmVersion, context);
	}

	private BookmarkItem takeNextSmilItem() {
		// Returns the book's first bookmark, or null when it has none.
		BookmarkItem item = null;
		ArrayList list = bookStore.getBookmarks(bookInfo);
		if (list.size() > 0) {
			item = (BookmarkItem) list.get(0);
			list.clear();
		}
		return item;
	}

	private void updateBookMarkState() {
		// A spread counts as bookmarked when the store finds its page pair with a positive result,
		// and the host is told only when an account listener is registered.
		if (SyncRegistry.accountSyncer != null) {
			boolean isBookMarked = bookStore.findPageIndex(bookInfo, toOddPageIndex(bookInfo.spineIndex), toEvenPageIndex(bookInfo.spineIndex)) > 0;
			SyncRegistry.accountSyncer.onItemSelected(isBookMarked, PageSide.SINGLE);
		}
	}

	private void handleSwipe(float x, float y) {
		if (swipeDetector.swiped || swipeDetector.moved) {
			return;
		}
	}

	void scheduleSmilCheck(int pageIndex, int currentSpineIndex) {
		// Runs FixedBookPageRunnable after the SMIL delay on a Handler bound to the calling
		// thread's Looper, so it must be called from such a thread.
		new Handler().postDelayed(new FixedBookPageRunnable(this, pageIndex, currentSpineIndex), SMIL_AUDIO_DELAY_TIME);
	}

	private void postTap(float x, float y) {
		// Runs FixedBookZoomRunnable with the tap point after 250 ms.
		new Handler().postDelayed(new FixedBookZoomRunnable(this, x, y), 250);
	}

	void handleTap(float x, float y) {
		// Swipe direction 2 turns back a spread and 3 turns forward, each after closing the menus;
		// a plain tap with no movement toggles the menus.
		if (swipeDetector.swiped) {
			int action = swipeDetector.getSwipeDirection();
			if (action == 2) {
				hideMenus();
				goToPage(1, true);
			}
			else if (action == 3) {
				hideMenus();
				goToPage(2, true);
			}
		}
		else if (!swipeDetector.moved) {
			toggleMenus();
		}
	}

	public void onClick(float x, float y) {
		// One tap is handled after a delay, two taps go to handleSwipe, and any other count
		// schedules a tap reset after 500 ms.
		if (swipeDetector.getTapCount() == 1) {
			postTap(x, y);
		}
		else if (swipeDetector.getTapCount() == 2) {
			handleSwipe(x, y);
		}
		else {
			swipeDetector.scheduleTapReset(500);
		}
	}

	public void goToPageIndex(int index) {
		// The argument is a direction rather than a page: 1 turns back and 2 turns forward, with a
		// toast at either end.
		goToPage(index, true);
	}

	/* direction 1 turns back a spread, 2 turns forward */
	private void goToPage(int direction, boolean showToast) {
		// Nothing happens until both views have pages loaded.
		if (webViewLeft.getSpineSize() == 0 || webViewRight.getSpineSize() == 0) {
			return;
		}
		int spineSize = webViewLeft.getSpineSize();
		int currentIndex = bookInfo.spineIndex;
		boolean atEnd;
		if (direction == 1) {
			// Back: index 0 is the first page and stops, 1 goes to 0, and others drop by 2, for
			// example 5 to 3.
			if (currentIndex == 0) {
				if (showToast) {
					Alerts.showToast(context, R.string.msg_page_first);
				}
				return;
			}
			if (currentIndex == 1) {
				bookInfo.spineIndex = 0;
			}
			else {
				bookInfo.spineIndex = bookInfo.spineIndex - 2;
			}
			atEnd = bookInfo.spineIndex == 0 && zoomView.pendingDirection == 3;
			curlView.setCurrentIndex_NoRedraw((bookInfo.spineIndex + 1) / 2 + 1);
		}
		else {
			if (direction != 2) {
				return;
			}
			// Forward with 10 pages: index 8 or 9 is the last spread and stops, 0 goes to 1, and
			// others rise by 2, for example 3 to 5.
			if (currentIndex == spineSize - 1 || currentIndex == spineSize - 2) {
				if (showToast) {
					Alerts.showToast(context, R.string.msg_page_last);
				}
				return;
			}
			if (currentIndex == 0) {
				bookInfo.spineIndex = 1;
			}
			else {
				bookInfo.spineIndex = bookInfo.spineIndex + 2;
			}
			// atEnd is true when the step reached the last spread while a forward key turn was
			// pending; such a turn is not carried on.
			atEnd = (bookInfo.spineIndex == spineSize - 1 || bookInfo.spineIndex == spineSize - 2)
					&& zoomView.pendingDirection == 2;
			curlView.setCurrentIndex_NoRedraw((bookInfo.spineIndex + 1) / 2 + 1);
		}
		// A pending key turn that has not hit the end posts message 10; otherwise the pending flag
		// is cleared and message 3 reloads the spread.
		if (zoomView.pageTurnPending && !atEnd) {
			Message message = mHandler.obtainMessage(10);
			mHandler.sendMessage(message);
		}
		else {
			zoomView.pageTurnPending = false;
			mHandler.sendEmptyMessage(3);
		}
	}

	final Bitmap loadPageBitmap(int pageIndex) {
		// Reads the page's cached PNG from the host provider under the same naming rule as
		// loadCachedThumbnails, returning null when there is no spine list or no data.
		Bitmap image = null;
		if (spineItems == null || spineItems.size() == 0) {
			return image;
		}
		String folder = bookInfo.bookId;
		String fileName = ((SpineItem) spineItems.get(pageIndex)).href.replace('/', '_');
		fileName += ".png";
		byte[] buffer = SyncRegistry.bookSyncer.readResourceInDir(folder, fileName);
		image = (buffer == null) ? null : BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
		return image;
	}

	/**
	 * Stop SMIL playback.
	 */
	public void stopMediaAndSeek(int mode, int pageIndex) {
		// Modes: 1 deselects both buttons and, once playback has started, posts message 1283 with
		// arg 2 after screenOffTimeout; 2 schedules a SMIL check for pageIndex; 3 only acts in
		// play-next mode. If stopping the player throws, the method returns before any of this.
		smilPlaying = false;
		try {
			smilPlayer.stop();
		}
		catch (Exception e) {
			return;
		}
		if (mode == 1) {
			smilPlayButton.setSelected(false);
			smilPlayNextButton.setSelected(false);
			if (smilStarted > 0) {
				Message message = mHandler.obtainMessage(1283);
				message.arg1 = 2;
				mHandler.sendMessageDelayed(message, screenOffTimeout);
			}
		}
		if (mode == 2) {
			scheduleSmilCheck(pageIndex, mode);
		}
		// In play-next mode with mode 3, the zoom view is set to fit the page when not zoomed past
		// 1.0, or marked pending and re-applied when it is zoomed in.
		if (smilPlayNextButton.isSelected() && mode == 3) {
			if (!zoomView.isZoomed(2)) {
				zoomView.zoomTarget = 2;
				if (zoomView.scale <= 1.0f) {
					zoomView.fitPage();
				}
				else {
					if (zoomView.scale > 1.0f) {
						zoomView.zoomPending = true;
						zoomView.applyZoom(true);
					}
				}
			}
		}
		else if (smilPlayButton.isSelected() && mode != 2) {
			smilPlayButton.setSelected(false);
			Message message = mHandler.obtainMessage(1283);
			message.arg1 = 3;
			mHandler.sendMessageDelayed(message, screenOffTimeout);
		}
		else if (smilPlayButton.isSelected() && mode == 2) {
		}
	}

	void applyPlaybackState(PlaybackState state) {
		// Reports the state to the host settings listener with the current music volume; PLAYING
		// and STOPPED set different flags in the call.
		if (SyncRegistry.documentSyncer != null) {
			int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			if (state == PlaybackState.PLAYING) {
				SyncRegistry.documentSyncer.onAllSettingsChanged(false, false, true, false, false, volume);
			}
			else if (state == PlaybackState.STOPPED) {
				SyncRegistry.documentSyncer.onAllSettingsChanged(false, true, false, false, false, volume);
			}
		}
	}

	void playSmilFragment(int index, int mode) {
		// With no fragments, playback ends; message 1283 with arg 1 is posted only on the last
		// spread, for example index 8 or 9 of 10 pages.
		if (smilFragments.size() == 0) {
			smilPlayButton.setSelected(false);
			smilPlayNextButton.setSelected(false);
			int spineSize = webViewLeft.getSpineSize();
			if (bookInfo.spineIndex != spineSize - 1 && bookInfo.spineIndex != spineSize - 2) {
				return;
			}
			Message message = mHandler.obtainMessage(1283);
			message.arg1 = 1;
			mHandler.sendMessageDelayed(message, screenOffTimeout);
		}
		else {
			// Mode 2 keeps the menus as they are; other modes close them so the text being read
			// stays visible.
			if (mode != 2) {
				hideMenus();
			}
			smilPlaying = false;
			// A fragment with an audio source is played through the media player; one without
			// plays on a timed text thread.
			if (!((MediaFragment) smilFragments.get(index)).mediaSrc.equals("")) {
				try {
					String audioPath = ((MediaFragment) smilFragments.get(index)).mediaSrc;
					int clipBegin = (int) ((MediaFragment) smilFragments.get(index)).clipBegin;
					// Packed audio from a callback loader is served by the local media server: the
					// path after the marker directory and one separator becomes the entry path, so
					// ".../marker/audio/a.mp3" gives "audio/a.mp3".
					if (AppConfig2.resourceLoader != ResourceLoader.DEFAULT
							&& !audioPath.toLowerCase().startsWith("http://") && !audioPath.toLowerCase().startsWith("https://")) {
						/* serve the packed entry through the local media server */
						String entryPath = audioPath.substring(audioPath.indexOf("CalrovioDummy_Dir") + "CalrovioDummy_Dir".length() + 1);
						// An entry the provider reports with size 0 is handed to the host content
						// listener and not played.
						if (InternalEPubDataProvider.getInstance().getFileSize(entryPath) == 0L) {
							if (ContentListenerHolder.getListener() != null) {
								ContentListenerHolder.dispatchFile(entryPath);
							}
							return;
						}
						audioPath = ReaderUtil.normalizeNFC(Uri.decode("http://" + MediaServer.getHost() + ":"
								+ MediaServer.getPort() + "/" + entryPath));
					}
					Uri uri = FileUtil.parseUri(audioPath);
					// The previous player is released before a new one is created;
					// MediaPlayer.create returns null on failure, and that case is passed to the
					// host in synced bookmark mode.
					if (smilPlayer != null) {
						smilPlayer.release();
					}
					smilPlayer = MediaPlayer.create(context, uri);
					if (smilPlayer == null) {
						if (AppConfig2.syncEnabled && ReaderState.isBookmarkMode && ContentListenerHolder.getListener() != null) {
							ContentListenerHolder.dispatchFile(audioPath);
						}
					}
					else {
						smilPlayer.setOnErrorListener(new MediaErrorListener(this));
						// Playback starts from the fragment's clipBegin converted to int
						// milliseconds, and a daemon thread then follows the fragment's timing.
						smilPlayer.seekTo(clipBegin);
						smilPlayer.start();
						startSmilAudioThread(index);
					}
				} catch (Exception e) {
					Alerts.showLongToast(context, R.string.msg_smil_file_not_found);
				}
			}
			else {
				startSmilTextThread(index);
			}
		}
	}

	void highlightSmilFragment(int index) {
		// -1 clears the marks on both pages; otherwise the fragment is marked on the web view
		// whose spine index matches it and cleared on the other.
		if (index == -1) {
			jniCalrovioSmilParMapping(webViewLeft, "");
			jniCalrovioSmilParMapping(webViewRight, "");
		}
		else if (smilFragments.size() != 0) {
			String fragmentId = ((MediaFragment) smilFragments.get(index)).fragmentId;
			int spineIndex = ((MediaFragment) smilFragments.get(index)).spineIndex;
			if (spineIndex == leftSmilIndex) {
				jniCalrovioSmilParMapping(webViewLeft, fragmentId);
				jniCalrovioSmilParMapping(webViewRight, "");
			}
			else if (spineIndex == rightSmilIndex) {
				jniCalrovioSmilParMapping(webViewLeft, "");
				jniCalrovioSmilParMapping(webViewRight, fragmentId);
			}
			// A fragment on a different page from the active one posts message 6 carrying its
			// spine index.
			if (activeSmilIndex != spineIndex) {
				Message message = mHandler.obtainMessage(6);
				message.arg1 = spineIndex;
				mHandler.sendMessage(message);
			}
		}
	}

	final void updateSmilPage(int spineIndex) {
		// Spine index 0 always turns backward; any other change turns backward for even indexes
		// and forward for odd ones, and activeSmilIndex records the new page.
		if (spineIndex == 0) {
			activeSmilIndex = spineIndex;
			zoomView.turnBackward();
		}
		else if (activeSmilIndex != spineIndex) {
			if (spineIndex % 2 == 0) {
				zoomView.turnBackward();
			}
			else {
				zoomView.turnForward();
			}
			activeSmilIndex = spineIndex;
		}
	}

	private void startSmilAudioThread(int index) {
		// The flags are set before the thread starts so it sees playback as running; the thread is
		// a daemon.
		smilRestarting = false;
		smilPlaying = true;
		MediaPlaybackThread thread = new MediaPlaybackThread(this, index);
		thread.setDaemon(true);
		thread.start();
	}

	private void startSmilTextThread(int index) {
		// Same as the audio thread, but for text-only fragments timed without audio.
		smilRestarting = false;
		smilPlaying = true;
		TimedPageThread thread = new TimedPageThread(this, index);
		thread.setDaemon(true);
		thread.start();
	}

	void openTocList(boolean closeMenu_or_not, int authoring_gubun) {
		// Passes the book, the 1-based left page (spine index 4 maps to page 3, sent as 4), the
		// authoring value and page mode 2; the result comes back in onActivityResult under
		// REQUEST_CODE_TOC.
		if (webViewLeft.getSpineSize() == 0 || webViewRight.getSpineSize() == 0) {
			return;
		}
		Intent intent = new Intent(context, FixedTocList.class);
		intent.putExtra(INTENT_NOW_SETTINGS, bookInfo);
		int pageNumber = toOddPageIndex(bookInfo.spineIndex);
		intent.putExtra(INTENT_NOW_PAGE_NUMBER, pageNumber + 1);
		intent.putExtra("intent_authoring_gubun", authoring_gubun);
		intent.putExtra("intent_page_mode", 2);
		startActivityForResult(intent, REQUEST_CODE_TOC);
		overridePendingTransition(0, 0);
		if (closeMenu_or_not) {
			hideMenus();
		}
	}

	void finishWithResult(boolean saveReadingPosition, int mode, boolean sendAuthoringEvent) {
		// A false saveReadingPosition clears the continue-reading book id; the result intent
		// carries the reload mode and book id.
		if (AppConfig.mediaServerEnabled) {
			MediaServer.getInstance().setVerbose(true);
		}
		fixedPageWebView.active = false;
		if (!saveReadingPosition) {
			PreferenceStore.setContinueBookId(context, "");
		}
		Intent intent = new Intent();
		intent.putExtra("reload", mode);
		intent.putExtra("book_id", bookId);
		setResult(Activity.RESULT_OK, intent);
		// In synced bookmark mode the current spread's annotation id is sent to observers, taking
		// the right view's OPF directory when there is no left page; callback loaders close the
		// data provider and the host layout is refreshed before finishing.
		if (AppConfig2.syncEnabled && sendAuthoringEvent) {
			if (ReaderState.isBookmarkMode && SyncRegistry.syncTarget != null) {
				int leftPageIndex = getLeftPageIndex(bookInfo.spineIndex);
				int rightPageIndex = getRightPageIndex(bookInfo.spineIndex);
				String opfDir = webViewLeft.opfDir;
				if (leftPageIndex == -1) {
					opfDir = webViewRight.opfDir;
				}
				String cfi = AnnotationCodec.formatAnnotationId(AnnotationCodec.strikeKind, leftPageIndex, rightPageIndex, webViewLeft.currentCfi, webViewLeft.cfiOffset, webViewLeft.cfiNode, webViewLeft.cfiIndex, opfDir);
				SyncRegistry.syncTarget.notifyObservers(cfi);
			}
			if (AppConfig2.resourceLoader == ResourceLoader.EPUB_CALLBACK || AppConfig2.resourceLoader == ResourceLoader.FILE_CALLBACK) {
				InternalEPubDataProvider.getInstance().close();
			}
			if (SyncRegistry.settingSyncer != null) {
				SyncRegistry.settingSyncer.refreshLayout();
			}
		}
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume-down and page-down turn forward, volume-up and page-up turn back; the key is
		// consumed only when no SMIL playback is running, otherwise it falls through to super and
		// changes the volume.
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_PAGE_DOWN: {
			if (handleVolumeKey(2)) {
				return true;
			}
			break;
		}
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_PAGE_UP: {
			if (handleVolumeKey(1)) {
				return true;
			}
			break;
		}
		case KeyEvent.KEYCODE_MENU: {
			// The menu key shows the menus without the page strip and opens the TOC list 70 ms
			// later.
			showMenus(false);
			new Handler().postDelayed(new FixedBookTocListOpenRunnable(this), 70);
			break;
		}
		}
		return super.onKeyDown(keyCode, event);
	}

	/* page keys turn pages only while no SMIL playback is running */
	private boolean handleVolumeKey(int mode) {
		boolean volume = false;
		if (smilPlayButton.isSelected() || smilPlayNextButton.isSelected()) {
		}
		else {
			volume = true;
			handleZoomKey(mode);
		}
		return volume;
	}

	/**
	 * If the zoom view is not already at its limit in that direction, a ready view records a
	 * pending turn (3 back, 2 forward, the values goToPage and setPageNumber check); otherwise it
	 * zooms in for mode 1 and out for mode 2.
	 */
	private void handleZoomKey(int mode) {
		if (mode == 1) {
			if (!zoomView.isZoomed(3)) {
				if (zoomView.ready) {
					zoomView.pendingDirection = 3;
					zoomView.pageTurnPending = true;
				}
				else {
					zoomView.zoomIn();
				}
			}
		}
		else if (mode == 2) {
			if (!zoomView.isZoomed(2)) {
				if (zoomView.ready) {
					zoomView.pendingDirection = 2;
					zoomView.pageTurnPending = true;
				}
				else {
					zoomView.zoomOut();
				}
			}
		}
	}

	@Override
	protected void onPause() {
		// The off-screen page view is told to pause with the activity and resume with it.
		super.onPause();
		if (fixedPageWebView != null) {
			fixedPageWebView.isPaused = true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (fixedPageWebView != null) {
			fixedPageWebView.isPaused = false;
		}
		// The startup runnable is posted 100 ms after the first resume only, and never while
		// orientationLocked is set.
		if (!orientationLocked && !resumeHandled) {
			resumeHandled = true;
			new Handler().postDelayed(new FixedBookStartupRunnable(this), 100);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The timeout is zeroed so the 1283 message from stopping is posted without delay, then
		// restored.
		int timeout = screenOffTimeout;
		screenOffTimeout = 0;
		stopMediaAndSeek(1, -1);
		screenOffTimeout = timeout;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The player is stopped inside a try because stop throws in some player states; it is
		// still released afterwards.
		fixedPageWebView.active = false;
		try {
			smilPlayer.stop();
		} catch (Exception e) {
		}
		if (smilPlayer != null) {
			smilPlayer.release();
		}
		// Unregistering, detaching and recycling the static bitmaps share one try, so an exception
		// skips the rest of that block; the caches clear so the next book reloads them.
		try {
			unregisterReceiver(fixedPageReceiver);
			webViewLeft.onDetach();
			webViewRight.onDetach();
			webViewLeft.showMessage("");
			webViewRight.showMessage("");
			if (BitmapCache.cover != null) {
				BitmapCache.cover.recycle();
				BitmapCache.cover = null;
			}
			if (BitmapCache.background != null) {
				BitmapCache.background.recycle();
				BitmapCache.background = null;
			}
		} catch (Exception e) {}
		// The history and caches of all three web views are cleared before the activity goes.
		webViewLeft.clearHistory();
		webViewRight.clearHistory();
		webViewLeft.clearCache(true);
		webViewRight.clearCache(true);
		fixedPageWebView.clearHistory();
		fixedPageWebView.clearCache(true);
		DeviceUtils.deleteFilesRecursively(context, null);
	}

	public void showPageImages(int pageNumber) {
		int indexToJumpTo = pageNumber;
		// A DEFAULT book with no page items clears both preview images; otherwise the spread index
		// is (pageNumber + 1) / 2.
		if (AppConfig2.resourceLoader == ResourceLoader.DEFAULT && pageItems.size() == 0) {
			preloadImageLeft.setImageBitmap(null);
			preloadImageRight.setImageBitmap(null);
		}
		else {
			int totalPage = webViewLeft.getSpineSize();
			int logicalPageNum2 = (indexToJumpTo + 1) / 2;
			// Page 0 stands alone on the right, with the left preview cleared.
			if (indexToJumpTo == 0) {
				preloadImageLeft.setImageBitmap(null);
				Bitmap image2 = null;
				try {
					if (AppConfig2.resourceLoader == ResourceLoader.DEFAULT) {
						image2 = BitmapFactory.decodeFile(((PageItem) pageItems.get(0)).path2);
					}
					else {
						image2 = loadPageBitmap(indexToJumpTo);
					}
					preloadImageRight.setImageBitmap(image2);
				} catch (OutOfMemoryError e) {
					preloadImageRight.setImageBitmap(null);
				} catch (Exception e) {
					preloadImageRight.setImageBitmap(null);
				}
			}
			else if ((indexToJumpTo + 1) >= totalPage) {
				Bitmap image1 = null;
				try {
					if (AppConfig2.resourceLoader == ResourceLoader.DEFAULT) {
						image1 = BitmapFactory.decodeFile(((PageItem) pageItems.get(logicalPageNum2)).path1);
					}
					else {
						image1 = loadPageBitmap(indexToJumpTo);
					}
					preloadImageLeft.setImageBitmap(image1);
				} catch (OutOfMemoryError e) {
					preloadImageLeft.setImageBitmap(null);
				} catch (Exception e) {
					preloadImageLeft.setImageBitmap(null);
				}
				preloadImageRight.setImageBitmap(null);
			}
			else {
				Bitmap image1 = null;
				try {
					if (AppConfig2.resourceLoader == ResourceLoader.DEFAULT) {
						image1 = BitmapFactory.decodeFile(((PageItem) pageItems.get(logicalPageNum2)).path1);
					}
					else {
						image1 = loadPageBitmap(indexToJumpTo);
					}
					preloadImageLeft.setImageBitmap(image1);
				} catch (OutOfMemoryError e) {
					preloadImageLeft.setImageBitmap(null);
				} catch (Exception e) {
					preloadImageLeft.setImageBitmap(null);
				}
				Bitmap image2 = null;
				try {
					if (AppConfig2.resourceLoader == ResourceLoader.DEFAULT) {
						image2 = BitmapFactory.decodeFile(((PageItem) pageItems.get(logicalPageNum2)).path2);
					}
					else {
						image2 = loadPageBitmap(indexToJumpTo + 1);
					}
					preloadImageRight.setImageBitmap(image2);
				} catch (OutOfMemoryError e) {
					preloadImageRight.setImageBitmap(null);
				} catch (Exception e) {
					preloadImageRight.setImageBitmap(null);
				}
			}
		}
	}

	void sendFixedPageBroadcast(String isActive) {
		// Sends the fixed-page action only when the argument is empty; this activity's own
		// receiver is registered for that action.
		if (isActive.equals("")) {
			Intent intent = new Intent();
			intent.setAction("fixed_page");
			sendBroadcast(intent);
		}
	}

	/**
	 * Click handler for a thumbnail whose first page exists; the view's tag is the position in
	 * pageItems, and the jump goes to that item's first page.
	 */
	private class TagModeOneClickListener implements View.OnClickListener {
		FixedLayoutBook reader;

		public TagModeOneClickListener(FixedLayoutBook reader) {
			this.reader = reader;
		}

		@Override
		public void onClick(View v) {
			int pageIndex = (Integer)v.getTag();
			reader.jumpToThumbnail(pageIndex, 1);
		}
	}

	/**
	 * Click handler for a thumbnail that only has a second page; it jumps to that item's second
	 * page using the position stored in the tag.
	 */
	private class TagModeTwoClickListener implements View.OnClickListener {
		FixedLayoutBook reader;

		public TagModeTwoClickListener(FixedLayoutBook reader) {
			this.reader = reader;
		}

		@Override
		public void onClick(View v) {
			int pageIndex = (Integer)v.getTag();
			reader.jumpToThumbnail(pageIndex, 2);
		}
	}

	void jumpToThumbnail(int itemIndex, int side) {
		// Side 1 takes the item's first page and side 2 its second; the page is normalised to the
		// left of its spread, and the spread is only reloaded when the index changed.
		PageItem item = (PageItem) pageItems.get(itemIndex);
		int pageIndex = side == 1 ? item.index1 : side == 2 ? item.index2 : -1;
		int prevSpineIndex = bookInfo.spineIndex;
		bookInfo.spineIndex = toOddPageIndex(pageIndex);
		if (prevSpineIndex != bookInfo.spineIndex) {
			refreshPages();
		}
	}

	private void animateAdjustBar(boolean makeVisible) {
		// Showing waits 300 ms and hiding 50 ms before LayoutHeightRunnable resizes the bookmark
		// spacer.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) adjustBookMarkOn.getLayoutParams();
		int delay = makeVisible == true ? 300 : 50;
		new Handler().postDelayed(new LayoutHeightRunnable(this, makeVisible, layoutParams), delay);
	}

	private void readIntentExtras() {
		Intent intent = getIntent();
		// bookId is null when the launch intent lacks the extra; the status bar height and
		// bookshelf flag default to 0.
		bookId = intent.getStringExtra(INTENT_BOOK_ID);
		statusBarHeight = intent.getIntExtra(INTENT_STATUS_BAR_HEIGHT, 0);
		calledFromBookshelf = intent.getIntExtra("called_from_bookshelf", 0);
		// AppConfig2.resourceLoader is static and read by most loading paths, so it must be set before the
		// views and pages load.
		AppConfig2.resourceLoader = (ResourceLoader) intent.getSerializableExtra("intent_epub_source_type");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A TOC result closes the menus; only an OK result with the click flag moves the page,
		// normalised to the left page, and message 3 is sent after 50 ms only when the spread
		// changed.
		switch (requestCode) {
		case REQUEST_CODE_TOC:
			hideMenus();
			if (resultCode == Activity.RESULT_OK) {
				int prevSpineIndex = bookInfo.spineIndex;
				final Boolean isOpenSpine = data.getBooleanExtra(INTENT_TOC_LIST_CLICK, false);
				if (isOpenSpine) {
					bookInfo.spineIndex = toOddPageIndex(data.getIntExtra(INTENT_NOW_SPINE_INDEX, 0));
					if (prevSpineIndex != bookInfo.spineIndex) {
						mHandler.sendEmptyMessageDelayed(3, 50);
					}
				}
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back leaves the book the same way as the home button.
		finishWithResult(false, 0, true);
	}

	@Override
	public void onClick(View v) {
		// Dispatches the toolbar buttons registered in initViews to their handlers by view id.
		int id = v.getId();
		if (id == R.id.top_menu_home) {
			closeBook();
		}
		else if (id == R.id.top_menu_list) {
			openTocList(true, 0);
		}
		else if (id == R.id.top_menu_smil_play) {
			toggleSmilPlay();
		}
		else if (id == R.id.top_menu_smil_play_next) {
			toggleSmilPlayNext();
		}
		else if (id == R.id.top_menu_smil) {
			showVolumeControl();
		}
		else if (id == R.id.top_menu_book_mark_off) {
			onBookMarkOff();
		}
		else if (id == R.id.top_menu_book_mark_on) {
			onBookMarkOn();
		}
	}

	private void showMenus(boolean populateNavi) {
		// Returns at once when the menus are already shown, so repeated calls do not restart the
		// animations.
		if (menuShown) {
			return;
		}
		// Host-synced readers show only the host's note panel; otherwise the own bar, bookmark
		// button and top panel are shown, and the page strip only when populateNavi is true.
		if (AppConfig2.syncEnabled && SyncRegistry.noteSyncer != null) {
			setImmersiveMode(true);
			SyncRegistry.noteSyncer.setVisible(true);
			menuShown = true;
		}
		else {
			setImmersiveMode(true);
			animateAdjustBar(true);
			if (populateNavi) {
				showPageMoveMenu();
			}
			if (toolbarMode == 1) {
				setBookMarkButtonVisible(false);
			}
			else {
				setBookMarkButtonVisible(true);
			}
			Animation animation = AnimationUtils.loadAnimation(context, R.anim.pump_bottom);
			topPanelMenu.startAnimation(animation);
			topPanelMenu.setVisibility(View.VISIBLE);
			if (toolbarMode == 1) {
				showBookMarkMenu();
			}
			menuShown = true;
		}
	}

	private void setImmersiveMode(boolean visible) {
		// Skipped for one device brand; true clears fullscreen and shows the system bars, false
		// sets fullscreen with low-profile bars.
		if (Build.BRAND.equals("Jide")) {
			return;
		}
		final Window window = getWindow();
		final WindowManager.LayoutParams attrs = window.getAttributes();
		if (visible) {
			attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			contentsLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		}
		else {
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			contentsLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
		window.setAttributes(attrs);
	}

	/**
	 * Handle options.
	 * @param action, id
	 */
	final void handleMenuAction(int action, String id) {
		// Every action first dismisses dialogs and pauses media and clears the caches in both
		// views.
		dismissDialogs();
		webViewLeft.pauseMedia();
		webViewRight.pauseMedia();
		webViewLeft.clearCache(true);
		webViewRight.clearCache(true);
		switch (action) {
		case MENU_ACTION_CLOSE: {
			// If the TOC list is the top activity of one of up to 10 running tasks, it is told by
			// broadcast to finish before the book closes.
			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(10);
			for (int i = 0; i < tasks.size(); i++) {
				if (tasks.get(i).topActivity.getClassName().equals("com.calrovio.epub.reader.epub.FixedTocList")) {
					Intent intent = new Intent();
					intent.setAction("fixed_toc_finish");
					sendBroadcast(intent);
					break;
				}
			}
			finishWithResult(false, 0, true);
			break;
		}
		case MENU_ACTION_BOOKMARK_ON:
			updateTopPanelHeight();
			break;
		case MENU_ACTION_SPINE: {
			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(10);
			for (int i = 0; i < tasks.size(); i++) {
				if (tasks.get(i).topActivity.getClassName().equals("com.calrovio.epub.reader.epub.FixedTocList")) {
					Intent intent = new Intent();
					intent.setAction("fixed_toc_finish");
					sendBroadcast(intent);
					break;
				}
			}
			// The id is an href: parent-directory prefixes and the fragment are stripped, the
			// spine index is looked up, and the jump reuses the TOC result path through
			// onActivityResult.
			String path = ReaderUtil.stripFragment(id.replace("../", ""));
			int spine_index = spineDao.getSpineIndex(bookInfo, path);
			Intent goPage = new Intent();
			goPage.putExtra(INTENT_TOC_LIST_CLICK, true);
			goPage.putExtra(INTENT_NOW_SPINE_INDEX, spine_index);
			onActivityResult(REQUEST_CODE_TOC, Activity.RESULT_OK, goPage);
			break;
		}
		case MENU_ACTION_MOVE_PAGE: {
			// The id is a 1-based page number clamped to the count: with 20 pages, "25" becomes
			// "20" and then index 19; a value of 0 gives -1 and is ignored.
			int pageCount = spineDao.countSpineItems(bookInfo);
			int toIndex = ReaderUtil.parseIntOrZero(id);
			if (toIndex > pageCount) {
				id = "" + pageCount;
			}
			int spineIndex = ReaderUtil.parseIntOrZero(id) - 1;
			if (spineIndex >= 0) {
				int prevSpineIndex = bookInfo.spineIndex;
				bookInfo.spineIndex = toOddPageIndex(spineIndex);
				if (prevSpineIndex != bookInfo.spineIndex) {
					mHandler.sendEmptyMessageDelayed(3, 50);
				}
			}
			break;
		}
		case MENU_ACTION_AUTHORING_CLICK: {
			// A screenshot of the window is written as a timestamped PNG in the authoring cache,
			// and write failures are ignored. Its path and the id are then broadcast with this
			// action code.
			String authoring_cache_path = FileUtil.getExternalStoragePath() + "/" + AppConfig2.bookFolder + "/.authoring_cache";
			FileUtil.createMediaDirectory(authoring_cache_path);
			String screen_path = authoring_cache_path + "/screen" + ReaderUtil.currentTimestampUtc();
			try {
				View view = getWindow().getDecorView().getRootView();
				view.setDrawingCacheEnabled(true);
				Bitmap bmp = view.getDrawingCache();
				FileOutputStream fos = new FileOutputStream(screen_path);
				bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
			} catch (Exception e) {
			}
			Intent intent_sdkium_callback = new Intent();
			intent_sdkium_callback.setAction("authoring_tool");
			intent_sdkium_callback.putExtra("br_authoring_command", MENU_ACTION_AUTHORING_CLICK);
			intent_sdkium_callback.putExtra("br_screen_id", id);
			intent_sdkium_callback.putExtra("br_screen_path", screen_path);
			sendBroadcast(intent_sdkium_callback);
			break;
		}
		case MENU_ACTION_SHOW_HIDE_BAR:
			toggleMenus();
			break;
		case MENU_ACTION_CURRENT_PAGE: {
			// Moves to page 0, and posts the reload only when the spread changed.
			int prevSpineIndex = bookInfo.spineIndex;
			bookInfo.spineIndex = toOddPageIndex(0);
			if (prevSpineIndex != bookInfo.spineIndex) {
				mHandler.sendEmptyMessageDelayed(3, 50);
			}
			break;
		}
		case MENU_ACTION_LAST_PAGE: {
			// The last index is normalised to its spread: 20 pages give 19, which maps to 19, and
			// 21 pages give 20, which maps to 19.
			int pageCount = spineDao.countSpineItems(bookInfo);
			if (pageCount > 0) {
				pageCount = pageCount - 1;
				int prevSpineIndex = bookInfo.spineIndex;
				bookInfo.spineIndex = toOddPageIndex(pageCount);
				if (prevSpineIndex != bookInfo.spineIndex) {
					mHandler.sendEmptyMessageDelayed(3, 50);
				}
			}
			break;
		}
		case MENU_ACTION_ZOOM_IN:
			zoomView.zoomPage(1);
			break;
		case MENU_ACTION_ZOOM_OUT:
			zoomView.zoomPage(2);
			break;
		case MENU_ACTION_PLAY_BOOK_SYNC:
		case MENU_ACTION_PAUSE_BOOK_SYNC: {
			// If the TOC list is on top showing the other kind, it is switched by broadcast: play
			// with last button 1 switches to kind 2, pause with last button 2 switches to kind 1.
			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(10);
			/* is the TOC list already on top? */
			boolean isForeground = false;
			for (int i = 0; i < tasks.size(); i++) {
				if (tasks.get(i).topActivity.getClassName().equals("com.calrovio.epub.reader.epub.FixedTocList")) {
					isForeground = true;
					break;
				}
			}
			int prevOpen = PreferenceStore.getTocLastButtonClick(context);
			if (isForeground) {
				if (action == MENU_ACTION_PLAY_BOOK_SYNC && prevOpen == 1) {
					Intent intent = new Intent();
					intent.setAction("fixed_toc_change");
					intent.putExtra("fixed_toc_kind", 2);
					sendBroadcast(intent);
					break;
				}
				else if (action == MENU_ACTION_PAUSE_BOOK_SYNC && prevOpen == 2) {
					Intent intent = new Intent();
					intent.setAction("fixed_toc_change");
					intent.putExtra("fixed_toc_kind", 1);
					sendBroadcast(intent);
					break;
				}
			}
			// Otherwise the button is recorded, and the TOC list is opened with 134 or 135, or
			// closed by broadcast if it was already on top.
			int temp = 0;
			if (action == MENU_ACTION_PLAY_BOOK_SYNC) {
				temp = 134;
				PreferenceStore.setTocLastButtonClick(context, 2);
			}
			else if (action == MENU_ACTION_PAUSE_BOOK_SYNC) {
				temp = 135;
				PreferenceStore.setTocLastButtonClick(context, 1);
			}
			if (!isForeground) {
				openTocList(true, temp);
			}
			else {
				Intent intent = new Intent();
				intent.setAction("fixed_toc_finish");
				sendBroadcast(intent);
			}
			break;
		}
		case MENU_ACTION_PLAY_MEDIA:
			// Play and stop only toggle play-next when its state differs, so repeated commands do
			// not flip it back.
			if (!smilPlayNextButton.isSelected()) {
				toggleSmilPlayNext();
			}
			break;
		case MENU_ACTION_STOP_MEDIA:
			if (smilPlayNextButton.isSelected()) {
				toggleSmilPlayNext();
			}
			break;
		case MENU_ACTION_DELETE:
			// Removes the book's database record and a fixed folder under the OPF directory, then
			// resizes the top panel and restarts the init thread.
			spineDao.deleteBook(bookInfo.bookId);
			FileUtil.deletePath(fixed_opf_dir + "/k01320cgiceestd71ebf2nd", true);
			updateTopPanelHeight();
			break;
		default:
			break;
		}
	}

	private void setBookMarkButtonVisible(boolean visible) {
		// Invisible rather than gone, so the button keeps its layout space, and it is made
		// unclickable while hidden.
		if (visible) {
			topMenuBookMarkOff.setClickable(true);
			topMenuBookMarkOff.setVisibility(View.VISIBLE);
		}
		else {
			topMenuBookMarkOff.setClickable(false);
			topMenuBookMarkOff.setVisibility(View.INVISIBLE);
		}
	}

	void setBookMarkVisible(boolean isVisible) {
		// Acts only while the bookmark menu is visible; the argument only chooses whether the
		// shrink animation plays.
		if (topBookMarkOnMenu.getVisibility() == View.VISIBLE) {
			setBookMarkButtonVisible(true);
			if (isVisible) {
				Animation animation = AnimationUtils.loadAnimation(context, R.anim.shrink_from_bottomleft_to_topright);
				topBookMarkOnMenu.startAnimation(animation);
			}
			topBookMarkOnMenu.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		final float zx = DeviceUtils.pxToDp(event.getX(), context) / DeviceUtils.pxToDp(webViewLeft.getScale(), context);
		final float zy = DeviceUtils.pxToDp(event.getY(), context) / DeviceUtils.pxToDp(webViewLeft.getScale(), context);
		// Only move events are consumed, so taps still reach the views and drags on the contents
		// layout stop here.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			return false;
		case MotionEvent.ACTION_UP:
			return false;
		case MotionEvent.ACTION_MOVE:
			return true;
		}
		return false;
	}

	@Override
	public ArrayList getNavItems(NavItemType type) {
		// TOC and thumbnail lists are built for the 1-based left page; the bookmark list is
		// reloaded and kept for setNavItems; any other type returns null.
		ArrayList retValue = null;
		if (type == NavItemType.TOC) {
			int spineIndex = toOddPageIndex(bookInfo.spineIndex) + 1;
			retValue = ReaderBridge.loadPageList(context, tocList, bookInfo, spineIndex);
		}
		else if (type == NavItemType.THUMBNAIL) {
			int spineIndex = toOddPageIndex(bookInfo.spineIndex) + 1;
			retValue = ReaderBridge.loadSpineItems(context, spineItems, bookInfo, spineIndex);
		}
		else if (type == NavItemType.BOOKMARK) {
			bookmarkList = ReaderBridge.loadBookmarks(context, new ArrayList(), bookInfo);
			retValue = bookmarkList;
		}
		return retValue;
	}

	/**
	 * PlaybackListener: the host's bookmark toggle adds the spread's bookmark.
	 */
	@Override
	public void onPlay() {
		// The spread's bookmark is saved first; in synced bookmark mode the first stored bookmark
		// becomes a note annotation sent to the host, and the account listener is told the page is
		// marked.
		bookStore.saveBook(bookInfo);
		if (AppConfig2.syncEnabled && ReaderState.isBookmarkMode && SyncRegistry.syncTarget != null) {
			BookmarkItem item = takeNextSmilItem();
			if (item != null) {
				int leftPageIndex = getLeftPageIndex(bookInfo.spineIndex);
				int rightPageIndex = getRightPageIndex(bookInfo.spineIndex);
				String opfDir = webViewLeft.opfDir;
				if (leftPageIndex == -1) {
					opfDir = webViewRight.opfDir;
				}
				String cfi = AnnotationCodec.formatAnnotationId(AnnotationCodec.strikeKind, leftPageIndex, rightPageIndex, webViewLeft.currentCfi, webViewLeft.cfiOffset, webViewLeft.cfiNode, webViewLeft.cfiIndex, opfDir);
				RemoteNote annotation = new RemoteNote(cfi, item.tocText, "", "");
				SyncRegistry.syncTarget.addNoteObserver(annotation);
				if (SyncRegistry.accountSyncer != null) {
					SyncRegistry.accountSyncer.onItemSelected(true, PageSide.SINGLE);
				}
			}
		}
	}

	public void stopMediaAndSeek(int mode) {
		// The argument is a direction, passed on unchanged to goToPageIndex.
		goToPageIndex(mode);
	}

	@Override
	public void setSelection(int mode, int type, int value) {
		// Clears the event block set by setMediaSource.
		ignoreEvents = false;
	}

	@Override
	public void setMediaSource(int mode, String id) {
		// "true" blocks zoom, scroll and SMIL tap callbacks until a later call clears the flag.
		if (id.equals("true")) {
			ignoreEvents = true;
		}
		else {
			ignoreEvents = false;
		}
	}

	@Override
	public void setMediaPlayback(int id1, String id2, float currentTime,
			int duration, boolean ended) {
		// Code 1 shows the text as the page label unless a host highlight listener in synced
		// bookmark mode handles page numbers; code 17 closes the book with reload mode 1.
		if (id1 == 1) {
			if (!AppConfig2.syncEnabled || !ReaderState.isBookmarkMode || SyncRegistry.highlightSyncer == null) {
				pageNaviPageNumber.setText(id2);
			}
		}
		else if (id1 == 17) {
			finishWithResult(false, 1, true);
		}
	}

	@Override
	public void setMediaAttribute(int mode, String name, String value) {
	}

	@Override
	public void openBook(Activity activity, int libId, int rid) {
	}

	@Override
	public void showCustomView(FrameLayout customView) {
	}

	@Override
	public void setNavItems(NavItemType type, int id) {
		// Builds the same intent a TOC result carries: TOC entries give their spine index,
		// thumbnails use the id directly, bookmarks use endOffset minus 1, and onActivityResult
		// then normalises and jumps.
		Intent intent = new Intent();
		intent.putExtra(INTENT_TOC_LIST_CLICK, true);
		if (type == NavItemType.TOC) {
			intent.putExtra(INTENT_NOW_SPINE_INDEX, ((TocEntry) tocList.get(id)).spineIndex);
		}
		else if (type == NavItemType.THUMBNAIL) {
			intent.putExtra(INTENT_NOW_SPINE_INDEX, id);
		}
		else if (type == NavItemType.BOOKMARK) {
			intent.putExtra(INTENT_NOW_SPINE_INDEX, ((BookmarkRecord) bookmarkList.get(id)).endOffset - 1);
		}
		onActivityResult(REQUEST_CODE_TOC, Activity.RESULT_OK, intent);
	}

	@Override
	public void setupViews(RenderSettings bookData, ReaderConfig userInfo, DisplaySettings annotationConfig,
			ReaderTheme config, NoteCallback errorListener, PageViewClasses options) {
		// Switches the reader into host-synced mode and stores the host's settings and listeners
		// statically; initViews reads the flag, so it only changes which widgets are built if it
		// runs first.
		AppConfig2.syncEnabled = true;
		ReaderSession.setReaderInfo(bookData);
		ConfigHolder.setConfig(config);
		ContentListenerHolder.setListener(errorListener);
		ReaderApi.applyThemeSettings(options);
		ReaderSession.setReaderConfig(annotationConfig);
	}

	@Override
	public void handle(ItemSelectListener listener) {
		// Each handle overload stores the listener in a static slot, replacing any earlier one;
		// some overloads keep nothing.
		SyncRegistry.accountSyncer = listener;
	}

	@Override
	public void handle(HighlightListener listener) {
		SyncRegistry.highlightSyncer = listener;
	}

	@Override
	public void handle(PageChangeListener listener) {
		SyncRegistry.spineSyncer = listener;
	}

	@Override
	public void handle(ReaderController listener) {
	}

	@Override
	public void handle(SettingsListener listener) {
		SyncRegistry.documentSyncer = listener;
	}

	@Override
	public void handle(DrawListener listener) {
	}

	@Override
	public void handle(VisibilityListener listener) {
		SyncRegistry.noteSyncer = listener;
	}

	@Override
	public void handle(PageFilter listener) {
		MessageHolder.setListener(listener);
	}

	@Override
	public void handle(TouchListener listener) {
	}

	@Override
	public void handle(ImageWriter listener) {
		SyncRegistry.readingSyncer = listener;
	}

	@Override
	public void handle(SeekBarListener listener) {
		SyncRegistry.chapterSyncer = listener;
	}

	@Override
	public void handle(SelectionListener listener) {
	}

	@Override
	public void handle(ZoomListener listener) {
	}

	@Override
	public void handle(ObserverRegistry listener) {
		SyncRegistry.syncTarget = listener;
	}

	@Override
	public void handle(LayoutListener listener) {
		SyncRegistry.settingSyncer = listener;
	}

	@Override
	public void openLink(String url) {
		// A link with no http or https part is handled by scheme: mail and phone links open a
		// viewer, a store-book scheme is rewritten to http, PDFs open in a PDF viewer when their
		// path resolves, and file links are resolved against the OPF directory.
		if (url.indexOf("http://") < 0 && url.indexOf("https://") < 0) {
			if (url.indexOf("mailto:") >= 0) {
				Uri uri = Uri.parse(url);
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
			else if (url.indexOf("tel:") >= 0) {
				Uri uri = Uri.parse(url);
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
			else if (url.indexOf("itms-books://") >= 0) {
				Uri uri = Uri.parse(url.replace("itms-books:", "http:"));
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
			else if (url.indexOf(".pdf") >= 0) {
				String pdfPath = FileUtil.resolveSdcardPath(context, url, fixed_opf_dir);
				if (!pdfPath.equals("")) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(new File(pdfPath)), "application/pdf");
					startActivity(intent);
				}
			}
			else if (url.indexOf("file://") >= 0) {
				String filePath = ReaderUtil.relativePathAfter(url, fixed_opf_dir);
				if (!filePath.equals("")) {
					String srcFile = ReaderUtil.stripFragment(filePath);
					ReaderUtil.extractFragment(filePath);
					// A file link to a page of this book jumps to its spread; any other file opens
					// in the popup viewer, closing the menus.
					int spineIndex = spineDao.getSpineIndex(bookInfo, srcFile);
					if (spineIndex >= 0) {
						int prevSpineIndex = bookInfo.spineIndex;
						bookInfo.spineIndex = toOddPageIndex(spineIndex);
						if (prevSpineIndex != bookInfo.spineIndex) {
							refreshPages();
						}
					}
					else {
						Intent intent = new Intent(context, EPubViewerPopup.class);
						intent.putExtra(INTENT_NOW_SETTINGS, bookInfo);
						intent.putExtra("intent_opf_dir", fixed_opf_dir);
						intent.putExtra("intent_src_file", srcFile);
						intent.putExtra("intent_url", url);
						startActivity(intent);
						overridePendingTransition(0, 0);
						hideMenus();
					}
				}
			}
		}
		else {
			// Web links open in an external viewer.
			Uri uri = Uri.parse(url);
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
	}

	@Override
	public void replaceText(String type, String path) {
		// Audio and video paths open in an external player with a matching MIME wildcard; images
		// and other types are ignored.
		if (!type.equals("img")) {
			if (type.equals("audio")) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(FileUtil.parseUri(path), "audio/*");
				startActivity(intent);
			}
			else if (type.equals("video")) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(FileUtil.parseUri(path), "video/*");
				startActivity(intent);
			}
		}
	}

	@Override
	public void onBookLoaded(ArrayList bookmarks, ArrayList notes, ArrayList highlights, String currentItem) {
		// Host highlights are synced into local notes; a current-item record sets the page and
		// posts message 1, otherwise only the bookmark state is refreshed.
		if (highlights != null) {
			ReaderBridge.syncNotes(context, bookInfo, highlights);
		}
		if (currentItem != null && currentItem.length() > 0) {
			ReaderGlobals.sharedReaderData = AnnotationCodec.parseAnnotationRecord(AnnotationCodec.noteKind, currentItem);
			bookInfo.spineIndex = ReaderGlobals.sharedReaderData.spineIndex;
			ReaderGlobals.sharedReaderData.reset();
			mHandler.sendEmptyMessage(1);
		}
		else {
			updateBookMarkState();
		}
	}

	@Override
	public void setAutoHide(boolean autoHide) {
	}

	@Override
	public void previousPage() {
		// Turns back one spread through the direction code 1.
		goToPageIndex(1);
	}

	@Override
	public void clearSelection() {
		ignoreEvents = false;
	}

	@Override
	public boolean handleTouch(FileSource fileSource, ResourceProvider resourceProvider, ResourceWriter resourceWriter) {
		// Only the EPUB callback loader opens the host stream; on success the host reader and
		// writer are registered and true is returned.
		boolean opened = false;
		if (AppConfig2.resourceLoader == ResourceLoader.EPUB_CALLBACK) {
			epubSource = new FileStream(fileSource);
			if (InternalEPubDataProvider.getInstance().openEpub(epubSource)) {
				SyncRegistry.bookSyncer = resourceProvider;
				SyncRegistry.progressSyncer = resourceWriter;
				opened = true;
			}
		}
		return opened;
	}

	@Override
	public String getScriptValue(String key) {
		// Returns the fallback for the reference whose href equals key, or "" when there is none
		// or metadata has not been loaded.
		String value = "";
		if (metadataList != null) {
			int size = metadataList.size();
			for (int i = 0; i < size; i++) {
				if (((Reference) metadataList.get(i)).href.equals(key)) {
					return ((Reference) metadataList.get(i)).fallback;
				}
			}
			return "";
		}
		return value;
	}

	@Override
	public void onPausePlayback() {
		// Mirror of onPlay: the annotation for the first bookmark is removed from the host, then
		// the page pair is stored and the bookmark state reported.
		if (AppConfig2.syncEnabled && ReaderState.isBookmarkMode && SyncRegistry.syncTarget != null) {
			BookmarkItem item = takeNextSmilItem();
			if (item != null) {
				int leftPageIndex = getLeftPageIndex(bookInfo.spineIndex);
				int rightPageIndex = getRightPageIndex(bookInfo.spineIndex);
				String opfDir = webViewLeft.opfDir;
				if (leftPageIndex == -1) {
					opfDir = webViewRight.opfDir;
				}
				String cfi = AnnotationCodec.formatAnnotationId(AnnotationCodec.strikeKind, leftPageIndex, rightPageIndex, webViewLeft.currentCfi, webViewLeft.cfiOffset, webViewLeft.cfiNode, webViewLeft.cfiIndex, opfDir);
				RemoteNote annotation = new RemoteNote(cfi, item.tocText, "", "");
				SyncRegistry.syncTarget.removeNoteObserver(annotation);
			}
		}
		bookStore.updatePage(bookInfo, toOddPageIndex(bookInfo.spineIndex), toEvenPageIndex(bookInfo.spineIndex));
		updateBookMarkState();
	}

	@Override
	public void setHighlight(int mode, int type, int value) {
		ignoreEvents = false;
	}

	@Override
	public void removeMedia(int mode, String name) {
		// Outside an event block, "true" disables zoom and "false" enables it; other values change
		// nothing.
		if (!ignoreEvents) {
			if (name.equals("true")) {
				zoomView.zoomEnabled = false;
			}
			else if (name.equals("false")) {
				zoomView.zoomEnabled = true;
			}
		}
	}

	@Override
	public void updateAttribute(int type, String value, String name) {
	}

	@Override
	public void setSkipEnabled(boolean fullScreen) {
	}

	@Override
	public void toggleMenu() {
		toggleMenus();
	}

	@Override
	public void onSeekProgress(int volume) {
		setVolume(volume);
	}

	@Override
	public void scrollToPosition(int left_or_right, int pagewidth_x, int horizontal) {
		// Forwards the scroll to the zoom view unless events are blocked.
		if (!ignoreEvents) {
			zoomView.scrollTo(left_or_right, pagewidth_x, horizontal);
		}
	}

	@Override
	public void removeElement(int type, String value) {
		if (ignoreEvents) {
		}
	}

	@Override
	public void playPrevious() {
	}

	/* both web views have finished loading the spread */
	@Override
	public void setPageNumber(int pageIndex) {
		// Runs once both views flag a reload: the zoom view is marked not ready, a reset is posted
		// after 90 ms, and the spread's SMIL fragments and state are rebuilt.
		if (webViewLeft.needsReload && webViewRight.needsReload) {
			zoomView.ready = false;
			new Handler().postDelayed(new FixedBookResetRunnable(this), 90);
			activeSmilIndex = -1;
			loadSmilFragments();
			resetSmilState();
			// Each view gets its native id, 0 left and 1 right, and event registration.
			jniCalrovioSetWebviewId(webViewLeft, 0);
			jniCalrovioSetWebviewId(webViewRight, 1);
			jniCalrovioRegistEventListener(webViewLeft);
			jniCalrovioRegistEventListener(webViewRight);
			webViewsReady = true;
			dismissDialogs();
			if (AppConfig2.syncEnabled && ReaderState.isBookmarkMode) {
				if (SyncRegistry.highlightSyncer != null) {
					int totalPageNum = webViewLeft.getSpineSize();
					int pageNum = toOddPageIndex(bookInfo.spineIndex) + 1;
					int pageNum2 = toEvenPageIndex(bookInfo.spineIndex) + 1;
					int leftPageIndex = getLeftPageIndex(bookInfo.spineIndex);
					int rightPageIndex = getRightPageIndex(bookInfo.spineIndex);
					String opfDir = webViewLeft.opfDir;
					if (leftPageIndex == -1) {
						opfDir = webViewRight.opfDir;
					}
					String cfi = AnnotationCodec.formatAnnotationId(AnnotationCodec.strikeKind, leftPageIndex, rightPageIndex, webViewLeft.currentCfi, webViewLeft.cfiOffset, webViewLeft.cfiNode, webViewLeft.cfiIndex, opfDir);
					// A single-page spread such as spine index 0 gives pages 1 and 1 and is
					// reported once; spine index 3 gives 4 and 5, reported as the left page with
					// the annotation id and the right with an empty one.
					if (pageNum == pageNum2) {
						SyncRegistry.highlightSyncer.onHighlight(pageNum2, totalPageNum, cfi);
					}
					else {
						SyncRegistry.highlightSyncer.onHighlight(pageNum, totalPageNum, cfi);
						SyncRegistry.highlightSyncer.onHighlight(pageNum2, totalPageNum, "");
					}
				}
				updateBookMarkState();
			}
			// A pending key turn carries on through message 10 after 100 ms unless the spread is
			// already at the end in that direction; the pending flag is cleared either way.
			if (zoomView.pageTurnPending) {
				int totalPageNum = webViewLeft.getSpineSize();
				boolean turnPage = true;
				if (bookInfo.spineIndex == 0 && zoomView.pendingDirection == 3) {
					zoomView.pageTurnPending = false;
					turnPage = false;
				}
				else if (bookInfo.spineIndex == totalPageNum - 1 || bookInfo.spineIndex == totalPageNum - 2) {
					if (zoomView.pendingDirection == 2) {
						zoomView.pageTurnPending = false;
						turnPage = false;
					}
				}
				if (turnPage) {
					Message message = mHandler.obtainMessage(10);
					mHandler.sendMessageDelayed(message, 100);
				}
			}
			zoomView.pageTurnPending = false;
		}
	}

	@Override
	public void setBookmark(int x, int y, int level) {
		// Zooms to the point and level unless events are blocked.
		if (!ignoreEvents) {
			zoomView.zoomTo(x, y, level);
		}
	}

	@Override
	public void setTitle2(int left_or_right, String id) {
		if (ignoreEvents) {
			return;
		}
		// Looks for the first fragment with this id on the spine index of the tapped side, left
		// for 0 and right otherwise, and posts message 11 with its position.
		int spine_index = left_or_right == 0 ? leftSmilIndex : rightSmilIndex;
		int size = smilFragments.size();
		for (int i = 0; i < size; i++) {
			if (((MediaFragment) smilFragments.get(i)).fragmentId.equals(id)
					&& ((MediaFragment) smilFragments.get(i)).spineIndex == spine_index) {
				Message message = mHandler.obtainMessage(11);
				message.arg1 = i;
				mHandler.sendMessage(message);
				return;
			}
		}
	}

	@Override
	public void nextPage() {
		// nextPage, stopPlayback and hide all go through toggleSmilPlayNext, so each flips
		// play-next playback instead of forcing a state.
		stopMediaOverlay();
	}

	@Override
	public void setVolume(int volume) {
		// The audio manager is fetched when missing; volume is set with no flags, so no system
		// volume UI appears.
		if (audioManager == null) {
			audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		}
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
	}

	@Override
	public void stopPlayback() {
		stopMediaOverlay();
	}

	@Override
	public void hide() {
		startMediaOverlay();
	}

	@Override
	public void showMenu() {
	}

	public void startZoom() {
		// Starts zoom mode only once, flags the zoom view and posts message 7.
		if (!zoomMode) {
			zoomMode = true;
			zoomView.zooming = true;
			Message message = mHandler.obtainMessage(7);
			mHandler.sendMessage(message);
		}
	}

	@Override
	public void selectPage(int value) {
	}

	public void endZoom() {
		// Ends zoom mode once, resetting the pending turn and zoom level and posting message 8; at
		// zoom step 2 the page turn is caught up and the zoom restored.
		if (zoomMode) {
			zoomMode = false;
			zoomView.pageTurnPending = false;
			zoomView.zoomLevel = 1;
			Message message = mHandler.obtainMessage(8);
			mHandler.sendMessage(message);
			zoomView.zooming = false;
			if (zoomView.zoomStep == 2) {
				updatePageTurn();
				zoomView.restoreZoom();
			}
		}
	}

	@Override
	public void selectChapter(int value) {
	}

	public void requestRefresh() {
		// Posts message 13 to the handler.
		mHandler.sendEmptyMessage(13);
	}

	@Override
	public void selectImage(int value) {
	}

	/**
	 * Page count is the left view's spine size.
	 */
	public int getPageCount() {
		return webViewLeft.getSpineSize();
	}

	@Override
	public Bitmap getThumbnail(int pageIndex) {
		// Same lookup as loadPageBitmap, but an index outside the spine list returns null instead
		// of reading.
		Bitmap image;
		if (spineItems != null && spineItems.size() != 0) {
			if (pageIndex >= 0 && pageIndex < spineItems.size()) {
				String folder = bookInfo.bookId;
				String fileName = ((SpineItem) spineItems.get(pageIndex)).href.replace('/', '_') + ".png";
				byte[] buffer = SyncRegistry.bookSyncer.readResourceInDir(folder, fileName);
				image = buffer == null ? null : BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
			}
			else {
				image = null;
			}
		}
		else {
			image = null;
		}
		return image;
	}

	public int getCurrentIndex() {
		return bookInfo.spineIndex;
	}

	@Override
	public Bitmap getPageImage(int pageIndex) {
		return null;
	}

	@Override
	public void hideCustomView() {
	}

	@Override
	public void onMenuDismissed() {
	}

	public void startMediaOverlay() {
		// Flips play-next playback, then reports PLAYING to the host in synced bookmark mode or to
		// the overlay menu otherwise.
		toggleSmilPlayNext();
		if (AppConfig2.syncEnabled && ReaderState.isBookmarkMode) {
			applyPlaybackState(PlaybackState.PLAYING);
		}
		else {
			mediaControl.updateForState(PlaybackState.PLAYING);
			mediaControl.startPlayback();
		}
		playState = PlaybackState.PLAYING;
	}

	public void stopMediaOverlay() {
		// Flips play-next playback, then reports STOPPED to the host or the overlay menu.
		toggleSmilPlayNext();
		if (AppConfig2.syncEnabled && ReaderState.isBookmarkMode) {
			applyPlaybackState(PlaybackState.STOPPED);
		}
		else {
			mediaControl.updateForState(PlaybackState.STOPPED);
		}
		playState = PlaybackState.STOPPED;
	}

	@Override
	public void togglePlay() {
	}

	@Override
	public void escapeMediaOverlay() {
	}

	@Override
	public boolean isControlEnabled() {
		return true;
	}

	public Activity getReaderActivity() {
		return this;
	}

	@Override
	public void playNext() {
	}

	@Override
	public FrameLayout getRootLayout() {
		return rootFrame;
	}

	@Override
	public SavedState getOptions() {
		// Rebuilt from the launch intent's library extras, with missing ints read as 0.
		SavedState data = new SavedState();
		Intent intent = getIntent();
		data.position = intent.getIntExtra("intent_extra_data_for_library_int1", 0);
		data.pageCount = intent.getIntExtra("intent_extra_data_for_library_int2", 0);
		data.lastHref = intent.getStringExtra("intent_extra_data_for_library_String1");
		data.superState = intent.getParcelableExtra("intent_extra_data_for_library_Parcelable1");
		return data;
	}

	@Override
	public void refresh() {
		// A refresh request closes the book through the same path as the home button.
		closeBook();
	}
}
