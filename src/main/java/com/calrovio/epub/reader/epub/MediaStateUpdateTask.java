/*
 * Applies a playback state change to the reading screen. It forwards the state, pitch and rate to
 * the second dialog when that dialog is showing. It then switches the top menu between the reading
 * layout and the TTS layout and saves pitch and rate to preferences.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;

import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.media.PlaybackState;

class MediaStateUpdateTask implements Runnable {
    final ReflowBookOnePage page;
    final PlaybackState state;
    final float pitch;
    final float rate;

    MediaStateUpdateTask(ReflowBookOnePage page, PlaybackState state, float pitch, float rate) {
        this.page = page;
        this.state = state;
        this.pitch = pitch;
        this.rate = rate;
    }

    @Override
    public void run() {
        // The dialog is updated only while it is on screen; a null or closed dialog is skipped.
        if (page.dialog2 != null && page.dialog2.isShowing()) {
            page.dialog2.updateState(state, pitch, rate);
        }

        // STOPPED restores the reading menu and hides the TTS panel. PAUSED only marks the extra
        // item selected and leaves the layout as it is. Every other state shows the TTS panel and
        // the extra item, and hides the list, option and search icons.
        switch (state) {
            case STOPPED:
                page.topMenuList.setVisibility(View.VISIBLE);
                page.bookmarkImage.setSelected(false);
                page.optionIcon.setVisibility(View.VISIBLE);
                page.topMenuExtra.setVisibility(View.GONE);
                page.searchIcon.setVisibility(View.VISIBLE);
                page.topMenuTtsPanel.setVisibility(View.GONE);
                break;
            case PAUSED:
                page.topMenuExtra.setSelected(true);
                break;
            default:
                page.topMenuList.setVisibility(View.GONE);
                page.bookmarkImage.setSelected(true);
                page.optionIcon.setVisibility(View.GONE);
                page.topMenuExtra.setVisibility(View.VISIBLE);
                page.topMenuExtra.setSelected(false);
                page.searchIcon.setVisibility(View.GONE);
                page.topMenuTtsPanel.setVisibility(View.VISIBLE);
                break;
        }

        // Pitch and rate are saved on every update, whatever the state, so the last values used
        // persist.
        PreferenceStore.setTtsPitch(page.context, pitch);
        PreferenceStore.setTtsRate(page.context, rate);
    }
}
