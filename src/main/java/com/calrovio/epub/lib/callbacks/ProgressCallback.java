/*
 * Start and stop a measurement, then read the elapsed value.
 */
package com.calrovio.epub.lib.callbacks;

public interface ProgressCallback {
    void start();

    void stop();

    long getElapsed();
}
