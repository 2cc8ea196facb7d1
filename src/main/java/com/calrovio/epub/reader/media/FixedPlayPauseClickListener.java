/*
 * Toggles fixed-layout audio between paused and playing, treating the selected play button as the
 * playing flag, and shows a toast when no player exists.
 */
package com.calrovio.epub.reader.media;

import android.view.View;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.util.Alerts;

class FixedPlayPauseClickListener implements View.OnClickListener
{
  final FixedMediaLayer owner;
  
  FixedPlayPauseClickListener(FixedMediaLayer owner)
  {
    this.owner = owner;
  }
  
  public void onClick(View v)
  {
    if (owner.mediaPlayer == null)
      Alerts.showToast(owner.context, R.string.msg_audio_file_not_found);
    else if (owner.audioPlay.isSelected())
    {
      // Clearing running makes the position thread exit without posting a stop message.
      owner.running = false;
      owner.mediaPlayer.pause();
      // FixedStartRunnable only creates a player when stopped is true, so keeping it false resumes
      // this paused one.
      owner.stopped = false;
      owner.audioPlay.setSelected(false);
    }
    else
      owner.startPlayback();
  }
}
