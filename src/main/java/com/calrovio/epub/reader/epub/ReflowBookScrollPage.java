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

import com.calrovio.epub.lib.settings.LabelPair;
import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.lib.state.SyncRegistry;
import com.calrovio.epub.lib.stream.FileStream;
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
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.custom.BrightnessControl;
import com.calrovio.epub.reader.custom.ControlCallback;
import com.calrovio.epub.reader.custom.VerticalSeekBar;
import com.calrovio.epub.reader.database.ReaderCacheDao;
import com.calrovio.epub.reader.database.SpineDao;
import com.calrovio.epub.reader.epub.setting.SettingKey;
import com.calrovio.epub.reader.epub.view.EPubTtsHighlightView;
import com.calrovio.epub.reader.font.FontLangType;
import com.calrovio.epub.reader.highlight.SelectionHandleOverlay;
import com.calrovio.epub.reader.media.MediaOverlayPlayer;
import com.calrovio.epub.reader.media.PlaybackState;
import com.calrovio.epub.reader.model.AnchorNode;
import com.calrovio.epub.reader.model.AnnotationRecord;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.NavPoint2;
import com.calrovio.epub.reader.model.PathStep;
import com.calrovio.epub.reader.model.PendingLoad;
import com.calrovio.epub.reader.model.SearchResult;
import com.calrovio.epub.reader.model.SpineItem;
import com.calrovio.epub.reader.opf.ResourceResolver;
import com.calrovio.epub.reader.util.CfiParser;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.ReaderUtil;
import com.calrovio.epub.reader.widget.TtsControlListener;
import com.calrovio.epub.reader.widget.TtsControlPanel;
import java.util.ArrayList;

public class ReflowBookScrollPage
  extends BaseReaderActivity
  implements View.OnClickListener, PlaybackListener, PageListener, EventHandler, MenuControl, NavigationControl, SeekListener, PagerListener, ProgressListener, CloseListener, ReaderSettingsAccess, BookLoadListener, BookHost, ReaderView
{
  static {
    // The native library is loaded when the class is first initialized, before any instance
    // exists.
    System.loadLibrary("gitdenepub");
  }
  public static ReflowBookScrollPage instance = null;
  public static View customView = null;
  public static WebChromeClient.CustomViewCallback customViewCallback = null;
  private boolean initialized = false;
  private boolean contentEnabled = true;
  boolean canNavigate = true;
  boolean scrollEnabled = true;
  boolean finishing = false;
  private int epubFormat = 1;
  private BookInfo bookData = null;
  private String currentUrl = "";
  private PendingLoad pendingLoad = null;
  private int loadStep = 0;
  int anchorOffset = 0;
  int pageIndex = 0;
  int loadStage;
  boolean isLoading;
  boolean pageReady;
  LinearLayout topBar = null;
  LinearLayout bookMarkOnAdjustMenu = null;
  LinearLayout bottomBar = null;
  private FrameLayout leftPanel = null;
  private FrameLayout contentsFrame = null;
  LinearLayout settingsPanel = null;
  private ImageView backIcon = null;
  ImageView listButton = null;
  private TextView pageLabel = null;
  TextView leftLabel = null;
  TextView nextPageButton = null;
  ImageView mediaOverlayButton = null;
  ImageView fontIcon = null;
  ImageView themeIcon = null;
  ImageView bookmarkIcon = null;
  ImageView memoIcon = null;
  ImageView searchIcon = null;
  private ImageView closeIcon = null;
  private LinearLayout bookMarkOnMenu = null;
  private LinearLayout bookMarkOnButton = null;
  LinearLayout brightnessContainer = null;
  private BrightnessControl brightnessControl = null;
  private LinearLayout fontLayout = null;
  LinearLayout pageNaviDisplay = null;
  private LinearLayout toolLayout = null;
  CheckBox orientationLockCheckBox = null;
  private VerticalSeekBar moveSeekBar = null;
  TextView currentPageText = null;
  TextView pageNaviNumber = null;
  SearchWebView searchWebView = null;
  PageWebView pageWebView = null;
  EPubTtsWebView ttsWebView = null;
  ReflowWebView leftWebView = null;
  ReflowWebView centerWebView = null;
  ReflowWebView rightWebView = null;
  private ReflowWebView leftWebView2 = null;
  private ReflowWebView rightWebView2 = null;
  private FrameLayout videoFullScreen;
  private ImageView closeVideoFullScreenButton;
  private MediaOverlayMenu contextMenu = null;
  private ArrayList navigationEntries = new ArrayList<>();
  private int activeWebViewIndex = 2;
  private int lastOrientation = -1;
  private int lastPhase = -1;
  private String bookId = "";
  private String bookTitle = "";
  private String bookAuthor = "";
  private String anchorText = "";
  private String bookMarkDate = "";
  private String penDate = "";
  SpineDao bookLoader = null;
  private int entryIndex = 0;
  private int pageCountB = 0;
  private boolean highlightMode = false;
  private AnnotationRecord currentBookmark = null;
  private AnnotationRecord currentMemo = null;
  ArrayList bookmarkList = new ArrayList<>();
  ArrayList bookmarkList2 = new ArrayList<>();
  private int stateA = 0;
  private int lastPageCount = 0;
  private int scrollOffset = 0;
  AudioManager audioManager = null;
  private ArrayList ttsQueue = new ArrayList<>();
  private FootnotePopup annotationPanel = null;
  private int readingMode = 1;
  boolean flagA = false;
  boolean flagB = false;
  boolean flagC = false;
  boolean flagD = false;
  boolean flagE = false;
  boolean flagF = false;
  private boolean firstPageMsgShown = false;
  private boolean flagH = false;
  private int calledFromShelf = 0;
  private int countB = 0;
  int countC = 0;
  boolean flagI = false;
  boolean flagJ = false;
  private ArrayList listA = new ArrayList<>();
  private ArrayList bookmarkList3 = null;
  private LinearLayout bottomMarginLayout = null;
  private LinearLayout bottomMarginLayout2 = null;
  private LinearLayout colorMenu = null;
  private LinearLayout contentLayout = null;
  private LinearLayout bottomBarLayout = null;
  private LinearLayout layoutF = null;
  String searchText = "";
  private int highlightIndex = -1;
  private boolean autoTurnOn = false;
  private boolean finishRequested = false;
  FootnoteHandler selectionHelper = new FootnoteHandler();
  PopupHandler viewerHandler = new PopupHandler();
  private boolean flagM = false;
  private int countD = 0;
  private int countE = 0;
  private SelectionHandleOverlay highlightHandler2 = null;
  private boolean flagN = false;
  public final ControlCallback controlCallback = new ReaderControlCallback(this);
  BroadcastReceiver broadcastReceiver = new ReaderBroadcastReceiver(this);
  Runnable hideRunnable = null;
  Runnable pendingRunnable = null;
  private MediaOverlayPlayer mediaController = null;
  private boolean mediaActive = false;
  boolean autoTurnEnabled = false;
  private boolean ttsEnabled = false;
  private PlaybackState mediaState = PlaybackState.STOPPED;
  private boolean flagR = false;
  private boolean flagS = false;
  private int indexB = -1;
  private boolean flagT = false;
  private String anchorIds = "";
  private int anchorOffsetA = -1;
  private int anchorOffsetB = -1;
  private String focusIds = "";
  private ArrayList annotationList = null;
  private FileStream pageLayout = null;
  ArrayList bookmarkList4 = new ArrayList<>();
  private int maxHighlights = Integer.MAX_VALUE;
  SeekBar pageSeekBar = null;
  private ArrayList listD = new ArrayList<>();
  private ArrayList landmarkItems = new ArrayList<>();
  private ArrayList listF = new ArrayList<>();
  private ArrayList listG = new ArrayList<>();
  private ArrayList highlightItems = new ArrayList<>();
  private ArrayList highlightItems2 = new ArrayList<>();
  private ArrayList bookmarkItems = new ArrayList<>();
  private ArrayList imageItems = new ArrayList<>();
  private ArrayList listL = new ArrayList<>();
  private Object lock = new Object();
  EPubTtsHighlightView ttsHighlightView = null;
  TtsControlPanel popupDialog = null;
  private TtsControlListener  popupListener = new SearchResultListener(this);
  SettingKey displayMode = SettingKey.NONE;
  /**
   * Records the active view's position in bookmarkList as history. Nothing is recorded while the
   * view's layout state is not enabled, not ready, or has no distance page. Every path that
   * returns early from here resets scrollOffset to 0.
   */
  private void recordPageHistory(int paramInt)
  {
    NavPoint2 localBookmarkNavPoint = getActiveWebView().layoutState;
    if (!localBookmarkNavPoint.enabled.equals("Y"))
    {
      this.scrollOffset = 0;
      return;
    }
    if (!localBookmarkNavPoint.ready.equals("Y"))
    {
      this.scrollOffset = 0;
      return;
    }
    localBookmarkNavPoint.spinePage = getActiveWebView().getSpinePage();
    localBookmarkNavPoint.distancePage = getActiveWebView().getSpineDistancePage();
    if (localBookmarkNavPoint.distancePage == -1)
    {
      this.scrollOffset = 0;
      return;
    }
    // A nonzero argument marks this entry as a jump.
    if (paramInt != 0) {
      localBookmarkNavPoint.jumpFlag = 1;
    }
    int i = this.bookmarkList.size();
    if (i == 0)
    {
      localBookmarkNavPoint.jumpFlag = 1;
      // The added entry is the view's layoutState object itself, so later changes to that object
      // also show in the stored entry.
      this.bookmarkList.add(localBookmarkNavPoint);
    }
    else
    {
      // Once history exists, a position is recorded only after scrolling has been noted.
      // scrollOffset is already 0 here, so returning without a reset is fine.
      if (this.scrollOffset == 0) {
        return;
      }
      // Nothing is recorded while the view is in display mode 7.
      if (getActiveWebView().displayMode != 7)
      {
        if (paramInt == 0)
        {
          if (!ReaderUtil.isSamePosition((NavPoint2)this.bookmarkList.get(i - 1), localBookmarkNavPoint)) {
            this.bookmarkList.add(localBookmarkNavPoint);
          }
        }
        else if (((NavPoint2)this.bookmarkList.get(i - 1)).jumpFlag != 1)
        {
          if (!ReaderUtil.isSamePosition((NavPoint2)this.bookmarkList.get(i - 1), localBookmarkNavPoint)) {
            this.bookmarkList.add(localBookmarkNavPoint);
          }
        }
        else if (i == 1)
        {
          if (!ReaderUtil.isSamePosition((NavPoint2)this.bookmarkList.get(i - 1), localBookmarkNavPoint)) {
            this.bookmarkList.add(localBookmarkNavPoint);
          }
        }
        else {
          // A jump entry on top of earlier history is replaced rather than stacked
          this.bookmarkList.set(i - 1, ReaderUtil.copyNavPoint(localBookmarkNavPoint));
        }
      }
    }
    this.scrollOffset = 0;
  }
  /**
   * Acts only for the view at activeWebViewIndex. While sync, ReaderState and a page observer are
   * all active, the menu is left alone.
   */
  private void showMenuIfAllowed(int paramInt)
  {
    if (paramInt != this.activeWebViewIndex) {
      return;
    }
    if ((!AppConfig2.syncEnabled) || (!ReaderState.active) || (SyncRegistry.pageObserver == null))
    {
      // 8 is View.GONE, so the menu animates in only when it is fully hidden.
      if (this.bookMarkOnMenu.getVisibility() == 8)
      {
        setMenuVisible(false);
        Animation localAnimation = AnimationUtils.loadAnimation(this.context, R.anim.grow_from_topright_to_bottomleft);
        this.bookMarkOnMenu.startAnimation(localAnimation);
        this.bookMarkOnMenu.setVisibility(View.VISIBLE);
        if ((!this.highlightMode) && (getActiveWebView().displayMode != 7)) {
          exitFullScreenMode();
        }
      }
    }
  }
  /**
   * With argument 1 the pages are hidden before the font size changes.
   */
  final void refreshFontSize(int paramInt)
  {
    if (paramInt == 1) {
      hidePages();
    }
    this.leftWebView.setDefaultFontSize(this.readerSettings.fontSize);
    this.centerWebView.setDefaultFontSize(this.readerSettings.fontSize);
    this.rightWebView.setDefaultFontSize(this.readerSettings.fontSize);
  }
  /**
   * Returns false without acting while music is playing or the full-screen video frame is visible.
   * Otherwise it closes only the first open layer, in this order: context menu, menu popup,
   * selection menus, annotation panel. Only when none is open does it turn the page.
   */
  private boolean handleBackKey(int paramInt)
  {
    boolean handled = false;
    if ((!this.audioManager.isMusicActive()) && (this.videoFullScreen.getVisibility() != 0))
    {
      if ((this.contextMenu != null) && (this.contextMenu.isShowing()))
      {
        this.contextMenu.dismiss();
        getActiveWebView().dragMode = false;
        handled = true;
      }
      else if (this.menuPopup.dismissIfShowing())
      {
        getActiveWebView().dragMode = false;
        handled = true;
      }
      else if ((getActiveWebView().highlightHandler2 != null) && (getActiveWebView().highlightHandler2.isShowing()))
      {
        getActiveWebView().hideSelectionMenus();
        handled = true;
      }
      else if ((getActiveWebView().selectionListener != null) && (getActiveWebView().selectionListener.isShowing()))
      {
        getActiveWebView().hideSelectionMenus();
        handled = true;
      }
      else if ((this.annotationPanel != null) && (this.annotationPanel.isShowing()))
      {
        this.annotationPanel.dismiss();
        getActiveWebView().dragMode = false;
        handled = true;
      }
      else
      {
        getActiveWebView().pageTurnPending = false;
        sendPageMove(paramInt);
        handled = true;
      }
    }
    return handled;
  }
  /**
   * Argument 1 sends move_next when pageDirection is 2 or 3, and move_prev otherwise. Argument 2
   * sends the reverse. Any other value sends nothing. Each move goes to the active view's handler
   * as message 301, 20 ms later.
   */
  final void sendPageMove(int paramInt)
  {
    if (paramInt == 1)
    {
      if (this.readerSettings.pageDirection == 3)
      {
        Message localMessage1 = getActiveWebView().uiHandler.obtainMessage(301);
        localMessage1.obj = "move_next";
        localMessage1.arg2 = 0;
        getActiveWebView().uiHandler.sendMessageDelayed(localMessage1, 20L);
      }
      else if (this.readerSettings.pageDirection == 2)
      {
        Message localMessage2 = getActiveWebView().uiHandler.obtainMessage(301);
        localMessage2.obj = "move_next";
        localMessage2.arg2 = 0;
        getActiveWebView().uiHandler.sendMessageDelayed(localMessage2, 20L);
      }
      else
      {
        Message localMessage3 = getActiveWebView().uiHandler.obtainMessage(301);
        localMessage3.obj = "move_prev";
        localMessage3.arg2 = 0;
        getActiveWebView().uiHandler.sendMessageDelayed(localMessage3, 20L);
      }
    }
    else if (paramInt == 2)
    {
      if (this.readerSettings.pageDirection == 3)
      {
        Message localMessage4 = getActiveWebView().uiHandler.obtainMessage(301);
        localMessage4.obj = "move_prev";
        localMessage4.arg2 = 0;
        getActiveWebView().uiHandler.sendMessageDelayed(localMessage4, 20L);
      }
      else if (this.readerSettings.pageDirection == 2)
      {
        Message localMessage5 = getActiveWebView().uiHandler.obtainMessage(301);
        localMessage5.obj = "move_prev";
        localMessage5.arg2 = 0;
        getActiveWebView().uiHandler.sendMessageDelayed(localMessage5, 20L);
      }
      else
      {
        Message localMessage6 = getActiveWebView().uiHandler.obtainMessage(301);
        localMessage6.obj = "move_next";
        localMessage6.arg2 = 0;
        getActiveWebView().uiHandler.sendMessageDelayed(localMessage6, 20L);
      }
    }
  }
  /**
   * The broadcast is always sent. Results are pushed only while sync is enabled and a search
   * observer exists.
   */
  final void broadcastSpineSearchEnd(int paramInt)
  {
    Intent localIntent1 = new Intent();
    localIntent1.setAction("end_spine_text_search");
    localIntent1.putExtra("br_spine_index", paramInt);
    sendBroadcast(localIntent1);
    if ((!AppConfig2.syncEnabled) || (SyncRegistry.searchObserver == null)) {
      return;
    }
    addSearchResults(paramInt);
  }
  /**
   * Shows the view at activeWebViewIndex (0 left, 1 center, 2 right) and hides the other two. The
   * argument is not used, and any other index changes nothing.
   */
  private void showActiveWebView(int paramInt)
  {
    if (this.activeWebViewIndex == 0)
    {
      this.centerWebView.setShowingWebview(false);
      this.rightWebView.setShowingWebview(false);
      this.leftWebView.setShowingWebview(true);
      return;
    }
    if (this.activeWebViewIndex == 1)
    {
      this.leftWebView.setShowingWebview(false);
      this.rightWebView.setShowingWebview(false);
      this.centerWebView.setShowingWebview(true);
      return;
    }
    if (this.activeWebViewIndex == 2)
    {
      this.leftWebView.setShowingWebview(false);
      this.centerWebView.setShowingWebview(false);
      this.rightWebView.setShowingWebview(true);
    }
  }
  private int findPageIndexForSpine(int paramInt)
  {
    int i = getActiveWebView().pageList.size();
    int j = 0;
    while (j < i)
    {
      SpineItem localSpinePage = (SpineItem)getActiveWebView().pageList.get(j);
      // Each item covers the pages after its startPage, up to startPage plus pageCount. For
      // example, startPage 10 and pageCount 5 cover pages 11 to 15, and page 10 belongs to the
      // item before.
      if ((localSpinePage.startPage < paramInt) && (paramInt <= localSpinePage.startPage + localSpinePage.pageCount)) {
        return j;
      }
      j++;
    }
    // No item covers the given page.
    return -1;
  }
  /**
   * Pushes the cached results for the given spine to the search observer. Their indexes continue
   * from the results already held: with 3 held and 2 new, the new ones get 3 and 4.
   */
  private void addSearchResults(int paramInt)
  {
    if (SyncRegistry.searchObserver == null) {
      return;
    }
    ArrayList localArrayList = new ArrayList();
    new ReaderCacheDao(this.context).loadSearchTexts(this.readerSettings, localArrayList, paramInt);
    int i = localArrayList.size();
    if (i > 0)
    {
      int j = this.bookmarkList4.size();
      for (int k = 0; k < i; k++)
      {
        // At maxHighlights the search is stopped and the remaining results of this batch are
        // dropped.
        if (j >= this.maxHighlights)
        {
          this.searchWebView.stopSearch("");
          break;
        }
        this.bookmarkList4.add(localArrayList.get(k));
        LabelPair localLabelPair = new LabelPair();
        localLabelPair.index = j;
        localLabelPair.text = ((SearchResult)localArrayList.get(k)).text;
        localLabelPair.offset = ((SearchResult)localArrayList.get(k)).offset;
        localLabelPair.page = ((SearchResult)localArrayList.get(k)).page;
        SyncRegistry.searchObserver.onResult(localLabelPair);
        j++;
      }
    }
    localArrayList.clear();
  }
  /**
   * A non-negative first argument is a spine index. A negative one makes this open the link as a
   * resource or in a popup viewer.
   */
  private void navigateToLink(int paramInt1, String paramString1, String paramString2, String paramString3)
  {
    if (paramInt1 >= 0)
    {
      this.pageLabel.setText("");
      int j = getActiveWebView().getSpineIndex();
      int k = getActiveWebView().getSpinePage();
      this.anchorText = paramString3;
      this.readerSettings.spineIndex = paramInt1;
      this.readerSettings.spinePage = 1;
      this.loadStage = 3;
      resetSpineState();
      // Within the same spine the view flips in place, and any other spine is loaded again.
      // loadStage 3 tells the load which target to use.
      if (j == this.readerSettings.spineIndex) {
        getActiveWebView().flipToPage(1, k, this.anchorText, false, 0);
      } else {
        loadPageByState();
      }
    }
    else
    {
      if (FileUtil.isResourceFile(paramString1))
      {
        loadResource(paramString1, getActiveWebView().linkMode);
      } else {

        BookInfo localSpineItem = ReaderUtil.copySettings(getActiveWebView().getSpineSettings());
        FontLangType localObject = FontLangType.fromCode(getActiveWebView().getLanguageInHtml());
        // Unknown page languages fall back to EN. The font id is changed only when it does not
        // match the page language.
        if (localObject == FontLangType.UNKNOWN) {
          localObject = FontLangType.EN;
        }
        if (localObject != FontLangType.fromId(localSpineItem.fontId)) {
          localSpineItem.fontId = localObject.id;
        }
        Intent localIntent = new Intent(this.context, EPubViewerPopup.class);
        localIntent.putExtra("intent_now_settings", localSpineItem);
        localIntent.putExtra("intent_opf_dir", getActiveWebView().getSpineOpfDir());
        localIntent.putExtra("intent_src_file", paramString2);
        localIntent.putExtra("intent_url", paramString1);
        // Request code 300 identifies this popup when its result comes back.
        startActivityForResult(localIntent, 300);
        overridePendingTransition(0, 0);
      }
      exitFullScreenMode();
    }
  }
  /**
   * Stores the font settings and then applies the derived font id. For example, fontIndex 2 gives
   * font id 900003.
   */
  private void navigateToSpineSearch(int fontIndex, String arg1, String arg2, String arg3, String arg4, String arg5)
  {
    storeReaderSettings(true, fontIndex, arg1, arg2, arg3, arg4, arg5);
    // Font ids of the stored fonts are numbered from 900001 on
    this.readerSettings.fontId = (900000 + (fontIndex + 1));
    applySetting(SettingKey.FONT_FAMILY, this.readerSettings.fontId);
  }
  /**
   * loadStage is set before the thread starts, so the thread sees the new stage.
   */
  private void loadSpineAsync(int paramInt, boolean paramBoolean)
  {
    this.loadStage = paramInt;
    SpineLoaderThread localSpineLoaderThread = new SpineLoaderThread(this, paramBoolean);
    // A daemon thread does not keep the process alive on exit.
    localSpineLoaderThread.setDaemon(true);
    localSpineLoaderThread.start();
  }
  /**
   * Moves to the position carried in the intent. A missing spine extra means spine 0, and missing
   * offsets mean 0.
   */
  private void restoreFromIntent(Intent paramIntent)
  {
    exitFullScreenMode();
    int i = paramIntent.getIntExtra("intent_now_page", 0);
    // The label is updated only when both the page and the total are positive.
    if (i > 0)
    {
      int j = getActiveWebView().getBookTotalPage();
      if (j > 0) {
        this.pageLabel.setText(i + " / " + j);
      }
    }
    int k = getActiveWebView().getSpineIndex();
    this.readerSettings.spineIndex = paramIntent.getIntExtra("intent_now_spine_index", 0);
    this.currentBookmark = new AnnotationRecord();
    this.currentBookmark.anchorNodeId = paramIntent.getStringExtra("intent_anchornode_id");
    this.currentBookmark.anchorOffset = paramIntent.getIntExtra("intent_anchoroffset_value", 0);
    this.currentBookmark.focusNodeId = paramIntent.getStringExtra("intent_focusnode_id");
    this.currentBookmark.focusOffset = paramIntent.getIntExtra("intent_focusoffset_value", 0);
    this.currentBookmark.recordType = 2;
    this.loadStage = 6;
    resetSpineState();
    // Within the same spine the bookmark is applied in place. Otherwise loadStage 6 carries it
    // through a fresh load.
    if (k == this.readerSettings.spineIndex) {
      this.getActiveWebView().setCurrentPageInfo(this.currentBookmark);
    } else {
      loadPageByState();
    }
  }
  /**
   * Any pending hide is cancelled first, so repeated calls restart the 1.5 s delay. One runnable
   * is created once and then reused.
   */
  private void flashView(View paramView)
  {
    cancelPendingHide(paramView);
    if (this.hideRunnable == null) {
      this.hideRunnable = new HideViewRunnable(this);
    }
    this.isLoading = false;
    paramView.postDelayed(this.hideRunnable, 1500L);
  }
  // Parses the node's location path and moves to the position it points at
  private void handle(AnchorNode paramAnchorNode)
  {
    CfiParser parser = new CfiParser();
    // A failed parse, or a spine reference that resolves to no spine, leaves the position
    // unchanged.
    if ((parser.parse(paramAnchorNode.href)) && (!parser.failed))
    {
      if (parser.hasSpineReference)
      {
        int spineIndex = findSpineIndex(new ResourceResolver().resolve(parser.basePath, parser.itemId, this.readerSettings, this.context));
        if (spineIndex == -1) {
          return;
        }
        this.readerSettings.spineIndex = spineIndex;
        this.readerSettings.spinePage = 1;
        this.loadStage = 8;
      }
      // Node ids are joined with commas, and no comma follows a step marked as last.
      this.anchorIds = "";
      for (int i = 0; i < parser.steps.size(); i++)
      {
        this.anchorIds = this.anchorIds + ((PathStep)parser.steps.get(i)).nodeId;
        if (!((PathStep)parser.steps.get(i)).isLast) {
          this.anchorIds = this.anchorIds + ",";
        }
      }
      // A successful parse is expected to yield at least one step. The last step supplies the
      // offsets.
      int last = parser.steps.size() - 1;
      this.anchorOffsetA = ((PathStep)parser.steps.get(last)).startOffset;
      this.anchorOffsetB = ((PathStep)parser.steps.get(last)).endOffset;
      // The focus is "start:end" only when both ends are set. For example, 4 and 9 give "4:9".
      // When either is -1 the focus is empty.
      if ((((PathStep)parser.steps.get(last)).rangeStart != -1)
          && (((PathStep)parser.steps.get(last)).rangeEnd != -1)) {
        this.focusIds = ((PathStep)parser.steps.get(last)).rangeStart + ":" + ((PathStep)parser.steps.get(last)).rangeEnd;
      } else {
        this.focusIds = "";
      }
      if (getActiveWebView().getSpineIndex() == this.readerSettings.spineIndex) {
        getActiveWebView().moveToPosition(this.anchorIds, this.anchorOffsetA, this.anchorOffsetB, this.focusIds, 0);
      } else {
        loadPageByState();
      }
    }
  }
  /**
   * Only one annotation panel is shown at a time. A second call while it is showing does nothing.
   */
  private void startTextSelection(AnchorNode paramAnchorNode, String paramString1, String paramString2)
  {
    if ((this.annotationPanel != null) && (this.annotationPanel.isShowing())) {
      return;
    }
    this.selectionHelper.attach(this);
    this.annotationPanel = new FootnotePopup(this.context);
    this.annotationPanel.setHandler(this.selectionHelper);
    getActiveWebView().dragMode = true;
    exitFullScreenMode();
    getActiveWebView().setAnchorNodeSelected(paramAnchorNode);
    // Font changes are made on the value returned by copySettings, not on readerSettings itself.
    BookInfo baseSettings = ReaderUtil.copySettings(this.readerSettings);
    FontLangType type = FontLangType.fromCode(getActiveWebView().getLanguageInHtml());
    if (type == FontLangType.UNKNOWN) {
      type = FontLangType.EN;
    }
    if (type != FontLangType.fromId(baseSettings.fontId)) {
      baseSettings.fontId = type.id;
    }
    this.annotationPanel.show(getActiveWebView(), 0, paramAnchorNode, getActiveWebView().getScale(), baseSettings,
        getActiveWebView().getSpineOpfDir(), paramString1, paramString2, this.context);
  }
  /**
   * Returns to a history entry. The shown page number is spinePage plus distancePage, so 3 and 40
   * show as "43 / total".
   */
  private void restoreBookmark(NavPoint2 PageHistoryEntry)
  {
    int i = PageHistoryEntry.spinePage + PageHistoryEntry.distancePage;
    if (i > 0)
    {
      int j = getActiveWebView().getBookTotalPage();
      if (j > 0) {
        this.pageLabel.setText(i + " / " + j);
      }
    }
    int k = getActiveWebView().getSpineIndex();
    this.readerSettings.spineIndex = PageHistoryEntry.spineIndex;
    this.currentMemo = new AnnotationRecord();
    this.currentMemo.anchorNodeId = PageHistoryEntry.anchorNodeId;
    this.currentMemo.anchorOffset = PageHistoryEntry.anchorOffset;
    this.currentMemo.focusNodeId = PageHistoryEntry.focusNodeId;
    this.currentMemo.focusOffset = PageHistoryEntry.focusOffset;
    this.loadStage = 7;
    resetSpineState();
    // Within the same spine the position is applied with mode 7. Otherwise loadStage 7 carries it
    // through a fresh load.
    if (k == this.readerSettings.spineIndex) {
      getActiveWebView().setPageInfoAndMode(this.currentMemo, 7);
    } else {
      loadPageByState();
    }
  }
}
