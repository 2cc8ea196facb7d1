/*
 * Tracks the media player during SMIL audio, polling its position every 20 ms. Each time the
 * position enters the next fragment's clip window, it posts message 4 with that index and
 * advances. The loop ends when the player stops, when the last clipEnd is passed, or when the
 * source changes and the previous clip has ended. Unless smilInterrupted is set, it then posts
 * message 5 with result and index, followed by message 4 with -1.
 */
package com.calrovio.epub.reader.epub;

import com.calrovio.epub.reader.model.MediaFragment;
import android.os.Message;

class PlaybackTrackThread extends Thread {
    final FixedLayoutBookOnePage page;
    /**
     * Result codes: 0 if smilPlaying was false from the start, 1 on an exception, 2 if fragments
     * remain at or after index, 3 if all were posted.
     */
    private int result = 0;
    private long position = 0;
    private int index = 0;
    private boolean finished = false;
    private String startId = "";
    private String currentId = "";
    private int currentIndex = -1;

    /**
     * start must be a valid fragment index, because the constructor reads that fragment's
     * mediaSrc.
     */
    public PlaybackTrackThread(FixedLayoutBookOnePage page, int start) {
        this.page = page;
        this.index = start;
        startId = ((MediaFragment) page.mediaFragments.get(index)).mediaSrc;
        currentId = ((MediaFragment) page.mediaFragments.get(index)).mediaSrc;
    }

    @Override
    public void run() {
        Message msg;
        try {
            while (page.smilPlaying) {
                position = page.mediaPlayer.getCurrentPosition();
                if (page.mediaFragments.size() > 0 && index > 0) {
                    if (index - 1 >= page.mediaFragments.size() - 1) {
                        if (position >= ((MediaFragment) page.mediaFragments.get(page.mediaFragments.size() - 1)).clipEnd) {
                            finished = true;
                        }
                    }
                }

                if (page.mediaFragments.size() > 0 && page.mediaPlayer.isPlaying()) {
                    // currentId follows the mediaSrc of the next fragment. Once it differs from
                    // the start's source, the current source counts as done when position passes
                    // the clipEnd of the last posted fragment.
                    if (!startId.equals(currentId) && index - 1 < page.mediaFragments.size()) {
                        if (position >= ((MediaFragment) page.mediaFragments.get(index - 1)).clipEnd) { // current id 와 lastid 가 다를경우 이므로
                            finished = true;
                        }
                    }
                }

                if (!page.mediaPlayer.isPlaying() || finished) {
                    if (index <= page.mediaFragments.size() - 1) {
                        result = 2;
                        break;
                    } else {
                        result = 3;
                        break;
                    }
                } else {
                    // Example: clips [0,1000) and [1000,2500) with start 0. Position 500 posts 0,
                    // position 1200 posts 1, and position 2500 then sets finished, giving result
                    // 3.
                    if (index < page.mediaFragments.size() && position >= ((MediaFragment) page.mediaFragments.get(index)).clipBegin
                            && position < ((MediaFragment) page.mediaFragments.get(index)).clipEnd) {
                        msg = page.handler.obtainMessage(4);
                        msg.arg1 = index;
                        page.handler.sendMessage(msg);
                        index++;
                        if (index < page.mediaFragments.size()) {
                            currentId = ((MediaFragment) page.mediaFragments.get(index)).mediaSrc;
                        }
                    }
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                }
            }
        } catch (Exception ie) {
            result = 1;
        }

        if (!page.smilInterrupted) {
            msg = page.handler.obtainMessage(5);
            msg.arg1 = result;
            msg.arg2 = index;
            page.handler.sendMessage(msg);

            // 재생이 끝났으므로.
            msg = page.handler.obtainMessage(4);
            msg.arg1 = -1;
            page.handler.sendMessage(msg);
        }

    }
}
