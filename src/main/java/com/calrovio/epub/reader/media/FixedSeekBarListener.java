/*
 * Keeps the owner's position in step with the seek bar and pauses audio during a drag, resuming on
 * release only if the play button shows playing.
 */
package com.calrovio.epub.reader.media;

import android.widget.SeekBar;

class FixedSeekBarListener implements SeekBar.OnSeekBarChangeListener
{
  final FixedMediaLayer owner;
  
  FixedSeekBarListener(FixedMediaLayer owner)
  {
    this.owner = owner;
  }
  
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
  {
    owner.position = progress;
  }

  public void onStartTrackingTouch(SeekBar seekBar)
  {
    // Stops the position thread so it no longer overwrites the dragged progress.
    owner.running = false;

    if (owner.mediaPlayer.isPlaying())
      owner.mediaPlayer.pause();
  }

  public void onStopTrackingTouch(SeekBar seekBar)
  {
    if (owner.audioPlay.isSelected())
      owner.startPlayback();
  }
}
