/*
 * Note range of start and end offsets with their text; the offsets start at -1.
 */
package com.calrovio.epub.lib.settings;

public class NoteRecord {

    public int startOffset;
    public String startText;
    public int endOffset;
    public String endText;

    public NoteRecord() {

        startOffset = -1;
        startText = "";
        endOffset = -1;
        endText = "";
    }
}
