/*
 * Starts or resumes fixed-layout audio: a new MediaPlayer is created from the source only while
 * stopped is set, then playback seeks, starts, and asks the handler to begin progress polling 20
 * ms later.
 */
package com.calrovio.epub.reader.media;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Message;

import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.bridge.ContentListenerHolder;
import com.calrovio.epub.reader.util.Alerts;
import com.calrovio.epub.reader.util.FileUtil;

class FixedStartRunnable implements Runnable
{
  final FixedMediaLayer owner;

  FixedStartRunnable(FixedMediaLayer owner)
  {
    this.owner = owner;
  }

  public void run()
  {
    if (owner.stopped)
    {
      Uri uri = FileUtil.parseUri(owner.mediaInfo.src);
      owner.mediaPlayer = MediaPlayer.create(owner.context, uri);

      // When creation fails, the file is handed to the content listener if error handling and
      // bookmark mode are on and a listener exists; in every case nothing is started.
      if (owner.mediaPlayer == null)
      {
        if (   AppConfig2.mediaErrorHandling
        && ReaderState.isBookmarkMode
        && ContentListenerHolder.getListener() != null)
          ContentListenerHolder.dispatchFile(owner.mediaInfo.src);

        return;
      }

      if (owner.mediaPlayer == null)
      {
        Alerts.showToast(owner.context, R.string.msg_audio_file_not_found);
        return;
      }
    }

    // position follows the seek bar through FixedSeekBarListener, so a rewound bar restarts from 0
    // and any other value seeks to the bar's progress.
    if (owner.position == 0)
      owner.mediaPlayer.seekTo(0);
    else
      owner.mediaPlayer.seekTo(owner.seekBar.getProgress());

    owner.mediaPlayer.start();

    owner.stopped = false;

    // 2: start the progress thread
    Message msg = owner.handler.obtainMessage(2);
    owner.handler.sendMessageDelayed(msg, 20);
  }
}
