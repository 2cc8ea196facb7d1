/*
 * Toggles the video controller bar on click: VISIBLE becomes GONE, giving up its layout space, and
 * any other state, INVISIBLE included, becomes VISIBLE.
 */
package com.calrovio.epub.reader.media;

import android.view.View;

class FixedVisibilityClickListener implements View.OnClickListener 
{
  final FixedMediaLayer owner;
  
  FixedVisibilityClickListener(FixedMediaLayer owner)
  {
    this.owner = owner;
  }
  
  public void onClick(View v) 
  {
    if (owner.videoController.getVisibility() == View.VISIBLE) 
      owner.videoController.setVisibility(View.GONE);
    else 
      owner.videoController.setVisibility(View.VISIBLE);
  }
}
