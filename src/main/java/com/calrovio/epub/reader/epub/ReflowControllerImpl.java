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
	 * Every method forwards unchanged to this activity; the controller keeps no state, so
	 * behaviour, threading and null handling all come from BaseReaderActivity.
	 */
	private BaseReaderActivity delegate = null;

	/**
	 * The delegate is not checked here; a null activity makes every later call throw
	 * NullPointerException.
	 */
	ReflowControllerImpl(BaseReaderActivity delegate) {
		this.delegate = delegate;
	}



	@Override
	public void setViewPosition(int position) {
		this.delegate.setViewPosition(position);
	}

	@Override
	public void loadPageContent(int spineIndex, String pageName, boolean jsonOnly) {
		this.delegate.loadPageContent(spineIndex, pageName, jsonOnly);
	}

	@Override
	public void attachWebView(WebView view) {
		this.delegate.attachWebView(view);
	}

	@Override
	public void showPage(WebView view, String pageName) {
		this.delegate.showPage(view, pageName);
	}

	@Override
	public void showPageAt(WebView view, String pageName, int pageNum) {
		// The third argument is the interface's spineIndex, forwarded under the name pageNum.
		this.delegate.showPageAt(view, pageName, pageNum);
	}

	@Override
	public void showPageWithTitle(WebView view, String pageName, String title) {
		this.delegate.showPageWithTitle(view, pageName, title);
	}

	@Override
	public void attachReflowView(ReflowWebView view) {
		this.delegate.attachReflowView(view);
	}

	@Override
	public void applyState(AnchorNode anchor, int offset) {
		this.delegate.applyState(anchor, offset);
	}

	@Override
	public void applyText(SpineItem spine, String arg) {
		this.delegate.applyText(spine, arg);
	}

	@Override
	public void applyRange(BookInfo bookInfo, int startSpineIndex, int endSpineIndex) {
		this.delegate.applyRange(bookInfo, startSpineIndex, endSpineIndex);
	}

	@Override
	public void openFile(String pageName) {
		this.delegate.openFile(pageName);
	}

	/**
	 * Arguments keep the interface order; only their local names differ from ReflowController.
	 */
	@Override
	public void openFileWithName(String pageName, String url, String absolutePath) {
		this.delegate.openFileWithName(pageName, url, absolutePath);
	}

	/**
	 * The third argument is the interface's spineIndex, passed on as pageNo.
	 */
	@Override
	public void openFileAt(String pageName, String url, int pageNo) {
		this.delegate.openFileAt(pageName, url, pageNo);
	}

	@Override
	public boolean isReady() {
		return this.delegate.isReady();
	}

	@Override
	public boolean checkRange(int startFlowIndex, int endFlowIndex, int startSpineIndex, String duration) {
		return this.delegate.checkRange(startFlowIndex, endFlowIndex, startSpineIndex, duration);
	}

	@Override
	public boolean setFlag(boolean changed) {
		return this.delegate.setFlag(changed);
	}

	@Override
	public void clearCache() {
		this.delegate.clearCache();
	}

	@Override
	public void removeReflowView(ReflowWebView view) {
		this.delegate.removeReflowView(view);
	}

	/**
	 * Answers the URL check in ReflowWebViewClient that routes a request to the DRM read and XOR
	 * step.
	 */
	@Override
	public boolean hasResource(String url) {
		return this.delegate.hasResource(url);
	}

	@Override
	public void detachWebView(WebView view) {
		this.delegate.detachWebView(view);
	}

	@Override
	public boolean toggleFlag(boolean flag) {
		return this.delegate.toggleFlag(flag);
	}

	@Override
	public void setSpineIndex(int spineIndex) {
		this.delegate.setSpineIndex(spineIndex);
	}

	@Override
	public boolean isLoaded() {
		return this.delegate.isLoaded();
	}

	@Override
	public void releaseReflowView(ReflowWebView view) {
		this.delegate.releaseReflowView(view);
	}

	@Override
	public String getResourcePath(String url) {
		return this.delegate.getResourcePath(url);
	}

	@Override
	public void setTextSize(int size) {
		this.delegate.setTextSize(size);
	}

	@Override
	public void reloadPage() {
		this.delegate.reloadPage();
	}

	@Override
	public boolean isAttached(ReflowWebView view) {
		return this.delegate.isAttached(view);
	}

	@Override
	public void refresh() {
		this.delegate.refresh();
	}

	@Override
	public boolean isCurrent(ReflowWebView view) {
		return this.delegate.isCurrent(view);
	}

	@Override
	public void stopLoading() {
		this.delegate.stopLoading();
	}

	@Override
	public void bindReflowView(ReflowWebView view) {
		this.delegate.bindReflowView(view);
	}

	@Override
	public int getCurrentIndex() {
		return this.delegate.getCurrentIndex();
	}


	@Override
	public void resume() {
		this.delegate.resume();
	}

	@Override
	public boolean isPaging() {
		return this.delegate.isPaging();
	}

	@Override
	public void pause() {
		this.delegate.pause();
	}

	@Override
	public int getPageCount() {
		return this.delegate.getPageCount();
	}

	@Override
	public boolean hasNext() {
		return this.delegate.hasNext();
	}

	@Override
	public void nextPage() {
		this.delegate.nextPage();
	}

	@Override
	public void previousPage() {
		this.delegate.previousPage();
	}

	@Override
	public boolean isBusy() {
		return this.delegate.isBusy();
	}

}
