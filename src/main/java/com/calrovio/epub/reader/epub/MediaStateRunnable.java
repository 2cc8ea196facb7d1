/*
 * Runnable that brings the reader toolbar in line with a text-to-speech playback state and stores
 * the given pitch and rate in preferences. An open popup dialog first receives the state with
 * pitch and rate read from the TTS settings object. Those values can differ from the pitch and
 * rate passed to the constructor, which are the ones saved.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;

import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.media.PlaybackState;

class MediaStateRunnable implements Runnable {
    private final ReflowBookScrollPage page;
    private final PlaybackState state;
    private final TtsSettings ttsSettings;
    private final float pitch;
    private final float rate;

    MediaStateRunnable(ReflowBookScrollPage page, PlaybackState state, TtsSettings ttsSettings, float pitch, float rate) {
        this.page = page;
        this.state = state;
        this.ttsSettings = ttsSettings;
        this.pitch = pitch;
        this.rate = rate;
    }

    @Override
    public void run() {
        if (page.popupDialog != null && page.popupDialog.isShowing()) {
            page.popupDialog.updateState(this.state, ttsSettings.getPitch(), ttsSettings.getRate());
        }

        // STOPPED restores the list, memo and search controls and hides the pause and bookmark
        // icons. PAUSED only marks the pause button selected and changes no visibility. PLAYING
        // and any other state show the pause button unselected and the bookmark icon, and hide
        // list, memo and search.
        switch (state) {
            case STOPPED:
                page.listButton.setVisibility(View.VISIBLE);
                page.fontIcon.setSelected(false);
                page.memoIcon.setVisibility(View.VISIBLE);

                page.ttsPauseButton.setVisibility(View.GONE);
                page.searchIcon.setVisibility(View.VISIBLE);
                page.bookmarkIcon.setVisibility(View.GONE);
                break;
            case PAUSED:
                page.ttsPauseButton.setSelected(true);
                break;
            case PLAYING:
            default:
                page.listButton.setVisibility(View.GONE);
                page.fontIcon.setSelected(true);
                page.memoIcon.setVisibility(View.GONE);
                page.ttsPauseButton.setVisibility(View.VISIBLE);
                page.ttsPauseButton.setSelected(false);
                
                page.searchIcon.setVisibility(View.GONE);
                page.bookmarkIcon.setVisibility(View.VISIBLE);
                break;
        }

        // Preferences are written on every run, whatever the state.
        PreferenceStore.setTtsPitch(page.context, pitch);
        PreferenceStore.setTtsRate(page.context, rate);
    }
}
