/*
 * Bookmark range with start and end offsets, their text and a label; the offsets start at -1 and
 * the strings are non-null.
 */
package com.calrovio.epub.lib.settings;

public class BookmarkRecord {

    public int startOffset;
    public String startText;
    public int endOffset;
    public String endText;
    public String label;

    /**
     constructor
     */
    public BookmarkRecord() {

        startOffset = -1;
        startText = "";
        endOffset = -1;
        endText = "";
        label = "";
    }
}
