package com.calrovio.epub.reader.epub;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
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
import com.calrovio.epub.lib.settings.SavedState;
import com.calrovio.epub.lib.types.PageMode;
import com.calrovio.epub.lib.types.TextAlign;
import com.calrovio.epub.lib.types.ThemeColor;
import com.calrovio.epub.lib.state.ReaderGlobals;
import com.calrovio.epub.lib.state.ReaderState2;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.config.ReaderFlags;
import com.calrovio.epub.reader.custom.DelayedHandler;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.database.SpineDao;
import com.calrovio.epub.reader.font.FontLangType;
import com.calrovio.epub.reader.model.AnchorNode;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.PendingLoad;
import com.calrovio.epub.reader.util.DevBuildNotice;
import com.calrovio.epub.reader.util.DisplayUtil;
import com.calrovio.epub.reader.util.ReaderUtil;
import com.calrovio.epub.reader.widget.TtsControlPanel;

import java.io.File;
import java.util.ArrayList;

public class ReflowBookTwoPage extends BaseReaderActivity implements View.OnClickListener, PlaybackListener, PageListener, EventHandler, MenuControl, NavigationControl, SeekListener, PagerListener, ProgressListener, CloseListener, ReaderSettingsAccess, BookLoadListener, BookHost, ReaderView {
	
	public static ReflowBookTwoPage currentInstance = null; //현재 액티비티

	int loadMode;
	private FrameLayout overlayLayout;
	boolean isLoaded;
	
	private boolean autoScroll = false;
	private boolean enabled = true;
	
	boolean 	allowPageTurn = true;
	boolean 	allowMenu 		  = true;		
	boolean		hasPendingUpdate = false;
	
	private int epubFormat = 1;
	private BookInfo settings = null;
	private String language = "";

	private PendingLoad currentSpineState = null;
	
	LinearLayout bottomBar3		= null;
	private TextView pageNumberRight = null;

	ImageView ttsStartStopIcon = null;
	ImageView ttsPauseResumeIcon = null;
	ImageView statusIcon = null;
	CheckBox orientationLockCheck = null;

	SearchWebView searchView = null;
	PageWebView pageView = null;
	EPubTtsWebView ttsWebView = null;
	
	//좌측
	ReflowWebView firstPageView = null;
	ReflowWebView leftSecondaryWebView = null;
	ReflowWebView leftTertiaryWebView = null;
	// 우측
	ReflowWebView fourthPageView = null;
	ReflowWebView fifthPageView = null;
	ReflowWebView reflowWebViewRight2 = null;
	
	private ReflowWebView leftWebView = null;
	private ReflowWebView rightWebView = null;
	
	private ReflowWebView currentView = null;
	
	private LinearLayout pageContainer = null;

	
	private int	currentPage2				= 0;

	private ArrayList markerList = new ArrayList();

	private int defaultFontSize = 12;
	private int defaultLineSpacing = 22;
	
	private int activeViewIndex = -1;
	
	private int lastState = -1;
	private int lastIndex = -1;

	private String bookId = "";
	private String authorName = "";
	private String authorEmail = "";
	private String bookmarkTitle = "";
	private String bookmarkDate = "";
	private String anchorCache = "";
	
	SpineDao bookAccess = null;
	
	private int currentPage = 0;
	
	private boolean isBookmarking 	= false;
	
	ArrayList backStack = new ArrayList();
	
	private int bookmarkCount = 0;
	
	private FootnotePopup referencePopupHandler = null;
	
	
	private int columnCount = 1;
	private int pageCursor = 0;
	int pageNumber = 0;
	private boolean hasSelection = false;

	private LinearLayout immersiveBottomMargin = null;
	private LinearLayout immersiveRightMargin = null;
	private LinearLayout immersiveRightMargin2 = null;
	private LinearLayout immersiveRightMargin3 = null;
	private LinearLayout immersiveRightMargin4 = null;
	
    private boolean  finishing = false;
    
	public final DelayedHandler uiHandler = new BookMessageHandler(this);
	
	BroadcastReceiver receiver = new BookBroadcastReceiver(this); 	//브로드 캐스트 리시버 
	
    ArrayList pageList = new ArrayList();
    
    private Object handlerLock = new Object();

	TtsControlPanel popupMenu = null;

    @Override
	public void onClose() {
		// Only the side whose view matches ReaderState2.webView gets the message; if neither
		// matches, nothing is sent.
		if(ReaderState2.webView == getCurrentLeftView()) {
			getCurrentLeftView().sendPageMessage(1);
			
		}else if (ReaderState2.webView == getCurrentRightView()){
			getCurrentRightView().sendPageMessage(1);
		}
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
			readIntentExtras();
			
			int page_config = PreferenceStore.getPageConfig(context);
			// In this mode only an empty layout tinted with the book background is shown before
			// control passes to launchReaderActivity. initViews never runs, and enabled = false
			// stops onResume from touching the web views.
			if( page_config == 2){
				enabled = false;
				setContentView(R.layout.app_empty_layout);
				LinearLayout app_empty_ll = (LinearLayout) findViewById(R.id.app_empty_ll);
				int backColor = PreferenceStore.getBookBackground(context);
				int color = DisplayUtil.getBackgroundColor(context, backColor);
				app_empty_ll.setBackgroundColor(color);
				
				launchReaderActivity(false);
				
			}else{
				// Japanese books use the vertical layout when vertical text is enabled
				if (AppConfig.verticalTextEnabled && language.equals("ja")) {
					setContentView(R.layout.epub_reflow_book_two_page_vertical);
				} else {
					// Format 3 gives the vertical layout, format 2 the rtl one, and anything else
					// the default. The Japanese vertical check above wins over the format.
					setContentView(epubFormat == 3? 
							R.layout.epub_reflow_book_two_page_vertical: (epubFormat == 2?
									R.layout.epub_reflow_book_two_page_rtl:
									R.layout.epub_reflow_book_two_page));
				}
				
				initViews();
				

				setupReader();
				
				DevBuildNotice.showDevBuildDialog(jniCheckLibType(), getApplicationContext());

				// Published only after setupReader, and only on the two-page branch.
				currentInstance = this;
				
				int spinePageResolveExtraAreaCount = getCurlPageCount();
				setupLayouts(spinePageResolveExtraAreaCount, immersiveBottomMargin, null, immersiveRightMargin, immersiveRightMargin2, immersiveRightMargin3, immersiveRightMargin4, null);
				
				DisplayUtil.setImmersiveMode(getWindow(), true);
			}

    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	// Teardown runs only when both flags are set; autoScroll becomes true on the first resume,
    	// so an activity destroyed before any resume, or one without finishing set, skips all of
    	// this. The receiver is unregistered first and any exception is swallowed, since
    	// unregisterReceiver throws for a receiver that is not registered.
    	if (finishing && autoScroll) {
    		try {
    			unregisterReceiver(receiver);
    		} catch(Exception e) {
    		}
    		// Each of the six reflow views is marked released, silenced, blanked, stripped of
    		// history and cache, and cleaned up before it is detached; this order is kept for
    		// every view.
    		firstPageView.released = true;
    		leftSecondaryWebView.released = true;
    		leftTertiaryWebView.released = true;
    		fourthPageView.released = true;
    		fifthPageView.released = true;
    		reflowWebViewRight2.released = true;
    		firstPageView.stopMedia();
    		leftSecondaryWebView.stopMedia();
    		leftTertiaryWebView.stopMedia();
    		fourthPageView.stopMedia();
    		fifthPageView.stopMedia();
    		reflowWebViewRight2.stopMedia();
    		firstPageView.loadContent("");
    		leftSecondaryWebView.loadContent("");
    		leftTertiaryWebView.loadContent("");
    		fourthPageView.loadContent("");
    		fifthPageView.loadContent("");
    		reflowWebViewRight2.loadContent("");
    		firstPageView.clearHistory();
    		leftSecondaryWebView.clearHistory();
    		leftTertiaryWebView.clearHistory();
    		fourthPageView.clearHistory();
    		fifthPageView.clearHistory();
    		reflowWebViewRight2.clearHistory();
    		firstPageView.clearCache(true);
    		leftSecondaryWebView.clearCache(true);
    		leftTertiaryWebView.clearCache(true);
    		fourthPageView.clearCache(true);
    		fifthPageView.clearCache(true);
    		reflowWebViewRight2.clearCache(true);
    		firstPageView.releaseMemory();
    		leftSecondaryWebView.releaseMemory();
    		leftTertiaryWebView.releaseMemory();
    		fourthPageView.releaseMemory();
    		fifthPageView.releaseMemory();
    		reflowWebViewRight2.releaseMemory();
    		firstPageView.cleanUp();
    		leftSecondaryWebView.cleanUp();
    		leftTertiaryWebView.cleanUp();
    		fourthPageView.cleanUp();
    		fifthPageView.cleanUp();
    		reflowWebViewRight2.cleanUp();
    		ttsWebView.clearHistory();
    		pageView.clearHistory();
    		searchView.clearHistory();
    		ttsWebView.clearCache(true);
    		pageView.clearCache(true);
    		searchView.clearCache(true);
    		ttsWebView.cleanUp();
    		pageView.cleanUp();
    		searchView.cleanUp();
    		DisplayUtil.releaseContext(context, null);
    		RelativeLayout webparentleft = (RelativeLayout) findViewById(R.id.webview_parent_left);
    		RelativeLayout webparentright = (RelativeLayout) findViewById(R.id.webview_parent_right);
    		// Views are removed from their parents before destroy(), because a WebView still
    		// attached to the hierarchy should not be destroyed. The tts, page and search views
    		// live under the left parent.
    		webparentleft.removeView(firstPageView);
    		webparentleft.removeView(leftSecondaryWebView);
    		webparentleft.removeView(leftTertiaryWebView);
    		webparentleft.removeView(ttsWebView);
    		webparentleft.removeView(pageView);
    		webparentleft.removeView(searchView);
    		webparentright.removeView(fourthPageView);
    		webparentright.removeView(fifthPageView);
    		webparentright.removeView(reflowWebViewRight2);
    		firstPageView.destroy();
    		leftSecondaryWebView.destroy();
    		leftTertiaryWebView.destroy();
    		ttsWebView.destroy();
    		pageView.destroy();
    		searchView.destroy();
    		fourthPageView.destroy();
    		fifthPageView.destroy();
    		reflowWebViewRight2.destroy();
    		firstPageView = null;
    		leftSecondaryWebView = null;
    		leftTertiaryWebView = null;
    		ttsWebView = null;
    		pageView = null;
    		searchView = null;
    		fourthPageView = null;
    		fifthPageView = null;
    		reflowWebViewRight2 = null;
    		// Fields are nulled so the destroyed views can be collected before the explicit gc
    		// request.
    		Runtime.getRuntime().gc();
    	}
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// While a pinch is active, keys go straight to the framework.
    	if (isPinchActive()) {
    		return super.onKeyDown(keyCode, event);
    	}
    	switch (keyCode) {
    	case KeyEvent.KEYCODE_VOLUME_DOWN:
    	case KeyEvent.KEYCODE_PAGE_DOWN:
    		// When handleBackPressed returns false, the key falls through to super, so the volume
    		// still changes.
    		if (handleBackPressed(2)) { return true; }
    		break;
    	case KeyEvent.KEYCODE_VOLUME_UP:
    	case KeyEvent.KEYCODE_PAGE_UP:
    		if (handleBackPressed(1)) { return true; }
    		break;
    	case KeyEvent.KEYCODE_MENU:
    		if (overlayLayout.getVisibility() == View.VISIBLE) { return true; }
    		if (highlightItems.hasOpenItems()) {
    			getCurrentLeftView().dragMode = false;
    			getCurrentRightView().dragMode = false;
    			return true;
    		} 
    		// Every open menu on both pages is closed before the key counts as handled
    		boolean closed = false;
    		// isBusy() forces the close path even when no popup is showing. The four checks have
    		// no else, so both pages can be closed by one press.
    		if (getCurrentLeftView().isBusy() ||
    				(getCurrentLeftView().highlightHandler2 != null && getCurrentLeftView().highlightHandler2.isShowing() == true)) {
    			getCurrentLeftView().sendPageMessage(1);
    			getCurrentLeftView().dragMode = false;
    			closed = true;
    		}
    		if (getCurrentRightView().isBusy() ||
    				(getCurrentRightView().highlightHandler2 != null && getCurrentRightView().highlightHandler2.isShowing() == true)) {
    			getCurrentRightView().sendPageMessage(1);
    			getCurrentRightView().dragMode = false;
    			closed = true;
    		}
    		if (getCurrentLeftView().isBusy() ||
    				(getCurrentLeftView().selectionListener != null && getCurrentLeftView().selectionListener.isShowing() == true)) {
    			getCurrentLeftView().hideSelection();
    			getCurrentLeftView().dragMode = false;
    			closed = true;
    		}
    		if (getCurrentRightView().isBusy() ||
    				(getCurrentRightView().selectionListener != null && getCurrentRightView().selectionListener.isShowing() == true)) {
    			getCurrentRightView().hideSelection();
    			getCurrentRightView().dragMode = false;
    			closed = true;
    		}
    		if (closed) { return true; }
    		if (referencePopupHandler != null && referencePopupHandler.isShowing() == true) {
    			referencePopupHandler.dismiss();
    			getCurrentLeftView().dragMode = false;
    			getCurrentRightView().dragMode = false;
    			return true;
    		}
    		// Controls are hidden first, and MenuKeyRunnable runs 70 ms later. The key still
    		// reaches super afterwards.
    		showControls(false);
    		Handler mHandler = new Handler();
    		mHandler.postDelayed(new MenuKeyRunnable(this), 70);
    		break;
    	}
    	return super.onKeyDown(keyCode, event);
    }
    
    @Override
 	protected void onPause() {
 		super.onPause();
 	}
 	
 	@Override
 	protected void onResume() {
 		super.onResume();
 		// Disabled activities do nothing here. The first resume posts the delayed setup after 100
 		// ms, and later resumes only invalidate the six reflow views.
 		if(enabled)
 		{
 			if (!autoScroll) {
 				autoScroll = true;
 				Handler handler=new Handler();
 				handler.postDelayed(new DelayedSetupRunnable(this), 100);
 			}
 			else
 			{
 				firstPageView.invalidate();
 				leftSecondaryWebView.invalidate();
 				leftTertiaryWebView.invalidate();
 				fourthPageView.invalidate();
 				fifthPageView.invalidate();
 				reflowWebViewRight2.invalidate();
 			}
 		}
 	}
    
    @Override
	void startPagination(int cursor)
	{
    	// The book is prepared only when no spine items are counted. pageCursor is stored before
    	// message 2 is queued.
    	pageView.set_pagenation_called_from(cursor);
		if (bookAccess.countSpineItems(readerState) == 0) {
			applyFilter("");
			bookAccess.prepareBook(readerState, context);
		}
		scheduleLoad();
		pageCursor = cursor;
		uiHandler.sendEmptyMessage(2);
	}

	
	@Override
	void setSpeechPitch(int param)
	{
		// Posted with handlerLock as its token so that releaseTts can drop pending runs.
		uiHandler.postDelayedWithToken(new NextSpineRunnable(this, param), handlerLock, 30);
	}
	
	@Override
	public void sendWebViewMessage(int pageAmount) {
		Message message = uiHandler.obtainMessage(1000);
		// arg1 carries the page amount to the handler for message 1000.
		message.arg1 = pageAmount;
		uiHandler.sendMessage(message);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
			case 1010:
				if (resultCode == RESULT_OK) {
					int newMode = data.getIntExtra("intent_memo_popup_result", 0);
					// Index 10 is the default when the extra is absent and goes to webViewFor
					// unchanged.
					int webViewIndex = data.getIntExtra("intent_my_webview_index", 10);
					switch (newMode) {
						case 1:
							// This local shadows the currentView field, so the field is not
							// changed by any memo action.
							ReflowWebView currentView = webViewFor(webViewIndex);
							currentView.deleteMemo();
							break;
						case 2:
							currentView = webViewFor(webViewIndex);
							currentView.beginTextSelection(data.getStringExtra("intent_new_memo_text"));
							break;
						case 3:
							currentView = webViewFor(webViewIndex);
							currentView.setHighlightNote(data.getStringExtra("intent_pen_pk"), data.getStringExtra("intent_new_memo_text"), true);
							break;
						case 4:
							currentView = webViewFor(webViewIndex);
							currentView.removeAnnotation(data.getStringExtra("intent_pen_pk"), true);
							break;
					}
				}
				break;
			
			case 300:
				if (resultCode == RESULT_OK) {
					String anchorUrl = data.getStringExtra("intent_popup_url");
					int webViewIndex = data.getIntExtra("intent_my_webview_index", 10);
					AnchorNode anchor = new AnchorNode();
					anchor.href = anchorUrl;
					openAnchorPopup(anchor, webViewIndex);
				}
				break;
				
			case 100:
				// In portrait a TOC selection is only stored as a PendingLoad; restoreReadingMode
				// and navigation are skipped here.
				if (resultCode == RESULT_OK && data.getBooleanExtra("intent_toc_list_click", false)
						&& DisplayUtil.getOrientation(context) == Configuration.ORIENTATION_PORTRAIT) {
					currentSpineState = new PendingLoad(data, PreferenceStore.getTocLastButtonClick(context));
					break;
				}

				restoreReadingMode();

				if (resultCode == RESULT_OK) {

					int oldSpineIndex = getCurrentLeftView().getSpineIndex();
					int oldSpinePage = getCurrentLeftView().getSpinePage();
					boolean isTocListClick = data.getBooleanExtra("intent_toc_list_click", false); 

					if(data.getIntExtra("intent_deleted_pen_all_count", 0) > 0)
					{
						refreshPageViews();
					}
					
					if (isTocListClick == true){
						
						updatePageNumbers(data.getIntExtra("intent_now_page", 0));
						switch(PreferenceStore.getTocLastButtonClick(context)) {
						
						case 1:
							// A spine index of -1 opens the target in EPubViewerPopup instead of
							// navigating, and its result comes back under request code 300. The
							// link is resolved against the folder of the current content file,
							// e.g. opf dir "/b/OEBPS" with "text/ch1.xhtml" gives base
							// "/b/OEBPS/text/".
							if(data.getIntExtra("intent_now_spine_index", 0) == -1)
							{
								String raw_url = data.getStringExtra("intent_src");
								String testUrl = getCurrentLeftView().getSpineOpfDir() + "/" + getCurrentLeftView().getSpineSettings().spineFile;
								String resolvedPath = ReaderUtil.resolveRelativePath(raw_url, new File(testUrl).getParent() + "/");
								File targetFile = new File(resolvedPath);
			        			
			        			String cur_url = Uri.fromFile(new File(resolvedPath)).toString();
			        			// The fragment is cut only after cur_url is built, so intent_url
			        			// keeps the resolved path while intent_src_file gets the bare
			        			// file, e.g. "notes.xhtml#n1" becomes "notes.xhtml".
			        			int hashIdx = raw_url.indexOf('#');
			        			
			        			if(hashIdx != -1){
			        				raw_url = raw_url.substring(0, hashIdx);
			        			}
			        			
								BookInfo currentSettings = ReaderUtil.cloneBookInfo(getCurrentLeftView().getSpineSettings());
			        			FontLangType type = FontLangType.fromCode(getCurrentLeftView().getLanguageInHtml());
			        			// An unknown page language falls back to EN, and languageId is
			        			// replaced with that type's minId only when the two differ.
			        			if (type == FontLangType.UNKNOWN) {
			        				type = FontLangType.EN;
			        			}
			        			if (type != FontLangType.fromId(currentSettings.fontType)) {		
			        				currentSettings.fontType = type.minId;
			        			}
								Intent intent = new Intent(context, EPubViewerPopup.class);
								intent.putExtra("intent_now_settings", currentSettings);
			                    intent.putExtra("intent_opf_dir", targetFile.getParent()); 
			        			intent.putExtra("intent_src_file", raw_url); 
			        			intent.putExtra("intent_url", cur_url);
			        			startActivityForResult(intent, 300);
			        			
			        			// Passing 0, 0 turns off the activity transition animation.
			        			this.overridePendingTransition(0, 0);
			        			break;
							}

							bookmarkTitle = data.getStringExtra("intent_now_fragment_id");
							readerState.spineIndex  =  data.getIntExtra("intent_now_spine_index", 0);
							readerState.pageNumber = 1;
							
							loadMode = 3; 			
							resetNavigationState();
							
							// 동일 목차 이면
							if (oldSpinePage != -1 && oldSpineIndex == readerState.spineIndex) {
								hideReflowViews();	
								currentPage2 = 0;
								getCurrentLeftView().flipToPage(1, oldSpinePage, bookmarkTitle, false, 0);
								break;
							}
							currentPage2 = 0;
							renderPages();
							break;

						case 3:
							readerState.spineIndex  =  data.getIntExtra("intent_now_spine_index", 0);
							bookmarkDate = data.getStringExtra("intent_now_book_mark_date");
							loadMode = 4; 			
							resetNavigationState();
							
							// 동일 목차 이면
							if (oldSpinePage != -1 && oldSpineIndex == readerState.spineIndex) {
								hideReflowViews();	
								currentPage2 = 0;
								getCurrentLeftView().selectHighlight(bookmarkDate);
								break;
							}
							currentPage2 = 0;
							renderPages();
							break;

						case 5:
							readerState.spineIndex  =  data.getIntExtra("intent_now_spine_index", 0);
							anchorCache = data.getStringExtra("intent_now_pen_date");
							loadMode = 5; 			
							resetNavigationState();
							
							// 동일 목차 이면
							if (oldSpinePage != -1 && oldSpineIndex == readerState.spineIndex) {
								hideReflowViews();	
								currentPage2 = 0;
								getCurrentLeftView().selectPenMark(anchorCache);
								break;
							}
							currentPage2 = 0;
							renderPages();
							break;

						case 6:
						case 7:
							{
								int currentSpinePage = getCurrentLeftView().getSpinePage();
								bookmarkTitle = data.getStringExtra("intent_now_fragment_id");
								readerState.spineIndex  =  data.getIntExtra("intent_now_spine_index", 0);
								readerState.pageNumber = data.getIntExtra("intent_now_page", 1);
								loadMode = 1;
								resetNavigationState();
								
								// 동일 목차 이면
								if (oldSpineIndex == readerState.spineIndex) {
									hideReflowViews();
									currentPage2 = 0;
									getCurrentLeftView().flipToPage(readerState.pageNumber, currentSpinePage, bookmarkTitle, false, 0);
									break;
								}
								currentPage2 = 0;
								renderPages();
								break;
							}

						default:
							break;
						}
						// This also runs after the popup branch, because that branch's break only
						// leaves the inner switch.
						DisplayUtil.setImmersiveMode(getWindow(), true);
					}
				}
				break;

			case 200:
				if (resultCode == RESULT_OK) {
					restoreFromIntent(data);
				}
				break;

			default:
				break;
		}

	}   
	
	@Override
	public void onBackPressed() {
		// Only the first open item is closed per press, in this order; the book closes only when
		// nothing is open. This differs from the menu key, which can close both sides at once.
		if (overlayLayout.getVisibility() == View.VISIBLE) {
			closePopupOverlay();
		} else if (popupMenu != null && popupMenu.isShowing()) {
			popupMenu.dismiss();
			getCurrentLeftView().dragMode = false;
			getCurrentRightView().dragMode = false;
		} else if (highlightItems.hasOpenItems()) {
			getCurrentLeftView().dragMode = false;
			getCurrentRightView().dragMode = false;
		} else if (getCurrentLeftView().highlightHandler2 != null && getCurrentLeftView().highlightHandler2.isShowing()) {
			getCurrentLeftView().sendPageMessage(1);
			getCurrentLeftView().dragMode = false;
		} else if (getCurrentRightView().highlightHandler2 != null && getCurrentRightView().highlightHandler2.isShowing()) {
			getCurrentRightView().sendPageMessage(1);
			getCurrentRightView().dragMode = false;
		} else if (getCurrentLeftView().selectionListener != null && getCurrentLeftView().selectionListener.isShowing()) {
			getCurrentLeftView().hideSelection();
			getCurrentLeftView().dragMode = false;
		} else if (getCurrentRightView().selectionListener != null && getCurrentRightView().selectionListener.isShowing()) {
			getCurrentRightView().hideSelection();
			getCurrentRightView().dragMode = false;
		} else if (referencePopupHandler != null && referencePopupHandler.isShowing()) {
			referencePopupHandler.dismiss();
			getCurrentLeftView().dragMode = false;
			getCurrentRightView().dragMode = false;
		} else {
			closeBook(true, false, true);
		}
	}
	
    @Override
    public void onClick(View v) {
		// Reset on every click; search, orientation lock and undo/redo set hasPendingUpdate again.
		hasPendingUpdate = false;
		isBookmarking = false;
    	
		int id = v.getId();
        if (id == R.id.top_menu_home) {
            refreshView();
        } else if (id == R.id.top_menu_list) {
            openTocList(true);
        } else if (id == R.id.top_menu_media_overlay) {
            showDoublePageMediaNotice();
        } else if (id == R.id.top_menu_tts_start_or_stop) {
            if(ttsStartStopIcon.isSelected())
            {
            	stopReadAloud();
            }
            else
            {
            	readAloudFromCurrentPage();
            }
        } else if (id == R.id.top_menu_tts_pause_or_resume) {
            if(ttsPauseResumeIcon.isSelected())
            {
            	resumeReadAloud();
            }
            else
            {
            	pauseReadAloud();
            }
        } else if (id == R.id.top_menu_tts_panel) {
            startTextSelection();
        } else if (id == R.id.top_menu_option) {
            repaginate();
        } else if (id == R.id.top_menu_search) {
            hasPendingUpdate = true;
            scheduleTextSearch("");
        } else if (id == R.id.top_menu_book_mark_off) {		//책갈피 추가
            performHighlightAction(getCurrentLeftView().currentSpineIndex);
        } else if (id == R.id.top_menu_book_mark_on) {
            toggleMemoMenu();
        } else if (id == R.id.orientation_lock) {
            hasPendingUpdate = true;
            setOrientationLock(orientationLockCheck.isChecked());
        } else if (id == R.id.two_page_center_area) {
            toggleMenus();
        } else if (id == R.id.return_prev_page) {
            hasPendingUpdate = true;
            undoNavigation();
        } else if (id == R.id.return_next_page) {
            hasPendingUpdate = true;
            redoNavigation();
        } else if (id == R.id.video_full_screen) {
            toggleStatusIcon();
        } else if (id == R.id.close_video_full_screen) {
            dismissOverlay();
        }
    }  
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A device that cannot show two pages reloads the book. Otherwise popups are cancelled,
		// and in portrait the search is also cleared.
		if (!DisplayUtil.supportsTwoPages(context)) {
			reloadBook();
		} else {
			cancelPopups();
			if (DisplayUtil.getOrientation(context) == Configuration.ORIENTATION_PORTRAIT) {
				clearSearchAndRefresh(true);
			}			
		}
	}
 	
    @Override
    public int getFontIndex() {
    	// -1 when the flag is disabled.
    	return AppConfig.flagEnabled? ReaderFlags.flagValue : -1;
    }

    @Override
    public int getPageMargin() {
    	return readerState.pageMargin;
    }

    @Override
    public int[] getFontSizes() {
        // A clone, so callers cannot alter the shared array.
        return AppConfig2.fontSizes.clone();
    }

    @Override
    public int getLineSpacing() {
        return ReaderGlobals.mIndex;
    }

    @Override
    public TextAlign getTextAlign() {
        // textAlign 1 maps to ORIGINAL, 3 to LEFT, 2 to JUSTIFY; any other value gives ORIGINAL.
        TextAlign nowState = TextAlign.ORIGINAL;
    	if (readerState.textAlign == 1) {
    		nowState = TextAlign.ORIGINAL;
    	} else if (readerState.textAlign == 3) {
    		nowState = TextAlign.LEFT;
    	} else if (readerState.textAlign == 2) {
    		nowState = TextAlign.JUSTIFY;
    	}
        return nowState;
    }

    @Override
    public ThemeColor getTheme() {
    	// Background 1 maps to WHITE, 2 to BLACK, 3 to SEPIA; any other value gives SEPIA.
    	ThemeColor nowState = ThemeColor.SEPIA;
    	int currentNowState = PreferenceStore.getBookBackground(context);
    	if (currentNowState == 1) {
    		nowState = ThemeColor.WHITE;
    	} else if (currentNowState == 3) {
    		nowState = ThemeColor.SEPIA;
    	} else if (currentNowState == 2) {
    		nowState = ThemeColor.BLACK;
    	}
        return nowState;
    }

    @Override
    public PageMode getPageMode() {
    	// Curl page count 2 maps to SINGLE, 3 to DUAL, 4 to SCROLL; any other value gives SINGLE.
    	PageMode nowState = PageMode.SINGLE;
    	int currentNowState = getCurlPageCount();
    	if (currentNowState == 2) {
    		nowState = PageMode.SINGLE;
    	} else if (currentNowState == 3) {
    		nowState = PageMode.DUAL;
    	} else if (currentNowState == 4) {
    		nowState = PageMode.SCROLL;
    	}
        return nowState;
    }
    
    @Override
    void onScrollChanged(int position) {
    	
    }
    
    @Override
    void onLayoutChanged(int type) {
    	
    }
    
    @Override
    public FrameLayout getRootView2() {
        return (FrameLayout) findViewById(R.id.reflow_body);
    }
    
	@Override
	public SavedState getOptions() { 
		SavedState model = new SavedState();
		Intent intent = getIntent();
		// Missing int extras read as 0.
		model.position = intent.getIntExtra("intent_extra_data_for_library_int1", 0);
		model.pageCount= intent.getIntExtra("intent_extra_data_for_library_int2", 0);
		model.lastHref = intent.getStringExtra("intent_extra_data_for_library_String1");
		model.superState = intent.getParcelableExtra("intent_extra_data_for_library_Parcelable1");
		return model;
	}
	
	@Override
	public void refresh() {
		refreshView();
	}
	
	@Override
	void releaseTts() {
		// Pending runs posted by setSpeechPitch are removed before the base release, so none of
		// them fires afterwards.
		uiHandler.removeCallbacksAndMessages(handlerLock);
		super.releaseTts();
	}
}
