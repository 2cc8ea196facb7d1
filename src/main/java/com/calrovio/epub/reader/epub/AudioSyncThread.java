/*
 * Steps a SMIL highlight on a fixed clock rather than a player position, using 100 ms on the first
 * pass and 1000 ms afterwards. The first pass posts message 4 with the start index when 100 ms
 * falls inside that fragment's clip window, and then advances the index. The next pass ends the
 * loop. On leaving, unless smilInterrupted is set, it posts message 5 with the result and index,
 * then message 4 with -1.
 */
package com.calrovio.epub.reader.epub;

import com.calrovio.epub.reader.model.MediaFragment;
import android.os.Message;

class AudioSyncThread extends Thread {
    final FixedLayoutBookOnePage page;

    /**
     * Result codes: 0 if smilPlaying was already false, 1 on an exception, 2 if fragments remain
     * at or after index, 3 if index has passed the last one.
     */
    private int result = 0;
    private long startTime = 0;
    private int index = 0;
    private boolean finished = false;
    private boolean first = true;
    private long interval = 500;

    public AudioSyncThread(FixedLayoutBookOnePage page, int start) {
        this.page = page;
        this.index = start;
    }

    @Override
    public void run() {
        Message msg;
        try {
            startTime = 0;
            while (page.smilPlaying) {
                if (page.mediaFragments.size() > 0 && index > 0) {
                    if (index - 1 >= page.mediaFragments.size() - 1) {
                        if (startTime >= ((MediaFragment) page.mediaFragments.get(page.mediaFragments.size() - 1)).clipEnd) {
                            finished = true;
                        }
                    }
                }
                if (first && !finished) {
                    startTime = 100;

                    if (index < page.mediaFragments.size() && startTime >= ((MediaFragment) page.mediaFragments.get(index)).clipBegin
                            && startTime < ((MediaFragment) page.mediaFragments.get(index)).clipEnd) {
                        msg = page.handler.obtainMessage(4);
                        msg.arg1 = index;
                        page.handler.sendMessage(msg);
                        index++;
                    }
                } else {
                    // Example: 3 fragments, start 1 with clip [0,200). The first pass sends 1 and
                    // index becomes 2. The second pass finds 2 <= 2, so the result is 2.
                    if (index <= page.mediaFragments.size() - 1) {
                        result = 2;
                        break;
                    } else {
                        result = 3;
                        break;
                    }
                }
                try {
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                }
                first = false;
                startTime = 1000;
            }
        } catch (Exception ie) {
            result = 1;
        }

        if (!page.smilInterrupted) {
            msg = page.handler.obtainMessage(5);
            msg.arg1 = result;
            msg.arg2 = index;
            page.handler.sendMessage(msg);

            msg = page.handler.obtainMessage(4);
            msg.arg1 = -1;
            page.handler.sendMessage(msg);
        }
    }
}
