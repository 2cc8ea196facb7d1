/*
 * Passes TTS control events to the reading page. Stop, pause, resume and reset call the page's TTS
 * methods, and the two adjust events pass their Boolean on as the setPaused and setSpeechEnabled
 * flags. goTo only shows a not-supported toast.
 */
package com.calrovio.epub.reader.epub;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.util.Alerts;
import com.calrovio.epub.reader.widget.TtsControlListener;

class ReflowMenuCallback implements TtsControlListener {
    final ReflowBookOnePage page;

    ReflowMenuCallback(ReflowBookOnePage page) {
        this.page = page;
    }

    @Override
    public void stop() {
        page.requestTtsStop();
    }

    @Override
    public void adjustPitch(Boolean isUp) {
        // Unboxing throws NullPointerException if isUp is null; the same holds in adjustRate.
        page.setPaused(isUp.booleanValue());
    }

    @Override
    public void resume() {
        page.requestTtsResume();
    }

    @Override
    public void adjustRate(Boolean isUp) {
        page.setSpeechEnabled(isUp.booleanValue());
    }

    @Override
    public void pause() {
        page.requestTtsPause();
    }

    @Override
    public void goTo() {
        String msg = page.context.getString(R.string.msg_not_supported_in_this_version);
        Alerts.showShortText(page.context, msg);
    }

    @Override
    public void reset() {
        page.shutdownTts();
    }
}
