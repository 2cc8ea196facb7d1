package com.calrovio.epub.reader.epub;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.calrovio.epub.lib.callbacks.FileSource;
import com.calrovio.epub.lib.callbacks.ResourceProvider;
import com.calrovio.epub.lib.callbacks.ResourceWriter;
import com.calrovio.epub.lib.global.PenInfo;
import com.calrovio.epub.lib.state.ReaderBridge;
import com.calrovio.epub.lib.state.ReaderGlobals;
import com.calrovio.epub.lib.global.SdkCallbacks;
import com.calrovio.epub.lib.global.SdkFlags;
import com.calrovio.epub.lib.stream.FileStream;
import com.calrovio.epub.lib.types.PageMode;
import com.calrovio.epub.lib.types.ResourceLoader;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.custom.DelayedHandler;
import com.calrovio.epub.reader.custom.VerticalSeekBar;
import com.calrovio.epub.reader.epub.setting.SettingKey;
import com.calrovio.epub.reader.epub.data.TtsText;
import com.calrovio.epub.reader.epub.view.EPubTtsHighlightView;
import com.calrovio.epub.reader.font.FontLangType;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.helper.SpineFinder;
import com.calrovio.epub.reader.media.MediaOverlayPlayer;
import com.calrovio.epub.reader.media.PlaybackState;
import com.calrovio.epub.reader.model.AnchorNode;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.PendingLoad;
import com.calrovio.epub.reader.model.SpineItem;
import com.calrovio.epub.reader.util.Alerts;
import com.calrovio.epub.reader.util.AnnotationCodec;
import com.calrovio.epub.reader.util.CfiParser;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.InternalEPubDataProvider;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.io.File;
import java.util.ArrayList;

public class ReflowBookScrollPage extends BaseReaderActivity implements View.OnClickListener, PlaybackListener,
		PageListener, EventHandler, MenuControl,
		NavigationControl, SeekListener, PagerListener, ProgressListener,
		CloseListener, ReaderSettingsAccess, BookLoadListener, BookHost, ReaderView {

	boolean reflowReady;

	boolean firstLoad = true;

	boolean finishing = false;

	private int epubFormat = 1;

	private BookInfo bookData = null;

	private String currentUrl = "";

	private PendingLoad pendingLoad = null;

	private int loadStep = 0;

	int anchorOffset = 0;

	ImageView memoIcon = null;

	ImageView searchIcon = null;

	private LinearLayout fontLayout = null;

	LinearLayout pageNaviDisplay = null;

	private LinearLayout menuLayout = null;

	private VerticalSeekBar moveSeekBar = null;

	TextView currentPageText = null;

	TextView pageNaviNumber = null;

	SearchWebView searchWebView = null;

	PageWebView pageWebView = null;

	EPubTtsWebView ttsWebView = null;

	ReflowWebView leftWebView = null;

	ReflowWebView centerWebView = null;

	ReflowWebView rightWebView = null;

	private MediaOverlayMenu contextMenu = null;

	/**
	 * Selects which of the three web views is active: 0 is left, 1 is center, 2 is right, as
	 * sendTextToInactiveViews shows. It starts at 2, so the right view is active until this
	 * changes.
	 */
	private int activeWebViewIndex = 2;

	private String anchorText = "";

	SpineFinder bookLoader = null;

	private boolean pageLoadFlag = false;

	AudioManager audioManager = null;

	boolean audioPaused = false;

	boolean highlightMode = false;

	private ArrayList bookmarkList = null;

	private int highlightIndex = -1;

	private boolean autoTurnOn = false;

	private boolean finishRequested = false;

	private boolean menuVisible = false;

	private int retryCount = 0;

	private boolean skipPreload = false;

	public final DelayedHandler eventHandler = new ScrollPageHandler(this);

	BroadcastReceiver screenReceiver = new PageBroadcastReceiver(this);

	private MediaOverlayPlayer mediaController = null;

	private boolean mediaActive = false;

	boolean autoTurnEnabled = false;

	private boolean ttsEnabled = false;

	private PlaybackState mediaState = PlaybackState.STOPPED;

	private boolean selectionStarted = false;

	private int selectionIndex = -1;

	private FileStream epubStream = null;

	ArrayList searchResults = new ArrayList();

	/**
	 * Integer.MAX_VALUE means unlimited; startSearch maps any limit below 1 to it.
	 */
	private int maxSearchResults = Integer.MAX_VALUE;

	/**
	 * This is the shared token for the delayed TTS runnables posted by showTtsHighlight and
	 * onTtsStateChanged.
	 */
	private Object lock = new Object();

	EPubTtsHighlightView ttsHighlightView = null;

	SettingKey displayMode = SettingKey.NONE;

	@Override
	void refreshWebViews(ReflowWebView view) {
		boolean hasLeftPage = false;
		boolean hasCenterPage = false;
		boolean hasRightPage = false;
		if (leftWebView.bookFilePath.length() > 0) {
			hasLeftPage = true;
		}

		if (centerWebView.bookFilePath.length() > 0) {
			hasCenterPage = true;
		}

		if (rightWebView.bookFilePath.length() > 0) {
			hasRightPage = true;
		}

		// An empty bookFilePath means that slot holds no spine, so it is not reloaded. Each loaded
		// view is locked before the reload message is queued.
		if (hasLeftPage) {
			leftWebView.isLocked = true;
			leftWebView.prepareReload();
			leftWebView.isDoublePageTurn = true;
			leftWebView.uiHandler.sendEmptyMessage(1009);
		}

		if (hasCenterPage) {
			centerWebView.isLocked = true;
			centerWebView.prepareReload();
			centerWebView.isDoublePageTurn = true;
			centerWebView.uiHandler.sendEmptyMessage(1009);
		}

		if (hasRightPage) {
			rightWebView.isLocked = true;
			rightWebView.prepareReload();
			rightWebView.isDoublePageTurn = true;
			rightWebView.uiHandler.sendEmptyMessage(1009);
		}

		if (this.displayMode == SettingKey.THEME) {
			this.applyTheme();
		} else if (this.displayMode == SettingKey.FONT_SIZE) {
			leftWebView.applyFontSize();
			centerWebView.applyFontSize();
			rightWebView.applyFontSize();
		}

		if (this.autoTurnEnabled) {
			leftWebView.refreshMediaOverlay();
			centerWebView.refreshMediaOverlay();
			rightWebView.refreshMediaOverlay();
		}

		// These four settings change text layout. autoTurnOn makes onWebViewChanged send message
		// 1006 once, the next time the active view reports a change.
		if (this.displayMode == SettingKey.FONT_FAMILY
				|| this.displayMode == SettingKey.FONT_SIZE
				|| this.displayMode == SettingKey.LINE_HEIGHT
				|| this.displayMode == SettingKey.PARAGRAPH_ALIGN) {
			this.autoTurnOn = true;
		}

		this.refreshPageInfo();
	}

	@Override
	void showTtsHighlight(TtsText text) {
		// The highlight is drawn 30 ms later on the handler, tagged with lock.
		this.eventHandler.postDelayedWithToken(new TtsHighlightRunnable(this, text), this.lock,
				30L);
	}

	@Override
	void onTtsStateChanged(TtsSettings settings) {
		PlaybackState state = settings.getPlaybackState();
		float speechRate = settings.getSpeechRate();
		float pitch = settings.getPitch();
		this.eventHandler.postDelayedWithToken(new MediaStateRunnable(this, state, settings, speechRate,
				pitch), this.lock, 30L);
	}

	@Override
	void handleLinkClick(AnchorNode link, int position) {
		this.pageLoadFlag = false;
		// CFI links are checked first. The scheme checks use indexOf, so they match anywhere in
		// the href, not only at its start.
		if (new CfiParser().isCfiUrl(link.href)) {
			this.moveToCfiLink(link);
		} else if (link.href.indexOf("http://") < 0
				&& link.href.indexOf("https://") < 0
				&& link.href.indexOf("mailto:") < 0
				&& link.href.indexOf("tel:") < 0) {
			if (link.href.indexOf("itms-books://") >= 0) {
				Alerts.showConfirm(this.context,
						R.string.msg_exit_from_reader,
						R.string.msg_external_link_open_outside_of_reader,
						R.string.label_open,
						new OpenBookStoreLinkListener(this, link),
						R.string.label_cancel);
			} else if (link.href.indexOf(".pdf") >= 0) {
				String pdfPath = FileUtil.getAbsolutePath(this.context, link.href,
						this.getActiveWebView().getSpineOpfDir());
				// An empty path means the PDF could not be resolved, and no dialog is shown.
				if (!pdfPath.equals("")) {
					Alerts.showConfirm(this.context,
							R.string.msg_exit_from_reader,
							R.string.msg_external_link_open_outside_of_reader,
							R.string.label_open,
							new OpenPdfLinkListener(this, pdfPath),
							R.string.label_cancel);
				}
			} else if (link.href.indexOf("file://") >= 0) {
				String path = ReaderUtil.resolvePath(link.href,
						this.getActiveWebView().getSpineOpfDir());
				if (!path.equals("")) {
					String spinePath = ReaderUtil.stripAnchor(path);
					String anchor = ReaderUtil.getAnchor(path);
					int spineIndex = this.bookLoader.getSpineIndex(this.getActiveWebView().getSpineSettings(), spinePath);
					// noteref links open as a footnote popup instead of navigating.
					if (link.type.equals("noteref")) {
						this.showFootnote(link, spinePath, anchor);
					} else {
						this.navigateToLink(spineIndex, link.href, spinePath, anchor);
					}
				}
			}
		} else {
			Alerts.showConfirm(this.context,
					R.string.msg_exit_from_reader,
					R.string.msg_external_link_open_outside_of_reader,
					R.string.label_open,
					new OpenExternalLinkListener(this, link),
					R.string.label_cancel);
		}
	}

	@Override
	void navigateToItem(SpineItem item, String memoText) {
		// A null memo text closes the selection popup instead of opening the highlight.
		if (memoText == null) {
			this.closeSelectionPopup();
		} else {
			ReflowWebView view = this.getActiveWebView();
			int spineIndex = item.spineIndex;
			int pageIndex = view.pageState.pageIndex;
			Rect visibleRect = null;
			// The visible rectangle is only passed when the item is in the current spine;
			// otherwise it stays null. For example, scroll (0, 1200) in a 1080×1920 view gives (0,
			// 1200, 1080, 3120).
			if (item.spineIndex == view.pageState.spineIndex) {
				visibleRect = new Rect();
				float left = (float) view.getScrollX();
				float top = (float) view.getScrollY();
				float right = (float) view.getWidth() + left;
				float bottom = (float) view.getHeight() + top;
				(new RectF(left, top, right, bottom)).round(visibleRect);
			}

			this.openHighlight(spineIndex, pageIndex, visibleRect, memoText);
		}
	}

	@Override
	void onSpineChanged(BookInfo settings, int index, int direction) {
		// Only a callback from the active view with a non-empty spine does anything. Callbacks
		// from the neighbouring views while they preload are ignored.
		if (index == this.activeWebViewIndex && this.getActiveWebView().getSpineSize() != 0) {
			this.setLoadingVisible(false);
			this.showReader();
			// This is the same as !(syncEnabled && isNightMode).
			if (this.getActiveWebView().annotationList.size() > 0 && (!AppConfig.syncEnabled || AppConfig.syncEnabled && !SdkFlags.isNightMode)) {
				this.showMenuIfAllowed(index);
			}

			if (this.getActiveWebView().isPageReady && this.highlightMode) {
				this.highlightMode = false;
				this.enterHighlightMode(true);
			}

			this.getActiveWebView().makeBookmarkRange(1, ReflowWebView.LAYOUT_SPREAD);
			// loadStep moves 0 → 1 → 2 over the first two active spine changes. Reaching 2 drops
			// bookData, and later calls leave it at 2.
			if (this.loadStep == 0) {
				this.loadStep = 1;
			} else if (this.loadStep == 1) {
				this.loadStep = 2;
				this.bookData = null;
			}

			this.recordPageHistory(direction);
			this.refreshPageNavi(true);
			if (!this.skipPreload) {
				this.assignWebViewRoles();
				// A direction of 1 preloads the previous spine, 2 preloads the next one, and 0 (an
				// initial load or jump) preloads both.
				if (direction == 1 || direction == 0) {
					this.preloadPrevSpine(settings);
				}

				if (direction == 2 || direction == 0) {
					this.preloadNextSpine(settings);
				}

				this.showSpinePage(settings);
			}

			if (direction != 1 && direction != 2 && AppConfig.syncEnabled && SdkFlags.isNightMode) {
				;
			}
		}
	}

	@Override
	public void submitMemo(String memoText) {
		if (memoText.length() != 0) {
			Intent intent = new Intent();
			intent.putExtra("intent_memo_popup_result", 3);
			intent.putExtra("intent_pen_pk", PenInfo.penPk);
			intent.putExtra("intent_new_memo_text", memoText);
			// This feeds the memo through onActivityResult with request 1010 and RESULT_OK (-1),
			// as if the memo popup had returned it.
			this.onActivityResult(1010, -1, intent);
			this.getActiveWebView().sendPageMessage(1);
		}
	}

	@Override
	public void startSearch(String keyword, int maxResults) {
		// Keywords that are blank after trimming are ignored. A maxResults below 1 means no limit.
		if (keyword.trim().length() != 0) {
			this.clearMarkers();
			if (maxResults < 1) {
				this.maxSearchResults = Integer.MAX_VALUE;
			} else {
				this.maxSearchResults = maxResults;
			}

			Message message = this.eventHandler.obtainMessage(4);
			message.obj = keyword;
			this.eventHandler.sendMessage(message);
		}
	}

	@Override
	void openMediaFile(String tagName, String src, int position) {
		// Only img/image, audio and video tags open anything. Other tags just restore full screen
		// at the end.
		if (!tagName.equals("img") && !tagName.equals("image")) {
			Intent intent;
			if (tagName.equals("audio")) {
				intent = new Intent("android.intent.action.VIEW");
				intent.setDataAndType(FileUtil.getUri(src), "audio/*");
				// 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK (0x10000000).
				intent.addFlags(268435456);
				this.startActivity(intent);
			} else if (tagName.equals("video")) {
				intent = new Intent("android.intent.action.VIEW");
				intent.setDataAndType(FileUtil.getUri(src), "video/*");
				intent.addFlags(268435456);
				this.startActivity(intent);
			}
		} else if (AppConfig.syncEnabled && SdkFlags.isNightMode && SdkCallbacks.readingSyncer != null) {
			boolean isDataUri = src.startsWith("data:image/");
			byte[] imageData = null;
			if (!isDataUri) {
				// A non-default loader first asks bookSyncer for the resource by file name. If
				// that gives null, it reads the path directly.
				if (AppConfig.resourceLoader != ResourceLoader.DEFAULT) {
					if (AppConfig.syncEnabled && SdkFlags.isNightMode && SdkCallbacks.bookSyncer != null) {
						File file = new File(src);
						String contentPath = this.readerState.contentPath;
						String fileName = file.getName();
						imageData = SdkCallbacks.bookSyncer.readResource(contentPath, fileName);
					}

					if (imageData == null) {
						imageData = FileUtil.readFile(src);
					}
				} else {
					// This turns the resolved path into an entry name inside the EPUB and decodes
					// "%20" to a space. For example, "/x/OEBPS/a%20b.png" with contentDir "/x"
					// becomes "OEBPS/a b.png".
					String entryPath = FileUtil.getAbsolutePath(this.context, src, this.readerState.contentDir).replace(this.readerState.contentDir + "/", "").replace("%20", " ");
					imageData = FileUtil.readFromEpub(this.readerState.contentDir, entryPath, this.readerState.filePath, this.readerState.encryptionType, this.readerState.encryptionKey, this.context);
				}
			} else {
				// the Base64 payload starts after the comma of the data URI header
				imageData = Base64.decode(src.substring(src.indexOf(',') + 1), 0);
			}

			if (imageData != null) {
				String relativePath = "";
				// Data URIs have no file path, so the syncer gets an empty relative path.
				if (!isDataUri) {
					relativePath = FileUtil.getRelativePath(src).replace("//", "/");
				}

				boolean handled = SdkCallbacks.readingSyncer.handleImage(relativePath, imageData);
				// If readingSyncer does not take the image, it falls back to the in-reader viewer.
				// If imageData is null, nothing is shown.
				if (!handled) {
					this.loadResource(src, position);
				}
			}
		} else {
			this.loadResource(src, position);
		}

		this.restoreFullScreen();
	}

	@Override
	void openFootnoteViewer(String originPath, String head, String table) {
		BookInfo settings = ReaderUtil.copySettings(this.getActiveWebView()
				.getSpineSettings());
		FontLangType langType = FontLangType.fromCode(this.getActiveWebView()
				.getLanguageInHtml());
		// An unrecognised page language falls back to EN before it is compared with the settings
		// language.
		if (langType == FontLangType.UNKNOWN) {
			langType = FontLangType.EN;
		}

		if (langType != FontLangType.fromCode(settings.language)) {
			settings.language = langType.code;
		}

		Intent intent = new Intent(this.context, EPubViewerPopup.class);
		intent.putExtra("intent_now_settings", settings);
		intent.putExtra("intent_opf_dir", this.getActiveWebView().getSpineOpfDir());
		intent.putExtra("intent_origin_path", originPath);
		intent.putExtra("intent_head", head);
		intent.putExtra("intent_table", table);
		this.startActivity(intent);
		// Zero resources turn off the activity transition animation.
		this.overridePendingTransition(0, 0);
	}

	@Override
	public void onBookLoaded(ArrayList bookmarks, ArrayList highlights, ArrayList notes, String lastPosition) {
		if (bookmarks != null) {
			ReaderBridge.syncBookmarks(this.context, this.readerState, bookmarks);
		}

		if (highlights != null) {
			ReaderBridge.syncHighlights(this.context, this.readerState, highlights);
		}

		if (notes != null) {
			ReaderBridge.syncNotes(this.context, this.readerState, notes);
		}

		if (lastPosition != null && lastPosition.length() > 0) {
			ReaderGlobals.sharedReaderData = AnnotationCodec.parseAnnotationRecord(AnnotationCodec.noteKind, lastPosition);
			// A record whose spineIndex is -1 leaves the current position alone, and no message is
			// sent.
			if (ReaderGlobals.sharedReaderData.spineIndex != -1) {
				// The page index becomes -99 while the node, offset, snippet and percent are
				// copied from the parsed record. The shared record is reset right after, so it is
				// used only once.
				this.readerState.pageIndex = -99;
				this.readerState.spineIndex = ReaderGlobals.sharedReaderData.spineIndex;
				this.readerState.nodeIndex = ReaderGlobals.sharedReaderData.nodeIndex;
				this.readerState.charOffset = ReaderGlobals.sharedReaderData.charOffset;
				this.readerState.nodePath = ReaderGlobals.sharedReaderData.nodePath;
				this.readerState.textSnippet = ReaderGlobals.sharedReaderData.textSnippet;
				this.readerState.percent = ReaderGlobals.sharedReaderData.percent;
				ReaderGlobals.sharedReaderData.reset();
				Message message = this.eventHandler.obtainMessage(1);
				message.arg1 = 0;
				this.eventHandler.sendMessage(message);
			}
		} else {
			this.getActiveWebView().reloadAnnotations();
			this.getActiveWebView().redrawAnnotations();
			// With no saved position, annotations are reloaded and redrawn in place, and message
			// 10004 follows after 700 ms.
			this.eventHandler.sendEmptyMessageDelayed(10004, 700L);
		}
	}

	@Override
	public void setTtsEnabled(boolean enabled) {
		this.ttsEnabled = enabled;
		this.updateTtsButtons(this.ttsEnabled);
	}

	@Override
	void onDismissed(boolean keepSelection, int result, String href) {
		this.getActiveWebView().clearSelection();
		// Drag mode is cleared when finishing or when the selection is kept. Full screen is
		// restored only when not finishing.
		if (this.finishing || keepSelection) {
			this.getActiveWebView().dragMode = false;
		}

		if (!this.finishing) {
			this.restoreFullScreen();
		}

		// An empty href only dismisses. A path that does not resolve is ignored.
		if (href.length() > 0) {
			String path = ReaderUtil.resolvePath(href, this.getActiveWebView().getSpineOpfDir());
			if (!path.equals("")) {
				String spinePath = ReaderUtil.stripAnchor(path);
				String anchor = ReaderUtil.getAnchor(path);
				int spineIndex = this.bookLoader.getSpineIndex(this.getActiveWebView().getSpineSettings(), spinePath);
				this.navigateToLink(spineIndex, href, spinePath, anchor);
			}
		}
	}

	@Override
	boolean handleSelection(int spineIndex, int startOffset, int endOffset, String text) {
		return false;
	}

	@Override
	public boolean supportsPageMode(PageMode mode) {
		if (mode == PageMode.SINGLE) {
			PreferenceStore.setPageConfig(this.context, 2);
			this.applySetting(SettingKey.PAGE_VIEW_MODE, 2);
		} else if (mode == PageMode.DUAL) {
			// Dual pages are applied only when orientation is 2; otherwise a toast explains why.
			// Stored page configs are 2 for single, 3 for dual and 4 for scroll.
			if (this.readerState.orientation == 2) {
				PreferenceStore.setPageConfig(this.context, 3);
				this.applySetting(SettingKey.PAGE_VIEW_MODE, 3);
			} else {
				Alerts.showToast(this.context,
						R.string.msg_double_page_mode_not_applied_in_portrait_device_mode);
			}
		} else if (mode == PageMode.SCROLL) {
			// Scroll mode is refused when writingMode is 3, as the toast about vertical RTL books
			// states.
			if (this.readerState.writingMode == 3) {
				Alerts.showToast(this.context,
						R.string.msg_do_not_support_scroll_feature_for_vertial_RTL_books);
			} else {
				PreferenceStore.setPageConfig(this.context, 4);
				this.applySetting(SettingKey.PAGE_VIEW_MODE, 4);
			}
		}

		// Returns false in every branch; the mode itself changes through applySetting.
		return false;
	}

	@Override
	public boolean openCallbackBook(FileSource source, ResourceProvider provider, ResourceWriter writer) {
		boolean opened = false;
		// Only the EPUB_CALLBACK loader opens from a callback source. The syncers are set only
		// after openEpub succeeds.
		if (AppConfig.resourceLoader == ResourceLoader.EPUB_CALLBACK) {
			this.epubStream = new FileStream(source);
			if (InternalEPubDataProvider.getInstance().openEpub(this.epubStream)) {
				SdkCallbacks.bookSyncer = provider;
				SdkCallbacks.progressSyncer = writer;
				opened = true;
			}
		}

		return opened;
	}

	@Override
	boolean applySetting(SettingKey key, int value) {
		boolean applied = true;
		// Settings are refused while reflowFlag is set. Otherwise they are applied 20 ms later,
		// and the return value reports which case happened.
		if (this.getActiveWebView().reflowFlag) {
			Alerts.showToast(this.context,
					R.string.msg_highlight_memo_bookmark_can_use_after_mathml_optimization);
			applied = false;
		} else {
			this.eventHandler.postDelayed(new ApplySettingRunnable(this, key, value), 20L);
		}

		return applied;
	}

	@Override
	void onPrevPage() {
		this.refreshPageIndex();
	}

	@Override
	void onNextPage() {
		this.refreshChapterIndex();
	}

	@Override
	void onFirstPage() {
		this.refreshBookmarks();
	}

	@Override
	void onLastPage() {
		this.refreshMemos();
	}

	public void onSettingsChanged() {
		this.eventHandler.sendEmptyMessage(1006);
		this.refreshPageInfo();
	}

	public void stopMediaPlayback() {
		// This acts only when auto turn is on and a controller exists. It resets the icons and
		// state, then sends 99995 to all three views.
		if (this.autoTurnEnabled && this.mediaController != null) {
			this.mediaActive = false;
			this.memoIcon.setImageResource(R.drawable.top_menu_option_icon);
			this.searchIcon.setImageResource(R.drawable.top_menu_search_icon);
			this.mediaState = PlaybackState.STOPPED;
			if (this.contextMenu != null && this.contextMenu.isShowing()) {
				this.contextMenu.updateForState(this.mediaState);
			}

			if (AppConfig.syncEnabled && SdkCallbacks.documentSyncer != null) {
				this.notifyPlaybackState(this.mediaState);
			}

			this.leftWebView.uiHandler.sendEmptyMessage(99995);
			this.centerWebView.uiHandler.sendEmptyMessage(99995);
			this.rightWebView.uiHandler.sendEmptyMessage(99995);
		}

	}

	public void resetSelection() {
		this.selectionStarted = false;
		this.selectionIndex = -1;
	}

	@Override
	void pauseMedia() {
		// Pausing does nothing unless media is active, so the controller is not touched otherwise.
		if (this.autoTurnEnabled && this.mediaActive) {
			this.mediaController.pause();
		}
	}

	@Override
	boolean isMediaPlaying() {
		return this.mediaActive;
	}

	public void resetSelectionState() {
		this.selectionStarted = false;
		this.selectionIndex = -1;
	}

	@Override
	ReflowWebView getReflowWebView() {
		return this.getActiveWebView();
	}

	public Activity getActivity() {
		return this;
	}

	@Override
	public void commitHighlight() {
		// The same reflowFlag guard as applySetting: highlights are not flushed while it is set.
		if (this.getActiveWebView().reflowFlag) {
			Alerts.showToast(this.context,
					R.string.msg_highlight_memo_bookmark_can_use_after_mathml_optimization);
		} else {
			this.getActiveWebView().flushPendingHighlights();
			this.eventHandler.sendEmptyMessage(10004);
		}

	}

	@Override
	public void onAnnotationSelected(int color) {
		this.getActiveWebView().commitSelection();
		this.getActiveWebView().selectionHelper.applyColor(color);
		this.getActiveWebView().sendPageMessage(1);
	}

	@Override
	void onWebViewAttached(WebView view) {
	}

	@Override
	void onWebViewChanged(ReflowWebView view) {
		// This pairs with refreshWebViews. The flag is cleared before the message is sent, so 1006
		// goes out only once per layout refresh.
		if (view == this.getActiveWebView() && this.autoTurnOn && (this.displayMode == SettingKey.FONT_FAMILY || this.displayMode == SettingKey.FONT_SIZE || this.displayMode == SettingKey.LINE_HEIGHT || this.displayMode == SettingKey.PARAGRAPH_ALIGN)) {
			this.autoTurnOn = false;
			this.eventHandler.sendEmptyMessage(1006);
		}

	}

	@Override
	void clearTtsHighlight(TtsText text) {
		this.ttsHighlightView.clear();
	}

	@Override
	void sendTextToInactiveViews(String text) {
		// The text is sent to the two views that are not active under activeWebViewIndex.
		if (this.activeWebViewIndex == 0) {
			this.centerWebView.highlightManager.update(text);
			this.rightWebView.highlightManager.update(text);
		} else if (this.activeWebViewIndex == 1) {
			this.rightWebView.highlightManager.update(text);
			this.leftWebView.highlightManager.update(text);
		} else if (this.activeWebViewIndex == 2) {
			this.leftWebView.highlightManager.update(text);
			this.centerWebView.highlightManager.update(text);
		}

	}

	public void dispatchMessage(String text, int value) {
		// The text and value travel as obj and arg1 of message 99997 to the active view only.
		Message message = this.getActiveWebView().uiHandler.obtainMessage(99997);
		message.obj = text;
		message.arg1 = value;
		this.getActiveWebView().uiHandler.sendMessage(message);
	}

	@Override
	public void setPagingEnabled(boolean enabled) {
		this.enablePaging(enabled);
	}
}
