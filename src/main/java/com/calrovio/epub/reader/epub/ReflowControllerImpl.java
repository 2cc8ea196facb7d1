/*
 * Adapts ReflowController to one BaseReaderActivity. Each interface method makes a single call on
 * that activity, passes its arguments through unchanged and returns the activity's result as is.
 * No state is kept besides the activity reference, so threading and ordering rules are those of
 * the activity methods called. The target is chosen by the activity method, not by the interface
 * name: setTextSize calls onScrollChanged, for example, and pause calls captureSpreadBitmaps.
 */
package com.calrovio.epub.reader.epub;

import android.webkit.WebView;

import com.calrovio.epub.reader.model.AnchorNode;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.SpineItem;

/**
 * Reflow page controller.
 * <p>
 * Reflow 컨텐츠 콘트롤러 구현.
 * <p>
 * 내부적으로 {@link BaseReaderActivity} 의 클래스 메서드들을 사용합니다.
 */
class ReflowControllerImpl implements ReflowController {

	/**
	 * Every method dereferences this without a null check, so it must be non-null before any call.
	 */
	private BaseReaderActivity delegate = null;

	ReflowControllerImpl(BaseReaderActivity delegate) {
		this.delegate = delegate;
	}



	@Override
	public void setViewPosition(int position) {
		// The position is handed to sendWebViewMessage as is; nothing else happens here.
		this.delegate.sendWebViewMessage(position);
	}

	@Override
	public void loadPageContent(int spineIndex, String pageName, boolean jsonOnly) {
		// jsonOnly passes straight through to onPopupAction alongside the spine index and page
		// name.
		this.delegate.onPopupAction(spineIndex, pageName, jsonOnly);
	}

	@Override
	public void attachWebView(WebView view) {
		this.delegate.disableHighlightOnOther(view);
	}

	@Override
	public void showPage(WebView view, String pageName) {
		this.delegate.loadOnOtherView(view, pageName);
	}

	@Override
	public void showPageAt(WebView view, String pageName, int pageNum) {
		this.delegate.loadOnOtherViewAt(view, pageName, pageNum);
	}

	@Override
	public void showPageWithTitle(WebView view, String pageName, String title) {
		this.delegate.loadPairOnOtherView(view, pageName, title);
	}

	@Override
	public void attachReflowView(ReflowWebView view) {
		this.delegate.onWebViewAttached(view);
	}

	@Override
	public void applyState(AnchorNode anchor, int offset) {
		this.delegate.navigateToAnchor(anchor, offset);
	}

	@Override
	public void applyText(SpineItem spine, String arg) {
		this.delegate.setVoiceText(spine, arg);
	}

	@Override
	public void applyRange(BookInfo bookInfo, int startSpineIndex, int endSpineIndex) {
		this.delegate.onPageSpanChanged(bookInfo, startSpineIndex, endSpineIndex);
	}

	@Override
	public void openFile(String pageName) {
		this.delegate.onTextQuery(pageName);
	}

	@Override
	public void openFileWithName(String pageName, String url, String absolutePath) {
		this.delegate.onLinkOpened(pageName, url, absolutePath);
	}

	@Override
	public void openFileAt(String pageName, String url, int pageNo) {
		this.delegate.loadChapterAt(pageName, url, pageNo);
	}

	@Override
	public boolean isReady() {
		// Readiness here is whatever hasPreviousPage reports.
		return this.delegate.hasPreviousPage();
	}

	@Override
	public boolean checkRange(int startFlowIndex, int endFlowIndex, int startSpineIndex, String duration) {
		return this.delegate.handleNavigation(startFlowIndex, endFlowIndex, startSpineIndex, duration);
	}

	@Override
	public boolean setFlag(boolean changed) {
		// The flag is handed to canFlipPage and its answer is returned; no flag is stored here.
		return this.delegate.canFlipPage(changed);
	}

	@Override
	public void clearCache() {
		this.delegate.onReaderReset();
	}

	@Override
	public void removeReflowView(ReflowWebView view) {
		this.delegate.releasePageView(view);
	}

	@Override
	public boolean hasResource(String url) {
		return this.delegate.canOpenUrl(url);
	}

	@Override
	public void detachWebView(WebView view) {
		this.delegate.releaseWebView(view);
	}

	@Override
	public boolean toggleFlag(boolean flag) {
		// Returns canShowPanel's answer for the given flag; nothing is toggled in this class.
		return this.delegate.canShowPanel(flag);
	}

	@Override
	public void setSpineIndex(int spineIndex) {
		this.delegate.onLayoutChanged(spineIndex);
	}

	@Override
	public boolean isLoaded() {
		// Loaded here means hasNextPage returned true.
		return this.delegate.hasNextPage();
	}

	@Override
	public void releaseReflowView(ReflowWebView view) {
		this.delegate.onPageViewShown(view);
	}

	@Override
	public String getResourcePath(String url) {
		return this.delegate.getDisplayText(url);
	}

	@Override
	public void setTextSize(int size) {
		// The size value goes to onScrollChanged unchanged.
		this.delegate.onScrollChanged(size);
	}

	@Override
	public void reloadPage() {
		this.delegate.postCurlRedraw();
	}

	@Override
	public boolean isAttached(ReflowWebView view) {
		return this.delegate.isPageViewActive(view);
	}

	@Override
	public void refresh() {
		this.delegate.postRefreshMessage();
	}

	@Override
	public boolean isCurrent(ReflowWebView view) {
		return this.delegate.isPageViewReady(view);
	}

	@Override
	public void stopLoading() {
		this.delegate.showPanelOnLoad();
	}

	@Override
	public void bindReflowView(ReflowWebView view) {
		this.delegate.onPageViewHidden(view);
	}

	@Override
	public int getCurrentIndex() {
		// The current index is the activity's spread status.
		return this.delegate.getSpreadStatus();
	}


	@Override
	public void resume() {
		this.delegate.onAfterRelayout();
	}

	@Override
	public boolean isPaging() {
		return this.delegate.isTwoPageMode();
	}

	@Override
	public void pause() {
		this.delegate.captureSpreadBitmaps();
	}

	@Override
	public int getPageCount() {
		return this.delegate.getCurlPageCount();
	}

	@Override
	public boolean hasNext() {
		// Returns consumePendingTurn's result directly.
		return this.delegate.consumePendingTurn();
	}

	@Override
	public void nextPage() {
		this.delegate.onPaginationEnd();
	}

	@Override
	public void previousPage() {
		this.delegate.onPaginationStart();
	}

	@Override
	public boolean isBusy() {
		return this.delegate.isDoubleSpread();
	}

}
