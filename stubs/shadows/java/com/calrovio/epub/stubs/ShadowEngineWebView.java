package com.calrovio.epub.stubs;

import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for three answers of the web engine that Robolectric's WebView leaves out: its zoom scale
 * (Robolectric answers 0; at the page's default zoom the engine shows one CSS pixel as one
 * density-independent pixel, so its scale is the display density) and its frame (the engine hands
 * the frame the parent lays out back to the view; Robolectric keeps the view at 0 x 0); and its
 * content height (the laid-out page's height in CSS pixels, 0 until a test sets it for the page
 * it plays, as the script's total height).
 */
@Implements(WebView.class)
public class ShadowEngineWebView extends ShadowWebView {

	private int contentHeight;

	/** The height the engine gives the page it has laid out, in CSS pixels. */
	public void setContentHeight(int contentHeight) {
		this.contentHeight = contentHeight;
	}

	@Implementation
	protected int getContentHeight() {
		return contentHeight;
	}

	@Implementation
	protected float getScale() {
		// Always the display density, even after the page is zoomed, unlike Android's WebView,
		// whose scale follows the user's zoom.
		return ((WebView) realView).getResources().getDisplayMetrics().density;
	}

	@Implementation
	protected boolean setFrame(int left, int top, int right, int bottom) {
		return Shadow.directlyOn(realView, View.class, "setFrame", ClassParameter.from(int.class, left),
				ClassParameter.from(int.class, top), ClassParameter.from(int.class, right), ClassParameter.from(int.class, bottom));
	}
}
