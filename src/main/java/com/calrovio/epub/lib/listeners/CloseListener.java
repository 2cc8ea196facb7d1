/*
 * One callback, onClose, that takes no arguments and returns nothing.
 */
package com.calrovio.epub.lib.listeners;

public interface CloseListener {

    void onClose();
}
