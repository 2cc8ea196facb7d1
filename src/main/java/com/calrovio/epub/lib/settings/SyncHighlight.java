package com.calrovio.epub.lib.settings;

/**
 * An underline with its memo as it goes to and comes from the sync target. key is the encoded
 * range (AnnotationCodec's underline kind).
 */
public class SyncHighlight {
    public String key;
    public String date;
    public String uuid;
    public String text;
    public String memo;

    public SyncHighlight(String key, String date, String uuid, String text, String memo) {
        this.key = key;
        this.date = date;
        this.uuid = uuid;
        this.text = text;
        this.memo = memo;
    }
}
