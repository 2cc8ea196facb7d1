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
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calrovio.epub.lib.listeners.EventHandler;
import com.calrovio.epub.lib.listeners.PageListener;
import com.calrovio.epub.lib.listeners.PlaybackListener;
import com.calrovio.epub.lib.settings.SavedState;
import java.util.ArrayList;
import java.util.Locale;

public class ReflowBookTwoPage extends BaseReaderActivity implements View.OnClickListener, PlaybackListener, PageListener, EventHandler, com.calrovio.epub.lib.listeners.MenuControl, com.calrovio.epub.lib.listeners.NavigationControl, com.calrovio.epub.lib.listeners.SeekListener,
com.calrovio.epub.lib.listeners.PagerListener, com.calrovio.epub.lib.listeners.ProgressListener,
com.calrovio.epub.lib.listeners.CloseListener, com.calrovio.epub.lib.listeners.ReaderSettingsAccess, com.calrovio.epub.lib.listeners.BookLoadListener, com.calrovio.epub.lib.listeners.BookHost,
com.calrovio.epub.lib.listeners.ReaderView {

    private FrameLayout overlayLayout;

    boolean isLoaded;
    private boolean enabled = true;
    boolean allowPageTurn = true;

    private int epubFormat = 1;
    private String language = "";
    private com.calrovio.epub.reader.model.PendingLoad currentSpineState = null;

    int statusBarHeight = 0;

    LinearLayout bookmarkOnPanelMenu = null;

    LinearLayout bottomBar2 = null;
    LinearLayout bottomBar3 = null;
    private TextView firstText = null;

    private TextView pageNumberRight = null;
    private TextView pageNumberCenter = null;

    TextView leftLabel = null;
    TextView nextButton = null;

    private LinearLayout memoMenu = null;

    LinearLayout brightnessControlContainer = null;
    CheckBox nightModeCheck = null;

    private SeekBar pageSeekBar = null;

    // Web views
    SearchWebView searchView = null;
    PageWebView pageView = null;

    ReflowWebView firstPageView = null;

    ReflowWebView leftSecondaryWebView = null;

    ReflowWebView leftTertiaryWebView = null;

    ReflowWebView fourthPageView = null;

    ReflowWebView fifthPageView = null;

    ReflowWebView reflowWebViewRight2 = null;

    private ReflowWebView currentView = null;

    private LinearLayout pageContainer = null;

    private int currentPage2 = 0;

    private ArrayList markerList = new ArrayList();

    private String bookId = "";

    com.calrovio.epub.reader.database.SpineDao bookAccess = null;

    private int currentPage = 0;

    private com.calrovio.epub.reader.model.AnnotationRecord anchorPosition = null;

    ArrayList backStack = new ArrayList();
    ArrayList forwardStack = new ArrayList();

    private int backIndex = 0;

    private int bookmarkCount = 0;

    boolean flagE = false;

    private int pageCursor = 0;

    int pageNumber = 0;

    /**
     * -1 means not locked. Otherwise it holds the rotation chosen in setOrientationLock.
     */
    private int lockedOrientation = -1;
    private boolean bottomBarVisible = false;

    private int highlightStartPage = 0;

    private int highlightEndPage = 0;

    public final com.calrovio.epub.reader.custom.DelayedHandler uiHandler = new BookMessageHandler(this);

    BroadcastReceiver receiver = new BookBroadcastReceiver(this);

    ArrayList pageList = new ArrayList();

    SeekBar pageSeekBar2 = null;


    /**
     * Moves the spread forward within the book. On the last spine item it only clears annotations
     * and redraws.
     */
    private void advanceSpinePage(com.calrovio.epub.reader.model.BookInfo position, int value) {
        int spineSize = getCurrentRightView().getSpineSize();
        int spineTotalPage = getCurrentRightView().getSpineTotalPage();

        // There is nothing to advance with no spine items, or with a single item of one page.
        if ((spineSize == 0) || ((spineSize == 1) && (spineTotalPage == 1))) {
            return;
        }

        // A normal turn moves a full spread of two pages. Passing 1 moves a single page.
        int forwardStep = 2;
        if (value == 1) {
            forwardStep = 1;
        }

        int currentPage;

        // With no pagination yet, a clone is loaded, so the caller's position is left unchanged.
        if (currentView.pageList.size() == 0) {
            com.calrovio.epub.reader.model.BookInfo info = com.calrovio.epub.reader.util.ReaderUtil.cloneBookInfo(position);

            if (position.spineIndex == (spineSize - 1)) {
                currentView.clearAnnotationsAndRedraw();
            } else {
                currentPage = forwardStep + position.pageInSpine;

                info.spineIndex = (position.spineIndex + 1);

                // The starting page of the next spine item depends on the parity of the current page
                if ((((spineTotalPage % 2) == 1) && ((position.pageInSpine % 2) == 1))
                        || ((spineTotalPage % 2) == 0) && ((position.pageInSpine % 2) == 0)) {
                    // The next spine item gets this marker when the current page and the spine's
                    // page count have the same parity, and page 1 otherwise. For example, 5 total
                    // pages with page 3 gives the marker, and page 4 gives 1.
                    info.pageInSpine = -130329;
                } else {
                    info.pageInSpine = 1;
                }

                currentView.loadSpine(info, 1);
            }
        } else {
            currentPage = forwardStep + position.pageInSpine;
            int currentSpineIndex = position.spineIndex;
            int targetSpineIndex = currentView.getSpineIndex();
            int currentSpinePage = currentView.getSpinePage();
            if (currentSpineIndex == (spineSize - 1)) {
                currentView.clearAnnotationsAndRedraw();
                currentView.setSpineClear(readerSettings.clearSpineFlag);
            } else if (targetSpineIndex != (currentSpineIndex + 1)) {
                currentView.displayMode = 1;
                currentView.pageState2.spineIndex = (currentSpineIndex + 1);

                // The starting page of the next spine item depends on the parity of the current page
                if ((((spineTotalPage % 2) == 1) && ((position.pageInSpine % 2) == 1))
                        || ((spineTotalPage % 2) == 0) && ((position.pageInSpine % 2) == 0)) {
                    currentView.pageState2.pageInSpine = -130329;
                } else {
                    currentView.pageState2.pageInSpine = 1;
                }

                currentView.openSpineItem(currentView.pageState2.spineIndex);
            }
        }
    }

    private void scheduleTextSearch(String query) {
        // Searching is skipped when neither side has any spine items.
        if ((getCurrentLeftView().getSpineSize() == 0) && (getCurrentRightView().getSpineSize() == 0)) {
            return;
        }

        // new Handler() binds to the calling thread's looper, so this must be called on a looper
        // thread. The search starts 70 ms later.
        Handler handler = new Handler();
        handler.postDelayed(new TextSearchRunnable(this, query), 70L);
    }

    private void updateProgressMax(com.calrovio.epub.reader.model.BookInfo position) {
        markerList.clear();
        bookAccess.loadTocEntries(markerList, position);

        // With no markers the seek bar max is left as it was.
        if (markerList.size() != 0) {
            int maxValue = ((com.calrovio.epub.reader.model.NavPoint) markerList.get(0)).totalPages;

            // When totalPages is 0, the number of markers is used as the range.
            if (maxValue == 0) {
                maxValue = markerList.size();
            }

            // Multiplied by 100
            if (maxValue < 10) {
                ((com.calrovio.epub.reader.model.NavPoint) markerList.get(0)).scale = 100;
                maxValue = maxValue * 100;
            }
            // Multiplied by 10
            else if (maxValue < 100) {
                ((com.calrovio.epub.reader.model.NavPoint) markerList.get(0)).scale = 10;
                maxValue = maxValue * 10;
            }

            pageSeekBar.setMax(maxValue);

            // The second seek bar mirrors the range only in library night mode.
            if (com.calrovio.epub.reader.config.AppConfig2.libraryMode && com.calrovio.epub.lib.state.ReaderState.isNightMode) {
                if (pageSeekBar2 != null) {
                    pageSeekBar2.setMax(maxValue);
                }
            }
        }
    }

    private int getViewCode(ReflowWebView view) {
        // Views are matched by reference. Any other view, including null, gives -1.
        return view == firstPageView ? 10
                : view == leftSecondaryWebView ? 10
                : view == leftTertiaryWebView ? 12
                : view == fourthPageView ? 20 : view == fifthPageView ? 21 : view == reflowWebViewRight2 ? 22 : -1;
    }

    private void clearSearchAndRefresh(boolean flag) {

        firstText.setText("");
        pageNumberRight.setText("");
        pageNumberCenter.setText("");
        // 4 is View.INVISIBLE, so the menu keeps its layout space.
        memoMenu.setVisibility(4);

        hideReflowViews();

        Handler handler = new Handler();
        // The refresh is posted, so it runs after this call returns and the views are already
        // hidden.
        handler.postDelayed(new PageSettingRunnable(this), 30L);
    }

    private void showDictionaryDialog(String word) {
        if (com.calrovio.epub.reader.config.AppConfig2.libraryMode) {

        }

        // Select appropriate dictionary according to system locale

        String[] dictOptions = new String[0];
        // This local shadows the field, so the listener receives the system language, not the
        // book's.
        String language = Locale.getDefault().getLanguage();

        // The two lists order their entries differently, with the Wikipedia entry at index 3 here
        // and at index 1 below. The click listener must map indices using the same language test.
        if (language.toLowerCase().equals("ko")) {
            dictOptions = new String[5];
            dictOptions[0] = getString(com.calrovio.epub.reader.app.R.string.reflowbook_onepage_dict_color_dict);
            dictOptions[1] = getString(com.calrovio.epub.reader.app.R.string.reflowbook_onepage_dict_naver);
            dictOptions[2] = getString(com.calrovio.epub.reader.app.R.string.reflowbook_onepage_dict_daum);
            dictOptions[3] = getString(com.calrovio.epub.reader.app.R.string.reflowbook_onepage_dict_wikipedia_search);
            dictOptions[4] = getString(com.calrovio.epub.reader.app.R.string.reflowbook_onepage_dict_google_search);
        } else {
            dictOptions = new String[3];
            dictOptions[0] = getString(com.calrovio.epub.reader.app.R.string.reflowbook_onepage_dict_color_dict);
            dictOptions[1] = getString(com.calrovio.epub.reader.app.R.string.reflowbook_onepage_dict_wikipedia_search);
            dictOptions[2] = getString(com.calrovio.epub.reader.app.R.string.reflowbook_onepage_dict_google_search);
        }

        AlertDialog.Builder dictDialog = new AlertDialog.Builder(this);

        dictDialog.setTitle(getString(com.calrovio.epub.reader.app.R.string.label_dictionary)).setItems(dictOptions, new LanguageDialogClickListener(this, word, language));

        dictDialog.show();
    }

    private void launchReaderActivity(boolean flag) {
        prepareForLaunch();

        // This overrides the epubFormat field itself for Japanese books, so the new format stays
        // for later launches too.
        if (com.calrovio.epub.reader.config.AppConfig.forceVerticalRtl && readerSettings.bookLanguage.equals("ja")) {
            epubFormat = com.calrovio.epub.reader.config.AppConfig.verticalRtlFormat;
        }

        com.calrovio.epub.reader.config.ReaderFlags.launchMode = 1;
        restoreNaviState();

        Intent twoIntent = new Intent(context, com.calrovio.epub.reader.config.AppConfig2.readerActivity);
        twoIntent.putExtra("intent_book_id", bookId);
        twoIntent.putExtra("intent_epub_format", epubFormat);
        twoIntent.putExtra("intent_status_bar_height", statusBarHeight);
        twoIntent.putExtra("intent_reflow_settings_save", readerSettings);
        twoIntent.putExtra("intent_reflow_settings_language", language);
        // These extra keys are read by the started activity. openBookmarkList sends the same set
        // and must be kept in step.
        twoIntent.putExtra("intent_reflow_using_toc", currentSpineState);

        SavedState vars = getOptions();
        twoIntent.putExtra("intent_extra_data_for_library_int1", vars.position);
        twoIntent.putExtra("intent_extra_data_for_library_int2", vars.pageCount);
        twoIntent.putExtra("intent_extra_data_for_library_String1", vars.lastHref);
        twoIntent.putExtra("intent_extra_data_for_library_Parcelable1", vars.superState);

        twoIntent.putExtra("intent_epub_source_type", com.calrovio.epub.reader.config.AppConfig2.epubSourceType);

        startActivity(twoIntent);
        // Passing 0 and 0 right after startActivity turns off the transition animation.
        overridePendingTransition(0, 0);

        // This activity finishes only after the new one has been started.
        finishReading(flag, false, false);
    }

    private native int jniCheckLibType();

    private void searchColorDict(String word) {
        Intent intent = new Intent("colordict.intent.action.SEARCH");

        // When no activity handles the action, the user is offered an install prompt. The prompt
        // cannot be cancelled, so yes or no must be chosen.
        if (!canHandleIntent(context, intent)) {
            AlertDialog.Builder installDialog = new AlertDialog.Builder(context);
            installDialog.setTitle(com.calrovio.epub.reader.app.R.string.label_inform).setMessage(com.calrovio.epub.reader.app.R.string.msg_need_to_install_colordict)
                    .setCancelable(false)
                    .setPositiveButton(com.calrovio.epub.reader.app.R.string.label_yes, new InstallColorDictListener(this))
                    .setNegativeButton(com.calrovio.epub.reader.app.R.string.label_no, new EmptyDialogClickListener2(this)).show();
        } else {
            intent.putExtra("EXTRA_QUERY", word);
            intent.putExtra("EXTRA_FULLSCREEN", true);
            // NEW_TASK starts the dictionary in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

    }

    /**
     * Clears the page labels, hides the reflow views and refreshes the page after a delay.
     */
    private void clearSearchAndRefreshLater(boolean flag) {
        firstText.setText("");
        pageNumberRight.setText("");
        pageNumberCenter.setText("");
        memoMenu.setVisibility(4);

        hideReflowViews();

        Handler handler = new Handler();
        // Same as clearSearchAndRefresh except for the runnable posted after 30 ms.
        handler.postDelayed(new PageRefreshRunnable(this), 30L);
    }

    private void reloadCurrentPage(String result) {
        // Any non-empty result aborts the reload.
        if (!result.equals("")) {
            return;
        }
        com.calrovio.epub.reader.model.BookInfo position = com.calrovio.epub.reader.util.ReaderUtil.cloneReaderLocation(readerSettings);

        // There is a saved page position
        if (bookAccess.getCurrentSpine(position) > 0) {
            if (allowPageTurn) {
                pageView.startPagination(position, uiHandler, getCurrentLeftView().getSpineSize(), pageCursor);
            }
        } else {
            Intent intent = new Intent();
            intent.setAction("page");
            sendBroadcast(intent);
        }
    }

    private void openBookmarkList(boolean flag) {
        prepareForLaunch();
        restoreNaviState();

        Intent intent = new Intent(context, com.calrovio.epub.reader.config.AppConfig2.bookmarkActivity);
        intent.putExtra("intent_book_id", bookId);
        intent.putExtra("intent_epub_format", epubFormat);
        intent.putExtra("intent_status_bar_height", statusBarHeight);
        intent.putExtra("intent_reflow_settings_save", readerSettings);
        intent.putExtra("intent_reflow_settings_language", language);
        intent.putExtra("intent_reflow_using_toc", currentSpineState);

        SavedState vars = getOptions();
        intent.putExtra("intent_extra_data_for_library_int1", vars.position);
        intent.putExtra("intent_extra_data_for_library_int2", vars.pageCount);
        intent.putExtra("intent_extra_data_for_library_String1", vars.lastHref);
        intent.putExtra("intent_extra_data_for_library_Parcelable1", vars.superState);

        intent.putExtra("intent_epub_source_type", com.calrovio.epub.reader.config.AppConfig2.epubSourceType);

        startActivity(intent);
        overridePendingTransition(0, 0);

        finishReading(flag, false, false);
    }

    private void startSearchThread(String query) {
        Thread searchThread = new TextSearchThread(this, query);
        // The thread is a daemon, so it does not keep the runtime alive after other threads end.
        searchThread.setDaemon(true);
        searchThread.start();
    }

    private void openTocList(boolean restoreMode) {

        if ((getCurrentLeftView().getSpineSize() == 0) && (getCurrentRightView().getSpineSize() == 0)) {
            return;
        }

        int currentPage = currentPageNumber();
        // A page of 0 is reported as 1, so the TOC always receives a one-based page.
        if (currentPage == 0) {
            currentPage = 1;
        }

        Intent intent = new Intent(context, TocList.class);
        intent.putExtra("intent_now_settings", readerSettings);
        intent.putExtra("intent_now_page_number", currentPage);
        intent.putExtra("intent_caller", getClass().getSimpleName());

        if (bookAccess.getCurrentSpine(readerSettings) > 0) {
            intent.putExtra("current_page_url", getCurrentLeftView().bookFileName);
        } else {
            intent.putExtra("current_page_url", "");
        }

        // The result comes back through onActivityResult with request code 100.
        startActivityForResult(intent, 100);
        overridePendingTransition(0, 0);

        if (restoreMode) {
            restoreReadingMode();
        }
    }

    private void runTextSearch(String query) {
        com.calrovio.epub.reader.model.BookInfo position = com.calrovio.epub.reader.util.ReaderUtil.cloneReaderLocation(readerSettings);

        // pageNumber is one-based and the search offset is zero-based. Page 5 gives offset 4, and
        // page 0 gives -1.
        searchView.searchOffset = pageNumber - 1;

        searchView.startSearch(query, position, uiHandler);
    }

    private void setOrientationLock(boolean locked) {
        if (locked) {
            lockedOrientation = com.calrovio.epub.reader.util.DeviceUtils.getTargetRotation(this);
        } else {
            // -1 is SCREEN_ORIENTATION_UNSPECIFIED, which returns control to the system. This same
            // value is stored as "unlocked".
            lockedOrientation = -1;
        }

        this.setRequestedOrientation(lockedOrientation);

        scheduleHide(nightModeCheck);
        com.calrovio.epub.reader.database.PreferenceStore.setScreenOrientationLock(context, lockedOrientation);
    }

    private void endTextSearch(String status) {
        Intent intent = new Intent();
        // The end-of-search broadcast is sent in every mode, before any sync change.
        intent.setAction("end_text_search");
        sendBroadcast(intent);

        if (com.calrovio.epub.reader.config.AppConfig2.libraryMode) {
            if (com.calrovio.epub.lib.state.SyncRegistry.statusSyncer != null) {
                // Only this exact status stops syncing. Any other status restarts it.
                if (status.equals("calrovio_library_search_stopped")) {
                    com.calrovio.epub.lib.state.SyncRegistry.statusSyncer.stopSync();
                } else {
                    com.calrovio.epub.lib.state.SyncRegistry.statusSyncer.startSync();
                }
            }
        }
    }

    private void updateReturnButtons(boolean show) {
        // Both buttons are hidden first, so every early return below leaves them hidden.
        if (!show) {
            leftLabel.setVisibility(4);
            nextButton.setVisibility(4);
        } else {
            leftLabel.setVisibility(4);
            nextButton.setVisibility(4);

            int backSize = backStack.size();
            int forwardSize = forwardStack.size();

            com.calrovio.epub.reader.model.NavPoint2 currentLocation;

            // The location to compare against comes from the right view in spread mode 3, or from
            // the left view on an even page. Otherwise the right view must be on an even page and
            // not in spread mode 4, or nothing is shown.
            if (getCurrentLeftView().spreadMode == 3) {
                currentLocation = getCurrentRightView().layoutState;
            } else if ((getCurrentLeftView().getSpinePageNumber() % 2) == 0) {
                currentLocation = getCurrentLeftView().layoutState;
            } else {
                if (getCurrentRightView().spreadMode == 4) {
                    return;
                }

                if ((getCurrentRightView().getSpinePageNumber() % 2) != 0) {
                    return;
                }

                currentLocation = getCurrentRightView().layoutState;
            }

            // A single back entry is used only if it is a spread entry and not the current
            // location.
            if (backSize == 1) {
                if (((com.calrovio.epub.reader.model.NavPoint2) backStack.get(0)).spreadFlag.equals("Y")
                        && !(com.calrovio.epub.reader.util.ReaderUtil.isSameReaderLocation(currentLocation, (com.calrovio.epub.reader.model.NavPoint2) backStack.get(0)))) {
                    int start = ((com.calrovio.epub.reader.model.NavPoint2) backStack.get(0)).startOffset;
                    // The label shows startOffset plus length. For example, 12 plus 3 shows page
                    // 15.
                    highlightStartPage = ((com.calrovio.epub.reader.model.NavPoint2) backStack.get(0)).length + start;
                    backIndex = 0;

                    leftLabel.setText(com.calrovio.epub.reader.util.ReaderUtil.getFormattedString(context,
                            com.calrovio.epub.reader.app.R.string.reflowbook_onepage_return_prev_page, highlightStartPage));

                    // Both return buttons stay hidden in library night mode.
                    if (!com.calrovio.epub.reader.config.AppConfig2.libraryMode || !com.calrovio.epub.lib.state.ReaderState.isNightMode) {
                        leftLabel.setVisibility(0);
                    }
                }
            } else if ((backSize > 1) && ((com.calrovio.epub.reader.model.NavPoint2) backStack.get(backSize - 2)).spreadFlag.equals("Y")) {
                // The entry second from the top is used unless it is the current location. In that
                // case the one below it is used, if it exists.
                if (!(com.calrovio.epub.reader.util.ReaderUtil.isSameReaderLocation(currentLocation, (com.calrovio.epub.reader.model.NavPoint2) backStack.get(backSize - 2)))) {
                    int start = ((com.calrovio.epub.reader.model.NavPoint2) backStack.get(backSize - 2)).startOffset;
                    highlightStartPage = ((com.calrovio.epub.reader.model.NavPoint2) backStack.get(backSize - 2)).length + start;
                    backIndex = backSize - 2;

                    leftLabel.setText(com.calrovio.epub.reader.util.ReaderUtil.getFormattedString(context,
                            com.calrovio.epub.reader.app.R.string.reflowbook_onepage_return_prev_page, highlightStartPage));
                    if (!com.calrovio.epub.reader.config.AppConfig2.libraryMode || !com.calrovio.epub.lib.state.ReaderState.isNightMode) {
                        leftLabel.setVisibility(0);
                    }
                } else if (backSize > 2) {
                    int start = ((com.calrovio.epub.reader.model.NavPoint2) backStack.get(backSize - 3)).startOffset;
                    highlightStartPage = ((com.calrovio.epub.reader.model.NavPoint2) backStack.get(backSize - 3)).length + start;
                    backIndex = backSize - 3;

                    leftLabel.setText(com.calrovio.epub.reader.util.ReaderUtil.getFormattedString(context,
                            com.calrovio.epub.reader.app.R.string.reflowbook_onepage_return_prev_page, highlightStartPage));
                    if (!com.calrovio.epub.reader.config.AppConfig2.libraryMode || !com.calrovio.epub.lib.state.ReaderState.isNightMode) {
                        leftLabel.setVisibility(0);
                    }
                }
            }

            // The forward side uses the top entry, or the one below it when the top is the current
            // location.
            if ((forwardSize > 0) && ((com.calrovio.epub.reader.model.NavPoint2) forwardStack.get(forwardSize - 1)).spreadFlag.equals("Y")) {
                if (!(com.calrovio.epub.reader.util.ReaderUtil.isSameReaderLocation(currentLocation, (com.calrovio.epub.reader.model.NavPoint2) forwardStack.get(forwardSize - 1)))) {
                    int start = ((com.calrovio.epub.reader.model.NavPoint2) forwardStack.get(forwardSize - 1)).startOffset;
                    highlightEndPage = ((com.calrovio.epub.reader.model.NavPoint2) forwardStack.get(forwardSize - 1)).length + start;
                    bookmarkCount = forwardSize - 1;

                    // leftLabel was hidden at the top of this method, so VISIBLE here means
                    // backIndex was set during this call. The next button is then shown only when
                    // it would not lead to the same place as the back label.
                    if (leftLabel.getVisibility() == View.VISIBLE) {
                        if (!(com.calrovio.epub.reader.util.ReaderUtil.isSameReaderLocation((com.calrovio.epub.reader.model.NavPoint2) backStack.get(backIndex),
                                (com.calrovio.epub.reader.model.NavPoint2) forwardStack.get(bookmarkCount)))) {
                            nextButton.setText(com.calrovio.epub.reader.util.ReaderUtil.getFormattedString(context,
                                    com.calrovio.epub.reader.app.R.string.reflowbook_onepage_return_next_page, highlightEndPage));
                            if (!com.calrovio.epub.reader.config.AppConfig2.libraryMode || !com.calrovio.epub.lib.state.ReaderState.isNightMode) {
                                nextButton.setVisibility(0);
                            }
                        }
                    } else {
                        nextButton.setText(com.calrovio.epub.reader.util.ReaderUtil.getFormattedString(context,
                                com.calrovio.epub.reader.app.R.string.reflowbook_onepage_return_next_page, highlightEndPage));
                        if (!com.calrovio.epub.reader.config.AppConfig2.libraryMode || !com.calrovio.epub.lib.state.ReaderState.isNightMode) {
                            nextButton.setVisibility(0);
                        }
                    }
                } else if (forwardSize > 1) {
                    int start = ((com.calrovio.epub.reader.model.NavPoint2) forwardStack.get(forwardSize - 2)).startOffset;
                    highlightEndPage = ((com.calrovio.epub.reader.model.NavPoint2) forwardStack.get(forwardSize - 2)).length + start;
                    bookmarkCount = forwardSize - 2;

                    if (leftLabel.getVisibility() == View.VISIBLE) {
                        if (!(com.calrovio.epub.reader.util.ReaderUtil.isSameReaderLocation((com.calrovio.epub.reader.model.NavPoint2) backStack.get(backIndex),
                                (com.calrovio.epub.reader.model.NavPoint2) forwardStack.get(bookmarkCount)))) {
                            nextButton.setText(com.calrovio.epub.reader.util.ReaderUtil.getFormattedString(context,
                                    com.calrovio.epub.reader.app.R.string.reflowbook_onepage_return_next_page, highlightEndPage));
                            if (!com.calrovio.epub.reader.config.AppConfig2.libraryMode || !com.calrovio.epub.lib.state.ReaderState.isNightMode) {
                                nextButton.setVisibility(0);
                            }
                        }
                    } else {
                        nextButton.setText(com.calrovio.epub.reader.util.ReaderUtil.getFormattedString(context,
                                com.calrovio.epub.reader.app.R.string.reflowbook_onepage_return_next_page, highlightEndPage));
                        if (!com.calrovio.epub.reader.config.AppConfig2.libraryMode || !com.calrovio.epub.lib.state.ReaderState.isNightMode) {
                            nextButton.setVisibility(0);
                        }
                    }
                }
            }
        }
    }

    private void adjustContentPadding(boolean showing) {
        LinearLayout.LayoutParams panelParams =
                (LinearLayout.LayoutParams) bookmarkOnPanelMenu.getLayoutParams();

        // The panel params are captured now and applied after the delay. Showing waits 300 ms and
        // hiding waits 50 ms.
        int delay = 50;
        if (showing) {
            delay = 300;
        }

        Handler handler = new Handler();
        handler.postDelayed(new PanelMarginRunnable(this, showing, panelParams), delay);
    }

    /**
     * Shows or hides the status bar; does nothing on "Jide" devices.
     *
     * @param showStatusBar true to leave full-screen mode, false to enter it
     */
    private void setFullscreen(boolean showStatusBar) {
        if (Build.BRAND.equals("Jide")) {

        } else {
            Window window = getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            if (showStatusBar) {
                layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                bottomBar2.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            } else {
                layoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                bottomBar2.setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
            }
            // The window applies flag changes only when the attributes are set back.
            window.setAttributes(layoutParams);
        }
    }

    private void showControls(boolean withToolbar) {
        // In library night mode with a note syncer, the syncer takes over the controls and none of
        // the bars below are animated.
        if (com.calrovio.epub.reader.config.AppConfig2.libraryMode && com.calrovio.epub.lib.state.ReaderState.isNightMode
                && com.calrovio.epub.lib.state.SyncRegistry.noteSyncer != null && !bottomBarVisible) {
            setFullscreen(true);

            com.calrovio.epub.reader.util.DeviceUtils.setImmersiveMode(getWindow(), false);
            com.calrovio.epub.lib.state.SyncRegistry.noteSyncer.setActive(true);

            if (com.calrovio.epub.lib.state.ReaderSession.getReaderInfo().settings
                    .immersive) {
                setAllWebViewsFlag(true);
            }

            bottomBarVisible = true;
        } else {
            // bottomBarVisible keeps the show animations from replaying while the controls are
            // already up.
            if (!bottomBarVisible) {
                setFullscreen(true);
                adjustContentPadding(true);
                // The toolbar and return buttons appear only when requested and TTS is not ready.
                if (!isTtsReady() && withToolbar) {
                    showToolbar();
                    updateReturnButtons(true);
                }

                // The overlay button is hidden while the memo menu is showing.
                if (memoMenu.getVisibility() == View.VISIBLE) {
                    setOverlayButtonVisible(false);
                } else {
                    setOverlayButtonVisible(true);
                }

                Animation bottomAnim = AnimationUtils.loadAnimation(context, com.calrovio.epub.reader.app.R.anim.pump_bottom);
                bottomBar3.startAnimation(bottomAnim);
                bottomBar3.setVisibility(View.VISIBLE);

                Animation verticalSeekAnim = AnimationUtils.loadAnimation(context, com.calrovio.epub.reader.app.R.anim.pump_right);
                brightnessControlContainer.startAnimation(verticalSeekAnim);
                brightnessControlContainer.setVisibility(View.VISIBLE);
                showViewBriefly(brightnessControlContainer);

                Animation topLeftAnim = AnimationUtils.loadAnimation(context, com.calrovio.epub.reader.app.R.anim.pump_right);
                nightModeCheck.startAnimation(topLeftAnim);
                nightModeCheck.setVisibility(View.VISIBLE);
                scheduleHide(nightModeCheck);

                setAllWebViewsFlag(true);
                bottomBarVisible = true;
            }
            // Immersive mode is turned off on every call, even when the bars were already visible.
            com.calrovio.epub.reader.util.DeviceUtils.setImmersiveMode(getWindow(), false);
        }
    }


    private void setAllWebViewsFlag(boolean flag) {
        if (firstPageView != null) {
            // invalidate makes each view redraw with the new flag. Views not yet created are
            // skipped.
            firstPageView.isScrolling = flag;
            firstPageView.invalidate();
        }
        if (leftSecondaryWebView != null) {
            leftSecondaryWebView.isScrolling = flag;
            leftSecondaryWebView.invalidate();
        }
        if (leftTertiaryWebView != null) {
            leftTertiaryWebView.isScrolling = flag;
            leftTertiaryWebView.invalidate();
        }


        if (fourthPageView != null) {
            fourthPageView.isScrolling = flag;
            fourthPageView.invalidate();
        }
        if (fifthPageView != null) {
            fifthPageView.isScrolling = flag;
            fifthPageView.invalidate();
        }
        if (reflowWebViewRight2 != null) {
            reflowWebViewRight2.isScrolling = flag;
            reflowWebViewRight2.invalidate();
        }
    }

    private void jumpToPage(int position) {
        if (markerList.size() == 0) {
            return;
        }

        int scale = ((com.calrovio.epub.reader.model.NavPoint) markerList.get(0)).scale;
        if (scale > 0) {
            // This reverses the scaling in updateProgressMax with integer division. With scale
            // 100, progress 0 to 99 maps to page 1, 100 maps to 2, and 699 maps to 7. The scale >
            // 0 check avoids dividing by zero when no scale was set.
            position = (position + scale) / scale;
        }

        // This clamps a negative or zero result to the first page.
        if (position <= 0) {
            position = 1;
        }

        // The upper bound is totalPages for spread books and the marker count otherwise. A
        // position past the bound is dropped without any feedback.
        if (((com.calrovio.epub.reader.model.NavPoint) markerList.get(0)).spreadFlag.equals("Y")) {
            if (position <= ((com.calrovio.epub.reader.model.NavPoint) markerList.get(0)).totalPages) {
                showPageAt(position);
            }
        }
        else {
            if (position <= markerList.size()) {
                showPaginationPending(position);
            }
        }
    }

}
