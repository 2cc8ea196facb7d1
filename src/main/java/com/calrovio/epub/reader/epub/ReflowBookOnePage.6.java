package com.calrovio.epub.reader.epub;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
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
import com.calrovio.epub.lib.listeners.ProgressListener;
import com.calrovio.epub.lib.listeners.ReaderSettingsAccess;
import com.calrovio.epub.lib.listeners.ReaderView;
import com.calrovio.epub.lib.listeners.SeekListener;
import com.calrovio.epub.lib.control.listeners.TTSPlaybackEventListener;
import com.calrovio.epub.lib.settings.SavedState;
import com.calrovio.epub.lib.state.ReaderSession;
import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.lib.state.SyncRegistry;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.custom.DelayedHandler;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.database.SpineDao;
import com.calrovio.epub.reader.media.MediaOverlayPlayer;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.NavPoint;
import com.calrovio.epub.reader.model.NavPoint2;
import com.calrovio.epub.reader.model.PendingLoad;
import com.calrovio.epub.reader.model.SpineItem;
import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.reader.util.ReaderUtil;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Single-page reflow reader screen. It keeps the table-of-contents entries, the back and forward
 * jump lists and the toolbar state, and hands pagination and search work to web views that report
 * back through uiHandler.
 */
public class ReflowBookOnePage extends BaseReaderActivity implements View.OnClickListener, TTSPlaybackEventListener, PageListener, EventHandler, MenuControl, NavigationControl, SeekListener, PagerListener, ProgressListener, CloseListener, ReaderSettingsAccess, BookLoadListener, BookHost, ReaderView {
    int modeSplit;
    boolean pageChanging;
    private boolean isFirstRun = true;
    boolean autoPaginate = true;
    boolean forceRepaginate = true;
    boolean keyEnabled = false;
    private int epubFormat = 1;
    private BookInfo pendingSettings = null;
    private String language = "";
    private PendingLoad navigator = null;
    int statusBarHeight = 0;
    LinearLayout adjustBookMarkOn = null;
    LinearLayout contentsLayout = null;
    LinearLayout bodyLayout = null;
    private TextView displayPageNumber = null;
    TextView leftLabel = null;
    TextView nextPageText = null;
    private ImageView bookmarkButton = null;
    private LinearLayout bottomBar = null;
    LinearLayout brightnessControlContainer = null;
    CheckBox autoTurnCheckBox = null;
    TextView pageNaviText = null;
    TextView pageNaviPageNumber = null;
    SearchWebView searchWebView = null;
    PageWebView pageWebView = null;
    ReflowWebView leftWebView = null;
    ReflowWebView centerWebView = null;
    ReflowWebView pageViewThree = null;
    private ArrayList tocEntries = new ArrayList<>();
    private String bookId = "";
    private String bookTitle = "";
    private String chapterTitle = "";
    SpineDao bookStore = null;
    private int currentIndex = 0;
    private int currentPage = 0;
    ArrayList bookmarkList = new ArrayList<>();
    ArrayList historyForward = new ArrayList<>();
    private int prevPageIndex = 0;
    private int fullScreenCount = 0;
    private ArrayList listenerList = new ArrayList<>();
    private FootnotePopup overlayPanel = null;
    boolean isLoadingPage = false;
    private int calledFromBookshelf = 0;
    private int pagenationCaller = 0;
    int loadedSpineCount = 0;
    String lastQuery2 = "";
    /**
     * -1 means no orientation lock; setOrientationLock stores the same value in preferences.
     */
    private int requestedOrientation = -1;
    private boolean brightnessLocked = false;
    private int firstPageMarker = 0;
    private int lastPageMarker = 0;
    /**
     * Passed to startPagination and startSearch so their results come back to this activity.
     */
    public final DelayedHandler uiHandler = new ReflowBookMessageHandler(this);
    BroadcastReceiver pageReceiver = new PageBroadcastReceiver(this);
    private MediaOverlayPlayer mediaController = null;
    boolean hasHighlights = false;
    ArrayList bookmarks = new ArrayList<>();

    /**
     * Saves the reader state and parses the position before reading getSavedState, so the settings
     * screen gets the current location. This activity is closed afterwards, so these extras are
     * the only state the settings screen receives.
     */
    private void openSettings(boolean isPrevShowMessageState) {
        saveReaderState();

        // This replaces epubFormat for the rest of this activity's life, not just for this intent.
        if (AppConfig.forceJaFormat) {
            if (reflowSettings.language.equals("ja")) {
                epubFormat = AppConfig.jaEpubFormat;
            }
        }

        parseSavedPosition();

        Intent settingsIntent = new Intent(context, AppConfig2.reflowSettingsActivity);
        settingsIntent.putExtra("intent_book_id", bookId);
        settingsIntent.putExtra("intent_epub_format", epubFormat);
        settingsIntent.putExtra("intent_status_bar_height", statusBarHeight);
        settingsIntent.putExtra("intent_reflow_settings_save", reflowSettings);
        settingsIntent.putExtra("intent_reflow_settings_language", language);
        settingsIntent.putExtra("intent_reflow_using_toc", navigator);

        SavedState savedState = getSavedState();
        settingsIntent.putExtra("intent_extra_data_for_library_int1", savedState.position);
        settingsIntent.putExtra("intent_extra_data_for_library_int2", savedState.pageCount);
        settingsIntent.putExtra("intent_extra_data_for_library_String1", savedState.lastHref);
        settingsIntent.putExtra("intent_extra_data_for_library_Parcelable1", savedState.superState);
        settingsIntent.putExtra("intent_epub_source_type", AppConfig2.epubSourceType);

        this.startActivity(settingsIntent);

        // 0, 0 turns off the transition animation between the reader and the settings screen.
        this.overridePendingTransition(0, 0);
        this.closeReader(isPrevShowMessageState, false, false);
    }

    private void showDictionary(String text) {
        if (AppConfig2.isSplitLayout) {
        }

        String language = Locale.getDefault().getLanguage();
        String[] items = null;
        // The Korean list has five items and the other list has three, so one index means a
        // different service in each list. The listener gets the language as well as the text.
        if (language.toLowerCase().equals("ko")) {
            items = new String[]{
                    this.getString(R.string.reflowbook_onepage_dict_color_dict),
                    this.getString(R.string.reflowbook_onepage_dict_naver),
                    this.getString(R.string.reflowbook_onepage_dict_daum),
                    this.getString(R.string.reflowbook_onepage_dict_wikipedia_search),
                    this.getString(R.string.reflowbook_onepage_dict_google_search)};

        } else {
            items = new String[]{
                    this.getString(R.string.reflowbook_onepage_dict_color_dict),
                    this.getString(R.string.reflowbook_onepage_dict_wikipedia_search),
                    this.getString(R.string.reflowbook_onepage_dict_google_search)};
        }

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(this.getString(R.string.label_dictionary))
                .setItems(items, new DictionaryClickListener(ReflowBookOnePage.this, text, language));

        adb.show();
    }

    private void clearSearch(boolean isMenuClick) {
        this.displayPageNumber.setText("");
        this.bottomBar.setVisibility(View.INVISIBLE);
        hidePages();
        Handler handler = new Handler();
        // Shows the page again 30 ms after hiding it.
        handler.postDelayed(new ShowPageTask(this), 30);
    }

    private void lookupColorDict(String text) {
        // Checks that something handles the search action before starting it. If nothing does, the
        // user is asked to install it instead.
        if (!this.canHandleIntent(this.context, new Intent("colordict.intent.action.SEARCH"))) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
            builder.setTitle(R.string.label_inform)
                    .setMessage(R.string.msg_need_to_install_colordict)
                    .setCancelable(false)
                    .setPositiveButton(R.string.label_yes, new ColorDictInstallListener(this))
                    .setNegativeButton(R.string.label_no, new ColorDictCancelListener(this));
            builder.show();

        } else {
            Intent i = new Intent("colordict.intent.action.SEARCH");
            i.putExtra("EXTRA_QUERY", text);
            i.putExtra("EXTRA_FULLSCREEN", true);
            // Needed because the activity is started with an external action.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(i);
        }
    }

    /**
     * Same order and extras as openSettings. The reader also closes here after the notes screen
     * starts.
     */
    private void openNotes(boolean isPrevShowMessageState) {
        saveReaderState();
        parseSavedPosition();
        Intent intent = new Intent(this.context, AppConfig2.notesActivity);
        intent.putExtra("intent_book_id", bookId);
        intent.putExtra("intent_epub_format", epubFormat);
        intent.putExtra("intent_status_bar_height", statusBarHeight);
        intent.putExtra("intent_reflow_settings_save", reflowSettings);
        intent.putExtra("intent_reflow_settings_language", language);
        intent.putExtra("intent_reflow_using_toc", navigator);

        SavedState savedState = getSavedState();
        intent.putExtra("intent_extra_data_for_library_int1", savedState.position);
        intent.putExtra("intent_extra_data_for_library_int2", savedState.pageCount);
        intent.putExtra("intent_extra_data_for_library_String1", savedState.lastHref);
        intent.putExtra("intent_extra_data_for_library_Parcelable1", savedState.superState);
        intent.putExtra("intent_epub_source_type", AppConfig2.epubSourceType);
        this.startActivity(intent);

        this.overridePendingTransition(0, 0);
        this.closeReader(isPrevShowMessageState, false, false);
    }

    private void loadSearchResult(String text) {
        // Acts only on empty text. At a spine index above 0 it repaginates a copy of the settings,
        // and only when autoPaginate is set. Otherwise it only broadcasts "page".
        if (text.equals("")) {
            BookInfo config = ReaderUtil.cloneBookInfo(reflowSettings);
            int currentIndex = bookStore.getCurrentSpine(config);
            if (currentIndex > 0) {
                if (this.autoPaginate == true) {
                    this.pageWebView.startPagination(config, this.uiHandler, this.getCurrentWebView().getSpineSize(), this.pagenationCaller);
                }
            } else {
                Intent data = new Intent();
                data.setAction("page");
                this.sendBroadcast(data);
            }
        }
    }

    private void openToc(boolean isPrevShowMessageState) {
        // Does nothing until at least one spine item is loaded.
        if (this.getCurrentWebView().getSpineSize() != 0) {
            this.getCurrentWebView().sendShowMessage();

            int currentPageNumber = this.getCurrentWebView().getSpinePageNumber();
            // Sends page 0 while the book's total page count is unknown (below 1).
            if (this.getCurrentWebView().getBookTotalPage() < 1)
                currentPageNumber = 0;

            Intent showTocList = new Intent(this.context, TocList.class);
            showTocList.putExtra("intent_now_settings", this.reflowSettings);
            showTocList.putExtra("intent_now_page_number", currentPageNumber);
            showTocList.putExtra("intent_caller", this.getClass().getSimpleName());

            int currentIndex = bookStore.getCurrentSpine(reflowSettings);
            // The current file name is sent only for spine indexes above 0. Otherwise an empty
            // string is sent.
            if (currentIndex > 0) {
                showTocList.putExtra("current_page_url", this.getCurrentWebView().bookFileName);
            } else {
                showTocList.putExtra("current_page_url", "");
            }
            // Request code 100 must match the code checked when the TOC result comes back.
            this.startActivityForResult(showTocList, 100);
            this.overridePendingTransition(0, 0);

            if (isPrevShowMessageState == true) {
                this.refreshLayout();
            }
        }
    }

    private void runInBackground(String runnableId) {
        MessageSendThread dst = new MessageSendThread(this, runnableId);
        // A daemon thread does not keep the JVM alive on exit.
        dst.setDaemon(true);
        dst.start();
    }

    private void setOrientationLock(boolean isChecked) {
        if (isChecked == true) {
            requestedOrientation = DeviceUtils.getTargetRotation(this);
        } else {
            requestedOrientation = -1;
        }
        // Passing -1 releases the lock. The value is also persisted, so the choice is kept across
        // sessions.
        this.setRequestedOrientation(requestedOrientation);

        this.scheduleHideMenu(autoTurnCheckBox);
        PreferenceStore.setScreenOrientationLock(context, requestedOrientation);
    }

    private void searchText(String text) {
        BookInfo config = ReaderUtil.cloneBookInfo(reflowSettings);
        // The search starts at the last loaded spine index. With no spine loaded this is -1.
        this.searchWebView.searchOffset = loadedSpineCount - 1;
        this.searchWebView.startSearch(text, config, uiHandler);
    }

    /**
     * Recomputes the "return to previous page" and "return to next page" labels from the back list
     * (bookmarkList) and the forward list (historyForward). Both labels are hidden first and shown
     * again only when an entry applies. The shown number is startPage + pageSpan, e.g. 12 + 3 =
     * 15.
     */
    private void updatePageNavigation(boolean isMenuClick) {
        int bsCount = bookmarkList.size();
        int baCount = historyForward.size();
        if (!isMenuClick) {

            this.leftLabel.setVisibility(View.INVISIBLE);
            this.nextPageText.setVisibility(View.INVISIBLE);
        } else {
            this.leftLabel.setVisibility(View.INVISIBLE);
            this.nextPageText.setVisibility(View.INVISIBLE);
            // With one back entry, it is offered only if the reader is not already at that
            // location.
            if (bsCount == 1) {
                if (((NavPoint2) bookmarkList.get(0)).returnFlag.equals("Y")) {
                    if (!ReaderUtil.isSameReaderLocation(getCurrentWebView().layoutState, (NavPoint2) bookmarkList.get(0))) {
                        int startPage = ((NavPoint2) bookmarkList.get(0)).startPage;
                        firstPageMarker = (startPage + ((NavPoint2) bookmarkList.get(0)).pageSpan);
                        prevPageIndex = 0;
                        leftLabel.setText(ReaderUtil.getFormattedString(context, R.string.reflowbook_onepage_return_prev_page, firstPageMarker));
                        // Labels show unless split layout and night mode are both on.
                        if (AppConfig2.isSplitLayout == false || ReaderState.isNightMode == false) {
                            leftLabel.setVisibility(View.VISIBLE);
                        }
                    }
                }

            } else if (bsCount > 1) {

                // The back entry looked at is the second-to-last one. If the reader is at that
                // entry, the one before it is offered, which needs at least three entries.
                if (((NavPoint2) bookmarkList.get(bsCount - 2)).returnFlag.equals("Y")) {
                    if (ReaderUtil.isSameReaderLocation(getCurrentWebView().layoutState, (NavPoint2) bookmarkList.get(bsCount - 2))) {
                        if (bsCount > 2) {
                            int startPage = ((NavPoint2) bookmarkList.get(bsCount - 3)).startPage;
                            firstPageMarker = startPage + ((NavPoint2) bookmarkList.get(bsCount - 3)).pageSpan;
                            prevPageIndex = bsCount - 3;
                            leftLabel.setText(ReaderUtil.getFormattedString(context, R.string.reflowbook_onepage_return_prev_page, firstPageMarker));
                            if (AppConfig2.isSplitLayout == false || ReaderState.isNightMode == false) {
                                leftLabel.setVisibility(View.VISIBLE);
                            }
                        }

                    } else {
                        int startPage = ((NavPoint2) bookmarkList.get(bsCount - 2)).startPage;
                        firstPageMarker = startPage + ((NavPoint2) bookmarkList.get(bsCount - 2)).pageSpan;
                        prevPageIndex = bsCount - 2;
                        leftLabel.setText(ReaderUtil.getFormattedString(context, R.string.reflowbook_onepage_return_prev_page, firstPageMarker));
                        if (AppConfig2.isSplitLayout == false || ReaderState.isNightMode == false) {
                            leftLabel.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            // Forward side: the last entry is used, or the one before it if the reader is already
            // at the last entry.
            if (baCount > 0) {
                if (((NavPoint2) historyForward.get(baCount - 1)).returnFlag.equals("Y")) {
                    if (ReaderUtil.isSameReaderLocation(getCurrentWebView().layoutState, (NavPoint2) historyForward.get(baCount - 1))) {
                        if (baCount > 1) {
                            int startPage = ((NavPoint2) historyForward.get(baCount - 2)).startPage;
                            lastPageMarker = startPage + ((NavPoint2) historyForward.get(baCount - 2)).pageSpan;
                            fullScreenCount = baCount - 2;

                            // leftLabel can only be visible if a back entry was chosen earlier in
                            // this call, so prevPageIndex points at that entry here. The next
                            // label is left hidden when both labels lead to the same place.
                            if (leftLabel.getVisibility() == View.VISIBLE) {
                                if (!ReaderUtil.isSameNavPoint((NavPoint2) bookmarkList.get(prevPageIndex), (NavPoint2) historyForward.get(fullScreenCount))) {
                                    nextPageText.setText(ReaderUtil.getFormattedString(context, R.string.reflowbook_onepage_return_next_page, lastPageMarker));
                                    if (AppConfig2.isSplitLayout == false || ReaderState.isNightMode == false) {
                                        nextPageText.setVisibility(View.VISIBLE);
                                    }
                                }
                            } else {
                                nextPageText.setText(ReaderUtil.getFormattedString(context, R.string.reflowbook_onepage_return_next_page, lastPageMarker));
                                if (AppConfig2.isSplitLayout == false || ReaderState.isNightMode == false) {
                                    nextPageText.setVisibility(View.VISIBLE);
                                }
                            }
                        }

                    } else {
                        int startPage = ((NavPoint2) historyForward.get(baCount - 1)).startPage;
                        lastPageMarker = startPage + ((NavPoint2) historyForward.get(baCount - 1)).pageSpan;
                        fullScreenCount = baCount - 1;

                        if (leftLabel.getVisibility() == View.VISIBLE) {
                            if (!ReaderUtil.isSameNavPoint(((NavPoint2) bookmarkList.get(prevPageIndex)), ((NavPoint2) historyForward.get(fullScreenCount)))) {
                                nextPageText.setText(ReaderUtil.getFormattedString(context, R.string.reflowbook_onepage_return_next_page, lastPageMarker));
                                if (AppConfig2.isSplitLayout == false || ReaderState.isNightMode == false) {
                                    nextPageText.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            nextPageText.setText(ReaderUtil.getFormattedString(context, R.string.reflowbook_onepage_return_next_page, lastPageMarker));
                            if (AppConfig2.isSplitLayout == false || ReaderState.isNightMode == false) {
                                nextPageText.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
        }
    }

    private void endTextSearch(String title) {
        Intent data = new Intent();
        data.setAction("end_text_search");

        this.sendBroadcast(data);

        if (AppConfig2.isSplitLayout && SyncRegistry.statusSyncer != null) {
            // This title string marks a stopped search. Any other title counts as a finished
            // search.
            if (title.equals("calrovio_library_search_stopped")) {
                SyncRegistry.statusSyncer.onSearchStopped();
            } else {
                SyncRegistry.statusSyncer.onSearchFinished();
            }
        }
    }

    private void animateTopBar(boolean isMenuClick) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) adjustBookMarkOn.getLayoutParams();
        // Delay before the height update: 300 ms when the menu opens, 50 ms otherwise.
        int animationSelector = isMenuClick ? 300 : 50;

        Handler handler = new Handler();
        handler.postDelayed(new ParamHeightUpdater(this, isMenuClick, params), animationSelector);

    }

    /**
     * Returns the index of the first page whose href exactly matches position, or -1 if none
     * matches.
     */
    private int findPageIndex(String position) {
        int pageIndex = -1;
        int spineCount = getCurrentWebView().pageList.size();
        for (int i = 0; i < spineCount; i++) {
            if (position.equals(((SpineItem) getCurrentWebView().pageList.get(i)).href)) {
                pageIndex = i;
                break;
            }
        }

        return pageIndex;
    }

    private void setFullscreen(boolean isMenuClick) {
        // Devices whose brand is "Jide" skip this step and keep their window flags.
        if (!android.os.Build.BRAND.equals("Jide")) {
            final Window win = getWindow();
            final WindowManager.LayoutParams winParams = win.getAttributes();

            if (isMenuClick) {
                winParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                contentsLayout.setSystemUiVisibility(0);
            } else {
                winParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                contentsLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
            // Changes to the attributes take effect only when set back on the window.
            win.setAttributes(winParams);
        }
    }

    /**
     * brightnessLocked works as an "already shown" guard. Once it is set, later calls only turn
     * immersive mode off. With split layout, night mode and a noteSyncer, the menu is shown
     * through noteSyncer instead of the local views.
     */
    private void showToolbars(boolean checked) {
        if (AppConfig2.isSplitLayout && ReaderState.isNightMode && SyncRegistry.noteSyncer != null && brightnessLocked == false) {
            setFullscreen(true);
            DeviceUtils.setImmersiveMode(getWindow(), false);
            SyncRegistry.noteSyncer.setMenuVisible(true);
            if (ReaderSession.getReaderInfo().settings.showOnResume) {
                setWebViewsFlag(true);
            }
            brightnessLocked = true;
        } else {
            if (brightnessLocked == false) {
                setFullscreen(true);
                animateTopBar(true);

                // The toolbar and jump labels appear only when TTS is not ready and checked is
                // true.
                if (!this.isTtsReady()) {
                    if (checked) {
                        showToolbar();
                        updatePageNavigation(true);
                    }
                }

                // The page button is shown only while the bottom bar is not visible.
                int visibility = bottomBar.getVisibility();
                if (visibility == View.VISIBLE) {
                    setPageButtonVisible(false);
                } else {
                    setPageButtonVisible(true);
                }
                updatePageLabels();

                Animation bottomBarAnimation = AnimationUtils.loadAnimation(context, R.anim.pump_bottom);
                bodyLayout.startAnimation(bottomBarAnimation);
                bodyLayout.setVisibility(View.VISIBLE);

                Animation brightnessControlContainerAnimation = AnimationUtils.loadAnimation(context, R.anim.pump_right);
                brightnessControlContainer.startAnimation(brightnessControlContainerAnimation);
                brightnessControlContainer.setVisibility(View.VISIBLE);
                revealPanel(brightnessControlContainer);

                Animation autoTurnCheckBoxAnimation = AnimationUtils.loadAnimation(context, R.anim.pump_right);
                autoTurnCheckBox.startAnimation(autoTurnCheckBoxAnimation);
                autoTurnCheckBox.setVisibility(View.VISIBLE);

                this.scheduleHideMenu(autoTurnCheckBox);

                setWebViewsFlag(true);
                brightnessLocked = true;
            }
            DeviceUtils.setImmersiveMode(getWindow(), false);
        }
    }

    private void setWebViewsFlag(boolean isChecked) {
        if (leftWebView != null) {
            leftWebView.isScrolling = isChecked;
            leftWebView.invalidate();
        }
        if (centerWebView != null) {
            centerWebView.isScrolling = isChecked;
            centerWebView.invalidate();
        }
        if (pageViewThree != null) {
            pageViewThree.isScrolling = isChecked;
            pageViewThree.invalidate();
        }
    }

    private void setPageButtonVisible(boolean checked) {
        if (checked) {
            bookmarkButton.setClickable(true);
            bookmarkButton.setVisibility(View.VISIBLE);
        } else {
            bookmarkButton.setClickable(false);
            bookmarkButton.setVisibility(View.INVISIBLE);
        }
    }

    private void hideDictPanel(boolean checked) {
        // Hides the bottom bar only when it is visible. It stays when split layout, night mode and
        // an accountSyncer are all present.
        if ((!AppConfig2.isSplitLayout || !ReaderState.isNightMode || SyncRegistry.accountSyncer == null)
                && bottomBar.getVisibility() == View.VISIBLE) {

            setPageButtonVisible(true);

            if (checked) {
                Animation bottomBarAnimation = AnimationUtils.loadAnimation(context, R.anim.shrink_from_bottomleft_to_topright);
                bottomBar.startAnimation(bottomBarAnimation);
            }
            // GONE also frees the bar's layout space. The animation runs only when checked.
            bottomBar.setVisibility(View.GONE);
        }
    }

    private void setMediaPlaying(boolean isPlaying) {
        // Needs both highlights and a player. Otherwise the call does nothing.
        if (hasHighlights && mediaController != null) {
            mediaController.setSkipPageBreaks(isPlaying);
        }
    }

    final void navigateToPage(int pageNumber) {
        if (tocEntries.size() != 0) {
            // Convert the position into a 1-based page number using the first entry's page size
            int unitsPerPage = ((NavPoint) tocEntries.get(0)).pagesPerUnit;
            if (unitsPerPage > 0) {
                pageNumber = (pageNumber + unitsPerPage) / unitsPerPage;
            }
            if (pageNumber <= 0) {
                pageNumber = 1;
            }

            // Paged entries are bounded by the first entry's pageTotal. Otherwise the bound is the
            // number of entries. Out-of-range pages return before any label is updated.
            if (((NavPoint) tocEntries.get(0)).pagedFlag.equals("Y")) {
                if (pageNumber > ((NavPoint) tocEntries.get(0)).pageTotal) {
                    return;
                }
                showPageAt(pageNumber);
            } else {
                if (pageNumber > tocEntries.size()) {
                    return;
                }
                showPageAt2(pageNumber);
            }
            updatePageLabels();
        }
    }

    /**
     * Finds the last entry, scanning backwards, whose startPos + length is not greater than the
     * page. If no entry matches, index 0 is used. The current page is set to the given page either
     * way.
     */
    private void showPageAt(int i) {
        int newIndex = 0;
        int tmpIndex = 0;
        int findLength = i;
        int tocSize = tocEntries.size();
        int tocSizeBy2 = tocSize / 2;

        if (tocSize != 0) {
            // Up to 15 entries are scanned in full.
            if (tocSize <= 15) {
                for (int j = tocSize - 1; j >= 0; j--) {
                    tmpIndex = ((NavPoint) tocEntries.get(j)).startPos;

                    if (findLength >= tmpIndex + ((NavPoint) tocEntries.get(j)).length) {
                        newIndex = j;
                        break;
                    }
                }
            } else {
                // Long lists are searched only in the half that holds the position
                if (findLength < ((NavPoint) tocEntries.get(tocSizeBy2 - 1)).startPos + ((NavPoint) tocEntries.get(tocSizeBy2 - 1)).length) {
                    for (int j = (tocSizeBy2 - 1) - 1; j >= 0; j--) {
                        tmpIndex = ((NavPoint) tocEntries.get(j)).startPos;
                        if (findLength >= tmpIndex + ((NavPoint) tocEntries.get(j)).length) {
                            newIndex = j;
                            break;
                        }
                    }
                } else if (findLength > ((NavPoint) tocEntries.get(tocSizeBy2 - 1)).startPos + ((NavPoint) tocEntries.get(tocSizeBy2 - 1)).length) {
                    for (int j = tocSize - 1; j >= (tocSizeBy2 - 1); j--) {
                        tmpIndex = ((NavPoint) tocEntries.get(j)).startPos;
                        if (findLength >= tmpIndex + ((NavPoint) tocEntries.get(j)).length) {
                            newIndex = j;
                            break;
                        }
                    }
                } else {
                    newIndex = tocSizeBy2 - 1;
                }
            }

            this.currentIndex = newIndex;
            this.currentPage = i;
            pageNaviText.setText(((NavPoint) tocEntries.get(newIndex)).label);
            // Displayed as "page / pageTotal" of the chosen entry, e.g. "37 / 240".
            pageNaviPageNumber.setText(this.currentPage + " / " + ((NavPoint) tocEntries.get(newIndex)).pageTotal);
            updateTitleColors();
            lastQuery2 = ((NavPoint) tocEntries.get(newIndex)).label;
        }
    }

}
