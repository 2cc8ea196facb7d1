/*
 * Declares the calls that reflowable-page views use to reach the reader screen: loading and
 * showing pages in web views, attaching and releasing ReflowWebView instances, jumping to anchors,
 * and querying paging state. In ReflowControllerImpl each method forwards to exactly one
 * BaseReaderActivity method. What a call does is therefore set by the activity method it maps to,
 * not by its name here.
 */
package com.calrovio.epub.reader.epub;

import android.webkit.WebView;

import com.calrovio.epub.reader.model.AnchorNode;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.SpineItem;

/**
 * Reflow page controller.
 * <p>
 * Reflow 컨텐츠 콘트롤러 인터페이스.
 */
public interface ReflowController {

	void setViewPosition(int position);
	void loadPageContent(int spineIndex, String pageName, boolean jsonOnly);
	void attachWebView(WebView view);
	void showPage(WebView view, String pageFile);
	void showPageAt(WebView view, String pageFile, int spineIndex);
	void showPageWithTitle(WebView view, String pageFile, String label);

	void attachReflowView(ReflowWebView view);
	void applyState(AnchorNode anchor, int offset);
	void applyText(SpineItem spine, String arg);
	void applyRange(BookInfo bookInfo, int startSpineIndex, int endSpineIndex);
	void openFile(String pageFile);
	void openFileWithName(String pageFile, String label, String text);
	void openFileAt(String pageFile, String text, int spineIndex);
	/**
	 * ReflowControllerImpl answers this from the activity's hasPreviousPage, and isLoaded below
	 * from hasNextPage.
	 */
	boolean isReady();
	/**
	 * Both flow indexes, the spine start and the duration string go unchanged to the activity's
	 * handleNavigation, whose boolean is returned.
	 */
	boolean checkRange(int startFlowIndex, int endFlowIndex, int spineStart, String playDuration);

	boolean setFlag(boolean flag);
	void clearCache();
	void removeReflowView(ReflowWebView view);
	boolean hasResource(String path);
	void detachWebView(WebView view);
	boolean toggleFlag(boolean flag);
	void setSpineIndex(int spineIndex);
	boolean isLoaded();
	void releaseReflowView(ReflowWebView view);
	String getResourcePath(String path);
	void setTextSize(int textSize);
	void reloadPage();
	boolean isAttached(ReflowWebView view);
	void refresh();
	boolean isCurrent(ReflowWebView view);
	void stopLoading();
	void bindReflowView(ReflowWebView view);
	int getCurrentIndex();
	void resume();
	boolean isPaging();
	void pause();
	int getPageCount();
	boolean hasNext();
	void nextPage();
	void previousPage();
	boolean isBusy();
}
