/*
 * Decides for the fixed-layout audio player whether a MediaPlayer error counts as handled,
 * deferring to the content listener's isNoteInRange only when media error handling is enabled and
 * the reader is in bookmark mode.
 */
package com.calrovio.epub.reader.media;

import android.media.MediaPlayer;

import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.bridge.ContentListenerHolder;

class FixedErrorListener implements MediaPlayer.OnErrorListener
{
  final FixedMediaLayer owner;
  
  FixedErrorListener(FixedMediaLayer owner)
  {
    this.owner = owner;
  }
  
  public boolean onError(MediaPlayer mp, int what, int extra)
  {
    if (AppConfig2.mediaErrorHandling)
    {
      if (ReaderState.isBookmarkMode
          && ContentListenerHolder.getListener() != null)
      {
        return ContentListenerHolder.getListener().isNoteInRange(what, extra);
      }
    }
    
    // True tells MediaPlayer the error was handled, so it does not go on to call its completion
    // listener.
    return true;
  }
}
