package com.calrovio.epub.reader.epub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calrovio.epub.lib.listeners.PageListener;
import com.calrovio.epub.lib.listeners.PlaybackListener;
import com.calrovio.epub.lib.listeners.EventHandler;
import com.calrovio.epub.lib.listeners.MenuControl;
import com.calrovio.epub.lib.listeners.NavigationControl;
import com.calrovio.epub.lib.listeners.SeekListener;
import com.calrovio.epub.lib.listeners.PagerListener;
import com.calrovio.epub.lib.listeners.ProgressListener;
import com.calrovio.epub.lib.listeners.CloseListener;
import com.calrovio.epub.lib.listeners.ReaderSettingsAccess;
import com.calrovio.epub.lib.listeners.BookLoadListener;
import com.calrovio.epub.lib.listeners.BookHost;
import com.calrovio.epub.lib.listeners.ReaderView;
import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.lib.types.ResourceLoader;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.curl.Reflow_CurlView;
import com.calrovio.epub.reader.custom.BrightnessControl;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.epub.view.EPubTtsHighlightView;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.NavPoint;
import com.calrovio.epub.reader.model.SpineItem;
import com.calrovio.epub.reader.model.TocSetting;
import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.reader.util.DevBuildNotice;
import java.util.ArrayList;

public class ReflowBookTwoPage extends BaseReaderActivity implements
		View.OnClickListener, PlaybackListener, PageListener, EventHandler,
		MenuControl, NavigationControl, SeekListener, PagerListener,
		ProgressListener, CloseListener, ReaderSettingsAccess,
		BookLoadListener, BookHost, ReaderView {

	int loadMode;
	private FrameLayout overlayLayout;
	private ImageView closeVideoFullScreenButton;
	boolean isReady;
	boolean hasPendingUpdate = false;
	private int epubFormat = 1;
	private BookInfo settings = null;
	private String language = "";
	private TocSetting currentSpineState = null;
	int statusBarHeight = 0;
	LinearLayout bottomBar = null;
	LinearLayout bookmarkOnPanelMenu = null;
	LinearLayout bottomBar2 = null;
	private FrameLayout leftFrame = null;
	private FrameLayout rightFrame = null;
	LinearLayout bottomBar3 = null;
	private ImageView homeButton = null;
	ImageView memoIcon = null;
	private TextView firstText = null;
	private TextView pageNumberRight = null;
	private TextView pageNumberCenter = null;
	TextView leftLabel = null;
	TextView nextButton = null;
	ImageView topMenuMediaOverlay = null;
	ImageView bookmarkIcon = null;
	ImageView ttsPauseResumeIcon = null;
	ImageView ttsPanelIcon = null;
	ImageView optionIcon = null;
	ImageView searchIcon = null;
	private ImageView bookmarkButton = null;
	private LinearLayout memoMenu = null;
	private LinearLayout searchMenu = null;
	private LinearLayout bottomPanelMenu = null;
	LinearLayout brightnessControlContainer = null;
	private BrightnessControl brightnessControl = null;
	private LinearLayout fontMenu = null;
	LinearLayout bottomBar4 = null;
	private LinearLayout bottomSeekbarMenu = null;
	CheckBox nightModeCheck = null;
	private SeekBar pageSeekBar = null;
	TextView titleLabel = null;
	TextView pageInfoView = null;
	SearchWebView searchView = null;
	PageWebView pageView = null;
	EPubTtsWebView ttsWebView = null;
	ReflowWebView firstPageView = null;
	ReflowWebView leftSecondaryWebView = null;
	ReflowWebView leftTertiaryWebView = null;
	ReflowWebView fourthPageView = null;
	ReflowWebView fifthPageView = null;
	ReflowWebView reflowWebViewRight2 = null;
	private ReflowWebView cachedLeftWebView = null;
	private ReflowWebView cachedRightWebView = null;
	private LinearLayout pageContainer = null;
	private int currentPage2 = 0;
	/**
	 * Holds NavPoint items. goToNavTarget reads them by cast.
	 */
	private ArrayList markerList = new ArrayList<>();
	private int defaultFontSize = 12;
	private int defaultLineSpacing = 22;
	private String bookId = "";
	private String bookmarkTitle = "";
	private String anchorCache = "";
	private int selectedMarkerIndex = 0;
	private int currentPage = 0;
	private boolean isBookmarking = false;
	private int pendingAction = 0;
	AudioManager audioManager = null;
	private int displayMode = 1;
	private int animationStep = 0;
	Reflow_CurlView curlView = null;
	private int pendingPage = 0;

	private LinearLayout immersiveBottomMargin = null;
	private LinearLayout immersiveRightMargin = null;
	private LinearLayout immersiveRightMargin2 = null;
	private LinearLayout immersiveRightMargin3 = null;
	private LinearLayout immersiveRightMargin4 = null;
	/**
	 * -1 means no orientation lock.
	 */
	private int lockedOrientation = -1;
	BroadcastReceiver broadcastReceiver = new ReaderBroadcastReceiver(this);
	ArrayList pendingList = new ArrayList<>();
	EPubTtsHighlightView ttsHighlightView = null;

	private void applyColorTheme() {
		final int backgroundColor = DeviceUtils.getThemeColor(context,
				PreferenceStore.getBookBackground(context));
		bottomBar2.setBackgroundColor(backgroundColor);
		bottomSeekbarMenu.setBackgroundColor(backgroundColor);

		// Background value 2 uses the white label colours. Every other value uses the black ones.
		if (PreferenceStore.getBookBackground(context) == 2) {
			this.firstText.setTextColor(context.getResources().getColor(
					R.color.page_display_white));
			this.pageNumberRight.setTextColor(context.getResources().getColor(
					R.color.page_display_white));
			this.pageNumberCenter.setTextColor(context.getResources().getColor(
					R.color.page_display_white));

			this.leftLabel.setTextColor(context.getResources().getColor(
					R.color.return_page_display_white));
			this.nextButton.setTextColor(context.getResources().getColor(
					R.color.return_page_display_white));

		} else {
			this.firstText.setTextColor(context.getResources().getColor(
					R.color.page_display_black));
			this.pageNumberRight.setTextColor(context.getResources().getColor(
					R.color.page_display_black));
			this.pageNumberCenter.setTextColor(context.getResources().getColor(
					R.color.page_display_black));

			this.leftLabel.setTextColor(context.getResources().getColor(
					R.color.return_page_display_black));
			this.nextButton.setTextColor(context.getResources().getColor(
					R.color.return_page_display_black));
		}
		updateLayerType();
	}

	/**
	 * Hides all six reflow views: the four inactive ones and the two current ones.
	 */
	private void hideReflowViews() {
		hideInactiveWebViews();
		getCurrentLeftView().setVisible(false);
		getCurrentRightView().setVisible(false);
	}

	// Hides the two web views of each side that are not the current one.
	private void hideInactiveWebViews() {
		// defaultFontSize 10, 11 or 12 selects which of the three left views is current, and the
		// other two are hidden. Any other value hides no left view.
		if (defaultFontSize == 10) {
			leftSecondaryWebView.setVisible(false);
			leftTertiaryWebView.setVisible(false);
		} else if (defaultFontSize == 11) {
			leftTertiaryWebView.setVisible(false);
			firstPageView.setVisible(false);
		} else if (defaultFontSize == 12) {
			firstPageView.setVisible(false);
			leftSecondaryWebView.setVisible(false);
		}
		// defaultLineSpacing 20, 21 or 22 selects the current right view in the same way. Any
		// other value hides no right view.
		if (defaultLineSpacing == 20) {
			fifthPageView.setVisible(false);
			reflowWebViewRight2.setVisible(false);
		} else if (defaultLineSpacing == 21) {
			reflowWebViewRight2.setVisible(false);
			fourthPageView.setVisible(false);
		} else if (defaultLineSpacing == 22) {
			fourthPageView.setVisible(false);
			fifthPageView.setVisible(false);
		}
	}

	// Shows the two web views of each side that are not the current one.
	private void showInactiveWebViews() {
		if (defaultFontSize == 10) {
			leftSecondaryWebView.setVisible(true);
			leftTertiaryWebView.setVisible(true);
		} else if (defaultFontSize == 11) {
			leftTertiaryWebView.setVisible(true);
			firstPageView.setVisible(true);
		} else if (defaultFontSize == 12) {
			firstPageView.setVisible(true);
			leftSecondaryWebView.setVisible(true);
		}
		if (defaultLineSpacing == 20) {
			fifthPageView.setVisible(true);
			reflowWebViewRight2.setVisible(true);
		} else if (defaultLineSpacing == 21) {
			reflowWebViewRight2.setVisible(true);
			fourthPageView.setVisible(true);
		} else if (defaultLineSpacing == 22) {
			fourthPageView.setVisible(true);
			fifthPageView.setVisible(true);
		}
	}

	// Splits the saved "anchor;offset;anchor;offset" position of the current left view.
	private void parseSavedPosition() {
		// savedPosition must be non-null and, when not empty, hold at least four ';'-separated
		// parts with integers in the second and fourth. For example "a;3;b;7" gives startAnchor
		// "a", startOffset 3, endAnchor "b", endOffset 7. Fewer parts or a non-numeric offset
		// throws. An empty string leaves readingState unchanged.
		if (!getCurrentLeftView().savedPosition.equals("")) {
			String[] parts = getCurrentLeftView().savedPosition.split(";");
			readingState.startAnchor = parts[0];
			readingState.startOffset = Integer.parseInt(parts[1]);
			readingState.endAnchor = parts[2];
			readingState.endOffset = Integer.parseInt(parts[3]);
		}
	}

	private void readIntentExtras() {
		Intent intent = getIntent();
		bookId = intent.getStringExtra("intent_book_id");
		epubFormat = intent.getIntExtra("intent_epub_format", 1);
		statusBarHeight = intent.getIntExtra("intent_status_bar_height", 0);
		settings = (BookInfo) intent
				.getParcelableExtra("intent_reflow_settings_save");
		language = intent.getStringExtra("intent_reflow_settings_language");
		currentSpineState = (TocSetting) intent
				.getParcelableExtra("intent_reflow_using_toc");
		animationStep = intent.getIntExtra("called_from_bookshelf", 0);
		AppConfig2.epubSourceType = (ResourceLoader) intent
				.getSerializableExtra("intent_epub_source_type");
		// With forceJapaneseFormat set, the language extra must be present, since a missing extra
		// leaves language null here.
		if (AppConfig.forceJapaneseFormat && language.equals("ja")) {
			AppConfig.japaneseEpubFormat = epubFormat;
		}
	}

	private void initViews() {
		// 512 is WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, which lets the window extend
		// beyond the screen bounds.
		getWindow().setFlags(512, 512);

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		audioManager = (AudioManager) (context
				.getSystemService(Context.AUDIO_SERVICE));

		// In embedded mode the menu views are created unattached, so the listener and visibility
		// calls below work in both modes without null checks.
		if (!AppConfig2.isEmbedded) {
			bottomBar = (LinearLayout) findViewById(R.id.adjust_top_pannel_menu);
			bookmarkOnPanelMenu = (LinearLayout) findViewById(R.id.adjust_book_mark_on);
			bottomBar3 = (LinearLayout) findViewById(R.id.top_pannel_menu);

			homeButton = (ImageView) findViewById(R.id.top_menu_home);
			memoIcon = (ImageView) findViewById(R.id.top_menu_list);
			topMenuMediaOverlay = (ImageView) findViewById(R.id.top_menu_media_overlay);

			bookmarkIcon = (ImageView) findViewById(R.id.top_menu_tts_start_or_stop);
			ttsPauseResumeIcon = (ImageView) findViewById(R.id.top_menu_tts_pause_or_resume);
			ttsPanelIcon = (ImageView) findViewById(R.id.top_menu_tts_panel);

			optionIcon = (ImageView) findViewById(R.id.top_menu_option);
			searchIcon = (ImageView) findViewById(R.id.top_menu_search);
			bookmarkButton = (ImageView) findViewById(R.id.top_menu_book_mark_off);
			memoMenu = (LinearLayout) findViewById(R.id.top_book_mark_on_menu);
			searchMenu = (LinearLayout) findViewById(R.id.top_menu_book_mark_on);
			bottomPanelMenu = (LinearLayout) findViewById(R.id.bottom_pannel_menu);
			brightnessControlContainer = (LinearLayout) findViewById(R.id.brightness_control_container);
			brightnessControl = (BrightnessControl) findViewById(R.id.brightness_control);
			fontMenu = (LinearLayout) findViewById(R.id.page_move_menu);
			bottomBar4 = (LinearLayout) findViewById(R.id.page_navi_display);
			bottomSeekbarMenu = (LinearLayout) findViewById(R.id.bottom_pannel_seekbar_menu);
			nightModeCheck = (CheckBox) findViewById(R.id.orientation_lock);
			titleLabel = (TextView) findViewById(R.id.page_navi_text);
			pageInfoView = (TextView) findViewById(R.id.page_navi_page_number);
			pageSeekBar = (SeekBar) findViewById(R.id.page_navi_seekbar);
			overlayLayout = (FrameLayout) findViewById(R.id.video_full_screen);
			closeVideoFullScreenButton = (ImageView) findViewById(R.id.close_video_full_screen);
			immersiveBottomMargin = (LinearLayout) findViewById(R.id.immersive_mode_bottom_margin);
			immersiveRightMargin = (LinearLayout) findViewById(R.id.immersive_mode_right_margin);
			immersiveRightMargin2 = (LinearLayout) findViewById(R.id.immersive_mode_right_margin2);
			immersiveRightMargin3 = (LinearLayout) findViewById(R.id.immersive_mode_right_margin3);
			immersiveRightMargin4 = (LinearLayout) findViewById(R.id.immersive_mode_right_margin4);
		} else {
			bottomBar = new LinearLayout(context);
			bookmarkOnPanelMenu = new LinearLayout(context);
			bottomBar3 = new LinearLayout(context);
			homeButton = new ImageView(context);
			memoIcon = new ImageView(context);
			topMenuMediaOverlay = new ImageView(context);
			bookmarkIcon = new ImageView(context);
			ttsPauseResumeIcon = new ImageView(context);
			ttsPanelIcon = new ImageView(context);
			optionIcon = new ImageView(context);
			searchIcon = new ImageView(context);
			bookmarkButton = new ImageView(context);
			memoMenu = new LinearLayout(context);
			searchMenu = new LinearLayout(context);
			bottomPanelMenu = new LinearLayout(context);
			brightnessControlContainer = new LinearLayout(context);
			brightnessControl = new BrightnessControl(context);
			fontMenu = new LinearLayout(context);
			bottomBar4 = new LinearLayout(context);
			bottomSeekbarMenu = new LinearLayout(context);
			nightModeCheck = new CheckBox(context);
			titleLabel = new TextView(context);
			pageInfoView = new TextView(context);
			pageSeekBar = new SeekBar(context);
			overlayLayout = new FrameLayout(context);
			closeVideoFullScreenButton = new ImageView(context);
			immersiveBottomMargin = new LinearLayout(context);
			immersiveRightMargin = new LinearLayout(context);
			immersiveRightMargin2 = new LinearLayout(context);
			immersiveRightMargin3 = new LinearLayout(context);
			immersiveRightMargin4 = new LinearLayout(context);
		}

		// These four views are looked up in both modes, so the layout must contain them even when
		// embedded.
		bottomBar2 = (LinearLayout) findViewById(R.id.contents_layout);
		leftFrame = (FrameLayout) findViewById(R.id.contents_layout_for_webview);
		ttsHighlightView = (EPubTtsHighlightView) findViewById(R.id.tts_highlight_view);
		rightFrame = (FrameLayout) findViewById(R.id.contents_framelayout);

		if (!Build.BRAND.equals("Jide")) {
			// 1 is SYSTEM_UI_FLAG_LOW_PROFILE. The listener is registered only on brands where
			// this flag is set.
			bottomBar2.setSystemUiVisibility(1);
			bottomBar2
					.setOnSystemUiVisibilityChangeListener(new ReflowSystemUiListener(
							this));
		}

		homeButton.setOnClickListener(this);
		memoIcon.setOnClickListener(this);
		// The page-number labels are looked up here in both modes. applyColorTheme therefore needs
		// initViews to have run first.
		firstText = (TextView) this.findViewById(R.id.display_page_number_left);
		pageNumberRight = (TextView) findViewById(R.id.display_page_number_right);
		pageNumberCenter = (TextView) findViewById(R.id.display_page_number_center);

		leftLabel = (TextView) this.findViewById(R.id.return_prev_page);
		leftLabel.setText("");
		// 4 is INVISIBLE, so the label keeps its layout space while hidden.
		leftLabel.setVisibility(4);
		leftLabel.setOnClickListener(this);
		nextButton = (TextView) this.findViewById(R.id.return_next_page);
		nextButton.setText("");
		nextButton.setVisibility(4);
		nextButton.setOnClickListener(this);

		topMenuMediaOverlay.setOnClickListener(this);
		bookmarkIcon.setOnClickListener(this);
		ttsPauseResumeIcon.setOnClickListener(this);
		ttsPanelIcon.setOnClickListener(this);
		optionIcon.setOnClickListener(this);
		searchIcon.setOnClickListener(this);
		bookmarkButton.setOnClickListener(this);
		searchMenu.setOnClickListener(this);
		brightnessControl
				.setOnBrightnessChangeListener(new SlidingPanelListener(this));
		// The brightness control is hidden while text is selected.
		if (ReaderState.isTextSelected) {
			brightnessControl.setVisibility(8);
		}
		nightModeCheck.setOnClickListener(this);
		titleLabel.setText("");
		pageInfoView.setText("");
		pageSeekBar.setOnSeekBarChangeListener(new PanelSeekBarListener(this));

		ReflowControllerImpl controller = new ReflowControllerImpl(this);

		searchView = (SearchWebView) findViewById(R.id.search_webview);
		searchView.setWebViewDelegate(controller);
		searchView.setVisible(false);

		pageView = (PageWebView) findViewById(R.id.page_webview);
		pageView.setWebViewDelegate(controller);
		pageView.setVisible(false);

		ttsWebView = (EPubTtsWebView) findViewById(R.id.tts_webview);
		ttsWebView.setWebViewDelegate(controller);
		ttsWebView.setVisible(false);

		firstPageView = (ReflowWebView) findViewById(R.id.reflow_webview_left_0);
		firstPageView.setWebViewDelegate(controller);
		firstPageView.setVisible(false);
		firstPageView.setVerticalScrollBarEnabled(false);
		firstPageView.setHorizontalScrollBarEnabled(false);
		// Side 1 marks the three left views and side 2 the three right views.
		firstPageView.touchSide = 1;

		leftSecondaryWebView = (ReflowWebView) findViewById(R.id.reflow_webview_left_1);
		leftSecondaryWebView.setWebViewDelegate(controller);
		leftSecondaryWebView.setVisible(false);
		leftSecondaryWebView.setVerticalScrollBarEnabled(false);
		leftSecondaryWebView.setHorizontalScrollBarEnabled(false);
		leftSecondaryWebView.touchSide = 1;

		leftTertiaryWebView = (ReflowWebView) findViewById(R.id.reflow_webview_left_2);
		leftTertiaryWebView.setWebViewDelegate(controller);
		leftTertiaryWebView.setVisible(false);
		leftTertiaryWebView.setVerticalScrollBarEnabled(false);
		leftTertiaryWebView.setHorizontalScrollBarEnabled(false);
		leftTertiaryWebView.touchSide = 1;

		fourthPageView = (ReflowWebView) findViewById(R.id.reflow_webview_right_0);
		fourthPageView.setWebViewDelegate(controller);
		fourthPageView.setVisible(false);
		fourthPageView.setVerticalScrollBarEnabled(false);
		fourthPageView.setHorizontalScrollBarEnabled(false);
		fourthPageView.touchSide = 2;

		fifthPageView = (ReflowWebView) findViewById(R.id.reflow_webview_right_1);
		fifthPageView.setWebViewDelegate(controller);
		fifthPageView.setVisible(false);
		fifthPageView.setVerticalScrollBarEnabled(false);
		fifthPageView.setHorizontalScrollBarEnabled(false);
		fifthPageView.touchSide = 2;

		reflowWebViewRight2 = (ReflowWebView) findViewById(R.id.reflow_webview_right_2);
		reflowWebViewRight2.setWebViewDelegate(controller);
		reflowWebViewRight2.setVisible(false);
		reflowWebViewRight2.setVerticalScrollBarEnabled(false);
		reflowWebViewRight2.setHorizontalScrollBarEnabled(false);
		reflowWebViewRight2.touchSide = 2;

		// All six views share one content frame.
		firstPageView.set_contents_framelayout(rightFrame);
		leftSecondaryWebView.set_contents_framelayout(rightFrame);
		leftTertiaryWebView.set_contents_framelayout(rightFrame);
		fourthPageView.set_contents_framelayout(rightFrame);
		fifthPageView.set_contents_framelayout(rightFrame);
		reflowWebViewRight2.set_contents_framelayout(rightFrame);

		pageContainer = (LinearLayout) findViewById(R.id.two_page_center_area);
		pageContainer.setOnClickListener(this);

		overlayLayout.setVisibility(8);
		overlayLayout.setOnClickListener(this);
		closeVideoFullScreenButton.setOnClickListener(this);

		// The initial values 12 and 22 make the third left view and the third right view current.
		setLeftWebViewVisibility(defaultFontSize);
		setRightWebViewVisibility(defaultLineSpacing);

		// Without the curl effect, curlView stays null and the web views get no curl or touch
		// layout here.
		if (AppConfig.useCurlEffect) {
			curlView = (Reflow_CurlView) findViewById(R.id.curlView);
			curlView.setVisibility(View.VISIBLE);
			curlView.setPageProvider(new CurlPageProviderAdapter(this));
			curlView.setSizeChangedObserver(new SizeChangeObserverAdapter(this));
			// Starts the index at 2^30 - 1, so it can move about a billion steps either way before
			// reaching 0 or Integer.MAX_VALUE.
			curlView.setCurrentIndex(1073741823);
			curlView.setAllowLastPageCurl(false);
			curlView.curlListener = this;
			// Curl animation lasts 500 ms.
			curlView.animationDuration = 500L;

			int color = DeviceUtils.getThemeColor(context,
					PreferenceStore.getBookBackground(context));
			curlView.setBackgroundColor(color);

			firstPageView.curlView = curlView;
			leftSecondaryWebView.curlView = curlView;
			leftTertiaryWebView.curlView = curlView;
			fourthPageView.curlView = curlView;
			fifthPageView.curlView = curlView;
			reflowWebViewRight2.curlView = curlView;

			firstPageView.touchLayout = bottomBar2;
			leftSecondaryWebView.touchLayout = bottomBar2;
			leftTertiaryWebView.touchLayout = bottomBar2;
			fourthPageView.touchLayout = bottomBar2;
			fifthPageView.touchLayout = bottomBar2;
			reflowWebViewRight2.touchLayout = bottomBar2;
		}

		// -1 is SCREEN_ORIENTATION_UNSPECIFIED, meaning no lock. The checkbox is checked for any
		// locked value.
		lockedOrientation = PreferenceStore.getScreenOrientationLock(context);
		this.setRequestedOrientation(lockedOrientation);
		if (lockedOrientation == -1) {
			nightModeCheck.setChecked(false);
		} else {
			nightModeCheck.setChecked(true);
		}
		// This is the same view as leftFrame (same id).
		FrameLayout mainWrapLayout = (FrameLayout) this
				.findViewById(R.id.contents_layout_for_webview);
		DevBuildNotice.addDevWatermark(this.jniCheckLibType(), this,
				mainWrapLayout);
	}

	/**
	 * Jumps to the chosen marker. With an empty markerList it only clears hasPendingUpdate and
	 * hides bottomBar4.
	 */
	final void goToNavTarget() {
		hasPendingUpdate = false;

		bottomBar4.setVisibility(4);

		if (markerList.size() != 0) {
			isBookmarking = true;
			// The first marker alone decides between page-number and anchor mode for the whole
			// list. Only the exact string "Y" selects page numbers.
			if (((NavPoint) markerList.get(0)).usePageNumber.equals("Y")) {

				updatePageNumbers(currentPage);

				int chapterId = findChapterIndex(currentPage);
				// When no chapter matches, nothing is loaded, although isBookmarking is already
				// set.
				if (chapterId != -1) {

					int currentIndex = getCurrentLeftView().getSpineIndex();
					int currentLeft = getCurrentLeftView().getSpinePage();
					// Page-number mode: the page within the chapter is the book page minus the
					// chapter's start page. For example, currentPage 57 in a chapter starting at
					// 50 gives 7.
					int indexInChapter = currentPage
							- ((SpineItem) getCurrentLeftView().pageList.get(chapterId)).startPage;

					readingState.spineIndex = chapterId;
					readingState.pageInSpine = indexInChapter;
					loadMode = 1;
					resetNavigationState();

					// A fresh load is needed when the left view holds no page (-1) or shows
					// another spine item. Otherwise the already loaded chapter is only flipped.
					if (currentLeft == -1 || currentIndex != readingState.spineIndex) {
						currentPage2 = 0;
						renderPages();
					} else {
						// All six views are hidden before the flip so no stale page shows while
						// the current view moves.
						hideReflowViews();
						currentPage2 = 0;
						getCurrentLeftView().flipToPage(indexInChapter,
								currentLeft, "", true, 0);
					}
				}
			} else {

				int currentIndex = getCurrentLeftView().getSpineIndex();
				int currentLeft = getCurrentLeftView().getSpinePage();
				bookmarkTitle = ((NavPoint) markerList.get(selectedMarkerIndex)).anchor;

				// selectedMarkerIndex must lie within markerList. Anchor mode always starts at
				// page 1 of the target spine item.
				readingState.spineIndex = ((NavPoint) markerList.get(selectedMarkerIndex)).spineIndex;
				readingState.pageInSpine = 1;
				resetNavigationState();

				if (currentLeft == -1 || currentIndex != readingState.spineIndex) {
					// An empty anchor loads with mode 1. A non-empty anchor loads with mode 3 so
					// the view can seek the anchor.
					if (bookmarkTitle.equals("")) {
						loadMode = 1;
					} else {
						loadMode = 3;
					}
					currentPage2 = 0;
					renderPages();
				} else {
					hideReflowViews();
					currentPage2 = 0;
					if (bookmarkTitle.equals("")) {
						getCurrentLeftView().flipToPage(1, currentLeft, "",
								true, 0);
					} else {
						getCurrentLeftView().flipToPage(1, currentLeft,
								bookmarkTitle, false, 0);
					}
				}
			}
		}
	}

}
