package com.calrovio.epub.reader.epub;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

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
import com.calrovio.epub.lib.settings.SavedState;
import com.calrovio.epub.lib.state.ReaderGlobals;
import com.calrovio.epub.lib.state.SyncRegistry;
import com.calrovio.epub.lib.types.PageMode;
import com.calrovio.epub.lib.types.TextAlign;
import com.calrovio.epub.lib.types.ThemeColor;
import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.config.ReaderFlags;
import com.calrovio.epub.reader.custom.DelayedHandler;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.database.SpineDao;
import com.calrovio.epub.reader.media.MediaOverlayPlayer;
import com.calrovio.epub.reader.media.PlaybackState;
import com.calrovio.epub.reader.model.AnnotationRecord;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.MediaFragment;
import com.calrovio.epub.reader.model.PendingLoad;
import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.reader.util.DevBuildNotice;
import com.calrovio.epub.reader.widget.TtsControlPanel;

import java.util.ArrayList;

/**
 * ReflowBookScrollPage — reflow EPUB book reader activity.
 */
public class ReflowBookScrollPage extends BaseReaderActivity
        implements View.OnClickListener, PlaybackListener, PageListener, EventHandler, MenuControl,
        NavigationControl, SeekListener, PagerListener, ProgressListener, CloseListener,
        ReaderSettingsAccess, BookLoadListener, BookHost, ReaderView {

    /* ------------------------------------------------------------------ */
    /* Fields                                                               */
    /* ------------------------------------------------------------------ */

    /** Static reference to the currently running instance. */
    public static ReflowBookScrollPage instance = null;

    private FrameLayout menuLayout;
    boolean layoutReady;

    /**
     * This is set on the first onResume and also gates teardown in onDestroy.
     */
    private boolean initialized = false;
    /** False when the empty screen is shown instead of the book. */
    private boolean contentEnabled = true;

    boolean canNavigate = true;
    boolean scrollEnabled = true;
    /** Set by menu actions that keep the menu open after the click. */
    boolean keepMenuOpen = false;

    private int epubFormat = 1; // 1=LTR, 2=RTL, 3=vertical

    private BookInfo bookData = null;
    private String currentUrl = "";
    private PendingLoad pendingLoad = null;

    int pageIndex = 0;

    ImageView ttsStartStopButton = null;
    ImageView ttsPauseResumeButton = null;
    private ImageView menuIcon = null;
    private LinearLayout menuBarLayout = null;
    CheckBox orientationLockCheck = null;

    SearchWebView searchWebView = null;
    PageWebView pageWebView = null;
    EPubTtsWebView ttsWebView = null;

    ReflowWebView leftWebView = null;
    ReflowWebView centerWebView = null;
    ReflowWebView rightWebView = null;

    private MediaOverlayMenu contextMenu = null;
    private int pendingPage = -1;
    private int pendingOffset = -1;
    private String bookPath = "";
    private String anchorText = "";
    private String bookTitle = "";
    private String bookLanguage = "";
    SpineDao bookLoader = null;
    private int lastPosition = 0;
    private int lastOffset = 0;
    private boolean menuTouched = false;
    private AnnotationRecord currentAnnotation = null;
    private AnnotationRecord previousAnnotation = null;
    ArrayList annotationList = new ArrayList<>();
    ArrayList bookmarkList = new ArrayList<>();
    private int annotationCount = 0;
    private int bookmarkCount = 0;
    AudioManager audioManager = null;
    private MemoMenu annotationPanel = null;

    /* Closing state while pagination is still running */
    boolean closePending = false;
    /**
     * These are reset to false in onBackPressed whenever a close is deferred.
     */
    boolean firstViewClosed = false;
    boolean secondViewClosed = false;
    boolean thirdViewClosed = false;

    private int paginationCalledFrom = 0;
    private ArrayList savedPositions = null;
    private LinearLayout bottomMarginLayout = null;
    private LinearLayout bottomPaddingLayout = null;
    private LinearLayout colorMenu = null;
    private LinearLayout contentLayout = null;
    private LinearLayout bottomBarLayout = null;
    private LinearLayout footerLayout = null;
    private boolean finishRequested = false;
    private int lastPageCount = 0;
    public final DelayedHandler eventHandler = new ReaderEventHandler(this);
    BroadcastReceiver screenReceiver = new ScreenStateReceiver(this);
    private MediaOverlayPlayer mediaController = null;
    private boolean mediaActive = false;
    boolean autoTurnEnabled = false;
    private boolean ttsEnabled = false;
    private PlaybackState mediaState = PlaybackState.STOPPED;
    private boolean restorePosition = false;
    private boolean useSequentialPosition = false;
    private int sequentialPosition = -1;
    private boolean playNextPage = false;
    ArrayList taskList = new ArrayList<>();
    private Object messageToken = new Object();
    TtsControlPanel ttsControlPanel = null;

    /* ------------------------------------------------------------------ */
    /* Input handling                                                       */
    /* ------------------------------------------------------------------ */

    @Override
    public void onBackPressed() {
        // Each back press closes only the topmost open overlay, in this order. The reader itself
        // closes only when no overlay is showing and neither pagination nor layout is running.
        if (menuLayout.getVisibility() == View.VISIBLE) {
            closeMenuLayout();
        } else if (ttsControlPanel != null && ttsControlPanel.isShowing()) {
            ttsControlPanel.dismiss();
            getActiveWebView().dragMode = false;
        } else if (contextMenu != null && contextMenu.isShowing()) {
            contextMenu.dismiss();
            getActiveWebView().dragMode = false;
        } else if (highlightItems.dismissIfShowing()) {
            getActiveWebView().dragMode = false;
        } else if (getActiveWebView().dictionaryMenu != null && getActiveWebView().dictionaryMenu.isShowing()) {
            getActiveWebView().sendPageMessage(1);
            getActiveWebView().dragMode = false;
        } else if (getActiveWebView().selectionListener != null && getActiveWebView().selectionListener.isShowing()) {
            getActiveWebView().closeSearchMenu();
            getActiveWebView().dragMode = false;
        } else if (annotationPanel != null && annotationPanel.isShowing()) {
            annotationPanel.dismiss();
            getActiveWebView().dragMode = false;
        } else if (!pageWebView.pagingInProgress && !getActiveWebView().layoutInProgress) {
            // All three page views stop their page tasks before closeReader, so no view keeps
            // working on a closing reader.
            leftWebView.stopPageTasks();
            centerWebView.stopPageTasks();
            rightWebView.stopPageTasks();
            closeReader(true, false, true);
        } else if (!closePending) {
            // Pagination is still running: ask it to stop and close afterwards
            pageWebView.stopRequested = true;
            // Pagination cannot be cut short here, so its callbacks are routed to this activity's
            // handler, which finishes the close once pagination stops.
            pageWebView.callbackHandler = eventHandler;
            if (getActiveWebView().layoutInProgress) {
                getActiveWebView().stopPageTasks();
                getActiveWebView().cancelPagination();
            }
            // While closePending is true, further back presses match no branch and do nothing. The
            // three per-view flags start over at false for this close attempt.
            closePending = true;
            firstViewClosed = false;
            secondViewClosed = false;
            thirdViewClosed = false;
        }
    }

    @Override
    public void onClick(View view) {
        // Every click clears keepMenuOpen. Only search, orientation lock and the return-page
        // buttons set it again.
        keepMenuOpen = false;
        menuTouched = false;
        int id = view.getId();
        if (id == com.calrovio.epub.reader.app.R.id.top_menu_home) {
            goHome();
        } else if (id == com.calrovio.epub.reader.app.R.id.top_menu_list) {
            showContentList(true);
        } else if (id == com.calrovio.epub.reader.app.R.id.top_menu_media_overlay) {
            toggleMediaOverlay();
        } else if (id == com.calrovio.epub.reader.app.R.id.top_menu_tts_start_or_stop) {
            // The button's selected state picks the action: selected stops TTS, unselected starts
            // it.
            if (ttsStartStopButton.isSelected()) {
                stopTts();
            } else {
                startTts();
            }
        } else if (id == com.calrovio.epub.reader.app.R.id.top_menu_tts_pause_or_resume) {
            // Here selected means paused, so selected resumes and unselected pauses.
            if (ttsPauseResumeButton.isSelected()) {
                resumeTts();
            } else {
                pauseTts();
            }
        } else if (id == com.calrovio.epub.reader.app.R.id.top_menu_tts_panel) {
            showTtsPanel();
        } else if (id == com.calrovio.epub.reader.app.R.id.top_menu_option) {
            showOptions();
        } else if (id == com.calrovio.epub.reader.app.R.id.top_menu_search) {
            keepMenuOpen = true;
            openSearch("");
        } else if (id == com.calrovio.epub.reader.app.R.id.top_menu_book_mark_off) {
            addBookmark();
        } else if (id == com.calrovio.epub.reader.app.R.id.top_menu_book_mark_on) {
            removeBookmark();
        } else if (id == com.calrovio.epub.reader.app.R.id.orientation_lock) {
            keepMenuOpen = true;
            setOrientationLock(orientationLockCheck.isChecked());
        } else if (id == com.calrovio.epub.reader.app.R.id.return_prev_page) {
            keepMenuOpen = true;
            returnToPrevPage();
        } else if (id == com.calrovio.epub.reader.app.R.id.return_next_page) {
            keepMenuOpen = true;
            returnToNextPage();
        } else if (id == com.calrovio.epub.reader.app.R.id.video_full_screen) {
            enterVideoFullScreen();
        } else if (id == com.calrovio.epub.reader.app.R.id.close_video_full_screen) {
            exitVideoFullScreen();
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

        // Orientation is derived from the screen size rather than from newConfig. The global value
        // is compared and updated, so other configuration changes return early without a
        // re-layout.
        int currentOrientation = DeviceUtils.getOrientationBySize(context);
        if (ReaderFlags.orientation == currentOrientation) {
            // Orientation unchanged
            return;
        }
        ReaderFlags.orientation = currentOrientation;

        // If pages are not yet ready, spawn a waiter then re-layout
        if (!isPagesLoaded()) {
            // Until pages are loaded, a daemon waiter thread handles the re-layout. Being a
            // daemon, it does not keep the process alive.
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
        // This runs before the layout choice below, which reads epubFormat.
        readIntentExtras();

        // Page config 3 in landscape shows the empty screen. Views are then never initialized,
        // contentEnabled stays false so onResume skips web view setup, and instance is not set.
        boolean pageConfigBlankMode = PreferenceStore.getPageConfig(context) == 3;
        int currentOrientation = DeviceUtils.getOrientationBySize(context);

        if (pageConfigBlankMode
                && currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Show empty screen instead of the book
            contentEnabled = false;
            setContentView(com.calrovio.epub.reader.app.R.layout.app_empty_layout);
            ((LinearLayout) findViewById(com.calrovio.epub.reader.app.R.id.app_empty_ll))
                    .setBackgroundColor(DeviceUtils.getThemeColor(context, PreferenceStore.getBookBackground(context)));
            updateScreenMode(false);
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

            // instance is published only after views and book are initialized.
            instance = this;
            applyMenuLayouts(
                    getBookmarkViewType(),
                    bottomMarginLayout, bottomPaddingLayout,
                    colorMenu, contentLayout, bottomBarLayout, footerLayout, menuBarLayout
            );
            DeviceUtils.setImmersiveMode(getWindow(), true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Teardown runs only when a finish was requested and onResume has initialized the views.
        // Otherwise only the base class cleans up.
        if (!finishRequested || !initialized) return;

        // unregisterReceiver throws when the receiver is not registered, so that case is ignored.
        try {
            unregisterReceiver(screenReceiver);
        } catch (Exception ignored) {
        }

        // Input is disabled and media stopped before the views are emptied and destroyed, so no
        // touch or playback reaches a view being torn down.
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

        leftWebView.releaseResources();
        centerWebView.releaseResources();
        rightWebView.releaseResources();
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

        // The web views are detached from their parent before destroy. Destroying a WebView still
        // attached to the view hierarchy is not supported.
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

        // After this point every web view field is null, so any later call that reaches them
        // fails.
        leftWebView = null;
        centerWebView = null;
        rightWebView = null;
        ttsWebView = null;
        pageWebView = null;
        searchWebView = null;

        Runtime.getRuntime().gc();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // During a pinch, keys bypass page turning and the menu logic.
        if (isPinchActive()) {
            return super.onKeyDown(keyCode, event);
        }

        // Volume or page down turns with argument 2, up with 1. When handlePageKey returns false,
        // the key falls through to super, so volume keys then act normally.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
            if (handlePageKey(2) == true)
                return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_PAGE_UP) {
            if (handlePageKey(1) == true)
                return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The menu key is consumed without effect while the menu is already visible. Otherwise
            // it closes the first showing overlay in the same order as back, except the TTS panel.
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
            if (highlightItems.dismissIfShowing()) {
                getActiveWebView().dragMode = false;
                return true;
            }
            // 사전 메뉴 닫기
            else if (getActiveWebView().dictionaryMenu != null && getActiveWebView().dictionaryMenu.isShowing()) {
                // 선택 영역 해제
                getActiveWebView().sendPageMessage(1);

                // 롱탭 액션 종료
                getActiveWebView().dragMode = false;
                return true;
            }
            // 검색 메뉴 닫기
            else if (getActiveWebView().selectionListener != null && getActiveWebView().selectionListener.isShowing()) {
                // 검색 메뉴 해제
                getActiveWebView().closeSearchMenu();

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
            // With no overlay showing, the menu is marked hidden and the layout is hidden 70 ms
            // later. The key still goes to super.
            setMenuShown(false);
            new Handler().postDelayed(new HideMenuRunnable(this), 70);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (contentEnabled) {
            // Web view setup happens once, 100 ms after the first resume. Later resumes only
            // redraw the three page views. initialized also gates the teardown in onDestroy.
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
    public int getFixedValue() {
        // -1 means no fixed value is in use.
        return AppConfig.useFixedValue ? ReaderFlags.fixedValue : -1;
    }

    @Override
    public int getBookMode() {
        return bookInfo.fontSize;
    }

    /**
     * Starts pagination and posts a message to the event handler.
     */
    @Override
    void onPaginationRequested(int calledFrom) {
        pageWebView.set_pagenation_called_from(calledFrom);
        // If no spine items are stored yet, show a dialog and prepare them
        if (bookLoader.countSpineItems(bookInfo) == 0) {
            showDefaultDialog("");
            bookLoader.prepareBook(bookInfo, context);
        }
        loadBookmarks();
        paginationCalledFrom = calledFrom;
        eventHandler.sendEmptyMessage(2);
    }

    @Override
    public int[] getDefaultValues() {
        // A copy is returned so callers cannot change the shared defaults.
        return AppConfig2.pageMargins.clone();
    }

    @Override
    public int getCurrentIndex() {
        return ReaderGlobals.mIndex;
    }

    @Override
    void setMediaVolume(int volume) {
        // Volume changes only while auto-turn is on. The AudioManager is fetched once and reused,
        // and flag 0 shows no volume UI.
        if (autoTurnEnabled) {
            if (audioManager == null)
                audioManager = (AudioManager) context.getSystemService(AUDIO_SERVICE);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        }
    }

    @Override
    public TextAlign getTextAlign() {
        // Values other than 2 and 3 yield ORIGINAL.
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
     * This differs from requestPlayback only in setting playNextPage and using message 7. A delay
     * of zero or less posts at once.
     */
    public void requestNextPlayback(int delay) {
        playNextPage = true;
        sendTextToWebViews("");

        if (delay > 0)
            eventHandler.sendEmptyMessageDelayed(7, delay);
        else
            eventHandler.sendEmptyMessage(7);
    }

    @Override
    public ThemeColor getThemeColor() {
        // Background values other than 1 and 2 yield SEPIA.
        ThemeColor result = ThemeColor.SEPIA;
        int subeMode = PreferenceStore.getBookBackground(context);

        if (subeMode == 1)      result = ThemeColor.WHITE;      // 화이트 모드
        else if (subeMode == 3) result = ThemeColor.SEPIA;      // 세피아 모드
        else if (subeMode == 2) result = ThemeColor.BLACK;      // 다크 모드
        return result;
    }

    /**
     * playNextPage is cleared, and message 8 is posted at once when delay is zero or less.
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
        // View types other than 3 and 4 yield SINGLE.
        PageMode result = PageMode.SINGLE;
        int bookmarkViewType = getBookmarkViewType();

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
    void startMediaPlayback(int mode) {
        // Playback needs auto-turn on, media active and pages loaded, otherwise nothing happens
        // and playNextPage keeps its value.
        if (!autoTurnEnabled || !mediaActive || isPagesLoaded() == false)
            return;
        // Nothing to play on this page: retry later
        if (getActiveWebView().pendingHighlights.size() == 0) {
            mediaController.stop(false);
            eventHandler.sendEmptyMessageDelayed(8, 1000L);
        }
        else {
            MediaFragment playFrag = mediaController.getCurrentItem();
            // Mode 1 only moves the start position when the current fragment is non-empty and
            // covers the page offset, ends included. With a fragment of 120 to 180, offset 150
            // only moves the position, while offset 181 restarts playback. playNextPage is already
            // false on this early return.
            if (mode == 1 && !playNextPage && playFrag != null && playFrag.endPosition - playFrag.startPosition > 0
                    && (playFrag.startPosition <= getActiveWebView().location.offset && getActiveWebView().location.offset <= playFrag.endPosition)) {
                // 이미 TTS 재생중 이면 포지션 만 이동 처리한다
                mediaController.setStartPosition(getActiveWebView().location.chapterIndex, getActiveWebView().location.offset);
                return;
            }
            mediaController.stop(false);
            int resumePos = -1;
            int playMode = 0;

            // Look up a saved position for this chapter and anchor
            if (restorePosition) {
                // restorePosition is one-shot. The first saved position in the same chapter whose
                // anchor matches, or is empty, wins and selects play mode 1.
                restorePosition = false;
                for (int i = 0; i < savedPositions.size(); ++i) {
                    if (((MediaFragment) savedPositions.get(i)).spineIndex == bookInfo.spineIndex &&
                            (((MediaFragment) savedPositions.get(i)).fragmentId.equals(anchorText) || ((MediaFragment) savedPositions.get(i)).fragmentId.equals(""))) {
                        resumePos = ((MediaFragment) savedPositions.get(i)).smilIndex;
                        playMode = 1;
                        break;
                    }
                }
            }

            // The sequential position overrides any restored position and selects play mode 2. The
            // flag is not cleared here, so it applies to every later start.
            if (useSequentialPosition) {
                resumePos = sequentialPosition;
                playMode = 2;
            }
            // A new player is built for every start and gets its start position, items and
            // page-break setting before play is called.
            mediaController = null;
            mediaController = new MediaOverlayPlayer(context, getBookmarkViewType());
            mediaController.setStartPosition(getActiveWebView().location.chapterIndex, getActiveWebView().location.offset);
            mediaController.setItems(getActiveWebView().pendingHighlights);
            mediaController.setSkipPageBreaks(ttsEnabled);
            mediaState = mediaController.play(getActiveWebView().location.offset, playNextPage, resumePos, playMode);
            // Update the media overlay menu if it is visible
            if (contextMenu != null && contextMenu.isShowing() == true)
                contextMenu.updateForState(mediaState);

            // Playback state is synced only when cloud sync is on and a document syncer exists.
            if (AppConfig2.syncEnabled == true && SyncRegistry.documentSyncer != null) {
                syncPlaybackState(mediaState);
            }

            getActiveWebView().uiHandler.sendEmptyMessage(99996);
        }
        playNextPage = false;
    }

    @Override
    public FrameLayout getReflowBody() {
        return (FrameLayout) findViewById(com.calrovio.epub.reader.app.R.id.reflow_body);
    }

    @Override
    void playFromItem(int index) {
        // A player must already exist. It is replaced by one that starts at the given item with
        // play mode 2.
        mediaController.stop(false);
        mediaController = null;
        mediaController = new MediaOverlayPlayer(context, getBookmarkViewType());
        mediaController.setStartPosition(getActiveWebView().location.chapterIndex, getActiveWebView().location.offset);
        mediaController.setItems(getActiveWebView().pendingHighlights);
        mediaController.setSkipPageBreaks(ttsEnabled);
        mediaState = mediaController.play(getActiveWebView().location.offset, playNextPage, index, 2);
        if (contextMenu != null && contextMenu.isShowing() == true)
            contextMenu.updateForState(mediaState);

        // 클라우드 다바이스 싱크 옵션이 켜짐 처리된 상태이고 다비이스 싱크 객체가 존재할때만 실행한다
        if (AppConfig2.syncEnabled == true && SyncRegistry.documentSyncer != null) {
            syncPlaybackState(mediaState);
        }
    }

    @Override
    public SavedState getSavedState() {
        SavedState savedState = new SavedState();
        Intent intent = getIntent();
        // Missing int extras read as 0. The string and parcelable may be null.
        savedState.position = intent.getIntExtra("intent_extra_data_for_library_int1", 0);
        savedState.pageCount = intent.getIntExtra("intent_extra_data_for_library_int2", 0);
        savedState.lastHref = intent.getStringExtra("intent_extra_data_for_library_String1");
        savedState.superState = intent.getParcelableExtra("intent_extra_data_for_library_Parcelable1");

        return savedState;
    }

    @Override
    public void onHomeRequested() {
        goHome();
    }

    @Override
    void cleanUp() {
        // Pending callbacks and messages tagged with messageToken are removed before base cleanup.
        eventHandler.removeCallbacksAndMessages(messageToken);
        super.cleanUp();
    }
}
