package com.calrovio.epub.lib.settings;

public class SpanRecord {

    public int start;
    public int end;
    public String title;

    public boolean visible;

    /**
     * Both bounds start at -1, title empty and visible false.
     */
    public SpanRecord() {

        start = -1;
        end = -1;
        title = "";

        visible = false;
    }
}
