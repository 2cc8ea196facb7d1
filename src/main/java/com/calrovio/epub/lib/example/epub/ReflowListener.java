/*
 * Callbacks ReflowController implements to toggle its popups and playback, push a highlighted
 * range to the bottom bar, refresh the book and load sample bookmarks.
 */
package com.calrovio.epub.lib.example.epub;

public interface ReflowListener {
    void highlightRange(String text, int start, int length, int pageIdx, int spineIdx);

    void setMenuVisible(boolean isVisible);

    void setSearchVisible(boolean isVisible);

    void setNoteVisible(boolean isVisible);

    void refreshBook();

    void setTocVisible(boolean isVisible);

    void loadDefaultBookmarks();

    void setProgressVisible(boolean isVisible);

    void setPageNumberVisible(boolean isVisible);
}
