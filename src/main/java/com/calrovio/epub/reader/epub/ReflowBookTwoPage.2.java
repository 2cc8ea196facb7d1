package com.calrovio.epub.reader.epub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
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
import com.calrovio.epub.lib.listeners.PagerListener;
import com.calrovio.epub.lib.listeners.PageListener;
import com.calrovio.epub.lib.listeners.PlaybackListener;
import com.calrovio.epub.lib.listeners.ProgressListener;
import com.calrovio.epub.lib.listeners.ReaderSettingsAccess;
import com.calrovio.epub.lib.listeners.ReaderView;
import com.calrovio.epub.lib.listeners.SeekListener;
import com.calrovio.epub.lib.search.SearchHit;
import com.calrovio.epub.lib.state.ReaderSession;
import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.lib.state.SyncRegistry;
import com.calrovio.epub.lib.types.ResourceLoader;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.config.ReaderFlags;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.database.ReaderCacheDao;
import com.calrovio.epub.reader.database.SpineDao;
import com.calrovio.epub.reader.epub.setting.SettingKey;
import com.calrovio.epub.reader.font.FontLangType;
import com.calrovio.epub.reader.media.MediaServer;
import com.calrovio.epub.reader.model.AnchorNode;
import com.calrovio.epub.reader.model.AnnotationRecord;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.NavPoint2;
import com.calrovio.epub.reader.model.SearchResult;
import com.calrovio.epub.reader.model.SpineItem;
import com.calrovio.epub.reader.model.ViewerState;
import com.calrovio.epub.reader.util.Alerts;
import com.calrovio.epub.reader.util.AnnotationCodec;
import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.InternalEPubDataProvider;
import com.calrovio.epub.reader.util.ReaderUtil;
import com.calrovio.epub.reader.widget.ReaderPopupMenu;
import java.util.ArrayList;

/**
 * reflow entire book two page (spread mode)
 */
public class ReflowBookTwoPage extends BaseReaderActivity implements View.OnClickListener, PlaybackListener, PageListener, EventHandler, MenuControl, NavigationControl, SeekListener, PagerListener, ProgressListener,
        CloseListener, ReaderSettingsAccess, BookLoadListener, BookHost, ReaderView {

    public static View customView = null; // view shown inside the overlay layout
    int loadMode;
    private FrameLayout overlayLayout;
    private ImageView closeVideoFullScreenButton;
    boolean pendingHide;
    boolean isLoaded;
    private boolean enabled = true;
    boolean allowPageTurn = true;
    boolean allowMenu = true;
    private BookInfo savedBookInfo = null;
    private ViewerState viewerState = null;
    int leftPageNumber = 0;
    int rightPageNumber = 0;
    LinearLayout bottomBar = null;
    LinearLayout bottomBar3 = null;
    private TextView firstText = null;
    private TextView pageNumberRight = null;
    TextView leftLabel = null;
    TextView nextButton = null;
    ImageView bookmarkIcon = null;
    private LinearLayout memoMenu = null;
    LinearLayout brightnessControlContainer = null;
    private LinearLayout fontMenu = null;
    LinearLayout bottomBar4 = null;
    CheckBox nightModeCheck = null;
    SearchWebView searchView = null;
    PageWebView pageView = null;
    EPubTtsWebView ttsWebView = null;
    ReflowWebView firstPageView = null;
    ReflowWebView leftSecondaryWebView = null;
    ReflowWebView leftTertiaryWebView = null;
    ReflowWebView fourthPageView = null;
    ReflowWebView fifthPageView = null;
    ReflowWebView reflowWebViewRight2 = null;
    private ReflowWebView preloadWebView = null;
    private LinearLayout pageContainer = null;
    private int currentPage2 = 0;
    private int defaultFontSize = 12;
    private int defaultLineSpacing = 22;
    private int activeViewIndex = -1;
    private int lastViewIndex = -1;
    private int lastSpineIndex = -1;
    private String bookId = "";
    private String bookPath = "";
    private String bookTitle = "";
    private String nowTitle = "";
    private String selectedText = "";
    private String lastUrl = "";
    SpineDao bookAccess = null;
    private int pendingPage = 0;
    private int pendingOffset = 0;
    private boolean pageChanged = false;

    // in case of navigating same spine
    private AnnotationRecord anchorPosition = null;
    private AnnotationRecord pageRequestB = null;

    // Navigation history stacks
    ArrayList backStack = new ArrayList<>();
    ArrayList forwardStack = new ArrayList<>();
    private int backIndex = 0;
    private int bookmarkCount = 0;
    private int colorTheme = 0;
    private AnnotationPanel bottomPanel = null;
    private int pageStep = 1;
    Bitmap leftBitmap = null;
    Bitmap rightBitmap = null;
    int pageNumber = 0;

    // Finishing state
    private boolean finishing = false;
    PanelCallback panelCallback = new PanelCallback();
    private boolean bottomBarVisible = false;
    BroadcastReceiver receiver = new ReaderBroadcastReceiver(this);
    Runnable hideRunnable = null;

    // Playback state
    private boolean isPaused = false;
    ArrayList searchResults = new ArrayList<>();
    private int maxSearchResults = Integer.MAX_VALUE;
    ReaderPopupMenu popupMenu = null;

    /**
     * collect search results for the given spine and pass them to the registered search callback
     *
     * @param spineIndex spine index
     */
    private void publishSearchResults(int spineIndex) {
        // Nothing is loaded or collected while no search callback is registered.
        if (SyncRegistry.searchCallback != null) {
            ArrayList list = new ArrayList<>();
            new ReaderCacheDao(context).loadSearchResults(bookInfo, list, spineIndex);
            int size = list.size();
            if (size > 0) {
                // Hit indexes continue from the results already collected, so indexes stay unique
                // across spines published one after another.
                int index = searchResults.size();
                for (int i = 0; i < size; i++) {
                    // Stops once the total number of stored hits reaches maxSearchResults.
                    // Example: with a limit of 100, 98 hits already stored and 5 new ones, hits 98
                    // and 99 are added and the notice is shown instead of the other three.
                    if (index >= maxSearchResults) {
                        searchView.showNotice("");
                        break;
                    }
                    searchResults.add(list.get(i));
                    SearchHit hit = new SearchHit();
                    hit.index = index;
                    hit.spineIndex = ((SearchResult) list.get(i)).spineIndex;
                    hit.previewText = ((SearchResult) list.get(i)).previewText;
                    hit.pageIndex = ((SearchResult) list.get(i)).pageIndex;
                    SyncRegistry.searchCallback.onResult(hit);
                    index++;
                }
            }
            // The temporary list is emptied once its hits have been copied into searchResults and
            // sent to the callback.
            list.clear();
        }
    }

    /**
     * mirror the bitmap horizontally and recycle the source
     *
     * @param bitmap source bitmap
     * @return mirrored bitmap
     */
    private Bitmap flipHorizontally(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        // An x scale of -1 mirrors left to right while keeping height and orientation, so a page
        // image can be shown as seen from the other side of the spread.
        matrix.preScale(-1.0F, 1.0F);
        // The mirrored copy is built before the source is recycled. After this call the bitmap
        // passed in is recycled and must not be drawn or reused; only the returned one is valid.
        Bitmap newImage = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        bitmap.recycle();
        return newImage;
    }

    /**
     * move to the given spine and page
     *
     * @param nextIndex spine index
     * @param nextPage page in spine
     * @param value page number text
     */
    private void goToLocation(int nextIndex, int nextPage, String value) {

        int result = ReaderUtil.parseIntOrZero(value);
        updatePageNumbers(result);

        // The current spine and page are read before bookInfo is changed, so they describe where
        // the view is now.
        int s = getCurrentLeftView().getSpineIndex();  // current spine index
        int sp = getCurrentLeftView().getSpinePage();

        bookInfo.spineIndex = nextIndex;
        bookInfo.pageIndex = nextPage;
        loadMode = 1;
        resetNavigationState();

        // A full render is needed when the left view reports page -1 or holds a different spine.
        // Otherwise the target is in the loaded spine and a page flip is enough.
        if ((sp == -1) || (s != bookInfo.spineIndex)) {
            currentPage2 = 0;
            renderPages();
        } else {
            hideReflowViews();
            currentPage2 = 0;
            getCurrentLeftView().flipToPage(nextPage, sp, "", true, 0);
        }
    }

    /**
     * open link from current webview
     *
     * @param spineIndex spine index, negative when the link does not point to a spine
     * @param srcValue url of the link
     * @param fragment source file passed to the popup
     * @param value title passed to the page flip
     * @param myWebviewIndex current webview index
     */
    private void openLink(int spineIndex, String srcValue, String fragment, String value, int myWebviewIndex) {

        // A non-negative spine index means the link points into the book. Anything else is opened
        // as an image popup or in a separate viewer activity.
        if (spineIndex >= 0) {

            firstText.setText("");
            pageNumberRight.setText("");

            int s = getCurrentLeftView().getSpineIndex();  // current spine index
            int sp = getCurrentLeftView().getSpinePage();

            this.nowTitle = value;
            bookInfo.spineIndex = spineIndex;
            // In-book links always land on page 1 of the target spine.
            bookInfo.pageIndex = 1;
            loadMode = 3;
            resetNavigationState();

            if ((sp == -1) || (s != bookInfo.spineIndex)) {  // need to update
                currentPage2 = 0;
                renderPages();
            } else {   // need only page flip
                hideReflowViews();
                currentPage2 = 0;
                getCurrentLeftView().flipToPage(1, sp, this.nowTitle, false, 0);
            }
        } else {
            if (FileUtil.isImageFile(srcValue)) {
                openImagePopup(srcValue, getCurrentLeftView().currentSpineIndex);
            } else {

                BookInfo newBookInfo = ReaderUtil.cloneBookInfo(webViewFor(myWebviewIndex).getSpineSettings());

                FontLangType type = FontLangType.fromCode(webViewFor(myWebviewIndex).getLanguageInHtml());
                // When the page language is unknown, EN is used so a font can still be picked.
                if (type == FontLangType.UNKNOWN) {
                    type = FontLangType.EN;
                }

                // When the font does not match the page language, it is replaced by the language's
                // lowest font id.
                if (type != FontLangType.fromId(newBookInfo.fontId)) {
                    newBookInfo.fontId = type.minId;
                }

                Intent ipi = new Intent(context, EPubViewerPopup.class);
                ipi.putExtra("intent_now_settings", newBookInfo);
                ipi.putExtra("intent_opf_dir", webViewFor(myWebviewIndex).getSpineOpfDir());
                ipi.putExtra("intent_src_file", fragment);
                ipi.putExtra("intent_url", srcValue);
                ipi.putExtra("intent_my_webview_index", myWebviewIndex);
                // Request code 300 identifies this popup's result in onActivityResult. The zero
                // transitions open it without animation.
                startActivityForResult(ipi, 300);
                overridePendingTransition(0, 0);
            }

            // Full-screen reading mode is restored after either kind of external link.
            restoreReadingMode();
        }
    }

    /**
     * apply font family
     *
     * @param fontType The font type
     * @param bundleLocale font locale
     * @param fontLabel font label
     * @param fontPath font path
     * @param fontRealLabel font label to apply
     * @param fontNcxStyle font id
     */
    private void applyFontFamilySettings(int fontType, String bundleLocale, String fontLabel, String fontPath, String fontRealLabel, String fontNcxStyle) {

        // The static font configuration is written before the font id is set.
        saveStaticSettings(true, fontType, bundleLocale, fontLabel, fontPath, fontRealLabel, fontNcxStyle);

        // The stored font id is 900000 plus fontType plus one. Example: fontType 3 gives 900004.
        bookInfo.fontId = 900000 + (fontType + 1);
        setSetting(SettingKey.FONT_FAMILY, bookInfo.fontId);
    }

    /**
     * start loading on a background daemon thread
     *
     * @param loadMode load mode to use
     * @param refresh flag passed to the loading thread
     */
    private void startLoading(int loadMode, boolean refresh) {
        // The mode is stored on the activity before the thread starts, so the loading thread sees
        // the requested mode.
        this.loadMode = loadMode;
        SpineLoadThread thread = new SpineLoadThread(this, refresh);
        // A daemon thread does not keep the process alive once the activity's other threads end.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * move to the selection described by the intent
     *
     * @param intent intent holding the page, spine and selection nodes
     */
    private void goToSelection(Intent intent) {
        restoreReadingMode();
        int nowPage = intent.getIntExtra("intent_now_page", 0);
        updatePageNumbers(nowPage);

        int s = getCurrentLeftView().getSpineIndex();
        int sp = getCurrentLeftView().getSpinePage();

        bookInfo.spineIndex = intent.getIntExtra("intent_now_spine_index", 0);
        anchorPosition = new AnnotationRecord();
        anchorPosition.anchorNodeId = intent.getStringExtra("intent_anchornode_id");
        anchorPosition.anchorOffset = intent.getIntExtra("intent_anchoroffset_value", 0);
        anchorPosition.focusNodeId = intent.getStringExtra("intent_focusnode_id");
        anchorPosition.focusOffset = intent.getIntExtra("intent_focusoffset_value", 0);
        // The record carries record type 2 and the page number from the intent alongside the
        // anchor and focus positions.
        anchorPosition.recordType = 2;
        anchorPosition.pageNumber = nowPage;
        loadMode = 6;
        // Selections on both sides are reset before moving, so no stale selection is left on the
        // page that is not rebuilt.
        getCurrentLeftView().selectionHandler.reset();
        getCurrentRightView().selectionHandler.reset();
        resetNavigationState();

        // The opposite test from goToLocation: the view is moved to the selection in place only
        // when a page is loaded and it is already the target spine.
        if ((sp != -1) && (s == bookInfo.spineIndex)) {
            hideReflowViews();
            currentPage2 = 0;
            getCurrentLeftView().moveToSelection(anchorPosition);
        } else {
            currentPage2 = 0;
            renderPages();
        }
    }

    /**
     * show the view and schedule hiding it after 1.5 seconds
     *
     * @param view view to show
     */
    private void showViewWithAutoHide(View view) {
        showView(view);
        if (hideRunnable == null) {
            hideRunnable = new HideViewRunnable(this);
        }
        pendingHide = false;
        // One runnable is created once and reused, and pendingHide is cleared first, so each call
        // schedules a hide 1500 ms later.
        view.postDelayed(hideRunnable, 1500L);
    }

    /**
     * open the annotation panel for the selected anchor node
     *
     * @param anchorNode selected node
     * @param selection text passed to the panel
     * @param memo text passed to the panel
     * @param viewIndex index of the webview holding the selection
     */
    private void showAnnotationPanel(AnchorNode anchorNode, String selection, String memo, int viewIndex) {
        // A new panel is built only when none is showing, so a second selection does not open a
        // second panel.
        if (bottomPanel == null || !bottomPanel.isShowing()) {
            panelCallback.setActivity(this);
            bottomPanel = new AnnotationPanel(context);
            bottomPanel.setCallback(panelCallback);
            // Both sides have their UI suppressed while the panel is open.
            getCurrentLeftView().uiSuppressed = true;
            getCurrentRightView().uiSuppressed = true;
            restoreReadingMode();
            webViewFor(viewIndex).setAnchorNodeSelected(anchorNode);

            BookInfo newBookInfo = ReaderUtil.cloneBookInfo(bookInfo);
            FontLangType type = FontLangType.fromCode(webViewFor(viewIndex).getLanguageInHtml());
            if (type == FontLangType.UNKNOWN) {
                type = FontLangType.EN;
            }
            if (type != FontLangType.fromId(newBookInfo.fontId)) {
                newBookInfo.fontId = type.minId;
            }
            bottomPanel.show(webViewFor(viewIndex), viewIndex, anchorNode, webViewFor(viewIndex).getScale(), newBookInfo,
                    webViewFor(viewIndex).getSpineOpfDir(), selection, memo, context);
        }
    }

    /**
     * move to a location from the navigation history
     *
     * @param nav history entry
     */
    private void navigateToSpan(NavPoint2 nav) {
        int startPage = nav.startPage;
        // The target page is the entry's start page plus its offset. Example: startPage 40 and
        // pageOffset 3 give 43.
        int page = nav.pageOffset + startPage;
        // Page numbers are updated only for a positive page and a known book total. The total
        // comes from the right view when the left view is in mode 3.
        if (page > 0 && (getCurrentLeftView().viewMode == 3 ? getCurrentRightView().getBookTotalPage() : getCurrentLeftView().getBookTotalPage()) > 0) {
            updatePageNumbers(page);
        }

        int s = getCurrentLeftView().getSpineIndex();
        int sp = getCurrentLeftView().getSpinePage();

        bookInfo.spineIndex = nav.spineIndex;
        pageRequestB = new AnnotationRecord();
        pageRequestB.anchorNodeId = nav.anchorNodeId;
        pageRequestB.anchorOffset = nav.anchorOffset;
        pageRequestB.focusNodeId = nav.focusNodeId;
        pageRequestB.focusOffset = nav.focusOffset;
        loadMode = 7;
        resetNavigationState();

        if ((sp != -1) && (s == bookInfo.spineIndex)) {
            hideReflowViews();
            currentPage2 = 0;
            // Load mode 7 is passed to the view here and also stored in loadMode above, so both
            // paths use the same mode.
            getCurrentLeftView().moveToAnchor(pageRequestB, 7);
        } else {
            currentPage2 = 0;
            renderPages();
        }
    }

    /**
     * move the left view one page back, into the previous spine when needed
     *
     * @param info current position
     */
    private void goToPreviousPage(BookInfo info) {
        int spineSize = getCurrentLeftView().getSpineSize();
        int spineTotalPage = getCurrentLeftView().getSpineTotalPage();
        // Nothing happens for an empty spine list, or for a book of one spine with one page, since
        // there is no earlier page to go to.
        if (spineSize != 0 && (spineSize != 1 || spineTotalPage != 1)) {
            int previousPage = info.pageIndex - 1;
            int index = info.spineIndex;
            int s = getCurrentLeftView().getSpineIndex();
            int sp = getCurrentLeftView().getSpinePage();
            // Before page 1 the move goes to the previous spine. On spine 0 nothing is done.
            if (previousPage < 1) {
                if (index != 0) {
                    int previousIndex = index - 1;
                    // If the left view already holds the previous spine, it flips to that spine's
                    // last page instead of reloading it.
                    if (s == previousIndex) {
                        getCurrentLeftView().displayMode = 1;
                        getCurrentLeftView().pageState2.pageIndex = getCurrentLeftView().getSpineTotalPage();
                        getCurrentLeftView().flipToPage(getCurrentLeftView().pageState2.pageIndex, sp, "", true, 0);
                    } else {
                        getCurrentLeftView().displayMode = 1;
                        getCurrentLeftView().pageState2.spineIndex = previousIndex;
                        // When another spine has to be loaded, this marker value goes into
                        // pageState2.pageIndex in place of a real page number.
                        getCurrentLeftView().pageState2.pageIndex = -121028;
                        getCurrentLeftView().loadSpineAt(getCurrentLeftView().pageState2.spineIndex);
                    }
                }
            } else if (s == index) {
                // Same spine: flip one page back with no reload. Example: pageIndex 5 in the
                // loaded spine flips to 4.
                getCurrentLeftView().displayMode = 1;
                getCurrentLeftView().pageState2.pageIndex = previousPage;
                getCurrentLeftView().flipToPage(getCurrentLeftView().pageState2.pageIndex, sp, "", true, 0);
            } else {
                getCurrentLeftView().displayMode = 1;
                getCurrentLeftView().pageState2.spineIndex = index;
                getCurrentLeftView().pageState2.pageIndex = previousPage;
                getCurrentLeftView().loadSpineAt(getCurrentLeftView().pageState2.spineIndex);
            }
        }
    }

    /**
     * prepare the preload view with the spine before the current one
     *
     * @param info current position
     * @param step 1 for a single page step, otherwise two pages
     */
    private void preloadPreviousSpread(BookInfo info, int step) {
        int spineSize = getCurrentLeftView().getSpineSize();
        int spineTotalPage = getCurrentLeftView().getSpineTotalPage();
        // Uses the same guard as goToPreviousPage: no preloading for an empty book or a single
        // one-page spine.
        if (spineSize != 0 && (spineSize != 1 || spineTotalPage != 1)) {
            int offset = 2;
            if (step == 1) {
                offset = 1;
            }
            // An empty page list means the preload view has nothing loaded yet, so it is loaded
            // from a copy of the position. Otherwise only its spine is switched when needed.
            if (preloadWebView.pageList.size() == 0) {
                BookInfo newBookInfo = ReaderUtil.cloneBookInfo(info);
                if (info.spineIndex == 0) {
                    preloadWebView.clearPages();
                } else {
                    int page = info.pageIndex - offset;
                    newBookInfo.spineIndex = info.spineIndex - 1;
                    // An odd or even current page selects which of the two marker values is stored
                    // for the previous spine.
                    if (info.pageIndex % 2 == 1) {
                        newBookInfo.pageIndex = -130328;
                    } else {
                        newBookInfo.pageIndex = -121028;
                    }
                    preloadWebView.loadWithSettings(newBookInfo, 1);
                }
            } else {
                int page = info.pageIndex - offset;
                int index = info.spineIndex;
                int s = preloadWebView.getSpineIndex();
                preloadWebView.getSpinePage();
                // There is no earlier spine on spine 0, so the preload view is cleared instead.
                if (index == 0) {
                    preloadWebView.clearPages();
                    preloadWebView.setSpineClear(bookInfo.spineClearValue);
                } else if (s != --index) {
                    preloadWebView.displayMode = 1;
                    preloadWebView.pageState2.spineIndex = index;
                    if (info.pageIndex % 2 == 1) {
                        preloadWebView.pageState2.pageIndex = -130328;
                    } else {
                        preloadWebView.pageState2.pageIndex = -121028;
                    }
                    preloadWebView.loadSpineAt(preloadWebView.pageState2.spineIndex);
                }
            }
        }
    }

    /**
     * store font settings in the static configuration
     */
    private void saveStaticSettings(boolean customFontEnabled, int fontType, String fontLocale, String fontLabel, String fontPath, String fontRealLabel, String fontNcxStyle) {
        AppConfig.customFontEnabled = customFontEnabled;
        ReaderFlags.fontType = fontType;
        ReaderFlags.fontLocale = fontLocale;
        ReaderFlags.fontLabel = fontLabel;
        ReaderFlags.fontPath = fontPath;
        ReaderFlags.fontRealLabel = fontRealLabel;
        ReaderFlags.fontNcxStyle = fontNcxStyle;
    }

    /**
     * do nessesary releases
     *
     * @param needToFinish quit out reader
     * @param keepContinueBook when false the book to continue is cleared
     * @param needToSend need to save smart sync data
     */
    private void finishReading(boolean needToFinish, boolean keepContinueBook, boolean needToSend) {

        if (AppConfig.mediaEnabled) {
            MediaServer.getInstance().setVerbose(true);
        }

        // Page turns, search and the menu are switched off before prepareFinish, so no user input
        // starts new work while the reader is closing.
        if (needToFinish) {
            pageView.active = false;
            allowPageTurn = false;

            searchView.searchEnabled = false;
            allowMenu = false;

            highlightItems.clear();

            // An empty continue-book id means no book is reopened on the next start.
            if (!keepContinueBook) {
                PreferenceStore.setContinueBookId(context, "");
            }

            prepareFinish();
        }

        // Both spread bitmaps are recycled on every path, including when needToFinish is false.
        if (leftBitmap != null) leftBitmap.recycle();
        if (rightBitmap != null) rightBitmap.recycle();

        setResult(RESULT_OK, new Intent());

        // Sync data, data provider closing and the settings flush happen only when sync is enabled
        // and the caller asked for it.
        if ((AppConfig2.syncEnabled) && (needToSend)) {
            if ((ReaderState.isNightMode) && (SyncRegistry.syncTarget != null)) {
                BookInfo bookInfo = bookAccess.parseBookKey(bookId);
                String msg = AnnotationCodec.formatAnnotationRecord(AnnotationCodec.noteKind, getCurrentLeftView().pageState2.spineIndex, bookInfo.anchorId, bookInfo.anchorOffset, bookInfo.focusId, bookInfo.focusOffset, bookInfo.text);
                SyncRegistry.syncTarget.send(msg);
            }

            // The internal data provider is closed only for the two callback-based source types.
            if ((AppConfig2.sourceType == ResourceLoader.EPUB_CALLBACK) || (AppConfig2.sourceType == ResourceLoader.FILE_CALLBACK)) {
                InternalEPubDataProvider.getInstance().close();
            }

            if (SyncRegistry.settingSyncer != null) { // save settings
                SyncRegistry.settingSyncer.flush();
            }
        }

        // The flag is set before finish() so code running during teardown can see that the
        // activity is closing.
        finishing = true;
        finish();
    }

    /**
     * check whether an activity can handle the intent
     *
     * @param context context
     * @param intent intent
     * @return whether an activity can handle the intent
     */
    private boolean canHandleIntent(Context context, Intent intent) {
        // Returns false when no activity matches the intent, so starting it can be skipped.
        return context.getPackageManager().queryIntentActivities(intent, 65536).size() > 0;
    }

    /**
     * show double page mediaoverlay notice
     */
    private void showDoublePageMediaNotice() {
        // The notice is shown only while playback is paused.
        if (isPaused) {
            Alerts.showToast(context, R.string.msg_media_overlay_not_support_double_page_mode);
        }
    }

    /**
     * read aloud from current pageNumber
     */
    private void readAloudFromCurrentPage() {
        hideToolbar();

        BookInfo info = ReaderUtil.cloneBookInfo(bookInfo);
        ReflowWebView reflowWebView = getCurrentLeftView();

        // The right view is used unless the left view is in mode 1.
        if (reflowWebView.viewMode != 1) reflowWebView = getCurrentRightView();

        // The spine item is looked up by the view's spine index, and the page passed is pageNumber
        // - 1, so page 1 becomes 0.
        ttsWebView.setContent(info, (SpineItem) reflowWebView.pageList.get(reflowWebView.getSpineIndex()), pageNumber - 1);
    }

    final void requestShowCustomView() {
        showCustomView();
    }

    final void requestApplyFontSize() {
        applyFontSize();
    }

    final void requestUpdateTtsState() {
        updateTtsState();
    }

    /**
     * hide memo menu and flush highlights
     */
    private void toggleMemoMenu() {

        if (memoMenu.getVisibility() == View.VISIBLE) {
            // Highlights are flushed and the popup closed only when neither side allows memos.
            // Otherwise only a notice is shown.
            if ((!getCurrentLeftView().memoAllowed) && (!getCurrentRightView().memoAllowed)) {
                hidePopup(true);
                getCurrentLeftView().flushPendingHighlights();
                getCurrentRightView().flushPendingHighlights();
            } else {
                Alerts.showToast(context, R.string.msg_highlight_memo_bookmark_can_use_after_mathml_optimization);
            }
        }
    }

    private void toggleMenu3() {
        toggleMenuVisibility();
    }

    /**
     * undo move location
     */
    private void undoNavigation() {

        int backStackElements = backStack.size();
        // An empty back stack leaves the position unchanged.
        if (backStackElements == 0) return;

        NavPoint2 nav = (NavPoint2) backStack.get(backIndex);
        // With a single entry, the reader moves to it but the entry stays on the back stack.
        if (backStackElements == 1) navigateToSpan(nav);
        else if (backStackElements > 1) {
            if (forwardStack.size() > 0) {
                NavPoint2 topForward = (NavPoint2) forwardStack.get(forwardStack.size() - 1);
                NavPoint2 topBack = (NavPoint2) backStack.get(backStackElements - 1);

                // If the forward top already equals the back top, it is replaced by a copy instead
                // of being pushed a second time, so repeated undo does not stack duplicates.
                if (!ReaderUtil.isSameReaderLocation(topForward, topBack))
                    forwardStack.add(backStack.get(backStackElements - 1));
                else
                    forwardStack.set(forwardStack.size() - 1, ReaderUtil.cloneReaderLocation((NavPoint2) backStack.get(backStackElements - 1)));
            } else {
                forwardStack.add(backStack.get(backStackElements - 1));
            }

            // The top entry is removed only after it has been saved to the forward stack.
            backStack.remove(backStackElements - 1);
            navigateToSpan(nav);
        }
    }

    /**
     * redo move location
     */
    private void redoNavigation() {

        int forwardStackElements = forwardStack.size();

        // An empty forward stack leaves the position unchanged.
        if (forwardStackElements == 0) return;

        NavPoint2 nav = (NavPoint2) forwardStack.get(bookmarkCount);
        // The forward top moves back onto the back stack before it is removed, so the entry can be
        // undone again.
        backStack.add(forwardStack.get(forwardStackElements - 1));
        forwardStack.remove(forwardStackElements - 1);
        navigateToSpan(nav);
    }

    /**
     * toggle the icon in top right
     */
    private void toggleStatusIcon() {

        if (closeVideoFullScreenButton.getVisibility() == View.VISIBLE) {
            closeVideoFullScreenButton.setVisibility(View.INVISIBLE);
        } else {
            closeVideoFullScreenButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * close the overlay when it is shown
     */
    private void dismissOverlay() {

        if (overlayLayout != null) {
            // The overlay is closed only when it exists and is visible.
            if (overlayLayout.getVisibility() == View.VISIBLE) {
                closePopupOverlay();
            }
        }
    }

    /**
     * reset navigation state
     */
    private void resetNavigationState() {

        colorTheme = 1;
        updateSpineHistory(0);
        colorTheme = 1;
    }

    /**
     * clear navigation history when the book info changed
     */
    final void clearSelectionIfChanged() {

        // History and the two navigation labels are cleared only when the book info differs from
        // lastBookInfo.
        if (!ReaderUtil.isSameBookInfo(lastBookInfo, bookInfo)) {
            leftLabel.setVisibility(View.INVISIBLE);
            nextButton.setVisibility(View.INVISIBLE);

            backStack.clear();
            forwardStack.clear();
        }
    }

    /**
     * refresh all webviews
     */
    final void refreshAllWebViews() {

        // All six views are marked with status "Y" before the navigation state is reset.
        this.firstPageView.layoutState.status = "Y";
        this.leftSecondaryWebView.layoutState.status = "Y";
        this.leftTertiaryWebView.layoutState.status = "Y";
        this.fourthPageView.layoutState.status = "Y";
        this.fifthPageView.layoutState.status = "Y";
        this.reflowWebViewRight2.layoutState.status = "Y";

        resetNavigationState();
    }

    /**
     * restrore full screen mode
     */
    final void restoreReadingMode() {

        // The sync branch takes priority. Otherwise controls are hidden only when no popup menu is
        // showing and highlightItems is not empty.
        if ((AppConfig2.syncEnabled) && (ReaderState.isNightMode) && (SyncRegistry.noteSyncer != null) && (bottomBarVisible)) {
            setFullscreen(false);
            DeviceUtils.setImmersiveMode(this.getWindow(), true);

            SyncRegistry.noteSyncer.setEnabled(false);

            if (ReaderSession.getReaderInfo().display.fullScreen) setAllWebViewsFlag(false);

            bottomBarVisible = false;
        } else if (((popupMenu == null) || (!popupMenu.isShowing())) && (!highlightItems.isEmpty())) {
            if (bottomBarVisible) {
                setFullscreen(false);
                adjustContentPadding(false);
                hideToolbar();

                // The overlay button is hidden while the memo menu is open and shown otherwise.
                if (memoMenu.getVisibility() == View.VISIBLE) {
                    setOverlayButtonVisible(false);
                } else {
                    setOverlayButtonVisible(true);
                }

                bottomBar3.setVisibility(View.GONE);

                if (brightnessControlContainer.getVisibility() == View.VISIBLE) brightnessControlContainer.setVisibility(View.GONE);

                if (nightModeCheck.getVisibility() == View.VISIBLE) nightModeCheck.setVisibility(View.INVISIBLE);
                setAllWebViewsFlag(false);

                bottomBarVisible = false;
            }

            // Immersive mode is reapplied in this branch even when the bottom bar was already
            // hidden.
            DeviceUtils.setImmersiveMode(this.getWindow(), true);
        }
    }

    /**
     * show/hide viewer controls
     */
    private void toggleMenuVisibility() {

        if (!bottomBarVisible) {
            showControls(true);
        } else {
            restoreReadingMode();
        }
    }

    /**
     * activate action submenu
     */
    private void showToolbar() {

        if (fontMenu.getVisibility() == View.GONE) {
            Animation a = AnimationUtils.loadAnimation(context, R.anim.pump_top);
            fontMenu.startAnimation(a);
            fontMenu.setVisibility(View.VISIBLE);
        }
    }

    /**
     * hide action submenu
     */
    private void hideToolbar() {

        if (fontMenu.getVisibility() == View.VISIBLE) {
            fontMenu.setVisibility(View.GONE);
        }
    }

    /**
     * close overlay popup
     */
    private void closePopupOverlay() {

        // The custom view is detached and the overlay hidden before the webview at activeViewIndex
        // is told that its custom view is gone.
        overlayLayout.removeView(customView);
        overlayLayout.setVisibility(View.GONE);

        webViewFor(activeViewIndex).hideCustomView();
    }

    /**
     * close overlay popup without notifying the webview
     */
    private void hidePopupQuietly() {

        if (overlayLayout.getVisibility() == View.VISIBLE) {
            // Any exception from removing the view is ignored, so the overlay is still hidden.
            try {
                overlayLayout.removeView(customView);
            } catch (Exception e) {
            }

            overlayLayout.setVisibility(View.GONE);
        }
    }

    /**
     * check all webviews are all loaded
     *
     * @return if all loaded true, otherwise false
     */
    final boolean allWebViewsLoaded() {

        // Null checks come first, so isPageReady is never read on a view that has not been
        // created.
        return ((this.firstPageView != null) && (this.leftSecondaryWebView != null)
                && (this.leftTertiaryWebView != null)
                && (this.fourthPageView != null)
                && (this.fifthPageView != null)
                && (this.reflowWebViewRight2 != null)
                && (this.firstPageView.isPageReady) && (this.leftSecondaryWebView.isPageReady)
                && (this.leftTertiaryWebView.isPageReady)
                && (this.fourthPageView.isPageReady)
                && (this.fifthPageView.isPageReady)
                && (this.reflowWebViewRight2.isPageReady)
        );
    }

    /**
     * refresh highlights: the current view of each side with true, the two other views of that side with false
     */
    private void refreshPageViews() {

        getCurrentLeftView().pruneHighlights(true);
        // defaultFontSize 10, 11 or 12 selects which two of the three left views are also
        // processed. Any other value processes only the current left view.
        if (defaultFontSize == 10) {
            leftSecondaryWebView.pruneHighlights(false);
            leftTertiaryWebView.pruneHighlights(false);
        } else if (defaultFontSize == 11) {
            leftTertiaryWebView.pruneHighlights(false);
            firstPageView.pruneHighlights(false);
        } else if (defaultFontSize == 12) {
            firstPageView.pruneHighlights(false);
            leftSecondaryWebView.pruneHighlights(false);
        }

        getCurrentRightView().pruneHighlights(true);
        // defaultLineSpacing 20, 21 or 22 selects which two of the three right views are also
        // processed. Any other value processes only the current right view.
        if (defaultLineSpacing == 20) {
            fifthPageView.pruneHighlights(false);
            reflowWebViewRight2.pruneHighlights(false);
        } else if (defaultLineSpacing == 21) {
            reflowWebViewRight2.pruneHighlights(false);
            fourthPageView.pruneHighlights(false);
        } else if (defaultLineSpacing == 22) {
            fourthPageView.pruneHighlights(false);
            fifthPageView.pruneHighlights(false);
        }

        // Deleted highlights are removed only after every view has been pruned.
        getCurrentLeftView().removeDeletedHighlights();
        if (defaultFontSize == 10) {
            leftSecondaryWebView.removeDeletedHighlights();
            leftTertiaryWebView.removeDeletedHighlights();
        } else if (defaultFontSize == 11) {
            leftTertiaryWebView.removeDeletedHighlights();
            firstPageView.removeDeletedHighlights();
        } else if (defaultFontSize == 12) {
            firstPageView.removeDeletedHighlights();
            leftSecondaryWebView.removeDeletedHighlights();
        }

        getCurrentRightView().removeDeletedHighlights();
        if (defaultLineSpacing == 20) {
            fifthPageView.removeDeletedHighlights();
            reflowWebViewRight2.removeDeletedHighlights();
        } else if (defaultLineSpacing == 21) {
            reflowWebViewRight2.removeDeletedHighlights();
            fourthPageView.removeDeletedHighlights();
        } else if (defaultLineSpacing == 22) {
            fourthPageView.removeDeletedHighlights();
            fifthPageView.removeDeletedHighlights();
        }
    }
}
