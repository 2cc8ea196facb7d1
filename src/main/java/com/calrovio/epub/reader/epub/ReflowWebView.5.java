package com.calrovio.epub.reader.epub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import com.calrovio.epub.lib.state.ReaderSession;
import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.lib.state.SyncRegistry;
import com.calrovio.epub.lib.types.PageSide;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.config.ReaderFlags;
import com.calrovio.epub.reader.config.ReaderMode;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.database.SmilDao;
import com.calrovio.epub.reader.highlight.ActionCallback;
import com.calrovio.epub.reader.highlight.DismissCallback;
import com.calrovio.epub.reader.highlight.DragController;
import com.calrovio.epub.reader.highlight.DragLayer;
import com.calrovio.epub.reader.highlight.DragListener;
import com.calrovio.epub.reader.highlight.HighlightManager;
import com.calrovio.epub.reader.highlight.MenuDismissListener;
import com.calrovio.epub.reader.highlight.PenLayer;
import com.calrovio.epub.reader.highlight.PenMenu;
import com.calrovio.epub.reader.media.MediaLayerManager;
import com.calrovio.epub.reader.model.AnnotationRecord;
import com.calrovio.epub.reader.model.AnnotationSegment;
import com.calrovio.epub.reader.model.MediaFragment;
import com.calrovio.epub.reader.model.NavPoint;
import com.calrovio.epub.reader.model.PageState;
import com.calrovio.epub.reader.model.SpineItem;
import com.calrovio.epub.reader.model.SwipeDetector;
import com.calrovio.epub.reader.opf.RecordList;
import com.calrovio.epub.reader.util.ReaderUtil;
import java.util.ArrayList;

/**
 * WebView page that handles reflowable content, highlights, pen markers, media overlays and
 * swipe/tap gestures. Most state is read from pageState2 and pageList, and every gesture or page
 * result leaves through webViewDelegate or uiHandler.
 */
public final class ReflowWebView extends ReflowWebViewBase implements
        View.OnLongClickListener, View.OnTouchListener, DragListener,
        ActionCallback, DismissCallback, MenuDismissListener {

    DragLayer dragLayer;
    private DragController dragController;
    public PenMenu penMenu;
    public boolean inputDisabled = false;
    public PageState pageState2 = new PageState();
    public int currentSpineIndex = -1;
    public boolean featureEnabled = true;
    public ArrayList pageList = new ArrayList<>();
    public HighlightManager highlightManager = null;
    public ArrayList memoList = new ArrayList<>();
    public ArrayList bookmarkList = new ArrayList<>();
    AnnotationRecord currentPageInfo = null;
    public NavPoint layoutState = new NavPoint();
    public boolean drawEnabled = true;
    SwipeDetector gestureState;
    public MediaLayerManager mediaManager;
    boolean hasMediaOverlay;
    private int savedScrollX;
    private int savedScrollY;
    int lastPageX;
    public String bookDir;
    Runnable pendingRunnable;
    public Bitmap snapshotBitmap;
    Bitmap markerBitmap;
    int pageNumber;
    public String pendingText;
    public int pendingIndex;
    public boolean pendingFlag;
    public ArrayList pendingHighlights;
    private int dotRowTop;
    private int dotRowBottom;
    public boolean isScrolling;
    public float pixelScale;
    public boolean layoutPending;
    private boolean bitmapDisabled;
    public final Handler uiHandler;
    boolean isFirstLayoutDone;
    public boolean isDoublePageTurn;

    private void sendNoteOption(String optionNAme, boolean isClicked) {
        webViewDelegate.sendEvent(14, optionNAme, isClicked);
    }

    private void onSpineLoaded(String metadata, int section) {
        // The spine total is set only for sections below 1.
        if (section < 1)
            setSpineTotalPageNumber(metadata);

        // save the starting global page number of this spine item
        if (pageList.size() > pageState2.spineIndex)
            pageNumber = ((SpineItem) pageList.get(pageState2.spineIndex)).startPage;

        // The branches are exclusive and checked in order: a finished first layout wins, then a
        // double page turn, then the two special page values for a one-page spine item, and
        // otherwise message 101.
        if (isFirstLayoutDone)
            scheduleReflowByMode();
        else if (isDoublePageTurn) {
            uiHandler.sendEmptyMessage(1008);
            webViewDelegate.notifyPageLoaded(this);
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

    private void addNote(String MarkID, String MarkTitle) {

        // An empty id or title adds nothing. Both must be non-null, and pageList must hold an
        // entry at the current spineIndex.
        if (MarkID.length() == 0 || MarkTitle.length() == 0)
            return;
        String spinePath = ReaderUtil.buildFileUrl(((SpineItem) pageList.get(pageState2.spineIndex)).bookFolder,
                ((SpineItem) pageList.get(pageState2.spineIndex)).fileName);
        webViewDelegate.addNote(spinePath, MarkID, MarkTitle);
        gestureState.scheduleTapReset(10);
    }

    private void notifyMediaPlayback(boolean isPortrait) {
        // Nothing is sent without an account syncer. The left page is checked first, then the
        // right, and any other page reports SINGLE.
        if (SyncRegistry.accountSyncer != null) {
            if (webViewDelegate.isLeftPage(this))
                SyncRegistry.accountSyncer.sync(isPortrait, PageSide.LEFT);
            else if (webViewDelegate.isRightPage(this))
                SyncRegistry.accountSyncer.sync(isPortrait, PageSide.RIGHT);
            else
                SyncRegistry.accountSyncer.sync(isPortrait, PageSide.SINGLE);
        }
    }

    private boolean isInsideSelection(float x, float y) {

        if (ReaderFlags.active) {

            long now = System.currentTimeMillis();
            long lastTapTime = ReaderFlags.lastTapTime;

            // A second tap within 1000 ms is treated as a repeat and posts message 301 with the
            // truncated "x:y" position. lastTapTime is refreshed only on a repeat; a slower tap
            // resets tapCount to 1 and clears the flag.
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

    private Point toScreenPoint(int x, int y) {
        // Offsets view-local coordinates by the WebView's current position on screen.
        Point result = new Point(x, y);

        int[] webViewLocationOnScreen = new int[2];
        webView.getLocationOnScreen(webViewLocationOnScreen);

        result.x += webViewLocationOnScreen[0];
        result.y += webViewLocationOnScreen[1];

        return result;
    }

    private void moveSelectionHandle(float x, float y) {
        // Handle moves go through the same swipe and tap handling as a touch release.
        onTouchUp(x, y);
    }

    private void drawOverlay2(Canvas canvas) {
        // Both row positions are updated before the isScrolling check, so they stay current even
        // when no dots are drawn. For a height of 800, dotRowTop is 360 and dotRowBottom is 266.
        dotRowTop = getWebViewHeight() * 18 / 40;
        dotRowBottom = getWebViewHeight() / 3;
        if (!isScrolling)
            return;

        int dotCount = 3;
        // The dots have radius 3 and are spaced 10 px apart (dotCount + 7), inside a strip one
        // twentieth of the width. For a width of 600 the strip is 30 px, giving dots at x = 3, 13,
        // 23, or 597, 587, 577 when counted down from the right edge.
        int dotwidth = getWebViewWidth() / 20;
        int dotColor = Color.rgb(192, 193, 196);
        Paint mLoadingPaint = new Paint();
        mLoadingPaint.setColor(dotColor);
        mLoadingPaint.setStyle(Paint.Style.FILL);
        mLoadingPaint.setStrokeWidth(1);
        mLoadingPaint.setAntiAlias(true);

        if (ReaderUtil.isTabletLandscape(context)) {
            if (pageState2.layoutMode == 3) {
                if (webViewDelegate.isLeftPage(this)) {
                    // In layout mode 3 the vertical offset is the top of the current page in
                    // content coordinates. With htmlUnitHeight 1000, page 3 and pixelScale 1.5,
                    // the dots sit 3000 px down plus the row offset.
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
                // Pages run horizontally here: rightOffset is the start of the current page and
                // leftOffset is its end. With htmlUnitWidth 500, page 2 and scale 2, these are
                // 1000 and 2000.
                int rightOffset = (int) (htmlUnitWidth * (pageState2.page - 1) * pixelScale);
                int leftOffset = (int) ((float) htmlUnitWidth * pageState2.page * pixelScale);
                if (webViewDelegate.isLeftPage(this)) {
                    for (int i = rightOffset + dotCount; i < rightOffset + dotwidth; i += dotCount + 7)
                        canvas.drawCircle(i, dotRowTop, dotCount, mLoadingPaint);
                } else {
                    for (int i = leftOffset - dotCount; i > leftOffset - dotwidth; i -= dotCount + 7)
                        canvas.drawCircle(i, dotRowBottom, dotCount, mLoadingPaint);
                }
            }
        } else {
            if (pageState2.layoutMode == 3) {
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
        webViewDelegate.sendEvent(9, "", isFlag);
    }

    private boolean isInsideView(final View view) {
        // The dragged view is also passed as the drag info. The method always reports the long
        // click as handled.
        dragController.startDragView(view, dragLayer, view, DragController.MODE_KEEP);
        return true;
    }

    private void onTouchDown(float x, float y) {

        // Touch-down is ignored while a gesture is active or cancelled.
        if (gestureState.active || gestureState.cancelled)
            return;

        sendStateEventFour();

        if (!hidden)
            onDoubleTapAt(x, y);
    }

    private void onTouchUp(float x, float y) {

        int viewMode = webViewDelegate.getViewMode();
        if (!hidden && gestureState.active) {
            int direction = gestureState.getSwipeDirection();
            // The view mode is treated as paged unless it is 4, or it is 2 or 3 without
            // singlePage. In that case vertical swipes (4 and 5) send a chapter event or event 7.
            if (viewMode != 4 && (viewMode != 2 || ReaderMode.singlePage)
                    && (viewMode != 3 || ReaderMode.singlePage)) {
                if (direction == 4) {
                    // With the player enabled, a swipe acts only when night mode and the session's
                    // reader info are both enabled. Otherwise it is ignored; the same rule repeats
                    // for each direction below.
                    if (!AppConfig2.syncEnabled) {
                        sendChapterEvent();
                    } else if (AppConfig2.syncEnabled
                            && ReaderState.isNightMode
                            && ReaderSession.getReaderInfo().info.enabled) {
                        sendChapterEvent();
                    }
                } else if (direction == 5) {
                    if (!AppConfig2.syncEnabled) {
                        webViewDelegate.sendEvent(7, "", false);
                    } else if (AppConfig2.syncEnabled
                            && ReaderState.isNightMode
                            && ReaderSession.getReaderInfo().info.enabled) {
                        webViewDelegate.sendEvent(7, "", false);
                        flushPendingHighlights();
                        if (SyncRegistry.accountSyncer != null)
                            notifyMediaPlayback(false);
                    }
                }
            } else if (viewMode == 4 && pageState2.layoutMode != 3) {
                if (pageState2.layoutMode == 3) {
                    if (direction == 3) {
                        if (savedScrollX >= lastPageX)
                            webViewDelegate.goToPreviousPage(false);
                    } else if (direction == 2) {
                        if (savedScrollX == 0)
                            webViewDelegate.goToNextPage(false);
                    }
                } else {
                    // The edge zone is one thirtieth of the view height, for example 30 px on a
                    // 900 px view. Scrolling within it counts as being at the top or the bottom.
                    int areaRange = getWebViewHeight() / 30;
                    if (direction == 4) {
                        if (savedScrollY < areaRange)
                            webViewDelegate.goToPreviousPage(false);
                    } else if (direction == 5) {
                        // This is the largest possible scrollY: scaled content height minus view
                        // height. The next page is requested once savedScrollY comes within
                        // areaRange of it.
                        int thirtyScroll = (int) (getContentHeight() * getScale())
                                - getHeight();
                        if (savedScrollY >= (thirtyScroll - areaRange)) {
                            webViewDelegate.goToNextPage(false);
                        }
                    } else if (direction == 2) {
                        if (!AppConfig2.syncEnabled) {
                            webViewDelegate.sendEvent(7, "", false);
                        } else if (AppConfig2.syncEnabled && ReaderState.isNightMode
                                && ReaderSession.getReaderInfo().info.enabled) {
                            webViewDelegate.sendEvent(7, "", false);
                            flushPendingHighlights();
                            if (SyncRegistry.accountSyncer != null)
                                notifyMediaPlayback(false);
                        }
                    } else if (direction == 3) {
                        if (!AppConfig2.syncEnabled) {
                            sendChapterEvent();
                        } else if (AppConfig2.syncEnabled&&ReaderState.isNightMode&&ReaderSession.getReaderInfo().info.enabled) {
                            sendChapterEvent();
                        }
                    }
                }
            } else {
                // taps on the left margin are ignored, depending on the spine index and layout mode
                if (currentSpineIndex >= 10) {
                    if (pageState2.layoutMode == 3
                            || pageState2.layoutMode == 2) {
                        // From spine index 20 upward, left-margin taps are dropped only in layout
                        // modes 2 and 3. Between 10 and 19, they are dropped only in the other
                        // modes.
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
                if (direction == 2) {
                    // Horizontal swipes are turned into synthetic taps as "x:y" strings. Direction
                    // 2 taps at x = 2, and direction 3 at htmlUnitWidth - 2, both keeping the
                    // touch's y.
                    handleTapZone("2:" + (int) y, 1, false);
                } else if (direction == 3) {
                    handleTapZone((htmlUnitWidth - 2) + ":" + (int) y, 1, false);
                } else if (direction == 4) {
                    if (!AppConfig2.syncEnabled) {
                        sendChapterEvent();
                    } else if (AppConfig2.syncEnabled
                            && ReaderState.isNightMode
                            && ReaderSession.getReaderInfo().info.enabled) {
                        sendChapterEvent();
                    }
                } else if (direction == 5) {
                    if (!AppConfig2.syncEnabled) {
                        webViewDelegate.sendEvent(7, "", false);
                    } else if (AppConfig2.syncEnabled&&ReaderState.isNightMode&&ReaderSession.getReaderInfo().info.enabled) {
                        webViewDelegate.sendEvent(7, "", false);
                        flushPendingHighlights();
                        if (SyncRegistry.accountSyncer != null)
                            notifyMediaPlayback(false);
                    }
                }
            }
        } else
        {
            // A cancelled gesture suppresses the plain tap as well.
            if (gestureState.cancelled)
                return;
            handleTap(x, y);
        }
    }

    final void getSmilInfo() {

        // Clearing first means the list holds only the clips of the current spine item.
        // pendingHighlights must already be assigned.
        pendingHighlights.clear();
        SmilDao smilDao = new SmilDao(context);
        smilDao.loadSpineClips(pendingHighlights, pageState2.bookId, pageState2.opfPath, pageState2.baseDir, pageState2.spineIndex, bookDir, pageList);

        for (int i = 0; i < pendingHighlights.size(); i++) {
            // Clips with an empty label get a label built from a fixed prefix and their mediaId,
            // so every clip ends up with a non-empty label.
            if (((MediaFragment) pendingHighlights.get(i)).label.equals(""))
                ((MediaFragment) pendingHighlights.get(i)).label = "CALROVIO EMBEDDED MEDIA:"
                        + ((MediaFragment) pendingHighlights.get(i)).mediaId;
        }

        collectSmilFragments();
    }


    final void getWebviewBitmap() {

        if (!ReaderMode.captureEnabled) {

            if (PreferenceStore.getPageConfig(context) != 4) {
                // The WebView draws into a 10x10 scratch bitmap that is recycled right away.
                // Nothing from it is kept, and only invalidate() schedules a redraw.
                Bitmap bufferBitmap = Bitmap.createBitmap(10, 10,
                        Bitmap.Config.ARGB_4444);
                Canvas bufferCanvas = new Canvas(bufferBitmap);
                webView.draw(bufferCanvas);
                bufferBitmap.recycle();
                invalidate();
            }

        } else {
            if (hasMediaOverlay && ReaderFlags.capturing == false) {
                if (PreferenceStore.getPageConfig(context) == 4 && pageState2.layoutMode != 3) {
                    if (pageState2.layoutMode != 3) {

                        // Capture is limited to 15 screen heights. For a height of 800, content
                        // taller than 12000 px is not captured, and the method returns without
                        // touching snapshotBitmap or calling invalidate().
                        int MAX_SCROLL_HIGHT = getWebViewHeight() * 15;
                        int browserHeight = (int) (webView
                                .getContentHeight() * webView.getScale());

                        // A zero or negative size would make Bitmap.createBitmap throw, so the
                        // method returns first.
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
                                        // ARGB_4444 uses 2 bytes per pixel, so a 600 x 12000
                                        // snapshot takes about 14.4 MB. That is why the memory
                                        // check comes first.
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
                    // Memos are hidden only when a snapshot was actually produced.
                    if (snapshotBitmap != null) {
                        highlightManager.hideMemos();
                    }
                }
                invalidate();
            }
        }
    }

    private int penLayerWindowX(int z) {
        // Returns the bookmarkList index whose id matches this layer's highlightText, or -1.
        return findHighlightIndexByKey(((PenLayer) highlightManager.layers.get(z)).highlightText);
    }

    private void applyHighlightPosition(int windowId) {

        // Null paths become empty so the replace calls below cannot throw. The literal text
        // "undefined" is then stripped from both paths.
        if (currentPageInfo.startPath == null)
            currentPageInfo.startPath = "";
        if (currentPageInfo.endPath == null)
            currentPageInfo.endPath = "";

        // Check Start Path and Start Offset
        String startPath = currentPageInfo.startPath.replace("undefined", "");
        int startOffset = currentPageInfo.startOffset;

        // Check End Path and End Offset
        String endPath = currentPageInfo.endPath.replace("undefined", "");
        int endOffset = currentPageInfo.endOffset;

        // Check EPUBCFI
        String epubCfi = currentPageInfo.key;

        // Check layout mode
        int mode = pageState2.layoutMode;

        // A startOffset of -2 keeps the layout mode unchanged. Otherwise, under page config 4,
        // modes 1 and 2 are passed to the lookup as mode 3.
        if (startOffset != -2 && PreferenceStore.getPageConfig(context) == 4 && pageState2.layoutMode != 3) {
            if (mode == 1 || mode == 2) {
                mode = 3;
            } else if (mode == 3) {
                mode = 1;
            }
        }
        // No position lookup is made while input is disabled.
        if (!inputDisabled)
            jniCalrovioFindHighlightRealPosition(webView, windowId,
                    htmlUnitWidth, htmlUnitHeight, mode, startPath,
                    startOffset, endPath, endOffset, 0, epubCfi);
    }

    final void loadSpine(String str) {

        mediaManager.loadMedia(str, getWidth(), getHeight(), getSpineOpfDir(), pageState2.spineIndex, pageState2.page, pageState2.layoutMode, pageState2.mediaTitle, pageState2.mediaSource, pageState2.mediaType, getSpineTotalPage());

        // The current page is re-applied only when the book has a media overlay.
        if (hasMediaOverlay)
            setCurrentPage(pageState2.page);
    }

    final void loadPageInfo(String content) {
        RecordList pageinfo = new RecordList(content);
        // The page info rows are read in fixed order: title, level, href, index. flag becomes "Y"
        // only for a non-empty title and otherwise keeps its earlier value.
        layoutState.title = pageinfo.getRow(0).getString();
        layoutState.level = pageinfo.getRow(1).getInt(0);
        layoutState.href = pageinfo.getRow(2).getString();
        layoutState.index = pageinfo.getRow(3).getInt(0);

        if (!layoutState.title.equals(""))
            layoutState.flag = "Y";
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

    private int findHighlightIndexByKey(String key) {
        // Linear search by id; the first match wins, and -1 means absent.
        int length = bookmarkList.size();
        for (int i = 0; i < length; i++) {
            if (((AnnotationRecord) bookmarkList.get(i)).getId().equals(key))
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
        // The first layer with a matching highlightText wins, and -1 means none matched.
        int color = highlightManager.layers.size();
        for (int i = 0; i < color; i++) {
            if (((PenLayer) highlightManager.layers.get(i)).highlightText.equals(key))
                return i;
        }
        return -1;
    }

    private void drawPenMarkers(Canvas canvas) {

        int x;
        int y;
        int layerCount = highlightManager.layers.size();
        for (int i = 0; i < layerCount; i++) {
            PenLayer penLayer = (PenLayer) highlightManager.layers.get(i);
            // Only layers in draw mode 1 that have at least one rect get a marker. The first rect
            // decides where it goes.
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

            if (PreferenceStore.getPageConfig(context) == 4 && pageState2.layoutMode != 3) {
                if (pageState2.layoutMode == 3) {
                    y = 0;
                    x = 0;
                } else {
                    int scrollY = webView.getScrollY();
                    int captureBitmapBottomLine = scrollY + getWebViewHeight();
                    // In continuous scroll, markers whose first rect lies outside the visible band
                    // from scrollY to scrollY + height are skipped.
                    if (bottom < scrollY || captureBitmapBottomLine < top) {
                        continue;
                    }

                    x = (getWebViewWidth() - markerBitmap.getWidth()) + 0;
                    y = top - (markerBitmap.getHeight());
                    if (y < 0)
                        y = 0;
                }
            } else {
                if (pageState2.layoutMode == 3) {
                    // In layout mode 3 the marker sits at the top of the current page and is
                    // pulled left so its full width stays inside the view.
                    y = (int) ((pageState2.page - 1) * htmlUnitHeight * pixelScale);
                    x = right;
                    if (x > (getWebViewWidth() - markerBitmap.getWidth()))
                        x = getWebViewWidth() - markerBitmap.getWidth();
                } else {
                    // Otherwise the marker is aligned to the right edge of the current page
                    // column. With page 2, htmlUnitWidth 500 and scale 2, x is 2000 minus the
                    // marker width.
                    x = (int) (pageState2.page * htmlUnitWidth * pixelScale) - markerBitmap.getWidth();
                    y = top - markerBitmap.getHeight();
                    if (y < 0)
                        y = 0;
                }
            }
            canvas.drawBitmap(markerBitmap, x, y, null);
            // pageRect keeps the drawn marker bounds so later touches can be matched to this
            // layer.
            penLayer.pageRect.set(x, y, markerBitmap.getWidth() + x,
                    markerBitmap.getHeight() + y);
        }

    }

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
}
