/*
 * Any touch on the fullscreen video clears hasSpatialOffset and hides the overlay, which ends
 * VideoControlsThread and the handler's toggling; each ACTION_DOWN toggles the controller and
 * reschedules its hiding.
 */
package com.calrovio.epub.reader.media;

import android.view.MotionEvent;
import android.view.View;

class VideoTouchListener implements View.OnTouchListener
{
  final VideoFullscreen owner;
  
  VideoTouchListener(VideoFullscreen owner)
  {
    this.owner = owner;
  }
  
  public boolean onTouch(View v, MotionEvent me)
  {
    if (owner.hasSpatialOffset)
    {
      owner.hasSpatialOffset = false; 
      owner.hideOverlay();
    }
    
    if (me.getAction() == MotionEvent.ACTION_DOWN)
    {
      if (owner.controller.getVisibility() == View.VISIBLE)
        owner.controller.setVisibility(View.GONE);
      else
        owner.controller.setVisibility(View.VISIBLE);
          
      owner.scheduleControlsHide(0);
    }
    
    // Returning false leaves the event to the view's own handling.
    return false;
  }
}
