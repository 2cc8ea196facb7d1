/*
 * Binds an Android SeekBar, turns seeking on or off, and shows or hides the controls.
 */
package com.calrovio.epub.lib.listeners;

import android.widget.SeekBar;

public interface SeekListener {

    void bindSeekBar(SeekBar seekBar);


    void setSeekEnabled(boolean value);


    void showControls();

    void hideControls();

}
