/*
 * Click handler that opens the owner's video in fullscreen through openVideoFullscreen.
 */
package com.calrovio.epub.reader.media;

import android.view.View;

class FixedNextClickListener implements View.OnClickListener
{
  final FixedMediaLayer owner;
  
  FixedNextClickListener(FixedMediaLayer owner)
  {
    this.owner = owner;
  }
  
  public void onClick(View v)
  {
    owner.openVideoFullscreen();
  }
}
