/*
 * Pauses fullscreen video and progress polling while the seek bar is dragged, records the chosen
 * position in resumePosition, and on release starts playback if the button shows paused or seeks
 * and resumes if it shows playing.
 */
package com.calrovio.epub.reader.media;

import android.widget.SeekBar;

class VideoSeekBarListener implements SeekBar.OnSeekBarChangeListener
{
  final VideoFullscreen owner;
  
  VideoSeekBarListener(VideoFullscreen owner)
  {
    this.owner = owner;
  }
  
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
  {
    owner.resumePosition = progress;
  }
  
  public void onStartTrackingTouch(SeekBar seekBar)
  {
    owner.loading = false;
    owner.scheduleControlsHide(1);
    
    if (owner.videoView.isPlaying())
      owner.videoView.pause();
  }
  
  public void onStopTrackingTouch(SeekBar seekBar)
  {
    owner.scheduleControlsHide(0);
    
    if (owner.playButton.isSelected() == false)
    {
      owner.startPlayback();
    }
    else
    {
      owner.seekAndResume(owner.resumePosition); 
    }
  }
}
