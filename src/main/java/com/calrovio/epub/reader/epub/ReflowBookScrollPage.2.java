package com.calrovio.epub.reader.epub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import com.calrovio.epub.lib.listeners.PageListener;
import com.calrovio.epub.lib.listeners.PagerListener;
import com.calrovio.epub.lib.listeners.PlaybackListener;
import com.calrovio.epub.lib.listeners.ProgressListener;
import com.calrovio.epub.lib.listeners.ReaderSettingsAccess;
import com.calrovio.epub.lib.listeners.ReaderView;
import com.calrovio.epub.lib.listeners.SeekListener;
import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.lib.state.SyncRegistry;
import com.calrovio.epub.lib.types.ResourceLoader;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.config.ReaderFlags;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.database.SpineDao;
import com.calrovio.epub.reader.media.MediaOverlayPlayer;
import com.calrovio.epub.reader.media.MediaServer;
import com.calrovio.epub.reader.media.PlaybackState;
import com.calrovio.epub.reader.model.AnnotationRecord;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.NavPoint2;
import com.calrovio.epub.reader.model.PendingLoad;
import com.calrovio.epub.reader.model.SpineItem;
import com.calrovio.epub.reader.util.Alerts;
import com.calrovio.epub.reader.util.AnnotationCodec;
import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.reader.util.InternalEPubDataProvider;
import com.calrovio.epub.reader.util.ReaderUtil;
import com.calrovio.epub.reader.widget.TtsControlPanel;
import java.util.ArrayList;
import java.util.List;

public class ReflowBookScrollPage extends BaseReaderActivity implements
        View.OnClickListener, PlaybackListener,
        PageListener, EventHandler, MenuControl, NavigationControl, SeekListener, PagerListener,
        ProgressListener, CloseListener, ReaderSettingsAccess, BookLoadListener, BookHost, ReaderView {
    public static View customView = null;

    private FrameLayout menuLayout;
    private ImageView closeVideoFullScreenButton;
    boolean pageReady;
    private boolean contentEnabled = true;
    boolean canNavigate = true;
    boolean scrollEnabled = true;
    boolean finishing = false;
    private int epubFormat = 1;
    private BookInfo bookData = null;
    private String currentUrl = "";
    private PendingLoad pendingLoad = null;
    int anchorOffset = 0;
    int pageIndex = 0;
    LinearLayout topBarLayout = null;
    LinearLayout bottomBar = null;
    LinearLayout settingsPanel = null;
    private TextView pageLabel = null;
    TextView leftLabel = null;
    TextView nextPageButton = null;
    private ImageView closeIcon = null;
    private LinearLayout bookMarkOnMenu = null;
    LinearLayout brightnessContainer = null;
    private LinearLayout fontLayout = null;
    private LinearLayout layoutAc = null;
    CheckBox orientationLockCheckBox = null;
    SearchWebView searchWebView = null;
    PageWebView pageWebView = null;
    EPubTtsWebView ttsWebView = null;
    ReflowWebView leftWebView = null;
    ReflowWebView centerWebView = null;
    ReflowWebView rightWebView = null;
    private ReflowWebView leftWebView2 = null;
    private MediaOverlayMenu contextMenu = null;
    private int activeWebViewIndex = 2;
    private int lastOrientation = -1;
    private String bookId = "";
    private String anchorText = "";
    private String penDate = "";
    SpineDao bookLoader = null;
    private int entryIndex = 0;
    private int pageCountB = 0;
    private boolean highlightMode = false;
    private AnnotationRecord currentBookmark = null;
    private AnnotationRecord currentMemo = null;
    ArrayList bookmarkList = new ArrayList();
    ArrayList bookmarkList2 = new ArrayList();
    private int stateA = 0;
    private int lastPageCount = 0;
    private int scrollOffset = 0;
    AudioManager audioManager = null;
    private ArrayList ttsQueue = new ArrayList();
    private FootnotePopup annotationPanel = null;
    private int readingMode = 1;
    boolean flagA = false;
    boolean flagB = false;
    boolean layoutPending = false;
    boolean reloadPending = false;
    boolean turnPending = false;
    boolean selectionMode = false;
    private boolean restorePending = false;
    private boolean firstPageMsgShown = false;
    private int calledFromShelf = 0;
    int countC = 0;
    private LinearLayout bottomBarLayout = null;
    private boolean finishRequested = false;
    ReaderControlAdapter sessionTracker = new ReaderControlAdapter();
    private boolean menuShown = false;
    private boolean pagesLoaded = false;
    BroadcastReceiver screenReceiver = new PageBroadcastReceiver(this);
    private MediaOverlayPlayer mediaController = null;
    private boolean mediaActive = false;
    boolean autoTurnEnabled = false;
    private boolean ttsEnabled = false;
    private PlaybackState mediaState = PlaybackState.STOPPED;
    ArrayList bookmarkList4 = new ArrayList();
    TtsControlPanel popupDialog = null;

    // Prepares the spine item before the given one in the spare web view.
    private void handle(BookInfo bookInfo) {
        int spineSize = getActiveWebView().getSpineSize();
        int spineTotalPage = getActiveWebView().getSpineTotalPage();
        // Nothing is prepared for an empty spine or for a book of one spine item with one page.
        // Every other case goes on, including a one-item book with several pages.
        if (spineSize != 0 && (spineSize != 1 || spineTotalPage != 1)) {
            // An empty page list means the spare view has loaded nothing yet, so it gets a full
            // loadSpine from a cloned BookInfo. Otherwise its existing pageState2 is reused and
            // only the spine item is switched.
            if (leftWebView2.pageList.size() == 0) {
                BookInfo newInfo = ReaderUtil.cloneBookInfo(bookInfo);
                // The first spine item has no predecessor, so index 0 leaves the spare view
                // untouched. For example, spineIndex 5 loads item 4.
                if (bookInfo.spineIndex != 0) {
                    newInfo.spineIndex = bookInfo.spineIndex - 1;
                    // This is the same pageOffset value that the reuse branch writes, so both
                    // paths open the item in the same state.
                    newInfo.pageOffset = -121028;
                    leftWebView2.loadSpine(newInfo, 1);
                }
            } else {
                int targetSpine = bookInfo.spineIndex;
                int previousSpine = targetSpine - 1;
                int spineIndex = leftWebView2.getSpineIndex();
                // Reopening is skipped when the spare view already holds the preceding item, so
                // repeated calls on one spine item do not reload it.
                if (targetSpine != 0 && spineIndex != previousSpine) {
                    // displayMode and pageState2 must be set before openSpineItem, because the
                    // call reads its index back from pageState2.
                    leftWebView2.displayMode = 1;
                    leftWebView2.pageState2.spineIndex = previousSpine;
                    leftWebView2.pageState2.pageOffset = -121028;
                    leftWebView2.openSpineItem(leftWebView2.pageState2.spineIndex);
                }
            }
        }
    }

    /**
     * Maps the playback state to media control flags on the document syncer, passing the current
     * music volume (stream 3 is STREAM_MUSIC). Without a registered syncer this does nothing.
     */
    private void handle(PlaybackState state) {
        if (SyncRegistry.documentSyncer != null) {
            int streamVolume = audioManager.getStreamVolume(3);
            if (state == PlaybackState.PLAYING) {
                SyncRegistry.documentSyncer.setMediaControls(true, false, true, true, true, streamVolume);
            } else if (state == PlaybackState.PAUSED) {
                SyncRegistry.documentSyncer.setMediaControls(false, true, true, false, false, streamVolume);
            } else if (state == PlaybackState.STOPPED) {
                SyncRegistry.documentSyncer.setMediaControls(false, true, false, false, false, streamVolume);
            }
        }
    }

    private void storeReaderSettings(boolean keepScreenOn, int sortOrder,
                                     String bookId, String bookPath, String coverPath,
                                     String authorName, String bookFormat) {
        AppConfig.keepScreenOn = keepScreenOn;
        ReaderFlags.sortOrder = sortOrder;
        ReaderFlags.bookId = bookId;
        ReaderFlags.bookPath = bookPath;
        ReaderFlags.coverPath = coverPath;
        ReaderFlags.authorName = authorName;
        ReaderFlags.bookFormat = bookFormat;
    }

    private void exitReader(boolean resetState, boolean keepLogin, boolean notifySync) {
        if (AppConfig.mediaServerEnabled) {
            MediaServer.getInstance().setVerbose(true);
        }

        if (autoTurnEnabled) {
            // Playback is stopped and the controller dropped before finishing, but only when auto
            // turn is on and media is active.
            if ((mediaActive) && (mediaController != null)) {
                mediaController.stop(false);
                mediaController = null;
            }
        }

        if (resetState) {
            pageWebView.active = false;
            canNavigate = false;
            searchWebView.searchEnabled = false;
            scrollEnabled = false;
            highlightItems.clear();

            // With keepLogin false the stored continue-book id is cleared.
            if (!keepLogin) {
                PreferenceStore.setContinueBookId(context, "");
            }

            dismissContextMenu();
        }
        // Every exit reports RESULT_OK (-1) with an empty intent, whatever the flags.
        setResult(-1, new Intent());
        if (AppConfig2.callbackEnabled && notifySync) {
            // A sync record is sent only when ReaderState.isNightMode is set and a sync target
            // exists. It combines the anchor parsed from bookId with the active view's spine
            // index.
            if (ReaderState.isNightMode && SyncRegistry.syncTarget != null) {
                BookInfo bookInfo = bookLoader.parseBookKey(bookId);
                String record = AnnotationCodec.formatAnnotationRecord(AnnotationCodec.noteKind, getActiveWebView().pageState2.spineIndex, bookInfo.anchorPath, bookInfo.anchorIndex, bookInfo.anchorId, bookInfo.anchorRank, bookInfo.anchorOffset);
                SyncRegistry.syncTarget.sendSyncData(record);
            }

            // The data provider is closed only for the two callback source types.
            if ((AppConfig2.sourceType == ResourceLoader.EPUB_CALLBACK) || (AppConfig2.sourceType == ResourceLoader.FILE_CALLBACK)) {
                InternalEPubDataProvider.getInstance().close();
            }

            if (SyncRegistry.settingSyncer != null) {
                SyncRegistry.settingSyncer.flush();
            }
        }

        // The flag is set before finish(), so it already reads true while the activity is
        // finishing.
        finishRequested = true;
        finish();
    }

    /**
     * Returns true when at least one activity can handle the intent. MATCH_DEFAULT_ONLY limits the
     * match to activities declaring CATEGORY_DEFAULT.
     */
    private boolean canHandleIntent(Context context, Intent intent) {
        PackageManager manager = context.getPackageManager();
        List list = manager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);

        if (list.size() > 0) {
            return true;
        }

        return false;
    }

    private void initPageTurner() {
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        sessionTracker.setTarget(this);
        contextMenu = new MediaOverlayMenu(
                1, context, maxVolume,
                streamVolume, ttsEnabled, mediaState);
        contextMenu.setController(sessionTracker);
        getActiveWebView().dragMode = true;
        getActiveWebView().scheduleRefresh();
        // Both infos are cloned separately, so later edits to currentInfo do not touch
        // previousInfo. resetPageCounters compares the two to detect a change.
        currentInfo = ReaderUtil.cloneBookInfo(getActiveWebView().getSpineSettings());
        previousInfo = ReaderUtil.cloneBookInfo(getActiveWebView().getSpineSettings());

        int themeColor = DeviceUtils.getMenuThemeColor(this, context);
        contextMenu.showAt(settingsPanel, currentInfo, themeColor);
    }

    private void applyReflowSettings() {
        hideToolbar();
        BookInfo bookInfo = ReaderUtil.cloneBookInfo(currentInfo);
        ReflowWebView view = getActiveWebView();
        ttsWebView.setContent(bookInfo, (SpineItem) view.pageList.get(view.getSpineIndex()), countC - 1);
    }

    final void refreshStateC() {
        updateStateC();
    }

    final void refreshStateD() {
        updateStateD();
    }

    final void refreshStateE() {
        updateStateE();
    }

    private void onBookmarkButtonClicked() {
        // A bookmark is allowed unless auto turn and media playback are both active. It also
        // requires callback mode or a bookMarkOnMenu that is not VISIBLE.
        if ((!autoTurnEnabled || !mediaActive) && (AppConfig2.callbackEnabled || bookMarkOnMenu.getVisibility() != 0)) {
            if (getActiveWebView().mathmlOptimizing) {
                Alerts.showToast(context, R.string.msg_highlight_memo_bookmark_can_use_after_mathml_optimization);
            } else {
                // The close icon stays unclickable while the bookmark range is being made.
                closeIcon.setClickable(false);
                getActiveWebView().makeBookmarkRange(1, ReflowWebView.LAYOUT_SINGLE);
            }
        }
    }

    private void hideNavigationPanel() {
        if (bookMarkOnMenu.getVisibility() == 0) {
            if (getActiveWebView().mathmlOptimizing) {
                Alerts.showToast(context, R.string.msg_highlight_memo_bookmark_can_use_after_mathml_optimization);
            } else {
                setSearchBarVisible(true);
                getActiveWebView().flushPendingHighlights();
            }
        }
    }

    /**
     * Moves the newest history entry onto the redo list. If the redo top is already the same
     * location, it is replaced by a copy instead, so repeated undos at one spot do not stack
     * duplicates. A single entry is restored but never moved, so undo never empties the list.
     */
    private void undoAnnotation() {
        int size = bookmarkList.size();
        if (size != 0) {
            NavPoint2 navPoint = (NavPoint2) bookmarkList.get(stateA);
            if (size == 1) {
                restoreBookmark(navPoint);
            } else if (size > 1) {
                if (bookmarkList2.size() > 0) {
                    if (!ReaderUtil.isSameReaderLocation((NavPoint2) bookmarkList2.get(bookmarkList2.size() - 1), (NavPoint2) bookmarkList.get(size - 1))) {
                        bookmarkList2.add(bookmarkList.get(size - 1));
                    } else {
                        bookmarkList2.set(bookmarkList2.size() - 1, ReaderUtil.cloneReaderLocation((NavPoint2) bookmarkList.get(size - 1)));
                    }
                } else {
                    bookmarkList2.add(bookmarkList.get(size - 1));
                }
                bookmarkList.remove(size - 1);
                restoreBookmark(navPoint);
            }
        }
    }

    /**
     * Moves the newest redo entry back onto the history list.
     */
    private void redoAnnotation() {
        int size = bookmarkList2.size();
        if (size != 0) {
            NavPoint2 navPoint = (NavPoint2) bookmarkList2.get(lastPageCount);
            bookmarkList.add(bookmarkList2.get(size - 1));
            bookmarkList2.remove(size - 1);
            restoreBookmark(navPoint);
        }
    }

    private void toggleIcon() {
        // The button toggles between VISIBLE (0) and INVISIBLE (4), so its layout space stays
        // reserved.
        if (closeVideoFullScreenButton.getVisibility() == 0) {
            closeVideoFullScreenButton.setVisibility(4);
        } else {
            closeVideoFullScreenButton.setVisibility(0);
        }
    }

    private void closeOverlayIfShown() {
        if (menuLayout != null && menuLayout.getVisibility() == 0) {
            hideOverlayView();
        }
    }

    private void resetSpineState() {
        // scrollOffset is 1 both while recordPageHistory runs and after it returns, whatever the
        // call does to it.
        scrollOffset = 1;
        recordPageHistory(0);
        scrollOffset = 1;
    }

    final void resetPageCounters() {
        // Labels and both history lists are cleared only when the settings changed since
        // previousInfo was captured. Identical settings keep the navigation history.
        if (!ReaderUtil.isSameBookInfo(previousInfo, currentInfo)) {
            leftLabel.setVisibility(4);
            nextPageButton.setVisibility(4);
            bookmarkList.clear();
            bookmarkList2.clear();
        }
    }

    final void markPagesDirty() {
        leftWebView.layoutState.visibleFlag = "Y";
        centerWebView.layoutState.visibleFlag = "Y";
        rightWebView.layoutState.visibleFlag = "Y";
        resetSpineState();
    }

    final void exitFullScreenMode() {
        // In callback mode with a note syncer and the menu shown, only the top panel is hidden and
        // the syncer is disabled. Otherwise the panels close only when no popup, context menu or
        // highlight list is showing.
        if (!AppConfig2.callbackEnabled || SyncRegistry.noteSyncer == null || !menuShown) {
            if ((popupDialog == null || !popupDialog.isShowing()) &&
                    (contextMenu == null || !contextMenu.isShowing()) && !highlightItems.isShowing()) {
                if (menuShown) {
                    setTopPanelVisible(false);
                    setBottomPanelVisible(false);
                    hideToolbar();
                    // On closing the menu, the bookmark bar becomes visible exactly when
                    // bookMarkOnMenu is not VISIBLE.
                    if (bookMarkOnMenu.getVisibility() == 0) {
                        setBookmarkBarVisible(false);
                    } else {
                        setBookmarkBarVisible(true);
                    }
                    settingsPanel.setVisibility(8);
                    if (brightnessContainer.getVisibility() == 0) {
                        brightnessContainer.setVisibility(8);
                    }
                    if (orientationLockCheckBox.getVisibility() == 0) {
                        orientationLockCheckBox.setVisibility(4);
                    }
                    menuShown = false;
                }
                // Immersive mode is reapplied even when the menu was already hidden.
                DeviceUtils.setImmersiveMode(getWindow(), true);
            }
        } else {
            setTopPanelVisible(false);
            DeviceUtils.setImmersiveMode(getWindow(), true);
            SyncRegistry.noteSyncer.setEnabled(false);
            menuShown = false;
        }
    }

    private void onBackPressedAction() {
        if (!menuShown) {
            setMenuVisible(true);
        } else {
            exitFullScreenMode();
        }
    }

    private void showToolbar() {
        // Acting only from GONE (8) makes repeat calls no-ops, so the animation is not restarted.
        if (fontLayout.getVisibility() == 8) {
            Animation fontAnimation = AnimationUtils.loadAnimation(context, R.anim.pump_top);
            fontLayout.startAnimation(fontAnimation);
            fontLayout.setVisibility(0);
            Animation layoutAnimation = AnimationUtils.loadAnimation(context, R.anim.pump_top);
            layoutAc.startAnimation(layoutAnimation);
            layoutAc.setVisibility(0);
        }
    }

    private void hideToolbar() {
        if (fontLayout.getVisibility() == 0) {
            fontLayout.setVisibility(8);
            layoutAc.setVisibility(8);
        }
    }

    private void showOverlayView() {
        menuLayout.setVisibility(0);
        closeVideoFullScreenButton.setVisibility(4);
        // customView is a static shared view. It is attached after the container becomes visible
        // and must not already have a parent.
        menuLayout.addView(customView);
    }

    private void hideOverlayView() {
        // The view is detached before the container hides, and the web view is told last.
        menuLayout.removeView(customView);
        menuLayout.setVisibility(8);
        getActiveWebView().hideCustomView();
    }

    private void removeOverlayView() {
        if (menuLayout.getVisibility() == 0) {
            // A failed removal is ignored, so the container is still hidden.
            try {
                menuLayout.removeView(customView);
            } catch (Exception ignored) {
            }
            menuLayout.setVisibility(8);
        }
    }

    final boolean isPagesLoaded() {
        // True once pagesLoaded is set, or when all three pager views exist and each reports
        // pageReady.
        return pagesLoaded || leftWebView != null && centerWebView != null && rightWebView != null && leftWebView.pageReady && centerWebView.pageReady && rightWebView.pageReady;
    }

    private void updatePageStates() {
        // The active view is pruned with true and the other two with false. activeWebViewIndex 0,
        // 1 or 2 decides which two are the others. Any other index touches only the active view.
        getActiveWebView().pruneHighlights(true);
        if (activeWebViewIndex == 0) {
            centerWebView.pruneHighlights(false);
            rightWebView.pruneHighlights(false);
        } else if (activeWebViewIndex == 1) {
            rightWebView.pruneHighlights(false);
            leftWebView.pruneHighlights(false);
        } else if (activeWebViewIndex == 2) {
            leftWebView.pruneHighlights(false);
            centerWebView.pruneHighlights(false);
        }

        getActiveWebView().removeDeletedHighlights();
        if (activeWebViewIndex == 0) {
            centerWebView.removeDeletedHighlights();
            rightWebView.removeDeletedHighlights();
        } else if (activeWebViewIndex == 1) {
            rightWebView.removeDeletedHighlights();
            leftWebView.removeDeletedHighlights();
        } else if (activeWebViewIndex == 2) {
            leftWebView.removeDeletedHighlights();
            centerWebView.removeDeletedHighlights();
        }
    }

    private void applyTheme() {
        int backgroundColor = DeviceUtils.getThemeColor(context, PreferenceStore.getBookBackground(context));
        bottomBar.setBackgroundColor(backgroundColor);
        // Background 2 uses the white text colors, and every other value uses black.
        if (PreferenceStore.getBookBackground(context) == 2) {
            pageLabel.setTextColor(context.getResources().getColor(R.color.page_display_white));
            leftLabel.setTextColor(context.getResources().getColor(R.color.return_page_display_white));
            nextPageButton.setTextColor(context.getResources().getColor(R.color.return_page_display_white));
        } else {
            pageLabel.setTextColor(context.getResources().getColor(R.color.page_display_black));
            leftLabel.setTextColor(context.getResources().getColor(R.color.return_page_display_black));
            nextPageButton.setTextColor(context.getResources().getColor(R.color.return_page_display_black));
        }
        updateLayerType();
    }

    private void hidePages() {
        hideSpinePages();
        getActiveWebView().setVisible(false);
    }

    private void hideSpinePages() {
        if (activeWebViewIndex == 0) {
            centerWebView.setVisible(false);
            rightWebView.setVisible(false);
        } else if (activeWebViewIndex == 1) {
            rightWebView.setVisible(false);
            leftWebView.setVisible(false);
        } else if (activeWebViewIndex == 2) {
            leftWebView.setVisible(false);
            centerWebView.setVisible(false);
        }
    }

    // The current anchor is stored as "path;index;id;rank".
    private void loadSpineSettings() {
        // An empty anchor leaves currentInfo unchanged. Otherwise the anchor needs at least four
        // parts with numeric second and fourth parts, or split indexing and parseInt throw.
        if (!getActiveWebView().currentAnchor.equals("")) {
            String[] parts = getActiveWebView().currentAnchor.split(";");
            currentInfo.anchorPath = parts[0];
            currentInfo.anchorIndex = Integer.parseInt(parts[1]);
            currentInfo.anchorId = parts[2];
            currentInfo.anchorRank = Integer.parseInt(parts[3]);
        }
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        // Missing string and parcelable extras come back null. Missing int extras fall back to the
        // defaults given. A missing source type sets AppConfig2.sourceType to null.
        bookId = intent.getStringExtra("intent_book_id");
        epubFormat = intent.getIntExtra("intent_epub_format", 1);
        anchorOffset = intent.getIntExtra("intent_status_bar_height", 0);
        bookData = (BookInfo) intent.getParcelableExtra("intent_reflow_settings_save");
        currentUrl = intent.getStringExtra("intent_reflow_settings_language");
        pendingLoad = (PendingLoad) intent.getParcelableExtra("intent_reflow_using_toc");
        calledFromShelf = intent.getIntExtra("called_from_bookshelf", 0);
        AppConfig2.sourceType = (ResourceLoader) intent.getSerializableExtra("intent_epub_source_type");
    }
}
