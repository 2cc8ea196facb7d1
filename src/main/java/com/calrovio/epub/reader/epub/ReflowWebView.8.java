package com.calrovio.epub.reader.epub;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.util.FloatMath;
import android.view.View;
import android.widget.FrameLayout;
import com.calrovio.epub.lib.settings.SyncBookmark;
import com.calrovio.epub.lib.settings.SyncHighlight;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.database.BookStore2;
import com.calrovio.epub.reader.database.NoteStore;
import com.calrovio.epub.reader.highlight.ActionCallback;
import com.calrovio.epub.reader.highlight.DismissCallback;
import com.calrovio.epub.reader.highlight.DragListener;
import com.calrovio.epub.reader.highlight.MenuDismissListener;
import com.calrovio.epub.reader.media.ReflowMediaLayer;
import com.calrovio.epub.reader.model.AnnotationEvent;
import com.calrovio.epub.reader.model.AnnotationRecord;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.BookmarkItem;
import com.calrovio.epub.reader.model.SpineItem;
import com.calrovio.epub.reader.opf.RecordList;
import com.calrovio.epub.reader.util.Alerts;
import com.calrovio.epub.reader.util.AnnotationCodec;
import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.reader.util.ReaderUtil;
import java.util.ArrayList;
import java.util.Iterator;

public final class ReflowWebView extends ReflowWebViewBase implements View.OnLongClickListener, View.OnTouchListener, DragListener, ActionCallback, DismissCallback, MenuDismissListener {

    public int highlightColor;
    public float pixelScale;
    public Bitmap snapshotBitmap;
    public com.calrovio.epub.reader.highlight.PenMenu highlightHandler2;
    public com.calrovio.epub.reader.highlight.HighlightManager highlightManager = null;

    /**
     * A media layer manager of this view.
     */
    public com.calrovio.epub.reader.media.MediaLayerManager mediaManager;

    private Handler pageHandler2;
    public final Handler uiHandler;
    public ArrayList annotationItems = new ArrayList<>();
    public ArrayList bookmarkList = new ArrayList<>();
    private BookStore2 annotationEditor = null;
    AnnotationRecord currentPageInfo = null;
    public ArrayList pageList = new ArrayList<>();
    /**
     * Note Database access object.
     */
    NoteStore bookmarkStore = null;
    public int cssIndex;
    boolean endHandleActive;
    private ArrayList highlightList = new ArrayList<>();
    RectF highlightBounds;
    public boolean inputDisabled = false;
    private String lastSelectionText = "";
    int lastHighlightId;
    public boolean pageTurnPending;
    public int displayMode;
    public AnnotationRecord copiedAnnotation = new AnnotationRecord();
    public boolean firstLoadPending;
    public boolean interactive = true;
    public ArrayList pendingHighlights;
    public BookInfo pageState2 = new BookInfo();
    public boolean needsRedraw;
    private int savedMemoIndex;
    boolean isMemoPending;
    private String savedMemoText;
    boolean hasMediaOverlay;
    String smilParMapping;


    /**
     * Deletes the annotation from the layers and the note store, notifies the controller, and
     * optionally shows targetId again. The record is read from bookmarkList before deletion
     * because the sync step below needs its range and text.
     */
    public void removeAnnotation(String targetId, boolean refresh) {
        int index = findHighlightIndexByKey(targetId);
        AnnotationRecord record = null;
        // The index comes from findHighlightIndexByKey but is used against bookmarkList. A result
        // of -1 leaves record null and skips the sync step.
        if (index != -1) {
            record = (AnnotationRecord) bookmarkList.get(index);
        }

        highlightManager.removeLayerById(targetId);
        bookmarkStore.deleteBook(targetId);
        readerController.notifyRemoved(targetId);
        postInvalidate();
        if (refresh) {
            readerController.notifyShown(webView, targetId);
        }

        if (AppConfig2.syncEnabled && com.calrovio.epub.lib.state.ReaderState.isNightMode
                && com.calrovio.epub.lib.state.SyncRegistry.syncTarget != null && record != null) {
            // Kind 0 is synced as a bookmark with highlightKind. Kind 1 is synced as a highlight
            // that carries memoText. Other kinds are not synced.
            if (record.kind == 0) {
                String metadataReference = AnnotationCodec.formatAnnotationRecord(
                        AnnotationCodec.highlightKind,
                        pageState2.spineIndex,
                        record.startPath,
                        record.startOffset,
                        record.endPath,
                        record.endOffset,
                        record.referenceSuffix
                );
                SyncBookmark note = new SyncBookmark(metadataReference, record.createdTime, record.styleIndex,
                        record.highlightData, record.selectedText);
                com.calrovio.epub.lib.state.SyncRegistry.syncTarget.saveBookmark(note);
            } else if (record.kind == 1) {
                String metadataReference = AnnotationCodec.formatAnnotationRecord(
                        AnnotationCodec.underlineKind,
                        pageState2.spineIndex,
                        record.startPath,
                        record.startOffset,
                        record.endPath,
                        record.endOffset,
                        record.referenceSuffix
                );
                SyncHighlight highlight = new SyncHighlight(metadataReference, record.createdTime, record.styleIndex,
                        record.highlightData, record.selectedText, record.memoText);
                com.calrovio.epub.lib.state.SyncRegistry.syncTarget.saveHighlight(highlight);
            }
        }

    }

    /**
     * Walks from the end so that removing an entry does not shift the indices still to be visited.
     * Items with a count of 0 are dropped. If nothing remains and hideOnEmpty is set, media state
     * false is sent.
     */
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
    public boolean addHighlight(AnnotationEvent info) {
        // A range of "-1" looks the item up by position using the HTML unit size. Any other range
        // looks it up on the page using the view size. The item returned is dereferenced without a
        // null check.
        BookmarkItem item = null;
        if (info.range.equals("-1")) {
            item = highlightManager.findItemAtPosition(info.position, htmlUnitWidth,
                    htmlUnitHeight, pageState2.writingMode, pageState2.spinePage, info.option);
        } else {
            item = highlightManager.findItemOnPage(info.position, info.area,
                    getWebViewWidth(), getWebViewHeight(), pageState2.spinePage,
                    pageState2.writingMode, info.option);
        }
        if (item.valid) {
            // When syncing, the sync info, data and text are carried over from the stored item
            // with the same id, so the newly located item does not lose them.
            if (AppConfig2.syncEnabled && com.calrovio.epub.lib.state.ReaderState.isNightMode && com.calrovio.epub.lib.state.SyncRegistry.syncTarget != null) {
                BookmarkItem existItem = findHighlightById(item.id);
                if (existItem != null) {
                    item.syncInfo = existItem.syncInfo;
                    item.highlightData = existItem.highlightData;
                    item.selectedText = existItem.selectedText;
                }
            }

            this.annotationItems.add(item);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the scroll offset, in pixels, for moving from page leftPosition to page topPosition.
     * Both are 1-based spine pages. The result is negative when moving forward (left < top),
     * positive when moving back, and 0 when they are equal. For example, htmlUnitWidth 400,
     * leftPosition 2, topPosition 5 and pixelScale 1.5 give 400 * 3 * -1 * 1.5 = -1800.
     */
    public int computeScrollDelta(int leftPosition, int topPosition, String navCommand, boolean forwardMove,
                                        int imagePageInfo) {

        int offset = 0;

        // A backward move with a non-empty navCommand does not scroll. It takes topPosition as the
        // page, stores navCommand as the start path and positions to it. An empty navCommand falls
        // through and is treated as a forward move.
        if (forwardMove == false) {
            if (navCommand.equals("") == false) {

                pageState2.spinePage = topPosition;

                currentPageInfo = new AnnotationRecord();
                currentPageInfo.startPath = navCommand;
                applyHighlightPosition(0);

                return offset;
            } else {
                forwardMove = true;
            }
        }

        if (forwardMove == true) {
            pageState2.spinePage = leftPosition;
        }

        if (leftPosition == topPosition) {
            if (imagePageInfo == 0) {
                if (currentPageInfo != null && currentPageInfo.kind == 2) {
                    uiHandler.sendEmptyMessage(305);
                }
                if (displayMode == 7) {
                    uiHandler.sendEmptyMessage(306);
                }

                readerController.showMessage(16, "", false);
            }
        }

        else if (leftPosition < topPosition) {
            // The axis depends on the page config and writing mode. Writing mode 3 always uses the
            // unit height. Any other mode uses the unit width, unless the page config is 4, in
            // which case it uses the unit height.
            if (com.calrovio.epub.reader.database.PreferenceStore.getPageConfig(context) != 4 || pageState2.writingMode == 3) {
                if (pageState2.writingMode == 3) {
                    offset = (int) (htmlUnitHeight * (topPosition - leftPosition) * -1 * pixelScale);
                } else {
                    offset = (int) (htmlUnitWidth * (topPosition - leftPosition) * -1 * pixelScale);
                }
            } else {
                if (pageState2.writingMode == 3) {
                    offset = (int) (htmlUnitWidth * (topPosition - leftPosition) * -1 * pixelScale);
                } else {
                    offset = (int) (htmlUnitHeight * (topPosition - leftPosition) * -1 * pixelScale);
                }
            }
        }

        else if (leftPosition > topPosition) {
            if (com.calrovio.epub.reader.database.PreferenceStore.getPageConfig(context) != 4 || pageState2.writingMode == 3) {
                if (pageState2.writingMode == 3) {
                    offset = (int) (htmlUnitHeight * (leftPosition - topPosition) * pixelScale);
                } else {
                    offset = (int) (htmlUnitWidth * (leftPosition - topPosition) * pixelScale);
                }
            } else {
                if (pageState2.writingMode == 3) {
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
            // Touch coordinates are rounded up before they go to native code. For example, 10.2
            // becomes 11.
            jniCalrovioActionOnClick(this.webView, FloatMath.ceil(touchX), FloatMath.ceil(touchY), this.htmlUnitWidth, this.htmlUnitHeight);
        }
    }

    /*
     * arg번째 spine 항목을 로딩한다.
     */
    public void openSpineItem(int arg) {
        // arg must be a valid pageList index.
        String smil_path = ((SpineItem) pageList.get(arg)).opfDir;
        String smil_par_name = ((SpineItem) pageList.get(arg)).fileName;

        // Media playback and highlight layers from the previous chapter are stopped and cleared
        // before the new one loads.
        this.mediaManager.stopAll();
        this.mediaManager.stopAudio();
        this.highlightManager.clearLayers();

        // The web view stays hidden and firstLoadPending is set until loadChapter finishes the
        // first load.
        this.firstLoadPending = true;

        this.webView.setVisible(false);

        loadChapter(smil_path, smil_par_name, arg);

    }

    public void makeBookmarkRange(int startPos, int endPos) {
        if (this.inputDisabled == false) {
            jniCalrovioMakeBookMarkRange(this.webView, this.htmlUnitWidth, this.htmlUnitHeight, this.pageState2.writingMode, startPos, endPos, 0);
        }
    }


    /**
     * 하이라이트 관련인지 검사하여 ReflowWebView에 전달한다.
     *
     * @param info
     *            AnnotationEvent
     */
    public void handleAnnotationEvent(AnnotationEvent info) {
        // When sync is on, the stored text is cut to maxTextLength if that limit is positive. For
        // example, limit 100 on a 250-character selection keeps the first 100 characters. A limit
        // of 0 or less keeps the full text.
        String metadata = info.selectedText;
        if (AppConfig2.syncEnabled && com.calrovio.epub.lib.state.ReaderState.isNightMode) {
            int memoMaxSize = com.calrovio.epub.lib.state.ReaderSession.getReaderInfo().readerInfo.maxTextLength;
            if (memoMaxSize > 0 && memoMaxSize < metadata.length()) {
                metadata = metadata.substring(0, memoMaxSize);
            }
        }

        // Type 11 only collects an existing highlight into annotationItems. Every other type
        // creates a new layer.
        if (info.type == 11) {
            if (this.addHighlight(info)) {

                sendPositionEvent();
            }
        } else {
            sendPageMessage(0);

            String createTime = ReaderUtil.currentTimestampUtc();
            int image_page = info.kind;
            boolean wasRecreated = false;
            // wasRecreated is true exactly when there is no snapshot bitmap yet.
            if (snapshotBitmap == null) {
                wasRecreated = true;
            }
            // A memo held while the end handle was active keeps its saved style index.
            if (this.isMemoPending == true && this.endHandleActive == true) {
                info.styleIndex = this.savedMemoIndex;

            }
            this.lastHighlightId = this.highlightManager.addLayer(info.position, this.pageState2, this.getWebViewWidth(),
                    this.getWebViewHeight(), info.mode, createTime, info.style, image_page, this.htmlUnitWidth, this.htmlUnitHeight,
                    this.webView.getScale(), this.getSpineTotalPage(), info.styleIndex, wasRecreated);

            // Only mode 0 persists a record and syncs it. Kind 1 also carries the memo text,
            // restored from savedMemoText when a memo was pending.
            if (info.mode == 0) {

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

                // The distance page and label come from the spine item at pageState2.spineIndex,
                // so that index must be valid in pageList.
                String highlightDataStr = bookmarkStore.buildQuery(this.pageState2, metadata, image_page, userMode,
                        info.range, createTime, ((SpineItem) pageList.get(pageState2.spineIndex)).distancePage,
                        ((SpineItem) pageList.get(pageState2.spineIndex)).label, info.styleIndex, info.referenceSuffix);

                currentRecord.bookId = this.pageState2.bookId;
                currentRecord.bookName = this.pageState2.bookName;
                currentRecord.bookPath = this.pageState2.bookPath;
                currentRecord.spineIndex = this.pageState2.spineIndex;
                currentRecord.createdTime = createTime;
                currentRecord.styleIndex = info.styleIndex;
                currentRecord.selectedText = metadata;
                currentRecord.kind = image_page;
                currentRecord.highlightData = highlightDataStr;
                currentRecord.referenceSuffix = info.referenceSuffix;
                this.bookmarkList.add(currentRecord);

                if (AppConfig2.syncEnabled && com.calrovio.epub.lib.state.ReaderState.isNightMode && com.calrovio.epub.lib.state.SyncRegistry.syncTarget != null) {


                    // The range must hold at least four entries in this order: start path, start
                    // offset, end path, end offset. Offsets that are not numbers read as 0.
                    RecordList recordList = new RecordList(info.range);
                    String j = recordList.get(0).getString();
                    int k = (int) recordList.get(1).getNumber(0);
                    String l = recordList.get(2).getString();
                    int m = (int) recordList.get(3).getNumber(0);

                    if (image_page == 0) {

                        String metadataReference = AnnotationCodec.formatAnnotationRecord(
                                AnnotationCodec.highlightKind,
                                pageState2.spineIndex,
                                j,
                                k,
                                l,
                                m,
                                info.referenceSuffix
                        );
                        SyncBookmark note = new SyncBookmark(metadataReference,
                                createTime,
                                info.styleIndex,
                                highlightDataStr,
                                metadata);
                        com.calrovio.epub.lib.state.SyncRegistry.syncTarget.updateBookmark(note);
                    } else if (image_page == 1) {
                        String metadataReference = AnnotationCodec.formatAnnotationRecord(
                                AnnotationCodec.underlineKind,
                                pageState2.spineIndex,
                                j,
                                k,
                                l,
                                m,
                                info.referenceSuffix
                        );
                        SyncHighlight highlight = new SyncHighlight(metadataReference,
                                createTime,
                                info.styleIndex,
                                highlightDataStr,
                                metadata,
                                lastSelectionText);
                        com.calrovio.epub.lib.state.SyncRegistry.syncTarget.updateHighlight(highlight);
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
        // pageState2 and displayMode are set before loadSpineCore, which receives the caller's
        // pageinfo. openSpineItem is skipped when pageList is empty because it indexes pageList by
        // spineIndex.
        this.pageState2 = ReaderUtil.cloneBookInfo(pageinfo);
        this.displayMode = displayMode;

        loadSpineCore(pageinfo);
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
        // The page is reset to 1, and the target position is taken from currentPageInfo after the
        // load.
        this.pageState2.spinePage = 1;
        this.currentPageInfo = annotation;
        loadSpineCore(pageinfo);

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
        this.pageState2.spinePage = 1;
        this.currentPageInfo = new AnnotationRecord();
        this.currentPageInfo = this.annotationEditor.loadBookNote(this.pageState2, key);

        loadSpineCore(pageinfo);

        if (this.pageList.size() > 0) {
            openSpineItem(this.pageState2.spineIndex);
        }
    }

    public void controlMediaLayer(String mediaId, int action) {
        for (int i = 0; i < mediaManager.layers.size(); i++) {
            if (((ReflowMediaLayer) mediaManager.layers.get(i)).source.mediaId.equals(mediaId)) {
                // Action 0 plays in SMIL mode, 1 pauses and leaves SMIL mode, 2 stops, and 3 calls
                // startPlayback(true). Only the first layer with a matching mediaId is affected.
                // Other action values do nothing.
                if (action == 0) {
                    ((ReflowMediaLayer) mediaManager.layers.get(i)).set_smil_mode(true);
                    ((ReflowMediaLayer) mediaManager.layers.get(i)).startPlayback(false);
                } else if (action == 1) {
                    ((ReflowMediaLayer) mediaManager.layers.get(i)).pause();
                    ((ReflowMediaLayer) mediaManager.layers.get(i)).set_smil_mode(false);
                } else if (action == 2) {
                    ((ReflowMediaLayer) mediaManager.layers.get(i)).stop();
                } else if (action == 3) {
                    ((ReflowMediaLayer) mediaManager.layers.get(i)).startPlayback(true);
                }
                break;
            }
        }

    }

    public boolean beginLongPress(boolean showMenuOnly) {

        // Annotations are refused until MathML is optimized. The pen menu is dismissed and false
        // is returned.
        if (this.mathMlNotOptimized) {
            Alerts.showToast(context,
                    R.string.msg_highlight_memo_bookmark_can_use_after_mathml_optimization);
            this.highlightHandler2.dismiss();

            return false;
        }

        // showMenuOnly skips the native selection step. With input disabled and showMenuOnly
        // false, this returns false without sending the page message.
        if (showMenuOnly == false) {
            if (this.inputDisabled == false) {
                jniCalrovioLongPressMove(this.webView, this.highlightBounds.left, this.highlightBounds.top,
                        this.highlightBounds.right, this.highlightBounds.bottom, 1, 0, this.pageState2.writingMode, 1,
                        this.highlightColor, this.htmlUnitWidth, 0);
            } else {
                return false;
            }
        }

        sendPageMessage(1);
        return true;
    }

    /**
     * Scrolls by addYOffset pixels. The same delta is added to both X and Y, and only the axis
     * chosen by the page config and writing mode is used. Nothing happens when the chapter has 0
     * pages.
     */
    public void scrollByDelta(int addYOffset) {
        int chapter_total_pg = getSpineTotalPage();
        if (chapter_total_pg == 0)
            return;

        int scrollX = this.webView.getScrollX();
        int scrollY = this.webView.getScrollY();
        // The last page starts one page short of the full chapter length. For example,
        // htmlUnitHeight 800, 5 pages and pixelScale 2 give maxY = 800 * 4 * 2 = 6400.
        int maxX = (int) (this.htmlUnitWidth * (chapter_total_pg - 1) * this.pixelScale);
        int maxY = (int) (this.htmlUnitHeight * (chapter_total_pg - 1) * this.pixelScale);

        int curX = scrollX + addYOffset;
        int curY = scrollY + addYOffset;

        // Page config 4 with a writing mode other than 3 scrolls vertically. There the stop point
        // is the document end, not only maxY.
        if (com.calrovio.epub.reader.database.PreferenceStore.getPageConfig(context) == 4 && pageState2.writingMode != 3) {

            if (this.pageState2.writingMode == 3) {
                // spinePage is updated only when the scroll is clamped at either end. Positions in
                // between leave it unchanged.
                if (curX < 0) {
                    this.pageState2.spinePage = 1;
                    this.webView.scrollTo(0, 0);
                } else if (curX > maxX) {
                    this.pageState2.spinePage = chapter_total_pg;
                    this.webView.scrollTo(maxX, 0);
                } else {
                    this.webView.scrollTo(curX, 0);
                }
            } else {
                if (curY < 0) {
                    this.pageState2.spinePage = 1;
                    this.webView.scrollTo(0, 0);
                } else if (curY > maxY) {
                    if (maxY < 0) {
                        maxY = 0;
                    }
                    this.pageState2.spinePage = chapter_total_pg;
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
            if (this.pageState2.writingMode == 3) {
                if (curY < 0) {
                    this.pageState2.spinePage = 1;
                    this.webView.scrollTo(0, 0);
                } else if (curY > maxY) {
                    this.pageState2.spinePage = chapter_total_pg;
                    this.webView.scrollTo(0, maxY);
                } else {
                    this.webView.scrollTo(0, curY);
                }
            } else {
                if (curX < 0) {
                    this.pageState2.spinePage = 1;
                    this.webView.scrollTo(0, 0);
                } else if (curX > maxX) {
                    this.pageState2.spinePage = chapter_total_pg;
                    this.webView.scrollTo(maxX, 0);
                } else {
                    this.webView.scrollTo(curX, 0);
                }
            }
        }

        // The snapshot is refreshed after every scroll so it matches the new position.
        this.getWebviewBitmap();

    }

    public void loadSpineWithCurrentAnnotation(BookInfo pageinfo, int displayMode) {
        this.pageState2 = ReaderUtil.cloneBookInfo(pageinfo);
        this.displayMode = displayMode;
        this.pageState2.spinePage = 1;
        this.currentPageInfo = new AnnotationRecord();
        // Only the four range fields of copiedAnnotation are kept; its other fields are not used.
        this.currentPageInfo.startPath = this.copiedAnnotation.startPath;
        this.currentPageInfo.startOffset = this.copiedAnnotation.startOffset;
        this.currentPageInfo.endPath = this.copiedAnnotation.endPath;
        this.currentPageInfo.endOffset = this.copiedAnnotation.endOffset;

        loadSpineCore(pageinfo);

        if (this.pageList.size() > 0) {
            openSpineItem(this.pageState2.spineIndex);
        }
    }

    public void loadSpineAtAnnotationText(BookInfo pageinfo, String bookAnnotation, int displayMode) {
        this.pageState2 = ReaderUtil.cloneBookInfo(pageinfo);
        this.displayMode = displayMode;
        this.pageState2.spinePage = 1;
        this.currentPageInfo = new AnnotationRecord();
        this.currentPageInfo = this.bookmarkStore.find(this.pageState2, bookAnnotation);

        loadSpineCore(pageinfo);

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

    /**
     * Returns the stored highlight whose id equals the argument, or null. The fetched list is
     * cleared only when a match is found.
     */
    public BookmarkItem findHighlightById(String offset) {

        BookmarkItem item = null;
        ArrayList arrList1 = annotationEditor.getBookmarks(this.pageState2);

        int limit = arrList1.size();
        for (int counter = 0; counter < limit; counter++) {
            if (offset.equals(((BookmarkItem) arrList1.get(counter)).id)) {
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
            int nWidth = ((ReflowMediaLayer) mediaManager.layers.get(nIdx)).layerView.getWidth();
            int nHeight = ((ReflowMediaLayer) mediaManager.layers.get(nIdx)).layerView.getHeight();

            // A layer smaller than the screen in either dimension is resized to the full screen
            // size. For example, a 720x400 layer on a 720x1280 screen becomes 720x1280.
            if (nWidth < pointView.x || nHeight < pointView.y) {

                FrameLayout.LayoutParams LP = (FrameLayout.LayoutParams) ((ReflowMediaLayer) mediaManager.layers.get(nIdx)).layerView.getLayoutParams();
                LP.width = pointView.x;
                LP.height = pointView.y;

                ((ReflowMediaLayer) mediaManager.layers.get(nIdx)).layerView.setLayoutParams(LP);

            }
        }
    }

    public void showPageMessage(int top) {
        String message = "";
        int bookTotalPg = 0;

        // The page text is shown only when viewState is 1 and spine items exist. Otherwise an
        // empty message is shown.
        if (this.viewState == 1 && this.pageList.size() != 0) {
            bookTotalPg = ((SpineItem) pageList.get(this.pageState2.spineIndex)).bookTotalPage;

            if (bookTotalPg == 0) {
                if (top == 1) {
                    message = "";
                } else {
                    message = "";
                }
            } else {
                // Both numbers are ints, so they are added before the string is joined. A distance
                // page of 40 and spinePage 3 give "43 / 300".
                message = ((SpineItem) pageList.get(this.pageState2.spineIndex)).distancePage + this.pageState2.spinePage + " / "
                        + bookTotalPg;
            }
            readerController.showMessage(top, message, false);
        } else {
            message = "";
            readerController.showMessage(top, message, false);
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
        // The clip label is the app short name.
        ClipboardManager clipboardmanager = (ClipboardManager) context.getSystemService("clipboard");
        clipboardmanager.setPrimaryClip(ClipData.newPlainText(
                context.getString(R.string.app_short_name), s));
        Alerts.showToast(context,
                R.string.reflowbook_onepage_copy_to_clipboard_msg);
    }

    public void postSizeUpdate() {
        new Handler().post(new SwipeRightGestureTask(this));
    }

    /**
     * updatePage is sent as the message code to pageHandler2.
     */
    public void sendPageMessage(int updatePage) {
        this.pageHandler2.sendEmptyMessage(updatePage);

        if (this.hasMediaOverlay && AppConfig2.syncEnabled
                && com.calrovio.epub.lib.state.ReaderState.isNightMode && com.calrovio.epub.lib.state.SyncRegistry.tocSyncer != null) {
            this.uiHandler.sendEmptyMessage(4001);
        }
    }

    public void beginTextSelection(String selectedText) {
        this.lastSelectionText = selectedText;
        if (this.inputDisabled == false) {
            jniCalrovioLongPressMove(this.webView, this.highlightBounds.left, this.highlightBounds.top,
                    this.highlightBounds.right, this.highlightBounds.bottom, 1, 1, this.pageState2.writingMode, 0,
                    this.highlightColor, this.htmlUnitWidth, 0);
        }
    }

    public int getBookTotalPage() {
        if (this.pageList.size() == 0) {
            return 0;
        } else {
            return ((SpineItem) pageList.get(this.pageState2.spineIndex)).bookTotalPage;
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
        // Returns -1 when viewState is 3.
        if (this.viewState == 3) {
            return -1;
        }
        return this.pageState2.spineIndex;
    }

    public String getSpineOpfDir() {
        if (this.pageList.size() == 0) {
            return "";
        } else {
            // Always taken from the first spine item, whatever spineIndex is.
            return ((SpineItem) this.pageList.get(0)).opfDir;
        }
    }

    public int getSpinePage() {
        if (this.viewState == 3) {
            return -1;
        }
        return this.pageState2.spinePage;
    }

    public int getSpinePageNumber() {
        if (this.pageList.size() == 0) {
            return 0;
        } else {
            // The book-wide page number is the spine's distance page plus the page within the
            // spine.
            return this.getSpineDistancePage() + this.pageState2.spinePage;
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
        // Memos are hidden only when a snapshot is available.
        if (this.snapshotBitmap != null)
            this.highlightManager.hideMemos();
    }

    public void reloadAnnotations() {

        this.highlightList.clear();
        this.highlightManager.clearLayers();
        this.bookmarkList.clear();
        // Lists are cleared first. They are refilled only after MathML is optimized, so before
        // that they stay empty.
        if (this.mathMlNotOptimized == false) {
            this.highlightList = this.annotationEditor.getBookmarks(this.pageState2);
            this.bookmarkList = this.bookmarkStore.listBooks(this.pageState2);
        }
    }

    public void loadCss(int index) {
        if (this.inputDisabled == false) {
            // cssIndex is stored one higher than the index passed to the native call. For example,
            // index 0 is stored as 1.
            this.cssIndex = index + 1;
            jniLoadNewCss(this.webView, index);

        }
    }

    public void applySmilParMapping(String smil_par_name) {
        int mapping = 1;
        // The name is wrapped in colons so that "p1" does not match inside ":p10:". A listed name
        // sends mapping 0; any other name sends 1.
        if (this.smilParMapping.indexOf(":" + smil_par_name + ":") != -1)
            mapping = 0;

        jniSmilParMappingForReflow(this.webView, smil_par_name, mapping);

    }


    public void reloadHighlights2() {

        highlightList.clear();
        annotationItems.clear();

        this.highlightList = this.annotationEditor.getBookmarks(this.pageState2);

        // An empty highlight list sends media state true. Otherwise each item is re-sent as a
        // type-11 event.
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

        postTestMessage(21, 1, "", "esfsdfsdfsdfd", 0, "ABC123", "41,4;29;41,4;30", "{{1,298,302},{435,454}}",
                100, "", "");

        // annotationItems is cleared before highlights are re-sent. Highlights go out as type 11
        // with a BookmarkItem, and bookmark records go out as type 21 with an AnnotationRecord.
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


}
