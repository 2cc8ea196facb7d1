/*
 * Holds one bookmark's location key, date, text and memo as public strings; the no-argument
 * constructor leaves all four null.
 */
package com.calrovio.epub.lib.settings;

/**
 * A bookmark as it goes to and comes from the sync target. key is the encoded location
 * (AnnotationCodec's strike kind).
 */
public class RemoteNote {
    public String key;
    public String date;
    public String text;
    public String memo;

    public RemoteNote() {
    }

    public RemoteNote(String key, String date, String text, String memo) {
        this.key = key;
        this.date = date;
        this.text = text;
        this.memo = memo;
    }
}
