/*
 * Text range with start and end offsets, the text at each, and a label; the offsets start at -1.
 */
package com.calrovio.epub.lib.settings;

public class TextRecord {

    public int start;
    public String text;
    public int end;
    public String endText;

    public String label;

    public TextRecord() {

        start = -1;
        text = "";
        end = -1;
        endText = "";

        label = "";
    }
}
