package com.calrovio.epub.reader.highlight;

import android.content.Context;

import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.epub.ReflowWebViewBase;

/**
 * 형광펜(Highlight) 컨트롤과 관련된 매니저 클래스.<br>
 * <br>
 * 
 */
public class SelectionPenController {
    
    /** SelectionPenController Context 객체. */
	private Context context = null;
	
	/**
     * WebViewBase.
     */
    protected ReflowWebViewBase webView = null;
    
	private float scale = 0;
	
    /** 선택된 문서범위를 표시하기위한 Layer */
    public SelectionPenLayer penLayer = null;

    /**
	 * SelectionPenController 객체를 생성한다.(생성자). <br>
	 * <br>
	 */
	public SelectionPenController(Context context, ReflowWebViewBase webView) {
		this.context = context;
		
		this.webView = webView;
	}
    
    /**
     * PenLayer를 정리한다.  
     */
    public void clearPenLayer() {
		// Only drops the reference; no other cleanup of the layer is done here.
		penLayer = null;
    }
    
	/**
	 * 형광펜 선택영역을 초기화한다. <br>
	 * <br>
	 * 
	 * @param color 형광펜색상 문자열
	 * @param book
	 *            BookInfo 객체
	 * @param width
	 *            width
	 * @param height
	 *            height
	 * @param loc
	 *            loc
	 * @param lineSpacing
	 *            lineSpacing
	 * @param scale
	 *            scale
	 * @param columnCount
	 *            columnCount
	 */
    public void createPenLayer(String color, BookInfo book, int width, int height, int loc, 
    		int lineSpacing, float scale, int columnCount) {
		// book must not be null. The layer takes the web view's scroll offsets at this moment, so
		// a layer made before a scroll keeps the old offsets until it is recreated.
		penLayer = new SelectionPenLayer(context, width, height, color, book.epubFormat, scale, book.pageDirection, loc,
						lineSpacing, columnCount, webView.getScrollX(), webView.getScrollY());
		// The layout is computed immediately, so penLayer is ready to use when this method
		// returns.
		penLayer.computeLayout();
    }
}
