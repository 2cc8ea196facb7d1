/*
 * Sets up a WebView once and gives subclasses view helpers, MathML file naming and native
 * script-injection calls. Both constructors store the context, point webView at this instance,
 * fetch its settings and then configure them, so subclass constructors start with a configured
 * view. viewState is set to loading by showMessage, and the subclass sets it back to OK after a
 * successful page load.
 */
package com.calrovio.epub.reader.epub;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.calrovio.epub.reader.compat.SdkVersion;
import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.custom.ProgressDialog2;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Base WebView for fixed layout pages
 */
public abstract class FixedWebViewBase extends WebView {
	
	// Progress dialog
	protected ProgressDialog2 loadingDialog = null;
	
	public boolean displayFlag = false;
	
	/** Needs to be used by another method */
	protected FixedWebViewBase webView = null;
	
	/** Needs to be used by another method */
	protected WebSettings settings = null;
	
	// Context
	protected Context context;
	
	// View states 
	public static final int VIEW_STATE_OK = 1;
	public static final int VIEW_STATE_LOADING = 2;
	/**
	 * Starts as OK; showMessage sets it to LOADING.
	 */
	protected int viewState = VIEW_STATE_OK;

	public boolean hasSvg = false;
	
	static {
		System.loadLibrary("gitdenepub");
	}

	public FixedWebViewBase(Context context) {
		super(context);
		
		this.context = context;
		
		webView = this;
		// Settings are fetched before configureWebView, which writes to them.
		settings = webView.getSettings();
		configureWebView();
	}

	public FixedWebViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
		
		webView = this;
		settings = webView.getSettings();
		configureWebView();
	}

	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
		// Over-scrolling is ignored
	}

	/**
	 * Configure WebView
	 */
	private void configureWebView() {
		// configure scrollbar
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.clearAnimation();
		
		// Passing true also removes cached disk files, so every new view starts with an empty
		// cache.
		webView.clearCache(true);
		
		// configure WebSettings 		
		settings.setLoadWithOverviewMode(false);

		// Called through reflection; if the method is missing or the call fails, the exception is
		// ignored and the default stays.
		if (Build.VERSION.SDK_INT >= SdkVersion.JELLY_BEAN_MR1.apiLevel) {
			try {
				Method mGetMethod = WebSettings.class.getMethod(
						"setMediaPlaybackRequiresUserGesture", boolean.class);
				mGetMethod.invoke(settings, false);
			} catch (Exception ex) {
				// Ignore
			}
		}
		
		if (Build.VERSION.SDK_INT >= SdkVersion.KITKAT.apiLevel) {
			// The wide viewport is enabled only from KitKat on.
			settings.setUseWideViewPort(true);
		} else {
			settings.setUseWideViewPort(false);
		}

		if (Build.VERSION.SDK_INT >= SdkVersion.LOLLIPOP.apiLevel) {
			try {
				Method mGetMethod = WebSettings.class.getMethod(
						"setMixedContentMode", int.class);  
				mGetMethod.invoke(settings, 0);
			} catch (Exception ex) {
				// Ignore
			}
		}
		
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
		settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		// JavaScript must be enabled for the subclass bridge and the injected scripts to run.
		settings.setJavaScriptEnabled(true);
		settings.setGeolocationEnabled(AppConfig.geolocationEnabled);
	}
	
	/**
	 * Hides the custom view if one is showing
	 * @return true when a custom view was hidden
	 */
	abstract boolean hideCustomView2();

	public void showMessage(String msg) {
		viewState = VIEW_STATE_LOADING;
		
		// Loads only the fixed heading and the message and marks the view as loading.
		String data = "Vellora epub reader.<br>" + msg;
		webView.loadData(data, "text/html", "utf-8");
	}

	/**
	 * Example: "/b/OEBPS/p1.xhtml" becomes "/b/OEBPS/mm_p1.xhtml"; loadPage checks whether this
	 * file exists.
	 */
	protected String getMathMlPath(String path) {
		File file = new File(path);
		return file.getParent() + "/" + "mm_" + file.getName();
	}
	
	protected String getMathMlPathOrName(String path) {		
		File file = new File(path);
		// A bare name with no folder gets only the prefix: "p1.xhtml" becomes "mm_p1.xhtml".
		return file.getParent() == null ?
				"mm_" + file.getName() : file.getParent() + "/" + "mm_" + file.getName();
	}
	
	public void dismissDialog() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
			// Clearing the reference means a later call does nothing until a new dialog is
			// assigned.
			loadingDialog = null;
		}
	}
	
	public void showWebView() {
		// Visibility is changed only when it differs from the current value.
		if (webView.getVisibility() != View.VISIBLE) {
			webView.setVisibility(View.VISIBLE);
		}
	}
	
	protected void replaceMathMlClass(String pageLink) {
		jniReplaceMathMLClass(webView, pageLink);
	}
	
	public void hideWebView() {
		if (webView.getVisibility() != View.INVISIBLE) {
			webView.setVisibility(View.INVISIBLE);
		}
	}
	
	protected void injectMathJax() {
		jniGetCommonMathJaxJavaScript(webView);
	}

	/**
	 * Inject the common fixed layout JavaScript
	 * @param context
	 */
	protected void injectCommonScript(Context context) {
		jniGgtFixedCommonJavaScript(webView);
	}
	
	protected void checkMathMlClass() {
		jniCheckMathMLClass(webView);
	}
	
	private native int jniGgtFixedCommonJavaScript(Object webView);
	private native int jniReplaceMathMLClass(Object webView, String filePath);
	private native int jniCheckMathMLClass(Object webView);
	private native int jniGetCommonMathJaxJavaScript(Object webView);
	
	public void resizeWebview(int x, int y){
		// Sets a new LinearLayout size of x by y pixels on the view.
		webView.setLayoutParams(new LinearLayout.LayoutParams(x, y));
	}
	
}
