/*
 * Reset click: stops playback with argument 0 and rewinds the seek bar, which through
 * FixedSeekBarListener also sets position to 0 when the progress changes.
 */
package com.calrovio.epub.reader.media;

import android.view.View;

class FixedResetClickListener implements View.OnClickListener
{
  final FixedMediaLayer owner;
  
  FixedResetClickListener(FixedMediaLayer owner)
  {
    this.owner = owner;
  }
  
  public void onClick(View v)
  {
    owner.stopPlayback(0);
    owner.seekBar.setProgress(0);
  }  
}
