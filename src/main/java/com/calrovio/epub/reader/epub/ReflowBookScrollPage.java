/*
 * Shows a reflowable EPUB in scroll mode with three ReflowWebView instances used as a ring.
 * activeWebViewIndex picks the visible one, assignNeighborWebViews makes the other two the
 * previous and next spine, and canFlipPage or canShowPanel rotate the index at spine edges. A jump
 * sets bookInfo.spineIndex, bookInfo.page and loadStage, then calls loadPageByState, which waits
 * through the pending flags while pagination is busy. onPageSpanChanged runs after each shown
 * page: it records back and forward history in bookmarkList and bookmarkList2, preloads neighbours
 * and moves the seek bar. Host callbacks are stored in SyncRegistry statics when
 * AppConfig2.syncEnabled is set.
 */
package com.calrovio.epub.reader.epub;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calrovio.epub.lib.settings.LabelPair;
import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.lib.state.SyncRegistry;
import com.calrovio.epub.lib.stream.FileStream;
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
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.custom.BrightnessControl;
import com.calrovio.epub.reader.custom.VerticalSeekBar;
import com.calrovio.epub.reader.database.ReaderCacheDao;
import com.calrovio.epub.reader.database.SpineDao;
import com.calrovio.epub.reader.epub.setting.SettingKey;
import com.calrovio.epub.reader.epub.view.EPubTtsHighlightView;
import com.calrovio.epub.reader.font.FontLangType;
import com.calrovio.epub.reader.highlight.SelectionHandleOverlay;
import com.calrovio.epub.reader.media.MediaOverlayPlayer;
import com.calrovio.epub.reader.media.PlaybackState;
import com.calrovio.epub.reader.model.AnchorNode;
import com.calrovio.epub.reader.model.AnnotationRecord;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.NavPoint2;
import com.calrovio.epub.reader.model.PathStep;
import com.calrovio.epub.reader.model.PendingLoad;
import com.calrovio.epub.reader.model.SearchResult;
import com.calrovio.epub.reader.model.SpineItem;
import com.calrovio.epub.reader.opf.ResourceResolver;
import com.calrovio.epub.reader.util.CfiParser;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.ReaderUtil;
import com.calrovio.epub.reader.widget.TtsControlListener;
import com.calrovio.epub.reader.widget.TtsControlPanel;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.LightingColorFilter;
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
import com.calrovio.epub.lib.types.PageSide;
import com.calrovio.epub.lib.types.ResourceLoader;
import com.calrovio.epub.lib.types.TextAlign;
import com.calrovio.epub.lib.types.ThemeColor;
import com.calrovio.epub.reader.bridge.ConfigHolder;
import com.calrovio.epub.reader.bridge.ContentListenerHolder;
import com.calrovio.epub.reader.bridge.MessageHolder;
import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.config.ReaderFlags;
import com.calrovio.epub.reader.custom.DelayedHandler;
import com.calrovio.epub.reader.database.BookDao;
import com.calrovio.epub.reader.database.BookImporter;
import com.calrovio.epub.reader.database.BookStore;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.database.SmilDao;
import com.calrovio.epub.reader.epub.data.PageInfo;
import com.calrovio.epub.reader.epub.data.TtsText;
import com.calrovio.epub.reader.media.MediaServer;
import com.calrovio.epub.reader.model.BookmarkItem;
import com.calrovio.epub.reader.model.EncryptionInfo;
import com.calrovio.epub.reader.model.ImageTableEntry;
import com.calrovio.epub.reader.model.MediaFragment;
import com.calrovio.epub.reader.model.NavPoint;
import com.calrovio.epub.reader.model.PageOffset;
import com.calrovio.epub.reader.model.Reference;
import com.calrovio.epub.reader.model.TocEntry;
import com.calrovio.epub.reader.opf.FallbackParser;
import com.calrovio.epub.reader.util.Alerts;
import com.calrovio.epub.reader.util.AnnotationCodec;
import com.calrovio.epub.reader.util.DevBuildNotice;
import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.reader.util.InternalEPubDataProvider;
import com.calrovio.epub.reader.util.LocaleParser;
import com.calrovio.epub.reader.util.RectUtil;
import java.util.ArrayList;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Locale;

/**
 * The activity implements many listener interfaces so that host code, popups and the web views
 * call back into it. State is split between instance fields and process-wide statics such as
 * SyncRegistry, ReaderFlags, AppConfig2 and ReaderGlobals, so two reader instances share the
 * static part.
 */
public class ReflowBookScrollPage
  extends BaseReaderActivity
  implements View.OnClickListener, PlaybackListener, PageListener, EventHandler, MenuControl, NavigationControl, SeekListener, PagerListener, ProgressListener, CloseListener, ReaderSettingsAccess, BookLoadListener, BookHost, ReaderView
{
  static {
    // The native library is loaded once when the class is initialised, before any call to the
    // native jniCheckLibType method used by initViews and onCreate.
    System.loadLibrary("gitdenepub");
  }
  /**
   * Set by onCreate only on the branch that builds the reader views. The branch that redirects to
   * another reader activity leaves it unchanged.
   */
  public static ReflowBookScrollPage instance = null;
  /**
   * Full-screen custom view that showOverlayView adds to menuLayout and hideOverlayView or
   * removeOverlayView take out again.
   */
  public static View customView = null;
  public static WebChromeClient.CustomViewCallback customViewCallback = null;
  /**
   * Becomes true on the first onResume, when the web views are first set up. onDestroy skips all
   * web view cleanup unless both this and finishRequested are true.
   */
  private boolean initialized = false;
  /**
   * Cleared when onCreate shows the empty layout and redirects at once. onResume then never
   * touches the web views, which were never looked up, and startSecondaryActivity skips
   * loadSpineSettings.
   */
  private boolean contentEnabled = true;
  /**
   * Cleared by exitReader when the reader state is reset. While false, pagination is not started
   * and cancelPendingHide removes the pending hide callback.
   */
  boolean canNavigate = true;
  boolean scrollEnabled = true;
  /**
   * Set by some clicks and by showControls or hideControls, cleared by every other click and by
   * applySelectedEntry. onSettingChangedAt uses it to decide whether to leave full screen and
   * whether to end drag mode.
   */
  boolean finishing = false;
  /**
   * Read from the launch intent. onCreate picks the vertical layout for 3, the right-to-left
   * layout for 2 and the default layout for any other value.
   */
  private int epubFormat = 1;
  /**
   * Snapshot of the reader settings handed between reader activities through
   * "intent_reflow_settings_save". Several commands refresh it before reloading. prepareNextPage
   * and the second page load in onPageSpanChanged set it to null.
   */
  private BookInfo bookData = null;
  private String currentUrl = "";
  /**
   * A table-of-contents jump saved by onActivityResult when the page layout is about to move to
   * another reader activity. It travels on in "intent_reflow_using_toc" and prepareNextPage turns
   * it into a load stage, then clears it.
   */
  private PendingLoad pendingLoad = null;
  /**
   * Counts 0, 1, 2 across onPageSpanChanged calls. On the move from 1 to 2 bookData is dropped, so
   * only the first two page loads can see it.
   */
  private int loadStep = 0;
  /**
   * Read from the intent extra "intent_status_bar_height" and passed on unchanged to other reader
   * activities. It is also used as lastSpineIndex of all three views and as the vertical offset of
   * the TTS control popup.
   */
  int anchorOffset = 0;
  int pageIndex = 0;
  /**
   * Selects the load call made by loadPageByState: 1 loadSpine, 2 current annotation, 3 named
   * anchor, 4 bookmark date, 5 pen date, 6 stored range, 7 memo range, 8 CFI position. Other
   * values load nothing.
   */
  int loadStage;
  /**
   * Cleared by flashView each time it schedules a hide.
   */
  boolean isLoading;
  /**
   * Cleared by scheduleHideMenu. cancelHideMenu removes a pending hide only while it is false.
   */
  boolean pageReady;
  LinearLayout topBar = null;
  LinearLayout bookMarkOnAdjustMenu = null;
  LinearLayout bottomBar = null;
  private FrameLayout leftPanel = null;
  private FrameLayout contentsFrame = null;
  LinearLayout settingsPanel = null;
  private ImageView backIcon = null;
  ImageView listButton = null;
  private TextView pageLabel = null;
  TextView leftLabel = null;
  TextView nextPageButton = null;
  ImageView mediaOverlayButton = null;
  ImageView fontIcon = null;
  ImageView ttsPauseButton = null;
  ImageView bookmarkIcon = null;
  ImageView memoIcon = null;
  ImageView searchIcon = null;
  private ImageView closeIcon = null;
  private LinearLayout bookMarkOnMenu = null;
  private LinearLayout bookMarkOnButton = null;
  LinearLayout brightnessContainer = null;
  private BrightnessControl brightnessControl = null;
  private LinearLayout fontLayout = null;
  LinearLayout pageNaviDisplay = null;
  private LinearLayout moveSeekBarContainer = null;
  /**
   * The orientation lock check box. Its checked state mirrors the saved lock value, and
   * applyOrientationLock changes both together.
   */
  CheckBox orientationLockCheckBox = null;
  private VerticalSeekBar moveSeekBar = null;
  TextView currentPageText = null;
  TextView pageNaviNumber = null;
  /**
   * Runs text searches for the book. Its searchIdle and searchEnabled fields gate onReady and
   * exitReader, and its searchOffset is set from countC before each search.
   */
  SearchWebView searchWebView = null;
  /**
   * Paginates the whole book off screen. Its pendingQueueActive flag is what the busy checks test
   * before changing or closing the views.
   */
  PageWebView pageWebView = null;
  EPubTtsWebView ttsWebView = null;
  /**
   * The three ring views. getActiveWebView returns one of them by activeWebViewIndex, and the
   * other two serve as previous and next spine.
   */
  ReflowWebView leftWebView = null;
  ReflowWebView centerWebView = null;
  ReflowWebView rightWebView = null;
  /**
   * Aliases, not separate views: assignNeighborWebViews points them at whichever two views are not
   * active, so hasPreviousPage and hasNextPage test those views.
   */
  private ReflowWebView leftWebView2 = null;
  private ReflowWebView rightWebView2 = null;
  private FrameLayout menuLayout;
  private ImageView closeVideoFullScreenButton;
  /**
   * Media overlay menu built by initPageTurner. Back, menu key and page reset dismiss it and end
   * drag mode.
   */
  private MediaOverlayMenu contextMenu = null;
  /**
   * Table-of-contents NavPoints filled by loadSpineList. Entry 0 also carries book-wide data:
   * completeYn tells whether page numbers are final, bookPageCount the total and tocPage the seek
   * bar scale.
   */
  private ArrayList navigationEntries = new ArrayList<>();
  /**
   * 0, 1 or 2 selects the left, center or right view. It starts at 2, so the right view is the
   * first one loaded and shown.
   */
  private int activeWebViewIndex = 2;
  /**
   * Orientation and page spread of the previous layout. prepareNextPage compares them with the
   * current device orientation to choose a plain page load or a range-based load.
   */
  private int lastOrientation = -1;
  private int lastPhase = -1;
  private String bookId = "";
  private String bookTitle = "";
  private String bookAuthor = "";
  private String anchorText = "";
  private String bookMarkDate = "";
  private String penDate = "";
  /**
   * initializeBook switches on the constant 2, so it always ends up as a BookStore. onCreate also
   * sets a BookStore on the redirect branch.
   */
  SpineDao bookLoader = null;
  /**
   * Index of the table-of-contents entry last chosen from the seek bar, set by updateEntryForPage
   * or showPendingEntry and read by applySelectedEntry.
   */
  private int entryIndex = 0;
  /**
   * Book page number chosen on the seek bar when the book is fully paginated. applySelectedEntry
   * turns it into a spine and a page inside that spine.
   */
  private int pageCountB = 0;
  /**
   * Set while a seek bar choice is being applied and cleared by every page turn. While true,
   * updateSeekProgress leaves the seek bar alone, and onPageSpanChanged reopens the settings menu
   * once the page is ready.
   */
  private boolean highlightMode = false;
  private AnnotationRecord currentBookmark = null;
  private AnnotationRecord currentMemo = null;
  /**
   * Back history of NavPoint2 copies written by recordPageHistory. The last entry is usually the
   * current position, which is why updatePageNavLabels looks at the second-last entry first.
   */
  ArrayList bookmarkList = new ArrayList<>();
  /**
   * Forward history. undoAnnotation moves entries here from bookmarkList and redoAnnotation moves
   * them back.
   */
  ArrayList bookmarkList2 = new ArrayList<>();
  /**
   * Index in bookmarkList of the page the "return to previous page" label points at.
   * updatePageNavLabels sets it and undoAnnotation reads it.
   */
  private int stateA = 0;
  /**
   * Index in bookmarkList2 of the page the "return to next page" label points at.
   * updatePageNavLabels sets it and redoAnnotation reads it.
   */
  private int lastPageCount = 0;
  /**
   * Arms recordPageHistory. Once history is non-empty, a call with this at 0 records nothing.
   * resetSpineState sets it to 1 and recordPageHistory puts it back to 0 after every call that
   * gets past its first checks.
   */
  private int scrollOffset = 0;
  AudioManager audioManager = null;
  private ArrayList ttsQueue = new ArrayList<>();
  private FootnotePopup annotationPanel = null;
  private int readingMode = 1;
  /**
   * Deferred-action flags for the case where pagination or a spine change is running. They mark
   * back press, refreshWebViews, loadPageByState or applyTextLayout. Each setter clears the other
   * three, so only the latest request stays armed.
   */
  boolean backPending = false;
  boolean refreshPending = false;
  boolean loadPending = false;
  boolean resetPending = false;
  boolean reloadSuppressed = false;
  /**
   * Set when canFlipPage or canShowPanel start a SpineLoadThread for a neighbour that is not
   * ready, so repeated taps do not start a second thread while the first still runs.
   */
  boolean isWaitingForLoad = false;
  /**
   * Makes the "first page" toast appear once per stay on the first page. A successful turn in
   * either direction clears it.
   */
  private boolean firstPageMsgShown = false;
  /**
   * Same role as firstPageMsgShown for the "last page" toast.
   */
  private boolean flagH = false;
  /**
   * Read from "called_from_bookshelf" in the intent and overwritten by startPagination with its
   * calledFrom argument.
   */
  private int calledFromShelf = 0;
  /**
   * Passed to pageWebView.startPagination as its last argument.
   */
  private int countB = 0;
  /**
   * Counter of style passes. loadPageByState gives all three views the current value as cssIndex
   * before incrementing it, and onPageViewShown loads CSS for countC - 1 and increments it again.
   * Other users take countC - 1 as the latest value issued.
   */
  int countC = 0;
  boolean flagI = false;
  /**
   * Read and cleared in one step by consumePendingTurn.
   */
  boolean pendingRefresh = false;
  /**
   * EncryptionInfo entries filled by BookImporter.loadPageList in initializeBook. canOpenUrl
   * answers true for a path listed here.
   */
  private ArrayList encryptionList = new ArrayList<>();
  /**
   * MediaFragment sequence entries from SmilDao, created lazily and refilled by loadBookmarks.
   * onLayoutChanged searches it for a resume position when restorePosition is set.
   */
  private ArrayList bookmarkList3 = null;
  private LinearLayout bottomMarginLayout = null;
  private LinearLayout bottomMarginLayout2 = null;
  private LinearLayout colorMenu = null;
  private LinearLayout contentLayout = null;
  private LinearLayout bottomBarLayout = null;
  private LinearLayout rightMarginLayout4 = null;
  String searchText = "";
  /**
   * Requested screen orientation, with -1 meaning not locked. It is loaded from preferences in
   * initViews and persisted again by applyOrientationLock.
   */
  private int highlightIndex = -1;
  /**
   * Set by onWebViewAttached after a font family, size, line height or alignment change.
   * releasePageView consumes it to send message 1006 once the active view is done.
   */
  private boolean autoTurnOn = false;
  /**
   * Set by exitReader just before finish. onDestroy releases the web views only when this is set.
   */
  private boolean finishRequested = false;
  /**
   * Forwards the footnote popup's dismiss event back to this activity; startTextSelection sets
   * this activity as its listener before use.
   */
  CallbackForwarder selectionHelper = new CallbackForwarder();
  /**
   * Controller given to the media overlay menu; initPageTurner points it at this activity.
   */
  ReaderControlAdapter sessionTracker = new ReaderControlAdapter();
  /**
   * True while the reader's own menus are open. showSettingsMenu sets it, exitFullScreenMode
   * clears it, and onBackPressedAction toggles between the two on it.
   */
  private boolean flagM = false;
  /**
   * Book page numbers of the return-to-previous and return-to-next targets, computed by
   * updatePageNavLabels as position plus childCount and sent by reportPageStats.
   */
  private int countD = 0;
  private int countE = 0;
  /**
   * Selection handle overlay built in initializeBook over contentsFrame for the book's epub
   * format.
   */
  private SelectionHandleOverlay highlightManager = null;
  /**
   * When true, isPagesLoaded answers true at once and onPageSpanChanged skips reassigning and
   * preloading the neighbour views.
   */
  private boolean pagesLoaded = false;
  public final TtsControlListener controlCallback = new TtsControlAdapter(this);
  BroadcastReceiver screenReceiver = new PageBroadcastReceiver(this);
  Runnable hideRunnable = null;
  Runnable pendingRunnable = null;
  /**
   * Media overlay player. refreshPageIndex creates it lazily, and onLayoutChanged and
   * onScrollChanged replace it with a new instance on every restart.
   */
  private MediaOverlayPlayer mediaController = null;
  /**
   * True while media overlay playback runs. While set, bookmarking, the settings panel, search and
   * media restarts on flips behave differently.
   */
  private boolean mediaActive = false;
  /**
   * True when SmilDao reports overlay entries for the book, set by loadBookmarks. Every media
   * method checks it first.
   */
  boolean autoTurnEnabled = false;
  /**
   * Passed to the player as its skip-page-breaks switch. setAutoHide, onOverlayChanged and
   * openHighlight change it.
   */
  private boolean ttsEnabled = false;
  private PlaybackState mediaState = PlaybackState.STOPPED;
  /**
   * When set, the next onLayoutChanged looks up a saved fragment for the current spine and anchor,
   * then clears it.
   */
  private boolean restorePosition = false;
  /**
   * Position captured by refreshMemos. When the flag is set, onLayoutChanged resumes from
   * sequentialPosition in play mode 2. resetSelection and resetSelectionState clear both.
   */
  private boolean useSequentialPosition = false;
  private int sequentialPosition = -1;
  /**
   * Set by requestNextPlayback, cleared by requestPlayback and at the end of onLayoutChanged. It
   * is passed to the player's play call.
   */
  private boolean playNextPage = false;
  /**
   * Parts of a CFI position built by handle(AnchorNode): comma-joined step indexes, character and
   * temporal offsets of the last step, and "x:y" spatial coordinates or "".
   */
  private String anchorIds = "";
  private int anchorOffsetA = -1;
  private int anchorOffsetB = -1;
  private String focusIds = "";
  /**
   * Fallback references parsed by loadAnnotations. getDisplayText returns the fallback of the
   * entry whose href matches.
   */
  private ArrayList annotationList = null;
  private FileStream epubStream = null;
  /**
   * Search results gathered by addSearchResults. The host refers to them by position, and setPage
   * opens one by that index.
   */
  ArrayList bookmarkList4 = new ArrayList<>();
  /**
   * Cap on gathered search results. setLabel sets it, with values below 1 becoming unlimited, and
   * addSearchResults stops the search when the cap is reached.
   */
  private int maxHighlights = Integer.MAX_VALUE;
  /**
   * Host seek bar given by bindSeekBar. It is kept in step with moveSeekBar only when
   * AppConfig2.syncEnabled and ReaderState.isNightMode are both set.
   */
  SeekBar pageSeekBar = null;
  /**
   * Output buffers for getNavItems. setNavItems indexes the same lists, so a viewId is only
   * meaningful against the list the last getNavItems call filled.
   */
  private ArrayList tocItems = new ArrayList<>();
  private ArrayList landmarkItems = new ArrayList<>();
  private ArrayList pageListItems = new ArrayList<>();
  private ArrayList loiItems = new ArrayList<>();
  private ArrayList highlightItems = new ArrayList<>();
  private ArrayList highlightItems2 = new ArrayList<>();
  private ArrayList bookmarkItems = new ArrayList<>();
  private ArrayList imageItems = new ArrayList<>();
  private ArrayList tableItems = new ArrayList<>();
  /**
   * Token for postDelayedWithToken, so releaseTts can drop every TTS and orientation task posted
   * with it in one call.
   */
  private Object lock = new Object();
  EPubTtsHighlightView ttsHighlightView = null;
  TtsControlPanel popupDialog = null;
  private TtsControlListener  popupListener = new TtsControlAdapter(this);
  /**
   * The SettingKey being applied. onWebViewAttached and releasePageView choose their follow-up
   * work from it.
   */
  SettingKey displayMode = SettingKey.NONE;

    // 핸들러
    public final DelayedHandler eventHandler = new ScrollPageHandler(this);

	/**
	 * Cleared by navigateToAnchor at each link.
	 */
	private boolean pageLoadFlag = false;
    /**
     * Set when a table-of-contents jump happens during media overlay playback.
     */
    private boolean autoTurnPending = false;
    boolean layoutReady;
  /**
   * Adds the active view's location to the back history. The view's layoutState is filled with
   * page data and compared with the last entry. Non-zero paramInt marks the entry with parentIndex
   * 1 as a page-turn entry. A turn arriving on top of another turn entry replaces it when the list
   * has more than one entry. E.g. [A jump, B turn] plus turn C gives [A, C].
   */
  private void recordPageHistory(int paramInt)
  {
    NavPoint2 localBookmarkNavPoint = getActiveWebView().layoutState;
    // Both visible and expanded must be "Y" and the position must be known, or nothing is stored.
    // Each early exit still clears scrollOffset, so a later call needs resetSpineState to arm it
    // again.
    if (!localBookmarkNavPoint.visible.equals("Y"))
    {
      this.scrollOffset = 0;
      return;
    }
    if (!localBookmarkNavPoint.expanded.equals("Y"))
    {
      this.scrollOffset = 0;
      return;
    }
    // Spine page and distance are written into the view's own layoutState object, so they stay
    // there for later comparisons by updatePageNavLabels.
    localBookmarkNavPoint.childCount = getActiveWebView().getSpinePage();
    localBookmarkNavPoint.position = getActiveWebView().getSpineDistancePage();
    if (localBookmarkNavPoint.position == -1)
    {
      this.scrollOffset = 0;
      return;
    }
    // The mark is set on layoutState itself, so it carries into the copy stored below.
    if (paramInt != 0) {
      localBookmarkNavPoint.parentIndex = 1;
    }
    int i = this.bookmarkList.size();
    if (i == 0)
    {
      // The first entry is always stored as a turn entry, whatever the direction.
      localBookmarkNavPoint.parentIndex = 1;
      // The added entry is a copy of the view's layoutState, so later changes to that object
      // do not show in the stored entry.
      this.bookmarkList.add(ReaderUtil.copyNavPoint(localBookmarkNavPoint));
    }
    else
    {
      // Without an armed scrollOffset, a plain page turn adds nothing once history exists.
      if (this.scrollOffset == 0) {
        return;
      }
      // Display mode 7 is the value restoreBookmark passes to setPageInfoAndMode; locations in
      // that mode are not added.
      if (getActiveWebView().displayMode != 7)
      {
        // Jump (paramInt 0): store only if different from the last entry, so repeated jumps to one
        // place add one entry.
        if (paramInt == 0)
        {
          if (!ReaderUtil.isSameReaderLocation((NavPoint2)this.bookmarkList.get(i - 1), localBookmarkNavPoint)) {
            this.bookmarkList.add(ReaderUtil.copyNavPoint(localBookmarkNavPoint));
          }
        }
        else if (((NavPoint2)this.bookmarkList.get(i - 1)).parentIndex != 1)
        {
          if (!ReaderUtil.isSameReaderLocation((NavPoint2)this.bookmarkList.get(i - 1), localBookmarkNavPoint)) {
            this.bookmarkList.add(ReaderUtil.copyNavPoint(localBookmarkNavPoint));
          }
        }
        else if (i == 1)
        {
          if (!ReaderUtil.isSameReaderLocation((NavPoint2)this.bookmarkList.get(i - 1), localBookmarkNavPoint)) {
            this.bookmarkList.add(ReaderUtil.copyNavPoint(localBookmarkNavPoint));
          }
        }
        else {
          // A jump entry on top of earlier history is replaced rather than stacked
          this.bookmarkList.set(i - 1, ReaderUtil.copyNavPoint(localBookmarkNavPoint));
        }
      }
    }
    this.scrollOffset = 0;
  }
  /**
   * Opens the bookmark-on menu for the view that reported it. Calls from a non-active view are
   * ignored. When sync, ReaderState.isNightMode and a note syncer are all present, the host owns
   * the menu and nothing happens here.
   */
  private void showMenuIfAllowed(int paramInt)
  {
    if (paramInt != this.activeWebViewIndex) {
      return;
    }
    if ((!AppConfig2.syncEnabled) || (!ReaderState.isNightMode) || (SyncRegistry.noteSyncer == null))
    {
      // 8 is View.GONE, so the grow animation only runs when the menu is fully hidden, and the
      // close icon is hidden while the menu shows.
      if (this.bookMarkOnMenu.getVisibility() == 8)
      {
        setCloseIconVisible(false);
        Animation localAnimation = AnimationUtils.loadAnimation(this.context, R.anim.grow_from_topright_to_bottomleft);
        this.bookMarkOnMenu.startAnimation(localAnimation);
        this.bookMarkOnMenu.setVisibility(View.VISIBLE);
        // Full screen is left only when no seek choice is pending and the view is not in display
        // mode 7.
        if ((!this.highlightMode) && (getActiveWebView().displayMode != 7)) {
          exitFullScreenMode();
        }
      }
    }
  }
  /**
   * Applies bookInfo.fontSize to all three views. With 1 the views are hidden first; the font-size
   * commands pass 1 and initializeBook passes 0.
   */
  final void refreshFontSize(int paramInt)
  {
    if (paramInt == 1) {
      hidePages();
    }
    this.leftWebView.setDefaultFontSize(this.bookInfo.fontSize);
    this.centerWebView.setDefaultFontSize(this.bookInfo.fontSize);
    this.rightWebView.setDefaultFontSize(this.bookInfo.fontSize);
  }
  /**
   * Handles volume and page keys while reading. It returns false without acting when music is
   * playing or the full-screen video layer is visible, so onKeyDown falls back to the default key
   * handling. Otherwise the first open popup is closed, or, with none open, a page move is sent.
   */
  private boolean handleBackKey(int paramInt)
  {
    boolean handled = false;
    // 0 is View.VISIBLE, so the full-screen video layer blocks key paging.
    if ((!this.audioManager.isMusicActive()) && (this.menuLayout.getVisibility() != 0))
    {
      // Only the first shown popup in this order is closed per key press; the page moves only when
      // none is open.
      if ((this.contextMenu != null) && (this.contextMenu.isShowing()))
      {
        this.contextMenu.dismiss();
        getActiveWebView().dragMode = false;
        handled = true;
      }
      else if (this.fontPanel.dismissPanel())
      {
        getActiveWebView().dragMode = false;
        handled = true;
      }
      else if ((getActiveWebView().highlightHandler2 != null) && (getActiveWebView().highlightHandler2.isShowing()))
      {
        getActiveWebView().clearSelection();
        handled = true;
      }
      else if ((getActiveWebView().selectionListener != null) && (getActiveWebView().selectionListener.isShowing()))
      {
        getActiveWebView().clearSelection();
        handled = true;
      }
      else if ((this.annotationPanel != null) && (this.annotationPanel.isShowing()))
      {
        this.annotationPanel.dismiss();
        getActiveWebView().dragMode = false;
        handled = true;
      }
      else
      {
        // The pending page-turn state is cleared before the new move message is queued.
        getActiveWebView().pageTurnPending = false;
        sendPageMove(paramInt);
        handled = true;
      }
    }
    return handled;
  }
  /**
   * Sends a page move to the active view's UI handler as message 301, with "move_next" or
   * "move_prev" as obj after 20 ms. Page directions 2 and 3 keep the key's sense and any other
   * direction reverses it. E.g. paramInt 1 sends "move_next" with direction 3 and "move_prev" with
   * direction 1.
   */
  final void sendPageMove(int paramInt)
  {
    if (paramInt == 1)
    {
      if (this.bookInfo.pageDirection == 3)
      {
        Message localMessage1 = getActiveWebView().uiHandler.obtainMessage(301);
        localMessage1.obj = "move_next";
        localMessage1.arg2 = 0;
        getActiveWebView().uiHandler.sendMessageDelayed(localMessage1, 20L);
      }
      else if (this.bookInfo.pageDirection == 2)
      {
        Message localMessage2 = getActiveWebView().uiHandler.obtainMessage(301);
        localMessage2.obj = "move_next";
        localMessage2.arg2 = 0;
        getActiveWebView().uiHandler.sendMessageDelayed(localMessage2, 20L);
      }
      else
      {
        Message localMessage3 = getActiveWebView().uiHandler.obtainMessage(301);
        localMessage3.obj = "move_prev";
        localMessage3.arg2 = 0;
        getActiveWebView().uiHandler.sendMessageDelayed(localMessage3, 20L);
      }
    }
    else if (paramInt == 2)
    {
      if (this.bookInfo.pageDirection == 3)
      {
        Message localMessage4 = getActiveWebView().uiHandler.obtainMessage(301);
        localMessage4.obj = "move_prev";
        localMessage4.arg2 = 0;
        getActiveWebView().uiHandler.sendMessageDelayed(localMessage4, 20L);
      }
      else if (this.bookInfo.pageDirection == 2)
      {
        Message localMessage5 = getActiveWebView().uiHandler.obtainMessage(301);
        localMessage5.obj = "move_prev";
        localMessage5.arg2 = 0;
        getActiveWebView().uiHandler.sendMessageDelayed(localMessage5, 20L);
      }
      else
      {
        Message localMessage6 = getActiveWebView().uiHandler.obtainMessage(301);
        localMessage6.obj = "move_next";
        localMessage6.arg2 = 0;
        getActiveWebView().uiHandler.sendMessageDelayed(localMessage6, 20L);
      }
    }
  }
  /**
   * Broadcasts that searching one spine has ended, with its index. When sync is on and a status
   * syncer exists, the cached results of that spine are also handed to the host.
   */
  final void broadcastSpineSearchEnd(int paramInt)
  {
    Intent localIntent1 = new Intent();
    localIntent1.setAction("end_spine_text_search");
    localIntent1.putExtra("br_spine_index", paramInt);
    sendBroadcast(localIntent1);
    if ((!AppConfig2.syncEnabled) || (SyncRegistry.statusSyncer == null)) {
      return;
    }
    addSearchResults(paramInt);
  }
  /**
   * Marks only the active view as showing and the other two as not showing, based on
   * activeWebViewIndex.
   */
  private void showActiveWebView(int paramInt)
  {
    if (this.activeWebViewIndex == 0)
    {
      this.centerWebView.setShowingWebview(false);
      this.rightWebView.setShowingWebview(false);
      this.leftWebView.setShowingWebview(true);
      return;
    }
    if (this.activeWebViewIndex == 1)
    {
      this.leftWebView.setShowingWebview(false);
      this.rightWebView.setShowingWebview(false);
      this.centerWebView.setShowingWebview(true);
      return;
    }
    if (this.activeWebViewIndex == 2)
    {
      this.leftWebView.setShowingWebview(false);
      this.centerWebView.setShowingWebview(false);
      this.rightWebView.setShowingWebview(true);
    }
  }
  /**
   * Finds the spine whose book page range holds the page, using (distancePage, distancePage +
   * totalPage]. E.g. distancePage 50 and totalPage 10 cover pages 51 to 60. It returns -1 when no
   * spine matches.
   */
  private int findPageIndexForSpine(int paramInt)
  {
    int i = getActiveWebView().pageList.size();
    int j = 0;
    while (j < i)
    {
      SpineItem localSpinePage = (SpineItem)getActiveWebView().pageList.get(j);
      if ((localSpinePage.distancePage < paramInt) && (paramInt <= localSpinePage.distancePage + localSpinePage.totalPage)) {
        return j;
      }
      j++;
    }
    return -1;
  }
  /**
   * Moves cached search results for one spine into bookmarkList4 and sends each to the host as a
   * LabelPair. firstIndex is the result's index in the whole list. E.g. with maxHighlights 5, 4
   * stored and 3 new, one is added as index 4 and the search is then stopped.
   */
  private void addSearchResults(int paramInt)
  {
    if (SyncRegistry.statusSyncer == null) {
      return;
    }
    ArrayList localArrayList = new ArrayList();
    new ReaderCacheDao(this.context).loadSearchTexts(this.bookInfo, localArrayList, paramInt);
    int i = localArrayList.size();
    if (i > 0)
    {
      int j = this.bookmarkList4.size();
      for (int k = 0; k < i; k++)
      {
        // The check runs before each add, so the list never grows past maxHighlights and the stop
        // call happens at most once per batch.
        if (j >= this.maxHighlights)
        {
          this.searchWebView.stopSearch("");
          break;
        }
        this.bookmarkList4.add(localArrayList.get(k));
        LabelPair localLabelPair = new LabelPair();
        localLabelPair.firstIndex = j;
        localLabelPair.secondLabel = ((SearchResult)localArrayList.get(k)).fullTextInRange;
        localLabelPair.firstLabel = ((SearchResult)localArrayList.get(k)).tocText;
        localLabelPair.secondIndex = ((SearchResult)localArrayList.get(k)).page;
        SyncRegistry.statusSyncer.attachListener(localLabelPair);
        j++;
      }
    }
    // The temporary list is cleared after use; the added SearchResult objects stay referenced from
    // bookmarkList4.
    localArrayList.clear();
  }
  /**
   * Follows an in-book link. A non-negative spine index jumps to that spine's named anchor with
   * load stage 3, flipping in place when the spine is already shown. A negative index means the
   * target is not a spine item. Images then open in ImagePopup, other files in EPubViewerPopup for
   * request 300.
   */
  private void navigateToLink(int paramInt1, String paramString1, String paramString2, String paramString3)
  {
    if (paramInt1 >= 0)
    {
      // The page label is cleared before the jump and filled again when the new page reports.
      this.pageLabel.setText("");
      int j = getActiveWebView().getSpineIndex();
      int k = getActiveWebView().getSpinePage();
      this.anchorText = paramString3;
      this.bookInfo.spineIndex = paramInt1;
      this.bookInfo.page = 1;
      this.loadStage = 3;
      // The departure place goes into history and recording is armed before bookInfo is used for
      // the jump.
      resetSpineState();
      if (j == this.bookInfo.spineIndex) {
        getActiveWebView().flipToPage(1, k, this.anchorText, false, 0);
      } else {
        loadPageByState();
      }
    }
    else
    {
      if (FileUtil.isImageFile(paramString1))
      {
        loadResource(paramString1, getActiveWebView().currentSpineIndex);
      } else {

        BookInfo localSpineItem = ReaderUtil.cloneBookInfo(getActiveWebView().getSpineSettings());
        // Pages with no recognised language are treated as English. The font type is switched to
        // the first id of the page language when it differs.
        FontLangType localObject = FontLangType.fromCode(getActiveWebView().getLanguageInHtml());
        if (localObject == FontLangType.UNKNOWN) {
          localObject = FontLangType.EN;
        }
        if (localObject != FontLangType.fromId(localSpineItem.fontType)) {
          localSpineItem.fontType = localObject.minId;
        }
        Intent localIntent = new Intent(this.context, EPubViewerPopup.class);
        localIntent.putExtra("intent_now_settings", localSpineItem);
        localIntent.putExtra("intent_opf_dir", getActiveWebView().getSpineOpfDir());
        localIntent.putExtra("intent_src_file", paramString2);
        localIntent.putExtra("intent_url", paramString1);
        startActivityForResult(localIntent, 300);
        overridePendingTransition(0, 0);
      }
      exitFullScreenMode();
    }
  }
  /**
   * Applies a host-supplied font: its fields are stored in the global reader flags with the keep
   * flag set, then a font family change is requested.
   */
  private void navigateToSpineSearch(int fontIndex, String arg1, String arg2, String arg3, String arg4, String arg5)
  {
    storeReaderSettings(true, fontIndex, arg1, arg2, arg3, arg4, arg5);
    // Font ids of the stored fonts are numbered from 900001 on
    this.bookInfo.fontType = (900000 + (fontIndex + 1));
    applySetting(SettingKey.FONT_FAMILY, this.bookInfo.fontType);
  }
  /**
   * Stores the load stage, then runs SpineLoaderThread as a daemon so it cannot keep the process
   * alive. Callers update bookData before calling.
   */
  void loadSpineAsync(int paramInt, boolean paramBoolean)
  {
    this.loadStage = paramInt;
    SpineLoaderThread localSpineLoaderThread = new SpineLoaderThread(this, paramBoolean);
    localSpineLoaderThread.setDaemon(true);
    localSpineLoaderThread.start();
  }
  /**
   * Jumps to a stored text range given in an intent, such as a search result. The page label is
   * set only for a positive page when the book total is known. The range becomes currentBookmark
   * with kind 2 and load stage 6, applied in place when the spine is already shown.
   */
  private void restoreFromIntent(Intent paramIntent)
  {
    exitFullScreenMode();
    int i = paramIntent.getIntExtra("intent_now_page", 0);
    if (i > 0)
    {
      int j = getActiveWebView().getBookTotalPage();
      if (j > 0) {
        this.pageLabel.setText(i + " / " + j);
      }
    }
    int k = getActiveWebView().getSpineIndex();
    this.bookInfo.spineIndex = paramIntent.getIntExtra("intent_now_spine_index", 0);
    this.currentBookmark = new AnnotationRecord();
    this.currentBookmark.anchorNodeId = paramIntent.getStringExtra("intent_anchornode_id");
    this.currentBookmark.anchorOffset = paramIntent.getIntExtra("intent_anchoroffset_value", 0);
    this.currentBookmark.focusNodeId = paramIntent.getStringExtra("intent_focusnode_id");
    this.currentBookmark.focusOffset = paramIntent.getIntExtra("intent_focusoffset_value", 0);
    this.currentBookmark.kind = 2;
    this.loadStage = 6;
    resetSpineState();
    if (k == this.bookInfo.spineIndex) {
      this.getActiveWebView().setCurrentPageInfo(this.currentBookmark);
    } else {
      loadPageByState();
    }
  }
  /**
   * Makes a view disappear 1.5 seconds after the latest call. The runnable object is created once
   * and reused for later calls.
   */
  void flashView(View paramView)
  {
    cancelPendingHide(paramView);
    if (this.hideRunnable == null) {
      this.hideRunnable = new HideViewRunnable(this);
    }
    this.isLoading = false;
    paramView.postDelayed(this.hideRunnable, 1500L);
  }
  // Parses the node's location path and moves to the position it points at
  private void handle(AnchorNode paramAnchorNode)
  {
    // Only a parsed path that points at a single place is followed; ranges are ignored.
    CfiParser parser = new CfiParser();
    if ((parser.parse(paramAnchorNode.href)) && (!parser.hasSpan))
    {
      // A path with a root part names another spine. Its file is resolved to a spine index and the
      // jump is dropped when no spine href matches.
      if (parser.hasRootPath)
      {
        int spineIndex = findSpineIndex(new ResourceResolver().resolveUri(parser.filePath, parser.rootNodes, this.bookInfo, this.context));
        if (spineIndex == -1) {
          return;
        }
        this.bookInfo.spineIndex = spineIndex;
        this.bookInfo.page = 1;
        this.loadStage = 8;
      }
      // Step indexes are joined with commas, with no comma after a terminal step. E.g. steps 4, 10
      // and 2, the last terminal, give "4,10,2".
      this.anchorIds = "";
      for (int i = 0; i < parser.pathNodes.size(); i++)
      {
        this.anchorIds = this.anchorIds + ((PathStep)parser.pathNodes.get(i)).index;
        if (!((PathStep)parser.pathNodes.get(i)).terminal) {
          this.anchorIds = this.anchorIds + ",";
        }
      }
      int last = parser.pathNodes.size() - 1;
      this.anchorOffsetA = ((PathStep)parser.pathNodes.get(last)).offset;
      this.anchorOffsetB = ((PathStep)parser.pathNodes.get(last)).temporalOffset;
      // The spatial part is kept only when both coordinates are set (not -1), as "x:y"; otherwise
      // it is emptied.
      if ((((PathStep)parser.pathNodes.get(last)).spatialX != -1)
          && (((PathStep)parser.pathNodes.get(last)).spatialY != -1)) {
        this.focusIds = ((PathStep)parser.pathNodes.get(last)).spatialX + ":" + ((PathStep)parser.pathNodes.get(last)).spatialY;
      } else {
        this.focusIds = "";
      }
      // In the same spine the view only stores the position; otherwise the spine is loaded with
      // the stage set above.
      if (getActiveWebView().getSpineIndex() == this.bookInfo.spineIndex) {
        getActiveWebView().storeCfiPosition(this.anchorIds, this.anchorOffsetA, this.anchorOffsetB, this.focusIds, 0);
      } else {
        loadPageByState();
      }
    }
  }
  /**
   * Opens the footnote popup for a noteref link, unless one is already showing. Drag mode is set
   * on the active view so page touches are held while the popup is open. The selectionHelper
   * reports the popup's dismissal back here.
   */
  private void startTextSelection(AnchorNode paramAnchorNode, String paramString1, String paramString2)
  {
    if ((this.annotationPanel != null) && (this.annotationPanel.isShowing())) {
      return;
    }
    this.selectionHelper.setListener(this);
    this.annotationPanel = new FootnotePopup(this.context);
    this.annotationPanel.setDismissListener(this.selectionHelper);
    getActiveWebView().dragMode = true;
    exitFullScreenMode();
    getActiveWebView().setAnchorNodeSelected(paramAnchorNode);
    // Font changes are made on the value returned by copySettings, not on bookInfo itself.
    BookInfo baseSettings = ReaderUtil.cloneBookInfo(this.bookInfo);
    FontLangType type = FontLangType.fromCode(getActiveWebView().getLanguageInHtml());
    if (type == FontLangType.UNKNOWN) {
      type = FontLangType.EN;
    }
    if (type != FontLangType.fromId(baseSettings.fontType)) {
      baseSettings.fontType = type.minId;
    }
    this.annotationPanel.show(getActiveWebView(), 0, paramAnchorNode, getActiveWebView().getScale(), baseSettings,
        getActiveWebView().getSpineOpfDir(), paramString1, paramString2, this.context);
  }
  /**
   * Opens a history entry. NavPoint2 fields are reused: anchor holds the spine index, title and
   * level the start node and offset, href and index the end node and offset. The page label shows
   * position plus childCount when the book total is known. Load stage 7 applies the range, in
   * place when the spine is already shown.
   */
  private void restoreBookmark(NavPoint2 PageHistoryEntry)
  {
    int i = PageHistoryEntry.position + PageHistoryEntry.childCount;
    if (i > 0)
    {
      int j = getActiveWebView().getBookTotalPage();
      if (j > 0) {
        this.pageLabel.setText(i + " / " + j);
      }
    }
    int k = getActiveWebView().getSpineIndex();
    this.bookInfo.spineIndex = PageHistoryEntry.anchor;
    this.currentMemo = new AnnotationRecord();
    this.currentMemo.anchorNodeId = PageHistoryEntry.title;
    this.currentMemo.anchorOffset = PageHistoryEntry.level;
    this.currentMemo.focusNodeId = PageHistoryEntry.href;
    this.currentMemo.focusOffset = PageHistoryEntry.index;
    this.loadStage = 7;
    resetSpineState();
    if (k == this.bookInfo.spineIndex) {
      getActiveWebView().setPageInfoAndMode(this.currentMemo, 7);
    } else {
      loadPageByState();
    }
  }

    // Prepares the spine item before the given one in the spare web view.
    private void handle(BookInfo bookInfo) {
        // Nothing is prepared for an empty book or one made of a single spine with a single page.
        int spineSize = getActiveWebView().getSpineSize();
        int spineTotalPage = getActiveWebView().getSpineTotalPage();
        if (spineSize != 0 && (spineSize != 1 || spineTotalPage != 1)) {
            // An empty view loads the previous spine. For the first spine (index 0) nothing is
            // loaded.
            if (leftWebView2.pageList.size() == 0) {
                BookInfo newInfo = ReaderUtil.cloneBookInfo(bookInfo);
                if (bookInfo.spineIndex != 0) {
                    newInfo.spineIndex = bookInfo.spineIndex - 1;
                    newInfo.page = -121028;
                    leftWebView2.loadSpine(newInfo, 1);
                }
            } else {
                // An already used view is reopened only when it holds a spine other than the
                // previous one, so repeated calls for the same place do no work.
                int targetSpine = bookInfo.spineIndex;
                int previousSpine = targetSpine - 1;
                int spineIndex = leftWebView2.getSpineIndex();
                if (targetSpine != 0 && spineIndex != previousSpine) {
                    leftWebView2.displayMode = 1;
                    leftWebView2.pageState2.spineIndex = previousSpine;
                    leftWebView2.pageState2.page = -121028;
                    leftWebView2.openSpineItem(leftWebView2.pageState2.spineIndex);
                }
            }
        }
    }

    /**
     * Reports the player state and current music volume to the host's settings listener. Each
     * state sends its own fixed set of flags, and other states send nothing.
     */
    void handle(PlaybackState state) {
        if (SyncRegistry.documentSyncer != null) {
            int streamVolume = audioManager.getStreamVolume(3);
            if (state == PlaybackState.PLAYING) {
                SyncRegistry.documentSyncer.onAllSettingsChanged(true, false, true, true, true, streamVolume);
            } else if (state == PlaybackState.PAUSED) {
                SyncRegistry.documentSyncer.onAllSettingsChanged(false, true, true, false, false, streamVolume);
            } else if (state == PlaybackState.STOPPED) {
                SyncRegistry.documentSyncer.onAllSettingsChanged(false, true, false, false, false, streamVolume);
            }
        }
    }

    /**
     * Writes the font choice into process-wide static flags read by other reader code. Values stay
     * set after this activity is gone.
     */
    private void storeReaderSettings(boolean keepScreenOn, int sortOrder,
                                     String bookId, String bookPath, String coverPath,
                                     String authorName, String bookFormat) {
        AppConfig.keepScreenOn = keepScreenOn;
        ReaderFlags.sortOrder = sortOrder;
        ReaderFlags.bookId = bookId;
        ReaderFlags.bookPath = bookPath;
        ReaderFlags.coverPath = coverPath;
        ReaderFlags.authorName = authorName;
        ReaderFlags.bookFormat = bookFormat;
    }

    /**
     * Leaves the reader. Media overlay playback is stopped first. With resetState, the views are
     * made inactive, font loading stops and dialogs close. With notifySync in sync mode, the
     * stored position is sent to the host, the internal EPUB provider is closed for callback
     * sources and the host layout is refreshed. Both setResult and finishRequested are set before
     * finish so onDestroy runs its cleanup.
     */
    private void exitReader(boolean resetState, boolean keepLogin, boolean notifySync) {
        if (AppConfig.mediaServerEnabled) {
            MediaServer.getInstance().setVerbose(true);
        }

        if (autoTurnEnabled) {
            if ((mediaActive) && (mediaController != null)) {
                mediaController.stop(false);
                mediaController = null;
            }
        }

        if (resetState) {
            pageWebView.active = false;
            canNavigate = false;
            searchWebView.searchEnabled = false;
            scrollEnabled = false;
            fontPanel.stopFontLoadAndHide();

            if (!keepLogin) {
                // With keepLogin false, the saved continue-reading book id is cleared.
                PreferenceStore.setContinueBookId(context, "");
            }

            dismissDialogs();
        }
        setResult(-1, new Intent());
        if (AppConfig2.syncEnabled && notifySync) {
            if (ReaderState.isNightMode && SyncRegistry.syncTarget != null) {
                // The position is read back from the stored book record, while the spine index
                // comes from the active view.
                BookInfo bookInfo = bookLoader.parseBookKey(bookId);
                String record = AnnotationCodec.formatAnnotationRecord(AnnotationCodec.noteKind, getActiveWebView().pageState2.spineIndex, bookInfo.anchorNodeId, bookInfo.anchorOffsetValue, bookInfo.focusNodeId, bookInfo.focusOffsetValue, bookInfo.col3);
                SyncRegistry.syncTarget.notifyObservers(record);
            }

            if ((AppConfig2.resourceLoader == ResourceLoader.EPUB_CALLBACK) || (AppConfig2.resourceLoader == ResourceLoader.FILE_CALLBACK)) {
                InternalEPubDataProvider.getInstance().close();
            }

            if (SyncRegistry.settingSyncer != null) {
                SyncRegistry.settingSyncer.refreshLayout();
            }
        }

        finishRequested = true;
        finish();
    }

    /**
     * True when at least one activity is found for the intent with the default-only match flag.
     */
    private boolean canHandleIntent(Context context, Intent intent) {
        PackageManager manager = context.getPackageManager();
        List list = manager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);

        if (list.size() > 0) {
            return true;
        }

        return false;
    }

    /**
     * Opens the media overlay menu with the current and maximum music volume, the skip-page-breaks
     * flag and the player state. The active view is put in drag mode and refreshed while the menu
     * is shown. bookInfo and the cached copy are reset from the view's spine settings, and the
     * menu is coloured for the current background.
     */
    private void initPageTurner() {
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        sessionTracker.setTarget(this);
        contextMenu = new MediaOverlayMenu(
                1, context, maxVolume,
                streamVolume, ttsEnabled, mediaState);
        contextMenu.setController(sessionTracker);
        getActiveWebView().dragMode = true;
        getActiveWebView().scheduleRefresh();
        // Both infos are cloned separately, so later edits to bookInfo do not touch
        // cachedBookInfo. resetPageCounters compares the two to detect a change.
        bookInfo = ReaderUtil.cloneBookInfo(getActiveWebView().getSpineSettings());
        cachedBookInfo = ReaderUtil.cloneBookInfo(getActiveWebView().getSpineSettings());

        int themeColor = DeviceUtils.getThemeColor(context, PreferenceStore.getBookBackground(context));
        contextMenu.showAt(settingsPanel, bookInfo, themeColor);
    }

    /**
     * Hides the page move toolbar, then starts text-to-speech in the TTS view for the current
     * spine item. That item is the entry of pageList at the active view's spine index, using the
     * latest CSS index countC - 1.
     */
    private void applyReflowSettings() {
        hideToolbar();
        BookInfo bookInfo = ReaderUtil.cloneBookInfo(this.bookInfo);
        ReflowWebView view = getActiveWebView();
        ttsWebView.setContent(bookInfo, (SpineItem) view.pageList.get(view.getSpineIndex()), countC - 1);
    }

    final void refreshStateC() {
        refreshStateC();
    }

    final void refreshStateD() {
        refreshStateD();
    }

    final void refreshStateE() {
        refreshStateE();
    }

    /**
     * Creates a bookmark for the current page unless media overlay plays. Outside sync mode the
     * bookmark-on menu must also be hidden. Pages marked reflowFlag only get a toast. The close
     * icon stops taking clicks until setCloseIconVisible(true) runs.
     */
    private void onBookmarkButtonClicked() {
        if ((!autoTurnEnabled || !mediaActive) && (AppConfig2.syncEnabled || bookMarkOnMenu.getVisibility() != 0)) {
            if (getActiveWebView().reflowFlag) {
                Alerts.showToast(context, R.string.msg_highlight_memo_bookmark_can_use_after_mathml_optimization);
            } else {
                closeIcon.setClickable(false);
                getActiveWebView().makeBookmarkRange(1, ReflowWebView.LAYOUT_SINGLE);
            }
        }
    }

    /**
     * When the bookmark-on menu is shown, it is hidden with animation and the active view's
     * pending highlights are flushed. On a reflowFlag page only a toast is shown.
     */
    private void hideNavigationPanel() {
        if (bookMarkOnMenu.getVisibility() == 0) {
            if (getActiveWebView().reflowFlag) {
                Alerts.showToast(context, R.string.msg_highlight_memo_bookmark_can_use_after_mathml_optimization);
            } else {
                hideBookmarkMenu(true);
                getActiveWebView().flushPendingHighlights();
            }
        }
    }

    /**
     * Goes back in history to bookmarkList[stateA], the target chosen by updatePageNavLabels. With
     * one entry it only reopens that entry. With more, the last entry moves to the forward list
     * before it is removed here. E.g. back [A, B, C] with stateA 1 leaves [A, B], pushes C forward
     * and opens B.
     */
    private void undoAnnotation() {
        int size = bookmarkList.size();
        if (size != 0) {
            // The target is read before the removal below, so the index chosen by
            // updatePageNavLabels still points at the right entry.
            NavPoint2 navPoint = (NavPoint2) bookmarkList.get(stateA);
            if (size == 1) {
                restoreBookmark(navPoint);
            } else if (size > 1) {
                if (bookmarkList2.size() > 0) {
                    // When the forward top already shows the same place it is replaced, not
                    // stacked, so one place never appears twice in a row.
                    if (!ReaderUtil.isSameReaderLocation((NavPoint2) bookmarkList2.get(bookmarkList2.size() - 1), (NavPoint2) bookmarkList.get(size - 1))) {
                        bookmarkList2.add(bookmarkList.get(size - 1));
                    } else {
                        bookmarkList2.set(bookmarkList2.size() - 1, ReaderUtil.copyNavPoint((NavPoint2) bookmarkList.get(size - 1)));
                    }
                } else {
                    bookmarkList2.add(bookmarkList.get(size - 1));
                }
                bookmarkList.remove(size - 1);
                restoreBookmark(navPoint);
            }
        }
    }

    /**
     * Goes forward to bookmarkList2[lastPageCount]. The forward top moves back onto the history
     * list before the target opens. Nothing happens when the forward list is empty.
     */
    private void redoAnnotation() {
        int size = bookmarkList2.size();
        if (size != 0) {
            NavPoint2 navPoint = (NavPoint2) bookmarkList2.get(lastPageCount);
            bookmarkList.add(bookmarkList2.get(size - 1));
            bookmarkList2.remove(size - 1);
            restoreBookmark(navPoint);
        }
    }

    /**
     * Toggles the close button of the full-screen video between visible (0) and invisible (4).
     */
    private void toggleIcon() {
        if (closeVideoFullScreenButton.getVisibility() == 0) {
            closeVideoFullScreenButton.setVisibility(4);
        } else {
            closeVideoFullScreenButton.setVisibility(0);
        }
    }

    private void closeOverlayIfShown() {
        if (menuLayout != null && menuLayout.getVisibility() == 0) {
            hideOverlayView();
        }
    }

    /**
     * Records the current place as a jump and arms recording of the arrival. recordPageHistory
     * resets scrollOffset to 0, so it is set to 1 again afterwards for the onPageSpanChanged call
     * that follows the load.
     */
    private void resetSpineState() {
        scrollOffset = 1;
        recordPageHistory(0);
        scrollOffset = 1;
    }

    final void resetPageCounters() {
        // Labels and both history lists are cleared only when the settings changed since
        // cachedBookInfo was captured. Identical settings keep the navigation history.
        if (!ReaderUtil.isSameBookInfo(cachedBookInfo, bookInfo)) {
            leftLabel.setVisibility(4);
            nextPageButton.setVisibility(4);
            bookmarkList.clear();
            bookmarkList2.clear();
        }
    }

    /**
     * Marks all three views' layout state visible, then records the place. loadCurrentPage uses
     * this when the book has no current spine to paginate.
     */
    final void markPagesDirty() {
        leftWebView.layoutState.visible = "Y";
        centerWebView.layoutState.visible = "Y";
        rightWebView.layoutState.visible = "Y";
        resetSpineState();
    }

    /**
     * Leaves menu mode. If a TTS panel, media menu or font panel is open, nothing at all changes.
     * Otherwise the menus, toolbar, settings panel, brightness and orientation controls are
     * hidden, flagM is cleared and immersive mode returns. In sync mode with a note syncer and
     * open menus, only the host menu is hidden.
     */
    final void exitFullScreenMode() {
        if (!AppConfig2.syncEnabled || SyncRegistry.noteSyncer == null || !flagM) {
            if ((popupDialog == null || !popupDialog.isShowing()) &&
                    (contextMenu == null || !contextMenu.isShowing()) && !fontPanel.isPanelShowing()) {
                if (flagM) {
                    setSystemBarsHidden(false);
                    animateAdjustMenu(false);
                    hideToolbar();
                    if (bookMarkOnMenu.getVisibility() == 0) {
                        // If the bookmark-on menu was open it is closed and the close icon comes
                        // back with it; otherwise the close icon is shown here.
                        hideBookmarkMenu(false);
                    } else {
                        setCloseIconVisible(true);
                    }
                    settingsPanel.setVisibility(8);
                    if (brightnessContainer.getVisibility() == 0) {
                        brightnessContainer.setVisibility(8);
                    }
                    if (orientationLockCheckBox.getVisibility() == 0) {
                        orientationLockCheckBox.setVisibility(4);
                    }
                    flagM = false;
                }
                DeviceUtils.setImmersiveMode(getWindow(), true);
            }
        } else {
            setSystemBarsHidden(false);
            DeviceUtils.setImmersiveMode(getWindow(), true);
            SyncRegistry.noteSyncer.setVisible(false);
            flagM = false;
        }
    }

    /**
     * Toggles menu mode: opens the settings menu with the toolbar allowed, or closes it.
     */
    private void onBackPressedAction() {
        if (!flagM) {
            showSettingsMenu(true);
        } else {
            exitFullScreenMode();
        }
    }

    /**
     * Shows the page move toolbar and its seek bar with the same animation, only when the toolbar
     * is gone (8).
     */
    private void showToolbar() {
        if (fontLayout.getVisibility() == 8) {
            Animation fontAnimation = AnimationUtils.loadAnimation(context, R.anim.pump_top);
            fontLayout.startAnimation(fontAnimation);
            fontLayout.setVisibility(0);
            Animation layoutAnimation = AnimationUtils.loadAnimation(context, R.anim.pump_top);
            moveSeekBarContainer.startAnimation(layoutAnimation);
            moveSeekBarContainer.setVisibility(0);
        }
    }

    private void hideToolbar() {
        if (fontLayout.getVisibility() == 0) {
            fontLayout.setVisibility(8);
            moveSeekBarContainer.setVisibility(8);
        }
    }

    /**
     * Puts the full-screen custom view into menuLayout and keeps the close button hidden until the
     * layer is tapped. customView must be set and not already inside another parent.
     */
    private void showOverlayView() {
        menuLayout.setVisibility(0);
        closeVideoFullScreenButton.setVisibility(4);
        menuLayout.addView(customView);
    }

    /**
     * Takes the custom view out, hides the layer and tells the active view to end its custom view.
     */
    private void hideOverlayView() {
        menuLayout.removeView(customView);
        menuLayout.setVisibility(8);
        getActiveWebView().hideCustomView();
    }

    /**
     * Like hideOverlayView, but errors from removeView are ignored and the active view is not
     * told.
     */
    private void removeOverlayView() {
        if (menuLayout.getVisibility() == 0) {
            try {
                menuLayout.removeView(customView);
            } catch (Exception ignored) {
            }
            menuLayout.setVisibility(8);
        }
    }

    /**
     * The && operators bind tighter than ||, so without pagesLoaded all three views must exist and
     * be page-ready.
     */
    final boolean isPagesLoaded() {
        return pagesLoaded || leftWebView != null && centerWebView != null && rightWebView != null && leftWebView.isPageReady && centerWebView.isPageReady && rightWebView.isPageReady;
    }

    /**
     * Applies highlight deletions to all views. The active view prunes with true and the other two
     * with false, then all three drop deleted highlights. Called after annotation lists change.
     */
    private void updatePageStates() {
        getActiveWebView().pruneHighlights(true);
        if (activeWebViewIndex == 0) {
            centerWebView.pruneHighlights(false);
            rightWebView.pruneHighlights(false);
        } else if (activeWebViewIndex == 1) {
            rightWebView.pruneHighlights(false);
            leftWebView.pruneHighlights(false);
        } else if (activeWebViewIndex == 2) {
            leftWebView.pruneHighlights(false);
            centerWebView.pruneHighlights(false);
        }

        getActiveWebView().removeDeletedHighlights();
        if (activeWebViewIndex == 0) {
            centerWebView.removeDeletedHighlights();
            rightWebView.removeDeletedHighlights();
        } else if (activeWebViewIndex == 1) {
            rightWebView.removeDeletedHighlights();
            leftWebView.removeDeletedHighlights();
        } else if (activeWebViewIndex == 2) {
            leftWebView.removeDeletedHighlights();
            centerWebView.removeDeletedHighlights();
        }
    }

    /**
     * Colours the bottom bar for the background setting and picks white or black label colours.
     * Background 2, which getThemeColor maps to BLACK, uses the white set. The layer paint is
     * updated last.
     */
    private void applyTheme() {
        int backgroundColor = DeviceUtils.getThemeColor(context, PreferenceStore.getBookBackground(context));
        bottomBar.setBackgroundColor(backgroundColor);
        if (PreferenceStore.getBookBackground(context) == 2) {
            pageLabel.setTextColor(context.getResources().getColor(R.color.page_display_white));
            leftLabel.setTextColor(context.getResources().getColor(R.color.return_page_display_white));
            nextPageButton.setTextColor(context.getResources().getColor(R.color.return_page_display_white));
        } else {
            pageLabel.setTextColor(context.getResources().getColor(R.color.page_display_black));
            leftLabel.setTextColor(context.getResources().getColor(R.color.return_page_display_black));
            nextPageButton.setTextColor(context.getResources().getColor(R.color.return_page_display_black));
        }
        updateLayerType();
    }

    /**
     * Hides the active view together with the other two.
     */
    private void hidePages() {
        hideSpinePages();
        getActiveWebView().setVisible(false);
    }

    private void hideSpinePages() {
        if (activeWebViewIndex == 0) {
            centerWebView.setVisible(false);
            rightWebView.setVisible(false);
        } else if (activeWebViewIndex == 1) {
            rightWebView.setVisible(false);
            leftWebView.setVisible(false);
        } else if (activeWebViewIndex == 2) {
            leftWebView.setVisible(false);
            centerWebView.setVisible(false);
        }
    }

    // The current anchor is stored as "path;index;id;rank".
    private void loadSpineSettings() {
        // An empty anchor leaves bookInfo unchanged. Otherwise the anchor needs at least four
        // parts with numeric second and fourth parts, or split indexing and parseInt throw.
        if (!getActiveWebView().currentAnchor.equals("")) {
            // E.g. "/4/2;12;/4/10;3" gives anchor node "/4/2" at offset 12 and focus node "/4/10"
            // at offset 3.
            String[] parts = getActiveWebView().currentAnchor.split(";");
            bookInfo.anchorNodeId = parts[0];
            bookInfo.anchorOffsetValue = Integer.parseInt(parts[1]);
            bookInfo.focusNodeId = parts[2];
            bookInfo.focusOffsetValue = Integer.parseInt(parts[3]);
        }
    }

    /**
     * Fills the launch fields. onCreate calls it before choosing a layout, because that choice
     * depends on epubFormat and bookData.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        // Missing string and parcelable extras come back null. Missing int extras fall back to the
        // defaults given. A missing source type sets AppConfig2.resourceLoader to null.
        bookId = intent.getStringExtra("intent_book_id");
        epubFormat = intent.getIntExtra("intent_epub_format", 1);
        anchorOffset = intent.getIntExtra("intent_status_bar_height", 0);
        bookData = (BookInfo) intent.getParcelableExtra("intent_reflow_settings_save");
        currentUrl = intent.getStringExtra("intent_reflow_settings_language");
        pendingLoad = (PendingLoad) intent.getParcelableExtra("intent_reflow_using_toc");
        calledFromShelf = intent.getIntExtra("called_from_bookshelf", 0);
        AppConfig2.resourceLoader = (ResourceLoader) intent.getSerializableExtra("intent_epub_source_type");
    }

    /**
     * Applies the entry or page picked on the page move seek bar, as set by navigateToEntryPage.
     * Media overlay playback stops first, and highlightMode stays on until the next page turn
     * clears it.
     */
    final void applySelectedEntry() {
        this.finishing = false;
        this.pageNaviDisplay.setVisibility(View.INVISIBLE);
        if (this.navigationEntries.size() != 0) {
            if (this.autoTurnEnabled) {
                if (this.mediaActive) {
                    this.mediaController.stop(false);
                }
            }
            this.highlightMode = true;
            // The mode is taken from the first entry alone; a value of "Y" means pageCountB is
            // used as an absolute book page instead of entryIndex and its anchor.
            if (((NavPoint) this.navigationEntries.get(0)).completeYn.equals("Y")) {
                int newSpine = -1;
                int newPage = 0;
                this.pageLabel.setText(this.pageNaviNumber.getText());
                newSpine = findPageIndexForSpine(this.pageCountB);
                // -1 means no spine holds pageCountB; bookInfo stays as it was and nothing is
                // loaded.
                if (newSpine != -1) {
                    int curSpine = getActiveWebView().getSpineIndex();
                    final int curPage = getActiveWebView().getSpinePage();
                    // Converts the book page to a page within that spine, e.g. pageCountB 57 in a
                    // spine whose startPage is 50 gives page 7.
                    newPage = this.pageCountB - ((SpineItem) getActiveWebView().pageList.get(newSpine)).distancePage;
                    bookInfo.spineIndex = newSpine;
                    bookInfo.page = newPage;
                    loadStage = 1;
                    resetSpineState();
                    if (curSpine == bookInfo.spineIndex) {
                        boolean isFromSearch = true;
                        getActiveWebView().flipToPage(newPage, curPage, "", isFromSearch, 0);
                    } else {
                        loadPageByState();
                    }
                }
            } else {
                // Not paginated: entryIndex picks a table-of-contents entry, and its spine and
                // fragment become the target, opening at page 1.
                int newPage = 0;
                int curSpine = getActiveWebView().getSpineIndex();
                int curPage = getActiveWebView().getSpinePage();
                this.anchorText = ((NavPoint) this.navigationEntries.get(this.entryIndex)).fragmentId;
                bookInfo.spineIndex = ((NavPoint) this.navigationEntries.get(this.entryIndex)).spineIndex;
                newPage = 1;
                bookInfo.page = newPage;
                resetSpineState();
                if (curSpine == bookInfo.spineIndex) {
                    if (this.anchorText.equals("")) {
                        boolean isFromSearch = true;
                        getActiveWebView().flipToPage(newPage, curPage, "", isFromSearch, 0);
                    } else {
                        getActiveWebView().flipToPage(newPage, curPage, this.anchorText, false, 0);
                    }
                } else {
                    // Same spine flips in place. Another spine loads with stage 1 for no fragment
                    // or stage 3 for a named anchor.
                    if (this.anchorText.equals("")) {
                        this.loadStage = 1;
                    } else {
                        this.loadStage = 3;
                    }
                    loadPageByState();
                }
            }
        }
    }

    /**
     * Finds or creates every widget, sets listeners and readies the web views. With
     * AppConfig2.syncEnabled the menu widgets are created in code and not added to the layout, so
     * later calls find non-null objects while the host draws its own menu. The reader body views
     * are always taken from the layout.
     */
    private void initViews() {
        getWindow().setFlags(512, 512);  //스크린 완전 풀 모드 적용
        // Hardware volume keys change the music stream, the stream that media overlay and
        // onPageIndexSet adjust.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if (AppConfig2.syncEnabled) {
            topBar = new LinearLayout(context);
            bookMarkOnAdjustMenu = new LinearLayout(context);

            settingsPanel = new LinearLayout(context);
            backIcon = new ImageView(context);
            listButton = new ImageView(context);
            mediaOverlayButton = new ImageView(context);
            fontIcon = new ImageView(context);
            ttsPauseButton = new ImageView(context);
            bookmarkIcon = new ImageView(context);
            memoIcon = new ImageView(context);
            searchIcon = new ImageView(context);
            closeIcon = new ImageView(context);
            bookMarkOnMenu = new LinearLayout(context);
            bookMarkOnButton = new LinearLayout(context);
            brightnessContainer = new LinearLayout(context);
            brightnessControl = new BrightnessControl(context);
            fontLayout = new LinearLayout(context);
            pageNaviDisplay = new LinearLayout(context);
            moveSeekBarContainer = new LinearLayout(context);
            orientationLockCheckBox = new CheckBox(context);
            currentPageText = new TextView(context);
            pageNaviNumber = new TextView(context);
            moveSeekBar = new VerticalSeekBar(context);
            menuLayout = new FrameLayout(context);
            closeVideoFullScreenButton = new ImageView(context);
            bottomMarginLayout = new LinearLayout(context);
            bottomMarginLayout2 = new LinearLayout(context);
            colorMenu = new LinearLayout(context);
            contentLayout = new LinearLayout(context);
            bottomBarLayout = new LinearLayout(context);
            rightMarginLayout4 = new LinearLayout(context);
        } else {
            topBar = (LinearLayout) findViewById(R.id.adjust_top_pannel_menu);
            bookMarkOnAdjustMenu = (LinearLayout) findViewById(R.id.adjust_book_mark_on);

            settingsPanel = (LinearLayout) findViewById(R.id.top_pannel_menu);
            backIcon = (ImageView) findViewById(R.id.top_menu_home);
            listButton = (ImageView) findViewById(R.id.top_menu_list);
            mediaOverlayButton = (ImageView) findViewById(R.id.top_menu_media_overlay);
            fontIcon = (ImageView) findViewById(R.id.top_menu_tts_start_or_stop);
            ttsPauseButton = (ImageView) findViewById(R.id.top_menu_tts_pause_or_resume);
            bookmarkIcon = (ImageView) findViewById(R.id.top_menu_tts_panel);
            memoIcon = (ImageView) findViewById(R.id.top_menu_option);
            searchIcon = (ImageView) findViewById(R.id.top_menu_search);
            closeIcon = (ImageView) findViewById(R.id.top_menu_book_mark_off);
            bookMarkOnMenu = (LinearLayout) findViewById(R.id.top_book_mark_on_menu);
            bookMarkOnButton = (LinearLayout) findViewById(R.id.top_menu_book_mark_on);
            brightnessContainer = (LinearLayout) findViewById(R.id.brightness_control_container);
            brightnessControl = (BrightnessControl) findViewById(R.id.brightness_control);
            fontLayout = (LinearLayout) findViewById(R.id.page_move_menu);
            pageNaviDisplay = (LinearLayout) findViewById(R.id.page_navi_display);
            moveSeekBarContainer = (LinearLayout) findViewById(R.id.move_seekbar_control_container);
            orientationLockCheckBox = (CheckBox) findViewById(R.id.orientation_lock);
            currentPageText = (TextView) findViewById(R.id.page_navi_text);
            pageNaviNumber = (TextView) findViewById(R.id.page_navi_page_number);
            moveSeekBar = (VerticalSeekBar) findViewById(R.id.move_seekbar);
            menuLayout = (FrameLayout) findViewById(R.id.video_full_screen);
            closeVideoFullScreenButton = (ImageView) findViewById(R.id.close_video_full_screen);
            bottomMarginLayout = (LinearLayout) findViewById(R.id.immersive_mode_bottom_margin);
            bottomMarginLayout2 = (LinearLayout) findViewById(R.id.immersive_mode_bottom_margin2);
            colorMenu = (LinearLayout) findViewById(R.id.immersive_mode_right_margin);
            contentLayout = (LinearLayout) findViewById(R.id.immersive_mode_right_margin2);
            bottomBarLayout = (LinearLayout) findViewById(R.id.immersive_mode_right_margin3);
            rightMarginLayout4 = (LinearLayout) findViewById(R.id.immersive_mode_right_margin4);
        }

        bottomBar = (LinearLayout) findViewById(R.id.contents_layout);
        leftPanel = (FrameLayout) findViewById(R.id.contents_layout_for_webview);
        ttsHighlightView = (EPubTtsHighlightView) findViewById(R.id.tts_highlight_view);
        contentsFrame = (FrameLayout) findViewById(R.id.contents_framelayout);

        // Devices of one brand skip the low-profile system UI and its visibility listener;
        // setSystemBarsHidden makes the same check.
        if (Build.BRAND.equals("Jide") == false) {
            bottomBar.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            bottomBar.setOnSystemUiVisibilityChangeListener(new ImmersiveListener(this));
        }

        backIcon.setOnClickListener(this);
        listButton.setOnClickListener(this);
        pageLabel = (TextView) findViewById(R.id.display_page_number);
        leftLabel = (TextView) findViewById(R.id.return_prev_page);
        leftLabel.setText("");
        leftLabel.setVisibility(View.INVISIBLE);
        leftLabel.setOnClickListener(this);
        nextPageButton = (TextView) findViewById(R.id.return_next_page);
        nextPageButton.setText("");
        nextPageButton.setVisibility(View.INVISIBLE);
        nextPageButton.setOnClickListener(this);
        mediaOverlayButton.setOnClickListener(this);
        fontIcon.setOnClickListener(this);
        ttsPauseButton.setOnClickListener(this);
        bookmarkIcon.setOnClickListener(this);
        memoIcon.setOnClickListener(this);
        searchIcon.setOnClickListener(this);
        closeIcon.setOnClickListener(this);
        bookMarkOnButton.setOnClickListener(this);
        brightnessControl.setOnBrightnessChangeListener(new PanelDragListener(this));

        // Brightness control is removed from the layout when ReaderState.isTextSelected is set.
        if (ReaderState.isTextSelected)
            brightnessControl.setVisibility(View.GONE);

        orientationLockCheckBox.setOnClickListener(this);
        currentPageText.setText("");
        pageNaviNumber.setText("");
        moveSeekBar.setOnSeekBarChangeListener(new SimpleSeekListener(this));

        // All web views share one delegate, through which their events reach this activity.
        ReflowControllerImpl reflowController = new ReflowControllerImpl(ReflowBookScrollPage.this);

        searchWebView = (SearchWebView) findViewById(R.id.search_webview);
        searchWebView.setWebViewDelegate(reflowController);
        searchWebView.setVisible(false);

        pageWebView = (PageWebView) findViewById(R.id.page_webview);
        pageWebView.setWebViewDelegate(reflowController);
        pageWebView.setVisible(false);

        ttsWebView = (EPubTtsWebView) findViewById(R.id.tts_webview);
        ttsWebView.setWebViewDelegate(reflowController);
        ttsWebView.setVisible(false);

        // 리플로우 웹뷰 3개 초기화
        boolean einkEnabled = PreferenceStore.isEinkMode(context);
        
        leftWebView = (ReflowWebView) findViewById(R.id.reflow_webview_0);
        leftWebView.setWebViewDelegate(reflowController);
        leftWebView.setVisible(false);
        // E-ink mode hides vertical scroll bars on the three reading views.
        leftWebView.setVerticalScrollBarEnabled(!einkEnabled);
        leftWebView.setHorizontalScrollBarEnabled(false);
        leftWebView.setScrollbarFadingEnabled(true);
        leftWebView.viewName = "reflow_webview_0";

        centerWebView = (ReflowWebView) findViewById(R.id.reflow_webview_1);
        centerWebView.setWebViewDelegate(reflowController);
        centerWebView.setVisible(false);
        centerWebView.setVerticalScrollBarEnabled(!einkEnabled);
        centerWebView.setHorizontalScrollBarEnabled(false);
        centerWebView.setScrollbarFadingEnabled(true);
        centerWebView.viewName = "reflow_webview_1";

        rightWebView = (ReflowWebView) findViewById(R.id.reflow_webview_2);
        rightWebView.setWebViewDelegate(reflowController);
        rightWebView.setVisible(false);
        rightWebView.setVerticalScrollBarEnabled(!einkEnabled);
        rightWebView.setHorizontalScrollBarEnabled(false);
        rightWebView.setScrollbarFadingEnabled(true);
        rightWebView.viewName = "reflow_webview_2";

        // contentsFrame을 각 웹뷰에 전달
        leftWebView.set_contents_framelayout(contentsFrame);
        centerWebView.set_contents_framelayout(contentsFrame);
        rightWebView.set_contents_framelayout(contentsFrame);

        menuLayout.setVisibility(View.GONE);
        menuLayout.setOnClickListener(this);
        closeVideoFullScreenButton.setOnClickListener(this);

        // Only the active view (index 2 at start) is marked as showing; the others stay hidden
        // until loaded.
        showActiveWebView(activeWebViewIndex);

        // Set current orientation lock
        int orientationLock = PreferenceStore.getScreenOrientationLock(context);
        // A saved lock of -1 leaves orientation free and unchecks the box; any other value locks
        // the screen and checks it.
        highlightIndex = orientationLock;
        setRequestedOrientation(orientationLock);
        if (orientationLock == -1) {
            orientationLockCheckBox.setChecked(false);
        } else {
            orientationLockCheckBox.setChecked(true);
        }

        FrameLayout containerLayout = (FrameLayout) findViewById(R.id.contents_layout_for_webview);       // 문서를 보여주는 레이어
        // The watermark depends on the native library type value.
        DevBuildNotice.addDevWatermark(jniCheckLibType(), this, containerLayout);
    }

    /**
     * Prepares the book state before any page loads. It registers the broadcast receiver, picks
     * the book source and builds bookInfo from bookData or the stored record. In sync mode it
     * applies a shared start position and the host font. It then records the old orientation and
     * spread, sets the current ones and lays out the three views with default spine indexes 0, 1
     * and 2.
     */
    private void initializeBook() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("page");
        filter.addAction("start_text_search");
        filter.addAction("refresh_authoring_book");
        filter.addAction("spine_pagenation_completed");
        filter.addAction("pagenation_completed");
        filter.addAction("pagenation_mathml_changed");
        registerReceiver(screenReceiver, filter);
        this.loadStage = 1;

        switch (2) {
            case 1:
                this.bookLoader = new BookDao(context);
                break;
            case 2:
                this.bookLoader = new BookStore(context);
                break;
            default:
                break;
        }

        // With no bookData the stored record is parsed and snapshotted; otherwise a copy of the
        // passed bookData is used.
        if (this.bookData == null) {
            this.bookInfo = this.bookLoader.parseBookKey(this.bookId);
            this.bookData = ReaderUtil.cloneBookInfo(this.bookInfo);
        } else {
            this.bookInfo = ReaderUtil.cloneBookInfo(this.bookData);
        }

        if (AppConfig2.syncEnabled && ReaderState.isNightMode) {
            // A shared position from the host becomes a range load (page -99) and is reset, so it
            // applies once.
            if (ReaderGlobals.sharedReaderData.spineIndex != -1) {
                this.bookInfo.page = -99;
                this.bookInfo.spineIndex = ReaderGlobals.sharedReaderData.spineIndex;
                this.bookInfo.anchorNodeId = ReaderGlobals.sharedReaderData.startPath;
                this.bookInfo.anchorOffsetValue = ReaderGlobals.sharedReaderData.startOffset;
                this.bookInfo.focusNodeId = ReaderGlobals.sharedReaderData.endPath;
                this.bookInfo.focusOffsetValue = ReaderGlobals.sharedReaderData.endOffset;
                this.bookInfo.col3 = ReaderGlobals.sharedReaderData.anchor;
                ReaderGlobals.sharedReaderData.reset();
            }
        }
        if (AppConfig2.syncEnabled && ReaderState.isNightMode) {
            // Font type 900000 means the default font. Other values count host fonts from 900001.
            // E.g. 900003 selects host font index 2.
            if (this.bookInfo.fontType == 900000) {
                storeReaderSettings(false, -1, "", "", "", "", "");
            } else {
                int index = this.bookInfo.fontType - 900001;
                storeReaderSettings(true, index,
                        ((FontInfo) ReaderSession.getPageSettings().fonts.pageList.get(index)).name,
                        ((FontInfo) ReaderSession.getPageSettings().fonts.pageList.get(index)).file,
                        ((FontInfo) ReaderSession.getPageSettings().fonts.pageList.get(index)).path,
                        ((FontInfo) ReaderSession.getPageSettings().fonts.pageList.get(index)).format,
                        ((FontInfo) ReaderSession.getPageSettings().fonts.pageList.get(index)).language);
            }
            // Line height is copied into ReaderGlobals.mIndex, the value getLineSpacing reports.
            ReaderGlobals.mIndex = this.bookInfo.lineHeight;
        }
        this.highlightManager = new SelectionHandleOverlay(context, this.contentsFrame, this.bookInfo.epubFormat);
        refreshFontSize(0);
        this.loadStep = 0;

        // The previous orientation and spread are saved first, because prepareNextPage compares
        // them with the current device orientation.
        lastOrientation = this.bookInfo.screenOrientation;
        lastPhase = this.bookInfo.pageSpread;
        if (DeviceUtils.getOrientationBySize(context) == Configuration.ORIENTATION_PORTRAIT) {
            this.bookInfo.screenOrientation = Configuration.ORIENTATION_PORTRAIT;
            this.bookInfo.pageSpread = 3;
        } else {
            this.bookInfo.screenOrientation = Configuration.ORIENTATION_LANDSCAPE;
            this.bookInfo.pageSpread = 3;
        }

        this.bookTitle = this.bookInfo.title;
        this.bookAuthor = this.bookInfo.creator;
        applyTheme();

        // 웹뷰에 positionList 설정
        leftWebView.applyPageLayout(this.bookInfo.epubFormat);
        centerWebView.applyPageLayout(this.bookInfo.epubFormat);
        rightWebView.applyPageLayout(this.bookInfo.epubFormat);

        PreferenceStore.setEpubAuthoringBookId(context, bookId);

        // 기본 스파인 인덱스 설정 (0, 1, 2) - loadPositionList 후에 설정
        leftWebView.currentSpineIndex = 0;
        centerWebView.currentSpineIndex = 1;
        rightWebView.currentSpineIndex = 2;

        leftWebView.lastSpineIndex = anchorOffset;
        centerWebView.lastSpineIndex = anchorOffset;
        rightWebView.lastSpineIndex = anchorOffset;

        BookImporter opubHelper = new BookImporter(context);
        // The list is cleared before loading so a second call does not keep stale entries.
        this.encryptionList.clear();
        opubHelper.loadPageList(this.encryptionList, this.bookInfo);
    }

    /**
     * Closes the video layer, and leaves the reader entirely when the screen is off.
     */
    private void reloadBookView() {
        this.closeOverlayIfShown();
        if (!DeviceUtils.isScreenOn(context)) {
            exitReader(true, true, true);
        }
    }

    /**
     * Returns null for any index other than 0, 1 or 2; callers dereference the result without
     * checking.
     */
    final ReflowWebView getActiveWebView() {
        return activeWebViewIndex == 0 ? leftWebView : (activeWebViewIndex == 1 ? centerWebView : (activeWebViewIndex == 2 ? rightWebView : null));
    }

    /**
     * Leaves the reader from the home button. If pagination or a spine change is running, the exit
     * is deferred: pageWebView is told to stop and call back, and refreshPending is armed.
     * Otherwise all views get the hide message and the reader closes with sync notification.
     */
    final void refreshWebViews() {
        if (pageWebView.pendingQueueActive || getActiveWebView().pendingSpineChange) {
            // refreshPending stops a second call from resetting the done flags while a refresh
            // is already running.
            if (!this.refreshPending) {
                pageWebView.loadPending = true;
                pageWebView.callbackHandler = this.eventHandler;
                if (getActiveWebView().pendingSpineChange) {
                    getActiveWebView().sendHideMessage();
                    getActiveWebView().sendShowMessage();
                }
                this.backPending = false;
                this.refreshPending = true;
                this.loadPending = false;
                this.resetPending = false;
            }
        } else {
            leftWebView.sendHideMessage();
            centerWebView.sendHideMessage();
            rightWebView.sendHideMessage();
            exitReader(true, false, true);
        }
    }

    /**
     * Jumps to a spine and page inside it. The label shows the given text over the book total when
     * that total is known. In the same spine the view flips in place; otherwise the spine loads
     * with stage 1.
     */
    private void showPageAt(final int spineIndex, final int pageNumber, final String pageText) {
        int _pageCount = getActiveWebView().getBookTotalPage();
        if (_pageCount > 0) {
            this.pageLabel.setText(pageText + " / " + _pageCount);
        }
        int _curSpine = getActiveWebView().getSpineIndex();
        int _curPage = getActiveWebView().getSpinePage();
        bookInfo.spineIndex = spineIndex;
        bookInfo.page = pageNumber;

        loadStage = 1;
        resetSpineState();
        if (_curSpine == bookInfo.spineIndex) {
            getActiveWebView().flipToPage(pageNumber, _curPage, "", true, 0);
        } else {
            loadPageByState();
        }
    }

    /**
     * Runs a numeric command with an optional string argument. Every command first leaves full
     * screen, resets the three views, ends drag mode and clears their caches, even when the
     * command then does nothing.
     */
    void dispatchCommand(int command, String arg)
    {
        List taskInfo;

        exitFullScreenMode();
        leftWebView.resetState();
        centerWebView.resetState();
        rightWebView.resetState();
        readingMode = 2;
        getActiveWebView().dragMode = false;
        getActiveWebView().pageTurnPending = false;
        leftWebView.clearCache(true);
        centerWebView.clearCache(true);
        rightWebView.clearCache(true);
        if (command == 10)
        {
            // close the first open popup screen of the reader, then leave the reader
            taskInfo = ((ActivityManager)getSystemService(ACTIVITY_SERVICE)).getRunningTasks(10);
            for (int i = 0; i < taskInfo.size(); i++) {
                String className = ((ActivityManager.RunningTaskInfo)taskInfo.get(i)).topActivity.getClassName();
                if (className.equals("com.calrovio.epub.reader.epub.TocList"))
                {
                    Intent finishIntent = new Intent();
                    finishIntent.setAction("toc_finish");
                    sendBroadcast(finishIntent);
                    break;
                }
                if (className.equals("com.calrovio.epub.reader.epub.TextSearchList"))
                {
                    Intent finishIntent = new Intent();
                    finishIntent.setAction("search_text_finish");
                    sendBroadcast(finishIntent);
                    break;
                }
                if (className.equals("com.calrovio.epub.reader.epub.WebviewPopup"))
                {
                    Intent finishIntent = new Intent();
                    finishIntent.setAction("webview_popup_finish");
                    sendBroadcast(finishIntent);
                    break;
                }
                if (className.equals("com.calrovio.epub.reader.epub.ImagePopup"))
                {
                    Intent finishIntent = new Intent();
                    finishIntent.setAction("image_popup_finish");
                    sendBroadcast(finishIntent);
                    break;
                }
            }
            exitReader(true, false, true);
        }
        else if (command == 11)
        {
            // Reloads the book from the stored record: resetPageState replaces bookInfo, bookData
            // is refreshed from it and a stage 1 load runs off the UI thread.
            resetPageState();
            bookData = ReaderUtil.cloneBookInfo(bookInfo);
            loadSpineAsync(1, false);
        }
        else if (command == 220)
        {
            BookInfo authoringBook = bookLoader.parseBookKey(bookId);
            String bookPath = "/" + ReaderUtil.splitPathAndName(authoringBook.filePath)[1];
            String spinePath = bookLoader.getSpinePath(authoringBook).replace(authoringBook.filePath, "");
            // A negative offset is sent as 0. The position code has the form "nodeId;offset;".
            if (authoringBook.anchorOffsetValue < 0)
            {
                authoringBook.anchorOffsetValue = 0;
            }
            String positionCode = authoringBook.anchorNodeId + ";" + authoringBook.anchorOffsetValue + ";";
            Intent authoringIntent = new Intent();
            authoringIntent.setAction("authoring_tool");
            authoringIntent.putExtra("br_authoring_command", 220);
            authoringIntent.putExtra("br_BookRelativePath", bookPath);
            authoringIntent.putExtra("br_SpineRelativePath", spinePath);
            authoringIntent.putExtra("br_CurrentPositionCode", positionCode);
            sendBroadcast(authoringIntent);
        } else
        if (command == 12)
        {
            taskInfo = ((ActivityManager)getSystemService(ACTIVITY_SERVICE)).getRunningTasks(10);
            for (int i = 0; i < taskInfo.size(); i++) {
                if (((ActivityManager.RunningTaskInfo)taskInfo.get(i)).topActivity.getClassName().equals("com.calrovio.epub.reader.epub.TocList"))
                {
                    Intent finishIntent = new Intent();
                    finishIntent.setAction("toc_finish");
                    sendBroadcast(finishIntent);
                    break;
                }
            }

            // The link has "../" removed, then is split into spine file and fragment. A known
            // spine is opened through the same path a table-of-contents click takes in
            // onActivityResult.
            String linkPath = arg.replace("../", "");
            String spineFile = ReaderUtil.stripFragment(linkPath);
            String fragmentId = ReaderUtil.extractFragment(linkPath);
            int spineIdx = bookLoader.getSpineIndex(bookInfo, spineFile);
            if (spineIdx >= 0)
            {
                Intent tocIntent = new Intent();
                tocIntent.putExtra("intent_toc_list_click", true);
                tocIntent.putExtra("intent_now_spine_index", spineIdx);
                tocIntent.putExtra("intent_now_fragment_id", fragmentId);
                tocIntent.putExtra("intent_now_page", 0);
                tocIntent.putExtra("intent_deleted_pen_all_count", 0);
                onActivityResult(100, -1, tocIntent);
            }
        } else
        if (command == 13)
        {
            int totalBookPages = getActiveWebView().getBookTotalPage();
            // Page numbers past the end are clamped. E.g. with 300 pages, "450" becomes "300".
            if (totalBookPages > 0 && ReaderUtil.parseIntOrZero(arg) > totalBookPages)
            {
                arg = "" + totalBookPages;
            }
            PageOffset pageOffset = bookLoader.findPageLocation(bookInfo, arg);
            int offsetX = pageOffset.offsetX;
            int offsetY = pageOffset.offsetY;
            // findPageLocation gives the spine in offsetX and the page in offsetY. A page below 1
            // means not found and nothing happens.
            if (offsetY >= 1)
            {
                showPageAt(offsetX, offsetY, arg);
            }
        } else
        if (command == 14)
        {
            String cacheDir = FileUtil.getExternalStoragePath() + "/" + AppConfig2.appFolder + "/.authoring_cache";
            FileUtil.ensureDirectory(cacheDir);
            // Writes a PNG of the whole window to the cache folder. Any failure is ignored, and
            // the broadcast with the path is sent either way.
            String screenPath = cacheDir + "/screen" + ReaderUtil.currentTimestampUtc();
            try
            {
                View rootView = getWindow().getDecorView().getRootView();
                rootView.setDrawingCacheEnabled(true);
                Bitmap bitmap = rootView.getDrawingCache();
                FileOutputStream fileoutputstream = new FileOutputStream(screenPath);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileoutputstream);
                fileoutputstream.close();
            }
            catch (Exception exception) { }
            Intent screenIntent = new Intent();
            screenIntent.setAction("authoring_tool");
            screenIntent.putExtra("br_authoring_command", 14);
            screenIntent.putExtra("br_screen_id", arg);
            screenIntent.putExtra("br_screen_path", screenPath);
            sendBroadcast(screenIntent);
        } else
        if (command == 15)
        {
            // The argument has the form "spinePath?anchorId;page"; the anchor and page become a
            // range load (page -99) of the matched spine.
            String as[] = arg.split("\\?");
            String spinePath = as[0];

            String basePath = bookInfo.filePath;
            String relSpine = spinePath.replace(getActiveWebView().getSpineOpfDir().replace(basePath, "") + "/", "");

            int spineIdx = bookLoader.getSpineIndex(bookInfo, relSpine);
            if (spineIdx >= 0)
            {
                String args[] = as[1].split(";");
                String anchorId = args[0];
                int anchorPage = ReaderUtil.parseIntOrZero(args[1]);
                resetPageState();
                bookInfo.spineIndex = spineIdx;
                // -99 marks a position given by anchor id and page
                bookInfo.page = -99;
                bookInfo.anchorNodeId = anchorId;
                bookInfo.anchorOffsetValue = anchorPage;
                bookInfo.focusNodeId = anchorId;
                bookInfo.focusOffsetValue = anchorPage;
                bookData = ReaderUtil.cloneBookInfo(bookInfo);
                loadSpineAsync(1, false);
            }
        } else
        if (command == 110)
        {
            onBackPressedAction();
        } else
        if (command == 50)
        {
            // Restores default font size, line height 1, alignment 1 and background 1, then
            // reloads.
            resetPageState();
            bookInfo.fontSize = AppConfig2.defaultFontIndex;
            bookInfo.lineHeight = 1;
            bookInfo.textAlign = 1;
            PreferenceStore.setBookBackground(context, 1);
            refreshFontSize(1);
            bookData = ReaderUtil.cloneBookInfo(bookInfo);
            loadSpineAsync(1, false);
        } else
        if (command == 150 || command == 151 || command == 152 || command == 160 || command == 161 || command == 180 || command == 181 || command == 182)
        {
            // resetPageState runs first because it replaces bookInfo with the stored record; edits
            // made before it would be lost.
            resetPageState();
            if (command == 150)
            {
                bookInfo.lineHeight = 2;
            } else
            if (command == 151)
            {
                bookInfo.lineHeight = 3;
            } else
            if (command == 152)
            {
                bookInfo.lineHeight = 4;
            } else
            if (command == 160)
            {
                bookInfo.textAlign = 2;
            } else
            if (command == 161)
            {
                bookInfo.textAlign = 3;
            } else
            if (command == 180)
            {
                // Choosing the background already in use returns here, after resetPageState has
                // already run.
                if (PreferenceStore.getBookBackground(context) == 1) {
                    return;
                    } else {
                    PreferenceStore.setBookBackground(context, 1);
                }
            } else if (command == 181)
            {
                if (PreferenceStore.getBookBackground(context) == 2) {
                    return;
                    } else {
                    PreferenceStore.setBookBackground(context, 2);
                }
            } else if (command == 182)
            {
                if (PreferenceStore.getBookBackground(context) == 3) {
                    return;
                    } else {
                    PreferenceStore.setBookBackground(context, 3);
                }
            }
            bookData = ReaderUtil.cloneBookInfo(bookInfo);
            loadSpineAsync(1, true);
        } else if (command == 142)
        {
            int fontLevelCount;

            // Screens of 7 inches or more use the tablet font table. E.g. with 8 sizes, a fontSize
            // of 7 cannot grow, because 8 is not below 8.
            if (DeviceUtils.getScreenDiagonalInches(context) >= 7.0D) {
                fontLevelCount = AppConfig2.tabletFontSizes.length;
            } else {
                fontLevelCount = AppConfig2.phoneFontSizes.length;
            }

            int largerFont = 1 + bookInfo.fontSize;
            if (largerFont < fontLevelCount)
            {
                resetPageState();
                bookInfo.fontSize = largerFont;
                refreshFontSize(1);
                bookData = ReaderUtil.cloneBookInfo(bookInfo);
                loadSpineAsync(1, true);
            }
        } else if (command == 143)
        {
            // The font size index never goes below 0.
            int smallerFont = -1 + bookInfo.fontSize;
            if (smallerFont >= 0)
            {
                resetPageState();
                bookInfo.fontSize = smallerFont;
                refreshFontSize(1);
                bookData = ReaderUtil.cloneBookInfo(bookInfo);
                loadSpineAsync(1, true);
            }
        }
        else if (command == 120)
        {
            // Command 120 opens the first page of spine 0.
            showPageAt(0, 1, "1");
        } else
        if (command == 121)
        {
            int totalBookPages = getActiveWebView().getBookTotalPage();
            int spineCount = bookLoader.countSpineItems(bookInfo);
            if (spineCount > 0)
            {
                // Command 121 opens the last spine. The label shows the book total while the view
                // finds the page.
                int lastSpine = spineCount - 1;
                showPageAt(lastSpine, -121028, "" + totalBookPages);
            }
        } else
        if (command == 122)
        {
            sendPageMove(1);
        } else
        if (command == 123)
        {
            sendPageMove(2);
        } else
        if (command == 200)
        {
            // Deletes the stored data for the book file and reloads from the stored record.
            bookLoader.deleteBook(bookInfo.filePath);
            resetPageState();
            bookData = ReaderUtil.cloneBookInfo(bookInfo);
            loadSpineAsync(1, true);
        } else
        if (command == 130)
        {
            // Toggles the table of contents: a running TocList is closed by broadcast, otherwise
            // one is opened.
            boolean tocOpen;
            List taskInfo2;

            tocOpen = false;
            taskInfo2 = ((ActivityManager)getSystemService(ACTIVITY_SERVICE)).getRunningTasks(10);
            for (int i = 0; i < taskInfo2.size(); i++) {
                if (((ActivityManager.RunningTaskInfo)taskInfo2.get(i)).topActivity.getClassName().equals("com.calrovio.epub.reader.epub.TocList")) {
                    tocOpen = true;
                    break;
                }
            }

            if(!tocOpen) {
                openToc(true);
            }
            else {
                Intent finishIntent = new Intent();
                finishIntent.setAction("toc_finish");
                sendBroadcast(finishIntent);
            }
        }
    }

    /**
     * Removes a pending hide callback from the view, but only while canNavigate is false.
     */
    void cancelPendingHide(View view)
    {
        if(!canNavigate && hideRunnable != null) {
            view.removeCallbacks(hideRunnable);
        }
    }

    /**
     * Prepares the spine after the current one in the spare next view. An empty book or a single
     * one-page spine is skipped. Nothing loads when the current spine is the last: the
     * pre-decrement turns spineSize into the last index. E.g. with 5 spines, spine 4 is last.
     */
    private void preloadNextSpine(BookInfo bookinfo)
    {
        int spineSize = getActiveWebView().getSpineSize();
        int spineTotalPage = getActiveWebView().getSpineTotalPage();
        if (spineSize != 0 && (spineSize != 1 || spineTotalPage != 1))
        {
            // An empty view loads the next spine at page 1. A used view is reopened only when it
            // holds a different spine, so repeated calls cost nothing.
            if (rightWebView2.pageList.size() == 0)
            {
                BookInfo nextBook = ReaderUtil.cloneBookInfo(bookinfo);
                if (bookinfo.spineIndex != --spineSize) {
                    nextBook.spineIndex = 1 + bookinfo.spineIndex;
                    nextBook.page = 1;
                    rightWebView2.loadSpine(nextBook, 1);
                }
            } else
            {
                int nextPage = bookinfo.page + 1;
                int currentSpine = bookinfo.spineIndex;
                int nextSpine = currentSpine + 1;
                int loadedSpine = rightWebView2.getSpineIndex();
                rightWebView2.getSpinePage();
                if (currentSpine != --spineSize && loadedSpine != nextSpine)
                {
                    rightWebView2.displayMode = 1;
                    rightWebView2.pageState2.spineIndex = nextSpine;
                    rightWebView2.pageState2.page = 1;
                    rightWebView2.openSpineItem(rightWebView2.pageState2.spineIndex);
                }
            }
        }
    }

    /**
     * Makes the two non-active views visible; showReader calls it after bringing the active view
     * to front.
     */
    private void applyWebViewVisibility()
    {
        if (activeWebViewIndex == 0)
        {
            centerWebView.setVisible(true);
            rightWebView.setVisible(true);
        } else if (activeWebViewIndex == 1)
        {
            rightWebView.setVisible(true);
            leftWebView.setVisible(true);
        } else if (activeWebViewIndex == 2)
        {
            leftWebView.setVisible(true);
            centerWebView.setVisible(true);
        }
    }

    /**
     * Empties all views before a new load, marks the active view for a snapshot reset and clears
     * the table-of-contents entries. The seek labels show the book title until pagination refills
     * them.
     */
    private void resetPageViews()
    {
        hidePages();
        leftWebView.setSpineClear(bookInfo.epubFormat);
        centerWebView.setSpineClear(bookInfo.epubFormat);
        rightWebView.setSpineClear(bookInfo.epubFormat);
        getActiveWebView().snapshotResetPending = true;
        navigationEntries.clear();

        currentPageText.setText(bookInfo.title);
        pageNaviNumber.setText("");
    }

    /**
     * Chooses how the first page after a layout change loads, then loads it. A pending TOC jump
     * wins, then a saved range (page -99). Unchanged orientation with spread 3 reuses spine and
     * page; otherwise the stored anchor range keeps the text position. E.g. portrait before and
     * after loads with stage 1.
     */
    final void prepareNextPage()
    {
        if (loadStage == 2)
        {
            loadPageByState();
            return;
        }
        if (pendingLoad != null)
        {
            // Pending jump types 1, 3 and 5 become stages 3, 4 and 5 for anchor, bookmark date and
            // pen date. Any other type keeps the current stage.
            int i = pendingLoad.type;
            if(i == 1)
            {
                anchorText = pendingLoad.anchorText;
                bookInfo.spineIndex = pendingLoad.spineIndex;
                bookInfo.page = 1;
                loadStage = 3;
            } else if(i == 3)
            {
                bookInfo.spineIndex = pendingLoad.spineIndex;
                bookMarkDate = pendingLoad.bookMarkDate;
                loadStage = 4;
            } else if(i == 5)
            {
                bookInfo.spineIndex = pendingLoad.spineIndex;
                penDate = pendingLoad.penDate;
                loadStage = 5;
            }

            // A pending jump is used once; bookData is dropped so later reloads do not reuse its
            // settings.
            bookData = null;
            pendingLoad = null;
        } else
        if (bookInfo.page == -99)
        {
            loadStage = 7;
            currentMemo = new AnnotationRecord();
            currentMemo.anchorNodeId = bookInfo.anchorNodeId;
            currentMemo.anchorOffset = bookInfo.anchorOffsetValue;
            currentMemo.focusNodeId = bookInfo.focusNodeId;
            currentMemo.focusOffset = bookInfo.focusOffsetValue;
            currentMemo.memoText = bookInfo.col3;
        }
        else if (DeviceUtils.getOrientationBySize(context) == 1 && lastOrientation == 1 && lastPhase == 3)
        {
            loadStage = 1;
        }
        else if (DeviceUtils.getOrientationBySize(context) == 2 && lastOrientation == 2 && lastPhase == 3)
        {
            loadStage = 1;
        }
        else
        {
            loadStage = 7;
            currentMemo = new AnnotationRecord();
            currentMemo.anchorNodeId = bookInfo.anchorNodeId;
            currentMemo.anchorOffset = bookInfo.anchorOffsetValue;
            currentMemo.focusNodeId = bookInfo.focusNodeId;
            currentMemo.focusOffset = bookInfo.focusOffsetValue;
        }
        // The orientation used for this load is remembered with spread 3 for the next comparison.
        if (DeviceUtils.getOrientationBySize(context) == 1)
        {
            lastOrientation = 1;
            lastPhase = 3;
        } else
        {
            lastOrientation = 2;
            lastPhase = 3;
        }
        loadPageByState();
    }

    /**
     * When either view is still busy, the first call only arms loadPending and resets both page
     * flags. A second call while still busy does nothing. Stage 0 or any stage above 8 resets the
     * views but loads nothing.
     */
    final void loadPageByState()
    {
        // Busy means pageWebView is still paginating or the active view is changing spine.
        if (pageWebView.pendingQueueActive || getActiveWebView().pendingSpineChange)
        {
            // the views are still busy; the load is retried once they report back
            if (!loadPending)
            {
                pageWebView.callbackHandler = eventHandler;
                if (getActiveWebView().pendingSpineChange)
                {
                    getActiveWebView().sendHideMessage();
                    getActiveWebView().sendShowMessage();
                }
                backPending = false;
                refreshPending = false;
                loadPending = true;
                resetPending = false;
                return;
            }
        } else
        {
            // All views are cleared and given the same new CSS index before the chosen load call.
            hideSpinePages();
            resetPageViews();
            hideBookmarkMenu(false);
            leftWebView.cssIndex = countC;
            centerWebView.cssIndex = countC;
            rightWebView.cssIndex = countC;
            int i = countC;
            countC = i + 1;
            if (loadStage == 1)
            {
                getActiveWebView().loadSpine(bookInfo, 1);
                return;
            }
            if (loadStage == 2)
            {
                getActiveWebView().loadSpineWithCurrentAnnotation(bookInfo, 2);
                return;
            }
            if (loadStage == 3)
            {
                getActiveWebView().loadPositionWithName(bookInfo, anchorText, 3);
                return;
            }
            if (loadStage == 4)
            {
                getActiveWebView().loadSpineWithSearch(bookInfo, bookMarkDate, 4);
                return;
            }

            if (loadStage == 5)
            {
                getActiveWebView().loadSpineAtAnnotationText(bookInfo, penDate, 5);
                return;
            }
            if (loadStage == 6)
            {
                getActiveWebView().loadPositionWithPage(bookInfo, currentBookmark, 6);
                return;
            }
            if (loadStage == 7)
            {
                getActiveWebView().loadSpineWithAnnotation(bookInfo, currentMemo, 7);
                return;
            }
            if (loadStage == 8)
            {
                getActiveWebView().loadPositionWithCfi(bookInfo, anchorIds, anchorOffsetA, anchorOffsetB, focusIds, 8);
                return;
            }
        }
    }

    // the two web views beside the active one become the previous (1) and next (3) page
    private void assignNeighborWebViews()
    {
        // For index i the previous view is (i + 2) % 3 and the next is (i + 1) % 3. E.g. active 2
        // gives previous center and next left. This matches the rotation done by canFlipPage and
        // canShowPanel. The pageCount values 1, 2 and 3 mark previous, active and next.
        if (activeWebViewIndex == 0)
        {
            leftWebView2 = rightWebView;
            rightWebView2 = centerWebView;
            leftWebView.pageCount = 2;
        } else if (activeWebViewIndex == 1)
        {
            leftWebView2 = leftWebView;
            rightWebView2 = rightWebView;
            centerWebView.pageCount = 2;
        } else if (activeWebViewIndex == 2)
        {
            leftWebView2 = centerWebView;
            rightWebView2 = leftWebView;
            rightWebView.pageCount = 2;
        }
        leftWebView2.pageCount = 1;
        rightWebView2.pageCount = 3;
    }

    /**
     * Reports the position to the host in sync mode. With final page numbers the book page is the
     * spine's distancePage plus the page, e.g. 40 + 3 = 43. The return targets countD and countE
     * are sent as 0 when they equal that page. The account syncer learns whether the page has
     * annotations. Needs navigationEntries non-empty when a chapter syncer exists.
     */
    final void reportPageStats()
    {
        boolean z = false;

        if (AppConfig2.syncEnabled && ReaderState.isNightMode)
        {
            if (SyncRegistry.chapterSyncer != null && getActiveWebView() != null)
            {
                String memo = AnnotationCodec.formatAnnotationRecord(AnnotationCodec.noteKind, getActiveWebView().pageState2.spineIndex, getActiveWebView().pageState2.anchorNodeId, getActiveWebView().pageState2.anchorOffsetValue, getActiveWebView().pageState2.focusNodeId, getActiveWebView().pageState2.focusOffsetValue, getActiveWebView().layoutState.text);
                if (((NavPoint)navigationEntries.get(0)).completeYn.equals("Y"))
                {
                    int currentPage =  ((SpineItem)getActiveWebView().pageList.get(getActiveWebView().pageState2.spineIndex)).distancePage + getActiveWebView().pageState2.page;
                    int totalBookPages =  getActiveWebView().getBookTotalPage();

                    int pageFrom = (countD == currentPage) ? 0 : countD;

                    int pageTo = (countE == currentPage) ? 0 : countE;

                    SyncRegistry.chapterSyncer.onSeekDetail(searchText, currentPage, totalBookPages, getActiveWebView().getSpinePage(), getActiveWebView().getSpineTotalPage(), memo, pageFrom, pageTo);
                } else
                {
                    SyncRegistry.chapterSyncer.onSeekDetail("", 0, 0, getActiveWebView().getSpinePage(), getActiveWebView().getSpineTotalPage(), memo, 0, 0);
                }
            }

            if (SyncRegistry.accountSyncer != null)
            {
                if (getActiveWebView().annotationItems.size() > 0)
                {
                    z = true;
                }
                SyncRegistry.accountSyncer.onItemSelected(z, PageSide.SINGLE);
            }
        }
    }

    /**
     * Shows the active view on top with page message 1, then makes the neighbours visible behind
     * it.
     */
    final void showReader()
    {
        getActiveWebView().setVisible(true);
        hideSpinePages();
        getActiveWebView().bringToFront();
        getActiveWebView().showPageMessage(1);
        applyWebViewVisibility();
    }

	/**
	 * Moves the page move seek bar to the current position, on the scale set by loadSpineList. The
	 * value is written to the bar only when highlightMode is off, and to the host bar in sync
	 * mode.
	 */
	final void updateSeekProgress() {
		if (navigationEntries.size() != 0) {
			int page = 0;

			// Position taken from the book's own page numbers
			if (((NavPoint) navigationEntries.get(0)).completeYn.equals("Y")) {
				page = getActiveWebView().getSpinePageNumber();

				int offset = ((NavPoint) navigationEntries.get(0)).tocPage;

				// With scale s, the last page gives page × s, which is the maximum, page p > 1
				// gives (p - 1) × s and page 1 gives 0. E.g. 8 pages with s 100: page 3 gives 200
				// and page 8 gives 800.
				if (offset > 0) {
					if (page == ((NavPoint) navigationEntries.get(0)).bookPageCount) {
						page *= offset;
					} else if (page > 1) {
						page *= offset;
						page -= offset;
					} else {
						page = 0;
					}
				}
			} else {
				int spine = getActiveWebView().getSpineIndex();
				int offset = ((NavPoint) navigationEntries.get(0)).tocPage;
				// The last page of the last spine jumps straight to the maximum. Otherwise spine k
				// > 0 becomes (k - 1) × s.
				if (spine == getActiveWebView().getSpineSize() - 1 && getActiveWebView().getSpinePage() == getActiveWebView().getSpineTotalPage()) {
					spine = moveSeekBar.getMax();
				} else if (offset > 0) {
					if (spine > 0) {
						spine *= offset;
						spine -= offset;
					} else {
						spine = 0;
					}
				}

				int count = getActiveWebView().getSpineSize();
				int size = navigationEntries.size();

				// pagePercent is the place inside the spine, skipPercent entries per spine and
				// position the bar width per entry.
				float pagePercent = (float) getActiveWebView().getSpinePage() / getActiveWebView().getSpineTotalPage();
				float skipPercent = (float) size / count;
				float position = (float) moveSeekBar.getMax() / size;

				// E.g. 5 entries and 5 spines with s 100 (maximum 500): spine 2, page 3 of 10
				// gives ceil(100 × 1) + ceil(100 × 0.3) = 130. A one-spine book uses maximum ×
				// pagePercent.
				if (spine == 0 && getActiveWebView().getSpineIndex() == 0 && getActiveWebView().getSpinePage() == 1) {
					page = 0;
				} else if (count == 1)
					page = (int) FloatMath.ceil(moveSeekBar.getMax() * pagePercent);
				else {
					page = (int) FloatMath.ceil(spine * skipPercent);
					page += (int) FloatMath.ceil(position * pagePercent);
				}
			}

			if (!highlightMode) {
				moveSeekBar.setProgressAndThumb(page);

				if (AppConfig2.syncEnabled && ReaderState.isNightMode) {
					if (pageSeekBar != null) {
						pageSeekBar.setProgress(page);
					}
				}
			}
		}
	}

	/**
	 * Starts MediaPollThread as a daemon thread.
	 */
	final void startBackgroundTask() {
		Thread thread = new MediaPollThread(this);

		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Starts pagination of a copy of bookInfo when there is a current spine and navigation is
	 * allowed. The copy keeps bookInfo unchanged. With no current spine, the views are marked and
	 * the place recorded instead.
	 */
	final void loadCurrentPage() {
		BookInfo pageData = ReaderUtil.cloneBookInfo(bookInfo);

		if (bookLoader.getCurrentSpine(pageData) > 0) {
			if (canNavigate) {
				pageWebView.displayMode = countC - 1;
				pageWebView.startPagination(pageData, eventHandler, getActiveWebView().getSpineSize(), countB);
			}
		} else {
			markPagesDirty();
		}
	}

	/**
	 * Clears navigation history, media state and every open popup before a reload. bookInfo is
	 * replaced by the stored record for bookId, so callers change settings only after this
	 * returns.
	 */
	private void resetPageState() {
		leftLabel.setVisibility(View.INVISIBLE);
		nextPageButton.setVisibility(View.INVISIBLE);

		bookmarkList.clear();
		bookmarkList2.clear();

		leftWebView.stopMedia();
		centerWebView.stopMedia();
		rightWebView.stopMedia();

		leftWebView.setMediaLayerState(null, -1, true);
		centerWebView.setMediaLayerState(null, -1, true);
		rightWebView.setMediaLayerState(null, -1, true);

		bookInfo.page = -99;
		bookInfo = bookLoader.parseBookKey(bookId);

		if (menuLayout.getVisibility() == View.VISIBLE)
			hideOverlayView();

		if (popupDialog != null && popupDialog.isShowing()) {
			popupDialog.dismiss();
			getActiveWebView().dragMode = false;
		}

		if (contextMenu != null && contextMenu.isShowing()) {
			contextMenu.dismiss();
			getActiveWebView().dragMode = false;
		}

		if (fontPanel.dismissPanel()) {
			getActiveWebView().dragMode = false;
		}

		if (getActiveWebView().highlightHandler2 != null && getActiveWebView().highlightHandler2.isShowing()) {
			getActiveWebView().sendPageMessage(1);
			getActiveWebView().dragMode = false;
		}

		if (getActiveWebView().selectionListener != null && getActiveWebView().selectionListener.isShowing()) {
			getActiveWebView().hideSelection();
			getActiveWebView().dragMode = false;
		}

		if (annotationPanel != null && annotationPanel.isShowing()) {
			annotationPanel.dismiss();
			getActiveWebView().dragMode = false;
		}

		exitFullScreenMode();
	}

	/**
	 * Sepia (background 3) renders the three views on software layers through a
	 * LightingColorFilter that multiplies each colour by the theme colour. Other backgrounds use
	 * software layers with no paint.
	 */
	private void updateLayerType() {
		int theme = PreferenceStore.getBookBackground(context);

		if (theme == 3) {
			Paint paint = new Paint();
			paint.setColorFilter(new LightingColorFilter(DeviceUtils.getThemeColor(context, theme), 0));

			leftWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
			centerWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
			rightWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
		} else {
			leftWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			centerWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			rightWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	/**
	 * Closes every popup and every view's highlight and selection menu without ending drag mode;
	 * used before layout and setting changes.
	 */
	final void dismissPopups() {
		if (popupDialog != null && popupDialog.isShowing()) {
			popupDialog.dismiss();
		}

		if (contextMenu != null && contextMenu.isShowing()) {
			contextMenu.dismiss();
		}

		fontPanel.dismissPanel();

		if (annotationPanel != null && annotationPanel.isShowing()) {
			annotationPanel.dismiss();
		}

		if (leftWebView.highlightHandler2 != null && leftWebView.highlightHandler2.isShowing()) {
			leftWebView.highlightHandler2.dismiss();
		}

		if (centerWebView.highlightHandler2 != null && centerWebView.highlightHandler2.isShowing()) {
			centerWebView.highlightHandler2.dismiss();
		}

		if (rightWebView.highlightHandler2 != null && rightWebView.highlightHandler2.isShowing()) {
			rightWebView.highlightHandler2.dismiss();
		}

		if (leftWebView.selectionListener != null && leftWebView.selectionListener.isShowing()) {
			leftWebView.selectionListener.dismiss();
		}

		if (centerWebView.selectionListener != null && centerWebView.selectionListener.isShowing()) {
			centerWebView.selectionListener.dismiss();
		}

		if (rightWebView.selectionListener != null && rightWebView.selectionListener.isShowing()) {
			rightWebView.selectionListener.dismiss();
		}
	}

	private native int jniCheckLibType();

	/**
	 * Steps media overlay back one item with playPrevious when the book has overlays and a player
	 * exists.
	 */
	private void pauseMediaPlayer() {
		if (autoTurnEnabled) {
			if (mediaController != null) {
				mediaController.playPrevious();
			}
		}
	}

	/**
	 * Starts media overlay playback from the current page. The player is created lazily and the
	 * option and search icons show as disabled. Playback starts only when all three views are
	 * loaded; otherwise only the flags and icons change. Message 99996 is sent to the active view
	 * either way.
	 */
	private void refreshPageIndex() {
		if (autoTurnEnabled) {
			if (mediaController == null) {
				mediaController = new MediaOverlayPlayer(context, getCurlPageCount());
			}

			mediaActive = true;

			// Menu icons are disabled while media overlay plays
			memoIcon.setImageResource(R.drawable.top_menu_option_icon_disable);
			searchIcon.setImageResource(R.drawable.top_menu_search_icon_disable);

			if (isPagesLoaded()) {
				mediaController.setStartPosition(getActiveWebView().pageState2.spineIndex, getActiveWebView().pageState2.page);
				mediaController.setItems(getActiveWebView().pendingHighlights);
				mediaController.setSkipPageBreaks(ttsEnabled);

				mediaState = mediaController.play(getActiveWebView().pageState2.page, false, -1, 0);

				if (contextMenu != null && contextMenu.isShowing()) {
					contextMenu.updateForState(mediaState);
				}

				if (AppConfig2.syncEnabled) {
					if (SyncRegistry.documentSyncer != null) {
						handle(mediaState);
					}
				}
			}

			getActiveWebView().uiHandler.sendEmptyMessage(99996);
		}
	}

	/**
	 * Stops playback with stop(true), restores the icons and reports STOPPED to the menu and host.
	 * Nothing happens when no player exists.
	 */
	private void refreshChapterIndex() {
		if (autoTurnEnabled) {
			if (mediaController == null) {

			} else {
				mediaActive = false;
				mediaController.stop(true);

				memoIcon.setImageResource(R.drawable.top_menu_option_icon);
				searchIcon.setImageResource(R.drawable.top_menu_search_icon);

				mediaState = PlaybackState.STOPPED;

				if (contextMenu != null && contextMenu.isShowing()) {
					contextMenu.updateForState(mediaState);
				}

				if (AppConfig2.syncEnabled) {
					if (SyncRegistry.documentSyncer != null) {
						handle(mediaState);
					}
				}
			}
		}
	}

	/**
	 * Moves playback to the next item when a player exists.
	 */
	private void refreshBookmarks() {
		if (autoTurnEnabled) {
			if (mediaController == null) {

			} else {
				mediaController.playNext();
			}
		}
	}

	private void refreshMemos() {
		if (autoTurnEnabled) {
			if (mediaController != null) {
				// Remembers where playback was, so it can be resumed later. useSequentialPosition is set
				// only when the player is actually playing.
				if (mediaController.skipToNextGlossary()) {
					useSequentialPosition = true;
					sequentialPosition = mediaController.getCurrentIndex();
				}
			}
		}
	}

	/**
	 * Enables media overlay when SmilDao has entries for this company, login and book id, and
	 * shows or hides the overlay button 30 ms later. Sequence entries, when present, are reloaded
	 * into bookmarkList3, which is created on first use.
	 */
	final void loadBookmarks() {
		SmilDao smilDao = new SmilDao(context);

		if (smilDao.countSmilEntries(bookInfo.companyId, bookInfo.loginId, bookInfo.bookId) > 0) {
			autoTurnEnabled = true;

			eventHandler.postDelayed(new ShowMediaOverlayRunnable(this), 30L);

			if (smilDao.countSeqEntries(bookInfo.companyId, bookInfo.loginId, bookInfo.bookId) > 0) {
				if (bookmarkList3 == null) {
					bookmarkList3 = new ArrayList();
				}

				bookmarkList3.clear();

				smilDao.loadSeqEntries(bookmarkList3, bookInfo.companyId, bookInfo.loginId, bookInfo.bookId);
			}
		} else {
			autoTurnEnabled = false;

			eventHandler.postDelayed(new HideMediaOverlayRunnable(this), 30L);
		}
	}

	/**
	 * Replaces annotationList with the fallback references of the package, read with the book's
	 * DRM fields.
	 */
	final void loadAnnotations() {
		FallbackParser externalParser = new FallbackParser();
		annotationList = externalParser.parseFallbacks(bookInfo.opfDir, bookInfo.opfName, bookInfo.epubFileName,
				bookInfo.drmId, bookInfo.drmVersion, context);
	}

	/**
	 * Returns to the default font: clears the stored host font and requests the font family
	 * setting 900000.
	 */
	private void resetFontSettings() {
		storeReaderSettings(false, -1, "", "", "", "", "");

		bookInfo.fontType = 900000;
		applySetting(SettingKey.FONT_FAMILY, bookInfo.fontType);
	}

	/**
	 * Drops all search results from memory and from the search cache table.
	 */
	private void clearMarkers() {
		bookmarkList4.clear();

		ReaderCacheDao searchDao = new ReaderCacheDao(context);
		searchDao.clearSearchTexts();
	}

	final void updateSelectionState() {
		if (AppConfig2.syncEnabled) {
			if (ReaderState.isNightMode && SyncRegistry.accountSyncer != null) {
				int count = getActiveWebView().annotationItems.size();

				PageSide type = PageSide.SINGLE;
				SyncRegistry.accountSyncer.onItemSelected(count > 0, type);
			}
		}
	}

	/**
	 * Opens the TTS control panel when TTS settings exist, using their state, pitch and rate. The
	 * active view goes into drag mode, and the panel is placed using the navigation bar width plus
	 * the close icon width.
	 */
	private void showPopupWidget() {
		TtsSettings configData = getTtsHelper();
		if (configData != null) {
			popupDialog = new TtsControlPanel(context, configData.getState(), configData.getPitch(), configData.getRate(), popupListener);
			getActiveWebView().dragMode = true;
			getActiveWebView().scheduleRefresh();

			bookInfo = ReaderUtil.cloneBookInfo(getActiveWebView().getSpineSettings());
			cachedBookInfo = ReaderUtil.cloneBookInfo(getActiveWebView().getSpineSettings());

			final int navigationMargin = DeviceUtils.getNavigationBarWidth(this, context) + closeIcon.getMeasuredWidth();
			popupDialog.showAtView(settingsPanel, anchorOffset, navigationMargin);
		}
	}

	/**
	 * Opens the font panel, unless media overlay plays. bookInfo and its cached copy are reset
	 * from the view, so resetPageCounters can later tell whether a setting changed.
	 */
	private void refreshLayoutSettings() {
		if (autoTurnEnabled && mediaActive) {
			return;
		}

		getActiveWebView().dragMode = true;
		getActiveWebView().scheduleRefresh();

		bookInfo = ReaderUtil.cloneBookInfo(getActiveWebView().getSpineSettings());
		cachedBookInfo = ReaderUtil.cloneBookInfo(getActiveWebView().getSpineSettings());

		final int navigationMargin = DeviceUtils.getNavigationBarWidth(this, context);

		fontPanel.showPanel(settingsPanel, navigationMargin);
	}

	/**
	 * Hides the orientation lock check box 1.5 seconds after the latest call. It shares
	 * hideRunnable with flashView, creating it only when none exists yet.
	 */
	private void scheduleHideMenu(View icon) {
		cancelHideMenu(icon);

		if (hideRunnable == null) {
			hideRunnable = new HideOrientationLockRunnable(this);
		}

		pageReady = false;

		icon.postDelayed(hideRunnable, 1500L);
	}

	/**
	 * The first call loads the table of contents and sets the seek scale; later calls only update
	 * the bar position.
	 */
	private void showSpinePage(BookInfo param) {
		if (navigationEntries.size() > 0) {
			updateSeekProgress();
		} else {
			loadSpinePage(param);
		}
	}

	/**
	 * Opens an image in ImagePopup with the book's DRM fields and the current spine's package
	 * directory.
	 */
	private void loadResource(String path, int spine) {
		Intent intent = new Intent(context, ImagePopup.class);
		intent.putExtra("intent_book_id", bookInfo.bookId);
		intent.putExtra("intent_epub_file_name", bookInfo.epubFileName);
		intent.putExtra("intent_drm_id", bookInfo.drmId);
		intent.putExtra("intent_drm_version", bookInfo.drmVersion);
		intent.putExtra("intent_opf_dir", getActiveWebView().getSpineOpfDir());
		intent.putExtra("intent_image_file_src", path);

		startActivity(intent);

		overridePendingTransition(0, 0);
	}

	private void cancelHideMenu(View icon) {
		if (!pageReady && hideRunnable != null) {
			icon.removeCallbacks(hideRunnable);
		}
	}

	/**
	 * Loads table-of-contents entries, then places the seek bar.
	 */
	void loadSpinePage(BookInfo pageData) {
		loadSpineList(pageData);
		updateSeekProgress();
	}

	/**
	 * Fills navigationEntries and sets the seek bar range. The count is bookPageCount, or the
	 * entry count when that is 0. Counts under 10 get scale 100, under 100 scale 10, stored as
	 * tocPage on entry 0. E.g. 7 entries give maximum 700, 45 pages give 450. Larger counts are
	 * used as they are.
	 */
	void loadSpineList(BookInfo pageData) {
		navigationEntries.clear();

		// Table of contents
		bookLoader.loadTocEntries(navigationEntries, pageData);

		if (navigationEntries.size() != 0) {
			int count = ((NavPoint) navigationEntries.get(0)).bookPageCount;

			if (count == 0) {
				count = navigationEntries.size();
			}

			// Small counts are scaled up so the seek bar moves in finer steps
			int offset = count;
			if (offset < 10) {
				offset = 100;
				((NavPoint) navigationEntries.get(0)).tocPage = offset;
				count *= offset;
			} else if (offset < 100) {
				offset = 10;
				((NavPoint) navigationEntries.get(0)).tocPage = offset;
				count *= offset;
			}

			moveSeekBar.setMax(count);

			if (AppConfig2.syncEnabled && ReaderState.isNightMode) {
				if (pageSeekBar != null) {
					pageSeekBar.setMax(count);
				}
			}
		}
	}

	/**
	 * Re-lays out the pages after an orientation or mode change. A screen that is off closes the
	 * reader instead. While pagination or a spine change runs, all views are hidden and
	 * resetPending is armed once; later calls in that state do nothing.
	 */
	void applyTextLayout(boolean reverse) {
		if (!DeviceUtils.isScreenOn(context)) {
			reloadBookView();
			return;
		}

		if (!pageWebView.pendingQueueActive && !getActiveWebView().pendingSpineChange) {
			dismissPopups();
			applyPageLayout(reverse);
		} else {
			// Defer the layout change until pending loads finish
			if (!resetPending) {
				leftWebView.setVisible(false);
				centerWebView.setVisible(false);
				rightWebView.setVisible(false);

				pageWebView.loadPending = true;
				pageWebView.callbackHandler = eventHandler;

				if (getActiveWebView().pendingSpineChange) {
					getActiveWebView().sendHideMessage();
					getActiveWebView().sendShowMessage();
				}

				backPending = refreshPending = loadPending = false;
				resetPending = true;
			}
		}
	}

	/**
	 * Opens search after 70 ms, unless the book has no spines or media overlay plays.
	 */
	private void delayedLookup(String term) {
		if (getActiveWebView().getSpineSize() == 0 || (autoTurnEnabled && mediaActive)) {

		} else {
			Handler handler = new Handler();
			Runnable task = new OpenSearchRunnable(this, term);

			handler.postDelayed(task, 70L);
		}
	}

	/**
	 * Applies the page mode. Page config 3 in landscape hands the book to the horizontal reader
	 * activity. Otherwise the three views are made full size, reloaded in place and the history
	 * counters are checked against the cached settings.
	 */
	void applyPageLayout(boolean reverse) {
		if (PreferenceStore.getPageConfig(context) == 3 && DeviceUtils.getOrientationBySize(context) == Configuration.ORIENTATION_LANDSCAPE) {
			startSecondaryActivity(true);
		} else {
			showDefaultDialog("");

			RelativeLayout.LayoutParams param1 = (RelativeLayout.LayoutParams) leftWebView.getLayoutParams();
			RelativeLayout.LayoutParams param2 = (RelativeLayout.LayoutParams) centerWebView.getLayoutParams();
			RelativeLayout.LayoutParams param3 = (RelativeLayout.LayoutParams) rightWebView.getLayoutParams();

			param1.width = RelativeLayout.LayoutParams.MATCH_PARENT;
			param2.width = RelativeLayout.LayoutParams.MATCH_PARENT;
			param3.width = RelativeLayout.LayoutParams.MATCH_PARENT;

			param1.height = RelativeLayout.LayoutParams.MATCH_PARENT;
			param2.height = RelativeLayout.LayoutParams.MATCH_PARENT;
			param3.height = RelativeLayout.LayoutParams.MATCH_PARENT;

			leftWebView.setLayoutParams(param1);
			centerWebView.setLayoutParams(param2);
			rightWebView.setLayoutParams(param3);

			loadPageViews(reverse);
			resetPageCounters();
		}
	}

	/**
	 * Offers dictionary and web search choices for the text. Devices set to Korean get five
	 * entries and others three. The listener also receives the language so it can map the chosen
	 * index to the right list.
	 */
	private void showDictionaryDialog(String text) {
		if (AppConfig2.syncEnabled) {
		}

		String language = Locale.getDefault().getLanguage();

		String[] items = null;
		if (language.toLowerCase().equals("ko")) {
			items = new String[] { getString(R.string.reflowbook_onepage_dict_color_dict),
					getString(R.string.reflowbook_onepage_dict_naver), getString(R.string.reflowbook_onepage_dict_daum),
					getString(R.string.reflowbook_onepage_dict_wikipedia_search), getString(R.string.reflowbook_onepage_dict_google_search) };
		} else {
			items = new String[] { getString(R.string.reflowbook_onepage_dict_color_dict),
					getString(R.string.reflowbook_onepage_dict_wikipedia_search), getString(R.string.reflowbook_onepage_dict_google_search) };
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.label_dictionary)).setItems(items, new DialogClickListener2(this, text, language));
		builder.show();
	}

	/**
	 * Copies "text", then title and <author>, then the app line to the clipboard, and opens a
	 * chooser to send the same text. The subject line also names the title and author.
	 */
	private void shareText(String text) {
		final String appName = getString(R.string.app_short_name);

		String info = "\"" + text + "\"" + "\n" + bookTitle + ", " + "<" + bookAuthor + ">" + "\n" +
				String.format(getString(R.string.share_format_content_from), appName) + "\n";

		getActiveWebView().copyToClipboard(info);

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");

		intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
				String.format(getString(R.string.share_format_content_title), appName) + " " +
						bookTitle + ", " + "<" + bookAuthor + ">");

		intent.putExtra(android.content.Intent.EXTRA_TEXT, info);

		Intent chooser = Intent.createChooser(intent, String.format(getString(R.string.share_format_chooser_title), appName));
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(chooser);
	}

	/**
	 * Reloads every view that already holds a file at its position. The device orientation is
	 * recorded and spine data is prepared when the book has none. Overlay data is reloaded, and
	 * message 1 goes to the active view at the end.
	 */
	private void loadPageViews(boolean reverse) {
		int orientation = DeviceUtils.getOrientationBySize(context);
		bookInfo.screenOrientation = orientation;
		lastOrientation = orientation;

		if (bookLoader.countSpineItems(bookInfo) == 0) {
			bookLoader.prepareBook(bookInfo, context);
		}

		loadBookmarks();

		boolean valid1 = leftWebView.bookFilePath.length() > 0;
		boolean valid2 = centerWebView.bookFilePath.length() > 0;
		boolean valid3 = rightWebView.bookFilePath.length() > 0;

		// Only views that already hold a file are reloaded
		if (valid1) {
			leftWebView.reloadPosition(bookInfo, reverse);
		}

		if (valid2) {
			centerWebView.reloadPosition(bookInfo, reverse);
		}

		if (valid3) {
			rightWebView.reloadPosition(bookInfo, reverse);
		}

		getActiveWebView().sendPageMessage(1);
	}

	/**
	 * Clears the page label, hides the bookmark menu and all views, then runs ScrollPageRunnable
	 * after 30 ms.
	 */
	private void resetScrollView(boolean reverse) {
		pageLabel.setText("");

		bookMarkOnMenu.setVisibility(View.INVISIBLE);

		hidePages();

		Handler handler = new Handler();
		Runnable task = new ScrollPageRunnable(this);

		handler.postDelayed(task, 30L);
	}

	
	/**
	 * Looks up the word in the external dictionary app through its search intent. When no activity
	 * handles that intent, the user is asked whether to install one.
	 */
	void sendToColorDict(String keyword) {
		if (!canHandleIntent(context, new Intent("colordict.intent.action.SEARCH"))) {
			new AlertDialog.Builder(context).setTitle(R.string.label_inform)
					.setMessage(R.string.msg_need_to_install_colordict)
					.setCancelable(false)
					.setPositiveButton(R.string.label_yes, new InstallColorDictListener(this))
					.setNegativeButton(R.string.label_no, new NoOpClickListener(this)).show();
		} else {
			Intent intent = new Intent("colordict.intent.action.SEARCH");
			intent.putExtra("EXTRA_QUERY", keyword);
			intent.putExtra("EXTRA_FULLSCREEN", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}

	
	/**
	 * Hands the book to the page reader activity. Dialogs close and the current anchor is copied
	 * into bookInfo first, so the new activity opens at the same text. The library extras from
	 * this launch are passed on, then this reader exits without notifying the host.
	 */
	void startPrimaryActivity(boolean isWorksDel) {
		
		dismissDialogs();
		loadSpineSettings();
		
		Intent i = new Intent(context, AppConfig2.pageReaderActivity);
		i.putExtra("intent_book_id", bookId);
		i.putExtra("intent_epub_format", epubFormat);
		i.putExtra("intent_status_bar_height", anchorOffset);
		i.putExtra("intent_reflow_settings_save", bookInfo);
		i.putExtra("intent_reflow_settings_language", currentUrl);
		i.putExtra("intent_reflow_using_toc", pendingLoad);
		
		SavedState savedState = getOptions();
		i.putExtra("intent_extra_data_for_library_int1", savedState.position);
		i.putExtra("intent_extra_data_for_library_int2", savedState.pageCount);
		i.putExtra("intent_extra_data_for_library_String1", savedState.lastHref);
		i.putExtra("intent_extra_data_for_library_Parcelable1", savedState.superState);
		i.putExtra("intent_epub_source_type", AppConfig2.resourceLoader);
		
		startActivity(i);
		overridePendingTransition(0,0);

		this.exitReader(isWorksDel, false, false);
	}

	
	/**
	 * Acts only when no previous page file name is given. Pagination runs on a copy of the book
	 * info, so bookInfo is not changed by it. When there is no current spine, a "page"
	 * broadcast is sent instead.
	 */
	void startPaginationIfNeeded(String prevPageFileName) {

		// An empty name means no page was shown before.
		if(prevPageFileName.equals("")) {

			BookInfo referenceBookData = ReaderUtil.cloneBookInfo(bookInfo);
					
			if(bookLoader.getCurrentSpine(referenceBookData) > 0) {
				
				if(this.canNavigate) {
					pageWebView.startPagination(referenceBookData, eventHandler, getActiveWebView().getSpineSize(), countB);
				}
									
			} else {

				Intent intent1 = new Intent();
				intent1.setAction("page");
				this.sendBroadcast(intent1);

			}

		}
		
	}

	
	/**
	 * Clears the page label, hides the bookmark menu and all views, then runs SearchBarResetTask
	 * after 30 ms.
	 */
	private void resetSearchBar(boolean isKeywordExist) {
		
		pageLabel.setText("");
		bookMarkOnMenu.setVisibility(View.INVISIBLE);
		hidePages();

		Handler handler = new Handler();
    	handler.postDelayed(new SearchBarResetTask(this), 30);
	}

	/**
	 * Runs the search in a daemon thread so it cannot keep the process alive.
	 */
	void startSearchThread(String keyword) {
		SearchThread searchThread = new SearchThread(this, keyword);
		searchThread.setDaemon(true);
		searchThread.start();
	}

	/**
	 * Hands the book to the horizontal reader activity like startPrimaryActivity, but the anchor
	 * is copied only when this reader built its views.
	 */
	void startSecondaryActivity(boolean isWorksDel) {
		
		dismissDialogs();
		if (contentEnabled) {
			loadSpineSettings();
		}
		
		Intent i = new Intent(context, AppConfig2.horizontalReaderActivity);
		i.putExtra("intent_book_id", bookId);
		i.putExtra("intent_epub_format", epubFormat);
		i.putExtra("intent_status_bar_height", anchorOffset);
		i.putExtra("intent_reflow_settings_save", bookInfo);
		i.putExtra("intent_reflow_settings_language", currentUrl);
		i.putExtra("intent_reflow_using_toc", pendingLoad);
		
		SavedState savedState = getOptions();
		i.putExtra("intent_extra_data_for_library_int1", savedState.position);
		i.putExtra("intent_extra_data_for_library_int2", savedState.pageCount);
		i.putExtra("intent_extra_data_for_library_String1", savedState.lastHref);
		i.putExtra("intent_extra_data_for_library_Parcelable1", savedState.superState);
		i.putExtra("intent_epub_source_type", AppConfig2.resourceLoader);
		
		startActivity(i);
		overridePendingTransition(0,0);

		this.exitReader(isWorksDel, false, false);

	}
	
	
	/**
	 * Searches a copy of bookInfo with the latest CSS index; results come back through
	 * eventHandler.
	 */
	void beginSearch(String keyword) {
		
		BookInfo referenceBookData = ReaderUtil.cloneBookInfo(bookInfo);
		
		searchWebView.searchOffset = countC - 1;
		searchWebView.startSearch(keyword, referenceBookData, eventHandler);

	}
	
	
	/**
	 * Opens the table of contents for result 100 when the book has spines. The selected page is 0
	 * when the book total is below 1. The current file is sent only when a current spine exists,
	 * and full screen ends when isSetPoint is true.
	 */
	private void openToc(boolean isSetPoint) {

		if (getActiveWebView().getSpineSize() != 0) {

			getActiveWebView().sendShowMessage();
			
			int pageNumber = getActiveWebView().getSpinePageNumber();
			int selectTocNumber = pageNumber;
			
			if(getActiveWebView().getBookTotalPage() < 1) {
				selectTocNumber = 0;
			}
			
			Intent intent = new Intent(context, TocList.class);
			intent.putExtra("intent_now_settings", bookInfo);
			intent.putExtra("intent_now_page_number", selectTocNumber);
			intent.putExtra("intent_caller", this.getClass().getSimpleName());
			if(bookLoader.getCurrentSpine(bookInfo) > 0) {
				intent.putExtra("current_page_url", getActiveWebView().bookFileName);
			} else {
				intent.putExtra("current_page_url", "");
			}

			startActivityForResult(intent, 100);
			overridePendingTransition(0,0);
			
			if(isSetPoint) {
				exitFullScreenMode();
			}

		}

	}
	
	
	/**
	 * The end broadcast is always sent. In library mode, the error text
	 * "calrovio_library_search_stopped" separates a stopped search from one that ended normally.
	 */
	void finishTextSearch(String errorMsg) {
		
		Intent intent2 = new Intent();
		intent2.setAction("end_text_search");
		this.sendBroadcast(intent2);
		
		if(AppConfig2.syncEnabled) {
			
			if(SyncRegistry.statusSyncer != null) {
				
				if(errorMsg.equals("calrovio_library_search_stopped")) {
					SyncRegistry.statusSyncer.onStop();
				} else {
					SyncRegistry.statusSyncer.onStart();
				}
				
			}
		}
		
	}


	/**
	 * Locks to the current rotation when checked, otherwise unlocks with -1. The value is applied,
	 * saved and the check box hides after a delay.
	 */
	private void applyOrientationLock(boolean checked) {
		
		if (checked) {
			highlightIndex = DeviceUtils.getTargetRotation(this);
		} else {
			highlightIndex = -1;
		}
		
		setRequestedOrientation(highlightIndex);
		scheduleHideMenu(orientationLockCheckBox);
		PreferenceStore.setScreenOrientationLock(context, highlightIndex);

	}

	/**
	 * Returns the index of the spine whose href equals the URL exactly, or -1.
	 */
	private int findSpineIndex(String currentSpineUrl) {

		int lastIndex = getActiveWebView().pageList.size();
		for (int i = 0; i < lastIndex; i++) {
			if (currentSpineUrl.equals(((SpineItem) getActiveWebView().pageList.get(i)).href)) {
				return i;
			}
		}

		return -1;

	}

	/**
	 * Sets the return-to-previous and return-to-next labels. The back target is the newest history
	 * entry that is not the current place, e.g. [A, B, C] on C targets B and stateA 1. countD is
	 * its position plus childCount. The forward target is the forward top, or the one below it
	 * when the top is the current place. The labels show only outside sync mode.
	 */
	private void updatePageNavLabels(boolean isNightMode) {
		
		if(!isNightMode) {
			
			leftLabel.setVisibility(View.INVISIBLE);
			nextPageButton.setVisibility(View.INVISIBLE);
			
		} else {
			leftLabel.setVisibility(View.INVISIBLE);
			nextPageButton.setVisibility(View.INVISIBLE);
			
			int size1 = bookmarkList.size();
			int size2 = bookmarkList2.size();

			
			// With one history entry, it is the target whenever the reader has moved away from it.
			if(size1 == 1) {
				if(((NavPoint2) bookmarkList.get(0)).visible.equals("Y")) {
					boolean isSame = ReaderUtil.isSameReaderLocation(this.getActiveWebView().layoutState, ((NavPoint2) bookmarkList.get(0)));
					if (!isSame) {
						int basePage = ((NavPoint2) bookmarkList.get(0)).position;
						countD = ((NavPoint2) bookmarkList.get(0)).childCount + basePage;
						stateA = 0;
					    leftLabel.setText(ReaderUtil.getFormattedString(context, R.string.reflowbook_onepage_return_prev_page, countD));

					    if(!AppConfig2.syncEnabled || !ReaderState.isNightMode) {
						    leftLabel.setVisibility(View.VISIBLE);
					    }
					}	
				}
			} else if(size1 > 1) {
				
				if(((NavPoint2) bookmarkList.get(size1 -2)).visible.equals("Y")) {
					
					boolean isSame = ReaderUtil.isSameReaderLocation(this.getActiveWebView().layoutState, ((NavPoint2) bookmarkList.get(size1 -2)));
					// Standing on the second-last entry, the target is the one before it, and only
					// when at least three entries exist.
					if (isSame) {
						if(size1 > 2) {
							int basePage = ((NavPoint2) bookmarkList.get(size1 -3)).position;
							countD = ((NavPoint2) bookmarkList.get(size1 -3)).childCount + basePage;
							stateA = size1 - 3;
							leftLabel.setText(ReaderUtil.getFormattedString(context, R.string.reflowbook_onepage_return_prev_page, countD));
							if(!AppConfig2.syncEnabled || !ReaderState.isNightMode) {
								leftLabel.setVisibility(View.VISIBLE);
							}
						}
					}	else {
						int basePage = ((NavPoint2) bookmarkList.get(size1 -2)).position;
						countD = ((NavPoint2) bookmarkList.get(size1 -2)).childCount + basePage;
						stateA = size1 - 2;
						leftLabel.setText(ReaderUtil.getFormattedString(context, R.string.reflowbook_onepage_return_prev_page, countD));
						if(!AppConfig2.syncEnabled || !ReaderState.isNightMode) {
							leftLabel.setVisibility(View.VISIBLE);
						}
					}
				}
				
			}
			
			
			if (size2 > 0) {
				if (((NavPoint2) bookmarkList2.get(size2 -1)).visible.equals("Y")) {

					boolean isSame = ReaderUtil.isSameReaderLocation(getActiveWebView().layoutState, ((NavPoint2) bookmarkList2.get(size2 -1)));

					if (isSame) {
						if(size2 > 1) {
							int basePage = ((NavPoint2) bookmarkList2.get(size2 -2)).position;
							countE = ((NavPoint2) bookmarkList2.get(size2 -2)).childCount + basePage;
							lastPageCount = size2 - 2;
							// When the back label shows, the forward label shows only if its
							// target differs from the back target.
							if(leftLabel.getVisibility() == View.VISIBLE) {
								boolean isSameCheck = ReaderUtil.isSameReaderLocation(((NavPoint2) bookmarkList.get(stateA)), ((NavPoint2) bookmarkList2.get(lastPageCount)));
								if(!isSameCheck) {
									nextPageButton.setText(ReaderUtil.getFormattedString(context, R.string.reflowbook_onepage_return_next_page, countE));
									if(!AppConfig2.syncEnabled || !ReaderState.isNightMode) {
										nextPageButton.setVisibility(View.VISIBLE);
									}
								}
							} else {
								nextPageButton.setText(ReaderUtil.getFormattedString(context, R.string.reflowbook_onepage_return_next_page, countE));
								if(!AppConfig2.syncEnabled || !ReaderState.isNightMode) {
									nextPageButton.setVisibility(View.VISIBLE);
								}
							}
						}
					} else {
						int basePage = ((NavPoint2) bookmarkList2.get(size2 -1)).position;
						countE = ((NavPoint2) bookmarkList2.get(size2 -1)).childCount + basePage;
						lastPageCount = size2 - 1;
						if(leftLabel.getVisibility() == View.VISIBLE) {
							boolean isSameCheck = ReaderUtil.isSameReaderLocation(((NavPoint2) bookmarkList.get(stateA)), ((NavPoint2) bookmarkList2.get(lastPageCount)));
							if(!isSameCheck) {
								nextPageButton.setText(ReaderUtil.getFormattedString(context, R.string.reflowbook_onepage_return_next_page, countE));
								if(!AppConfig2.syncEnabled || !ReaderState.isNightMode) {
									nextPageButton.setVisibility(View.VISIBLE);
								}
							}
						} else {
							nextPageButton.setText(ReaderUtil.getFormattedString(context, R.string.reflowbook_onepage_return_next_page, countE));
							if(!AppConfig2.syncEnabled || !ReaderState.isNightMode) {
								nextPageButton.setVisibility(View.VISIBLE);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Changes the bookmark menu's height through LayoutHeightRunnable2, posted after 300 ms when
	 * showing and 50 ms when hiding.
	 */
	private void animateAdjustMenu(boolean show) {

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bookMarkOnAdjustMenu
				.getLayoutParams();
		LayoutHeightRunnable2 runnable  = null;
		
		if(show) {
			runnable  = new LayoutHeightRunnable2(this, show, params);
		} else {
			runnable  = new LayoutHeightRunnable2(this, show, params);
		}
		
		Handler handler = new Handler();
		int animationDuration = (show) ? 300 : 50;
		handler.postDelayed(runnable, animationDuration);

	}
	
	
	/**
	 * Despite the name, true clears FLAG_FULLSCREEN and shows the system UI, and false sets full
	 * screen with low-profile system UI. Devices of one brand are left untouched.
	 */
	private void setSystemBarsHidden(boolean hidden) {
	
		if(!android.os.Build.BRAND.equals("Jide")) {	
			Window window = getWindow();
			WindowManager.LayoutParams lp = window.getAttributes();
			
			if (hidden == true) {
				lp.flags = lp.flags & ~(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				bottomBar.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
			} else {
				lp.flags = lp.flags | WindowManager.LayoutParams.FLAG_FULLSCREEN;
				bottomBar.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			}
	
			window.setAttributes(lp);

		}
		
	}
	
	
	/**
	 * Opens the reader menus. In sync mode with a note syncer the host menu is shown instead.
	 * Otherwise the top settings panel, brightness and orientation controls animate in and hide
	 * themselves after a delay. The page move toolbar and return labels appear only when TTS is
	 * not ready and isDrag is true. Immersive mode is always turned off.
	 */
	private void showSettingsMenu(boolean isDrag) {
		
		if(AppConfig2.syncEnabled) {
			if(SyncRegistry.noteSyncer != null) {
				if(!flagM) {
					setSystemBarsHidden(true);
					DeviceUtils.setImmersiveMode(getWindow(), false);
				    
				    SyncRegistry.noteSyncer.setVisible(true);
				    flagM = true;
				    
				    return;
				}
			}
		}
		
		if (!flagM) {
			setSystemBarsHidden(true);
			
			animateAdjustMenu(true);
			if (!this.isTtsReady() && isDrag) {
				showToolbar();
				updatePageNavLabels(true);
			}
			
			if (bookMarkOnMenu.getVisibility() == View.VISIBLE) {
				setCloseIconVisible(false);
			} else {
				setCloseIconVisible(true);
			}

			Animation slideUpRight = AnimationUtils.loadAnimation(context, R.anim.pump_bottom);
			settingsPanel.startAnimation(slideUpRight);
			settingsPanel.setVisibility(View.VISIBLE);
			
			Animation slideUpRight2 = AnimationUtils.loadAnimation(context, R.anim.pump_right);
			brightnessContainer.startAnimation(slideUpRight2);
			brightnessContainer.setVisibility(View.VISIBLE);
			flashView(brightnessContainer);
			
			Animation slideUpRight3 = AnimationUtils.loadAnimation(context, R.anim.pump_right);
			orientationLockCheckBox.startAnimation(slideUpRight3);
			orientationLockCheckBox.setVisibility(View.VISIBLE);
			scheduleHideMenu(orientationLockCheckBox);
			
			flagM = true;
		}
		
		DeviceUtils.setImmersiveMode(getWindow(), false);
		
	}
	
	
	/**
	 * Shows or hides the close icon and turns its clicks on or off together with it.
	 */
	private void setCloseIconVisible(boolean isVisible) {
		
		if(isVisible) {
			closeIcon.setClickable(true);
			closeIcon.setVisibility(View.VISIBLE);
		} else {
			closeIcon.setClickable(false);
			closeIcon.setVisibility(View.INVISIBLE);
		}
		
	}

	/**
	 * Hides the bookmark-on menu, with animation when asked, and brings the close icon back;
	 * nothing happens when the menu is not visible.
	 */
	private void hideBookmarkMenu(boolean isAnimated) {
		
		if (bookMarkOnMenu.getVisibility() == View.VISIBLE) {
			setCloseIconVisible(true);
			if (isAnimated) {
				Animation slideDownLeft = AnimationUtils.loadAnimation(context,	R.anim.shrink_from_bottomleft_to_topright);
				bookMarkOnMenu.startAnimation(slideDownLeft);
			}
			bookMarkOnMenu.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Turns a seek bar value into a page or entry number, the reverse of updateSeekProgress. With
	 * scale s the number is (value + s) / s in integer division. E.g. s 100 and value 200 gives 3,
	 * and value 0 gives 1. Values past the paginated range or the entry count are ignored.
	 */
	void navigateToEntryPage(int pageNumber) {

		if(navigationEntries.size() == 0) return;
		
		int spineCount = ((NavPoint) navigationEntries.get(0)).tocPage;

		if(spineCount > 0) {
			pageNumber = (pageNumber + spineCount) / spineCount;
		}
		
		if (pageNumber <= 0) { pageNumber = 1; }
		
		if(((NavPoint) navigationEntries.get(0)).completeYn.equals("Y")) {
			
	        // only pages within the paginated range can be selected
	        if(pageNumber <= ((NavPoint) navigationEntries.get(0)).bookPageCount) {
	        	updateEntryForPage(pageNumber);
	        }
	        
		} else {
	        if(pageNumber <= navigationEntries.size() ) {
	        	showPendingEntry(pageNumber);
	        }
	    }
		
	}

	/**
	 * Passes the skip-page-breaks switch to the player when one exists.
	 */
	private void applySkipPageBreaks(boolean isGoPageBreak) {
		
		if(autoTurnEnabled) {
	        if (mediaController != null) {
	        	mediaController.setSkipPageBreaks(isGoPageBreak);
	        }
		}
		
	}

	/**
	 * Picks the entry shown for a book page: searching from the end, the first entry whose
	 * distancePage + totalPage is not above the page, or 0 when none is. Lists over 15 entries
	 * compare the page with the end of entry (size / 2) - 1 and search only one half. E.g. 20
	 * entries use entry 9.
	 */
	private void updateEntryForPage(int pageNumber) {
		
		int navPointIndex = 0;
		int packageNumberSliceSize = navigationEntries.size();
		int midleElement = packageNumberSliceSize / 2;
		
	    if (packageNumberSliceSize != 0) {
	    	
	    	if (packageNumberSliceSize <= 15) {
	    		
	    		for(int i = packageNumberSliceSize - 1; i >= 0; i--) {
	    			if(pageNumber >= ((NavPoint)navigationEntries.get(i)).distancePage + ((NavPoint)navigationEntries.get(i)).totalPage) {
	    				navPointIndex = i;
	    				break;
	    			}
	    		}

	        }  else {
	        	
	        	// larger lists are searched from the half the page falls into
	        	if (pageNumber < ((NavPoint)navigationEntries.get(midleElement -1)).distancePage + ((NavPoint)navigationEntries.get(midleElement -1)).totalPage) {
	        		
	        		for(int i= midleElement - 2; i >= 0; i--) {

	        			if(pageNumber >= ((NavPoint)navigationEntries.get(i)).distancePage + ((NavPoint)navigationEntries.get(i)).totalPage) {
	        				navPointIndex = i;
	        				break;
	        			}
	        				
	        		}

	        	} else if (pageNumber > ((NavPoint)navigationEntries.get(midleElement -1)).distancePage + ((NavPoint)navigationEntries.get(midleElement -1)).totalPage) {
	        		
	        		for(int i = packageNumberSliceSize -1; i >= midleElement -1; i--) {

	        			if(pageNumber >= ((NavPoint)navigationEntries.get(i)).distancePage + ((NavPoint)navigationEntries.get(i)).totalPage) {
	        				navPointIndex = i;
	        				break;
	        			}

	        		}

	        	} else {
	        		navPointIndex =  midleElement -1; 
	        	}
	        	
	        }
	    	
			// The chosen entry and page are kept for applySelectedEntry, and the label shows the
			// page over the book total.
			entryIndex = navPointIndex;
			pageCountB = pageNumber;
			
			currentPageText.setText(((NavPoint) navigationEntries.get(navPointIndex)).title);
			pageNaviNumber.setText(pageCountB + " / " + ((NavPoint) navigationEntries.get(navPointIndex)).bookPageCount);
			searchText = ((NavPoint) navigationEntries.get(navPointIndex)).title;
			
	    }
	    
    }

	/**
	 * Before pagination ends, the 1-based number picks the entry directly and the page label reads
	 * "ready".
	 */
	private void showPendingEntry(int pageIndex) {
		if(navigationEntries.size() == 0) return;

        int pageIndexedByZero = pageIndex -1;
        entryIndex = pageIndexedByZero;
        int navPointIndex = pageIndexedByZero;
        currentPageText.setText(((NavPoint) navigationEntries.get(navPointIndex)).title);
        pageNaviNumber.setText("ready");
        searchText = context.getString(R.string.msg_title_will_appear_after_pagenation);
    	
    }

	
	/**
	 * Builds TTS settings from the book's language and the saved reading pitch, rate and
	 * parenthesis option.
	 */
	@Override
	TtsSettings createTtsHelper() {
	    Locale preferredLocale = LocaleParser.parseLocale(bookInfo.language);
	    boolean readInParentheses = PreferenceStore.getTtsReadTextInParen(context);
	    float pitch = PreferenceStore.getTtsPitch(context);
	    float rate = PreferenceStore.getTtsRate(context);
	    return new TtsSettings(preferredLocale, readInParentheses, pitch, rate);
	}
	
	
	/**
	 * After the base class work, ResumeTask runs 30 ms later, tagged with lock so releaseTts can
	 * remove it.
	 */
	@Override
	void lockOrientation() {
		super.lockOrientation();
		eventHandler.postDelayedWithToken(new ResumeTask(this), lock, 30);
	}

	/**
	 * After the base class work, PauseTask runs 30 ms later, tagged with lock.
	 */
	@Override
	void unlockOrientation() {
		super.unlockOrientation();
		eventHandler.postDelayedWithToken(new PauseTask(this), lock, 30);
	}

	/**
	 * Gives the highlight overlay the active page's geometry: the whole view rectangle mapped into
	 * the overlay's coordinates, plus the current scroll offsets and page numbers.
	 */
	@Override
	void onTtsReady() {
		ReflowWebView wv = getActiveWebView();
		PageInfo info = new PageInfo();
		info.pageSide = PageSide.SINGLE;
		info.pageIndex = wv.pageState2.page;
		info.pageCount = wv.getSpineTotalPage();
		info.bounds = RectUtil.toRelativeRect(
				new Rect(0, 0, wv.getWidth(), wv.getHeight()), wv,
				ttsHighlightView);
		info.offsetX = wv.getScrollX();
		info.offsetY = wv.getScrollY();
		ttsHighlightView.setPageInfoWithHandler(info);
	}

	@Override
	void showPanelOnLoad() {
		openToc(true);
	}

	/**
	 * Moves one page back inside the current spine. The first page of the book shows a toast and
	 * stops. At page 1 of a later spine, the page number is left as it is. The page change is then
	 * reported through onPageSpanChanged with direction 1, and media overlay restarts 1 ms later
	 * after a real move.
	 */
	@Override
	void onPaginationStart() {
		getActiveWebView().getSpineSize();
		getActiveWebView().getSpineTotalPage();
		int spineIdx = getActiveWebView().getSpineIndex();
		int curPage = getActiveWebView().getSpinePage();
		if (spineIdx == 0 && curPage == 1) {
			Alerts.showToast(context, R.string.msg_page_first);
			return;
		}
		if (curPage != 1) {
			getActiveWebView().pageState2.page--;
			getActiveWebView().reloadHighlights2();
			getActiveWebView().setCurrentPage(
					getActiveWebView().pageState2.page);
		}
		showActiveWebView(activeWebViewIndex);
		getActiveWebView().highlightManager.clearLayers();
		highlightMode = false;
		scrollOffset = 0;
		onPageSpanChanged(getActiveWebView().getSpineSettings(),
				activeWebViewIndex, 1);
		getActiveWebView().applyScrollMode(0, 2);
		if (autoTurnEnabled && mediaActive && curPage != 1)
			requestNextPlayback(1);
		if (AppConfig2.syncEnabled && ReaderState.isNightMode
				&& SyncRegistry.chapterSyncer != null) {

		}
	}

	/**
	 * Moves one page forward inside the current spine, the mirror of onPaginationStart, with
	 * direction 2. On the last page of a spine, playback restarts at once only when the next spine
	 * is the final one.
	 */
	@Override
	void onPaginationEnd() {
		int spineTotal = getActiveWebView().getSpineSize();
		int totalPage = getActiveWebView().getSpineTotalPage();
		int spineIdx = getActiveWebView().getSpineIndex();
		int curPage = getActiveWebView().getSpinePage();
		if (spineIdx == spineTotal - 1 && curPage == totalPage) {
			Alerts.showToast(context, R.string.msg_page_last);
			return;
		}
		if (curPage != totalPage) {
			getActiveWebView().pageState2.page++;
			getActiveWebView().reloadHighlights2();
			getActiveWebView().setCurrentPage(
					getActiveWebView().pageState2.page);
		}
		showActiveWebView(activeWebViewIndex);
		getActiveWebView().highlightManager.clearLayers();
		highlightMode = false;
		scrollOffset = 0;
		onPageSpanChanged(getActiveWebView().getSpineSettings(),
				activeWebViewIndex, 2);
		getActiveWebView().applyScrollMode(0, 2);
		if (autoTurnEnabled && mediaActive) {
			if (curPage != totalPage)
				requestNextPlayback(1);
			else if (spineIdx + 2 == spineTotal)
				requestNextPlayback(0);
		}
		if (AppConfig2.syncEnabled && ReaderState.isNightMode
				&& SyncRegistry.chapterSyncer != null) {

		}
	}

	/** 1: 책의 첫 페이지, 2: 책의 마지막 페이지, 0: 그 외 */
	@Override
	int getSpreadStatus() {
		int spineTotal = getActiveWebView().getSpineSize();
		int totalPage = getActiveWebView().getSpineTotalPage();
		int spineIdx = getActiveWebView().getSpineIndex();
		int curPage = getActiveWebView().getSpinePage();
		if (spineIdx == 0 && curPage == 1)
			return 1;
		if (spineIdx == spineTotal - 1 && curPage == totalPage)
			return 2;
		return 0;
	}

	/**
	 * The previous neighbour is ready once its page has loaded.
	 */
	@Override
	boolean hasPreviousPage() {
		return leftWebView2.isPageReady;
	}

	@Override
	boolean hasNextPage() {
		return rightWebView2.isPageReady;
	}

	/**
	 * Deactivates pagination, and clears the page label when a current spine exists.
	 */
	@Override
	void checkBookmarkOnLoad() {
		pageWebView.active = false;
		if (bookLoader.getCurrentSpine(bookInfo) > 0)
			onPopupAction(1, "", false);
	}

	@Override
	void onReaderReset() {
	}

	@Override
	void postCurlRedraw() {
	}

	/**
	 * Orientation values 2 and 3 count as two-page mode; 1 and any other value do not.
	 */
	@Override
	boolean isTwoPageMode() {
		if (bookInfo.screenOrientation == 3 || bookInfo.screenOrientation == 2) {
			return true;
		}
		if (bookInfo.screenOrientation == 1) {
			return false;
		}
		return false;
	}

	@Override
	void captureSpreadBitmaps() {
	}

	/**
	 * This reader answers 4, which getPageMode maps to SCROLL, so the page mode reported here is
	 * always SCROLL.
	 */
	@Override
	int getCurlPageCount() {
		return 4;
	}

	/** 대기 중인 갱신 요청 여부를 돌려주고 초기화한다 */
	@Override
	boolean consumePendingTurn() {
		boolean val = pendingRefresh;
		pendingRefresh = false;
		return val;
	}

	/**
	 * Asks eventHandler to handle message 1004.
	 */
	@Override
	void postRefreshMessage() {
		eventHandler.sendEmptyMessage(1004);
	}

	@Override
	void onMemoMenuReady() {
	}

	@Override
	void onSearchMenuReady() {
		pauseMediaPlayer();
	}

	/**
	 * Returns navigation lists for the host. Table of contents, landmarks, page list and
	 * illustrations are loaded into the reused field lists with the current page, or 0 before
	 * pagination. Until pagination is final, the current file's entry is marked. Images and tables
	 * need AppConfig.imageTableEnabled. navigationEntries must not be empty for the first four
	 * kinds.
	 */
	@Override
	public ArrayList getNavItems(NavItemType index) {
		if (index == NavItemType.TOC || index == NavItemType.LANDMARK
				|| index == NavItemType.PAGELIST || index == NavItemType.LOI) {
			int curPage = getActiveWebView().getSpinePageNumber();
			if (getActiveWebView().getBookTotalPage() < 1)
				curPage = 0;
			ArrayList result = null;
			if (index == NavItemType.TOC) {
				result = ReaderBridge.loadSearchResults(context, "1", tocItems,
						bookInfo, curPage);
				if (!((NavPoint) navigationEntries.get(0)).completeYn.equals("Y"))
					ReaderBridge.markSelectedPage(
							getActiveWebView().bookFileName, tocItems, result);
				return result;
			} else if (index == NavItemType.LANDMARK) {
				result = ReaderBridge.loadSearchResults(context, "2",
						landmarkItems, bookInfo, curPage);
				if (!((NavPoint) navigationEntries.get(0)).completeYn.equals("Y"))
					ReaderBridge.markSelectedPage(
							getActiveWebView().bookFileName, landmarkItems,
							result);
				return result;
			} else if (index == NavItemType.PAGELIST) {
				result = ReaderBridge.loadSearchResults(context, "3",
						pageListItems, bookInfo, curPage);
				if (!((NavPoint) navigationEntries.get(0)).completeYn.equals("Y"))
					ReaderBridge.markSelectedPage(
							getActiveWebView().bookFileName, pageListItems,
							result);
				return result;
			} else if (index == NavItemType.LOI) {
				result = ReaderBridge.loadSearchResults(context, "4", loiItems,
						bookInfo, curPage);
				if (!((NavPoint) navigationEntries.get(0)).completeYn.equals("Y"))
					ReaderBridge.markSelectedPage(
							getActiveWebView().bookFileName, loiItems, result);
				return result;
			} else
				return null;
		} else if (index == NavItemType.HIGHLIGHT)
			return ReaderBridge.loadSearchResults(context, highlightItems, bookInfo);
		else if (index == NavItemType.MEMO)
			return ReaderBridge
					.loadPenItems(context, highlightItems2, bookInfo);
		else if (index == NavItemType.BOOKMARK)
			return ReaderBridge.loadBookmarks(context, bookmarkItems, bookInfo);
		else if (index == NavItemType.IMAGE) {
			// The image and table lists return null while AppConfig.imageTableEnabled is off.
			if (!AppConfig.imageTableEnabled)
				return null;
			return ReaderBridge.loadTocItems(context, imageItems, bookInfo);
		} else if (index == NavItemType.TABLE) {
			if (!AppConfig.imageTableEnabled)
				return null;
			return ReaderBridge.loadTextItems(context, tableItems, bookInfo);
		} else
			return null;
	}

	/**
	 * Makes a bookmark range for the current page unless media overlay plays; reflowFlag pages
	 * only get a toast.
	 */
	@Override
	public void onPlay() {
		if (!autoTurnEnabled || !mediaActive) {
			if (getActiveWebView().reflowFlag)
				Alerts.showToast(
						context,
						R.string.msg_highlight_memo_bookmark_can_use_after_mathml_optimization);
			else
				getActiveWebView().makeBookmarkRange(1,
						ReflowWebView.LAYOUT_SINGLE);
		}
	}

	/**
	 * Sets the highlight colour on all three views, then runs selection action 1 and page message
	 * 1 on the active view.
	 */
	@Override
	public void onPageChanged2(int highlightColor) {
		leftWebView.highlightColor = highlightColor;
		centerWebView.highlightColor = highlightColor;
		rightWebView.highlightColor = highlightColor;
		getActiveWebView().selectionCallback.onAction(1);
		getActiveWebView().sendPageMessage(1);
	}

	/**
	 * Jumps to a spine and optional anchor like a table-of-contents click and turns on
	 * skip-page-breaks. The highlightIndex parameter is not read; the field of that name keeps its
	 * value.
	 */
	public void openHighlight(int spineIndex, int highlightIndex, String anchor) {
		ttsEnabled = true;
		int curSpine = getActiveWebView().getSpineIndex();
		int curPage = getActiveWebView().getSpinePage();
		anchorText = anchor;
		bookInfo.spineIndex = spineIndex;
		bookInfo.page = 1;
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

	/**
	 * Sets the highlight colour everywhere. With no memo the selection callback highlights the
	 * selection. With memo text, the memo popup result 2 path in onActivityResult starts the
	 * selection with that text.
	 */
	@Override
	public void navigateTo(int highlightColor, String memoText) {
		leftWebView.highlightColor = highlightColor;
		centerWebView.highlightColor = highlightColor;
		rightWebView.highlightColor = highlightColor;
		if (memoText.length() == 0)
			getActiveWebView().selectionCallback.onAction(1);
		else {
			Intent intent = new Intent();
			intent.putExtra("intent_memo_popup_result", 2);
			intent.putExtra("intent_new_memo_text", memoText);
			onActivityResult(1010, -1, intent);
		}
		getActiveWebView().sendPageMessage(1);
	}

	/**
	 * Runs popup and view actions by number: 0 exits, 1 sets the page label, 4 leaves full screen,
	 * 5 toggles menus. 6 to 9 handle the bookmark button and menus, with value parsed as a view
	 * index for 8. 10 opens search, 12 and 15 the video layer, 13 shares and 14 opens the
	 * dictionary. 16 sends message 6 after 20 ms. Other numbers do nothing.
	 */
	@Override
	void onPopupAction(int action, String value, boolean flag) {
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
			hideBookmarkMenu(flag);
		else if (action == 10) {
			showSettingsMenu(true);
			delayedLookup(value);
		} else if (action == 11)
			updatePageNavLabels(true);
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

	/**
	 * Opens the table viewer only when image and table lists are enabled.
	 */
	@Override
	public void openBook(Activity activity, int requestCode, int position) {
		if (AppConfig.imageTableEnabled)
			activity.startActivityForResult(
					ReaderBridge.createViewerIntent(context, position, tableItems,
							bookInfo), requestCode);
	}

	@Override
	void disableHighlightOnOther(WebView view) {
	}

	@Override
	void loadOnOtherView(WebView view, String url) {
	}

	@Override
	void loadOnOtherViewAt(WebView view, String description, int errorCode) {
	}

	@Override
	void loadPairOnOtherView(WebView view, String url, String readInt) {
	}

	/**
	 * The host bar is rotated 180 degrees for orientations 2 and 3, so its progress runs the other
	 * way.
	 */
	@Override
	public void bindSeekBar(SeekBar seekBar) {
		pageSeekBar = seekBar;
		if (bookInfo.screenOrientation == 2 || bookInfo.screenOrientation == 3)
			pageSeekBar.setRotation(180.0F);
		pageSeekBar.setOnSeekBarChangeListener(new PageSeekListener(this));
	}

	/**
	 * Maps the enum to stored codes 1 original, 3 left and 2 justify, the reverse of getTextAlign.
	 * Any other value keeps the current code and still reapplies it.
	 */
	@Override
	public void setTextAlign(TextAlign fontType) {
		int newValue = bookInfo.textAlign;
		if (fontType == TextAlign.ORIGINAL)
			newValue = 1;
		else if (fontType == TextAlign.LEFT)
			newValue = 3;
		else if (fontType == TextAlign.JUSTIFY)
			newValue = 2;
		bookInfo.textAlign = newValue;
		applySetting(SettingKey.PARAGRAPH_ALIGN, newValue);
	}

	/**
	 * Maps white to 1, sepia to 3 and black to 2, the reverse of getThemeColor, then saves the
	 * value and reapplies the theme.
	 */
	@Override
	public void setTheme(ThemeColor index) {
		int newValue = PreferenceStore.getBookBackground(context);
		if (index == ThemeColor.WHITE)
			newValue = 1;
		else if (index == ThemeColor.SEPIA)
			newValue = 3;
		else if (index == ThemeColor.BLACK)
			newValue = 2;
		PreferenceStore.setBookBackground(context, newValue);
		applySetting(SettingKey.THEME, newValue);
	}

	/**
	 * Opens the item at viewId in the list last filled by getNavItems. Each kind builds its own
	 * intent and goes through the same onActivityResult(100) path as a table-of-contents click.
	 * Image and table items also save button codes 6 and 7 first, so that path treats them as page
	 * jumps. Negative or out-of-range indexes are ignored.
	 */
	@Override
	public void setNavItems(NavItemType type, int viewId) {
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
					if (viewId < highlightItems2.size()) {
						Intent intent = ReaderBridge
								.createPenPageIntent(context,
										(AnnotationRecord) highlightItems2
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
					if (AppConfig.imageTableEnabled && viewId < imageItems.size()) {
						Intent intent = ReaderBridge.createTocIntent(context,
								(ImageTableEntry) imageItems.get(viewId));
						if (intent != null) {
							PreferenceStore.setTocLastButtonClick(context, 6);
							onActivityResult(100, -1, intent);
						}
					}
				} else if (type == NavItemType.TABLE) {
					if (AppConfig.imageTableEnabled && viewId < tableItems.size()) {
						Intent intent = ReaderBridge.createTocIntent(context,
								(ImageTableEntry) tableItems.get(viewId));
						if (intent != null) {
							PreferenceStore.setTocLastButtonClick(context, 7);
							onActivityResult(100, -1, intent);
						}
					}
				}

			} else {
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

	/**
	 * Turns on sync mode and stores the host's renderer, page, theme, note and display settings in
	 * static holders used by the rest of the reader.
	 */
	@Override
	public void setupViews(RenderSettings renderSettings,
			ReaderConfig readerConfig, DisplaySettings displaySettings,
			ReaderTheme readerTheme, NoteCallback noteCallback,
			PageViewClasses pageViewClasses) {
		AppConfig2.syncEnabled = true;
		ReaderSession.setReaderInfo(renderSettings);
		ReaderSession.setPageSettings(readerConfig);
		ConfigHolder.setConfig(readerTheme);
		ContentListenerHolder.setListener(noteCallback);
		ReaderApi.applyThemeSettings(pageViewClasses);
		ReaderSession.setReaderConfig(displaySettings);
	}

	/**
	 * The host listeners below are stored in static SyncRegistry fields, so they stay set for
	 * later reader instances until replaced.
	 */
	@Override
	public void handle(ItemSelectListener listener) {
		SyncRegistry.accountSyncer = listener;
	}

	@Override
	public void handle(HighlightListener listener) {
	}

	@Override
	public void handle(PageChangeListener listener) {
	}

	@Override
	public void handle(TouchListener listener) {
		SyncRegistry.highlightSyncerAlt = listener;
	}

	@Override
	public void handle(SettingsListener listener) {
		SyncRegistry.documentSyncer = listener;
	}

	@Override
	public void handle(SelectionListener listener) {
		SyncRegistry.tocSyncerAlt = listener;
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
	public void handle(ZoomListener listener) {
		SyncRegistry.connectionSyncer = listener;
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
	public void handle(ReaderController controller) {
		SyncRegistry.statusSyncer = controller;
	}

	@Override
	public void handle(DrawListener listener) {
		SyncRegistry.tocSyncer = listener;
	}

	@Override
	public void handle(ObserverRegistry callback) {
		SyncRegistry.syncTarget = callback;
	}

	@Override
	public void handle(LayoutListener callback) {
		SyncRegistry.settingSyncer = callback;
	}

	/**
	 * Runs after a setting change is laid out. Each view holding a file is locked, reset, flagged
	 * for double page turn and sent message 1009. The theme or font size is reapplied according to
	 * displayMode, and media overlay marks are refreshed. Font and paragraph changes arm
	 * autoTurnOn so releasePageView can send one refresh, and dialogs close last.
	 */
	@Override
	void onWebViewAttached(ReflowWebView view) {
		boolean hasLeftPage = false;
		boolean hasCenterPage = false;
		boolean hasRightPage = false;
		if (leftWebView.bookFilePath.length() > 0) {
			hasLeftPage = true;
		}

		if (centerWebView.bookFilePath.length() > 0) {
			hasCenterPage = true;
		}

		if (rightWebView.bookFilePath.length() > 0) {
			hasRightPage = true;
		}

		if (hasLeftPage) {
			leftWebView.isLocked = true;
			leftWebView.resetLayout();
			leftWebView.isDoublePageTurn = true;
			leftWebView.uiHandler.sendEmptyMessage(1009);
		}

		if (hasCenterPage) {
			centerWebView.isLocked = true;
			centerWebView.resetLayout();
			centerWebView.isDoublePageTurn = true;
			centerWebView.uiHandler.sendEmptyMessage(1009);
		}

		if (hasRightPage) {
			rightWebView.isLocked = true;
			rightWebView.resetLayout();
			rightWebView.isDoublePageTurn = true;
			rightWebView.uiHandler.sendEmptyMessage(1009);
		}

		if (this.displayMode == SettingKey.THEME) {
			this.applyTheme();
		} else if (this.displayMode == SettingKey.FONT_SIZE) {
			leftWebView.applyFontSize();
			centerWebView.applyFontSize();
			rightWebView.applyFontSize();
		}

		if (this.autoTurnEnabled) {
			leftWebView.refreshMediaOverlay();
			centerWebView.refreshMediaOverlay();
			rightWebView.refreshMediaOverlay();
		}

		if (this.displayMode == SettingKey.FONT_FAMILY
				|| this.displayMode == SettingKey.FONT_SIZE
				|| this.displayMode == SettingKey.LINE_HEIGHT
				|| this.displayMode == SettingKey.PARAGRAPH_ALIGN) {
			this.autoTurnOn = true;
		}

		this.dismissDialogs();
	}

	/**
	 * Runs TtsRangeRunnable for the text after 30 ms, tagged with lock.
	 */
	@Override
	void addTtsCallback(TtsText text) {
		this.eventHandler.postDelayedWithToken(new TtsRangeRunnable(this, text), this.lock,
				30L);
	}

	/**
	 * Passes the new TTS state, rate and pitch to MediaStateRunnable after 30 ms, tagged with
	 * lock.
	 */
	@Override
	void setTtsHelper(TtsSettings settings) {
		PlaybackState state = settings.getState();
		float speechRate = settings.getRate();
		float pitch = settings.getPitch();
		this.eventHandler.postDelayedWithToken(new MediaStateRunnable(this, state, settings, speechRate,
				pitch), this.lock, 30L);
	}

	@Override
	void navigateToAnchor(AnchorNode link, int position) {
		this.pageLoadFlag = false;
		if (new CfiParser().isCfiUrl(link.href)) {
			this.handle(link);
		} else if (link.href.indexOf("http://") < 0
				&& link.href.indexOf("https://") < 0
				&& link.href.indexOf("mailto:") < 0
				&& link.href.indexOf("tel:") < 0) {
			if (link.href.indexOf("itms-books://") >= 0) {
				Alerts.showConfirm(this.context,
						R.string.msg_exit_from_reader,
						R.string.msg_external_link_open_outside_of_reader,
						R.string.label_open,
						new ItmsLinkClickListener(this, link),
						R.string.label_cancel);
			} else if (link.href.indexOf(".pdf") >= 0) {
				String pdfPath = FileUtil.resolveSdcardPath(this.context, link.href,
						this.getActiveWebView().getSpineOpfDir());
				// An empty resolved path means the pdf was not found, and nothing is offered.
				if (!pdfPath.equals("")) {
					Alerts.showConfirm(this.context,
							R.string.msg_exit_from_reader,
							R.string.msg_external_link_open_outside_of_reader,
							R.string.label_open,
							new OpenPdfLinkListener(this, pdfPath),
							R.string.label_cancel);
				}
			} else if (link.href.indexOf("file://") >= 0) {
				String path = ReaderUtil.relativePathAfter(link.href,
						this.getActiveWebView().getSpineOpfDir());
				if (!path.equals("")) {
					String spinePath = ReaderUtil.stripFragment(path);
					String anchor = ReaderUtil.extractFragment(path);
					int spineIndex = this.bookLoader.getSpineIndex(this.getActiveWebView().getSpineSettings(), spinePath);
					if (link.epubType.equals("noteref")) {
						this.startTextSelection(link, spinePath, anchor);
					} else {
						this.navigateToLink(spineIndex, link.href, spinePath, anchor);
					}
				}
			}
		} else {
			Alerts.showConfirm(this.context,
					R.string.msg_exit_from_reader,
					R.string.msg_external_link_open_outside_of_reader,
					R.string.label_open,
					new StoreLinkClickListener(this, link),
					R.string.label_cancel);
		}
	}

	/**
	 * Speaks memo text, or stops TTS when it is null. When the item is in the current spine, the
	 * visible part of the page is given in document coordinates: the scroll offset plus the view
	 * size, rounded to a Rect.
	 */
	@Override
	void setVoiceText(SpineItem item, String memoText) {
		if (memoText == null) {
			this.stopTts();
		} else {
			ReflowWebView view = this.getActiveWebView();
			int spineIndex = item.spineIndex;
			int pageIndex = view.pageState2.epubFormat;
			Rect visibleRect = null;
			if (item.spineIndex == view.pageState2.spineIndex) {
				visibleRect = new Rect();
				float left = (float) view.getScrollX();
				float top = (float) view.getScrollY();
				float right = (float) view.getWidth() + left;
				float bottom = (float) view.getHeight() + top;
				(new RectF(left, top, right, bottom)).round(visibleRect);
			}

			this.speak(spineIndex, pageIndex, visibleRect, memoText);
		}
	}

	/**
	 * Updates everything after the active view shows a new page. Calls from other views or for an
	 * empty book are ignored. The bookmark menu is closed and menus reopened as needed, and the
	 * bookmark range is made. The place is recorded and labels updated, then the neighbours are
	 * reassigned and preloaded. Direction 1 preloads the previous spine, 2 the next and 0 both,
	 * and the seek bar updates.
	 */
	@Override
	void onPageSpanChanged(BookInfo settings, int index, int direction) {
		if (index == this.activeWebViewIndex && this.getActiveWebView().getSpineSize() != 0) {
			this.hideBookmarkMenu(false);
			this.showReader();
			// The bookmark-on menu opens automatically when the page has annotations, except in
			// sync mode with ReaderState.isNightMode set.
			if (this.getActiveWebView().annotationItems.size() > 0 && (!AppConfig.syncEnabled || AppConfig.syncEnabled && !ReaderState.isNightMode)) {
				this.showMenuIfAllowed(index);
			}

			if (this.getActiveWebView().isPageReady && this.highlightMode) {
				this.highlightMode = false;
				this.showSettingsMenu(true);
			}

			this.getActiveWebView().makeBookmarkRange(1, ReflowWebView.LAYOUT_SPREAD);
			if (this.loadStep == 0) {
				this.loadStep = 1;
			} else if (this.loadStep == 1) {
				this.loadStep = 2;
				this.bookData = null;
			}

			this.recordPageHistory(direction);
			this.updatePageNavLabels(true);
			if (!this.pagesLoaded) {
				this.assignNeighborWebViews();
				if (direction == 1 || direction == 0) {
					this.handle(settings);
				}

				if (direction == 2 || direction == 0) {
					this.preloadNextSpine(settings);
				}

				this.showSpinePage(settings);
			}

			if (direction != 1 && direction != 2 && AppConfig.syncEnabled && ReaderState.isNightMode) {
				;
			}
		}
	}

	/**
	 * Saves edited memo text for the pen identified by ReaderState2.opfDir through memo result 3.
	 * Empty text does nothing.
	 */
	@Override
	public void navigateToHref(String memoText) {
		if (memoText.length() != 0) {
			Intent intent = new Intent();
			intent.putExtra("intent_memo_popup_result", 3);
			intent.putExtra("intent_pen_pk", ReaderState2.opfDir);
			intent.putExtra("intent_new_memo_text", memoText);
			this.onActivityResult(1010, -1, intent);
			this.getActiveWebView().sendPageMessage(1);
		}
	}

	/**
	 * Starts a new search: old results are dropped, a cap below 1 means unlimited, and message 4
	 * carries the keyword. Blank keywords are ignored.
	 */
	@Override
	public void setLabel(String keyword, int maxResults) {
		if (keyword.trim().length() != 0) {
			this.clearMarkers();
			if (maxResults < 1) {
				this.maxHighlights = Integer.MAX_VALUE;
			} else {
				this.maxHighlights = maxResults;
			}

			Message message = this.eventHandler.obtainMessage(4);
			message.obj = keyword;
			this.eventHandler.sendMessage(message);
		}
	}

	/**
	 * Handles a tapped media element. Audio and video open in an outside viewer. Images in sync
	 * mode go to the host image writer, and the reader's own popup is used when the host declines
	 * or no writer exists. Other tags only leave full screen.
	 */
	@Override
	void loadChapterAt(String tagName, String src, int position) {
		if (!tagName.equals("img") && !tagName.equals("image")) {
			Intent intent;
			if (tagName.equals("audio")) {
				intent = new Intent("android.intent.action.VIEW");
				intent.setDataAndType(FileUtil.parseUri(src), "audio/*");
				intent.addFlags(268435456);
				this.startActivity(intent);
			} else if (tagName.equals("video")) {
				intent = new Intent("android.intent.action.VIEW");
				intent.setDataAndType(FileUtil.parseUri(src), "video/*");
				intent.addFlags(268435456);
				this.startActivity(intent);
			}
		} else if (AppConfig.syncEnabled && ReaderState.isNightMode && SyncRegistry.readingSyncer != null) {
			boolean isDataUri = src.startsWith("data:image/");
			byte[] imageData = null;
			// Bytes come from the host provider or internal storage for non-default sources. The
			// default source reads the DRM file inside the book, with the book path stripped and
			// "%20" turned into spaces.
			if (!isDataUri) {
				if (AppConfig.resourceLoader != ResourceLoader.DEFAULT) {
					if (AppConfig.syncEnabled && ReaderState.isNightMode && SyncRegistry.bookSyncer != null) {
						File file = new File(src);
						String contentPath = this.bookInfo.bookId;
						String fileName = file.getName();
						imageData = SyncRegistry.bookSyncer.readResourceInDir(contentPath, fileName);
					}

					if (imageData == null) {
						imageData = FileUtil.readInternalBytes(src);
					}
				} else {
					String entryPath = FileUtil.resolveSdcardPath(this.context, src, this.bookInfo.filePath).replace(this.bookInfo.filePath + "/", "").replace("%20", " ");
					imageData = FileUtil.readDrmFileBytes(this.bookInfo.filePath, entryPath, this.bookInfo.epubFileName, this.bookInfo.drmId, this.bookInfo.drmVersion, this.context);
				}
			} else {
				// the Base64 payload starts after the comma of the data URI header
				imageData = Base64.decode(src.substring(src.indexOf(',') + 1), 0);
			}

			if (imageData != null) {
				String relativePath = "";
				if (!isDataUri) {
					relativePath = FileUtil.stripDummyDirPrefix(src).replace("//", "/");
				}

				boolean handled = SyncRegistry.readingSyncer.writeImage(relativePath, imageData);
				if (!handled) {
					this.loadResource(src, position);
				}
			}
		} else {
			this.loadResource(src, position);
		}

		this.exitFullScreenMode();
	}

	/**
	 * Opens EPubViewerPopup with the table and head markup. The settings language is switched to
	 * the page's language, with English when unknown.
	 */
	@Override
	void onLinkOpened(String originPath, String head, String table) {
		BookInfo settings = ReaderUtil.cloneBookInfo(this.getActiveWebView()
				.getSpineSettings());
		FontLangType langType = FontLangType.fromCode(this.getActiveWebView()
				.getLanguageInHtml());
		if (langType == FontLangType.UNKNOWN) {
			langType = FontLangType.EN;
		}

		if (langType != FontLangType.fromCode(settings.language)) {
			settings.language = langType.code;
		}

		Intent intent = new Intent(this.context, EPubViewerPopup.class);
		intent.putExtra("intent_now_settings", settings);
		intent.putExtra("intent_opf_dir", this.getActiveWebView().getSpineOpfDir());
		intent.putExtra("intent_origin_path", originPath);
		intent.putExtra("intent_head", head);
		intent.putExtra("intent_table", table);
		this.startActivity(intent);
		this.overridePendingTransition(0, 0);
	}

	/**
	 * Takes annotations and the last position from the host. Each non-null list is synced into
	 * storage. A position naming a spine becomes a range load through message 1. With no position,
	 * the active view reloads and redraws annotations and message 10004 follows after 700 ms. A
	 * position whose spine is -1 does nothing more.
	 */
	@Override
	public void onBookLoaded(ArrayList bookmarks, ArrayList highlights, ArrayList notes, String lastPosition) {
		if (bookmarks != null) {
			ReaderBridge.syncBookmarks(this.context, this.bookInfo, bookmarks);
		}

		if (highlights != null) {
			ReaderBridge.syncHighlights(this.context, this.bookInfo, highlights);
		}

		if (notes != null) {
			ReaderBridge.syncNotes(this.context, this.bookInfo, notes);
		}

		if (lastPosition != null && lastPosition.length() > 0) {
			ReaderGlobals.sharedReaderData = AnnotationCodec.parseAnnotationRecord(AnnotationCodec.noteKind, lastPosition);
			if (ReaderGlobals.sharedReaderData.spineIndex != -1) {
				this.bookInfo.page = -99;
				this.bookInfo.spineIndex = ReaderGlobals.sharedReaderData.spineIndex;
				this.bookInfo.anchorNodeId = ReaderGlobals.sharedReaderData.startPath;
				this.bookInfo.anchorOffsetValue = ReaderGlobals.sharedReaderData.startOffset;
				this.bookInfo.focusNodeId = ReaderGlobals.sharedReaderData.endPath;
				this.bookInfo.focusOffsetValue = ReaderGlobals.sharedReaderData.endOffset;
				this.bookInfo.col3 = ReaderGlobals.sharedReaderData.anchor;
				ReaderGlobals.sharedReaderData.reset();
				Message message = this.eventHandler.obtainMessage(1);
				message.arg1 = 0;
				this.eventHandler.sendMessage(message);
			}
		} else {
			this.getActiveWebView().reloadAnnotations();
			this.getActiveWebView().redrawAnnotations();
			this.eventHandler.sendEmptyMessageDelayed(10004, 700L);
		}
	}

	/**
	 * Sets the skip-page-breaks switch and passes it to the player.
	 */
	@Override
	public void setAutoHide(boolean enabled) {
		this.ttsEnabled = enabled;
		this.applySkipPageBreaks(this.ttsEnabled);
	}

	/**
	 * Clears the selection after a setting dialog returns and follows its link, if any, like an
	 * in-book link. Drag mode ends when finishing or keepSelection is set, and full screen ends
	 * unless finishing is set.
	 */
	@Override
	void onSettingChangedAt(boolean keepSelection, int result, String href) {
		this.getActiveWebView().clearSelection();
		if (this.finishing || keepSelection) {
			this.getActiveWebView().dragMode = false;
		}

		if (!this.finishing) {
			this.exitFullScreenMode();
		}

		if (href.length() > 0) {
			String path = ReaderUtil.relativePathAfter(href, this.getActiveWebView().getSpineOpfDir());
			if (!path.equals("")) {
				String spinePath = ReaderUtil.stripFragment(path);
				String anchor = ReaderUtil.extractFragment(path);
				int spineIndex = this.bookLoader.getSpineIndex(this.getActiveWebView().getSpineSettings(), spinePath);
				this.navigateToLink(spineIndex, href, spinePath, anchor);
			}
		}
	}

	@Override
	boolean handleNavigation(int spineIndex, int startOffset, int endOffset, String text) {
		return false;
	}

	/**
	 * Stores page config 2 for single mode, 3 for dual mode in landscape (orientation 2) and 4 for
	 * scroll mode, and reapplies it. Dual in portrait and scroll for epubFormat 3 only show a
	 * toast. The result is false in every case.
	 */
	@Override
	public boolean supportsPageMode(PageMode mode) {
		if (mode == PageMode.SINGLE) {
			PreferenceStore.setPageConfig(this.context, 2);
			this.applySetting(SettingKey.PAGE_VIEW_MODE, 2);
		} else if (mode == PageMode.DUAL) {
			if (this.bookInfo.screenOrientation == 2) {
				PreferenceStore.setPageConfig(this.context, 3);
				this.applySetting(SettingKey.PAGE_VIEW_MODE, 3);
			} else {
				Alerts.showToast(this.context,
						R.string.msg_double_page_mode_not_applied_in_portrait_device_mode);
			}
		} else if (mode == PageMode.SCROLL) {
			if (this.bookInfo.epubFormat == 3) {
				Alerts.showToast(this.context,
						R.string.msg_do_not_support_scroll_feature_for_vertial_RTL_books);
			} else {
				PreferenceStore.setPageConfig(this.context, 4);
				this.applySetting(SettingKey.PAGE_VIEW_MODE, 4);
			}
		}

		return false;
	}

	/**
	 * Opens the book through the host's file source when the loader is EPUB_CALLBACK. On success
	 * the host providers are registered, and the return value reports it.
	 */
	@Override
	public boolean handleTouch(FileSource source, ResourceProvider provider, ResourceWriter writer) {
		boolean opened = false;
		if (AppConfig.resourceLoader == ResourceLoader.EPUB_CALLBACK) {
			this.epubStream = new FileStream(source);
			if (InternalEPubDataProvider.getInstance().openEpub(this.epubStream)) {
				SyncRegistry.bookSyncer = provider;
				SyncRegistry.progressSyncer = writer;
				opened = true;
			}
		}

		return opened;
	}

	/**
	 * Runs FontSettingRunnable for the key and value after 20 ms and returns true, so the change
	 * lands after this returns. Pages marked reflowFlag refuse with a toast and return false.
	 */
	@Override
	boolean applySetting(SettingKey key, int value) {
		boolean applied = true;
		if (this.getActiveWebView().reflowFlag) {
			Alerts.showToast(this.context,
					R.string.msg_highlight_memo_bookmark_can_use_after_mathml_optimization);
			applied = false;
		} else {
			this.eventHandler.postDelayed(new FontSettingRunnable(this, key, value), 20L);
		}

		return applied;
	}

	@Override
	void onRefresh() {
		this.refreshPageIndex();
	}

	@Override
	void onBeforeRelayout() {
		this.refreshChapterIndex();
	}

	@Override
	void onAfterRelayout() {
		this.refreshBookmarks();
	}

	@Override
	void onTouchReleased() {
		this.refreshMemos();
	}

	/**
	 * Sends message 1006 and closes dialogs.
	 */
	public void onSettingsChanged() {
		this.eventHandler.sendEmptyMessage(1006);
		this.dismissDialogs();
	}

	/**
	 * Marks media overlay stopped, restores the icons and reports STOPPED, then sends message
	 * 99995 to all three views. It does not call stop on the player itself.
	 */
	public void stopMediaPlayback() {
		if (this.autoTurnEnabled && this.mediaController != null) {
			this.mediaActive = false;
			this.memoIcon.setImageResource(R.drawable.top_menu_option_icon);
			this.searchIcon.setImageResource(R.drawable.top_menu_search_icon);
			this.mediaState = PlaybackState.STOPPED;
			if (this.contextMenu != null && this.contextMenu.isShowing()) {
				this.contextMenu.updateForState(this.mediaState);
			}

			if (AppConfig.syncEnabled && SyncRegistry.documentSyncer != null) {
				this.handle(this.mediaState);
			}

			this.leftWebView.uiHandler.sendEmptyMessage(99995);
			this.centerWebView.uiHandler.sendEmptyMessage(99995);
			this.rightWebView.uiHandler.sendEmptyMessage(99995);
		}

	}

	public void resetSelection() {
		this.useSequentialPosition = false;
		this.sequentialPosition = -1;
	}

	@Override
	void onOrientationChanged() {
		if (this.autoTurnEnabled && this.mediaActive) {
			this.mediaController.playNext();
		}
	}

	/**
	 * Reports whether media overlay playback is active.
	 */
	@Override
	boolean isDoubleSpread() {
		return this.mediaActive;
	}

	public void resetSelectionState() {
		this.useSequentialPosition = false;
		this.sequentialPosition = -1;
	}

	@Override
	ReflowWebView getCurrentLeftView() {
		return this.getActiveWebView();
	}

	public Activity getActivity() {
		return this;
	}

	@Override
	public void showMenu() {
		pauseMediaPlayer();
	}

	/**
	 * Flushes pending highlights and sends message 10004; reflowFlag pages only get a toast.
	 */
	void onRefreshRequested() {
		if (this.getActiveWebView().reflowFlag) {
			Alerts.showToast(this.context,
					R.string.msg_highlight_memo_bookmark_can_use_after_mathml_optimization);
		} else {
			this.getActiveWebView().flushPendingHighlights();
			this.eventHandler.sendEmptyMessage(10004);
		}

	}

	/**
	 * Creates the selection callback on the active view and applies the chosen annotation colour,
	 * then sends page message 1.
	 */
	@Override
	public void onPageScrolled(int color) {
		this.getActiveWebView().createSelectionCallback();
		this.getActiveWebView().annotationHandler.onColorSelected(color);
		this.getActiveWebView().sendPageMessage(1);
	}

	@Override
	void releaseWebView(WebView view) {
	}

	/**
	 * The refresh armed by onWebViewAttached is sent once, and only when the active view reports
	 * after a font or paragraph change.
	 */
	@Override
	void releasePageView(ReflowWebView view) {
		if (view == this.getActiveWebView() && this.autoTurnOn && (this.displayMode == SettingKey.FONT_FAMILY || this.displayMode == SettingKey.FONT_SIZE || this.displayMode == SettingKey.LINE_HEIGHT || this.displayMode == SettingKey.PARAGRAPH_ALIGN)) {
			this.autoTurnOn = false;
			this.eventHandler.sendEmptyMessage(1006);
		}

	}

	@Override
	void removeTtsCallback(TtsText text) {
		this.ttsHighlightView.scheduleRedraw();
	}

	/**
	 * Removes the highlight layer with this id from the two non-active views.
	 */
	@Override
	void onTextQuery(String text) {
		if (this.activeWebViewIndex == 0) {
			this.centerWebView.highlightManager.removeLayerById(text);
			this.rightWebView.highlightManager.removeLayerById(text);
		} else if (this.activeWebViewIndex == 1) {
			this.rightWebView.highlightManager.removeLayerById(text);
			this.leftWebView.highlightManager.removeLayerById(text);
		} else if (this.activeWebViewIndex == 2) {
			this.leftWebView.highlightManager.removeLayerById(text);
			this.centerWebView.highlightManager.removeLayerById(text);
		}

	}

	/**
	 * Sends text and a value to the active view as message 99997.
	 */
	public void dispatchMessage(String text, int value) {
		Message message = this.getActiveWebView().uiHandler.obtainMessage(99997);
		message.obj = text;
		message.arg1 = value;
		this.getActiveWebView().uiHandler.sendMessage(message);
	}

	@Override
	public void setSeekEnabled(boolean enabled) {
		this.applyOrientationLock(enabled);
	}

    /**
     * Deletes the pen identified by ReaderState2.opfDir through memo result 4, then sends page
     * message 1.
     */
    @Override
    public void onPageReset() {
        Intent mCPopupData = new Intent();
        mCPopupData.putExtra("intent_memo_popup_result", 4);
        mCPopupData.putExtra("intent_pen_pk", ReaderState2.opfDir);
        onActivityResult(1010, RESULT_OK, mCPopupData);
        getActiveWebView().sendPageMessage(1);
    }

    @Override
    public void onSeekProgress(int progress) {
        this.onPageIndexSet(progress);
    }

    @Override
    public void onPageViewHidden(ReflowWebView webView) {
        eventHandler.sendEmptyMessageDelayed(10003, 10L);
    }

    /**
     * True when the resolved path is listed in the book's encryption data. Any package directory
     * prefix is stripped and added back once. E.g. "/b/OEBPS/img/a.png" and "img/a.png" both
     * become "/b/OEBPS/img/a.png".
     */
    @Override
    boolean canOpenUrl(String path) {
        boolean ret = false;

        String _path1 = FileUtil.resolveSdcardPath(context, path, getActiveWebView().getSpineOpfDir());
        String targetFilePath = getActiveWebView().getSpineOpfDir() + "/" + _path1.replace(getActiveWebView().getSpineOpfDir() + "/", "");

        for (int inx = 0; inx < encryptionList.size(); inx++) {
            EncryptionInfo info = (EncryptionInfo) encryptionList.get(inx);
            if (targetFilePath.equals(info.path)) {
                ret = true;
                break;
            }
        }

        return ret;
    }

    @Override
    public void previousPage() {
        this.refreshBookmarks();
    }

    @Override
    public void selectIndex(int spineIndex) {
        onPageScrolled(spineIndex);
    }

    /**
     * Runs when a view is shown. Highlights are enabled and CSS pass countC - 1 is loaded on all
     * three views before countC grows. The side margins are laid out again, and immersive mode
     * returns unless menus are open.
     */
    @Override
    void onPageViewShown(ReflowWebView webView) {
        flagI = true;
        leftWebView.isHighlightEnabled = true;
        centerWebView.isHighlightEnabled = true;
        rightWebView.isHighlightEnabled = true;
        leftWebView.loadCss(countC - 1);
        centerWebView.loadCss(countC - 1);
        rightWebView.loadCss(countC - 1);
        countC = countC + 1;
        applyLayoutWidths(getCurlPageCount(), bottomMarginLayout, bottomMarginLayout2,
                colorMenu, contentLayout, bottomBarLayout, rightMarginLayout4, bookMarkOnMenu);

        if (!flagM) {
            DeviceUtils.setImmersiveMode(getWindow(), true);
        }
    }

    /**
     * 向WebViews傳遞資料; 空字串時傳給三個 WebView, 否則只傳給目前的 WebView
     */
    public void sendTextToWebViews(String strData){
        if(strData.equals("")){
            Message msg1 = leftWebView.uiHandler.obtainMessage(99998);
            Message msg2 = centerWebView.uiHandler.obtainMessage(99998);
            Message msg3 = rightWebView.uiHandler.obtainMessage(99998);
            msg1.obj = strData;
            msg2.obj = strData;
            msg3.obj = strData;
            leftWebView.uiHandler.sendMessage(msg1);
            centerWebView.uiHandler.sendMessage(msg2);
            rightWebView.uiHandler.sendMessage(msg3);
        }else{
            Message msg = getActiveWebView().uiHandler.obtainMessage(99998);
            msg.obj = strData;
            getActiveWebView().uiHandler.sendMessage(msg);
        }
    }

    /**
     * Returns the fallback of the reference whose href matches, or "" when none matches or no
     * references are loaded.
     */
    @Override
    String getDisplayText(String textSelection) {
        String str = "";

            if (annotationList != null) {
                int nSize = annotationList.size();

                for (int inx = 0; inx < nSize; inx++) {
                    if (((Reference)annotationList.get(inx)).href.equals(textSelection)) {
                        return ((Reference)annotationList.get(inx)).fallback;
                    }
                }
                return "";
            } else {
                return str;
            }
        }

    @Override
    public void hide() {
        refreshPageIndex();
    }

    /**
     * Opens search result number index from bookmarkList4 through restoreFromIntent. The page
     * passed is the spine page plus distancePage, e.g. 120 + 4 = 124. For a later spine with page
     * 0 it is 0, so no page label is shown.
     */
    @Override
    public void setPage(final int index) {
        if (index >= 0 && index < bookmarkList4.size()) {
            final SearchResult item = (SearchResult)bookmarkList4.get(index);
            Intent intent = new Intent();
            intent.putExtra("intent_now_spine_index", item.spineIndex);
            intent.putExtra("intent_anchornode_id", item.startNodeId);
            intent.putExtra("intent_anchoroffset_value", item.startOffset);
            intent.putExtra("intent_focusnode_id", item.endNodeId);
            intent.putExtra("intent_focusoffset_value", item.endOffset);

            if (item.spineIndex > 0 && item.page == 0) {
                intent.putExtra("intent_now_page", 0);
            } else {
                int total = item.distancePage;
                intent.putExtra("intent_now_page", item.page + total);
            }

            restoreFromIntent(intent);
        }
    }

    @Override
    boolean isPageViewActive(ReflowWebView webView) {
        return false;
    }

    /**
     * Turns to the previous page. When the previous neighbour is not loaded, one load thread
     * starts and the call returns false. On the first book page a toast shows once and false
     * returns. At page 1 of a spine the previous view becomes active; otherwise the active view
     * scrolls back a page. Afterwards annotations and media are refreshed, and onPageSpanChanged
     * reports direction 1.
     */
    @Override
    boolean canFlipPage(final boolean clickType) {
        if (!leftWebView2.isPageReady) {
            if (!isWaitingForLoad) {
                isWaitingForLoad = true;
                showDefaultDialog("");
                SpineLoadThread thread = new SpineLoadThread(this, 0);
                thread.setDaemon(true);
                thread.start();
            }
            return false;
        }

        getActiveWebView().getSpineSize();
        getActiveWebView().getSpineTotalPage();
        int spineCurPageNum = getActiveWebView().getSpineIndex();
        int index = getActiveWebView().getSpinePage();

        if (spineCurPageNum == 0 && index == 1) {

            if (firstPageMsgShown == false) {
                // show Alert Msg
                Alerts.showToast(context, R.string.msg_page_first);
                firstPageMsgShown = true;
            }
            return false;
        }

        firstPageMsgShown = false;

        // At the top of a spine the ring turns backwards: index i becomes (i + 2) % 3, the view
        // assignNeighborWebViews made the previous one.
        if (index == 1) {
            if (activeWebViewIndex == 0) {
                //0에서 이전으로 갈 경우, 2번 webView로 변경
                activeWebViewIndex = 2;
            } else if (activeWebViewIndex == 1) {
                //1에서 이전 페이지로 갈 경우 0index로 변경
                activeWebViewIndex = 0;
            } else if (activeWebViewIndex == 2) {
                //2에서 이전페이지로 갈 경우 1index로 변경
                activeWebViewIndex = 1;
            }
        } else {
            // Inside a spine, the page number drops by one and the view scrolls by the distance
            // computeScrollDelta returns for the move.
            int previousTotalPage = getActiveWebView().pageState2.page;
            getActiveWebView().displayMode = 1;
            getActiveWebView().pageState2.page = (getActiveWebView().pageState2.page - 1);
            int scrollAmount = getActiveWebView().computeScrollDelta(getActiveWebView().pageState2.page, previousTotalPage, "", true, 0);
            getActiveWebView().reloadAnnotations();
            getActiveWebView().scrollByDelta(scrollAmount);
            getActiveWebView().redrawAnnotations();
            getActiveWebView().setCurrentPage(getActiveWebView().pageState2.page);
        }

        showActiveWebView(activeWebViewIndex);
        getActiveWebView().reloadAnnotations();
        getActiveWebView().redrawAnnotations();
        getActiveWebView().loadMediaInfos();
        getActiveWebView().mediaManager.stopAll();
        highlightMode = false;
        scrollOffset = 0;
        onPageSpanChanged(getActiveWebView().getSpineSettings(), activeWebViewIndex, 1);
        flagH = false;
        getActiveWebView().applyScrollMode(0, 1);

        if (autoTurnEnabled && mediaActive && index != 1) {
            requestNextPlayback(1);
        }

        if (AppConfig2.syncEnabled && ReaderState.isNightMode == true && SyncRegistry.chapterSyncer != null) {

        }
        return true;
    }

    @Override
    public void nextPage() {
        refreshChapterIndex();
    }

    /**
     * Applies host font index fontSize: -1 restores the default font, and other indexes below the
     * font count apply that host font.
     */
    @Override
    public void setFontIndex(int fontSize) {
        if (fontSize < ReaderSession.getPageSettings().fonts.pageList.size()) {
            if (fontSize == -1) {
                this.resetFontSettings();
            } else {
                this.navigateToSpineSearch(fontSize,
                        ((FontInfo) ReaderSession.getPageSettings().fonts.pageList.get(fontSize)).name,
                        ((FontInfo) ReaderSession.getPageSettings().fonts.pageList.get(fontSize)).file,
                        ((FontInfo) ReaderSession.getPageSettings().fonts.pageList.get(fontSize)).path,
                        ((FontInfo) ReaderSession.getPageSettings().fonts.pageList.get(fontSize)).format,
                        ((FontInfo) ReaderSession.getPageSettings().fonts.pageList.get(fontSize)).language);
            }

        }
    }

    @Override
    boolean isPageViewReady(ReflowWebView webView) {
        return false;
    }

    /**
     * Turns to the next page, the mirror of canFlipPage. It waits for the next neighbour, stops
     * media overlay and refuses on the last book page, and turns the ring forward when the spine
     * ends. A real move restarts playback 1 ms later. Playback restarts at once when the next
     * spine is the book's last one.
     */
    @Override
    boolean canShowPanel(final boolean clickType) {
        if (!rightWebView2.isPageReady) {
            if (isWaitingForLoad == false) {
                isWaitingForLoad = true;
                showDefaultDialog("");
                SpineLoadThread thread = new SpineLoadThread(this, 1);
                thread.setDaemon(true);
                thread.start();
            }
            return false;
        }

        int spineCurTotalPageCount = getActiveWebView().getSpineSize();
        int spineCurPageTotalCount = getActiveWebView().getSpineTotalPage();
        int spineCurPageNum = getActiveWebView().getSpineIndex();
        int spineCurPageIndex = getActiveWebView().getSpinePage();

        //最後一頁面，則觸發訊息並結束MediaPlayer
        if (spineCurPageNum == spineCurTotalPageCount - 1 && spineCurPageIndex == spineCurPageTotalCount) {
            if (!flagH) {
                Alerts.showToast(context, R.string.msg_page_last);
                flagH = true;
            }

            if (autoTurnEnabled && mediaActive) {
                mediaController.stop(true);
            }

            return false;
        }

        flagH = false;

        int previousTotalPage;
        // At the end of a spine index i becomes (i + 1) % 3, the view made the next one by
        // assignNeighborWebViews.
        if (spineCurPageIndex == spineCurPageTotalCount) {
            if (activeWebViewIndex == 0) {
                //0에서 다음페이지로 갈 경우, 1번 webView로 변경
                activeWebViewIndex = 1;
            } else if (activeWebViewIndex == 1) {
                //1에서 다음 페이지로 갈 경우 2index로 변경
                activeWebViewIndex = 2;
            } else if (activeWebViewIndex == 2) {
                //2에서 다음페이지로 갈 경우 0index로 변경
                activeWebViewIndex = 0;
            }
        } else {
            previousTotalPage = getActiveWebView().pageState2.page;
            getActiveWebView().displayMode = 1;
            getActiveWebView().pageState2.page = (getActiveWebView().pageState2.page + 1);
            int scrollAmount = getActiveWebView().computeScrollDelta(getActiveWebView().pageState2.page, previousTotalPage, "", true, 0);
            getActiveWebView().reloadAnnotations();
            getActiveWebView().scrollByDelta(scrollAmount);
            getActiveWebView().redrawAnnotations();
            getActiveWebView().setCurrentPage(getActiveWebView().pageState2.page);
        }

        showActiveWebView(activeWebViewIndex);

        getActiveWebView().reloadAnnotations();
        getActiveWebView().redrawAnnotations();
        getActiveWebView().loadMediaInfos();
        getActiveWebView().mediaManager.stopAll();
        highlightMode = false;
        scrollOffset = 0;
        onPageSpanChanged(getActiveWebView().getSpineSettings(), activeWebViewIndex, 2);
        firstPageMsgShown = false;
        getActiveWebView().applyScrollMode(0, 1);

        if (autoTurnEnabled && mediaActive && spineCurPageIndex != spineCurPageTotalCount) {
            requestNextPlayback(1);
        } else if (autoTurnEnabled && mediaActive && (spineCurPageNum + 2) == spineCurTotalPageCount) {
            requestNextPlayback(0);
        }

        if (AppConfig2.syncEnabled == true && ReaderState.isNightMode == true && SyncRegistry.chapterSyncer != null) {

        }
        return true;
    }

    @Override
    public void refreshNavigation() {
        onPageReset();
    }

    /**
     * Despite the name, the argument is a font size index. It is applied only when it is within
     * the font table and differs from the current one.
     */
    @Override
    public void setPageMargin(int fontSize) {
        if (fontSize >= 0 && fontSize < AppConfig2.fontSizes.length && bookInfo.fontSize != fontSize) {
            bookInfo.fontSize = fontSize;
            this.applySetting(SettingKey.FONT_SIZE, fontSize);
        }
    }

    @Override
    void onOverlayChanged(boolean enable) {
        ttsEnabled = enable;
        applySkipPageBreaks(enable);
    }

    @Override
    public void toggleMenu() {
        refreshMemos();
    }

    /**
     * Line spacing is stored both in the shared value that getLineSpacing returns and in bookInfo,
     * then reapplied.
     */
    @Override
    public void setLineSpacing(int position) {
        ReaderGlobals.mIndex = position;
        bookInfo.lineHeight = position;
        this.applySetting(SettingKey.LINE_HEIGHT, position);
    }

    /**
     * Runs ReaderRefreshRunnable after 550 ms.
     */
    @Override
    void onSettingsChanged(boolean u) {
        this.eventHandler.postDelayed(new ReaderRefreshRunnable(this, u), 550L);
    }

    @Override
    public void onPausePlayback() {
        getActiveWebView().flushPendingHighlights();
    }

    /**
     * Passes the highlight at titlePosition to ReaderBridge.savePen, removes it from the list and
     * refreshes all views. Out-of-range positions are ignored.
     */
    @Override
    public void selectPage(int titlePosition) {
        if (titlePosition >= 0 && titlePosition < highlightItems.size()) {
            ReaderBridge.savePen(context, (AnnotationRecord) highlightItems.get(titlePosition));
            highlightItems.remove(titlePosition);
            this.updatePageStates();
        }
    }

    /**
     * Goes back in reading history and marks the action as finishing.
     */
    @Override
    public void showControls() {
        finishing = true;
        highlightMode = false;
        this.undoAnnotation();
    }

    @Override
    public void selectChapter(int titlePosition) {
        if(titlePosition >= 0 && titlePosition < highlightItems2.size()){
            ReaderBridge.saveHighlight(context, (AnnotationRecord) highlightItems2.get(titlePosition));
            highlightItems2.remove(titlePosition);
            this.updatePageStates();
        }
    }

    /**
     * Goes forward in reading history and marks the action as finishing.
     */
    @Override
    public void hideControls() {
        finishing = true;
        highlightMode = false;
        this.redoAnnotation();
    }

    /**
     * Deletes bookmark number position and refreshes all views. Out-of-range positions are
     * ignored.
     */
    @Override
    public void selectImage(int position) {
        if(position >= 0 && position < bookmarkItems.size()){
            ReaderBridge.deleteBookmark(context, (BookmarkItem) bookmarkItems.get(position));
            bookmarkItems.remove(position);
            this.updatePageStates();
        }
    }

    @Override
    public Bitmap getThumbnail(int position) {
        return null;
    }

    @Override
    public void onPrevious() {
        startPagination(2);
    }

    /**
     * Draws a page image at size 200 only when AppConfig.showPageImages is set.
     */
    @Override
    public Bitmap getPageImage(int position) {
        if(!AppConfig.showPageImages){
            return null;
        }else{
            return ReaderBridge.renderPageBitmap(context, position, imageItems, bookInfo, 200);
        }
    }

    @Override
    public void onNext() {
        checkBookmarkOnLoad();
    }

    /**
     * Stops a running search with the marker that finishTextSearch reports to the host as stopped.
     */
    @Override
    public void onReady() {
        if (!searchWebView.searchIdle) {
            searchWebView.stopSearch("calrovio_library_search_stopped");
        }
    }

    @Override
    void setSpeechRate(int page) {

    }

    @Override
    public void onClose() {
        getActiveWebView().sendPageMessage(1);
    }

    /**
     * Runs SpineAdvanceRunnable for the page after 30 ms, tagged with lock.
     */
    @Override
    void setSpeechPitch(int curPageNum) {
        this.eventHandler.postDelayedWithToken(new SpineAdvanceRunnable(this, curPageNum), this.lock, 30L);
    }

    /**
     * Handles results by request code: 100 table-of-contents and list jumps, 200 stored ranges,
     * 300 links from popups, 1000 orientation changes and 1010 memo popup results.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 100:
                // When the layout is about to switch reader activity, a table-of-contents jump is
                // only stored in pendingLoad and passed to the next reader. Nothing else runs for
                // it here.
                if (resultCode == RESULT_OK && data.getBooleanExtra("intent_toc_list_click", false)) {
                    if (PreferenceStore.getPageConfig(context) == 3 && DeviceUtils.getOrientationBySize(context) == 2) {
                        pendingLoad = new PendingLoad(data, PreferenceStore.getTocLastButtonClick(context));
                        break;
                    }
                    if (PreferenceStore.getPageConfig(context) == 2 && bookInfo.screenOrientation != DeviceUtils.getOrientationBySize(context)) {
                        pendingLoad = new PendingLoad(data, PreferenceStore.getTocLastButtonClick(context));
                        break;
                    }
                }

                exitFullScreenMode();

                if (resultCode == RESULT_OK) {
                    if (autoTurnEnabled && mediaActive) {
                        mediaController.stop(false);
                    }
                    int nowSpineIndex = getActiveWebView().getSpineIndex();
                    boolean isLink = data.getBooleanExtra("intent_toc_list_click", false);

                    int deleted_pen_all_count = data.getIntExtra("intent_deleted_pen_all_count", 0);
                    // Deleted pens in the list screen make all views drop those highlights.
                    if (deleted_pen_all_count > 0) {
                        updatePageStates();
                    }

                    if (isLink == true) {

                        int bookViewType = PreferenceStore.getTocLastButtonClick(context);
                        int newTotalPage = data.getIntExtra("intent_now_page", 0);
                        if (newTotalPage > 0) {
                            int pageTotalCount = getActiveWebView().getBookTotalPage();
                            if (pageTotalCount > 0) {
                                if (bookViewType == 6 || bookViewType == 7) {
                                    pageLabel.setText(" ");
                                } else {
                                    pageLabel.setText(newTotalPage + " / " + pageTotalCount);
                                }
                            }
                        }

                        // The list button saved in preferences decides how to read the result: 1
                        // table of contents, 3 bookmark, 5 pen, 6 image and 7 table.
                        switch (PreferenceStore.getTocLastButtonClick(context)) {
                            case 1:
                                if (autoTurnEnabled && mediaActive) {
                                    autoTurnPending = true;
                                }

                                // spine index -1: open the linked file in EPubViewerPopup
                                if (data.getIntExtra("intent_now_spine_index", 0) == -1) {

                                    String url_link = data.getStringExtra("intent_src");

                                    String rootPath = getActiveWebView().getSpineOpfDir() + "/" + getActiveWebView().getSpineSettings().spineFile;
                                    String parentDirectory = new File(rootPath).getParent();

                                    String localSrc = ReaderUtil.resolveRelativePath(url_link, parentDirectory + "/");

                                    File file = new File(localSrc);
                                    String url_data = Uri.fromFile(new File(localSrc)).toString();

                                    int pos = url_link.indexOf('#');
                                    if (pos != -1) {
                                        // drop the fragment
                                        url_link = url_link.substring(0, pos);
                                    }

                                    BookInfo spineSettings = ReaderUtil.cloneBookInfo(getActiveWebView().getSpineSettings());
                                    FontLangType langType = FontLangType.fromCode(getActiveWebView().getLanguageInHtml());
                                    if (langType == FontLangType.UNKNOWN) {
                                        langType = FontLangType.EN;
                                    }
                                    if (langType != FontLangType.fromId(spineSettings.fontType)) {
                                        spineSettings.fontType = langType.minId;
                                    }

                                    Intent openEPubIntent = new Intent(context, EPubViewerPopup.class);
                                    openEPubIntent.putExtra("intent_now_settings", spineSettings);
                                    openEPubIntent.putExtra("intent_opf_dir", file.getParent());
                                    openEPubIntent.putExtra("intent_src_file", url_link);
                                    openEPubIntent.putExtra("intent_url", url_data);
                                    startActivityForResult(openEPubIntent, 300);
                                    overridePendingTransition(0, 0);
                                    break;
                                }

                                int nowPageNumber = getActiveWebView().getSpinePage();

                                anchorText = data.getStringExtra("intent_now_fragment_id");

                                // スクロールするspineIndexが設定された後で、PageNumberを設定します
                                bookInfo.spineIndex = data.getIntExtra("intent_now_spine_index", 0);
                                bookInfo.page = 1;

                                loadStage = 3;
                                resetSpineState();

                                // If the target spine is already loaded, the view flips in place.
                                // Otherwise the whole page is reloaded from bookInfo.
                                if (nowSpineIndex == bookInfo.spineIndex) {
                                    getActiveWebView().flipToPage(1, nowPageNumber, anchorText, false, 0);
                                } else {
                                    loadPageByState();
                                }
                                break;
                            case 3:
                                // A bookmark with page 0 is found by its date; others open at the
                                // stored spine and page.
                                if (newTotalPage == 0) {

                                    bookInfo.spineIndex = data.getIntExtra("intent_now_spine_index", 0);
                                    bookMarkDate = data.getStringExtra("intent_now_book_mark_date");

                                    loadStage = 4;
                                    resetSpineState();

                                    if (nowSpineIndex == bookInfo.spineIndex) {
                                        getActiveWebView().selectHighlight(bookMarkDate);
                                    } else {
                                        loadPageByState();
                                    }
                                    break;
                                }

                                int nowPageNumber2 = getActiveWebView().getSpinePage();

                                anchorText = data.getStringExtra("intent_now_fragment_id");

                                // スクロールするspineIndexが設定された後で、PageNumberを設定します
                                bookInfo.spineIndex = data.getIntExtra("intent_now_spine_index", 0);

                                bookInfo.page = data.getIntExtra("intent_now_page", 1);
                                loadStage = 1;
                                resetSpineState();
                                if (nowSpineIndex == bookInfo.spineIndex) {
                                    getActiveWebView().flipToPage(bookInfo.page, nowPageNumber2, anchorText, false, 0);
                                } else {
                                    loadPageByState();
                                }
                                break;
                            case 5:
                                bookInfo.spineIndex = data.getIntExtra("intent_now_spine_index", 0);
                                penDate = data.getStringExtra("intent_now_pen_date");

                                loadStage = 5;
                                resetSpineState();

                                if (nowSpineIndex == bookInfo.spineIndex) {
                                    getActiveWebView().selectBookmark(penDate);
                                } else {
                                    loadPageByState();
                                }
                                break;
                            case 6:
                            case 7:
                                int nowPageNumber3 = getActiveWebView().getSpinePage();

                                anchorText = data.getStringExtra("intent_now_fragment_id");

                                // スクロールするspineIndexが設定された後で、PageNumberを設定します
                                bookInfo.spineIndex = data.getIntExtra("intent_now_spine_index", 0);
                                bookInfo.page = data.getIntExtra("intent_now_page", 1);

                                loadStage = 1;

                                resetSpineState();

                                if (nowSpineIndex == bookInfo.spineIndex) {
                                    getActiveWebView().flipToPage(bookInfo.page, nowPageNumber3, anchorText, false, 0);
                                } else {
                                    loadPageByState();
                                }
                                break;
                            default:
                                break;
                        }

                        DeviceUtils.setImmersiveMode(getWindow(), true);
                    }
                }
                break;
            // Result 200 opens the returned range like a search result.
            case 200:
                if (resultCode == RESULT_OK) {
                    restoreFromIntent(data);
                }
                break;
            case 300:
                //EPubViewerPopup返回
                if(resultCode == RESULT_OK)
                {
                    //获取URL
                    String url = data.getStringExtra("intent_popup_url");
                    AnchorNode anchor = new AnchorNode();
                    anchor.href = url;
                    navigateToAnchor(anchor, 0);
                }

                break;
            // Result 1000 moves media overlay on to the next item while it plays.
            case 1000:
                onOrientationChanged();
                break;
            case 1010:

                //메모팝업에서 실행결과를 받아왔을때
                if (resultCode == RESULT_OK) {

                    // Memo results: 1 reloads the page, 2 starts a selection with new memo text, 3
                    // saves memo text for a pen id and 4 deletes a pen.
                    int result = data.getIntExtra("intent_memo_popup_result", 0);
                    switch (result) {
                        case 1:
                            getActiveWebView().reloadAndInvalidate();
                            break;
                        case 2:
                            String memoData = data.getStringExtra("intent_new_memo_text");
                            getActiveWebView().beginTextSelection(memoData);
                            break;
                        case 3:
                            String newMemoText = data.getStringExtra("intent_new_memo_text");
                            String penId = data.getStringExtra("intent_pen_pk");

                            getActiveWebView().setHighlightNote(penId, newMemoText, true);
                            break;
                        case 4:
                            String delPenId = data.getStringExtra("intent_pen_pk");
                            getActiveWebView().removeAnnotation(delPenId, true);
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    /* ------------------------------------------------------------------ */
    /* Input handling                                                       */
    /* ------------------------------------------------------------------ */

    @Override
    public void onBackPressed() {
        // Back closes the first open layer in order: video, TTS panel, media menu, font panel,
        // highlight menu, selection menu, footnote popup. With none open the reader closes, or,
        // while pagination is busy, asks it to stop and close afterwards.
        if (menuLayout.getVisibility() == View.VISIBLE) {
            hideOverlayView();
        } else if (popupDialog != null && popupDialog.isShowing()) {
            popupDialog.dismiss();
            getActiveWebView().dragMode = false;
        } else if (contextMenu != null && contextMenu.isShowing()) {
            contextMenu.dismiss();
            getActiveWebView().dragMode = false;
        } else if (fontPanel.dismissPanel()) {
            getActiveWebView().dragMode = false;
        } else if (getActiveWebView().highlightHandler2 != null && getActiveWebView().highlightHandler2.isShowing()) {
            getActiveWebView().sendPageMessage(1);
            getActiveWebView().dragMode = false;
        } else if (getActiveWebView().selectionListener != null && getActiveWebView().selectionListener.isShowing()) {
            getActiveWebView().hideSelection();
            getActiveWebView().dragMode = false;
        } else if (annotationPanel != null && annotationPanel.isShowing()) {
            annotationPanel.dismiss();
            getActiveWebView().dragMode = false;
        } else if (!pageWebView.pendingQueueActive && !getActiveWebView().pendingSpineChange) {
            leftWebView.sendHideMessage();
            centerWebView.sendHideMessage();
            rightWebView.sendHideMessage();
            exitReader(true, false, true);
        } else if (!backPending) {
            // Pagination is still running: ask it to stop and close afterwards
            pageWebView.loadPending = true;
            pageWebView.callbackHandler = eventHandler;
            if (getActiveWebView().pendingSpineChange) {
                getActiveWebView().sendHideMessage();
                getActiveWebView().sendShowMessage();
            }
            // While backPending is true, further back presses match no branch and do nothing. The
            // three per-view flags start over at false for this close attempt.
            backPending = true;
            refreshPending = false;
            loadPending = false;
            resetPending = false;
        }
    }

    @Override
    public void onClick(View view) {
        // Every click clears finishing. Only search, orientation lock and the return-page
        // buttons set it again.
        finishing = false;
        highlightMode = false;
        int id = view.getId();
        if (id == com.calrovio.epub.reader.app.R.id.top_menu_home) {
            refreshWebViews();
        } else if (id == com.calrovio.epub.reader.app.R.id.top_menu_list) {
            openToc(true);
        } else if (id == com.calrovio.epub.reader.app.R.id.top_menu_media_overlay) {
            initPageTurner();
        } else if (id == com.calrovio.epub.reader.app.R.id.top_menu_tts_start_or_stop) {
            if (fontIcon.isSelected()) {
                stopTts();
            } else {
                applyReflowSettings();
            }
        } else if (id == com.calrovio.epub.reader.app.R.id.top_menu_tts_pause_or_resume) {
            if (ttsPauseButton.isSelected()) {
                resumeTts();
            } else {
                pauseTts();
            }
        } else if (id == com.calrovio.epub.reader.app.R.id.top_menu_tts_panel) {
            showPopupWidget();
        } else if (id == com.calrovio.epub.reader.app.R.id.top_menu_option) {
            refreshLayoutSettings();
        } else if (id == com.calrovio.epub.reader.app.R.id.top_menu_search) {
            finishing = true;
            delayedLookup("");
        } else if (id == com.calrovio.epub.reader.app.R.id.top_menu_book_mark_off) {
            onBookmarkButtonClicked();
        } else if (id == com.calrovio.epub.reader.app.R.id.top_menu_book_mark_on) {
            hideNavigationPanel();
        } else if (id == com.calrovio.epub.reader.app.R.id.orientation_lock) {
            finishing = true;
            applyOrientationLock(orientationLockCheckBox.isChecked());
        } else if (id == com.calrovio.epub.reader.app.R.id.return_prev_page) {
            finishing = true;
            undoAnnotation();
        } else if (id == com.calrovio.epub.reader.app.R.id.return_next_page) {
            finishing = true;
            redoAnnotation();
        } else if (id == com.calrovio.epub.reader.app.R.id.video_full_screen) {
            toggleIcon();
        } else if (id == com.calrovio.epub.reader.app.R.id.close_video_full_screen) {
            closeOverlayIfShown();
        }
    }

    /* ------------------------------------------------------------------ */
    /* Configuration / lifecycle dispatch                                  */
    /* ------------------------------------------------------------------ */

    /**
     * Handle configuration changes.
     * If the orientation actually changed, re-apply text layout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int currentOrientation = DeviceUtils.getOrientationBySize(context);
        if (ReaderFlags.orientation == currentOrientation) {
            // Orientation unchanged
            return;
        }
        ReaderFlags.orientation = currentOrientation;

        // If pages are not yet ready, spawn a waiter then re-layout
        if (!isPagesLoaded()) {
            ScrollPageWaiter waiter = new ScrollPageWaiter(this, 2);
            waiter.setDaemon(true);
            waiter.start();
        } else {
            applyTextLayout(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readIntentExtras();

        boolean pageConfigBlankMode = PreferenceStore.getPageConfig(context) == 3;
        int currentOrientation = DeviceUtils.getOrientationBySize(context);

        if (pageConfigBlankMode
                && currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Show empty screen instead of the book
            contentEnabled = false;
            setContentView(com.calrovio.epub.reader.app.R.layout.app_empty_layout);
            ((LinearLayout) findViewById(com.calrovio.epub.reader.app.R.id.app_empty_ll))
                    .setBackgroundColor(DeviceUtils.getThemeColor(context, PreferenceStore.getBookBackground(context)));
            bookLoader = new BookStore(context);
            bookInfo = bookData == null ? bookLoader.parseBookKey(bookId) : ReaderUtil.cloneBookInfo(bookData);
            startSecondaryActivity(false);
        } else {
            // Select layout based on book direction
            if (epubFormat == 3) {
                setContentView(com.calrovio.epub.reader.app.R.layout.epub_reflow_book_scroll_page_vertical);
            } else if (epubFormat == 2) {
                setContentView(com.calrovio.epub.reader.app.R.layout.epub_reflow_book_scroll_page_rtl);
            } else {
                setContentView(com.calrovio.epub.reader.app.R.layout.epub_reflow_book_scroll_page);
            }

            initViews();
            initializeBook();

            DevBuildNotice.showDevBuildDialog(jniCheckLibType(), getApplicationContext());

            instance = this;
            applyLayoutWidths(
                    getCurlPageCount(),
                    bottomMarginLayout, bottomMarginLayout2,
                    colorMenu, contentLayout, bottomBarLayout, rightMarginLayout4, bookMarkOnMenu
            );
            DeviceUtils.setImmersiveMode(getWindow(), true);
        }
    }

    @Override
    protected void onDestroy() {
        // Web view teardown runs only after exitReader set finishRequested and onResume set
        // initialized. Other destroys leave the views alone.
        super.onDestroy();

        if (!finishRequested || !initialized) return;

        try {
            unregisterReceiver(screenReceiver);
        } catch (Exception ignored) {
        }

        // Input and media stop before content is blanked. Each web view is removed from its parent
        // before destroy, and the fields are set to null.
        leftWebView.inputDisabled = true;
        centerWebView.inputDisabled = true;
        rightWebView.inputDisabled = true;
        leftWebView.stopMedia();
        centerWebView.stopMedia();
        rightWebView.stopMedia();

        leftWebView.loadContent("");
        centerWebView.loadContent("");
        rightWebView.loadContent("");

        leftWebView.clearHistory();
        centerWebView.clearHistory();
        rightWebView.clearHistory();
        leftWebView.clearCache(true);
        centerWebView.clearCache(true);
        rightWebView.clearCache(true);

        leftWebView.cleanUp();
        centerWebView.cleanUp();
        rightWebView.cleanUp();
        leftWebView.releaseMemory();
        centerWebView.releaseMemory();
        rightWebView.releaseMemory();

        ttsWebView.clearHistory();
        pageWebView.clearHistory();
        searchWebView.clearHistory();
        ttsWebView.clearCache(true);
        pageWebView.clearCache(true);
        searchWebView.clearCache(true);
        ttsWebView.releaseMemory();
        pageWebView.releaseMemory();
        searchWebView.releaseMemory();

        DeviceUtils.deleteFilesRecursively(context, null);

        leftWebView.hasScrolled = false;
        centerWebView.hasScrolled = false;
        rightWebView.hasScrolled = false;

        RelativeLayout parent = (RelativeLayout) findViewById(com.calrovio.epub.reader.app.R.id.webview_parent);
        parent.removeView(leftWebView);
        parent.removeView(centerWebView);
        parent.removeView(rightWebView);
        parent.removeView(ttsWebView);
        parent.removeView(pageWebView);
        parent.removeView(searchWebView);

        leftWebView.destroy();
        centerWebView.destroy();
        rightWebView.destroy();
        ttsWebView.destroy();
        pageWebView.destroy();
        searchWebView.destroy();

        leftWebView = null;
        centerWebView = null;
        rightWebView = null;
        ttsWebView = null;
        pageWebView = null;
        searchWebView = null;

        Runtime.getRuntime().gc();
    }

    /**
     * Volume and page keys page through the book unless TTS is ready, which gets default key
     * handling. The menu key closes the first open popup, or opens the menu and hides the
     * orientation lock 70 ms later. Keys not consumed fall through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (isTtsReady()) {
            return super.onKeyDown(keyCode, event);
        }

        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
            if (handleBackKey(2) == true)
                return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_PAGE_UP) {
            if (handleBackKey(1) == true)
                return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (menuLayout.getVisibility() == View.VISIBLE) {
                return true;
            }
            // 미디어 오버레이 메뉴 닫기
            if (contextMenu != null && contextMenu.isShowing()) {
                contextMenu.dismiss();

                // 롱탭 액션 종료
                getActiveWebView().dragMode = false;
                return true;
            }
            // 하이라이트 메뉴 닫기
            if (fontPanel.dismissPanel()) {
                getActiveWebView().dragMode = false;
                return true;
            }
            // 사전 메뉴 닫기
            else if (getActiveWebView().highlightHandler2 != null && getActiveWebView().highlightHandler2.isShowing()) {
                // 선택 영역 해제
                getActiveWebView().sendPageMessage(1);

                // 롱탭 액션 종료
                getActiveWebView().dragMode = false;
                return true;
            }
            // 검색 메뉴 닫기
            else if (getActiveWebView().selectionListener != null && getActiveWebView().selectionListener.isShowing()) {
                // 검색 메뉴 해제
                getActiveWebView().hideSelection();

                // 롱탭 액션 종료
                getActiveWebView().dragMode = false;
                return true;
            }
            // 메모 메뉴 닫기
            else if (annotationPanel != null && annotationPanel.isShowing()) {
                annotationPanel.dismiss();

                // 롱탭 액션 종료
                getActiveWebView().dragMode = false;
                return true;
            }
            showSettingsMenu(false);
            new Handler().postDelayed(new HideOrientationLockRunnable(this), 70);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * The first resume of a reader with views posts InitWebViewsRunnable after 100 ms. Later
     * resumes only redraw the three views.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (contentEnabled) {
            if (!initialized) {
                initialized = true;
                new Handler().postDelayed(new InitWebViewsRunnable(this), 100);
            } else {
                leftWebView.invalidate();
                centerWebView.invalidate();
                rightWebView.invalidate();
            }
        }
    }

    /* ------------------------------------------------------------------ */
    /* Page navigation                                                       */
    /* ------------------------------------------------------------------ */

    @Override
    public int getFontIndex() {
        return AppConfig.useFixedValue ? ReaderFlags.fixedValue : -1;
    }

    /**
     * Reports the font size index of the book.
     */
    @Override
    public int getPageMargin() {
        return bookInfo.fontSize;
    }

    /**
     * Starts pagination and posts a message to the event handler.
     */
    @Override
    void startPagination(int calledFrom) {
        // The caller is recorded on pageWebView before pagination begins.
        pageWebView.set_pagenation_called_from(calledFrom);
        // If no spine items are stored yet, show a dialog and prepare them
        if (bookLoader.countSpineItems(bookInfo) == 0) {
            showDefaultDialog("");
            bookLoader.prepareBook(bookInfo, context);
        }
        loadBookmarks();
        calledFromShelf = calledFrom;
        eventHandler.sendEmptyMessage(2);
    }

    @Override
    public int[] getFontSizes() {
        return AppConfig2.fontSizes.clone();
    }

    @Override
    public int getLineSpacing() {
        return ReaderGlobals.mIndex;
    }

    /**
     * With media overlay present, sets the music stream volume to the value without showing the
     * system volume UI.
     */
    @Override
    void onPageIndexSet(int volume) {
        if (autoTurnEnabled) {
            if (audioManager == null)
                audioManager = (AudioManager) context.getSystemService(AUDIO_SERVICE);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        }
    }

    /**
     * Unknown codes are reported as ORIGINAL.
     */
    @Override
    public TextAlign getTextAlign() {
        TextAlign align = TextAlign.ORIGINAL;

        if (bookInfo.textAlign == 1)        // 원서
            align = TextAlign.ORIGINAL;
        else if (bookInfo.textAlign == 3)   // 왼쪽 정렬
            align = TextAlign.LEFT;
        else if (bookInfo.textAlign == 2)   // 양쪽 정렬
            align = TextAlign.JUSTIFY;

        return align;
    }

    /**
     * Sends empty text to all three views, then asks eventHandler for message 7 after delay
     * milliseconds, or at once when delay is not positive. The next onLayoutChanged plays with
     * playNextPage set.
     */
    public void requestNextPlayback(int delay) {
        playNextPage = true;
        sendTextToWebViews("");

        if (delay > 0)
            eventHandler.sendEmptyMessageDelayed(7, delay);
        else
            eventHandler.sendEmptyMessage(7);
    }

    /**
     * Unknown background codes are reported as SEPIA.
     */
    @Override
    public ThemeColor getThemeColor() {
        ThemeColor result = ThemeColor.SEPIA;
        int subeMode = PreferenceStore.getBookBackground(context);

        if (subeMode == 1)      result = ThemeColor.WHITE;      // 화이트 모드
        else if (subeMode == 3) result = ThemeColor.SEPIA;      // 세피아 모드
        else if (subeMode == 2) result = ThemeColor.BLACK;      // 다크 모드
        return result;
    }

    /**
     * Like requestNextPlayback but with message 8 and playNextPage cleared.
     */
    public void requestPlayback(int delay) {
        playNextPage = false;
        sendTextToWebViews("");

        if (delay > 0)
            eventHandler.sendEmptyMessageDelayed(8, delay);
        else
            eventHandler.sendEmptyMessage(8);
    }

    @Override
    public PageMode getPageMode() {
        PageMode result = PageMode.SINGLE;
        int bookmarkViewType = getCurlPageCount();

        if (bookmarkViewType == 2)       result = PageMode.SINGLE;   // 싱글 페이지
        else if (bookmarkViewType == 3)  result = PageMode.DUAL;     // 듀얼 페이지.
        else if (bookmarkViewType == 4)  result = PageMode.SCROLL;   // 스크롤

        return result;
    }

    /**
     * Start MediaOverlay playback of the current page.
     * @param mode  1 = only move the position when the current item already covers it
     */
    @Override
    void onLayoutChanged(int mode) {
        if (!autoTurnEnabled || !mediaActive || isPagesLoaded() == false)
            return;
        // Nothing to play on this page: retry later
        if (getActiveWebView().pendingHighlights.size() == 0) {
            mediaController.stop(false);
            eventHandler.sendEmptyMessageDelayed(8, 1000L);
        }
        else {
            MediaFragment playFrag = mediaController.getCurrentItem();
            if (mode == 1 && !playNextPage && playFrag != null && playFrag.endPosition - playFrag.startPosition > 0
                    && (playFrag.startPosition <= getActiveWebView().pageState2.page && getActiveWebView().pageState2.page <= playFrag.endPosition)) {
                // 이미 TTS 재생중 이면 포지션 만 이동 처리한다
                mediaController.setStartPosition(getActiveWebView().pageState2.spineIndex, getActiveWebView().pageState2.page);
                return;
            }
            mediaController.stop(false);
            // Play mode 0 starts fresh, 1 resumes a saved fragment and 2 the sequential position,
            // which wins when both are set. E.g. a saved fragment for spine 3 with an empty
            // fragment id matches any anchor in spine 3.
            int resumePos = -1;
            int playMode = 0;

            // Look up a saved position for this chapter and anchor
            if (restorePosition) {
                restorePosition = false;
                for (int i = 0; i < bookmarkList3.size(); ++i) {
                    if (((MediaFragment) bookmarkList3.get(i)).spineIndex == bookInfo.spineIndex &&
                            (((MediaFragment) bookmarkList3.get(i)).fragmentId.equals(anchorText) || ((MediaFragment) bookmarkList3.get(i)).fragmentId.equals(""))) {
                        resumePos = ((MediaFragment) bookmarkList3.get(i)).smilIndex;
                        playMode = 1;
                        break;
                    }
                }
            }

            if (useSequentialPosition) {
                resumePos = sequentialPosition;
                playMode = 2;
            }
            // A new player is built on every restart with the active view's page and overlay
            // items.
            mediaController = null;
            mediaController = new MediaOverlayPlayer(context, getCurlPageCount());
            mediaController.setStartPosition(getActiveWebView().pageState2.spineIndex, getActiveWebView().pageState2.page);
            mediaController.setItems(getActiveWebView().pendingHighlights);
            mediaController.setSkipPageBreaks(ttsEnabled);
            mediaState = mediaController.play(getActiveWebView().pageState2.page, playNextPage, resumePos, playMode);
            // Update the media overlay menu if it is visible
            if (contextMenu != null && contextMenu.isShowing() == true)
                contextMenu.updateForState(mediaState);

            if (AppConfig2.syncEnabled == true && SyncRegistry.documentSyncer != null) {
                handle(mediaState);
            }

            getActiveWebView().uiHandler.sendEmptyMessage(99996);
        }
        playNextPage = false;
    }

    @Override
    public FrameLayout getRootLayout() {
        return (FrameLayout) findViewById(com.calrovio.epub.reader.app.R.id.reflow_body);
    }

    /**
     * Restarts the player at item index in play mode 2. A player must already exist, since stop is
     * called on it first.
     */
    @Override
    void onScrollChanged(int index) {
        mediaController.stop(false);
        mediaController = null;
        mediaController = new MediaOverlayPlayer(context, getCurlPageCount());
        mediaController.setStartPosition(getActiveWebView().pageState2.spineIndex, getActiveWebView().pageState2.page);
        mediaController.setItems(getActiveWebView().pendingHighlights);
        mediaController.setSkipPageBreaks(ttsEnabled);
        mediaState = mediaController.play(getActiveWebView().pageState2.page, playNextPage, index, 2);
        if (contextMenu != null && contextMenu.isShowing() == true)
            contextMenu.updateForState(mediaState);

        // 클라우드 다바이스 싱크 옵션이 켜짐 처리된 상태이고 다비이스 싱크 객체가 존재할때만 실행한다
        if (AppConfig2.syncEnabled == true && SyncRegistry.documentSyncer != null) {
            handle(mediaState);
        }
    }

    /**
     * Returns the library extras from the launching intent, with 0 or null for any missing value,
     * so they can be passed on to the next reader activity.
     */
    @Override
    public SavedState getOptions() {
        SavedState savedState = new SavedState();
        Intent intent = getIntent();
        savedState.position = intent.getIntExtra("intent_extra_data_for_library_int1", 0);
        savedState.pageCount = intent.getIntExtra("intent_extra_data_for_library_int2", 0);
        savedState.lastHref = intent.getStringExtra("intent_extra_data_for_library_String1");
        savedState.superState = intent.getParcelableExtra("intent_extra_data_for_library_Parcelable1");

        return savedState;
    }

    @Override
    public void refresh() {
        refreshWebViews();
    }

    @Override
    void releaseTts() {
        // Pending callbacks and messages tagged with lock are removed before base cleanup.
        eventHandler.removeCallbacksAndMessages(lock);
        super.releaseTts();
    }
}
