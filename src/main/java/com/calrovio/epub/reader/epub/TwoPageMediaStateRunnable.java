/*
 * Keeps the two-page reader's read-aloud controls in step with a new playback state, and saves the
 * pitch and rate it was built with. It is meant to be posted to the UI thread, because it touches
 * views of the page. The open control panel is refreshed first. The top-menu icons are then
 * switched for the state. The preferences are written last, whatever the state.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;

import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.media.PlaybackState;

/**
 * Shows the read-aloud state in the two-page reader's top menu and panel, and stores the pitch and
 * rate.
 */
class TwoPageMediaStateRunnable implements Runnable {
    private final ReflowBookTwoPage page;
    private final PlaybackState state;
    private final TtsSettings ttsSettings;
    /**
     * Pitch and rate are captured when the runnable is built, and are used only for the preference
     * writes at the end.
     */
    private final float pitch;
    private final float rate;

    TwoPageMediaStateRunnable(ReflowBookTwoPage page, PlaybackState state, TtsSettings ttsSettings, float pitch, float rate) {
        this.page = page;
        this.state = state;
        this.ttsSettings = ttsSettings;
        this.pitch = pitch;
        this.rate = rate;
    }

    @Override
    public void run() {
        // The panel is given the live values from ttsSettings, not the captured pitch and rate, so
        // the two can differ if the settings changed after posting.
        if (page.ttsControlPanel != null && page.ttsControlPanel.isShowing()) {
            page.ttsControlPanel.updateState(this.state, ttsSettings.getPitch(), ttsSettings.getRate());
        }
        // Any state other than STOPPED or PAUSED falls to default, which switches the menu into
        // read-aloud mode.
        switch (state) {
            case STOPPED:
                page.memoIcon.setVisibility(View.VISIBLE);
                page.bookmarkIcon.setSelected(false);
                page.optionIcon.setVisibility(View.VISIBLE);
                page.ttsPauseResumeIcon.setVisibility(View.GONE);
                page.searchIcon.setVisibility(View.VISIBLE);
                page.ttsPanelIcon.setVisibility(View.GONE);
                break;
            case PAUSED:
                // PAUSED changes only the pause/resume icon; the other icons keep whatever the
                // playing state set.
                page.ttsPauseResumeIcon.setSelected(true);
                break;
            default:
                page.memoIcon.setVisibility(View.GONE);
                page.bookmarkIcon.setSelected(true);
                page.optionIcon.setVisibility(View.GONE);
                page.ttsPauseResumeIcon.setVisibility(View.VISIBLE);
                page.ttsPauseResumeIcon.setSelected(false);
                page.searchIcon.setVisibility(View.GONE);
                page.ttsPanelIcon.setVisibility(View.VISIBLE);
                break;
        }
        // These writes run on every state change, including STOPPED and PAUSED.
        PreferenceStore.setTtsPitch(page.context, pitch);
        PreferenceStore.setTtsRate(page.context, rate);
    }
}
