package com.calrovio.epub.opds.view;

import android.content.res.Configuration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.calrovio.epub.reader.util.DeviceUtils;

/**
 * The predraw listener to adjust the layout of the OPDS viewer activity.
 */
class LayoutWidthListener implements ViewTreeObserver.OnPreDrawListener {

	/** The viewer. */
    final OpdsCatalogViewer viewer;

    /**
     * Constructs this object with the viewer.
     *
     * @param viewer The viewer.
     */
    LayoutWidthListener(final OpdsCatalogViewer viewer) {
        this.viewer = viewer;
    }

	@Override
	public boolean onPreDraw() {
		viewer.updateTitle();
		// The search box spans half the screen width in landscape and two thirds otherwise. For
		// 1080 px that is 540 or 720; the cast truncates fractions.
		final int halfWidth = DeviceUtils.getScreenSize(viewer.context).x / 2;
		final int twoThirdsWidth = (int) (DeviceUtils.getScreenSize(viewer.context).x * 0.6666666666666666);
		final ViewGroup.LayoutParams lps = viewer.searchBoxLayout.getLayoutParams();
		if (viewer.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			lps.width = halfWidth;
		} else {
			lps.width = twoThirdsWidth;
		}
		viewer.searchBoxLayout.setLayoutParams(lps);
		viewer.refreshContent();
		// Removes itself so the adjustment runs once. Returning true lets this frame draw.
		viewer.viewerLayout.getViewTreeObserver().removeOnPreDrawListener(this);
		return true;
	}
}
