/*
 * Every callback first does the reader's own work (jumpToPage, hasPendingUpdate or goToNavTarget).
 * Only then, and only when sync is on, night mode is set, a chapter syncer is registered and
 * pageSeekBar2 exists, does it forward the same event to SyncRegistry.chapterSyncer.
 */
package com.calrovio.epub.reader.epub;

import android.widget.SeekBar;

import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.lib.state.SyncRegistry;
import com.calrovio.epub.reader.config.AppConfig2;

/**
 * The seek bar the host binds to the two-page reader: it moves the page labels and jumps like the
 * reader's own bar, and reports each step to the host's seek listener.
 */
class ProgressSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final ReflowBookTwoPage page;

    ProgressSeekBarListener(ReflowBookTwoPage page) {
        this.page = page;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        page.jumpToPage(progress);
        if (AppConfig2.syncEnabled && ReaderState.isNightMode && SyncRegistry.chapterSyncer != null) {
            if (page.pageSeekBar2 != null) {
                SyncRegistry.chapterSyncer.onSeekChanged(seekBar, progress, fromUser);
                // The label is forwarded only for user drags that follow a touch start setting
                // hasPendingUpdate; it pairs the title text with the page info text.
                if (page.hasPendingUpdate && fromUser) {
                    String si = page.pageInfoView.getText().toString();
                    // A page info text of exactly "ready" is sent as an empty string, so the
                    // syncer gets no page label in that state.
                    if (page.pageInfoView.getText().toString().equals("ready")) {
                        si = "";
                    }
                    SyncRegistry.chapterSyncer.onSeekLabel(page.titleLabel.getText().toString(), si);
                }
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        page.hasPendingUpdate = true;
        if (AppConfig2.syncEnabled && ReaderState.isNightMode && SyncRegistry.chapterSyncer != null) {
            if (page.pageSeekBar2 != null) {
                SyncRegistry.chapterSyncer.onSeekStart(seekBar);
            }
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // goToNavTarget runs before the syncer hears of the stop, whether or not sync is on.
        page.goToNavTarget();
        if (AppConfig2.syncEnabled && ReaderState.isNightMode && SyncRegistry.chapterSyncer != null) {
            if (page.pageSeekBar2 != null) {
                SyncRegistry.chapterSyncer.onSeekStop(seekBar);
            }
        }
    }
}
