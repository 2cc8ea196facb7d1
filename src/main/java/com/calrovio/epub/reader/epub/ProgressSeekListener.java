/*
 * Moves the reader to the dragged page and, when sync is enabled, night mode is on, a chapter
 * syncer is registered and a tablet seek bar exists, mirrors the start, change and stop events to
 * that syncer. During a touch drag isLoadingPage2 is true. Releasing the bar clears the flag and
 * navigates to the matching TOC entry.
 */
package com.calrovio.epub.reader.epub;

import android.widget.SeekBar;

import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.lib.state.SyncRegistry;
import com.calrovio.epub.reader.config.AppConfig2;

class ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {
    final ReflowBookOnePage page;

    ProgressSeekListener(ReflowBookOnePage page) {
        this.page = page;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // navigateToPage runs on every change, including programmatic ones where fromUser is
        // false.
        page.navigateToPage(progress);
        if (AppConfig2.syncEnabled && ReaderState.isNightMode && SyncRegistry.chapterSyncer != null) {
            if (page.tabletSeekBar != null) {
                SyncRegistry.chapterSyncer.onSeekChanged(seekBar, progress, fromUser);

                // The label is sent only during a user drag, between onStartTrackingTouch and
                // onStopTrackingTouch.
                if (page.isLoadingPage2 && fromUser) {

                    String si = page.pageNaviPageNumber.getText().toString();

                    // A page number text of "ready" is sent as an empty string, so the syncer
                    // never receives that placeholder.
                    if (page.pageNaviPageNumber.getText().toString().equals("ready")) {
                        si = "";
                    }
                    SyncRegistry.chapterSyncer.onSeekLabel(page.pageNaviText.getText().toString(), si);
                }
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
        page.isLoadingPage2 = true;

        if (AppConfig2.syncEnabled && ReaderState.isNightMode && SyncRegistry.chapterSyncer != null) {
            if (page.tabletSeekBar != null) {
                SyncRegistry.chapterSyncer.onSeekStart(seekBar);
            }
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // SpineRefreshTask reads this flag to choose between dropping drag mode and hiding menus.
        page.isLoadingPage2 = false;
        page.navigateToTocEntry();

        if (AppConfig2.syncEnabled && ReaderState.isNightMode && SyncRegistry.chapterSyncer != null) {
            if (page.tabletSeekBar != null) {
                SyncRegistry.chapterSyncer.onSeekStop(seekBar);
            }
        }
    }
}
