/*
 * Seek bar listener that moves to the entry for each progress value. When a drag starts it sets
 * finishing and shows the page navigation display, and on release it applies the selected entry.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;
import android.widget.SeekBar;

class SimpleSeekListener implements SeekBar.OnSeekBarChangeListener {
    private final ReflowBookScrollPage page;

    SimpleSeekListener(ReflowBookScrollPage page) {
        this.page = page;
    }
    
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        page.navigateToEntryPage(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        page.finishing = true;
        page.pageNaviDisplay.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        page.applySelectedEntry();
    }
}
