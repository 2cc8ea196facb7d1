package com.calrovio.epub.reader.epub;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calrovio.epub.lib.api.ApiCallbacks;
import com.calrovio.epub.lib.api.ApiConfig;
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
import com.calrovio.epub.lib.content.ContentRequest;
import com.calrovio.epub.lib.data.SearchHit;
import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.curl.Reflow_CurlView;
import com.calrovio.epub.reader.custom.BrightnessChangeListener;
import com.calrovio.epub.reader.custom.BrightnessControl;
import com.calrovio.epub.reader.database.SearchResultDao;
import com.calrovio.epub.reader.database.SpineDao;
import com.calrovio.epub.reader.epub.setting.SettingKey;
import com.calrovio.epub.reader.epub.view.EPubTtsHighlightView;
import com.calrovio.epub.reader.font.FontLangType;
import com.calrovio.epub.reader.highlight.HighlightController;
import com.calrovio.epub.reader.media.MediaOverlayPlayer;
import com.calrovio.epub.reader.media.PlaybackState;
import com.calrovio.epub.reader.model.AnnotationRecord;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.HistoryEntry;
import com.calrovio.epub.reader.model.PendingLoad;
import com.calrovio.epub.reader.model.SearchResult;
import com.calrovio.epub.reader.model.SpineItem;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.ReaderUtil;
import com.calrovio.epub.reader.widget.TtsControlListener;
import com.calrovio.epub.reader.widget.TtsControlPanel;
import java.util.ArrayList;

public class ReflowBookOnePage extends BaseReaderActivity implements View.OnClickListener, PlaybackListener, PageListener,
                                                                EventHandler, MenuControl, NavigationControl,
                                                                SeekListener, PagerListener, ProgressListener, CloseListener,
                                                                ReaderSettingsAccess, BookLoadListener,
                                                                BookHost,
                                                                ReaderView
{
    /**
     * Static, so one value is shared by every instance of this activity.
     */
    public static View sharedOverlayView = null;
    public static WebChromeClient.CustomViewCallback customViewCallback = null;
    public static ReflowBookOnePage instance = null;

    private FrameLayout menuLayout;
    private ImageView closeVideoFullScreenButton;

    int pageMode2;
    boolean isFinishing;
    boolean delayedHideArmed;

    private boolean isLoadingPage2 = false;
    private boolean keyEnabled = true;
    boolean autoPaginate = true;
    boolean isFirstRun = true;
    boolean initialized = false;

    private int epubFormat = 1;

    private BookInfo pendingSettings = null;

    private String language = "";

    private PendingLoad navigator = null;

    private int pageIndex = 0;

    int statusBarHeight = 0;

    int lastHighlightIndex = 0;

    LinearLayout adjustTopPanelMenu = null;
    LinearLayout adjustBookMarkOn = null;

    LinearLayout contentsLayout = null;
    private FrameLayout contentsLayoutForWebview = null;
    private FrameLayout contentsFrameLayout = null;

    LinearLayout bodyLayout = null;

    private ImageView topMenuHome = null;
    ImageView topMenuList = null;

    private TextView displayPageNumber = null;
    TextView leftLabel = null;
    TextView nextPageText = null;

    ImageView topMenuMediaOverlay = null;
    ImageView bookmarkImage = null;
    ImageView topMenuExtra = null;
    ImageView topMenuTtsPanel = null;
    ImageView optionIcon = null;
    ImageView searchIcon = null;
    private ImageView bookmarkButton = null;
    private LinearLayout bottomBar = null;
    private LinearLayout topMenuBookMarkOn = null;

    private LinearLayout bottomPanelMenu = null;

    LinearLayout brightnessControlContainer = null;
    private BrightnessControl brightnessControl = null;

    private LinearLayout bottomBar2 = null;

    LinearLayout pageControlBar = null;
    private LinearLayout bottomPanelSeekbarMenu = null;

    CheckBox autoTurnCheckBox = null;
    private SeekBar pageNaviSeekbar = null;
    TextView pageNaviText = null;
    TextView pageNaviPageNumber = null;
    private TextView chapterTitleView = null;
    TextView bookTitleView = null;

    SearchWebView searchWebView = null;

    PageWebView pageWebView = null;

    EPubTtsWebView ttsWebView = null;

    ReflowWebView leftWebView = null;
    ReflowWebView centerWebView = null;
    ReflowWebView pageViewThree = null;
    private ReflowWebView frontView = null;
    private ReflowWebView backView = null;

    private MediaOverlayMenu menuPopup = null;

    private ArrayList tocEntries = new ArrayList<>();

    /**
     * Starts at 2, so pageViewThree is the view shown first.
     */
    private int activeWebViewIndex = 2;
    private int lastSpineFlag = -1;
    private int savedLayoutB = -1;

    private String bookId = "";
    private String bookTitle = "";
    private String bookAuthor = "";
    private String chapterTitle = "";
    private String bookmarkDate = "";
    private String highlightText = "";

    SpineDao bookStore = null;

    private int currentIndex = 0;
    private int currentPage = 0;

    private boolean isPendingLoad = false;

    private AnnotationRecord bookmarkOff = null;
    private AnnotationRecord bookmarkOn = null;

    ArrayList bookmarkList = new ArrayList<>();
    ArrayList historyForward = new ArrayList<>();

    private int prevPageIndex = 0;
    private int fullScreenCount = 0;
    private int pageNumberIndex = 0;

    AudioManager audioManager = null;

    private ArrayList listenerList = new ArrayList<>();

    private FootnotePopup overlayPanel = null;

    private int pageMode = 1;

    boolean isLoadingPage = false;
    boolean exitReady = false;
    boolean imageLoaded = false;
    boolean isBookmarkShown = false;
    boolean isOverlayShown = false;
    boolean isAnimating = false;

    private boolean firstPageToastShown = false;
    private boolean bookmarkVisible = false;

    private int calledFromBookshelf = 0;

    Reflow_CurlView curlView = null;

    boolean autoTurnEnabled = false;
    boolean isTouched = false;
    boolean lastPageAsync = false;
    boolean firstPageAsync = false;

    private int pagenationCaller = 0;
    int loadedSpineCount = 0;

    boolean isDocumentReady = false;

    private FrameLayout overlayContainer = null;

    private FrameLayout overlayView = null;

    boolean paginationFinished = false;

    private ArrayList historyStack = new ArrayList<>();

    private ArrayList highlightList = null;

    private LinearLayout immersiveBottomMargin = null;
    private LinearLayout bottomBar3 = null;
    private LinearLayout bottomBar4 = null;
    private LinearLayout immersiveRightMargin3 = null;
    private LinearLayout extraBar = null;

    String lastQuery = "";

    private int requestedOrientation = -1;

    private boolean autoScrollEnabled = false;
    private boolean bookmarkMode = false;

    TtsStateListener ttsListener = new TtsStateListener();
    VolumeStateListener volumeListener = new VolumeStateListener();

    private boolean brightnessLocked = false;
    private int firstPageMarker = 0;
    private int lastPageMarker = 0;

    private HighlightController highlightManager = null;

    private boolean isLoading = false;

    public final BrightnessChangeListener brightnessListener = new ReflowBrightnessListener(this);

    BroadcastReceiver volumeReceiver = new VolumeReceiver(this);

    Runnable hideMenuRunnable = null;
    Runnable delayedRunnable = null;

    private MediaOverlayPlayer mediaController = null;
    private boolean mediaActive = false;
    boolean hasHighlights = false;
    private boolean highlightEnabled = false;
    private PlaybackState playbackState = PlaybackState.STOPPED;
    private boolean pendingMediaResume = false;

    private boolean forceIndex = false;
    private int forcedIndex = -1;
    private boolean skipForward = false;

    private String searchWord = "";

    private int highlightStart = -1;
    private int highlightEnd = -1;
    private String highlightRange = "";

    private ArrayList anchorMap = null;

    private ContentRequest epubCallbackRequest = null;

    ArrayList bookmarks = new ArrayList<>();

    /**
     * Integer.MAX_VALUE means no result limit by default.
     */
    private int maxSearchResults = Integer.MAX_VALUE;
    SeekBar tabletSeekBar = null;

    private ArrayList searchItems = new ArrayList<>();
    private ArrayList bookmarkItems = new ArrayList<>();
    private ArrayList annotationItems = new ArrayList<>();
    private ArrayList pendingItems = new ArrayList<>();
    private ArrayList memoItems = new ArrayList<>();
    private ArrayList highlightItems = new ArrayList<>();
    private ArrayList noteItems = new ArrayList<>();
    private ArrayList thumbnailCache = new ArrayList<>();
    private ArrayList undoItems = new ArrayList<>();
    private Object handlerToken = new Object();

    EPubTtsHighlightView ttsHighlightView = null;
    TtsControlPanel dialog2 = null;

    private TtsControlListener popupListener = new ReflowTtsControlListener(this);

    SettingKey pendingChangeType = SettingKey.NONE;

    static {
        // Loaded once when the class is initialized, before any instance runs. A missing library
        // makes class initialization fail.
        System.loadLibrary("gitdenepub");
    }

    // Adds the current reading position to the back history.
    private void addHistoryEntry(int isJump) {
        // This is the view's own position object. The append branches store it as is; only the
        // overwrite branch stores the result of copyEntry.
        HistoryEntry entry = getCurrentWebView().currentPosition;
        // Nothing is recorded unless both useHistory and isPositionValid equal "Y". A skipped
        // entry still clears pageNumberIndex.
        if (!entry.useHistory.equals("Y")) {
            pageNumberIndex = 0;
        } else if (!entry.isPositionValid.equals("Y")) {
            pageNumberIndex = 0;
        } else {
            entry.spinePage = getCurrentWebView().getSpinePage();
            entry.spineDistancePage = getCurrentWebView().getSpineDistancePage();
            // A spine distance page of -1 is never recorded.
            if (entry.spineDistancePage == -1) {
                pageNumberIndex = 0;
            } else {
                // A nonzero isJump marks this entry as a jump before it is compared with the last
                // entry.
                if (isJump != 0) {
                    entry.jumpFlag = 1;
                }
                // The first recorded entry is always flagged as a jump. Once the list holds
                // entries, nothing is recorded while pageNumberIndex is 0, and that early return
                // is the only path that leaves pageNumberIndex unchanged.
                int size = bookmarkList.size();
                if (size == 0) {
                    entry.jumpFlag = 1;
                    bookmarkList.add(entry);
                } else {
                    if (pageNumberIndex == 0) {
                        return;
                    }
                    // While the view's state is 7 nothing is added, but pageNumberIndex is still
                    // cleared below.
                    if (getCurrentWebView().viewState != 7) {
                        if (isJump == 0) {
                            if (!ReaderUtil.isSameEntry((HistoryEntry) bookmarkList.get(size - 1), entry)) {
                                bookmarkList.add(entry);
                            }
                        } else if (((HistoryEntry) bookmarkList.get(size - 1)).jumpFlag == 1) {
                            if (size == 1) {
                                if (!ReaderUtil.isSameEntry((HistoryEntry) bookmarkList.get(size - 1), entry)) {
                                    bookmarkList.add(entry);
                                }
                            } else {
                                // Replace the last jump entry with a copy of the current position
                                bookmarkList.set(size - 1, ReaderUtil.copyEntry(entry));
                            }
                        } else {
                            if (!ReaderUtil.isSameEntry((HistoryEntry) bookmarkList.get(size - 1), entry)) {
                                bookmarkList.add(entry);
                            }
                        }
                    }
                }
                pageNumberIndex = 0;
            }
        }
    }

    private void showBottomBar(int index) {
        // The bar only opens for the active view, when no external menu callback takes over, and
        // while it is GONE, so repeated calls do not restart the animation.
        if (index == activeWebViewIndex
                && (!AppConfig.externalApiEnabled || !ApiConfig.enabled || ApiCallbacks.menuCallback == null)
                && bottomBar.getVisibility() == View.GONE) {
            updateTopMenu(false);
            Animation animation = AnimationUtils.loadAnimation(context,
                    com.calrovio.epub.reader.app.R.anim.grow_from_topright_to_bottomleft);
            bottomBar.startAnimation(animation);
            bottomBar.setVisibility(View.VISIBLE);
            // The text selection is kept while a load is pending or the view's state is 7.
            if (!isPendingLoad && getCurrentWebView().viewState != 7) {
                clearTextSelection();
            }
        }
    }

    final void applyFontSize(int resetFlag) {
        // When resetFlag is 1, pagination is reset before the new size is applied. All three views
        // get the same size.
        if (resetFlag == 1) {
            resetPagination();
        }
        leftWebView.setDefaultFontSize(bookInfo.fontSize);
        centerWebView.setDefaultFontSize(bookInfo.fontSize);
        pageViewThree.setDefaultFontSize(bookInfo.fontSize);
    }

    private void scrollToPage(int page) {
        // Pages are 1-based. The offset is (page - 1) times the page size times the scale,
        // vertical in view mode 3 and horizontal otherwise. Page 3 with width 400 at scale 1.5
        // scrolls to x = 1200.
        if (bookInfo.viewMode == 3) {
            getCurrentWebView().scrollTo(0, (int) ((page - 1) * getCurrentWebView().pageHeight * getCurrentWebView().getScale()));
        } else {
            getCurrentWebView().scrollTo((int) ((page - 1) * getCurrentWebView().pageWidth * getCurrentWebView().getScale()), 0);
        }
        // Every view receives the spine indexes of all three views, in left, center, third order,
        // plus the current view's spine index.
        int[] references = {-1, -1, -1};
        references[0] = leftWebView.getSpineIndex();
        references[1] = centerWebView.getSpineIndex();
        references[2] = pageViewThree.getSpineIndex();
        leftWebView.setMediaLayerState(references, getCurrentWebView().getSpineIndex(), false);
        centerWebView.setMediaLayerState(references, getCurrentWebView().getSpineIndex(), false);
        pageViewThree.setMediaLayerState(references, getCurrentWebView().getSpineIndex(), false);
    }

    private boolean consumeBackKey(int direction) {
        boolean consumed = false;

        // if music is playing or menu visible – do nothing
        if (!audioManager.isMusicActive() && menuLayout.getVisibility() != View.VISIBLE) {
            if (menuPopup != null && menuPopup.isShowing()) {
                // close media overlay menu if shown
                menuPopup.dismiss();
                getCurrentWebView().dragMode = false;
                consumed = true;
            } else if (ttsPopup.isActive()) {
                // close TTS popup
                getCurrentWebView().dragMode = false;
                consumed = true;
            } else if (getCurrentWebView().highlightHandler2 != null
                    && getCurrentWebView().highlightHandler2.isShowing()) {
                getCurrentWebView().clearMediaState();
                consumed = true;
            } else if (getCurrentWebView().selectionListener != null
                    && getCurrentWebView().selectionListener.isShowing()) {
                // hide general selection popup
                getCurrentWebView().clearMediaState();
                consumed = true;
            } else if (overlayPanel != null && overlayPanel.isShowing()) {
                // close overlay
                overlayPanel.dismiss();
                getCurrentWebView().dragMode = false;
                consumed = true;
            } else {
                // default: turn the page
                getCurrentWebView().pageTurnPending = false;
                sendFlipMessage(direction);
                consumed = true;
            }
        }
        return consumed;
    }

    // Posts a page-turn request (301) carrying the point at the page edge to act on.
    final void sendFlipMessage(int paramInt) {
        // Direction 1 acts on the right edge in view modes 3 and 2 and on the left edge otherwise;
        // direction 2 is the mirror of that. Any other direction posts nothing.
        if (paramInt == 1) {
            if (bookInfo.viewMode == 3) {
                Message    localMessage = getCurrentWebView().uiHandler.obtainMessage(301);

                // The point is "x:y" in HTML units, with y at mid-height and x two units in from
                // an edge. For a 600 by 800 page that is "2:400" or "598:400".
                StringBuilder localObject = new StringBuilder();
                ((StringBuilder)localObject).append(getCurrentWebView().getWebViewHtmlUnitWidth() - 2);
                ((StringBuilder)localObject).append(":");
                ((StringBuilder)localObject).append(getCurrentWebView().getWebViewHtmlUnitHeight() / 2);

                localMessage.obj = ((StringBuilder)localObject).toString();
                localMessage.arg2 = 0;

                // Delivered after 20 ms on the current view's UI handler, with arg2 always 0.
                getCurrentWebView().uiHandler.sendMessageDelayed(localMessage, 20L);
            } else if (bookInfo.viewMode == 2) {
                Message    localMessage = getCurrentWebView().uiHandler.obtainMessage(301);

                StringBuilder localObject = new StringBuilder();
                ((StringBuilder)localObject).append(getCurrentWebView().getWebViewHtmlUnitWidth() - 2);
                ((StringBuilder)localObject).append(":");
                ((StringBuilder)localObject).append(getCurrentWebView().getWebViewHtmlUnitHeight() / 2);

                localMessage.obj = ((StringBuilder)localObject).toString();
                localMessage.arg2 = 0;

                getCurrentWebView().uiHandler.sendMessageDelayed(localMessage, 20L);
            } else {
                Message    localMessage = getCurrentWebView().uiHandler.obtainMessage(301);

                StringBuilder localObject = new StringBuilder();
                ((StringBuilder)localObject).append("2:");
                ((StringBuilder)localObject).append(getCurrentWebView().getWebViewHtmlUnitHeight() / 2);
                localMessage.obj = ((StringBuilder)localObject).toString();
                localMessage.arg2 = 0;

                getCurrentWebView().uiHandler.sendMessageDelayed(localMessage, 20L);
            }
        } else if (paramInt == 2) {
            if (bookInfo.viewMode == 3) {
                Message    localMessage = getCurrentWebView().uiHandler.obtainMessage(301);

                StringBuilder localObject = new StringBuilder();
                ((StringBuilder)localObject).append("2:");
                ((StringBuilder)localObject).append(getCurrentWebView().getWebViewHtmlUnitHeight() / 2);

                localMessage.obj = ((StringBuilder)localObject).toString();
                localMessage.arg2 = 0;
                getCurrentWebView().uiHandler.sendMessageDelayed(localMessage, 20L);
            } else if (bookInfo.viewMode == 2) {
                Message    localMessage = getCurrentWebView().uiHandler.obtainMessage(301);

                StringBuilder localObject = new StringBuilder();
                ((StringBuilder)localObject).append("2:");
                ((StringBuilder)localObject).append(getCurrentWebView().getWebViewHtmlUnitHeight() / 2);

                localMessage.obj = ((StringBuilder)localObject).toString();
                localMessage.arg2 = 0;

                getCurrentWebView().uiHandler.sendMessageDelayed(localMessage, 20L);
            } else {
                Message    localMessage = getCurrentWebView().uiHandler.obtainMessage(301);

                StringBuilder localObject = new StringBuilder();
                ((StringBuilder)localObject).append(getCurrentWebView().getWebViewHtmlUnitWidth() - 2);
                ((StringBuilder)localObject).append(":");
                ((StringBuilder)localObject).append(getCurrentWebView().getWebViewHtmlUnitHeight() / 2);

                localMessage.obj = ((StringBuilder)localObject).toString();
                localMessage.arg2 = 0;

                getCurrentWebView().uiHandler.sendMessageDelayed(localMessage, 20L);
            }
        }
    }

    final void onSpineSearchEnd(int spineIndex) {
        // The broadcast is always sent. API results are pushed only when the external API is on
        // and a search callback is set.
        Intent intent = new Intent();
        intent.setAction("end_spine_text_search");
        intent.putExtra("br_spine_index", spineIndex);
        sendBroadcast(intent);
        if (AppConfig.externalApiEnabled && ApiCallbacks.searchCallback != null) {
            notifySearchResults(spineIndex);
        }
    }

    private void updateWebViewVisibility(int index) {
        // Visibility follows activeWebViewIndex: 0 shows leftWebView, 1 centerWebView and 2
        // pageViewThree. The other two are hidden before the chosen one is shown, and any other
        // value changes nothing.
        if (activeWebViewIndex == 0) {
            centerWebView.setShowingWebview(false);
            pageViewThree.setShowingWebview(false);
            leftWebView.setShowingWebview(true);
        } else if (activeWebViewIndex == 1) {
            leftWebView.setShowingWebview(false);
            pageViewThree.setShowingWebview(false);
            centerWebView.setShowingWebview(true);
        } else if (activeWebViewIndex == 2) {
            leftWebView.setShowingWebview(false);
            centerWebView.setShowingWebview(false);
            pageViewThree.setShowingWebview(true);
        }
    }

    // Returns the index of the spine item whose page range holds the given page, or -1.
    private int findSpineItemIndex(int page) {
        int size = getCurrentWebView().spinePageList.size();
        // A spine item covers the pages after startPage up to startPage + pageCount. So startPage
        // 10 with pageCount 5 matches pages 11 to 15 but not 10. The first match wins, and an
        // empty list gives -1.
        for (int i = 0; i < size; i++) {
            SpineItem item = (SpineItem) getCurrentWebView().spinePageList.get(i);
            if (item.startPage < page) {
                int startPage = item.startPage;
                if (page <= item.pageCount + startPage) {
                    return i;
                }
            }
        }
        return -1;
    }

    private void notifySearchResults(int spineIndex) {
        if (ApiCallbacks.searchCallback != null) {
            ArrayList list = new ArrayList<>();
            new SearchResultDao(context).loadResults(bookInfo, list, spineIndex);
            int size = list.size();
            if (size > 0) {
                // Hit indices continue from the number of results already in bookmarks, so
                // numbering runs across spines. With 8 stored, a limit of 10 and 5 new results,
                // hits 8 and 9 are delivered and then the search is finished.
                int resultIndex = bookmarks.size();
                for (int i = 0; i < size; i++) {
                    // Stop once the result limit is reached
                    if (resultIndex >= maxSearchResults) {
                        searchWebView.finishSearch("");
                        break;
                    }
                    bookmarks.add(list.get(i));
                    SearchHit hit = new SearchHit();
                    hit.index = resultIndex;
                    hit.spineIndex = ((SearchResult) list.get(i)).spineIndex;
                    hit.text = ((SearchResult) list.get(i)).text;
                    hit.position = ((SearchResult) list.get(i)).position;
                    ApiCallbacks.searchCallback.onSearchResult(hit);
                    resultIndex++;
                }
            }
            list.clear();
        }
    }

    private void restorePageState(int spineIndex, int spineDistancePage) {
        updateWebViewVisibility(activeWebViewIndex);

        getCurrentWebView().preparePage();
        getCurrentWebView().setSpinePage(getCurrentWebView().spineSettings.spinePage);
        getCurrentWebView().highlightManager.reset();

        // The pending-load flag is cleared only after the view is prepared and its spine page and
        // highlights are reset.
        isPendingLoad = false;
        pageNumberIndex = 0;

        applySpineSettings(getCurrentWebView().getSpineSettings(), activeWebViewIndex, 1);

        getCurrentWebView().mediaManager.setPosition(getCurrentWebView().spineSettings.spineIndex, getCurrentWebView().spineSettings.spinePage);

        bookmarkVisible = false;
        getCurrentWebView().applyScrollMode(0, spineIndex);

        // Media resume is scheduled only with highlights and active media, and never when
        // spineDistancePage is 1.
        if (hasHighlights && mediaActive && spineDistancePage != 1)
            scheduleMediaResume(1);
        if (AppConfig.externalApiEnabled && ApiConfig.enabled && ApiCallbacks.pageCallback != null) {}
    }

    private void restorePageStateWithTotal(int oldSpineIndex, int pagesBefore, int scrollX) {
        int spineCount = getCurrentWebView().getSpineSize();
        int totalPages = getCurrentWebView().getSpineTotalPage();

        updateWebViewVisibility(activeWebViewIndex);

        getCurrentWebView().preparePage();
        getCurrentWebView().setSpinePage(getCurrentWebView().spineSettings.spinePage);
        getCurrentWebView().highlightManager.reset();

        isPendingLoad = false;
        pageNumberIndex = 0;

        applySpineSettings(getCurrentWebView().getSpineSettings(), activeWebViewIndex, 2);

        getCurrentWebView().mediaManager.setPosition(getCurrentWebView().spineSettings.spineIndex, getCurrentWebView().spineSettings.spinePage);

        firstPageToastShown = false;
        getCurrentWebView().applyScrollMode(0, oldSpineIndex);

        // With highlights and active media, resume mode 1 is used unless scrollX equals the spine
        // total page count. At the total, mode 0 is used only when pagesBefore + 2 equals the
        // spine count.
        if (hasHighlights && mediaActive) {
            if (scrollX != totalPages)
                scheduleMediaResume(1);
            else if ((pagesBefore + 2) == spineCount) {
                scheduleMediaResume(0);
            }
        }

        if (AppConfig.externalApiEnabled && ApiConfig.enabled && ApiCallbacks.pageCallback != null) {}
    }

    private void openLink(int spineIndex, String url, String srcFile, String anchor) {
        // A non-negative spine index is a target inside the book, opened at spine page 1. A
        // negative index opens a media file directly, or otherwise the URL in a popup activity.
        if (spineIndex >= 0) {
            displayPageNumber.setText("");
            // The current spine and page are read before bookInfo is pointed at the target,
            // because the comparison below needs the old spine.
            int currentSpineIndex = getCurrentWebView().getSpineIndex();
            int spinePage = getCurrentWebView().getSpinePage();
            this.chapterTitle = anchor;
            bookInfo.spineIndex = spineIndex;
            bookInfo.spinePage = 1;
            pageMode2 = 3;
            preparePageMove();
            // Within the same spine only the anchor, held in chapterTitle, is moved to; another
            // spine is loaded anew.
            if (currentSpineIndex == bookInfo.spineIndex) {
                getCurrentWebView().moveToAnchor(1, spinePage, this.chapterTitle, false, 0);
            } else {
                openSpine();
            }
        } else {
            if (FileUtil.isMediaFile(url)) {
                openLinkedFile(url, getCurrentWebView().linkSpineIndex);
            } else {
                BookInfo settings = ReaderUtil.copySettings(getCurrentWebView().getSpineSettings());
                FontLangType type = FontLangType.fromLanguage(getCurrentWebView().getLanguageInHtml());
                // The popup's font family follows the page language and falls back to EN when the
                // language is unknown.
                if (type == FontLangType.UNKNOWN) {
                    type = FontLangType.EN;
                }
                if (type != FontLangType.fromValue(settings.fontFamily)) {
                    settings.fontFamily = type.value;
                }
                Intent intent = new Intent(context, EPubViewerPopup.class);
                intent.putExtra("intent_now_settings", settings);
                intent.putExtra("intent_opf_dir", getCurrentWebView().getSpineOpfDir());
                intent.putExtra("intent_src_file", srcFile);
                intent.putExtra("intent_url", url);
                // Request code 300, opened with no transition animation.
                startActivityForResult(intent, 300);
                overridePendingTransition(0, 0);
            }
            clearTextSelection();
        }
    }

    private void applyCustomFont(int fontIndex, String fontName, String fontFile, String fontPath, String fontFormat, String fontLang) {
        registerFont(true, fontIndex, fontName, fontFile, fontPath, fontFormat, fontLang);
        // Custom fonts are numbered from 900001
        bookInfo.fontFamily = 900000 + (fontIndex + 1);
        applySettingChange(SettingKey.FONT_FAMILY, bookInfo.fontFamily);
    }

    private void startPageLoad(int mode, boolean flag) {
        // pageMode2 is set before start(), so the new thread is guaranteed to see it. As a daemon,
        // the thread does not keep the process alive.
        this.pageMode2 = mode;
        PageLoadThread loadThread = new PageLoadThread(this, flag);
        loadThread.setDaemon(true);
        loadThread.start();
    }

    private void moveToSelection(Intent intent) {
        clearTextSelection();
        int nowPage = intent.getIntExtra("intent_now_page", 0);
        // The page label updates only when both the page and the book total are positive, giving
        // for example "12 / 340".
        if (nowPage > 0) {
            int bookTotalPage = getCurrentWebView().getBookTotalPage();
            if (bookTotalPage > 0) {
                displayPageNumber.setText(nowPage + " / " + bookTotalPage);
            }
        }
        // The current spine is read before bookInfo.spineIndex takes the intent's value, which is
        // 0 when the extra is missing. The same spine restores the selection in place; any other
        // spine is opened first.
        int spineIndex = getCurrentWebView().getSpineIndex();
        bookInfo.spineIndex = intent.getIntExtra("intent_now_spine_index", 0);
        bookmarkOff = new AnnotationRecord();
        bookmarkOff.anchorNodeId = intent.getStringExtra("intent_anchornode_id");
        bookmarkOff.anchorOffset = intent.getIntExtra("intent_anchoroffset_value", 0);
        bookmarkOff.focusNodeId = intent.getStringExtra("intent_focusnode_id");
        bookmarkOff.focusOffset = intent.getIntExtra("intent_focusoffset_value", 0);
        bookmarkOff.selectionType = 2;
        pageMode2 = 6;
        preparePageMove();
        if (spineIndex == bookInfo.spineIndex) {
            getCurrentWebView().restoreSelection(bookmarkOff);
        } else {
            openSpine();
        }
    }

    // Shows the menu and hides it again after 1.5 seconds.
    private void showMenuAndScheduleHide(View view) {
        showMenu(view);
        // The hide runnable is created once and reused. isFinishing is cleared before each post.
        if (hideMenuRunnable == null) {
            hideMenuRunnable = new HideMenuRunnable(this);
        }
        isFinishing = false;
        view.postDelayed(hideMenuRunnable, 1500L);
    }
}
