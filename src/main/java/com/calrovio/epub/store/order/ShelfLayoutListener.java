/*
 * Sizes the shelf's action bar from the screen width before drawing: it picks large or mid button
 * backgrounds, gives the middle margin what is left and sets the search box width. It repeats on
 * every pre-draw until ensureLayout returns zero or less, then rebuilds thumbnail rows, refreshes
 * the adapters and unregisters itself.
 */
package com.calrovio.epub.store.order;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.util.DeviceUtils;

class ShelfLayoutListener implements ViewTreeObserver.OnPreDrawListener{

	final BookShelfMain shelf;

	ShelfLayoutListener(BookShelfMain ss) {
		shelf = ss;
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onPreDraw() {
		Resources res = shelf.getResources();
		int screen_width = DeviceUtils.getScreenSize(shelf.context).x;
		int btn_width_temp = (int)(screen_width / 2);
		
		int btn_text_width = (int)(screen_width * 0.6666666666666666);
		Drawable btnCenter = res.getDrawable(R.drawable.bar_btn_large_center_normal);
		int btnCenterWidth = btnCenter.getIntrinsicWidth();
		// Large pieces are used only when half the screen exceeds 2.2 large centre widths: 1080 px
		// gives 540, so a 200 px piece (limit 440) is large while a 250 px piece (limit 550) falls
		// to mid.
		if (btn_width_temp > (2.2 * btnCenterWidth)) {
			shelf.buyListBtn.setBackgroundDrawable(res.getDrawable(R.drawable.bar_btn_large_left_selector));
			shelf.localListBtn.setBackgroundDrawable(res.getDrawable(R.drawable.bar_btn_large_right_selector));
			
			shelf.sortRecentBtn.setBackgroundDrawable(res.getDrawable(R.drawable.bar_btn_large_left_selector));
			shelf.sortTitleBtn.setBackgroundDrawable(res.getDrawable(R.drawable.bar_btn_large_center_selector));
			shelf.sortAuthorBtn.setBackgroundDrawable(res.getDrawable(R.drawable.bar_btn_large_right_selector));
		} else {
			// Switch to the mid centre width so the margin sum below matches the piece shown.
			btnCenter = res.getDrawable(R.drawable.bar_btn_mid_center_normal);
			btnCenterWidth = btnCenter.getIntrinsicWidth();
			shelf.buyListBtn.setBackgroundDrawable(res.getDrawable(R.drawable.bar_btn_mid_left_selector));
			shelf.localListBtn.setBackgroundDrawable(res.getDrawable(R.drawable.bar_btn_mid_right_selector));
			
			
			shelf.sortRecentBtn.setBackgroundDrawable(res.getDrawable(R.drawable.bar_btn_mid_left_selector));
			shelf.sortTitleBtn.setBackgroundDrawable(res.getDrawable(R.drawable.bar_btn_mid_center_selector));
			shelf.sortAuthorBtn.setBackgroundDrawable(res.getDrawable(R.drawable.bar_btn_mid_right_selector));
		}
		Drawable storeIcon = res.getDrawable(R.drawable.icon_store);
		int storeIconWidth = storeIcon.getIntrinsicWidth();
		
		int rightMarginWIdth = shelf.actionBarRightMargin.getLayoutParams().width;
		ViewGroup.LayoutParams midLL = shelf.actionBarMidMargin.getLayoutParams();
		// Half the screen minus the centre piece, two store icons and the right margin, e.g. 540 -
		// 200 - 2 * 48 - 20 = 224 px.
		midLL.width = (int) (screen_width / 2) - btnCenterWidth - (storeIconWidth * 2) - rightMarginWIdth ;
		shelf.actionBarMidMargin.setLayoutParams(midLL);
		
		ViewGroup.LayoutParams searchParam =  shelf.searchBoxLayout.getLayoutParams();
        // Landscape takes half the width; portrait takes two thirds, e.g. 720 px gives 480.
        if (shelf.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	searchParam.width = (int)(screen_width / 2);
        }else {
        	searchParam.width = btn_text_width;
        }
        shelf.searchBoxLayout.setLayoutParams(searchParam);

		if(shelf.ensureLayout()<=0){
			shelf.thumbAdapter.rebuildRows();
			shelf.refreshAdapters(1);
			shelf.drawerLayout.getViewTreeObserver().removeOnPreDrawListener(this);
		}
		return true;
	} // onPreDraw

}
