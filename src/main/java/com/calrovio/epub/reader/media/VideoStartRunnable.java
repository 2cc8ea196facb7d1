/*
 * Starts fullscreen playback at seekToPosition when it is not -1, else at 0 or the seek bar
 * progress, then schedules progress polling after 500 ms and shows the overlay when
 * hasSpatialOffset holds.
 */
package com.calrovio.epub.reader.media;

import android.os.Message;

class VideoStartRunnable implements Runnable
{
  final VideoFullscreen owner;
  
  VideoStartRunnable(VideoFullscreen owner)
  {
    this.owner = owner;
  }
  
  public void run()
  {
    if (owner.paused)
    {
    }
    
    if (owner.seekToPosition != -1)
      owner.videoView.seekTo(owner.seekToPosition);
    else
    {
      if (owner.resumePosition == 0)
        owner.videoView.seekTo(0);
      else
        owner.videoView.seekTo(owner.seekBar.getProgress());
    }
      
    owner.videoView.start();

    owner.paused = false;
        
    // 5: start the progress thread
    Message msg = owner.handler.obtainMessage(5);
    owner.handler.sendMessageDelayed(msg, 500);
    
    if (owner.hasSpatialOffset)
    {
      // 8: show the overlay
      owner.handler.sendEmptyMessage(8);
    }
  }
}
