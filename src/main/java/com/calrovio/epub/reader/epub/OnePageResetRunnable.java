/*
 * Returns the single-page view to its normal state after page turning. It shows the web view,
 * clears the preload image, hides the view pager and curl view, shows the zoom view and stops page
 * mode.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;

class OnePageResetRunnable implements Runnable {
	final FixedLayoutBookOnePage page;

	OnePageResetRunnable(FixedLayoutBookOnePage page) {
		this.page = page;
	}

	public void run() {
		this.page.leftWebView.showWebView();
		this.page.leftPreloadImage.setImageBitmap(null);
		// 0 is View.VISIBLE, so each view is changed only when it is not already in the target
		// state.
		if (this.page.viewPager.getVisibility() == 0)
			this.page.viewPager.setVisibility(View.INVISIBLE);
		if (this.page.curlView.getVisibility() == 0)
			this.page.curlView.setVisibility(View.INVISIBLE);
		if (this.page.zoomView.getVisibility() != 0)
			this.page.zoomView.setVisibility(View.VISIBLE);
		this.page.stopPageMode();
	}
}
