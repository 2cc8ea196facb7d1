package com.calrovio.epub.reader.epub;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Message;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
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
import com.calrovio.epub.lib.listeners.PagerListener;
import com.calrovio.epub.lib.listeners.PageListener;
import com.calrovio.epub.lib.listeners.PlaybackListener;
import com.calrovio.epub.lib.listeners.ProgressListener;
import com.calrovio.epub.lib.listeners.ReaderSettingsAccess;
import com.calrovio.epub.lib.listeners.ReaderView;
import com.calrovio.epub.lib.listeners.SeekListener;
import com.calrovio.epub.lib.types.PageSide;
import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.lib.state.SyncRegistry;
import com.calrovio.epub.lib.stream.FileStream;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.curl.Reflow_CurlView;
import com.calrovio.epub.reader.custom.BrightnessControl;
import com.calrovio.epub.reader.custom.DelayedHandler;
import com.calrovio.epub.reader.database.SpineDao;
import com.calrovio.epub.reader.epub.view.EPubTtsHighlightView;
import com.calrovio.epub.reader.highlight.SelectionHandleOverlay;
import com.calrovio.epub.reader.model.AnnotationRecord;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.NavPoint;
import com.calrovio.epub.reader.model.NavPoint2;
import com.calrovio.epub.reader.model.PendingLoad;
import com.calrovio.epub.reader.model.SpineItem;
import com.calrovio.epub.reader.util.AnnotationCodec;
import com.calrovio.epub.reader.widget.TtsControlListener;
import com.calrovio.epub.reader.widget.TtsControlPanel;
import java.util.ArrayList;

/**
 * Two-page reflow reader activity that shows a left and a right ReflowWebView side by side.
 */
public class ReflowBookTwoPage extends BaseReaderActivity implements
        View.OnClickListener, PlaybackListener, PageListener, EventHandler, MenuControl, NavigationControl, SeekListener, PagerListener, ProgressListener, CloseListener, ReaderSettingsAccess, BookLoadListener, BookHost, ReaderView {

    /** Custom (full-screen) view handed over by the web chrome client. */
    public static View customView = null;
    /** Callback used to leave the custom view mode. */
    public static WebChromeClient.CustomViewCallback customViewCallback = null;
    public static ReflowBookTwoPage currentInstance = null;

    int pagePosition;
    /** Overlay layout that hosts the custom view. */
    private FrameLayout overlayLayout;
    private ImageView closeVideoFullScreenButton;
    boolean viewsReady;
    boolean menuShowing;
    private boolean autoScroll = false;
    private boolean enabled = true;
    boolean allowPageTurn = true;
    boolean allowMenu = true;
    boolean hasPendingUpdate = false;
    private int epubFormat = 1;
    private BookInfo settings = null;
    private String language = "";
    private PendingLoad currentSpineState = null;
    private int currentSpineCount = 0;
    int statusBarHeight = 0;
    int fontFamilyIndex = 0;
    LinearLayout bottomBar = null;
    LinearLayout bookmarkOnPanelMenu = null;
    LinearLayout bottomBar2 = null;
    private FrameLayout leftFrame = null;
    private FrameLayout rightFrame = null;
    LinearLayout bottomBar3 = null;
    private ImageView coverImage = null;
    ImageView memoIcon = null;
    private TextView firstText = null;
    private TextView pageNumberRight = null;
    private TextView pageNumberCenter = null;
    TextView leftLabel = null;
    TextView nextButton = null;
    ImageView headerIcon = null;
    ImageView bookmarkIcon = null;
    ImageView iconT = null;
    ImageView iconU = null;
    ImageView iconV = null;
    ImageView iconW = null;
    private ImageView bookmarkButton = null;
    private LinearLayout memoMenu = null;
    private LinearLayout searchMenu = null;
    private LinearLayout bottomPanelMenu = null;
    LinearLayout brightnessControlContainer = null;
    private BrightnessControl brightnessControl = null;
    private LinearLayout fontMenu = null;
    LinearLayout bottomBar4 = null;
    private LinearLayout bottomSeekbarMenu = null;
    CheckBox nightModeCheck = null;
    private SeekBar pageSeekBar = null;
    TextView titleLabel = null;
    TextView pageInfoView = null;
    SearchWebView searchView = null;
    PageWebView pageView = null;
    EPubTtsWebView ttsWebView = null;
    ReflowWebView firstPageView = null;
    ReflowWebView leftSecondaryWebView = null;
    ReflowWebView leftTertiaryWebView = null;
    ReflowWebView fourthPageView = null;
    ReflowWebView fifthPageView = null;
    ReflowWebView reflowWebViewRight2 = null;
    private ReflowWebView leftWebView = null;
    private ReflowWebView centerWebView = null;
    private ReflowWebView rightWebView = null;
    private ReflowWebView currentView = null;
    private LinearLayout pageContainer = null;
    private int currentPage2 = 0;
    private ArrayList markerList = new ArrayList();
    /**
     * Used as the id of the left view being shown, 10, 11 or 12 (see setLeftWebViewVisibility). It
     * is also compared with view ids below 20 in showMenu and updateTtsState.
     */
    private int defaultFontSize = 12;
    /**
     * Used as the id of the right view being shown, 20, 21 or 22 (see setRightWebViewVisibility).
     * It is also compared with view ids of 20 and above.
     */
    private int defaultLineSpacing = 22;
    private int activeViewIndex = -1;
    private int lastStateA = -1;
    private int lastIndex = -1;
    private String bookId = "";
    private String authorName = "";
    private String authorEmail = "";
    private String bookmarkTitle = "";
    private String bookmarkDate = "";
    private String anchorCache = "";
    SpineDao bookAccess = null;
    private int currentIndex = 0;
    private int currentPage = 0;
    private boolean isBookmarking = false;
    private AnnotationRecord anchorPosition = null;
    private AnnotationRecord pageRequestB = null;
    /**
     * History of NavPoint2 reading positions filled by updateSpineHistory.
     */
    ArrayList backStack = new ArrayList();
    ArrayList forwardStack = new ArrayList();
    private int backIndex = 0;
    private int bookmarkCount = 0;
    /**
     * Gate read by updateSpineHistory. It must be nonzero before a call for any entry after the
     * first to be appended, and each call resets it to 0.
     */
    private int colorTheme = 0;
    AudioManager audioManager = null;
    private ArrayList bookmarkList = new ArrayList();
    private FootnotePopup bottomPanel = null;
    private int columnCount = 1;
    boolean isDualPage = false;
    private boolean firstPageWarned = false;
    private boolean flagB = false;
    private int animationStep = 0;
    Reflow_CurlView curlView = null;
    boolean flagC = false;
    boolean flagD = false;
    boolean flagE = false;
    boolean backwardTurnPending = false;
    Bitmap leftBitmap = null;
    Bitmap rightBitmap = null;
    private int pageCursor = 0;
    int pageNumber = 0;
    private boolean hasSelection = false;
    boolean isSearching = false;
    private ArrayList highlightList = new ArrayList();
    private ArrayList searchResults = null;
    private LinearLayout immersiveBottomMargin = null;
    private LinearLayout immersiveRightMargin = null;
    private LinearLayout immersiveRightMargin2 = null;
    private LinearLayout immersiveRightMargin3 = null;
    private LinearLayout immersiveRightMargin4 = null;
    String currentChapter = "";
    private int lockedOrientation = -1;
    private boolean finishing = false;
    SpineLoadTracker spineLoadTracker = new SpineLoadTracker();
    PageLoadTracker pageLoadTracker = new PageLoadTracker();
    private boolean bottomBarVisible = false;
    private int highlightStartPage = 0;
    private int highlightEndPage = 0;
    private SelectionHandleOverlay highlightManager = null;
    private boolean isLeftSearch = false;
    private boolean isRightSearch = false;
    public final DelayedHandler uiHandler = new TwoPageHandler(this);
    BroadcastReceiver receiver = new TwoPageReceiver(this);
    Runnable pendingRunnable = null;
    Runnable delayedRunnable = null;
    private boolean isPaused = false;
    private ArrayList bookmarkItems = null;
    private FileStream callbackData = null;
    ArrayList pageList = new ArrayList();
    private int maxAnnotations = Integer.MAX_VALUE;
    SeekBar pageSeekBar2 = null;
    private ArrayList tocItems = new ArrayList();
    private ArrayList landmarkItems = new ArrayList();
    private ArrayList pageListItems = new ArrayList();
    private ArrayList loiItems = new ArrayList();
    private ArrayList highlightItems = new ArrayList();
    private ArrayList memoItems = new ArrayList();
    private ArrayList bookmarkItems2 = new ArrayList();
    private ArrayList imageItems = new ArrayList();
    private ArrayList tableItems = new ArrayList();
    private Object syncLock = new Object();
    EPubTtsHighlightView ttsHighlightView = null;
    TtsControlPanel ttsControlPanel = null;
    private TtsControlListener ttsControlListener = new TwoPageTtsListener(this);

    static {
        // Runs once when the class is first initialised. If the native library cannot be found, an
        // UnsatisfiedLinkError is raised and the class cannot be used.
        System.loadLibrary("gitdenepub");
    }

    /** Records the current reading position in the history list. */
    private void updateSpineHistory(int forceAdd) {
        // Chooses whose layoutState to record. The right view is used when the left slot is 3. The
        // left view is used when its spine page number is even. Otherwise the right view is used,
        // but only when its slot is not 4 and its spine page number is even. Every other case
        // returns without recording.
        NavPoint2 layoutB;
        if (currentLeftWebView().pageSlot == 3) {
            layoutB = currentRightWebView().layoutState;
        } else if (currentLeftWebView().getSpinePageNumber() % 2 == 0) {
            layoutB = currentLeftWebView().layoutState;
        } else if (currentRightWebView().pageSlot == 4) {
            colorTheme = 0;
            return;
        } else if (currentRightWebView().getSpinePageNumber() % 2 != 0) {
            colorTheme = 0;
            return;
        } else {
            layoutB = currentRightWebView().layoutState;
        }
        if (!layoutB.loaded.equals("Y")) {
            colorTheme = 0;
            return;
        }
        if (!layoutB.paginated.equals("Y")) {
            colorTheme = 0;
            return;
        }
        // This must repeat the branch order above exactly, so that the spine page and distance are
        // read from the same view whose layoutState was picked.
        if (currentLeftWebView().pageSlot == 3) {
            layoutB.spinePage = currentRightWebView().getSpinePage();
            layoutB.spineDistancePage = currentRightWebView().getSpineDistancePage();
        } else if (currentLeftWebView().getSpinePageNumber() % 2 == 0) {
            layoutB.spinePage = currentLeftWebView().getSpinePage();
            layoutB.spineDistancePage = currentLeftWebView().getSpineDistancePage();
        } else if (currentRightWebView().pageSlot == 4) {
            colorTheme = 0;
            return;
        } else if (currentRightWebView().getSpinePageNumber() % 2 != 0) {
            colorTheme = 0;
            return;
        } else {
            layoutB.spinePage = currentRightWebView().getSpinePage();
            layoutB.spineDistancePage = currentRightWebView().getSpineDistancePage();
        }
        // A distance of -1 means the spine page is not known yet, so nothing is recorded.
        if (layoutB.spineDistancePage == -1) {
            colorTheme = 0;
            return;
        }
        if (forceAdd != 0) {
            layoutB.historyFlag = 1;
        }
        // An empty stack always takes the first entry, marked with historyFlag 1, whatever
        // colorTheme or display mode says. Entries added here are the view's layoutState object
        // itself, not a copy.
        int size = backStack.size();
        if (size == 0) {
            layoutB.historyFlag = 1;
            backStack.add(layoutB);
        } else if (colorTheme == 0) {
            return;
        } else {
            int displayMode = currentLeftWebView().pageSlot == 3 ? currentRightWebView().displayMode : currentLeftWebView().displayMode;
            // Display mode 7 never adds to a non-empty history.
            if (displayMode != 7) {
                if (forceAdd == 0) {
                    // Appending only when the position differs from the top entry keeps repeated
                    // calls on one page from stacking duplicates.
                    if (!com.calrovio.epub.reader.util.ReaderUtil.isSamePosition((NavPoint2) backStack.get(size - 1), layoutB)) {
                        backStack.add(layoutB);
                    }
                } else if (((NavPoint2) backStack.get(size - 1)).historyFlag == 1) {
                    if (size == 1) {
                        if (!com.calrovio.epub.reader.util.ReaderUtil.isSamePosition((NavPoint2) backStack.get(size - 1), layoutB)) {
                            backStack.add(layoutB);
                        }
                    } else {
                        backStack.set(size - 1, com.calrovio.epub.reader.util.ReaderUtil.copyOf(layoutB));
                    }
                } else if (!com.calrovio.epub.reader.util.ReaderUtil.isSamePosition((NavPoint2) backStack.get(size - 1), layoutB)) {
                    backStack.add(layoutB);
                }
            }
        }
        colorTheme = 0;
    }

    private void showMenu(int targetPos) {
        // View ids below 20 are matched only against the left id (defaultFontSize). All others are
        // matched only against the right id (defaultLineSpacing). An id matching neither leaves
        // the menu as it is.
        if (targetPos < 20) {
            if (targetPos == defaultFontSize) {
                // While an account syncer is registered under active sync, the memo menu is never
                // opened here.
                if (AppConfig2.syncEnabled && ReaderState.active && SyncRegistry.accountSyncer != null) {
                    return;
                }
                // Visibility 8 is GONE and 0 is VISIBLE, so the animation runs only when the menu
                // was actually hidden.
                if (memoMenu.getVisibility() == 8) {
                    setOverlayButtonVisible(false);
                    memoMenu.startAnimation(AnimationUtils.loadAnimation(activity, com.calrovio.epub.reader.app.R.anim.grow_from_topright_to_bottomleft));
                    memoMenu.setVisibility(0);
                    if (!isBookmarking && webViewFor(targetPos).displayMode != 7) {
                        restoreReadingMode();
                    }
                }
            }
        } else if (targetPos == defaultLineSpacing) {
            if (AppConfig2.syncEnabled && ReaderState.active && SyncRegistry.accountSyncer != null) {
                return;
            }
            if (memoMenu.getVisibility() == 8) {
                setOverlayButtonVisible(false);
                memoMenu.startAnimation(AnimationUtils.loadAnimation(activity, com.calrovio.epub.reader.app.R.anim.grow_from_topright_to_bottomleft));
                memoMenu.setVisibility(0);
                if (!isBookmarking && webViewFor(targetPos).displayMode != 7) {
                    restoreReadingMode();
                }
            }
        }
    }

    /**
     * overlayLayout is made VISIBLE. The close button is set INVISIBLE (4), so it stays hidden but
     * keeps its layout space. customView must not already have a parent, or addView throws
     * IllegalStateException.
     */
    private void showCustomView(int index) {
        activeViewIndex = index;
        overlayLayout.setVisibility(0);
        closeVideoFullScreenButton.setVisibility(4);
        overlayLayout.addView(customView);
    }

    /**
     * Type 1 hides the reflow views before resizing. All six views get the same size so that both
     * pages paginate alike.
     */
    private void applyFontSize(int prevType) {
        if (prevType == 1) {
            hideReflowViews();
        }
        firstPageView.setDefaultFontSize(bookConfig.fontSize);
        leftSecondaryWebView.setDefaultFontSize(bookConfig.fontSize);
        leftTertiaryWebView.setDefaultFontSize(bookConfig.fontSize);
        fourthPageView.setDefaultFontSize(bookConfig.fontSize);
        fifthPageView.setDefaultFontSize(bookConfig.fontSize);
        reflowWebViewRight2.setDefaultFontSize(bookConfig.fontSize);
    }

    /**
     * Does nothing unless sync is enabled and the reader state is active. child is matched against
     * the left view id (defaultFontSize) or the right view id (defaultLineSpacing). Other values
     * are ignored.
     */
    final void updateTtsState(int child) {
        boolean visible;
        if (!AppConfig2.syncEnabled || !ReaderState.active) {
            return;
        }
        if (child == defaultFontSize) {
            if (SyncRegistry.chapterSyncer != null) {
                // The TOC entries are loaded only once, on first use. get(0) below needs
                // loadTocEntries to yield at least one entry, or it throws
                // IndexOutOfBoundsException.
                if (markerList.size() == 0) {
                    markerList.clear();
                    bookAccess.loadTocEntries(markerList, bookConfig);
                }
                if (currentLeftWebView() != null) {
                    String wordSelectionInfo = "";
                    if (isLeftSearch) {
                        wordSelectionInfo = AnnotationCodec.formatAnnotationRecord(AnnotationCodec.noteKind, currentLeftWebView().pageState2.spineIndex, currentLeftWebView().pageState2.startPath, currentLeftWebView().pageState2.startOffset, currentLeftWebView().pageState2.endPath, currentLeftWebView().pageState2.endOffset, currentLeftWebView().layoutState.annotationInfo);
                    }
                    if (((NavPoint) markerList.get(0)).pageListEnabled.equals("Y")) {
                        // The book page number is the spine's startPage plus the page index inside
                        // it. For example, startPage 40 and pageIndex 3 give 43.
                        int currentPageNum = ((SpineItem) currentLeftWebView().pageList.get(currentLeftWebView().pageState2.spineIndex)).startPage + currentLeftWebView().pageState2.pageIndex;
                        int totalBookPages = currentLeftWebView().getBookTotalPage();
                        // A highlight boundary equal to the current page is reported as 0.
                        int startPage = highlightStartPage == currentPageNum ? 0 : highlightStartPage;
                        int endPage = highlightEndPage == currentPageNum ? 0 : highlightEndPage;
                        SyncRegistry.chapterSyncer.onPageInfoChanged(currentChapter, currentPageNum, totalBookPages, currentLeftWebView().getSpinePage(), currentLeftWebView().getSpineTotalPage(), wordSelectionInfo, startPage, endPage);
                    } else {
                        // Without a page list, the chapter is sent as "" and the book page numbers
                        // as 0. Only the spine page figures are real.
                        SyncRegistry.chapterSyncer.onPageInfoChanged("", 0, 0, currentLeftWebView().getSpinePage(), currentLeftWebView().getSpineTotalPage(), wordSelectionInfo, 0, 0);
                    }
                }
            }
            if (SyncRegistry.accountSyncer != null) {
                // The annotation state is reported as visible whenever the left page holds at
                // least one annotation item.
                visible = currentLeftWebView().annotationItems.size() > 0;
                SyncRegistry.accountSyncer.onAnnotationStateChanged(visible, PageSide.LEFT);
            }
        } else if (child == defaultLineSpacing) {
            if (SyncRegistry.chapterSyncer != null) {
                if (markerList.size() == 0) {
                    markerList.clear();
                    bookAccess.loadTocEntries(markerList, bookConfig);
                }
                if (currentRightWebView() != null) {
                    String wordSelectionInfo2 = "";
                    if (isRightSearch) {
                        wordSelectionInfo2 = AnnotationCodec.formatAnnotationRecord(AnnotationCodec.noteKind, currentRightWebView().pageState2.spineIndex, currentRightWebView().pageState2.startPath, currentRightWebView().pageState2.startOffset, currentRightWebView().pageState2.endPath, currentRightWebView().pageState2.endOffset, currentRightWebView().layoutState.annotationInfo);
                    }
                    if (((NavPoint) markerList.get(0)).pageListEnabled.equals("Y")) {
                        int currentPageNum2 = ((SpineItem) currentRightWebView().pageList.get(currentRightWebView().pageState2.spineIndex)).startPage + currentRightWebView().pageState2.pageIndex;
                        int totalBookPages2 = currentRightWebView().getBookTotalPage();
                        int startPage2 = highlightStartPage == currentPageNum2 ? 0 : highlightStartPage;
                        int endPage2 = highlightEndPage == currentPageNum2 ? 0 : highlightEndPage;
                        SyncRegistry.chapterSyncer.onPageInfoChanged(currentChapter, currentPageNum2, totalBookPages2, currentRightWebView().getSpinePage(), currentRightWebView().getSpineTotalPage(), wordSelectionInfo2, startPage2, endPage2);
                    } else {
                        SyncRegistry.chapterSyncer.onPageInfoChanged("", 0, 0, currentRightWebView().getSpinePage(), currentRightWebView().getSpineTotalPage(), wordSelectionInfo2, 0, 0);
                    }
                }
            }
            if (SyncRegistry.accountSyncer != null) {
                // The annotation state is reported as visible whenever the right page holds at
                // least one annotation item.
                visible = currentRightWebView().annotationItems.size() > 0;
                SyncRegistry.accountSyncer.onAnnotationStateChanged(visible, PageSide.RIGHT);
            }
        }
    }

    /**
     * The scroll comes first, and then all three left views receive the same snapshot of the three
     * spine indexes plus the current left spine. This keeps their media layers in agreement.
     */
    private void syncLeftSpine(int targetSpine) {
        scrollLeftPage(targetSpine);
        int[] spineInfo = {-1, -1, -1};
        spineInfo[0] = firstPageView.getSpineIndex();
        spineInfo[1] = leftSecondaryWebView.getSpineIndex();
        spineInfo[2] = leftTertiaryWebView.getSpineIndex();
        firstPageView.setMediaLayerState(spineInfo, currentLeftWebView().getSpineIndex(), false);
        leftSecondaryWebView.setMediaLayerState(spineInfo, currentLeftWebView().getSpineIndex(), false);
        leftTertiaryWebView.setMediaLayerState(spineInfo, currentLeftWebView().getSpineIndex(), false);
    }

    /**
     * Same as the left side, for the three right views.
     */
    private void syncRightSpine(int targetSpine) {
        scrollRightPage(targetSpine);
        int[] spineInfo = {-1, -1, -1};
        spineInfo[0] = fourthPageView.getSpineIndex();
        spineInfo[1] = fifthPageView.getSpineIndex();
        spineInfo[2] = reflowWebViewRight2.getSpineIndex();
        fourthPageView.setMediaLayerState(spineInfo, currentRightWebView().getSpineIndex(), false);
        fifthPageView.setMediaLayerState(spineInfo, currentRightWebView().getSpineIndex(), false);
        reflowWebViewRight2.setMediaLayerState(spineInfo, currentRightWebView().getSpineIndex(), false);
    }

    /**
     * Only a view in slot 1 is scrolled. pageMode 3 moves vertically, and any other mode moves
     * horizontally. The offset is (page - 1) * unit * scale, so page 3 with a 600 unit width at
     * scale 1.5 lands at x = 1800, and page 1 returns to 0.
     */
    private void scrollLeftPage(int pageType) {
        if (currentLeftWebView().pageSlot == 1) {
            if (bookConfig.pageMode == 3) {
                currentLeftWebView().scrollTo(0, (int) ((pageType - 1) * currentLeftWebView().htmlUnitHeight * currentLeftWebView().getScale()));
            } else {
                currentLeftWebView().scrollTo((int) ((pageType - 1) * currentLeftWebView().htmlUnitWidth * currentLeftWebView().getScale()), 0);
            }
        }
    }

    private void scrollRightPage(int pageType) {
        if (currentRightWebView().pageSlot == 1) {
            if (bookConfig.pageMode == 3) {
                currentRightWebView().scrollTo(0, (int) ((pageType - 1) * currentRightWebView().htmlUnitHeight * currentRightWebView().getScale()));
            } else {
                currentRightWebView().scrollTo((int) ((pageType - 1) * currentRightWebView().htmlUnitWidth * currentRightWebView().getScale()), 0);
            }
        }
    }

    /** Closes open popups or turns the page; returns false while music plays or the overlay is shown. */
    private boolean handleBackPressed(int layoutMode) {
        // The return value depends only on music and the overlay. It is false when music plays or
        // the overlay is visible, and true otherwise, even when nothing was closed.
        boolean consume = true;
        boolean audioConsume = true;
        if (audioManager.isMusicActive()) {
            audioConsume = false;
        } else if (overlayLayout.getVisibility() == 0) {
            audioConsume = false;
        } else if (menuPanel.isShowing()) {
            currentLeftWebView().dragMode = false;
            currentRightWebView().dragMode = false;
        } else {
            if (currentLeftWebView().highlightHandler2 != null && currentLeftWebView().highlightHandler2.isActive() == true) {
                currentLeftWebView().clearSelection();
                consume = true;
            } else {
                consume = false;
            }
            if (currentRightWebView().highlightHandler2 != null && currentRightWebView().highlightHandler2.isActive() == true) {
                currentRightWebView().clearSelection();
                consume = true;
            }
            if (currentLeftWebView().selectionListener != null && currentLeftWebView().selectionListener.isActive() == true) {
                currentLeftWebView().clearSelection();
                consume = true;
            }
            if (currentRightWebView().selectionListener != null && currentRightWebView().selectionListener.isActive() == true) {
                currentRightWebView().clearSelection();
                consume = true;
            }
            if (consume != true) {
                if (bottomPanel == null || !bottomPanel.isShowing()) {
                    currentLeftWebView().pageTurnPending = false;
                    currentRightWebView().pageTurnPending = false;
                    sendScrollMessage(layoutMode);
                } else {
                    bottomPanel.dismiss();
                    currentLeftWebView().dragMode = false;
                    currentRightWebView().dragMode = false;
                }
            }
        }
        return audioConsume;
    }

    /**
     * Queues message 301 on one view's handler, 20 ms later. obj is "x:y", with x at 2 pixels from
     * the left edge or 2 pixels short of the right edge, and y at half height. For a 600 by 800
     * view the right-edge form is "598:400". Layout mode 1 uses the right view's right edge when
     * pageMode is 2 or 3, otherwise the left view's left edge. Mode 2 is the mirror of that. Any
     * other mode sends nothing.
     */
    final void sendScrollMessage(int layoutMode) {
        if (layoutMode == 1) {
            if (bookConfig.pageMode == 3) {
                Message msg = currentRightWebView().uiHandler.obtainMessage(301);
                msg.obj = (currentRightWebView().getWebViewHtmlUnitWidth() - 2) + ":" + (currentRightWebView().getWebViewHtmlUnitHeight() / 2);
                msg.arg1 = 1;
                msg.arg2 = 0;
                currentRightWebView().uiHandler.sendMessageDelayed(msg, 20L);
            } else if (bookConfig.pageMode == 2) {
                Message msg = currentRightWebView().uiHandler.obtainMessage(301);
                msg.obj = (currentRightWebView().getWebViewHtmlUnitWidth() - 2) + ":" + (currentRightWebView().getWebViewHtmlUnitHeight() / 2);
                msg.arg1 = 1;
                msg.arg2 = 0;
                currentRightWebView().uiHandler.sendMessageDelayed(msg, 20L);
            } else {
                Message msg = currentLeftWebView().uiHandler.obtainMessage(301);
                msg.obj = "2:" + (currentLeftWebView().getWebViewHtmlUnitHeight() / 2);
                msg.arg1 = 1;
                msg.arg2 = 0;
                currentLeftWebView().uiHandler.sendMessageDelayed(msg, 20L);
            }
        } else if (layoutMode == 2) {
            if (bookConfig.pageMode == 3) {
                Message msg = currentLeftWebView().uiHandler.obtainMessage(301);
                msg.obj = "2:" + (currentLeftWebView().getWebViewHtmlUnitHeight() / 2);
                msg.arg1 = 1;
                msg.arg2 = 0;
                currentLeftWebView().uiHandler.sendMessageDelayed(msg, 20L);
            } else if (bookConfig.pageMode == 2) {
                Message msg = currentLeftWebView().uiHandler.obtainMessage(301);
                msg.obj = "2:" + (currentLeftWebView().getWebViewHtmlUnitHeight() / 2);
                msg.arg1 = 1;
                msg.arg2 = 0;
                currentLeftWebView().uiHandler.sendMessageDelayed(msg, 20L);
            } else {
                Message msg = currentRightWebView().uiHandler.obtainMessage(301);
                msg.obj = (currentRightWebView().getWebViewHtmlUnitWidth() - 2) + ":" + (currentRightWebView().getWebViewHtmlUnitHeight() / 2);
                msg.arg1 = 1;
                msg.arg2 = 0;
                currentRightWebView().uiHandler.sendMessageDelayed(msg, 20L);
            }
        }
    }

    /**
     * The order matters. Visibility is chosen first, then page state is reset and the current page
     * set, then the pages restart, and only then are the media managers moved to the new spine and
     * page. This variant notifies through the left view and clears flagB.
     */
    final void relayoutPages(int isEnd) {
        setLeftWebViewVisibility(defaultFontSize);
        setRightWebViewVisibility(defaultLineSpacing);
        currentLeftWebView().resetPageState();
        currentLeftWebView().setCurrentPage(currentLeftWebView().pageState2.pageIndex);
        currentRightWebView().resetPageState();
        currentRightWebView().setCurrentPage(currentRightWebView().pageState2.pageIndex);
        restartLeftPages();
        restartRightPages();
        currentLeftWebView().mediaManager.moveTo(currentLeftWebView().pageState2.spineIndex, currentLeftWebView().pageState2.pageIndex);
        currentRightWebView().mediaManager.moveTo(currentRightWebView().pageState2.spineIndex, currentRightWebView().pageState2.pageIndex);
        flagB = false;
        currentLeftWebView().notifyPageTurn(0, isEnd);
        onLayoutChanged(0);
        if (AppConfig2.syncEnabled && ReaderState.active) {
            if (SyncRegistry.chapterSyncer != null) {
                Message msg = uiHandler.obtainMessage(10003);
                msg.arg1 = defaultFontSize;
                msg = uiHandler.obtainMessage(10003);
                msg.arg1 = defaultLineSpacing;
            }
        }
    }

    /**
     * This follows the same sequence as relayoutPages, but reloads both sides, notifies through
     * the right view and clears firstPageWarned.
     */
    final void rebuildLayout(int isEnd) {
        setLeftWebViewVisibility(defaultFontSize);
        setRightWebViewVisibility(defaultLineSpacing);
        currentLeftWebView().resetPageState();
        currentLeftWebView().setCurrentPage(currentLeftWebView().pageState2.pageIndex);
        currentRightWebView().resetPageState();
        currentRightWebView().setCurrentPage(currentRightWebView().pageState2.pageIndex);
        reloadLeft();
        reloadRight();
        currentLeftWebView().mediaManager.moveTo(currentLeftWebView().pageState2.spineIndex, currentLeftWebView().pageState2.pageIndex);
        currentRightWebView().mediaManager.moveTo(currentRightWebView().pageState2.spineIndex, currentRightWebView().pageState2.pageIndex);
        firstPageWarned = false;
        currentRightWebView().notifyPageTurn(0, isEnd);
        onLayoutChanged(0);
        if (AppConfig2.syncEnabled && ReaderState.active) {
            if (SyncRegistry.chapterSyncer != null) {
                Message msg = uiHandler.obtainMessage(10003);
                msg.arg1 = defaultFontSize;
                msg = uiHandler.obtainMessage(10003);
                msg.arg1 = defaultLineSpacing;
            }
        }
    }

    /**
     * Even pages sit on the left and odd pages on the right, and page 1 stands alone on the right.
     * With 10 pages: 1 gives "" and "1 / 10", 4 gives "4 / 10" and "5 / 10", 5 gives "4 / 10" and
     * "5 / 10", and 10 gives "10 / 10" and "". A page below 1, or a book total below 1, leaves
     * both labels unchanged.
     */
    private void updatePageNumbers(int pageNum) {
        int totalPages;
        if (pageNum >= 1 && (totalPages = currentLeftWebView().getBookTotalPage()) >= 1) {
            String leftPageText;
            String rightPageText;
            if (pageNum == 1) {
                leftPageText = "";
                rightPageText = "1 / " + totalPages;
            } else if (pageNum == totalPages) {
                // On an odd last page, the page before it fills the left slot. With 9 pages, page
                // 9 shows "8 / 9" and "9 / 9".
                if (pageNum % 2 == 0) {
                    leftPageText = pageNum + " / " + totalPages;
                    rightPageText = "";
                } else {
                    leftPageText = (pageNum - 1) + " / " + totalPages;
                    rightPageText = pageNum + " / " + totalPages;
                }
            } else if (pageNum % 2 == 0) {
                leftPageText = pageNum + " / " + totalPages;
                rightPageText = (pageNum + 1) + " / " + totalPages;
            } else {
                leftPageText = (pageNum - 1) + " / " + totalPages;
                rightPageText = pageNum + " / " + totalPages;
            }
            this.firstText.setText(leftPageText);
            this.pageNumberRight.setText(rightPageText);
        }
    }

    /**
     * The broadcast goes out on every call. Annotations are appended only when sync is enabled and
     * a status syncer is registered.
     */
    final void broadcastSpineSearchEnd(int spineIndex) {
        Intent intent = new Intent();
        intent.setAction("end_spine_text_search");
        intent.putExtra("br_spine_index", spineIndex);
        sendBroadcast(intent);
        if (AppConfig2.syncEnabled && SyncRegistry.statusSyncer != null) {
            appendAnnotations(spineIndex);
        }
    }

    /**
     * Exactly one of the three left views is marked as showing, chosen by defaultFontSize. A value
     * other than 10, 11 or 12 changes nothing.
     */
    private void setLeftWebViewVisibility(int fontSize) {
        if (defaultFontSize == 10) {
            firstPageView.setShowingWebview(true);
            leftSecondaryWebView.setShowingWebview(false);
            leftTertiaryWebView.setShowingWebview(false);
        } else if (defaultFontSize == 11) {
            firstPageView.setShowingWebview(false);
            leftSecondaryWebView.setShowingWebview(true);
            leftTertiaryWebView.setShowingWebview(false);
        } else if (defaultFontSize == 12) {
            firstPageView.setShowingWebview(false);
            leftSecondaryWebView.setShowingWebview(false);
            leftTertiaryWebView.setShowingWebview(true);
        }
    }

    /**
     * Exactly one of the three right views is marked as showing, chosen by defaultLineSpacing. A
     * value other than 20, 21 or 22 changes nothing.
     */
    private void setRightWebViewVisibility(int fontSize) {
        if (defaultLineSpacing == 20) {
            fourthPageView.setShowingWebview(true);
            fifthPageView.setShowingWebview(false);
            reflowWebViewRight2.setShowingWebview(false);
        } else if (defaultLineSpacing == 21) {
            fourthPageView.setShowingWebview(false);
            fifthPageView.setShowingWebview(true);
            reflowWebViewRight2.setShowingWebview(false);
        } else if (defaultLineSpacing == 22) {
            fourthPageView.setShowingWebview(false);
            fifthPageView.setShowingWebview(false);
            reflowWebViewRight2.setShowingWebview(true);
        }
    }

    /** Returns the spine index containing the given global page number. */
    private int getSpineIndexForPage(int pageNumber) {
        // A spine covers the pages after startPage, up to startPage plus pageCount. With startPage
        // 40 and pageCount 12 it covers 41 to 52. The first match wins. The result is -1 for an
        // empty list, for a page of 0 or less, or for a page past the last spine.
        int count = currentLeftWebView().pageList.size();
        for (int spineIndex = 0; spineIndex < count; ++spineIndex) {
            SpineItem spineItem = (SpineItem) currentLeftWebView().pageList.get(spineIndex);
            if (spineItem.startPage < pageNumber && pageNumber <= (spineItem.startPage + spineItem.pageCount)) {
                return spineIndex;
            }
        }
        return -1;
    }
}
