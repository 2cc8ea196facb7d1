package com.calrovio.epub.reader.epub;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrovio.epub.lib.state.ReaderBridge;
import com.calrovio.epub.lib.state.ReaderGlobals;
import com.calrovio.epub.lib.state.ReaderSession;
import com.calrovio.epub.lib.state.ReaderState2;
import com.calrovio.epub.lib.model.PenInfo;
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
import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.config.ReaderFlags;
import com.calrovio.epub.reader.custom.DelayedHandler;
import com.calrovio.epub.reader.epub.setting.SettingKey;
import com.calrovio.epub.reader.font.FontLangType;
import com.calrovio.epub.reader.media.MediaOverlayPlayer;
import com.calrovio.epub.reader.model.AnchorNode;
import com.calrovio.epub.reader.model.AnnotationRecord;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.BookmarkItem;
import com.calrovio.epub.reader.model.EncryptionInfo;
import com.calrovio.epub.reader.model.PendingLoad;
import com.calrovio.epub.reader.model.Reference;
import com.calrovio.epub.reader.model.SearchResult;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.util.Alerts;
import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.ReaderUtil;
import com.calrovio.epub.reader.widget.TtsControlPanel;

import java.io.File;
import java.util.ArrayList;

/**
 * Reflow book reader activity for EPUB content.
 */
public class ReflowBookOnePage extends BaseReaderActivity
    implements View.OnClickListener, PlaybackListener, PageListener,
    EventHandler, MenuControl, NavigationControl, SeekListener,
    PagerListener, ProgressListener, CloseListener,
    ReaderSettingsAccess, BookLoadListener, BookHost, ReaderView {

    private FrameLayout menuLayout;
    int pageMode2;

    boolean delayedHideArmed;
    boolean isLoadingPage2 = false;

    private PendingLoad navigator = null;
    private TextView displayPageNumber = null;
    ImageView bookmarkImage = null;
    private ImageView bookmarkButton = null;
    SearchWebView searchWebView = null;
    PageWebView pageWebView = null;
    ReflowWebView leftWebView = null;
    ReflowWebView centerWebView = null;
    ReflowWebView pageViewThree = null;
    private ReflowWebView frontView = null;
    private ReflowWebView backView = null;

    private MediaOverlayMenu menuPopup = null;
    /**
     * The index of the current page view, in the range 0..2. It starts at 2, and page turns across
     * spines rotate it.
     */
    private int activeWebViewIndex = 2;

    private String chapterTitle = "";
    private String bookmarkDate = "";
    private String highlightText = "";
    private boolean isPendingLoad = false;
    ArrayList bookmarkList = new ArrayList();
    ArrayList historyForward = new ArrayList();
    private ArrayList listenerList = new ArrayList();
    private FootnotePopup overlayPanel = null;

    boolean isLoadingPage = false;
    boolean exitReady = false;
    boolean imageLoaded = false;
    boolean isBookmarkShown = false;
    boolean isOverlayShown = false;
    private boolean firstPageToastShown = false;
    private boolean bookmarkVisible = false;

    boolean autoTurnEnabled = false;
    boolean isTouched = false;
    boolean lastPageAsync = false;
    boolean firstPageAsync = false;
    /**
     * Starts at 0 and grows by one on each onPagesLoaded.
     */
    int loadedSpineCount = 0;

    boolean isDocumentReady = false;

    private ArrayList historyStack = new ArrayList();

    private LinearLayout immersiveBottomMargin = null;
    private LinearLayout bottomBar3 = null;
    private LinearLayout bottomBar4 = null;
    private LinearLayout immersiveRightMargin3 = null;
    private LinearLayout extraBar = null;

    String lastQuery = "";
    private int requestedOrientation = -1;

    private boolean autoScrollEnabled = false;
    private boolean bookmarkMode = false;
    private boolean brightnessLocked = false;

    private int lastPageMarker = 0;

    public final DelayedHandler uiHandler = new ReflowBookMessageHandler(this);
    BroadcastReceiver pageReceiver = new ReflowBookBroadcastReceiver(this);

    private MediaOverlayPlayer mediaController = null;
    private boolean mediaActive = false;
    boolean hasHighlights = false;
    private boolean highlightEnabled = false;
    private boolean pendingMediaResume = false;
    private ArrayList anchorMap = null;
    ArrayList bookmarks = new ArrayList();
    private ArrayList memoItems = new ArrayList();
    private ArrayList highlightItems = new ArrayList();
    private ArrayList noteItems = new ArrayList();
    private ArrayList thumbnailCache = new ArrayList();
    private Object handlerToken = new Object();

    TtsControlPanel dialog2 = null;

    public void sendWebMessage(String message, int delay) {
        // The delay travels in arg1 and the message itself is sent at once. Any waiting is left to
        // the receiving handler.
        Message msg = getCurrentWebView().uiHandler.obtainMessage(99997);
        msg.obj = message;
        msg.arg1 = delay;
        getCurrentWebView().uiHandler.sendMessage(msg);
    }

    @Override
    public void setSeekEnabled(boolean forward) {
        setOrientationLock(forward);
    }

    @Override
    public void onPageReset() {
        Intent intent = new Intent();
        intent.putExtra("intent_memo_popup_result", 4);
        intent.putExtra("intent_pen_pk", ReaderState2.opfDir);
        // This reuses the annotation-popup result path. Request 1010 with result -1 (RESULT_OK)
        // and action 4 removes the annotation whose key is ReaderState2.opfDir. The page message
        // is sent only after that.
        onActivityResult(1010, -1, intent);
        getCurrentWebView().sendPageMessage(1);
    }

    @Override
    public void setProgress(int value) {
        seekToProgress(value);
    }

    @Override
    public void onWebViewReady(ReflowWebView webView) {
        // The same message, 10003, is sent whichever view became ready.
        uiHandler.sendEmptyMessageDelayed(10003, 10L);
    }

    @Override
    boolean isSpineLoaded(String relativePath) {
        int i = 0;
        boolean result = false;
        // The path is normalised to exactly one opf-dir prefix. The resolved path has every
        // occurrence of "<opfDir>/" removed, and then one prefix is put back. For example,
        // "/b/OEBPS/ch1.xhtml" becomes "ch1.xhtml" and then "/b/OEBPS/ch1.xhtml". The result must
        // match EncryptionInfo.path exactly.
        String fullPath = getCurrentWebView().getSpineOpfDir() + "/" + FileUtil.resolveSdcardPath(context, relativePath, getCurrentWebView().getSpineOpfDir()).replace(getCurrentWebView().getSpineOpfDir() + "/", "");

        // A linear scan with the first match winning. An empty historyStack gives false.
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
    public void show2() {
        pauseMedia();
    }

    @Override
    public void selectIndex(int value) {
        applySelectedIndex(value);
    }

    @Override
    void onPagesLoaded(ReflowWebView webView) {
        isDocumentReady = true;
        leftWebView.isHighlightEnabled = true;
        centerWebView.isHighlightEnabled = true;
        pageViewThree.isHighlightEnabled = true;
        // CSS is loaded with the count before the increment, so the first call passes -1, the
        // second 0, and so on.
        leftWebView.loadCss(loadedSpineCount - 1);
        centerWebView.loadCss(loadedSpineCount - 1);
        pageViewThree.loadCss(loadedSpineCount - 1);
        loadedSpineCount++;
        applyLayoutMargins(getPageCount(), immersiveBottomMargin, null,
            bottomBar3, bottomBar4, immersiveRightMargin3,
            extraBar, null);

        if (!brightnessLocked) {
            DeviceUtils.setImmersiveMode(getWindow(), true);
        }
    }

    public void sendMessageToAllViews(String message) {
        // An empty message goes to all three page views. Any other message goes only to the
        // current view.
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

    @Override
    String getLinkTarget(String anchorKey) {
        String result = "";

        if (anchorMap != null) {
            int count = anchorMap.size();
            int i = 0;

            while (i < count) {
                if (((Reference) anchorMap.get(i)).key.equals(anchorKey)) {
                    result = ((Reference) anchorMap.get(i)).target;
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

    @Override
    public void setPage(int index) {
        // Out-of-range indices are ignored silently.
        if (index >= 0 && index < bookmarks.size()) {
            SearchResult item = (SearchResult) bookmarks.get(index);
            Intent intent = new Intent();
            intent.putExtra("intent_now_spine_index", item.spineIndex);
            intent.putExtra("intent_anchornode_id", item.anchorNodeId);
            intent.putExtra("intent_anchoroffset_value", item.anchorOffset);
            intent.putExtra("intent_focusnode_id", item.focusNodeId);
            intent.putExtra("intent_focusoffset_value", item.focusOffset);
            // A hit at page 0 of any spine except the first jumps to page 0 with no offset. Every
            // other hit, including page 0 of spine 0, gets pageOffset added. For example, page 4
            // with offset 2 becomes 6.
            if (item.spineIndex > 0 && item.page == 0) {
                intent.putExtra("intent_now_page", 0);
            } else {
                int offset = item.pageOffset;
                intent.putExtra("intent_now_page", item.page + offset);
            }

            handleIntentResult(intent);
        }
    }

    @Override
    boolean shouldBlockPrev(ReflowWebView webView) {
        return false;
    }

    @Override
    boolean movePreviousPage(boolean touched) {
        boolean moved = false;
        getCurrentWebView().getSpineSize();
        getCurrentWebView().getSpineTotalPage();
        int spineIndex = getCurrentWebView().getSpineIndex();
        int spinePage = getCurrentWebView().getSpinePage();
        // This is the first page of the first spine, so there is nothing to go back to. The toast
        // and the scroll-mode call happen once per arrival. The flag is cleared as soon as a call
        // finds any other position.
        if (spineIndex == 0 && spinePage == 1) {
            if (!firstPageToastShown) {
                Alerts.showToast(context, R.string.msg_page_first);
                firstPageToastShown = true;
                getCurrentWebView().applyScrollMode(1, 0);
            }
        } else {
            firstPageToastShown = false;
            if (spinePage == 1) {
                // Going back across a spine boundary needs frontView to be ready. If it isn't, no
                // page turns: one background load starts and the method returns false.
                // isLoadingPage stops repeated taps from starting a second load while the first is
                // running.
                if (!frontView.isPageReady) {
                    if (!isLoadingPage) {
                        isLoadingPage = true;
                        firstPageAsync = true;
                        if (ReaderFlags.enabled) {
                            autoTurnEnabled = true;
                        }

                        isTouched = touched;
                        refreshPageAsync("");
                        // The thread is a daemon, so it never keeps the JVM alive on its own. It
                        // is started only after the loading flags and isTouched are set.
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

                // This backward cycle (2→1→0→2) is the exact inverse of the forward cycle in
                // moveNextPage. So one back turn followed by one forward turn lands on the same
                // view index.
                getCurrentWebView().reloadAnnotations();
                getCurrentWebView().mediaManager.stop();
                getCurrentWebView().mediaManager.reset();
                flipPage(1, spinePage);
            } else {
                // Within a spine, pageIndex is decremented first and the delta is computed from
                // the new index to the old. For example, going from page 5 to 4 calls
                // computeScrollDelta(4, 5, ...). Message 10001 carries 2 in arg1 and the spine
                // page before the turn in arg2.
                int pageIndex = getCurrentWebView().pageState2.pageIndex;
                getCurrentWebView().displayMode = 1;
                getCurrentWebView().pageState2.pageIndex--;
                int scrollDelta = getCurrentWebView().computeScrollDelta(getCurrentWebView().pageState2.pageIndex, pageIndex, "", true, 0);
                getCurrentWebView().reloadAnnotations();
                getCurrentWebView().scrollByDelta(scrollDelta);
                getCurrentWebView().mediaManager.stop();
                getCurrentWebView().mediaManager.reset();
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
        // -1 always passes this check and resets the font family. Indices at or beyond the pen
        // list size are ignored.
        if (index < ReaderSession.getPageSettings().globals.pens.size()) {
            if (index == -1) {
                resetFontFamily();
            } else {
                showPopup(index, ((PenInfo) ReaderSession.getPageSettings().globals.pens.get(index)).id,
                    ((PenInfo) ReaderSession.getPageSettings().globals.pens.get(index)).name,
                    ((PenInfo) ReaderSession.getPageSettings().globals.pens.get(index)).color,
                    ((PenInfo) ReaderSession.getPageSettings().globals.pens.get(index)).style,
                    ((PenInfo) ReaderSession.getPageSettings().globals.pens.get(index)).size);
            }
        }
    }

    @Override
    boolean shouldBlockNext(ReflowWebView webView) {
        return false;
    }

    @Override
    boolean moveNextPage(boolean touched) {
        boolean moved = false;
        int spineSize = getCurrentWebView().getSpineSize();
        int spineTotalPage = getCurrentWebView().getSpineTotalPage();
        int spineIndex = getCurrentWebView().getSpineIndex();
        int spinePage = getCurrentWebView().getSpinePage();
        // This is the last page of the last spine. The toast and scroll-mode call happen once per
        // arrival, and bookmarkVisible is the once-only flag here. It is cleared whenever a call
        // finds any other position.
        if (spineIndex == spineSize - 1 && spinePage == spineTotalPage) {
            if (!bookmarkVisible) {
                Alerts.showToast(context, R.string.msg_page_last);
                bookmarkVisible = true;
                getCurrentWebView().applyScrollMode(2, 0);
            }

            // Unlike the toast, the media stop runs on every attempt to go past the end, not only
            // the first.
            if (hasHighlights && mediaActive) {
                mediaController.stop(true);
            }
        } else {
            bookmarkVisible = false;
            if (spinePage == spineTotalPage) {
                // Going forward across a spine boundary needs backView to be ready. If it isn't,
                // one background load starts and the method returns false. isLoadingPage guards
                // against a second load, as in movePreviousPage.
                if (!backView.isPageReady) {
                    if (!isLoadingPage) {
                        isLoadingPage = true;
                        lastPageAsync = true;
                        if (ReaderFlags.enabled) {
                            autoTurnEnabled = true;
                        }

                        isTouched = touched;
                        refreshPageAsync("");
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

                // This forward cycle (0→1→2→0) is the inverse of the one in movePreviousPage. Keep
                // the two in step or the three views fall out of order.
                getCurrentWebView().reloadAnnotations();
                getCurrentWebView().mediaManager.stop();
                getCurrentWebView().mediaManager.reset();
                flipPageAt(1, spineIndex, spinePage);
            } else {
                // Within a spine, pageIndex is incremented first. For example, going from page 4
                // to 5 calls computeScrollDelta(5, 4, ...). Message 10002 packs the position into
                // obj as "spineIndex;spinePage", e.g. "3;7", with 2 in arg1.
                int pageIndex = getCurrentWebView().pageState2.pageIndex;
                getCurrentWebView().displayMode = 1;
                getCurrentWebView().pageState2.pageIndex++;
                int scrollDelta = getCurrentWebView().computeScrollDelta(getCurrentWebView().pageState2.pageIndex, pageIndex, "", true, 0);
                getCurrentWebView().reloadAnnotations();
                getCurrentWebView().scrollByDelta(scrollDelta);
                getCurrentWebView().mediaManager.stop();
                getCurrentWebView().mediaManager.reset();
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
    public void onResumeMedia() {
        resumeMedia();
    }

    @Override
    public void setPageMargin(int margin) {
        // Only indices inside fontSizes are accepted. A value equal to the current fontIndex is
        // not reapplied.
        if (margin >= 0 && margin < AppConfig2.fontSizes.length) {
            if (settings.fontIndex != margin) {
                settings.fontIndex = margin;
                applySetting(SettingKey.FONT_SIZE, margin);
            }
        }
    }

    @Override
    void setSpeechEnabled2(boolean enabled) {
        highlightEnabled = enabled;
        setMediaPlaying(highlightEnabled);
    }

    @Override
    public void onSaveMediaState() {
        saveMediaState();
    }

    @Override
    public void setLineSpacing(int spacing) {
        // There is no range check here. The value is stored both globally and in settings before
        // it is applied.
        ReaderGlobals.currentIndex = spacing;
        settings.lineHeight = spacing;
        applySetting(SettingKey.LINE_HEIGHT, spacing);
    }

    @Override
    void scheduleRefresh(boolean execute) {
        // The refresh runs 550 ms later on uiHandler.
        uiHandler.postDelayed(new SpineRefreshTask(this, execute), 550L);
    }

    @Override
    public void refresh2() {
        onPageReset();
    }

    @Override
    public void selectPage(int index) {
        // The record is deleted from storage before it is removed from the list, and the views are
        // then reset. Out-of-range indices do nothing.
        if (index >= 0 && index < memoItems.size()) {
            ReaderBridge.deleteMemo(this.context, (AnnotationRecord) this.memoItems.get(index));
            this.memoItems.remove(index);
            resetWebViews();
        }
    }

    @Override
    public void showControls() {
        // Both search directions mark a load as in progress and clear isPendingLoad before moving.
        isLoadingPage2 = true;
        isPendingLoad = false;
        showPreviousSearch();
    }

    @Override
    public void selectChapter(int index) {
        if (index >= 0 && index < highlightItems.size()) {
            ReaderBridge.deleteHighlight(this.context, (AnnotationRecord) this.highlightItems.get(index));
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
        setPageMode(2);
    }

    @Override
    public Bitmap getPageImage(int index) {
        // Returns null whenever page images are turned off.
        return !AppConfig.pageImageEnabled ? null : ReaderBridge.renderPageBitmap(this.context, index, this.thumbnailCache, settings, 200);
    }

    @Override
    public void onNext() {
        resetPagination();
    }

    @Override
    public void onReady() {
        // A stop is requested only while a search is running.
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
        // The task is tagged with handlerToken and runs after 30 ms.
        uiHandler.postDelayedWithToken(new SpineAdvanceTask(this, index), handlerToken, 30L);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 100:
                if (resultCode == -1 && intent.getBooleanExtra("intent_toc_list_click", false)) {
                    // A TOC jump is not applied immediately in two cases: page config 3 with
                    // orientation value 2, or page config 2 with an orientation that differs from
                    // the saved one. In those cases it is stored in navigator and the method
                    // returns before refreshLayout runs.
                    if (PreferenceStore.getPageConfig(this.context) == 3 && DeviceUtils.getOrientationBySize(this.context) == 2) {
                        this.navigator = new PendingLoad(intent, PreferenceStore.getTocLastButtonClick(this.context));
                        return;
                    }

                    if (PreferenceStore.getPageConfig(this.context) == 2 && settings.orientation != DeviceUtils.getOrientationBySize(this.context)) {
                        this.navigator = new PendingLoad(intent, PreferenceStore.getTocLastButtonClick(this.context));
                        return;
                    }
                }

                // This runs for every request-100 result that was not deferred, including a
                // cancelled one.
                refreshLayout();
                if (resultCode == -1) {
                    if (hasHighlights && mediaActive) {
                        mediaController.stop(false);
                    }

                    int spineIndex = getCurrentWebView().getSpineIndex();
                    boolean jump = intent.getBooleanExtra("intent_toc_list_click", false);
                    if (intent.getIntExtra("intent_deleted_pen_all_count", 0) > 0) {
                        this.resetWebViews();
                    }

                    if (jump) {
                        int lastButton = PreferenceStore.getTocLastButtonClick(this.context);
                        int page = intent.getIntExtra("intent_now_page", 0);
                        // The "page / total" label is updated only when both numbers are positive.
                        // Buttons 6 and 7 blank the label instead.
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
                                // Media was already stopped above when it was active. This flag
                                // marks it to resume after the jump.
                                if (hasHighlights && mediaActive) {
                                    pendingMediaResume = true;
                                }

                                // A spine index of -1 means the target is not a spine item. The
                                // target is opened in EPubViewerPopup under request 300, and its
                                // result comes back through case 300 below.
                                if (intent.getIntExtra("intent_now_spine_index", 0) == -1) {
                                    String src = intent.getStringExtra("intent_src");
                                    String basePath = getCurrentWebView().getSpineOpfDir() + "/" + getCurrentWebView().getSpineSettings().href;
                                    String srcPath = ReaderUtil.resolveRelativePath(src, new File(basePath).getParent() + "/");
                                    File opfFile = new File(srcPath);
                                    String fileURL = Uri.fromFile(new File(srcPath)).toString();
                                    // Drop the fragment part of the link
                                    int hashIndex = src.indexOf('#');
                                    // Only the part before '#' is passed as intent_src_file.
                                    // srcPath and the URL were built earlier from the full src.
                                    if (hashIndex != -1) {
                                        src = src.substring(0, hashIndex);
                                    }

                                    BookInfo tempSettings = ReaderUtil.cloneBookInfo(getCurrentWebView().getSpineSettings());
                                    FontLangType languageType = FontLangType.fromCode(getCurrentWebView().getLanguageInHtml());
                                    // An unrecognised document language falls back to EN. The
                                    // popup's settings get a new languageId only when it differs
                                    // from the detected one.
                                    if (languageType == FontLangType.UNKNOWN) {
                                        languageType = FontLangType.EN;
                                    }

                                    if (languageType != FontLangType.fromCode(tempSettings.languageId)) {
                                        tempSettings.languageId = languageType.code;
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

                                spinePage = getCurrentWebView().getSpinePage();
                                chapterTitle = intent.getStringExtra("intent_now_fragment_id");
                                settings.spineIndex = intent.getIntExtra("intent_now_spine_index", 0);
                                // A fragment jump always targets page 1 of the chosen spine. The
                                // same spine flips inside the current view, and any other spine is
                                // fully re-rendered.
                                settings.page = 1;
                                pageMode2 = 3;
                                resetPageIndex();
                                if (spineIndex == settings.spineIndex) {
                                    getCurrentWebView().flipToPage(1, spinePage, chapterTitle, false, 0);
                                } else {
                                    renderPages();
                                }
                                break;
                            case 3:
                                settings.spineIndex = intent.getIntExtra("intent_now_spine_index", 0);
                                bookmarkDate = intent.getStringExtra("intent_now_book_mark_date");
                                pageMode2 = 4;
                                resetPageIndex();
                                if (spineIndex == settings.spineIndex) {
                                    getCurrentWebView().selectHighlight(bookmarkDate);
                                } else {
                                    renderPages();
                                }
                                break;
                            case 5:
                                settings.spineIndex = intent.getIntExtra("intent_now_spine_index", 0);
                                highlightText = intent.getStringExtra("intent_now_pen_date");
                                pageMode2 = 5;
                                resetPageIndex();
                                if (spineIndex == settings.spineIndex) {
                                    getCurrentWebView().selectBookmark(highlightText);
                                } else {
                                    renderPages();
                                }
                                break;
                            case 6:
                            case 7:
                                spinePage = getCurrentWebView().getSpinePage();
                                chapterTitle = intent.getStringExtra("intent_now_fragment_id");
                                settings.spineIndex = intent.getIntExtra("intent_now_spine_index", 0);
                                // settings.page defaults to 1 when the result carries no page.
                                settings.page = intent.getIntExtra("intent_now_page", 1);
                                pageMode2 = 1;
                                resetPageIndex();
                                if (spineIndex == settings.spineIndex) {
                                    getCurrentWebView().flipToPage(settings.page, spinePage, chapterTitle, false, 0);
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
                if (resultCode == -1) {
                    String resultUrl = intent.getStringExtra("intent_popup_url");
                    AnchorNode anchor = new AnchorNode();
                    anchor.url = resultUrl;
                    showPopupAnchor(anchor, 0);
                }
                break;
            case 1010:
                if (resultCode == -1) {
                    switch (intent.getIntExtra("intent_memo_popup_result", 0)) {
                        case 1:
                            getCurrentWebView().removeMemo();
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
                        // Case 4 falls into the empty default, so nothing more runs.
                        default:
                    }
                }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes only the top-most open layer, in this order: menu layout, dialog2,
        // menuPopup, panelController, highlight handler, selection, overlayPanel. Each close
        // except the menu layout also clears dragMode and consumes the press.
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

            if (panelController.closeIfOpen()) {
                this.getCurrentWebView().dragMode = false;
                return;
            }

            if (this.getCurrentWebView().highlightHandler2 != null && this.getCurrentWebView().highlightHandler2.isShowing()) {
                this.getCurrentWebView().sendPageMessage(1);
                this.getCurrentWebView().dragMode = false;
                return;
            }

            if (this.getCurrentWebView().selectionListener != null && this.getCurrentWebView().selectionListener.isShowing()) {
                this.getCurrentWebView().dismissSelection();
                this.getCurrentWebView().dragMode = false;
                return;
            }

            if (overlayPanel != null && overlayPanel.isShowing()) {
                overlayPanel.dismiss();
                this.getCurrentWebView().dragMode = false;
                return;
            }

            // The reader closes at once only when there is no queued page work and no spine change
            // pending. The three views are sent a hide message before closeReader.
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
}
