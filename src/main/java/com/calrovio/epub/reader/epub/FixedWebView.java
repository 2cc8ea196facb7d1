/*
 * Shows one fixed-layout book page in a WebView and connects the page's scripts to the hosting
 * context. setBookSettings stores the book settings and fills spineItems through layoutHelper.
 * openSpineItem then calls loadPage, which asks native code for the page markup and loads it with
 * the page file's URL as base. Scripts call the nested bridge: simple events go straight to the
 * context's FixedWebViewCallback, and the rest become numbered messages on messageHandler. Touches
 * are scaled by the page zoom before reaching the gesture tracker and callback.
 */
package com.calrovio.epub.reader.epub;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.os.Message;
import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.reader.bridge.MessageHolder;
import com.calrovio.epub.reader.util.Alerts;
import java.io.File;
import java.io.IOException;
import android.webkit.JavascriptInterface;

import com.calrovio.epub.lib.types.ResourceLoader;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.database.BookDao;
import com.calrovio.epub.reader.database.BookImporter;
import com.calrovio.epub.reader.database.BookStore;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.database.SpineDao;
import com.calrovio.epub.reader.media.MediaLayerManager2;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.Reference;
import com.calrovio.epub.reader.model.SpineItem;
import com.calrovio.epub.reader.model.SwipeDetector;
import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.MimeTypes;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;

/**
 * Fixed layout webview
 * @see FixedWebViewClient
 * @see FixedWebChromeClient
 */
public final class FixedWebView extends FixedWebViewBase implements View.OnLongClickListener, View.OnTouchListener, FixedWebViewCallback {

	// callback
	private FixedWebViewCallback callback = null;
	
	// WebChromeClient
	private FixedWebChromeClient chromeClient = null; 
	
	// book information
	public BookInfo bookSettings = new BookInfo();
	
	public int pageIndex = 0;
	
	// flag for data reloading
	public boolean needsReload = true;
	/**
	 * Set true only by clearContent in this class.
	 */
	public boolean emptyContent = false;
	
	// spine items
	public ArrayList spineItems = new ArrayList();
	/**
	 * Created in initWebView and used only by setBookSettings to fill spineItems; setBookSettings
	 * fails with a NullPointerException if called before it exists.
	 */
	private SpineDao layoutHelper = null;
	
	// media layer helper
	public MediaLayerManager2 mediaHandler = null;
	
	// viewport meta tag
	public String NEW_VIEWPORT_META = "";
	/**
	 * This and scale_value are passed unchanged to mediaHandler.addLayers by renderPage; the zoom
	 * stays a string all the way.
	 */
	public String fixed_opf_dir = "";
	public String scale_value = "1f"; // zoom level
	
	// gesture tracking
	SwipeDetector gestureTracker = new SwipeDetector();
	public boolean statusFlag = false;
	// set while a link is loading, so message 301 keeps the selection
	boolean navigating = false;
	
	// flag for MathML
	public boolean hasMath = false;
	
	// current page link
	private String currentPath = "";
	
	// references loaded for the current page
	private ArrayList itemList = new ArrayList();
	
	/**
	 * Emptied at the start of every loadPage.
	 */
	ArrayList pendingItems = new ArrayList();
	
	/**
	 * Null until the bridge finds a first image that cannot be decoded but has a fallback source;
	 * after that, entries are appended and message 400 is posted.
	 */
	ArrayList fallbackImages = null;
	
	/**
	 * Recorded by loadPage; the bridge joins these two fields to find the page file whose folder
	 * relative image paths are resolved against.
	 */
	public String bookDir = "";
	public String fileName = "";
	public String opfDir = "";
	/**
	 * These four fields and opfDir are written only by the bridge's ret_current_page_cfi, from the
	 * page's scripts.
	 */
	public String currentCfi = "";
	public int cfiOffset = 0;
	public String cfiNode = "";
	public int cfiIndex = 0;
	
	// handler for messages posted from the JavaScript interface
	public final Handler messageHandler = new FixedWebViewHandler(this);
	
	static {
		// The native methods declared below can only be called once this library is loaded; the
		// base class loads the same library.
		System.loadLibrary("gitdenepub");
	}
	
	/**
	 * Constructor
	 * @param context
	 */
	public FixedWebView(Context context) {
		super(context);
		
		// The context must implement FixedWebViewCallback, or this cast throws ClassCastException;
		// every forwarding method depends on this reference.
		callback = (FixedWebViewCallback)context;
		
		// Runs after super, so the base class has already set webView, settings and context, which
		// initWebView uses.
		initWebView();
	}
	
	/**
	 * Constructor
	 * @param context
	 * @param attrs
	 */
	public FixedWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		callback = (FixedWebViewCallback)context;

		initWebView();
	}
	
	/**
	 * Render page
	 * @param resRoot
	 */
	@SuppressWarnings("unused")
	void renderPage(String resRoot) {
		
		// Passes the view's current size and the book's DRM fields, so the view must already have
		// a size; redraw then refreshes the layers that were added.
		mediaHandler.addLayers(
				resRoot, 
				getWidth(), 
				getHeight(), 
				scale_value, 
				fixed_opf_dir, 
				bookSettings.epubFileName, 
				bookSettings.drmId, 
				bookSettings.drmVersion);
		
		redraw();
	}
	
	/**
	 * Initialize WebView
	 * <br> WebViewClient
	 * <br> WebChromeClient
	 * <br> JavaScriptInterface
	 * <br> LayoutHelper
	 */
	private void initWebView() {
		
		// For callback                            
		chromeClient = new FixedWebChromeClient(this);
		webView.setWebChromeClient(chromeClient);
		webView.setWebViewClient(new FixedWebViewClient(this));
		// Page scripts reach FixedJavaScriptInterface under the name "CALROVIO_Android"; the
		// bridge's method names are the script-side API.
		webView.addJavascriptInterface(
				new FixedJavaScriptInterface(this), "CALROVIO_Android");
		webView.setOnLongClickListener(this);
		// onTouch always returns false, so the WebView still gets every touch after it has been
		// recorded here.
		webView.setOnTouchListener(this);
		
		// set engine
		switch (2) {
		case 1:	
			layoutHelper = new BookDao(context);
			break;
		case 2:
			layoutHelper = new BookStore(context);
			break;
		default:
			break;
		}
		
		// Media layer(Audio, Video...)
		mediaHandler = new MediaLayerManager2(context, webView);
	}
	
	/**
	 * On Click Event
	 * @param x
	 * @param y
	 */
    @Override
    public void onClick(float x, float y) {
		callback.onClick(x, y);
	}
    
    /**
	 * Open target spine item
	 * @param index spine index
	 */
	public void openSpineItem(int index) {
		// The index must lie between 0 and spineItems.size() - 1, or get throws
		// IndexOutOfBoundsException before anything is cleared.
		needsReload = false;
		
		String opfDir = ((SpineItem)spineItems.get(index)).opfDir;
		String fileName = ((SpineItem)spineItems.get(index)).href;
		
		// Old media layers are removed and the view is hidden before the new page loads, so layers
		// from the previous page are not drawn over it.
		mediaHandler.clearLayers();
		webView.hideWebView();
		loadPage(opfDir, fileName);
	}
    
	/**
	 * Set selection
	 */
	@Override
	public void setSelection(int eventX, int x, int y) {
		callback.setSelection(eventX, x, y);
	}
	
	
	/**
	 * Set media source
	 */
	@Override
	public void setMediaSource(int eventX, String json) {
		callback.setMediaSource(eventX, json);
	}

	/**
	 * Media playback (not handled here)
	 */
	@Override
	public void setMediaPlayback(int eventX, String value, float x, int y, boolean playing) {

	}
	
	
	/**
	 * Set media attribute
	 */
	@Override
	public void setMediaAttribute(int eventX, String target, String value) {
		callback.setMediaAttribute(eventX, target, value);
	}

	/**
	 * Show custom view
	 * <br> Forwarded to the callback
	 */
	@Override
	public void showCustomView(FrameLayout customView) {
		callback.showCustomView(customView);
	}
	
	/**
	 * Set book information
	 */
	public void setBookSettings(BookInfo bookInfo) {		
		bookSettings = ReaderUtil.cloneBookInfo(bookInfo);
		
		// Clearing first keeps repeated calls from piling up items; the spine comes from the
		// bookInfo argument, not from the stored copy.
		spineItems.clear();
		layoutHelper.loadSpineItemsInto(spineItems, bookInfo);
	}
	
	/**
	 * Open link
	 * <br> Forwarded to the callback
	 */
	@Override
	public void openLink(String uri) {
		callback.openLink(uri);
	}
	
	/**
	 * Replace text
	 */
	@Override
	public void replaceText(String tagName, String text) {
		callback.replaceText(tagName, text);		
	}
	
	/**
	 * Hide custom view
	 * <br> Calls onHideCustomView of the chrome client when a custom view is showing
	 */
	@Override
	final boolean hideCustomView2() {
		// Returns true only when the chrome client reported a custom view showing and was asked to
		// hide it.
		boolean hidden = false;
		
		if (chromeClient.customViewShowing) {
			chromeClient.onHideCustomView();
			hidden = true;
		}
		
		return hidden;
	}

	/**
	 * Get script value
	 * @return
	 */
	@Override
	public String getScriptValue(String structureId) {
		return callback.getScriptValue(structureId);
	}

	public void pauseMedia() {
		mediaHandler.pauseAudio();
	}
	
	/**
	 * Set highlight
	 */
	@Override
	public void setHighlight(int eventX, int x, int y) {
		callback.setHighlight(eventX, x, y);
	}
	
	@Override
	public void removeMedia(int eventX, String pClassList) {
		callback.removeMedia(eventX, pClassList);
		
	}
	
	/**
	 * Update attribute
	 */
	@Override
	public void updateAttribute(int eventX, String dataAnnotation, String className) {
		callback.updateAttribute(eventX, dataAnnotation, className);
	}
	
	/**
	 * Load page
	 * @param resRoot resource root path
	 * @param filePath file name
	 */
	public void loadPage(final String resRoot, final String filePath) {
		bookDir = resRoot;
		fileName = filePath;		
		// itemList is rebuilt on every load, because containsItem checks paths against it.
		pendingItems.clear();
		
		BookImporter importer = new BookImporter(context);
		itemList.clear();
		importer.loadReferencesInto(itemList, bookSettings);

		// use the MathML variant of the page when it exists
		currentPath = bookDir + "/" + fileName;
		String currentLink = "";
		// Example: bookDir "/b" and fileName "text/p1.xhtml" give the check path
		// "/b/text/mm_p1.xhtml"; if that file exists, currentLink becomes "text/mm_p1.xhtml".
		if (FileUtil.fileExists(getMathMlPath(currentPath))) {
			currentLink = getMathMlPathOrName(fileName); // Has MathML
		} else {
			currentLink = fileName;
		}
		
		final String EXT = ReaderUtil.buildFileUrl(bookDir, currentLink);
		
		// screen size
		Point size = DeviceUtils.getScreenSize(context);
		int pageConfig = PreferenceStore.getPageConfig(context);
		int currentOrientation = DeviceUtils.getOrientationBySize(context);
        // The page text is read here only when a resource loader other than DEFAULT is set;
        // otherwise the native call gets an empty string.
        String contents = (AppConfig2.resourceLoader == ResourceLoader.DEFAULT) ? "" : FileUtil.readInternalText(EXT);
  
        // Arguments are passed by position in the order of the native declaration; a null result
        // leaves result at -1.
        byte[] bufferE = jniLoadDataFixedLayout(
        EXT, 
        bookDir,
        currentLink, 
        0, 
        bookSettings.epubFileName,
        bookSettings.drmId, 
        bookSettings.drmVersion, 
        bookSettings.epubFormat, 
        size.x, 
        size.y, 
        pageConfig, 
        currentOrientation, 
        "", 
        contents);
     
        int result = -1;
        if (bufferE != null) {      	
            final String bufferR = new String(bufferE);
            // Using the page file's URL as base lets the page's relative links and images resolve
            // against its own folder.
            webView.loadDataWithBaseURL(EXT, 
            		bufferR, 
            		MimeTypes.contentTypeFor(EXT, false), 
            		"utf-8", 
            		null);
           
            final String k = bufferR.toLowerCase();
            // Uses a lowercase copy, so tags match in any case; the result is 1 only when "<math"
            // is found after the first character, otherwise 0.
            result = k.indexOf("<math") > 0 ? 1 : 0;
            
            hasSvg = (k.indexOf("<svg") > 0) ? true:false;
        }
        
        // Reached only when native code returned null; needsReload and viewState keep their old
        // values, and the dialog can be dismissed only with its OK button.
        if (result == -1) {
			String msg = context.getString(R.string.book_list_msg_not_support_drm);
			final AlertDialog.Builder dialog = new AlertDialog.Builder(context)
					 			.setTitle(R.string.label_inform)
					 			.setMessage(msg)
					 			.setCancelable(false)
					 			.setPositiveButton(
					 					R.string.label_ok, 
					 					new FixedWebViewDialogClickListener(this));
			dialog.show();
        } else {
        	hasMath = result == 1 ? true:false;

    		// Normal process
    		needsReload = false;          		
    		viewState = FixedWebViewBase.VIEW_STATE_OK;
        }
	}

	@Override
	public void clearSelection() {
		callback.clearSelection();		
	}

	@Override
	public void scrollToPosition(int eventX, int dataAttr, int x) {
		callback.scrollToPosition(eventX, dataAttr, x);
	}
	
	/**
	 * Remove element
	 * @param target
	 * @param className
	 */
	@Override
	public void removeElement(int target, String className) {
		callback.removeElement(target, className);
	}
	
	/**
	 * Check if the path is in the loaded reference list
	 * @param path
	 * @return
	 */
    public boolean containsItem(String path) {
    	boolean contains = false;
    	
		// Stripping the filePath prefix and then adding it back gives one form, whether
		// resolveSdcardPath returns a relative or an absolute path. Example: filePath "/sd/bk" and
		// a resolved "/sd/bk/OEBPS/a.xhtml" become "OEBPS/a.xhtml", then "/sd/bk/OEBPS/a.xhtml".
		path = bookSettings.filePath + "/" + FileUtil.resolveSdcardPath(
				context, path, bookSettings.filePath).replace(bookSettings.filePath + "/", "");
		
		// Linear exact-match scan; an empty itemList always gives false.
		for (int i = 0; i < itemList.size(); i++) {
			if (path.equals(((Reference)itemList.get(i)).href)) {
				contains = true;
				break;
			}
		}
		
		return contains;
	}
	
    public void redraw() {       
		mediaHandler.refreshLayers();
    }

	@Override
	public void setPageNumber(int page) {
		callback.setPageNumber(page);
	}

	@Override
	public void setBookmark(int eventX, int x, int y) {
		callback.setBookmark(eventX, x, y);
	}
	
	@Override
	public void setTitle2(int pageNumber, String pageTitle) {
		callback.setTitle2(pageNumber, pageTitle);
	}
	
	public void clearContent() {
		emptyContent = true;
		
		mediaHandler.clearLayers();
		webView.hideWebView();
		
		needsReload = false;
		// Loads an empty document so the previous page's content is discarded along with its media
		// layers.
		webView.loadData("", "text/html", "utf-8");
	}
	
	final void onDetach() {
	}
	
	public String getSpineOpfDir() {
		// The first spine item's folder, or "" when no spine is loaded; the bridge uses it when
		// reading DRM images.
		return spineItems.size() == 0 ? "" : ((SpineItem)spineItems.get(0)).opfDir;
	}
	
	public int getSpineSize() {
		return spineItems.size();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
				
	} 
	
	/**
	 * Touch event
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Both values go through pxToDp, so if it only divides by density the two cancel and the
		// offset is the touch position divided by the zoom: 300 px at scale 1.5 gives 200.
		float offsetX = DeviceUtils.pxToDp(event.getX(), context) 
				/ DeviceUtils.pxToDp(getScale(), context);
		float offsetY = DeviceUtils.pxToDp(event.getY(), context) 
				/ DeviceUtils.pxToDp(getScale(), context);
		
		// DOWN starts a new gesture, UP records a tap and forwards it as a click, and MOVE updates
		// the tracker; other actions are ignored.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {				
			gestureTracker.reset(offsetX, offsetY, MotionEvent.ACTION_DOWN);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {				
			gestureTracker.onTap();
			onClick(offsetX, offsetY);
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {				
			gestureTracker.onTouchMove(offsetX, offsetY);
		}
		
		return false;
	}
	
	@Override
	public boolean onLongClick(View arg0) {
		// Returning true consumes the long click, so the view's default long-press handling never
		// runs.
		return true;
	}

	@Override
	public void hideCustomView() {
		callback.hideCustomView();
	}
	
	/**
	 * Returns the page markup to load, or null when the page cannot be produced; loadPage shows
	 * the not-supported dialog on null.
	 */
	private native byte[] jniLoadDataFixedLayout(String currentLink, String contentsLink, String fileName, int showNote, String opfPath, String uri, String xml, int zLevel, int screenWidth, int screenHeight, int pageConfig, int currentOrientation, String lang, String buffer);	
	final native int jniGetCurrentPageCFI(Object webView, int j);
	final native int jniCalrovioProcessMathML(Object webView);
	final native int jniSVGText(Object webView);
	final native int jniGetHtml(Object webView);
	final native int jniReplaceImgTagSrcAttr(Object webView,  String oldSrc, String newSrc);
	final native int jniCheckInputTypeValidation(Object webView);
	final native int jniCheckImgTagsSrcAttr(Object webView);

	/**
	 * JavaScript bridge "CALROVIO_Android" of the page.
	 */
	static class FixedJavaScriptInterface implements JavascriptInterfaceCallback {

        /**
         * Every bridge method acts through this view's fields, forwarding methods and
         * messageHandler.
         */
        final FixedWebView owner;

        public FixedJavaScriptInterface(FixedWebView webview) {
            owner = webview;
        }

        @JavascriptInterface
        public void ret_actionOnClick(String paragraphIds, String someText)
        {
            // Bridge methods run off the UI thread, so work that touches the view is posted to
            // messageHandler, here after 30 ms with the paragraph ids as payload.
            Message msg = owner.messageHandler.obtainMessage(301);
            msg.obj = paragraphIds;
            owner.messageHandler.sendMessageDelayed(msg, 30L);
        }

        @JavascriptInterface
        public void ret_actionOnDoubleClick(final String eventX, String dataAttr, String offset)
        {
            // Clears the tap state after 500 ms; replaceText runs only when dataAttr is non-empty,
            // with eventX passed as the tag name.
            owner.gestureTracker.scheduleTapReset(500);
            if(!dataAttr.equals(""))
                owner.replaceText(eventX, dataAttr);
        }

        @JavascriptInterface
        public void ret_current_page_cfi(String currentCfi, int cfiOffset, String cfiNode, int cfiIndex, String opfPath)
        {
            owner.currentCfi = currentCfi;
            owner.cfiOffset = cfiOffset;
            owner.cfiNode = cfiNode;
            owner.cfiIndex = cfiIndex;
            owner.opfDir = opfPath;
        }

        @JavascriptInterface
        public void ret_debug1(String key, String attrName, String attrValue)
        {
            // Integer.parseInt throws NumberFormatException when key is not a plain integer; the
            // same applies to every bridge method that parses eventX or key.
            owner.setMediaAttribute(Integer.parseInt(key), attrName, attrValue);
        }

        @JavascriptInterface
        public void ret_debug2(String key, String attrName, String attrValue)
        {
            owner.updateAttribute(Integer.parseInt(key), attrName, attrValue);
        }

        @JavascriptInterface
        public void ret_getElementId(String key, String value)
        {
            owner.setTitle2(Integer.parseInt(key), value);
        }

        @JavascriptInterface
        public void ret_getMediaInfos(String infos)
        {
            Message msg = owner.messageHandler.obtainMessage(101);
            msg.obj = infos;
            owner.messageHandler.sendMessageDelayed(msg, 30L);
        }

        @JavascriptInterface
        public void ret_html(String s)
        {
        }

        @JavascriptInterface
        public void ret_image_src_attr_for_fallback(String attr)
        {
            // split drops trailing empty strings, and the check below skips inner ones:
            // "a.png;;b.png;" gives a.png and b.png.
            String images[] = attr.split(";");
            for(int i = 0; i < images.length; i++)
            {
                if(images[i].length() == 0)
                    continue;
                File current = new File((new StringBuilder()).append(owner.bookDir).append("/").append(owner.fileName).toString());
                // Example: bookDir "/b" and fileName "OEBPS/p1.xhtml" give the base "/b/OEBPS/"
                // that each image source is resolved against.
                String viewerPath = ReaderUtil.resolveRelativePath(images[i], (new StringBuilder()).append(current.getParent()).append("/").toString());
                // Images whose resolved path falls outside bookDir are neither read nor given a
                // fallback.
                if(!isInsideBookDir(viewerPath))
                    continue;
                byte buffer[] = null;
                if(AppConfig2.resourceLoader != ResourceLoader.DEFAULT)
                {
                    // MathML fallback images are skipped
                    if(new File(viewerPath).getName().startsWith("gdmm__"))
                        continue;
                    buffer = FileUtil.readInternalBytes(viewerPath);
                } else
                {
                    // Spaces are encoded for the file URL resolution, then the bookDir prefix is
                    // removed and spaces restored, so the DRM reader gets a path relative to the
                    // book folder.
                    String resolvedPath = FileUtil.resolveSdcardPath(owner.context, (new StringBuilder()).append("file://").append(viewerPath).toString().replace(" ", "%20"), owner.bookDir);
                    resolvedPath = resolvedPath.replace((new StringBuilder()).append(owner.bookDir).append("/").toString(), "");
                    resolvedPath = resolvedPath.replace("%20", " ");
                    buffer = FileUtil.readDrmFileBytes(owner.getSpineOpfDir(), resolvedPath, owner.bookSettings.epubFileName, owner.bookSettings.drmId, owner.bookSettings.drmVersion, owner.context);
                }
                if(buffer != null)
                {
                    Point size = ReaderUtil.getImageSize(viewerPath, buffer);
                    // image could not be decoded, so look for a fallback source
                    if(size.x < 1 && size.y < 1)
                    {
                        // An empty result means no fallback exists; the stored href is the source
                        // string as written in the page, not the resolved path.
                        String fallbackSrc = owner.getScriptValue(viewerPath);
                        if(fallbackSrc.length() > 0)
                        {
                            Reference ref = new Reference();
                            ref.href = images[i];
                            ref.fallback = fallbackSrc;
                            if(owner.fallbackImages == null)
                                owner.fallbackImages = new ArrayList();
                            owner.fallbackImages.add(ref);
                        }
                    }
                }
            }

            // One message 400 is sent after the whole list is checked, and only when at least one
            // fallback has been collected.
            if(owner.fallbackImages != null && owner.fallbackImages.size() > 0)
                owner.messageHandler.sendEmptyMessage(400);
        }

        private boolean isInsideBookDir(String path)
        {
            if(path == null)
                return false;
            try
            {
                // Canonical paths remove ".." and symlinks before comparing; an empty bookDir uses
                // "/" as base, so any absolute path passes. The separator suffix means base "/b"
                // accepts "/b/x" but not "/bx"; an IOException rejects the path.
                String base = new File(owner.bookDir.length() == 0 ? "/" : owner.bookDir).getCanonicalPath();
                String target = new File(path).getCanonicalPath();
                String prefix = base.endsWith(File.separator) ? base : base + File.separator;
                return target.equals(base) || target.startsWith(prefix);
            }
            catch(IOException e)
            {
                return false;
            }
        }

        @JavascriptInterface
        public void ret_invalid_input_tag_value(int type, String someText)
        {
            // Types 0, 1 and 2 pick the phone, URL and email message; any other type shows
            // nothing. In bookmark mode with sync enabled and a listener set, only the plain toast
            // appears; otherwise the rejected text follows in parentheses on a new line.
            if(type == 0)
            {
                if(AppConfig2.syncEnabled)
                {
                    if(ReaderState.isBookmarkMode && MessageHolder.getListener() != null)
                        Alerts.showToast(owner.context, R.string.msg_invalid_tel_retry);
                    else
                        Alerts.showShortText(owner.context, (new StringBuilder()).append(owner.context.getString(R.string.msg_invalid_tel_retry)).append("\n(").append(someText).append(")").toString());
                } else
                {
                    Alerts.showShortText(owner.context, (new StringBuilder()).append(owner.context.getString(R.string.msg_invalid_tel_retry)).append("\n(").append(someText).append(")").toString());
                }
            } else
            if(type == 1)
            {
                if(AppConfig2.syncEnabled)
                {
                    if(ReaderState.isBookmarkMode && MessageHolder.getListener() != null)
                        Alerts.showToast(owner.context, R.string.msg_invalid_url_retry);
                    else
                        Alerts.showShortText(owner.context, (new StringBuilder()).append(owner.context.getString(R.string.msg_invalid_url_retry)).append("\n(").append(someText).append(")").toString());
                } else
                {
                    Alerts.showShortText(owner.context, (new StringBuilder()).append(owner.context.getString(R.string.msg_invalid_url_retry)).append("\n(").append(someText).append(")").toString());
                }
            } else
            if(type == 2)
            {
                if(AppConfig2.syncEnabled)
                {
                    if(ReaderState.isBookmarkMode && MessageHolder.getListener() != null)
                        Alerts.showToast(owner.context, R.string.msg_invalid_email_retry);
                    else
                        Alerts.showShortText(owner.context, (new StringBuilder()).append(owner.context.getString(R.string.msg_invalid_email_retry)).append("\n(").append(someText).append(")").toString());
                } else
                {
                    Alerts.showShortText(owner.context, (new StringBuilder()).append(owner.context.getString(R.string.msg_invalid_email_retry)).append("\n(").append(someText).append(")").toString());
                }
            }
        }

        @JavascriptInterface
        public void ret_mathjax_finished(int j)
        {
            // Message 310 is posted 30 ms later with no payload; the argument is unused.
            Message msg3 = owner.messageHandler.obtainMessage(310);
            owner.messageHandler.sendMessageDelayed(msg3, 30L);
        }

        @JavascriptInterface
        public void ret_mathml_check_class(int j)
        {
            // A value of 1 posts 316; any other value posts 317, the same message that
            // ret_mathml_class_conversion_completed sends.
            if(j == 1)
                owner.messageHandler.sendEmptyMessage(316);
            else
                owner.messageHandler.sendEmptyMessage(317);
        }

        @JavascriptInterface
        public void ret_mathml_class_conversion_completed()
        {
            owner.messageHandler.sendEmptyMessage(317);
        }

        @JavascriptInterface
        public void ret_mouseeventDownBubble(String eventX, String dataAttr, String offset)
        {
            // The two coordinates are parsed as floats and truncated toward zero: "12.9" gives 12
            // and "-3.7" gives -3.
            owner.setHighlight(Integer.parseInt(eventX), (int)Float.parseFloat(dataAttr), (int)Float.parseFloat(offset));
        }

        @JavascriptInterface
        public void ret_mouseeventDownCapture(String eventX, String dataAttr, String offset)
        {
            owner.setSelection(Integer.parseInt(eventX), (int)Float.parseFloat(dataAttr), (int)Float.parseFloat(offset));
        }

        @JavascriptInterface
        public void ret_mouseeventMove(String eventX, String dataAttr, String offset)
        {
            owner.scrollToPosition(Integer.parseInt(eventX), (int)Float.parseFloat(dataAttr), (int)Float.parseFloat(offset));
        }

        @JavascriptInterface
        public void ret_mouseeventPageCurl(String eventX, String dataAttr)
        {
            owner.removeMedia(Integer.parseInt(eventX), dataAttr);
        }

        @JavascriptInterface
        public void ret_mouseeventStamp(String eventX, String dataAttr)
        {
            owner.setMediaSource(Integer.parseInt(eventX), dataAttr);
        }

        @JavascriptInterface
        public void ret_mouseeventToggleable(String eventX, String dataAttr)
        {
            owner.removeElement(Integer.parseInt(eventX), dataAttr);
        }

        @JavascriptInterface
        public void ret_mouseeventUp(String eventX, String dataAttr, String offset)
        {
            owner.setBookmark(Integer.parseInt(eventX), (int)Float.parseFloat(dataAttr), (int)Float.parseFloat(offset));
        }

        @JavascriptInterface
        public void ret_svg_text_completed()
        {
            // Posted immediately, unlike the delayed messages above.
            owner.messageHandler.sendEmptyMessage(100);
        }
	}
}
