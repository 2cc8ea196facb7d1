package com.calrovio.epub.reader.epub;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.util.Alerts;
import com.calrovio.epub.reader.widget.TtsControlListener;

/**
 * Maps the TTS control panel buttons of the two-page reader onto its speech engine. goTo only
 * shows a not-supported message.
 */
class TwoPageTtsListener implements TtsControlListener {
    final ReflowBookTwoPage page;

    TwoPageTtsListener(ReflowBookTwoPage page) {
        this.page = page;
    }

    @Override
    public void pause() {
        page.pauseTts();
    }

    @Override
    public void resume() {
        page.resumeTts();
    }

    @Override
    public void stop() {
        page.stopTts();
    }

    @Override
    public void reset() {
        page.shutdownTts();
    }

    @Override
    public void goTo() {
        String msg = page.context.getString(R.string.msg_not_supported_in_this_version);
        Alerts.showShortText(page.context, msg);
    }

    @Override
    public void adjustRate(Boolean isUp) {
        // The Boolean argument is unboxed, so a null value throws.
        page.setSpeechEnabled(isUp.booleanValue());
    }

    @Override
    public void adjustPitch(Boolean isUp) {
        page.setPaused(isUp.booleanValue());
    }
}
