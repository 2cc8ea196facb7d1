/*
 * One-time pre-draw setup for the book shelf screen. It sets the action-bar title, chooses large
 * or medium sort-button backgrounds from the screen width, and sizes the search box by
 * orientation. It then lays out the thumbnail grid and refreshes the list.
 */
package com.calrovio.epub.reader.epub;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.util.DeviceUtils;

class ShelfLayoutListener implements android.view.ViewTreeObserver.OnPreDrawListener {

    final BookCollectionShelfList shelf;

    ShelfLayoutListener(BookCollectionShelfList shelflist) {
        shelf = shelflist;
    }

    @Override
    public boolean onPreDraw() {
        String bookshelfName = shelf.getResources().getString(
                R.string.label_local_list);
        // The title is the local-list label, then " : ", then the shelf's name; it is also kept in
        // defaultTitle for later use.
        shelf.defaultTitle = (new StringBuilder(String
                .valueOf(bookshelfName))).append(" : ").append(shelf.shelf.name)
                .toString();
        shelf.actionBar.setTitle(shelf.defaultTitle);
        Resources resources = shelf.getResources();
        int x = DeviceUtils.getScreenSize(shelf.context).x / 2;
        // x is half the screen width and x23 is two thirds of it; 1080 px gives 540 and 720.
        int x23 = (int) (DeviceUtils.getScreenSize(shelf.context).x
                * 0.6666666666666666);
        double d = x;
        Drawable drawable = resources
                .getDrawable(R.drawable.bar_btn_large_center_normal);
        // Use the large buttons only when half the screen has room for them
        if (d > 2.2000000000000002D * (double) drawable.getIntrinsicWidth()) {
            shelf.sortRecentButton
                    .setBackgroundDrawable(resources
                            .getDrawable(R.drawable.bar_btn_large_left_selector));
            shelf.sortTitleButton
                    .setBackgroundDrawable(resources
                            .getDrawable(R.drawable.bar_btn_large_center_selector));
            shelf.sortAuthorButton
                    .setBackgroundDrawable(resources
                            .getDrawable(R.drawable.bar_btn_large_right_selector));
        } else {
            shelf.sortRecentButton
                    .setBackgroundDrawable(resources
                            .getDrawable(R.drawable.bar_btn_mid_left_selector));
            shelf.sortTitleButton
                    .setBackgroundDrawable(resources
                            .getDrawable(R.drawable.bar_btn_mid_center_selector));
            shelf.sortAuthorButton
                    .setBackgroundDrawable(resources
                            .getDrawable(R.drawable.bar_btn_mid_right_selector));
        }
        ViewGroup.LayoutParams layoutparams = shelf.searchBoxLayout
                .getLayoutParams();
        // Orientation 2 is landscape, where the search box takes half the width; in portrait it
        // takes two thirds.
        if (shelf.getResources().getConfiguration().orientation == 2) {
            layoutparams.width = x;
        } else {
            layoutparams.width = x23;
        }
        shelf.searchBoxLayout.setLayoutParams(layoutparams);
        // The grid is computed before the rows are rebuilt, because the rows are built from the
        // new grid layout.
        shelf.computeGridLayout();
        shelf.thumbnailAdapter.rebuildRows();
        
        shelf.refreshList(1);
        // The listener removes itself from the shelf layout's observer, so this setup does not
        // repeat on later draws. Returning true lets the current draw go ahead.
        shelf.shelfLayout.getViewTreeObserver().removeOnPreDrawListener(this);
        return true;
    }
}
