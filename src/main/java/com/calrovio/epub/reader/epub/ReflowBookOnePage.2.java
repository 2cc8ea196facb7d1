package com.calrovio.epub.reader.epub;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.calrovio.epub.lib.state.ReaderSession;
import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.lib.state.SyncRegistry;
import com.calrovio.epub.lib.types.ResourceLoader;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.config.ReaderFlags;
import com.calrovio.epub.reader.custom.DelayedHandler;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.database.SpineDao;
import com.calrovio.epub.reader.font.FontLangType;
import com.calrovio.epub.reader.media.MediaOverlayPlayer;
import com.calrovio.epub.reader.media.MediaServer;
import com.calrovio.epub.reader.media.PlaybackState;
import com.calrovio.epub.reader.model.AnchorNode;
import com.calrovio.epub.reader.model.AnnotationRecord;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.PathStep;
import com.calrovio.epub.reader.model.PendingLoad;
import com.calrovio.epub.reader.model.SearchHit;
import com.calrovio.epub.reader.model.SpineItem;
import com.calrovio.epub.reader.opf.ResourceResolver;
import com.calrovio.epub.reader.util.Alerts;
import com.calrovio.epub.reader.util.AnnotationCodec;
import com.calrovio.epub.reader.util.CfiParser;
import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.reader.util.InternalEPubDataProvider;
import com.calrovio.epub.reader.util.ReaderUtil;
import com.calrovio.epub.reader.widget.TtsControlPanel;
import java.util.ArrayList;
import java.util.List;

public class ReflowBookOnePage extends BaseReaderActivity implements View.OnClickListener, PlaybackListener, PageListener, EventHandler, MenuControl, NavigationControl, SeekListener, PagerListener, ProgressListener, CloseListener, ReaderSettingsAccess, BookLoadListener, BookHost, ReaderView {

	static public View shareUrlView = null;

	private boolean isFirstRun = true;

	boolean autoPaginate = true;
	boolean keyEnabled = true;
	int loadMode;
	boolean stateFlag;

	private PendingLoad navigator = null;

	int statusBarHeight = 0;
	int lastHighlightIndex = 0;

	LinearLayout adjustTopPanelMenu = null;
	LinearLayout bodyLayout = null;
	private TextView displayPageNumber = null;

	TextView leftLabel = null;
	TextView nextPageText = null;
	private ImageView bookmarkButton = null;
	private ImageView closeVideoFullScreenButton;

	private LinearLayout bottomBar = null;

	LinearLayout brightnessControlContainer = null;

	private LinearLayout toolbarLayout = null;
	CheckBox autoTurnCheckBox = null;
	private TextView chapterTitleView = null;
	TextView bookTitleView = null;

	private FrameLayout menuLayout;

	SearchWebView searchWebView = null;
	PageWebView pageWebView = null;
	EPubTtsWebView ttsWebView = null;
	ReflowWebView leftWebView = null;
	ReflowWebView centerWebView = null;
	ReflowWebView pageViewThree = null;
	private ReflowWebView frontView = null;

	private MediaOverlayMenu menuPopup = null;

	private ArrayList tocEntries = new ArrayList();
	/**
	 * Starts on the third reflow view.
	 */
	private int activeWebViewIndex = 2;
	private int lastSpineFlag = -1;
	private String bookId = "";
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
	ArrayList bookmarkList = new ArrayList();
	ArrayList historyForward = new ArrayList();
	private int prevPageIndex = 0;
	private int fullScreenCount = 0;
	private int pageNumberIndex = 0;
	AudioManager audioManager = null;
	private ArrayList listenerList = new ArrayList();

	private FootnotePopup overlayPanel = null;

	private int pageMode = 1;
	boolean isLoadingPage = false;
	boolean exitReady = false;
	boolean imageLoaded = false;
	boolean isBookmarkShown = false;
	boolean isOverlayShown = false;
    boolean fixedLayout = false;
    int loadedSpineCount = 0;

	private LinearLayout immersiveBottomMargin = null;
	private LinearLayout extraBottomLayout = null;

    String lastQuery = "";
    private boolean bookmarkMode = false;

	CallbackForwarder ttsListener = new CallbackForwarder();
	ReaderControlAdapter volumeListener = new ReaderControlAdapter();

	private boolean menuVisible = false;

	public final DelayedHandler uiHandler = new ReflowBookMessageHandler(this);

	BroadcastReceiver pageReceiver = new ReflowBookBroadcastReceiver(this);

	private MediaOverlayPlayer mediaController = null;
	private boolean mediaActive = false;

	boolean hasHighlights = false;

	private boolean highlightEnabled = false;
	private PlaybackState playbackState = PlaybackState.STOPPED;

	private String searchWord = "";
	private int highlightStart = -1;
	private int highlightEnd = -1;
    private String highlightRange = "";
    ArrayList bookmarks = new ArrayList();
	TtsControlPanel ttsControlPanel = null;

	private void storeReaderSettings(boolean p1, int p2, String p3, String p4, String p5, String p6, String p7)
	{
		AppConfig.keepReader = p1;
		ReaderFlags.lastPage = p2;
		ReaderFlags.lastHref = p3;
		ReaderFlags.lastCfi = p4;
		ReaderFlags.lastTitle = p5;
		ReaderFlags.lastSpinePath = p6;
		ReaderFlags.lastSource = p7;
	}

	/**
	 * The first flag stops paging, search and keys. The second, when false, clears the stored
	 * continue-book id. The third allows host callbacks. RESULT_OK is set before finish on every
	 * path.
	 */
	private void closeReader(boolean mediaActive02, boolean hasHighlights02, boolean searchEnabled02) {
		if (AppConfig.mediaServerEnabled) {
			MediaServer.getInstance().setVerbose(true);
		}
		
		// The overlay player is stopped and released only while the hasHighlights and mediaActive
		// fields are both true.
		if (hasHighlights && this.mediaActive && mediaController != null) {
			mediaController.stop(false);
			mediaController = null;
		}

		if (mediaActive02) {
			pageWebView.active = false;
			autoPaginate = false;
			searchWebView.searchEnabled = false;
			keyEnabled = false;
			highlightItems.hide();
			if (hasHighlights02 == false) {
				PreferenceStore.setContinueBookId(context, "");
			}
			prepareClose();
		}
		setResult(Activity.RESULT_OK, new Intent());
		if (AppConfig2.callbackEnabled && searchEnabled02) {
			// A note record for the current spine and saved CFI is sent only in night mode with a
			// sync target registered.
			if (ReaderState.isNightMode && SyncRegistry.syncTarget != null) {
				BookInfo g1 = bookStore.prepareBookInfo(bookId);
				String s1 = AnnotationCodec.formatAnnotationRecord(AnnotationCodec.noteKind, getCurrentWebView().pageSettings.spineIndex, g1.cfiPath, g1.cfiOffset, g1.cfiAnchor, g1.cfiLength, g1.annotationText);
				SyncRegistry.syncTarget.send(s1);
			}
			// The shared data provider is closed only for callback-based sources.
			if (AppConfig2.sourceType == ResourceLoader.EPUB_CALLBACK || AppConfig2.sourceType == ResourceLoader.FILE_CALLBACK) {
				InternalEPubDataProvider.getInstance().close();
			}
			if (SyncRegistry.settingSyncer != null) {
				SyncRegistry.settingSyncer.flush();
			}
		}
		bookmarkMode = true;
		finish();
	}

	/**
	 * An empty match list gives false.
	 */
	private boolean canHandleIntent(Context p1, Intent p2)
	{
		PackageManager pm = p1.getPackageManager();
		List list = pm.queryIntentActivities(p2, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	/**
	 * p1 must be a ViewGroup. Only direct children are checked, and by identity.
	 */
	private boolean hasChildView(View p1, View p2)
	{
		boolean flag = false;
		for (int i = 0; i < ((ViewGroup)p1).getChildCount(); i++)
		{
			if (((ViewGroup)p1).getChildAt(i) == p2)
			{
				flag = true;
				break;
			}
		}
		return flag;
	}

	/**
	 * The overlay is always hidden. The reader closes only when the screen is reported off.
	 */
	private void handleBack()
	{
		hideOverlay();
		if (!DeviceUtils.isScreenOn(context)) {
			closeReader(true, true, true);
		}
	}

	/**
	 * Only indices 0 to 2 map to a view, and any other value returns null. Most callers
	 * dereference the result directly, so activeWebViewIndex must stay in that range.
	 */
	final ReflowWebView getCurrentWebView() {
		if (activeWebViewIndex == 0)
			return leftWebView;
		else if (activeWebViewIndex == 1)
			return centerWebView;
		else if (activeWebViewIndex == 2)
			return pageViewThree;

		return null;
	}

	/**
	 * With no page load and no spine change pending, the views are hidden and the reader closes at
	 * once. Otherwise the close is left to pageWebView, which reports back through uiHandler.
	 */
	final void prepareWebViewPages() {
		if (pageWebView.loadPending == false && getCurrentWebView().pendingSpineChange == false) {
			leftWebView.sendHideMessage();
			centerWebView.sendHideMessage();
			pageViewThree.sendHideMessage();

			closeReader(true, false, true);
		} else {
			// imageLoaded keeps the deferred close from being registered twice.
			if (imageLoaded == false) {
				pageWebView.closeRequested = true;
				pageWebView.callbackHandler = uiHandler;

				if (getCurrentWebView().pendingSpineChange) {
					getCurrentWebView().sendHideMessage();
					getCurrentWebView().sendShowMessage();
				}

				exitReady = false;

				imageLoaded = true;
				isBookmarkShown = false;
				isOverlayShown = false;

			}
		}
	}

	private void initAudioSession() {
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		volumeListener.setTarget(ReflowBookOnePage.this);
		menuPopup = new MediaOverlayMenu(1, context, maxVolume, curVolume, highlightEnabled, playbackState);
		menuPopup.setController(volumeListener);

		getCurrentWebView().dragMode = true;
		getCurrentWebView().scheduleRefresh();

		// work on copies of the spine settings
		bookInfo = ReaderUtil.cloneBookInfo(getCurrentWebView().getSpineSettings());
		savedBookInfo = ReaderUtil.cloneBookInfo(getCurrentWebView().getSpineSettings());

		int width = DeviceUtils.getNavigationBarWidth(this, context);

		menuPopup.showAt(bodyLayout, bookInfo, width);
	}

	private void playTtsPage() {

		hideToolbar();

		// The clone keeps the TTS view from sharing bookInfo. The last argument is one less than
		// loadedSpineCount, so 5 gives 4 and 0 gives -1.
		BookInfo p = ReaderUtil.cloneBookInfo(bookInfo);
		ReflowWebView currentWebView = getCurrentWebView();
		int index1 = currentWebView.getSpineIndex();
		SpineItem spine = (SpineItem) currentWebView.pageList.get(index1);
		ttsWebView.setContent(p, spine, loadedSpineCount - 1);
	}

	final void requestTtsPause() {

		pauseTts();

	}

	final void requestTtsResume() {

		resumeTts();

	}

	final void requestTtsStop() {

		stopTts();

	}

	private void onBookmarkClick() {
		// Runs unless both hasHighlights and mediaActive are set. It also needs host callbacks
		// enabled or a hidden bottom bar. The button is left unclickable here.
		if ((!hasHighlights || !mediaActive) && (AppConfig2.callbackEnabled || bottomBar.getVisibility() != View.VISIBLE)) {
			// Bookmarks are refused with a toast while reflowFlag is set.
			if (getCurrentWebView().reflowFlag) {
				Alerts.showToast(context, R.string.msg_highlight_memo_bookmark_can_use_after_mathml_optimization);
				return;
			}
			bookmarkButton.setClickable(false);
			getCurrentWebView().makeBookmarkRange(1, ReflowWebView.LAYOUT_SINGLE);
		}
	}

	private void onMemoClick() {
		if (bottomBar.getVisibility() == View.VISIBLE) {
			if (getCurrentWebView().reflowFlag) {
				Alerts.showToast(context, R.string.msg_highlight_memo_bookmark_can_use_after_mathml_optimization);
				return;
			}
			hideDictPanel(true);
			getCurrentWebView().flushPendingHighlights();
		}
	}

	/**
	 * bookmarkList is the back stack and historyForward the forward stack. The hit to show is read
	 * before the top is popped. With a single entry it is shown but never popped.
	 */
	private void showPreviousSearch() {
		int size = bookmarkList.size();
		if (size == 0)
			return;

		SearchHit pt = (SearchHit) bookmarkList.get(prevPageIndex);

		if (size == 1) {
			showSearchHit(pt);
			return;
		}

		else if (size > 1) {
			// Pushing the popped top onto the forward stack would duplicate its last entry if both
			// point to the same location. In that case a clone replaces that entry instead.
			if (historyForward.size() > 0) {
				if (!ReaderUtil.isSameReaderLocation((SearchHit) historyForward.get(historyForward.size() - 1),
						(SearchHit) bookmarkList.get(size - 1))) {
					historyForward.add(bookmarkList.get(size - 1));
				} else {
					historyForward.set(historyForward.size() - 1,
							ReaderUtil.cloneReaderLocation((SearchHit) bookmarkList.get(size - 1)));
				}
			} else {
				historyForward.add(bookmarkList.get(size - 1));
			}
			bookmarkList.remove(size - 1);
			showSearchHit(pt);
		}
	}

	/**
	 * Moves the forward stack's top back onto the back stack. An empty forward stack does nothing.
	 */
	private void showNextSearch() {
		int size = historyForward.size();
		if (size == 0)
			return;
		SearchHit pt = (SearchHit) historyForward.get(fullScreenCount);
		bookmarkList.add(historyForward.get(size - 1));
		historyForward.remove(size - 1);
		showSearchHit(pt);
	}

	private void toggleLogo() {
		if (closeVideoFullScreenButton.getVisibility() == View.VISIBLE) {
			closeVideoFullScreenButton.setVisibility(View.INVISIBLE);
		} else {
			closeVideoFullScreenButton.setVisibility(View.VISIBLE);
		}
	}

	private void hideOverlay() {
		if (menuLayout != null && menuLayout.getVisibility() == View.VISIBLE) {
			hideMemoPanel();
		}
	}

	private void onEmptyHook() {
	}

	/**
	 * pageNumberIndex is set again after setPageState, so it ends at 1 whatever that call does.
	 */
	private void resetPageIndex() {
		pageNumberIndex = 1;
		setPageState(0);
		pageNumberIndex = 1;
	}

	/**
	 * Search history is cleared only when the settings differ from the copy saved when the popup
	 * opened.
	 */
	final void clearSearchResults() {
		if (!ReaderUtil.isSameBookInfo(savedBookInfo, bookInfo)) {
			leftLabel.setVisibility(View.INVISIBLE);
			nextPageText.setVisibility(View.INVISIBLE);
			bookmarkList.clear();
			historyForward.clear();
		}
	}

	final void markAllPagesDirty() {
		leftWebView.pageOptions.needsRelayout = "Y";
		centerWebView.pageOptions.needsRelayout = "Y";
		pageViewThree.pageOptions.needsRelayout = "Y";
		resetPageIndex();
	}

	/**
	 * In host night mode the viewer listener is told, and local bars are left alone. Otherwise
	 * nothing is hidden while the TTS panel, the media menu or the highlight popup is showing.
	 * Full screen is still applied when menus were already hidden.
	 */
	final void hideMenus() {
		if (AppConfig2.callbackEnabled && ReaderState.isNightMode && SyncRegistry.viewerListener != null && menuVisible) {
			setSystemBarsShown(false);
			DeviceUtils.setFullScreen(getWindow(), true);
			SyncRegistry.viewerListener.onMenuVisibilityChanged(false);
			if (ReaderSession.getInstance().options.sideMenuEnabled) {
				setExtraMenuShown(false);
			}
			menuVisible = false;
		} else if ((ttsControlPanel == null || !ttsControlPanel.isShowing()) && (menuPopup == null || !menuPopup.isShowing()) && !highlightItems.isShowing()) {
			if (menuVisible) {
				setSystemBarsShown(false);
				setHeaderShown(false);
				hideToolbar();
				if (bottomBar.getVisibility() == View.VISIBLE) {
					setFooterShown(false);
				} else {
					setFooterShown(true);
				}
				bodyLayout.setVisibility(View.GONE);
				if (brightnessControlContainer.getVisibility() == View.VISIBLE) {
					brightnessControlContainer.setVisibility(View.GONE);
				}
				if (autoTurnCheckBox.getVisibility() == View.VISIBLE) {
					autoTurnCheckBox.setVisibility(View.INVISIBLE);
				}
				setExtraMenuShown(false);
				menuVisible = false;
			}
			DeviceUtils.setFullScreen(getWindow(), true);
		}
	}

	private void updateTitleBar() {
		chapterTitleView.setText(lastQuery);
		// Shows the page within the spine over its total, for example "3/12".
		bookTitleView.setText(getCurrentWebView().getSpinePage() + "/" + getCurrentWebView().getSpineTotalPage());
	}

	private void toggleMenus() {
		if (!menuVisible) {
			showMenus(true);
		} else {
			hideMenus();
		}
	}

	private void showToolbar() {
		// Animates only when the toolbar goes from GONE, so repeated calls do not restart the
		// animation.
		if (toolbarLayout.getVisibility() == View.GONE) {
			Animation animation = AnimationUtils.loadAnimation(context, R.anim.pump_top);
			toolbarLayout.startAnimation(animation);
			toolbarLayout.setVisibility(View.VISIBLE);
		}
	}

	private void hideToolbar() {
		if (toolbarLayout.getVisibility() == View.VISIBLE) {
			toolbarLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * shareUrlView is one static view, and Android throws if a view is added while it still has a
	 * parent. It must be removed, as the two methods below do, before it is shown again.
	 */
	private void showMemoPanel() {
		menuLayout.setVisibility(View.VISIBLE);
		closeVideoFullScreenButton.setVisibility(View.INVISIBLE);
		menuLayout.addView(shareUrlView);
	}

	private void hideMemoPanel() {
		menuLayout.removeView(shareUrlView);
		menuLayout.setVisibility(View.GONE);
		getCurrentWebView().restoreAfterOverlay();
	}

	/**
	 * Unlike hideMemoPanel, this does not restore the current web view, and it ignores any failure
	 * from removeView.
	 */
	private void removeMemoPanel() {
		if (menuLayout.getVisibility() == View.VISIBLE) {
			try {
				menuLayout.removeView(shareUrlView);
			} catch (Exception e) {
			}
			menuLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Screen off means back handling. With nothing pending, a relayout happens at once. Otherwise
	 * the views are hidden and the close is deferred, and isOverlayShown keeps that from being
	 * repeated.
	 */
	final void requestRelayout() {
		if (!DeviceUtils.isScreenOn(context)) {
			handleBack();
		} else if (pageWebView.loadPending == false && getCurrentWebView().pendingSpineChange == false) {
			prepareRelayout();
			relayoutPages();
		} else if (isOverlayShown == false) {
			leftWebView.setVisible(false);
			centerWebView.setVisible(false);
			pageViewThree.setVisible(false);
			pageWebView.closeRequested = true;
			pageWebView.callbackHandler = uiHandler;
			if (getCurrentWebView().pendingSpineChange) {
				getCurrentWebView().sendHideMessage();
				getCurrentWebView().sendShowMessage();
			}
			exitReady = false;
			imageLoaded = false;
			isBookmarkShown = false;
			isOverlayShown = true;
		}
	}

	final void relayoutPages() {
		// One view-mode and orientation pair switches layout mode. Every other case resets all
		// three views to fill the parent before new settings are applied.
		if (PreferenceStore.getViewMode(context) == 3 && DeviceUtils.getOrientation(context) == 2) {
			changeLayoutMode(true);
		} else {
			setStatusMessage("");
			clearPageViews();
			RelativeLayout.LayoutParams leftParams = (RelativeLayout.LayoutParams) leftWebView.getLayoutParams();
			RelativeLayout.LayoutParams centerParams = (RelativeLayout.LayoutParams) centerWebView.getLayoutParams();
			RelativeLayout.LayoutParams rightParams = (RelativeLayout.LayoutParams) pageViewThree.getLayoutParams();
			leftParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			centerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			rightParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			leftParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
			centerParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
			rightParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
			leftWebView.setLayoutParams(leftParams);
			centerWebView.setLayoutParams(centerParams);
			pageViewThree.setLayoutParams(rightParams);
			applyOrientationSettings();
			clearSearchResults();
		}
	}

	/**
	 * The orientation is stored in both bookInfo and lastSpineFlag. A row is inserted only when
	 * none exists, which keeps the store free of duplicates.
	 */
	private void applyOrientationSettings() {
		int orientation = DeviceUtils.getOrientation(context);
		bookInfo.orientation = orientation;
		lastSpineFlag = orientation;
		if (bookStore.countBookInfo(bookInfo) == 0) {
			bookStore.insertBookInfo(bookInfo, context);
		}
		refreshSpineSettings();
		// Settings go only to views that have loaded a URL, but the current view is always
		// reloaded.
		boolean leftLoaded = leftWebView.loadedUrl.length() > 0;
		boolean centerLoaded = centerWebView.loadedUrl.length() > 0;
		boolean rightLoaded = pageViewThree.loadedUrl.length() > 0;
		if (leftLoaded) {
			leftWebView.applySettings(bookInfo, false);
		}
		if (centerLoaded) {
			centerWebView.applySettings(bookInfo, false);
		}
		if (rightLoaded) {
			pageViewThree.applySettings(bookInfo, false);
		}
		getCurrentWebView().reload(1);
	}

	/**
	 * Callers must supply four semicolon-separated parts, with numeric second and fourth parts.
	 * For example "/4/2;10;a;5" gives offset 10 and length 5.
	 */
	private void applySavedPosition() {
		if (!getCurrentWebView().savedPosition.equals("")) {
			// stored as "path;offset;anchor;length"
			String[] parts = getCurrentWebView().savedPosition.split(";");
			bookInfo.cfiPath = parts[0];
			bookInfo.cfiOffset = Integer.parseInt(parts[1]);
			bookInfo.cfiAnchor = parts[2];
			bookInfo.cfiLength = Integer.parseInt(parts[3]);
		}
	}

	/**
	 * Leaves everything unchanged when the CFI fails to parse or is a span. Otherwise pathNodes
	 * must be non-empty, because the last step supplies the highlight offsets.
	 */
	private void handle(AnchorNode cfi) {
		CfiParser state3 = new CfiParser();
		if (state3.parse(cfi.cfi) == false) {
			return;
		}

		if(state3.hasSpan){
			return;
		}

		// With a root path, the spine is resolved from the file path. An unknown path returns
		// before any field changes. A known one moves bookInfo to that spine with loadMode 8.
		if (state3.hasRootPath) {
			ResourceResolver resolver = new ResourceResolver();
			String spinePath = resolver.resolveUri(state3.filePath, state3.rootNodes, bookInfo, context);
			int spineIndex = findPageIndex(spinePath);
			if (spineIndex == -1) {
				return;
			}
			bookInfo.spineIndex = spineIndex;
			bookInfo.anchorPosition = 1;
			loadMode = 8;
		}

		searchWord = "";
		// Step texts are joined, with a comma after each non-final step. Steps "4" then final "2"
		// give "4,2".
		for (int k = 0; k < state3.pathNodes.size(); k++) {
			searchWord = searchWord + ((PathStep) (state3.pathNodes.get(k))).stepText;
			if (((PathStep) (state3.pathNodes.get(k))).isFinal == false) {
				searchWord = searchWord + ",";
			}
		}
		int lastIndex = state3.pathNodes.size() - 1;
		highlightStart = ((PathStep) (state3.pathNodes.get(lastIndex))).offsetStart;
		highlightEnd = ((PathStep) (state3.pathNodes.get(lastIndex))).offsetEnd;

		// The range is "start:end" only when both indices are set, so 3 and 9 give "3:9". If
		// either is -1 the range is empty.
		if(((PathStep) (state3.pathNodes.get(lastIndex))).rangeStartIndex != -1 && ((PathStep) (state3.pathNodes.get(lastIndex))).rangeEndIndex != -1)
        {
            highlightRange = ((PathStep) (state3.pathNodes.get(lastIndex))).rangeStartIndex + ":" + ((PathStep) (state3.pathNodes.get(lastIndex))).rangeEndIndex;
        }
        else
        {
            highlightRange = "";
        }

		// On the same spine the position is handed to the current view. Otherwise all pages are
		// rendered again.
		if (getCurrentWebView().getSpineIndex() == bookInfo.spineIndex) {
			getCurrentWebView().storeCfiPosition(searchWord, highlightStart, highlightEnd, highlightRange, 0);
		} else {
			renderPages();
		}
	}

	/**
	 * Ignored while the footnote popup is showing. Only the clone's language id is changed, to the
	 * detected language's minId. An unknown language counts as EN.
	 */
	private void startTtsAtAnchor(AnchorNode anchorNode, String layoutElement, String layoutStyle) {
		if (overlayPanel == null || !overlayPanel.isShowing()) {
			ttsListener.setListener(this);
			overlayPanel = new FootnotePopup(context);
			overlayPanel.setDismissListener(ttsListener);

			getCurrentWebView().dragMode = true;

			hideMenus();
			getCurrentWebView().setAnchorNodeSelected(anchorNode);

			BookInfo copy = ReaderUtil.cloneBookInfo(bookInfo);
			FontLangType langType = FontLangType.fromCode(getCurrentWebView().getLanguageInHtml());

			if (langType == FontLangType.UNKNOWN)
				langType = FontLangType.EN;
			if (langType != FontLangType.fromId(copy.languageId))
				copy.languageId = langType.minId;
			overlayPanel.show(getCurrentWebView(), 0, anchorNode, this.getCurrentWebView().getScale(), copy, getCurrentWebView().getSpineOpfDir(), layoutElement, layoutStyle, context);
		}
	}

	private void showSearchHit(SearchHit searchItem) {
		// The page shown is matchStart plus matchLength, so 3 and 2 give "5 / 40". It is shown
		// only when both that sum and the page count are positive.
		int i = searchItem.matchStart + searchItem.matchLength;
		if (i > 0) {
			int pageCount = getCurrentWebView().getBookTotalPage();
			if (pageCount > 0) {
				displayPageNumber.setText(i + " / " + pageCount);
			}
		}
		// The spine is read before bookInfo is moved, and the comparison below decides between an
		// in-place jump and a re-render.
		int spineIndex = getCurrentWebView().getSpineIndex();
		bookInfo.spineIndex = searchItem.id;
		bookmarkOn = new AnnotationRecord();
		bookmarkOn.title = searchItem.title;
		bookmarkOn.level = searchItem.level;
		bookmarkOn.href = searchItem.href;
		bookmarkOn.index = searchItem.index;

		loadMode = 7;
		resetPageIndex();
		if (spineIndex == bookInfo.spineIndex) {
			getCurrentWebView().setPageInfoAndMode(bookmarkOn, 7);
		} else {
			renderPages();
		}
	}

	/**
	 * Nothing is preloaded when there are no spines, for a single one-page spine, or from spine 0.
	 * An empty front view gets a fresh clone. Otherwise it is reloaded only when it is not already
	 * on the previous spine.
	 */
	private void preloadPreviousSpine(BookInfo info) {
		int spineSize = getCurrentWebView().getSpineSize();
		int spineTotalPage = getCurrentWebView().getSpineTotalPage();
		if (spineSize != 0 && (spineSize != 1 || spineTotalPage != 1)) {
			if (frontView.pageList.size() == 0) {
				BookInfo copy = ReaderUtil.cloneBookInfo(info);
				if (info.spineIndex != 0) {
					copy.spineIndex = info.spineIndex - 1;
					copy.anchorPosition = -121028;
					frontView.loadBookInfo(copy, 1);
				}
			} else {
				int index = info.spineIndex;
				int previousIndex = index - 1;
				int spineIndex = frontView.getSpineIndex();
				if (index != 0 && spineIndex != previousIndex) {
					frontView.loadDirection = 1;
					frontView.pageSettings.spineIndex = previousIndex;
					frontView.pageSettings.anchorPosition = -121028;
					frontView.loadSpineAt(frontView.pageSettings.spineIndex);
				}
			}
		}
	}

	/**
	 * Does nothing without a media listener. The volume is read again on every call.
	 */
	private void notifyPlaybackState(PlaybackState state) {
		if (SyncRegistry.mediaListener != null) {
			int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			if (state == PlaybackState.PLAYING) {
				SyncRegistry.mediaListener.onMediaStateChanged(true, false, true, true, true, streamVolume);
			} else if (state == PlaybackState.PAUSED) {
				SyncRegistry.mediaListener.onMediaStateChanged(false, true, true, false, false, streamVolume);
			} else if (state == PlaybackState.STOPPED) {
				SyncRegistry.mediaListener.onMediaStateChanged(false, true, false, false, false, streamVolume);
			}
		}
	}
}
