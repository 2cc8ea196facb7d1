/*
 * Progress callbacks for a label with a total, the current page, and readiness.
 */
package com.calrovio.epub.lib.listeners;

public interface ProgressListener {

    void setLabel(String text, int total);

    void setPage(int page);

    void onReady();
}
