/*
 * Callbacks a TtsControlPanel makes, one per button; for pause, resume and stop the panel updates
 * its own state first.
 */
package com.calrovio.epub.reader.widget;

/**
 * Receives the buttons of a TtsControlPanel.
 */
public interface TtsControlListener {
    void pause();

    void resume();

    void stop();

    void reset();

    void goTo();

    /**
     * @param isUp true raises the speech rate one step, false lowers it
     */
    void adjustRate(Boolean isUp);

    /**
     * @param isUp true raises the pitch one step, false lowers it
     */
    void adjustPitch(Boolean isUp);
}
