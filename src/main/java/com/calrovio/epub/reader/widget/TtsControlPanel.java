/*
 * Shows a popup of text-to-speech buttons and forwards each tap to a TtsControlListener. The panel
 * keeps its own copy of the playback state and flips it on play/pause and stop taps, so the button
 * face changes at once. Rate and pitch are only displayed; their shown values change only through
 * updateState.
 */
package com.calrovio.epub.reader.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.highlight.PopupWindowBase;
import com.calrovio.epub.reader.media.PlaybackState;

import java.util.Locale;

/**
 * Read-aloud control panel: play/pause, stop, restart, go to, and speech rate and pitch steps.
 * Every button is passed on to the TtsControlListener.
 */
public class TtsControlPanel extends PopupWindowBase implements View.OnClickListener {

    private final TtsControlListener listener;
    /**
     * Local copy of the playback state; only play/pause and stop taps and updateState change it.
     */
    private PlaybackState state;
    private final View playPauseButton;

    /**
     * Rate and pitch are shown with one decimal in Locale.US, so 1.5f reads "1.5" in every locale
     * and 2f reads "2.0"; the play/pause face comes from the initial state.
     */
    public TtsControlPanel(Context context, PlaybackState state, float pitch, float rate, TtsControlListener listener) {
        super(context);
        this.state = state;
        this.listener = listener;
        setContentViewLayout(R.layout.epub_tts_control_panel);

        this.playPauseButton = this.contentView.findViewById(R.id.tts_control_play_pause);
        this.playPauseButton.setOnClickListener(this);
        this.contentView.findViewById(R.id.tts_control_stop).setOnClickListener(this);
        this.contentView.findViewById(R.id.tts_control_reset).setOnClickListener(this);
        this.contentView.findViewById(R.id.tts_control_goto).setOnClickListener(this);
        this.contentView.findViewById(R.id.tts_control_rate_down).setOnClickListener(this);
        this.contentView.findViewById(R.id.tts_control_rate_up).setOnClickListener(this);
        this.contentView.findViewById(R.id.tts_control_pitch_down).setOnClickListener(this);
        this.contentView.findViewById(R.id.tts_control_pitch_up).setOnClickListener(this);

        ((TextView) this.contentView.findViewById(R.id.tts_control_rate_text)).setText(String.format(Locale.US, "%.1f", rate));
        ((TextView) this.contentView.findViewById(R.id.tts_control_pitch_text)).setText(String.format(Locale.US, "%.1f", pitch));
        updatePlayPause();
    }

    /** Selected shows the pause face while speech is playing. */
    private void updatePlayPause() {
        this.playPauseButton.setSelected(this.state == PlaybackState.PLAYING);
    }

    /** Shows a playback state and speech pitch and rate that changed outside the panel. */
    public void updateState(PlaybackState state, float pitch, float rate) {
        // Replacing the local state means the next play/pause tap toggles from the state given
        // here, not from the panel's last toggle.
        this.state = state;
        ((TextView) this.contentView.findViewById(R.id.tts_control_rate_text)).setText(String.format(Locale.US, "%.1f", rate));
        ((TextView) this.contentView.findViewById(R.id.tts_control_pitch_text)).setText(String.format(Locale.US, "%.1f", pitch));
        updatePlayPause();
    }

    @Override
    protected void onPrepareShow() {
        // Refreshes the play/pause face each time the panel is about to show, in case updateState
        // ran while it was hidden.
        updatePlayPause();
    }

    /**
     * Shows the panel at the top right of the anchor, below topOffset, kept rightOffset from the
     * right edge.
     */
    public void showAtView(View anchor, int topOffset, int rightOffset) {
        preparePopup();
        this.popupWindow.setAnimationStyle(R.style.Animations_PopDownMenu_Center);
        // With TOP|RIGHT gravity the x offset counts in from the right edge, and y is topOffset
        // plus the anchor height, e.g. 10 + 48 = 58 px from the top.
        this.popupWindow.showAtLocation(anchor, Gravity.TOP | Gravity.RIGHT, rightOffset, topOffset + anchor.getHeight());
    }

    public boolean isShowing() {
        return this.popupWindow.isShowing();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tts_control_play_pause:
                // Toggles from the local state: PLAYING becomes PAUSED and calls pause; any other
                // state, STOPPED included, becomes PLAYING and calls resume.
                if (this.state == PlaybackState.PLAYING) {
                    this.state = PlaybackState.PAUSED;
                    this.listener.pause();
                } else {
                    this.state = PlaybackState.PLAYING;
                    this.listener.resume();
                }
                updatePlayPause();
                break;

            case R.id.tts_control_stop:
                // Stop also closes the panel; the state is set first, so a later show starts with
                // the play face.
                this.state = PlaybackState.STOPPED;
                this.listener.stop();
                dismiss();
                break;

            case R.id.tts_control_reset:
                // Reset, go to, rate and pitch leave the local state and the shown numbers alone;
                // new values arrive through updateState.
                this.listener.reset();
                break;

            case R.id.tts_control_goto:
                this.listener.goTo();
                break;

            case R.id.tts_control_rate_down:
                this.listener.adjustRate(Boolean.FALSE);
                break;

            case R.id.tts_control_rate_up:
                this.listener.adjustRate(Boolean.TRUE);
                break;

            case R.id.tts_control_pitch_down:
                this.listener.adjustPitch(Boolean.FALSE);
                break;

            case R.id.tts_control_pitch_up:
                this.listener.adjustPitch(Boolean.TRUE);
                break;

            default:
                break;
        }
    }
}
