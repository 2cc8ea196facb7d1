package com.calrovio.epub.reader.epub;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.media.AudioManager;
import android.os.Handler;
import android.util.FloatMath;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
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
import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.lib.state.SyncRegistry;
import com.calrovio.epub.lib.types.PageSide;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.custom.DelayedHandler;
import com.calrovio.epub.reader.custom.VerticalSeekBar;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.database.ReaderCacheDao;
import com.calrovio.epub.reader.database.SmilDao;
import com.calrovio.epub.reader.database.SpineDao;
import com.calrovio.epub.reader.epub.setting.SettingKey;
import com.calrovio.epub.reader.highlight.SelectionHandleOverlay;
import com.calrovio.epub.reader.media.MediaOverlayPlayer;
import com.calrovio.epub.reader.media.PlaybackState;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.NavPoint;
import com.calrovio.epub.reader.opf.FallbackParser;
import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.reader.util.ReaderUtil;
import com.calrovio.epub.reader.widget.TtsControlListener;
import com.calrovio.epub.reader.widget.TtsControlPanel;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Reader activity that shows a reflowable book through three ReflowWebViews (left, center, right)
 * plus a pagination view, and drives the seek bar, media overlay playback, popups and sharing.
 */
public class ReflowBookScrollPage extends BaseReaderActivity implements View.OnClickListener, PlaybackListener, PageListener,
		EventHandler, MenuControl, NavigationControl, SeekListener, PagerListener, ProgressListener, CloseListener, ReaderSettingsAccess, BookLoadListener, BookHost, ReaderView {

	private FrameLayout menuLayout;
	private ImageView overlayImage;
	boolean pageReady;
	boolean canNavigate = true;
	private String currentUrl = "";
	private int loadStep = 0;
	int anchorOffset = 0;

	// User Interface
	LinearLayout settingsPanel = null;
	private TextView pageLabel = null;
	TextView leftLabel = null, nextPageButton = null;
	ImageView optionIcon = null, searchIcon = null;
	private ImageView closeIcon = null;
	private LinearLayout bookMarkOnMenu = null;
	private VerticalSeekBar moveSeekBar = null;

	// Page Views
	PageWebView pageWebView = null;
	EPubTtsWebView ttsWebView = null;
	ReflowWebView leftWebView = null, centerWebView = null, rightWebView = null;

	private MediaOverlayMenu contextMenu = null;

	// Content
	private ArrayList navigationEntries = new ArrayList();
	private int lastOrientation = -1;

	private String bookId = "", bookTitle = "", bookAuthor = "", anchorText = "";
	SpineDao bookLoader = null;
	private boolean highlightMode = false;
	ArrayList bookmarkList = new ArrayList();
	ArrayList bookmarkList2 = new ArrayList();
	AudioManager audioManager = null;

	private FootnotePopup annotationPanel = null;

	boolean leftViewReady = false, centerViewReady = false, rightViewReady = false, layoutChangePending = false;
	private boolean firstPageMsgShown = false;
	private int totalPages = 0;
	int layoutMode = 0;
	private ArrayList bookmarkList3 = null;
	private LinearLayout bottomMarginLayout = null, bottomMarginLayout2 = null, colorMenu = null, contentLayout = null, bottomBarLayout2 = null,
			extraLayout = null;

	// Search
	String searchText = "";

	private int highlightIndex = -1;
	private boolean autoTurnOn = false;
	private boolean finishRequested = false;
	private boolean restartPending = false;
	private int pendingPage = 0, pendingOffset = 0;

	private SelectionHandleOverlay highlightManager = null;
	private boolean selectionActive = false;

	public final DelayedHandler eventHandler = new ScrollPageHandler(this);

	// Receivers
	BroadcastReceiver screenReceiver = new PageBroadcastReceiver(this);

	Runnable hideMenuTask = null;

	private MediaOverlayPlayer mediaController = null;
	private boolean mediaActive = false;
	boolean autoTurnEnabled = false;
	private boolean ttsEnabled = false;

	private PlaybackState mediaState = PlaybackState.STOPPED;

	private boolean resumePending = false;

	private int resumeIndex = -1;
	private ArrayList annotationList = null;
	ArrayList bookmarkList4 = new ArrayList();

	SeekBar pageSeekBar = null;
	TtsControlPanel popupDialog = null;
	private TtsControlListener popupListener = new SearchResultListener(this);

	final void updateSeekProgress() {
		if (navigationEntries.size() != 0) {
			int page = 0;

			// Position taken from the book's own page numbers
			if (((NavPoint) navigationEntries.get(0)).pageListFlag.equals("Y")) {
				page = getActiveWebView().getSpinePageNumber();

				int offset = ((NavPoint) navigationEntries.get(0)).scale;

				if (offset > 0) {
					// The last-page check comes first, so a one-page list maps page 1 to the
					// maximum, not to 0.
					if (page == ((NavPoint) navigationEntries.get(0)).pageCount) {
						page *= offset;
					} else if (page > 1) {
						page *= offset;
						page -= offset;
					} else {
						page = 0;
					}
				}
			} else {
				int spine = getActiveWebView().getSpineIndex();
				int offset = ((NavPoint) navigationEntries.get(0)).scale;
				// The last page of the last spine item pins the bar to its maximum, so rounding
				// never leaves it short at the end of the book.
				if (spine == getActiveWebView().getSpineSize() - 1 && getActiveWebView().getSpinePage() == getActiveWebView().getSpineTotalPage()) {
					spine = moveSeekBar.getMax();
				} else if (offset > 0) {
					if (spine > 0) {
						spine *= offset;
						spine -= offset;
					} else {
						spine = 0;
					}
				}

				int count = getActiveWebView().getSpineSize();
				int size = navigationEntries.size();

				// Progress is the scaled start of the spine item plus the fraction read inside it.
				// With max 500, 5 TOC entries, 5 spine items, spine 2 and page 3 of 6: spine
				// becomes 100, skipPercent is 1, position is 100, so progress is 100 + 50 = 150.
				float pagePercent = (float) getActiveWebView().getSpinePage() / getActiveWebView().getSpineTotalPage();
				float skipPercent = (float) size / count;
				float position = (float) moveSeekBar.getMax() / size;

				// The very first page of the book always shows as 0.
				if (spine == 0 && getActiveWebView().getSpineIndex() == 0 && getActiveWebView().getSpinePage() == 1) {
					page = 0;
				} else if (count == 1)
					page = (int) FloatMath.ceil(moveSeekBar.getMax() * pagePercent);
				else {
					page = (int) FloatMath.ceil(spine * skipPercent);
					page += (int) FloatMath.ceil(position * pagePercent);
				}
			}

			// The seek bar is left alone in highlight mode. The second bar follows only when sync
			// features and night mode are both on.
			if (!highlightMode) {
				moveSeekBar.setProgressAndThumb(page);

				if (AppConfig2.syncFeaturesEnabled && ReaderState.isNightMode) {
					if (pageSeekBar != null) {
						pageSeekBar.setProgress(page);
					}
				}
			}
		}
	}

	final void startBackgroundTask() {
		Thread thread = new BackgroundTaskThread(this);

		// Daemon, so this thread does not keep the process alive.
		thread.setDaemon(true);
		thread.start();
	}

	final void loadCurrentPage() {
		BookInfo pageData = ReaderUtil.cloneBookInfo(bookInfo);

		// Pagination starts only when the current spine lookup returns a positive value and
		// navigation is allowed. Otherwise the pages are marked dirty.
		if (bookLoader.getCurrentSpine(pageData) > 0) {
			if (canNavigate) {
				pageWebView.displayMode = layoutMode - 1;
				pageWebView.startPagination(pageData, eventHandler, getActiveWebView().getSpineSize(), totalPages);
			}
		} else {
			markPagesDirty();
		}
	}

	private void resetPageState() {
		leftLabel.setVisibility(View.INVISIBLE);
		nextPageButton.setVisibility(View.INVISIBLE);

		bookmarkList.clear();
		bookmarkList2.clear();

		leftWebView.stopMedia();
		centerWebView.stopMedia();
		rightWebView.stopMedia();

		leftWebView.setMediaLayerState(null, -1, true);
		centerWebView.setMediaLayerState(null, -1, true);
		rightWebView.setMediaLayerState(null, -1, true);

		// The outgoing bookInfo is tagged with -99 before it is replaced by a fresh parse of the
		// book key.
		bookInfo.pagePosition = -99;
		bookInfo = bookLoader.parseBookKey(bookId);

		if (menuLayout.getVisibility() == View.VISIBLE)
			hideOverlayView();

		// Closing any of these popups also clears dragMode on the active view, so touches reach
		// the page again.
		if (popupDialog != null && popupDialog.isShowing()) {
			popupDialog.dismiss();
			getActiveWebView().dragMode = false;
		}

		if (contextMenu != null && contextMenu.isShowing()) {
			contextMenu.dismiss();
			getActiveWebView().dragMode = false;
		}

		if (highlightItems.dismissIfShowing()) {
			getActiveWebView().dragMode = false;
		}

		if (getActiveWebView().highlightHandler2 != null && getActiveWebView().highlightHandler2.isShowing()) {
			getActiveWebView().closeHighlightPopup(1);
			getActiveWebView().dragMode = false;
		}

		if (getActiveWebView().selectionListener != null && getActiveWebView().selectionListener.isShowing()) {
			getActiveWebView().hideSelectionMenu();
			getActiveWebView().dragMode = false;
		}

		if (annotationPanel != null && annotationPanel.isShowing()) {
			annotationPanel.dismiss();
			getActiveWebView().dragMode = false;
		}

		exitFullScreenMode();
	}

	private void updateLayerType() {
		int theme = PreferenceStore.getBookBackground(context);

		// Only background 3 gets a lighting colour filter. Every other background still gets a
		// software layer, but with no paint.
		if (theme == 3) {
			Paint paint = new Paint();
			paint.setColorFilter(new LightingColorFilter(DeviceUtils.getThemeColor(context, theme), 0));

			leftWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
			centerWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
			rightWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
		} else {
			leftWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			centerWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			rightWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	/**
	 * Dismisses popups on all three views, not only the active one. Unlike resetPageState, this
	 * leaves dragMode unchanged.
	 */
	final void dismissPopups() {
		if (popupDialog != null && popupDialog.isShowing()) {
			popupDialog.dismiss();
		}

		if (contextMenu != null && contextMenu.isShowing()) {
			contextMenu.dismiss();
		}

		highlightItems.dismissIfShowing();

		if (annotationPanel != null && annotationPanel.isShowing()) {
			annotationPanel.dismiss();
		}

		if (leftWebView.highlightHandler2 != null && leftWebView.highlightHandler2.isShowing()) {
			leftWebView.highlightHandler2.dismiss();
		}

		if (centerWebView.highlightHandler2 != null && centerWebView.highlightHandler2.isShowing()) {
			centerWebView.highlightHandler2.dismiss();
		}

		if (rightWebView.highlightHandler2 != null && rightWebView.highlightHandler2.isShowing()) {
			rightWebView.highlightHandler2.dismiss();
		}

		if (leftWebView.selectionListener != null && leftWebView.selectionListener.isShowing()) {
			leftWebView.selectionListener.dismiss();
		}

		if (centerWebView.selectionListener != null && centerWebView.selectionListener.isShowing()) {
			centerWebView.selectionListener.dismiss();
		}

		if (rightWebView.selectionListener != null && rightWebView.selectionListener.isShowing()) {
			rightWebView.selectionListener.dismiss();
		}
	}

	private native int jniCheckLibType();

	private void pauseMediaPlayer() {
		if (autoTurnEnabled) {
			if (mediaController != null) {
				mediaController.pause();
			}
		}
	}

	private void refreshPageIndex() {
		if (autoTurnEnabled) {
			// The player is created lazily and then reused for later playback.
			if (mediaController == null) {
				mediaController = new MediaOverlayPlayer(context, getBookmarkViewType());
			}

			mediaActive = true;

			// Menu icons are disabled while media overlay plays
			optionIcon.setImageResource(R.drawable.top_menu_option_icon_disable);
			searchIcon.setImageResource(R.drawable.top_menu_search_icon_disable);

			// Playback starts only once pages are loaded. The message below is sent in either
			// case.
			if (isPagesLoaded()) {
				mediaController.setStartPosition(getActiveWebView().pageState2.sectionIndex, getActiveWebView().pageState2.itemIndex);
				mediaController.setItems(getActiveWebView().pendingHighlights);
				mediaController.setSkipPageBreaks(ttsEnabled);

				mediaState = mediaController.play(getActiveWebView().pageState2.itemIndex, false, -1, 0);

				if (contextMenu != null && contextMenu.isShowing()) {
					contextMenu.updateForState(mediaState);
				}

				if (AppConfig2.syncFeaturesEnabled) {
					if (SyncRegistry.documentSyncer != null) {
						notifyMediaState(mediaState);
					}
				}
			}

			getActiveWebView().uiHandler.sendEmptyMessage(99996);
		}
	}

	/**
	 * Stops media overlay playback and restores the enabled menu icons. Nothing happens while no
	 * player exists.
	 */
	private void refreshChapterIndex() {
		if (autoTurnEnabled) {
			if (mediaController == null) {

			} else {
				mediaActive = false;
				mediaController.stop(true);

				optionIcon.setImageResource(R.drawable.top_menu_option_icon);
				searchIcon.setImageResource(R.drawable.top_menu_search_icon);

				mediaState = PlaybackState.STOPPED;

				if (contextMenu != null && contextMenu.isShowing()) {
					contextMenu.updateForState(mediaState);
				}

				if (AppConfig2.syncFeaturesEnabled) {
					if (SyncRegistry.documentSyncer != null) {
						notifyMediaState(mediaState);
					}
				}
			}
		}
	}

	private void refreshBookmarks() {
		if (autoTurnEnabled) {
			if (mediaController == null) {

			} else {
				mediaController.playNext();
			}
		}
	}

	private void refreshMemos() {
		if (autoTurnEnabled) {
			if (mediaController != null) {
				// Remembers where playback was, so it can be resumed later. resumePending is set
				// only when the player is actually playing.
				if (mediaController.isPlaying()) {
					resumePending = true;
					resumeIndex = mediaController.getCurrentIndex();
				}
			}
		}
	}

	final void loadBookmarks() {
		SmilDao smilDao = new SmilDao(context);

		// SMIL entries turn on media overlay mode. Start or stop is posted with a 30 ms delay
		// instead of running inline.
		if (smilDao.countSmilEntries(bookInfo.ownerId, bookInfo.storeId, bookInfo.bookId) > 0) {
			autoTurnEnabled = true;

			eventHandler.postDelayed(new MediaStartRunnable(this), 30L);

			if (smilDao.countSeqEntries(bookInfo.ownerId, bookInfo.storeId, bookInfo.bookId) > 0) {
				// The list is reused across loads: it is created once and cleared before each
				// fill.
				if (bookmarkList3 == null) {
					bookmarkList3 = new ArrayList();
				}

				bookmarkList3.clear();

				smilDao.loadSeqEntries(bookmarkList3, bookInfo.ownerId, bookInfo.storeId, bookInfo.bookId);
			}
		} else {
			autoTurnEnabled = false;

			eventHandler.postDelayed(new MediaStopRunnable(this), 30L);
		}
	}

	final void loadAnnotations() {
		FallbackParser externalParser = new FallbackParser();
		annotationList = externalParser.parseFallbacks(bookInfo.bookDir, bookInfo.opfPath, bookInfo.epubFileName,
				bookInfo.drmId, bookInfo.drmVersion, context);
	}

	private void resetFontSettings() {
		storeReaderSettings(false, -1, "", "", "", "", "");

		bookInfo.fontFamily = 900000;
		applySetting(SettingKey.FONT_FAMILY, bookInfo.fontFamily);
	}

	private void clearMarkers() {
		bookmarkList4.clear();

		ReaderCacheDao searchDao = new ReaderCacheDao(context);
		searchDao.clearSearchTexts();
	}

	final void updateSelectionState() {
		if (AppConfig2.syncFeaturesEnabled) {
			if (ReaderState.isNightMode && SyncRegistry.accountSyncer != null) {
				int count = getActiveWebView().annotationItems.size();

				PageSide type = PageSide.SINGLE;
				SyncRegistry.accountSyncer.setHasSelection(count > 0, type);
			}
		}
	}

	private void showPopupWidget() {
		SettingsSet configData = loadSettingsSet();
		// Without a stored settings set, no panel is shown and the page state is left untouched.
		if (configData != null) {
			popupDialog = new TtsControlPanel(context, configData.getVoice(), configData.getRate(), configData.getPitch(), popupListener);
			getActiveWebView().dragMode = true;
			getActiveWebView().cancelSelection();

			// bookInfo and spineLocation each get their own clone of the spine settings, so
			// changing one does not change the other.
			bookInfo = ReaderUtil.cloneBookInfo(getActiveWebView().getSpineSettings());
			spineLocation = ReaderUtil.cloneBookInfo(getActiveWebView().getSpineSettings());

			// The close icon width is added to the navigation bar width so the panel clears both.
			final int navigationMargin = DeviceUtils.getNavigationBarWidth(this, context) + closeIcon.getMeasuredWidth();
			popupDialog.showAtView(settingsPanel, anchorOffset, navigationMargin);
		}
	}

	private void refreshLayoutSettings() {
		// Layout settings cannot be opened while media overlay is playing.
		if (autoTurnEnabled && mediaActive) {
			return;
		}

		getActiveWebView().dragMode = true;
		getActiveWebView().cancelSelection();

		bookInfo = ReaderUtil.cloneBookInfo(getActiveWebView().getSpineSettings());
		spineLocation = ReaderUtil.cloneBookInfo(getActiveWebView().getSpineSettings());

		final int navigationMargin = DeviceUtils.getNavigationBarWidth(this, context);

		highlightItems.showAtView(settingsPanel, navigationMargin);
	}

	private void scheduleHideMenu(View icon) {
		// Any earlier hide task is cancelled first, so at most one is pending. It runs 1500 ms
		// later.
		cancelHideMenu(icon);

		if (hideMenuTask == null) {
			hideMenuTask = new HideMenuRunnable(this);
		}

		pageReady = false;

		icon.postDelayed(hideMenuTask, 1500L);
	}

	private void showSpinePage(BookInfo param) {
		// The TOC and the bar maximum are loaded only once. After that, only the progress is
		// refreshed.
		if (navigationEntries.size() > 0) {
			updateSeekProgress();
		} else {
			loadSpinePage(param);
		}
	}

	private void loadResource(String path, int spine) {
		Intent intent = new Intent(context, ImagePopup.class);
		intent.putExtra("intent_book_id", bookInfo.bookId);
		intent.putExtra("intent_epub_file_name", bookInfo.epubFileName);
		intent.putExtra("intent_drm_id", bookInfo.drmId);
		intent.putExtra("intent_drm_version", bookInfo.drmVersion);
		intent.putExtra("intent_opf_dir", getActiveWebView().getSpineOpfDir());
		intent.putExtra("intent_image_file_src", path);

		startActivity(intent);

		overridePendingTransition(0, 0);
	}

	private void cancelHideMenu(View icon) {
		// Removal is skipped once pageReady is true.
		if (!pageReady && hideMenuTask != null) {
			icon.removeCallbacks(hideMenuTask);
		}
	}

	private void loadSpinePage(BookInfo pageData) {
		loadSpineList(pageData);
		updateSeekProgress();
	}

	private void loadSpineList(BookInfo pageData) {
		navigationEntries.clear();

		// Table of contents
		bookLoader.loadTocEntries(navigationEntries, pageData);

		if (navigationEntries.size() != 0) {
			int count = ((NavPoint) navigationEntries.get(0)).pageCount;

			// A page list with a count of 0 falls back to the number of TOC entries.
			if (count == 0) {
				count = navigationEntries.size();
			}

			// Small counts are scaled up so the seek bar moves in finer steps
			int offset = count;
			// Counts under 10 are scaled by 100 (7 gives a maximum of 700), and counts of 10 to 99
			// are scaled by 10 (42 gives 420). Counts of 100 or more are used as they are, and
			// scale is not set. updateSeekProgress multiplies by the same scale, so both places
			// must change together.
			if (offset < 10) {
				offset = 100;
				((NavPoint) navigationEntries.get(0)).scale = offset;
				count *= offset;
			} else if (offset < 100) {
				offset = 10;
				((NavPoint) navigationEntries.get(0)).scale = offset;
				count *= offset;
			}

			moveSeekBar.setMax(count);

			if (AppConfig2.syncFeaturesEnabled && ReaderState.isNightMode) {
				if (pageSeekBar != null) {
					pageSeekBar.setMax(count);
				}
			}
		}
	}

	private void applyTextLayout(boolean reverse) {
		// With the screen off, the whole book view is reloaded instead of relaid.
		if (!DeviceUtils.isScreenOn2(context)) {
			reloadBookView();
			return;
		}

		// While a pagination queue or a spine change is still pending, the new layout is deferred.
		// The views are hidden, the pagination view is told to call back on eventHandler, and all
		// readiness flags are reset.
		if (!pageWebView.pendingQueueActive && !getActiveWebView().pendingSpineChange) {
			dismissPopups();
			applyPageLayout(reverse);
		} else {
			// Defer the layout change until pending loads finish
			if (!layoutChangePending) {
				leftWebView.setVisible(false);
				centerWebView.setVisible(false);
				rightWebView.setVisible(false);

				pageWebView.loadPending = true;
				pageWebView.callbackHandler = eventHandler;

				if (getActiveWebView().pendingSpineChange) {
					getActiveWebView().cancelPendingLoad();
					getActiveWebView().clearPendingSpine();
				}

				leftViewReady = centerViewReady = rightViewReady = false;
				layoutChangePending = true;
			}
		}
	}

	private void delayedLookup(String term) {
		// Lookups are ignored when no spine is loaded or media overlay is playing. Otherwise they
		// run after 70 ms.
		if (getActiveWebView().getSpineSize() == 0 || (autoTurnEnabled && mediaActive)) {

		} else {
			Handler handler = new Handler();
			Runnable task = new DelayedLookupRunnable(this, term);

			handler.postDelayed(task, 70L);
		}
	}

	private void applyPageLayout(boolean reverse) {
		// Page setting 3 in landscape switches to the single-page layout. Every other case fills
		// the parent with all three views.
		if (PreferenceStore.getPageConfig(context) == 3 && DeviceUtils.getOrientationBySize(context) == Configuration.ORIENTATION_LANDSCAPE) {
			setSinglePageLayout(true);
		} else {
			updateHeaderText("");

			RelativeLayout.LayoutParams param1 = (RelativeLayout.LayoutParams) leftWebView.getLayoutParams();
			RelativeLayout.LayoutParams param2 = (RelativeLayout.LayoutParams) centerWebView.getLayoutParams();
			RelativeLayout.LayoutParams param3 = (RelativeLayout.LayoutParams) rightWebView.getLayoutParams();

			param1.width = RelativeLayout.LayoutParams.MATCH_PARENT;
			param2.width = RelativeLayout.LayoutParams.MATCH_PARENT;
			param3.width = RelativeLayout.LayoutParams.MATCH_PARENT;

			param1.height = RelativeLayout.LayoutParams.MATCH_PARENT;
			param2.height = RelativeLayout.LayoutParams.MATCH_PARENT;
			param3.height = RelativeLayout.LayoutParams.MATCH_PARENT;

			leftWebView.setLayoutParams(param1);
			centerWebView.setLayoutParams(param2);
			rightWebView.setLayoutParams(param3);

			loadPageViews(reverse);
			resetPageCounters();
		}
	}

	private void showDictionaryDialog(String text) {
		if (AppConfig2.syncFeaturesEnabled) {
		}

		String language = Locale.getDefault().getLanguage();

		String[] items = null;
		// Korean adds two extra entries, so item positions differ between the lists. The language
		// is therefore passed to the click listener along with the text.
		if (language.toLowerCase().equals("ko")) {
			items = new String[] { getString(R.string.reflowbook_onepage_dict_color_dict),
					getString(R.string.reflowbook_onepage_dict_naver), getString(R.string.reflowbook_onepage_dict_daum),
					getString(R.string.reflowbook_onepage_dict_wikipedia_search), getString(R.string.reflowbook_onepage_dict_google_search) };
		} else {
			items = new String[] { getString(R.string.reflowbook_onepage_dict_color_dict),
					getString(R.string.reflowbook_onepage_dict_wikipedia_search), getString(R.string.reflowbook_onepage_dict_google_search) };
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.label_dictionary)).setItems(items, new DialogClickListener2(this, text, language));
		builder.show();
	}

	private void shareText(String text) {
		final String appName = getString(R.string.app_short_name);

		// The same text goes to the clipboard and to the share intent. NEW_TASK lets the chooser
		// start its own task.
		String info = "\"" + text + "\"" + "\n" + bookTitle + ", " + "<" + bookAuthor + ">" + "\n" +
				String.format(getString(R.string.share_format_content_from), appName) + "\n";

		getActiveWebView().copyToClipboard(info);

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");

		intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
				String.format(getString(R.string.share_format_content_title), appName) + " " +
						bookTitle + ", " + "<" + bookAuthor + ">");

		intent.putExtra(android.content.Intent.EXTRA_TEXT, info);

		Intent chooser = Intent.createChooser(intent, String.format(getString(R.string.share_format_chooser_title), appName));
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(chooser);
	}

	private void loadPageViews(boolean reverse) {
		// The orientation is stored both in bookInfo and in lastOrientation.
		int orientation = DeviceUtils.getOrientationBySize(context);
		bookInfo.orientation = orientation;
		lastOrientation = orientation;

		// A book with no spine items is prepared before any view reloads.
		if (bookLoader.countSpineItems(bookInfo) == 0) {
			bookLoader.prepareBook(bookInfo, context);
		}

		loadBookmarks();

		// Only views that already hold a file path are repositioned. Empty views stay as they are.
		boolean valid1 = leftWebView.bookFilePath.length() > 0;
		boolean valid2 = centerWebView.bookFilePath.length() > 0;
		boolean valid3 = rightWebView.bookFilePath.length() > 0;

		// Only views that already hold a file are reloaded
		if (valid1) {
			leftWebView.reloadPosition(bookInfo, reverse);
		}

		if (valid2) {
			centerWebView.reloadPosition(bookInfo, reverse);
		}

		if (valid3) {
			rightWebView.reloadPosition(bookInfo, reverse);
		}

		getActiveWebView().sendPageMessage(1);
	}

	private void resetScrollView(boolean reverse) {
		pageLabel.setText("");

		bookMarkOnMenu.setVisibility(View.INVISIBLE);

		// Pages are hidden right away, and the rebuild runs 30 ms later.
		hidePages();

		Handler handler = new Handler();
		Runnable task = new ScrollPageRunnable(this);

		handler.postDelayed(task, 30L);
	}
}
