package com.calrovio.epub.reader.epub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.calrovio.epub.lib.model.SettingPreset;
import com.calrovio.epub.lib.state.ReaderGlobals;
import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.lib.state.ReaderSession;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.custom.BrightnessControl;
import com.calrovio.epub.reader.custom.DelayedHandler;
import com.calrovio.epub.reader.custom.VerticalSeekBar;
import com.calrovio.epub.reader.database.BookDao;
import com.calrovio.epub.reader.database.BookImporter;
import com.calrovio.epub.reader.database.BookStore;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.database.SpineDao;
import com.calrovio.epub.reader.epub.view.EPubTtsHighlightView;
import com.calrovio.epub.reader.highlight.SelectionHandleOverlay;
import com.calrovio.epub.reader.media.MediaOverlayPlayer;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.NavPoint;
import com.calrovio.epub.reader.model.SpineItem;
import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.reader.util.DevBuildNotice;
import com.calrovio.epub.reader.util.ReaderUtil;
import java.util.ArrayList;

/**
 * Reader page that shows reflowable content in three ReflowWebViews; only the one picked by
 * activeWebViewIndex is shown, and most navigation goes through getActiveWebView().
 */
public class ReflowBookScrollPage extends BaseReaderPage implements
        View.OnClickListener, PlaybackListener, PageListener, EventHandler,
        MenuControl, NavigationControl, SeekListener, PagerListener,
        ProgressListener, CloseListener, ReaderSettingsAccess,
        BookLoadListener, BookHost, ReaderView {

    // 상태 플래그
    boolean finishing = false;
    int loadStage;
    boolean pageReady;
    private BookInfo bookData = null;
    private int loadStep = 0;
    int anchorOffset = 0;

    // UI 컴포넌트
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
    ImageView closeIcon = null;
    private LinearLayout bookMarkOnMenu = null;
    private LinearLayout bookMarkOnButton = null;
    LinearLayout brightnessContainer = null;
    private BrightnessControl brightnessControl = null;
    private LinearLayout fontLayout = null;
    LinearLayout pageNaviDisplay = null;
    private LinearLayout moveSeekBarContainer = null;
    CheckBox orientationLockCheckBox = null;
    private VerticalSeekBar moveSeekBar = null;
    TextView currentPageText = null;
    TextView pageNaviNumber = null;
    private FrameLayout menuLayout;
    private ImageView closeVideoFullScreenButton;

    // WebView 인스턴스
    SearchWebView searchWebView = null;
    PageWebView pageWebView = null;
    EPubTtsWebView ttsWebView = null;
    ReflowWebView leftWebView = null;
    ReflowWebView centerWebView = null;
    ReflowWebView rightWebView = null;

    // 네비게이션 엔트리
    private ArrayList navigationEntries = new ArrayList();
    /**
     * Starts at 2, so the right view is the active one until this index is changed.
     */
    private int activeWebViewIndex = 2;  // 0=왼쪽, 1=가운데, 2=오른쪽
    private int lastOrientation = -1;
    private int lastPhase = -1;
    private String bookId = "";
    private String bookTitle = "";
    private String bookAuthor = "";
    private String anchorText = "";
    private String bookMarkDate = "";

    // 책 로딩 관련
    SpineDao bookLoader = null;
    private int entryIndex = 0;
    private int targetPage = 0;
    private boolean highlightMode = false;
    private int lastPageCount = 0;
    private int scrollOffset = 0;

    AudioManager audioManager = null;
    boolean refreshDone = false;
    boolean refreshRequested = false;
    boolean refreshPageDone = false;
    boolean refreshSpineDone = false;
    boolean stateFlag = false;
    boolean extraFlag = false;
    private ArrayList importedEntries = new ArrayList();
    private LinearLayout bottomMarginLayout = null;
    private LinearLayout bottomMarginLayout2 = null;
    private LinearLayout colorMenu = null;
    private LinearLayout contentLayout = null;
    private LinearLayout bottomBarLayout = null;
    private LinearLayout rightMarginLayout4 = null;
    private int highlightIndex = -1;
    private SelectionHandleOverlay highlightManager = null;
    private MediaOverlayPlayer mediaController = null;
    private boolean mediaActive = false;
    boolean autoTurnEnabled = false;

    ArrayList bookmarkList = new ArrayList();

    // TTS 하이라이트 뷰
    EPubTtsHighlightView ttsHighlightView = null;

    // 핸들러
    public final DelayedHandler eventHandler = new ScrollPageHandler(this);

    // 브로드캐스트 리시버
    BroadcastReceiver screenReceiver = new PageBroadcastReceiver(this);

    /**
     * Jumps to the chosen navigation entry. Returns without loading anything when
     * navigationEntries is empty, though finishing is still cleared and the page display is still
     * hidden.
     */
    final void applySelectedEntry() {
        this.finishing = false;
        this.pageNaviDisplay.setVisibility(View.INVISIBLE);
        if (this.navigationEntries.size() != 0) {
            // Media overlay playback is stopped only when auto page turn and media playback are
            // both on.
            if (this.autoTurnEnabled) {
                if (this.mediaActive) {
                    this.mediaController.stop(false);
                }
            }
            this.highlightMode = true;
            // The mode is taken from the first entry alone; a value of "Y" means targetPage is
            // used as an absolute book page instead of entryIndex and its anchor.
            if (((NavPoint) this.navigationEntries.get(0)).pageMode.equals("Y")) {
                int newSpine = -1;
                int newPage = 0;
                // The label is updated before the spine lookup, so it changes even when no spine
                // matches and nothing is loaded.
                this.pageLabel.setText(this.pageNaviNumber.getText());
                newSpine = findPageIndexForSpine(this.targetPage);
                // -1 means no spine holds targetPage; bookInfo stays as it was and nothing is
                // loaded.
                if (newSpine != -1) {
                    int curSpine = getActiveWebView().getSpineIndex();
                    // The current spine and page are read before bookInfo is overwritten, so the
                    // comparison below uses the old position.
                    final int curPage = getActiveWebView().getSpinePage();
                    // Converts the book page to a page within that spine, e.g. targetPage 57 in a
                    // spine whose startPage is 50 gives page 7.
                    newPage = this.targetPage - ((SpineItem) getActiveWebView().pageList.get(newSpine)).startPage;
                    bookInfo.spineIndex = newSpine;
                    bookInfo.pageNumber = newPage;
                    loadStage = 1;
                    resetSpineState();
                    // In the same spine the active view flips in place; any other spine needs a
                    // full load.
                    if (curSpine == bookInfo.spineIndex) {
                        boolean isFromSearch = true;
                        getActiveWebView().flipToPage(newPage, curPage, "", isFromSearch, 0);
                    } else {
                        loadPageByState();
                    }
                }
            } else {
                int newPage = 0;
                int curSpine = getActiveWebView().getSpineIndex();
                int curPage = getActiveWebView().getSpinePage();
                // entryIndex must be a valid index into navigationEntries.
                this.anchorText = ((NavPoint) this.navigationEntries.get(this.entryIndex)).anchor;
                bookInfo.spineIndex = ((NavPoint) this.navigationEntries.get(this.entryIndex)).spineIndex;
                // Anchor navigation always starts on page 1 of the target spine and lets the
                // anchor place the view.
                newPage = 1;
                bookInfo.pageNumber = newPage;
                resetSpineState();
                if (curSpine == bookInfo.spineIndex) {
                    if (this.anchorText.equals("")) {
                        boolean isFromSearch = true;
                        getActiveWebView().flipToPage(newPage, curPage, "", isFromSearch, 0);
                    } else {
                        getActiveWebView().flipToPage(newPage, curPage, this.anchorText, false, 0);
                    }
                } else {
                    // loadStage 1 loads by page number; 3 is used when there is an anchor to find
                    // after loading.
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

    private void initViews() {
        getWindow().setFlags(512, 512);  //스크린 완전 풀 모드 적용
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // dynamicViews builds new views in code instead of taking them from the layout; the views
        // from bottomBar onward are looked up in the layout in both cases.
        if (AppConfig2.dynamicViews) {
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

        // Low-profile system UI and the immersive listener are set up on every brand except
        // "Jide".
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
        brightnessControl.setOnBrightnessChangeListener(new BrightnessListener(this));

        // The brightness control is hidden while text is selected.
        if (ReaderState.isTextSelected)
            brightnessControl.setVisibility(View.GONE);

        orientationLockCheckBox.setOnClickListener(this);
        currentPageText.setText("");
        pageNaviNumber.setText("");
        moveSeekBar.setOnSeekBarChangeListener(new MoveSeekListener(this));

        // One controller is the delegate for all six web views, so their callbacks come back to
        // this page.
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
        leftWebView.setVerticalScrollBarEnabled(!einkEnabled);
        leftWebView.setHorizontalScrollBarEnabled(false);
        leftWebView.setScrollbarFadingEnabled(true);
        leftWebView.webViewId = "reflow_webview_0";

        centerWebView = (ReflowWebView) findViewById(R.id.reflow_webview_1);
        centerWebView.setWebViewDelegate(reflowController);
        centerWebView.setVisible(false);
        centerWebView.setVerticalScrollBarEnabled(!einkEnabled);
        centerWebView.setHorizontalScrollBarEnabled(false);
        centerWebView.setScrollbarFadingEnabled(true);
        centerWebView.webViewId = "reflow_webview_1";

        rightWebView = (ReflowWebView) findViewById(R.id.reflow_webview_2);
        rightWebView.setWebViewDelegate(reflowController);
        rightWebView.setVisible(false);
        rightWebView.setVerticalScrollBarEnabled(!einkEnabled);
        rightWebView.setHorizontalScrollBarEnabled(false);
        rightWebView.setScrollbarFadingEnabled(true);
        rightWebView.webViewId = "reflow_webview_2";

        // contentsFrame을 각 웹뷰에 전달
        leftWebView.set_contents_framelayout(contentsFrame);
        centerWebView.set_contents_framelayout(contentsFrame);
        rightWebView.set_contents_framelayout(contentsFrame);

        menuLayout.setVisibility(View.GONE);
        menuLayout.setOnClickListener(this);
        closeVideoFullScreenButton.setOnClickListener(this);

        // Must run after all three reflow views are set up, because it picks one of them by index.
        showActiveWebView(activeWebViewIndex);

        // Set current orientation lock
        int orientationLock = PreferenceStore.getScreenOrientationLock(context);
        highlightIndex = orientationLock;
        setRequestedOrientation(orientationLock);
        if (orientationLock == -1) {
            orientationLockCheckBox.setChecked(false);
        } else {
            orientationLockCheckBox.setChecked(true);
        }

        FrameLayout containerLayout = (FrameLayout) findViewById(R.id.contents_layout_for_webview);       // 문서를 보여주는 레이어
        DevBuildNotice.addDevWatermark(jniCheckLibType(), this, containerLayout);
    }

    /**
     * Registers screenReceiver for the page, search, refresh and pagination broadcasts, then loads
     * the book record.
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

        // The constant 2 always selects BookStore as the loader.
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

        // On the first call the parsed record is cloned into bookData. Later calls rebuild
        // bookInfo from that clone, so changes made to bookInfo since then are dropped.
        if (this.bookData == null) {
            this.bookInfo = this.bookLoader.parseBookKey(this.bookId);
            this.bookData = ReaderUtil.cloneBookInfo(this.bookInfo);
        } else {
            this.bookInfo = ReaderUtil.cloneBookInfo(this.bookData);
        }

        if (AppConfig2.dynamicViews && ReaderState.isNightMode) {
            // A spineIndex of -1 means there is no shared position. The shared data is reset after
            // copying, so it is applied only once.
            if (ReaderGlobals.sharedReaderData.spineIndex != -1) {
                this.bookInfo.pageNumber = -99;
                this.bookInfo.spineIndex = ReaderGlobals.sharedReaderData.spineIndex;
                this.bookInfo.sharedAnchor = ReaderGlobals.sharedReaderData.anchor;
                this.bookInfo.sharedNote = ReaderGlobals.sharedReaderData.note;
                this.bookInfo.sharedHref = ReaderGlobals.sharedReaderData.href;
                this.bookInfo.sharedPage = ReaderGlobals.sharedReaderData.page;
                this.bookInfo.sharedFlag = ReaderGlobals.sharedReaderData.flag;
                ReaderGlobals.sharedReaderData.reset();
            }
        }
        if (AppConfig2.dynamicViews && ReaderState.isNightMode) {
            // 900000 means no setting preset. Higher values select a preset by offset, e.g. 900003
            // gives index 2; the index has to be within group.items.
            if (this.bookInfo.launchMode == 900000) {
                storeReaderSettings(false, -1, "", "", "", "", "");
            } else {
                int index = this.bookInfo.launchMode - 900001;
                storeReaderSettings(true, index,
                        ((SettingPreset) ReaderSession.getPageSettings().group.items.get(index)).id,
                        ((SettingPreset) ReaderSession.getPageSettings().group.items.get(index)).name,
                        ((SettingPreset) ReaderSession.getPageSettings().group.items.get(index)).value,
                        ((SettingPreset) ReaderSession.getPageSettings().group.items.get(index)).detail,
                        ((SettingPreset) ReaderSession.getPageSettings().group.items.get(index)).extra);
            }
            ReaderGlobals.currentIndex = this.bookInfo.globalIndex;
        }
        this.highlightManager = new SelectionHandleOverlay(context, this.contentsFrame, this.bookInfo.positionList);
        refreshFontSize(0);
        this.loadStep = 0;

        // The stored orientation and phase are saved before they are replaced by the current
        // screen orientation. Phase is set to 3 for both orientations.
        lastOrientation = this.bookInfo.orientation;
        lastPhase = this.bookInfo.phase;
        if (DeviceUtils.getOrientationBySize(context) == Configuration.ORIENTATION_PORTRAIT) {
            this.bookInfo.orientation = Configuration.ORIENTATION_PORTRAIT;
            this.bookInfo.phase = 3;
        } else {
            this.bookInfo.orientation = Configuration.ORIENTATION_LANDSCAPE;
            this.bookInfo.phase = 3;
        }

        this.bookTitle = this.bookInfo.title;
        this.bookAuthor = this.bookInfo.author;
        applyTheme();

        // 웹뷰에 positionList 설정
        leftWebView.loadPositionList(this.bookInfo.positionList);
        centerWebView.loadPositionList(this.bookInfo.positionList);
        rightWebView.loadPositionList(this.bookInfo.positionList);

        PreferenceStore.setEpubAuthoringBookId(context, bookId);

        // 기본 스파인 인덱스 설정 (0, 1, 2) - loadPositionList 후에 설정
        leftWebView.currentSpineIndex = 0;
        centerWebView.currentSpineIndex = 1;
        rightWebView.currentSpineIndex = 2;

        // All three views share the same lastSpineIndex, anchorOffset.
        leftWebView.lastSpineIndex = anchorOffset;
        centerWebView.lastSpineIndex = anchorOffset;
        rightWebView.lastSpineIndex = anchorOffset;

        BookImporter opubHelper = new BookImporter(context);
        // The list is cleared first so that running this again does not add the imported entries a
        // second time.
        this.importedEntries.clear();
        opubHelper.importInto(this.importedEntries, this.bookInfo);
    }

    /**
     * Closes any overlay and exits the reader if the screen is off.
     */
    private void reloadBookView() {
        this.closeOverlayIfShown();
        if (!DeviceUtils.isScreenOn2(context)) {
            exitReader(true, true, true);
        }
    }

    /**
     * Returns null for any index outside 0 to 2; callers use the result directly.
     */
    final ReflowWebView getActiveWebView() {
        return activeWebViewIndex == 0 ? leftWebView : (activeWebViewIndex == 1 ? centerWebView : (activeWebViewIndex == 2 ? rightWebView : null));
    }

    /**
     * When page work or a spine change is pending, this prepares one deferred refresh through
     * eventHandler. Otherwise it hides all three views and exits the reader.
     */
    final void refreshWebViews() {
        if (pageWebView.pendingQueueActive || getActiveWebView().pendingSpineChange) {
            // refreshRequested stops a second call from resetting the done flags while a refresh
            // is already running.
            if (!this.refreshRequested) {
                pageWebView.loadPending = true;
                pageWebView.callbackHandler = this.eventHandler;
                if (getActiveWebView().pendingSpineChange) {
                    getActiveWebView().sendHideMessage();
                    getActiveWebView().sendShowMessage();
                }
                // All four flags start false; each must be set again before the refresh is treated
                // as complete.
                this.refreshDone = false;
                this.refreshRequested = true;
                this.refreshPageDone = false;
                this.refreshSpineDone = false;
            }
        } else {
            leftWebView.sendHideMessage();
            centerWebView.sendHideMessage();
            rightWebView.sendHideMessage();
            exitReader(true, false, true);
        }
    }

    /**
     * Moves to a spine and page and shows pageText over the book total. The label is left
     * unchanged while the total is 0 or less.
     */
    private void showPageAt(final int spineIndex, final int pageNumber, final String pageText) {
        int _pageCount = getActiveWebView().getBookTotalPage();
        if (_pageCount > 0) {
            this.pageLabel.setText(pageText + " / " + _pageCount);
        }
        // The current position is read before bookInfo changes, so the same-spine test compares
        // the old spine with the target.
        int _curSpine = getActiveWebView().getSpineIndex();
        int _curPage = getActiveWebView().getSpinePage();
        bookInfo.spineIndex = spineIndex;
        bookInfo.pageNumber = pageNumber;

        loadStage = 1;
        resetSpineState();
        if (_curSpine == bookInfo.spineIndex) {
            getActiveWebView().flipToPage(pageNumber, _curPage, "", true, 0);
        } else {
            loadPageByState();
        }
    }

}
