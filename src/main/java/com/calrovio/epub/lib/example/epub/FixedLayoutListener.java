/*
 * Callbacks FixedLayoutController implements to toggle its popups and playback, refresh the book
 * and load sample bookmarks.
 */
package com.calrovio.epub.lib.example.epub;

public interface FixedLayoutListener {
    void setToolbarVisible(boolean isVisible);

    void setPageControlsVisible(boolean isVisible);

    void setSideMenuVisible(boolean isVisible);

    void refreshBook();

    void setSeekBarVisible(boolean isVisible);

    void loadDefaultBookmarks();
}
