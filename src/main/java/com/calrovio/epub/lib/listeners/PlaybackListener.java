/*
 * Two callbacks that take no arguments, onPlay and onPausePlayback.
 */
package com.calrovio.epub.lib.listeners;

public interface PlaybackListener {

    void onPlay();
    void onPausePlayback();
}
