package com.calrovio.epub.reader.epub;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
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
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.custom.DelayedHandler;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.database.SpineDao;
import com.calrovio.epub.reader.model.AnnotationRecord;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.NavPoint;
import com.calrovio.epub.reader.model.PageOffset;
import com.calrovio.epub.reader.model.PendingLoad;
import com.calrovio.epub.reader.model.SpineItem;
import com.calrovio.epub.reader.util.AnnotationCodec;
import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.ReaderUtil;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reader screen for reflowable books in scroll mode. The page is shown in one of three rotating
 * web views while the neighbouring spines are preloaded.
 */
public class ReflowBookScrollPage extends BaseReaderActivity implements View.OnClickListener, PlaybackListener, PageListener,
        EventHandler, MenuControl, NavigationControl, SeekListener, PagerListener, ProgressListener, CloseListener,
        ReaderSettingsAccess, BookLoadListener, BookHost, ReaderView {
    boolean loadingPages;
    boolean busy;
    boolean pageMoved = false;
    private BookInfo bookData = null;

    private PendingLoad pendingLoad = null;
    int pageCounter = 0;

    LinearLayout topBar = null;
    TextView currentPageText = null;
    TextView pageNaviNumber = null;
    PageWebView pageWebView = null;
    ReflowWebView leftWebView = null;
    ReflowWebView centerWebView = null;
    ReflowWebView rightWebView = null;

    private ReflowWebView leftWebView2 = null;
    private ReflowWebView rightWebView2 = null;
    private ScrollPageController pageController = null;

    private ArrayList navigationEntries = new ArrayList();
    private int activeWebViewIndex = 2;
    private String anchorText = "";
    private String bookMarkDate = "";
    private String penDate = "";
    SpineDao bookLoader = null;
    private AnnotationRecord currentBookmark = null;
    private AnnotationRecord currentMemo = null;
    private ArrayList historyList = new ArrayList();
    private int readingMode = 1;
    boolean leftPageReady = false;
    boolean rightPageReady = false;
    boolean reloadPending = false;
    boolean reloadStarted = false;
    boolean menuVisible = false;

    private boolean firstPageMsgShown = false;
    private boolean pageMsgPending = false;
    private int savedScrollX = 0;
    private int savedScrollY = 0;
    int loadSequence = 0;
    boolean overlayShown = false;
    boolean popupShown = false;
    private ArrayList selectionList = new ArrayList();
    private ArrayList pendingList = null;
    private LinearLayout contentLayout = null;
    String searchText = "";
    private int rangeStartPage = 0;
    private int rangeEndPage = 0;
    BroadcastReceiver commandReceiver = new ReaderCommandReceiver(this);
    Runnable hideRunnable = null;

    ArrayList bookmarkList4 = new ArrayList();

    /**
     * All three web views are cleared and their caches dropped before any command is checked. This
     * happens even for commands that end up changing nothing, such as 142 at the largest font or
     * 180 with background 1 already set.
     */
    private void dispatchCommand(int command, String arg)
    {
        List taskInfo;

        clearWebViews();
        leftWebView.resetContent();
        centerWebView.resetContent();
        rightWebView.resetContent();
        readingMode = 2;
        getActiveWebView().dragMode = false;
        getActiveWebView().pageTurnPending = false;
        leftWebView.clearCache(true);
        centerWebView.clearCache(true);
        rightWebView.clearCache(true);
        if (command == 10)
        {
            // close the first open popup screen of the reader, then leave the reader
            taskInfo = ((ActivityManager)getSystemService(ACTIVITY_SERVICE)).getRunningTasks(10);
            // At most 10 running tasks are checked. Only the first popup found is told to close,
            // and the reader exits in every case.
            for (int i = 0; i < taskInfo.size(); i++) {
                String className = ((ActivityManager.RunningTaskInfo)taskInfo.get(i)).topActivity.getClassName();
                if (className.equals("com.calrovio.epub.reader.epub.TocList"))
                {
                    Intent finishIntent = new Intent();
                    finishIntent.setAction("toc_finish");
                    sendBroadcast(finishIntent);
                    break;
                }
                if (className.equals("com.calrovio.epub.reader.epub.TextSearchList"))
                {
                    Intent finishIntent = new Intent();
                    finishIntent.setAction("search_text_finish");
                    sendBroadcast(finishIntent);
                    break;
                }
                if (className.equals("com.calrovio.epub.reader.epub.WebviewPopup"))
                {
                    Intent finishIntent = new Intent();
                    finishIntent.setAction("webview_popup_finish");
                    sendBroadcast(finishIntent);
                    break;
                }
                if (className.equals("com.calrovio.epub.reader.epub.ImagePopup"))
                {
                    Intent finishIntent = new Intent();
                    finishIntent.setAction("image_popup_finish");
                    sendBroadcast(finishIntent);
                    break;
                }
            }
            exitReader(true, false, true);
        }
        else if (command == 11)
        {
            resetPageState();
            bookData = ReaderUtil.cloneBookInfo(bookInfo);
            loadSpineAsync(1, false);
        }
        else if (command == 220)
        {
            BookInfo authoringBook = bookLoader.parseBookKey(bookId);
            // Uses the second element of the split book directory, prefixed with "/".
            String bookPath = "/" + ReaderUtil.splitPathAndName(authoringBook.bookDir)[1];
            String spinePath = bookLoader.getSpinePath(authoringBook).replace(authoringBook.bookDir, "");
            // A negative anchor page is sent as 0. Anchor "c1" with page -1 gives the position
            // code "c1;0;".
            if (authoringBook.anchorPage < 0)
            {
                authoringBook.anchorPage = 0;
            }
            String positionCode = authoringBook.anchorId + ";" + authoringBook.anchorPage + ";";
            Intent authoringIntent = new Intent();
            authoringIntent.setAction("authoring_tool");
            authoringIntent.putExtra("br_authoring_command", 220);
            authoringIntent.putExtra("br_BookRelativePath", bookPath);
            authoringIntent.putExtra("br_SpineRelativePath", spinePath);
            authoringIntent.putExtra("br_CurrentPositionCode", positionCode);
            sendBroadcast(authoringIntent);
        } else
        if (command == 12)
        {
            taskInfo = ((ActivityManager)getSystemService(ACTIVITY_SERVICE)).getRunningTasks(10);
            for (int i = 0; i < taskInfo.size(); i++) {
                if (((ActivityManager.RunningTaskInfo)taskInfo.get(i)).topActivity.getClassName().equals("com.calrovio.epub.reader.epub.TocList"))
                {
                    Intent finishIntent = new Intent();
                    finishIntent.setAction("toc_finish");
                    sendBroadcast(finishIntent);
                    break;
                }
            }

            // Drops "../" so a relative link from the TOC matches a spine entry. An unknown spine
            // (index below 0) is ignored.
            String linkPath = arg.replace("../", "");
            String spineFile = ReaderUtil.stripFragment(linkPath);
            String fragmentId = ReaderUtil.extractFragment(linkPath);
            int spineIdx = bookLoader.getSpineIndex(bookInfo, spineFile);
            if (spineIdx >= 0)
            {
                Intent tocIntent = new Intent();
                tocIntent.putExtra("intent_toc_list_click", true);
                tocIntent.putExtra("intent_now_spine_index", spineIdx);
                tocIntent.putExtra("intent_now_fragment_id", fragmentId);
                tocIntent.putExtra("intent_now_page", 0);
                tocIntent.putExtra("intent_deleted_pen_all_count", 0);
                // Reuses the TOC result path. Request 100 with -1 (Activity.RESULT_OK) opens the
                // spine at the fragment.
                onActivityResult(100, -1, tocIntent);
            }
        } else
        if (command == 13)
        {
            int totalBookPages = getActiveWebView().getBookTotalPage();
            // A page number past the end is clamped to the last page: 300 in a 250-page book
            // becomes 250. When the total is unknown (0), no clamp is applied.
            if (totalBookPages > 0 && ReaderUtil.parseIntOrZero(arg) > totalBookPages)
            {
                arg = "" + totalBookPages;
            }
            PageOffset pageOffset = bookLoader.findPageLocation(bookInfo, arg);
            int offsetX = pageOffset.offsetX;
            int offsetY = pageOffset.offsetY;
            // Locations with offsetY below 1 are ignored.
            if (offsetY >= 1)
            {
                showPageAt(offsetX, offsetY, arg);
            }
        } else
        if (command == 14)
        {
            String cacheDir = FileUtil.getStorageRoot() + "/" + AppConfig2.appFolder + "/.authoring_cache";
            FileUtil.makeDirs(cacheDir);
            // The timestamp in the file name keeps each capture separate.
            String screenPath = cacheDir + "/screen" + ReaderUtil.currentTimestampUtc();
            try
            {
                View rootView = getWindow().getDecorView().getRootView();
                rootView.setDrawingCacheEnabled(true);
                Bitmap bitmap = rootView.getDrawingCache();
                FileOutputStream fileoutputstream = new FileOutputStream(screenPath);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileoutputstream);
                fileoutputstream.close();
            }
            catch (Exception exception) { }
            Intent screenIntent = new Intent();
            screenIntent.setAction("authoring_tool");
            screenIntent.putExtra("br_authoring_command", 14);
            screenIntent.putExtra("br_screen_id", arg);
            screenIntent.putExtra("br_screen_path", screenPath);
            sendBroadcast(screenIntent);
        } else
        if (command == 15)
        {
            // The argument has the form "spinePath?anchorId;page". For "text/ch1.xhtml?sec2;3" the
            // anchor is "sec2" and the page is 3. The part after "?" is read only when the spine
            // is found.
            String as[] = arg.split("\\?");
            String spinePath = as[0];

            String basePath = bookInfo.bookDir;
            // Strips the OPF directory, relative to the book directory, from the front of the path
            // so the spine lookup gets the same relative form as the spine list.
            String relSpine = spinePath.replace(getActiveWebView().getSpineOpfDir().replace(basePath, "") + "/", "");

            int spineIdx = bookLoader.getSpineIndex(bookInfo, relSpine);
            if (spineIdx >= 0)
            {
                // Anchor and page are also copied into the fragment fields. prepareNextPage then
                // sees pageIndex -99 and restores this position by annotation (stage 7).
                String args[] = as[1].split(";");
                String anchorId = args[0];
                int anchorPage = ReaderUtil.parseIntOrZero(args[1]);
                resetPageState();
                bookInfo.spineIndex = spineIdx;
                // -99 marks a position given by anchor id and page
                bookInfo.pageIndex = -99;
                bookInfo.anchorId = anchorId;
                bookInfo.anchorPage = anchorPage;
                bookInfo.fragmentId = anchorId;
                bookInfo.fragmentPage = anchorPage;
                bookData = ReaderUtil.cloneBookInfo(bookInfo);
                loadSpineAsync(1, false);
            }
        } else
        if (command == 110)
        {
            onBackPressedAction();
        } else
        if (command == 50)
        {
            resetPageState();
            bookInfo.fontIndex = AppConfig2.defaultFontIndex;
            bookInfo.pageFlow = 1;
            bookInfo.layoutMode = 1;
            PreferenceStore.setBookBackground(context, 1);
            refreshFontSize(1);
            bookData = ReaderUtil.cloneBookInfo(bookInfo);
            loadSpineAsync(1, false);
        } else
        if (command == 150 || command == 151 || command == 152 || command == 160 || command == 161 || command == 180 || command == 181 || command == 182)
        {
            resetPageState();
            if (command == 150)
            {
                bookInfo.pageFlow = 2;
            } else
            if (command == 151)
            {
                bookInfo.pageFlow = 3;
            } else
            if (command == 152)
            {
                bookInfo.pageFlow = 4;
            } else
            if (command == 160)
            {
                bookInfo.layoutMode = 2;
            } else
            if (command == 161)
            {
                bookInfo.layoutMode = 3;
            } else
            if (command == 180)
            {
                // Returns when the background is already set. The web views were already cleared
                // at the top of the method, and no reload follows.
                if (PreferenceStore.getBookBackground(context) == 1) {
                    return;
                    } else {
                    PreferenceStore.setBookBackground(context, 1);
                }
            } else if (command == 181)
            {
                if (PreferenceStore.getBookBackground(context) == 2) {
                    return;
                    } else {
                    PreferenceStore.setBookBackground(context, 2);
                }
            } else if (command == 182)
            {
                if (PreferenceStore.getBookBackground(context) == 3) {
                    return;
                    } else {
                    PreferenceStore.setBookBackground(context, 3);
                }
            }
            bookData = ReaderUtil.cloneBookInfo(bookInfo);
            loadSpineAsync(1, true);
        } else if (command == 142)
        {
            int fontLevelCount;

            // Screens of 7 inches or more use the tablet size table, so the largest font index
            // differs between devices.
            if (DeviceUtils.getScreenDiagonalInches(context) >= 7.0D) {
                fontLevelCount = AppConfig2.tabletFontSizes.length;
            } else {
                fontLevelCount = AppConfig2.phoneFontSizes.length;
            }

            int largerFont = 1 + bookInfo.fontIndex;
            // At the largest size nothing is reloaded.
            if (largerFont < fontLevelCount)
            {
                resetPageState();
                bookInfo.fontIndex = largerFont;
                refreshFontSize(1);
                bookData = ReaderUtil.cloneBookInfo(bookInfo);
                loadSpineAsync(1, true);
            }
        } else if (command == 143)
        {
            int smallerFont = -1 + bookInfo.fontIndex;
            // At index 0 the font stays, and nothing is reloaded.
            if (smallerFont >= 0)
            {
                resetPageState();
                bookInfo.fontIndex = smallerFont;
                refreshFontSize(1);
                bookData = ReaderUtil.cloneBookInfo(bookInfo);
                loadSpineAsync(1, true);
            }
        }
        else if (command == 120)
        {
            showPageAt(0, 1, "1");
        } else
        if (command == 121)
        {
            int totalBookPages = getActiveWebView().getBookTotalPage();
            int spineCount = bookLoader.countSpineItems(bookInfo);
            // An empty spine list gives no jump.
            if (spineCount > 0)
            {
                int lastSpine = spineCount - 1;
                showPageAt(lastSpine, -121028, "" + totalBookPages);
            }
        } else
        if (command == 122)
        {
            sendPageMove(1);
        } else
        if (command == 123)
        {
            sendPageMove(2);
        } else
        if (command == 200)
        {
            bookLoader.deleteBook(bookInfo.filePath);
            resetPageState();
            bookData = ReaderUtil.cloneBookInfo(bookInfo);
            loadSpineAsync(1, true);
        } else
        if (command == 130)
        {
            boolean tocOpen;
            List taskInfo2;

            tocOpen = false;
            taskInfo2 = ((ActivityManager)getSystemService(ACTIVITY_SERVICE)).getRunningTasks(10);
            for (int i = 0; i < taskInfo2.size(); i++) {
                if (((ActivityManager.RunningTaskInfo)taskInfo2.get(i)).topActivity.getClassName().equals("com.calrovio.epub.reader.epub.TocList")) {
                    tocOpen = true;
                    break;
                }
            }

            // Works as a toggle: it opens the table of contents, or closes it when it is already
            // open.
            if(!tocOpen) {
                showTocPanel(true);
            }
            else {
                Intent finishIntent = new Intent();
                finishIntent.setAction("toc_finish");
                sendBroadcast(finishIntent);
            }
        }
    }

    private void cancelPendingHide(View view)
    {
        // While pages are loading, a scheduled hide stays in place.
        if(!loadingPages && hideRunnable != null) {
            view.removeCallbacks(hideRunnable);
        }
    }

    private void preloadNextSpine(BookInfo bookinfo)
    {
        int spineSize = getActiveWebView().getSpineSize();
        int spineTotalPage = getActiveWebView().getSpineTotalPage();
        // Preloading is skipped when there is no spine, or when the book is a single spine of one
        // page.
        if (spineSize != 0 && (spineSize != 1 || spineTotalPage != 1))
        {
            if (rightWebView2.pageList.size() == 0)
            {
                BookInfo nextBook = ReaderUtil.cloneBookInfo(bookinfo);
                // The pre-decrement turns spineSize into the last spine index, so nothing is
                // preloaded from the last spine. With 5 spines, spine 4 preloads nothing and spine
                // 3 preloads spine 4 at page 1.
                if (bookinfo.spineIndex != --spineSize) {
                    nextBook.spineIndex = 1 + bookinfo.spineIndex;
                    nextBook.pageIndex = 1;
                    rightWebView2.loadSpine(nextBook, 1);
                }
            } else
            {
                int nextPage = bookinfo.pageIndex + 1;
                int currentSpine = bookinfo.spineIndex;
                int nextSpine = currentSpine + 1;
                int loadedSpine = rightWebView2.getSpineIndex();
                rightWebView2.getSpinePage();
                // The next spine is opened only when the neighbour does not already hold it, which
                // avoids reloading the same spine on every page turn.
                if (currentSpine != --spineSize && loadedSpine != nextSpine)
                {
                    rightWebView2.displayMode = 1;
                    rightWebView2.pageState2.spineIndex = nextSpine;
                    rightWebView2.pageState2.pageIndex = 1;
                    rightWebView2.openSpineItem(rightWebView2.pageState2.spineIndex);
                }
            }
        }
    }

    /**
     * Shows the two views that are not active, matching the rotation in assignNeighborWebViews.
     */
    private void applyWebViewVisibility()
    {
        if (activeWebViewIndex == 0)
        {
            centerWebView.setVisible(true);
            rightWebView.setVisible(true);
        } else if (activeWebViewIndex == 1)
        {
            rightWebView.setVisible(true);
            leftWebView.setVisible(true);
        } else if (activeWebViewIndex == 2)
        {
            leftWebView.setVisible(true);
            centerWebView.setVisible(true);
        }
    }

    /**
     * The title stands in for the page label until the pages are counted again.
     */
    private void resetPageViews()
    {
        hidePages();
        leftWebView.setSpineClear(bookInfo.spineClear);
        centerWebView.setSpineClear(bookInfo.spineClear);
        rightWebView.setSpineClear(bookInfo.spineClear);
        getActiveWebView().ready = true;
        navigationEntries.clear();

        currentPageText.setText(bookInfo.title);
        pageNaviNumber.setText("");
    }

    /**
     * Picks how the next load finds its place. A queued jump (type 1, 3 or 5) goes to stage 3, 4
     * or 5 and is consumed. Any other type only clears the queue and keeps the old stage. The
     * first call after opening has lastOrientation -1, so it always restores by anchor (stage 7).
     * A plain reload (stage 1) happens only when the orientation is unchanged.
     */
    final void prepareNextPage()
    {
        if (loadStage == 2)
        {
            loadPageByState();
            return;
        }
        if (pendingLoad != null)
        {
            int i = pendingLoad.type;
            if(i == 1)
            {
                anchorText = pendingLoad.anchorText;
                bookInfo.spineIndex = pendingLoad.spineIndex;
                bookInfo.pageIndex = 1;
                loadStage = 3;
            } else if(i == 3)
            {
                bookInfo.spineIndex = pendingLoad.spineIndex;
                bookMarkDate = pendingLoad.bookMarkDate;
                loadStage = 4;
            } else if(i == 5)
            {
                bookInfo.spineIndex = pendingLoad.spineIndex;
                penDate = pendingLoad.penDate;
                loadStage = 5;
            }

            bookData = null;
            pendingLoad = null;
        } else
        if (bookInfo.pageIndex == -99)
        {
            loadStage = 7;
            currentMemo = new AnnotationRecord();
            currentMemo.anchorId = bookInfo.anchorId;
            currentMemo.anchorPage = bookInfo.anchorPage;
            currentMemo.fragmentId = bookInfo.fragmentId;
            currentMemo.fragmentPage = bookInfo.fragmentPage;
            currentMemo.pendingIndex = bookInfo.pendingIndex;
        }
        else if (DeviceUtils.getOrientationBySize(context) == 1 && lastOrientation == 1 && lastPhase == 3)
        {
            loadStage = 1;
        }
        else if (DeviceUtils.getOrientationBySize(context) == 2 && lastOrientation == 2 && lastPhase == 3)
        {
            loadStage = 1;
        }
        else
        {
            loadStage = 7;
            currentMemo = new AnnotationRecord();
            currentMemo.anchorId = bookInfo.anchorId;
            currentMemo.anchorPage = bookInfo.anchorPage;
            currentMemo.fragmentId = bookInfo.fragmentId;
            currentMemo.fragmentPage = bookInfo.fragmentPage;
        }
        // Records the current orientation so the next call can tell whether it changed.
        if (DeviceUtils.getOrientationBySize(context) == 1)
        {
            lastOrientation = 1;
            lastPhase = 3;
        } else
        {
            lastOrientation = 2;
            lastPhase = 3;
        }
        loadPageByState();
    }

    int loadStage = 0;

    /**
     * When either view is still busy, the first call only arms reloadPending and resets both page
     * flags. A second call while still busy does nothing. Stage 0 or any stage above 8 resets the
     * views but loads nothing.
     */
    final void loadPageByState()
    {
        // The existing comment applies: the load is retried once the views report back.
        if (pageWebView.pendingQueueActive || getActiveWebView().pendingSpineChange)
        {
            // the views are still busy; the load is retried once they report back
            if (!reloadPending)
            {
                pageWebView.callbackHandler = eventHandler;
                // A pending spine change is nudged with hide and show messages so the view reports
                // back.
                if (getActiveWebView().pendingSpineChange)
                {
                    getActiveWebView().sendHideMessage();
                    getActiveWebView().sendShowMessage();
                }
                leftPageReady = false;
                rightPageReady = false;
                reloadPending = true;
                reloadStarted = false;
                return;
            }
        } else
        {
            hideSpinePages();
            resetPageViews();
            setLoadingState(false);
            leftWebView.cssIndex = loadSequence;
            centerWebView.cssIndex = loadSequence;
            rightWebView.cssIndex = loadSequence;
            // Each real load gets the next sequence number, and all three views share it as their
            // CSS index. Two loads in a row set 0, then 1.
            int i = loadSequence;
            loadSequence = i + 1;
            if (loadStage == 1)
            {
                getActiveWebView().loadSpine(bookInfo, 1);
                return;
            }
            if (loadStage == 2)
            {
                getActiveWebView().loadSpineWithCurrentAnnotation(bookInfo, 2);
                return;
            }
            if (loadStage == 3)
            {
                getActiveWebView().loadPositionWithName(bookInfo, anchorText, 3);
                return;
            }
            if (loadStage == 4)
            {
                getActiveWebView().loadSpineWithSearch(bookInfo, bookMarkDate, 4);
                return;
            }

            if (loadStage == 5)
            {
                getActiveWebView().loadSpineAtAnnotationText(bookInfo, penDate, 5);
                return;
            }
            if (loadStage == 6)
            {
                getActiveWebView().loadPositionWithPage(bookInfo, currentBookmark, 6);
                return;
            }
            if (loadStage == 7)
            {
                getActiveWebView().loadSpineWithAnnotation(bookInfo, currentMemo, 7);
                return;
            }
            if (loadStage == 8)
            {
                getActiveWebView().loadPositionWithCfi(bookInfo, anchorIds, anchorStartOffset, anchorEndOffset, focusIds, 8);
                return;
            }
        }
    }

    private String anchorIds = "";
    private int anchorStartOffset = -1;
    private int anchorEndOffset = -1;
    private String focusIds = "";

    public final DelayedHandler eventHandler = new ScrollPageHandler(this);

    // the two web views beside the active one become the previous (1) and next (3) page
    private void assignNeighborWebViews()
    {
        if (activeWebViewIndex == 0)
        {
            leftWebView2 = rightWebView;
            rightWebView2 = centerWebView;
            leftWebView.pagePosition = 2;
        } else if (activeWebViewIndex == 1)
        {
            leftWebView2 = leftWebView;
            rightWebView2 = rightWebView;
            centerWebView.pagePosition = 2;
        } else if (activeWebViewIndex == 2)
        {
            leftWebView2 = centerWebView;
            rightWebView2 = leftWebView;
            rightWebView.pagePosition = 2;
        }
        leftWebView2.pagePosition = 1;
        rightWebView2.pagePosition = 3;
    }

    /**
     * Reports are sent only while sync is enabled and night mode is on.
     */
    final void reportPageStats()
    {
        boolean z = false;

        if (AppConfig2.syncEnabled && ReaderState.isNightMode)
        {
            if (SyncRegistry.chapterSyncer != null && getActiveWebView() != null)
            {
                String memo = AnnotationCodec.formatAnnotationRecord(AnnotationCodec.noteKind, getActiveWebView().pageState2.spineIndex, getActiveWebView().pageState2.anchorId, getActiveWebView().pageState2.anchorPage, getActiveWebView().pageState2.fragmentId, getActiveWebView().pageState2.fragmentPage, getActiveWebView().layoutState.offset);
                // Reads navigationEntries at index 0, so the list must hold an entry by this
                // point; resetPageViews empties it.
                if (((NavPoint)navigationEntries.get(0)).pageNumberFlag.equals("Y"))
                {
                    // The page number in the book is the spine's start page plus the page within
                    // the spine. Start page 40 and page index 3 give 43.
                    int currentPage =  ((SpineItem)getActiveWebView().pageList.get(getActiveWebView().pageState2.spineIndex)).startPage + getActiveWebView().pageState2.pageIndex;
                    int totalBookPages =  getActiveWebView().getBookTotalPage();

                    // A range end that equals the current page is reported as 0.
                    int pageFrom = (rangeStartPage == currentPage) ? 0 : rangeStartPage;

                    int pageTo = (rangeEndPage == currentPage) ? 0 : rangeEndPage;

                    SyncRegistry.chapterSyncer.updatePageInfo(searchText, currentPage, totalBookPages, getActiveWebView().getSpinePage(), getActiveWebView().getSpineTotalPage(), memo, pageFrom, pageTo);
                } else
                {
                    SyncRegistry.chapterSyncer.updatePageInfo("", 0, 0, getActiveWebView().getSpinePage(), getActiveWebView().getSpineTotalPage(), memo, 0, 0);
                }
            }

            if (SyncRegistry.accountSyncer != null)
            {
                if (getActiveWebView().annotationItems.size() > 0)
                {
                    z = true;
                }
                SyncRegistry.accountSyncer.updateAnnotationState(z, PageSide.SINGLE);
            }
        }
    }

    private int lastOrientation = -1;
    private int lastPhase = -1;
    private String bookId = "";

    /**
     * The active view is raised and shows its page message before the other two views are made
     * visible.
     */
    final void showReader()
    {
        getActiveWebView().setVisible(true);
        resetSelectionPanel();
        getActiveWebView().bringToFront();
        getActiveWebView().showPageMessage(1);
        applyWebViewVisibility();
    }

}
