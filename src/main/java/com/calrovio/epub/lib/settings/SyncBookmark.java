/*
 * Carries one synced highlight as six public strings, built either straight from the sync target's
 * values or from the reader's integer style.
 */
package com.calrovio.epub.lib.settings;

import com.calrovio.epub.reader.util.AnnotationCodec;

/**
 * A highlight (pen) as it goes to and comes from the sync target. key is the encoded range
 * (AnnotationCodec's highlight kind).
 */
public class SyncBookmark {
    public String key;
    public String date;
    public String uuid;
    public String text;
    public String memo;
    public String color;

    public SyncBookmark(String key, String date, String uuid, String text, String memo, String color) {
        this.key = key;
        this.date = date;
        this.uuid = uuid;
        this.text = text;
        this.memo = memo;
        this.color = color;
    }

    /**
     * The reader's form: style is the highlight colour index. It fills both uuid and color as the
     * style string that syncBookmarks normalizes back.
     */
    public SyncBookmark(String key, String date, int style, String text, String memo) {
        // The same formatted string goes to both fields, e.g. style 3 puts formatHighlightStyle(3)
        // in uuid and in color.
        this(key, date, AnnotationCodec.formatHighlightStyle(style), text, memo,
                AnnotationCodec.formatHighlightStyle(style));
    }
}
