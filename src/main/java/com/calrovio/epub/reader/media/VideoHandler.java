/*
 * Runs fullscreen video events on the handler's thread: 6 and 7 come from VideoPositionThread, 5
 * and 8 from VideoStartRunnable, 9 from VideoControlsThread, and 1 hides the controller if
 * playing.
 */
package com.calrovio.epub.reader.media;

import android.os.Handler;
import android.os.Message;
import android.view.View;

class VideoHandler extends Handler
{
  final VideoFullscreen owner;
  
  VideoHandler(VideoFullscreen owner)
  {
    this.owner = owner;
  }
  
  public void handleMessage(Message msg)
  {
    switch (msg.what)
    {
      case 1:
        owner.hideControllerIfPlaying();
        break;
        
      case 6:
        owner.seekBar.setProgress(msg.arg1);
        break;
          
      case 7:
        owner.pausePlayback(0);
        break;
          
      case 5:
        owner.startProgressThread();
        break;
          
      case 8:
        owner.showOverlay();
        break;
        
      case 9:
        // Toggles only between VISIBLE and INVISIBLE, leaving GONE alone, and does nothing once a
        // touch has cleared hasSpatialOffset or when there is no overlay container.
        if (   owner.hasSpatialOffset
            && owner.overlayContainer != null)
        {
          if (owner.overlayContainer.getVisibility() == View.VISIBLE)
            owner.overlayContainer.setVisibility(View.INVISIBLE);
          else if (owner.overlayContainer.getVisibility() == View.INVISIBLE)
            owner.overlayContainer.setVisibility(View.VISIBLE);
        }
        break;
        
      default:
        break;
    }
  }
}
