/*
 * Shows a fixed-layout EPUB one page at a time and hosts the page web view, zoom view, page-curl
 * view and ViewPager. onCreate reads the intent, fills the shared bitmap caches, builds the views
 * and then opens the book record, DAOs and orientation lock, in that order. onResume posts a
 * startup runnable, and loading continues on a background thread and through numbered messages to
 * the PageHandler. Swipes, keys, the contents list, authoring broadcasts and links all change
 * bookInfo.spineIndex and then post a handler message that redraws the page. The same class drives
 * SMIL media-overlay playback and, in library mode, stores host listeners in static SyncRegistry
 * fields that later code reads.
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
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calrovio.epub.lib.callbacks.DrawListener;
import com.calrovio.epub.lib.callbacks.FileSource;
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
import com.calrovio.epub.lib.callbacks.ResourceProvider;
import com.calrovio.epub.lib.callbacks.ResourceWriter;
import com.calrovio.epub.lib.callbacks.SeekBarListener;
import com.calrovio.epub.lib.callbacks.SelectionListener;
import com.calrovio.epub.lib.callbacks.SettingsListener;
import com.calrovio.epub.lib.callbacks.TouchListener;
import com.calrovio.epub.lib.callbacks.VisibilityListener;
import com.calrovio.epub.lib.callbacks.ZoomListener;
import com.calrovio.epub.lib.listeners.BookHost;
import com.calrovio.epub.lib.listeners.BookLoadListener;
import com.calrovio.epub.lib.listeners.EventHandler;
import com.calrovio.epub.lib.listeners.MenuControl;
import com.calrovio.epub.lib.listeners.PlaybackListener;
import com.calrovio.epub.lib.listeners.ReaderView;
import com.calrovio.epub.lib.stream.FileStream;
import com.calrovio.epub.lib.settings.BookmarkRecord;
import com.calrovio.epub.lib.settings.PageViewClasses;
import com.calrovio.epub.lib.settings.ReaderConfig;
import com.calrovio.epub.lib.settings.RemoteNote;
import com.calrovio.epub.lib.settings.RenderSettings;
import com.calrovio.epub.lib.settings.SavedState;
import com.calrovio.epub.lib.settings.DisplaySettings;
import com.calrovio.epub.lib.state.ReaderBridge;
import com.calrovio.epub.lib.state.ReaderGlobals;
import com.calrovio.epub.lib.state.ReaderSession;
import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.lib.state.ReaderApi;
import com.calrovio.epub.lib.state.SyncRegistry;
import com.calrovio.epub.lib.types.ResourceLoader;
import com.calrovio.epub.lib.types.NavItemType;
import com.calrovio.epub.lib.types.PageSide;
import com.calrovio.epub.lib.types.RenderMode;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.cache.BitmapCache;
import com.calrovio.epub.reader.bridge.MessageHolder;
import com.calrovio.epub.reader.bridge.ContentListenerHolder;
import com.calrovio.epub.reader.bridge.ConfigHolder;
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
import com.calrovio.epub.reader.model.PageItem;
import com.calrovio.epub.reader.model.Reference;
import com.calrovio.epub.reader.model.SpineItem;
import com.calrovio.epub.reader.model.SwipeDetector;
import com.calrovio.epub.reader.model.TocEntry;
import com.calrovio.epub.reader.opf.FallbackParser;
import com.calrovio.epub.reader.util.Alerts;
import com.calrovio.epub.reader.util.AnnotationCodec;
import com.calrovio.epub.reader.util.DevBuildNotice;
import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.InternalEPubDataProvider;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the reader's callback interfaces, so the web views, zoom view, overlay menu and
 * embedding host all call back into this one activity.
 */
public class FixedLayoutBookOnePage extends BaseActivity 
	implements View.OnClickListener, View.OnTouchListener, 
	BookHost, BookLoadListener, EventHandler, MenuControl,
	PlaybackListener, ReaderView,
	ReaderControl, FixedWebViewCallback
{
	/**
	 * Curl view whose page index is derived from the spine index as (spineIndex + 1) / 2 + 1, so
	 * spine 0 maps to 1, spines 1 and 2 map to 2, and spine 3 maps to 3.
	 */
	FixedLayout_CurlView curlView;
	/**
	 * Set on the first resume so the startup runnable is posted only once.
	 */
	private boolean resumed = false;
	private String bookId = "";
	/**
	 * Taken from the intent extra and compared with the panel's on-screen y to size the top
	 * spacer.
	 */
	private int statusBarHeight = 0;
	/**
	 * statusBarHeight minus the panel's screen y, clamped so it is never negative.
	 */
	int topPanelHeight = 0;
	private LinearLayout adjustTopPanelMenu = null;
	LinearLayout adjustBookMarkOn = null;
	LinearLayout contentsLayout = null;
	private LinearLayout topPanelMenu = null;
	private LinearLayout topMenuHome = null;
	private LinearLayout topMenuList = null;
	Button smilPlayButton = null;
	Button smilPlayNextButton = null;
	private Button smilButton = null;
	private LinearLayout bookMarkOffMenu = null;
	private LinearLayout bookMarkOnMenu = null;
	private LinearLayout topMenuBookMarkOn = null;
	private LinearLayout pageMoveMenu = null;
	private HorizontalScrollView pageNaviScroll = null;
	private LinearLayout pageNaviImageList = null;
	private TextView pageNaviPageNumber = null;
	private LayoutInflater layoutInflater = null;
	private FixedPageWebView fixedPageWebView = null;
	public FixedZoomViewOnePage zoomView = null;
	public FixedWebView leftWebView = null;
	ImageView leftPreloadImage = null;
	SpineDao spineDao = null;
	private SmilDao smilDao = null;
	BookStore2 bookmarkStore = null;
	private AbstractBookIndexDao spineReader = null;
	BookInfo bookInfo = new BookInfo();
	SwipeDetector swipeDetector = new SwipeDetector();
	/**
	 * SMIL par fragments of the current page; list positions are the fragmentIndex values passed
	 * between the playback methods.
	 */
	ArrayList mediaFragments = new ArrayList<>();
	/**
	 * Thumbnail items that each hold two pages (path1 and index1, path2 and index2); a strip
	 * position p selects item p / 2, and p % 2 selects the side.
	 */
	ArrayList pageItems = new ArrayList<>();
	/**
	 * Spine index treated as side 0 by setTitle2 and the one whose fragments are highlighted in
	 * applySmilMapping.
	 */
	int currentSmilIndex = -1;
	/**
	 * Spine index treated as the other side; a fragment on this spine clears the highlight instead
	 * of setting it.
	 */
	int lastSmilIndex = -1;
	/**
	 * Last spine seen by updateZoomState; -1 until initSmilState seeds it from bookInfo.
	 */
	private int lastSpineIndex = -1;
	/**
	 * Page last pushed to the zoom view by setZoomPage or applySmilMapping; -1 forces the next
	 * page to count as new.
	 */
	private int smilPageIndex = -1;
	/**
	 * Recreated for each audio fragment in playSmilPar; the previous instance is released before
	 * it is replaced.
	 */
	MediaPlayer mediaPlayer = new MediaPlayer();
	boolean smilPlaying = false;
	int bookmarkCount = 0;
	boolean smilInterrupted = false;
	private String fixed_opf_dir = "";
	AudioManager audioManager = null;
	private int[] back_cover_padding_dp = { 0, 0 };
	ViewPager viewPager = null;
	public FrameLayout fullscreenFrame = null;
	protected PowerManager.WakeLock wakeLock = null;
	/**
	 * Defaults to 60000 ms, is replaced by the system screen-off timeout, and serves as the delay
	 * of message 1283; onStop zeroes it for a moment.
	 */
	private int screenOffTimeout = 60 * 1000;
	/**
	 * Becomes 1 when playback is started from a button; stopSmilPlayback posts message 1283 for
	 * state 1 only while it is above zero.
	 */
	private int smilStep = 0;
	int thumbnail_width = 0;
	int thumbnail_height = 0;
	/**
	 * True when the device rotation did not match the orientation the book asks for; onResume then
	 * skips the startup runnable.
	 */
	private boolean orientationMismatch = false;
	/**
	 * Raised before a ViewPager page change driven by code rather than by the user.
	 */
	boolean pageChangePending = false;
	/** Direction of the pager turn in progress: 0 forward, 1 back (Next/PreviousPageRunnable). */
	int pageDirection = 0;
	/**
	 * Cleared when pages must be rendered through the web view because stored page images are
	 * incomplete.
	 */
	boolean useViewPager = false;
	private int calledFromBookshelf = 0;
	ImagePagerAdapter pagerAdapter = null;
	private boolean menuVisible = false;
	/**
	 * Null means the spine list has not been read yet; both loadPageData and loadPageThumbnails
	 * test for null before reading it.
	 */
	ArrayList spineList = null;
	/**
	 * True once every spine page has a stored PNG; it stops further rendering in
	 * loadPageBitmapAsync.
	 */
	private boolean thumbnailsCached = false;
	public int clickCount = 0;
	public boolean zoomActive = false;
	/**
	 * Cleared on the first reload in setPageNumber, which is the only time that method positions
	 * the ViewPager.
	 */
	private boolean firstRun = true;
	boolean webViewReady = false;
	boolean settingsUpdating = false;
	/**
	 * True while the web view has claimed the current touch; the touch-forwarding callbacks do
	 * nothing while it is set.
	 */
	boolean webTouchHandled = false;
	/**
	 * Receives the numbered messages posted here (1, 2, 3, 6, 7, 8, 10, 11 and 1283); PageHandler
	 * decides what each one does.
	 */
	public final Handler handler = new PageHandler(this);
	/**
	 * Registered in initReader for two broadcast actions and unregistered in onDestroy.
	 */
	BroadcastReceiver receiver = new PageRefreshReceiver(this);
	int pendingCount = 0;
	/** Curl page count: half the spine plus the blank front and back pages (CurlPageProvider2). */
	int curlPageCount = 0;
	private MediaOverlayMenu mediaOverlayMenu = null;
	private PlaybackState playbackState = PlaybackState.STOPPED;
	/**
	 * Href-to-fallback pairs from the OPF, filled by loadReferences and searched by
	 * getScriptValue.
	 */
	private ArrayList references = null;
	private FileStream fileStream = null;
	ArrayList tocEntries = new ArrayList<>();
	ArrayList bookmarkRecords = new ArrayList<>();
	/**
	 * This layout is only holding the HTML5 video view.
	 */
	private RelativeLayout videoFullscreenLayout = null;
	/**
	 * This view holds the HTML5 video content.
	 */
	private FrameLayout fullscreenView = null;

	static {
		// The jni methods below need this native library, so it is loaded when the class loads,
		// before any instance exists.
		System.loadLibrary("gitdenepub");
	}
	
	/**
	 * Finds or creates every menu view and wires click and touch handling to this activity; it
	 * needs setContentView and the resource loader to be set first, as onCreate does.
	 */
	private void initViews() {
		// Lets the content lay out under the system bars.
		getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, 
			WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		// Volume keys adjust the music stream, except while onKeyDown consumes them to turn pages.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		audioManager = (AudioManager) context
			.getSystemService(Context.AUDIO_SERVICE);
		// In standalone mode the menus exist in the layout; in library mode detached placeholders
		// stand in, so later code can use them without null checks.
		if (!AppConfig2.syncEnabled) {
			adjustTopPanelMenu = (LinearLayout) findViewById(R.id.adjust_top_pannel_menu);
			adjustBookMarkOn = (LinearLayout) findViewById(R.id.adjust_book_mark_on);
			topPanelMenu = (LinearLayout) findViewById(R.id.top_pannel_menu);
			topMenuHome = (LinearLayout) findViewById(R.id.top_menu_home);
			topMenuList = (LinearLayout) findViewById(R.id.top_menu_list);
			smilPlayButton = (Button) findViewById(R.id.top_menu_smil_play);
			smilPlayNextButton = (Button) findViewById(R.id.top_menu_smil_play_next);
			smilButton = (Button) findViewById(R.id.top_menu_smil);
			bookMarkOffMenu = (LinearLayout) findViewById(R.id.top_menu_book_mark_off);
			bookMarkOnMenu = (LinearLayout) findViewById(R.id.top_book_mark_on_menu);
			topMenuBookMarkOn = (LinearLayout) findViewById(R.id.top_menu_book_mark_on);
			pageMoveMenu = (LinearLayout) findViewById(R.id.page_move_menu);
			pageNaviScroll = (HorizontalScrollView) findViewById(R.id.page_navi_scroll);
			pageNaviImageList = (LinearLayout) findViewById(R.id.page_navi_image_list);
			pageNaviPageNumber = (TextView) findViewById(R.id.page_navi_page_number);
		}
		else {
			// in library mode the menus are not part of the layout
			adjustTopPanelMenu = new LinearLayout(context);
			adjustBookMarkOn = new LinearLayout(context);
			topPanelMenu = new LinearLayout(context);
			topMenuHome = new LinearLayout(context);
			topMenuList = new LinearLayout(context);
			smilPlayButton = new Button(context);
			smilPlayNextButton = new Button(context);
			smilButton = new Button(context);
			bookMarkOffMenu = new LinearLayout(context);
			bookMarkOnMenu = new LinearLayout(context);
			topMenuBookMarkOn = new LinearLayout(context);
			pageMoveMenu = new LinearLayout(context);
			pageNaviScroll = new HorizontalScrollView(context);
			pageNaviImageList = new LinearLayout(context);
			pageNaviPageNumber = new TextView(context);
		}
	    
	    contentsLayout = (LinearLayout) findViewById(R.id.contents_layout);
		// Touches on the content area go to onTouch.
		contentsLayout.setOnTouchListener(this);	
		// One device brand is excluded from the system UI changes, here and in setFullscreenFlags.
		if (!Build.BRAND.equals("Jide")) {
			contentsLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			contentsLayout.setOnSystemUiVisibilityChangeListener(
				new OnePageSystemUiListener(this));
		}
		// True means the bars are shown: the FULLSCREEN flag is cleared.
		setFullscreenFlags(true);
		
		topMenuHome.setOnClickListener(this);
		topMenuList.setOnClickListener(this);
		smilPlayButton.setOnClickListener(this);
		smilPlayNextButton.setOnClickListener(this);
		smilButton.setOnClickListener(this);
		bookMarkOffMenu.setOnClickListener(this);
		topMenuBookMarkOn.setOnClickListener(this);
		pageNaviPageNumber.setText("ready");
		layoutInflater = (LayoutInflater) context
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		fixedPageWebView = (FixedPageWebView) findViewById(R.id.fixed_page_webview);
		fixedPageWebView.setVisibility(View.INVISIBLE);
		leftWebView = (FixedWebView) findViewById(R.id.fixed_webview_left);
		leftWebView.setVisibility(View.INVISIBLE);		 
		// The web view records gestures into the same detector that handleSwipeEnd and onClick
		// read.
		leftWebView.gestureTracker = swipeDetector;
		leftPreloadImage = (ImageView) findViewById(R.id.preload_image_left);
		zoomView = (FixedZoomViewOnePage) findViewById(R.id.screen_zoom);
		// The zoom view calls its listener methods on this activity.
		zoomView.listener = this;
		
		fullscreenFrame = (FrameLayout) findViewById(R.id.myFrameLayout);
		curlView = (FixedLayout_CurlView) findViewById(R.id.curlView);
		curlView.setVisibility(View.INVISIBLE);
		
		CurlSizeObserver sizeObserver = new CurlSizeObserver();
		curlView.setPageProvider(new CurlPageProvider2(this));
		curlView.setSizeChangedObserver(sizeObserver);
		// The observer holds the curl view it resizes, so the reference is set after it is
		// registered.
		sizeObserver.curlView = curlView;
		
		curlView.setBackgroundColor(Color.BLACK);
		curlView.setViewMode(2);
		// Keeps the last curl page from being turned.
		curlView.setAllowLastPageCurl(false);
		zoomView.setCurlView(curlView);
		// initReader has not run yet, so this index comes from the default BookInfo created with
		// the field, not from the stored position.
		int curlIndex = (bookInfo.spineIndex + 1) / 2 + 1;
		curlView.setCurrentIndex(curlIndex);
		
		viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setVisibility(View.INVISIBLE);
        
        // The activity is passed both as context and as the adapter's callback.
        pagerAdapter = new ImagePagerAdapter(this, this);
        viewPager.setAdapter(pagerAdapter);
        zoomView.setViewPager(viewPager);
        viewPager.setOnPageChangeListener(new PagerPageChangeListener(this));

        // page margin depends on the screen orientation
        Point screenSize = DeviceUtils.getScreenSize(context);
        // Margin scales with width, for example 2048 px wide in landscape gives (int)17.5 = 17,
        // and 1536 px in portrait gives (int)15.9 = 15; both are tripled below.
        int pageMargin = screenSize.x > screenSize.y 
        	? (int) ((float) screenSize.x * 17.5 / 2048.0)
            : (int) ((float) screenSize.x * 21.2 / 2048.0);
        viewPager.setPageMargin(pageMargin * 3);
        videoFullscreenLayout = (RelativeLayout) findViewById(R.id.video_fullscreen_layout);
	    // A watermark appears on the web view depending on the native library type.
	    DevBuildNotice.addDevWatermark(jniCheckLibType(), this, leftWebView);
	}
	
	/**
	 * Registers the broadcast receiver, builds the DAOs, loads the book record by bookId and fixes
	 * the screen orientation; onCreate calls it after initViews.
	 */
	private void initReader() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("fixed_page");
		intentFilter.addAction("refresh_authoring_book");
		registerReceiver(receiver, intentFilter);
		// the database backend is fixed to the second implementation
		switch (2) {
		case 1:
			spineDao = new BookDao(context);
			bookmarkStore = new BookmarkDao(context);
			spineReader = new LoginSpinePageReader(context);
			break;
		case 2:
			spineDao = new BookStore(context);
			bookmarkStore = new SqliteBookmarkStore(context);
			spineReader = new SpinePageReader(context);
			break;
		default:
			break;
		}	
		smilDao = new SmilDao(context);
		// Replaces the default BookInfo with the stored record, including the saved spine
		// position.
		bookInfo = spineDao.parseBookKey(bookId);
		// In library bookmark mode a spine index passed in through shared data wins over the
		// stored one and is reset, so it is used only once.
		if (AppConfig2.syncEnabled && ReaderState.isBookmarkMode
				&& ReaderGlobals.sharedReaderData.spineIndex != -1) {
			bookInfo.spineIndex = ReaderGlobals.sharedReaderData.spineIndex;
			ReaderGlobals.sharedReaderData.reset();
		}
		// Records tab 2 as the last contents tab; commands 134 and 135 compare against this value.
		PreferenceStore.setTocLastButtonClick(context, 2);
		leftWebView.pageIndex = 0;
		wakeLock = DeviceUtils.createWakeLock(this);
		// Reference counted, so each acquire needs a matching release before the lock drops.
		wakeLock.setReferenceCounted(true);
		try {
			// If the setting is missing, the 60000 ms default stays.
			screenOffTimeout = Settings.System.getInt(getContentResolver(),
		    	Settings.System.SCREEN_OFF_TIMEOUT);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		// Orientation 1 keeps the current portrait (normal or reverse); in landscape (rotation 1
		// or 3) it forces portrait and flags a mismatch. Orientation 2 does the same for
		// landscape, forcing it from rotation 0 or 2.
		int rotation = currentRotation();
		if (bookInfo.screenOrientation == 1) {
			if (rotation == 0)
				setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else if (rotation == 2) 
				setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);		
			else {
				setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				orientationMismatch = true;
			}
		}
		else if (bookInfo.screenOrientation == 2) {
			if (rotation == 1)
				setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			else if (rotation == 3) 
				setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			else {
				setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				orientationMismatch = true;
			}
		}
	}
	
	/**
	 * Maps the display's Surface rotation to 0 to 3 (90 degrees to 1, 180 to 2, 270 to 3); 0
	 * degrees falls to the default of 0.
	 */
	private int currentRotation() {
		WindowManager wm = (WindowManager) getSystemService(
			Context.WINDOW_SERVICE);
		int rotation = wm.getDefaultDisplay().getRotation();
		switch (rotation) {
		case Surface.ROTATION_90:
			return 1;
		case Surface.ROTATION_180:
			return 2;
		case Surface.ROTATION_270:
			return 3;
		default:
			return 0;
		}		
	}
	
	/**
	 * Sizes the top spacer so the panel clears the status bar, then starts loading the book and
	 * shows the panel. Example: a status bar of 50 with the panel at y 20 gives 30, while y 60
	 * gives -10, clamped to 0.
	 */
	final void adjustTopPanelHeight() {
		if (!AppConfig2.syncEnabled) {
			int[] locations = new int[2];
			adjustTopPanelMenu.getLocationOnScreen(locations);
			topPanelHeight = statusBarHeight - locations[1];
			if (topPanelHeight < 0)
				topPanelHeight = 0;
			LinearLayout.LayoutParams lp = 
				(LinearLayout.LayoutParams) adjustTopPanelMenu.getLayoutParams();
			lp.height = topPanelHeight;
			adjustTopPanelMenu.setLayoutParams(lp);
		}
	    startLoadBookThread();
	    showTopPanel(true);
	}
	
	/**
	 * Leaves without keeping the book as the one to continue, with reload 0, and notifies the
	 * library.
	 */
	private void finishWithoutReload() {
		finishWithResult(false, 0, true);
	}
	
	/**
	 * Has three cases: while playing, it stops and clears both buttons; while the next-page mode
	 * is on, it only switches the selection back to this mode without restarting; otherwise it
	 * schedules fragment 0 after 1200 ms and holds the wake lock.
	 */
	private void toggleSmilPlay() {
	   if (smilPlayButton.isSelected()) {
			smilPlayButton.setSelected(false);
			stopSmilPlayback(1, -1);
		}
		else if (smilPlayNextButton.isSelected()) {
			smilPlayNextButton.setSelected(false);
			smilPlayButton.setSelected(true);
		} else {
			smilPlayButton.setSelected(true);
			scheduleSmilPlay(0, -1);
			DeviceUtils.acquireWakeLock(wakeLock);
			smilStep = 1;
		}
	}
	
	/**
	 * Mirrors toggleSmilPlay for the continuous mode that keeps playing across pages.
	 */
	private void toggleSmilPlayNext() {
	   if (smilPlayNextButton.isSelected()) {
		    smilPlayNextButton.setSelected(false);
 			stopSmilPlayback(1, -1);
		}
		else if (smilPlayButton.isSelected()) {
			smilPlayButton.setSelected(false);
			smilPlayNextButton.setSelected(true);
		} else {
			smilPlayNextButton.setSelected(true);
			scheduleSmilPlay(0, -1);
			DeviceUtils.acquireWakeLock(wakeLock);
			smilStep = 1;
		}
	}
	
	/**
	 * Builds a new overlay menu each time from the current and maximum music volume and the
	 * playback state, then anchors it to the top panel.
	 */
	private void showVolumeDialog() {
		int maxVolume = 
			audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int currentVolume = 
			audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		mediaOverlayMenu = new MediaOverlayMenu(
			2, context, 
			maxVolume, currentVolume, false, playbackState);
		mediaOverlayMenu.setController(this);
		mediaOverlayMenu.showAt(topPanelMenu, bookInfo, 0);
	}
	
	/**
	 * The off button is made unclickable at once, before the bookmark is saved and the on-button
	 * animates in.
	 */
	private void showBookMarkMenu() {
		if (bookMarkOnMenu.getVisibility() != View.VISIBLE) {
			bookMarkOffMenu.setClickable(false);
			bookmarkStore.saveBook(bookInfo);
			showBookMarkButton();
		}
	}
	
	private void hideBookMarkMenu() {
		if (bookMarkOnMenu.getVisibility() == View.VISIBLE) {
			// Writes -1 as the second value for the current spine in the page record, then
			// collapses the on-button.
			bookmarkStore.updatePage(bookInfo, bookInfo.spineIndex, -1);
			hideBookMarkAnimated(true);			
		}
	}
	
	private void loadSmilPars() {
		mediaFragments.clear();
		// Loads the fragments for currentSmilIndex; the list is cleared first so fragments from
		// the previous page do not remain.
		smilDao.loadSpineItems(mediaFragments, bookId, 
			currentSmilIndex, -1);
	}
	
	/**
	 * In the continuous mode, stop state 0 leaves the buttons selected and playback restarts from
	 * fragment 0; otherwise the zoom view is synced to the page. With no fragments the sync runs
	 * again, which does nothing if it already ran, because lastSpineIndex then equals the target.
	 */
	private void initSmilState() {
		smilInterrupted = true;
		smilPlaying = false;
		if (smilPlayNextButton.isSelected()) {
			stopSmilPlayback(0, -1);
			scheduleSmilPlay(0, -1);
		}
		else {
			if (lastSpineIndex < 0)
				lastSpineIndex = bookInfo.spineIndex;
			updateZoomState();
		}
		if (mediaFragments.size() == 0) {
			if (lastSpineIndex < 0)
				lastSpineIndex = bookInfo.spineIndex;
			updateZoomState();
		}
	}
	
	private void hideTopPanel() {
		// In library mode with a visibility listener, the host hides its own menu; otherwise the
		// local panels are hidden and the off bookmark button is shown only when no bookmark
		// exists.
		if (AppConfig2.syncEnabled && SyncRegistry.noteSyncer != null && menuVisible) {
			setFullscreenFlags(false);
			SyncRegistry.noteSyncer.setVisible(false);
			menuVisible = false;
		}
		else if (menuVisible) {
			setFullscreenFlags(false);
			scheduleBottomMenuAnimation(false);
			hidePageMoveMenu();
			if (bookmarkCount > 0) 
				setBookMarkVisible(false);
			else 
				setBookMarkVisible(true); 			
			topPanelMenu.setVisibility(View.GONE);
			bookMarkOnMenu.setVisibility(View.GONE);
			menuVisible = false;
		}
	}
	
	/**
	 * Skipped in library bookmark mode when the host tracks bookmarks, and unless the top panel is
	 * visible and the on-button is GONE; INVISIBLE does not count as hidden here.
	 */
	final void showBookMarkButton() {
		if (AppConfig2.syncEnabled && ReaderState.isBookmarkMode 
				&& SyncRegistry.accountSyncer != null)
			return;
		if (topPanelMenu.getVisibility() != View.VISIBLE || 
				bookMarkOnMenu.getVisibility() != View.GONE) 
			return;
		setBookMarkVisible(false);			
		Animation animation = 
			AnimationUtils.loadAnimation(
				context, R.anim.grow_from_topright_to_bottomleft);
		bookMarkOnMenu.startAnimation(animation);
		bookMarkOnMenu.setVisibility(View.VISIBLE);
	}
	
	private void toggleTopPanel() {
		if (!menuVisible)
			showTopPanel(true);
		else
			hideTopPanel();
	}
	
	private void showPageMoveMenu() {
		// Animates in only from GONE, so repeated calls do not restart the animation.
		if (pageMoveMenu.getVisibility() == View.GONE) {
			Animation animation = 
				AnimationUtils.loadAnimation(
					context, R.anim.pump_top);
			pageMoveMenu.startAnimation(animation);
			pageMoveMenu.setVisibility(View.VISIBLE);
		}
	}
	
	private void hidePageMoveMenu() {
		if (pageMoveMenu.getVisibility() == View.VISIBLE) 
			pageMoveMenu.setVisibility(View.GONE);
	}
	
	/**
	 * With no spine items the book cannot be shown and a dialog appears; otherwise sizing and
	 * images come first, then message 3 at 50 ms and message 2 at 100 ms, and the delays keep that
	 * order.
	 */
	final void loadFixedPages() {
		leftWebView.setBookSettings(bookInfo);
		pagerAdapter.notifyDataSetChanged();
		if (leftWebView.getSpineSize() == 0)
			showDrmNotSupported();
		else {
			setWebviewSize();
			loadPageImages();
			handler.sendEmptyMessageDelayed(3, 50);
			handler.sendEmptyMessageDelayed(2, 100);
		}
	}
	
	private void showDrmNotSupported() {
		String msg = 
			getString(R.string.book_list_msg_not_support_drm);
		new AlertDialog.Builder(context).setTitle(R.string.label_inform).setMessage(
				msg).setCancelable(false).setPositiveButton(R.string.label_ok,
				new DialogClickListener(this)).show();
	}
	
	/**
	 * The first spine item supplies the base directory and file used to size the pages;
	 * loadFixedPages calls this only after checking that the spine is not empty. The native call
	 * returns a width and height that size the preload image.
	 */
	private void setWebviewSize() {
		fixed_opf_dir = ((SpineItem) leftWebView.spineItems.get(0)).opfDir;
		String fileName = ((SpineItem) leftWebView.spineItems.get(0)).href;
		String file_coded = ReaderUtil.buildFileUrl(fixed_opf_dir, fileName);
		float scale = DeviceUtils.getDensity(context);	
		Point screenSize = DeviceUtils.getScreenSize(context);
		// Only non-default loaders read the script text; the default loader passes an empty
		// string.
		String calrovio_script_file = 
			AppConfig2.resourceLoader != ResourceLoader.DEFAULT 
				? FileUtil.readInternalText(file_coded) : "";
		int[] pages_tot = jniSetWebviewSize(leftWebView, 
			zoomView, fixedPageWebView, curlView, file_coded, 
			fixed_opf_dir, fileName,
			0, bookInfo.epubFileName,
			bookInfo.drmId, bookInfo.drmVersion,
			bookInfo.epubFormat, leftWebView.getWidth(), screenSize.x, screenSize.y, scale,
			calrovio_script_file);
		leftPreloadImage.setLayoutParams(new LinearLayout.LayoutParams(
			pages_tot[0], pages_tot[1]));	
	}
	
	/**
	 * Broadcasts a page change, which this activity's own receiver also hears, drops the old
	 * page's fragments, shows the new page's preload image and reloads the web view 70 ms later.
	 */
	final void refreshPage() {
		if (leftWebView.getSpineSize() == 0)
			return;
		sendFixedPageBroadcast("");		
		mediaFragments.clear();
		showPageImage(bookInfo.spineIndex);		
		new Handler().postDelayed(new OnePageReloadRunnable(this), 70);
	}	
	
	final void updateSpineIndex() {
		int spineSize = leftWebView.getSpineSize();
		int currentIndex = bookInfo.spineIndex;
		// Saves the current position together with the spine size.
		spineDao.setPosition(bookInfo, 
			currentIndex, spineSize);	
	}
	
	/**
	 * Moves the zoom view by one step toward the new page: going from 3 to 4 advances, from 5 to 2
	 * rewinds, and the same page does nothing.
	 */
	private void updateZoomState() {
		int target = bookInfo.spineIndex;
		if (lastSpineIndex != target) {
			if (lastSpineIndex < target) 
				zoomView.advanceView();
			else zoomView.rewindView();
			lastSpineIndex = target;
		}		
	}
	
	final void loadPageImages() {
		// The default loader shows local page images with a thumbnail strip; callback loaders use
		// PNGs stored with the host.
		if (AppConfig2.resourceLoader == ResourceLoader.DEFAULT) {
			loadPageItems();
			loadThumbnailList();
		}
		else {
			loadPageThumbnails();
		}
	}
	
	/**
	 * Reads the spine list for the page images and thumbnails once, on the load thread, before the
	 * first page is shown.
	 */
	final void loadPageData() {
		if (spineList == null) {
			spineList = new ArrayList<>();
			loadAuthoringIndex();
		}
	}
	
	/**
	 * Reads the spine list through a fresh DAO; callers create spineList before calling, as the
	 * list is filled in place.
	 */
	private void loadAuthoringIndex() {
		SpineDao indexDao = null;
		switch (2) {
		case 1:
			indexDao = new BookDao(context);
			break;
		case 2:
			indexDao = new BookStore(context);
			break;
		default:
			break;
		}		
		spineList.clear();
		indexDao.loadSpineItemsInto(spineList, bookInfo);
	}
	
	final void loadPageItems() {
		pageItems.clear();
		spineReader.loadSpineList(pageItems, bookInfo);		
	}
	
	/**
	 * Waits 250 ms before the scroll runnable uses the tap point.
	 */
	private void scheduleScroll(float x, float y) {
		new Handler().postDelayed(
			new ScrollRunnable(this, x, y), 250);
	}	
	
	/**
	 * Direction 1 goes back and 2 goes forward; other values are ignored. At the first or last
	 * page it stops, with an optional toast. A queued key turn repeats through message 10 unless
	 * the move landed on an edge page for that direction. Example: spineSize 10, forward to 8 with
	 * pendingMode 2 is an edge, so the queue is dropped and only message 3 redraws.
	 */
	private void turnPageWithFeedback(int direction, boolean showMessage) {
		if (leftWebView.getSpineSize() == 0)
			return;
		int spineSize = leftWebView.getSpineSize();
		int current = bookInfo.spineIndex;
		boolean atEdge;
		if (direction == 1) {
			if (current == 0) {
				if (showMessage)
					Alerts.showToast(context, R.string.msg_page_first);
				return;
			}
			// Both special cases give the same result as adding or subtracting one.
			if (current == 1)
				bookInfo.spineIndex = 0;
			else
				bookInfo.spineIndex = bookInfo.spineIndex - 1;
			atEdge = bookInfo.spineIndex == 0 && zoomView.pendingMode == 3;
			// Keeps the curl index in step without redrawing the curl view.
			curlView.setCurrentIndex_NoRedraw((bookInfo.spineIndex + 1) / 2 + 1);
		}
		else {
			if (direction != 2)
				return;
			if (current == spineSize - 1) {
				if (showMessage)
					Alerts.showToast(context, R.string.msg_page_last);
				return;
			}
			if (current == 0)
				bookInfo.spineIndex = 1;
			else
				bookInfo.spineIndex = bookInfo.spineIndex + 1;
			atEdge = (bookInfo.spineIndex == spineSize - 1 
					|| bookInfo.spineIndex == spineSize - 2)
				&& zoomView.pendingMode == 2;
			curlView.setCurrentIndex_NoRedraw((bookInfo.spineIndex + 1) / 2 + 1);
		}
		if (zoomView.pendingTurn && !atEdge) {
			Message message = handler.obtainMessage(10);
			handler.sendMessage(message);
		}
		else {
			zoomView.pendingTurn = false;
			handler.sendEmptyMessage(3);
		}
	}
	
	/**
	 * Reports play or stop to the host's settings listener along with the music volume; other
	 * states send nothing.
	 */
	void syncSettingsFor(PlaybackState state) {
		if (SyncRegistry.documentSyncer != null) {
			int currentVolume = 
				audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			if (state == PlaybackState.PLAYING)
				SyncRegistry.documentSyncer.onAllSettingsChanged(false, false, true, false, false, currentVolume);
			else if (state == PlaybackState.STOPPED)
				SyncRegistry.documentSyncer.onAllSettingsChanged(false, true, false, false, false, currentVolume);
		}
	}
	
	/**
	 * Opens the contents list with request code 100, which onActivityResult handles; the page
	 * number passed is 1-based.
	 */
	void openTocList(boolean hideMenu, int authoringKind) {
		if (leftWebView.getSpineSize() == 0)
			return;
		Intent intent = new Intent(context, FixedTocList.class);
		intent.putExtra("intent_now_settings", bookInfo);
		intent.putExtra("intent_now_page_number", bookInfo.spineIndex + 1);
		intent.putExtra("intent_authoring_gubun", authoringKind);
		intent.putExtra("intent_page_mode", 1);
		startActivityForResult(intent, 100);
		overridePendingTransition(0, 0);
		if (hideMenu)
			hideTopPanel();
	}
	
	/**
	 * Marks the page web view inactive, optionally clears the continue-book id, then sets the
	 * result extras before finishing. In library mode it also reports the current location built
	 * from the web view's position fields, closes the callback data provider and asks the host to
	 * refresh its layout.
	 */
	void finishWithResult(boolean keepLastBook, int reload, boolean notifyLibrary) {
		if (AppConfig.mediaServerEnabled)
			MediaServer.getInstance().setVerbose(true);
		fixedPageWebView.active = false;
		if (!keepLastBook)
			PreferenceStore.setContinueBookId(context, "");
		Intent intent = new Intent();
		intent.putExtra("reload", reload);
		intent.putExtra("book_id", bookId);
		setResult(Activity.RESULT_OK, intent);
		if (AppConfig2.syncEnabled && notifyLibrary) {
			if (ReaderState.isBookmarkMode && SyncRegistry.syncTarget != null) {
				String position = AnnotationCodec.formatAnnotationId(AnnotationCodec.noteKind, 
						bookInfo.spineIndex, -1, leftWebView.currentCfi, leftWebView.cfiOffset, 
						leftWebView.cfiNode, leftWebView.cfiIndex, leftWebView.opfDir);
				SyncRegistry.syncTarget.notifyObservers(position);
			}
			if (AppConfig2.resourceLoader == ResourceLoader.EPUB_CALLBACK
					|| AppConfig2.resourceLoader == ResourceLoader.FILE_CALLBACK)
				InternalEPubDataProvider.getInstance().close();
			if (SyncRegistry.settingSyncer != null)
				SyncRegistry.settingSyncer.refreshLayout();
		}
		finish();
	}
	
	/**
	 * Counts cached page PNGs from the start and stops at the first missing one; an empty spine
	 * counts as fully cached. Only when all pages are present is the curl view reloaded and the
	 * page count reported. Example: 3 pages with the second missing stops at i = 1, and the cache
	 * stays false.
	 */
	final void loadPageThumbnails() {
		boolean allCached = false;
		if (spineList == null) {
			spineList = new ArrayList<>();
			loadAuthoringIndex();
		}
		if (!thumbnailsCached) {
			int i = 0;
			while (true) {
				if (i >= spineList.size()) {
					allCached = true;
					break;
				}
				String resourceDir = bookInfo.bookId;
				String resourcePath = 
					((SpineItem) spineList.get(i)).href.replace('/', '_') + ".png";
				// bookSyncer must already be set, as handleTouch does for callback sources.
				if (!SyncRegistry.bookSyncer.hasResource(resourceDir, resourcePath))
					break;
				i++;
			}
			thumbnailsCached = allCached;
			if (thumbnailsCached) {
				curlView.reloadPages();	
				int count = spineDao.countSpineItems(bookInfo);
				SyncRegistry.spineSyncer.onPageChanged(count);
			}
		}		
	}
	
	/**
	 * Rebuilds the thumbnail strip unless the page images are incomplete, in which case pageItems
	 * is emptied. Stored sizes are divided by 13; otherwise the screen's short and long sides are
	 * divided by 25, so 1080 x 1920 gives 43 x 76.
	 */
	void loadThumbnailList() {
		if (pageItems.size() == 0)
			return;
		if (spineDao.hasIncompleteSpine(bookInfo) > 0) {
			pageItems.clear();
			return;
		}
	    pageNaviImageList.removeAllViews();
	    int thumbWidth;
	    int thumbHeight;
		if (thumbnail_width != 0 && thumbnail_height != 0) {
			thumbWidth = thumbnail_width / 13;
			thumbHeight = thumbnail_height / 13;
		}
	    else {
		    int screenWidth = 
		    	DeviceUtils.getScreenSize(context).x;
		    int screenHeight = 
		    	DeviceUtils.getScreenSize(context).y;
		    thumbnail_width = Math.min(screenWidth, screenHeight);
		    thumbnail_height = Math.max(screenWidth, screenHeight);
		    thumbWidth = thumbnail_width / 25;
		    thumbHeight = thumbnail_height / 25;
	    }
		// Each item yields two slots, even for path1 and odd for path2; empty paths add no view.
		// The tag keeps the slot number, which goToThumbnail splits the same way.
		for (int i = 0; i < pageItems.size() * 2; i++) {
			LinearLayout pageNavi = (LinearLayout) layoutInflater.inflate(
				R.layout.epub_fixed_page_navi_image_one_page, null);
			LinearLayout thumbnailGroup = (LinearLayout) pageNavi.findViewById(
				R.id.thumbnail_group);
			ImageView thumbnail = (ImageView) pageNavi.findViewById(
				R.id.thumbnail_1);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) 
				thumbnail.getLayoutParams();
			lp.width = thumbWidth;
			lp.height = thumbHeight;
			thumbnail.setLayoutParams(lp);
			PageItem pageItem = (PageItem) pageItems.get(i / 2);
			Bitmap bitmap;
			if (i % 2 == 0) {
				if (pageItem.path1.equals("")) 
					continue;
				bitmap = ReaderUtil.loadThumbnail(
					pageItem.path1);
			}
			else {
				if (pageItem.path2.equals("")) 
					continue;
				bitmap = ReaderUtil.loadThumbnail(
					pageItem.path2);
			}
			thumbnail.setImageBitmap(bitmap);
			thumbnailGroup.setTag(Integer.valueOf(i));
			thumbnailGroup.setOnClickListener(new TagClickListener(this));
			pageNaviImageList.addView(pageNavi);
		}
	}
	
	/**
	 * Selects the child whose index equals the spine index, then scrolls the strip only when that
	 * cell is off screen. Example: width 1000 with 10 children gives 100 per cell; page 7 is at
	 * 700, past a 500-wide view at scroll 0, so the strip scrolls to 700.
	 */
	private void updateThumbnailSelection() {
		if (pageItems.size() == 0)
			return;
		int current = bookInfo.spineIndex;
		int childCount = pageNaviImageList.getChildCount();
		if (childCount != 0) {
			for (int j = 0; j < childCount; j++) {
				if (j == current) {
					pageNaviImageList.getChildAt(j).setSelected(true);
					pageNaviImageList.getChildAt(j).requestFocus();
				}
				else {
					pageNaviImageList.getChildAt(j).setSelected(false);
				}
			}
			int divWidth = pageNaviImageList.getWidth() / childCount;
			int scrollX = pageNaviScroll.getScrollX();
			int targetX = current * divWidth;
			int scrollWidth = pageNaviScroll.getMeasuredWidth();
			if (targetX < scrollX || targetX + divWidth > scrollX + scrollWidth) {
				pageNaviScroll.scrollTo(targetX, 0);
			}
		}
	}
	
	/**
	 * Shows "ready" before pages exist, otherwise a 1-based label such as "3 / 12".
	 */
	final void updatePageNumber() {
		String content;
		int count = leftWebView.getSpineSize();
		if (count == 0) 
			content = "ready";
		else {
			content = (bookInfo.spineIndex + 1) + " / " + 
				count;
			updateThumbnailSelection();
		}	
		pageNaviPageNumber.setText(content);
	}
	
	private void startLoadBookThread() {
		LoadBookThread thread = new LoadBookThread(this);
		// Daemon, so the thread does not keep the process alive after the activity ends.
		thread.setDaemon(true);
		thread.start();
	}	
		
	/**
	 * Works on a copy of bookInfo. The default loader renders pages through the web view when
	 * spines are incomplete or missing, which also turns off the ViewPager; markMissingSpines runs
	 * only if hasIncompleteSpine reported none. Callback loaders render until every thumbnail is
	 * cached.
	 */
	final void loadPageBitmapAsync() {
		BookInfo settings = ReaderUtil.cloneBookInfo(bookInfo);
		if (AppConfig2.resourceLoader == ResourceLoader.DEFAULT) {
			if (spineDao.hasIncompleteSpine(settings) > 0) {
				useViewPager = false;
				fixedPageWebView.openBookPages(
					settings, handler);
			}
			else if (spineDao.markMissingSpines(
					settings) > 0) {
				useViewPager = false;
				fixedPageWebView.openBookPages(
					settings, handler);
			}
		}
		else if (!thumbnailsCached) {
			fixedPageWebView.openBookPages(
				settings, handler);
		}
	}
	
	final void loadReferences() {
		references = 
			new FallbackParser().parseFallbacks(bookInfo.opfDir, 
				bookInfo.opfName, bookInfo.epubFileName, 
				bookInfo.drmId, bookInfo.drmVersion, context);		
	}
	
	/**
	 * Returns the first bookmark for the book, or null when there is none.
	 */
	private BookmarkItem pollBookMark() {
		BookmarkItem result = null;
		ArrayList bookmarkItems = 
			bookmarkStore.getBookmarks(bookInfo);
		if (bookmarkItems.size() > 0) {
			result = (BookmarkItem) bookmarkItems.get(0);
			bookmarkItems.clear();
		}
		return result;
	}
	
	/**
	 * Reports whether the current page (clamped to 0 or more) has a bookmark, for the host's
	 * bookmark button.
	 */
	private void sendBookMarkState() {
		if (SyncRegistry.accountSyncer != null) {
			boolean marked = bookmarkStore.findPageIndex(bookInfo, 
				clampSpineIndex(bookInfo.spineIndex), -1) > 0;
			SyncRegistry.accountSyncer.onItemSelected(marked, PageSide.SINGLE);
		}
	}
	
	private void checkSwipeState(float x, float y) {
		if (swipeDetector.swiped || swipeDetector.moved) {	
		}
	}
	
	/**
	 * Plays the fragment 1200 ms later.
	 */
	private void scheduleSmilPlay(int fragmentIndex, int stopState) {
		new Handler().postDelayed(
			new PagePositionRunnable(this, fragmentIndex, 
				stopState), 1200);
	}
	
	/**
	 * Swipe direction 2 turns back and 3 turns forward, hiding the panel first; a touch that
	 * neither swiped nor moved toggles the panel.
	 */
	void handleSwipeEnd(float x, float y) {
		if (swipeDetector.swiped) {
			int swipeDir = swipeDetector.getSwipeDirection();
			if (swipeDir == 2) {
				hideTopPanel();
				turnPageWithFeedback(1, true);
			}
			else if (swipeDir == 3) {
				hideTopPanel();
				turnPageWithFeedback(2, true);
			}
		}
		else if (!swipeDetector.moved) 
			toggleTopPanel();
	}
	
	/**
	 * With no fragments, both buttons clear, and on one of the last two pages message 1283 with
	 * arg 1 is posted after the screen-off timeout. Fragments with audio play through a new
	 * MediaPlayer from their clip start; text-only fragments go to playSmilText. Stop state 2
	 * keeps the panel open.
	 */
	void playSmilPar(int fragmentIndex, int stopState) {
		if (mediaFragments.size() == 0) {
			smilPlayButton.setSelected(false);
			smilPlayNextButton.setSelected(false);
			int size = leftWebView.getSpineSize();
			if (bookInfo.spineIndex == size - 1 ||
					bookInfo.spineIndex == size - 2) {	
				Message message = 
					handler.obtainMessage(1283);
				message.arg1 = 1;
				handler.sendMessageDelayed(message, screenOffTimeout);
			}
			return;
		}
		if (stopState != 2)
			hideTopPanel();
		smilPlaying = false;
		if (!((MediaFragment) mediaFragments.get(fragmentIndex)).mediaSrc.equals("")) {
			try {
				String sourcePath = ((MediaFragment) mediaFragments.get(fragmentIndex)).mediaSrc;
				int seekPosition = 
					(int) ((MediaFragment) mediaFragments.get(fragmentIndex)).clipBegin;
				if (AppConfig2.resourceLoader != ResourceLoader.DEFAULT
						&& !sourcePath.toLowerCase().startsWith("http://") 
						&& !sourcePath.toLowerCase().startsWith("https://")) {
					// internal resources are streamed through the local media server
					String relativePath = sourcePath.substring(sourcePath.indexOf("CalrovioDummy_Dir") 
							+ "CalrovioDummy_Dir".length() + 1);
					// A zero-length resource is handed to the content listener and nothing plays.
					if (InternalEPubDataProvider.getInstance().getFileSize(relativePath) == 0L) {
						ContentListenerHolder.dispatchFile(relativePath);
						return;
					}
					sourcePath = ReaderUtil.normalizeNFC(Uri.decode(
							"http://" + MediaServer.getHost() + ":" 
							+ MediaServer.getPort() + "/" + relativePath));
				}
				Uri uri = FileUtil.parseUri(sourcePath);
				if (mediaPlayer != null)
					mediaPlayer.release();
				mediaPlayer = 
					MediaPlayer.create(context, uri);
				// create returns null when the source cannot be prepared; in library bookmark mode
				// the path then goes to the content listener.
				if (mediaPlayer == null) {
					if (AppConfig2.syncEnabled
							&& ReaderState.isBookmarkMode) {
						ContentListenerHolder.dispatchFile(sourcePath);
					}
				}
				else {
					mediaPlayer.setOnErrorListener(new MediaErrorListener2(this));
					mediaPlayer.seekTo(seekPosition);
					mediaPlayer.start();
					playSmilAudio(fragmentIndex);
				}
			} catch (Exception e) {
				Alerts.showLongToast(
					context, R.string.msg_smil_file_not_found);
			}
		}
		else 
			playSmilText(fragmentIndex);
	}
	
	void sendFixedPageBroadcast(String msg) {
		// Only an empty message triggers the broadcast; anything else is ignored.
		if (msg.equals("")) {
			Intent intent = new Intent();
			intent.setAction("fixed_page");
			sendBroadcast(intent);
		}		
	}
	
	/**
	 * HeightRunnable resizes the bookmark spacer 300 ms after the panel opens, or 50 ms after it
	 * closes.
	 */
	private void scheduleBottomMenuAnimation(boolean visible) {
		LinearLayout.LayoutParams lp = 
			(LinearLayout.LayoutParams) adjustBookMarkOn.getLayoutParams();
		int delay = visible ? 300 : 50;
		new Handler().postDelayed(
			new HeightRunnable(this, visible, lp), delay);		
	}

	/**
	 * Even slots take the item's first page index and odd slots its second. Nothing reloads when
	 * the page is unchanged; with the ViewPager on, it is hidden and marked as moved by code
	 * before the jump.
	 */
	void goToThumbnail(int position, int touch) {
		PageItem pageItem = (PageItem) pageItems.get(position / 2);
		int current;
		if (position % 2 == 0)
			current = pageItem.index1;
		else if (position % 2 == 1)
			current = pageItem.index2;
		else
			current = -1;
		int lastIndex = bookInfo.spineIndex;
		bookInfo.spineIndex = current;
		if (lastIndex != bookInfo.spineIndex) {
			if (useViewPager) {
	    		pageChangePending = true;
	    		viewPager.setVisibility(View.INVISIBLE);
	    		viewPager.setCurrentItem(bookInfo.spineIndex);
			}
			refreshPage();
		}			
	}
	
	/**
	 * Here true shows the status bar and false hides it and dims the navigation.
	 */
	private void setFullscreenFlags(boolean visible) {
		if (!Build.BRAND.equals("Jide")) {
			Window window = getWindow();
			WindowManager.LayoutParams attributes = window.getAttributes();
			if (visible) {
				attributes.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
				contentsLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
			}
			else {
				attributes.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
				contentsLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			}
			window.setAttributes(attributes);
		}		
	}
	
	/**
	 * Runs a numbered command from the authoring broadcast; every command first closes dialogs,
	 * pauses web media and clears the web cache.
	 */
	final void handleAuthoringCommand(int command, String value) {
		int tocCommand = 0;
		dismissDialogs();
		leftWebView.pauseMedia();
		leftWebView.clearCache(true);
		switch (command) {
		// Closes the contents list if it is among the first ten running tasks, then finishes.
		case 10: {
			List<ActivityManager.RunningTaskInfo> runningTasks = 
				((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(10);
			for (int i = 0; i < runningTasks.size(); i++) {
				if (runningTasks.get(i).topActivity.getClassName()
						.equals("com.calrovio.epub.reader.epub.FixedTocList")) {
					Intent finishIntent = new Intent();
					finishIntent.setAction("fixed_toc_finish");
					sendBroadcast(finishIntent);
					break;
				}
			}
			finishWithResult(false, 0, true);
			break;
		}
		case 11:
			adjustTopPanelHeight();
			break;
		case 12: {
			List<ActivityManager.RunningTaskInfo> runningTasks = 
				((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(10);
			// tocCommand serves only as the loop index here.
			for (; tocCommand < runningTasks.size(); tocCommand++) {
				if (runningTasks.get(tocCommand).topActivity.getClassName()
						.equals("com.calrovio.epub.reader.epub.FixedTocList")) {
					Intent finishIntent = new Intent();
					finishIntent.setAction("fixed_toc_finish");
					sendBroadcast(finishIntent);
					break;
				}
			}
			// the value is a relative path such as "../chapter.xhtml"
			String spineFile = ReaderUtil.stripFragment(value.replace("../", ""));
			int spineIndex = spineDao.getSpineIndex(bookInfo, spineFile);
			Intent tocIntent = new Intent();
			tocIntent.putExtra("intent_toc_list_click", true);
			tocIntent.putExtra("intent_now_spine_index", spineIndex);
			onActivityResult(100, Activity.RESULT_OK, tocIntent);
			break;
		}
		case 13: {
			int maxPage = spineDao.countSpineItems(bookInfo);
			// Value is a 1-based page number capped at the page count: "15" with 12 pages gives
			// index 11, while "0" or text that parses to 0 gives -1 and is ignored.
			int pageIndex = ReaderUtil.parseIntOrZero(
				ReaderUtil.parseIntOrZero(value) > maxPage ? "" + maxPage : value) - 1;
			if (pageIndex >= 0) {
				int lastIndex = bookInfo.spineIndex;
				bookInfo.spineIndex = pageIndex;
				if (lastIndex != bookInfo.spineIndex) 
					handler.sendEmptyMessageDelayed(3, 50);		
			}
			break;
		}
		case 14: {
			// Saves a PNG of the whole window under a time-stamped name in the book folder's
			// authoring cache; if the capture fails, the broadcast still reports the path.
			String mediaFolder = FileUtil.getExternalStoragePath() + "/" 
				+ AppConfig2.bookFolder + "/.authoring_cache";
			FileUtil.createMediaDirectory(mediaFolder);
			String imagePath = 
				mediaFolder + "/screen" + ReaderUtil.currentTimestampUtc();
			try {
				View screenView = 
					getWindow().getDecorView().getRootView();
				screenView.setDrawingCacheEnabled(true);
				Bitmap bitmap = screenView.getDrawingCache();
				FileOutputStream fileOutputStream = 
					new FileOutputStream(imagePath);
				bitmap.compress(Bitmap.CompressFormat.PNG, 
					100, fileOutputStream);
				fileOutputStream.close();
			}
			catch (Exception e) {
			}
			Intent intent = new Intent();
			intent.setAction("authoring_tool");
			intent.putExtra("br_authoring_command", 14);
			intent.putExtra("br_screen_id", value);
			intent.putExtra("br_screen_path", imagePath);
			sendBroadcast(intent);		
			break;
		}
		case 110:
			toggleTopPanel();
			break;
		case 120: {
			int firstIndex = bookInfo.spineIndex;
			bookInfo.spineIndex = 0;
			if (firstIndex != bookInfo.spineIndex) 
				handler.sendEmptyMessageDelayed(3, 50);	
			break;
		}
		case 121: {
			// An empty book leaves the position alone; 12 pages move to index 11.
			int sizeTot = spineDao.countSpineItems(bookInfo);
			if (sizeTot > 0) {
				sizeTot--;
				int lastIndex = bookInfo.spineIndex;
				bookInfo.spineIndex = sizeTot;
				if (lastIndex != bookInfo.spineIndex) 
					handler.sendEmptyMessageDelayed(3, 50);		
			}
			break;
		}
		case 122:
			zoomView.showSide(1);
			break;
		case 123:
			zoomView.showSide(2);
			break;
		case 134:
		// If the contents list is open on the other tab, it only switches tabs and the stored tab
		// is not updated. Otherwise it stores the tab (134 as 2, 135 as 1) and opens the list, or
		// closes it if it is open on the same tab. Example: 134 with the list open and last tab 1
		// switches to kind 2; with last tab 2 it closes the list.
		case 135: {
			List<ActivityManager.RunningTaskInfo> runningTasks = 
				((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(10);
			boolean tocListShown = false;
			for (int i = 0; i < runningTasks.size(); i++) {
				if (runningTasks.get(i).topActivity.getClassName()
						.equals("com.calrovio.epub.reader.epub.FixedTocList")) {
					tocListShown = true;
					break;
				}
			}
			int lastTocButtonClick = 
				PreferenceStore.getTocLastButtonClick(context);
			if (tocListShown) {
				if (command == 134) {
					if (lastTocButtonClick == 1) {
						Intent changeIntent = new Intent();
						changeIntent.setAction("fixed_toc_change");
						changeIntent.putExtra("fixed_toc_kind", 2);
						sendBroadcast(changeIntent);
						break;
					}
				}
				else if (command == 135 && lastTocButtonClick == 2) {
					Intent changeIntent = new Intent();
					changeIntent.setAction("fixed_toc_change");
					changeIntent.putExtra("fixed_toc_kind", 1);
					sendBroadcast(changeIntent);
					break;
				}
			}
			if (command == 134) {
				tocCommand = 134;
				PreferenceStore.setTocLastButtonClick(context, 2);
			}
			else if (command == 135) {
				tocCommand = 135;
				PreferenceStore.setTocLastButtonClick(context, 1);
			}
			if (!tocListShown) {
				openTocList(true, tocCommand);
				break;
			}
			Intent finishIntent = new Intent();
			finishIntent.setAction("fixed_toc_finish");
			sendBroadcast(finishIntent);
			break;
		}
		// Turns the continuous mode on only if it is off; 191 turns it off only if it is on.
		case 190:
			if (!smilPlayNextButton.isSelected()) 
				toggleSmilPlayNext();
			break;
		case 191:
			if (smilPlayNextButton.isSelected()) 
				toggleSmilPlayNext();
			break;
		case 200:
			// Deletes the book record and a cache directory under the OPF folder, then reloads the
			// book through adjustTopPanelHeight.
			spineDao.deleteBook(bookInfo.bookId);
			FileUtil.deletePath(fixed_opf_dir + "/k01320cgiceestd71ebf2nd", true);
			adjustTopPanelHeight();
			break;
		default:
			break;
		}	
	}
	
	/**
	 * pageMove decides whether the page-move bar opens too. In library mode with a visibility
	 * listener, only the host's menu is shown.
	 */
	private void showTopPanel(boolean pageMove) {
		if (AppConfig2.syncEnabled && SyncRegistry.noteSyncer != null && !menuVisible) {
			setFullscreenFlags(true);
			SyncRegistry.noteSyncer.setVisible(true);			
			menuVisible = true;
		}
		else if (!menuVisible) {
			setFullscreenFlags(true);
			scheduleBottomMenuAnimation(true);
			if (pageMove)
				showPageMoveMenu();
			if (bookmarkCount > 0) 
				setBookMarkVisible(false);
			else 
				setBookMarkVisible(true);
			Animation animation = 
				AnimationUtils.loadAnimation(
					context, R.anim.pump_bottom);
			topPanelMenu.startAnimation(animation);
			topPanelMenu.setVisibility(View.VISIBLE);
			if (bookmarkCount > 0) 
				showBookMarkButton();
			menuVisible = true;
		}
	}
	
	/**
	 * -1 clears the highlight. A fragment on the current spine is highlighted by id, and one on
	 * the last spine clears it. If the fragment lies on a different page than the last one shown,
	 * message 6 carries that spine index.
	 */
	void applySmilMapping(int fragmentIndex) {
		if (fragmentIndex == -1) 
			jniCalrovioSmilParMapping(leftWebView, "");
		else {
			if (mediaFragments.size() == 0)
				return;
			String smilId = 
				((MediaFragment) mediaFragments.get(fragmentIndex)).fragmentId;
			int spineIndex = 
				((MediaFragment) mediaFragments.get(fragmentIndex)).spineIndex;
			if (spineIndex == currentSmilIndex)
				jniCalrovioSmilParMapping(leftWebView, smilId);
			else if (spineIndex == lastSmilIndex) 
				jniCalrovioSmilParMapping(leftWebView, "");
			if (smilPageIndex != spineIndex) {
				Message message = 
					handler.obtainMessage(6);
				message.arg1 = spineIndex;
				handler.sendMessage(message);
			}
		}			
	}
	
	private void setBookMarkVisible(boolean on) {
		if (on) {
			bookMarkOffMenu.setClickable(true);
			bookMarkOffMenu.setVisibility(View.VISIBLE);
		}
		else {
			bookMarkOffMenu.setClickable(false);
			bookMarkOffMenu.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * animate=false hides the on-button at once; the off button is shown in both cases.
	 */
	void hideBookMarkAnimated(boolean animate) {
		if (bookMarkOnMenu.getVisibility() == View.VISIBLE) {
			setBookMarkVisible(true);
			if (animate) {
				Animation animation = 
					AnimationUtils.loadAnimation(
						context, R.anim.shrink_from_bottomleft_to_topright);
				bookMarkOnMenu.startAnimation(animation);
			}
			bookMarkOnMenu.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Returns false during SMIL playback, so the key falls through to the default handling, such
	 * as the volume change.
	 */
	private boolean canTurnPage(int direction) {
		if (smilPlayButton.isSelected() 
				|| smilPlayNextButton.isSelected())
			return false;
		turnPageWithKey(direction);
		return true;		
	}
	
	/**
	 * Ignores a direction the zoom view is already in. If a page move is still running, the turn
	 * is queued in pendingMode and pendingTurn, which turnPageWithFeedback and setPageNumber then
	 * use.
	 */
	private void turnPageWithKey(int direction) {
		if (direction == 1) {
			if (!zoomView.hasMode(3)) {
				if (zoomView.pageMoving) {
					zoomView.pendingMode = 3;
					zoomView.pendingTurn = true;
				}
				else zoomView.moveLeft();
			}
		}
		else if (direction == 2 && !zoomView.hasMode(2)) {
			if (zoomView.pageMoving) {
				zoomView.pendingMode = 2;
				zoomView.pendingTurn = true;
			}
			else zoomView.moveRight();
		}
	}
	
	private native int jniCheckLibType();
	
	private native int jniCalrovioRegistEventListener(Object webView);
	
	private native int jniCalrovioSetWebviewId(Object webView, int direction);
	
	private native int jniCalrovioSmilParMapping(Object webView, String fragment);
	
	private native int[] jniSetWebviewSize(
		Object leftWebView, Object zoomView, Object fixedPageWebView, 
		Object curlView, String file_coded, 
		String fixed_opf_dir, String fileName, 
		int bookReferences, String bookProfile, 
		String bookPageStyle, String bookPageClass, 
		int layoutFlags, int width, int screenX, int screenY, 
		float scale, String calrovio_script_file);	
	
	/**
	 * Never returns a negative page index: 0 and -3 give 0, 4 stays 4 (one page, no pairs).
	 * Callers that add 1 turn this into a 1-based number.
	 */
	private int clampSpineIndex(int value) {
		if (value <= 0)
			value = 0;
		return value;
	}
	
	/**
	 * Page 0 always rewinds. Any other new page rewinds when even and advances when odd, so 6
	 * rewinds and 5 advances. A repeat of the same page does nothing.
	 */
	final void setZoomPage(int spineIndex) {
		if (spineIndex == 0) {
			smilPageIndex = spineIndex;
			zoomView.rewindView();
		}
		else if (smilPageIndex != spineIndex) {
			if (spineIndex % 2 == 0) 
				zoomView.rewindView();
			else zoomView.advanceView();
			smilPageIndex = spineIndex;
		}		
	}
	
	/**
	 * One tap scrolls to the point after 250 ms, two taps go to checkSwipeState, and other counts
	 * reset the tap counter after 500 ms.
	 */
	public void onClick(float x, float y) {
		if (swipeDetector.getTapCount() == 1)
			scheduleScroll(x, y);
		else if (swipeDetector.getTapCount() == 2)
			checkSwipeState(x, y);
		else swipeDetector.scheduleTapReset(500);
	}
	
	/**
	 * Reads the page PNG stored with the host under the book id, named from the href with '/'
	 * turned to '_', so "text/p1.xhtml" becomes "text_p1.xhtml.png"; returns null with no spine
	 * list or no data.
	 */
	final Bitmap loadPageBitmap(int pageIndex) {
		Bitmap bitmap;
		if (spineList != null && spineList.size() != 0) {
			String resourceDir = bookInfo.bookId;
			String resourcePath = 
				((SpineItem) spineList.get(pageIndex)).href.replace('/', '_') + ".png";
			byte[] data = 
				SyncRegistry.bookSyncer.readResourceInDir(resourceDir, resourcePath);
			bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
		}
		else {
			bitmap = null;
		}
		return bitmap;
	}
	
	private void playSmilAudio(int fragmentIndex) {
		// Flags are set before the thread starts, so the thread sees playback as active.
		smilInterrupted = false;
		smilPlaying = true;
		PlaybackTrackThread thread = new PlaybackTrackThread(this, fragmentIndex);
		thread.setDaemon(true);
		thread.start();
	}
	
	private void playSmilText(int fragmentIndex) {
		smilInterrupted = false;
		smilPlaying = true;
		AudioSyncThread thread = new AudioSyncThread(this, fragmentIndex);
		thread.setDaemon(true);
		thread.start();
	}
	
	/**
	 * msg 0 posts the next-page runnable and 1 the previous-page runnable after 100 ms; other
	 * values only show the pager and enter page mode.
	 */
	final void onPageLoaded(int msg) {
        viewPager.setVisibility(View.VISIBLE);
		startPageMode();
		stopWebLoading();
		if (msg == 0)
			new Handler().postDelayed(new NextPageRunnable(this), 100);
		else if (msg == 1)
			new Handler().postDelayed(new PreviousPageRunnable(this), 100);
	}
	
	private void readIntentExtras() {
		Intent intent = getIntent();
		bookId = 
			intent.getStringExtra("intent_book_id");
		statusBarHeight = 
			intent.getIntExtra("intent_status_bar_height", 0);
		calledFromBookshelf = 
			intent.getIntExtra("called_from_bookshelf", 0);
		// A static global read across the reader, so it must be set before initViews and
		// initReader, as onCreate does.
		AppConfig2.resourceLoader = 
			(ResourceLoader) intent.getSerializableExtra(
					"intent_epub_source_type"); 	
	}
	
	/**
	 * TOC and thumbnail lists are marked with the 1-based current page; the bookmark list is kept
	 * so setNavItems can map a selected row back to its record.
	 */
	@Override
	public ArrayList getNavItems(NavItemType type) {
		ArrayList itemList;
		if (type == NavItemType.TOC) {
			int spineIndex = clampSpineIndex(
				bookInfo.spineIndex) + 1;
			itemList = 
				ReaderBridge.loadPageList(context, tocEntries, 
					bookInfo, spineIndex);
		}
		else if (type == NavItemType.THUMBNAIL) {
			int spineIndex = clampSpineIndex(
				bookInfo.spineIndex) + 1;
			itemList = 
				ReaderBridge.loadSpineItems(context, spineList, 
					bookInfo, spineIndex);
		}
		else if (type == NavItemType.BOOKMARK) {
			bookmarkRecords = ReaderBridge.loadChapterList(context, bookInfo);
			itemList = bookmarkRecords;
		}
		else {
			itemList = null;
		}
		return itemList;
	}

	/**
	 * PlaybackListener: the host's bookmark toggle adds the page's bookmark.
	 */
	@Override
	public void onPlay() {
		bookmarkStore.saveBook(bookInfo);
		if (AppConfig2.syncEnabled && ReaderState.isBookmarkMode 
				&& SyncRegistry.syncTarget != null) {
			BookmarkItem item = pollBookMark();
			if (item != null) {
				String path = AnnotationCodec.formatAnnotationId(AnnotationCodec.noteKind, bookInfo.spineIndex, 
						-1, leftWebView.currentCfi, leftWebView.cfiOffset, 
						leftWebView.cfiNode, leftWebView.cfiIndex, leftWebView.opfDir);
				RemoteNote note = 
					new RemoteNote(path, item.bookmarkText, "", "");
				SyncRegistry.syncTarget.addNoteObserver(note);
				if (SyncRegistry.accountSyncer != null)
					SyncRegistry.accountSyncer.onItemSelected(true, PageSide.SINGLE);
			}
		}
	}
	
	public void turnPage(int direction) {
		turnPageWithFeedback(direction, true);
	}

	/**
	 * If stop throws, nothing else runs. State 1 clears both buttons and, after a user start,
	 * posts 1283 with arg 2. State 2 schedules the given fragment again. State 3 in continuous
	 * mode resets or animates the zoom back to mode 2. In play mode, any state but 2 deselects and
	 * posts 1283 with arg 3.
	 */
	public void stopSmilPlayback(int stopState, int fragmentIndex) {
		smilPlaying = false;
		try {
			mediaPlayer.stop();
		} catch (Exception e) {
			return;
		}
		if (stopState == 1) {
			smilPlayButton.setSelected(false);
			smilPlayNextButton.setSelected(false);	
			if (smilStep > 0) {
				Message message = 
					handler.obtainMessage(1283);
				message.arg1 = 2;
				handler.sendMessageDelayed(message, screenOffTimeout);
			}
		}
		if (stopState == 2)
			scheduleSmilPlay(fragmentIndex, stopState);
		if (smilPlayNextButton.isSelected() && stopState == 3) {
			if (!zoomView.hasMode(2)) {
				zoomView.zoomMode = 2;
				// At zoom 1 or below the view resets at once; when zoomed in it animates out with
				// a reset pending.
				if (zoomView.zoomLevel <= 1.0f)
					zoomView.resetZoom();
				else if (zoomView.zoomLevel > 1.0f) {
					zoomView.resetPending = true;
					zoomView.animateZoom(true);
				}
			}
		}
		else if (smilPlayButton.isSelected() && stopState != 2) {
			smilPlayButton.setSelected(false);
			Message message = 
				handler.obtainMessage(1283);
			message.arg1 = 3;
			handler.sendMessageDelayed(message, screenOffTimeout);
		}
		else if (smilPlayButton.isSelected() && stopState == 2) {
		}
	}

	@Override
	public void setSelection(int x, int y, int pointer) {
		webTouchHandled = false;
	}

	/**
	 * "true" means the web view has claimed the touch; any other value releases it.
	 */
	@Override
	public void setMediaSource(int key, String value) {
		if (value.equals("true"))
			webTouchHandled = true;
		else 
			webTouchHandled = false;
	}

	/**
	 * Event 1 shows value1 as the page label unless the host shows it itself; event 17 finishes
	 * with reload 1.
	 */
	@Override
	public void setMediaPlayback(int eventType, String value1, float value2, int value3,
			boolean visible) {
		if (eventType == 1) {
			if (!AppConfig2.syncEnabled || !ReaderState.isBookmarkMode
					|| SyncRegistry.highlightSyncer == null)
				pageNaviPageNumber.setText(value1);
		}
		else if (eventType == 17) 
			finishWithResult(false, 1, true);
	}

	@Override
	public void setMediaAttribute(int key, String name, String value) {
	}

	@Override
	public void openBook(Activity activity, int mode, int visibility) {
	}
	
	@Override
	public void showCustomView(FrameLayout customView) {
		fullscreenView = customView;
        // -1 is MATCH_PARENT in both directions, so the video fills the layout.
        videoFullscreenLayout.addView(customView, new ViewGroup.LayoutParams(-1, -1));
        videoFullscreenLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Builds the same result a click in the contents list would and runs it through
	 * onActivityResult. A bookmark's endOffset is 1-based, so 1 is subtracted.
	 */
	@Override
	public void setNavItems(NavItemType type, int viewIndex) {
		Intent intent = new Intent();
		intent.putExtra("intent_toc_list_click", true);
		if (type == NavItemType.TOC) {
			intent.putExtra("intent_now_spine_index", ((TocEntry) tocEntries.get(viewIndex)).spineIndex);
		}
		else if (type == NavItemType.THUMBNAIL) {
			intent.putExtra("intent_now_spine_index", viewIndex);
		}
		else if (type == NavItemType.BOOKMARK) {
			intent.putExtra("intent_now_spine_index", ((BookmarkRecord) bookmarkRecords.get(viewIndex)).endOffset - 1);
		}
		onActivityResult(100, Activity.RESULT_OK, intent);		
	}

	@Override
	public void setupViews(
			RenderSettings settings, 
			ReaderConfig config, 
			DisplaySettings thumbnailSettings,
			ReaderTheme theme, 
			NoteCallback noteListener,
			PageViewClasses viewClasses) {
		// Switches the whole reader into library mode through a static flag.
		AppConfig2.syncEnabled = true;
		ReaderSession.setReaderInfo(settings);
		ConfigHolder.setConfig(theme);
		ContentListenerHolder.setListener(noteListener);
		ReaderApi.applyThemeSettings(viewClasses);
	}

	/**
	 * Each handle overload stores the host listener in a static SyncRegistry slot and replaces any
	 * earlier one; several overloads are left empty.
	 */
	@Override
	public void handle(ItemSelectListener listener) {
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
	public void handle(TouchListener listener) {
	}

	@Override
	public void handle(SettingsListener listener) {
		SyncRegistry.documentSyncer = listener;
	}

	@Override
	public void handle(SelectionListener listener) {
	}

	@Override
	public void handle(VisibilityListener listener) {
		SyncRegistry.noteSyncer = listener;
	}

	@Override
	public void handle(PageFilter filter) {
		MessageHolder.setListener(filter);
	}

	@Override
	public void handle(ZoomListener listener) {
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
	public void handle(ReaderController listener) {
	}

	@Override
	public void handle(DrawListener listener) {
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
				String path = FileUtil.resolveSdcardPath(context, url, fixed_opf_dir);
				if (!path.equals("")) {
					Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
					pdfIntent.setDataAndType(
						Uri.fromFile(new File(path)), "application/pdf");	
					startActivity(pdfIntent);
				}
			}
			else if (url.indexOf("file://") >= 0) {
				String relativePath = ReaderUtil.relativePathAfter(url, fixed_opf_dir);
				if (!relativePath.equals("")) {
					String srcFile = ReaderUtil.stripFragment(relativePath);
					ReaderUtil.extractFragment(relativePath);
					int spineIndex = spineDao.getSpineIndex(bookInfo, srcFile);
					if (spineIndex >= 0) {
						int lastIndex = bookInfo.spineIndex;
						bookInfo.spineIndex = spineIndex;
						if (lastIndex != bookInfo.spineIndex) 
							refreshPage();
					}
					else {
						Intent popupIntent = new Intent(context, EPubViewerPopup.class);
						popupIntent.putExtra("intent_now_settings", bookInfo);
						popupIntent.putExtra("intent_opf_dir", fixed_opf_dir);
						popupIntent.putExtra("intent_src_file", srcFile);
						popupIntent.putExtra("intent_url", url);
						startActivity(popupIntent);
						overridePendingTransition(0, 0);
						hideTopPanel();
					}
				}
			}
		}
		else {
			Uri uri = Uri.parse(url);
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
	}

	@Override
	public void replaceText(String mediaType, String url) {
		// Audio and video open in an external viewer; "img" and other types do nothing.
		if (!mediaType.equals("img")) {
			if (mediaType.equals("audio")) {
				Intent audioIntent = new Intent(Intent.ACTION_VIEW);
				audioIntent.setDataAndType(
					FileUtil.parseUri(url), "audio/*");	
				startActivity(audioIntent);
			}
			else if (mediaType.equals("video")) {
				Intent videoIntent = new Intent(Intent.ACTION_VIEW);
				videoIntent.setDataAndType(
					FileUtil.parseUri(url), "video/*");	
				startActivity(videoIntent);	
			}
		}
	}

	/**
	 * An initial location sets the spine index, resets the shared data and posts message 1;
	 * without one, only the bookmark state is reported.
	 */
	@Override
	public void onBookLoaded(ArrayList spineItems, ArrayList tocItems,
			ArrayList noteRecords, String initialPath) {
		if (noteRecords != null) 
			ReaderBridge.syncNotes(context, bookInfo, noteRecords);
		if (initialPath != null && initialPath.length() > 0) {
			ReaderGlobals.sharedReaderData = 
				AnnotationCodec.parseAnnotationRecord(AnnotationCodec.strikeKind, 
					initialPath);
			bookInfo.spineIndex = ReaderGlobals.sharedReaderData.spineIndex;
			ReaderGlobals.sharedReaderData.reset();
			handler.sendEmptyMessage(1);
		}	
		else sendBookMarkState();
	}
	
	@Override
	public void setAutoHide(boolean autoHide) {
	}
	
	/**
	 * Only the EPUB callback source is handled; the host's provider and writer are stored only
	 * after the book opens, and false leaves them unset.
	 */
	@Override
	public boolean handleTouch(FileSource source, 
			ResourceProvider provider, ResourceWriter writer) {
		boolean result = false;
		if (AppConfig2.resourceLoader == ResourceLoader.EPUB_CALLBACK) {
			fileStream = new FileStream(source);
			if (InternalEPubDataProvider.getInstance().openEpub(fileStream)) {
				SyncRegistry.bookSyncer = provider;
				SyncRegistry.progressSyncer = writer;
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Returns the fallback of the first reference whose href matches, otherwise an empty string,
	 * including when references were never loaded.
	 */
	@Override
	public String getScriptValue(String scriptId) {
		String result = "";
		if (references != null) {
			int size = references.size();
			for (int i = 0; i < size; i++) {
				if (((Reference) references.get(i)).href.equals(scriptId))
					return ((Reference) references.get(i)).fallback;
			}
			return "";
		}
		return result;
	}

	/**
	 * In library bookmark mode it removes the host note for the page's bookmark, then writes -1
	 * for the clamped current page and reports the new bookmark state.
	 */
	@Override
	public void onPausePlayback() {
		if (AppConfig2.syncEnabled && ReaderState.isBookmarkMode 
				&& SyncRegistry.syncTarget != null) {
			BookmarkItem item = pollBookMark();
			if (item != null) {
				String path = AnnotationCodec.formatAnnotationId(AnnotationCodec.noteKind, bookInfo.spineIndex, 
						-1, leftWebView.currentCfi, leftWebView.cfiOffset, 
						leftWebView.cfiNode, leftWebView.cfiIndex, leftWebView.opfDir);
				RemoteNote note = 
					new RemoteNote(path, item.bookmarkText, "", "");
				SyncRegistry.syncTarget.removeNoteObserver(note);
			}
		}	
		bookmarkStore.updatePage(
				bookInfo, clampSpineIndex(bookInfo.spineIndex), -1);
	    sendBookMarkState();		
	}
	
	public void showPageImage(int imagePosition) {
		// The index is shifted by one before it is split into item and side. Examples: image 0
		// gives position 1, which is the right thumb of item 0. Image 1 gives position 2, the left
		// thumb of item 1. For callback sources the raw index, not the shifted position, goes to
		// loadPageBitmap.
		int position = imagePosition + 1;
		// With the default loader and no page items, the preload image is cleared.
		if (AppConfig2.resourceLoader == ResourceLoader.DEFAULT
				&& pageItems.size() == 0) {
			leftPreloadImage.setImageBitmap(null);
		}
		else {
			int itemIndex = position / 2;
			try {
				Bitmap bitmap;
				if (AppConfig2.resourceLoader == ResourceLoader.DEFAULT) {
					String path = "";
					if (position % 2 == 0)
						path = ((PageItem) pageItems.get(itemIndex)).path1;
					else if (position % 2 == 1)
						path = ((PageItem) pageItems.get(itemIndex)).path2;
					bitmap = BitmapFactory.decodeFile(path);
				}
				else
					bitmap = loadPageBitmap(imagePosition);
				leftPreloadImage.setImageBitmap(bitmap);
			}
			catch (OutOfMemoryError | Exception e) {
				leftPreloadImage.setImageBitmap(null);
			}
		}
	}

	@Override
	public void setHighlight(int x, int y, int pointer) {
		webTouchHandled = false;
	}

	/**
	 * Ignored while the web view holds the touch; otherwise "true" unlocks zoom scrolling and
	 * "false" locks it, and other values change nothing.
	 */
	@Override
	public void removeMedia(int key, String value) {
		if (!webTouchHandled) {
			if (value.equals("true"))
				zoomView.scrollLocked = false;
			else if (value.equals("false"))
				zoomView.scrollLocked = true;
		}
	}

	@Override
	public void updateAttribute(int key, String name, String value) {
	}

	@Override
	public void setSkipEnabled(boolean visible) {
	}

	@Override
	public void toggleMenu() {
		toggleTopPanel();
	}
	
	@Override
	public void onSeekProgress(int volume) {
		setVolume(volume);
	}
	
	/**
	 * Forwards the move to the zoom view unless the web view claimed the touch; setBookmark does
	 * the same for the touch-up.
	 */
	@Override
	public void scrollToPosition(int x, int y, int pointer) {
		if (!webTouchHandled)
			zoomView.handleTouchMove(x, y, pointer);
	}

	@Override
	public void removeElement(int key, String value) {
		if (webTouchHandled) {
		}
	}
	
	@Override
	public void showMenu() {
		showTopPanel(true);
	}
	
	/**
	 * A click on the page content: the next touch is again the web view's to claim.
	 */
	@Override
	public void clearSelection() {
		webTouchHandled = false;
	}
	
	@Override
	public void hide() {
		startMediaOverlay();
	}
	
	/**
	 * Acts only when the web view needs a reload. It resets the page move, reloads SMIL fragments,
	 * registers the web view with the native side, informs the host, then runs or drops a queued
	 * key turn with the same edge rules as turnPageWithFeedback, this time after 100 ms.
	 */
	@Override
	public void setPageNumber(int value) {
		if (leftWebView.needsReload) {
			zoomView.pageMoving = false;
			new Handler().postDelayed(new OnePageResetRunnable(this), 90);
			smilPageIndex = -1;
			loadSmilPars();
			initSmilState();
			jniCalrovioSetWebviewId(leftWebView, 0);
			jniCalrovioRegistEventListener(leftWebView);
			webViewReady = true;
			dismissDialogs();
			if (AppConfig2.syncEnabled && ReaderState.isBookmarkMode) {
				if (SyncRegistry.highlightSyncer != null) {
					int total = leftWebView.getSpineSize();
					int index = clampSpineIndex(
						bookInfo.spineIndex) + 1;
					String id = AnnotationCodec.formatAnnotationId(AnnotationCodec.noteKind, bookInfo.spineIndex, 
							-1, leftWebView.currentCfi, leftWebView.cfiOffset, 
							leftWebView.cfiNode, leftWebView.cfiIndex, leftWebView.opfDir);
					SyncRegistry.highlightSyncer.onHighlight(index, total, id);
				}
				sendBookMarkState();
			}
			if (zoomView.pendingTurn) {
				boolean atEdge = false;
				int spineSize = leftWebView.getSpineSize();
				if (bookInfo.spineIndex == 0 && zoomView.pendingMode == 3) {
					zoomView.pendingTurn = false;
					atEdge = true;
				}
				else if (bookInfo.spineIndex == spineSize - 1 
						|| bookInfo.spineIndex == spineSize - 2) {
					if (zoomView.pendingMode == 2) {
						zoomView.pendingTurn = false;
						atEdge = true;
					}
				}
				if (!atEdge) {
					Message message = handler.obtainMessage(10);
					handler.sendMessageDelayed(message, 100);
				}
			}
			zoomView.pendingTurn = false;
			// On the first load only, the ViewPager jumps to the stored page, marked as a move
			// made by code.
			if (firstRun) {
				firstRun = false;
	    		pageChangePending = true;
				if (useViewPager) 
					viewPager.setCurrentItem(
						bookInfo.spineIndex);
			}
		}
	}
	
	@Override
	public void setBookmark(int x, int y, int pointer) {
		if (!webTouchHandled)
			zoomView.handleTouchUp(x, y, pointer);
	}
	
	/**
	 * Side 0 looks in the current spine and any other side in the last one; the first fragment
	 * with that id and spine is played through message 11.
	 */
	@Override
	public void setTitle2(int side, String smilId) {
		if (!webTouchHandled) {
			int spineIndex = 
				(side == 0) ? currentSmilIndex : lastSmilIndex;
			int size = mediaFragments.size();
			for (int i = 0; i < size; i++) {
				if (((MediaFragment) mediaFragments.get(i)).fragmentId.equals(smilId)
						&& ((MediaFragment) mediaFragments.get(i)).spineIndex == spineIndex) {
					Message message = 
						handler.obtainMessage(11);
					message.arg1 = i;
					handler.sendMessage(message);
					return;
				}
			}	
		}
	}
	
	@Override
	public void togglePlay() {
		startMediaOverlay();
	}

	/**
	 * The audio manager is fetched here too, in case this runs before initViews has set it.
	 */
	@Override
	public void setVolume(int volume) {
		if (audioManager == null) 
			audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
	}
	
	@Override
	public void onMenuDismissed() {
	}

	@Override
	public void escapeMediaOverlay() {
	}
	
	/**
	 * Guarded by zoomActive, so repeated calls post message 7 only once; stopPageMode posts 8
	 * under the same guard.
	 */
	public void startPageMode() {
		if (!zoomActive) {
			zoomActive = true;
			zoomView.pageModeActive = true;
			Message msg = 
				handler.obtainMessage(7);
			handler.sendMessage(msg);
		}
	}
	
	@Override
	public void selectImage(int index) {
	}
	
	public void stopPageMode() {
		if (zoomActive) {
			zoomActive = false;
			zoomView.pendingTurn = false;
			zoomView.webviewMode = 1;
			Message msg = handler.obtainMessage(8);
			handler.sendMessage(msg);
			zoomView.pageModeActive = false;
			// After zoom state 2 the view is resynced to the page and reset.
			if (zoomView.lastZoomState == 2) {
				updateZoomState();
				zoomView.resetView();
			}			
		}		
	}
	
	@Override
	public void selectChapter(int index) {
	}
	
	public void stopWebLoading() {
		leftWebView.stopLoading();
	}
	
	@Override
	public void selectPage(int index) {
	}
	
	public int getSpineSize() {
		return leftWebView.getSpineSize();
	}
	
	/**
	 * Like loadPageBitmap, but it checks the index range first and returns null outside it.
	 */
	@Override
	public Bitmap getThumbnail(int pageIndex) {
		Bitmap image = null;
		if (spineList != null && spineList.size() != 0
				&& pageIndex >= 0 && pageIndex < spineList.size()) {
			String resourceDir = bookInfo.bookId;
			String resourcePath = ((SpineItem) spineList.get(pageIndex))
				.href.replace('/', '_') + ".png";
			byte[] data = 
				SyncRegistry.bookSyncer.readResourceInDir(resourceDir, 
						resourcePath);
			if (data != null)
				image = BitmapFactory.decodeByteArray(
						data, 0, data.length);
		}
		return image;		
	}
	
	public int getCurrentSpine() {
		return bookInfo.spineIndex;
	}
	
	@Override
	public Bitmap getPageImage(int pageIndex) {
		return null;
	}
	
	@Override
	public void nextPage() {
		stopPlayback();
	}

	@Override
	public void previousPage() {
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Request 100 comes from the contents list. A changed page is redrawn by message 3 after
		// 50 ms, and the ViewPager is moved even when the page is unchanged.
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 100:
			hideTopPanel();
			if (resultCode == Activity.RESULT_OK) {
				int lastIndex = 
					bookInfo.spineIndex;
				if (data.getBooleanExtra("intent_toc_list_click", false)) {
					bookInfo.spineIndex = 
						data.getIntExtra("intent_now_spine_index", 0);
					if (lastIndex != bookInfo.spineIndex) {
						pageChangePending = true;
						handler.sendEmptyMessageDelayed(3, 50);
					}
					if (useViewPager)
						viewPager.setCurrentItem(bookInfo.spineIndex);
				}							
			}
			break;
		default:
			break;
		}
	}	

	@Override
	public void onBackPressed() {
		// Back first closes a fullscreen web video; when there is none, the activity finishes.
		if (!leftWebView.hideCustomView2())
			finishWithResult(false, 0, true);
	}	

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.top_menu_home) 
			finishWithoutReload();
		else if (id == R.id.top_menu_list) 
			openTocList(true, 0);
		else if (id == R.id.top_menu_smil_play) 
			toggleSmilPlay();
		else if (id == R.id.top_menu_smil_play_next) 
			toggleSmilPlayNext();
		else if (id == R.id.top_menu_smil) 
			showVolumeDialog();
		else if (id == R.id.top_menu_book_mark_off) 
			showBookMarkMenu();
		else if (id == R.id.top_menu_book_mark_on) 
			hideBookMarkMenu();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Runs in this order: layout, intent extras that set the static resource loader, static bitmap
	 * caches, then views and reader state. Text-selected mode uses a 10 x 10 black background;
	 * otherwise a missing background comes from the theme as a bitmap or a solid accent color.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.epub_fixed_layout_book_one_page);
		readIntentExtras();
		if (BitmapCache.cover == null)
			BitmapCache.cover = 
				ConfigHolder.getConfig().getCoverBitmap();
		if (ReaderState.isTextSelected)  {
			BitmapCache.background = 
				Bitmap.createBitmap(10, 10, Bitmap.Config.RGB_565);
			BitmapCache.background.eraseColor(
				Color.rgb(0, 0, 0));	
		}
		else if (BitmapCache.background == null) {
			RenderMode backgroundType = ConfigHolder.getConfig().getThemeInfo();
			if (backgroundType == RenderMode.BITMAP)
				BitmapCache.background = ConfigHolder.getConfig().getBackgroundBitmap();
			else if (backgroundType == RenderMode.COLOR) {
				BitmapCache.background = Bitmap.createBitmap(10, 10, Bitmap.Config.RGB_565);
				BitmapCache.background.eraseColor(ConfigHolder.getConfig().getAccentColor());	
			}
		}
		initViews();
		initReader();
		DevBuildNotice.showDevBuildDialog(
			jniCheckLibType(), getApplicationContext());
	}

	@Override
	protected void onDestroy() {
		// stop may throw before playback started, so it is wrapped. The receiver, web view and
		// cache cleanup share one try, so a failure there skips the rest of that block.
		super.onDestroy();
		fixedPageWebView.active = false;
		try {
			mediaPlayer.stop();
		} catch (Exception e) {
		}
		if (mediaPlayer != null)
			mediaPlayer.release();
		try {
			unregisterReceiver(receiver);
			leftWebView.onDetach();
			leftWebView.showMessage("");
			// The caches are static, so the bitmaps are recycled and cleared here and the next
			// onCreate refills them.
			if (BitmapCache.cover != null) {
				BitmapCache.cover.recycle();
				BitmapCache.cover = null;
			}
			if (BitmapCache.background != null) {
				BitmapCache.background.recycle();
				BitmapCache.background = null;
			}
		} catch (Exception e) {
		}
		leftWebView.clearHistory();
		leftWebView.clearCache(true);
		fixedPageWebView.clearHistory();
		fixedPageWebView.clearCache(true);
		DeviceUtils.deleteFilesRecursively(context, null);	
	}
	
	/**
	 * Volume and page keys turn pages unless SMIL is playing. The menu key opens the panel without
	 * the page-move bar and the contents list 70 ms later, then still passes the key on.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_PAGE_DOWN:
			if (canTurnPage(2))
				return true; 
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_PAGE_UP:
			if (canTurnPage(1))
				return true; 
			break;
		case KeyEvent.KEYCODE_MENU:
			showTopPanel(false);
			new Handler().postDelayed(new TocListOpenRunnable(this), 70);
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}	
		
	@Override
	protected void onResume() {
		super.onResume();
		// Skipped after an orientation mismatch or when startup has already been posted.
		if (!orientationMismatch && !resumed) {
			resumed = true;
			new Handler().postDelayed(new StartupRunnable(this), 100);
		}
	}

	/**
	 * With the timeout at zero, a 1283 message posted while stopping is delivered at once; the
	 * saved value is then restored.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		int value = screenOffTimeout;
		screenOffTimeout = 0;
		stopSmilPlayback(1, -1);
		screenOffTimeout = value;
	}

	/**
	 * Reports only ACTION_MOVE as handled, so down and up events reach other handlers.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		float x = DeviceUtils.pxToDp(event.getX(), context) 
			/ DeviceUtils.pxToDp(leftWebView.getScale(), context);
		float y = DeviceUtils.pxToDp(event.getY(), context) 
			/ DeviceUtils.pxToDp(leftWebView.getScale(), context);
		return event.getAction() != MotionEvent.ACTION_DOWN 
			&& event.getAction() != MotionEvent.ACTION_UP 
			&& event.getAction() == MotionEvent.ACTION_MOVE;
	}

	/**
	 * Toggles continuous mode, which stops it if it is already on. Outside library bookmark mode
	 * it updates the overlay menu, which showVolumeDialog must have created.
	 */
	public void startMediaOverlay() {
		toggleSmilPlayNext();
		if (AppConfig2.syncEnabled && ReaderState.isBookmarkMode) 
			syncSettingsFor(PlaybackState.PLAYING);
		else {
			mediaOverlayMenu.updateForState(PlaybackState.PLAYING);
			mediaOverlayMenu.startPlayback();
		}
		playbackState = PlaybackState.PLAYING;
	}

	@Override
	public void stopPlayback() {
		// Also goes through toggleSmilPlayNext, then reports stop to the host or the menu.
		toggleSmilPlayNext();
		if (AppConfig2.syncEnabled && ReaderState.isBookmarkMode)
			syncSettingsFor(PlaybackState.STOPPED);
		else 
			mediaOverlayMenu.updateForState(PlaybackState.STOPPED);
		playbackState = PlaybackState.STOPPED;
	}

	@Override
	public void playPrevious() {
	}

	@Override
	public void playNext() {
	}

	@Override
	public boolean isControlEnabled() {
		return true;
	}

	public Activity getHostActivity() {
		return this;
	}

	@Override
	public void hideCustomView() {
		videoFullscreenLayout.setVisibility(View.INVISIBLE);
		videoFullscreenLayout.removeView(fullscreenView);
		fullscreenView = null;
	}
	
	@Override
	public FrameLayout getRootLayout() {
		return fullscreenFrame;
	}
	
	/**
	 * Rebuilds the host state from intent extras on every call; missing numbers become 0.
	 */
	@Override
	public SavedState getOptions() {
		SavedState state = new SavedState();
		Intent intent = getIntent();
		state.position = 
			intent.getIntExtra("intent_extra_data_for_library_int1", 0);
		state.pageCount = 
			intent.getIntExtra("intent_extra_data_for_library_int2", 0);
		state.lastHref = 
			intent.getStringExtra("intent_extra_data_for_library_String1");
		state.superState = 
			intent.getParcelableExtra("intent_extra_data_for_library_Parcelable1");
		return state;
	} 

	@Override
	public void refresh() {
		finishWithoutReload();
	}
}
