/*
 * Callbacks for a page change, a scroll by dx, and a page reset.
 */
package com.calrovio.epub.lib.listeners;

public interface PageListener {

    void onPageChanged2(int page);

    void onPageScrolled(int dx);

    void onPageReset();
}
