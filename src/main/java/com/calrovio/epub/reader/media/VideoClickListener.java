/*
 * Play button for fullscreen video: a selected button means playing, so a click pauses and ends
 * progress polling; otherwise it hides the controls, schedules their hiding and starts playback.
 */
package com.calrovio.epub.reader.media;

import android.view.View;

class VideoClickListener implements View.OnClickListener
{
  final VideoFullscreen owner;
  
  VideoClickListener(VideoFullscreen owner)
  {
    this.owner = owner;
  }
  
  public void onClick(View v)
  {
    if (v.isSelected())
    {
      owner.loading = false;
      owner.videoView.pause();
      owner.paused = false;
      v.setSelected(false);
    }
    else
    {
      owner.setControlsShown(false);
      owner.scheduleControlsHide(0);
      owner.startPlayback();
    }
  }
}
