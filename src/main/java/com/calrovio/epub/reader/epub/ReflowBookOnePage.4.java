package com.calrovio.epub.reader.epub;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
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
import com.calrovio.epub.lib.types.PageSide;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.curl.Reflow_CurlView;
import com.calrovio.epub.reader.custom.DelayedHandler;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.database.ReaderCacheDao;
import com.calrovio.epub.reader.database.SmilDao;
import com.calrovio.epub.reader.database.SpineDao;
import com.calrovio.epub.reader.epub.setting.SettingKey;
import com.calrovio.epub.reader.highlight.SelectionHandleOverlay;
import com.calrovio.epub.reader.media.MediaOverlayPlayer;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.NavPoint;
import com.calrovio.epub.reader.model.PageOffset;
import com.calrovio.epub.reader.opf.FallbackParser;
import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.ReaderUtil;
import com.calrovio.epub.reader.widget.TtsControlListener;
import com.calrovio.epub.reader.widget.TtsControlPanel;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Single-page reflow reader. It keeps three ReflowWebView pages plus backView, which
 * preloadNextSpine fills with the next spine, and it runs numbered menu and link commands through
 * dispatchCommand.
 */
public class ReflowBookOnePage extends BaseReaderActivity implements View.OnClickListener, PlaybackListener, PageListener, EventHandler, MenuControl, NavigationControl, SeekListener, PagerListener, ProgressListener, CloseListener, ReaderSettingsAccess, BookLoadListener, BookHost, ReaderView {

    private BookInfo pendingSettings = null;
    private String language = "";
    private int pageIndex = 0;
    int statusBarHeight = 0;
    LinearLayout adjustBookMarkOn = null;
    LinearLayout contentsLayout = null;
    LinearLayout bodyLayout = null;
    private FrameLayout menuLayout;
    private TextView displayPageNumber = null;
    TextView leftLabel = null;
    TextView nextPageText = null;
    private ImageView bookmarkButton = null;
    private LinearLayout bottomPanelSeekbarMenu = null;
    TextView pageNaviText = null;
    TextView pageNaviPageNumber = null;
    private TextView chapterTitleView = null;
    TextView bookTitleView = null;
    ReflowWebView leftWebView = null;
    ReflowWebView centerWebView = null;
    ReflowWebView pageViewThree = null;
    private ReflowWebView backView = null;
    private ArrayList tocEntries = new ArrayList<>();
    /**
     * Selects the current page view among leftWebView, centerWebView and pageViewThree. In the
     * hide/show/prune helpers each branch touches the two views other than the one the index
     * names. A value outside 0..2 leaves those two untouched.
     */
    private int activeWebViewIndex = 2;
    private String bookId = "";
    private String bookTitle = "";
    private String chapterTitle = "";
    SpineDao bookStore = null;
    private int pageMode = 1;
    int jumpMode;
    boolean isAnimating = false;
    boolean isFinishing;
    private boolean firstPageToastShown = false;
    private boolean bookmarkVisible = false;
    private int calledFromBookshelf = 0;
    Reflow_CurlView curlView = null;
    boolean autoTurnEnabled = false;
    boolean isTouched = false;
    boolean firstPageAsync = false;
    private ArrayList historyStack = new ArrayList<>();
    private ArrayList highlightList = null;
    private boolean brightnessLocked = false;
    private int firstPageMarker = 0;
    private int lastPageMarker = 0;
    private SelectionHandleOverlay highlightManager = null;
    private boolean isLoading = false;
    private MediaOverlayPlayer mediaController = null;
    private boolean mediaActive = false;
    boolean hasHighlights = false;
    private ArrayList anchorMap = null;
    ArrayList bookmarks = new ArrayList<>();
    boolean delayedHideArmed;
    TtsControlPanel ttsPanel = null;
    private TtsControlListener popupListener = new ReflowMenuCallback(this);

    public final DelayedHandler uiHandler = new ReflowBookMessageHandler(this);
    BroadcastReceiver pageReceiver = new ReflowBookBroadcastReceiver(this);
    Runnable hideRunnable = null;

    private void updateTitleColors() {
        // An empty TOC leaves the title colors unchanged. resetPages clears the list, so calls
        // after it change nothing until entries are loaded again.
        if (tocEntries == null || tocEntries.size() == 0) { return; }

        // The first TOC entry's flag picks the color set. Background 2 uses the light text colors
        // in both branches.
        if (((NavPoint) tocEntries.get(0)).selectedFlag.equals("Y")) {
            if (PreferenceStore.getBookBackground(context) == 2) {
                chapterTitleView.setTextColor(context.getResources().getColor(R.color.toc_text_color));
                bookTitleView.setTextColor(context.getResources().getColor(R.color.toc_text_color));
            } else {
                chapterTitleView.setTextColor(context.getResources().getColor(R.color.page_display_black));
                bookTitleView.setTextColor(context.getResources().getColor(R.color.page_display_black));
            }
        } else {
            if (PreferenceStore.getBookBackground(context) == 2) {
                chapterTitleView.setTextColor(context.getResources().getColor(R.color.toc_text_color_black_theme));
                bookTitleView.setTextColor(context.getResources().getColor(R.color.toc_text_color));
            } else {
                chapterTitleView.setTextColor(context.getResources().getColor(R.color.page_display_gray));
                bookTitleView.setTextColor(context.getResources().getColor(R.color.page_display_black));
            }
        }
    }

    /**
     * Jumps to a spine and page, and shows label as the page number.
     */
    private void jumpToPage(int spineIndex, int page, String label) {
        int bookTotalPage = getCurrentWebView().getBookTotalPage();
        // The label is shown only when a total is known. With a total of 0 the old text stays.
        if (bookTotalPage > 0) {
            displayPageNumber.setText(label + " / " + bookTotalPage);
        }

        // The current spine and page are read from the view before spineSettings is overwritten.
        // The same-spine check then moves within the loaded view instead of rendering again.
        int currentSpine = getCurrentWebView().getSpineIndex();
        int currentPage = getCurrentWebView().getSpinePage();
        spineSettings.spineIndex = spineIndex;
        spineSettings.spinePage = page;
        jumpMode = 1;
        resetPageIndex();

        if (currentSpine == spineSettings.spineIndex) {
            getCurrentWebView().moveToPage(page, currentPage, "", true, 0);
            return;
        }

        renderPages();
    }

    // Runs a numbered reader command; target carries the command's argument
    private void dispatchCommand(int command, String target) {
        clearPendingState();
        leftWebView.resetState();
        centerWebView.resetState();
        pageViewThree.resetState();
        pageMode = 2;
        getCurrentWebView().dragMode = false;
        getCurrentWebView().pageTurnPending = false;

        leftWebView.clearCache(true);
        centerWebView.clearCache(true);
        pageViewThree.clearCache(true);

        switch (command) {
            case 11:
                resetReflowState();
                pendingSettings = ReaderUtil.cloneBookInfo(spineSettings);
                showPage(1, false);
                break;
            case 50:
                resetReflowState();
                spineSettings.fontSizeIndex = AppConfig2.DEFAULT_FONT_SIZE_INDEX;
                spineSettings.lineSpacing = 1;
                spineSettings.textAlign = 1;
                PreferenceStore.setBookBackground(context, 1);
                markSettingsChanged(1);
                pendingSettings = ReaderUtil.cloneBookInfo(spineSettings);
                showPage(1, false);
                break;
            case 200:
                bookStore.clearBookCache(spineSettings.bookId);
                resetReflowState();
                pendingSettings = ReaderUtil.cloneBookInfo(spineSettings);
                showPage(1, true);
                break;
            case 130:
                boolean isTocOpen = false;
                // From Android 5.0 on, getRunningTasks reports only this app's own tasks, which is
                // enough to find its own TocList. At most 10 tasks are scanned.
                List<ActivityManager.RunningTaskInfo> runningTasks = ((ActivityManager) getSystemService("activity")).getRunningTasks(10);

                for (int taskIndex = 0; taskIndex < runningTasks.size(); ++taskIndex) {
                    if (runningTasks.get(taskIndex).topActivity.getClassName().equals("com.calrovio.epub.reader.epub.TocList")) {
                        isTocOpen = true;
                        break;
                    }
                }

                // This command toggles the TOC: it opens the TOC when TocList is not on top, and
                // otherwise broadcasts toc_finish so the TOC closes itself.
                if (!isTocOpen) {
                    openToc(true);
                    break;
                }

                Intent tocIntent = new Intent();
                tocIntent.setAction("toc_finish");
                sendBroadcast(tocIntent);
                break;
            case 10:
                List<ActivityManager.RunningTaskInfo> tasks = ((ActivityManager) getSystemService("activity")).getRunningTasks(10);

                // Each break leaves the whole loop, so only the first matching popup among the
                // scanned tasks gets a finish broadcast before the reader closes.
                for (int taskIndex = 0; taskIndex < tasks.size(); ++taskIndex) {
                    String className = tasks.get(taskIndex).topActivity.getClassName();

                    if (className.equals("com.calrovio.epub.reader.epub.TocList")) {
                        Intent tocIntent1 = new Intent();
                        tocIntent1.setAction("toc_finish");
                        sendBroadcast(tocIntent1);
                        break;
                    }

                    if (className.equals("com.calrovio.epub.reader.epub.TextSearchList")) {
                        Intent searchIntent = new Intent();
                        searchIntent.setAction("search_text_finish");
                        sendBroadcast(searchIntent);
                        break;
                    }

                    if (className.equals("com.calrovio.epub.reader.epub.WebviewPopup")) {
                        Intent webviewPopupIntent = new Intent();
                        webviewPopupIntent.setAction("webview_popup_finish");
                        sendBroadcast(webviewPopupIntent);
                        break;
                    }

                    if (className.equals("com.calrovio.epub.reader.epub.ImagePopup")) {
                        Intent imagePopupIntent = new Intent();
                        imagePopupIntent.setAction("image_popup_finish");
                        sendBroadcast(imagePopupIntent);
                        break;
                    }
                }

                closeReader(true, false, true);
                break;
            case 142:
                // The number of font sizes depends on the screen. At 7 inches or more the tablet
                // table is used, otherwise the phone table. The index stays within 0..count-1, and
                // at either end the command does nothing at all.
                int fontCount = DeviceUtils.getScreenInches(context) >= 7.0 ? AppConfig2.tabletFontSizes.length : AppConfig2.phoneFontSizes.length;
                int nextFont = spineSettings.fontSizeIndex + 1;
                if (nextFont < fontCount) {
                    resetReflowState();
                    spineSettings.fontSizeIndex = nextFont;
                    markSettingsChanged(1);
                    pendingSettings = ReaderUtil.cloneBookInfo(spineSettings);
                    showPage(1, true);
                }
                break;
            case 143:
                int prevFont = spineSettings.fontSizeIndex - 1;
                if (prevFont >= 0) {
                    resetReflowState();
                    spineSettings.fontSizeIndex = prevFont;
                    markSettingsChanged(1);
                    pendingSettings = ReaderUtil.cloneBookInfo(spineSettings);
                    showPage(1, true);
                }
                break;
            case 150:
            case 151:
            case 152:
            case 160:
            case 161:
            case 180:
            case 181:
            case 182:
                resetReflowState();

                // Line spacing 2 to 4 and alignment 2 to 3 come from these commands. Command 50
                // sets both back to 1.
                if (command == 150) {
                    spineSettings.lineSpacing = 2;
                } else if (command == 151) {
                    spineSettings.lineSpacing = 3;
                } else if (command == 152) {
                    spineSettings.lineSpacing = 4;
                } else if (command == 160) {
                    spineSettings.textAlign = 2;
                } else if (command == 161) {
                    spineSettings.textAlign = 3;
                } else if (command == 180) {
                    // Choosing the background already in use returns without rendering again.
                    // resetReflowState above has still run by this point.
                    if (PreferenceStore.getBookBackground(context) == 1) { return; }
                    PreferenceStore.setBookBackground(context, 1);
                } else if (command == 181) {
                    if (PreferenceStore.getBookBackground(context) == 2) { return; }
                    PreferenceStore.setBookBackground(context, 2);
                } else if (command == 182) {
                    if (PreferenceStore.getBookBackground(context) == 3) { return; }
                    PreferenceStore.setBookBackground(context, 3);
                }

                pendingSettings = ReaderUtil.cloneBookInfo(spineSettings);
                showPage(1, true);
                break;
            case 110:
                handleMenuToggle();
                break;
            case 120:
                jumpToPage(0, 1, "1");
                break;
            case 121:
                int totalPages = getCurrentWebView().getBookTotalPage();
                int lastSpine = bookStore.countSpineItems(spineSettings);
                // A book with no spine items makes this command do nothing.
                if (lastSpine > 0) {
                    jumpToPage(lastSpine - 1, -121028, "" + totalPages);
                }
                break;
            case 122:
                setPageOrientation(1);
                break;
            case 123:
                setPageOrientation(2);
                break;
            case 12:
                List<ActivityManager.RunningTaskInfo> openTasks = ((ActivityManager) getSystemService("activity")).getRunningTasks(10);

                for (int taskIndex = 0; taskIndex < openTasks.size(); ++taskIndex) {
                    if (openTasks.get(taskIndex).topActivity.getClassName().equals("com.calrovio.epub.reader.epub.TocList")) {
                        Intent tocCloseIntent = new Intent();
                        tocCloseIntent.setAction("toc_finish");
                        sendBroadcast(tocCloseIntent);
                        break;
                    }
                }

                // Every "../" is removed, not just a leading one, before the file name and
                // fragment are split apart.
                String cleanTarget = target.replace("../", "");
                String fileName = ReaderUtil.stripFragment(cleanTarget);
                String fragmentName = ReaderUtil.extractFragment(cleanTarget);
                int spineIdx = bookStore.getSpineIndex(spineSettings, fileName);

                if (spineIdx >= 0) {
                    Intent tocIntent2 = new Intent();
                    tocIntent2.putExtra("intent_toc_list_click", true);
                    tocIntent2.putExtra("intent_now_spine_index", spineIdx);
                    tocIntent2.putExtra("intent_now_fragment_id", fragmentName);
                    tocIntent2.putExtra("intent_now_page", 0);
                    tocIntent2.putExtra("intent_deleted_pen_all_count", 0);
                    // -1 is Activity.RESULT_OK. This reuses the TOC result path in
                    // onActivityResult to jump to the spine and fragment.
                    onActivityResult(100, -1, tocIntent2);
                }
                break;
            case 15:
                // target must look like "path?id;offset". A target with no "?" makes parts[1]
                // throw, and one with no ";" after it makes params[1] throw. Neither case is
                // reached when the path matches no spine.
                String[] parts = target.split("\\?");
                String linkPath = parts[0];
                String basePath = spineSettings.bookPath;
                // Strips the OPF folder (relative to bookPath) plus "/" from the link. For
                // example, with bookPath "/b", an OPF dir of "/b/OEBPS" and a link
                // "OEBPS/ch1.xhtml", the spine lookup gets "ch1.xhtml".
                String relPath = linkPath.replace(getCurrentWebView().getSpineOpfDir().replace(basePath, "") + "/", "");
                int targetSpine = bookStore.getSpineIndex(spineSettings, relPath);

                if (targetSpine >= 0) {
                    String[] params = parts[1].split(";");
                    String featureName = params[0];
                    int errorOffset = ReaderUtil.parseIntOrZero(params[1]);
                    resetReflowState();
                    spineSettings.spineIndex = targetSpine;
                    // The id and offset are written to both the current and the saved position
                    // fields, so both agree after the jump.
                    spineSettings.spinePage = -99;
                    spineSettings.positionId = featureName;
                    spineSettings.positionOffset = errorOffset;
                    spineSettings.savedPositionId = featureName;
                    spineSettings.savedPositionOffset = errorOffset;
                    pendingSettings = ReaderUtil.cloneBookInfo(spineSettings);
                    showPage(1, false);
                }
                break;
            case 13:
                int maxValue = getCurrentWebView().getBookTotalPage();
                // A requested page past the end is clamped. For example, with 250 pages a target
                // of "300" becomes "250" before the lookup. The jump runs only if the lookup gives
                // a page of 1 or more.
                if (maxValue > 0 && ReaderUtil.parseIntOrZero(target) > maxValue) {
                    target = "" + maxValue;
                }

                PageOffset pageOffset = bookStore.findPageLocation(spineSettings, target);
                int offsetX = pageOffset.offsetX;
                int offsetY = pageOffset.offsetY;

                if (offsetY >= 1) {
                    jumpToPage(offsetX, offsetY, target);
                }
                break;
            case 14:
                String cacheDir = FileUtil.getRootPath() + "/" + AppConfig2.appFolderName + "/.authoring_cache";
                FileUtil.makeDirs(cacheDir);

                String screenPath = cacheDir + "/screen" + ReaderUtil.currentTimeString();

                try {
                    View rootView = getWindow().getDecorView().getRootView();
                    rootView.setDrawingCacheEnabled(true);
                    Bitmap drawingCache = rootView.getDrawingCache();
                    FileOutputStream stream = new FileOutputStream(screenPath);
                    drawingCache.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    stream.close();
                } catch (Exception error) {
                }

                Intent captureIntent = new Intent();
                captureIntent.setAction("authoring_tool");
                captureIntent.putExtra("br_authoring_command", 14);
                captureIntent.putExtra("br_screen_id", target);
                captureIntent.putExtra("br_screen_path", screenPath);
                sendBroadcast(captureIntent);
                break;
            case 220:
                BookInfo currentSpine = bookStore.parseBookKey(bookId);
                String bookRelPath = "/" + ReaderUtil.splitPathAndName(currentSpine.bookPath)[1];
                String spineRelPath = bookStore.getSpinePath(currentSpine).replace(currentSpine.bookPath, "");
                // A negative offset is sent as 0. For example, id "p12" with offset -3 gives the
                // code "p12;0;", always with a trailing ";".
                if (currentSpine.positionOffset < 0) {
                    currentSpine.positionOffset = 0;
                }

                String positionCode = currentSpine.positionId + ";" + currentSpine.positionOffset + ";";
                Intent infoIntent = new Intent();
                infoIntent.setAction("authoring_tool");
                infoIntent.putExtra("br_authoring_command", 220);
                infoIntent.putExtra("br_BookRelativePath", bookRelPath);
                infoIntent.putExtra("br_SpineRelativePath", spineRelPath);
                infoIntent.putExtra("br_CurrentPositionCode", positionCode);
                sendBroadcast(infoIntent);
                break;
            default:
                break;
        }
    }

    private void removeHideCallback(View view) {
        // Skipped while finishing, and when no hide task has been created.
        if (!isFinishing && hideRunnable != null) {
            view.removeCallbacks(hideRunnable);
        }
    }

    /**
     * Prepares backView with page 1 of the spine after the one in book.
     */
    private void preloadNextSpine(BookInfo book) {
        int spineSize = getCurrentWebView().getSpineSize();
        int spineTotalPage = getCurrentWebView().getSpineTotalPage();
        // Nothing is preloaded for an empty spine list, or for a book with one spine of one page.
        if (spineSize != 0 && (spineSize != 1 || spineTotalPage != 1)) {
            if (backView.loadedSpines.size() == 0) {
                BookInfo copy = ReaderUtil.cloneBookInfo(book);
                // The pre-decrement turns the size into the last spine index, so nothing is queued
                // when the current spine is the last one.
                if (book.spineIndex != --spineSize) {
                    copy.spineIndex = book.spineIndex + 1;
                    copy.spinePage = 1;
                    backView.loadSpine(copy, 1);
                }
            } else {
                int pageNo = book.spinePage + 1;
                int curSpine = book.spineIndex;
                int nextSpine = curSpine + 1;
                int spineIndex = backView.getSpineIndex();
                backView.getSpinePage();

                // backView is redirected only when it is not already on the following spine, which
                // avoids reloading a spine that is already prepared.
                if (curSpine != --spineSize && spineIndex != nextSpine) {
                    backView.loadState = 1;
                    backView.spineInfo.spineIndex = nextSpine;
                    backView.spineInfo.spinePage = 1;
                    backView.loadSpineAt(backView.spineInfo.spineIndex);
                }
            }
        }
    }

    final void refreshHighlights() {
        // In preview mode the SMIL database is not consulted. Only the progress task is posted.
        if (AppConfig.previewMode) {
            uiHandler.postDelayed(new ShowProgressTask(this), 30L);
            return;
        }

        SmilDao smilDao = new SmilDao(context);

        // With no SMIL entries for this owner, store and book, the progress bar is hidden and
        // hasHighlights stays false.
        if (smilDao.countEntries(spineSettings.ownerId, spineSettings.storeId, spineSettings.bookId) <= 0) {
            hasHighlights = false;
            uiHandler.postDelayed(new HideProgressBarTask(this), 30L);
            return;
        }

        hasHighlights = true;
        uiHandler.postDelayed(new ShowProgressBarTask(this), 30L);

        if (smilDao.countMarkedEntries(spineSettings.ownerId, spineSettings.storeId, spineSettings.bookId) > 0) {
            // The list is created on first use. When there are no marked entries, the previous
            // contents are left as they are.
            if (highlightList == null) {
                highlightList = new ArrayList<>();
            }

            highlightList.clear();
            smilDao.loadEntries(highlightList, spineSettings.ownerId, spineSettings.storeId, spineSettings.bookId);
        }
    }

    final void loadSearchResults() {
        FallbackParser fallbackParser = new FallbackParser();
        anchorMap = fallbackParser.parse(spineSettings.opfDir, spineSettings.opfFile, spineSettings.bookDir, spineSettings.smilDir, spineSettings.smilFile, context);
    }

    private void resetFontFamily() {
        // Settings are stored before the font family is changed and applied.
        storeReaderSettings(false, -1, "", "", "", "", "");
        spineSettings.fontFamily = 900000;
        applySetting(SettingKey.FONT_FAMILY, spineSettings.fontFamily);
    }

    private void clearAnnotations() {
        bookmarks.clear();
        new ReaderCacheDao(context).clearSearchTexts();
    }

    final void reportSpineStatus() {
        // Reports only when sync is enabled, night mode is on and an account syncer is registered.
        if (AppConfig2.syncEnabled && ReaderState.isNightMode && SyncRegistry.accountSyncer != null) {
            boolean hasSpines = getCurrentWebView().markedItems.size() > 0;
            SyncRegistry.accountSyncer.updatePageState(hasSpines, PageSide.SINGLE);
        }
    }

    private void showPopupMenu() {
        TtsSettings ttsSettings = getTtsHelper();
        // No panel is shown when there is no TTS helper.
        if (ttsSettings != null) {
            ttsPanel = new TtsControlPanel(context, ttsSettings.getState(), ttsSettings.getPitch(), ttsSettings.getRate(), popupListener);
            getCurrentWebView().dragMode = true;
            getCurrentWebView().scheduleRefresh();
            // Both settings fields are re-read from the current view so the panel edits the
            // current page's settings.
            spineSettings = ReaderUtil.cloneBookInfo(getCurrentWebView().getSpineSettings());
            baseSettings = ReaderUtil.cloneBookInfo(getCurrentWebView().getSpineSettings());
            // getMeasuredWidth is 0 until the bookmark button has been measured, so the offset is
            // then only the navigation bar width.
            int offset = DeviceUtils.getNavigationBarWidth(this, context) + bookmarkButton.getMeasuredWidth();
            ttsPanel.showAtView(bodyLayout, statusBarHeight, offset);
        }
    }

    private void refreshPageSettings() {
        // Page settings cannot be opened while highlights and media playback are both active.
        if (hasHighlights && mediaActive) { return; }

        getCurrentWebView().dragMode = true;
        getCurrentWebView().scheduleRefresh();
        spineSettings = ReaderUtil.cloneBookInfo(getCurrentWebView().getSpineSettings());
        baseSettings = ReaderUtil.cloneBookInfo(getCurrentWebView().getSpineSettings());
        int navWidth = DeviceUtils.getNavigationBarWidth(this, context);
        highlightItems.show(bodyLayout, navWidth);
    }

    final boolean isReady() {
        // Precedence makes this isLoading || (all three views exist && all three are page-ready),
        // so it returns true while loading even if the views are null or not ready.
        return isLoading || leftWebView != null && centerWebView != null && pageViewThree != null && leftWebView.isPageReady && centerWebView.isPageReady && pageViewThree.isPageReady;
    }

    private void resetWebViews() {
        // Only the current view is pruned with true. The other two are pruned with false, and
        // deleted highlights are then removed from all three.
        getCurrentWebView().pruneHighlights(true);

        if (activeWebViewIndex == 0) {
            centerWebView.pruneHighlights(false);
            pageViewThree.pruneHighlights(false);
        } else if (activeWebViewIndex == 1) {
            pageViewThree.pruneHighlights(false);
            leftWebView.pruneHighlights(false);
        } else if (activeWebViewIndex == 2) {
            leftWebView.pruneHighlights(false);
            centerWebView.pruneHighlights(false);
        }

        getCurrentWebView().removeDeletedHighlights();
        if (activeWebViewIndex == 0) {
            centerWebView.removeDeletedHighlights();
            pageViewThree.removeDeletedHighlights();
        } else if (activeWebViewIndex == 1) {
            pageViewThree.removeDeletedHighlights();
            leftWebView.removeDeletedHighlights();
        } else if (activeWebViewIndex == 2) {
            leftWebView.removeDeletedHighlights();
            centerWebView.removeDeletedHighlights();
        }
    }

    private void applyThemeColors() {
        int themeColor = DeviceUtils.getThemeColor(context, PreferenceStore.getBookBackground(context));
        contentsLayout.setBackgroundColor(themeColor);
        bottomPanelSeekbarMenu.setBackgroundColor(themeColor);

        // Background 2 gets white page-number and label text. Every other background gets black.
        if (PreferenceStore.getBookBackground(context) == 2) {
            displayPageNumber.setTextColor(context.getResources().getColor(R.color.page_display_white));
            leftLabel.setTextColor(context.getResources().getColor(R.color.return_page_display_white));
            nextPageText.setTextColor(context.getResources().getColor(R.color.return_page_display_white));
        } else {
            displayPageNumber.setTextColor(context.getResources().getColor(R.color.page_display_black));
            leftLabel.setTextColor(context.getResources().getColor(R.color.return_page_display_black));
            nextPageText.setTextColor(context.getResources().getColor(R.color.return_page_display_black));
        }

        applyLayerType();
        // Runs last so the title colors follow the background that was just applied.
        updateTitleColors();
    }

    private void hidePages() {
        hideWebViews();
        getCurrentWebView().setVisible(false);
    }

    private void hideWebViews() {
        if (activeWebViewIndex == 0) {
            centerWebView.setVisible(false);
            pageViewThree.setVisible(false);
        } else if (activeWebViewIndex == 1) {
            pageViewThree.setVisible(false);
            leftWebView.setVisible(false);
        } else if (activeWebViewIndex == 2) {
            leftWebView.setVisible(false);
            centerWebView.setVisible(false);
        }
    }

    private void showWebViews() {
        if (activeWebViewIndex == 0) {
            centerWebView.setVisible(true);
            pageViewThree.setVisible(true);
        } else if (activeWebViewIndex == 1) {
            pageViewThree.setVisible(true);
            leftWebView.setVisible(true);
        } else if (activeWebViewIndex == 2) {
            leftWebView.setVisible(true);
            centerWebView.setVisible(true);
        }
    }

    private void resetPages() {
        // All three views are hidden before the spine-clear flag changes. pendingRefresh is set on
        // the current view only.
        hidePages();
        leftWebView.setSpineClear(spineSettings.spineClear);
        centerWebView.setSpineClear(spineSettings.spineClear);
        pageViewThree.setSpineClear(spineSettings.spineClear);
        getCurrentWebView().pendingRefresh = true;
        tocEntries.clear();
        pageNaviText.setText(spineSettings.title);
        pageNaviPageNumber.setText("");
    }

}
