/*
 * Highlight range with start and end offsets and their text, a label, a memo and a color index;
 * the offsets start at -1, the strings empty and the color at 0.
 */
package com.calrovio.epub.lib.settings;

public class HighlightRecord {

    public int startOffset;
    public String startText;
    public int endOffset;
    public String endText;
    public String label;
    public String memo;

    public int colorIndex;

    /**
     constructor
     */
    public HighlightRecord() {

        startOffset = -1;
        startText = "";
        endOffset = -1;
        endText = "";
        label = "";
        memo = "";

        colorIndex = 0;
    }
}
