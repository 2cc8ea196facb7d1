package com.calrovio.epub.reader.epub;

/**
 * Describes a position within reflowable content.
 * <p>
 * WebView 내에서 사용하는 좌표/위치 값.
 * 
 */
public class ReflowPosition {

	final ReflowWebView webView;

	public int pageIndex = 0;

	public float zoomLevel = 0.0f;

	/**
	 * Constructor.
	 * 
	 * @param pageIndex
	 *            The page index.
	 * @param zoomLevel
	 *            The zoom level.
	 */
	ReflowPosition(ReflowWebView webView, int pageIndex, float zoomLevel) {
		// Holds a page index and zoom level for the given view; both fields stay public and
		// mutable.
		this.webView = webView;
		this.pageIndex = pageIndex;
		this.zoomLevel = zoomLevel;
	}

}
