/*
 * Polls every 100 ms until the given activity reports that it is destroyed or two seconds pass,
 * then kills the current process. It sleeps, so it must run off the main thread. If the thread is
 * interrupted while waiting, it returns without killing the process.
 */
package com.calrovio.epub.reader.app;

import android.app.Activity;
import android.os.Process;

/**
 * The "Process Killer" that AppMainLauncher.exitApp starts on its own thread after it has closed
 * the database, moved the task to the back and finished. It waits until the activity is destroyed
 * (at most two seconds), so the finish can complete on the main thread, and then kills this
 * process, so the next start begins with fresh static state.
 */
final class ReaderState implements Runnable {

    /** Longest wait for the activity's destruction, in milliseconds. */
    private static final long MAX_WAIT = 2000;
    private static final long POLL_INTERVAL = 100;

    private final Activity activity;

    ReaderState(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        long deadline = System.currentTimeMillis() + MAX_WAIT;
        while (!activity.isDestroyed() && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(POLL_INTERVAL);
            } catch (InterruptedException e) {
                return;
            }
        }
        // Reached both on destruction and on timeout.
        Process.killProcess(Process.myPid());
    }
}
