package com.calrovio.epub.reader.epub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import com.calrovio.epub.lib.model.FlowAppearanceEntry;
import com.calrovio.epub.lib.state.ReaderGlobals;
import com.calrovio.epub.lib.state.ReaderSession;
import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.lib.types.ResourceLoader;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.curl.Reflow_CurlView;
import com.calrovio.epub.reader.custom.BrightnessControl;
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
import com.calrovio.epub.reader.model.PendingLoad;
import com.calrovio.epub.reader.model.SpineItem;
import com.calrovio.epub.reader.util.DevBuildNotice;
import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.reader.util.ReaderUtil;
import java.util.ArrayList;

/**
 * Reader activity for reflowable books shown one page at a time. It acts as the listener for its
 * own menus, seek bar, page, playback and loading events. Three ReflowWebViews (left, centre,
 * right) show content, and separate search, pagination and TTS webviews support them.
 */
public class ReflowBookOnePage extends BaseReaderActivity implements
        View.OnClickListener, PlaybackListener, PageListener, EventHandler, MenuControl, NavigationControl, SeekListener,
        PagerListener, ProgressListener, CloseListener, ReaderSettingsAccess,
        BookLoadListener, BookHost, ReaderView {

    private FrameLayout menuLayout;
    private ImageView closeVideoFullScreenButton;
    int pageModeDirect;
    boolean mAsyncLoad;
    boolean isLoadingPage = false;
    private int epubType = 1;
    private BookInfo sourceBookInfo = null;
    private String targetLocator = "";
    private PendingLoad pendingLoad = null;
    private int pageIndex = 0;
    int statusBarHeight = 0;

    // ── Top menu panels and their child widgets ──────────────────
    LinearLayout topMenuContainer = null;
    LinearLayout topMenuBookmarkPanel = null;
    LinearLayout mPageInformationLayout = null;
    private FrameLayout contentsLayoutForWebview = null;
    private FrameLayout pageContainer = null;
    LinearLayout topMenubarPanel = null;
    private ImageView topMenuHome = null;
    ImageView topMenuList = null;
    private TextView pageNumberTextview = null;
    TextView leftPageTextview = null;
    TextView rightPageTextview = null;
    ImageView topMenuMediaOverlay = null;
    ImageView topMenuTtsStart = null;
    ImageView topMenuTtsPauseOrResume = null;
    ImageView topMenuTtsPanel = null;
    ImageView settingsButton = null;
    ImageView searchButton = null;
    private ImageView bookmarkButton = null;
    private LinearLayout bookmarkBottombarPanel = null;
    private LinearLayout topMenuTtsStartBookmarkOffToggleOn = null;
    private LinearLayout bottomBarPanel = null;
    LinearLayout brightnessSeekbarPanel = null;
    private BrightnessControl brightnessControl = null;
    private LinearLayout pageMoveMenu = null;
    LinearLayout pageSeekbarPanel = null;
    private LinearLayout seekbarMenu = null;
    CheckBox lockOrientationCheckbox = null;
    private SeekBar pageNavigationSeekbar = null;
    TextView pageNaviTextLeft = null;
    TextView pageNaviTextMiddle = null;
    private TextView tocTextCenter = null;
    TextView chapterView = null;

    // ── WebViews (pagenation, render, search, tts) ───────────────
    SearchWebView pageNaviSearchWebview = null;
    PageWebView pageNavigationWebview = null;
    EPubTtsWebView ttsWebview = null;
    ReflowWebView epubWebviewLeft = null;
    ReflowWebView epubWebview = null;
    ReflowWebView epubWebviewRight = null;

    private ArrayList tocEntries = new ArrayList<>();
    /**
     * Passed to setActiveWebView at the end of view setup, so it must be set before setUpViews
     * runs.
     */
    private int visibleWebviewIndex = 2;
    /**
     * Set in initReader to the book's stored column and row counts, just before those counts are
     * replaced by the orientation-based layout; -1 until then.
     */
    private int sjlastSpineFlag = -1;
    private int sjlastPageFlag = -1;

    // ── Reader data (book id, title, author, current pager data) ──
    private String bookIdx = "";
    private String bookTitle = "";
    private String authorName = "";
    private String pageNaviCurrentTitle = "";
    SpineDao bookDao = null;
    private int tocIndex = 0;
    private int currentPage = 0;
    private boolean isPendingLoad = false;
    AudioManager audioManager = null;
    private boolean isBookMarkMenubarVisible = false;
    private int alreadyExistInBookShelf = 0;
    Reflow_CurlView curlView = null;
    boolean mRefresh = false;
    private FrameLayout reflowBody = null;
    private FrameLayout epubLayoutContainer = null;
    private ArrayList mFileHistory = new ArrayList<>();
    private LinearLayout immersiveBottomMargin = null;
    private LinearLayout immersiveRightMargin = null;
    private LinearLayout immersiveRightMargin2 = null;
    private LinearLayout immersiveRightMargin3 = null;
    private LinearLayout immersiveRightMargin4 = null;
    private int requestedOrientation = -1;
    private SelectionHandleOverlay htmLibMng = null;

    BroadcastReceiver epubBookPageReceiver = new ReflowBookBroadcastReceiver(
            this);

    private MediaOverlayPlayer mediaOverlay = null;
    private boolean mIsMediaInit = false;
    boolean mIsMediaOverlay = false;
    ArrayList mBookmark = new ArrayList<>();
    EPubTtsHighlightView ttsHighlightView = null;

    /**
     * Reads the launch extras. Missing ints fall back to format 1, status bar height 0 and
     * not-from-bookshelf 0. A missing settings parcel leaves sourceBookInfo null, so initReader
     * loads the book from the store instead.
     */
    private void readIntentExtras() {
        final Intent intent = getIntent();

        bookIdx = intent.getStringExtra("intent_book_id");
        epubType = intent.getIntExtra("intent_epub_format", 1);

        statusBarHeight = intent.getIntExtra("intent_status_bar_height", 0);

        sourceBookInfo = (BookInfo) intent.getParcelableExtra("intent_reflow_settings_save");
        targetLocator = intent.getStringExtra("intent_reflow_settings_language");
        pendingLoad = (PendingLoad) intent.getParcelableExtra("intent_reflow_using_toc");
        alreadyExistInBookShelf = intent.getIntExtra("called_from_bookshelf", 0);
        // This is a static field, so the value set here is seen by every other user of AppConfig2,
        // not only this activity.
        AppConfig2.epubSourceType = (ResourceLoader) intent.getSerializableExtra("intent_epub_source_type");

        // The Japanese EPUB format is recorded only when Japanese layout is enabled and the
        // language extra is exactly "ja".
        if (AppConfig.japaneseLayout) {
            if (targetLocator.equals("ja")) {
                AppConfig.japaneseEpubFormat = epubType;
            }
        }
    }

    /**
     * Binds the widgets, the listeners and the six webviews. setActiveWebView and the page-curl
     * wiring rely on the webviews already being found and given their delegate, so the order below
     * matters.
     */
    private void setUpViews() {
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        // Hardware volume keys then change media volume, which is what TTS and media overlay
        // playback use.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // In embedded mode the menu widgets are created in code instead of being taken from the layout
        if (AppConfig2.embeddedMode) {
            topMenuContainer = new LinearLayout(context);
            topMenuBookmarkPanel = new LinearLayout(context);
            topMenubarPanel = new LinearLayout(context);

            topMenuHome = new ImageView(context);
            topMenuList = new ImageView(context);
            topMenuMediaOverlay = new ImageView(context);
            topMenuTtsStart = new ImageView(context);
            topMenuTtsPauseOrResume = new ImageView(context);
            topMenuTtsPanel = new ImageView(context);
            settingsButton = new ImageView(context);
            searchButton = new ImageView(context);
            bookmarkButton = new ImageView(context);

            bookmarkBottombarPanel = new LinearLayout(context);
            topMenuTtsStartBookmarkOffToggleOn = new LinearLayout(context);
            bottomBarPanel = new LinearLayout(context);
            brightnessSeekbarPanel = new LinearLayout(context);
            brightnessControl = new BrightnessControl(context);
            pageMoveMenu = new LinearLayout(context);
            pageSeekbarPanel = new LinearLayout(context);
            seekbarMenu = new LinearLayout(context);

            lockOrientationCheckbox = new CheckBox(context);

            tocTextCenter = new TextView(context);
            chapterView = new TextView(context);
            pageNaviTextLeft = new TextView(context);
            pageNaviTextMiddle = new TextView(context);
            pageNavigationSeekbar = new SeekBar(context);

            menuLayout = new FrameLayout(context);
            closeVideoFullScreenButton = new ImageView(context);
            immersiveBottomMargin = new LinearLayout(context);
            immersiveRightMargin = new LinearLayout(context);
            immersiveRightMargin2 = new LinearLayout(context);
            immersiveRightMargin3 = new LinearLayout(context);
            immersiveRightMargin4 = new LinearLayout(context);
        } else {
            topMenuContainer = (LinearLayout) findViewById(R.id.adjust_top_pannel_menu);
            topMenuBookmarkPanel = (LinearLayout) findViewById(R.id.adjust_book_mark_on);
            topMenubarPanel = (LinearLayout) findViewById(R.id.top_pannel_menu);
            topMenuHome = (ImageView) findViewById(R.id.top_menu_home);
            topMenuList = (ImageView) findViewById(R.id.top_menu_list);
            topMenuMediaOverlay = (ImageView) findViewById(R.id.top_menu_media_overlay);
            topMenuTtsStart = (ImageView) findViewById(R.id.top_menu_tts_start_or_stop);
            topMenuTtsPauseOrResume = (ImageView) findViewById(R.id.top_menu_tts_pause_or_resume);
            topMenuTtsPanel = (ImageView) findViewById(R.id.top_menu_tts_panel);
            settingsButton = (ImageView) findViewById(R.id.top_menu_option);
            searchButton = (ImageView) findViewById(R.id.top_menu_search);
            bookmarkButton = (ImageView) findViewById(R.id.top_menu_book_mark_off);

            bookmarkBottombarPanel = (LinearLayout) findViewById(R.id.top_book_mark_on_menu);
            topMenuTtsStartBookmarkOffToggleOn = (LinearLayout) findViewById(R.id.top_menu_book_mark_on);
            bottomBarPanel = (LinearLayout) findViewById(R.id.bottom_pannel_menu);
            brightnessSeekbarPanel = (LinearLayout) findViewById(R.id.brightness_control_container);
            brightnessControl = (BrightnessControl) findViewById(R.id.brightness_control);
            pageMoveMenu = (LinearLayout) findViewById(R.id.page_move_menu);
            pageSeekbarPanel = (LinearLayout) findViewById(R.id.page_navi_display);
            seekbarMenu = (LinearLayout) findViewById(R.id.bottom_pannel_seekbar_menu);

            lockOrientationCheckbox = (CheckBox) findViewById(R.id.orientation_lock);

            tocTextCenter = (TextView) findViewById(R.id.toc_text);
            chapterView = (TextView) findViewById(R.id.page_in_spine);
            pageNaviTextLeft = (TextView) findViewById(R.id.page_navi_text);
            pageNaviTextMiddle = (TextView) findViewById(R.id.page_navi_page_number);
            pageNavigationSeekbar = (SeekBar) findViewById(R.id.page_navi_seekbar);

            menuLayout = (FrameLayout) findViewById(R.id.video_full_screen);
            closeVideoFullScreenButton = (ImageView) findViewById(R.id.close_video_full_screen);
            immersiveBottomMargin = (LinearLayout) findViewById(R.id.immersive_mode_bottom_margin);
            immersiveRightMargin = (LinearLayout) findViewById(R.id.immersive_mode_right_margin);
            immersiveRightMargin2 = (LinearLayout) findViewById(R.id.immersive_mode_right_margin2);
            immersiveRightMargin3 = (LinearLayout) findViewById(R.id.immersive_mode_right_margin3);
            immersiveRightMargin4 = (LinearLayout) findViewById(R.id.immersive_mode_right_margin4);
        }

        // These views are always taken from the layout, even in embedded mode, so the layout must
        // contain them in both modes.
        mPageInformationLayout = (LinearLayout) findViewById(R.id.contents_layout);
        contentsLayoutForWebview = (FrameLayout) findViewById(R.id.contents_layout_for_webview);
        ttsHighlightView = (EPubTtsHighlightView) findViewById(R.id.tts_highlight_view);
        pageContainer = (FrameLayout) findViewById(R.id.contents_framelayout);
        // On devices whose Build.BRAND is "Jide", the low-profile flag and the system UI
        // visibility listener are not applied.
        if (!Build.BRAND.equals("Jide")) {
            mPageInformationLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            mPageInformationLayout.setOnSystemUiVisibilityChangeListener(new SystemUiVisibilityListener(this));
        }

        topMenuHome.setOnClickListener(this);
        topMenuList.setOnClickListener(this);

        pageNumberTextview = (TextView) findViewById(R.id.display_page_number);
        pageNumberTextview.setOnClickListener(this);
        leftPageTextview = (TextView) findViewById(R.id.return_prev_page);
        // The previous and next page labels start empty and invisible until a page jump gives them
        // something to show.
        leftPageTextview.setText("");
        leftPageTextview.setVisibility(View.INVISIBLE);
        leftPageTextview.setOnClickListener(this);
        rightPageTextview = (TextView) findViewById(R.id.return_next_page);
        rightPageTextview.setText("");
        rightPageTextview.setVisibility(View.INVISIBLE);
        rightPageTextview.setOnClickListener(this);

        topMenuMediaOverlay.setOnClickListener(this);
        topMenuTtsStart.setOnClickListener(this);
        topMenuTtsPauseOrResume.setOnClickListener(this);
        topMenuTtsPanel.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        bookmarkButton.setOnClickListener(this);
        topMenuTtsStartBookmarkOffToggleOn.setOnClickListener(this);

        brightnessControl.setOnBrightnessChangeListener(new PageViewListener(this));
        if (ReaderState.hideBrightness) {
            brightnessControl.setVisibility(View.GONE);
        }

        lockOrientationCheckbox.setOnClickListener(this);

        tocTextCenter.setText("");
        chapterView.setText("");
        pageNaviTextLeft.setText("");
        pageNaviTextMiddle.setText("");

        pageNavigationSeekbar
                .setOnSeekBarChangeListener(new SeekBarListener(this));

        // One controller is the delegate for all six webviews, so their callbacks all go to the
        // same place.
        final ReflowControllerImpl controller = new ReflowControllerImpl(this);

        pageNaviSearchWebview = (SearchWebView) findViewById(R.id.search_webview);
        pageNaviSearchWebview.setWebViewDelegate(controller);
        pageNaviSearchWebview.setVisible(false);

        pageNavigationWebview = (PageWebView) findViewById(R.id.page_webview);
        pageNavigationWebview.setWebViewDelegate(controller);
        pageNavigationWebview.setVisible(false);

        ttsWebview = (EPubTtsWebView) findViewById(R.id.tts_webview);
        ttsWebview.setWebViewDelegate(controller);
        ttsWebview.setVisible(false);

        epubWebviewLeft = (ReflowWebView) findViewById(R.id.reflow_webview_0);
        epubWebviewLeft.setWebViewDelegate(controller);
        epubWebviewLeft.setVisible(false);
        epubWebviewLeft.setVerticalScrollBarEnabled(false);
        epubWebviewLeft.setHorizontalScrollBarEnabled(false);
        epubWebviewLeft.viewName = "reflow_webview_0";

        epubWebview = (ReflowWebView) findViewById(R.id.reflow_webview_1);
        epubWebview.setWebViewDelegate(controller);
        epubWebview.setVisible(false);
        epubWebview.setVerticalScrollBarEnabled(false);
        epubWebview.setHorizontalScrollBarEnabled(false);
        epubWebview.viewName = "reflow_webview_1";

        epubWebviewRight = (ReflowWebView) findViewById(R.id.reflow_webview_2);
        epubWebviewRight.setWebViewDelegate(controller);
        epubWebviewRight.setVisible(false);
        epubWebviewRight.setVerticalScrollBarEnabled(false);
        epubWebviewRight.setHorizontalScrollBarEnabled(false);
        epubWebviewRight.viewName = "reflow_webview_2";

        // All three reflow webviews share the same content container.
        epubWebviewLeft.set_contents_framelayout(pageContainer);
        epubWebview.set_contents_framelayout(pageContainer);
        epubWebviewRight.set_contents_framelayout(pageContainer);

        menuLayout.setVisibility(View.GONE);
        menuLayout.setOnClickListener(this);
        closeVideoFullScreenButton.setOnClickListener(this);

        setActiveWebView(visibleWebviewIndex);

        // With page curl on, the curl view is drawn over the reflow webviews. Each webview gets a
        // reference to it and to the contents layout, and the curl background follows the current
        // theme colour.
        if (AppConfig.usePageCurl) {
            curlView = (Reflow_CurlView) findViewById(R.id.curlView);
            curlView.setVisibility(View.VISIBLE);
            curlView.setPageProvider(new CurlBitmapProvider(this));
            curlView.setSizeChangedObserver(new ViewModeCallback(this));
            curlView.setCurrentIndex(1073741823);
            curlView.setAllowLastPageCurl(false);
            curlView.callback = this;
            int themecolor = DeviceUtils.getThemeColor(context,
                    PreferenceStore.getTheme(context));
            curlView.setBackgroundColor(themecolor);

            epubWebviewLeft.curlView = curlView;
            epubWebview.curlView = curlView;
            epubWebviewRight.curlView = curlView;

            epubWebviewLeft.contentsLayout = mPageInformationLayout;
            epubWebview.contentsLayout = mPageInformationLayout;
            epubWebviewRight.contentsLayout = mPageInformationLayout;
        }

        reflowBody = (FrameLayout) findViewById(R.id.reflow_body);
        epubLayoutContainer = new FrameLayout(this);

        ViewGroup.LayoutParams mViewLayoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        epubLayoutContainer.setLayoutParams(mViewLayoutParams);

        // The saved orientation is applied straight away. The lock checkbox is checked for any
        // value other than SCREEN_ORIENTATION_UNSPECIFIED.
        requestedOrientation = PreferenceStore.getOrientation(context);
        setRequestedOrientation(requestedOrientation);

        // set check box
        if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            lockOrientationCheckbox.setChecked(false);
        } else {
            lockOrientationCheckbox.setChecked(true);
        }

        // This is the same view as contentsLayoutForWebview.
        FrameLayout forLib = (FrameLayout) findViewById(R.id.contents_layout_for_webview);
        DevBuildNotice.show(jniCheckLibType(), this, forLib);
    }

    /**
     * Jumps to the position chosen from the TOC or the page seek bar. If the first TOC entry has
     * usePageNumber "Y", currentPage is treated as a book-wide page number. Otherwise tocIndex
     * picks a NavPoint. With an empty TOC the method only clears isLoadingPage and hides the seek
     * bar panel.
     */
    final void navigateToTocEntry() {
        isLoadingPage = false;
        pageSeekbarPanel.setVisibility(View.INVISIBLE);
        if (tocEntries.size() == 0) {
            return;
        }
        // The media overlay is stopped only once it has been initialised.
        if (mIsMediaOverlay) {
            if (mIsMediaInit) {
                mediaOverlay.stop(false);
            }
        }
        isPendingLoad = true;

        if (((NavPoint) tocEntries.get(0)).usePageNumber.equals("Y") == true) {
            pageNumberTextview.setText(pageNaviTextMiddle.getText());
            // If no spine holds currentPage, the method returns with isPendingLoad already true
            // and the page label already updated.
            int newSpineIndex = findSpineIndex(currentPage);
            if (newSpineIndex == -1) {
                return;
            }

            int lastspineIndex = getCurrentWebView().getSpineIndex();
            int lastPageIndex = getCurrentWebView().getSpinePage();

            // The page inside the spine is the global page minus that spine's start page. For
            // example, page 57 in a spine starting at page 50 gives 7. pageList of the current
            // webview must have an entry at newSpineIndex.
            int newPagePosition = currentPage
                    - ((SpineItem) getCurrentWebView().pageList
                    .get(newSpineIndex)).startPage;

            bookInfo.spineIndex = newSpineIndex;
            bookInfo.spinePage = newPagePosition;

            pageModeDirect = 1;
            resetPageIndex();

            // If the target is in the spine already loaded, the page is flipped in place.
            // Otherwise the pages are rendered again.
            if (lastspineIndex == bookInfo.spineIndex) {
                getCurrentWebView().flipToPage(
                        newPagePosition, lastPageIndex, "", true, 0);
            } else {
                renderPages();
            }
        } else {
            int lastspineIndex = getCurrentWebView().getSpineIndex();
            int lastPageIndex = getCurrentWebView().getSpinePage();
            // An empty anchor means the chapter's first page. A non-empty one is passed on so the
            // webview can find that anchor.
            pageNaviCurrentTitle = ((NavPoint) tocEntries.get(tocIndex)).anchor;
            bookInfo.spineIndex = ((NavPoint) tocEntries
                    .get(tocIndex)).spineIndex;
            bookInfo.spinePage = 1;
            resetPageIndex();

            if (lastspineIndex == bookInfo.spineIndex) {
                if (pageNaviCurrentTitle.equals("")) {
                    getCurrentWebView().flipToPage(1, lastPageIndex, "", true, 0);
                } else {
                    getCurrentWebView().flipToPage(1, lastPageIndex,
                            pageNaviCurrentTitle, false, 0);
                }
            } else {
                // Before renderPages, pageModeDirect is 1 when there is no anchor and 3 when there
                // is one.
                if (pageNaviCurrentTitle.equals("")) {
                    pageModeDirect = 1;
                } else {
                    pageModeDirect = 3;
                }
                renderPages();
            }
        }

        chapterView.setVisibility(View.VISIBLE);
    }

    /**
     * Registers the page and pagination broadcasts, then builds bookInfo and prepares the three
     * reflow webviews for it.
     */
    private void initReader() {
        //BroadcastReceiver Initialize
        IntentFilter inFilter = new IntentFilter();
        inFilter.addAction("page");
        inFilter.addAction("start_text_search");
        inFilter.addAction("refresh_authoring_book");
        inFilter.addAction("spine_pagenation_completed");
        inFilter.addAction("pagenation_completed");
        inFilter.addAction("pagenation_mathml_changed");
        registerReceiver(epubBookPageReceiver, inFilter);

        pageModeDirect = 1;

        // bookDao ends up as a BookStore. It has to exist before parseBookKey below.
        switch (2) {
            case 1:
                bookDao = new BookDao(context);
                break;
            case 2:
                bookDao = new BookStore(context);
                break;
            default:
                break;
        }

        // sourceBookInfo keeps the settings as loaded or as passed in. bookInfo is the working one
        // that is changed below (layout type, column and row counts).
        if (sourceBookInfo == null) {
            bookInfo = bookDao.parseBookKey(bookIdx);
            sourceBookInfo = ReaderUtil.cloneBookInfo(bookInfo);
        } else {
            bookInfo = ReaderUtil.cloneBookInfo(sourceBookInfo);
        }

        if (AppConfig2.embeddedMode) {
            if (ReaderState.isNightMode) {
                // A spineIndex of -1 means there is no shared position to take over. Otherwise the
                // shared position is copied into bookInfo and then cleared, so it is applied only
                // once.
                if (ReaderGlobals.sharedReaderData.spineIndex != -1) {
                    bookInfo.spinePage = -99;
                    bookInfo.spineIndex = ReaderGlobals.sharedReaderData.spineIndex;
                    bookInfo.locationNode = ReaderGlobals.sharedReaderData.locationNode;
                    bookInfo.locationOffset = ReaderGlobals.sharedReaderData.locationOffset;
                    bookInfo.locationEndNode = ReaderGlobals.sharedReaderData.locationEndNode;
                    bookInfo.locationEndOffset = ReaderGlobals.sharedReaderData.locationEndOffset;
                    bookInfo.locationText = ReaderGlobals.sharedReaderData.locationText;

                    ReaderGlobals.sharedReaderData.clear();
                }
            }
        }
        if (AppConfig2.embeddedMode) {
            if (ReaderState.isNightMode) {
                // An appearanceId of 900000 stores no custom appearance. Any other id minus 900001
                // is the entry index, so 900001 gives 0 and 900003 gives 2. That index must lie
                // inside the appearance entry list.
                if (bookInfo.appearanceId == 900000) {
                    storeReaderSettings(false, -1, "", "", "", "", "");
                } else {
                    final int storedAppearanceId = bookInfo.appearanceId - 900001;
                    storeReaderSettings(
                            true,
                            storedAppearanceId,
                            ((FlowAppearanceEntry) ReaderSession.getPageSettings().appearance.entries
                                    .get(storedAppearanceId)).name,
                            ((FlowAppearanceEntry) ReaderSession.getPageSettings().appearance.entries
                                    .get(storedAppearanceId)).textColor,
                            ((FlowAppearanceEntry) ReaderSession.getPageSettings().appearance.entries
                                    .get(storedAppearanceId)).backgroundColor,
                            ((FlowAppearanceEntry) ReaderSession.getPageSettings().appearance.entries
                                    .get(storedAppearanceId)).linkColor,
                            ((FlowAppearanceEntry) ReaderSession.getPageSettings().appearance.entries
                                    .get(storedAppearanceId)).backgroundImage);
                }
                ReaderGlobals.currentIndex = bookInfo.appearanceIndex;
            }
        }

        // Both copies get layout type 3, so the saved settings agree with what is shown.
        if (AppConfig.japaneseLayout) {
            if (bookInfo.language.equals("ja")) {
                bookInfo.layoutType = 3;
                sourceBookInfo.layoutType = 3;
            }
        }

        // This is created only after layoutType is final (after the Japanese override above),
        // because it is built with that value.
        htmLibMng = new SelectionHandleOverlay(context, pageContainer, bookInfo.layoutType);

        setCurrentSpinePage(0);

        pageIndex = 0;

        // The stored counts are kept in the two fields above before being replaced. One column
        // when getOrientationBySize returns 1, otherwise two; one row in both cases.
        sjlastSpineFlag = bookInfo.columnCount;
        sjlastPageFlag = bookInfo.rowCount;
        if (DeviceUtils.getOrientationBySize(context) == 1) {
            bookInfo.columnCount = 1;
            bookInfo.rowCount = 1;
        } else {
            bookInfo.columnCount = 2;
            bookInfo.rowCount = 1;
        }

        //Set BookTitle & Author
        bookTitle = bookInfo.title;
        authorName = bookInfo.author;

        applyThemeColors();

        // This runs after layoutType is settled, so all three webviews use the same final layout.
        epubWebviewLeft.applyPageLayout(bookInfo.layoutType);
        epubWebview.applyPageLayout(bookInfo.layoutType);
        epubWebviewRight.applyPageLayout(bookInfo.layoutType);

        PreferenceStore.setEpubAuthoringBookId(context, bookIdx);

        // Each reflow webview is given its own slot number, 0, 1 or 2.
        epubWebviewLeft.currentSpineIndex = 0;
        epubWebview.currentSpineIndex = 1;
        epubWebviewRight.currentSpineIndex = 2;

        epubWebviewLeft.statusBarHeight = statusBarHeight;
        epubWebview.statusBarHeight = statusBarHeight;
        epubWebviewRight.statusBarHeight = statusBarHeight;

        // The history list is cleared first so that loading it again does not add duplicate
        // entries.
        BookImporter td = new BookImporter(context);
        mFileHistory.clear();
        td.loadHistory(mFileHistory, bookInfo);
    }

}
