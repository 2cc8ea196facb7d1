package com.calrovio.epub.reader.epub;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calrovio.epub.lib.model.CustomStyle;
import com.calrovio.epub.lib.state.ReaderGlobals;
import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.lib.state.StyleManager;
import com.calrovio.epub.lib.state.shared.SharedPosition;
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
import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.database.BookDao;
import com.calrovio.epub.reader.database.BookImporter;
import com.calrovio.epub.reader.database.BookStore;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.database.SpineDao;
import com.calrovio.epub.reader.highlight.SelectionHandleOverlay;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.PageOffset;
import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.ReaderUtil;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ReflowBookTwoPage extends BaseReaderActivity implements View.OnClickListener, PlaybackListener, PageListener, EventHandler, MenuControl, NavigationControl, SeekListener, PagerListener, ProgressListener, CloseListener, ReaderSettingsAccess, BookLoadListener, BookHost, ReaderView {
	int loadMode;
	boolean pendingHide;
	boolean paused;
	boolean firstResume = true;
	private BookInfo settings = null;
	private int currentSpineCount = 0;
	int currentIndex = 0;
	int pageOffset = 0;

	LinearLayout root = null;
	private FrameLayout rightFrame = null;
	private ImageView coverImage = null;

	ReflowWebView firstPageView = null;
	ReflowWebView leftSecondaryWebView = null;
	ReflowWebView leftTertiaryWebView = null;

	ReflowWebView fourthPageView = null;
	ReflowWebView fifthPageView = null;
	ReflowWebView reflowWebViewRight2 = null;

	private ReflowWebView centerWebView = null;
	private ReflowWebView rightWebView = null;
	private ReflowWebView currentView = null;


	private LinearLayout pageContainer = null;

	private int currentPage2 = 0;
	
	private ArrayList markerList = new ArrayList();
	// id of the active left view (10, 11 or 12)
	private int defaultFontSize = 12;
	// id of the active right view (20, 21 or 22)
	private int defaultLineSpacing = 22;
	private int lastStateA = -1;
	private int lastIndex = -1;
	private String bookId = "";
	private String authorName = "";
	private String authorEmail = "";
	private String bookmarkDate = "";
	SpineDao bookAccess = null;
	private boolean isBookmarking = false;
	private int colorTheme = 0;
	private int columnCount = 1;
	boolean isDualPage = false;
	private boolean firstPageWarned = false;
	private boolean flagB = false;
	Bitmap rightBitmap = null;
	
	boolean isSearching = false;
	
	// 사용자 메시지 관련 변수
	private ArrayList highlightList = new ArrayList();
	private SelectionHandleOverlay highlightManager = null;
	
	BroadcastReceiver receiver = new ReaderEventReceiver(this);
	
	Runnable hideRunnable = null;
	
	ArrayList pageList = new ArrayList();
	
	private void setupReader() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("page");
		filter.addAction("start_text_search");
		filter.addAction("refresh_authoring_book");
		filter.addAction("spine_pagenation_completed");
		filter.addAction("pagenation_completed");
		filter.addAction("pagenation_mathml_changed");
		registerReceiver(receiver, filter);
		
		loadMode = 1;
				
		// The switch constant is 2, so bookAccess is always a BookStore here and the BookDao case
		// never runs.
		switch (2) {
		case 1: bookAccess = new BookDao(context); break;
		case 2: bookAccess = new BookStore(context); break;
		}
		
		// On the first setup the book is parsed from bookId and kept in settings. On later setups
		// bookInfo is rebuilt from settings, which every reloading command reassigns right before
		// startLoading.
		if (settings == null) {
			bookInfo = bookAccess.parseBookKey(bookId);
			settings = ReaderUtil.cloneBookInfo(bookInfo);
		} else {
			bookInfo = ReaderUtil.cloneBookInfo(settings);
		}
			
		// A shared position replaces the saved one. spinePage -99 is the same value the highlight
		// jump uses before locating by element id and offset, and the shared data is cleared after
		// copying so it is applied once.
		if (AppConfig2.useSharedSettings && ReaderState.isNightMode
				&& SharedPosition.spineIndex != -1) {
			// 공유된 데이터로 북정보를 대체한다.
			bookInfo.spinePage = -99;
			bookInfo.spineIndex = SharedPosition.spineIndex;
			bookInfo.startElementId = SharedPosition.startElementId;
			bookInfo.startOffset = SharedPosition.startOffset;
			bookInfo.endElementId = SharedPosition.endElementId;
			bookInfo.endOffset = SharedPosition.endOffset;
			bookInfo.extraInfo = SharedPosition.extraInfo;
			SharedPosition.clear();
		}
		
		// 공유된 데이터와 설정값을 변경
		if (AppConfig2.useSharedSettings && ReaderState.isNightMode) {
			// style codes from 900001 on index the custom style list
			if (bookInfo.styleCode == 900000) {
				applyCustomStyle(false, -1, "", "", "", "", "");
			} else {
				// Any code other than 900000 is used as a list index. For example, 900003 gives
				// index 2, and a code below 900000 gives a negative index.
				int styleIndex = bookInfo.styleCode - 900001;
				applyCustomStyle(true, styleIndex, ((CustomStyle) StyleManager.getInstance().styleSet.styles.get(styleIndex)).id,
						((CustomStyle) StyleManager.getInstance().styleSet.styles.get(styleIndex)).name,
						((CustomStyle) StyleManager.getInstance().styleSet.styles.get(styleIndex)).value,
						((CustomStyle) StyleManager.getInstance().styleSet.styles.get(styleIndex)).path,
						((CustomStyle) StyleManager.getInstance().styleSet.styles.get(styleIndex)).extra);
			}
			// 여기서는 currentIndex를 공유
			ReaderGlobals.currentIndex = bookInfo.fontFace;
		}
		
		if (AppConfig.verticalJapanese && bookInfo.language.equals("ja")) {
			bookInfo.writingMode = 3;
			// Set on settings as well so a reload from settings keeps vertical writing.
			settings.writingMode = 3;
		}
			
		// Built after writingMode is final because the overlay takes it at construction.
		highlightManager = new SelectionHandleOverlay(context, rightFrame, bookInfo.writingMode);
		
		applyFontSize(0);
		
		currentSpineCount = 0;
		
		// The book's own layouts are kept before both are forced to 2 for this two-page view.
		lastStateA = bookInfo.pageLayout;
		lastIndex = bookInfo.spreadLayout;

		bookInfo.pageLayout = 2;
		bookInfo.spreadLayout = 2;

		authorName = bookInfo.author;
		authorEmail = bookInfo.authorEmail;
		
		applyColorTheme();
		
		firstPageView.applyPageLayout(bookInfo.writingMode);
		leftSecondaryWebView.applyPageLayout(bookInfo.writingMode);
		leftTertiaryWebView.applyPageLayout(bookInfo.writingMode);
		fourthPageView.applyPageLayout(bookInfo.writingMode);
		fifthPageView.applyPageLayout(bookInfo.writingMode);
		reflowWebViewRight2.applyPageLayout(bookInfo.writingMode);
		
		PreferenceStore.setEpubAuthoringBookId(context, bookId);
			
		// These tags are the values getCurrentLeftView and getCurrentRightView compare against.
		// Left views use 10 to 12 and right views use 20 to 22.
		firstPageView.currentSpineIndex = 10;
		leftSecondaryWebView.currentSpineIndex = 11;
		leftTertiaryWebView.currentSpineIndex = 12;

		fourthPageView.currentSpineIndex = 20;
		fifthPageView.currentSpineIndex = 21;
		reflowWebViewRight2.currentSpineIndex = 22;

		firstPageView.lastSpineIndex = currentIndex;
		leftSecondaryWebView.lastSpineIndex = currentIndex;
		leftTertiaryWebView.lastSpineIndex = currentIndex;
		fourthPageView.lastSpineIndex = currentIndex;
		fifthPageView.lastSpineIndex = currentIndex;
		reflowWebViewRight2.lastSpineIndex = currentIndex;
		
		// 사용자 메시지
		BookImporter importer = new BookImporter(context);
		// Cleared first so a second setup does not append the highlights twice.
		highlightList.clear();
		importer.loadHighlights(highlightList, bookInfo);
	}
	
	private void reloadBook() {
		dismissOverlay();
		
		boolean ScreenOn = DeviceUtils.isScreenOn2(context);
		boolean bOrientationChange = true; 
    	
		// The book is finished only while the screen reports off.
		if (!ScreenOn) {
    		finishReading(true, bOrientationChange, true);
    	}
	}
	
	/**
	 * Returns null when defaultFontSize holds anything but 10, 11 or 12, and callers dereference
	 * the result directly.
	 */
	final ReflowWebView getCurrentLeftView() {
        if (defaultFontSize == 10) return firstPageView;
        if (defaultFontSize == 11) return leftSecondaryWebView;
        if (defaultFontSize == 12) return leftTertiaryWebView;
        return null;
    }

    /**
     * Returns null when defaultLineSpacing holds anything but 20, 21 or 22.
     */
    final ReflowWebView getCurrentRightView() {
        if (defaultLineSpacing == 20) return fourthPageView;
        if (defaultLineSpacing == 21) return fifthPageView;
        if (defaultLineSpacing == 22) return reflowWebViewRight2;
        return null;
    }

	private void refreshView() {
		boolean orientationChanged = false;
		finishReading(true, orientationChanged, true);
	}


	/**
	 * Every command first cancels pending work, clears drag and page-turn flags and empties the
	 * caches of all six views, then dispatches on the command code.
	 */
	private void handleCommand(int command, String extra) {
		boolean searchViewFound = false;
		
        toggleMenuVisibility2();

        firstPageView.cancelPendingWork();
        leftSecondaryWebView.cancelPendingWork();
        leftTertiaryWebView.cancelPendingWork();
        fourthPageView.cancelPendingWork();
        fifthPageView.cancelPendingWork();
        reflowWebViewRight2.cancelPendingWork();

        // Commands always leave the reader in two-column mode.
        columnCount = 2;
        getCurrentLeftView().dragMode = false;
        getCurrentRightView().dragMode = false;
        getCurrentLeftView().pageTurnPending = false;
        getCurrentLeftView().pageTurnPending = false;
        firstPageView.clearCache(true);
        leftSecondaryWebView.clearCache(true);
        leftTertiaryWebView.clearCache(true);
        fourthPageView.clearCache(true);
        fifthPageView.clearCache(true);
        reflowWebViewRight2.clearCache(true);
        
		switch (command) { 
			case 10: { //닫기
				ActivityManager openActivity2 = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
    			// Only the first ten running tasks are scanned. The first popup activity found
    			// gets its finish broadcast, and the loop stops, so at most one popup is closed.
    			List<ActivityManager.RunningTaskInfo> info2 = openActivity2.getRunningTasks(10);
    			final int length2 = info2.size();
    			
    			for(int i=0; i < length2; i++){
    				
    				ComponentName topActivity2 = info2.get(i).topActivity;
    				
    				if(topActivity2.getClassName().equals("com.calrovio.epub.reader.epub.TocList")){
    					Intent i_toc_finish = new Intent();
    					i_toc_finish.setAction("toc_finish");
    					sendBroadcast(i_toc_finish);
    					break;
    				}else if(topActivity2.getClassName().equals("com.calrovio.epub.reader.epub.TextSearchList")){
    					Intent i_search_text_finish = new Intent();
    					i_search_text_finish.setAction("search_text_finish");
    					sendBroadcast(i_search_text_finish);
    					break;
    				}else if(topActivity2.getClassName().equals("com.calrovio.epub.reader.epub.WebviewPopup")){
    					Intent i_search_text_finish = new Intent();
    					i_search_text_finish.setAction("webview_popup_finish");
    					sendBroadcast(i_search_text_finish);
    					break;
    				}else if(topActivity2.getClassName().equals(
    						"com.calrovio.epub.reader.epub.ImagePopup")) {
    					final Intent i_image_popup_finish = new Intent();
    					i_image_popup_finish.setAction("image_popup_finish");
    					sendBroadcast(i_image_popup_finish);
    					break;
    				}
    			}
    	    	boolean bOrientationChange = false; 
    	    	
				finishReading(true,bOrientationChange ,true);
				break;
            }

			case 11: {
                resetBookState();

                settings = ReaderUtil.cloneBookInfo(bookInfo);

                startLoading(1, false);
                break;
            }
			
			case 12: { // go to specific chapter
                ActivityManager openActivity3 = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> info3 = openActivity3.getRunningTasks(10);
                final int length3 = info3.size();

                for (int i = 0; i < length3; i++) {
                    ComponentName topActivity3 = info3.get(i).topActivity;

                    if (topActivity3.getClassName().equals("com.calrovio.epub.reader.epub.TocList")) {
                        Intent i_toc_finish = new Intent();
                        i_toc_finish.setAction("toc_finish");
                        sendBroadcast(i_toc_finish);
                        break;
                    }
                }

                // Every "../" is removed before the path is split into spine path and fragment. A
                // spine index below 0 means no match, and nothing happens.
                String originFragment = extra.replace("../", "");
                String spinePath = ReaderUtil.stripFragment(originFragment);

                String fragmentPart = ReaderUtil.extractFragment(originFragment);
                int spineIndex = bookAccess.getSpineIndex(bookInfo, spinePath);

                if (spineIndex >= 0) {
                    Intent i_toc = new Intent();
                    i_toc.putExtra("intent_toc_list_click", true);
                    i_toc.putExtra("intent_now_spine_index", spineIndex);
                    i_toc.putExtra("intent_now_fragment_id", fragmentPart);
                    i_toc.putExtra("intent_now_page", 0);
                    i_toc.putExtra("intent_deleted_pen_all_count", 0);
                    // Reuses the contents result path, request code 100, as if the contents list
                    // had returned this spine.
                    onActivityResult(100, Activity.RESULT_OK, i_toc);
                }
                break;
            }
			
			case 13: {
				int totalPage = getCurrentLeftView().getBookTotalPage();

                // The requested page is clamped only when a total is known. For example, a total
                // of 120 and input "150" become "120".
                if (totalPage > 0) {
                    int inputPage = ReaderUtil.parseIntOrZero(extra);
                    if (inputPage > totalPage) {
                        extra = totalPage + "";
                    }
                }

                PageOffset location = bookAccess.findPageLocation(bookInfo, extra);
                int spinePageNumber = location.offsetX;
                int otherPageNumber = location.offsetY;

                // otherPageNumber below 1 means no location was found, so the command does
                // nothing.
                if (otherPageNumber >= 1) {
                    goToLocation(spinePageNumber, otherPageNumber, extra);
                }
                break;
            }
			
			case 14: { // screenshot
				String screenExternalPath = FileUtil.getExternalStoragePath();

                String rootPath = screenExternalPath + "/" + AppConfig2.appFolderName + "/" + ".authoring_cache";

                FileUtil.createMediaDirectory(rootPath);

                String timeStamp = ReaderUtil.currentTimestampUtc();
                // The screenshot file has no extension and sits under the app folder's
                // .authoring_cache directory.
                String screenPath = rootPath + "/" + "screen" + timeStamp;

                try {
                    View v = this.getWindow().getDecorView();
                    v = v.getRootView();
                    v.setDrawingCacheEnabled(true);

                    Bitmap bm1 = v.getDrawingCache();
                    FileOutputStream out1 = new FileOutputStream(screenPath);
                    bm1.compress(Bitmap.CompressFormat.PNG, 100, out1);
                    out1.close();
                } catch (Exception e) {
                }

                // Any exception during capture is ignored, and the broadcast still reports
                // screenPath whether or not the file was written.
                Intent intent2 = new Intent();
                intent2.setAction("authoring_tool");
                intent2.putExtra("br_authoring_command", 14);
                intent2.putExtra("br_screen_id", extra);
                intent2.putExtra("br_screen_path", screenPath);

                sendBroadcast(intent2);
                break;
            }
			
			case 15: {
				// extra must look like "file?markerId;offset". Without both the '?' and the ';',
				// the index lookups below throw.
				String[] highlightParts = extra.split("\\?");

                String filename = highlightParts[0];
                String opfUrl = bookInfo.opfPath;
                String currentSpineUrl = getCurrentLeftView().getSpineOpfDir();

                // Removes the current spine's directory, relative to the opf path, so the name
                // matches what getSpineIndex expects.
                filename = filename.replace(currentSpineUrl.replace(opfUrl, "") + "/", "");

                int spineIndex = bookAccess.getSpineIndex(bookInfo, filename);

                if (spineIndex >= 0) {
                    String[] spineParts = highlightParts[1].split(";");
                    String markerId = spineParts[0];
                    int pageNumberRaw = ReaderUtil.parseIntOrZero(spineParts[1]);

                    resetBookState();

                    bookInfo.spineIndex = spineIndex;
                    bookInfo.spinePage = -99;
                    bookInfo.startElementId = markerId;
                    bookInfo.startOffset = pageNumberRaw;
                    bookInfo.endElementId = markerId;
                    bookInfo.endOffset = pageNumberRaw;

                    settings = ReaderUtil.cloneBookInfo(bookInfo);

                    startLoading(1, false);
                }
                break;
            }

			case 50:
				resetBookState();
				// Resets font size, face, line spacing and background to their defaults before the
				// reload.
				bookInfo.fontSizeLevel = AppConfig2.defaultFontLevel;
				bookInfo.fontFace = 1;
				bookInfo.lineSpacing = 1;
				PreferenceStore.setBookBackground(context, 1);
				applyFontSize(1);
				settings = ReaderUtil.cloneBookInfo(bookInfo);
				startLoading(1, false);
				break;

			case 110:
				toggleBookmark();
				break;

			case 120: // 처음으로
                goToLocation(0, 1, "1");
				break;

			case 121: // jump to the last page
                int totalPage = getCurrentLeftView().getBookTotalPage();
                int totalSpinePage = bookAccess.countSpineItems(bookInfo);
                // Index of the last spine item, or 0 when the count is 0 or less. For example, 8
                // items give 7.
                int lastPageIndex = totalSpinePage > 0 ? (totalSpinePage - 1) : 0;
                goToLocation(lastPageIndex, -121028, "" + totalPage);
                break;

			case 122:
                sendScrollMessage(1);
                break;

			case 123:
                sendScrollMessage(2);
                break;

			case 130: { // go to contents page
                ActivityManager openActivity2 = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> info2 = openActivity2.getRunningTasks(10);
                int length2 = info2.size();

                for (int i = 0; i < length2; i++) {
                    ComponentName topActivity2 = info2.get(i).topActivity;
                    if (topActivity2.getClassName().equals("com.calrovio.epub.reader.epub.TocList")) {
                        searchViewFound = true;
                        break;
                    }
                }

                // Acts as a toggle: opens the contents list, or closes it if it is already
                // running.
                if (!searchViewFound) {
                    openTocList(true);
                } else {
                    Intent i_toc_finish = new Intent();
                    i_toc_finish.setAction("toc_finish");
                    sendBroadcast(i_toc_finish);
                }
                break;
            }

			case 142: { // 폰트 크기(+)
                // Screens of 7 inches or more use the tablet size table. The level stops at the
                // table length minus one.
                int fzRows = DeviceUtils.getScreenDiagonalInches(context) >= 7.0 ? AppConfig2.tabletFontSizes.length : AppConfig2.phoneFontSizes.length;
                int fontSizeLevel = bookInfo.fontSizeLevel;

                int newFontSizeLevel = fontSizeLevel + 1;
                if (newFontSizeLevel < fzRows) {
                    resetBookState();
                    bookInfo.fontSizeLevel = newFontSizeLevel;
                    applyFontSize(1);
                    settings = ReaderUtil.cloneBookInfo(bookInfo);
                    startLoading(1, true);
                }
                break;
            }

			case 143: { //폰트 크기(-)
                int fontSizeLevel = bookInfo.fontSizeLevel;

                int newFontSizeLevel = fontSizeLevel - 1;
                // The font level never goes below 0.
                if (newFontSizeLevel >= 0) {
                    resetBookState();
                    bookInfo.fontSizeLevel = newFontSizeLevel;
                    applyFontSize(1);
                    settings = ReaderUtil.cloneBookInfo(bookInfo);
                    startLoading(1, true);
                }
                break;
            }

			case 150: case 151: case 152: // 글씨모양
			case 160: case 161: // 행간
			case 180: case 181: case 182: // 배경
				resetBookState();

				if (command == 150) {
					bookInfo.fontFace = 2;
				} else if (command == 151) {
					bookInfo.fontFace = 3;
				} else if (command == 152) {
					bookInfo.fontFace = 4;
				} else if (command == 160) {
					bookInfo.lineSpacing = 2;
				} else if (command == 161) {
					bookInfo.lineSpacing = 3;
				} else if (command == 180) {
					// This break leaves the whole switch, not just the if, so picking the
					// background already in use skips the reload.
					if (PreferenceStore.getBookBackground(context) == 1) {
						break;
					}
					PreferenceStore.setBookBackground(context, 1);
				} else if (command == 181) {
					if (PreferenceStore.getBookBackground(context) == 2) {
						break;
					}
					PreferenceStore.setBookBackground(context, 2);
				} else if (command == 182) {
					if (PreferenceStore.getBookBackground(context) == 3) {
						break;
					}
					PreferenceStore.setBookBackground(context, 3);
				}

				settings = ReaderUtil.cloneBookInfo(bookInfo);

				startLoading(1, true);

				break;

			case 200: // 다시 불러오기
				// The stored book record is deleted before the reload.
				bookAccess.deleteBook(bookInfo.bookKey);
				resetBookState();
				settings = ReaderUtil.cloneBookInfo(bookInfo);
				startLoading(1, true);
				break;
			
			case 220: // authoring broadcast
				BookInfo bookSettings = bookAccess.parseBookKey(bookId);
                String opfPath = bookSettings.opfPath;
                // Only the name part of the opf path is sent, with a leading "/".
                String targetBook = "/" + ReaderUtil.splitPathAndName(opfPath)[1];

                String currentSpineUrl_ = bookAccess.getSpinePath(bookSettings);
                currentSpineUrl_ = currentSpineUrl_.replace(bookSettings.opfPath, "");

                // A negative offset is sent as 0, giving a code such as "p12;0;".
                int pieceIndex = bookSettings.startOffset;
                if (pieceIndex < 0) {
                    pieceIndex = 0;
                }

                String currentPosition = bookSettings.startElementId + ";" + pieceIndex + ";";

                Intent i_authoring = new Intent();
                i_authoring.setAction("authoring_tool");
                i_authoring.putExtra("br_authoring_command", 220);
                i_authoring.putExtra("br_BookRelativePath", targetBook);
                i_authoring.putExtra("br_SpineRelativePath", currentSpineUrl_);
                i_authoring.putExtra("br_CurrentPositionCode", currentPosition);
                sendBroadcast(i_authoring);
				break;
		}
	}
	
	private void removeDelayedCallback(View target) {
		// While pendingHide is set the scheduled hide is left in place.
		if (!pendingHide) {
			if (hideRunnable != null) {
				target.removeCallbacks(hideRunnable);
			}
		}
	}
	
	/**
	 * Puts the page after targetInfo on the active right view. It does nothing when there is no
	 * spine, or only one spine of one page.
	 */
	private void goToNextPage(BookInfo targetInfo) {
		int currentTotalSpine = getCurrentLeftView().getSpineSize();
		int currentSpineTotal = getCurrentLeftView().getSpineTotalPage();

		if(currentTotalSpine==0 || (currentTotalSpine == 1 && currentSpineTotal ==1)) return;

		// An empty right view is opened on the next page directly; otherwise the next page is
		// requested from the loaded view.
		if(getCurrentRightView().loadedPages.size() == 0)
		{
			// 이 경우에는 새로 만들어주기만 한다. 나중에 표시
			BookInfo info = ReaderUtil.cloneBookInfo(targetInfo);
        	
			int page = targetInfo.spinePage + 1;

			if (page > currentSpineTotal) {
				int currentSpineIndex = targetInfo.spineIndex;

				// Turns the spine count into the last spine index, so 5 items give 4.
				currentTotalSpine--;

				// On the last spine the right side shows the book end, and only when the right
				// view is still empty.
				if (currentSpineIndex == currentTotalSpine) {
					getCurrentRightView().resetPage();
					showLeftRight();
					
					if(rightWebView == null || rightWebView.loadedPages.size() == 0)
					{
						getCurrentRightView().openBookEnd(info, 1);
						assignRightViews();
						fillRightPage(info,1);
						getCurrentRightView().setSpineClear(bookInfo.writingMode);
					}else{
						return;
					}
					return;
				} else {
					int spineIndex = targetInfo.spineIndex + 1;
					info.spineIndex = spineIndex;
					info.spinePage = 1;
				}
        	} else {
				int spineIndex = targetInfo.spineIndex;
				info.spineIndex = spineIndex;
				info.spinePage = page;
        	}
			
			getCurrentRightView().openBook(info, 1);
			return;
		}
		else{
			// 이 경우에는 다음페이지를 요청
			int pageNumber = targetInfo.spinePage;
			pageNumber++;

			int currentSpineIndex = targetInfo.spineIndex;
        	
			currentTotalSpine--;

			int requestIndex = getCurrentRightView().getSpineIndex();

			int spinePage = getCurrentRightView().getSpinePage();

			// Within the same spine the loaded view flips pages. A different spine is reopened
			// with pageState2 holding the target.
			if (pageNumber <= currentSpineTotal) {

				if (requestIndex == currentSpineIndex) {
                    getCurrentRightView().requestMode = 1;
                    getCurrentRightView().pageState2.spinePage=pageNumber;
                    getCurrentRightView().flipToPage(getCurrentRightView().pageState2.spinePage, spinePage,"", true, 0);
				} else {
                    getCurrentRightView().requestMode = 1;
                    getCurrentRightView().pageState2.spineIndex=currentSpineIndex;
                    getCurrentRightView().pageState2.spinePage = pageNumber;
                    getCurrentRightView().openSpineItem(getCurrentRightView().pageState2.spineIndex);
				}

			} else {

                // Past the last page of the last spine nothing is requested.
                if (currentSpineIndex != currentTotalSpine) {

                    int spineIndex = currentSpineIndex + 1;

                    if (requestIndex == spineIndex) {
                        getCurrentRightView().requestMode = 1;
                        getCurrentRightView().pageState2.spinePage=1;
                        getCurrentRightView().flipToPage(getCurrentRightView().pageState2.spinePage, spinePage,"", true, 0);
                    } else {
                        getCurrentRightView().requestMode = 1;
                        getCurrentRightView().pageState2.spineIndex=spineIndex;
                        getCurrentRightView().pageState2.spinePage=1;
                        getCurrentRightView().openSpineItem(getCurrentRightView().pageState2.spineIndex);
                    }

                }

			}
		}
	}
	
	/**
	 * Prepares centerWebView with the start of the spine after targetInfo's.
	 */
	private void goToNextSpread(BookInfo targetInfo,int currentColumnCount) {
		
		int currentTotalSpine = getCurrentLeftView().getSpineSize();
		int currentSpineTotal = getCurrentLeftView().getSpineTotalPage();

		if(currentTotalSpine==0 || (currentTotalSpine == 1 && currentSpineTotal ==1) ) return;

		// The spread advances two pages, or one page while currentPage2 is still 0 or only one
		// column is used.
		int currentPage2February = 2;//1 일때만 next 한장씩
		if(currentPage2 == 0)
			currentPage2February =1;
		
		if(currentColumnCount == 1)
			currentPage2February =1;
		
		if(centerWebView.layoutMode != 1)
		{
			centerWebView.setSpineClear(bookInfo.writingMode);
		}
		
		if(centerWebView.loadedPages.size() ==0)
		{
    		// 최초로 왼쪽에 두번째 올때 
	        BookInfo info = ReaderUtil.cloneBookInfo(targetInfo);
	        
			currentTotalSpine--;

			if (targetInfo.spineIndex != currentTotalSpine) {

				int page = targetInfo.spinePage + currentPage2February;
				int spineIndex = targetInfo.spineIndex + 1;
				info.spineIndex = spineIndex;
				
				if(getCurrentLeftView().layoutMode != 3
						&& ((currentSpineTotal%2 == 1 && targetInfo.spinePage %2 == 1) 
						|| (currentSpineTotal%2 == 0 && targetInfo.spinePage %2 == 0)))
				{
					// When the page counts of the left spine and the current page share parity and
					// the left view is not in layout mode 3, the next spine opens at this special
					// page value instead of page 1. For example, 7 total pages with page 7 showing
					// (odd, odd) takes this value.
					info.spinePage = -130329;
				}else
					info.spinePage = 1;
				
				centerWebView.openBook(info, 1);
			}
		}
		else
		{
			int pageNumber = targetInfo.spinePage + currentPage2February;
			int currentSpineIndex = targetInfo.spineIndex;
        	
			currentTotalSpine--;

			int spineIndex = centerWebView.getSpineIndex();

			int spinePage = centerWebView.getSpinePage();

			if (currentSpineIndex != currentTotalSpine) {

				int spineIdx = currentSpineIndex + 1;

				// The center view is reopened only when it is not already on the next spine.
				if (spineIndex != spineIdx) {
					centerWebView.requestMode = 1;
					centerWebView.pageState2.spineIndex=spineIdx;
					if(getCurrentLeftView().layoutMode != 3
							&& ((currentSpineTotal%2 == 1 && targetInfo.spinePage %2 == 1) 
							|| (currentSpineTotal%2 == 0 && targetInfo.spinePage %2 == 0)))
					{
						centerWebView.pageState2.spinePage=-130329;
					}else
						centerWebView.pageState2.spinePage=1;
					centerWebView.openSpineItem(centerWebView.pageState2.spineIndex);
				}

			}
		}
	}

	/**
	 * Acts only when i is the tag of the active left view. currentPage2 moves from 0, the first
	 * page, to 1 or 2 as the spread advances.
	 */
	private void handlePageSelected(BookInfo targetInfo, int i,int selectDirection) {
		if (i == defaultFontSize) {
			if(getCurrentLeftView().getSpineSize()==0 && getCurrentLeftView().layoutMode == 1)
			{
				return;
			}

			int spineIndex = targetInfo.spineIndex;
        	
        	if (currentPage2 == 0) {
				// At the very first page the right view opens on the same info.
				if (spineIndex == 0 && targetInfo.spinePage == 1) {
					BookInfo info = ReaderUtil.cloneBookInfo(targetInfo);

					getCurrentLeftView().moveToFirstPage();
					currentPage2 = 0;
					getCurrentRightView().openBook(info, 1);
				} else {
					int currentPageIndex = getCurrentLeftView().getBookTotalPage();

					if(currentPageIndex > 0) {
						if(getCurrentLeftView().getSpinePageNumber()%2 != 0)
						{
							BookInfo info = ReaderUtil.cloneBookInfo(targetInfo);
							// On an odd spine page the right view opens on the same info and the
							// method returns early, skipping the popup, layout and spread steps
							// below.
							currentPage2 = 2; //처음에서 다음 누른것과 좌에서 우로 넘겨진 모습이 다름..
							handle(targetInfo);
							getCurrentRightView().openBook(info, 1);
							return ;
						}
						BookInfo info = ReaderUtil.cloneBookInfo(targetInfo);
						currentPage2 = 2;
						goToNextPage(info);
					}else{
						BookInfo info = ReaderUtil.cloneBookInfo(targetInfo);
						currentPage2 = 2; //처음에서 다음 누른것과 좌에서 우로 넘겨진 모습이 다름..
						goToNextPage(info);
					}
				}
            }
        	
        	hidePopup(false);
        	
        	syncLeftSpine(targetInfo.spinePage);
        	
        	// Switch to the spread layout once the reader is off the very first page of the first
        	// spine. currentSpineCount counts these switches, and on the second one settings is
        	// dropped so the next setup reads the book again from bookId.
        	if ((spineIndex != 0 || targetInfo.spinePage != 1) && getCurrentLeftView().layoutMode == 1) {
				getCurrentLeftView().changeLayout(1, ReflowWebView.LAYOUT_SPREAD);
				
				if (currentSpineCount == 0) {
					currentSpineCount = 1;
				} else if (currentSpineCount == 1) {
					currentSpineCount = 2;
					settings = null;
				}
			}

			assignLeftViews();
			
			// Notes open the menu unless shared settings are on in night mode.
			if (getCurrentLeftView().noteItems.size() > 0 && (!AppConfig2.useSharedSettings || AppConfig2.useSharedSettings && !ReaderState.isNightMode)) {
				showMenu(i);
			}
			
			if (getCurrentLeftView().isLoaded) {
				if (isSearching) {
					isSearching = false;
					showControls(true);
				}
			}

				// selectDirection 0 updates both sides of the spread.
				if (selectDirection == 1 || selectDirection == 0) {
					navigateInSpread(targetInfo, 2);
				}

			if (selectDirection == 2 || selectDirection == 0) {
					goToNextSpread(targetInfo, 2);
			}
			
			if (currentPage2 == 0) {
				currentPage2 = 1;
			}
        	
			updateFromSettings(targetInfo);
        	
		}
		
	}
}
