package com.calrovio.epub.reader.epub;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.media.AudioManager;
import android.util.FloatMath;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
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
import com.calrovio.epub.lib.types.PageSide;
import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.lib.state.SyncRegistry;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.custom.DelayedHandler;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.database.ReaderCacheDao;
import com.calrovio.epub.reader.database.SmilDao;
import com.calrovio.epub.reader.database.SpineDao;
import com.calrovio.epub.reader.epub.setting.SettingKey;
import com.calrovio.epub.reader.model.AnnotationRecord;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.NavPoint;
import com.calrovio.epub.reader.model.PendingLoad;
import com.calrovio.epub.reader.opf.FallbackParser;
import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.reader.util.ReaderUtil;
import com.calrovio.epub.reader.widget.TtsControlListener;
import com.calrovio.epub.reader.widget.TtsControlPanel;
import com.calrovio.epub.reader.curl.Reflow_CurlView;
import java.util.ArrayList;

public class ReflowBookTwoPage extends BaseReaderActivity implements View.OnClickListener, PlaybackListener, PageListener, EventHandler, MenuControl, NavigationControl, SeekListener, PagerListener, ProgressListener, CloseListener, ReaderSettingsAccess, BookLoadListener, BookHost, ReaderView {

    int loadMode;
    private FrameLayout overlayLayout;
    private ImageView overlayCloseButton;
    boolean isLoaded;
    boolean allowPageTurn = true;
    private BookInfo settings = null;
    private PendingLoad currentSpineState = null;
    private int currentSpineCount = 0;

    // UI: bars and labels
    int statusBarHeight = 0;
    LinearLayout bottomBar = null;
    LinearLayout toolbarLayout = null;
    TextView backLabel = null;
    TextView forwardLabel = null;
    private ImageView bookmarkButton = null;
    private SeekBar progressBar = null;
    TextView contentLabel = null;
    TextView pageLabel = null;
    PageWebView pageWebView = null;
    ReflowWebView webViewLeft = null;
    ReflowWebView webViewLeftMid = null;
    ReflowWebView webViewLeftBack = null;
    ReflowWebView webViewRightBack = null;
    ReflowWebView webViewRight = null;
    ReflowWebView webViewRightMid = null;

    // Current pages
    private ReflowWebView leftPage = null;
    private ReflowWebView pendingPage = null;
    private ReflowWebView rightPage = null;
    private ReflowWebView waitingPage = null;
    private LinearLayout pageOverlay = null;
    private int pageSpacing = 0;
    private ArrayList markerList = new ArrayList<>();
    private int defaultFontSize = 12;
    private int defaultLineSpacing = 22;

    private int lastStateA = -1;
    private int lastIndex = -1;
    private String bookId = "";
    private String authorName = "";
    private String authorEmail = "";
    private String bookmarkTitle = "";
    private String bookmarkDate = "";
    private String anchorCache = "";

    // Navigation state
    SpineDao bookAccess = null;
    private int currentIndex = 0;
    private int pageIndex = 0;
    private boolean isBookmarking = false;
    private AnnotationRecord currentPageBookmark = null;
    private AnnotationRecord currentPosition = null;

    // Navigation stacks
    ArrayList backStack = new ArrayList<>();
    ArrayList forwardStack = new ArrayList<>();

    private int colorTheme = 0;
    AudioManager audioManager = null;
    private ArrayList bookmarkList = new ArrayList<>();
    private FootnotePopup footnotePopup = null;
    private int pageWidth = 1;
    boolean curlPending = false;
    private boolean curlRunning = false;
    private boolean curlReversed = false;
    private int curlDirection = 0;

    // Media/curl transitions
    Reflow_CurlView curlView = null;
    boolean useFirstPage = false;
    boolean leftBitmapReady = false;
    boolean rightBitmapReady = false;
    boolean bitmapsRecycled = false;
    Bitmap bitmapLeft = null;
    Bitmap bitmapRight = null;
    private int currentPage = 0;
    int currentPosition2 = 0;
    private boolean resumePending = false;
    boolean isDualPage = false;
    private ArrayList pendingPages = new ArrayList<>();
    private ArrayList searchResults = null;

    // Popup state
    private LinearLayout layerA = null;
    private LinearLayout layerB = null;
    private LinearLayout layerC = null;

    // UI handlers
    public final DelayedHandler handler = new BookMessageHandler(this);
    BroadcastReceiver receiver = new BookBroadcastReceiver(this);
    Runnable uiRunnable = null;

    private boolean isPaused = false;
    private ArrayList bookmarkItems = null;
    ArrayList pageList = new ArrayList<>();
    SeekBar progressBar2 = null;
    TtsControlPanel controlPanel = null;
    private TtsControlListener ttsControlListener = new TtsControlCallback(this);

    private void shareQuote(String event, int viewPosition) {
        String appName = getString(R.string.app_short_name);
        // The same text goes to the clipboard and to EXTRA_TEXT: the quoted selection, the author
        // name and email in angle brackets, then the app credit line.
        String text = "\"" + event + "\"\n" + authorName + ", <"+ authorEmail + ">" + "\n" + String.format(getString(R.string.share_format_content_from), appName) + "\n";

        ReflowWebView activeWebView = webViewFor(viewPosition);
        activeWebView.copyToClipboard(text);
                
    	Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, 
            String.format(getString(R.string.share_format_content_title), appName) 
            + " " + authorName + ", <" + authorEmail + ">");

        intent.putExtra(Intent.EXTRA_TEXT, text);

        Intent chooserIntent = Intent.createChooser(intent, 
            String.format(getString(R.string.share_format_chooser_title), appName));

        // The chooser is started in a new task.
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(chooserIntent);
    }
    
	/**
	 * Every view receives the book's clearSpines value, so none keeps an old one. Only the current
	 * pair is flagged for reload.
	 */
	private void resetPageSpines() {
		hideReflowViews();
        
        webViewLeft.setSpineClear(currentBook.clearSpines);
        webViewLeftMid.setSpineClear(currentBook.clearSpines);
        webViewLeftBack.setSpineClear(currentBook.clearSpines);
        webViewRightBack.setSpineClear(currentBook.clearSpines);
        webViewRight.setSpineClear(currentBook.clearSpines);
        webViewRightMid.setSpineClear(currentBook.clearSpines);

        getCurrentLeftView().reloadPending = true;
        getCurrentRightView().reloadPending = true;
        markerList.clear();
        contentLabel.setText(currentBook.title);
        pageLabel.setText("");
	}

	final void showPages() {
		
		// Mode 2 reloads straight away and ignores any pending state and the remembered mode.
		if (loadMode == 2) {
            renderPages();
		} else {
			
			if (currentSpineState != null) {
	             // The pending state is used once: kind 1 opens by title at page 1, kind 3 by date
	             // and kind 5 by anchor. Any other kind keeps the previous loadMode. The state is
	             // then dropped at 230 and 231.
	             switch (currentSpineState.kind) {
	                case 1: {
	                    bookmarkTitle = currentSpineState.title;
	                    currentBook.spineIndex = currentSpineState.spineIndex;
	                    currentBook.spinePage = 1;
	                    loadMode = 3;
	                    break;
	                }
	                case 3: {
	                    currentBook.spineIndex = currentSpineState.spineIndex;
	                    bookmarkDate = currentSpineState.date;
	                    loadMode = 4;
	                    break;
	                }
	                case 5: {
	                    currentBook.spineIndex = currentSpineState.spineIndex;
	                    anchorCache = currentSpineState.anchor;
	                    loadMode = 5;
	                    break;
	                }
	                default: {
	                	break;
	                }
	             }

	             settings = null;
	             currentSpineState = null;
			} else if (currentBook.spinePage == -99) {
				loadMode = 7;
	            currentPosition = new AnnotationRecord();
	            currentPosition.text = currentBook.annotationText;
	            currentPosition.href = currentBook.annotationHref;
	            currentPosition.fragment = currentBook.annotationFragment;
	            currentPosition.note = currentBook.annotationNote;
	            currentPosition.bookmarkIndex = currentBook.annotationBookmarkIndex;
			} else if (lastStateA == 2 && lastIndex == 2) {
				loadMode = 1;				
			} else {
				loadMode = 7;
	            currentPosition = new AnnotationRecord();
	            currentPosition.text = currentBook.annotationText;
	            currentPosition.href = currentBook.annotationHref;
	            currentPosition.fragment = currentBook.annotationFragment;
	            currentPosition.note = currentBook.annotationNote;
			}
			
			lastStateA = 2;
			lastIndex = 2;
            renderPages();
		}
	}
	
    private void renderPages() {
    	applyColorTheme();
    	resetPageSpines();
        hidePopup(false);
        // All six views get the same stamp before the counter moves on. loadCurrentPage later uses
        // currentPosition2 - 1, which is the stamp from the latest render: the first render stamps
        // 0, leaves the counter at 1, and pagination then runs with sequence 0.
        webViewLeft.pageCursorRef = currentPosition2;
        webViewLeftMid.pageCursorRef = currentPosition2;
        webViewLeftBack.pageCursorRef = currentPosition2;
        webViewRightBack.pageCursorRef = currentPosition2;
        webViewRight.pageCursorRef = currentPosition2;
        webViewRightMid.pageCursorRef = currentPosition2;
        currentPosition2++;

    	// Loading always starts in the current left view. A loadMode outside 1 to 7 clears and
    	// hides the views but loads nothing.
    	if (loadMode == 1) {
            getCurrentLeftView().loadSpine(currentBook, 1);
    	} else if (loadMode == 2) {
            getCurrentLeftView().reloadSpine(currentBook, 2);
    	} else if (loadMode == 3) {
            getCurrentLeftView().loadAtBookmarkTitle(currentBook, bookmarkTitle, 3);
    	} else if (loadMode == 4) {
    	    getCurrentLeftView().loadAtBookmarkDate(currentBook, bookmarkDate, 4);
    	} else if (loadMode == 5) {
    	    getCurrentLeftView().loadAtAnchor(currentBook, anchorCache, 5);
    	} else if (loadMode == 6) {
    	    getCurrentLeftView().loadAtBookmark(currentBook, currentPageBookmark, 6);
    	} else if (loadMode == 7) {
    	    getCurrentLeftView().loadAtPosition(currentBook, currentPosition, 7);
    	}
    }

    /**
     * defaultFontSize picks which two left views take the current and pending roles. A value other
     * than 10, 11 or 12 leaves both unchanged.
     */
    private void assignLeftViews() {
    	if (defaultFontSize == 10) {
        	leftPage = webViewLeftBack;
        	pendingPage = webViewLeftMid;
    	} else if (defaultFontSize == 11) {
        	leftPage = webViewLeft;
        	pendingPage = webViewLeftBack;
    	} else if (defaultFontSize == 12) {
        	leftPage = webViewLeftMid;
        	pendingPage = webViewLeft;
        }
    }

    /**
     * defaultLineSpacing picks the right pair in the same way. A value other than 20, 21 or 22
     * leaves both unchanged.
     */
    private void assignRightViews() {
    	if (defaultLineSpacing == 20) {
        	rightPage = webViewRightMid;
        	waitingPage = webViewRight;
    	} else if (defaultLineSpacing == 21) {
        	rightPage = webViewRightBack;
        	waitingPage = webViewRightMid;
    	} else if (defaultLineSpacing == 22) {
        	rightPage = webViewRight;
        	waitingPage = webViewRightBack;
        }
    }

    /**
     * The current pair is raised and given positions 2 (left) and 3 (right) while the group is
     * hidden; the group is then shown again.
     */
    final void showLeftRight() {
        getCurrentLeftView().setVisible(true);
        getCurrentRightView().setVisible(true);
        hideReflowWebViews();
        getCurrentLeftView().bringToFront();
        getCurrentRightView().bringToFront();
        getCurrentLeftView().setPagePosition(2);
        getCurrentRightView().setPagePosition(3);
        showReflowWebViews();
    }

	final void swapSpinesForward() {
        // Skipped while the right view sits at spine 0, page 1. Also skipped when the left page
        // number is even.
        if (getCurrentRightView().getSpineIndex() != 0 || getCurrentRightView().getSpinePage() != 1) {
    		if (getCurrentLeftView().getSpinePageNumber() % 2 != 0) {
                assignLeftViews();

                // Both settings pairs are read before any navigation step moves the views.
                BookInfo spineSettings = ReaderUtil.cloneBookInfo(getCurrentLeftView().getSpineSettings());
                BookInfo pendingSettings = ReaderUtil.cloneBookInfo(getCurrentLeftView().getSpineSettings());
                
                assignRightViews();
                BookInfo spineSettings2 = ReaderUtil.cloneBookInfo(getCurrentRightView().getSpineSettings());
                BookInfo pendingSettings2 = ReaderUtil.cloneBookInfo(getCurrentRightView().getSpineSettings());

                navigateInSpread(spineSettings, 1);                    	
                goToNextPage(pendingSettings, 1);

                // When the left view is on the book's last page, the right page loads the left
                // view's spine instead of being filled from the right view's settings.
                if (getCurrentLeftView().getSpinePageNumber() == getCurrentLeftView().getBookTotalPage()) {
                    rightPage.loadSpine(getCurrentLeftView().getSpineSettings(), 1);
                } else {
                    fillRightPage(spineSettings2, 1);
                    advanceSpinePage(pendingSettings2, 1);
                }
            }
        }    				
	}

	final void updateProgress() {
		// With no markers this does nothing. resetPageSpines clears them, so progress stays frozen
		// until they are filled again.
		if (markerList.size() != 0) {
	        int progress = 0;
	        if (((NavPoint) markerList.get(0)).flag.equals("Y")) {
	            int currentPageIndex = currentPageNumber();
	            // currentPageNumber returns -2 when there is no page total and 0 in layout mode 3;
	            // both are lifted to page 1 here.
	            if (currentPageIndex < 1) {
	                currentPageIndex = 1;
	            }
	            int step = ((NavPoint) markerList.get(0)).step;
	            if (step > 0) {
	                // Page-based progress with step 5: on the start page 4 it is 5 * 4 = 20; on
	                // page 4 otherwise it is (4 - 1) * 5 = 15; on page 1 that is not the start
	                // page it is 0. With no positive step the page number itself is used.
	                if (currentPageIndex == ((NavPoint) markerList.get(0)).startPage) {
	                    progress = step * currentPageIndex;
	                } else if (currentPageIndex > 1) {
	                    progress = currentPageIndex * step - step;
	                } else {
	                    progress = 0;
	                }
	            } else {
	                progress = currentPageIndex;
	            }
	        } else {
	            int spreadIndex = getCurrentLeftView().getSpineIndex();
	            if (spreadIndex < 0) {
	                spreadIndex = 0;
	            }
	            int step = ((NavPoint) markerList.get(0)).step;
	            // On the last spine's last page the index is set to the bar's maximum before the
	            // shared formula runs; the single-spine case at 395 does not use it.
	            if (spreadIndex == getCurrentLeftView().getSpineSize() - 1) {
	                if (getCurrentLeftView().getSpinePage() == getCurrentLeftView().getSpineTotalPage()) {
	                    spreadIndex = progressBar.getMax();
	                } else if (step > 0) {
		                if (spreadIndex > 0) {
		                	spreadIndex = step * spreadIndex - step;
		                }
	                }
	            } else if (step > 0) {
	                if (spreadIndex > 0) {
	                	spreadIndex = step * spreadIndex - step;
	                }
	            }
	            
	            int spreadTotal = getCurrentLeftView().getSpineSize();	            
	            int spinePageTotal = markerList.size();
	            float spreadRatio = (float) getCurrentLeftView().getSpinePage() / getCurrentLeftView().getSpineTotalPage();
	            float pageRatio = (float) spinePageTotal / (float)spreadTotal;	            
	            float leftoverRatio = (float) progressBar.getMax() / (float)spinePageTotal;
	            // The zero test uses the index after the step adjustment, so with a positive step
	            // spine 1 also counts as index 0 here.
	            if (spreadIndex == 0 && getCurrentRightView().getSpineIndex() == 0 && getCurrentRightView().getSpinePage() == 1) {
	                progress = 0;
	            } else if (spreadTotal == 1) {
	                progress = (int) FloatMath.ceil(spreadRatio * (float) progressBar.getMax());
	            } else {
	                // Spine-based progress adds two rounded-up parts. With 10 spines, 20 markers,
	                // a bar max of 100, spreadIndex 3 and page 2 of 4: ceil(3 * 2) + ceil(0.5 * 5)
	                // = 6 + 3 = 9.
	                progress = ((int) FloatMath.ceil((float) spreadIndex * pageRatio) + ((int) FloatMath.ceil(spreadRatio * leftoverRatio)));
	            }
	        }
	
	        // The bar does not move while bookmarking. The second bar mirrors it only on an
	        // external display in night mode.
	        if (!isBookmarking) {
	            progressBar.setProgress(progress);
	            if (AppConfig2.externalDisplay && ReaderState.isNightMode && progressBar2 != null) {
	                progressBar2.setProgress(progress);
	            }
	        }
        }
    }

    /**
     * Passes defaultFontSize, the same value that picks the left views, and clears the bookmarking
     * flag so progress can move again.
     */
    private void reloadLeft() {
        getCurrentLeftView().pageLoader.reset();
        isBookmarking = false;
        colorTheme = 0;
        saveStaticSettings(getCurrentLeftView().getSpineSettings(), defaultFontSize, 2);
    }

    private void reloadRight() {
        getCurrentRightView().pageLoader.reset();
        isBookmarking = false;
        colorTheme = 0;
        saveStaticSettings(getCurrentRightView().getSpineSettings(), defaultLineSpacing, 2);
    }

    /**
     * Returns -2 when the book has no page total and 0 in layout mode 3.
     */
    private int currentPageNumber() {
        if (getCurrentLeftView().getBookTotalPage() > 0) {            
            if (getCurrentLeftView().layoutMode == 3) {
                return 0;
            }
            return getCurrentLeftView().getSpinePageNumber();
        }
        return -2;
    }
    
    final void startPreloadThread() {
        PreloadThread preloadThread = new PreloadThread(this);
        // A daemon thread does not keep the process alive once other threads end.
        preloadThread.setDaemon(true);
        preloadThread.start();
	}
    
    /**
     * Pagination runs only for a positive current spine and while page turns are allowed. Zero or
     * less refreshes every web view instead.
     */
    final void loadCurrentPage() {
        BookInfo updatedSettings = ReaderUtil.cloneBookInfo(currentBook);
        int currentSpine = bookAccess.getCurrentSpine(updatedSettings);
        if (currentSpine > 0) {
            if (allowPageTurn) {
                pageWebView.loadSequence = currentPosition2 - 1;
                pageWebView.startPagination(updatedSettings, handler, getCurrentLeftView().getSpineSize(), currentPage);
            }
        } else {
            refreshAllWebViews();
        }
    }
    
	/**
	 * Clears both history stacks and stops media in all six views, not only the visible pair,
	 * before the book is parsed again from bookId.
	 */
	private void resetBookState() {
        backLabel.setVisibility(View.INVISIBLE);
        forwardLabel.setVisibility(View.INVISIBLE);
        backStack.clear();
        forwardStack.clear();
        webViewLeft.stopMedia();
        webViewLeftMid.stopMedia();
        webViewLeftBack.stopMedia();
        webViewRightBack.stopMedia();
        webViewRight.stopMedia();
        webViewRightMid.stopMedia();
        webViewLeft.setMediaLayerState((int[]) null, -1, true);
        webViewLeftMid.setMediaLayerState((int[]) null, -1, true);
        webViewLeftBack.setMediaLayerState((int[]) null, -1, true);
        webViewRightBack.setMediaLayerState((int[]) null, -1, true);
        webViewRight.setMediaLayerState((int[]) null, -1, true);
        webViewRightMid.setMediaLayerState((int[]) null, -1, true);
        pageSpacing = 0;
        currentBook.spinePage = -99;
        currentBook = bookAccess.parseBookKey(bookId);
		if (overlayLayout.getVisibility() == View.VISIBLE) {
	    	closeVideoFullScreenButton();
 	    }
		
	if (controlPanel != null && controlPanel.isShowing()) {
            controlPanel.dismiss();
            getCurrentLeftView().dragMode = false;
	    	getCurrentRightView().dragMode = false;
    }
	
	// Drag mode is reset only when the panel was actually dismissed.
	if (highlightItems.dismissIfShowing()) {
    	getCurrentLeftView().dragMode = false;
    	getCurrentRightView().dragMode = false;
    }											                		

	if (getCurrentLeftView().highlightHandler2 != null) {
		if (getCurrentLeftView().highlightHandler2.isShowing()) {
			getCurrentLeftView().hideHighlight(1);
	    	getCurrentLeftView().dragMode = false;
        }
	}

	if (getCurrentRightView().highlightHandler2 != null) {
		if (getCurrentRightView().highlightHandler2.isShowing()) {
        	getCurrentRightView().hideHighlight(1);
	    	getCurrentRightView().dragMode = false;
        }
	}

	if (getCurrentLeftView().selectionListener != null) {
		if (getCurrentLeftView().selectionListener.isShowing()) {
			getCurrentLeftView().hideSelection();
		    getCurrentLeftView().dragMode = false;
        }								                		
	}
	if (getCurrentRightView().selectionListener != null) {
		if (getCurrentRightView().selectionListener.isShowing()) {
			getCurrentRightView().hideSelection();
		    getCurrentRightView().dragMode = false;
        }
	}
	if (footnotePopup != null && footnotePopup.isShowing()) {
            footnotePopup.dismiss();
            getCurrentLeftView().dragMode = false;
	    	getCurrentRightView().dragMode = false;
    }																								
	
        restoreReadingMode();              
	}
	
	/**
	 * Layer type 1 is the software layer. Theme mode 3 multiplies every view's pixels by the theme
	 * color through one shared paint. Other modes set a null paint, which removes the filter.
	 */
	private void resetFontSize() {
		int layoutFlags = PreferenceStore.getThemeMode(context);
		
		if (layoutFlags == 3) {
			Paint paint = new Paint();
			paint.setColorFilter(new LightingColorFilter(DeviceUtils.getThemeColor(context, layoutFlags), 0));
			webViewLeft.setLayerType(1, paint);
			webViewLeftMid.setLayerType(1, paint);
			webViewLeftBack.setLayerType(1, paint);
			webViewRightBack.setLayerType(1, paint);
			webViewRight.setLayerType(1, paint);
			webViewRightMid.setLayerType(1, paint);
		} else {
			webViewLeft.setLayerType(1, null);
			webViewLeftMid.setLayerType(1, null);
			webViewLeftBack.setLayerType(1, null);
			webViewRightBack.setLayerType(1, null);
			webViewRight.setLayerType(1, null);
			webViewRightMid.setLayerType(1, null);
        }
	}
	
	/**
	 * Covers all six views. Unlike resetBookState, this leaves dragMode untouched.
	 */
	private void cancelPopups() {
        if (controlPanel != null && controlPanel.isShowing()) {
            controlPanel.dismiss();
        }
        
        highlightItems.dismissIfShowing();
    
    	if (footnotePopup != null) {
            if (footnotePopup.isShowing()) {
                footnotePopup.dismiss();
            }
        }
        if (webViewLeft.highlightHandler2 != null) {
            if (webViewLeft.highlightHandler2.isShowing()) {
                webViewLeft.highlightHandler2.dismiss();
            }
        }
        if (webViewLeftMid.highlightHandler2 != null) {
            if (webViewLeftMid.highlightHandler2.isShowing()) {
                webViewLeftMid.highlightHandler2.dismiss();
            }
        }
        if (webViewLeftBack.highlightHandler2 != null) {
            if (webViewLeftBack.highlightHandler2.isShowing()) {
                webViewLeftBack.highlightHandler2.dismiss();
            }
        }
        if (webViewRightBack.highlightHandler2 != null) {
            if (webViewRightBack.highlightHandler2.isShowing()) {
                webViewRightBack.highlightHandler2.dismiss();
            }
        }
        if (webViewRight.highlightHandler2 != null) {
            if (webViewRight.highlightHandler2.isShowing()) {
                webViewRight.highlightHandler2.dismiss();
            }
        }
        if (webViewRightMid.highlightHandler2 != null) {
            if (webViewRightMid.highlightHandler2.isShowing()) {
                webViewRightMid.highlightHandler2.dismiss();
            }
        }
        if (webViewLeft.selectionListener != null) {
            if (webViewLeft.selectionListener.isShowing()) {
                webViewLeft.selectionListener.dismiss();
            }
        }
        if (webViewLeftMid.selectionListener != null) {
            if (webViewLeftMid.selectionListener.isShowing()) {
                webViewLeftMid.selectionListener.dismiss();
            }
        }
        if (webViewLeftBack.selectionListener != null) {
            if (webViewLeftBack.selectionListener.isShowing()) {
                webViewLeftBack.selectionListener.dismiss();
            }
        }
        if (webViewRightBack.selectionListener != null) {
            if (webViewRightBack.selectionListener.isShowing()) {
                webViewRightBack.selectionListener.dismiss();
            }
        }
        if (webViewRight.selectionListener != null) {
            if (webViewRight.selectionListener.isShowing()) {
                webViewRight.selectionListener.dismiss();
            }
        }
        if (webViewRightMid.selectionListener != null) {
            if (webViewRightMid.selectionListener.isShowing()) {
                webViewRightMid.selectionListener.dismiss();
            }
        }
    }

    /**
     * Every path posts its runnable with the same 30 ms delay.
     */
    final void scheduleLoad() {

		if (AppConfig.skipSmilCheck) {
			handler.postDelayed(new ShowSecondaryViewRunnable(this), 30L);
		} else {
    		SmilDao smilDb = new SmilDao(context);
    		// isPaused is true only when SMIL entries exist for this owner, store and book. Sync
    		// entries then refill searchResults, which is created on first use.
    		if (smilDb.countEntries(currentBook.ownerId, currentBook.storeId, currentBook.bookId) > 0) {
    			isPaused = true;
    			handler.postDelayed(new ShowViewRunnable(this), 30L);    				
    			if (smilDb.countSyncEntries(currentBook.ownerId, currentBook.storeId, currentBook.bookId) > 0) {
    		        if (searchResults == null) {    		        	
    		        	searchResults = new ArrayList<>();    		        	
    		        }
    		        searchResults.clear();
    		        smilDb.loadEntries(searchResults, currentBook.ownerId, currentBook.storeId, currentBook.bookId);    				
    			}
    		} else {
    			isPaused = false;
    			handler.postDelayed(new HideViewRunnable2(this), 30L);
    		}
		}
    }

	/**
	 * The parsed result goes into bookmarkItems; searchResults is not touched.
	 */
	final void loadSearchResults() {
        FallbackParser opf = new FallbackParser();
        bookmarkItems = opf.parse(currentBook.bookDir, currentBook.opfPath, currentBook.epubFileName, currentBook.drmId, currentBook.drmVersion, context);    	
    }

	private void resetFontSizeDefault() {
        resetTextStyle(false, -1, "", "", "", "", "");                	
        currentBook.fontFamily = 900000;
        applySetting(SettingKey.FONT_FAMILY, currentBook.fontFamily);
	}

	private void clearMarks() {
		pageList.clear();
		ReaderCacheDao db = new ReaderCacheDao(context);
		db.clear();													
	}
	
	/**
	 * Reports only on an external display in night mode with a callback registered. Each side
	 * reports whether its view holds any annotation items.
	 */
	final void updateTtsNav() {    	
    	if (AppConfig2.externalDisplay) {
	        if (ReaderState.isNightMode) {
	        	if (SyncRegistry.callback != null) {
		            boolean left = getCurrentLeftView().annotationItems.size() > 0;
		            boolean right = getCurrentRightView().annotationItems.size() > 0;
		            
		            SyncRegistry.callback.setAnnotationState(left, PageSide.LEFT);
		            SyncRegistry.callback.setAnnotationState(right, PageSide.RIGHT);	        		        		
	        	}	
	        }	    		
    	}    		                	
	}
	
    /**
     * Without a TTS helper nothing happens. In layout mode 3 the selection and both book snapshots
     * come from the right view; otherwise they come from the left view.
     */
    private void startTextSelection() {
		TtsSettings ttsHelper = getTtsHelper();
		if (ttsHelper != null) {
			controlPanel = new TtsControlPanel(context, ttsHelper.getEngine(), ttsHelper.getLanguage(), ttsHelper.getSpeed(), ttsControlListener);
												                		
	    	getCurrentLeftView().dragMode = true;
	    	getCurrentRightView().dragMode = true;
	    	
            if (getCurrentLeftView().layoutMode == 3) {
                getCurrentLeftView().prepareRightSelection();
                currentBook = ReaderUtil.cloneBookInfo(getCurrentRightView().getSpineSettings());
                savedBook = ReaderUtil.cloneBookInfo(getCurrentRightView().getSpineSettings());
            } else {
                getCurrentLeftView().prepareLeftSelection();
                currentBook = ReaderUtil.cloneBookInfo(getCurrentLeftView().getSpineSettings());
                savedBook = ReaderUtil.cloneBookInfo(getCurrentLeftView().getSpineSettings());
            }
	        int w2 = DeviceUtils.getSideInset(this, context);
	        // The panel is offset by the side inset plus the bookmark button's measured width,
	        // which is 0 before layout.
	        int edgeInset = w2 + bookmarkButton.getMeasuredWidth();
            controlPanel.show(toolbarLayout, statusBarHeight, edgeInset);				
		}
    }
	
	/**
	 * Same selection setup as startTextSelection, but it shows the highlight items using only the
	 * side inset.
	 */
	private void repaginate() {
    	getCurrentLeftView().dragMode = true;
    	getCurrentRightView().dragMode = true;
        if (getCurrentLeftView().layoutMode == 3) {
            getCurrentLeftView().prepareRightSelection();
            currentBook = ReaderUtil.cloneBookInfo(getCurrentRightView().getSpineSettings());
            savedBook = ReaderUtil.cloneBookInfo(getCurrentRightView().getSpineSettings());
        } else {
            getCurrentLeftView().prepareLeftSelection();
           currentBook = ReaderUtil.cloneBookInfo(getCurrentLeftView().getSpineSettings());
           savedBook = ReaderUtil.cloneBookInfo(getCurrentLeftView().getSpineSettings());
        }
        int w1 = DeviceUtils.getSideInset(this, context);
        highlightItems.show(toolbarLayout, w1);						    			
	}

	/**
	 * Any queued hide is cancelled first, so at most one is pending. The runnable is created once
	 * and reused.
	 */
	private void scheduleHide(View view) {
        cancelHide(view);
        if (uiRunnable == null) {
            uiRunnable = new HideHeaderRunnable(this);            
        }

        // cancelHide removes the runnable only while isLoaded is false, so this must be cleared
        // before posting.
        isLoaded = false;
        view.postDelayed(uiRunnable, 1500L);
	}

    /**
     * With markers present only the position is refreshed; otherwise the bar's maximum is
     * recomputed first.
     */
    private void updateFromSettings(BookInfo arg) {
        if (markerList.size() > 0) {
            updateProgress();
        } else {
            applySettings(arg);
        }
    }
    
    private void fillRightPage(BookInfo arg, int arg2) {
        int spineIndex2 = getCurrentRightView().getSpineSize();
        int pageIndex2 = getCurrentRightView().getSpineTotalPage();
        // Nothing happens when the right view has no spines, or exactly one spine with one page.
        if (spineIndex2 != 0 && (spineIndex2 != 1 || pageIndex2 != 1)) {
            int offset = 2;
            if (arg2 == 1) {
                offset = 1;
            }
            // Views in layout mode 1 keep their own clearSpines value.
            if (rightPage.layoutMode != 1) {
                rightPage.setSpineClear(currentBook.clearSpines);
            }
            int pageIndex3 = rightPage.loadedSpines.size();
            // When the right page has no loaded spines it loads the spine before arg. At spine 0
            // there is no previous spine, so nothing loads.
            if (pageIndex3 == 0) {
                BookInfo updatedArg = ReaderUtil.cloneBookInfo(arg);
                if (arg.spineIndex != 0) {
                    int pageIndex = arg.spinePage - offset;
                    updatedArg.spineIndex = arg.spineIndex - 1;
                    // Odd pages outside layout mode 4 open at the spine's end marker
                    if (getCurrentRightView().layoutMode != 4 && arg.spinePage % 2 == 1) {
                        updatedArg.spinePage = -130328;
                    } else {
                        updatedArg.spinePage = -121028;
                    }
                    
                    rightPage.loadSpine(updatedArg, 1);
                }
            } else {
                int pageIndex = arg.spinePage - offset;
                int pageIndex4 = arg.spineIndex;
                int spineIndex5 = rightPage.getSpineIndex();
                int pageIndex6 = rightPage.getSpinePage();                                                            
                
                if (pageIndex4 != 0) {
                	// The pre-decrement both compares against and stores the previous spine: for
                	// arg.spineIndex 5 the target is spine 4. The right page reloads only when it
                	// is not already on that spine.
                	if (spineIndex5 != --pageIndex4) {
                        rightPage.displayMode = 1;
		                rightPage.pageState2.spineIndex = pageIndex4;
		                if (getCurrentRightView().layoutMode != 4 && arg.spinePage % 2 == 1) {
		                    rightPage.pageState2.spinePage = -130328;
		                } else {
		                    rightPage.pageState2.spinePage = -121028;
		                }
		               
		                rightPage.loadSpineIndex(rightPage.pageState2.spineIndex);
                	}
                }
            }
        }
    }

    private void showRightSide(BookInfo arg2, int arg3, int arg4) {
    	// Acts only when arg3 matches defaultLineSpacing, the same value reloadRight passes to
    	// saveStaticSettings.
    	if (arg3 == defaultLineSpacing) {
            int spineSize = getCurrentRightView().getSpineSize();
            int layoutMode = getCurrentRightView().layoutMode;
            if (spineSize != 0 || layoutMode != 1) {
                syncRightSpine(arg2.spinePage);
                showLeftRight();
                if (arg2.spineIndex == 0 && arg2.spinePage == 1) {
                	getCurrentRightView().setPageMode(1, ReflowWebView.LAYOUT_SPREAD);
                    // On the book's first page the counter goes 0 to 1, then 1 to 2 with settings
                    // cleared. After that it stays at 2.
                    if (currentSpineCount == 0) {
                    	currentSpineCount = 1;
                    } else if (currentSpineCount == 1) {
                    	currentSpineCount = 2;
                    	settings = null;
                    }
                } 
                
                assignRightViews();            		                

                if (getCurrentRightView().annotationItems.size() > 0) {
                    // This is true unless there is an external display in night mode.
                    if (!AppConfig2.externalDisplay || AppConfig2.externalDisplay && !ReaderState.isNightMode) {
                        showMenu(arg3);
                    }
                }
                
                if (getCurrentRightView().isPageReady && isDualPage) {
                	isDualPage = false;
                    showControls(true);
                }

                updateSpineHistory(arg4);
                updateReturnButtons(true);
                // arg4 1 fills the right page only, 2 advances only, and 0 does both. Any other
                // value does neither.
                if ((arg4 == 1) || arg4 == 0) {
                    fillRightPage(arg2, 2);
                }
                if ((arg4 == 2) || arg4 == 0) {
                    advanceSpinePage(arg2, 2);
                }
            }
        }
    }
					
	private void openImagePopup(String event, int viewPosition) {
		Intent mainIntent = new Intent(context, ImagePopup.class);
		mainIntent.putExtra("intent_book_id", currentBook.bookId);
		mainIntent.putExtra("intent_epub_file_name", currentBook.epubFileName);
		mainIntent.putExtra("intent_drm_id", currentBook.drmId);
		mainIntent.putExtra("intent_drm_version", currentBook.drmVersion);
		// The OPF directory comes from the view that raised the event, so relative image paths
		// resolve against that view's spine.
		String path = webViewFor(viewPosition).getSpineOpfDir();
		mainIntent.putExtra("intent_opf_dir", path);
		mainIntent.putExtra("intent_image_file_src", event);
		startActivity(mainIntent);
		// Passing 0 and 0 opens the popup without a transition animation.
		overridePendingTransition(0, 0);			
	}

    private void cancelHide(View view) {
        if (!isLoaded && uiRunnable != null) {
            view.removeCallbacks(uiRunnable);
        }
    }
    
    private void applySettings(BookInfo arg2) {
    	// The maximum is set before the progress, so the new value is measured against the new
    	// range.
    	updateProgressMax(arg2);
        updateProgress();
    }    
}
