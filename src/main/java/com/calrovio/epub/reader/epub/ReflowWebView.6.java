package com.calrovio.epub.reader.epub;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.lib.state.ReaderState2;
import com.calrovio.epub.lib.state.SyncRegistry;
import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.highlight.ActionCallback;
import com.calrovio.epub.reader.highlight.DismissCallback;
import com.calrovio.epub.reader.highlight.DragLayer;
import com.calrovio.epub.reader.highlight.DragListener;
import com.calrovio.epub.reader.highlight.HighlightColorListener;
import com.calrovio.epub.reader.highlight.HighlightManager;
import com.calrovio.epub.reader.highlight.HighlightPenMenu;
import com.calrovio.epub.reader.highlight.MenuDismissListener;
import com.calrovio.epub.reader.highlight.PenLayer;
import com.calrovio.epub.reader.highlight.PenMenu;
import com.calrovio.epub.reader.highlight.PositionedLayoutParams;
import com.calrovio.epub.reader.media.MediaLayerManager;
import com.calrovio.epub.reader.media.ReflowMediaLayer;
import com.calrovio.epub.reader.model.AnnotationRecord;
import com.calrovio.epub.reader.model.AnnotationSegment;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.MediaFragment;
import com.calrovio.epub.reader.model.SpineItem;
import com.calrovio.epub.reader.model.SwipeDetector;
import com.calrovio.epub.reader.opf.RecordList;
import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;

public final class ReflowWebView extends ReflowWebViewBase implements View.OnLongClickListener, View.OnTouchListener, DragListener, ActionCallback, DismissCallback, MenuDismissListener
{
    public static int LAYOUT_DOUBLE = 1;

    // ================================================================
    // State and Flags
    // ================================================================

    public boolean inputDisabled = false;
    public boolean dragMode = false;
    public boolean isBusy;
    public boolean pendingSpineChange;
    public boolean isMenuShown = false;
    boolean longPressTriggered;
    boolean secondLongPressTriggered;
    boolean endHandleActive;
    boolean isMemoPending;
    public boolean interactive = true;

    // Selection state
    String selectionHref;
    String selectionFragment;

    // ================================================================
    // Gesture Detection
    // ================================================================

    SwipeDetector gestureState;

    Runnable longPressRunnable;
    Runnable pageSettleRunnable;
    Runnable pendingPageRunnable;

    // ================================================================
    // Drag State
    // ================================================================

    DragLayer dragLayer;
    int dragState;

    private ImageView leftPageImage;
    private ImageView endHandleView;

    // ================================================================
    // User Annotation State
    // ================================================================

    int lastHighlightId = 0;
    String lastHighlightText = "";
    String lastHighlightHref = "";
    AnnotationRecord pendingSelection;

    private String savedMemoText;
    private int savedMemoIndex;
    public boolean isReflowMode;
    public boolean dragMode2;

    int activeHighlightIndex;
    public int currentSpineIndex = -1;
    protected int scrollOffset = 0;
    public HighlightColorListener selectionCallback;
    public float pixelScale;
    public MediaLayerManager mediaManager;
    public BookInfo pageState2 = new BookInfo();
    public HighlightManager highlightManager = null;
    public String currentAnchor;
    private float downTouchX;
    float downTouchY;
    public int highlightColor;
    RectF highlightBounds;
    float touchDownX;
    float touchDownY;
    private float lastTouchX;
    private float lastTouchY;
    int pageCount2;
    String pageText;
    public String bookDir;
    public String bookId;
    public String bookFilePath;
    public String bookFileName;
    public Bitmap pageBitmap;
    // ================================================================
    // UI Components
    // ================================================================

    private Handler refreshHandler;
    public final Handler uiHandler;
    public HighlightPenMenu selectionListener;
    public PenMenu highlightHandler2;
    public ArrayList<AnnotationRecord> bookmarkList = new ArrayList<AnnotationRecord>();
    public AnnotationRecord copiedAnnotation = new AnnotationRecord();
    public ArrayList<MediaFragment> pendingHighlights;
    // ================================================================
    // Public fields
    // ================================================================

    public boolean isReflowMode2 = false;
    public ArrayList<SpineItem> pageList = new ArrayList<SpineItem>();

    /**
     * Builds a fresh record on every call, so no field from an earlier copy survives. The record
     * string must hold four fields in this order: start path, start offset, end path, end offset.
     */
    final void parseCopiedAnnotation(String s)
    {
        copiedAnnotation = new AnnotationRecord();
        RecordList recordList = new RecordList(s);
        copiedAnnotation.startPath = recordList.get(0).getString();
        copiedAnnotation.startOffset = recordList.get(1).getInt(0);
        copiedAnnotation.endPath = recordList.get(2).getString();
        copiedAnnotation.endOffset = recordList.get(3).getInt(0);
    }

    /**
     * Null or empty strings are dropped so the handler never receives message 307 without a
     * payload.
     */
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
        // Writes only once per pending spine change. The flag is cleared before the write, so a
        // repeated call does nothing even if the write below fails.
        if(!contentLoaded || !pendingSpineChange)
            return;

        pendingSpineChange = false;
        File file = new File(resolveContentPath(bookFilePath));
        byte[] buf = null;
        try
        {
            // UTF-8 is always supported on the platform, so the catch is not reached in practice
            // and buf is non-null here.
            buf = s.getBytes("UTF-8");
        }
        catch(UnsupportedEncodingException e)
        {
        }
        // With sync enabled in night mode and a syncer registered, the bytes go to the syncer
        // keyed by book and file name. Otherwise they are written next to the content file using
        // the book's encryption settings.
        if(AppConfig2.syncEnabled && ReaderState.isNightMode && SyncRegistry.progressSyncer != null)
            SyncRegistry.progressSyncer.save(pageState2.bookKey, file.getName(), buf);
        else
            FileUtil.writeFile(file.getParent(), file.getName(), buf, pageState2.encryptionType, pageState2.encryptionKey, pageState2.encryptionIv);
    }

    private String buildScreenshotPath(String s)
    {
        // The path must contain a '.'; otherwise lastIndexOf returns -1 and substring throws. The
        // screenshot folder is the path minus its extension, e.g. "/books/a.epub" gives
        // "/books/a".
        String s2 = s.substring(0, s.lastIndexOf("."));
        File file = new File(s2);
        if(!file.exists())
            file.mkdirs();
        Calendar calendar = Calendar.getInstance();
        // Calendar fields used: YEAR, MONTH (0-based, hence +1), DAY_OF_MONTH, HOUR_OF_DAY,
        // MINUTE, SECOND and MILLISECOND. They are zero-padded to a fixed width so names sort in
        // time order.
        return String.format("%s/%s%04d%02d%02d%02d%02d%02d%03d.png", new Object[] {
                             s2, "gdmm__", Integer.valueOf(calendar.get(1)), Integer.valueOf(calendar.get(2) + 1), Integer.valueOf(calendar.get(5)), Integer.valueOf(calendar.get(11)), Integer.valueOf(calendar.get(12)), Integer.valueOf(calendar.get(13)), Integer.valueOf(calendar.get(14))
                             });
    }

    /**
     * Sets the total page number for the current spine item.
     */
    private void setSpineTotalPageNumber(String s)
    {
        // The page count depends on page size, direction, page config and orientation, so it must
        // be recomputed when any of them changes.
        int i = ReaderUtil.computePageCount(s, htmlUnitWidth, htmlUnitHeight, pageState2.pageDirection, PreferenceStore.getPageConfig(context), DeviceUtils.getOrientationBySize(context));
        // An empty list is skipped. Otherwise spineIndex must be a valid index into pageList.
        if(pageList.size() != 0)
        {
            SpineItem spineItem = (SpineItem)pageList.get(pageState2.spineIndex);
            spineItem.totalPages = i;
            pageList.set(pageState2.spineIndex, spineItem);
        }
    }

    final void handleMediaCommand(String cmd)
    {
        // Any scheduled gesture is cancelled first, so a replay below starts from a clean state.
        gestureState.cancel();

        // A hidden view or an empty command is not a media command. It ends the current gesture
        // and replays any deferred touch at the last recorded position instead.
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
                webViewDelegate.handleEvent(1, currentSpineIndex, -1, null);

            // Pending action 1 replays a handle move and 2 replays a touch-down. With neither
            // pending, the gesture state is rescheduled after 1000.
            if(gestureState.getPendingAction() == 1)
                moveSelectionHandle(lastTouchX, lastTouchY);
            else if(gestureState.getPendingAction() == 2)
                onTouchDown(lastTouchX, lastTouchY);
            else
                gestureState.schedule(1000);
            return;
        }

        // The appended ';' terminates the last field, so "id;action;type;x" parses like
        // "id;action;type;x;". The input still needs at least three ';' separators, or a substring
        // bound becomes -1 and substring throws.
        cmd += ";";
        int semi1 = cmd.indexOf(";");
        int semi2 = cmd.indexOf(";", semi1 + 1);
        int semi3 = cmd.indexOf(";", semi2 + 1);
        int semi4 = cmd.indexOf(";", semi3 + 1);
        String parts1 = cmd.substring(0, semi1);
        String parts2 = cmd.substring(semi1 + 1, semi2);
        String parts3 = cmd.substring(semi2 + 1, semi3);
        String parts4 = cmd.substring(semi3 + 1, semi4);

        // Only the first layer whose element id matches exactly (case-sensitive) is acted on. The
        // action and media type are compared case-insensitively, and an unknown type or action
        // does nothing.
        int count = mediaManager.mediaLayers.size();
        int k = 0;
        do
        {
            if(k >= count)
                break;
            if(((ReflowMediaLayer)mediaManager.mediaLayers.get(k)).mediaItem.elementId.equals(parts1))
            {
                String s6 = parts2.toLowerCase();
                if(parts3.toLowerCase().equals("audio"))
                {
                    if(s6.equals("play"))
                    {
                        ((ReflowMediaLayer)mediaManager.mediaLayers.get(k)).playAudio();
                        break;
                    }
                    if(s6.equals("resume"))
                    {
                        ((ReflowMediaLayer)mediaManager.mediaLayers.get(k)).resumeAudio();
                        break;
                    }
                    if(s6.equals("pause"))
                    {
                        ((ReflowMediaLayer)mediaManager.mediaLayers.get(k)).pauseAudio();
                        break;
                    }
                    if(s6.equals("mute"))
                    {
                        ((ReflowMediaLayer)mediaManager.mediaLayers.get(k)).muteAudio();
                        break;
                    }
                    if(s6.equals("unmute"))
                    {
                        ((ReflowMediaLayer)mediaManager.mediaLayers.get(k)).unmuteAudio();
                        break;
                    }
                    if(s6.equals("show"))
                    {
                        ((ReflowMediaLayer)mediaManager.mediaLayers.get(k)).showAudio();
                        break;
                    }
                    if(s6.equals("hide"))
                    {
                        ((ReflowMediaLayer)mediaManager.mediaLayers.get(k)).hideAudio();
                        break;
                    }
                    break;
                }
                if(!parts3.toLowerCase().equals("video"))
                    break;
                if(s6.equals("play"))
                {
                    ((ReflowMediaLayer)mediaManager.mediaLayers.get(k)).playVideo();
                    break;
                }
                if(s6.equals("resume"))
                {
                    ((ReflowMediaLayer)mediaManager.mediaLayers.get(k)).resumeVideo();
                    break;
                }
                if(s6.equals("pause"))
                {
                    ((ReflowMediaLayer)mediaManager.mediaLayers.get(k)).pauseVideo();
                    break;
                }
                if(s6.equals("mute"))
                {
                    ((ReflowMediaLayer)mediaManager.mediaLayers.get(k)).muteVideo();
                    break;
                }
                if(s6.equals("unmute"))
                {
                    ((ReflowMediaLayer)mediaManager.mediaLayers.get(k)).unmuteVideo();
                    break;
                }
                if(s6.equals("show"))
                {
                    ((ReflowMediaLayer)mediaManager.mediaLayers.get(k)).showVideo();
                    break;
                }
                if(s6.equals("hide"))
                    ((ReflowMediaLayer)mediaManager.mediaLayers.get(k)).hideVideo();
                break;
            }
            k++;
        }
        while(true);
    }

    /**
     * Returns 1 when the tap was consumed by a selection, memo or highlight, and 0 otherwise.
     */
    private int onClick(View view, float tx, float ty)
    {
        int returnValue = 0;
        // While a selection is active, a tap either reopens the highlight's annotation or re-shows
        // the selection menu. It never goes on to hit-test the page.
        if(!hidden && !AppConfig.selectionDisabled && isBusy)
        {
            if(isMemoPending && endHandleActive)
            {
                int hlIndex = findHighlightIndexByKey(((PenLayer)highlightManager.layers.get(activeHighlightIndex)).highlightText);
                if(hlIndex != -1)
                {
                    AnnotationRecord annotation = bookmarkList.get(hlIndex);
                    savedMemoText = annotation.memo;
                    savedMemoIndex = annotation.highlightId;
                    // The memo fields above are already updated when this early return is taken.
                    if(inputDisabled) return 0;
                    jniCalrovioLongPressMove(webView, highlightBounds.left, highlightBounds.top, highlightBounds.right, highlightBounds.bottom, 1, annotation.styleType, pageState2.pageDirection, 1, highlightColor, htmlUnitWidth, 0);
                    showAnnotation(annotation);
                }
            } else
            {
                // The menu is anchored at a 1x1 rect at the touch-down point, in pixels. For
                // example, touchDown (100, 40) at pixelScale 2 gives a rect from (200, 80) to
                // (201, 81).
                Rect anchor = new Rect();
                anchor.left = (int)(touchDownX * pixelScale);
                anchor.top = (int)(touchDownY * pixelScale);
                anchor.right = anchor.left + 1;
                anchor.bottom = anchor.top + 1;
                showSelectionMenu(pendingSelection, anchor, selectionHref, selectionFragment, false);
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

        // Hit tests run in pixel space, so view coordinates are multiplied by pixelScale. Memos
        // are tested before pen highlights, so a memo icon wins where the two overlap.
        int idx = highlightManager.findMemoAt(tx * pixelScale, ty * pixelScale, pageState2, htmlUnitWidth, htmlUnitHeight, pixelScale);

        if(idx != -1)
        {
            int rxbj = penLayerWindowX(idx);
            // The result indexes bookmarkList, and -1 means no record matches.
            if(rxbj != -1)
            {
                AnnotationRecord annotation = bookmarkList.get(rxbj);
                if(AppConfig2.syncEnabled && ReaderState.isNightMode && SyncRegistry.tocSyncerAlt != null)
                {
                    // The location is published in ReaderState2 and the last-highlight fields are
                    // set before the message is sent, so the handler for 4004 reads current
                    // values.
                    ReaderState2.opfDir = annotation.getLocation();
                    ReaderState2.contentPath = annotation.chapterPath;
                    ReaderState2.webView = this;
                    Message msg = uiHandler.obtainMessage(4004);
                    msg.arg1 = findHighlightIndex((int)(tx * pixelScale));
                    msg.arg2 = windowY((int)(ty * pixelScale));
                    lastHighlightId = annotation.highlightId;
                    lastHighlightText = annotation.text;
                    lastHighlightHref = annotation.memo;
                    uiHandler.sendMessage(msg);
                } else
                {
                    openMemo((int)tx, (int)ty, false, annotation.memo, annotation.getLocation());
                }
                return 1;
            }
        }
        idx = highlightManager.findPenLayerAt(tx * pixelScale, ty * pixelScale, pageState2, htmlUnitWidth, htmlUnitHeight, pixelScale);
        if(idx != -1)
        {
            int rxbj2 = penLayerWindowX(idx);
            if(rxbj2 != -1)
            {
                activeHighlightIndex = idx;
                Rect anchor = new Rect();
                anchor.left = (int)(touchDownX * pixelScale);
                anchor.top = (int)(touchDownY * pixelScale);
                anchor.right = anchor.left + 1;
                anchor.bottom = anchor.top + 1;
                // The first rect is encoded as "{{left,right},{top,bottom}};". For example, left
                // 10, right 50, top 20, bottom 40 gives "{{10,50},{20,40}};".
                String startXPath = "{{" + ((AnnotationSegment)((PenLayer)highlightManager.layers.get(idx)).highlightRects.get(0)).left + "," + ((AnnotationSegment)((PenLayer)highlightManager.layers.get(idx)).highlightRects.get(0)).right + "},{" + ((AnnotationSegment)((PenLayer)highlightManager.layers.get(idx)).highlightRects.get(0)).top + "," + ((AnnotationSegment)((PenLayer)highlightManager.layers.get(idx)).highlightRects.get(0)).bottom + "}};";
                AnnotationRecord annotation = bookmarkList.get(rxbj2);
                annotation.selected = true;
                pageText = annotation.text;
                showSelectionMenu(annotation, anchor, startXPath, annotation.text, true);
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
                            int offset = (int)((pageState2.pageNumber - 1) * htmlUnitWidth * pixelScale);
                            touchX1 = touchX2 = touchY1 = touchY2 = 0;
                        } else
                        if(pageState2.pageDirection == 2)
                        {
                            // In this page config the handle points are relative to the web view's
                            // current scroll position, not to a page offset.
                            int x1a = webView.getScrollX();
                            int y1a = webView.getScrollY();
                            // Direction 2 lays text right to left. The selection starts at the
                            // first rect's right edge and ends at the last rect's left edge, both
                            // at the vertical middle of the rect.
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
                        // In vertical layout the handles sit at the horizontal centre: the top of
                        // the first rect and the bottom of the last. Earlier pages are removed
                        // along y.
                        int offset = (int)((pageState2.pageNumber - 1) * htmlUnitHeight * pixelScale);
                        touchX2 = (first.right + first.left) / 2;
                        touchY2 = first.top;
                        touchX1 = (last.right + last.left) / 2;
                        touchY1 = last.bottom;
                        touchY1 -= offset;
                        touchY2 -= offset;
                    } else
                    if(pageState2.pageDirection == 2)
                    {
                        // The offset removes the pages before the current one. For example, page 3
                        // with width 400 at pixelScale 2 gives (3-1)*400*2 = 1600 pixels.
                        int offset = (int)((pageState2.pageNumber - 1) * htmlUnitWidth * pixelScale);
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
                        int offset = (int)((pageState2.pageNumber - 1) * htmlUnitWidth * pixelScale);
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
                    // Coordinates are divided by pixelScale to return to view units. Start
                    // (touchX2/Y2) is passed before end (touchX1/Y1).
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

    public void applyMathMlClassList()
    {
        Object obj = "";
        // Screens of 7 inches diagonal or more use the large-screen class list.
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

    public boolean isDragLayerAttached()
    {
        // The layer counts as attached only while it has a parent view.
        return dragLayer.getParent() != null;
    }

    public void sendRefreshSignal()
    {
        refreshHandler.sendEmptyMessage(0);
    }

    public void refreshHighlightsNow()
    {
        refreshHighlightsIfNeeded();
    }

    public void createSelectionCallback()
    {
        selectionCallback = new HighlightStyleSetter(this);
    }

    public void sendPageRequest()
    {
        sendPageMessage(1);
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
            // In vertical layout the start point sits 3/4 down the start handle image and the end
            // point 1/4 down the end handle image. Both are then made relative to the current
            // scroll.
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
        // Pixel positions are converted to dp and divided by the scale in dp, giving content units
        // independent of zoom and density.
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
        // Non-positive coordinates are raised to 1, so only positive positions remain.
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
        isReflowMode2 = false;
    }

    @Override
    public void onDismissed()
    {
        isMenuShown = false;
    }

    public void reloadAndInvalidate()
    {
        reloadHighlights();
        invalidate();
    }

    public void collectSmilFragmentsForPage()
    {
        int idx = 0;
        String elementIds = "";
        // Only fragments on the current spine item are collected. Each id is terminated by ';',
        // e.g. "p1;p2;" with count 2.
        for(int index = 0; index < pendingHighlights.size(); index++)
        {
            MediaFragment mediaFragment = (MediaFragment)pendingHighlights.get(index);
            if(pageState2.spineIndex == mediaFragment.spineIndex)
            {
                elementIds += mediaFragment.elementId + ";";
                idx++;
            }
        }

        // No native call is made when the current spine item has no fragments.
        if(idx > 0)
            jniSmilGetElementPosArrayForFragmentId(webView, idx, htmlUnitWidth, htmlUnitHeight, pageState2.pageDirection, elementIds);
    }

    public void applyPendingScroll()
    {
        webViewDelegate.applyPendingScroll();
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
        // The lookup uses the last position recorded by onClick, so it reflects the most recent
        // tap that reached the element check.
        if(pendingHighlights.size() > 0 && webViewDelegate.isMediaOverlayActive())
            jniSmilGetClickedElementId(webView, lastTouchX, lastTouchY);
    }

}
