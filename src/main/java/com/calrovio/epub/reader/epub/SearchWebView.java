/*
 * Searches a book one spine item at a time inside a WebView. startSearch loads the spine list from
 * the cache database and loads the first item as HTML built by native code, with the search text
 * among its arguments. Results come back through the JavaScript bridge into reportSearchResult,
 * which stores them, tells the result handler about spines with hits and posts the raw string to
 * its own handler. searchNext moves to the next item or ends the search, and stopSearch reports
 * the end or a failure. searchEnabled is checked before each step so a stop takes effect between
 * steps, and searchIdle marks when no work is pending.
 */
package com.calrovio.epub.reader.epub;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;

import com.calrovio.epub.lib.types.ResourceLoader;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.database.ReaderCacheDao;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.SpineItem;
import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.MimeTypes;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;

public class SearchWebView extends ReflowWebViewBase {
	/**
	 * Replaced by the BookInfo given to startSearch; it supplies the language, file and DRM fields
	 * and the search text.
	 */
	BookInfo searchOptions;
	/**
	 * Gets 1210 for a spine with hits and 1206 when the search ends; it is null until startSearch.
	 */
	private Handler resultHandler;
	private ReaderCacheDao searchHelper;
	private ArrayList spineItems;
	/**
	 * Index into spineItems of the item being searched; stopSearch sets it to -1.
	 */
	int currentIndex;
	private int spineCount;

	/**
	 * True when no search work is pending; only startSearch sets it to false.
	 */
	public boolean searchIdle;
	/**
	 * Cleared by stopSearch; each step checks it and goes idle instead of continuing when it is
	 * false.
	 */
	public boolean searchEnabled;
	String query;
	/**
	 * Passed to the native loader as its offset; nothing in this class changes it from 0.
	 */
	public int searchOffset;
	final Handler callbackHandler;

	/**
	 * Both constructors set the same defaults and then register the clients and the bridge.
	 */
	public SearchWebView(Context context) {
		super(context);
		searchOptions = new BookInfo();
		resultHandler = null;
		searchHelper = null;
		spineItems = new ArrayList();
		currentIndex = 0;
		spineCount = 0;
		searchIdle = true;
		searchEnabled = true;
		query = "";
		searchOffset = 0;
		callbackHandler = new SearchHandler(this);
		initWebView();
	}

	public SearchWebView(Context context, AttributeSet attrs) {
		super(context, attrs);

		searchOptions = new BookInfo();
		resultHandler = null;
		searchHelper = null;
		spineItems = new ArrayList();
		currentIndex = 0;
		spineCount = 0;
		searchIdle = true;
		searchEnabled = true;
		query = "";
		searchOffset = 0;
		callbackHandler = new SearchHandler(this);
		initWebView();
	}

	private native byte[] jniLoadDataReflow(String url, String opfDir, String fileName,
			int spineIndex, String fontFamily, String textColor, String backgroundColor,
			int lineSpacing, int screenWidth, int screenHeight, int pageConfig,
			int orientation, int offset, String textAlign, boolean japaneseLayout,
			String style);

	/**
	 * When the search has been stopped it only marks idle. isRtlData is true only when Japanese
	 * layout is enabled and the book language is "ja". A null result from native code stops the
	 * search with the DRM-not-supported message. Loaded HTML uses the file URL as its base, so
	 * relative links resolve against the spine file.
	 */
	private void loadReflowData(String opfDir, String book, int spineIdx) {
		language = searchOptions.language;
		boolean fail = true;
		String filename = ReaderUtil.buildFileUrl(opfDir, book);
		if (!searchEnabled)
			markIdle();
		else {
			Point screenSize = DeviceUtils.getScreenSize(context);
			int dualPage = PreferenceStore.getPageConfig(context);
			int orientation = DeviceUtils.getOrientationBySize(context);
			boolean isRtlData = AppConfig.japaneseLayoutEnabled
					&& searchOptions.language.equals("ja") ? true : false;
			String style = "";
			// With a non-default resource loader, the spine file's text is read and passed as the
			// style argument.
			if (AppConfig2.resourceLoader != ResourceLoader.DEFAULT)
				style = FileUtil.readInternalText(filename);
			byte data[] = jniLoadDataReflow(filename, opfDir, book, spineIdx,
					searchOptions.epubFileName, searchOptions.drmId,
					searchOptions.drmVersion, searchOptions.epubFormat,
					screenSize.x, screenSize.y, dualPage, orientation,
					searchOffset, searchOptions.searchText, isRtlData, style);
			if (data != null) {
				String sysdata = new String(data);
				webView.loadDataWithBaseURL(filename, sysdata,
						MimeTypes.contentTypeFor(filename, true),
						"utf-8", null);
				fail = false;
			}
			// searchEnabled is checked again after loading, so a stop recorded in the meantime
			// leaves the view idle instead of setting pageState to 1.
			if (fail)
				stopSearch(context
						.getString(R.string.book_list_msg_not_support_drm));
			else if (!searchEnabled)
				markIdle();
			else
				pageState = 1;
		}
	}

	final native int jniCalrovioSearchText(Object obj, String query,
			int htmlUnitWidth, int htmlUnitHeight);

	/**
	 * An empty string means no matches and skips the database insert. Otherwise matches are stored
	 * for the current spine index at the current page size, and a positive line count posts 1210
	 * with that index. Message 102 with the raw string then goes to callbackHandler, unless the
	 * search was stopped in between.
	 */
	final void reportSearchResult(String msg) {
		if (!searchEnabled)
			markIdle();
		else {
			if (!msg.equals("")) {
				int spineIdx = ((SpineItem) spineItems.get(currentIndex)).spineIndex;
				int totalLineCount = searchHelper.insertSearchTexts(msg, query,
						searchOptions, spineIdx, htmlUnitWidth, htmlUnitHeight);
				if (totalLineCount > 0) {
					Message handlerMsg = resultHandler.obtainMessage(1210);
					handlerMsg.obj = Integer.valueOf(spineIdx);
					resultHandler.sendMessage(handlerMsg);
				}
			}
			if (!searchEnabled)
				markIdle();
			else {
				Message handlerMsg2 = callbackHandler.obtainMessage(102);
				handlerMsg2.obj = msg;
				callbackHandler.sendMessage(handlerMsg2);
			}
		}
	}

	/**
	 * Registers the bridge under the same name that cleanUp removes.
	 */
	private void initWebView() {
		webView.setWebChromeClient(new SearchChromeClient(this));
		webView.setWebViewClient(new SearchWebViewClient(this));
		webView.addJavascriptInterface(new SearchTextJavaScriptInterface(this),
				"CALROVIO_Android");
	}

	final void markIdle() {
		searchIdle = true;
	}

	/**
	 * With 3 spine items, a call at index 2 makes it 3 and ends the search with an empty message,
	 * not the DRM text used on failure.
	 */
	final void searchNext() {
		currentIndex++;
		if (currentIndex < spineCount)
			loadCurrentSpine();
		else
			stopSearch("");
	}

	private void loadCurrentSpine() {
		if (!searchEnabled)
			markIdle();
		else
			loadReflowData(((SpineItem) spineItems.get(currentIndex)).opfDir,
					((SpineItem) spineItems.get(currentIndex)).href,
					((SpineItem) spineItems.get(currentIndex)).spineIndex);
	}

	/**
	 * Each call starts over: stored search texts are cleared and the spine list is reloaded. With
	 * no spine items it goes straight to idle and sends nothing to resultHandler.
	 */
	public void startSearch(String query, BookInfo inputInfo,
			Handler resultHandler) {
		searchOptions = inputInfo;
		this.resultHandler = resultHandler;
		searchEnabled = true;
		searchIdle = false;
		this.query = query;
		setDefaultFontSize(inputInfo.fontSize);
		searchHelper = new ReaderCacheDao(context);
		searchHelper.clearSearchTexts();
		spineItems.clear();
		searchHelper.loadSpineList(spineItems, searchOptions);
		spineCount = spineItems.size();
		if (spineCount > 0) {
			currentIndex = 0;
			loadCurrentSpine();
		} else {
			searchEnabled = true;
			searchIdle = true;
		}
	}

	/**
	 * Does nothing until startSearch has supplied a handler. Otherwise it marks the search stopped
	 * and idle, empties the view with loadContent, and posts 1206 with errmsg after 20 ms.
	 */
	public void stopSearch(String errmsg) {
		if (resultHandler != null) {
			currentIndex = -1;
			searchEnabled = false;
			searchIdle = true;
			loadContent("");
			Message msg = resultHandler.obtainMessage(1206);
			msg.obj = errmsg;
			resultHandler.sendMessageDelayed(msg, 20L);
		}
	}

	/**
	 * Returns an empty string when no spine list is loaded.
	 */
	public String getSpineOpfDir() {
		return spineItems.size() != 0 ? ((SpineItem) spineItems
				.get(currentIndex)).opfDir : "";
	}

	static {
		System.loadLibrary("gitdenepub");
	}
}
