/*
 * Passes false to MediaLockRunnable and, unlike DisableMediaRunnable, adds no afterLock step.
 */
package com.calrovio.epub.reader.epub;

/**
 * Read-aloud has ended: media in the six page views is switched on again.
 */
class EnableMediaRunnable extends MediaLockRunnable {

    EnableMediaRunnable(ReflowBookTwoPage page) {
        super(page, false);
    }
}
