/*
 * Reports every media player error as handled by returning true. The exception is when sync is
 * enabled in bookmark mode: the answer then comes from the content listener's isNoteInRange(what,
 * extra), or is true if no listener is set.
 */
package com.calrovio.epub.reader.epub;

import android.media.MediaPlayer;

import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.bridge.ContentListenerHolder;

class MediaErrorListener2 implements MediaPlayer.OnErrorListener {
    final FixedLayoutBookOnePage page;

    MediaErrorListener2(FixedLayoutBookOnePage page) {
        this.page = page;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        if (!(AppConfig2.syncEnabled && ReaderState.isBookmarkMode)) return true;
        return ContentListenerHolder.getListener() != null ?
                ContentListenerHolder.getListener().isNoteInRange(what, extra) : true;
    }
}
