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
import com.calrovio.epub.lib.settings.LabelPair;
import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.curl.Reflow_CurlView;
import com.calrovio.epub.reader.custom.BrightnessControl;
import com.calrovio.epub.reader.database.SpineDao;
import com.calrovio.epub.reader.epub.setting.SettingKey;
import com.calrovio.epub.reader.epub.view.EPubTtsHighlightView;
import com.calrovio.epub.reader.font.FontLangType;
import com.calrovio.epub.reader.media.MediaOverlayPlayer;
import com.calrovio.epub.reader.media.PlaybackState;
import com.calrovio.epub.reader.model.AnnotationRecord;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.PendingLoad;
import com.calrovio.epub.reader.model.SearchResult;
import com.calrovio.epub.reader.model.SpineItem;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.ReaderUtil;
import com.calrovio.epub.reader.widget.TtsControlListener;
import com.calrovio.epub.reader.widget.TtsControlPanel;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
import android.view.ViewGroup;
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
import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.lib.state.ReaderState2;
import com.calrovio.epub.lib.state.SyncRegistry;
import com.calrovio.epub.lib.stream.FileStream;
import com.calrovio.epub.lib.types.NavItemType;
import com.calrovio.epub.lib.types.PageMode;
import com.calrovio.epub.lib.types.PageSide;
import com.calrovio.epub.lib.types.ResourceLoader;
import com.calrovio.epub.lib.types.TextAlign;
import com.calrovio.epub.lib.types.ThemeColor;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.bridge.ConfigHolder;
import com.calrovio.epub.reader.bridge.ContentListenerHolder;
import com.calrovio.epub.reader.bridge.MessageHolder;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.config.ReaderFlags;
import com.calrovio.epub.reader.custom.DelayedHandler;
import com.calrovio.epub.reader.database.BookDao;
import com.calrovio.epub.reader.database.BookImporter;
import com.calrovio.epub.reader.database.BookStore;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.database.ReaderCacheDao;
import com.calrovio.epub.reader.database.SmilDao;
import com.calrovio.epub.reader.epub.data.PageInfo;
import com.calrovio.epub.reader.epub.data.TtsText;
import com.calrovio.epub.reader.highlight.SelectionHandleOverlay;
import com.calrovio.epub.reader.media.MediaServer;
import com.calrovio.epub.reader.model.AnchorNode;
import com.calrovio.epub.reader.model.BookmarkItem;
import com.calrovio.epub.reader.model.EncryptionInfo;
import com.calrovio.epub.reader.model.ImageTableEntry;
import com.calrovio.epub.reader.model.MediaFragment;
import com.calrovio.epub.reader.model.TocEntry;
import com.calrovio.epub.reader.model.NavPoint;
import com.calrovio.epub.reader.model.NavPoint2;
import com.calrovio.epub.reader.model.PageOffset;
import com.calrovio.epub.reader.model.PathStep;
import com.calrovio.epub.reader.model.Reference;
import com.calrovio.epub.reader.opf.FallbackParser;
import com.calrovio.epub.reader.opf.ResourceResolver;
import com.calrovio.epub.reader.util.Alerts;
import com.calrovio.epub.reader.util.AnnotationCodec;
import com.calrovio.epub.reader.util.CfiParser;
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

public class ReflowBookOnePage extends BaseReaderActivity implements View.OnClickListener, PlaybackListener, PageListener,
                                                                EventHandler, MenuControl, NavigationControl,
                                                                SeekListener, PagerListener, ProgressListener, CloseListener,
                                                                ReaderSettingsAccess, BookLoadListener,
                                                                BookHost,
                                                                ReaderView
{
    /**
     * Static view that showMemoPanel adds to menuLayout and that hideMemoPanel or removeMemoPanel
     * takes out again. This class only reads it, so whatever view it holds when popup action 12
     * arrives is the one displayed.
     */
    public static View sharedOverlayView = null;
    public static WebChromeClient.CustomViewCallback customViewCallback = null;
    /**
     * Static handle to the running reader. It is assigned only in the normal branch of onCreate;
     * the dual-page redirect branch leaves it unchanged.
     */
    public static ReflowBookOnePage instance = null;

    /**
     * Full-screen container for sharedOverlayView. The back, menu and volume keys check its
     * visibility first, so an open overlay is closed or left alone before any page action happens.
     */
    private FrameLayout menuLayout;
    private ImageView closeVideoFullScreenButton;

    /**
     * Loader code read by renderPages: 1 loads bookInfo's spine and page, 2 the current
     * annotation, 3 the fragment in chapterTitle, 4 bookmarkDate, 5 highlightText, 6 bookmarkOff,
     * 7 bookmarkOn and 8 the stored CFI parts. It must be set before renderPages or showPage runs,
     * because they read it directly.
     */
    int pageMode2;
    /**
     * Cleared by showMenuAndScheduleHide. removeHideCallback cancels the pending hide only while
     * this is false.
     */
    boolean isFinishing;
    /**
     * Plays the same role for scheduleHideMenu and cancelHideMenu that isFinishing plays for the
     * brightness menu.
     */
    boolean delayedHideArmed;

    boolean isLoadingPage2 = false;
    boolean keyEnabled = true;
    /**
     * Gates pageWebView.startPagination in startPagination and processActionAfterTransition.
     * closeReader clears it, so no pagination starts while the reader is closing.
     */
    boolean autoPaginate = true;
    /**
     * False only when onCreate redirects to dual-page mode. In that case onResume skips the layout
     * runnable, and openSettings neither closes popups nor reads the saved anchor.
     */
    boolean isFirstRun = true;
    /**
     * Set on the first onResume. onDestroy releases the web views only when both this and
     * bookmarkMode are true, and onSettingChangedAt hides the menus while it is still false.
     */
    boolean initialized = false;

    /**
     * Launch format, 1 when the extra is missing. onCreate picks the vertical layout for 3 and the
     * right-to-left layout for 2, and the value is passed on to the other reader activities.
     */
    private int epubFormat = 1;

    /**
     * Settings as passed in by the launcher or as first loaded from the store, while bookInfo is
     * the working copy. setCachedWebView drops it once a navigator is applied, and
     * onPageSpanChanged drops it on the second page load.
     */
    private BookInfo pendingSettings = null;

    private String language = "";

    /**
     * Deferred TOC jump. It comes either from the launch intent or from onActivityResult when the
     * page layout must change first; setCachedWebView applies it once and then sets it to null.
     */
    private PendingLoad navigator = null;

    /**
     * Counts page loads in onPageSpanChanged: 0, then 1, then 2, where it stays.
     */
    private int pageIndex = 0;

    /**
     * Value passed in by the caller. initReader copies it into each page view's lastSpineIndex,
     * and showPopupMenu uses it as the top offset of the TTS control panel.
     */
    int statusBarHeight = 0;

    int lastHighlightIndex = 0;

    LinearLayout adjustTopPanelMenu = null;
    LinearLayout adjustBookMarkOn = null;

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
    ImageView topMenuExtra = null;
    ImageView topMenuTtsPanel = null;
    ImageView optionIcon = null;
    ImageView searchIcon = null;
    private ImageView bookmarkButton = null;
    private LinearLayout bottomBar = null;
    private LinearLayout topMenuBookMarkOn = null;

    private LinearLayout bottomPanelMenu = null;

    LinearLayout brightnessControlContainer = null;
    private BrightnessControl brightnessControl = null;

    private LinearLayout bottomBar2 = null;

    LinearLayout pageControlBar = null;
    private LinearLayout bottomPanelSeekbarMenu = null;

    CheckBox autoTurnCheckBox = null;
    private SeekBar pageNaviSeekbar = null;
    TextView pageNaviText = null;
    TextView pageNaviPageNumber = null;
    private TextView chapterTitleView = null;
    TextView bookTitleView = null;

    SearchWebView searchWebView = null;

    PageWebView pageWebView = null;

    EPubTtsWebView ttsWebView = null;

    /**
     * The three page views in rotation. getCurrentWebView picks one by activeWebViewIndex, and the
     * other two hold the neighbouring spines.
     */
    ReflowWebView leftWebView = null;
    ReflowWebView centerWebView = null;
    ReflowWebView pageViewThree = null;
    /**
     * Set by rotateViewRoles from the current index. preloadPreviousSpine fills frontView with the
     * spine before the current one, and preloadNextSpine fills backView with the spine after it.
     */
    private ReflowWebView frontView = null;
    private ReflowWebView backView = null;

    private MediaOverlayMenu menuPopup = null;

    /**
     * NavPoint list filled by loadTocEntries. Entry 0 also carries the book-wide values
     * completeYn, bookPageCount and tocPage that the seek bar, page labels and host reports read,
     * so those paths index entry 0 directly.
     */
    private ArrayList tocEntries = new ArrayList<>();

    /**
     * 0 selects leftWebView, 1 centerWebView and 2 pageViewThree; the value starts at 2. Crossing
     * into the next spine rotates 0 to 1 to 2 to 0, and crossing into the previous spine rotates 0
     * to 2 to 1 to 0, so the value stays within 0..2.
     */
    private int activeWebViewIndex = 2;
    /**
     * Orientation and page spread saved when the book loads. setCachedWebView compares them with
     * the current screen to choose between restoring by page number and restoring by anchor.
     */
    private int lastSpineFlag = -1;
    private int savedLayoutB = -1;

    private String bookId = "";
    private String bookTitle = "";
    private String bookAuthor = "";
    private String chapterTitle = "";
    private String bookmarkDate = "";
    private String highlightText = "";

    /**
     * Declared as SpineDao. initReader and the dual-page branch of onCreate both assign a
     * BookStore before any other method uses it.
     */
    SpineDao bookStore = null;

    /**
     * Seek-bar selection written by showPageAt and showPageAt2 while the bar is dragged and read
     * by navigateToTocEntry. currentPage is a book-wide page and currentIndex is a TOC entry
     * index.
     */
    private int currentIndex = 0;
    private int currentPage = 0;

    /**
     * True from navigateToTocEntry until the new page is restored or a click arrives. While it is
     * set, updateProgressBar leaves the seek bar alone and setPendingIndex does not hide the
     * menus.
     */
    private boolean isPendingLoad = false;

    /**
     * Target positions for loader codes 6 and 7. bookmarkOff comes from activity results and
     * search hits; bookmarkOn comes from history entries and saved anchors.
     */
    private AnnotationRecord bookmarkOff = null;
    private AnnotationRecord bookmarkOn = null;

    /**
     * Back history of NavPoint2 copies appended by applyNavigationMode. historyForward holds the
     * entries that showPreviousSearch moves off the end of this list, and showNextSearch moves
     * them back.
     */
    ArrayList bookmarkList = new ArrayList<>();
    ArrayList historyForward = new ArrayList<>();

    /**
     * Index into bookmarkList that updatePageNavigation picks for the previous-page label;
     * showPreviousSearch jumps to that entry.
     */
    private int prevPageIndex = 0;
    /**
     * Index into historyForward that updatePageNavigation picks for the next-page label;
     * showNextSearch jumps to that entry.
     */
    private int fullScreenCount = 0;
    /**
     * Gate for applyNavigationMode: once history is non-empty, it records nothing unless this is
     * non-zero. resetPageIndex sets it to 1, and applyNavigationMode sets it back to 0.
     */
    private int pageNumberIndex = 0;

    AudioManager audioManager = null;

    private ArrayList listenerList = new ArrayList<>();

    private FootnotePopup overlayPanel = null;

    private int pageMode = 1;

    /**
     * Set while a page turn waits for a neighbouring spine to finish loading, so a second turn
     * does not start another PageReadyThread. navigateToTocEntry clears it.
     */
    boolean isLoadingPage = false;
    /**
     * One-shot guards used while pageWebView's queue or a spine change is pending. Each one stops
     * the back key, home button, reload or renderPages respectively from arming the deferred
     * callback a second time.
     */
    boolean exitReady = false;
    boolean imageLoaded = false;
    boolean isBookmarkShown = false;
    boolean isOverlayShown = false;
    boolean isAnimating = false;

    /**
     * Make the first-page and last-page toasts appear once, until the reader moves off that page.
     */
    private boolean firstPageToastShown = false;
    private boolean bookmarkVisible = false;

    private int calledFromBookshelf = 0;

    Reflow_CurlView curlView = null;

    /**
     * Record why PageReadyThread was started: which direction of turn was waiting, and whether the
     * turn came from a touch.
     */
    boolean autoTurnEnabled = false;
    boolean isTouched = false;
    boolean lastPageAsync = false;
    boolean firstPageAsync = false;

    /**
     * Caller code passed to pageWebView.startPagination. When it is 2 and there is nothing to
     * paginate, startPagination broadcasts pagenation_unnecessary.
     */
    private int pagenationCaller = 0;
    /**
     * Incremented by renderPages and onPageViewShown. renderPages gives each view the value from
     * before the increment as its cssIndex; other code passes the value minus one to loadCss,
     * pageWebView, ttsWebView and searchWebView.
     */
    int loadedSpineCount = 0;

    /**
     * Set by onPageViewShown and cleared by consumePendingTurn, which reports it exactly once.
     */
    boolean isDocumentReady = false;

    /**
     * overlayView is a theme-coloured cover. prepareRelayout adds it to overlayContainer before a
     * relayout, and hideOverlay2 removes it afterwards.
     */
    private FrameLayout overlayContainer = null;

    private FrameLayout overlayView = null;

    /**
     * When this is true and the current page is ready, onPageSpanChanged clears it and shows the
     * toolbars once.
     */
    boolean paginationFinished = false;

    /**
     * EncryptionInfo list loaded by initReader; canOpenUrl searches it for a resolved path.
     */
    private ArrayList historyStack = new ArrayList<>();

    /**
     * Media fragments loaded by refreshHighlights. onLayoutChanged searches it for the fragment of
     * the current chapter.
     */
    private ArrayList highlightList = null;

    private LinearLayout immersiveBottomMargin = null;
    private LinearLayout bottomBar3 = null;
    private LinearLayout bottomBar4 = null;
    private LinearLayout immersiveRightMargin3 = null;
    private LinearLayout extraBar = null;

    /**
     * Title of the TOC entry under the current seek position. It is shown in chapterTitleView and
     * sent to the host's seek listener.
     */
    String lastQuery = "";

    /**
     * -1 while unlocked, otherwise the locked orientation. setOrientationLock persists it and
     * setUpViews restores it.
     */
    private int requestedOrientation = -1;

    /**
     * Set by onWebViewAttached after a font, line or paragraph change and consumed by
     * releasePageView, which then sends message 1006 once.
     */
    private boolean autoScrollEnabled = false;
    /**
     * Set by closeReader. onDestroy releases the web views only after the reader was closed
     * through closeReader.
     */
    private boolean bookmarkMode = false;

    CallbackForwarder ttsListener = new CallbackForwarder();
    ReaderControlAdapter volumeListener = new ReaderControlAdapter();

    /**
     * True while the reader's menus are shown: showToolbars sets it and hideMenus clears it.
     * toggleMenu2, onPageViewShown and captureSpreadBitmaps read it to decide what to show.
     */
    private boolean brightnessLocked = false;
    /**
     * Page numbers shown on the return labels. reportPageStatistics sends them to the host, or 0
     * when they equal the current page.
     */
    private int firstPageMarker = 0;
    private int lastPageMarker = 0;

    private SelectionHandleOverlay highlightManager = null;

    private boolean isLoading = false;

    /**
     * Each task is created on first use and then reused, so removeCallbacks can find the pending
     * instance.
     */
    Runnable hideMenuRunnable = null;
    Runnable delayedRunnable = null;

    /**
     * Media overlay player, created lazily and recreated when playback must restart at a new
     * fragment. hasHighlights says whether the book has SMIL data, and mediaActive says whether
     * playback is on.
     */
    private MediaOverlayPlayer mediaController = null;
    private boolean mediaActive = false;
    boolean hasHighlights = false;
    private boolean highlightEnabled = false;
    private PlaybackState playbackState = PlaybackState.STOPPED;
    private boolean pendingMediaResume = false;

    /**
     * forceIndex asks onLayoutChanged to look up the current chapter's fragment, and forcedIndex
     * is the fragment used when pendingMediaResume is set. skipForward is passed to the player and
     * cleared at the end of each onLayoutChanged run.
     */
    private boolean forceIndex = false;
    private int forcedIndex = -1;
    private boolean skipForward = false;

    /**
     * Parts of a parsed CFI used by loader code 8: the path string, the start and end offsets, and
     * an "x:y" point or empty text.
     */
    private String searchWord = "";

    private int highlightStart = -1;
    private int highlightEnd = -1;
    private String highlightRange = "";

    /**
     * Fallback references parsed from the OPF; getDisplayText searches them.
     */
    private ArrayList anchorMap = null;

    private FileStream epubCallbackRequest = null;

    /**
     * Search hits in the order found. setPage indexes into this list, and notifySearchResults
     * continues numbering from its size.
     */
    ArrayList bookmarks = new ArrayList<>();

    /**
     * Cap on collected search hits. setLabel sets it, and Integer.MAX_VALUE means no limit.
     */
    private int maxSearchResults = Integer.MAX_VALUE;
    SeekBar tabletSeekBar = null;

    /**
     * Lists that getNavItems fills and that setNavItems and the select methods index, holding TOC,
     * LANDMARK, PAGELIST, LOI, HIGHLIGHT, MEMO, BOOKMARK, IMAGE and TABLE items in field order.
     */
    private ArrayList searchItems = new ArrayList<>();
    private ArrayList bookmarkItems = new ArrayList<>();
    private ArrayList annotationItems = new ArrayList<>();
    private ArrayList pendingItems = new ArrayList<>();
    private ArrayList memoItems = new ArrayList<>();
    private ArrayList highlightItems = new ArrayList<>();
    private ArrayList noteItems = new ArrayList<>();
    private ArrayList thumbnailCache = new ArrayList<>();
    private ArrayList undoItems = new ArrayList<>();
    /**
     * Token for tasks posted with postDelayedWithToken. releaseTts removes all of them at once
     * through it.
     */
    private Object handlerToken = new Object();

    EPubTtsHighlightView ttsHighlightView = null;
    TtsControlPanel dialog2 = null;

    private TtsControlListener popupListener = new ReflowMenuCallback(this);

    /**
     * Kind of the last applied setting; onWebViewAttached and releasePageView branch on it.
     */
    SettingKey pendingChangeType = SettingKey.NONE;

    /**
     * Handler that receives the numbered messages this class sends. pageReceiver handles the
     * broadcasts registered in initReader.
     */
    public DelayedHandler uiHandler = new ReflowBookMessageHandler(this);
    BroadcastReceiver pageReceiver = new ReflowBookBroadcastReceiver(this);

    static {
        // Loads the native library that provides jniCheckLibType; this runs once, when the class
        // is loaded.
        System.loadLibrary("gitdenepub");
    }

    // Adds the current reading position to the back history.
    private void applyNavigationMode(int isJump) {
        // This is the view's own position object. Every branch stores a copy made by
        // copyNavPoint, so later changes to it do not alter recorded entries.
        NavPoint2 entry = getCurrentWebView().layoutState;
        // Only positions whose layout state is marked visible and expanded with "Y" are recorded;
        // otherwise the gate is simply reset.
        if (!entry.visible.equals("Y")) {
            pageNumberIndex = 0;
        } else if (!entry.expanded.equals("Y")) {
            pageNumberIndex = 0;
        } else {
            // childCount takes the page inside the spine and position takes the spine's distance
            // page. Their sum is what showSearchHit and updatePageNavigation show as the page
            // number, and -1 for position means nothing is recorded.
            entry.childCount = getCurrentWebView().getSpinePage();
            entry.position = getCurrentWebView().getSpineDistancePage();
            if (entry.position == -1) {
                pageNumberIndex = 0;
            } else {
                // A jump marks the entry with parentIndex 1.
                if (isJump != 0) {
                    entry.parentIndex = 1;
                }
                int size = bookmarkList.size();
                // The first entry is always stored, and always marked as a jump.
                if (size == 0) {
                    entry.parentIndex = 1;
                    bookmarkList.add(ReaderUtil.copyNavPoint(entry));
                } else {
                    // Once entries exist, nothing is recorded unless resetPageIndex opened the
                    // gate.
                    if (pageNumberIndex == 0) {
                        return;
                    }
                    // Nothing is recorded while the view's pageState is 7.
                    if (getCurrentWebView().pageState != 7) {
                        if (isJump == 0) {
                            // A plain move appends the entry only if it differs from the last one.
                            if (!ReaderUtil.isSameReaderLocation((NavPoint2) bookmarkList.get(size - 1), entry)) {
                                bookmarkList.add(ReaderUtil.copyNavPoint(entry));
                            }
                        } else if (((NavPoint2) bookmarkList.get(size - 1)).parentIndex == 1) {
                            // A jump that follows a jump appends the entry when the list holds one
                            // item; with more items the last entry is replaced, so consecutive
                            // jumps keep a single entry. For example, [A, J1] followed by a jump
                            // to J2 becomes [A, J2].
                            if (size == 1) {
                                if (!ReaderUtil.isSameReaderLocation((NavPoint2) bookmarkList.get(size - 1), entry)) {
                                    bookmarkList.add(ReaderUtil.copyNavPoint(entry));
                                }
                            } else {
                                // Replace the last jump entry with a copy of the current position
                                bookmarkList.set(size - 1, ReaderUtil.copyNavPoint(entry));
                            }
                        } else {
                            if (!ReaderUtil.isSameReaderLocation((NavPoint2) bookmarkList.get(size - 1), entry)) {
                                bookmarkList.add(ReaderUtil.copyNavPoint(entry));
                            }
                        }
                    }
                }
                // Closes the gate after any recording attempt, so the next call records only after
                // another resetPageIndex.
                pageNumberIndex = 0;
            }
        }
    }

    /**
     * Shows the bookmark-on bar with an animation when the given view is the current one, the bar
     * is hidden, and no host visibility listener handles it in embedded mode. The bookmark button
     * is hidden at the same time, and the menus are hidden unless a TOC jump is pending or the
     * view's pageState is 7.
     */
    private void setPendingIndex(int index) {
        if (index == activeWebViewIndex
                && (!AppConfig.syncEnabled || !ReaderState.isNightMode || SyncRegistry.noteSyncer == null)
                && bottomBar.getVisibility() == View.GONE) {
            setPageButtonVisible(false);
            Animation animation = AnimationUtils.loadAnimation(context,
                    com.calrovio.epub.reader.app.R.anim.grow_from_topright_to_bottomleft);
            bottomBar.startAnimation(animation);
            bottomBar.setVisibility(View.VISIBLE);
            if (!isPendingLoad && getCurrentWebView().pageState != 7) {
                hideMenus();
            }
        }
    }

    /**
     * Pushes bookInfo.fontSize to all three views, and with resetFlag 1 also runs
     * checkBookmarkOnLoad. dispatchCommand calls it after changing the font size and before
     * showPage reloads.
     */
    final void markSettingsChanged(int resetFlag) {
        if (resetFlag == 1) {
            checkBookmarkOnLoad();
        }
        leftWebView.setDefaultFontSize(bookInfo.fontSize);
        centerWebView.setDefaultFontSize(bookInfo.fontSize);
        pageViewThree.setDefaultFontSize(bookInfo.fontSize);
    }

    /**
     * Scrolls the current view to a 1-based page, vertically for format 3 and horizontally
     * otherwise. For example, page 3 with htmlUnitWidth 400 and scale 1.5 gives scrollX (3 - 1) *
     * 400 * 1.5 = 1200.
     */
    private void seekToProgress(int page) {
        if (bookInfo.epubFormat == 3) {
            getCurrentWebView().scrollTo(0, (int) ((page - 1) * getCurrentWebView().htmlUnitHeight * getCurrentWebView().getScale()));
        } else {
            getCurrentWebView().scrollTo((int) ((page - 1) * getCurrentWebView().htmlUnitWidth * getCurrentWebView().getScale()), 0);
        }
        // Each view is told which spines all three views hold, in the order left, center, right,
        // and which spine is current.
        int[] references = {-1, -1, -1};
        references[0] = leftWebView.getSpineIndex();
        references[1] = centerWebView.getSpineIndex();
        references[2] = pageViewThree.getSpineIndex();
        leftWebView.setMediaLayerState(references, getCurrentWebView().getSpineIndex(), false);
        centerWebView.setMediaLayerState(references, getCurrentWebView().getSpineIndex(), false);
        pageViewThree.setMediaLayerState(references, getCurrentWebView().getSpineIndex(), false);
    }

    /**
     * Returns false and does nothing while music plays or the full-screen overlay is open, so the
     * system volume handling runs. Otherwise it closes the first open popup in a fixed order, or
     * turns the page when none is open, and returns true.
     */
    private boolean handleVolumeKey(int direction) {
        boolean consumed = false;

        // if music is playing or menu visible – do nothing
        if (!audioManager.isMusicActive() && menuLayout.getVisibility() != View.VISIBLE) {
            if (menuPopup != null && menuPopup.isShowing()) {
                // close media overlay menu if shown
                menuPopup.dismiss();
                getCurrentWebView().dragMode = false;
                consumed = true;
            } else if (fontPanel.isPanelShowing()) {
                // close TTS popup
                getCurrentWebView().dragMode = false;
                consumed = true;
            } else if (getCurrentWebView().highlightHandler2 != null
                    && getCurrentWebView().highlightHandler2.isShowing()) {
                getCurrentWebView().clearSelection();
                consumed = true;
            } else if (getCurrentWebView().selectionListener != null
                    && getCurrentWebView().selectionListener.isShowing()) {
                // hide general selection popup
                getCurrentWebView().clearSelection();
                consumed = true;
            } else if (overlayPanel != null && overlayPanel.isShowing()) {
                // close overlay
                overlayPanel.dismiss();
                getCurrentWebView().dragMode = false;
                consumed = true;
            } else {
                // default: turn the page
                getCurrentWebView().pageTurnPending = false;
                sendFlipMessage(direction);
                consumed = true;
            }
        }
        return consumed;
    }

    // Posts a page-turn request (301) carrying the point at the page edge to act on.
    final void sendFlipMessage(int paramInt) {
        // The point is "x:y" at half the content height. Direction 1 uses the right edge (width -
        // 2) for formats 3 and 2 and x = 2 for other formats; direction 2 is the reverse. For
        // example, width 600 and height 900 give "2:450" for direction 1 in format 1 and "598:450"
        // in format 3. Any other direction posts nothing.
        if (paramInt == 1) {
            if (bookInfo.epubFormat == 3) {
                Message    localMessage = getCurrentWebView().uiHandler.obtainMessage(301);

                StringBuilder localObject = new StringBuilder();
                ((StringBuilder)localObject).append(getCurrentWebView().getWebViewHtmlUnitWidth() - 2);
                ((StringBuilder)localObject).append(":");
                ((StringBuilder)localObject).append(getCurrentWebView().getWebViewHtmlUnitHeight() / 2);

                localMessage.obj = ((StringBuilder)localObject).toString();
                localMessage.arg2 = 0;

                // Every branch posts message 301 with arg2 0 after a 20 ms delay.
                getCurrentWebView().uiHandler.sendMessageDelayed(localMessage, 20L);
            } else if (bookInfo.epubFormat == 2) {
                Message    localMessage = getCurrentWebView().uiHandler.obtainMessage(301);

                StringBuilder localObject = new StringBuilder();
                ((StringBuilder)localObject).append(getCurrentWebView().getWebViewHtmlUnitWidth() - 2);
                ((StringBuilder)localObject).append(":");
                ((StringBuilder)localObject).append(getCurrentWebView().getWebViewHtmlUnitHeight() / 2);

                localMessage.obj = ((StringBuilder)localObject).toString();
                localMessage.arg2 = 0;

                getCurrentWebView().uiHandler.sendMessageDelayed(localMessage, 20L);
            } else {
                Message    localMessage = getCurrentWebView().uiHandler.obtainMessage(301);

                StringBuilder localObject = new StringBuilder();
                ((StringBuilder)localObject).append("2:");
                ((StringBuilder)localObject).append(getCurrentWebView().getWebViewHtmlUnitHeight() / 2);
                localMessage.obj = ((StringBuilder)localObject).toString();
                localMessage.arg2 = 0;

                getCurrentWebView().uiHandler.sendMessageDelayed(localMessage, 20L);
            }
        } else if (paramInt == 2) {
            if (bookInfo.epubFormat == 3) {
                Message    localMessage = getCurrentWebView().uiHandler.obtainMessage(301);

                StringBuilder localObject = new StringBuilder();
                ((StringBuilder)localObject).append("2:");
                ((StringBuilder)localObject).append(getCurrentWebView().getWebViewHtmlUnitHeight() / 2);

                localMessage.obj = ((StringBuilder)localObject).toString();
                localMessage.arg2 = 0;
                getCurrentWebView().uiHandler.sendMessageDelayed(localMessage, 20L);
            } else if (bookInfo.epubFormat == 2) {
                Message    localMessage = getCurrentWebView().uiHandler.obtainMessage(301);

                StringBuilder localObject = new StringBuilder();
                ((StringBuilder)localObject).append("2:");
                ((StringBuilder)localObject).append(getCurrentWebView().getWebViewHtmlUnitHeight() / 2);

                localMessage.obj = ((StringBuilder)localObject).toString();
                localMessage.arg2 = 0;

                getCurrentWebView().uiHandler.sendMessageDelayed(localMessage, 20L);
            } else {
                Message    localMessage = getCurrentWebView().uiHandler.obtainMessage(301);

                StringBuilder localObject = new StringBuilder();
                ((StringBuilder)localObject).append(getCurrentWebView().getWebViewHtmlUnitWidth() - 2);
                ((StringBuilder)localObject).append(":");
                ((StringBuilder)localObject).append(getCurrentWebView().getWebViewHtmlUnitHeight() / 2);

                localMessage.obj = ((StringBuilder)localObject).toString();
                localMessage.arg2 = 0;

                getCurrentWebView().uiHandler.sendMessageDelayed(localMessage, 20L);
            }
        }
    }

    /**
     * Broadcasts that the search of one spine finished; in embedded mode it then hands that
     * spine's cached hits to the host.
     */
    final void applyPageCommand(int spineIndex) {
        Intent intent = new Intent();
        intent.setAction("end_spine_text_search");
        intent.putExtra("br_spine_index", spineIndex);
        sendBroadcast(intent);
        if (AppConfig.syncEnabled && SyncRegistry.statusSyncer != null) {
            notifySearchResults(spineIndex);
        }
    }

    /**
     * Flags only the current view as the one showing; the other two get false.
     */
    private void updateWebViewVisibility(int index) {
        if (activeWebViewIndex == 0) {
            centerWebView.setShowingWebview(false);
            pageViewThree.setShowingWebview(false);
            leftWebView.setShowingWebview(true);
        } else if (activeWebViewIndex == 1) {
            leftWebView.setShowingWebview(false);
            pageViewThree.setShowingWebview(false);
            centerWebView.setShowingWebview(true);
        } else if (activeWebViewIndex == 2) {
            leftWebView.setShowingWebview(false);
            centerWebView.setShowingWebview(false);
            pageViewThree.setShowingWebview(true);
        }
    }

    // Returns the index of the spine item whose page range holds the given page, or -1.
    private int findSpineItemIndex(int page) {
        // For example, with items (distancePage 0, totalPage 10) and (10, 5), page 12 gives 1
        // because 10 < 12 <= 15, page 10 gives 0, and page 0 gives -1.
        int size = getCurrentWebView().pageList.size();
        for (int i = 0; i < size; i++) {
            SpineItem item = (SpineItem) getCurrentWebView().pageList.get(i);
            if (item.distancePage < page) {
                int startPage = item.distancePage;
                if (page <= item.totalPage + startPage) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Reads the cached hits of one spine, appends them to bookmarks and sends each to the host as
     * a LabelPair numbered after the hits already held. For example, with 3 hits held, a limit of
     * 5 and 4 new hits, two are added as 3 and 4 and then the search is stopped.
     */
    private void notifySearchResults(int spineIndex) {
        if (SyncRegistry.statusSyncer != null) {
            ArrayList list = new ArrayList<>();
            new ReaderCacheDao(context).loadSearchTexts(bookInfo, list, spineIndex);
            int size = list.size();
            if (size > 0) {
                int resultIndex = bookmarks.size();
                for (int i = 0; i < size; i++) {
                    // Stop once the result limit is reached
                    if (resultIndex >= maxSearchResults) {
                        searchWebView.stopSearch("");
                        break;
                    }
                    bookmarks.add(list.get(i));
                    LabelPair hit = new LabelPair();
                    hit.firstIndex = resultIndex;
                    hit.firstLabel = ((SearchResult) list.get(i)).tocText;
                    hit.secondLabel = ((SearchResult) list.get(i)).fullTextInRange;
                    hit.secondIndex = ((SearchResult) list.get(i)).spanStart;
                    SyncRegistry.statusSyncer.attachListener(hit);
                    resultIndex++;
                }
            }
            list.clear();
        }
    }

    /**
     * Finishes a backward turn into the previous spine after canFlipPage rotated the views. The
     * new current view is shown at its stored page with its layers cleared, labels and neighbours
     * are refreshed through onPageSpanChanged with source 1, and media re-syncs while playing
     * unless spineDistancePage is 1.
     */
    void restorePageState(int spineIndex, int spineDistancePage) {
        updateWebViewVisibility(activeWebViewIndex);

        getCurrentWebView().clearSelection();
        getCurrentWebView().setCurrentPage(getCurrentWebView().pageState2.page);
        getCurrentWebView().highlightManager.clearLayers();

        isPendingLoad = false;
        // With the gate at 0, the applyNavigationMode call inside onPageSpanChanged records
        // nothing when history already exists.
        pageNumberIndex = 0;

        onPageSpanChanged(getCurrentWebView().getSpineSettings(), activeWebViewIndex, 1);

        getCurrentWebView().mediaManager.setVisibleLayer(getCurrentWebView().pageState2.spineIndex, getCurrentWebView().pageState2.page);

        // Cleared so the last-page toast can show again.
        bookmarkVisible = false;
        getCurrentWebView().applyScrollMode(0, spineIndex);

        if (hasHighlights && mediaActive && spineDistancePage != 1)
            onLayoutChanged(1);
        if (AppConfig.syncEnabled && ReaderState.isNightMode && SyncRegistry.chapterSyncer != null) {}
    }

    /**
     * Forward counterpart of restorePageState, called by canShowPanel with the old spine index and
     * the old page. onPageSpanChanged runs with source 2, so only the next spine is preloaded;
     * spineCount and totalPages are read from the new current view.
     */
    void restorePageStateWithTotal(int oldSpineIndex, int pagesBefore, int scrollX) {
        int spineCount = getCurrentWebView().getSpineSize();
        int totalPages = getCurrentWebView().getSpineTotalPage();

        updateWebViewVisibility(activeWebViewIndex);

        getCurrentWebView().clearSelection();
        getCurrentWebView().setCurrentPage(getCurrentWebView().pageState2.page);
        getCurrentWebView().highlightManager.clearLayers();

        isPendingLoad = false;
        pageNumberIndex = 0;

        onPageSpanChanged(getCurrentWebView().getSpineSettings(), activeWebViewIndex, 2);

        getCurrentWebView().mediaManager.setVisibleLayer(getCurrentWebView().pageState2.spineIndex, getCurrentWebView().pageState2.page);

        firstPageToastShown = false;
        getCurrentWebView().applyScrollMode(0, oldSpineIndex);

        // While playing: if the old page differs from the new view's total, media re-syncs and
        // keeps the visible fragment. Otherwise it re-syncs with visibility 0 only when the old
        // spine index plus 2 equals the spine count.
        if (hasHighlights && mediaActive) {
            if (scrollX != totalPages)
                onLayoutChanged(1);
            else if ((pagesBefore + 2) == spineCount) {
                onLayoutChanged(0);
            }
        }

        if (AppConfig.syncEnabled && ReaderState.isNightMode && SyncRegistry.chapterSyncer != null) {}
    }

    private void showFootnote(int spineIndex, String url, String srcFile, String anchor) {
        // spineIndex 0 or more means the link points into a spine of this book, and the anchor
        // becomes chapterTitle for loader code 3. A negative index opens the target in a popup
        // instead.
        if (spineIndex >= 0) {
            displayPageNumber.setText("");
            int currentSpineIndex = getCurrentWebView().getSpineIndex();
            int spinePage = getCurrentWebView().getSpinePage();
            this.chapterTitle = anchor;
            bookInfo.spineIndex = spineIndex;
            bookInfo.page = 1;
            pageMode2 = 3;
            resetPageIndex();
            if (currentSpineIndex == bookInfo.spineIndex) {
                getCurrentWebView().flipToPage(1, spinePage, this.chapterTitle, false, 0);
            } else {
                renderPages();
            }
        } else {
            // Images open ImagePopup. Other files open EPubViewerPopup with request 300, whose
            // result comes back through navigateToAnchor; its font follows the HTML language, or
            // English when the language is unknown.
            if (FileUtil.isImageFile(url)) {
                openImagePopup(url, getCurrentWebView().currentSpineIndex);
            } else {
                BookInfo settings = ReaderUtil.cloneBookInfo(getCurrentWebView().getSpineSettings());
                FontLangType type = FontLangType.fromCode(getCurrentWebView().getLanguageInHtml());
                if (type == FontLangType.UNKNOWN) {
                    type = FontLangType.EN;
                }
                if (type != FontLangType.fromId(settings.fontType)) {
                    settings.fontType = type.minId;
                }
                Intent intent = new Intent(context, EPubViewerPopup.class);
                intent.putExtra("intent_now_settings", settings);
                intent.putExtra("intent_opf_dir", getCurrentWebView().getSpineOpfDir());
                intent.putExtra("intent_src_file", srcFile);
                intent.putExtra("intent_url", url);
                startActivityForResult(intent, 300);
                overridePendingTransition(0, 0);
            }
            hideMenus();
        }
    }

    private void applyCustomFont(int fontIndex, String fontName, String fontFile, String fontPath, String fontFormat, String fontLang) {
        // The font details are stored before the font type changes, and applySetting then applies
        // the type through a 20 ms delayed task. For example, index 0 gives 900001, which
        // initReader maps back with fontType - 900001 = 0.
        storeReaderSettings(true, fontIndex, fontName, fontFile, fontPath, fontFormat, fontLang);
        // Custom fonts are numbered from 900001
        bookInfo.fontType = 900000 + (fontIndex + 1);
        applySetting(SettingKey.FONT_FAMILY, bookInfo.fontType);
    }

    /**
     * Stores the loader code and runs PageLoadThread as a daemon thread, so it never keeps the
     * process alive after the activity finishes.
     */
    void showPage(int mode, boolean flag) {
        this.pageMode2 = mode;
        PageLoadThread loadThread = new PageLoadThread(this, flag);
        loadThread.setDaemon(true);
        loadThread.start();
    }

    /**
     * Moves to a position given as node ids and offsets in intent extras, for request 200 results
     * and setPage. The page label is set only when both the page and the total are positive;
     * bookmarkOff gets kind 2, and loader code 6 is used.
     */
    private void handleIntentResult(Intent intent) {
        hideMenus();
        int nowPage = intent.getIntExtra("intent_now_page", 0);
        if (nowPage > 0) {
            int bookTotalPage = getCurrentWebView().getBookTotalPage();
            if (bookTotalPage > 0) {
                displayPageNumber.setText(nowPage + " / " + bookTotalPage);
            }
        }
        // The spine in view is read before bookInfo.spineIndex is overwritten, so a target in the
        // same spine is placed inside the loaded view.
        int spineIndex = getCurrentWebView().getSpineIndex();
        bookInfo.spineIndex = intent.getIntExtra("intent_now_spine_index", 0);
        bookmarkOff = new AnnotationRecord();
        bookmarkOff.anchorNodeId = intent.getStringExtra("intent_anchornode_id");
        bookmarkOff.anchorOffset = intent.getIntExtra("intent_anchoroffset_value", 0);
        bookmarkOff.focusNodeId = intent.getStringExtra("intent_focusnode_id");
        bookmarkOff.focusOffset = intent.getIntExtra("intent_focusoffset_value", 0);
        bookmarkOff.kind = 2;
        pageMode2 = 6;
        resetPageIndex();
        if (spineIndex == bookInfo.spineIndex) {
            getCurrentWebView().setCurrentPageInfo(bookmarkOff);
        } else {
            renderPages();
        }
    }

    // Shows the menu and hides it again after 1.5 seconds.
    void showMenuAndScheduleHide(View view) {
        // Removing the pending task first makes repeated calls restart the 1.5 second wait instead
        // of stacking several hides.
        removeHideCallback(view);
        if (hideMenuRunnable == null) {
            hideMenuRunnable = new HideControlsTask(this);
        }
        isFinishing = false;
        view.postDelayed(hideMenuRunnable, 1500L);
    }

	/**
	 * Writes the selected font to static flags. p1 says whether a custom font is kept and p2 is
	 * its list index, followed by name, file, path, format and language in that order; initReader
	 * and resetFontFamily pass false, -1 and empty strings to clear them.
	 */
	private void storeReaderSettings(boolean p1, int p2, String p3, String p4, String p5, String p6, String p7)
	{
		AppConfig.keepReader = p1;
		ReaderFlags.lastPage = p2;
		ReaderFlags.lastHref = p3;
		ReaderFlags.lastCfi = p4;
		ReaderFlags.lastTitle = p5;
		ReaderFlags.lastSpinePath = p6;
		ReaderFlags.lastSource = p7;
	}

	/**
	 * Ends the reader. mediaActive02 also stops input, pagination, search and dialogs, and clears
	 * the continue-reading book id unless hasHighlights02 is set. searchEnabled02 in embedded mode
	 * sends the saved position to the host and closes the callback data provider. Every path sets
	 * RESULT_OK and bookmarkMode before finish, so onDestroy releases the views.
	 */
	private void closeReader(boolean mediaActive02, boolean hasHighlights02, boolean searchEnabled02) {
		if (AppConfig.mediaServerEnabled) {
			MediaServer.getInstance().setVerbose(true);
		}
		
		// The fields, not the parameters, decide whether media overlay playback is stopped here.
		if (hasHighlights && this.mediaActive && mediaController != null) {
			mediaController.stop(false);
			mediaController = null;
		}

		if (mediaActive02) {
			pageWebView.active = false;
			autoPaginate = false;
			searchWebView.searchEnabled = false;
			keyEnabled = false;
			fontPanel.stopFontLoadAndHide();
			if (hasHighlights02 == false) {
				PreferenceStore.setContinueBookId(context, "");
			}
			dismissDialogs();
		}
		setResult(Activity.RESULT_OK, new Intent());
		if (AppConfig2.syncEnabled && searchEnabled02) {
			if (ReaderState.isNightMode && SyncRegistry.syncTarget != null) {
				// The record sent combines the stored anchor and focus from the book key with the
				// current view's spine index.
				BookInfo g1 = bookStore.parseBookKey(bookId);
				String s1 = AnnotationCodec.formatAnnotationRecord(AnnotationCodec.noteKind, getCurrentWebView().pageState2.spineIndex, g1.anchorNodeId, g1.anchorOffsetValue, g1.focusNodeId, g1.focusOffsetValue, g1.col3);
				SyncRegistry.syncTarget.notifyObservers(s1);
			}
			if (AppConfig2.resourceLoader == ResourceLoader.EPUB_CALLBACK || AppConfig2.resourceLoader == ResourceLoader.FILE_CALLBACK) {
				InternalEPubDataProvider.getInstance().close();
			}
			if (SyncRegistry.settingSyncer != null) {
				SyncRegistry.settingSyncer.refreshLayout();
			}
		}
		bookmarkMode = true;
		finish();
	}

	/**
	 * True when at least one activity answers the intent in the default category; lookupColorDict
	 * calls it before launching the dictionary.
	 */
	private boolean canHandleIntent(Context p1, Intent p2)
	{
		PackageManager pm = p1.getPackageManager();
		List list = pm.queryIntentActivities(p2, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	/**
	 * Checks direct children only, which is enough for prepareRelayout to add overlayView once. p1
	 * must be a ViewGroup, or the cast throws.
	 */
	private boolean hasChildView(View p1, View p2)
	{
		boolean flag = false;
		for (int i = 0; i < ((ViewGroup)p1).getChildCount(); i++)
		{
			if (((ViewGroup)p1).getChildAt(i) == p2)
			{
				flag = true;
				break;
			}
		}
		return flag;
	}

	/**
	 * Hides the overlay, then closes the reader only when the screen is off.
	 */
	private void handleBack()
	{
		hideOverlay();
		if (!DeviceUtils.isScreenOn(context)) {
			closeReader(true, true, true);
		}
	}

	/**
	 * Returns the view selected by activeWebViewIndex. That index is only ever 0, 1 or 2, so the
	 * null return is not reached.
	 */
	final ReflowWebView getCurrentWebView() {
		if (activeWebViewIndex == 0)
			return leftWebView;
		else if (activeWebViewIndex == 1)
			return centerWebView;
		else if (activeWebViewIndex == 2)
			return pageViewThree;

		return null;
	}

	/**
	 * Home button and refresh. With no pagination queue and no spine change pending, the views are
	 * hidden and the reader closes. Otherwise pageWebView is told to report to uiHandler when
	 * done, and imageLoaded keeps this from being armed twice.
	 */
	final void prepareWebViewPages() {
		if (pageWebView.pendingQueueActive == false && getCurrentWebView().pendingSpineChange == false) {
			leftWebView.sendHideMessage();
			centerWebView.sendHideMessage();
			pageViewThree.sendHideMessage();

			closeReader(true, false, true);
		} else {
			if (imageLoaded == false) {
				pageWebView.loadPending = true;
				pageWebView.callbackHandler = uiHandler;

				if (getCurrentWebView().pendingSpineChange) {
					getCurrentWebView().sendHideMessage();
					getCurrentWebView().sendShowMessage();
				}

				exitReady = false;

				imageLoaded = true;
				isBookmarkShown = false;
				isOverlayShown = false;

			}
		}
	}

	/**
	 * Opens the media overlay menu with the current and maximum music volume and puts the current
	 * view in drag mode.
	 */
	private void initAudioSession() {
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		volumeListener.setTarget(ReflowBookOnePage.this);
		menuPopup = new MediaOverlayMenu(1, context, maxVolume, curVolume, highlightEnabled, playbackState);
		menuPopup.setController(volumeListener);

		getCurrentWebView().dragMode = true;
		getCurrentWebView().scheduleRefresh();

		// work on copies of the spine settings
		bookInfo = ReaderUtil.cloneBookInfo(getCurrentWebView().getSpineSettings());
		cachedBookInfo = ReaderUtil.cloneBookInfo(getCurrentWebView().getSpineSettings());

		int width = DeviceUtils.getNavigationBarWidth(this, context);

		menuPopup.showAt(bodyLayout, bookInfo, width);
	}

	/**
	 * Hides the page toolbar and starts text-to-speech on the current spine item in ttsWebView,
	 * passing the CSS index loadedSpineCount - 1.
	 */
	private void playTtsPage() {

		hideToolbar();

		BookInfo p = ReaderUtil.cloneBookInfo(bookInfo);
		ReflowWebView currentWebView = getCurrentWebView();
		int index1 = currentWebView.getSpineIndex();
		SpineItem spine = (SpineItem) currentWebView.pageList.get(index1);
		ttsWebView.setContent(p, spine, loadedSpineCount - 1);
	}

	final void requestTtsPause() {

		pauseTts();

	}

	final void requestTtsResume() {

		resumeTts();

	}

	final void requestTtsStop() {

		stopTts();

	}

	private void onBookmarkClick() {
		// Adds a bookmark range unless media playback is running; outside embedded mode it also
		// requires the bookmark-on bar to be hidden. The button is made unclickable here, and
		// setPageButtonVisible(true) restores it.
		if ((!hasHighlights || !mediaActive) && (AppConfig2.syncEnabled || bottomBar.getVisibility() != View.VISIBLE)) {
			if (getCurrentWebView().reflowFlag) {
				Alerts.showToast(context, R.string.msg_highlight_memo_bookmark_can_use_after_mathml_optimization);
				return;
			}
			bookmarkButton.setClickable(false);
			getCurrentWebView().makeBookmarkRange(1, ReflowWebView.LAYOUT_SINGLE);
		}
	}

	private void onMemoClick() {
		// Acts only while the bookmark-on bar is visible: it hides the bar and asks the view to
		// flush pending highlights.
		if (bottomBar.getVisibility() == View.VISIBLE) {
			if (getCurrentWebView().reflowFlag) {
				Alerts.showToast(context, R.string.msg_highlight_memo_bookmark_can_use_after_mathml_optimization);
				return;
			}
			hideDictPanel(true);
			getCurrentWebView().flushPendingHighlights();
		}
	}

	private void showPreviousSearch() {
		// Back jump. The target is bookmarkList[prevPageIndex] as chosen by updatePageNavigation;
		// with a single entry, nothing moves between the lists.
		int size = bookmarkList.size();
		if (size == 0)
			return;

		NavPoint2 pt = (NavPoint2) bookmarkList.get(prevPageIndex);

		if (size == 1) {
			showSearchHit(pt);
			return;
		}

		else if (size > 1) {
			// The last back entry moves to the forward list. When it names the same place as the
			// forward top, it replaces the top with a copy, so one place is not stacked twice in a
			// row.
			if (historyForward.size() > 0) {
				if (!ReaderUtil.isSameReaderLocation((NavPoint2) historyForward.get(historyForward.size() - 1),
						(NavPoint2) bookmarkList.get(size - 1))) {
					historyForward.add(bookmarkList.get(size - 1));
				} else {
					historyForward.set(historyForward.size() - 1,
							ReaderUtil.copyNavPoint((NavPoint2) bookmarkList.get(size - 1)));
				}
			} else {
				historyForward.add(bookmarkList.get(size - 1));
			}
			bookmarkList.remove(size - 1);
			showSearchHit(pt);
		}
	}

	private void showNextSearch() {
		// Forward jump to historyForward[fullScreenCount]; the forward top moves back onto
		// bookmarkList.
		int size = historyForward.size();
		if (size == 0)
			return;
		NavPoint2 pt = (NavPoint2) historyForward.get(fullScreenCount);
		bookmarkList.add(historyForward.get(size - 1));
		historyForward.remove(size - 1);
		showSearchHit(pt);
	}

	private void toggleLogo() {
		// Tapping the full-screen overlay toggles its close button.
		if (closeVideoFullScreenButton.getVisibility() == View.VISIBLE) {
			closeVideoFullScreenButton.setVisibility(View.INVISIBLE);
		} else {
			closeVideoFullScreenButton.setVisibility(View.VISIBLE);
		}
	}

	private void hideOverlay() {
		if (menuLayout != null && menuLayout.getVisibility() == View.VISIBLE) {
			hideMemoPanel();
		}
	}

	private void onEmptyHook() {
	}

	/**
	 * pageNumberIndex is set again after applyNavigationMode, so it ends at 1 whatever that call does.
	 */
	private void resetPageIndex() {
		// Opening the gate before the call lets applyNavigationMode record the current position
		// even when history already exists; with 0 it would return early.
		pageNumberIndex = 1;
		applyNavigationMode(0);
		pageNumberIndex = 1;
	}

	final void clearSearchResults() {
		// Clears the return labels and both history lists when a popup changed the settings, which
		// shows as cachedBookInfo no longer matching bookInfo.
		if (!ReaderUtil.isSameBookInfo(cachedBookInfo, bookInfo)) {
			leftLabel.setVisibility(View.INVISIBLE);
			nextPageText.setVisibility(View.INVISIBLE);
			bookmarkList.clear();
			historyForward.clear();
		}
	}

	final void markAllPagesDirty() {
		// Marks each view's layout state visible and records the current position. startPagination
		// calls this when no pagination runs, so the history still gets an entry.
		leftWebView.layoutState.visible = "Y";
		centerWebView.layoutState.visible = "Y";
		pageViewThree.layoutState.visible = "Y";
		resetPageIndex();
	}

	final void hideMenus() {
		// In embedded mode with a host visibility listener and the menus shown, the host is told
		// to hide them and the flag is cleared.
		if (AppConfig2.syncEnabled && ReaderState.isNightMode && SyncRegistry.noteSyncer != null && brightnessLocked) {
			setFullscreen(false);
			DeviceUtils.setFullScreen(getWindow(), true);
			SyncRegistry.noteSyncer.setVisible(false);
			if (ReaderSession.getReaderInfo().general.fullScreen) {
				setWebViewsFlag(false);
			}
			brightnessLocked = false;
		} else if ((dialog2 == null || !dialog2.isShowing()) && (menuPopup == null || !menuPopup.isShowing()) && !fontPanel.isPanelShowing()) {
			if (brightnessLocked) {
				setFullscreen(false);
				animateTopBar(false);
				hideToolbar();
				if (bottomBar.getVisibility() == View.VISIBLE) {
					setPageButtonVisible(false);
				} else {
					setPageButtonVisible(true);
				}
				bodyLayout.setVisibility(View.GONE);
				if (brightnessControlContainer.getVisibility() == View.VISIBLE) {
					brightnessControlContainer.setVisibility(View.GONE);
				}
				if (autoTurnCheckBox.getVisibility() == View.VISIBLE) {
					autoTurnCheckBox.setVisibility(View.INVISIBLE);
				}
				setWebViewsFlag(false);
				brightnessLocked = false;
			}
			DeviceUtils.setFullScreen(getWindow(), true);
		}
	}

	void updatePageLabels() {
		chapterTitleView.setText(lastQuery);
		// For example, page 3 of a 12-page spine shows "3/12".
		bookTitleView.setText(getCurrentWebView().getSpinePage() + "/" + getCurrentWebView().getSpineTotalPage());
	}

	private void toggleMenu2() {
		// Shows the menus when they are hidden and hides them when they are shown.
		if (!brightnessLocked) {
			showToolbars(true);
		} else {
			hideMenus();
		}
	}

	private void showToolbar() {
		if (bottomBar2.getVisibility() == View.GONE) {
			Animation animation = AnimationUtils.loadAnimation(context, R.anim.pump_top);
			bottomBar2.startAnimation(animation);
			bottomBar2.setVisibility(View.VISIBLE);
		}
	}

	private void hideToolbar() {
		if (bottomBar2.getVisibility() == View.VISIBLE) {
			bottomBar2.setVisibility(View.GONE);
		}
	}

	/**
	 * sharedOverlayView is one static view, and Android throws if a view is added while it still has a
	 * parent. It must be removed, as the two methods below do, before it is shown again.
	 */
	private void showMemoPanel() {
		menuLayout.setVisibility(View.VISIBLE);
		closeVideoFullScreenButton.setVisibility(View.INVISIBLE);
		menuLayout.addView(sharedOverlayView);
	}

	private void hideMemoPanel() {
		menuLayout.removeView(sharedOverlayView);
		menuLayout.setVisibility(View.GONE);
		getCurrentWebView().hideCustomView();
	}

	private void removeMemoPanel() {
		if (menuLayout.getVisibility() == View.VISIBLE) {
			// Errors from removeView are ignored, so the container is hidden even when the view
			// was not attached.
			try {
				menuLayout.removeView(sharedOverlayView);
			} catch (Exception e) {
			}
			menuLayout.setVisibility(View.GONE);
		}
	}

	final void reloadPage() {
		// Called after an orientation change once the views are ready. With the screen off it
		// hands over to handleBack. When pagination is idle it relayouts at once behind
		// overlayView. Otherwise it hides the views and defers to pageWebView's callback, with
		// isOverlayShown stopping a second arm.
		if (!DeviceUtils.isScreenOn(context)) {
			handleBack();
		} else if (pageWebView.pendingQueueActive == false && getCurrentWebView().pendingSpineChange == false) {
			prepareRelayout();
			relayoutPages();
		} else if (isOverlayShown == false) {
			leftWebView.setVisible(false);
			centerWebView.setVisible(false);
			pageViewThree.setVisible(false);
			pageWebView.loadPending = true;
			pageWebView.callbackHandler = uiHandler;
			if (getCurrentWebView().pendingSpineChange) {
				getCurrentWebView().sendHideMessage();
				getCurrentWebView().sendShowMessage();
			}
			exitReady = false;
			imageLoaded = false;
			isBookmarkShown = false;
			isOverlayShown = true;
		}
	}

	final void relayoutPages() {
		// The dual-page configuration in landscape hands over to the horizontal reader through
		// openSettings. Otherwise all popups close, the three views fill their parent again, and
		// positions are reloaded for the new orientation.
		if (PreferenceStore.getPageConfig(context) == 3 && DeviceUtils.getOrientation(context) == 2) {
			openSettings(true);
		} else {
			showDefaultDialog("");
			dismissPopups();
			RelativeLayout.LayoutParams leftParams = (RelativeLayout.LayoutParams) leftWebView.getLayoutParams();
			RelativeLayout.LayoutParams centerParams = (RelativeLayout.LayoutParams) centerWebView.getLayoutParams();
			RelativeLayout.LayoutParams rightParams = (RelativeLayout.LayoutParams) pageViewThree.getLayoutParams();
			leftParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			centerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			rightParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			leftParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
			centerParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
			rightParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
			leftWebView.setLayoutParams(leftParams);
			centerWebView.setLayoutParams(centerParams);
			pageViewThree.setLayoutParams(rightParams);
			applyOrientationSettings();
			clearSearchResults();
		}
	}

	private void applyOrientationSettings() {
		// Saves the orientation into bookInfo and lastSpineFlag and prepares spine data if none
		// exists. It then refreshes media data and reloads the position in each view that has a
		// file loaded.
		int orientation = DeviceUtils.getOrientation(context);
		bookInfo.screenOrientation = orientation;
		lastSpineFlag = orientation;
		if (bookStore.countSpineItems(bookInfo) == 0) {
			bookStore.prepareBook(bookInfo, context);
		}
		refreshHighlights();
		boolean leftLoaded = leftWebView.bookFilePath.length() > 0;
		boolean centerLoaded = centerWebView.bookFilePath.length() > 0;
		boolean rightLoaded = pageViewThree.bookFilePath.length() > 0;
		if (leftLoaded) {
			leftWebView.reloadPosition(bookInfo, false);
		}
		if (centerLoaded) {
			centerWebView.reloadPosition(bookInfo, false);
		}
		if (rightLoaded) {
			pageViewThree.reloadPosition(bookInfo, false);
		}
		getCurrentWebView().notifyPageChanged(1);
	}

	private void parseSavedPosition() {
		// For example, "a;5;b;9" gives anchor node "a" at offset 5 and focus node "b" at offset 9.
		// Fewer than four parts, or a non-numeric offset, throws.
		if (!getCurrentWebView().currentAnchor.equals("")) {
			// stored as "path;offset;anchor;length"
			String[] parts = getCurrentWebView().currentAnchor.split(";");
			bookInfo.anchorNodeId = parts[0];
			bookInfo.anchorOffsetValue = Integer.parseInt(parts[1]);
			bookInfo.focusNodeId = parts[2];
			bookInfo.focusOffsetValue = Integer.parseInt(parts[3]);
		}
	}

	private void handle(AnchorNode cfi) {
		// Jumps to an EPUB CFI link. It returns without any change when parsing fails or when the
		// CFI carries a span.
		CfiParser state3 = new CfiParser();
		if (state3.parse(cfi.href) == false) {
			return;
		}

		if(state3.hasSpan){
			return;
		}

		// With a root path, the spine is resolved from the file path. An unknown path returns
		// before any field changes. A known one moves bookInfo to that spine with pageMode2 8.
		if (state3.hasRootPath) {
			ResourceResolver resolver = new ResourceResolver();
			String spinePath = resolver.resolveUri(state3.filePath, state3.rootNodes, bookInfo, context);
			int spineIndex = findPageIndex(spinePath);
			if (spineIndex == -1) {
				return;
			}
			bookInfo.spineIndex = spineIndex;
			bookInfo.page = 1;
			pageMode2 = 8;
		}

		// The path indices are joined with a comma after each non-terminal step. For example,
		// steps 4, 10 and a terminal 2 give "4,10,2".
		searchWord = "";
		for (int k = 0; k < state3.pathNodes.size(); k++) {
			searchWord = searchWord + ((PathStep) (state3.pathNodes.get(k))).index;
			if (((PathStep) (state3.pathNodes.get(k))).terminal == false) {
				searchWord = searchWord + ",";
			}
		}
		// The start and end offsets come from the last step, and the "x:y" point is built only
		// when both of its spatial values are set.
		int lastIndex = state3.pathNodes.size() - 1;
		highlightStart = ((PathStep) (state3.pathNodes.get(lastIndex))).offset;
		highlightEnd = ((PathStep) (state3.pathNodes.get(lastIndex))).temporalOffset;

		if(((PathStep) (state3.pathNodes.get(lastIndex))).spatialX != -1 && ((PathStep) (state3.pathNodes.get(lastIndex))).spatialY != -1)
        {
            highlightRange = ((PathStep) (state3.pathNodes.get(lastIndex))).spatialX + ":" + ((PathStep) (state3.pathNodes.get(lastIndex))).spatialY;
        }
        else
        {
            highlightRange = "";
        }

		// For the same spine, the parts are stored on the current view. Otherwise the page is
		// rendered with pageMode2, which keeps its earlier value when no root path was given.
		if (getCurrentWebView().getSpineIndex() == bookInfo.spineIndex) {
			getCurrentWebView().storeCfiPosition(searchWord, highlightStart, highlightEnd, highlightRange, 0);
		} else {
			renderPages();
		}
	}

	private void showNoteReference(AnchorNode anchorNode, String layoutElement, String layoutStyle) {
		// Opens a footnote popup for a noteref link unless one is already showing. Its dismiss
		// events come back through ttsListener, and the copy of bookInfo gets the font of the HTML
		// language, or English when unknown.
		if (overlayPanel == null || !overlayPanel.isShowing()) {
			ttsListener.setListener(this);
			overlayPanel = new FootnotePopup(context);
			overlayPanel.setDismissListener(ttsListener);

			getCurrentWebView().dragMode = true;

			hideMenus();
			getCurrentWebView().setAnchorNodeSelected(anchorNode);

			BookInfo copy = ReaderUtil.cloneBookInfo(bookInfo);
			FontLangType langType = FontLangType.fromCode(getCurrentWebView().getLanguageInHtml());

			if (langType == FontLangType.UNKNOWN)
				langType = FontLangType.EN;
			if (langType != FontLangType.fromId(copy.fontType))
				copy.fontType = langType.minId;
			overlayPanel.show(getCurrentWebView(), 0, anchorNode, this.getCurrentWebView().getScale(), copy, getCurrentWebView().getSpineOpfDir(), layoutElement, layoutStyle, context);
		}
	}

	private void showSearchHit(NavPoint2 searchItem) {
		// Goes to a history entry. The page label is position + childCount, so 20 + 3 shows "23 /
		// total". The entry's title, level, href and index become bookmarkOn's anchor and focus,
		// and loader code 7 is used.
		int i = searchItem.position + searchItem.childCount;
		if (i > 0) {
			int pageCount = getCurrentWebView().getBookTotalPage();
			if (pageCount > 0) {
				displayPageNumber.setText(i + " / " + pageCount);
			}
		}
		// Read before bookInfo.spineIndex changes, so a jump within the same spine stays in the
		// loaded view.
		int spineIndex = getCurrentWebView().getSpineIndex();
		bookInfo.spineIndex = searchItem.anchor;
		bookmarkOn = new AnnotationRecord();
		bookmarkOn.anchorNodeId = searchItem.title;
		bookmarkOn.anchorOffset = searchItem.level;
		bookmarkOn.focusNodeId = searchItem.href;
		bookmarkOn.focusOffset = searchItem.index;

		pageMode2 = 7;
		resetPageIndex();
		if (spineIndex == bookInfo.spineIndex) {
			getCurrentWebView().setPageInfoAndMode(bookmarkOn, 7);
		} else {
			renderPages();
		}
	}

	private void preloadPreviousSpine(BookInfo info) {
		// Loads the spine before the current one into frontView, unless there is no spine or the
		// book is a single spine with a single page.
		int spineSize = getCurrentWebView().getSpineSize();
		int spineTotalPage = getCurrentWebView().getSpineTotalPage();
		if (spineSize != 0 && (spineSize != 1 || spineTotalPage != 1)) {
			// An empty frontView gets a full load of a copy of info; a loaded one is reopened only
			// when it holds some other spine. Nothing is loaded at spine 0.
			if (frontView.pageList.size() == 0) {
				BookInfo copy = ReaderUtil.cloneBookInfo(info);
				if (info.spineIndex != 0) {
					copy.spineIndex = info.spineIndex - 1;
					copy.page = -121028;
					frontView.loadSpine(copy, 1);
				}
			} else {
				int index = info.spineIndex;
				int previousIndex = index - 1;
				int spineIndex = frontView.getSpineIndex();
				if (index != 0 && spineIndex != previousIndex) {
					frontView.displayMode = 1;
					frontView.pageState2.spineIndex = previousIndex;
					frontView.pageState2.page = -121028;
					frontView.openSpineItem(frontView.pageState2.spineIndex);
				}
			}
		}
	}

	void updatePlaybackState(PlaybackState state) {
		// Tells the host settings listener the playback state together with the current music
		// volume. Playing, paused and stopped each send their own set of flags, and any other
		// state sends nothing.
		if (SyncRegistry.documentSyncer != null) {
			int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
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
     * Reads the launch extras. Missing ints fall back to format 1, status bar height 0 and
     * not-from-bookshelf 0. A missing settings parcel leaves pendingSettings null, so initReader
     * loads the book from the store instead.
     */
    private void readIntentExtras() {
        final Intent intent = getIntent();

        bookId = intent.getStringExtra("intent_book_id");
        epubFormat = intent.getIntExtra("intent_epub_format", 1);

        statusBarHeight = intent.getIntExtra("intent_status_bar_height", 0);

        pendingSettings = (BookInfo) intent.getParcelableExtra("intent_reflow_settings_save");
        language = intent.getStringExtra("intent_reflow_settings_language");
        navigator = (PendingLoad) intent.getParcelableExtra("intent_reflow_using_toc");
        calledFromBookshelf = intent.getIntExtra("called_from_bookshelf", 0);
        // The source type is kept in a static field that closeReader, loadChapterAt, handleTouch
        // and the mode-switch intents read later.
        AppConfig2.resourceLoader = (ResourceLoader) intent.getSerializableExtra("intent_epub_source_type");

        if (AppConfig.japaneseLayout) {
            if (language.equals("ja")) {
                AppConfig.japaneseEpubFormat = epubFormat;
            }
        }
    }

    private void setUpViews() {
        // Lets the window extend past the screen decorations. The music stream becomes the one the
        // volume keys control whenever they do not turn pages.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // In embedded mode the menu widgets are created in code instead of being taken from the layout
        if (AppConfig2.syncEnabled) {
            adjustTopPanelMenu = new LinearLayout(context);
            adjustBookMarkOn = new LinearLayout(context);
            bodyLayout = new LinearLayout(context);

            topMenuHome = new ImageView(context);
            topMenuList = new ImageView(context);
            topMenuMediaOverlay = new ImageView(context);
            bookmarkImage = new ImageView(context);
            topMenuExtra = new ImageView(context);
            topMenuTtsPanel = new ImageView(context);
            optionIcon = new ImageView(context);
            searchIcon = new ImageView(context);
            bookmarkButton = new ImageView(context);

            bottomBar = new LinearLayout(context);
            topMenuBookMarkOn = new LinearLayout(context);
            bottomPanelMenu = new LinearLayout(context);
            brightnessControlContainer = new LinearLayout(context);
            brightnessControl = new BrightnessControl(context);
            bottomBar2 = new LinearLayout(context);
            pageControlBar = new LinearLayout(context);
            bottomPanelSeekbarMenu = new LinearLayout(context);

            autoTurnCheckBox = new CheckBox(context);

            chapterTitleView = new TextView(context);
            bookTitleView = new TextView(context);
            pageNaviText = new TextView(context);
            pageNaviPageNumber = new TextView(context);
            pageNaviSeekbar = new SeekBar(context);

            menuLayout = new FrameLayout(context);
            closeVideoFullScreenButton = new ImageView(context);
            immersiveBottomMargin = new LinearLayout(context);
            bottomBar3 = new LinearLayout(context);
            bottomBar4 = new LinearLayout(context);
            immersiveRightMargin3 = new LinearLayout(context);
            extraBar = new LinearLayout(context);
        } else {
            adjustTopPanelMenu = (LinearLayout) findViewById(R.id.adjust_top_pannel_menu);
            adjustBookMarkOn = (LinearLayout) findViewById(R.id.adjust_book_mark_on);
            bodyLayout = (LinearLayout) findViewById(R.id.top_pannel_menu);
            topMenuHome = (ImageView) findViewById(R.id.top_menu_home);
            topMenuList = (ImageView) findViewById(R.id.top_menu_list);
            topMenuMediaOverlay = (ImageView) findViewById(R.id.top_menu_media_overlay);
            bookmarkImage = (ImageView) findViewById(R.id.top_menu_tts_start_or_stop);
            topMenuExtra = (ImageView) findViewById(R.id.top_menu_tts_pause_or_resume);
            topMenuTtsPanel = (ImageView) findViewById(R.id.top_menu_tts_panel);
            optionIcon = (ImageView) findViewById(R.id.top_menu_option);
            searchIcon = (ImageView) findViewById(R.id.top_menu_search);
            bookmarkButton = (ImageView) findViewById(R.id.top_menu_book_mark_off);

            bottomBar = (LinearLayout) findViewById(R.id.top_book_mark_on_menu);
            topMenuBookMarkOn = (LinearLayout) findViewById(R.id.top_menu_book_mark_on);
            bottomPanelMenu = (LinearLayout) findViewById(R.id.bottom_pannel_menu);
            brightnessControlContainer = (LinearLayout) findViewById(R.id.brightness_control_container);
            brightnessControl = (BrightnessControl) findViewById(R.id.brightness_control);
            bottomBar2 = (LinearLayout) findViewById(R.id.page_move_menu);
            pageControlBar = (LinearLayout) findViewById(R.id.page_navi_display);
            bottomPanelSeekbarMenu = (LinearLayout) findViewById(R.id.bottom_pannel_seekbar_menu);

            autoTurnCheckBox = (CheckBox) findViewById(R.id.orientation_lock);

            chapterTitleView = (TextView) findViewById(R.id.toc_text);
            bookTitleView = (TextView) findViewById(R.id.page_in_spine);
            pageNaviText = (TextView) findViewById(R.id.page_navi_text);
            pageNaviPageNumber = (TextView) findViewById(R.id.page_navi_page_number);
            pageNaviSeekbar = (SeekBar) findViewById(R.id.page_navi_seekbar);

            menuLayout = (FrameLayout) findViewById(R.id.video_full_screen);
            closeVideoFullScreenButton = (ImageView) findViewById(R.id.close_video_full_screen);
            immersiveBottomMargin = (LinearLayout) findViewById(R.id.immersive_mode_bottom_margin);
            bottomBar3 = (LinearLayout) findViewById(R.id.immersive_mode_right_margin);
            bottomBar4 = (LinearLayout) findViewById(R.id.immersive_mode_right_margin2);
            immersiveRightMargin3 = (LinearLayout) findViewById(R.id.immersive_mode_right_margin3);
            extraBar = (LinearLayout) findViewById(R.id.immersive_mode_right_margin4);
        }

        contentsLayout = (LinearLayout) findViewById(R.id.contents_layout);
        contentsLayoutForWebview = (FrameLayout) findViewById(R.id.contents_layout_for_webview);
        ttsHighlightView = (EPubTtsHighlightView) findViewById(R.id.tts_highlight_view);
        contentsFrameLayout = (FrameLayout) findViewById(R.id.contents_framelayout);
        // On the "Jide" brand the low-profile system UI and its listener are not set.
        if (!Build.BRAND.equals("Jide")) {
            contentsLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            contentsLayout.setOnSystemUiVisibilityChangeListener(new SystemUiVisibilityListener(this));
        }

        topMenuHome.setOnClickListener(this);
        topMenuList.setOnClickListener(this);

        displayPageNumber = (TextView) findViewById(R.id.display_page_number);
        displayPageNumber.setOnClickListener(this);
        leftLabel = (TextView) findViewById(R.id.return_prev_page);
        leftLabel.setText("");
        leftLabel.setVisibility(View.INVISIBLE);
        leftLabel.setOnClickListener(this);
        nextPageText = (TextView) findViewById(R.id.return_next_page);
        nextPageText.setText("");
        nextPageText.setVisibility(View.INVISIBLE);
        nextPageText.setOnClickListener(this);

        topMenuMediaOverlay.setOnClickListener(this);
        bookmarkImage.setOnClickListener(this);
        topMenuExtra.setOnClickListener(this);
        topMenuTtsPanel.setOnClickListener(this);
        optionIcon.setOnClickListener(this);
        searchIcon.setOnClickListener(this);
        bookmarkButton.setOnClickListener(this);
        topMenuBookMarkOn.setOnClickListener(this);

        brightnessControl.setOnBrightnessChangeListener(new PageViewListener(this));
        if (ReaderState.hideBrightness) {
            brightnessControl.setVisibility(View.GONE);
        }

        autoTurnCheckBox.setOnClickListener(this);

        chapterTitleView.setText("");
        bookTitleView.setText("");
        pageNaviText.setText("");
        pageNaviPageNumber.setText("");

        pageNaviSeekbar
                .setOnSeekBarChangeListener(new com.calrovio.epub.reader.epub.SeekBarListener(this));

        // One controller instance serves as the delegate for all six web views.
        final ReflowControllerImpl controller = new ReflowControllerImpl(this);

        searchWebView = (SearchWebView) findViewById(R.id.search_webview);
        searchWebView.setWebViewDelegate(controller);
        searchWebView.setVisible(false);

        pageWebView = (PageWebView) findViewById(R.id.page_webview);
        pageWebView.setWebViewDelegate(controller);
        pageWebView.setVisible(false);

        ttsWebView = (EPubTtsWebView) findViewById(R.id.tts_webview);
        ttsWebView.setWebViewDelegate(controller);
        ttsWebView.setVisible(false);

        leftWebView = (ReflowWebView) findViewById(R.id.reflow_webview_0);
        leftWebView.setWebViewDelegate(controller);
        leftWebView.setVisible(false);
        leftWebView.setVerticalScrollBarEnabled(false);
        leftWebView.setHorizontalScrollBarEnabled(false);
        leftWebView.viewName = "reflow_webview_0";

        centerWebView = (ReflowWebView) findViewById(R.id.reflow_webview_1);
        centerWebView.setWebViewDelegate(controller);
        centerWebView.setVisible(false);
        centerWebView.setVerticalScrollBarEnabled(false);
        centerWebView.setHorizontalScrollBarEnabled(false);
        centerWebView.viewName = "reflow_webview_1";

        pageViewThree = (ReflowWebView) findViewById(R.id.reflow_webview_2);
        pageViewThree.setWebViewDelegate(controller);
        pageViewThree.setVisible(false);
        pageViewThree.setVerticalScrollBarEnabled(false);
        pageViewThree.setHorizontalScrollBarEnabled(false);
        pageViewThree.viewName = "reflow_webview_2";

        leftWebView.set_contents_framelayout(contentsFrameLayout);
        centerWebView.set_contents_framelayout(contentsFrameLayout);
        pageViewThree.set_contents_framelayout(contentsFrameLayout);

        menuLayout.setVisibility(View.GONE);
        menuLayout.setOnClickListener(this);
        closeVideoFullScreenButton.setOnClickListener(this);

        updateWebViewVisibility(activeWebViewIndex);

        // With page curl on, the curl view draws page turns. It gets a page provider and the theme
        // background and is shared by the three page views, which also share contentsLayout as
        // their touch layout.
        if (AppConfig.usePageCurl) {
            curlView = (Reflow_CurlView) findViewById(R.id.curlView);
            curlView.setVisibility(View.VISIBLE);
            curlView.setPageProvider(new CurlBitmapProvider(this));
            curlView.setSizeChangedObserver(new ViewModeCallback(this));
            curlView.setCurrentIndex(1073741823);
            curlView.setAllowLastPageCurl(false);
            curlView.callback = this;
            int themecolor = DeviceUtils.getThemeColor(context,
                    PreferenceStore.getBookBackground(context));
            curlView.setBackgroundColor(themecolor);

            leftWebView.curlView = curlView;
            centerWebView.curlView = curlView;
            pageViewThree.curlView = curlView;

            leftWebView.touchLayout = contentsLayout;
            centerWebView.touchLayout = contentsLayout;
            pageViewThree.touchLayout = contentsLayout;
        }

        overlayContainer = (FrameLayout) findViewById(R.id.reflow_body);
        overlayView = new FrameLayout(this);

        ViewGroup.LayoutParams mViewLayoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        overlayView.setLayoutParams(mViewLayoutParams);

        // The saved orientation lock is applied at once, and the check box shows checked whenever
        // any lock is set.
        requestedOrientation = PreferenceStore.getScreenOrientationLock(context);
        setRequestedOrientation(requestedOrientation);

        // set check box
        if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            autoTurnCheckBox.setChecked(false);
        } else {
            autoTurnCheckBox.setChecked(true);
        }

        // The development watermark depends on the type reported by the native library.
        FrameLayout forLib = (FrameLayout) findViewById(R.id.contents_layout_for_webview);
        DevBuildNotice.addDevWatermark(jniCheckLibType(), this, forLib);
    }

    /**
     * Jumps to the position chosen from the TOC or the page seek bar. If the first TOC entry has
     * usePageNumber "Y", currentPage is treated as a book-wide page number. Otherwise currentIndex
     * picks a NavPoint. With an empty TOC the method only clears isLoadingPage and hides the seek
     * bar panel.
     */
    final void navigateToTocEntry() {
        isLoadingPage = false;
        pageControlBar.setVisibility(View.INVISIBLE);
        if (tocEntries.size() == 0) {
            return;
        }
        // Media overlay playback stops before the jump.
        if (hasHighlights) {
            if (mediaActive) {
                mediaController.stop(false);
            }
        }
        isPendingLoad = true;

        if (((NavPoint) tocEntries.get(0)).completeYn.equals("Y") == true) {
            displayPageNumber.setText(pageNaviPageNumber.getText());
            // For example, currentPage 27 with a spine item at distancePage 20 gives page 7 of
            // that spine. A page outside every item returns here with isPendingLoad still set.
            int newSpineIndex = findSpineItemIndex(currentPage);
            if (newSpineIndex == -1) {
                return;
            }

            int lastspineIndex = getCurrentWebView().getSpineIndex();
            int lastPageIndex = getCurrentWebView().getSpinePage();

            int newPagePosition = currentPage
                    - ((SpineItem) getCurrentWebView().pageList
                    .get(newSpineIndex)).distancePage;

            bookInfo.spineIndex = newSpineIndex;
            bookInfo.page = newPagePosition;

            pageMode2 = 1;
            resetPageIndex();

            // Within the loaded spine the view flips to the page; otherwise the spine is rendered
            // with loader code 1.
            if (lastspineIndex == bookInfo.spineIndex) {
                getCurrentWebView().flipToPage(
                        newPagePosition, lastPageIndex, "", true, 0);
            } else {
                renderPages();
            }
        } else {
            int lastspineIndex = getCurrentWebView().getSpineIndex();
            int lastPageIndex = getCurrentWebView().getSpinePage();
            // chapterTitle takes the entry's fragment id, which is passed to flipToPage or used by
            // loader code 3.
            chapterTitle = ((NavPoint) tocEntries.get(currentIndex)).fragmentId;
            bookInfo.spineIndex = ((NavPoint) tocEntries
                    .get(currentIndex)).spineIndex;
            bookInfo.page = 1;
            resetPageIndex();

            if (lastspineIndex == bookInfo.spineIndex) {
                if (chapterTitle.equals("")) {
                    getCurrentWebView().flipToPage(1, lastPageIndex, "", true, 0);
                } else {
                    getCurrentWebView().flipToPage(1, lastPageIndex,
                            chapterTitle, false, 0);
                }
            } else {
                // Before renderPages, pageMode2 is 1 when there is no anchor and 3 when there
                // is one.
                if (chapterTitle.equals("")) {
                    pageMode2 = 1;
                } else {
                    pageMode2 = 3;
                }
                renderPages();
            }
        }

        bookTitleView.setVisibility(View.VISIBLE);
    }

    private void initReader() {
        //BroadcastReceiver Initialize
        IntentFilter inFilter = new IntentFilter();
        // Actions handled by pageReceiver; onDestroy unregisters it.
        inFilter.addAction("page");
        inFilter.addAction("start_text_search");
        inFilter.addAction("refresh_authoring_book");
        inFilter.addAction("spine_pagenation_completed");
        inFilter.addAction("pagenation_completed");
        inFilter.addAction("pagenation_mathml_changed");
        registerReceiver(pageReceiver, inFilter);

        pageMode2 = 1;

        // bookStore ends up as a BookStore. It has to exist before parseBookKey below.
        switch (2) {
            case 1:
                bookStore = new BookDao(context);
                break;
            case 2:
                bookStore = new BookStore(context);
                break;
            default:
                break;
        }

        // pendingSettings keeps the settings as loaded or as passed in. bookInfo is the working one
        // that is changed below (layout type, column and row counts).
        if (pendingSettings == null) {
            bookInfo = bookStore.parseBookKey(bookId);
            pendingSettings = ReaderUtil.cloneBookInfo(bookInfo);
        } else {
            bookInfo = ReaderUtil.cloneBookInfo(pendingSettings);
        }

        // In embedded mode, a position left by the host replaces the saved one. Page -99 makes
        // setCachedWebView restore by anchor with loader code 7, and the shared record is reset so
        // it is used only once.
        if (AppConfig2.syncEnabled) {
            if (ReaderState.isNightMode) {
                if (ReaderGlobals.sharedReaderData.spineIndex != -1) {
                    bookInfo.page = -99;
                    bookInfo.spineIndex = ReaderGlobals.sharedReaderData.spineIndex;
                    bookInfo.anchorNodeId = ReaderGlobals.sharedReaderData.startPath;
                    bookInfo.anchorOffsetValue = ReaderGlobals.sharedReaderData.startOffset;
                    bookInfo.focusNodeId = ReaderGlobals.sharedReaderData.endPath;
                    bookInfo.focusOffsetValue = ReaderGlobals.sharedReaderData.endOffset;
                    bookInfo.col3 = ReaderGlobals.sharedReaderData.anchor;

                    ReaderGlobals.sharedReaderData.reset();
                }
            }
        }
        if (AppConfig2.syncEnabled) {
            if (ReaderState.isNightMode) {
                // Font type 900000 means no custom font; otherwise the list index is fontType -
                // 900001, so 900003 gives font 2.
                if (bookInfo.fontType == 900000) {
                    storeReaderSettings(false, -1, "", "", "", "", "");
                } else {
                    final int storedAppearanceId = bookInfo.fontType - 900001;
                    storeReaderSettings(
                            true,
                            storedAppearanceId,
                            ((FontInfo) ReaderSession.getPageSettings().fonts.pageList
                                    .get(storedAppearanceId)).name,
                            ((FontInfo) ReaderSession.getPageSettings().fonts.pageList
                                    .get(storedAppearanceId)).file,
                            ((FontInfo) ReaderSession.getPageSettings().fonts.pageList
                                    .get(storedAppearanceId)).path,
                            ((FontInfo) ReaderSession.getPageSettings().fonts.pageList
                                    .get(storedAppearanceId)).format,
                            ((FontInfo) ReaderSession.getPageSettings().fonts.pageList
                                    .get(storedAppearanceId)).language);
                }
                // The line height is also kept in the global that getLineSpacing returns.
                ReaderGlobals.mIndex = bookInfo.lineHeight;
            }
        }

        // With the Japanese layout on, Japanese books use format 3 in both bookInfo and
        // pendingSettings.
        if (AppConfig.japaneseLayout) {
            if (bookInfo.language.equals("ja")) {
                bookInfo.epubFormat = 3;
                pendingSettings.epubFormat = 3;
            }
        }

        highlightManager = new SelectionHandleOverlay(context, contentsFrameLayout, bookInfo.epubFormat);

        markSettingsChanged(0);

        pageIndex = 0;

        // The saved orientation and spread are kept for setCachedWebView before bookInfo is
        // switched to the current screen orientation with a spread of 1.
        lastSpineFlag = bookInfo.screenOrientation;
        savedLayoutB = bookInfo.pageSpread;
        if (DeviceUtils.getOrientationBySize(context) == 1) {
            bookInfo.screenOrientation = 1;
            bookInfo.pageSpread = 1;
        } else {
            bookInfo.screenOrientation = 2;
            bookInfo.pageSpread = 1;
        }

        //Set BookTitle & Author
        bookTitle = bookInfo.title;
        bookAuthor = bookInfo.creator;

        applyThemeColors();

        leftWebView.applyPageLayout(bookInfo.epubFormat);
        centerWebView.applyPageLayout(bookInfo.epubFormat);
        pageViewThree.applyPageLayout(bookInfo.epubFormat);

        PreferenceStore.setEpubAuthoringBookId(context, bookId);

        // Each view gets its own slot number 0, 1 or 2.
        leftWebView.currentSpineIndex = 0;
        centerWebView.currentSpineIndex = 1;
        pageViewThree.currentSpineIndex = 2;

        leftWebView.lastSpineIndex = statusBarHeight;
        centerWebView.lastSpineIndex = statusBarHeight;
        pageViewThree.lastSpineIndex = statusBarHeight;

        // Loads the EncryptionInfo list that canOpenUrl searches.
        BookImporter td = new BookImporter(context);
        historyStack.clear();
        td.loadPageList(historyStack, bookInfo);
    }

    private void updateTitleColors() {
        if (tocEntries == null || tocEntries.size() == 0) { return; }

        // Colours depend on whether pagination finished (completeYn "Y") and on whether the
        // background is 2.
        if (((NavPoint) tocEntries.get(0)).completeYn.equals("Y")) {
            if (PreferenceStore.getBookBackground(context) == 2) {
                chapterTitleView.setTextColor(context.getResources().getColor(R.color.toc_text_color));
                bookTitleView.setTextColor(context.getResources().getColor(R.color.toc_text_color));
            } else {
                chapterTitleView.setTextColor(context.getResources().getColor(R.color.page_display_black));
                bookTitleView.setTextColor(context.getResources().getColor(R.color.page_display_black));
            }
        } else {
            if (PreferenceStore.getBookBackground(context) == 2) {
                chapterTitleView.setTextColor(context.getResources().getColor(R.color.toc_text_color_black_theme));
                bookTitleView.setTextColor(context.getResources().getColor(R.color.toc_text_color));
            } else {
                chapterTitleView.setTextColor(context.getResources().getColor(R.color.page_display_gray));
                bookTitleView.setTextColor(context.getResources().getColor(R.color.page_display_black));
            }
        }
    }

    private void jumpToPage(int spineIndex, int page, String label) {
        int bookTotalPage = getCurrentWebView().getBookTotalPage();
        if (bookTotalPage > 0) {
            displayPageNumber.setText(label + " / " + bookTotalPage);
        }

        // The current spine and page are read from the view before bookInfo is overwritten.
        // The same-spine check then moves within the loaded view instead of rendering again.
        int currentSpine = getCurrentWebView().getSpineIndex();
        int currentPage = getCurrentWebView().getSpinePage();
        bookInfo.spineIndex = spineIndex;
        bookInfo.page = page;
        pageMode2 = 1;
        resetPageIndex();

        if (currentSpine == bookInfo.spineIndex) {
            getCurrentWebView().flipToPage(page, currentPage, "", true, 0);
            return;
        }

        renderPages();
    }

    // Runs a numbered reader command; target carries the command's argument
    void dispatchCommand(int command, String target) {
        // All popups, drag state, view state and web caches are reset first, whatever the command.
        hideMenus();
        leftWebView.resetState();
        centerWebView.resetState();
        pageViewThree.resetState();
        pageMode = 2;
        getCurrentWebView().dragMode = false;
        getCurrentWebView().pageTurnPending = false;

        leftWebView.clearCache(true);
        centerWebView.clearCache(true);
        pageViewThree.clearCache(true);

        switch (command) {
            // 11 reloads the book from its stored settings; 50 also restores the default font
            // size, line height 1, alignment 1 and background 1; 200 deletes the stored book
            // record first.
            case 11:
                resetReflowState();
                pendingSettings = ReaderUtil.cloneBookInfo(bookInfo);
                showPage(1, false);
                break;
            case 50:
                resetReflowState();
                bookInfo.fontSize = AppConfig2.DEFAULT_FONT_SIZE_INDEX;
                bookInfo.lineHeight = 1;
                bookInfo.textAlign = 1;
                PreferenceStore.setBookBackground(context, 1);
                markSettingsChanged(1);
                pendingSettings = ReaderUtil.cloneBookInfo(bookInfo);
                showPage(1, false);
                break;
            case 200:
                bookStore.deleteBook(bookInfo.bookId);
                resetReflowState();
                pendingSettings = ReaderUtil.cloneBookInfo(bookInfo);
                showPage(1, true);
                break;
            // 130 opens the TOC, or closes it with a toc_finish broadcast when it is the top
            // activity of one of the first ten tasks.
            case 130:
                boolean isTocOpen = false;
                List<ActivityManager.RunningTaskInfo> runningTasks = ((ActivityManager) getSystemService("activity")).getRunningTasks(10);

                for (int taskIndex = 0; taskIndex < runningTasks.size(); ++taskIndex) {
                    if (runningTasks.get(taskIndex).topActivity.getClassName().equals("com.calrovio.epub.reader.epub.TocList")) {
                        isTocOpen = true;
                        break;
                    }
                }

                if (!isTocOpen) {
                    openToc(true);
                    break;
                }

                Intent tocIntent = new Intent();
                tocIntent.setAction("toc_finish");
                sendBroadcast(tocIntent);
                break;
            // 10 closes the first popup activity found on top of those tasks, then closes the
            // reader.
            case 10:
                List<ActivityManager.RunningTaskInfo> tasks = ((ActivityManager) getSystemService("activity")).getRunningTasks(10);

                for (int taskIndex = 0; taskIndex < tasks.size(); ++taskIndex) {
                    String className = tasks.get(taskIndex).topActivity.getClassName();

                    if (className.equals("com.calrovio.epub.reader.epub.TocList")) {
                        Intent tocIntent1 = new Intent();
                        tocIntent1.setAction("toc_finish");
                        sendBroadcast(tocIntent1);
                        break;
                    }

                    if (className.equals("com.calrovio.epub.reader.epub.TextSearchList")) {
                        Intent searchIntent = new Intent();
                        searchIntent.setAction("search_text_finish");
                        sendBroadcast(searchIntent);
                        break;
                    }

                    if (className.equals("com.calrovio.epub.reader.epub.WebviewPopup")) {
                        Intent webviewPopupIntent = new Intent();
                        webviewPopupIntent.setAction("webview_popup_finish");
                        sendBroadcast(webviewPopupIntent);
                        break;
                    }

                    if (className.equals("com.calrovio.epub.reader.epub.ImagePopup")) {
                        Intent imagePopupIntent = new Intent();
                        imagePopupIntent.setAction("image_popup_finish");
                        sendBroadcast(imagePopupIntent);
                        break;
                    }
                }

                closeReader(true, false, true);
                break;
            case 142:
                // For example, with five sizes and fontSize 4 the next size, 5, is out of range
                // and nothing happens; command 143 stops at 0 in the same way.
                int fontCount = DeviceUtils.getScreenDiagonalInches(context) >= 7.0 ? AppConfig2.tabletFontSizes.length : AppConfig2.phoneFontSizes.length;
                int nextFont = bookInfo.fontSize + 1;
                if (nextFont < fontCount) {
                    resetReflowState();
                    bookInfo.fontSize = nextFont;
                    markSettingsChanged(1);
                    pendingSettings = ReaderUtil.cloneBookInfo(bookInfo);
                    showPage(1, true);
                }
                break;
            case 143:
                int prevFont = bookInfo.fontSize - 1;
                if (prevFont >= 0) {
                    resetReflowState();
                    bookInfo.fontSize = prevFont;
                    markSettingsChanged(1);
                    pendingSettings = ReaderUtil.cloneBookInfo(bookInfo);
                    showPage(1, true);
                }
                break;
            case 150:
            case 151:
            case 152:
            case 160:
            case 161:
            case 180:
            case 181:
            case 182:
                resetReflowState();

                // 150 to 152 set line height 2 to 4, 160 and 161 set alignment 2 or 3, and 180 to
                // 182 set background 1 to 3. A background that is already selected returns early,
                // after resetReflowState has already run.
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
                    if (PreferenceStore.getBookBackground(context) == 1) { return; }
                    PreferenceStore.setBookBackground(context, 1);
                } else if (command == 181) {
                    if (PreferenceStore.getBookBackground(context) == 2) { return; }
                    PreferenceStore.setBookBackground(context, 2);
                } else if (command == 182) {
                    if (PreferenceStore.getBookBackground(context) == 3) { return; }
                    PreferenceStore.setBookBackground(context, 3);
                }

                pendingSettings = ReaderUtil.cloneBookInfo(bookInfo);
                showPage(1, true);
                break;
            case 110:
                onBookmarkClick();
                break;
            case 120:
                // 120 goes to the first page and 121 to the last spine; 122 and 123 post page
                // turns in directions 1 and 2.
                jumpToPage(0, 1, "1");
                break;
            case 121:
                int totalPages = getCurrentWebView().getBookTotalPage();
                int lastSpine = bookStore.countSpineItems(bookInfo);
                if (lastSpine > 0) {
                    jumpToPage(lastSpine - 1, -121028, "" + totalPages);
                }
                break;
            case 122:
                sendFlipMessage(1);
                break;
            case 123:
                sendFlipMessage(2);
                break;
            case 12:
                // 12 opens a link target. The TOC is closed if open, "../" is stripped and the
                // file and fragment are split, and a known spine is opened through the same path
                // as a TOC click via onActivityResult request 100.
                List<ActivityManager.RunningTaskInfo> openTasks = ((ActivityManager) getSystemService("activity")).getRunningTasks(10);

                for (int taskIndex = 0; taskIndex < openTasks.size(); ++taskIndex) {
                    if (openTasks.get(taskIndex).topActivity.getClassName().equals("com.calrovio.epub.reader.epub.TocList")) {
                        Intent tocCloseIntent = new Intent();
                        tocCloseIntent.setAction("toc_finish");
                        sendBroadcast(tocCloseIntent);
                        break;
                    }
                }

                String cleanTarget = target.replace("../", "");
                String fileName = ReaderUtil.stripFragment(cleanTarget);
                String fragmentName = ReaderUtil.extractFragment(cleanTarget);
                int spineIdx = bookStore.getSpineIndex(bookInfo, fileName);

                if (spineIdx >= 0) {
                    Intent tocIntent2 = new Intent();
                    tocIntent2.putExtra("intent_toc_list_click", true);
                    tocIntent2.putExtra("intent_now_spine_index", spineIdx);
                    tocIntent2.putExtra("intent_now_fragment_id", fragmentName);
                    tocIntent2.putExtra("intent_now_page", 0);
                    tocIntent2.putExtra("intent_deleted_pen_all_count", 0);
                    onActivityResult(100, -1, tocIntent2);
                }
                break;
            case 15:
                // 15 takes "path?name;offset"; for example "Text/ch1.xhtml?n;12" opens that spine
                // at anchor "n", offset 12, through page -99. A target without "?" throws on
                // parts[1].
                String[] parts = target.split("\\?");
                String linkPath = parts[0];
                String basePath = bookInfo.filePath;
                String relPath = linkPath.replace(getCurrentWebView().getSpineOpfDir().replace(basePath, "") + "/", "");
                int targetSpine = bookStore.getSpineIndex(bookInfo, relPath);

                if (targetSpine >= 0) {
                    String[] params = parts[1].split(";");
                    String featureName = params[0];
                    int errorOffset = ReaderUtil.parseIntOrZero(params[1]);
                    resetReflowState();
                    bookInfo.spineIndex = targetSpine;
                    bookInfo.page = -99;
                    bookInfo.anchorNodeId = featureName;
                    bookInfo.anchorOffsetValue = errorOffset;
                    bookInfo.focusNodeId = featureName;
                    bookInfo.focusOffsetValue = errorOffset;
                    pendingSettings = ReaderUtil.cloneBookInfo(bookInfo);
                    showPage(1, false);
                }
                break;
            case 13:
                // 13 takes a page number, clamped to the book total: "500" in a 320-page book
                // becomes "320". findPageLocation returns spine and page, and a page below 1 is
                // ignored.
                int maxValue = getCurrentWebView().getBookTotalPage();
                if (maxValue > 0 && ReaderUtil.parseIntOrZero(target) > maxValue) {
                    target = "" + maxValue;
                }

                PageOffset pageOffset = bookStore.findPageLocation(bookInfo, target);
                int offsetX = pageOffset.offsetX;
                int offsetY = pageOffset.offsetY;

                if (offsetY >= 1) {
                    jumpToPage(offsetX, offsetY, target);
                }
                break;
            case 14:
                // 14 saves a PNG of the root view in the authoring cache, ignoring write errors,
                // and broadcasts the path with the screen id.
                String cacheDir = FileUtil.getExternalStoragePath() + "/" + AppConfig2.appFolderName + "/.authoring_cache";
                FileUtil.ensureDirectory(cacheDir);

                String screenPath = cacheDir + "/screen" + ReaderUtil.currentTimestampUtc();

                try {
                    View rootView = getWindow().getDecorView().getRootView();
                    rootView.setDrawingCacheEnabled(true);
                    Bitmap drawingCache = rootView.getDrawingCache();
                    FileOutputStream stream = new FileOutputStream(screenPath);
                    drawingCache.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    stream.close();
                } catch (Exception error) {
                }

                Intent captureIntent = new Intent();
                captureIntent.setAction("authoring_tool");
                captureIntent.putExtra("br_authoring_command", 14);
                captureIntent.putExtra("br_screen_id", target);
                captureIntent.putExtra("br_screen_path", screenPath);
                sendBroadcast(captureIntent);
                break;
            case 220:
                // 220 broadcasts the stored position as book path, spine path and "node;offset;",
                // with a negative offset reported as 0.
                BookInfo currentSpine = bookStore.parseBookKey(bookId);
                String bookRelPath = "/" + ReaderUtil.splitPathAndName(currentSpine.filePath)[1];
                String spineRelPath = bookStore.getSpinePath(currentSpine).replace(currentSpine.filePath, "");
                if (currentSpine.anchorOffsetValue < 0) {
                    currentSpine.anchorOffsetValue = 0;
                }

                String positionCode = currentSpine.anchorNodeId + ";" + currentSpine.anchorOffsetValue + ";";
                Intent infoIntent = new Intent();
                infoIntent.setAction("authoring_tool");
                infoIntent.putExtra("br_authoring_command", 220);
                infoIntent.putExtra("br_BookRelativePath", bookRelPath);
                infoIntent.putExtra("br_SpineRelativePath", spineRelPath);
                infoIntent.putExtra("br_CurrentPositionCode", positionCode);
                sendBroadcast(infoIntent);
                break;
            default:
                break;
        }
    }

    void removeHideCallback(View view) {
        // Does nothing while isFinishing is set, or before the hide task exists.
        if (!isFinishing && hideMenuRunnable != null) {
            view.removeCallbacks(hideMenuRunnable);
        }
    }

    private void preloadNextSpine(BookInfo book) {
        // Loads the spine after the current one into backView under the same skip rules as
        // preloadPreviousSpine.
        int spineSize = getCurrentWebView().getSpineSize();
        int spineTotalPage = getCurrentWebView().getSpineTotalPage();
        if (spineSize != 0 && (spineSize != 1 || spineTotalPage != 1)) {
            if (backView.pageList.size() == 0) {
                BookInfo copy = ReaderUtil.cloneBookInfo(book);
                // --spineSize turns the count into the last index (5 spines give 4), so nothing is
                // preloaded from the last spine.
                if (book.spineIndex != --spineSize) {
                    copy.spineIndex = book.spineIndex + 1;
                    copy.page = 1;
                    backView.loadSpine(copy, 1);
                }
            } else {
                int pageNo = book.page + 1;
                int curSpine = book.spineIndex;
                int nextSpine = curSpine + 1;
                int spineIndex = backView.getSpineIndex();
                backView.getSpinePage();

                if (curSpine != --spineSize && spineIndex != nextSpine) {
                    backView.displayMode = 1;
                    backView.pageState2.spineIndex = nextSpine;
                    backView.pageState2.page = 1;
                    backView.openSpineItem(backView.pageState2.spineIndex);
                }
            }
        }
    }

    final void refreshHighlights() {
        // Decides whether media overlay data exists. Preview mode only posts the progress task;
        // with no SMIL entries hasHighlights is cleared; otherwise it is set and seq entries are
        // reloaded into highlightList, reusing the list.
        if (AppConfig.previewMode) {
            uiHandler.postDelayed(new ShowProgressTask(this), 30L);
            return;
        }

        SmilDao smilDao = new SmilDao(context);

        if (smilDao.countSmilEntries(bookInfo.companyId, bookInfo.loginId, bookInfo.bookId) <= 0) {
            hasHighlights = false;
            uiHandler.postDelayed(new HideProgressBarTask(this), 30L);
            return;
        }

        hasHighlights = true;
        uiHandler.postDelayed(new ShowProgressBarTask(this), 30L);

        if (smilDao.countSeqEntries(bookInfo.companyId, bookInfo.loginId, bookInfo.bookId) > 0) {
            if (highlightList == null) {
                highlightList = new ArrayList<>();
            }

            highlightList.clear();
            smilDao.loadSeqEntries(highlightList, bookInfo.companyId, bookInfo.loginId, bookInfo.bookId);
        }
    }

    final void loadSearchResults() {
        // Parses the OPF fallbacks into anchorMap for getDisplayText.
        FallbackParser fallbackParser = new FallbackParser();
        anchorMap = fallbackParser.parseFallbacks(bookInfo.opfDir, bookInfo.opfName, bookInfo.epubFileName, bookInfo.drmId, bookInfo.drmVersion, context);
    }

    private void resetFontFamily() {
        // Clears the custom font flags and applies font type 900000.
        storeReaderSettings(false, -1, "", "", "", "", "");
        bookInfo.fontType = 900000;
        applySetting(SettingKey.FONT_FAMILY, bookInfo.fontType);
    }

    private void clearAnnotations() {
        // Drops the collected search hits and the cached search texts, so a new search starts
        // numbering at 0.
        bookmarks.clear();
        new ReaderCacheDao(context).clearSearchTexts();
    }

    final void reportSpineStatus() {
        // Tells the host whether the current page view holds any annotation items.
        if (AppConfig2.syncEnabled && ReaderState.isNightMode && SyncRegistry.accountSyncer != null) {
            boolean hasSpines = getCurrentWebView().annotationItems.size() > 0;
            SyncRegistry.accountSyncer.onItemSelected(hasSpines, PageSide.SINGLE);
        }
    }

    private void showPopupMenu() {
        // Opens the TTS panel only when TTS settings exist. Its x offset is the navigation bar
        // width plus the bookmark button width.
        TtsSettings ttsSettings = getTtsHelper();
        if (ttsSettings != null) {
            dialog2 = new TtsControlPanel(context, ttsSettings.getState(), ttsSettings.getPitch(), ttsSettings.getRate(), popupListener);
            getCurrentWebView().dragMode = true;
            getCurrentWebView().scheduleRefresh();
            bookInfo = ReaderUtil.cloneBookInfo(getCurrentWebView().getSpineSettings());
            cachedBookInfo = ReaderUtil.cloneBookInfo(getCurrentWebView().getSpineSettings());
            int offset = DeviceUtils.getNavigationBarWidth(this, context) + bookmarkButton.getMeasuredWidth();
            dialog2.showAtView(bodyLayout, statusBarHeight, offset);
        }
    }

    private void refreshPageSettings() {
        // Opens the font panel from fresh copies of the current spine settings; does nothing
        // during media playback.
        if (hasHighlights && mediaActive) { return; }

        getCurrentWebView().dragMode = true;
        getCurrentWebView().scheduleRefresh();
        bookInfo = ReaderUtil.cloneBookInfo(getCurrentWebView().getSpineSettings());
        cachedBookInfo = ReaderUtil.cloneBookInfo(getCurrentWebView().getSpineSettings());
        int navWidth = DeviceUtils.getNavigationBarWidth(this, context);
        fontPanel.showPanel(bodyLayout, navWidth);
    }

    final boolean isReady() {
        // && binds tighter than ||, so this is true when isLoading is set, or when all three views
        // exist and are page-ready.
        return isLoading || leftWebView != null && centerWebView != null && pageViewThree != null && leftWebView.isPageReady && centerWebView.isPageReady && pageViewThree.isPageReady;
    }

    private void resetWebViews() {
        // Used after annotations are deleted: the current view prunes with true and the other two
        // with false, then each removes its deleted highlights.
        getCurrentWebView().pruneHighlights(true);

        if (activeWebViewIndex == 0) {
            centerWebView.pruneHighlights(false);
            pageViewThree.pruneHighlights(false);
        } else if (activeWebViewIndex == 1) {
            pageViewThree.pruneHighlights(false);
            leftWebView.pruneHighlights(false);
        } else if (activeWebViewIndex == 2) {
            leftWebView.pruneHighlights(false);
            centerWebView.pruneHighlights(false);
        }

        getCurrentWebView().removeDeletedHighlights();
        if (activeWebViewIndex == 0) {
            centerWebView.removeDeletedHighlights();
            pageViewThree.removeDeletedHighlights();
        } else if (activeWebViewIndex == 1) {
            pageViewThree.removeDeletedHighlights();
            leftWebView.removeDeletedHighlights();
        } else if (activeWebViewIndex == 2) {
            leftWebView.removeDeletedHighlights();
            centerWebView.removeDeletedHighlights();
        }
    }

    private void applyThemeColors() {
        // Background 2 switches the page number and return labels to white text; other backgrounds
        // use black.
        int themeColor = DeviceUtils.getThemeColor(context, PreferenceStore.getBookBackground(context));
        contentsLayout.setBackgroundColor(themeColor);
        bottomPanelSeekbarMenu.setBackgroundColor(themeColor);

        if (PreferenceStore.getBookBackground(context) == 2) {
            displayPageNumber.setTextColor(context.getResources().getColor(R.color.page_display_white));
            leftLabel.setTextColor(context.getResources().getColor(R.color.return_page_display_white));
            nextPageText.setTextColor(context.getResources().getColor(R.color.return_page_display_white));
        } else {
            displayPageNumber.setTextColor(context.getResources().getColor(R.color.page_display_black));
            leftLabel.setTextColor(context.getResources().getColor(R.color.return_page_display_black));
            nextPageText.setTextColor(context.getResources().getColor(R.color.return_page_display_black));
        }

        applyLayerType();
        updateTitleColors();
    }

    private void hidePages() {
        // Hides the two other views first, then the current one.
        hideWebViews();
        getCurrentWebView().setVisible(false);
    }

    private void hideWebViews() {
        // Affects only the two views that are not current.
        if (activeWebViewIndex == 0) {
            centerWebView.setVisible(false);
            pageViewThree.setVisible(false);
        } else if (activeWebViewIndex == 1) {
            pageViewThree.setVisible(false);
            leftWebView.setVisible(false);
        } else if (activeWebViewIndex == 2) {
            leftWebView.setVisible(false);
            centerWebView.setVisible(false);
        }
    }

    private void showWebViews() {
        if (activeWebViewIndex == 0) {
            centerWebView.setVisible(true);
            pageViewThree.setVisible(true);
        } else if (activeWebViewIndex == 1) {
            pageViewThree.setVisible(true);
            leftWebView.setVisible(true);
        } else if (activeWebViewIndex == 2) {
            leftWebView.setVisible(true);
            centerWebView.setVisible(true);
        }
    }

    private void resetPages() {
        // Clears spine content, TOC entries and seek labels before a full render, and shows the
        // book title in the seek panel.
        hidePages();
        leftWebView.setSpineClear(bookInfo.epubFormat);
        centerWebView.setSpineClear(bookInfo.epubFormat);
        pageViewThree.setSpineClear(bookInfo.epubFormat);
        getCurrentWebView().snapshotResetPending = true;
        tocEntries.clear();
        pageNaviText.setText(bookInfo.title);
        pageNaviPageNumber.setText("");
    }

	final void setCachedWebView() {
		// Chooses the loader for the first load or a reload. Code 2 renders directly; otherwise a
		// pending navigator, or bookInfo's page, decides.
		if (pageMode2 == 2) {
			renderPages();
		} else {
			if (navigator != null) {
				// Navigator kinds 1, 3 and 5 map to loader codes 3, 4 and 5; any kind still clears
				// the navigator and pendingSettings.
				switch (navigator.kind) {
				case 1:
					chapterTitle = navigator.title;
					bookInfo.spineIndex = navigator.spineIndex;
					bookInfo.page = 1;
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
				pendingSettings = null;
				navigator = null;
			} else {
				// Page -99 restores by anchor, including the memo text from col3.
				if (bookInfo.page == -99) {
					pageMode2 = 7;
					bookmarkOn = new AnnotationRecord();
					bookmarkOn.anchorNodeId = bookInfo.anchorNodeId;
					bookmarkOn.anchorOffset = bookInfo.anchorOffsetValue;
					bookmarkOn.focusOffset = bookInfo.focusOffsetValue;
					bookmarkOn.focusNodeId = bookInfo.focusNodeId;
					bookmarkOn.memoText = bookInfo.col3;
				} else {
					// The same orientation as saved, with a spread of 1, restores by page;
					// otherwise the saved anchor is used with loader code 7.
					if (DeviceUtils.getOrientationBySize(context) == 1 && lastSpineFlag == 1 && savedLayoutB == 1) {
						pageMode2 = 1;
					} else if (DeviceUtils.getOrientationBySize(context) == 2 && lastSpineFlag == 2 && savedLayoutB == 1) {
						pageMode2 = 1;
					} else {
						pageMode2 = 7;
						bookmarkOn = new AnnotationRecord();
						bookmarkOn.anchorNodeId = bookInfo.anchorNodeId;
						bookmarkOn.anchorOffset = bookInfo.anchorOffsetValue;
						bookmarkOn.focusOffset = bookInfo.focusOffsetValue;
						bookmarkOn.focusNodeId = bookInfo.focusNodeId;
					}
				}
			}
			// The saved orientation and spread are updated to the current screen.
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
		// With no pagination queue and no spine change pending, the views are cleared and the
		// loader for pageMode2 runs; any code outside 1..8 loads nothing.
		if (!pageWebView.pendingQueueActive && !getCurrentWebView().pendingSpineChange) {
			resetPages();
			hideMenus();
			hideDictPanel(false);
			// Every view gets the counter's current value as its cssIndex before the counter moves
			// on.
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
				getCurrentWebView().loadPositionWithCfi(bookInfo, searchWord, highlightStart, highlightEnd, highlightRange, 8);
			}
		} else {
			// Otherwise the render is deferred once to pageWebView's callback, and hasHighlights
			// is cleared.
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
		// For example, at index 2 frontView is centerWebView, which becomes current on a backward
		// turn, and backView is leftWebView, which becomes current on a forward turn. pageCount is
		// 1 for the front view, 2 for the current view and 3 for the back view.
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
		if (AppConfig2.syncEnabled && ReaderState.isNightMode) {
			if (SyncRegistry.chapterSyncer != null && getCurrentWebView() != null) {
				String partialData = AnnotationCodec.formatAnnotationRecord(AnnotationCodec.noteKind, getCurrentWebView().pageState2.spineIndex,
						getCurrentWebView().pageState2.anchorNodeId, getCurrentWebView().pageState2.anchorOffsetValue,
						getCurrentWebView().pageState2.focusNodeId, getCurrentWebView().pageState2.focusOffsetValue,
						getCurrentWebView().layoutState.text);
				// Here entry 0 of tocEntries is read, so the list must not be empty. For example,
				// distancePage 40 and page 3 report global page 43, and a marker equal to 43 is
				// sent as 0.
				if (((NavPoint) tocEntries.get(0)).completeYn.equals("Y")) {
					int globalPageIndex = ((SpineItem) getCurrentWebView().pageList.get(getCurrentWebView().pageState2.spineIndex)).distancePage
							+ getCurrentWebView().pageState2.page;
					int totalGlobalPages = getCurrentWebView().getBookTotalPage();
					int reportedStartPage = firstPageMarker == globalPageIndex ? 0 : firstPageMarker;
					int reportedEndPage = lastPageMarker == globalPageIndex ? 0 : lastPageMarker;
					SyncRegistry.chapterSyncer.onSeekDetail(lastQuery, globalPageIndex, totalGlobalPages,
							getCurrentWebView().getSpinePage(), getCurrentWebView().getSpineTotalPage(), partialData, reportedStartPage,
							reportedEndPage);
				} else {
					SyncRegistry.chapterSyncer.onSeekDetail("", 0, 0, getCurrentWebView().getSpinePage(), getCurrentWebView().getSpineTotalPage(),
							partialData, 0, 0);
				}
			}
			if (SyncRegistry.accountSyncer != null) {
				if (getCurrentWebView().annotationItems.size() > 0) {
					isAccount = true;
				}
				SyncRegistry.accountSyncer.onItemSelected(isAccount, PageSide.SINGLE);
			}
		}
	}

	final void showReflowView() { // 현재 webView를 화면 위로 가져오고 visibility를 조정한다.
		// The current view is shown, the others are hidden, the current view is brought to the
		// front, and then the others are shown again behind it.
		getCurrentWebView().setVisible(true);
		hideWebViews();

		getCurrentWebView().bringToFront(); // 현재 WebView를 화면의 가장 위로 보낸다.
		getCurrentWebView().showPageMessage(1);

		showWebViews();
	}

	// 진행상황 표시바를 갱신한다.
	final void updateProgressBar() {
		if (tocEntries.size() != 0) {
			int progressValue;
			// After pagination the progress is the page number scaled by tocPage. For example,
			// with 8 pages, tocPage 100 and a maximum of 800: page 8 gives 800, page 3 gives 200
			// and page 1 gives 0.
			if (((NavPoint) tocEntries.get(0)).completeYn.equals("Y")) {
				progressValue = getCurrentWebView().getSpinePageNumber();
				int multiplier = ((NavPoint) tocEntries.get(0)).tocPage;
				if (multiplier > 0) {
					if (progressValue == ((NavPoint) tocEntries.get(0)).bookPageCount) {
						progressValue *= multiplier;
					} else if (progressValue > 1) {
						progressValue = progressValue * multiplier - multiplier;
					} else {
						progressValue = 0;
					}
				}
			} else {
				// Before pagination the spine index is scaled instead, and the last page of the
				// last spine pins the bar at its maximum.
				int seekValue = getCurrentWebView().getSpineIndex();
				int multiplier = ((NavPoint) tocEntries.get(0)).tocPage;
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

				// For example, with 5 spines, 5 entries and a maximum of 500, spine 2 at page 3 of
				// 6 gives seekValue 100, so ceil(100 * 1) + ceil(100 * 0.5) = 150. A single spine
				// uses the maximum times the page ratio.
				if (seekValue == 0 && getCurrentWebView().getSpineIndex() == 0 && getCurrentWebView().getSpinePage() == 1) {
					progressValue = 0;
				} else if (realTotalSpine == 1) {
					progressValue = (int) FloatMath.ceil(pageNaviSeekbar.getMax() * spinRatio);
				} else {
					progressValue = (int) FloatMath.ceil(seekValue * tocRatio) + (int) FloatMath.ceil(multiplyRatio * spinRatio);
				}
			}
			// The bar is not moved while a TOC jump is pending.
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
		// Daemon thread, so it does not keep the process alive.
		PaginationThread thread = new PaginationThread(this);
		thread.setDaemon(true);
		thread.start();
	}

	// 페이지 나누기를 시작한다.
	final void startPagination() {
		BookInfo bookInfoCopy = ReaderUtil.cloneBookInfo(bookInfo);

		// A positive count from getCurrentSpine starts pagination when autoPaginate is set.
		// Otherwise caller 2 gets the pagenation_unnecessary broadcast, and markAllPagesDirty
		// records the position.
		if (bookStore.getCurrentSpine(bookInfoCopy) > 0) {
			if (autoPaginate) {
				pageWebView.displayMode = loadedSpineCount - 1;
				pageWebView.startPagination(bookInfoCopy, uiHandler, getCurrentWebView().getSpineSize(), pagenationCaller);
			}
		} else {
			if (pagenationCaller == 2) {
				Intent recentIntent = new Intent();
				recentIntent.setAction("pagenation_unnecessary");
				context.sendBroadcast(recentIntent);
			}
			markAllPagesDirty();
		}
	}

	private void resetReflowState() {
		// Prepares a re-render after a setting change. It clears history, stops media in all
		// views, reloads bookInfo from the store and closes every open popup and menu.
		leftLabel.setVisibility(View.INVISIBLE);
		nextPageText.setVisibility(View.INVISIBLE);
		bookmarkList.clear();
		historyForward.clear();
		leftWebView.stopMedia();
		centerWebView.stopMedia();
		pageViewThree.stopMedia();
		leftWebView.setMediaLayerState((int[]) null, -1, true);
		centerWebView.setMediaLayerState((int[]) null, -1, true);
		pageViewThree.setMediaLayerState((int[]) null, -1, true);
		bookInfo.page = -99;
		// bookInfo is replaced with a freshly parsed record, so whatever a command changes next
		// starts from the stored settings.
		bookInfo = bookStore.parseBookKey(bookId);

		if (menuLayout.getVisibility() == View.VISIBLE) {
			hideMemoPanel();
		}
		if (dialog2 != null && dialog2.isShowing()) {
			dialog2.dismiss();
			getCurrentWebView().dragMode = false;
		}
		if (menuPopup != null && menuPopup.isShowing()) {
			menuPopup.dismiss();
			getCurrentWebView().dragMode = false;
		}
		if (fontPanel.dismissPanel()) {
			getCurrentWebView().dragMode = false;
		}
		if (getCurrentWebView().highlightHandler2 != null && getCurrentWebView().highlightHandler2.isShowing()) {
			getCurrentWebView().sendPageMessage(1);
			getCurrentWebView().dragMode = false;
		}
		if (getCurrentWebView().selectionListener != null && getCurrentWebView().selectionListener.isShowing()) {
			getCurrentWebView().hideSelection();
			getCurrentWebView().dragMode = false;
		}
		if (overlayPanel != null && overlayPanel.isShowing()) {
			overlayPanel.dismiss();
			getCurrentWebView().dragMode = false;
		}
		hideMenus();
	}

	// 배경 스타일에 따라 webView의 drawing layer type을 설정
	private void applyLayerType() {
		int backgroundStyle = PreferenceStore.getBookBackground(context);
		// Background 3 multiplies page colours by the theme colour through a LightingColorFilter;
		// other backgrounds use a plain software layer.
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
		// Closes each popup, panel, highlight handler and selection popup that is open in any of
		// the three views.
		if (dialog2 != null && dialog2.isShowing()) {
			dialog2.dismiss();
		}
		if (menuPopup != null && menuPopup.isShowing()) {
			menuPopup.dismiss();
		}
		fontPanel.dismissPanel();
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
		if (AppConfig.pageCurlEnabled && curlView != null) {
			// Message 1001 is sent only with page curl enabled and 1006 always; the cover is then
			// removed and popups closed.
			uiHandler.sendEmptyMessage(1001);
		}
		uiHandler.sendEmptyMessage(1006);
		hideOverlay2();
		dismissPopups();
	}

	private void prepareRelayout() {
		// Paints the cover in the theme colour and adds it once, because adding a view twice would
		// throw.
		int themeColor = DeviceUtils.getThemeColor(context, PreferenceStore.getBookBackground(context));
		overlayView.setBackgroundColor(themeColor);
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
		// When media exists, asks the player for the previous fragment.
		if (hasHighlights && mediaController != null) {
			mediaController.playPrevious();
		}
	}

	// 미디어 재생을 시작한다.
	private void startMediaPlayback() {
		if (hasHighlights) {
			if (mediaController == null) {
				// The player is created with the count from getCurlPageCount, which is always 2
				// here.
				mediaController = new MediaOverlayPlayer(context, getCurlPageCount());
			}
			mediaActive = true;
			optionIcon.setImageResource(R.drawable.top_menu_option_icon_disable);
			searchIcon.setImageResource(R.drawable.top_menu_search_icon_disable);
			// Playback starts at the current spine and page only when all views are ready; message
			// 99996 goes to the current view either way.
			if (isReady()) {
				mediaController.setStartPosition(getCurrentWebView().pageState2.spineIndex, getCurrentWebView().pageState2.page);
				mediaController.setItems(getCurrentWebView().pendingHighlights);
				mediaController.setSkipPageBreaks(highlightEnabled);
				playbackState = mediaController.play(
						getCurrentWebView().pageState2.page, false, -1, 0);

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
		// Turns playback off and restores the normal option and search icons, then updates the
		// media menu and the host.
		if (hasHighlights && mediaController != null) {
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
		// When media exists, asks the player for the next fragment.
		if (hasHighlights && mediaController != null) {
			mediaController.playNext();
		}
	}

	private void saveMediaState() {
		// When the player moved to the next glossary item, its index is remembered and
		// onLayoutChanged is asked to look up the chapter fragment.
		if (hasHighlights && mediaController != null && mediaController.skipToNextGlossary()) {
			forceIndex = true;
			forcedIndex = mediaController.getCurrentIndex();
		}
	}

	// --- Menu scheduling ---

	// 일정시간이 지나면 메뉴를 지우도록 예약한다.
	private void scheduleHideMenu(View menuView) {
		// Removing the pending task first makes repeated calls restart the 1.5 second wait.
		cancelHideMenu(menuView);
		if (delayedRunnable == null) {
			delayedRunnable = new HideSearchBarTask(this);
		}
		delayedHideArmed = false;
		menuView.postDelayed(delayedRunnable, 1500L);
	}

	//
	// --- TOC / Navigation helpers ---
	//

	// TOC 정보에 의한 페이지 위치 설정
	private void showTocPosition(BookInfo defaultLocation) {
		// Loads the TOC only when none is loaded yet; the progress bar is refreshed either way.
		if (tocEntries.size() > 0) {
			updateProgressBar();
		} else {
			applyTocPosition(defaultLocation);
		}
	}

	// 본문 안의 이미지를 팝업으로 보여준다.
	private void openImagePopup(String imageSrc, int legacy) {
		// The popup gets the book, DRM and OPF data it needs to read the image from the package.
		Intent intentImage = new Intent(context, ImagePopup.class);
		intentImage.putExtra("intent_book_id", bookInfo.bookId);
		intentImage.putExtra("intent_epub_file_name", bookInfo.epubFileName);
		intentImage.putExtra("intent_drm_id", bookInfo.drmId);
		intentImage.putExtra("intent_drm_version", bookInfo.drmVersion);
		intentImage.putExtra("intent_opf_dir", getCurrentWebView().getSpineOpfDir());
		intentImage.putExtra("intent_image_file_src", imageSrc);

		startActivity(intentImage);
		overridePendingTransition(0, 0);
	}

	private void cancelHideMenu(View searchBar) {
		// Does nothing while delayedHideArmed is set, or before the hide task exists.
		if (!delayedHideArmed && delayedRunnable != null) {
			searchBar.removeCallbacks(delayedRunnable);
		}
	}

	// TOC 에 의한 위치설정
	void applyTocPosition(BookInfo defaultLocation) {
		loadTocEntries(defaultLocation);
		updateProgressBar();
	}

	// 새로운 TOC항목을 설정하고 진행상황 표시바도 갱신한다.
	void loadTocEntries(BookInfo bookInfoCopy) {
		// The seek bar maximum is scaled so short books still get fine steps. For example, 8
		// entries give tocPage 100 and a maximum of 800, 42 give tocPage 10 and 420, and 150 stay
		// at 150. A bookPageCount of 0 falls back to the entry count.
		tocEntries.clear();
		bookStore.loadTocEntries(tocEntries, bookInfoCopy);
		if (tocEntries.size() != 0) {
			int tocTotal = ((NavPoint) tocEntries.get(0)).bookPageCount;

			if (tocTotal == 0) {
				tocTotal = tocEntries.size();
			}

			if (tocTotal < 10) {
				((NavPoint) tocEntries.get(0)).tocPage = 100;
				tocTotal *= 100;
			} else if (tocTotal < 100) {
				((NavPoint) tocEntries.get(0)).tocPage = 10;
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
	void enablePageMode(boolean isQuitState) {
		// Hands the current settings, TOC jump and library extras to the horizontal reader
		// activity, then closes this one. Japanese books get the forced format first when that
		// option is on.
		dismissPopups();

		if (AppConfig.jpForceVertical && bookInfo.language.equals("ja")) {
			epubFormat = AppConfig.jpEpubFormat;
		}

		Intent intent = new Intent(context, AppConfig2.horizontalReaderActivity);
		intent.putExtra("intent_book_id", bookId);
		intent.putExtra("intent_epub_format", epubFormat);
		intent.putExtra("intent_status_bar_height", statusBarHeight);
		intent.putExtra("intent_reflow_settings_save", bookInfo);
		intent.putExtra("intent_reflow_settings_language", language);
		intent.putExtra("intent_reflow_using_toc", navigator);

		SavedState savedState = getOptions();

		intent.putExtra("intent_extra_data_for_library_int1", savedState.position);
		intent.putExtra("intent_extra_data_for_library_int2", savedState.pageCount);
		intent.putExtra("intent_extra_data_for_library_String1", savedState.lastHref);
		intent.putExtra("intent_extra_data_for_library_Parcelable1", savedState.superState);
		intent.putExtra("intent_epub_source_type", AppConfig2.resourceLoader);
		startActivity(intent);
		overridePendingTransition(0, 0);

		closeReader(isQuitState, false, false);
	}

	// webView의 작업과 겹치지 않도록 검색 위치로의 이동을 잠시 지연시킨다.
	private void delayNavigation(String keyword) {
		// Runs the search launcher 70 ms later; does nothing when no spine is loaded or media
		// playback is running.
		if (getCurrentWebView().getSpineSize() != 0 && (!hasHighlights || !mediaActive)) {
			new Handler().postDelayed(new TextSearchLauncher(this, keyword), 70L);
		}
	}

	private void resetSearchView(boolean resetText) {
		// Clears the page label, hides the bar and pages, and shows the spine again 30 ms later.
		displayPageNumber.setText("");
		bottomBar.setVisibility(View.INVISIBLE);
		hidePages();
		new Handler().postDelayed(new ShowSpineTask(this), 30L);
	}

	private native int jniCheckLibType();

	/**
	 * 선택한 텍스트를 클립보드에 복사하고, 공유할 앱을 고르는 system chooser를 연다.
	 */
	private void shareText(String sharedContent) {
		String appName = getString(R.string.app_short_name);
		// For example, with the text "x" the message starts "\"x\"", followed by a line with title
		// and author and the localized from-app line.
		String shareMessage = "\"" + sharedContent + "\"\n" + bookTitle + ", <" + bookAuthor + ">\n"
				+ String.format(getString(R.string.share_format_content_from), appName) + "\n";
		getCurrentWebView().copyToClipboard(shareMessage);

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.share_format_content_title), appName) + " "
				+ bookTitle + ", <" + bookAuthor + ">");
		intent.putExtra(Intent.EXTRA_TEXT, shareMessage);

		Intent chooser = Intent.createChooser(intent, String.format(getString(R.string.share_format_chooser_title), appName));
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(chooser);
	}

    private void openSettings(boolean isPrevShowMessageState) {
        // Same hand-over as enablePageMode. On the first run it also closes popups and reads the
        // current anchor, so the other activity starts at that position.
        if (isFirstRun) {
            dismissPopups();
        }

        if (AppConfig.forceJaFormat) {
            if (bookInfo.language.equals("ja")) {
                epubFormat = AppConfig.jaEpubFormat;
            }
        }

        if (isFirstRun) {
            parseSavedPosition();
        }

        Intent settingsIntent = new Intent(context, AppConfig2.horizontalReaderActivity);
        settingsIntent.putExtra("intent_book_id", bookId);
        settingsIntent.putExtra("intent_epub_format", epubFormat);
        settingsIntent.putExtra("intent_status_bar_height", statusBarHeight);
        settingsIntent.putExtra("intent_reflow_settings_save", bookInfo);
        settingsIntent.putExtra("intent_reflow_settings_language", language);
        settingsIntent.putExtra("intent_reflow_using_toc", navigator);

        SavedState savedState = getOptions();
        settingsIntent.putExtra("intent_extra_data_for_library_int1", savedState.position);
        settingsIntent.putExtra("intent_extra_data_for_library_int2", savedState.pageCount);
        settingsIntent.putExtra("intent_extra_data_for_library_String1", savedState.lastHref);
        settingsIntent.putExtra("intent_extra_data_for_library_Parcelable1", savedState.superState);
        settingsIntent.putExtra("intent_epub_source_type", AppConfig2.resourceLoader);

        this.startActivity(settingsIntent);

        this.overridePendingTransition(0, 0);
        this.closeReader(isPrevShowMessageState, false, false);
    }

    private void showDictionary(String text) {
        if (AppConfig2.syncEnabled) {
        }

        // Korean locales get five dictionary choices and others three. The listener receives the
        // selected text and the locale language.
        String language = Locale.getDefault().getLanguage();
        String[] items = null;
        if (language.toLowerCase().equals("ko")) {
            items = new String[]{
                    this.getString(R.string.reflowbook_onepage_dict_color_dict),
                    this.getString(R.string.reflowbook_onepage_dict_naver),
                    this.getString(R.string.reflowbook_onepage_dict_daum),
                    this.getString(R.string.reflowbook_onepage_dict_wikipedia_search),
                    this.getString(R.string.reflowbook_onepage_dict_google_search)};

        } else {
            items = new String[]{
                    this.getString(R.string.reflowbook_onepage_dict_color_dict),
                    this.getString(R.string.reflowbook_onepage_dict_wikipedia_search),
                    this.getString(R.string.reflowbook_onepage_dict_google_search)};
        }

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(this.getString(R.string.label_dictionary))
                .setItems(items, new DictionaryClickListener(ReflowBookOnePage.this, text, language));

        adb.show();
    }

    private void clearSearch(boolean isMenuClick) {
        // Same steps as resetSearchView, with ShowPageTask posted after 30 ms.
        this.displayPageNumber.setText("");
        this.bottomBar.setVisibility(View.INVISIBLE);
        hidePages();
        Handler handler = new Handler();
        handler.postDelayed(new ShowPageTask(this), 30);
    }

    void lookupColorDict(String text) {
        // Offers to install ColorDict when no activity handles its search action; otherwise opens
        // it full screen with the text.
        if (!this.canHandleIntent(this.context, new Intent("colordict.intent.action.SEARCH"))) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
            builder.setTitle(R.string.label_inform)
                    .setMessage(R.string.msg_need_to_install_colordict)
                    .setCancelable(false)
                    .setPositiveButton(R.string.label_yes, new InstallColorDictListener(this))
                    .setNegativeButton(R.string.label_no, new EmptyDialogClickListener(this));
            builder.show();

        } else {
            Intent i = new Intent("colordict.intent.action.SEARCH");
            i.putExtra("EXTRA_QUERY", text);
            i.putExtra("EXTRA_FULLSCREEN", true);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(i);
        }
    }

    void enableScrollMode(boolean isPrevShowMessageState) {
        // Like openSettings, but targets the scroll reader activity and always reads the current
        // anchor first.
        dismissPopups();
        parseSavedPosition();
        Intent intent = new Intent(this.context, AppConfig2.scrollReaderActivity);
        intent.putExtra("intent_book_id", bookId);
        intent.putExtra("intent_epub_format", epubFormat);
        intent.putExtra("intent_status_bar_height", statusBarHeight);
        intent.putExtra("intent_reflow_settings_save", bookInfo);
        intent.putExtra("intent_reflow_settings_language", language);
        intent.putExtra("intent_reflow_using_toc", navigator);

        SavedState savedState = getOptions();
        intent.putExtra("intent_extra_data_for_library_int1", savedState.position);
        intent.putExtra("intent_extra_data_for_library_int2", savedState.pageCount);
        intent.putExtra("intent_extra_data_for_library_String1", savedState.lastHref);
        intent.putExtra("intent_extra_data_for_library_Parcelable1", savedState.superState);
        intent.putExtra("intent_epub_source_type", AppConfig2.resourceLoader);
        this.startActivity(intent);

        this.overridePendingTransition(0, 0);
        this.closeReader(isPrevShowMessageState, false, false);
    }

    void processActionAfterTransition(String text) {
        // Acts only on empty text. With a positive spine count from getCurrentSpine and
        // autoPaginate on it starts pagination; otherwise it broadcasts "page", which pageReceiver
        // also listens for.
        if (text.equals("")) {
            BookInfo config = ReaderUtil.cloneBookInfo(bookInfo);
            int currentIndex = bookStore.getCurrentSpine(config);
            if (currentIndex > 0) {
                if (this.autoPaginate == true) {
                    this.pageWebView.startPagination(config, this.uiHandler, this.getCurrentWebView().getSpineSize(), this.pagenationCaller);
                }
            } else {
                Intent data = new Intent();
                data.setAction("page");
                this.sendBroadcast(data);
            }
        }
    }

    private void openToc(boolean isPrevShowMessageState) {
        // Does nothing when no spine is loaded. The page number is sent as 0 when the book total
        // is below 1, and the current file name only when getCurrentSpine is positive.
        if (this.getCurrentWebView().getSpineSize() != 0) {
            this.getCurrentWebView().sendShowMessage();

            int currentPageNumber = this.getCurrentWebView().getSpinePageNumber();
            if (this.getCurrentWebView().getBookTotalPage() < 1)
                currentPageNumber = 0;

            Intent showTocList = new Intent(this.context, TocList.class);
            showTocList.putExtra("intent_now_settings", this.bookInfo);
            showTocList.putExtra("intent_now_page_number", currentPageNumber);
            showTocList.putExtra("intent_caller", this.getClass().getSimpleName());

            int currentIndex = bookStore.getCurrentSpine(bookInfo);
            if (currentIndex > 0) {
                showTocList.putExtra("current_page_url", this.getCurrentWebView().bookFileName);
            } else {
                showTocList.putExtra("current_page_url", "");
            }
            this.startActivityForResult(showTocList, 100);
            this.overridePendingTransition(0, 0);

            if (isPrevShowMessageState == true) {
                this.hideMenus();
            }
        }
    }

    void startTextSearch(String runnableId) {
        // Daemon thread that carries the given runnable id.
        MessageSendThread dst = new MessageSendThread(this, runnableId);
        dst.setDaemon(true);
        dst.start();
    }

    private void setOrientationLock(boolean isChecked) {
        // A checked box locks to the current rotation and an unchecked one stores -1; the check
        // box hides after 1.5 seconds.
        if (isChecked == true) {
            requestedOrientation = DeviceUtils.getTargetRotation(this);
        } else {
            requestedOrientation = -1;
        }
        this.setRequestedOrientation(requestedOrientation);

        this.scheduleHideMenu(autoTurnCheckBox);
        PreferenceStore.setScreenOrientationLock(context, requestedOrientation);
    }

    void playTtsUtteranceOnMediaOverlay(String text) {
        // Starts a search for the text in searchWebView, with the CSS index loadedSpineCount - 1
        // and uiHandler for results.
        BookInfo config = ReaderUtil.cloneBookInfo(bookInfo);
        this.searchWebView.searchOffset = loadedSpineCount - 1;
        this.searchWebView.startSearch(text, config, uiHandler);
    }

    private void updatePageNavigation(boolean isMenuClick) {
        // Both return labels are hidden first, and only a menu click (isMenuClick true) shows them
        // again. In embedded mode with ReaderState.isNightMode the labels stay hidden, but the
        // markers are still set.
        int bsCount = bookmarkList.size();
        int baCount = historyForward.size();
        if (!isMenuClick) {

            this.leftLabel.setVisibility(View.INVISIBLE);
            this.nextPageText.setVisibility(View.INVISIBLE);
        } else {
            this.leftLabel.setVisibility(View.INVISIBLE);
            this.nextPageText.setVisibility(View.INVISIBLE);
            // With one back entry, the label points to it when it is expanded and is not the place
            // currently shown.
            if (bsCount == 1) {
                if (((NavPoint2) bookmarkList.get(0)).expanded.equals("Y")) {
                    if (!ReaderUtil.isSameReaderLocation(getCurrentWebView().layoutState, (NavPoint2) bookmarkList.get(0))) {
                        int startPage = ((NavPoint2) bookmarkList.get(0)).position;
                        firstPageMarker = (startPage + ((NavPoint2) bookmarkList.get(0)).childCount);
                        prevPageIndex = 0;
                        leftLabel.setText(ReaderUtil.getFormattedString(context, R.string.reflowbook_onepage_return_prev_page, firstPageMarker));
                        if (AppConfig2.syncEnabled == false || ReaderState.isNightMode == false) {
                            leftLabel.setVisibility(View.VISIBLE);
                        }
                    }
                }

            } else if (bsCount > 1) {

                // With more entries, if the second-to-last entry is the current place, the label
                // points one further back. For example, for [A p5, B p12, C p30] shown at B it
                // says page 5.
                if (((NavPoint2) bookmarkList.get(bsCount - 2)).expanded.equals("Y")) {
                    if (ReaderUtil.isSameReaderLocation(getCurrentWebView().layoutState, (NavPoint2) bookmarkList.get(bsCount - 2))) {
                        if (bsCount > 2) {
                            int startPage = ((NavPoint2) bookmarkList.get(bsCount - 3)).position;
                            firstPageMarker = startPage + ((NavPoint2) bookmarkList.get(bsCount - 3)).childCount;
                            prevPageIndex = bsCount - 3;
                            leftLabel.setText(ReaderUtil.getFormattedString(context, R.string.reflowbook_onepage_return_prev_page, firstPageMarker));
                            if (AppConfig2.syncEnabled == false || ReaderState.isNightMode == false) {
                                leftLabel.setVisibility(View.VISIBLE);
                            }
                        }

                    } else {
                        int startPage = ((NavPoint2) bookmarkList.get(bsCount - 2)).position;
                        firstPageMarker = startPage + ((NavPoint2) bookmarkList.get(bsCount - 2)).childCount;
                        prevPageIndex = bsCount - 2;
                        leftLabel.setText(ReaderUtil.getFormattedString(context, R.string.reflowbook_onepage_return_prev_page, firstPageMarker));
                        if (AppConfig2.syncEnabled == false || ReaderState.isNightMode == false) {
                            leftLabel.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            // The forward label uses the forward top, or the one below it when the top is the
            // current place. It is hidden when it names the same place as the back target.
            if (baCount > 0) {
                if (((NavPoint2) historyForward.get(baCount - 1)).expanded.equals("Y")) {
                    if (ReaderUtil.isSameReaderLocation(getCurrentWebView().layoutState, (NavPoint2) historyForward.get(baCount - 1))) {
                        if (baCount > 1) {
                            int startPage = ((NavPoint2) historyForward.get(baCount - 2)).position;
                            lastPageMarker = startPage + ((NavPoint2) historyForward.get(baCount - 2)).childCount;
                            fullScreenCount = baCount - 2;

                            if (leftLabel.getVisibility() == View.VISIBLE) {
                                if (!ReaderUtil.isSameReaderLocation((NavPoint2) bookmarkList.get(prevPageIndex), (NavPoint2) historyForward.get(fullScreenCount))) {
                                    nextPageText.setText(ReaderUtil.getFormattedString(context, R.string.reflowbook_onepage_return_next_page, lastPageMarker));
                                    if (AppConfig2.syncEnabled == false || ReaderState.isNightMode == false) {
                                        nextPageText.setVisibility(View.VISIBLE);
                                    }
                                }
                            } else {
                                nextPageText.setText(ReaderUtil.getFormattedString(context, R.string.reflowbook_onepage_return_next_page, lastPageMarker));
                                if (AppConfig2.syncEnabled == false || ReaderState.isNightMode == false) {
                                    nextPageText.setVisibility(View.VISIBLE);
                                }
                            }
                        }

                    } else {
                        int startPage = ((NavPoint2) historyForward.get(baCount - 1)).position;
                        lastPageMarker = startPage + ((NavPoint2) historyForward.get(baCount - 1)).childCount;
                        fullScreenCount = baCount - 1;

                        if (leftLabel.getVisibility() == View.VISIBLE) {
                            if (!ReaderUtil.isSameReaderLocation(((NavPoint2) bookmarkList.get(prevPageIndex)), ((NavPoint2) historyForward.get(fullScreenCount)))) {
                                nextPageText.setText(ReaderUtil.getFormattedString(context, R.string.reflowbook_onepage_return_next_page, lastPageMarker));
                                if (AppConfig2.syncEnabled == false || ReaderState.isNightMode == false) {
                                    nextPageText.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            nextPageText.setText(ReaderUtil.getFormattedString(context, R.string.reflowbook_onepage_return_next_page, lastPageMarker));
                            if (AppConfig2.syncEnabled == false || ReaderState.isNightMode == false) {
                                nextPageText.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
        }
    }

    void captureApertureAnimation(String title) {
        // Broadcasts that the text search ended. In embedded mode the host is told the search
        // stopped when the title is the stop marker that onReady passes, and started otherwise.
        Intent data = new Intent();
        data.setAction("end_text_search");

        this.sendBroadcast(data);

        if (AppConfig2.syncEnabled && SyncRegistry.statusSyncer != null) {
            if (title.equals("calrovio_library_search_stopped")) {
                SyncRegistry.statusSyncer.onStop();
            } else {
                SyncRegistry.statusSyncer.onStart();
            }
        }
    }

    private void animateTopBar(boolean isMenuClick) {
        // The layout update runs 300 ms later when showing and 50 ms later when hiding.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) adjustBookMarkOn.getLayoutParams();
        int animationSelector = isMenuClick ? 300 : 50;

        Handler handler = new Handler();
        handler.postDelayed(new ParamHeightUpdater(this, isMenuClick, params), animationSelector);

    }

    private int findPageIndex(String position) {
        // Exact match on the spine item href; -1 when no item matches.
        int pageIndex = -1;
        int spineCount = getCurrentWebView().pageList.size();
        for (int i = 0; i < spineCount; i++) {
            if (position.equals(((SpineItem) getCurrentWebView().pageList.get(i)).href)) {
                pageIndex = i;
                break;
            }
        }

        return pageIndex;
    }

    private void setFullscreen(boolean isMenuClick) {
        // true clears FLAG_FULLSCREEN and restores the system UI; false sets both back. Nothing
        // changes on the "Jide" brand.
        if (!android.os.Build.BRAND.equals("Jide")) {
            final Window win = getWindow();
            final WindowManager.LayoutParams winParams = win.getAttributes();

            if (isMenuClick) {
                winParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                contentsLayout.setSystemUiVisibility(0);
            } else {
                winParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                contentsLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
            win.setAttributes(winParams);
        }
    }

    private void showToolbars(boolean checked) {
        // In embedded mode with a host visibility listener, the host is told to show its menus
        // instead.
        if (AppConfig2.syncEnabled && ReaderState.isNightMode && SyncRegistry.noteSyncer != null && brightnessLocked == false) {
            setFullscreen(true);
            DeviceUtils.setImmersiveMode(getWindow(), false);
            SyncRegistry.noteSyncer.setVisible(true);
            if (ReaderSession.getReaderInfo().general.fullScreen) {
                setWebViewsFlag(true);
            }
            brightnessLocked = true;
        } else {
            // Otherwise, when the menus are hidden, every part is shown with animation; the
            // toolbar and return labels are shown only when TTS is not ready and checked is true.
            if (brightnessLocked == false) {
                setFullscreen(true);
                animateTopBar(true);

                if (!this.isTtsReady()) {
                    if (checked) {
                        showToolbar();
                        updatePageNavigation(true);
                    }
                }

                int visibility = bottomBar.getVisibility();
                if (visibility == View.VISIBLE) {
                    setPageButtonVisible(false);
                } else {
                    setPageButtonVisible(true);
                }
                updatePageLabels();

                Animation bottomBarAnimation = AnimationUtils.loadAnimation(context, R.anim.pump_bottom);
                bodyLayout.startAnimation(bottomBarAnimation);
                bodyLayout.setVisibility(View.VISIBLE);

                Animation brightnessControlContainerAnimation = AnimationUtils.loadAnimation(context, R.anim.pump_right);
                brightnessControlContainer.startAnimation(brightnessControlContainerAnimation);
                brightnessControlContainer.setVisibility(View.VISIBLE);
                showMenuAndScheduleHide(brightnessControlContainer);

                Animation autoTurnCheckBoxAnimation = AnimationUtils.loadAnimation(context, R.anim.pump_right);
                autoTurnCheckBox.startAnimation(autoTurnCheckBoxAnimation);
                autoTurnCheckBox.setVisibility(View.VISIBLE);

                this.scheduleHideMenu(autoTurnCheckBox);

                setWebViewsFlag(true);
                brightnessLocked = true;
            }
            DeviceUtils.setImmersiveMode(getWindow(), false);
        }
    }

    private void setWebViewsFlag(boolean isChecked) {
        // Each existing view gets the flag and is redrawn.
        if (leftWebView != null) {
            leftWebView.isScrolling = isChecked;
            leftWebView.invalidate();
        }
        if (centerWebView != null) {
            centerWebView.isScrolling = isChecked;
            centerWebView.invalidate();
        }
        if (pageViewThree != null) {
            pageViewThree.isScrolling = isChecked;
            pageViewThree.invalidate();
        }
    }

    private void setPageButtonVisible(boolean checked) {
        // Clickability follows visibility, which lets onBookmarkClick's disabling be undone here.
        if (checked) {
            bookmarkButton.setClickable(true);
            bookmarkButton.setVisibility(View.VISIBLE);
        } else {
            bookmarkButton.setClickable(false);
            bookmarkButton.setVisibility(View.INVISIBLE);
        }
    }

    private void hideDictPanel(boolean checked) {
        // Hides the bookmark-on bar and shows the bookmark button, unless an embedded host account
        // listener handles it; checked adds the shrink animation.
        if ((!AppConfig2.syncEnabled || !ReaderState.isNightMode || SyncRegistry.accountSyncer == null)
                && bottomBar.getVisibility() == View.VISIBLE) {

            setPageButtonVisible(true);

            if (checked) {
                Animation bottomBarAnimation = AnimationUtils.loadAnimation(context, R.anim.shrink_from_bottomleft_to_topright);
                bottomBar.startAnimation(bottomBarAnimation);
            }
            bottomBar.setVisibility(View.GONE);
        }
    }

    private void setMediaPlaying(boolean isPlaying) {
        // Passes the skip-page-breaks choice to the player when one exists.
        if (hasHighlights && mediaController != null) {
            mediaController.setSkipPageBreaks(isPlaying);
        }
    }

    final void navigateToPage(int pageNumber) {
        if (tocEntries.size() != 0) {
            // Convert the position into a 1-based page number using the first entry's page size
            int unitsPerPage = ((NavPoint) tocEntries.get(0)).tocPage;
            if (unitsPerPage > 0) {
                // For example, with tocPage 100 a progress of 250 gives (250 + 100) / 100 = 3, and
                // a progress of 0 gives 1.
                pageNumber = (pageNumber + unitsPerPage) / unitsPerPage;
            }
            if (pageNumber <= 0) {
                pageNumber = 1;
            }

            // A page beyond the book or TOC size is ignored.
            if (((NavPoint) tocEntries.get(0)).completeYn.equals("Y")) {
                if (pageNumber > ((NavPoint) tocEntries.get(0)).bookPageCount) {
                    return;
                }
                showPageAt(pageNumber);
            } else {
                if (pageNumber > tocEntries.size()) {
                    return;
                }
                showPageAt2(pageNumber);
            }
            updatePageLabels();
        }
    }

    private void showPageAt(int i) {
        // Picks the highest-indexed entry whose distancePage + totalPage is at most the page, or 0
        // when none is. For example, entries (0, 10), (10, 5), (15, 20) and page 12 give entry 0.
        int newIndex = 0;
        int tmpIndex = 0;
        int findLength = i;
        int tocSize = tocEntries.size();
        int tocSizeBy2 = tocSize / 2;

        if (tocSize != 0) {
            if (tocSize <= 15) {
                for (int j = tocSize - 1; j >= 0; j--) {
                    tmpIndex = ((NavPoint) tocEntries.get(j)).distancePage;

                    if (findLength >= tmpIndex + ((NavPoint) tocEntries.get(j)).totalPage) {
                        newIndex = j;
                        break;
                    }
                }
            } else {
                // Long lists are searched only in the half that holds the position
                if (findLength < ((NavPoint) tocEntries.get(tocSizeBy2 - 1)).distancePage + ((NavPoint) tocEntries.get(tocSizeBy2 - 1)).totalPage) {
                    for (int j = (tocSizeBy2 - 1) - 1; j >= 0; j--) {
                        tmpIndex = ((NavPoint) tocEntries.get(j)).distancePage;
                        if (findLength >= tmpIndex + ((NavPoint) tocEntries.get(j)).totalPage) {
                            newIndex = j;
                            break;
                        }
                    }
                } else if (findLength > ((NavPoint) tocEntries.get(tocSizeBy2 - 1)).distancePage + ((NavPoint) tocEntries.get(tocSizeBy2 - 1)).totalPage) {
                    for (int j = tocSize - 1; j >= (tocSizeBy2 - 1); j--) {
                        tmpIndex = ((NavPoint) tocEntries.get(j)).distancePage;
                        if (findLength >= tmpIndex + ((NavPoint) tocEntries.get(j)).totalPage) {
                            newIndex = j;
                            break;
                        }
                    }
                } else {
                    newIndex = tocSizeBy2 - 1;
                }
            }

            this.currentIndex = newIndex;
            this.currentPage = i;
            pageNaviText.setText(((NavPoint) tocEntries.get(newIndex)).title);
            pageNaviPageNumber.setText(this.currentPage + " / " + ((NavPoint) tocEntries.get(newIndex)).bookPageCount);
            updateTitleColors();
            lastQuery = ((NavPoint) tocEntries.get(newIndex)).title;
        }
    }

	private void showPageAt2(int page) {
		// Before pagination, the page is a 1-based TOC index: page 3 selects entry 2 and the page
		// label reads "ready".
		if (tocEntries.size() != 0) {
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
		Locale ttsLocale = LocaleParser.parseLocale(bookInfo.language);
		boolean readInParen = PreferenceStore.getTtsReadTextInParen(context);
		float pitch = PreferenceStore.getTtsPitch(context);
		float speechRate = PreferenceStore.getTtsRate(context);
		TtsSettings helper = new TtsSettings(ttsLocale, readInParen, pitch, speechRate);
		return helper;
	}

	/**
	 * The media tasks are posted with handlerToken, so releaseTts removes them if they have not
	 * run.
	 */
	@Override
	void lockOrientation() {
		super.lockOrientation();
		uiHandler.postDelayedWithToken(new DisableMediaTask(this), handlerToken, 30l);
	}

	@Override
	void unlockOrientation() {
		super.unlockOrientation();
		uiHandler.postDelayedWithToken(new EnableMediaTask(this), handlerToken, 30l);
	}

	@Override
	void onTtsReady() {
		// Passes the current page's position and visible bounds to the TTS highlight view
		ReflowWebView leftWebView = getCurrentWebView();
		PageInfo pageInfo = new PageInfo();
		pageInfo.pageSide = PageSide.SINGLE;
		pageInfo.pageIndex = leftWebView.pageState2.spineIndex;
		pageInfo.pageCount = leftWebView.getSpineTotalPage();
		// The bounds are converted into ttsHighlightView's coordinates, and the scroll offsets
		// give the visible part of the content.
		pageInfo.bounds = RectUtil.toRelativeRect(new Rect(0, 0, leftWebView.getWidth(), leftWebView.getHeight()), leftWebView, ttsHighlightView);
		pageInfo.offsetX = leftWebView.getScrollX();
		pageInfo.offsetY = leftWebView.getScrollY();
		ttsHighlightView.setPageInfoWithHandler(pageInfo);
	}
	
	@Override
	void showPanelOnLoad() {
		openToc(true);
	}
	
	@Override
	void onPaginationStart() {
	}
	
	@Override
	void onPaginationEnd() {
	}
	
	@Override
	int getSpreadStatus() {
		
		// A book of one spine and one page returns 1, because the first-page check comes first.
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
	
	/**
	 * A turn back from page 1 needs frontView ready; within a spine it is always possible.
	 */
	@Override
	boolean hasPreviousPage() {
		return (getCurrentWebView().getSpinePage() == 1 ? frontView.isPageReady: true);
	}
	
	/**
	 * A turn forward from the last page needs backView ready; within a spine it is always
	 * possible.
	 */
	@Override
	boolean hasNextPage() {
		int totalSpinePage = getCurrentWebView().getSpineTotalPage();
		return (getCurrentWebView().getSpinePage() == totalSpinePage ? backView.isPageReady : true);
	}

	@Override
	void checkBookmarkOnLoad() {
		pageWebView.active = false;

		if (bookStore.getCurrentSpine(bookInfo) > 0) {
			onPopupAction(1, "", false);
		}
	}
	
	@Override
	void onReaderReset() {
		// pause and release the media of the two web views that are not active
		if (activeWebViewIndex == 0) {
			centerWebView.mediaManager.stopAll();
			centerWebView.mediaManager.stopAudio();
			pageViewThree.mediaManager.stopAll();
			pageViewThree.mediaManager.stopAudio();
		} else if (activeWebViewIndex == 1) {
			leftWebView.mediaManager.stopAll();
			leftWebView.mediaManager.stopAudio();
			pageViewThree.mediaManager.stopAll();
			pageViewThree.mediaManager.stopAudio();
		} else if (activeWebViewIndex == 2) {
			leftWebView.mediaManager.stopAll();
			leftWebView.mediaManager.stopAudio();
			centerWebView.mediaManager.stopAll();
			centerWebView.mediaManager.stopAudio();
		}
	}
	
	@Override
	void postCurlRedraw() {
		if (AppConfig.curlEnabled == true) {
			if (curlView != null) {
				uiHandler.sendEmptyMessage(1001);
			}
		}
	}
	
	@Override
	boolean isTwoPageMode() {	
		// Page directions 2 and 3 count as two-page.
		if (bookInfo.pageDirection == 3 || bookInfo.pageDirection == 2) {
			return true;
		} else if (bookInfo.pageDirection == 1) {
			return false;

		}else {
			return false;
		}
	}
	
	@Override
	void captureSpreadBitmaps() {
		if (AppConfig.curlEnabled && (AppConfig2.syncEnabled == false || ReaderState.isNightMode == false)) {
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

			Bitmap bitmap = Bitmap.createBitmap(contentsLayout.getWidth(), contentsLayout.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bitmap);
			contentsLayout.draw(c); // 화면 캡쳐부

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
	
	/**
	 * Always 2, so getPageMode returns SINGLE and each new player gets a count of 2.
	 */
	@Override
	int getCurlPageCount() {
		return 2;
	}
	
	@Override
	boolean consumePendingTurn() {
		boolean flag = isDocumentReady;
		isDocumentReady = false;
		return flag;
	}
	
	@Override
	void postRefreshMessage() {
		uiHandler.sendEmptyMessage(1004);
	}
	
	@Override
	void onMemoMenuReady() {
		
	}
	
	@Override
	void onSearchMenuReady() {
		pauseMedia();
	}

	@Override
	public ArrayList getNavItems(NavItemType navType) {
		if (navType == NavItemType.TOC || navType == NavItemType.LANDMARK
				|| navType == NavItemType.PAGELIST
				|| navType == NavItemType.LOI) {
			int spinePageNumber = getCurrentWebView().getSpinePageNumber();
			if (getCurrentWebView().getBookTotalPage() < 1) {
				spinePageNumber = 0;
			}

			if (navType == NavItemType.TOC) {					
				ArrayList list = ReaderBridge.loadSearchResults(context, "1", searchItems, bookInfo, spinePageNumber);
				if (!((NavPoint)tocEntries.get(0)).completeYn.equals("Y")) {
					ReaderBridge.markSelectedPage(this.getCurrentWebView().bookFileName, searchItems, list);
				}
				return list;
			} else if (navType == NavItemType.LANDMARK) {
				ArrayList list = ReaderBridge.loadSearchResults(context, "2", bookmarkItems, bookInfo, spinePageNumber);
				if (!((NavPoint)tocEntries.get(0)).completeYn.equals("Y")) {
					ReaderBridge.markSelectedPage(this.getCurrentWebView().bookFileName, bookmarkItems, list);
				}
				return list;
			} else if (navType == NavItemType.PAGELIST) {
				ArrayList list = ReaderBridge.loadSearchResults(context, "3", annotationItems, bookInfo, spinePageNumber);
				if (!((NavPoint)tocEntries.get(0)).completeYn.equals("Y")) {
					ReaderBridge.markSelectedPage(this.getCurrentWebView().bookFileName, annotationItems, list);
				}
				return list;
			} else if (navType == NavItemType.LOI) {
				ArrayList list = ReaderBridge.loadSearchResults(context, "4", pendingItems, bookInfo, spinePageNumber);
				if (!((NavPoint)tocEntries.get(0)).completeYn.equals("Y")) {
					ReaderBridge.markSelectedPage(this.getCurrentWebView().bookFileName, pendingItems, list);
				}
				return list;
			}			
			
		} else if (navType == NavItemType.HIGHLIGHT) {
			return ReaderBridge.loadSearchResults(context, memoItems, bookInfo);
		} else if (navType == NavItemType.MEMO) {
			return ReaderBridge.loadPenItems(context, highlightItems, bookInfo);
		} else if (navType == NavItemType.BOOKMARK) {
			return ReaderBridge.loadBookmarks(context, noteItems, bookInfo);
		} else if (navType == NavItemType.IMAGE) {
			
			if (AppConfig.imageTableEnabled == true) {
				return ReaderBridge.loadTocItems(context, thumbnailCache, bookInfo);
			} else {
				return null;
			}
		} else if (navType == NavItemType.TABLE) {
			
			if (AppConfig.imageTableEnabled == true) {
				return ReaderBridge.loadTextItems(context, undoItems,  bookInfo);
			} else {
				return null;
			}
		}
		return null;
	}

	@Override
	public void onPlay() {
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
		getCurrentWebView().selectionCallback.onAction(1);
		getCurrentWebView().sendPageMessage(1);
	}
	
	public void jumpToSpine(int navSpine, int navPage, String navHref) {
 		// Goes to a spine and fragment; skipForward tells the next media re-sync to move forward.
 		skipForward = true;
		int spineIndex = getCurrentWebView().getSpineIndex();
		int spinePageNumber = getCurrentWebView().getSpinePage();

		chapterTitle = navHref;
		
		bookInfo.spineIndex = navSpine;
		bookInfo.page = 1;

		if ( spineIndex == bookInfo.spineIndex) {
			// target is in the current spine
			if ( chapterTitle.equals("")) {
				getCurrentWebView().flipToPage(1, spinePageNumber, "", true, 0); 
			} else {
				getCurrentWebView().flipToPage(1, spinePageNumber, chapterTitle, false, 0);
			}
		} else {
			if (chapterTitle.equals("")) {
				pageMode2 = 1;
			} else {
				pageMode2 = 3;
			}
			renderPages();
		}
	}
	
	@Override
	public void navigateTo(int location, String query) {
		leftWebView.highlightColor = location;
		centerWebView.highlightColor = location;	
		pageViewThree.highlightColor = location;	

		if(query.length() == 0) {
			getCurrentWebView().selectionCallback.onAction(1);
		} else {
			Intent resultIntent = new Intent();
			resultIntent.putExtra("intent_memo_popup_result", 2);
			resultIntent.putExtra("intent_new_memo_text", query);
			onActivityResult(1010, Activity.RESULT_OK, resultIntent);
		}
		getCurrentWebView().sendPageMessage(1);
	}

	@Override
	void onPopupAction(int action, String message, boolean optional) {
		if (action == 0) {
			closeReader(true, false, true);
		} else if (action == 1) {
			displayPageNumber.setText(message);
		} else if (action == 4) {
			hideMenus();

		} else if (action == 5) {
			toggleMenu2();
		} else if (action == 6) {
			onBookmarkClick();
						
		} else if (action == 7) {
			onMemoClick();
		} else if (action == 8) {
			setPendingIndex(Integer.parseInt(message));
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
			uiHandler.sendEmptyMessageDelayed(6, 20);
		}
	}

	@Override
	public void openBook(Activity activity, int requestCode, int position) {
		// position indexes undoItems and is used only when the image/table feature is enabled.
		if (AppConfig.imageTableEnabled) {
			Intent intent = ReaderBridge.createViewerIntent(context, position, undoItems, bookInfo);
			activity.startActivityForResult(intent, requestCode);
		}
	}

	@Override
	void disableHighlightOnOther(WebView webView) {
		
	}
	@Override
	void loadOnOtherView(WebView webView, String uri) {

	}
	@Override
	void loadOnOtherViewAt(WebView webView, String uri, int pageIndex) {

	}
	@Override
	void loadPairOnOtherView(WebView webView, String uri, String epub) {

	}
	
	@Override
	public void bindSeekBar(SeekBar seekBar) {
		tabletSeekBar = seekBar;
		
		if (bookInfo.pageDirection == 2 || bookInfo.pageDirection == 3) {
			tabletSeekBar.setRotation(180.0f);
		}
	
		tabletSeekBar.setOnSeekBarChangeListener(new ProgressSeekListener(this));
	}
	@Override
	public void setTextAlign(TextAlign type) {
		// ORIGINAL maps to 1, LEFT to 3 and JUSTIFY to 2; any other value keeps the current style.
		int style = bookInfo.textAlign;
		
		if (type == TextAlign.ORIGINAL) {
			style = 1;
		} else if (type == TextAlign.LEFT) {
			style = 3;
		} else if (type == TextAlign.JUSTIFY) {
			style = 2;
		}
		
		bookInfo.textAlign = style;
		applySetting(SettingKey.PARAGRAPH_ALIGN, style);
	}
	@Override
	public void setTheme(ThemeColor type) {
		// WHITE maps to 1, SEPIA to 3 and BLACK to 2; any other value keeps the saved background.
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
		// A negative or out-of-range index does nothing. A valid one is turned into an intent and
		// handled as request 100, as if the TOC activity had returned it.
		if (index < 0) {
			return;
		}
		
		if (type == NavItemType.TOC || type == NavItemType.LANDMARK
				|| type == NavItemType.PAGELIST
				|| type == NavItemType.LOI) {
			ArrayList list = null;
			
			if (type == NavItemType.TOC) {
				list = searchItems;
			} else if (type == NavItemType.LANDMARK) {
				list = bookmarkItems;
			} else if (type == NavItemType.PAGELIST) {
				list = annotationItems;
			} else if (type == NavItemType.LOI) {
				list = pendingItems;
			}
			
			if (index < list.size()) {
				Intent intent = ReaderBridge.createPageIntent(context, (TocEntry)list.get(index));
				
				if (intent != null) {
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
						// Image and table choices store last button 6 or 7, so onActivityResult
						// takes the page-based branch.
						PreferenceStore.setTocLastButtonClick(context, 6);
						this.onActivityResult(100, Activity.RESULT_OK, intent);
					}
				}
			} else {
				return;
			}				
		} else if (type == NavItemType.TABLE) {
			if (AppConfig.imageTableEnabled == true) {
				if (index < undoItems.size()) {
					Intent intent = ReaderBridge.createTocIntent(context, (ImageTableEntry) undoItems.get(index));
					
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
		// Turns on embedded mode and stores the host's render, config, theme, note and page-view
		// settings in the static holders.
		AppConfig2.syncEnabled = true;
		
		ReaderSession.setReaderInfo(renderSettings);
		ReaderSession.setPageSettings(readerConfig);
		ConfigHolder.setConfig(readerTheme);
		
		ContentListenerHolder.setListener(noteCallback);

		ReaderApi.applyThemeSettings(pageViewClasses);
		
		ReaderSession.setReaderConfig(displaySettings);				
	}

	@Override
	public void handle(ItemSelectListener itemSelectListener) {
		SyncRegistry.accountSyncer = itemSelectListener;
		
	}
	@Override
	public void handle(HighlightListener highlightListener) {
	}
	@Override
	public void handle(PageChangeListener pageChangeListener) {
	}
	@Override
	public void handle(TouchListener touchListener) {
		SyncRegistry.highlightSyncerAlt = touchListener;
		
	}
	@Override
	public void handle(SettingsListener settingsListener) {
		SyncRegistry.documentSyncer = settingsListener;		
	}
	@Override
	public void handle(SelectionListener selectionListener) {
		SyncRegistry.tocSyncerAlt = selectionListener;	
	}
	@Override
	public void handle(VisibilityListener visibilityListener) {
		SyncRegistry.noteSyncer = visibilityListener;
	}
	
	@Override
	public void handle(PageFilter pageFilter) {
		MessageHolder.setListener(pageFilter);
		
	}

	@Override
	public void handle(ZoomListener zoomListener) {
		SyncRegistry.connectionSyncer = zoomListener;	
	}
	
	@Override
	public void handle(ImageWriter imageWriter) {
		SyncRegistry.readingSyncer = imageWriter;	
	}
	
	@Override
	public void handle(SeekBarListener seekBarListener) {
		SyncRegistry.chapterSyncer = seekBarListener;
	}

	// ===== 명시적 Override =====

	@Override
	public void handle(ReaderController controller) {
		SyncRegistry.statusSyncer = controller;
	}

	@Override
	public void handle(DrawListener drawListener) {
		SyncRegistry.tocSyncer = drawListener;
	}

	@Override
	public void handle(ObserverRegistry observers) {
		SyncRegistry.syncTarget = observers;
	}

	@Override
	public void handle(LayoutListener layoutListener) {
		SyncRegistry.settingSyncer = layoutListener;
	}

	/**
	 * Runs after views attach: each view with a file is locked, laid out again and sent message
	 * 1009. The last setting kind then decides whether colours or font sizes are reapplied and
	 * whether autoScrollEnabled is set.
	 */
	@Override
	void onWebViewAttached(ReflowWebView view) {
		boolean hasLeftText = leftWebView.bookFilePath.length() > 0;
		boolean hasCenterText = centerWebView.bookFilePath.length() > 0;
		boolean hasRightText = pageViewThree.bookFilePath.length() > 0;

		if( hasLeftText != false ){
			leftWebView.isLocked = true;
			leftWebView.resetLayout();
			leftWebView.isDoublePageTurn = true;
			leftWebView.uiHandler.sendEmptyMessage(1009);
		}

		if( hasCenterText != false ){
			centerWebView.isLocked = true;
			centerWebView.resetLayout();
			centerWebView.isDoublePageTurn = true;
			centerWebView.uiHandler.sendEmptyMessage(1009);
		}

		if( hasRightText != false ){
			pageViewThree.isLocked = true;
			pageViewThree.resetLayout();
			pageViewThree.isDoublePageTurn = true;
			pageViewThree.uiHandler.sendEmptyMessage(1009);
		}

		if(pendingChangeType == SettingKey.THEME)
			applyThemeColors();
		else if(pendingChangeType == SettingKey.FONT_SIZE){
			leftWebView.applyFontSize();
			centerWebView.applyFontSize();
			pageViewThree.applyFontSize();
		}

		// The curl redraw comes one second later, once layout has settled.
		if( AppConfig.curlEnabled && curlView != null )
			uiHandler.sendEmptyMessageDelayed(1001, 1000);

		if( hasHighlights != false){
			leftWebView.refreshMediaOverlay();
			centerWebView.refreshMediaOverlay();
			pageViewThree.refreshMediaOverlay();
		}

		if( pendingChangeType == SettingKey.FONT_FAMILY || pendingChangeType == SettingKey.FONT_SIZE
					|| pendingChangeType == SettingKey.LINE_HEIGHT || pendingChangeType == SettingKey.PARAGRAPH_ALIGN ){
			autoScrollEnabled = true;
		}

		dismissDialogs();
	}

	/**
	 * Posted with handlerToken so releaseTts removes it.
	 */
	@Override
	void addTtsCallback(TtsText text) {
		TtsHighlightTask r = new TtsHighlightTask(this, text);
		uiHandler.postDelayedWithToken(r, handlerToken, 30);
	}

	/**
	 * The state, pitch and rate are read now and applied by a task 30 ms later.
	 */
	@Override
	void setTtsHelper(TtsSettings settings) {
		PlaybackState state = settings.getState();
		float pitch = settings.getPitch();
		float rate = settings.getRate();

		MediaStateUpdateTask r = new MediaStateUpdateTask(this, state, pitch, rate);
		uiHandler.postDelayedWithToken(r, handlerToken, 30);
	}

	@Override
	void navigateToAnchor(AnchorNode anchor, int flags) {
		isPendingLoad = false;

		CfiParser cp = new CfiParser();
		boolean isCfi = cp.isCfiUrl(anchor.href);
		if(isCfi == true){
			handle(anchor);
		}else if( (anchor.href.indexOf("http://") < 0 && anchor.href.indexOf("https://") < 0) && anchor.href.indexOf("mailto:") < 0 && anchor.href.indexOf("tel:") < 0){
			if(anchor.href.indexOf("itms-books://") >= 0){
				Alerts.showConfirm(context,
						R.string.msg_exit_from_reader,
						R.string.msg_external_link_open_outside_of_reader,
						R.string.label_open,
						new OpenStoreLinkClickListener(this, anchor),
						R.string.label_cancel);
			}
			else if(anchor.href.indexOf(".pdf") >= 0){
				String epubFilePath = FileUtil.resolveSdcardPath(this.context, anchor.href, this.getCurrentWebView().getSpineOpfDir());
				if(epubFilePath.equals("") == false){
					Alerts.showConfirm(context,
							R.string.msg_exit_from_reader,
							R.string.msg_external_link_open_outside_of_reader,
							R.string.label_open,
							new OpenPdfLinkListener(this, epubFilePath),
							R.string.label_cancel);
				}
			}
			else if(anchor.href.indexOf("file://") >= 0){
				String fName = anchor.href;
				String opfDir = this.getCurrentWebView().getSpineOpfDir();

				fName = ReaderUtil.relativePathAfter(fName, opfDir);
				if(fName.equals("") == false){
					String epubTocItemId = ReaderUtil.stripFragment(fName);
					String idString = ReaderUtil.extractFragment(fName);

					int spinePosition = bookStore.getSpineIndex(this.getCurrentWebView().getSpineSettings(), epubTocItemId);

					// noteref links open in a footnote popup; other file links go through
					// showFootnote.
					if(anchor.epubType.equals("noteref")){
						showNoteReference(anchor, epubTocItemId, idString);
					}else{
						showFootnote(spinePosition, anchor.href, epubTocItemId, idString);
					}
				}
			}
		}else{
			Alerts.showConfirm(context,
					R.string.msg_exit_from_reader,
					R.string.msg_external_link_open_outside_of_reader,
					R.string.label_open,
					new OpenLinkClickListener(this, anchor),
					R.string.label_cancel);
		}
	}

	/**
	 * Null text stops TTS. For the spine in view, the visible rect is passed in content
	 * coordinates; for example, scroll (1200, 0) in a 600 by 900 view gives 1200, 0, 1800, 900.
	 */
	@Override
	void setVoiceText(SpineItem item, String epubTocItemId){
		if(epubTocItemId == null){
			requestTtsStop();
		}else {
			ReflowWebView v = this.getCurrentWebView();
			int spine_destination = item.spineIndex;
			int page_destination = v.pageState2.epubFormat;
			Rect preCached = null;

			if(item.spineIndex == v.pageState2.spineIndex){
				preCached = new Rect();

				float f1 = v.getScrollX();
				float f2 = v.getScrollY();
				float f3 = f1 + v.getWidth();
				float f4 = f2 + v.getHeight();

				RectF rf = new RectF(f1, f2, f3, f4);
				rf.round(preCached);
			}

			speak(spine_destination, page_destination, preCached, epubTocItemId);
		}
	}

	/**
	 * Only reports from the current view count. It updates the page, seek position and labels,
	 * runs applyNavigationMode with the source id and then the history labels, and stops early
	 * when no spine is loaded.
	 */
	@Override
	void onPageSpanChanged(BookInfo info, int WebViewId, int sourceId) {
		boolean is_current_view = (WebViewId == activeWebViewIndex);
		if(is_current_view == false)
			return;
		onPageChanged(info.page);

		int spineLen = getCurrentWebView().getSpineSize();
		if(spineLen != 0){
			hideDictPanel(false);
			seekToProgress(info.page);
			showReflowView();
			if(getCurrentWebView().annotationItems.size() > 0){
				setPendingIndex(WebViewId);
			}
			if(getCurrentWebView().isPageReady == true && paginationFinished == true){
				paginationFinished = false;
				showToolbars(true);
			}
			getCurrentWebView().makeBookmarkRange(1, ReflowWebView.LAYOUT_SPREAD);

			// pageIndex moves 0 to 1 to 2 and stays at 2. pendingSettings is released on the
			// second load only.
			if(pageIndex == 0){
				pageIndex = 1;
			}else if(pageIndex == 1){
				pageIndex = 2;
				pendingSettings = null;
			}
			
			applyNavigationMode(sourceId);
			updatePageNavigation(true);
		}
		else{
			return;
		}
				
		// Source 1 preloads the previous spine, 2 the next, and 0 both; nothing is preloaded while
		// isLoading is set.
		if(isLoading != true){	
			rotateViewRoles();
			if(sourceId == 1 || sourceId == 0)
				preloadPreviousSpine(info);
			if(sourceId == 2 || sourceId == 0)
				preloadNextSpine(info);
			showTocPosition(info);
		}

		if(sourceId == 1 || sourceId == 2){
		}else if(AppConfig2.syncEnabled == true && ReaderState.isNightMode == true){
		}
	}

	@Override
	public void navigateToHref(String memoText){
		// Non-empty memo text is saved to the pen ReaderState2.opfDir through result 3.
		if( memoText.length() != 0 ){

			Intent intent = new Intent();
			intent.putExtra("intent_memo_popup_result", 3);
			intent.putExtra("intent_pen_pk", ReaderState2.opfDir);
			intent.putExtra("intent_new_memo_text", memoText);

			onActivityResult(1010, Activity.RESULT_OK, intent);

			getCurrentWebView().sendPageMessage(1);
		}	
	}
	
	@Override
	public void setLabel(String text, int start){
		
		// Blank text is ignored. Otherwise old hits are dropped, a start below 1 means no limit,
		// and message 4 starts the search.
		if(text.trim().length() != 0){
			clearAnnotations();

			if(start < 1)
				maxSearchResults = Integer.MAX_VALUE;
			else
				maxSearchResults = start;
			
			Message msg = uiHandler.obtainMessage(4);
			msg.obj = text;				
			uiHandler.sendMessage(msg);
		}
	}
	
	@Override
	void loadChapterAt(String type, String fileUri, int mediaIndex) {
		if(type.equals("img") || type.equals("image")){
			if(AppConfig2.syncEnabled == true && ReaderState.isNightMode == true && SyncRegistry.readingSyncer != null){
				String fileName = "";
				byte[] buffer = null;
				
				// data: URIs are decoded from the Base64 text after the first comma and written
				// with an empty file name.
				boolean inline = (fileUri.startsWith("data:image/") == true);
				if(inline == false){
					// Callback sources ask the host resource provider first and read the internal
					// file when it returns null; default sources read the DRM package entry.
					if(AppConfig2.resourceLoader != ResourceLoader.DEFAULT){
						//전용 콜백의 이미지 추출
						if(AppConfig2.syncEnabled == true && ReaderState.isNightMode == true && SyncRegistry.bookSyncer != null){
							File file = new File(fileUri);
							String bookId = bookInfo.bookId;
							String name = file.getName();
							
							buffer = SyncRegistry.bookSyncer.readResourceInDir(bookId, name);
						}
						
						if(buffer == null){
							buffer = FileUtil.readInternalBytes(fileUri);
						}
					}else{
						String entryPath = FileUtil.resolveSdcardPath(context, fileUri, bookInfo.filePath);
						entryPath = entryPath.replace(bookInfo.filePath + "/", "");
						entryPath = entryPath.replace("%20", " ");
						
						buffer = FileUtil.readDrmFileBytes(bookInfo.filePath, entryPath, bookInfo.epubFileName, bookInfo.drmId, bookInfo.drmVersion, context);
					}
				}else{
					//인라인 타입의 이미지 추출
					String encodeImageStr = fileUri.substring(fileUri.indexOf(',') + 1);
					buffer = Base64.decode(encodeImageStr, Base64.DEFAULT);
				}
				
				if(buffer != null){
					if(inline == false)
						fileName = FileUtil.stripDummyDirPrefix(fileUri).replace("//", "/");
					
					boolean isContinue = SyncRegistry.readingSyncer.writeImage(fileName, buffer);
					if(isContinue == false){
						openImagePopup(fileUri, mediaIndex);
					}
				}
			}else{
				openImagePopup(fileUri, mediaIndex);
			}
		}else if(type.equals("audio")){
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(FileUtil.parseUri(fileUri), "audio/*");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}else if(type.equals("video")){
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(FileUtil.parseUri(fileUri), "video/*");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		
		hideMenus();
	}
	
	@Override
	void onLinkOpened(String key, String value, String searchText) {

		// The popup gets a copy of the spine settings whose language follows the HTML, or English
		// when unknown.
		BookInfo info = ReaderUtil.cloneBookInfo(this.getCurrentWebView().getSpineSettings());

		//뷰 폰트에 기반하지 않고 언어로 설정한다.
		FontLangType langType = FontLangType.fromCode(this.getCurrentWebView().getLanguageInHtml());
		if(langType == FontLangType.UNKNOWN){
			langType = FontLangType.EN;
		}
		
		FontLangType viewFontType = FontLangType.fromCode(info.language);
		if(langType != viewFontType){
			info.language = langType.code;
		}
		
		Intent intent = new Intent(context, EPubViewerPopup.class);
		intent.putExtra("intent_now_settings", info);
		intent.putExtra("intent_opf_dir", this.getCurrentWebView().getSpineOpfDir());
		intent.putExtra("intent_origin_path", key);
		intent.putExtra("intent_head", value);
		intent.putExtra("intent_table", searchText);
		startActivity(intent);
		overridePendingTransition(0, 0);
	}
	
	@Override
	public void onBookLoaded(ArrayList bookmark, ArrayList highlight, ArrayList memo, String afterGoTo) {
		
		if(bookmark != null){
			ReaderBridge.syncBookmarks(context, bookInfo, bookmark);
		}
		
		if(highlight != null){
			ReaderBridge.syncHighlights(context, bookInfo, highlight);
		}
		
		if(memo != null){
			ReaderBridge.syncNotes(context, bookInfo, memo);
		}
		
		if(afterGoTo != null && afterGoTo.length() > 0){
			ReaderGlobals.sharedReaderData = AnnotationCodec.parseAnnotationRecord(AnnotationCodec.noteKind, afterGoTo);
			// A record with spineIndex -1 leaves bookInfo unchanged, and no message is sent.
			if(ReaderGlobals.sharedReaderData.spineIndex != -1){
				bookInfo.page = -99;
				bookInfo.spineIndex = ReaderGlobals.sharedReaderData.spineIndex;
				bookInfo.anchorNodeId = ReaderGlobals.sharedReaderData.startPath;
				bookInfo.anchorOffsetValue = ReaderGlobals.sharedReaderData.startOffset;
				bookInfo.focusNodeId = ReaderGlobals.sharedReaderData.endPath;
				bookInfo.focusOffsetValue = ReaderGlobals.sharedReaderData.endOffset;
				bookInfo.col3 = ReaderGlobals.sharedReaderData.anchor;
				ReaderGlobals.sharedReaderData.reset();
				
				Message msg = uiHandler.obtainMessage(1);
				msg.arg1 = 0;	//분기조건
				uiHandler.sendMessage(msg);
			}
		}else{
			getCurrentWebView().reloadAnnotations();
			getCurrentWebView().redrawAnnotations();
			uiHandler.sendEmptyMessageDelayed(10004, 700);
		}
	}

	/**
	 * Stores the choice and passes it to the player when one exists.
	 */
	@Override
	public void setAutoHide(boolean visible) {
		highlightEnabled = visible;
		setMediaPlaying(highlightEnabled);
	}

	/**
	 * Clears the selection, and a non-empty calledFrom is opened through showFootnote relative to
	 * the OPF folder.
	 */
	@Override
	void onSettingChangedAt(boolean isTouchPoly, int spineIndex, String calledFrom) {
		getCurrentWebView().clearSelection();
	
		if(initialized == true || isTouchPoly == true){
			getCurrentWebView().dragMode = false;
		}
		
		if(initialized == false){
			hideMenus();
		}
		
		if(calledFrom.length() > 0){
			String fName = ReaderUtil.relativePathAfter(calledFrom, this.getCurrentWebView().getSpineOpfDir());
			
			if(fName.equals("") == false){
				String epubTocItemId = ReaderUtil.stripFragment(fName);
				String idString = ReaderUtil.extractFragment(fName);
				int spinePosition = bookStore.getSpineIndex(this.getCurrentWebView().getSpineSettings(), epubTocItemId);
				showFootnote(spinePosition, calledFrom, epubTocItemId, idString);
			}
		}
	}

	@Override
	boolean handleNavigation(int overlayType, int clickType, int refId, String arg3) {
		return false;
	}
	
	/**
	 * SINGLE stores config 2, DUAL config 3 only in landscape, SCROLL config 4 except for format
	 * 3; every path returns false.
	 */
	@Override
	public boolean supportsPageMode(PageMode mode) {
		if(mode == PageMode.SINGLE){
			PreferenceStore.setPageConfig(context, 2);
			applySetting(SettingKey.PAGE_VIEW_MODE, 2);
		} else if(mode == PageMode.DUAL){
			if(bookInfo.screenOrientation == 2){
				PreferenceStore.setPageConfig(context, 3);
				applySetting(SettingKey.PAGE_VIEW_MODE, 3);
			}else{
				Alerts.showToast(context, R.string.msg_double_page_mode_not_applied_in_portrait_device_mode);
			}
		} else if(mode == PageMode.SCROLL){
			if(bookInfo.epubFormat == 3){
				Alerts.showToast(context, R.string.msg_do_not_support_scroll_feature_for_vertial_RTL_books);
			}else{
				PreferenceStore.setPageConfig(context, 4);
				applySetting(SettingKey.PAGE_VIEW_MODE, 4);
			}
		}
		
		return false;
	}
	
	/**
	 * Only the EPUB callback source opens the host file through the data provider; on success the
	 * host provider and writer are stored and true is returned.
	 */
	@Override
	public boolean handleTouch(FileSource fileSource, ResourceProvider resourceProvider, ResourceWriter resourceWriter) {
		if(AppConfig2.resourceLoader == ResourceLoader.EPUB_CALLBACK){
			epubCallbackRequest = new FileStream(fileSource);
			
			//콜백객체를 연결한다.
			boolean hasCallbackFile = InternalEPubDataProvider.getInstance().openEpub(epubCallbackRequest);
			if(hasCallbackFile == false){
				return false;
			}else{
				SyncRegistry.bookSyncer = resourceProvider;
				SyncRegistry.progressSyncer = resourceWriter;
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * A reflowFlag view only shows a toast and returns false; otherwise the setting is applied by
	 * a task 20 ms later.
	 */
	@Override
	boolean applySetting(SettingKey type, int value){
		if(getCurrentWebView().reflowFlag == true){
			Alerts.showToast(context, R.string.msg_highlight_memo_bookmark_can_use_after_mathml_optimization);
			return false;
		}else{
			uiHandler.postDelayed(new SettingApplyTask(this, type, value), 20);
			return true;
		}
	}
	
	/**
	 * These hooks map base-class events to media playback: start, stop, next fragment and
	 * remembering the glossary index.
	 */
	@Override
	void onRefresh() {
		this.startMediaPlayback();
	}
	
	@Override
	void onBeforeRelayout() {
		this.stopMediaPlayback();
	}
	
	@Override
	void onAfterRelayout() {
		this.resumeMedia();
	}
	
	@Override
	void onTouchReleased() {
		this.saveMediaState();
	}
	
	/**
	 * Marks playback stopped without stopping the player, restores the icons, updates the menu and
	 * host, and sends 99995 to every view.
	 */
	public void resetPlaybackUi(){
		if(hasHighlights && mediaController != null){
			mediaActive = false;
			optionIcon.setImageResource(R.drawable.top_menu_option_icon);
			searchIcon.setImageResource(R.drawable.top_menu_search_icon);
			playbackState = PlaybackState.STOPPED;
			
			if(menuPopup != null && menuPopup.isShowing()){
				menuPopup.updateForState(playbackState);
			}
			
			if(AppConfig2.syncEnabled == true && SyncRegistry.documentSyncer != null){
				updatePlaybackState(playbackState);
			}
			
			leftWebView.uiHandler.sendEmptyMessage(99995);
			centerWebView.uiHandler.sendEmptyMessage(99995);
			pageViewThree.uiHandler.sendEmptyMessage(99995);
		}
	}
	
	public void clearPendingSelection(){
		forceIndex = false;
		forcedIndex = -1;
	}
	
	public void clearPendingNavigation(){
		forceIndex = false;
		forcedIndex = -1;
	}
	
	/**
	 * While playing, moves the player to the next fragment.
	 */
	@Override
	void onOrientationChanged() {
		if(hasHighlights && mediaActive){
			mediaController.playNext();
		}
	}
	
	@Override
	boolean isDoubleSpread() {
		return mediaActive;
	}
	
	public Activity getActivity(){
		return this;
	}
	
	@Override
	ReflowWebView getCurrentLeftView() {
		return getCurrentWebView();
	}
	
	@Override
	public void showMenu() {
		pauseMedia();
	}

	/**
	 * A reflowFlag view shows a toast; otherwise pending highlights are flushed and message 10004
	 * follows.
	 */
	void onRefreshRequested() {
		if(getCurrentWebView().reflowFlag == true){
			Alerts.showToast(context, R.string.msg_highlight_memo_bookmark_can_use_after_mathml_optimization);
		}else{
			getCurrentWebView().flushPendingHighlights();
			uiHandler.sendEmptyMessage(10004);
		}
	}
	
	/**
	 * Creates the selection callback before passing the colour index, then sends page message 1.
	 */
	@Override
	public void onPageScrolled(int index) {
		getCurrentWebView().createSelectionCallback();
		getCurrentWebView().annotationHandler.onColorSelected(index);
		getCurrentWebView().sendPageMessage(1);
	}
	
	@Override
	void releaseWebView(WebView view) {
	}

	@Override
	void releasePageView(ReflowWebView view) {

		// Sends 1006 once, after the current view is released following a font, line or paragraph
		// change.
		if(view == this.getCurrentWebView() && autoScrollEnabled == true &&
				(pendingChangeType == SettingKey.FONT_FAMILY || pendingChangeType == SettingKey.FONT_SIZE ||
						pendingChangeType == SettingKey.LINE_HEIGHT || pendingChangeType == SettingKey.PARAGRAPH_ALIGN)){
			autoScrollEnabled = false;
			uiHandler.sendEmptyMessage(1006);
		}
	}

	@Override
	void removeTtsCallback(TtsText text) {
		ttsHighlightView.scheduleRedraw();
	}

	/**
	 * Removes the layer with this id from the two views that are not current.
	 */
	@Override
	void onTextQuery(String text) {
		if(activeWebViewIndex == 0){
			centerWebView.highlightManager.removeLayerById(text);
			pageViewThree.highlightManager.removeLayerById(text);
		}else if(activeWebViewIndex == 1){
			pageViewThree.highlightManager.removeLayerById(text);
			leftWebView.highlightManager.removeLayerById(text);
		}else if(activeWebViewIndex == 2){
			leftWebView.highlightManager.removeLayerById(text);
			centerWebView.highlightManager.removeLayerById(text);
		}
	}

    /**
     * Message 99997 to the current view, carrying the text and the delay in arg1.
     */
    public void sendWebMessage(String message, int delay) {
        Message msg = getCurrentWebView().uiHandler.obtainMessage(99997);
        msg.obj = message;
        msg.arg1 = delay;
        getCurrentWebView().uiHandler.sendMessage(msg);
    }

    @Override
    public void setSeekEnabled(boolean forward) {
        setOrientationLock(forward);
    }

    /**
     * Removes the annotation ReaderState2.opfDir through memo result 4, then sends page message 1.
     */
    @Override
    public void onPageReset() {
        Intent intent = new Intent();
        intent.putExtra("intent_memo_popup_result", 4);
        intent.putExtra("intent_pen_pk", ReaderState2.opfDir);
        onActivityResult(1010, -1, intent);
        getCurrentWebView().sendPageMessage(1);
    }

    @Override
    public void onSeekProgress(int value) {
        seekToProgress(value);
    }

    @Override
    public void onPageViewHidden(ReflowWebView webView) {
        uiHandler.sendEmptyMessageDelayed(10003, 10L);
    }

    /**
     * Resolves the path under the OPF folder and checks whether historyStack holds an
     * EncryptionInfo with the same path.
     */
    @Override
    boolean canOpenUrl(String relativePath) {
        int i = 0;
        boolean result = false;
        String fullPath = getCurrentWebView().getSpineOpfDir() + "/" + FileUtil.resolveSdcardPath(context, relativePath, getCurrentWebView().getSpineOpfDir()).replace(getCurrentWebView().getSpineOpfDir() + "/", "");

        while (i < historyStack.size()) {
            if (fullPath.equals(((EncryptionInfo) historyStack.get(i)).path)) {
                result = true;
                break;
            }
            i++;
        }

        return result;
    }

    @Override
    public void previousPage() {
        resumeMedia();
    }

    @Override
    public void selectIndex(int value) {
        onPageScrolled(value);
    }

    /**
     * Enables highlights, loads CSS in all three views with index loadedSpineCount - 1, then moves
     * the counter on. Immersive mode is set only while the menus are hidden.
     */
    @Override
    void onPageViewShown(ReflowWebView webView) {
        isDocumentReady = true;
        leftWebView.isHighlightEnabled = true;
        centerWebView.isHighlightEnabled = true;
        pageViewThree.isHighlightEnabled = true;
        leftWebView.loadCss(loadedSpineCount - 1);
        centerWebView.loadCss(loadedSpineCount - 1);
        pageViewThree.loadCss(loadedSpineCount - 1);
        loadedSpineCount++;
        applyLayoutWidths(getPageMargin(), immersiveBottomMargin, null,
            bottomBar3, bottomBar4, immersiveRightMargin3,
            extraBar, null);

        if (!brightnessLocked) {
            DeviceUtils.setImmersiveMode(getWindow(), true);
        }
    }

    /**
     * Empty text sends message 99998 to all three views; other text goes only to the current view.
     */
    public void sendMessageToAllViews(String message) {
        if (message.equals("")) {
            Message msg1 = leftWebView.uiHandler.obtainMessage(99998);
            Message msg2 = centerWebView.uiHandler.obtainMessage(99998);
            Message msg3 = pageViewThree.uiHandler.obtainMessage(99998);
            msg1.obj = message;
            msg2.obj = message;
            msg3.obj = message;
            leftWebView.uiHandler.sendMessage(msg1);
            centerWebView.uiHandler.sendMessage(msg2);
            pageViewThree.uiHandler.sendMessage(msg3);
        } else {
            Message msg = getCurrentWebView().uiHandler.obtainMessage(99998);
            msg.obj = message;
            getCurrentWebView().uiHandler.sendMessage(msg);
        }
    }

    /**
     * Returns the fallback of the first reference whose href matches, or empty text.
     */
    @Override
    String getDisplayText(String anchorKey) {
        String result = "";

        if (anchorMap != null) {
            int count = anchorMap.size();
            int i = 0;

            while (i < count) {
                if (((Reference) anchorMap.get(i)).href.equals(anchorKey)) {
                    result = ((Reference) anchorMap.get(i)).fallback;
                    break;
                }
                i++;
            }
        }

        return result;
    }

    @Override
    public void hide() {
        startMediaPlayback();
    }

    /**
     * Turns search hit index into a position intent. A hit at page 0 of a spine above 0 sends page
     * 0, so no label shows; otherwise the book page is page + distancePage.
     */
    @Override
    public void setPage(int index) {
        if (index >= 0 && index < bookmarks.size()) {
            SearchResult item = (SearchResult) bookmarks.get(index);
            Intent intent = new Intent();
            intent.putExtra("intent_now_spine_index", item.spineIndex);
            intent.putExtra("intent_anchornode_id", item.startNodeId);
            intent.putExtra("intent_anchoroffset_value", item.startOffset);
            intent.putExtra("intent_focusnode_id", item.endNodeId);
            intent.putExtra("intent_focusoffset_value", item.endOffset);
            if (item.spineIndex > 0 && item.page == 0) {
                intent.putExtra("intent_now_page", 0);
            } else {
                int offset = item.distancePage;
                intent.putExtra("intent_now_page", item.page + offset);
            }

            handleIntentResult(intent);
        }
    }

    @Override
    boolean isPageViewActive(ReflowWebView webView) {
        return false;
    }

    /**
     * Backward turn. On the first page of the book it only shows the toast once. On page 1 of
     * another spine it needs frontView ready, otherwise it starts PageReadyThread once and returns
     * false.
     */
    @Override
    boolean canFlipPage(boolean touched) {
        boolean moved = false;
        getCurrentWebView().getSpineSize();
        getCurrentWebView().getSpineTotalPage();
        int spineIndex = getCurrentWebView().getSpineIndex();
        int spinePage = getCurrentWebView().getSpinePage();
        if (spineIndex == 0 && spinePage == 1) {
            if (!firstPageToastShown) {
                Alerts.showToast(context, R.string.msg_page_first);
                firstPageToastShown = true;
                getCurrentWebView().applyScrollMode(1, 0);
            }
        } else {
            firstPageToastShown = false;
            if (spinePage == 1) {
                if (!frontView.isPageReady) {
                    if (!isLoadingPage) {
                        isLoadingPage = true;
                        firstPageAsync = true;
                        if (ReaderFlags.enabled) {
                            autoTurnEnabled = true;
                        }

                        isTouched = touched;
                        showDefaultDialog("");
                        PageReadyThread readyThread = new PageReadyThread(this);
                        readyThread.setDaemon(true);
                        readyThread.start();
                    }

                    return moved;
                }

                // Rotate which of the three page views is the current one
                if (activeWebViewIndex == 0) {
                    activeWebViewIndex = 2;
                } else if (activeWebViewIndex == 1) {
                    activeWebViewIndex = 0;
                } else if (activeWebViewIndex == 2) {
                    activeWebViewIndex = 1;
                }

                // After rotating, the new view reloads annotations, stops its media and is
                // restored as the previous spine.
                getCurrentWebView().reloadAnnotations();
                getCurrentWebView().mediaManager.stopAll();
                getCurrentWebView().mediaManager.stopAudio();
                restorePageState(1, spinePage);
            } else {
                int pageIndex = getCurrentWebView().pageState2.page;
                getCurrentWebView().displayMode = 1;
                getCurrentWebView().pageState2.page--;
                // The page is decremented before computeScrollDelta, which gets the new and old
                // page. Message 10001 carries arg1 2 and the old page.
                int scrollDelta = getCurrentWebView().computeScrollDelta(getCurrentWebView().pageState2.page, pageIndex, "", true, 0);
                getCurrentWebView().reloadAnnotations();
                getCurrentWebView().scrollByDelta(scrollDelta);
                getCurrentWebView().mediaManager.stopAll();
                getCurrentWebView().mediaManager.stopAudio();
                Message msg = uiHandler.obtainMessage(10001);
                msg.arg1 = 2;
                msg.arg2 = spinePage;
                uiHandler.sendMessage(msg);
            }

            moved = true;
        }

        return moved;
    }

    @Override
    public void nextPage() {
        stopMediaPlayback();
    }

    @Override
    public void setFontIndex(int index) {
        // An index equal to or above the font count does nothing. -1 resets to the default font,
        // and other indexes apply that custom font.
        if (index < ReaderSession.getPageSettings().fonts.pageList.size()) {
            if (index == -1) {
                resetFontFamily();
            } else {
                applyCustomFont(index, ((FontInfo) ReaderSession.getPageSettings().fonts.pageList.get(index)).name,
                    ((FontInfo) ReaderSession.getPageSettings().fonts.pageList.get(index)).file,
                    ((FontInfo) ReaderSession.getPageSettings().fonts.pageList.get(index)).path,
                    ((FontInfo) ReaderSession.getPageSettings().fonts.pageList.get(index)).format,
                    ((FontInfo) ReaderSession.getPageSettings().fonts.pageList.get(index)).language);
            }
        }
    }

    @Override
    boolean isPageViewReady(ReflowWebView webView) {
        return false;
    }

    /**
     * Forward turn. On the last page of the book it shows the toast once and stops media. On the
     * last page of another spine it needs backView ready, otherwise it starts PageReadyThread once
     * and returns false.
     */
    @Override
    boolean canShowPanel(boolean touched) {
        boolean moved = false;
        int spineSize = getCurrentWebView().getSpineSize();
        int spineTotalPage = getCurrentWebView().getSpineTotalPage();
        int spineIndex = getCurrentWebView().getSpineIndex();
        int spinePage = getCurrentWebView().getSpinePage();
        if (spineIndex == spineSize - 1 && spinePage == spineTotalPage) {
            if (!bookmarkVisible) {
                Alerts.showToast(context, R.string.msg_page_last);
                bookmarkVisible = true;
                getCurrentWebView().applyScrollMode(2, 0);
            }

            if (hasHighlights && mediaActive) {
                mediaController.stop(true);
            }
        } else {
            bookmarkVisible = false;
            if (spinePage == spineTotalPage) {
                if (!backView.isPageReady) {
                    if (!isLoadingPage) {
                        isLoadingPage = true;
                        lastPageAsync = true;
                        if (ReaderFlags.enabled) {
                            autoTurnEnabled = true;
                        }

                        isTouched = touched;
                        showDefaultDialog("");
                        PageReadyThread readyThread = new PageReadyThread(this);
                        readyThread.setDaemon(true);
                        readyThread.start();
                    }

                    return moved;
                }

                // Rotate which of the three page views is the current one
                if (activeWebViewIndex == 0) {
                    activeWebViewIndex = 1;
                } else if (activeWebViewIndex == 1) {
                    activeWebViewIndex = 2;
                } else if (activeWebViewIndex == 2) {
                    activeWebViewIndex = 0;
                }

                getCurrentWebView().reloadAnnotations();
                getCurrentWebView().mediaManager.stopAll();
                getCurrentWebView().mediaManager.stopAudio();
                restorePageStateWithTotal(1, spineIndex, spinePage);
            } else {
                int pageIndex = getCurrentWebView().pageState2.page;
                getCurrentWebView().displayMode = 1;
                getCurrentWebView().pageState2.page++;
                // The page is incremented before computeScrollDelta. Message 10002 carries arg1 2
                // and "spine;page" of the old position.
                int scrollDelta = getCurrentWebView().computeScrollDelta(getCurrentWebView().pageState2.page, pageIndex, "", true, 0);
                getCurrentWebView().reloadAnnotations();
                getCurrentWebView().scrollByDelta(scrollDelta);
                getCurrentWebView().mediaManager.stopAll();
                getCurrentWebView().mediaManager.stopAudio();
                Message msg = uiHandler.obtainMessage(10002);
                msg.arg1 = 2;
                msg.obj = spineIndex + ";" + spinePage;
                uiHandler.sendMessage(msg);
            }

            moved = true;
        }

        return moved;
    }

    @Override
    public void refreshNavigation() {
        onPageReset();
    }

    @Override
    public void setPageMargin(int margin) {
        // Sets the font size index when it is in range and different; other values do nothing.
        if (margin >= 0 && margin < AppConfig2.fontSizes.length) {
            if (bookInfo.fontSize != margin) {
                bookInfo.fontSize = margin;
                applySetting(SettingKey.FONT_SIZE, margin);
            }
        }
    }

    @Override
    void onOverlayChanged(boolean enabled) {
        highlightEnabled = enabled;
        setMediaPlaying(highlightEnabled);
    }

    @Override
    public void toggleMenu() {
        saveMediaState();
    }

    @Override
    public void setLineSpacing(int spacing) {
        // The value also goes to the global read by getLineSpacing.
        ReaderGlobals.mIndex = spacing;
        bookInfo.lineHeight = spacing;
        applySetting(SettingKey.LINE_HEIGHT, spacing);
    }

    @Override
    void onSettingsChanged(boolean execute) {
        // Runs the spine refresh 550 ms later.
        uiHandler.postDelayed(new SpineRefreshTask(this, execute), 550L);
    }

    @Override
    public void onPausePlayback() {
        getCurrentWebView().flushPendingHighlights();
    }

    @Override
    public void selectPage(int index) {
        // Saves the item's deletion through ReaderBridge, removes it from the list and prunes the
        // views; out-of-range indexes do nothing.
        if (index >= 0 && index < memoItems.size()) {
            ReaderBridge.savePen(this.context, (AnnotationRecord) this.memoItems.get(index));
            this.memoItems.remove(index);
            resetWebViews();
        }
    }

    @Override
    public void showControls() {
        // Marks the click flag and clears the pending TOC jump before the back jump.
        isLoadingPage2 = true;
        isPendingLoad = false;
        showPreviousSearch();
    }

    @Override
    public void selectChapter(int index) {
        if (index >= 0 && index < highlightItems.size()) {
            ReaderBridge.saveHighlight(this.context, (AnnotationRecord) this.highlightItems.get(index));
            this.highlightItems.remove(index);
            resetWebViews();
        }
    }

    @Override
    public void hideControls() {
        isLoadingPage2 = true;
        isPendingLoad = false;
        showNextSearch();
    }

    @Override
    public void selectImage(int index) {
        // Deletes the bookmark, removes it from the list and prunes the views.
        if (index >= 0 && index < noteItems.size()) {
            ReaderBridge.deleteBookmark(this.context, (BookmarkItem) this.noteItems.get(index));
            noteItems.remove(index);
            resetWebViews();
        }
    }

    @Override
    public Bitmap getThumbnail(int index) {
        return null;
    }

    @Override
    public void onPrevious() {
        startPagination(2);
    }

    @Override
    public Bitmap getPageImage(int index) {
        // Returns null unless page images are enabled; otherwise renders a 200-pixel bitmap from
        // thumbnailCache.
        return !AppConfig.pageImageEnabled ? null : ReaderBridge.renderPageBitmap(this.context, index, this.thumbnailCache, bookInfo, 200);
    }

    @Override
    public void onNext() {
        checkBookmarkOnLoad();
    }

    @Override
    public void onReady() {
        // Stops a running search with the marker that captureApertureAnimation reports as stopped.
        if (!searchWebView.searchIdle) {
            searchWebView.stopSearch("calrovio_library_search_stopped");
        }
    }

    @Override
    void setSpeechRate(int rate) {
    }

    @Override
    public void onClose() {
        getCurrentWebView().sendPageMessage(1);
    }

    @Override
    void setSpeechPitch(int index) {
        // Posted with handlerToken so releaseTts removes it.
        uiHandler.postDelayedWithToken(new SpineAdvanceTask(this, index), handlerToken, 30L);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 100:
                // A TOC click that needs another page layout is stored as navigator and applied
                // after the layout switch instead of now.
                if (resultCode == -1 && intent.getBooleanExtra("intent_toc_list_click", false)) {
                    if (PreferenceStore.getPageConfig(this.context) == 3 && DeviceUtils.getOrientationBySize(this.context) == 2) {
                        this.navigator = new PendingLoad(intent, PreferenceStore.getTocLastButtonClick(this.context));
                        return;
                    }

                    if (PreferenceStore.getPageConfig(this.context) == 2 && bookInfo.screenOrientation != DeviceUtils.getOrientationBySize(this.context)) {
                        this.navigator = new PendingLoad(intent, PreferenceStore.getTocLastButtonClick(this.context));
                        return;
                    }
                }

                hideMenus();
                if (resultCode == -1) {
                    if (hasHighlights && mediaActive) {
                        mediaController.stop(false);
                    }

                    int spineIndex = getCurrentWebView().getSpineIndex();
                    boolean jump = intent.getBooleanExtra("intent_toc_list_click", false);
                    // Deleted annotations reported by the TOC screen are pruned from the views.
                    if (intent.getIntExtra("intent_deleted_pen_all_count", 0) > 0) {
                        this.resetWebViews();
                    }

                    if (jump) {
                        int lastButton = PreferenceStore.getTocLastButtonClick(this.context);
                        int page = intent.getIntExtra("intent_now_page", 0);
                        // The page label is blank for image or table choices (6 or 7) and needs a
                        // positive page and total.
                        if (page > 0) {
                            int total = getCurrentWebView().getBookTotalPage();
                            if (total > 0) {
                                if (lastButton != 6 && lastButton != 7) {
                                    displayPageNumber.setText(page + " / " + total);
                                } else {
                                    displayPageNumber.setText(" ");
                                }
                            }
                        }

                        int spinePage;
                        switch (lastButton) {
                            case 1:
                                if (hasHighlights && mediaActive) {
                                    pendingMediaResume = true;
                                }

                                // Spine -1 means the target is outside the spine, so it opens in
                                // EPubViewerPopup with request 300.
                                if (intent.getIntExtra("intent_now_spine_index", 0) == -1) {
                                    String src = intent.getStringExtra("intent_src");
                                    String basePath = getCurrentWebView().getSpineOpfDir() + "/" + getCurrentWebView().getSpineSettings().spineFile;
                                    String srcPath = ReaderUtil.resolveRelativePath(src, new File(basePath).getParent() + "/");
                                    File opfFile = new File(srcPath);
                                    String fileURL = Uri.fromFile(new File(srcPath)).toString();
                                    // Drop the fragment part of the link
                                    int hashIndex = src.indexOf('#');
                                    if (hashIndex != -1) {
                                        src = src.substring(0, hashIndex);
                                    }

                                    BookInfo tempSettings = ReaderUtil.cloneBookInfo(getCurrentWebView().getSpineSettings());
                                    FontLangType languageType = FontLangType.fromCode(getCurrentWebView().getLanguageInHtml());
                                    if (languageType == FontLangType.UNKNOWN) {
                                        languageType = FontLangType.EN;
                                    }

                                    if (languageType != FontLangType.fromCode(tempSettings.language)) {
                                        tempSettings.language = languageType.code;
                                    }

                                    Intent subIntent = new Intent(this.context, EPubViewerPopup.class);
                                    subIntent.putExtra("intent_now_settings", tempSettings);
                                    subIntent.putExtra("intent_opf_dir", opfFile.getParent());
                                    subIntent.putExtra("intent_src_file", src);
                                    subIntent.putExtra("intent_url", fileURL);
                                    startActivityForResult(subIntent, 300);
                                    overridePendingTransition(0, 0);
                                    break;
                                }

                                // Case 1 opens a spine fragment with loader code 3, or flips in
                                // place for the same spine.
                                spinePage = getCurrentWebView().getSpinePage();
                                chapterTitle = intent.getStringExtra("intent_now_fragment_id");
                                bookInfo.spineIndex = intent.getIntExtra("intent_now_spine_index", 0);
                                bookInfo.page = 1;
                                pageMode2 = 3;
                                resetPageIndex();
                                if (spineIndex == bookInfo.spineIndex) {
                                    getCurrentWebView().flipToPage(1, spinePage, chapterTitle, false, 0);
                                } else {
                                    renderPages();
                                }
                                break;
                            // Cases 3 and 5 select a bookmark or pen entry by date, in place or
                            // after render with loader code 4 or 5.
                            case 3:
                                bookInfo.spineIndex = intent.getIntExtra("intent_now_spine_index", 0);
                                bookmarkDate = intent.getStringExtra("intent_now_book_mark_date");
                                pageMode2 = 4;
                                resetPageIndex();
                                if (spineIndex == bookInfo.spineIndex) {
                                    getCurrentWebView().selectHighlight(bookmarkDate);
                                } else {
                                    renderPages();
                                }
                                break;
                            case 5:
                                bookInfo.spineIndex = intent.getIntExtra("intent_now_spine_index", 0);
                                highlightText = intent.getStringExtra("intent_now_pen_date");
                                pageMode2 = 5;
                                resetPageIndex();
                                if (spineIndex == bookInfo.spineIndex) {
                                    getCurrentWebView().selectBookmark(highlightText);
                                } else {
                                    renderPages();
                                }
                                break;
                            // Cases 6 and 7 use the page from the intent with loader code 1.
                            case 6:
                            case 7:
                                spinePage = getCurrentWebView().getSpinePage();
                                chapterTitle = intent.getStringExtra("intent_now_fragment_id");
                                bookInfo.spineIndex = intent.getIntExtra("intent_now_spine_index", 0);
                                bookInfo.page = intent.getIntExtra("intent_now_page", 1);
                                pageMode2 = 1;
                                resetPageIndex();
                                if (spineIndex == bookInfo.spineIndex) {
                                    getCurrentWebView().flipToPage(bookInfo.page, spinePage, chapterTitle, false, 0);
                                } else {
                                    renderPages();
                                }
                        }

                        DeviceUtils.setImmersiveMode(this.getWindow(), true);
                    }
                }
                break;
            case 200:
                if (resultCode == -1) {
                    handleIntentResult(intent);
                }
                break;
            case 300:
                // Request 300 returns a URL that goes through the same link routing as a tap.
                if (resultCode == -1) {
                    String resultUrl = intent.getStringExtra("intent_popup_url");
                    AnchorNode anchor = new AnchorNode();
                    anchor.href = resultUrl;
                    navigateToAnchor(anchor, 0);
                }
                break;
            case 1010:
                if (resultCode == -1) {
                    // Memo results: 1 reloads, 2 starts a selection with the text, 3 stores a note
                    // and 4 removes the annotation; others are ignored.
                    switch (intent.getIntExtra("intent_memo_popup_result", 0)) {
                        case 1:
                            getCurrentWebView().reloadAndInvalidate();
                            break;
                        case 2:
                            getCurrentWebView().beginTextSelection(intent.getStringExtra("intent_new_memo_text"));
                            break;
                        case 3:
                            getCurrentWebView().setHighlightNote(intent.getStringExtra("intent_pen_pk"),
                                    intent.getStringExtra("intent_new_memo_text"), true);
                            break;
                        case 4:
                            getCurrentWebView().removeAnnotation(intent.getStringExtra("intent_pen_pk"), true);
                        default:
                    }
                }
        }
    }

    @Override
    public void onBackPressed() {
        // Closes the first open overlay or popup. When none is open it closes the reader, or when
        // work is pending asks pageWebView to call back once, guarded by exitReady.
        if (menuLayout.getVisibility() == View.VISIBLE) {
            hideMemoPanel();
        } else {
            if (dialog2 != null && dialog2.isShowing()) {
                dialog2.dismiss();
                this.getCurrentWebView().dragMode = false;
                return;
            }

            if (menuPopup != null && menuPopup.isShowing()) {
                menuPopup.dismiss();
                this.getCurrentWebView().dragMode = false;
                return;
            }

            if (fontPanel.dismissPanel()) {
                this.getCurrentWebView().dragMode = false;
                return;
            }

            if (this.getCurrentWebView().highlightHandler2 != null && this.getCurrentWebView().highlightHandler2.isShowing()) {
                this.getCurrentWebView().sendPageMessage(1);
                this.getCurrentWebView().dragMode = false;
                return;
            }

            if (this.getCurrentWebView().selectionListener != null && this.getCurrentWebView().selectionListener.isShowing()) {
                this.getCurrentWebView().hideSelection();
                this.getCurrentWebView().dragMode = false;
                return;
            }

            if (overlayPanel != null && overlayPanel.isShowing()) {
                overlayPanel.dismiss();
                this.getCurrentWebView().dragMode = false;
                return;
            }

            if (!pageWebView.pendingQueueActive && !getCurrentWebView().pendingSpineChange) {
                leftWebView.sendHideMessage();
                centerWebView.sendHideMessage();
                pageViewThree.sendHideMessage();
                closeReader(true, false, true);
            } else if (!exitReady) {
                pageWebView.loadPending = true;
                pageWebView.callbackHandler = this.uiHandler;
                if (getCurrentWebView().pendingSpineChange) {
                    getCurrentWebView().sendHideMessage();
                    getCurrentWebView().sendShowMessage();
                }

                exitReady = true;
                imageLoaded = false;
                isBookmarkShown = false;
                isOverlayShown = false;
            }
        }
    }
	@Override
	public void onClick(View view) {
		// Every click clears isLoadingPage2 and the pending-load flag. Only search, the orientation
		// lock and the search previous and next buttons set isLoadingPage2 back to true.
		isLoadingPage2 = false;
		isPendingLoad = false;
    	if(view.getId() == R.id.top_menu_home) {
    		prepareWebViewPages();
        }
    	else if(view.getId() == R.id.top_menu_list) {
    		openToc(true);
        }
    	else if(view.getId() == R.id.top_menu_media_overlay) {
    		initAudioSession();
        }
        else if(view.getId() == R.id.top_menu_tts_start_or_stop){
        	if(bookmarkImage.isSelected()){
            	stopTts();
            }
            else {
            	playTtsPage();
            }
        }
        else if(view.getId() == R.id.top_menu_tts_pause_or_resume){
        	if(topMenuExtra.isSelected()){
            	resumeTts();
            }
            else {
            	pauseTts();
            }
        }
        else if(view.getId() == R.id.top_menu_tts_panel) {
    		showPopupMenu();
        }
    	else if(view.getId() == R.id.top_menu_option) {
    		refreshPageSettings();
    	}
    	else if(view.getId() == R.id.top_menu_search) {
    		isLoadingPage2 = true;
    		delayNavigation("");
    	}
    	else if(view.getId() == R.id.top_menu_book_mark_off) {
    		onBookmarkClick();
    	}
    	else if(view.getId() == R.id.top_menu_book_mark_on) {
    		onMemoClick();
    	}
    	else if(view.getId() == R.id.orientation_lock) {
    		isLoadingPage2 = true;
    		setOrientationLock(autoTurnCheckBox.isChecked());
        }
    	else if(view.getId() == R.id.return_prev_page) {
    		isLoadingPage2 = true;
    		showPreviousSearch();
        }
    	else if(view.getId() == R.id.return_next_page) {
    		isLoadingPage2 = true;
    		showNextSearch();
        }
    	else if(view.getId() == R.id.video_full_screen) {
    		toggleLogo();
        }
    	else if(view.getId() == R.id.close_video_full_screen) {
    		hideOverlay();
        }
    	else if(view.getId() == R.id.display_page_number) {
    		onEmptyHook();
        }
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Acts only when the size-based orientation really changed. Before the views are ready, a
		// DelayedMessageThread waits; otherwise reloadPage runs.
		int newOrientation = DeviceUtils.getOrientationBySize(context);
		if(ReaderFlags.screenOrientation != newOrientation)  {
			ReaderFlags.screenOrientation = newOrientation;
			if(!isReady()) {
				DelayedMessageThread thread = new DelayedMessageThread(this, 2);
				thread.setDaemon(true);
				thread.start();
			}
			else {
				reloadPage();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    readIntentExtras();
	    // Dual-page landscape shows an empty themed layout and hands over through openSettings
	    // without building the reader.
	    if(PreferenceStore.getPageConfig(context) == 3 && DeviceUtils.getOrientationBySize(context) == 2) {
	    	isFirstRun = false;
	    	setContentView(R.layout.app_empty_layout);
	    	LinearLayout ll = (LinearLayout)findViewById(R.id.app_empty_ll);
	    	int bgColorValue = DeviceUtils.getThemeColor(context, PreferenceStore.getBookBackground(context));
	    	ll.setBackgroundColor(bgColorValue);
	    	bookStore = new BookStore(context);
	    	bookInfo = pendingSettings == null ? bookStore.parseBookKey(bookId) : ReaderUtil.cloneBookInfo(pendingSettings);
	    	openSettings(false);
	    }
	    else {
		    // Layout choice: vertical for Japanese with the vertical option or format 3, right to
		    // left for format 2, and standard otherwise.
		    if(AppConfig.verticalLayout && language.equals("ja")){
		    	setContentView(R.layout.epub_reflow_book_one_page_vertical);
		    }
		    else if(epubFormat == 3){
		    	setContentView(R.layout.epub_reflow_book_one_page_vertical);
		    }
		    else if(epubFormat == 2){
		    	setContentView(R.layout.epub_reflow_book_one_page_rtl);
		    }
		    else {
		    	setContentView(R.layout.epub_reflow_book_one_page);
		    }

			// setUpViews must run before initReader, because initReader sets the views up from
			// bookInfo.
			setUpViews();

			initReader();
			DevBuildNotice.showDevBuildDialog(jniCheckLibType(), getApplicationContext());
			instance = this;
			applyLayoutWidths(getCurlPageCount(), bottomBar2, null, bottomBar3, bottomBar4, bottomBar, immersiveRightMargin3, null);
			DeviceUtils.setImmersiveMode(getWindow(), true);
	    }
	}

	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    // Everything is released only after closeReader ran and the first onResume happened; the
	    // receiver unregistering ignores errors.
	    if(bookmarkMode && initialized) {
	    	try{
	    		unregisterReceiver(pageReceiver);
	    	}
	    	catch(Exception inner) {

	    	}

		    leftWebView.inputDisabled = true;
		    centerWebView.inputDisabled = true;
		    pageViewThree.inputDisabled = true;
		    leftWebView.stopMedia();
		    centerWebView.stopMedia();
		    pageViewThree.stopMedia();
		    leftWebView.loadContent("");
		    centerWebView.loadContent("");
		    pageViewThree.loadContent("");
		    leftWebView.clearHistory();
		    centerWebView.clearHistory();
		    pageViewThree.clearHistory();
		    leftWebView.clearCache(true);
		    centerWebView.clearCache(true);
		    pageViewThree.clearCache(true);
		    leftWebView.releaseMemory();
		    centerWebView.releaseMemory();
		    pageViewThree.releaseMemory();
		    leftWebView.cleanUp();
		    centerWebView.cleanUp();
		    pageViewThree.cleanUp();
		    ttsWebView.clearHistory();
		    pageWebView.clearHistory();
		    searchWebView.clearHistory();
		    ttsWebView.clearCache(true);
		    pageWebView.clearCache(true);
		    searchWebView.clearCache(true);
		    ttsWebView.cleanUp();
		    pageWebView.cleanUp();
		    searchWebView.cleanUp();
		    DeviceUtils.deleteFilesRecursively(context, null);
		    RelativeLayout layout = (RelativeLayout)findViewById(R.id.webview_parent);
		    layout.removeView(leftWebView);
		    layout.removeView(centerWebView);
		    layout.removeView(pageViewThree);
		    layout.removeView(ttsWebView);
		    layout.removeView(pageWebView);
		    layout.removeView(searchWebView);
		    leftWebView.destroy();
		    centerWebView.destroy();
		    pageViewThree.destroy();
	        ttsWebView.destroy();
		    pageWebView.destroy();
		    searchWebView.destroy();
		    leftWebView = null;
		    centerWebView = null;
		    pageViewThree = null;
		    ttsWebView = null;
		    pageWebView = null;
		    searchWebView = null;
		    overlayView = null;

		    Runtime.getRuntime().gc();
	    }
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// While TTS is ready, keys keep their default behaviour.
    	if(isTtsReady()) {
    		return super.onKeyDown(keyCode, event);
    	}

		// Volume down and page down (93) turn forward; volume up and page up (92) turn backward,
		// unless handleVolumeKey declines.
		if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == 93) {
	        if(handleVolumeKey(2)) {
	        	return true;
	        }
	        else {
    			return super.onKeyDown(keyCode, event);
    		}
		}
		else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == 92) {
			if(handleVolumeKey(1)) {
	        	return true;
	        }
	        else {
    			return super.onKeyDown(keyCode, event);
    		}
		}
		else if(keyCode == KeyEvent.KEYCODE_MENU) {
			// Menu closes the first open popup, and otherwise shows the menus and schedules a
			// refresh 70 ms later.
			if(menuLayout.getVisibility() == View.VISIBLE) {
				return true;
			}
			else if(menuPopup != null && menuPopup.isShowing()) {
				menuPopup.dismiss();
				getCurrentWebView().dragMode = false;
            	return true;
            }
			else if(fontPanel.isPanelShowing()) {
				getCurrentWebView().dragMode = false;
				return true;
            }
			else if(getCurrentWebView().highlightHandler2 != null && getCurrentWebView().highlightHandler2.isShowing()) {
				getCurrentWebView().sendPageMessage(1);
				getCurrentWebView().dragMode = false;
	            return true;
            }
			else if(getCurrentWebView().selectionListener != null && getCurrentWebView().selectionListener.isShowing()) {
				getCurrentWebView().hideSelection();
				getCurrentWebView().dragMode = false;
	            return true;
            }
			else if(overlayPanel != null && overlayPanel.isShowing()) {
				overlayPanel.dismiss();
				getCurrentWebView().dragMode = false;
            	return true;
			}
			else {
				showToolbars(false);
		        Handler handler = new Handler();
		        handler.postDelayed(new ReflowBookRefreshTask2(ReflowBookOnePage.this), 70);
		        return super.onKeyDown(keyCode, event);
			}
        }
        else {
        	return super.onKeyDown(keyCode, event);
        }
    }

	@Override
	protected void onPause() {
	    super.onPause();
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    // Only the first resume posts the layout runnable, after 100 ms; later resumes only redraw
	    // the views.
	    if(isFirstRun) {
	    	if(!initialized) {
	    		initialized = true;
	    		new Handler().postDelayed(new ReflowLayoutRunnable(ReflowBookOnePage.this), 100);
	    	}
	    	else {
	    		leftWebView.invalidate();
	    		centerWebView.invalidate();
	    		pageViewThree.invalidate();
	    	}
	    }
	}

	@Override
	public int getFontIndex() {
		// With fixed pagination, returns the fixed page count; otherwise -1.
		if(AppConfig.fixedPagination) {
			return ReaderFlags.fixedPageCount;
		}
		else {
			return -1;
		}
	}

	@Override
	public int getPageMargin() {
		// Returns the font size index.
		return bookInfo.fontSize;
	}

	@Override
	void startPagination(int newpaginationMode) {
		pageWebView.set_pagenation_called_from(newpaginationMode);
		if(bookStore.countSpineItems(bookInfo) == 0) {
			showDefaultDialog("");
			bookStore.prepareBook(bookInfo, context);
		}

		refreshHighlights();
		pagenationCaller = newpaginationMode;
		uiHandler.sendEmptyMessage(2);
	}

	@Override
	public void sendWebViewMessage(int value) {
		// Message 1000 with the value in arg1.
		Message msg = uiHandler.obtainMessage(1000);
		msg.arg1 = value;
		uiHandler.sendMessage(msg);
	}

	@Override
	public int[] getFontSizes() {
		// A copy of the array, so callers cannot change the sizes in the config.
		return (int[])(AppConfig2.fontSizes.clone());
	}

	@Override
	public int getLineSpacing() {
		return ReaderGlobals.mIndex;
	}

	/**
	 * Sets music volume to the given level when the book has media overlay data.
	 */
	@Override
	void onPageIndexSet(int position) {
		if(hasHighlights) {
	        if(audioManager == null) {
	        	audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	        }
	        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, position, 0);
		}
	}

	@Override
	public TextAlign getTextAlign() {
		// Maps 1, 3 and 2 back to ORIGINAL, LEFT and JUSTIFY, with ORIGINAL for other values.
		TextAlign result = TextAlign.ORIGINAL;
		if(bookInfo.textAlign == 1) {
			result = TextAlign.ORIGINAL;
		}
		else if(bookInfo.textAlign == 3) {
			result = TextAlign.LEFT;
		}
		else if(bookInfo.textAlign == 2) {
			result = TextAlign.JUSTIFY;
		}

		return result;
	}

	public void playMediaDelayed(int delayMs) {
		// skipForward true, a 99998 message to all views, then message 7 now or after the delay.
		skipForward = true;
		sendMessageToAllViews("");
		if(delayMs > 0) {
			uiHandler.sendEmptyMessageDelayed(7, delayMs);
		}
		else {
			uiHandler.sendEmptyMessage(7);
		}
	}

	@Override
	public ThemeColor getThemeColor() {
		// Maps backgrounds 1, 3 and 2 to WHITE, SEPIA and BLACK, with SEPIA for other values.
		ThemeColor result = ThemeColor.SEPIA;
		int o = PreferenceStore.getBookBackground(context);
		if(o == 1) {
			result = ThemeColor.WHITE;
		}
		else if(o == 3) {
			result = ThemeColor.SEPIA;
		}
		else if(o == 2) {
			result = ThemeColor.BLACK;
		}

		return result;
	}

	public void pauseMediaDelayed(int delayMs) {
		// skipForward false, a 99998 message to all views, then message 8 now or after the delay.
		skipForward = false;
		sendMessageToAllViews("");
		if(delayMs > 0) {
			uiHandler.sendEmptyMessageDelayed(8, delayMs);
		}
		else {
			uiHandler.sendEmptyMessage(8);
		}
	}

	@Override
	public PageMode getPageMode() {
		// getCurlPageCount always returns 2 here, so this always gives SINGLE.
		PageMode result = PageMode.SINGLE;
		int o = getCurlPageCount();
		if(o == 2) {
			result = PageMode.SINGLE;
		}
		else if(o == 3) {
			result = PageMode.DUAL;
		}
		else if(o == 4) {
			result = PageMode.SCROLL;
		}

		return result;
	}

	@Override
	void onLayoutChanged(int visibility) {
		if(hasHighlights && mediaActive) {
        	if(isReady()) {
	        	if(getCurrentWebView().pendingHighlights.size() == 0) {
	        		mediaController.stop(false);
	        		uiHandler.sendEmptyMessageDelayed(8, 1000);
	        	}
	        	else {
	        		MediaFragment currentMediaFragment = mediaController.getCurrentItem();
					// keep playing the current fragment if it lies on the shown page
					if(visibility == 1 && !skipForward && currentMediaFragment != null && currentMediaFragment.endPosition - currentMediaFragment.startPosition > 0 &&
		        			currentMediaFragment.startPosition <= getCurrentWebView().pageState2.page && getCurrentWebView().pageState2.page <= currentMediaFragment.endPosition) {
		        		mediaController.setStartPosition(getCurrentWebView().pageState2.spineIndex, getCurrentWebView().pageState2.page);
		        		return;
		        	}
		        	else {

		        		// Otherwise the player is rebuilt and played from a chapter fragment, a
		        		// forced index or the page start, with the tag telling it which.
		        		mediaController.stop(false);

		        		// 0: no fragment given, 1: fragment found in the chapter, 2: forced fragment index
		        		int focusTag = 0;
		        		int focusedSegmentIndex = -1;

		        		// look for the fragment that belongs to the current chapter
		        		if(forceIndex) {
		        			forceIndex = false;
		        			for(int i = 0;i<highlightList.size();i++) {
		        				if(((MediaFragment)highlightList.get(i)).spineIndex == bookInfo.spineIndex &&
		        						(((MediaFragment)highlightList.get(i)).path.equals(chapterTitle) ||
		        						((MediaFragment)highlightList.get(i)).path.equals(""))
		        				) {
		        					focusedSegmentIndex = ((MediaFragment)highlightList.get(i)).spineListIndex;
		        					focusTag = 1;
		        					break;

		        				}
		        			}
		        		}

		        		// A forced index overrides any fragment found above and switches the tag
		        		// to 2. Unlike forceIndex, pendingMediaResume is not cleared here.
		        		if(pendingMediaResume) {
		        			focusedSegmentIndex = forcedIndex;
		        			focusTag = 2;
		        		}

		        		mediaController = null;
		        		mediaController = new MediaOverlayPlayer(context, getCurlPageCount());
						mediaController.setStartPosition(getCurrentWebView().pageState2.spineIndex, getCurrentWebView().pageState2.page);
						mediaController.setItems(getCurrentWebView().pendingHighlights);
						mediaController.setSkipPageBreaks(highlightEnabled);
						playbackState = mediaController.play(getCurrentWebView().pageState2.page, skipForward, focusedSegmentIndex, focusTag);
				        if(menuPopup != null && menuPopup.isShowing()) {
				        	menuPopup.updateForState(playbackState);

				        }
				        if(AppConfig2.syncEnabled && SyncRegistry.documentSyncer != null) {
					        updatePlaybackState(playbackState);
					    }

						getCurrentWebView().uiHandler.sendEmptyMessage(99996);
	        		}
	        	}
	        	// skipForward is cleared after every run while the views are ready.
	        	skipForward = false;
        	}
        }

	}

	@Override
	public FrameLayout getRootLayout() {
		// Looks up the reader body layout each time.
		return (FrameLayout)findViewById(R.id.reflow_body);
	}

	@Override
	void onScrollChanged(int focusedSegmentIndex) {
		// stop and clear any fragments
		mediaController.stop(false);
		mediaController = null;

		// recreate the player and load the page state
		mediaController = new MediaOverlayPlayer(context, getCurlPageCount());
		mediaController.setStartPosition(getCurrentWebView().pageState2.spineIndex, getCurrentWebView().pageState2.page);
		mediaController.setItems(getCurrentWebView().pendingHighlights);
		mediaController.setSkipPageBreaks(highlightEnabled);


		// start playback
		playbackState = mediaController.play(getCurrentWebView().pageState2.page, skipForward, focusedSegmentIndex, 2);

		// if menu is visible, update menu options
        if(menuPopup != null && menuPopup.isShowing()) {
        	menuPopup.updateForState(playbackState);
        }
        if(AppConfig2.syncEnabled && SyncRegistry.documentSyncer != null) {
	        updatePlaybackState(playbackState);
	    }

	}

	@Override
	public SavedState getOptions() {
		SavedState result = new SavedState();
		Intent intent = this.getIntent();
		result.position = intent.getIntExtra("intent_extra_data_for_library_int1", 0);
		result.pageCount = intent.getIntExtra("intent_extra_data_for_library_int2", 0);
		result.lastHref = intent.getStringExtra("intent_extra_data_for_library_String1");
		result.superState = intent.getParcelableExtra("intent_extra_data_for_library_Parcelable1");
		return result;
	}

	@Override
	public void refresh() {
		prepareWebViewPages();
	}

	@Override
	void releaseTts() {
		// Removes every task posted with handlerToken before the base release runs.
		uiHandler.removeCallbacksAndMessages(handlerToken);
		super.releaseTts();
	}
}
