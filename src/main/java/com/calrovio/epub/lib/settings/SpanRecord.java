package com.calrovio.epub.lib.settings;

public class SpanRecord {

    public int start;
    public int end;

    public boolean visible;

    /**
     * Both bounds start at -1 and visible starts false.
     */
    public SpanRecord() {

        start = -1;
        end = -1;

        visible = false;
    }
}
