/*
 * Seek bar listener that moves the page to the entry matching the seek position. When sync is
 * enabled and night mode is on, it also passes seek events to the chapter syncer. The page's
 * finishing flag is true between touch start and touch stop, and user-driven labels are sent only
 * while it is true.
 */
package com.calrovio.epub.reader.epub;

import android.widget.SeekBar;

import com.calrovio.epub.lib.state.SyncRegistry;
import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.reader.config.AppConfig2;

class PageSeekListener implements SeekBar.OnSeekBarChangeListener {
    private final ReflowBookScrollPage page;

    PageSeekListener(ReflowBookScrollPage page) {
        this.page = page;
    }
    
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        page.navigateToEntryPage(progress);
        
        if (AppConfig2.syncEnabled && ReaderState.isNightMode) {
            if (SyncRegistry.chapterSyncer != null && page.pageSeekBar != null) {
                SyncRegistry.chapterSyncer.onSeekChanged(seekBar, progress, fromUser);
    
                if (page.finishing) {
                    if (fromUser) {
                        String totalPage = "";
                        // When the navigation number reads "ready", an empty total is sent instead
                        // of that text.
                        boolean ready = page.pageNaviNumber.getText().toString().equals("ready");
                        if (!ready) {
                            totalPage = page.pageNaviNumber.getText().toString();
                        }
                        SyncRegistry.chapterSyncer.onSeekLabel(page.currentPageText.getText().toString(), totalPage);
                    }
                }
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        page.finishing = true;
        
        if (AppConfig2.syncEnabled && ReaderState.isNightMode) {
            if (SyncRegistry.chapterSyncer != null && page.pageSeekBar != null) {
                SyncRegistry.chapterSyncer.onSeekStart(seekBar);
            }
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // finishing is cleared before the selected entry is applied, which ends the label updates
        // in onProgressChanged.
        page.finishing = false;
        page.applySelectedEntry();
        
        if (AppConfig2.syncEnabled && ReaderState.isNightMode) {
            if (SyncRegistry.chapterSyncer != null && page.pageSeekBar != null) {
                SyncRegistry.chapterSyncer.onSeekStop(seekBar);
            }
        }
    }
}
