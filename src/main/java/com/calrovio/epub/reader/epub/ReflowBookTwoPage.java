/*
 * Runs the two-page reading screen for reflowable EPUB books: each side of the spread owns three
 * ReflowWebViews that take turns as the page on screen, the previous-spread preload and the
 * next-spread preload. The views carry codes 10–12 (left) and 20–22 (right). defaultFontSize and
 * defaultLineSpacing hold the codes now on screen, and getCurrentLeftView, getCurrentRightView and
 * webViewFor turn codes back into views. A jump sets bookInfo and loadMode, then renderPages loads
 * the left view. Each view that finishes a page comes back through onPageSpanChanged, which shows
 * that side, records history and preloads neighbours. In sync mode (AppConfig2.syncEnabled plus
 * ReaderState.isNightMode) state goes to callbacks held in SyncRegistry rather than to this
 * screen's own controls.
 */
package com.calrovio.epub.reader.epub;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Message;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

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
import com.calrovio.epub.lib.types.PageSide;
import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.lib.state.SyncRegistry;
import com.calrovio.epub.lib.stream.FileStream;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.curl.Reflow_CurlView;
import com.calrovio.epub.reader.custom.BrightnessControl;
import com.calrovio.epub.reader.custom.DelayedHandler;
import com.calrovio.epub.reader.database.SpineDao;
import com.calrovio.epub.reader.epub.view.EPubTtsHighlightView;
import com.calrovio.epub.reader.highlight.SelectionHandleOverlay;
import com.calrovio.epub.reader.model.AnnotationRecord;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.NavPoint;
import com.calrovio.epub.reader.model.NavPoint2;
import com.calrovio.epub.reader.model.PendingLoad;
import com.calrovio.epub.reader.model.SpineItem;
import com.calrovio.epub.reader.util.AnnotationCodec;
import com.calrovio.epub.reader.widget.TtsControlListener;
import com.calrovio.epub.reader.widget.TtsControlPanel;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.FloatMath;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.RelativeLayout;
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
import com.calrovio.epub.lib.model.FontInfo;
import com.calrovio.epub.lib.settings.LabelPair;
import com.calrovio.epub.lib.settings.DisplaySettings;
import com.calrovio.epub.lib.settings.PageViewClasses;
import com.calrovio.epub.lib.settings.ReaderConfig;
import com.calrovio.epub.lib.settings.RenderSettings;
import com.calrovio.epub.lib.settings.SavedState;
import com.calrovio.epub.lib.state.ReaderApi;
import com.calrovio.epub.lib.state.ReaderBridge;
import com.calrovio.epub.lib.state.ReaderGlobals;
import com.calrovio.epub.lib.state.ReaderSession;
import com.calrovio.epub.lib.state.ReaderState2;
import com.calrovio.epub.lib.types.NavItemType;
import com.calrovio.epub.lib.types.PageMode;
import com.calrovio.epub.lib.types.ResourceLoader;
import com.calrovio.epub.lib.types.TextAlign;
import com.calrovio.epub.lib.types.ThemeColor;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.bridge.ConfigHolder;
import com.calrovio.epub.reader.bridge.ContentListenerHolder;
import com.calrovio.epub.reader.bridge.MessageHolder;
import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.config.ReaderFlags;
import com.calrovio.epub.reader.database.BookDao;
import com.calrovio.epub.reader.database.BookImporter;
import com.calrovio.epub.reader.database.BookStore;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.database.ReaderCacheDao;
import com.calrovio.epub.reader.database.SmilDao;
import com.calrovio.epub.reader.epub.data.PageInfo;
import com.calrovio.epub.reader.epub.data.TtsText;
import com.calrovio.epub.reader.epub.setting.SettingKey;
import com.calrovio.epub.reader.font.FontLangType;
import com.calrovio.epub.reader.media.MediaServer;
import com.calrovio.epub.reader.media.PlaybackState;
import com.calrovio.epub.reader.model.AnchorNode;
import com.calrovio.epub.reader.model.BookmarkItem;
import com.calrovio.epub.reader.model.EncryptionInfo;
import com.calrovio.epub.reader.model.ImageTableEntry;
import com.calrovio.epub.reader.model.PageOffset;
import com.calrovio.epub.reader.model.Reference;
import com.calrovio.epub.reader.model.SearchResult;
import com.calrovio.epub.reader.model.TocEntry;
import com.calrovio.epub.reader.opf.FallbackParser;
import com.calrovio.epub.reader.util.Alerts;
import com.calrovio.epub.reader.util.CfiParser;
import com.calrovio.epub.reader.util.DevBuildNotice;
import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.InternalEPubDataProvider;
import com.calrovio.epub.reader.util.LocaleParser;
import com.calrovio.epub.reader.util.ReaderUtil;
import com.calrovio.epub.reader.util.RectUtil;
import java.util.ArrayList;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Locale;

/**
 * Two-page reflow reader activity that shows a left and a right ReflowWebView side by side.
 */
public class ReflowBookTwoPage extends BaseReaderActivity implements
        View.OnClickListener, PlaybackListener, PageListener, EventHandler, MenuControl, NavigationControl, SeekListener, PagerListener, ProgressListener, CloseListener, ReaderSettingsAccess, BookLoadListener, BookHost, ReaderView {

    /** Custom (full-screen) view handed over by the web chrome client. */
    public static View customView = null;
    /** Callback used to leave the custom view mode. */
    public static WebChromeClient.CustomViewCallback customViewCallback = null;
    /**
     * Set to the running screen in the two-page branch of onCreate; nothing in this class resets
     * it, so it can outlive the activity that set it.
     */
    public static ReflowBookTwoPage currentInstance = null;

    int pagePosition;
    /** Overlay layout that hosts the custom view. */
    private FrameLayout overlayLayout;
    /**
     * Starts INVISIBLE whenever showCustomView opens the overlay. A tap on the overlay toggles it
     * through toggleStatusIcon, and clicking it closes the overlay through dismissOverlay.
     */
    private ImageView closeVideoFullScreenButton;
    boolean viewsReady;
    boolean menuShowing;
    /**
     * False until the first onResume, which then posts PageLoadRunnable exactly once and sets this
     * flag; later resumes only redraw. onDestroy tears the views down only when both this and
     * finishing are true.
     */
    private boolean autoScroll = false;
    /**
     * Cleared in onCreate when the saved page config is 2. That branch shows an empty themed
     * layout and hands over to the single-page reader at once, without running initViews, so
     * onResume and launchReaderActivity skip the work that needs the two-page views.
     */
    private boolean enabled = true;
    /**
     * Gates the pagination runs started by loadCurrentPage and reloadCurrentPage; finishReading
     * clears it so no new pagination starts while the screen closes.
     */
    boolean allowPageTurn = true;
    boolean allowMenu = true;
    /**
     * Set by clicks that should leave the controls up (search, orientation lock, return buttons)
     * and by the host's showControls/hideControls. While it is true, onSettingChangedAt skips
     * restoreReadingMode; goToNavTarget and every onClick clear it first.
     */
    boolean hasPendingUpdate = false;
    /**
     * Layout format from the intent, 1 when absent. onCreate picks the layout from it, and it is
     * passed on unchanged when switching to the single-page or scroll reader.
     */
    private int epubFormat = 1;
    /**
     * Saved position carried in by the intent. When null, setupReader reads the stored position
     * and keeps a clone here. Reload paths set it to a clone of bookInfo, and showPages and the
     * second bookmark-range pass set it back to null once it has been used.
     */
    private BookInfo settings = null;
    private String language = "";
    /**
     * Pending contents-list selection, from the intent or from a contents click returned in
     * portrait. showPages applies it once and then sets it to null.
     */
    private PendingLoad currentSpineState = null;
    /**
     * Counts bookmark-range passes after setup in handlePageSelected and showRightSide: the first
     * pass moves it to 1, the second to 2 and sets settings to null. After that it stays at 2.
     */
    private int currentSpineCount = 0;
    int statusBarHeight = 0;
    int fontFamilyIndex = 0;
    LinearLayout bottomBar = null;
    LinearLayout bookmarkOnPanelMenu = null;
    LinearLayout bottomBar2 = null;
    /**
     * The six page views get rightFrame as their contents frame, and setupReader hands it to the
     * selection handle overlay.
     */
    private FrameLayout leftFrame = null;
    private FrameLayout rightFrame = null;
    LinearLayout bottomBar3 = null;
    private ImageView coverImage = null;
    ImageView memoIcon = null;
    /**
     * Left page-number label. pageNumberRight and pageNumberCenter are the right and centred
     * labels. updatePageNumbers writes the left and right ones, and onPopupAction writes any of
     * the three.
     */
    private TextView firstText = null;
    private TextView pageNumberRight = null;
    private TextView pageNumberCenter = null;
    /**
     * Return-to-previous-location label (return_prev_page); nextButton is the return-to-next one.
     * Both start empty and INVISIBLE, and only updateReturnButtons shows them.
     */
    TextView leftLabel = null;
    TextView nextButton = null;
    ImageView headerIcon = null;
    /**
     * Bound to the TTS start/stop control. onClick reads its selected state to choose between
     * stopTts and readAloudFromCurrentPage.
     */
    ImageView bookmarkIcon = null;
    ImageView iconT = null;
    ImageView iconU = null;
    ImageView iconV = null;
    ImageView iconW = null;
    /**
     * Add-bookmark button. setOverlayButtonVisible hides it and makes it unclickable while
     * memoMenu shows, and performHighlightAction makes it unclickable until the menu hides again.
     */
    private ImageView bookmarkButton = null;
    private LinearLayout memoMenu = null;
    private LinearLayout searchMenu = null;
    private LinearLayout bottomPanelMenu = null;
    LinearLayout brightnessControlContainer = null;
    private BrightnessControl brightnessControl = null;
    private LinearLayout fontMenu = null;
    LinearLayout bottomBar4 = null;
    private LinearLayout bottomSeekbarMenu = null;
    /**
     * Bound to the orientation_lock check box. Its checked state is passed to setOrientationLock,
     * and initViews checks it when a saved lock other than -1 exists.
     */
    CheckBox nightModeCheck = null;
    private SeekBar pageSeekBar = null;
    TextView titleLabel = null;
    TextView pageInfoView = null;
    /**
     * Hidden helper views that are never shown as pages: searchView runs text searches, pageView
     * runs pagination and ttsWebView prepares read-aloud text.
     */
    SearchWebView searchView = null;
    PageWebView pageView = null;
    EPubTtsWebView ttsWebView = null;
    /**
     * The six page views: firstPageView, leftSecondaryWebView and leftTertiaryWebView have codes
     * 10, 11 and 12 and touchSide 1. fourthPageView, fifthPageView and reflowWebViewRight2 have
     * codes 20, 21 and 22 and touchSide 2. setupReader writes these codes into each view's
     * currentSpineIndex.
     */
    ReflowWebView firstPageView = null;
    ReflowWebView leftSecondaryWebView = null;
    ReflowWebView leftTertiaryWebView = null;
    ReflowWebView fourthPageView = null;
    ReflowWebView fifthPageView = null;
    ReflowWebView reflowWebViewRight2 = null;
    /**
     * Set by assignLeftViews to the left view a backward rotation reaches next:
     * preloadPreviousSpread loads the previous spine item into it. centerWebView is the one a
     * forward rotation reaches, and goToNextSpread loads the next item into it.
     */
    private ReflowWebView leftWebView = null;
    private ReflowWebView centerWebView = null;
    /**
     * The right-side counterparts from assignRightViews: rightWebView is loaded by fillRightPage
     * for a backward turn, and currentView is loaded by advanceSpinePage for a forward turn.
     */
    private ReflowWebView rightWebView = null;
    private ReflowWebView currentView = null;
    private LinearLayout pageContainer = null;
    /**
     * 0 right after a load or reset. handlePageSelected moves it to 2 when it picks what the right
     * page shows, or to 1 at its end. goToNextSpread steps one page instead of two while it is 0.
     */
    private int currentPage2 = 0;
    /**
     * TOC rows (NavPoint) for the book, loaded by updateProgressMax or lazily by updateTtsState.
     * Row 0 also carries the book-wide page count, the completeYn pagination flag and the tocPage
     * scale factor that updateProgress and jumpToPage use. resetPageSpines empties it before every
     * full render.
     */
    private ArrayList markerList = new ArrayList();
    /**
     * Holds the code (10, 11 or 12) of the left view now on screen, whatever the name suggests.
     * canShowPanel moves it 10→11→12→10 and canFlipPage moves it 10→12→11→10. Any other value
     * makes getCurrentLeftView return null.
     */
    private int defaultFontSize = 12;
    /**
     * Right-side counterpart with codes 20, 21 and 22. Both start on the third view of their side,
     * and onBookLoaded puts them back to 12 and 22 before reloading.
     */
    private int defaultLineSpacing = 22;
    /**
     * Code of the view that handed over the custom view in showCustomView, so closePopupOverlay
     * can tell that same view to leave custom-view mode.
     */
    private int activeViewIndex = -1;
    /**
     * Screen orientation and page spread from the stored book, kept by setupReader before it
     * forces both to 2. showPages loads the exact stored page (loadMode 1) only if both were
     * already 2, and then sets these to 2.
     */
    private int lastStateA = -1;
    private int lastIndex = -1;
    String bookId = "";
    private String authorName = "";
    private String authorEmail = "";
    /**
     * Fragment id for loadMode 3 loads (a named anchor inside a spine item). bookmarkDate feeds
     * loadMode 4 and anchorCache loadMode 5; renderPages and the same-item flips in
     * onActivityResult read them.
     */
    private String bookmarkTitle = "";
    private String bookmarkDate = "";
    private String anchorCache = "";
    /**
     * Book data access. setupReader's constant switch always stores a BookStore here, and
     * onCreate's single-page branch does the same.
     */
    SpineDao bookAccess = null;
    /**
     * TOC row and book page picked on the seek bar by showPageAt or showPaginationPending;
     * goToNavTarget jumps to them. currentIndex must be a valid row index when goToNavTarget reads
     * it.
     */
    private int currentIndex = 0;
    private int currentPage = 0;
    /**
     * Set by goToNavTarget while a seek-bar pick is applied. While it is set, updateProgress does
     * not move the bar and showMenu does not close the controls. Clicks, reloads and host
     * navigation clear it.
     */
    private boolean isBookmarking = false;
    /**
     * Target of a loadMode 6 load (selection from a search hit). pageRequestB is the target of
     * loadMode 7 (history entry or stored anchor range).
     */
    private AnnotationRecord anchorPosition = null;
    private AnnotationRecord pageRequestB = null;
    /**
     * Navigation history as NavPoint2 copies. updateSpineHistory pushes onto backStack,
     * undoNavigation moves the top to forwardStack, redoNavigation moves it back, and
     * resetBookState clears both.
     */
    ArrayList backStack = new ArrayList();
    ArrayList forwardStack = new ArrayList();
    /**
     * Index into backStack of the entry the previous-location label shows. updateReturnButtons
     * chooses it and undoNavigation navigates to it.
     */
    private int backIndex = 0;
    /**
     * Index into forwardStack of the entry the next-location label shows. updateReturnButtons
     * chooses it and redoNavigation navigates to it.
     */
    private int bookmarkCount = 0;
    /**
     * Despite the name, a one-shot switch for updateSpineHistory. While it is 0, only the first
     * entry of an empty backStack is recorded. resetNavigationState sets it to 1 around its own
     * record and leaves it at 1, so the next page display can record too. Every pass through
     * updateSpineHistory sets it back to 0.
     */
    private int colorTheme = 0;
    AudioManager audioManager = null;
    private ArrayList bookmarkList = new ArrayList();
    /**
     * Footnote/note popup opened by showAnnotationPanel. Back, menu and reset paths dismiss it and
     * end drag mode on both pages.
     */
    private FootnotePopup bottomPanel = null;
    private int columnCount = 1;
    /**
     * Set while a page turn waits for preload views in PageTurnThread, and a second turn returns
     * at once while it is set. showRightSide clears it and reopens the controls once the right
     * view reports isPageReady.
     */
    boolean isDualPage = false;
    /**
     * Makes the first-page toast show once per stay at the start; rebuildLayout, after a forward
     * turn, clears it. flagB does the same for the last-page toast and is cleared by relayoutPages
     * after a backward turn.
     */
    private boolean firstPageWarned = false;
    private boolean flagB = false;
    private int animationStep = 0;
    Reflow_CurlView curlView = null;
    /**
     * Set before a PageTurnThread starts: backwardTurnPending for a backward wait, flagE for a
     * forward one, flagD to the exitReadMode argument, and flagC only when
     * ReaderFlags.loadMarkEnabled is on.
     */
    boolean flagC = false;
    boolean flagD = false;
    boolean flagE = false;
    boolean backwardTurnPending = false;
    /**
     * Halves of the spread captured for the curl effect by captureSpreadBitmaps; finishReading
     * recycles both.
     */
    Bitmap leftBitmap = null;
    Bitmap rightBitmap = null;
    /**
     * Cursor given to startPagination and passed on to pageView.startPagination by
     * reloadCurrentPage.
     */
    private int pageCursor = 0;
    /**
     * Render counter. renderPages stamps every page view's cssIndex with it and then adds one, so
     * pageNumber - 1 is the latest stamp; loadCurrentPage, runTextSearch and
     * readAloudFromCurrentPage use that value.
     */
    int pageNumber = 0;
    private boolean hasSelection = false;
    boolean isSearching = false;
    /**
     * EncryptionInfo entries loaded by BookImporter in setupReader; canOpenUrl compares resolved
     * paths against their path field.
     */
    private ArrayList highlightList = new ArrayList();
    /**
     * Seq entries that scheduleLoad copies from SmilDao for books that have them; the list is
     * reused and cleared on each run.
     */
    private ArrayList searchResults = null;
    private LinearLayout immersiveBottomMargin = null;
    private LinearLayout immersiveRightMargin = null;
    private LinearLayout immersiveRightMargin2 = null;
    private LinearLayout immersiveRightMargin3 = null;
    private LinearLayout immersiveRightMargin4 = null;
    String currentChapter = "";
    /**
     * -1 means unlocked; otherwise it holds the rotation from DeviceUtils.getTargetRotation. It is
     * passed to setRequestedOrientation and saved to preferences.
     */
    private int lockedOrientation = -1;
    /**
     * Set by finishReading just before finish(); together with autoScroll it lets onDestroy
     * release the web views.
     */
    private boolean finishing = false;
    CallbackForwarder spineLoadTracker = new CallbackForwarder();
    ReaderControlAdapter pageLoadTracker = new ReaderControlAdapter();
    /**
     * True while the reader controls are on screen. showControls sets it, restoreReadingMode
     * clears it, and captureSpreadBitmaps uses it to restore bottomBar3's visibility after
     * drawing.
     */
    private boolean bottomBarVisible = false;
    /**
     * Book pages of the back and forward history targets, written by updateReturnButtons.
     * updateTtsState sends them in onSeekDetail, as 0 when they equal the current page.
     */
    private int highlightStartPage = 0;
    private int highlightEndPage = 0;
    private SelectionHandleOverlay highlightManager = null;
    /**
     * Which current page last reported onPageViewHidden. updateTtsState encodes the selection
     * record only for that side.
     */
    private boolean isLeftSearch = false;
    private boolean isRightSearch = false;
    public final DelayedHandler uiHandler = new TwoPageHandler(this);
    BroadcastReceiver receiver = new TwoPageReceiver(this);
    /**
     * One hide runnable shared by showViewWithAutoHide and scheduleHide. Whichever runs first
     * creates it, as HideBrightnessRunnable or HideHeaderRunnable, and both then reuse that
     * object.
     */
    Runnable pendingRunnable = null;
    Runnable delayedRunnable = null;
    /**
     * Set by scheduleLoad when SmilDao has entries for the book. showDoublePageMediaNotice shows
     * its toast only then.
     */
    boolean isPaused = false;
    /**
     * Fallback references parsed by loadSearchResults; getDisplayText looks a fallback up by href.
     * Null until that parse runs.
     */
    private ArrayList bookmarkItems = null;
    private FileStream callbackData = null;
    /**
     * Search hits (SearchResult) collected by publishSearchResults across spine items. setPage
     * jumps to one, and clearMarks empties the list before a new search.
     */
    ArrayList pageList = new ArrayList();
    /**
     * Cap on stored search hits across one search; setLabel sets it, and any count below 1 means
     * no cap.
     */
    private int maxAnnotations = Integer.MAX_VALUE;
    SeekBar pageSeekBar2 = null;
    /**
     * Lists filled by getNavItems for each NavItemType. setNavItems and the select methods index
     * into them, so they must be loaded before an index from the host is used.
     */
    private ArrayList tocItems = new ArrayList();
    private ArrayList landmarkItems = new ArrayList();
    private ArrayList pageListItems = new ArrayList();
    private ArrayList loiItems = new ArrayList();
    private ArrayList highlightItems = new ArrayList();
    private ArrayList memoItems = new ArrayList();
    private ArrayList bookmarkItems2 = new ArrayList();
    private ArrayList imageItems = new ArrayList();
    private ArrayList tableItems = new ArrayList();
    /**
     * Token for the delayed posts of media locking, TTS highlight and state, and next-spine runs.
     * releaseTts drops all of them at once with removeCallbacksAndMessages.
     */
    private Object syncLock = new Object();
    EPubTtsHighlightView ttsHighlightView = null;
    TtsControlPanel ttsControlPanel = null;
    private TtsControlListener ttsControlListener = new TtsControlAdapter(this);
    /**
     * How renderPages loads the left view: 1 by position, 2 with the current annotation, 3 by
     * fragment name, 4 by search date, 5 by annotation text, 6 to anchorPosition, 7 to
     * pageRequestB. onPageSpanChanged turns 6 back into 1 when that jump completes.
     */
    int loadMode;
    /**
     * When true, removeDelayedCallback leaves the pending hide runnable in place;
     * showViewWithAutoHide clears it. isLoaded plays the same part for cancelHide and
     * scheduleHide.
     */
    boolean pendingHide;
    boolean isLoaded;
    private boolean pageChanged = false;
    CallbackForwarder panelCallback = new CallbackForwarder();
	private ImageView homeButton = null;
	ImageView topMenuMediaOverlay = null;
	ImageView ttsPauseResumeIcon = null;
	ImageView ttsPanelIcon = null;
	ImageView optionIcon = null;
	ImageView searchIcon = null;
	private int displayMode = 1;
    private int pageIndex = 0;

    static {
        // Loads the native library behind jniCheckLibType when the class is first initialised,
        // before onCreate makes its first native call.
        System.loadLibrary("gitdenepub");
    }

    /** Records the current reading position in the history list. */
    private void updateSpineHistory(int forceAdd) {
        // Picks the view whose page is the even book page of the spread: the right view when the
        // left is in pageState 3, the left view when its book page is even, otherwise the right
        // view if its page is even. If the right view is in pageState 4 or odd, nothing is
        // recorded.
        NavPoint2 layoutB;
        if (getCurrentLeftView().pageState == 3) {
            layoutB = getCurrentRightView().layoutState;
        } else if (getCurrentLeftView().getSpinePageNumber() % 2 == 0) {
            layoutB = getCurrentLeftView().layoutState;
        } else if (getCurrentRightView().pageState == 4) {
            colorTheme = 0;
            return;
        } else if (getCurrentRightView().getSpinePageNumber() % 2 != 0) {
            colorTheme = 0;
            return;
        } else {
            layoutB = getCurrentRightView().layoutState;
        }
        // Only locations whose expanded and visible flags are both "Y" are recorded. These string
        // fields must be non-null, because equals is called on them.
        if (!layoutB.expanded.equals("Y")) {
            colorTheme = 0;
            return;
        }
        if (!layoutB.visible.equals("Y")) {
            colorTheme = 0;
            return;
        }
        // The same choice is repeated to stamp the entry with the view's spine page (childCount)
        // and distance page (position); their sum is the book page the return labels show. A
        // position of -1 stops the recording.
        if (getCurrentLeftView().pageState == 3) {
            layoutB.childCount = getCurrentRightView().getSpinePage();
            layoutB.position = getCurrentRightView().getSpineDistancePage();
        } else if (getCurrentLeftView().getSpinePageNumber() % 2 == 0) {
            layoutB.childCount = getCurrentLeftView().getSpinePage();
            layoutB.position = getCurrentLeftView().getSpineDistancePage();
        } else if (getCurrentRightView().pageState == 4) {
            colorTheme = 0;
            return;
        } else if (getCurrentRightView().getSpinePageNumber() % 2 != 0) {
            colorTheme = 0;
            return;
        } else {
            layoutB.childCount = getCurrentRightView().getSpinePage();
            layoutB.position = getCurrentRightView().getSpineDistancePage();
        }
        if (layoutB.position == -1) {
            colorTheme = 0;
            return;
        }
        // A non-zero forceAdd marks the entry with parentIndex 1. A later forced record then
        // overwrites a marked top entry in place, unless it is the only entry. Example: back [A,
        // B] with B marked and a forced record C gives [A, C].
        if (forceAdd != 0) {
            layoutB.parentIndex = 1;
        }
        // An empty stack always takes the first entry, marked with historyFlag 1, whatever
        // colorTheme or display mode says. Entries added here are copies of the view's layoutState
        // object, so later changes to it do not alter recorded entries.
        int size = backStack.size();
        if (size == 0) {
            layoutB.parentIndex = 1;
            backStack.add(com.calrovio.epub.reader.util.ReaderUtil.copyNavPoint(layoutB));
        } else if (colorTheme == 0) {
            return;
        } else {
            // Beyond the first entry, a view in display mode 7 records nothing. Unforced records
            // are pushed only when they differ from the top, so staying on one spread never adds
            // duplicates.
            int displayMode = getCurrentLeftView().pageState == 3 ? getCurrentRightView().displayMode : getCurrentLeftView().displayMode;
            if (displayMode != 7) {
                if (forceAdd == 0) {
                    if (!com.calrovio.epub.reader.util.ReaderUtil.isSameReaderLocation((NavPoint2) backStack.get(size - 1), layoutB)) {
                        backStack.add(com.calrovio.epub.reader.util.ReaderUtil.copyNavPoint(layoutB));
                    }
                } else if (((NavPoint2) backStack.get(size - 1)).parentIndex == 1) {
                    if (size == 1) {
                        if (!com.calrovio.epub.reader.util.ReaderUtil.isSameReaderLocation((NavPoint2) backStack.get(size - 1), layoutB)) {
                            backStack.add(com.calrovio.epub.reader.util.ReaderUtil.copyNavPoint(layoutB));
                        }
                    } else {
                        backStack.set(size - 1, com.calrovio.epub.reader.util.ReaderUtil.copyNavPoint(layoutB));
                    }
                } else if (!com.calrovio.epub.reader.util.ReaderUtil.isSameReaderLocation((NavPoint2) backStack.get(size - 1), layoutB)) {
                    backStack.add(com.calrovio.epub.reader.util.ReaderUtil.copyNavPoint(layoutB));
                }
            }
        }
        // Every path that gets this far puts colorTheme back to 0, so one resetNavigationState
        // permits at most one further record.
        colorTheme = 0;
    }

    /**
     * Opens the bookmark-on menu (memoMenu) when targetPos is the code of the current view on its
     * side: codes below 20 are compared with the left code, others with the right. It does nothing
     * in sync mode when an account syncer is registered, and only acts while the menu is GONE (8).
     */
    private void showMenu(int targetPos) {
        if (targetPos < 20) {
            if (targetPos == defaultFontSize) {
                if (AppConfig2.syncEnabled && ReaderState.isNightMode && SyncRegistry.accountSyncer != null) {
                    return;
                }
                if (memoMenu.getVisibility() == 8) {
                    setOverlayButtonVisible(false);
                    memoMenu.startAnimation(AnimationUtils.loadAnimation(context, com.calrovio.epub.reader.app.R.anim.grow_from_topright_to_bottomleft));
                    memoMenu.setVisibility(0);
                    // Unless a seek-bar pick is being applied or the view is in display mode 7,
                    // the controls also close through restoreReadingMode.
                    if (!isBookmarking && webViewFor(targetPos).displayMode != 7) {
                        restoreReadingMode();
                    }
                }
            }
        } else if (targetPos == defaultLineSpacing) {
            if (AppConfig2.syncEnabled && ReaderState.isNightMode && SyncRegistry.accountSyncer != null) {
                return;
            }
            if (memoMenu.getVisibility() == 8) {
                setOverlayButtonVisible(false);
                memoMenu.startAnimation(AnimationUtils.loadAnimation(context, com.calrovio.epub.reader.app.R.anim.grow_from_topright_to_bottomleft));
                memoMenu.setVisibility(0);
                if (!isBookmarking && webViewFor(targetPos).displayMode != 7) {
                    restoreReadingMode();
                }
            }
        }
    }

    /**
     * Puts the static customView into the overlay and remembers the view code that asked, so
     * closePopupOverlay later tells that same view to hide it. The overlay must not already hold
     * customView, because addView refuses a view that has a parent.
     */
    private void showCustomView(int index) {
        activeViewIndex = index;
        overlayLayout.setVisibility(0);
        closeVideoFullScreenButton.setVisibility(4);
        overlayLayout.addView(customView);
    }

    /**
     * Pushes bookInfo.fontSize to all six views. Every caller that changes a setting passes 1,
     * which hides the page views first; setupReader passes 0, because initViews left the views
     * hidden anyway.
     */
    private void applyFontSize(int prevType) {
        if (prevType == 1) {
            hideReflowViews();
        }
        firstPageView.setDefaultFontSize(bookInfo.fontSize);
        leftSecondaryWebView.setDefaultFontSize(bookInfo.fontSize);
        leftTertiaryWebView.setDefaultFontSize(bookInfo.fontSize);
        fourthPageView.setDefaultFontSize(bookInfo.fontSize);
        fifthPageView.setDefaultFontSize(bookInfo.fontSize);
        reflowWebViewRight2.setDefaultFontSize(bookInfo.fontSize);
    }

    /**
     * Reports one side's position to the sync callbacks. For a code matching the current left or
     * right view, it sends onSeekDetail to chapterSyncer and tells accountSyncer whether that page
     * has annotation items. It does nothing outside sync mode or for any other code.
     */
    final void updateTtsState(int child) {
        boolean visible;
        if (!AppConfig2.syncEnabled || !ReaderState.isNightMode) {
            return;
        }
        if (child == defaultFontSize) {
            if (SyncRegistry.chapterSyncer != null) {
                // TOC rows are loaded here on first need, because the completeYn check below reads
                // row 0; the store must return at least one row, or get(0) throws.
                if (markerList.size() == 0) {
                    markerList.clear();
                    bookAccess.loadTocEntries(markerList, bookInfo);
                }
                if (getCurrentLeftView() != null) {
                    String wordSelectionInfo = "";
                    if (isLeftSearch) {
                        wordSelectionInfo = AnnotationCodec.formatAnnotationRecord(AnnotationCodec.noteKind, getCurrentLeftView().pageState2.spineIndex, getCurrentLeftView().pageState2.anchorNodeId, getCurrentLeftView().pageState2.anchorOffsetValue, getCurrentLeftView().pageState2.focusNodeId, getCurrentLeftView().pageState2.focusOffsetValue, getCurrentLeftView().layoutState.text);
                    }
                    // With pagination complete, the page sent is the book page: the spine item's
                    // distancePage plus the page inside it, e.g. 40 + 3 = 43. A history target
                    // equal to that page is sent as 0. Before completion only spine-relative
                    // numbers go out.
                    if (((NavPoint) markerList.get(0)).completeYn.equals("Y")) {
                        int currentPageNum = ((SpineItem) getCurrentLeftView().pageList.get(getCurrentLeftView().pageState2.spineIndex)).distancePage + getCurrentLeftView().pageState2.page;
                        int totalBookPages = getCurrentLeftView().getBookTotalPage();
                        int startPage = highlightStartPage == currentPageNum ? 0 : highlightStartPage;
                        int endPage = highlightEndPage == currentPageNum ? 0 : highlightEndPage;
                        SyncRegistry.chapterSyncer.onSeekDetail(currentChapter, currentPageNum, totalBookPages, getCurrentLeftView().getSpinePage(), getCurrentLeftView().getSpineTotalPage(), wordSelectionInfo, startPage, endPage);
                    } else {
                        SyncRegistry.chapterSyncer.onSeekDetail("", 0, 0, getCurrentLeftView().getSpinePage(), getCurrentLeftView().getSpineTotalPage(), wordSelectionInfo, 0, 0);
                    }
                }
            }
            if (SyncRegistry.accountSyncer != null) {
                visible = getCurrentLeftView().annotationItems.size() > 0;
                SyncRegistry.accountSyncer.onItemSelected(visible, PageSide.LEFT);
            }
        } else if (child == defaultLineSpacing) {
            if (SyncRegistry.chapterSyncer != null) {
                if (markerList.size() == 0) {
                    markerList.clear();
                    bookAccess.loadTocEntries(markerList, bookInfo);
                }
                if (getCurrentRightView() != null) {
                    String wordSelectionInfo2 = "";
                    if (isRightSearch) {
                        wordSelectionInfo2 = AnnotationCodec.formatAnnotationRecord(AnnotationCodec.noteKind, getCurrentRightView().pageState2.spineIndex, getCurrentRightView().pageState2.anchorNodeId, getCurrentRightView().pageState2.anchorOffsetValue, getCurrentRightView().pageState2.focusNodeId, getCurrentRightView().pageState2.focusOffsetValue, getCurrentRightView().layoutState.text);
                    }
                    if (((NavPoint) markerList.get(0)).completeYn.equals("Y")) {
                        int currentPageNum2 = ((SpineItem) getCurrentRightView().pageList.get(getCurrentRightView().pageState2.spineIndex)).distancePage + getCurrentRightView().pageState2.page;
                        int totalBookPages2 = getCurrentRightView().getBookTotalPage();
                        int startPage2 = highlightStartPage == currentPageNum2 ? 0 : highlightStartPage;
                        int endPage2 = highlightEndPage == currentPageNum2 ? 0 : highlightEndPage;
                        SyncRegistry.chapterSyncer.onSeekDetail(currentChapter, currentPageNum2, totalBookPages2, getCurrentRightView().getSpinePage(), getCurrentRightView().getSpineTotalPage(), wordSelectionInfo2, startPage2, endPage2);
                    } else {
                        SyncRegistry.chapterSyncer.onSeekDetail("", 0, 0, getCurrentRightView().getSpinePage(), getCurrentRightView().getSpineTotalPage(), wordSelectionInfo2, 0, 0);
                    }
                }
            }
            if (SyncRegistry.accountSyncer != null) {
                visible = getCurrentRightView().annotationItems.size() > 0;
                SyncRegistry.accountSyncer.onItemSelected(visible, PageSide.RIGHT);
            }
        }
    }

    /**
     * Scrolls the current left view to the given page, then gives every left view the spine
     * indexes held by all three and the current one's index, so each sets its media layer against
     * the same picture. syncRightSpine does the same for the right views.
     */
    private void syncLeftSpine(int targetSpine) {
        scrollLeftPage(targetSpine);
        int[] spineInfo = {-1, -1, -1};
        spineInfo[0] = firstPageView.getSpineIndex();
        spineInfo[1] = leftSecondaryWebView.getSpineIndex();
        spineInfo[2] = leftTertiaryWebView.getSpineIndex();
        firstPageView.setMediaLayerState(spineInfo, getCurrentLeftView().getSpineIndex(), false);
        leftSecondaryWebView.setMediaLayerState(spineInfo, getCurrentLeftView().getSpineIndex(), false);
        leftTertiaryWebView.setMediaLayerState(spineInfo, getCurrentLeftView().getSpineIndex(), false);
    }

    private void syncRightSpine(int targetSpine) {
        scrollRightPage(targetSpine);
        int[] spineInfo = {-1, -1, -1};
        spineInfo[0] = fourthPageView.getSpineIndex();
        spineInfo[1] = fifthPageView.getSpineIndex();
        spineInfo[2] = reflowWebViewRight2.getSpineIndex();
        fourthPageView.setMediaLayerState(spineInfo, getCurrentRightView().getSpineIndex(), false);
        fifthPageView.setMediaLayerState(spineInfo, getCurrentRightView().getSpineIndex(), false);
        reflowWebViewRight2.setMediaLayerState(spineInfo, getCurrentRightView().getSpineIndex(), false);
    }

    /**
     * Only a view in pageState 1 scrolls. Page n starts (n - 1) page units in, scaled by the zoom,
     * horizontally or downward for format 3. For example, page 3 with htmlUnitWidth 600 and scale
     * 1.5 scrolls to x = 1800.
     */
    private void scrollLeftPage(int pageType) {
        if (getCurrentLeftView().pageState == 1) {
            if (bookInfo.epubFormat == 3) {
                getCurrentLeftView().scrollTo(0, (int) ((pageType - 1) * getCurrentLeftView().htmlUnitHeight * getCurrentLeftView().getScale()));
            } else {
                getCurrentLeftView().scrollTo((int) ((pageType - 1) * getCurrentLeftView().htmlUnitWidth * getCurrentLeftView().getScale()), 0);
            }
        }
    }

    private void scrollRightPage(int pageType) {
        if (getCurrentRightView().pageState == 1) {
            if (bookInfo.epubFormat == 3) {
                getCurrentRightView().scrollTo(0, (int) ((pageType - 1) * getCurrentRightView().htmlUnitHeight * getCurrentRightView().getScale()));
            } else {
                getCurrentRightView().scrollTo((int) ((pageType - 1) * getCurrentRightView().htmlUnitWidth * getCurrentRightView().getScale()), 0);
            }
        }
    }

    /** Closes open popups or turns the page; returns false while music plays or the overlay is shown. */
    private boolean handleBackPressed(int layoutMode) {
        // consume records whether a selection popup was closed. Only when none was, and no
        // footnote popup is open, does the key turn the page through sendScrollMessage. The method
        // returns audioConsume, so onKeyDown passes volume keys to the system only while music
        // plays or the overlay shows.
        boolean consume = true;
        boolean audioConsume = true;
        if (audioManager.isMusicActive()) {
            audioConsume = false;
        } else if (overlayLayout.getVisibility() == 0) {
            audioConsume = false;
        } else if (fontPanel.isPanelShowing()) {
            getCurrentLeftView().dragMode = false;
            getCurrentRightView().dragMode = false;
        } else {
            if (getCurrentLeftView().highlightHandler2 != null && getCurrentLeftView().highlightHandler2.isShowing() == true) {
                getCurrentLeftView().clearSelection();
                consume = true;
            } else {
                consume = false;
            }
            if (getCurrentRightView().highlightHandler2 != null && getCurrentRightView().highlightHandler2.isShowing() == true) {
                getCurrentRightView().clearSelection();
                consume = true;
            }
            if (getCurrentLeftView().selectionListener != null && getCurrentLeftView().selectionListener.isShowing() == true) {
                getCurrentLeftView().clearSelection();
                consume = true;
            }
            if (getCurrentRightView().selectionListener != null && getCurrentRightView().selectionListener.isShowing() == true) {
                getCurrentRightView().clearSelection();
                consume = true;
            }
            if (consume != true) {
                if (bottomPanel == null || !bottomPanel.isShowing()) {
                    getCurrentLeftView().pageTurnPending = false;
                    getCurrentRightView().pageTurnPending = false;
                    sendScrollMessage(layoutMode);
                } else {
                    bottomPanel.dismiss();
                    getCurrentLeftView().dragMode = false;
                    getCurrentRightView().dragMode = false;
                }
            }
        }
        return audioConsume;
    }

    /**
     * Posts message 301 after 20 ms to one current view, with obj "x:y" naming a point at half
     * height. For the right view the point is 2 pixels in from its right edge, e.g. "798:600" for
     * an 800×1200 view; for the left view it is 2 pixels in from its left edge. Layout 1 targets
     * the right view for formats 2 and 3 and the left view otherwise. Layout 2 mirrors that, so
     * the volume and page keys act the other way round in right-to-left and vertical books.
     */
    final void sendScrollMessage(int layoutMode) {
        if (layoutMode == 1) {
            if (bookInfo.epubFormat == 3) {
                Message msg = getCurrentRightView().uiHandler.obtainMessage(301);
                msg.obj = (getCurrentRightView().getWebViewHtmlUnitWidth() - 2) + ":" + (getCurrentRightView().getWebViewHtmlUnitHeight() / 2);
                msg.arg1 = 1;
                msg.arg2 = 0;
                getCurrentRightView().uiHandler.sendMessageDelayed(msg, 20L);
            } else if (bookInfo.epubFormat == 2) {
                Message msg = getCurrentRightView().uiHandler.obtainMessage(301);
                msg.obj = (getCurrentRightView().getWebViewHtmlUnitWidth() - 2) + ":" + (getCurrentRightView().getWebViewHtmlUnitHeight() / 2);
                msg.arg1 = 1;
                msg.arg2 = 0;
                getCurrentRightView().uiHandler.sendMessageDelayed(msg, 20L);
            } else {
                Message msg = getCurrentLeftView().uiHandler.obtainMessage(301);
                msg.obj = "2:" + (getCurrentLeftView().getWebViewHtmlUnitHeight() / 2);
                msg.arg1 = 1;
                msg.arg2 = 0;
                getCurrentLeftView().uiHandler.sendMessageDelayed(msg, 20L);
            }
        } else if (layoutMode == 2) {
            if (bookInfo.epubFormat == 3) {
                Message msg = getCurrentLeftView().uiHandler.obtainMessage(301);
                msg.obj = "2:" + (getCurrentLeftView().getWebViewHtmlUnitHeight() / 2);
                msg.arg1 = 1;
                msg.arg2 = 0;
                getCurrentLeftView().uiHandler.sendMessageDelayed(msg, 20L);
            } else if (bookInfo.epubFormat == 2) {
                Message msg = getCurrentLeftView().uiHandler.obtainMessage(301);
                msg.obj = "2:" + (getCurrentLeftView().getWebViewHtmlUnitHeight() / 2);
                msg.arg1 = 1;
                msg.arg2 = 0;
                getCurrentLeftView().uiHandler.sendMessageDelayed(msg, 20L);
            } else {
                Message msg = getCurrentRightView().uiHandler.obtainMessage(301);
                msg.obj = (getCurrentRightView().getWebViewHtmlUnitWidth() - 2) + ":" + (getCurrentRightView().getWebViewHtmlUnitHeight() / 2);
                msg.arg1 = 1;
                msg.arg2 = 0;
                getCurrentRightView().uiHandler.sendMessageDelayed(msg, 20L);
            }
        }
    }

    /**
     * Finishes a backward rotation after canFlipPage changed the view codes. It marks the new
     * current views as showing, resets each to its stored page, redisplays both sides with
     * direction 1 so only previous-spread preloads run, and restores media layers. Clearing flagB
     * lets the last-page toast appear again.
     */
    final void relayoutPages(int isEnd) {
        setLeftWebViewVisibility(defaultFontSize);
        setRightWebViewVisibility(defaultLineSpacing);
        getCurrentLeftView().clearSelection();
        getCurrentLeftView().setCurrentPage(getCurrentLeftView().pageState2.page);
        getCurrentRightView().clearSelection();
        getCurrentRightView().setCurrentPage(getCurrentRightView().pageState2.page);
        restartLeftPages();
        restartRightPages();
        getCurrentLeftView().mediaManager.setVisibleLayer(getCurrentLeftView().pageState2.spineIndex, getCurrentLeftView().pageState2.page);
        getCurrentRightView().mediaManager.setVisibleLayer(getCurrentRightView().pageState2.spineIndex, getCurrentRightView().pageState2.page);
        flagB = false;
        getCurrentLeftView().applyScrollMode(0, isEnd);
        onLayoutChanged(0);
        if (AppConfig2.syncEnabled && ReaderState.isNightMode) {
            if (SyncRegistry.chapterSyncer != null) {
                Message msg = uiHandler.obtainMessage(10003);
                msg.arg1 = defaultFontSize;
                msg = uiHandler.obtainMessage(10003);
                msg.arg1 = defaultLineSpacing;
            }
        }
    }

    /**
     * Forward counterpart of relayoutPages, called by canShowPanel after a forward rotation. It
     * redisplays with direction 2 so only next-spread preloads run, clears firstPageWarned so the
     * first-page toast can show again, and applies the scroll mode to the right view.
     */
    final void rebuildLayout(int isEnd) {
        setLeftWebViewVisibility(defaultFontSize);
        setRightWebViewVisibility(defaultLineSpacing);
        getCurrentLeftView().clearSelection();
        getCurrentLeftView().setCurrentPage(getCurrentLeftView().pageState2.page);
        getCurrentRightView().clearSelection();
        getCurrentRightView().setCurrentPage(getCurrentRightView().pageState2.page);
        reloadLeft();
        reloadRight();
        getCurrentLeftView().mediaManager.setVisibleLayer(getCurrentLeftView().pageState2.spineIndex, getCurrentLeftView().pageState2.page);
        getCurrentRightView().mediaManager.setVisibleLayer(getCurrentRightView().pageState2.spineIndex, getCurrentRightView().pageState2.page);
        firstPageWarned = false;
        getCurrentRightView().applyScrollMode(0, isEnd);
        onLayoutChanged(0);
        if (AppConfig2.syncEnabled && ReaderState.isNightMode) {
            if (SyncRegistry.chapterSyncer != null) {
                Message msg = uiHandler.obtainMessage(10003);
                msg.arg1 = defaultFontSize;
                msg = uiHandler.obtainMessage(10003);
                msg.arg1 = defaultLineSpacing;
            }
        }
    }

    /**
     * Writes the two labels for the spread holding book page pageNum, with even pages on the left.
     * With 100 pages: 1 → "" and "1 / 100"; 7 → "6 / 100" and "7 / 100"; 8 → "8 / 100" and "9 /
     * 100"; 100 → "100 / 100" and "". An odd last page, e.g. 99 of 99, gives "98 / 99" and "99 /
     * 99". Nothing changes for pageNum < 1 or when the book total is below 1.
     */
    private void updatePageNumbers(int pageNum) {
        int totalPages;
        if (pageNum >= 1 && (totalPages = getCurrentLeftView().getBookTotalPage()) >= 1) {
            String leftPageText;
            String rightPageText;
            if (pageNum == 1) {
                leftPageText = "";
                rightPageText = "1 / " + totalPages;
            } else if (pageNum == totalPages) {
                if (pageNum % 2 == 0) {
                    leftPageText = pageNum + " / " + totalPages;
                    rightPageText = "";
                } else {
                    leftPageText = (pageNum - 1) + " / " + totalPages;
                    rightPageText = pageNum + " / " + totalPages;
                }
            } else if (pageNum % 2 == 0) {
                leftPageText = pageNum + " / " + totalPages;
                rightPageText = (pageNum + 1) + " / " + totalPages;
            } else {
                leftPageText = (pageNum - 1) + " / " + totalPages;
                rightPageText = pageNum + " / " + totalPages;
            }
            this.firstText.setText(leftPageText);
            this.pageNumberRight.setText(rightPageText);
        }
    }

    /**
     * Announces the end of a search in one spine item by broadcast; when a status syncer is
     * registered, that item's hits are also forwarded by publishSearchResults.
     */
    final void broadcastSpineSearchEnd(int spineIndex) {
        Intent intent = new Intent();
        intent.setAction("end_spine_text_search");
        intent.putExtra("br_spine_index", spineIndex);
        sendBroadcast(intent);
        if (AppConfig2.syncEnabled && SyncRegistry.statusSyncer != null) {
            publishSearchResults(spineIndex);
        }
    }

    /**
     * Marks exactly one left view as the showing one from defaultFontSize; the argument is not
     * read. A code outside 10–12 changes nothing. setRightWebViewVisibility does the same with
     * defaultLineSpacing.
     */
    private void setLeftWebViewVisibility(int fontSize) {
        if (defaultFontSize == 10) {
            firstPageView.setShowingWebview(true);
            leftSecondaryWebView.setShowingWebview(false);
            leftTertiaryWebView.setShowingWebview(false);
        } else if (defaultFontSize == 11) {
            firstPageView.setShowingWebview(false);
            leftSecondaryWebView.setShowingWebview(true);
            leftTertiaryWebView.setShowingWebview(false);
        } else if (defaultFontSize == 12) {
            firstPageView.setShowingWebview(false);
            leftSecondaryWebView.setShowingWebview(false);
            leftTertiaryWebView.setShowingWebview(true);
        }
    }

    private void setRightWebViewVisibility(int fontSize) {
        if (defaultLineSpacing == 20) {
            fourthPageView.setShowingWebview(true);
            fifthPageView.setShowingWebview(false);
            reflowWebViewRight2.setShowingWebview(false);
        } else if (defaultLineSpacing == 21) {
            fourthPageView.setShowingWebview(false);
            fifthPageView.setShowingWebview(true);
            reflowWebViewRight2.setShowingWebview(false);
        } else if (defaultLineSpacing == 22) {
            fourthPageView.setShowingWebview(false);
            fifthPageView.setShowingWebview(false);
            reflowWebViewRight2.setShowingWebview(true);
        }
    }

    /** Returns the spine index containing the given global page number. */
    private int getSpineIndexForPage(int pageNumber) {
        int count = getCurrentLeftView().pageList.size();
        for (int spineIndex = 0; spineIndex < count; ++spineIndex) {
            SpineItem spineItem = (SpineItem) getCurrentLeftView().pageList.get(spineIndex);
            // Item i covers pages distancePage + 1 through distancePage + totalPage. With
            // distancePage 40 and totalPage 12, pages 41–52 map to it and page 40 does not.
            if (spineItem.distancePage < pageNumber && pageNumber <= (spineItem.distancePage + spineItem.totalPage)) {
                return spineIndex;
            }
        }
        return -1;
    }

    /**
     * collect search results for the given spine and pass them to the registered search callback
     *
     * @param spineIndex spine index
     */
    private void publishSearchResults(int spineIndex) {
        if (SyncRegistry.statusSyncer != null) {
            ArrayList list = new ArrayList<>();
            // Hits for this item are read from the cache database. Numbering continues from
            // pageList.size(), so each hit keeps a unique index across all items searched.
            new ReaderCacheDao(context).loadSearchTexts(bookInfo, list, spineIndex);
            int size = list.size();
            if (size > 0) {
                int index = pageList.size();
                for (int i = 0; i < size; i++) {
                    // Stops once the total number of stored hits reaches maxAnnotations.
                    // Example: with a limit of 100, 98 hits already stored and 5 new ones, hits 98
                    // and 99 are added and the notice is shown instead of the other three.
                    if (index >= maxAnnotations) {
                        searchView.stopSearch("");
                        break;
                    }
                    pageList.add(list.get(i));
                    LabelPair hit = new LabelPair();
                    hit.firstIndex = index;
                    hit.firstLabel = ((SearchResult) list.get(i)).tocText;
                    hit.secondLabel = ((SearchResult) list.get(i)).fullTextInRange;
                    hit.secondIndex = ((SearchResult) list.get(i)).spanStart;
                    SyncRegistry.statusSyncer.attachListener(hit);
                    index++;
                }
            }
            // The temporary list is emptied once its hits have been copied into pageList and
            // sent to the callback.
            list.clear();
        }
    }

    /**
     * mirror the bitmap horizontally and recycle the source
     *
     * @param bitmap source bitmap
     * @return mirrored bitmap
     */
    Bitmap flipHorizontally(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        // preScale(-1, 1) mirrors around x. createBitmap applies the matrix and places the result
        // back at the origin, so the output has the same width and height.
        matrix.preScale(-1.0F, 1.0F);
        Bitmap newImage = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // The source is recycled, so callers must stop using the bitmap they passed;
        // captureSpreadBitmaps reassigns leftBitmap to the returned one.
        bitmap.recycle();
        return newImage;
    }

    /**
     * move to the given spine and page
     *
     * @param nextIndex spine index
     * @param nextPage page in spine
     * @param value page number text
     */
    private void goToLocation(int nextIndex, int nextPage, String value) {

        // value is the book page for the labels; a non-numeric string parses to 0, which
        // updatePageNumbers ignores.
        int result = ReaderUtil.parseIntOrZero(value);
        updatePageNumbers(result);

        int s = getCurrentLeftView().getSpineIndex();  // current spine index
        int sp = getCurrentLeftView().getSpinePage();

        // bookInfo is updated before resetNavigationState, which reads the views' own layoutState.
        // The history entry therefore records the place being left, not the target.
        bookInfo.spineIndex = nextIndex;
        bookInfo.page = nextPage;
        loadMode = 1;
        resetNavigationState();

        // A full render is needed when the left view has no page yet (-1) or holds another spine
        // item. Otherwise the views are hidden and the current left view flips to the page inside
        // the item it already has.
        if ((sp == -1) || (s != bookInfo.spineIndex)) {
            currentPage2 = 0;
            renderPages();
        } else {
            hideReflowViews();
            currentPage2 = 0;
            getCurrentLeftView().flipToPage(nextPage, sp, "", true, 0);
        }
    }

    /**
     * open link from current webview
     *
     * @param spineIndex spine index, negative when the link does not point to a spine
     * @param srcValue url of the link
     * @param fragment source file passed to the popup
     * @param value title passed to the page flip
     * @param myWebviewIndex current webview index
     */
    private void openLink(int spineIndex, String srcValue, String fragment, String value, int myWebviewIndex) {

        // A link inside the book clears the page labels, since the new page is unknown until it
        // loads. The fragment (value) drives a loadMode 3 name lookup starting from page 1.
        if (spineIndex >= 0) {

            firstText.setText("");
            pageNumberRight.setText("");

            int s = getCurrentLeftView().getSpineIndex();  // current spine index
            int sp = getCurrentLeftView().getSpinePage();

            this.bookmarkTitle = value;
            bookInfo.spineIndex = spineIndex;
            bookInfo.page = 1;
            loadMode = 3;
            resetNavigationState();

            if ((sp == -1) || (s != bookInfo.spineIndex)) {  // need to update
                currentPage2 = 0;
                renderPages();
            } else {   // need only page flip
                hideReflowViews();
                currentPage2 = 0;
                getCurrentLeftView().flipToPage(1, sp, this.bookmarkTitle, false, 0);
            }
        } else {
            // Other targets: image files open the image popup. Anything else opens EPubViewerPopup
            // for result 300, and onActivityResult turns that result into navigateToAnchor.
            if (FileUtil.isImageFile(srcValue)) {
                openImagePopup(srcValue, getCurrentLeftView().currentSpineIndex);
            } else {

                BookInfo newBookInfo = ReaderUtil.cloneBookInfo(webViewFor(myWebviewIndex).getSpineSettings());

                // If the language in the page HTML maps to a different FontLangType than the
                // settings' font type, the popup gets that type's minId instead. An unknown
                // language counts as EN.
                FontLangType type = FontLangType.fromCode(webViewFor(myWebviewIndex).getLanguageInHtml());
                if (type == FontLangType.UNKNOWN) {
                    type = FontLangType.EN;
                }

                if (type != FontLangType.fromId(newBookInfo.fontType)) {
                    newBookInfo.fontType = type.minId;
                }

                Intent ipi = new Intent(context, EPubViewerPopup.class);
                ipi.putExtra("intent_now_settings", newBookInfo);
                ipi.putExtra("intent_opf_dir", webViewFor(myWebviewIndex).getSpineOpfDir());
                ipi.putExtra("intent_src_file", fragment);
                ipi.putExtra("intent_url", srcValue);
                ipi.putExtra("intent_my_webview_index", myWebviewIndex);
                startActivityForResult(ipi, 300);
                overridePendingTransition(0, 0);
            }

            restoreReadingMode();
        }
    }

    /**
     * apply font family
     *
     * @param fontType The font type
     * @param bundleLocale font locale
     * @param fontLabel font label
     * @param fontPath font path
     * @param fontRealLabel font label to apply
     * @param fontNcxStyle font id
     */
    private void applyFontFamilySettings(int fontType, String bundleLocale, String fontLabel, String fontPath, String fontRealLabel, String fontNcxStyle) {

        saveStaticSettings(true, fontType, bundleLocale, fontLabel, fontPath, fontRealLabel, fontNcxStyle);

        // Font type codes are 900000 for the book's own font and 900001 + index for entry index of
        // the font list, so index 0 becomes 900001; setupReader reverses the mapping.
        bookInfo.fontType = 900000 + (fontType + 1);
        applySetting(SettingKey.FONT_FAMILY, bookInfo.fontType);
    }

    /**
     * start loading on a background daemon thread
     *
     * @param loadMode load mode to use
     * @param refresh flag passed to the loading thread
     */
    void startLoading(int loadMode, boolean refresh) {
        // Stores the mode for the load that BookOpenThread starts. handleCommand passes 1,
        // applySetting passes 2, and showPages later renders straight away for 2. Daemon status
        // keeps the thread from holding the process open.
        this.loadMode = loadMode;
        BookOpenThread thread = new BookOpenThread(this, refresh);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * move to the selection described by the intent
     *
     * @param intent intent holding the page, spine and selection nodes
     */
    private void goToSelection(Intent intent) {
        restoreReadingMode();
        // intent_now_page is a book page for the labels. setPage sends 0 for a hit on page 0 of a
        // later item, and updatePageNumbers ignores 0.
        int nowPage = intent.getIntExtra("intent_now_page", 0);
        updatePageNumbers(nowPage);

        int s = getCurrentLeftView().getSpineIndex();
        int sp = getCurrentLeftView().getSpinePage();

        bookInfo.spineIndex = intent.getIntExtra("intent_now_spine_index", 0);
        // The selection becomes anchorPosition with kind 2 and loadMode 6. Old highlight layers on
        // both current pages are cleared first, so no earlier selection stays drawn.
        anchorPosition = new AnnotationRecord();
        anchorPosition.anchorNodeId = intent.getStringExtra("intent_anchornode_id");
        anchorPosition.anchorOffset = intent.getIntExtra("intent_anchoroffset_value", 0);
        anchorPosition.focusNodeId = intent.getStringExtra("intent_focusnode_id");
        anchorPosition.focusOffset = intent.getIntExtra("intent_focusoffset_value", 0);
        anchorPosition.kind = 2;
        anchorPosition.page = nowPage;
        loadMode = 6;
        getCurrentLeftView().highlightManager.clearLayers();
        getCurrentRightView().highlightManager.clearLayers();
        resetNavigationState();

        // Inside the loaded item the left view seeks to the selection directly; otherwise
        // renderPages reloads. When all views are ready, onPageSpanChanged hands an odd-page
        // selection in the first spine item to the right view.
        if ((sp != -1) && (s == bookInfo.spineIndex)) {
            hideReflowViews();
            currentPage2 = 0;
            getCurrentLeftView().setCurrentPageInfo(anchorPosition);
        } else {
            currentPage2 = 0;
            renderPages();
        }
    }

    /**
     * show the view and schedule hiding it after 1.5 seconds
     *
     * @param view view to show
     */
    void showViewWithAutoHide(View view) {
        // Any earlier hide still pending on this view is cancelled first, so the 1.5 s count
        // restarts from this call.
        removeDelayedCallback(view);
        if (pendingRunnable == null) {
            pendingRunnable = new HideBrightnessRunnable(this);
        }
        pendingHide = false;
        view.postDelayed(pendingRunnable, 1500L);
    }

    /**
     * open the annotation panel for the selected anchor node
     *
     * @param anchorNode selected node
     * @param selection text passed to the panel
     * @param memo text passed to the panel
     * @param viewIndex index of the webview holding the selection
     */
    private void showAnnotationPanel(AnchorNode anchorNode, String selection, String memo, int viewIndex) {
        // Only one footnote popup at a time: a call while one shows does nothing. Drag mode on
        // both pages stays on until a close path (back key, menu key, resetBookState) turns it
        // off.
        if (bottomPanel == null || !bottomPanel.isShowing()) {
            panelCallback.setListener(this);
            bottomPanel = new FootnotePopup(context);
            bottomPanel.setDismissListener(panelCallback);
            getCurrentLeftView().dragMode = true;
            getCurrentRightView().dragMode = true;
            restoreReadingMode();
            webViewFor(viewIndex).setAnchorNodeSelected(anchorNode);

            BookInfo newBookInfo = ReaderUtil.cloneBookInfo(bookInfo);
            FontLangType type = FontLangType.fromCode(webViewFor(viewIndex).getLanguageInHtml());
            if (type == FontLangType.UNKNOWN) {
                type = FontLangType.EN;
            }
            if (type != FontLangType.fromId(newBookInfo.fontType)) {
                newBookInfo.fontType = type.minId;
            }
            bottomPanel.show(webViewFor(viewIndex), viewIndex, anchorNode, webViewFor(viewIndex).getScale(), newBookInfo,
                    webViewFor(viewIndex).getSpineOpfDir(), selection, memo, context);
        }
    }

    /**
     * move to a location from the navigation history
     *
     * @param nav history entry
     */
    private void navigateToSpan(NavPoint2 nav) {
        // position + childCount is the book page updateSpineHistory stored, e.g. 40 + 3 = 43. It
        // is used only for the labels, and only when the book total is known.
        int startPage = nav.position;
        int page = nav.childCount + startPage;
        if (page > 0 && (getCurrentLeftView().pageState == 3 ? getCurrentRightView().getBookTotalPage() : getCurrentLeftView().getBookTotalPage()) > 0) {
            updatePageNumbers(page);
        }

        int s = getCurrentLeftView().getSpineIndex();
        int sp = getCurrentLeftView().getSpinePage();

        // The stored node ids and offsets (kept in title, level, href and index) become
        // pageRequestB for a loadMode 7 load. resetNavigationState records the place being left
        // before the jump.
        bookInfo.spineIndex = nav.anchor;
        pageRequestB = new AnnotationRecord();
        pageRequestB.anchorNodeId = nav.title;
        pageRequestB.anchorOffset = nav.level;
        pageRequestB.focusNodeId = nav.href;
        pageRequestB.focusOffset = nav.index;
        loadMode = 7;
        resetNavigationState();

        if ((sp != -1) && (s == bookInfo.spineIndex)) {
            hideReflowViews();
            currentPage2 = 0;
            getCurrentLeftView().setPageInfoAndMode(pageRequestB, 7);
        } else {
            currentPage2 = 0;
            renderPages();
        }
    }

    /**
     * move the left view one page back, into the previous spine when needed
     *
     * @param info current position
     */
    private void goToPreviousPage(BookInfo info) {
        int spineSize = getCurrentLeftView().getSpineSize();
        int spineTotalPage = getCurrentLeftView().getSpineTotalPage();
        if (spineSize != 0 && (spineSize != 1 || spineTotalPage != 1)) {
            int previousPage = info.page - 1;
            int index = info.spineIndex;
            int s = getCurrentLeftView().getSpineIndex();
            int sp = getCurrentLeftView().getSpinePage();
            if (previousPage < 1) {
                if (index != 0) {
                    int previousIndex = index - 1;
                    if (s == previousIndex) {
                        getCurrentLeftView().displayMode = 1;
                        getCurrentLeftView().pageState2.page = getCurrentLeftView().getSpineTotalPage();
                        getCurrentLeftView().flipToPage(getCurrentLeftView().pageState2.page, sp, "", true, 0);
                    } else {
                        getCurrentLeftView().displayMode = 1;
                        getCurrentLeftView().pageState2.spineIndex = previousIndex;
                        getCurrentLeftView().pageState2.page = -121028;
                        getCurrentLeftView().openSpineItem(getCurrentLeftView().pageState2.spineIndex);
                    }
                }
            } else if (s == index) {
                getCurrentLeftView().displayMode = 1;
                getCurrentLeftView().pageState2.page = previousPage;
                getCurrentLeftView().flipToPage(getCurrentLeftView().pageState2.page, sp, "", true, 0);
            } else {
                getCurrentLeftView().displayMode = 1;
                getCurrentLeftView().pageState2.spineIndex = index;
                getCurrentLeftView().pageState2.page = previousPage;
                getCurrentLeftView().openSpineItem(getCurrentLeftView().pageState2.spineIndex);
            }
        }
    }

    /**
     * prepare the preload view with the spine before the current one
     *
     * @param info current position
     * @param step 1 for a single page step, otherwise two pages
     */
    private void preloadPreviousSpread(BookInfo info, int step) {
        int spineSize = getCurrentLeftView().getSpineSize();
        int spineTotalPage = getCurrentLeftView().getSpineTotalPage();
        // Nothing is preloaded for an empty book or for one made of a single one-page item.
        if (spineSize != 0 && (spineSize != 1 || spineTotalPage != 1)) {
            int offset = 2;
            if (step == 1) {
                offset = 1;
            }
            // Inside an item, the previous spread is reached by scrolling in canFlipPage, so this
            // view only ever needs the item before the current one. While it is empty it gets a
            // fresh load; at item 0 there is nothing before, so it is cleared.
            if (leftWebView.pageList.size() == 0) {
                BookInfo newBookInfo = ReaderUtil.cloneBookInfo(info);
                if (info.spineIndex == 0) {
                    leftWebView.clearPages();
                } else {
                    int page = info.page - offset;
                    newBookInfo.spineIndex = info.spineIndex - 1;
                    // The previous item opens at one of two special page values chosen by the
                    // parity of the current page: odd gives -130328 and even gives -121028.
                    if (info.page % 2 == 1) {
                        newBookInfo.page = -130328;
                    } else {
                        newBookInfo.page = -121028;
                    }
                    leftWebView.loadSpine(newBookInfo, 1);
                }
            } else {
                int page = info.page - offset;
                int index = info.spineIndex;
                int s = leftWebView.getSpineIndex();
                leftWebView.getSpinePage();
                // Once loaded, the view at item 0 is cleared; otherwise it is reopened only when
                // it holds a different item than index - 1. The --index both decrements and
                // compares.
                if (index == 0) {
                    leftWebView.clearPages();
                    leftWebView.setSpineClear(bookInfo.epubFormat);
                } else if (s != --index) {
                    leftWebView.displayMode = 1;
                    leftWebView.pageState2.spineIndex = index;
                    if (info.page % 2 == 1) {
                        leftWebView.pageState2.page = -130328;
                    } else {
                        leftWebView.pageState2.page = -121028;
                    }
                    leftWebView.openSpineItem(leftWebView.pageState2.spineIndex);
                }
            }
        }
    }

    /**
     * store font settings in the static configuration
     */
    private void saveStaticSettings(boolean customFontEnabled, int fontType, String fontLocale, String fontLabel, String fontPath, String fontRealLabel, String fontNcxStyle) {
        // Static font state read by other screens. setupReader, resetFontSizeDefault and
        // applyFontFamilySettings all write it through this method.
        AppConfig.customFontEnabled = customFontEnabled;
        ReaderFlags.fontType = fontType;
        ReaderFlags.fontLocale = fontLocale;
        ReaderFlags.fontLabel = fontLabel;
        ReaderFlags.fontPath = fontPath;
        ReaderFlags.fontRealLabel = fontRealLabel;
        ReaderFlags.fontNcxStyle = fontNcxStyle;
    }

    /**
     * do nessesary releases
     *
     * @param needToFinish quit out reader
     * @param keepContinueBook when false the book to continue is cleared
     * @param needToSend need to save smart sync data
     */
    private void finishReading(boolean needToFinish, boolean keepContinueBook, boolean needToSend) {

        if (AppConfig.mediaEnabled) {
            MediaServer.getInstance().setVerbose(true);
        }

        // needToFinish stops new pagination and search work, blocks the menu, hides the font panel
        // and closes dialogs before the screen goes. keepContinueBook false also clears the
        // continue-reading record.
        if (needToFinish) {
            pageView.active = false;
            allowPageTurn = false;

            searchView.searchEnabled = false;
            allowMenu = false;

            fontPanel.stopFontLoadAndHide();

            if (!keepContinueBook) {
                PreferenceStore.setContinueBookId(context, "");
            }

            dismissDialogs();
        }

        if (leftBitmap != null) leftBitmap.recycle();
        if (rightBitmap != null) rightBitmap.recycle();

        // The caller always gets RESULT_OK with an empty intent.
        setResult(RESULT_OK, new Intent());

        // With sync on and needToSend set, the stored position is encoded and sent to syncTarget.
        // Callback-based data sources are closed, and settingSyncer is asked to refresh its
        // layout.
        if ((AppConfig2.syncEnabled) && (needToSend)) {
            if ((ReaderState.isNightMode) && (SyncRegistry.syncTarget != null)) {
                BookInfo bookInfo = bookAccess.parseBookKey(bookId);
                String msg = AnnotationCodec.formatAnnotationRecord(AnnotationCodec.noteKind, getCurrentLeftView().pageState2.spineIndex, bookInfo.anchorNodeId, bookInfo.anchorOffsetValue, bookInfo.focusNodeId, bookInfo.focusOffsetValue, bookInfo.col3);
                SyncRegistry.syncTarget.notifyObservers(msg);
            }

            if ((AppConfig2.resourceLoader == ResourceLoader.EPUB_CALLBACK) || (AppConfig2.resourceLoader == ResourceLoader.FILE_CALLBACK)) {
                InternalEPubDataProvider.getInstance().close();
            }

            if (SyncRegistry.settingSyncer != null) { // save settings
                SyncRegistry.settingSyncer.refreshLayout();
            }
        }

        // finishing is set just before finish(), so onDestroy knows this screen is being left and
        // releases its views.
        finishing = true;
        finish();
    }

    /**
     * check whether an activity can handle the intent
     *
     * @param context context
     * @param intent intent
     * @return whether an activity can handle the intent
     */
    private boolean canHandleIntent(Context context, Intent intent) {
        // 65536 is PackageManager.MATCH_DEFAULT_ONLY, so only activities that accept the default
        // category count.
        return context.getPackageManager().queryIntentActivities(intent, 65536).size() > 0;
    }

    /**
     * show double page mediaoverlay notice
     */
    private void showDoublePageMediaNotice() {
        // The toast shows only when isPaused is set, which scheduleLoad does for books that have
        // SMIL entries.
        if (isPaused) {
            Alerts.showToast(context, R.string.msg_media_overlay_not_support_double_page_mode);
        }
    }

    /**
     * read aloud from current pageNumber
     */
    private void readAloudFromCurrentPage() {
        hideToolbar();

        BookInfo info = ReaderUtil.cloneBookInfo(bookInfo);
        ReflowWebView reflowWebView = getCurrentLeftView();

        // The left view is read unless it is not in pageState 1, in which case the right view is
        // used. pageNumber - 1 ties the request to the latest render stamp.
        if (reflowWebView.pageState != 1) reflowWebView = getCurrentRightView();

        ttsWebView.setContent(info, (SpineItem) reflowWebView.pageList.get(reflowWebView.getSpineIndex()), pageNumber - 1);
    }

    /**
     * These three relay to the base class TTS controls: pause, resume and stop. setVoiceText uses
     * the stop relay when it receives no link.
     */
    final void requestShowCustomView() {
        pauseTts();
    }

    final void requestApplyFontSize() {
        resumeTts();
    }

    final void requestUpdateTtsState() {
        stopTts();
    }

    /**
     * hide memo menu and flush highlights
     */
    private void toggleMemoMenu() {

        if (memoMenu.getVisibility() == View.VISIBLE) {
            // While either current page has reflowFlag set, the menu stays and a toast explains
            // the feature waits for the MathML pass. Otherwise the menu hides with animation and
            // pending highlights on both pages are written.
            if ((!getCurrentLeftView().reflowFlag) && (!getCurrentRightView().reflowFlag)) {
                hidePopup(true);
                getCurrentLeftView().flushPendingHighlights();
                getCurrentRightView().flushPendingHighlights();
            } else {
                Alerts.showToast(context, R.string.msg_highlight_memo_bookmark_can_use_after_mathml_optimization);
            }
        }
    }

    private void toggleMenu3() {
        toggleMenuVisibility();
    }

    /**
     * undo move location
     */
    private void undoNavigation() {

        int backStackElements = backStack.size();
        if (backStackElements == 0) return;

        // The target is backStack[backIndex] as chosen by updateReturnButtons, not always the top.
        // With several entries the top entry moves to forwardStack, or replaces an equal top
        // there, and is removed. navigateToSpan then goes to the target and records the place
        // being left.
        NavPoint2 nav = (NavPoint2) backStack.get(backIndex);
        if (backStackElements == 1) navigateToSpan(nav);
        else if (backStackElements > 1) {
            if (forwardStack.size() > 0) {
                NavPoint2 topForward = (NavPoint2) forwardStack.get(forwardStack.size() - 1);
                NavPoint2 topBack = (NavPoint2) backStack.get(backStackElements - 1);

                if (!ReaderUtil.isSameReaderLocation(topForward, topBack))
                    forwardStack.add(backStack.get(backStackElements - 1));
                else
                    forwardStack.set(forwardStack.size() - 1, ReaderUtil.copyNavPoint((NavPoint2) backStack.get(backStackElements - 1)));
            } else {
                forwardStack.add(backStack.get(backStackElements - 1));
            }

            backStack.remove(backStackElements - 1);
            navigateToSpan(nav);
        }
    }

    /**
     * redo move location
     */
    private void redoNavigation() {

        int forwardStackElements = forwardStack.size();

        if (forwardStackElements == 0) return;

        // The target is forwardStack[bookmarkCount] as chosen by updateReturnButtons. The top
        // forward entry moves back onto backStack before the jump.
        NavPoint2 nav = (NavPoint2) forwardStack.get(bookmarkCount);
        backStack.add(forwardStack.get(forwardStackElements - 1));
        forwardStack.remove(forwardStackElements - 1);
        navigateToSpan(nav);
    }

    /**
     * toggle the icon in top right
     */
    private void toggleStatusIcon() {

        if (closeVideoFullScreenButton.getVisibility() == View.VISIBLE) {
            closeVideoFullScreenButton.setVisibility(View.INVISIBLE);
        } else {
            closeVideoFullScreenButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * close the overlay when it is shown
     */
    private void dismissOverlay() {

        // The null check covers onCreate's single-page branch, where initViews never ran and
        // overlayLayout stayed null, yet rotation can still call reloadBook.
        if (overlayLayout != null) {
            if (overlayLayout.getVisibility() == View.VISIBLE) {
                closePopupOverlay();
            }
        }
    }

    /**
     * reset navigation state
     */
    private void resetNavigationState() {

        // Forces a history record of the place on screen now, before a jump: colorTheme 1 lets
        // updateSpineHistory push it. Setting it to 1 again afterwards lets the first page display
        // after the jump (showRightSide) record the new place too.
        colorTheme = 1;
        updateSpineHistory(0);
        colorTheme = 1;
    }

    /**
     * clear navigation history when the book info changed
     */
    final void clearSelectionIfChanged() {

        // History and the two navigation labels are cleared only when the book info differs from
        // cachedBookInfo.
        if (!ReaderUtil.isSameBookInfo(cachedBookInfo, bookInfo)) {
            // cachedBookInfo is copied from the view settings when the TTS or font panel opens
            // (startTextSelection, repaginate), so this compares against the state at that moment.
            leftLabel.setVisibility(View.INVISIBLE);
            nextButton.setVisibility(View.INVISIBLE);

            backStack.clear();
            forwardStack.clear();
        }
    }

    /**
     * refresh all webviews
     */
    final void refreshAllWebViews() {

        // Marks every view's location visible ("Y"), which updateSpineHistory requires, then
        // records the current place. loadCurrentPage uses this when the store has no current
        // spine.
        this.firstPageView.layoutState.visible = "Y";
        this.leftSecondaryWebView.layoutState.visible = "Y";
        this.leftTertiaryWebView.layoutState.visible = "Y";
        this.fourthPageView.layoutState.visible = "Y";
        this.fifthPageView.layoutState.visible = "Y";
        this.reflowWebViewRight2.layoutState.visible = "Y";

        resetNavigationState();
    }

    /**
     * restrore full screen mode
     */
    final void restoreReadingMode() {

        // Returns to full-screen reading. In sync mode, with a note syncer registered and controls
        // showing, only the host's bars are hidden. Otherwise, unless the TTS or font panel is
        // open, the toolbar, bottom bar, brightness slider and orientation check box are hidden
        // and isScrolling is cleared on every view. Immersive mode is then reapplied even when
        // nothing was showing.
        if ((AppConfig2.syncEnabled) && (ReaderState.isNightMode) && (SyncRegistry.noteSyncer != null) && (bottomBarVisible)) {
            setFullscreen(false);
            DeviceUtils.setImmersiveMode(this.getWindow(), true);

            SyncRegistry.noteSyncer.setVisible(false);

            if (ReaderSession.getReaderInfo().general.fullScreen) setAllWebViewsFlag(false);

            bottomBarVisible = false;
        } else if (((ttsControlPanel == null) || (!ttsControlPanel.isShowing())) && (!fontPanel.isPanelShowing())) {
            if (bottomBarVisible) {
                setFullscreen(false);
                adjustContentPadding(false);
                hideToolbar();

                if (memoMenu.getVisibility() == View.VISIBLE) {
                    // The bookmark button comes back only while memoMenu is not visible, since the
                    // two share the same corner of the toolbar.
                    setOverlayButtonVisible(false);
                } else {
                    setOverlayButtonVisible(true);
                }

                bottomBar3.setVisibility(View.GONE);

                if (brightnessControlContainer.getVisibility() == View.VISIBLE) brightnessControlContainer.setVisibility(View.GONE);

                if (nightModeCheck.getVisibility() == View.VISIBLE) nightModeCheck.setVisibility(View.INVISIBLE);
                setAllWebViewsFlag(false);

                bottomBarVisible = false;
            }

            DeviceUtils.setImmersiveMode(this.getWindow(), true);
        }
    }

    /**
     * show/hide viewer controls
     */
    private void toggleMenuVisibility() {

        if (!bottomBarVisible) {
            showControls(true);
        } else {
            restoreReadingMode();
        }
    }

    /**
     * activate action submenu
     */
    private void showToolbar() {

        if (fontMenu.getVisibility() == View.GONE) {
            Animation a = AnimationUtils.loadAnimation(context, R.anim.pump_top);
            fontMenu.startAnimation(a);
            fontMenu.setVisibility(View.VISIBLE);
        }
    }

    /**
     * hide action submenu
     */
    private void hideToolbar() {

        if (fontMenu.getVisibility() == View.VISIBLE) {
            fontMenu.setVisibility(View.GONE);
        }
    }

    /**
     * close overlay popup
     */
    private void closePopupOverlay() {

        // Removes the custom view and tells the view that opened it (activeViewIndex) to leave
        // custom-view mode; activeViewIndex must still hold a valid code, or webViewFor returns
        // null.
        overlayLayout.removeView(customView);
        overlayLayout.setVisibility(View.GONE);

        webViewFor(activeViewIndex).hideCustomView();
    }

    /**
     * close overlay popup without notifying the webview
     */
    private void hidePopupQuietly() {

        // Unlike closePopupOverlay, the owning view is not told; failures while removing the
        // custom view are ignored.
        if (overlayLayout.getVisibility() == View.VISIBLE) {
            try {
                overlayLayout.removeView(customView);
            } catch (Exception e) {
            }

            overlayLayout.setVisibility(View.GONE);
        }
    }

    /**
     * check all webviews are all loaded
     *
     * @return if all loaded true, otherwise false
     */
    final boolean allWebViewsLoaded() {

        // True once all six views exist and report isPageReady. onPageSpanChanged waits for this
        // before completing a loadMode 6 jump.
        return ((this.firstPageView != null) && (this.leftSecondaryWebView != null)
                && (this.leftTertiaryWebView != null)
                && (this.fourthPageView != null)
                && (this.fifthPageView != null)
                && (this.reflowWebViewRight2 != null)
                && (this.firstPageView.isPageReady) && (this.leftSecondaryWebView.isPageReady)
                && (this.leftTertiaryWebView.isPageReady)
                && (this.fourthPageView.isPageReady)
                && (this.fifthPageView.isPageReady)
                && (this.reflowWebViewRight2.isPageReady)
        );
    }

    /**
     * refresh highlights: the current view of each side with true, the two other views of that side with false
     */
    private void refreshPageViews() {

        // Called after annotations were deleted from a list (contents list, selectPage,
        // selectChapter, selectImage), so every view, off-screen ones included, drops stale
        // highlight layers.
        getCurrentLeftView().pruneHighlights(true);
        if (defaultFontSize == 10) {
            leftSecondaryWebView.pruneHighlights(false);
            leftTertiaryWebView.pruneHighlights(false);
        } else if (defaultFontSize == 11) {
            leftTertiaryWebView.pruneHighlights(false);
            firstPageView.pruneHighlights(false);
        } else if (defaultFontSize == 12) {
            firstPageView.pruneHighlights(false);
            leftSecondaryWebView.pruneHighlights(false);
        }

        getCurrentRightView().pruneHighlights(true);
        if (defaultLineSpacing == 20) {
            fifthPageView.pruneHighlights(false);
            reflowWebViewRight2.pruneHighlights(false);
        } else if (defaultLineSpacing == 21) {
            reflowWebViewRight2.pruneHighlights(false);
            fourthPageView.pruneHighlights(false);
        } else if (defaultLineSpacing == 22) {
            fourthPageView.pruneHighlights(false);
            fifthPageView.pruneHighlights(false);
        }

        getCurrentLeftView().removeDeletedHighlights();
        if (defaultFontSize == 10) {
            leftSecondaryWebView.removeDeletedHighlights();
            leftTertiaryWebView.removeDeletedHighlights();
        } else if (defaultFontSize == 11) {
            leftTertiaryWebView.removeDeletedHighlights();
            firstPageView.removeDeletedHighlights();
        } else if (defaultFontSize == 12) {
            firstPageView.removeDeletedHighlights();
            leftSecondaryWebView.removeDeletedHighlights();
        }

        getCurrentRightView().removeDeletedHighlights();
        if (defaultLineSpacing == 20) {
            fifthPageView.removeDeletedHighlights();
            reflowWebViewRight2.removeDeletedHighlights();
        } else if (defaultLineSpacing == 21) {
            reflowWebViewRight2.removeDeletedHighlights();
            fourthPageView.removeDeletedHighlights();
        } else if (defaultLineSpacing == 22) {
            fourthPageView.removeDeletedHighlights();
            fifthPageView.removeDeletedHighlights();
        }
    }

	private void applyColorTheme() {
		// The background colour follows the saved theme. Theme 2 (BLACK in getThemeColor) gets the
		// white label colours and every other theme the black ones. updateLayerType then tints the
		// page views for theme 3.
		final int backgroundColor = DeviceUtils.getThemeColor(context,
				PreferenceStore.getBookBackground(context));
		bottomBar2.setBackgroundColor(backgroundColor);
		bottomSeekbarMenu.setBackgroundColor(backgroundColor);

		if (PreferenceStore.getBookBackground(context) == 2) {
			this.firstText.setTextColor(context.getResources().getColor(
					R.color.page_display_white));
			this.pageNumberRight.setTextColor(context.getResources().getColor(
					R.color.page_display_white));
			this.pageNumberCenter.setTextColor(context.getResources().getColor(
					R.color.page_display_white));

			this.leftLabel.setTextColor(context.getResources().getColor(
					R.color.return_page_display_white));
			this.nextButton.setTextColor(context.getResources().getColor(
					R.color.return_page_display_white));

		} else {
			this.firstText.setTextColor(context.getResources().getColor(
					R.color.page_display_black));
			this.pageNumberRight.setTextColor(context.getResources().getColor(
					R.color.page_display_black));
			this.pageNumberCenter.setTextColor(context.getResources().getColor(
					R.color.page_display_black));

			this.leftLabel.setTextColor(context.getResources().getColor(
					R.color.return_page_display_black));
			this.nextButton.setTextColor(context.getResources().getColor(
					R.color.return_page_display_black));
		}
		updateLayerType();
	}

	private void hideReflowViews() {
		// Hides the current view of each side as well as the two others, so no page shows while a
		// reload or flip is under way.
		hideInactiveWebViews();
		getCurrentLeftView().setVisible(false);
		getCurrentRightView().setVisible(false);
	}

	// Hides the two web views of each side that are not the current one.
	private void hideInactiveWebViews() {
		if (defaultFontSize == 10) {
			leftSecondaryWebView.setVisible(false);
			leftTertiaryWebView.setVisible(false);
		} else if (defaultFontSize == 11) {
			leftTertiaryWebView.setVisible(false);
			firstPageView.setVisible(false);
		} else if (defaultFontSize == 12) {
			firstPageView.setVisible(false);
			leftSecondaryWebView.setVisible(false);
		}
		if (defaultLineSpacing == 20) {
			fifthPageView.setVisible(false);
			reflowWebViewRight2.setVisible(false);
		} else if (defaultLineSpacing == 21) {
			reflowWebViewRight2.setVisible(false);
			fourthPageView.setVisible(false);
		} else if (defaultLineSpacing == 22) {
			fourthPageView.setVisible(false);
			fifthPageView.setVisible(false);
		}
	}

	// Shows the two web views of each side that are not the current one.
	void showInactiveWebViews() {
		if (defaultFontSize == 10) {
			leftSecondaryWebView.setVisible(true);
			leftTertiaryWebView.setVisible(true);
		} else if (defaultFontSize == 11) {
			leftTertiaryWebView.setVisible(true);
			firstPageView.setVisible(true);
		} else if (defaultFontSize == 12) {
			firstPageView.setVisible(true);
			leftSecondaryWebView.setVisible(true);
		}
		if (defaultLineSpacing == 20) {
			fifthPageView.setVisible(true);
			reflowWebViewRight2.setVisible(true);
		} else if (defaultLineSpacing == 21) {
			reflowWebViewRight2.setVisible(true);
			fourthPageView.setVisible(true);
		} else if (defaultLineSpacing == 22) {
			fourthPageView.setVisible(true);
			fifthPageView.setVisible(true);
		}
	}

	// Splits the saved "anchor;offset;anchor;offset" position of the current left view.
	private void parseSavedPosition() {
		// savedPosition must be non-null and, when not empty, hold at least four ';'-separated
		// parts with integers in the second and fourth. For example "a;3;b;7" gives startAnchor
		// "a", startOffset 3, endAnchor "b", endOffset 7. Fewer parts or a non-numeric offset
		// throws. An empty string leaves bookInfo unchanged.
		if (!getCurrentLeftView().currentAnchor.equals("")) {
			// Fields of the saved "anchor;offset;anchor;offset" string go into bookInfo, which
			// applySetting and the activity switches then save or pass on.
			String[] parts = getCurrentLeftView().currentAnchor.split(";");
			bookInfo.anchorNodeId = parts[0];
			bookInfo.anchorOffsetValue = Integer.parseInt(parts[1]);
			bookInfo.focusNodeId = parts[2];
			bookInfo.focusOffsetValue = Integer.parseInt(parts[3]);
		}
	}

	private void readIntentExtras() {
		Intent intent = getIntent();
		// bookId must be present: setupReader parses it and it is passed on when switching
		// activities.
		bookId = intent.getStringExtra("intent_book_id");
		epubFormat = intent.getIntExtra("intent_epub_format", 1);
		statusBarHeight = intent.getIntExtra("intent_status_bar_height", 0);
		settings = (BookInfo) intent
				.getParcelableExtra("intent_reflow_settings_save");
		language = intent.getStringExtra("intent_reflow_settings_language");
		currentSpineState = (PendingLoad) intent
				.getParcelableExtra("intent_reflow_using_toc");
		animationStep = intent.getIntExtra("called_from_bookshelf", 0);
		AppConfig2.resourceLoader = (ResourceLoader) intent
				.getSerializableExtra("intent_epub_source_type");
		// With forceJapaneseFormat, a Japanese book's format from the intent also becomes the
		// global japaneseEpubFormat. language must not be null here, because equals is called on
		// it.
		if (AppConfig.forceJapaneseFormat && language.equals("ja")) {
			AppConfig.japaneseEpubFormat = epubFormat;
		}
	}

	private void initViews() {
		// 512 is WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, which lets the window extend
		// past the screen decorations.
		getWindow().setFlags(512, 512);

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		audioManager = (AudioManager) (context
				.getSystemService(Context.AUDIO_SERVICE));

		// Without sync the toolbar views come from the layout. With sync, fresh views that are
		// never attached to the window are created instead, so the rest of the class can call them
		// unchanged.
		if (!AppConfig2.syncEnabled) {
			bottomBar = (LinearLayout) findViewById(R.id.adjust_top_pannel_menu);
			bookmarkOnPanelMenu = (LinearLayout) findViewById(R.id.adjust_book_mark_on);
			bottomBar3 = (LinearLayout) findViewById(R.id.top_pannel_menu);

			homeButton = (ImageView) findViewById(R.id.top_menu_home);
			memoIcon = (ImageView) findViewById(R.id.top_menu_list);
			topMenuMediaOverlay = (ImageView) findViewById(R.id.top_menu_media_overlay);

			bookmarkIcon = (ImageView) findViewById(R.id.top_menu_tts_start_or_stop);
			ttsPauseResumeIcon = (ImageView) findViewById(R.id.top_menu_tts_pause_or_resume);
			ttsPanelIcon = (ImageView) findViewById(R.id.top_menu_tts_panel);

			optionIcon = (ImageView) findViewById(R.id.top_menu_option);
			searchIcon = (ImageView) findViewById(R.id.top_menu_search);
			bookmarkButton = (ImageView) findViewById(R.id.top_menu_book_mark_off);
			memoMenu = (LinearLayout) findViewById(R.id.top_book_mark_on_menu);
			searchMenu = (LinearLayout) findViewById(R.id.top_menu_book_mark_on);
			bottomPanelMenu = (LinearLayout) findViewById(R.id.bottom_pannel_menu);
			brightnessControlContainer = (LinearLayout) findViewById(R.id.brightness_control_container);
			brightnessControl = (BrightnessControl) findViewById(R.id.brightness_control);
			fontMenu = (LinearLayout) findViewById(R.id.page_move_menu);
			bottomBar4 = (LinearLayout) findViewById(R.id.page_navi_display);
			bottomSeekbarMenu = (LinearLayout) findViewById(R.id.bottom_pannel_seekbar_menu);
			nightModeCheck = (CheckBox) findViewById(R.id.orientation_lock);
			titleLabel = (TextView) findViewById(R.id.page_navi_text);
			pageInfoView = (TextView) findViewById(R.id.page_navi_page_number);
			pageSeekBar = (SeekBar) findViewById(R.id.page_navi_seekbar);
			overlayLayout = (FrameLayout) findViewById(R.id.video_full_screen);
			closeVideoFullScreenButton = (ImageView) findViewById(R.id.close_video_full_screen);
			immersiveBottomMargin = (LinearLayout) findViewById(R.id.immersive_mode_bottom_margin);
			immersiveRightMargin = (LinearLayout) findViewById(R.id.immersive_mode_right_margin);
			immersiveRightMargin2 = (LinearLayout) findViewById(R.id.immersive_mode_right_margin2);
			immersiveRightMargin3 = (LinearLayout) findViewById(R.id.immersive_mode_right_margin3);
			immersiveRightMargin4 = (LinearLayout) findViewById(R.id.immersive_mode_right_margin4);
		} else {
			bottomBar = new LinearLayout(context);
			bookmarkOnPanelMenu = new LinearLayout(context);
			bottomBar3 = new LinearLayout(context);
			homeButton = new ImageView(context);
			memoIcon = new ImageView(context);
			topMenuMediaOverlay = new ImageView(context);
			bookmarkIcon = new ImageView(context);
			ttsPauseResumeIcon = new ImageView(context);
			ttsPanelIcon = new ImageView(context);
			optionIcon = new ImageView(context);
			searchIcon = new ImageView(context);
			bookmarkButton = new ImageView(context);
			memoMenu = new LinearLayout(context);
			searchMenu = new LinearLayout(context);
			bottomPanelMenu = new LinearLayout(context);
			brightnessControlContainer = new LinearLayout(context);
			brightnessControl = new BrightnessControl(context);
			fontMenu = new LinearLayout(context);
			bottomBar4 = new LinearLayout(context);
			bottomSeekbarMenu = new LinearLayout(context);
			nightModeCheck = new CheckBox(context);
			titleLabel = new TextView(context);
			pageInfoView = new TextView(context);
			pageSeekBar = new SeekBar(context);
			overlayLayout = new FrameLayout(context);
			closeVideoFullScreenButton = new ImageView(context);
			immersiveBottomMargin = new LinearLayout(context);
			immersiveRightMargin = new LinearLayout(context);
			immersiveRightMargin2 = new LinearLayout(context);
			immersiveRightMargin3 = new LinearLayout(context);
			immersiveRightMargin4 = new LinearLayout(context);
		}

		bottomBar2 = (LinearLayout) findViewById(R.id.contents_layout);
		leftFrame = (FrameLayout) findViewById(R.id.contents_layout_for_webview);
		ttsHighlightView = (EPubTtsHighlightView) findViewById(R.id.tts_highlight_view);
		rightFrame = (FrameLayout) findViewById(R.id.contents_framelayout);

		// Except on devices whose brand matches the string checked here, low-profile mode (flag 1)
		// is set and a listener follows system UI visibility changes.
		if (!Build.BRAND.equals("Jide")) {
			bottomBar2.setSystemUiVisibility(1);
			bottomBar2
					.setOnSystemUiVisibilityChangeListener(new ReflowSystemUiListener(
							this));
		}

		homeButton.setOnClickListener(this);
		memoIcon.setOnClickListener(this);
		firstText = (TextView) this.findViewById(R.id.display_page_number_left);
		pageNumberRight = (TextView) findViewById(R.id.display_page_number_right);
		pageNumberCenter = (TextView) findViewById(R.id.display_page_number_center);

		leftLabel = (TextView) this.findViewById(R.id.return_prev_page);
		leftLabel.setText("");
		leftLabel.setVisibility(4);
		leftLabel.setOnClickListener(this);
		nextButton = (TextView) this.findViewById(R.id.return_next_page);
		nextButton.setText("");
		nextButton.setVisibility(4);
		nextButton.setOnClickListener(this);

		topMenuMediaOverlay.setOnClickListener(this);
		bookmarkIcon.setOnClickListener(this);
		ttsPauseResumeIcon.setOnClickListener(this);
		ttsPanelIcon.setOnClickListener(this);
		optionIcon.setOnClickListener(this);
		searchIcon.setOnClickListener(this);
		bookmarkButton.setOnClickListener(this);
		searchMenu.setOnClickListener(this);
		brightnessControl
				.setOnBrightnessChangeListener(new SlidingPanelListener(this));
		if (ReaderState.isTextSelected) {
			brightnessControl.setVisibility(8);
		}
		nightModeCheck.setOnClickListener(this);
		titleLabel.setText("");
		pageInfoView.setText("");
		pageSeekBar.setOnSeekBarChangeListener(new PanelSeekBarListener(this));

		ReflowControllerImpl controller = new ReflowControllerImpl(this);

		searchView = (SearchWebView) findViewById(R.id.search_webview);
		searchView.setWebViewDelegate(controller);
		searchView.setVisible(false);

		pageView = (PageWebView) findViewById(R.id.page_webview);
		pageView.setWebViewDelegate(controller);
		pageView.setVisible(false);

		ttsWebView = (EPubTtsWebView) findViewById(R.id.tts_webview);
		ttsWebView.setWebViewDelegate(controller);
		ttsWebView.setVisible(false);

		firstPageView = (ReflowWebView) findViewById(R.id.reflow_webview_left_0);
		firstPageView.setWebViewDelegate(controller);
		firstPageView.setVisible(false);
		firstPageView.setVerticalScrollBarEnabled(false);
		firstPageView.setHorizontalScrollBarEnabled(false);
		// touchSide 1 marks views of the left page; the right views below get 2. Scroll bars are
		// off on all six.
		firstPageView.touchSide = 1;

		leftSecondaryWebView = (ReflowWebView) findViewById(R.id.reflow_webview_left_1);
		leftSecondaryWebView.setWebViewDelegate(controller);
		leftSecondaryWebView.setVisible(false);
		leftSecondaryWebView.setVerticalScrollBarEnabled(false);
		leftSecondaryWebView.setHorizontalScrollBarEnabled(false);
		leftSecondaryWebView.touchSide = 1;

		leftTertiaryWebView = (ReflowWebView) findViewById(R.id.reflow_webview_left_2);
		leftTertiaryWebView.setWebViewDelegate(controller);
		leftTertiaryWebView.setVisible(false);
		leftTertiaryWebView.setVerticalScrollBarEnabled(false);
		leftTertiaryWebView.setHorizontalScrollBarEnabled(false);
		leftTertiaryWebView.touchSide = 1;

		fourthPageView = (ReflowWebView) findViewById(R.id.reflow_webview_right_0);
		fourthPageView.setWebViewDelegate(controller);
		fourthPageView.setVisible(false);
		fourthPageView.setVerticalScrollBarEnabled(false);
		fourthPageView.setHorizontalScrollBarEnabled(false);
		fourthPageView.touchSide = 2;

		fifthPageView = (ReflowWebView) findViewById(R.id.reflow_webview_right_1);
		fifthPageView.setWebViewDelegate(controller);
		fifthPageView.setVisible(false);
		fifthPageView.setVerticalScrollBarEnabled(false);
		fifthPageView.setHorizontalScrollBarEnabled(false);
		fifthPageView.touchSide = 2;

		reflowWebViewRight2 = (ReflowWebView) findViewById(R.id.reflow_webview_right_2);
		reflowWebViewRight2.setWebViewDelegate(controller);
		reflowWebViewRight2.setVisible(false);
		reflowWebViewRight2.setVerticalScrollBarEnabled(false);
		reflowWebViewRight2.setHorizontalScrollBarEnabled(false);
		reflowWebViewRight2.touchSide = 2;

		// All six share rightFrame as their contents frame layout.
		firstPageView.set_contents_framelayout(rightFrame);
		leftSecondaryWebView.set_contents_framelayout(rightFrame);
		leftTertiaryWebView.set_contents_framelayout(rightFrame);
		fourthPageView.set_contents_framelayout(rightFrame);
		fifthPageView.set_contents_framelayout(rightFrame);
		reflowWebViewRight2.set_contents_framelayout(rightFrame);

		pageContainer = (LinearLayout) findViewById(R.id.two_page_center_area);
		pageContainer.setOnClickListener(this);

		overlayLayout.setVisibility(8);
		overlayLayout.setOnClickListener(this);
		closeVideoFullScreenButton.setOnClickListener(this);

		// Makes the starting views, codes 12 and 22, the showing ones.
		setLeftWebViewVisibility(defaultFontSize);
		setRightWebViewVisibility(defaultLineSpacing);

		// With the curl effect on, the curl view sits over the pages and each page view gets it
		// and the content layout as its touch layout. Its index starts at 1073741823, which is
		// 2^30 - 1.
		if (AppConfig.useCurlEffect) {
			curlView = (Reflow_CurlView) findViewById(R.id.curlView);
			curlView.setVisibility(View.VISIBLE);
			curlView.setPageProvider(new CurlPageProviderAdapter(this));
			curlView.setSizeChangedObserver(new CurlSizeChangeListener(this));
			curlView.setCurrentIndex(1073741823);
			curlView.setAllowLastPageCurl(false);
			curlView.curlListener = this;
			curlView.animationDuration = 500L;

			int color = DeviceUtils.getThemeColor(context,
					PreferenceStore.getBookBackground(context));
			curlView.setBackgroundColor(color);

			firstPageView.curlView = curlView;
			leftSecondaryWebView.curlView = curlView;
			leftTertiaryWebView.curlView = curlView;
			fourthPageView.curlView = curlView;
			fifthPageView.curlView = curlView;
			reflowWebViewRight2.curlView = curlView;

			firstPageView.touchLayout = bottomBar2;
			leftSecondaryWebView.touchLayout = bottomBar2;
			leftTertiaryWebView.touchLayout = bottomBar2;
			fourthPageView.touchLayout = bottomBar2;
			fifthPageView.touchLayout = bottomBar2;
			reflowWebViewRight2.touchLayout = bottomBar2;
		}

		// A saved lock of -1 means unlocked and leaves the check box clear.
		lockedOrientation = PreferenceStore.getScreenOrientationLock(context);
		this.setRequestedOrientation(lockedOrientation);
		if (lockedOrientation == -1) {
			nightModeCheck.setChecked(false);
		} else {
			nightModeCheck.setChecked(true);
		}
		FrameLayout mainWrapLayout = (FrameLayout) this
				.findViewById(R.id.contents_layout_for_webview);
		// The native library type decides whether a build watermark is added over the content
		// layout.
		DevBuildNotice.addDevWatermark(this.jniCheckLibType(), this,
				mainWrapLayout);
	}

	/**
	 * Jumps to the page picked on the seek bar (currentPage and currentIndex from showPageAt or
	 * showPaginationPending). With pagination complete, the book page maps to an item and a page
	 * inside it, e.g. book page 43 with distancePage 40 is page 3. Before completion it opens the
	 * TOC row's item at page 1, by fragment when the row has one.
	 */
	final void goToNavTarget() {
		hasPendingUpdate = false;

		bottomBar4.setVisibility(4);

		if (markerList.size() != 0) {
			isBookmarking = true;
			if (((NavPoint) markerList.get(0)).completeYn.equals("Y")) {

				updatePageNumbers(currentPage);

				int chapterId = getSpineIndexForPage(currentPage);
				if (chapterId != -1) {

					int currentIndex = getCurrentLeftView().getSpineIndex();
					int currentLeft = getCurrentLeftView().getSpinePage();
					int indexInChapter = currentPage
							- ((SpineItem) getCurrentLeftView().pageList.get(chapterId)).distancePage;

					bookInfo.spineIndex = chapterId;
					bookInfo.page = indexInChapter;
					loadMode = 1;
					resetNavigationState();

					// As elsewhere, a different or not yet loaded item needs renderPages, while
					// the same item only needs a flip.
					if (currentLeft == -1 || currentIndex != bookInfo.spineIndex) {
						currentPage2 = 0;
						renderPages();
					} else {
						hideReflowViews();
						currentPage2 = 0;
						getCurrentLeftView().flipToPage(indexInChapter,
								currentLeft, "", true, 0);
					}
				}
			} else {

				int leftIndex = getCurrentLeftView().getSpineIndex();
				int currentLeft = getCurrentLeftView().getSpinePage();
				bookmarkTitle = ((NavPoint) markerList.get(currentIndex)).fragmentId;

				// currentIndex must lie within markerList. Anchor mode always starts at
				// page 1 of the target spine item.
				bookInfo.spineIndex = ((NavPoint) markerList.get(currentIndex)).spineIndex;
				bookInfo.page = 1;
				resetNavigationState();

				if (currentLeft == -1 || leftIndex != bookInfo.spineIndex) {
					if (bookmarkTitle.equals("")) {
						loadMode = 1;
					} else {
						loadMode = 3;
					}
					currentPage2 = 0;
					renderPages();
				} else {
					hideReflowViews();
					currentPage2 = 0;
					if (bookmarkTitle.equals("")) {
						getCurrentLeftView().flipToPage(1, currentLeft, "",
								true, 0);
					} else {
						getCurrentLeftView().flipToPage(1, currentLeft,
								bookmarkTitle, false, 0);
					}
				}
			}
		}
	}
	
	private void setupReader() {
		// The receiver takes pagination, search and authoring broadcasts; onDestroy unregisters
		// it.
		IntentFilter filter = new IntentFilter();
		filter.addAction("page");
		filter.addAction("start_text_search");
		filter.addAction("refresh_authoring_book");
		filter.addAction("spine_pagenation_completed");
		filter.addAction("pagenation_completed");
		filter.addAction("pagenation_mathml_changed");
		registerReceiver(receiver, filter);
		
		loadMode = 1;
				
		// The constant switch always creates a BookStore.
		switch (2) {
		case 1: bookAccess = new BookDao(context); break;
		case 2: bookAccess = new BookStore(context); break;
		}
		
		// Without saved settings from the intent, the book's stored position is parsed and kept in
		// settings; otherwise a clone of the saved copy becomes bookInfo.
		if (settings == null) {
			bookInfo = bookAccess.parseBookKey(bookId);
			settings = ReaderUtil.cloneBookInfo(bookInfo);
		} else {
			bookInfo = ReaderUtil.cloneBookInfo(settings);
		}
			
		// In sync mode a position handed over by the host overrides the stored one. Page -99 makes
		// showPages load it as a loadMode 7 target, and the shared data is reset so it is used
		// only once.
		if (AppConfig2.syncEnabled && ReaderState.isNightMode
				&& ReaderGlobals.sharedReaderData.spineIndex != -1) {
			// 공유된 데이터로 북정보를 대체한다.
			bookInfo.page = -99;
			bookInfo.spineIndex = ReaderGlobals.sharedReaderData.spineIndex;
			bookInfo.anchorNodeId = ReaderGlobals.sharedReaderData.startPath;
			bookInfo.anchorOffsetValue = ReaderGlobals.sharedReaderData.startOffset;
			bookInfo.focusNodeId = ReaderGlobals.sharedReaderData.endPath;
			bookInfo.focusOffsetValue = ReaderGlobals.sharedReaderData.endOffset;
			bookInfo.col3 = ReaderGlobals.sharedReaderData.anchor;
			ReaderGlobals.sharedReaderData.reset();
		}
		
		// 공유된 데이터와 설정값을 변경
		if (AppConfig2.syncEnabled && ReaderState.isNightMode) {
			// style codes from 900001 on index the custom style list
			if (bookInfo.fontType == 900000) {
				saveStaticSettings(false, -1, "", "", "", "", "");
			} else {
				// For example, fontType 900003 selects entry 2 of the font list; the index must be
				// inside that list.
				int styleIndex = bookInfo.fontType - 900001;
				saveStaticSettings(true, styleIndex, ((FontInfo) ReaderSession.getPageSettings().fonts.pageList.get(styleIndex)).name,
						((FontInfo) ReaderSession.getPageSettings().fonts.pageList.get(styleIndex)).file,
						((FontInfo) ReaderSession.getPageSettings().fonts.pageList.get(styleIndex)).path,
						((FontInfo) ReaderSession.getPageSettings().fonts.pageList.get(styleIndex)).format,
						((FontInfo) ReaderSession.getPageSettings().fonts.pageList.get(styleIndex)).language);
			}
			// 여기서는 currentIndex를 공유
			ReaderGlobals.mIndex = bookInfo.lineHeight;
		}
		
		// Vertical Japanese forces format 3 in both the live and the saved settings.
		if (AppConfig.verticalJapanese && bookInfo.language.equals("ja")) {
			bookInfo.epubFormat = 3;
			settings.epubFormat = 3;
		}
			
		highlightManager = new SelectionHandleOverlay(context, rightFrame, bookInfo.epubFormat);
		
		applyFontSize(0);
		
		currentSpineCount = 0;
		
		// The stored orientation and spread are kept in lastStateA and lastIndex, then both are
		// forced to 2 for this screen; showPages checks the kept values.
		lastStateA = bookInfo.screenOrientation;
		lastIndex = bookInfo.pageSpread;

		bookInfo.screenOrientation = 2;
		bookInfo.pageSpread = 2;

		authorName = bookInfo.title;
		authorEmail = bookInfo.creator;
		
		applyColorTheme();
		
		firstPageView.applyPageLayout(bookInfo.epubFormat);
		leftSecondaryWebView.applyPageLayout(bookInfo.epubFormat);
		leftTertiaryWebView.applyPageLayout(bookInfo.epubFormat);
		fourthPageView.applyPageLayout(bookInfo.epubFormat);
		fifthPageView.applyPageLayout(bookInfo.epubFormat);
		reflowWebViewRight2.applyPageLayout(bookInfo.epubFormat);
		
		PreferenceStore.setEpubAuthoringBookId(context, bookId);
			
		// Each view's currentSpineIndex holds its fixed code; performHighlightAction and onPlay
		// pass it back to webViewFor.
		firstPageView.currentSpineIndex = 10;
		leftSecondaryWebView.currentSpineIndex = 11;
		leftTertiaryWebView.currentSpineIndex = 12;

		fourthPageView.currentSpineIndex = 20;
		fifthPageView.currentSpineIndex = 21;
		reflowWebViewRight2.currentSpineIndex = 22;

		// lastSpineIndex starts at currentIndex, which is 0 until a seek-bar pick changes it.
		firstPageView.lastSpineIndex = currentIndex;
		leftSecondaryWebView.lastSpineIndex = currentIndex;
		leftTertiaryWebView.lastSpineIndex = currentIndex;
		fourthPageView.lastSpineIndex = currentIndex;
		fifthPageView.lastSpineIndex = currentIndex;
		reflowWebViewRight2.lastSpineIndex = currentIndex;
		
		// 사용자 메시지
		BookImporter importer = new BookImporter(context);
		// highlightList holds the entries canOpenUrl checks paths against.
		highlightList.clear();
		importer.loadPageList(highlightList, bookInfo);
	}
	
	/**
	 * On a configuration change that is not the expected orientation, the reader closes only when
	 * the screen is off, and the continue-reading record is kept.
	 */
	private void reloadBook() {
		dismissOverlay();
		
		boolean ScreenOn = DeviceUtils.isScreenOn(context);
		boolean bOrientationChange = true; 
    	
		if (!ScreenOn) {
    		finishReading(true, bOrientationChange, true);
    	}
	}
	
	/**
	 * Maps defaultFontSize to the left view on screen. Any other value gives null, and most
	 * methods here dereference the result without a check.
	 */
	final ReflowWebView getCurrentLeftView() {
        if (defaultFontSize == 10) return firstPageView;
        if (defaultFontSize == 11) return leftSecondaryWebView;
        if (defaultFontSize == 12) return leftTertiaryWebView;
        return null;
    }

    final ReflowWebView getCurrentRightView() {
        if (defaultLineSpacing == 20) return fourthPageView;
        if (defaultLineSpacing == 21) return fifthPageView;
        if (defaultLineSpacing == 22) return reflowWebViewRight2;
        return null;
    }

	/**
	 * Closes the reader and clears the continue-reading record; used by the home button and
	 * refresh().
	 */
	private void refreshView() {
		boolean orientationChanged = false;
		finishReading(true, orientationChanged, true);
	}


	/**
	 * Runs a numbered command with a text argument. Every command first closes the controls,
	 * resets all six views, ends drag and turn state and clears the web caches. 10 closes, 11
	 * reloads, 12 opens a file path, 13 a page, 14 takes a screenshot, 15 opens a marker, 50
	 * resets styles, 110 bookmarks, 120/121 go to the first or last page, 122/123 turn, 130 opens
	 * contents, 142/143 change font size, 150–182 set styles, 200 reimports, 220 reports the
	 * position.
	 */
	void handleCommand(int command, String extra) {
		boolean searchViewFound = false;
		
        restoreReadingMode();

        firstPageView.resetState();
        leftSecondaryWebView.resetState();
        leftTertiaryWebView.resetState();
        fourthPageView.resetState();
        fifthPageView.resetState();
        reflowWebViewRight2.resetState();

        columnCount = 2;
        getCurrentLeftView().dragMode = false;
        getCurrentRightView().dragMode = false;
        getCurrentLeftView().pageTurnPending = false;
        getCurrentLeftView().pageTurnPending = false;
        firstPageView.clearCache(true);
        leftSecondaryWebView.clearCache(true);
        leftTertiaryWebView.clearCache(true);
        fourthPageView.clearCache(true);
        fifthPageView.clearCache(true);
        reflowWebViewRight2.clearCache(true);
        
		switch (command) { 
			case 10: { //닫기
				// getRunningTasks(10) inspects up to ten tasks. The first whose top activity is
				// one of the reader's popups gets its finish broadcast, then the reader closes and
				// clears the continue-reading record.
				ActivityManager openActivity2 = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
    			List<ActivityManager.RunningTaskInfo> info2 = openActivity2.getRunningTasks(10);
    			final int length2 = info2.size();
    			
    			for(int i=0; i < length2; i++){
    				
    				ComponentName topActivity2 = info2.get(i).topActivity;
    				
    				if(topActivity2.getClassName().equals("com.calrovio.epub.reader.epub.TocList")){
    					Intent i_toc_finish = new Intent();
    					i_toc_finish.setAction("toc_finish");
    					sendBroadcast(i_toc_finish);
    					break;
    				}else if(topActivity2.getClassName().equals("com.calrovio.epub.reader.epub.TextSearchList")){
    					Intent i_search_text_finish = new Intent();
    					i_search_text_finish.setAction("search_text_finish");
    					sendBroadcast(i_search_text_finish);
    					break;
    				}else if(topActivity2.getClassName().equals("com.calrovio.epub.reader.epub.WebviewPopup")){
    					Intent i_search_text_finish = new Intent();
    					i_search_text_finish.setAction("webview_popup_finish");
    					sendBroadcast(i_search_text_finish);
    					break;
    				}else if(topActivity2.getClassName().equals(
    						"com.calrovio.epub.reader.epub.ImagePopup")) {
    					final Intent i_image_popup_finish = new Intent();
    					i_image_popup_finish.setAction("image_popup_finish");
    					sendBroadcast(i_image_popup_finish);
    					break;
    				}
    			}
    	    	boolean bOrientationChange = false; 
    	    	
				finishReading(true,bOrientationChange ,true);
				break;
            }

			case 11: {
                resetBookState();

                settings = ReaderUtil.cloneBookInfo(bookInfo);

                startLoading(1, false);
                break;
            }
			
			case 12: { // go to specific chapter
                ActivityManager openActivity3 = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> info3 = openActivity3.getRunningTasks(10);
                final int length3 = info3.size();

                for (int i = 0; i < length3; i++) {
                    ComponentName topActivity3 = info3.get(i).topActivity;

                    if (topActivity3.getClassName().equals("com.calrovio.epub.reader.epub.TocList")) {
                        Intent i_toc_finish = new Intent();
                        i_toc_finish.setAction("toc_finish");
                        sendBroadcast(i_toc_finish);
                        break;
                    }
                }

                // extra is a path relative to the OPF with "../" removed. The file part is
                // resolved to a spine index and the fragment kept. A match is handed to
                // onActivityResult as if the contents list had returned it for request 100.
                String originFragment = extra.replace("../", "");
                String spinePath = ReaderUtil.stripFragment(originFragment);

                String fragmentPart = ReaderUtil.extractFragment(originFragment);
                int spineIndex = bookAccess.getSpineIndex(bookInfo, spinePath);

                if (spineIndex >= 0) {
                    Intent i_toc = new Intent();
                    i_toc.putExtra("intent_toc_list_click", true);
                    i_toc.putExtra("intent_now_spine_index", spineIndex);
                    i_toc.putExtra("intent_now_fragment_id", fragmentPart);
                    i_toc.putExtra("intent_now_page", 0);
                    i_toc.putExtra("intent_deleted_pen_all_count", 0);
                    onActivityResult(100, Activity.RESULT_OK, i_toc);
                }
                break;
            }
			
			case 13: {
				// Pages past the end clamp to the last page; e.g. 500 in a 320-page book becomes
				// 320. findPageLocation returns the spine index (offsetX) and page inside it
				// (offsetY), and a page below 1 is ignored.
				int totalPage = getCurrentLeftView().getBookTotalPage();

                if (totalPage > 0) {
                    int inputPage = ReaderUtil.parseIntOrZero(extra);
                    if (inputPage > totalPage) {
                        extra = totalPage + "";
                    }
                }

                PageOffset location = bookAccess.findPageLocation(bookInfo, extra);
                int spinePageNumber = location.offsetX;
                int otherPageNumber = location.offsetY;

                if (otherPageNumber >= 1) {
                    goToLocation(spinePageNumber, otherPageNumber, extra);
                }
                break;
            }
			
			case 14: { // screenshot
				// The decor view's drawing cache is written as a PNG under .authoring_cache with a
				// UTC timestamp in the name. Write errors are ignored, and the broadcast still
				// carries the path and the id from extra.
				String screenExternalPath = FileUtil.getExternalStoragePath();

                String rootPath = screenExternalPath + "/" + AppConfig2.appFolderName + "/" + ".authoring_cache";

                FileUtil.createMediaDirectory(rootPath);

                String timeStamp = ReaderUtil.currentTimestampUtc();
                String screenPath = rootPath + "/" + "screen" + timeStamp;

                try {
                    View v = this.getWindow().getDecorView();
                    v = v.getRootView();
                    v.setDrawingCacheEnabled(true);

                    Bitmap bm1 = v.getDrawingCache();
                    FileOutputStream out1 = new FileOutputStream(screenPath);
                    bm1.compress(Bitmap.CompressFormat.PNG, 100, out1);
                    out1.close();
                } catch (Exception e) {
                }

                Intent intent2 = new Intent();
                intent2.setAction("authoring_tool");
                intent2.putExtra("br_authoring_command", 14);
                intent2.putExtra("br_screen_id", extra);
                intent2.putExtra("br_screen_path", screenPath);

                sendBroadcast(intent2);
                break;
            }
			
			case 15: {
				// extra has the form "file?marker;offset", e.g. "chap2.xhtml?p12;5". The file is
				// made OPF-relative by removing the current spine directory prefix. The marker
				// becomes both anchor and focus node, and page -99 makes showPages load it as a
				// loadMode 7 target.
				String[] highlightParts = extra.split("\\?");

                String filename = highlightParts[0];
                String opfUrl = bookInfo.filePath;
                String currentSpineUrl = getCurrentLeftView().getSpineOpfDir();

                filename = filename.replace(currentSpineUrl.replace(opfUrl, "") + "/", "");

                int spineIndex = bookAccess.getSpineIndex(bookInfo, filename);

                if (spineIndex >= 0) {
                    String[] spineParts = highlightParts[1].split(";");
                    String markerId = spineParts[0];
                    int pageNumberRaw = ReaderUtil.parseIntOrZero(spineParts[1]);

                    resetBookState();

                    bookInfo.spineIndex = spineIndex;
                    bookInfo.page = -99;
                    bookInfo.anchorNodeId = markerId;
                    bookInfo.anchorOffsetValue = pageNumberRaw;
                    bookInfo.focusNodeId = markerId;
                    bookInfo.focusOffsetValue = pageNumberRaw;

                    settings = ReaderUtil.cloneBookInfo(bookInfo);

                    startLoading(1, false);
                }
                break;
            }

			case 50:
				resetBookState();
				// Defaults: the configured font level, line height 1, alignment 1 and background
				// 1.
				bookInfo.fontSize = AppConfig2.defaultFontLevel;
				bookInfo.lineHeight = 1;
				bookInfo.textAlign = 1;
				PreferenceStore.setBookBackground(context, 1);
				applyFontSize(1);
				settings = ReaderUtil.cloneBookInfo(bookInfo);
				startLoading(1, false);
				break;

			case 110:
				performHighlightAction(getCurrentLeftView().currentSpineIndex);
				break;

			case 120: // 처음으로
                goToLocation(0, 1, "1");
				break;

			case 121: // jump to the last page
                // Last page: the final spine item at the special page value -121028, with the
                // label showing the book total.
                int totalPage = getCurrentLeftView().getBookTotalPage();
                int totalSpinePage = bookAccess.countSpineItems(bookInfo);
                int lastPageIndex = totalSpinePage > 0 ? (totalSpinePage - 1) : 0;
                goToLocation(lastPageIndex, -121028, "" + totalPage);
                break;

			case 122:
                sendScrollMessage(1);
                break;

			case 123:
                sendScrollMessage(2);
                break;

			case 130: { // go to contents page
                ActivityManager openActivity2 = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> info2 = openActivity2.getRunningTasks(10);
                int length2 = info2.size();

                for (int i = 0; i < length2; i++) {
                    ComponentName topActivity2 = info2.get(i).topActivity;
                    if (topActivity2.getClassName().equals("com.calrovio.epub.reader.epub.TocList")) {
                        searchViewFound = true;
                        break;
                    }
                }

                if (!searchViewFound) {
                    openTocList(true);
                } else {
                    Intent i_toc_finish = new Intent();
                    i_toc_finish.setAction("toc_finish");
                    sendBroadcast(i_toc_finish);
                }
                break;
            }

			case 142: { // 폰트 크기(+)
                // Font levels run from 0 to one less than the size table, which is the tablet
                // table for screens of 7 inches or more. A level already at the top, e.g. 5 with a
                // 6-entry table, does not grow.
                int fzRows = DeviceUtils.getScreenDiagonalInches(context) >= 7.0 ? AppConfig2.tabletFontSizes.length : AppConfig2.phoneFontSizes.length;
                int fontSizeLevel = bookInfo.fontSize;

                int newFontSizeLevel = fontSizeLevel + 1;
                if (newFontSizeLevel < fzRows) {
                    resetBookState();
                    bookInfo.fontSize = newFontSizeLevel;
                    applyFontSize(1);
                    settings = ReaderUtil.cloneBookInfo(bookInfo);
                    startLoading(1, true);
                }
                break;
            }

			case 143: { //폰트 크기(-)
                int fontSizeLevel = bookInfo.fontSize;

                int newFontSizeLevel = fontSizeLevel - 1;
                if (newFontSizeLevel >= 0) {
                    resetBookState();
                    bookInfo.fontSize = newFontSizeLevel;
                    applyFontSize(1);
                    settings = ReaderUtil.cloneBookInfo(bookInfo);
                    startLoading(1, true);
                }
                break;
            }

			// 150–152 set line height 2–4, 160–161 alignment 2–3 and 180–182 background 1–3.
			// Picking the background already in use breaks out of the switch before the reload,
			// after resetBookState has already run.
			case 150: case 151: case 152: // 글씨모양
			case 160: case 161: // 행간
			case 180: case 181: case 182: // 배경
				resetBookState();

				if (command == 150) {
					bookInfo.lineHeight = 2;
				} else if (command == 151) {
					bookInfo.lineHeight = 3;
				} else if (command == 152) {
					bookInfo.lineHeight = 4;
				} else if (command == 160) {
					bookInfo.textAlign = 2;
				} else if (command == 161) {
					bookInfo.textAlign = 3;
				} else if (command == 180) {
					if (PreferenceStore.getBookBackground(context) == 1) {
						break;
					}
					PreferenceStore.setBookBackground(context, 1);
				} else if (command == 181) {
					if (PreferenceStore.getBookBackground(context) == 2) {
						break;
					}
					PreferenceStore.setBookBackground(context, 2);
				} else if (command == 182) {
					if (PreferenceStore.getBookBackground(context) == 3) {
						break;
					}
					PreferenceStore.setBookBackground(context, 3);
				}

				settings = ReaderUtil.cloneBookInfo(bookInfo);

				startLoading(1, true);

				break;

			case 200: // 다시 불러오기
				// Deletes the book's stored data so it is prepared again on the next load.
				bookAccess.deleteBook(bookInfo.bookId);
				resetBookState();
				settings = ReaderUtil.cloneBookInfo(bookInfo);
				startLoading(1, true);
				break;
			
			case 220: // authoring broadcast
				// Broadcasts the stored position: the book file name, the spine path relative to
				// the OPF, and "anchor;offset;" with a negative offset sent as 0.
				BookInfo bookSettings = bookAccess.parseBookKey(bookId);
                String opfPath = bookSettings.filePath;
                String targetBook = "/" + ReaderUtil.splitPathAndName(opfPath)[1];

                String currentSpineUrl_ = bookAccess.getSpinePath(bookSettings);
                currentSpineUrl_ = currentSpineUrl_.replace(bookSettings.filePath, "");

                int pieceIndex = bookSettings.anchorOffsetValue;
                if (pieceIndex < 0) {
                    pieceIndex = 0;
                }

                String currentPosition = bookSettings.anchorNodeId + ";" + pieceIndex + ";";

                Intent i_authoring = new Intent();
                i_authoring.setAction("authoring_tool");
                i_authoring.putExtra("br_authoring_command", 220);
                i_authoring.putExtra("br_BookRelativePath", targetBook);
                i_authoring.putExtra("br_SpineRelativePath", currentSpineUrl_);
                i_authoring.putExtra("br_CurrentPositionCode", currentPosition);
                sendBroadcast(i_authoring);
				break;
		}
	}
	
	/**
	 * Cancels the shared hide runnable on this view unless pendingHide asks to keep it.
	 */
	void removeDelayedCallback(View target) {
		if (!pendingHide) {
			if (pendingRunnable != null) {
				target.removeCallbacks(pendingRunnable);
			}
		}
	}
	
	/**
	 * Fills the current right view with the page after targetInfo. While it holds nothing it loads
	 * the next page, or page 1 of the next item. At the end of the last item it shows the error
	 * page and, if the right preload is empty, loads the position there and clears it. Once loaded
	 * it flips inside the item or opens the next one.
	 */
	private void goToNextPage(BookInfo targetInfo) {
		int currentTotalSpine = getCurrentLeftView().getSpineSize();
		int currentSpineTotal = getCurrentLeftView().getSpineTotalPage();

		if(currentTotalSpine==0 || (currentTotalSpine == 1 && currentSpineTotal ==1)) return;

		if(getCurrentRightView().pageList.size() == 0)
		{
			// 이 경우에는 새로 만들어주기만 한다. 나중에 표시
			BookInfo info = ReaderUtil.cloneBookInfo(targetInfo);
        	
			int page = targetInfo.page + 1;

			// For example, page 12 of a 12-page item moves to page 1 of the next item.
			if (page > currentSpineTotal) {
				int currentSpineIndex = targetInfo.spineIndex;

				currentTotalSpine--;

				if (currentSpineIndex == currentTotalSpine) {
					getCurrentRightView().showErrorPage();
					showLeftRight();
					
					if(rightWebView == null || rightWebView.pageList.size() == 0)
					{
						getCurrentRightView().loadPosition(info, 1);
						assignRightViews();
						fillRightPage(info,1);
						getCurrentRightView().setSpineClear(bookInfo.epubFormat);
					}else{
						return;
					}
					return;
				} else {
					int spineIndex = targetInfo.spineIndex + 1;
					info.spineIndex = spineIndex;
					info.page = 1;
				}
        	} else {
				int spineIndex = targetInfo.spineIndex;
				info.spineIndex = spineIndex;
				info.page = page;
        	}
			
			getCurrentRightView().loadSpine(info, 1);
			return;
		}
		else{
			// 이 경우에는 다음페이지를 요청
			int pageNumber = targetInfo.page;
			pageNumber++;

			int currentSpineIndex = targetInfo.spineIndex;
        	
			currentTotalSpine--;

			int requestIndex = getCurrentRightView().getSpineIndex();

			int spinePage = getCurrentRightView().getSpinePage();

			if (pageNumber <= currentSpineTotal) {

				if (requestIndex == currentSpineIndex) {
                    getCurrentRightView().displayMode = 1;
                    getCurrentRightView().pageState2.page=pageNumber;
                    getCurrentRightView().flipToPage(getCurrentRightView().pageState2.page, spinePage,"", true, 0);
				} else {
                    getCurrentRightView().displayMode = 1;
                    getCurrentRightView().pageState2.spineIndex=currentSpineIndex;
                    getCurrentRightView().pageState2.page = pageNumber;
                    getCurrentRightView().openSpineItem(getCurrentRightView().pageState2.spineIndex);
				}

			} else {

                if (currentSpineIndex != currentTotalSpine) {

                    int spineIndex = currentSpineIndex + 1;

                    if (requestIndex == spineIndex) {
                        getCurrentRightView().displayMode = 1;
                        getCurrentRightView().pageState2.page=1;
                        getCurrentRightView().flipToPage(getCurrentRightView().pageState2.page, spinePage,"", true, 0);
                    } else {
                        getCurrentRightView().displayMode = 1;
                        getCurrentRightView().pageState2.spineIndex=spineIndex;
                        getCurrentRightView().pageState2.page=1;
                        getCurrentRightView().openSpineItem(getCurrentRightView().pageState2.spineIndex);
                    }

                }

			}
		}
	}
	
	private void goToNextSpread(BookInfo targetInfo,int currentColumnCount) {
		
		int currentTotalSpine = getCurrentLeftView().getSpineSize();
		int currentSpineTotal = getCurrentLeftView().getSpineTotalPage();

		if(currentTotalSpine==0 || (currentTotalSpine == 1 && currentSpineTotal ==1) ) return;

		// The step is one page right after a load (currentPage2 0) or for a single-column call,
		// and two otherwise.
		int currentPage2February = 2;//1 일때만 next 한장씩
		if(currentPage2 == 0)
			currentPage2February =1;
		
		if(currentColumnCount == 1)
			currentPage2February =1;
		
		// A preload view that is not in pageState 1 is cleared before it is reused.
		if(centerWebView.pageState != 1)
		{
			centerWebView.setSpineClear(bookInfo.epubFormat);
		}
		
		if(centerWebView.pageList.size() ==0)
		{
    		// 최초로 왼쪽에 두번째 올때 
	        BookInfo info = ReaderUtil.cloneBookInfo(targetInfo);
	        
			currentTotalSpine--;

			if (targetInfo.spineIndex != currentTotalSpine) {

				int page = targetInfo.page + currentPage2February;
				int spineIndex = targetInfo.spineIndex + 1;
				info.spineIndex = spineIndex;
				
				// The next item starts at the special value -130329 when the current item's page
				// count and current page have the same parity, e.g. page 11 of an 11-page item,
				// and at page 1 otherwise. A left view in pageState 3 always uses page 1.
				if(getCurrentLeftView().pageState != 3
						&& ((currentSpineTotal%2 == 1 && targetInfo.page %2 == 1) 
						|| (currentSpineTotal%2 == 0 && targetInfo.page %2 == 0)))
				{
					info.page = -130329;
				}else
					info.page = 1;
				
				centerWebView.loadSpine(info, 1);
			}
		}
		else
		{
			int pageNumber = targetInfo.page + currentPage2February;
			int currentSpineIndex = targetInfo.spineIndex;
        	
			currentTotalSpine--;

			int spineIndex = centerWebView.getSpineIndex();

			int spinePage = centerWebView.getSpinePage();

			if (currentSpineIndex != currentTotalSpine) {

				int spineIdx = currentSpineIndex + 1;

				if (spineIndex != spineIdx) {
					centerWebView.displayMode = 1;
					centerWebView.pageState2.spineIndex=spineIdx;
					if(getCurrentLeftView().pageState != 3
							&& ((currentSpineTotal%2 == 1 && targetInfo.page %2 == 1) 
							|| (currentSpineTotal%2 == 0 && targetInfo.page %2 == 0)))
					{
						centerWebView.pageState2.page=-130329;
					}else
						centerWebView.pageState2.page=1;
					centerWebView.openSpineItem(centerWebView.pageState2.spineIndex);
				}

			}
		}
	}

	/**
	 * Runs when left view code i finished a page. On the first display after a load it decides
	 * what the right page shows, then syncs scroll and media, refreshes the bookmark range and
	 * menu, and preloads neighbours. selectDirection 1 preloads only the previous spread, 2 only
	 * the next, and 0 both. A call for any other code does nothing.
	 */
	private void handlePageSelected(BookInfo targetInfo, int i,int selectDirection) {
		if (i == defaultFontSize) {
			if(getCurrentLeftView().getSpineSize()==0 && getCurrentLeftView().pageState == 1)
			{
				return;
			}

			int spineIndex = targetInfo.spineIndex;
        	
        	if (currentPage2 == 0) {
				// At the very first page the right view opens on the same info, and the left view
				// (whose settings are targetInfo) turns to page 0: the blank page before page 1.
				if (spineIndex == 0 && targetInfo.page == 1) {
					BookInfo info = ReaderUtil.cloneBookInfo(targetInfo);

					getCurrentLeftView().pageState2.page = 0;
					currentPage2 = 0;
					getCurrentRightView().loadSpine(info, 1);
				} else {
					// An odd left book page sends the same settings to the right view; an even one
					// has goToNextPage put the following page on the right.
					int currentPageIndex = getCurrentLeftView().getBookTotalPage();

					if(currentPageIndex > 0) {
						if(getCurrentLeftView().getSpinePageNumber()%2 != 0)
						{
							BookInfo info = ReaderUtil.cloneBookInfo(targetInfo);
							currentPage2 = 2; //처음에서 다음 누른것과 좌에서 우로 넘겨진 모습이 다름..
							updateFromSettings(targetInfo);
							getCurrentRightView().loadSpine(info, 1);
							return ;
						}
						BookInfo info = ReaderUtil.cloneBookInfo(targetInfo);
						currentPage2 = 2;
						goToNextPage(info);
					}else{
						BookInfo info = ReaderUtil.cloneBookInfo(targetInfo);
						currentPage2 = 2; //처음에서 다음 누른것과 좌에서 우로 넘겨진 모습이 다름..
						goToNextPage(info);
					}
				}
            }
        	
        	hidePopup(false);
        	
        	syncLeftSpine(targetInfo.page);
        	
        	// Except on the book's first page, a left view in pageState 1 gets a spread bookmark
        	// range; the second such pass releases the intent settings.
        	if ((spineIndex != 0 || targetInfo.page != 1) && getCurrentLeftView().pageState == 1) {
				getCurrentLeftView().makeBookmarkRange(1, ReflowWebView.LAYOUT_SPREAD);
				
				if (currentSpineCount == 0) {
					currentSpineCount = 1;
				} else if (currentSpineCount == 1) {
					currentSpineCount = 2;
					settings = null;
				}
			}

			assignLeftViews();
			
			// memoMenu opens for pages with annotation items unless sync mode is on.
			if (getCurrentLeftView().annotationItems.size() > 0 && (!AppConfig2.syncEnabled || AppConfig2.syncEnabled && !ReaderState.isNightMode)) {
				showMenu(i);
			}
			
			if (getCurrentLeftView().isLoaded) {
				if (isSearching) {
					isSearching = false;
					showControls(true);
				}
			}

				if (selectDirection == 1 || selectDirection == 0) {
					preloadPreviousSpread(targetInfo, 2);
				}

			if (selectDirection == 2 || selectDirection == 0) {
					goToNextSpread(targetInfo, 2);
			}
			
			// From here on currentPage2 is non-zero, so later next-spread preloads step two pages.
			if (currentPage2 == 0) {
				currentPage2 = 1;
			}
        	
			updateFromSettings(targetInfo);
        	
		}
		
	}

    /**
     * Builds the share text from the quote, the book's title and creator and an app credit line.
     * authorName and authorEmail hold the title and creator set in setupReader. The text is copied
     * through the view and offered in a share chooser started as a new task.
     */
    private void shareQuote(String event, int viewPosition) {
        String appName = getString(R.string.app_short_name);
        String text = "\"" + event + "\"\n" + authorName + ", <"+ authorEmail + ">" + "\n" + String.format(getString(R.string.share_format_content_from), appName) + "\n";

        ReflowWebView activeWebView = webViewFor(viewPosition);
        activeWebView.copyToClipboard(text);
                
    	Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, 
            String.format(getString(R.string.share_format_content_title), appName) 
            + " " + authorName + ", <" + authorEmail + ">");

        intent.putExtra(Intent.EXTRA_TEXT, text);

        Intent chooserIntent = Intent.createChooser(intent, 
            String.format(getString(R.string.share_format_chooser_title), appName));

        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(chooserIntent);
    }
    
	/**
	 * Empties all six views before a full render. The left view is flagged to reset its snapshot
	 * and the right to reload; TOC rows are dropped so progress is recomputed; the title label
	 * shows the book title.
	 */
	private void resetPageSpines() {
		hideReflowViews();
        
        firstPageView.setSpineClear(bookInfo.epubFormat);
        leftSecondaryWebView.setSpineClear(bookInfo.epubFormat);
        leftTertiaryWebView.setSpineClear(bookInfo.epubFormat);
        fourthPageView.setSpineClear(bookInfo.epubFormat);
        fifthPageView.setSpineClear(bookInfo.epubFormat);
        reflowWebViewRight2.setSpineClear(bookInfo.epubFormat);

        getCurrentLeftView().snapshotResetPending = true;
        getCurrentRightView().reloadPending = true;
        markerList.clear();
        titleLabel.setText(bookInfo.title);
        pageInfoView.setText("");
	}

	/**
	 * Runs once the book is open. loadMode 2 renders straight away. Otherwise the start target is
	 * chosen from, in order: a pending contents selection (kinds 1, 3, 5 give loadModes 3, 4, 5),
	 * a sync position (page -99), the stored exact page when orientation and spread were already
	 * 2, or the stored anchor range as a loadMode 7 target.
	 */
	final void showPages() {
		
		if (loadMode == 2) {
            renderPages();
		} else {
			
			if (currentSpineState != null) {
	             switch (currentSpineState.kind) {
	                case 1: {
	                    bookmarkTitle = currentSpineState.title;
	                    bookInfo.spineIndex = currentSpineState.spineIndex;
	                    bookInfo.page = 1;
	                    loadMode = 3;
	                    break;
	                }
	                case 3: {
	                    bookInfo.spineIndex = currentSpineState.spineIndex;
	                    bookmarkDate = currentSpineState.date;
	                    loadMode = 4;
	                    break;
	                }
	                case 5: {
	                    bookInfo.spineIndex = currentSpineState.spineIndex;
	                    anchorCache = currentSpineState.anchor;
	                    loadMode = 5;
	                    break;
	                }
	                default: {
	                	break;
	                }
	             }

	             // The pending selection and the intent settings are used only once.
	             settings = null;
	             currentSpineState = null;
			} else if (bookInfo.page == -99) {
				loadMode = 7;
	            pageRequestB = new AnnotationRecord();
	            pageRequestB.anchorNodeId = bookInfo.anchorNodeId;
	            pageRequestB.anchorOffset = bookInfo.anchorOffsetValue;
	            pageRequestB.focusOffset = bookInfo.focusOffsetValue;
	            pageRequestB.focusNodeId = bookInfo.focusNodeId;
	            pageRequestB.memoText = bookInfo.col3;
			} else if (lastStateA == 2 && lastIndex == 2) {
				loadMode = 1;				
			} else {
				loadMode = 7;
	            pageRequestB = new AnnotationRecord();
	            pageRequestB.anchorNodeId = bookInfo.anchorNodeId;
	            pageRequestB.anchorOffset = bookInfo.anchorOffsetValue;
	            pageRequestB.focusOffset = bookInfo.focusOffsetValue;
	            pageRequestB.focusNodeId = bookInfo.focusNodeId;
			}
			
			lastStateA = 2;
			lastIndex = 2;
            renderPages();
		}
	}
	
    private void renderPages() {
    	// Theme, view contents and popups are reset before the stamp and load, so each render
    	// starts from empty views.
    	applyColorTheme();
    	resetPageSpines();
        hidePopup(false);
        // All six views get the same stamp before the counter moves on. loadCurrentPage later uses
        // pageNumber - 1, which is the stamp from the latest render: the first render stamps
        // 0, leaves the counter at 1, and pagination then runs with sequence 0.
        firstPageView.cssIndex = pageNumber;
        leftSecondaryWebView.cssIndex = pageNumber;
        leftTertiaryWebView.cssIndex = pageNumber;
        fourthPageView.cssIndex = pageNumber;
        fifthPageView.cssIndex = pageNumber;
        reflowWebViewRight2.cssIndex = pageNumber;
        pageNumber++;

    	// Each loadMode selects a different left-view loader; the right view and the preloads
    	// follow from the page callbacks. A loadMode outside 1–7 loads nothing.
    	if (loadMode == 1) {
            getCurrentLeftView().loadSpine(bookInfo, 1);
    	} else if (loadMode == 2) {
            getCurrentLeftView().loadSpineWithCurrentAnnotation(bookInfo, 2);
    	} else if (loadMode == 3) {
            getCurrentLeftView().loadPositionWithName(bookInfo, bookmarkTitle, 3);
    	} else if (loadMode == 4) {
    	    getCurrentLeftView().loadSpineWithSearch(bookInfo, bookmarkDate, 4);
    	} else if (loadMode == 5) {
    	    getCurrentLeftView().loadSpineAtAnnotationText(bookInfo, anchorCache, 5);
    	} else if (loadMode == 6) {
    	    getCurrentLeftView().loadPositionWithPage(bookInfo, anchorPosition, 6);
    	} else if (loadMode == 7) {
    	    getCurrentLeftView().loadSpineWithAnnotation(bookInfo, pageRequestB, 7);
    	}
    }

    /**
     * For current code c, leftWebView is the view a backward rotation reaches (10→12, 11→10,
     * 12→11) and centerWebView the one a forward rotation reaches (10→11, 11→12, 12→10).
     * assignRightViews applies the same rule to 20–22.
     */
    private void assignLeftViews() {
    	if (defaultFontSize == 10) {
        	leftWebView = leftTertiaryWebView;
        	centerWebView = leftSecondaryWebView;
    	} else if (defaultFontSize == 11) {
        	leftWebView = firstPageView;
        	centerWebView = leftTertiaryWebView;
    	} else if (defaultFontSize == 12) {
        	leftWebView = leftSecondaryWebView;
        	centerWebView = firstPageView;
        }
    }

    private void assignRightViews() {
    	if (defaultLineSpacing == 20) {
        	rightWebView = reflowWebViewRight2;
        	currentView = fifthPageView;
    	} else if (defaultLineSpacing == 21) {
        	rightWebView = fourthPageView;
        	currentView = reflowWebViewRight2;
    	} else if (defaultLineSpacing == 22) {
        	rightWebView = fifthPageView;
        	currentView = fourthPageView;
        }
    }

    /**
     * Raises and shows both current views. The four others are hidden while the current ones are
     * brought to front, then shown again underneath them.
     */
    final void showLeftRight() {
        getCurrentLeftView().setVisible(true);
        getCurrentRightView().setVisible(true);
        hideInactiveWebViews();
        getCurrentLeftView().bringToFront();
        getCurrentRightView().bringToFront();
        getCurrentLeftView().showPageMessage(2);
        getCurrentRightView().showPageMessage(3);
        showInactiveWebViews();
    }

	/**
	 * Unless the right view is on the book's first page, an odd left book page reassigns the
	 * preload views and refills them by single steps. At the book's last page the right backward
	 * preload just takes the left view's settings.
	 */
	final void swapSpinesForward() {
        if (getCurrentRightView().getSpineIndex() != 0 || getCurrentRightView().getSpinePage() != 1) {
    		if (getCurrentLeftView().getSpinePageNumber() % 2 != 0) {
                assignLeftViews();

                BookInfo spineSettings = ReaderUtil.cloneBookInfo(getCurrentLeftView().getSpineSettings());
                BookInfo pendingSettings = ReaderUtil.cloneBookInfo(getCurrentLeftView().getSpineSettings());
                
                assignRightViews();
                BookInfo spineSettings2 = ReaderUtil.cloneBookInfo(getCurrentRightView().getSpineSettings());
                BookInfo pendingSettings2 = ReaderUtil.cloneBookInfo(getCurrentRightView().getSpineSettings());

                preloadPreviousSpread(spineSettings, 1);                    	
                goToNextSpread(pendingSettings, 1);

                if (getCurrentLeftView().getSpinePageNumber() == getCurrentLeftView().getBookTotalPage()) {
                    rightWebView.loadSpine(getCurrentLeftView().getSpineSettings(), 1);
                } else {
                    fillRightPage(spineSettings2, 1);
                    advanceSpinePage(pendingSettings2, 1);
                }
            }
        }    				
	}

	/**
	 * Sets the seek bar from the position. With pagination complete, page 1 gives 0 and page p
	 * gives (p - 1) × step, e.g. page 5 with step 10 gives 40. When p equals row 0's distancePage
	 * the value is p × step, and without a scale it is the page itself. Before completion the
	 * value is built from the spine index and the fraction read in the current item.
	 */
	final void updateProgress() {
		if (markerList.size() != 0) {
	        int progress = 0;
	        if (((NavPoint) markerList.get(0)).completeYn.equals("Y")) {
	            int currentPageIndex = currentPageNumber();
	            if (currentPageIndex < 1) {
	                currentPageIndex = 1;
	            }
	            int step = ((NavPoint) markerList.get(0)).tocPage;
	            if (step > 0) {
	                if (currentPageIndex == ((NavPoint) markerList.get(0)).distancePage) {
	                    progress = step * currentPageIndex;
	                } else if (currentPageIndex > 1) {
	                    progress = currentPageIndex * step - step;
	                } else {
	                    progress = 0;
	                }
	            } else {
	                progress = currentPageIndex;
	            }
	        } else {
	            int spreadIndex = getCurrentLeftView().getSpineIndex();
	            if (spreadIndex < 0) {
	                spreadIndex = 0;
	            }
	            int step = ((NavPoint) markerList.get(0)).tocPage;
	            if (spreadIndex == getCurrentLeftView().getSpineSize() - 1) {
	                if (getCurrentLeftView().getSpinePage() == getCurrentLeftView().getSpineTotalPage()) {
	                    spreadIndex = pageSeekBar.getMax();
	                } else if (step > 0) {
		                if (spreadIndex > 0) {
		                	spreadIndex = step * spreadIndex - step;
		                }
	                }
	            } else if (step > 0) {
	                if (spreadIndex > 0) {
	                	spreadIndex = step * spreadIndex - step;
	                }
	            }
	            
	            int spreadTotal = getCurrentLeftView().getSpineSize();	            
	            int spinePageTotal = markerList.size();
	            float spreadRatio = (float) getCurrentLeftView().getSpinePage() / getCurrentLeftView().getSpineTotalPage();
	            float pageRatio = (float) spinePageTotal / (float)spreadTotal;	            
	            float leftoverRatio = (float) pageSeekBar.getMax() / (float)spinePageTotal;
	            // At the very start the value is 0. A one-item book uses the read fraction times
	            // the bar maximum, rounded up: page 3 of 12 with a maximum of 500 gives 125.
	            if (spreadIndex == 0 && getCurrentRightView().getSpineIndex() == 0 && getCurrentRightView().getSpinePage() == 1) {
	                progress = 0;
	            } else if (spreadTotal == 1) {
	                progress = (int) FloatMath.ceil(spreadRatio * (float) pageSeekBar.getMax());
	            } else {
	                progress = ((int) FloatMath.ceil((float) spreadIndex * pageRatio) + ((int) FloatMath.ceil(spreadRatio * leftoverRatio)));
	            }
	        }
	
	        // The bar is not moved while isBookmarking is set; the host's bar follows only in sync
	        // mode.
	        if (!isBookmarking) {
	            pageSeekBar.setProgress(progress);
	            if (AppConfig2.syncEnabled && ReaderState.isNightMode && pageSeekBar2 != null) {
	                pageSeekBar2.setProgress(progress);
	            }
	        }
        }
    }

    /**
     * Left half of rebuildLayout: clears highlight layers and redisplays with direction 2 so only
     * the next spread is preloaded. colorTheme 0 keeps this redisplay from being recorded as a
     * jump. reloadRight does the same for the right side.
     */
    private void reloadLeft() {
        getCurrentLeftView().highlightManager.clearLayers();
        isBookmarking = false;
        colorTheme = 0;
        handlePageSelected(getCurrentLeftView().getSpineSettings(), defaultFontSize, 2);
    }

    private void reloadRight() {
        getCurrentRightView().highlightManager.clearLayers();
        isBookmarking = false;
        colorTheme = 0;
        showRightSide(getCurrentRightView().getSpineSettings(), defaultLineSpacing, 2);
    }

    /**
     * Book page of the left view: 0 while it is in pageState 3 and -2 while the book total is
     * unknown. openTocList turns 0 into 1.
     */
    private int currentPageNumber() {
        if (getCurrentLeftView().getBookTotalPage() > 0) {            
            if (getCurrentLeftView().pageState == 3) {
                return 0;
            }
            return getCurrentLeftView().getSpinePageNumber();
        }
        return -2;
    }
    
    /**
     * Starts PageViewWaiter on a daemon thread, so it never keeps the process alive.
     */
    final void startPreloadThread() {
        PageViewWaiter preloadThread = new PageViewWaiter(this);
        preloadThread.setDaemon(true);
        preloadThread.start();
	}
    
    /**
     * When the store knows the current spine, pagination starts with the latest render stamp
     * (pageNumber - 1), the spine count and the picked page. Otherwise every view is marked
     * visible and the place recorded.
     */
    final void loadCurrentPage() {
        BookInfo updatedSettings = ReaderUtil.cloneBookInfo(bookInfo);
        int currentSpine = bookAccess.getCurrentSpine(updatedSettings);
        if (currentSpine > 0) {
            if (allowPageTurn) {
                pageView.displayMode = pageNumber - 1;
                pageView.startPagination(updatedSettings, uiHandler, getCurrentLeftView().getSpineSize(), currentPage);
            }
        } else {
            refreshAllWebViews();
        }
    }
    
	/**
	 * Puts the reader back to a clean state before a reload: history and return labels cleared,
	 * media stopped on all views, bookInfo re-read from the store, and every popup and selection
	 * on both current pages closed with drag mode ended. Callers then usually copy bookInfo into
	 * settings and start loading.
	 */
	private void resetBookState() {
        leftLabel.setVisibility(View.INVISIBLE);
        nextButton.setVisibility(View.INVISIBLE);
        backStack.clear();
        forwardStack.clear();
        firstPageView.stopMedia();
        leftSecondaryWebView.stopMedia();
        leftTertiaryWebView.stopMedia();
        fourthPageView.stopMedia();
        fifthPageView.stopMedia();
        reflowWebViewRight2.stopMedia();
        firstPageView.setMediaLayerState((int[]) null, -1, true);
        leftSecondaryWebView.setMediaLayerState((int[]) null, -1, true);
        leftTertiaryWebView.setMediaLayerState((int[]) null, -1, true);
        fourthPageView.setMediaLayerState((int[]) null, -1, true);
        fifthPageView.setMediaLayerState((int[]) null, -1, true);
        reflowWebViewRight2.setMediaLayerState((int[]) null, -1, true);
        currentPage2 = 0;
        bookInfo.page = -99;
        bookInfo = bookAccess.parseBookKey(bookId);
		if (overlayLayout.getVisibility() == View.VISIBLE) {
	    	closePopupOverlay();
 	    }
		
	if (ttsControlPanel != null && ttsControlPanel.isShowing()) {
            ttsControlPanel.dismiss();
            getCurrentLeftView().dragMode = false;
	    	getCurrentRightView().dragMode = false;
    }
	
	if (fontPanel.dismissPanel()) {
    	getCurrentLeftView().dragMode = false;
    	getCurrentRightView().dragMode = false;
    }											                		

	if (getCurrentLeftView().highlightHandler2 != null) {
		if (getCurrentLeftView().highlightHandler2.isShowing()) {
			getCurrentLeftView().sendPageMessage(1);
	    	getCurrentLeftView().dragMode = false;
        }
	}

	if (getCurrentRightView().highlightHandler2 != null) {
		if (getCurrentRightView().highlightHandler2.isShowing()) {
        	getCurrentRightView().sendPageMessage(1);
	    	getCurrentRightView().dragMode = false;
        }
	}

	if (getCurrentLeftView().selectionListener != null) {
		if (getCurrentLeftView().selectionListener.isShowing()) {
			getCurrentLeftView().hideSelection();
		    getCurrentLeftView().dragMode = false;
        }								                		
	}
	if (getCurrentRightView().selectionListener != null) {
		if (getCurrentRightView().selectionListener.isShowing()) {
			getCurrentRightView().hideSelection();
		    getCurrentRightView().dragMode = false;
        }
	}
	if (bottomPanel != null && bottomPanel.isShowing()) {
            bottomPanel.dismiss();
            getCurrentLeftView().dragMode = false;
	    	getCurrentRightView().dragMode = false;
    }																								
	
        restoreReadingMode();              
	}
	
	/**
	 * Theme 3 draws every page view with a software layer (type 1) through a LightingColorFilter
	 * that multiplies colours by the theme colour, tinting the page. Other themes use software
	 * layers without a paint.
	 */
	private void updateLayerType() {
		int layoutFlags = PreferenceStore.getBookBackground(context);
		
		if (layoutFlags == 3) {
			Paint paint = new Paint();
			paint.setColorFilter(new LightingColorFilter(DeviceUtils.getThemeColor(context, layoutFlags), 0));
			firstPageView.setLayerType(1, paint);
			leftSecondaryWebView.setLayerType(1, paint);
			leftTertiaryWebView.setLayerType(1, paint);
			fourthPageView.setLayerType(1, paint);
			fifthPageView.setLayerType(1, paint);
			reflowWebViewRight2.setLayerType(1, paint);
		} else {
			firstPageView.setLayerType(1, null);
			leftSecondaryWebView.setLayerType(1, null);
			leftTertiaryWebView.setLayerType(1, null);
			fourthPageView.setLayerType(1, null);
			fifthPageView.setLayerType(1, null);
			reflowWebViewRight2.setLayerType(1, null);
        }
	}
	
	/**
	 * Dismisses every popup on all six views, off-screen ones included, and the TTS, font and
	 * footnote panels. Drag mode is left unchanged.
	 */
	private void cancelPopups() {
        if (ttsControlPanel != null && ttsControlPanel.isShowing()) {
            ttsControlPanel.dismiss();
        }
        
        fontPanel.dismissPanel();
    
    	if (bottomPanel != null) {
            if (bottomPanel.isShowing()) {
                bottomPanel.dismiss();
            }
        }
        if (firstPageView.highlightHandler2 != null) {
            if (firstPageView.highlightHandler2.isShowing()) {
                firstPageView.highlightHandler2.dismiss();
            }
        }
        if (leftSecondaryWebView.highlightHandler2 != null) {
            if (leftSecondaryWebView.highlightHandler2.isShowing()) {
                leftSecondaryWebView.highlightHandler2.dismiss();
            }
        }
        if (leftTertiaryWebView.highlightHandler2 != null) {
            if (leftTertiaryWebView.highlightHandler2.isShowing()) {
                leftTertiaryWebView.highlightHandler2.dismiss();
            }
        }
        if (fourthPageView.highlightHandler2 != null) {
            if (fourthPageView.highlightHandler2.isShowing()) {
                fourthPageView.highlightHandler2.dismiss();
            }
        }
        if (fifthPageView.highlightHandler2 != null) {
            if (fifthPageView.highlightHandler2.isShowing()) {
                fifthPageView.highlightHandler2.dismiss();
            }
        }
        if (reflowWebViewRight2.highlightHandler2 != null) {
            if (reflowWebViewRight2.highlightHandler2.isShowing()) {
                reflowWebViewRight2.highlightHandler2.dismiss();
            }
        }
        if (firstPageView.selectionListener != null) {
            if (firstPageView.selectionListener.isShowing()) {
                firstPageView.selectionListener.dismiss();
            }
        }
        if (leftSecondaryWebView.selectionListener != null) {
            if (leftSecondaryWebView.selectionListener.isShowing()) {
                leftSecondaryWebView.selectionListener.dismiss();
            }
        }
        if (leftTertiaryWebView.selectionListener != null) {
            if (leftTertiaryWebView.selectionListener.isShowing()) {
                leftTertiaryWebView.selectionListener.dismiss();
            }
        }
        if (fourthPageView.selectionListener != null) {
            if (fourthPageView.selectionListener.isShowing()) {
                fourthPageView.selectionListener.dismiss();
            }
        }
        if (fifthPageView.selectionListener != null) {
            if (fifthPageView.selectionListener.isShowing()) {
                fifthPageView.selectionListener.dismiss();
            }
        }
        if (reflowWebViewRight2.selectionListener != null) {
            if (reflowWebViewRight2.selectionListener.isShowing()) {
                reflowWebViewRight2.selectionListener.dismiss();
            }
        }
    }

    /**
     * Decides which media step follows 30 ms later. With skipSmilCheck it always runs
     * ShowSecondaryViewRunnable. Otherwise books with SMIL entries set isPaused, get
     * ShowViewRunnable and have their seq entries copied into searchResults; others clear isPaused
     * and get HideViewRunnable2.
     */
    final void scheduleLoad() {

		if (AppConfig.skipSmilCheck) {
			uiHandler.postDelayed(new ShowSecondaryViewRunnable(this), 30L);
		} else {
    		SmilDao smilDb = new SmilDao(context);
    		if (smilDb.countSmilEntries(bookInfo.companyId, bookInfo.loginId, bookInfo.bookId) > 0) {
    			isPaused = true;
    			uiHandler.postDelayed(new ShowViewRunnable(this), 30L);    				
    			if (smilDb.countSeqEntries(bookInfo.companyId, bookInfo.loginId, bookInfo.bookId) > 0) {
    		        if (searchResults == null) {    		        	
    		        	searchResults = new ArrayList<>();    		        	
    		        }
    		        searchResults.clear();
    		        smilDb.loadSeqEntries(searchResults, bookInfo.companyId, bookInfo.loginId, bookInfo.bookId);    				
    			}
    		} else {
    			isPaused = false;
    			uiHandler.postDelayed(new HideViewRunnable2(this), 30L);
    		}
		}
    }

	/**
	 * Parses fallback references from the OPF into bookmarkItems for getDisplayText.
	 */
	final void loadSearchResults() {
        FallbackParser opf = new FallbackParser();
        bookmarkItems = opf.parseFallbacks(bookInfo.opfDir, bookInfo.opfName, bookInfo.epubFileName, bookInfo.drmId, bookInfo.drmVersion, context);    	
    }

	/**
	 * Back to the book's own font: custom fonts off and fontType 900000, then applied by
	 * reloading.
	 */
	private void resetFontSizeDefault() {
        saveStaticSettings(false, -1, "", "", "", "", "");                	
        bookInfo.fontType = 900000;
        applySetting(SettingKey.FONT_FAMILY, bookInfo.fontType);
	}

	/**
	 * Drops in-memory hits and the cached search texts before a new search.
	 */
	private void clearMarks() {
		pageList.clear();
		ReaderCacheDao db = new ReaderCacheDao(context);
		db.clearSearchTexts();													
	}
	
	/**
	 * In sync mode, tells the account syncer for each current page whether it has annotation
	 * items.
	 */
	final void updateTtsNav() {    	
    	if (AppConfig2.syncEnabled) {
	        if (ReaderState.isNightMode) {
	        	if (SyncRegistry.accountSyncer != null) {
		            boolean left = getCurrentLeftView().annotationItems.size() > 0;
		            boolean right = getCurrentRightView().annotationItems.size() > 0;
		            
		            SyncRegistry.accountSyncer.onItemSelected(left, PageSide.LEFT);
		            SyncRegistry.accountSyncer.onItemSelected(right, PageSide.RIGHT);	        		        		
	        	}	
	        }	    		
    	}    		                	
	}
	
    /**
     * Opens the TTS control panel with the helper's state, pitch and rate, when a helper exists.
     * bookInfo and cachedBookInfo are taken from the right view when the left one is in pageState
     * 3, else from the left. The panel sits below the status bar, inset by the navigation bar
     * width plus the bookmark button width.
     */
    private void startTextSelection() {
		TtsSettings ttsHelper = getTtsHelper();
		if (ttsHelper != null) {
			ttsControlPanel = new TtsControlPanel(context, ttsHelper.getState(), ttsHelper.getPitch(), ttsHelper.getRate(), ttsControlListener);
												                		
	    	getCurrentLeftView().dragMode = true;
	    	getCurrentRightView().dragMode = true;
	    	
            if (getCurrentLeftView().pageState == 3) {
                getCurrentLeftView().scheduleRefresh();
                bookInfo = ReaderUtil.cloneBookInfo(getCurrentRightView().getSpineSettings());
                cachedBookInfo = ReaderUtil.cloneBookInfo(getCurrentRightView().getSpineSettings());
            } else {
                getCurrentLeftView().scheduleRefresh();
                bookInfo = ReaderUtil.cloneBookInfo(getCurrentLeftView().getSpineSettings());
                cachedBookInfo = ReaderUtil.cloneBookInfo(getCurrentLeftView().getSpineSettings());
            }
	        int w2 = DeviceUtils.getNavigationBarWidth(this, context);
	        int edgeInset = w2 + bookmarkButton.getMeasuredWidth();
            ttsControlPanel.showAtView(bookmarkOnPanelMenu, statusBarHeight, edgeInset);				
		}
    }
	
	/**
	 * Font panel counterpart of startTextSelection: same settings copy and drag mode, with the
	 * panel inset by the navigation bar width.
	 */
	private void repaginate() {
    	getCurrentLeftView().dragMode = true;
    	getCurrentRightView().dragMode = true;
        if (getCurrentLeftView().pageState == 3) {
            getCurrentLeftView().scheduleRefresh();
            bookInfo = ReaderUtil.cloneBookInfo(getCurrentRightView().getSpineSettings());
            cachedBookInfo = ReaderUtil.cloneBookInfo(getCurrentRightView().getSpineSettings());
        } else {
            getCurrentLeftView().scheduleRefresh();
           bookInfo = ReaderUtil.cloneBookInfo(getCurrentLeftView().getSpineSettings());
           cachedBookInfo = ReaderUtil.cloneBookInfo(getCurrentLeftView().getSpineSettings());
        }
        int w1 = DeviceUtils.getNavigationBarWidth(this, context);
        fontPanel.showPanel(bookmarkOnPanelMenu, w1);						    			
	}

	/**
	 * Hides the view 1.5 s later through the shared runnable; clearing isLoaded lets cancelHide
	 * remove it again.
	 */
	private void scheduleHide(View view) {
        cancelHide(view);
        if (pendingRunnable == null) {
            pendingRunnable = new HideHeaderRunnable(this);            
        }

        isLoaded = false;
        view.postDelayed(pendingRunnable, 1500L);
	}

    /**
     * Uses the loaded TOC rows when present; otherwise applySettings loads them and sets the bar
     * maximum first.
     */
    private void updateFromSettings(BookInfo arg) {
        if (markerList.size() > 0) {
            updateProgress();
        } else {
            applySettings(arg);
        }
    }
    
    /**
     * Loads rightWebView, the view a backward turn makes current, with the item before arg's item.
     * It follows the rules of preloadPreviousSpread, but the special page choice also looks at the
     * current right view's pageState. At spine item 0 nothing is loaded.
     */
    private void fillRightPage(BookInfo arg, int arg2) {
        int spineIndex2 = getCurrentRightView().getSpineSize();
        int pageIndex2 = getCurrentRightView().getSpineTotalPage();
        if (spineIndex2 != 0 && (spineIndex2 != 1 || pageIndex2 != 1)) {
            int offset = 2;
            if (arg2 == 1) {
                offset = 1;
            }
            if (rightWebView.pageState != 1) {
                rightWebView.setSpineClear(bookInfo.epubFormat);
            }
            int pageIndex3 = rightWebView.pageList.size();
            if (pageIndex3 == 0) {
                BookInfo updatedArg = ReaderUtil.cloneBookInfo(arg);
                if (arg.spineIndex != 0) {
                    int pageIndex = arg.page - offset;
                    updatedArg.spineIndex = arg.spineIndex - 1;
                    // Odd pages outside layout mode 4 open at the spine's end marker
                    if (getCurrentRightView().pageState != 4 && arg.page % 2 == 1) {
                        updatedArg.page = -130328;
                    } else {
                        updatedArg.page = -121028;
                    }
                    
                    rightWebView.loadSpine(updatedArg, 1);
                }
            } else {
                int pageIndex = arg.page - offset;
                int pageIndex4 = arg.spineIndex;
                int spineIndex5 = rightWebView.getSpineIndex();
                int pageIndex6 = rightWebView.getSpinePage();                                                            
                
                if (pageIndex4 != 0) {
                	if (spineIndex5 != --pageIndex4) {
                        rightWebView.displayMode = 1;
		                rightWebView.pageState2.spineIndex = pageIndex4;
		                if (getCurrentRightView().pageState != 4 && arg.page % 2 == 1) {
		                    rightWebView.pageState2.page = -130328;
		                } else {
		                    rightWebView.pageState2.page = -121028;
		                }
		               
		                rightWebView.openSpineItem(rightWebView.pageState2.spineIndex);
                	}
                }
            }
        }
    }

    /**
     * Right-page counterpart of handlePageSelected, run when right view code arg3 finished a page.
     * It syncs scroll and media, shows both sides, records history with arg4 as the force flag,
     * refreshes the return labels and preloads by direction (1 previous, 2 next, 0 both). A right
     * view in pageState 1 without spine items is skipped.
     */
    private void showRightSide(BookInfo arg2, int arg3, int arg4) {
    	if (arg3 == defaultLineSpacing) {
            int spineSize = getCurrentRightView().getSpineSize();
            int layoutMode = getCurrentRightView().pageState;
            if (spineSize != 0 || layoutMode != 1) {
                syncRightSpine(arg2.page);
                showLeftRight();
                // On the book's first page the right view takes the bookmark range that
                // handlePageSelected skips on the left there.
                if (arg2.spineIndex == 0 && arg2.page == 1) {
                	getCurrentRightView().makeBookmarkRange(1, ReflowWebView.LAYOUT_SPREAD);
                    if (currentSpineCount == 0) {
                    	currentSpineCount = 1;
                    } else if (currentSpineCount == 1) {
                    	currentSpineCount = 2;
                    	settings = null;
                    }
                } 
                
                assignRightViews();            		                

                if (getCurrentRightView().annotationItems.size() > 0) {
                    if (!AppConfig2.syncEnabled || AppConfig2.syncEnabled && !ReaderState.isNightMode) {
                        showMenu(arg3);
                    }
                }
                
                if (getCurrentRightView().isPageReady && isDualPage) {
                	isDualPage = false;
                    showControls(true);
                }

                updateSpineHistory(arg4);
                updateReturnButtons(true);
                if ((arg4 == 1) || arg4 == 0) {
                    fillRightPage(arg2, 2);
                }
                if ((arg4 == 2) || arg4 == 0) {
                    advanceSpinePage(arg2, 2);
                }
            }
        }
    }
					
	private void openImagePopup(String event, int viewPosition) {
		// Opens the image viewer with the book's DRM fields and the OPF directory of view code
		// viewPosition, against which the relative src is resolved.
		Intent mainIntent = new Intent(context, ImagePopup.class);
		mainIntent.putExtra("intent_book_id", bookInfo.bookId);
		mainIntent.putExtra("intent_epub_file_name", bookInfo.epubFileName);
		mainIntent.putExtra("intent_drm_id", bookInfo.drmId);
		mainIntent.putExtra("intent_drm_version", bookInfo.drmVersion);
		String path = webViewFor(viewPosition).getSpineOpfDir();
		mainIntent.putExtra("intent_opf_dir", path);
		mainIntent.putExtra("intent_image_file_src", event);
		startActivity(mainIntent);
		overridePendingTransition(0, 0);			
	}

    /**
     * Removes the shared hide runnable unless isLoaded says it has already been handled.
     */
    private void cancelHide(View view) {
        if (!isLoaded && pendingRunnable != null) {
            view.removeCallbacks(pendingRunnable);
        }
    }
    
    private void applySettings(BookInfo arg2) {
    	// Reloads the TOC rows and bar maximum for the position, then sets the bar value.
    	updateProgressMax(arg2);
        updateProgress();
    }


    /**
     * Moves the spread forward within the book. On the last spine item the preload view becomes
     * the blank page after the book (pageState 4).
     */
    private void advanceSpinePage(com.calrovio.epub.reader.model.BookInfo position, int value) {
        int spineSize = getCurrentRightView().getSpineSize();
        int spineTotalPage = getCurrentRightView().getSpineTotalPage();

        if ((spineSize == 0) || ((spineSize == 1) && (spineTotalPage == 1))) {
            return;
        }

        int forwardStep = 2;
        if (value == 1) {
            forwardStep = 1;
        }

        int currentPage;

        if (currentView.pageList.size() == 0) {
            com.calrovio.epub.reader.model.BookInfo info = com.calrovio.epub.reader.util.ReaderUtil.cloneBookInfo(position);

            // For example, page 4 of a 10-page item starts the next item at -130329, and page 5
            // starts it at 1. At the last item the next-spread view shows the error page instead.
            if (position.spineIndex == (spineSize - 1)) {
                currentView.showErrorPage();
            } else {
                currentPage = forwardStep + position.page;

                info.spineIndex = (position.spineIndex + 1);

                // The starting page of the next spine item depends on the parity of the current page
                if ((((spineTotalPage % 2) == 1) && ((position.page % 2) == 1))
                        || ((spineTotalPage % 2) == 0) && ((position.page % 2) == 0)) {
                    info.page = -130329;
                } else {
                    info.page = 1;
                }

                currentView.loadSpine(info, 1);
            }
        } else {
            currentPage = forwardStep + position.page;
            int currentSpineIndex = position.spineIndex;
            int targetSpineIndex = currentView.getSpineIndex();
            int currentSpinePage = currentView.getSpinePage();
            if (currentSpineIndex == (spineSize - 1)) {
                currentView.showErrorPage();
                currentView.setSpineClear(bookInfo.epubFormat);
            } else if (targetSpineIndex != (currentSpineIndex + 1)) {
                currentView.displayMode = 1;
                currentView.pageState2.spineIndex = (currentSpineIndex + 1);

                // The starting page of the next spine item depends on the parity of the current page
                if ((((spineTotalPage % 2) == 1) && ((position.page % 2) == 1))
                        || ((spineTotalPage % 2) == 0) && ((position.page % 2) == 0)) {
                    currentView.pageState2.page = -130329;
                } else {
                    currentView.pageState2.page = 1;
                }

                currentView.openSpineItem(currentView.pageState2.spineIndex);
            }
        }
    }

    private void scheduleTextSearch(String query) {
        // Launches the search UI 70 ms later with the query, unless neither current page has spine
        // items.
        if ((getCurrentLeftView().getSpineSize() == 0) && (getCurrentRightView().getSpineSize() == 0)) {
            return;
        }

        Handler handler = new Handler();
        handler.postDelayed(new SearchLaunchRunnable(this, query), 70L);
    }

    /**
     * The bar maximum is the book page count, or the number of TOC rows before pagination. Below
     * 10 it is multiplied by 100 and below 100 by 10, with the factor kept in row 0's tocPage for
     * updateProgress and jumpToPage. For example, 7 pages give a maximum of 700 with step 100, and
     * 250 pages give 250 with no step.
     */
    private void updateProgressMax(com.calrovio.epub.reader.model.BookInfo position) {
        markerList.clear();
        bookAccess.loadTocEntries(markerList, position);

        if (markerList.size() != 0) {
            int maxValue = ((com.calrovio.epub.reader.model.NavPoint) markerList.get(0)).bookPageCount;

            if (maxValue == 0) {
                maxValue = markerList.size();
            }

            // Multiplied by 100
            if (maxValue < 10) {
                ((com.calrovio.epub.reader.model.NavPoint) markerList.get(0)).tocPage = 100;
                maxValue = maxValue * 100;
            }
            // Multiplied by 10
            else if (maxValue < 100) {
                ((com.calrovio.epub.reader.model.NavPoint) markerList.get(0)).tocPage = 10;
                maxValue = maxValue * 10;
            }

            pageSeekBar.setMax(maxValue);

            if (com.calrovio.epub.reader.config.AppConfig2.syncEnabled && com.calrovio.epub.lib.state.ReaderState.isNightMode) {
                if (pageSeekBar2 != null) {
                    pageSeekBar2.setMax(maxValue);
                }
            }
        }
    }

    /**
     * Inverse of webViewFor; -1 for any other view.
     */
    private int getViewCode(ReflowWebView view) {
        return view == firstPageView ? 10
                : view == leftSecondaryWebView ? 11
                : view == leftTertiaryWebView ? 12
                : view == fourthPageView ? 20 : view == fifthPageView ? 21 : view == reflowWebViewRight2 ? 22 : -1;
    }

    /**
     * Blanks the labels, makes memoMenu INVISIBLE and hides the pages, then posts
     * PageRefreshRunnable after 30 ms; the flag is not read.
     */
    private void clearSearchAndRefresh(boolean flag) {

        firstText.setText("");
        pageNumberRight.setText("");
        pageNumberCenter.setText("");
        memoMenu.setVisibility(4);

        hideReflowViews();

        Handler handler = new Handler();
        handler.postDelayed(new PageRefreshRunnable(this), 30L);
    }

    /**
     * Offers five lookup targets when the system language is Korean and three otherwise. The
     * listener gets the word and the language so it can map the chosen row.
     */
    private void showDictionaryDialog(String word) {
        if (com.calrovio.epub.reader.config.AppConfig2.syncEnabled) {

        }

        // Select appropriate dictionary according to system locale

        String[] dictOptions = new String[0];
        String language = Locale.getDefault().getLanguage();

        if (language.toLowerCase().equals("ko")) {
            dictOptions = new String[5];
            dictOptions[0] = getString(com.calrovio.epub.reader.app.R.string.reflowbook_onepage_dict_color_dict);
            dictOptions[1] = getString(com.calrovio.epub.reader.app.R.string.reflowbook_onepage_dict_naver);
            dictOptions[2] = getString(com.calrovio.epub.reader.app.R.string.reflowbook_onepage_dict_daum);
            dictOptions[3] = getString(com.calrovio.epub.reader.app.R.string.reflowbook_onepage_dict_wikipedia_search);
            dictOptions[4] = getString(com.calrovio.epub.reader.app.R.string.reflowbook_onepage_dict_google_search);
        } else {
            dictOptions = new String[3];
            dictOptions[0] = getString(com.calrovio.epub.reader.app.R.string.reflowbook_onepage_dict_color_dict);
            dictOptions[1] = getString(com.calrovio.epub.reader.app.R.string.reflowbook_onepage_dict_wikipedia_search);
            dictOptions[2] = getString(com.calrovio.epub.reader.app.R.string.reflowbook_onepage_dict_google_search);
        }

        AlertDialog.Builder dictDialog = new AlertDialog.Builder(this);

        dictDialog.setTitle(getString(com.calrovio.epub.reader.app.R.string.label_dictionary)).setItems(dictOptions, new LanguageDialogClickListener(this, word, language));

        dictDialog.show();
    }

    /**
     * Switches to the single-page reader, passing the book, format, position, contents selection
     * and library extras, then closes without sending sync data. When called from onCreate's early
     * branch enabled is false, so the popups and views it would otherwise touch are left alone.
     */
    private void launchReaderActivity(boolean flag) {
        if (enabled) {
            cancelPopups();
        }

        if (com.calrovio.epub.reader.config.AppConfig.jpForceVertical && bookInfo.language.equals("ja")) {
            epubFormat = com.calrovio.epub.reader.config.AppConfig.jpEpubFormat;
        }

        com.calrovio.epub.reader.config.ReaderFlags.launchMode = 1;
        if (enabled) {
            parseSavedPosition();
        }

        Intent twoIntent = new Intent(context, com.calrovio.epub.reader.config.AppConfig2.pageReaderActivity);
        twoIntent.putExtra("intent_book_id", bookId);
        twoIntent.putExtra("intent_epub_format", epubFormat);
        twoIntent.putExtra("intent_status_bar_height", statusBarHeight);
        twoIntent.putExtra("intent_reflow_settings_save", bookInfo);
        twoIntent.putExtra("intent_reflow_settings_language", language);
        twoIntent.putExtra("intent_reflow_using_toc", currentSpineState);

        SavedState vars = getOptions();
        twoIntent.putExtra("intent_extra_data_for_library_int1", vars.position);
        twoIntent.putExtra("intent_extra_data_for_library_int2", vars.pageCount);
        twoIntent.putExtra("intent_extra_data_for_library_String1", vars.lastHref);
        twoIntent.putExtra("intent_extra_data_for_library_Parcelable1", vars.superState);

        twoIntent.putExtra("intent_epub_source_type", com.calrovio.epub.reader.config.AppConfig2.resourceLoader);

        startActivity(twoIntent);
        overridePendingTransition(0, 0);

        finishReading(flag, false, false);
    }

    private native int jniCheckLibType();

    /**
     * Sends the word to an external dictionary app through its search action. If no activity
     * handles it, the user is asked whether to install one.
     */
    void searchColorDict(String word) {
        Intent intent = new Intent("colordict.intent.action.SEARCH");

        if (!canHandleIntent(context, intent)) {
            AlertDialog.Builder installDialog = new AlertDialog.Builder(context);
            installDialog.setTitle(com.calrovio.epub.reader.app.R.string.label_inform).setMessage(com.calrovio.epub.reader.app.R.string.msg_need_to_install_colordict)
                    .setCancelable(false)
                    .setPositiveButton(com.calrovio.epub.reader.app.R.string.label_yes, new InstallColorDictListener(this))
                    .setNegativeButton(com.calrovio.epub.reader.app.R.string.label_no, new EmptyDialogClickListener(this)).show();
        } else {
            intent.putExtra("EXTRA_QUERY", word);
            intent.putExtra("EXTRA_FULLSCREEN", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

    }

    /**
     * Clears the page labels, hides the reflow views and refreshes the page after a delay.
     */
    private void clearSearchAndRefreshLater(boolean flag) {
        firstText.setText("");
        pageNumberRight.setText("");
        pageNumberCenter.setText("");
        memoMenu.setVisibility(4);

        hideReflowViews();

        Handler handler = new Handler();
        handler.postDelayed(new PageRefreshRunnable(this), 30L);
    }

    /**
     * Only an empty result restarts pagination from pageCursor. With no current spine a "page"
     * broadcast goes out instead, one of the actions this activity's own receiver listens for.
     */
    private void reloadCurrentPage(String result) {
        if (!result.equals("")) {
            return;
        }
        com.calrovio.epub.reader.model.BookInfo position = com.calrovio.epub.reader.util.ReaderUtil.cloneBookInfo(bookInfo);

        // There is a saved page position
        if (bookAccess.getCurrentSpine(position) > 0) {
            if (allowPageTurn) {
                pageView.startPagination(position, uiHandler, getCurrentLeftView().getSpineSize(), pageCursor);
            }
        } else {
            Intent intent = new Intent();
            intent.setAction("page");
            sendBroadcast(intent);
        }
    }

    /**
     * Switches to the scroll reader activity with the same extras as launchReaderActivity, then
     * closes this screen without sending sync data.
     */
    private void openBookmarkList(boolean flag) {
        cancelPopups();
        parseSavedPosition();

        Intent intent = new Intent(context, com.calrovio.epub.reader.config.AppConfig2.scrollReaderActivity);
        intent.putExtra("intent_book_id", bookId);
        intent.putExtra("intent_epub_format", epubFormat);
        intent.putExtra("intent_status_bar_height", statusBarHeight);
        intent.putExtra("intent_reflow_settings_save", bookInfo);
        intent.putExtra("intent_reflow_settings_language", language);
        intent.putExtra("intent_reflow_using_toc", currentSpineState);

        SavedState vars = getOptions();
        intent.putExtra("intent_extra_data_for_library_int1", vars.position);
        intent.putExtra("intent_extra_data_for_library_int2", vars.pageCount);
        intent.putExtra("intent_extra_data_for_library_String1", vars.lastHref);
        intent.putExtra("intent_extra_data_for_library_Parcelable1", vars.superState);

        intent.putExtra("intent_epub_source_type", com.calrovio.epub.reader.config.AppConfig2.resourceLoader);

        startActivity(intent);
        overridePendingTransition(0, 0);

        finishReading(flag, false, false);
    }

    /**
     * Runs the search query on a daemon thread.
     */
    void startSearchThread(String query) {
        Thread searchThread = new SearchQueryThread(this, query);
        searchThread.setDaemon(true);
        searchThread.start();
    }

    /**
     * Opens the contents list (request 100) with the current page, sending 0 from pageState 3 as
     * 1. The current file URL is included only when the store has a current spine.
     */
    private void openTocList(boolean restoreMode) {

        if ((getCurrentLeftView().getSpineSize() == 0) && (getCurrentRightView().getSpineSize() == 0)) {
            return;
        }

        int currentPage = currentPageNumber();
        if (currentPage == 0) {
            currentPage = 1;
        }

        Intent intent = new Intent(context, TocList.class);
        intent.putExtra("intent_now_settings", bookInfo);
        intent.putExtra("intent_now_page_number", currentPage);
        intent.putExtra("intent_caller", getClass().getSimpleName());

        if (bookAccess.getCurrentSpine(bookInfo) > 0) {
            intent.putExtra("current_page_url", getCurrentLeftView().bookFileName);
        } else {
            intent.putExtra("current_page_url", "");
        }

        startActivityForResult(intent, 100);
        overridePendingTransition(0, 0);

        if (restoreMode) {
            restoreReadingMode();
        }
    }

    void runTextSearch(String query) {
        // searchOffset is the latest render stamp (pageNumber - 1); results come back through
        // uiHandler.
        com.calrovio.epub.reader.model.BookInfo position = com.calrovio.epub.reader.util.ReaderUtil.cloneBookInfo(bookInfo);

        searchView.searchOffset = pageNumber - 1;

        searchView.startSearch(query, position, uiHandler);
    }

    /**
     * Locking stores the current rotation, unlocking stores -1. The choice is applied, the check
     * box is scheduled to hide, and the value is saved for the next launch.
     */
    private void setOrientationLock(boolean locked) {
        if (locked) {
            lockedOrientation = com.calrovio.epub.reader.util.DeviceUtils.getTargetRotation(this);
        } else {
            lockedOrientation = -1;
        }

        this.setRequestedOrientation(lockedOrientation);

        scheduleHide(nightModeCheck);
        com.calrovio.epub.reader.database.PreferenceStore.setScreenOrientationLock(context, lockedOrientation);
    }

    /**
     * A status equal to the stop token that onReady passes reports onStop to the status syncer;
     * any other status reports onStart.
     */
    void endTextSearch(String status) {
        Intent intent = new Intent();
        intent.setAction("end_text_search");
        sendBroadcast(intent);

        if (com.calrovio.epub.reader.config.AppConfig2.syncEnabled) {
            if (com.calrovio.epub.lib.state.SyncRegistry.statusSyncer != null) {
                if (status.equals("calrovio_library_search_stopped")) {
                    com.calrovio.epub.lib.state.SyncRegistry.statusSyncer.onStop();
                } else {
                    com.calrovio.epub.lib.state.SyncRegistry.statusSyncer.onStart();
                }
            }
        }
    }

    /**
     * Shows the return-to-previous and return-to-next labels with the book page of their targets.
     * A label shows only when its entry is expanded ("Y") and differs from the place on screen.
     * Both are hidden first, stay hidden in sync mode, and nothing shows when the on-screen place
     * cannot be determined.
     */
    private void updateReturnButtons(boolean show) {
        if (!show) {
            leftLabel.setVisibility(4);
            nextButton.setVisibility(4);
        } else {
            leftLabel.setVisibility(4);
            nextButton.setVisibility(4);

            int backSize = backStack.size();
            int forwardSize = forwardStack.size();

            com.calrovio.epub.reader.model.NavPoint2 currentLocation;

            if (getCurrentLeftView().pageState == 3) {
                currentLocation = getCurrentRightView().layoutState;
            } else if ((getCurrentLeftView().getSpinePageNumber() % 2) == 0) {
                currentLocation = getCurrentLeftView().layoutState;
            } else {
                if (getCurrentRightView().pageState == 4) {
                    return;
                }

                if ((getCurrentRightView().getSpinePageNumber() % 2) != 0) {
                    return;
                }

                currentLocation = getCurrentRightView().layoutState;
            }

            // Back target: with one entry, that entry. With more, the second from the top, or the
            // third when the second equals the screen. For example, back [A, B, C] shown on C
            // targets B.
            if (backSize == 1) {
                if (((com.calrovio.epub.reader.model.NavPoint2) backStack.get(0)).expanded.equals("Y")
                        && !(com.calrovio.epub.reader.util.ReaderUtil.isSameReaderLocation(currentLocation, (com.calrovio.epub.reader.model.NavPoint2) backStack.get(0)))) {
                    int start = ((com.calrovio.epub.reader.model.NavPoint2) backStack.get(0)).position;
                    highlightStartPage = ((com.calrovio.epub.reader.model.NavPoint2) backStack.get(0)).childCount + start;
                    backIndex = 0;

                    leftLabel.setText(com.calrovio.epub.reader.util.ReaderUtil.getFormattedString(context,
                            com.calrovio.epub.reader.app.R.string.reflowbook_onepage_return_prev_page, highlightStartPage));

                    if (!com.calrovio.epub.reader.config.AppConfig2.syncEnabled || !com.calrovio.epub.lib.state.ReaderState.isNightMode) {
                        leftLabel.setVisibility(0);
                    }
                }
            } else if ((backSize > 1) && ((com.calrovio.epub.reader.model.NavPoint2) backStack.get(backSize - 2)).expanded.equals("Y")) {
                if (!(com.calrovio.epub.reader.util.ReaderUtil.isSameReaderLocation(currentLocation, (com.calrovio.epub.reader.model.NavPoint2) backStack.get(backSize - 2)))) {
                    int start = ((com.calrovio.epub.reader.model.NavPoint2) backStack.get(backSize - 2)).position;
                    highlightStartPage = ((com.calrovio.epub.reader.model.NavPoint2) backStack.get(backSize - 2)).childCount + start;
                    backIndex = backSize - 2;

                    leftLabel.setText(com.calrovio.epub.reader.util.ReaderUtil.getFormattedString(context,
                            com.calrovio.epub.reader.app.R.string.reflowbook_onepage_return_prev_page, highlightStartPage));
                    if (!com.calrovio.epub.reader.config.AppConfig2.syncEnabled || !com.calrovio.epub.lib.state.ReaderState.isNightMode) {
                        leftLabel.setVisibility(0);
                    }
                } else if (backSize > 2) {
                    int start = ((com.calrovio.epub.reader.model.NavPoint2) backStack.get(backSize - 3)).position;
                    highlightStartPage = ((com.calrovio.epub.reader.model.NavPoint2) backStack.get(backSize - 3)).childCount + start;
                    backIndex = backSize - 3;

                    leftLabel.setText(com.calrovio.epub.reader.util.ReaderUtil.getFormattedString(context,
                            com.calrovio.epub.reader.app.R.string.reflowbook_onepage_return_prev_page, highlightStartPage));
                    if (!com.calrovio.epub.reader.config.AppConfig2.syncEnabled || !com.calrovio.epub.lib.state.ReaderState.isNightMode) {
                        leftLabel.setVisibility(0);
                    }
                }
            }

            // Forward target: the top entry, or the one below it when the top equals the screen.
            // While the back label shows, the next label is skipped if both point to the same
            // place.
            if ((forwardSize > 0) && ((com.calrovio.epub.reader.model.NavPoint2) forwardStack.get(forwardSize - 1)).expanded.equals("Y")) {
                if (!(com.calrovio.epub.reader.util.ReaderUtil.isSameReaderLocation(currentLocation, (com.calrovio.epub.reader.model.NavPoint2) forwardStack.get(forwardSize - 1)))) {
                    int start = ((com.calrovio.epub.reader.model.NavPoint2) forwardStack.get(forwardSize - 1)).position;
                    highlightEndPage = ((com.calrovio.epub.reader.model.NavPoint2) forwardStack.get(forwardSize - 1)).childCount + start;
                    bookmarkCount = forwardSize - 1;

                    if (leftLabel.getVisibility() == View.VISIBLE) {
                        if (!(com.calrovio.epub.reader.util.ReaderUtil.isSameReaderLocation((com.calrovio.epub.reader.model.NavPoint2) backStack.get(backIndex),
                                (com.calrovio.epub.reader.model.NavPoint2) forwardStack.get(bookmarkCount)))) {
                            nextButton.setText(com.calrovio.epub.reader.util.ReaderUtil.getFormattedString(context,
                                    com.calrovio.epub.reader.app.R.string.reflowbook_onepage_return_next_page, highlightEndPage));
                            if (!com.calrovio.epub.reader.config.AppConfig2.syncEnabled || !com.calrovio.epub.lib.state.ReaderState.isNightMode) {
                                nextButton.setVisibility(0);
                            }
                        }
                    } else {
                        nextButton.setText(com.calrovio.epub.reader.util.ReaderUtil.getFormattedString(context,
                                com.calrovio.epub.reader.app.R.string.reflowbook_onepage_return_next_page, highlightEndPage));
                        if (!com.calrovio.epub.reader.config.AppConfig2.syncEnabled || !com.calrovio.epub.lib.state.ReaderState.isNightMode) {
                            nextButton.setVisibility(0);
                        }
                    }
                } else if (forwardSize > 1) {
                    int start = ((com.calrovio.epub.reader.model.NavPoint2) forwardStack.get(forwardSize - 2)).position;
                    highlightEndPage = ((com.calrovio.epub.reader.model.NavPoint2) forwardStack.get(forwardSize - 2)).childCount + start;
                    bookmarkCount = forwardSize - 2;

                    if (leftLabel.getVisibility() == View.VISIBLE) {
                        if (!(com.calrovio.epub.reader.util.ReaderUtil.isSameReaderLocation((com.calrovio.epub.reader.model.NavPoint2) backStack.get(backIndex),
                                (com.calrovio.epub.reader.model.NavPoint2) forwardStack.get(bookmarkCount)))) {
                            nextButton.setText(com.calrovio.epub.reader.util.ReaderUtil.getFormattedString(context,
                                    com.calrovio.epub.reader.app.R.string.reflowbook_onepage_return_next_page, highlightEndPage));
                            if (!com.calrovio.epub.reader.config.AppConfig2.syncEnabled || !com.calrovio.epub.lib.state.ReaderState.isNightMode) {
                                nextButton.setVisibility(0);
                            }
                        }
                    } else {
                        nextButton.setText(com.calrovio.epub.reader.util.ReaderUtil.getFormattedString(context,
                                com.calrovio.epub.reader.app.R.string.reflowbook_onepage_return_next_page, highlightEndPage));
                        if (!com.calrovio.epub.reader.config.AppConfig2.syncEnabled || !com.calrovio.epub.lib.state.ReaderState.isNightMode) {
                            nextButton.setVisibility(0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Posts ToolbarHeightRunnable with the panel's layout params, 300 ms later when showing and 50
     * ms when hiding.
     */
    private void adjustContentPadding(boolean showing) {
        LinearLayout.LayoutParams panelParams =
                (LinearLayout.LayoutParams) bookmarkOnPanelMenu.getLayoutParams();

        int delay = 50;
        if (showing) {
            delay = 300;
        }

        Handler handler = new Handler();
        handler.postDelayed(new ToolbarHeightRunnable(this, showing, panelParams), delay);
    }

    /**
     * Shows or hides the status bar; does nothing on "Jide" devices.
     *
     * @param showStatusBar true to leave full-screen mode, false to enter it
     */
    private void setFullscreen(boolean showStatusBar) {
        if (Build.BRAND.equals("Jide")) {

        } else {
            Window window = getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            if (showStatusBar) {
                layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                bottomBar2.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            } else {
                layoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                // STATUS_BAR_HIDDEN has the same value as the low-profile flag, 1.
                bottomBar2.setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
            }
            window.setAttributes(layoutParams);
        }
    }

    /**
     * Shows the reader controls. In sync mode with a note syncer, only the host's bars appear.
     * Otherwise the status bar returns and padding is added. The toolbar and return labels show
     * unless TTS is ready or withToolbar is false. The bottom bar, brightness slider and
     * orientation check box animate in, and the last two are set to hide after 1.5 s.
     */
    private void showControls(boolean withToolbar) {
        if (com.calrovio.epub.reader.config.AppConfig2.syncEnabled && com.calrovio.epub.lib.state.ReaderState.isNightMode
                && com.calrovio.epub.lib.state.SyncRegistry.noteSyncer != null && !bottomBarVisible) {
            setFullscreen(true);

            com.calrovio.epub.reader.util.DeviceUtils.setImmersiveMode(getWindow(), false);
            com.calrovio.epub.lib.state.SyncRegistry.noteSyncer.setVisible(true);

            if (com.calrovio.epub.lib.state.ReaderSession.getReaderInfo().general
                    .fullScreen) {
                setAllWebViewsFlag(true);
            }

            bottomBarVisible = true;
        } else {
            if (!bottomBarVisible) {
                setFullscreen(true);
                adjustContentPadding(true);
                if (!isTtsReady() && withToolbar) {
                    showToolbar();
                    updateReturnButtons(true);
                }

                if (memoMenu.getVisibility() == View.VISIBLE) {
                    setOverlayButtonVisible(false);
                } else {
                    setOverlayButtonVisible(true);
                }

                Animation bottomAnim = AnimationUtils.loadAnimation(context, com.calrovio.epub.reader.app.R.anim.pump_bottom);
                bottomBar3.startAnimation(bottomAnim);
                bottomBar3.setVisibility(View.VISIBLE);

                Animation verticalSeekAnim = AnimationUtils.loadAnimation(context, com.calrovio.epub.reader.app.R.anim.pump_right);
                brightnessControlContainer.startAnimation(verticalSeekAnim);
                brightnessControlContainer.setVisibility(View.VISIBLE);
                showViewWithAutoHide(brightnessControlContainer);

                Animation topLeftAnim = AnimationUtils.loadAnimation(context, com.calrovio.epub.reader.app.R.anim.pump_right);
                nightModeCheck.startAnimation(topLeftAnim);
                nightModeCheck.setVisibility(View.VISIBLE);
                scheduleHide(nightModeCheck);

                setAllWebViewsFlag(true);
                bottomBarVisible = true;
            }
            com.calrovio.epub.reader.util.DeviceUtils.setImmersiveMode(getWindow(), false);
        }
    }


    /**
     * Each view is checked for null because onDestroy sets the view fields to null.
     */
    private void setAllWebViewsFlag(boolean flag) {
        if (firstPageView != null) {
            firstPageView.isScrolling = flag;
            firstPageView.invalidate();
        }
        if (leftSecondaryWebView != null) {
            leftSecondaryWebView.isScrolling = flag;
            leftSecondaryWebView.invalidate();
        }
        if (leftTertiaryWebView != null) {
            leftTertiaryWebView.isScrolling = flag;
            leftTertiaryWebView.invalidate();
        }


        if (fourthPageView != null) {
            fourthPageView.isScrolling = flag;
            fourthPageView.invalidate();
        }
        if (fifthPageView != null) {
            fifthPageView.isScrolling = flag;
            fifthPageView.invalidate();
        }
        if (reflowWebViewRight2 != null) {
            reflowWebViewRight2.isScrolling = flag;
            reflowWebViewRight2.invalidate();
        }
    }

    /**
     * Maps a bar value back to a page. With scale s the page is (value + s) / s, e.g. value 340
     * with s 10 gives 35, and value 0 gives 1. Without a scale the value itself is used, with a
     * minimum of 1. With pagination complete showPageAt takes it; otherwise it is a TOC row number
     * for showPaginationPending.
     */
    void jumpToPage(int position) {
        if (markerList.size() == 0) {
            return;
        }

        int scale = ((com.calrovio.epub.reader.model.NavPoint) markerList.get(0)).tocPage;
        if (scale > 0) {
            position = (position + scale) / scale;
        }

        if (position <= 0) {
            position = 1;
        }

        if (((com.calrovio.epub.reader.model.NavPoint) markerList.get(0)).completeYn.equals("Y")) {
            if (position <= ((com.calrovio.epub.reader.model.NavPoint) markerList.get(0)).bookPageCount) {
                showPageAt(position);
            }
        }
        else {
            if (position <= markerList.size()) {
                showPaginationPending(position);
            }
        }
    }
	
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
		// Picks a TOC row for the page by scanning backward for the last row whose distancePage +
		// totalPage is at most the page. With 15 rows or fewer the scan is plain; with more it
		// starts from row half - 1 and searches one half only. If no row qualifies, row 0 is used.
		// For example, rows starting at 0, 10 and 20 with 10 pages each and page 25 give row 1.
		final int size = markerList.size();
		final int half = size / 2;
		final int last = size - 1;

		int resultIndex = 0;

		if (size != 0) {
			if (size <= 15) {
				for (int i = last; i >= 0; i--) {
					int range = ((NavPoint) markerList.get(i)).totalPage;
					int start = ((NavPoint) markerList.get(i)).distancePage;

					if (page >= start + range) {
						resultIndex = i;
						break;
					}
				}
			} else {
				boolean found = false;

				int range = ((NavPoint) markerList.get(half - 1)).totalPage;
				int start = ((NavPoint) markerList.get(half - 1)).distancePage;

				if (page < start + range) {
					int i = half - 2;
					while (i >= 0) {
						range = ((NavPoint) markerList.get(i)).totalPage;
						start = ((NavPoint) markerList.get(i)).distancePage;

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
						range = ((NavPoint) markerList.get(i)).totalPage;
						start = ((NavPoint) markerList.get(i)).distancePage;

						if (page >= start + range) {
							resultIndex = i;
							break;
						}
					}
				} else {
					resultIndex = half - 1;
				}
			}

			currentIndex = resultIndex;
			currentPage = page;

			titleLabel.setText(((NavPoint) markerList.get(resultIndex)).title);

			pageInfoView.setText(
					currentPage + " / " + ((NavPoint) markerList.get(resultIndex)).bookPageCount
			);
			currentChapter = ((NavPoint) markerList.get(resultIndex)).title;
		}
	}

	//--------------------------------------------
	private void hidePopup(boolean animate) {
		// Hides memoMenu, with the shrink animation when asked, and brings the bookmark button
		// back.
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
		// Before pagination finishes, the value is a 1-based TOC row. Its title shows, the page
		// field reads "ready", and currentChapter gets a notice string instead of a title.
		if (markerList.size() != 0) {
			currentIndex = spine - 1;
			titleLabel.setText(((NavPoint) markerList.get(currentIndex)).title);

			pageInfoView.setText("ready");
			currentChapter = context.getString(R.string.msg_title_will_appear_after_pagenation);
		}
	}

	//--------------------------------------------
	private ReflowWebView webViewFor(int code) {
		// Returns the view with the given code, or null for any other code.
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
		// Adds a bookmark. It is skipped while memoMenu shows (except in e-ink mode) and while
		// either page has reflowFlag set. The right view takes it when the left is in pageState 3,
		// the left view when the right is in pageState 4, else view code webViewType. The button
		// stays unclickable until the menu hides.
		if (!AppConfig2.einkMode) {
			if (memoMenu.getVisibility() == View.VISIBLE) {
				return;
			}
		}

		if ((getCurrentLeftView().reflowFlag == true) || (getCurrentRightView().reflowFlag == true)) {
			Alerts.showToast(context,
					R.string.msg_highlight_memo_bookmark_can_use_after_mathml_optimization
			);
		} else {
			bookmarkButton.setClickable(false);

			if (getCurrentLeftView().pageState == 3) {
				getCurrentRightView().makeBookmarkRange(1, ReflowWebView.LAYOUT_SINGLE);
			} else if (getCurrentRightView().pageState == 4) {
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

		// The lock and unlock runnables are posted 30 ms later under the same token, syncLock,
		// rather than run inline.
		uiHandler.postDelayedWithToken(new DisableMediaRunnable(this), syncLock, 30L);
	}

	@Override
	void unlockOrientation() {
		super.unlockOrientation();

		uiHandler.postDelayedWithToken(new EnableMediaRunnable(this), syncLock, 30L);
	}

	@Override
	void onTtsReady() {
		// Gives the highlight overlay each current page's index, page count, bounds in overlay
		// coordinates and scroll offset, left page first.
		ReflowWebView left = getCurrentLeftView();
		ReflowWebView right = getCurrentRightView();

		PageInfo leftPage = new PageInfo();
		leftPage.pageSide = PageSide.LEFT;
		leftPage.pageIndex = left.pageState2.page;
		leftPage.pageCount = left.pageState2.totalPages;
		leftPage.bounds = RectUtil.toRelativeRect(
				new Rect(0, 0, left.getWidth(), left.getHeight()), left, ttsHighlightView
		);
		leftPage.offsetX = left.getScrollX();
		leftPage.offsetY = left.getScrollY();
		ttsHighlightView.setPageInfoWithHandler(leftPage);

		PageInfo rightPage = new PageInfo();
		rightPage.pageSide = PageSide.RIGHT;
		rightPage.pageIndex = right.pageState2.page;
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
		// Returns 1 at the start (right view on page 1 of item 0, or either view in pageState 3),
		// 2 at the end (either view on the last page of the last item), and 0 otherwise. The start
		// checks are made first.
		int leftIndex = getCurrentRightView().getSpineIndex();
		int leftPage = getCurrentRightView().getSpinePage();

		if (leftIndex == 0 && leftPage == 1) {
			return 1;
		}

		final int ITEM = 3;

		if (getCurrentLeftView().pageState == ITEM) {
			return 1;
		}

		if (getCurrentRightView().pageState == ITEM) {
			return 1;
		}

		int LIMIT = getCurrentLeftView().getSpineSize();
		int MAX = getCurrentLeftView().getSpineTotalPage();

		int LEFT_INDEX = getCurrentLeftView().getSpineIndex();
		int RIGHT_PAGE = getCurrentLeftView().getSpinePage();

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
		// True when the left view can scroll back inside its item (page above 2), or when both
		// backward preloads are ready for a rotation.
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
		// True when the left page is neither the last nor the second-to-last of its item, or when
		// both forward preloads are ready. A page of -1 leaves only the preload check.
		int max = getCurrentLeftView().getSpineTotalPage();
		int LEFT_PAGE = getCurrentLeftView().getSpinePage();

		if (LEFT_PAGE != -1) {
			if ((LEFT_PAGE != max) && (LEFT_PAGE + 1 != max)) {
				return true;
			}
		}

		if (centerWebView.isPageReady && currentView.isPageReady) {
			return true;
		}

		return false;
	}

	@Override
	void checkBookmarkOnLoad() {
		// Turns pagination off and, when the store has a current spine, runs popup action 1 with
		// an empty label, which clears all three page labels.
		pageView.active = false;

		if (bookAccess.getCurrentSpine(bookInfo) > 0) {
			onPopupAction(1, "", false);
		}
	}

	@Override
	void onReaderReset() {
		if (defaultFontSize == 10) {
			leftSecondaryWebView.mediaManager.stopAll();
			leftSecondaryWebView.mediaManager.stopAudio();

			leftTertiaryWebView.mediaManager.stopAll();
			leftTertiaryWebView.mediaManager.stopAudio();
		} else if (defaultFontSize == 11) {
			firstPageView.mediaManager.stopAll();
			firstPageView.mediaManager.stopAudio();

			leftTertiaryWebView.mediaManager.stopAll();
			leftTertiaryWebView.mediaManager.stopAudio();
		} else if (defaultFontSize == 12) {
			firstPageView.mediaManager.stopAll();
			firstPageView.mediaManager.stopAudio();

			leftSecondaryWebView.mediaManager.stopAll();
			leftSecondaryWebView.mediaManager.stopAudio();
		}

		if (defaultLineSpacing == 20) {
			fifthPageView.mediaManager.stopAll();
			fifthPageView.mediaManager.stopAudio();

			reflowWebViewRight2.mediaManager.stopAll();
			reflowWebViewRight2.mediaManager.stopAudio();
		} else if (defaultLineSpacing == 21) {
			fourthPageView.mediaManager.stopAll();
			fourthPageView.mediaManager.stopAudio();

			reflowWebViewRight2.mediaManager.stopAll();
			reflowWebViewRight2.mediaManager.stopAudio();
		} else if (defaultLineSpacing == 22) {
			fourthPageView.mediaManager.stopAll();
			fourthPageView.mediaManager.stopAudio();

			fifthPageView.mediaManager.stopAll();
			fifthPageView.mediaManager.stopAudio();
		}
	}

	//------------------------------------------------
	@Override
	void postCurlRedraw() {
		// Asks for a curl redraw (message 1001) only when curl is enabled and the curl view
		// exists.
		if ((AppConfig.curlEnabled == true) && (curlView != null)) {
			uiHandler.sendEmptyMessage(1001);
		}
	}

	@Override
	boolean isTwoPageMode() {
		if ((bookInfo.epubFormat == 3) || (bookInfo.epubFormat == 2)) {
			return true;
		}

		if (bookInfo.epubFormat == 1) {
			return false;
		}

		return false;
	}

	@Override
	void captureSpreadBitmaps() {
		if (AppConfig.curlEnabled == true) {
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

				bitmap.recycle();

				leftBitmap = flipHorizontally(leftBitmap);

				//------------------------------------
				curlView.setSpreadBitmaps(
						Bitmap.createBitmap(leftBitmap), Bitmap.createBitmap(rightBitmap)
				);
			}
		}
	}

	@Override
	int getCurlPageCount() {
		// Always 3; getPageMode reads that as DUAL, and applyLayoutWidths gets it as the page
		// count.
		return 3;
	}

	@Override
	boolean consumePendingTurn() {
		// Returns the flag and clears it, so each pending turn is reported only once.
		final boolean turn = hasSelection;
		hasSelection = false;
		return turn;
	}

	@Override
	void postRefreshMessage() {
		// Message 1004 is handled by TwoPageHandler; onPageViewShown also posts it.
		uiHandler.sendEmptyMessage(1004);
	}

	@Override
	public ArrayList getNavItems(NavItemType type) {
		if (type == NavItemType.TOC || type == NavItemType.LANDMARK || type == NavItemType.PAGELIST || type == NavItemType.LOI) {
			// The current page sent is 0 while the book total is still unknown.
			int BOOK_CURRENT_PAGE = getCurrentLeftView().getSpinePageNumber();

			if (getCurrentLeftView().getBookTotalPage() < 1) {
				BOOK_CURRENT_PAGE = 0;
			}

			if (type == NavItemType.TOC) {
				ArrayList result = ReaderBridge.loadSearchResults(
						context, "1", tocItems, bookInfo, BOOK_CURRENT_PAGE
				);

				if (((NavPoint) markerList.get(0)).completeYn.equals("Y") == false) {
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

				if (((NavPoint) markerList.get(0)).completeYn.equals("Y") == false) {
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

				if (((NavPoint) markerList.get(0)).completeYn.equals("Y") == false) {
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

				if (((NavPoint) markerList.get(0)).completeYn.equals("Y") == false) {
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
			return ReaderBridge.loadSearchResults(context, highlightItems, bookInfo);
		} else if (type == NavItemType.MEMO) {
			return ReaderBridge.loadPenItems(context, memoItems, bookInfo);
		} else if (type == NavItemType.BOOKMARK) {
			return ReaderBridge.loadBookmarks(context, bookmarkItems2, bookInfo);
		} else if (type == NavItemType.IMAGE) {
			// Image and table lists exist only when imageTableEnabled is on. Otherwise null is returned,
			// as for any unlisted type.
			if (AppConfig.imageTableEnabled) {
				return ReaderBridge.loadTocItems(context, imageItems, bookInfo);
			} else {
				return null;
			}
		} else if (type == NavItemType.TABLE) {
			if (AppConfig.imageTableEnabled) {
				return ReaderBridge.loadTextItems(context, tableItems, bookInfo);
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
			if (getCurrentLeftView().pageState == 3) {
				getCurrentRightView().makeBookmarkRange(1, ReflowWebView.LAYOUT_SINGLE);
			} else if (getCurrentRightView().pageState == 4) {
				getCurrentLeftView().makeBookmarkRange(1, ReflowWebView.LAYOUT_SINGLE);
			} else {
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

		if (ReaderState2.webView == getCurrentLeftView()) {
			getCurrentLeftView().sendPageMessage(1);
		} else if (ReaderState2.webView == getCurrentRightView()) {
			getCurrentRightView().sendPageMessage(1);
		}
	}

	//------------------------------------------------------------
	@Override
	void onPopupAction(int action, String extra, boolean shouldShow) {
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
			uiHandler.sendEmptyMessageDelayed(6, 20L);
		}
	}

	@Override
	public void openBook(Activity host, int request, int index) {
		if (AppConfig.imageTableEnabled) {
			Intent intent = ReaderBridge.createViewerIntent(context, index, tableItems, bookInfo);
			host.startActivityForResult(intent, request);
		}
	}

	@Override
	void disableHighlightOnOther(WebView updatedWebView) {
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
    @Override
    public void bindSeekBar(SeekBar bar) {
        this.pageSeekBar2 = bar;
        if (bookInfo.pageDirection == 2 || bookInfo.pageDirection == 3) {
            this.pageSeekBar2.setRotation(180);
        }
        this.pageSeekBar2.setOnSeekBarChangeListener(new ProgressSeekBarListener(this));
    }
    @Override
    public void setTextAlign(TextAlign align) {
        int align2 = bookInfo.textAlign;
        if (align == TextAlign.ORIGINAL) {
            align2 = 1;
        } else if (align == TextAlign.LEFT) {
            align2 = 3;
        } else if (align == TextAlign.JUSTIFY) {
            align2 = 2;
        }
        bookInfo.textAlign = align2;
        applySetting(SettingKey.PARAGRAPH_ALIGN, bookInfo.textAlign);
    }
    @Override
    public void setTheme(ThemeColor color) {
        int theme = PreferenceStore.getBookBackground(context);
        if (color == ThemeColor.WHITE) {
            theme = 1;
        } else if (color == ThemeColor.SEPIA) {
            theme = 3;
        } else if (color == ThemeColor.BLACK) {
            theme = 2;
        }
        PreferenceStore.setBookBackground(context, theme);
        applySetting(SettingKey.THEME, theme);
    }
    @Override
    public void setNavItems(NavItemType type, int position) {
        if (position < 0) {
            return;
        }
        if (type == NavItemType.TOC || type == NavItemType.LANDMARK || type == NavItemType.PAGELIST || type == NavItemType.LOI) {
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

            if (position < list.size()) {
                Intent resultIntent = ReaderBridge.createPageIntent(context, (TocEntry) list.get(position));
                if (resultIntent != null) {
                    onActivityResult(100, RESULT_OK, resultIntent);
                }
            }

        } else if (type == NavItemType.HIGHLIGHT) {
            if (position < highlightItems.size()) {
                Intent resultIntent = ReaderBridge.createPenPageIntent(context, (AnnotationRecord) highlightItems.get(position));
                if (resultIntent != null) {
                    onActivityResult(100, RESULT_OK, resultIntent);
                }
            }
        } else if (type == NavItemType.MEMO) {
            if (position < memoItems.size()) {
                Intent resultIntent = ReaderBridge.createPenIntent(context, (AnnotationRecord) memoItems.get(position));
                if (resultIntent != null) {
                    onActivityResult(100, RESULT_OK, resultIntent);
                }
            }
        } else if (type == NavItemType.BOOKMARK) {
            if (position < bookmarkItems2.size()) {
                Intent resultIntent = ReaderBridge.createBookmarkIntent(context, (BookmarkItem) bookmarkItems2.get(position));
                if (resultIntent != null) {
                    onActivityResult(100, RESULT_OK, resultIntent);
                }
            }
        } else if (type == NavItemType.IMAGE) {
            if (AppConfig.imageTableEnabled) {
                if (position < imageItems.size()) {
                    Intent resultIntent = ReaderBridge.createTocIntent(context, (ImageTableEntry) imageItems.get(position));
                    if (resultIntent != null) {
                        PreferenceStore.setTocLastButtonClick(context, 6);
                        onActivityResult(100, RESULT_OK, resultIntent);
                    }
                }
            }
        } else if (type == NavItemType.TABLE) {
            if (AppConfig.imageTableEnabled) {
                if (position < tableItems.size()) {
                    Intent resultIntent = ReaderBridge.createTocIntent(context, (ImageTableEntry) tableItems.get(position));
                    if (resultIntent != null) {
                        PreferenceStore.setTocLastButtonClick(context, 7);
                        onActivityResult(100, RESULT_OK, resultIntent);
                    }
                }
            }
        }
    }
    @Override
    public void setupViews(RenderSettings inputInfo, ReaderConfig inputPage, DisplaySettings inputConfig, ReaderTheme inputTheme, NoteCallback noteListener, PageViewClasses pageStyle) {
        AppConfig2.syncEnabled = true;
        ReaderSession.setReaderInfo(inputInfo);
        ReaderSession.setPageSettings(inputPage);
        ConfigHolder.setConfig(inputTheme);
        ContentListenerHolder.setListener(noteListener);
        ReaderApi.applyThemeSettings(pageStyle);
        ReaderSession.setReaderConfig(inputConfig);
    }
    @Override
    public void handle(ItemSelectListener accountSync) {
        SyncRegistry.accountSyncer = accountSync;
    }
    @Override
    public void handle(HighlightListener countStore) {

    }
    @Override
    public void handle(PageChangeListener audioId) {

    }
    @Override
    public void handle(TouchListener highlightSyncer) {
        SyncRegistry.highlightSyncerAlt = highlightSyncer;
    }
    @Override
    public void handle(SettingsListener documentSyncer) {
        SyncRegistry.documentSyncer = documentSyncer;
    }
    @Override
    public void handle(SelectionListener tocSyncerAlt) {
        SyncRegistry.tocSyncerAlt = tocSyncerAlt;
    }
    @Override
    public void handle(VisibilityListener noteSyncer) {
        SyncRegistry.noteSyncer = noteSyncer;
    }
    @Override
    public void handle(PageFilter defaultTextSize) {
        MessageHolder.setListener(defaultTextSize);
    }
    @Override
    public void handle(ZoomListener connectionSyncer) {
        SyncRegistry.connectionSyncer = connectionSyncer;
    }
    @Override
    public void handle(ImageWriter readingSyncer) {
        SyncRegistry.readingSyncer = readingSyncer;
    }
    @Override
    public void handle(SeekBarListener chapterSyncer) {
        SyncRegistry.chapterSyncer = chapterSyncer;
    }
    @Override
    public void handle(ReaderController statusSyncer) {
        SyncRegistry.statusSyncer = statusSyncer;
    }
    @Override
    public void handle(DrawListener tocSyncer) {
        SyncRegistry.tocSyncer = tocSyncer;
    }
    @Override
    public void handle(ObserverRegistry syncTarget) {
        SyncRegistry.syncTarget = syncTarget;
    }
    @Override
    public void handle(LayoutListener settingSyncer) {
        SyncRegistry.settingSyncer = settingSyncer;
    }
    @Override
    void onWebViewAttached(ReflowWebView view) { }
    @Override
    void addTtsCallback(TtsText tts) {
        // Posted 30 ms later with syncLock as token, the same token as the media-state posts
        // below.
        uiHandler.postDelayedWithToken(new TtsHighlightRunnable(this, tts), syncLock, 30L);
    }
    @Override
    void setTtsHelper(TtsSettings settings) {
        PlaybackState state = settings.getState();
        float pitch = settings.getPitch();
        float rate = settings.getRate();
        uiHandler.postDelayedWithToken(new TwoPageMediaStateRunnable(this, state, settings, pitch, rate), syncLock, 30L);
    }
    @Override
    void navigateToAnchor(AnchorNode link, int pageSlot) {
        isBookmarking = false;
        boolean isCfi = new CfiParser().isCfiUrl(link.href);
        if (isCfi) {
            Alerts.showToast(context, R.string.msg_cfi_does_not_supported_in_double_page_mode);
            return;
        }
        if (link.href.indexOf("http://") >= 0 || link.href.indexOf("https://") >= 0 || link.href.indexOf("mailto:") >= 0 || link.href.indexOf("tel:") >= 0) {
            Alerts.showConfirm(context, R.string.msg_exit_from_reader, R.string.msg_external_link_open_outside_of_reader, R.string.label_open, new OpenLinkClickListener(this, link), R.string.label_cancel);

        } else if (link.href.indexOf("itms-books://") >= 0) {
            Alerts.showConfirm(context, R.string.msg_exit_from_reader, R.string.msg_external_link_open_outside_of_reader, R.string.label_open, new OpenStoreLinkClickListener(this, link), R.string.label_cancel);

        } else if (link.href.indexOf(".pdf") >= 0) {
            String spineOpfDir = webViewFor(pageSlot).getSpineOpfDir();
            String pdfPath = FileUtil.resolveSdcardPath(context, link.href, spineOpfDir);
            if (pdfPath.equals("") == false) {
                Alerts.showConfirm(context, R.string.msg_exit_from_reader, R.string.msg_external_link_open_outside_of_reader, R.string.label_open, new OpenPdfLinkListener(this, pdfPath), R.string.label_cancel);
            }

        } else if (link.href.indexOf("file://") >= 0) {
            ReflowWebView webView = webViewFor(pageSlot);
            String spineOpfDir = webView.getSpineOpfDir();
            String book = ReaderUtil.relativePathAfter(link.href, spineOpfDir);
            if (!book.equals("")) {
                String opfPath = ReaderUtil.stripFragment(book);
                String anchor = ReaderUtil.extractFragment(book);
                int position = bookAccess.getSpineIndex(webView.getSpineSettings(), opfPath);
                if (link.epubType.equals("noteref")) {
                    showAnnotationPanel(link, opfPath, anchor, pageSlot);
                } else {
                    openLink(position, link.href, opfPath, anchor, pageSlot);
                }
            }
        }
    }
    @Override
    void setVoiceText(SpineItem page, String link) {
        if (link == null) {
            requestUpdateTtsState();
        } else {
            ReflowWebView active = getCurrentLeftView();
            if (active.pageState != 1) {
                active = getCurrentRightView();
            }
            Rect search = null;
            if (page.spineIndex == active.pageState2.spineIndex) {
                search = new Rect();
                float left = (float) active.getScrollX();
                float top = (float) active.getScrollY();
                float right = (float) (active.getWidth() + active.getScrollX());
                float bottom = (float) (active.getHeight() + active.getScrollY());
                RectF rectF = new RectF(left, top, right, bottom);
                rectF.round(search);
            }
            speak(page.spineIndex, active.pageState2.epubFormat, search, link);
        }
    }
    @Override
    void onPageSpanChanged(BookInfo info, int spineIndex, int anchorLoc) {
        // Slot numbers below 20 belong to the left page.
        if (spineIndex < 20) {
            handlePageSelected(info, spineIndex, anchorLoc);
        } else {
            showRightSide(info, spineIndex, anchorLoc);
        }

        // A loadMode 6 jump completes once all six views are ready. The mode returns to 1, and in
        // the first spine item a selection on an odd book page is handed to the right view.
        if (allWebViewsLoaded()) {
            if (loadMode == 6) {
                loadMode = 1;
                if (getCurrentLeftView().getSpineIndex() == 0) {
                    if (anchorPosition.page > 0 && anchorPosition.page % 2 == 1) {
                        getCurrentRightView().setCurrentPageInfo(anchorPosition);
                    }
                }
            }
        }

        if (spineIndex != defaultFontSize && spineIndex != defaultLineSpacing) {
        } else if (anchorLoc == 1) {
        } else if (anchorLoc == 2) {
        } else {
            if (AppConfig2.syncEnabled && ReaderState.isNightMode) {
            }
        }
    }
    @Override
    public void navigateToHref(String text) {
        // Saves a memo for the selected highlight through the 1010 path with result 3, using
        // ReaderState2.opfDir as the highlight key, then closes the popup. Empty text or no
        // selection does nothing.
        if (text.length() == 0) {
            return;
        }
        if (ReaderState2.webView == null) {
            return;
        }
        int index = getViewCode(ReaderState2.webView);
        Intent resulIntent = new Intent();
        resulIntent.putExtra("intent_memo_popup_result", 3);
        resulIntent.putExtra("intent_pen_pk", ReaderState2.opfDir);
        resulIntent.putExtra("intent_new_memo_text", text);
        resulIntent.putExtra("intent_my_webview_index", index);
        onActivityResult(1010, RESULT_OK, resulIntent);
        if (ReaderState2.webView == getCurrentLeftView()) {
            getCurrentLeftView().sendPageMessage(1);
        } else if (ReaderState2.webView == getCurrentRightView()) {
            getCurrentRightView().sendPageMessage(1);
        }
    }
    @Override
    public void setLabel(String keyword, int maxCount) {
        if (keyword.trim().length() == 0) {
            return;
        }
        clearMarks();
        if (maxCount < 1) {
            maxAnnotations = Integer.MAX_VALUE;
        } else {
            maxAnnotations = maxCount;
        }
        Message msg = uiHandler.obtainMessage(4);
        msg.obj = keyword;
        uiHandler.sendMessage(msg);
    }
    @Override
    void loadChapterAt(String type, String targetLink, int pageLeft) {
        // In sync mode with a reading syncer, images go to the host. Data URIs are decoded from
        // base64. Other sources are read through bookSyncer or internal storage, and the default
        // source through the DRM reader. If the host does not save the image it opens in the
        // popup; when no bytes were read nothing opens. Audio and video open externally as a new
        // task.
        if (type.equals("img") || type.equals("image")) {
            if (AppConfig2.syncEnabled && ReaderState.isNightMode && SyncRegistry.readingSyncer != null) {
                byte[] data = null;
                boolean isDataImg = targetLink.startsWith("data:image/");
                if (isDataImg == true) {
                    // The payload of a data URI starts after the first comma.
                    String base64 = targetLink.substring(targetLink.indexOf(',') + 1);
                    data = Base64.decode(base64, Base64.DEFAULT);
                } else {
                    if (AppConfig2.resourceLoader != ResourceLoader.DEFAULT) {
                        if (AppConfig2.syncEnabled && ReaderState.isNightMode) {
                            if (SyncRegistry.bookSyncer != null) {
                                File fDir = new File(targetLink);
                                String bookKey = bookInfo.bookId;
                                String name = fDir.getName();
                                data = SyncRegistry.bookSyncer.readResourceInDir(bookKey, name);
                            }
                        }
                        if (data == null) {
                            data = FileUtil.readInternalBytes(targetLink);
                        }
                    } else {
                        String parentParentPath = bookInfo.filePath;
                        String currentDir = FileUtil.resolveSdcardPath(context, targetLink, bookInfo.filePath);
                        // The DRM reader wants the entry path inside the book, so the book root
                        // prefix is removed and %20 turned into a space: root/OEBPS/a%20b.png
                        // becomes OEBPS/a b.png.
                        String entryPath = currentDir.replace(parentParentPath + "/", "");
                        entryPath = entryPath.replace("%20", " ");
                        data = FileUtil.readDrmFileBytes(bookInfo.filePath, entryPath, bookInfo.epubFileName, bookInfo.drmId, bookInfo.drmVersion, context);
                    }
                }
                if (data != null) {
                    String imgPath = "";
                    if (isDataImg == false) {
                        // Host file names drop the dummy directory prefix and doubled slashes;
                        // data URIs are sent with an empty path.
                        imgPath = FileUtil.stripDummyDirPrefix(targetLink);
                        imgPath = imgPath.replace("//", "/");
                    }
                    boolean isSaved = SyncRegistry.readingSyncer.writeImage(imgPath, data);
                    if (isSaved == false) {
                        openImagePopup(targetLink, pageLeft);
                    }
                }
            } else {
                openImagePopup(targetLink, pageLeft);
            }
        } else if (type.equals("audio")) {
            Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
            Uri uri = FileUtil.parseUri(targetLink);
            mediaIntent.setDataAndType(uri, "audio/*");
            mediaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mediaIntent);

        } else if (type.equals("video")) {
            Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
            Uri uri = FileUtil.parseUri(targetLink);
            mediaIntent.setDataAndType(uri, "video/*");
            mediaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mediaIntent);
        }
        restoreReadingMode();
    }
    @Override
    void onLinkOpened(String originPath, String head, String table) {
        // Opens EPubViewerPopup for the given head and table with the left view's settings, whose
        // language follows the page HTML (English when unknown).
        ReflowWebView webView = getCurrentLeftView();
        BookInfo settings = ReaderUtil.cloneBookInfo(webView.getSpineSettings());
        String lang = getCurrentLeftView().getLanguageInHtml();
        FontLangType langType = FontLangType.fromCode(lang);
        if (langType == FontLangType.UNKNOWN) {
            langType = FontLangType.EN;
        }
        FontLangType checkType = FontLangType.fromCode(settings.language);
        if (langType != checkType) {
            settings.language = langType.code;
        }
        Intent intent = new Intent(context, EPubViewerPopup.class);
        intent.putExtra("intent_now_settings", settings);
        intent.putExtra("intent_opf_dir", getCurrentLeftView().getSpineOpfDir());
        intent.putExtra("intent_origin_path", originPath);
        intent.putExtra("intent_head", head);
        intent.putExtra("intent_table", table);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }
    @Override
    public void onBookLoaded(ArrayList bookmarklist, ArrayList highlightlist, ArrayList memolist, String annotationList) {
        if (bookmarklist != null) {
            ReaderBridge.syncBookmarks(context, bookInfo, bookmarklist);
        }
        if (highlightlist != null) {
            ReaderBridge.syncHighlights(context, bookInfo, highlightlist);
        }
        if (memolist != null) {
            ReaderBridge.syncNotes(context, bookInfo, memolist);
        }
        if (annotationList != null && annotationList.length() > 0) {
            ReaderGlobals.sharedReaderData = AnnotationCodec.parseAnnotationRecord(AnnotationCodec.noteKind, annotationList);

            if (ReaderGlobals.sharedReaderData.spineIndex != -1) {
                bookInfo.page = -99;
                bookInfo.spineIndex = ReaderGlobals.sharedReaderData.spineIndex;
                bookInfo.anchorNodeId = ReaderGlobals.sharedReaderData.startPath;
                bookInfo.anchorOffsetValue = ReaderGlobals.sharedReaderData.startOffset;
                bookInfo.focusNodeId = ReaderGlobals.sharedReaderData.endPath;
                bookInfo.focusOffsetValue = ReaderGlobals.sharedReaderData.endOffset;
                bookInfo.col3 = ReaderGlobals.sharedReaderData.anchor;

                ReaderGlobals.sharedReaderData.reset();

                currentPage2 = 0;
                defaultFontSize = 12;
                defaultLineSpacing = 22;

                setLeftWebViewVisibility(defaultFontSize);
                setRightWebViewVisibility(defaultLineSpacing);
                Message msg = uiHandler.obtainMessage(1);
                msg.arg1 = 0;
                uiHandler.sendMessage(msg);
            }
        } else {
            getCurrentLeftView().reloadAnnotations();
            getCurrentRightView().reloadAnnotations();
            getCurrentLeftView().redrawAnnotations();
            getCurrentRightView().redrawAnnotations();
            uiHandler.sendEmptyMessageDelayed(10004, 700);
        }
    }
    @Override
    public void setAutoHide(boolean flag) { }
    @Override
    void onSettingChangedAt(boolean reload, int index, String href) {
        // Closes the selection on view code index. Drag mode ends for a reload or a pending
        // update, and the controls close unless an update is pending. A non-empty href inside the
        // book is then opened through openLink.
        webViewFor(index).clearSelection();
        if (hasPendingUpdate || reload) {
            getCurrentLeftView().dragMode = false;
            getCurrentRightView().dragMode = false;
        }
        if (!hasPendingUpdate) {
            restoreReadingMode();
        }

        if (href.length() > 0) {
            ReflowWebView webView = webViewFor(index);
            String parsedHref = ReaderUtil.relativePathAfter(href, webView.getSpineOpfDir());
            if (parsedHref.equals("") == false) {
                String opfPath = ReaderUtil.stripFragment(parsedHref);
                String anchor = ReaderUtil.extractFragment(parsedHref);
                int pageLeft = bookAccess.getSpineIndex(webView.getSpineSettings(), opfPath);
                openLink(pageLeft, href, opfPath, anchor, index);
            }
        }
    }
    @Override
    boolean handleNavigation(int kind, int slot, int target, String text) {
        // kind 1 is a tap on the page with code slot, 2 shares text, 3 adds a bookmark and 4 shows
        // a custom view. The result is true only when a tap closed something on the other page.
        if (kind == 1) {
            // A tap on one page first dismisses what is open on the other page.
            if (slot < 20) {
                if (getCurrentRightView().isBusy() || (getCurrentRightView().highlightHandler2 != null && getCurrentRightView().highlightHandler2.isShowing())) {
                    getCurrentRightView().sendPageMessage(1);
                    getCurrentRightView().dragMode = false;
                    return true;
                }
            } else {
                if (getCurrentLeftView().isBusy() || (getCurrentLeftView().highlightHandler2 != null && getCurrentLeftView().highlightHandler2.isShowing())) {
                    getCurrentLeftView().sendPageMessage(1);
                    getCurrentLeftView().dragMode = false;
                    return true;
                }
            }

            if (slot < 20) {
                if (getCurrentRightView().isBusy() || (getCurrentRightView().selectionListener != null && getCurrentRightView().selectionListener.isShowing())) {
                    getCurrentRightView().hideSelection();
                    getCurrentRightView().dragMode = false;
                    return true;
                }
            } else {
                if (getCurrentLeftView().isBusy() || (getCurrentLeftView().selectionListener != null && getCurrentLeftView().selectionListener.isShowing())) {
                    getCurrentLeftView().hideSelection();
                    getCurrentLeftView().dragMode = false;
                    return true;
                }
            }

        } else if (kind == 2) {
            shareQuote(text, slot);
        } else if (kind == 3) {
            performHighlightAction(slot);
        } else if (kind == 4) {
            showCustomView(slot);
        }
        return false;
    }

	@Override
	public boolean supportsPageMode(PageMode pageMode) {
		 if (pageMode == PageMode.SINGLE) {
			PreferenceStore.setPageConfig(context, 2);
			applySetting(SettingKey.PAGE_VIEW_MODE, 2);
		} else if (pageMode == PageMode.DUAL) {
			if (bookInfo.screenOrientation == 2) {
				PreferenceStore.setPageConfig(context, 3);
				applySetting(SettingKey.PAGE_VIEW_MODE, 3);
			} else {
				Alerts.showToast(context, R.string.msg_double_page_mode_not_applied_in_portrait_device_mode);
			}
		} else if (pageMode == PageMode.SCROLL) {
			if (bookInfo.epubFormat == 3) {
				Alerts.showToast(context, R.string.msg_do_not_support_scroll_feature_for_vertial_RTL_books);
			} else {
				PreferenceStore.setPageConfig(context, 4);
				applySetting(SettingKey.PAGE_VIEW_MODE, 4);
			}
		}
		return false;
	}

	@Override
	public boolean handleTouch(FileSource callback, ResourceProvider openCallback, ResourceWriter closeCallback) {
		boolean registered = false;
		// Callbacks are registered only for the EPUB_CALLBACK source. The open and close callbacks
		// are stored only if the provider is accepted, but callbackData keeps the new provider
		// either way.
		if (AppConfig2.resourceLoader == ResourceLoader.EPUB_CALLBACK) {
			callbackData = new FileStream(callback);
			if (InternalEPubDataProvider.getInstance().openEpub(callbackData)) {
				SyncRegistry.bookSyncer = openCallback;
				SyncRegistry.progressSyncer = closeCallback;
				registered = true;
			}
		}
		return registered;
	}

	@Override
	boolean applySetting(SettingKey key, int value) {
		boolean applied = true;
		parseSavedPosition();
		bookInfo.spineIndex = getCurrentLeftView().pageState2.spineIndex;
		bookAccess.applyStatus(bookInfo, getCurrentLeftView().layoutState, getCurrentLeftView().getSpinePageNumber(), getCurrentLeftView().getBookTotalPage());
		if (key == SettingKey.PAGE_VIEW_MODE) {
			if (value == 2) {
				cancelPopups();
				launchReaderActivity(true);
			} else if (value == 4) {
				if (bookInfo.epubFormat != 3) {
					cancelPopups();
					openBookmarkList(true);
				} else {
					Alerts.showToast(context, R.string.msg_do_not_support_scroll_feature_for_vertial_RTL_books);
					applied = false;
				}
			} else {
				applied = false;
			}
		} else {
			if (AppConfig.curlEnabled && curlView != null) {
				int color = DeviceUtils.getThemeColor(context, PreferenceStore.getBookBackground(context));
				curlView.setBackgroundColor(color);
			}
			applyFontSize(1);
			resetBookState();
			firstPageView.setMediaLayerState((int[]) null, -1, true);
			leftSecondaryWebView.setMediaLayerState((int[]) null, -1, true);
			leftTertiaryWebView.setMediaLayerState((int[]) null, -1, true);
			fourthPageView.setMediaLayerState((int[]) null, -1, true);
			fifthPageView.setMediaLayerState((int[]) null, -1, true);
			reflowWebViewRight2.setMediaLayerState((int[]) null, -1, true);
			firstPageView.getNewWebviewBitmap();
			leftSecondaryWebView.getNewWebviewBitmap();
			leftTertiaryWebView.getNewWebviewBitmap();
			fourthPageView.getNewWebviewBitmap();
			fifthPageView.getNewWebviewBitmap();
			reflowWebViewRight2.getNewWebviewBitmap();
			if (key == SettingKey.FONT_SIZE) {
				firstPageView.clearCache(false);
				leftSecondaryWebView.clearCache(false);
				leftTertiaryWebView.clearCache(false);
				fourthPageView.clearCache(false);
				fifthPageView.clearCache(false);
				reflowWebViewRight2.clearCache(false);
				firstPageView.pageRecord = null;
				leftSecondaryWebView.pageRecord = null;
				leftTertiaryWebView.pageRecord = null;
				fourthPageView.pageRecord = null;
				fifthPageView.pageRecord = null;
				reflowWebViewRight2.pageRecord = null;
			}
			currentPage2 = 0;
			startLoading(2, false);
		}
		return applied;
	}
	
	/**
	 * Left half of relayoutPages: redisplays with direction 1 so only the previous spread is
	 * preloaded, without recording history. restartRightPages does the same for the right side.
	 */
	public void restartLeftPages() {
		getCurrentLeftView().highlightManager.clearLayers();
		isBookmarking = false;
		colorTheme = 0;
		handlePageSelected(getCurrentLeftView().getSpineSettings(), defaultFontSize, 1);
	}

	public void restartRightPages() {
		getCurrentRightView().highlightManager.clearLayers();
		isBookmarking = false;
		colorTheme = 0;
		showRightSide(getCurrentRightView().getSpineSettings(), defaultLineSpacing, 1);
	}
	
	/**
	 * Recomputes margin widths for the page count and re-enters immersive mode when the bottom bar
	 * is gone, then lays the window out again.
	 */
	public void toggleControlBars() {
		applyLayoutWidths(getCurlPageCount(), immersiveBottomMargin, null, immersiveRightMargin, immersiveRightMargin2, immersiveRightMargin3, immersiveRightMargin4, null);
		if (bottomBar3.getVisibility() == View.GONE) {
			DeviceUtils.setImmersiveMode(getWindow(), true);
		}
		refreshSystemUi();
	}

	/** Lays the window out again after the system bars were shown or hidden. */
	private void refreshSystemUi() {
		getWindow().getDecorView().requestLayout();
	}

	@Override
	void onRefresh() {
	}

	@Override
	boolean isDoubleSpread() {
		return false;
	}

	public Activity getActivity() {
		return this;
	}
	
	ReflowWebView getLastVisibleView() {
		// The right view is the last one visible in the spread.
		return getCurrentRightView();
	}
	
	@Override
	public void showMenu() {
		if (getCurrentLeftView().reflowFlag || getCurrentRightView().reflowFlag) {
			Alerts.showToast(context, R.string.msg_highlight_memo_bookmark_can_use_after_mathml_optimization);
			return;
		}
		getCurrentLeftView().flushPendingHighlights();
		getCurrentRightView().flushPendingHighlights();
		uiHandler.sendEmptyMessage(10004);
	}

	@Override
	public void onPageScrolled(int color) {
		if (ReaderState2.webView != null) {
			if (ReaderState2.webView == getCurrentLeftView()) {
				getCurrentLeftView().createSelectionCallback();
				getCurrentLeftView().annotationHandler.onColorSelected(color);
				getCurrentLeftView().sendPageMessage(1);
			} else if (ReaderState2.webView == getCurrentRightView()) {
				getCurrentRightView().createSelectionCallback();
				getCurrentRightView().annotationHandler.onColorSelected(color);
				getCurrentRightView().sendPageMessage(1);
			}
		}
	}

	@Override
	void releaseWebView(WebView currentView2) {
		if (getCurrentLeftView() == currentView2) {
			getCurrentRightView().getNewWebviewBitmap();
		} else if (getCurrentRightView() == currentView2) {
			getCurrentLeftView().getNewWebviewBitmap();
		}
	}
	
	@Override
	void releasePageView(ReflowWebView webView) {
	}
	
	@Override
	void removeTtsCallback(TtsText ttsText) {
		ttsHighlightView.scheduleRedraw();
	}
	
	/** Passes the value to the two off-screen views on each side. */
	@Override
	void onTextQuery(String url) {
		if (defaultFontSize == 10) {
			leftSecondaryWebView.highlightManager.removeLayerById(url);
			leftTertiaryWebView.highlightManager.removeLayerById(url);
		} else if (defaultFontSize == 11) {
			leftTertiaryWebView.highlightManager.removeLayerById(url);
			firstPageView.highlightManager.removeLayerById(url);
		} else if (defaultFontSize == 12) {
			firstPageView.highlightManager.removeLayerById(url);
			leftSecondaryWebView.highlightManager.removeLayerById(url);
		}

		if (defaultLineSpacing == 20) {
			fifthPageView.highlightManager.removeLayerById(url);
			reflowWebViewRight2.highlightManager.removeLayerById(url);
		} else if (defaultLineSpacing == 21) {
			reflowWebViewRight2.highlightManager.removeLayerById(url);
			fourthPageView.highlightManager.removeLayerById(url);
		} else if (defaultLineSpacing == 22) {
			fourthPageView.highlightManager.removeLayerById(url);
			fifthPageView.highlightManager.removeLayerById(url);
		}
	}
	
	@Override
	public void setSeekEnabled(boolean lockOrientation) {
		setOrientationLock(lockOrientation);
	}
	
	@Override
	public void onPageReset() {
		if (ReaderState2.webView != null) {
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
	public void onSeekProgress(int penMode) {
		syncLeftSpine(penMode);
	}
	
	@Override
	public void onPageViewHidden(ReflowWebView currentView2) {
		if (currentView2 == getCurrentLeftView()) {
			isLeftSearch = true;
			isRightSearch = false;
			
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
	boolean canOpenUrl(String url) {
		boolean foundMatch = false;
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
	public void previousPage() {
	}

	@Override
	public void selectIndex(int position) {
		onPageScrolled(position);
	}
	
	@Override
	void onPageViewShown(ReflowWebView webView) {
		postRefreshMessage();
	}

	@Override
	String getDisplayText(String pageNumberStr) {
		String matchingLabel = "";
		if (bookmarkItems != null) {
			int size = bookmarkItems.size();
			for (int i = 0; i < size; i++) {
				if (((Reference) bookmarkItems.get(i)).href.equals(pageNumberStr)) {
					return ((Reference) bookmarkItems.get(i)).fallback;
				}
			}
			return "";
		}
		return matchingLabel;
	}

	@Override
	public void hide() {
	}
	
	@Override
	public void setPage(int position) {
		if (position >= 0 && position < pageList.size()) {
			SearchResult field = (SearchResult) pageList.get(position);
			Intent intent = new Intent();
			intent.putExtra("intent_now_spine_index", field.spineIndex);
			intent.putExtra("intent_anchornode_id", field.startNodeId);
			intent.putExtra("intent_anchoroffset_value", field.startOffset);
			intent.putExtra("intent_focusnode_id", field.endNodeId);
			intent.putExtra("intent_focusoffset_value", field.endOffset);
			if (field.spineIndex > 0 && field.page == 0) {
				intent.putExtra("intent_now_page", 0);
			} else {
				intent.putExtra("intent_now_page", field.distancePage + field.page);
			}
			goToSelection(intent);
		}
	}

	@Override
	boolean isPageViewActive(ReflowWebView webView) {
		// Only the current left view counts as active; isPageViewReady below answers for the
		// current right view.
		return webView == getCurrentLeftView();
	}

	@Override
	boolean canFlipPage(boolean exitReadMode) {
		// Turns the spread one step back. At the start (right view on page 1 of item 0, or a view
		// in pageState 3) it warns once and returns false. Otherwise each side either scrolls two
		// pages back inside its item or, at page 2 or less, rotates to its previous-spread view. A
		// left rotation finishes in relayoutPages, a scroll through message 10001.
		boolean pageChanged = false;
		int spineIndex = getCurrentRightView().getSpineIndex();
		int curPage = getCurrentRightView().getSpinePage();
		int edgeCount = 0;
		if (spineIndex == 0 && curPage == 1) {
			edgeCount++;
		}
		if (getCurrentLeftView().pageState == 3 || getCurrentRightView().pageState == 3) {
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
		// If the left side must rotate but a backward preload is not ready, a wait dialog shows
		// and PageTurnThread(0) starts. isDualPage makes a second turn return at once meanwhile.
		if (getCurrentLeftView().getSpinePage() <= 2) {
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
				showDefaultDialog("");
				PageTurnThread t = new PageTurnThread(this, 0);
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
			getCurrentLeftView().mediaManager.stopAll();
			getCurrentLeftView().mediaManager.stopAudio();
			pageShift = 1;
		} else {
			int curPage2 = getCurrentLeftView().pageState2.page;
			getCurrentLeftView().displayMode = 1;
			// Two pages back, e.g. page 7 to page 5; computeScrollDelta gives the scroll distance
			// for that move.
			getCurrentLeftView().pageState2.page = curPage2 - 2;
			int delta = getCurrentLeftView().computeScrollDelta(getCurrentLeftView().pageState2.page, curPage2, "", true, 0);
			getCurrentLeftView().reloadAnnotations();
			getCurrentLeftView().scrollByDelta(delta);
			getCurrentLeftView().mediaManager.stopAll();
			getCurrentLeftView().mediaManager.stopAudio();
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
			getCurrentRightView().mediaManager.stopAll();
			getCurrentRightView().mediaManager.stopAudio();
		} else {
			int curPage2 = getCurrentRightView().pageState2.page;
			getCurrentRightView().displayMode = 1;
			getCurrentRightView().pageState2.page = curPage2 - 2;
			int delta = getCurrentRightView().computeScrollDelta(getCurrentRightView().pageState2.page, curPage2, "", true, 0);
			getCurrentRightView().reloadAnnotations();
			getCurrentRightView().scrollByDelta(delta);
			getCurrentRightView().mediaManager.stopAll();
			getCurrentRightView().mediaManager.stopAudio();
		}
		if (pageShift == 1) {
			relayoutPages(pageShift);
		} else if (pageShift == 2) {
			Message prevPageMessage = uiHandler.obtainMessage(10001);
			prevPageMessage.arg1 = pageShift;
			uiHandler.sendMessage(prevPageMessage);
		}
		return true;
	}

	@Override
	public void nextPage() {
	}

	@Override
	public void setFontIndex(int styleIndex) {
		if (styleIndex < ReaderSession.getPageSettings().fonts.pageList.size()) {
			if (styleIndex == -1) {
				resetFontSizeDefault();
			} else {
				applyFontFamilySettings(styleIndex, ((FontInfo) ReaderSession.getPageSettings().fonts.pageList.get(styleIndex)).name, ((FontInfo) ReaderSession.getPageSettings().fonts.pageList.get(styleIndex)).file, ((FontInfo) ReaderSession.getPageSettings().fonts.pageList.get(styleIndex)).path,
						((FontInfo) ReaderSession.getPageSettings().fonts.pageList.get(styleIndex)).format, ((FontInfo) ReaderSession.getPageSettings().fonts.pageList.get(styleIndex)).language);
			}
		}
	}

	@Override
	boolean isPageViewReady(ReflowWebView webView) {
		return webView == getCurrentRightView();
	}

	@Override
	boolean canShowPanel(boolean exitReadMode) {
		// Forward counterpart of canFlipPage. The end is reached when either view is on the last
		// page of the last item or a view is in pageState 4; the last-page toast then shows once.
		boolean pageChanged = false;
		int spineSize = getCurrentLeftView().getSpineSize();
		int totalPage = getCurrentLeftView().getSpineTotalPage();
		int spineIndex = getCurrentLeftView().getSpineIndex();
		int curPage = getCurrentLeftView().getSpinePage();
		int edgeCount = 0;
		if (spineIndex == spineSize - 1 && curPage == totalPage) {
			edgeCount++;
		}
		int spineSize2 = getCurrentRightView().getSpineSize();
		int totalPage2 = getCurrentRightView().getSpineTotalPage();
		int spineIndex2 = getCurrentRightView().getSpineIndex();
		curPage = getCurrentRightView().getSpinePage();
		if (spineIndex2 == spineSize2 - 1 && curPage == totalPage2) {
			edgeCount++;
		}
		if (getCurrentLeftView().pageState == 4 || getCurrentRightView().pageState == 4) {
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
		// The left side rotates when its page is unknown (-1), last or second-to-last, e.g. page
		// 11 or 12 of 12; otherwise it scrolls two pages on. A missing forward preload starts
		// PageTurnThread(1) instead.
		if (curPage3 == -1 || curPage3 == totalPage3 || curPage3 + 1 == totalPage3) {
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
				showDefaultDialog("");
				PageTurnThread t2 = new PageTurnThread(this, 1);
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
			getCurrentLeftView().mediaManager.stopAll();
			getCurrentLeftView().mediaManager.stopAudio();
			pageShift = 1;
		} else {
			int curPage4 = getCurrentLeftView().pageState2.page;
			getCurrentLeftView().displayMode = 1;
			getCurrentLeftView().pageState2.page = curPage4 + 2;
			int scrollDelta = getCurrentLeftView().computeScrollDelta(getCurrentLeftView().pageState2.page, curPage4, "", true, 0);
			getCurrentLeftView().reloadAnnotations();
			getCurrentLeftView().scrollByDelta(scrollDelta);
			getCurrentLeftView().mediaManager.stopAll();
			getCurrentLeftView().mediaManager.stopAudio();
			pageShift = 2;
		}
		// By this point curPage holds the right view's page, read during the end check above.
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
			getCurrentRightView().mediaManager.stopAll();
			getCurrentRightView().mediaManager.stopAudio();
		} else {
			int curPage5 = getCurrentRightView().pageState2.page;
			getCurrentRightView().displayMode = 1;
			getCurrentRightView().pageState2.page = curPage5 + 2;
			int scrollDelta2 = getCurrentRightView().computeScrollDelta(getCurrentRightView().pageState2.page, curPage5, "", true, 0);
			getCurrentRightView().reloadAnnotations();
			getCurrentRightView().scrollByDelta(scrollDelta2);
			getCurrentRightView().mediaManager.stopAll();
			getCurrentRightView().mediaManager.stopAudio();
		}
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
	public void refreshNavigation() {
	}

	@Override
	public void setPageMargin(int sizeIndex) {
		// Sets the font size level when it is a valid index into AppConfig2.fontSizes and differs
		// from the current one, then reloads.
		if (sizeIndex >= 0 && sizeIndex < AppConfig2.fontSizes.length && bookInfo.fontSize != sizeIndex) {
			bookInfo.fontSize = sizeIndex;
			applySetting(SettingKey.FONT_SIZE, bookInfo.fontSize);
		}
	}

	@Override
	public void toggleMenu() {
	}

	@Override
	public void setLineSpacing(int spacing) {
		// Stores the spacing in the shared index that getLineSpacing returns and in bookInfo, then
		// reloads.
		ReaderGlobals.mIndex = spacing;
		bookInfo.lineHeight = spacing;
		applySetting(SettingKey.LINE_HEIGHT, bookInfo.lineHeight);
	}

	@Override
	void onSettingsChanged(boolean current) {
		// Runs UpdateViewsRunnable 550 ms later.
		uiHandler.postDelayed(new UpdateViewsRunnable(this, current), 550L);
	}

	@Override
	public void onPausePlayback() {
		// Writes pending highlights on both current pages.
		getCurrentLeftView().flushPendingHighlights();
		getCurrentRightView().flushPendingHighlights();
	}

	@Override
	public void selectPage(int index) {
		// Passes highlight entry index to ReaderBridge.savePen, drops it from the list and prunes
		// highlight layers on all views. Out-of-range indexes are ignored.
		if (index >= 0 && index < highlightItems.size()) {
			ReaderBridge.savePen(context, (AnnotationRecord) highlightItems.get(index));
			highlightItems.remove(index);
			refreshPageViews();
		}
	}

	@Override
	public void showControls() {
		// Host-driven undo; hasPendingUpdate keeps the controls open through the jump.
		// hideControls below is the matching redo.
		hasPendingUpdate = true;
		isBookmarking = false;
		undoNavigation();
	}

	@Override
	public void selectChapter(int index) {
		// Same as selectPage but for memo entries, through ReaderBridge.saveHighlight.
		if (index >= 0 && index < memoItems.size()) {
			ReaderBridge.saveHighlight(context, (AnnotationRecord) memoItems.get(index));
			memoItems.remove(index);
			refreshPageViews();
		}
	}

	@Override
	public void hideControls() {
		hasPendingUpdate = true;
		isBookmarking = false;
		redoNavigation();
	}

	@Override
	public void selectImage(int index) {
		// Deletes bookmark entry index, drops it from the list and refreshes all views.
		if (index >= 0 && index < bookmarkItems2.size()) {
			ReaderBridge.deleteBookmark(context, (BookmarkItem) bookmarkItems2.get(index));
			bookmarkItems2.remove(index);
			refreshPageViews();
		}
	}

	@Override
	public Bitmap getThumbnail(int position) {
		return null;
	}

	@Override
	public void onPrevious() {
		// Starts pagination with cursor 2.
		startPagination(2);
	}

	@Override
	public Bitmap getPageImage(int index) {
		// Renders a page bitmap at 200 for image entry index when thumbnails are enabled, and null
		// otherwise.
		return !AppConfig.thumbnailsEnabled ? null : ReaderBridge.renderPageBitmap(context, index, imageItems, bookInfo, 200);
	}

	@Override
	public void onNext() {
		checkBookmarkOnLoad();
	}

	@Override
	public void onReady() {
		// Stops a running search with the status that endTextSearch reports as onStop.
		if (!searchView.searchIdle) {
			searchView.stopSearch("calrovio_library_search_stopped");
		}
	}

	@Override
	void setSpeechRate(int isSearchDialogDisplayed) {
	}

    @Override
	public void onClose() {
		// Closes the selection popup on whichever current page holds the selection.
		if(ReaderState2.webView == getCurrentLeftView()) {
			getCurrentLeftView().sendPageMessage(1);
			
		}else if (ReaderState2.webView == getCurrentRightView()){
			getCurrentRightView().sendPageMessage(1);
		}
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Reads the intent, then either forwards at once to the single-page reader (saved page
    	// config 2, behind an empty themed layout) or builds the two-page screen: layout, views,
    	// reader state, margins and immersive mode.
    	super.onCreate(savedInstanceState);
    	
			readIntentExtras();
			
			int page_config = PreferenceStore.getPageConfig(context);
			if( page_config == 2){
				enabled = false;
				setContentView(R.layout.app_empty_layout);
				LinearLayout app_empty_ll = (LinearLayout) findViewById(R.id.app_empty_ll);
				int backColor = PreferenceStore.getBookBackground(context);
				int color = DeviceUtils.getThemeColor(context, backColor);
				app_empty_ll.setBackgroundColor(color);
				
				bookAccess = new BookStore(context);
				bookInfo = settings == null ? bookAccess.parseBookKey(bookId) : ReaderUtil.cloneBookInfo(settings);
				launchReaderActivity(false);
				
			}else{
				// Japanese books use the vertical layout when vertical text is enabled
				if (AppConfig.verticalTextEnabled && language.equals("ja")) {
					setContentView(R.layout.epub_reflow_book_two_page_vertical);
				} else {
					// Format 3 uses the vertical layout, 2 the right-to-left one, and any other
					// the standard two-page layout.
					setContentView(epubFormat == 3? 
							R.layout.epub_reflow_book_two_page_vertical: (epubFormat == 2?
									R.layout.epub_reflow_book_two_page_rtl:
									R.layout.epub_reflow_book_two_page));
				}
				
				initViews();
				

				setupReader();
				
				DevBuildNotice.showDevBuildDialog(jniCheckLibType(), getApplicationContext());

				currentInstance = this;
				
				int spinePageResolveExtraAreaCount = getCurlPageCount();
				applyLayoutWidths(spinePageResolveExtraAreaCount, immersiveBottomMargin, null, immersiveRightMargin, immersiveRightMargin2, immersiveRightMargin3, immersiveRightMargin4, null);
				
				DeviceUtils.setImmersiveMode(getWindow(), true);
			}

    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	// Only a screen closed through finishReading after its first resume tears down here. The
    	// receiver is unregistered, input is blocked, media stops, and all nine web views are
    	// emptied, cleared, detached from their parents, destroyed and nulled.
    	if (finishing && autoScroll) {
    		try {
    			unregisterReceiver(receiver);
    		} catch(Exception e) {
    		}
    		firstPageView.inputDisabled = true;
    		leftSecondaryWebView.inputDisabled = true;
    		leftTertiaryWebView.inputDisabled = true;
    		fourthPageView.inputDisabled = true;
    		fifthPageView.inputDisabled = true;
    		reflowWebViewRight2.inputDisabled = true;
    		firstPageView.stopMedia();
    		leftSecondaryWebView.stopMedia();
    		leftTertiaryWebView.stopMedia();
    		fourthPageView.stopMedia();
    		fifthPageView.stopMedia();
    		reflowWebViewRight2.stopMedia();
    		// Loading empty content drops the pages before history and caches are cleared.
    		firstPageView.loadContent("");
    		leftSecondaryWebView.loadContent("");
    		leftTertiaryWebView.loadContent("");
    		fourthPageView.loadContent("");
    		fifthPageView.loadContent("");
    		reflowWebViewRight2.loadContent("");
    		firstPageView.clearHistory();
    		leftSecondaryWebView.clearHistory();
    		leftTertiaryWebView.clearHistory();
    		fourthPageView.clearHistory();
    		fifthPageView.clearHistory();
    		reflowWebViewRight2.clearHistory();
    		firstPageView.clearCache(true);
    		leftSecondaryWebView.clearCache(true);
    		leftTertiaryWebView.clearCache(true);
    		fourthPageView.clearCache(true);
    		fifthPageView.clearCache(true);
    		reflowWebViewRight2.clearCache(true);
    		firstPageView.releaseMemory();
    		leftSecondaryWebView.releaseMemory();
    		leftTertiaryWebView.releaseMemory();
    		fourthPageView.releaseMemory();
    		fifthPageView.releaseMemory();
    		reflowWebViewRight2.releaseMemory();
    		firstPageView.cleanUp();
    		leftSecondaryWebView.cleanUp();
    		leftTertiaryWebView.cleanUp();
    		fourthPageView.cleanUp();
    		fifthPageView.cleanUp();
    		reflowWebViewRight2.cleanUp();
    		ttsWebView.clearHistory();
    		pageView.clearHistory();
    		searchView.clearHistory();
    		ttsWebView.clearCache(true);
    		pageView.clearCache(true);
    		searchView.clearCache(true);
    		ttsWebView.cleanUp();
    		pageView.cleanUp();
    		searchView.cleanUp();
    		DeviceUtils.deleteFilesRecursively(context, null);
    		RelativeLayout webparentleft = (RelativeLayout) findViewById(R.id.webview_parent_left);
    		RelativeLayout webparentright = (RelativeLayout) findViewById(R.id.webview_parent_right);
    		webparentleft.removeView(firstPageView);
    		webparentleft.removeView(leftSecondaryWebView);
    		webparentleft.removeView(leftTertiaryWebView);
    		webparentleft.removeView(ttsWebView);
    		webparentleft.removeView(pageView);
    		webparentleft.removeView(searchView);
    		webparentright.removeView(fourthPageView);
    		webparentright.removeView(fifthPageView);
    		webparentright.removeView(reflowWebViewRight2);
    		firstPageView.destroy();
    		leftSecondaryWebView.destroy();
    		leftTertiaryWebView.destroy();
    		ttsWebView.destroy();
    		pageView.destroy();
    		searchView.destroy();
    		fourthPageView.destroy();
    		fifthPageView.destroy();
    		reflowWebViewRight2.destroy();
    		firstPageView = null;
    		leftSecondaryWebView = null;
    		leftTertiaryWebView = null;
    		ttsWebView = null;
    		pageView = null;
    		searchView = null;
    		fourthPageView = null;
    		fifthPageView = null;
    		reflowWebViewRight2 = null;
    		Runtime.getRuntime().gc();
    	}
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// While TTS is ready, keys go straight to the base class. Volume down and page down use
    	// layout 2, volume up and page up layout 1 (see sendScrollMessage).
    	if (isTtsReady()) {
    		return super.onKeyDown(keyCode, event);
    	}
    	switch (keyCode) {
    	case KeyEvent.KEYCODE_VOLUME_DOWN:
    	case KeyEvent.KEYCODE_PAGE_DOWN:
    		if (handleBackPressed(2)) { return true; }
    		break;
    	case KeyEvent.KEYCODE_VOLUME_UP:
    	case KeyEvent.KEYCODE_PAGE_UP:
    		if (handleBackPressed(1)) { return true; }
    		break;
    	case KeyEvent.KEYCODE_MENU:
    		// The menu key closes the first open layer: the overlay is kept, the font panel ends
    		// drag mode, popups on both pages close, then the footnote popup. Only when nothing
    		// was open do the controls show, with HideHeaderRunnable posted 70 ms later.
    		if (overlayLayout.getVisibility() == View.VISIBLE) { return true; }
    		if (fontPanel.isPanelShowing()) {
    			getCurrentLeftView().dragMode = false;
    			getCurrentRightView().dragMode = false;
    			return true;
    		} 
    		// Every open menu on both pages is closed before the key counts as handled
    		boolean closed = false;
    		if (getCurrentLeftView().isBusy() ||
    				(getCurrentLeftView().highlightHandler2 != null && getCurrentLeftView().highlightHandler2.isShowing() == true)) {
    			getCurrentLeftView().sendPageMessage(1);
    			getCurrentLeftView().dragMode = false;
    			closed = true;
    		}
    		if (getCurrentRightView().isBusy() ||
    				(getCurrentRightView().highlightHandler2 != null && getCurrentRightView().highlightHandler2.isShowing() == true)) {
    			getCurrentRightView().sendPageMessage(1);
    			getCurrentRightView().dragMode = false;
    			closed = true;
    		}
    		if (getCurrentLeftView().isBusy() ||
    				(getCurrentLeftView().selectionListener != null && getCurrentLeftView().selectionListener.isShowing() == true)) {
    			getCurrentLeftView().hideSelection();
    			getCurrentLeftView().dragMode = false;
    			closed = true;
    		}
    		if (getCurrentRightView().isBusy() ||
    				(getCurrentRightView().selectionListener != null && getCurrentRightView().selectionListener.isShowing() == true)) {
    			getCurrentRightView().hideSelection();
    			getCurrentRightView().dragMode = false;
    			closed = true;
    		}
    		if (closed) { return true; }
    		if (bottomPanel != null && bottomPanel.isShowing() == true) {
    			bottomPanel.dismiss();
    			getCurrentLeftView().dragMode = false;
    			getCurrentRightView().dragMode = false;
    			return true;
    		}
    		showControls(false);
    		Handler mHandler = new Handler();
    		mHandler.postDelayed(new HideHeaderRunnable(this), 70);
    		break;
    	}
    	return super.onKeyDown(keyCode, event);
    }
    
    @Override
 	protected void onPause() {
 		super.onPause();
 	}
 	
 	@Override
 	protected void onResume() {
 		super.onResume();
 		// The first resume posts PageLoadRunnable after 100 ms to start loading, and later resumes
 		// only redraw the six views. Nothing happens while enabled is false.
 		if(enabled)
 		{
 			if (!autoScroll) {
 				autoScroll = true;
 				Handler handler=new Handler();
 				handler.postDelayed(new PageLoadRunnable(this), 100);
 			}
 			else
 			{
 				firstPageView.invalidate();
 				leftSecondaryWebView.invalidate();
 				leftTertiaryWebView.invalidate();
 				fourthPageView.invalidate();
 				fifthPageView.invalidate();
 				reflowWebViewRight2.invalidate();
 			}
 		}
 	}
    
    @Override
	void startPagination(int cursor)
	{
    	// Remembers where pagination was requested from. On first open (no spine items yet) the
    	// book is prepared behind a dialog. It then schedules the media step, keeps the cursor for
    	// reloadCurrentPage and posts message 2.
    	pageView.set_pagenation_called_from(cursor);
		if (bookAccess.countSpineItems(bookInfo) == 0) {
			showDefaultDialog("");
			bookAccess.prepareBook(bookInfo, context);
		}
		scheduleLoad();
		pageCursor = cursor;
		uiHandler.sendEmptyMessage(2);
	}

	
	@Override
	void setSpeechPitch(int param)
	{
		// Posted with syncLock as its token so that releaseTts can drop pending runs.
		uiHandler.postDelayedWithToken(new NextSpineRunnable(this, param), syncLock, 30);
	}
	
	@Override
	public void sendWebViewMessage(int pageAmount) {
		// Message 1000 carries the page amount in arg1.
		Message message = uiHandler.obtainMessage(1000);
		message.arg1 = pageAmount;
		uiHandler.sendMessage(message);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
			case 1010:
				if (resultCode == RESULT_OK) {
					int newMode = data.getIntExtra("intent_memo_popup_result", 0);
					int webViewIndex = data.getIntExtra("intent_my_webview_index", 10);
					switch (newMode) {
						case 1:
							ReflowWebView currentView = webViewFor(webViewIndex);
							currentView.reloadAndInvalidate();
							break;
						case 2:
							currentView = webViewFor(webViewIndex);
							currentView.beginTextSelection(data.getStringExtra("intent_new_memo_text"));
							break;
						case 3:
							currentView = webViewFor(webViewIndex);
							currentView.setHighlightNote(data.getStringExtra("intent_pen_pk"), data.getStringExtra("intent_new_memo_text"), true);
							break;
						case 4:
							currentView = webViewFor(webViewIndex);
							currentView.removeAnnotation(data.getStringExtra("intent_pen_pk"), true);
							break;
					}
				}
				break;
			
			case 300:
				if (resultCode == RESULT_OK) {
					String anchorUrl = data.getStringExtra("intent_popup_url");
					int webViewIndex = data.getIntExtra("intent_my_webview_index", 10);
					AnchorNode anchor = new AnchorNode();
					anchor.href = anchorUrl;
					navigateToAnchor(anchor, webViewIndex);
				}
				break;
				
			case 100:
				// A contents click returned in portrait is only stored as a PendingLoad, for
				// showPages to apply on the next load.
				if (resultCode == RESULT_OK && data.getBooleanExtra("intent_toc_list_click", false)
						&& DeviceUtils.getOrientation(context) == Configuration.ORIENTATION_PORTRAIT) {
					currentSpineState = new PendingLoad(data, PreferenceStore.getTocLastButtonClick(context));
					break;
				}

				restoreReadingMode();

				if (resultCode == RESULT_OK) {

					int oldSpineIndex = getCurrentLeftView().getSpineIndex();
					int oldSpinePage = getCurrentLeftView().getSpinePage();
					boolean isTocListClick = data.getBooleanExtra("intent_toc_list_click", false); 

					if(data.getIntExtra("intent_deleted_pen_all_count", 0) > 0)
					{
						refreshPageViews();
					}
					
					if (isTocListClick == true){
						
						updatePageNumbers(data.getIntExtra("intent_now_page", 0));
						// The tab last used in the contents list picks the target: 1 TOC fragment,
						// 3 bookmark date, 5 annotation, 6 and 7 image or table page. The same
						// item flips in place and another item reloads.
						switch(PreferenceStore.getTocLastButtonClick(context)) {
						
						case 1:
							// An entry with spine index -1 is not loaded into the pages. Its src
							// is resolved next to the current file and opened in the popup viewer
							// for result 300.
							if(data.getIntExtra("intent_now_spine_index", 0) == -1)
							{
								String raw_url = data.getStringExtra("intent_src");
								String testUrl = getCurrentLeftView().getSpineOpfDir() + "/" + getCurrentLeftView().getSpineSettings().spineFile;
								String resolvedPath = ReaderUtil.resolveRelativePath(raw_url, new File(testUrl).getParent() + "/");
								File targetFile = new File(resolvedPath);
			        			
			        			String cur_url = Uri.fromFile(new File(resolvedPath)).toString();
			        			int hashIdx = raw_url.indexOf('#');
			        			
			        			if(hashIdx != -1){
			        				raw_url = raw_url.substring(0, hashIdx);
			        			}
			        			
								BookInfo currentSettings = ReaderUtil.cloneBookInfo(getCurrentLeftView().getSpineSettings());
			        			FontLangType type = FontLangType.fromCode(getCurrentLeftView().getLanguageInHtml());
			        			if (type == FontLangType.UNKNOWN) {
			        				type = FontLangType.EN;
			        			}
			        			if (type != FontLangType.fromId(currentSettings.fontType)) {		
			        				currentSettings.fontType = type.minId;
			        			}
								Intent intent = new Intent(context, EPubViewerPopup.class);
								intent.putExtra("intent_now_settings", currentSettings);
			                    intent.putExtra("intent_opf_dir", targetFile.getParent()); 
			        			intent.putExtra("intent_src_file", raw_url); 
			        			intent.putExtra("intent_url", cur_url);
			        			startActivityForResult(intent, 300);
			        			
			        			this.overridePendingTransition(0, 0);
			        			break;
							}

							bookmarkTitle = data.getStringExtra("intent_now_fragment_id");
							bookInfo.spineIndex  =  data.getIntExtra("intent_now_spine_index", 0);
							bookInfo.page = 1;
							
							loadMode = 3; 			
							resetNavigationState();
							
							// 동일 목차 이면
							if (oldSpinePage != -1 && oldSpineIndex == bookInfo.spineIndex) {
								hideReflowViews();	
								currentPage2 = 0;
								getCurrentLeftView().flipToPage(1, oldSpinePage, bookmarkTitle, false, 0);
								break;
							}
							currentPage2 = 0;
							renderPages();
							break;

						case 3:
							bookInfo.spineIndex  =  data.getIntExtra("intent_now_spine_index", 0);
							bookmarkDate = data.getStringExtra("intent_now_book_mark_date");
							loadMode = 4; 			
							resetNavigationState();
							
							// 동일 목차 이면
							if (oldSpinePage != -1 && oldSpineIndex == bookInfo.spineIndex) {
								hideReflowViews();	
								currentPage2 = 0;
								getCurrentLeftView().selectHighlight(bookmarkDate);
								break;
							}
							currentPage2 = 0;
							renderPages();
							break;

						case 5:
							bookInfo.spineIndex  =  data.getIntExtra("intent_now_spine_index", 0);
							anchorCache = data.getStringExtra("intent_now_pen_date");
							loadMode = 5; 			
							resetNavigationState();
							
							// 동일 목차 이면
							if (oldSpinePage != -1 && oldSpineIndex == bookInfo.spineIndex) {
								hideReflowViews();	
								currentPage2 = 0;
								getCurrentLeftView().selectBookmark(anchorCache);
								break;
							}
							currentPage2 = 0;
							renderPages();
							break;

						case 6:
						case 7:
							{
								int currentSpinePage = getCurrentLeftView().getSpinePage();
								bookmarkTitle = data.getStringExtra("intent_now_fragment_id");
								bookInfo.spineIndex  =  data.getIntExtra("intent_now_spine_index", 0);
								bookInfo.page = data.getIntExtra("intent_now_page", 1);
								loadMode = 1;
								resetNavigationState();
								
								// 동일 목차 이면
								if (oldSpineIndex == bookInfo.spineIndex) {
									hideReflowViews();
									currentPage2 = 0;
									getCurrentLeftView().flipToPage(bookInfo.page, currentSpinePage, bookmarkTitle, false, 0);
									break;
								}
								currentPage2 = 0;
								renderPages();
								break;
							}

						default:
							break;
						}
						DeviceUtils.setImmersiveMode(getWindow(), true);
					}
				}
				break;

			case 200:
				if (resultCode == RESULT_OK) {
					goToSelection(data);
				}
				break;

			default:
				break;
		}

	}   
	
	@Override
	public void onBackPressed() {
		if (overlayLayout.getVisibility() == View.VISIBLE) {
			closePopupOverlay();
		} else if (ttsControlPanel != null && ttsControlPanel.isShowing()) {
			ttsControlPanel.dismiss();
			getCurrentLeftView().dragMode = false;
			getCurrentRightView().dragMode = false;
		} else if (fontPanel.isPanelShowing()) {
			getCurrentLeftView().dragMode = false;
			getCurrentRightView().dragMode = false;
		} else if (getCurrentLeftView().highlightHandler2 != null && getCurrentLeftView().highlightHandler2.isShowing()) {
			getCurrentLeftView().sendPageMessage(1);
			getCurrentLeftView().dragMode = false;
		} else if (getCurrentRightView().highlightHandler2 != null && getCurrentRightView().highlightHandler2.isShowing()) {
			getCurrentRightView().sendPageMessage(1);
			getCurrentRightView().dragMode = false;
		} else if (getCurrentLeftView().selectionListener != null && getCurrentLeftView().selectionListener.isShowing()) {
			getCurrentLeftView().hideSelection();
			getCurrentLeftView().dragMode = false;
		} else if (getCurrentRightView().selectionListener != null && getCurrentRightView().selectionListener.isShowing()) {
			getCurrentRightView().hideSelection();
			getCurrentRightView().dragMode = false;
		} else if (bottomPanel != null && bottomPanel.isShowing()) {
			bottomPanel.dismiss();
			getCurrentLeftView().dragMode = false;
			getCurrentRightView().dragMode = false;
		} else {
			finishReading(true, false, true);
		}
	}
	
    @Override
    public void onClick(View v) {
		// Every click first ends a seek-bar pick and clears hasPendingUpdate; the search,
		// orientation-lock and return clicks set it again so the controls stay.
		hasPendingUpdate = false;
		isBookmarking = false;
    	
		int id = v.getId();
        if (id == R.id.top_menu_home) {
            refreshView();
        } else if (id == R.id.top_menu_list) {
            openTocList(true);
        } else if (id == R.id.top_menu_media_overlay) {
            showDoublePageMediaNotice();
        } else if (id == R.id.top_menu_tts_start_or_stop) {
            // The selected state of the start/stop control decides between stopping and reading
            // aloud; the pause/resume control works the same way.
            if(bookmarkIcon.isSelected())
            {
            	stopTts();
            }
            else
            {
            	readAloudFromCurrentPage();
            }
        } else if (id == R.id.top_menu_tts_pause_or_resume) {
            if(ttsPauseResumeIcon.isSelected())
            {
            	resumeTts();
            }
            else
            {
            	pauseTts();
            }
        } else if (id == R.id.top_menu_tts_panel) {
            startTextSelection();
        } else if (id == R.id.top_menu_option) {
            repaginate();
        } else if (id == R.id.top_menu_search) {
            hasPendingUpdate = true;
            scheduleTextSearch("");
        } else if (id == R.id.top_menu_book_mark_off) {		//책갈피 추가
            performHighlightAction(getCurrentLeftView().currentSpineIndex);
        } else if (id == R.id.top_menu_book_mark_on) {
            toggleMemoMenu();
        } else if (id == R.id.orientation_lock) {
            hasPendingUpdate = true;
            setOrientationLock(nightModeCheck.isChecked());
        } else if (id == R.id.two_page_center_area) {
            toggleMenu3();
        } else if (id == R.id.return_prev_page) {
            hasPendingUpdate = true;
            undoNavigation();
        } else if (id == R.id.return_next_page) {
            hasPendingUpdate = true;
            redoNavigation();
        } else if (id == R.id.video_full_screen) {
            toggleStatusIcon();
        } else if (id == R.id.close_video_full_screen) {
            dismissOverlay();
        }
    }  
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// When the size-based orientation is not 2 the reader may close through reloadBook.
		// Otherwise popups close and a portrait rotation refreshes the page.
		if (DeviceUtils.getOrientationBySize(context) != 2) {
			reloadBook();
		} else {
			cancelPopups();
			if (DeviceUtils.getOrientation(context) == Configuration.ORIENTATION_PORTRAIT) {
				clearSearchAndRefresh(true);
			}			
		}
	}
 	
    @Override
    public int getFontIndex() {
    	// -1 when the flag feature is off.
    	return AppConfig.flagEnabled? ReaderFlags.flagValue : -1;
    }

    @Override
    public int getPageMargin() {
    	return bookInfo.fontSize;
    }

    @Override
    public int[] getFontSizes() {
        // A clone, so callers cannot change the shared table.
        return AppConfig2.fontSizes.clone();
    }

    @Override
    public int getLineSpacing() {
        return ReaderGlobals.mIndex;
    }

    @Override
    public TextAlign getTextAlign() {
        TextAlign nowState = TextAlign.ORIGINAL;
    	if (bookInfo.textAlign == 1) {
    		nowState = TextAlign.ORIGINAL;
    	} else if (bookInfo.textAlign == 3) {
    		nowState = TextAlign.LEFT;
    	} else if (bookInfo.textAlign == 2) {
    		nowState = TextAlign.JUSTIFY;
    	}
        return nowState;
    }

    @Override
    public ThemeColor getThemeColor() {
    	ThemeColor nowState = ThemeColor.SEPIA;
    	int currentNowState = PreferenceStore.getBookBackground(context);
    	if (currentNowState == 1) {
    		nowState = ThemeColor.WHITE;
    	} else if (currentNowState == 3) {
    		nowState = ThemeColor.SEPIA;
    	} else if (currentNowState == 2) {
    		nowState = ThemeColor.BLACK;
    	}
        return nowState;
    }

    @Override
    public PageMode getPageMode() {
    	PageMode nowState = PageMode.SINGLE;
    	// getCurlPageCount always returns 3, so this reports DUAL.
    	int currentNowState = getCurlPageCount();
    	if (currentNowState == 2) {
    		nowState = PageMode.SINGLE;
    	} else if (currentNowState == 3) {
    		nowState = PageMode.DUAL;
    	} else if (currentNowState == 4) {
    		nowState = PageMode.SCROLL;
    	}
        return nowState;
    }
    
    @Override
    void onScrollChanged(int position) {
    	
    }
    
    @Override
    void onLayoutChanged(int type) {
    	
    }
    
    @Override
    public FrameLayout getRootLayout() {
        return (FrameLayout) findViewById(R.id.reflow_body);
    }
    
	@Override
	public SavedState getOptions() { 
		// Returns the library extras from the launching intent, defaulting to 0 or null; they are
		// passed on when switching to another reader activity.
		SavedState model = new SavedState();
		Intent intent = getIntent();
		model.position = intent.getIntExtra("intent_extra_data_for_library_int1", 0);
		model.pageCount= intent.getIntExtra("intent_extra_data_for_library_int2", 0);
		model.lastHref = intent.getStringExtra("intent_extra_data_for_library_String1");
		model.superState = intent.getParcelableExtra("intent_extra_data_for_library_Parcelable1");
		return model;
	}
	
	@Override
	public void refresh() {
		refreshView();
	}
	
	@Override
	void releaseTts() {
		// Drops every post made with the syncLock token (media lock, TTS highlight and state, next
		// spine) before the base release.
		uiHandler.removeCallbacksAndMessages(syncLock);
		super.releaseTts();
	}
}
