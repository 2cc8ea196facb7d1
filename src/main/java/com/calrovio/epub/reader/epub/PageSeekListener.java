package com.calrovio.epub.reader.epub;

import android.widget.SeekBar;

import com.calrovio.epub.lib.sync.SyncListeners;
import com.calrovio.epub.lib.sync.SyncSettings;
import com.calrovio.epub.reader.config.AppConfig2;

/**
 * Forwards page seek bar events to the page and, when sync is on, mirrors them to the chapter
 * syncer.
 */
class PageSeekListener implements SeekBar.OnSeekBarChangeListener {
    private final ReflowBookScrollPage page;

    PageSeekListener(ReflowBookScrollPage page) {
        this.page = page;
    }
    
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The page is updated on every progress change, whether it comes from the user or from
        // code.
        page.initSeekBarControl(progress);
        
        if (AppConfig2.syncEnabled && SyncSettings.isNightMode) {
            // Mirroring needs a registered chapter syncer and a page seek bar; otherwise only the
            // local page is updated.
            if (SyncListeners.chapterSyncer != null && page.pageSeekBar != null) {
                SyncListeners.chapterSyncer.onProgressChanged(seekBar, progress, fromUser);
    
                // In this listener finishing is set on touch start and cleared on touch stop, so
                // page text is sent only during a user drag.
                if (page.finishing) {
                    if (fromUser) {
                        String totalPage = "";
                        // The text "ready" means the total is not known yet, so an empty total is
                        // sent instead.
                        boolean ready = page.pageNaviNumber.getText().toString().equals("ready");
                        if (!ready) {
                            totalPage = page.pageNaviNumber.getText().toString();
                        }
                        SyncListeners.chapterSyncer.onPageTextChanged(page.currentPageText.getText().toString(), totalPage);
                    }
                }
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Set before forwarding, so progress changes during the drag see it.
        page.finishing = true;
        
        if (AppConfig2.syncEnabled && SyncSettings.isNightMode) {
            if (SyncListeners.chapterSyncer != null && page.pageSeekBar != null) {
                SyncListeners.chapterSyncer.onStartTrackingTouch(seekBar);
            }
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Cleared before the selected entry is applied and before the syncer is told.
        page.finishing = false;
        page.applySelectedEntry();
        
        if (AppConfig2.syncEnabled && SyncSettings.isNightMode) {
            if (SyncListeners.chapterSyncer != null && page.pageSeekBar != null) {
                SyncListeners.chapterSyncer.onStopTrackingTouch(seekBar);
            }
        }
    }
}
