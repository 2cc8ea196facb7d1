/*
 * Works through the spine items that the progress store returns for a book, one at a time, and
 * saves a picture of each rendered page. openBookPages fills spineItems and starts loadSpine.
 * loadPage builds the page HTML with a native call and loads it into the inherited web view.
 * renderPage captures the drawing cache, and advanceSpine moves to the next item or ends the run.
 * The ready and noError flags, spineIndex and the Handler passed to openBookPages are shared
 * state: reportError sets spineIndex to -1, stops the run and posts message 817 to that Handler.
 */
package com.calrovio.epub.reader.epub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import com.calrovio.epub.lib.state.ReaderSession;
import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.lib.state.SyncRegistry;
import com.calrovio.epub.lib.types.ResourceLoader;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.database.BookImporter;
import com.calrovio.epub.reader.database.EpubPageDatabase;
import com.calrovio.epub.reader.database.PageProgressDao;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.database.SqliteReadingStore;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.EncryptionInfo;
import com.calrovio.epub.reader.model.SpineItem;
import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.MimeTypes;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class FixedPageWebView extends FixedWebViewBase implements FixedWebViewCallback
{
	/**
	 * Loads the native library behind the jni methods when the class is initialized, before any of
	 * them can be called; if the library can't be found, class initialization fails.
	 */
	static
	{
		System.loadLibrary("gitdenepub");
	}
	
	/**
	 * The hosting Context, cast in each constructor, so that Context must implement
	 * FixedWebViewCallback or construction throws ClassCastException; of the callback methods
	 * here, only setMediaPlayback forwards to it.
	 */
	private FixedWebViewCallback callback = null;
	
	BookInfo bookInfo = new BookInfo();
	/**
	 * Set by openBookPages; reportError posts to it, so it must be assigned before any error or
	 * end-of-book path runs.
	 */
	Handler handler = null;

	PageProgressDao progressDao = null;
	
	public String NEW_VIEWPORT_META = "";
	
	ArrayList spineItems = new ArrayList();
	/**
	 * Refilled for the current spine item by loadSpine from the progress store; pendingCount holds
	 * its size.
	 */
	ArrayList pendingPages = new ArrayList();

	/**
	 * Position in spineItems, not the item's own spine number; reportError sets it to -1, which
	 * getSpineOpfDir treats as a finished run.
	 */
	int spineIndex = 0;
	private int spineCount = 0;
	int pendingCount = 0;

	/**
	 * Set false by openBookPages and back to true when a run ends, fails, has no items or can't
	 * load a page.
	 */
	public boolean ready = true;
	public boolean noError = true;

   	/**
   	 * EncryptionInfo entries reloaded by loadPage for each page; isHighlighted compares paths
   	 * against them.
   	 */
   	private ArrayList highlightLayers = new ArrayList();
	
   	public boolean isPaused = false;
   	// cleared by the reader when it closes: the run stops at its next step
   	public boolean active = true;
   	/**
   	 * Name of the file last passed to the native loader; saveScreenshot derives its output name
   	 * from it.
   	 */
   	private String currentFileName = "";
   	// the engine's load progress as its chrome client reports it on the page's thread
   	volatile int loadProgress = 0;
	
   	/**
   	 * Receives message 100 from PageJavaScriptInterface, whose method is called off the UI thread.
   	 */
   	final Handler pageHandler = new FixedPageHandler(this);

	final native int jniFirstRunFunctions(Object callback);

	private native byte[] jniLoadDataFixedLayout(
			String url,
			String baseDir,
			String fileName,
			int refresh,
			String fontFamily,
			String fontSize,
			String lineHeight,
			int textAlign,
			int wid,
			int hei,
			int stretch,
			int viewType,
			String secKey,
			String svgText);
	
    final native int jniSVGText(Object callback);

	public FixedPageWebView(Context context) 
	{
		super(context);
		callback = (FixedWebViewCallback) context;

		configureWebView();
	}
	
	public FixedPageWebView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		callback = (FixedWebViewCallback) context;

		configureWebView();
	}
	
	/**
	 * Both constructors call this, so every instance gets the same chrome client, page client and
	 * script bridge.
	 */
	private void configureWebView() {
	    webView.setWebChromeClient(new ConsoleChromeClient(this));
		webView.setWebViewClient(new FixedPageWebViewClient(this));
		
		// Page script reaches this object under the name "CALROVIO_Android".
		webView.addJavascriptInterface(new PageJavaScriptInterface(this), "CALROVIO_Android");
	}
	
	final void markReady() {
		ready = true;
	}
	
	/**
	 * The syncer gets the new index and the total only when sync is on in bookmark mode. Past the
	 * last item, progress shows 100% and reportError("") ends the run with an empty message.
	 */
	final void advanceSpine() {
		spineIndex++;
		if (AppConfig2.syncEnabled && ReaderState.isBookmarkMode && SyncRegistry.spineSyncer!=null) {
			SyncRegistry.spineSyncer.onPageRangeChanged(spineIndex, spineCount);
		}
		if (spineIndex < spineCount) {
			loadSpine();
		} else {	// end of book
			setMediaPlayback(1, "[ 100% ]", 0, 0, false);
			reportError("");
		}
	}
	
	/**
	 * Shows a percentage only for items whose completeYn isn't "Y". A single-item book shows 50%
	 * and the first item shows 1%. Otherwise the value is spineIndex / spineCount truncated: index
	 * 3 of 8 gives 37.5 and shows "[ 37% ]".
	 */
	private void updateProgress() {
		boolean doneFlag = ((SpineItem)spineItems.get(spineIndex)).completeYn.equals("Y");
		if (!doneFlag) {
			int percent = 50;
			if (spineCount > 1) {
				float progress;
				if (spineIndex == 0) {
					percent = 1;
				} else {
					progress = (float)spineIndex / (float)spineCount * 100;
					int tmp = (int)progress;
					progress = (float)spineIndex / (float)spineCount * 100;
					tmp = (int)progress;
					percent = tmp;
				}
			}
			setMediaPlayback(1, "[ " + percent + "% ]", 0, 0, false);
		}
	}
	
	/**
	 * Order matters: progress first, then the item's pending TOC entries, then the page itself;
	 * once noError is false the run is only marked ready.
	 */
	private void loadSpine() {
		updateProgress();
		
		if (noError) {
			String baseDir = ((SpineItem)spineItems.get(spineIndex)).opfDir;
			String fileName = ((SpineItem)spineItems.get(spineIndex)).href;
			int index = ((SpineItem)spineItems.get(spineIndex)).spineIndex;
			pendingPages.clear();			
			progressDao.loadPendingTocByHref(pendingPages, bookInfo, index, fileName);
			pendingCount = pendingPages.size();
			
			if (noError) {
				loadPage(baseDir, fileName, index);
			} else {
				markReady();
			}
		} else {
			markReady();
		}
	}

	/**
	 * A non-default resource loader sends a PNG to the progress syncer; the default loader writes
	 * a PNG cache file beside the book.
	 */
	final void renderPage() {
		if (AppConfig2.resourceLoader != ResourceLoader.DEFAULT) {
			saveScreenshot();
		} else {
			saveCachedPage();			
		}
	}
	
	/**
	 * One cache file per spine number under the item's opfDir; an existing file is kept, so each
	 * page is written at most once.
	 */
	private void saveCachedPage() {
		int index = ((SpineItem)spineItems.get(spineIndex)).spineIndex;
		String baseDir = ((SpineItem)spineItems.get(spineIndex)).opfDir;
		String cdPath = baseDir + "/k01320cgiceestd71ebf2nd";
		String cacheFile = cdPath + "/in6b0fiedfald26" + index;

		if (!FileUtil.fileExists(cacheFile)) {
			FileUtil.ensureDirectory(cdPath);
			// The drawing cache is turned on only around the capture and turned off again
			// afterwards.
			webView.setDrawingCacheEnabled(true);
			Bitmap drawingCache = webView.getDrawingCache();
			
			try {
				FileOutputStream out = new FileOutputStream(cacheFile);
				drawingCache.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			} catch (Exception e) {
			}
			webView.setDrawingCacheEnabled(false);
		}
	}
	
	private void saveScreenshot() {
		webView.setDrawingCacheEnabled(true);
		Bitmap src = webView.getDrawingCache();
		Bitmap scaled = null;
		
		// Scales down only when a positive thumbnail width is set and is smaller than the page;
		// the height keeps the aspect ratio, so 1200x1600 with width 300 gives 300x400.
		int thumbWidth = ReaderSession.getReaderInfo().image.thumbnailWidth;
		if (thumbWidth > 0 && thumbWidth < src.getWidth()) {
			int targetWidth = ReaderSession.getReaderInfo().image.thumbnailWidth;
			int scaledWidth = targetWidth;
			int scaledHeight = src.getHeight() * scaledWidth / src.getWidth();
			scaled = Bitmap.createScaledBitmap(src, scaledWidth, scaledHeight, true);
		}

		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (scaled == null) {
				src.compress(Bitmap.CompressFormat.PNG, ReaderSession.getReaderInfo().image.quality, out);
			} else {
				scaled.compress(Bitmap.CompressFormat.PNG, ReaderSession.getReaderInfo().image.quality, out);
				// Only the scaled copy is recycled; src belongs to the view's drawing cache.
				scaled.recycle();
			}
			String dir = bookInfo.bookId;
			// Slashes become underscores so the path is a single file name: OEBPS/p1.xhtml becomes
			// OEBPS_p1.xhtml.png under the book's id.
			String fileName = currentFileName.replace('/', '_');
			fileName += ".png";
			byte[] data = out.toByteArray();
			
	        SyncRegistry.progressSyncer.writeResource(dir, fileName, data);
			
			out.close();
		} catch (Exception e) {
		}
		
		webView.setDrawingCacheEnabled(false);
	}
	
	final void startCapture() {
		ReadyPollThread thread = new ReadyPollThread(this);
		// A daemon thread does not keep the process from exiting.
		thread.setDaemon(true);
		thread.start();
	}

	private void loadPage(final String baseDir, String htmlPath, int index2) {
		BookImporter fp = new BookImporter(context);
		// Reloaded for each page, so isHighlighted always sees the list for the page being loaded.
		highlightLayers.clear();
		fp.loadPageList(highlightLayers, bookInfo);
		
		// If a cached MathML file exists for this page, the name from getMathMlPathOrName is
		// loaded instead of the page's own href.
		String cacheFile = getMathMlPath(baseDir + "/" + htmlPath);
		
		String mathml;
		if (FileUtil.fileExists(cacheFile)) {
			mathml = getMathMlPathOrName(htmlPath);
		} else {
			mathml = htmlPath;
		}
		currentFileName = mathml;
		String url = ReaderUtil.buildFileUrl(baseDir, mathml);
		int stretch = PreferenceStore.getPageConfig(context);
		int viewType = DeviceUtils.getOrientationBySize(context);
		Point screenSize = DeviceUtils.getScreenSize(context);
		
		byte[] data = null;
		
		// Only a non-default loader reads the page's HTML here. The default loader passes an empty
		// one.
		String pageHtml = "";
		if (AppConfig2.resourceLoader != ResourceLoader.DEFAULT) {
			pageHtml = FileUtil.readInternalText(url);
		}
	
		// Arguments are positional: the book's file name, DRM id, DRM version and format fill the
		// parameters declared as fontFamily, fontSize, lineHeight and textAlign; refresh is 0 and
		// secKey is empty. A null result means no page was produced.
		data = jniLoadDataFixedLayout(
				url, baseDir, mathml, 0, bookInfo.epubFileName, bookInfo.drmId, bookInfo.drmVersion, bookInfo.epubFormat, 
				screenSize.x, screenSize.y, stretch, viewType, "", 
				pageHtml);
		
		int foundMath = -1;
		
		if (data != null) {
			String html = new String(data);
			
	        String mimeType = MimeTypes.contentTypeFor(url, false);
			// The page URL serves as the base, so relative links in the HTML resolve against the
			// page's own location.
			webView.loadDataWithBaseURL(url, html, mimeType, "utf-8", null);
			
			// foundMath leaves -1 whenever HTML came back, so besides recording MathML it marks a
			// successful load; hasSvg is set from the same lowercase text.
			String cmp = html.toLowerCase();
			if (cmp.indexOf("<math") > 0) {
				foundMath = 1;
			} else {
				foundMath = 0;
			}
			
			if (cmp.indexOf("<svg") > 0) {
				hasSvg = true;
			} else {
				hasSvg = false;
			}
		}
		
		if (!noError) {
			markReady();
		} else {
			// -1 means the native call returned null, which is reported as a DRM book that can't
			// be read.
			if (foundMath == -1) {		// DRM Error
				reportError(context.getString(R.string.book_list_msg_not_support_drm));
			} else if (!noError) {
				markReady();
			} else {					// load success
				viewState = 1;
			}
		}
	}

	@Override
	public void setPageNumber(int index) {
		// do nothing
	}
	
	@Override
	public void setHighlight(int position1, int position2, final int action) {
		// do nothing
	}
	
	@Override
	public void setMediaAttribute(int index, String attribute, String value) {
		// do nothing
	}

	@Override
	public void setMediaSource(int index, String src) {
		// do nothing
	}
	
	@Override
	public void setMediaPlayback(int kind, String src, float speed, int error, boolean full) {
		// Carries the progress label, such as "[ 37% ]", to the host.
		callback.setMediaPlayback(kind, src, speed, error, full);
	}
	
	@Override
	public void removeElement(int index, String description) {
		// do nothing
	}
	
	@Override
	public void removeMedia(int index, String description) {
		// do nothing
	}
	
	@Override
	public void setTitle2(int index, String title) {
		// do nothing
	}
	
	@Override
	public void setSelection(int position, int font, int size) {
		// do nothing
	}
	
	@Override
	public void setBookmark(int bookmark, int index1, int index2) {
		// do nothing
	}

	@Override
	public void replaceText(final String text, final String path) {
		// do nothing
	}

	@Override
	public void clearSelection() {
		// do nothing
	}
	
	@Override
	public String getScriptValue(String key) {
		return "";
	}
	
	@Override
	public void onClick(float x, float y) {
		// do nothing
	}
	
	@Override
	public void updateAttribute(int param1, String param2, String param3) {
		// do nothing
	}
	
	@Override
	public void openLink(String word) {
		// do nothing
	}

	@Override
	public void scrollToPosition(int x, int y, int fromTimer) {
		// do nothing
	}
	
	/**
	 * With spineIndex at -1 and noError false, later loads only mark ready. The message, empty at
	 * a normal end, reaches the handler as message 817 after 50 ms.
	 */
	public void reportError(final String message) {
		spineIndex = -1;
		noError = false;
		ready = true;
		
		showMessage("");
		
		Message msg = handler.obtainMessage(817);
		msg.obj = message;
		handler.sendMessageDelayed(msg, 50);
	}
	
	@Override
	public void showCustomView(FrameLayout video) {
		// do nothing
	}
	
	@Override
	public void hideCustomView() {
		// do nothing
	}
	
	@Override
	final boolean hideCustomView2() {
		return false;
	}
	
	public boolean isHighlighted(String url) {
		// Strips the book's filePath prefix from the resolved path and puts it back, so the URL is
		// compared as filePath/relative path; the result is true at the first EncryptionInfo whose
		// path matches.
		url = bookInfo.filePath + "/" + FileUtil.resolveSdcardPath(context, url, bookInfo.filePath).replace(bookInfo.filePath + "/", "");
		boolean ok = false;
		
		for (int i = 0; i < highlightLayers.size(); i++) {
			if (url.equals(((EncryptionInfo)highlightLayers.get(i)).path)) {
				ok = true;
				break;
			}
		}
		
		return ok;
	}
	
	/**
	 * Returns "" while no spine items are loaded or after the run finished.
	 */
	public String getSpineOpfDir() {
		if (spineItems.size() == 0 || spineIndex < 0) {
			return "";
		} else {
			return ((SpineItem)spineItems.get(spineIndex)).opfDir;
		}
	}
	
	/**
	 * Stores the book and handler, resets the flags and starts at the first item; if the store
	 * returns no items, the run is ready at once and no page loads.
	 */
	public void openBookPages(final BookInfo info, final Handler handler) {
		bookInfo = info;
		this.handler = handler;
		
		noError = true;
		ready = false;

		// The switch is on a constant, so only case 2 runs and the store is a SqliteReadingStore.
		switch (2) {
		case 1:
			progressDao = new EpubPageDatabase(context);
			break;
		case 2:
			progressDao = new SqliteReadingStore(context);
			break;
		default:
			break;
		}
		
		spineItems.clear();
		progressDao.loadIncompleteSpines(spineItems, bookInfo);
		spineCount = spineItems.size();

		if (spineCount > 0) {
			spineIndex = 0;
			loadSpine();
		} else {
			noError = true;
			ready = true;
		}
	}
	

	/**
	 * Page script calls this object's method on the web view's bridge thread, not the UI thread,
	 * so the method only posts message 100 to pageHandler.
	 */
	static class PageJavaScriptInterface implements JavascriptInterfaceCallback
	{
	    final FixedPageWebView owner;

	    public PageJavaScriptInterface(FixedPageWebView pageView) {
	        owner = pageView;
	    }
    
	    @JavascriptInterface
	    public void ret_svg_text_completed() {
	        owner.pageHandler.sendEmptyMessage(100);
	    }
	}
}
