package com.calrovio.epub.reader.epub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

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
import com.calrovio.epub.lib.state.ReaderGlobals;
import com.calrovio.epub.lib.state.SyncRegistry;
import com.calrovio.epub.lib.settings.SavedState;
import com.calrovio.epub.lib.types.PageMode;
import com.calrovio.epub.lib.types.TextAlign;
import com.calrovio.epub.lib.types.ThemeColor;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.config.ReaderFlags;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.custom.DelayedHandler;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.database.SpineDao;
import com.calrovio.epub.reader.media.MediaOverlayPlayer;
import com.calrovio.epub.reader.media.PlaybackState;
import com.calrovio.epub.reader.model.AnnotationRecord;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.MediaFragment;
import com.calrovio.epub.reader.model.PendingLoad;
import com.calrovio.epub.reader.util.DevBuildNotice;
import com.calrovio.epub.reader.util.DeviceUtils;
import java.util.ArrayList;

// Reader screen for reflowable books, shown one page at a time.
public class ReflowBookOnePage extends BaseReaderActivity implements View.OnClickListener,  PlaybackListener,  PageListener,  EventHandler,  MenuControl,  NavigationControl,  SeekListener,  PagerListener,  ProgressListener,  CloseListener,  ReaderSettingsAccess,  BookLoadListener,  BookHost,  ReaderView {

	public static ReflowBookOnePage instance = null;

	private FrameLayout menuLayout;
	boolean delayedHide;
	private boolean initialized = false;
	private boolean isFirstRun = true;
	boolean gestureEnabled = true;
	boolean doPaginate = true;
	boolean keepMenuOpen = false;
	private int bookRootPathType = 1;
	private BookInfo pageSettings = null;
	private String language = "";
	private PendingLoad navigator = null;
	LinearLayout adjustTopPanelMenu = null;
	ImageView ttsPlayImage = null;
	ImageView ttsPauseImage = null;
	private ImageView centerMenu = null;
	CheckBox autoturnSwitch = null;
	SearchWebView searchWebView = null;
	PageWebView pageWebView = null;
	EPubTtsWebView ttsWebView = null;
	ReflowWebView firstWebView = null;
	ReflowWebView secondWebView = null;
	ReflowWebView thirdWebView = null;
	private MediaOverlayMenu menuPopup = null;
	private int currentPageView = 2;
	private int chapterPosition = -1;
	private String chapterHref = "";
	private String chapterLink = "";
	private String matchText = "";
	private String pendingText = "";
	SpineDao bookStore = null;
	private int lastPageNumber = 0;
	private int lastPageCount = 0;
	private boolean isPendingLoad = false;
	private AnnotationRecord bookmarkOff = null;
	private AnnotationRecord centerPage = null;
	ArrayList bookmarkList = new ArrayList();
	ArrayList historyForward = new ArrayList();
	private int prevPageIndex = 0;
	private int fullScreenCount = 0;
	private int savedOffset = 0;
	AudioManager audioManager = null;
	private FootnotePopup overlayPanel = null;
	boolean showingActionBar = false;
	private int pagenationCaller = 0;
	private FrameLayout overlayView = null;
	private ArrayList highlightList = null;

	private LinearLayout bottomBar2 = null;
	private LinearLayout bottomBar3 = null;
	private LinearLayout bottomBar4 = null;
	private LinearLayout bottomBar = null;
	private LinearLayout bottomBarTablet = null;
	private boolean bookmarkMode = false;
	private boolean autoturnMode = false;
	public final DelayedHandler uiHandler = new ReflowBookMessageHandler(this);
	BroadcastReceiver pageReceiver = new ReflowBookBroadcastReceiver(this);

	private MediaOverlayPlayer mediaController = null;
	private boolean mediaActive = false;
	boolean hasHighlights = false;
	private boolean highlightEnabled = false;
	private PlaybackState playbackState = PlaybackState.STOPPED;
	private boolean forceIndex = false;
	private boolean useForcedIndex = false;
	private int forcedIndex = -1;
	private boolean skipForward = false;
	ArrayList bookmarks = new ArrayList();
	private Object handlerToken = new Object();
	@Override
	public void onClick(View view) {
		// Every click clears keepMenuOpen and the pending-load flag. Only search, the orientation
		// lock and the search previous and next buttons set keepMenuOpen back to true.
		keepMenuOpen = false;
		isPendingLoad = false;
    	if(view.getId() == R.id.top_menu_home) {
    		prepareWebViewPages();
        }
    	else if(view.getId() == R.id.top_menu_list) {
    		openToc(true);
        }
    	else if(view.getId() == R.id.top_menu_media_overlay) {
    		initAudioSession();
        }
        else if(view.getId() == R.id.top_menu_tts_start_or_stop){
        	// The selected state of the image records whether TTS is active, so the same button
        	// toggles between stop and play.
        	if(ttsPlayImage.isSelected()){
            	stopTts();
            }
            else {
            	playTtsPage();
            }
        }
        else if(view.getId() == R.id.top_menu_tts_pause_or_resume){
        	if(ttsPauseImage.isSelected()){
            	pauseTts();
            }
            else {
            	resumeTts();
            }
        }
        else if(view.getId() == R.id.top_menu_tts_panel) {
    		showPopupMenu();
        }
    	else if(view.getId() == R.id.top_menu_option) {
    		refreshPageSettings();
    	}
    	else if(view.getId() == R.id.top_menu_search) {
    		keepMenuOpen = true;
    		delayNavigation("");
    	}
    	else if(view.getId() == R.id.top_menu_book_mark_off) {
    		onBookmarkClick();
    	}
    	else if(view.getId() == R.id.top_menu_book_mark_on) {
    		onMemoClick();
    	}
    	else if(view.getId() == R.id.orientation_lock) {
    		keepMenuOpen = true;
    		setOrientationLock(autoturnSwitch.isChecked());
        }
    	else if(view.getId() == R.id.return_prev_page) {
    		keepMenuOpen = true;
    		showPreviousSearch();
        }
    	else if(view.getId() == R.id.return_next_page) {
    		keepMenuOpen = true;
    		showNextSearch();
        }
    	else if(view.getId() == R.id.video_full_screen) {
    		toggleLogo();
        }
    	else if(view.getId() == R.id.close_video_full_screen) {
    		hideOverlay();
        }
    	else if(view.getId() == R.id.display_page_number) {
    		onEmptyHook();
        }
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int newOrientation = DeviceUtils.getOrientationBySize(context);
		// Work happens only when the orientation really changes. Before the reader is ready, the
		// change is handed to a daemon thread so the thread cannot keep the process alive;
		// afterwards the page is reloaded at once.
		if(ReaderFlags.screenOrientation != newOrientation)  {
			ReaderFlags.screenOrientation = newOrientation;
			if(!isReady()) {
				DelayedMessageThread thread = new DelayedMessageThread(this, 2);
				thread.setDaemon(true);
				thread.start();
			}
			else {
				reloadPage();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    readIntentExtras();
	    // With page config 3 and orientation 2, only an empty screen in the book background color
	    // is shown and settings open. isFirstRun is cleared so that onResume never builds the
	    // reader for this instance.
	    if(PreferenceStore.getPageConfig(context) == 3 && DeviceUtils.getOrientationBySize(context) == 2) {
	    	isFirstRun = false;
	    	setContentView(R.layout.app_empty_layout);
	    	LinearLayout ll = (LinearLayout)findViewById(R.id.app_empty_ll);
	    	int bgColorValue = DeviceUtils.getThemeColor(context, PreferenceStore.getBookBackground(context));
	    	ll.setBackgroundColor(bgColorValue);
	    	openSettings(false);
	    }
	    else {
		    // A Japanese book under verticalLayout takes the vertical layout before the root path
		    // type is checked. Type 3 is vertical, type 2 is right-to-left, and any other type,
		    // including the default 1, is the standard layout.
		    if(AppConfig.verticalLayout && language.equals("ja")){
		    	setContentView(R.layout.epub_reflow_book_one_page_vertical);
		    }
		    else if(bookRootPathType == 3){
		    	setContentView(R.layout.epub_reflow_book_one_page_vertical);
		    }
		    else if(bookRootPathType == 2){
		    	setContentView(R.layout.epub_reflow_book_one_page_rtl);
		    }
		    else {
		    	setContentView(R.layout.epub_reflow_book_one_page);
		    }

			setUpViews();

			initReader();
			DevBuildNotice.showDevBuildDialog(jniCheckLibType(), getApplicationContext());
			// instance is assigned only in the reader branch, after initReader has run.
			instance = this;
			setupViews(getDisplayMode(), bottomBar2, null, bottomBar3, bottomBar4, bottomBar, bottomBarTablet, null);
			DeviceUtils.setImmersiveMode(getWindow(), true);
	    }
	}

	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    // The receiver may never have been registered, so a failed unregister is ignored to let
	    // the rest of the teardown run.
	    if(bookmarkMode && initialized) {
	    	try{
	    		unregisterReceiver(pageReceiver);
	    	}
	    	catch(Exception inner) {

	    	}

		    firstWebView.inputDisabled = true;
		    secondWebView.inputDisabled = true;
		    thirdWebView.inputDisabled = true;
		    firstWebView.stopMedia();
		    secondWebView.stopMedia();
		    thirdWebView.stopMedia();
		    firstWebView.clearContent("");
		    secondWebView.clearContent("");
		    thirdWebView.clearContent("");
		    firstWebView.clearHistory();
		    secondWebView.clearHistory();
		    thirdWebView.clearHistory();
		    firstWebView.clearCache(true);
		    secondWebView.clearCache(true);
		    thirdWebView.clearCache(true);
		    firstWebView.releaseMemory();
		    secondWebView.releaseMemory();
		    thirdWebView.releaseMemory();
		    firstWebView.cleanUp();
		    secondWebView.cleanUp();
		    thirdWebView.cleanUp();
		    ttsWebView.clearHistory();
		    pageWebView.clearHistory();
		    searchWebView.clearHistory();
		    ttsWebView.clearCache(true);
		    pageWebView.clearCache(true);
		    searchWebView.clearCache(true);
		    ttsWebView.cleanUp();
		    pageWebView.cleanUp();
		    searchWebView.cleanUp();
		    DeviceUtils.deleteFilesRecursively(context, null);
		    // Each WebView is detached from its parent before destroy() is called, and its field
		    // is then nulled, so no later call reaches a destroyed view.
		    RelativeLayout layout = (RelativeLayout)findViewById(R.id.webview_parent);
		    layout.removeView(firstWebView);
		    layout.removeView(secondWebView);
		    layout.removeView(thirdWebView);
		    layout.removeView(ttsWebView);
		    layout.removeView(pageWebView);
		    layout.removeView(searchWebView);
		    firstWebView.destroy();
		    secondWebView.destroy();
		    thirdWebView.destroy();
	        ttsWebView.destroy();
		    pageWebView.destroy();
		    searchWebView.destroy();
		    firstWebView = null;
		    secondWebView = null;
		    thirdWebView = null;
		    ttsWebView = null;
		    pageWebView = null;
		    searchWebView = null;
		    overlayView = null;

		    Runtime.getRuntime().gc();
	    }
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if(isInputLocked()) {
    		return super.onKeyDown(keyCode, event);
    	}

		if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == 93) {
	        if(handleVolumeKey(2)) {
	        	return true;
	        }
	        else {
    			return super.onKeyDown(keyCode, event);
    		}
		}
		else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == 92) {
			if(handleVolumeKey(1)) {
	        	return true;
	        }
	        else {
    			return super.onKeyDown(keyCode, event);
    		}
		}
		else if(keyCode == KeyEvent.KEYCODE_MENU) {
			// The menu key is swallowed while the menu is visible. Otherwise the first open popup
			// found is dismissed and drag mode is cleared, in the order checked here.
			if(menuLayout.getVisibility() == View.VISIBLE) {
				return true;
			}
			else if(menuPopup != null && menuPopup.isShowing()) {
				menuPopup.dismiss();
				getCurrentWebView().dragMode = false;
            	return true;
            }
			else if(highlightItems.isShowing()) {
				getCurrentWebView().dragMode = false;
				return true;
            }
			else if(getCurrentWebView().highlightMenu != null && getCurrentWebView().highlightMenu.isShowing()) {
				getCurrentWebView().sendPageMessage(1);
				getCurrentWebView().dragMode = false;
	            return true;
            }
			else if(getCurrentWebView().selectionListener != null && getCurrentWebView().selectionListener.isShowing()) {
				getCurrentWebView().dismissSelection();
				getCurrentWebView().dragMode = false;
	            return true;
            }
			else if(overlayPanel != null && overlayPanel.isShowing()) {
				overlayPanel.dismiss();
				getCurrentWebView().dragMode = false;
            	return true;
			}
			else {
				// When nothing is open, toolbars are hidden now and MenuKeyTask runs 70 ms later.
				// The key still passes to the superclass.
				showToolbars(false);
		        Handler handler = new Handler();
		        handler.postDelayed(new MenuKeyTask(ReflowBookOnePage.this), 70);
		        return super.onKeyDown(keyCode, event);
			}
        }
        else {
        	return super.onKeyDown(keyCode, event);
        }
    }

	@Override
	protected void onPause() {
	    super.onPause();
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    if(isFirstRun) {
	    	// initialized is set before posting, so later resumes only redraw the three page
	    	// views. The layout runnable runs 100 ms after the first resume.
	    	if(!initialized) {
	    		initialized = true;
	    		new Handler().postDelayed(new ReflowLayoutRunnable(ReflowBookOnePage.this), 100);
	    	}
	    	else {
	    		firstWebView.invalidate();
	    		secondWebView.invalidate();
	    		thirdWebView.invalidate();
	    	}
	    }
	}

	@Override
	public int getFixedPageCount() {
		// -1 means pagination is not fixed.
		if(AppConfig.fixedPagination) {
			return ReaderFlags.fixedPageCount;
		}
		else {
			return -1;
		}
	}

	@Override
	public int getPageCount() {
		return pageState.pageCount;
	}

	@Override
	void onPagination(int newpaginationMode) {
		pageWebView.set_pagenation_called_from(newpaginationMode);
		// An empty spine means the book has not been prepared yet. The caller is stored before
		// message 2 is queued so the handler can read it.
		if(bookStore.countSpineItems(pageState) == 0) {
			showEmptyState("");
			bookStore.prepareBook(pageState, context);
		}

		refreshHighlights();
		pagenationCaller = newpaginationMode;
		uiHandler.sendEmptyMessage(2);
	}

	@Override
	public void sendMoveMessage(int value) {
		// The move value travels in arg1 of message 1000.
		Message msg = uiHandler.obtainMessage(1000);
		msg.arg1 = value;
		uiHandler.sendMessage(msg);
	}

	@Override
	public int[] getPageMargins() {
		// A copy is returned, so callers cannot alter the shared margin array.
		return (int[])(AppConfig2.pageMargins.clone());
	}

	@Override
	public int getCurrentIndex() {
		return ReaderGlobals.currentIndex;
	}

	@Override
	void setVolumeLevel(int position) {
		// Volume is set only when highlights exist. Flag 0 changes the music stream volume without
		// showing the system volume UI.
		if(hasHighlights) {
	        if(audioManager == null) {
	        	audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	        }
	        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, position, 0);
		}
	}

	@Override
	public TextAlign getTextAlign() {
		TextAlign result = TextAlign.ORIGINAL;
		// Mode 1 is ORIGINAL, 3 is LEFT and 2 is JUSTIFY; any other value falls back to ORIGINAL.
		if(pageState.textAlignMode == 1) {
			result = TextAlign.ORIGINAL;
		}
		else if(pageState.textAlignMode == 3) {
			result = TextAlign.LEFT;
		}
		else if(pageState.textAlignMode == 2) {
			result = TextAlign.JUSTIFY;
		}

		return result;
	}

	public void playMediaDelayed(int delayMs) {
		skipForward = true;
		sendMessageToAllViews("");
		// A zero or negative delay sends the message immediately.
		if(delayMs > 0) {
			uiHandler.sendEmptyMessageDelayed(7, delayMs);
		}
		else {
			uiHandler.sendEmptyMessage(7);
		}
	}

	@Override
	public ThemeColor getThemeColor() {
		ThemeColor result = ThemeColor.SEPIA;
		// 1 is WHITE, 3 is SEPIA and 2 is BLACK; unknown values give SEPIA.
		int o = PreferenceStore.getBookBackground(context);
		if(o == 1) {
			result = ThemeColor.WHITE;
		}
		else if(o == 3) {
			result = ThemeColor.SEPIA;
		}
		else if(o == 2) {
			result = ThemeColor.BLACK;
		}

		return result;
	}

	public void pauseMediaDelayed(int delayMs) {
		skipForward = false;
		sendMessageToAllViews("");
		if(delayMs > 0) {
			uiHandler.sendEmptyMessageDelayed(8, delayMs);
		}
		else {
			uiHandler.sendEmptyMessage(8);
		}
	}

	@Override
	public PageMode getPageMode() {
		PageMode result = PageMode.SINGLE;
		// 2 is SINGLE, 3 is DUAL and 4 is SCROLL; unknown modes give SINGLE.
		int o = getDisplayMode();
		if(o == 2) {
			result = PageMode.SINGLE;
		}
		else if(o == 3) {
			result = PageMode.DUAL;
		}
		else if(o == 4) {
			result = PageMode.SCROLL;
		}

		return result;
	}

	@Override
	void playMediaPage(int visibility) {
		if(hasHighlights && mediaActive) {
        	if(isReady()) {
	        	// A page without pending highlights stops playback and queues message 8 one second
	        	// later instead of starting the player.
	        	if(getCurrentWebView().pendingHighlights.size() == 0) {
	        		mediaController.stop(false);
	        		uiHandler.sendEmptyMessageDelayed(8, 1000);
	        	}
	        	else {
	        		// The shown page continues the current fragment only when visibility is 1, no
	        		// skip is pending, the fragment spans more than zero positions, and the page
	        		// index lies inclusively inside it. With startPos 3 and endPos 5, pages 3, 4
	        		// and 5 continue, and page 6 restarts. This branch returns before skipForward
	        		// is reset, but it only runs when skipForward is already false.
	        		MediaFragment currentMediaFragment = mediaController.getCurrentItem();
					// keep playing the current fragment if it lies on the shown page
					if(visibility == 1 && !skipForward && currentMediaFragment != null && currentMediaFragment.endPos - currentMediaFragment.startPos > 0 &&
		        			currentMediaFragment.startPos <= getCurrentWebView().pageInfo.pageIndex && getCurrentWebView().pageInfo.pageIndex <= currentMediaFragment.endPos) {
		        		mediaController.setStartPosition(getCurrentWebView().pageInfo.spineIndex, getCurrentWebView().pageInfo.pageIndex);
		        		return;
		        	}
		        	else {

		        		mediaController.stop(false);

		        		// 0: no fragment given, 1: fragment found in the chapter, 2: forced fragment index
		        		int focusTag = 0;
		        		int focusedSegmentIndex = -1;

		        		// look for the fragment that belongs to the current chapter
		        		if(forceIndex) {
		        			forceIndex = false;
		        			for(int i = 0;i<highlightList.size();i++) {
		        				if(((MediaFragment)highlightList.get(i)).spineIndex == pageState.spineIndex &&
		        						(((MediaFragment)highlightList.get(i)).chapterHref.equals(chapterLink) ||
		        						((MediaFragment)highlightList.get(i)).chapterHref.equals(""))
		        				) {
		        					focusedSegmentIndex = ((MediaFragment)highlightList.get(i)).segmentIndex;
		        					focusTag = 1;
		        					break;

		        				}
		        			}
		        		}

		        		// A forced index overrides any fragment found above and switches the tag
		        		// to 2. Unlike forceIndex, useForcedIndex is not cleared here.
		        		if(useForcedIndex) {
		        			focusedSegmentIndex = forcedIndex;
		        			focusTag = 2;
		        		}

		        		// The player is rebuilt on every restart rather than reused, so start
		        		// position, items and page-break skipping must be set again before play().
		        		mediaController = null;
		        		mediaController = new MediaOverlayPlayer(context, getDisplayMode());
						mediaController.setStartPosition(getCurrentWebView().pageInfo.spineIndex, getCurrentWebView().pageInfo.pageIndex);
						mediaController.setItems(getCurrentWebView().pendingHighlights);
						mediaController.setSkipPageBreaks(highlightEnabled);
						playbackState = mediaController.play(getCurrentWebView().pageInfo.pageIndex, skipForward, focusedSegmentIndex, focusTag);
				        if(menuPopup != null && menuPopup.isShowing()) {
				        	menuPopup.updateForState(playbackState);

				        }
				        if(AppConfig2.syncEnabled && SyncRegistry.documentSyncer != null) {
					        handle(playbackState);
					    }

						getCurrentWebView().uiHandler.sendEmptyMessage(99996);
	        		}
	        	}
	        	// skipForward is set by playMediaDelayed and pauseMediaDelayed and lasts for one
	        	// page; it is cleared after each ready pass.
	        	skipForward = false;
        	}
        }

	}

	@Override
	public FrameLayout getReflowBody() {
		return (FrameLayout)findViewById(R.id.reflow_body);
	}

	@Override
	void restartMediaAt(int focusedSegmentIndex) {
		// stop and clear any fragments
		mediaController.stop(false);
		mediaController = null;

		// recreate the player and load the page state
		mediaController = new MediaOverlayPlayer(context, getDisplayMode());
		mediaController.setStartPosition(getCurrentWebView().pageInfo.spineIndex, getCurrentWebView().pageInfo.pageIndex);
		mediaController.setItems(getCurrentWebView().pendingHighlights);
		mediaController.setSkipPageBreaks(highlightEnabled);


		// start playback
		playbackState = mediaController.play(getCurrentWebView().pageInfo.pageIndex, skipForward, focusedSegmentIndex, 2);

		// if menu is visible, update menu options
        if(menuPopup != null && menuPopup.isShowing()) {
        	menuPopup.updateForState(playbackState);
        }
        if(AppConfig2.syncEnabled && SyncRegistry.documentSyncer != null) {
	        handle(playbackState);
	    }

	}

	@Override
	public SavedState getSavedState() {
		SavedState result = new SavedState();
		Intent intent = this.getIntent();
		// Missing extras give 0 for the counts and null for the href and saved state.
		result.position = intent.getIntExtra("intent_extra_data_for_library_int1", 0);
		result.pageCount = intent.getIntExtra("intent_extra_data_for_library_int2", 0);
		result.lastHref = intent.getStringExtra("intent_extra_data_for_library_String1");
		result.superState = intent.getParcelableExtra("intent_extra_data_for_library_Parcelable1");
		return result;
	}

	@Override
	public void goHome() {
		prepareWebViewPages();
	}

	@Override
	void releaseHandlers() {
		// Only callbacks and messages tagged with handlerToken are removed here; entries queued
		// without that token stay queued.
		uiHandler.removeCallbacksAndMessages(handlerToken);
		super.releaseHandlers();
	}

}
