package com.calrovio.epub.reader.epub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.bridge.ConfigHolder;
import com.calrovio.epub.reader.curl.Reflow_CurlView;
import com.calrovio.epub.reader.custom.PulseIndicatorView;
import com.calrovio.epub.reader.database.BookStore2;
import com.calrovio.epub.reader.database.BookDao;
import com.calrovio.epub.reader.database.BookStore;
import com.calrovio.epub.reader.database.BookmarkDao;
import com.calrovio.epub.reader.database.NoteStore;
import com.calrovio.epub.reader.database.NoteStoreB;
import com.calrovio.epub.reader.database.PenDao;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.database.SpineDao;
import com.calrovio.epub.reader.database.SqliteBookmarkStore;
import com.calrovio.epub.reader.highlight.ActionCallback;
import com.calrovio.epub.reader.highlight.DismissCallback;
import com.calrovio.epub.reader.highlight.DragLayer;
import com.calrovio.epub.reader.highlight.DragListener;
import com.calrovio.epub.reader.highlight.HighLightMemo;
import com.calrovio.epub.reader.highlight.HighlightActionListener;
import com.calrovio.epub.reader.highlight.HighlightColorListener;
import com.calrovio.epub.reader.highlight.HighlightManager;
import com.calrovio.epub.reader.highlight.HighlightPenMenu;
import com.calrovio.epub.reader.highlight.HighlightPenView;
import com.calrovio.epub.reader.highlight.MenuDismissListener;
import com.calrovio.epub.reader.highlight.PenMenu;
import com.calrovio.epub.reader.highlight.SelectionPenController;
import com.calrovio.epub.reader.media.MediaLayerManager;
import com.calrovio.epub.reader.model.AnnotationMessage;
import com.calrovio.epub.reader.model.AnnotationRecord;
import com.calrovio.epub.reader.model.BookmarkItem;
import com.calrovio.epub.reader.model.MarginStyle;
import com.calrovio.epub.reader.model.NavPoint2;
import com.calrovio.epub.reader.epub.data.PageInfo;
import com.calrovio.epub.reader.model.ResourceItem;
import com.calrovio.epub.reader.model.SwipeDetector;
import com.calrovio.epub.reader.util.ReaderUtil;
import java.util.ArrayList;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.os.Debug;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import com.calrovio.epub.lib.settings.RemoteNote;
import com.calrovio.epub.lib.settings.SelectionStyle;
import com.calrovio.epub.lib.settings.SyncBookmark;
import com.calrovio.epub.lib.settings.SyncHighlight;
import com.calrovio.epub.lib.state.ReaderSession;
import com.calrovio.epub.lib.state.ReaderState2;
import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.lib.state.SyncRegistry;
import com.calrovio.epub.lib.types.ImageLoadMode;
import com.calrovio.epub.lib.types.PageSide;
import com.calrovio.epub.lib.types.ResourceLoader;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.config.ReaderFlags;
import com.calrovio.epub.reader.config.ReaderMode;
import com.calrovio.epub.reader.database.SmilDao;
import com.calrovio.epub.reader.highlight.DropTarget;
import com.calrovio.epub.reader.highlight.HighlightDragController;
import com.calrovio.epub.reader.highlight.PenLayer;
import com.calrovio.epub.reader.highlight.PositionedLayoutParams;
import com.calrovio.epub.reader.highlight.SelectionHandleOverlay;
import com.calrovio.epub.reader.media.ReflowMediaLayer;
import com.calrovio.epub.reader.model.AnchorNode;
import com.calrovio.epub.reader.model.PageEvent;
import com.calrovio.epub.reader.model.AnnotationSegment;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.FileInfo;
import com.calrovio.epub.reader.model.MediaFragment;
import com.calrovio.epub.reader.model.NavPoint;
import com.calrovio.epub.reader.model.SpineItem;
import com.calrovio.epub.reader.opf.RecordList;
import com.calrovio.epub.reader.util.Alerts;
import com.calrovio.epub.reader.util.AnnotationCodec;
import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.MimeTypes;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Iterator;
import android.webkit.JavascriptInterface;
import com.calrovio.epub.reader.bridge.MessageHolder;
import com.calrovio.epub.reader.model.Reference;

/**
 * WebView 상속 구현 – 리플로우 모드.
 */
public final class ReflowWebView extends ReflowWebViewBase
    implements View.OnLongClickListener, View.OnTouchListener, DragListener,
               ActionCallback, DismissCallback, MenuDismissListener {

    /**
     * Direction codes for the bookmark-range bridge: ret_make_book_mark_range stores the start
     * position as currentAnchor for LAYOUT_DOUBLE, loads page info for LAYOUT_SPREAD and posts a
     * bookmark message for any other value, and applyDefaultMode passes LAYOUT_DOUBLE to
     * makeBookmarkRange.
     */
    public static int LAYOUT_SINGLE = 0;
    public static int LAYOUT_DOUBLE = 1;
    public static int LAYOUT_SPREAD = 2;

    boolean longPressed;
    boolean longPressHandled;
    /**
     * Container of the two selection handle images, inflated by initSelectionHandles (reached
     * through applyPageLayout); the isBusy() method reports true only while this layer has a
     * parent, so applyPageLayout must run before isBusy() is called.
     */
    DragLayer dragLayer;
    /**
     * Start handle image, tagged 0; showSelectionPopup and presentSelectionPopup read its
     * drawable's intrinsic height to place their menus, so they too need initSelectionHandles to
     * have run.
     */
    private ImageView leftPageImage;
    private ImageView endHandleView;
    /**
     * Page curl view; handlePageCurlTouch makes it visible and sets its animation duration when a
     * curl turn starts.
     */
    public Reflow_CurlView curlView;
    public int pageIndex;
    /**
     * Selection menu created by showSelectionPopup; beginLongPress dismisses it for MathML
     * chapters, and handleMediaCommand treats an open one as an active selection.
     */
    public PenMenu highlightHandler2;
    /**
     * Highlight colour menu created by presentSelectionPopup; handleMediaCommand checks whether it
     * is showing.
     */
    public HighlightPenMenu selectionListener;

    ReflowWebView selfRef = null;
    /**
     * When true, every native call guarded by it is skipped: drawHighlights stops drawing for the
     * frame, onTouch returns false before reporting a down event, and beginLongPress returns
     * false.
     */
    public boolean inputDisabled = false;

    int lastHighlightKey = 0;

    /**
     * Chrome client installed by init; hideCustomView forwards to it.
     */
    private ReflowWebChromeClient chromeClient = null;

    /**
     * Current position and book settings: spine index, page (1-based within the chapter, since
     * page offsets are computed as (page - 1) times a page size), layout format and book identity.
     * The load methods replace it with ReaderUtil.cloneBookInfo of the caller's BookInfo, and the
     * paging, drawing and touch code all read it.
     */
    public BookInfo pageState2 = new BookInfo();
    /**
     * Compared with 10 and 20 to choose range checks and tap dead zones; it starts at -1, which
     * takes the paths for values below 10, and is passed to the delegate and to the memo screen as
     * this view's index.
     */
    public int currentSpineIndex = -1;
    /**
     * While false, onTouch consumes every event without handling it; playMediaAtIndex passes
     * cfiSuffix to a video seek only while it is true.
     */
    public boolean isLocked = true;

    /**
     * Spine items of the book, filled by loadPositionList and indexed by pageState2.spineIndex;
     * the spine getters return 0, -1 or an empty string while it is empty, and openSpineItem needs
     * the requested index to exist.
     */
    public ArrayList<SpineItem> pageList = new ArrayList<SpineItem>();

    // 컨텐츠 로드
    private SpineDao contentLoader = null;
    /**
     * Storage backends picked in init next to contentLoader, which reads spine items:
     * annotationEditor serves BookmarkItem entries (getBookmarks, loadBookNote, buildPageUrl,
     * countItems, refreshBooks) and bookmarkStore serves AnnotationRecord pen highlights and memos
     * (listBooks, find, buildQuery, updateMemo, delete).
     */
    private BookStore2 annotationEditor = null;
    NoteStore bookmarkStore = null;

    // 형광펜
    public HighlightManager highlightManager = null;

    // 선택창 (팝업)
    public SelectionPenController highlightRenderer = null;
    /**
     * BookmarkItem entries of the current book from annotationEditor.getBookmarks;
     * redrawAnnotations and reloadHighlights2 send each one to the native layer as type 11. The
     * reload methods replace the list object with the store's result instead of refilling it.
     */
    private ArrayList highlightList = new ArrayList();

    /**
     * BookmarkItem entries for the current spine: addHighlight appends, saveHighlightNote replaces
     * the content with a single item, pruneHighlights drops entries the editor no longer counts,
     * and flushPendingHighlights writes them out and clears the list.
     */
    public ArrayList annotationItems = new ArrayList();
    /**
     * Pen highlights and memos of the current book from bookmarkStore.listBooks;
     * findHighlightIndexByKey matches a pen layer's highlightText against each record's uuid,
     * which is how layers are linked to records.
     */
    public ArrayList<AnnotationRecord> bookmarkList = new ArrayList<AnnotationRecord>();

    /**
     * Target that applyHighlightPosition sends to the native layer; it must be non-null when that
     * method runs, and the load and select methods set it before a chapter opens or a lookup
     * starts.
     */
    AnnotationRecord currentPageInfo = null;
    public PageInfo pageRecord = new PageInfo();

    /**
     * Cleared when a chapter load starts; goPreviousSpine and goNextSpine set it again when there
     * is no further chapter in that direction.
     */
    public boolean isPageReady = true;
    /**
     * scrollToFlipPoint clears it, and in continuous mode onScrollChanged then ignores the next
     * scroll and computes pages only from the one after.
     */
    boolean hasScrolled = false;
    /**
     * drawOverlay2 draws the progress dots only while this is true.
     */
    public boolean isScrolling = false;
    /**
     * Memo text given to the next memo highlight in handleAnnotationEvent; beginTextSelection sets
     * it and openMemo empties it.
     */
    private String lastSelectionText = "";
    /**
     * Sent to the memo screen under the status bar height extra.
     */
    public int lastSpineIndex = 0;
    MarginStyle marginStyle = new MarginStyle();

    protected String currentUrl = "";
    protected boolean isLoaded = false;
    /**
     * True while a text selection is shown: ret_long_tab_start and ret_long_tab_move set it, and a
     * down event outside both handle areas clears it. Distinct from the isBusy() method, which
     * checks the handle layer.
     */
    public boolean isBusy = false;
    /**
     * While true, postAnchorMessage sends state event 5 instead of posting the tapped anchor.
     */
    public boolean isLoading = false;
    /**
     * Compared with 1, 2 and 3 by restoreViewState, resetViewState and the bridge's layout
     * callbacks; 1 makes the view jump to the chapter's end and 3 to its start.
     */
    protected int pageCount = 0;

    private final int PAGE_FIRST = 0;
    private final int PAGE_SECOND = 1;

    /**
     * Compared with 0 and 1 in onDragEnd.
     */
    int dragState = -1;
    /**
     * True while the selection menu from showSelectionPopup is up (onDismissed2 clears it,
     * ret_long_tab_move sets it); showSelectionPopup does nothing while it is set, so only one
     * such menu shows at a time.
     */
    public boolean isReflowMode = false;
    /**
     * When set, onSpineLoaded reflows through scheduleReflowByMode instead of the normal page
     * messages; reloadPosition and the bridge's resize and scroll callbacks set it and
     * scheduleReflowByMode clears it.
     */
    boolean isFirstLayoutDone = false;
    /**
     * Set by reloadPosition in page count mode 2; the bridge's resize or scroll callback later
     * clears it and posts message 2012 once.
     */
    boolean pendingTwoPage = false;
    private String selectedText = "";
    private int selectionState = 0;

    boolean swipeInProgress = false;
    /**
     * Tap count, movement and swipe state of the current gesture; onTouch resets it on each down
     * event and feeds it on moves.
     */
    SwipeDetector gestureState = new SwipeDetector();
    /**
     * Set by handleTurnRequest for a single tap on an anchor; handleTap and onDoubleTapAt clear
     * it.
     */
    public boolean pageTurnPending = false;
    public MediaLayerManager mediaManager = null;

    private float touchStartScale = -1.0F;
    private float previousScale = -1.0F;
    private float targetScale = -1.0F;
    /**
     * Gate for onDraw's overlays, onScrollChanged's paging and the snapshot capture;
     * setShowingWebview sets it.
     */
    boolean hasMediaOverlay = false;

    /**
     * Scroll position at touch down; in continuous mode onTouchUp compares it with the top and
     * bottom of the content to tell whether a swipe started at an edge.
     */
    private int savedScrollX = -1;
    private int savedScrollY = -1;
    int lastPageX = -1;
    public boolean pageChecked = false;

    int maxPageCount = 10;
    int processedResourceCount = 0;

    /**
     * Set by postMediaMessage; saveContent writes the page only while it is set and clears it, and
     * sendShowMessage needs it as well as reflowFlag.
     */
    public boolean pendingSpineChange = false;

    /**
     * Chapter location set by loadChapter: the directory, the file name, and bookFilePath, which
     * joins them with a slash, so directory /b and file ch1.xhtml give /b/ch1.xhtml.
     */
    public String bookDir = "";
    public String bookFileName = "";
    public String bookFilePath = "";
    public String bookId = "";

    private float density = 0.0F;
    /**
     * Radius of the drawn handle circles and the base size of the handle touch areas: six density
     * units, so 12 px at density 2.
     */
    private float highlightPadding = 0.0F;

    /**
     * Posted on touch down (after 300 ms and 1500 ms) and removed on release or when the finger
     * leaves the touch slop, so they only run for a held touch.
     */
    Runnable longPressRunnable = null;
    Runnable pageSettleRunnable = null;
    Runnable hideRunnable = null;

    /**
     * Touch areas for the start and end handles in page content pixels, built by
     * updateHighlightRects and tested in onTouch against the point from adjustPointForPage.
     */
    private Rect highlightStartRect = new Rect();
    private Rect highlightEndRect = new Rect();

    // 형광펜
    private boolean leftHandleDragging = false;
    /**
     * Which handle the current touch drags, with leftHandleDragging above; onTouch picks at most
     * one on a down event and swaps them when a handle is dragged past the other end.
     */
    private boolean rightHandleDragging = false;

    /**
     * Capture of the web view that drawHighlights paints highlights from; while it is null the
     * highlight manager's memo views are shown instead.
     */
    public Bitmap snapshotBitmap = null;

    /**
     * Last touch position in content units (pixels converted to dp and divided by the scale in
     * dp).
     */
    float lastTouchX = 0.0F;
    float lastTouchY = 0.0F;
    /**
     * downTouchX and downTouchY keep the down position in content units for onClick's tap slop
     * test; rawDownX and rawDownY keep it in view pixels for the curl edge zones.
     */
    private float downTouchX = 0.0F;
    float downTouchY = 0.0F;
    private float rawDownX = 0.0F;
    private float rawDownY = 0.0F;
    /**
     * Finger position minus the dragged handle's anchor at touch down, subtracted during moves so
     * the handle keeps its distance from the finger instead of jumping under it.
     */
    float dragOffsetX = 0.0F;
    float dragOffsetY = 0.0F;

    /**
     * Selection fill and handle line paints, coloured from the configured selection colours in
     * init.
     */
    Paint selectionPaint = null;
    Paint selectionLinePaint = null;
    /**
     * Underline and strikethrough paints, recoloured for the theme by loadChapter and
     * drawHighlights.
     */
    Paint underlinePaint = null;
    Paint strikePaint = null;
    /**
     * Memo marker image drawn by drawPenMarkers; its width and height set where the marker sits.
     */
    Bitmap markerBitmap = null;
    /**
     * Index of the last touched or added highlight; handleAnnotationEvent stores the pen layer
     * index returned by addLayer and then reads that layer's key.
     */
    int lastHighlightId = -1;
    /**
     * Colour for new highlights, first read from the last used colour preference;
     * setHighlightColor replaces it.
     */
    public int highlightColor = 0;
    private int secondaryColor = 0;
    /**
     * Selection ends in content units, set by ret_long_tab_start and ret_long_tab_move and passed
     * to the native long-press move calls; drawOverlay also rewrites it from the pen layer
     * rectangles while a selection is drawn.
     */
    RectF highlightBounds = new RectF();

    // 펜 추가 시 Dialog 호출
    private FrameLayout memoLayer = null;
    /**
     * memoLayer and memoView, created on first use by setScrollPosition, show a scaled crop of the
     * page near the touch; penStartIndex and penEndIndex remember the last point drawn so a repeat
     * call for the same point returns early.
     */
    private HighlightPenView memoView = null;
    int penMenuX = 0;
    int penMenuY = 0;
    private int penStartIndex = -1;
    private int penEndIndex = -1;
    private int penSelectedIndex = -1;

    boolean handlesVisible = true;
    /**
     * First and last selection line rectangles in content units; drawOverlay draws the handles
     * from them and onTouch uses them as drag anchors.
     */
    Rect sourceStartRect = new Rect();
    Rect endHandleRect = new Rect();
    /**
     * Text of the current selection or of the touched highlight, handed to the sync thread by
     * showSelectionPopup.
     */
    String pageText = "";
    public boolean isSelecting = false;
    /**
     * Frame that receives the crop view, the pulse indicator and the text highlight overlays;
     * set_contents_framelayout must set it before any of those are shown.
     */
    private FrameLayout contentFrame = null;
    private float touchLastX = 0.0F;
    private float touchLastY = 0.0F;
    /**
     * Makes setScrollPosition take a fresh capture (and recycle it afterwards) and makes
     * onScrollChanged skip one scroll.
     */
    boolean skipNextScroll = false;
    /**
     * When isDoublePageTurn is set, onSpineLoaded posts message 1008 and releases the view to the
     * delegate; resetViewState clears it.
     */
    public boolean isDoublePageTurning = false;
    public boolean isDoublePageTurn = false;
    private int scrollStartX = 0;
    private int scrollStartY = 0;
    public int scrollOffset = 0;
    /**
     * Keep the first-page and last-page toasts to one each; a page check that finds neither end
     * resets both.
     */
    private boolean firstPageWarned = false;
    private boolean lastPageWarned = false;
    /**
     * Global page number at which the current chapter starts (the spine item's distancePage), set
     * by onSpineLoaded and read by ret_onresize.
     */
    int pageNumber = 0;
    // Text, page and extra of a selection handed to the sync listeners (ReflowMessageThread
    // writes them before it sends 4000, 4002 or 4003; a touched memo's marker before 4004).
    public String pendingText = "";
    public int pendingPage = 0;
    public String pendingExtra = "";
    // Set when the next chapter load must run the blank-page script first.
    boolean blankPending = false;
    /**
     * Set by findHighlightPosition so that the next ret_find_highlight_real_position posts message
     * 2013 with the element index instead of moving the page.
     */
    boolean isQueryPending = false;
    /**
     * Four ';'-separated fields (start path, start offset, end path, end offset) that
     * findHighlightPosition sends to the native layer; ret_make_book_mark_range sets it for
     * LAYOUT_DOUBLE and loadChapter empties it.
     */
    public String currentAnchor = "";
    /**
     * Chapter page total, refreshed each time a long press starts a selection.
     */
    public int totalPages = 0;
    public boolean bodyFontSizeChanged = false;

    ArrayList selectionRects = new ArrayList();
    /**
     * MediaFragment clips of the book loaded by getSmilInfo; the bridge's position callbacks fill
     * in start and end pages for those on the current spine, and handleTapZone checks whether any
     * exist.
     */
    public ArrayList pendingHighlights = new ArrayList();
    ArrayList searchResults = null;

    /**
     * Progress dot rows computed in drawOverlay2 (18/40 and 1/3 of the view height); handleTapZone
     * compares a tap's pixel y with them, and they stay -1 until the first draw.
     */
    private int dotRowTop = -1;
    private int dotRowBottom = -1;
    public boolean isSearchMode = false;
    /**
     * Web view scale read once in init; it converts content units to view pixels throughout the
     * drawing and touch code.
     */
    public float pixelScale = 0.0F;
    /**
     * Seeded in init with the chapter page total, which is 0 because pageList is still empty then;
     * loadChapter and drawHighlights later store the theme's selection colour in it for the dashed
     * outline.
     */
    int spineTotalPage = 0;
    public boolean redrawEnabled = true;
    /**
     * Cleared before showSelectionPopup invalidates and set by drawOverlay once the handles have
     * been drawn.
     */
    boolean isInvalidated = false;
    Rect clipRect = new Rect();
    /**
     * Touch overlay that handlePageCurlTouch hides when a curl turn starts.
     */
    public LinearLayout touchLayout = null;
    private float pinchStartX = 0.0F;
    private float pinchStartY = 0.0F;
    private TextView statusText = null;
    /**
     * Toast shown by showLoadError, kept so it can be cancelled when the next error arrives.
     */
    private Toast toast = null;
    boolean bookmarkMessageActive = false;
    int messageType = 0;
    String mediaHref = "";
    /**
     * -1 until loadCss runs, then the chosen index plus one; passed to the native chapter loader,
     * and applyPageTarget records whether it is set.
     */
    int cssIndex = -1;
    int mediaWordIndex = -1;
    String cfiRoot = "";
    /**
     * Set by openSpineItem; the first scrollToFlipPoint afterwards waits 1000 ms instead of 100 ms
     * before message 303 and clears it.
     */
    public boolean firstLoadPending = false;
    /**
     * When true no snapshot is captured, and text highlight overlays are painted black instead of
     * the accent colour.
     */
    private boolean bitmapDisabled = false;
    /**
     * True when the first spine's markup contains the search text after its first character.
     */
    public boolean containsSearchText = false;
    boolean hasSvg = false;

    /**
     * Handlers built around this view; bridge callbacks and touch code post numbered messages to
     * them so that view work happens on the thread each handler is bound to.
     */
    public final Handler uiHandler = new WebMessageHandler(this);
    private Handler memoHandler = new ResultHandler(this);
    private Handler layoutHandler = new LayoutSizeHandler(this);
    private Handler resetHandler = new ResetStateHandler(this);
    private Handler dismissHandler = new DismissHandler(this);
    private Handler pageInfoHandler = new PageInfoHandler(this);

    /**
     * Selection record, href and text that onClick passes to showSelectionPopup when a tap lands
     * while a selection is shown.
     */
    AnnotationRecord pendingSelection = null;
    String selectionHref = "";
    String selectionText = "";

    private Handler pageHandler = new ContentUpdateHandler(this);
    Handler positionHandler = new PositionHandler(this);

    /**
     * Listener given to the PenMenu by showSelectionPopup, and colour listener created by
     * createSelectionCallback for the HighlightPenMenu.
     */
    public HighlightActionListener selectionCallback = null;
    public HighlightColorListener annotationHandler = null;

    /**
     * When both isMemoPending and endHandleActive are set, onClick re-applies the touched
     * highlight natively and handleAnnotationEvent reuses its memo text and style.
     */
    boolean isMemoPending = false;
    boolean endHandleActive = false;
    /**
     * When set, ret_checkReplaceCss reloads the page once and clears it instead of posting message
     * 2011.
     */
    public boolean isHighlightEnabled = false;
    public int selectionMode = 0;
    String viewName = "";

    // 미디어 오버레이
    private boolean cssIndexSet = false;
    /**
     * A pending x:y target from applyPageTarget; showMediaOverlay marks it with a pulse indicator,
     * and resetDragHandle or the next down event removes it.
     */
    boolean dragHandlePending = false;
    /**
     * Point for the pulse indicator in view pixels, measured within the current page.
     */
    private Point mediaAnchorPoint = null;
    FrameLayout mediaContainer = null;
    private PulseIndicatorView mediaController = null;
    /**
     * Pending media jump from applyPageTarget: the type filter, which item of that type, and the
     * start in seconds, all read by playMediaAtIndex.
     */
    boolean mediaJumpPending = false;
    private String mediaTypeFilter = "";
    private int mediaIndex = -1;
    private int mediaStartSeconds = -1;

    /** text 하이라이트 */
    boolean textRectsPending = false;
    /**
     * Text rectangles in view pixels waiting to be flashed (while textRectsPending is set), and
     * the overlay views showHighlightLayers built for them.
     */
    private ArrayList highlightRects = null;
    private ArrayList highlightLayers = null;

    /**
     * Set once handlePageCurlTouch starts a curl turn and cleared by handleTouchUpPageTurn; while
     * set, long presses and view clicks are ignored and touch moves drive the curl.
     */
    public boolean isSwipeDisabled;
    /**
     * Delegate page count mode read at chapter load; the curl code does nothing when it is 4.
     */
    int savedPosition;
    /**
     * Makes the next drawHighlights drop the snapshot and send message 1002 instead of drawing
     * highlights.
     */
    public boolean snapshotResetPending;
    private HighlightDragController dragController;
    /**
     * Heading data for the current position, filled from bridge results by both loadPageInfo
     * methods.
     */
    public NavPoint2 layoutState = new NavPoint2();
    /**
     * Set by the load methods; goPreviousSpine and goNextSpine set 1, and flipToPage and
     * computeScrollDelta send message 306 when it is 7.
     */
    public int displayMode;
    /**
     * 1 when the web view starts in the left half of the screen, else 2; with page count 3 a
     * left-zone curl turn is refused on side 2 and a right-zone turn on side 1.
     */
    public int touchSide;
    /**
     * 2 for a curl turn started in the left zone, 1 for the right zone, and 0 after
     * handleTouchUpPageTurn finishes.
     */
    private int pageTurnDirection;
    private int currentPageState;
    String cfiSuffix;
    /**
     * True while the HighlightPenMenu is up (onDismissed clears it); presentSelectionPopup returns
     * early while it is set.
     */
    public boolean isPinchActive = false;
    /**
     * Reference size that setScrollPosition divides into the crop box size to get its scale.
     */
    int baseWidth;
    int baseHeight;
    /**
     * Action of the last touch event; setScrollPosition hides the crop view when it is 1
     * (ACTION_UP).
     */
    private int motionAction;
    public boolean dragMode = false;
    public boolean isMenuShown = false;
    String selectionFragment;
    /**
     * Memo text and style of the highlight being re-applied in onClick, reused by
     * handleAnnotationEvent for the new layer and record.
     */
    private String savedMemoText;
    private int savedMemoIndex;
    /**
     * Pen layer index chosen by the last tap on a highlight in onClick; the memo re-apply path
     * reads the layer at this index.
     */
    int activeHighlightIndex;
    float touchDownX;
    float touchDownY;
    // ================================================================
    // UI Components
    // ================================================================

    public AnnotationRecord copiedAnnotation = new AnnotationRecord();
    // ================================================================
    // Public fields
    // ================================================================

    public boolean isReflowMode2 = false;
    /**
     * handleTapZone does nothing while this is true.
     */
    public boolean isBusy2;
    /**
     * CFI parts kept by storeCfiPosition and loadPositionWithCfi, with cfiRoot and cfiSuffix
     * above.
     */
    int cfiIndex;
    int cfiOffset;
    /**
     * Set by getNewWebviewBitmap just before it invalidates.
     */
    public boolean needsRedraw;
    /**
     * Active class list from ret_smil_playback_active_list, searched for ":name:" by
     * applySmilParMapping, so it must have been set before that method runs.
     */
    String smilParMapping;
    /**
     * Script run by loadMediaInfos; it asks the page's media object for its media list only when
     * that object is defined in the page.
     */
    private static final String CALROVIO_JS_ID = "javascript:if(CalrovioMedia){CalrovioMedia.getMediaInfos(true);}";
    /**
     * Cleared on each down event; on release the pending long-press and hold runnables are removed
     * only while these are still false.
     */
    boolean longPressTriggered;
    boolean secondLongPressTriggered;
    /**
     * When set, the first handle move adds 15 content units of slack to the handle swap tests and
     * then clears it.
     */
    boolean firstMove;
    /**
     * Set by ret_long_tab_move; while set, a handle drag in onTouch takes its anchor from the
     * opposite end's rectangle.
     */
    boolean handleSwapped;
    /**
     * refreshPage sets it; clearCurrentRange and scheduleRefresh clear it, so scheduleRefresh runs
     * at most once per refreshPage.
     */
    public boolean interactive = true;
    boolean touchInProgress = false;
    /**
     * Size of the selection line under the finger or handle, recorded when the bridge sends
     * message 1003.
     */
    int selectionWidth;
    int selectionHeight;
    /**
     * tapInsideSelection is set when ret_long_tab_start finds the last touch on a selected line;
     * longTapStarted once a long-tap selection has begun.
     */
    boolean tapInsideSelection;
    boolean longTapStarted;
    /**
     * SVG fallbacks for images that could not be decoded, collected by
     * ret_image_src_attr_for_fallback, which sends message 3000 when any exist.
     */
    ArrayList<Reference> references;

    static {
        // Loads the native library behind the jni methods when the class is first initialized,
        // before any instance exists.
        System.loadLibrary("gitdenepub");
    }

    /**
     * Both constructors run init once, so every instance is wired the same way before use.
     */
    public ReflowWebView(Context context) {
        super(context);
        init();
    }

    public ReflowWebView(Context context, AttributeSet set) {
        super(context, set);
        init();
    }

    /**
     * Wires the web view's clients, the script bridge and this view's listeners, picks the storage
     * backend and prepares paints, managers and scale values. ConfigHolder must already hold a
     * config, since its colours and marker image are read here.
     */
    private void init() {
        selfRef = this;
        chromeClient = new ReflowWebChromeClient(this);
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(new ReflowWebViewClient(this));
        // The bridge object is exposed to page scripts under the global name "CALROVIO_Android".
        // Scripts call it by that exact name, so renaming it breaks those calls.
        webView.addJavascriptInterface(new ReflowJavaScriptInterface(this), "CALROVIO_Android");
        // Long clicks go to onLongClick, which consumes them, and every touch goes through
        // onTouch.
        webView.setOnLongClickListener(this);
        webView.setOnTouchListener(this);
        // storage backend selection; the second variant is the one in use
        switch (2) {
            case 1:
                contentLoader = new BookDao(context);
                annotationEditor = new BookmarkDao(context);
                bookmarkStore = new NoteStoreB(context);
                break;
            case 2:
                contentLoader = new BookStore(context);
                annotationEditor = new SqliteBookmarkStore(context);
                bookmarkStore = new PenDao(context);
                break;
            default:
                break;
        }
        // The managers act on the same webView and report highlight events back to this view.
        highlightManager = new HighlightManager(context, webView);
        highlightManager.setListener(this);
        mediaManager = new MediaLayerManager(context, webView);
        underlinePaint = new Paint();
        underlinePaint.setStrokeWidth(3.0F);
        strikePaint = new Paint();
        strikePaint.setStrokeWidth(3.0F);
        highlightRenderer = new SelectionPenController(context, webView);
        selectionPaint = new Paint();
        selectionPaint.setColor(ConfigHolder.getConfig().getSelectionColor());
        selectionLinePaint = new Paint();
        selectionLinePaint.setColor(ConfigHolder.getConfig().getDarkSelectionColor());
        selectionLinePaint.setStrokeWidth(2.0F);
        selectionLinePaint.setAntiAlias(true);
        // Colour used by the last highlight, kept in preferences between sessions.
        highlightColor = PreferenceStore.getLastUsedHighlightColor(context);
        density = getResources().getDisplayMetrics().density;
        // Example: density 2 gives a 12 px radius and touch areas built from it in
        // updateHighlightRects.
        highlightPadding = 6.0F * density;
        pixelScale = getScale();
        // pageList is still empty here, so this stores 0.
        spineTotalPage = getSpineTotalPage();
        markerBitmap = ConfigHolder.getConfig().getPreviewBitmap();
        // setScrollPosition reads the web view's drawing cache, which needs this enabled.
        webView.setDrawingCacheEnabled(true);
    }

    /**
     * Also resets the remembered point, so the next setScrollPosition draws again even for the
     * same point.
     */
    private void hidePenView() {
        if (memoView != null && memoLayer != null) {
            memoLayer.setVisibility(4);
            memoView.setVisibility(4);
            penStartIndex = -1;
            penEndIndex = -1;
        }
    }

    /**
     * A selection counts as shown when the selection pen layer exists and has at least one
     * rectangle.
     */
    private boolean hasSelectionRects() {
        return highlightRenderer.penLayer != null && highlightRenderer.penLayer.highlightRects != null
                && highlightRenderer.penLayer.highlightRects.size() > 0;
    }

    /** Converts a point on the view into content coordinates of the current page. */
    private Point adjustPointForPage(Point point) {
        Point adjusted = new Point(point);

        // Continuous mode (page config 4, format not 3) adds the scroll; vertical format adds the
        // page's vertical offset; otherwise the horizontal page offset. Example: page 3,
        // htmlUnitWidth 360 and pixelScale 2 add (3 - 1) * 360 * 2 = 1440 to x.
        if (PreferenceStore.getPageConfig(context) == 4 && pageState2.epubFormat != 3) {
            if (pageState2.epubFormat != 3) {
                adjusted.x += getScrollX();
                adjusted.y += getScrollY();
            }
        } else if (pageState2.epubFormat == 3) {
            adjusted.y = (int) ((pageState2.page - 1) * htmlUnitHeight * pixelScale) + adjusted.y;
        } else {
            adjusted.x = (int) ((pageState2.page - 1) * htmlUnitWidth * pixelScale) + adjusted.x;
        }
        return adjusted;
    }

    /** Offsets a rect from web view coordinates into screen coordinates. */
    Rect convertRect(Rect rect) {
        Rect result = new Rect(rect);
        int[] location = new int[2];
        // getLocationOnScreen gives the web view's top-left on screen; adding it to each edge
        // moves the rect into screen coordinates, so a view at (0, 120) turns top 40 into 160.
        webView.getLocationOnScreen(location);
        result.left = result.left + location[0];
        result.right = result.right + location[0];
        result.top = result.top + location[1];
        int bottom = result.bottom;
        result.bottom = location[1] + bottom;
        return result;
    }

    /**
     * Turns a position reported through ret_find_highlight_real_position into a chapter page and
     * flips there. When param is 1 the target goes through computePageCount; otherwise
     * clampPageNumber bounds it using the old page and the chapter total. The chosen page is
     * written to pageState2 before flipToPage runs.
     */
    private void goToPage(int targetPage, int param, int delay) {
        int oldPage = pageState2.page;
        int newPage;
        int maxPage;

        if (param == 1) {
            if (PreferenceStore.getPageConfig(context) == 4 && pageState2.epubFormat != 3) {
                if (pageState2.epubFormat == 3) {
                    newPage = ReaderUtil.computePageCount(targetPage, htmlUnitHeight);
                } else {
                    newPage = ReaderUtil.computePageCount(targetPage, htmlUnitHeight);
                }
            } else {
                if (pageState2.epubFormat == 3) {
                    newPage = ReaderUtil.computePageCount(targetPage, htmlUnitWidth);
                } else {
                    newPage = ReaderUtil.computePageCount(targetPage, htmlUnitHeight);
                }
            }
            pageState2.page = newPage;
        } else {
            maxPage = getSpineTotalPage();
            if (PreferenceStore.getPageConfig(context) == 4 && pageState2.epubFormat != 3) {
                if (pageState2.epubFormat == 3) {
                    newPage = ReaderUtil.clampPageNumber(targetPage, oldPage, maxPage, htmlUnitWidth);
                } else {
                    newPage = ReaderUtil.clampPageNumber(targetPage, oldPage, maxPage, htmlUnitHeight);
                }
            } else {
                if (pageState2.epubFormat == 3) {
                    newPage = ReaderUtil.clampPageNumber(targetPage, oldPage, maxPage, htmlUnitHeight);
                } else {
                    newPage = ReaderUtil.clampPageNumber(targetPage, oldPage, maxPage, htmlUnitWidth);
                }
            }
            pageState2.page = newPage;
        }

        // The old page is read before page is overwritten, so flipToPage receives both the
        // old and the new page.
        flipToPage(newPage, oldPage, "", true, delay);
    }

    /**
     * Packs one selection report from the bridge into an AnnotationMessage and posts it to
     * pageHandler; bridge methods run on the web view's background thread, so the message carries
     * the work to the thread pageHandler is bound to.
     */
    final void postAnnotationMessage(int pk, String text, String type, String memo,
        int color, String startPath, String endPath, String created, int flag, String penId, String attributes) {
        AnnotationMessage object = new AnnotationMessage();
        object.pk = pk;
        object.text = text;
        object.type = type;
        object.memo = memo;
        object.color = color;
        object.startPath = startPath;
        object.endPath = endPath;
        object.created = created;
        object.flag = flag;
        object.penId = penId;
        object.attributes = attributes;

        Message message = pageHandler.obtainMessage();
        message.obj = object;
        pageHandler.sendMessage(message);
    }

    /**
     * Starts the memo screen for request 1010 with screen positions. A range whose middle lies in
     * the lower half grows from the bottom (anim 2), else from the top (anim 1); the position
     * extra looks at the top alone. Example: web view height 1000, top 600, bottom 700 give middle
     * 650 >= 500, so anim 2 and position 2. context must be an Activity or the cast fails.
     */
    void openMemo(int top, int bottom, boolean isNew, String memo, String penUUID) {
        // handleAnnotationEvent copies this field into memo records, so it is emptied before a
        // memo screen opens.
        lastSelectionText = "";

        int[] location = new int[2];
        webView.getLocationOnScreen(location);
        // Screen coordinates of the range: the web view's screen top plus the given offsets.
        int newTop = location[1] + top;
        int newBottom = location[1] + bottom;

        int animType;
        if ((bottom - top) / 2 + top >= getWebViewHeight() / 2) {
            animType = 2;
        } else {
            animType = 1;
        }

        int position = top >= getWebViewHeight() / 2 ? 2 : 1;

        Intent intent = new Intent(context, HighLightMemo.class);
        intent.putExtra("intent_anim_gubun", animType);
        intent.putExtra("intent_memo_pos_gubun", position);
        intent.putExtra("intent_status_bar_height", lastSpineIndex);
        intent.putExtra("intent_webview_bottom_pos", location[1] + getWebViewHeight());
        intent.putExtra("intent_screen_top", newTop);
        intent.putExtra("intent_screen_bottom", newBottom);
        intent.putExtra("intent_new_memo", isNew);
        intent.putExtra("intent_memo_text", memo);
        intent.putExtra("intent_pen_pk", penUUID);
        intent.putExtra("intent_my_webview_index", currentSpineIndex);
        ((Activity) context).startActivityForResult(intent, 1010);

        if (animType == 1) {
            ((Activity) context).overridePendingTransition(R.anim.grow_from_top, R.anim.grow_from_top);
        } else {
            ((Activity) context).overridePendingTransition(R.anim.grow_from_bottom, R.anim.grow_from_bottom);
        }
    }

    /** Hands a bookmark (11) or annotation (21) highlight to the native layer. */
    void sendHighlightToNative(int type, BookmarkItem bookmark, AnnotationRecord record) {
        // Type 11 sends a BookmarkItem under its key with no colour; type 21 sends an
        // AnnotationRecord under its uuid with highlightStyle as both colour and style. Other
        // types do nothing, and the argument for the other type may be null, as redrawAnnotations
        // passes it.
        if (type == 11) {
            String startNode = bookmark.anchorNodeId;
            int startOffset = bookmark.anchorOffset;
            String endNode = bookmark.focusNodeId;
            int endOffset = bookmark.focusOffset;
            String key = bookmark.getKey();
            if (!inputDisabled) {
                jniCalrovioSetTextHighlight(webView, type, 1, key, "", 0,
                        startNode, startOffset, endNode, endOffset,
                        pageState2.epubFormat, 0, bookmark.option);
            }
        } else if (type == 21) {
            String startNode = record.anchorNodeId;
            int startOffset = record.anchorOffset;
            String endNode = record.focusNodeId;
            int endOffset = record.focusOffset;
            String key = record.uuid;
            int color = record.highlightStyle;
            int style = record.highlightStyle;
            if (!inputDisabled) {
                jniCalrovioSetTextHighlight2(webView, type, 1, "", key, color,
                        startNode, startOffset, endNode, endOffset,
                        pageState2.epubFormat, style, 0, record.option);
            }
        }
    }

    /**
     * Handles a MathML image save request: marks pendingSpineChange so the next saveContent writes
     * the page, and posts the image data as a ResourceItem in message 312.
     */
    final void postMediaMessage(int mediaId, String mediaText, int width, int height) {
        pendingSpineChange = true;
        ResourceItem item = new ResourceItem();
        item.id = mediaId;
        item.name = mediaText;
        item.width = width;
        item.height = height;
        Message msg = uiHandler.obtainMessage(312);
        msg.obj = item;
        uiHandler.sendMessage(msg);
    }

    /**
     * Moves to the target page and remembers a pending position, media item or text rects
     * to show once the page is there.
     */
    final void applyPageTarget(int targetPageId, String rectList, String position, String mediaType,
            int mediaIdx, int mediaStart, int mode, int delay) {
        // cssIndexSet makes onTouch clear the highlight overlays on the next down event when a CSS
        // choice is active.
        if (cssIndex == -1) {
            cssIndexSet = false;
        } else {
            cssIndexSet = true;
        }

        int currentPageD = pageState2.page;
        int posX = 0;
        int posY = 0;

        // position is "x:y" in content units of the whole chapter; a string without ':' throws
        // ArrayIndexOutOfBoundsException.
        if (position.length() > 0) {
            dragHandlePending = true;
            String[] parts = position.split(":");
            posX = (int) Float.parseFloat(parts[0]);
            posY = (int) Float.parseFloat(parts[1]);
        }

        // A video target, or an audio target with an index and a non-negative start, is kept for
        // playMediaAtIndex.
        if (mediaType.toLowerCase().equals("video")
                || mediaType.toLowerCase().equals("audio") && mediaIdx != -1 && mediaStart >= 0) {
            mediaJumpPending = true;
            mediaTypeFilter = mediaType;
            mediaIndex = mediaIdx;
            mediaStartSeconds = mediaStart;
        }

        // Text rectangles are used only when no position or media target is pending. They arrive
        // as groups of four numbers (left, top, right, bottom); each is taken modulo the page size
        // and scaled, so left 800 with htmlUnitWidth 360 and pixelScale 2 becomes 80 * 2 = 160.
        // Numbers after the last full group are ignored.
        if (!dragHandlePending && !mediaJumpPending && rectList.length() > 0) {
            if (highlightRects == null) {
                highlightRects = new ArrayList();
            } else {
                highlightRects.clear();
            }

            String[] parts = rectList.split(",");
            if (parts.length >= 4) {
                textRectsPending = true;
                for (int k = 0; k < parts.length / 4; k++) {
                    int left = (int) (Float.parseFloat(parts[k * 4]) % htmlUnitWidth * pixelScale);
                    int top = (int) (Float.parseFloat(parts[k * 4 + 1]) % htmlUnitHeight * pixelScale);
                    int right = (int) (Float.parseFloat(parts[k * 4 + 2]) % htmlUnitWidth * pixelScale);
                    int bottom = (int) (Float.parseFloat(parts[k * 4 + 3]) % htmlUnitHeight * pixelScale);
                    Rect rect = new Rect(left, top, right, bottom);
                    highlightRects.add(rect);
                }
            }
        }

        int maxLimitPageD = getSpineTotalPage();
        int targetPageD;
        // Same layout split as goToPage: continuous mode bounds the page by height, paged modes by
        // the page size along their axis.
        if (PreferenceStore.getPageConfig(context) == 4 && pageState2.epubFormat != 3) {
            if (pageState2.epubFormat == 3) {
                targetPageD = ReaderUtil.clampPageNumber(targetPageId, currentPageD, maxLimitPageD, htmlUnitWidth);
            } else {
                targetPageD = ReaderUtil.clampPageNumber(targetPageId, currentPageD, maxLimitPageD, htmlUnitHeight);

                // In continuous mode the indicator point is the position modulo one page, in
                // pixels.
                if (dragHandlePending) {
                    if (mediaAnchorPoint == null) {
                        mediaAnchorPoint = new Point();
                    }
                    mediaAnchorPoint.x = (int) (posX % htmlUnitWidth * pixelScale);
                    mediaAnchorPoint.y = (int) (posY % htmlUnitHeight * pixelScale);
                }
            }
        } else if (pageState2.epubFormat == 3) {
            targetPageD = ReaderUtil.clampPageNumber(targetPageId, currentPageD, maxLimitPageD, htmlUnitHeight);
        } else {
            targetPageD = ReaderUtil.clampPageNumber(targetPageId, currentPageD, maxLimitPageD, htmlUnitWidth);

            // In horizontal paged format the position's y moves whole pages: posY 1500 with
            // htmlUnitHeight 600 adds 2 pages, and x and y within the page give the indicator
            // point.
            if (dragHandlePending) {
                targetPageD = targetPageD + posY / htmlUnitHeight;
                if (mediaAnchorPoint == null) {
                    mediaAnchorPoint = new Point();
                }
                mediaAnchorPoint.x = (int) (posX % htmlUnitWidth * pixelScale);
                mediaAnchorPoint.y = (int) (posY % htmlUnitHeight * pixelScale);
            }
        }

        // page is updated before flipToPage, while the page before the move is passed
        // separately as the old page.
        pageState2.page = targetPageD;
        flipToPage(targetPageD, currentPageD, "", true, delay);

        // already on the target page: show the pending items right away
        if (delay == 0 && currentPageD == targetPageD && webViewDelegate.getPageCount() != 4) {
            // One message per pending kind; when this branch is not taken the flags stay set, and
            // onTouch clears all of them on the next down event.
            if (dragHandlePending) {
                uiHandler.sendEmptyMessage(2100);
            }
            if (mediaJumpPending) {
                uiHandler.sendEmptyMessage(2102);
            }
            if (textRectsPending) {
                uiHandler.sendEmptyMessage(2103);
            }
        }
    }

	  
	/**
	 * Inflates the handle layer matching layoutDirection, connects it to a new drag controller
	 * that reports to this view, and tags the start and end handles 0 and 1 for their shared touch
	 * listener.
	 */
	private void initSelectionHandles(Context context, int layoutDirection) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// 3 = vertical layout, 2 = right-to-left layout
		if (layoutDirection == 3) {
    	    dragLayer = (DragLayer) inflater.inflate(R.layout.selection_drag_layer_vertical, null);
		} else if (layoutDirection == 2) { 
    	    dragLayer = (DragLayer) inflater.inflate(R.layout.selection_drag_layer_rtl, null);
		} else {
    	    dragLayer = (DragLayer) inflater.inflate(R.layout.selection_drag_layer, null);
		}
    	    
        // Drag controller
        dragController = new HighlightDragController(context);
        dragController.setListener(this);
        dragController.addTarget(dragLayer);
	    dragLayer.setDragController(dragController);
	    
	    leftPageImage = ((ImageView)dragLayer.findViewById(R.id.startHandle));
	    leftPageImage.setTag(0);
	    endHandleView = ((ImageView)dragLayer.findViewById(R.id.endHandle));
	    endHandleView.setTag(1);
	    
	    WebViewTouchListener listener = new WebViewTouchListener(this);
	    leftPageImage.setOnTouchListener(listener);
	    endHandleView.setOnTouchListener(listener);
	}
	
	/**
	 * Draws the highlights, underlines, strikethroughs and marked areas of the current page
	 * on top of the page snapshot.
	 */
	private void drawHighlights(Canvas canvas) {
		// A pending reset drops the snapshot and asks for a new capture through message 1002
		// instead of drawing this frame.
		if (snapshotResetPending) {
			snapshotResetPending = false;
			snapshotBitmap = null;
			uiHandler.sendEmptyMessage(1002);
		} else if (snapshotBitmap != null) {
			// While highlights are painted from the snapshot, the manager's memo views are hidden.
			highlightManager.hideMemos();
			int theme = PreferenceStore.getBookBackground(context);
			int layerCount = highlightManager.layers.size();
			for (int i = 0; i < layerCount; i++) {
				PenLayer layer = (PenLayer) highlightManager.layers.get(i);
				int highlightStyle = layer.getHighlightStyle();
				int segmentCount = layer.highlightRects.size();
				for (int j = 0; j < segmentCount; j++) {
					// only draw highlights which belong to the current chapter
					if (layer.drawMode != 2) {
						// A layer whose key has no record, or whose record belongs to another
						// spine, is skipped.
						int index = findHighlightIndexByKey(layer.highlightText);
						if (index == -1 || ((AnnotationRecord) annotationItems.get(index)).spineIndex != pageState2.spineIndex) {
							break;
						}
					}
					AnnotationSegment segment = (AnnotationSegment) layer.highlightRects.get(j);
					int left = segment.left;
					int top = segment.top;
					int right = segment.right;
					int bottom = segment.bottom;
					int offset;
					// Continuous mode: segments outside the visible scroll range are skipped and
					// no page offset is applied.
					if (PreferenceStore.getPageConfig(context) == 4 && pageState2.epubFormat != 3) {
						if (pageState2.epubFormat == 3) {
							offset = 0;
						} else {
							int scrollY = webView.getScrollY();
							int visibleBottom = getWebViewHeight() + scrollY;
							if (bottom < scrollY || visibleBottom < top) {
								continue;
							}
							offset = 0;
						}
					} else if (pageState2.epubFormat == 3) {
						offset = (int) ((pageState2.page - 1) * htmlUnitHeight * pixelScale);
						top -= offset;
						bottom -= offset;
					} else {
						// Horizontal format: offset = (page - 1) * htmlUnitWidth * pixelScale,
						// 1440 on page 3 with width 360 and scale 2; a segment with a negative
						// left ends this layer.
						offset = (int) ((pageState2.page - 1) * htmlUnitWidth * pixelScale);
						if (left < 0) {
							break;
						}
						left -= offset;
						right -= offset;
					}
					// Only segments clipped to the view width and lying within the snapshot's
					// height are drawn.
					if (left >= 0) {
						if (right > getWebViewWidth() - 1) {
							right = getWebViewWidth() - 1;
						}
						if (top >= 0 && bottom >= 0 && bottom <= snapshotBitmap.getHeight()) {
							Rect source = new Rect();
							Rect target = new Rect();
							// drawMode 2: the native layer recolours the snapshot pixels under the
							// segment with style -1, the result is cached on the segment, and a 2
							// px dashed outline inset by 1 px is drawn in the theme's selection
							// colour.
							if (layer.drawMode == 2) {
								if (segment.cachedBitmap == null) {
									int pixelCount = (right - left) * (bottom - top);
									// An empty area is skipped; disabled input stops all drawing
									// for this frame.
									if (pixelCount < 1) {
										continue;
									}
									if (inputDisabled) {
										return;
									}
									int[] pixels = new int[pixelCount];
									snapshotBitmap.getPixels(pixels, 0, right - left, left, top, right - left, bottom - top);
									// An empty result from the native call skips the segment.
									int[] marked = jniHighlight(pixels, right - left, bottom - top, theme, -1);
									if (marked.length < 1) {
										continue;
									}
									segment.cachedBitmap = Bitmap.createBitmap(marked, 0,
											right - left, right - left, bottom - top, snapshotBitmap.getConfig());
								}
								source.set(0, 0, right - left, bottom - top);
								if (pageState2.epubFormat == 3) {
									target.set(left, top + offset, right, bottom + offset);
								} else {
									target.set(left + offset, top, right + offset, bottom);
								}
								canvas.drawBitmap(segment.cachedBitmap, source, target, null);
								target.left++;
								target.top++;
								target.right--;
								target.bottom--;
								// Background 2 uses the dark selection colour for the outline.
								if (PreferenceStore.getBookBackground(context) == 2) {
									spineTotalPage = ConfigHolder.getConfig().getDarkSelectionColor();
								} else {
									spineTotalPage = ConfigHolder.getConfig().getSelectionColor();
								}
								Paint paint = new Paint();
								paint.setColor(spineTotalPage);
								paint.setStyle(Paint.Style.STROKE);
								paint.setPathEffect(new DashPathEffect(new float[]{6.0F, 6.0F}, 0.0F));
								paint.setStrokeWidth(2.0F);
								canvas.drawRect(target, paint);
							} else if (highlightStyle == 0) {
								if (segment.cachedBitmap == null) {
									int pixelCount = (right - left) * (bottom - top);
									if (pixelCount < 1) {
										continue;
									}
									if (inputDisabled) {
										return;
									}
									int[] pixels = new int[pixelCount];
									snapshotBitmap.getPixels(pixels, 0, right - left, left, top, right - left, bottom - top);
									int[] marked = jniHighlight(pixels, right - left, bottom - top, theme, layer.highlightStyle);
									if (marked.length < 1) {
										continue;
									}
									segment.cachedBitmap = Bitmap.createBitmap(marked, 0,
											right - left, right - left, bottom - top, snapshotBitmap.getConfig());
								}
								source.set(0, 0, right - left, bottom - top);
								if (pageState2.epubFormat == 3) {
									target.set(left, top + offset, right, bottom + offset);
								} else {
									target.set(left + offset, top, right + offset, bottom);
								}
								canvas.drawBitmap(segment.cachedBitmap, source, target, null);
							} else if (highlightStyle == 1) {
								if (PreferenceStore.getBookBackground(context) == 2) {
									underlinePaint.setColor(context.getResources().getColor(R.color.highlight_color_underline1_black_theme));
								} else {
									underlinePaint.setColor(context.getResources().getColor(R.color.highlight_color_underline1));
								}
								if (pageState2.epubFormat == 3) {
									canvas.drawLine(left, top + offset, left, bottom + offset, underlinePaint);
								} else {
									canvas.drawLine(left + offset, bottom, right + offset, bottom, underlinePaint);
								}
							} else if (highlightStyle == 2) {
								if (PreferenceStore.getBookBackground(context) == 2) {
									strikePaint.setColor(context.getResources().getColor(R.color.highlight_color_strikethrough_black_theme));
								} else {
									strikePaint.setColor(context.getResources().getColor(R.color.highlight_color_strikethrough));
								}
								if (pageState2.epubFormat == 3) {
									int lineX = (left + right) / 2 - 3;
									canvas.drawLine(lineX, top + offset, lineX, bottom + offset, strikePaint);
								} else {
									int lineY = (top + bottom) / 2 + 3;
									canvas.drawLine(left + offset, lineY, right + offset, lineY, strikePaint);
								}
							}
						}
					}
				}
			}
		} else if (!highlightManager.memosShown) {
			highlightManager.showMemos();
		}
	}
	
	/**
	 * Packs a selection report into a PageEvent and posts it to pageInfoHandler;
	 * ret_selectionChanged and both long-tap callbacks use it.
	 */
	private void postNoteMessage(int position, String spine, String beginAnchor, String endAnchor, String text) {
		PageEvent info = new PageEvent();
		info.eventType = position;
		info.recordId = spine;
		info.styleData = beginAnchor;
		info.paddingData = endAnchor;
		info.additionalInfo = text;
		
		Message message = pageInfoHandler.obtainMessage();
		message.obj = info;
		pageInfoHandler.sendMessage(message);
	}
	
	/**
	 * Packs a bookmark range report (text, cfi, key) into a FileInfo and posts it to memoHandler.
	 */
	private void postBookmarkMessage(String position, String order, String direction) {
		FileInfo info2 = new FileInfo();
		info2.text = position;
		info2.cfi = order;
		info2.annotationKey = direction;
		
		Message message = memoHandler.obtainMessage();
		message.obj = info2;
		memoHandler.sendMessage(message);
	}
	
	/**
	 * Posts a tapped anchor as message 308 carrying an AnchorNode; while a chapter is loading the
	 * tap becomes state event 5 instead.
	 */
	private void postAnchorMessage(String anchor, String href, String beginAnchor, String endAnchor, String text, String note) {
		if (isLoading) {
			sendStateEventFive();
		} else {
			AnchorNode node = new AnchorNode();
			node.position = anchor;
			node.href = href;
			node.beginAnchor = beginAnchor;
			node.endAnchor = endAnchor;
			node.title = text;
			node.epubType = note;
			
			Message message = uiHandler.obtainMessage(308);
			message.obj = node;
			// The anchor is posted with message 308 after 350 ms.
			uiHandler.sendMessageDelayed(message, 350L);
		}
	}
   
 	/**
 	 * Loads one chapter: resets per-chapter state, sets theme paints, uses the saved MathML
 	 * variant of the file when one exists, gets the markup from the native loader and hands it to
 	 * the web view. A null result shows the error page and a dialog; otherwise the view is marked
 	 * not ready until loading finishes.
 	 */
 	private void loadChapter(String path, String book, int pageHint) {
 		if (PreferenceStore.getPageConfig(context) == 4) {
 		}
 		
 		// The snapshot, frames and selection rects belong to the previous chapter.
 		snapshotBitmap = null;
 		
 		iFrameList.clear();
 				    	
    	selectionRects.clear();
    	
		// direction and language are kept for getDirectionInHtml and getLanguageInHtml, and
		// savedPosition keeps the page count mode for the curl checks.
		direction = pageState2.epubFormat;
		language = pageState2.language;
		savedPosition = webViewDelegate.getPageCount();

		// A new chapter starts with no handle drag, pending position or memo edit.
		leftHandleDragging = false;
		dragHandlePending = false;
    	isMemoPending = false;
    	endHandleActive = false;
    	
    	// Background 2 selects the dark-theme underline, strikethrough and selection colours.
    	if (PreferenceStore.getBookBackground(context) == 2) {
    		underlinePaint.setColor(context.getResources().getColor(R.color.highlight_color_underline1_black_theme));
    		strikePaint.setColor(context.getResources().getColor(R.color.highlight_color_strikethrough_black_theme));
    		
    		spineTotalPage = ConfigHolder.getConfig().getDarkSelectionColor();
    	} else {
    		underlinePaint.setColor(context.getResources().getColor(R.color.highlight_color_underline1));
    		strikePaint.setColor(context.getResources().getColor(R.color.highlight_color_strikethrough));
    		
    		spineTotalPage = ConfigHolder.getConfig().getSelectionColor();
    	}
    	
    	this.bookDir = path;
    	this.bookFileName = book;
    	this.bookFilePath = this.bookDir + "/" + this.bookFileName;
    	
    	String dataFileName = book;
    
	    // A MathML version saved earlier by saveContent is loaded instead of the original file.
	    if (FileUtil.fileExists(getMathMLFilePath(this.bookFilePath))) {
	    	dataFileName = getMathMLFilePathOrPrefix(this.bookFileName);
	    }
	    
	    String dataFilePath = ReaderUtil.buildFileUrl(path, dataFileName);
 		    	   	 	
	    Point point6 = DeviceUtils.getScreenSize(context);
	    int pageConfig = PreferenceStore.getPageConfig(context);
	    int orientationBySize = DeviceUtils.getOrientationBySize(context);
	    
	    // load the chapter
		if (!inputDisabled) {
			boolean bool = false;
			// Japanese books get the native loader's Japanese layout flag when that layout is
			// enabled.
			if(AppConfig.jaLayoutEnabled && pageState2.language.equals("ja"))
				bool = true;
			
			String html = "";
			// With a non-default resource loader the markup is read here: first from the book
			// syncer in sync mode, then, if that gave nothing, from internal storage. The default
			// loader leaves html empty.
			if (AppConfig2.resourceLoader != ResourceLoader.DEFAULT) {
	 			if (AppConfig2.syncEnabled && ReaderState.isNightMode && SyncRegistry.bookSyncer != null) {
	 				dataFileName = getMathMLFilePathOrPrefix(dataFileName);
					File crossSyncer = new File(dataFileName);	
					
					byte[] fileText = SyncRegistry.bookSyncer.readResourceInDir(pageState2.bookId, crossSyncer.getName());
					if (fileText != null) {
						html = new String(fileText);
					}
	 			}
				
				if (html == null || html.length() == 0) {
					html = FileUtil.readInternalText(dataFilePath);
				}
			}
			
	 		// Returns the page markup as bytes, or null when the chapter could not be prepared.
	 		byte[] bytes = jniLoadDataReflow(dataFilePath, path, dataFileName, pageHint,
	 				pageState2.epubFileName,
	 				pageState2.drmId,
	 				pageState2.drmVersion,
	 				pageState2.epubFormat,
	 				point6.x, point6.y, pageConfig, orientationBySize, cssIndex,
	 				pageState2.searchText,
	 				bool, html);
		
			// -1: not loaded, 0: plain content, 1: contains MathML
			int mathml = -1;
			String str;
	 	    if (bytes != null) {
				currentAnchor = "";
				
				str = new String(bytes);
	 			
	         	webView.loadDataWithBaseURL(dataFilePath, str,
	        			MimeTypes.contentTypeFor(dataFilePath, true), "utf-8", null);
	         
	         	// mathml and hasSvg record whether the markup contains math or svg tags;
	         	// reflowFlag follows mathml unless page state keeping is off.
	         	if (str.toLowerCase().indexOf("<math") > 0) {
	         		mathml = 1;
	         	} else {
	         		mathml = 0;
	         	}
	         	
	         	if (str.toLowerCase().indexOf("<svg") > 0) {
	         		hasSvg = true;
	         	} else {
	         		hasSvg = false;
	         	}
	         	
	         	// Only the first spine is checked for the search text.
	         	if (pageState2.spineIndex == 0 && pageState2.searchText.length() > 0 && str.indexOf(pageState2.searchText) > 0) {
	         		containsSearchText = true;
	     		} else {
	     			containsSearchText = false;
	     		}
	 		}
					
			// mathml is still -1 only when the native loader returned null.
			if (mathml == -1) {     	
	        	showErrorPage();
	    		String label22 = context.getString(R.string.book_list_msg_not_support_drm);
	        	AlertDialog.Builder builder = new AlertDialog.Builder(context);
	        	builder.setTitle(R.string.label_inform)
	        	.setMessage(label22)
	        	.setCancelable(false)
	        	.setPositiveButton(R.string.label_ok, new DialogDismissListener2(this)).show();	 
	        	
			} else {			
				// reflowFlag blocks selections (handleLongPress and beginLongPress show a toast
				// instead) and keeps reloadHighlights and reloadAnnotations from loading
				// annotations.
				if (mathml == 1) {
					reflowFlag = true;
					
				} else {
					reflowFlag = false;	
				}
				if (!AppConfig.keepPageState) {
					reflowFlag = false;	
				}
				
				if (blankPending) {
	    			blankPending = false;
	    			loadBlankPageScript();
	    		}
	
	    		// The page counts as not ready until loading finishes. pageState 1 marks a chapter
	    		// page again (a blank page before or after the book was 3 or 4).
	    		isPageReady = false;
	    		pageState = 1;
			}
		}
	}	 
 	
 	/**
 	 * Handles LAYOUT_SPREAD ranges from the bridge: rows 0 to 3 give title, level, href and index,
 	 * a non-empty title marks the entry expanded, then the page status is refreshed and the
 	 * delegate told the spine index.
 	 */
 	private void loadPageInfo(String pagesAndText, String combinedText) {		
		RecordList list = new RecordList(pagesAndText);
		
		layoutState.title = list.getRow(0).getValue();
		layoutState.level = list.getRow(1).getInt(0);
		layoutState.href = list.getRow(2).getValue();
		layoutState.index = list.getRow(3).getInt(0);
		layoutState.text = combinedText;
 		
		if (!layoutState.title.equals("")) {
			layoutState.expanded = "Y";
		}
		
		refreshPage();
 		
		if (AppConfig2.syncEnabled && ReaderState.isNightMode && SyncRegistry.chapterSyncer != null) {
			webViewDelegate.bindReflowView(this);
		}
		
		webViewDelegate.setSpineIndex(currentSpineIndex);
 	}
 	
    /**
     * Decodes the base64 image data of the item, stores it next to the chapter file
     * and posts the item with its new relative path.
     * @param item The image item to save.
     */
	void saveImageFromData(ResourceItem item) {
		// Values under 25 characters are ignored; Base64.decode throws IllegalArgumentException on
		// malformed data.
		if (item.name.length() >= 25) {
			// skip the data URL prefix
			String dataString = item.name.substring(22);
   			byte[] data = Base64.decode(dataString, Base64.DEFAULT);
   			
   			if (data != null) {
   	        	// The PNG goes into a folder named after the chapter file, written through the
   	        	// progress syncer in sync mode or as a protected file otherwise.
   	        	final File file = new File(buildScreenshotPath(bookFilePath));
   	        	
   	        	if (AppConfig2.syncEnabled && ReaderState.isNightMode && SyncRegistry.progressSyncer != null) {
   					SyncRegistry.progressSyncer.writeResource(pageState2.bookId, file.getName(), data);
   	        	} else {
   	        		FileUtil.writeProtectedFile(file.getParent(), file.getName(), data, pageState2.epubFileName, pageState2.drmId, pageState2.drmVersion);
   	        	}
   	        	
   	        	// The data is dropped from the item, and mimeType becomes the chapter-relative
   	        	// path: chapter /b/ch1.xhtml with image img.png gives ./ch1/img.png.
   	        	item.name = "";
   	        	
   	        	File file2 = new File(bookFilePath);
   	        	
   	        	item.mimeType = "./" + file2.getName().substring(0, file2.getName().lastIndexOf(".")) + "/" + file.getName();
   				Message message = uiHandler.obtainMessage(313);
   				message.obj = item;
   				uiHandler.sendMessage(message);
   			}
   		}
	}
	
	/**
	 * Starts a text selection at the last touch position.
	 * @param view
	 */
	void handleLongPress(View view) {
		// Ignored while blocked, during a curl turn or after the finger has moved, and also while
		// a selection is already shown.
		if (!ReaderFlags.blocked &&
				!isSwipeDisabled &&
				!gestureState.moved) {
			if (currentSpineIndex >= 10) {
				webViewDelegate.checkRange(1, currentSpineIndex, -1, null);
			}
			
			if (!isBusy) {
    			// MathML chapters allow no selection; otherwise the native layer starts one at the
    			// last touch, in content units.
    			if (reflowFlag) {
    				Alerts.showToast(context, R.string.msg_highlight_memo_bookmark_can_use_after_mathml_optimization);
    				
    			} else {
    				totalPages = getSpineTotalPage();
    				
    				if (!inputDisabled) {
    					jniCalrovioLongPressStarted(webView, lastTouchX, lastTouchY, htmlUnitWidth);
    				}
    			}
			}			
		}
	}
    
	/**
	 * Passes a single tap on the given anchor on to the delegate.
	 * @param targetFile
	 */
	void handleTurnRequest(AnchorNode targetFile) {
		if (!gestureState.moved) {
			// Only a single tap on the anchor counts; the tap count resets after 20 ms.
			if (gestureState.getTapCount() == 1) {
				pageTurnPending = true;
				
				gestureState.scheduleTapReset(20);
    			webViewDelegate.applyState(targetFile, currentSpineIndex);	
			}
		}
	}
	
	/**
	 * Displays the popup menu for the selected text or the touched highlight.
	 * @param highlightItem
	 * @param location
	 * @param selectedText
	 * @param cfi
	 * @param byLongPress
	 */
	void showSelectionPopup(AnnotationRecord highlightItem, Rect location,
			String selectedText, String cfi, boolean byLongPress) {
		// Only one PenMenu at a time, and none for an empty rectangle or empty text.
		if (!isReflowMode) {
			if (location.right > location.left && !selectedText.equals("")) {
				highlightHandler2 = new PenMenu(context);
				highlightHandler2.setDismissCallback(this);
				
				selectionCallback = new SelectionActionListener(this, byLongPress, highlightItem, location, selectedText, cfi);
				highlightHandler2.setActionListener(selectionCallback);
				
				// In sync mode the selection goes to a ReflowMessageThread instead of a menu: mode
				// 1 for a record of kind 0, mode 2 for kind 1 (each needing its own syncer), and
				// mode 0 for a plain long-press selection.
				if (AppConfig2.syncEnabled && ReaderState.isNightMode) {
					if (byLongPress) {
						ReaderState2.opfDir = highlightItem.uuid;
						ReaderState2.contentPath = highlightItem.chapterPath;
						
						if (highlightItem.kind == 0) {
							if (SyncRegistry.highlightSyncerAlt != null) {
								isInvalidated = false;
								
				    			invalidate();
				    			ReaderState2.webView = this;
				    			ReflowMessageThread thread = new ReflowMessageThread(this, 1, location.left, location.top, highlightItem.anchorOffset,
				    					highlightItem.selectionText, "");
				    			thread.setDaemon(true);
				    			thread.start();
							}
						} else if (highlightItem.kind == 1) {
							if (SyncRegistry.tocSyncerAlt != null) {
								isInvalidated = false;
								
				    			invalidate();
				    			ReaderState2.webView = this;
				    			ReflowMessageThread thread = new ReflowMessageThread(this, 2, location.left, location.top, highlightItem.anchorOffset,
				    					highlightItem.selectionText, highlightItem.extraData);
				    			thread.setDaemon(true);
				    			thread.start();
							}
						}
					} else {
						if (SyncRegistry.tocSyncer != null) {
							String text = pageText;
							// Plain selections are cut to maxTextLength when it is positive: 250
							// characters with a limit of 100 keep the first 100.
							int selectionStart = ReaderSession.getReaderInfo().general.maxTextLength;
							
							if (selectionStart > 0) {
				    			if (selectionStart < text.length()) {
				            		text = text.substring(0, selectionStart);
				    	    	}
							}
							
							isInvalidated = false;
			    			invalidate();
			    			ReaderState2.webView = this;
			    			
			    			ReflowMessageThread thread = new ReflowMessageThread(this, 0, location.left, location.top, 0, text, "");
			    			thread.setDaemon(true);
			    			thread.start();
						}
					}
				} else {
					// Otherwise the menu is shown beside the selection, using the start handle's
					// height as the offset.
					isReflowMode = true;
					
					int intrinsicHeight = leftPageImage.getDrawable().getIntrinsicHeight();
				
				    highlightHandler2.showAt(this, location, DeviceUtils.getScreenSize(context), intrinsicHeight, byLongPress);
				}
			}
		}
	}
	
	/**
	 * Estimates whether a bitmap of width * height * multiple bytes still fits: that size plus the
	 * native heap in use plus a reserve of max(4 MiB, 10% of the heap limit) must stay below
	 * Runtime.maxMemory. Example: 1080 * 8000 * 4 = 34,560,000 bytes, and a 256 MiB limit adds a
	 * reserve of about 26.8 MB.
	 */
	public static boolean hasEnoughMemory(long width, long height, int multiple) {
		boolean hasMemory = true;
		
		long allocation = width * height * multiple + Debug.getNativeHeapAllocatedSize()
			+ (long) Math.max(4 * 1024 * 1024, Runtime.getRuntime().maxMemory() * 0.1);
		
		if (allocation >= Runtime.getRuntime().maxMemory()) {
			hasMemory = false;
		}
		
		return hasMemory;
	}


	/**
	 * Ends a curl turn on release. It acts only while a turn is in progress, with curl on, page
	 * count mode not 4, no selection and no highlight view; it sends message 2005 with arg1 1 or
	 * 2, updates the delegate flags and returns true so the release is consumed.
	 */
	private boolean handleTouchUpPageTurn(MotionEvent motionEvent) {
		if ((AppConfig.curlEnabled) && savedPosition != 4 && !this.isBusy
				&& !ReaderFlags.highlightViewActive && this.isSwipeDisabled) {
			this.isSwipeDisabled = false;
			this.dragOffsetX = motionEvent.getX();
			this.dragOffsetY = motionEvent.getY();
			Message message = this.uiHandler.obtainMessage(2005);
			Point point = DeviceUtils.getScreenSize(this.context);
			int width = this.getWebViewWidth();
			point.x = width;
			// The release is compared with one sixth of the view width from the down point: width
			// 1200 gives 200, so a left-zone turn started at x 100 and released at x 250 has 300 >
			// 250 and sends arg1 1.
			float factorWidth = ((float) point.x) * 1.0f / 6.0f;

			if (this.pageTurnDirection == 2) {
				if ((this.rawDownX + factorWidth) > motionEvent.getX()) {
					message.arg1 = 1;
					this.uiHandler.sendMessage(message);
					if (this.webViewDelegate.isPaging()) {
						this.webViewDelegate.setFlag(true);
					} else {
						this.webViewDelegate.toggleFlag(true);
					}
				} else {
					message.arg1 = 2;
					this.uiHandler.sendMessage(message);
				}
			} else if (this.pageTurnDirection == 1) {
				if ((this.rawDownX - factorWidth) < motionEvent.getX()) {
					message.arg1 = 2;
					this.uiHandler.sendMessage(message);
					if (this.webViewDelegate.isPaging()) {
						this.webViewDelegate.toggleFlag(true);
					} else {
						this.webViewDelegate.setFlag(true);
					}
				} else {
					message.arg1 = 1;
					this.uiHandler.sendMessage(message);
				}
			}
			this.pageTurnDirection = 0;
			return true;
		}
		return false;
	}

	private boolean handlePageCurlTouch(View view,
			MotionEvent motionEvent) {

		if ((AppConfig.curlEnabled) && savedPosition != 4 && !this.isBusy
				&& !ReaderFlags.highlightViewActive) {
			// During a turn one finger streams its position as message 2001; a second finger ends
			// the turn through a copied event set to ACTION_UP.
			if (isSwipeDisabled) {
				if (motionEvent.getPointerCount() == 1) {
					this.uiHandler.sendMessage(this.uiHandler.obtainMessage(2001,
							(int) motionEvent.getX(), (int) motionEvent.getY()));
				} else {
					MotionEvent cancelEvent = MotionEvent
							.obtain(motionEvent);
					cancelEvent.setAction(MotionEvent.ACTION_UP);
					this.handleTouchUpPageTurn(cancelEvent);
				}
				return true;
			} else {
				Point point = DeviceUtils.getScreenSize(this.context);
				int[] location = new int[2];
				this.webView.getLocationOnScreen(location);
				int startX = location[0];
				int viewWidth = this.getWebViewWidth();
				this.touchSide = startX < point.x / 2 ? 1 : 2;
				float moveTolerance = 0.0f;
				// A move must travel a twentieth of the width before a turn starts; on other
				// actions no travel is needed.
				if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
					moveTolerance = ((float) viewWidth) * 1.0f / 20.0f;
				}

				float leftThreshold;
				float rightThreshold;
				// Edge zones are a third of the width with page count 3 and a quarter otherwise:
				// width 1200 gives 400 and 800, or 300 and 900.
				if (this.webViewDelegate.getPageCount() == 3) {
					leftThreshold = viewWidth / 3.0f;
					rightThreshold = ((float) viewWidth) * 2.0f / 3.0f;
				} else {
					leftThreshold = viewWidth / 4.0f;
					rightThreshold = ((float) viewWidth) * 3.0f / 4.0f;
				}

				// A start in the left zone moving right turns unless checkAtLastPage reports an
				// end or page count 3 puts this view on side 2; the turn starts only when the
				// delegate has the page ready, but the delegate flag is set either way.
				if (rawDownX < leftThreshold
						&& motionEvent.getX() >= (rawDownX + moveTolerance)) {
					if ((this.webViewDelegate.getPageCount() != 3 || this.touchSide != 2)
							&& !this.checkAtLastPage()) {
						boolean hasPrev = false;
						if (webViewDelegate.isPaging()) {
							hasPrev = this.webViewDelegate.isLoaded();
						} else {
							hasPrev = this.webViewDelegate.isReady();
						}

						if (hasPrev) {
							this.isSwipeDisabled = true;
							this.touchLayout.setVisibility(View.INVISIBLE);
							this.pageTurnDirection = 2;
						}

						if (this.webViewDelegate.isPaging()) {
							this.webViewDelegate.toggleFlag(true);
						} else {
							this.webViewDelegate.setFlag(true);
						}

						if (!hasPrev) {
							return true;
						}
					} else {
						return true;
					}
				} else if (rawDownX > rightThreshold
						&& motionEvent.getX() <= (rawDownX - moveTolerance)) {
					// The right zone mirrors this with checkAtFirstPage and side 1, moving left.
					if ((this.webViewDelegate.getPageCount() != 3 || this.touchSide != 1)
							&& !this.checkAtFirstPage()) {
						boolean hasNext = false;
						if (webViewDelegate.isPaging()) {
							hasNext = this.webViewDelegate.isReady();
						} else {
							hasNext = this.webViewDelegate.isLoaded();
						}

						if (hasNext) {
							this.isSwipeDisabled = true;
							this.touchLayout.setVisibility(View.INVISIBLE);
							this.pageTurnDirection = 1;
						}

						if (this.webViewDelegate.isPaging()) {
							this.webViewDelegate.setFlag(true);
						} else {
							this.webViewDelegate.toggleFlag(true);
						}

						if (!hasNext) {
							return true;
						}
					} else {
						return true;
					}
				}

				// Starting a turn: videos start, the curl view shows, held-touch runnables are
				// cancelled, any selection is cleared, and the animation runs 500 ms with page
				// count 3 or 300 ms otherwise.
				if (this.isSwipeDisabled) {
					this.mediaManager.startVideos();
					if (this.curlView.getVisibility() != View.VISIBLE) {
						this.curlView.setVisibility(View.VISIBLE);
					}

					if (this.longPressRunnable != null) {
						view.removeCallbacks(this.longPressRunnable);
					}

					if (this.pageSettleRunnable != null) {
						view.removeCallbacks(this.pageSettleRunnable);
					}

					this.sendStateEventFour();
					this.refreshHighlightsIfNeeded();
					if (this.webViewDelegate.getPageCount() == 3) {
						this.curlView.animationDuration = 500L;
					} else {
						this.curlView.animationDuration = 300L;
					}

					// Message 2000 at the down point, then 2001 at the down point, the midpoint
					// and the current point; from (100, 500) to (300, 520) the midpoint is (200,
					// 510).
					this.uiHandler.sendMessage(this.uiHandler.obtainMessage(2000,
							(int) rawDownX, (int) rawDownY));
					this.uiHandler.sendMessage(this.uiHandler.obtainMessage(2001,
							(int) rawDownX, (int) rawDownY));
					this.uiHandler.sendMessage(this.uiHandler.obtainMessage(2001,
							(int) (rawDownX + motionEvent.getX()) / 2,
							(int) (rawDownY + motionEvent.getY()) / 2));
					this.uiHandler
							.sendMessage(this.uiHandler.obtainMessage(2001,
									(int) motionEvent.getX(),
									(int) motionEvent.getY()));
					return true;
				}

				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Removes the text highlight overlay views from the content frame and forgets them.
	 */
	private void clearHighlightLayers() {
		if (this.highlightLayers != null) {
			for (int i = 0; i < this.highlightLayers.size(); ++i) {
				FrameLayout highlightLayer = (FrameLayout) this.highlightLayers
						.get(i);
				this.contentFrame.removeView(highlightLayer);
			}

			this.highlightLayers.clear();
			this.highlightLayers = null;
		}

	}

	/**
	 * Ends the highlight view when the global flag is set: recaptures the page, detaches the web
	 * view with page count 3 and, with curl on, sends message 2006 after 500 ms. Returns true so
	 * onTouch drops the release.
	 */
	private boolean consumeHighlightReset() {
		boolean isHighlightReset = false;
		if (ReaderFlags.highlightViewActive) {
			ReaderFlags.highlightViewActive = false;
			ReaderFlags.highlightIndex = -1;
			this.get_webview_bitmap_AND_disable_highlight_view();
			if (this.webViewDelegate.getPageCount() == 3) {
				this.webViewDelegate.detachWebView(this.webView);
			}

			if (AppConfig.curlEnabled) {
				this.uiHandler.sendEmptyMessageDelayed(2006, 500L);
			}
			isHighlightReset = true;
		}

		return isHighlightReset;
	}

	/**
	 * At the first spine the view stays and reloads highlights; otherwise the previous spine opens
	 * with page set to -121028 instead of 1.
	 */
	final void goPreviousSpine() {
		if (this.pageState2.spineIndex == 0) {
			isPageReady = true;
			reloadHighlights();
		} else {
			displayMode = 1;
			pageState2.spineIndex--;
			pageState2.page = -121028;
			openSpineItem(this.pageState2.spineIndex);
		}
	}

	/**
	 * At the last spine the view stays and redraws; otherwise the next spine opens at page 1.
	 */
	final void goNextSpine() {
		if (pageState2.spineIndex == this.getSpineSize() - 1) {
			isPageReady = true;
			reloadAndInvalidate();
		} else {
			displayMode = 1;
			pageState2.spineIndex++;
			pageState2.page = 1;
			openSpineItem(pageState2.spineIndex);
		}

	}

	/**
	 * Stops media and rebuilds the highlight lists from the stores; MathML chapters (reflowFlag)
	 * get none.
	 */
	final void reloadHighlights() {
		this.mediaManager.stopAll();
		this.mediaManager.stopAudio();
		this.highlightList.clear();
		this.highlightManager.clearLayers();
		this.bookmarkList.clear();
		if (!reflowFlag) {
			this.highlightList = this.annotationEditor.getBookmarks(this.pageState2);
			this.bookmarkList = this.bookmarkStore.listBooks(this.pageState2);
		}

	}

	/**
	 * State event codes go to the delegate's loadPageContent with no text.
	 */
	private void sendStateEventFour() {
		this.webViewDelegate.loadPageContent(4, "", false);
	}

	final void sendStateEventFive() {
		this.webViewDelegate.loadPageContent(5, "", false);
	}

	/**
	 * Shows a page load error as a long toast; a toast still on screen is replaced.
	 */
	void showLoadError(String message) {
		if (toast != null) {
			toast.cancel();
		}
		toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Spine index 10 or more goes through the delegate's range check kind 3; otherwise event 6.
	 */
	private void sendChapterEvent() {
		if (currentSpineIndex >= 10) {
			webViewDelegate.checkRange(3, currentSpineIndex, -1, null);
		} else {
			webViewDelegate.loadPageContent(6, "", false);
		}

	}

	/**
	 * Event 8 carries the spine index as text.
	 */
	private void sendPositionEvent() {
		this.webViewDelegate.loadPageContent(8, "" + currentSpineIndex, false);
	}

	final void sendLayoutMessage() {
		this.uiHandler.sendEmptyMessage(150);
	}

	/**
	 * Only for a shown MathML chapter: landscape with page count 3 shows a toast, anything else
	 * sends message 310.
	 */
	final void showDoublePageModeHint() {
		if (this.hasMediaOverlay && reflowFlag) {
			if (DeviceUtils.getOrientationBySize(this.context) == Configuration.ORIENTATION_LANDSCAPE
					&& this.webViewDelegate.getPageCount() == 3) {
				Alerts.showLongToast(
						this.context,
						R.string.msg_double_page_mode_can_use_after_mathml_conversion);
			} else {
				this.uiHandler.sendEmptyMessage(310);
			}
		}

	}

	/**
	 * Builds the handle touch areas in page content pixels. padding is the radius cast to int
	 * times 4 and offset twice that, so a 12 px radius gives 48 and 96. Handle rects are scaled to
	 * pixels and clamped at 0; paged modes also clamp them to the view width and shift them by the
	 * page offset, continuous mode by the scroll.
	 */
	final void updateHighlightRects() {
		int padding = (int) this.highlightPadding * 2 * 2;
		int offset = padding * 2;
		Rect startRect = new Rect(
				(int) (this.sourceStartRect.left * this.pixelScale),
				(int) (this.sourceStartRect.top * this.pixelScale),
				(int) (this.sourceStartRect.right * this.pixelScale),
				(int) (this.sourceStartRect.bottom * this.pixelScale));
		Rect endRect = new Rect(
				(int) (this.endHandleRect.left * this.pixelScale),
				(int) (this.endHandleRect.top * this.pixelScale),
				(int) (this.endHandleRect.right * this.pixelScale),
				(int) (this.endHandleRect.bottom * this.pixelScale));
		if (startRect.left < 0) {
			startRect.left = 0;
		}

		if (startRect.right < 0) {
			startRect.right = 0;
		}

		if (endRect.left < 0) {
			endRect.left = 0;
		}

		if (endRect.right < 0) {
			endRect.right = 0;
		}

		int webViewWidth = this.getWebViewWidth();
		if (PreferenceStore.getPageConfig(this.context) != 4
				|| pageState2.pageDirection == 3) {
			if (startRect.left > webViewWidth) {
				startRect.left = webViewWidth;
			}

			if (startRect.right > webViewWidth) {
				startRect.right = webViewWidth;
			}

			if (endRect.left > webViewWidth) {
				endRect.left = webViewWidth;
			}

			if (endRect.right > webViewWidth) {
				endRect.right = webViewWidth;
			}

			// Vertical direction: bands across the top of the start rect and the bottom of the end
			// rect.
			if (pageState2.pageDirection == 3) {
				int scrollOffset = (int) ((pageState2.page - 1)
						* htmlUnitHeight * this.pixelScale);
				this.highlightStartRect.set(startRect.left, startRect.top
						- padding + scrollOffset, startRect.right + offset,
						startRect.top + padding + scrollOffset);
				this.highlightEndRect.set(endRect.left - offset, endRect.bottom
						- padding + scrollOffset, endRect.right, endRect.bottom
						+ padding + scrollOffset);
			} else if (pageState2.pageDirection == 2) {
				// Direction 2: areas on the start rect's right edge and the end rect's left edge;
				// the default case uses the start's left edge and the end's right edge.
				int horizontalOffset = (int) ((pageState2.page - 1)
						* htmlUnitWidth * this.pixelScale);
				this.highlightStartRect.set(startRect.right - padding
						+ horizontalOffset, startRect.top - offset, startRect.right
						+ padding + horizontalOffset, startRect.bottom);
				this.highlightEndRect.set(endRect.left - padding
						+ horizontalOffset, endRect.top, endRect.left + padding
						+ horizontalOffset, endRect.bottom + offset);
			} else {
				int horizontalOffset = (int) ((pageState2.page - 1)
						* htmlUnitWidth * this.pixelScale);
				this.highlightStartRect.set(startRect.left - padding
						+ horizontalOffset, startRect.top - offset,
						startRect.left + padding + horizontalOffset,
						startRect.bottom);
				this.highlightEndRect.set(endRect.right - padding
						+ horizontalOffset, endRect.top, endRect.right + padding
						+ horizontalOffset, endRect.bottom + offset);
			}
		} else {
			// Continuous mode: the current scroll takes the place of the page offset.
			int scrollX = this.webView.getScrollX();
			int scrollY = this.webView.getScrollY();
			if (pageState2.pageDirection != 3) {
				if (pageState2.pageDirection == 2) {
					this.highlightStartRect.set(startRect.right - padding
							+ scrollX, startRect.top - offset + scrollY,
							startRect.right + padding + scrollX,
							startRect.bottom + scrollY);
					this.highlightEndRect.set(endRect.left - padding + scrollX,
							endRect.top + scrollY, endRect.left + padding
									+ scrollX, endRect.bottom + offset
									+ scrollY);
				} else {
					this.highlightStartRect.set(startRect.left - padding
							+ scrollX, startRect.top - offset + scrollY,
							startRect.left + padding + scrollX,
							startRect.bottom + scrollY);
					this.highlightEndRect.set(endRect.right - padding + scrollX,
							endRect.top + scrollY, endRect.right + padding
									+ scrollX, endRect.bottom + offset
									+ scrollY);
				}
			}
		}

	}

	/**
	 * Clears a shown selection (crop view and pen layer) and returns whether there was one.
	 */
	final boolean refreshHighlightsIfNeeded() {
		boolean refreshed = this.hasSelectionRects();
		if (refreshed) {
			this.hidePenView();
			this.highlightRenderer.clearPenLayer();
			this.invalidate();
		}

		return refreshed;
	}

	/**
	 * Reads the delegate's index: with paging, index 1 means the first page; without it, index 2
	 * means the last page, each toasted once. Returns true at that end; otherwise both toast flags
	 * reset.
	 */
	final boolean checkAtFirstPage() {
		this.currentPageState = this.webViewDelegate.getCurrentIndex();
		if (webViewDelegate.isPaging()) {
			if (this.currentPageState == 1) {
				if (!this.firstPageWarned) {
					Alerts.showToast(this.context, R.string.msg_page_first);
					this.firstPageWarned = true;
				}

				return true;
			}
		} else if (this.currentPageState == 2) {
			if (!this.lastPageWarned) {
				Alerts.showToast(this.context, R.string.msg_page_last);
				this.lastPageWarned = true;
			}

			return true;
		}

		this.firstPageWarned = false;
		this.lastPageWarned = false;
		return false;
	}

	/**
	 * Mirror of checkAtFirstPage with the two indexes swapped.
	 */
	final boolean checkAtLastPage() {
		this.currentPageState = this.webViewDelegate.getCurrentIndex();
		if (webViewDelegate.isPaging()) {
			if (this.currentPageState == 2) {
				if (!this.lastPageWarned) {
					Alerts.showToast(this.context, R.string.msg_page_last);
					this.lastPageWarned = true;
				}

				return true;
			}
		} else if (this.currentPageState == 1) {
			if (!this.firstPageWarned) {
				Alerts.showToast(this.context, R.string.msg_page_first);
				this.firstPageWarned = true;
			}

			return true;
		}

		this.firstPageWarned = false;
		this.lastPageWarned = false;
		return false;
	}

	/**
	 * Message 1009 with no data.
	 */
	final void sendRefreshMessage() {
		this.uiHandler.sendEmptyMessage(1009);
	}

	/**
	 * Page count mode 2 sends message 1006 (after 1 s in direction 3), mode 4 sends 1007, other
	 * modes nothing.
	 */
	private void scheduleReflowByMode() {
		this.isFirstLayoutDone = false;
		int mode = this.webViewDelegate.getPageCount();
		if (mode == 2) {
			if (this.pageState2.pageDirection == 3) {
				this.uiHandler.sendEmptyMessageDelayed(1006, 1000L);
			} else {
				this.uiHandler.sendEmptyMessage(1006);
			}
		} else if (mode == 4) {
			this.uiHandler.sendEmptyMessage(1007);
		}

	}

	/**
	 * In mode 2 with the overlay shown, asks the native layer for currentAnchor's page;
	 * isQueryPending routes the answer to message 2013. Message 1007 follows unless input is
	 * disabled in that case, and Integer.parseInt throws on a non-numeric offset.
	 */
	final void findHighlightPosition() {
		if (this.webViewDelegate.getPageCount() == 2 && this.hasMediaOverlay) {
			if (this.inputDisabled) {
				return;
			}

			this.isQueryPending = true;
			String[] split = this.currentAnchor.split(";");
			if (split.length == 4) {
				this.jniCalrovioFindHighlightRealPosition(this.webView, 0,
						this.htmlUnitWidth, this.htmlUnitHeight,
						this.pageState2.pageDirection, split[0], Integer.parseInt(split[1]),
						split[2], Integer.parseInt(split[3]), 0, "");
			}
		}

		this.uiHandler.sendEmptyMessage(1007);
	}

	/**
	 * pageCount 1 jumps to the chapter's end and 3 to its start; then the page is recaptured,
	 * annotations resent and the view redrawn.
	 */
	final void restoreViewState() {
		if (this.pageCount == 1) {
			this.scrollToSpineEnd();
		} else if (this.pageCount == 3) {
			this.scrollToSpineStart();
		}

		this.getWebviewBitmap();
		this.redrawAnnotations();
		this.invalidate();
		if (this.hasMediaOverlay) {
			this.webViewDelegate.removeReflowView(this);
		}

	}

	/**
	 * Same as restoreViewState but also clears isDoublePageTurn and shows the page message instead
	 * of removing the view from the delegate.
	 */
	final void resetViewState() {
		this.isDoublePageTurn = false;
		if (this.pageCount == 1) {
			this.scrollToSpineEnd();
		} else if (this.pageCount == 3) {
			this.scrollToSpineStart();
		}

		if (this.hasMediaOverlay) {
			this.showPageMessage(1);
		}

		this.getWebviewBitmap();
		this.redrawAnnotations();
		this.invalidate();
	}

	private void scrollToSpineStart() {
		pageState2.page = 1;
		this.webView.scrollTo(0, 0);
	}

	/**
	 * Continuous mode scrolls to the content height minus one page, times the web scale; paged
	 * modes to (total - 1) pages, so 12 pages with width 360 and scale 2 scroll to x 7920.
	 */
	private void scrollToSpineEnd() {
		int totalPage = this.getSpineTotalPage();
		if (this.webViewDelegate.getPageCount() == 4) {
			if (this.pageState2.pageDirection != 3) {
				int height = (int) ((this.getContentHeight() - this.htmlUnitHeight) * this.getScale());
				this.webView.scrollTo(0, height);
				this.pageState2.page = totalPage;
			}
		} else if (this.pageState2.pageDirection == 3) {
			int scrollY = (int) (this.htmlUnitHeight * (totalPage - 1) * this.pixelScale);
			this.webView.scrollTo(0, scrollY);
			this.pageState2.page = totalPage;
		} else {
			int scrollX = (int) (this.htmlUnitWidth * (totalPage - 1) * this.pixelScale);
			this.webView.scrollTo(scrollX, 0);
			this.pageState2.page = totalPage;
		}

	}


	/**
	 * Adds a pulse indicator at mediaAnchorPoint (skipped for video in mode 4), shifted by its
	 * anchor ratios: width 80, ratio 0.5 and point x 300 with the web view at screen x 0 give
	 * leftMargin 260. mediaAnchorPoint and contentFrame must be set.
	 */
	final void showMediaOverlay() {
		if (this.webViewDelegate.getPageCount() != 4
				|| !this.mediaTypeFilter.toLowerCase().equals("video")) {
			this.removeMediaOverlay();
			this.mediaController = new PulseIndicatorView(this.context);
			this.mediaContainer = new FrameLayout(this.context);
			this.mediaContainer.setVisibility(View.INVISIBLE);
			this.contentFrame.addView(this.mediaContainer);
			this.mediaContainer.addView(this.mediaController);
			int[] webViewLocation = new int[2];
			this.webView.getLocationOnScreen(webViewLocation);
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.mediaContainer
					.getLayoutParams();
			layoutParams.leftMargin = this.mediaAnchorPoint.x
					- (int) (this.mediaController.indicatorWidth * this.mediaController.anchorRatioX)
					+ webViewLocation[0];
			int adjustedY = this.mediaAnchorPoint.y
					- (int) (this.mediaController.indicatorHeight * this.mediaController.anchorRatioY);
			layoutParams.topMargin = webViewLocation[1] + adjustedY;
			layoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
			layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
			this.mediaContainer.setLayoutParams(layoutParams);
			MessageRepeatThread thread = new MessageRepeatThread(this, 1, 5);
			thread.setDaemon(true);
			thread.start();
		}

	}

	private void removeMediaOverlay() {
		if (this.mediaController != null && this.mediaContainer != null) {
			this.mediaContainer.setVisibility(View.INVISIBLE);
			this.contentFrame.removeView(this.mediaContainer);
			this.mediaContainer.removeView(this.mediaController);
			this.mediaContainer = null;
			this.mediaController = null;
		}

	}

	/**
	 * mediaIndex counts only layers of the filter type: layers [audio, video, video] with filter
	 * video and index 1 pick the third. Start seconds become milliseconds, and only the first
	 * match is used.
	 */
	final void playMediaAtIndex() {
		int layerCount = this.mediaManager.layers.size();
		int typeIndex = 0;

		for (int idx = 0; idx < layerCount; ++idx) {
			if (((ReflowMediaLayer) this.mediaManager.layers.get(idx)).mediaInfo.type
					.toLowerCase().equals(this.mediaTypeFilter)) {
				if (typeIndex == this.mediaIndex) {
					if (this.mediaTypeFilter.toLowerCase().equals("video")) {
						if (this.isLocked) {
							((ReflowMediaLayer) this.mediaManager.layers
									.get(idx)).seekVideoAt(
									this.mediaStartSeconds * 1000, // revert to ms from sec
									this.webViewDelegate.getPageCount(),
									this.cfiSuffix);
						} else {
							((ReflowMediaLayer) this.mediaManager.layers
									.get(idx)).seekVideoAt(
									this.mediaStartSeconds * 1000,
									this.webViewDelegate.getPageCount(), "");
						}
					} else if (this.mediaTypeFilter.toLowerCase().equals(
							"audio")) {
						((ReflowMediaLayer) this.mediaManager.layers.get(idx))
								.seekAndStartAudio(this.mediaStartSeconds * 1000);
					}
					break;
				}

				++typeIndex;
			}
		}

	}

	/**
	 * Creates one hidden overlay view per pending text rect, placed in screen coordinates, black
	 * when bitmaps are disabled and the accent colour otherwise; highlightRects must not be null.
	 */
	final void showHighlightLayers() {
		this.clearHighlightLayers();
		this.highlightLayers = new ArrayList();
		int[] webViewLocation = new int[2];
		this.webView.getLocationOnScreen(webViewLocation);

		int layoutLayerRectIdx;
		for (layoutLayerRectIdx = 0; layoutLayerRectIdx < this.highlightRects
				.size(); ++layoutLayerRectIdx) {
			FrameLayout highlightLayer = new FrameLayout(this.context);
			if (this.bitmapDisabled) {
				highlightLayer.setBackgroundColor(this.context.getResources()
						.getColor(R.color.black));
			} else {
				highlightLayer.setBackgroundColor(ConfigHolder.getConfig()
						.getAccentColor());
			}

			highlightLayer.setVisibility(View.INVISIBLE);
			this.contentFrame.addView(highlightLayer);
			this.highlightLayers.add(highlightLayer);
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) highlightLayer
					.getLayoutParams();
			layoutParams.leftMargin = ((Rect) this.highlightRects
					.get(layoutLayerRectIdx)).left + webViewLocation[0];
			layoutParams.topMargin = ((Rect) this.highlightRects
					.get(layoutLayerRectIdx)).top + webViewLocation[1];
			layoutParams.width = ((Rect) this.highlightRects
					.get(layoutLayerRectIdx)).right
					- ((Rect) this.highlightRects.get(layoutLayerRectIdx)).left;
			layoutParams.height = ((Rect) this.highlightRects
					.get(layoutLayerRectIdx)).bottom
					- ((Rect) this.highlightRects.get(layoutLayerRectIdx)).top;
			highlightLayer.setLayoutParams(layoutParams);
		}

		if (this.highlightLayers.size() > 0) {
			MessageRepeatThread repeatThread = new MessageRepeatThread(this, 0, 5);
			repeatThread.setDaemon(true);
			repeatThread.start();
		}

	}

	/**
	 * Flips each overlay between visible and invisible; other visibility states are left alone.
	 */
	final void toggleHighlightLayers() {
		if (this.highlightLayers != null) {
			for (int idx = 0; idx < this.highlightLayers.size(); ++idx) {
				FrameLayout highlightLayer = (FrameLayout) this.highlightLayers
						.get(idx);
				if (highlightLayer.getVisibility() == View.VISIBLE) {
					highlightLayer.setVisibility(View.INVISIBLE);
				} else if (highlightLayer.getVisibility() == View.INVISIBLE) {
					highlightLayer.setVisibility(View.VISIBLE);
				}
			}
		}

	}


	/**
	 * While a selection is shown: fills each selection rect, collects their bounding box into
	 * highlightBounds and draws the two handles, either as lines with circles or as bitmaps placed
	 * by SelectionHandleOverlay.
	 */
	private void drawOverlay(Canvas canvas) {
		if (isBusy && highlightRenderer.penLayer != null) {
			// The box starts at (Integer.MAX_VALUE, Integer.MAX_VALUE, 0, 0), so the first rect
			// replaces every side.
			highlightBounds.set(2147483647, 2147483647, 0, 0);

			int n = highlightRenderer.penLayer.highlightRects.size();

			for (int k = 0; k < n; ++k) {
				canvas.drawRect(
						((AnnotationSegment) highlightRenderer.penLayer.highlightRects
								.get(k)).left,
						((AnnotationSegment) highlightRenderer.penLayer.highlightRects
								.get(k)).top,
						((AnnotationSegment) highlightRenderer.penLayer.highlightRects
								.get(k)).right,
						((AnnotationSegment) highlightRenderer.penLayer.highlightRects
								.get(k)).bottom, this.selectionPaint);

				if (this.highlightBounds.left > ((AnnotationSegment) highlightRenderer.penLayer.highlightRects
						.get(k)).left) {
					this.highlightBounds.left = ((AnnotationSegment) highlightRenderer.penLayer.highlightRects
							.get(k)).left;
				}

				if (this.highlightBounds.top > ((AnnotationSegment) highlightRenderer.penLayer.highlightRects
						.get(k)).top) {
					this.highlightBounds.top = ((AnnotationSegment) highlightRenderer.penLayer.highlightRects
							.get(k)).top;
				}

				if (this.highlightBounds.right < ((AnnotationSegment) highlightRenderer.penLayer.highlightRects
						.get(k)).right) {
					this.highlightBounds.right = ((AnnotationSegment) highlightRenderer.penLayer.highlightRects
							.get(k)).right;
				}

				if (this.highlightBounds.bottom < ((AnnotationSegment) highlightRenderer.penLayer.highlightRects
						.get(k)).bottom) {
					this.highlightBounds.bottom = ((AnnotationSegment) highlightRenderer.penLayer.highlightRects
							.get(k)).bottom;
				}
			}

			// Handles are drawn as bitmaps instead of circles in this mode
			boolean imageLoad = false;
			if (AppConfig2.syncEnabled && ReaderState.isNightMode
					&& ConfigHolder.getConfig() != null) {
				if (ConfigHolder.getConfig().getImageLoadMode() == ImageLoadMode.BITMAP) {
					imageLoad = true;
				}
			}

			Rect sourceStartRect = new Rect(
					(int) (this.sourceStartRect.left * this.pixelScale),
					(int) (this.sourceStartRect.top * this.pixelScale),
					(int) (this.sourceStartRect.right * this.pixelScale),
					(int) (this.sourceStartRect.bottom * this.pixelScale));

			Rect endHandleRect = new Rect(
					(int) (this.endHandleRect.left * this.pixelScale),
					(int) (this.endHandleRect.top * this.pixelScale),
					(int) (this.endHandleRect.right * this.pixelScale),
					(int) (this.endHandleRect.bottom * this.pixelScale));

			if (sourceStartRect.left < 0) {
				sourceStartRect.left = 0;
			}

			if (sourceStartRect.right < 0) {
				sourceStartRect.right = 0;
			}

			if (endHandleRect.left < 0) {
				endHandleRect.left = 0;
			}

			if (endHandleRect.right < 0) {
				endHandleRect.right = 0;
			}

			int maxRight = getWebViewWidth();

			float offsetX2 = 0;
			float offsetY2 = 0;
			float startX = 0;
			float startY = 0;
			float endX = 0;
			float endY = 0;
			float endLineX = 0;
			float endLineY = 0;
			float startCircleX = 0;
			float startCircleY = 0;
			float endCircleX = 0;
			float endCircleY = 0;

			// Continuous mode: handles and bounds use the scroll; circles sit highlightPadding
			// above the start and below the end unless bitmaps are used.
			if (PreferenceStore.getPageConfig(this.context) == 4
					&& this.pageState2.epubFormat != 3) {
				if (this.pageState2.epubFormat == 3) {
					int n2 = (int) ((this.pageState2.page - 1) * this.htmlUnitWidth * this.pixelScale);
				} else if (this.pageState2.epubFormat == 2) {
					int scrollX = this.webView.getScrollX();
					int scrollY = this.webView.getScrollY();
					startX = (float) (sourceStartRect.right + scrollX);
					startY = (float) (sourceStartRect.top + scrollY);
					endX = (float) (sourceStartRect.right + scrollX);
					endY = (float) (sourceStartRect.bottom + scrollY);
					offsetX2 = (float) (endHandleRect.left + scrollX);
					offsetY2 = (float) (endHandleRect.top + scrollY);
					endLineX = (float) (endHandleRect.left + scrollX);
					endLineY = (float) (endHandleRect.bottom + scrollY);
					startCircleX = (float) sourceStartRect.right;
					startCircleY = (float) sourceStartRect.top;
					endCircleX = (float) endHandleRect.left;
					endCircleY = (float) endHandleRect.bottom;
					if (!imageLoad) {
						startCircleX += (float) scrollX;
						startCircleY += scrollY - this.highlightPadding;
						endCircleX += (float) scrollX;
						endCircleY += scrollY + this.highlightPadding;
					}

					this.highlightBounds.left -= scrollX;
					this.highlightBounds.top -= scrollY;
					this.highlightBounds.right -= scrollX;
					this.highlightBounds.bottom -= scrollY;
				} else {
					int scrollX = this.webView.getScrollX();
					int scrollY = this.webView.getScrollY();
					startX = (float) (sourceStartRect.left + scrollX);
					startY = (float) (sourceStartRect.top + scrollY);
					endX = (float) (sourceStartRect.left + scrollX);
					endY = (float) (sourceStartRect.bottom + scrollY);
					offsetX2 = (float) (endHandleRect.right + scrollX);
					offsetY2 = (float) (endHandleRect.top + scrollY);
					endLineX = (float) (endHandleRect.right + scrollX);
					endLineY = (float) (endHandleRect.bottom + scrollY);
					startCircleX = (float) sourceStartRect.left;
					startCircleY = (float) sourceStartRect.top;
					endCircleX = (float) endHandleRect.right;
					endCircleY = (float) endHandleRect.bottom;
					if (!imageLoad) {
						startCircleX += (float) scrollX;
						startCircleY += scrollY - this.highlightPadding;
						endCircleX += (float) scrollX;
						endCircleY += scrollY + this.highlightPadding;
					}

					this.highlightBounds.left -= scrollX;
					this.highlightBounds.top -= scrollY;
					this.highlightBounds.right -= scrollX;
					this.highlightBounds.bottom -= scrollY;
				}
			} else {
				// Paged mode: handles are clamped to the view width and moved by the page offset,
				// and highlightBounds is made page-relative by subtracting it.
				if (sourceStartRect.left > maxRight) {
					sourceStartRect.left = maxRight;
				}

				if (sourceStartRect.right > maxRight) {
					sourceStartRect.right = maxRight;
				}

				if (endHandleRect.left > maxRight) {
					endHandleRect.left = maxRight;
				}

				if (endHandleRect.right > maxRight) {
					endHandleRect.right = maxRight;
				}

				if (this.pageState2.epubFormat == 3) {
					int pageOffset = (int) ((this.pageState2.page - 1)
							* this.htmlUnitHeight * this.pixelScale);
					startX = (float) sourceStartRect.left;
					startY = (float) (sourceStartRect.top + pageOffset);
					endX = (float) sourceStartRect.right;
					endY = (float) (sourceStartRect.top + pageOffset);
					offsetX2 = (float) endHandleRect.left;
					offsetY2 = (float) (endHandleRect.bottom + pageOffset);
					endLineX = (float) endHandleRect.right;
					endLineY = (float) (endHandleRect.bottom + pageOffset);
					startCircleX = (float) sourceStartRect.right;
					startCircleY = (float) sourceStartRect.top;
					endCircleX = (float) endHandleRect.left;
					endCircleY = (float) endHandleRect.bottom;
					if (!imageLoad) {
						startCircleX += this.highlightPadding;
						startCircleY += (float) pageOffset;
						endCircleX += -this.highlightPadding;
						endCircleY += (float) pageOffset;
					}

					this.highlightBounds.left += 0;
					this.highlightBounds.top -= pageOffset;
					this.highlightBounds.right += 0;
					this.highlightBounds.bottom -= pageOffset;
				} else if (this.pageState2.epubFormat == 2) {
					int pageOffset = (int) ((this.pageState2.page - 1)
							* this.htmlUnitWidth * this.pixelScale);
					startX = (float) (sourceStartRect.right + pageOffset);
					startY = (float) sourceStartRect.top;
					endX = (float) (sourceStartRect.right + pageOffset);
					endY = (float) sourceStartRect.bottom;
					offsetX2 = (float) (endHandleRect.left + pageOffset);
					offsetY2 = (float) endHandleRect.top;
					endLineX = (float) (endHandleRect.left + pageOffset);
					endLineY = (float) endHandleRect.bottom;
					startCircleX = (float) sourceStartRect.right;
					startCircleY = (float) sourceStartRect.top;
					endCircleX = (float) endHandleRect.left;
					endCircleY = (float) endHandleRect.bottom;
					if (!imageLoad) {
						startCircleX += (float) pageOffset;
						startCircleY += -this.highlightPadding;
						endCircleX += (float) pageOffset;
						endCircleY += this.highlightPadding;
					}

					this.highlightBounds.left -= pageOffset;
					this.highlightBounds.top += 0;
					this.highlightBounds.right -= pageOffset;
					this.highlightBounds.bottom += 0;
				} else {
					int pageOffset = (int) ((this.pageState2.page - 1)
							* this.htmlUnitWidth * this.pixelScale);
					startX = (float) (sourceStartRect.left + pageOffset);
					startY = (float) sourceStartRect.top;
					endX = (float) (sourceStartRect.left + pageOffset);
					endY = (float) sourceStartRect.bottom;
					offsetX2 = (float) (endHandleRect.right + pageOffset);
					offsetY2 = (float) endHandleRect.top;
					endLineX = (float) (endHandleRect.right + pageOffset);
					endLineY = (float) endHandleRect.bottom;
					startCircleX = (float) sourceStartRect.left;
					startCircleY = (float) sourceStartRect.top;
					endCircleX = (float) endHandleRect.right;
					endCircleY = (float) endHandleRect.bottom;
					if (!imageLoad) {
						startCircleX += (float) pageOffset;
						startCircleY += -this.highlightPadding;
						endCircleX += (float) pageOffset;
						endCircleY += this.highlightPadding;
					}

					this.highlightBounds.left -= pageOffset;
					this.highlightBounds.top += 0;
					this.highlightBounds.right -= pageOffset;
					this.highlightBounds.bottom += 0;
				}
			}

			this.isInvalidated = true;

			// Bitmap handles: each image is placed so its origin ratio falls on the handle point,
			// and the overlay gets the web view's screen position.
			if (imageLoad) {
				SelectionStyle selectionHandleImages = SelectionHandleOverlay.instance
						.getHandleImages();
				this.selectionLinePaint.setColor(selectionHandleImages.color);
				canvas.drawLine(startX, startY, endX, endY, this.selectionLinePaint);
				canvas.drawLine(offsetX2, offsetY2, endLineX, endLineY,
						this.selectionLinePaint);
				float startHandleX = startCircleX - selectionHandleImages.normalFrame.bitmap
						.getWidth()
						* selectionHandleImages.normalFrame.origin.x;
				float startHandleY = startCircleY - selectionHandleImages.normalFrame.bitmap
						.getHeight()
						* selectionHandleImages.normalFrame.origin.y;
				float endHandleX = endCircleX - selectionHandleImages.selectedFrame.bitmap
						.getWidth()
						* selectionHandleImages.selectedFrame.origin.x;
				float endHandleY = endCircleY - selectionHandleImages.selectedFrame.bitmap
						.getHeight()
						* selectionHandleImages.selectedFrame.origin.y;
				int[] offset = new int[2];
				this.webView.getLocationOnScreen(offset);
				SelectionHandleOverlay.instance.showStartHandle(offset[0],
						offset[1], (int) startHandleX, (int) startHandleY);
				SelectionHandleOverlay.instance.showEndHandle(offset[0],
						offset[1], (int) endHandleX, (int) endHandleY);
			} else {
				canvas.drawLine(startX, startY, endX, endY, this.selectionLinePaint);
				canvas.drawLine(offsetX2, offsetY2, endLineX, endLineY,
						this.selectionLinePaint);
				canvas.drawCircle(startCircleX, startCircleY,
						this.highlightPadding, this.selectionLinePaint);
				canvas.drawCircle(endCircleX, endCircleY,
						this.highlightPadding, this.selectionLinePaint);
			}

		}
	}

	/**
	 * Outside a curl turn, marks a click, clears a shown selection and its state, then hands the
	 * last touch point to handleTapZone as a tap without scrolling.
	 */
	void onViewClicked(View v) {
		if (this.isSwipeDisabled) {
			// Nothing to do.
		} else {
			ReaderFlags.viewClicked = true;
			if (refreshHighlightsIfNeeded()) {
				this.leftHandleDragging = false;
				this.rightHandleDragging = false;
				if (this.isBusy) {
					hidePenView();
				}

				this.isBusy = false;
				this.isMemoPending = false;
				this.endHandleActive = false;
			}
			handleTapZone((int) lastTouchX + ":" + (int) lastTouchY, 0, false);
		}

	}

	/**
	 * Removes the annotation: its pen layer, its list entry and stored record, then tells the
	 * delegate. In sync mode the sync target gets a bookmark (kind 0) or highlight (kind 1)
	 * replacement built from its range.
	 */
	void showAnnotation(AnnotationRecord annotation) {
		int layerIdx = indexOfPenLayer(annotation.uuid);
		if (layerIdx != -1) {
			highlightManager.removeLayer(layerIdx);
		}

		bookmarkList.remove(annotation);
		bookmarkStore.delete(annotation);
		webViewDelegate.openFile(annotation.uuid);
		if (AppConfig2.syncEnabled && ReaderState.isNightMode
				&& SyncRegistry.syncTarget != null && annotation != null) {
			if (annotation.kind == 0) {
				String encoded = AnnotationCodec.formatAnnotationRecord(
						AnnotationCodec.highlightKind, this.pageState2.spineIndex,
						annotation.anchorNodeId, annotation.anchorOffset,
						annotation.focusNodeId, annotation.focusOffset,
						annotation.extraData);
				SyncBookmark syncBookmark = new SyncBookmark(encoded,
						annotation.penDate, annotation.highlightStyle, annotation.selectionText,
						annotation.memoText);
				SyncRegistry.syncTarget.replaceBookmarkObserver(syncBookmark);
			} else if (annotation.kind == 1) {
				String encoded = AnnotationCodec.formatAnnotationRecord(
						AnnotationCodec.underlineKind,
						this.pageState2.spineIndex, annotation.anchorNodeId,
						annotation.anchorOffset, annotation.focusNodeId,
						annotation.focusOffset, annotation.extraData);
				SyncHighlight syncTag = new SyncHighlight(encoded,
						annotation.penDate, annotation.highlightStyle, annotation.selectionText,
						annotation.memoText, annotation.selectionText);
				SyncRegistry.syncTarget.replaceHighlightObserver(syncTag);
			}
		}

	}

	/**
	 * Shows the colour menu for a selection unless one is up or the rect or text is empty; in sync
	 * mode with tocSyncerAlt the menu is built but not shown.
	 */
	void presentSelectionPopup(AnnotationRecord annotationRecord,
			Rect rect, String selectionText, String source,
			boolean triggeredByLongPress) {
		if (this.isPinchActive || rect.right <= rect.left
				|| selectionText.equals("")) {
			return;
		}

		this.selectionListener = new HighlightPenMenu(context);
		this.selectionListener.setDismissListener(this);
		createSelectionCallback();
		this.selectionListener.setColorListener(this.annotationHandler);
		if (!AppConfig2.syncEnabled || !ReaderState.isNightMode
				|| SyncRegistry.tocSyncerAlt == null) {
			this.isPinchActive = true;
			int height = this.leftPageImage.getDrawable()
					.getIntrinsicHeight();
			this.selectionListener.show(this, rect,
					DeviceUtils.getScreenSize(context), height,
					annotationRecord.foundOverlap, this.highlightColor);
		}
	}

	/**
	 * Handles a click reported by the page script. Image clicks run PageLoadTask after 250 ms;
	 * other clicks reset the tap count and either refresh the view or post message 301.
	 */
	private void appendText(String paramString1, String paramString2) {
		if (!paramString2.equals("img") && !paramString2.equals("image")) {
			this.gestureState.scheduleTapReset(20);
			// When hidden or without native sync, the tap goes to onViewClicked. Otherwise message
			// 301 carries the first string with arg1 0 and arg2 1.
			if (this.hidden || !AppConfig.useNativeSync) {
				this.uiHandler.post(new ViewRefreshTask(this));
				return;
			}
			Message msg = this.uiHandler.obtainMessage(301);
			msg.obj = paramString1;
			msg.arg1 = 0;
			msg.arg2 = 1;
			this.uiHandler.sendMessage(msg);
			return;
		}
		new Handler().postDelayed(new PageLoadTask(this, paramString1), 250L);
	}

	/**
	 * Handles a double click from the page script: "table" adds a note; in paged mode with native
	 * sync a non-image click records the media request time; otherwise a named target is made
	 * relative to baseDirPath's folder and images open through the delegate.
	 */
	private void requestBookMessage(String path1, String path2, String baseDirPath) {
		if (path1.equals("table")) {
			this.addNote(path2, baseDirPath);
		} else if (PreferenceStore.getPageConfig(context) != 4
				&& AppConfig.useNativeSync && !path1.equals("img")
				&& !path1.equals("image")) {
			ReaderFlags.mediaRequested = true;
			ReaderFlags.mediaRequestTime = System
					.currentTimeMillis();
		} else if (!path2.equals("")) {
			if (!baseDirPath.equals("")) {
				String[] parts = ReaderUtil.splitPathAndName(baseDirPath);
				path2 = parts[0] + "/" + path2;
			}
			if (path1.equals("img") || path1.equals("image")) {
				this.gestureState.scheduleTapReset(500);
				webViewDelegate.openFileAt(path1, path2, currentSpineIndex);
				return;
			}

			this.gestureState.scheduleTapReset(20);
		}

	}


	/**
	 * Spine index 10 or more goes through range check kind 2; otherwise event 13 with the given
	 * value and flag.
	 */
	void showLoadingState(String spineIdx, boolean force) {
		if (this.currentSpineIndex >= 10) {
			webViewDelegate.checkRange(2, this.currentSpineIndex, -1, spineIdx);
		} else {
			webViewDelegate.loadPageContent(13, spineIdx, force);
		}
	}

	/**
	 * Snapshots a view through its drawing cache, then restores the cache flag and background
	 * colour. The cache is copied because destroyDrawingCache releases it; returns null when no
	 * cache could be built.
	 */
	Bitmap captureView(View view) {
		view.clearFocus();
		view.setPressed(false);
		boolean hadCache = view.willNotCacheDrawing();
		view.setWillNotCacheDrawing(false);
		int prevColor = view.getDrawingCacheBackgroundColor();
		view.setDrawingCacheBackgroundColor(0);
		if (prevColor != 0) {
			view.destroyDrawingCache();
		}
		view.buildDrawingCache();
		Bitmap cache = view.getDrawingCache();
		Bitmap snapshot = null;
		if (cache != null) {
			snapshot = Bitmap.createBitmap(cache);
		}
		view.destroyDrawingCache();
		view.setWillNotCacheDrawing(hadCache);
		view.setDrawingCacheBackgroundColor(prevColor);
		return snapshot;
	}

	/**
	 * Shows a scaled crop of the page around (x, y) content units in a 150 x 40 dp box (40 x 150
	 * in vertical format). Example: density 2 gives 300 x 80 px; baseHeight 20 and pixelScale 2
	 * give memoScale 2, so a 150 x 40 px crop is drawn at twice its size.
	 */
	void setScrollPosition(int x, int y) {
		if (AppConfig.penEnabled) {
			Bitmap bmp = null;
			if (this.skipNextScroll) {
				bmp = this.captureView(this.webView);
			} else {
				bmp = this.webView.getDrawingCache();
			}
			if (bmp != null) {
				// A release hides the box; the same point as last time returns early.
				if (this.motionAction == 1) {
					this.hidePenView();
				} else {
					if (this.penStartIndex == x && this.penEndIndex == y) {
						return;
					}
					this.penStartIndex = x;
					this.penEndIndex = y;
					int origMemoW = (int) ((float) x * this.pixelScale);
					int origMemoH = (int) ((float) y * this.pixelScale);
					float memoScale;
					int rawMemoViewW;
					int rawMemoViewH;
					if (this.pageState2.epubFormat == 3) {
						rawMemoViewW = (int) (40.0F * this.density);
						rawMemoViewH = (int) (150.0F * this.density);
						memoScale = rawMemoViewW
								/ (this.baseWidth * this.pixelScale);
					} else {
						rawMemoViewW = (int) (150.0F * this.density);
						rawMemoViewH = (int) (40.0F * this.density);
						memoScale = rawMemoViewH
								/ (this.baseHeight * this.pixelScale);
					}

					int scaledMemoW = (int) (rawMemoViewW / memoScale);
					int scaledMemoH = (int) (rawMemoViewH / memoScale);

					if (scaledMemoW > bmp.getWidth()) {
						scaledMemoW = bmp.getWidth();
					}

					if (scaledMemoH > bmp.getHeight()) {
						scaledMemoH = bmp.getHeight();
					}

					int sx = origMemoW - scaledMemoW / 2;
					int sy = origMemoH - scaledMemoH / 2;

					int dx;
					int dy;
					// Vertical format puts the box left of the point, others above it by twice its
					// height; near the left or top edge it moves beside the point instead.
					if (this.pageState2.epubFormat == 3) {
						dx = origMemoW - rawMemoViewW * 2;
						dy = origMemoH - rawMemoViewH / 2;
						if (dy < 0) {
							dy = 0;
						} else if (dy > this.getWebViewHeight()) {
							this.hidePenView();
							return;
						}

						if (dx < 0) {
							dx = 0;
							dy = origMemoH - rawMemoViewH - rawMemoViewH / 2;
							if (dy < 0) {
								dy = rawMemoViewH / 2 + origMemoH;
							}
						}
					} else {
						dx = origMemoW - rawMemoViewW / 2;
						dy = origMemoH - rawMemoViewH * 2;
						if (dx < 0) {
							dx = 0;
						} else if (dx > this.getWebViewWidth()) {
							this.hidePenView();
							return;
						}

						if (dy < 0) {
							dy = 0;
							dx = origMemoW - rawMemoViewW - rawMemoViewW / 2;
							if (dx < 0) {
								dx = rawMemoViewW / 2 + origMemoW;
							}
						}
					}

					// The box keeps 10 px from the right and bottom edges, and the crop stays
					// inside the bitmap.
					if (dx + rawMemoViewW > this.getWebViewWidth() - 10) {
						dx = this.getWebViewWidth() - rawMemoViewW - 10;
					}

					if (dy + rawMemoViewH > this.getWebViewHeight() - 10) {
						dy = this.getWebViewHeight() - rawMemoViewH - 10;
					}

					if (sx < 0) {
						sx = 0;
					}

					if (sy < 0) {
						sy = 0;
					}

					if (sx + scaledMemoW > bmp.getWidth()) {
						sx = bmp.getWidth() - scaledMemoW;
					}

					if (sy + scaledMemoH > bmp.getHeight()) {
						sy = bmp.getHeight() - scaledMemoH;
					}

					// The views are created once, and only after contentFrame is set.
					if (this.memoView == null && this.contentFrame != null) {
						boolean vertical = this.pageState2.epubFormat == 3;
						this.memoView = new HighlightPenView(this.context,
								rawMemoViewW, rawMemoViewH, vertical);
						this.memoLayer = new FrameLayout(this.context);
						this.contentFrame.addView(this.memoLayer);
						this.memoLayer.addView(this.memoView);
					}

					if (this.memoView != null && this.memoLayer != null) {
						if (this.memoLayer.getVisibility() != 0) {
							this.memoLayer.setVisibility(0);
						}

						if (this.memoView.getVisibility() != 0) {
							this.memoView.setVisibility(0);
						}

						Matrix matrix = new Matrix();
						matrix.postScale(memoScale, memoScale);
						Bitmap memoBmp = Bitmap.createBitmap(bmp, sx, sy, scaledMemoW, scaledMemoH, matrix, false);
						Point offset = this.memoView.renderBitmap(memoBmp, 0, 0);
						memoBmp.recycle();
						int[] location = new int[2];
						this.webView.getLocationOnScreen(location);
						FrameLayout.LayoutParams memoLayoutParams = (FrameLayout.LayoutParams) this.memoLayer.getLayoutParams();
						memoLayoutParams.leftMargin = location[0] + dx;
						memoLayoutParams.topMargin = location[1] + dy;
						memoLayoutParams.width = offset.x;
						memoLayoutParams.height = offset.y;
						this.memoLayer.setLayoutParams(memoLayoutParams);
					}

					// A fresh capture from captureView belongs to this method and is recycled
					// here.
					if (this.skipNextScroll) {
						this.skipNextScroll = false;
						bmp.recycle();
					}

					this.invalidate();
				}

			}
		}
	}


    void sendNoteOption(String optionNAme, boolean isClicked) {
        webViewDelegate.loadPageContent(14, optionNAme, isClicked);
    }

    /**
     * Handles the chapter height from the bridge: section 0 stores the page total, pageNumber
     * takes the spine's start page, then the view reflows, finishes a double turn, handles page
     * values -130328 and -130329 on one-page chapters with message 102, or sends 101.
     */
    private void onSpineLoaded(String metadata, int section) {
        if (section < 1)
            setSpineTotalPageNumber(metadata);

        // save the starting global page number of this spine item
        if (pageList.size() > pageState2.spineIndex)
            pageNumber = ((SpineItem) pageList.get(pageState2.spineIndex)).distancePage;

        if (isFirstLayoutDone)
            scheduleReflowByMode();
        else if (isDoublePageTurn) {
            uiHandler.sendEmptyMessage(1008);
            webViewDelegate.releaseReflowView(this);
        } else if (pageState2.page == -130328
                && getSpineTotalPage() == 1) {
            Message msg = uiHandler.obtainMessage(102);
            msg.arg1 = 10;
            uiHandler.sendMessage(msg);
        } else if (pageState2.page == -130329
                && getSpineTotalPage() == 1) {
            Message msg = uiHandler.obtainMessage(102);
            msg.arg1 = 20;
            uiHandler.sendMessage(msg);
        } else
            uiHandler.sendEmptyMessage(101);
    }

    /**
     * Opens a note target in the current chapter; an empty id or title does nothing, and the tap
     * count resets after 10 ms.
     */
    private void addNote(String MarkID, String MarkTitle) {

        if (MarkID.length() == 0 || MarkTitle.length() == 0)
            return;
        String spinePath = ReaderUtil.buildFileUrl(((SpineItem) pageList.get(pageState2.spineIndex)).opfDir,
                ((SpineItem) pageList.get(pageState2.spineIndex)).href);
        webViewDelegate.openFileWithName(spinePath, MarkID, MarkTitle);
        gestureState.scheduleTapReset(10);
    }

    /**
     * Reports LEFT when the delegate has this view attached, RIGHT when it is current, else
     * SINGLE.
     */
    private void notifyMediaPlayback(boolean isPortrait) {
        if (SyncRegistry.accountSyncer != null) {
            if (webViewDelegate.isAttached(this))
                SyncRegistry.accountSyncer.onItemSelected(isPortrait, PageSide.LEFT);
            else if (webViewDelegate.isCurrent(this))
                SyncRegistry.accountSyncer.onItemSelected(isPortrait, PageSide.RIGHT);
            else
                SyncRegistry.accountSyncer.onItemSelected(isPortrait, PageSide.SINGLE);
        }
    }

    /**
     * When the global flag is active and the last tap was under 1000 ms ago, posts the tap as
     * "x:y" in message 301 and consumes the touch; a tap 1.5 s later instead resets the tap count
     * to 1 and clears the flag.
     */
    private boolean isInsideSelection(float x, float y) {

        if (ReaderFlags.active) {

            long now = System.currentTimeMillis();
            long lastTapTime = ReaderFlags.lastTapTime;

            if (now - lastTapTime < 1000) {

                ReaderFlags.lastTapTime = now;

                Message msg = uiHandler.obtainMessage(301);
                msg.obj = String.valueOf((int) x) + ":" + String.valueOf((int) y);
                msg.arg1 = 0;
                msg.arg2 = 0;
                uiHandler.sendMessage(msg);

                return true;
            }

            gestureState.tapCount = 1;
            ReaderFlags.active = false;
        }

        return false;
    }

    Point toScreenPoint(int x, int y) {
        Point result = new Point(x, y);

        int[] webViewLocationOnScreen = new int[2];
        webView.getLocationOnScreen(webViewLocationOnScreen);

        result.x += webViewLocationOnScreen[0];
        result.y += webViewLocationOnScreen[1];

        return result;
    }

    private void moveSelectionHandle(float x, float y) {
        onTouchUp(x, y);
    }

    /**
     * Draws progress dots while scrolling. Rows sit at 18/40 and 1/3 of the height (1000 gives 450
     * and 333); dots of radius 3 are spaced 10 apart over a twentieth of the width, so width 1080
     * gives x 3, 13, 23, 33, 43 and 53. Tablets in landscape draw one row, chosen by the view's
     * side; others draw both.
     */
    private void drawOverlay2(Canvas canvas) {
        dotRowTop = getWebViewHeight() * 18 / 40;
        dotRowBottom = getWebViewHeight() / 3;
        if (!isScrolling)
            return;

        int dotCount = 3;
        int dotwidth = getWebViewWidth() / 20;
        int dotColor = Color.rgb(192, 193, 196);
        Paint mLoadingPaint = new Paint();
        mLoadingPaint.setColor(dotColor);
        mLoadingPaint.setStyle(Paint.Style.FILL);
        mLoadingPaint.setStrokeWidth(1);
        mLoadingPaint.setAntiAlias(true);

        if (ReaderUtil.isTabletLandscape(context)) {
            if (pageState2.epubFormat == 3) {
                if (webViewDelegate.isAttached(this)) {
                    int dotOffset = (int) (htmlUnitHeight * (pageState2.page - 1) * pixelScale) + dotRowBottom;
                    for (int i = getWebViewWidth() - dotCount; i >
                            getWebViewWidth() - dotwidth; i -= dotCount + 7)
                        canvas.drawCircle(i, dotOffset, dotCount, mLoadingPaint);
                } else {
                    int dotOffset = (int) (htmlUnitHeight * (pageState2.page - 1) * pixelScale) + dotRowTop;
                    for (int i = dotCount; i < dotwidth; i += dotCount + 7)
                        canvas.drawCircle(i, dotOffset, dotCount, mLoadingPaint);
                }
            } else {
                int rightOffset = (int) (htmlUnitWidth * (pageState2.page - 1) * pixelScale);
                int leftOffset = (int) ((float) htmlUnitWidth * pageState2.page * pixelScale);
                if (webViewDelegate.isAttached(this)) {
                    for (int i = rightOffset + dotCount; i < rightOffset + dotwidth; i += dotCount + 7)
                        canvas.drawCircle(i, dotRowTop, dotCount, mLoadingPaint);
                } else {
                    for (int i = leftOffset - dotCount; i > leftOffset - dotwidth; i -= dotCount + 7)
                        canvas.drawCircle(i, dotRowBottom, dotCount, mLoadingPaint);
                }
            }
        } else {
            if (pageState2.epubFormat == 3) {
                int dotOffsetTop = (int) (htmlUnitHeight * (pageState2.page - 1) * pixelScale) + dotRowTop;
                int dotOffsetBottom = (int) (htmlUnitHeight * (pageState2.page - 1) * pixelScale) + dotRowBottom;
                for (int i = dotCount; i < dotwidth; i += dotCount + 7)
                    canvas.drawCircle(i, dotOffsetTop, dotCount, mLoadingPaint);
                for (int i = getWebViewWidth() - dotCount; i >
                        getWebViewWidth() - dotwidth; i -= dotCount + 7)
                    canvas.drawCircle(i, dotOffsetBottom, dotCount, mLoadingPaint);
            } else {
                int rightOffset = (int) (htmlUnitWidth * (pageState2.page - 1) * pixelScale);
                int leftOffset = (int) ((float) htmlUnitWidth * pageState2.page * pixelScale);
                for (int i = rightOffset + dotCount; i < rightOffset + dotwidth; i += dotCount + 7)
                    canvas.drawCircle(i, dotRowTop, dotCount, mLoadingPaint);
                for (int i = leftOffset - dotCount; i > leftOffset - dotwidth; i -= dotCount + 7)
                    canvas.drawCircle(i, dotRowBottom, dotCount, mLoadingPaint);
            }
        }

    }

    private void sendMediaState(boolean isFlag) {
        webViewDelegate.loadPageContent(9, "", isFlag);
    }

    /**
     * Starts dragging the view in keep mode and always returns true.
     */
    boolean isInsideView(final View view) {
        dragController.startDragView(view, dragLayer, view, HighlightDragController.MODE_KEEP);
        return true;
    }

    /**
     * Ignored mid-touch or after a swipe; otherwise state event 4 and, when shown, a native double
     * click.
     */
    private void onTouchDown(float x, float y) {

        if (gestureState.touching || gestureState.swiped)
            return;

        sendStateEventFour();

        if (!hidden)
            onDoubleTapAt(x, y);
    }

    /**
     * Turns a finished gesture into paging. In single-page modes a swipe sends the chapter event
     * (direction 4) or event 7 (direction 5), and in sync mode swipes need swipeEnabled.
     * Continuous mode pages only at the content edges. Other modes ignore the left margin and map
     * swipes 2 and 3 to edge taps. A gesture without a swipe goes to handleTap.
     */
    private void onTouchUp(float x, float y) {

        int viewMode = webViewDelegate.getPageCount();
        if (!hidden && gestureState.touching) {
            int direction = gestureState.getSwipeDirection();
            if (viewMode != 4 && (viewMode != 2 || ReaderMode.singlePage)
                    && (viewMode != 3 || ReaderMode.singlePage)) {
                if (direction == 4) {
                    if (!AppConfig2.syncEnabled) {
                        sendChapterEvent();
                    } else if (AppConfig2.syncEnabled
                            && ReaderState.isNightMode
                            && ReaderSession.getReaderInfo().general.swipeEnabled) {
                        sendChapterEvent();
                    }
                } else if (direction == 5) {
                    if (!AppConfig2.syncEnabled) {
                        webViewDelegate.loadPageContent(7, "", false);
                    } else if (AppConfig2.syncEnabled
                            && ReaderState.isNightMode
                            && ReaderSession.getReaderInfo().general.swipeEnabled) {
                        webViewDelegate.loadPageContent(7, "", false);
                        flushPendingHighlights();
                        if (SyncRegistry.accountSyncer != null)
                            notifyMediaPlayback(false);
                    }
                }
            } else if (viewMode == 4 && pageState2.epubFormat != 3) {
                if (pageState2.epubFormat == 3) {
                    if (direction == 3) {
                        if (savedScrollX >= lastPageX)
                            webViewDelegate.setFlag(false);
                    } else if (direction == 2) {
                        if (savedScrollX == 0)
                            webViewDelegate.toggleFlag(false);
                    }
                } else {
                    // The edge band is a thirtieth of the height: 900 gives 30 px.
                    int areaRange = getWebViewHeight() / 30;
                    if (direction == 4) {
                        if (savedScrollY < areaRange)
                            webViewDelegate.setFlag(false);
                    } else if (direction == 5) {
                        int thirtyScroll = (int) (getContentHeight() * getScale())
                                - getHeight();
                        if (savedScrollY >= (thirtyScroll - areaRange)) {
                            webViewDelegate.toggleFlag(false);
                        }
                    } else if (direction == 2) {
                        if (!AppConfig2.syncEnabled) {
                            webViewDelegate.loadPageContent(7, "", false);
                        } else if (AppConfig2.syncEnabled && ReaderState.isNightMode
                                && ReaderSession.getReaderInfo().general.swipeEnabled) {
                            webViewDelegate.loadPageContent(7, "", false);
                            flushPendingHighlights();
                            if (SyncRegistry.accountSyncer != null)
                                notifyMediaPlayback(false);
                        }
                    } else if (direction == 3) {
                        if (!AppConfig2.syncEnabled) {
                            sendChapterEvent();
                        } else if (AppConfig2.syncEnabled&&ReaderState.isNightMode&&ReaderSession.getReaderInfo().general.swipeEnabled) {
                            sendChapterEvent();
                        }
                    }
                }
            } else {
                // taps on the left margin are ignored, depending on the spine index and layout mode
                if (currentSpineIndex >= 10) {
                    if (pageState2.epubFormat == 3
                            || pageState2.epubFormat == 2) {
                        if (currentSpineIndex >= 20 && x <= (htmlUnitWidth / charUnit))
                            return;
                    } else {
                        if (currentSpineIndex < 20 && x <= (htmlUnitWidth / charUnit))
                            return;
                    }
                } else {
                    if (x <= (htmlUnitWidth / charUnit))
                        return;
                }
                // Swipe 2 acts as a tap at x 2 and swipe 3 as a tap at the far edge, both with
                // scrolling allowed.
                if (direction == 2) {
                    handleTapZone("2:" + (int) y, 1, false);
                } else if (direction == 3) {
                    handleTapZone((htmlUnitWidth - 2) + ":" + (int) y, 1, false);
                } else if (direction == 4) {
                    if (!AppConfig2.syncEnabled) {
                        sendChapterEvent();
                    } else if (AppConfig2.syncEnabled
                            && ReaderState.isNightMode
                            && ReaderSession.getReaderInfo().general.swipeEnabled) {
                        sendChapterEvent();
                    }
                } else if (direction == 5) {
                    if (!AppConfig2.syncEnabled) {
                        webViewDelegate.loadPageContent(7, "", false);
                    } else if (AppConfig2.syncEnabled&&ReaderState.isNightMode&&ReaderSession.getReaderInfo().general.swipeEnabled) {
                        webViewDelegate.loadPageContent(7, "", false);
                        flushPendingHighlights();
                        if (SyncRegistry.accountSyncer != null)
                            notifyMediaPlayback(false);
                    }
                }
            }
        } else
        {
            if (gestureState.swiped)
                return;
            handleTap(x, y);
        }
    }

    /**
     * Loads the media overlay clips into pendingHighlights, gives each clip without a fragment id
     * one built from its media source, then asks the native layer for the current spine's
     * positions.
     */
    final void getSmilInfo() {

        pendingHighlights.clear();
        SmilDao smilDao = new SmilDao(context);
        smilDao.loadSpineClips(pendingHighlights, pageState2.companyId, pageState2.loginId, pageState2.bookId, pageState2.spineIndex, bookDir, pageList);

        for (int i = 0; i < pendingHighlights.size(); i++) {
            if (((MediaFragment) pendingHighlights.get(i)).fragmentId.equals(""))
                ((MediaFragment) pendingHighlights.get(i)).fragmentId = "CALROVIO EMBEDDED MEDIA:"
                        + ((MediaFragment) pendingHighlights.get(i)).mediaSrc;
        }

        refreshMediaOverlay();
    }


    /**
     * With capture off, draws once into a throwaway 10 x 10 bitmap in paged modes. With capture on
     * and the overlay shown, captures the whole content in continuous mode (at most 15 view
     * heights, and only if memory allows) or the visible view otherwise; any failure leaves the
     * snapshot null.
     */
    final void getWebviewBitmap() {

        if (!ReaderMode.captureEnabled) {

            if (PreferenceStore.getPageConfig(context) != 4) {
                Bitmap bufferBitmap = Bitmap.createBitmap(10, 10,
                        Bitmap.Config.ARGB_4444);
                Canvas bufferCanvas = new Canvas(bufferBitmap);
                webView.draw(bufferCanvas);
                bufferBitmap.recycle();
                invalidate();
            }

        } else {
            if (hasMediaOverlay && ReaderFlags.capturing == false) {
                if (PreferenceStore.getPageConfig(context) == 4 && pageState2.epubFormat != 3) {
                    if (pageState2.epubFormat != 3) {

                        // Example: view height 800 allows content up to 12000 px.
                        int MAX_SCROLL_HIGHT = getWebViewHeight() * 15;
                        int browserHeight = (int) (webView
                                .getContentHeight() * webView.getScale());

                        if (getWebViewWidth() <= 0 || browserHeight <= 0) {
                            return;
                        }

                        if (browserHeight > MAX_SCROLL_HIGHT) {
                            return;
                        } else {
                            if (hasEnoughMemory(
                                    getWebViewWidth(),
                                    browserHeight,
                                    4) == true) {

                                try {
                                    if (bitmapDisabled) {
                                        snapshotBitmap = null;
                                    } else {
                                        snapshotBitmap = Bitmap.createBitmap(
                                                getWebViewWidth(), browserHeight,
                                                Bitmap.Config.ARGB_4444);
                                        Canvas bufferCanvas = new Canvas(
                                                snapshotBitmap);
                                        webView.draw(bufferCanvas);
                                        highlightManager.hideMemos();
                                    }

                                } catch (Exception e) {
                                    snapshotBitmap = null;
                                }

                            } else {
                                snapshotBitmap = null;
                            }
                        }
                    }

                } else {
                    if (bitmapDisabled) {
                        snapshotBitmap = null;
                    } else {
                        snapshotBitmap = this.captureView(webView);
                    }
                    if (snapshotBitmap != null) {
                        highlightManager.hideMemos();
                    }
                }
                invalidate();
            }
        }
    }

    /**
     * Maps a pen layer index to its bookmarkList index through the layer key.
     */
    private int penLayerWindowX(int z) {
        return findHighlightIndexByKey(((PenLayer) highlightManager.layers.get(z)).highlightText);
    }

    /**
     * Sends currentPageInfo's range to the native layer to find its page. Missing paths become
     * empty and the text "undefined" is removed; continuous mode maps format 1 or 2 to 3 and 3 to
     * 1 unless the start offset is -2.
     */
    void applyHighlightPosition(int windowId) {

        if (currentPageInfo.anchorNodeId == null)
            currentPageInfo.anchorNodeId = "";
        if (currentPageInfo.focusNodeId == null)
            currentPageInfo.focusNodeId = "";

        // Check Start Path and Start Offset
        String startPath = currentPageInfo.anchorNodeId.replace("undefined", "");
        int startOffset = currentPageInfo.anchorOffset;

        // Check End Path and End Offset
        String endPath = currentPageInfo.focusNodeId.replace("undefined", "");
        int endOffset = currentPageInfo.focusOffset;

        // Check EPUBCFI
        String epubCfi = currentPageInfo.uuid;

        // Check layout mode
        int mode = pageState2.epubFormat;

        if (startOffset != -2 && PreferenceStore.getPageConfig(context) == 4 && pageState2.epubFormat != 3) {
            if (mode == 1 || mode == 2) {
                mode = 3;
            } else if (mode == 3) {
                mode = 1;
            }
        }
        if (!inputDisabled)
            jniCalrovioFindHighlightRealPosition(webView, windowId,
                    htmlUnitWidth, htmlUnitHeight, mode, startPath,
                    startOffset, endPath, endOffset, 0, epubCfi);
    }

    /**
     * Loads the chapter's media layers and, when shown, plays those of the current page.
     */
    final void loadSpine(String str) {

        mediaManager.loadMedia(str, getWidth(), getHeight(), getSpineOpfDir(), pageState2.spineIndex, pageState2.page, pageState2.epubFormat, pageState2.epubFileName, pageState2.drmId, pageState2.drmVersion, getSpineTotalPage());

        if (hasMediaOverlay)
            setCurrentPage(pageState2.page);
    }

    /**
     * Same four rows as the two-argument loadPageInfo, without the combined text; ends with
     * message 304.
     */
    final void loadPageInfo(String content) {
        RecordList pageinfo = new RecordList(content);
        layoutState.title = pageinfo.getRow(0).getValue();
        layoutState.level = pageinfo.getRow(1).getInt(0);
        layoutState.href = pageinfo.getRow(2).getValue();
        layoutState.index = pageinfo.getRow(3).getInt(0);

        if (!layoutState.title.equals(""))
            layoutState.expanded = "Y";
        uiHandler.sendEmptyMessage(304);
    }

    private void onPageIndexChanged(int index) {
        sendShowMessage();
    }

    private int windowX(int localX) {
        int webViewLocationOnScreen[] = new int[2];
        webView.getLocationOnScreen(webViewLocationOnScreen);
        return localX + webViewLocationOnScreen[0];
    }

    /**
     * Linear search by uuid; returns the first match or -1.
     */
    int findHighlightIndexByKey(String key) {
        int length = bookmarkList.size();
        for (int i = 0; i < length; i++) {
            if (((AnnotationRecord) bookmarkList.get(i)).uuid.equals(key))
                return i;
        }
        return -1;
    }

    private int windowY(int localY) {
        int webViewLocationOnScreen[] = new int[2];
        webView.getLocationOnScreen(webViewLocationOnScreen);
        return localY + webViewLocationOnScreen[1];
    }

    private int indexOfPenLayer(String key) {
        int color = highlightManager.layers.size();
        for (int i = 0; i < color; i++) {
            if (((PenLayer) highlightManager.layers.get(i)).highlightText.equals(key))
                return i;
        }
        return -1;
    }

    /**
     * Draws the memo marker of each memo layer (drawMode 1) near its first rect and stores the
     * drawn bounds in pageRect. Horizontal paged markers sit at the page's right edge: page 2,
     * width 360, scale 2 and a 40 px marker give x 1400, with y just above the line but not below
     * 0.
     */
    private void drawPenMarkers(Canvas canvas) {

        int x;
        int y;
        int layerCount = highlightManager.layers.size();
        for (int i = 0; i < layerCount; i++) {
            PenLayer penLayer = (PenLayer) highlightManager.layers.get(i);
            if (penLayer.drawMode != 1)
                continue;

            if (penLayer.highlightRects.size() == 0)
                continue;

            int left = ((AnnotationSegment) penLayer.highlightRects.get(0)).left;
            int top = ((AnnotationSegment) penLayer.highlightRects.get(0)).top;
            int right = ((AnnotationSegment) penLayer.highlightRects.get(0)).right;
            int bottom = ((AnnotationSegment) penLayer.highlightRects.get(0)).bottom;
            if (top < 0 ||
                    bottom < 0)
                continue;

            // Continuous mode skips markers outside the visible range.
            if (PreferenceStore.getPageConfig(context) == 4 && pageState2.epubFormat != 3) {
                if (pageState2.epubFormat == 3) {
                    y = 0;
                    x = 0;
                } else {
                    int scrollY = webView.getScrollY();
                    int captureBitmapBottomLine = scrollY + getWebViewHeight();
                    if (bottom < scrollY || captureBitmapBottomLine < top) {
                        continue;
                    }

                    x = (getWebViewWidth() - markerBitmap.getWidth()) + 0;
                    y = top - (markerBitmap.getHeight());
                    if (y < 0)
                        y = 0;
                }
            } else {
                if (pageState2.epubFormat == 3) {
                    y = (int) ((pageState2.page - 1) * htmlUnitHeight * pixelScale);
                    x = right;
                    if (x > (getWebViewWidth() - markerBitmap.getWidth()))
                        x = getWebViewWidth() - markerBitmap.getWidth();
                } else {
                    x = (int) (pageState2.page * htmlUnitWidth * pixelScale) - markerBitmap.getWidth();
                    y = top - markerBitmap.getHeight();
                    if (y < 0)
                        y = 0;
                }
            }
            canvas.drawBitmap(markerBitmap, x, y, null);
            penLayer.pageRect.set(x, y, markerBitmap.getWidth() + x,
                    markerBitmap.getHeight() + y);
        }

    }

    /**
     * Native entry points from the library loaded in the static initializer; the callers shown
     * pass webView wherever the first argument is an Object.
     */
    final native int jniAddJavascriptForRotation(Object str);

    final native int jniChangeSVG2Image(Object str, int val, String path,
                                        int width, int height, int pageNo);

    final native int jniCheckImgTagsSrcAttr(Object str);

    final native int jniMathMLOnOff(Object obj, int isMathMLOn, int width,
                                    int height);

    final native int jniCheckInputTypeValidation(Object str);

    final native int jniReplaceImgTagSrcAttr(Object str, String path,
                                             String url);

    private native int jniCalrovioCheckElement(Object str, float x, float y);

    private native int jniCalrovioAnchorSelected(Object str, String path, int width,
                                               String query, int height);

    private native int jniCalrovioLongPressMove(Object str, float x, float y,
                                              float transX, float transY, int imgWidth, int imgHeight,
                                              int dx, int dy, int startOffset, int endOffset, int itemEnd);

    private native int jniCalrovioLongPressStarted(Object str, float x, float y,
                                                 int startOffset);

    /**
     * Returns recoloured pixels; drawHighlights skips a segment when the array is empty.
     */
    private native int[] jniHighlight(int[] highlightText, int backColor,
                                      int height, int width, int textColor);

    private native int jniCalrovioMakeBookMarkRange(Object str, int width,
                                                  int height, int contentWidth, int contentHeight, int pageNo, int page);

    private native int jniCalrovioSetTextHighlight(Object str, int width,
                                                 int height, String path, String colorId, int textColor,
                                                 String backColor, int startOffset, String endOffset, int itemEnd,
                                                 int pageNo, int page, String epubCfi);

    private native int jniCalrovioSetTextHighlight2(Object str, int width,
                                                  int height, String path, String colorId, int textColor,
                                                  String backColor, int startOffset, String endOffset, int Font,
                                                  int pageNo, int page, int end, String epubCfi);

    final native int jniCalrovioGetTotalHeight(Object str, int width, int height);

    private native int jniCalrovioActionDownTouch(Object str, float x, float y);

    private native int jniCalrovioActionOnClick(Object str, float x, float y,
                                              int page, int offset);

    private native int jniCalrovioActionOnDoubleClick(Object str, float x, float y);

    private native int jniCalrovioFindHighlightRealPosition(Object str,
                                                          int windowId, int width, int height,
                                                          int layoutMode, String startPath, int startOffset, String endPath,
                                                          int endOffset, int cfi, String epubCfi);

    private native int jniFindCFIIndexRealPosition(Object str, int width,
                                                   int height, int layoutMode, String path, int offset,
                                                   int index, String epubCfi);

    final native int jniSVGText(Object str);

    private native int jniCalrovioClearSelection(Object str);

    final native int jniCallCheckReplaceCss(Object str);

    private native int jniLoadNewCss(Object str, int val);

    final native int jniFirstRunFunctions(Object str);

    final native int jniSetAnchorHandler(Object str);

    final native int jniGetHtml(Object str);

    final native String jniLoadCssReflow(int leftMargin, int rightMargin,
                                         int pageNo, int pageHeight, int right, int left, int lineheight,
                                         double zoom, int fontSize, int zoomValue, int columnHeight,
                                         int leftMargin1, int rightMargin1, boolean isReflow,
                                         String leftMarginReflow, String rightMarginReflow,
                                         String cssTextIndent, String bodyWidth, String object,
                                         String rtl);

    /**
     * Returns the chapter markup, or null on failure.
     */
    private native byte[] jniLoadDataReflow(String str, String object,
                                            String prefix, int suffix, String cssTextIndent,
                                            String rtl, String isVertical, int isFirstLayout,
                                            int lineheight, int columnHeight, int leftMargin,
                                            int leftMargin1, int rightMargin, String leftMarginReflow,
                                            boolean isReflow, String rightMarginReflow);

    private native int jniSmilParMappingForReflow(Object mWebView,
                                                  String filePath, int old);

    private native int jniSmilGetClickedElementId(Object mWebView, float x,
                                                  float y);

    private native int jniResizeMathmlResult(Object mWebView, String ret,
                                             int scale);

    private native int jniSmilGetElementPosArrayForFragmentId(Object arg0,
                                                              int arg1, int arg2, int arg3, int arg4, String mFragmentId);

    private native int jniSetSmilEpubMediaOverlayPlaybackActiveStyle(
            Object arg0, int x);


    final void parseCopiedAnnotation(String s)
    {
        copiedAnnotation = new AnnotationRecord();
        RecordList recordList = new RecordList(s);
        copiedAnnotation.anchorNodeId = recordList.getRow(0).getValue();
        copiedAnnotation.anchorOffset = recordList.getRow(1).getInt(0);
        copiedAnnotation.focusNodeId = recordList.getRow(2).getValue();
        copiedAnnotation.focusOffset = recordList.getRow(3).getInt(0);
    }

    final void sendStringMessage(String s)
    {
        if(s == null || s.equals("")) {
            return;
        }
        Message msg = uiHandler.obtainMessage(307);
        msg.obj = s;
        uiHandler.sendMessage(msg);
    }

    final void saveContent(String s)
    {
        if(!reflowFlag || !pendingSpineChange)
            return;

        pendingSpineChange = false;
        File file = new File(getMathMLFilePath(bookFilePath));
        byte[] buf = null;
        try
        {
            buf = s.getBytes("UTF-8");
        }
        catch(UnsupportedEncodingException e)
        {
        }
        if(AppConfig2.syncEnabled && ReaderState.isNightMode && SyncRegistry.progressSyncer != null)
            SyncRegistry.progressSyncer.writeResource(pageState2.bookId, file.getName(), buf);
        else
            FileUtil.writeProtectedFile(file.getParent(), file.getName(), buf, pageState2.epubFileName, pageState2.drmId, pageState2.drmVersion);
    }

    private String buildScreenshotPath(String s)
    {
        String s2 = s.substring(0, s.lastIndexOf("."));
        File file = new File(s2);
        if(!file.exists())
            file.mkdirs();
        Calendar calendar = Calendar.getInstance();
        return String.format("%s/%s%04d%02d%02d%02d%02d%02d%03d.png", new Object[] {
                             s2, "gdmm__", Integer.valueOf(calendar.get(1)), Integer.valueOf(calendar.get(2) + 1), Integer.valueOf(calendar.get(5)), Integer.valueOf(calendar.get(11)), Integer.valueOf(calendar.get(12)), Integer.valueOf(calendar.get(13)), Integer.valueOf(calendar.get(14))
                             });
    }

    /**
     * Sets the total page number for the current spine item.
     */
    private void setSpineTotalPageNumber(String s)
    {
        int i = ReaderUtil.calcPageCountFor(s, htmlUnitWidth, htmlUnitHeight, pageState2.pageDirection, PreferenceStore.getPageConfig(context), DeviceUtils.getOrientationBySize(context));
        if(pageList.size() != 0)
        {
            SpineItem spineItem = (SpineItem)pageList.get(pageState2.spineIndex);
            spineItem.totalPage = i;
            pageList.set(pageState2.spineIndex, spineItem);
        }
    }

    final void handleMediaCommand(String cmd)
    {
        gestureState.onTap();

        if(hidden || cmd.length() <= 0)
        {
            if(isBusy || (highlightHandler2 != null && highlightHandler2.isShowing()) || (selectionListener != null && selectionListener.isShowing()))
            {
                sendStateEventFour();
                dragMode = true;
            }
            if(dragMode)
                dragMode = false;

            if(currentSpineIndex >= 10)
                webViewDelegate.checkRange(1, currentSpineIndex, -1, null);

            if(gestureState.getTapCount() == 1)
                moveSelectionHandle(lastTouchX, lastTouchY);
            else if(gestureState.getTapCount() == 2)
                onTouchDown(lastTouchX, lastTouchY);
            else
                gestureState.scheduleTapReset(1000);
            return;
        }

        cmd += ";";
        int semi1 = cmd.indexOf(";");
        int semi2 = cmd.indexOf(";", semi1 + 1);
        int semi3 = cmd.indexOf(";", semi2 + 1);
        int semi4 = cmd.indexOf(";", semi3 + 1);
        String parts1 = cmd.substring(0, semi1);
        String parts2 = cmd.substring(semi1 + 1, semi2);
        String parts3 = cmd.substring(semi2 + 1, semi3);
        String parts4 = cmd.substring(semi3 + 1, semi4);

        int count = mediaManager.layers.size();
        int k = 0;
        do
        {
            if(k >= count)
                break;
            if(((ReflowMediaLayer)mediaManager.layers.get(k)).mediaInfo.id.equals(parts1))
            {
                String s6 = parts2.toLowerCase();
                if(parts3.toLowerCase().equals("audio"))
                {
                    if(s6.equals("play"))
                    {
                        ((ReflowMediaLayer)mediaManager.layers.get(k)).startAudio();
                        break;
                    }
                    if(s6.equals("resume"))
                    {
                        ((ReflowMediaLayer)mediaManager.layers.get(k)).startAudioIfIdle();
                        break;
                    }
                    if(s6.equals("pause"))
                    {
                        ((ReflowMediaLayer)mediaManager.layers.get(k)).pauseAudio();
                        break;
                    }
                    if(s6.equals("mute"))
                    {
                        ((ReflowMediaLayer)mediaManager.layers.get(k)).muteAudio();
                        break;
                    }
                    if(s6.equals("unmute"))
                    {
                        ((ReflowMediaLayer)mediaManager.layers.get(k)).unmuteAudio();
                        break;
                    }
                    if(s6.equals("show"))
                    {
                        ((ReflowMediaLayer)mediaManager.layers.get(k)).showLayer();
                        break;
                    }
                    if(s6.equals("hide"))
                    {
                        ((ReflowMediaLayer)mediaManager.layers.get(k)).hideLayer();
                        break;
                    }
                    break;
                }
                if(!parts3.toLowerCase().equals("video"))
                    break;
                if(s6.equals("play"))
                {
                    ((ReflowMediaLayer)mediaManager.layers.get(k)).startVideo();
                    break;
                }
                if(s6.equals("resume"))
                {
                    ((ReflowMediaLayer)mediaManager.layers.get(k)).startVideoInline();
                    break;
                }
                if(s6.equals("pause"))
                {
                    ((ReflowMediaLayer)mediaManager.layers.get(k)).pauseVideo();
                    break;
                }
                if(s6.equals("mute"))
                {
                    ((ReflowMediaLayer)mediaManager.layers.get(k)).muteSecondary();
                    break;
                }
                if(s6.equals("unmute"))
                {
                    ((ReflowMediaLayer)mediaManager.layers.get(k)).unmuteSecondary();
                    break;
                }
                if(s6.equals("show"))
                {
                    ((ReflowMediaLayer)mediaManager.layers.get(k)).showLayerNow();
                    break;
                }
                if(s6.equals("hide"))
                    ((ReflowMediaLayer)mediaManager.layers.get(k)).hideLayerNow();
                break;
            }
            k++;
        }
        while(true);
    }

    private int onClick(View view, float tx, float ty)
    {
        int returnValue = 0;
        if(!hidden && !AppConfig.selectionDisabled && isBusy)
        {
            if(isMemoPending && endHandleActive)
            {
                int hlIndex = findHighlightIndexByKey(((PenLayer)highlightManager.layers.get(activeHighlightIndex)).highlightText);
                if(hlIndex != -1)
                {
                    AnnotationRecord annotation = bookmarkList.get(hlIndex);
                    savedMemoText = annotation.memoText;
                    savedMemoIndex = annotation.highlightId;
                    if(inputDisabled) return 0;
                    jniCalrovioLongPressMove(webView, highlightBounds.left, highlightBounds.top, highlightBounds.right, highlightBounds.bottom, 1, annotation.highlightStyle, pageState2.pageDirection, 1, highlightColor, htmlUnitWidth, 0);
                    showAnnotation(annotation);
                }
            } else
            {
                Rect anchor = new Rect();
                anchor.left = (int)(touchDownX * pixelScale);
                anchor.top = (int)(touchDownY * pixelScale);
                anchor.right = anchor.left + 1;
                anchor.bottom = anchor.top + 1;
                showSelectionPopup(pendingSelection, anchor, selectionHref, selectionFragment, false);
            }
            return 1;
        }

        final float slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();

        // Outside the tap slop: just report the touched element
        if(hidden || tx < (downTouchX - slop) || tx > (downTouchX + slop) || ty < (downTouchY - slop) || ty > (slop + downTouchY)) {
            if(inputDisabled) return 0;
            jniCalrovioCheckElement(webView, tx, ty);
            lastTouchX = tx;
            lastTouchY = ty;
            return 0;
        }

        int idx = highlightManager.findLayerAt(tx * pixelScale, ty * pixelScale, pageState2, htmlUnitWidth, htmlUnitHeight, pixelScale);

        if(idx != -1)
        {
            int rxbj = penLayerWindowX(idx);
            if(rxbj != -1)
            {
                AnnotationRecord annotation = bookmarkList.get(rxbj);
                if(AppConfig2.syncEnabled && ReaderState.isNightMode && SyncRegistry.tocSyncerAlt != null)
                {
                    // The location is published in ReaderState2 and the pending fields are
                    // set before the message is sent, so the handler for 4004 reads current
                    // values.
                    ReaderState2.opfDir = annotation.uuid;
                    ReaderState2.contentPath = annotation.chapterPath;
                    ReaderState2.webView = this;
                    Message msg = uiHandler.obtainMessage(4004);
                    msg.arg1 = windowX((int)(tx * pixelScale));
                    msg.arg2 = windowY((int)(ty * pixelScale));
                    lastHighlightId = annotation.highlightId;
                    pendingText = annotation.selectionText;
                    pendingExtra = annotation.memoText;
                    uiHandler.sendMessage(msg);
                } else
                {
                    openMemo((int)tx, (int)ty, false, annotation.memoText, annotation.uuid);
                }
                return 1;
            }
        }
        idx = highlightManager.findLayerForDrag(tx * pixelScale, ty * pixelScale, pageState2, htmlUnitWidth, htmlUnitHeight, pixelScale);
        if(idx != -1)
        {
            int rxbj2 = penLayerWindowX(idx);
            if(rxbj2 != -1)
            {
                activeHighlightIndex = idx;
                lastHighlightId = idx;
                Rect anchor = new Rect();
                anchor.left = (int)(touchDownX * pixelScale);
                anchor.top = (int)(touchDownY * pixelScale);
                anchor.right = anchor.left + 1;
                anchor.bottom = anchor.top + 1;
                String startXPath = "{{" + ((AnnotationSegment)((PenLayer)highlightManager.layers.get(idx)).highlightRects.get(0)).left + "," + ((AnnotationSegment)((PenLayer)highlightManager.layers.get(idx)).highlightRects.get(0)).right + "},{" + ((AnnotationSegment)((PenLayer)highlightManager.layers.get(idx)).highlightRects.get(0)).top + "," + ((AnnotationSegment)((PenLayer)highlightManager.layers.get(idx)).highlightRects.get(0)).bottom + "}};";
                AnnotationRecord annotation = bookmarkList.get(rxbj2);
                annotation.checkState = 1;
                pageText = annotation.selectionText;
                showSelectionPopup(annotation, anchor, startXPath, annotation.selectionText, true);
                int lastRectIndex = ((PenLayer)highlightManager.layers.get(idx)).highlightRects.size() - 1;
                if(lastRectIndex >= 0)
                {
                    isMemoPending = true;
                    Rect first = new Rect(((AnnotationSegment)((PenLayer)highlightManager.layers.get(idx)).highlightRects.get(0)).left, ((AnnotationSegment)((PenLayer)highlightManager.layers.get(idx)).highlightRects.get(0)).top, ((AnnotationSegment)((PenLayer)highlightManager.layers.get(idx)).highlightRects.get(0)).right, ((AnnotationSegment)((PenLayer)highlightManager.layers.get(idx)).highlightRects.get(0)).bottom);
                    Rect last = new Rect(((AnnotationSegment)((PenLayer)highlightManager.layers.get(idx)).highlightRects.get(lastRectIndex)).left, ((AnnotationSegment)((PenLayer)highlightManager.layers.get(idx)).highlightRects.get(lastRectIndex)).top, ((AnnotationSegment)((PenLayer)highlightManager.layers.get(idx)).highlightRects.get(lastRectIndex)).right, ((AnnotationSegment)((PenLayer)highlightManager.layers.get(idx)).highlightRects.get(lastRectIndex)).bottom);
                    int touchX1 = 0;
                    int touchY1 = 0;
                    int touchX2 = 0;
                    int touchY2 = 0;
                    if((PreferenceStore.getPageConfig(context) == 4) && (pageState2.pageDirection != 3))
                    {
                        if(pageState2.pageDirection == 3)
                        {
                            int offset = (int)((pageState2.page - 1) * htmlUnitWidth * pixelScale);
                            touchX1 = touchX2 = touchY1 = touchY2 = 0;
                        } else
                        if(pageState2.pageDirection == 2)
                        {
                            int x1a = webView.getScrollX();
                            int y1a = webView.getScrollY();
                            int x2a = first.right;
                            int y2a = (first.top + first.bottom) / 2;
                            int x3a = last.left;
                            int y3a = (last.top + last.bottom) / 2;
                            touchX1 = x3a - (x1a + 0);
                            touchY1 = y3a - (y1a + 0);
                            touchX2 = x2a - (x1a + 0);
                            touchY2 = y2a - (y1a + 0);
                        } else
                        {
                            int x1a = webView.getScrollX();
                            int y1a = webView.getScrollY();
                            int x2a = first.left;
                            int y2a = (first.top + first.bottom) / 2;
                            int x3a = last.right;
                            int y3a = (last.top + last.bottom) / 2;
                            touchX1 = x3a - (x1a + 0);
                            touchY1 = y3a - (y1a + 0);
                            touchX2 = x2a - (x1a + 0);
                            touchY2 = y2a - (y1a + 0);
                        }
                    } else
                    if(pageState2.pageDirection == 3)
                    {
                        int offset = (int)((pageState2.page - 1) * htmlUnitHeight * pixelScale);
                        touchX2 = (first.right + first.left) / 2;
                        touchY2 = first.top;
                        touchX1 = (last.right + last.left) / 2;
                        touchY1 = last.bottom;
                        touchY1 -= offset;
                        touchY2 -= offset;
                    } else
                    if(pageState2.pageDirection == 2)
                    {
                        int offset = (int)((pageState2.page - 1) * htmlUnitWidth * pixelScale);
                        int x2a = first.right;
                        int y2a = (first.top + first.bottom) / 2;
                        int x3a = last.left;
                        int y3a = (last.top + last.bottom) / 2;
                        touchX1 = x3a - offset;
                        touchY1 = y3a;
                        touchX2 = x2a - offset;
                        touchY2 = y2a;
                    } else
                    {
                        int offset = (int)((pageState2.page - 1) * htmlUnitWidth * pixelScale);
                        int x2a = first.left;
                        int y2a = (first.top + first.bottom) / 2;
                        int x3a = last.right;
                        int y3a = (last.top + last.bottom) / 2;
                        touchX1 = x3a - offset;
                        touchY1 = y3a;
                        touchX2 = x2a - offset;
                        touchY2 = y2a;
                    }
                    if(inputDisabled) return 0;
                    jniCalrovioLongPressMove(webView, touchX2 / pixelScale, touchY2 / pixelScale, touchX1 / pixelScale, touchY1 / pixelScale, 0, 0, 0, 0, 0, htmlUnitWidth, 0);
                }
                return 1;
            }
        }
        if(inputDisabled) return 0;
        jniCalrovioCheckElement(webView, tx, ty);
        lastTouchX = tx;
        lastTouchY = ty;
        return returnValue;

    }

    public void applyFontSize()
    {
        Object obj = "";
        if(DeviceUtils.getScreenDiagonalInches(context) >= 7D)
        {
            for(int i = 0; i < AppConfig2.largeScreenMathClasses.length; i++)
                obj = ((String) (obj)) + AppConfig2.largeScreenMathClasses[i] + ",";
        } else
        {
            for(int j = 0; j < AppConfig2.mathClasses.length; j++)
                obj = ((String) (obj)) + AppConfig2.mathClasses[j] + ",";
        }

        if(inputDisabled) return;
        jniResizeMathmlResult(webView, ((String) (obj)), pageState2.fontSize);
    }

    public void clearNativeSelection()
    {
        if(inputDisabled) return;
        jniCalrovioClearSelection(webView);
    }

    public boolean isBusy()
    {
        return dragLayer.getParent() != null;
    }

    public void resetLayout()
    {
        layoutHandler.sendEmptyMessage(0);
    }

    public void resetState()
    {
        refreshHighlightsIfNeeded();
    }

    public void createSelectionCallback()
    {
        annotationHandler = new HighlightStyleSetter(this);
    }

    public void hideSelection()
    {
        dismissHandler.sendEmptyMessage(1);
    }

    @Override
    public void onDragMove()
    {
        PositionedLayoutParams layoutParams = (PositionedLayoutParams)leftPageImage.getLayoutParams();
        PositionedLayoutParams layoutParams2 = (PositionedLayoutParams)endHandleView.getLayoutParams();
        float f = DeviceUtils.pxToDp(getScale(), context);
        float startX = 0.0F;
        float startY = 0.0F;
        float endX = 0.0F;
        float endY = 0.0F;
        if(pageState2.pageDirection == 3)
        {
            int startOffset = (leftPageImage.getDrawable().getIntrinsicHeight() * 3) / 4;
            int endOffset = endHandleView.getDrawable().getIntrinsicHeight() / 4;
            startX = layoutParams.offsetX - getScrollX();
            startY = (layoutParams.offsetY + startOffset) - getScrollY();
            endX = layoutParams2.offsetX - getScrollX();
            endY = (layoutParams2.offsetY + endOffset) - getScrollY();
        } else
        if(pageState2.pageDirection == 2)
        {
            int startOffset = leftPageImage.getDrawable().getIntrinsicWidth() / 4;
            int endOffset = leftPageImage.getDrawable().getIntrinsicWidth();
            startX = (layoutParams.offsetX + startOffset) - getScrollX();
            startY = layoutParams.offsetY - getScrollY();
            endX = (layoutParams2.offsetX + endOffset) - startOffset - getScrollX();
            endY = layoutParams2.offsetY - getScrollY();
        } else
        {
            int startOffset = leftPageImage.getDrawable().getIntrinsicWidth() / 4;
            startX = (layoutParams.offsetX + leftPageImage.getDrawable().getIntrinsicWidth()) - startOffset - getScrollX();
            startY = layoutParams.offsetY - getScrollY();
            endX = (layoutParams2.offsetX + startOffset) - getScrollX();
            endY = layoutParams2.offsetY - getScrollY();
        }
        startX = DeviceUtils.pxToDp(startX, context) / f;
        startY = DeviceUtils.pxToDp(startY, context) / f;
        endX = DeviceUtils.pxToDp(endX, context) / f;
        endY = DeviceUtils.pxToDp(endY, context) / f;
    }

    @Override
    public void onDragEnd()
    {
        PositionedLayoutParams layoutParams = (PositionedLayoutParams)leftPageImage.getLayoutParams();
        PositionedLayoutParams layoutParams2 = (PositionedLayoutParams)endHandleView.getLayoutParams();
        float f = DeviceUtils.pxToDp(getScale(), context);
        float startX = 0.0F;
        float startY = 0.0F;
        float endX = 0.0F;
        float endY = 0.0F;
        if(pageState2.pageDirection == 3)
        {
            int startOffset = (leftPageImage.getDrawable().getIntrinsicHeight() * 3) / 4;
            int endOffset = endHandleView.getDrawable().getIntrinsicHeight() / 4;
            startX = layoutParams.offsetX - getScrollX();
            startY = (layoutParams.offsetY + startOffset) - getScrollY();
            endX = layoutParams2.offsetX - getScrollX();
            endY = (layoutParams2.offsetY + endOffset) - getScrollY();
        } else
        if(pageState2.pageDirection == 2)
        {
            int startOffset = leftPageImage.getDrawable().getIntrinsicWidth() / 4;
            int endOffset = leftPageImage.getDrawable().getIntrinsicWidth();
            startX = (layoutParams.offsetX + startOffset) - getScrollX();
            startY = layoutParams.offsetY - getScrollY();
            endX = (layoutParams2.offsetX + endOffset) - startOffset - getScrollX();
            endY = layoutParams2.offsetY - getScrollY();
        } else
        {
            int startOffset = leftPageImage.getDrawable().getIntrinsicWidth() / 4;
            startX = (layoutParams.offsetX + leftPageImage.getDrawable().getIntrinsicWidth()) - startOffset - getScrollX();
            startY = layoutParams.offsetY - getScrollY();
            endX = (layoutParams2.offsetX + startOffset) - getScrollX();
            endY = layoutParams2.offsetY - getScrollY();
        }
        startX = DeviceUtils.pxToDp(startX, context) / f;
        startY = DeviceUtils.pxToDp(startY, context) / f;
        endX = DeviceUtils.pxToDp(endX, context) / f;
        endY = DeviceUtils.pxToDp(endY, context) / f;
        if(startX <= 0.0F)
            startX = 1.0F;
        if(startY <= 0.0F)
            startY = 1.0F;

        if(dragState == 0 && startX > 0.0F && startY > 0.0F) {
        }
        if(endX <= 0.0F)
            endX = 1.0F;
        if(endY <= 0.0F)
            endY = 1.0F;
        if(dragState == 1 && endX > 0.0F && endY > 0.0F) {
        }
    }

    @Override
    public void onDismissed2()
    {
        isReflowMode = false;
    }

    @Override
    public void onDismissed()
    {
        isPinchActive = false;
    }

    public void reloadAndInvalidate()
    {
        reloadHighlights();
        invalidate();
    }

    public void refreshMediaOverlay()
    {
        int idx = 0;
        String elementIds = "";
        for(int index = 0; index < pendingHighlights.size(); index++)
        {
            MediaFragment mediaFragment = (MediaFragment)pendingHighlights.get(index);
            if(pageState2.spineIndex == mediaFragment.spineIndex)
            {
                elementIds += mediaFragment.fragmentId + ";";
                idx++;
            }
        }

        if(idx > 0)
            jniSmilGetElementPosArrayForFragmentId(webView, idx, htmlUnitWidth, htmlUnitHeight, pageState2.pageDirection, elementIds);
    }

    public void applyPendingScroll()
    {
        webViewDelegate.resume();
    }

    public void enableSmilPlaybackStyle()
    {
        jniSetSmilEpubMediaOverlayPlaybackActiveStyle(webView, 1);
    }

    public void disableSmilPlaybackStyle()
    {
        jniSetSmilEpubMediaOverlayPlaybackActiveStyle(webView, 0);
    }

    public void requestClickedSmilElement()
    {
        if(pendingHighlights.size() > 0 && webViewDelegate.isBusy())
            jniSmilGetClickedElementId(webView, lastTouchX, lastTouchY);
    }

 	
	public void resetDragHandle() {
		if (dragHandlePending == true) {
			dragHandlePending = false;
			removeMediaOverlay();
		}
	}

    public void onDoubleTapAt(float x, float y) {
        if (this.inputDisabled) {
            return;
        }
        this.pageTurnPending = false;
        jniCalrovioActionOnDoubleClick(this.webView, (float) Math.ceil(x), (float) Math.ceil(y));
    }

	public void applyPageLayout(int mode) {
		initSelectionHandles(context, mode);
	}

	public void applyScrollMode(int scrollState, int mode) {
		currentPageState = scrollState;
		if (ReaderFlags.busy == true) {
			Message msg;
			if (ReaderFlags.direction == 0) {
				msg = uiHandler.obtainMessage(1301);
				msg.arg1 = 0;
				uiHandler.sendMessage(msg);
			} else if (ReaderFlags.direction == 1) {
				msg = uiHandler.obtainMessage(1302);
				msg.arg1 = 0;
				uiHandler.sendMessage(msg);
			}
			if (scrollState == 1 || scrollState == 2) {
				consumeHighlightReset();
			}
		}
		if (mode == 2 && ReaderFlags.busy == false && ReaderFlags.locked == false) {
			applyDefaultMode();
		}
	}

	@Override
	public void onAction(int from, int to, String memo) {
        sendStateEventFour();
        openMemo(from, to, false, this.bookmarkStore.resolve(memo), memo);
	}

	public void flipToPage(int fromPage, int toPage, String pageName, boolean resetPosition, int flag) {
		if (!resetPosition) {
            if (pageName.equals("")) {
                resetPosition = true;
            } else {
                this.pageState2.page = toPage;
                this.currentPageInfo = new AnnotationRecord();
                this.currentPageInfo.anchorNodeId = pageName;
                applyHighlightPosition(0);
                this.webViewDelegate.setViewPosition(0);
                return;
            }
		}
        if (resetPosition) {
            this.pageState2.page = fromPage;
        }
		float targetScroll = 0;
		if (fromPage == toPage) {
			if (PreferenceStore.getPageConfig(context) == 4
					&& pageState2.epubFormat != 3) {
                if (this.pageState2.epubFormat == 3) {
                    targetScroll = (float) (this.htmlUnitWidth * (fromPage - 1) * this.pixelScale);
                } else {
                    targetScroll = (float) (this.htmlUnitHeight * (fromPage - 1) * this.pixelScale);
                }
			}
			if (flag == 0 && this.webViewDelegate.getPageCount() != 4) {
				if (this.currentPageInfo != null
						&& this.currentPageInfo.kind == 2) {
                    this.uiHandler.sendEmptyMessage(305);
				}
				if (displayMode == 7) {
                    this.uiHandler.sendEmptyMessage(306);
				}
                this.webViewDelegate.loadPageContent(16, "", false);
				return;
			}
        } else if (fromPage < toPage) {
			if (PreferenceStore.getPageConfig(context) == 4
					&& pageState2.epubFormat != 3) {
                if (this.pageState2.epubFormat == 3) {
                    targetScroll = (float) (this.htmlUnitWidth * (fromPage - 1) * this.pixelScale);
                } else {
                    targetScroll = (float) (this.htmlUnitHeight * (fromPage - 1) * this.pixelScale);
                }
			} else {
                if (this.pageState2.epubFormat == 3) {
                    targetScroll = (float) (this.htmlUnitHeight * (toPage - fromPage) * -1 * this.pixelScale);
                } else {
                    targetScroll = (float) (this.htmlUnitWidth * (toPage - fromPage) * -1 * this.pixelScale);
                }
			}
        } else if (fromPage > toPage) {
			if (PreferenceStore.getPageConfig(context) == 4
					&& pageState2.epubFormat != 3) {
                if (this.pageState2.epubFormat == 3) {
                    targetScroll =  (float) (this.htmlUnitWidth * (fromPage - 1) * this.pixelScale);
                } else {
                    targetScroll =  (float) (this.htmlUnitHeight * (fromPage - 1) * this.pixelScale);
                }
			} else {
                if (this.pageState2.epubFormat == 3) {
                    targetScroll = (float) (this.htmlUnitHeight * (fromPage - toPage) * this.pixelScale);
                } else {
                    targetScroll = (float) (this.htmlUnitWidth * (fromPage - toPage) * this.pixelScale);
                }
			}
		}
        ReflowPosition newPosition = new ReflowPosition(this, (int) targetScroll, targetScroll);
        Message msg = this.uiHandler.obtainMessage(302);
		msg.obj = newPosition;
        this.uiHandler.sendMessage(msg);
	}

	public void scrollToFlipPoint(ReflowPosition position) {
		int pageCount = getSpineTotalPage();
		if (pageCount == 0 ) {
			return;
		}
		hasScrolled = false;
		int scrollX = webView.getScrollX();
		int scrollY = webView.getScrollY();
		int maxScrollX = (int) (htmlUnitWidth * (pageCount - 1) * pixelScale);
		int maxScrollY = (int) (htmlUnitHeight * (pageCount - 1) * pixelScale);
		int adjustedX;
		int adjustedY;
		if (webViewDelegate.getPageCount() == 4) {
			adjustedX = position.pageIndex;
			adjustedY = position.pageIndex;
		} else {
			adjustedX = position.pageIndex + scrollX;
			adjustedY = position.pageIndex + scrollY;
		}
		if (PreferenceStore.getPageConfig(context) == 4
				&& pageState2.epubFormat != 3) {
				if (pageState2.epubFormat == 3) {
	                if (adjustedX < 0) {
	                    pageState2.page = 1;
	                    webView.scrollTo(0, 0);
	                    } else if (adjustedX > maxScrollX) {
	                    pageState2.page = pageCount;
	                    webView.scrollTo((int) maxScrollX, 0);
	                    } else {
	                    	webView.scrollTo(adjustedX, 0);
	                }
				} else {
					if (adjustedY < 0) {
	                    pageState2.page = 1;
	                    webView.scrollTo(0, 0);
	                    } else if (adjustedY > maxScrollY) {
	                    if (maxScrollY < 0) {
	                    	maxScrollY = 0;
	                    }
	                    pageState2.page = pageCount;
	                    webView.scrollTo(0, (int) maxScrollY);
	                    } else {
	                    	float contentHeight = getContentHeight() * getScale();
	                    	float targetY = scrollY + position.zoomLevel;
	                    	float pageHeight = htmlUnitHeight * pixelScale;
	                    	// Keep the last page from scrolling past the end of the content
	                    	if (contentHeight - targetY < pageHeight) {
	                        	if ((contentHeight - pageHeight) < 0) {
	                        		adjustedY = 0;
	                        	} else {
	                        		adjustedY = (int) (contentHeight - pageHeight);
	                        	}
	                        	webView.scrollTo(0, adjustedY);
	                    	} else {
	                        	if (adjustedY < 0) {
	                        		adjustedY = 0;
	                        	}
	                        	webView.scrollTo(0, adjustedY);
	                    	}
	                    }
	            }
			} else {
                if (this.pageState2.epubFormat == 3) {
                    if (adjustedY < 0) {
                        this.pageState2.page = 1;
                        this.webView.scrollTo(0, 0);
                    } else if (adjustedY > maxScrollY) {
                        this.pageState2.page = pageCount;
                        this.webView.scrollTo(0, maxScrollY);
                    } else {
                        this.webView.scrollTo(0, adjustedY);
                    }
                } else {
                    if (adjustedX < 0) {
                        this.pageState2.page = 1;
                        this.webView.scrollTo(0, 0);
                    } else if (adjustedX > maxScrollX) {
                        this.pageState2.page = pageCount;
                        this.webView.scrollTo(maxScrollX, 0);
                    } else {
                        this.webView.scrollTo(adjustedX, 0);
                    }
                }
		}
        if (this.firstLoadPending) {
            this.firstLoadPending = false;
            this.uiHandler.sendEmptyMessageDelayed(303, 1000);
        } else {
	        this.uiHandler.sendEmptyMessageDelayed(303, 100);
        }
	}

	public void setCurrentPageInfo(AnnotationRecord pageInfo) {
        this.highlightManager.removeBookmark();
		currentPageInfo = pageInfo;
		applyHighlightPosition(0);
	}

	public void setPageInfoAndMode(AnnotationRecord pageInfo, int displayMode) {
		this.displayMode = displayMode;
		currentPageInfo = pageInfo;
		applyHighlightPosition(0);
	}

	public void loadPositionList(BookInfo pageState) {
        this.pageList.clear();
        this.contentLoader.loadSpineItemsInto(this.pageList, (BookInfo) pageState);
	}

	public void loadPosition(BookInfo pageState, int displayMode) {
		pageState2 = ReaderUtil.cloneBookInfo(pageState);
		this.displayMode = displayMode;
		loadPositionList(pageState);
	}

	public void loadPositionWithPage(BookInfo pageState, AnnotationRecord pageInfo, int displayMode) {
		pageState2 =  ReaderUtil.cloneBookInfo(pageState);
		this.displayMode = displayMode;
        this.highlightManager.removeBookmark();
		this.pageState2.page = 1;
		currentPageInfo = pageInfo;
		loadPositionList(pageState);
		if (pageList.size() > 0 ) {
			openSpineItem(pageState2.spineIndex);
		}
	}
	
	public void loadPositionWithName(BookInfo pageState, String resourceName, int displayMode) {
		pageState2 =  ReaderUtil.cloneBookInfo(pageState);
		this.displayMode = displayMode;
		this.pageState2.page = 1;
		currentPageInfo = new AnnotationRecord();
		currentPageInfo.anchorNodeId = resourceName;
		loadPositionList(pageState);
		if (pageList.size() > 0) {
			openSpineItem(pageState2.spineIndex);
		}
	}

	public void loadPositionWithCfi(BookInfo pageState, String cfiRoot, int cfiIndex, int cfiOffset, String cfiSuffix, int displayMode) {
		pageState2 =  ReaderUtil.cloneBookInfo(pageState);
		this.displayMode = displayMode;
		this.pageState2.page = 1;
		this.cfiRoot = cfiRoot;
		this.cfiIndex = cfiIndex;
		this.cfiOffset = cfiOffset;
		this.cfiSuffix = cfiSuffix;
		loadPositionList(pageState);
		if (pageList.size() > 0) {
			openSpineItem(pageState2.spineIndex);
		}
	}

	public void reloadPosition(BookInfo pageState, boolean hasPage) {
		if((hasMediaOverlay == true && webViewDelegate.getPageCount() == 2)) {
			webView.scrollTo( webView.getScrollX() + 10,  webView.getScrollY() + 10);
		}
		clearCurrentRange();
        this.pageState2.screenOrientation = DeviceUtils.getOrientationBySize(this.context);
		loadPositionList(pageState);
		if (this.webViewDelegate.getPageCount() == 2) {
			this.pendingTwoPage = true;
        } else if (this.hasMediaOverlay && this.webViewDelegate.getPageCount() == 4) {
            this.isFirstLayoutDone = true;
            this.uiHandler.sendEmptyMessage(2012);
		}
	}
	
	public void saveHighlightNote(FileInfo annotation) {
		if (AppConfig2.syncEnabled && ReaderState.isNightMode) {
			int size = this.annotationItems.size();
			for (int i = 0; i < size; i++) {
                if (((BookmarkItem) this.annotationItems.get(i)).spineIndex == this.pageState2.spineIndex && ((BookmarkItem) this.annotationItems.get(i)).uuid.equals(annotation.annotationKey)) {
                    return;
                }
            }
		}
		String text = annotation.text;
		if (AppConfig2.syncEnabled && ReaderState.isNightMode) {
			int remaining = ReaderSession.getReaderInfo().general.maxTextLength;
			if (remaining > 0
					&& remaining < text.length()) {
                text = text.substring(0, remaining);
			}
		}
        sendPositionEvent();
		String timestamp = ReaderUtil.currentTimestampUtc();
		String memo = this.annotationEditor.buildPageUrl(this.pageState2, text, annotation.cfi, timestamp, ((SpineItem) this.pageList.get(this.pageState2.spineIndex)).distancePage, ((SpineItem) this.pageList.get(this.pageState2.spineIndex)).completeYn, annotation.annotationKey);
		this.annotationItems.clear();
		BookmarkItem item = new BookmarkItem();
		item.companyId = this.pageState2.companyId;
		item.bookId = this.pageState2.bookId;
		item.filePath = this.pageState2.filePath;
		item.tocText = this.pageState2.title;
		item.spineIndex = this.pageState2.spineIndex;
		item.bookmarkDate = timestamp;
		item.pageUrl = memo;
		item.bookmarkText = text;
		item.uuid = annotation.annotationKey;
		this.annotationItems.add(item);
		if (AppConfig2.syncEnabled && ReaderState.isNightMode) {
            if (SyncRegistry.syncTarget != null) {
            	RecordList cfiData = new RecordList(annotation.cfi);
				String cfiRoot = cfiData.getRow(0).getValue();
                int _cfiIndex = (int) cfiData.getRow(1).getLong(0);
                String cfiOffset = cfiData.getRow(2).getValue();
                int _cfiOffset = (int) cfiData.getRow(3).getLong(0);
                String annotationUrl = AnnotationCodec.formatAnnotationRecord(AnnotationCodec.strikeKind, pageState2.spineIndex, cfiRoot, _cfiIndex, cfiOffset, _cfiOffset, annotation.annotationKey);
				RemoteNote remoteNote = new RemoteNote(annotationUrl, timestamp, memo, text);
				SyncRegistry.syncTarget.addNoteObserver(remoteNote);
			}
            if (SyncRegistry.accountSyncer != null) {
                notifyMediaPlayback(true);
            }
		}
	}
	
	@Override
	public void onDragStart(DropTarget target, Object object, int pos) {}
	
	public void setHighlightColor(String annotationKey, int color) {
		int pos = this.indexOfPenLayer(annotationKey);
		if (pos != -1) {
			((PenLayer) this.highlightManager.layers.get(pos)).highlightStyle = color;
			if (this.snapshotBitmap != null) {
				int rectCount = ((PenLayer) this.highlightManager.layers.get(pos)).highlightRects.size();
				for (int i = 0; i < rectCount; i++) {
					((AnnotationSegment) ((PenLayer) this.highlightManager.layers.get(pos)).highlightRects.get(i)).cachedBitmap = null;
				}
				this.webView.invalidate();
			} else {
				((PenLayer) this.highlightManager.layers.get(pos)).updatePenColors();
			}
			this.highlightColor = color;
		}
	}

	public void storeCfiPosition(String cfiRoot, int cfiIndex, int cfiOffset, String cfiSuffix, int pageIndex) {
		this.cfiRoot = cfiRoot;
		this.cfiIndex = cfiIndex;
		this.cfiOffset = cfiOffset;
		this.cfiSuffix = cfiSuffix;
        jniFindCFIIndexRealPosition(this.webView, pageIndex, this.pageState2.epubFormat, this.webViewDelegate.getPageCount(), cfiRoot, cfiIndex, cfiOffset, cfiSuffix);
	}

	public void handleTapZone(String tapInfo, int layoutKind, boolean allowScroll) {
		if (isBusy2 == false) {
			int spineIndex = -1;
			int tapY = -1;
			if (PreferenceStore.getPageConfig(context) == 4
					&& pageState2.epubFormat != 3) {
				int scrollY = webView.getScrollY();
				if (tapInfo.equals("move_prev")) {
					if (scrollY == 0) {
                        this.webViewDelegate.setFlag(false);
                        return;
                    }
					this.pageState2.page -= (scrollY / getWebViewHeight()) - 1;
					this.webViewDelegate.previousPage();
					webView.scrollTo(0, 0);
					return;
				} else if (tapInfo.equals("move_next")) {
					int maxScrollY = (int) (getContentHeight() * getScale()) - getHeight();
					if (scrollY == maxScrollY) {
                        this.webViewDelegate.toggleFlag(false);
                        return;
                    }
					this.pageState2.page += ((maxScrollY - scrollY) / getWebViewHeight()) - 1;
                    this.webViewDelegate.nextPage();
					webView.scrollTo(0, maxScrollY);
					return;
				}
			}
			spineIndex = ReaderUtil.parseLeadingInt(tapInfo);
			tapY = ReaderUtil.parseTrailingInt(tapInfo);
			float adjustedScrollY = tapY * pixelScale;
			int leftZone = htmlUnitWidth / 4 * 1;
			int rightZone = htmlUnitWidth / 4 * 3;
			int unusedZone = (int) (htmlUnitHeight / 9);
			if (tapY < unusedZone) {
	                sendStateEventFive();
	                if (pendingHighlights.size() > 0 && webViewDelegate.isBusy()) {
	                	requestClickedSmilElement();
                        return;
	                }
	                return;
			}
            if (this.currentSpineIndex >= 10 && layoutKind != 1) {
                if (this.pageState2.epubFormat == 3 || this.pageState2.epubFormat == 2) {
                    if (this.currentSpineIndex < 20) {
                        if (spineIndex < leftZone) {
                            sendStateEventFive();
                            if (this.pendingHighlights.size() > 0 && this.webViewDelegate.isBusy()) {
                                requestClickedSmilElement();
                            }
                            return;
                        }
                    } else {
                        if (spineIndex > rightZone) {
                            sendStateEventFive();
                            if (this.pendingHighlights.size() > 0 && this.webViewDelegate.isBusy()) {
                                requestClickedSmilElement();
                            }
                            return;
                        }
                    }
                } else if (this.currentSpineIndex < 20) {
                    if (spineIndex > rightZone) {
                        sendStateEventFive();
                        if (this.pendingHighlights.size() > 0 && this.webViewDelegate.isBusy()) {
                            requestClickedSmilElement();
                        }
                        return;
                    }
                } else {
                    if (spineIndex < leftZone) {
                        sendStateEventFive();
                        if (this.pendingHighlights.size() > 0 && this.webViewDelegate.isBusy()) {
                            requestClickedSmilElement();
                        }
                        return;
                    }
                }
            }
			if (spineIndex < leftZone) {
				if (PreferenceStore.getPageConfig(context) == 4
						&& pageState2.epubFormat != 3) {
				} else {
					boolean warningMode = false;
					if ((!(AppConfig2.syncEnabled && ReaderState.isNightMode)
							|| (ReaderSession.getReaderInfo() != null && ReaderSession.getReaderInfo().general.reverseTapEnabled == true))
									&& adjustedScrollY < dotRowTop) {
						warningMode = true;
					}
                    sendStateEventFour();
					if (pageState2.epubFormat == 3) {
						if (warningMode == false) {
	                        ReaderFlags.direction = 1;
	                        } else {
	                        ReaderFlags.direction = 0;
	                    }
					} else if (pageState2.epubFormat == 2) {
						if (warningMode == false) {
	                        ReaderFlags.direction = 1;
	                        } else {
	                        ReaderFlags.direction = 0;
	                    }
					} else {
						if (warningMode == false) {
	                        ReaderFlags.direction = 0;
	                        } else {
	                        ReaderFlags.direction = 1;
	                    }
					}
					if (ReaderFlags.busy == true || ReaderFlags.locked == true) {
						if (ReaderFlags.direction == 0) {
                            webViewDelegate.setFlag(false);
                        } else if (ReaderFlags.direction == 1) {
                            webViewDelegate.toggleFlag(false);
                        }
						return;
					} else if (AppConfig.enabled == true && ReaderFlags.direction != -1
							&& webViewDelegate.getPageCount() != 4 && allowScroll) {
						if (ReaderFlags.direction == 0) {
                            if (webViewDelegate.isPaging()) {
                                postLayoutUpdate();
                            } else {
                                postSizeUpdate();
                            }
                        } else if (ReaderFlags.direction == 1) {
                            if (webViewDelegate.isPaging()) {
                                postSizeUpdate();
                            } else {
                                postLayoutUpdate();
                            }
                        }
					} else {
						if (ReaderFlags.direction == 0) {
                            webViewDelegate.setFlag(false);
                        } else if (ReaderFlags.direction == 1) {
                            webViewDelegate.toggleFlag(false);
                        }
					}
					return;
				}
			} else if (spineIndex > rightZone) {
				if (PreferenceStore.getPageConfig(context) == 4
						&& pageState2.epubFormat != 3) {
				} else {
					boolean readWarningMode = false;
					if ((!(AppConfig2.syncEnabled && ReaderState.isNightMode)
							|| (ReaderSession.getReaderInfo() != null && ReaderSession.getReaderInfo().general.reverseTapEnabled == true))
									&& adjustedScrollY < dotRowBottom) {
						readWarningMode = true;
					}
                    sendStateEventFour();
                    if (pageState2.epubFormat == 3) {
						if (readWarningMode == false) {
	                        ReaderFlags.direction = 0;
	                        } else {
	                        ReaderFlags.direction = 1;
	                    }
					} else if (pageState2.epubFormat == 2) {
						if (readWarningMode == false) {
	                        ReaderFlags.direction = 0;
	                        } else {
	                        ReaderFlags.direction = 1;
	                    }
					} else {
						if (readWarningMode == false) {
	                        ReaderFlags.direction = 1;
	                        } else {
	                        ReaderFlags.direction = 0;
	                    }
					}
					if (ReaderFlags.busy == true || ReaderFlags.locked == true) {
						if (ReaderFlags.direction == 0) {
                            webViewDelegate.setFlag(false);
                        } else if (ReaderFlags.direction == 1) {
                            webViewDelegate.toggleFlag(false);
                        }
						return;
					}
					if (AppConfig.enabled == true
							&& ReaderFlags.direction != -1
							&& webViewDelegate.getPageCount() != 4
							&& allowScroll) {
						if (ReaderFlags.direction == 0) {
                            if (webViewDelegate.isPaging()) {
                                postLayoutUpdate();
                            } else {
                                postSizeUpdate();
                            }
                        } else if (ReaderFlags.direction == 1) {
                            if (webViewDelegate.isPaging()) {
                                postSizeUpdate();
                            } else {
                                postLayoutUpdate();
                            }
                        }
					} else {
						if (ReaderFlags.direction == 0) {
                            webViewDelegate.setFlag(false);
                        } else if (ReaderFlags.direction == 1) {
                            webViewDelegate.toggleFlag(false);
                        }
					}
					return;
				}
			} else {
                sendStateEventFive();
                if (this.pendingHighlights.size() > 0 && this.webViewDelegate.isBusy()) {
                    requestClickedSmilElement();
                }
			}
		}
	}

	public void setHighlightNote(String annotationKey, String memo, boolean isFromMenu) {
        String text;
        boolean removePen;
        int pos;
        if (memo.isEmpty()) {
            text = memo;
            removePen = true;
        } else {
            removePen = false;
            text = memo;
        }
        this.bookmarkStore.updateMemo(annotationKey, text);
        boolean addBookmark = false;
        pos = findHighlightIndexByKey(annotationKey);
        if (pos != -1) {
            if (((AnnotationRecord) this.bookmarkList.get(pos)).kind == 0) {
                addBookmark = true;
            } else {
                addBookmark = false;
            }
            ((AnnotationRecord) this.bookmarkList.get(pos)).kind = removePen ? 0 : 1;
            ((AnnotationRecord) this.bookmarkList.get(pos)).memoText = text;
        }
        pos = indexOfPenLayer(annotationKey);
        if (pos != -1) {
            if (((PenLayer) this.highlightManager.layers.get(pos)).drawMode == 0) {
                addBookmark = true;
            }
            ((PenLayer) this.highlightManager.layers.get(pos)).drawMode = removePen ? 0 : 1;
        }
        postInvalidate();
        if (isFromMenu) {
            this.webViewDelegate.showPageWithTitle(this.webView, annotationKey, text);
        }
        if (AppConfig2.syncEnabled && ReaderState.isNightMode && SyncRegistry.syncTarget != null) {
            AnnotationRecord bookmarkRecord = this.bookmarkStore.find(this.pageState2, ReaderState2.contentPath);
            if (bookmarkRecord.memoText.length() > 0) {
                bookmarkRecord.kind = 1;
            }
            SyncBookmark syncBookmark = null;
            if (addBookmark || removePen) {
                String bookmarkUrl = AnnotationCodec.formatAnnotationRecord(AnnotationCodec.highlightKind, this.pageState2.spineIndex, bookmarkRecord.anchorNodeId, bookmarkRecord.anchorOffset, bookmarkRecord.focusNodeId, bookmarkRecord.focusOffset, bookmarkRecord.extraData);
                syncBookmark = new SyncBookmark(bookmarkUrl, bookmarkRecord.bookId, bookmarkRecord.spineIndex, bookmarkRecord.filePath, bookmarkRecord.tocText);
            }
            if (addBookmark) {
                SyncRegistry.syncTarget.replaceBookmarkObserver(syncBookmark);
            }
            String highlightUrl = AnnotationCodec.formatAnnotationRecord(AnnotationCodec.underlineKind, this.pageState2.spineIndex, bookmarkRecord.anchorNodeId, bookmarkRecord.anchorOffset, bookmarkRecord.focusNodeId, bookmarkRecord.focusOffset, bookmarkRecord.extraData);
            SyncHighlight syncHighlight = new SyncHighlight(highlightUrl, bookmarkRecord.bookId, bookmarkRecord.spineIndex,
                    bookmarkRecord.filePath, bookmarkRecord.tocText, text);
            if (addBookmark) {
                SyncRegistry.syncTarget.addHighlightObserver(syncHighlight);
            } else if (removePen) {
                SyncRegistry.syncTarget.replaceHighlightObserver(syncHighlight);
                SyncRegistry.syncTarget.addBookmarkObserver(syncBookmark);
            } else {
                SyncRegistry.syncTarget.removeHighlightObserver(syncHighlight);
            }
        }
	}



    public void removeAnnotation(String targetId, boolean refresh) {
        int index = findHighlightIndexByKey(targetId);
        AnnotationRecord record = null;
        if (index != -1) {
            record = (AnnotationRecord) bookmarkList.get(index);
        }

        highlightManager.removeLayerById(targetId);
        bookmarkStore.deleteBook(targetId);
        webViewDelegate.openFile(targetId);
        postInvalidate();
        if (refresh) {
            webViewDelegate.showPage(webView, targetId);
        }

        if (AppConfig2.syncEnabled && com.calrovio.epub.lib.state.ReaderState.isNightMode
                && com.calrovio.epub.lib.state.SyncRegistry.syncTarget != null && record != null) {
            if (record.kind == 0) {
                String metadataReference = AnnotationCodec.formatAnnotationRecord(
                        AnnotationCodec.highlightKind,
                        pageState2.spineIndex,
                        record.anchorNodeId,
                        record.anchorOffset,
                        record.focusNodeId,
                        record.focusOffset,
                        record.extraData
                );
                SyncBookmark note = new SyncBookmark(metadataReference, record.penDate, record.highlightStyle,
                        record.extraData, record.selectionText);
                com.calrovio.epub.lib.state.SyncRegistry.syncTarget.replaceBookmarkObserver(note);
            } else if (record.kind == 1) {
                String metadataReference = AnnotationCodec.formatAnnotationRecord(
                        AnnotationCodec.underlineKind,
                        pageState2.spineIndex,
                        record.anchorNodeId,
                        record.anchorOffset,
                        record.focusNodeId,
                        record.focusOffset,
                        record.extraData
                );
                SyncHighlight highlight = new SyncHighlight(metadataReference, record.penDate, record.highlightStyle,
                        record.extraData, record.selectionText, record.memoText);
                com.calrovio.epub.lib.state.SyncRegistry.syncTarget.replaceHighlightObserver(highlight);
            }
        }

    }

    public void pruneHighlights(boolean hideOnEmpty) {
        if (annotationItems.size() == 0) {
            return;
        }

        int index = annotationItems.size() - 1;
        while (index >= 0) {
            if (annotationEditor.countItems((BookmarkItem) annotationItems.get(index)) == 0) {
                annotationItems.remove(index);
            }
            index--;
        }
        if (hideOnEmpty && annotationItems.size() == 0) {
            sendMediaState(false);
        }

    }

    public void setMediaLayerState(int[] pageIds, int pageIndex, boolean pendingVisibility) {
        mediaManager.updateVisibility(pageIds, pageIndex, pendingVisibility);

    }

    /**
     * 하이라이트를 추가한다.
     *
     * @param info
     *            AnnotationEvent
     */
    public boolean addHighlight(AnnotationMessage info) {
        BookmarkItem item = null;
        if (info.startPath.equals("-1")) {
            item = highlightManager.findItemAtPosition(info.type, htmlUnitWidth,
                    htmlUnitHeight, pageState2.epubFormat, pageState2.page, info.attributes);
        } else {
            item = highlightManager.findItemOnPage(info.type, info.created,
                    getWebViewWidth(), getWebViewHeight(), pageState2.page,
                    pageState2.epubFormat, info.attributes);
        }
        if (item.found) {
            if (AppConfig2.syncEnabled && com.calrovio.epub.lib.state.ReaderState.isNightMode && com.calrovio.epub.lib.state.SyncRegistry.syncTarget != null) {
                BookmarkItem existItem = findHighlightById(item.uuid);
                if (existItem != null) {
                    item.syncInfo = existItem.syncInfo;
                    item.col2 = existItem.col2;
                    item.bookmarkText = existItem.bookmarkText;
                }
            }

            this.annotationItems.add(item);
            return true;
        } else {
            return false;
        }
    }

    public int computeScrollDelta(int leftPosition, int topPosition, String navCommand, boolean forwardMove,
                                        int imagePageInfo) {

        int offset = 0;

        if (forwardMove == false) {
            if (navCommand.equals("") == false) {

                pageState2.page = topPosition;

                currentPageInfo = new AnnotationRecord();
                currentPageInfo.anchorNodeId = navCommand;
                applyHighlightPosition(0);

                return offset;
            } else {
                forwardMove = true;
            }
        }

        if (forwardMove == true) {
            pageState2.page = leftPosition;
        }

        if (leftPosition == topPosition) {
            if (imagePageInfo == 0) {
                if (currentPageInfo != null && currentPageInfo.kind == 2) {
                    uiHandler.sendEmptyMessage(305);
                }
                if (displayMode == 7) {
                    uiHandler.sendEmptyMessage(306);
                }

                webViewDelegate.loadPageContent(16, "", false);
            }
        }

        else if (leftPosition < topPosition) {
            if (com.calrovio.epub.reader.database.PreferenceStore.getPageConfig(context) != 4 || pageState2.epubFormat == 3) {
                if (pageState2.epubFormat == 3) {
                    offset = (int) (htmlUnitHeight * (topPosition - leftPosition) * -1 * pixelScale);
                } else {
                    offset = (int) (htmlUnitWidth * (topPosition - leftPosition) * -1 * pixelScale);
                }
            } else {
                if (pageState2.epubFormat == 3) {
                    offset = (int) (htmlUnitWidth * (topPosition - leftPosition) * -1 * pixelScale);
                } else {
                    offset = (int) (htmlUnitHeight * (topPosition - leftPosition) * -1 * pixelScale);
                }
            }
        }

        else if (leftPosition > topPosition) {
            if (com.calrovio.epub.reader.database.PreferenceStore.getPageConfig(context) != 4 || pageState2.epubFormat == 3) {
                if (pageState2.epubFormat == 3) {
                    offset = (int) (htmlUnitHeight * (leftPosition - topPosition) * pixelScale);
                } else {
                    offset = (int) (htmlUnitWidth * (leftPosition - topPosition) * pixelScale);
                }
            } else {
                if (pageState2.epubFormat == 3) {
                    offset = (int) (htmlUnitWidth * (leftPosition - topPosition) * pixelScale);
                } else {
                    offset = (int) (htmlUnitHeight * (leftPosition - topPosition) * pixelScale);
                }
            }
        }

        return offset;
    }

    public void handleTap(float touchX, float touchY) {
        if (this.inputDisabled == false) {
            this.pageTurnPending = false;
            jniCalrovioActionOnClick(this.webView, (float) Math.ceil(touchX), (float) Math.ceil(touchY), this.htmlUnitWidth, this.htmlUnitHeight);
        }
    }

    /*
     * arg번째 spine 항목을 로딩한다.
     */
    public void openSpineItem(int arg) {
        String smil_path = ((SpineItem) pageList.get(arg)).opfDir;
        String smil_par_name = ((SpineItem) pageList.get(arg)).href;

        this.mediaManager.stopAll();
        this.mediaManager.stopAudio();
        this.highlightManager.clearLayers();

        this.firstLoadPending = true;

        this.webView.setVisible(false);

        loadChapter(smil_path, smil_par_name, arg);

    }

    public void makeBookmarkRange(int startPos, int endPos) {
        if (this.inputDisabled == false) {
            jniCalrovioMakeBookMarkRange(this.webView, this.htmlUnitWidth, this.htmlUnitHeight, this.pageState2.epubFormat, startPos, endPos, 0);
        }
    }


    /**
     * 하이라이트 관련인지 검사하여 ReflowWebView에 전달한다.
     *
     * @param info
     *            AnnotationEvent
     */
    public void handleAnnotationEvent(AnnotationMessage info) {
        String metadata = info.text;
        if (AppConfig2.syncEnabled && com.calrovio.epub.lib.state.ReaderState.isNightMode) {
            int memoMaxSize = com.calrovio.epub.lib.state.ReaderSession.getReaderInfo().general.maxTextLength;
            if (memoMaxSize > 0 && memoMaxSize < metadata.length()) {
                metadata = metadata.substring(0, memoMaxSize);
            }
        }

        if (info.pk == 11) {
            if (this.addHighlight(info)) {

                sendPositionEvent();
            }
        } else {
            sendPageMessage(0);

            String createTime = ReaderUtil.currentTimestampUtc();
            int image_page = info.color;
            boolean wasRecreated = false;
            if (snapshotBitmap == null) {
                wasRecreated = true;
            }
            if (this.isMemoPending == true && this.endHandleActive == true) {
                info.styleIndex = this.savedMemoIndex;

            }
            this.lastHighlightId = this.highlightManager.addLayer(info.type, this.pageState2, this.getWebViewWidth(),
                    this.getWebViewHeight(), info.flag, createTime, info.memo, image_page, this.htmlUnitWidth, this.htmlUnitHeight,
                    this.webView.getScale(), this.getSpineTotalPage(), info.styleIndex, wasRecreated);

            if (info.flag == 0) {

                AnnotationRecord currentRecord = new AnnotationRecord();
                String userMode = "";
                if (image_page == 1) {
                    if (this.isMemoPending == true && this.endHandleActive == true) {
                        this.isMemoPending = false;
                        this.endHandleActive = false;
                        this.lastSelectionText = this.savedMemoText;
                    }

                    currentRecord.memoText = this.lastSelectionText;
                    userMode = lastSelectionText;
                }

                String highlightDataStr = bookmarkStore.buildQuery(this.pageState2, metadata, image_page, userMode,
                        info.startPath, createTime, ((SpineItem) pageList.get(pageState2.spineIndex)).distancePage,
                        ((SpineItem) pageList.get(pageState2.spineIndex)).title, info.styleIndex, info.endPath);

                currentRecord.companyId = this.pageState2.companyId;
                currentRecord.bookId = this.pageState2.bookId;
                currentRecord.tocText = this.pageState2.title;
                currentRecord.filePath = this.pageState2.filePath;
                currentRecord.spineIndex = this.pageState2.spineIndex;
                currentRecord.penDate = createTime;
                currentRecord.uuid = this.highlightManager.layers.get(this.lastHighlightId).highlightText;
                currentRecord.selectionText = metadata;
                currentRecord.kind = image_page;
                currentRecord.extraData = highlightDataStr;
                currentRecord.extraData = info.attributes;
                this.bookmarkList.add(currentRecord);

                if (AppConfig2.syncEnabled && com.calrovio.epub.lib.state.ReaderState.isNightMode && com.calrovio.epub.lib.state.SyncRegistry.syncTarget != null) {


                    RecordList recordList = new RecordList(info.startPath);
                    String j = recordList.getRow(0).getValue();
                    int k = (int) recordList.getRow(1).getLong(0);
                    String l = recordList.getRow(2).getValue();
                    int m = (int) recordList.getRow(3).getLong(0);

                    if (image_page == 0) {

                        String metadataReference = AnnotationCodec.formatAnnotationRecord(
                                AnnotationCodec.highlightKind,
                                pageState2.spineIndex,
                                j,
                                k,
                                l,
                                m,
                                info.endPath
                        );
                        SyncBookmark note = new SyncBookmark(metadataReference,
                                createTime,
                                info.styleIndex,
                                highlightDataStr,
                                metadata);
                        com.calrovio.epub.lib.state.SyncRegistry.syncTarget.addBookmarkObserver(note);
                    } else if (image_page == 1) {
                        String metadataReference = AnnotationCodec.formatAnnotationRecord(
                                AnnotationCodec.underlineKind,
                                pageState2.spineIndex,
                                j,
                                k,
                                l,
                                m,
                                info.endPath
                        );
                        SyncHighlight highlight = new SyncHighlight(metadataReference,
                                createTime,
                                info.styleIndex,
                                highlightDataStr,
                                metadata,
                                lastSelectionText);
                        com.calrovio.epub.lib.state.SyncRegistry.syncTarget.addHighlightObserver(highlight);
                    }

                }
            }
        }
    }

    /**
     * 입력된 BookInfo를 복사해 두고, BookInfo.spineIndex번째 spine 항목을 로딩한다.
     *
     * @param pageinfo BookInfo
     */
    public void loadSpine(BookInfo pageinfo, int displayMode) {
        this.pageState2 = ReaderUtil.cloneBookInfo(pageinfo);
        this.displayMode = displayMode;

        loadPositionList(pageinfo);
        if (this.pageList.size() > 0) {
            openSpineItem(this.pageState2.spineIndex);
        }
    }

    /**
     * 입력된 BookInfo를 1페이지로 복사해 두고, 주어진 주석 위치를 현재 위치로 삼아 spine 항목을 로딩한다.
     *
     * @param pageinfo   BookInfo
     * @param annotation 이동할 주석 정보
     */
    public void loadSpineWithAnnotation(BookInfo pageinfo, AnnotationRecord annotation, int displayMode) {
        this.pageState2 = ReaderUtil.cloneBookInfo(pageinfo);
        this.displayMode = displayMode;
        this.pageState2.page = 1;
        this.currentPageInfo = annotation;
        loadPositionList(pageinfo);

        if (this.pageList.size() > 0) {
            openSpineItem(this.pageState2.spineIndex);
        }
    }

    /**
     * 입력된 BookInfo를 1페이지로 복사해 두고, annotationEditor에서 key로 질의한 주석 위치를 현재 위치로 삼아 spine 항목을 로딩한다.
     *
     * @param pageinfo BookInfo
     * @param key      질의를 위한 key 정보 (문자열)
     */
    public void loadSpineWithSearch(BookInfo pageinfo, String key, int displayMode) {
        this.pageState2 = ReaderUtil.cloneBookInfo(pageinfo);
        this.displayMode = displayMode;
        this.pageState2.page = 1;
        this.currentPageInfo = new AnnotationRecord();
        this.currentPageInfo = this.annotationEditor.loadBookNote(this.pageState2, key);

        loadPositionList(pageinfo);

        if (this.pageList.size() > 0) {
            openSpineItem(this.pageState2.spineIndex);
        }
    }

    public void controlMediaLayer(String mediaId, int action) {
        for (int i = 0; i < mediaManager.layers.size(); i++) {
            if (((ReflowMediaLayer) mediaManager.layers.get(i)).mediaInfo.id.equals(mediaId)) {
                if (action == 0) {
                    ((ReflowMediaLayer) mediaManager.layers.get(i)).set_smil_mode(true);
                    ((ReflowMediaLayer) mediaManager.layers.get(i)).resumePlayback(false);
                } else if (action == 1) {
                    ((ReflowMediaLayer) mediaManager.layers.get(i)).pausePlayback();
                    ((ReflowMediaLayer) mediaManager.layers.get(i)).set_smil_mode(false);
                } else if (action == 2) {
                    ((ReflowMediaLayer) mediaManager.layers.get(i)).stopPlayback();
                } else if (action == 3) {
                    ((ReflowMediaLayer) mediaManager.layers.get(i)).resumePlayback(true);
                }
                break;
            }
        }

    }

    public boolean beginLongPress(boolean showMenuOnly) {

        if (this.reflowFlag) {
            Alerts.showToast(context,
                    R.string.msg_highlight_memo_bookmark_can_use_after_mathml_optimization);
            this.highlightHandler2.dismiss();

            return false;
        }

        if (showMenuOnly == false) {
            if (this.inputDisabled == false) {
                jniCalrovioLongPressMove(this.webView, this.highlightBounds.left, this.highlightBounds.top,
                        this.highlightBounds.right, this.highlightBounds.bottom, 1, 0, this.pageState2.epubFormat, 1,
                        this.highlightColor, this.htmlUnitWidth, 0);
            } else {
                return false;
            }
        }

        sendPageMessage(1);
        return true;
    }

    public void scrollByDelta(int addYOffset) {
        int chapter_total_pg = getSpineTotalPage();
        if (chapter_total_pg == 0)
            return;

        int scrollX = this.webView.getScrollX();
        int scrollY = this.webView.getScrollY();
        int maxX = (int) (this.htmlUnitWidth * (chapter_total_pg - 1) * this.pixelScale);
        int maxY = (int) (this.htmlUnitHeight * (chapter_total_pg - 1) * this.pixelScale);

        int curX = scrollX + addYOffset;
        int curY = scrollY + addYOffset;

        if (com.calrovio.epub.reader.database.PreferenceStore.getPageConfig(context) == 4 && pageState2.epubFormat != 3) {

            if (this.pageState2.epubFormat == 3) {
                if (curX < 0) {
                    this.pageState2.page = 1;
                    this.webView.scrollTo(0, 0);
                } else if (curX > maxX) {
                    this.pageState2.page = chapter_total_pg;
                    this.webView.scrollTo(maxX, 0);
                } else {
                    this.webView.scrollTo(curX, 0);
                }
            } else {
                if (curY < 0) {
                    this.pageState2.page = 1;
                    this.webView.scrollTo(0, 0);
                } else if (curY > maxY) {
                    if (maxY < 0) {
                        maxY = 0;
                    }
                    this.pageState2.page = chapter_total_pg;
                    this.webView.scrollTo(0, maxY);
                } else {
                    float content_height = getContentHeight() * getScale();
                    float viewport_height = htmlUnitHeight * pixelScale;

                    // 문서 끝을 넘지 않도록 마지막 화면 위치에서 멈춘다.
                    if (content_height - ((float) scrollY + addYOffset) < viewport_height) {

                        if (content_height - viewport_height < 0)
                            curY = 0;
                        else curY = (int) (content_height - viewport_height);

                        this.webView.scrollTo(0, curY);
                    } else {
                        if (curY < 0)
                            curY = 0;

                        this.webView.scrollTo(0, curY);
                    }
                }
            }
        } else {
            if (this.pageState2.epubFormat == 3) {
                if (curY < 0) {
                    this.pageState2.page = 1;
                    this.webView.scrollTo(0, 0);
                } else if (curY > maxY) {
                    this.pageState2.page = chapter_total_pg;
                    this.webView.scrollTo(0, maxY);
                } else {
                    this.webView.scrollTo(0, curY);
                }
            } else {
                if (curX < 0) {
                    this.pageState2.page = 1;
                    this.webView.scrollTo(0, 0);
                } else if (curX > maxX) {
                    this.pageState2.page = chapter_total_pg;
                    this.webView.scrollTo(maxX, 0);
                } else {
                    this.webView.scrollTo(curX, 0);
                }
            }
        }

        this.getWebviewBitmap();

    }

    public void loadSpineWithCurrentAnnotation(BookInfo pageinfo, int displayMode) {
        this.pageState2 = ReaderUtil.cloneBookInfo(pageinfo);
        this.displayMode = displayMode;
        this.pageState2.page = 1;
        this.currentPageInfo = new AnnotationRecord();
        this.currentPageInfo.anchorNodeId = this.copiedAnnotation.anchorNodeId;
        this.currentPageInfo.anchorOffset = this.copiedAnnotation.anchorOffset;
        this.currentPageInfo.focusNodeId = this.copiedAnnotation.focusNodeId;
        this.currentPageInfo.focusOffset = this.copiedAnnotation.focusOffset;

        loadPositionList(pageinfo);

        if (this.pageList.size() > 0) {
            openSpineItem(this.pageState2.spineIndex);
        }
    }

    public void loadSpineAtAnnotationText(BookInfo pageinfo, String bookAnnotation, int displayMode) {
        this.pageState2 = ReaderUtil.cloneBookInfo(pageinfo);
        this.displayMode = displayMode;
        this.pageState2.page = 1;
        this.currentPageInfo = new AnnotationRecord();
        this.currentPageInfo = this.bookmarkStore.find(this.pageState2, bookAnnotation);

        loadPositionList(pageinfo);

        if (this.pageList.size() > 0) {
            openSpineItem(this.pageState2.spineIndex);
        }
    }

    public void selectHighlight(String highlightcontents) {

        this.currentPageInfo = new AnnotationRecord();
        this.currentPageInfo = this.annotationEditor.loadBookNote(this.pageState2, highlightcontents);
        applyHighlightPosition(0);
    }

    public void setCurrentPage(int currentpage) {
        this.mediaManager.playPageLayers(currentpage);
    }

    public void selectBookmark(String bookmark) {
        this.currentPageInfo = new AnnotationRecord();
        this.currentPageInfo = this.bookmarkStore.find(this.pageState2, bookmark);
        applyHighlightPosition(0);
    }

    public BookmarkItem findHighlightById(String offset) {

        BookmarkItem item = null;
        ArrayList arrList1 = annotationEditor.getBookmarks(this.pageState2);

        int limit = arrList1.size();
        for (int counter = 0; counter < limit; counter++) {
            if (offset.equals(((BookmarkItem) arrList1.get(counter)).uuid)) {
                item = (BookmarkItem) arrList1.get(counter);
                arrList1.clear();
                return item;
            }
        }

        return null;
    }

    public void resizeMediaLayers() {
        if (this.mediaManager == null || this.mediaManager.layers == null || this.mediaManager.layers.size() <= 0) {
            return;
        }
        Point pointView = DeviceUtils.getScreenSize(context);

        int nSize = mediaManager.layers.size();

        for (int nIdx = 0; nIdx < nSize; nIdx++) {
            int nWidth = ((ReflowMediaLayer) mediaManager.layers.get(nIdx)).rootLayout.getWidth();
            int nHeight = ((ReflowMediaLayer) mediaManager.layers.get(nIdx)).rootLayout.getHeight();

            if (nWidth < pointView.x || nHeight < pointView.y) {

                FrameLayout.LayoutParams LP = (FrameLayout.LayoutParams) ((ReflowMediaLayer) mediaManager.layers.get(nIdx)).rootLayout.getLayoutParams();
                LP.width = pointView.x;
                LP.height = pointView.y;

                ((ReflowMediaLayer) mediaManager.layers.get(nIdx)).rootLayout.setLayoutParams(LP);

            }
        }
    }

    public void showPageMessage(int top) {
        String message = "";
        int bookTotalPg = 0;

        if (this.pageState == 1 && this.pageList.size() != 0) {
            bookTotalPg = ((SpineItem) pageList.get(this.pageState2.spineIndex)).bookPageCount;

            if (bookTotalPg == 0) {
                if (top == 1) {
                    message = "";
                } else {
                    message = "";
                }
            } else {
                message = ((SpineItem) pageList.get(this.pageState2.spineIndex)).distancePage + this.pageState2.page + " / "
                        + bookTotalPg;
            }
            webViewDelegate.loadPageContent(top, message, false);
        } else {
            message = "";
            webViewDelegate.loadPageContent(top, message, false);
        }
    }

    public void postLayoutUpdate() {
        new Handler().post(new SwipeLeftGestureTask(this));
    }

    public void notifyPageChanged(int kind) {
        if (kind != 0) {
            this.uiHandler.sendEmptyMessage(309);
        }
    }

    public void copyToClipboard(String s) {
        ClipboardManager clipboardmanager = (ClipboardManager) context.getSystemService("clipboard");
        clipboardmanager.setPrimaryClip(ClipData.newPlainText(
                context.getString(R.string.app_short_name), s));
        Alerts.showToast(context,
                R.string.reflowbook_onepage_copy_to_clipboard_msg);
    }

    public void postSizeUpdate() {
        new Handler().post(new SwipeRightGestureTask(this));
    }

    public void sendPageMessage(int updatePage) {
        this.resetHandler.sendEmptyMessage(updatePage);

        if (this.hasMediaOverlay && AppConfig2.syncEnabled
                && com.calrovio.epub.lib.state.ReaderState.isNightMode && com.calrovio.epub.lib.state.SyncRegistry.tocSyncer != null) {
            this.uiHandler.sendEmptyMessage(4001);
        }
    }

    public void beginTextSelection(String selectedText) {
        this.lastSelectionText = selectedText;
        if (this.inputDisabled == false) {
            jniCalrovioLongPressMove(this.webView, this.highlightBounds.left, this.highlightBounds.top,
                    this.highlightBounds.right, this.highlightBounds.bottom, 1, 1, this.pageState2.epubFormat, 0,
                    this.highlightColor, this.htmlUnitWidth, 0);
        }
    }

    public int getBookTotalPage() {
        if (this.pageList.size() == 0) {
            return 0;
        } else {
            return ((SpineItem) pageList.get(this.pageState2.spineIndex)).bookPageCount;
        }
    }

    public int getDirectionInHtml() {
        return this.direction;
    }

    public String getLanguageInHtml() {
        return this.language;
    }

    public void getNewWebviewBitmap() {

        needsRedraw = true;
        this.invalidate();

    }

    public int getSpineDistancePage() {
        if (this.pageList.size() == 0) {
            return -1;
        } else {
            return ((SpineItem) pageList.get(this.pageState2.spineIndex)).distancePage;
        }
    }

    public int getSpineIndex() {
        // Returns -1 when viewState is 3 or 4 (the blank page before or after the book).
        if (this.pageState == 3 || this.pageState == 4) {
            return -1;
        }
        return this.pageState2.spineIndex;
    }

    public String getSpineOpfDir() {
        if (this.pageList.size() == 0) {
            return "";
        } else {
            return ((SpineItem) this.pageList.get(0)).opfDir;
        }
    }

    public int getSpinePage() {
        if (this.pageState == 3 || this.pageState == 4) {
            return -1;
        }
        return this.pageState2.page;
    }

    public int getSpinePageNumber() {
        if (this.pageList.size() == 0) {
            return 0;
        } else {
            return this.getSpineDistancePage() + this.pageState2.page;
        }
    }

    public BookInfo getSpineSettings() {
        return this.pageState2;
    }

    public int getSpineSize() {
        return this.pageList.size();
    }

    public int getSpineTotalPage() {
        if (this.pageList.size() == 0) {
            return 0;
        } else {
            return ((SpineItem) this.pageList.get(this.pageState2.spineIndex)).totalPage;
        }
    }

    public void get_webview_bitmap_AND_disable_highlight_view() {
        this.getWebviewBitmap();
        if (this.snapshotBitmap != null)
            this.highlightManager.hideMemos();
    }

    public void reloadAnnotations() {

        this.highlightList.clear();
        this.highlightManager.clearLayers();
        this.bookmarkList.clear();
        if (this.reflowFlag == false) {
            this.highlightList = this.annotationEditor.getBookmarks(this.pageState2);
            this.bookmarkList = this.bookmarkStore.listBooks(this.pageState2);
        }
    }

    public void loadCss(int index) {
        if (this.inputDisabled == false) {
            this.cssIndex = index + 1;
            jniLoadNewCss(this.webView, index);

        }
    }

    public void applySmilParMapping(String smil_par_name) {
        int mapping = 1;
        if (this.smilParMapping.indexOf(":" + smil_par_name + ":") != -1)
            mapping = 0;

        jniSmilParMappingForReflow(this.webView, smil_par_name, mapping);

    }


    public void reloadHighlights2() {

        highlightList.clear();
        annotationItems.clear();

        this.highlightList = this.annotationEditor.getBookmarks(this.pageState2);

        if (this.highlightList.isEmpty()) {
            sendMediaState(true);
        } else {
            Iterator iterator = this.highlightList.iterator();
            while (iterator.hasNext()) {
                BookmarkItem bookItem = (BookmarkItem) iterator.next();
                sendHighlightToNative(11, bookItem, null);
            }
        }
    }

    public void redrawAnnotations() {

        this.annotationItems.clear();
        if (this.hasMediaOverlay) {
            loadMediaInfos();
        }

        Iterator iterator = this.highlightList.iterator();
        while (iterator.hasNext()) {
            BookmarkItem bookItem = (BookmarkItem) iterator.next();
            sendHighlightToNative(11, bookItem, null);
        }

        Iterator iterator2 = this.bookmarkList.iterator();
        while (iterator2.hasNext()) {
            AnnotationRecord AnnotationEditor = (AnnotationRecord) iterator2.next();
            sendHighlightToNative(21, null, AnnotationEditor);
        }

        uiHandler.sendEmptyMessage(305);
    }


	public void refreshPage() {
		if (!AppConfig.japaneseModeOverride || !pageState2.language.equals("ja")) {
		} else {
			pageState2.epubFormat = AppConfig.japaneseWritingMode;
		}
		interactive = true;
		int min = getSpinePageNumber();
		int total = getBookTotalPage();
		// With an odd page count, the page before the last one counts as the last page.
		if (currentSpineIndex >= 10 && total != 0 && total % 2 == 1
				&& min == total - 1) {
			min = total;
		}
		contentLoader.applyStatus(pageState2, layoutState, min, total);
		if (AppConfig.japaneseModeOverride && pageState2.language.equals("ja")) {
			pageState2.epubFormat = 3;
		}
	}

	public void clearSelection() {
		layoutState = new NavPoint2();
		new Handler().postDelayed(new PageActionTaskThree(this), 50L);
	}

	public void clearCurrentRange() {
		interactive = false;
		copiedAnnotation = new AnnotationRecord();
	}

	public void scheduleRefresh() {
		if (!interactive) {
			return;
		} else {
			interactive = false;
			copiedAnnotation = new AnnotationRecord();
			new Handler().postDelayed(new PageActionTaskTwo(this), 50L);
			return;
		}
	}

	public void flushPendingHighlights() {
		if (AppConfig2.syncEnabled && ReaderState.isNightMode && SyncRegistry.syncTarget != null) {
			int count = annotationItems.size();
			for (int i = 0; i < count; ++i) {
				String key = AnnotationCodec.formatAnnotationRecord(AnnotationCodec.strikeKind,
						pageState2.spineIndex,
						((BookmarkItem) annotationItems.get(i)).anchorNodeId,
						((BookmarkItem) annotationItems.get(i)).anchorOffset,
						((BookmarkItem) annotationItems.get(i)).focusNodeId,
						((BookmarkItem) annotationItems.get(i)).focusOffset,
						((BookmarkItem) annotationItems.get(i)).uuid);
				RemoteNote p = new RemoteNote(key,
						((BookmarkItem) annotationItems.get(i)).remoteId,
						((BookmarkItem) annotationItems.get(i)).remoteText,
						((BookmarkItem) annotationItems.get(i)).remoteTime);
				SyncRegistry.syncTarget.removeNoteObserver(p);
			}
		}
		annotationEditor.refreshBooks(annotationItems);
		annotationItems.clear();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!hasMediaOverlay) {
			return;
		}
		drawHighlights(canvas);
		drawOverlay(canvas);
		drawPenMarkers(canvas);
		if (!AppConfig2.syncEnabled || AppConfig2.syncEnabled && !ReaderState.isNightMode
				|| AppConfig2.syncEnabled && ReaderState.isNightMode
						&& ReaderSession.getReaderInfo() != null
						&& ReaderSession.getReaderInfo().general.showProgress) {
			if (webViewDelegate.getPageCount() != 4) {
				drawOverlay2(canvas);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onLongClick(View arg0) {
		return true;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (!hasMediaOverlay) {
			return;
		}
		if (skipNextScroll) {
			skipNextScroll = false;
		} else if (PreferenceStore.getPageConfig(context) == 4 && pageState2.epubFormat != 3) {
			if (!hasScrolled) {
				hasScrolled = true;
			} else {
				int page;
				if (pageState2.epubFormat == 3 && lastPageX == -1) {
					return;
				}
				if (pageState2.epubFormat == 3) {
					page = (lastPageX - l + (getWidth() + 1)) / getWidth() + 1;
				} else {
					page = (getHeight() - 1 + t) / getHeight() + 1;
				}
				if (page < pageState2.page) {
					webViewDelegate.previousPage();
				} else if (page > pageState2.page) {
					webViewDelegate.nextPage();
				}
			}
		}
	}

	@Override
	public boolean onTouch(View container, MotionEvent event) {
		if (!isLocked) {
			return true;
		}
		float x = DeviceUtils
				.pxToDp(event.getX(), context)
				/ DeviceUtils.pxToDp(getScale(), context);
		float y = DeviceUtils
				.pxToDp(event.getY(), context)
				/ DeviceUtils.pxToDp(getScale(), context);
		motionAction = event.getAction();
		if (motionAction == 0) {
			if (dragHandlePending) {
				removeMediaOverlay();
			}
			if (textRectsPending || cssIndexSet) {
				clearHighlightLayers();
			}
			cssIndexSet = false;
			dragHandlePending = false;
			mediaJumpPending = false;
			textRectsPending = false;
			if (!hidden && isInsideSelection(x, y)) {
				return true;
			}
			if (!AppConfig.pageCurlEnabled) {
				webViewDelegate.attachWebView(webView);
			}
			if (!hidden && !AppConfig.pageCurlEnabled) {
				if (isBusy) {
					int ex = (int) event.getX();
					int ey = (int) event.getY();
					Point touchPoint = adjustPointForPage(new Point(ex, ey));
					if (highlightEndRect.contains(touchPoint.x, touchPoint.y)) {
						leftHandleDragging = false;
						rightHandleDragging = true;
					} else if (highlightStartRect.contains(touchPoint.x, touchPoint.y)) {
						leftHandleDragging = true;
						rightHandleDragging = false;
					} else {
						leftHandleDragging = false;
						rightHandleDragging = false;
						isBusy = false;
						isMemoPending = false;
						endHandleActive = false;
						refreshHighlightsIfNeeded();
					}
					dragOffsetX = 0.0F;
					dragOffsetY = 0.0F;
					if (isBusy) {
						int anchorX = 0;
						int anchorY = 0;
						if (pageState2.epubFormat == 3) {
							if (leftHandleDragging) {
								anchorX = (sourceStartRect.left + sourceStartRect.right) / 2;
								anchorY = sourceStartRect.top;
							} else if (rightHandleDragging) {
								anchorX = (endHandleRect.left + endHandleRect.right) / 2;
								anchorY = endHandleRect.bottom;
							}
						} else if (pageState2.epubFormat == 2) {
							if (leftHandleDragging) {
								anchorX = sourceStartRect.right;
								anchorY = (sourceStartRect.top + sourceStartRect.bottom) / 2;
							} else if (rightHandleDragging) {
								anchorX = endHandleRect.left;
								anchorY = (endHandleRect.bottom + endHandleRect.top) / 2;
							}
						} else if (leftHandleDragging) {
							anchorX = sourceStartRect.left;
							anchorY = (sourceStartRect.top + sourceStartRect.bottom) / 2;
						} else if (rightHandleDragging) {
							anchorX = endHandleRect.right;
							anchorY = (endHandleRect.bottom + endHandleRect.top) / 2;
						}
						dragOffsetX = ex / pixelScale - anchorX;
						dragOffsetY = ey / pixelScale - anchorY;
					}
				} else {
					refreshHighlightsIfNeeded();
				}
			}
			if (!hidden && !AppConfig.pageCurlEnabled) {
				if (longPressRunnable == null) {
					longPressRunnable = new ViewInvalidateTask(this);
				}
				longPressTriggered = false;
				container.postDelayed(longPressRunnable, 300L);
			}
			if (AppConfig.holdActionEnabled
					&& AppConfig.holdActionAllowed
					&& !hidden
					&& !leftHandleDragging
					&& !rightHandleDragging
					&& PreferenceStore.getPageConfig(context) != 4) {
				if (pageSettleRunnable == null) {
					pageSettleRunnable = new ViewRefreshTask2(this);
				}
				secondLongPressTriggered = false;
				container.postDelayed(pageSettleRunnable, 1500L);
			}
			lastTouchX = x;
			lastTouchY = y;
			downTouchX = x;
			downTouchY = y;
			rawDownX = event.getX();
			rawDownY = event.getY();
			gestureState.reset(x, y, 0);
			touchInProgress = true;
			touchStartScale = -1.0F;
			if (inputDisabled) {
				return false;
			}
			jniCalrovioActionDownTouch(webView, x, y);
			savedScrollX = getScrollX();
			savedScrollY = getScrollY();
			if (AppConfig.pageCurlEnabled) {
				handlePageCurlTouch(container, event);
				return false;
			}
			return false;
		} else if (motionAction == 1 || motionAction == 3) {
			if (consumeHighlightReset()) {
				return true;
			}
			if (ReaderFlags.touchBlocked) {
				return true;
			}
			if (!hidden && !AppConfig.pageCurlEnabled) {
				if (handleTouchUpPageTurn(event)) {
					return true;
				}
			}
			leftHandleDragging = false;
			rightHandleDragging = false;
			if (isBusy) {
				hidePenView();
			}
			if (!hidden && !AppConfig.pageCurlEnabled && !longPressTriggered) {
				if (longPressRunnable != null) {
					container.removeCallbacks(longPressRunnable);
				}
			}
			if (!hidden && !secondLongPressTriggered) {
				if (pageSettleRunnable != null) {
					container.removeCallbacks(pageSettleRunnable);
				}
			}
			if (onClick(container, x, y) == 0 && !isBusy) {
				sendPageMessage(1);
			}
			return false;
		} else if (motionAction == 2) {
			if (ReaderFlags.touchBlocked) {
				return true;
			}
			int scaledTouchSlop = ViewConfiguration.get(container.getContext()).getScaledTouchSlop();
			if (!hidden) {
				if (x < lastTouchX - scaledTouchSlop || x > lastTouchX + scaledTouchSlop
						|| y < lastTouchY - scaledTouchSlop || y > lastTouchY + scaledTouchSlop) {
					if (longPressRunnable != null) {
						container.removeCallbacks(longPressRunnable);
					}
				}
			}
			if (!hidden) {
				if (x < lastTouchX - scaledTouchSlop || x > lastTouchX + scaledTouchSlop
						|| y < lastTouchY - scaledTouchSlop || y > lastTouchY + scaledTouchSlop) {
					if (pageSettleRunnable != null) {
						container.removeCallbacks(pageSettleRunnable);
					}
				}
			}
			if (!hidden && !AppConfig.pageCurlEnabled) {
				if (handlePageCurlTouch(container, event)) {
					return true;
				}
			}
			lastTouchX = x;
			lastTouchY = y;
			if (!hidden && !AppConfig.pageCurlEnabled) {
				if (isBusy) {
					int offsetY = 0;
					if (firstMove) {
						offsetY = 15;
						firstMove = false;
					}
					float handleX = event.getX() / pixelScale;
					float handleY = event.getY() / pixelScale;
					handleX -= dragOffsetX;
					handleY -= dragOffsetY;
					float anchorX = 0.0F;
					float anchorY = 0.0F;
					if (pageState2.epubFormat == 3) {
						if (leftHandleDragging) {
							if (handleSwapped) {
								anchorX = (endHandleRect.left + endHandleRect.right) / 2;
								anchorY = endHandleRect.bottom;
							} else {
								anchorX = (sourceStartRect.left + sourceStartRect.right) / 2;
								anchorY = sourceStartRect.top;
							}
							if (endHandleRect.left - offsetY > handleX || endHandleRect.left < handleX
									&& handleX < endHandleRect.right
									&& endHandleRect.bottom < handleY) {
								handleSwapped = false;
								leftHandleDragging = false;
								rightHandleDragging = true;
							}
						} else if (rightHandleDragging) {
							if (handleSwapped) {
								anchorX = (sourceStartRect.left + sourceStartRect.right) / 2;
								anchorY = sourceStartRect.top;
							} else {
								anchorX = (endHandleRect.left + endHandleRect.right) / 2;
								anchorY = endHandleRect.bottom;
							}
							if (offsetY + sourceStartRect.right < handleX || sourceStartRect.left < handleX
									&& handleX < sourceStartRect.right
									&& sourceStartRect.top > handleY) {
								handleSwapped = false;
								leftHandleDragging = true;
								rightHandleDragging = false;
							}
						}
					} else if (pageState2.epubFormat == 2) {
						if (leftHandleDragging) {
							if (handleSwapped) {
								anchorX = endHandleRect.left;
								anchorY = (endHandleRect.bottom + endHandleRect.top) / 2;
							} else {
								anchorX = sourceStartRect.right;
								anchorY = (sourceStartRect.top + sourceStartRect.bottom) / 2;
							}
							if (offsetY + endHandleRect.bottom < handleY || endHandleRect.top < handleY
									&& handleY < endHandleRect.bottom
									&& endHandleRect.left > handleX) {
								handleSwapped = false;
								leftHandleDragging = false;
								rightHandleDragging = true;
							}
						} else if (rightHandleDragging) {
							if (handleSwapped) {
								anchorX = sourceStartRect.right;
								anchorY = (sourceStartRect.top + sourceStartRect.bottom) / 2;
							} else {
								anchorX = endHandleRect.left;
								anchorY = (endHandleRect.bottom + endHandleRect.top) / 2;
							}
							if (sourceStartRect.top - offsetY > handleY || sourceStartRect.top < handleY
									&& handleY < sourceStartRect.bottom
									&& sourceStartRect.right < handleX) {
								handleSwapped = false;
								leftHandleDragging = true;
								rightHandleDragging = false;
							}
						}
					} else if (leftHandleDragging) {
						if (handleSwapped) {
							anchorX = endHandleRect.right;
							anchorY = (endHandleRect.bottom + endHandleRect.top) / 2;
						} else {
							anchorX = sourceStartRect.left;
							anchorY = (sourceStartRect.top + sourceStartRect.bottom) / 2;
						}
						if (offsetY + endHandleRect.bottom < handleY || endHandleRect.top < handleY
								&& handleY < endHandleRect.bottom
								&& endHandleRect.right < handleX) {
							handleSwapped = false;
							leftHandleDragging = false;
							rightHandleDragging = true;
						}
					} else if (rightHandleDragging) {
						if (handleSwapped) {
							anchorX = sourceStartRect.left;
							anchorY = (sourceStartRect.top + sourceStartRect.bottom) / 2;
						} else {
							anchorX = endHandleRect.right;
							anchorY = (endHandleRect.bottom + endHandleRect.top) / 2;
						}
						if (sourceStartRect.top - offsetY > handleY
								|| sourceStartRect.top < handleY
								&& handleY < sourceStartRect.bottom
								&& handleX < sourceStartRect.left) {
							handleSwapped = false;
							leftHandleDragging = true;
							rightHandleDragging = false;
						}
					}
					if (anchorX < 0.0F) {
						anchorX = 0.0F;
					}
					if (anchorX > htmlUnitWidth) {
						anchorX = htmlUnitWidth;
					}
					if (anchorY < 0.0F) {
						anchorY = 0.0F;
					}
					if (anchorY > htmlUnitHeight) {
						anchorY = htmlUnitHeight;
					}
					if (inputDisabled) {
						return false;
					}
					if (leftHandleDragging) {
						jniCalrovioLongPressMove(webView, handleX, handleY, anchorX, anchorY, 0, 0, 0, 0, 0, htmlUnitWidth, 0);
					} else if (rightHandleDragging) {
						jniCalrovioLongPressMove(webView, anchorX, anchorY, handleX, handleY, 0, 0, 0, 1, 0, htmlUnitWidth, 0);
					}
				} else {
					gestureState.onTouchMove(x, y);
					if (PreferenceStore.getPageConfig(context) == 4
							&& pageState2.epubFormat != 3) {
						return false;
					}
				}
			}
			return true;
		} else {
			return false;
		}
	}

	public void removeDeletedHighlights() {
		if (bookmarkList.size() == 0) {
			return;
		} else {
			for (int i = bookmarkList.size() - 1; i >= 0; --i) {
				if (bookmarkStore
						.count((AnnotationRecord) bookmarkList.get(i)) == 0) {
					highlightManager
							.removeLayerById(((AnnotationRecord) bookmarkList
									.get(i)).uuid);
					bookmarkList.remove(i);
				}
			}
			return;
		}
	}

	public void loadMediaInfos() {
		if (inputDisabled) {
			return;
		} else {
			// The script does nothing on pages that define no CalrovioMedia object.
			webView.loadUrl(CALROVIO_JS_ID);
			return;
		}
	}

	public void stopMedia() {
		mediaManager.resumeAll();
	}

	public void copyHighlightStates() {
		ArrayList arraylist = contentLoader.loadSpineItems(pageState2);
		for (int i = 0; i < arraylist.size(); i++) {
			((SpineItem) pageList.get(i)).highlightData = ((SpineItem) arraylist.get(i)).highlightData;
			((SpineItem) pageList.get(i)).highlightColor = ((SpineItem) arraylist.get(i)).highlightColor;
			((SpineItem) pageList.get(i)).highlightCount = ((SpineItem) arraylist.get(i)).highlightCount;
			((SpineItem) pageList.get(i)).highlightLoaded = "Y";
		}
	}

	public void setAnchorNodeSelected(AnchorNode anchorNode) {

		// The begin and end anchors ("path;offset;" each) give rows 0 to 3: the start path, start
		// offset, end path and end offset, in that order.
		RecordList recordList = new RecordList(anchorNode.beginAnchor + anchorNode.endAnchor);
		String topPathPath = recordList.getRow(0).getValue();
		int topPathOffset = recordList.getRow(1).getInt(0);

		String endPathPath = recordList.getRow(2).getValue();
		int endPathOffset = recordList.getRow(3).getInt(0);

		if (!inputDisabled)
			jniCalrovioAnchorSelected(webView, topPathPath, topPathOffset,
					endPathPath, endPathOffset);
	}

	public void setDisableMedia(boolean flag) {
		mediaManager.setAllDisabled(flag);
	}

	public void setShowingWebview(boolean flag) {
		if (hasMediaOverlay != flag) {
		}
		if (hasMediaOverlay && !flag) {
			sendHideMessage();
			sendShowMessage();
		} else if (!hasMediaOverlay && flag) {
			hasMediaOverlay = flag;
			showDoublePageModeHint();
		}
		hasMediaOverlay = flag;
		if (hasMediaOverlay) {
			if (snapshotBitmap == null) {
				getWebviewBitmap();
			}
		} else {
			if (snapshotBitmap != null) {
				if (PreferenceStore.getPageConfig(context) == 4) {
				}
				snapshotBitmap = null;
			}
			webViewDelegate.clearCache();
		}
	}

	public void setSpineClear(int i) {
		pageList.clear();
		pageState2.resetSpine(i);
	}

	public void set_contents_framelayout(FrameLayout framelayout) {
		contentFrame = framelayout;
		mediaManager.setContainer(framelayout);
	}

	public void clearAndPreviousPage() {
		highlightManager.clearLayers();
		webViewDelegate.previousPage();
	}

	public void clearAndNextPage() {
		highlightManager.clearLayers();
		webViewDelegate.nextPage();
	}

	public void hideCustomView() {
		chromeClient.onHideCustomView();
	}

	/**
	 * Makes this view the blank page before the book (pageState 3: no spine position, the
	 * first-page checks stop there); its next chapter load sets pageState 1 again.
	 */
	public void clearPages() {
		showLoadingPage();
	}

	/**
	 * Re-reads the spine list of the current book, so the page totals stored by a finished
	 * pagination reach this view. The position in pageState2 is kept.
	 */
	public void updatePageCount() {
		loadPositionList(pageState2);
	}

	public void sendDelayedUpdate() {
		uiHandler.sendEmptyMessageDelayed(2010, 300L);
	}

	public void sendHideMessage() {
		if (reflowFlag) {
			uiHandler.sendEmptyMessage(311);
		}
	}

	public void sendShowMessage() {
		if (reflowFlag && pendingSpineChange) {
			uiHandler.sendEmptyMessage(314);
		}
	}

	public void applyDefaultMode() {
		makeBookmarkRange(1, LAYOUT_DOUBLE);
	}

static class ReflowJavaScriptInterface implements JavascriptInterfaceCallback {
    final ReflowWebView webView;

    public ReflowJavaScriptInterface(ReflowWebView view) {
        webView = view;
    }

    @JavascriptInterface
    public void ret_onresize() {
        // Ratio of the content extent to the page size; stays at MAX_VALUE when it does not apply.
        int width = Integer.MAX_VALUE;
        if (webView.webViewDelegate.getPageCount() == 4) {
            if (webView.pageState2.epubFormat != 3) {
                width = webView.pageNumber / webView.htmlUnitHeight;
            }
        } else if (webView.pageState2.epubFormat == 3) {
            width = webView.pageNumber / webView.htmlUnitHeight;
        } else {
            width = webView.pageNumber / webView.htmlUnitWidth;
        }
        if (webView.pendingTwoPage && (webView.pageCount == 1 || webView.pageCount == 3 || (webView.pageCount == 2 && width < 5))) {
            webView.pendingTwoPage = false;
            webView.isFirstLayoutDone = true;
            webView.uiHandler.sendEmptyMessageDelayed(2012, 10L);
        }
    }

    @JavascriptInterface
    public void ret_onscroll() {
        if (webView.pendingTwoPage && webView.pageCount == 2) {
            webView.pendingTwoPage = false;
            webView.isFirstLayoutDone = true;
            webView.uiHandler.sendEmptyMessageDelayed(2012, 10L);
        }
    }

    @JavascriptInterface
    public void ret_make_book_mark_range(String startPos, String endPos, int direction, String referenceText) {
        if (direction == ReflowWebView.LAYOUT_DOUBLE) {
            webView.currentAnchor = startPos;
        } else if (direction == ReflowWebView.LAYOUT_SPREAD) {
            webView.loadPageInfo(startPos, referenceText);
        } else {
            webView.postBookmarkMessage(startPos, endPos, referenceText);
        }
    }

    @JavascriptInterface
    public void ret_getElementPosArray(String elementPosArray) {
        String[] elementPortions = elementPosArray.split(";");
        int elementPositionIndex = 1;
        for (int i = 0; i < webView.pendingHighlights.size(); i++) {
            if (webView.pageState2.spineIndex == ((MediaFragment) webView.pendingHighlights.get(i)).spineIndex) {
                int position;
                if (webView.pageState2.epubFormat == 3) {
                    position = ReaderUtil.parsePageCount(elementPortions[elementPositionIndex], webView.htmlUnitWidth);
                } else {
                    position = ReaderUtil.parsePageCount(elementPortions[elementPositionIndex], webView.htmlUnitHeight);
                }
                ((MediaFragment) webView.pendingHighlights.get(i)).startPosition = position;
                elementPositionIndex = elementPositionIndex + 1;
            }
        }
    }

    @JavascriptInterface
    public void ret_getElementPosArray_for_smil(String elementPosArray) {
        String[] elementPortions = elementPosArray.split(";");
        int elementPositionIndex = 0;
        for (int i = 0; i < webView.pendingHighlights.size(); i++) {
            if (webView.pageState2.spineIndex == ((MediaFragment) webView.pendingHighlights.get(i)).spineIndex) {
                int start;
                int end;
                if (webView.pageState2.epubFormat == 3) {
                    start = ReaderUtil.parsePageCount(elementPortions[elementPositionIndex * 2], webView.htmlUnitWidth);
                    end = ReaderUtil.parsePageCount(elementPortions[(elementPositionIndex * 2) + 1], webView.htmlUnitWidth);
                } else {
                    start = ReaderUtil.parsePageCount(elementPortions[elementPositionIndex * 2], webView.htmlUnitHeight);
                    end = ReaderUtil.parsePageCount(elementPortions[(elementPositionIndex * 2) + 1], webView.htmlUnitHeight);
                }
                ((MediaFragment) webView.pendingHighlights.get(i)).startPosition = start;
                ((MediaFragment) webView.pendingHighlights.get(i)).endPosition = end;
                elementPositionIndex++;
            }
        }
    }

    @JavascriptInterface
    public void ret_check_element(String elementName) {
        Message message = webView.uiHandler.obtainMessage(1004);
        message.obj = elementName;
        webView.uiHandler.sendMessage(message);
    }

    @JavascriptInterface
    public void ret_find_highlight_real_position(int elementIndex, int tapX, int tapY) {
        if (webView.isQueryPending) {
            webView.isQueryPending = false;
            Message message = webView.uiHandler.obtainMessage(2013);
            message.arg1 = elementIndex;
            webView.uiHandler.sendMessage(message);
            return;
        }
        webView.goToPage(elementIndex, tapX, tapY);
    }

    @JavascriptInterface
    public void ret_find_highlight_real_position_for_CFI(int elementIndex, String xPath, String href, String tagName, int pageIndex, int tapX, int tapY, int pageNumber) {
        webView.applyPageTarget(elementIndex, xPath, href, tagName, pageIndex, tapX, tapY, pageNumber);
    }

    @JavascriptInterface
    public void ret_getTotalHeight(String currentScrollY) {
        webView.onSpineLoaded(currentScrollY, 0);
    }

    @JavascriptInterface
    public void ret_selectionChanged(int selectorIndex, String startTable, String endTable, String selections, String endHandles) {
        webView.postNoteMessage(selectorIndex, startTable, endTable, selections, endHandles);
    }

    @JavascriptInterface
    public void ret_long_tab_start(String selectionRectangles, String referenceText) {
        if (referenceText.length() != 0) {
            ArrayList<MarginStyle> selectionMargins = new ArrayList<>();
            String[] rectangles = selectionRectangles.split(";");
            String selectionSvg = "";
            for (int selectionIndex = 0; selectionIndex < rectangles.length; selectionIndex++) {
                String SelectionRegion = rectangles[selectionIndex] + ";";
                MarginStyle currentMargins = new MarginStyle();
                currentMargins.parse(SelectionRegion, webView.context, webView.pixelScale);
                selectionMargins.add(currentMargins);
                selectionSvg = selectionSvg + "{{1, " + (int) (currentMargins.marginLeft / webView.pixelScale) + ","
                        + (int) (currentMargins.marginRight / webView.pixelScale) + "},{"
                        + (int) (currentMargins.marginTop / webView.pixelScale) + ","
                        + (int) (currentMargins.marginBottom / webView.pixelScale) + "}};";
            }
            int startRegionLeft = (int) (((MarginStyle) selectionMargins.get(0)).marginLeft / webView.pixelScale);
            int startRegionTop = (int) (((MarginStyle) selectionMargins.get(0)).marginTop / webView.pixelScale);
            int startRegionRight = (int) (((MarginStyle) selectionMargins.get(0)).marginRight / webView.pixelScale);
            int startRegionBottom = (int) (((MarginStyle) selectionMargins.get(0)).marginBottom / webView.pixelScale);
            int endRegionLeft = (int) (((MarginStyle) selectionMargins.get(rectangles.length - 1)).marginLeft / webView.pixelScale);
            int endRegionTop = (int) (((MarginStyle) selectionMargins.get(rectangles.length - 1)).marginTop / webView.pixelScale);
            int endRegionRight = (int) (((MarginStyle) selectionMargins.get(rectangles.length - 1)).marginRight / webView.pixelScale);
            int endRegionBottom = (int) (((MarginStyle) selectionMargins.get(rectangles.length - 1)).marginBottom / webView.pixelScale);
            String tmpSvg = "{{" + startRegionLeft + "," + startRegionBottom + "},{" + endRegionRight + "," + endRegionBottom + "}};";
            String circleSvg = "{{" + startRegionLeft + "," + startRegionRight + "},{" + startRegionTop + "," + startRegionBottom + "}};";
            webView.sourceStartRect.set(startRegionLeft, startRegionTop, startRegionRight, startRegionBottom);
            webView.endHandleRect.set(endRegionLeft, endRegionTop, endRegionRight, endRegionBottom);
            webView.pageText = referenceText;
            if (webView.pageState2.epubFormat == 3) {
                webView.highlightBounds.set((startRegionLeft + startRegionRight) / 2, startRegionTop, (endRegionLeft + endRegionRight) / 2, endRegionBottom);
            } else if (webView.pageState2.epubFormat == 2) {
                webView.highlightBounds.set(startRegionRight, (startRegionBottom + startRegionTop) / 2, endRegionLeft, (endRegionBottom + endRegionTop) / 2);
            } else {
                webView.highlightBounds.set(startRegionLeft, (startRegionBottom + startRegionTop) / 2, endRegionRight, (endRegionBottom + endRegionTop) / 2);
            }
            if (webView.highlightBounds.left < 0.0f) {
                webView.highlightBounds.left = 0.0f;
            }
            if (webView.highlightBounds.right > webView.htmlUnitWidth) {
                webView.highlightBounds.right = webView.htmlUnitWidth - 1;
            }
            int marginIndex = 0;
            while (marginIndex < selectionMargins.size()) {
                int lineLeft = (int) (((MarginStyle) selectionMargins.get(marginIndex)).marginLeft / webView.pixelScale);
                int lineTop = (int) (((MarginStyle) selectionMargins.get(marginIndex)).marginTop / webView.pixelScale);
                int lineRight = (int) (((MarginStyle) selectionMargins.get(marginIndex)).marginRight / webView.pixelScale);
                int lineBottom = (int) (((MarginStyle) selectionMargins.get(marginIndex)).marginBottom / webView.pixelScale);
                if (lineLeft - 10 <= webView.lastTouchX && webView.lastTouchX <= lineRight + 10 && lineTop - 10 <= webView.lastTouchY && webView.lastTouchY <= lineBottom + 10) {
                    webView.tapInsideSelection = true;
                    Message message = webView.uiHandler.obtainMessage(1003);
                    message.arg1 = (lineLeft + lineRight) / 2;
                    message.arg2 = (lineTop + lineBottom) / 2;
                    webView.selectionWidth = lineRight - lineLeft;
                    webView.selectionHeight = lineBottom - lineTop;
                    webView.uiHandler.sendMessage(message);
                    break;
                }
                marginIndex++;
            }
            webView.postNoteMessage(1, referenceText, tmpSvg, "{{140,240},{235,253}};", circleSvg);
            Message paintMessage = webView.uiHandler.obtainMessage(1000);
            paintMessage.obj = selectionSvg;
            webView.uiHandler.sendMessage(paintMessage);
            webView.isBusy = true;
            webView.longTapStarted = true;
            selectionMargins.clear();
        }
    }

    @JavascriptInterface
    public void ret_long_tab_move(String selectionRectangles, String referenceText, String handleType) {
        if (selectionRectangles.length() != 0) {
            webView.isBusy = true;
            webView.isReflowMode = true;
            webView.handleSwapped = true;
            String[] rectangles = selectionRectangles.split(";");
            int startRegionLeftX1;
            int startRegionTopY1;
            int startRegionRightX2;
            int startRegionBottomY2;
            int endRegionLeftX1;
            int endRegionTopY1;
            int endRegionRightX2;
            int endRegionBottomY2;
            if (webView.pageState2.epubFormat == 2) {
                ArrayList<Rect> rectangleObjects = new ArrayList<>();
                for (int selectionIndex = 0; selectionIndex < rectangles.length; selectionIndex++) {
                    int firstComma = rectangles[selectionIndex].indexOf(",");
                    int secondComma = rectangles[selectionIndex].indexOf(",", firstComma + 1);
                    int thirdComma = rectangles[selectionIndex].indexOf(",", secondComma + 1);
                    int fourthComma = rectangles[selectionIndex].indexOf(",", thirdComma + 1);
                    rectangleObjects.add(new Rect((int) Float.parseFloat(rectangles[selectionIndex].substring(firstComma + 1, secondComma)), (int) Float.parseFloat(rectangles[selectionIndex].substring(thirdComma + 2, fourthComma)), (int) Float.parseFloat(rectangles[selectionIndex].substring(secondComma + 1, thirdComma - 1)), (int) Float.parseFloat(rectangles[selectionIndex].substring(fourthComma + 1, rectangles[selectionIndex].length() - 2))));
                }
                int rectangleCount = rectangleObjects.size();
                // Merge the leading rectangles that lie on the same line as the first one.
                Rect rect = new Rect((Rect) rectangleObjects.get(0));
                for (int selectionIndex = 1; selectionIndex < rectangleCount; selectionIndex++) {
                    Rect rectangleObject = (Rect) rectangleObjects.get(selectionIndex);
                    int rectMiddle = (rect.bottom + rect.top) / 2;
                    int objectMiddle = (rectangleObject.bottom + rectangleObject.top) / 2;
                    if ((rect.top > rectangleObject.top || rectangleObject.bottom > rect.bottom)
                            && (rectangleObject.top > rect.top || rect.bottom > rectangleObject.bottom)
                            && (rect.top >= objectMiddle || objectMiddle > rect.bottom || rectangleObject.top > rectMiddle || rectMiddle > rectangleObject.bottom)) {
                        break;
                    }
                    rect.union(rectangleObject);
                }
                startRegionLeftX1 = rect.left;
                startRegionRightX2 = rect.right - 1;
                startRegionTopY1 = rect.top;
                startRegionBottomY2 = rect.bottom;
                // Merge the trailing rectangles that lie on the same line as the last one.
                Rect lastRect = new Rect((Rect) rectangleObjects.get(rectangleCount - 1));
                for (int selectionIndex = rectangleCount - 2; selectionIndex >= 0; selectionIndex--) {
                    Rect rectangleObject = (Rect) rectangleObjects.get(selectionIndex);
                    int rectMiddle = (lastRect.bottom + lastRect.top) / 2;
                    int objectMiddle = (rectangleObject.bottom + rectangleObject.top) / 2;
                    if ((lastRect.top > rectangleObject.top || rectangleObject.bottom > lastRect.bottom)
                            && (rectangleObject.top > lastRect.top || lastRect.bottom > rectangleObject.bottom)
                            && (lastRect.top > objectMiddle || objectMiddle > lastRect.bottom || rectangleObject.top > rectMiddle || rectMiddle > rectangleObject.bottom)) {
                        break;
                    }
                    lastRect.union(rectangleObject);
                }
                endRegionLeftX1 = lastRect.left - 1;
                endRegionTopY1 = lastRect.top;
                endRegionRightX2 = lastRect.right;
                endRegionBottomY2 = lastRect.bottom;
                rectangleObjects.clear();
            } else {
                int endRegionIndex = rectangles.length - 1;
                int firstComma = rectangles[0].indexOf(",");
                int secondComma = rectangles[0].indexOf(",", firstComma + 1);
                int thirdComma = rectangles[0].indexOf(",", secondComma + 1);
                int fourthComma = rectangles[0].indexOf(",", thirdComma + 1);
                startRegionLeftX1 = (int) Float.parseFloat(rectangles[0].substring(firstComma + 1, secondComma));
                startRegionRightX2 = (int) Float.parseFloat(rectangles[0].substring(secondComma + 1, thirdComma - 1));
                startRegionTopY1 = (int) Float.parseFloat(rectangles[0].substring(thirdComma + 2, fourthComma));
                startRegionBottomY2 = (int) Float.parseFloat(rectangles[0].substring(fourthComma + 1, rectangles[0].length() - 2));
                firstComma = rectangles[endRegionIndex].indexOf(",");
                secondComma = rectangles[endRegionIndex].indexOf(",", firstComma + 1);
                thirdComma = rectangles[endRegionIndex].indexOf(",", secondComma + 1);
                fourthComma = rectangles[endRegionIndex].indexOf(",", thirdComma + 1);
                endRegionLeftX1 = (int) Float.parseFloat(rectangles[endRegionIndex].substring(firstComma + 1, secondComma));
                endRegionRightX2 = (int) Float.parseFloat(rectangles[endRegionIndex].substring(secondComma + 1, thirdComma - 1));
                endRegionTopY1 = (int) Float.parseFloat(rectangles[endRegionIndex].substring(thirdComma + 2, fourthComma));
                endRegionBottomY2 = (int) Float.parseFloat(rectangles[endRegionIndex].substring(fourthComma + 1, rectangles[endRegionIndex].length() - 2));
            }
            webView.sourceStartRect.set(startRegionLeftX1, startRegionTopY1, startRegionRightX2, startRegionBottomY2);
            webView.endHandleRect.set(endRegionLeftX1, endRegionTopY1, endRegionRightX2, endRegionBottomY2);
            String circleSvg = "{{" + startRegionLeftX1 + "," + startRegionBottomY2 + "},{" + endRegionRightX2 + "," + endRegionBottomY2 + "}};";
            String selectionSvg = "{{" + startRegionLeftX1 + "," + startRegionRightX2 + "},{" + startRegionTopY1 + "," + startRegionBottomY2 + "}};";
            webView.pageText = referenceText;
            webView.postNoteMessage(1, "a", circleSvg, "{{140,240},{235,253}};", selectionSvg);
            if (webView.pageState2.epubFormat == 3) {
                webView.highlightBounds.set((startRegionLeftX1 + startRegionRightX2) / 2, startRegionTopY1, (endRegionLeftX1 + endRegionRightX2) / 2, endRegionBottomY2);
            } else if (webView.pageState2.epubFormat == 2) {
                webView.highlightBounds.set(startRegionRightX2, (startRegionBottomY2 + startRegionTopY1) / 2, endRegionLeftX1, (endRegionBottomY2 + endRegionTopY1) / 2);
            } else {
                webView.highlightBounds.set(startRegionLeftX1, (startRegionBottomY2 + startRegionTopY1) / 2, endRegionRightX2, (endRegionBottomY2 + endRegionTopY1) / 2);
            }
            Message paintMessage = webView.uiHandler.obtainMessage(1000);
            paintMessage.obj = selectionRectangles;
            webView.uiHandler.sendMessage(paintMessage);
            Message moveMessage = webView.uiHandler.obtainMessage(1003);
            if (webView.pageState2.epubFormat == 3) {
                if (handleType.equals("0")) {
                    moveMessage.arg1 = (startRegionLeftX1 + startRegionRightX2) / 2;
                    moveMessage.arg2 = startRegionTopY1;
                    webView.selectionWidth = startRegionRightX2 - startRegionLeftX1;
                    webView.selectionHeight = startRegionBottomY2 - startRegionTopY1;
                } else {
                    moveMessage.arg1 = (endRegionLeftX1 + endRegionRightX2) / 2;
                    moveMessage.arg2 = endRegionBottomY2;
                    webView.selectionWidth = endRegionRightX2 - endRegionLeftX1;
                    webView.selectionHeight = endRegionBottomY2 - endRegionTopY1;
                }
            } else if (webView.pageState2.epubFormat == 2) {
                if (handleType.equals("0")) {
                    moveMessage.arg1 = startRegionRightX2;
                    moveMessage.arg2 = (startRegionBottomY2 + startRegionTopY1) / 2;
                    webView.selectionWidth = startRegionRightX2 - startRegionLeftX1;
                    webView.selectionHeight = startRegionBottomY2 - startRegionTopY1;
                } else {
                    moveMessage.arg1 = endRegionLeftX1;
                    moveMessage.arg2 = (endRegionBottomY2 + endRegionTopY1) / 2;
                    webView.selectionWidth = endRegionRightX2 - endRegionLeftX1;
                    webView.selectionHeight = endRegionBottomY2 - endRegionTopY1;
                }
            } else if (handleType.equals("0")) {
                moveMessage.arg1 = startRegionLeftX1;
                moveMessage.arg2 = (startRegionBottomY2 + startRegionTopY1) / 2;
                webView.selectionWidth = startRegionRightX2 - startRegionLeftX1;
                webView.selectionHeight = startRegionBottomY2 - startRegionTopY1;
            } else {
                moveMessage.arg1 = endRegionRightX2;
                moveMessage.arg2 = (endRegionBottomY2 + endRegionTopY1) / 2;
                webView.selectionWidth = endRegionRightX2 - endRegionLeftX1;
                webView.selectionHeight = endRegionBottomY2 - endRegionTopY1;
            }
            webView.uiHandler.sendMessage(moveMessage);
        }
    }

    @JavascriptInterface
    public void ret_anchorOnClick(String xPath, String xPointExpression, String xPointReference, String targetWindow, String href, String cfi) {
        webView.postAnchorMessage(xPath, xPointExpression, xPointReference, targetWindow, href, cfi);
    }

    @JavascriptInterface
    public void ret_invalid_input_tag_value(int inputType, String inputValue) {
        if (inputType == 0) {
            if (AppConfig2.syncEnabled && ReaderState.isBookmarkMode && MessageHolder.getListener() != null) {
                Alerts.showToast(webView.context, R.string.msg_invalid_tel_retry);
            } else {
                Alerts.showShortText(webView.context, webView.context.getString(R.string.msg_invalid_tel_retry) + "\n(" + inputValue + ")");
            }
        } else if (inputType == 1) {
            if (AppConfig2.syncEnabled && ReaderState.isBookmarkMode && MessageHolder.getListener() != null) {
                Alerts.showToast(webView.context, R.string.msg_invalid_url_retry);
            } else {
                Alerts.showShortText(webView.context, webView.context.getString(R.string.msg_invalid_url_retry) + "\n(" + inputValue + ")");
            }
        } else if (inputType == 2) {
            if (AppConfig2.syncEnabled && ReaderState.isBookmarkMode && MessageHolder.getListener() != null) {
                Alerts.showToast(webView.context, R.string.msg_invalid_email_retry);
            } else {
                Alerts.showShortText(webView.context, webView.context.getString(R.string.msg_invalid_email_retry) + "\n(" + inputValue + ")");
            }
        }
    }

    @JavascriptInterface
    public void ret_actionOnClick(String selectorPath, String eventType) {
        webView.appendText(selectorPath, eventType);
    }

    @JavascriptInterface
    public void ret_actionOnDoubleClick(String type, String name, String value) {
        webView.requestBookMessage(type, name, value);
    }

    @JavascriptInterface
    public void ret_OptionCssStyle() {
        webView.sendLayoutMessage();
    }

    @JavascriptInterface
    public void ret_selectionPenBounds(int startElementIndex, String pointX, String cfi, String pointInfo, int positionPercent, String navigationUrl, String selectedText, String previousChapterText, int previousChapterPercent, String nextChapterText, String nextChapterPercent) {
        webView.postAnnotationMessage(startElementIndex, pointX, cfi, pointInfo, positionPercent, navigationUrl, selectedText, previousChapterText, previousChapterPercent, nextChapterText, nextChapterPercent);
    }

    @JavascriptInterface
    public void ret_html(String htmlHeight) {
        webView.saveContent(htmlHeight);
    }

    @JavascriptInterface
    public void ret_getMediaInfos(String mediaInfos) {
        webView.sendStringMessage(mediaInfos);
    }

    @JavascriptInterface
    public void ret_smil_clicked_element_id(String elementIds) {
        String[] ids = elementIds.split(";");
        for (int idIndex = 0; idIndex < ids.length; idIndex++) {
            for (int i = 0; i < webView.pendingHighlights.size(); i++) {
                if (((MediaFragment) webView.pendingHighlights.get(i)).tagName.equals("par")
                        && ((MediaFragment) webView.pendingHighlights.get(i)).fragmentId.equals(ids[idIndex])) {
                    webView.webViewDelegate.setTextSize(i);
                    return;
                }
            }
        }
    }

    @JavascriptInterface
    public void ret_smil_playback_active_list(String activeClassList) {
        if (activeClassList.length() != 0) {
            webView.smilParMapping = activeClassList;
        }
    }

    @JavascriptInterface
    public void ret_smil_fragment_attr(String fragmentDuration) {
    }

    @JavascriptInterface
    public void ret_image_src_attr_for_fallback(String sourceArray) {
        String[] sources = sourceArray.split(";");
        for (int sourceIndex = 0; sourceIndex < sources.length; sourceIndex++) {
            if (sources[sourceIndex].length() != 0) {
                File bookFile = new File(webView.bookDir + "/" + webView.bookFileName);
                String sourcePath = ReaderUtil.resolveRelativePath(sources[sourceIndex], bookFile.getParent() + "/");
                byte[] sourceBuffer;
                if (AppConfig2.resourceLoader != ResourceLoader.DEFAULT) {
                    if (new File(sourcePath).getName().startsWith("gdmm__")) {
                        continue;
                    }
                    sourceBuffer = FileUtil.readInternalBytes(sourcePath);
                } else {
                    String entryPath = FileUtil.resolveSdcardPath(webView.context, ("file://" + sourcePath).replace(" ", "%20"), webView.bookDir).replace(webView.bookDir + "/", "").replace("%20", " ");
                    sourceBuffer = FileUtil.readDrmFileBytes(webView.getSpineOpfDir(), entryPath, webView.pageState2.epubFileName, webView.pageState2.drmId, webView.pageState2.drmVersion, webView.context);
                }
                if (sourceBuffer != null) {
                    Point size = ReaderUtil.getImageSize(sourcePath, sourceBuffer);
                    // Images that cannot be decoded get an SVG replacement.
                    if (size.x < 1 && size.y < 1) {
                        String svgStr = webView.webViewDelegate.getResourcePath(sourcePath);
                        if (svgStr.length() > 0) {
                            Reference reference = new Reference();
                            reference.href = sources[sourceIndex];
                            reference.fallback = svgStr;
                            if (webView.references == null) {
                                webView.references = new ArrayList<>();
                            }
                            webView.references.add(reference);
                        }
                    }
                }
            }
        }
        if (webView.references != null && webView.references.size() > 0) {
            webView.uiHandler.sendEmptyMessage(3000);
        }
    }

    @JavascriptInterface
    public void ret_mathjax_load_finished(int loadState) {
        webView.notifyPageChanged(loadState);
    }

    @JavascriptInterface
    public void ret_mathml_request_save_file(int pos, String hash, int requestMode, int optionCode) {
        webView.postMediaMessage(pos, hash, requestMode, optionCode);
    }

    @JavascriptInterface
    public void ret_mathml_reuse_image() {
    }

    @JavascriptInterface
    public void ret_make_book_mark_range_for_return(String bookmarkRangeAnchor) {
        webView.loadPageInfo(bookmarkRangeAnchor);
    }

    @JavascriptInterface
    public void ret_make_book_mark_range_for_reflow(String bookmarkRangePosition) {
        webView.parseCopiedAnnotation(bookmarkRangePosition);
    }

    @JavascriptInterface
    public void ret_mathml_conversion_completed(int successCount) {
        webView.onPageIndexChanged(successCount);
    }

    @JavascriptInterface
    public void ret_mathml_class_conversion_completed() {
        webView.uiHandler.sendEmptyMessage(317);
    }

    @JavascriptInterface
    public void ret_mathml_check_class(int conversionState) {
        if (conversionState == 1) {
            webView.uiHandler.sendEmptyMessage(316);
        } else {
            webView.uiHandler.sendEmptyMessage(317);
        }
    }

    @JavascriptInterface
    public void ret_checkReplaceCss() {
        if (webView.isHighlightEnabled) {
            webView.isHighlightEnabled = false;
            webView.webViewDelegate.reloadPage();
            return;
        }
        webView.uiHandler.sendEmptyMessage(2011);
    }

    @JavascriptInterface
    public void ret_svg_text_completed() {
        webView.uiHandler.sendEmptyMessage(150);
    }
}
}
