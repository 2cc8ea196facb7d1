/*
 * When the fixed-layout video is prepared, scales the play and fullscreen buttons by the fixedMode
 * factor, sets the controller bar's height to that share of its current height, and shows the bar.
 */
package com.calrovio.epub.reader.media;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.FrameLayout;

import com.calrovio.epub.reader.util.ReaderUtil;

class FixedPreparedListener implements MediaPlayer.OnPreparedListener
{
  final FixedMediaLayer owner;

  FixedPreparedListener(FixedMediaLayer owner)
  {
    this.owner = owner;
  } 
  
  public void onPrepared(MediaPlayer mp)
  {
    float scale = 
      ReaderUtil.parseFloatOrZero(owner.fixedMode);
    
    // Clamps scale to 0.7..1: a value not above 0 (NaN included) or above 1 becomes 1, e.g. 0.5
    // gives 0.7, 0.85 stays, 1.4 gives 1.
    if (   !(scale > 0f)
      || scale > 1)
      scale = 1;
    
    if (scale < 0.7f)
      scale = 0.7f;
    
    owner.videoPlay.setScaleX(scale);
    owner.videoPlay.setScaleY(scale);
    owner.videoFullscreen.setScaleX(scale);
    owner.videoFullscreen.setScaleY(scale);

    String s = ""  + scale * owner.videoController.getHeight();

    int iv = 
      ReaderUtil.parseRoundedInt(s);  

    FrameLayout.LayoutParams lp = 
      (FrameLayout.LayoutParams)owner.videoController.getLayoutParams();
        
    lp.height = iv;
    owner.videoController.setLayoutParams(lp);
    owner.videoController.setVisibility(View.VISIBLE);
  }
}
