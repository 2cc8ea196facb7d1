/*
 * Runs once before a draw to choose the sort button backgrounds and the search box width from the
 * screen width. All three sort buttons share one size decision, so they always switch together
 * between the large and mid selector sets. The search box width depends only on orientation.
 */
package com.calrovio.epub.reader.epub;

import android.content.res.Resources;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.util.DeviceUtils;

/**
 * ViewTreeObserver.OnPreDrawListener that adjusts the layout parameters
 * of sort buttons and search box after the contents layout is measured.
 * It adapts button backgrounds (large vs mid) and search box width
 * based on screen width and orientation.
 */
class ButtonLayoutListener implements ViewTreeObserver.OnPreDrawListener {

    /**
     * The owning list. Its context, resources, three sort buttons, search box layout and contents
     * layout are all read or changed here.
     */
    final BookCollectionList list;

    ButtonLayoutListener(BookCollectionList list) {
        this.list = list;
    }

    @Override
    public boolean onPreDraw() {
        Resources resources = list.getResources();
        int halfWidth = DeviceUtils.getScreenSize(list.context).x / 2;
        // Two thirds of the screen width, truncated to an int. The search box uses it outside
        // landscape.
        int searchMaxWidth = (int) (DeviceUtils.getScreenSize(list.context).x * 0.6666666666666666);
        // Large backgrounds need half the screen to exceed 2.2 times the large center drawable's
        // intrinsic width. Example: a 200 px drawable sets the bar at 440, so a 1080 px screen
        // (half 540) gets the large set.
        if (halfWidth > resources.getDrawable(R.drawable.bar_btn_large_center_normal)
                .getIntrinsicWidth() * 2.2d) {
            list.sortCustomButton.setBackgroundDrawable(
                    resources.getDrawable(R.drawable.bar_btn_large_left_selector));
            list.sortNameButton.setBackgroundDrawable(
                    resources.getDrawable(R.drawable.bar_btn_large_center_selector));
            list.sortDateButton.setBackgroundDrawable(
                    resources.getDrawable(R.drawable.bar_btn_large_right_selector));
        } else {
            list.sortCustomButton.setBackgroundDrawable(
                    resources.getDrawable(R.drawable.bar_btn_mid_left_selector));
            list.sortNameButton.setBackgroundDrawable(
                    resources.getDrawable(R.drawable.bar_btn_mid_center_selector));
            list.sortDateButton.setBackgroundDrawable(
                    resources.getDrawable(R.drawable.bar_btn_mid_right_selector));
        }
        ViewGroup.LayoutParams layoutParams = list.searchBoxLayout.getLayoutParams();
        // Orientation 2 is Configuration.ORIENTATION_LANDSCAPE, where the box takes half the
        // screen width.
        if (list.getResources().getConfiguration().orientation == 2) {
            layoutParams.width = halfWidth;
        } else {
            layoutParams.width = searchMaxWidth;
        }
        list.searchBoxLayout.setLayoutParams(layoutParams);
        
        // Removing itself makes the adjustment one-shot per registration, and returning true lets
        // the current draw pass go ahead.
        list.contentsLayout.getViewTreeObserver().removeOnPreDrawListener(this);
        return true;
    }
}
