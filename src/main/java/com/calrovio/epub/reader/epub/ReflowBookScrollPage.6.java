package com.calrovio.epub.reader.epub;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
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
import com.calrovio.epub.lib.settings.SavedState;
import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.lib.state.SyncRegistry;
import com.calrovio.epub.reader.app.R;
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
import com.calrovio.epub.reader.util.LocaleParser;
import com.calrovio.epub.reader.util.ReaderUtil;
import java.util.ArrayList;
import java.util.Locale;

public class ReflowBookScrollPage extends BaseReaderActivity implements View.OnClickListener, PlaybackListener,
        PageListener, EventHandler, MenuControl, NavigationControl, SeekListener, PagerListener, ProgressListener,
        CloseListener, ReaderSettingsAccess, BookLoadListener, BookHost, ReaderView {

	boolean pageReady;
	private boolean contentEnabled = true;

	boolean canNavigate = true;
	boolean scrollEnabled = true;

	boolean finishing = false;
	private int epubFormat = 1;

	private BookInfo bookData = null;

	private String currentUrl = "";

	private PendingLoad pendingLoad = null;
	int anchorOffset = 0; // height of the status bar
	
	LinearLayout bookMarkOnAdjustMenu = null;
	LinearLayout bottomBar = null;
	private FrameLayout leftPanel = null;
	private FrameLayout contentsFrame = null;
	LinearLayout settingsPanel = null;
	private TextView pageLabel = null;
	TextView leftLabel = null;
	TextView nextPageButton = null;
	private ImageView closeIcon = null;
	private LinearLayout bookMarkOnMenu = null;
	
	LinearLayout brightnessContainer = null;
	
	CheckBox orientationLockCheckBox = null;
	
	TextView currentPageText = null;
	TextView pageNaviNumber = null;

	SearchWebView searchWebView = null;
	PageWebView pageWebView = null;
	
	EPubTtsWebView ttsWebView = null;
	
	private MediaOverlayMenu contextMenu = null;

	private ArrayList navigationEntries = new ArrayList();

	private int activeWebViewIndex = 2;

	private String bookId = "";
	private String anchorText = "";

	SpineDao bookLoader = null;

	private int entryIndex = 0;
	private int pageCountB = 0;
	ArrayList bookmarkList = new ArrayList();
	ArrayList bookmarkList2 = new ArrayList();
	
	private int stateA = 0;
	private int lastPageCount = 0;
	
	AudioManager audioManager = null;
	private FootnotePopup annotationPanel = null;
	private boolean firstPageMsgShown = false;
	private int countB = 0;
	int countC = 0;
	String searchText = "";
	
	private int highlightIndex = -1;   // requested orientation, -1 when unlocked
	private boolean flagM = false;    // set once the settings menu is shown
	private int countD = 0;
	private int countE = 0;
	
	public final DelayedHandler eventHandler = new ScrollPageHandler(this);

	BroadcastReceiver screenReceiver = new PageBroadcastReceiver(this);

	private MediaOverlayPlayer mediaController = null;
	boolean autoTurnEnabled = false;

	ArrayList bookmarkList4 = new ArrayList();
	private Object lock = new Object();

	
	/**
	 * The search intent is sent only when some app can handle it; otherwise the user is asked
	 * whether to install one.
	 */
	private void sendToColorDict(String keyword) {
		if (!canHandleIntent(context, new Intent("colordict.intent.action.SEARCH"))) {
			new AlertDialog.Builder(context).setTitle(R.string.label_inform)
					.setMessage(R.string.msg_need_to_install_colordict)
					.setCancelable(false)
					.setPositiveButton(R.string.label_yes, new InstallColorDictListener(this))
					.setNegativeButton(R.string.label_no, new CancelColorDictListener(this)).show();
		} else {
			Intent intent = new Intent("colordict.intent.action.SEARCH");
			intent.putExtra("EXTRA_QUERY", keyword);
			intent.putExtra("EXTRA_FULLSCREEN", true);
			// NEW_TASK starts the dictionary in its own task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}

	
	/**
	 * Dialogs are dismissed and spine settings saved before the hand-off, then this reader exits.
	 * The extra keys must match what the started activity reads.
	 */
	private void startPrimaryActivity(boolean isWorksDel) {
		
		dismissDialogs();
		loadSpineSettings();
		
		Intent i = new Intent(context, AppConfig2.primaryActivityClass);
		i.putExtra("intent_book_id", bookId);
		i.putExtra("intent_epub_format", epubFormat);
		i.putExtra("intent_status_bar_height", anchorOffset);
		i.putExtra("intent_reflow_settings_save", currentBook);
		i.putExtra("intent_reflow_settings_language", currentUrl);
		i.putExtra("intent_reflow_using_toc", pendingLoad);
		
		SavedState savedState = getOptions();
		i.putExtra("intent_extra_data_for_library_int1", savedState.position);
		i.putExtra("intent_extra_data_for_library_int2", savedState.pageCount);
		i.putExtra("intent_extra_data_for_library_String1", savedState.lastHref);
		i.putExtra("intent_extra_data_for_library_Parcelable1", savedState.superState);
		i.putExtra("intent_epub_source_type", AppConfig2.epubSourceType);
		
		startActivity(i);
		// Zero resources disable the transition animation between the two activities.
		overridePendingTransition(0,0);

		this.exitReader(isWorksDel, false, false);
	}

	
	/**
	 * Acts only when no previous page file name is given. Pagination runs on a copy of the book
	 * info, so currentBook is not changed by it. When there is no current spine, a "page"
	 * broadcast is sent instead.
	 */
	private void startPaginationIfNeeded(String prevPageFileName) {

		if(prevPageFileName.equals("")) {

			BookInfo referenceBookData = ReaderUtil.cloneBookInfo(currentBook);
					
			if(bookLoader.getCurrentSpine(referenceBookData) > 0) {
				
				if(this.canNavigate) {
					pageWebView.startPagination(referenceBookData, eventHandler, getActiveWebView().getSpineSize(), countB);
				}
									
			} else {

				Intent intent1 = new Intent();
				intent1.setAction("page");
				this.sendBroadcast(intent1);

			}

		}
		
	}

	
	private void resetSearchBar(boolean isKeywordExist) {
		
		pageLabel.setText("");
		bookMarkOnMenu.setVisibility(View.INVISIBLE);
		hidePages();

		Handler handler = new Handler();
    	// The search bar is reset 30 ms later through SearchBarResetTask.
    	handler.postDelayed(new SearchBarResetTask(this), 30);
	}

	private void startSearchThread(String keyword) {
		SearchThread searchThread = new SearchThread(this, keyword);
		// As a daemon thread, the search does not keep the JVM alive on its own.
		searchThread.setDaemon(true);
		searchThread.start();
	}

	/**
	 * Same hand-off as startPrimaryActivity, but to the secondary activity class.
	 */
	private void startSecondaryActivity(boolean isWorksDel) {
		
		dismissDialogs();
		loadSpineSettings();
		
		Intent i = new Intent(context, AppConfig2.secondaryActivityClass);
		i.putExtra("intent_book_id", bookId);
		i.putExtra("intent_epub_format", epubFormat);
		i.putExtra("intent_status_bar_height", anchorOffset);
		i.putExtra("intent_reflow_settings_save", currentBook);
		i.putExtra("intent_reflow_settings_language", currentUrl);
		i.putExtra("intent_reflow_using_toc", pendingLoad);
		
		SavedState savedState = getOptions();
		i.putExtra("intent_extra_data_for_library_int1", savedState.position);
		i.putExtra("intent_extra_data_for_library_int2", savedState.pageCount);
		i.putExtra("intent_extra_data_for_library_String1", savedState.lastHref);
		i.putExtra("intent_extra_data_for_library_Parcelable1", savedState.superState);
		i.putExtra("intent_epub_source_type", AppConfig2.epubSourceType);
		
		startActivity(i);
		overridePendingTransition(0,0);

		this.exitReader(isWorksDel, false, false);

	}
	
	
	private void beginSearch(String keyword) {
		
		BookInfo referenceBookData = ReaderUtil.cloneBookInfo(currentBook);
		
		// The search position is countC - 1, so a countC of 1 gives offset 0.
		searchWebView.searchOffset = countC - 1;
		searchWebView.startSearch(keyword, referenceBookData, eventHandler);

	}
	
	
	/**
	 * Does nothing until the spine list is loaded.
	 */
	private void openToc(boolean isSetPoint) {

		if (getActiveWebView().getSpineSize() != 0) {

			getActiveWebView().sendShowMessage();
			
			int pageNumber = getActiveWebView().getSpinePageNumber();
			int selectTocNumber = pageNumber;
			
			// Before pagination produces a total, no page is preselected in the list.
			if(getActiveWebView().getBookTotalPage() < 1) {
				selectTocNumber = 0;
			}
			
			Intent intent = new Intent(context, TocList.class);
			intent.putExtra("intent_now_settings", currentBook);
			intent.putExtra("intent_now_page_number", selectTocNumber);
			intent.putExtra("intent_caller", this.getClass().getSimpleName());
			// An empty URL is sent when there is no current spine.
			if(bookLoader.getCurrentSpine(currentBook) > 0) {
				intent.putExtra("current_page_url", getActiveWebView().bookFileName);
			} else {
				intent.putExtra("current_page_url", "");
			}

			// Request code 100 identifies the result from the table of contents list.
			startActivityForResult(intent, 100);
			overridePendingTransition(0,0);
			
			if(isSetPoint) {
				exitFullScreenMode();
			}

		}

	}
	
	
	/**
	 * The end broadcast is always sent. In library mode, the error text
	 * "calrovio_library_search_stopped" separates a stopped search from one that ended normally.
	 */
	private void finishTextSearch(String errorMsg) {
		
		Intent intent2 = new Intent();
		intent2.setAction("end_text_search");
		this.sendBroadcast(intent2);
		
		if(AppConfig2.libraryMode) {
			
			if(SyncRegistry.statusSyncer != null) {
				
				if(errorMsg.equals("calrovio_library_search_stopped")) {
					SyncRegistry.statusSyncer.onSearchStopped();
				} else {
					SyncRegistry.statusSyncer.onSearchEnded();
				}
				
			}
		}
		
	}


	/**
	 * -1 matches the "unlocked" value noted on highlightIndex. The chosen value is persisted so
	 * the next session starts with the same lock.
	 */
	private void applyOrientationLock(boolean checked) {
		
		if (checked) {
			highlightIndex = DeviceUtils.getTargetRotation(this);
		} else {
			highlightIndex = -1;
		}
		
		setRequestedOrientation(highlightIndex);
		scheduleHideMenu(orientationLockCheckBox);
		PreferenceStore.setScreenOrientationLock(context, highlightIndex);

	}

	/**
	 * Returns the index of the first page whose href equals the URL exactly, or -1 when nothing
	 * matches.
	 */
	private int findSpineIndex(String currentSpineUrl) {

		int lastIndex = getActiveWebView().pageList.size();
		for (int i = 0; i < lastIndex; i++) {
			if (currentSpineUrl.equals(((SpineItem) getActiveWebView().pageList.get(i)).href)) {
				return i;
			}
		}

		return -1;

	}

	/**
	 * When the flag is false both return labels are only hidden. When it is true, bookmarkList
	 * supplies the "previous page" target and bookmarkList2 supplies the "next page" target. Only
	 * entries whose valid field is "Y" are used. Both labels stay hidden in library mode while
	 * night mode is on.
	 */
	private void updatePageNavLabels(boolean isNightMode) {
		
		if(!isNightMode) {
			
			leftLabel.setVisibility(View.INVISIBLE);
			nextPageButton.setVisibility(View.INVISIBLE);
			
		} else {
			leftLabel.setVisibility(View.INVISIBLE);
			nextPageButton.setVisibility(View.INVISIBLE);
			
			int size1 = bookmarkList.size();
			int size2 = bookmarkList2.size();

			
			// A single entry is offered only if it is not the location already shown.
			if(size1 == 1) {
				if(((NavPoint2) bookmarkList.get(0)).valid.equals("Y")) {
					boolean isSame = ReaderUtil.isSameReaderLocation(this.getActiveWebView().layoutState, ((NavPoint2) bookmarkList.get(0)));
					if (!isSame) {
						int basePage = ((NavPoint2) bookmarkList.get(0)).basePage;
						// Target page is basePage + pageOffset, e.g. 12 + 3 shows page 15.
						countD = ((NavPoint2) bookmarkList.get(0)).pageOffset + basePage;
						stateA = 0;
					    leftLabel.setText(ReaderUtil.getFormattedString(context, R.string.reflowbook_onepage_return_prev_page, countD));

					    if(!AppConfig2.libraryMode || !ReaderState.isNightMode) {
						    leftLabel.setVisibility(View.VISIBLE);
					    }
					}	
				}
			} else if(size1 > 1) {
				
				// With two or more entries the second-to-last is checked. If it matches the
				// current location, the one before it is offered instead, which needs at least
				// three entries. stateA keeps the chosen index for the duplicate check below.
				if(((NavPoint2) bookmarkList.get(size1 -2)).valid.equals("Y")) {
					
					boolean isSame = ReaderUtil.isSameReaderLocation(this.getActiveWebView().layoutState, ((NavPoint2) bookmarkList.get(size1 -2)));
					if (isSame) {
						if(size1 > 2) {
							int basePage = ((NavPoint2) bookmarkList.get(size1 -3)).basePage;
							countD = ((NavPoint2) bookmarkList.get(size1 -3)).pageOffset + basePage;
							stateA = size1 - 3;
							leftLabel.setText(ReaderUtil.getFormattedString(context, R.string.reflowbook_onepage_return_prev_page, countD));
							if(!AppConfig2.libraryMode || !ReaderState.isNightMode) {
								leftLabel.setVisibility(View.VISIBLE);
							}
						}
					}	else {
						int basePage = ((NavPoint2) bookmarkList.get(size1 -2)).basePage;
						countD = ((NavPoint2) bookmarkList.get(size1 -2)).pageOffset + basePage;
						stateA = size1 - 2;
						leftLabel.setText(ReaderUtil.getFormattedString(context, R.string.reflowbook_onepage_return_prev_page, countD));
						if(!AppConfig2.libraryMode || !ReaderState.isNightMode) {
							leftLabel.setVisibility(View.VISIBLE);
						}
					}
				}
				
			}
			
			
			if (size2 > 0) {
				// Mirrors the previous-page logic: the last entry is offered unless it is the
				// current location, in which case the one before it is used.
				if (((NavPoint2) bookmarkList2.get(size2 -1)).valid.equals("Y")) {

					boolean isSame = ReaderUtil.isSameReaderLocation(getActiveWebView().layoutState, ((NavPoint2) bookmarkList2.get(size2 -1)));

					if (isSame) {
						if(size2 > 1) {
							int basePage = ((NavPoint2) bookmarkList2.get(size2 -2)).basePage;
							countE = ((NavPoint2) bookmarkList2.get(size2 -2)).pageOffset + basePage;
							lastPageCount = size2 - 2;
							// leftLabel is hidden at the top of this method, so VISIBLE here means
							// stateA was set in this same call. If both labels point to the same
							// location, the next-page label stays hidden.
							if(leftLabel.getVisibility() == View.VISIBLE) {
								boolean isSameCheck = ReaderUtil.isSameReaderLocation(((NavPoint2) bookmarkList.get(stateA)), ((NavPoint2) bookmarkList2.get(lastPageCount)));
								if(!isSameCheck) {
									nextPageButton.setText(ReaderUtil.getFormattedString(context, R.string.reflowbook_onepage_return_next_page, countE));
									if(!AppConfig2.libraryMode || !ReaderState.isNightMode) {
										nextPageButton.setVisibility(View.VISIBLE);
									}
								}
							} else {
								nextPageButton.setText(ReaderUtil.getFormattedString(context, R.string.reflowbook_onepage_return_next_page, countE));
								if(!AppConfig2.libraryMode || !ReaderState.isNightMode) {
									nextPageButton.setVisibility(View.VISIBLE);
								}
							}
						}
					} else {
						int basePage = ((NavPoint2) bookmarkList2.get(size2 -1)).basePage;
						countE = ((NavPoint2) bookmarkList2.get(size2 -1)).pageOffset + basePage;
						lastPageCount = size2 - 1;
						if(leftLabel.getVisibility() == View.VISIBLE) {
							boolean isSameCheck = ReaderUtil.isSameReaderLocation(((NavPoint2) bookmarkList.get(stateA)), ((NavPoint2) bookmarkList2.get(lastPageCount)));
							if(!isSameCheck) {
								nextPageButton.setText(ReaderUtil.getFormattedString(context, R.string.reflowbook_onepage_return_next_page, countE));
								if(!AppConfig2.libraryMode || !ReaderState.isNightMode) {
									nextPageButton.setVisibility(View.VISIBLE);
								}
							}
						} else {
							nextPageButton.setText(ReaderUtil.getFormattedString(context, R.string.reflowbook_onepage_return_next_page, countE));
							if(!AppConfig2.libraryMode || !ReaderState.isNightMode) {
								nextPageButton.setVisibility(View.VISIBLE);
							}
						}
					}
				}
			}
		}
	}

	private void animateAdjustMenu(boolean show) {

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bookMarkOnAdjustMenu
				.getLayoutParams();
		LayoutHeightRunnable2 runnable  = null;
		
		if(show) {
			runnable  = new LayoutHeightRunnable2(this, show, params);
		} else {
			runnable  = new LayoutHeightRunnable2(this, show, params);
		}
		
		Handler handler = new Handler();
		// Showing waits 300 ms and hiding 50 ms before the layout height runnable runs.
		int animationDuration = (show) ? 300 : 50;
		handler.postDelayed(runnable, animationDuration);

	}
	
	
	/**
	 * true clears FLAG_FULLSCREEN and shows the system UI; false sets fullscreen and dims the bars
	 * to low profile. Nothing changes on devices whose Build.BRAND is "Jide".
	 */
	private void setSystemBarsHidden(boolean hidden) {
	
		if(!android.os.Build.BRAND.equals("Jide")) {	
			Window window = getWindow();
			WindowManager.LayoutParams lp = window.getAttributes();
			
			if (hidden == true) {
				lp.flags = lp.flags & ~(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				bottomBar.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
			} else {
				lp.flags = lp.flags | WindowManager.LayoutParams.FLAG_FULLSCREEN;
				bottomBar.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			}
	
			window.setAttributes(lp);

		}
		
	}
	
	
	/**
	 * In library mode with a note syncer, the menu is handed to the syncer and the local panels
	 * are never shown. flagM is still set so later calls take neither branch.
	 */
	private void showSettingsMenu(boolean isDrag) {
		
		if(AppConfig2.libraryMode) {
			if(SyncRegistry.noteSyncer != null) {
				if(!flagM) {
					setSystemBarsHidden(true);
					DeviceUtils.setImmersiveMode(getWindow(), false);
				    
				    SyncRegistry.noteSyncer.setMenuVisible(true);
				    flagM = true;
				    
				    return;
				}
			}
		}
		
		// flagM stops an already open menu from being animated again.
		if (!flagM) {
			setSystemBarsHidden(true);
			
			animateAdjustMenu(true);
			if (!this.isPinchActive() && isDrag) {
				showToolbar();
				updatePageNavLabels(true);
			}
			
			// The close icon is hidden while the bookmark menu is open; hideBookmarkMenu restores
			// it.
			if (bookMarkOnMenu.getVisibility() == View.VISIBLE) {
				setCloseIconVisible(false);
			} else {
				setCloseIconVisible(true);
			}

			Animation slideUpRight = AnimationUtils.loadAnimation(context, R.anim.pump_bottom);
			settingsPanel.startAnimation(slideUpRight);
			settingsPanel.setVisibility(View.VISIBLE);
			
			Animation slideUpRight2 = AnimationUtils.loadAnimation(context, R.anim.pump_right);
			brightnessContainer.startAnimation(slideUpRight2);
			brightnessContainer.setVisibility(View.VISIBLE);
			flashView(brightnessContainer);
			
			Animation slideUpRight3 = AnimationUtils.loadAnimation(context, R.anim.pump_right);
			orientationLockCheckBox.startAnimation(slideUpRight3);
			orientationLockCheckBox.setVisibility(View.VISIBLE);
			scheduleHideMenu(orientationLockCheckBox);
			
			flagM = true;
		}
		
		// Immersive mode is switched off on every call, even when the menu was already open.
		DeviceUtils.setImmersiveMode(getWindow(), false);
		
	}
	
	
	private void setCloseIconVisible(boolean isVisible) {
		
		if(isVisible) {
			closeIcon.setClickable(true);
			closeIcon.setVisibility(View.VISIBLE);
		} else {
			closeIcon.setClickable(false);
			closeIcon.setVisibility(View.INVISIBLE);
		}
		
	}

	private void hideBookmarkMenu(boolean isAnimated) {
		
		if (bookMarkOnMenu.getVisibility() == View.VISIBLE) {
			setCloseIconVisible(true);
			if (isAnimated) {
				Animation slideDownLeft = AnimationUtils.loadAnimation(context,	R.anim.shrink_from_bottomleft_to_topright);
				bookMarkOnMenu.startAnimation(slideDownLeft);
			}
			bookMarkOnMenu.setVisibility(View.GONE);
		}
	}
	
	private void navigateToEntryPage(int pageNumber) {

		if(navigationEntries.size() == 0) return;
		
		int spineCount = ((NavPoint) navigationEntries.get(0)).pageDivisor;

		if(spineCount > 0) {
			pageNumber = (pageNumber + spineCount) / spineCount;
		}
		
		// Clamped so that zero or negative input still selects the first page.
		if (pageNumber <= 0) { pageNumber = 1; }
		
		// Paginated books are bounded by the total page count and resolved by page start.
		// Otherwise the number is taken as a one-based entry index, bounded by the list size.
		if(((NavPoint) navigationEntries.get(0)).paginated.equals("Y")) {
			
	        // only pages within the paginated range can be selected
	        if(pageNumber <= ((NavPoint) navigationEntries.get(0)).totalPages) {
	        	updateEntryForPage(pageNumber);
	        }
	        
		} else {
	        if(pageNumber <= navigationEntries.size() ) {
	        	showPendingEntry(pageNumber);
	        }
	    }
		
	}

	private void applySkipPageBreaks(boolean isGoPageBreak) {
		
		// Ignored unless auto turn is on and a media overlay player exists.
		if(autoTurnEnabled) {
	        if (mediaController != null) {
	        	mediaController.setSkipPageBreaks(isGoPageBreak);
	        }
		}
		
	}

	/**
	 * Picks the last entry whose start page (spineStartPage + pageInSpine) is at or below
	 * pageNumber. If none qualifies, index 0 is used.
	 */
	private void updateEntryForPage(int pageNumber) {
		
		int navPointIndex = 0;
		int packageNumberSliceSize = navigationEntries.size();
		int midleElement = packageNumberSliceSize / 2;
		
	    if (packageNumberSliceSize != 0) {
	    	
	    	// Short lists are scanned from the end. Longer lists first compare against the entry
	    	// at midleElement - 1 and scan only the half the page falls in. With 20 entries the
	    	// pivot is index 9: pages before its start scan 8 down to 0, and pages after it scan
	    	// 19 down to 9.
	    	if (packageNumberSliceSize <= 15) {
	    		
	    		for(int i = packageNumberSliceSize - 1; i >= 0; i--) {
	    			if(pageNumber >= ((NavPoint)navigationEntries.get(i)).spineStartPage + ((NavPoint)navigationEntries.get(i)).pageInSpine) {
	    				navPointIndex = i;
	    				break;
	    			}
	    		}

	        }  else {
	        	
	        	// larger lists are searched from the half the page falls into
	        	if (pageNumber < ((NavPoint)navigationEntries.get(midleElement -1)).spineStartPage + ((NavPoint)navigationEntries.get(midleElement -1)).pageInSpine) {
	        		
	        		for(int i= midleElement - 2; i >= 0; i--) {

	        			if(pageNumber >= ((NavPoint)navigationEntries.get(i)).spineStartPage + ((NavPoint)navigationEntries.get(i)).pageInSpine) {
	        				navPointIndex = i;
	        				break;
	        			}
	        				
	        		}

	        	} else if (pageNumber > ((NavPoint)navigationEntries.get(midleElement -1)).spineStartPage + ((NavPoint)navigationEntries.get(midleElement -1)).pageInSpine) {
	        		
	        		for(int i = packageNumberSliceSize -1; i >= midleElement -1; i--) {

	        			if(pageNumber >= ((NavPoint)navigationEntries.get(i)).spineStartPage + ((NavPoint)navigationEntries.get(i)).pageInSpine) {
	        				navPointIndex = i;
	        				break;
	        			}

	        		}

	        	} else {
	        		// Page equals the pivot entry's start exactly.
	        		navPointIndex =  midleElement -1; 
	        	}
	        	
	        }
	    	
			entryIndex = navPointIndex;
			pageCountB = pageNumber;
			
			currentPageText.setText(((NavPoint) navigationEntries.get(navPointIndex)).title);
			pageNaviNumber.setText(pageCountB + " / " + ((NavPoint) navigationEntries.get(navPointIndex)).totalPages);
			searchText = ((NavPoint) navigationEntries.get(navPointIndex)).title;
			
	    }
	    
    }

	/**
	 * Used before pagination finishes: pageIndex is one-based, so callers must keep it between 1
	 * and the list size. The page count shows "ready" until real numbers are known.
	 */
	private void showPendingEntry(int pageIndex) {
		if(navigationEntries.size() == 0) return;

        int pageIndexedByZero = pageIndex -1;
        entryIndex = pageIndexedByZero;
        int navPointIndex = pageIndexedByZero;
        currentPageText.setText(((NavPoint) navigationEntries.get(navPointIndex)).title);
        pageNaviNumber.setText("ready");
        searchText = context.getString(R.string.msg_title_will_appear_after_pagenation);
    	
    }

	
	@Override
	TtsSettings createTtsHelper() {
	    // The speech locale follows the book's language; pitch, rate and parenthesis reading come
	    // from stored preferences.
	    Locale preferredLocale = LocaleParser.parseLocale(currentBook.language);
	    boolean readInParentheses = PreferenceStore.getTtsReadTextInParen(context);
	    float pitch = PreferenceStore.getTtsPitch(context);
	    float rate = PreferenceStore.getTtsRate(context);
	    return new TtsSettings(preferredLocale, readInParentheses, pitch, rate);
	}
	
	
	@Override
	void lockOrientation() {
		super.lockOrientation();
		// Posted 30 ms later under the shared lock token, the same token unlockOrientation uses.
		eventHandler.postDelayedWithToken(new ResumeTask(this), lock, 30);
	}

	@Override
	void unlockOrientation() {
		super.unlockOrientation();
		eventHandler.postDelayedWithToken(new PauseTask(this), lock, 30);
	}

}
