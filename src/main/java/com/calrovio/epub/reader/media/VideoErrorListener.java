/*
 * Decides for the fullscreen video whether a MediaPlayer error counts as handled: the content
 * listener's isNoteInRange answers when media error handling and night mode are on and a listener
 * exists, otherwise true tells MediaPlayer not to call its completion listener.
 */
package com.calrovio.epub.reader.media;

import android.media.MediaPlayer;

import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.bridge.ContentListenerHolder;

class VideoErrorListener implements MediaPlayer.OnErrorListener
{
  final VideoFullscreen owner;
  
  VideoErrorListener(VideoFullscreen owner)
  {
    this.owner = owner;
  }
  
  public boolean onError(MediaPlayer mp, int what, int extra)
  {
    if (AppConfig2.mediaErrorHandling)
    {
      if (ReaderState.isNightMode
          && ContentListenerHolder.getListener() != null)
      {
        return ContentListenerHolder.getListener().isNoteInRange(what, extra);
      }
    }
    
    return true;
  }
}
