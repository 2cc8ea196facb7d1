package com.calrovio.epub.reader.epub;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calrovio.epub.lib.callbacks.DrawListener;
import com.calrovio.epub.lib.callbacks.FileSource;
import com.calrovio.epub.lib.callbacks.LayoutListener;
import com.calrovio.epub.lib.callbacks.ObserverRegistry;
import com.calrovio.epub.lib.callbacks.ReaderController;
import com.calrovio.epub.lib.callbacks.ResourceProvider;
import com.calrovio.epub.lib.callbacks.ResourceWriter;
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
import com.calrovio.epub.lib.state.ReaderBridge;
import com.calrovio.epub.lib.state.ReaderGlobals;
import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.lib.state.ReaderState2;
import com.calrovio.epub.lib.state.SyncRegistry;
import com.calrovio.epub.lib.stream.FileStream;
import com.calrovio.epub.lib.types.PageMode;
import com.calrovio.epub.lib.types.ResourceLoader;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.curl.Reflow_CurlView;
import com.calrovio.epub.reader.custom.BrightnessControl;
import com.calrovio.epub.reader.custom.DelayedHandler;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.database.SpineDao;
import com.calrovio.epub.reader.epub.setting.SettingKey;
import com.calrovio.epub.reader.epub.data.TtsText;
import com.calrovio.epub.reader.epub.view.EPubTtsHighlightView;
import com.calrovio.epub.reader.font.FontLangType;
import com.calrovio.epub.reader.highlight.SelectionHandleOverlay;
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

/**
 * 리플로우 단일 페이지 EPUB 리더
 *
 * 3개의 WebView를 관리하며 페이지 넘김,
 * 네비게이션, 검색, 미디어 오버레이 등을 총괄한다.
 */
public class ReflowBookOnePage extends BaseReaderActivity implements View.OnClickListener, PlaybackListener, PageListener, EventHandler,
		MenuControl, NavigationControl, SeekListener, PagerListener, ProgressListener,
		CloseListener, ReaderSettingsAccess, BookLoadListener, BookHost,
		ReaderView {

	boolean delayedHideArmed;
	boolean keyEnabled = true;
	boolean selectionHeld = false;

	// 페이지뷰 objects
	private BookInfo pendingSettings = null;
	private String currentText = "";
	private PendingLoad pendingLoad = null;
	private int loadStage = 0;
	int lastHighlightIndex = 0;
	int statusBarHeight = 0;
	ImageView optionIcon = null;
	ImageView searchIcon = null;
	private BrightnessControl brightnessControl = null;
	private LinearLayout bottomBar2 = null;
	LinearLayout menuLayout = null;
	CheckBox optionCheckBox = null;
	private SeekBar pageNaviSeekbar = null;
	TextView pageNumberView = null;
	TextView pageTotalView = null;
	private TextView chapterTitleView = null;
	TextView pageInfoView = null;
	SearchWebView searchWebView = null;
	ReflowWebView leftWebView = null;
	ReflowWebView centerWebView = null;
	ReflowWebView pageViewThree = null;
	private MediaOverlayMenu menuPopup = null;
	private int activeWebViewIndex = 2;
	private String chapterTitle = "";
	SpineDao bookStore = null;
	private boolean isPendingLoad = false;
	private ArrayList listenerList = new ArrayList<>();
	private boolean colorsApplied = false;
	Reflow_CurlView curlView = null;
	private int rotationCount = 0;
	boolean reflowShown = false;
	boolean paginationFinished = false;
	private LinearLayout bottomBar3 = null;
	String searchKeyword = "";
	private int selectedIndex = -1;
	// 컨텐츠 work 데이터
	private boolean autoScrollEnabled = false;
	private boolean bookmarkMode = false;
	private SelectionHandleOverlay selectionOverlay = null;
	private boolean isLoading = false;

	public final DelayedHandler uiHandler = new ReflowBookMessageHandler(this);

	BroadcastReceiver pageReceiver = new ReflowBookBroadcastReceiver(this);

	private MediaOverlayPlayer mediaController = null;
	private boolean mediaActive = false;
	boolean hasMediaOverlay = false;
	private boolean highlightEnabled = false;
	private PlaybackState playbackState = PlaybackState.STOPPED;
	private boolean forceIndex = false;
	private int forcedIndex = -1;
	private FileStream epubCallbackRequest = null;
	ArrayList pendingMessages = new ArrayList<>();
	private int maxSearchResults = Integer.MAX_VALUE;
	private Object handlerToken = new Object();
	EPubTtsHighlightView ttsHighlightView = null;
	SettingKey pendingChangeType = SettingKey.NONE;

	// ===== 명시적 Override =====

	@Override
	public void setReaderController(ReaderController controller) {
		SyncRegistry.statusSyncer = controller;
	}

	@Override
	public void setDrawListener(DrawListener drawListener) {
		SyncRegistry.tocSyncer = drawListener;
	}

	@Override
	public void setObserverRegistry(ObserverRegistry observers) {
		SyncRegistry.syncTarget = observers;
	}

	@Override
	public void setLayoutListener(LayoutListener layoutListener) {
		SyncRegistry.settingSyncer = layoutListener;
	}

	@Override
	void refreshViews(ReflowWebView view) {
		// Only views with a non-empty bookFilePath are re-laid out. An empty path means the view
		// holds no spine document, so a reload there would have nothing to lay out.
		boolean hasLeftText = leftWebView.bookFilePath.length() > 0;
		boolean hasCenterText = centerWebView.bookFilePath.length() > 0;
		boolean hasRightText = pageViewThree.bookFilePath.length() > 0;

		if( hasLeftText != false ){
			leftWebView.layoutDirty = true;
			leftWebView.resetLayout();
			leftWebView.reloadRequested = true;
			leftWebView.viewHandler.sendEmptyMessage(1009);
		}

		if( hasCenterText != false ){
			centerWebView.layoutDirty = true;
			centerWebView.resetLayout();
			centerWebView.reloadRequested = true;
			centerWebView.viewHandler.sendEmptyMessage(1009);
		}

		if( hasRightText != false ){
			pageViewThree.layoutDirty = true;
			pageViewThree.resetLayout();
			pageViewThree.reloadRequested = true;
			pageViewThree.viewHandler.sendEmptyMessage(1009);
		}

		// Only the pending setting type picks the extra step: theme recolours, and font size is
		// pushed to all three views, including any view skipped above.
		if(pendingChangeType == SettingKey.THEME)
			applyThemeColors();
		else if(pendingChangeType == SettingKey.FONT_SIZE){
			leftWebView.applyFontSize();
			centerWebView.applyFontSize();
			pageViewThree.applyFontSize();
		}

		// The curl view is refreshed one second later, after the web views have had time to re-lay
		// out.
		if( AppConfig.curlEnabled && curlView != null )
			uiHandler.sendEmptyMessageDelayed(1001, 1000);

		if( hasMediaOverlay != false){
			leftWebView.reapplyLayout();
			centerWebView.reapplyLayout();
			pageViewThree.reapplyLayout();
		}

		// These settings change text flow. The flag is consumed once in onFontSettingsApplied when
		// the current view reports back.
		if( pendingChangeType == SettingKey.FONT_FAMILY || pendingChangeType == SettingKey.FONT_SIZE
					|| pendingChangeType == SettingKey.LINE_HEIGHT || pendingChangeType == SettingKey.PARAGRAPH_ALIGN ){
			autoScrollEnabled = true;
		}

		refreshDisplay();
	}

	@Override
	void onTtsSegment(TtsText text) {
		TtsSegmentRunnable r = new TtsSegmentRunnable(this, text);
		// All TTS posts share handlerToken and run 30 ms later on the UI handler, never inline on
		// the caller's thread.
		uiHandler.postDelayedWithToken(r, handlerToken, 30);
	}

	@Override
	void applyTtsSettings(TtsSettings settings) {
		PlaybackState state = settings.getState();
		float pitch = settings.getPitch();
		float rate = settings.getRate();

		MediaStateRunnable r = new MediaStateRunnable(this, state, pitch, rate);
		uiHandler.postDelayedWithToken(r, handlerToken, 30);
	}

	@Override
	void onAnchorClicked(AnchorNode anchor, int flags) {
		// Any pending load is dropped first, because a clicked anchor replaces whatever navigation
		// was queued.
		isPendingLoad = false;

		CfiParser cp = new CfiParser();
		boolean isCfi = cp.isCfiUrl(anchor.href);
		if(isCfi == true){
			openAnchor(anchor);
		}else if( (anchor.href.indexOf("http://") < 0 && anchor.href.indexOf("https://") < 0) && anchor.href.indexOf("mailto:") < 0 && anchor.href.indexOf("tel:") < 0){
			if(anchor.href.indexOf("itms-books://") >= 0){
				Alerts.showConfirm(context,
						R.string.msg_exit_from_reader,
						R.string.msg_external_link_open_outside_of_reader,
						R.string.label_open,
						new OpenBooksLinkListener(this, anchor),
						R.string.label_cancel);
			}
			else if(anchor.href.indexOf(".pdf") >= 0){
				String epubFilePath = FileUtil.resolvePath(this.context, anchor.href, this.getCurrentWebView().getSpineOpfDir());
				// An empty resolved path means the target could not be found in the book, and no
				// dialog is shown.
				if(epubFilePath.equals("") == false){
					Alerts.showConfirm(context,
							R.string.msg_exit_from_reader,
							R.string.msg_external_link_open_outside_of_reader,
							R.string.label_open,
							new OpenFileClickListener(this, epubFilePath),
							R.string.label_cancel);
				}
			}
			else if(anchor.href.indexOf("file://") >= 0){
				String fName = anchor.href;
				String opfDir = this.getCurrentWebView().getSpineOpfDir();

				fName = ReaderUtil.resolveHref(fName, opfDir);
				if(fName.equals("") == false){
					String epubTocItemId = ReaderUtil.getFilePart(fName);
					String idString = ReaderUtil.getIdPart(fName);

					int spinePosition = bookStore.findSpineIndex(this.getCurrentWebView().getSpineSettings(), epubTocItemId);

					// Only epub:type "noteref" opens the note reference. Every other internal file
					// link opens as a footnote at its spine position.
					if(anchor.epubType.equals("noteref")){
						showNoteReference(anchor, epubTocItemId, idString);
					}else{
						showFootnote(spinePosition, anchor.href, epubTocItemId, idString);
					}
				}
			}
		}else{
			Alerts.showConfirm(context,
					R.string.msg_exit_from_reader,
					R.string.msg_external_link_open_outside_of_reader,
					R.string.label_open,
					new OpenLinkClickListener(this, anchor),
					R.string.label_cancel);
		}
	}

	@Override
	void showSpineItem(SpineItem item, String epubTocItemId){
		// A null item id cancels navigation instead of moving.
		if(epubTocItemId == null){
			cancelNavigation();
		}else {
			ReflowWebView v = this.getCurrentWebView();
			int spine_destination = item.spineIndex;
			int page_destination = v.pageState.pageIndex;
			Rect preCached = null;

			// The visible rectangle is captured only when the target is in the current spine. For
			// example, scrollX 1080, scrollY 0, width 1080 and height 1920 give Rect(1080, 0,
			// 2160, 1920). Otherwise it stays null.
			if(item.spineIndex == v.pageState.spineIndex){
				preCached = new Rect();

				float f1 = v.getScrollX();
				float f2 = v.getScrollY();
				float f3 = f1 + v.getWidth();
				float f4 = f2 + v.getHeight();

				RectF rf = new RectF(f1, f2, f3, f4);
				rf.round(preCached);
			}

			navigateToPosition(spine_destination, page_destination, preCached, epubTocItemId);
		}
	}

	@Override
	void onSpineLoaded(BookInfo info, int WebViewId, int sourceId) {
		// Loads reported by the two off-screen views are ignored, so only the active view drives
		// toolbars and preloading.
		boolean is_current_view = (WebViewId == activeWebViewIndex);
		if(is_current_view == false)
			return;

		int spineLen = getCurrentWebView().getSpineSize();
		// An empty spine returns early, so no role rotation or neighbour preload happens.
		if(spineLen != 0){
			hideDictPanel(false);
			applySpineIndex(info.spineIndex);
			showReflowView();
			if(getCurrentWebView().annotationItems.size() > 0){
				setPendingIndex(WebViewId);
			}
			// Toolbars are shown once per finished pagination because the flag is cleared here.
			if(getCurrentWebView().isPageReady == true && paginationFinished == true){
				paginationFinished = false;
				showToolbars(true);
			}
			getCurrentWebView().makeBookmarkRange(1, ReflowWebView.LAYOUT_SPREAD);

			// loadStage moves 0 to 1 to 2 and stays at 2. pendingSettings is released on the
			// second load only.
			if(loadStage == 0){
				loadStage = 1;
			}else if(loadStage == 1){
				loadStage = 2;
				pendingSettings = null;
			}
			
			applyNavigationMode(sourceId);
			updatePageNavigation(true);
		}
		else{
			return;
		}
				
		if(isLoading != true){	
			rotateViewRoles();
			// sourceId 0 preloads both neighbours, 1 only the previous spine and 2 only the next.
			// Roles are rotated first so preloads land in the right views.
			if(sourceId == 1 || sourceId == 0)
				preloadPreviousSpine(info);
			if(sourceId == 2 || sourceId == 0)
				preloadNextSpine(info);
			showTocPosition(info);
		}

		if(sourceId == 1 || sourceId == 2){
		}else if(AppConfig2.sdkMode == true && ReaderState.enabled == true){
		}
	}

	@Override
	public void onMemoSubmitted(String memoText){
		// Empty memo text is ignored. Otherwise the memo goes through onActivityResult with
		// request 1010 and result 3, the same path the memo popup result takes.
		if( memoText.length() != 0 ){

			Intent intent = new Intent();
			intent.putExtra("intent_memo_popup_result", 3);
			intent.putExtra("intent_pen_pk", ReaderState2.penPk);
			intent.putExtra("intent_new_memo_text", memoText);

			onActivityResult(1010, Activity.RESULT_OK, intent);

			getCurrentWebView().sendPageMessage(1);
		}	
	}
	
	@Override
	public void startSearch(String text, int start){
		
		// Whitespace-only text is ignored, and existing annotations are kept.
		if(text.trim().length() != 0){
			clearAnnotations();

			// A start below 1 means no result limit. For example, 0 gives Integer.MAX_VALUE, and
			// 50 caps results at 50.
			if(start < 1)
				maxSearchResults = Integer.MAX_VALUE;
			else
				maxSearchResults = start;
			
			Message msg = uiHandler.obtainMessage(4);
			msg.obj = text;				
			uiHandler.sendMessage(msg);
		}
	}
	
	@Override
	void openMediaFile(String type, String fileUri, int mediaIndex) {
		if(type.equals("img") || type.equals("image")){
			// With an SDK image handler, the handler gets the bytes first. The popup opens only
			// when handleImage returns false.
			if(AppConfig2.sdkMode == true && ReaderState.enabled == true && SyncRegistry.imageHandler != null){
				String fileName = "";
				byte[] buffer = null;
				
				boolean inline = (fileUri.startsWith("data:image/") == true);
				if(inline == false){
					// A custom loader tries the resource provider, keyed by bookId and file name,
					// first, then falls back to reading the file path directly.
					if(AppConfig2.resourceLoader != ResourceLoader.DEFAULT){
						//전용 콜백의 이미지 추출
						if(AppConfig2.sdkMode == true && ReaderState.enabled == true && SyncRegistry.resourceProvider != null){
							File file = new File(fileUri);
							String bookId = readerState.bookId;
							String name = file.getName();
							
							buffer = SyncRegistry.resourceProvider.getResource(bookId, name);
						}
						
						if(buffer == null){
							buffer = FileUtil.readBytes(fileUri);
						}
					}else{
						// The default loader reads from the book container: the path is made
						// relative to bookPath, %20 is turned back into a space, and the entry is
						// read with the book's cipher settings.
						String entryPath = FileUtil.resolvePath(context, fileUri, readerState.bookPath);
						entryPath = entryPath.replace(readerState.bookPath + "/", "");
						entryPath = entryPath.replace("%20", " ");
						
						buffer = FileUtil.readEntryBytes(readerState.bookPath, entryPath, readerState.cipherKey, readerState.cipherUser, readerState.cipherType, context);
					}
				}else{
					//인라인 타입의 이미지 추출
					String encodeImageStr = fileUri.substring(fileUri.indexOf(',') + 1);
					buffer = Base64.decode(encodeImageStr, Base64.DEFAULT);
				}
				
				if(buffer != null){
					if(inline == false)
						fileName = FileUtil.getRelativePath(fileUri).replace("//", "/");
					
					boolean isContinue = SyncRegistry.imageHandler.handleImage(fileName, buffer);
					if(isContinue == false){
						openImagePopup(fileUri, mediaIndex);
					}
				}
			}else{
				openImagePopup(fileUri, mediaIndex);
			}
		}else if(type.equals("audio")){
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(FileUtil.toUri(fileUri), "audio/*");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}else if(type.equals("video")){
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(FileUtil.toUri(fileUri), "video/*");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		
		// Runs for every media type, including unrecognised ones.
		resetAfterPopup();
	}
	
	@Override
	void openViewerPopup(String key, String value, String searchText) {

		BookInfo info = ReaderUtil.copySettings(this.getCurrentWebView().getSpineSettings());

		//뷰 폰트에 기반하지 않고 언어로 설정한다.
		FontLangType langType = FontLangType.fromCode(this.getCurrentWebView().getLanguageInHtml());
		if(langType == FontLangType.UNKNOWN){
			langType = FontLangType.EN;
		}
		
		FontLangType viewFontType = FontLangType.fromCode(info.fontId);
		// fontId is replaced only when its language type differs from the document language.
		if(langType != viewFontType){
			info.fontId = langType.code;
		}
		
		Intent intent = new Intent(context, EPubViewerPopup.class);
		intent.putExtra("intent_now_settings", info);
		intent.putExtra("intent_opf_dir", this.getCurrentWebView().getSpineOpfDir());
		intent.putExtra("intent_origin_path", key);
		intent.putExtra("intent_head", value);
		intent.putExtra("intent_table", searchText);
		startActivity(intent);
		overridePendingTransition(0, 0);
	}
	
	@Override
	public void onBookLoaded(ArrayList bookmark, ArrayList highlight, ArrayList memo, String afterGoTo) {
		
		if(bookmark != null){
			ReaderBridge.syncBookmarks(context, readerState, bookmark);
		}
		
		if(highlight != null){
			ReaderBridge.syncHighlights(context, readerState, highlight);
		}
		
		if(memo != null){
			ReaderBridge.syncNotes(context, readerState, memo);
		}
		
		// A non-empty afterGoTo overrides the saved position with the parsed record. The shared
		// record is cleared after its fields are copied.
		if(afterGoTo != null && afterGoTo.length() > 0){
			ReaderGlobals.sharedReaderData = AnnotationCodec.parseAnnotationRecord(AnnotationCodec.noteKind, afterGoTo);
			// A record with spineIndex -1 leaves readerState unchanged, and no message is sent.
			if(ReaderGlobals.sharedReaderData.spineIndex != -1){
				readerState.pageIndex = -99;
				readerState.spineIndex = ReaderGlobals.sharedReaderData.spineIndex;
				readerState.startPath = ReaderGlobals.sharedReaderData.startPath;
				readerState.startOffset = ReaderGlobals.sharedReaderData.startOffset;
				readerState.endPath = ReaderGlobals.sharedReaderData.endPath;
				readerState.endOffset = ReaderGlobals.sharedReaderData.endOffset;
				readerState.selectedText = ReaderGlobals.sharedReaderData.text;
				ReaderGlobals.sharedReaderData.clear();
				
				Message msg = uiHandler.obtainMessage(1);
				msg.arg1 = 0;	//분기조건
				uiHandler.sendMessage(msg);
			}
		}else{
			getCurrentWebView().reloadAnnotations();
			getCurrentWebView().redrawAnnotations();
			uiHandler.sendEmptyMessageDelayed(10004, 700);
		}
	}

	@Override
	public void onSettingsVisibilityChanged(boolean visible) {
		highlightEnabled = visible;
		setMediaPlaying(highlightEnabled);
	}

	@Override
	void onDismissed(boolean isTouchPoly, int spineIndex, String calledFrom) {
		getCurrentWebView().resetPageState();
	
		if(selectionHeld == true || isTouchPoly == true){
			getCurrentWebView().dragMode = false;
		}
		
		if(selectionHeld == false){
			resetAfterPopup();
		}
		
		if(calledFrom.length() > 0){
			String fName = ReaderUtil.resolveHref(calledFrom, this.getCurrentWebView().getSpineOpfDir());
			
			if(fName.equals("") == false){
				String epubTocItemId = ReaderUtil.getFilePart(fName);
				String idString = ReaderUtil.getIdPart(fName);
				int spinePosition = bookStore.findSpineIndex(this.getCurrentWebView().getSpineSettings(), epubTocItemId);
				showFootnote(spinePosition, calledFrom, epubTocItemId, idString);
			}
		}
	}

	@Override
	boolean handleMenuAction(int overlayType, int clickType, int refId, String arg3) {
		return false;
	}
	
	@Override
	public boolean supportsPageMode(PageMode mode) {
		// Modes are stored as 2 (single), 3 (dual) and 4 (scroll). Dual is accepted only when
		// deviceOrientation is 2, and scroll is refused when writingMode is 3.
		if(mode == PageMode.SINGLE){
			PreferenceStore.setPageViewMode(context, 2);
			applySettingChange(SettingKey.PAGE_VIEW_MODE, 2);
		} else if(mode == PageMode.DUAL){
			if(readerState.deviceOrientation == 2){
				PreferenceStore.setPageViewMode(context, 3);
				applySettingChange(SettingKey.PAGE_VIEW_MODE, 3);
			}else{
				Alerts.showToast(context, R.string.msg_double_page_mode_not_applied_in_portrait_device_mode);
			}
		} else if(mode == PageMode.SCROLL){
			if(readerState.writingMode == 3){
				Alerts.showToast(context, R.string.msg_do_not_support_scroll_feature_for_vertial_RTL_books);
			}else{
				PreferenceStore.setPageViewMode(context, 4);
				applySettingChange(SettingKey.PAGE_VIEW_MODE, 4);
			}
		}
		
		// Returns false in every case, even when a mode was applied.
		return false;
	}
	
	@Override
	public boolean openEpubCallback(FileSource fileSource, ResourceProvider resourceProvider, ResourceWriter resourceWriter) {
		// Only the EPUB_CALLBACK loader takes this path. The providers are kept only after the
		// file stream registers successfully.
		if(AppConfig2.resourceLoader == ResourceLoader.EPUB_CALLBACK){
			epubCallbackRequest = new FileStream(fileSource);
			
			//콜백객체를 연결한다.
			boolean hasCallbackFile = InternalEPubDataProvider.getInstance().register(epubCallbackRequest);
			if(hasCallbackFile == false){
				return false;
			}else{
				SyncRegistry.resourceProvider = resourceProvider;
				SyncRegistry.resourceWriter = resourceWriter;
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	boolean applySettingChange(SettingKey type, int value){
		// Settings are refused while reflowFlag is set. Otherwise they are applied 20 ms later, so
		// true means queued, not already applied.
		if(getCurrentWebView().reflowFlag == true){
			Alerts.showToast(context, R.string.msg_highlight_memo_bookmark_can_use_after_mathml_optimization);
			return false;
		}else{
			uiHandler.postDelayed(new SettingApplyTask(this, type, value), 20);
			return true;
		}
	}
	
	@Override
	void onMediaStart() {
		this.startMediaPlayback();
	}
	
	@Override
	void onMediaStop() {
		this.stopMediaPlayback();
	}
	
	@Override
	void onMediaResume() {
		this.resumeMedia();
	}
	
	@Override
	void onMediaSave() {
		this.saveMediaState();
	}
	
	public void resetPlaybackUi(){
		// Nothing happens for books without a media overlay or before a controller exists.
		if(hasMediaOverlay && mediaController != null){
			mediaActive = false;
			optionIcon.setImageResource(R.drawable.top_menu_option_icon);
			searchIcon.setImageResource(R.drawable.top_menu_search_icon);
			playbackState = PlaybackState.STOPPED;
			
			if(menuPopup != null && menuPopup.isShowing()){
				menuPopup.updateForState(playbackState);
			}
			
			if(AppConfig2.sdkMode == true && SyncRegistry.mediaListener != null){
				onPlaybackHalted(playbackState);
			}
			
			// All three views are told, so preloaded pages also drop playback state.
			leftWebView.viewHandler.sendEmptyMessage(99995);
			centerWebView.viewHandler.sendEmptyMessage(99995);
			pageViewThree.viewHandler.sendEmptyMessage(99995);
		}
	}
	
	public void clearPendingSelection(){
		forceIndex = false;
		forcedIndex = -1;
	}
	
	public void clearPendingNavigation(){
		forceIndex = false;
		forcedIndex = -1;
	}
	
	@Override
	void onPlayNext() {
		if(hasMediaOverlay && mediaActive){
			mediaController.playNext();
		}
	}
	
	@Override
	boolean isMediaActive() {
		return mediaActive;
	}
	
	public Activity getActivity(){
		return this;
	}
	
	@Override
	ReflowWebView getActiveWebView() {
		return getCurrentWebView();
	}
	
	@Override
	public void onRefreshRequested() {
		if(getCurrentWebView().reflowFlag == true){
			Alerts.showToast(context, R.string.msg_highlight_memo_bookmark_can_use_after_mathml_optimization);
		}else{
			getCurrentWebView().flushPendingHighlights();
			uiHandler.sendEmptyMessage(10004);
		}
	}
	
	@Override
	public void onAnnotationSelected(int index) {
		getCurrentWebView().flushPendingState();
		getCurrentWebView().annotationSelector.select(index);
		getCurrentWebView().sendPageMessage(1);
	}
	
	@Override
	void onPageLoadFinished(WebView view) {
	}

	@Override
	void onFontSettingsApplied(ReflowWebView view) {

		// Only the current view consumes the flag, so message 1006 is sent once per
		// layout-affecting change.
		if(view == this.getCurrentWebView() && autoScrollEnabled == true &&
				(pendingChangeType == SettingKey.FONT_FAMILY || pendingChangeType == SettingKey.FONT_SIZE ||
						pendingChangeType == SettingKey.LINE_HEIGHT || pendingChangeType == SettingKey.PARAGRAPH_ALIGN)){
			autoScrollEnabled = false;
			uiHandler.sendEmptyMessage(1006);
		}
	}

	@Override
	void onTtsPageChanged(TtsText text) {
		ttsHighlightView.scheduleRedraw();
	}

	@Override
	void distributeText(String text) {
		// Text goes to the two views paired with each active index: 0 gives center and three, 1
		// gives three and left, 2 gives left and center. Any other index updates nothing.
		if(activeWebViewIndex == 0){
			centerWebView.highlightManager.apply(text);
			pageViewThree.highlightManager.apply(text);
		}else if(activeWebViewIndex == 1){
			pageViewThree.highlightManager.apply(text);
			leftWebView.highlightManager.apply(text);
		}else if(activeWebViewIndex == 2){
			leftWebView.highlightManager.apply(text);
			centerWebView.highlightManager.apply(text);
		}
	}
}
