/*
 * Picks a background set for the three sort buttons once the file list is about to draw. The first
 * pre-draw callback compares half the screen width with a threshold taken from a large button
 * drawable. It then applies either the large or the mid left/center/right selectors. Finally it
 * unregisters itself from fileListLayout's observer, so the check runs only once.
 */
package com.calrovio.epub.reader.file;

import android.content.res.Resources;
import android.view.ViewTreeObserver;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.util.DeviceUtils;

class ButtonBarLayoutListener implements ViewTreeObserver.OnPreDrawListener
{
	final ExternalFontFileListActivity activity;
	
	ButtonBarLayoutListener (final ExternalFontFileListActivity _act)
	{
		activity = _act;
	}
	
	public boolean onPreDraw ()
	{
		final Resources res = activity.getResources ();
		final int screenWidth = DeviceUtils.getScreenSize (activity.context).x;

		final int width = screenWidth / 2;
		// Example: a 720 px screen gives width 360, and an intrinsic width of 150 gives minWidth
		// 330 (the cast truncates), so the large set is used.
		final int minWidth = (int)(res.getDrawable (R.drawable.bar_btn_large_center_normal).getIntrinsicWidth () * 2.2);

		if (width > minWidth)
		{
			activity.sortByNameButton.setBackgroundDrawable (res.getDrawable (R.drawable.bar_btn_large_left_selector));
			activity.sortByDateButton.setBackgroundDrawable (res.getDrawable (R.drawable.bar_btn_large_center_selector));
			activity.sortBySizeButton.setBackgroundDrawable (res.getDrawable (R.drawable.bar_btn_large_right_selector));
		}
		else
		{
			activity.sortByNameButton.setBackgroundDrawable (res.getDrawable (R.drawable.bar_btn_mid_left_selector));
			activity.sortByDateButton.setBackgroundDrawable (res.getDrawable (R.drawable.bar_btn_mid_center_selector));
			activity.sortBySizeButton.setBackgroundDrawable (res.getDrawable (R.drawable.bar_btn_mid_right_selector));
		}
		
		activity.fileListLayout.getViewTreeObserver ().removeOnPreDrawListener (this);
		
		// Returning true lets the current draw pass go ahead.
		return true;
	}
}
