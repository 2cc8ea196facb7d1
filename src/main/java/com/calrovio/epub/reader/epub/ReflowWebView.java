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
import com.calrovio.epub.reader.database.BookStore2V1;
import com.calrovio.epub.reader.database.BookStore2V2;
import com.calrovio.epub.reader.database.NoteStore;
import com.calrovio.epub.reader.database.NoteStoreV1;
import com.calrovio.epub.reader.database.NoteStoreV2;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.database.SpineDao;
import com.calrovio.epub.reader.database.SpineDaoV1;
import com.calrovio.epub.reader.database.SpineDaoV2;
import com.calrovio.epub.reader.highlight.ActionCallback;
import com.calrovio.epub.reader.highlight.DismissCallback;
import com.calrovio.epub.reader.highlight.DragLayer;
import com.calrovio.epub.reader.highlight.DragListener;
import com.calrovio.epub.reader.highlight.HighLightMemo;
import com.calrovio.epub.reader.highlight.HighlightActionListener;
import com.calrovio.epub.reader.highlight.HighlightColorListener;
import com.calrovio.epub.reader.highlight.HighlightHandle;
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
import com.calrovio.epub.reader.model.PageRecord;
import com.calrovio.epub.reader.model.ResourceItem;
import com.calrovio.epub.reader.model.SwipeDetector;
import com.calrovio.epub.reader.util.ReaderUtil;
import java.util.ArrayList;

/**
 * WebView 상속 구현 – 리플로우 모드.
 */
public final class ReflowWebView extends ReflowWebViewBase
    implements View.OnLongClickListener, View.OnTouchListener, DragListener,
               ActionCallback, DismissCallback, MenuDismissListener {

    public static int LAYOUT_SINGLE = 0;
    public static int LAYOUT_DOUBLE = 1;
    public static int LAYOUT_SPREAD = 2;

    boolean longPressed;
    boolean longPressHandled;
    DragLayer dragLayer;
    private HighlightHandle highlightHandle;
    private ImageView startHandleView;
    private ImageView endHandleView;
    public Reflow_CurlView curlView;
    public int pageIndex;
    public PenMenu penMenu;
    public HighlightPenMenu selectionListener;

    ReflowWebView selfRef = null;
    public boolean inputDisabled = false;

    int lastHighlightKey = 0;
    String lastHighlightText = "";
    String lastHighlightHref = "";

    private ReflowWebChromeClient chromeClient = null;

    public NavPoint2 pageState2 = new NavPoint2();
    public int currentSpineIndex = -1;
    public boolean isLocked = true;

    public ArrayList pageList = new ArrayList();

    // 컨텐츠 로드
    private SpineDao contentLoader = null;
    private BookStore2 annotationEditor = null;
    NoteStore bookmarkStore = null;

    // 형광펜
    public HighlightManager highlightManager = null;

    // 선택창 (팝업)
    public SelectionPenController highlightRenderer = null;
    private ArrayList highlightList = new ArrayList();

    public ArrayList annotationItems = new ArrayList();
    public ArrayList bookmarkList = new ArrayList();

    AnnotationRecord currentPageInfo = null;
    public AnnotationRecord pageInfo = new AnnotationRecord();
    public PageRecord pageRecord = new PageRecord();

    public boolean isPageReady = true;
    boolean hasScrolled = false;
    public boolean isScrolling = false;
    private String lastSelectionText = "";
    public int lastSpineIndex = 0;
    MarginStyle marginStyle = new MarginStyle();

    protected String currentUrl = "";
    protected boolean isLoaded = false;
    public boolean isBusy = false;
    public boolean isLoading = false;
    protected int loadState = 0;

    private final int PAGE_FIRST = 0;
    private final int PAGE_SECOND = 1;

    int dragState = -1;
    public boolean isReflowMode = false;
    boolean isFirstLayoutDone = false;
    boolean pendingTwoPage = false;
    private String selectedText = "";
    private int selectionState = 0;

    boolean swipeInProgress = false;
    SwipeDetector gestureState = new SwipeDetector();
    public boolean pageTurnPending = false;
    public MediaLayerManager mediaManager = null;

    private float touchStartScale = -1.0F;
    private float previousScale = -1.0F;
    private float targetScale = -1.0F;
    boolean hasMediaOverlay = false;

    private int savedScrollX = -1;
    private int savedScrollY = -1;
    int lastPageX = -1;
    public boolean pageChecked = false;

    int swipeThreshold = 10;
    int swipeCount = 0;

    public boolean pendingSpineChange = false;

    public String bookDir = "";
    public String bookFileName = "";
    public String bookFilePath = "";
    public String bookId = "";

    private float density = 0.0F;
    private float highlightPadding = 0.0F;

    Runnable longPressRunnable = null;
    Runnable pageSettleRunnable = null;
    Runnable hideRunnable = null;

    private Rect highlightStartRect = new Rect();
    private Rect highlightEndRect = new Rect();

    // 형광펜
    private boolean leftHandleDragging = false;
    private boolean rightHandleDragging = false;

    public Bitmap snapshotBitmap = null;

    float lastTouchX = 0.0F;
    float lastTouchY = 0.0F;
    private float downTouchX = 0.0F;
    float downTouchY = 0.0F;
    private float rawDownX = 0.0F;
    private float rawDownY = 0.0F;
    float dragOffsetX = 0.0F;
    float dragOffsetY = 0.0F;

    Paint selectionPaint = null;
    Paint selectionLinePaint = null;
    Paint underlinePaint = null;
    Paint strikePaint = null;
    Bitmap markerBitmap = null;
    int lastHighlightId = -1;
    public int highlightColor = 0;
    private int secondaryColor = 0;
    RectF selectionBounds = new RectF();

    // 펜 추가 시 Dialog 호출
    private FrameLayout memoLayer = null;
    private HighlightPenView memoView = null;
    int penMenuX = 0;
    int penMenuY = 0;
    private int penStartIndex = -1;
    private int penEndIndex = -1;
    private int penSelectedIndex = -1;

    boolean handlesVisible = true;
    Rect startHandleRect = new Rect();
    Rect endHandleRect = new Rect();
    String pageText = "";
    public boolean isSelecting = false;
    private FrameLayout contentFrame = null;
    private float touchLastX = 0.0F;
    private float touchLastY = 0.0F;
    boolean skipNextScroll = false;
    public boolean isDoublePageTurning = false;
    public boolean isDoublePageTurn = false;
    private int scrollStartX = 0;
    private int scrollStartY = 0;
    public int scrollOffset = 0;
    private boolean firstPageWarned = false;
    private boolean lastPageWarned = false;
    int pageNumber = 0;
    boolean isQueryPending = false;
    public String currentAnchor = "";
    public int totalPages = 0;
    public boolean bodyFontSizeChanged = false;

    ArrayList selectionRects = new ArrayList();
    public ArrayList pendingHighlights = new ArrayList();
    ArrayList searchResults = null;

    private int dotRowTop = -1;
    private int dotRowBottom = -1;
    public boolean isSearchMode = false;
    public float pixelScale = 0.0F;
    int spineTotalPage = 0;
    public boolean redrawEnabled = true;
    boolean isInvalidated = false;
    Rect clipRect = new Rect();
    public LinearLayout touchLayout = null;
    private float pinchStartX = 0.0F;
    private float pinchStartY = 0.0F;
    private TextView statusText = null;
    private Toast toast = null;
    boolean bookmarkMessageActive = false;
    int messageType = 0;
    String mediaHref = "";
    int cssIndex = -1;
    int mediaWordIndex = -1;
    String cfiRoot = "";
    public boolean firstLoadPending = false;
    private boolean bitmapDisabled = false;
    public boolean containsSearchText = false;

    public final Handler uiHandler = new WebMessageHandler(this);
    private Handler memoHandler = new MemoHandler(this);
    private Handler layoutHandler = new LayoutHandler(this);
    private Handler resetHandler = new ResetHandler(this);
    private Handler dismissHandler = new DismissHandler(this);
    private Handler pageInfoHandler = new PageInfoHandler(this);

    AnnotationRecord pendingSelection = null;
    String selectionHref = "";
    String selectionText = "";

    private Handler pageHandler = new PageHandler(this);
    Handler positionHandler = new PositionHandler(this);

    public HighlightActionListener selectionCallback = null;
    public HighlightColorListener annotationHandler = null;

    boolean isMemoPending = false;
    boolean endHandleActive = false;
    public boolean pageRendered = false;
    public int selectionMode = 0;
    String selectedPenId = "";

    // 미디어 오버레이
    private boolean cssIndexSet = false;
    boolean dragHandlePending = false;
    private Point mediaAnchorPoint = null;
    FrameLayout mediaContainer = null;
    private PulseIndicatorView mediaController = null;
    boolean mediaJumpPending = false;
    private String mediaTypeFilter = "";
    private int mediaIndex = -1;
    private int mediaStartSeconds = -1;

    /** text 하이라이트 */
    boolean textRectsPending = false;
    private ArrayList highlightRects = null;
    private ArrayList highlightLayers = null;

    static {
        // The native library is loaded once, when the class is first initialized, so the jni
        // highlight calls below can resolve before any instance exists.
        System.loadLibrary("gitdenepub");
    }

    public ReflowWebView(Context context) {
        super(context);
        init();
    }

    public ReflowWebView(Context context, AttributeSet set) {
        super(context, set);
        init();
    }

    private void init() {
        selfRef = this;
        chromeClient = new ReflowWebChromeClient(this);
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(new ReflowWebViewClient(this));
        // The bridge object is exposed to page scripts under the global name "CALROVIO_Android".
        // Scripts call it by that exact name, so renaming it breaks those calls.
        webView.addJavascriptInterface(new ReflowJavaScriptInterface(this), "CALROVIO_Android");
        webView.setOnLongClickListener(this);
        webView.setOnTouchListener(this);
        // storage backend selection; the second variant is the one in use
        switch (2) {
            case 1:
                contentLoader = new SpineDaoV1(context);
                annotationEditor = new BookStore2V1(context);
                bookmarkStore = new NoteStoreV1(context);
                break;
            case 2:
                contentLoader = new SpineDaoV2(context);
                annotationEditor = new BookStore2V2(context);
                bookmarkStore = new NoteStoreV2(context);
                break;
            default:
                break;
        }
        highlightManager = new HighlightManager(context, webView);
        highlightManager.setListener(this);
        mediaManager = new MediaLayerManager(context, webView);
        underlinePaint = new Paint();
        underlinePaint.setStrokeWidth(3.0F);
        strikePaint = new Paint();
        strikePaint.setStrokeWidth(3.0F);
        highlightRenderer = new SelectionPenController(context, webView);
        selectionPaint = new Paint();
        selectionPaint.setColor(ConfigHolder.getInstance().getSelectionColor());
        selectionLinePaint = new Paint();
        selectionLinePaint.setColor(ConfigHolder.getInstance().getSelectionLineColor());
        selectionLinePaint.setStrokeWidth(2.0F);
        selectionLinePaint.setAntiAlias(true);
        highlightColor = PreferenceStore.getLastUsedHighlightColor(context);
        density = getResources().getDisplayMetrics().density;
        // The padding is 6 dp in pixels, e.g. density 2.0 gives 12 px.
        highlightPadding = 6.0F * density;
        pixelScale = getScale();
        spineTotalPage = getSpineTotalPage();
        markerBitmap = ConfigHolder.getInstance().getMarkerBitmap();
        // The web view keeps a drawing cache.
        webView.setDrawingCacheEnabled(true);
    }

    private void hidePenView() {
        if (memoView != null && memoLayer != null) {
            // 4 is View.INVISIBLE, which hides the views but keeps their layout space. Both
            // indices go back to -1, meaning no pen range.
            memoLayer.setVisibility(4);
            memoView.setVisibility(4);
            penStartIndex = -1;
            penEndIndex = -1;
        }
    }

    private boolean hasSelectionRects() {
        // The checks run in order, so the later ones never see a null selection or rect list. The
        // result is false when there are no rects.
        return highlightRenderer.selection != null && highlightRenderer.selection.rects != null
                && highlightRenderer.selection.rects.size() > 0;
    }

    /** Converts a point on the view into content coordinates of the current page. */
    private Point adjustPointForPage(Point point) {
        // Works on a copy so the caller's point is not changed.
        Point adjusted = new Point(point);

        // Page config 4 outside layout mode 3 only adds the current scroll. Layout mode 3 stacks
        // pages vertically and shifts y by the earlier pages. Other modes shift x. On page 3 with
        // htmlUnitWidth 600 and pixelScale 1.5, x grows by 2 * 600 * 1.5 = 1800.
        if (PreferenceStore.getPageConfig(context) == 4 && pageState2.layoutMode != 3) {
            if (pageState2.layoutMode != 3) {
                adjusted.x += getScrollX();
                adjusted.y += getScrollY();
            }
        } else if (pageState2.layoutMode == 3) {
            adjusted.y = (int) ((pageState2.currentPage - 1) * htmlUnitHeight * pixelScale) + adjusted.y;
        } else {
            adjusted.x = (int) ((pageState2.currentPage - 1) * htmlUnitWidth * pixelScale) + adjusted.x;
        }
        return adjusted;
    }

    /** Offsets a rect from web view coordinates into screen coordinates. */
    private Rect convertRect(Rect rect) {
        // Adds the web view's on-screen origin to all four edges of a copy. The argument is left
        // unchanged.
        Rect result = new Rect(rect);
        int[] location = new int[2];
        webView.getLocationOnScreen(location);
        result.left = result.left + location[0];
        result.right = result.right + location[0];
        result.top = result.top + location[1];
        int bottom = result.bottom;
        result.bottom = location[1] + bottom;
        return result;
    }

    /**
     * With param 1, the new page comes from pageFromOffset on targetPage and one page unit. Any
     * other param clamps targetPage with the current page and the spine's total page count.
     */
    private void goToPage(int targetPage, int param, int delay) {
        int oldPage = pageState2.currentPage;
        int newPage;
        int maxPage;

        if (param == 1) {
            if (PreferenceStore.getPageConfig(context) == 4 && pageState2.layoutMode != 3) {
                if (pageState2.layoutMode == 3) {
                    newPage = ReaderUtil.pageFromOffset(targetPage, htmlUnitHeight);
                } else {
                    newPage = ReaderUtil.pageFromOffset(targetPage, htmlUnitHeight);
                }
            } else {
                if (pageState2.layoutMode == 3) {
                    newPage = ReaderUtil.pageFromOffset(targetPage, htmlUnitWidth);
                } else {
                    newPage = ReaderUtil.pageFromOffset(targetPage, htmlUnitHeight);
                }
            }
            pageState2.currentPage = newPage;
        } else {
            maxPage = getSpineTotalPage();
            if (PreferenceStore.getPageConfig(context) == 4 && pageState2.layoutMode != 3) {
                if (pageState2.layoutMode == 3) {
                    newPage = ReaderUtil.clampPageNumber(targetPage, oldPage, maxPage, htmlUnitWidth);
                } else {
                    newPage = ReaderUtil.clampPageNumber(targetPage, oldPage, maxPage, htmlUnitHeight);
                }
            } else {
                if (pageState2.layoutMode == 3) {
                    newPage = ReaderUtil.clampPageNumber(targetPage, oldPage, maxPage, htmlUnitHeight);
                } else {
                    newPage = ReaderUtil.clampPageNumber(targetPage, oldPage, maxPage, htmlUnitWidth);
                }
            }
            pageState2.currentPage = newPage;
        }

        // The old page is read before currentPage is overwritten, so flipToPage receives both the
        // old and the new page.
        flipToPage(newPage, oldPage, "", true, delay);
    }

    final void postAnnotationMessage(int pk, String text, String type, String memo,
        int color, String startPath, String endPath, String created, int flag, String penId, String attributes) {
        // All fields travel in one message object, so the handler sees one consistent annotation.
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
        // The message is handled later on pageHandler's looper, not inside this call.
        pageHandler.sendMessage(message);
    }

    private void openMemo(int top, int bottom, boolean isNew, String memo, String penUUID) {
        lastSelectionText = "";

        int[] location = new int[2];
        webView.getLocationOnScreen(location);
        // top and bottom are in web view coordinates, and adding the view's on-screen y gives
        // screen coordinates for the memo screen.
        int newTop = location[1] + top;
        int newBottom = location[1] + bottom;

        int animType;
        // The animation comes from the selection's vertical midpoint, and the position comes from
        // its top alone. With top 500, bottom 700 and height 1000, the midpoint 600 is in the
        // lower half, giving 2 and grow_from_bottom.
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

        // overridePendingTransition has to follow startActivityForResult directly for the
        // animation to apply to this launch.
        if (animType == 1) {
            ((Activity) context).overridePendingTransition(R.anim.grow_from_top, R.anim.grow_from_top);
        } else {
            ((Activity) context).overridePendingTransition(R.anim.grow_from_bottom, R.anim.grow_from_bottom);
        }
    }

    /** Hands a bookmark (11) or annotation (21) highlight to the native layer. */
    private void sendHighlightToNative(int type, BookmarkItem bookmark, AnnotationRecord record) {
        // Type 11 reads only the bookmark and type 21 reads only the record, so the other argument
        // may be null. Any other type does nothing.
        if (type == 11) {
            String startNode = bookmark.startNode;
            int startOffset = bookmark.startOffset;
            String endNode = bookmark.endNode;
            int endOffset = bookmark.endOffset;
            String key = bookmark.getKey();
            // Nothing reaches the native layer while inputDisabled is set.
            if (!inputDisabled) {
                // A bookmark key goes in the first key slot with no color. An annotation key goes
                // in the second slot with its color and style.
                jniCalrovioSetTextHighlight(webView, type, 1, key, "", 0,
                        startNode, startOffset, endNode, endOffset,
                        pageState2.layoutMode, 0, bookmark.option);
            }
        } else if (type == 21) {
            String startNode = record.startNode;
            int startOffset = record.startOffset;
            String endNode = record.endNode;
            int endOffset = record.endOffset;
            String key = record.getKey();
            int color = record.color;
            int style = record.style;
            if (!inputDisabled) {
                jniCalrovioSetTextHighlight2(webView, type, 1, "", key, color,
                        startNode, startOffset, endNode, endOffset,
                        pageState2.layoutMode, style, 0, record.option);
            }
        }
    }

    final void postMediaMessage(int mediaId, String mediaText, int width, int height) {
        // pendingSpineChange is set before message 312 is posted, so it is already true when the
        // handler runs.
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
        // cssIndexSet is true exactly when cssIndex is not -1.
        if (cssIndex == -1) {
            cssIndexSet = false;
        } else {
            cssIndexSet = true;
        }

        int currentPageD = pageState2.currentPage;
        int posX = 0;
        int posY = 0;

        if (position.length() > 0) {
            dragHandlePending = true;
            // The position is "x:y" in floats, truncated toward zero, so "120.7:45.2" gives 120
            // and 45. A value without a colon throws ArrayIndexOutOfBoundsException.
            String[] parts = position.split(":");
            posX = (int) Float.parseFloat(parts[0]);
            posY = (int) Float.parseFloat(parts[1]);
        }

        // The && binds tighter than ||, so "video" always sets the media jump, whatever mediaIdx
        // and mediaStart are. "audio" sets it only with an index other than -1 and a start of zero
        // or more. Any other type never does.
        if (mediaType.toLowerCase().equals("video")
                || mediaType.toLowerCase().equals("audio") && mediaIdx != -1 && mediaStart >= 0) {
            mediaJumpPending = true;
            mediaTypeFilter = mediaType;
            mediaIndex = mediaIdx;
            mediaStartSeconds = mediaStart;
        }

        // Text rects are used only when neither a position nor a media jump is pending. The list
        // is reused and cleared, not recreated.
        if (!dragHandlePending && !mediaJumpPending && rectList.length() > 0) {
            if (highlightRects == null) {
                highlightRects = new ArrayList();
            } else {
                highlightRects.clear();
            }

            String[] parts = rectList.split(",");
            if (parts.length >= 4) {
                textRectsPending = true;
                // Only whole groups of four are read, so any leftover values at the end are
                // ignored. With fewer than four values the list is still cleared, but
                // textRectsPending is not set.
                for (int k = 0; k < parts.length / 4; k++) {
                    // Each group of four numbers is left, top, right and bottom. The modulo by the
                    // page unit keeps the position inside one page, and pixelScale turns it into
                    // pixels. With left 1250, htmlUnitWidth 600 and pixelScale 1.5, left becomes
                    // 50 * 1.5 = 75.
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
        if (PreferenceStore.getPageConfig(context) == 4 && pageState2.layoutMode != 3) {
            if (pageState2.layoutMode == 3) {
                targetPageD = ReaderUtil.clampPageNumber(targetPageId, currentPageD, maxLimitPageD, htmlUnitWidth);
            } else {
                targetPageD = ReaderUtil.clampPageNumber(targetPageId, currentPageD, maxLimitPageD, htmlUnitHeight);

                if (dragHandlePending) {
                    if (mediaAnchorPoint == null) {
                        mediaAnchorPoint = new Point();
                    }
                    // The anchor keeps only the position inside one page unit, scaled to pixels.
                    mediaAnchorPoint.x = (int) (posX % htmlUnitWidth * pixelScale);
                    mediaAnchorPoint.y = (int) (posY % htmlUnitHeight * pixelScale);
                }
            }
        } else if (pageState2.layoutMode == 3) {
            targetPageD = ReaderUtil.clampPageNumber(targetPageId, currentPageD, maxLimitPageD, htmlUnitHeight);
        } else {
            targetPageD = ReaderUtil.clampPageNumber(targetPageId, currentPageD, maxLimitPageD, htmlUnitWidth);

            if (dragHandlePending) {
                // In this layout the y position adds whole pages by integer division. With posY
                // 1300 and htmlUnitHeight 600 the target moves forward 2 pages, and the anchor
                // keeps 1300 % 600 = 100 scaled by pixelScale.
                targetPageD = targetPageD + posY / htmlUnitHeight;
                if (mediaAnchorPoint == null) {
                    mediaAnchorPoint = new Point();
                }
                mediaAnchorPoint.x = (int) (posX % htmlUnitWidth * pixelScale);
                mediaAnchorPoint.y = (int) (posY % htmlUnitHeight * pixelScale);
            }
        }

        // currentPage is updated before flipToPage, while the page before the move is passed
        // separately as the old page.
        pageState2.currentPage = targetPageD;
        flipToPage(targetPageD, currentPageD, "", true, delay);

        // already on the target page: show the pending items right away
        if (delay == 0 && currentPageD == targetPageD && webViewDelegate.getPageMode() != 4) {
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
}
