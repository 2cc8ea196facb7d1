/*
 * Maps each TTS control callback to a single call on the BaseTtsActivity. Stop, resume, pause and
 * reset go to the matching TTS methods. The pitch and rate callbacks forward their flag to
 * setPaused and setSpeechEnabled, and goTo only shows a not-supported message.
 */
package com.calrovio.epub.reader.epub;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.util.Alerts;
import com.calrovio.epub.reader.widget.TtsControlListener;

/**
 * Passes the TTS control panel buttons straight to the page; it holds no state of its own.
 */
class TtsControlAdapter implements TtsControlListener {
    private final BaseTtsActivity page;

    TtsControlAdapter(BaseTtsActivity page) {
        this.page = page;
    }
    
    @Override
    public void stop() {
        page.stopTts();
    }

    @Override
    public void adjustPitch(Boolean needProgress) {
        page.setPaused(needProgress);
    }

    @Override
    public void resume() {
        page.resumeTts();
    }

    @Override
    public void adjustRate(Boolean needProgress) {
        page.setSpeechEnabled(needProgress);
    }

    @Override
    public void pause() {
        page.pauseTts();
    }

    @Override
    public void goTo() {
        // goTo reads the localized not-supported string and shows it briefly through Alerts; it
        // does not navigate anywhere.
        String msg = page.context.getString(R.string.msg_not_supported_in_this_version);
        Alerts.showShortText(page.context, msg);
    }
    
    @Override
    public void reset() {
        page.shutdownTts();
    }
}
