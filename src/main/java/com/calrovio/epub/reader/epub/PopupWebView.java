/*
 * A WebView subclass that loads reflowed book pages and injects styling and scripts through native
 * methods from a library loaded when the class initializes. Each layout pass recomputes the page
 * size: the view size is divided by the scale, snapped at some scales, then multiplied back.
 * loadDataReflow applies the font size, gathers the port, orientation, vertical flag and an
 * optional file body, then hands them to native code. applyScripts injects CSS, the menu style and
 * common JavaScript, then MathJax and table-popup scripts when their arguments call for them. Long
 * clicks are consumed.
 */
package com.calrovio.epub.reader.epub;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

import com.calrovio.epub.lib.types.ResourceLoader;
import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.config.ReaderFlags;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

public class PopupWebView extends WebView implements View.OnLongClickListener {
	/**
	 * Points at this view and is set by every constructor; applyScripts passes it as the target of
	 * each native injection call.
	 */
	PopupWebView webView = null;

	Context context = null;
	public int pageWidth = 0;
	public int pageHeight = 0;
	public int scaledWidth = 0;
	public int scaledHeight = 0;
	public int lastScaledWidth = 0;
	public int lastScaledHeight = 0;

	public final int msgFirst = 1000;
	public final int msgSecond = 1001;
	public final int msgThird = 1002;

	public final Handler handler = new PopupWebViewHandler(this);
	
	static {
		// Runs once at class initialization, so the native library must load before any jni method
		// can be called.
		System.loadLibrary("gitdenepub");
	}

	// native method
	private native int jniGetCommonJavaScript(Object obj);
	private native int jniGetCommonMathJaxJavaScript(Object obj);
	private native int jniGetCommonCssScript(Object obj);
	private native int jniAddTablePopupJS(Object obj);
	private native int jniCalrovioOptionMenuStyle(Object obj, int arg1, int arg2, int arg3, String arg4, int arg5, int arg6);

	private native byte[] jniLoadDataReflow(String file, String mimetype,
			String encoding, int screenType, String fontName,
			String fontRealPathFull, String fontRealPath, int fontIndex,
			int isBold, int isItalic,
			int flowDirection, int fixLayout, int serverPort, String text, boolean vertical, String value);

	native String jniLoadCssReflow(int pageWidth, int pageHeight, int startY,
			int fontIndex, int fixLayout, int isBold, int isItalic, double fontZoom, int screenType, int isLtr, int bookBackground, int flowDirection, int serverPort,
			boolean vertical, String tempPath, String fontRealPathFull, String fontRealPath, String fontName, String bookRefId, String text);

	final native int jniAdjustTableWidthHeight(Object obj, int tableId, int orgWidth, int orgHeight);
	native String jniGetTableHtml(String tempPath, String bookRefId, int tableId, int orgHeight);

	public void get_html_and_webview_size()
	{
		float scale = getScale();

		pageWidth = getWidth();
		pageHeight = getHeight();

		pageWidth = (int) (pageWidth / scale);
		pageHeight = (int) (pageHeight / scale);

		// Snap the logical size to a multiple that divides evenly at these scales
		if (scale == 1.5) {
			pageWidth = pageWidth - pageWidth%2;
			pageHeight = pageHeight - pageHeight%2;
		} else if (scale == 0.75) {
			pageWidth = pageWidth - pageWidth % 4;
			pageHeight = pageHeight - pageHeight % 4;
		}

		// Worked example at scale 0.75: a width of 601 gives 801 logical, which snaps to 800, so
		// the scaled width is 600.
		scaledWidth = (int) (pageWidth * scale);
		scaledHeight = (int) (pageHeight * scale);

		lastScaledWidth = scaledWidth;
		lastScaledHeight = scaledHeight;
	}

	public void setIFrameList(String list) {
	}

	public byte[] loadDataReflow(BookInfo info, String file, String mimetype, String encoding,
								 int screenType, String fontName,
								 String fontRealPathFull, String fontRealPath,
								 int fontIndex) {

		// Font settings go onto the WebSettings before the native load builds the page.
		setDefaultFontSize(info.fontSize);
		int port = PreferenceStore.getPageConfig(context);
		int orgignalScreenType = DeviceUtils.getOrientationBySize(context);

		// Vertical layout needs both the vertical-Japanese config flag and a book language of
		// exactly "ja".
		boolean vertical = AppConfig.verticalJapanese && info.language.equals("ja");
		String sBody = "";
		// With the default resource loader the body stays empty; otherwise the file text is read
		// and passed as the last argument.
		if (AppConfig2.resourceLoader != ResourceLoader.DEFAULT)
			sBody = FileUtil.readInternalText(file);
		// Bold and italic are passed as 0 and the text argument as an empty string.
		return jniLoadDataReflow(file, mimetype, encoding, screenType, fontName,
				fontRealPathFull, fontRealPath, fontIndex, 0, 0, port, orgignalScreenType, ReaderFlags.serverPort, "", vertical, sBody);
	}

	public void changeLanguage(String e) {

	}

	public void changeDirection(int enable) {
	}

	public void setDefaultFontSize(int size) {
		ReaderUtil.applyFontSettings(getSettings(), size, context);
	}
	
	public PopupWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		webView = this;

		setupLongClick();
	}

	private void setupLongClick() {

		webView.setOnLongClickListener(this);
	}

	@Override
	public boolean onLongClick(View v) {
		// Returning true marks the long click as consumed, so the view does no further long-press
		// handling.
		return true;
	}

	public PopupWebView(Context context) {
		super(context);
		this.context = context;
		webView = this;

		setupLongClick();
	}
	
	/**
	 * The context field stays null with this constructor, and loadDataReflow and applyScripts pass
	 * that field on.
	 */
	public PopupWebView() {
		super(null);
		webView = this;

		setupLongClick();
	}
	
	final native int jniIntentUrl	(Object obj, String url);

	/**
	 * Injection order is CSS, menu style, then common JavaScript. MathJax is added only when
	 * flowDirection is 1, and table popups only when tableType is 1 or 2.
	 */
	final void applyScripts(int flowDirection, int tableType) {
		// 1. common css and option menu style
		jniGetCommonCssScript(webView);
		int bookBackground = PreferenceStore.getBookBackground(context);
		jniCalrovioOptionMenuStyle(webView, 1, 9, 9, "", 9, bookBackground);

		// 2. common javascript
		jniGetCommonJavaScript(webView);

		// 3. mathjax
		if(flowDirection == 1) {
			jniGetCommonMathJaxJavaScript(webView);
		}

		// 4. table-popup
		if (tableType == 1 || tableType == 2) {
			jniAddTablePopupJS(webView);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Runs after super.onLayout so getWidth and getHeight already hold the new bounds when the
		// sizes are recomputed.
		get_html_and_webview_size();
	}

}
