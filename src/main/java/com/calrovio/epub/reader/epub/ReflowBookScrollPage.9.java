package com.calrovio.epub.reader.epub;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.calrovio.epub.lib.model.AudioClip;
import com.calrovio.epub.lib.state.ReaderBridge;
import com.calrovio.epub.lib.state.ReaderGlobals;
import com.calrovio.epub.lib.state.ReaderSession;
import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.lib.state.ReaderState2;
import com.calrovio.epub.lib.state.SyncRegistry;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.custom.DelayedHandler;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.epub.setting.SettingKey;
import com.calrovio.epub.reader.font.FontLangType;
import com.calrovio.epub.reader.highlight.SelectionHandleOverlay;
import com.calrovio.epub.reader.media.MediaOverlayPlayer;
import com.calrovio.epub.reader.model.AnchorNode;
import com.calrovio.epub.reader.model.AnnotationRecord;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.BookmarkItem;
import com.calrovio.epub.reader.model.EncryptionInfo;
import com.calrovio.epub.reader.model.PendingLoad;
import com.calrovio.epub.reader.model.Reference;
import com.calrovio.epub.reader.model.SearchResult;
import com.calrovio.epub.reader.util.Alerts;
import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.io.File;
import java.util.ArrayList;

public class ReflowBookScrollPage extends BaseReaderActivity implements View.OnClickListener,
        PlaybackListener, PageListener, EventHandler, MenuControl, NavigationControl,
        SeekListener, PagerListener, ProgressListener, CloseListener, ReaderSettingsAccess,
        BookLoadListener, BookHost, ReaderView {
    int loadStage;
    boolean isReady;
    boolean isFirstDisplay = true;
    boolean annotationChanged = false;
    private int viewMode = 1;
    private PendingLoad pendingLoad = null;
    LinearLayout menuLayout = null;
    private TextView pageLabel = null;
    ImageView menuButton = null;
    private ImageView closeButton = null;
    private LinearLayout toolbarLayout = null;
    SearchWebView searchWebView = null;
    ReflowWebView leftWebView = null;
    ReflowWebView centerWebView = null;
    ReflowWebView rightWebView = null;
    private ReflowWebView leftWebView2 = null;
    private ReflowWebView rightWebView2 = null;
    /**
     * Index of the active web view. It cycles through 0, 1 and 2 as spines are crossed, and both
     * turn methods rotate it in step.
     */
    private int activeWebViewIndex = 2;
    private String anchorText = "";
    private String bookMarkDate = "";
    private String penDate = "";
    private boolean highlightMode = false;
    ArrayList penList = new ArrayList<>();
    ArrayList memoList = new ArrayList<>();
    private int scrollOffset = 0;
    AudioManager audioManager = null;
    boolean isWaitingForLoad = false;
    boolean isPaused = false;
    private boolean firstPageMsgShown = false;
    private boolean lastPageMsgShown = false;
    int cssLoadCount = 0;
    boolean pageFlipStarted = false;
    private ArrayList encryptionList = new ArrayList<>();
    private LinearLayout bottomMarginLayout = null;
    private LinearLayout bottomMarginLayout2 = null;
    private LinearLayout colorMenu = null;
    private LinearLayout contentLayout = null;
    private LinearLayout bottomBarLayout = null;
    private LinearLayout footerLayout = null;
    String currentHref = "";
    private int selectedIndex = -1;
    private boolean menuShown = false;
    private boolean settingsShown = false;
    private boolean immersiveDisabled = false;
    private SelectionHandleOverlay selectionOverlay = null;
    public final DelayedHandler eventHandler = new BookHandler(this);
    BroadcastReceiver receiver = new PageEventReceiver(this);
    private MediaOverlayPlayer mediaController = null;
    private boolean mediaActive = false;
    boolean autoTurnEnabled = false;
    private boolean ttsEnabled = false;
    private boolean autoTurnPending = false;
    private ArrayList annotationList = null;
    ArrayList searchResults = new ArrayList<>();
    private ArrayList highlightItems = new ArrayList<>();
    private ArrayList highlightItems2 = new ArrayList<>();
    private ArrayList bookmarkItems = new ArrayList<>();
    private ArrayList imageItems = new ArrayList<>();
    private Object lock = new Object();

    /**
     * This reuses the memo popup's delete path. It feeds a synthetic RESULT_OK with result 4 and
     * ReaderState2.penPk into onActivityResult with request 1010, then sends page message 1 to the
     * active view.
     */
    @Override
    public void onPageReset() {
        Intent mCPopupData = new Intent();
        mCPopupData.putExtra("intent_memo_popup_result", 4);
        mCPopupData.putExtra("intent_pen_pk", ReaderState2.penPk);
        onActivityResult(1010, RESULT_OK, mCPopupData);
        getActiveWebView().sendPageMessage(1);
    }

    @Override
    public void onSeekProgress(int progress) {
        this.setPageIndex(progress);
    }

    @Override
    public void onWebViewReady(ReflowWebView webView) {
        eventHandler.sendEmptyMessageDelayed(10003, 10L);
    }

    /**
     * The path is resolved against the OPF dir, any "<opfDir>/" prefix is stripped, and one prefix
     * is put back. The result is always "<opfDir>/<relative>". For example, with opfDir
     * "/b/OEBPS", "/b/OEBPS/t.xhtml" becomes "t.xhtml" and then "/b/OEBPS/t.xhtml". It returns
     * true only on an exact match in encryptionList, and false when the list is empty.
     */
    @Override
    boolean isSpineCached(String path) {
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
    public void show2() {
        this.pauseMediaPlayer();
    }

    @Override
    public void openSpineIndex(int spineIndex) {
        moveToSpine(spineIndex);
    }

    /**
     * loadCss gets the count before it is incremented, so the first call passes -1.
     */
    @Override
    void onPageFlipStart(ReflowWebView webView) {
        pageFlipStarted = true;
        leftWebView.isHighlightEnabled = true;
        centerWebView.isHighlightEnabled = true;
        rightWebView.isHighlightEnabled = true;
        leftWebView.loadCss(cssLoadCount - 1);
        centerWebView.loadCss(cssLoadCount - 1);
        rightWebView.loadCss(cssLoadCount - 1);
        cssLoadCount = cssLoadCount + 1;
        applyLayoutViews(getBookmarkViewType(), bottomMarginLayout, bottomMarginLayout2,
                colorMenu, contentLayout, bottomBarLayout, footerLayout, toolbarLayout);

        if (!immersiveDisabled) {
            DeviceUtils.setImmersiveMode(getWindow(), true);
        }
    }

    /**
     * 向WebViews傳遞資料; 空字串時傳給三個 WebView, 否則只傳給目前的 WebView
     */
    public void sendTextToWebViews(String strData){
        // strData must not be null, because equals is called on it. Each view gets its own
        // Message, since one Message can only be sent once.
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

    @Override
    String getAnnotationText(String textSelection) {
        String str = "";

            if (annotationList != null) {
                int nSize = annotationList.size();

                for (int inx = 0; inx < nSize; inx++) {
                    if (((Reference)annotationList.get(inx)).id.equals(textSelection)) {
                        return ((Reference)annotationList.get(inx)).text;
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
     * Out-of-range indexes are ignored. A hit at page 0 of a spine past the first opens page 0.
     * Otherwise the page is page + pageOffset; for example, page 3 with offset 10 gives 13.
     */
    @Override
    public void setPage(final int index) {
        if (index >= 0 && index < searchResults.size()) {
            final SearchResult item = (SearchResult)searchResults.get(index);
            Intent intent = new Intent();
            intent.putExtra("intent_now_spine_index", item.spineIndex);
            intent.putExtra("intent_anchornode_id", item.anchorNodeId);
            intent.putExtra("intent_anchoroffset_value", item.anchorOffset);
            intent.putExtra("intent_focusnode_id", item.focusNodeId);
            intent.putExtra("intent_focusoffset_value", item.focusOffset);

            if (item.spineIndex > 0 && item.page == 0) {
                intent.putExtra("intent_now_page", 0);
            } else {
                int total = item.pageOffset;
                intent.putExtra("intent_now_page", item.page + total);
            }

            restoreFromIntent(intent);
        }
    }

    @Override
    boolean isTouchBlocked(ReflowWebView webView) {
        return false;
    }

    /**
     * Pages are 1-based, so spine page 1 is the start of a spine. If the previous view is not
     * ready, the move is refused and one SpineLoadThread (argument 0) is started. isWaitingForLoad
     * stays set, so repeated calls start no second thread while it is set.
     */
    @Override
    boolean goPreviousSpine(final boolean clickType) {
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

            // The toast shows once per stay at the start of the book. Any successful move clears
            // the flag again.
            if (firstPageMsgShown == false) {
                // show Alert Msg
                Alerts.showToast(context, R.string.msg_page_first);
                firstPageMsgShown = true;
            }
            return false;
        }

        firstPageMsgShown = false;

        // At page 1 the move crosses into the previous spine by rotating the active index backward
        // (0 -> 2, 1 -> 0, 2 -> 1). Otherwise the same view scrolls back by one page.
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
            // The old page is kept so computeScrollDelta gets both the new page and the page being
            // left. Annotations are reloaded before the scroll and redrawn after it.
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
        getActiveWebView().mediaSync.reset();
        highlightMode = false;
        scrollOffset = 0;
        // The last argument is 1 for a backward move; goNextSpine passes 2.
        applySpineSettings(getActiveWebView().getSpineSettings(), activeWebViewIndex, 1);
        lastPageMsgShown = false;
        getActiveWebView().applyScrollMode(0, 1);

        // Auto-turn is rescheduled only when the turn stayed inside the same spine.
        if (autoTurnEnabled && mediaActive && index != 1) {
            scheduleAutoTurn(1);
        }

        if (AppConfig2.useSync && ReaderState.isLoggedIn == true && SyncRegistry.current != null) {

        }
        return true;
    }

    @Override
    public void showMemo() {
        openMemo();
    }

    /**
     * The argument indexes book.audioClips. -1 always passes the size check and stops playback.
     * Indexes at or above the clip count are ignored.
     */
    @Override
    public void setFontIndex(int fontSize) {
        if (fontSize < ReaderSession.getInstance().book.audioClips.size()) {
            if (fontSize == -1) {
                this.stopAudioClip();
            } else {
                this.playAudioClip(fontSize,
                        ((AudioClip) ReaderSession.getInstance().book.audioClips.get(fontSize)).id,
                        ((AudioClip) ReaderSession.getInstance().book.audioClips.get(fontSize)).text,
                        ((AudioClip) ReaderSession.getInstance().book.audioClips.get(fontSize)).src,
                        ((AudioClip) ReaderSession.getInstance().book.audioClips.get(fontSize)).clipBegin,
                        ((AudioClip) ReaderSession.getInstance().book.audioClips.get(fontSize)).clipEnd);
            }

        }
    }

    @Override
    boolean isLongPressBlocked(ReflowWebView webView) {
        return false;
    }

    /**
     * Mirror of goPreviousSpine. If the next view is not ready, one background SpineLoadThread
     * (argument 1) is started behind a dialog and false is returned. Only the end of the last
     * spine stops the move.
     */
    @Override
    boolean goNextSpine(final boolean clickType) {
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
            if (!lastPageMsgShown) {
                Alerts.showToast(context, R.string.msg_page_last);
                lastPageMsgShown = true;
            }

            if (autoTurnEnabled && mediaActive) {
                mediaController.stop(true);
            }

            return false;
        }

        lastPageMsgShown = false;

        int previousTotalPage;
        // On the last page of the spine the active index moves forward one step in the cycle 2 ->
        // 0 -> 1 -> 2 instead of scrolling. This changes the view rather than the page.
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
        getActiveWebView().mediaSync.reset();
        highlightMode = false;
        scrollOffset = 0;
        applySpineSettings(getActiveWebView().getSpineSettings(), activeWebViewIndex, 2);
        firstPageMsgShown = false;
        getActiveWebView().applyScrollMode(0, 1);

        if (autoTurnEnabled && mediaActive && spineCurPageIndex != spineCurPageTotalCount) {
            scheduleAutoTurn(1);
        } else if (autoTurnEnabled && mediaActive && (spineCurPageNum + 2) == spineCurTotalPageCount) {
            scheduleAutoTurn(0);
        }

        if (AppConfig2.useSync == true && ReaderState.isLoggedIn == true && SyncRegistry.current != null) {

        }
        return true;
    }

    @Override
    public void showShare() {
        openShare();
    }

    /**
     * The size is stored only when it is within AppConfig2.fontSizes and differs from the current
     * one, so repeating the same value writes nothing.
     */
    @Override
    public void changeFontSize(int fontSize) {
        if (fontSize >= 0 && fontSize < AppConfig2.fontSizes.length && readerSettings.fontSizeIndex != fontSize) {
            readerSettings.fontSizeIndex = fontSize;
            this.storeSetting(SettingKey.FONT_SIZE, fontSize);
        }
    }

    @Override
    void setTtsEnabled(boolean enable) {
        ttsEnabled = enable;
        applyTtsState(enable);
    }

    @Override
    public void toggleMenu() {
        refreshMemos();
    }

    /**
     * The value also goes to ReaderGlobals.currentIndex and is stored unconditionally.
     */
    @Override
    public void setLineSpacing(int position) {
        ReaderGlobals.currentIndex = position;
        readerSettings.lineHeight = position;
        this.storeSetting(SettingKey.LINE_HEIGHT, position);
    }

    @Override
    void postDelayedAction(boolean u) {
        // The runnable runs after a 550 ms delay.
        this.eventHandler.postDelayed(new DelayedActionRunnable(this, u), 550L);
    }

    @Override
    public void refresh2() {
        onPageReset();
    }

    @Override
    public void selectPage(int titlePosition) {
        // The record is saved before it is removed, because remove shifts the later indexes.
        if (titlePosition >= 0 && titlePosition < highlightItems.size()) {
            ReaderBridge.savePen(context, (AnnotationRecord) highlightItems.get(titlePosition));
            highlightItems.remove(titlePosition);
            this.updatePageStates();
        }
    }

    @Override
    public void showControls() {
        annotationChanged = true;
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

    @Override
    public void hideControls() {
        annotationChanged = true;
        highlightMode = false;
        this.redoAnnotation();
    }

    @Override
    public void selectImage(int position) {
        // The bookmark is deleted before it leaves the list, so the position still points at the
        // right item.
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
        setPagerIndex(2);
    }

    @Override
    public Bitmap getPageImage(int position) {
        if(!AppConfig.showPageImages){
            return null;
        }else{
            return ReaderBridge.renderPageBitmap(context, position, imageItems, readerSettings, 200);
        }
    }

    @Override
    public void onNext() {
        resetPageWebView();
    }

    @Override
    public void onReady() {
        // The stop is sent only while a search is running.
        if (!searchWebView.searchIdle) {
            searchWebView.stopSearch("calrovio_library_search_stopped");
        }
    }

    @Override
    void onPageIgnored(int page) {

    }

    @Override
    public void onClose() {
        getActiveWebView().sendPageMessage(1);
    }

    @Override
    void postDelayedPageSwitch(int curPageNum) {
        this.eventHandler.postDelayedWithToken(new PageSwitchRunnable(this, curPageNum), this.lock, 30L);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 100:
                // RESULT_OK is tested first, so data is not read for a cancelled result. A TOC
                // link that arrives in a mismatched orientation is kept in pendingLoad. It skips
                // exitFullScreenMode and everything below.
                if (resultCode == RESULT_OK && data.getBooleanExtra("intent_toc_list_click", false)) {
                    if (PreferenceStore.getOrientationMode(context) == 3 && DeviceUtils.getOrientationBySize(context) == 2) {
                        pendingLoad = new PendingLoad(data, PreferenceStore.getBookViewType(context));
                        break;
                    }
                    if (PreferenceStore.getOrientationMode(context) == 2 && readerSettings.orientation != DeviceUtils.getOrientationBySize(context)) {
                        pendingLoad = new PendingLoad(data, PreferenceStore.getBookViewType(context));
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
                    if (deleted_pen_all_count > 0) {
                        updatePageStates();
                    }

                    if (isLink == true) {

                        int bookViewType = PreferenceStore.getBookViewType(context);
                        int newTotalPage = data.getIntExtra("intent_now_page", 0);
                        // The label is set only when both pages are positive. View types 6 and 7
                        // show a blank label.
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

                        // The view type is read again from PreferenceStore; each case loads its
                        // own target fields.
                        switch (PreferenceStore.getBookViewType(context)) {
                            case 1:
                                if (autoTurnEnabled && mediaActive) {
                                    autoTurnPending = true;
                                }

                                // spine index -1: open the linked file in EPubViewerPopup
                                if (data.getIntExtra("intent_now_spine_index", 0) == -1) {

                                    String url_link = data.getStringExtra("intent_src");

                                    // Links are resolved against the directory of the current
                                    // spine file, not the OPF dir.
                                    String rootPath = getActiveWebView().getSpineOpfDir() + "/" + getActiveWebView().getSpineSettings().href;
                                    String parentDirectory = new File(rootPath).getParent();

                                    String localSrc = ReaderUtil.resolveRelativePath(url_link, parentDirectory + "/");

                                    File file = new File(localSrc);
                                    // intent_url is built from the path before the fragment is
                                    // dropped; only intent_src_file uses the trimmed link.
                                    String url_data = Uri.fromFile(new File(localSrc)).toString();

                                    int pos = url_link.indexOf('#');
                                    if (pos != -1) {
                                        // drop the fragment
                                        url_link = url_link.substring(0, pos);
                                    }

                                    BookInfo spineSettings = ReaderUtil.cloneBookInfo(getActiveWebView().getSpineSettings());
                                    FontLangType langType = FontLangType.fromCode(getActiveWebView().getLanguageInHtml());
                                    // An unknown HTML language falls back to EN. fontLang is
                                    // overwritten only when it differs.
                                    if (langType == FontLangType.UNKNOWN) {
                                        langType = FontLangType.EN;
                                    }
                                    if (langType != FontLangType.fromCode(spineSettings.fontLang)) {
                                        spineSettings.fontLang = langType.minId;
                                    }

                                    Intent openEPubIntent = new Intent(context, EPubViewerPopup.class);
                                    openEPubIntent.putExtra("intent_now_settings", spineSettings);
                                    openEPubIntent.putExtra("intent_opf_dir", file.getParent());
                                    openEPubIntent.putExtra("intent_src_file", url_link);
                                    openEPubIntent.putExtra("intent_url", url_data);
                                    startActivityForResult(openEPubIntent, 300);
                                    // Zero animations make the popup appear without a transition.
                                    overridePendingTransition(0, 0);
                                    break;
                                }

                                int nowPageNumber = getActiveWebView().getSpinePage();

                                anchorText = data.getStringExtra("intent_now_fragment_id");

                                // スクロールするspineIndexが設定された後で、PageNumberを設定します
                                readerSettings.spineIndex = data.getIntExtra("intent_now_spine_index", 0);
                                readerSettings.spinePage = 1;

                                // loadStage tells the later load which target to seek. Link jumps
                                // use 3, bookmark dates 4, pen dates 5, and page jumps 1.
                                loadStage = 3;
                                resetSpineState();

                                // If the target spine is already loaded, the view flips in place.
                                // Otherwise the whole page is reloaded from readerSettings.
                                if (nowSpineIndex == readerSettings.spineIndex) {
                                    getActiveWebView().flipToPage(1, nowPageNumber, anchorText, false, 0);
                                } else {
                                    loadPageByState();
                                }
                                break;
                            case 3:
                                // A zero page means a bookmark-date jump. It selects by
                                // bookMarkDate instead of flipping to a page.
                                if (newTotalPage == 0) {

                                    readerSettings.spineIndex = data.getIntExtra("intent_now_spine_index", 0);
                                    bookMarkDate = data.getStringExtra("intent_now_book_mark_date");

                                    loadStage = 4;
                                    resetSpineState();

                                    if (nowSpineIndex == readerSettings.spineIndex) {
                                        getActiveWebView().selectHighlight(bookMarkDate);
                                    } else {
                                        loadPageByState();
                                    }
                                    break;
                                }

                                int nowPageNumber2 = getActiveWebView().getSpinePage();

                                anchorText = data.getStringExtra("intent_now_fragment_id");

                                // スクロールするspineIndexが設定された後で、PageNumberを設定します
                                readerSettings.spineIndex = data.getIntExtra("intent_now_spine_index", 0);

                                // The page defaults to 1 when the extra is missing.
                                readerSettings.spinePage = data.getIntExtra("intent_now_page", 1);
                                loadStage = 1;
                                resetSpineState();
                                if (nowSpineIndex == readerSettings.spineIndex) {
                                    getActiveWebView().flipToPage(readerSettings.spinePage, nowPageNumber2, anchorText, false, 0);
                                } else {
                                    loadPageByState();
                                }
                                break;
                            case 5:
                                readerSettings.spineIndex = data.getIntExtra("intent_now_spine_index", 0);
                                penDate = data.getStringExtra("intent_now_pen_date");

                                loadStage = 5;
                                resetSpineState();

                                if (nowSpineIndex == readerSettings.spineIndex) {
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
                                readerSettings.spineIndex = data.getIntExtra("intent_now_spine_index", 0);
                                readerSettings.spinePage = data.getIntExtra("intent_now_page", 1);

                                loadStage = 1;

                                resetSpineState();

                                if (nowSpineIndex == readerSettings.spineIndex) {
                                    getActiveWebView().flipToPage(readerSettings.spinePage, nowPageNumber3, anchorText, false, 0);
                                } else {
                                    loadPageByState();
                                }
                                break;
                            default:
                                break;
                        }

                        // Immersive mode is restored only after a link result.
                        DeviceUtils.setImmersiveMode(getWindow(), true);
                    }
                }
                break;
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
                    // Only href is set; navigateToAnchor gets the popup's URL with offset 0.
                    AnchorNode anchor = new AnchorNode();
                    anchor.href = url;
                    navigateToAnchor(anchor, 0);
                }

                break;
            case 1000:
                // Media is paused whatever the result code.
                pauseMedia();
                break;
            case 1010:

                //메모팝업에서 실행결과를 받아왔을때
                if (resultCode == RESULT_OK) {

                    int result = data.getIntExtra("intent_memo_popup_result", 0);
                    // Result 1 restores the selection, 2 starts a selection with the new memo
                    // text, 3 sets a note on the pen, and 4 removes it. Other values are ignored.
                    switch (result) {
                        case 1:
                            getActiveWebView().restoreSelection();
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
}
