/*
 * Runs fixed-layout playback events on the handler's thread: what 3 (progress) and 4 (end) come
 * from the position thread, 2 from FixedStartRunnable to begin progress polling, and 1 calls
 * onPlaybackStop.
 */
package com.calrovio.epub.reader.media;

import android.os.Handler;
import android.os.Message;

class FixedHandler extends Handler
{
  final FixedMediaLayer owner;
  
  FixedHandler(FixedMediaLayer owner)
  {
    this.owner = owner;
  }
  
  public void handleMessage(Message msg)
  {
    switch (msg.what)
    {
      case 1:
        owner.onPlaybackStop();
        break;

      case 3:
        owner.seekBar.setProgress(msg.arg1);
        break;
          
      case 4:
        owner.stopPlayback(0);
        break;
          
      case 2:
        owner.startProgressThread();
        break;
        
      default:
        break;
    }
  }
}
