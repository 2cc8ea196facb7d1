/*
 * Base WebView for reflowed book pages. It sets up WebSettings, works out page and column sizes
 * from the view's pixel size and scale, and wraps native calls that inject common, blank-page and
 * MathJax scripts into the view. On the first layout pass it computes sizes and resizes itself to
 * the rounded size; later passes lay out normally and then recompute the sizes. Subclasses such as
 * SearchWebView share the size fields, language, direction and iframe list, and cleanUp removes
 * the JavaScript bridge name that SearchWebView registers.
 */
package com.calrovio.epub.reader.epub;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.widget.RelativeLayout;

import com.calrovio.epub.reader.compat.SdkVersion;
import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.font.FontManager;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.io.File;
import java.util.ArrayList;

public abstract class ReflowWebViewBase extends BookWebView {
	/**
	 * Stays false until the first onLayout, and that first pass skips the superclass layout and
	 * only sizes the view.
	 */
	public boolean fullscreenReady = false;
	protected ReflowController webViewDelegate = null;

	/**
	 * Always this instance, set in the constructor; the methods below call through it.
	 */
	protected ReflowWebViewBase webView = null;

	// Font Setting Support
	protected FontManager fontManager = null;

	// screen size
	int viewWidth = 0;
	/**
	 * Holds the scaled, rounded-down page size rather than the raw view size; see
	 * get_html_and_webview_size.
	 */
	int viewHeight = 0;

	// page size
	public int htmlUnitWidth = 0;
	/**
	 * Page size in HTML units, meaning view pixels divided by the scale.
	 */
	public int htmlUnitHeight = 0;
	/**
	 * Half of htmlUnitWidth on a tablet in landscape, otherwise all of it.
	 */
	public int columnWidth = 0;

	// page extension size
	protected int scaledWidth = 0;
	protected int scaledHeight = 0;

	/**
	 * Keeps the default of 5 until the first layout replaces it with htmlUnitWidth / 70.
	 */
	protected int charUnit = 5;
	protected boolean reflowFlag = false;

	protected String language = "";
	protected int direction = 0;

	/**
	 * Collects entries from setIFrameList; nothing in this class clears it.
	 */
	protected ArrayList<String> iFrameList = new ArrayList<String>();

	static {
		System.loadLibrary("gitdenepub");
	}

	public ReflowWebViewBase(Context context) {
		this(context, null);
	}

	public ReflowWebViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);

		webView = this;

		// Font Setting Support
		fontManager = new FontManager(context);
	}

	// JNI functions
	private native int jniCheckMathMLClass(Object jobject);

	private native int jniGetCommonBlankPageJavaScript(Object jobject);

	private native int jniGetCommonJavaScript(Object jobject);

	private native int jniGetCommonMathJaxJavaScript(Object jobject);

	private native int jniReplaceMathMLClass(Object jobject, String html);

	/**
	 * Each wrapper here passes this view to its native function and ignores the int that function
	 * returns.
	 */
	protected void loadMathJaxScript() {
		jniGetCommonMathJaxJavaScript(webView);
	}

	protected void checkMathMLClass() {
		jniCheckMathMLClass(webView);
	}

	protected void loadBlankPageScript() {
		jniGetCommonBlankPageJavaScript(webView);
	}

	/**
	 * Stops loading, drops both clients, turns JavaScript off and removes the bridge before
	 * clearing the cache, so no page script can call back into Java once this returns.
	 */
	public void cleanUp() {
		webView.stopLoading();
		webView.setWebChromeClient(null);
		webView.setWebViewClient(null);
		webView.getSettings().setJavaScriptEnabled(false);
		webView.removeJavascriptInterface("CALROVIO_Android");
		webView.clearCache(true);
		webView.freeMemory();
	}

	/**
	 * Unlike cleanUp, this leaves the clients, JavaScript and the bridge in place.
	 */
	void releaseMemory() {
		webView.clearAnimation();
		webView.clearDisappearingChildren();
		webView.destroyDrawingCache();
		webView.freeMemory();
		System.gc();
	}

	/**
	 * Clears any previous state, then sets no HTTP cache, DOM storage on, no wide viewport or
	 * overview mode, and zoom controls off, with JavaScript switched on last.
	 */
	@Override
	void initView() {
		this.clearAnimation();
		this.clearCache(true);
		this.clearDisappearingChildren();
		this.clearFormData();
		this.clearHistory();
		this.clearMatches();
		this.clearSslPreferences();

		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		settings.setPluginState(WebSettings.PluginState.ON_DEMAND);

		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setDomStorageEnabled(true);
		settings.setLoadWithOverviewMode(false);
		settings.setUseWideViewPort(false);

		// Allow media to play without a user gesture
		// JellyBean
		if (Build.VERSION.SDK_INT >= SdkVersion.JELLY_BEAN_MR1.apiLevel)
			try {
				// Called by reflection with any exception swallowed, so if the method is missing
				// the platform default stays.
				WebSettings.class
						.getMethod("setMediaPlaybackRequiresUserGesture",
								boolean.class).invoke(settings, false);
			} catch (Exception _ex) {
			}
		// Lollipop
		if (Build.VERSION.SDK_INT >= SdkVersion.LOLLIPOP.apiLevel)
			try {
				// Uses the same reflective pattern to allow mixed HTTP and HTTPS content.
				WebSettings.class.getMethod("setMixedContentMode", int.class)
						.invoke(settings,
								WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
			} catch (Exception _ex) {
			}

		settings.setBuiltInZoomControls(false);
		settings.setDisplayZoomControls(false);
		settings.setGeolocationEnabled(AppConfig.geolocationEnabled);
		settings.setJavaScriptEnabled(true);
	}

	protected void loadCommonScript(Context context) {
		jniGetCommonJavaScript(webView);
	}

	public void changeDirection(int intDirection) {
		this.direction = intDirection;
	}

	public void changeLanguage(String strLanguage) {
		this.language = strLanguage;
	}

	public int getWebViewHeight() {
		return viewHeight;
	}

	public int getWebViewHtmlUnitHeight() {
		return htmlUnitHeight;
	}

	public int getWebViewHtmlUnitWidth() {
		return htmlUnitWidth;
	}

	public int getWebViewWidth() {
		return viewWidth;
	}

	/**
	 * Reads the real width and height into locals that shadow the fields, divides by the scale and
	 * rounds up. At scale 1.5 it then rounds down to an even number, and at 0.75 to a multiple of
	 * 4, so multiplying back gives whole pixels. Example: width 1081 at 1.5 gives
	 * ceil(720.67)=721, then 720, and 1080 is stored in viewWidth; width 481 at 0.75 gives 642,
	 * then 640, then 480.
	 */
	public void get_html_and_webview_size() {
		float scale = getScale();
		int viewWidth = webView.getWidth();
		int viewHeight = webView.getHeight();
		htmlUnitWidth = (int) Math.ceil((double) viewWidth / scale);
		htmlUnitHeight = (int) Math.ceil((double) viewHeight / scale);

		if (scale == 1.5) {
			htmlUnitWidth -= htmlUnitWidth % 2;
			htmlUnitHeight -= htmlUnitHeight % 2;
		} else if (scale == 0.75) {
			htmlUnitWidth -= htmlUnitWidth % 4;
			htmlUnitHeight -= htmlUnitHeight % 4;
		}

		// Landscape tablets get two columns per page.
		if (ReaderUtil.isTabletLandscape(context))
			columnWidth = htmlUnitWidth / 2;
		else
			columnWidth = htmlUnitWidth;

		scaledWidth = (int) (htmlUnitWidth * scale);
		scaledHeight = (int) (htmlUnitHeight * scale);

		this.viewWidth = scaledWidth;
		this.viewHeight = scaledHeight;
	}

	protected void replaceMathMLClass(String url) {
		jniReplaceMathMLClass(webView, url);
	}

	/**
	 * For "a/b.xhtml" this returns "a/mm_b.xhtml"; see getMathMLFilePathOrPrefix for bare file
	 * names.
	 */
	protected String getMathMLFilePath(String mathMLFileUrl) {
		File file = new File(mathMLFileUrl);
		String prefix = "mm_";
		return file.getParent() + "/" + prefix + file.getName();
	}

	/**
	 * Works like getMathMLFilePath, but a bare name such as "b.xhtml" has no parent and yields
	 * just "mm_b.xhtml".
	 */
	protected String getMathMLFilePathOrPrefix(String filePath) {
		File file = new File(filePath);
		String prefix = "mm_";
		return (file.getParent() == null) ? (prefix + file.getName()) : file.getParent()
				+ "/" + prefix + file.getName();
	}

	/**
	 * The first call skips the superclass layout, marks the view ready, sizes it and sets charUnit
	 * (720 units wide gives 10). The new layout params request another layout, and that pass takes
	 * the ready branch and lays out normally.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		if (fullscreenReady) {
			super.onLayout(changed, left, top, right, bottom);

			get_html_and_webview_size();
		} else {
			fullscreenReady = true;
			get_html_and_webview_size();
			charUnit = htmlUnitWidth / 70;
			// Size 계산이 끝났으므로 다시 layout을 잡는다.
			webView.setLayoutParams(new RelativeLayout.LayoutParams(viewWidth,
					viewHeight));

		}
	}

	public void setDefaultFontSize(int fontSize) {
		ReaderUtil.applyFontSettings(settings, fontSize, context);
	}

	/**
	 * Splits on a five-semicolon separator and appends each piece. An empty string still adds one
	 * empty entry, and repeated calls keep the earlier entries.
	 */
	public void setIFrameList(String _iframelist) {
		String[] mathJSList = _iframelist.split(";;;;;");
		for (int idx = 0; idx < mathJSList.length; idx++) {

			iFrameList.add(mathJSList[idx]);
		}
	}

	/**
	 * The controller is only stored here; nothing in this class calls it.
	 */
	public void setWebViewDelegate(ReflowController controller) {
		webViewDelegate = controller;
	}

}
