/*
 * Two callbacks that take no arguments, onPrevious and onNext.
 */
package com.calrovio.epub.lib.listeners;

public interface PagerListener {

    void onPrevious();

    void onNext();
}
