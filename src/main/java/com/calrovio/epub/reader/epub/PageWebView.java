/*
 * Runs background pagination of a book's spine items inside a web view. startPagination loads
 * spine records through a storage accessor, paginateCurrentItem loads per-spine records, and
 * loadChapter calls native code to build reflowed HTML that is loaded into the view. Script in the
 * page reports back through the nested interface class, whose callbacks mostly post numbered
 * messages to uiHandler, so follow-up work runs on the handler's thread. After the last spine,
 * nextSpineItem works through a queue of marked spines held in two parallel lists.
 * processElementSplit recomputes page counts for each queued spine. Every step checks the shared
 * active and idle flags, so clearing active makes the next step call stopPagination instead of
 * going on. MathML pages add a side path that saves rendered images and the rewritten HTML back to
 * storage.
 */
package com.calrovio.epub.reader.epub;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.lib.state.SyncRegistry;
import com.calrovio.epub.lib.types.ResourceLoader;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.database.EpubPageDatabase;
import com.calrovio.epub.reader.database.ImageTableLoader;
import com.calrovio.epub.reader.database.PageProgressDao;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.database.SqliteReadingStore;
import com.calrovio.epub.reader.model.AnnotationRecord;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.ImageTableEntry;
import com.calrovio.epub.reader.model.ResourceItem;
import com.calrovio.epub.reader.model.SpineItem;
import com.calrovio.epub.reader.model.TaskHolder;
import com.calrovio.epub.reader.model.TocEntry;
import com.calrovio.epub.reader.util.Alerts;
import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.MimeTypes;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

/**
 * Holds per-run pagination state in plain fields that the JavaScript callbacks and the handler
 * both read and write, so one instance paginates one book at a time.
 */
public class PageWebView extends ReflowWebViewBase {
	static {
		// Runs once when the class is initialised; every native method declared below depends on
		// this library being loaded.
		System.loadLibrary("gitdenepub");
	}
	/**
	 * Book being paginated, which supplies DRM fields, language, format and ids; startPagination
	 * replaces it, and so does each queued task taken in startNextQueuedPagination.
	 */
	BookInfo settings3 = new BookInfo();
	public Handler callbackHandler = null;
	/**
	 * Storage accessor, created lazily by startPagination or startFlowPagination, so every method
	 * that reads spine or TOC records needs one of those calls first.
	 */
	PageProgressDao pageSplitter = null;
	ImageTableLoader pageLoader = null;
	/**
	 * Refilled on each startPagination; currentIndex points into it, and totalSpineCount is its
	 * size.
	 */
	ArrayList<SpineItem> spineItems = new ArrayList<SpineItem>();	
	ArrayList<TocEntry> firstPassItems = new ArrayList<TocEntry>();	
	ArrayList<AnnotationRecord> secondPassItems = new ArrayList<AnnotationRecord>();	
	ArrayList<AnnotationRecord> thirdPassItems = new ArrayList<AnnotationRecord>();	
	/**
	 * Image and table entries gathered by ret_img_table_info; an entry is added only if no
	 * existing entry has an equal key().
	 */
	ArrayList<ImageTableEntry> imageTableItems = new ArrayList<ImageTableEntry>(); 
	ArrayList<ImageTableEntry> tableItems = new ArrayList<ImageTableEntry>();
	/**
	 * Taken from startPagination's pageCount argument; remainingPages is this value minus the
	 * spine count, e.g. 40 pages and 12 spines give 28.
	 */
	private int startOffset = 0;
	private int remainingPages = 0;
	/**
	 * Set to -1 when pagination completes or stops; getSpineOpfDir falls back to index 0 for such
	 * values.
	 */
	int currentIndex = 0;
	private int totalSpineCount = 0;
	int firstPassCount = 0;
	int secondPassCount = 0;
	int thirdPassCount = 0;

	/**
	 * idle is false while a run is in progress, which gates image-save requests; active false
	 * makes each step stop instead of continuing.
	 */
	public boolean idle = true;
	public boolean active = true;

	/**
	 * True while queued spines are being processed; it makes sendElementPositions post message 322
	 * instead of 102.
	 */
	public boolean pendingQueueActive = false;
	/**
	 * Spines and TOC entries for the flow pass; startFlowPagination fills them and
	 * processElementSplit reads and refills them, with flowIndex as the cursor.
	 */
	private ArrayList flowItems = new ArrayList();	
	private ArrayList subFlowItems = new ArrayList();	
	private int flowCount = 0;
	private int subFlowCount = 0;
	private int flowIndex = 0;
	/**
	 * Location of the queued spine at the head of the queue, copied there by
	 * startNextQueuedPagination.
	 */
	String pendingBaseDir = "";
	String pendingDirName = "";
	int pendingSplitIndex = -1;
	/**
	 * Reset by startPagination, so the MathML toast appears at most once per run.
	 */
	private boolean mathmlWarningShown = false;
	/* MathML 변환시 배경이미지 변환등 로컬 파일로 저장이 필요한 경우 필요*/
	public boolean saveRequested = false;
	
	/**
	 * pendingPaginations holds tasks and pendingItems the matching spine records, kept index for
	 * index; index 0 of each is the task in progress, and finishQueuedPagination removes both
	 * heads together.
	 */
	private ArrayList pendingPaginations = new ArrayList();	
	private ArrayList pendingItems = new ArrayList();

	public boolean loadPending = false;
	
	/**
	 * Set by startPagination or set_pagenation_called_from; only mode 2 enables the MathML save
	 * and double-page paths.
	 */
	int paginationMode = 0;
	public String currentFilePath = "";
	public int displayMode = 0;
	String fileUrl = "";

	private final int minImageWidth = 100;
	private final int minImageHeight = 100;
	ArrayList<String> imageFiles = new ArrayList<String>();
	/**
	 * Counters broadcast by notifyMathmlPageProgress; totalPages comes from the MathJax count
	 * reported by the page.
	 */
	private int totalPages = 0;
	private int currentPage = 0;
	
	/**
	 * Receives the numbered messages posted from the script callbacks and from the steps below.
	 */
	public final Handler uiHandler = new PageWebViewHandler(this);
	
	public PageWebView(Context context) {
		// The web clients and script bridge are registered on the base class's webView as soon as
		// the view is built.
		super(context);
		initWebClients();
	}
	
	public PageWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWebClients();
	}

	/* 변환된 MathML 이미지의 저장 요청을 UI 핸들러로 넘긴다. */
	private void sendSaveFileMessage(int code, String path, int type, int saveFlag){
		// Requests that arrive after pagination has gone idle are dropped. Setting saveRequested
		// lets saveHtml later write the converted page.
		if (idle == false){
			saveRequested = true;
			// ResourceItem fields are reused to carry the arguments: width holds type and height
			// holds saveFlag.
			ResourceItem file = new ResourceItem();
			file.id = code;
			file.name = path;
			file.width = type;
			file.height = saveFlag;

			Message msg = uiHandler.obtainMessage(312);  
			msg.obj = file;
			uiHandler.sendMessage(msg);
		}
	}
	
	void saveImageFile(ResourceItem filePathInfo) {		 
		// name carries a base64 data URL of a PNG.
		String base64bitmap = filePathInfo.name;
		// A string needs at least 25 characters to be used. The first 22 characters are the prefix
		// "data:image/png;base64," and are dropped, so at least three payload characters remain.
		if (base64bitmap.length() >= 25 /*prefix length*/){
			String actualData = base64bitmap.substring(22);//data:image/png;base64, 		
			byte[] bitmapData = Base64.decode(actualData, Base64.DEFAULT);
			if (bitmapData != null){
				/* 쓰기위한 파일을 생성한다. */
				String path = buildPageImagePath(currentFilePath);
				File imageFile = new File(path);
				// This same condition picks the sync store over the protected local file in
				// saveImageFile, loadChapter and saveHtml.
				if(AppConfig2.syncEnabled && ReaderState.isNightMode == true && SyncRegistry.progressSyncer != null){												
					SyncRegistry.progressSyncer.writeResource(this.settings3.bookId, imageFile.getName(), bitmapData);
				}else{
					FileUtil.writeProtectedFile(imageFile.getParent(), imageFile.getName(), bitmapData, this.settings3.epubFileName,
							this.settings3.drmId, this.settings3.drmVersion);
				}
				/* 파일을 생성했으니 이름을 비워서 전달하게 바꾼다. */
				filePathInfo.name = "";
				
				/* 저장된 파일의 상대 경로를 전달한다. */
				File pagePath = new File(this.currentFilePath);
				// Path relative to the page, e.g. page ".../ch1.xhtml" with image "X.png" gives
				// "./ch1/X.png", matching the folder buildPageImagePath created.
				filePathInfo.mimeType = "./" + pagePath.getName().substring(0, pagePath.getName().lastIndexOf(".")) + "/" +  imageFile.getName();
				// Sent with name emptied, so the receiver gets only the relative path in mimeType.
				Message msg = uiHandler.obtainMessage(313);
				msg.obj = filePathInfo;
				uiHandler.sendMessage(msg);
				// Each saved image advances the MathML progress broadcast by one.
				notifyMathmlPageProgress();
			}
		}
	}
	
	final void loadChapter(String baseDir, String dirName, int splitIndex) {
		// Copies language and format into base-class fields before the native call uses them.
		this.language = this.settings3.language;
		this.direction = this.settings3.epubFormat;		
		imageFiles.clear();

		currentFilePath = baseDir + "/" + dirName;
		String savePath = dirName;
		// If a converted MathML version of this page was saved earlier, savePath switches to it so
		// the converted page is loaded instead of the source.
		String hrefPath = getMathMLFilePath(currentFilePath);
		if(FileUtil.fileExists(hrefPath)){
			savePath = getMathMLFilePathOrPrefix(savePath);
		}		
		// Used as the base URL for relative links, and later to place table.html beside the page.
		fileUrl = ReaderUtil.buildFileUrl(baseDir, savePath);		
		if (active == false) {
			stopPagination();
		} else {			
			Point psize = DeviceUtils.getScreenSize(context);
			int vitualpages =  PreferenceStore.getPageConfig(context);
			int tempOrentation = DeviceUtils.getOrientationBySize(context);
			boolean optionTurnOn = false;
			// The vertical option is turned on only when the global flag is set and the book
			// language is "ja".
			if (AppConfig.verticalJapanese == true && this.settings3.language.equals("ja")){
				optionTurnOn = true;//일본일때만
			}
			// Stays -1 if the native call returns null, and -1 equals 0xffffffff in the check
			// below.
			int result = -1;
			String data = "";

			// With a non-default resource loader the page text is read in Java and handed to
			// native code as htmlContent; otherwise data stays empty.
			if (AppConfig2.resourceLoader != ResourceLoader.DEFAULT){
				/* 동기화 저장소가 있으면 변환된 파일을 그곳에서 읽는다. */
				if(AppConfig2.syncEnabled && ReaderState.isNightMode == true && SyncRegistry.bookSyncer != null){
					savePath = getMathMLFilePathOrPrefix(savePath);
					File f = new File(savePath);
					byte[] sourceBuffer = SyncRegistry.bookSyncer.readResourceInDir(this.settings3.bookId, f.getName());
					if (sourceBuffer != null){
						data = new String(sourceBuffer);
					}
				}
				// Falls back to the local file when the sync store is off or returned nothing.
				if (data == null || data.length() == 0) {
					data = FileUtil.readInternalText(fileUrl);
				}
			}
			
			// Native code builds the page HTML from the file, the DRM fields, the screen size and
			// the page settings.
			byte[] htmlBody = jniLoadDataReflow(fileUrl, baseDir, savePath, splitIndex, this.settings3.epubFileName,
					this.settings3.drmId, this.settings3.drmVersion, this.settings3.epubFormat, psize.x, psize.y, 
					vitualpages, tempOrentation, this.displayMode, this.settings3.searchText, optionTurnOn, data);

			if (htmlBody != null) {
				String html = new String(htmlBody);
				webView.loadDataWithBaseURL(fileUrl, html, MimeTypes.contentTypeFor(fileUrl, true), "utf-8", null);
				// Lower-casing is used only for the tag search; the HTML already loaded keeps its
				// case.
				html = html.toLowerCase();
				int posMath = 0;
				/* 수식 개체를 가지고 있는지 유무 */
				int posSvg = 0;
				/* SVG를 가지고 있는지의 유무 */
				posMath = html.indexOf("<math");
				// result 1 means a "<math" tag was found at an index above zero, which later sets
				// reflowFlag.
				if (posMath > 0) {
					result = 1;
				} else {
					result = 0;
				}
				posSvg = html.indexOf("<svg");
				// An "<svg" tag found at an index above zero sets the base class's reloadPending.
				if (posSvg > 0) {
					reloadPending = true;
				} else {
					reloadPending = false;
				}				
			}
			// Only a null native result leaves result at -1; pagination then ends with the
			// DRM-not-supported message as its error text.
			if (result == 0xffffffff) {
				onPaginationCompleted(context.getString(R.string.book_list_msg_not_support_drm));
			} else {
				if (active == false) {
					stopPagination();
				} else {
					if (result == 1) {/* mathml */
						this.reflowFlag = true;
					} else {
						this.reflowFlag = false;
					}
					// The global MathML switch overrides the detection result.
					if (AppConfig.mathmlEnabled != true){
						this.reflowFlag = false;
					}				
					this.pageState = 1;
				}
			}
		}		
	}
	
	/**
	 * The count is not used; this only calls notifyMathmlReflow, which acts only in mode 2 with
	 * reflowFlag and saveRequested set.
	 */
	private void onMathmlConverted(final int mathmlcount) {
		notifyMathmlReflow();
	}
	
	final void sendElementPositions(final String elementPosArray){
		// Called from the script thread; a stop request at this point ends the run before any
		// message is posted.
		if (active == false) {
			stopPagination();
			return;
		}
		Message msg;
		if (pendingQueueActive == true){
			msg = uiHandler.obtainMessage(322);  
		}else{
			msg = uiHandler.obtainMessage(102);  
		}
		msg.obj = elementPosArray;
		uiHandler.sendMessage(msg);
	}
	
	final void saveHtml(String html) {
		// HTML is written only in mode 2 for MathML pages, and only after an image-save request.
		// Clearing the flag gives one write per batch of requests.
		if (this.paginationMode == 2 && this.reflowFlag == true) {
			if (saveRequested == true){
				saveRequested = false;
				// Same path loadChapter checks, so the next load of this page uses the converted
				// HTML.
				File svgFile = new File(getMathMLFilePath(currentFilePath));

				byte[] sourceByte = null;
				
				try {
					// UTF-8 is always supported by Java, so this exception does not arise in
					// practice.
					sourceByte = html.getBytes("UTF-8");
				} catch (UnsupportedEncodingException ex) {
				}	
				if(AppConfig2.syncEnabled && ReaderState.isNightMode == true && SyncRegistry.progressSyncer != null){												
					SyncRegistry.progressSyncer.writeResource(this.settings3.bookId, svgFile.getName(), sourceByte);
				}else{
					FileUtil.writeProtectedFile(svgFile.getParent(), svgFile.getName(), sourceByte, 
							this.settings3.epubFileName, this.settings3.drmId, this.settings3.drmVersion);
				}
				// Posts 100 once the converted page has been written.
				uiHandler.sendEmptyMessage(100);
				return;				
			}
		}
	}
	
	private String buildPageImagePath(String currentFilePath) {
		    // The image folder is the page path without its extension, e.g. ".../ch1.xhtml" gives
		    // ".../ch1", created if missing.
		    String path = currentFilePath.substring(0, currentFilePath.lastIndexOf("."));
		    File d = new File(path);
	        if (d.exists() == false) {
	        	d.mkdirs();
	        }
	       
	        // The name has a fixed prefix plus the time down to milliseconds; MONTH is zero-based
	        // in Calendar, hence +1.
	        Calendar now = Calendar.getInstance();
	        path = path + "/" + String.format("%s%04d%02d%02d%02d%02d%02d%03d.png", "gdmm__",
									now.get(Calendar.YEAR),
									now.get(Calendar.MONTH) + 1,
									now.get(Calendar.DATE),
									now.get(Calendar.HOUR_OF_DAY),
									now.get(Calendar.MINUTE),
									now.get(Calendar.SECOND),
									now.get(Calendar.MILLISECOND));
	        return path;
	}	
	
	private void initWebClients() {
		// The script bridge is registered under the name given here, which the page script calls
		// the ret_* methods through.
		this.webView.setWebChromeClient(new PageChromeClient(this));
		this.webView.setWebViewClient(new PageWebViewClient(this));
		this.webView.addJavascriptInterface(new PageJavaScriptInterface(this), "CALROVIO_Android");
	}

	final void stopPagination() {
		// Marks the run idle and stops any load but leaves active unchanged. If a MathML save is
		// pending, it posts 314 and then 311 so that save can finish.
		idle = true;
		webView.stopLoading();
		if (paginationMode == 2 && this.reflowFlag == true && saveRequested == true) {
			notifyMathmlReflow();
			notifyMathmlReady();
		}
	}

	final void nextSpineItem() {
		// With 3 spines, calls for indices 0 to 2 paginate; at 3 the run moves to the queue or
		// completes with an empty error text.
		currentIndex++;
		if (currentIndex < totalSpineCount) {
			paginateCurrentItem();
		} else {
			if (pendingPaginations.size() > 0) {
				startNextQueuedPagination();
			} else {
				onPaginationCompleted("");
			}
		}
	}
	
	private void paginateCurrentItem() {
		if (active == false) {
			stopPagination();
			return;
		}
		// Reads the spine at currentIndex, so the caller must first set currentIndex within
		// spineItems.
		String baseDir = ((SpineItem) spineItems.get(currentIndex)).opfDir;
		String dirName = ((SpineItem) spineItems.get(currentIndex)).href;
		int splitIndex = ((SpineItem) spineItems.get(currentIndex)).spineIndex;
		// Three record sets are loaded for this spine, with active checked between loads so a stop
		// request takes effect before the next query.
		firstPassItems.clear();
		pageSplitter.loadIncompleteTocByHref(firstPassItems, settings3, splitIndex, dirName);
		firstPassCount = firstPassItems.size();
		if (active == false) {
			stopPagination();
			return;
		}
		secondPassItems.clear();
		pageSplitter.loadSpineRecordsFrom(secondPassItems, settings3, splitIndex);
		secondPassCount = secondPassItems.size();
		if (active == false) {
			stopPagination();
			return;
		}
		thirdPassItems.clear();
		pageSplitter.loadSpinesAbstract(thirdPassItems, settings3, splitIndex);
		thirdPassCount = thirdPassItems.size();
		if (active == false) {
			stopPagination();
			return;
		}
		loadChapter(baseDir, dirName, splitIndex);
	}

	private void startNextQueuedPagination() {
		// With an empty queue, only the queue flag is cleared; nothing is posted.
		if (pendingPaginations.size() == 0) {
			pendingQueueActive = false;
			return;
		}
		pendingQueueActive = true;
		// Reads the head task without removing it; finishQueuedPagination removes it once the
		// spine is done. Queued tasks carry a null handler from enqueuePaginations.
		settings3 = ((TaskHolder) pendingPaginations.get(0)).bookInfo;
		callbackHandler = ((TaskHolder) pendingPaginations.get(0)).handler;
		active = true;
		idle = false;
		pendingBaseDir = ((TaskHolder) pendingPaginations.get(0)).opfDir;
		pendingDirName = ((TaskHolder) pendingPaginations.get(0)).href;
		pendingSplitIndex = ((TaskHolder) pendingPaginations.get(0)).spineIndex;
		// Message 320 carries the pagination on for this queued spine.
		uiHandler.sendEmptyMessage(320);
	}	
	
	/**
	 * Native entry points from the library loaded in the static block; the page is passed to them
	 * as a plain Object.
	 */
	final native int jniChangeSVG2Image(Object webview, int target, String svgcontents, int width, int height, int direction);
	final native int jniFirstRunFunctions(Object webview);
	final native int jniGetHtml(Object webview);
	final native int jniGetImgTableInfo(Object webview);
	final native int jniCalrovioGetElementPosArray(Object webview, int pageCount, int lineHeight, int marginLeft,
			int marginTop, int marginRight, int direction, int textAlign, int pageHeight, String advanceElementIds);
	final native String jniLoadCssReflow(int fsize, int lineheight, int bodyWidth, int bodyHeight, int marginLeft,
			int marginRight, int topHeight, double bottomHeight, int pageGap, int pageHeight, int pageConfig,
			int textAlign, int direction, boolean optionTurnOn, String fontName, String language, String paginationMode, String savePath, String reflowFlag, String listBullet);
	private native byte[] jniLoadDataReflow(String picUrl, String baseDir, String dirName,
			int splitIndex, String keyData, String ivVector, String saltValue, int vertical, int width,
			int pageHeight, int pageGap, int isViewer, int pageConfig, String fontName, boolean andagari, String htmlContent);
	final native int jniMathMLOnOff(Object webview, int direction, int mathmlUse, int devicePixelRatio);

	private native int jniResizeMathmlResult(Object webview, String fontSizeList, int defaultFontSize);
	final native int jniSVGText(Object webview);		

	private void finishQueuedPagination() {
		// Marks the head spine complete before removing the head of both parallel lists.
		pageSplitter.setSpineCompleteFlag((SpineItem) this.pendingItems.get(0), this.settings3.epubFormat, false, true);
		pendingItems.remove(0);			
		pendingPaginations.remove(0);
		// An empty queue ends the run through onPaginationStopped, which posts 818 rather than the
		// 817 of normal completion.
		if (pendingPaginations.size() == 0) {
			onPaginationStopped("");
			pendingQueueActive = false;
		} else {
			startNextQueuedPagination();
		}
	}
	
	final void onOptionCssReady() {
		// Posts the same 150 message as ret_svg_text_completed.
		uiHandler.sendEmptyMessage(150);
	}
	
	final void checkDoublePageMode() {
		// Only for MathML pages in mode 2. If getOrientationBySize returns 2 and the delegate
		// reports page count 3, a toast is shown instead of posting 310.
		if(this.paginationMode == 2 && this.reflowFlag == true){
			int currentOrientationBySize = DeviceUtils.getOrientationBySize(this.context);
			if(currentOrientationBySize == 2 && webViewDelegate.getPageCount() == 3){
				Alerts.showLongToast(this.context, R.string.msg_double_page_mode_can_use_after_mathml_conversion);
			}else{
				this.uiHandler.sendEmptyMessage(310);
			}
		}
	}


	final void notifyMathmlPageProgress(){
		// Incremented before broadcasting, so the first broadcast carries current 1 out of
		// totalPages.
		currentPage++;		
		Intent intent = new Intent();
		intent.setAction("pagenation_mathml_changed");
		intent.putExtra("total", totalPages);
		intent.putExtra("current", currentPage);
		context.sendBroadcast(intent);
	}
	
	final void applyMathmlFontSizes() {
		String formattedFontSizes = "";
		double dialogWidth = DeviceUtils.getScreenDiagonalInches(this.context);
		// Screens of 7 inches or more across the diagonal use the modern size list.
		if(dialogWidth >= 7.0){
			for (int sizeIndex = 0; sizeIndex < AppConfig2.mathmlSizesModern.length; sizeIndex++) {
				// Builds a comma-terminated list, e.g. sizes {10, 12} give "10,12,", with the
				// trailing comma kept.
				formattedFontSizes += String.valueOf(AppConfig2.mathmlSizesModern[sizeIndex]) + ",";
			}
		}else{
			for (int sizeIndex = 0; sizeIndex < AppConfig2.mathmlSizesLegacy.length; sizeIndex++) {
				formattedFontSizes += String.valueOf(AppConfig2.mathmlSizesLegacy[sizeIndex]) + ",";
			}
		}
		
		jniResizeMathmlResult(webView, formattedFontSizes, this.settings3.fontSize);
	}
	
	final void set_current_now_settings_value(ImageTableEntry item) {
		// Reads spineItems at currentIndex, so it requires a valid index and also updates
		// settings3.spineIndex as a side effect.
		this.settings3.spineIndex = ((SpineItem) spineItems.get(currentIndex)).spineIndex;
		/* 사용자정보. */
		item.companyId  = this.settings3.companyId;
		item.loginId  = this.settings3.loginId;
		item.bookId  = this.settings3.bookId;
		item.spineIndex  = ((SpineItem) spineItems.get(currentIndex)).spineIndex;
		// Page position is unknown during pagination, so page, offset and sort fields get
		// placeholder values and the entry is marked incomplete.
		item.tagDate  = "";/*페이지 번호. 페이지 과정에서 알 수 없는 값으로의 세팅*/
		/* 정해진 기본 설정값. */
		item.screenOrientation  = this.settings3.screenOrientation;
		item.pageSpread  = this.settings3.pageSpread;
		item.fontSize  = this.settings3.fontSize;
		item.lineHeight  = this.settings3.lineHeight;
		item.textAlign  = this.settings3.textAlign;
		item.epubFormat  = this.settings3.epubFormat;
		item.page  = 0;
		item.pageOffset  = 0;
		item.completeYn  = "N";
		item.sortOrder  = -1;		
	}
	/**
	 * Mathjax로딩이 끝났다는 Javascript의 응답을 받는다.
	 * @param mathmlCount
	 */
	public void onMathjaxLoadFinished(int mathmlCount) {
		// A zero count skips MathML work and posts 100. Otherwise the progress counters are reset,
		// and 309 is posted after an optional one-time toast in mode 2.
		if (mathmlCount == 0) {
			uiHandler
					.sendEmptyMessage(100);
		} else {
			totalPages = mathmlCount;
			currentPage = 0;			
			if(paginationMode == 2 && !mathmlWarningShown){
					mathmlWarningShown = true;
					Alerts.showLongToast(this.context, R.string.msg_pagination_with_mathml);
			}			
			
			this.uiHandler.sendEmptyMessage(309);
		}

	}	

	public void enqueuePaginations(BookInfo info) {
		// Rebuilds the queue from the spines the store returns as marked, discarding any earlier
		// queue.
		pendingItems.clear();
		pendingPaginations.clear();

		pageSplitter.loadMarkedSpines(pendingItems, info);
		for (int i = 0; i < pendingItems.size(); i++) {
			TaskHolder holder = new TaskHolder();
			// Each holder gets its own result of cloneBookInfo and a null handler, so
			// onPaginationStopped checks for null.
			holder.bookInfo = ReaderUtil.cloneBookInfo(info);
			holder.handler = null;
			holder.opfDir = ((SpineItem) pendingItems.get(i)).opfDir;
			holder.href = ((SpineItem) pendingItems.get(i)).href;
			holder.spineIndex = ((SpineItem) pendingItems.get(i)).spineIndex;
			pendingPaginations.add(holder);
		}
	}
	
	public void startPagination(BookInfo info, Handler handler, int pageCount, int mode) {
		// Resets per-run flags before anything is loaded.
		mathmlWarningShown = false;
		pendingQueueActive = false;
		settings3 = info;
		callbackHandler = handler;
		startOffset = pageCount;
		paginationMode = mode;
		active = true;
		this.idle = false;
		setDefaultFontSize(info.fontSize);
		/* 데이터 접근자 생성. */
		if (pageSplitter == null) {
			// The switch value is the constant 2, so SqliteReadingStore is the accessor created.
			switch (2) {
			case 1:
				pageSplitter = new EpubPageDatabase(context);
				break;
			case 2:
				pageSplitter = new SqliteReadingStore(context);
				break;
			default:				
				break;
			}
		}
		if (pageLoader == null) {
			pageLoader = new ImageTableLoader(context);
		}
		spineItems.clear();
		pageSplitter.loadSpineRecords(spineItems, settings3);
		totalSpineCount = spineItems.size();
		remainingPages = startOffset - totalSpineCount;		
		// The queue is built before pagination starts, so nextSpineItem can move to it after the
		// last spine.
		enqueuePaginations(info);

		// Regular spines go first, then queued spines. With neither, the view is left idle and no
		// callback is sent.
		if (totalSpineCount > 0) {
			currentIndex = 0;
			paginateCurrentItem();
		} else if (pendingPaginations.size() > 0) {
			startNextQueuedPagination();
		} else {
			this.active = true;
			this.idle = true;
		}
	}
	public boolean isImageLargeEnough(int minWidth, int minHeight, String imageSrc, String filePath) {
		// Reads the image bytes through the DRM-aware reader, with the path made relative to the
		// book's folder.
		boolean result = false;
		String sdcardPath = FileUtil.resolveSdcardPath(context, imageSrc, this.settings3.filePath);
		sdcardPath = sdcardPath.replace(this.settings3.filePath + "/", "");
		byte[] sourceByte = FileUtil.readDrmFileBytes(this.settings3.filePath, sdcardPath, this.settings3.epubFileName, this.settings3.drmId, this.settings3.drmVersion
																										, context);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Decodes only the image bounds, so no full bitmap is allocated.
		opts.inJustDecodeBounds = true;
		try {
			BitmapFactory.decodeByteArray(sourceByte, 0, sourceByte.length, opts);
		} catch (OutOfMemoryError e) {		
		} catch (Exception e) {		
		}
		// If decoding failed the bounds do not meet the minimum, so the image counts as too small.
		if (opts.outWidth >= minWidth && opts.outHeight >= minHeight) {
			result = true;
		}		
		return result;
	}

	public void onPaginationCompleted(String errorMessage) {
		// Clears the page, posts 817 with the error text after 20 ms and broadcasts completion; an
		// empty text means success, as nextSpineItem passes.
		currentIndex = -1;
		active = false;
		this.idle = true;
		super.loadContent("");
		Message msg = callbackHandler.obtainMessage(817);
		msg.obj = errorMessage;
		callbackHandler.sendMessageDelayed(msg, 20);
		Intent intent = new Intent();
		intent.setAction("pagenation_completed");
		this.context.sendBroadcast(intent);
	}

	public void onPaginationStopped(String errorMessage) {
		currentIndex = -1;
		active = false;
		this.idle = true;
		super.loadContent("");/* 본문 넣어야 하는 data가 있었으나 중지이므로 blank*/
		// Queued runs may have no handler, so the stop message is sent only when one exists; no
		// broadcast is made here.
		if (callbackHandler != null) {
			Message msg = callbackHandler.obtainMessage(818);
			msg.obj = errorMessage;
			callbackHandler.sendMessageDelayed(msg, 20);
		}
	}
	
	public void notifyMathmlReady(){
		// Posts 311 only for MathML pages in mode 2.
		if(paginationMode == 2){
			if(reflowFlag){
				uiHandler.sendEmptyMessage(311);
			}
		}
	}
	public void processElementSplit(String elementPosArray) {
		// Positions arrive as one ";"-separated string from the page script.
		String[] positions = elementPosArray.split(";");
		/* 요소 위치로 스핀의 페이지 수를 다시 계산하고, 이어지는 스핀과 목차의 페이지를 갱신한다. */
		int spineDistance = pageSplitter.querySpineDistance(settings3,((SpineItem) flowItems.get(flowIndex)).spineIndex);	
		if (active == false) {
			stopPagination();
		} else {			
			// The difference between the newly computed page count and the stored totalPage; zero
			// means later spines need no change.
			int spinePageCount = pageSplitter.computeSpinePages((SpineItem) flowItems.get(flowIndex),
					spineDistance, positions, htmlUnitWidth, htmlUnitHeight, settings3.epubFormat)
					- ((SpineItem) flowItems.get(flowIndex)).totalPage;
			if (spinePageCount == 0) {
				finishQueuedPagination();
			} else {
				// TOC entries of the current spine are updated from the positions before later
				// spines are shifted.
				if (subFlowCount > 0) {
					pageSplitter.updateTocPagesFromText(subFlowItems, 1,
							spineDistance, positions, htmlUnitWidth, htmlUnitHeight, settings3.epubFormat);
				}					
				flowIndex++;
				// Each later spine is updated with its own distance and totalPage, and its TOC
				// entries are updated using the page difference, e.g. 10 to 12 pages gives 2.
				for (int i = flowIndex; i < flowCount; i++){
					int dist = pageSplitter.querySpineDistance(settings3, ((SpineItem) flowItems.get(i)).spineIndex);
					pageSplitter.updateSpinePages((SpineItem) flowItems.get(i), dist, ((SpineItem) flowItems.get(i)).totalPage,
							htmlUnitWidth, htmlUnitHeight, settings3.epubFormat);		
					String dirName2 = ((SpineItem) flowItems.get(i)).href;
					int index2 = ((SpineItem) flowItems.get(i)).spineIndex;
					subFlowItems.clear();
					pageSplitter.loadTocByHref(subFlowItems, settings3, index2, dirName2);
					subFlowCount = subFlowItems.size();
					if (subFlowCount > 0) {
						pageSplitter.updateTocPages(subFlowItems, 0, dist , spinePageCount, htmlUnitWidth, htmlUnitHeight, settings3.epubFormat);
					}		
				}
				finishQueuedPagination();
			}
		}

	}

	public void notifyMathmlReflow(){
		// Posts 314 only in mode 2 when a MathML save is pending.
		if(paginationMode == 2){
			if(reflowFlag && saveRequested == true){
				uiHandler.sendEmptyMessage(314);
			}
		}
	}
	
	public void startFlowPagination() {
		if (active == false) {
			stopPagination();
			return;
		}
		// Restarts the flow pass at its first spine and creates the accessor if startPagination
		// has not done so.
		flowIndex = 0;
		setDefaultFontSize(settings3.fontSize);
		/* 데이터 접근자 생성. */
		if (pageSplitter == null) {
			switch (2) {
			case 1:
				pageSplitter = new EpubPageDatabase(context);
				break;
			case 2:
				pageSplitter = new SqliteReadingStore(context);
				break;
			default:				
				break;
			}
		}
		if (pageLoader == null) {
			pageLoader = new ImageTableLoader(context);
		}
		flowItems.clear();
		pageSplitter.loadSpinesFromIndex(flowItems, settings3);
		flowCount = flowItems.size();
		if (active == false) {
			stopPagination();
			return;
		}
		if (flowCount > 0) {
			String dirName = ((SpineItem) flowItems.get(flowIndex)).href;
			int splitIndex = ((SpineItem) flowItems.get(flowIndex)).spineIndex;
			subFlowItems.clear();
			pageSplitter.loadTocByHref(subFlowItems, settings3, splitIndex, dirName);
			subFlowCount = subFlowItems.size();
			if (active == false) {
				stopPagination();
				return;
			}
			// The message text is "ALL;" followed by each fragment id and ";", e.g. ids a and b
			// give "ALL;a;b;", and arg1 holds the entry count.
			String tocCsvValue = "ALL" + ";";
			for (Iterator iterator = subFlowItems.iterator(); iterator
					.hasNext();)
			{
				TocEntry subFlowItem = (TocEntry) iterator.next();
				tocCsvValue += subFlowItem.fragmentId + ";";
			}
			Message msg = uiHandler
					.obtainMessage(321);
			msg.arg1 = subFlowCount;
			msg.obj = tocCsvValue;
			uiHandler.sendMessage(msg);
		} else {
			// With no spines to reflow, the queue flag is cleared and nothing is posted.
			pendingQueueActive = false;			
		}
	}			
	
	public String getSpineOpfDir() {
		if (this.spineItems.size() == 0) {
			return "";
		} else {			
			// Out-of-range indices, such as -1 after completion, fall back to the first spine.
			return ((SpineItem) this.spineItems.get((currentIndex < 0 || currentIndex >= this.spineItems.size())
					? 0 : currentIndex)).opfDir;
					
		}
	}
	
	public void set_pagenation_called_from(int mode){
		this.paginationMode = mode;
	}
	
	public static class PageJavaScriptInterface implements JavascriptInterfaceCallback {		
		/**
		 * Bridge methods run on the WebView's JavaScript thread, which is why most of them only
		 * post messages to uiHandler.
		 */
		final PageWebView webView;
		public PageJavaScriptInterface(final PageWebView webView){
			this.webView = webView;
		}		
		/**
		 * MathJax renderEnd.
		 * @param mathmlCount
		 */
		@JavascriptInterface
		public void ret_mathjax_load_finished(final int mathmlCount) {
			// Forwards the MathJax count that sets the MathML progress total.
			this.webView.onMathjaxLoadFinished(mathmlCount);
		}

		@JavascriptInterface
		public void ret_svg_text_completed(){
			// Posts 150, the same message onOptionCssReady sends.
			this.webView.uiHandler.sendEmptyMessage(150);
		}

		@JavascriptInterface
		public void ret_OptionCssStyle() {
			this.webView.onOptionCssReady();
		}

		@JavascriptInterface
		public void ret_getElementPosArray(String elementList) {
			// Forwards raw positions; sendElementPositions chooses the message code.
			this.webView.sendElementPositions(elementList);
		}

		/**
		 * 변환된 MathML 이미지를 재사용했을 때 진행 상황을 갱신한다.
		 */
		@JavascriptInterface
		public void ret_mathml_reuse_image() {
			this.webView.notifyMathmlPageProgress();
		}
		
		/**
		 * MathML이 있으면 HTML이 바뀌었으니 저장하기 
		 * @param html
		 */
		@JavascriptInterface
		public void ret_html(String html) {
			this.webView.saveHtml(html);
		}
		
		@JavascriptInterface
		public void ret_mathml_conversion_completed(int mathmlcount) {
			this.webView.onMathmlConverted(mathmlcount);
		}

		@JavascriptInterface
		public void ret_mathml_check_class(int mathmlflag){
			// Flag 1 posts 316; any other value posts 317, the same as class conversion
			// completing.
			if(mathmlflag == 1){
				this.webView.uiHandler.sendEmptyMessage(316);
			}else{
				this.webView.uiHandler.sendEmptyMessage(317);
			}
		}

		@JavascriptInterface
		public void ret_mathml_class_conversion_completed() {
			this.webView.uiHandler.sendEmptyMessage(317);
		}

		@JavascriptInterface
		public void ret_img_table_info(String pageFile, String imgData, String tableData) {			
			int itemCount = 0;
			int mathmlExclude = 0; 
			String[] entries; 
			if(imgData.length() > 0){
				// Image data is split on ":g:s:" into triples of id, source and caption; a
				// trailing partial triple is ignored, e.g. 7 parts give 2 images.
				entries = imgData.split(":g:s:");
				itemCount = entries.length / 3;
				for(int i = 0; i < itemCount; i++){
					ImageTableEntry imgItem = new ImageTableEntry();
					String entrySrc;
					String filePath;
					mathmlExclude = 0;
					
					entrySrc = entries[i*3 + 1];
					filePath = Uri.decode(entries[i*3 + 1]);
					if (filePath.startsWith("file://")){
						filePath = filePath.substring("file://".length());
					}
					
					// Images under 100 by 100 pixels are left out of the image table.
					if(this.webView.isImageLargeEnough(100, 100, entrySrc, filePath) == false){mathmlExclude++;}
					if(mathmlExclude == 0){
						// Stored paths are cut to the part after the book's opfDir when that text
						// appears.
						int bookPathIndex = filePath.indexOf(this.webView.settings3.opfDir);
						if(bookPathIndex != -1){
							filePath = filePath.substring(bookPathIndex + this.webView.settings3.opfDir.length());
						}
						
						imgItem.type  = 1;
						imgItem.focusNodeId  = entries[i*3 + 0];
						imgItem.anchorId  = entries[i*3 + 0];
						imgItem.imagePath  = filePath;
						imgItem.caption  = entries[i*3 + 2];
						imgItem.page  = 0;
						imgItem.pageOffset  = 0;
						
						this.webView.set_current_now_settings_value(imgItem);
						/* 중복구분 플래그. */
						boolean duplicated = false;
						for(int inner = 0; inner < this.webView.imageTableItems.size(); inner++){
							ImageTableEntry tableItem = (ImageTableEntry) this.webView.imageTableItems.get(inner);
							if (tableItem.key().equals(imgItem.key()) == true){
								/* 기존의 것 중에 동일한 것이 존재한다면 중복으로 지정한다. */
								duplicated = true;
								break;
							}
						}

						if(duplicated == false){
							/* 중복이 아닌경우만 이미지테이블의 추가. */
							this.webView.imageTableItems.add(imgItem);
						}
					}					
				}				
			}

			if(tableData.length() > 0){
				// Table data is split into groups of four: id, caption, table HTML and head HTML.
				entries = tableData.split(":g:s:");
				itemCount = entries.length / 4;
				for(int i = 0; i < itemCount; i++){
					ImageTableEntry tableItem = new ImageTableEntry();

					tableItem.type  = 2;
					tableItem.focusNodeId  = entries[i*4 + 0];
					tableItem.anchorId  = entries[i*4 + 0];
					tableItem.caption  = entries[i*4 + 1];
					tableItem.tableHtml  = entries[i*4 + 2];
					tableItem.headHtml  = entries[i*4 + 3];
					tableItem.imagePath  = pageFile;					
					tableItem.page  = 0;
					tableItem.pageOffset  = 0;
					
					// Each table points to a table.html placed beside the current page's file URL.
					int lastSlashIndex = this.webView.fileUrl.lastIndexOf("/");
					tableItem.tablePagePath  = this.webView.fileUrl.substring(0, lastSlashIndex) + "/table.html";

					this.webView.set_current_now_settings_value(tableItem);
					/* 중복구분 플래그. */
					boolean duplicated = false;
					for(int inner = 0; inner < this.webView.tableItems.size(); inner++){
						ImageTableEntry tableItem2 = (ImageTableEntry) this.webView.tableItems.get(inner);
						if (tableItem2.key().equals(tableItem.key()) == true){
							/* 기존의 것 중에 동일한 것이 존재한다면 중복으로 지정한다. */
							duplicated = true;
							break;
						}
					}

					if(duplicated == false){
						/* 중복이 아닌경우만 이미지테이블의 추가. */
						this.webView.tableItems.add(tableItem);
					}
				}
			}
			// Always posted, even when both inputs were empty.
			this.webView.uiHandler.sendEmptyMessage(400);
		}

		@JavascriptInterface
		public void ret_mathml_request_save_file(int code, String path, int type, int saveFlag) {
			// Ignored once pagination is idle, as sendSaveFileMessage checks.
			webView.sendSaveFileMessage(code, path, type, saveFlag);
		}					
	}
	
}
