/*
 * Click listener that reads an Integer position from the clicked view's tag and jumps there with
 * goToThumbnail(position, 1).
 */
package com.calrovio.epub.reader.epub;

import android.view.View;

class TagClickListener implements View.OnClickListener {
    final FixedLayoutBookOnePage page;

    TagClickListener(FixedLayoutBookOnePage page) {
        this.page = page;
    }

    @Override
    public void onClick(View v) {
        int passagePosition = (Integer) v.getTag();
        page.goToThumbnail(passagePosition, 1);
    }
}
