/*
 * Carries one synced underline as public strings; the reader's form also records where the memo
 * sits, while the all-string form leaves location null.
 */
package com.calrovio.epub.lib.settings;

import com.calrovio.epub.reader.util.AnnotationCodec;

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
    public String location;

    public SyncHighlight(String key, String date, String uuid, String text, String memo) {
        this.key = key;
        this.date = date;
        this.uuid = uuid;
        this.text = text;
        this.memo = memo;
    }

    /**
     * The reader's form: style is the underline's style index (stored in uuid as syncHighlights
     * normalizes it), location the position the memo is attached to, text the underlined text.
     */
    public SyncHighlight(String key, String date, int style, String location, String memo, String text) {
        // The argument order differs from the other constructor: text comes last here and is
        // passed fourth to it.
        this(key, date, AnnotationCodec.formatHighlightStyle(style), text, memo);
        this.location = location;
    }
}
