/*
 * Picks large or medium backgrounds for the three sort buttons just before the first draw, then
 * unregisters itself so the choice is made once.
 */
package com.calrovio.epub.reader.file;

import android.content.res.Resources;
import android.graphics.Point;
import android.view.ViewTreeObserver;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.util.DeviceUtils;

class ToolbarBackgroundUpdater implements ViewTreeObserver.OnPreDrawListener {

	final ExternalBookFileListActivity activity;
	
	ToolbarBackgroundUpdater(ExternalBookFileListActivity activity){
		this.activity = activity;
	}

	@Override
	public boolean onPreDraw() {
		Resources res = activity.getResources();
		Point deviceSize = DeviceUtils.getScreenSize(activity.context);
		// Half the screen width is compared with 2.2 button widths. Example: a 1080 px screen
		// gives 540. A 240 px button gives 528, so large backgrounds are used, while a 250 px
		// button gives 550, so medium ones are used.
		int deviceWidth = deviceSize.x / 2;
		int buttonWidth = res.getDrawable(R.drawable.bar_btn_large_center_normal).getIntrinsicWidth();

		if(deviceWidth > buttonWidth * 2.2){
			activity.sortByNameButton.setBackgroundDrawable(res.getDrawable(R.drawable.bar_btn_large_left_selector));
			activity.sortByDateButton.setBackgroundDrawable(res.getDrawable(R.drawable.bar_btn_large_center_selector));
			activity.sortBySizeButton.setBackgroundDrawable(res.getDrawable(R.drawable.bar_btn_large_right_selector));
		}
		else{
			activity.sortByNameButton.setBackgroundDrawable(res.getDrawable(R.drawable.bar_btn_mid_left_selector));
			activity.sortByDateButton.setBackgroundDrawable(res.getDrawable(R.drawable.bar_btn_mid_center_selector));
			activity.sortBySizeButton.setBackgroundDrawable(res.getDrawable(R.drawable.bar_btn_mid_right_selector));
		}

		activity.fileListLayout.getViewTreeObserver().removeOnPreDrawListener(this);

		// Returning true lets the pending draw go ahead.
		return true;
	}

}
