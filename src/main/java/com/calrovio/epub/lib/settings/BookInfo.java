/*
 * Mutable book metadata made of text fields, cover and spine paths, layout, reading direction,
 * page mode and a page index. The constructor delegates to reset, so a new object and a reset one
 * hold the same defaults.
 */
package com.calrovio.epub.lib.settings;

import com.calrovio.epub.lib.types.BookLayout;
import com.calrovio.epub.lib.types.PageMode;
import com.calrovio.epub.lib.types.ReadingDirection;

public class BookInfo {

    public String title;
    public String author;
    public String subject;
    public String rights;
    public String date;
    public String description;

    public String coverPath;
    public String spinePath;

    public BookLayout layout;
    public ReadingDirection direction;
    public PageMode pageMode;
    public int pageIndex;

    /**
     constructor
     */
    public BookInfo() {

        reset();
    }

    /**
     reset
     Resets all fields to their defaults.
     */
    public void reset() {

        title = "";
        author = "";
        subject = "";
        rights = "";
        date = "";
        description = "";

        coverPath = "";
        spinePath = "";

        layout = BookLayout.REFLOW;
        direction = ReadingDirection.LTR;
        pageMode = PageMode.DUAL;
        // Starts at -1, which is below every zero-based index, so check it before using it as one.
        pageIndex = -1;
    }
}
